import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign from the main menu, played with keys. The tests share one running
 * game and run in name order: a (level 1 won), b (result branches), c (unlock sequence, last level).
 * Matches are ended with the game's own key sequences '# 2 3 7 9' (win) and '# 3 3 7 9' (loss).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    /**
     * Runs once for the class. Later tests pick up at level select in the same game.
     */
    @BeforeClass
    public static void toLevelSelect() {
        Emulator.toMainMenu();
        campaign();
    }

    /** Main menu → Campaign → type a name and confirm it → level select. */
    static void campaign() {
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        Emulator.key(Emulator.FIRE);
        assertTrue("name entry", Emulator.waitFor(() -> Emulator.state() == 6, 5000));
        // Key code 50 is '2', which types a one-letter name.
        Emulator.key(50);
        // Left soft is pressed again until level select shows, since confirming may take more than
        // one press.
        press(Emulator.LEFT_SOFT, () -> Emulator.state() == 12, "level select");
    }

    /**
     * Presses the key only while the state is not reached yet, so a screen that already moved on
     * gets no extra press. Fails after 30 s.
     */
    static void press(int key, BooleanSupplier done, String what) {
        assertTrue(what, Emulator.waitFor(() -> {
            if (!done.getAsBoolean()) {
                Emulator.key(key);
            }
            return done.getAsBoolean();
        }, 30000));
    }

    /** Confirms the level under the cursor, plays into the match, ends it with '# digit 3 7 9'. */
    static void play(int digit, int resultState) {
        Emulator.key(Emulator.FIRE);
        match(digit, resultState);
    }

    static void match(int digit, int resultState) {
        assertTrue("opponents", Emulator.waitFor(() -> Emulator.state() == 8, 20000));
        press(Emulator.FIRE, () -> Emulator.state() == 9, "match");
        // MIDP digit key codes: 35 is '#', 51 '3', 55 '7', 57 '9'. Digit 50 ('2') wins and 51
        // ('3') loses.
        for (int k : new int[] {35, digit, 51, 55, 57}) {
            Emulator.key(k);
        }
        assertTrue("match ended", Emulator.waitFor(() -> Emulator.subState() == 25, 3000));
        press(Emulator.FIRE, () -> Emulator.state() == resultState, "result " + resultState);
    }

    /**
     * The class is loaded through the MIDlet's loader. A GameCanvas from the test's own loader
     * would be a different class.
     */
    static void setInt(String name, int value) throws Exception {
        java.lang.reflect.Field f = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @Test
    public void a_winningALevelUnlocksTheNextAndSavesItInRecord1() throws Exception {
        assertEquals(0, Emulator.getInt("maxUnlockedLevel"));
        Emulator.key(Emulator.DOWN); // only level 1 is open: the cursor stays on it
        assertEquals(0, Emulator.getInt("cursorIndex"));
        play(50, 13);
        assertEquals(1, Emulator.getInt("maxUnlockedLevel"));
        // Key 5 leaves the result screen for level select.
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> Emulator.state() == 12, 5000));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        setInt("maxUnlockedLevel", 0); // forget it, so that only record 1 can bring it back
        campaign();
        assertEquals(1, Emulator.getInt("maxUnlockedLevel"));
        assertEquals("opens on the highest unlocked level", 1, Emulator.getInt("cursorIndex"));
        // '# 2 3 7 9' saved its score (win line of balls 5-9: $102,500) in the same record
        assertEquals(102500, ((int[]) Emulator.get("HighScoreScreen", "campaignScores"))[0]);
    }

    @Test
    public void b_lossAsksToTryAgainAndAReplayedWinUnlocksNothing() {
        // The cursor opened on level 2. UP returns to level 1 for the loss.
        Emulator.key(Emulator.UP);
        play(51, 14);
        Emulator.key(Emulator.FIRE); // Yes replays level 1
        match(51, 14);
        // A replay after a loss stays on the same level.
        assertEquals(0, Emulator.getInt("currentLevel"));
        // The try-again question starts on Yes, and UP moves to No.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE); // No
        assertTrue("level select", Emulator.waitFor(() -> Emulator.state() == 12, 5000));
        Emulator.key(Emulator.UP);
        // A win on the already won level 1 ends in state 16, not 13, and unlocks nothing.
        play(50, 16);
        assertEquals(1, Emulator.getInt("maxUnlockedLevel"));
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> Emulator.state() == 12, 5000));
    }

    @Test
    public void c_unlockSequenceOpensEveryLevel() {
        // '# 1 3 7 9' typed at level select opens every level.
        for (int k : new int[] {35, 49, 51, 55, 57}) {
            Emulator.key(k);
        }
        // 10 is the index of level 11, the last one.
        assertTrue("all open", Emulator.waitFor(() -> Emulator.getInt("maxUnlockedLevel") == 10, 2000));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP); // wraps past level 1 to level 11
        assertEquals(10, Emulator.getInt("cursorIndex"));
        // Winning the last level leads to state 15, and FIRE goes on from there to the main menu.
        play(50, 15);
        press(Emulator.FIRE, () -> Emulator.state() == 5, "main menu");
    }
}
