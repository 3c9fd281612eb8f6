/*
 * Holds the rectangles of one image's sprites and the name its image is later loaded from.
 */
import javax.microedition.lcdui.Image;

public final class Atlas {
    public Bounds[] regions;
    // null until Gfx.registerAtlas loads it
    public Image image;
    String imageName;

    Atlas(Bounds[] regions, String imageName) {
        this.regions = regions;
        this.imageName = imageName;
    }
}
