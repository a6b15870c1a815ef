import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless runner, as the README's start command
 * does, presses keys and taps as a player would, and reads the running game's static fields.
 * Surefire gives each test class a JVM of its own, so each class plays from a fresh start.
 */
final class Emulator {
    /**
     * Key codes this device sends for arrows, fire and soft keys. Digit keys are sent as their
     * character codes, 50 for '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * All reflective reads go through this loader, because the same class names loaded elsewhere
     * are different classes.
     */
    private static ClassLoader game;

    static void start() {
        // A 240 x 260 resizable screen, so tap coordinates refer to it.
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "260",
                "GloftGOBA", "--propertiesjad", "GloftGOBA.jad"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game, answers No to the sound question and passes the title with 5. */
    static void toMainMenu() {
        start();
        org.junit.Assert.assertTrue("sound question", waitFor(() -> state() == 3, 30000));
        key(FIRE);
        org.junit.Assert.assertTrue("title", waitFor(() -> state() == 4, 5000));
        key(53);
        org.junit.Assert.assertTrue("main menu", waitFor(() -> state() == 5, 5000));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Press and release are each followed by 150 ms so the game loop sees both. One key call takes
     * about 300 ms.
     */
    static void key(int code) {
        display().keyPressed(code);
        pause(150);
        display().keyReleased(code);
        pause(150);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(150);
        display().pointerReleased(x, y);
        pause(150);
    }

    static Object get(String className, String name) {
        try {
            Field f = game.loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            // A null receiver reads a static field.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get("GameCanvas", name);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** The outer screen state, stateStack[stateIndex]. */
    static int state() {
        return Array.getInt(get("stateStack"), getInt("stateIndex"));
    }

    /** The in-match state, matchStateStack[matchStateIndex], or -1 with none. */
    static int subState() {
        int top = getInt("matchStateIndex");
        return top < 0 ? -1 : Array.getInt(get("matchStateStack"), top);
    }

    /**
     * Polls every 50 ms and checks once more after the deadline. Returns false on timeout and
     * never throws.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(50);
        }
        return condition.getAsBoolean();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
