/*
 * Tests GameLevel's rules by calling its methods directly while the game is paused. The a_ test
 * gets to level 1 through the menus, pauses the game and takes the clock into now; every later
 * test relies on that and works under the canvas lock. tick sets currentTime and then runs the
 * level's tick, touch runs onActorTouched, and run calls any one-Actor or no-argument method by
 * reflection. New blocks and pickups are placed at FAR, well away from the level's own, and sweep
 * removes them and resets the ball, item, timer and lives at the start of each test.
 */
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// GameLevel's rules on level 1: the game is paused, the test runs the level's clock itself and
// puts its own blocks and pickups far off the board.
@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Play {
    /**
     * Everything the tests place lies at FAR or near it, so sweep can remove all of it by checking
     * x < FAR / 2, which is -300.
     */
    private static final int FAR = -600;
    /**
     * Mirrors the level's currentTime as last set by tick or put; tests work out every time from
     * it.
     */
    private static int now;

    public boolean done() {
        return false;
    }

    /**
     * activeItem is a byte field and every other field set here is an int, so the value is boxed
     * to match.
     */
    private static void put(String field, int value) {
        set(stage(), field, field.equals("activeItem") ? (Object) Byte.valueOf((byte) value) : Integer.valueOf(value));
    }

    private static void tick(int time) {
        // currentTime is written before tick runs, so methods that read the field see the same
        // time that tick was given.
        put("currentTime", now = time);
        stage().tick(time);
    }

    private static Actor run(String name, Actor a) {
        // With a null actor the no-argument method of that name is called; the actor is returned
        // so calls can be chained.
        call(stage(), name, a == null ? new Class[0] : new Class[]{Actor.class}, a == null ? new Object[0] : new Object[]{a});
        return a;
    }

    private static Actor touch(Actor a) {
        return run("onActorTouched", a);
    }

    private static Actor add(int type, int subtype, int x, int y, int state) {
        Actor a = new Actor((byte) type);
        a.subtype = subtype;
        a.x = x;
        a.y = y;
        a.setBounds(0, 0, GameLevel.tileSize, GameLevel.tileSize);
        a.init();
        a.activate();
        a.state = (byte) state;
        // Pickups (type 9) get a timer 7000 ms ahead; every other type gets 0.
        a.timer = type == 9 ? now + 7000 : 0;
        return a;
    }

    private static Actor block(int subtype) {
        // A block at FAR in state 2, the state a block must be in for a touch to act on it.
        return add(1, subtype, FAR, FAR, 2);
    }

    // the first listed actor of this type (and subtype unless -1) at x, y (anywhere when x is -1)
    private static Actor find(int type, int subtype, int x, int y) {
        for (Actor a = Actor.head; a != null; a = a.next) {
            if (a.type == type && (subtype < 0 || a.subtype == subtype) && (x == -1 || a.x == x && a.y == y)) {
                return a;
            }
        }
        return null;
    }

    // takes out what the tests put off the board, flashes and bursts; the ball waits, colour 0
    private static Actor sweep() {
        for (Actor a = Actor.head; a != null; a = a.next) {
            if (a.x < FAR / 2 || a.type == 8 || a.type == 7) {
                a.deactivate(true);
            }
        }
        Actor ball = GameLevel.player;
        // The ball is left waiting: state 10, colour 0, dir -1 and no owner, with no move target.
        ball.state = 10;
        ball.subtype = 0;
        ball.dir = -1;
        ball.owner = null;
        set(stage(), "moveTarget", null);
        put("activeItem", 0);
        // Restarting the phase timer at now keeps the level's time limit from running out during a
        // test.
        put("phaseStartTime", now);
        GameLevel.coinCount = 3;
        return ball;
    }

    // the break animation of a block has ended: it goes
    private static void broken(Actor a) {
        // The block must already be breaking (state 14); ending its animation and running
        // updateActorState takes it away.
        Assert.assertEquals(14, a.state);
        a.animEnded = true;
        run("updateActorState", a);
        // Only the same subtype is looked for, because a hard block is replaced by the next
        // subtype at the same spot.
        Assert.assertNull(find(1, a.subtype, a.x, a.y));
    }

    @Test
    public void a_newGameReachesPlay() {
        popup(5);
        answer(1);
        menu();
        press(53);
        popup(2);
        answer(-1);
        popup(0);
        answer(-1);
        waitFor("the ball moving on level 1", new Play() {
            public boolean done() {
                // State 3 is the ball in motion; waiting for it means the level has really started
                // before the game is paused.
                return stage() != null && stage().phase == 10 && GameLevel.player.state == 3;
            }
        });
        synchronized (canvas()) {
            set(GameCanvas.class, "paused", Boolean.TRUE);
            now = num("currentTime");
            Assert.assertEquals(1600, num("moveSpeed"));
            Assert.assertTrue(num("enemyCount") > 0);
        }
    }

    @Test
    public void b_ballBreaksOnlyWhatItsColourAndItemsAllow() {
        synchronized (canvas()) {
            // Ball colour 2: its own colour (2) and block 9 break, while block 10 and another
            // colour (3) only go to state 4.
            sweep().subtype = 2;
            Assert.assertEquals(14, touch(block(2)).state);
            Assert.assertEquals(14, touch(block(9)).state);
            Assert.assertEquals(4, touch(block(10)).state);
            Actor other = touch(block(3));
            Assert.assertEquals(4, other.state);
            int t = now;
            // State 4 lasts 150 ms: it is still 4 at t + 150 and back to 2 at t + 151.
            tick(t + 1);
            tick(t + 150);
            Assert.assertEquals(4, other.state);
            tick(t + 151);
            Assert.assertEquals(2, other.state);

            // Item 5 lets another colour (4) break but still not block 10; item 3 stops even the
            // ball's own colour and block 9 from breaking.
            put("activeItem", 5);
            Assert.assertEquals(14, touch(block(4)).state);
            Assert.assertEquals(4, touch(block(10)).state);
            put("activeItem", 3);
            Assert.assertEquals(4, touch(block(2)).state);
            Assert.assertEquals(4, touch(block(9)).state);
        }
    }

    @Test
    public void c_brokenBlocksGoAndRevealWhatIsUnder() {
        synchronized (canvas()) {
            sweep();
            int enemies = num("enemyCount");
            int bonus = num("bonusScore");
            Actor top = touch(block(0));
            // A hidden block (state 11) and a pickup in state -1 share the top block's spot;
            // breaking the top brings the block up to state 2 but leaves the pickup at -1 until
            // the block above it is gone too.
            Actor hidden = add(1, 1, FAR, FAR, 11);
            Actor pickup = add(9, 0, FAR, FAR, -1);
            broken(top);
            Assert.assertEquals(enemies - 1, num("enemyCount"));
            // Breaking a colour block takes one from enemyCount and adds 50 to bonusScore.
            Assert.assertEquals(bonus + 50, num("bonusScore"));
            Assert.assertEquals(2, hidden.state);
            Assert.assertEquals(-1, pickup.state);
            GameLevel.player.subtype = 1;
            broken(touch(hidden));
            Assert.assertEquals(2, pickup.state);

            // hard blocks: 6 -> 7 -> 8 -> gone, not counted
            Actor hard = touch(block(6));
            // Each break of a hard block puts the next subtype, in state 2, at the same spot, and
            // after 8 nothing is left; hard blocks never change enemyCount, so after this test it
            // is two lower, for blocks 0 and 1 only.
            for (int s = 7; s <= 8; s++) {
                broken(hard);
                hard = find(1, s, FAR, FAR);
                Assert.assertEquals(2, hard.state);
                touch(hard);
            }
            broken(hard);
            Assert.assertNull(find(1, -1, FAR, FAR));
            Assert.assertEquals(enemies - 2, num("enemyCount"));
            // The count is put back so that the level does not end during a later test.
            put("enemyCount", enemies);
        }
    }

    @Test
    public void d_deadlyBlockCostsOneLifeUnlessShielded() {
        synchronized (canvas()) {
            Actor ball = sweep();
            ball.state = 3;
            // Item 4 shields the ball: the deadly block (13) just goes to state 4, the ball keeps
            // moving and no burst (type 8) appears anywhere.
            put("activeItem", 4);
            Assert.assertEquals(4, touch(block(13)).state);
            Assert.assertEquals(3, ball.state);
            Assert.assertNull(find(8, -1, -1, 0));

            put("activeItem", 0);
            touch(block(13));
            // Unshielded, the ball goes to state 11 and a burst appears; the life is only taken
            // once the burst's animation has ended.
            Assert.assertEquals(11, ball.state);
            Actor burst = find(8, -1, -1, 0);
            tick(now + 20);
            Assert.assertEquals(3, GameLevel.coinCount);
            burst.animEnded = true;
            tick(now + 20);
            // The life is taken once, the ball waits (state 2) at startX and startY, and a further
            // tick takes no more lives.
            Assert.assertEquals(2, GameLevel.coinCount);
            Assert.assertEquals(2, ball.state);
            Assert.assertEquals(num("startX"), ball.x);
            Assert.assertEquals(num("startY"), ball.y);
            tick(now + 20);
            Assert.assertEquals(2, GameLevel.coinCount);
        }
    }

    @Test
    public void e_colourChangersAndTeleports() {
        synchronized (canvas()) {
            Actor ball = sweep();
            // Block 16 starts a colour change held in companionActor; the ball keeps colour 0
            // until that animation ends and then takes colour 2.
            Assert.assertEquals(4, touch(block(16)).state);
            Actor change = (Actor) get(stage(), "companionActor");
            Assert.assertEquals(0, ball.subtype);
            change.animEnded = true;
            tick(now + 20);
            Assert.assertEquals(2, ball.subtype);
            touch(block(16));
            Assert.assertNull(get(stage(), "companionActor"));

            // The level has no block 11 of its own, so the two placed here form the only pair.
            Assert.assertNull(find(1, 11, -1, 0));
            Actor from = block(11);
            Actor to = add(1, 11, FAR + 48, FAR + 36, 2);
            ball.state = 3;
            touch(from);
            // Touching one teleport makes the ball wait (state 10); after 200 ms a flash (type 7)
            // appears 6 to the right and below the other end, and when it ends the ball moves on
            // from there.
            Assert.assertEquals(10, ball.state);
            tick(now + 200);
            find(7, -1, to.x + 6, to.y + 6).animEnded = true;
            tick(now + 20);
            Assert.assertEquals(3, ball.state);
            Assert.assertEquals(to.x + 6, ball.x);
            Assert.assertEquals(to.y + 6, ball.y);
            // Touching the arrival teleport does not send the ball back: it stays in state 3.
            touch(to);
            Assert.assertEquals(3, ball.state);
        }
    }

    private static Actor pick(int subtype) {
        Actor ball = GameLevel.player;
        // The pickup is placed half a tile up and left of the ball, and resolveCollisions is left
        // to find the overlap.
        Actor p = add(9, subtype, ball.x - GameLevel.halfTileSize, ball.y - GameLevel.halfTileSize, 2);
        run("resolveCollisions", null);
        return p;
    }

    @Test
    public void f_pickups() {
        synchronized (canvas()) {
            Actor ball = sweep();
            ball.x = FAR;
            ball.y = FAR;
            ball.state = 3;
            // Pickup 0 breaks (state 14) and adds a life: 3 becomes 4.
            Assert.assertEquals(14, pick(0).state);
            Assert.assertEquals(4, GameLevel.coinCount);

            pick(1);
            Assert.assertEquals(1, num("activeItem"));
            // Pickup 1 sets item 1 with speed 3800, and pickup 7 replaces it with item 2 at speed
            // 1000; 10001 ms later the item is gone and the speed is back to 1600, the level's
            // moveSpeed.
            Assert.assertEquals(3800, ball.speedScale);
            pick(7);
            Assert.assertEquals(2, num("activeItem"));
            Assert.assertEquals(1000, ball.speedScale);
            put("currentTime", now += 10001);
            run("updateActiveItem", null);
            Assert.assertEquals(0, num("activeItem"));
            Assert.assertEquals(1600, ball.speedScale);

            int kill = num("killScore");
            pick(4);
            Assert.assertNull(find(9, 4, FAR - 6, FAR - 6));
            // Pickup 4 is taken away at once and adds 100 to killScore.
            Assert.assertEquals(kill + 100, num("killScore"));

            put("phaseStartTime", now - 60000);
            pick(8);
            // Pickup 8 gives back 37500 ms of level time: 60000 ms spent becomes 22500; a second
            // one leaves the start at now, so no more than the time spent is given back.
            Assert.assertEquals(60000 - 37500, now - num("phaseStartTime"));
            pick(8);
            Assert.assertEquals(now, num("phaseStartTime"));

            pick(5);
            Assert.assertEquals(3, num("activeItem"));
            ball.subtype = 5;
            Actor mine = block(5);
            // With item 3 pickup 11 leaves the ball's own-colour block in state 2; with item 5 it
            // breaks it (14).
            pick(11);
            Assert.assertEquals(2, mine.state);
            pick(10);
            Assert.assertEquals(5, num("activeItem"));
            pick(11);
            Assert.assertEquals(14, mine.state);

            // Pickup 9 sets item 4, the shield from the d_ test: pickup 6 then leaves the ball
            // moving, while without the shield it costs the ball (state 11) and starts a burst.
            pick(9);
            Assert.assertEquals(4, num("activeItem"));
            pick(6);
            Assert.assertEquals(3, ball.state);
            put("activeItem", 0);
            pick(6);
            Assert.assertEquals(11, ball.state);
            Assert.assertNotNull(find(8, -1, FAR, FAR));
        }
    }

    @Test
    public void g_ballMovesUpAndDownAndTurnsAtTheEdges() {
        Actor a = new Actor((byte) 0);
        a.y = 100;
        a.startMove(1000, 1, 1600, 100);
        // Movement is linear in time: moving down (1) for 1600 ms shifts 100, so at 2600 y = 200
        // and at 1800 (800 ms) y = 150; moving up at 1000 ms for 800 ms shifts 80, from 100 to 20.
        a.updateMotion(2600, 1000, 1600, 100);
        Assert.assertEquals(200, a.y);
        a.updateMotion(1800, 1000, 1600, 100);
        Assert.assertEquals(150, a.y);
        a.y = 100;
        a.startMove(1000, 0, 1000, 100);
        a.updateMotion(1800, 1000, 1000, 100);
        Assert.assertEquals(20, a.y);

        synchronized (canvas()) {
            Actor ball = sweep();
            int top = num("playTop");
            int bottom = top + num("barHeight");
            ball.state = 3;
            ball.y = top + 20;
            ball.startMove(now, 0, 1600, 100);
            // The ball is 20 below the top but would move 100, so it is clamped to top - hitBox.y
            // in state 5; on the next tick it turns down (side 1) and trackTime is set.
            tick(now + 1600);
            Assert.assertEquals(5, ball.state);
            Assert.assertEquals(top - ball.hitBox.y, ball.y);
            tick(now + 20);
            Assert.assertEquals(1, ball.side);
            Assert.assertTrue(ball.trackTime > 0);

            ball.y = bottom - 20;
            ball.startMove(now, 1, 1600, 100);
            // At the bottom the same clamp gives bottom - hitBox.h - hitBox.y in state 6, and the
            // ball then turns up (side 0).
            tick(now + 1600);
            Assert.assertEquals(6, ball.state);
            Assert.assertEquals(bottom - ball.hitBox.h - ball.hitBox.y, ball.y);
            tick(now + 20);
            Assert.assertEquals(0, ball.side);
        }
    }

    @Test
    public void h_timeOutOrNoLivesAsksToTryAgain() {
        synchronized (canvas()) {
            sweep();
            // The limit at index 0 is reached, not exceeded, on the second tick: with elapsed time
            // one short of it there is no pop-up (-1), and at exactly the limit pop-up 8 opens.
            put("phaseStartTime", now - GameLevel.LEVEL_TIME_LIMITS[0] + 1);
            tick(now);
            Assert.assertEquals(-1, popupKind());
            tick(now + 1);
            Assert.assertEquals(8, popupKind());
            GameCanvas.popup = null;
            sweep();
            // No lives left opens the same pop-up 8.
            GameLevel.coinCount = 0;
            tick(now + 1);
            Assert.assertEquals(8, popupKind());
        }
    }

    @Test
    public void i_exitOpensOnceColoursAreGoneThenSummary() {
        synchronized (canvas()) {
            Actor ball = sweep();
            ball.state = 3;
            put("enemyCount", 1);
            // While colour blocks remain (enemyCount 1) the exit only goes to state 4 and the ball
            // moves on.
            Actor exit = touch(block(12));
            Assert.assertEquals(4, exit.state);
            Assert.assertEquals(3, ball.state);
            put("enemyCount", 0);
            touch(exit);
            // With none left the ball waits on the exit, 6 to the right of it, and the level is
            // only cleared when the flash there ends.
            Assert.assertEquals(10, ball.state);
            Assert.assertEquals(exit.x + 6, ball.x);
            Assert.assertFalse(stage().levelClear);

            find(7, -1, exit.x + 6, exit.y + 6).animEnded = true;
            put("killScore", 120);
            put("bonusScore", 80);
            // Half the time limit is used by the time of the tick, and the summary shows 100 as
            // the time bonus: 1000 + 120 + 100 + 80 = 1300, and the two lives become
            // savedCoinCount.
            put("phaseStartTime", now + 20 - GameLevel.LEVEL_TIME_LIMITS[0] / 2);
            GameCanvas.score = 1000;
            GameLevel.coinCount = 2;
            tick(now + 20);
            Assert.assertTrue(stage().levelClear);
            Assert.assertEquals(1300, GameCanvas.score);
            Assert.assertEquals(2, GameLevel.savedCoinCount);
        }
        String[] lines = (String[]) get(popup(11), "lines");
        // Level index 0 shows as 1; kill score, time bonus, bonus and their sum are padded to five
        // digits, and the total to six.
        String[] expected = {Strings.getString(42) + " 1", "00120", "00100", "00080", "00300", " ",
                Strings.getString(43) + ":", "001300 "};
        for (int i = 0; i < expected.length; i++) {
            Assert.assertEquals(expected[i], lines[i]);
        }
    }
}
