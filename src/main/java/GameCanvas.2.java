import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; drives the screen state machine.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static int frameTicks = 0;
    private static int keyTicks = 0;
    private static boolean transitionLock = false;
    private static long lastTickTime;
    private static long screenStartTime;
    private static int activeMenuSlot;
    /**
     * Screen stack. The transitions in this method only ever replace the top entry,
     * stateStack[stateIndex].
     */
    static int[] stateStack = new int[8];
    static int stateIndex = 0;
    private static boolean isDirty = false;
    private static BarRenderer currentMenu;
    private static int menuCursor;
    private static int[][] levelLayouts = {{26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0},
            {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
    private static long currentTime;
    private static long frameStartTime;
    static int frameCounter = 0;
    public static Graphics currentGraphics = null;
    private static boolean started = false;
    private static int scrollOffset = 0;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    /**
     * A positive value makes the current state repaint its static layer into backBuffer on the
     * next draw. Each draw decrements it.
     */
    public static int bannerTimer = -1;
    private static boolean pendingRepaint = false;
    private static Image bufferImage;
    private static byte[][] libraryData;
    private static String[] gameStrings;
    static String[] labels2;
    private static String[] labels;
    /**
     * Highest unlocked level; the code here keeps it at no more than 10.
     */
    public static int maxLevel = 0;
    public static int currentLevel;
    public static boolean levelWon;
    static boolean campaignMode = false;
    private static int lockedBlink = 0;
    private static boolean menuReady = false;
    private static byte[] trailAnim;
    private static byte[] burstAnim;
    private static byte[] effectAnim;
    private static byte[] glowAnim;
    private static byte[] sparkAnim;
    private static byte[] resultAnim;
    private static byte[] headerB = new byte[4];
    private static byte[] headerC = new byte[4];
    private static byte[] cursorSlot2 = new byte[4];
    private static byte[] headerE = new byte[4];
    public static byte roundNumber = 1;
    private static int score = 0;
    private static int hitCount = 0;
    private static int missCount = 0;
    private static int streakCount = 0;
    private static int lives = 5;
    /**
     * Match sub-state stack, driven by handleSubState with the same four phases.
     */
    private static int[] subStateStack = new int[8];
    private static int subStateIndex = 0;
    private static byte[] effectSlots = new byte[4];
    private static byte[] arrowAnim = new byte[4];
    private static int confirmCount = 0;
    /**
     * Loading step counter shared by states 1 and 7, each of which runs steps 1 to 10.
     */
    private static int progressSteps = 1;
    private static int lastProgress;
    public static BarRenderer fontRenderer = null;
    private static BarRenderer fontShadow = null;
    private static BarRenderer iconSprites = null;
    private static BarRenderer buttonSet = null;
    private static BarRenderer smallFont = null;
    public static BarRenderer arrowSprites = null;
    public static BarRenderer helpScreen = null;
    private static BarRenderer digitRenderer = null;
    private static BarRenderer menuExtraSet = null;
    private static BarRenderer optionalMenuSet = null;
    private static BarRenderer logoExtraSet = null;
    public static BarRenderer bodyFont = null;
    private static BarRenderer splashSprite = null;
    private static BarRenderer introSet = null;
    private static BarRenderer endSet = null;
    static BarRenderer bannerRenderer = null;
    private static BarRenderer hudPanel = null;
    private static BarRenderer hudFrame = null;
    private static BarRenderer hudBackdrop = null;
    private static BarRenderer effectSprites = null;
    private static BarRenderer effectLayout = null;
    static BarRenderer hudFont = null;
    private static BarRenderer hudFontAlt = null;
    private static BarRenderer hudIcons = null;
    private static BarRenderer hudDigits = null;
    private static BarRenderer resultLayout = null;
    private static BarRenderer hudMarkers = null;
    private static BarRenderer playfieldOverlay = null;
    private static BarRenderer effectTrail = null;
    private static BarRenderer effectBurst = null;
    private static BarRenderer effectGlow = null;
    private static BarRenderer effectSpark = null;
    private static BarRenderer finaleSprites = null;
    private static BarRenderer bonusSprites = null;
    private static BarRenderer finaleOverlay = null;
    private static BarRenderer bonusIcons = null;
    private static BarRenderer effectFlash = null;
    private static SpriteFrame currentSprite = null;
    private static SpriteFrame enemyAnim = null;
    public static SpriteFrame[] characters = null;
    private static boolean drawing = true;
    private static boolean returnFlag = false;
    private static byte[] downArrowFrames = new byte[4];
    private static byte[] mpPalette = new byte[4];
    private static byte[] barBuffer = new byte[4];
    private static int cursorIndex;
    private static int menuScroll = 0;
    private static int menuAnimStep = 0;
    private static int menuAnimTimer = 0;
    private static boolean menuDirty = true;
    private static int pageIndex = 0;
    private static String[] pageStrings = null;
    private static int pendingChoice = -1;

    // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
    static void handleState(int state, int phase) {
        // The first draw after a state change sets bannerTimer to 1. This makes the state's draw
        // code repaint its static layer into backBuffer once, before the per-frame copy of
        // backgroundImage.
        if (phase == 2 && GameCanvas.activeMenuSlot != state) {
            bannerTimer = 1;
            GameCanvas.activeMenuSlot = state;
        }
        switch (state) {
            case 0:
                if (phase == 1) {
                    try {
                        loadLibrary("/g");
                        splashSprite = loadAssetLayout(null, false, 0, false, true);
                        logoExtraSet = loadAssetLayout(null, false, 1, false, true);
                        (smallFont = loadAsset(null, false, 2, false)).sheet = readAssetBytes(3, null);
                        clearLibrary();
                    } catch (Exception ex) {}
                    // Every screen change follows this order: start the transition, run the leave
                    // phase of the state still on top, overwrite the top entry, then run the new
                    // state's enter phase. If the entry were overwritten first, the new state's
                    // leave code would run instead of the old one's.
                    beginTransition();
                    // Any exception while loading is swallowed, so the move to state 1 happens
                    // regardless.
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 1;
                    handleState(1, 0);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    throttle(10);
                    if (isSlotReady(barBuffer)) {
                        // The splash is left only after it has been shown for more than 3000 ms
                        // and every loading step has run. Because progressSteps stops at 10, this
                        // test keeps holding once loading is done. After the transition, the
                        // switch below still runs, but at 10 it reaches the default branch.
                        if (currentTime - GameCanvas.lastTickTime > 3000L && progressSteps >= 10) {
                            beginTransition();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 2;
                            handleState(2, 0);
                            setFirstSlot(barBuffer, 0);
                        }
                        stopActiveSound();
                        // One loading step runs per ready tick, so the loading bar can move
                        // between steps. The '/menu' library opened in step 4 stays open through
                        // steps 6 and 7, which read its assets by index; step 7 closes it. Step 5
                        // has no case and only uses up a tick.
                        switch (progressSteps) {
                            case 1: // fonts
                                loadLibrary("/fn");
                                (fontRenderer = loadAsset(null, false, 0, false)).sheet = readAssetBytes(1, null);
                                fontRenderer.setRegion(0, 27, 36, -1);
                                fontRenderer.setRegion(0, 84, 84, -1);
                                fontRenderer.setRegion(0, 57, 82, -1);
                                fontRenderer.setRegion(0, 1, 26, -1);
                                fontRenderer.setRegion(6, 27, 36, -1);
                                fontRenderer.setRegion(6, 84, 84, -1);
                                fontRenderer.setRegion(7, 57, 82, -1);
                                fontRenderer.setRegion(1, 1, 26, -1);
                                fontRenderer.setRegion(10, 27, 36, -1);
                                fontRenderer.setRegion(10, 84, 84, -1);
                                fontRenderer.setRegion(9, 1, 26, -1);
                                break;
                            case 2: // free loaded resources
                                clearLibrary();
                                break;
                            case 3: // string tables
                                labels2 = loadStringTable("/menu.s");
                                labels = loadStringTable("/playersdata.s");
                                break;
                            case 4:
                                loadLibrary("/menu");
                                break;
                            case 6: // menu graphics
                                (iconSprites = loadAsset(null, false, 0, false)).setRegion(0, 0, -1, -1);
                                (arrowSprites = loadAsset(null, false, 1, false)).setRegion(0, 9, 16, -1);
                                setFirstSlot(arrowAnim, 0);
                                helpScreen = loadAsset(null, false, 5, false);
                                buttonSet = loadAsset(null, false, 2, false);
                                setFirstSlot(headerB, 0);
                                digitRenderer = loadAssetLayout(null, false, 3, false, true);
                                bodyFont = loadAssetLayout(null, false, 4, false, true);
                                HighScoreScreen.bars = loadAssetLayout(null, false, 6, false, false);
                                for (int frame = 0; frame < HighScoreScreen.bars.count; frame++) {
                                    HighScoreScreen.bars.setRegion(frame, 1, 1, -1);
                                }
                                HighScoreScreen.bars.reset();
                                currentMenu = loadAsset(null, false, 9, false);
                                for (int frame = 0; frame < currentMenu.count; frame++) {
                                    currentMenu.setRegion(frame, 0, -1, -1);
                                }
                                break;
                            case 7:
                                menuExtraSet = loadAsset(null, false, 7, false);
                                // optionalMenuSet is loaded only while drawing is set and saving
                                // is not yet enabled.
                                if (drawing && !SaveManager.enabled) {
                                    optionalMenuSet = loadAsset(null, false, 8, false);
                                }
                                clearLibrary();
                                setFirstSlot(headerC, 0);
                                setFirstSlot(cursorSlot2, 1);
                                setFirstSlot(headerE, 2);
                                break;
                            case 8:
                                bannerRenderer = loadMainMenu();
                                loadLibrary("/l");
                                endSet = loadAsset(null, false, 0, false);
                                introSet = loadAsset(null, false, 1, false);
                                clearLibrary();
                                break;
                            case 9: // sounds
                                loadSounds();
                                break;
                            default:
                                break;
                        }
                        // The cap at 10 lets the exit test above detect that loading is complete.
                        if (progressSteps < 10) {
                            progressSteps++;
                        }
                        System.gc();
                    }
                    return;
                }
                if (phase == 2) {
                    currentGraphics.setColor(16777215);
                    // 240 by 260 is the full drawing area used throughout, and (120, 130) is its
                    // centre.
                    currentGraphics.fillRect(0, 0, 240, 260);
                    splashSprite.drawFrame(currentGraphics, 0, 120, 130, 0);
                    drawLoadingBar(210);
                    return;
                }
                if (phase == 0) {
                    GameCanvas.lastTickTime = currentTime;
                    lastProgress = -1;
                    return;
                }
                if (phase == 3) {
                    // The splash is not drawn after this state, so its sprite is released.
                    splashSprite = null;
                    SaveManager.transferRecord(false, 4);
                    NameEntryScreen.init(GloftGOBA.instance, GloftGOBA.display, 240, 260);
                    drawing = NameEntryScreen.hasSavedName();
                    SaveManager.transferRecord(false, 1);
                    SaveManager.transferRecord(false, 2);
                    // The back buffer has the same 240x260 size as the screen. It is created here,
                    // so any state that caches a static layer must come after state 1 has been
                    // left.
                    backBuffer = (GameCanvas.backgroundImage = Image.createImage(240, 260)).getGraphics();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    // The intro timeline is measured from entry: endSet for the first second,
                    // introSet until 2 s, text 18 until 5 s, text 19 until 8 s, then the menu in
                    // state 3.
                    if (currentTime - screenStartTime > 8000L) {
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 3;
                        handleState(3, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    fontRenderer.setStyle(7);
                    BarRenderer.setGraphics(currentGraphics);
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 240, 260);
                    if (currentTime - screenStartTime > 2000L) {
                        int textId = 18;
                        if (currentTime - screenStartTime > 5000L) {
                            textId = 19;
                        }
                        String s = labels2[textId];
                        fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 220, 0), 120, 130, 0, -1, 3, true);
                        return;
                    }
                    if (currentTime - screenStartTime > 1000L) {
                        introSet.drawFrame(currentGraphics, 0, 120, 130, 0);
                        return;
                    }
                    endSet.drawFrame(currentGraphics, 0, 120, 130, 0);
                    return;
                }
                if (phase == 0) {
                    screenStartTime = currentTime;
                    return;
                }
                if (phase == 3) {
                    // Both sprites are loaded only in step 8 of state 1, so state 2 cannot be
                    // shown again after this without reloading them.
                    endSet = null;
                    introSet = null;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 240, 260);
                    drawMenu(currentGraphics, 28, 56, 184, 148);
                    setSoftKeys(42, -1);
                    return;
                }
                if (phase == 0) {
                    openSubMenu(8);
                    clearTouchZones();
                    int start = 0;
                    // Two touch rows, each 24 px high starting at x 28, cover y 119–142 and
                    // 143–166 and report zone ids 0 and 1.
                    int y = 119;
                    int row = 0;
                    while (row < 2) {
                        addTouchZone(28, y, 184, 24, row);
                        row++;
                        y += 24;
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (isKeyPressed(65568) || getTouchedZone() == 0) {
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    // Static layers are painted into the off-screen backgroundImage only while
                    // bannerTimer is positive, by pointing currentGraphics at backBuffer for the
                    // duration. The restore must happen before the copy below, otherwise the image
                    // would be drawn onto itself.
                    if (bannerTimer > 0) {
                        savedGraphics = currentGraphics;
                        currentGraphics = backBuffer;
                        bannerRenderer.setStyle(0);
                        int frame = 0;
                        bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                        fillBar(currentGraphics, 0, 217, 240, 25, 16777215);
                        currentGraphics = savedGraphics;
                    }
                    currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawPrompt(currentGraphics, 46, 220, 1);
                    return;
                }
                if (phase == 0) {
                    setupMenu(1);
                    clearTouchZones();
                    addTouchZone(0, 0, 240, 260, 0);
                    int tip = 0;
                    selectTip(0, false);
                    SaveManager.transferRecord(false, 3);
                    return;
                }
                // Phases 0, 1 and 2 all return above, so this line runs only for the leave phase
                // or an unrecognised phase value.
                GameCanvas.lastTickTime = System.currentTimeMillis();
                if (phase == 3) {
                    clearTouchZones();
                    bannerRenderer.setStyle(1);
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(0);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 72, 228, 168);
                        // The box finished opening during this frame. The next frame repaints the
                        // cached layer once more, so the fully drawn box and soft keys become part
                        // of it.
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(0);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 72, 228, 168, 0);
                            setSoftKeys(42, -1);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        drawMenu(currentGraphics, 28, 82, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setupMenu(1);
                    restoreSelection();
                    setFirstSlot(barBuffer, 0);
                    setFirstSlot(downArrowFrames, 1);
                    setFirstSlot(mpPalette, 0);
                    // The banner may have been released when state 8 was left, so it is reloaded
                    // here if missing. A load exception is swallowed.
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    bannerRenderer.setStyle(0);
                    menuScroll = 0;
                    return;
                }
                if (phase == 3) {
                    bannerRenderer.setStyle(1);
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    int result;
                    // A result of 3 ends selection. Free play goes straight to loading; campaign
                    // play saves record 5 and opens level select (state 12) first.
                    if ((result = SelectionScreen.update()) == 3) {
                        if (!campaignMode) {
                            beginTransition();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 7;
                            handleState(7, 0);
                            return;
                        }
                        SaveManager.transferRecord(true, 5);
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = currentGraphics;
                        currentGraphics = backBuffer;
                        bannerRenderer.setStyle(1);
                        bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                        drawBox(currentGraphics, 40, 67, 160, 174, 0);
                        drawBox(currentGraphics, 1, 23, 237, 41, 0);
                        SelectionScreen.drawBackground();
                        currentGraphics = savedGraphics;
                    }
                    currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    SelectionScreen.draw();
                    return;
                }
                if (phase == 0) {
                    SelectionScreen.cursor = 0;
                    SelectionScreen.page = 0;
                    setFirstSlot(SelectionScreen.cursorAnim, 4);
                    clearTouchZones();
                    // Portrait slots 1 to 6 sit 28 px apart starting at x = 35, so slot 1 covers
                    // 35–62 and slot 6 covers 175–202. Zones 0 and 7 are the wider edge areas at x
                    // 0 and x 206.
                    for (int slot = 1; slot < 7; slot++) {
                        addTouchZone(slot * 28 + 7, 28, 28, 32, slot);
                    }
                    addTouchZone(0, 28, 34, 32, 0);
                    addTouchZone(206, 28, 34, 32, 7);
                    addTouchZone(73, 93, 94, 16, 8);
                    addTouchZone(86, 129, 62, 51, 9);
                    addTouchZone(78, 189, 82, 27, 10);
                    addTouchZone(59, 133, 25, 38, 11);
                    addTouchZone(148, 133, 25, 38, 12);
                    return;
                }
                if (phase == 3) {
                    clearTouchZones();
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    throttle(10);
                    if (isSlotReady(barBuffer)) {
                        stopActiveSound();
                        switch (progressSteps) {
                            case 1:
                                // Unlike state 1, each step here advances progressSteps itself,
                                // and the state is left once the counter passes 10.
                                pendingChoice = -1;
                                if (bannerRenderer == null) {
                                    try {
                                        bannerRenderer = loadMainMenu();
                                    } catch (Exception ex) {}
                                }
                                roundNumber = 1;
                                gameStrings = loadStringTable("/strings.s");
                                progressSteps++;
                                break;
                            case 2:
                                loadLibrary("/fn");
                                (hudFont = loadAsset(null, false, 2, false)).sheet = readAssetBytes(3, null);
                                hudFont.setRegion(0, 0, -1, -1);
                                hudFont.setRegion(1, 0, -1, -1);
                                (hudFontAlt = loadAsset(null, false, 6, false)).sheet = hudFont.sheet;
                                (fontShadow = loadAsset(null, false, 7, false)).sheet = fontRenderer.sheet;
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 3:
                                loadLibrary("/ig2");
                                playfieldOverlay = loadAssetLayout(null, false, 1, false, false);
                                (currentSprite = new SpriteFrame()).mode = 0;
                                currentSprite.sprite = loadAssetLayout(null, false, 0, false, true);
                                currentSprite.animSlots = new byte[4];
                                setFirstSlot(currentSprite.animSlots, 0);
                                enemyAnim = new SpriteFrame();
                                setFirstSlot(currentSprite.poseSlots, 7);
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 4:
                                loadLibrary("/ig");
                                hudPanel = loadAsset(null, false, 5, false);
                                hudBackdrop = loadAssetLayout(null, false, 3, false, false);
                                hudFrame = loadAsset(null, false, 0, false);
                                (hudIcons = loadAsset(null, false, 1, false)).setRegion(0, 0, -1, -1);
                                hudDigits = loadAssetLayout(null, false, 2, false, true);
                                (hudMarkers = loadAssetLayout(null, false, 4, false, false)).setRegion(0, 0, -1, -1);
                                hudMarkers.setRegion(1, 3, 3, -1);
                                hudMarkers.reset();
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 5:
                                loadLibrary("/ig3");
                                effectSprites = loadAssetLayout(null, false, 0, false, false);
                                setFirstSlot(effectAnim = new byte[4], 0);
                                setFirstSlot(effectSlots, 0);
                                effectLayout = loadAssetLayout(null, false, 1, false, true);
                                trailAnim = new byte[4];
                                burstAnim = new byte[4];
                                effectTrail = loadAssetLayout(null, false, 2, false, false);
                                effectBurst = loadAsset(null, false, 3, false);
                                effectGlow = loadAssetLayout(null, false, 4, false, false);
                                setFirstSlot(glowAnim = new byte[4], 0);
                                sparkAnim = new byte[4];
                                effectSpark = loadAssetLayout(null, false, 5, false, false);
                                effectFlash = loadAsset(null, false, 6, false);
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 6:
                                (characters = new SpriteFrame[4])[0] = new SpriteFrame();
                                characters[1] = new SpriteFrame();
                                characters[2] = new SpriteFrame();
                                characters[3] = new SpriteFrame();
                                progressSteps++;
                                break;
                            case 7:
                                loadLibrary("/ig4");
                                bonusSprites = loadAssetLayout(null, false, 0, false, false);
                                bonusIcons = loadAsset(null, false, 1, false);
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 8:
                                // '/ig5' is left open because step 10 still reads asset 2 from it
                                // and only then clears the library. No step between them may load
                                // another library.
                                loadLibrary("/ig5");
                                finaleSprites = loadAssetLayout(null, false, 0, false, false);
                                finaleOverlay = loadAssetLayout(null, false, 1, false, false);
                                progressSteps++;
                                break;
                            case 9:
                                {
                                    if (campaignMode) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            assignCharacter(slot, levelOpponent(currentLevel, slot));
                                        }
                                    } else {
                                        // pick three distinct random characters
                                        int slot = 0;
                                        while (slot < 3) {
                                            int current = slot;
                                            while (true) {
                                                // Draws again until the candidate matches none of
                                                // the ids already given to earlier slots. The outer
                                                // counter only advances after a successful
                                                // assignment.
                                                int candidate = MathUtil.random(16);
                                                int duplicate = 0;
                                                for (int prev = 0; prev < current; prev++) {
                                                    if (characters[prev].characterId == candidate) {
                                                        duplicate = 1;
                                                        break;
                                                    }
                                                }
                                                if (duplicate == 0) {
                                                    // Only the third opponent is adjusted. If both
                                                    // earlier ids are below 8, the candidate moves to 8
                                                    // and above; if both are 8 or above, it folds below
                                                    // 8. For example, earlier ids 2 and 5 with candidate
                                                    // 3 give 11. The shifted id lands in the half that
                                                    // neither earlier id occupies, so the three ids stay
                                                    // distinct even though the duplicate test ran on the
                                                    // unshifted value.
                                                    if (current == 2) {
                                                        if (characters[0].characterId < 8 && characters[1].characterId < 8) {
                                                            candidate = 8 + candidate % 8;
                                                        } else if (characters[0].characterId >= 8 && characters[1].characterId >= 8) {
                                                            candidate %= 8;
                                                        }
                                                    }
                                                    assignCharacter(current, candidate);
                                                    slot++;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Slot 3 always holds the player: the name from the selection
                                    // screen, no sprite, and strength and stamina of 10.
                                    int slot = 3;
                                    characters[3].name = SelectionScreen.playerName;
                                    characters[3].title = "";
                                    characters[3].sprite = null;
                                    characters[3].strength = 10;
                                    characters[3].stamina = 10;
                                    progressSteps++;
                                    break;
                                }
                            case 10:
                                resultAnim = new byte[4];
                                resultLayout = loadAssetLayout(null, false, 2, false, true);
                                clearLibrary();
                                progressSteps++;
                                break;
                            default:
                                break;
                        }
                        System.gc();
                        // True only after step 10 has run and raised the counter to 11.
                        if (progressSteps > 10) {
                            beginTransition();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 8;
                            handleState(8, 0);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 240, 260);
                    drawLoadingBar(130);
                    return;
                }
                if (phase == 0) {
                    // Restarts the step counter shared with state 1, which left it at 10.
                    progressSteps = 1;
                    stopActiveSound();
                    storeProgress();
                    score = 0;
                    lastProgress = -1;
                    return;
                }
                if (phase == 3) {
                    setFirstSlot(barBuffer, 0);
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    animate(arrowSprites, arrowAnim, true);
                    if (isKeyPressed(196640)) {
                        confirmCount++;
                        System.currentTimeMillis();
                        if (confirmCount == 4) {
                            beginTransition();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 9;
                            handleState(9, 0);
                        }
                    }
                    if (getTouchedZone() == 0) {
                        performAction(53);
                    }
                    return;
                }
                if (phase == 2) {
                    if (bannerTimer > 0) {
                        savedGraphics = currentGraphics;
                        currentGraphics = backBuffer;
                        bannerRenderer.setStyle(1);
                        bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                        drawTitle(55);
                        int offset = 0;
                        for (int slot = 0; slot < 3; slot++) {
                            // Rows are 73 px apart, so slots 0 to 2 start at y = 24, 97 and 170.
                            int y = 24 + slot * 73;
                            drawCharacter(currentGraphics, characters[slot], 13, y, true);
                            fontRenderer.setStyle(6);
                            y++;
                            drawBox(currentGraphics, 94, y + 5, 137, 66, 0);
                            fontRenderer.drawText(currentGraphics, labels2[57], 118, y + 14, 4);
                            fontRenderer.drawText(currentGraphics, labels2[60], 118, y + 42 - 5, 4);
                            fontRenderer.setStyle(0);
                            drawField(currentGraphics, 111, y + 24, 104, false, true);
                            fontRenderer.drawText(currentGraphics, characters[slot].name, 116, y + 1 + 24, 4);
                            drawField(currentGraphics, 111, y + 48, 104, false, true);
                            fontRenderer.drawText(currentGraphics, characters[slot].title, 116, y + 1 + 48, 4);
                        }
                        setSoftKeys(47, -1);
                        currentGraphics = savedGraphics;
                    }
                    currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    bannerTimer--;
                    drawPrompt(currentGraphics, 46, 242, 1);
                    return;
                }
                if (phase == 0) {
                    // Starting at 3 means the first confirm press reaches 4 and starts the match.
                    confirmCount = 3;
                    selectTip(14, true);
                    clearTouchZones();
                    addTouchZone(0, 0, 240, 260, 0);
                    return;
                }
                if (phase == 3) {
                    fontRenderer.setStyle(0);
                    // The menu banner is released here. The later menu states reload it through
                    // loadMainMenu when they find it null.
                    bannerRenderer = null;
                    clearTouchZones();
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    // The match runs its own state stack with the same phases. Its update and draw
                    // both happen in this update tick, which is why the outer draw phase below
                    // does nothing.
                    handleSubState(subStateStack[subStateIndex], 1);
                    handleSubState(subStateStack[subStateIndex], 2);
                    // Outcome 1 or 2 ends the match: in campaign play the score is recorded first,
                    // then sub-state 25 takes over.
                    if (hasOutcome(1) || hasOutcome(2)) {
                        if (campaignMode) {
                            recordScore(score);
                        }
                        beginTransition();
                        handleSubState(subStateStack[subStateIndex], 3);
                        subStateStack[subStateIndex] = 25;
                        handleSubState(25, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    return;
                }
                if (phase == 0) {
                    subStateIndex = 0;
                    subStateStack[0] = 0;
                    // Before the first update, sub-state 0 is entered, left and then entered
                    // again.
                    handleSubState(0, 0);
                    beginTransition();
                    handleSubState(subStateStack[subStateIndex], 3);
                    subStateStack[subStateIndex] = 0;
                    handleSubState(0, 0);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    updatePages(false);
                    return;
                }
                if (phase == 2) {
                    drawPages();
                    return;
                }
                if (phase == 0) {
                    clearTouchZones();
                    // The left and right arrow zones sit at x 6 and x 214 and are as tall as arrow
                    // frame 14.
                    addTouchZone(6, 130, 26, arrowSprites.frameHeight(14), 0);
                    addTouchZone(214, 130, 20, arrowSprites.frameHeight(14), 1);
                    loadPages(24);
                    return;
                }
                if (phase == 3) {
                    pageStrings = null;
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    updatePages(false);
                    return;
                }
                if (phase == 2) {
                    drawPages();
                    return;
                }
                if (phase == 0) {
                    // State 11 always starts at page 0, while state 10 keeps whatever pageIndex
                    // was left behind.
                    pageIndex = 0;
                    loadPages(23);
                    clearTouchZones();
                    addTouchZone(6, 130, 26, arrowSprites.frameHeight(14), 0);
                    addTouchZone(214, 130, 20, arrowSprites.frameHeight(14), 1);
                    return;
                }
                if (phase == 3) {
                    pageStrings = null;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    updateMenu();
                    // As the cursor moves, the highlighted level becomes the level to play.
                    currentLevel = cursorIndex;
                    if (lockedBlink > 0) {
                        lockedBlink--;
                    }
                    // Confirming a level above maxLevel starts a 16-tick blink that shows the
                    // locked message in place of the description. The blink cannot restart until
                    // it has run out.
                    if (isKeyPressed(196640) && cursorIndex > maxLevel && lockedBlink <= 0) {
                        lockedBlink = 16;
                    } else if (isKeyPressed(49412)) {
                        lockedBlink = 0;
                    }
                    // Outcome 0 unlocks every level up to 10.
                    if (hasOutcome(0)) {
                        maxLevel = 10;
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 15, 228, 223);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 15, 228, 223, 0);
                            bodyFont.drawFrame(currentGraphics, 55, 16, 24, 0);
                            bodyFont.drawFrame(currentGraphics, 56, 16, 197, 0);
                            setSoftKeys(47, 46);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        BarRenderer.setGraphics(currentGraphics);
                        fontRenderer.setStyle(3);
                        if (cursorIndex > maxLevel && lockedBlink > 0) {
                            String s = labels2[92];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 200, 0), 120, 211, 0, -1, 3, false);
                        } else {
                            // Level descriptions start at label 79: cursor 3 shows labels2[82].
                            String s = labels2[79 + cursorIndex];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 200, 0), 120, 211, 0, -1, 3, false);
                        }
                        drawMenu(currentGraphics, 28, 59, 184, 135);
                    }
                    return;
                }
                if (phase == 0) {
                    levelWon = false;
                    // The cursor opens on the highest unlocked level, clamped to 10.
                    if ((currentLevel = maxLevel) >= 11) {
                        currentLevel = 10;
                    }
                    setupMenu(6);
                    cursorIndex = currentLevel;
                    setFirstSlot(barBuffer, 0);
                    setFirstSlot(downArrowFrames, 1);
                    setFirstSlot(mpPalette, 0);
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    // A key matching 65568, or a touch anywhere on the full-screen zone added on
                    // entry, returns to level select. Progress is stored after the new state has
                    // been entered.
                    if (isKeyPressed(65568) || getTouchedZone() != -1) {
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                        storeProgress();
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 60, 228, 140);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 60, 228, 140, 0);
                            fontRenderer.setStyle(3);
                            fontRenderer.drawText(currentGraphics, labels2[90], 120, 130, 3);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        fontRenderer.setStyle(2);
                        // The prompt blinks: it is visible on 3 of every 6 frames, when the
                        // counter modulo 6 is 3, 4 or 5.
                        if (GameCanvas.frameCounter % 6 >= 3) {
                            fontRenderer.drawText(currentGraphics, labels2[93], 120, 166, 3);
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The next level unlocks only when the level just won was the highest unlocked
                    // one, and never past 10. For example, with maxLevel 4, winning level 4 gives
                    // 5, while winning level 2 leaves it at 4.
                    if (levelWon && currentLevel == maxLevel) {
                        maxLevel++;
                    }
                    if (maxLevel >= 10) {
                        maxLevel = 10;
                    }
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    SaveManager.transferRecord(true, 1);
                    clearTouchZones();
                    addTouchZone(0, 0, 240, 260, 0);
                    return;
                }
                if (phase == 3) {
                    clearTouchZones();
                    return;
                }
                return;
            case 14:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 46, 228, 168);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 46, 228, 168, 0);
                            setSoftKeys(42, -1);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        drawMenu(currentGraphics, 28, 56, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setupMenu(7);
                    cursorIndex = 1;
                    setFirstSlot(barBuffer, 0);
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    int start = 0;
                    int y = 119;
                    int row = 0;
                    while (row < 2) {
                        addTouchZone(28, y, 184, 24, row);
                        row++;
                        y += 24;
                    }
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    if (isKeyPressed(196640)) {
                        storeProgress();
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                        int tip = 0;
                        selectTip(0, false);
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 60, 228, 140);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 60, 228, 140, 0);
                            setSoftKeys(42, -1);
                            fontRenderer.setStyle(3);
                            String s = labels2[111];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 208, 0), 120, 130, 0, -1, 3, false);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                    }
                    return;
                }
                if (phase == 0) {
                    setFirstSlot(barBuffer, 0);
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    cursorIndex = 1;
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    // No touch zone is added in this state, so only the key returns to level
                    // select.
                    if (isKeyPressed(65568)) {
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                        storeProgress();
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 60, 228, 140);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 60, 228, 140, 0);
                            fontRenderer.setStyle(3);
                            fontRenderer.drawText(currentGraphics, labels2[103], 120, 130, 3);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        fontRenderer.setStyle(2);
                        if (GameCanvas.frameCounter % 6 >= 3) {
                            fontRenderer.drawText(currentGraphics, labels2[93], 120, 166, 3);
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // Same unlock rule as the result screen in state 13.
                    if (levelWon && currentLevel == maxLevel) {
                        maxLevel++;
                    }
                    if (maxLevel >= 10) {
                        maxLevel = 10;
                    }
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    SaveManager.transferRecord(true, 1);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isBoxOpened())) {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        animateBox(currentGraphics, 6, 72, 228, 168);
                        if (isBoxOpened()) {
                            bannerTimer = 1;
                            return;
                        }
                    } else {
                        if (bannerTimer > 0) {
                            savedGraphics = currentGraphics;
                            currentGraphics = backBuffer;
                            bannerRenderer.setStyle(1);
                            bannerRenderer.drawFrame(currentGraphics, 0, 120, 130, 0);
                            drawBox(currentGraphics, 6, 72, 228, 168, 0);
                            setSoftKeys(42, -1);
                            currentGraphics = savedGraphics;
                        }
                        currentGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        bannerTimer--;
                        drawMenu(currentGraphics, 28, 82, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setupMenu(9);
                    setFirstSlot(barBuffer, 0);
                    if (bannerRenderer == null) {
                        try {
                            bannerRenderer = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuDirty = true;
                    menuAnimStep = 0;
                    menuAnimTimer = 0;
                    cursorIndex = 1;
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    HighScoreScreen.updateList();
                    int zone;
                    // Zone 0 triggers action 52 and zone 1 triggers action 54.
                    if ((zone = getTouchedZone()) != -1) {
                        if (zone == 0) {
                            performAction(52);
                            return;
                        }
                        if (zone == 1) {
                            performAction(54);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.drawList();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.resetScroll();
                    return;
                }
                if (phase == 3) {
                    clearTouchZones();
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    HighScoreScreen.updateDetail();
                    int zone;
                    if ((zone = getTouchedZone()) != -1) {
                        if (zone == 0) {
                            performAction(52);
                            return;
                        }
                        if (zone == 1) {
                            performAction(54);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.drawDetail();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.initDetail();
                    HighScoreScreen.resetScroll();
                    return;
                }
                if (phase == 3) {
                    clearTouchZones();
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    HighScoreScreen.updateSummary();
                    int zone;
                    if ((zone = getTouchedZone()) != -1) {
                        if (zone == 0) {
                            performAction(52);
                            return;
                        }
                        if (zone == 1) {
                            performAction(54);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.drawSummary();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.resetScroll();
                    HighScoreScreen.initSummary();
                    return;
                }
                if (phase == 3) {
                    clearTouchZones();
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    // translate pressed keys into name entry codes
                    int code = 0;
                    if (isKeyPressed(4)) {
                        code = 21;
                    } else if (isKeyPressed(16)) {
                        code = 23;
                    } else if (isKeyPressed(32)) {
                        code = 25;
                    } else if (isKeyPressed(64)) {
                        code = 24;
                    } else if (isKeyPressed(256)) {
                        code = 32;
                    } else if (isKeyPressed(16384)) {
                        code = 21;
                    } else if (isKeyPressed(32768)) {
                        code = 32;
                    } else if (isKeyPressed(4096)) {
                        code = 23;
                    } else if (isKeyPressed(8192)) {
                        code = 24;
                    } else if (isKeyPressed(262144)) {
                        code = 26;
                    } else if (isKeyPressed(196640)) {
                        code = 25;
                    }
                    // A true result means name entry is finished, and play continues at the main
                    // menu with tip 0.
                    if (NameEntryScreen.handleKey(code)) {
                        beginTransition();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                        int tip = 0;
                        selectTip(0, false);
                        return;
                    }
                    return;
                }
                if (phase == 2) {
                    NameEntryScreen.paint(currentGraphics);
                    return;
                }
                if (phase == 0) {
                    // When returnFlag is set, the existing entry is reopened without writing any
                    // record. Otherwise saving is switched on and record 4 is written before the
                    // editor opens.
                    if (returnFlag) {
                        NameEntryScreen.reopen(labels2[30], 0);
                        return;
                    }
                    SaveManager.enabled = true;
                    SaveManager.transferRecord(true, 4);
                    NameEntryScreen.open(labels2[30], 0);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            default:
                return;
        }
    }
}
