/*
 * Walks from the start of the game through its main menu by key presses: the sound question, menu
 * sliding, the sound, help, high-score and about items, and finally leaving the game. The a_ test
 * answers the start-up sound question and z_ ends the game, so the name order matters. choose
 * slides the menu with key 6 and waits for each slide to end before pressing again.
 */
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// From the start to the main menu: sound, help, about, high scores and the exit (more games and the language: UiTest).
@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Play {
    public boolean done() {
        return false;
    }

    // goes to the menu item of this value and chooses it
    private static void choose(int value) {
        ScrollSelector menu = menu();
        // At most nine presses, so a missing value fails the assertion instead of looping forever.
        for (int i = 0; i < 9 && menu.getValue() != value; i++) {
            press(54);
            waitForSlide(menu);
        }
        Assert.assertEquals(value, menu.getValue());
        press(53);
    }

    private static void waitForSlide(final ScrollSelector menu) {
        waitFor("the menu item to slide in", new Play() {
            public boolean done() {
                // The selector's animStart drops below zero once a slide is over.
                return ((Integer) get(menu, "animStart")).intValue() < 0;
            }
        });
    }

    private static String text(ListMenu popup) {
        String[] lines = (String[]) get(popup, "lines");
        StringBuffer s = new StringBuffer();
        // A pop-up with no lines gives an empty string.
        for (int i = 0; lines != null && i < lines.length; i++) {
            s.append(lines[i]).append('\n');
        }
        return s.toString();
    }

    @Test
    public void a_startShowsSplashThenSoundQuestionThenMenu() {
        popup(5);
        Assert.assertEquals(500, state());
        Assert.assertEquals(0, ((int[]) get(GameCanvas.class, "state"))[1] - 2);
        answer(1);
        ScrollSelector menu = menu();
        Assert.assertEquals(2, menu.getValue());
        // Key 6 moves from 2 to 3; two presses of 4 during that slide still leave the value at 2,
        // and after the slide one more wraps from 2, the first value, to 8, the last.
        press(54);
        Assert.assertEquals(3, menu.getValue());
        // keys wait for the slide of the item before
        press(52);
        press(52);
        Assert.assertEquals(2, menu.getValue());
        waitForSlide(menu);
        press(52);
        Assert.assertEquals(8, menu.getValue());
        waitForSlide(menu);
    }

    @Test
    public void b_soundItemSwitchesTheSound() {
        // Item 5 asks the sound question again: answer 0 turns the sound on, and answer 1 turns it
        // off and empties player slot 0.
        choose(5);
        popup(5);
        answer(0);
        Assert.assertEquals(Boolean.TRUE, get(Platform.class, "soundOn"));
        choose(5);
        popup(5);
        answer(1);
        Assert.assertEquals(Boolean.FALSE, get(Platform.class, "soundOn"));
        Assert.assertNull(((Object[]) get(Platform.class, "players"))[0]);
    }

    @Test
    public void c_helpHighScoresAndAboutShowTheirText() {
        choose(3);
        ListMenu help = popup(0);
        Assert.assertEquals(Strings.getString(64).substring(0, 10), text(help).substring(0, 10));
        // Help is scrolled down before closing, so the high-score table must start again at offset
        // 0, as scrollOffset is shared by all pop-ups.
        press(56);
        press(53);
        choose(4);
        ListMenu table = popup(0);
        // from its first row, wherever the help text was left
        Assert.assertEquals(0, ListMenu.scrollOffset);
        Assert.assertEquals("  1.", ((String[]) get(table, "lines"))[0]);
        press(53);
        choose(6);
        ListMenu about = popup(0);
        Assert.assertTrue(text(about), text(about).indexOf("1.0.0") > 0);
        press(53);
    }

    @Test
    public void z_exitAsksThenEnds() {
        menu();
        // The right soft key asks to exit (pop-up 4); answer 1 declines and the game keeps
        // running, while item 8 asks the same question and answer 0 ends the game.
        press(SOFT_RIGHT);
        popup(4);
        answer(1);
        Assert.assertTrue(GameCanvas.isRunning());
        choose(8);
        popup(4);
        answer(0);
        waitFor("the game to end", new Play() {
            public boolean done() {
                return !GameCanvas.isRunning();
            }
        });
    }
}
