/*
 * Reads every layer of a level file into static arrays in open, then serves them by index: select
 * copies one layer's size into mapWidth and mapHeight, and readLayer returns its rows. After
 * reset, count, select and readLayer fail until open runs again.
 */
import java.io.DataInputStream;
import java.io.IOException;

// The level file (.dmp2) that GameLevel reads: layers of {x, y, objectId} rows, the board's size in pixels.
public final class SaveFile {
    public static short mapWidth;
    public static short mapHeight;
    private static short[] sizes;
    private static int[][][] layers;
    // the time the file was opened, as GameLevel writes it
    private static long written;

    public static final void open(String name) throws IOException {
        DataInputStream in = Strings.openResource(name);
        layers = new int[Strings.readSwappedInt(in)][][];
        // Width then height for each layer, so layer 2's size sits at indices 4 and 5.
        sizes = new short[layers.length * 2];

        for (int layer = 0; layer < layers.length; layer++) {
            sizes[layer * 2] = Strings.readSwappedShort(in);
            sizes[layer * 2 + 1] = Strings.readSwappedShort(in);
            layers[layer] = new int[Strings.readSwappedInt(in)][3];
            for (int e = 0; e < layers[layer].length; e++) {
                for (int i = 0; i < 3; i++) {
                    // Each short is sign-extended to int, so negative values stay negative.
                    layers[layer][e][i] = Strings.readSwappedShort(in);
                }
            }
        }
        in.close();
    }

    public static final void write(long value) {
        written = value;
    }

    public static final int count() {
        return layers.length;
    }

    public static final void select(int layer) {
        mapWidth = sizes[layer * 2];
        mapHeight = sizes[layer * 2 + 1];
    }

    public static final int[][] readLayer(int layer) {
        return layers[layer];
    }

    public static final void reset() {
        layers = null;
        sizes = null;
    }
}
