import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    // glyph order in font.obj: the small set from region 0, the large set right after it
    private static final String CHARS = " !\"'()+,-./0123456789:;?%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f"
            + "\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f"
            + "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f"
            + "\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f"
            + "\u2116\u00ab\u00bb\u2014\u2026";

    public int height;
    private Atlas atlas;
    private int first;
    private int gap;

    // reference: the glyph whose height is the line height; lineSpacing is added to it,
    // charSpacing to the one pixel between glyphs; every caller passes unused as false
    public final void load(Atlas atlas, char reference, byte lineSpacing, byte charSpacing, boolean unused, boolean large) {
        this.atlas = atlas;
        first = large ? CHARS.length() : 0;
        gap = 1 + charSpacing;
        height = glyph(reference).h + lineSpacing;
    }

    // an unknown character takes the place of a space
    private Bounds glyph(char c) {
        int i = CHARS.indexOf(c);
        return atlas.regions[first + (i < 0 ? 0 : i)];
    }

    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += glyph(s.charAt(i)).w + gap;
        }
        return w;
    }

    public final void drawString(Graphics g, int x, int y, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int index = CHARS.indexOf(c);
            if (index > 0) {
                Gfx.drawSprite(g, atlas, first + index, false, x, y);
            }
            x += glyph(c).w + gap;
        }
    }

    // the lines that fit width, broken at spaces; every '\n' starts a new line
    public final String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;

        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);
            while (stringWidth(line) > width) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void drawLines(Graphics g, String[] lines, int x, int y, int width, int height, int first, boolean centred, Object unused) {
        drawSpacedLines(g, lines, x, y, width, height, first, 0, centred, unused);
    }

    // lines from the first one, each spacing pixels below the one before, as many as fit in height
    public final void drawSpacedLines(Graphics g, String[] lines, int x, int y, int width, int height, int first, int spacing, boolean centred, Object unused) {
        for (int i = first; i < lines.length && (i - first + 1) * (this.height + spacing) <= height; i++) {
            int dx = centred ? width - stringWidth(lines[i]) >> 1 : 0;
            drawString(g, x + dx, y + (i - first) * (this.height + spacing), lines[i]);
        }
    }

    // left column at x, right column flush with x + width
    public final void drawColumns(Graphics g, String[] left, String[] right, int x, int y, int width, int height, int first) {
        for (int i = first; i < left.length && (i - first + 1) * this.height <= height; i++) {
            int rowY = y + (i - first) * this.height;
            drawString(g, x, rowY, left[i]);
            drawString(g, x + width - stringWidth(right[i]), rowY, right[i]);
        }
    }

    // a label in its box: centred when it fits, else scrolled by speed pixels a second
    public final void drawScrolling(Graphics g, String s, int time, int speed, boolean centred, boolean loop, int x, int y, int w, int h) {
        int sw = stringWidth(s);

        if (sw <= w) {
            drawString(g, centred ? x + (w - sw >> 1) : x, y, s);
            return;
        }

        int offset = time * speed / 1000;
        if (!loop) {
            offset = Math.min(offset, sw - w);
        } else if ((offset %= sw + w) > sw) {
            // the label comes back in from the right
            offset -= sw + w;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        drawString(g, x - offset, y, s);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
