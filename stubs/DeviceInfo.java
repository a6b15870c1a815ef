import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the external "more games" promotion component, an advertising service that the
 * game reached through main-menu items 5 and 6 (state 21). That component is not rebuilt. This
 * class keeps only the members the game calls. It reports itself available, so the menu lists
 * items 5 and 6. Opened, it draws a plain screen with the text it was opened with, and it is done
 * on select (action code 25), on back (26) or on a tap.
 */
public class DeviceInfo {
    /** Touch presses and drags in state 21 are forwarded only while this is set; releases always are. */
    public static boolean touchEnabled = false;
    /** Set by the canvas while a finger drags. */
    public static boolean dragging = false;

    private static int width = 240;
    private static int height = 260;
    private static String text = "";
    private static boolean tapped = false;

    public static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    /** True: the menu lists item 5. */
    public static boolean hasSavedName() {
        return true;
    }

    /** True: the menu lists item 6. */
    public static boolean hasTouch() {
        return true;
    }

    /** True: item 6 shows no "new" badge. */
    public static boolean isAvailable() {
        return true;
    }

    public static void open(String message, int language) {
        text = message == null ? "" : message;
        tapped = false;
    }

    public static void reopen(String message, int language) {
        open(message, language);
    }

    /** Action codes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none. True when done. */
    public static boolean handleKey(int code) {
        if (code == 25 || code == 26 || tapped) {
            tapped = false;
            return true;
        }
        return false;
    }

    public static void onTouch(int x, int y) {
        tapped = true;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.drawString(text, width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
