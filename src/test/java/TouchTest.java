import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pointer input on the menus and the name screen, from the start, by taps only. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    @Test
    public void a_tappingMainMenuRowsMovesAndConfirmsAsTheKeysDo() {
        Emulator.start();
        assertTrue("sound question", Emulator.waitFor(() -> Emulator.state() == 3, 30000));
        // A tap at the centre answers the sound question and then leaves the title.
        Emulator.tap(120, 130);
        assertTrue("title", Emulator.waitFor(() -> Emulator.state() == 4, 5000));
        Emulator.tap(120, 130);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        // The rows are laid out (first listed row 1) once the menu box has opened.
        assertTrue("rows shown", Emulator.waitFor(() -> Emulator.getInt("firstVisibleItem") == 1, 5000));
        assertEquals(0, Emulator.getInt("cursorIndex"));
        // Pressing on the Quick game row moves the cursor there, as Down does...
        Emulator.display().pointerPressed(120, 151);
        assertTrue("cursor on the row", Emulator.waitFor(() -> Emulator.getInt("cursorIndex") == 1, 3000));
        assertEquals(5, Emulator.state());
        // ...and lifting the finger on it confirms it, as Fire does.
        Emulator.display().pointerReleased(120, 151);
        assertTrue("name screen", Emulator.waitFor(() -> Emulator.state() == 6, 3000));
        assertEquals("quick game", false, Emulator.get("campaignMode"));
        // The bottom strip's right end is the right soft key: on an empty name it goes back.
        Emulator.tap(215, 250);
        assertTrue("back to the main menu", Emulator.waitFor(() -> Emulator.state() == 5, 3000));
    }

    @Test
    public void b_nameScreenTakesLettersDelOptionAndOkByTouch() throws ReflectiveOperationException {
        // Starts where test a ended, on the main menu; name order runs a first.
        Emulator.tap(120, 151);
        assertTrue("name screen", Emulator.waitFor(() -> Emulator.state() == 6, 3000));
        Emulator.tap(77, 44); // B
        Emulator.tap(220, 44); // next page: F..J
        Emulator.tap(220, 44); // K..O
        Emulator.tap(161, 44); // O
        Emulator.tap(133, 44); // N
        // DEL removes the last letter, the N.
        Emulator.tap(189, 44); // DEL
        // Gives the taps time to take effect before the name is read directly.
        Emulator.pause(500);
        assertEquals("Bo", NameEntryTest.name("typedText"));
        Emulator.tap(117, 150); // the option box: step 1
        // Read at once, with no wait: the tap must move to step 1 straight away.
        assertEquals(1, NameEntryTest.name("entryStep"));
        boolean option = (Boolean) NameEntryTest.name("secondAvatar");
        Emulator.tap(70, 150); // the left arrow flips it
        assertEquals(!option, NameEntryTest.name("secondAvatar"));
        Emulator.tap(117, 200); // OK
        assertTrue("match opponents", Emulator.waitFor(() -> Emulator.state() == 8, 30000));
        assertEquals("Bo", NameEntryTest.playerName());
    }
}
