import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas handling the game loop, input, and screen management.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static int viewOffsetX = 0;
    private static int viewOffsetY = 0;
    private static int menuIndex = 0;
    private static boolean optionEnabled = false;
    private static long startTime;
    private static long pauseTime;
    private static int menuCount;
    /**
     * This is the state stack used by handleMenuState. It is separate from frameSequence, which
     * drives handleState2; state 25 leaves through this one.
     */
    static int[] stateStack = new int[8];
    static int stateIndex = 0;
    private static int hitCount;
    private static boolean firstFrame = true;
    private static int reelSpin;
    private static int[][] layoutTable = {{26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0},
            {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
    private static int cursorRow = 0;
    private static long currentTime;
    static int frameCounter = 0;
    public static Graphics screenGraphics = null;
    private static boolean fadeComplete = false;
    private static int scrollOffset = 0;
    private static Graphics backBuffer2 = null;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    /**
     * Redraw countdown for the static layer. A positive value makes the next paint rebuild the
     * layer through backBuffer, and every paint decrements it. Starting from 1, it reads 0 for the
     * rest of that same paint, which is when the two-pass loops copy overlays into the buffer, and
     * it is negative from then on.
     */
    public static int bannerTimer = -1;
    private static boolean paused = false;
    private static Image cachedImage;
    private static int assetCount;
    private static int assetPosition;
    private static int[] assetOffsets;
    private static String[] menuLabels;
    static String[] labels;
    private static String[] messageLines;
    public static boolean scoreSubmitted;
    static boolean onlineMode = false;
    private static int pageIndex = 0;
    private static int cursor = 0;
    private static boolean revealActive = false;
    private static int offsetX = -15;
    private static boolean imageReady = false;
    private static int selectedAction = 0;
    private static int displayedMoney = 0;
    private static byte[] bufA;
    private static byte[] bufB;
    private static byte[] bufC;
    private static byte[] bufD;
    private static byte[] bufE;
    /**
     * There are four reel animations of four bytes each. Index 1 holding 6 is treated as the reel
     * having stopped.
     */
    private static byte[][] reelAnims = new byte[4][4];
    private static byte[] bufF;
    private static byte[] cursorBytes = new byte[4];
    private static byte[] introAnim = new byte[4];
    private static byte[] headerF = new byte[4];
    private static boolean dirty = false;
    public static int chosenActor = 0;
    /**
     * battleMode selects the rule set, using values 1 to 4 in this class. Each push of state 26
     * sets it first, and the overlay draws groundSet frame battleMode - 1.
     */
    public static byte battleMode = 1;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxWidth = 0;
    /**
     * messageId is the current dialogue entry. Most states add one per press and leave at a fixed
     * value; -1 means no message text.
     */
    private static int messageId = 0;
    public static int actorIndex = 0;
    public static int slotIndex = 0;
    private static int backgroundMode = 0;
    /**
     * flagA is a per-state step counter that each state's enter resets. In states 5, 6 and 18 to
     * 20 it counts key presses.
     */
    private static byte flagA = 0;
    private static byte flagB = 0;
    private static byte cursorSlot = 0;
    private static boolean handPlaying;
    private static long elapsedTicks = 0L;
    private static byte activeRow = 1;
    private static int slideX = 0;
    private static boolean isPaused = false;
    private static boolean animating = true;
    private static int gameTicks = 0;
    private static String titleText = "";
    private static String secondPlayerName = "";
    private static String firstPlayerName = "";
    private static String thirdPlayerName = "";
    private static boolean resultShown = false;
    private static boolean animating2 = true;
    private static boolean autoAdvance = true;
    private static int gridColumns = 4;
    private static int gridRows = 5;
    private static boolean clearScreen = true;
    private static int lastRoll;
    private static int lastMode;
    /**
     * This is the stack of handleState2 states, and frameSequence[stackTop] is the one running.
     * State 26 is pushed on top as an overlay and pops itself; with 8 entries, nesting can go at
     * most 8 deep.
     */
    private static int[] frameSequence = new int[8];
    private static int stackTop = 0;
    private static int turnCount = 0;
    private static int cellRestBlink = 0;
    private static int cellCounterY = 0;
    /**
     * currentBoard cells 0, 3 and 4 hold the balls of columns 0 to 2, and cells 1 and 2 are the
     * cells between them. initialBoard keeps the values a column goes back to when reset.
     */
    private static byte[] currentBoard = null;
    private static byte[] initialBoard = null;
    /**
     * These are taken flags for the 30 balls, indexed like GameData.ballIds in state 13.
     */
    private static boolean[] flagsA = new boolean[30];
    /**
     * Per-column flags for the up to three board columns, indexed by currentSlot.
     */
    private static boolean[] columnSolved = new boolean[3];
    private static int currentSlot = 0;
    private static boolean inSubMenu;
    private static boolean dirty2 = false;
    private static boolean confirmPending = false;
    private static boolean hasResult = false;
    private static int cellCounterX = 0;
    private static boolean[] filledSlots = new boolean[3];
    private static int lastScrollPos = 0;
    private static boolean comboActive = false;
    /**
     * Screen pattern for the board: 1 marks a column cell and 2 a cell between columns. Its five
     * entries cap the board at five cells.
     */
    private static byte[] borderPattern = {1, 2, 1, 2, 1};
    private static int animX;
    /**
     * This points at the current character's frameTypes in battleMode 1 or frameData in battleMode
     * 2. It is the same array, not a copy.
     */
    private static byte[] blinkBuffer = null;
    private static int roundCount = 0;
    private static boolean cardPlaced = false;
    private static int selectedCell = -3;
    private static int selectedSlot = 0;
    private static boolean faceUp = true;
    private static boolean firstPick = true;
    private static boolean playerStarts;
    private static boolean pendingMove;
    private static byte[] bufferA = new byte[4];
    private static int gridRow = 1;
    private static int gridCol = 1;
    static int jackpot = 0;
    private static int placedCount = 0;
    private static byte[] pickedCells = null;
    private static int boardScrollX;
    private static int boardScrollY;
    /**
     * Marks for the board cells, in rows of 4, 3 and 4 (11 in all), matching the flat blockTypeIds
     * index used in state 22.
     */
    private static boolean[][] boardMarks = {{false, false, false, false}, {false, false, false},
            {false, false, false, false}};
    private static byte[] blockTypeIds = null;
    private static int prevCol = 0;
    private static int prevRow = 0;
    private static int activeActor = 0;
    private static boolean boardFull = false;
    private static byte[] cursorSavedPos = new byte[4];
    private static boolean animationPending = false;
    private static int idleTimer = 0;
    private static boolean inMenu = true;
    private static boolean bgmOn = true;
    private static boolean vibeOn = true;
    private static boolean lightOn = true;
    private static boolean numberSpinUp = false;
    private static boolean goalReached = true;
    private static boolean demoMode = false;
    /**
     * Progress of the state 26 overlay; the overlay pops once it exceeds 98.
     */
    private static int introProgress = 0;
    private static boolean gameWon = false;
    private static byte[] idleHand = null;
    public static BarRenderer fontRenderer = null;
    public static BarRenderer iconSprites = null;
    private static BarRenderer digitRenderer = null;
    public static BarRenderer bodyFont = null;
    static BarRenderer bannerRenderer = null;
    private static BarRenderer buttonSprite = null;
    private static BarRenderer bottomWidget = null;
    private static BarRenderer buildScreen = null;
    private static BarRenderer arenaScreen = null;
    private static BarRenderer battleScreen = null;
    private static BarRenderer groundSet = null;

    // Runs one event for a screen state: 0 enter, 1 update, 2 paint, 3 exit.
    private static void handleState2(int state, int event) {
        // lastMode remembers the state painted last time. The first paint after any state change
        // therefore rebuilds the back-buffer layer once, even if the new state's enter never set
        // bannerTimer.
        if (event == 2 && lastMode != state) {
            bannerTimer = 1;
            lastMode = state;
        }
        switch (state) {
            case 0:
                if (event == 1) {
                    // This is the usual state switch. Key state is cleared first. The old state's
                    // exit runs while it is still frameSequence[stackTop], then the top entry is
                    // replaced, then the new state's enter runs. The enter runs inside this
                    // update, so most call sites return straight after.
                    clearKeyState();
                    handleState2(frameSequence[stackTop], 3);
                    frameSequence[stackTop] = 2;
                    handleState2(2, 0);
                    return;
                }
                if (event == 0) {
                    GameData.resetRound();
                    GameData.startLevel(1);
                    GameData.shuffleBalls();
                    GameData.dealCards();
                    GameData.resetPlayers();
                    GameData.resetScores();
                    return;
                }
                return;
            case 1:
                if (event == 1) {
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    // Only a positive bannerTimer rebuilds the static layer through backBuffer.
                    // Every frame then starts from the backgroundImage blit, and bannerTimer is
                    // decremented after it.
                    if (bannerTimer > 0) {
                        // screenGraphics is swapped for backBuffer because helpers such as
                        // drawTurnBar take no Graphics argument; the swap is how they are pointed
                        // at the buffer. savedGraphics must be put back before anything else
                        // paints to the screen.
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
                        drawBorderBox(screenGraphics, 6, 53, 228, 141, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawMenuItems(screenGraphics, 28, 51, 184, 130);
                    drawMessages(42, -1);
                    return;
                }
                if (event == 0) {
                    openMenu(3);
                    // scrollOffset is 0 only until the first entry here sets it to 5. While it
                    // stays 5, later entries skip the pause.
                    if (scrollOffset == 0) {
                        pauseActiveSound();
                    }
                    scrollOffset = 5;
                    return;
                }
                if (event == 3) {
                    backBuffer2 = null;
                    fadeComplete = false;
                    resumeQueuedSound();
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    // 400 is Player.STARTED. Once sound 21 is no longer playing, it is stopped and
                    // sound 1 is started in its place. players[21] is only read when soundOn is
                    // set and 21 is the active sound.
                    if (soundOn && activeSoundId == 21 && players[21].getState() != 400) {
                        stopActiveSound();
                        startSound(1, false);
                    }
                    // After 900 ms, isPaused is raised once. Enter clears it and stamps
                    // elapsedTicks.
                    if (System.currentTimeMillis() - elapsedTicks > 900L && !isPaused) {
                        isPaused = true;
                    }
                    if (isKeyHeld(196640)) {
                        bannerTimer = 1;
                        // Enter sets messageId to 129, so the second press, from 130 to 131, moves
                        // on to state 4.
                        if (++messageId > 130) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 4;
                            handleState2(4, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    isPaused = false;
                    dirty = true;
                    activeRow = 4;
                    clearScreen = true;
                    setFirstSlot(currentSprite.layout, 12);
                    elapsedTicks = System.currentTimeMillis();
                    setFirstSlot(introAnim, 0);
                    messageId = 129;
                    animating2 = true;
                    startSound(21, true);
                    return;
                }
                return;
            case 4:
                if (event == 1) {
                    // gameWon is set when the state 26 overlay pops. While it holds and animating
                    // is false, this state only runs updateIdle and ignores the dialogue keys.
                    if (battleMode > 1 && gameWon && !animating) {
                        updateIdle();
                        return;
                    }
                    if (isKeyHeld(196640)) {
                        if (battleMode != 3) {
                            messageId++;
                        }
                        // battleMode 1 enters at message 131 and leaves after one press.
                        // battleMode 2 enters at 215 and leaves after two. messageId is only
                        // advanced outside battleMode 3.
                        if (messageId > 131 && battleMode == 1 || messageId > 216 && battleMode == 2) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 5;
                            handleState2(5, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, false);
                    drawMessages(45, 48);
                    if (battleMode > 1 && gameWon && !animating) {
                        drawIdleHand();
                    }
                    return;
                }
                if (event == 0) {
                    if (battleMode == 1) {
                        messageId = 131;
                    } else {
                        animating2 = true;
                        messageId = 215;
                    }
                    dirty = true;
                    actorIndex = 0;
                    activeRow = 4;
                    setFirstSlot(currentSprite.layout, 4);
                    return;
                }
                if (event == 3) {
                    isPaused = false;
                    gameWon = false;
                    animating = false;
                    return;
                }
                return;
            case 5:
                if (event == 1) {
                    if (flagA != 0) {
                        advanceCursor(currentSprite.bodySprite, currentSprite.layout, isPaused);
                    }
                    advanceCursor(bottomWidget, bufC, true);
                    advanceCursor(friendScreen, bufD, true);
                    if (isDone(bufF) && battleMode == 1) {
                        resetCursor(bufF);
                        GameData.random(8);
                        GameData.random(8);
                    }
                    // Every second frame while flagA > 1, the cell position steps back from (X 9,
                    // Y 4), set on enter. Four steps bring cellCounterY to 0 and nine more bring
                    // cellCounterX to 0, about 26 frames in all.
                    if (frameCounter % 2 == 0 && flagA > 1) {
                        if (--cellCounterY < 0) {
                            cellCounterY = 0;
                            cellCounterX--;
                        }
                        if (cellCounterX < 0) {
                            cellCounterX = 0;
                            cellCounterY = 0;
                        }
                    }
                    switch (flagA) {
                        case 4:
                            if (turnCount <= 300) {
                                turnCount += 20;
                                break;
                            }
                            turnCount = 300;
                            break;
                        default:
                            break;
                    }
                    // In battleMode 1 the presses take flagA from 0 to 2 (case 1 adds one more),
                    // then 2 to 4 (case 3 falls into 4), then 4 to 5, which leaves for state 6. In
                    // battleMode 2 it goes 0 to 1, then 1 to 2, which leaves.
                    if (isKeyHeld(196640)) {
                        flagA++;
                        bannerTimer = 1;
                        switch (flagA) {
                            case 0:
                                clearScreen = false;
                                slideX = 180;
                                break;
                            case 1:
                                messageId++;
                                if (battleMode == 1) {
                                    clearScreen = true;
                                    setFirstSlot(currentSprite.layout, 3);
                                    isPaused = false;
                                    dirty = true;
                                    turnCount = 300;
                                    flagA++;
                                    break;
                                }
                                startSound(-1, false);
                                break;
                            case 3:
                                flagA++;
                                // falls through
                            case 4:
                                startSound(-1, false);
                                messageId = 136;
                                break;
                            case 6:
                                flagA++;
                                break;
                            default:
                                break;
                        }
                        if (flagA > 4 && battleMode == 1) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 6;
                            handleState2(6, 0);
                            return;
                        }
                        if (flagA > 1 && battleMode == 2) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 6;
                            handleState2(6, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    switch (flagA) {
                        case 0:
                            if (bannerTimer > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                bottomWidget.drawFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            bannerTimer--;
                            drawSlot(screenGraphics, bottomWidget, bufC, 120, 130, 0);
                            drawSlot(screenGraphics, friendScreen, bufD, 120, 130, 0);
                            if (battleMode != 1 && !isDone(bufE)) {
                                drawSlot(screenGraphics, buildScreen, bufE, 120, 130, 0);
                                advanceCursor(buildScreen, bufE, true);
                            }
                            break;
                        case 1:
                            if (battleMode == 1) {
                                if (bannerTimer > 0) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                    drawTurnBar();
                                    screenGraphics = savedGraphics;
                                }
                                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                                bannerTimer--;
                                drawSlot(screenGraphics, currentSprite.bodySprite, currentSprite.layout, slideX, 130, 0);
                                break;
                            }
                            if (bannerTimer > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                bottomWidget.drawFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            bannerTimer--;
                            drawSlot(screenGraphics, bottomWidget, bufC, 120, 130, 0);
                            drawSlot(screenGraphics, friendScreen, bufD, 120, 130, 0);
                            if (!isDone(bufE)) {
                                drawSlot(screenGraphics, buildScreen, bufE, 120, 130, 0);
                                advanceCursor(buildScreen, bufE, true);
                            }
                            break;
                        case 2:
                        case 3:
                            if (bannerTimer > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawTurnBar();
                                drawBoard(true);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            bannerTimer--;
                            activeRow = 6;
                            drawCells(true);
                            drawSlot(screenGraphics, currentSprite.bodySprite, currentSprite.layout, slideX, 130, 0);
                            break;
                        case 4:
                            if (bannerTimer > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                bottomWidget.drawFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            bannerTimer--;
                            drawSlot(screenGraphics, bottomWidget, bufC, 120, 130, 0);
                            drawSlot(screenGraphics, friendScreen, bufD, 120, 130, 0);
                            if (!isDone(bufE)) {
                                drawSlot(screenGraphics, buildScreen, bufE, 120, 130, 0);
                                advanceCursor(buildScreen, bufE, true);
                            }
                            break;
                        default:
                            break;
                    }
                    drawStatusBar(0);
                    activeRow = -1;
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    bannerTimer = 1;
                    GameData.resetTurn();
                    cellCounterY = 4;
                    cellCounterX = 9;
                    dirty = false;
                    clearScreen = false;
                    isPaused = true;
                    backgroundMode = 2;
                    slideX = 180;
                    if (battleMode == 1) {
                        messageId = 132;
                        animating2 = true;
                    } else {
                        messageId = 217;
                        animating2 = true;
                    }
                    setFirstSlot(bufF, 0);
                    actorIndex = 0;
                    flagA = 0;
                    activeRow = 4;
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    if (battleMode == 1) {
                        setFirstSlot(bufE, 19);
                    } else {
                        setFirstSlot(bufE, 20);
                    }
                    setFirstSlot(currentSprite.layout, 4);
                    elapsedTicks = System.currentTimeMillis();
                    startSound(-1, true);
                    startSound(2, true);
                    return;
                }
                if (event == 3) {
                    backgroundMode = 0;
                    setFirstSlot(currentSprite.layout, 0);
                    animating = false;
                    startSound(5, true);
                    return;
                }
                return;
            case 6:
                if (event == 1) {
                    if (battleMode == 1 && gameWon && !animating) {
                        updateIdle();
                        return;
                    }
                    // Once past message 139, the sprite switches to animation 3 when 900 ms have
                    // passed since elapsedTicks. isPaused keeps this from repeating.
                    if (messageId > 139 && currentTime - elapsedTicks > 900L && !isPaused) {
                        setFirstSlot(currentSprite.layout, 3);
                        elapsedTicks = currentTime;
                        activeRow = 6;
                        isPaused = true;
                    }
                    // While flagA is 1, key input waits until hitCount reaches 2 in battleMode 1,
                    // or 3 in any other mode.
                    if (flagA == 1 && (hitCount < 2 || hitCount < 3 && battleMode != 1)) {
                        return;
                    }
                    if (isKeyHeld(196640)) {
                        if (battleMode == 1 && dirty && ++messageId > 139) {
                            setFirstSlot(currentSprite.layout, 3);
                            activeRow = 6;
                            elapsedTicks = currentTime;
                            refreshFrame();
                            dirty = false;
                            // This pushes overlay state 26 without running this state's exit. The
                            // current state stays underneath with its variables intact and resumes
                            // when 26 pops itself. battleMode is left at 1 on this path, so the
                            // overlay shows groundSet frame 0.
                            stackTop++;
                            frameSequence[stackTop] = 26;
                            handleState2(26, 0);
                        }
                        if (!dirty) {
                            flagA++;
                        }
                        if (messageId == 140 && flagA > 1) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 9;
                            handleState2(9, 0);
                            return;
                        }
                    } else if (messageId > 139 && dirty) {
                        dirty = false;
                        animating2 = false;
                        flagA++;
                        messageId = 140;
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        backgroundMode = 3;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    if (messageId > 139) {
                        activeRow = 6;
                        // bannerTimer is 0 here only in the paint that just rebuilt the back
                        // buffer: it was 1 above and was decremented after the blit. So these
                        // overlays are drawn on screen and copied into the buffer once, and on
                        // later frames they come back with the backgroundImage blit.
                        if (bannerTimer == 0) {
                            // Pass 0 draws on screen, pass 1 into the back buffer
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                fillPanel(screenGraphics, 0, 0, 240, 260, 0);
                                drawLabel(66);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        if (bannerTimer == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                if (isPaused && currentTime - elapsedTicks > 900L) {
                                    currentSprite.drawImage(screenGraphics, 180, 130, true);
                                } else {
                                    currentSprite.drawSprite(screenGraphics, 180, 130, 0, true);
                                }
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        } else {
                            // On frames after the rebuild, only the 47×44 rectangle around the
                            // sprite at (180, 130) is repainted over the blitted background, so
                            // the sprite animates while the overlays stored in the buffer stay as
                            // they are. The clip is saved first and restored afterwards because
                            // everything drawn later in this paint expects the full clip.
                            int clipX = screenGraphics.getClipX();
                            int clipY = screenGraphics.getClipY();
                            int clipWidth = screenGraphics.getClipWidth();
                            int clipHeight = screenGraphics.getClipHeight();
                            screenGraphics.setClip(155, 110, 47, 44);
                            if (isPaused) {
                                currentSprite.drawImage(screenGraphics, 180, 130, true);
                            } else {
                                currentSprite.drawSprite(screenGraphics, 180, 130, 0, true);
                            }
                            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        if (flagA == 0) {
                            animating2 = false;
                            drawChoicePanel(false, false);
                        } else if (flagA == 1) {
                            drawChoicePanel(true, true);
                        } else if (flagA > 1) {
                            drawChoicePanel(true, false);
                        } else if (flagA < 0) {
                            animating2 = false;
                            drawChoicePanel(false, false);
                        }
                    } else {
                        currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                        if (messageId < 147) {
                            animating2 = true;
                        } else {
                            animating2 = false;
                        }
                    }
                    drawStatusBar(0);
                    if (bannerTimer == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            drawMessages(-1, 48);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                    // This is the exact negation of the wait test in update, so prompt 45 appears
                    // only while key presses are being accepted.
                    if (flagA != 1 || hitCount >= 2 && (hitCount >= 3 || battleMode == 1)) {
                        drawMessages(45, -1);
                    }
                    if (battleMode == 1 && gameWon && !animating) {
                        drawIdleHand();
                    }
                    return;
                }
                if (event == 0) {
                    elapsedTicks = currentTime;
                    if (gameWon) {
                        return;
                    }
                    if (battleMode == 1) {
                        messageId = 137;
                        clearScreen = true;
                        setFirstSlot(currentSprite.layout, 1);
                        activeRow = 4;
                    } else {
                        dirty = false;
                        clearScreen = true;
                        messageId = 140;
                        setFirstSlot(currentSprite.layout, 3);
                        activeRow = 6;
                    }
                    // flagA starts at -1 in battleMode 1 and at 0 in battleMode 2.
                    flagA = -1;
                    if (battleMode == 2) {
                        flagA++;
                    }
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    GameData.prepareTurn();
                    startSound(3, true);
                    return;
                }
                if (event == 3) {
                    actorIndex = -1;
                    slotIndex = -1;
                    flagB = 0;
                    dirty = true;
                    animating2 = true;
                    clearScreen = true;
                    return;
                }
                return;
            case 9:
                if (event == 1) {
                    clearScreen = true;
                    activeRow = 4;
                    // Enter clears isPaused, so the first update resets messageId to 141 once. The
                    // next press, from 141 to 142, moves to state 12.
                    if (!isPaused) {
                        messageId = 141;
                        dirty = true;
                        isPaused = true;
                    }
                    if (isKeyHeld(196640) && ++messageId > 141) {
                        elapsedTicks = System.currentTimeMillis();
                        demoMode = false;
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 12;
                        handleState2(12, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    elapsedTicks = System.currentTimeMillis();
                    dirty = true;
                    animating2 = false;
                    isPaused = false;
                    clearScreen = true;
                    activeRow = 4;
                    messageId = 141;
                    titleText = characters[3].hint;
                    setFirstSlot(currentSprite.layout, 13);
                    gameWon = false;
                    animating = false;
                    startSound(22, true);
                    return;
                }
                if (event == 3) {
                    slotIndex = -1;
                    flagB = 1;
                    return;
                }
                return;
            case 11:
                if (event == 1) {
                    if (isKeyHeld(196640)) {
                        if (battleMode != 3) {
                            messageId++;
                        }
                        // Enter sets 141 and the press normally increments it, so this holds when
                        // battleMode 3 skipped the increment.
                        if (messageId == 141) {
                            elapsedTicks = System.currentTimeMillis();
                        }
                        demoMode = false;
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 12;
                        handleState2(12, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    isPaused = false;
                    activeRow = 4;
                    setFirstSlot(currentSprite.layout, 0);
                    resetCursor(enemyAnim.layout);
                    setFirstSlot(currentSprite.faceAnim, 7);
                    messageId = 141;
                    elapsedTicks = System.currentTimeMillis();
                    return;
                }
                if (event == 3) {
                    slotIndex = -1;
                    flagB = 0;
                    GameData.comboCount = 0;
                    actorIndex = 0;
                    dirty = true;
                    resultShown = true;
                    elapsedTicks = System.currentTimeMillis();
                    return;
                }
                return;
            case 12:
                if (event == 1) {
                    if (actorIndex < 3) {
                        advanceCursor(characters[actorIndex].altSprite, characters[actorIndex].layout, true);
                    }
                    if (isKeyHeld(196640)) {
                        demoMode = true;
                        elapsedTicks = System.currentTimeMillis();
                        if (slotIndex == 2) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 13;
                            handleState2(13, 0);
                        } else {
                            // A press with slots still left re-enters this state to show the next
                            // character. This state has no exit case, so only its enter runs.
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 12;
                            handleState2(12, 0);
                        }
                    }
                    activeRow = (byte) slotIndex;
                    return;
                }
                if (event == 2) {
                    drawUnitRows(screenGraphics, 2);
                    drawMessages(47, 48);
                    flushPendingAction();
                    return;
                }
                if (event == 0) {
                    // States 9 and 11 clear demoMode before entering here, and this state's own
                    // key handling sets it. So resetRows runs on the first entry, not on each
                    // re-entry for the next character.
                    if (!demoMode) {
                        resetRows();
                    }
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    clearScreen = true;
                    // slotIndex advances by one per entry. A hidden character is skipped, but at
                    // most one in a row.
                    if (++slotIndex <= 2) {
                        actorIndex = GameData.slotOrder[slotIndex];
                    }
                    if (!characters[actorIndex].visible && ++slotIndex <= 2) {
                        actorIndex = GameData.slotOrder[slotIndex];
                    }
                    backgroundMode = 0;
                    flagA = 0;
                    if (battleMode == 1) {
                        messageId = 75 + GameData.random(5);
                    } else {
                        messageId = 85 + GameData.random(5);
                    }
                    activeRow = 0;
                    // Past the third slot, or on reaching character 3, the enter hands over to
                    // state 13 from inside itself and returns at once.
                    if (slotIndex > 2) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 13;
                        handleState2(13, 0);
                        return;
                    }
                    if (actorIndex == 3) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 13;
                        handleState2(13, 0);
                        return;
                    }
                    if (battleMode == 1) {
                        GameData.rollSingle();
                    } else {
                        GameData.rollDouble();
                    }
                    // missing counts values that do not exist, each stored as -2 in boxX, boxY or
                    // boxWidth. battleMode 2 reads frameData entries 0, 4 and 3; battleMode 1
                    // reads frameTypes entries 0 and 3.
                    int missing = 0;
                    if ((battleMode == 2 ? characters[actorIndex].frameData[0] : characters[actorIndex].frameTypes[0]) >= 0) {
                        boxX = GameData.ballValues[battleMode == 2 ? characters[actorIndex].frameData[0] : characters[actorIndex].frameTypes[0]];
                    } else {
                        missing++;
                        boxX = -2;
                    }
                    if ((battleMode == 2 ? characters[actorIndex].frameData[4] : characters[actorIndex].frameTypes[3]) >= 0) {
                        if (battleMode == 2) {
                            boxWidth = GameData.ballValues[battleMode == 2 ? characters[actorIndex].frameData[4] : characters[actorIndex].frameTypes[3]];
                        } else {
                            boxY = GameData.ballValues[battleMode == 2 ? characters[actorIndex].frameData[4] : characters[actorIndex].frameTypes[3]];
                        }
                    } else if (battleMode == 2) {
                        missing++;
                        boxWidth = -2;
                    } else {
                        missing++;
                        boxY = -2;
                    }
                    if (battleMode == 2) {
                        if (characters[actorIndex].frameData[3] >= 0) {
                            boxY = GameData.ballValues[characters[actorIndex].frameData[3]];
                        } else {
                            missing++;
                            boxY = -2;
                        }
                    }
                    // Frame offsets are taken within the character's block of six (frameSizes[0] *
                    // 6). The offset is 0 when every value exists, 3 when one is missing, and 4
                    // when two or more are.
                    if (missing > 1) {
                        setFirstSlot(characters[actorIndex].layout, characters[actorIndex].frameSizes[0] * 6 + 4);
                    } else if (missing > 0) {
                        setFirstSlot(characters[actorIndex].layout, characters[actorIndex].frameSizes[0] * 6 + 3);
                    } else {
                        setFirstSlot(characters[actorIndex].layout, characters[actorIndex].frameSizes[0] * 6);
                    }
                    // flagB rises by one per entry and stops at 3.
                    if (++flagB > 3) {
                        flagB--;
                    }
                    dirty = false;
                    animating2 = false;
                    startSound(3, true);
                    triggerEvent(2, GameData.slotOrder[slotIndex]);
                    return;
                }
                return;
            case 13:
                if (event == 1) {
                    if (inSubMenu) {
                        if (isKeyHeld(262144)) {
                            inSubMenu = false;
                            bannerTimer = 1;
                            return;
                        }
                        if (isKeyHeld(33024)) {
                            // This steps to the next visible slot and wraps at 3. If none of the
                            // three slotOrder characters is visible, it never ends.
                            do {
                                if (++slotIndex >= 3) {
                                    slotIndex = 0;
                                }
                            } while (!characters[GameData.slotOrder[slotIndex]].visible);
                            return;
                        }
                        if (isKeyHeld(16388)) {
                            do {
                                if (--slotIndex < 0) {
                                    slotIndex = 2;
                                }
                            } while (!characters[GameData.slotOrder[slotIndex]].visible);
                            return;
                        }
                    } else {
                        // In this state dirty2 means the ball picker is open. The sub-menu can
                        // only be opened while the picker is closed.
                        if (!dirty2 && isKeyHeld(262144)) {
                            inSubMenu = true;
                            slotIndex = 0;
                            // This finds the first visible character in slotOrder. slotIndex is
                            // not wrapped here, so one of the first three must be visible.
                            while (!characters[GameData.slotOrder[slotIndex]].visible) {
                                slotIndex++;
                            }
                            bannerTimer = 1;
                        } else if (!dirty2) {
                            advanceCursor(arenaScreen, cursorBytes, true);
                            if (!allSolved()) {
                                if (isKeyHeld(196640)) {
                                    bannerTimer = 1;
                                    if (!confirmPending) {
                                        firstFrame = true;
                                        confirmPending = true;
                                    } else {
                                        firstFrame = true;
                                        confirmPending = false;
                                        // hasResult is what drawPanel returned for the confirm
                                        // panel in the latest paint. If it is set, the column goes
                                        // back to its initial ball, is marked filled but unsolved,
                                        // and the cursor moves on. Otherwise the ball picker
                                        // opens, which is what dirty2 means in this state.
                                        if (hasResult) {
                                            columnSolved[currentSlot] = false;
                                            filledSlots[currentSlot] = true;
                                            if (currentSlot == 0) {
                                                // Column 0 lives in board cell 0; columns 1 and 2
                                                // live in cells 3 and 4.
                                                currentBoard[currentSlot] = initialBoard[currentSlot];
                                            } else {
                                                currentBoard[currentSlot + 2] = initialBoard[currentSlot + 2];
                                            }
                                            // The last column is 1 in battleMode 1, which has two
                                            // columns, and 2 otherwise; past it the slot wraps to
                                            // 0.
                                            if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                                currentSlot = 0;
                                            }
                                        } else {
                                            cellCounterX = 0;
                                            cellRestBlink = 0;
                                            cellCounterY = 0;
                                            dirty2 = true;
                                            for (int ball = 0; ball < flagsA.length; ball++) {
                                                flagsA[ball] = false;
                                            }
                                            // Mark balls already held by a character or another column as taken
                                            for (int ball = 0; ball < flagsA.length; ball++) {
                                                int ballId = GameData.ballIds[ball];
                                                for (int actor = 0; actor < 4; actor++) {
                                                    if (characters[actor].visible) {
                                                        byte[] held;
                                                        if (battleMode == 1) {
                                                            held = characters[actor].frameIds;
                                                        } else {
                                                            held = characters[actor].frameFlags;
                                                        }
                                                        // Characters 0 to 2 only count entries 1 and 2 of
                                                        // their held array as taken, while character 3
                                                        // counts every entry. Hidden characters are ignored.
                                                        int from = 1;
                                                        int to = 3;
                                                        if (actor == 3) {
                                                            from = 0;
                                                            to = held.length;
                                                        }
                                                        for (int k = from; k < to; k++) {
                                                            if (held[k] == ballId) {
                                                                flagsA[ball] = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Board cells 1 and 2 are the in-between cells.
                                                // Cells 0, 3 and 4 belong to columns 0, 1 and 2
                                                // (cell - 2 for cells above 2). A ball sitting in
                                                // another filled column is taken, but the current
                                                // column's own ball stays free to be picked again.
                                                for (int cell = 0; cell < currentBoard.length; cell++) {
                                                    if (cell != 1 && cell != 2) {
                                                        int column = 0;
                                                        if (cell > 2) {
                                                            column = cell - 2;
                                                        }
                                                        if (column != currentSlot && filledSlots[column] && currentBoard[cell] == ballId) {
                                                            flagsA[ball] = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            moveCursor(1);
                                            bannerTimer = 1;
                                        }
                                    }
                                } else if (isKeyHeld(4112) && !confirmPending) {
                                    if (--currentSlot < 0) {
                                        currentSlot = battleMode == 1 ? 1 : 2;
                                    }
                                } else if (isKeyHeld(8256) && !confirmPending) {
                                    if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                        currentSlot = 0;
                                    }
                                }
                            } else if (isKeyHeld(196640)) {
                                // Here hasResult holds the result of the final panel drawn while
                                // allSolved() is true. The same field also carries the confirm
                                // panel's result, so whichever panel was painted last decides.
                                if (hasResult) {
                                    clearKeyState();
                                    handleState2(frameSequence[stackTop], 3);
                                    frameSequence[stackTop] = 16;
                                    handleState2(16, 0);
                                } else {
                                    resetBoard();
                                }
                            }
                        } else {
                            advanceCursor(arenaScreen, cursorBytes, true);
                            advanceCursor(bodyFont, ballCursorAnim, true);
                            advanceCursor(bodyFont, ballHighlightAnim, true);
                            if (comboActive) {
                                if (scrollPos > lastScrollPos) {
                                    if (++cellCounterX > 10) {
                                        cellCounterY = 4;
                                        cellCounterX = 10;
                                    }
                                } else if (scrollPos < lastScrollPos && --cellCounterX < 0) {
                                    cellCounterX = 0;
                                    cellCounterY = 0;
                                }
                                comboActive = false;
                            }
                            if (isKeyHeld(262144)) {
                                columnSolved[currentSlot] = false;
                                dirty2 = false;
                                bannerTimer = 1;
                            } else if (isKeyHeld(196640)) {
                                dirty2 = false;
                                bannerTimer = 1;
                                columnSolved[currentSlot] = true;
                                filledSlots[currentSlot] = true;
                                int boardIndex;
                                // This maps a column to its board cell. Slot 0 gives 0, slot 1
                                // gives 3, and slot 2 gives 6, which battleMode 2 folds to 4.
                                // Cells 1 and 2 are the in-between cells and are never written
                                // here.
                                if ((boardIndex = currentSlot * 3) >= 6 && battleMode == 2) {
                                    boardIndex = 4;
                                }
                                // The chosen ball is GameData.ballIds[2 * (cellCounterY +
                                // cellCounterX) + cellRestBlink]. cellCounterY stays within 0..4
                                // and cellCounterX within 0..10, so the sum runs 0..14 and the
                                // index 0..29, matching the 30 entries of flagsA. For example, Y
                                // 4, X 10 and rest 1 give 29.
                                currentBoard[boardIndex] = (byte) GameData.ballIds[2 * (cellCounterY + cellCounterX) + cellRestBlink];
                                // This moves on to the next unfilled column, wrapping around. If
                                // every column is already filled, the loop stops back at the
                                // column just set.
                                int startSlot = currentSlot;
                                do {
                                    if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                        currentSlot = 0;
                                    }
                                } while (startSlot != currentSlot && filledSlots[currentSlot]);
                            } else if (isKeyHeld(16388)) {
                                // Stepping back lowers cellCounterY to 0 first and only then
                                // cellCounterX. Each step changes Y + X by exactly one, so the
                                // pair works as one position from 0 to 14. From (Y 4, X 10) the
                                // sum goes 13, 12, 11, 10 at (0, 10), then 9 at (0, 9), and so on
                                // down to (0, 0).
                                if (--cellCounterY < 0) {
                                    cellCounterY = 0;
                                    cellCounterX--;
                                }
                                if (cellCounterX < 0) {
                                    cellCounterX = 0;
                                    cellCounterY = 0;
                                }
                                moveCursor(-1);
                            } else if (isKeyHeld(33024)) {
                                // Stepping forward raises cellCounterY to 4 first, then
                                // cellCounterX up to 10. Further steps clamp at (4, 10), the last
                                // position, with sum 14.
                                if (++cellCounterY > 4) {
                                    cellCounterY = 4;
                                    cellCounterX++;
                                }
                                if (cellCounterX > 10) {
                                    cellCounterY = 4;
                                    cellCounterX = 10;
                                }
                                moveCursor(1);
                            } else if (isKeyHeld(12368)) {
                                // This flips between the two balls at the current position. If the
                                // other ball is marked taken in flagsA, it flips straight back, so
                                // a taken ball is never reached by this key.
                                cellRestBlink = (cellRestBlink + 1) % 2;
                                if (flagsA[2 * (cellCounterY + cellCounterX) + cellRestBlink]) {
                                    cellRestBlink = (cellRestBlink + 1) % 2;
                                }
                            }
                        }
                        // 900 ms after elapsedTicks, the sprite switches once to animation 5.
                        // isPaused stops it from being reset on every later update.
                        if (System.currentTimeMillis() - elapsedTicks > 900L && !isPaused) {
                            setFirstSlot(currentSprite.layout, 5);
                            isPaused = true;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        backgroundMode = 3;
                        drawTurnBar();
                        fillPanel(screenGraphics, 0, 0, 240, 260, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    if (inSubMenu) {
                        drawUnitRows(screenGraphics, 0);
                        drawMessages(-1, 46);
                        return;
                    }
                    // The font palette is saved so the labels below can change it and hand it back
                    // unchanged.
                    int palette = fontRenderer.getPalette();
                    int total = 0;
                    byte[] playerBalls;
                    if (battleMode == 1) {
                        playerBalls = characters[3].frameIds;
                    } else {
                        playerBalls = characters[3].frameFlags;
                    }
                    // This sums the values of the player's held balls. Negative entries mark empty
                    // places and are skipped.
                    for (int k = 0; k < playerBalls.length; k++) {
                        if (playerBalls[k] >= 0) {
                            total += GameData.ballValues[playerBalls[k]];
                        }
                    }
                    if (bannerTimer == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            currentSprite.drawWithOffset(screenGraphics, 180, 130, 0, true);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    } else {
                        int clipX = screenGraphics.getClipX();
                        int clipY = screenGraphics.getClipY();
                        int clipWidth = screenGraphics.getClipWidth();
                        int clipHeight = screenGraphics.getClipHeight();
                        screenGraphics.setClip(155, 110, 47, 44);
                        if (!dirty2) {
                            currentSprite.drawWithOffset(screenGraphics, 180, 130, 0, true);
                        }
                        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (!confirmPending && !allSolved() && !dirty2 && bannerTimer == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            drawBorderBox(screenGraphics, 5, 75, 140, 50, 0);
                            fontRenderer.setPalette(1);
                            fontRenderer.drawString(screenGraphics, labels[53], 24, 96, 4);
                            fontRenderer.setPalette(7);
                            fontRenderer.drawString(screenGraphics, formatMoney(total, true), 125, 96, 8);
                            fontRenderer.setPalette(palette);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                    int boardLength = currentBoard.length;
                    // Cells are 36 px wide, with even gaps that fill 240 px. For five cells the
                    // gap is (240 - 180) / 5 = 12 and the total is 240, so startX is 0 and the
                    // cells sit at 0, 48, 96, 144 and 192, plus 5 in battleMode 1. Any remainder
                    // left by the integer division is split evenly on both sides.
                    int spacing = (240 - boardLength * 36) / boardLength;
                    int startX = (240 - (spacing * boardLength + boardLength * 36)) / 2 + (battleMode == 1 ? 5 : 0);
                    int smallIndex = 1;
                    int ballIndex = 0;
                    int column = 0;
                    for (int cell = 0; cell < boardLength; cell++) {
                        int cellX = startX + spacing * cell + cell * 36;
                        if (borderPattern[cell] == 2) {
                            if (bannerTimer == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    drawSelector(cellX, 252, 1);
                                    drawFramedIcon(2, currentBoard[smallIndex], cellX, 252, false);
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                            smallIndex++;
                        } else {
                            if (bannerTimer == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    drawSelector(cellX, 240, 1);
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                            if (dirty2) {
                                if (bannerTimer == 0) {
                                    for (int pass = 0; pass < 2; pass++) {
                                        if (pass == 1) {
                                            savedGraphics = screenGraphics;
                                            screenGraphics = backBuffer;
                                        }
                                        drawFramedIcon(2, battleMode == 1 ? (int) characters[3].frameIds[ballIndex] : (int) characters[3].frameFlags[ballIndex], cellX, 240, false);
                                        if (pass == 1) {
                                            screenGraphics = savedGraphics;
                                        }
                                    }
                                }
                            } else {
                                drawFramedIcon(2, battleMode == 1 ? (int) characters[3].frameIds[ballIndex] : (int) characters[3].frameFlags[ballIndex], cellX, 240, false);
                            }
                            if (currentSlot == column && !dirty2) {
                                // The prompt blinks on frameCounter / 3, so it shows for three
                                // frames and hides for three.
                                if (!dirty2 && !confirmPending && frameCounter / 3 % 2 == 0 && !allSolved()) {
                                    fontRenderer.setPalette(9);
                                    fontRenderer.drawString(screenGraphics, "TAP BALL", 120, 257 - digitRenderer.getFrameHeight(0) + 4, 33);
                                    fontRenderer.drawString(screenGraphics, "TO SELECT", 120, 259, 33);
                                }
                                buildScreen.drawAnimFrame(screenGraphics, 22, frameCounter / 3 % 2, cellX, 218, 0);
                            }
                            column++;
                            // This uses the same column mapping as the board: index 0, then 3,
                            // then 6 folded to 4.
                            ballIndex += 3;
                            if (ballIndex >= 6) {
                                ballIndex = 4;
                            }
                        }
                    }
                    // This is the screen cell under the cursor. Columns are three cells apart in
                    // battleMode 1 and two cells apart otherwise.
                    int cursorColumn = currentSlot * (battleMode == 1 ? 3 : 2);
                    int badgeColumn = 0;
                    if (!dirty2) {
                        int boardIndex = 0;
                        for (int cell = 0; cell < boardLength; cell++) {
                            int cellX = startX + spacing * cell + cell * 36;
                            if (borderPattern[cell] == 1) {
                                if (filledSlots[badgeColumn]) {
                                    if (columnSolved[badgeColumn]) {
                                        drawRankBadge(screenGraphics, currentBoard[boardIndex], cellX + 1, 125, 2);
                                    } else {
                                        drawRankBadge(screenGraphics, currentBoard[boardIndex], cellX + 1, 125, 1);
                                    }
                                } else {
                                    drawRankBadge(screenGraphics, currentBoard[boardIndex], cellX + 1, 125, -1);
                                }
                                badgeColumn++;
                                boardIndex += 3;
                                if (boardIndex >= 6) {
                                    boardIndex = 4;
                                }
                            }
                        }
                    }
                    if (dirty2) {
                        drawBoard(false);
                        drawCells(false);
                    }
                    if (!dirty2) {
                        if (!allSolved()) {
                            messageId = 168;
                            drawMessages(42, 119);
                            if (confirmPending) {
                                messageId = -1;
                            } else {
                                messageId = 168;
                                // Adding 18, half of a 36 px cell, aims the cursor at the column's
                                // centre. For five cells and column 2 the target is 96 + 18 = 114.
                                int targetX = startX + spacing * cursorColumn + cursorColumn * 36 + 18;
                                // Slide the cursor toward the selected column
                                if (animX > targetX) {
                                    // The cursor moves 25 px per paint and snaps onto the target
                                    // so it never overshoots. resetCursor restarts its animation
                                    // on every frame it is moving.
                                    if ((animX -= 25) < targetX) {
                                        animX = targetX;
                                    }
                                    resetCursor(cursorBytes);
                                } else if (animX < targetX) {
                                    if ((animX += 25) > targetX) {
                                        animX = targetX;
                                    }
                                    resetCursor(cursorBytes);
                                }
                                drawSlot(screenGraphics, arenaScreen, cursorBytes, animX, 196, 0);
                            }
                        } else if (allSolved()) {
                            // hasResult is rewritten on every paint that shows this panel; update
                            // reads it when the key is pressed.
                            hasResult = drawPanel(screenGraphics, expandTemplate(143), 0);
                            drawMessages(42, 119);
                            messageId = -1;
                        } else {
                            drawMessages(-1, 119);
                        }
                    } else {
                        messageId = 142;
                        drawMessages(42, 46);
                    }
                    if (dirty2) {
                        if (bannerTimer == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                String text = expandTemplate(messageId);
                                fontRenderer.setPalette(7);
                                drawBorderBox(screenGraphics, 10, 30, 220, 40, 0);
                                fontRenderer.setPalette(7);
                                try {
                                    // If UTF-8 is not supported, the message is simply not drawn
                                    // in that pass.
                                    fontRenderer.drawText(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
                                } catch (UnsupportedEncodingException ex) {
                                }
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                    } else {
                        activeRow = 6;
                        drawStatusBar(0);
                    }
                    if (bannerTimer == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            drawLabel(66);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                    if (confirmPending) {
                        // This overwrites hasResult while the confirm panel is up. The update's
                        // second confirm press acts on this value.
                        hasResult = drawPanel(screenGraphics, expandTemplate(142), 1);
                    }
                    return;
                }
                if (event == 0) {
                    inSubMenu = false;
                    GameData.resetTurn();
                    messageId = 142;
                    dirty = false;
                    setFirstSlot(cursorBytes, 0);
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    resetBoard();
                    setFirstSlot(currentSprite.layout, 5);
                    clearScreen = true;
                    // Give each of the three characters a message different from the ones before it
                    int actor = 0;
                    while (actor < 3) {
                        // This keeps drawing until this character's keyCode differs from every
                        // earlier one. It only ends if pickMessage can return at least three
                        // different values.
                        while (true) {
                            boolean duplicate = false;
                            characters[actor].keyCode = GameData.pickMessage(characters[actor]);
                            for (int other = 0; other < actor; other++) {
                                if (characters[other].keyCode == characters[actor].keyCode) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (!duplicate) {
                                actor++;
                                break;
                            }
                        }
                    }
                    return;
                }
                return;
            case 16:
                if (event == 1) {
                    if (isKeyHeld(196640)) {
                        if (++messageId > 145) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 17;
                            handleState2(17, 0);
                            return;
                        }
                        if (messageId == 145) {
                            setFirstSlot(currentSprite.layout, 15);
                            startSound(24, true);
                            animating2 = false;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    clearScreen = true;
                    activeRow = 4;
                    animating2 = true;
                    messageId = 144;
                    setFirstSlot(currentSprite.layout, 14);
                    secondPlayerName = characters[1].label;
                    firstPlayerName = characters[0].label;
                    thirdPlayerName = characters[2].label;
                    startSound(23, true);
                    return;
                }
                if (event == 3) {
                    animating2 = false;
                    return;
                }
                return;
            case 17:
                if (event == 1) {
                    advanceCursor(characters[0].altSprite, characters[0].layout, true);
                    advanceCursor(characters[1].altSprite, characters[1].layout, true);
                    advanceCursor(characters[2].altSprite, characters[2].layout, true);
                    advanceCursor(arenaScreen, cursorBytes, true);
                    if (isKeyHeld(16388)) {
                        if (--cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                        // This skips at most one hidden character per press.
                        if (!characters[GameData.slotOrder[cursorSlot]].visible && --cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                    } else if (isKeyHeld(33024)) {
                        System.out.println("");
                        if (++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                        if (!characters[GameData.slotOrder[cursorSlot]].visible && ++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                    }
                    slotIndex = cursorSlot;
                    if (cursorSlot != -1) {
                        actorIndex = GameData.slotOrder[cursorSlot];
                    }
                    activeRow = (byte) slotIndex;
                    if (isKeyHeld(196640)) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 18;
                        handleState2(18, 0);
                    }
                    return;
                }
                if (event == 2) {
                    slotIndex = cursorSlot;
                    drawUnitRows(screenGraphics, 0);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    resetRows();
                    flagB = 0;
                    int first = -1;
                    // This finds the first visible slot. It has no bound, so one of the first
                    // three slotOrder characters must be visible.
                    do {
                        first++;
                    } while (!characters[GameData.slotOrder[first]].visible);
                    slotIndex = first;
                    cursorSlot = (byte) first;
                    actorIndex = GameData.slotOrder[slotIndex];
                    flagB = 1;
                    slotIndex = -1;
                    // Idle frames are randomised per character within its block of six. Characters
                    // 0 and 1 get offset 2 or 3, and character 2 gets 1, 2 or 3.
                    setFirstSlot(characters[0].layout, characters[0].frameSizes[0] * 6 + 2 + GameData.random(2));
                    setFirstSlot(characters[1].layout, characters[1].frameSizes[0] * 6 + 2 + GameData.random(2));
                    setFirstSlot(characters[2].layout, characters[2].frameSizes[0] * 6 + 1 + GameData.random(3));
                    setFirstSlot(cursorBytes, 0);
                    messageId = 126;
                    clearScreen = true;
                    dirty = false;
                    backgroundMode = 2;
                    GameData.prepareDraw();
                    startSound(4, true);
                    startSound(-1, true);
                    return;
                }
                if (event == 3) {
                    backgroundMode = 0;
                    startSound(-1, true);
                    return;
                }
                return;
            case 18:
                if (event == 1) {
                    switch (flagA) {
                        case 1:
                            advanceCursor(battleScreen, reelAnims[0], false);
                            break;
                        case 2:
                            advanceCursor(battleScreen, reelAnims[1], false);
                            break;
                        case 3:
                            if (battleMode == 1) {
                                advanceCursor(battleScreen, reelAnims[2], false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (isKeyHeld(196640)) {
                        // Each press stops one reel and starts the next. Press 1 starts reel 0
                        // spinning. Press 2 marks reel 0 stopped by writing 6 at index 1 and spins
                        // reel 1, and so on. battleMode 1 uses four reels and battleMode 2 uses
                        // three.
                        switch (++flagA) {
                            case 1:
                                startSound(20, true);
                                messageId++;
                                break;
                            case 2:
                                startSound(20, true);
                                messageId++;
                                reelAnims[0][1] = 6;
                                break;
                            case 3:
                                if (battleMode != 1) {
                                    animating2 = false;
                                    if (chosenActor == 3) {
                                        startSound(12, true);
                                    } else {
                                        startSound(26, true);
                                    }
                                } else {
                                    startSound(20, true);
                                }
                                messageId++;
                                reelAnims[1][1] = 6;
                                break;
                            case 4:
                                if (battleMode == 1) {
                                    if (chosenActor == 3) {
                                        startSound(12, true);
                                    } else {
                                        startSound(26, true);
                                    }
                                    animating2 = false;
                                    messageId++;
                                    reelAnims[2][1] = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        // Unlike the earlier reels, the last reel is not marked stopped by a
                        // press. The state waits until its index 1 reads 6: reel 2 in battleMode 2
                        // after four presses, reel 3 in battleMode 1 after five.
                        if (battleMode == 2 && flagA >= 4) {
                            // & 0xff reads the byte as unsigned.
                            if ((reelAnims[2][1] & 0xff) == 6) {
                                clearKeyState();
                                handleState2(frameSequence[stackTop], 3);
                                frameSequence[stackTop] = 19;
                                handleState2(19, 0);
                            }
                        } else if (flagA >= 5 && (reelAnims[3][1] & 0xff) == 6) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 19;
                            handleState2(19, 0);
                        }
                    }
                    // The last reel is advanced after the key handling, so it keeps moving on
                    // every update once its press has come.
                    if (battleMode == 1 && flagA >= 4) {
                        advanceCursor(battleScreen, reelAnims[3], false);
                    }
                    if (battleMode == 2 && flagA >= 3) {
                        advanceCursor(battleScreen, reelAnims[2], false);
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawTurnBar();
                        fillPanel(screenGraphics, 0, 0, 240, 260, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    int reelCount;
                    if (battleMode == 1) {
                        reelCount = 4;
                    } else {
                        reelCount = 3;
                    }
                    drawStatusBar(0);
                    // Reels are 58 px apart. battleMode 2 shifts them by 29, half a step, so three
                    // reels sit centred. Four reels are at x = 5, 63, 121 and 179; three are at
                    // 34, 92 and 150.
                    int reelOffset = 29;
                    if (battleMode == 1) {
                        reelOffset = 0;
                    }
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    int[] order = battleMode == 1 ? GameData.singleOrder : GameData.doubleOrder;
                    for (int reel = 0; reel < reelCount; reel++) {
                        // Once handPlaying is set, every reel except the winner's is drawn with
                        // palette 1. Palette 0 is restored after each reel.
                        if (handPlaying && chosenActor != order[reel]) {
                            battleScreen.setPalette(1);
                        }
                        drawSlot(screenGraphics, battleScreen, reelAnims[reel], 5 + reel * 58 + reelOffset, 197, 0);
                        battleScreen.setPalette(0);
                        if ((reelAnims[reel][1] & 0xff) == 6) {
                            String name = characters[order[reel]].label;
                            if (order[reel] == 3) {
                                fontRenderer.measureString(name);
                                // lastWidth is static and read straight after measureString,
                                // before any other measuring can replace it. A name 44 px or wider
                                // is cut to three characters and a dot.
                                if (BarRenderer.lastWidth >= 44) {
                                    name = new StringBuffer().append(name.substring(0, 3)).append(".").toString();
                                }
                            }
                            fontRenderer.drawString(screenGraphics, name, 34 + reel * 58 + reelOffset, 207, 3);
                            fontRenderer.setPalette(0);
                            // handPlaying is set during paint, when the last reel shows its name,
                            // so the dimming starts with the next paint.
                            if (reel == reelCount - 1) {
                                handPlaying = true;
                            }
                        }
                    }
                    bodyFont.queueFrame(48, 120, 258, 0);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    handPlaying = false;
                    chosenActor = GameData.pickWinner(battleMode);
                    flagA = 0;
                    messageId = 146;
                    setFirstSlot(currentSprite.layout, 0);
                    for (int reel = 0; reel < 4; reel++) {
                        setFirstSlot(reelAnims[reel], 0);
                    }
                    activeRow = 5;
                    dirty = true;
                    animating2 = true;
                    // The winner is hidden from here on. The slot walks in states 12, 13, 17 and
                    // 20 skip hidden characters.
                    characters[chosenActor].visible = false;
                    stopActiveSound();
                    return;
                }
                if (event == 3) {
                    actorIndex = chosenActor;
                    setFirstSlot(currentSprite.faceAnim, 7);
                    stopActiveSound();
                    if (chosenActor == 3) {
                        startSound(8, true);
                    }
                    return;
                }
                return;
            case 19:
                if (event == 1) {
                    if (chosenActor < 3) {
                        advanceCursor(characters[chosenActor].altSprite, characters[chosenActor].layout, true);
                    }
                    // headerF plays once, starting when flagA reaches 3. Sound 28 fires on the
                    // update where it finishes, because later updates skip this block.
                    if (flagA >= 3 && !isDone(headerF)) {
                        advanceCursor(jackpotSprite, headerF, false);
                        if (isDone(headerF)) {
                            startSound(28, true);
                        }
                    }
                    if (flagA >= 4) {
                        updateMenu();
                        return;
                    }
                    if (isKeyHeld(196640) || handleKeyPressed() != -1) {
                        setFirstSlot(bufA, 0);
                        setFirstSlot(bufB, 1);
                        // flagA starts at 1, so presses give 2 (nothing), then 3 (jackpot
                        // animation and message 154), then 4. At 4, characters 0 to 2 go to state
                        // 20 and the player opens menu 10.
                        switch (++flagA) {
                            case 0:
                                boxX = blinkBuffer[0] == -2 ? -2 : GameData.ballValues[blinkBuffer[0]];
                                boxY = blinkBuffer[3] == -2 ? -2 : GameData.ballValues[blinkBuffer[3]];
                                if (battleMode == 2) {
                                    boxWidth = blinkBuffer[4] == -2 ? -2 : GameData.ballValues[blinkBuffer[4]];
                                    return;
                                }
                                break;
                            case 3:
                                bannerTimer = 1;
                                triggerEvent(1, chosenActor);
                                messageId = 154;
                                setFirstSlot(headerF, 0);
                                return;
                            case 4:
                                bannerTimer = 1;
                                if (chosenActor < 3) {
                                    clearKeyState();
                                    handleState2(frameSequence[stackTop], 3);
                                    frameSequence[stackTop] = 20;
                                    handleState2(20, 0);
                                    return;
                                }
                                autoAdvance = false;
                                openMenu(10);
                                cursorIndex = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (chosenActor < 3) {
                        drawCharacterResult();
                        return;
                    }
                    drawStage();
                    return;
                }
                if (event == 0) {
                    clearScreen = false;
                    resultShown = false;
                    dirty = false;
                    clearButtons();
                    // This is one button covering the whole 240×260 screen.
                    addButton(0, 0, 240, 260, 0);
                    animating2 = true;
                    backgroundMode = 3;
                    activeRow = 1;
                    actorIndex = chosenActor;
                    flagA = 1;
                    if (battleMode == 1) {
                        messageId = 151 + GameData.random(3);
                    } else {
                        messageId = 155 + GameData.random(3);
                    }
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    activeRow = 0;
                    setFirstSlot(enemyAnim.layout, 1);
                    setFirstSlot(characters[chosenActor].layout, characters[chosenActor].frameSizes[0] * 6 + 4);
                    if (battleMode == 1) {
                        blinkBuffer = characters[chosenActor].frameTypes;
                    } else if (battleMode == 2) {
                        blinkBuffer = characters[chosenActor].frameData;
                    }
                    // These lookups treat exactly -2 as an unset entry; every other value is used
                    // as a ballValues index.
                    boxX = blinkBuffer[0] == -2 ? -2 : GameData.ballValues[blinkBuffer[0]];
                    boxY = blinkBuffer[3] == -2 ? -2 : GameData.ballValues[blinkBuffer[3]];
                    if (battleMode == 2) {
                        boxWidth = blinkBuffer[4] == -2 ? -2 : GameData.ballValues[blinkBuffer[4]];
                    }
                    return;
                }
                if (event == 3) {
                    clearButtons();
                    clearScreen = false;
                    return;
                }
                return;
            case 20:
                if (event == 1) {
                    updateProgressBar();
                    // gameWon here means the state 26 overlay pushed below has popped. That push
                    // already moved battleMode, so 2 starts the next level at state 4 and 3 goes
                    // to state 21.
                    if (gameWon && battleMode == 2) {
                        GameData.advanceLevel();
                        GameData.resetRound();
                        GameData.resetBalls();
                        GameData.clearBoard();
                        clearScreen = true;
                        backgroundMode = 0;
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 4;
                        handleState2(4, 0);
                        return;
                    }
                    if (gameWon && battleMode == 3) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 21;
                        handleState2(21, 0);
                        return;
                    }
                    advanceCursor(characters[GameData.slotOrder[slotIndex]].altSprite, characters[GameData.slotOrder[slotIndex]].layout, true);
                    advanceCursor(characters[0].altSprite, characters[0].layout, true);
                    advanceCursor(characters[1].altSprite, characters[1].layout, true);
                    advanceCursor(characters[2].altSprite, characters[2].layout, true);
                    if (isKeyHeld(196640)) {
                        switch (++flagA) {
                            case 1:
                                if (characters[GameData.slotOrder[slotIndex]].enabled) {
                                    backgroundMode = 1;
                                    break;
                                }
                                backgroundMode = 0;
                                break;
                            default:
                                break;
                        }
                        // Each press moves to the next slot: flagA goes from 1 to 2 and is set
                        // back to 1.
                        if (flagA >= 2) {
                            roundCount++;
                            slotIndex++;
                            resultShown = false;
                            flagA = 1;
                            lastRoll = -1;
                            messageId = 151 + GameData.random(3);
                            animating2 = false;
                            resetCursor(bufA);
                            resetCursor(bufB);
                            resetPlayfield();
                            // From slot 0, the first press shows slot 1 and the second ends the
                            // round. From slot 1, the first press shows slot 2 with roundCount 1
                            // and falls through, and the second ends it. Ending pushes state 26
                            // with battleMode advanced: 2 becomes 3, anything else becomes 2.
                            if (battleMode == 1 && slotIndex < 2 || battleMode == 1 && slotIndex < 1) {
                                if (!characters[GameData.slotOrder[slotIndex]].visible) {
                                    slotIndex++;
                                }
                            } else if (roundCount > 1 || battleMode != 1) {
                                if (battleMode == 2) {
                                    refreshFrame();
                                    battleMode = 3;
                                    stackTop++;
                                    frameSequence[stackTop] = 26;
                                    handleState2(26, 0);
                                    return;
                                }
                                refreshFrame();
                                battleMode = 2;
                                stackTop++;
                                frameSequence[stackTop] = 26;
                                handleState2(26, 0);
                                return;
                            }
                            if (battleMode == 1) {
                                blinkBuffer = characters[GameData.slotOrder[slotIndex]].frameTypes;
                            } else if (battleMode == 2) {
                                blinkBuffer = characters[GameData.slotOrder[slotIndex]].frameData;
                            }
                            boxX = blinkBuffer[0] == -2 ? -2 : GameData.ballValues[blinkBuffer[0]];
                            boxY = blinkBuffer[3] == -2 ? -2 : GameData.ballValues[blinkBuffer[3]];
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (!gameWon) {
                        drawUnitRows(screenGraphics, 3);
                        drawStatusBar(0);
                        drawMessages(47, 48);
                    }
                    return;
                }
                if (event == 0) {
                    resetRows();
                    resetPlayfield();
                    if (!gameWon) {
                        resultShown = false;
                        dirty = false;
                        resetGame();
                        activeRow = 1;
                        roundCount = 0;
                        backgroundMode = 0;
                        slotIndex = 0;
                        if (battleMode == 1) {
                            messageId = 151 + GameData.random(3);
                        } else {
                            messageId = 155 + GameData.random(3);
                        }
                        flagA = 1;
                        setFirstSlot(bufA, 0);
                        setFirstSlot(bufB, 1);
                        int first = -1;
                        do {
                            first++;
                        } while (!characters[GameData.slotOrder[first]].visible);
                        slotIndex = first;
                        if (battleMode == 1) {
                            blinkBuffer = characters[GameData.slotOrder[slotIndex]].frameTypes;
                        } else if (battleMode == 2) {
                            blinkBuffer = characters[GameData.slotOrder[slotIndex]].frameData;
                        }
                        boxX = blinkBuffer[0] == -2 ? -2 : GameData.ballValues[blinkBuffer[0]];
                        boxY = blinkBuffer[3] == -2 ? -2 : GameData.ballValues[blinkBuffer[3]];
                        if (battleMode == 2) {
                            boxWidth = blinkBuffer[4] == -2 ? -2 : GameData.ballValues[blinkBuffer[4]];
                        }
                        setFirstSlot(characters[0].layout, characters[0].frameSizes[0] * 6);
                        setFirstSlot(characters[1].layout, characters[1].frameSizes[0] * 6);
                        setFirstSlot(characters[2].layout, characters[2].frameSizes[0] * 6);
                    }
                    animating2 = true;
                    return;
                }
                return;
            case 21:
                if (event == 1) {
                    if (gameWon && !animating) {
                        updateIdle();
                        return;
                    }
                    if (isKeyHeld(196640)) {
                        if (++messageId > 171) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 22;
                            handleState2(22, 0);
                            return;
                        }
                        if (messageId == 171) {
                            animating2 = false;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    if (gameWon && !animating) {
                        drawIdleHand();
                    }
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    clearScreen = true;
                    activeRow = 4;
                    animating2 = true;
                    messageId = 169;
                    setFirstSlot(currentSprite.layout, 0);
                    return;
                }
                return;
            case 22:
                if (event == 1) {
                    if (gameWon) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 23;
                        handleState2(23, 0);
                        return;
                    }
                    advanceCursor(characters[activeActor].altSprite, characters[activeActor].layout, true);
                    if (faceUp) {
                        advanceCursor(arenaScreen, bufferA, true);
                    } else {
                        advanceCursor(arenaScreen, cursorBytes, true);
                    }
                    prevCol = gridCol;
                    prevRow = gridRow;
                    // cardPlaced plus a press pushes state 26 with battleMode 4. When it pops,
                    // gameWon sends this state on to 23.
                    if (cardPlaced && isKeyHeld(196640)) {
                        refreshFrame();
                        setFirstSlot(cursorSavedPos, 0);
                        battleMode = 4;
                        animationPending = false;
                        stackTop++;
                        frameSequence[stackTop] = 26;
                        handleState2(26, 0);
                    }
                    if (!boardFull) {
                        if (faceUp) {
                            if (isKeyHeld(65568) && !boardFull && pendingMove) {
                                pendingMove = false;
                                prepareAnimation();
                                setFirstSlot(cursorSavedPos, 0);
                                animationPending = false;
                                if (!boardMarks[gridRow][gridCol]) {
                                    boardMarks[gridRow][gridCol] = true;
                                    if (!firstPick) {
                                        // boardMarks rows hold 4, 3 and 4 cells, so the flat index
                                        // starts each row at 0, 4 and 7 (row * 3, plus 1 after row
                                        // 0). For example, row 2, column 1 gives 8, and the last
                                        // cell gives 10.
                                        pickedCells[placedCount] = blockTypeIds[gridRow * 3 + (gridRow > 0 ? 1 : 0) + gridCol];
                                        selectedSlot = placedCount;
                                        resultShown = false;
                                        resetCursor(bufA);
                                        resetCursor(bufB);
                                        placedCount++;
                                        faceUp = !faceUp;
                                        idleTimer = 0;
                                        if (placedCount >= pickedCells.length) {
                                            // The board is full after pickedCells.length second
                                            // picks.
                                            boardFull = true;
                                        }
                                    } else {
                                        selectedCell = blockTypeIds[gridRow * 3 + (gridRow > 0 ? 1 : 0) + gridCol];
                                    }
                                    // firstPick alternates. The first pick of a pair only records
                                    // selectedCell. The second stores the cell in pickedCells,
                                    // passes the turn by flipping faceUp, and counts towards
                                    // boardFull.
                                    triggerEvent(0, 0);
                                    firstPick = !firstPick;
                                    refreshBoard();
                                    moveSelection(1);
                                    if (boardFull) {
                                        faceUp = true;
                                        bannerTimer = 1;
                                        clearScreen = false;
                                        selectedCell = blockTypeIds[gridRow * 3 + (gridRow > 0 ? 1 : 0) + gridCol];
                                        return;
                                    }
                                }
                            } else {
                                if (isKeyHeld(8256)) {
                                    moveCursorSkipTaken(1, false);
                                    return;
                                }
                                if (isKeyHeld(4112)) {
                                    moveCursorSkipTaken(-1, false);
                                    return;
                                }
                                if (isKeyHeld(16388)) {
                                    moveSelection(-1);
                                    return;
                                }
                                if (isKeyHeld(33024)) {
                                    moveSelection(1);
                                    return;
                                }
                            }
                        } else if (!boardFull && animationPending && pendingMove) {
                            // Opponent wanders over the board for a while, then picks
                            if (++idleTimer % 3 == 0 && idleTimer < 21) {
                                if (GameData.random(2) == 0) {
                                    moveCursorSkipTaken(1, false);
                                } else {
                                    moveCursorSkipTaken(-1, false);
                                }
                                GameData.random(2);
                                moveSelection(-1);
                            }
                            // The opponent's cursor moves on every third frame below 21 (six
                            // moves, at 3, 6, ..., 18) and picks at 21.
                            if (idleTimer >= 21) {
                                prepareAnimation();
                                idleTimer = 0;
                                boardMarks[gridRow][gridCol] = true;
                                if (!firstPick) {
                                    faceUp = !faceUp;
                                    pickedCells[placedCount] = blockTypeIds[gridRow * 3 + (gridRow > 0 ? 1 : 0) + gridCol];
                                    selectedSlot = placedCount;
                                    resultShown = false;
                                    resetCursor(bufA);
                                    resetCursor(bufB);
                                    placedCount++;
                                } else {
                                    selectedCell = blockTypeIds[gridRow * 3 + (gridRow > 0 ? 1 : 0) + gridCol];
                                }
                                triggerEvent(0, 0);
                                firstPick = !firstPick;
                                refreshBoard();
                                moveSelection(1);
                                animationPending = false;
                                pendingMove = false;
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (gameWon) {
                        return;
                    }
                    drawGrid();
                    return;
                }
                if (event == 0) {
                    boardScrollX = 0;
                    boardScrollY = 0;
                    initBoard();
                    messageId = 174 + GameData.random(4);
                    activeRow = 0;
                    if (dirty) {
                        gameWon = false;
                        animating = false;
                    }
                    dirty = false;
                    animating2 = false;
                    setFirstSlot(bufA, 0);
                    setFirstSlot(bufB, 1);
                    setFirstSlot(boardCursorAnim, 4);
                    recalcScore();
                    backgroundMode = 2;
                    setFirstSlot(boardCursorAnim, playerStarts ? 4 : 5);
                    // This drops bottomWidget and friendScreen and asks for garbage collection to
                    // free memory. State 5 draws both, so it would need them set again before
                    // running.
                    bottomWidget = null;
                    friendScreen = null;
                    System.gc();
                    buttonSprite.setFrameRange(0, 0, 5, -1);
                    pickRandomCell();
                    stopActiveSound();
                    return;
                }
                return;
            case 23:
                if (event == 1) {
                    if (gameWon && !animating) {
                        updateIdle();
                        return;
                    }
                    if (isKeyHeld(196640) && ++messageId > 192) {
                        clearKeyState();
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop] = 24;
                        handleState2(24, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawStatusBar(0);
                    currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    if (gameWon && !animating) {
                        drawIdleHand();
                    }
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    clearScreen = true;
                    activeRow = 4;
                    animating2 = true;
                    messageId = 190;
                    setFirstSlot(currentSprite.layout, 16);
                    if (gameWon) {
                        animating = false;
                    }
                    startSound(25, true);
                    return;
                }
                return;
            case 24:
                if (event == 1) {
                    dirty = false;
                    advanceCursor(characters[activeActor].altSprite, characters[activeActor].layout, true);
                    advanceCursor(arenaScreen, bufferA, true);
                    // From the choice menu (flagA -1), this mask returns to flagA 0 and shows the
                    // character's keyCode message.
                    if (flagA == -1 && isKeyHeld(262144)) {
                        messageId = characters[activeActor].keyCode;
                        flagA = 0;
                        inMenu = false;
                        autoAdvance = true;
                        clearKeyState();
                        return;
                    }
                    if (isKeyHeld(196640)) {
                        resetCursor(bufB);
                        resetCursor(bufA);
                        numberSpinUp = true;
                        // The press flow is 0 to -1, which opens the choice menu; then -1 to 4,
                        // which locks bgmOn in as lightOn and reveals the result; then 4 to 5,
                        // which leaves for state 25.
                        if (flagA == 0) {
                            flagA = -1;
                            inMenu = true;
                            messageId = 194;
                            autoAdvance = false;
                        } else if (flagA == -1) {
                            lightOn = bgmOn;
                            flagA = 4;
                            inMenu = false;
                            autoAdvance = true;
                        } else {
                            flagA++;
                        }
                        if (inMenu && (flagA == 0 || flagA == 3)) {
                            inMenu = !inMenu;
                            if (bgmOn) {
                                titleText = expandTemplate(109);
                            } else {
                                titleText = expandTemplate(108);
                            }
                            lightOn = bgmOn;
                            vibeOn = GameData.randomBoolean();
                            messageId = 196 + GameData.random(4);
                            clearScreen = true;
                            if (vibeOn) {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 1);
                            } else {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 3);
                            }
                        } else if (flagA == 2 && !inMenu) {
                            flagA++;
                        }
                        if (flagA == 1) {
                            messageId = 195;
                            setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 5);
                            clearScreen = false;
                        } else if (flagA == 3) {
                            clearScreen = false;
                            messageId = 210;
                        } else if (flagA == 4) {
                            if (vibeOn && lightOn) {
                                startSound(14, false);
                            } else {
                                startSound(13, false);
                            }
                            messageId = -1;
                            // Matching lightOn and vibeOn halves the jackpot, with a floor of 1.
                            // For example, jackpot 7 gives 3, and jackpot 1 gives 0, which becomes
                            // 1. Any other outcome keeps the full jackpot.
                            if (lightOn && vibeOn) {
                                if ((boxX = jackpot >> 1) <= 0) {
                                    boxX = 1;
                                }
                            } else {
                                boxX = jackpot;
                            }
                            // goalReached follows vibeOn alone; lightOn only chooses the message
                            // and the frame.
                            if (lightOn && vibeOn) {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6);
                                messageId = 204;
                                goalReached = true;
                            } else if (!lightOn && vibeOn) {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 4);
                                messageId = 208;
                                goalReached = true;
                            } else if (lightOn && !vibeOn) {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6);
                                messageId = 202;
                                goalReached = false;
                            } else if (!lightOn && !vibeOn) {
                                setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 4);
                                messageId = 206;
                                goalReached = false;
                            }
                            clearScreen = true;
                        }
                        // State 25's enter runs before the score is recorded, and it reads
                        // goalReached as set above.
                        if (flagA == 5) {
                            clearKeyState();
                            handleState2(frameSequence[stackTop], 3);
                            frameSequence[stackTop] = 25;
                            handleState2(25, 0);
                            if (goalReached) {
                                checkGoal(boxX);
                                ScoreTable.insertScore(characters[3].label, boxX);
                                if (onlineMode) {
                                    RecordSync.transferRecord(true, 1);
                                    return;
                                }
                                RecordSync.transferRecord(true, 2);
                                return;
                            }
                        }
                    } else if (inMenu) {
                        messageId = 194;
                        // Both masks toggle bgmOn, since there are only two choices.
                        if (isKeyHeld(8256)) {
                            bgmOn = !bgmOn;
                        }
                        if (isKeyHeld(4112)) {
                            bgmOn = !bgmOn;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTurnBar();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    if (inMenu) {
                        drawBorderBox(screenGraphics, 10, 50, 220, 43, 0);
                        String text = "";
                        if (messageId != -1) {
                            text = expandTemplate(messageId);
                        }
                        fontRenderer.setPalette(7);
                        try {
                            fontRenderer.drawText(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 25, 60, 0, -1, 4, false);
                        } catch (UnsupportedEncodingException ex) {
                        }
                        int palette = fontRenderer.getPalette();
                        drawHeaderBar(120, 0);
                        fontRenderer.setPalette(0);
                        fontRenderer.drawString(screenGraphics, formatMoney(jackpot, true), 120, 8, 1);
                        fontRenderer.setPalette(palette);
                    }
                    buttonSprite.setPalette(1);
                    buttonSprite.drawFrame(screenGraphics, 2, 120, 164, 0);
                    buttonSprite.setPalette(0);
                    if (!inMenu) {
                        drawCard(screenGraphics, characters[activeActor], 10, 58, true);
                        if (flagA < 4) {
                            drawTitle(characters[activeActor].label, 3, 138);
                            drawTitle(characters[activeActor].hint, 3, 158);
                            drawTitle(characters[3].label, 120, 138);
                        }
                        drawBorderBox(screenGraphics, 108, 72, 121, 50, 0);
                        fontRenderer.setPalette(7);
                        fontRenderer.drawString(screenGraphics, "JACKPOT", 170, 86, 1);
                        fontRenderer.setPalette(7);
                        fontRenderer.drawString(screenGraphics, formatMoney(jackpot, true), 170, 101, 1);
                    }
                    if (inMenu) {
                        fillPanel(screenGraphics, 0, 184, 240, 50, 16777215);
                        buttonSprite.drawFrame(screenGraphics, 3, 55, 213, 0);
                        buttonSprite.drawFrame(screenGraphics, 3, 150, 213, 0);
                        drawIcon(4, 0, 52, 252, true);
                        drawIcon(5, 0, 146, 252, true);
                        // The cursor sits under the left button when bgmOn is set and 90 px to the
                        // right otherwise.
                        drawSlot(screenGraphics, arenaScreen, bufferA, 75 + (bgmOn ? 0 : 90), 209, 0);
                    } else {
                        buttonSprite.drawFrame(screenGraphics, 3, 25, 160, 0);
                        buttonSprite.drawFrame(screenGraphics, 3, 171, 160, 0);
                        if (flagA >= 3) {
                            fillPanel(screenGraphics, 0, 184, 240, 50, 16777215);
                        }
                        if (flagA < 4) {
                            drawIcon(0, 0, 22, 252, false);
                            drawIcon(0, 0, 167, 252, false);
                        } else {
                            // After the reveal, the left icon shows vibeOn and the right one shows
                            // lightOn.
                            if (vibeOn) {
                                drawIcon(4, 0, 22, 252, true);
                            } else {
                                drawIcon(5, 0, 22, 252, true);
                            }
                            if (lightOn) {
                                drawIcon(4, 0, 167, 252, true);
                            } else {
                                drawIcon(5, 0, 167, 252, true);
                            }
                        }
                    }
                    if (!inMenu) {
                        drawStatusBar(-7);
                    }
                    if (flagA == 1 && !inMenu) {
                        drawPanel(screenGraphics, expandTemplate(195), 0);
                    }
                    if (flagA == -1) {
                        drawMessages(47, 46);
                        return;
                    }
                    drawMessages(47, 48);
                    return;
                }
                if (event == 0) {
                    dirty = false;
                    animating2 = false;
                    activeRow = 0;
                    backgroundMode = 2;
                    flagA = -1;
                    inMenu = true;
                    flagA = 0;
                    inMenu = false;
                    // The hidden result vibeOn is drawn at random here, before the player chooses.
                    vibeOn = GameData.randomBoolean();
                    characters[activeActor].keyCode = 196 + GameData.random(4);
                    messageId = characters[activeActor].keyCode;
                    clearScreen = true;
                    if (vibeOn) {
                        setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 1);
                    } else {
                        setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 3);
                    }
                    setFirstSlot(bufA, 5);
                    setFirstSlot(bufB, 4);
                    setFirstSlot(characters[activeActor].layout, characters[activeActor].frameSizes[0] * 6 + 1);
                    stopActiveSound();
                    return;
                }
                return;
            case 25:
                if (event == 1) {
                    // Reveal the picked cells one by one
                    if (imageReady && revealActive && cursor != -1 && pickedCells[cursor] != -1 && (offsetX += 20) > 25 + cursor * 40) {
                        offsetX = 25 + cursor * 40;
                        if (cursor < 4) {
                            cursor++;
                            offsetX = -15;
                        } else {
                            startSound(14, false);
                            cursor = -1;
                        }
                    }
                    if (isKeyHeld(196640)) {
                        // From 211 (goal reached), the first press skips 212. 212 is the failed
                        // path's message and leaves on a single press.
                        if (messageId == 211) {
                            messageId += 2;
                        } else if (messageId > 212) {
                            messageId++;
                        }
                        if (messageId == 214) {
                            animating2 = false;
                        }
                        if (messageId > 214) {
                            // A press here leaves only with imageReady set, and it leaves through
                            // handleMenuState and stateStack rather than frameSequence.
                            if (!imageReady) {
                                finishRound();
                                stopActiveSound();
                                if (onlineMode && scoreSubmitted || !onlineMode && goalReached) {
                                    startSound(6, true);
                                    return;
                                }
                                startSound(8, true);
                                return;
                            }
                            imageReady = false;
                            clearKeyState();
                            handleMenuState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 20;
                            handleMenuState(20, 0);
                            for (int k = 0; k < 5; k++) {
                                ScoreTable.minIndex[k] = 0;
                            }
                        } else if (messageId == 212) {
                            if (onlineMode) {
                                clearKeyState();
                                handleMenuState(stateStack[stateIndex], 3);
                                stateStack[stateIndex] = 14;
                                handleMenuState(14, 0);
                                return;
                            }
                            clearKeyState();
                            handleMenuState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 20;
                            handleMenuState(20, 0);
                            for (int k = 0; k < 5; k++) {
                                ScoreTable.minIndex[k] = 0;
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (imageReady) {
                        drawBonusScreen();
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            drawTurnBar();
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        drawStatusBar(0);
                        currentSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    }
                    drawMessages(45, -1);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    clearScreen = true;
                    activeRow = 4;
                    backgroundMode = 0;
                    setFirstSlot(currentSprite.layout, 0);
                    if (goalReached) {
                        messageId = 211;
                        startSound(7, true);
                        animating2 = true;
                        return;
                    }
                    messageId = 212;
                    startSound(8, true);
                    animating2 = false;
                    return;
                }
                if (event == 3) {
                    // The banner renderer is released when this state exits.
                    bannerRenderer = null;
                    return;
                }
                return;
            case 26:
                if (event == 1) {
                    // Progress climbs by 8 below 60 and by 2 after that. From 0 it goes 8, 16,
                    // ..., 64 in 8 updates, then 66, ..., 100 in 18 more, and the 27th update sees
                    // 100 > 98 and pops the overlay.
                    if (introProgress <= 98) {
                        if (introProgress < 60) {
                            introProgress += 8;
                        } else {
                            introProgress += 2;
                        }
                    } else {
                        gameWon = true;
                        animating = false;
                        resetCursor(idleHand);
                        setFirstSlot(idleHand, 1);
                        // The overlay runs its own exit while stackTop still points at it, so that
                        // exit can read the entry beneath at stackTop - 1. The slot is then set to
                        // -1 and popped. The state underneath gets no enter call; it carries on
                        // with gameWon set.
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop--] = -1;
                    }
                    // The ground animation starts once introProgress passes 60, the point where
                    // the step slows from 8 to 2.
                    if (!isDone(idleHand) && introProgress > 60) {
                        advanceCursor(groundSet, idleHand, false);
                    }
                    return;
                }
                if (event == 2) {
                    drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
                    Graphics screen = screenGraphics;
                    if (introProgress > 60) {
                        drawSlot(screen, groundSet, idleHand, 120, 30, 0);
                    }
                    if (isDone(idleHand)) {
                        // The groundSet frame is battleMode - 1. Each pusher sets battleMode
                        // before pushing: state 20 sets 2 or 3, state 22 sets 4, and state 6
                        // leaves it at 1. That gives frames 1, 2, 3 and 0.
                        groundSet.drawFrame(screen, battleMode - 1, 120, 130, 0);
                    }
                    return;
                }
                if (event == 0) {
                    gameTicks = GameData.random(2);
                    elapsedTicks = System.currentTimeMillis();
                    introProgress = 0;
                    setFirstSlot(idleHand = new byte[4], 0);
                    stopActiveSound();
                    return;
                }
                if (event == 3) {
                    backBuffer2 = null;
                    // stackTop - 1 is the state this overlay sits on; sound 3 restarts unless that
                    // state is 23.
                    if (frameSequence[stackTop - 1] != 23) {
                        startSound(3, true);
                    }
                    return;
                }
                return;
            case 27:
                if (event == 1) {
                    handleKeyInput(true);
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                if (event == 0) {
                    loadPage(23);
                    clearButtons();
                    // These are two touch areas on the left and right edges at y 130, each as tall
                    // as icon frame 14.
                    addButton(6, 130, 26, iconSprites.getFrameHeight(14), 0);
                    addButton(214, 130, 20, iconSprites.getFrameHeight(14), 1);
                    return;
                }
                if (event == 3) {
                    pageStrings = null;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
