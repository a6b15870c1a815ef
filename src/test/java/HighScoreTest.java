/*
 * Drives the running game through the emulator to check the high-score screens and the quick-game
 * table kept in record 2. The first test walks both tables from the menu, wins a quick match with
 * '# 2 3 7 9', finds the player "A" on the ranking chart, then clears the table in memory and
 * reads it back from the record. The second test seeds the table directly, inserts two scores and
 * round-trips the result through record 2. Reflection returns the game's own arrays, so the local
 * variables see every later change the game makes to them; the assertions depend on the game
 * changing these arrays in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The high-score tables from the menu, the score list and ranking chart after a match, and their records. */
public class HighScoreTest {
    /**
     * Runs once for the class, so both tests share one game and neither starts fresh.
     */
    @BeforeClass
    public static void toMainMenu() {
        Emulator.toMainMenu();
    }

    @Test
    public void tablesFromTheMenuAndAfterAWonQuickMatch() {
        // Menu item id 7 leads to state 18, the tables screen named in the assertion.
        choose(7);
        assertTrue("tables", Emulator.waitFor(() -> Emulator.state() == 18, 5000));
        // The screen shows one table by pointing names at one of two arrays; == checks which array
        // object it is, not its contents.
        assertTrue("quick table", Emulator.waitFor(() -> hss("names") == hss("quickNames"), 3000));
        Emulator.key(Emulator.RIGHT);
        assertTrue("campaign table", Emulator.waitFor(() -> hss("names") == hss("campaignNames"), 3000));
        Emulator.key(Emulator.LEFT);
        assertTrue("quick table again", Emulator.waitFor(() -> hss("names") == hss("quickNames"), 3000));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("back", Emulator.waitFor(() -> Emulator.state() == 5, 5000));

        startQuickMatch();
        for (int k : new int[] {35, 50, 51, 55, 57}) { // # 2 3 7 9: the match ends as a win
            Emulator.key(k);
        }
        assertTrue("end of match", Emulator.waitFor(() -> Emulator.subState() == 25, 5000));
        // FIRE is pressed up to ten times, half a second apart, until match state 9 is left; the
        // wait below fails if the chart never appears.
        for (int i = 0; i < 10 && Emulator.state() == 9; i++) {
            Emulator.key(Emulator.FIRE);
            Emulator.pause(500);
        }
        assertTrue("ranking chart", Emulator.waitFor(() -> Emulator.state() == 20, 5000));
        // The table may already hold other entries, so the search matches both the name and the
        // amount just won.
        int won = Emulator.getInt("firstAmount");
        int[] scores = (int[]) hss("quickScores");
        String[] names = (String[]) hss("quickNames");
        int place = 0;
        // With no match, place stops at 4 and the assertions fail on the last slot instead of
        // indexing past the five entries.
        while (place < 4 && !(names[place].equals("A") && scores[place] == won)) {
            place++;
        }
        assertEquals("A", names[place]);
        assertEquals(won, scores[place]);
        for (int i = 1; i < 5; i++) {
            assertTrue("sorted", scores[i - 1] >= scores[i]);
        }
        int[] bars = (int[]) hss("barLevels");
        // A copy of place, because the lambda needs an effectively final local; bars is read live
        // while the chart animates.
        int at = place;
        assertTrue("bars grow", Emulator.waitFor(() -> bars[at] > 24, 5000));

        // LEFT and RIGHT switch between the score list (19) and the chart (20); LEFT_SOFT then
        // leaves to the menu.
        Emulator.key(Emulator.LEFT);
        assertTrue("score list", Emulator.waitFor(() -> Emulator.state() == 19, 5000));
        Emulator.key(Emulator.RIGHT);
        assertTrue("chart again", Emulator.waitFor(() -> Emulator.state() == 20, 5000));
        Emulator.key(Emulator.LEFT_SOFT);
        assertTrue("a quick match continues to the menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));

        // As after a restart: the table in memory is gone and record 2 is read back.
        int[] saved = scores.clone();
        // The zero check below only works if resetQuickScores clears the same array that scores
        // refers to.
        call("SaveManager", "resetQuickScores");
        assertEquals(0, scores[place]);
        // Passing false reads record 2 back into the table; every score and the player's name must
        // return, and GloftGOBA's message field must stay empty.
        call("SaveManager", "transferRecord", false, 2);
        assertArrayEquals(saved, scores);
        assertEquals("A", names[place]);
        assertEquals("", Emulator.get("GloftGOBA", "message"));
    }

    @Test
    public void insertKeepsTheFiveBestSortedAndTheRecordKeepsThem() {
        int[] scores = (int[]) hss("quickScores");
        String[] names = (String[]) hss("quickNames");
        // The seed is not in order; among 100, 900, 300, 700, 500, 600 and 299 the five best,
        // descending, are 900, 700, 600, 500, 300, so 100 and LOW's 299 both drop out.
        int[] start = {100, 900, 300, 700, 500};
        for (int i = 0; i < 5; i++) {
            scores[i] = start[i];
            names[i] = "P" + start[i];
        }
        call("SaveManager", "transferRecord", true, 2); // also makes the quick table the current one
        call("HighScoreScreen", "insertScore", "NEW", 600);
        call("HighScoreScreen", "insertScore", "LOW", 299);
        assertArrayEquals(new int[] {900, 700, 600, 500, 300}, scores);
        assertArrayEquals(new String[] {"P900", "P700", "NEW", "P500", "P300"}, names);

        // Writes the new table, wipes memory and reads it back; equality shows that the record
        // keeps both arrays.
        call("SaveManager", "transferRecord", true, 2);
        call("SaveManager", "resetQuickScores");
        call("SaveManager", "transferRecord", false, 2);
        assertArrayEquals(new int[] {900, 700, 600, 500, 300}, scores);
        assertArrayEquals(new String[] {"P900", "P700", "NEW", "P500", "P300"}, names);
    }

    static Object hss(String field) {
        return Emulator.get("HighScoreScreen", field);
    }

    /** Calls a static method of the running game's class. */
    static Object call(String className, String name, Object... args) {
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count are not told apart; invoke with null needs a static method and unboxes
        // Integer and Boolean arguments for primitive parameters.
        try {
            Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu cursor to the item with this id and confirms it. */
    static void choose(int item) {
        // Cursor and item ids are reread after each DOWN; after twelve tries without a match it
        // fails.
        for (int n = 0; n < 12; n++) {
            int[] ids = (int[]) Emulator.get("currentItemIds");
            if (ids[Emulator.getInt("cursorIndex")] == item) {
                Emulator.key(Emulator.FIRE);
                return;
            }
            Emulator.key(Emulator.DOWN);
        }
        throw new AssertionError("no menu item " + item);
    }

    /** From the main menu: Quick game, the name "A" typed with key 2 and confirmed, the opponents, the match. */
    static void startQuickMatch() {
        // Item 3 opens Quick game; three LEFT_SOFT presses then move from the name screen on to
        // the opponents screen, state 8.
        choose(3);
        assertTrue("name entry", Emulator.waitFor(() -> Emulator.state() == 6, 5000));
        Emulator.key(50);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.LEFT_SOFT);
        }
        assertTrue("opponents", Emulator.waitFor(() -> Emulator.state() == 8, 30000));
        Emulator.key(Emulator.FIRE);
        assertTrue("match", Emulator.waitFor(() -> Emulator.state() == 9, 5000));
    }
}
