/*
 * Runs a MIDP game on a Canvas. The thread in run() does the same steps each frame: it updates the
 * timers, passes the last mapped key to handleInput, advances a numeric state machine in update,
 * then repaints and waits for paint to report the frame drawn. All of this lives in static fields.
 * state[0] picks the screen (splash, loading, transition, menu, gameplay or animation), and
 * state[1..4] hold that screen's parameters, which are parked in prevState while a loading or
 * transition state borrows the slots. Modal ListMenu popups, shown directly or from a queue of
 * triples, pause play and report their result through finishPopup. Level order follows the
 * sequence table through runSequence, and options, high scores and progress are kept in two RMS
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static, so every instance shares it; run() is the game thread body, and
 * paint and the key callbacks synchronize on the instance to hand keys and frames to it.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    private static MIDlet midlet;
    /**
     * state[0] is the current screen state; state[1] to state[4] are its parameters and mean
     * different things per state (for state 2: target state, progress 0 to 100, transition flag,
     * dark background flag).
     */
    private static final int[] state = new int[5];
    /**
     * Holds state[1..4] while loading state 2 or transition state 8 borrows those slots; it is
     * copied back just before the target state is entered.
     */
    private static final int[] prevState = new int[4];
    /**
     * elapsedTime stamps: [0] entry into state[0] or the last splash image, [1] the last
     * enterScreen call, [3] the start or end of the menu slide.
     */
    private static final int[] stateTimes = new int[state.length];
    /**
     * Last mapped key pressed and released since the previous frame; only the latest of each
     * between frames is seen, and the run loop clears both after each update.
     */
    private static int heldKey;
    private static int releasedKey;
    /**
     * Routes keys in handleInput: 1 popup, 2 gameplay, 3 menu; -1, set by resetTimers, means keys
     * are ignored until something sets a mode again.
     */
    private static int screenMode;
    /**
     * Guards resumeIfNeeded against reentry while it opens the pause list.
     */
    private static boolean inShowNotify = false;
    public static ListMenu popup;
    /**
     * Screen mode and pause flag captured by showPopup and restored by finishPopup.
     */
    private static int savedScreenMode;
    private static boolean savedPaused;
    /**
     * Flat list of popup triples {string id, layout mode or -1, ListMenu kind}; queueIndex is the
     * triple on screen, or -1 when no queue is active.
     */
    private static int[] popupQueue = new int[0];
    private static int queueIndex = -1;
    /**
     * startTime is the wall clock at start; totalTime is all wall time since then; elapsedTime
     * advances only while unpaused and for gaps up to 500 ms; pausedTime collects the longer gaps.
     */
    private static long startTime;
    private static int elapsedTime;
    private static int pausedTime;
    private static int totalTime;
    private static boolean paused;
    private static boolean running;
    /**
     * Handshake between run and paint: run clears it after each update and waits until paint sets
     * it.
     */
    private static boolean frameDrawn;
    private static boolean soundOn;
    private static String moreGamesUrl = null;
    /**
     * Left and right soft key codes; drawOverlay only tests whether each is nonzero.
     */
    private static final int[] softKeys = new int[2];
    public static boolean hasSave = false;
    private static Image background;
    /**
     * Offscreen copy of the target state's first frame, revealed by drawTransition in state 8 and
     * dropped when state 8 exits.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static GameLevel stage;
    private static Bounds viewport;
    private static Bounds clipRect;
    public static byte difficulty;
    public static Atlas sprites;
    private static Atlas transitionImage;
    /**
     * Menu slide parameters: [0] start offset, [1] current offset, [2] end offset (the selector
     * height), [3] start time, [4] duration in ms.
     */
    private static int[] transitionValues = new int[5];
    /**
     * Splash images shown in order by state 1, 1500 ms apart.
     */
    private static String[] imageNames = new String[]{"logo_shamrock.png", "cover.png"};
    private static ScrollSelector menu;
    public static byte level = 0;
    /**
     * Position inside sequence[level]; advanceSequence wraps it to 0 when the row ends.
     */
    private static byte frameIndex;
    /**
     * Set when runSequence shows its queued popups, so finishPopup calls runSequence again instead
     * of acting on the popup's kind.
     */
    private static boolean pendingAdvance;
    /**
     * One row per level: entries 100 to 199 start a gameplay stage, 200 to 999 queue a popup whose
     * string id is the value minus 200, 1000 and up push animation state 4; row entry 1 also feeds
     * lookupByte.
     */
    private static int[][] sequence = new int[][]{{255, 101}, {102}, {103}, {104}, {105}, {106}, {107}, {108}, {109}, {110}, {111}, {112}, {113}, {114}, {256, 115}, {257, 116}, {117}, {118}, {119}, {120}, {121}, {122}, {123}, {124}, {125}, {258, 126}, {259, 127}, {128}, {129}, {130}, {131}, {132}, {133}, {134}, {135}, {260, 136}, {261, 137}, {138}, {139}, {140}, {141}, {142}, {143}, {144}, {262, 145, 263}};
    /**
     * Read by lookupByte, three bytes per index taken from the sequence table.
     */
    private static byte[] sequenceBytes;
    public static int score;
    /**
     * Six scores kept in descending order by insertHighScore and stored in the options record.
     */
    private static int[] highScores = new int[6];
    public static FontRenderer fontLarge;
    public static FontRenderer fontSmall;
    public static FontRenderer fontGreenNumbers;
    public static FontRenderer fontWhiteNumbers;
    /**
     * Sound names registered with Platform at loading step 15 and then released.
     */
    private static String[] soundNames = new String[]{"menu", "win", "lose"};

    private static final void playSound(byte byte0) {
        Platform.playSound(byte0);
    }

    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
    }

    public static byte getLevel() {
        return level;
    }

    /**
     * Starting at entry 0 keeps frameIndex inside the new level's row, whose length differs from
     * row to row.
     */
    public static void setLevel(int n) {
        GameCanvas.level = (byte)n;
        GameCanvas.frameIndex = 0;
    }

    /**
     * Per-frame logic: first moves any popup along (routing keys to it once it is open, stepping
     * through the queue when one finishes), then runs the branch for state[0].
     */
    private final void update() {
        if (popup != null) {
            // showPopup leaves screen mode at -1, so keys reach the popup only once it reports
            // itself open.
            if (popup.isOpen() && screenMode == -1) {
                GameCanvas.setScreenMode(1);
            }
            if (popup.isFinished()) {
                if (queueIndex >= 0) {
                    // popupQueue.length / 3 is the number of triples; with two triples (length 6),
                    // indexes 0 and 1 are shown and reaching 2 ends the queue.
                    if (++queueIndex < popupQueue.length / 3) {
                        popup = GameCanvas.createPopup(queueIndex);
                        popup.open(totalTime);
                    } else {
                        popupQueue = new int[0];
                        queueIndex = -1;
                        // After the last queued popup, finishPopup acts on that last one.
                        this.finishPopup();
                    }
                } else {
                    this.finishPopup();
                }
            }
        }
        switch (state[0]) {
            case 0: {
                this.setState(1);
                break;
            }
            case 1: {
                // state[1] counts splash steps: 0 loads resources on the first frame, then each
                // 1500 ms step loads imageNames[state[1]] and increments it; at 2 the splash ends.
                if (state[1] == 0) {
                    GameCanvas.loadResources();
                    ++state[1];
                    break;
                }
                if (elapsedTime - stateTimes[0] <= 1500) break;
                if (state[1] < 2) {
                    // The old image reference is dropped before the next load, so both images need
                    // not be held at once.
                    GameCanvas.background = null;
                    GameCanvas.background = Gfx.loadImage(imageNames[state[1]++]);
                    stateTimes[0] = elapsedTime;
                    break;
                }
                this.setState(500);
                break;
            }
            case 500: {
                // Waits for the popup opened on entry to state 500 to close before loading state
                // 9.
                if (popup != null) break;
                this.pushState(9, false, true);
                break;
            }
            case 5: {
                // While paused the stage is not ticked; a true result from tick moves gameplay to
                // screen 57.
                if (paused || !stage.tick(elapsedTime)) break;
                GameCanvas.enterScreen(57);
                break;
            }
            case 2: {
                // Even at progress 100 the loading state lasts at least 300 ms from its entry.
                if (state[2] >= 100) {
                    if (elapsedTime - stateTimes[0] > 300) {
                        int n = state[1];
                        // state[3] 0 means pushState asked for a transition, so the target is
                        // entered through state 8; prevState is restored first so the target sees
                        // the parameters it had before the push.
                        int n2 = state[3] == 0 ? 1 : 0;
                        System.arraycopy(prevState, 0, state, 1, prevState.length);
                        if (n2 != 0) {
                            this.pushStateDelayed(n);
                            break;
                        }
                        this.setState(n);
                        break;
                    }
                    break;
                }
                // One loading step per frame for the target state; the returned progress is stored
                // for the next frame.
                state[2] = this.stepState(state[1], state[2]);
                break;
            }
            case 3: {
                GameCanvas.updateTransition();
                break;
            }
            case 4: {
                SpriteRenderer spriteRenderer;
                String string = "" + GameCanvas.lookupByte(false);
                // The sequence moves on once the animation has started (startedAt not negative)
                // and has run for its full duration.
                if (!((spriteRenderer = SpriteRenderer.open(SpriteRenderer.getFont(), string)).startedAt < 0 || elapsedTime - spriteRenderer.startedAt < spriteRenderer.duration())) {
                    this.runSequence();
                }
                break;
            }
            case 6: {
                // State 6 reopens its animation every frame and has no exit branch here.
                String string = "" + GameCanvas.lookupByte(true);
                SpriteRenderer.open(SpriteRenderer.getFont(), string);
                break;
            }
            case 8: {
                // Pressing 5 backdates the entry time so the 300 ms reveal ends on this frame.
                if (heldKey == KEY_NUM5) {
                    stateTimes[0] = elapsedTime - 300;
                }
                if (elapsedTime - stateTimes[0] < 300) break;
                // Restores the parameters saved by pushStateDelayed, then enters the target for
                // real.
                int n = state[1];
                System.arraycopy(prevState, 0, state, 1, prevState.length);
                this.setState(n);
            }
        }
    }

    /**
     * Closes the finished popup, restores the screen mode and pause flag saved by showPopup, then
     * acts on the popup's kind and choice; the kind 5 and pending-sequence cases return before the
     * per-state handling.
     */
    private final void finishPopup() {
        ListMenu listMenu = popup;
        // The field is cleared before any handler runs, so a handler can open a new popup.
        popup = null;
        GameCanvas.setScreenMode(savedScreenMode);
        paused = savedPaused;
        if (listMenu.kind == 5) {
            GameCanvas.setSoftKeys(1, 2);
            // Choice 0 turns sound on; with sound off, Platform.flush is called and the menu sound
            // is skipped.
            soundOn = listMenu.choiceIndex == 0;
            Platform.setSoundOn(soundOn);
            if (!soundOn) {
                Platform.flush();
                return;
            }
            // The menu sound replays only when the main menu (slot 1) exists.
            if (menu != null && menu.slot == 1) {
                GameCanvas.playSound((byte)0);
            }
            return;
        }
        // Popups queued by runSequence continue the sequence whatever their kind, skipping the
        // kind 7 save and the per-state cases.
        if (pendingAdvance) {
            pendingAdvance = false;
            this.runSequence();
            return;
        }
        // Kind 7 writes the options record before the per-state handling.
        if (listMenu.kind == 7) {
            GameCanvas.saveRecords((byte)0);
        }
        switch (state[0]) {
            case 3: {
                switch (listMenu.kind) {
                    case 1: {
                        // Kind 1 is the confirmation from menu id 2 when progress exists; choice 0
                        // wipes progress and asks for difficulty with list kind 2.
                        if (listMenu.choiceIndex != 0) break;
                        GameCanvas.resetProgress();
                        int[] nArray = new int[]{0, 1, 2};
                        String[] stringArray = new String[]{Strings.getString(33), Strings.getString(34), Strings.getString(35)};
                        GameCanvas.showListPopup(2, Strings.getString(29), nArray, stringArray);
                        break;
                    }
                    case 2: {
                        // The selected id (0, 1 or 2) becomes the difficulty, then runSequence
                        // starts from the level 0 row.
                        difficulty = (byte)listMenu.getSelectedId();
                        this.runSequence();
                        break;
                    }
                    case 4: {
                        // Kind 4 is the stop confirmation; choice 0 ends the run loop after this
                        // frame.
                        if (listMenu.choiceIndex != 0) break;
                        GameCanvas.stopGame();
                    }
                }
                break;
            }
            case 5: {
                switch (listMenu.kind) {
                    case 3: {
                        // Kind 3 is the in-game list with ids 24, 1, 3, 5 and 25; id 24 has no
                        // case, so play resumes with the pause flag finishPopup already restored.
                        switch (listMenu.getSelectedId()) {
                            case 3: {
                                GameCanvas.showMessage(2, 0, Strings.getString(3), Strings.getString(64));
                                break;
                            }
                            case 5: {
                                GameCanvas.showMessage(1, 5, Strings.getString(5), Strings.getString(22));
                                GameCanvas.setSoftKeys(1, 0);
                                break;
                            }
                            case 25: {
                                // Restarts the stage, writes both records, then returns to the
                                // menu through a transition.
                                stage.restart();
                                GameCanvas.saveRecords((byte)1);
                                GameCanvas.saveRecords((byte)0);
                                this.pushState(3, true, false);
                                GameCanvas.setSoftKeys(1, 2);
                                break;
                            }
                            case 1: {
                                stage.restart();
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Choice 0 sets the stage phase to 11; ListMenu's scroll state is reset
                        // either way.
                        if (listMenu.choiceIndex == 0) {
                            stage.setPhase(11);
                        }
                        ListMenu.scrollDir = 0;
                        ListMenu.scrollOffset = 0;
                        break;
                    }
                    case 11: {
                        stage.advanceLevel();
                        break;
                    }
                    case 8: {
                        // Kind 8: choice 0 restarts the stage; otherwise the stage goes to screen
                        // 0 and the menu is entered through a transition after saving options.
                        if (listMenu.choiceIndex == 0) {
                            stage.restart();
                            break;
                        }
                        stage.setScreen(0);
                        this.pushState(3, true, false);
                        GameCanvas.saveRecords((byte)0);
                        GameCanvas.setSoftKeys(1, 3);
                    }
                }
            }
        }
    }

    /**
     * Steps to the next entry of the current row and wraps to entry 0 of the next level after the
     * last; at level 14 ({256, 115}), frameIndex 1 becomes level 15, frameIndex 0.
     */
    private static void advanceSequence() {
        if (++frameIndex > sequence[level].length - 1) {
            frameIndex = 0;
            ++level;
        }
    }

    /**
     * createPopup skips setting the layout mode for a negative value, so -1 keeps the ListMenu's
     * default.
     */
    private static int noSelection() {
        return -1;
    }

    /**
     * Acts on the current sequence entry: animation entries push state 4, popup entries are queued
     * and shown, gameplay entries push state 5 through loading; gameplay entries do not move
     * frameIndex here.
     */
    public final void runSequence() {
        int n;
        // The starting level, used to stop the popup loop at the end of the row.
        byte by = level;
        if (stage == null) {
            // The stage is created on the first call and kept afterwards.
            stage = new GameLevel(this);
        }
        if (sequence[level][frameIndex] >= 1000) {
            GameCanvas.advanceSequence();
            this.pushState(4, true, false);
            return;
        }
        if (sequence[level][frameIndex] >= 200 && sequence[level][frameIndex] < 1000) {
            // queue every consecutive popup entry of the current level
            do {
                n = 0;
                // Stops at the first non-popup entry or once advanceSequence moves to another
                // level; testing by != level first keeps sequence[level] from being read for a
                // level past the last row. Row 0 {255, 101} queues string 55, reaches 101 and
                // stops.
                if (by != level || sequence[level][frameIndex] < 200 || sequence[level][frameIndex] >= 1000) continue;
                GameCanvas.enqueueOp(sequence[level][frameIndex] - 200, GameCanvas.noSelection());
                n = 1;
                GameCanvas.advanceSequence();
            } while (n != 0);
            // The queue starts at triple 0; pendingAdvance makes finishPopup call runSequence
            // again, which then meets the gameplay entry.
            GameCanvas.showFirstPopup();
            pendingAdvance = true;
            return;
        }
        if (sequence[level][frameIndex] >= 100 && sequence[level][frameIndex] < 200) {
            // Score is reset only at the first level's stage.
            if (level == 0) {
                score = 0;
            }
            this.pushState(5, false, false);
        }
    }

    /**
     * Enters loading state 2 toward next: the old parameters go to prevState, progress starts at
     * 0, state[3] 0 requests a transition into next, and state[4] 1 paints a dark background while
     * loading.
     */
    public final void pushState(int next, boolean transition, boolean darkBackground) {
        this.setState(2);
        System.arraycopy(state, 1, prevState, 0, prevState.length);
        state[1] = next;
        state[2] = 0;
        state[3] = transition ? 0 : 1;
        state[4] = darkBackground ? 1 : 0;
    }

    /**
     * Runs the loading work for target n at progress n2 and returns the next progress; by default
     * that is +5 per frame up to 100 (0, 5, ..., 95, 100), so a target with no special case takes
     * 20 frames.
     */
    private final int stepState(int n, int n2) {
        switch (n) {
            // The menu's work is keyed to exact progress values inside runAction.
            case 3: {
                GameCanvas.runAction(n2);
                break;
            }
            case 4: {
                SpriteRenderer.prepare("" + GameCanvas.lookupByte(false), clipRect.w, clipRect.h);
                // Animation screens prepare their sprite in one step and jump straight to 100.
                n2 = 100;
                break;
            }
            case 6: {
                SpriteRenderer.prepare("" + GameCanvas.lookupByte(true), clipRect.w, clipRect.h);
                n2 = 100;
                break;
            }
            case 5: {
                // For gameplay the first 20 points step by 5 as usual; after that, stage.onEnter
                // does its loading in steps mapped from the 20 to 100 range with the MathTables
                // fixed-point helpers.
                if (n2 == 0 || n2 < 20) break;
                int n5 = MathTables.divideFixed(n2 - 20, 80);
                int n4 = n5 - n5 % 5;
                stage.onEnter(this, n4);
                n4 += 5;
                int n6 = 20 + MathTables.multiplyFixed(80, n4);
                if (n6 > 100) {
                    n6 = 100;
                }
                return n6;
            }
            case 9: {
                switch (n2) {
                    // Step 5 loads the scroll selector; step 15 registers one Platform menu entry
                    // per sound name and then releases the names.
                    case 5: {
                        ScrollSelector.load();
                        break;
                    }
                    case 15: {
                        Platform.setMenuSize(soundNames.length);
                        for (int n3 = 0; n3 < soundNames.length; ++n3) {
                            Platform.addMenuItem('/' + soundNames[n3], 0, n3 == 0 ? -1 : 1);
                        }
                        soundNames = null;
                    }
                }
                // From 20 on, state 9 hands the rest of its range to the menu's loading through
                // computeProgress, so the menu's resources load under the same progress bar.
                if (n2 >= 20) {
                    return this.computeProgress(3, 20, n2);
                }
                break;
            }
        }
        n2 = n2 < 96 ? (n2 += 5) : 100;
        return n2;
    }

    /**
     * Maps outer progress n3 in [n2, 100] to an inner step rounded down to a multiple of 5, runs
     * stepState for inner target n, and maps the returned inner progress back; a result not above
     * n3 is raised by one, and the result is capped at 100.
     */
    private final int computeProgress(int n, int n2, int n3) {
        int n4 = n3;
        int n5 = MathTables.divideFixed(n3 - n2, 100 - n2);
        int n7 = n5 - n5 % 5;
        int n8 = n2 + MathTables.multiplyFixed(100 - n2, this.stepState(n, n7));
        if (n8 <= n4) {
            ++n8;
        }
        if (n8 > 100) {
            n8 = 100;
        }
        return n8;
    }

    /**
     * Menu loading work at given progress values: 30 loads the options record and applies the
     * sound flag, 55 builds the main menu, 80 loads the cover image; other values do nothing.
     */
    private static final void runAction(int n) {
        switch (n) {
            case 80: {
                background = Gfx.loadImage("cover.png");
                break;
            }
            case 55: {
                menu = GameCanvas.createMenu((byte)1);
                break;
            }
            case 30: {
                loadRecords((byte)0);
                Platform.setSoundOn(soundOn);
                break;
            }
        }
    }

    /**
     * Walks up from the last slot, shifting lower scores down until it meets one at least as high,
     * and writes the score below it. With {50, 40, 30, 20, 10, 0} and 35, slots 5 to 3 shift and
     * slot 2 gets 35; a score not above the last slot changes nothing; a score above all lands in
     * slot 0.
     */
    public static final void insertHighScore() {
        int n = highScores.length - 1;
        while (n > -1) {
            if (highScores[n] < score) {
                if (n + 1 < highScores.length) {
                    highScores[n + 1] = highScores[n];
                }
                if (n == 0) {
                    highScores[0] = score;
                }
            } else {
                if (n + 1 < highScores.length) {
                    highScores[n + 1] = score;
                    return;
                }
                return;
            }
            --n;
        }
    }

    /**
     * Builds the main menu (slot 1) entry ids and labels; other slot values give an empty
     * selector.
     */
    private static final ScrollSelector createMenu(byte by) {
        String[] stringArray = new String[]{};
        int[] nArray = new int[]{};
        int n2 = 0;
        switch (by) {
            case 1: {
                // n4 is 1 when progress exists (level above 0).
                int n4 = level > 0 ? 1 : 0;
                int menuLength = n4 != 0 ? 7 : 6;
                if (hasSave && n4 == 0) {
                    ++menuLength;
                }
                if (moreGamesUrl != null && moreGamesUrl.length() > 3) {
                    ++menuLength;
                }
                nArray = new int[(stringArray = new String[menuLength]).length];
                // Id 24 leads only when progress exists and there is no save; with a save, id 48
                // follows id 6 instead.
                if (level > 0 && !hasSave) {
                    nArray[0] = 24;
                    ++n2;
                    stringArray[0] = Strings.getString(nArray[0]);
                }
                nArray[n2] = 2;
                stringArray[n2] = Strings.getString(nArray[n2++]);
                nArray[n2] = 3;
                stringArray[n2] = Strings.getString(nArray[n2++]);
                nArray[n2] = 5;
                stringArray[n2] = Strings.getString(nArray[n2++]);
                nArray[n2] = 4;
                stringArray[n2] = Strings.getString(nArray[n2++]);
                nArray[n2] = 6;
                stringArray[n2] = Strings.getString(nArray[n2++]);
                if (hasSave) {
                    nArray[n2] = 48;
                    stringArray[n2] = Strings.getString(nArray[n2++]);
                }
                if (moreGamesUrl != null && moreGamesUrl.length() > 3) {
                    nArray[n2] = 49;
                    stringArray[n2] = Strings.getString(nArray[n2++]);
                }
                // Id 8 is always last; the length above matches the entries written, e.g. level 0
                // with no save and no URL gives 6 entries: 2, 3, 5, 4, 6, 8.
                nArray[n2] = 8;
                stringArray[n2] = Strings.getString(nArray[n2]);
            }
        }
        ScrollSelector scrollSelector = new ScrollSelector(by, stringArray, nArray, 128, fontLarge);
        GameCanvas.setSoftKeys(1, 2);
        return scrollSelector;
    }

    /**
     * Starts the menu slide: state[3] 1 tells updateTransition and drawMenu that the offset is
     * moving from 0 to the selector height over 350 ms.
     */
    private static final void initState() {
        state[3] = 1;
        stateTimes[3] = elapsedTime;
        transitionValues[0] = 0;
        transitionValues[1] = 0;
        transitionValues[2] = ScrollSelector.getHeight();
        transitionValues[3] = elapsedTime;
        transitionValues[4] = 350;
    }

    private static final void releaseTransitionImage() {
        if (transitionImage != null) {
            Gfx.releaseAtlas(transitionImage);
        }
        transitionImage = null;
        background = null;
    }

    /**
     * While sliding, recomputes the offset each frame; phase 1 ends only when the offset equals
     * transitionValues[2] exactly, then keys go to the menu, phase 2 starts and the menu sound
     * plays.
     */
    private static void updateTransition() {
        switch (state[3]) {
            case 1: {
                if (transitionValues[1] != transitionValues[2]) {
                    transitionValues[1] = Strings.interpolate(elapsedTime, transitionValues[3], transitionValues[0], transitionValues[2], transitionValues[4]);
                    break;
                }
                GameCanvas.setScreenMode(3);
                state[3] = 2;
                stateTimes[3] = elapsedTime;
                playSound((byte)0);
            }
        }
    }

    private static final void drawMenu(Graphics graphics) {
        // n is the screen height minus the left soft-key sprite height; subtracting the slide
        // offset raises the menu from that line as the offset grows.
        int n = clipRect.h - sprites.regions[1].h;
        // Centers the image: a 120-pixel-wide background is drawn at x = (128 - 120) >> 1 = 4.
        graphics.drawImage(background, 128 - background.getWidth() >> 1, 160 - background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        if ((state[3] == 2 || state[3] == 1) && popup == null) {
            menu.draw(graphics, 0, n - transitionValues[1], elapsedTime - stateTimes[0] + pausedTime);
        }
    }

    /**
     * Loads fonts, the interface atlas, strings, the 128x160 viewport and clip bounds, and the
     * interface animations; called from the splash's first frame.
     */
    private static final void loadResources() {
        Gfx.loadBundle("interface.obj");
        Atlas fontAtlas;
        Gfx.registerAtlas(fontAtlas = Gfx.loadAtlas("font.obj", "font.png"));
        fontLarge = new FontRenderer();
        fontLarge.load(fontAtlas, '\u0431', (byte)0, (byte)0, false, true);
        fontSmall = new FontRenderer();
        fontSmall.load(fontAtlas, '\u0431', (byte)0, (byte)0, false, false);
        fontGreenNumbers = new FontRenderer();
        Atlas greenAtlas;
        Gfx.registerAtlas(greenAtlas = Gfx.loadAtlas("font.obj", "number_green.png"));
        fontGreenNumbers.load(greenAtlas, '0', (byte)0, (byte)1, false, false);
        fontWhiteNumbers = new FontRenderer();
        Atlas whiteAtlas;
        Gfx.registerAtlas(whiteAtlas = Gfx.loadAtlas("font.obj", "number_white.png"));
        fontWhiteNumbers.load(whiteAtlas, '0', (byte)0, (byte)1, false, false);
        sprites = Gfx.loadAtlas("interface.obj", "interface.png");
        Strings.init(midlet);
        viewport = new Bounds(0, 0, 128, 160);
        clipRect = new Bounds(0, 0, 128, 160);
        ListMenu.init(clipRect);
        SpriteRenderer.load("interface.anm3");
    }

    /**
     * Records the gameplay sub-screen in state[1], stamps its time, and routes keys to the stage.
     */
    private static void enterScreen(int n) {
        state[1] = n;
        stateTimes[1] = elapsedTime;
        GameCanvas.setScreenMode(2);
    }

    /**
     * Wipes progress and score and writes the options record at once.
     */
    private static final void resetProgress() {
        level = 0;
        frameIndex = 0;
        score = 0;
        GameCanvas.saveRecords((byte)0);
    }

    /**
     * Leaves the current state and enters n: any popup is dropped and unpaused, keys are cleared
     * with screen mode -1, exitState frees the old state's resources, then entry actions run;
     * state[1..4] are left alone, so callers set or restore them.
     */
    private final void setState(int n) {
        if (popup != null) {
            popup = null;
            paused = false;
        }
        GameCanvas.resetTimers();
        GameCanvas.exitState(state[0]);
        state[0] = n;
        stateTimes[0] = elapsedTime;
        switch (n) {
            case 1: {
                GameCanvas.background = null;
                GameCanvas.background = Gfx.loadImage(imageNames[0]);
                break;
            }
            case 500: {
                GameCanvas.showMessage(1, 5, Strings.getString(5), Strings.getString(22));
                GameCanvas.setSoftKeys(1, 0);
                break;
            }
            case 5: {
                GameCanvas.enterScreen(53);
                break;
            }
            case 8: {
                // Transition entry: the target is entered first by a nested call, its first frame
                // is drawn into a new back buffer, and state[0] is set back to 8, so update shows
                // the reveal before entering the target again.
                int n2 = state[1];
                this.setState(n2);
                backBuffer = null;
                backBuffer = Gfx.createImage(128, 160);
                backGraphics = backBuffer.getGraphics();
                backGraphics.translate(0, 0);
                backGraphics.setClip(0, 0, 128, 160);
                GameCanvas.drawState(backGraphics, n2);
                // Popups opened by the target's entry are discarded until the real entry.
                if (popup != null) {
                    popup = null;
                    paused = false;
                }
                if (queueIndex >= 0) {
                    queueIndex = -1;
                    popupQueue = new int[0];
                }
                state[0] = 8;
                state[1] = n2;
                // state[2] chooses drawTransition's style.
                state[2] = 1;
                switch (state[2]) {
                    case 2: 
                    case 3: {
                        state[3] = MathTables.randomInt(1000) < 500 ? 1 : 0;
                    }
                }
                Platform.flush();
                return;
            }
            case 9: {
                this.pushStateDelayed(3);
                break;
            }
            case 3: {
                GameCanvas.initState();
            }
        }
        Platform.flush();
    }

    /**
     * Frees what state n owned; for state 3 this happens only when the menu exists.
     */
    private static final void exitState(int n) {
        switch (n) {
            case 3: {
                if (menu != null) {
                    GameCanvas.releaseTransitionImage();
                    menu = null;
                    break;
                }
                return;
            }
            case 4: 
            case 6: {
                SpriteRenderer.releaseAnimations();
                break;
            }
            case 5: {
                if (stage != null) break;
                return;
            }
            case 8: {
                backBuffer = null;
                backGraphics = null;
                return;
            }
        }
    }

    /**
     * Queues a popup of kind 0.
     */
    private static void enqueueOp(int n, int n2) {
        GameCanvas.enqueuePopup(n, n2, 0);
    }

    private static void showFirstPopup() {
        popup = GameCanvas.createPopup(0);
        GameCanvas.showPopup();
    }

    /**
     * The triple at n gives the message id, the layout mode and the kind; kind 9 passes 40 minus
     * the height of sprite region 2 to the constructor, other kinds the MathTables product of 160
     * and 80.
     */
    private static final ListMenu createPopup(int n) {
        ListMenu listMenu;
        if (popupQueue[n * 3 + 2] == 9) {
            listMenu = new ListMenu(9, 40 - sprites.regions[2].h);
        } else {
            listMenu = new ListMenu(popupQueue[n * 3 + 2], MathTables.multiplyFixed(160, 80));
        }
        listMenu.setMessage(Strings.getString(popupQueue[n * 3 + 0]));
        if (popupQueue[n * 3 + 1] >= 0) {
            listMenu.layoutMode = popupQueue[n * 3 + 1];
        }
        return listMenu;
    }

    /**
     * Replaces any popup with a message popup; style 1 shows the choice control. Setting
     * queueIndex to 0 with an empty queue makes update end the queue and call finishPopup when
     * this popup closes, since 1 is not below 0 / 3.
     */
    public static void showMessage(int style, int kind, String title, String text) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            popupQueue = new int[0];
        }
        popup = new ListMenu(kind, MathTables.multiplyFixed(160, 80));
        switch (style) {
            case 1: {
                popup.setChoiceVisible(true);
                break;
            }
        }
        popup.setTitle(title);
        popup.setMessage(text);
        GameCanvas.showPopup();
    }

    /**
     * Shows a two-column popup of labels and values; the queue is handled as in showMessage.
     */
    private static void showOptions(int kind, String title, String[] labels, String[] values) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            popupQueue = new int[0];
        }
        popup = new ListMenu(kind, MathTables.multiplyFixed(160, 80));
        popup.setTitle(title);
        popup.setLines(labels, values);
        GameCanvas.showPopup();
    }

    /**
     * Order matters: screenMode is saved before resetTimers sets it to -1, and paused is saved
     * before it is forced true, so finishPopup can restore both.
     */
    private static final void showPopup() {
        popup.open(totalTime);
        savedScreenMode = screenMode;
        GameCanvas.resetTimers();
        savedPaused = paused;
        paused = true;
    }

    /**
     * Appends one triple by copying into an array three longer; the first call of a new queue
     * drops the current popup and starts at index 0. Two calls with ids a and b give {a, -1, 0, b,
     * -1, 0}.
     */
    private static final void enqueuePopup(int n, int n2, int n3) {
        if (queueIndex < 0) {
            popup = null;
            queueIndex = 0;
        }
        int[] nArray = new int[popupQueue.length + 3];
        System.arraycopy(popupQueue, 0, nArray, 0, popupQueue.length);
        nArray[popupQueue.length + 0] = n;
        nArray[popupQueue.length + 1] = n2;
        nArray[popupQueue.length + 2] = n3;
        popupQueue = nArray;
    }

    private static void showListPopup(int kind, String title, int[] ids, String[] labels) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            popupQueue = new int[0];
        }
        popup = new ListMenu(kind, MathTables.multiplyFixed(160, 80));
        popup.setTitle(title);
        popup.setItems(ids, labels);
        GameCanvas.showPopup();
    }

    public static Bounds getViewport() {
        return viewport;
    }

    public final void run() {
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        GameCanvas.resetTimers();
        frameDrawn = false;
        running = true;
        this.resumeIfNeeded();
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
        pausedTime = 0;
        totalTime = 0;
        // The property may be missing; createMenu adds the entry only for a non-null value longer
        // than 3 characters.
        moreGamesUrl = midlet.getAppProperty("MoreGames-URL");
        while (running) {
            // Update runs under the same lock as keyPressed, keyReleased and paint, so keys and
            // drawing cannot change state mid-update.
            synchronized (this) {
                GameCanvas.updateTimers();
                this.handleInput(heldKey, releasedKey);
                this.update();
                // Clearing here means each key event is handled in only one frame.
                releasedKey = 2147483642;
                heldKey = 2147483642;
                frameDrawn = false;
            }
            this.repaint();
            synchronized (this) {
                try {
                    // Rechecks frameDrawn after each 50 ms wait, so a missed notifyAll only delays
                    // the frame.
                    while (!frameDrawn) {
                        this.wait(50L);
                    }
                }
                catch (Exception exception) {
                    // An interrupt or other exception while waiting ends the loop.
                    running = false;
                }
            }
        }
        // After the loop the options record is saved before resources are released and the MIDlet
        // is destroyed.
        GameCanvas.saveRecords((byte)0);
        GameCanvas.shutdown();
        Platform.flush();
        midlet.notifyDestroyed();
    }

    /**
     * n is the held key and n2 the released key, already mapped by mapKey.
     */
    private void handleInput(int n, int n2) {
        switch (screenMode) {
            case 1: {
                GameCanvas.handlePopupKey(popup, n, n2);
                return;
            }
            case 2: {
                // The right soft key (-7) opens the pause list unless the stage's screenState is
                // 6, 7 or 8; then it goes to the stage like any other key.
                if (n == -7 && stage.screenState != 6 && stage.screenState != 7 && stage.screenState != 8) {
                    int[] nArray = new int[5];
                    String[] stringArray = new String[nArray.length];
                    nArray[0] = 24;
                    stringArray[0] = Strings.getString(24);
                    nArray[1] = 1;
                    stringArray[1] = Strings.getString(1);
                    nArray[2] = 3;
                    stringArray[2] = Strings.getString(3);
                    nArray[3] = 5;
                    stringArray[3] = Strings.getString(5);
                    nArray[4] = 25;
                    stringArray[4] = Strings.getString(25);
                    GameCanvas.showListPopup(3, "", nArray, stringArray);
                    return;
                }
                stage.setKeys(n, n2);
                return;
            }
            case 3: {
                switch (n) {
                    case -7: {
                        GameCanvas.showMessage(1, 4, "", Strings.getString(23));
                        return;
                    }
                    case -6: 
                    case KEY_NUM5: {
                        // The left soft key or 5 activates the current entry; menu.slot and
                        // getValue give the menu and the entry id.
                        this.handleMenuAction(menu.slot, menu.getValue());
                        return;
                    }
                    case KEY_NUM4: {
                        menu.advance(false, elapsedTime - stateTimes[0] + pausedTime);
                        return;
                    }
                    case KEY_NUM6: {
                        menu.advance(true, elapsedTime - stateTimes[0] + pausedTime);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Acts on main menu entries (slot 1) by id; other slots do nothing.
     */
    private final void handleMenuAction(int n, int n2) {
        switch (n) {
            case 1: {
                switch (n2) {
                    case 24: {
                        // runSequence runs first because it creates the stage, and loadRecords(1)
                        // reads the game record only when a stage exists.
                        this.runSequence();
                        GameCanvas.loadRecords((byte)1);
                        break;
                    }
                    case 2: {
                        // A new game at level 0 goes straight to difficulty; otherwise progress
                        // exists and is confirmed with popup kind 1.
                        if (level == 0) {
                            int[] nArray = new int[]{0, 1, 2};
                            String[] stringArray = new String[]{Strings.getString(33), Strings.getString(34), Strings.getString(35)};
                            GameCanvas.showListPopup(2, Strings.getString(29), nArray, stringArray);
                            break;
                        }
                        GameCanvas.showMessage(1, 1, "", Strings.getString(47));
                        break;
                    }
                    case 3: {
                        GameCanvas.showMessage(2, 0, Strings.getString(3), Strings.getString(64));
                        break;
                    }
                    case 5: {
                        GameCanvas.showMessage(1, 5, Strings.getString(5), Strings.getString(22));
                        GameCanvas.setSoftKeys(1, 0);
                        break;
                    }
                    case 8: {
                        GameCanvas.showMessage(1, 4, "", Strings.getString(23));
                        break;
                    }
                    case 4: {
                        // Builds the score table: ranks "  1." to "  6." and six-digit zero-padded
                        // scores.
                        String[] stringArray = new String[6];
                        String[] stringArray2 = new String[6];
                        for (int i = 0; i < 6; ++i) {
                            stringArray[i] = "  " + (i + 1) + ".";
                            stringArray2[i] = GameCanvas.padNumber(highScores[i], 6) + "  ";
                        }
                        GameCanvas.showOptions(0, Strings.getString(4), stringArray, stringArray2);
                        break;
                    }
                    case 6: {
                        // The MIDlet-Version property is appended to the message text.
                        GameCanvas.showMessage(2, 0, Strings.getString(6), Strings.getString(45) + midlet.getAppProperty("MIDlet-Version"));
                        break;
                    }
                    case 49: {
                        try {
                            // Failures of the platform request are ignored and the menu stays as
                            // it was.
                            midlet.platformRequest(moreGamesUrl);
                        }
                        catch (Exception exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * -6 or 5 closes the popup, which update then sees as finished; 8 and 2 toggle the choice and
     * set ListMenu's scroll direction flag (true for 8, false for 2).
     */
    private static final void handlePopupKey(ListMenu listMenu, int n, int n2) {
        switch (n) {
            case -6: 
            case KEY_NUM5: {
                listMenu.close(totalTime);
                GameCanvas.resetTimers();
                break;
            }
            case KEY_NUM8: {
                listMenu.toggleChoice();
                ListMenu.setScrollDir(true);
                break;
            }
            case KEY_NUM2: {
                listMenu.toggleChoice();
                ListMenu.setScrollDir(false);
                break;
            }
            case -7: {
                // -7 acts only when the stage's screenState is 6, 7 or 8: it clears the queue,
                // closes the popup and passes the key to the stage.
                if (stage == null || stage.screenState != 6 && stage.screenState != 7 && stage.screenState != 8) break;
                popupQueue = new int[0];
                queueIndex = -1;
                listMenu.close(totalTime);
                stage.setKeys(n, n2);
                GameCanvas.resetTimers();
            }
        }
    }

    /**
     * n is wall time since the last call; a 40 ms frame adds 40 to elapsedTime when unpaused,
     * while an 800 ms gap adds 800 to pausedTime and nothing to elapsedTime.
     */
    private static void updateTimers() {
        int n = (int)(System.currentTimeMillis() - startTime - (long)totalTime);
        totalTime += n;
        if (!paused && n <= 500) {
            elapsedTime += n;
        } else if (n > 500) {
            pausedTime += n;
            return;
        }
    }

    /**
     * Clears the keys along with the mode, so a key pressed before the switch is not handled by
     * the new mode.
     */
    private static final void setScreenMode(int n) {
        GameCanvas.resetTimers();
        screenMode = n;
    }

    /**
     * Sets screen mode -1 and clears both keys; none of the time counters change.
     */
    private static final void resetTimers() {
        screenMode = -1;
        releasedKey = 2147483642;
        heldKey = 2147483642;
    }

    /**
     * Synchronized with run's update block, so a key is never replaced while it is being handled.
     */
    public final synchronized void keyPressed(int n) {
        heldKey = this.mapKey(n);
    }

    public final synchronized void keyReleased(int n) {
        releasedKey = this.mapKey(n);
    }

    /**
     * Draws only once per frame; later repaints of the same frame only wake the run loop.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!frameDrawn) {
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 128, 160);
            GameCanvas.drawState(graphics, state[0]);
            GameCanvas.drawOverlay(graphics);
            frameDrawn = true;
        }
        this.notifyAll();
    }

    /**
     * Soft-key sprites are drawn only with no stage or in menu mode; otherwise the stage draws its
     * own overlays.
     */
    private static final void drawOverlay(Graphics graphics) {
        if (stage == null || screenMode == 3) {
            int n2 = -1;
            if (softKeys[0] != 0) {
                if (screenMode == 3) {
                    n2 = 1;
                } else if (popup != null && popup.state == 2) {
                    n2 = 1;
                }
                if (n2 != -1) {
                    // Left soft-key sprite (region 1) sits at the bottom-left corner.
                    Gfx.drawSprite(graphics, sprites, n2, false, 0, 160 - sprites.regions[n2].h);
                }
            }
            int n3 = -1;
            if (softKeys[1] != 0) {
                if (screenMode == 3) {
                    n3 = 2;
                }
                if (n3 != -1) {
                    // Right-aligns the sprite: x = 128 minus the sprite width.
                    int n4 = 128 - sprites.regions[n3].w;
                    Gfx.drawSprite(graphics, sprites, n3, false, n4, 160 - sprites.regions[n3].h);
                    return;
                }
            }
        } else if (stage.phase >= 3 && stage.phase != 6 || popup != null) {
            stage.paintOverlays(graphics);
        }
    }

    /**
     * Paints state n; the popup is drawn last, so it sits over every state.
     */
    private static final void drawState(Graphics graphics, int n) {
        switch (n) {
            case 1: {
                GameCanvas.fillBackground(graphics, false);
                graphics.drawImage(background, 128 - background.getWidth() >> 1, 160 - background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 500: {
                GameCanvas.fillBackground(graphics, true);
                break;
            }
            case 5: {
                stage.paint(graphics);
                break;
            }
            case 4: 
            case 6: {
                // State 4 uses lookupByte(false) and state 6 lookupByte(true); the frame is
                // centered in clipRect.
                String string2 = "" + GameCanvas.lookupByte(n != 4);
                SpriteRenderer.drawFrame(graphics, string2, SpriteRenderer.getFont(), false, clipRect.x + (clipRect.w >> 1), clipRect.y + (clipRect.h >> 1), elapsedTime, -1L, false, true);
                break;
            }
            case 2: {
                // The loading screen fills dark only when state[4] is 1.
                if (state[4] != 1) break;
                GameCanvas.fillBackground(graphics, true);
                break;
            }
            case 3: {
                GameCanvas.fillBackground(graphics, false);
                GameCanvas.drawMenu(graphics);
                break;
            }
            case 8: {
                GameCanvas.drawTransition(graphics);
            }
        }
        if (popup != null) {
            popup.render(graphics, totalTime);
        }
    }

    /**
     * The index is three times the level row's entry 1, plus 1 when bl is set; level 0 ({255,
     * 101}) gives 303, or 304.
     */
    private static final int lookupByte(boolean bl) {
        int n2 = sequence[level][1] * 3;
        if (bl) {
            ++n2;
        }
        return sequenceBytes[n2];
    }

    /**
     * Reveals backBuffer by style state[2]: 1 grows a grid of cells from their centers, 2 vertical
     * stripes, 3 horizontal rows, others slide it in from the right; each takes 300 ms of
     * elapsedTime from state entry.
     */
    private static final void drawTransition(Graphics graphics) {
        int n4;
        int n5;
        int n6;
        switch (state[2]) {
            case 1: {
                int n7;
                // With a 128x160 clip each cell is 12x16, and the cell origins run 0 to 120 across
                // and 0 to 144 down.
                int n8 = clipRect.w / 10;
                int n9 = clipRect.h / 10;
                int n10 = Strings.interpolate(elapsedTime, stateTimes[0], 0, n8, 300);
                int n11 = Strings.interpolate(elapsedTime, stateTimes[0], 0, n9, 300);
                int n12 = n8 - n10 >> 1;
                int n13 = n9 - n11 >> 1;
                for (n7 = clipRect.y; n7 < clipRect.y + clipRect.h; n7 += n9) {
                    for (int i = clipRect.x; i < clipRect.x + clipRect.w; i += n8) {
                        graphics.setClip(i + n12, n7 + n13, n10, n11);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 2: {
                // 128 / 15 gives 8-pixel stripes that grow from their left edge when state[3] is
                // 0, otherwise from their right edge.
                n6 = clipRect.w / 15;
                n5 = Strings.interpolate(elapsedTime, stateTimes[0], 0, n6, 300);
                for (n4 = clipRect.x; n4 < clipRect.x + clipRect.w; n4 += n6) {
                    if (state[3] == 0) {
                        graphics.setClip(n4, clipRect.y, n5, clipRect.h);
                    } else {
                        graphics.setClip(n4 + n6 - n5, clipRect.y, n5, clipRect.h);
                    }
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 3: {
                // 160 / 20 gives 8-pixel rows that grow from their top edge when state[3] is 0,
                // otherwise from their bottom edge.
                n6 = clipRect.h / 20;
                n5 = Strings.interpolate(elapsedTime, stateTimes[0], 0, n6, 300);
                for (n4 = clipRect.y; n4 < clipRect.y + clipRect.h; n4 += n6) {
                    if (state[3] == 0) {
                        graphics.setClip(clipRect.x, n4, clipRect.w, n5);
                    } else {
                        graphics.setClip(clipRect.x, n4 + n6 - n5, clipRect.w, n5);
                    }
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            default: {
                // Slides the buffer from x 128 to 0, clamped at 0.
                n4 = Strings.interpolate(elapsedTime, stateTimes[0], 128, 0, 300);
                if (n4 < 0) {
                    n4 = 0;
                }
                graphics.drawImage(backBuffer, n4, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Maps device key codes to the codes the game handles: soft keys -6 and -7, digits, # and *,
     * with directions and fire turned into 2, 4, 6, 8 and 5.
     */
    private final int mapKey(int n) {
        int n2;
        // Comparing absolute values accepts soft key codes reported with either sign.
        if (Math.abs(n) == Math.abs(-6)) {
            return -6;
        }
        if (Math.abs(n) == Math.abs(-7)) {
            return -7;
        }
        if (n >= KEY_NUM0 && n <= KEY_NUM9) {
            return n;
        }
        if (n == KEY_POUND || n == KEY_STAR) {
            return n;
        }
        try {
            // Code -11 is treated as the right soft key.
            if (n == -11) {
                return -7;
            }
            // Other game actions are returned as getGameAction gives them; if it throws, the raw
            // code is returned.
            switch (n2 = this.getGameAction(n)) {
                case UP: {
                    n2 = KEY_NUM2;
                    break;
                }
                case RIGHT: {
                    n2 = KEY_NUM6;
                    break;
                }
                case DOWN: {
                    n2 = KEY_NUM8;
                    break;
                }
                case LEFT: {
                    n2 = KEY_NUM4;
                    break;
                }
                case FIRE: {
                    n2 = KEY_NUM5;
                    break;
                }
            }
            return n2;
        }
        catch (Throwable throwable) {
            return n;
        }
    }

    /**
     * Flushes Platform each time, even when already paused.
     */
    public static final void pauseGame() {
        Platform.flush();
        if (paused) {
            return;
        }
        paused = true;
    }

    /**
     * Undoes a pause on return to the screen; with a popup open, the popup keeps the game paused
     * until it closes.
     */
    public final void resumeIfNeeded() {
        if (!paused) {
            return;
        }
        if (!inShowNotify) {
            inShowNotify = true;
            if (state[0] == 3) {
                GameCanvas.playSound((byte)0);
            }
            if (popup == null) {
                paused = false;
                // Resuming into play opens the pause list, unless the stage's screenState is 6, 7
                // or 8.
                if (screenMode == 2 && stage != null && stage.screenState != 6 && stage.screenState != 7 && stage.screenState != 8) {
                    int[] nArray = new int[5];
                    String[] stringArray = new String[nArray.length];
                    nArray[0] = 24;
                    stringArray[0] = Strings.getString(24);
                    nArray[1] = 1;
                    stringArray[1] = Strings.getString(1);
                    nArray[2] = 3;
                    stringArray[2] = Strings.getString(3);
                    nArray[3] = 5;
                    stringArray[3] = Strings.getString(5);
                    nArray[4] = 25;
                    stringArray[4] = Strings.getString(25);
                    GameCanvas.showListPopup(3, "", nArray, stringArray);
                }
            }
            inShowNotify = false;
        }
    }

    public final synchronized void showNotify() {
        this.resumeIfNeeded();
    }

    public final void hideNotify() {
        GameCanvas.pauseGame();
    }

    /**
     * The run loop ends after the current frame, then saves options, releases resources and
     * destroys the MIDlet.
     */
    public static final void stopGame() {
        running = false;
    }

    private static final void shutdown() {
        SpriteRenderer.unloadAll();
        ScrollSelector.unload();
        ListMenu.release();
    }

    public static final boolean isRunning() {
        return running;
    }

    /**
     * Reads the first record of store 0 (options) or 1 (game); store 1 is read only when a stage
     * exists.
     */
    private static final void loadRecords(byte by) {
        String string = null;
        if (by == 0) {
            string = "options_db_rec";
        }
        if (by == 1) {
            string = "game_db_rec";
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(string, true);
            // An empty store returns with the fields unchanged; finally still closes the store.
            if (recordStore.getNumRecords() <= 0) return;
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            byte[] byArray = recordEnumeration.nextRecord();
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray));
            // Field order must match saveRecords exactly.
            if (by == 0) {
                hasSave = dataInputStream.readBoolean();
                GameLevel.soundEnabled = dataInputStream.readBoolean();
                level = dataInputStream.readByte();
                frameIndex = 0;
                score = dataInputStream.readInt();
                for (int n = 0; n < 6; ++n) {
                    highScores[n] = dataInputStream.readInt();
                }
            }
            if (by == 1 && stage != null) {
                difficulty = dataInputStream.readByte();
                byte by2 = dataInputStream.readByte();
                if (level != by2) {
                    System.out.println("BUG:  mCurLevel != level in loadData()");
                }
                level = by2;
                score = dataInputStream.readInt();
                GameLevel.savedCoinCount = dataInputStream.readByte();
            }
        }
        catch (Exception exception) {
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException exception) {}
            }
        }
    }

    /**
     * Deletes the store and recreates it with a single record, so loadRecords' first record is the
     * latest one; for store 1 with no stage or at level 0 the record is empty, which loadRecords
     * then fails to read and ignores.
     */
    public static final void saveRecords(byte by) {
        String string = null;
        if (by == 0) {
            string = "options_db_rec";
        }
        if (by == 1) {
            string = "game_db_rec";
        }
        try {
            // A store that does not exist yet makes the delete throw, which is ignored.
            RecordStore.deleteRecordStore(string);
        }
        catch (RecordStoreException exception) {
        }
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        try {
            recordStore = RecordStore.openRecordStore(string, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (by == 0) {
                dataOutputStream.writeBoolean(hasSave);
                dataOutputStream.writeBoolean(GameLevel.soundEnabled);
                dataOutputStream.writeByte(level);
                dataOutputStream.writeInt(score);
                for (int n = 0; n < 6; ++n) {
                    dataOutputStream.writeInt(highScores[n]);
                }
            }
            if (by == 1 && stage != null && level != 0) {
                dataOutputStream.writeByte(difficulty);
                dataOutputStream.writeByte(level);
                dataOutputStream.writeInt(score);
                dataOutputStream.writeByte(GameLevel.savedCoinCount);
            }
            byte[] byArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byArray, 0, byArray.length);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException exception) {}
            }
        }
    }

    public static final void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    /**
     * Fills the 128x160 screen with a dark or a near-white color.
     */
    private static final void fillBackground(Graphics graphics, boolean bl) {
        if (bl) {
            graphics.setColor(1, 2, 4);
        } else {
            graphics.setColor(254, 253, 254);
        }
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Enters n through transition state 8: state[1..4] are saved and the target goes into state[1]
     * for setState(8); updateTimers then restamps the entry time, so the 300 ms reveal starts
     * after the back buffer was built.
     */
    private final void pushStateDelayed(int n) {
        System.arraycopy(state, 1, prevState, 0, prevState.length);
        state[1] = n;
        this.setState(8);
        GameCanvas.updateTimers();
        stateTimes[0] = elapsedTime;
    }

    /**
     * Keeps the last digits digits, zero-padded: padNumber(1234, 6) gives "001234", and 1234567
     * gives "234567".
     */
    public static String padNumber(int value, int digits) {
        String string = "";
        for (int i = 0; i < digits; ++i) {
            string = "" + value % 10 + string;
            value /= 10;
        }
        return string;
    }

    /**
     * Turns milliseconds into MM:SS with negatives read as 0; 125000 gives 125 s, so minutes 2 and
     * "02:05".
     */
    public static String formatTime(int time) {
        int seconds = time / 1000 > 0 ? time / 1000 : 0;
        int minutes = seconds / 60;
        String string = "" + minutes / 10 + minutes % 10 + ":";
        seconds %= 60;
        return string + seconds / 10 + seconds % 10;
    }

    /**
     * Draws a bar right-aligned at x + width whose filled part grows left: a left cap, a tiled
     * middle, then a right cap; the lengths come from the MathTables fixed-point helpers.
     */
    public static void drawBar(Graphics graphics, int left, int middle, int right, int x, int y, int width, int max, int value, int time, int duration) {
        int fading = 0;
        if (duration != 0) {
            // With a nonzero duration, one step of width / max is added and shrinks from a full
            // step to nothing as time approaches duration.
            int unit = MathTables.multiplyFixed(width, MathTables.divideFixed(1, max));
            fading = unit - MathTables.multiplyFixed(unit, MathTables.divideFixed(time, duration));
        }
        int filled = MathTables.multiplyFixed(width, MathTables.divideFixed(value, max)) + fading;
        int barX = x + width - filled;
        Gfx.drawSprite(graphics, sprites, left, false, barX, y);
        ListMenu.drawTiledRow(graphics, sprites, barX + sprites.regions[left].w, barX + filled - sprites.regions[right].w, y, middle);
        Gfx.drawSprite(graphics, sprites, right, false, barX + filled - sprites.regions[right].w, y);
    }
}
