import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Hide and show the game, pause and resume a match, then exit with Yes. */
public class PauseTest {
    @Test
    public void pauseResumeAndExit() throws Exception {
        Emulator.start();
        assertTrue("sound question", Emulator.waitFor(() -> Emulator.state() == 3, 30000));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE); // Yes: sound on
        assertTrue("title", Emulator.waitFor(() -> Emulator.state() == 4, 5000));
        assertTrue("title sound", Emulator.waitFor(() -> Emulator.getInt("activeSoundId") == 0, 5000));
        // Gives the title sound time to start before pauseApp, so the -1 below comes from pausing.
        Emulator.pause(300); // started

        // Minimising the window calls pauseApp, restoring it startApp.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        assertEquals("sound paused when hidden", -1, Emulator.getInt("activeSoundId"));
        Emulator.pause(300);
        // The counter is sampled 500 ms apart; equal values show the game loop does not advance
        // while hidden.
        int frame = Emulator.getInt("frameCounter");
        Emulator.pause(500);
        assertEquals("no frames while hidden", frame, Emulator.getInt("frameCounter"));
        access.startApp();
        assertTrue("sound back", Emulator.waitFor(() -> Emulator.getInt("activeSoundId") == 0, 5000));
        // Not polled: the sound wait above has already given the restored loop time to run frames.
        assertTrue("frames again", Emulator.getInt("frameCounter") > frame);

        Emulator.key(53);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        HighScoreTest.startQuickMatch();
        assertTrue("first line", Emulator.waitFor(() -> Emulator.subState() == 2, 5000));
        Emulator.key(Emulator.FIRE);
        assertTrue("next line", Emulator.waitFor(() -> Emulator.getInt("messageId") == 130, 5000));

        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(() -> Emulator.subState() == 1, 5000));
        assertTrue("sound paused", Emulator.waitFor(() -> Emulator.getInt("activeSoundId") == -1, 5000));
        Emulator.key(Emulator.FIRE); // resume
        assertTrue("resumed", Emulator.waitFor(() -> Emulator.subState() == 2, 5000));
        assertEquals(130, Emulator.getInt("messageId"));
        assertTrue("sound again", Emulator.getInt("activeSoundId") >= 0);

        // Hiding and showing the app mid-match must land on the pause menu rather than resume the
        // line directly.
        access.pauseApp();
        access.startApp();
        assertTrue("pause menu on return", Emulator.waitFor(() -> Emulator.subState() == 1, 5000));
        Emulator.key(Emulator.FIRE);
        assertTrue("resumed again", Emulator.waitFor(() -> Emulator.subState() == 2, 5000));
        assertEquals(130, Emulator.getInt("messageId"));

        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.subState() == 1, 5000));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP); // main menu
        Emulator.key(Emulator.FIRE);
        assertTrue("main menu?", Emulator.waitFor(() -> Emulator.getInt("currentScreen") == 4, 5000));
        // Fire on the confirmation picks No, so the cursor starts there; the Down before the exit
        // confirmation moves it to Yes.
        Emulator.key(Emulator.FIRE); // No
        assertTrue("back to pause", Emulator.waitFor(() -> Emulator.getInt("currentScreen") == 3, 5000));
        assertEquals(9, Emulator.state());
        Emulator.key(Emulator.DOWN); // exit
        Emulator.key(Emulator.FIRE);
        assertTrue("exit?", Emulator.waitFor(() -> Emulator.getInt("currentScreen") == 5, 5000));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The private destroyed flag of MIDlet is read by reflection to see the MIDlet end.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Emulator.key(Emulator.DOWN);
        Emulator.display().keyPressed(Emulator.FIRE); // Yes; the display is gone before a release
        assertTrue("MIDlet ended", Emulator.waitFor(() -> {
            try {
                return destroyed.getBoolean(midlet);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so it is rethrown as an
                // AssertionError that fails the test.
                throw new AssertionError(e);
            }
        }, 5000));
        // After destruction, the static instance field is polled until it clears.
        assertTrue(Emulator.waitFor(() -> Emulator.get("GloftGOBA", "instance") == null, 5000));
    }
}
