/*
 * Drives the game's user interface and core routines through JUnit under the Emulated runner, with
 * the methods run in name order so each test starts from the screen the one before left. The
 * letter prefixes set that order: a test that opens a popup answers it and returns to the menu
 * before the next begins. Key presses and Play's reflective get, set and call reach private fields
 * and methods. Tests that write static game state do it while holding the canvas's monitor. The
 * last tests check level loading, high-score and record storage, strings, animation timing and
 * fixed-point maths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiTest extends Play {
    /**
     * Returns false here; the anonymous Play instances passed to waitFor override it with their
     * own condition.
     */
    public boolean done() {
        return false;
    }

    @Test
    public void a_helpTextPagesWith2And8() {
        popup(5);
        answer(1);
        menu();
        press(54);
        press(53);
        ListMenu help = popup(0);
        int lines = ((String[]) get(help, "lines")).length;
        // One press of 8 moves by one page, so the scroll offset it leaves is the page height.
        press(56);
        int page = ListMenu.scrollOffset;
        Assert.assertTrue(page > 0 && page < lines);
        // Enough presses to pass the end: the offset must stop on the last page, a multiple of the
        // page that still reaches the final line, e.g. 25 lines and a page of 6 stop at 24.
        for (int i = 0; i < lines / page + 2; i++) {
            press(56);
        }
        int last = ListMenu.scrollOffset;
        Assert.assertEquals(0, last % page);
        Assert.assertTrue(last < lines && last + page >= lines);
        press(50);
        Assert.assertEquals(last - page, ListMenu.scrollOffset);
        // Paging back with 2 must likewise stop at the top rather than go negative.
        for (int i = 0; i < lines / page + 2; i++) {
            press(50);
        }
        Assert.assertEquals(0, ListMenu.scrollOffset);
        answer(-1);
        menu();
    }

    @Test
    public void b_yesNoToggles() {
        press(SOFT_RIGHT);
        ListMenu exit = popup(4);
        // The exit prompt opens on its first choice; 8 and 2 each move it one step.
        Assert.assertEquals(0, exit.choiceIndex);
        press(56);
        Assert.assertEquals(1, exit.choiceIndex);
        press(50);
        Assert.assertEquals(0, exit.choiceIndex);
        answer(1);
        // Answering 1 to the exit prompt must leave the game running.
        Assert.assertTrue(GameCanvas.isRunning());
        menu();
    }

    @Test
    public void c_listMovesItsSelection() {
        final ScrollSelector menu = menu();
        // Reads from the selector's animStart field; a negative value stands for no slide in
        // progress, so the pixel check sees the item at rest.
        waitFor("the menu item to stop sliding", new Play() {
            public boolean done() {
                return ((Integer) get(menu, "animStart")).intValue() < 0;
            }
        });
        synchronized (canvas()) {
            // another selector's width leaves this one's; drawn at x = 20, its right cap ends at 20 + 128
            new ScrollSelector(1, new String[]{""}, new int[]{0}, 64, GameCanvas.fontLarge);
            Image image = Image.createImage(200, 16);
            menu.draw(image.getGraphics(), 20, 0, 0);
            int[] pixel = new int[1];
            // x = 140 lies inside the right cap, which spans from 148 back.
            image.getRGB(pixel, 0, 1, 140, 8, 1, 1);
            Assert.assertEquals(0x306090, pixel[0] & 0xFFFFFF);
            // a list drawn before its text is set; a message set after a list keeps none of its ids
            ListMenu list = new ListMenu(2, 0);
            list.render(image.getGraphics(), 0);
            list.setItems(new int[]{7}, new String[]{""});
            list.setMessage("x");
            Assert.assertEquals(-1, list.getSelectedId());
        }
        press(52);
        // Pressing 4 moves the menu to the item with value 2.
        Assert.assertEquals(2, menu.getValue());
        press(53);
        ListMenu list = popup(2);
        Assert.assertEquals(0, list.getSelectedId());
        press(56);
        press(56);
        Assert.assertEquals(2, list.getSelectedId());
        // A third press past the last item keeps the selection on it rather than wrapping.
        press(56);
        Assert.assertEquals(2, list.getSelectedId());
        press(50);
        Assert.assertEquals(1, list.getSelectedId());
        answer(-1);
        // Closing the list applies the chosen index, 1, as the difficulty checked below.
        popup(0);
        Assert.assertEquals(1, GameCanvas.difficulty);
        answer(-1);
        waitFor("level 1 playing", new Play() {
            public boolean done() {
                return stage() != null && stage().phase == 10;
            }
        });
        // The level is played at difficulty 1 here, and at that difficulty its move speed must be
        // 1300.
        Assert.assertEquals(1300, num("moveSpeed"));
    }

    @Test
    public void d_highScoresKeepTheSixBestInOrder() {
        synchronized (canvas()) {
            int[] table = (int[]) get(GameCanvas.class, "highScores");
            // Fills the six slots, lowest last; each expected row is the table after the score
            // beside it is inserted.
            System.arraycopy(new int[]{500, 400, 300, 200, 100, 50}, 0, table, 0, 6);
            int[] scores = {350, 10, 900, 400, 320};
            // 10 is below the lowest entry and changes nothing; the second 400 is kept beside the
            // first and pushes 200 out; 320 then replaces the 300 at the bottom.
            int[][] expected = {{500, 400, 350, 300, 200, 100}, {500, 400, 350, 300, 200, 100},
                    {900, 500, 400, 350, 300, 200}, {900, 500, 400, 400, 350, 300}, {900, 500, 400, 400, 350, 320}};
            for (int i = 0; i < scores.length; i++) {
                GameCanvas.score = scores[i];
                GameCanvas.insertHighScore();
                Assert.assertArrayEquals("after " + scores[i], expected[i], table);
            }
        }
    }

    @Test
    public void e_recordsRoundTrip() {
        synchronized (canvas()) {
            int[] table = (int[]) get(GameCanvas.class, "highScores");
            int[] best = {9000, 800, 70, 6, 5, 4};
            System.arraycopy(best, 0, table, 0, 6);
            GameCanvas.hasSave = true;
            GameCanvas.level = 7;
            GameCanvas.score = 4321;
            // Saves to slot 0, then clears every value so that loading must restore each one from
            // the record.
            GameCanvas.saveRecords((byte) 0);

            GameCanvas.hasSave = false;
            GameCanvas.level = 0;
            GameCanvas.score = 0;
            for (int i = 0; i < 6; i++) {
                table[i] = 0;
            }
            call(GameCanvas.class, "loadRecords", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) 0)});
            Assert.assertTrue(GameCanvas.hasSave);
            Assert.assertEquals(7, GameCanvas.level);
            Assert.assertEquals(4321, GameCanvas.score);
            Assert.assertArrayEquals(best, table);
            // The flag is static, so it is reset here rather than carried into later tests.
            GameCanvas.hasSave = false;
        }
    }

    private static int[] menuValues() {
        // Builds the menu with the private createMenu and returns its item ids in display order.
        Object menu = call(GameCanvas.class, "createMenu", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) 1)});
        return (int[]) get(menu, "values");
    }

    @Test
    public void f_menuShowsContinueAndMoreGamesOnlyWhenDue() {
        synchronized (canvas()) {
            GameCanvas.level = 0;
            // Level 0 gives the base six items; a level above 0 adds 24 at the front, and a
            // more-games address adds 49 just before the last item.
            Assert.assertArrayEquals(new int[]{2, 3, 5, 4, 6, 8}, menuValues());
            GameCanvas.level = 3;
            Assert.assertArrayEquals(new int[]{24, 2, 3, 5, 4, 6, 8}, menuValues());
            set(GameCanvas.class, "moreGamesUrl", "http://example.com/games");
            Assert.assertArrayEquals(new int[]{24, 2, 3, 5, 4, 6, 49, 8}, menuValues());
        }
    }

    @Test
    public void g_languageFallsBackToRussianAndTheGameStringsExist() throws java.io.IOException {
        synchronized (canvas()) {
            Strings.language = null;
            Strings.strings = null;
            Strings.init((javax.microedition.midlet.MIDlet) get(GameCanvas.class, "midlet"));
            Assert.assertEquals("ru", Strings.language);
            // a stream shorter than the buffer: the bytes it had
            Assert.assertEquals(2, Strings.readFully(new byte[4], new java.io.ByteArrayInputStream(new byte[]{1, 2})));
            for (int i = 0; i < Strings.languages.length; i++) {
                // Only index 5 of the language table is filled.
                Assert.assertEquals(i == 5 ? "ru" : null, Strings.languages[i]);
            }
            int[] ids = {1, 2, 3, 4, 5, 6, 8, 11, 12, 22, 23, 24, 25, 27, 29, 33, 34, 35, 42, 43, 45, 47, 48, 49,
                    51, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
            for (int i = 0; i < ids.length; i++) {
                Assert.assertTrue("string " + ids[i], Strings.getString(ids[i]).length() > 0);
            }
        }
    }

    private static int count(int type, int subtype) {
        // Walks the actor list from Actor.head through next, counting actors of that type and
        // subtype.
        int n = 0;
        for (Actor a = Actor.head; a != null; a = a.next) {
            n += a.type == type && a.subtype == subtype ? 1 : 0;
        }
        return n;
    }

    @Test
    public void h_everyLevelLoadsAndPlays() {
        Graphics g = Image.createImage(128, 160).getGraphics();
        synchronized (canvas()) {
            set(GameCanvas.class, "paused", Boolean.TRUE);
            GameLevel stage = stage();
            int t = num("currentTime");
            for (int i = 0; i < GameLevel.LEVEL_NAMES.length; i++) {
                String name = GameLevel.LEVEL_NAMES[i];
                GameCanvas.setLevel(i);
                stage.restart();
                // Steps the entry phase from 0 to 90 in fives, nineteen calls, after which the
                // level must sit in phase 2.
                for (int p = 0; p <= 90; p += 5) {
                    stage.onEnter(canvas(), p);
                }
                Assert.assertEquals(name, 2, stage.phase);
                Assert.assertEquals(name, 1, count(1, 12));
                int teleports = count(1, 11);
                Assert.assertTrue(name, teleports == 0 || teleports == 2);
                // Any actor of colour c needs at least one of subtype 14 + c, e.g. colour 3 needs
                // subtype 17.
                for (int c = 1; c <= 5; c++) {
                    Assert.assertTrue(name + " colour " + c, count(1, c) == 0 || count(1, 14 + c) > 0);
                }
                Assert.assertEquals(name, 0, GameLevel.player.subtype);
                int x = num("startX");
                // The start y is measured from playTop, so it must fall inside the bar height.
                int y = num("startY") - num("playTop");
                Assert.assertTrue(name, x > 0 && x < 128 && y > 0 && y < num("barHeight"));

                // Time goes forward 50 at a time; up to 600 ticks, 30000 units, for the level to
                // reach phase 10, then 40 more to run on in it. t carries over between levels, so
                // time never goes back.
                for (int k = 0; k < 600 && stage.phase != 10; k++) {
                    stage.tick(t += 50);
                    stage.paint(g);
                }
                Assert.assertEquals(name, 10, stage.phase);
                for (int k = 0; k < 40; k++) {
                    stage.tick(t += 50);
                    stage.paint(g);
                }
            }
        }
    }

    private static boolean ends(Graphics g, int time, int start, boolean loop) {
        // Draws frame 0 of animation "3" at the origin and returns whether the animation has
        // ended.
        return SpriteRenderer.drawFrame(g, "3", 0, false, 0, 0, time, start, loop, false);
    }

    @Test
    public void i_animationEndsAndFixedPointMaths() {
        int d = SpriteRenderer.open(0, "3").duration();
        Graphics g = Image.createImage(128, 160).getGraphics();
        Assert.assertTrue(d > 0);
        // Started at 1000, the animation ends at 1000 + d and not a unit before; a looping one
        // never ends, nor does one given a start of -1.
        Assert.assertFalse(ends(g, 1000 + d - 1, 1000, false));
        Assert.assertTrue(ends(g, 1000 + d, 1000, false));
        Assert.assertFalse(ends(g, 1000 + d, 1000, true));
        Assert.assertFalse(ends(g, 1000 + d, -1, false));

        int[] angles = {30, 150, 210, -90, 390};
        // Sines are scaled so 1.0 is 1024: sin 30 is 512, sin -90 is -1024, and 390 wraps to 30.
        // cos(90 - a) must give the same values.
        int[] sines = {512, 512, -512, -1024, 512};
        for (int i = 0; i < angles.length; i++) {
            Assert.assertEquals(sines[i], MathTables.sin(angles[i]));
            Assert.assertEquals(sines[i], MathTables.cos(90 - angles[i]));
        }
        // percentages: a * p / 100 and 100 * a / b, rounded half away from zero
        Assert.assertEquals(2, MathTables.multiplyFixed(3, 50));
        // 3 * 50 / 100 is 1.5, rounded to 2, and -1.5 to -2; 100 * 2 / 3 is 66.7, giving 67, and
        // 100 * -1 / 3 gives -33.
        Assert.assertEquals(-2, MathTables.multiplyFixed(-3, 50));
        Assert.assertEquals(50, MathTables.divideFixed(1, 2));
        Assert.assertEquals(67, MathTables.divideFixed(2, 3));
        Assert.assertEquals(-33, MathTables.divideFixed(-1, 3));
    }
}
