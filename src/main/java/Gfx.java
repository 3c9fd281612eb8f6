/*
 * Loads sprite region tables from .obj files, builds atlases that pair a table with an image,
 * draws single regions, and adjusts the clip of the Graphics last drawn on. loadAtlas reads each
 * table once through loadBundle and caches one Atlas per table and image pair. registerAtlas loads
 * that atlas's image and releaseAtlas drops it; drawSprite draws nothing between the two. The clip
 * helpers act on the Graphics of the latest drawSprite call, so one must come first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Gfx {
    // .obj file name -> Bounds[]
    private static final Hashtable tables = new Hashtable();
    // "table/image" -> Atlas
    private static final Hashtable atlases = new Hashtable();
    /**
     * Set on every drawSprite call; saveClip and setClip read it, so they need a draw to have
     * happened.
     */
    private static Graphics last;

    public static final void loadBundle(String obj) {
        if (tables.containsKey(obj)) {
            return;
        }

        DataInputStream stream = Strings.openResource(obj);
        try {
            // Layout: a region count, then x, y, w and h for each region, all in swapped byte
            // order.
            Bounds[] regions = new Bounds[Strings.readSwappedInt(stream)];
            for (int i = 0; i < regions.length; i++) {
                regions[i] = new Bounds(
                        Strings.readSwappedShort(stream),
                        Strings.readSwappedShort(stream),
                        Strings.readSwappedShort(stream),
                        Strings.readSwappedShort(stream));
            }
            // The table is cached only after the whole read succeeds, so a failed read leaves no
            // partial entry.
            tables.put(obj, regions);
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(obj + ": " + e);
        }
    }

    public static final Atlas loadAtlas(String obj, String image) {
        // Two images over one table get separate atlases but share the same Bounds array.
        String key = obj + '/' + image;
        Atlas atlas = (Atlas) atlases.get(key);

        if (atlas == null) {
            loadBundle(obj);
            atlas = new Atlas((Bounds[]) tables.get(obj), image);
            atlases.put(key, atlas);
        }

        return atlas;
    }

    public static final void registerAtlas(Atlas atlas) {
        // The image is read only while unset, so registering twice reads it once.
        if (atlas.image == null) {
            atlas.image = loadImage(atlas.imageName);
        }
    }

    public static final void releaseAtlas(Atlas atlas) {
        atlas.image = null;
    }

    public static final Image loadImage(String name) {
        DataInputStream stream = Strings.openResource(name);
        try {
            Image image = Image.createImage(stream);
            stream.close();
            return image;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static final Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    // draws region index of the atlas with its top-left corner at x, y; nothing while the image is released
    public static final void drawSprite(Graphics g, Atlas atlas, int index, boolean mirror, int x, int y) {
        // This is recorded before the image check, so clip helpers work even when the atlas is
        // released.
        last = g;
        if (atlas.image == null) {
            return;
        }

        Bounds r = atlas.regions[index];
        // TRANS_MIRROR flips the region within its own box, and its top-left corner stays at x, y.
        g.drawRegion(atlas.image, r.x, r.y, r.w, r.h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final Bounds saveClip() {
        return new Bounds(last.getClipX(), last.getClipY(), last.getClipWidth(), last.getClipHeight());
    }

    public static final void setClip(int x, int y, int w, int h) {
        last.setClip(x, y, w, h);
    }

    public static final void restoreClip(Bounds b) {
        setClip(b.x, b.y, b.w, b.h);
    }
}
