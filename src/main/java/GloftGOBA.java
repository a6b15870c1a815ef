import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static references let other classes reach the MIDlet and its one canvas; destroyApp clears both.
 */
public class GloftGOBA extends MIDlet {
    public static GloftGOBA instance = null;
    public static GameCanvas screen = null;
    static String message = "";

    public void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.showNotify();
        }
    }

    public void pauseApp() {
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
