/*
 * Plays one emulated game by pressing keys and then checking the game's static fields, its pop-ups
 * and its saved records. Each test starts where the one before left the canvas, so the
 * NAME_ASCENDING order is needed. Helpers build on each other: choose, close, gameMenu and newGame
 * press keys on pop-ups and then wait for them to change, while steerTo, breakAll and block walk
 * the actor list under the canvas lock, the same lock the game's own updates take. Some tests
 * write GameCanvas and GameLevel statics directly to reach a state quickly, such as no lives left,
 * a passed time limit or the last level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// One game played through keys, in name order (new game, levels, game over, pause, in-game menu, continue,
// high scores), then rules.
@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Play {
    /**
     * Play requires done(); the test class itself always answers false.
     */
    public boolean done() {
        return false;
    }

    /**
     * Calls the stage's one-Actor method of this name by reflection and returns whatever it
     * returns.
     */
    static Object run(String name, Actor a) {
        return call(stage(), name, new Class[]{Actor.class}, new Object[]{a});
    }

    /**
     * Every test treats this condition as "the level is in play": state 5, phase 10 and no pop-up
     * open.
     */
    static void playing() {
        waitFor("play", new Play() {
            public boolean done() {
                return state() == 5 && stage().phase == 10 && GameCanvas.popup == null;
            }
        });
    }

    // closes a message pop-up, after checking its text (blanks aside) if an id is given
    static void close(int kind, int textId) {
        // The lines are joined with no separator and every blank is stripped on both sides, so
        // where the pop-up wrapped its text cannot change the comparison; a negative id, as in the
        // last-level test, skips the check.
        String text = String.join("", (String[]) get(popup(kind), "lines"));
        if (textId >= 0) {
            assertEquals(Strings.getString(textId).replaceAll("\\s", ""), text.replaceAll("\\s", ""));
        }
        choose(0);
    }

    // moves down a pop-up's list and picks the item
    static void choose(int item) {
        // The pop-up is captured before any key is pressed, so the wait ends as soon as a
        // different pop-up replaces it, not only when none is left.
        final ListMenu p = GameCanvas.popup;
        for (int i = 0; i < item; i++) {
            // Key 8 moves one item down; item 0 presses nothing.
            press(56);
        }
        // Key 5 picks the highlighted item.
        press(53);
        waitFor("pop-up closed", new Play() {
            public boolean done() {
                return GameCanvas.popup != p;
            }
        });
    }

    static void gameMenu(int item) {
        // The right soft key opens the in-game menu; its five items are continue, restart, help,
        // sound and leave, in the order the g_ test uses them.
        press(SOFT_RIGHT);
        assertArrayEquals(new int[]{24, 1, 3, 5, 25}, (int[]) get(popup(3), "lineIds"));
        choose(item);
    }

    // the difficulty list and the story pop-up of a new game
    static void newGame(int difficulty) {
        // The list holds three difficulties, and item i sets GameCanvas.difficulty to i, as
        // checked two lines below.
        assertArrayEquals(new int[]{0, 1, 2}, (int[]) get(popup(2), "lineIds"));
        choose(difficulty);
        assertEquals(difficulty, GameCanvas.difficulty);
        // Text id 55 is the story shown before level one.
        close(0, 55);
    }

    static void menuTo(int value) {
        // Nothing limits the presses, so value must be on the menu; the 400 ms pause lets each
        // slide finish before the next press.
        while (menu().getValue() != value) {
            press(54);
            sleep(400);
        }
    }

    // breaks (under the lock) every breakable block until no colour block is left
    static void breakAll() {
        // The marking runs on every check rather than once, because blocks lying under others only
        // come up to state 2 after the top block is gone, so a later pass catches them.
        waitFor("colour blocks broken", new Play() {
            public boolean done() {
                synchronized (canvas()) {
                    for (Actor a = Actor.head; a != null; a = a.next) {
                        // Only type-1 blocks in state 2 with subtype 9 or less are marked; the
                        // exit (12) and other higher subtypes stay as they are.
                        if (a.type == 1 && a.state == 2 && a.subtype <= 9) {
                            a.state = 14;
                            a.setAnim(a.subtype * 9 + 8, num("currentTime"), false);
                        }
                    }
                    return num("enemyCount") <= 0;
                }
            }
        });
    }

    /**
     * Returns the first listed block of this subtype in state 2 or higher, or null when none is
     * left.
     */
    static Actor block(int subtype) {
        for (Actor a = Actor.head; a != null; a = a.next) {
            if (a.type == 1 && a.subtype == subtype && a.state >= 2) {
                return a;
            }
        }
        return null;
    }

    // holds 4 or 6 (pressed again if the ball stops, as when it is put back at its start) until
    // the ball is within tolerance of x; never beyond the board's sides
    static void steerTo(final int x, final int tolerance) {
        final Actor ball = GameLevel.player;
        final Bounds board = (Bounds) get(stage(), "bounds");
        // The key is chosen once from where the ball starts: 6 (54) when it is left of x,
        // otherwise 4 (52).
        final int key = ball.x < x ? 54 : 52;
        waitFor("ball at " + x, new Play() {
            public boolean done() {
                synchronized (canvas()) {
                    assertTrue(ball.x >= board.x - ball.hitBox.x && ball.x <= board.x + board.w - ball.hitBox.x - ball.hitBox.w);
                    // The stop test is one-sided: moving right to x = 100 with tolerance 1 ends at
                    // any x of 99 or more.
                    if (key == 54 ? ball.x >= x - tolerance : ball.x <= x + tolerance) {
                        return true;
                    }
                    if (ball.dir == -1) {
                        canvas().keyPressed(key);
                    }
                    return false;
                }
            }
        });
        // Releasing the key afterwards keeps the ball from sliding on into the next test.
        canvas().keyReleased(key);
    }

    static void steerUnder(Actor a) {
        // The target is the block's left edge plus half its hit box, with tolerance 1, so the ball
        // passes under the block's middle.
        steerTo(a.x + a.hitBox.w / 2, 1);
    }

    /**
     * Reads the first enumerated record of the store, which must already exist because create is
     * false; a record with no data comes back null and becomes an empty stream, so available()
     * reads 0.
     */
    static DataInputStream record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] b = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
    }

    @Test
    public void a_newGameAsksDifficultyShowsStoryAndPlaysLevelOne() {
        // Pop-up 5 is the sound question; answer 1 leaves the sound off, and the menu then sits on
        // value 2, the new-game item.
        popup(5);
        answer(1);
        assertEquals(2, menu().getValue());
        press(53);
        newGame(1);
        playing();
        assertEquals(0, num("levelIndex"));
        // A new game starts with three lives in coinCount.
        assertEquals(3, GameLevel.coinCount);
    }

    @Test
    public void b_ballBouncesStopsAtSidesAndBreaksItsColour() {
        final Actor ball = GameLevel.player;
        // The ball has to go down (side 1) and then back up (side 0) before any steering.
        for (int i = 1; i >= 0; i--) {
            final int side = i;
            waitFor("ball going " + (i == 1 ? "down" : "up"), new Play() {
                public boolean done() {
                    return ball.side == side;
                }
            });
        }
        final int blocks = num("enemyCount");
        steerUnder(block(ball.subtype));
        waitFor("its block broken, bonus up", new Play() {
            public boolean done() {
                // Breaking the ball's own colour lowers enemyCount and adds to bonus or kill
                // score.
                return num("enemyCount") < blocks && num("bonusScore") + num("killScore") > 0;
            }
        });
        Bounds board = (Bounds) get(stage(), "bounds");
        for (int i = 0; i < 2; i++) {
            // Pass 0 goes to the right edge and pass 1 to the left; these are the same limits
            // steerTo asserts, and tolerance 0 with an exact equality check proves the ball stops
            // on them.
            int side = i == 0 ? board.x + board.w - ball.hitBox.x - ball.hitBox.w : board.x - ball.hitBox.x;
            steerTo(side, 0);
            sleep(200);
            assertEquals(side, ball.x);
        }
    }

    @Test
    public void c_hideNotifyPausesAndStopsSoundShowNotifyOpensGameMenu() {
        // the emulator plays no sound: a stand-in player notes that it is closed
        final boolean[] closed = {false};
        ((Object[]) get(Platform.class, "players"))[0] = Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[]{Player.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        closed[0] |= m.getName().equals("close");
                        return null;
                    }
                });
        // Hiding the canvas has to close the player in slot 0, and the ball's y staying the same
        // over 300 ms shows the game is paused.
        canvas().hideNotify();
        assertTrue(closed[0]);
        int y = GameLevel.player.y;
        sleep(300);
        assertEquals(y, GameLevel.player.y);
        // Showing the canvas again opens the in-game menu, whose item 0 goes back to play.
        canvas().showNotify();
        gameMenu(0);
        playing();
    }

    @Test
    public void d_levelDoneShowsSummarySavesAndLoadsLevelTwo() throws Exception {
        int before = GameCanvas.score;
        breakAll();
        // Once every colour block is gone, the exit block (12) ends the level and opens summary
        // pop-up 11.
        steerUnder(block(12));
        popup(11);
        assertTrue(num("bonusScore") > 0);
        // The new score is the old one plus the three parts of the summary.
        assertEquals(before + num("bonusScore") + num("killScore") + num("timeBonus"), GameCanvas.score);
        choose(0);
        playing();
        assertEquals(1, num("levelIndex"));
        assertEquals(1, GameCanvas.level);
        DataInputStream game = record("game_db_rec"), options = record("options_db_rec");
        // The game record holds a difficulty byte, a level byte, an int score and a lives byte,
        // the same order the f_ test reads back.
        assertEquals(1, game.readByte());
        assertEquals(1, game.readByte());
        assertEquals(GameCanvas.score, game.readInt());
        assertEquals(GameLevel.savedCoinCount, game.readByte());
        // The leading short of the options record is skipped; a level byte and the score follow
        // it.
        options.readShort();
        assertEquals(1, options.readByte());
        assertEquals(GameCanvas.score, options.readInt());
    }

    @Test
    public void e_gameOverYesRestartsLevelNoLeavesToMenu() {
        final int blocks = num("enemyCount");
        // The block is marked broken by hand under the lock, because steering the ball to it could
        // take too long.
        synchronized (canvas()) {
            Actor a = block(GameLevel.player.subtype);
            a.state = 14;
            a.setAnim(a.subtype * 9 + 8, num("currentTime"), false);
        }
        waitFor("block broken", new Play() {
            public boolean done() {
                return num("enemyCount") < blocks;
            }
        });
        synchronized (canvas()) {
            // With no lives left the game asks to try again (pop-up 8); answer 0 restarts the
            // level, which brings back every block and the saved lives.
            GameLevel.coinCount = 0;
        }
        popup(8);
        answer(0);
        playing();
        assertEquals(blocks, num("enemyCount"));
        assertEquals(GameLevel.savedCoinCount, GameLevel.coinCount);
        synchronized (canvas()) {
            set(stage(), "phaseStartTime", new Integer(num("currentTime") - GameLevel.LEVEL_TIME_LIMITS[1]));
        }
        popup(8);
        answer(1);
        assertEquals(24, menu().getValue());
    }

    @Test
    public void f_continueResumesSavedLevelDifficultyScoreAndLives() throws Exception {
        DataInputStream saved = record("game_db_rec");
        // The saved values are read first and the live ones then overwritten, so after continuing,
        // matching values can only have come from the record.
        int difficulty = saved.readByte(), level = saved.readByte(), score = saved.readInt(), lives = saved.readByte();
        synchronized (canvas()) {
            GameCanvas.score = 0;
            GameCanvas.difficulty = 0;
            GameLevel.savedCoinCount = 1;
        }
        // The menu was left on value 24 by the test before, and picking it resumes the saved game.
        press(53);
        playing();
        assertEquals(1, difficulty);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(1, level);
        assertEquals(1, num("levelIndex"));
        assertTrue(score > 0);
        assertEquals(score, GameCanvas.score);
        assertEquals(lives, GameLevel.coinCount);
    }

    @Test
    public void g_gameMenuContinuesRestartsHelpsSoundsAndLeaves() throws Exception {
        gameMenu(0);
        playing();
        gameMenu(1);
        // Restarting from the menu must leave phase 10 before the wait for play, or playing()
        // could pass before the reload starts.
        waitFor("level reloading", new Play() {
            public boolean done() {
                return stage().phase != 10;
            }
        });
        playing();
        gameMenu(2);
        // Help shows text id 64; sound item 3 asks the sound question again and answer 0 turns the
        // sound on.
        close(0, 64);
        playing();
        gameMenu(3);
        popup(5);
        answer(0);
        assertEquals(Boolean.TRUE, get(Platform.class, "soundOn"));
        playing();
        gameMenu(4);
        assertEquals(24, menu().getValue());
        DataInputStream game = record("game_db_rec");
        game.readByte();
        // After leaving, the level saved in the record is still 1.
        assertEquals(1, game.readByte());
    }

    @Test
    public void h_newGameWithProgressAsksFirst() {
        // With progress saved, new game first asks pop-up 1; answer 1 keeps level 1 and answer 0
        // resets it to 0 before the difficulty list.
        menuTo(2);
        press(53);
        popup(1);
        answer(1);
        assertEquals(1, GameCanvas.level);
        menu();
        press(53);
        popup(1);
        answer(0);
        assertEquals(0, GameCanvas.level);
        newGame(0);
        playing();
        assertEquals(0, num("levelIndex"));
    }

    @Test
    public void i_storyPopupsQueuedInSequenceShowInOrderBeforeTheLevel() {
        int[][] sequence = (int[][]) get(GameCanvas.class, "sequence");
        int[] first = sequence[0];
        // The first entry of the static sequence table is swapped for a test one, so the next new
        // game shows one more pop-up (text 63) after the story; it is put back before play because
        // the table outlives this test.
        sequence[0] = new int[]{255, 263, 101};
        gameMenu(4);
        menuTo(2);
        press(53);
        newGame(0);
        close(0, 63);
        sequence[0] = first;
        playing();
    }

    @Test
    public void j_lastLevelDonePutsScoreInHighScoresThenNewGameStartsAtOne() {
        synchronized (canvas()) {
            // The table is filled as 90000, 1000, 10, 0, 0, 0 and the score set to 2000 at level
            // 44, so the game's final score belongs in second place and the last 0 drops off.
            System.arraycopy(new int[]{90000, 1000, 10, 0, 0, 0}, 0, get(GameCanvas.class, "highScores"), 0, 6);
            GameCanvas.score = 2000;
            set(stage(), "levelIndex", new Integer(44));
            GameCanvas.setLevel(44);
        }
        breakAll();
        steerUnder(block(12));
        close(11, -1);
        // After the last level the menu sits on item 4 (high scores) and the level is back at 0.
        menuTo(4);
        assertEquals(0, GameCanvas.level);
        press(53);
        String[] shown = (String[]) get(popup(0), "items");
        // Expected table: the final score between 90000 and 1000, each shown as six digits.
        int[] expected = {90000, GameCanvas.score, 1000, 10, 0, 0};
        for (int i = 0; i < 6; i++) {
            assertEquals(GameCanvas.padNumber(expected[i], 6), shown[i].trim());
        }
        choose(0);
        menuTo(2);
        press(53);
        newGame(2);
        // A new game must clear levelClear, which is still true from the finished level.
        assertFalse("the finished last level comes back", stage().levelClear);
        playing();
    }

    static void load(int store) {
        // Calls loadRecords with a byte store number by reflection.
        call(GameCanvas.class, "loadRecords", new Class[]{byte.class}, new Object[]{new Byte((byte) store)});
    }

    @Test
    public void k_noGameIsSavedAtLevelOne() throws Exception {
        synchronized (canvas()) {
            // at level index 0 no game is saved, and loading that keeps what is there
            GameCanvas.setLevel(0);
            GameCanvas.score = 1234;
            GameCanvas.saveRecords((byte) 1);
            // At level index 0 saving writes no game data, so the record reads empty.
            assertEquals(0, record("game_db_rec").available());
            load(1);
            assertEquals(1234, GameCanvas.score);
        }
    }
}
