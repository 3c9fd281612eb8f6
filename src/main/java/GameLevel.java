/*
 * Runs one level of a game in which the player bounces up and down between the edges of a play
 * band and steers sideways. It builds a linked list of Actor objects from map data, moves the
 * player, blocks, pickups, particles and bosses each tick, settles the player's contacts with
 * them, and draws the scene, HUD and curtains. The host calls setKeys and then tick with the
 * current time in milliseconds. Tick uses the keys, drives a staged loader through onEnter while
 * phase is 1, steps phase 2 to 3 to 9 (blocks fly in) to 10 (play), runs updateFrame and then
 * checks for a clear or a failure. Almost every method walks the shared Actor.head list and reads
 * the static player, tileSize and coinCount. Many animEnded flags are set only when paint draws a
 * finished animation, so the update logic needs paint to run between ticks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {

    /**
     * The input, update, paint and HUD switches act only on value 5. onEnter turns 0 into 5 on
     * first load, and setScreen assigns the value directly, with 5 to 8 starting the loading
     * phase.
     */
    public int screenState = 0;
    /**
     * Values used here are 0 after setScreen, 1 while onEnter loads assets, 2 and 3 as one-tick
     * hand-offs, 9 while blocks fly into place and 10 for play. Change it only through setPhase so
     * that phaseStartTime follows.
     */
    public int phase;
    /**
     * Millisecond clock copied from tick's argument. Every timer, tween and animation start in
     * this class is compared with it.
     */
    private int currentTime;
    /**
     * Stamped by setPhase. During play, the level clock, the remaining-time display and the
     * curtain effects all measure from here. The time pickup moves it forward to give time back.
     */
    private int phaseStartTime;
    /**
     * Set when the loader reaches its last step. onEnter does nothing while it is true, and
     * unloadLevel frees resources only when it is true.
     */
    private boolean loaded;
    /**
     * Key codes stored by setKeys and used by the next tick. Tick then overwrites both with
     * 2147483642, which equals neither KEY_NUM4 nor KEY_NUM6, so each key event is acted on once.
     */
    private int heldKey;
    private int releasedKey;
    /**
     * Viewport rectangle fetched once in the constructor. All screen-edge, wrap and tween-length
     * calculations use its x, y, w and h.
     */
    private Bounds bounds;
    // Tween arrays of five ints: start, current, end, start time, duration.
    private int[] moveTarget;
    /**
     * Level atlas loaded at loader step 40. Region 21 gives the tile size and the map scale in
     * loadLevelData. The region indexed by the player marker code gives the player's box.
     */
    private Atlas levelSheet;
    private GameCanvas host;
    /**
     * Also serves as the loader step passed to onEnter. Tick raises it by 5 from 0, so it takes
     * the values 0, 5, ..., 95 and then jumps to 100, hitting every step value onEnter tests (30
     * to 90).
     */
    private int fadeProgress;
    /**
     * hudHeight is the height of HUD sprite region 3 and barHeight is the map height. playTop
     * places the band so that band plus HUD end at the viewport bottom: h 320, y 0, HUD 30 and
     * band 240 give playTop 50.
     */
    private int hudHeight;
    private int barHeight;
    private int playTop;
    /**
     * Static, so one player Actor survives unloadLevel and Actor.clearAll and is reused by every
     * later loadLevelData call.
     */
    public static Actor player;
    /**
     * Index (0 to 11) of the last orbit point that hitsOrbitPoints found inside a rectangle, or -1
     * when none was.
     */
    public static int hitSegment;
    /**
     * Counts blocks of subtype 0 to 5 plus any boss. It drops when such a block's break animation
     * ends or a boss falls off screen. The level can clear only once it is at or below zero.
     */
    private int enemyCount;
    /**
     * Layer-0 blocks still waiting in state 0 to appear. The spawn phase moves on to play once
     * this reaches zero.
     */
    private int spawnRemaining;
    /**
     * Selects how spawnWave reveals blocks: 0 picks one at random per call, 1 reveals them with a
     * left-to-right sweep, and 2 flies them out from a spawner at the screen centre. loadLevelData
     * sets 2 after reading each map layer.
     */
    private byte spawnMode;
    /**
     * Zero marks a fresh reveal and tells spawnWave to set up its sweep or spawner. updateFrame
     * then stores the time of each spawnWave call here, which keeps calls 100 ms apart.
     */
    private long lastSpawnTime;
    /**
     * Tween for spawn mode 1. Its current value is the x of the sweep, and waiting blocks at or
     * left of it appear.
     */
    private int[] spawnPath;
    /**
     * Screen x of map column zero, chosen in loadLevelData to centre the map horizontally.
     */
    private int originX;
    /**
     * Player position from the map. It is used to respawn after a collapse or after a collision
     * that cannot be settled.
     */
    private int startX;
    private int startY;
    /**
     * Coin count at the start of the current level. resetRoundStats restores coinCount from it, so
     * a retried level starts with the same coins. A clear copies coinCount into it.
     */
    public static byte savedCoinCount;
    /**
     * Shown on the HUD. Coin pickups raise it, every finished collapse lowers it, level 0 starts
     * it at 3, and the level fails when it reaches zero.
     */
    public static byte coinCount;
    /**
     * Vertical speed passed to player.startMove: 1600, 1300 or 1000 for difficulty 0, 1 or higher,
     * and 3800 or 1000 while speed item 1 or 2 lasts.
     */
    private int moveSpeed;
    /**
     * 0 when no timed item runs. Items 1 and 2 change moveSpeed, 3 stops blocks from breaking, 4
     * skips every collapse check, and 5 lets any block break. paintItemAura draws aura frame
     * activeItem - 1.
     */
    private byte activeItem;
    /**
     * Start time and length in ms of the active item. updateActiveItem ends the item once more
     * than itemDuration has passed since itemTimer.
     */
    private int itemTimer;
    private int itemDuration;
    /**
     * Actor whose sprite set holds the five item aura frames. It is recreated each time an item is
     * granted.
     */
    private Actor itemAura;
    /**
     * Boss spawned for this level, or null. When set, the top HUD strip becomes a health bar.
     */
    private Actor boss;
    /**
     * Time of the last boss damage. The HUD shows a damage bar for one second after it and then
     * resets it to 0.
     */
    private int lastHitTime;
    /**
     * bonusScore collects block rewards and boss kills, and killScore collects score drops from
     * pickups. The HUD shows their sum, and computeBonusTime scales that sum.
     */
    private int bonusScore;
    private int killScore;
    private int timeBonus;
    /**
     * HUD x positions worked out while hudBuffer is rebuilt: hudTimeX for the five-digit score and
     * timeTextX for the centre of the countdown text.
     */
    private int hudTimeX;
    private int timeTextX;
    /**
     * Vertical tween that sweeps down the play band and back up during play. Idle blocks whose row
     * contains its current value play a reaction animation.
     */
    private int[] pointerTarget;
    /**
     * The spawn phase uses it as the one-second delay before play. During play it holds the time
     * of the next pointer sweep.
     */
    private int nextWaveTime;
    /**
     * Asks paintHud to redraw the static HUD background into hudBuffer. It is set when the buffer
     * is created at loader step 75.
     */
    private boolean hudDirty;
    private Image hudBuffer;
    /**
     * Set when the exit flash (type 7 in state 12) finishes. Tick clears the level only if
     * enemyCount is also at or below zero.
     */
    public boolean levelClear;
    /**
     * Index into LEVEL_NAMES, LEVEL_TIME_LIMITS and BACKGROUND_FILES, read from GameCanvas at each
     * load.
     */
    private int levelIndex;
    /**
     * Map names indexed by levelIndex; loader step 30 opens name + ".dmp2". The 45 entries put the
     * boss maps at indexes 14, 25, 35 and 44. These are exactly the levelIndex + 1 values 15, 26,
     * 36 and 45 that spawnBossForLevel handles.
     */
    public static final String[] LEVEL_NAMES = new String[]{
        "lvl_01", "lvl_02", "lvl_1", "lvl_2", "lvl_3", "lvl_4", "lvl_5", "lvl_6", "lvl_7", "lvl_8",
        "lvl_9", "lvl_10", "lvl_11", "lvl_12", "boss_1", "lvl_13", "lvl_14", "lvl_15", "lvl_16", "lvl_16_1",
        "lvl_16_2", "lvl_16_3", "lvl_16_4", "lvl_17", "lvl_18", "boss_2", "lvl_19", "lvl_20", "lvl_21",
        "lvl_22", "lvl_23", "lvl_24", "lvl_25", "lvl_26", "lvl_27", "boss_3", "lvl_28", "lvl_29", "lvl_30",
        "lvl_31", "lvl_32", "lvl_33", "lvl_34", "lvl_35", "boss_4"
    };
    /**
     * Time limit in ms for each level, parallel to LEVEL_NAMES. Index 0 allows 75 s, and the boss
     * maps allow 150 s, 180 s, 240 s and 240 s.
     */
    public static final int[] LEVEL_TIME_LIMITS = new int[]{
        75000, 75000, 75000, 75000, 75000, 90000, 90000, 90000, 90000, 90000,
        90000, 90000, 90000, 90000, 150000, 105000, 105000, 105000, 105000, 105000,
        120000, 120000, 120000, 120000, 120000, 180000, 135000, 135000, 135000, 135000,
        135000, 150000, 150000, 150000, 150000, 240000, 165000, 165000, 165000, 165000,
        210000, 210000, 210000, 210000, 240000
    };
    /**
     * Width of atlas region 21, set in loadLevelData. It sizes blocks, pickups and many offsets,
     * and halfTileSize is half of it.
     */
    public static int tileSize;
    public static int halfTileSize;
    /**
     * Level background from BACKGROUND_FILES, drawn centred at the top of the play band.
     */
    private Image backdropImage;
    /**
     * Spawner actor for reveal mode 2. It is released once the last block has reached its place.
     */
    private Actor spawnActor;
    /**
     * Pending colour change. It is created when the player touches a colour block of subtype 14 to
     * 19 and is drawn over the player. When its animation ends, its subtype becomes the player's.
     */
    private Actor companionActor;
    /**
     * Background file for each level, parallel to LEVEL_NAMES (45 entries).
     */
    public static String[] BACKGROUND_FILES = new String[]{
        "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg",
        "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_1.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg",
        "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_2.jpg", "back_3.jpg", "back_3.jpg", "back_3.jpg", "back_3.jpg",
        "back_3.jpg", "back_3.jpg", "back_3.jpg", "back_3.jpg", "back_3.jpg", "back_3.jpg", "back_4.jpg", "back_4.jpg", "back_4.jpg", "back_4.jpg",
        "back_4.jpg", "back_4.jpg", "back_4.jpg", "back_4.jpg", "back_4.jpg"
    };
    /**
     * Created on first load with five entries of 2.
     */
    private byte[] itemCounts;
    public static boolean soundEnabled = true;
    /**
     * Twelve points on a circle around the player, 30 degrees apart, with radius half the player
     * width. A contact counts only when one of these points falls inside a rectangle.
     */
    private int[][] orbitOffsets;
    /**
     * Number of consecutive frames on which chaseAndCollide found an overlap. After more than five
     * it skips one frame and starts counting again.
     */
    public byte idleFrames;

    /**
     * Only the host and the viewport are set here. Assets and actors are created later by onEnter.
     */
    public GameLevel(GameCanvas host) {
        this.host = host;
        if (bounds == null) {
            bounds = GameCanvas.getViewport();
        }
    }

    /**
     * One-tick hand-off from phase 2 to phase 3 for the playable screen states. Tick then calls
     * beginFrame, which moves phase 3 on to 9.
     */
    private void enterRoundPhase() {
        switch (screenState) {
            case 5:
            case 6:
            case 7:
            case 8:
                setPhase(3);
                break;
            default:
                break;
        }
    }

    /**
     * Keys are only stored here and tick applies them. Calls between ticks overwrite each other,
     * so only the last pair counts.
     */
    public final void setKeys(int held, int released) {
        this.heldKey = held;
        this.releasedKey = released;
    }

    /**
     * Steering acts only in play (phase 10). Direction codes are 3 left, 2 right and -1 none.
     */
    private void handleKeyInput(int held, int released) {
        switch (phase) {
            case 10: {
                // Releasing the key for the current direction, or releasing either key while
                // already stopped, halts sideways motion and drops the tween.
                if ((released == Canvas.KEY_NUM4 && (player.dir == 3 || player.dir == -1))
                        || (released == Canvas.KEY_NUM6 && (player.dir == 2 || player.dir == -1))) {
                    player.dir = -1;
                    moveTarget = null;
                }

                int newDir;
                // A held 4 or 6 restarts the tween only when it asks for a new direction. Holding
                // a key across ticks therefore does not keep resetting the start point.
                if ((held == Canvas.KEY_NUM4 || held == Canvas.KEY_NUM6) && (newDir = held == Canvas.KEY_NUM4 ? 3 : 2) != player.dir) {
                    // The tween covers one viewport width in bounds.w * 18 ms, which is a constant
                    // speed: with w 240 it runs 240 px over 4320 ms. The clamping in updatePlayer
                    // stops it at a wall.
                    int duration = bounds.w * 1800 / 100;

                    player.dir = (byte) newDir;
                    moveTarget = new int[5];
                    moveTarget[0] = player.x;
                    moveTarget[1] = moveTarget[0];
                    moveTarget[2] = newDir == 2 ? player.x + bounds.w : player.x - bounds.w;
                    moveTarget[3] = currentTime;
                    moveTarget[4] = duration;
                    // While teleporting (state 10) or collapsed (state 11), the new tween is kept
                    // but the direction is cleared, so the player does not move yet. The code that
                    // ends those states rebuilds the tween from its start and end when dir is -1.
                    if (player.state == 10 || player.state == 11) {
                        player.dir = -1;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * No input is handled while the loader runs.
     */
    private void handleInput(int held, int released) {
        if (phase == 1) {
            return;
        }
        switch (screenState) {
            case 5:
                handleKeyInput(held, released);
                break;
            default:
                break;
        }

    }

    /**
     * Both wrappers spawn two particles. spawnVolleyFull with both false spawns one.
     */
    private void spawnVolley(Actor actor) {
        spawnVolleyFull(actor, actor.x, actor.y, actor.side, true);
    }

    private void spawnVolleyAt(Actor actor, int x, int y, int side) {
        spawnVolleyFull(actor, x, y, side, true);
    }

    /**
     * Spawns trail particles (type 3) at x, y. Each particle gets a random x jitter, one of three
     * animations, a vertical move toward side at speed 3200, and a sideways tween one viewport
     * wide.
     */
    private void spawnVolleyFull(Actor actor, int x, int y, int side, boolean both) {
        int count = both ? 2 : 1;
        for (int n = 0; n < count; n++) {
            Actor shot = new Actor((byte) 3);
            // Adds one random offset and subtracts another, each below half the source's hitbox
            // width, so the particles scatter around x.
            shot.x = x - MathTables.randomInt(actor.hitBox.w >> 1) + MathTables.randomInt(actor.hitBox.w >> 1);
            shot.y = y;
            shot.subtype = 0;
            shot.init();
            shot.setAnim(MathTables.randomInt(100) % 3, currentTime, true);
            shot.activate();
            shot.state = 2;
            // updateFrame removes type 3 particles 650 ms after this timer. Adding 0 to 161 ms
            // gives each particle a lifetime between 650 and about 811 ms.
            shot.timer = currentTime + MathTables.randomInt(162);
            shot.startMove(currentTime, side, 3200, 100);
            byte dir = actor.dir;
            int speed = bounds.w * 3600 / 100;
            int target;
            // A source with no direction sends the particle left or right at random, with duration
            // bounds.w * 144. Otherwise the particle follows the source's direction, and its
            // duration is the base bounds.w * 36 plus or minus bounds.w * 144, chosen at random.
            if (dir == -1) {
                dir = MathTables.randomInt(100) < 50 ? (byte) 3 : (byte) 2;
                target = bounds.w * 14400 / 100;
            } else if (MathTables.randomInt(100) < 50) {
                target = speed + bounds.w * 14400 / 100;
            } else {
                target = speed - bounds.w * 14400 / 100;
            }
            shot.dir = dir;
            shot.track = new int[5];
            shot.track[0] = shot.x;
            shot.track[1] = shot.track[0];
            shot.track[2] = dir == 2 ? shot.x + bounds.w : shot.x - bounds.w;
            shot.track[3] = currentTime;
            shot.track[4] = target;
        }
    }

    /**
     * Ends the timed item once its time is up. Callers that grant a new item first set itemTimer
     * to currentTime - itemDuration - 1, which makes the elapsed time itemDuration + 1. This call
     * then runs the normal ending path, so the old item's speed change is undone.
     */
    private void updateActiveItem() {
        switch (activeItem) {
            case 1:
            case 2:
                // Speed items restore the difficulty speed and restart the player's vertical move
                // so that the new speed applies at once.
                if (currentTime - itemTimer > itemDuration) {
                    if (GameCanvas.difficulty == 0) {
                        moveSpeed = 1600;
                    } else if (GameCanvas.difficulty == 1) {
                        moveSpeed = 1300;
                    } else {
                        moveSpeed = 1000;
                    }
                    activeItem = 0;
                    itemDuration = 0;
                    itemTimer = 0;
                    player.startMove(currentTime, player.side, moveSpeed, 100);
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (currentTime - itemTimer > itemDuration) {
                    activeItem = 0;
                    itemDuration = 0;
                    itemTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Player state machine. State 2 waits at the spawn point, 3 moves and collides, and 5 and 6
     * mark touching the top or the bottom. States 10 and 11 (teleport, collapse) are left to the
     * effect actors in updateFrame.
     */
    private void updatePlayer() {
        switch (player.state) {
            case 2:
                // nextFire is a first-tick flag here. The first tick in state 2 grants item 4 for
                // 3 s, so the player cannot collapse right after appearing. The next tick starts
                // the upward move.
                if (player.nextFire == 0) {
                    player.nextFire = currentTime;
                    if (activeItem != 0) {
                        itemTimer = currentTime - itemDuration - 1;
                        updateActiveItem();
                    }
                    activeItem = 4;
                    itemTimer = currentTime;
                    itemDuration = 3000;
                    if (itemAura != null) {
                        itemAura.release();
                    }
                    itemAura = new Actor((byte) 10);
                    itemAura.init();
                    return;
                }
                // Side 0 moves up, as the top-edge check in state 3 shows.
                player.startMove(currentTime, 0, moveSpeed, 100);
                player.state = 3;
                player.setAnim(player.subtype * 4 + 1, currentTime, true);
                return;
            case 3: {
                // owner holds the actor chaseAndCollide settled this frame. Blocks go to
                // onActorTouched, and missiles (type 11) collapse the player unless item 4 runs.
                // Bosses and satellites (12, 13, 14, 17, 18) go to handleEnemyHit, and other types
                // are ignored.
                if (player.owner != null) {
                    if (player.owner.type == 1) {
                        onActorTouched(player.owner);
                    } else if (player.owner.type != 12 && player.owner.type != 13 && player.owner.type != 14 && player.owner.type != 17
                            && player.owner.type != 18) {
                        if (player.owner.type == 11 && activeItem != 4) {
                            enterCollapseState();
                        }
                    } else {
                        handleEnemyHit(player.owner);
                    }
                    player.owner = null;
                }
                // A handler may have moved the player to another state, such as collapse or
                // teleport. The rest of this branch applies only to the moving state.
                if (player.state != 3) {
                    return;
                }
                // When the player animation ends, any pending companion colour is adopted before
                // the moving animation (subtype * 4 + 1) restarts.
                if (player.animEnded) {
                    if (companionActor != null) {
                        player.subtype = companionActor.subtype;
                    }
                    player.setAnim(player.subtype * 4 + 1, currentTime, true);
                }

                if (player.trackTime > 0) {
                    player.updateMotion(currentTime, player.trackStart, player.speedScale, player.easing);
                }

                if (activeItem != 0) {
                    updateActiveItem();
                }
                // Reaching the top of the band switches to state 5 and snaps the box onto the
                // edge. The next tick starts a downward move, so the player keeps bouncing between
                // top and bottom.
                if (player.side == 0 && player.y < playTop - player.hitBox.y) {
                    player.y = playTop - player.hitBox.y;
                    player.state = 5;
                    player.updateFrameState();
                    player.setAnim(player.subtype * 4 + 3, currentTime, false);
                    player.dir = -1;
                    return;
                }
                // Mirror of the top check: touching the band's bottom gives state 6 and an upward
                // move on the next tick.
                if (player.side == 1 && player.y + player.hitBox.y + player.hitBox.h >= playTop + barHeight) {
                    player.y = playTop + barHeight - player.hitBox.h - player.hitBox.y;
                    player.state = 6;
                    player.updateFrameState();
                    player.setAnim(player.subtype * 4 + 2, currentTime, false);
                    player.dir = -1;
                    return;
                }

                if (moveTarget != null && player.dir != -1) {
                    player.x = Strings.interpolate(currentTime, moveTarget[3], moveTarget[0], moveTarget[2], moveTarget[4]);
                }

                // Clamping to the viewport walls also stops the sideways tween. The player rests
                // against the wall until a new key press.
                if (player.x < bounds.x - player.hitBox.x) {
                    player.x = bounds.x - player.hitBox.x;
                    player.dir = -1;
                    moveTarget = null;
                }
                if (player.x > bounds.x + bounds.w - player.hitBox.x - player.hitBox.w) {
                    player.x = bounds.x + bounds.w - player.hitBox.x - player.hitBox.w;
                    player.dir = -1;
                    moveTarget = null;
                }
                // Block contacts are settled before pickups, so a pickup is collected at the
                // position reached after any push-out.
                chaseAndCollide(currentTime);
                resolveCollisions();
                // While moving vertically, the player leaves a trail of two particles about every
                // 100 ms. The random extra delay spreads them out.
                if (player.trackTime > 0 && currentTime - player.timer > 100) {
                    spawnVolley(player);
                    player.timer = currentTime + MathTables.randomInt(25);
                    return;
                }
                break;
            }
            case 5:
            case 6:
                // State 5 (hit the top) moves down and state 6 (hit the bottom) moves up.
                player.startMove(currentTime, player.state == 5 ? 1 : 0, moveSpeed, 100);
                player.state = 3;
                // If a key-driven tween was halted by a wall, a collapse or a teleport, sideways
                // motion resumes in the same direction. That direction is recovered by comparing
                // the old tween's start and end.
                if (moveTarget != null && player.dir == -1) {
                    int dir = moveTarget[0] > moveTarget[2] ? 3 : 2;
                    int duration = bounds.w * 1800 / 100;
                    player.dir = (byte) dir;
                    moveTarget = new int[5];
                    moveTarget[0] = player.x;
                    moveTarget[1] = moveTarget[0];
                    moveTarget[2] = dir == 2 ? player.x + bounds.w : player.x - bounds.w;
                    moveTarget[3] = currentTime;
                    moveTarget[4] = duration;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the effect of a block the player bounced off. side is the opposite of the player's
     * vertical direction; it picks which of the two bump animations plays (offset 5 or 6 in the
     * block's set of nine animations per subtype).
     */
    private void onActorTouched(Actor actor) {
        int side = player.side == 0 ? 1 : 0;
        switch (actor.subtype) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Blocks 0 to 9 break (state 14, animation offset 8) when item 3 is not active and
                // one of these holds: item 5 runs, the block's subtype equals the player's, or the
                // block is subtype 6 to 9. Otherwise they only bump (state 4).
                if (activeItem != 3 && (activeItem == 5 || player.subtype == actor.subtype || actor.subtype == 9 || actor.subtype == 6 || actor.subtype == 7 || actor.subtype == 8)) {
                    actor.state = 14;
                    actor.setAnim(actor.subtype * 9 + 8, currentTime, false);
                    return;
                }
                actor.setAnim(actor.subtype * 9 + 5 + side, currentTime, false);
                actor.state = 4;
                return;
            case 10:
                actor.setAnim(actor.subtype * 9 + 5 + side, currentTime, false);
                actor.state = 4;
                return;
            case 11:
                // Subtype 11 blocks act as teleporters with a 1250 ms cooldown, measured from the
                // timer that spawnFlashEffect stamps on them. The player is parked at the block
                // centre in state 10, and the flash effect later moves them to the other subtype
                // 11 block.
                if (currentTime - actor.timer > 1250) {
                    player.state = 10;
                    player.dir = -1;
                    player.x = actor.x + (actor.hitBox.w >> 1);
                    player.y = actor.y + (actor.hitBox.h >> 1);
                    spawnFlashEffect(actor, (byte) 2);
                    return;
                }
                break;
            case 12:
                // Subtype 12 is the exit. Once no counted enemies remain, touching it starts the
                // exit flash, whose end sets levelClear. Before that it only bumps.
                if (enemyCount == 0) {
                    if (player.state != 10) {
                        player.state = 10;
                        player.dir = -1;
                        player.x = actor.x + (actor.hitBox.w >> 1);
                        player.y = actor.y + (actor.hitBox.h >> 1);
                        spawnFlashEffect(actor, (byte) 12);
                        return;
                    }
                    break;
                }
                actor.setAnim(actor.subtype * 9 + 5 + side, currentTime, false);
                actor.state = 4;
                return;
            case 13:
                // Subtype 13 collapses the player unless item 4 runs.
                if (activeItem != 4) {
                    enterCollapseState();
                    return;
                }
                actor.setAnim(actor.subtype * 9 + 5 + side, currentTime, false);
                actor.state = 4;
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Subtypes 14 to 19 change the player's colour to subtype - 14 through a companion
                // actor. This happens only when that colour is neither the current one nor already
                // pending. The block itself only bumps.
                if (player.subtype != actor.subtype - 14 && (companionActor == null || companionActor.subtype != actor.subtype - 14)) {
                    if (companionActor != null) {
                        companionActor.release();
                    }
                    companionActor = new Actor((byte) 5);
                    companionActor.x = player.x;
                    companionActor.y = player.y;
                    companionActor.init();
                    companionActor.subtype = actor.subtype - 14;
                    companionActor.setAnim(companionActor.subtype, currentTime, false);
                    companionActor.state = 2;
                }
                actor.setAnim(actor.subtype * 9 + 5 + side, currentTime, false);
                actor.state = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the rectangle by one pixel on each side before testing the orbit points, so a point
     * lying exactly on an edge does not count. The loop does not stop at the first hit, so
     * hitSegment ends as the highest matching index.
     */
    private boolean hitsOrbitPoints(int x, int y, int w, int h) {
        boolean hit = false;
        hitSegment = -1;
        for (int i = 0; i < 12; i++) {
            if (Strings.containsPoint(x + 1, y + 1, w - 2, h - 2, player.x + orbitOffsets[i][0], player.y + orbitOffsets[i][1])) {
                hit = true;
                hitSegment = i;
            }
        }
        return hit;
    }

    /**
     * Handles pickups and side shots touching the player. Only the first pickup found in the list
     * is taken per call, because the method returns after it. A side shot (type 15) met earlier in
     * the list collapses the player unless item 4 runs.
     */
    private void resolveCollisions() {
        for (Actor cur = Actor.head; cur != null; cur = cur.next) {
            // Pickups in state 2 are visible. Hidden ones (state -1) wait under blocks until
            // activatePickupAt reveals them.
            if (cur.type == 9 && cur.state == 2) {
                if (hitsOrbitPoints(cur.x, cur.y, tileSize, tileSize)) {
                    switch (cur.subtype) {
                        case 0:
                            coinCount++;
                            cur.state = 14;
                            cur.setAnim(12, currentTime, false);
                            break;
                        case 1:
                        // Speed items: subtype 1 sets speed 3800 and subtype 7 sets 1000, both for
                        // 10 s. Any earlier item is ended first so that its speed does not linger.
                        case 7:
                            if (activeItem != 0) {
                                itemTimer = currentTime - itemDuration - 1;
                                updateActiveItem();
                            }
                            moveSpeed = cur.subtype == 1 ? 3800 : 1000;
                            activeItem = cur.subtype == 1 ? (byte) 1 : (byte) 2;
                            itemTimer = currentTime;
                            itemDuration = 10000;
                            player.startMove(currentTime, player.side, moveSpeed, 100);
                            cur.state = 14;
                            cur.setAnim(cur.subtype == 1 ? 13 : 12, currentTime, false);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // Chests 2, 3 and 4 burst into 3, 6 and 9 coin particles. They leave
                            // score drops of kind 1, 2 and 3 (30, 50 and 100 points), credited to
                            // killScore because the source is a pickup. The chest is removed at
                            // once and plays no fade.
                            spawnCoinBurst(cur, 3 * (cur.subtype + 1 - 2), 0);
                            if (cur.subtype == 2) {
                                spawnScoreDrop(cur, (byte) 1);
                            } else if (cur.subtype == 3) {
                                spawnScoreDrop(cur, (byte) 2);
                            } else if (cur.subtype == 4) {
                                spawnScoreDrop(cur, (byte) 3);
                            }
                            cur.deactivate(true);
                            break;
                        case 5:
                            if (activeItem != 0) {
                                itemTimer = currentTime - itemDuration - 1;
                                updateActiveItem();
                            }
                            activeItem = 3;
                            itemTimer = currentTime;
                            itemDuration = 10000;
                            cur.state = 14;
                            cur.setAnim(13, currentTime, false);
                            break;
                        case 6:
                            if (activeItem != 4) {
                                enterCollapseState();
                            }
                            cur.state = 14;
                            cur.setAnim(13, currentTime, false);
                            break;
                        case 8:
                            // Gives back half the level's limit by moving the start time forward,
                            // capped so that elapsed time never goes negative. With a 90 s limit
                            // and 60 s used, elapsed becomes 15 s; with 20 s used, it becomes 0.
                            phaseStartTime += LEVEL_TIME_LIMITS[levelIndex] >> 1;
                            if (phaseStartTime > currentTime) {
                                phaseStartTime = currentTime;
                            }
                            cur.state = 14;
                            cur.setAnim(12, currentTime, false);
                            break;
                        case 9:
                            if (activeItem != 0) {
                                itemTimer = currentTime - itemDuration - 1;
                                updateActiveItem();
                            }
                            activeItem = 4;
                            itemTimer = currentTime;
                            itemDuration = 10000;
                            cur.state = 14;
                            cur.setAnim(12, currentTime, false);
                            break;
                        case 10:
                            if (activeItem != 0) {
                                itemTimer = currentTime - itemDuration - 1;
                                updateActiveItem();
                            }
                            activeItem = 5;
                            itemTimer = currentTime;
                            itemDuration = 10000;
                            cur.state = 14;
                            cur.setAnim(12, currentTime, false);
                            break;
                        case 11:
                            // Unless item 3 runs, subtype 11 feeds every visible block of the
                            // player's colour to onActorTouched at once, so those blocks break or
                            // bump.
                            if (activeItem != 3) {
                                for (Actor other = Actor.head; other != null; other = other.next) {
                                    if (other.type == 1 && other.state == 2 && other.subtype == player.subtype) {
                                        onActorTouched(other);
                                    }
                                }
                            }
                            cur.state = 14;
                            cur.setAnim(12, currentTime, false);
                            break;
                        default:
                            break;
                    }
                    // Whenever an item is active after the pickup, the aura actor is recreated.
                    // This also happens for coins and timers collected while an older item is
                    // still running.
                    if (activeItem != 0) {
                        if (itemAura != null) {
                            itemAura.release();
                        }
                        itemAura = new Actor((byte) 10);
                        itemAura.init();
                    }
                    return;
                }
            } else if (cur.type == 15 && activeItem != 4 && hitsOrbitPoints(cur.x + cur.hitBox.x, cur.y + cur.hitBox.y, cur.hitBox.w, cur.hitBox.h)) {
                enterCollapseState();
            }
        }
    }

    /**
     * Settles the player against a solid actor by rewinding time. When an overlap is found, the
     * player's position is recomputed 20 ms earlier, again and again, until that actor no longer
     * overlaps. The method then recurses at the rewound time. Only the deepest call whose
     * recursion finds nothing pushes the player out and records the actor as player.owner. Returns
     * whether any overlap was found at time.
     */
    private boolean chaseAndCollide(int time) {
        // After more than five consecutive frames of overlap, one frame is skipped and the count
        // restarts.
        if (idleFrames > 5) {
            idleFrames = 0;
            return false;
        }
        Actor actor = null;
        int t = time;
        boolean found = false;
        byte steps = 0;
        Actor hit;
        if ((hit = findCollidingActor(null)) != null) {
            found = true;
            // findCollidingActor(actor) rechecks only the actor already hit, so the loop rewinds
            // until that one actor is clear.
            for (; hit != null; hit = findCollidingActor(actor)) {
                actor = hit;
                t -= 20;
                int flags = 0;
                // A motion that is already at its start time cannot rewind further, so it adds one
                // to flags. With both motions pinned against a block, rewinding cannot help, and
                // the contact is dropped for this frame.
                if (moveTarget != null && player.dir != -1) {
                    if (t >= moveTarget[3]) {
                        player.x = Strings.interpolate(t, moveTarget[3], moveTarget[0], moveTarget[2], moveTarget[4]);
                    } else {
                        player.x = moveTarget[0];
                        ++flags;
                    }
                }

                if (player.trackTime > 0) {
                    if (t >= player.trackStart) {
                        player.updateMotion(t, player.trackStart, player.speedScale, player.easing);
                    } else {
                        player.updateMotion(player.trackStart, player.trackStart, player.speedScale, player.easing);
                        ++flags;
                    }
                }

                if (flags == 2 && hit.type == 1) {
                    idleFrames = 0;
                    return false;
                }

                ++steps;

                // More than 50 steps means more than a second of rewind. The player is put back at
                // the spawn point in state 2, which restarts the spawn grace period.
                if (steps > 50) {
                    player.x = startX;
                    player.y = startY;
                    player.dir = -1;
                    moveTarget = null;
                    player.owner = null;
                    player.state = 2;
                    player.nextFire = 0;
                    return false;
                }
            }

            // The recursive call looks for a different collider at the rewound time. If it found
            // one, it has already settled it, so this level does nothing.
            if (!chaseAndCollide(t)) {
                // The push-out rectangle is the hitbox trimmed by 2 px at the bottom. For bosses
                // 13, 14 and 18, when the main box was not the part hit, the secondary rectangle
                // from their offsets is used instead, mirrored for type 14 facing right.
                int hx = actor.x + actor.hitBox.x;
                int hy = actor.y + actor.hitBox.y;
                int hw = actor.hitBox.w;
                int hh = actor.hitBox.h - 2;
                if ((actor.type == 13 || actor.type == 14 || actor.type == 18) && !actor.hitFlag) {
                    if (actor.type == 13) {
                        hx = actor.x + actor.offsets[2];
                        hy = actor.y + actor.offsets[3];
                        hw = actor.offsets[4] - actor.offsets[2];
                        hh = actor.offsets[5] - actor.offsets[3] - 2;
                    } else if (actor.type == 14) {
                        if (actor.dir == 2) {
                            hx = actor.x - actor.offsets[0] - (actor.offsets[2] - actor.offsets[0]);
                            hy = actor.y + actor.offsets[1];
                            hw = actor.offsets[2] - actor.offsets[0];
                            hh = actor.offsets[3] - actor.offsets[1] - 2;
                        } else {
                            hx = actor.x + actor.offsets[0];
                            hy = actor.y + actor.offsets[1];
                            hw = actor.offsets[2] - actor.offsets[0];
                            hh = actor.offsets[3] - actor.offsets[1] - 2;
                        }
                    } else if (actor.type == 18) {
                        hx = actor.x + actor.offsets[0];
                        hy = actor.y + actor.offsets[1];
                        hw = actor.offsets[2] - actor.offsets[0];
                        hh = actor.offsets[3] - actor.offsets[1] - 2;
                    }
                }

                // Compares the player's half-box edges with the rectangle. Below it, the player
                // bounces down (state 5); above it, the player bounces up (state 6). Otherwise the
                // player is pushed out to the side its centre is on and sideways motion stops. A
                // rectangle at x 100 with width 16 and a 12 px player on its right leaves the
                // player at x 122.
                if (player.y - (player.hitBox.h >> 1) >= hy + hh) {
                    player.state = 5;
                    player.updateFrameState();
                    player.setAnim(player.subtype * 4 + 2, t, false);
                    player.startMove(t, 1, moveSpeed, 100);
                } else if (player.y + (player.hitBox.h >> 1) <= hy + 2) {
                    player.state = 6;
                    player.updateFrameState();
                    player.setAnim(player.subtype * 4 + 3, t, false);
                    player.startMove(t, 0, moveSpeed, 100);
                } else if (player.x - (player.hitBox.w >> 1) >= hx + (hw >> 1)) {
                    player.x = hx + hw + (player.hitBox.w >> 1);
                    player.dir = -1;
                } else if (player.x + (player.hitBox.w >> 1) <= hx + (hw >> 1)) {
                    player.x = hx - (player.hitBox.w >> 1);
                    player.dir = -1;
                }

                // A side push stops the tween. This restarts it from the new x in the same
                // direction, so a held direction keeps sliding along.
                if (moveTarget != null && player.dir == -1) {
                    int dir = moveTarget[0] > moveTarget[2] ? 3 : 2;
                    player.dir = (byte) dir;
                    moveTarget = new int[5];
                    moveTarget[0] = player.x;
                    moveTarget[1] = moveTarget[0];
                    moveTarget[2] = dir == 2 ? player.x + bounds.w : player.x - bounds.w;
                    moveTarget[3] = currentTime;
                    moveTarget[4] = bounds.w * 1800 / 100;
                }
                player.owner = actor;
            }
        }

        if (!found) {
            idleFrames = 0;
        } else {
            ++idleFrames;
        }
        return found;
    }

    /**
     * Returns the first actor in the list that touches the player, or null. A candidate needs both
     * a rectangle overlap with the player's box and at least one orbit point inside a rectangle,
     * so the corners of the box alone do not count. When skip is non-null, only that same actor is
     * tested.
     */
    private Actor findCollidingActor(Actor skip) {
        for (Actor cur = Actor.head; cur != null; cur = cur.next) {
            // Candidates are bosses, missiles and satellites (types 11 to 14, 17 and 18) and
            // blocks (type 1) that are visible (state 2 or more) but not hidden under another
            // block (state 11). Teleporter blocks are skipped for 1250 ms after use.
            if ((cur.type == 12 || cur.type == 11 || cur.type == 13 || cur.type == 14 || cur.type == 18 || cur.type == 17
                    || cur.type == 1 && cur.state >= 2 && cur.state != 11) && (skip == null || skip == cur)
                    && (cur.type != 1 || cur.subtype != 11 || currentTime - cur.timer > 1250)) {

                int hitA = 0;
                int hitB = 0;

                int hx = cur.x + cur.hitBox.x;
                int hy = cur.y + cur.hitBox.y;

                // Type 14 faces right when dir is 2, and its box is then mirrored around x.
                if (cur.type == 14 && cur.dir == 2) {
                    hx = cur.x - cur.hitBox.w - cur.hitBox.x;
                }

                if (Strings.intersectsCentered(hx, hy, cur.hitBox.w, cur.hitBox.h, player.x - (player.hitBox.w >> 1), player.y - (player.hitBox.h >> 1), player.hitBox.w, player.hitBox.h)) {
                    hitA = 1;
                } else if (cur.type == 13) {
                    if (Strings.intersectsCentered(cur.x + cur.offsets[2], cur.y + cur.offsets[3], cur.offsets[4] - cur.offsets[2],
                            cur.offsets[5] - cur.offsets[3], player.x - (player.hitBox.w >> 1), player.y - (player.hitBox.h >> 1),
                            player.hitBox.w, player.hitBox.h)) {
                        hitA = 1;
                    }
                } else if (cur.type == 14) {
                    if (cur.dir == 2) {
                        if (Strings.intersectsCentered(cur.x - cur.offsets[0] - (cur.offsets[2] - cur.offsets[0]), cur.y + cur.offsets[1],
                                cur.offsets[2] - cur.offsets[0], cur.offsets[3] - cur.offsets[1], player.x - (player.hitBox.w >> 1), player.y - (player.hitBox.h >> 1),
                                player.hitBox.w, player.hitBox.h)) {
                            hitA = 1;
                        }
                    } else if (Strings.intersectsCentered(cur.x + cur.offsets[0], cur.y + cur.offsets[1],
                            cur.offsets[2] - cur.offsets[0], cur.offsets[3] - cur.offsets[1], player.x - (player.hitBox.w >> 1),
                            player.y - (player.hitBox.h >> 1), player.hitBox.w, player.hitBox.h)) {
                        hitA = 1;
                    }
                } else if (cur.type == 18 && Strings.intersectsCentered(cur.x + cur.offsets[0], cur.y + cur.offsets[1], cur.offsets[2] - cur.offsets[0],
                        cur.offsets[3] - cur.offsets[1], player.x - (player.hitBox.w >> 1), player.y - (player.hitBox.h >> 1),
                        player.hitBox.w, player.hitBox.h)) {
                    hitA = 1;
                }

                if (hitA != 0) {
                    // hitFlag records that the orbit points touched the main hitbox of boss types
                    // 13, 14 or 18. handleEnemyHit reads it to choose between damage and collapse,
                    // and then clears it.
                    if (hitsOrbitPoints(hx, hy, cur.hitBox.w, cur.hitBox.h)) {
                        hitB = 1;
                        if (cur.type == 13 || cur.type == 14 || cur.type == 18) {
                            cur.hitFlag = true;
                        }
                    } else if (cur.type == 13) {
                        if (hitsOrbitPoints(cur.x + cur.offsets[2], cur.y + cur.offsets[3], cur.offsets[4] - cur.offsets[2],
                                cur.offsets[5] - cur.offsets[3])) {
                            hitB = 1;
                        }
                    } else if (cur.type == 14) {
                        if (cur.dir == 2) {
                            if (hitsOrbitPoints(cur.x - cur.offsets[0] - (cur.offsets[2] - cur.offsets[0]), cur.y + cur.offsets[1],
                                    cur.offsets[2] - cur.offsets[0], cur.offsets[3] - cur.offsets[1])) {
                                hitB = 1;
                            }
                        } else if (hitsOrbitPoints(cur.x + cur.offsets[0], cur.y + cur.offsets[1], cur.offsets[2] - cur.offsets[0],
                                cur.offsets[3] - cur.offsets[1])) {
                            hitB = 1;
                        }
                    } else if (cur.type == 18 && hitsOrbitPoints(cur.x + cur.offsets[0], cur.y + cur.offsets[1], cur.offsets[2] - cur.offsets[0],
                            cur.offsets[3] - cur.offsets[1])) {
                        hitB = 1;
                    }
                    if (hitB != 0) {
                        return cur;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Block state machine: 1 appearing, 2 idle, 4 bumped, 12 exit open and 14 breaking. Animation
     * indexes are subtype * 9 + offset, and this code uses offset 0 to appear, 1 for idle, 2 to 4
     * for reactions, 5 and 6 for bumps, 7 for the exit opening and 8 for the break or open loop.
     */
    private void updateActorState(Actor actor) {
        switch (actor.state) {
            case 1:
                if (actor.animEnded) {
                    actor.state = 2;
                    actor.setAnim(actor.subtype * 9 + 1, currentTime, true);
                    // Here nextFire schedules idle variety 5 to 15 s ahead.
                    actor.nextFire = currentTime + 5000 + MathTables.randomInt(10000);
                    return;
                }
                // Subtypes 6 and 9 throw three sparks once while appearing. nextFire 1 marks that
                // the sparks were thrown.
                if (actor.subtype != 9 && actor.subtype != 6 || actor.nextFire != 0) {
                    break;
                }
                actor.nextFire = 1;
                for (int i = 0; i < 3; ++i) {
                    Actor spark = new Actor((byte) 4);
                    spark.x = actor.x + MathTables.randomInt(actor.hitBox.w);
                    spark.y = actor.y + MathTables.randomInt(actor.hitBox.h);
                    spark.subtype = 0;
                    spark.init();
                    // Spark start times are staggered by 50, 100 and 150 ms, plus up to 199 ms at
                    // random.
                    spark.setAnim(1, currentTime + (i + 1) * 50 + MathTables.randomInt(200), false);
                    spark.activate();
                    spark.state = 14;
                }
                return;
            case 2:
                if (actor.animEnded) {
                    actor.setAnim(actor.subtype * 9 + 1, currentTime, true);
                }
                if (currentTime > actor.nextFire && actor.looping) {
                    actor.nextFire = currentTime + 5000 + MathTables.randomInt(10000);
                }

                // A block reacts when the pointer sweep's current value lies within its row. The
                // sweep's start value picks the reaction: equal to playTop gives offset 2, above
                // playTop gives offset 4, and below gives offset 3.
                if (actor.looping && pointerTarget != null && pointerTarget[1] >= actor.y && pointerTarget[1] <= actor.y + tileSize) {
                    if (pointerTarget[0] == playTop) {
                        actor.setAnim(actor.subtype * 9 + 2, currentTime, false);
                    } else if (pointerTarget[0] < playTop) {
                        actor.setAnim(actor.subtype * 9 + 2 + 2, currentTime, false);
                    } else {
                        actor.setAnim(actor.subtype * 9 + 2 + 1, currentTime, false);
                    }
                    actor.nextFire = currentTime + 5000 + MathTables.randomInt(10000);
                }

                // The exit block opens as soon as no counted enemies remain.
                if (actor.subtype == 12 && enemyCount <= 0) {
                    actor.state = 12;
                    actor.setAnim(actor.subtype * 9 + 7, currentTime, false);
                    return;
                }
                break;
            case 4:
                // Bumped blocks wait for the actor's pause countdown to reach zero before they
                // return to idle.
                actor.tick(currentTime);
                if (actor.pause == 0) {
                    actor.resetPause();
                    actor.state = 2;
                    return;
                }
                break;
            case 12:
                if (actor.animEnded && actor.subtype == 12) {
                    actor.setAnim(actor.subtype * 9 + 8, currentTime, true);
                    return;
                }
                break;
            case 14:
                actor.tick(currentTime);
                if (actor.pause == 0) {
                    actor.resetPause();
                }

                // When the break animation ends, blocks 0 to 5 leave three coin particles and a
                // 50-point score drop and lower enemyCount. Subtypes 6 and 7 instead turn into a
                // new block of subtype 7 or 8 at the same spot.
                if (actor.animEnded) {
                    if (actor.subtype != 6 && actor.subtype != 7) {
                        if (actor.subtype >= 0 && actor.subtype <= 5) {
                            spawnCoinBurst(actor, 3, 0);
                            spawnScoreDrop(actor, (byte) 2);
                            --enemyCount;
                        } else {
                            spawnCoinBurst(actor, 0, 10);
                        }
                        // The layers under a broken block are revealed in order: first a hidden
                        // block at the same position, otherwise a hidden pickup. Only if neither
                        // exists do blocks 0 to 5 roll for a random powerup.
                        if (!releaseMatchingAttacker(actor) && !activatePickupAt(actor) && actor.subtype >= 0 && actor.subtype <= 5) {
                            maybeSpawnPowerup(actor);
                        }
                    } else {
                        Actor flash = new Actor((byte) 1);
                        flash.x = actor.x;
                        flash.y = actor.y;
                        flash.subtype = actor.subtype == 6 ? 7 : 8;
                        flash.setBounds(0, 0, tileSize, tileSize);
                        flash.init();
                        flash.setAnim(flash.subtype * 9 + 1, currentTime, true);
                        flash.activate();
                        flash.state = 2;
                    }
                    actor.deactivate(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reveals the first hidden pickup whose position exactly equals the actor's, and gives it 7 s
     * before it expires.
     */
    private boolean activatePickupAt(Actor actor) {
        for (Actor cur = Actor.head; cur != null; cur = cur.next) {
            if (cur.type == 9 && cur.state == -1 && cur.x == actor.x && cur.y == actor.y) {
                cur.state = 2;
                cur.timer = currentTime + 7000;
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes the first hidden block (state 11, from map layer 1) at exactly the actor's position
     * and puts it straight into idle.
     */
    private boolean releaseMatchingAttacker(Actor actor) {
        for (Actor cur = Actor.head; cur != null; cur = cur.next) {
            if (cur.type == 1 && cur.state == 11 && actor.x == cur.x && actor.y == cur.y) {
                cur.state = 2;
                cur.setAnim(cur.subtype * 9 + 1, currentTime, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the boss for levels 15, 26, 36 and 45 (levelIndex + 1). Each boss starts half a
     * viewport left of the screen in state 0 and counts toward enemyCount, so the level cannot
     * clear until it falls away. Its hitboxes come from named sprite anchors measured relative to
     * the LOCATOR anchor.
     */
    private void spawnBossForLevel() {
        switch ((levelIndex + 1)) {
            case 15: {
                Actor boss = new Actor((byte) 12);
                boss.x = -(bounds.w >> 1);
                boss.y = bounds.y + (bounds.h >> 1);
                boss.init();
                boss.setAnim(0, currentTime, true);
                boss.activate();
                boss.state = 0;
                ++enemyCount;
                boss.lives = 4;
                boss.maxLives = 4;
                SpriteRenderer lh;
                // Type 12: the hitbox starts at the BODY anchor, with the size of boss atlas
                // region 33. The offsets then become the KICK rectangle, sized like region 9 and
                // centred vertically on KICK; handleEnemyHit treats it as the weak spot.
                int a1 = SpriteRenderer.anchor(lh = SpriteRenderer.open(boss.spriteId(), Actor.SPRITE_NAMES[boss.type][boss.phase] + ""), true, 0, "LOCATOR", true);
                int a2 = SpriteRenderer.anchor(lh, false, 0, "LOCATOR", true);
                boss.offsets = new int[4];
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "BODY", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "BODY", true) - a2;
                Atlas la = Gfx.loadAtlas("boss_gfx.obj", "boss.png");
                boss.setBounds(boss.offsets[0], boss.offsets[1], la.regions[33].w, la.regions[33].h);
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "KICK", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "KICK", true) - a2 - (la.regions[9].h >> 1);
                boss.offsets[2] = la.regions[9].w;
                boss.offsets[3] = la.regions[9].h;
                this.boss = boss;
                break;
            }
            case 26: {
                Actor boss = new Actor((byte) 13);
                boss.x = -(bounds.w >> 1);
                boss.y = bounds.y + (bounds.h >> 1);
                boss.init();
                boss.setAnim(0, currentTime, true);
                boss.activate();
                boss.state = 0;
                ++enemyCount;
                boss.lives = 5;
                boss.maxLives = 5;
                SpriteRenderer lh;
                int a1 = SpriteRenderer.anchor(lh = SpriteRenderer.open(boss.spriteId(), Actor.SPRITE_NAMES[boss.type][2] + ""), true, 0, "LOCATOR", true);
                int a2 = SpriteRenderer.anchor(lh, false, 0, "LOCATOR", true);
                // Type 13 keeps ten offsets. Offsets 0 and 1 hold the BOLL point that missiles
                // leave from, and GT to GD becomes the hitbox. Offsets 2 to 5 hold the BT to BD
                // secondary rectangle, and 6 to 9 hold the MOVE_L and MOVE_R points that particles
                // leave from.
                boss.offsets = new int[10];
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "BOLL", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "BOLL", true) - a2;
                SpriteRenderer lh1;
                int a3 = SpriteRenderer.anchor(lh1 = SpriteRenderer.open(boss.spriteId(), Actor.SPRITE_NAMES[boss.type][0] + ""), true, 0, "LOCATOR", true);
                int a4 = SpriteRenderer.anchor(lh1, false, 0, "LOCATOR", true);
                boss.offsets[2] = SpriteRenderer.anchor(lh1, true, 0, "GT", true) - a3;
                boss.offsets[3] = SpriteRenderer.anchor(lh1, false, 0, "GT", true) - a4;
                boss.offsets[4] = SpriteRenderer.anchor(lh1, true, 0, "GD", true) - a3;
                boss.offsets[5] = SpriteRenderer.anchor(lh1, false, 0, "GD", true) - a4;
                boss.setBounds(boss.offsets[2], boss.offsets[3], boss.offsets[4] - boss.offsets[2], boss.offsets[5] - boss.offsets[3]);
                boss.offsets[2] = SpriteRenderer.anchor(lh1, true, 0, "BT", true) - a3;
                boss.offsets[3] = SpriteRenderer.anchor(lh1, false, 0, "BT", true) - a4;
                boss.offsets[4] = SpriteRenderer.anchor(lh1, true, 0, "BD", true) - a3;
                boss.offsets[5] = SpriteRenderer.anchor(lh1, false, 0, "BD", true) - a4;
                boss.offsets[6] = SpriteRenderer.anchor(lh1, true, 0, "MOVE_L", true) - a3;
                boss.offsets[7] = SpriteRenderer.anchor(lh1, false, 0, "MOVE_L", true) - a4;
                boss.offsets[8] = SpriteRenderer.anchor(lh1, true, 0, "MOVE_R", true) - a3;
                boss.offsets[9] = SpriteRenderer.anchor(lh1, false, 0, "MOVE_R", true) - a4;
                this.boss = boss;
                break;
            }
            case 36: {
                Actor boss = new Actor((byte) 17);
                boss.x = -(bounds.w >> 1);
                boss.y = bounds.y + (bounds.h >> 1);
                boss.init();
                boss.setAnim(0, currentTime, true);
                boss.activate();
                boss.state = 0;
                ++enemyCount;
                boss.lives = 5;
                boss.maxLives = 5;
                SpriteRenderer lh;
                int a1 = SpriteRenderer.anchor(lh = SpriteRenderer.open(boss.spriteId(), Actor.SPRITE_NAMES[boss.type][0] + ""), true, 0, "LOCATOR", true);
                int a2 = SpriteRenderer.anchor(lh, false, 0, "LOCATOR", true);
                // Type 17: the hitbox spans BT to BB, and the same values stay in offsets.
                boss.offsets = new int[4];
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "BT", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "BT", true) - a2;
                boss.offsets[2] = SpriteRenderer.anchor(lh, true, 0, "BB", true) - a1;
                boss.offsets[3] = SpriteRenderer.anchor(lh, false, 0, "BB", true) - a2;
                boss.setBounds(boss.offsets[0], boss.offsets[1], boss.offsets[2] - boss.offsets[0], boss.offsets[3] - boss.offsets[1]);
                this.boss = boss;
                break;
            }
            case 45: {
                Actor boss = new Actor((byte) 14);
                boss.x = -(bounds.w >> 1);
                boss.y = bounds.y + (bounds.h >> 1);
                boss.init();
                boss.setAnim(0, currentTime, true);
                boss.activate();
                boss.state = 0;
                ++enemyCount;
                boss.lives = 6;
                boss.maxLives = 6;
                SpriteRenderer lh;
                int a1 = SpriteRenderer.anchor(lh = SpriteRenderer.open(boss.spriteId(), Actor.SPRITE_NAMES[boss.type][boss.phase] + ""), true, 0, "LOCATOR", true);
                int a2 = SpriteRenderer.anchor(lh, false, 0, "LOCATOR", true);
                // Type 14: the hitbox spans GT to GB, and the offsets are then replaced by the BT
                // to BD secondary rectangle.
                boss.offsets = new int[4];
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "GT", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "GT", true) - a2;
                boss.offsets[2] = SpriteRenderer.anchor(lh, true, 0, "GB", true) - a1;
                boss.offsets[3] = SpriteRenderer.anchor(lh, false, 0, "GB", true) - a2;
                boss.setBounds(boss.offsets[0], boss.offsets[1], boss.offsets[2] - boss.offsets[0], boss.offsets[3] - boss.offsets[1]);
                boss.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "BT", true) - a1;
                boss.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "BT", true) - a2;
                boss.offsets[2] = SpriteRenderer.anchor(lh, true, 0, "BD", true) - a1;
                boss.offsets[3] = SpriteRenderer.anchor(lh, false, 0, "BD", true) - a2;
                this.boss = boss;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies a contact with a boss or satellite recorded by chaseAndCollide. Damage lowers lives
     * and stamps lastHitTime for the HUD bar. Contacts in the wrong place collapse the player
     * unless item 4 runs.
     */
    private void handleEnemyHit(Actor actor) {
        switch (actor.type) {
            case 12:
                // Type 12's weak spot is the KICK rectangle grown by one pixel on each side, five
                // pixels above and two below. It hurts the boss only when the player's subtype
                // equals subtype - 1; with the wrong colour, neither the boss nor the player is
                // hurt.
                if (hitsOrbitPoints(actor.x + actor.offsets[0] - 1, actor.y + actor.offsets[1] - 5, actor.offsets[2] + 2, actor.offsets[3] + 7)) {
                    if (player.subtype == actor.subtype - 1 && actor.phase == 0) {
                        --actor.lives;
                        lastHitTime = currentTime;
                        if (actor.lives > 0) {
                            actor.state = 2;
                            actor.setAnim(2, currentTime, false);
                            return;
                        }
                        actor.setAnim(22, currentTime, false);
                        actor.state = 5;
                        return;
                    }
                    break;
                }
                // Touching the body from below while moving collapses the player, unless the boss
                // is already dying (state 5) or falling (state 6).
                if (activeItem != 4 && player.state == 3 && player.y > actor.y && actor.state != 5 && actor.state != 6) {
                    enterCollapseState();
                    return;
                }
                break;
            case 13:
                // Type 13 ignores contacts while entering (state 0) or hurt (state 2). Main-box
                // hits during its missile salvo (state 3) or fall (state 6) do nothing, and a
                // damaging hit stops its sideways tween.
                if (actor.state != 2) {
                    if (actor.state == 0) {
                        return;
                    }
                    if (actor.hitFlag) {
                        if (actor.state != 3 && actor.state != 6) {
                            actor.track = null;
                            actor.trackTime = 0;
                            --actor.lives;
                            lastHitTime = currentTime;
                            actor.state = 2;
                            if (actor.lives > 0) {
                                actor.setAnim(3, currentTime, false);
                            } else {
                                actor.setAnim(4, currentTime, false);
                            }
                        }
                    } else if (activeItem != 4 && player.state == 3 && actor.state != 5 && actor.state != 6) {
                        enterCollapseState();
                    }
                    actor.hitFlag = false;
                    return;
                }
                break;
            case 14:
                if (actor.state != 2) {
                    if (actor.state == 0) {
                        return;
                    }
                    // Type 14 takes damage only when its main box is hit with the matching colour
                    // while in phase 0. Other contacts hurt neither the boss nor the player.
                    if (actor.hitFlag && player.subtype == actor.subtype - 1 && actor.phase == 0) {
                        --actor.lives;
                        lastHitTime = currentTime;
                        if (actor.lives > 0) {
                            actor.setAnim(2, currentTime, false);
                            actor.state = 2;
                        } else {
                            actor.setAnim(22, currentTime, false);
                            actor.state = 5;
                        }
                    }
                    actor.hitFlag = false;
                    return;
                }
                break;
            case 17:
                // Type 17 can be hurt only in state 1 and only after all three satellites are gone
                // (shots 0). Touching it while satellites remain collapses the player.
                if (actor.state != 1) {
                    return;
                }
                if (actor.shots == 0) {
                    --actor.lives;
                    lastHitTime = currentTime;
                    if (actor.lives > 0) {
                        actor.setAnim(5, currentTime, false);
                        actor.state = 2;
                    } else {
                        actor.setAnim(6, currentTime, false);
                        actor.state = 6;
                    }
                } else if (activeItem != 4 && player.state == 3 && actor.state != 5 && actor.state != 6) {
                    enterCollapseState();
                }
                actor.hitFlag = false;
                return;
            case 18:
                if (actor.state != 1) {
                    return;
                }
                if (actor.hitFlag) {
                    // Each satellite colour needs a specific player subtype: satellite 0 needs 4,
                    // satellite 1 needs 0, and satellite 2 needs 5. A match starts its hit
                    // animation and state 2, after which updateSatellite pulls it in.
                    if (actor.subtype == 0 && player.subtype == 4 || actor.subtype == 1 && player.subtype == 0 || actor.subtype == 2 && player.subtype == 5) {
                        actor.setAnim(1 + actor.subtype * 3, currentTime, false);
                        actor.state = 2;
                    }
                } else if (activeItem != 4 && player.state == 3 && actor.state != 5 && actor.state != 6) {
                    enterCollapseState();
                }
                actor.hitFlag = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds a sideways tween for a boss. A boss more than half a viewport off one edge first
     * re-enters at that edge, facing inward. The target is half a viewport past the edge it faces,
     * or the centre when flag is set. The duration is distance * speed / 100 ms, so going from x 0
     * to 360 at speed 4000 takes 14400 ms.
     */
    private void setMoveTarget(Actor actor, int speed, boolean flag) {
        if (actor.x <= -(bounds.w >> 1)) {
            actor.dir = 2;
            actor.x = 0;
        } else if (actor.x >= bounds.w + (bounds.w >> 1)) {
            actor.dir = 3;
            actor.x = bounds.w;
        }
        int target = -(bounds.w >> 1);
        if (!flag) {
            if (actor.dir == 2) {
                target = bounds.w + (bounds.w >> 1);
            }
        } else {
            target = bounds.w >> 1;
        }

        actor.track = new int[5];
        actor.track[0] = actor.x;
        actor.track[1] = actor.track[0];
        actor.track[2] = target;
        actor.track[3] = currentTime;
        actor.track[4] = Math.abs(actor.track[2] - actor.track[0]) * speed / 100;
    }

    /**
     * Picks a random sideways wander target. The direction flips on each call, but it is forced
     * right within the left eighth of the screen and forced left within three tiles of the right
     * edge. Rightward targets lie at least an eighth of the screen ahead; leftward ones lie
     * anywhere from 0 to three tiles short of x.
     */
    private void setLateralTarget(Actor actor, int speed) {
        actor.dir = actor.dir == 2 ? (byte) 3 : (byte) 2;
        if (actor.x < bounds.w >> 3) {
            actor.dir = 2;
        }
        if (actor.x > bounds.w - 3 * tileSize) {
            actor.dir = 3;
        }
        int target = tileSize << 1;
        if (actor.dir == 2) {
            target = actor.x + (bounds.w >> 3) + MathTables.randomInt(bounds.w - (bounds.w >> 3) - actor.x);
        } else if (actor.dir == 3) {
            target = MathTables.randomInt(actor.x - 3 * tileSize);
        }
        actor.track = new int[5];
        actor.track[0] = actor.x;
        actor.track[1] = actor.track[0];
        actor.track[2] = target;
        actor.track[3] = currentTime;
        actor.track[4] = Math.abs(actor.track[2] - actor.track[0]) * speed / 100;
    }

    /**
     * Moves a boss up and down. It turns at the top eighth or the bottom quarter of the viewport.
     * Otherwise it picks a new random direction once the current move has run longer than nextFire
     * ms, where nextFire is speed / 4 plus up to speed: for speed 5000 that is 1250 to 6249 ms.
     */
    private void moveVertically(Actor actor, int speed) {
        int side = -1;
        if (actor.trackTime > 0) {
            actor.updateMotion(currentTime, actor.trackStart, actor.speedScale, actor.easing);
        }
        if (actor.y <= bounds.h >> 3 && actor.side != 1) {
            side = 1;
        } else if (actor.y >= bounds.h - (bounds.h >> 2) && actor.side != 0) {
            side = 0;
        }
        if (side != -1 || currentTime - actor.trackStart > actor.nextFire || actor.nextFire == 0 || actor.trackTime == 0) {
            if (side == -1) {
                side = MathTables.randomInt(100) < 50 ? 0 : 1;
            }
            actor.startMove(currentTime, side, speed, 100);
            actor.nextFire = (speed >> 2) + MathTables.randomInt(speed);
        }
    }

    /**
     * Boss of level 15 (type 12). Its states are 0 enter to the centre, 1 wander and change
     * colour, 2 hurt, 5 dying and 6 falling off screen. Its subtype is the colour, 3 or 4, that
     * the player must match.
     */
    private void updateBoss1(Actor actor) {
        if (actor.track != null) {
            actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
            actor.track[1] = actor.x;
        }
        if (actor.state != 0 && actor.state < 5) {
            // Moves up and down at speed 6000 - 1000 * difficulty in every live state, so the
            // timings shrink as difficulty rises.
            moveVertically(actor, 6000 - 1000 * GameCanvas.difficulty);
        }
        switch (actor.state) {
            case 0:
                // The first tick of state 0 builds a 3 s tween from off screen to the centre.
                // Arrival is detected when the tween's current value equals its end.
                if (actor.track == null) {
                    actor.dir = 2;
                    actor.track = new int[5];
                    actor.track[0] = actor.x;
                    actor.track[1] = actor.track[0];
                    actor.track[2] = bounds.x + (bounds.w >> 1);
                    actor.track[3] = currentTime;
                    actor.track[4] = 3000;
                    actor.subtype = 0;
                    return;
                }
                actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
                actor.track[1] = actor.x;
                if (actor.track[1] == actor.track[2]) {
                    actor.state = 1;
                    actor.subtype = MathTables.randomInt(100) > 50 ? 3 : 4;
                    actor.setAnim(1, currentTime, false);
                    setLateralTarget(actor, 6000 - 1000 * GameCanvas.difficulty);
                    return;
                }
                break;
            case 1:
                // After the colour-change animation ends, the idle loop resumes and the next
                // change is scheduled 7 to 10 s ahead.
                if (actor.animEnded && actor.phase == 1) {
                    actor.setAnim(0, currentTime, true);
                    actor.timer = currentTime + 7000 + MathTables.randomInt(3000);
                }
                if (actor.phase == 0 && currentTime > actor.timer) {
                    actor.subtype = actor.subtype == 4 ? 3 : 4;
                    actor.setAnim(1, currentTime, false);
                }
                if (actor.track[1] == actor.track[2]) {
                    setLateralTarget(actor, 6000 - 1000 * GameCanvas.difficulty);
                    return;
                }
                break;
            case 2:
                if (actor.animEnded) {
                    actor.subtype = actor.subtype == 4 ? 3 : 4;
                    actor.setAnim(1, currentTime, false);
                    actor.state = 1;
                    return;
                }
                break;
            // Dying: once the animation ends, the boss falls at speed 5000 for 5000 bonus points,
            // trailing particles every 100 ms. enemyCount drops only when it leaves the bottom, so
            // the level clears after the fall.
            case 5:
                if (actor.animEnded) {
                    actor.state = 6;
                    actor.setAnim(23, currentTime, true);
                    actor.startMove(currentTime, 1, 5000, 100);
                    actor.track = null;
                    actor.moveTime = currentTime;
                    bonusScore += 5000;
                    return;
                }
                break;
            case 6:
                if (currentTime > actor.moveTime) {
                    spawnVolleyAt(actor, actor.x + MathTables.randomInt(tileSize << 1), actor.y, 0);
                    actor.moveTime = currentTime + 100;
                }
                if (actor.trackTime > 0) {
                    actor.updateMotion(currentTime, actor.trackStart, actor.speedScale, actor.easing);
                }
                if (actor.y > bounds.y + bounds.h) {
                    actor.deactivate(true);
                    --enemyCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boss of level 26 (type 13). Its states are 0 enter, 1 wander and spray particles from MOVE_L
     * or MOVE_R, 3 missile salvo, 2 hurt and 6 falling. The salvo starts when timer passes, 4 to
     * 10 s after wandering begins.
     */
    private void updateBoss2(Actor actor) {
        if (actor.track != null) {
            actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
            actor.track[1] = actor.x;
        }
        if (actor.state == 1) {
            moveVertically(actor, 4000);
        }
        switch (actor.state) {
            case 0:
                if (actor.track == null) {
                    actor.dir = 2;
                    actor.track = new int[5];
                    actor.track[0] = actor.x;
                    actor.track[1] = actor.track[0];
                    actor.track[2] = bounds.x + (bounds.w >> 1);
                    actor.track[3] = currentTime;
                    actor.track[4] = 3000;
                    actor.subtype = 0;
                    return;
                }
                actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
                actor.track[1] = actor.x;
                if (actor.track[1] == actor.track[2]) {
                    actor.state = 1;
                    actor.setAnim(MathTables.randomInt(100) > 50 ? 0 : 1, currentTime, true);
                    setLateralTarget(actor, 4000 - 750 * GameCanvas.difficulty);
                    actor.timer = currentTime + 4000 + MathTables.randomInt(6000);
                    return;
                }
                break;
            case 1:
                if (currentTime > actor.moveTime) {
                    if (MathTables.randomInt(100) > 50) {
                        spawnVolleyFull(actor, actor.x + actor.offsets[6], actor.y + actor.offsets[7], 0, false);
                    } else {
                        spawnVolleyFull(actor, actor.x + actor.offsets[8], actor.y + actor.offsets[9], 0, false);
                    }
                    actor.moveTime = currentTime + 100;
                }
                if (actor.track[1] == actor.track[2]) {
                    actor.setAnim(MathTables.randomInt(100) > 50 ? 0 : 1, currentTime, true);
                    setLateralTarget(actor, 4000 - 750 * GameCanvas.difficulty);
                }
                if (currentTime > actor.timer) {
                    actor.track = null;
                    actor.trackTime = 0;
                    actor.state = 3;
                    actor.step = 0;
                    // A salvo fires 2 to 4 missiles, one each time animation 2 ends, counted in
                    // step.
                    actor.subtype = 1 + (MathTables.randomInt(100) % 3 + 1);
                    actor.setAnim(2, currentTime, false);
                    return;
                }
                break;
            case 2:
                if (actor.animEnded) {
                    if (actor.lives > 0) {
                        actor.state = 1;
                        actor.setAnim(MathTables.randomInt(100) > 50 ? 0 : 1, currentTime, true);
                        setLateralTarget(actor, 4000 - 750 * GameCanvas.difficulty);
                        // Setting timer to 0 makes currentTime exceed it on the next tick, so a
                        // hurt boss that survives answers at once with a missile salvo.
                        actor.timer = 0;
                        return;
                    }
                    actor.state = 6;
                    actor.setAnim(5, currentTime, true);
                    actor.startMove(currentTime, 1, 4000, 100);
                    bonusScore += 6500;
                    return;
                }
                break;
            case 3:
                if (currentTime > actor.moveTime) {
                    if (MathTables.randomInt(100) > 50) {
                        spawnVolleyFull(actor, actor.x + actor.offsets[6], actor.y + actor.offsets[7], 0, false);
                    } else {
                        spawnVolleyFull(actor, actor.x + actor.offsets[8], actor.y + actor.offsets[9], 0, false);
                    }
                    actor.moveTime = currentTime + 100;
                }
                if (actor.animEnded) {
                    spawnHomingMissile(actor, player);
                    if (++actor.step < actor.subtype) {
                        actor.phase = -1;
                        actor.setAnim(2, currentTime, false);
                        return;
                    }
                    actor.state = 1;
                    actor.setAnim(MathTables.randomInt(100) > 50 ? 0 : 1, currentTime, true);
                    setLateralTarget(actor, 4000 - 750 * GameCanvas.difficulty);
                    actor.timer = currentTime + 4000 + MathTables.randomInt(6000);
                    return;
                }
                break;
            case 6:
                if (currentTime > actor.moveTime) {
                    spawnVolleyAt(actor, actor.x - tileSize, actor.y, 0);
                    spawnVolleyAt(actor, actor.x + tileSize, actor.y, 0);
                    actor.moveTime = currentTime + 100;
                }
                if (actor.trackTime > 0) {
                    actor.updateMotion(currentTime, actor.trackStart, actor.speedScale, actor.easing);
                }
                if (actor.y > bounds.y + bounds.h) {
                    actor.deactivate(true);
                    --enemyCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boss of level 45 (type 14). It sweeps across the screen and off the far edge, changing
     * colour every 7 to 13 s. Every 15 to 25 s it drops to the floor of the band, moves to the
     * centre (state 3) and fires side shots for 14 s (state 4).
     */
    private void updateBoss4(Actor actor) {
        int k = 0;
        if (actor.track != null) {
            actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
            actor.track[1] = actor.x;
        }
        if (actor.state == 1) {
            moveVertically(actor, 5000);
        }
        switch (actor.state) {
            case 0:
                if (actor.track == null) {
                    actor.dir = 2;
                    actor.state = 1;
                    actor.subtype = MathTables.randomInt(5) + 1;
                    actor.setAnim(1, currentTime, false);
                    setMoveTarget(actor, 4000 - 500 * GameCanvas.difficulty, false);
                    actor.timer = currentTime + 7000 + MathTables.randomInt(6000);
                    actor.moveTime = currentTime + 15000 + MathTables.randomInt(10000);
                    return;
                }
                break;
            case 1:
                if (actor.animEnded && actor.phase == 1) {
                    actor.setAnim(0, currentTime, true);
                    actor.timer = currentTime + 7000 + MathTables.randomInt(3000);
                }
                if (actor.phase == 0 && currentTime > actor.timer) {
                    k = actor.subtype;
                    actor.subtype = MathTables.randomInt(5) + 1;
                    // The new colour must differ from the old one. (s + 1) % 5 + 1 maps 1 to 3, 2
                    // to 4, 3 to 5, 4 to 1 and 5 to 2, none of which equals s.
                    if (actor.subtype == k) {
                        actor.subtype = (actor.subtype + 1) % 5 + 1;
                    }
                    actor.setAnim(1, currentTime, false);
                }
                if (actor.track[1] == actor.track[2]) {
                    // At the end of a sweep, an attack starts only if its time has come and the
                    // boss is in phase 0. Otherwise another sweep begins.
                    if (actor.phase == 0 && currentTime > actor.moveTime) {
                        setMoveTarget(actor, 1500, true);
                        actor.trackTime = 0;
                        actor.y = bounds.h - 3 * tileSize / 2;
                        actor.state = 3;
                        actor.setAnim(21, currentTime, true);
                        return;
                    }
                    setMoveTarget(actor, 4000 - 500 * GameCanvas.difficulty, false);
                    return;
                }
                break;
            case 2:
                if (actor.animEnded) {
                    k = actor.subtype;
                    actor.subtype = MathTables.randomInt(5) + 1;
                    if (actor.subtype == k) {
                        actor.subtype = (actor.subtype + 1) % 5 + 1;
                    }
                    actor.setAnim(1, currentTime, false);
                    // After the boss is hurt, a moveTime in the past makes the next sweep end
                    // launch the floor attack.
                    actor.moveTime = currentTime - 1;
                    actor.state = 1;
                    return;
                }
                break;
            case 3:
                if (actor.track[1] == actor.track[2]) {
                    actor.state = 4;
                    actor.timer = currentTime + 1000;
                    actor.moveTime = currentTime + 14000;
                    return;
                }
                break;
            case 4:
                if (currentTime > actor.moveTime) {
                    actor.state = 1;
                    actor.subtype = MathTables.randomInt(5) + 1;
                    actor.setAnim(1, currentTime, false);
                    setMoveTarget(actor, 4000 - 500 * GameCanvas.difficulty, false);
                    actor.timer = currentTime + 7000 + MathTables.randomInt(6000);
                    actor.moveTime = currentTime + 15000 + MathTables.randomInt(10000);
                    return;
                }
                // Fires one side shot near the player's column each second, starting one second
                // after the boss reaches the centre.
                if (currentTime > actor.timer) {
                    spawnSideShots(player);
                    actor.timer = currentTime + 1000;
                    return;
                }
                break;
            case 5:
                // Clearing the track and refreshing moveTime on every tick keeps the boss still
                // and makes the falling trail start at once.
                actor.track = null;
                actor.moveTime = currentTime;
                if (actor.animEnded) {
                    actor.state = 6;
                    actor.setAnim(23, currentTime, true);
                    actor.startMove(currentTime, 1, 5000, 100);
                    bonusScore += 9500;
                    return;
                }
                break;
            case 6:
                if (currentTime > actor.moveTime) {
                    if (actor.dir == 2) {
                        spawnVolleyAt(actor, actor.x - MathTables.randomInt(tileSize << 1), actor.y, 0);
                    } else {
                        spawnVolleyAt(actor, actor.x + MathTables.randomInt(tileSize << 1), actor.y, 0);
                    }
                    actor.moveTime = currentTime + 100;
                }
                if (actor.trackTime > 0) {
                    actor.updateMotion(currentTime, actor.trackStart, actor.speedScale, actor.easing);
                }
                if (actor.y > bounds.y + bounds.h) {
                    actor.deactivate(true);
                    --enemyCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boss of level 36 (type 17), shielded by three orbiting satellites. shots counts the
     * satellites left, and the boss can be hurt only at zero. A hurt boss (state 2) respawns all
     * three when its animation ends.
     */
    private void updateBoss3(Actor actor) {
        if (actor.track != null) {
            actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
            actor.track[1] = actor.x;
        }
        if (actor.state == 1) {
            moveVertically(actor, 5000);
        }
        switch (actor.state) {
            case 0:
                if (actor.track == null) {
                    actor.dir = 2;
                    actor.track = new int[5];
                    actor.track[0] = actor.x;
                    actor.track[1] = actor.track[0];
                    actor.track[2] = bounds.x + (bounds.w >> 1);
                    actor.track[3] = currentTime;
                    actor.track[4] = 3000;
                    actor.subtype = 0;
                    return;
                }
                actor.x = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
                actor.track[1] = actor.x;
                if (actor.track[1] == actor.track[2]) {
                    actor.state = 1;
                    actor.setAnim(1, currentTime, false);
                    setLateralTarget(actor, 4000 - 750 * GameCanvas.difficulty);
                    for (byte i = 0; i < 3; i++) {
                        // Satellites start 120 degrees apart, at steps 0, 120 and 240.
                        spawnSatellite(actor, i, 360 * i / 3);
                    }
                    actor.shots = 3;
                    return;
                }
                break;
            case 1:
                if (actor.animEnded) {
                    if (actor.shots == 0) {
                        actor.setAnim(4, currentTime, true);
                    } else {
                        actor.setAnim(0, currentTime, true);
                    }
                }
                if (actor.track[1] == actor.track[2]) {
                    setLateralTarget(actor, 5000);
                }
                if (actor.shots == 0) {
                    return;
                }
                break;
            case 2:
                if (actor.animEnded) {
                    actor.trackTime = 0;
                    actor.state = 1;
                    actor.setAnim(1, currentTime, false);
                    for (byte i = 0; i < 3; i++) {
                        spawnSatellite(actor, i, 360 * i / 3);
                    }
                    actor.shots = 3;
                    return;
                }
                break;
            case 6:
                if (actor.trackTime > 0) {
                    actor.updateMotion(currentTime, actor.trackStart, actor.speedScale, actor.easing);
                }
                if (actor.animEnded) {
                    actor.setAnim(7, currentTime, true);
                    actor.startMove(currentTime, 1, 5000, 100);
                    actor.track = null;
                    actor.moveTime = currentTime;
                    bonusScore += 8000;
                }
                if (actor.y > bounds.y + bounds.h) {
                    actor.deactivate(true);
                    --enemyCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves a satellite around its owner. track is a radius tween: it grows from 0 at spawn and
     * shrinks to 0 after a hit. At that point the owner loses one shot and the satellite is
     * removed.
     */
    private void updateSatellite(Actor actor) {
        if (actor.track != null) {
            actor.track[1] = Strings.interpolate(currentTime, actor.track[3], actor.track[0], actor.track[2], actor.track[4]);
        }
        actor.x = actor.owner.x + computeOrbitOffset(actor, true);
        actor.y = actor.owner.y + computeOrbitOffset(actor, false);
        switch (actor.state) {
            case 1:
                return;
            case 2:
                if (actor.animEnded) {
                    actor.setAnim(2 + actor.subtype * 3, currentTime, true);
                    actor.track[0] = actor.track[1];
                    actor.track[2] = 0;
                    actor.track[3] = currentTime;
                    actor.track[4] = 2000;
                    actor.state = 5;
                    return;
                }
                break;
            case 5:
                if (actor.track[1] == actor.track[2]) {
                    // The owner plays animation 2 while satellites remain and animation 3 when the
                    // last one is gone.
                    --actor.owner.shots;
                    if (actor.owner.shots > 0) {
                        actor.owner.setAnim(2, currentTime, false);
                    } else {
                        actor.owner.setAnim(3, currentTime, false);
                    }
                    actor.deactivate(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The angle in degrees advances one step every 40 - 5 * difficulty ms from the spawn time,
     * offset by the satellite's start angle, so one full turn takes 14.4 s at difficulty 0. The >>
     * 10 removes the fixed-point scale of the sine and cosine tables.
     */
    private int computeOrbitOffset(Actor actor, boolean horizontal) {
        int steps = (currentTime - actor.trackStart) / (40 - 5 * GameCanvas.difficulty) + actor.step;
        int sample;
        if (horizontal) {
            sample = MathTables.sin(steps);
        } else {
            sample = MathTables.cos(steps);
        }
        return actor.track[1] * sample >> 10;
    }

    /**
     * Adds one satellite of the given colour at start angle step. Its radius grows to tileSize *
     * (2 + difficulty) over 2 s. The hitbox spans GT to GB, and offsets keep the BT to BB
     * secondary rectangle.
     */
    private void spawnSatellite(Actor owner, byte subtype, int step) {
        Actor sat = new Actor((byte) 18);
        sat.x = owner.x;
        sat.y = owner.y;
        sat.subtype = subtype;
        sat.init();
        sat.setAnim(0 + 3 * sat.subtype, currentTime, true);
        sat.activate();
        sat.state = 1;
        sat.trackStart = currentTime;
        sat.step = step;
        sat.owner = owner;
        sat.track = new int[5];
        sat.track[0] = 0;
        sat.track[1] = sat.track[0];
        sat.track[2] = tileSize * (2 + GameCanvas.difficulty);
        sat.track[3] = currentTime;
        sat.track[4] = 2000;
        sat.offsets = new int[4];
        SpriteRenderer lh;
        int a1 = SpriteRenderer.anchor(lh = SpriteRenderer.open(sat.spriteId(), Actor.SPRITE_NAMES[sat.type][0] + ""), true, 0, "LOCATOR", true);
        int a2 = SpriteRenderer.anchor(lh, false, 0, "LOCATOR", true);
        sat.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "GT", true) - a1;
        sat.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "GT", true) - a2;
        sat.offsets[2] = SpriteRenderer.anchor(lh, true, 0, "GB", true) - a1;
        sat.offsets[3] = SpriteRenderer.anchor(lh, false, 0, "GB", true) - a2;
        sat.setBounds(sat.offsets[0], sat.offsets[1], sat.offsets[2] - sat.offsets[0], sat.offsets[3] - sat.offsets[1]);
        sat.offsets[0] = SpriteRenderer.anchor(lh, true, 0, "BT", true) - a1;
        sat.offsets[1] = SpriteRenderer.anchor(lh, false, 0, "BT", true) - a2;
        sat.offsets[2] = SpriteRenderer.anchor(lh, true, 0, "BB", true) - a1;
        sat.offsets[3] = SpriteRenderer.anchor(lh, false, 0, "BB", true) - a2;
    }

    /**
     * Fires a side shot (type 15) from the band edge the player is moving away from, travelling in
     * the player's vertical direction at speed 2500. Its x lies within a tile of the player and is
     * clamped to at least two tiles from each edge.
     */
    private void spawnSideShots(Actor actor) {
        for (int i = 0; i < 1; ++i) {
            Actor shot = new Actor((byte) 15);
            shot.side = actor.side;
            shot.y = shot.side == 1 ? 0 : bounds.y + bounds.h;
            if (i == 0) {
                shot.x = actor.x - tileSize + MathTables.randomInt(tileSize << 1);
                if (shot.x < tileSize << 1) {
                    shot.x = tileSize << 1;
                }
                if (shot.x > bounds.w - (tileSize << 1)) {
                    shot.x = bounds.w - (tileSize << 1);
                }
                shot.startMove(currentTime, shot.side, 2500, 100);
            } else {
                shot.x = (bounds.w >> 2) + MathTables.randomInt(bounds.w >> 1);
                shot.startMove(currentTime, shot.side, 2500 + MathTables.randomInt(2500), 100);
            }
            shot.init();
            shot.setAnim(shot.side == 1 ? 0 : 1, currentTime, true);
            shot.activate();
            shot.state = 3;
            if (shot.side == 1) {
                shot.setBounds(-halfTileSize, -tileSize, tileSize, tileSize);
            } else {
                shot.setBounds(-(tileSize >> 2), 0, halfTileSize, tileSize);
            }
        }
    }

    /**
     * Launches a missile from the boss's BOLL point along whichever axis has the larger distance
     * to the target, aiming a quarter viewport past the screen edge on the target's side. From
     * (100, 50) to a target at (40, 60) with w 240, it flies along x from 100 to -60 (side 3),
     * taking 160 * 3000 / 100 = 4800 ms at difficulty 0.
     */
    private void spawnHomingMissile(Actor source, Actor target) {
        Actor bolt = new Actor((byte) 11);
        bolt.x = source.x + source.offsets[0];
        bolt.y = source.y + source.offsets[1];
        bolt.init();
        bolt.setAnim(0, currentTime, true);
        bolt.activate();
        bolt.state = 3;
        bolt.setBounds(-halfTileSize, -halfTileSize, tileSize, tileSize);
        int i1;
        int e1;
        if (Math.abs(bolt.x - target.x) > Math.abs(bolt.y - target.y)) {
            if (target.x > bolt.x) {
                i1 = bounds.x + bounds.w + (bounds.w >> 2);
                bolt.side = 2;
            } else {
                i1 = -(bounds.w >> 2);
                bolt.side = 3;
            }
            e1 = target.y;
        } else {
            if (target.y > bolt.y) {
                e1 = bounds.y + bounds.h + (bounds.h >> 2);
                bolt.side = 1;
            } else {
                e1 = -(bounds.h >> 2);
                bolt.side = 0;
            }
            i1 = target.x;
        }
        bolt.track = new int[5];
        // The main axis is tweened. updateFrame moves the other axis in proportion to the fraction
        // travelled, so it reaches the target's launch coordinate when the tween ends.
        bolt.track[0] = bolt.side != 3 && bolt.side != 2 ? bolt.y : bolt.x;
        bolt.track[1] = bolt.track[0];
        bolt.track[2] = bolt.side != 3 && bolt.side != 2 ? e1 : i1;
        bolt.track[3] = currentTime;
        bolt.track[4] = Math.abs(bolt.track[2] - bolt.track[0]) * (3000 - GameCanvas.difficulty * 250) / 100;
        if (bolt.side != 3 && bolt.side != 2) {
            bolt.startX = bolt.x;
            bolt.endX = target.x;
            return;
        }
        bolt.startY = bolt.y;
        bolt.endY = target.y;
    }

    /**
     * Shows a score drop half a tile into the source. Kinds 0 to 3 are worth 10, 30, 50 and 100
     * points. Drops from blocks go to bonusScore and drops from pickups go to killScore; other
     * sources score nothing.
     */
    private void spawnScoreDrop(Actor source, byte kind) {
        int value = 0;
        Actor drop = new Actor((byte) 16);
        drop.subtype = kind;
        drop.x = source.x + halfTileSize;
        drop.y = source.y + halfTileSize;
        drop.init();
        drop.setAnim(kind, currentTime, false);
        drop.activate();
        if (drop.subtype == 0) {
            value = 10;
        } else if (drop.subtype == 1) {
            value = 30;
        } else if (drop.subtype == 2) {
            value = 50;
        } else if (drop.subtype == 3) {
            value = 100;
        }

        if (source.type == 1) {
            bonusScore += value;
            return;
        }
        if (source.type == 9) {
            killScore += value;
        }
    }

    /**
     * On an 11 in 100 roll, leaves a pickup where the block stood, lasting 7 s. Of those pickups,
     * half are chests 2 to 4, a tenth is the time extension (8), a fifth splits into thirds
     * between speed 1, speed 7 (1 above difficulty 0) and item 5, a tenth is subtype 11, and a
     * tenth is a coin.
     */
    private void maybeSpawnPowerup(Actor actor) {
        int roll;
        if ((roll = MathTables.randomInt(100)) < 11) {
            int pick;
            int kind;
            if ((pick = MathTables.randomInt(100)) < 50) {
                kind = 2 + MathTables.randomInt(100) % 3;
            } else if (pick < 60) {
                kind = 8;
            } else if (pick < 80) {
                int sub;
                if ((sub = MathTables.randomInt(100)) < 33) {
                    kind = 1;
                } else if (sub < 66) {
                    kind = GameCanvas.difficulty == 0 ? 7 : 1;
                } else {
                    kind = 5;
                }
            } else if (pick < 90) {
                kind = 11;
            } else {
                kind = 0;
            }
            Actor pickup = new Actor((byte) 9);
            pickup.x = actor.x;
            pickup.y = actor.y;
            pickup.subtype = kind;
            pickup.setBounds(0, 0, tileSize, tileSize);
            pickup.init();
            pickup.setAnim(kind, currentTime, true);
            pickup.activate();
            pickup.state = 2;
            pickup.timer = currentTime + 7000;
        }
    }

    /**
     * Places a type 7 effect at the source's centre. Its state is the kind: 2 starts a teleport,
     * 14 lands the player at the far teleporter, and 12 opens the exit. Stamping source.timer
     * starts the 1250 ms teleporter cooldown, so the player does not bounce straight back.
     */
    private void spawnFlashEffect(Actor source, byte kind) {
        Actor flash = new Actor((byte) 7);
        flash.x = source.x + (source.hitBox.w >> 1);
        flash.y = source.y + (source.hitBox.h >> 1);
        flash.subtype = 0;
        flash.init();
        if (kind == 12) {
            flash.setAnim(0, currentTime, false);
        } else {
            flash.setAnim(kind == 2 ? 0 : 1, currentTime, false);
        }
        flash.activate();
        flash.state = kind;
        flash.owner = source;
        // A timer of 0 lets updateFrame fire kind 2's follow-up once, after 150 ms, and then set
        // the timer to 1. Other kinds get the current time, which is nonzero once the clock has
        // started, so that branch does not run for them.
        flash.timer = kind == 2 ? 0 : currentTime;
        source.timer = currentTime;
    }

    /**
     * Collapses the player: a type 8 burst plays at the player's position, the player is hidden in
     * state 11, and sideways motion stops. When the burst ends, updateFrame takes a coin and
     * respawns the player.
     */
    private void enterCollapseState() {
        Actor burst = new Actor((byte) 8);
        burst.x = player.x;
        burst.y = player.y;
        burst.state = 14;
        burst.init();
        burst.setAnim(0, currentTime, false);
        burst.activate();
        player.state = 11;
        player.updateFrameState();
        player.dir = -1;
        moveTarget = null;
    }

    /**
     * Returns the first subtype 11 block in the list other than actor, which is the teleport
     * destination.
     */
    private static Actor findOtherBonus(Actor actor) {
        for (Actor cur = Actor.head; cur != null; cur = cur.next) {
            if (cur.type == 1 && cur.subtype == 11 && cur != actor) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Scatters count type 6 particles and spread type 2 particles from the actor's centre. Type 6
     * particles alternate left and right, and for type 2 the first half of the total goes left.
     * Each particle rises at 800, drifts sideways up to twice the hitbox width, and lives 750 to
     * 1124 ms, kept in timer.
     */
    private void spawnCoinBurst(Actor actor, int count, int spread) {
        if (count < 1) {
            return;
        }
        int total = count + spread;
        for (int i = 0; i < total; ++i) {
            Actor coin;
            if (i < count) {
                coin = new Actor((byte) 6);
                coin.x = actor.x + (actor.hitBox.w >> 1);
                coin.y = actor.y + (actor.hitBox.h >> 1);
                coin.subtype = actor.subtype;
                coin.init();
                coin.setAnim(0, currentTime, true);
                coin.dir = i % 2 == 0 ? (byte) 3 : (byte) 2;
            } else {
                coin = new Actor((byte) 2);
                coin.x = actor.x + (actor.hitBox.w >> 1);
                coin.y = actor.y + (actor.hitBox.h >> 1);
                coin.subtype = actor.subtype;
                coin.init();
                coin.setAnim(coin.subtype * 4 + MathTables.randomInt(100) % 4, currentTime, true);
                // Shift binds looser than addition, so this compares i with (spread + count) / 2.
                coin.dir = i < spread + count >> 1 ? (byte) 3 : (byte) 2;
            }
            coin.activate();
            coin.timer = 750 + MathTables.randomInt(375);
            int spread2 = MathTables.randomInt(actor.hitBox.w << 1);
            // The drift duration is twice the hitbox width times 15 ms: a 16 px wide source gives
            // 480 ms.
            int dist = (actor.hitBox.w << 1) * 1500 / 100;

            coin.track = new int[5];
            coin.track[0] = coin.x;
            coin.track[1] = coin.track[0];
            coin.track[2] = coin.dir == 2 ? coin.x + spread2 : coin.x - spread2;
            coin.track[3] = currentTime;
            coin.track[4] = dist;

            coin.startMove(currentTime, 0, 800, 100);
        }
    }

    /**
     * Advances the block reveal for the current spawnMode and then activates any waiting blocks it
     * frees. updateFrame calls it at most every 100 ms during phase 9.
     */
    private final void spawnWave() {
        int target = 0;
        switch (spawnMode) {
            case 0:
                // Mode 0 picks one waiting block at random. The final loop counts waiting blocks
                // until it reaches that index.
                target = MathTables.randomInt(spawnRemaining--);
                break;
            case 1:
                // Mode 1 starts a sweep across the viewport in bounds.w * 7.5 ms, and blocks at or
                // left of its current x appear.
                if (lastSpawnTime == 0L) {
                    lastSpawnTime = 1L;
                    int duration = bounds.w * 750 / 100;

                    spawnPath = new int[5];
                    spawnPath[0] = bounds.x;
                    spawnPath[1] = spawnPath[0];
                    spawnPath[2] = spawnPath[0] + bounds.w;
                    spawnPath[3] = currentTime;
                    spawnPath[4] = duration;
                }
                if (spawnPath != null && spawnPath[1] != spawnPath[2]) {
                    spawnPath[1] = Strings.interpolate(currentTime, spawnPath[3], spawnPath[0], spawnPath[2], spawnPath[4]);
                }
                break;
            case 2:
                // Mode 2, first call: creates the spawner at the screen centre playing its intro.
                // lastSpawnTime is non-zero afterwards, because updateFrame stores the call time.
                if (lastSpawnTime == 0L) {
                    spawnActor = new Actor((byte) 4);
                    spawnActor.x = bounds.w >> 1;
                    spawnActor.y = bounds.h >> 1;
                    spawnActor.subtype = 0;
                    spawnActor.init();
                    spawnActor.setAnim(0, currentTime, false);
                    spawnActor.state = 1;
                } else if (spawnActor.state == 1) {
                    // When the spawner's intro ends, every non-hidden block is moved to the centre
                    // and given x and y tweens back to its map position.
                    if (spawnActor.animEnded) {
                        spawnActor.setAnim(2 + MathTables.randomInt(100) % 3, currentTime, true);
                        spawnActor.state = 3;
                        for (Actor t = Actor.head; t != null; t = t.next) {
                            switch (t.type) {
                                case 1:
                                    if (t.state != 11) {
                                        // Flight time is 5 ms per pixel of the larger offset from
                                        // the centre, at least 10 ms, plus up to twice that at
                                        // random, so a block 100 px away flies for 500 to 1499 ms.
                                        int dist = Math.abs(t.x - (bounds.w >> 1)) * 500 / 100;
                                        int distY;
                                        if ((distY = Math.abs(t.y - (bounds.h >> 1)) * 500 / 100) > dist) {
                                            dist = distY;
                                        }
                                        if (dist < 10) {
                                            dist = 10;
                                        }
                                        int duration = dist + MathTables.randomInt(dist << 1);

                                        t.track = new int[5];
                                        t.track[0] = bounds.w >> 1;
                                        t.track[1] = t.track[0];
                                        t.track[2] = t.x;
                                        t.track[3] = currentTime;
                                        t.track[4] = duration;
                                        t.x = bounds.w >> 1;

                                        t.yTrack = new int[5];
                                        t.yTrack[0] = bounds.h >> 1;
                                        t.yTrack[1] = t.yTrack[0];
                                        t.yTrack[2] = t.y;
                                        t.yTrack[3] = currentTime;
                                        t.yTrack[4] = duration;
                                        t.y = bounds.h >> 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (spawnActor.state == 3) {
                    for (Actor t = Actor.head; t != null; t = t.next) {
                        switch (t.type) {
                            case 1:
                                if (t.state != 11) {
                                    if (t.track != null) {
                                        t.x = Strings.interpolate(currentTime, t.track[3], t.track[0], t.track[2], t.track[4]);
                                        t.track[1] = t.x;
                                    }
                                    if (t.yTrack != null) {
                                        t.y = Strings.interpolate(currentTime, t.yTrack[3], t.yTrack[0], t.yTrack[2], t.yTrack[4]);
                                        t.yTrack[1] = t.y;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        int count = 0;

        for (Actor t = Actor.head; t != null; t = t.next) {
            switch (t.type) {
                case 1:
                    if (t.state == 0) {
                        if (spawnMode == 0) {
                            if (count == target) {
                                t.state = 1;
                                t.setAnim(t.subtype * 9 + 0, currentTime, false);
                                return;
                            }
                            ++count;
                        } else if (spawnMode == 1) {
                            if (t.x <= spawnPath[1]) {
                                t.state = 1;
                                t.setAnim(t.subtype * 9 + 0, currentTime, false);
                                --spawnRemaining;
                                if (spawnRemaining == 0) {
                                    return;
                                }
                            }
                        } else if (spawnMode == 2 && spawnActor != null && spawnActor.state == 3 && t.x == t.track[2] && t.y == t.yTrack[2]) {
                            t.state = 1;
                            t.setAnim(t.subtype * 9 + 0, currentTime, false);
                            t.yTrack = null;
                            t.track = null;
                            --spawnRemaining;
                            if (spawnRemaining == 0) {
                                spawnActor.release();
                                spawnActor = null;
                                return;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick update of the level. Phase 9 reveals blocks and then waits before play. Phase 10
     * runs the pointer sweep and the player, then dispatches every actor in the list by type.
     */
    private final void updateFrame() {
        switch (phase) {
            case 9:
                // Once every block is revealed, play starts one second later, and the first
                // pointer sweep is scheduled 7.5 to 15 s into play.
                if (spawnRemaining == 0) {
                    if (nextWaveTime == 0) {
                        nextWaveTime = currentTime + 1000;
                    } else if (currentTime > nextWaveTime) {
                        setPhase(10);
                        nextWaveTime = currentTime + 7500 + MathTables.randomInt(7500);
                    }
                } else if (currentTime - lastSpawnTime >= 100L && currentTime - phaseStartTime > 1000) {
                    spawnWave();
                    lastSpawnTime = currentTime;
                }
                for (Actor t = Actor.head; t != null; t = t.next) {
                    switch (t.type) {
                        case 1:
                            updateActorState(t);
                            break;
                        case 4:
                            if (t.state == 14 && t.animEnded) {
                                t.deactivate(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 10:
                if (pointerTarget != null) {
                    pointerTarget[1] = Strings.interpolate(currentTime, pointerTarget[3], pointerTarget[0], pointerTarget[2], pointerTarget[4]);
                }
                // A new sweep starts at the scheduled time, running from the top of the band to
                // its bottom in 400 ms.
                if (currentTime > nextWaveTime && pointerTarget == null) {
                    int dir = MathTables.randomInt(100) > 0 ? 1 : 3;

                    pointerTarget = new int[5];
                    pointerTarget[0] = dir == 1 ? playTop : playTop - 10;
                    pointerTarget[1] = pointerTarget[0];
                    pointerTarget[2] = playTop + barHeight;
                    pointerTarget[3] = currentTime;
                    pointerTarget[4] = dir == 1 ? 400 : 800;
                } else if (pointerTarget != null && pointerTarget[1] == pointerTarget[2]) {
                    // A finished downward sweep turns back, starting 350 ms later and taking 400
                    // ms to return. A finished return schedules the next sweep 5 to 12.5 s ahead.
                    if (pointerTarget[0] == playTop) {
                        pointerTarget = new int[5];
                        pointerTarget[0] = playTop + barHeight;
                        pointerTarget[1] = pointerTarget[0];
                        pointerTarget[2] = playTop;
                        pointerTarget[3] = currentTime + 350;
                        pointerTarget[4] = 400;
                    } else {
                        nextWaveTime = currentTime + 5000 + MathTables.randomInt(7500);
                        pointerTarget = null;
                    }
                }
                // The pending colour is applied when the companion's animation ends, and the
                // companion is freed.
                if (companionActor != null && companionActor.animEnded) {
                    player.subtype = companionActor.subtype;
                    companionActor.release();
                    companionActor = null;
                }
                updatePlayer();
                for (Actor t = Actor.head; t != null; t = t.next) {
                    switch (t.type) {
                        case 1:
                            updateActorState(t);
                            break;
                        case 2:
                        case 6: {
                            if (t.track != null && t.dir != -1) {
                                t.x = Strings.interpolate(currentTime, t.track[3], t.track[0], t.track[2], t.track[4]);
                            }
                            // Rising particles keep speed scale 800 until the fraction of a
                            // quarter of their lifetime reported by divideFixed reaches the
                            // clamp's top of 100, and then turn to fall. Falling particles lower
                            // their speed scale from 800 by up to 400 as time passes, and all of
                            // them are removed after timer ms.
                            if (t.side == 0) {
                                int a1 = Strings.clamp(MathTables.divideFixed(currentTime - t.animStart, t.timer >> 2), 1, 100);
                                t.speedScale = 800;
                                if (a1 == 100) {
                                    t.startMove(currentTime, 1, 800, 100);
                                }
                            } else if (t.side == 1) {
                                t.speedScale = 800 - MathTables.multiplyFixed(400, Strings.clamp(MathTables.divideFixed(currentTime - t.animStart - t.timer / 3, 3 * t.timer >> 2), 1, 100));
                            }

                            t.updateMotion(currentTime, t.trackStart, t.speedScale, t.easing);

                            if (currentTime - t.animStart > t.timer) {
                                t.deactivate(true);
                            }
                            break;
                        }
                        case 3:
                            // Trail particles are removed 650 ms after their timer.
                            if (currentTime - t.timer > 650) {
                                t.deactivate(true);
                                break;
                            }
                            if (t.trackTime > 0) {
                                t.updateMotion(currentTime, t.trackStart, t.speedScale, t.easing);
                            }
                            if (t.track != null && t.dir != -1) {
                                t.x = Strings.interpolate(currentTime, t.track[3], t.track[0], t.track[2], t.track[4]);
                            }
                            break;
                        case 4:
                            if (t.state == 14 && t.animEnded) {
                                t.deactivate(true);
                            }
                            break;
                        case 7:
                            // Exit flash: the player is hidden after 150 ms, and levelClear is set
                            // when the animation ends.
                            if (t.state == 12) {
                                if (currentTime - t.animStart > 150) {
                                    player.state = 11;
                                }
                                if (t.animEnded) {
                                    levelClear = true;
                                }
                                break;
                            }
                            // Teleport start (kind 2): after 150 ms the player is hidden, and the
                            // landing flash (kind 14) starts at the other teleporter, once only
                            // because timer becomes 1.
                            if (currentTime - t.animStart > 150 && t.timer == 0) {
                                player.state = 11;
                                t.timer = 1;
                                spawnFlashEffect(findOtherBonus(t.owner), (byte) 14);
                            }
                            // When the landing flash ends, the player appears at its position and
                            // resumes moving. A tween halted by the teleport is rebuilt in the
                            // same direction.
                            if (t.animEnded) {
                                if (t.state != 2) {
                                    player.x = t.x;
                                    player.y = t.y;
                                    player.startMove(currentTime, player.side, moveSpeed, 100);
                                    player.state = 3;

                                    if (moveTarget != null && player.dir == -1) {
                                        int dir = moveTarget[0] > moveTarget[2] ? 3 : 2;
                                        int duration = bounds.w * 1800 / 100;
                                        player.dir = (byte) dir;
                                        moveTarget = new int[5];
                                        moveTarget[0] = player.x;
                                        moveTarget[1] = moveTarget[0];
                                        moveTarget[2] = dir == 2 ? player.x + bounds.w : player.x - bounds.w;
                                        moveTarget[3] = currentTime;
                                        moveTarget[4] = duration;
                                    }
                                }
                                t.deactivate(true);
                            }
                            break;
                        case 8:
                            // End of a collapse: one coin is lost and the player returns to the
                            // spawn point in state 2, which grants the spawn grace again.
                            if (t.state == 14 && t.animEnded) {
                                t.deactivate(true);
                                coinCount--;
                                player.x = startX;
                                player.y = startY;
                                player.dir = -1;
                                moveTarget = null;
                                player.state = 2;
                                player.nextFire = 0;
                            }
                            break;
                        case 9:
                            // Visible pickups expire at their timer and play a fade: animation 13
                            // for subtypes 1, 5 and 6, and 12 otherwise. They are removed when the
                            // fade ends.
                            if (t.state == 2 && currentTime > t.timer) {
                                t.state = 14;
                                if (t.subtype != 1 && t.subtype != 5 && t.subtype != 6) {
                                    t.setAnim(12, currentTime, false);
                                    break;
                                }
                                t.setAnim(13, currentTime, false);
                                break;
                            }
                            if (t.state == 14 && t.animEnded) {
                                t.deactivate(true);
                            }
                            break;
                        case 11:
                            // Missiles follow their main-axis tween and move the other axis by the
                            // same fraction of its start-to-end distance. They are removed on
                            // arrival.
                            if (t.state == 3) {
                                int a1 = Strings.interpolate(currentTime, t.track[3], t.track[0], t.track[2], t.track[4]);
                                t.track[1] = a1;
                                if (t.side != 3 && t.side != 2) {
                                    t.y = a1;
                                } else {
                                    t.x = a1;
                                }
                                if (t.track[1] != t.track[2]) {
                                    int b1 = MathTables.divideFixed(Math.abs(t.track[1] - t.track[0]), Math.abs(t.track[2] - t.track[0]));
                                    int a2;
                                    if (t.side != 3 && t.side != 2) {
                                        a2 = MathTables.multiplyFixed(Math.abs(t.endX - t.startX), b1);
                                    } else {
                                        a2 = MathTables.multiplyFixed(Math.abs(t.endY - t.startY), b1);
                                    }
                                    if (t.side != 3 && t.side != 2) {
                                        t.x = t.startX + (t.startX > t.endX ? -a2 : a2);
                                        break;
                                    }
                                    t.y = t.startY + (t.startY > t.endY ? -a2 : a2);
                                    break;
                                }
                                t.deactivate(true);
                            }
                            break;
                        case 12:
                            updateBoss1(t);
                            break;
                        case 13:
                            updateBoss2(t);
                            break;
                        case 14:
                            updateBoss4(t);
                            break;
                        case 15:
                            if (t.trackTime > 0) {
                                t.updateMotion(currentTime, t.trackStart, t.speedScale, t.easing);
                            }
                            // Shift binds looser than unary minus, so side shots are kept between
                            // -4 * bounds.h and a quarter viewport below the bottom, and removed
                            // outside that range.
                            if (t.y >= -bounds.h << 2 && t.y <= bounds.y + bounds.h + (bounds.h >> 2)) {
                                break;
                            }
                            t.deactivate(true);
                            break;
                        case 16:
                            if (t.animEnded) {
                                t.deactivate(true);
                            }
                            break;
                        case 17:
                            updateBoss3(t);
                            break;
                        case 18:
                            updateSatellite(t);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One game step at currentTime. The order is: apply keys, run the loader during phase 1, step
     * through phases 2 and 3, update the level, then check for a clear or a failure. Returns false
     * in every case.
     */
    public final boolean tick(int currentTime) {
        this.currentTime = currentTime;
        handleInput(heldKey, releasedKey);
        // Clearing the keys after use means a key event is seen by one tick only.
        releasedKey = 2147483642;
        heldKey = 2147483642;
        // onEnter receives the progress value before it is raised. The steps 30 to 90 therefore
        // arrive on ticks 7 to 19 of loading, and step 90 sets phase 2 and loaded.
        if (phase == 1) {
            onEnter(host, fadeProgress);
            if (fadeProgress < 96) {
                fadeProgress += 5;
            } else {
                fadeProgress = 100;
            }
            if (fadeProgress == 100 && !loaded && this.currentTime - phaseStartTime > 750) {
                setPhase(2);
                loaded = true;
            }
        }
        if (phase == 2) {
            enterRoundPhase();
        }
        if (phase == 3) {
            beginFrame(currentTime);
        }

        switch (screenState) {
            case 5:
                updateFrame();
                if (screenState == 5) {
                    // Clear: the current coins become the level's starting coins for the next
                    // level, and the time bonus is computed. All three scores are added to the
                    // total, and a summary message lists them with the running score.
                    if (enemyCount <= 0 && levelClear) {
                        savedCoinCount = coinCount;
                        computeBonusTime();
                        GameCanvas.score += bonusScore + killScore + timeBonus;
                        GameCanvas.showMessage(2, 11, Strings.getString(27), Strings.getString(42) + " " + (levelIndex + 1) + "\n" + GameCanvas.padNumber(killScore, 5) + "\n" + GameCanvas.padNumber(timeBonus, 5) + "\n" + GameCanvas.padNumber(bonusScore, 5) + "\n" + GameCanvas.padNumber(bonusScore + killScore + timeBonus, 5) + "\n \n" + Strings.getString(43) + ":\n" + GameCanvas.padNumber(GameCanvas.score, 6) + " \n \n \n");
                        break;
                    }
                    // Failure when the level clock reaches the limit or the coins run out.
                    if (this.currentTime - phaseStartTime >= LEVEL_TIME_LIMITS[levelIndex] || coinCount == 0) {
                        GameCanvas.showMessage(1, 8, Strings.getString(1), Strings.getString(54));
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * The time bonus is the level's score scaled by the share of the limit still left, computed
     * with MathTables' fixed-point divide and multiply. With 30 of 90 s left, a 900-point score
     * gives roughly 300. It is zero once the limit is reached.
     */
    private void computeBonusTime() {
        if (currentTime - phaseStartTime >= LEVEL_TIME_LIMITS[levelIndex]) {
            timeBonus = 0;
        } else {
            timeBonus = MathTables.multiplyFixed(bonusScore + killScore, MathTables.divideFixed(LEVEL_TIME_LIMITS[levelIndex] - (currentTime - phaseStartTime), LEVEL_TIME_LIMITS[levelIndex]));
        }
    }

    /**
     * Moves on after a cleared level. With hasSave set, the index still advances but the host
     * switches to state 3 and shows a message. Otherwise the next level starts loading, with
     * records saved first. After the last level, play returns to level 0 and the high score is
     * inserted.
     */
    public final void advanceLevel() {
        if (GameCanvas.hasSave) {
            if (levelIndex < LEVEL_NAMES.length - 1) {
                GameCanvas.setLevel(++levelIndex);
            }
            host.pushState(3, true, true);
            GameCanvas.showMessage(1, 10, "", Strings.getString(51) + "\n\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c: (\u0431\u0435\u0437 \u041d\u0414\u0421).");
            return;
        }
        if (levelIndex < LEVEL_NAMES.length - 1) {
            GameCanvas.setLevel(++levelIndex);
            // setScreen(0) unloads the level. Phase 1 then makes the next tick reload, and onEnter
            // turns screen state 0 back into 5.
            setScreen(0);
            GameCanvas.saveRecords((byte) 1);
            GameCanvas.saveRecords((byte) 0);
            setPhase(1);
            host.runSequence();
            return;
        }
        setScreen(0);
        host.pushState(3, true, false);
        GameCanvas.setLevel(0);
        GameCanvas.insertHighScore();
        GameCanvas.saveRecords((byte) 0);
        GameCanvas.setSoftKeys(1, 2);
    }

    /**
     * Draws the level. The background is cleared first; nothing more is drawn until loading
     * finishes. drawFrame returns true when a non-looping animation has finished, and storing that
     * in animEnded is the only way the update code learns an animation ended.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(65793);
        graphics.fillRect(bounds.x, bounds.y, bounds.w, bounds.h);
        if (!loaded) {
            return;
        }

        switch (screenState) {
            case 5:
                if (phase >= 3) {
                    if (backdropImage != null) {
                        graphics.drawImage(backdropImage, bounds.x + (bounds.w >> 1), bounds.y + playTop, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Three passes over the list give draw order: trail particles in layer 0,
                    // blocks, pickups and satellites in layer 1, and effects, bosses, missiles and
                    // shots in layer 2.
                    for (int layer = 0; layer < 3; ++layer) {
                        for (Actor t = Actor.head; t != null; t = t.next) {
                            switch (t.type) {
                                case 1:
                                    if (t.state == 11) {
                                        break;
                                    }
                                    // Colour blocks (subtypes 14 to 19) are also drawn in layer 2,
                                    // so they appear above other actors.
                                    if (t.subtype >= 14 && t.subtype <= 19 && layer == 2 && t.state > 0) {
                                        if (SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                            t.animEnded = true;
                                        }
                                        break;
                                    }
                                    if (layer == 1 && t.state > 0) {
                                        if (SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                            t.animEnded = true;
                                        }
                                        break;
                                    }
                                    // A waiting block is drawn with the spawner's looping
                                    // animation at its current position while it flies out, since
                                    // it has no animation of its own yet.
                                    if (t.state == 0 && spawnActor != null && spawnActor.state == 3) {
                                        SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[spawnActor.type][spawnActor.phase] + "", spawnActor.spriteId(), false, t.x, t.y, currentTime, spawnActor.animStart, true, false);
                                    }
                                    break;
                                case 2:
                                case 6:
                                case 15:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 3:
                                    if (layer == 0) {
                                        SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x, t.y, currentTime, t.animStart, true, false);
                                    }
                                    break;
                                case 4:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 7:
                                case 8:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x, t.y, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 9: {
                                    if (t.state == -1 || layer != 1) {
                                        break;
                                    }
                                    boolean show = true;
                                    // In a pickup's last 3 s it blinks. It is shown for timer -
                                    // (now + 500) ms clamped to 50..150, then hidden for 100 ms,
                                    // so with 2 s left it is on 150 of every 250 ms, and from 550
                                    // ms left only 50 of every 150.
                                    if (t.state == 2 && currentTime > t.timer - 3000) {
                                        show = isBlinkOn(currentTime, Strings.clamp(t.timer - (currentTime + 500), 50, 150), 100);
                                    }
                                    if (show && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x, t.y, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                }
                                case 11:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 12:
                                    if (layer == 2) {
                                        // Boss 12 draws an overlay in its colour from the sprite
                                        // name table: index 14 + subtype when hurt, 2 + subtype in
                                        // phase 1, and 8 + subtype in phase 0.
                                        if (SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                            t.animEnded = true;
                                        }
                                        if (t.state >= 1) {
                                            if (t.state == 2) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][14 + t.subtype] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                                break;
                                            }
                                            if (t.phase == 1) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][2 + t.subtype] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                                break;
                                            }
                                            if (t.phase == 0) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][8 + t.subtype] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                            }
                                        }
                                    }
                                    break;
                                case 13:
                                case 17:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 14:
                                    if (layer == 2) {
                                        // Boss 14 is drawn mirrored when facing right. The colour
                                        // overlay goes under the body here.
                                        t.flipped = t.dir == 2;
                                        if (t.state >= 1) {
                                            if (t.state == 2) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][14 + t.subtype] + "", t.spriteId(), t.flipped, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                            } else if (t.phase == 1) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][2 + t.subtype] + "", t.spriteId(), t.flipped, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                            } else if (t.phase == 0) {
                                                SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][8 + t.subtype] + "", t.spriteId(), t.flipped, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false);
                                            }
                                        }
                                        if (SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), t.flipped, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                            t.animEnded = true;
                                        }
                                    }
                                    break;
                                case 16:
                                    if (layer == 2 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                case 18:
                                    if (layer == 1 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[t.type][t.phase] + "", t.spriteId(), false, t.x + t.offsetX, t.y + t.offsetY, currentTime, t.animStart, t.looping, false)) {
                                        t.animEnded = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // The player, the aura and any pending companion are drawn only during play,
                    // not while collapsed, and above every layer.
                    if (phase == 10 && player.state != 11) {
                        if (SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[player.type][player.phase] + "", player.spriteId(), false, player.x, player.y, currentTime, player.animStart, player.looping, false)) {
                            player.animEnded = true;
                        }
                        if (activeItem != 0) {
                            paintItemAura(graphics);
                        }
                        if (companionActor != null && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[companionActor.type][companionActor.phase] + "", companionActor.spriteId(), false, player.x, player.y, currentTime, companionActor.animStart, companionActor.looping, false)) {
                            companionActor.animEnded = true;
                        }
                    }

                    // The spawner is drawn only during its intro (state 1). Its animEnded lets
                    // spawnWave start the fly-out.
                    if (spawnActor != null && spawnActor.state == 1 && SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[spawnActor.type][spawnActor.phase] + "", spawnActor.spriteId(), false, spawnActor.x, spawnActor.y, currentTime, spawnActor.animStart, spawnActor.looping, false)) {
                        spawnActor.animEnded = true;
                    }

                    // Solid bands above playTop and below the play band hide sprites that stray
                    // outside the band. The HUD is then drawn over the lower one.
                    graphics.setColor(130561);
                    graphics.fillRect(bounds.x, 0, bounds.w, playTop);
                    graphics.fillRect(bounds.x, playTop + barHeight, bounds.w, bounds.y + bounds.h - barHeight);
                }
                break;
            default:
                break;
        }

        if (phase >= 3) {
            paintHud(graphics);
        }
    }

    /**
     * Draws the aura frame for the active item (items 1 to 5 map to frames 0 to 4) at the player's
     * position. It is called only while an item is active, which is when itemAura exists.
     */
    private void paintItemAura(Graphics graphics) {
        int idx = -1;
        switch (activeItem) {
            case 1:
                idx = 0;
                break;
            case 2:
                idx = 1;
                break;
            case 3:
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 5:
                idx = 4;
                break;
            default:
                break;
        }

        if (idx != -1) {
            SpriteRenderer.drawFrame(graphics, Actor.SPRITE_NAMES[itemAura.type][idx] + "", itemAura.spriteId(), false, player.x, player.y, currentTime, -1L, true, false);
        }
    }

    /**
     * Draws the two soft-key corner sprites. The left one (region 1) appears while a popup other
     * than kind 9 is in state 2. The right one (region 2) appears in play with no popup, except in
     * phases 6 and 11, during the first 950 ms of phase 9, and from 3 s after the time limit.
     */
    public final void paintOverlays(Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            int idx = -1;
            if (GameCanvas.popup != null && GameCanvas.popup.kind != 9) {
                if (i == 0 && GameCanvas.popup.state == 2) {
                    idx = 1;
                }
            } else if (GameCanvas.popup == null || GameCanvas.popup.kind == 9) {
                switch (screenState) {
                    case 5:
                        if (GameCanvas.popup == null && phase != 6 && phase != 11 && (phase != 9 || currentTime - phaseStartTime > 950) && (screenState != 5 || currentTime - phaseStartTime < LEVEL_TIME_LIMITS[levelIndex] + 3000) && i == 1) {
                            idx = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (idx != -1) {
                int x;
                if (i == 0) {
                    x = 0;
                } else {
                    x = bounds.w - GameCanvas.sprites.regions[idx].w;
                }
                Gfx.drawSprite(graphics, GameCanvas.sprites, idx, false, x, bounds.h - GameCanvas.sprites.regions[idx].h);
            }
        }
    }

    /**
     * Draws the HUD: the cached bottom bar with coins, score and countdown, the top strip or boss
     * health bar, and the curtain effects.
     */
    private void paintHud(Graphics graphics) {
        switch (screenState) {
            case 5: {
                // The tiled background of the bottom bar changes only on load, so it is drawn once
                // into hudBuffer and then copied each frame.
                if (hudDirty) {
                    Graphics graphics1;
                    ListMenu.drawTiledRow(graphics1 = hudBuffer.getGraphics(), GameCanvas.sprites, 0, hudBuffer.getWidth(), 0, 3);
                    int c = GameCanvas.sprites.regions[1].w;
                    ListMenu.drawTiledRow(graphics1, GameCanvas.sprites, 0, c, 0, 13);
                    Gfx.drawSprite(graphics1, GameCanvas.sprites, 14, false, c, 0);
                    // The score field's width is reserved as the width of four zeros plus the
                    // sprite margins.
                    String s = "";
                    for (int i = 0; i < 4; ++i) {
                        s += "0";
                    }
                    int i1 = GameCanvas.fontWhiteNumbers.stringWidth(s) + GameCanvas.sprites.regions[1].w + (GameCanvas.sprites.regions[38].w >> 1);
                    ListMenu.drawTiledRow(graphics1, GameCanvas.sprites, hudBuffer.getWidth() - i1, hudBuffer.getWidth(), 0, 16);
                    Gfx.drawSprite(graphics1, GameCanvas.sprites, 15, false, hudBuffer.getWidth() - i1 - GameCanvas.sprites.regions[15].w, 0);
                    timeTextX = c + GameCanvas.sprites.regions[14].w + (hudBuffer.getWidth() - i1 - GameCanvas.sprites.regions[15].w - c - GameCanvas.sprites.regions[14].w >> 1);
                    Gfx.drawSprite(graphics1, GameCanvas.sprites, 38, false, hudBuffer.getWidth() - i1 - (GameCanvas.sprites.regions[38].w >> 1), GameCanvas.sprites.regions[59].h - GameCanvas.sprites.regions[38].h >> 1);
                    hudTimeX = hudBuffer.getWidth() - i1 + (GameCanvas.sprites.regions[38].w >> 1) + 1;
                    Gfx.drawSprite(graphics1, GameCanvas.sprites, 23, false, GameCanvas.sprites.regions[61].x - GameCanvas.sprites.regions[1].x, GameCanvas.sprites.regions[61].h >> 1);
                    hudDirty = false;
                }

                int hudY = playTop + barHeight;
                graphics.drawImage(hudBuffer, 0, hudY, Graphics.TOP | Graphics.LEFT);
                int i3;
                int i2 = GameCanvas.sprites.regions[61].x - GameCanvas.sprites.regions[1].x + GameCanvas.sprites.regions[23].w;
                i3 = hudY + (GameCanvas.sprites.regions[59].h - GameCanvas.fontWhiteNumbers.height >> 1);
                String s = GameCanvas.padNumber(coinCount, 2);
                GameCanvas.fontWhiteNumbers.drawString(graphics, i2, ++i3, s);
                s = GameCanvas.padNumber(bonusScore + killScore, 5);
                GameCanvas.fontWhiteNumbers.drawString(graphics, hudTimeX, i3, s);
                // During phase 9 the countdown shows the full limit, because setPhase(10) resets
                // the clock when play begins. It never shows below zero.
                int remaining = LEVEL_TIME_LIMITS[levelIndex] - (currentTime - phaseStartTime);
                if (phase == 9) {
                    remaining = LEVEL_TIME_LIMITS[levelIndex];
                }
                if (remaining < 0) {
                    remaining = 0;
                }
                s = GameCanvas.formatTime(remaining);
                GameCanvas.fontGreenNumbers.drawString(graphics, timeTextX - (GameCanvas.fontGreenNumbers.stringWidth(s) >> 1), i3, s);
                int idx2;
                // Without a boss, the top strip is a plain frame. With one, it holds the boss
                // portrait and a health bar of lives out of maxLives.
                if (boss == null) {
                    idx2 = playTop - GameCanvas.sprites.regions[5].h;
                    ListMenu.drawTiledRow(graphics, GameCanvas.sprites, 0, bounds.x + bounds.w, idx2, 5);
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 4, false, 0, idx2);
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 6, false, bounds.w - GameCanvas.sprites.regions[6].w, idx2);
                } else {
                    int i6;
                    if ((i6 = playTop - GameCanvas.sprites.regions[40].h) < 0) {
                        i6 = 0;
                    }
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 4, false, 0, i6);
                    int i7 = GameCanvas.sprites.regions[4].w - GameCanvas.sprites.regions[62].w;
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 39, false, i7, i6);
                    int i8 = i7 + GameCanvas.sprites.regions[39].w;
                    int spriteIdx = spriteIndexFor(boss);
                    int i9 = GameCanvas.sprites.regions[spriteIdx].w - (GameCanvas.sprites.regions[spriteIdx].w >> 3);
                    int i10 = bounds.w - i9;
                    ListMenu.drawTiledRow(graphics, GameCanvas.sprites, i10, bounds.w, i6, 13);
                    int i11 = i10 - GameCanvas.sprites.regions[12].w;
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 12, false, i11, i6);
                    Gfx.drawSprite(graphics, GameCanvas.sprites, spriteIdx, false, i11 + GameCanvas.sprites.regions[12].w - (GameCanvas.sprites.regions[spriteIdx].w >> 3), i6 + (GameCanvas.sprites.regions[13].h - GameCanvas.sprites.regions[spriteIdx].h >> 1));
                    int i12 = i11 + GameCanvas.sprites.regions[62].w - GameCanvas.sprites.regions[41].w;
                    Gfx.drawSprite(graphics, GameCanvas.sprites, 41, false, i12, i6);
                    ListMenu.drawTiledRow(graphics, GameCanvas.sprites, i8, i12, i6, 40);
                    int i13 = (GameCanvas.sprites.regions[40].h - GameCanvas.sprites.regions[43].h) >> 1;
                    // For one second after a hit, a damage bar using sprites 48 to 50 is drawn
                    // beneath the normal bar and given the elapsed time. After that, lastHitTime
                    // is reset. No bar is drawn once the boss is dying.
                    if (boss.state < 5) {
                        if (lastHitTime != 0 && currentTime - lastHitTime < 1000) {
                            GameCanvas.drawBar(graphics, 48, 49, 50, i8 - GameCanvas.sprites.regions[48].w, i13, i12 - i8 + GameCanvas.sprites.regions[48].w + GameCanvas.sprites.regions[50].w, boss.maxLives, boss.lives, currentTime - lastHitTime, 1000);
                        } else {
                            lastHitTime = 0;
                        }
                        GameCanvas.drawBar(graphics, 42, 43, 44, i8 - GameCanvas.sprites.regions[42].w, i13, i12 - i8 + GameCanvas.sprites.regions[42].w + GameCanvas.sprites.regions[44].w, boss.maxLives, boss.lives, 0, 0);
                    }
                    if ((idx2 = playTop - GameCanvas.sprites.regions[40].h) < 0) {
                        idx2 = 0;
                    }
                }
                if (idx2 > 0) {
                    ListMenu.drawTiledRow(graphics, GameCanvas.sprites, 0, bounds.x + bounds.w, idx2 - GameCanvas.sprites.regions[60].h, 60);
                }
                break;
            }
            default:
                break;
        }

        if (screenState == 5) {
            boolean flash = false;
            // Curtains run in the first second of phase 9 (opening), in phase 11 (closing) and
            // from 3 s after the time limit (closing). Bars grow or shrink between half the height
            // each and nothing over 900 ms.
            if (screenState == 5 && (phase == 9 && currentTime - phaseStartTime < 1000 || currentTime - phaseStartTime >= LEVEL_TIME_LIMITS[levelIndex] + 3000)) {
                flash = true;
            }
            if (phase == 11) {
                flash = true;
            }
            if (flash) {
                int bar = 0;
                boolean show = true;
                if (currentTime - phaseStartTime < 1000) {
                    if (phase != 11) {
                        bar = Strings.interpolate(currentTime - phaseStartTime, 0L, bounds.h >> 1, 0, 900);
                    } else {
                        bar = Strings.interpolate(currentTime - phaseStartTime, 0L, 0, bounds.h >> 1, 900);
                    }
                    if (currentTime - phaseStartTime >= 900) {
                        show = false;
                    }
                }
                if (currentTime - phaseStartTime >= LEVEL_TIME_LIMITS[levelIndex] + 3000) {
                    bar = Strings.interpolate(currentTime - phaseStartTime - LEVEL_TIME_LIMITS[levelIndex] - 3000, 0L, 0, bounds.h >> 1, 900);
                    if (currentTime - phaseStartTime - LEVEL_TIME_LIMITS[levelIndex] - 3000 >= 900) {
                        show = false;
                    }
                }
                graphics.setColor(197379);
                graphics.fillRect(0, -GameCanvas.sprites.regions[9].h, bounds.w, bar);
                graphics.fillRect(0, bounds.h - bar, bounds.w, bar);
                // While moving, the bars' edges get a tiled border. Once the motion is over, a
                // partly closed curtain becomes a full-screen fill.
                if (show) {
                    for (int i4 = 0; i4 < bounds.w; i4 += GameCanvas.sprites.regions[9].w) {
                        Gfx.drawSprite(graphics, GameCanvas.sprites, 9, false, i4, bar - GameCanvas.sprites.regions[9].h);
                        Gfx.drawSprite(graphics, GameCanvas.sprites, 9, false, i4, bounds.h - bar);
                    }
                    return;
                }
                if (bar < bounds.h && bar != 0) {
                    graphics.setColor(197379);
                    graphics.fillRect(0, 0, bounds.w, bounds.h);
                }
            }
        }
    }

    /**
     * Chooses the HUD portrait for the boss type, using the second image while the boss is in
     * state 2, or returns -1 for other types.
     */
    private int spriteIndexFor(Actor actor) {
        int idx = -1;
        switch (actor.type) {
            case 12:
                idx = actor.state != 2 ? 51 : 52;
                break;
            case 13:
                idx = actor.state != 2 ? 53 : 54;
                break;
            case 14:
                idx = actor.state != 2 ? 57 : 58;
                break;
            case 17:
                idx = actor.state != 2 ? 55 : 56;
                break;
            default:
                break;
        }
        return idx;
    }

    /**
     * Staged loader called on every loading tick with the progress value as screen; each step runs
     * when its value arrives. Later steps depend on earlier ones: 50 needs the map opened at 30
     * and the atlas from 40, 70 must follow 50 because loadLevelData resets enemyCount, and 75
     * needs hudHeight from 50.
     */
    public final void onEnter(GameCanvas canvas, int screen) {
        if (loaded) {
            return;
        }
        levelIndex = GameCanvas.getLevel();
        // On first entry, the screen becomes the level screen and the base graphics bundle loads.
        // Level 0 starts with 3 coins.
        if (screenState == 0) {
            screenState = 5;
            if (itemCounts == null) {
                itemCounts = new byte[5];
                for (int i = 0; i < itemCounts.length; ++i) {
                    itemCounts[i] = 2;
                }
            }

            Gfx.loadBundle("gfx.obj");
            if (levelIndex == 0) {
                coinCount = 3;
                savedCoinCount = 3;
            }
        }

        switch (screenState) {
            case 5:
                if (screen == 30) {
                    // Exceptions from opening the map file are ignored, and loading continues.
                    try {
                        SaveFile.open(LEVEL_NAMES[levelIndex] + ".dmp2");
                        SaveFile.write(currentTime);
                    } catch (Exception ignored) {
                    }
                }
                if (screen == 40) {
                    levelSheet = Gfx.loadAtlas("gfx.obj", "botton.png");
                    if (levelSheet.image == null) {
                        Gfx.registerAtlas(levelSheet);
                    }
                }
                // Round scores are reset and coins restored before the map creates the actors.
                if (screen == 50) {
                    resetRoundStats();
                    loadLevelData();
                }
                if (screen == 55) {
                    SpriteRenderer.load("number.anm3");
                }
                if (screen == 60) {
                    SaveFile.reset();
                }
                if (screen == 65) {
                    backdropImage = Gfx.loadImage(BACKGROUND_FILES[levelIndex]);
                }
                if (screen == 70) {
                    spawnBossForLevel();
                }
                if (screen == 75) {
                    hudDirty = true;
                    hudBuffer = Image.createImage(bounds.w, hudHeight);
                }
                // The last step starts the phase chain and marks the level loaded. Tick's later
                // fallback for the same switch finds loaded already set.
                if (screen == 90) {
                    setPhase(2);
                    loaded = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the actor list from the open map file. Each layer entry holds x, y and a code. Layers
     * 0 and 1 hold blocks below code 500, and code 500 on layer 0 places the player; layers 2 and
     * up hold hidden pickups.
     */
    private void loadLevelData() {
        int layerCount = SaveFile.count();
        spawnRemaining = 0;
        enemyCount = 0;
        SaveFile.select(0);
        short mapW = SaveFile.mapWidth;
        short mapH = SaveFile.mapHeight;
        // Operators bind so that this is x + (w - x - mapW) / 2, treating mapW as a pixel width: w
        // 240, x 0 and mapW 208 give originX 16.
        originX = this.bounds.x + (this.bounds.w - this.bounds.x - mapW * levelSheet.regions[21].w / levelSheet.regions[21].w >> 1);

        barHeight = mapH * levelSheet.regions[21].h / levelSheet.regions[21].h;
        hudHeight = GameCanvas.sprites.regions[3].h;
        playTop = this.bounds.h - this.bounds.y - hudHeight - barHeight;
        tileSize = levelSheet.regions[21].w;
        halfTileSize = levelSheet.regions[21].w >> 1;

        for (byte layer = 0; layer < layerCount; ++layer) {
            int[][] entries = SaveFile.readLayer(layer);
            for (int e = 0; e < entries.length; ++e) {
                // Hidden pickups from layers 2 and up take a subtype mapped from the map code.
                // Codes not listed become coins (subtype 0). They stay in state -1 until the block
                // above them breaks.
                if (layer >= 2) {
                    int kind = 0;
                    switch (entries[e][2]) {
                        case 10:
                            kind = 8;
                            break;
                        case 11:
                            kind = 0;
                            break;
                        case 12:
                            kind = 9;
                            break;
                        case 14:
                            kind = 10;
                            break;
                        case 16:
                            kind = 11;
                            break;
                        case 17:
                            kind = 2;
                            break;
                        case 20:
                            kind = 5;
                            break;
                        case 21:
                            kind = 6;
                            break;
                        case 36:
                            kind = 4;
                            break;
                        case 40:
                            kind = 3;
                            break;
                        case 54:
                            kind = GameCanvas.difficulty == 0 ? 7 : 1;
                            break;
                        case 70:
                            kind = 1;
                            break;
                        default:
                            break;
                    }

                    Actor pickup = new Actor((byte) 9);
                    pickup.x = originX + entries[e][0];
                    pickup.y = playTop + entries[e][1];
                    pickup.subtype = kind;
                    pickup.setBounds(0, 0, tileSize, tileSize);
                    pickup.init();
                    pickup.setAnim(kind, currentTime, true);
                    pickup.activate();
                    pickup.state = -1;
                    pickup.timer = 0;
                } else if (entries[e][2] < 500) {
                    Actor enemy = new Actor((byte) 1);
                    enemy.x = originX + entries[e][0];
                    enemy.y = playTop + entries[e][1];
                    enemy.subtype = Actor.kindFor(entries[e][2]);
                    enemy.setBounds(0, 0, tileSize, tileSize);
                    enemy.init();
                    enemy.phase = -1;
                    enemy.activate();
                    // Layer-0 blocks wait in state 0 for the reveal. Layer-1 blocks start hidden
                    // in state 11 beneath them.
                    enemy.state = layer == 0 ? (byte) 0 : (byte) 11;
                    enemy.animEnded = false;
                    if (enemy.subtype >= 0 && enemy.subtype <= 5) {
                        ++enemyCount;
                    }
                    if (enemy.state == 0) {
                        ++spawnRemaining;
                    }
                } else if (layer == 0 && entries[e][2] == 500) {
                    // The player is built only once. Odd region sizes are rounded up to even
                    // numbers so that halving centres the box exactly: a 15 by 15 region becomes a
                    // box from -8 to 8. The atlas region itself is changed.
                    if (player == null) {
                        player = new Actor((byte) 0);
                        if (levelSheet.regions[entries[e][2]].w % 2 != 0) {
                            ++levelSheet.regions[entries[e][2]].w;
                        }
                        if (levelSheet.regions[entries[e][2]].h % 2 != 0) {
                            ++levelSheet.regions[entries[e][2]].h;
                        }
                        player.setBounds(-(levelSheet.regions[entries[e][2]].w >> 1), -(levelSheet.regions[entries[e][2]].h >> 1), levelSheet.regions[entries[e][2]].w, levelSheet.regions[entries[e][2]].h);
                        player.init();
                    }
                    if (GameCanvas.difficulty == 0) {
                        moveSpeed = 1600;
                    } else if (GameCanvas.difficulty == 1) {
                        moveSpeed = 1300;
                    } else {
                        moveSpeed = 1000;
                    }
                    // Every placement of the player resets speed to the difficulty default, clears
                    // any item, and starts in state 2 with grace pending.
                    activeItem = 0;
                    itemDuration = 0;
                    itemTimer = 0;
                    player.x = originX + entries[e][0] + halfTileSize;
                    player.y = playTop + entries[e][1] + halfTileSize;
                    startX = player.x;
                    startY = player.y;
                    player.subtype = Actor.roleFor(entries[e][2]);
                    player.setAnim(player.subtype * 4, currentTime, true);
                    player.side = -1;
                    player.state = 2;
                    player.nextFire = 0;
                    player.dir = -1;
                    moveTarget = null;
                    orbitOffsets = new int[12][2];

                    // The orbit points use 30 * i degrees for i from 0 to 11, scaled by half the
                    // player width.
                    for (int i = 0; i < 12; ++i) {
                        orbitOffsets[i][0] = MathTables.sin(30 * i) * (levelSheet.regions[entries[e][2]].w >> 1) >> 10;
                        orbitOffsets[i][1] = MathTables.cos(30 * i) * (levelSheet.regions[entries[e][2]].w >> 1) >> 10;
                    }
                }
            }

            lastSpawnTime = 0L;
            nextWaveTime = 0;
            spawnMode = 2;
        }
    }

    /**
     * Frees the current screen before switching. unloadLevel must run while screenState still
     * holds the old value, because it chooses what to free by that value.
     */
    public final void setScreen(int screen) {
        unloadLevel(screen);
        setPhase(0);
        screenState = screen;
        switch (screenState) {
            case 5:
            case 6:
            case 7:
            case 8:
                setPhase(1);
                break;
            default:
                break;
        }
    }

    /**
     * Every phase change restarts the phase clock. During play, that clock is the level timer, so
     * an extra call would restart the countdown.
     */
    public final void setPhase(int phase) {
        this.phase = phase;
        phaseStartTime = currentTime;
        if (phase == 1) {
            fadeProgress = 0;
        }
    }

    /**
     * Clears round scores and flags and restores coins to the level's starting count.
     */
    private void resetRoundStats() {
        lastHitTime = 0;
        timeBonus = 0;
        killScore = 0;
        bonusScore = 0;
        coinCount = savedCoinCount;
        levelClear = false;
    }

    /**
     * Unloads the level and goes back to loading. The next tick's onEnter turns screen state 0
     * into 5 and reloads the same levelIndex.
     */
    public final void restart() {
        setScreen(0);
        setPhase(1);
    }

    /**
     * Frees the level's atlas, actors, buffers and caches and clears round stats. The static
     * player is kept for reuse.
     */
    private void unloadLevel(int nextScreen) {
        if (!loaded) {
            return;
        }
        switch (screenState) {
            case 5:
                if (levelSheet != null) {
                    Gfx.releaseAtlas(levelSheet);
                }
                levelSheet = null;
                Actor.clearAll();
                if (spawnActor != null) {
                    spawnActor.release();
                }
                spawnActor = null;
                if (companionActor != null) {
                    companionActor.release();
                }
                companionActor = null;
                orbitOffsets = null;
                hudBuffer = null;
                SpriteRenderer.unload("number.anm3");
                backdropImage = null;
                if (itemAura != null) {
                    itemAura.release();
                }
                itemAura = null;
                boss = null;
                resetRoundStats();
                break;
            default:
                break;
        }
        loaded = false;
    }

    /**
     * Hand-off from phase 3 to the spawn phase 9, stamping the time through setPhase.
     */
    private void beginFrame(int currentTime) {
        this.currentTime = currentTime;
        switch (screenState) {
            case 5:
                setPhase(9);
                break;
            default:
                break;
        }
    }

    /**
     * True during the first x ms of every x + y ms period: with x 150 and y 100, time 1240 gives
     * 1240 % 250 = 240, which is off.
     */
    private static boolean isBlinkOn(long c, int x, int y) {
        if (c % (x + y) < x) {
            return true;
        }
        return false;
    }

}
