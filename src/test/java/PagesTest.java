/*
 * Drives the game through its help and about pages by keys and by taps, checking the page index
 * after each step, then opens help again from the pause menu inside a quick match. It starts from
 * the main menu through Emulator.toMainMenu and picks menu rows with HighScoreTest's helpers. The
 * help page count read on the first visit is reused in the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about pages, from the main menu and from the pause menu inside a match. */
public class PagesTest {
    @Test
    public void helpAndAboutPagesTurnWrapAndGoBack() {
        Emulator.toMainMenu();
        HighScoreTest.choose(4);
        assertTrue("help", Emulator.waitFor(() -> Emulator.state() == 11, 5000));
        int pages = ((String[]) Emulator.get("pageStrings")).length;
        assertTrue("several pages", pages > 2);
        assertPage(0);
        Emulator.key(Emulator.RIGHT);
        assertPage(1);
        // From page 1, two presses of key 52 step back to page 0 and then wrap to the last page;
        // 54 then wraps forward to page 0.
        Emulator.key(52);
        Emulator.key(52);
        assertPage(pages - 1);
        Emulator.key(54);
        assertPage(0);
        Emulator.tap(15, 135); // left arrow
        assertPage(pages - 1);
        Emulator.tap(222, 135); // right arrow
        assertPage(0);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("back to the menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));

        HighScoreTest.choose(9);
        assertTrue("about", Emulator.waitFor(() -> Emulator.state() == 10, 5000));
        String[] about = (String[]) Emulator.get("pageStrings");
        // The wait polls the first string of the array read above, so the version text may appear
        // after the page has opened.
        assertTrue("version shown", Emulator.waitFor(() -> about[0].contains("version 1.0.0"), 3000));
        Emulator.key(Emulator.LEFT);
        assertPage(about.length - 1);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("back to the menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));

        HighScoreTest.startQuickMatch();
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(() -> Emulator.subState() == 1, 5000));
        HighScoreTest.choose(26);
        assertTrue("help in the match", Emulator.waitFor(() -> Emulator.subState() == 27, 5000));
        Emulator.key(Emulator.LEFT);
        // Left from page 0 reaching pages - 1 shows the match's help has as many pages as the
        // main-menu help.
        assertPage(pages - 1);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue("back to the pause menu", Emulator.waitFor(() -> Emulator.subState() == 1, 5000));
        assertEquals(9, Emulator.state());
        assertEquals("", Emulator.get("GloftGOBA", "message"));
    }

    /**
     * Keys and taps take effect on the game's own frames, so the page index is polled for up to 3
     * seconds.
     */
    private static void assertPage(int page) {
        assertTrue("page " + page, Emulator.waitFor(() -> Emulator.getInt("pageIndex") == page, 3000));
    }
}
