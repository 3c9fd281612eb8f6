/**
 * Integer-only math helpers: a linear congruential random generator whose static seed is mixed
 * with the clock and advanced on every call, sine and cosine over whole degrees read from a
 * quarter-wave table where 1024 means 1.0, and rounding multiply and divide helpers that work at a
 * scale of 100 rather than 1024.
 */
public final class MathTables {
    private static long seed = 0L;

    // fixed-point (1024 = 1.0) sine table, 0..90 degrees in 1-degree steps
    private static final int[] sineTable = {
            0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178,
            195, 213, 230, 248, 265, 283, 299, 316, 334, 350,
            367, 384, 400, 417, 433, 448, 465, 480, 497, 512,
            527, 543, 558, 572, 588, 602, 616, 630, 644, 658,
            672, 685, 698, 712, 724, 736, 748, 761, 773, 784,
            796, 807, 818, 828, 839, 849, 859, 868, 877, 887,
            896, 904, 912, 920, 928, 936, 943, 949, 956, 962,
            969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008,
            1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024
    };

    public static final int randomInt(int bound) {
        return randomInt(bound, System.currentTimeMillis());
    }

    private static int randomInt(int bound, long time) {
        if (bound <= 0) {
            return 0;
        }
        long r = seed;
        r = r + time;
        r = r * 214013L + 2531011L;
        seed = r;
        // The low 16 bits are dropped before reducing, and a negative remainder is negated, so
        // results stay in 0..bound-1. A bound of 0 or less returns 0 and leaves seed untouched.
        r = r >> 16;
        int q = (int) (r % (long) bound);
        if (q < 0) q = -q;
        return q;
    }

    public static final int sin(int deg) {
        int angle = deg;
        if (deg >= 360 || deg <= -360) {
            angle = deg % 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 90) return sineTable[angle];
        // The second quadrant mirrors the first: sin(120) reads entry 60, and 90 lands here to
        // read entry 90, which is 1024.
        if (angle < 180) return sineTable[180 - angle];
        if (angle < 270) return -sineTable[angle - 180];
        return -sineTable[360 - angle];
    }

    public static final int cos(int deg) {
        int angle = deg;
        if (deg >= 360 || deg <= -360) {
            angle = deg % 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 90) return sineTable[90 - angle];
        if (angle < 180) return -sineTable[angle - 90];
        if (angle < 270) return -sineTable[270 - angle];
        return sineTable[angle - 270];
    }

    public static final int multiplyFixed(int a, int b) {
        long product = (long) a * (long) b;
        // The result is a*b/100, rounded half away from zero: 150 and 250 give
        // (3750000+5000)/10000 = 375.
        if (product * 100L >= 0L) product = product * 100L + 5000L;
        else product = product * 100L - 5000L;
        product = product / 10000L;
        return (int) product;
    }

    public static final int divideFixed(int a, int b) {
        // The result is a*100/b, rounded: 100 and 400 give 10000000/400 = 25000, then 25500/1000 =
        // 25.
        long quotient = ((long) a * 100000L) / (long) b;
        if (quotient >= 0L) quotient += 500L;
        else quotient -= 500L;
        quotient /= 1000L;
        return (int) quotient;
    }

    public static final long toFixed(int n) {
        // Shifting by 10 turns 1 into 1024, the scale of the sine table.
        return n << 10;
    }
}
