/**
 * A mutable rectangle holding a position x, y and a size w, h.
 */
public final class Bounds {
    public int x;
    public int y;
    public int w;
    public int h;

    public Bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
