/*
 * Plays the quick-game name screen with keys on one shared game, in fixed name order. The first
 * test types a letter, steps forward, flips the option and backs out with RIGHT_SOFT one step at a
 * time to the main menu. The second spells a name by multi-tap and checks that it becomes the
 * player's label in the match. Screen state is read straight from NameEntryScreen's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The name screen (state 6), played from the main menu with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {
    @BeforeClass
    public static void toMainMenu() {
        Emulator.toMainMenu();
    }

    static Object name(String field) {
        return Emulator.get("NameEntryScreen", field);
    }

    static void openQuickGame() {
        // There is no press limit, so position 1 must be reachable with DOWN.
        while (Emulator.getInt("cursorIndex") != 1) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertTrue("name screen", Emulator.waitFor(() -> Emulator.state() == 6, 5000));
    }

    /** Multi-tap digits: a press every 150 ms, well inside the pending character's wait. */
    static void type(int... digits) {
        // Holds each key 40 ms and waits 110 ms, shorter than Emulator.key's 150 plus 150, so
        // repeated presses of one digit cycle letters in place.
        for (int d : digits) {
            Emulator.display().keyPressed(d);
            Emulator.pause(40);
            Emulator.display().keyReleased(d);
            Emulator.pause(110);
        }
    }

    static String playerName() throws ReflectiveOperationException {
        // The fourth entry of GameCanvas.characters is taken as the player; its label is read by
        // reflection since its class is only known at run time.
        Object player = Array.get(Emulator.get("characters"), 3);
        Field label = player.getClass().getDeclaredField("label");
        label.setAccessible(true);
        return (String) label.get(player);
    }

    @Test
    public void a_rightSoftOnAnEmptyNameReturnsToTheMainMenuWithTheFieldsCleared() {
        openQuickGame();
        type(50);
        // One letter and LEFT_SOFT reach step 1, where RIGHT flips secondAvatar; each RIGHT_SOFT
        // then undoes one level: step back, delete the letter, leave the screen.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.RIGHT);
        assertEquals("step 1 flips the option", true, name("secondAvatar"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("back to step 0", 0, name("entryStep"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("last character deleted", "", name("typedText"));
        assertEquals(6, Emulator.state());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));
        // Leaving clears the committed name and resets the option.
        assertEquals("", name("committedText"));
        assertEquals(false, name("secondAvatar"));
    }

    @Test
    public void b_multiTapNameConfirmedIsThePlayersNameInTheMatch() throws ReflectiveOperationException {
        openQuickGame();
        // The test expects 2 2, 6 6 6, 2 2 to spell "Bob".
        type(50, 50, 54, 54, 54, 50, 50);
        // The last letter stays pending until commitTimer runs down to 0.
        assertTrue("pending letter committed",
                Emulator.waitFor(() -> ((Number) name("commitTimer")).intValue() == 0, 3000));
        assertEquals("Bob", name("typedText"));
        // LEFT_SOFT and two FIRE presses lead from the name screen on to the opponents.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertTrue("match opponents", Emulator.waitFor(() -> Emulator.state() == 8, 30000));
        assertEquals("Bob", playerName());
    }
}
