import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From the MIDlet's start through splash, intro, the sound question and the title to the main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() {
        Emulator.toMainMenu();
        // The MIDlet's message field must still be empty after the run to the main menu.
        assertEquals("", Emulator.get("GloftGOBA", "message"));
    }
}
