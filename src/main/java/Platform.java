import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound: named slots played through MIDP 2.0's media API; a device without audio plays nothing.
public final class Platform {
    // addMenuItem's type: the file's extension and content type
    private static final String[] EXTENSIONS = {".wav"};
    private static final String[] CONTENT_TYPES = {"audio/x-wav"};

    private static String[] names;
    private static int[] types;
    private static int[] loops;
    private static Player[] players;
    private static int count;
    private static boolean soundOn;

    public static final void setMenuSize(int n) {
        names = new String[n];
        types = new int[n];
        loops = new int[n];
        players = new Player[n];
        count = 0;
    }

    // loops: how many times it plays, -1 for ever
    public static final void addMenuItem(String name, int type, int loopCount) {
        names[count] = name;
        types[count] = type;
        loops[count++] = loopCount;
    }

    public static final void setSoundOn(boolean on) {
        soundOn = on;
    }

    public static final void playSound(int i) {
        if (!soundOn) {
            return;
        }

        flush();
        try {
            players[i] = Manager.createPlayer(Strings.openResource(names[i] + EXTENSIONS[types[i]]), CONTENT_TYPES[types[i]]);
            players[i].setLoopCount(loops[i]);
            players[i].start();
        } catch (Throwable e) {
            players[i] = null;
        }
    }

    // stops and frees every sound
    public static final void flush() {
        for (int i = 0; i < count; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Throwable e) {
                }
                players[i] = null;
            }
        }
    }
}
