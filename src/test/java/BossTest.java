import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// The bosses of levels 15, 26, 36 and 45, each beaten as GameLevel.handleEnemyHit says,
// then its level finished to reach the next boss (with the story pop-up before it).
@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends Play {
    public boolean done() {
        return false;
    }

    // the level's boss, with its lives; the ball is given lives enough for the fight
    static Actor boss(int type, int lives) {
        PlayTest.playing();
        Actor boss = (Actor) get(stage(), "boss");
        assertEquals(type, boss.type);
        assertEquals(lives, boss.lives);
        assertEquals(lives, boss.maxLives);
        synchronized (canvas()) {
            // enemyCount counts the colour blocks plus the boss itself.
            assertEquals(colourBlocks() + 1, num("enemyCount"));
            GameLevel.coinCount = 100;
        }
        return boss;
    }

    // the colour blocks (hidden ones too) that enemyCount counts besides a boss
    static int colourBlocks() {
        int n = 0;
        for (Actor b = Actor.head; b != null; b = b.next) {
            // A colour block is type 1 with subtype 0..5.
            n += b.type == 1 && b.subtype <= 5 ? 1 : 0;
        }
        return n;
    }

    static boolean listed(Actor a) {
        for (Actor b = Actor.head; b != null; b = b.next) {
            if (b == a) {
                return true;
            }
        }
        return false;
    }

    // puts the ball (of this colour, -1 as it is) on the part of a that takes hits, has the
    // game's collision and handleEnemyHit judge it, and puts the ball back
    static void hit(Actor a, int colour) {
        synchronized (canvas()) {
            Actor ball = GameLevel.player;
            int x = ball.x, y = ball.y;
            ball.subtype = colour < 0 ? ball.subtype : colour;
            if (a.type == 12) {
                // Type 12 takes hits on its offsets rectangle (x, y, w, h from its position), so
                // the ball goes to that rectangle's centre.
                ball.x = a.x + a.offsets[0] + a.offsets[2] / 2;
                ball.y = a.y + a.offsets[1] + a.offsets[3] / 2;
            } else {
                // Type 14 facing dir 2 is mirrored, so its hit box is measured leftward from x.
                ball.x = (a.type == 14 && a.dir == 2 ? a.x - a.hitBox.w - a.hitBox.x : a.x + a.hitBox.x) + a.hitBox.w / 2;
                ball.y = a.y + a.hitBox.y + a.hitBox.h / 2;
            }
            // The game must pick this actor as the one the ball touches, or handleEnemyHit would
            // judge a different actor.
            assertSame(a, PlayTest.run("findCollidingActor", a));
            PlayTest.run("handleEnemyHit", a);
            // Only the position is put back; the colour set above stays.
            ball.x = x;
            ball.y = y;
        }
    }

    // when the boss can be hurt, hits it (colour -2: the one it asks) and sees it lose that many lives
    static boolean hitWhenOpen(Actor boss, int colour, int loss) {
        synchronized (canvas()) {
            if (boss.type == 17) { // its three satellites first, each by its colour
                for (Actor s = Actor.head; s != null; s = s.next) {
                    if (s.type == 18 && s.owner == boss && s.state == 1) {
                        // Satellite subtypes 0, 1 and 2 need ball colours 4, 0 and 5.
                        hit(s, new int[]{4, 0, 5}[s.subtype]);
                    }
                }
            }
            // Not open while the state is not 1, while type 17 still has shots, or while type 12
            // or 14 is in any animation but 0.
            if (boss.state != 1 || boss.type == 17 && boss.shots != 0 || (boss.type == 12 || boss.type == 14) && boss.phase != 0) {
                return false;
            }
            int lives = boss.lives;
            // With -2 the ball takes subtype - 1, the colour the boss asks for.
            hit(boss, colour == -2 ? boss.subtype - 1 : colour);
            assertEquals(lives - loss, boss.lives);
            return true;
        }
    }

    // hits the boss until it has no lives, then waits for it to leave
    static void beat(final Actor boss, final int colour) {
        assertTrue(listed(boss));
        // Each round waits up to 20 s for an opening and expects one life lost per hit.
        while (boss.lives > 0) {
            waitFor("boss open to a hit", new Play() {
                public boolean done() {
                    return hitWhenOpen(boss, colour, 1);
                }
            });
        }
        waitFor("boss gone", new Play() {
            public boolean done() {
                synchronized (canvas()) {
                    return !listed(boss);
                }
            }
        });
        synchronized (canvas()) {
            // Once the boss has left, enemyCount is the colour blocks alone.
            assertEquals(colourBlocks(), num("enemyCount"));
        }
    }

    // the boss's bonus adds to the one the level has earned so far (and 50 a colour block the ball breaks meanwhile)
    static void beatWithBonus(Actor boss, int colour, int bonus) {
        int blocks;
        synchronized (canvas()) {
            set(stage(), "bonusScore", new Integer(700));
            blocks = colourBlocks();
        }
        beat(boss, colour);
        synchronized (canvas()) {
            // For a bonus of 8000 with 2 blocks broken meanwhile, this expects 700 + 8000 + 100 =
            // 8800.
            assertEquals(700 + bonus + 50 * (blocks - colourBlocks()), num("bonusScore"));
        }
    }

    // finishes the level as if it were level index+1, then sees the story pop-up of the next
    static void finishAs(int index, int story) {
        synchronized (canvas()) {
            set(stage(), "levelIndex", new Integer(index));
            // The level field and GameCanvas are both set, so the game and its saves agree on the
            // level.
            GameCanvas.setLevel(index);
        }
        PlayTest.breakAll();
        synchronized (canvas()) {
            // Touching the subtype 12 block ends the level, as steering under it does in PlayTest.
            PlayTest.run("onActorTouched", PlayTest.block(12));
        }
        // Kind 11 is the level summary; its text is not checked.
        PlayTest.close(11, -1);
        PlayTest.close(0, story);
    }

    @Test
    public void a_boss1OnLevel15TakesHitsOfItsColourOnly() {
        popup(5);
        synchronized (canvas()) {
            GameCanvas.setLevel(14);
            // The lives the saved game holds.
            GameLevel.savedCoinCount = 3;
            // a saved game, which Continue reads after it has queued the story
            set(GameCanvas.class, "stage", new GameLevel(canvas()));
            GameCanvas.saveRecords((byte) 1);
        }
        answer(1);
        // 24 is the menu value that Continue has once a saved game exists; 53 picks it.
        assertEquals(24, menu().getValue());
        press(53);
        // the story once, then the level
        PlayTest.close(0, 56);
        final Actor boss = boss(12, 4);
        // the ball of another colour does it no harm
        waitFor("boss open to a hit", new Play() {
            public boolean done() {
                return hitWhenOpen(boss, 5, 0);
            }
        });
        beat(boss, -2);
        finishAs(24, 58);
    }

    @Test
    public void b_boss2OnLevel26() {
        beat(boss(13, 5), -1);
        finishAs(34, 60);
    }

    @Test
    public void c_boss3OnLevel36FallsOnceItsSatellitesAreHit() {
        final Actor boss = boss(17, 5);
        waitFor("boss with its satellites", new Play() {
            // The hit lands while all three satellites are up (shots 3), and the boss keeps its 5
            // lives.
            public boolean done() {
                synchronized (canvas()) {
                    if (boss.state != 1 || boss.shots != 3) {
                        return false;
                    }
                    hit(boss, -1);
                    assertEquals(5, boss.lives);
                    return true;
                }
            }
        });
        beatWithBonus(boss, -1, 8000);
        finishAs(43, 62);
    }

    @Test
    public void d_boss4OnLevel45() {
        beatWithBonus(boss(14, 6), -2, 9500);
    }
}
