/*
 * Draws a one-line selector that shows one label from a fixed list between two end-cap sprites
 * from a shared interface atlas, and slides the text sideways for 400 ms when the choice changes.
 * load() must run before any instance is built or measured, because the constructor and getHeight
 * read atlas regions. unload() drops the atlas for all instances. advance() moves the index and
 * stamps the start time, and draw() derives the slide offset from that stamp, so both must be
 * given times from the same clock.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollSelector {

    private static Atlas resources;

    private String[] labels;
    private int[] values;
    public int slot;
    private int totalWidth;

    private int current;
    private int previous;
    private FontRenderer painter;
    private int textY;
    private int animStart;
    private boolean animForward;
    private int itemWidth;

    public ScrollSelector(int slot, String[] labels_, int[] values_, int totalWidth_, FontRenderer painter_) {
        labels = new String[labels_.length];
        System.arraycopy(labels_, 0, labels, 0, labels_.length);
        values = new int[values_.length];
        System.arraycopy(values_, 0, values, 0, values_.length);
        this.slot = slot;
        totalWidth = totalWidth_;
        // The text area is the total width minus the left cap's width, reserved on both sides.
        itemWidth = totalWidth - (resources.regions[12].w << 1);
        painter = painter_;
        // textY centers the font in the middle tile: (tileHeight - fontHeight) / 2.
        textY = resources.regions[13].h;
        textY -= painter.height;
        textY >>= 1;
        animStart = -1;
    }

    public final void draw(Graphics g, int x, int y, int timeMs) {
        int baseX = x + ((totalWidth - itemWidth) >> 1);
        // text position, shifted while the slide animation runs
        int textX = baseX;
        int span = (totalWidth * 3) >> 1;
        int pixelOffset = 0;
        int idx = current;

        if (animStart >= 0 && timeMs - animStart > 400) {
            animStart = -1;
        }

        // The slide covers 2*span pixels in 400 ms. With totalWidth 100, span is 150. At 100 ms
        // the percent is 25 and elapsedFx is 75, so the previous label is shifted 75 px, to the
        // left when moving forward. At 300 ms elapsedFx is 225, so the offset becomes -75 and the
        // new label is 75 px from its place on the opposite side.
        if (animStart >= 0) {
            int elapsedFx = MathTables.divideFixed(timeMs - animStart, 400);
            elapsedFx = MathTables.multiplyFixed(span << 1, elapsedFx);
            int dir = animForward ? -1 : 1;
            if (elapsedFx > span) {
                pixelOffset = elapsedFx - (span << 1);
                textX += dir * pixelOffset;
            } else {
                pixelOffset = elapsedFx;
                textX += dir * pixelOffset;
                idx = previous;
            }
        }

        Gfx.drawSprite(g, resources, 12, false, x, y);
        Gfx.drawSprite(g, resources, 14, false, baseX + itemWidth, y);
        ListMenu.drawTiledRow(g, resources, baseX, baseX + itemWidth, y, 13);

        // The sprites centered inside the caps are drawn only while idle.
        if (animStart < 0) {
            Gfx.drawSprite(
                    g,
                    resources,
                    18,
                    false,
                    x + (resources.regions[12].w - resources.regions[18].w >> 1),
                    y + (resources.regions[12].h - resources.regions[18].h >> 1)
            );
            Gfx.drawSprite(
                    g,
                    resources,
                    17,
                    false,
                    baseX + itemWidth + (resources.regions[14].w - resources.regions[17].w >> 1),
                    y + (resources.regions[14].h - resources.regions[17].h >> 1)
            );
        }

        if (animStart >= 0) {
            // During the slide the text is clipped to the middle tile so it stays off the caps,
            // and the old clip is restored before the early return.
            Bounds saved = Gfx.saveClip();
            Gfx.setClip(baseX, y, itemWidth, resources.regions[13].h);
            painter.drawString(g, textX, y + textY, labels[idx]);
            Gfx.restoreClip(saved);
            return;
        }

        painter.drawScrolling(g, labels[idx], timeMs, 20, true, true, textX, y + textY, itemWidth, painter.height);
    }

    public final int advance(boolean forward, int timeMs) {
        // A request made while a slide is running is ignored but still returns the current value.
        // Otherwise the index wraps at both ends.
        if (animStart < 0) {
            previous = current;
            if (forward) {
                current++;
                if (current == labels.length) current = 0;
            }
            if (!forward) {
                current--;
                if (current < 0) current = labels.length - 1;
            }

            animStart = timeMs;
            animForward = forward;
        }

        return values[current];
    }

    public final int getValue() {
        return values[current];
    }

    public static int getHeight() {
        return resources.regions[13].h;
    }

    public static final void load() {
        if (resources == null) {
            resources = Gfx.loadAtlas("interface.obj", "interface.png");
            Gfx.registerAtlas(resources);
        }
    }

    public static final void unload() {
        if (resources != null) {
            Gfx.releaseAtlas(resources);
            resources = null;
        }
    }
}
