import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static boolean paused = false;
    private static long lastTickTime;
    static int[] stateStack = new int[8];
    static int stateIndex = 0;
    private static BarRenderer renderer;
    public static Graphics screenGraphics = null;
    private static boolean fadeComplete = false;
    private static int scrollOffset = 0;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    // Drawn into the back buffer while > 0, counted down every frame.
    public static int bannerTimer = -1;
    private static boolean assetsLoaded = false;
    private static int[] assetOffsets;
    private static byte[][] assetCache;
    private static String[] labels;
    private static byte[] labelIconAnim;
    private static byte[] iconAnim;
    private static byte[] headerB = new byte[4];
    private static boolean dirty = false;
    public static byte battleMode = 1;
    // Id of the message shown in the text box; -1 shows none.
    private static int boxHeight = 0;
    public static int actorSlot = 0;
    private static int defaultState = 0;
    private static byte flagA = 0;
    private static long elapsedTicks = 0L;
    private static byte activeRow = 1;
    private static boolean animating = true;
    private static boolean bannerVisible = false;
    private static boolean animating2 = true;
    private static boolean autoAdvance = true;
    // Column counts of the two row layouts.
    private static int STAGE_A_ID = 4;
    private static int STAGE_B_ID = 5;
    private static int confirmMask = 16;
    private static int cancelMask = 32;
    private static int[] recordIds = new int[3];
    private static byte[] menuPalette = new byte[4];
    private static int topArrowY = 0;
    private static int bottomArrowY = 0;
    private static boolean clearScreen = true;
    private static int bannerProgress = 0;
    // Frame and message last drawn into bannerImage; a change forces a redraw.
    private static int lastFrameIndex;
    private static int lastBoxHeight;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static String bannerText = "";
    private static int[] frameSequence = new int[8];
    private static int stackTop = 0;
    private static int[] rowSlots = new int[3];
    private static int rowSlotCursor = 0;
    private static boolean debugOn = false;
    private static boolean gameEnded = false;
    private static BarRenderer shopScreen = null;
    private static BarRenderer buttonSet = null;
    public static BarRenderer bodyFont = null;
    private static BarRenderer normalBar = null;
    private static BarRenderer itemSet = null;
    private static BarRenderer buildScreen = null;
    static BarRenderer backgroundWidget = null;
    private static BarRenderer badgeSprites = null;
    private static BarRenderer markerSprites = null;
    private static SpriteFrame currentSprite = null;
    public static SpriteFrame[] characters = null;
    private static byte[] downArrowFrames = new byte[4];
    private static byte[] mpPalette = new byte[4];

    private static void drawUnitRows(Graphics g, int textMode) {
        advanceCursor(markerSprites, menuPalette, true);
        advanceCursor(bodyFont, downArrowFrames, true);
        advanceCursor(bodyFont, mpPalette, true);
        activeRow = (byte) actorSlot;
        int minCharFrame = STAGE_A_ID;
        if (battleMode != 1)
            minCharFrame = STAGE_B_ID;
        if (bannerTimer > 0) {
            // The helpers below draw to screenGraphics, so it is pointed at backBuffer for the
            // turn bar and label. It must be restored before the background image is blitted.
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            defaultState = 2;
            drawTurnBar();
            int turnBarHeight = 61;
            // Frame 17 uses a taller turn bar offset for the label.
            if (frameSequence[stackTop] == 17)
                turnBarHeight = 65;
            // Frame 12 draws the label even in textMode 3; otherwise textMode 3 skips it.
            if (frameSequence[stackTop] == 12)
                drawLabel(turnBarHeight);
            else if (3 != textMode)
                drawLabel(turnBarHeight);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // Decremented on every call, even when already at or below zero. A value of 3 draws the
        // bar on three frames before reaching 0, and the -1 start never draws.
        bannerTimer--;
        int[] infoMsgs = new int[5];
        int[] descMsgs = new int[5];
        int[] hpColors = new int[5];
        // The colour array reaches drawPanel only in textMode 3; every other mode passes null.
        if (3 != textMode)
            hpColors = null;
        int idxBegin;
        int idxType;
        int idxDesc;
        // Picks the columns highlighted in textMode 0 and behind the active row. In the 4-column
        // layout, type and description share one column.
        if (minCharFrame == STAGE_A_ID) {
            if (textMode == 3) {
                for (int i = 0; i < 5; i++)
                    infoMsgs[i] = 2;
                idxBegin = 0;
                idxType = 3;
                idxDesc = 3;
            } else {
                for (int i = 0; i < 5; i++)
                    infoMsgs[i] = 0;
                idxBegin = 1;
                idxType = 2;
                idxDesc = 2;
            }
        } else if (textMode == 3) {
            for (int i = 0; i < 5; i++)
                infoMsgs[i] = 2;
            idxBegin = 2;
            idxType = 3;
            idxDesc = 4;
        } else {
            for (int i = 0; i < 5; i++)
                infoMsgs[i] = 0;
            idxBegin = 0;
            idxType = 1;
            idxDesc = 1;
        }
        // Centres the card on y = 130 by taking half its height above it; textMode 3 overrides
        // this with a fixed 60.
        int hOpenX = 130 - getCardHeight(minCharFrame, true) / 2;
        int mPickedBegin = -1;
        int mPickedType = -1;
        if (3 == textMode)
            hOpenX = 60;
        int totalMp = 0;
        // Starting values make the first visible row win both picks. Ties go to the later row for
        // the maximum (>=) and stay with the earlier row for the minimum (<).
        int minTotalMp = 99999999;
        int baseMp = -1;
        int baseVal = -1;
        // Counts only visible rows, so recordIds is indexed by visible position, not by party
        // slot.
        int iter = 0;
        for (int i = 0; i < 3; i++) {
            byte currentPartyMember = GameData.party[i];
            if (!characters[currentPartyMember].visible)
                continue;
            if (minCharFrame == STAGE_A_ID) {
                descMsgs[1] = characters[currentPartyMember].frameIds[1];
                descMsgs[2] = characters[currentPartyMember].frameIds[2];
                if (hpColors != null) {
                    hpColors[1] = 3;
                    hpColors[2] = 3;
                    if (characters[currentPartyMember].frameIds[0] == characters[currentPartyMember].frameTypes[0])
                        hpColors[0] = 1;
                    else
                        hpColors[0] = 0;
                    if (characters[currentPartyMember].frameIds[3] == characters[currentPartyMember].frameTypes[3])
                        hpColors[3] = 1;
                    else
                        hpColors[3] = 0;
                }
                if (textMode != 1 && textMode != 3) {
                    descMsgs[0] = characters[currentPartyMember].frameTypes[0];
                    descMsgs[3] = characters[currentPartyMember].frameTypes[3];
                } else {
                    descMsgs[0] = characters[currentPartyMember].frameIds[0];
                    descMsgs[3] = characters[currentPartyMember].frameIds[3];
                }
            } else {
                descMsgs[0] = characters[currentPartyMember].frameFlags[1];
                descMsgs[1] = characters[currentPartyMember].frameFlags[2];
                if (hpColors != null) {
                    hpColors[0] = 3;
                    hpColors[1] = 3;
                    if (characters[currentPartyMember].frameFlags[0] == characters[currentPartyMember].frameData[0])
                        hpColors[2] = 1;
                    else
                        hpColors[2] = 0;
                    if (characters[currentPartyMember].frameFlags[3] == characters[currentPartyMember].frameData[3])
                        hpColors[3] = 1;
                    else
                        hpColors[3] = 0;
                    if (characters[currentPartyMember].frameFlags[4] == characters[currentPartyMember].frameData[4])
                        hpColors[4] = 1;
                    else
                        hpColors[4] = 0;
                }
                if (textMode != 1 && textMode != 3) {
                    descMsgs[2] = characters[currentPartyMember].frameData[0];
                    descMsgs[3] = characters[currentPartyMember].frameData[3];
                    descMsgs[4] = characters[currentPartyMember].frameData[4];
                } else {
                    descMsgs[2] = characters[currentPartyMember].frameFlags[0];
                    descMsgs[3] = characters[currentPartyMember].frameFlags[3];
                    descMsgs[4] = characters[currentPartyMember].frameFlags[4];
                }
            }
            int beforeDescIdx = minCharFrame;
            if (textMode == 1) {
                for (int x = 0; x < 5; x++)
                    infoMsgs[x] = 2;
            } else if (textMode == 0) {
                for (int x = 0; x < 5; x++)
                    infoMsgs[x] = 0;
                infoMsgs[idxBegin] = 2;
                infoMsgs[idxType] = 2;
                infoMsgs[idxDesc] = 2;
                // The confirm and cancel bits sit above the column count. With 4 columns this
                // passes 4 | 16 | 32 = 52 to getCardHeight.
                int withConfirm = beforeDescIdx | confirmMask;
                beforeDescIdx = withConfirm | cancelMask;
            } else {
                if (activeRow > i) {
                    infoMsgs[idxBegin] = 2;
                    infoMsgs[idxType] = 2;
                    infoMsgs[idxDesc] = 2;
                    beforeDescIdx |= confirmMask;
                } else if (activeRow == i) {
                    infoMsgs[idxBegin] = 1;
                    infoMsgs[idxType] = 1;
                    infoMsgs[idxDesc] = 1;
                    // The active row gets the confirm bit only once 700 ms have passed since
                    // elapsedTicks.
                    if (System.currentTimeMillis() - elapsedTicks > 700L)
                        beforeDescIdx |= confirmMask;
                } else {
                    infoMsgs[idxBegin] = 0;
                    infoMsgs[idxType] = 0;
                    infoMsgs[idxDesc] = 0;
                }
            }
            // Each row slides toward its target y by at most 45 px per frame.
            int hOpen = hOpenX;
            int slideY;
            // -1 marks a row with no position yet; it snaps straight to its target. From 200
            // toward 130 a row goes 155, then 130.
            if (recordIds[iter] == -1) {
                slideY = hOpen;
                recordIds[iter] = hOpen;
            } else {
                if (recordIds[iter] > hOpen) {
                    recordIds[iter] -= 45;
                    if (recordIds[iter] < hOpen)
                        recordIds[iter] = hOpen;
                } else if (recordIds[iter] < hOpen) {
                    recordIds[iter] += 45;
                    if (recordIds[iter] > hOpen)
                        recordIds[iter] = hOpen;
                }
                slideY = recordIds[iter];
            }
            int rowY = slideY;
            rowSlots[rowSlotCursor] = rowY;
            // Wraps at 3 in battleMode 1 and at 2 otherwise, so only the first two rowSlots are
            // written in the other mode.
            rowSlotCursor = (rowSlotCursor + 1) % (battleMode == 1 ? 3 : 2);
            // Only the active row draws a panel; other rows still update positions and cost picks.
            if (activeRow == i) {
                String message = null;
                if (3 != textMode && 1 != textMode) {
                    if (0 == textMode)
                        message = expandTemplate(characters[currentPartyMember].keyCode);
                    else
                        message = expandTemplate(boxHeight);
                }
                // The message is shown only once the row has stopped sliding.
                if (message == null || rowY == hOpen)
                    drawPanel(currentPartyMember, 0, rowY, true, message, beforeDescIdx, infoMsgs, descMsgs, hpColors);
                else
                    drawPanel(currentPartyMember, 0, rowY, true, null, beforeDescIdx, infoMsgs, descMsgs, hpColors);
            }
            int sum = 0;
            // Negative entries add no cost; all others index GameData.costs. Every summed column
            // is reassigned for each row, so no value carries over.
            for (int x = 0; x < minCharFrame; x++)
                if (descMsgs[x] >= 0)
                    sum += GameData.costs[descMsgs[x]];
            if (sum >= totalMp) {
                int hTotalLifeTot = rowY + getCardHeight(beforeDescIdx, false);
                baseMp = hTotalLifeTot;
                totalMp = sum;
                mPickedBegin = i;
            }
            if (sum < minTotalMp) {
                int hMinTotalMpTot = rowY + getCardHeight(beforeDescIdx, false);
                baseVal = hMinTotalMpTot;
                minTotalMp = sum;
                mPickedType = i;
            }
            iter++;
        }
        if (0 == textMode) {
            int markerFrame = menuPalette[1] & 0xff;
            // Markers appear only when the highest or lowest cost row is the active one, 45 px
            // above that card's bottom.
            if (mPickedBegin == activeRow)
                markerSprites.drawAt(screenGraphics, 0, markerFrame, 40, baseMp - 45, 0);
            if (mPickedType == activeRow)
                markerSprites.drawAt(screenGraphics, 1, markerFrame, 40, baseVal - 45, 0);
            drawSlot(g, bodyFont, mpPalette, 120, hOpenX - 12, 0);
            drawSlot(g, bodyFont, downArrowFrames, 120, hOpenX + getCardHeight(minCharFrame, true), 0);
            topArrowY = hOpenX - 12;
            bottomArrowY = hOpenX + getCardHeight(minCharFrame, true);
        }
    }

    private static void advanceTick() {
        // flagA is a byte and wraps from 127 to -128.
        flagA++;
    }

    private static void drawIcon(int type, int which, int x, int y, boolean small) {
        drawIconFrame(type, which, x, y, small, 0, 0);
    }

    /**
     * card is ignored: the large variant is always drawn with frame offset 19 and clip 9.
     */
    private static void drawFramedIcon(int type, int which, int x, int y, boolean card) {
        drawIconFrame(type, which, x, y, false, 19, 9);
    }

    /**
     * Every frame is drawn 22 px above y, with frame indices shifted by frameOff.
     */
    private static void drawIconFrame(int type, int which, int x, int y, boolean small, int frameOff, int frameClip) {
        String s = null;
        switch (type) {
            case 0:
                if (small) {
                    buildScreen.draw(screenGraphics, frameOff, x, y - 22, 0);
                    break;
                }
                buildScreen.draw(screenGraphics, frameOff + 1, x, y - 22, 0);
                break;
            case 1:
                if (which > -1) {
                    advanceCursor(buildScreen, labelIconAnim, false);
                    // Sound 27 starts on the frame where slot 1 reads 1 and slot 2 reads 0.
                    if ((labelIconAnim[1] & 0xff) == 1 && (labelIconAnim[2] & 0xff) == 0)
                        startSound(27, false);
                    if (isDone(labelIconAnim)) {
                        buildScreen.draw(screenGraphics, frameOff + 15, x, y - 22, 0);
                        s = lookupLabel((byte) which);
                        backgroundWidget.drawCaption(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                        // bannerVisible limits advanceTick to one call, and only while frame 7 is
                        // on top, until it is cleared.
                        if (!bannerVisible) {
                            if (frameSequence[stackTop] == 7)
                                advanceTick();
                            bannerVisible = true;
                        }
                    } else {
                        drawSlotAt(screenGraphics, buildScreen, labelIconAnim, x, y - 22, 0, frameClip);
                        // While the animation runs, the caption appears once slot 1 reaches 4.
                        if ((labelIconAnim[1] & 0xff) == 4) {
                            s = lookupLabel((byte) which);
                            backgroundWidget.drawCaption(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                        }
                    }
                } else {
                    advanceCursor(buildScreen, iconAnim, false);
                    if ((labelIconAnim[1] & 0xff) == 1 && (labelIconAnim[2] & 0xff) == 0)
                        startSound(27, false);
                    if (isDone(iconAnim)) {
                        buildScreen.draw(screenGraphics, frameOff + 10, x, y - 22, 0);
                        if (!bannerVisible) {
                            if (frameSequence[stackTop] == 7)
                                advanceTick();
                            bannerVisible = true;
                        }
                    } else
                        drawSlotAt(screenGraphics, buildScreen, iconAnim, x, y - 22, 0, frameClip);
                }
                break;
            case 2:
                if (which > -1) {
                    buildScreen.draw(screenGraphics, frameOff + 15, x, y - 22, 0);
                    s = lookupLabel((byte) which);
                    backgroundWidget.drawCaption(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                    break;
                }
                buildScreen.draw(screenGraphics, frameOff + 10, x, y - 22, 0);
                break;
            case 3:
                if (small) {
                    buildScreen.draw(screenGraphics, frameOff + 17, x, y - 22, 0);
                    break;
                }
                buildScreen.draw(screenGraphics, frameOff + 18, x, y - 22, 0);
                break;
            case 4:
                if (small) {
                    advanceCursor(buildScreen, labelIconAnim, false);
                    drawSlotAt(screenGraphics, buildScreen, labelIconAnim, x, y - 22, 0, frameClip);
                    break;
                }
                buildScreen.draw(screenGraphics, frameOff + 16, x, y - 22, 0);
                break;
            case 5:
                if (small) {
                    advanceCursor(buildScreen, iconAnim, false);
                    drawSlotAt(screenGraphics, buildScreen, iconAnim, x, y - 22, 0, frameClip);
                    break;
                }
                buildScreen.draw(screenGraphics, frameOff + 11, x, y - 22, 0);
                break;
        }
        return;
    }

    private static void drawTurnBar() {
        // dirty selects itemSet over normalBar; both use frame defaultState at (120, 260).
        if (dirty) {
            itemSet.setFrame(defaultState);
            itemSet.draw(screenGraphics, 0, 120, 260, 0);
        } else {
            normalBar.setFrame(defaultState);
            normalBar.draw(screenGraphics, 0, 120, 260, 0);
        }
    }

    private static void drawTextBox(Graphics g, BarRenderer font, String s, short[] widths, int x, int y, int top,
            boolean force, boolean wrap) {
        // Null or empty text draws nothing and leaves the cached image untouched.
        if (s == null || s.length() == 0)
            return;
        // The font's drawing target is swapped to the banner image for rendering and always
        // restored on exit, forced or not.
        Graphics pGr = BarRenderer.takeTarget();
        // The text is rendered once into an off-screen image and reused until forced again.
        if (force) {
            // Created once at 215 x 56; any text taller than 56 px is cut off in the image.
            if (bannerImage == null) {
                bannerImage = Image.createImage(215, 56);
                bannerGraphics = bannerImage.getGraphics();
            }
            // Records which message the image holds, so drawStatusBar can tell when it must be
            // re-rendered.
            lastBoxHeight = boxHeight;
            GameCanvas.bannerText = s;
            bannerGraphics.setColor(0xffffff);
            bannerGraphics.fillRect(0, 0, 215, 56);
            BarRenderer.setTarget(bannerGraphics);
            font.drawText(s, widths, 0, 0, 0, -1, top, false);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int numLines = font.wrapLines(s, widths);
        // The clip limits the blit to the wrapped lines plus one pixel, and is 204 wide when
        // wrapping, else 215. Anchor 20 is TOP | LEFT.
        g.setClip(x, y, wrap ? 204 : 215, font.lineHeight() * numLines + 1);
        g.drawImage(bannerImage, x, y, 20);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        BarRenderer.setTarget(pGr);
    }

    private static void drawStatusBar(int barOffset) {
        // A new frame on top of the sequence restarts the box's opening animation.
        if (frameSequence[stackTop] != lastFrameIndex) {
            lastFrameIndex = frameSequence[stackTop];
            bannerProgress = 0;
        }
        // A message change restarts currentSprite's layout. Some layout groups restart only once
        // their current run is done; others restart at once.
        if (boxHeight != lastBoxHeight) {
            SpriteFrame sf = currentSprite;
            sf.enabled = true;
            switch (sf.layout[0]) {
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (isDone(sf.layout))
                        setFirstSlot(sf.layout, 6);
                    break;
                case 5:
                case 6:
                case 7:
                    setFirstSlot(sf.layout, 6);
                    break;
                case 0:
                case 1:
                case 8:
                case 9:
                    setFirstSlot(sf.layout, 8);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    if (isDone(sf.layout))
                        setFirstSlot(sf.layout, 8);
                    break;
            }
        }
        // Checked after the restart above, so switching the message to -1 still restarts the
        // sprite before the box is hidden.
        if (boxHeight == -1)
            return;
        String s = null;
        s = expandTemplate(boxHeight);
        short[] widths = null;
        // With animating2 set, widths are measured as if " 2" followed the text, while the line
        // count below uses the text alone.
        if (animating2)
            widths = shopScreen.measure(s + " 2", 204, 0);
        else
            widths = shopScreen.measure(s, 204, 0);
        int numLines = shopScreen.wrapLines(s, widths);
        int lineH = shopScreen.lineHeight();
        int boxH = lineH * numLines;
        int yTop = 10;
        // The box bottom stays at 53 + barOffset and grows upward. Two lines at 14 px give boxH 28
        // and boxTop 25 with no offset.
        int boxTop = 53 - boxH + barOffset;
        // The box grows open in steps of 20 percent before the text is drawn.
        if (bannerProgress < 100 && (bannerProgress += 20) < 100) {
            int barOpenHeight = 100 - bannerProgress;
            int tmpx = 10 + barOpenHeight * 204 / 200;
            int ww = 204 * bannerProgress / 100;
            int yy = boxTop + boxH * barOpenHeight / 100;
            int hh = boxH * bannerProgress / 100;
            fillRect(tmpx + 8, yy, ww, hh + 10, 0xffffff);
            drawFrame(screenGraphics, tmpx, yy - 1, ww, hh);
        } else {
            fillRect(18, boxTop, 204, boxH + 10, 0xffffff);
            drawFrame(screenGraphics, yTop, boxTop - 1, 204, boxH);
            if (clearScreen) {
                int bNr = -1;
                switch (activeRow) {
                    case 0:
                    case 1:
                    case 4:
                        bNr = 4;
                        break;
                    case 2:
                    case 5:
                    case 6:
                        bNr = 5;
                        break;
                }
                // This y is passed as the badge's x position. Default 115; row 2 gives 100, row 5
                // gives 80, row 6 gives 130, row 4 gives 160. Row 3 gets no badge because bNr
                // stays -1.
                int y = 115;
                boolean nLeft = activeRow == 2 || activeRow == 5;
                boolean nRight = activeRow == 6;
                boolean nUp = activeRow == 4;
                if (nLeft)
                    y = 100;
                else if (nRight)
                    y = 130;
                else if (nUp)
                    y = 160;
                if (activeRow == 5)
                    y -= 20;
                if (bNr >= 0)
                    badgeSprites.draw(screenGraphics, bNr, y, boxTop + 9 + boxH, 0);
            }
            // A forced redraw is needed when no image exists yet, because drawTextBox blits
            // bannerImage without rendering it when force is false.
            boolean forceRedraw = boxHeight != lastBoxHeight || bannerImage == null;
            drawTextBox(screenGraphics, shopScreen, s, widths, 18, boxTop + 5, 20, forceRedraw, true);
            if (animating2) {
                advanceCursor(buttonSet, headerB, true);
                drawSlot(screenGraphics, buttonSet, headerB, 215, boxTop + 5 - 2 + boxH, 0);
            }
        }
    }

    private static boolean canUseSpecial() {
        // && binds tighter than ||. With state 9, frame 23 and debugOn set, the result is true
        // whatever autoAdvance and gameEnded hold.
        if (autoAdvance && stateStack[stateIndex] == 9 && frameSequence[stackTop] != 13 && frameSequence[stackTop] != 26
                && frameSequence[stackTop] != 25 && frameSequence[stackTop] != 1 && frameSequence[stackTop] != 27
                && (!gameEnded || animating)
                || stateStack[stateIndex] == 9 && frameSequence[stackTop] == 23 && debugOn)
            return true;
        return false;
    }
}
