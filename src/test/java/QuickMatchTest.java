import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A quick game from the main menu through both rounds, Bin or Win and Split or Steal to
 * the result, the score list and the chart. The opponents' votes and their split or steal are
 * random: the test fixes them (the vote against the opponent the player votes for, a split) so
 * the match always runs to a won amount. One Bin or Win pick is made by touch.
 */
public class QuickMatchTest {
    /** The Bin or Win board's front row (row 2, drawn at y 219). */
    private static final int[] FRONT_X = {37, 95, 145, 204};

    @Test
    public void playsAQuickMatchToTheResult() throws Exception {
        Emulator.toMainMenu();
        HighScoreTest.startQuickMatch();

        Object[] players = (Object[]) Emulator.get("characters");
        int[] left = new int[4];
        boolean lied = false;
        boolean boardTapped = false;
        boolean killerWon = false;
        boolean handChecked = false;
        // A 150 s limit: on timeout the loop ends and the state check after it fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 150000;
        // Each pass presses Fire unless one of the cases below steps in; ends once the state
        // leaves 9.
        while (Emulator.state() == 9 && System.currentTimeMillis() < end) {
            int sub = Emulator.subState();
            int mode = Emulator.getInt("battleMode");
            if (sub == 4 || sub == 21) {
                // A round starts (or Bin or Win): count who is still in
                left[mode - 1] = visible(players);
            }
            // Runs once, and only before the Lie dialog is open.
            if (sub == 13 && !lied && !(Boolean) Emulator.get("confirmPending")) {
                // The first hidden ball: Lie, then pick a free ball. The status box opens, then hides
                // under the dialog: the host's animation restarts once, then runs
                Emulator.pause(1000);
                press(Emulator.FIRE);
                // The array is the game's own, so host[1] read after the pause shows the animation
                // at that time.
                byte[] host = (byte[]) field(Emulator.get("hostSprite"), "animCursor");
                assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("confirmPending"), 3000));
                Emulator.pause(1000);
                assertTrue("host animates", host[1] > 1);
                press(Emulator.RIGHT);
                press(Emulator.FIRE);
                assertTrue("ball picker", Emulator.waitFor(() -> (Boolean) Emulator.get("pickerOpen"), 3000));
                // Up from the top visible row over a taken row stops on the free row above it
                boolean[] taken = (boolean[]) Emulator.get("takenBalls");
                // Skips full rows to the first row with a free ball; the do-while then goes on to
                // the next such row.
                int row = 0;
                while (taken[2 * row] && taken[2 * row + 1]) {
                    row++;
                }
                do {
                    row++;
                } while (taken[2 * row] && taken[2 * row + 1]);
                // Writes the game's live array: row + 1 becomes taken, so Up from row + 2 must
                // jump over it to row.
                taken[2 * row + 2] = taken[2 * row + 3] = true;
                set("scrollRow", row + 2);
                set("cursorRow", 0);
                press(Emulator.UP);
                // A copy of row, which the lambda can capture.
                int free = row;
                assertTrue("up to a free row", Emulator.waitFor(
                        () -> Emulator.getInt("scrollRow") + Emulator.getInt("cursorRow") == free, 3000));
                press(Emulator.FIRE);
                byte[] balls = (byte[]) field(players[3], "roundOneBalls");
                byte[] claims = (byte[]) field(players[3], "roundOneClaims");
                // players[3]'s first claim must differ from its first ball.
                assertTrue("a false claim", Emulator.waitFor(() -> claims[0] != balls[0], 3000));
                lied = true;
                // Skips the Fire at the end of the loop, so no extra press reaches the game.
                continue;
            }
            if (sub == 17) {
                // Rewritten on every pass in this step, so the votes the game reads are always the
                // fixed ones.
                voteOff(players, Emulator.getInt("actorIndex"));
            }
            // Checked once, after the killer is on the line and while the opponent's move is still
            // pending.
            if (sub == 22 && killerWon && !handChecked && (Boolean) Emulator.get("pendingMove")
                    && !(Boolean) Emulator.get("isPlayerTurn") && Emulator.getInt("opponentTicks") < 12) {
                // The opponent's turn, the killer first on the line: the jackpot still open
                checkHandScore();
                handChecked = true;
            }
            // During Bin or Win, Fire goes only to the player's own pending move; other frames
            // just wait.
            if (sub == 22 && !(Boolean) Emulator.get("binOrWinDone")
                    && !((Boolean) Emulator.get("isPlayerTurn") && (Boolean) Emulator.get("pendingMove"))) {
                Emulator.pause(100);
                continue;
            }
            byte[] board = (byte[]) Emulator.get("boardIds");
            if (sub == 22 && !boardTapped && !(Boolean) Emulator.get("binOrWinDone")) {
                // Bin or Win by touch: a front-row cell's box overlaps a back-row box; the first tap
                // moves the cursor onto the cell, the second bins it
                boolean[] front = (boolean[]) Array.get(Emulator.get("takenCells"), 2);
                int free = 0;
                // Skips taken front-row cells and the killer (-2), which is kept for the second
                // pick below.
                while (front[free] || board[7 + free] == -2) {
                    free++;
                }
                int cell = free;
                Emulator.tap(FRONT_X[cell], 219);
                assertTrue("cursor on the cell", Emulator.waitFor(
                        () -> Emulator.getInt("boardRow") == 2 && Emulator.getInt("boardCol") == cell, 3000));
                // Still free after the first tap: that tap only moved the cursor.
                assertFalse(front[cell]);
                Emulator.tap(FRONT_X[cell], 219);
                // front is the game's live row, so the cell turns true once binned.
                assertTrue("picked by touch", Emulator.waitFor(() -> front[cell], 3000));
                boardTapped = true;
                continue;
            }
            if (sub == 22 && !killerWon && !(Boolean) Emulator.get("binOrWinDone")) {
                // The turn's second pick wins the killer onto the line
                int cell = 0;
                // Finds the killer's cell; boardIds holds row 0 at 0-3, row 1 at 4-6, row 2 from
                // 7.
                while (board[cell] != -2) {
                    cell++;
                }
                // Cell 8 gives row 2, column 8 - 7 = 1; cell 5 gives row 1, column 5 - 4 = 1.
                int row = cell < 4 ? 0 : cell < 7 ? 1 : 2;
                set("boardRow", row);
                set("boardCol", cell - (row == 0 ? 0 : row * 3 + 1));
                press(Emulator.FIRE);
                assertTrue("killer won", Emulator.waitFor(() -> ((byte[]) Emulator.get("winLine"))[0] == -2, 3000));
                killerWon = true;
                continue;
            }
            if (sub == 24 && Emulator.getInt("matchStep") == -1) {
                set("opponentSplits", true);
            }
            // Waits in this step without pressing Fire.
            if (sub == 26) {
                Emulator.pause(100);
                continue;
            }
            press(Emulator.FIRE);
        }
        assertEquals("result, then the chart", 20, Emulator.state());
        assertTrue("lied once", lied);
        assertTrue("Bin or Win by touch", boardTapped);
        assertTrue("jackpot still open, the killer on the line", handChecked);
        assertEquals("round 1", 4, left[0]);
        assertEquals("round 2", 3, left[1]);
        assertEquals("Bin or Win", 2, left[2]);

        // The jackpot: the win line summed in order, a killer dividing the total so far by 10
        int[] values = (int[]) Emulator.get("GameData", "ballValues");
        int jackpot = 0;
        for (byte ball : (byte[]) Emulator.get("winLine")) {
            // Values 5000, killer, 300 give 5000, then 500, then 800.
            jackpot = ball == -2 ? jackpot / 10 : jackpot + values[ball];
        }
        // At least 1: a killer first on the line leaves 0, which counts as 1.
        jackpot = Math.max(jackpot, 1);
        assertEquals(jackpot, Emulator.getInt("jackpotTotal"));
        // Splitting halves the jackpot, at least 1: 801 gives 400, 1 gives 1.
        int won = (Boolean) Emulator.get("playerSplits") ? Math.max(jackpot / 2, 1) : jackpot;
        assertEquals("amount won", won, Emulator.getInt("firstAmount"));

        // The quick table and record 2 (5 names of 7 bytes, then 5 little-endian scores)
        assertEquals(won, Array.getInt(Emulator.get("HighScoreScreen", "quickScores"), 0));
        RecordStore store = RecordStore.openRecordStore("rms_goldenball", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        // Five 7-byte names take bytes 0-34, so the first score is bytes 35-38, low byte first:
        // 1000 is E8 03 00 00. The top byte is not masked, since its sign bit is the int's.
        assertEquals(won, record[35] & 0xFF | (record[36] & 0xFF) << 8 | (record[37] & 0xFF) << 16 | record[38] << 24);
        assertEquals('A', record[0]);

        Emulator.key(Emulator.RIGHT);
        assertTrue("score list", Emulator.waitFor(() -> Emulator.state() == 19, 5000));
        Emulator.key(Emulator.LEFT_SOFT);
        assertTrue("main menu", Emulator.waitFor(() -> Emulator.state() == 5, 5000));

        // The next quick game starts again at round 1
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.state() == 6, 5000));
        // 50 is the MIDP 2 key.
        Emulator.key(50);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.state() == 8, 30000));
        assertEquals(1, Emulator.getInt("battleMode"));
    }

    /** A key press as Emulator.key gives it, but shorter: the game sees a press for one frame (15 a second). */
    private static void press(int code) {
        Emulator.display().keyPressed(code);
        // Held 50 ms, less than one 67 ms frame at 15 a second; the 100 ms after lets a frame act
        // before the next press.
        Emulator.pause(50);
        Emulator.display().keyReleased(code);
        Emulator.pause(100);
    }

    /** The opponents still in all vote for target, who votes for another; the player votes for target too. */
    private static void voteOff(Object[] players, int target) throws Exception {
        int[] votes = (int[]) Emulator.get("GameData", "aiVote");
        // Only entries 0 to 2 are set; the target gets the last other opponent still in play, or
        // keeps its vote if none is.
        for (int i = 0; i < 3; i++) {
            if (i != target) {
                votes[i] = target;
            } else {
                for (int other = 0; other < 3; other++) {
                    if (other != target && (Boolean) field(players[other], "inPlay")) {
                        votes[i] = other;
                    }
                }
            }
        }
    }

    /**
     * The jackpot still open: the win line so far, a killer dividing the total before it by 10, plus
     * the largest balls left on the board, one for each empty slot.
     */
    private static void checkHandScore() throws Exception {
        int[] values = (int[]) Emulator.get("GameData", "ballValues");
        int line = 0;
        int empty = 0;
        for (byte ball : (byte[]) Emulator.get("winLine")) {
            if (ball == -1) {
                empty++;
            } else {
                // Empty slots (-1) are counted, not summed; a killer divides only the balls before
                // it.
                line = ball == -2 ? line / 10 : line + values[ball];
            }
        }
        boolean[][] marked = (boolean[][]) Emulator.get("takenCells");
        byte[] board = (byte[]) Emulator.get("boardIds");
        List<Integer> left = new ArrayList<>();
        for (int row = 0; row < marked.length; row++) {
            for (int col = 0; col < marked[row].length; col++) {
                // Same layout as boardIds: row 0 from 0, row 1 from 4, row 2 from 7; negative ids,
                // the killer among them, are left out.
                int ball = board[row * 3 + (row > 0 ? 1 : 0) + col];
                if (!marked[row][col] && ball >= 0) {
                    left.add(values[ball]);
                }
            }
        }
        left.sort(Collections.reverseOrder());
        for (int i = 0; i < empty && i < left.size(); i++) {
            line += left.get(i);
        }
        Method score = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("GameCanvas").getDeclaredMethod("computeHandScore");
        score.setAccessible(true);
        // computeHandScore is static, so it is invoked on null.
        assertEquals("jackpot still open", line, score.invoke(null));
    }

    private static int visible(Object[] players) throws Exception {
        int n = 0;
        for (Object p : players) {
            n += (Boolean) field(p, "inPlay") ? 1 : 0;
        }
        return n;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(String name, Object value) throws Exception {
        // Through the running MIDlet's class loader, so the fields changed are those of the
        // GameCanvas class the game runs.
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
