import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static boolean paused = false;
    private static long lastTickTime;
    static int[] stateStack = new int[8];
    private static long lastInputTime;
    static int frameCounter = 0;

    public static Graphics screenGraphics = null;

    private static boolean fadeComplete = false;

    private static int scrollOffset = 0;

    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;

    public static int bannerTimer = -1;

    private static boolean textActive = false;
    private static int originX;
    private static int originY;
    private static InputStream dataStream;
    private static String[] menuLabels;
    private static String[] labels;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int textScroll = -15;
    private static int textLine = 0;
    private static int textCursor = 0;
    private static byte[] bufA;
    private static byte[] bufB;
    private static byte[] cursorBytes = new byte[4];
    private static boolean dirty = false;
    public static int chosenActor = 0;
    private static int boxX = 0;
    private static int boxHeight = 0;
    private static int defaultState = 0;
    private static boolean animating = true;
    private static int pendingResult;
    private static boolean failed = false;
    private static boolean spriteFlip = false;
    private static int lastPicked = -3;
    private static int activeSlot = 0;
    private static boolean isPlayerTurn = true;
    private static boolean faceUp = true;
    private static boolean hasTie;
    private static boolean showBoard;
    private static int animStep;
    private static boolean pendingMove;
    private static byte[] bufferA = new byte[4];
    private static int cursorRow2 = 1;
    private static int colIndex = 1;
    private static int[] buttonX = null;
    private static int[] buttonY = null;
    static int currentMusicId = 0;
    private static int placedCount = 0;
    private static byte[] bonusBuffer = null;
    private static int animX;
    private static int animY;
    private static boolean[][] boardMarks = {{false, false, false, false}, {false, false, false},
            {false, false, false, false}};
    private static byte[] boardIds = null;
    private static int prevCol = 0;
    private static int prevRow = 0;
    private static int activeActor = 0;
    private static boolean boardFull = false;
    private static int cellState;
    private static byte[] cursorSavedPos = new byte[4];
    private static boolean cardPlaced = false;
    private static int enemyTimer = 0;
    private static int bossPhase = 0;
    private static int animX2;
    private static int animY2;
    private static int destX;
    private static int destY;
    private static int ballSpeed = 13;
    private static int animSteps = 0;
    private static int cellIndex = 0;
    private static int itemCount;
    private static int actionDelay;
    private static byte[] cycleSequence = {-1, 4, 5, 6, 6, 5, 4};
    private static int cycleIndex = 0;
    private static int[] handScores = new int[5];
    private static int demoTicks = 0;
    private static byte[] idleHand = null;
    private static int replayPos;
    public static SpriteSet fontRenderer = null;
    public static SpriteSet iconSprites = null;
    private static SpriteSet buttonSprite = null;
    private static SpriteSet buildScreen = null;
    private static SpriteSet buttonOne = null;
    private static SpriteSet arenaScreen = null;
    private static SpriteSet groundSet = null;
    private static SpriteSet eventScreen = null;
    private static SpriteSet doorSet = null;
    private static SpriteSet bonusScreen = null;
    private static SpriteSet coinSet = null;
    public static SpriteFrame[] characters = null;
    private static byte[] dealtHand = new byte[4];
    private static byte[] playerHand = new byte[4];

    // draws the card table: slots, board, cursor, jackpot and the round-end banner
    private static void paint() {
        // Draws the table into backBuffer by swapping screenGraphics. screenGraphics must be
        // restored before the background image is drawn on the screen below.
        if (bannerTimer > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawTurnBar();
            fontRenderer.setStyle(7);
            fontRenderer.drawText(screenGraphics,
                    characters[activeActor].label, 40, 112, 1);
            if (!boardFull && defaultState != 2) {
                fontRenderer.drawText(screenGraphics,
                        "PLEASE WAIT...", 150, 91, 1);
                arenaScreen.drawFrame(screenGraphics, 5, 210, 96, 0);
            }
            int pad = 0;
            for (int slot = 0; slot < 5; slot++) {
                int lift = 0;
                // Slots sit at x 4, 51, 98, 145, 192 and are raised into an arc at y 191, 180,
                // 175, 180, 191. The same lift table is repeated in each slot loop and must stay
                // in step.
                if (slot == 1 || slot == 3) {
                    lift = 11;
                } else if (slot == 2) {
                    lift = 16;
                }
                drawTextBox(3 + slot * 2, pad,
                        4 + slot * 47, 191 - lift, defaultState);
            }
            buttonSprite.drawFrame(screenGraphics,
                    1, 120, 164, 0);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // Each frame moves bannerTimer below zero. It reads 0 only in a frame where it is set back
        // after this line, so the panels guarded by bannerTimer == 0 are drawn once. Setting it to
        // 1 instead redraws the table into backBuffer on the next frame, and that frame also reads
        // 0 for the panels.
        bannerTimer--;

        drawCard(screenGraphics, characters[activeActor],
                10, 38, true);
        int previousMusicId = GameCanvas.currentMusicId;
        // The short-circuit order matters. animStep counts up only while the cursor is at its
        // target and hasTie differs from faceUp, and the result is settled on the ninth such
        // frame.
        if (!spriteFlip && atTarget() && animStep <= 8
                && hasTie != faceUp && ++animStep > 8) {
            bannerTimer = 0;
            // cellState picks the box height base of 187, 184, 181 or 178, plus a random offset.
            // States 0 and any above 2 also add 4 to the layout slot.
            if (cellState == 0) {
                setFirstSlot(characters[activeActor].layout,
                        characters[activeActor].frameSizes[0] * 6 + 4);
                boxHeight = 187 + GameData.randomInt(3);
            } else if (cellState == 1) {
                setFirstSlot(characters[activeActor].layout,
                        characters[activeActor].frameSizes[0] * 6);
                boxHeight = 184 + GameData.randomInt(3);
            } else if (cellState == 2) {
                setFirstSlot(characters[activeActor].layout,
                        characters[activeActor].frameSizes[0] * 6);
                boxHeight = 181 + GameData.randomInt(3);
            } else {
                setFirstSlot(characters[activeActor].layout,
                        characters[activeActor].frameSizes[0] * 6 + 4);
                boxHeight = 178 + GameData.randomInt(3);
            }
            pendingResult = -1;

            recalcScore();

            if (!isPlayerTurn && faceUp && defaultState == 2) {
                showBoard = false;
            }
        }
        if (hasTie == faceUp) {
            flushPendingAction();
        }
        // After the result, animStep runs from 9 to 18 and then resets to 0. When it starts at 18,
        // as resetGame sets it, it runs on to 48. It draws the banner band for 19..47 and only
        // then allows the next move.
        if (animStep > 8) {
            if (++animStep == 18) {
                setFirstSlot(dealtHand, faceUp ? 4 : 5);
                hasTie = faceUp;
                bannerTimer = 0;
                if (faceUp) {
                    if (isPlayerTurn) {
                        if (defaultState != 2) {
                            bannerTimer = 1;
                            defaultState = 2;
                        }
                    } else if (bonusBuffer[4] == -1 && defaultState != 3) {
                        bannerTimer = 1;
                        defaultState = 3;
                    }
                    if (defaultState == 2) {
                        showBoard = true;
                    }
                }
                if (!boardFull) {
                    pendingMove = true;
                }
                animStep = 0;
            } else if (animStep == 48) {
                pendingMove = true;
                animStep = 0;
            }
        }
        if (!boardFull && showBoard) {
            if (bannerTimer == 0) {
                // Pass 0 draws to the current screen and pass 1 into backBuffer. screenGraphics is
                // swapped only for pass 1 and restored straight after.
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 1) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                    }
                    iconSprites.drawFrame(screenGraphics,
                            hasTie ? 23 : 24, 159, 96, 0);
                    if (pass == 1) {
                        screenGraphics = savedGraphics;
                    }
                }
            }
            advanceCursor(iconSprites, dealtHand, true);
            drawSlot(screenGraphics,
                    iconSprites, dealtHand, 159, 96, 0);
            fontRenderer.setStyle(6);
            fontRenderer.drawText(screenGraphics,
                    menuLabels[hasTie ? 172 : 173],
                    159, 91, 1);
        }
        if ((bannerTimer == 0 || previousMusicId != GameCanvas.currentMusicId)
                && bannerTimer == 0) {
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                iconSprites.drawFrame(screenGraphics,
                        26, 159, 63, 3);
                fontRenderer.setStyle(7);
                fontRenderer.drawText(screenGraphics,
                        "JACKPOT", 122, 58, 1);
                fontRenderer.setStyle(0);
                buttonOne.setStyle(1);
                buttonOne.drawText(screenGraphics,
                        formatMoney(GameCanvas.currentMusicId, true),
                        167, 56, 4);
                buttonOne.setStyle(0);
                if (pass == 1) {
                    screenGraphics = savedGraphics;
                }
            }
        }
        int pad = 0;
        if (!hasTie && !faceUp && isPlayerTurn
                && !boardFull && pendingMove) {
            int spare = 0;
            // The increment sits behind the frameCounter test, so cycleIndex moves on only every
            // second frame. The -1 entry of cycleSequence stands for defaultState.
            if (frameCounter % 2 == 0 && ++cycleIndex >= cycleSequence.length) {
                cycleIndex = 0;
            }
            int cycleValue;
            if ((cycleValue = cycleSequence[cycleIndex]) < 0) {
                cycleValue = defaultState;
            }
            for (int slot = 0; slot < 5; slot++) {
                if (placedCount == slot) {
                    int lift = 0;
                    if (slot == 1 || slot == 3) {
                        lift = 11;
                    } else if (slot == 2) {
                        lift = 16;
                    }
                    drawTextBox(3 + slot * 2, pad,
                            4 + slot * 47, 191 - lift, cycleValue);
                }
            }
        }
        if (defaultState == 2 && !boardFull
                && faceUp && hasTie && pendingMove) {
            // Ping-pongs over styles 2..5, changing every second frame. frameCounter / 2 % 6 of
            // 0..5 gives 2, 3, 4, 5, 4, 3.
            int frame = 2 + (3 - Math.abs(frameCounter / 2 % 6 - 3));
            buttonSprite.setStyle(frame);
            buttonSprite.drawFrame(screenGraphics, 16, 120, 164, 0);
            buttonSprite.setStyle(0);
        }

        for (int slot = 0; slot < 5; slot++) {
            int lift = 0;
            if (slot == 1 || slot == 3) {
                lift = 11;
            } else if (slot == 2) {
                lift = 16;
            }
            // bonusBuffer uses -1 for an empty slot and -2 for a slot that divides the running
            // total by 10. Any other value indexes GameData.cardValues.
            if (bonusBuffer[slot] != -1) {
                if (faceUp && activeSlot == slot) {
                    if (atTarget()) {
                        drawFramedIcon(1, bonusBuffer[slot],
                                4 + slot * 47, 191 - lift, false);

                        if (bonusBuffer[slot] == -2) {
                            if (isDone(bufB)) {
                                cardPlaced = true;
                                activeSlot = -1;
                            }
                        } else if (isDone(bufA)) {
                            cardPlaced = true;
                            activeSlot = -1;
                        }
                        // A card settling in the last slot, 4, marks the cursor cell as taken and
                        // hands the turn over by flipping faceUp.
                        if (slot == 4 && !spriteFlip && cardPlaced) {
                            spriteFlip = true;
                            boardMarks[cursorRow2][colIndex] = true;
                            prepareAnimation();
                            faceUp = !faceUp;
                            cardPlaced = false;
                        }
                    }
                    continue;
                }
                drawFramedIcon(2, bonusBuffer[slot],
                        4 + slot * 47, 191 - lift, false);
            }
        }
        for (int row = 0; row < boardMarks.length; row++) {
            for (int col = 0; col < boardMarks[row].length; col++) {
                if (!boardMarks[row][col]) {
                    // Maps the 4-3-4 board to flat indices: row 0 is 0..3, row 1 is 4..6 and row 2
                    // is 7..10. This matches the 11 entries of buttonX, buttonY and boardIds.
                    int index = row * 3 + (row > 0 ? 1 : 0) + col;
                    buttonSprite.drawFrame(screenGraphics, 0,
                            buttonX[index], buttonY[index], 0);
                }
            }
        }
        if (!isDone(playerHand)) {
            // Same cell formula, with enemyTimer as the row and bossPhase as the column.
            int enemyCell = enemyTimer * 3 + (enemyTimer > 0 ? 1 : 0)
                    + bossPhase;
            advanceCursor(buildScreen, playerHand, false);
            drawSlot(screenGraphics, buildScreen,
                    playerHand, buttonX[enemyCell],
                    buttonY[enemyCell], 3);
        } else {
            pickRandomCell();
        }
        if (!faceUp && lastPicked != -3
                && cardPlaced) {
            advanceCursor(buttonSprite,
                    cursorSavedPos, false);
            drawSlot(screenGraphics, buttonSprite,
                    cursorSavedPos, 120, 164, 0);
            if (lastPicked == -2) {
                if (isDone(cursorSavedPos)) {
                    lastPicked = -3;
                }
            } else if (isDone(cursorSavedPos)) {
                lastPicked = -3;
            }
        }
        if (failed) {
            drawMessages(45, 48);
        } else {
            drawMessages(-1, 48);
        }

        int cell = cursorRow2 * 3 + (cursorRow2 > 0 ? 1 : 0)
                + colIndex;
        int targetX = buttonX[cell];
        int targetY = buttonY[cell];
        if (animX == 0) {
            animX = targetX;
        }
        // The cursor glides 25 px per frame across and 10 px per frame vertically, clamped so it
        // never passes the target. While it moves, bufferA's animation restarts. An animX or animY
        // of 0 counts as unset and snaps straight to the target.
        if (animX > targetX) {
            if ((animX -= 25) < targetX) {
                animX = targetX;
            }
            resetCursor(bufferA);
        } else if (animX < targetX) {
            if ((animX += 25) > targetX) {
                animX = targetX;
            }
            resetCursor(bufferA);
        }
        if (animY == 0) {
            animY = targetY;
        }
        if (animY > targetY) {
            if ((animY -= 10) < targetY) {
                animY = targetY;
            }
            resetCursor(bufferA);
        } else if (animY < targetY) {
            if ((animY += 10) > targetY) {
                animY = targetY;
            }
            resetCursor(bufferA);
        }
        if (!boardFull && isPlayerTurn && pendingMove) {
            drawSlot(screenGraphics, arenaScreen,
                    bufferA, animX, animY, 0);
        }
        if (!faceUp && lastPicked != -3
                && !cardPlaced && atTarget()) {
            // The revealed card is clipped to its slot area. The clip is then reset to the full
            // 240 x 260 screen that the other drawing uses.
            screenGraphics.setClip(90, 170, 70, 77);
            drawIcon(1, lastPicked, 101, 260, false);
            screenGraphics.setClip(0, 0, 240, 260);
            if (lastPicked == -2) {
                if (isDone(bufB)) {
                    cardPlaced = true;
                    // The final card on a full board sets failed, which passes 45 instead of -1 to
                    // drawMessages, and moves boxHeight to 219.
                    if (boardFull) {
                        boxHeight = 219;
                        failed = true;
                    }
                }
            } else if (isDone(bufA)) {
                cardPlaced = true;
                if (boardFull) {
                    boxHeight = 219;
                    failed = true;
                }
            }
        }
        int dx = destX - animX2;
        int dy = destY - animY2;
        int dyCopy = dy;
        int dxCopy = dx;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dyCopy);
        int minAbs = Math.min(absDx, absDy);
        // dist approximates the length of (dx, dy) as the larger part plus about 5/16 of the
        // smaller. For dx 30 and dy 40 it gives 70 - 15 - 7 + 1 = 49, where the true length is 50.
        // It is zero only when the ball already sits on its destination, so the division below
        // never sees zero.
        int dist;
        // approximate distance without a square root
        if ((dist = absDx + absDy - (minAbs >> 1)
                - (minAbs >> 2) + (minAbs >> 4)) != 0) {
            if (animSteps > 0) {
                animSteps--;
                buttonSprite.drawFrame(screenGraphics, 0,
                        buttonX[cellIndex],
                        buttonY[cellIndex], 0);
                // While animSteps counts down, the ring blinks two frames on and two off. 65280 is
                // 0x00FF00, pure green.
                if (animSteps / 2 % 2 == 0) {
                    screenGraphics.setColor(65280);
                    screenGraphics.drawArc(buttonX[cellIndex] - 15,
                            buttonY[cellIndex] - 15, 30, 30, 0, 360);
                }
            } else {
                if (dist <= ballSpeed) {
                    animX2 = destX;
                    animY2 = destY;
                } else {
                    // Each frame moves ballSpeed pixels along the direction. With speed 13, dx 30
                    // and dy 40 (dist 49) that is 7 across and 10 down. Integer division can
                    // undershoot, so once dist is within ballSpeed the ball snaps exactly onto
                    // destX and destY.
                    animX2 += ballSpeed * dx / dist;
                    animY2 += ballSpeed * dy / dist;
                }
                drawIcon(0, lastPicked,
                        animX2, animY2, false);
            }
        }
        if (animStep > 18 && animStep < 48) {
            int fade = 100;
            if (animStep < 23) {
                // The band fades in over animStep 19..22 and out over 44..47. At 20, fade is 40
                // and the band is 20 px tall, centred on y 130. From 23 to 43 it is the full 50 px
                // and the text is drawn.
                fade = 100 * (animStep - 18) / 5;
            } else if (animStep > 43) {
                fade = 100 * (48 - animStep) / 5;
            }
            screenGraphics.setClip(0, 0, 240, 260);
            int bandHeight = fade * 50 / 100;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 130 - bandHeight / 2, 240, bandHeight);
            if (fade == 100) {
                if (isPlayerTurn) {
                    chosenActor = 3;
                } else {
                    chosenActor = activeActor;
                }
                fontRenderer.setStyle(7);
                String firstLine = expandTemplate(300);
                fontRenderer.drawText(screenGraphics,
                        firstLine, 120, 123, 3);
                String secondLine = new StringBuffer().append("^2").append(
                        formatMoney(computeHandScore(), true)).toString();
                fontRenderer.drawText(screenGraphics,
                        secondLine, 120, 137, 3);
                // Returning here leaves out the status bar while the full band and its text are
                // shown.
                return;
            }
        } else {
            drawStatusBar(-25);
        }
    }

    /**
     * Moves the cursor up or down a row with wrap-around and clamps the column to the new row's
     * length; the middle row has 3 cells. Leaving the middle row from column 2 selects the last
     * column of a 4-cell row. A taken cell is passed to moveCursorSkipTaken, which steps sideways
     * in the same direction.
     */
    private static void moveSelection(int i1) {
        if (cursorRow2 + i1 > boardMarks.length - 1) {
            cursorRow2 = 0;
        } else if (cursorRow2 + i1 < 0) {
            cursorRow2 = boardMarks.length - 1;
        } else {
            cursorRow2 += i1;
        }
        if (colIndex > boardMarks[cursorRow2].length - 1) {
            colIndex = boardMarks[cursorRow2].length - 1;
        }
        if (prevRow == 1 && colIndex > 1) {
            colIndex = boardMarks[cursorRow2].length - 1;
        }
        prevCol = colIndex;
        prevRow = cursorRow2;
        if (boardMarks[cursorRow2][colIndex]) {
            moveCursorSkipTaken(i1, false);
        }
    }

    // hand-eval helpers

    private static int computeHandScore() {
        // Fixed slots keep their card value and move lastFixed, so later empty slots fill only
        // positions past it. Empty slots take values from unmarked board cells with non-negative
        // ids, which skips the -2 blank cell. Larger values go nearer the front. The sum then
        // applies the same -2 rule as recalcScore.
        int total = 0;
        int lastFixed = -1;
        for (int k = 0; k < 5; k++) {
            handScores[k] = 0;
        }
        for (int slot = 0; slot < 5; slot++) {
            if (bonusBuffer[slot] == -2) {
                handScores[slot] = -2;
            } else if (bonusBuffer[slot] == -1) {
                for (int row = 0; row < boardMarks.length; row++) {
                    for (int col = 0; col < boardMarks[row].length; col++) {
                        byte value;
                        if (!boardMarks[row][col]
                                && (value = boardIds[row * 3 + (row > 0 ? 1 : 0)
                                        + col]) >= 0) {
                            for (int pos = lastFixed + 1; pos <= slot
                                    && handScores[pos] != GameData.cardValues[value]; pos++) {
                                if (handScores[pos] < GameData.cardValues[value]) {
                                    for (int shift = pos; shift < slot; shift++) {
                                        handScores[shift + 1] = handScores[shift];
                                    }
                                    handScores[pos] = GameData.cardValues[value];
                                }
                            }
                        }
                    }
                }
            } else {
                handScores[slot] = GameData.cardValues[bonusBuffer[slot]];
                lastFixed = slot;
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            if (handScores[slot] == -2) {
                total /= 10;
            } else if (handScores[slot] != -1) {
                total += handScores[slot];
            }
        }
        return total;
    }

    /**
     * Steps the column with wrap-around. The first call moves past a taken cell. Later calls, with
     * flag true, keep stepping until they reach a free cell; on coming back round to prevCol they
     * change row through moveSelection instead.
     */
    private static void moveCursorSkipTaken(int i1, boolean flag) {
        if (colIndex + i1 > boardMarks[cursorRow2].length - 1) {
            colIndex = 0;
        } else if (colIndex + i1 < 0) {
            colIndex = boardMarks[cursorRow2].length - 1;
        } else {
            colIndex += i1;
        }
        if (boardMarks[cursorRow2][colIndex] && !flag) {
            moveCursorSkipTaken(i1, true);
            return;
        }
        if (boardMarks[cursorRow2][colIndex] && flag && prevCol != colIndex) {
            moveCursorSkipTaken(i1, true);
            return;
        }
        if (boardMarks[cursorRow2][colIndex] && flag && prevCol == colIndex) {
            moveSelection(i1);
        }
    }

    private static void resetGame() {
        int placeholder1 = 0;
        int bsIndex = 0;
        int placeholder3 = 0;
        boardFull = false;
        failed = false;
        cursorRow2 = 1;
        colIndex = 1;
        placedCount = 0;
        setFirstSlot(bufferA, 0);
        setFirstSlot(cursorBytes, 1);
        bonusBuffer = new byte[5];
        for (int k = 0; k < 5; k++) {
            bonusBuffer[k] = -1;
        }
        byte[] bs = new byte[10];
        boardIds = new byte[11];
        for (int k = 0; k < 11; k++) {
            boardIds[k] = -1;
        }
        for (int row = 0; row < boardMarks.length; row++) {
            for (int col = 0; col < boardMarks[row].length; col++) {
                boardMarks[row][col] = false;
            }
        }
        // activeActor becomes the first character with visible set. At least one must exist, or
        // the index runs past the array.
        int idx = 0;
        do {
            activeActor = idx;
            idx++;
        } while (!characters[activeActor].visible);
        // bs alternates the 5 frameFlags of activeActor with the 5 of characters[3].
        for (int j = 0; j < 5; j++) {
            bs[bsIndex] = characters[activeActor].frameFlags[j];
            bsIndex++;
            bs[bsIndex] = characters[3].frameFlags[j];
            bsIndex++;
        }
        int filled = 0;
        // Random cells are picked until all ten ids are placed, and occupied picks are retried.
        // With 11 cells, exactly one stays -1 and becomes the -2 blank below.
        do {
            int pos = GameData.randomInt(11);
            if (boardIds[pos] == -1) {
                boardIds[pos] = bs[filled];
                filled++;
            }
        } while (filled <= 9);
        for (int n = 0; n <= 10; n++) {
            if (boardIds[n] == -1) {
                boardIds[n] = -2;
                break;
            }
        }
        dirty = true;
        buttonX = new int[11];
        buttonY = new int[11];
        int pos = 0;
        int placeholder7 = 0;
        // Row 0 gets x 47, 97, 143, 191 at y 180. Row 1 gets x 71, 119, 169 at y 201, 199, 201.
        // Row 2 gets x 37, 95, 145, 204 at y 219. Each literal index equals pos at that step, so
        // every write lands on the cell being built.
        for (int step = 0; step < 4; step++) {
            if (step == 3) {
                buttonX[3] = 191;
            } else if (step == 1) {
                buttonX[1] = 97;
            } else {
                buttonX[pos] = 47 + step * 48;
            }
            buttonY[pos] = 180;
            pos++;
        }
        for (int step = 0; step < 3; step++) {
            if (step == 2) {
                buttonX[6] = 169;
            } else {
                buttonX[pos] = 71 + step * 48;
            }
            if (step == 1) {
                buttonY[5] = 199;
            } else {
                buttonY[pos] = 201;
            }
            pos++;
        }
        for (int step = 0; step < 4; step++) {
            if (step == 3) {
                buttonX[10] = 204;
            } else if (step == 1) {
                buttonX[8] = 95;
            } else {
                buttonX[pos] = 37 + step * 54;
            }
            buttonY[pos] = 219;
            pos++;
        }
        isPlayerTurn = true;
        faceUp = true;
        itemCount = -1;
        showBoard = true;
        // Starting at 18 runs the opening band fade in paint and releases pendingMove only at 48.
        animStep = 18;
        pendingMove = false;
        hasTie = isPlayerTurn;
        spriteFlip = false;
    }

    // sums the placed card values into the jackpot; once the board is full, also stores it
    private static void recalcScore() {
        int total = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (bonusBuffer[slot] == -2) {
                // A -2 slot divides everything summed before it by 10, with truncation. For
                // example, 100, 200, -2, 50 gives 300 / 10 + 50 = 80.
                total /= 10;
            } else if (bonusBuffer[slot] != -1) {
                total += GameData.cardValues[bonusBuffer[slot]];
            }
        }
        GameCanvas.currentMusicId = total;
        if (boardFull) {
            if (GameCanvas.currentMusicId >= 50000) {
                itemCount = 16;
                actionDelay = 0;
            }
            // A full board never stores a jackpot below 1.
            if (GameCanvas.currentMusicId <= 0) {
                GameCanvas.currentMusicId = 1;
            }
            boxX = GameCanvas.currentMusicId;
        }
    }

    // advances the idle animation
    private static void updateIdle() {
        // demoTicks is drawn down in steps of 20 only while animating is false. Otherwise
        // animating is switched on.
        if (demoTicks >= 20 && !animating) {
            demoTicks -= 20;
        } else {
            animating = true;
        }
        if (!isDone(idleHand)) {
            advanceCursor(groundSet, idleHand, false);
        }
    }

    // draws the idle animation

    private static void drawIdleHand() {
        drawSlot(screenGraphics, groundSet,
                idleHand, 0, 0, 0);
    }

    // integer lookup in the label table

    static int readTableInt(int row, int col) {
        // Label layout by index: 7..22 are names for cells below 8 and 23..38 are names for cells
        // 8..15. 39..54 are hints, 55..70 are counters, and from 71 there is a table of 4 columns.
        // Row 2, column 1 reads labels[80]. A non-numeric entry throws NumberFormatException.
        return Integer.parseInt(labels[71 + row * 4 + col]);
    }

    // initializes one SpriteFrame descriptor with sizes and random frame data
    private static void initCharacter(int index, int cell) {
        // replayPos is drawn once for index 0 and then advances by 2 each time index 0 is set up
        // again. A draw of 0 counts as unset and is drawn again.
        if (index == 0) {
            if (replayPos == 0) {
                replayPos = GameData.randomInt(16);
            } else {
                replayPos += 2;
            }
        }
        int match = -1;
        // match is the first earlier character whose cell lies in the same group of eight, either
        // 0..7 or 8..15.
        for (int k = 0; k < index; k++) {
            if (characters[k].lastKeyCode / 8 == cell / 8) {
                match = k;
                break;
            }
        }
        int base;
        if (cell >= 8) {
            characters[index].altSprite = eventScreen;
            characters[index].labelSprite = bonusScreen;
            base = 16;
        } else {
            characters[index].altSprite = doorSet;
            characters[index].labelSprite = coinSet;
            base = 0;
        }
        int tries = 0;
        int duplicate;
        // The name is redrawn until no earlier character and not characters[3] carries it. At
        // least one of the group's 16 names must therefore be free.
        do {
            SpriteFrame sprite = characters[index];
            int nameIndex = base + GameData.randomInt(16);
            int nameBase = 7;
            int labelIndex;
            int labelPos = labelIndex = 7 + nameIndex;
            String name;
            sprite.label = name = labels[labelPos];
            duplicate = 0;
            for (int other = 0; other < index; other++) {
                if (characters[index].label.equals(characters[other].label)) {
                    duplicate = 1;
                }
            }
            if (characters[index].label.equals(characters[3].label)) {
                duplicate = 1;
            }
        } while (duplicate != 0);
        characters[index].lastKeyCode = cell;
        SpriteFrame sprite = characters[index];
        int cellCopy = cell;
        int hintBase = 39;
        int hintIndex;
        int hintPos = hintIndex = 39 + cellCopy;
        String hintText;
        sprite.hint = hintText = labels[hintPos];
        SpriteFrame counterSprite = characters[index];
        int cellCopy2 = cell;
        int counterBase = 55;
        int counterIndex;
        int counterPos = counterIndex = 55 + cellCopy2;
        int counterValue;
        counterSprite.counter = counterValue = Integer.parseInt(labels[counterPos]);
        characters[index].selectedIndex = 10;
        characters[index].flags = 0;
        int frameIndex = cell % 8;
        if (match != -1) {
            int prevFrame;
            // Flips the low bit of the matched frame size, pairing 4 with 5 and 5 with 4.
            // currentFrame follows the match's frame plus 1, modulo 6.
            int frameValue = ((prevFrame = characters[match].frameSizes[0]) + 1) % 2
                    + (prevFrame / 2 << 1);
            characters[index].frameSizes[0] = frameValue;
            characters[index].frameSizes[1] = frameValue;
            characters[index].currentFrame = (characters[match].currentFrame + 1) % 6;
        } else {
            // Unmatched characters take replayPos % 8. Because frameIndex is reused,
            // frameOffsets[2] gets this value, while matched characters keep cell % 8.
            frameIndex = replayPos % 8;
            characters[index].frameSizes[0] = frameIndex;
            characters[index].frameSizes[1] = frameIndex;
            characters[index].currentFrame = GameData.randomInt(6);
        }
        characters[index].frameOffsets[2] = frameIndex;
        int randomFrame = GameData.randomInt(5);
        characters[index].frameSizes[3] = randomFrame;
        int randomOffset = GameData.randomInt(4);
        characters[index].frameOffsets[3] = randomOffset;
        characters[index].extraData = new byte[4];
        characters[index].layout = new byte[4];
        setFirstSlot(characters[index].layout,
                characters[index].frameSizes[0] * 6);
    }
}
