/*
 * Forwards the MIDlet lifecycle to GameCanvas's static pause and stop calls.
 */
import javax.microedition.midlet.MIDlet;

// The start: runs GameCanvas on its own thread.
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on each resume, so this check keeps a single canvas and thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
