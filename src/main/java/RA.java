import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RA extends MIDlet {

    /**
     * Set on construction. The exit test compares the current MIDlet with it.
     */
    static RA midlet;

    private GameCanvas canvas;

    public RA() {
        midlet = this;
    }

    // The canvas is made once; a start after a pause shows the same one again.
    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.initActors();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
    }

    // Ends the frame pump, then the MIDlet
    protected final void destroyApp(boolean unconditional) {
        GameCanvas.exitRequested = true;
        notifyDestroyed();
    }
}
