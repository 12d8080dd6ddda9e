/*
 * Bridges the MIDP lifecycle to the game: startApp shows GameCanvas.instance and starts its
 * thread, and exitApp lets the game end the MIDlet itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It shows the canvas and starts its loop, and the loop ends the
 * MIDlet through exitApp.
 */
public final class MILEENTRY extends MIDlet {
    /**
     * Kept static so that exitApp can reach the running MIDlet from outside it.
     */
    private static MILEENTRY midlet;

    public MILEENTRY() {
        MILEENTRY.midlet = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    public static void exitApp() {
        MILEENTRY.midlet.notifyDestroyed();
    }
}
