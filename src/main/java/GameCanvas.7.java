import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static int animTick = 0;
    private static int bannerOffset = 0;
    static int[] stateStack = new int[8];
    private static int reelSpin;
    private static int[][] levelLayouts = {{26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0},
            {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
    private static int cursorRow3 = 0;
    private static long lastInputTime;
    static int frameCounter = 0;
    public static Graphics screenGraphics = null;
    private static int scrollOffset = 0;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    public static int bannerTimer = -1;
    private static boolean assetsLoaded = false;
    private static int assetCount;
    private static int assetPosition;
    private static int[] assetOffsets;
    static String[] labels2;
    private static boolean gameOver = false;
    private static byte[] headerF = new byte[4];
    public static int chosenActor = 0;
    public static byte battleMode = 1;
    private static byte flagA = 0;
    private static int STAGE_A_ID = 4;
    private static int STAGE_B_ID = 5;
    private static int HIGHLIGHT_FLAG = 64;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static byte[] currentBoard = null;
    private static byte[] initialBoard = null;
    /**
     * The 30 entries hold 15 rows of two cells. drawCells reads index (row + scrollRow) * 2 + col,
     * which reaches at most 29 with scrollRow capped at 10.
     */
    private static boolean[] flagsA = new boolean[30];
    private static boolean[] columnSolved = new boolean[3];
    private static int rowCount = 3;
    private static int currentSlot = 0;
    private static boolean dirty2 = false;
    private static boolean confirmPending = false;
    private static int scrollRow = 0;
    /**
     * Sized for the largest rowCount, which is 3.
     */
    private static boolean[] filledSlots = new boolean[3];
    /**
     * There is one entry per drawn slot, so the boards may hold at most five slots.
     */
    private static byte[] blinkPattern = {1, 2, 1, 2, 1};
    private static int[] otherSlots = {0, 0};
    private static boolean faceUp = true;
    private static byte[] bufferA = new byte[4];
    private static int cursorRow2 = 1;
    private static int colIndex = 1;
    private static int[] buttonX = null;
    private static int[] buttonY = null;
    private static int placedCount = 0;
    private static boolean[][] boardMarks = {{false, false, false, false}, {false, false, false},
            {false, false, false, false}};
    private static byte[] boardIds = null;
    private static int cellState;
    private static int enemyTimer = 0;
    private static int bossPhase = 0;
    private static int animX2;
    private static int animY2;
    private static int destX;
    private static int destY;
    private static int animSteps = 0;
    private static int cellIndex = 0;
    private static int itemCount;
    private static int actionDelay;
    public static BarRenderer fontRenderer = null;
    private static BarRenderer digitRenderer = null;
    public static BarRenderer bodyFont = null;
    private static BarRenderer arenaScreen = null;
    private static BarRenderer gemSet = null;
    public static Actor[] characters = null;
    private static byte[] playerHand = new byte[4];

    /**
     * @効果    フレーム2を画面上部中央に描画する（引数は使われない）。
     */
    private static void hideCursor(int x, int y) {
        digitRenderer.drawFrame(screenGraphics, 2, 120, 0, 0);
    }

    /**
     *
     * @param _idx
     * @効果    指定したインデックスの文字列を画面中央上部に描画する（描画モード7で描画し、元のモードに戻す）。
     */
    private static void drawLabel(int _idx) {
        // The text mode is saved and restored so callers keep their own mode.
        int savedMode = fontRenderer.getMode();
        fontRenderer.setMode(7);
        fontRenderer.drawText(screenGraphics, labels2[_idx], 120, 8, 1);
        fontRenderer.setMode(savedMode);
    }

    /**
     *
     * @param _title
     * @param contentY
     * @効果　フレーム11を指定した位置に描画し、その中央に文字列を描画する（描画モード0で描画）。
     */
    private static void drawTitle(String _title, int contentY, int midX) {
        // The first int is the horizontal position and the second is the vertical one. The title
        // is centred on the frame's width and drawn 3 pixels below its top.
        digitRenderer.drawFrame(screenGraphics, 11, contentY, midX, 0);
        fontRenderer.setMode(0);
        fontRenderer.drawText(screenGraphics, _title, contentY + digitRenderer.getWidth(11) / 2, midX + 3, 1);
    }

    /**
     *
     * @param _idx
     * @効果    上部のフレームと、指定したインデックスの文字列を描画する（描画モード0で描画し、元のモードに戻す）。
     */
    static void drawMenuItem(int _idx) {
        int savedMode = fontRenderer.getMode();
        hideCursor(120, 0);
        fontRenderer.setMode(0);
        fontRenderer.drawText(screenGraphics, labels2[_idx], 120, 8, 1);
        fontRenderer.setMode(savedMode);
    }

    /**
     * @効果    盤面とカーソルを初期状態にする
     */
    private static void resetBoard2() {
        scrollRow = 0;
        confirmPending = false;
        cursorCol = 0;
        cursorRow = 0;
        blinkPattern[0] = 1;
        blinkPattern[1] = 2;
        blinkPattern[2] = 1;
        blinkPattern[3] = 2;
        blinkPattern[4] = 1;
        // Mode 1 uses two rows and the pattern 1, 2, 2, 1, 1, while mode 2 uses three rows and 1,
        // 2, 1, 2, 1. Any other mode keeps the boards from the previous call, so currentBoard must
        // already be set for the copy below.
        if (battleMode == 1) {
            initialBoard = characters[3].frameIds;
            currentBoard = characters[3].frameTypes;
            rowCount = 2;
            blinkPattern[2] = 2;
            blinkPattern[3] = 1;
        } else if (battleMode == 2) {
            rowCount = 3;
            initialBoard = characters[3].frameFlags;
            currentBoard = characters[3].frameData;
        }
        int unused = 0;
        for (int i = 0; i < rowCount; i++) {
            columnSolved[i] = false;
            filledSlots[i] = false;
        }
        // The working board is restored from its initial copy, so initialBoard must be at least as
        // long as currentBoard.
        for (int i = 0; i < currentBoard.length; i++) {
            currentBoard[i] = initialBoard[i];
        }
        for (int i = 0; i < flagsA.length; i++) {
            flagsA[i] = false;
        }
        currentSlot = 0;
        dirty2 = false;
        // This makes the next drawStage or drawStats refresh the back buffer once.
        bannerTimer = 1;
    }

    /**
     * @効果    盤面の枠とセルの背景を描画する（2列の場合は画面とバックバッファの両方に描画する）
     */
    private static void drawBoardFrame(boolean singleColumn) {
        int columns = 2;
        if (singleColumn) {
            columns = 1;
            drawNineSlice(screenGraphics, 11, 72, 117, 165, 0, 1);
        } else if (bannerTimer == 0) {
            // Pass 0 draws on the screen and pass 1 on the back buffer. screenGraphics is switched
            // back after each pass so later drawing goes to the screen.
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                drawNineSlice(screenGraphics, 11, 72, 213, 165, 0, 1);
                if (pass == 1) {
                    screenGraphics = savedGraphics;
                }
            }
        }
        fontRenderer.setMode(0);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                // The two columns start at x 66 and 156, and the five rows run from y 98 to 206.
                int x = 66 + col * 90;
                int y = 98 + row * 27;
                if (!singleColumn) {
                    if (bannerTimer == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            bodyFont.drawGlyph(38, x, y, 0);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                } else {
                    bodyFont.drawGlyph(38, x, y, 0);
                }
            }
        }
        if (singleColumn) {
            drawScrollBar(11, 72, 117, 165);
            return;
        }
        drawScrollBar(11, 72, 213, 165);
    }

    /**
     * @効果    セルの中身（カード名・カーソル・スクロール位置）を描画する
     */
    private static void drawCells(boolean singleColumn) {
        int columns = 2;
        if (singleColumn) {
            columns = 1;
        }
        fontRenderer.setMode(10);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                int x = 66 + col * 90;
                int y = 98 + row * 27;
                if (!singleColumn) {
                    BarRenderer.prepare(screenGraphics);
                    if (row == cursorRow && col == cursorCol) {
                        bodyFont.drawGlyph(39, x, y, 0);
                    } else if (flagsA[(row + scrollRow) * columns + col]) {
                        bodyFont.drawGlyph(68, x, y, 0);
                    }
                }
                if (singleColumn && row + scrollRow == 0 && col == 0) {
                    bodyFont.drawAnimatedGlyph(2, frameCounter / 2 % 2, x, y, 0);
                }
                // singleColumn is tested first, so flagsA is never read in the one-column layout.
                if (!singleColumn && flagsA[(row + scrollRow) * columns + col]) {
                    fontRenderer.setMode(12);
                    fontRenderer.drawText(screenGraphics,
                            lookupLabel((byte) GameData.cardIds[columns * (row + scrollRow) + col]), x, y, 3);
                    fontRenderer.setMode(10);
                } else {
                    fontRenderer.drawText(screenGraphics,
                            lookupLabel((byte) GameData.cardIds[columns * (row + scrollRow) + col]), x, y, 3);
                }
            }
        }
        // This is the cursor's absolute row as 0–100 of the two-card rows. For example, 30 card
        // ids give 15 rows, and row 14 yields 1400 / 15 = 93. cardIds needs at least two entries,
        // or the divisor is 0.
        int progress = (cursorRow + scrollRow) * 100 / (GameData.cardIds.length / 2);
        if (singleColumn) {
            drawScrollThumb(11, 72, 117, 165, progress);
            return;
        }
        int cursorX = 66 + 90 * cursorCol + 20;
        int cursorY = 98 + 27 * cursorRow;
        advanceCursor(arenaScreen, bufferA, true);
        drawSlot(screenGraphics, arenaScreen, bufferA, cursorX, cursorY + 5, 0);
        drawScrollThumb(11, 72, 213, 165, progress);
    }

    /**
     * @効果    スクロールバーの軌道と両端を描画する
     */
    private static void drawScrollBar(int ignoredA, int ignoredB, int x, int ignoredC) {
        // Only x is used, and the track sits 4 pixels left of it: at 209 for two columns and 113
        // for one.
        int left = x + 11 - 15;
        screenGraphics.setColor(8145157);
        screenGraphics.fillRect(left - 2, 92, 5, 125);
        bodyFont.drawGlyph(42, left, 92, 0);
        bodyFont.drawGlyph(43, left, 217, 0);
    }

    /**
     * @効果    スクロールバーのつまみを割合（0〜100）の位置に描画する
     */
    private static void drawScrollThumb(int ignoredA, int ignoredB, int x, int ignoredC, int percent) {
        // Percent 0 puts the thumb at y 92 and 100 puts it at y 217, matching the track's end
        // glyphs. For example, 93 gives 92 + 116 = 208.
        bodyFont.drawGlyph(41, x + 11 - 15, 92 + percent * 125 / 100, 0);
    }

    /**
     * @効果    使用中のスロットがすべて埋まっているかを返す
     */
    private static boolean allSolved() {
        int unused = 0;
        // This checks two slots in battle mode 1 and three otherwise, matching rowCount from
        // resetBoard2.
        for (int slot = 0; slot < (battleMode == 1 ? 2 : 3); slot++) {
            if (!filledSlots[slot]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @効果    カーソルが埋まったセル上にあれば、空いているセルまで移動させる
     */
    private static void moveCursor(int delta) {
        // Filled cells are skipped by first trying the other column of the same row, then stepping
        // rows by delta. At the top the list returns to its first row and the search reverses. At
        // the bottom scrollRow stops at 10, since 10 plus 5 visible rows covers the 15 two-cell
        // rows of flagsA.
        if (flagsA[2 * (cursorRow + scrollRow) + cursorCol]) {
            if (flagsA[2 * (cursorRow + scrollRow) + (cursorCol + 1) % 2]) {
                if ((cursorRow += delta) < 0) {
                    cursorRow = 0;
                    scrollRow--;
                    scrollRow = 0;
                    moveCursor(-delta);
                    return;
                }
                if (cursorRow >= 5) {
                    cursorRow = 4;
                    if (++scrollRow > 10) {
                        scrollRow = 10;
                        moveCursor(-delta);
                        return;
                    }
                }
                moveCursor(delta);
                return;
            }
            cursorCol = (cursorCol + 1) % 2;
        }
    }

    /**
     * @効果    スロットの並びを描画する
     */
    private static void drawStage() {
        // Above 3, the slots are replaced by a black full-screen page of menu items and messages.
        if (flagA > 3) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            drawMenuItems(screenGraphics, 28, 56, 184, 148);
            drawMessages(42, -1);
            return;
        }
        // While bannerTimer is positive, the turn bar and background are redrawn into the back
        // buffer. screenGraphics must be restored before the drawImage below.
        if (bannerTimer > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawTurnBar();
            if (flagA < 3) {
                drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            }
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // This is decremented every frame with no floor, so the back-buffer refresh above runs
        // only as many frames as it was set to; resetBoard2 sets 1. drawBoardFrame draws the
        // two-column frame only on frames where this is exactly 0.
        bannerTimer--;
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int length = currentBoard.length;
        // For example, four slots give a gap of (240 - 144) / 4 = 24 and a startX of 0 + 5 in
        // battle mode 1, so the slots start at x 5, 65, 125 and 185. Any remainder from the
        // division is split between both sides.
        int gap = (240 - length * 36) / length;
        int startX = (240 - (gap * length + length * 36)) / 2 + (battleMode == 1 ? 5 : 0);
        int unusedD = 0;
        for (int slot = 0; slot < length; slot++) {
            // with five slots, the 3rd and 4th are shown swapped
            int source = slot;
            if (length == 5) {
                if (source == 2) {
                    source = 3;
                } else if (source == 3) {
                    source = 2;
                }
            }
            int x = startX + gap * slot + slot * 36;
            // Slots marked 2, and every slot once flagA reaches 3, are drawn 12 pixels lower with
            // icon style 2.
            if (blinkPattern[slot] != 2 && flagA < 3) {
                if (flagA <= 1) {
                    drawSelector(x, 240, 1);
                    drawFramedIcon(0, battleMode == 1 ? (int) characters[3].frameIds[source]
                            : (int) characters[3].frameFlags[source], x, 240, false);
                } else {
                    // This runs once per slot not marked 2 in blinkPattern, so the pending delay
                    // drops by up to the slot count each frame. With five such slots, a delay of
                    // 12 runs out on the third frame.
                    flushPendingAction();
                    drawSelector(x, 240, 1);
                    drawFramedIcon(1, battleMode == 1 ? (int) characters[3].frameIds[source]
                            : (int) characters[3].frameFlags[source], x, 240, false);
                }
            } else {
                drawSelector(x, 252, 1);
                drawFramedIcon(2, battleMode == 1 ? (int) characters[3].frameIds[source]
                        : (int) characters[3].frameFlags[source], x, 252, false);
            }
        }
        if (flagA >= 3) {
            drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            drawSlot(screenGraphics, gemSet, headerF, 120, 130, 0);
        }
        if (flagA <= 3) {
            drawStatusBar(0);
            drawMessages(47, 48);
        }
    }

    /**
     * @効果    選択中のキャラクターのパネルを描画する
     */
    private static void drawStats() {
        if (bannerTimer > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawTurnBar();
            drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        bannerTimer--;
        int[] states = new int[5];
        int[] values = new int[5];
        int[] extras = new int[5];
        int stage;
        if (battleMode == 1) {
            stage = STAGE_A_ID;
        } else {
            stage = STAGE_B_ID;
        }
        int firstIdx;
        int lastIdx;
        // Stage A marks positions 0 and 3, with lastIdx repeating 3, while stage B marks 2, 3 and
        // 4. Stage A also sets GameData.stageLevel to 3.
        if (stage == STAGE_A_ID) {
            firstIdx = 0;
            lastIdx = 3;
            GameData.stageLevel = 3;
        } else {
            firstIdx = 2;
            lastIdx = 4;
        }
        for (int k = 0; k < 5; k++) {
            states[k] = 2;
        }
        if (stage == STAGE_A_ID) {
            values[0] = characters[chosenActor].frameIds[0];
            values[1] = characters[chosenActor].frameIds[1];
            values[2] = characters[chosenActor].frameIds[2];
            values[3] = characters[chosenActor].frameIds[3];
            extras[1] = 3;
            extras[2] = 3;
            // This is 1 when the entry equals its counterpart in frameTypes and 0 otherwise. The
            // value 3 marks positions that are not compared.
            if (characters[chosenActor].frameIds[0] == characters[chosenActor].frameTypes[0]) {
                extras[0] = 1;
            } else {
                extras[0] = 0;
            }
            if (characters[chosenActor].frameIds[3] == characters[chosenActor].frameTypes[3]) {
                extras[3] = 1;
            } else {
                extras[3] = 0;
            }
        } else {
            // Stage B shows entries 1, 2, 0, 3 and 4 in that order, so extras[2] compares entry 0.
            values[0] = characters[chosenActor].frameFlags[1];
            values[1] = characters[chosenActor].frameFlags[2];
            values[2] = characters[chosenActor].frameFlags[0];
            values[3] = characters[chosenActor].frameFlags[3];
            values[4] = characters[chosenActor].frameFlags[4];
            extras[0] = 3;
            extras[1] = 3;
            if (characters[chosenActor].frameFlags[0] == characters[chosenActor].frameData[0]) {
                extras[2] = 1;
            } else {
                extras[2] = 0;
            }
            if (characters[chosenActor].frameFlags[3] == characters[chosenActor].frameData[3]) {
                extras[3] = 1;
            } else {
                extras[3] = 0;
            }
            if (characters[chosenActor].frameFlags[4] == characters[chosenActor].frameData[4]) {
                extras[4] = 1;
            } else {
                extras[4] = 0;
            }
        }
        // This centres the card on y 130, the same point where the gem slot is drawn.
        int top = 130 - getCardHeight(stage, false) / 2;
        switch (flagA) {
            case -1:
            case 0:
            case 1:
                states[firstIdx] = 0;
                states[3] = 0;
                states[lastIdx] = 0;
                loadIcons();
                drawPanel(chosenActor, 0, top, false, null, stage, states, values, null);
                break;
            case 2:
                states[firstIdx] = 1;
                states[3] = 1;
                states[lastIdx] = 1;
                drawSideIcons();
                drawPanel(chosenActor, 0, top, false, null, stage, states, values, extras);
                break;
            case 3:
            case 4:
                states[firstIdx] = 2;
                states[3] = 2;
                states[lastIdx] = 2;
                // This uses state 2 with HIGHLIGHT_FLAG or'd into the stage id. The band from y 74
                // to 204 is then covered and the gem slot drawn on top.
                drawPanel(chosenActor, 0, top, false, null, stage | HIGHLIGHT_FLAG, states, values, extras);
                drawTiledBackground(screenGraphics, 0, 74, 240, 130, 0);
                drawSlot(screenGraphics, gemSet, headerF, 120, 130, 0);
                break;
            default:
                break;
        }
        drawStatusBar(0);
        drawMessages(47, 48);
    }

    /**
     * @効果    選択中のキャラクター以外の2つのインデックスを記録する
     */
    private static void fillOtherSlots() {
        int count = 0;
        for (int slot = 0; slot < 3; slot++) {
            // chosenActor must be 0, 1 or 2, because any other value lets all three indices
            // qualify and overruns the two-entry array. For example, chosenActor 1 gives {0, 2}.
            if (chosenActor != slot) {
                otherSlots[count] = slot;
                count++;
            }
        }
    }

    /**
     * @効果    カーソル位置のセルと表裏の状態から、セルの状態（0〜3）を決める
     */
    private static void computeCellState() {
        // face down gives 0 for a non-negative id and 1 for a negative one, while face up gives 2
        // and 3.
        if (!faceUp) {
            if (boardIds[cursorRow2 * 3 + (cursorRow2 > 0 ? 1 : 0) + colIndex] >= 0) {
                cellState = 0;
                return;
            }
            cellState = 1;
            return;
        }
        if (boardIds[cursorRow2 * 3 + (cursorRow2 > 0 ? 1 : 0) + colIndex] >= 0) {
            cellState = 2;
            return;
        }
        cellState = 3;
    }

    /**
     * @効果    未使用のセルを最大10回まで無作為に選ぶ
     */
    private static void pickRandomCell() {
        int attempts = 0;
        // This makes up to ten draws of a random row and column. The first unmarked cell ends the
        // loop by setting attempts to 10. If all ten draws hit marked cells, enemyTimer and
        // bossPhase keep the last marked pick and playerHand is left unchanged.
        do {
            enemyTimer = GameData.nextRandom(boardMarks.length);
            // The column range follows the chosen row, because the rows of boardMarks differ in
            // length.
            bossPhase = GameData.nextRandom(boardMarks[enemyTimer].length);
            if (!boardMarks[enemyTimer][bossPhase]) {
                resetCursor(playerHand);
                setFirstSlot(playerHand, 18);
                attempts = 10;
            } else {
                attempts++;
            }
        } while (attempts < 10);
    }

    /**
     * @効果    カーソル位置のセルから移動先までのアニメーションを準備する
     */
    private static void prepareAnimation() {
        // Rows start at index 0, 4 and 7, so row 0 holds indices 0–3, row 1 holds 4–6 and row 2
        // holds 7–10. This is the 4, 3, 4 shape of boardMarks. computeCellState and checkCell use
        // the same formula, and all three must stay in step.
        cellIndex = cursorRow2 * 3 + (cursorRow2 > 0 ? 1 : 0) + colIndex;
        // The animation starts 20 pixels left of and 25 below the cell's button position.
        animX2 = buttonX[cellIndex] - 20;
        animY2 = buttonY[cellIndex] + 25;
        if (faceUp) {
            destX = 101;
            destY = 260;
        } else {
            int offset = 0;
            int placed;
            // When face down, the target steps 47 pixels right per placed card. It rises 11 for
            // counts 1 and 3 and 16 for count 2. For example, placedCount 2 gives (98, 175).
            if ((placed = GameCanvas.placedCount) != 1 && placed != 3) {
                if (placed == 2) {
                    offset = 16;
                }
            } else {
                offset = 11;
            }
            destX = 4 + placed * 47;
            destY = 191 - offset;
        }
        animSteps = 10;
    }

    private static boolean atTarget() {
        // Only an exact match counts, so the steps must land exactly on destX and destY.
        if (animX2 == destX && animY2 == destY) {
            return true;
        }
        return false;
    }

    /**
     * @効果    判定の種類に応じて、後で実行するアクションとその遅延を設定する
     */
    private static void checkCell(int kind, int slot) {
        // -1 means nothing is pending, and every call clears the previous pending action.
        itemCount = -1;
        actionDelay = 0;
        switch (kind) {
            case 0: {
                byte boardId = boardIds[cursorRow2 * 3 + (cursorRow2 > 0 ? 1 : 0) + colIndex];
                // Face up, a negative id queues 16 at once, a card worth 40000 or more queues 12
                // at once, and anything else queues 15 after 12 ticks. Face down the threshold is
                // 20000, and a card below it leaves nothing pending.
                if (faceUp) {
                    if (boardId < 0) {
                        itemCount = 16;
                        return;
                    }
                    if (GameData.cardValues[boardId] >= 40000) {
                        itemCount = 12;
                        return;
                    }
                    itemCount = 15;
                    actionDelay = 12;
                    return;
                }
                if (boardId < 0) {
                    itemCount = 12;
                    return;
                }
                if (GameData.cardValues[boardId] >= 20000) {
                    itemCount = 16;
                    return;
                }
                break;
            }
            case 1:
                actionDelay = 8;
                // Entries 0 and 3 must equal their targets, and entry 4 too outside battle mode 1.
                // Any mismatch queues 13 after 8 ticks.
                if (battleMode == 1) {
                    if (characters[slot].frameIds[0] == characters[slot].frameTypes[0]
                            && characters[slot].frameIds[3] == characters[slot].frameTypes[3]) {
                        break;
                    }
                    itemCount = 13;
                    return;
                }
                if (characters[slot].frameFlags[0] == characters[slot].frameData[0]
                        && characters[slot].frameFlags[3] == characters[slot].frameData[3]
                        && characters[slot].frameFlags[4] == characters[slot].frameData[4]) {
                    break;
                }
                itemCount = 13;
                return;
            case 2:
                actionDelay = 8;
                if (battleMode == 1) {
                    // Both ids are checked for being non-negative before they index cardValues.
                    // The delay ends at 10 whatever the outcome.
                    if (characters[slot].frameIds[1] >= 0 && characters[slot].frameIds[2] >= 0
                            && (GameData.cardValues[characters[slot].frameIds[1]] >= 20000
                            || GameData.cardValues[characters[slot].frameIds[2]] >= 20000)) {
                        itemCount = 14;
                    }
                } else if (characters[slot].frameFlags[1] >= 0 && characters[slot].frameFlags[2] >= 0
                        && (GameData.cardValues[characters[slot].frameFlags[1]] >= 20000
                        || GameData.cardValues[characters[slot].frameFlags[2]] >= 20000)) {
                    itemCount = 14;
                }
                actionDelay = 10;
                break;
            default:
                break;
        }
    }

    /**
     * @効果    待機中のアクションがあれば、遅延が尽きたときに実行して解除する。
     */
    private static void flushPendingAction() {
        // The short-circuit stops the delay from counting down while nothing is pending. A delay
        // of 0 fires on the first call, because it is decremented before the test.
        if (GameCanvas.itemCount >= 0 && --actionDelay <= 0) {
            int item;
            startSound(item = GameCanvas.itemCount, false);
            GameCanvas.itemCount = -1;
        }
    }
}
