import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: from the MIDlet's start through splash, intro, the sound question and the title to the main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() {
        Emulator.start();
        assertTrue("sound question", Emulator.waitFor(() -> Emulator.state() == 3, 30000));
        Emulator.key(Emulator.FIRE);
        assertTrue("title", Emulator.waitFor(() -> Emulator.state() == 4, 5000));
        Emulator.key(53);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        assertEquals("", Emulator.get("GloftGOBA", "message"));
    }
}
