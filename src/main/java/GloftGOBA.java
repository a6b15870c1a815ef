import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static references let other classes reach the MIDlet, its Display and its one canvas; destroyApp
 * clears the MIDlet and the canvas.
 */
public class GloftGOBA extends MIDlet {
    public static GloftGOBA instance = null;
    public static GameCanvas screen = null;
    static Display display = null;
    static String message = "";

    public void startApp() {
        display = Display.getDisplay(this);
        if (screen == null) {
            instance = this;
            screen = new GameCanvas();
            display.setCurrent(screen);
        } else {
            // Setting the canvas that is already current makes MicroEmulator send it a late
            // hideNotify, which would stop the game loop after the showNotify below.
            if (display.getCurrent() != screen) {
                display.setCurrent(screen);
            }
            screen.showNotify();
        }
    }

    public void pauseApp() {
        // startApp calls showNotify on the way back, so pausing calls hideNotify.
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
        screen = null;
        instance = null;
    }

    public static void setMessage(String text) {
        message = text;
    }
}
