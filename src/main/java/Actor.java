// One thing on the board, of a type: 0 player ball, 1 block, 2 coin bits, 3 shot, 4 spawner and
// sparks, 5 colour change, 6 coin, 7 teleport/exit flash, 8 burst, 9 pickup, 10 active-item aura,
// 11 homing bolt, 12/13/14/17 bosses, 15 falling shot, 16 score drop, 18 boss satellite.
// The live ones form a list from head that GameLevel's update and paint loops walk.
public final class Actor {
    public static Actor head;
    public Actor next;

    // SPRITE_NAMES[type][phase]: the animation's name in the file spriteId() names
    private static final short[] ANIMATIONS = {24, 180, 80, 3, 5, 6, 1, 2, 1, 14, 5, 1, 24, 6, 24, 2, 4, 8, 9};
    /**
     * Indexed by type, so type must be 0..18; a row's length is the number of phases that type
     * has.
     */
    public static final int[][] SPRITE_NAMES = new int[ANIMATIONS.length][];

    static {
        for (int t = 0; t < SPRITE_NAMES.length; t++) {
            SPRITE_NAMES[t] = new int[ANIMATIONS[t]];
            for (int i = 0; i < SPRITE_NAMES[t].length; i++) {
                // Each name is type * 1000 + phase; type 3, phase 2 gives 3002. Names stay
                // distinct while no type has 1000 phases or more (the most here is 180).
                SPRITE_NAMES[t][i] = t * 1000 + i;
            }
        }
    }

    public byte type;
    public int x;
    public int y;
    public int subtype;
    public byte state;
    public byte dir;
    public int side;
    public Bounds hitBox;
    public int[] offsets;
    public int[] track;
    public int[] yTrack;
    public int timer;
    public int nextFire;
    public int moveTime;
    public int lives;
    public int maxLives;
    public int shots;
    public int step;
    public Actor owner;
    public boolean hitFlag;
    public int startX;
    public int endX;
    public int startY;
    public int endY;
    public boolean flipped;
    public int offsetX;
    public int offsetY;

    public int phase;
    public int animStart;
    public boolean looping;
    public boolean animEnded;

    // vertical motion from originY: trackTime is its speed (ms per 100 px), 0 when stopped
    public int trackStart;
    public int trackTime;
    public int speedScale;
    public int easing;
    private int originY;

    // the wait of a bounced or dying block, counted down to 0 by tick; -1 when not waiting
    public int pause = -1;
    private int pauseEnd;

    public Actor(byte type) {
        this.type = type;
    }

    // a tile-sized hit box unless one was set before
    public final void init() {
        if (hitBox == null) {
            hitBox = new Bounds(0, 0, GameLevel.tileSize, GameLevel.tileSize);
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
        hitBox = new Bounds(x, y, w, h);
    }

    public final int spriteId() {
        switch (type) {
            case 16:
                return 1;
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
                return 3;
            default:
                return 2;
        }
    }

    public final void setAnim(int anim, int time, boolean loop) {
        phase = anim;
        animStart = time;
        looping = loop;
        animEnded = false;
    }

    public final void activate() {
        // Cleared first so an actor added again does not bring its old followers along with it.
        next = null;
        if (head == null) {
            head = this;
            return;
        }

        // New actors go at the end, so they come last in every walk of the list.
        Actor last = head;
        while (last.next != null) {
            last = last.next;
        }
        last.next = this;
    }

    // takes it out of the list; a walk standing on it goes on from its next
    public final void deactivate(boolean release) {
        if (head == this) {
            head = next;
        } else {
            for (Actor a = head; a != null; a = a.next) {
                if (a.next == this) {
                    a.next = next;
                    break;
                }
            }
        }

        // next is kept even with release, so a walk standing on this actor can still go on.
        if (release) {
            owner = null;
        }
    }

    public final void release() {
        deactivate(true);
    }

    public static final void clearAll() {
        head = null;
    }

    // side 0 up, 1 down; speed: ms per 100 px at easing 100
    public final void startMove(int time, int side, int speed, int easing) {
        this.side = side;
        trackStart = time;
        trackTime = speed;
        speedScale = speed;
        this.easing = easing;
        originY = y;
    }

    // puts y where the motion started at start is at time, earlier times included
    public final void updateMotion(long time, long start, int speedScale, int easing) {
        // At easing 100, speed is the time taken for 100 px: with speed 800, 400 ms gives d = 50.
        // A speedScale of 0 throws ArithmeticException.
        int d = (int) ((time - start) * easing / speedScale);
        y = side == 0 ? originY - d : originY + d;
    }

    public final void updateFrameState() {
        // Only trackTime is cleared; side and originY are kept for the next startMove.
        trackTime = 0;
    }

    public final void tick(int time) {
        // The first tick after resetPause sets the end 150 ms ahead: a tick at 1000 ends at 1150,
        // and a tick at 1100 leaves 50.
        if (pause < 0) {
            pauseEnd = time + 150;
        }
        // pause then stays at 0, not -1, until resetPause is called.
        pause = Math.max(pauseEnd - time, 0);
    }

    public final void resetPause() {
        pause = -1;
    }

    // level object id -> block subtype (0..19)
    public static final int kindFor(int id) {
        // No range check is made: id 100 gives 0 and id 119 gives 19.
        return id - 100;
    }

    // the player's level object id (500) -> its starting colour
    public static final int roleFor(int id) {
        return id - 500;
    }
}
