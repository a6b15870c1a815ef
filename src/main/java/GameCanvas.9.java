import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private static int animTick = 0;
    private static int frameCounter = 0;
    private static int bannerOffset = 0;
    private static int savedState;
    /**
     * The current state is stateStack[stateIndex]. Lower entries are states that were pushed over.
     */
    static int stateStack[] = new int[8];
    static int stateIndex = 0;
    private static boolean isDirty = false;
    private static int loadStep;
    private static boolean exitRequested = false;
    private static long lastTickTime;
    public static Graphics screenGraphics = null;
    private static int loadCounter = 0;
    private static boolean paintPending = false;
    private static String[] textLines;
    public static int maxStepIndex = 0;
    public static int difficulty;
    static boolean audioReady = false;
    private static boolean isPaused = false;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int animFrame = 0;
    private static int animDelay = 0;
    private static long startTime = 0L;
    private static byte roundNumber = 1;
    private static int score = 0;
    private static boolean gameOver = false;
    private static String message = "";
    private static boolean levelComplete = false;
    private static boolean autoAdvance = true;
    private static int lives = 5;
    private static int selectedSlot;
    /**
     * A stack of handleState2 states with its top at stackTop; popped slots are set to -1.
     */
    private static int[] frameSequence = new int[8];
    private static int stackTop = 0;
    /**
     * Progress in tenths; 10 fills the bar and prints 100%.
     */
    private static int progressSteps = 1;
    /**
     * Index of the animating bar cell, 0..8 for progressSteps 0..10.
     */
    private static int lastBarStep;
    private static SpriteSheet titleSprite = null;
    private static SpriteSheet cursorSprite = null;
    private static SpriteSheet textFont = null;
    private static SpriteSheet barSprite = null;
    public static SpriteSheet bodyFont = null;
    private static SpriteSheet logoSprite = null;
    private static SpriteSheet playerSprite = null;
    private static SpriteSheet enemySprite = null;
    private static SpriteSheet itemSprite = null;
    private static SpriteSheet effectSprite = null;
    static SpriteSheet boardSprite = null;
    private static SpriteSheet iconSprite = null;
    private static SpriteSheet numberSprite = null;
    private static SpriteSheet panelSprite = null;
    private static SpriteSheet frameSprite = null;
    private static SpriteSheet tileSprite = null;
    private static SpriteSheet buttonSprite = null;
    private static SpriteSheet arrowSprite = null;
    private static SpriteSheet starSprite = null;
    private static SpriteSheet shadowSprite = null;
    private static SpriteSheet popupSprite = null;
    private static SpriteSheet doorSprite = null;
    private static SpriteSheet wallSprite = null;
    private static SpriteSheet floorSprite = null;
    private static SpriteSheet ceilingSprite = null;
    private static SpriteSheet helpSprite = null;
    private static GameObject activeObject = null;
    public static GameObject[] objects = null;
    private static int maxSelectableIndex;
    private static boolean gameResumed = true;
    private static boolean returnFlag = false;
    private static byte[] downArrowFrames = new byte[4];
    private static byte[] mpPalette = new byte[4];
    private static byte[] barBuffer = new byte[4];
    private static int cursorIndex;
    private static int currentItemIds[];
    private static int currentScreen;
    private static int spareMax;
    /**
     * Screen history for pushScreen and popScreen. costA holds screens, costB cursor positions,
     * and costC the item id under the cursor. spareMax counts the saved entries.
     */
    private static int[] costA = new int[8];
    private static int[] costB = new int[8];
    private static int[] costC = new int[8];
    private static int[] itemTableMain = {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78};
    private static int[] itemTableLevel = {2, 3, 7, 4, 5, 6, 8, 9, 10};
    private static int[] itemTableOptions = {2, 3, 7, 4, 5, 8, 9, 10};
    private static int[] itemTableSound = {2, 3, 7, 4, 5, 6, 8, 9, 10};
    private static int[] itemTableHelp = {2, 3, 7, 4, 8, 9, 10};
    private static int[] itemTableConfirm = {25, 0, 26, 27, 28, 29};
    private static int[] itemTableWin = {52, 51};
    private static int[] itemTableStageNine = {13, 14, 105};
    private static int[] itemTableTwo = {13, 14};
    private static long lastFrameTime2 = 0L;
    private static int lastAction = -1;
    private static boolean dragging = false;

    private static void updateProgressBar(int param0) {
        // Maps progressSteps (tenths, 0..10) onto the 9 bar cells with integer math. For example,
        // 5 steps gives 40 / 10 = 4, and 10 steps gives 80 / 10 = 8, so the last cell (index 8) is
        // reached only at 100%.
        int var1 = (progressSteps << 3) / 10;
        // The active cell's animation restarts only when the cell changes, not on every call. A
        // full bar starts it from frame slot 1 instead of 0.
        if (lastBarStep != var1) {
            if (progressSteps == 10) {
                setFirstSlot(barBuffer, 1);
            } else {
                setFirstSlot(barBuffer, 0);
            }

            lastBarStep = var1;
        }

    }

    private static void drawProgressBar(int y) {
        Graphics g = screenGraphics;
        int x = 15;
        for (int i = 0; i < 9; ++i) {
            // Cells before lastBarStep are drawn full (frame 4). The cell at lastBarStep animates
            // from barBuffer, and later cells are drawn empty (frame 0). The nine cells sit 25 px
            // apart from x 15 to x 215.
            if (i < lastBarStep) {
                barSprite.drawFrame(g, 4, x, y, 0);
            } else if (i == lastBarStep) {
                drawAnimated(g, barSprite, barBuffer, x, y, 0);
                // barBuffer is also advanced by handleInput with cursorSprite, so both callers
                // step the same slots.
                advanceCursor(barSprite, barBuffer, false);
            } else {
                barSprite.drawFrame(g, 0, x, y, 0);
            }
            x += 25;
        }
        textFont.setStyle(2);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the label on x 120. For
        // example, 7 steps prints 70%.
        textFont.drawString(g, "" + progressSteps * 100 / 10 + "%", 120, y + 25, 17);
    }

    /**
     * Drops level and screen assets and resets round state to its start values (round 1, score 0,
     * no message). cursorSprite, textFont, barSprite and bodyFont are kept, because menus and the
     * progress bar still draw with them.
     */
    static void releaseResources() {
        selectedSlot = -1;
        loadCounter = 0;
        wallSprite = null;
        ceilingSprite = null;
        doorSprite = null;
        floorSprite = null;
        stopActiveSound();
        if (objects != null) {
            // Whenever objects is non-null, it must hold at least 4 entries.
            for (int i = 0; i <= 3; ++i) {
                objects[i] = null;
            }
        }
        effectSprite = null;
        itemSprite = null;
        shadowSprite = null;
        tileSprite = null;
        enemySprite = null;
        playerSprite = null;
        activeObject = null;
        message = "";
        levelComplete = false;
        gameOver = false;
        startTime = 0L;
        roundNumber = 1;
        score = 0;
        textLines = null;
        titleSprite = null;
        logoSprite = null;
        boardSprite = null;
        iconSprite = null;
        numberSprite = null;
        panelSprite = null;
        frameSprite = null;
        buttonSprite = null;
        arrowSprite = null;
        starSprite = null;
        popupSprite = null;
        helpSprite = null;
        for (int i = 0; i <= 3; ++i) {
            ResourceCache.imageIds[i] = -1;
            ResourceCache.frameIds[i] = -1;
        }
        for (int i = 0; i <= 2; ++i) {
            ResourceCache.effectIds[i] = -1;
        }
        for (int i = 0; i <= 3; ++i) {
            ResourceCache.tileIds[i] = -1;
        }
        for (int i = 0; i <= 3; ++i) {
            ResourceCache.iconIds[i] = -1;
        }
        System.gc();
    }

    /**
     * Button ids: 0 is the top row at y 91, and 1..3 are 24 px rows at y 141, 165 and 189. 4 and 5
     * are the arrows at y 112 and y 209. handleInput's screen 1 touch code relies on these ids.
     */
    private static void showLevelMenu() {
        clearButtons();
        addButton(28, 91, 184, 21, 0);
        for (int i = 1, y = 141; i < 4; ++i) {
            addButton(28, y, 184, 24, i);
            y += 24;
        }
        addButton(94, 112, 52, 28, 4);
        addButton(94, 209, 52, 28, 5);
    }

    /**
     * Rows 0..3 start at y 78, and ids 4 and 5 are the arrows. These match the screen 3 touch ids
     * in handleInput.
     */
    private static void showOptionsMenu() {
        clearButtons();
        for (int i = 0, y = 78; i < 4; ++i) {
            addButton(28, y, 184, 24, i);
            y += 24;
        }
        addButton(102, 48, 36, 29, 4);
        addButton(102, 171, 36, 18, 5);
    }

    /**
     * Saves the screen, the cursor and the item id under the cursor, then switches. Only 7 of the
     * 8 slots are used. When they are full, the switch still happens but nothing is saved, so the
     * next popScreen returns to the last saved screen instead.
     */
    private static void pushScreen(int param0) {
        resetKeys();
        if (spareMax < costB.length - 1) {
            costA[spareMax] = currentScreen;
            costB[spareMax] = cursorIndex;
            // Requires currentItemIds to be set and cursorIndex to lie inside it.
            costC[spareMax] = currentItemIds[cursorIndex];
            ++spareMax;
        }

        setScreen(param0);
    }

    /**
     * With an empty history, this only clears keys and stays on the current screen.
     */
    private static void popScreen() {
        resetKeys();
        if (spareMax > 0) {
            --spareMax;
            currentScreen = costA[spareMax];
            setScreen(costA[spareMax]);
            // The cursor must be restored after setScreen, because setScreen resets it to 0.
            cursorIndex = costB[spareMax];
        }

    }

    /**
     * Clears the history after switching, so a popScreen on the new screen does nothing.
     */
    private static void resetToScreen(int param0) {
        resetKeys();
        setScreen(param0);
        spareMax = 0;
    }

    /**
     * Callers must pass one of the handled screen numbers, 1 to 13. Any other value leaves
     * currentItemIds null, and handleInput reads its length on every frame.
     */
    private static void setScreen(int screen) {
        int[] itemIds = null;
        cursorIndex = 0;
        currentScreen = screen;
        switch (screen) {
            case 1:
                showLevelMenu();
                // On touch devices the table always includes item 6, whatever gameResumed says.
                // Without touch, gameResumed decides whether item 5 is listed.
                if (gameResumed && DeviceInfo.hasTouch()) {
                    itemIds = itemTableLevel;
                } else if (gameResumed) {
                    itemIds = itemTableOptions;
                } else if (DeviceInfo.hasTouch()) {
                    itemIds = itemTableSound;
                } else {
                    itemIds = itemTableHelp;
                }
                break;
            case 2:
                clearButtons();
                // Under state 9 this menu has two rows starting at y 112 and no item 105.
                // Otherwise it has three rows starting at y 141.
                if (stateStack[stateIndex] == 9) {
                    itemIds = itemTableTwo;

                    for (int i = 0, y = 112; i < 2; ++i) {
                        addButton(28, y, 184, 24, i);
                        y += 24;
                    }
                } else {
                    clearButtons();

                    for (int i = 0, y = 141; i < 3; ++i) {
                        addButton(28, y, 184, 24, i);
                        y += 24;
                    }

                    itemIds = itemTableStageNine;
                }
                break;
            case 3:
                showOptionsMenu();
                itemIds = itemTableConfirm;
                break;
            case 4:
            case 5:
            case 10:
            case 13:
                clearButtons();
                if (stateStack[stateIndex] == 9) {
                    if (screen == 10) {
                        // Under state 9, screen 10 also draws its item panel here, so
                        // screenGraphics must be set before this screen is entered.
                        drawMenuItems(screenGraphics, 28, 56, 184, 148);

                        for (int i = 0, y = 119; i < 2; ++i) {
                            addButton(28, y, 184, 24, i);
                            y += 24;
                        }
                    } else {
                        for (int i = 0, y = 105; i < 2; ++i) {
                            addButton(28, y, 184, 24, i);
                            y += 24;
                        }
                    }
                } else {
                    for (int i = 0, y = 145; i < 2; ++i) {
                        addButton(28, y, 184, 24, i);
                        y += 24;
                    }
                }

                // itemTableWin is {52, 51}, so cursor 0 selects 52 and cursor 1 selects 51.
                itemIds = itemTableWin;
                break;
            case 6:
                clearButtons();

                for (int i = 0, y = 73; i < 6; ++i) {
                    addButton(28, y, 184, 24, i);
                    y += 24;
                }

                addButton(109, 61, 22, 11, 6);
                addButton(109, 182, 22, 11, 7);
                // The cursor starts on the current difficulty instead of 0. Buttons 6 and 7 are
                // the arrows above and below the six rows.
                cursorIndex = difficulty;
                itemIds = itemTableMain;
                break;
            case 7:
            case 9:
            case 11:
                clearButtons();

                for (int i = 0, y = 141; i < 2; ++i) {
                    addButton(28, y, 184, 24, i);
                    y += 24;
                }
            // Screens 7, 9 and 11 fall through to here to share itemTableWin. Screen 12 registers
            // no buttons of its own.
            case 12:
                itemIds = itemTableWin;
                break;
            case 8:
                itemIds = itemTableWin;
        }

        currentItemIds = itemIds;
    }

    private static void handleInput() {
        advanceCursor(cursorSprite, barBuffer, false);
        if (currentScreen == 3 || currentScreen == 1 || currentScreen == 6) {
            advanceCursor(bodyFont, downArrowFrames, true);
            advanceCursor(bodyFont, mpPalette, true);
        }

        // On screen 6 only entries 0..maxStepIndex can be reached, although itemTableMain lists
        // 11.
        int var1 = currentItemIds.length;
        if (currentScreen == 6) {
            var1 = maxStepIndex + 1;
        }

        // Stepping past either end wraps around; with 4 entries, index 3 steps forward to 0.
        // barBuffer is reset so the cursor animation restarts on the new row.
        if (isKeyHeld(33024)) {
            resetCursor(barBuffer);
            ++cursorIndex;
            if (cursorIndex >= var1) {
                cursorIndex = 0;
            }

            startSound(17, false);
        } else if (isKeyHeld(16388)) {
            resetCursor(barBuffer);
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = var1 - 1;
            }

            startSound(17, false);
        } else if (isKeyHeld(196640)) {
            // On screen 10 the cursor picks the result directly: 1 leads to state 7, and anything
            // else leads to state 5 with sound 0.
            if (currentScreen == 10) {
                if (cursorIndex == 1) {
                    resetKeys();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 7;
                    handleState(7, 0);
                } else {
                    resetKeys();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 5;
                    handleState(5, 0);
                    startSound(0, false);
                }

                autoAdvance = true;
            } else if (currentScreen == 6) {
                // Confirming an entry beyond maxStepIndex does nothing.
                if (cursorIndex <= maxStepIndex) {
                    resetKeys();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 7;
                    handleState(7, 0);
                }
            } else {
                // A replaced state is closed with handleState(old, 3) before stateStack is
                // overwritten, since the old value is lost afterwards. The new state is then
                // opened with handleState(new, 0). Items 4 and 9 instead push a state above the
                // current one without closing it.
                int var0 = currentItemIds[cursorIndex];
                // returnFlag is cleared on every confirm and set only by item 6, so it tells
                // whether the last confirm was item 6.
                returnFlag = false;
                switch (var0) {
                    case 0:
                        pushScreen(13);
                        break;
                    case 2:
                        // Items 2 and 3 choose the normal or alt high-score lists and set
                        // audioReady. They load saved record 1 or 2, or reset the matching scores,
                        // and both clear the typed name text.
                        HighScoreScreen.names = HighScoreScreen.normalNames;
                        HighScoreScreen.scores = HighScoreScreen.normalScores;
                        audioReady = true;
                        if (SaveManager.hasRecord(1)) {
                            SaveManager.transferRecord(false, 1);
                            NameEntryScreen.committedText = "";
                            NameEntryScreen.typedText = "";
                        } else {
                            SaveManager.resetNormalScores();
                            NameEntryScreen.committedText = "";
                            NameEntryScreen.typedText = "";
                        }

                        resetKeys();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 6;
                        handleState(6, 0);
                        break;
                    case 3:
                        HighScoreScreen.names = HighScoreScreen.altNames;
                        HighScoreScreen.scores = HighScoreScreen.altScores;
                        audioReady = false;
                        NameEntryScreen.committedText = "";
                        NameEntryScreen.typedText = "";
                        resetKeys();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 6;
                        handleState(6, 0);
                        if (SaveManager.hasRecord(2)) {
                            SaveManager.transferRecord(false, 2);
                        } else {
                            SaveManager.resetAltScores();
                        }
                        break;
                    case 4:
                        // stateIndex is not checked against the 8 slots of stateStack, so at most
                        // 7 states can be pushed above the bottom one.
                        ++stateIndex;
                        stateStack[stateIndex] = 11;
                        handleState(11, 0);
                        break;
                    case 5:
                        resetKeys();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 21;
                        handleState(21, 0);
                        stopActiveSound();
                        break;
                    case 6:
                        returnFlag = true;
                        resetKeys();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 21;
                        handleState(21, 0);
                        stopActiveSound();
                        break;
                    case 7:
                        resetKeys();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 18;
                        handleState(18, 0);
                        break;
                    case 8:
                    case 27:
                        pushScreen(2);
                        break;
                    case 9:
                        ++stateIndex;
                        stateStack[stateIndex] = 10;
                        handleState(10, 0);
                        break;
                    case 10:
                        pushScreen(5);
                        break;
                    case 13:
                        popScreen();
                        break;
                    case 14:
                        isDirty = !isDirty;
                        stopActiveSound();
                        break;
                    case 25:
                        // Pops frameSequence: the top state gets handleState2(..., 3) and its slot
                        // is set to -1. Each use must follow a case 26 push, otherwise stackTop
                        // drops below 0.
                        handleState2(frameSequence[stackTop], 3);
                        frameSequence[stackTop--] = -1;
                        break;
                    case 26:
                        ++stackTop;
                        frameSequence[stackTop] = 27;
                        handleState2(27, 0);
                        break;
                    case 28:
                        pushScreen(4);
                        break;
                    case 29:
                        pushScreen(5);
                        break;
                    // The same pair {52, 51} serves many screens, so what 51 and 52 do depends on
                    // currentScreen. Screens 4 and 12 release level resources as they leave.
                    case 51:
                        if (currentScreen == 5) {
                            exitRequested = true;
                        } else if (currentScreen == 13) {
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 7;
                            handleState(7, 0);
                        } else if (currentScreen == 4) {
                            releaseResources();
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 5;
                            handleState(5, 0);
                            startSound(0, false);
                        } else if (currentScreen == 8) {
                            // Screen 8 stores the answer in isDirty (51 sets true, 52 sets false)
                            // before entering state 4.
                            isDirty = true;
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 4;
                            handleState(4, 0);
                        } else if (currentScreen == 9) {
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 12;
                            handleState(12, 0);
                            releaseResources();
                        } else if (currentScreen == 7) {
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 7;
                            handleState(7, 0);
                        } else if (currentScreen == 11) {
                            // On screen 11, item 51 clears both saved records after returning.
                            // Item 52 returns without clearing anything.
                            popScreen();
                            SaveManager.clearRecord(1);
                            SaveManager.clearRecord(2);
                        } else if (currentScreen == 12) {
                            releaseResources();
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 21;
                            handleState(21, 0);
                        }
                        break;
                    case 52:
                        if (currentScreen == 5) {
                            popScreen();
                        } else if (currentScreen == 4 || currentScreen == 13) {
                            popScreen();
                        } else if (currentScreen == 7) {
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 12;
                            handleState(12, 0);
                            releaseResources();
                        } else if (currentScreen == 9) {
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 6;
                            handleState(6, 0);
                            SaveManager.clearRecord(1);
                        } else if (currentScreen == 8) {
                            isDirty = false;
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 4;
                            handleState(4, 0);
                        } else if (currentScreen == 11) {
                            popScreen();
                        } else if (currentScreen == 12) {
                            releaseResources();
                            resetKeys();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 5;
                            handleState(5, 0);
                            startSound(0, false);
                        }
                        break;
                    case 105:
                        pushScreen(11);
                }

            }

            // Plays on every confirm, including ones that already changed state.
            startSound(18, false);
        } else if (isKeyHeld(262144) && currentScreen == 6) {
            resetKeys();
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 5;
            handleState(5, 0);
        }

        // holding a touch arrow keeps scrolling the list every 700 ms
        if (lastAction != -1) {
            if (currentScreen == 1) {
                // A repeat needs lastFrameTime2 to be non-zero. The touch block below sets it when
                // an arrow is pressed. The timestamp is refreshed only when the held action is one
                // of the two arrows.
                if (dragging && lastFrameTime2 != 0L && System.currentTimeMillis() - lastFrameTime2 > 700L) {
                    if (lastAction == 3) {
                        if (cursorIndex < currentItemIds.length - 1) {
                            ++cursorIndex;
                        }

                        lastFrameTime2 = System.currentTimeMillis();
                    }

                    if (lastAction == 1) {
                        // On screen 1, repeating backwards stops at index 1, so held scrolling
                        // never reaches entry 0. Entry 0 has its own button (id 0).
                        if (cursorIndex > 1) {
                            --cursorIndex;
                        }

                        lastFrameTime2 = System.currentTimeMillis();
                    }
                }
            } else if (currentScreen == 3 && dragging && lastFrameTime2 != 0L && System.currentTimeMillis() - lastFrameTime2 > 700L) {
                if (lastAction == 3) {
                    if (cursorIndex < currentItemIds.length - 1) {
                        ++cursorIndex;
                    }

                    lastFrameTime2 = System.currentTimeMillis();
                }

                if (lastAction == 0) {
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    }

                    lastFrameTime2 = System.currentTimeMillis();
                }
            }
        }

        // a touched button first moves the cursor onto it, a second touch confirms it
        int var2;
        // -1 means no button id. A real id is kept in lastAction, which drives the held-arrow
        // repeat above.
        if ((var2 = takePressedId()) != -1) {
            lastAction = var2;
            System.out.println("id: " + var2);
            System.out.println("m_currentId " + currentScreen);
            switch (currentScreen) {
                case 1:
                    if (var2 == 0) {
                        if (cursorIndex != 0) {
                            cursorIndex = 0;
                            return;
                        }

                        // 53, 50 and 56 equal Canvas.KEY_NUM5, KEY_NUM2 and KEY_NUM8.
                        sendKey(53);
                        return;
                    }

                    if (var2 == 1) {
                        // Ids 1 and 3 start the 700 ms repeat timer. Id 1 maps to
                        // maxSelectableIndex, and ids 2 and 3 map to the two entries after it.
                        lastFrameTime2 = System.currentTimeMillis();
                        if (cursorIndex != maxSelectableIndex) {
                            cursorIndex = maxSelectableIndex;
                            return;
                        }

                        sendKey(53);
                        return;
                    }

                    if (var2 == 2) {
                        if (cursorIndex != maxSelectableIndex + 1) {
                            cursorIndex = maxSelectableIndex + 1;
                            return;
                        }

                        sendKey(53);
                        return;
                    }

                    if (var2 == 3) {
                        lastFrameTime2 = System.currentTimeMillis();
                        if (cursorIndex != maxSelectableIndex + 2) {
                            cursorIndex = maxSelectableIndex + 2;
                            return;
                        }

                        sendKey(53);
                        return;
                    }

                    if (var2 == 4) {
                        // The upper arrow sends 56 while the cursor is on entry 0, and 50
                        // otherwise.
                        if (cursorIndex == 0) {
                            sendKey(56);
                            return;
                        }

                        sendKey(50);
                        return;
                    }

                    // The lower arrow acts only while maxSelectableIndex is at most 5.
                    if (var2 == 5 && maxSelectableIndex <= 5) {
                        sendKey(56);
                        return;
                    }
                    break;
                case 2:
                    // A row button maps to cursor maxSelectableIndex + id. For example,
                    // maxSelectableIndex 2 and id 1 give cursor 3. The first touch only moves the
                    // cursor; a touch on the row already selected sends the key.
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 3:
                    if (var2 == 5) {
                        sendKey(56);
                        return;
                    }

                    if (var2 == 4) {
                        sendKey(50);
                        return;
                    }

                    // Ids 0 and 3 start the repeat timer that the screen 3 branch above checks.
                    if (var2 == 0 || var2 == 3) {
                        lastFrameTime2 = System.currentTimeMillis();
                    }

                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 4:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 5:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 6:
                    // Ids 6 and 7 are the arrow buttons at y 61 and y 182. Row ids beyond
                    // maxStepIndex are ignored.
                    if (var2 == 6) {
                        sendKey(50);
                        return;
                    }

                    if (var2 == 7) {
                        sendKey(56);
                        return;
                    }

                    if (var2 <= maxStepIndex) {
                        if (cursorIndex != maxSelectableIndex + var2) {
                            cursorIndex = maxSelectableIndex + var2;
                            return;
                        }

                        sendKey(53);
                        return;
                    }
                    break;
                case 7:
                    // Screens 7 and 8 use the button id directly as the cursor index, without
                    // maxSelectableIndex.
                    if (cursorIndex != var2) {
                        cursorIndex = var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 8:
                    if (cursorIndex != var2) {
                        cursorIndex = var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 9:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 10:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 11:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 12:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
                    return;
                case 13:
                    if (cursorIndex != maxSelectableIndex + var2) {
                        cursorIndex = maxSelectableIndex + var2;
                        return;
                    }

                    sendKey(53);
            }
        }

    }
}
