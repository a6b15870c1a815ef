/*
 * Checks from one fresh game that the sound answer at the start question and the Options toggle
 * set soundEnabled and leave no sound player behind, and that Options, Delete asks first and on
 * Yes removes records 1 and 2 and resets the name and the quick table. It then appends a record to
 * the game's store and checks that openRecords rebuilds it with five records. This class starts
 * the emulator itself and walks the start screens inline.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The sound setting from the start question and Options, and Options, Delete. */
public class MenuOptionsTest {
    @Test
    public void soundAndDeleteFromTheMenus() throws Exception {
        // Started without toMainMenu so that soundEnabled can be checked on the title screen.
        Emulator.start();
        assertTrue("sound question", Emulator.waitFor(() -> Emulator.state() == 3, 30000));
        Emulator.key(Emulator.FIRE); // No
        assertTrue("title", Emulator.waitFor(() -> Emulator.state() == 4, 5000));
        assertFalse((Boolean) Emulator.get("soundEnabled"));
        Emulator.key(53);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        Emulator.key(Emulator.DOWN);
        assertNoPlayer();

        // select walks down to label id 8 and confirms it; screen 2 is what Options opens.
        select(8); // Options
        screen(2);
        select(14); // Sound: on
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("soundEnabled"), 5000));
        // Turning sound on plays sound id 18 at once; the wait passes only when activeSoundId
        // reports it.
        assertTrue("confirm sound plays", Emulator.waitFor(() -> Emulator.getInt("activeSoundId") == 18, 5000));
        Emulator.key(Emulator.FIRE); // Sound: off
        assertTrue(Emulator.waitFor(() -> !(Boolean) Emulator.get("soundEnabled"), 5000));
        Emulator.key(Emulator.DOWN);
        assertNoPlayer();

        // A saved profile and quick-game table, written by the game's own save code.
        ((String[]) Emulator.get("HighScoreScreen", "quickNames"))[0] = "Ann";
        ((int[]) Emulator.get("HighScoreScreen", "quickScores"))[0] = 5000;
        // Passing true writes: record 2 gets the quick table and record 1 the profile carrying the
        // committed name; both calls must return true.
        assertTrue((Boolean) call("SaveManager", "transferRecord", true, 2));
        setName("Ann");
        assertTrue((Boolean) call("SaveManager", "transferRecord", true, 1));
        // Delete first shows screen 11; FIRE there answers No, returns to screen 2 and must leave
        // record 2 in place.
        select(105); // Delete
        screen(11);
        Emulator.key(Emulator.FIRE); // No
        screen(2);
        assertTrue((Boolean) call("SaveManager", "hasRecord", 2));
        // The second time, select moves down on the confirm screen to Yes, label id 51.
        select(105);
        select(51); // Yes
        screen(2);
        assertTrue(Emulator.waitFor(() -> Emulator.get("NameEntryScreen", "committedText").equals(""), 5000));
        assertFalse((Boolean) call("SaveManager", "hasRecord", 1));
        assertFalse((Boolean) call("SaveManager", "hasRecord", 2));
        assertArrayEquals(new int[5], (int[]) Emulator.get("HighScoreScreen", "quickScores"));
        assertEquals("NON", ((String[]) Emulator.get("HighScoreScreen", "quickNames"))[0]);

        // A store of another layout is made anew at start: five empty records
        RecordStore store = RecordStore.openRecordStore("rms_goldenball", false);
        // Appending one record changes the store's record count; after openRecords the store must
        // again hold exactly five records, and getRecordSize(5) would throw if record 5 were
        // missing.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        call("SaveManager", "openRecords");
        store = RecordStore.openRecordStore("rms_goldenball", false);
        assertEquals(5, store.getNumRecords());
        assertEquals(0, store.getRecordSize(5));
        store.closeRecordStore();
    }

    /** Moves the cursor down to the item with this label id and confirms it. */
    private static void select(int item) {
        // Presses only DOWN, at most twelve times, so the item must be reachable that way; the
        // assertion then names the item that was not found.
        for (int i = 0; i < 12 && currentItem() != item; i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(item, currentItem());
        Emulator.key(Emulator.FIRE);
    }

    /**
     * Polls currentScreen, which changes inside Options, rather than the outer state.
     */
    private static void screen(int screen) {
        assertTrue("screen " + screen, Emulator.waitFor(() -> Emulator.getInt("currentScreen") == screen, 5000));
    }

    private static int currentItem() {
        return Array.getInt(Emulator.get("currentItemIds"), Emulator.getInt("cursorIndex"));
    }

    /**
     * Both checks must hold: no active sound id and a null in every soundPlayers slot.
     */
    private static void assertNoPlayer() {
        assertEquals(-1, Emulator.getInt("activeSoundId"));
        for (Object player : (Object[]) Emulator.get("soundPlayers")) {
            assertEquals(null, player);
        }
    }

    /**
     * Writes committedText directly, so the profile saved next carries "Ann" without any typing.
     */
    private static void setName(String name) throws Exception {
        ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field f = game.loadClass("NameEntryScreen").getDeclaredField("committedText");
        f.setAccessible(true);
        f.set(null, name);
    }

    /** Calls a static method of the running game. */
    private static Object call(String className, String name, Object... args) throws Exception {
        ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (Method m : game.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
