import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// One animation of an .anm3 file; the statics hold the files loaded (a file id is its index in FILES).
public final class SpriteRenderer {
    private static final String[] FILES = {"interface.anm3", "number.anm3", "sprites.anm3", "boss.anm3"};
    // per file: animation name -> SpriteRenderer, null while not loaded
    private static final Hashtable[] files = new Hashtable[FILES.length];

    // when this animation was first drawn, -1 before
    public int startedAt = -1;
    private Atlas[] atlases;
    // per frame: how long it shows, its parts (atlas, region, dx, dy) and its named points
    private int[] times;
    private short[][] parts;
    private String[][] pointNames;
    private short[][] points;

    private static int fileId(String file) {
        int id = FILES.length - 1;
        while (id > 0 && !FILES[id].equals(file)) {
            id--;
        }
        return id;
    }

    public static final void load(String file) {
        int id = fileId(file);
        if (files[id] != null) {
            return;
        }

        DataInputStream in = Strings.openResource(file);
        try {
            Atlas[] atlases = new Atlas[Strings.readSwappedInt(in)];
            for (int i = 0; i < atlases.length; i++) {
                atlases[i] = Gfx.loadAtlas(Strings.readString(in), Strings.readString(in));
                Gfx.registerAtlas(atlases[i]);
            }

            Hashtable animations = new Hashtable();
            for (int n = Strings.readSwappedInt(in); n > 0; n--) {
                SpriteRenderer a = new SpriteRenderer();
                String name = Strings.readString(in);
                int frames = Strings.readSwappedInt(in);
                a.atlases = atlases;
                a.times = new int[frames];
                a.parts = new short[frames][];
                a.pointNames = new String[frames][];
                a.points = new short[frames][];

                for (int f = 0; f < frames; f++) {
                    a.times[f] = Strings.readSwappedShort(in);
                    a.parts[f] = new short[Strings.readSwappedShort(in) * 4];
                    for (int i = 0; i < a.parts[f].length; i++) {
                        a.parts[f][i] = Strings.readSwappedShort(in);
                    }
                    a.pointNames[f] = new String[Strings.readSwappedShort(in)];
                    a.points[f] = new short[a.pointNames[f].length * 2];
                    for (int i = 0; i < a.pointNames[f].length; i++) {
                        a.pointNames[f][i] = Strings.readString(in);
                        a.points[f][i * 2] = Strings.readSwappedShort(in);
                        a.points[f][i * 2 + 1] = Strings.readSwappedShort(in);
                    }
                }
                animations.put(name, a);
            }
            files[id] = animations;
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(file + ": " + e);
        }
    }

    public static final void unload(String file) {
        files[fileId(file)] = null;
    }

    public static final void unloadAll() {
        for (int i = 0; i < files.length; i++) {
            files[i] = null;
        }
    }

    // a file that is not loaded yet is loaded here
    public static final SpriteRenderer open(int fileId, String name) {
        if (files[fileId] == null) {
            load(FILES[fileId]);
        }
        return (SpriteRenderer) files[fileId].get(name);
    }

    // x (xAxis) or y of the named point of a frame, 0 where the frame has none; every caller passes flag as true
    public static final int anchor(SpriteRenderer anim, boolean xAxis, int frame, String name, boolean flag) {
        for (int i = 0; i < anim.pointNames[frame].length; i++) {
            if (anim.pointNames[frame][i].equals(name)) {
                return anim.points[frame][xAxis ? i * 2 : i * 2 + 1];
            }
        }
        return 0;
    }

    public final int duration() {
        int total = 0;
        for (int f = 0; f < times.length; f++) {
            total += times[f];
        }
        return total;
    }

    // Draws the frame shown time - start ms into the animation (start -1: from 0, looping);
    // true once a non-looping animation has ended (its last frame stays drawn). The last flag is
    // true only from GameCanvas' cut-scene states.
    public static final boolean drawFrame(Graphics g, String name, int fileId, boolean mirror, int x, int y, long time, long start, boolean loop, boolean flag) {
        SpriteRenderer a = open(fileId, name);
        if (start < 0) {
            start = 0;
            loop = true;
        }
        if (a.startedAt < 0) {
            a.startedAt = (int) time;
        }

        long elapsed = time - start;
        if (elapsed < 0) {
            return false;
        }

        int total = a.duration();
        boolean ended = !loop && elapsed >= total;
        elapsed = ended ? total - 1 : elapsed % total;
        int f = 0;
        while (elapsed >= a.times[f]) {
            elapsed -= a.times[f++];
        }

        short[] p = a.parts[f];
        for (int i = 0; i < p.length; i += 4) {
            Atlas atlas = a.atlases[p[i]];
            int dx = mirror ? -p[i + 2] - atlas.regions[p[i + 1]].w : p[i + 2];
            Gfx.drawSprite(g, atlas, p[i + 1], mirror, x + dx, y + p[i + 3]);
        }
        return ended;
    }

    public static final boolean drawAnimation(Graphics g, String name, String fileName, boolean mirror, int x, int y, long time, long start, boolean loop, boolean flag) {
        return drawFrame(g, name, fileId(fileName), mirror, x, y, time, start, loop, flag);
    }

    // GameCanvas' cut-scene states (4, 6) play animations of this file
    public static final int getFont() {
        return fileId("number.anm3");
    }

    public static final void prepare(String name, int w, int h) {
        open(getFont(), name).startedAt = -1;
    }

    public static final void releaseAnimations() {
        unload(FILES[getFont()]);
    }
}
