import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas whose state is held in static fields, so every instance shares one key state,
 * one set of renderers and one sound table. The constructor also runs this canvas as its own
 * thread.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * keysHeld, keysPressed, keysReleased, keysTapped and framePresses hold bits from keyToMask, and
     * clearKeyState zeroes all five together.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static int keysTapped = 0;
    private static int framePresses = 0;

    private static boolean paused = false;

    private static long splashStartTime;
    private static long introStartTime;

    private static int lastDrawnState;

    /**
     * Screen stack used by handleState, separate from matchStateStack, which drives
     * handleMatchState; state 25 leaves through this one. The current state is
     * stateStack[stateIndex]; lower entries are states that were pushed over. The transitions in
     * handleState only ever replace the top entry. matchStateStack, read at matchStateIndex, gives
     * the current handleMatchState state, which picks the touch layout in the pointer handlers.
     * Both stacks are 8 deep.
     */
    static int[] stateStack = new int[8];
    static int stateIndex = 0;

    private static boolean soundEnabled = false;
    private static BarRenderer backgroundTiles;

    /**
     * Each row holds eight 24-bit RGB colors with no alpha byte.
     */
    private static int[][] menuColors = {
        {0xffffff, 0x7a5636, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff},
        {0xffdd49, 0x543f06, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49},
        {0xffffff, 0xae9573, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff},
        {0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573}
    };

    private static int shownBallCount;
    private static boolean leftSelected = true;

    private static int choiceMarkerX;

    private static int[][] nineSliceStyles = {
     {26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0 },
     {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 0xb09755 }};

    private static int pageRedraws = 0;
    private static boolean exitRequested = false;
    // Volatile: run() spins on it while hidden and must see showNotify clear it.
    private static volatile boolean isHidden = false;

    private static long frameStartMillis;

    private static long currentTime;
    private static long lastFrameTime;
    private static long frameDelta;

    static int frameCounter = 0;

    private static long lastPaintTime = 0;

    public static Graphics screenGraphics = null;

    private static boolean pauseRequested = false;

    private static int soundPauseStep = 0;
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
    public static int redrawCount = -1;
    private static boolean assetsLoaded = false;

    private static Image frameImage;
    /**
     * Runs once at class load, before any constructor, and creates a 240x260 offscreen image.
     * drawMessages uses the same extent, with x up to 240 and y up to 260.
     */
    private static Graphics frameGraphics = (frameImage = Image.createImage(240, 260)).getGraphics();
    private static int assetCount;
    private static int assetPosition;
    private static int[] assetOffsets;
    private static byte[][] assetCache;
    private static InputStream dataStream;

    private static String[] messageTexts;
    static String[] menuTexts;
    private static String[] playerTexts;

    /**
     * Highest unlocked level; the code here keeps it at no more than 10.
     */
    public static int maxUnlockedLevel = 0;
    public static int currentLevel;
    public static boolean goalReached;
    static boolean campaignMode = false;

    private static int inputCooldown = 0;
    private static int cursor = 0;
    private static boolean gameOver = false;
    private static int offsetX = -15;
    private static boolean resultShown = false;
    private static int displayedWinnings = 0;
    private static int displayedMoney = 0;
    private static byte[][] confettiAnims = new byte[25][4];

    private static int[] confettiX = new int[25];
    private static int[] confettiY = new int[25];

    private static byte[] cashBallAnim;
    private static byte[] killerBallAnim;
    private static byte[] ballMachineAnim;
    private static byte[] machineOverlayAnim;

    private static byte[] machineBallsAnim;

    /**
     * There are four reel animations of four bytes each. Index 1 holding 6 is treated as the reel
     * having stopped.
     */
    private static byte[][] voteReelAnims = new byte[4][4];
    private static byte[] bufF;
    private static byte[] matchCursorAnim = new byte[4];
    private static byte[] continueArrowAnim = new byte[4];

    private static byte[] headerC = new byte[4];
    private static byte[] scrollHintAnim = new byte[4];

    private static byte[] headerE = new byte[4];

    private static byte[] revealFlashAnim = new byte[4];
    private static boolean dirty = false;

    public static int chosenActor = 0;
    /**
     * battleMode selects the rule set, using values 1 to 4 in this class. Each push of state 26
     * sets it first, and the overlay draws roundTitles frame battleMode - 1.
     */
    public static byte battleMode = 1;

    private static int firstAmount = 0;
    private static int secondAmount = 0;
    private static int thirdAmount = 0;
    /**
     * messageId is the current dialogue entry. Most states add one per press and leave at a fixed
     * value; -1 means no message text.
     */
    private static int messageId = 0;
    public static int actorIndex = 0;

    public static int actorSlot = 0;

    private static int backgroundPalette = 0;
    /**
     * matchStep is a per-state step counter that each state's enter resets. In states 5, 6 and 18 to
     * 20 it counts key presses.
     */
    private static byte matchStep = 0;
    private static byte flagB = 0;

    private static byte cursorSlot = 0;

    private static boolean allVotesShown = false;

    private static long stepStartTime = 0;

    private static byte activeRow = 1;

    private static int hostSpriteX = 0;

    private static boolean isPaused = false;
    private static boolean animating = true;

    private static int gameTicks = 0;

    private static String titleText = "";
    private static String secondOpponentName = "";
    private static String firstOpponentName = "";
    private static String thirdOpponentName = "";
    private static boolean bannerVisible = false;
    private static boolean showContinueArrow = true;
    private static boolean autoAdvance = true;

    private static int FOUR_SLOTS = 4;
    private static int FIVE_SLOTS = 5;
    private static int slotCountMask = 15;
    private static int showMarkersMask = 16;
    private static int altBadgeMask = 32;
    private static int HIGHLIGHT_FLAG = 64;
    private static byte[] iconOn = new byte[4];
    private static byte[] iconOff = new byte[4];
    private static int[] rowSlideY = new int[3];
    private static byte[] totalMarkerAnim = new byte[4];
    private static int upArrowY = 0;
    private static int downArrowY = 0;
    private static boolean showBoxBadge = true;
    private static int bannerProgress = 0;
    private static int lastFrameIndex;
    private static int renderedMessageId;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static String bannerText = "";

    private static int lastDrawnSubState;

    /**
     * Match sub-state stack, driven by handleMatchState with the same four phases.
     * matchStateStack[matchStateIndex] is the one running, and popped slots are set to -1. State 26
     * is pushed on top as an overlay and pops itself; with 8 entries, nesting can go at most 8
     * deep.
     */
    private static int[] matchStateStack = new int[8];
    private static int matchStateIndex = 0;
    
    private static byte[] avatarBytes = new byte[4];
    private static byte[] iconBytes = new byte[4];
    private static int hitCount = 0;
    private static int targetScore = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * claimedBalls cells 0, 3 and 4 hold the balls of columns 0 to 2, and cells 1 and 2 are the
     * cells between them. trueBalls keeps the values a column goes back to when reset.
     */
    private static byte[] claimedBalls = null;
    private static byte[] trueBalls = null;
    /**
     * These are taken flags for the 30 balls, indexed like GameData.ballIds in state 13.
     *
     * The 30 entries hold 15 rows of two cells. drawCells reads index (row + scrollRow) * 2 + col,
     * which reaches at most 29 with scrollRow capped at 10.
     */
    private static boolean[] takenBalls = new boolean[30];
    /**
     * Per-column flags for the up to three board columns, indexed by currentSlot.
     */
    private static boolean[] slotLied = new boolean[3];
    private static int hiddenBallCount = 3;
    private static int currentSlot = 0;
    private static boolean inSubMenu;
    private static boolean pickerOpen = false;

    private static boolean confirmPending = false;
    private static boolean leftChosen = false;

    private static int scrollRow = 0;
    /**
     * Sized for the largest hiddenBallCount, which is 3.
     */
    private static boolean[] slotClaimed = new boolean[3];
    private static int dragStartY = 0;

    private static boolean dragMoved = false;

    /**
     * Screen pattern for the board, one entry per drawn slot: 1 marks a column cell and 2 a cell
     * between columns. Its five entries cap the board at five cells.
     */
    private static byte[] cellKinds = {1, 2, 1, 2, 1};
    private static int columnCursorX;
    /**
     * This points at the current character's roundOneClaims in battleMode 1 or roundTwoClaims in battleMode
     * 2. It is the same array, not a copy.
     */
    private static byte[] revealedClaims = null;
    private static int spriteFrame = 0;

    private static int[] otherSlots = {0, 0};

    private static int[] rowSlots = new int[3];
    private static int rowSlotCursor = 0;

    private static boolean binOrWinDone = false;

    private static boolean finalBinStarted = false;
    private static int binnedBall = -3;
    private static int activeSlot = 0;
    private static boolean isPlayerTurn = true;
    private static boolean binPick = true;
    private static boolean shownBinPick;
    private static boolean showPickLabel;
    private static int animStep;
    private static boolean pendingMove;
    private static byte[] pointerAnim = new byte[4];
    private static int boardRow = 1;
    private static int boardCol = 1;
    private static int[] buttonX = null;
    private static int[] buttonY = null;

    static int jackpotTotal = 0;

    private static int placedCount = 0;

    private static byte[] winLine = null;
    private static int pointerX;
    private static int pointerY;
    /**
     * Marks for the board cells, in rows of 4, 3 and 4 (11 in all), matching the flat boardIds
     * index used in state 22 and buttonX and buttonY indices 0..10.
     */
    private static boolean[][] takenCells = {{false, false, false, false}, {false, false, false},
            {false, false, false, false}};
    private static byte[] boardIds = null;
    private static int prevCol = 0;
    private static int prevRow = 0;
    private static int finalOpponent = 0;
    private static boolean winLineFull = false;

    private static int cellState;
    private static byte[] binAnim = new byte[4];
    private static boolean ballLanded = false;
    private static int randomCellRow = 0;
    private static int randomCellCol = 0;
    private static int ballX;
    private static int ballY;
    private static int destX;
    private static int destY;
    private static int ballSpeed = 13;
    private static int pickBlinkTicks = 0;
    private static int cellIndex = 0;
    private static int pendingSound = 0;
    private static int soundDelay = 0;
    private static byte[] cycleSequence = {-1, 4, 5, 6, 6, 5, 4};
    private static int cycleIndex = 0;
    private static int[] handScores = new int[5];
    private static int opponentTicks = 0;
    private static boolean inMenu = true;
    private static boolean splitSelected = true;

    private static boolean opponentSplits = true;

    private static boolean playerSplits = true;
    private static boolean splitStealPlayed = false;
    private static boolean prizeWon = true;
    private static boolean claimsStarted = false;
    /**
     * Progress of the state 26 overlay; the overlay pops once it exceeds 98.
     */
    private static int titleCardProgress = 0;
    private static boolean titleCardDone = false;
    private static byte[] titleCardAnim = null;
    /**
     * Loading step counter shared by states 1 and 7, each of which runs steps 1 to 10.
     *
     * Progress in tenths; 10 fills the bar and prints 100%.
     */
    private static int progressSteps = 1;
    private static int appearanceSeed;
    /**
     * Index of the animating bar cell, 0..8 for progressSteps 0..10.
     */
    private static int lastBarStep;
    public static BarRenderer fontRenderer = null;
    private static BarRenderer messageFont = null;
    private static BarRenderer cursorSprite = null;
    private static BarRenderer continueMark = null;
    static BarRenderer titleFont = null;
    public static BarRenderer iconSprites = null;
    public static BarRenderer avatarSprite = null;
    private static BarRenderer plateSprites = null;
    private static BarRenderer promptMark = null;
    private static BarRenderer blinkSprite = null;
    private static BarRenderer barWidget = null;
    public static BarRenderer uiSprites = null;
    private static BarRenderer logoScreen = null;
    private static BarRenderer secondIntroPicture = null;
    private static BarRenderer firstIntroPicture = null;
    static BarRenderer menuBackground = null;
    private static BarRenderer boardSprites = null;
    private static BarRenderer matchBackground = null;
    private static BarRenderer matchBackgroundAlt = null;
    private static BarRenderer ballMachine = null;
    private static BarRenderer ballSprites = null;
    static BarRenderer moneyFont = null;
    private static BarRenderer jackpotFont = null;
    private static BarRenderer boxPieces = null;
    private static BarRenderer matchCursors = null;
    private static BarRenderer actionIcons = null;
    private static BarRenderer reelSprites = null;
    private static BarRenderer roundTitles = null;
    private static BarRenderer choiceSprites = null;
    private static BarRenderer ballStands = null;
    private static BarRenderer machineOverlay = null;
    private static BarRenderer unusedSheet = null;
    private static BarRenderer highCharacterSprites = null;
    private static BarRenderer lowCharacterSprites = null;
    private static BarRenderer highCharacterLabels = null;
    private static BarRenderer lowCharacterLabels = null;
    private static BarRenderer gemSet = null;
    private static SpriteFrame hostSprite = null;
    private static SpriteFrame unusedSprite = null;

    public static SpriteFrame[] characters = null;

    private static int firstVisibleItem;
    private static boolean moreGamesListed = true;
    private static boolean newGamesChosen = false;
    private static byte[] downArrowFrames = new byte[4];
    private static byte[] upArrowFrames = new byte[4];
    private static byte[] binWinIconAnim = new byte[4];
    private static byte[] randomCellAnim = new byte[4];
    private static byte[] barBuffer = new byte[4];
    private static int cursorIndex;
    private static int[] currentItemIds;
    private static int currentScreen;
    private static int historyDepth;
    /**
     * Screen history for pushScreen and popScreen. historyScreens holds screens, historyCursors cursor positions,
     * and historyItemIds the item id under the cursor. historyDepth counts the saved entries.
     */
    private static int[] historyScreens = new int[8];
    private static int[] historyCursors = new int[8];
    private static int[] historyItemIds = new int[8];
    private static int[] levelSelectItems = {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78};
    private static int[] mainItemsFull = {2, 3, 7, 4, 5, 6, 8, 9, 10};
    private static int[] mainItemsMoreGames = {2, 3, 7, 4, 5, 8, 9, 10};
    private static int[] mainItemsTouch = {2, 3, 7, 4, 5, 6, 8, 9, 10};
    private static int[] mainItemsBasic = {2, 3, 7, 4, 8, 9, 10};
    private static int[] pauseMenuItems = {25, 0, 26, 27, 28, 29};
    private static int[] yesNoItems = {52, 51};
    private static int[] optionsItems = {13, 14, 105};
    private static int[] matchOptionsItems = {13, 14};
    private static long arrowRepeatTime = 0;
    
    private static int lastButtonId = -1;
    private static int menuScrollTop = 0;
    private static int menuScrollEnd = 0;
    private static int slideBarX = 0;
    private static int slideBoxTop = 0;
    private static boolean slideSpreading = true;
    private static boolean slideOpening = false;
    private static int pageIndex = 0;
    
    private static String[] pageStrings = null;
    
    private static Player[] soundPlayers = null;
    private static byte[][] soundData = null;
    private static int[] loopCounts = null;
    private static int[] soundPriorities = null;
    private static int activeSoundId = -1;
    private static int resumeSoundId = -1;
    private static boolean soundsLoaded = false;
    private static int[] soundVolumes = {0};
    private static int[][] cheatSequences = {{1024, 2, 8, 128, 512},{1024, 4, 8, 128, 512},{1024, 8, 8, 128, 512}};
    private static int[] cheatProgress = new int[3];
    private static boolean[] cheatEntered = new boolean[3];
    
    /**
     * 10 is only the initial capacity, and the Vector grows past it.
     */
    private static Vector buttonRegions = new Vector<>(10);
    private static HitRegion pressedRegion = null;
    private static int eventCount;
    private static int eventIndex;
    private static boolean eventBusy = false;
    private static boolean dragEnabled = true;
    private static boolean dragging = false;
    private static boolean leftChoiceTouched = false;
    private static long dragStartTime = 0;
    private static HitRegion touchedRegion = null;
    public static boolean touchReleased;

       public GameCanvas() {
        // The thread starts before the records are opened, so its first steps may overlap
        // openRecords.
        setFullScreenMode(true);
        (new Thread(this)).start();
        SaveManager.openRecords();
    }

    protected void keyPressed(int keyCode) {
        // Bits are only ever added here. A press stays in keysPressed until clearKeyState runs.
        keysPressed |= keyToMask(keyCode);
        // keysHeld takes all of keysPressed, not only this key, so it also picks up bits still
        // pending from earlier presses. For example, pressing 4 and then 5 without a clear leaves
        // 0x30 in both masks.
        keysHeld |= keysPressed;
    }

    protected void keyReleased(int keyCode) {
        // A release only sets bits in keysReleased and clears nothing in keysPressed or keysHeld. A key
        // pressed and released before the next clear is therefore set in all three masks.
        keysReleased |= keyToMask(keyCode);
    }

    /**
     * Returns true when any bit of mask is set in framePresses, so a mask of 0x30 matches key 4
     * or key 5. Key events never set framePresses directly: paint copies that frame's keysPressed
     * into it, and clearKeyState zeroes it.
     */
    public static boolean isKeyPressed(int mask) {
        if ((framePresses & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Drops every press and release that arrived before the call, because all masks reset at once.
     */
    public static void clearKeyState() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysTapped = 0;
        framePresses = 0;
    }

    // Maps a device key code to its bit in the key masks.
    private static int keyToMask(int keyCode) {
        // Digits 0 to 9 take bits 0 to 9 in order, but pound comes before star (0x400, then
        // 0x800). A code not listed yields 0, which leaves a mask unchanged when ORed in.
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            return 0x1; // 0000 0000 0001
        case Canvas.KEY_NUM1:
            return 0x2; // 0000 0000 0010
        case Canvas.KEY_NUM2:
            return 0x4; // 0000 0000 0100
        case Canvas.KEY_NUM3:
            return 0x8; // 0000 0000 1000
        case Canvas.KEY_NUM4:
            return 0x10; // 0000 0001 0000
        case Canvas.KEY_NUM5:
            return 0x20; // 0000 0010 0000
        case Canvas.KEY_NUM6:
            return 0x40; // 0000 0100 0000
        case Canvas.KEY_NUM7:
            return 0x80; // 0000 1000 0000
        case Canvas.KEY_NUM8:
            return 0x100; // 0001 0000 0000
        case Canvas.KEY_NUM9:
            return 0x200; // 0010 0000 0000
        case Canvas.KEY_STAR:
            return 0x800;
        case Canvas.KEY_POUND:
            return 0x400;
        // The negative device codes take bits 12 to 18, but not in code order: -3 gets 0x1000, -4
        // gets 0x2000, -1 gets 0x4000 and -2 gets 0x8000. The highest bit, 0x40000, still fits in
        // an int.
        case -1:
            return 0x4000;
        case -2:
            return 0x8000;
        case -3:
            return 0x1000;
        case -4:
            return 0x2000;
        case -5:
            return 0x10000;
        case -6:
            return 0x20000;
        case -7:
            return 0x40000;
        default:
            return 0;
        }
    }

    /**
     * Draws two labels at the bottom of the 240-wide area, leftTxt at the left corner and rightTxt
     * at the right. -1 means no label on that side. Any other index must lie inside menuTexts, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    static void drawMessages(int leftTxt, int rightTxt) {
        if (paused){ 
            return ; 
        }

        String leftLabel = (leftTxt != -1) ? menuTexts[leftTxt] : "";
        
        String rightLabel = (rightTxt != -1) ? menuTexts[rightTxt] : "";

        if (paused){ 
            return ;
        }

        // The style is saved here and restored at the end, so the caller's style is unchanged
        // afterwards. An exception from a draw call would skip the restore.
        int oldPalette = fontRenderer.getPalette();
        fontRenderer.setPalette(9);
        // The reference test against the "" literal assigned above skips a side whose index was
        // -1.
        if (leftLabel != "") {
            // Frame 0 is anchored at x 0 and frame 1 at x 240, the right edge. Both sit at y 260,
            // four pixels below the text at 256.
            plateSprites.paintFrame(screenGraphics, 0, 0, 256 + 4, 0);
            // The text is centered at x 26 (10 + 16). The right label mirrors it at 240 - 26 =
            // 214, and both are bottom-anchored on y 257.
            fontRenderer.drawText(screenGraphics, leftLabel, 10 + 16, 256 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (rightLabel != "") {
            plateSprites.paintFrame(screenGraphics, 1, 240, 256 + 4, 0);
            fontRenderer.drawText(screenGraphics, rightLabel, 240 - 10 - 16, 256 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        fontRenderer.setPalette(oldPalette);
    }
    private static int frameTicks = 0;
    private static int keyTicks = 0;
    private static int menuCursor;
    private static boolean menuReady = false;
    private static int score = 0;
    private static int missCount = 0;
    private static int streakCount = 0;
    private static int lives = 5;
    private static byte[] effectSlots = new byte[4];
    private static byte[] arrowAnim = new byte[4];
    private static int confirmCount = 0;
    private static int pendingChoice = -1;

    // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
    static void handleState(int state, int phase) {
        // The first draw after a state change sets redrawCount to 1. This makes the state's draw
        // code repaint its static layer into backBuffer once, before the per-frame copy of
        // backgroundImage.
        if (phase == 2 && GameCanvas.lastDrawnState != state) {
            redrawCount = 1;
            GameCanvas.lastDrawnState = state;
        }
        switch (state) {
            case 0:
                if (phase == 1) {
                    try {
                        loadLibrary("/g");
                        logoScreen = loadAssetLayout(null, false, 0, false, true);
                        barWidget = loadAssetLayout(null, false, 1, false, true);
                        (titleFont = loadAsset(null, false, 2, false)).sheet = readAssetBytes(3, null);
                        clearLibrary();
                    } catch (Exception ex) {}
                    // Every screen change follows this order: clear the key state, run the leave
                    // phase of the state still on top, overwrite the top entry, then run the new
                    // state's enter phase. If the entry were overwritten first, the new state's
                    // leave code would run instead of the old one's.
                    clearKeyState();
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
                    updateProgressBar(10);
                    if (isDone(barBuffer)) {
                        // The splash is left only after it has been shown for more than 3000 ms
                        // and every loading step has run. Because progressSteps stops at 10, this
                        // test keeps holding once loading is done. After the transition, the
                        // switch below still runs, but at 10 it reaches the default branch.
                        if (currentTime - GameCanvas.splashStartTime > 3000L && progressSteps >= 10) {
                            clearKeyState();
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
                                menuTexts = loadStringTable("/menu.s");
                                playerTexts = loadStringTable("/playersdata.s");
                                break;
                            case 4:
                                loadLibrary("/menu");
                                break;
                            case 6: // menu graphics
                                (cursorSprite = loadAsset(null, false, 0, false)).setRegion(0, 0, -1, -1);
                                (iconSprites = loadAsset(null, false, 1, false)).setRegion(0, 9, 16, -1);
                                setFirstSlot(arrowAnim, 0);
                                avatarSprite = loadAsset(null, false, 5, false);
                                continueMark = loadAsset(null, false, 2, false);
                                setFirstSlot(continueArrowAnim, 0);
                                plateSprites = loadAssetLayout(null, false, 3, false, true);
                                uiSprites = loadAssetLayout(null, false, 4, false, true);
                                HighScoreScreen.bars = loadAssetLayout(null, false, 6, false, false);
                                for (int frame = 0; frame < HighScoreScreen.bars.paletteCount; frame++) {
                                    HighScoreScreen.bars.setRegion(frame, 1, 1, -1);
                                }
                                HighScoreScreen.bars.reset();
                                backgroundTiles = loadAsset(null, false, 9, false);
                                for (int frame = 0; frame < backgroundTiles.paletteCount; frame++) {
                                    backgroundTiles.setRegion(frame, 0, -1, -1);
                                }
                                break;
                            case 7:
                                promptMark = loadAsset(null, false, 7, false);
                                // blinkSprite is loaded only while moreGamesListed is set and More games
                                // has not been visited yet.
                                if (moreGamesListed && !SaveManager.moreGamesVisited) {
                                    blinkSprite = loadAsset(null, false, 8, false);
                                }
                                clearLibrary();
                                setFirstSlot(headerC, 0);
                                setFirstSlot(scrollHintAnim, 1);
                                setFirstSlot(headerE, 2);
                                break;
                            case 8:
                                menuBackground = loadMainMenu();
                                loadLibrary("/l");
                                firstIntroPicture = loadAsset(null, false, 0, false);
                                secondIntroPicture = loadAsset(null, false, 1, false);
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
                    screenGraphics.setColor(16777215);
                    // 240 by 260 is the full drawing area used throughout, and (120, 130) is its
                    // centre.
                    screenGraphics.fillRect(0, 0, 240, 260);
                    logoScreen.paintFrame(screenGraphics, 0, 120, 130, 0);
                    drawProgressBar(210);
                    return;
                }
                if (phase == 0) {
                    GameCanvas.splashStartTime = currentTime;
                    lastBarStep = -1;
                    return;
                }
                if (phase == 3) {
                    // The splash is not drawn after this state, so its sprite is released.
                    logoScreen = null;
                    SaveManager.transferRecord(false, 4);
                    DeviceInfo.init(GloftGOBA.instance, GloftGOBA.display, 240, 260);
                    moreGamesListed = DeviceInfo.hasSavedName();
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
                    // The intro timeline is measured from entry: firstIntroPicture for the first second,
                    // secondIntroPicture until 2 s, text 18 until 5 s, text 19 until 8 s, then the menu in
                    // state 3.
                    if (currentTime - introStartTime > 8000L) {
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 3;
                        handleState(3, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    fontRenderer.setPalette(7);
                    BarRenderer.setGraphics(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    if (currentTime - introStartTime > 2000L) {
                        int textId = 18;
                        if (currentTime - introStartTime > 5000L) {
                            textId = 19;
                        }
                        String s = menuTexts[textId];
                        fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 220, 0), 120, 130, 0, -1, 3, true);
                        return;
                    }
                    if (currentTime - introStartTime > 1000L) {
                        secondIntroPicture.paintFrame(screenGraphics, 0, 120, 130, 0);
                        return;
                    }
                    firstIntroPicture.paintFrame(screenGraphics, 0, 120, 130, 0);
                    return;
                }
                if (phase == 0) {
                    introStartTime = currentTime;
                    return;
                }
                if (phase == 3) {
                    // Both sprites are loaded only in step 8 of state 1, so state 2 cannot be
                    // shown again after this without reloading them.
                    firstIntroPicture = null;
                    secondIntroPicture = null;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    drawMenuItems(screenGraphics, 28, 56, 184, 148);
                    drawMessages(42, -1);
                    return;
                }
                if (phase == 0) {
                    resetToScreen(8);
                    clearButtons();
                    // Two touch rows, each 24 px high starting at x 28, cover y 119–142 and
                    // 143–166 and report zone ids 0 and 1.
                    int y = 119;
                    int row = 0;
                    while (row < 2) {
                        addButton(28, y, 184, 24, row);
                        row++;
                        y += 24;
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (isKeyPressed(65568) || takePressedId() == 0) {
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    // Static layers are painted into the off-screen backgroundImage only while
                    // redrawCount is positive, by pointing screenGraphics at backBuffer for the
                    // duration. The restore must happen before the copy below, otherwise the image
                    // would be drawn onto itself.
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        menuBackground.setPalette(0);
                        menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                        fillBackground(screenGraphics, 0, 217, 240, 25, 16777215);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawScrollHint(screenGraphics, 46, 220, 1);
                    return;
                }
                if (phase == 0) {
                    setScreen(1);
                    clearButtons();
                    addButton(0, 0, 240, 260, 0);
                    startSound(0, false);
                    SaveManager.transferRecord(false, 3);
                    return;
                }
                // Phases 0, 1 and 2 all return above, so this line runs only for the leave phase
                // or an unrecognised phase value.
                GameCanvas.splashStartTime = System.currentTimeMillis();
                if (phase == 3) {
                    clearButtons();
                    menuBackground.setPalette(1);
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
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(0);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 72, 228, 168);
                        // The box finished opening during this frame. The next frame repaints the
                        // cached layer once more, so the fully drawn box and soft keys become part
                        // of it.
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(0);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 72, 228, 168, 0);
                            drawMessages(42, -1);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawMenuItems(screenGraphics, 28, 82, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setScreen(1);
                    restoreSelection();
                    setFirstSlot(barBuffer, 0);
                    setFirstSlot(downArrowFrames, 1);
                    setFirstSlot(upArrowFrames, 0);
                    // The banner may have been released when state 8 was left, so it is reloaded
                    // here if missing. A load exception is swallowed.
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    menuBackground.setPalette(0);
                    menuScrollTop = 0;
                    return;
                }
                if (phase == 3) {
                    menuBackground.setPalette(1);
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    int result;
                    // A result of 3 ends selection. Free play goes straight to loading; campaign
                    // play saves record 5 and opens level select (state 12) first.
                    if ((result = NameEntryScreen.handleInput()) == 3) {
                        if (!campaignMode) {
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 7;
                            handleState(7, 0);
                            return;
                        }
                        SaveManager.transferRecord(true, 5);
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        menuBackground.setPalette(1);
                        menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                        drawBorderBox(screenGraphics, 40, 67, 160, 174, 0);
                        drawBorderBox(screenGraphics, 1, 23, 237, 41, 0);
                        NameEntryScreen.drawCaptions();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    redrawCount--;
                    NameEntryScreen.drawScreen();
                    return;
                }
                if (phase == 0) {
                    NameEntryScreen.entryStep = 0;
                    NameEntryScreen.pageStart = 0;
                    setFirstSlot(NameEntryScreen.confirmAnim, 4);
                    clearButtons();
                    // Portrait slots 1 to 6 sit 28 px apart starting at x = 35, so slot 1 covers
                    // 35–62 and slot 6 covers 175–202. Zones 0 and 7 are the wider edge areas at x
                    // 0 and x 206.
                    for (int slot = 1; slot < 7; slot++) {
                        addButton(slot * 28 + 7, 28, 28, 32, slot);
                    }
                    addButton(0, 28, 34, 32, 0);
                    addButton(206, 28, 34, 32, 7);
                    addButton(73, 93, 94, 16, 8);
                    addButton(86, 129, 62, 51, 9);
                    addButton(78, 189, 82, 27, 10);
                    addButton(59, 133, 25, 38, 11);
                    addButton(148, 133, 25, 38, 12);
                    return;
                }
                if (phase == 3) {
                    clearButtons();
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    updateProgressBar(10);
                    if (isDone(barBuffer)) {
                        stopActiveSound();
                        switch (progressSteps) {
                            case 1:
                                // Unlike state 1, each step here advances progressSteps itself,
                                // and the state is left once the counter passes 10.
                                pendingChoice = -1;
                                if (menuBackground == null) {
                                    try {
                                        menuBackground = loadMainMenu();
                                    } catch (Exception ex) {}
                                }
                                battleMode = 1;
                                messageTexts = loadStringTable("/strings.s");
                                progressSteps++;
                                break;
                            case 2:
                                loadLibrary("/fn");
                                (moneyFont = loadAsset(null, false, 2, false)).sheet = readAssetBytes(3, null);
                                moneyFont.setRegion(0, 0, -1, -1);
                                moneyFont.setRegion(1, 0, -1, -1);
                                (jackpotFont = loadAsset(null, false, 6, false)).sheet = moneyFont.sheet;
                                (messageFont = loadAsset(null, false, 7, false)).sheet = fontRenderer.sheet;
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 3:
                                loadLibrary("/ig2");
                                roundTitles = loadAssetLayout(null, false, 1, false, false);
                                hostSprite = new SpriteFrame();
                                hostSprite.imageSet = loadAssetLayout(null, false, 0, false, true);
                                hostSprite.animCursor = new byte[4];
                                setFirstSlot(hostSprite.animCursor, 0);
                                unusedSprite = new SpriteFrame();
                                setFirstSlot(hostSprite.extraData, 7);
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 4:
                                loadLibrary("/ig");
                                boardSprites = loadAsset(null, false, 5, false);
                                matchBackgroundAlt = loadAssetLayout(null, false, 3, false, false);
                                matchBackground = loadAsset(null, false, 0, false);
                                (boxPieces = loadAsset(null, false, 1, false)).setRegion(0, 0, -1, -1);
                                matchCursors = loadAssetLayout(null, false, 2, false, true);
                                (reelSprites = loadAssetLayout(null, false, 4, false, false)).setRegion(0, 0, -1, -1);
                                reelSprites.setRegion(1, 3, 3, -1);
                                reelSprites.reset();
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 5:
                                loadLibrary("/ig3");
                                ballMachine = loadAssetLayout(null, false, 0, false, false);
                                setFirstSlot(ballMachineAnim = new byte[4], 0);
                                setFirstSlot(effectSlots, 0);
                                ballSprites = loadAssetLayout(null, false, 1, false, true);
                                cashBallAnim = new byte[4];
                                killerBallAnim = new byte[4];
                                choiceSprites = loadAssetLayout(null, false, 2, false, false);
                                ballStands = loadAsset(null, false, 3, false);
                                machineOverlay = loadAssetLayout(null, false, 4, false, false);
                                setFirstSlot(machineOverlayAnim = new byte[4], 0);
                                machineBallsAnim = new byte[4];
                                unusedSheet = loadAssetLayout(null, false, 5, false, false);
                                gemSet = loadAsset(null, false, 6, false);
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
                                lowCharacterSprites = loadAssetLayout(null, false, 0, false, false);
                                lowCharacterLabels = loadAsset(null, false, 1, false);
                                clearLibrary();
                                progressSteps++;
                                break;
                            case 8:
                                // '/ig5' is left open because step 10 still reads asset 2 from it
                                // and only then clears the library. No step between them may load
                                // another library.
                                loadLibrary("/ig5");
                                highCharacterSprites = loadAssetLayout(null, false, 0, false, false);
                                highCharacterLabels = loadAssetLayout(null, false, 1, false, false);
                                progressSteps++;
                                break;
                            case 9:
                                {
                                    if (campaignMode) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            initCharacter(slot, readTableInt(currentLevel, slot));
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
                                                int candidate = GameData.random(16);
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
                                                    initCharacter(current, candidate);
                                                    slot++;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Slot 3 always holds the player: the name from the selection
                                    // screen, no sprite, and strength and stamina of 10.
                                    characters[3].label = NameEntryScreen.committedText;
                                    characters[3].occupation = "";
                                    characters[3].imageSet = null;
                                    characters[3].counter = 10;
                                    characters[3].selectedIndex = 10;
                                    progressSteps++;
                                    break;
                                }
                            case 10:
                                bufF = new byte[4];
                                actionIcons = loadAssetLayout(null, false, 2, false, true);
                                clearLibrary();
                                progressSteps++;
                                break;
                            default:
                                break;
                        }
                        System.gc();
                        // True only after step 10 has run and raised the counter to 11.
                        if (progressSteps > 10) {
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 8;
                            handleState(8, 0);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    drawProgressBar(130);
                    return;
                }
                if (phase == 0) {
                    // Restarts the step counter shared with state 1, which left it at 10.
                    progressSteps = 1;
                    stopActiveSound();
                    releaseResources();
                    score = 0;
                    lastBarStep = -1;
                    return;
                }
                if (phase == 3) {
                    setFirstSlot(barBuffer, 0);
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    advanceCursor(iconSprites, arrowAnim, true);
                    if (isKeyPressed(196640)) {
                        confirmCount++;
                        System.currentTimeMillis();
                        if (confirmCount == 4) {
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 9;
                            handleState(9, 0);
                        }
                    }
                    if (takePressedId() == 0) {
                        sendKey(Canvas.KEY_NUM5);
                    }
                    return;
                }
                if (phase == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        menuBackground.setPalette(1);
                        menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                        drawTitleLabel(55);
                        for (int slot = 0; slot < 3; slot++) {
                            // Rows are 73 px apart, so slots 0 to 2 start at y = 24, 97 and 170.
                            int y = 24 + slot * 73;
                            drawCard(screenGraphics, characters[slot], 13, y, true);
                            fontRenderer.setPalette(6);
                            y++;
                            drawBorderBox(screenGraphics, 94, y + 5, 137, 66, 0);
                            fontRenderer.drawText(screenGraphics, menuTexts[57], 118, y + 14, 4);
                            fontRenderer.drawText(screenGraphics, menuTexts[60], 118, y + 42 - 5, 4);
                            fontRenderer.setPalette(0);
                            drawTab(screenGraphics, 111, y + 24, 104, false, true);
                            fontRenderer.drawText(screenGraphics, characters[slot].label, 116, y + 1 + 24, 4);
                            drawTab(screenGraphics, 111, y + 48, 104, false, true);
                            fontRenderer.drawText(screenGraphics, characters[slot].occupation, 116, y + 1 + 48, 4);
                        }
                        drawMessages(47, -1);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawScrollHint(screenGraphics, 46, 242, 1);
                    return;
                }
                if (phase == 0) {
                    // Starting at 3 means the first confirm press reaches 4 and starts the match.
                    confirmCount = 3;
                    startSound(14, true);
                    clearButtons();
                    addButton(0, 0, 240, 260, 0);
                    return;
                }
                if (phase == 3) {
                    fontRenderer.setPalette(0);
                    // The menu banner is released here. The later menu states reload it through
                    // loadMainMenu when they find it null.
                    menuBackground = null;
                    clearButtons();
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    // The match runs its own state stack with the same phases. Its update and draw
                    // both happen in this update tick, which is why the outer draw phase below
                    // does nothing.
                    handleMatchState(matchStateStack[matchStateIndex], 1);
                    handleMatchState(matchStateStack[matchStateIndex], 2);
                    // Outcome 1 or 2 ends the match: in campaign play the score is recorded first,
                    // then sub-state 25 takes over.
                    if (checkSequence(1) || checkSequence(2)) {
                        if (campaignMode) {
                            checkTarget(score);
                        }
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 25;
                        handleMatchState(25, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    return;
                }
                if (phase == 0) {
                    matchStateIndex = 0;
                    matchStateStack[0] = 0;
                    // Before the first update, sub-state 0 is entered, left and then entered
                    // again.
                    handleMatchState(0, 0);
                    clearKeyState();
                    handleMatchState(matchStateStack[matchStateIndex], 3);
                    matchStateStack[matchStateIndex] = 0;
                    handleMatchState(0, 0);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    handlePageKeys(false);
                    return;
                }
                if (phase == 2) {
                    drawPages();
                    return;
                }
                if (phase == 0) {
                    clearButtons();
                    // The left and right arrow zones sit at x 6 and x 214 and are as tall as arrow
                    // frame 14.
                    addButton(6, 130, 26, iconSprites.getHeight(14), 0);
                    addButton(214, 130, 20, iconSprites.getHeight(14), 1);
                    splitPages(24);
                    return;
                }
                if (phase == 3) {
                    pageStrings = null;
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    handlePageKeys(false);
                    return;
                }
                if (phase == 2) {
                    drawPages();
                    return;
                }
                if (phase == 0) {
                    // splitPages sets pageIndex to 0 as well, so states 10 and 11 both start at
                    // page 0.
                    pageIndex = 0;
                    splitPages(23);
                    clearButtons();
                    addButton(6, 130, 26, iconSprites.getHeight(14), 0);
                    addButton(214, 130, 20, iconSprites.getHeight(14), 1);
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
                    if (inputCooldown > 0) {
                        inputCooldown--;
                    }
                    // Confirming a level above maxUnlockedLevel starts a 16-tick blink that shows the
                    // locked message in place of the description. The blink cannot restart until
                    // it has run out.
                    if (isKeyPressed(196640) && cursorIndex > maxUnlockedLevel && inputCooldown <= 0) {
                        inputCooldown = 16;
                    } else if (isKeyPressed(49412)) {
                        inputCooldown = 0;
                    }
                    // Outcome 0 unlocks every level up to 10.
                    if (checkSequence(0)) {
                        maxUnlockedLevel = 10;
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 15, 228, 223);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 15, 228, 223, 0);
                            uiSprites.paintFrame(screenGraphics, 55, 16, 24, 0);
                            uiSprites.paintFrame(screenGraphics, 56, 16, 197, 0);
                            drawMessages(47, 46);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        BarRenderer.setGraphics(screenGraphics);
                        fontRenderer.setPalette(3);
                        if (cursorIndex > maxUnlockedLevel && inputCooldown > 0) {
                            String s = menuTexts[92];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 200, 0), 120, 211, 0, -1, 3, false);
                        } else {
                            // Level descriptions start at label 79: cursor 3 shows menuTexts[82].
                            String s = menuTexts[79 + cursorIndex];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 200, 0), 120, 211, 0, -1, 3, false);
                        }
                        drawMenuItems(screenGraphics, 28, 59, 184, 135);
                    }
                    return;
                }
                if (phase == 0) {
                    goalReached = false;
                    // The cursor opens on the highest unlocked level, clamped to 10.
                    if ((currentLevel = maxUnlockedLevel) >= 11) {
                        currentLevel = 10;
                    }
                    setScreen(6);
                    cursorIndex = currentLevel;
                    setFirstSlot(barBuffer, 0);
                    setFirstSlot(downArrowFrames, 1);
                    setFirstSlot(upArrowFrames, 0);
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    // A key matching 65568, or a touch anywhere on the full-screen zone added on
                    // entry, returns to level select. Progress is stored after the new state has
                    // been entered.
                    if (isKeyPressed(65568) || takePressedId() != -1) {
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                        releaseResources();
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 60, 228, 140);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 60, 228, 140, 0);
                            fontRenderer.setPalette(3);
                            fontRenderer.drawText(screenGraphics, menuTexts[90], 120, 130, 3);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        fontRenderer.setPalette(2);
                        // The prompt blinks: it is visible on 3 of every 6 frames, when the
                        // counter modulo 6 is 3, 4 or 5.
                        if (GameCanvas.frameCounter % 6 >= 3) {
                            fontRenderer.drawText(screenGraphics, menuTexts[93], 120, 166, 3);
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The next level unlocks only when the level just won was the highest unlocked
                    // one, and never past 10. For example, with maxUnlockedLevel 4, winning level 4 gives
                    // 5, while winning level 2 leaves it at 4.
                    if (goalReached && currentLevel == maxUnlockedLevel) {
                        maxUnlockedLevel++;
                    }
                    if (maxUnlockedLevel >= 10) {
                        maxUnlockedLevel = 10;
                    }
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
                    SaveManager.transferRecord(true, 1);
                    clearButtons();
                    addButton(0, 0, 240, 260, 0);
                    return;
                }
                if (phase == 3) {
                    clearButtons();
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
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 46, 228, 168);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 46, 228, 168, 0);
                            drawMessages(42, -1);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawMenuItems(screenGraphics, 28, 56, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setScreen(7);
                    cursorIndex = 1;
                    setFirstSlot(barBuffer, 0);
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
                    int y = 119;
                    int row = 0;
                    while (row < 2) {
                        addButton(28, y, 184, 24, row);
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
                        releaseResources();
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                        startSound(0, false);
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 60, 228, 140);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 60, 228, 140, 0);
                            drawMessages(42, -1);
                            fontRenderer.setPalette(3);
                            String s = menuTexts[111];
                            fontRenderer.drawWrapped(s, fontRenderer.wrapText(s, 208, 0), 120, 130, 0, -1, 3, false);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                    }
                    return;
                }
                if (phase == 0) {
                    setFirstSlot(barBuffer, 0);
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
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
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 12;
                        handleState(12, 0);
                        releaseResources();
                    }
                    return;
                }
                if (phase == 2) {
                    boolean boxOpen;
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 60, 228, 140);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 60, 228, 140, 0);
                            fontRenderer.setPalette(3);
                            fontRenderer.drawText(screenGraphics, menuTexts[103], 120, 130, 3);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        fontRenderer.setPalette(2);
                        if (GameCanvas.frameCounter % 6 >= 3) {
                            fontRenderer.drawText(screenGraphics, menuTexts[93], 120, 166, 3);
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // Same unlock rule as the result screen in state 13.
                    if (goalReached && currentLevel == maxUnlockedLevel) {
                        maxUnlockedLevel++;
                    }
                    if (maxUnlockedLevel >= 10) {
                        maxUnlockedLevel = 10;
                    }
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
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
                    if (!(boxOpen = isTransitionIdle())) {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawSlideTransition(screenGraphics, 6, 72, 228, 168);
                        if (isTransitionIdle()) {
                            redrawCount = 1;
                            return;
                        }
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            menuBackground.setPalette(1);
                            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
                            drawBorderBox(screenGraphics, 6, 72, 228, 168, 0);
                            drawMessages(42, -1);
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawMenuItems(screenGraphics, 28, 82, 184, 148);
                    }
                    return;
                }
                if (phase == 0) {
                    setScreen(9);
                    setFirstSlot(barBuffer, 0);
                    if (menuBackground == null) {
                        try {
                            menuBackground = loadMainMenu();
                        } catch (Exception ex) {}
                    }
                    slideSpreading = true;
                    slideBarX = 0;
                    slideBoxTop = 0;
                    cursorIndex = 1;
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    HighScoreScreen.toggleTable();
                    int zone;
                    // Zone 0 triggers action 52 and zone 1 triggers action 54.
                    if ((zone = takePressedId()) != -1) {
                        if (zone == 0) {
                            sendKey(Canvas.KEY_NUM4);
                            return;
                        }
                        if (zone == 1) {
                            sendKey(Canvas.KEY_NUM6);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.showTable();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.addArrowButtons();
                    return;
                }
                if (phase == 3) {
                    clearButtons();
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    HighScoreScreen.handleScoresInput();
                    int zone;
                    if ((zone = takePressedId()) != -1) {
                        if (zone == 0) {
                            sendKey(Canvas.KEY_NUM4);
                            return;
                        }
                        if (zone == 1) {
                            sendKey(Canvas.KEY_NUM6);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.showScores();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.enterScoresScreen();
                    HighScoreScreen.addArrowButtons();
                    return;
                }
                if (phase == 3) {
                    clearButtons();
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    HighScoreScreen.handleRankingInput();
                    int zone;
                    if ((zone = takePressedId()) != -1) {
                        if (zone == 0) {
                            sendKey(Canvas.KEY_NUM4);
                            return;
                        }
                        if (zone == 1) {
                            sendKey(Canvas.KEY_NUM6);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    HighScoreScreen.drawRankingScreen();
                    return;
                }
                if (phase == 0) {
                    HighScoreScreen.addArrowButtons();
                    HighScoreScreen.enterRankingScreen();
                    return;
                }
                if (phase == 3) {
                    clearButtons();
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    // translate pressed keys into DeviceInfo action codes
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
                    // A true result means the DeviceInfo screen is finished, and play continues at
                    // the main menu with sound 0.
                    if (DeviceInfo.handleKey(code)) {
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 5;
                        handleState(5, 0);
                        startSound(0, false);
                        return;
                    }
                    return;
                }
                if (phase == 2) {
                    DeviceInfo.paint(screenGraphics);
                    return;
                }
                if (phase == 0) {
                    // When newGamesChosen is set, DeviceInfo is reopened without writing any record.
                    // Otherwise saving is switched on and record 4 is written before DeviceInfo
                    // opens.
                    if (newGamesChosen) {
                        DeviceInfo.reopen(menuTexts[30], 0);
                        return;
                    }
                    SaveManager.moreGamesVisited = true;
                    SaveManager.transferRecord(true, 4);
                    DeviceInfo.open(menuTexts[30], 0);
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

    /**
     * Pops the newest pushScreen entry. If it was saved on the screen now shown, the cursor goes
     * back to the saved item id (historyItemIds), looked up in the current item table, which can differ from
     * the one saved; otherwise the cursor stays where setScreen put it.
     */
    private static void restoreSelection() {
        if (historyDepth > 0 && historyScreens[--historyDepth] == currentScreen) {
            for (int i = 0; i < currentItemIds.length; i++) {
                if (currentItemIds[i] == historyItemIds[historyDepth]) {
                    cursorIndex = i;
                }
            }
        }
    }

	// Animation cursor: animation, frame, tick within the frame, finished flag.
	static byte[] newCursor() {
		return new byte[4];
	}

	static void resetCursor(byte[] cursor) {
		cursor[1] = 0;
		cursor[2] = 0;
		cursor[3] = 0;
	}

	static void setFirstSlot(byte[] cursor, int value) {
		cursor[0] = (byte) value;
		cursor[1] = 0;
		cursor[2] = 0;
		cursor[3] = 0;
	}

	static boolean isDone(byte[] cursor) {
		return cursor[3] != 0;
	}

	static void advanceCursor(BarRenderer set, byte[] cursor) {
		advanceCursor(set, cursor, false);
	}

	/**
	 * Steps the cursor one tick. The frame index moves on once the tick count reaches
	 * set.frameDuration(group, item). Past the last frame it either wraps to 0 (loop) or stays on
	 * the last frame. The done flag is cleared on every call, so it reads true only on the call
	 * that ran past the end.
	 */
	static void advanceCursor(BarRenderer set, byte[] cursor, boolean loop) {
		// Slots are stored as bytes and masked to 0..255, so animation and frame indices above 255
		// cannot be held.
		int group = cursor[0] & 0xFF;
		int item = cursor[1] & 0xFF;
		int frame = cursor[2] & 0xFF;
		int groupCount = set.animationLength(group);
		int frameCount = set.frameDuration(group, item);

		cursor[3] = 0;
		++frame;

		if (frame >= frameCount) {
			frame = 0;
			++item;
			if (item >= groupCount) {
				item = loop ? 0 : item - 1;
				cursor[3] = 1;
			}
		}

		cursor[0] = (byte) group;
		cursor[1] = (byte) item;
		cursor[2] = (byte) frame;
	}

	private static void drawSlotShifted(Graphics graphics, BarRenderer set, byte[] cursor, int x, int y, int unused, int groupOffset) {
		set.drawAnimationFrame(graphics, groupOffset + (cursor[0] & 0xFF), cursor[1] & 0xFF, x, y, 0);
	}

	static void drawSlot(Graphics graphics, BarRenderer set, byte[] cursor, int x, int y, int transform) {
		set.drawAnimationFrame(graphics, (cursor[0] & 0xFF), (cursor[1] & 0xFF), x, y, transform);
	}

	private static String expandTemplate(int index) {
		String template = messageTexts[index];
		// A '}' is turned into '$' first, so "##}" is expanded as the "##$" amount token.
		template = template.replace('}', '$');
		int tokenPos = template.indexOf("##");

		try {
			// Each pass replaces the first "##X" token and rescans from the start. An unknown code
			// becomes an empty string. A "##" at the very end makes charAt throw, which ends the
			// loop and returns the text expanded so far.
			while (tokenPos != -1) {
				StringBuffer buffer = new StringBuffer().append(template.substring(0, template.indexOf(markerKey(template, tokenPos))));
				String key = markerKey(template, tokenPos);
				String replacement = "";

				if (key.equals("##E")) {
					replacement = characters[chosenActor].label;
				} else if (key.equals("##?")) {
					replacement = characters[3].label;
				} else if (key.equals("##%")) {
					replacement = secondOpponentName;
				} else if (key.equals("##!")) {
					replacement = firstOpponentName;
				} else if (key.equals("##+")) {
					replacement = thirdOpponentName;
				} else if (key.equals("##&")) {
					replacement = titleText;
				} else if (key.equals("##$")) {
					// An amount of -2 prints the fixed label in place of a grouped dollar figure;
					// the same applies to secondAmount and thirdAmount.
					replacement = firstAmount == -2 ? "^8A KILLER^0" : "$" + formatGrouped(firstAmount);
				} else if (key.equals("##(")) {
					replacement = secondAmount == -2 ? "^8A KILLER^0" : "$" + formatGrouped(secondAmount);
				} else if (key.equals("##@")) {
					replacement = thirdAmount == -2 ? "^8A KILLER^0" : "$" + formatGrouped(thirdAmount);
				}

				buffer.append(replacement);
				buffer.append(template.substring(template.indexOf(markerKey(template, tokenPos)) + 3));
				template = buffer.toString();
				tokenPos = template.indexOf("##");
			}
		} catch (Exception ignored) {}

		return template;
	}

	/**
	 * Always yields "##" plus the character two places after pos; the listed cases give the same
	 * result as the default.
	 */
	private static String markerKey(String text, int pos) {
		char code = text.charAt(pos + 2);

		switch (code) {
			default -> {
				return "##" + code;
			}
			case '!' -> {
				return "##!";
			}
			case '#' -> {
				return "###";
			}
			case '$' -> {
				return "##$";
			}
			case '%' -> {
				return "##%";
			}
			case '&' -> {
				return "##&";
			}
			case '(' -> {
				return "##(";
			}
			case '*' -> {
				return "##*";
			}
			case '+' -> {
				return "##+";
			}
			case '/' -> {
				return "##/";
			}
			case '?' -> {
				return "##?";
			}
			case '@' -> {
				return "##@";
			}
		}
	}

	private static String formatGrouped(int value) {
		String s = String.valueOf(value);
		int length = s.length();
		// groups is the number of separators, e.g. 7 digits give 2 and 6 digits give 1.
		int groups = length / 3 + (length % 3 == 0 ? -1 : 0);

		if (length % 3 >= 0) {
			// Commas are inserted from the right, and length grows by one after each. With
			// 1234567, the first pass cuts at 4 to give "1234,567", and the second cuts at 8-1-6 =
			// 1 to give "1,234,567".
			for (int group = 0; group < groups; ++group) {
				s = new StringBuffer()
						.append(s.substring(0, length - group - (group + 1) * 3))
						.append(",")
						.append(s.substring(length - group - (group + 1) * 3, length))
						.toString();
				++length;
			}
		}

		return s;
	}

	static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y + 7 + 4, 16, h - 14 + 4);
		graphics.fillRect(x + w - 1, y + 7 + 4, 16, h - 14 + 4);

		graphics.setColor(0);
		graphics.fillRect(x + 7 + 8, y, w - 14, 1);
		graphics.fillRect(x + 7 + 8, y + h + 1 + 9, w - 14, 1);
		graphics.fillRect(x, y + 7 + 4, 1, h - 14 + 4);
		graphics.fillRect(x + w - 1 + 15, y + 7 + 4, 1, h - 14 + 4);

		boxPieces.setPalette(0);
		// The corners are painted on screenGraphics, not on the graphics argument.
		boxPieces.paintFrame(screenGraphics, 0, x, y, 0);
		boxPieces.paintFrame(screenGraphics, 1, x + w, y, 0);
		boxPieces.paintFrame(screenGraphics, 2, x, y + h, 0);
		boxPieces.paintFrame(screenGraphics, 3, x + w, y + h, 0);
	}

	private static void drawRankBadge(Graphics graphics, int label, int x, int extra, int state) {
		// A negative state skips the badge and paints only a single frame from plateSprites.
		if (state > -1) {
			graphics.setColor(16777215);
			graphics.fillRect(x + 15, 126, 24, 18);
			if (state == 0 || state == -1) {
				boxPieces.setPalette(0);
				graphics.setColor(0);
			} else if (state == 1) {
				boxPieces.setPalette(1);
				graphics.setColor(505607);
			} else {
				boxPieces.setPalette(2);
				graphics.setColor(16751616);
			}

			graphics.fillRect(x + 7 + 8, 125, 16, 1);
			graphics.fillRect(x + 7 + 8, 144, 16, 1);
			graphics.fillRect(x, 136, 1, -1);
			graphics.fillRect(x + 30 - 1 + 15, 136, 1, -1);

			boxPieces.paintFrame(screenGraphics, 0, x, 125, 0);
			boxPieces.paintFrame(screenGraphics, 1, x + 30, 125, 0);
			boxPieces.paintFrame(screenGraphics, 2, x, 134, 0);
			boxPieces.paintFrame(screenGraphics, 3, x + 30, 134, 0);
			// The bottom tab frame (6 or 7) depends on whether sub-state 13 is on top of
			// matchStateStack.
			if (matchStateStack[matchStateIndex] == 13) {
				boxPieces.paintFrame(screenGraphics, 6, x + 5, 144, 0);
			} else {
				boxPieces.paintFrame(screenGraphics, 7, x + 5, 144, 0);
			}

			// A negative label shows the fixed "Killer" text; otherwise label indexes
			// GameData.ballValues.
			if (label < 0) {
				fontRenderer.setPalette(11);
				fontRenderer.drawText(screenGraphics, "Killer", x + 30 - 9, 129, 1);
			} else {
				moneyFont.drawText(screenGraphics, lookupLabel((byte) label), x + 30 - 9, 129, 1);
			}
		} else {
			plateSprites.paintFrame(screenGraphics, 10, x + 15, 135, 0);
		}
	}

	static void fillRect(int x, int y, int w, int h, int color) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
	}

	/**
	 * Fills the box with one tile frame, clipped to the box, and restores the caller's clip
	 * afterwards. Colour 0 selects palette 0, white selects palette 1, and any other colour
	 * selects palette 2.
	 */
	private static void drawTiledBackground(Graphics graphics, int x, int y, int w, int h, int color) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int frame = 2;

		graphics.setClip(x, y, w, h);
		if (color == 0) {
			frame = 0;
		} else if (color == 16777215) {
			frame = 1;
		}

		backgroundTiles.setPalette(frame);
		int tileW = backgroundTiles.getWidth(0);
		int tileH = backgroundTiles.getHeight(0);
		// The +1 covers the partial tile at the right and bottom edges; the clip trims the
		// overflow.
		int cols = w / tileW + 1;
		int rows = h / tileH + 1;
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				backgroundTiles.paintFrame(graphics, 0, x + col * tileW, y + row * tileH, 0);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}



	static void drawTab(Graphics graphics, int x, int y, int w, boolean active, boolean flag) {
		drawButton(graphics, x, y, w, 12, active ? 0 : 1);
	}

	/**
	 * menuColors[variant] must hold at least 8 entries. The icon palette alternates between 1 and
	 * 2 by variant parity and is reset to 0 on exit.
	 */
	static void drawButton(Graphics graphics, int x, int y, int w, int h, int variant) {
		iconSprites.setPalette(1 + variant % 2);
		graphics.setColor(menuColors[variant][0]);
		graphics.fillRect(x + 12, y + 2, w - 24 + 1, h - 3);
		graphics.fillRect(x, y + 7, 12, h - 14 + 1);
		graphics.fillRect(x + w - 12, y + 7, 13, h - 14 + 1);

		graphics.setColor(menuColors[variant][1]);
		graphics.drawLine(x + 12, y, x + (w - 12), y);
		graphics.setColor(menuColors[variant][2]);
		graphics.drawLine(x + 12, y + 1, x + (w - 12), y + 1);
		graphics.setColor(menuColors[variant][3]);
		graphics.drawLine(x + 12, y + 2, x + (w - 12), y + 2);
		graphics.setColor(menuColors[variant][5]);
		graphics.drawLine(x + 12, y + h - 1, x + (w - 12), y + h - 1);
		graphics.setColor(menuColors[variant][4]);
		graphics.drawLine(x + 12, y + h, x + (w - 12), y + h);
		graphics.setColor(menuColors[variant][6]);
		graphics.drawLine(x, y + 7, x, y + h - 7);
		graphics.setColor(menuColors[variant][7]);
		graphics.drawLine(x + 1, y + 7, x + 1, y + h - 7);
		graphics.setColor(menuColors[variant][6]);
		graphics.drawLine(x + w, y + 7, x + w, y + h - 7);
		graphics.setColor(menuColors[variant][7]);
		graphics.drawLine(x + w - 1, y + 7, x + w - 1, y + h - 7);

		iconSprites.paintFrame(graphics, 6, x, y, 0);
		iconSprites.paintFrame(graphics, 7, x + w, y, 0);
		iconSprites.paintFrame(graphics, 9, x, y + h, 0);
		iconSprites.paintFrame(graphics, 10, x + w, y + h, 0);
		iconSprites.setPalette(0);
	}

	static String lookupLabel(byte label) {
		// Only one separator is inserted before the last three digits, e.g. 12500 gives "$12,500".
		return label >= 0 ? formatMoney(GameData.ballValues[label], true) : "$";
	}

	public static String formatMoney(int amount, boolean withDollar) {
		String money = null;
		String formatted = null;
		String digits = Integer.toString(amount);

		if (amount >= 1000) {
			String tail = digits.substring(digits.length() - 3, digits.length());  // last 3 digits
			String head = digits.substring(0, digits.length() - 3);                // preceding digits
			formatted = head + "," + tail;
		} else {
			formatted = digits;
		}

		money = formatted;
		if (withDollar) {
			money = "$" + formatted;
		}

		return money;
	}

	private static void drawSlotRow(boolean animated, boolean trackHits) {
		byte[] items = null;
		byte[] kinds = new byte[]{1, 2, 1, 2, 1};


		matchCursors.paintFrame(screenGraphics, 4, 120, 255, 0);

		if (battleMode == 1) {
			items = characters[3].roundOneBalls;
			kinds[2] = 2;
			kinds[3] = 1;
		} else if (battleMode == 2) {
			items = characters[3].roundTwoBalls;
		}


		// Icons are 36 px wide and spread evenly over 240 px. With 5 items, gap = (240-180)/5 = 12
		// and the leftover is 0, so startX is 0, plus 5 in battle mode 1.
		int count = items.length;
		int spacing = 240 - count * 36;
		int gap = spacing / count;
		spacing = 240 - (gap * count + count * 36);
		int baseX = 5 * (battleMode == 1 ? 1 : 0);
		int startX = spacing / 2 + baseX;
		int frameIndex = 1;


		if (!trackHits) {
			shownBallCount = 0;
		}

		int drawn = 0;


		int slot = 0;
		for (int index = 0; index < count; ++index) {
			int x = startX + gap * index + index * 36;

			if (kinds[index] == 2) {
				if (redrawCount == 0) {

					// While redrawCount is 0, the selector is drawn twice: once on screen and once
					// into backBuffer. screenGraphics is swapped for the second pass because the
					// helpers draw into it, and it must be restored afterwards.
					for (int pass = 0; pass < 2; ++pass) {
						if (pass == 1) {

							savedGraphics = screenGraphics;
							screenGraphics = GameCanvas.backBuffer;
						}

						drawSelector(x, 252, 1);
						// Kind-2 entries take items from index 1 upward, independent of slot.
						drawFramedIcon(2, items[frameIndex], x, 252, false);


						if (pass == 1) {

							screenGraphics = savedGraphics;
						}
					}
				}
				++frameIndex;
			} else {
				if (redrawCount == 0) {

					for (int pass = 0; pass < 2; ++pass) {
						if (pass == 1) {
							savedGraphics = screenGraphics;
							screenGraphics = GameCanvas.backBuffer;
						}

						drawSelector(x, 240, 1);
						if (pass == 1) {

							screenGraphics = savedGraphics;
						}
					}
				}


				if (!animated) {
					drawFramedIcon(0, items[index], x, 240, false);
				} else {

					// Entries before shownBallCount are drawn finished (2), and the entry at shownBallCount
					// is animated (1). That entry advances when its cursor finishes, which is cashBallAnim
					// for non-negative items and killerBallAnim for negative ones. Both cursors then
					// restart.
					if (trackHits && drawn >= shownBallCount) {
						if (drawn == shownBallCount) {
							drawFramedIcon(1, items[slot], x, 240, false);

							if (items[slot] > -1 && isDone(cashBallAnim) || items[slot] <= -1 && isDone(killerBallAnim)) {
								++shownBallCount;
								setFirstSlot(cashBallAnim, 0);
								setFirstSlot(killerBallAnim, 1);
							}
						} else {

							drawFramedIcon(0, items[slot], x, 240, false);
						}


					} else {

						drawFramedIcon(2, items[slot], x, 240, false);
					}

					++drawn;
				}


				// Kind-1 entries read items 0, 3, 6. In battle mode 2 the step after 3 lands on 4.
				slot += 3;
				if (slot >= 6 && battleMode == 2) {
					slot = 4;
				}
			}
		}
	}

	private static void drawBallStand(int animIndex, int unusedY, int standX, int standY, int style) {
		// The previous palette is restored so the style change stays local to this call.
		standY -= 22;

		int previous = ballStands.getPalette();

		ballStands.setPalette(style);
		ballStands.drawAnimationFrame(screenGraphics, animIndex, 0, standX, standY, 0);
		ballStands.setPalette(previous);
	}

	private static void drawSelector(int x, int y, int index) {
		y -= 22;

		ballStands.setPalette(backgroundPalette);

		ballStands.drawAnimationFrame(screenGraphics, 1, 1, x, y, 0);
	}

	private static boolean drawDialog(Graphics graphics, String text, int mode) {
		// Either key mask toggles between the two choices; the method returns true while the left
		// one is chosen.
		if (isKeyPressed(8256)) {
			leftSelected = !leftSelected;
		} else if (isKeyPressed(4112)) {
			leftSelected = !leftSelected;
		}

		int leftText = 51;
		int rightText = 52;
		int leftIcon = 0;
		int rightIcon = 1;
		int travel = 30;

		if (mode == 1) {
			leftText = 64;
			rightText = 63;
			leftIcon = 2;
			rightIcon = 3;
			travel = 20;
		}

		// Triangle wave over 12 frames: frameCounter/2%6 runs 0..5, giving palettes 0,1,2,3,2,1.
		int bob = 3 - Math.abs(frameCounter / 2 % 6 - 3);
		int y = 100;

		titleFont.setPalette(0);
		if (redrawCount == 0) {
			for (int pass = 0; pass < 2; ++pass) {
				if (pass == 1) {
					savedGraphics = graphics;
					graphics = screenGraphics = GameCanvas.backBuffer;
				}
				drawBorderBox(graphics, 10, 30, 220, 40, 0);
				fontRenderer.setPalette(7);
				try {
					// Falls back to the platform default encoding if UTF-8 is unavailable.
					fontRenderer.drawWrapped(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
				} catch (UnsupportedEncodingException e) {
					fontRenderer.drawWrapped(text.getBytes(), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
				}
				choiceSprites.setPalette(0);
				choiceSprites.paintFrame(graphics, leftIcon, 70, 90, 0);
				titleFont.drawText(graphics, menuTexts[leftText], 70, 90, 3);
				choiceSprites.paintFrame(graphics, rightIcon, 170, 90, 0);
				titleFont.drawText(graphics, menuTexts[rightText], 170, 90, 3);
				if (pass == 1) {
					graphics = screenGraphics = savedGraphics;
				}
			}
		}
		choiceSprites.setPalette(bob);

		int x = 0;
		int item = 0;
		int icon = 0;
		if (leftSelected) {
			x = 70;
			item = leftText;
			icon = leftIcon;
		} else {
			x = 170;
			item = rightText;
			icon = rightIcon;
		}
		choiceSprites.paintFrame(graphics, icon, x, 90, 0);
		titleFont.drawText(graphics, menuTexts[item], x, 90, 3);
		advanceCursor(matchCursors, pointerAnim, true);
		x = 120 + (leftSelected ? -travel : travel);
		// A choiceMarkerX of 0 means not yet placed, so the marker snaps straight to the target on
		// first use.
		if (choiceMarkerX == 0) {
			choiceMarkerX = x;
		}

		// Slides the marker 25 px per call toward 120 ± travel (90 or 150 in the default mode) and
		// clamps it so it never overshoots. The animation is rewound while it moves.
		if (choiceMarkerX > x) {
			choiceMarkerX -= 25;
			if (choiceMarkerX < x) {
				choiceMarkerX = x;
			}

			resetCursor(pointerAnim);
		} else if (choiceMarkerX < x) {
			choiceMarkerX += 25;
			if (choiceMarkerX > x) {
				choiceMarkerX = x;
			}

			resetCursor(pointerAnim);
		}
		drawSlot(graphics, matchCursors, pointerAnim, choiceMarkerX, y, 0);
		return leftSelected;
	}

	static void drawScrollHint(Graphics graphics, int x, int y, int w) {
		advanceCursor(promptMark, scrollHintAnim, true);
		drawSlot(graphics, promptMark, scrollHintAnim, 46, y, 0);
	}

	static void drawBorderBox(Graphics graphics, int x, int y, int w, int h, int style) {
		drawNineSlice(graphics, x, y, w, h, 0, 0);
	}

	/**
	 * Table row layout: 0..3 are corner frames, 4 and 5 are edge insets, 6..9 are edge frames, 11
	 * is the tile step, 12 and 13 are fill insets, and 16+part is the fill colour.
	 */
	private static void drawNineSlice(Graphics graphics, int x, int y, int w, int h, int set, int part) {
		int cols = 0;
		int rows = 0;


		graphics.setColor(nineSliceStyles[set][part + 16]);
		graphics.fillRect(x + nineSliceStyles[set][12], y + nineSliceStyles[set][13], w - (nineSliceStyles[set][12] << 1) + 1, h - (nineSliceStyles[set][13] << 1) + 1);


		// Runs count+1 times, then the last tile is repainted once more after rows is decremented.
		// For w=220 with row 0 (inset 17, step 11), (220-34)/11 = 16.
		for (cols = (w - (nineSliceStyles[set][4] << 1)) / nineSliceStyles[set][11]; rows <= cols; ++rows) {
			uiSprites.paintFrame(graphics, nineSliceStyles[set][7], x + nineSliceStyles[set][4] + nineSliceStyles[set][11] * rows, y, 0);
			uiSprites.paintFrame(graphics, nineSliceStyles[set][9], x + nineSliceStyles[set][4] + nineSliceStyles[set][11] * rows, y + h, 0);
		}

		--rows;
		uiSprites.paintFrame(graphics, nineSliceStyles[set][7], x + nineSliceStyles[set][4] + nineSliceStyles[set][11] * rows, y, 0);
		uiSprites.paintFrame(graphics, nineSliceStyles[set][9], x + nineSliceStyles[set][4] + nineSliceStyles[set][11] * rows, y + h, 0);

		for (rows = (h - (nineSliceStyles[set][5] << 1)) / nineSliceStyles[set][11], cols = 0; cols <= rows; ++cols) {
			uiSprites.paintFrame(graphics, nineSliceStyles[set][6], x, y + nineSliceStyles[set][5] + nineSliceStyles[set][11] * cols, 0);
			uiSprites.paintFrame(graphics, nineSliceStyles[set][8], x + w, y + nineSliceStyles[set][5] + nineSliceStyles[set][11] * cols, 0);
		}

		--cols;
		uiSprites.paintFrame(graphics, nineSliceStyles[set][6], x, y + nineSliceStyles[set][5] + nineSliceStyles[set][11] * cols, 0);
		uiSprites.paintFrame(graphics, nineSliceStyles[set][8], x + w, y + nineSliceStyles[set][5] + nineSliceStyles[set][11] * cols, 0);

		uiSprites.paintFrame(graphics, nineSliceStyles[set][0], x, y, 0);
		uiSprites.paintFrame(graphics, nineSliceStyles[set][1], x + w, y, 0);
		uiSprites.paintFrame(graphics, nineSliceStyles[set][2], x, y + h, 0);
		uiSprites.paintFrame(graphics, nineSliceStyles[set][3], x + w, y + h, 0);
	}

	private static void drawCard(Graphics graphics, SpriteFrame frame, int x, int y, boolean flag) {
		// Background and portrait are clipped to the card interior. The clip is then reset on
		// screenGraphics to the full 240x260 area before the border frame is painted.
		graphics.setClip(x + 2, y + 3, 69, 67);
		drawTiledBackground(graphics, x + 2, y + 3, 69, 67, 16777215);
		frame.drawCharacter(graphics, x - 12, y, 20, true);
		screenGraphics.setClip(0, 0, 240, 260);
		iconSprites.paintFrame(graphics, 27, x, y, 0);
	}

	static BarRenderer loadMainMenu() {
		// The layout is loaded between loadLibrary and clearLibrary.
		loadLibrary("/s");
		BarRenderer menu = loadAssetLayout(null, false, 0, false, false);
		clearLibrary();
		return menu;
	}
	private static int gameTicks2 = 0;
	private static int stateStep;

	static void fillBackground(Graphics graphics, int x, int y, int width, int height, int color)
	{
		int callerColor = graphics.getColor();
		// Fills the given rectangle with color, then restores the caller's colour.
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(callerColor);
	}

	public void hideNotify() //called when losing focus, such as: alt+tab and minimize
	{
		// isHidden also stops the run loop from advancing frames until showNotify clears it.
		if(isHidden) return; //already in hide state
		try
		{
			// Sound is paused only from soundPauseStep 0, so a pause already counting back up is not
			// paused again.
			if(soundPauseStep == 0)
			{
				pauseActiveSound(); //mute
				soundPauseStep = 1;
			}
		}catch(Exception e){}
		isHidden = true;

		if(canPause())
		{
			pauseRequested = true;
		}
	}

	public void showNotify() //gain focus
	{
		pageRedraws = 3;
		// pageRedraws is set before the check, so it is reset even when no hide came first.
		if(!isHidden) return; //already in resume state
		isHidden = false;

		if(canPause())
		{
			pauseRequested = true;
		}

		if(cursorIndex == 5 || cursorIndex == 11 || cursorIndex == 8)
		{
			stateStep = 0;
		}

		if (stateStack[stateIndex] == 9 && matchStateStack[matchStateIndex] == 1)
		{
			stateStep = 0;
		}
		clearKeyState();
	}

	public void run()
	{
		lastFrameTime = frameStartMillis = System.currentTimeMillis();
		while(!exitRequested)
		{
			if(!isHidden)
			{
				// A gap over 1900 ms since the previous pass is treated as a lost focus.
				// hideNotify then showNotify pause and resume as if the platform had sent them.
				if(lastPaintTime != 0 && System.currentTimeMillis() - lastPaintTime > 1900)
				{
					//did not repaint (minimized, etc.)
					GameCanvas.this.hideNotify();
					GameCanvas.this.showNotify();
				}

				lastPaintTime = System.currentTimeMillis();

				// soundPauseStep is set to 1 by hideNotify. It counts up one per frame after
				// resuming, and sound resumes when it reaches 4, on the third frame.
				if(soundPauseStep >= 1 && soundPauseStep < 4)
				{
					soundPauseStep++;
					if(soundPauseStep >= 4)
						resumeQueuedSound(); //unmute sound
				}

				//repaint
				repaint();
				serviceRepaints();

				long maxTimePerFrame = 66L;

				long startTime;
				// Busy-waits with Thread.yield until 66 ms have passed since the previous frame,
				// about 15 frames a second. The startTime >= frameStartMillis test ends the wait if
				// the clock goes backwards.
				for(startTime = System.currentTimeMillis();
						startTime - frameStartMillis <= maxTimePerFrame && startTime >= frameStartMillis;
						startTime = System.currentTimeMillis())
				{
					Thread.yield();
				}

				frameStartMillis = System.currentTimeMillis();
				frameDelta = frameStartMillis - lastFrameTime;

				// Caps the step after a stall so that time-based logic advances by at most 300 ms
				// in one frame.
				if(frameDelta > 300L)
				{
					frameDelta = 300L;
				}
				lastFrameTime = frameStartMillis;
				currentTime = currentTime + frameDelta;
				frameCounter++;
			}
		}

		stopActiveSound();
		GloftGOBA.instance.destroyApp(true);
	}

	private static void refreshFrame()
	{
		paused = true;
		clearKeyState();
		paused = false;
	}

	public void paint(Graphics graphics)
	{
		screenGraphics = frameGraphics;

		if(pauseRequested)
		{
			pauseRequested = false;
			if(canPause())
			{
				refreshFrame();
				// matchStateStack has 8 entries, so matchStateIndex can take at most seven pushes above
				// index 0.
				matchStateStack[++matchStateIndex] = 1;
				handleMatchState(1, 0);
			}
		}

		// Phase 1 of the current state runs before phase 2. Both draw into the off-screen image
		// through screenGraphics, which is copied to the screen at the end.
		handleState(stateStack[stateIndex], 1);
		handleState(stateStack[stateIndex], 2);

		if(isKeyPressed(0x40000) && canPause())
			pauseRequested = true;

		// A key bit set in both keysPressed and keysReleased stays in keysHeld for exactly this frame and
		// is cleared at the start of the next paint. Other keysReleased bits are cleared at once.
		// keysPressed and keysReleased collect again from zero, and framePresses keeps this frame's
		// keysPressed.
		keysHeld &= ~keysTapped;
		keysTapped = keysPressed & keysReleased;
		keysHeld = (keysHeld &= ~keysReleased) | keysTapped;
		framePresses = keysPressed;
		keysPressed = 0;
		keysReleased = 0;

		graphics.setClip(0, 0, 240, 260);

		graphics.drawImage(frameImage, 0, 0, 0);

		if(GloftGOBA.message != null && GloftGOBA.message.length() > 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 12);
			graphics.setColor(0xFF00FF);
			graphics.drawString(GloftGOBA.message, 0, 0, 0);
		}
	}

	private static BarRenderer loadAsset(String path, boolean cacheAll, int index, boolean release)
	{
		// A null path reads from the library already open.
		if (path != null)
		{
			boolean cacheEntries = cacheAll;

			closeLibrary();
			try
			{
				int entry;

				dataStream = GloftGOBA.instance.getClass().getResourceAsStream(path);

				// Library layout: a 2-byte little-endian entry count, then that many 4-byte
				// little-endian offsets, then the data. Entry i spans offsets[i] to offsets[i+1],
				// so the last offset only marks the end. For example, {0, 10, 25} holds two
				// entries of 10 and 15 bytes.
				assetCount = dataStream.read() & 0xFF;
				assetCount += (dataStream.read() & 0xFF) << 8;
				assetOffsets = new int[assetCount];
				for(entry = 0; entry < assetCount; entry++) //read offset positions from resource library
				{
					assetOffsets[entry] = dataStream.read() & 0xFF;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 8;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 16;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 24;
				}
				if (cacheEntries)
				{
					assetCache = new byte[assetCount][];
					for (entry = 0; entry < assetCount - 1; entry++)
					{
						int size;
						size = assetOffsets[entry + 1] - assetOffsets[entry];
						// Zero-length entries stay null.
						if (size > 0)
						{
							assetCache[entry] = new byte[size];
							new DataInputStream(dataStream).readFully(assetCache[entry]);
						}
					}
					dataStream.close();
					dataStream = null;
					System.gc();
				}
				else
				{
					// Without caching, the stream is left open just past the offset table, at
					// entry 0.
					assetPosition = 0;
				}
			}
			catch(Exception e1){}
			System.gc();
		}

		byte[] data = readAssetBytes(index, null);
		if(release)
			closeLibrary();
		else
			if (index >= 0 && index < assetCount - 1 && assetCache != null)
				assetCache[index] = null;

		BarRenderer loadedAsset = new BarRenderer();
		loadedAsset.load(data, 0);

		return loadedAsset;
	}

	private static BarRenderer loadAssetLayout(String path, boolean cacheAll, int index, boolean release, boolean prepare)
	{
		// Reads entry index from the library already open and leaves it open.
		BarRenderer loadedAsset = loadAsset(null, false, index, false);
		if(prepare)
		{
			loadedAsset.setRegion(0, 0, -1, -1);
			loadedAsset.reset();
		}
		return loadedAsset;
	}

	private static void closeLibrary()
	{
		if(dataStream != null)
		{
			try
			{
				dataStream.close();
				dataStream = null;
			}catch(Exception e){}
		}
		assetOffsets = null;
		assetCache = null;
		assetCount = 0;
		System.gc();
	}

	private static byte[] readAssetBytes(int index, byte[] unused)
	{
		byte[] result = null;
		if (index >= 0 && index < assetCount - 1)
		{
			int size;

			size = assetOffsets[index + 1] - assetOffsets[index];
			if(size == 0) return null;
			if(assetCache == null) //entries are read straight from the stream
			{
				try
				{
					// The stream only moves forward. An entry before assetPosition cannot be read
					// again and gives null.
					if(index < assetPosition) //the stream cannot go back to an earlier entry
						return result;
					// The stream sits at the start of entry assetPosition. For example, with
					// offsets[2]=100 and offsets[4]=160, reading entry 4 from position 2 skips 60
					// bytes.
					int skip = assetOffsets[index] - assetOffsets[assetPosition];
					if(skip > 0)
					{
						int k;
						for(k=0; k<skip; k++)
						{
							dataStream.read(); //quite slow skipping method
						}
					}
					result = new byte[size];
					new DataInputStream(dataStream).readFully(result);
					// The stream now sits at the start of the next entry.
					assetPosition = index+1;
				} catch (Exception e) {}
				System.gc();
				return result;
			}
			result = assetCache[index];
			return result;
		}
		return null;
	}

	private static void loadLibrary(String path)
	{
		try {
			int entry;

			dataStream = "".getClass().getResourceAsStream(path);

			assetCount = dataStream.read() & 0xFF;
			assetCount += (dataStream.read() & 0xFF) << 8;
			assetOffsets = new int[assetCount];
			for(entry = 0; entry < assetCount; entry++)
			{
				assetOffsets[entry] = dataStream.read() & 0xFF;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 8;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 16;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 24;
			}
			assetCache = new byte[assetCount][];

			int size;
			for (entry = 0; entry < assetCount - 1; entry++)
			{
				size = assetOffsets[entry + 1] - assetOffsets[entry];
				if (size > 0)
				{
					assetCache[entry] = new byte[size];
					new DataInputStream(dataStream).readFully(assetCache[entry]);
				}
			}
			dataStream.close();
			dataStream = null;
		} catch(Exception e1) {
			// On failure the library may be left partly loaded and the stream open.
			GloftGOBA.setMessage(e1.getMessage()+" Library "+path+" Can not be loaded.");}
	}

	private static void clearLibrary()
	{
		assetOffsets = null;
		assetCache = null;
		assetCount = 0;
		System.gc();
	}

	private static String[] loadStringTable(String path)
	{
		String[] table = null;
		int size=0; //parser variables

		try
		{
			DataInputStream data = new DataInputStream(path.getClass().getResourceAsStream(path));
			byte[] residue;
			residue = new byte[2];

			data.readFully(residue); //get num of strings
			// String table layout: a 2-byte little-endian count, then for each string a 2-byte
			// little-endian byte length followed by that many UTF-8 bytes. A failure part way
			// returns the table with the remaining entries null.
			table = new String[size = ((residue[0]&0xFF) | ((residue[1]&0xFF)<<8))];
			for(int i=0; i<size; i++)
			{
				residue = new byte[2];
				data.readFully(residue); //get size of string
				residue = new byte[(residue[0]&0xFF) | ((residue[1]&0xFF)<<8)];
				data.readFully(residue); //read string binary data
				table[i] = new String(residue, "UTF-8");
			}
			data.close();
		}
		catch(Exception e1)
		{
		}
		return table;
	}

	private static void checkTarget(int value)
	{
		if(value >= readTableInt(currentLevel, 3))
		{
			// Only ever set here, never cleared.
			goalReached = true;
		}
	}

	private static void resetParticle(int index)
	{
		resetCursor(confettiAnims[index]);
		setFirstSlot(confettiAnims[index], GameData.random(2));
		confettiX[index] = GameData.random(200) + 20;
		confettiY[index] = GameData.random(280) + 20;
	}

	private static void initResultScreen()
	{
		cursor = 0;
		gameOver = false;
		offsetX = -15;
		setFirstSlot(cashBallAnim, 0);
		setFirstSlot(killerBallAnim, 1);
		resultShown = true;
		displayedMoney = 0;
		displayedWinnings = 0;
		if(menuBackground == null)
		{
			try
			{
				menuBackground = loadMainMenu();
			}catch(Exception e){}
		}
		for(int i = 0; i < 25; i++)
		{
			resetParticle(i);
		}
		redrawCount = 1;
	}

	private static void drawResultScreen()
	{
		// redrawCount is 1 on the first frame after initResultScreen, so the overlay is drawn into
		// backBuffer once. It reaches 0 after this frame's decrement, then goes negative.
		if(redrawCount > 0)
		{
			//the overlay is drawn once into the back buffer
			savedGraphics = screenGraphics;
			screenGraphics = backBuffer;
			if(menuBackground == null)
			{
				try
				{
					menuBackground = loadMainMenu();
				}catch(Exception e){}
			}
			menuBackground.setPalette(1);
			menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);
			screenGraphics = savedGraphics;
		}
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		redrawCount--;
		if(cursor == -1 && (campaignMode && goalReached || !campaignMode && prizeWon))
		{
			for(int i = 0; i < 25; i++)
			{
				if(!isDone(confettiAnims[i]))
				{
					advanceCursor(actionIcons, confettiAnims[i], false);
					drawSlot(screenGraphics, actionIcons, confettiAnims[i], confettiX[i], confettiY[i], 0);
				}
				else
				{
					resetParticle(i);
				}
			}
		}
		//count the shown value up towards its target
		if(displayedWinnings < firstAmount)
		{
			// Steps by 1 below 30, else by a thirtieth of the target, so the count takes about 30
			// frames. For example, a target of 95 steps by 3 and is clamped on the 32nd frame.
			if(firstAmount < 30)
				displayedWinnings++;
			else
				displayedWinnings += firstAmount / 30;
			if(displayedWinnings > firstAmount)
				displayedWinnings = firstAmount;
		}
		if(redrawCount == 0)
		{
			// Each box is drawn twice, on pass 0 to the current frame and on pass 1 into
			// backBuffer, and only while redrawCount is 0.
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				drawBorderBox(screenGraphics, 29, 70, 180, 40, 0);
				fontRenderer.setPalette(2);
				fontRenderer.drawText(screenGraphics, menuTexts[110], 51, 92, 6);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		moneyFont.drawText(screenGraphics, formatMoney(displayedMoney, true), 149, 92, 6);
		if(displayedMoney < jackpotTotal)
		{
			if(jackpotTotal < 30)
				displayedMoney++;
			else
				displayedMoney += jackpotTotal / 30;
			if(displayedMoney > jackpotTotal)
				displayedMoney = jackpotTotal;
		}
		if(redrawCount == 0)
		{
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				drawBorderBox(screenGraphics, 29, 26, 180, 40, 0);
				fontRenderer.setPalette(2);
				fontRenderer.drawText(screenGraphics, menuTexts[107], 51, 48, 6);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		moneyFont.drawText(screenGraphics, formatMoney(displayedWinnings, true), 149, 48, 6);
		if(redrawCount == 0)
		{
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				fillBackground(screenGraphics, 4, 120, 240, 104, 16777215);
				uiSprites.paintFrame(screenGraphics, 59, 1, 117, 0);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		// A cursor of -1 shows all five slots; otherwise slots up to cursor are shown. winLine
		// needs at least five entries.
		for(int i = 0; i <= (cursor == -1 ? 4 : cursor); i++)
		{
			if(winLine[i] != -1)
			{
				if(cursor != -1 && i == cursor)
				{
					if(offsetX == -15)
						gameOver = true;
					if(gameOver)
					{
						// (i+1)%2*30 puts even slots at y 240 and odd slots at y 210.
						drawFramedIcon(0, winLine[i], offsetX, 210 + (i + 1) % 2 * 30, false);
					}
					else
					{
						drawFramedIcon(1, winLine[i], 25 + i * 40, 210 + (i + 1) % 2 * 30, false);
						// -2 waits on killerBallAnim, and values 0 or above wait on cashBallAnim, before gameOver is
						// set.
						if(winLine[i] == -2)
						{
							if(isDone(killerBallAnim))
								gameOver = true;
						}
						else if(winLine[i] >= 0 && isDone(cashBallAnim))
						{
							gameOver = true;
						}
					}
				}
				else
				{
					drawFramedIcon(2, winLine[i], 25 + i * 40, 210 + (i + 1) % 2 * 30, false);
				}
			}
		}
		drawScrollHint(screenGraphics, 46, 225, 1);
	}

	private static void drawMarker(int value, int x, int y, boolean selected)
	{
		// Moves from the slot position to 74 pixels above and 14 to the right of it.
		y -= 74;
		x += 14;
		fillRect(x - 13 + 5, y, 26, 20, 16777215);
		drawFrame(screenGraphics, x - 13, y, 26, 10);
		String label = "Killer";
		// Negative values show the fixed label instead of a number.
		if(value >= 0)
		{
			String text = lookupLabel((byte) value);
			moneyFont.drawText(screenGraphics, text, x + 5, y + 4, 1);
		}
		else
		{
			fontRenderer.setPalette(11);
			fontRenderer.drawText(screenGraphics, label, x + 7, y + 4, 1);
			fontRenderer.setPalette(0);
		}
		if(selected)
		{
			boxPieces.paintFrame(screenGraphics, 6, x + 5, y + 20, 0);
			return;
		}
		boxPieces.paintFrame(screenGraphics, 7, x + 5, y + 20, 0);
	}

	private static int getPanelHeight(int flags, boolean withText)
	{
		int height = 70;
		if((flags & slotCountMask) == FIVE_SLOTS)
			height = 105;
		// For example, five slots with text give 105 + 49 = 154, and without text 105 + 8 = 113.
		if(withText)
			return height + 37 + 8 + 4;
		return height + 8;
	}

	private static void initIcons()
	{
		setFirstSlot(iconOn, 2);
		setFirstSlot(iconOff, 4);
	}

	private static void updateIcons()
	{
		advanceCursor(ballStands, iconOn, false);
		advanceCursor(ballStands, iconOff, false);
	}

	private static void drawPlayerPanel(int playerIndex, int column, int y, boolean selected, String text, int flags, int[] slotTypes, int[] slotValues, int[] slotStates)
	{
		int height = 70;
		int frame = 57;
		int total = 0;
		// FIVE_SLOTS adds a fifth slot and a taller panel. Slot 4 counts toward the total only there.
		if((flags & slotCountMask) == FIVE_SLOTS)
		{
			height = 105;
			frame = 58;
			if(slotValues[4] >= 0)
				total = GameData.ballValues[slotValues[4]];
		}
		for(int i = 0; i < 4; i++)
		{
			if(slotValues[i] >= 0)
				total += GameData.ballValues[slotValues[i]];
		}
		int color = 16777215;
		if(selected)
			color = 16107847;
		// Unselected panels are grey, which replaces the white default.
		if(!selected)
			color = 7829367;
		screenGraphics.setColor(color);
		screenGraphics.fillRect(4, y + 2, 240, height);
		screenGraphics.setClip(2, y + 2, 98, height);
		characters[playerIndex].drawCharacter(screenGraphics, -10, y + 15, 20, true);
		screenGraphics.setClip(0, 0, 240, 260);
		uiSprites.paintFrame(screenGraphics, frame, 0, y, 0);
		fontRenderer.setPalette(0);
		fontRenderer.drawText(screenGraphics, characters[playerIndex].label, 4, y + 4, 20);
		if((flags & slotCountMask) == FIVE_SLOTS)
		{
			//five slots in two rows
			int slotX = 110;
			int slotY = y + 93;
			for(int i = 0; i < 5; i++)
			{
				drawFramedIcon(slotTypes[i], slotValues[i], slotX, slotY, false);
				slotX += 58;
				if(i == 1)
				{
					slotX = 81;
					slotY = y + 93 + 32;
				}
			}
			int markerX = 110;
			int markerY = y + 93;
			for(int i = 0; i < 5; i++)
			{
				if(slotTypes[i] == 0)
				{
					if((showMarkersMask & flags) != 0)
						drawMarker(slotValues[i], markerX, markerY, i != 4);
					else
						total = -1;
				}
				else if(slotTypes[i] == 1)
				{
					if(slotStates != null)
					{
						if(slotStates[i] == 1)
						{
							ballStands.setPalette(1);
							drawSlot(screenGraphics, ballStands, iconOn, markerX + 18, markerY - 50, 0);
							ballStands.setPalette(0);
						}
						else if(slotStates[i] == 0)
						{
							drawSlot(screenGraphics, ballStands, iconOff, markerX + 18, markerY - 50, 0);
						}
					}
				}
				else if(slotTypes[i] == 2 && slotStates != null)
				{
					if(slotStates[i] == 1)
					{
						ballStands.setPalette(1);
						ballStands.drawAnimationFrame(3, 0, markerX + 18, markerY - 50, 0);
						ballStands.setPalette(0);
					}
					else if(slotStates[i] == 0)
					{
						ballStands.drawAnimationFrame(5, 0, markerX + 18, markerY - 50, 0);
					}
				}
				markerX += 58;
				if(i == 1)
				{
					markerX = 81;
					markerY = y + 93 + 32;
				}
			}
		}
		else
		{
			//four slots in one row
			int slotX = 75;
			int slotY = y + 93;
			for(int i = 0; i < 4; i++)
			{
				drawFramedIcon(slotTypes[i], slotValues[i], slotX, slotY, false);
				slotX += 40;
			}
			int markerX = 75;
			int markerY = y + 93;
			for(int i = 0; i < 4; i++)
			{
				if(slotTypes[i] == 0)
				{
					if((showMarkersMask & flags) != 0)
						drawMarker(slotValues[i], markerX, markerY, i != 3);
					else
						total = -1;
				}
				else if(slotTypes[i] == 1)
				{
					if(slotStates != null)
					{
						if(slotStates[i] == 1)
						{
							ballStands.setPalette(1);
							drawSlot(screenGraphics, ballStands, iconOn, markerX + 18, markerY - 50, 0);
							ballStands.setPalette(0);
						}
						else if(slotStates[i] == 0)
						{
							drawSlot(screenGraphics, ballStands, iconOff, markerX + 18, markerY - 50, 0);
						}
					}
				}
				else if(slotTypes[i] == 2 && slotStates != null)
				{
					if(slotStates[i] == 1)
					{
						ballStands.setPalette(1);
						ballStands.drawAnimationFrame(3, 0, markerX + 18, markerY - 50, 0);
						ballStands.setPalette(0);
					}
					else if(slotStates[i] == 0)
					{
						ballStands.drawAnimationFrame(5, 0, markerX + 18, markerY - 50, 0);
					}
				}
				markerX += 40;
			}
		}
		// On for two frames, off for two.
		if(selected && frameCounter / 2 % 2 == 0)
		{
			//blinking outline around the selected panel
			screenGraphics.setColor(16756224);
			screenGraphics.drawLine(0, y, 240, y);
			screenGraphics.drawLine(0, y, 0, y + height - 3);
			screenGraphics.drawLine(1, y + height - 2, 1, y + height);
			screenGraphics.drawLine(2, y + height + 1, 2, y + height + 1);
			screenGraphics.drawLine(3, y + height + 2, 3, y + height + 2);
			screenGraphics.drawLine(4, y + height + 3, 4, y + height + 3);
			screenGraphics.drawLine(5, y + height + 4, 7, y + height + 4);
			screenGraphics.drawLine(8, y + height + 5, 240, y + height + 5);
		}
		if(total >= 0)
		{
			fontRenderer.drawText(screenGraphics, "^6$" + formatMoney(total, false), 85, y + 4, 24);
		}
		if(text != null)
		{
			short[] lines = fontRenderer.wrapText(text, 215, 0);
			int textHeight = fontRenderer.countLines(text, lines) * fontRenderer.lineHeight() + 10;
			fillRect(15, y + height + 8, 210, textHeight - 2, 16777215);
			drawFrame(screenGraphics, 10, y + height + 8, 210, textHeight - 12);
			if((altBadgeMask & flags) != 0)
				boxPieces.paintFrame(screenGraphics, 8, 38, y + height + 8, 0);
			else
				boxPieces.paintFrame(screenGraphics, 4, 38, y + height + 8 + 1, 2);
			drawWrappedText(screenGraphics, fontRenderer, text, lines, 15, y + height + 8 + 4, 4, !text.equals(bannerText), false);
			renderedMessageId = -1;
		}
	}

	private static void resetRows()
	{
		for(int i = 0; i < 3; i++)
		{
			rowSlideY[i] = -1;
		}
		setFirstSlot(totalMarkerAnim, 0);
		setFirstSlot(downArrowFrames, 1);
		setFirstSlot(upArrowFrames, 0);
	}

    private static void drawPlayerRows(Graphics g, int textMode) {
        advanceCursor(actionIcons, totalMarkerAnim, true);
        advanceCursor(uiSprites, downArrowFrames, true);
        advanceCursor(uiSprites, upArrowFrames, true);
        activeRow = (byte) actorSlot;
        int panelSlots = FOUR_SLOTS;
        if (battleMode != 1)
            panelSlots = FIVE_SLOTS;
        if (redrawCount > 0) {
            // The helpers below draw to screenGraphics, so it is pointed at backBuffer for the
            // match background and label. It must be restored before the background image is blitted.
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            backgroundPalette = 2;
            drawMatchBackground();
            int titleLabelId = 61;
            // Frame 17 uses a taller turn bar offset for the label.
            if (matchStateStack[matchStateIndex] == 17)
                titleLabelId = 65;
            // Frame 12 draws the label even in textMode 3; otherwise textMode 3 skips it.
            if (matchStateStack[matchStateIndex] == 12)
                drawLabel(titleLabelId);
            else if (3 != textMode)
                drawLabel(titleLabelId);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // Decremented on every call, even when already at or below zero. A value of 3 draws the
        // bar on three frames before reaching 0, and the -1 start never draws.
        redrawCount--;
        int[] iconTypes = new int[5];
        int[] slotBalls = new int[5];
        int[] truthStates = new int[5];
        // The colour array reaches drawPlayerPanel only in textMode 3; every other mode passes null.
        if (3 != textMode)
            truthStates = null;
        int firstShownSlot;
        int midShownSlot;
        int lastShownSlot;
        // Picks the columns highlighted in textMode 0 and behind the active row. In the 4-column
        // layout, type and description share one column.
        if (panelSlots == FOUR_SLOTS) {
            if (textMode == 3) {
                for (int i = 0; i < 5; i++)
                    iconTypes[i] = 2;
                firstShownSlot = 0;
                midShownSlot = 3;
                lastShownSlot = 3;
            } else {
                for (int i = 0; i < 5; i++)
                    iconTypes[i] = 0;
                firstShownSlot = 1;
                midShownSlot = 2;
                lastShownSlot = 2;
            }
        } else if (textMode == 3) {
            for (int i = 0; i < 5; i++)
                iconTypes[i] = 2;
            firstShownSlot = 2;
            midShownSlot = 3;
            lastShownSlot = 4;
        } else {
            for (int i = 0; i < 5; i++)
                iconTypes[i] = 0;
            firstShownSlot = 0;
            midShownSlot = 1;
            lastShownSlot = 1;
        }
        // Centres the card on y = 130 by taking half its height above it; textMode 3 overrides
        // this with a fixed 60.
        int panelTopY = 130 - getPanelHeight(panelSlots, true) / 2;
        int maxSumRow = -1;
        int minSumRow = -1;
        if (3 == textMode)
            panelTopY = 60;
        int maxSum = 0;
        // Starting values make the first visible row win both picks. Ties go to the later row for
        // the maximum (>=) and stay with the earlier row for the minimum (<).
        int minSum = 99999999;
        int maxRowBottom = -1;
        int minRowBottom = -1;
        // Counts only rows in play, so rowSlideY is indexed by shown position, not by player
        // slot.
        int visibleIndex = 0;
        for (int i = 0; i < 3; i++) {
            byte rowPlayer = GameData.slotOrder[i];
            if (!characters[rowPlayer].inPlay)
                continue;
            if (panelSlots == FOUR_SLOTS) {
                slotBalls[1] = characters[rowPlayer].roundOneBalls[1];
                slotBalls[2] = characters[rowPlayer].roundOneBalls[2];
                if (truthStates != null) {
                    truthStates[1] = 3;
                    truthStates[2] = 3;
                    if (characters[rowPlayer].roundOneBalls[0] == characters[rowPlayer].roundOneClaims[0])
                        truthStates[0] = 1;
                    else
                        truthStates[0] = 0;
                    if (characters[rowPlayer].roundOneBalls[3] == characters[rowPlayer].roundOneClaims[3])
                        truthStates[3] = 1;
                    else
                        truthStates[3] = 0;
                }
                if (textMode != 1 && textMode != 3) {
                    slotBalls[0] = characters[rowPlayer].roundOneClaims[0];
                    slotBalls[3] = characters[rowPlayer].roundOneClaims[3];
                } else {
                    slotBalls[0] = characters[rowPlayer].roundOneBalls[0];
                    slotBalls[3] = characters[rowPlayer].roundOneBalls[3];
                }
            } else {
                slotBalls[0] = characters[rowPlayer].roundTwoBalls[1];
                slotBalls[1] = characters[rowPlayer].roundTwoBalls[2];
                if (truthStates != null) {
                    truthStates[0] = 3;
                    truthStates[1] = 3;
                    if (characters[rowPlayer].roundTwoBalls[0] == characters[rowPlayer].roundTwoClaims[0])
                        truthStates[2] = 1;
                    else
                        truthStates[2] = 0;
                    if (characters[rowPlayer].roundTwoBalls[3] == characters[rowPlayer].roundTwoClaims[3])
                        truthStates[3] = 1;
                    else
                        truthStates[3] = 0;
                    if (characters[rowPlayer].roundTwoBalls[4] == characters[rowPlayer].roundTwoClaims[4])
                        truthStates[4] = 1;
                    else
                        truthStates[4] = 0;
                }
                if (textMode != 1 && textMode != 3) {
                    slotBalls[2] = characters[rowPlayer].roundTwoClaims[0];
                    slotBalls[3] = characters[rowPlayer].roundTwoClaims[3];
                    slotBalls[4] = characters[rowPlayer].roundTwoClaims[4];
                } else {
                    slotBalls[2] = characters[rowPlayer].roundTwoBalls[0];
                    slotBalls[3] = characters[rowPlayer].roundTwoBalls[3];
                    slotBalls[4] = characters[rowPlayer].roundTwoBalls[4];
                }
            }
            int panelFlags = panelSlots;
            if (textMode == 1) {
                for (int x = 0; x < 5; x++)
                    iconTypes[x] = 2;
            } else if (textMode == 0) {
                for (int x = 0; x < 5; x++)
                    iconTypes[x] = 0;
                iconTypes[firstShownSlot] = 2;
                iconTypes[midShownSlot] = 2;
                iconTypes[lastShownSlot] = 2;
                // The marker and badge bits sit above the column count. With 4 columns this
                // passes 4 | 16 | 32 = 52 to getPanelHeight.
                panelFlags = panelFlags | showMarkersMask | altBadgeMask;
            } else {
                if (activeRow > i) {
                    iconTypes[firstShownSlot] = 2;
                    iconTypes[midShownSlot] = 2;
                    iconTypes[lastShownSlot] = 2;
                    panelFlags |= showMarkersMask;
                } else if (activeRow == i) {
                    iconTypes[firstShownSlot] = 1;
                    iconTypes[midShownSlot] = 1;
                    iconTypes[lastShownSlot] = 1;
                    // The active row gets the confirm bit only once 700 ms have passed since
                    // stepStartTime.
                    if (System.currentTimeMillis() - stepStartTime > 700L)
                        panelFlags |= showMarkersMask;
                } else {
                    iconTypes[firstShownSlot] = 0;
                    iconTypes[midShownSlot] = 0;
                    iconTypes[lastShownSlot] = 0;
                }
            }
            // Each row slides toward its target y by at most 45 px per frame.
            int slideTargetY = panelTopY;
            int slideY;
            // -1 marks a row with no position yet; it snaps straight to its target. From 200
            // toward 130 a row goes 155, then 130.
            if (rowSlideY[visibleIndex] == -1) {
                slideY = slideTargetY;
                rowSlideY[visibleIndex] = slideTargetY;
            } else {
                if (rowSlideY[visibleIndex] > slideTargetY) {
                    rowSlideY[visibleIndex] -= 45;
                    if (rowSlideY[visibleIndex] < slideTargetY)
                        rowSlideY[visibleIndex] = slideTargetY;
                } else if (rowSlideY[visibleIndex] < slideTargetY) {
                    rowSlideY[visibleIndex] += 45;
                    if (rowSlideY[visibleIndex] > slideTargetY)
                        rowSlideY[visibleIndex] = slideTargetY;
                }
                slideY = rowSlideY[visibleIndex];
            }
            int rowY = slideY;
            rowSlots[rowSlotCursor] = rowY;
            // Wraps at 3 in battleMode 1 and at 2 otherwise, so only the first two rowSlots are
            // written in the other mode.
            rowSlotCursor = (rowSlotCursor + 1) % (battleMode == 1 ? 3 : 2);
            // Only the active row draws a panel; other rows still update positions and sum picks.
            if (activeRow == i) {
                String message = null;
                if (3 != textMode && 1 != textMode) {
                    if (0 == textMode)
                        message = expandTemplate(characters[rowPlayer].speechId);
                    else
                        message = expandTemplate(messageId);
                }
                // The message is shown only once the row has stopped sliding.
                if (message == null || rowY == slideTargetY)
                    drawPlayerPanel(rowPlayer, 0, rowY, true, message, panelFlags, iconTypes, slotBalls, truthStates);
                else
                    drawPlayerPanel(rowPlayer, 0, rowY, true, null, panelFlags, iconTypes, slotBalls, truthStates);
            }
            int sum = 0;
            // Negative entries add nothing; all others index GameData.ballValues. Every summed column
            // is reassigned for each row, so no value carries over.
            for (int x = 0; x < panelSlots; x++)
                if (slotBalls[x] >= 0)
                    sum += GameData.ballValues[slotBalls[x]];
            if (sum >= maxSum) {
                maxRowBottom = rowY + getPanelHeight(panelFlags, false);
                maxSum = sum;
                maxSumRow = i;
            }
            if (sum < minSum) {
                minRowBottom = rowY + getPanelHeight(panelFlags, false);
                minSum = sum;
                minSumRow = i;
            }
            visibleIndex++;
        }
        if (0 == textMode) {
            int markerFrame = totalMarkerAnim[1] & 0xff;
            // Markers appear only when the highest or lowest sum row is the active one, 45 px
            // above that card's bottom.
            if (maxSumRow == activeRow)
                actionIcons.drawAnimationFrame(screenGraphics, 0, markerFrame, 40, maxRowBottom - 45, 0);
            if (minSumRow == activeRow)
                actionIcons.drawAnimationFrame(screenGraphics, 1, markerFrame, 40, minRowBottom - 45, 0);
            drawSlot(g, uiSprites, upArrowFrames, 120, panelTopY - 12, 0);
            drawSlot(g, uiSprites, downArrowFrames, 120, panelTopY + getPanelHeight(panelSlots, true), 0);
            upArrowY = panelTopY - 12;
            downArrowY = panelTopY + getPanelHeight(panelSlots, true);
        }
    }

    private static void advanceTick() {
        // matchStep is a byte and wraps from 127 to -128.
        matchStep++;
    }

    private static void drawIcon(int type, int which, int x, int y, boolean small) {
        drawIconFrame(type, which, x, y, small, 0, 0);
    }

    /**
     * card is ignored: the large variant is always drawn with frame offset 19 and clip 9.
     */
    static void drawFramedIcon(int type, int which, int x, int y, boolean card) {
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
                    ballSprites.paintFrame(screenGraphics, frameOff, x, y - 22, 0);
                    break;
                }
                ballSprites.paintFrame(screenGraphics, frameOff + 1, x, y - 22, 0);
                break;
            case 1:
                if (which > -1) {
                    advanceCursor(ballSprites, cashBallAnim, false);
                    // Sound 27 starts on the frame where slot 1 reads 1 and slot 2 reads 0.
                    if ((cashBallAnim[1] & 0xff) == 1 && (cashBallAnim[2] & 0xff) == 0)
                        startSound(27, false);
                    if (isDone(cashBallAnim)) {
                        ballSprites.paintFrame(screenGraphics, frameOff + 15, x, y - 22, 0);
                        s = lookupLabel((byte) which);
                        moneyFont.drawText(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                        // bannerVisible limits advanceTick to one call, and only while frame 7 is
                        // on top, until it is cleared.
                        if (!bannerVisible) {
                            if (matchStateStack[matchStateIndex] == 7)
                                advanceTick();
                            bannerVisible = true;
                        }
                    } else {
                        drawSlotShifted(screenGraphics, ballSprites, cashBallAnim, x, y - 22, 0, frameClip);
                        // While the animation runs, the caption appears once slot 1 reaches 4.
                        if ((cashBallAnim[1] & 0xff) == 4) {
                            s = lookupLabel((byte) which);
                            moneyFont.drawText(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                        }
                    }
                } else {
                    advanceCursor(ballSprites, killerBallAnim, false);
                    if ((killerBallAnim[1] & 0xff) == 1 && (killerBallAnim[2] & 0xff) == 0)
                        startSound(27, false);
                    if (isDone(killerBallAnim)) {
                        ballSprites.paintFrame(screenGraphics, frameOff + 10, x, y - 22, 0);
                        if (!bannerVisible) {
                            if (matchStateStack[matchStateIndex] == 7)
                                advanceTick();
                            bannerVisible = true;
                        }
                    } else
                        drawSlotShifted(screenGraphics, ballSprites, killerBallAnim, x, y - 22, 0, frameClip);
                }
                break;
            case 2:
                if (which > -1) {
                    ballSprites.paintFrame(screenGraphics, frameOff + 15, x, y - 22, 0);
                    s = lookupLabel((byte) which);
                    moneyFont.drawText(screenGraphics, s, x + 22 + 3 - 5, y - 8 - 67, 1);
                    break;
                }
                ballSprites.paintFrame(screenGraphics, frameOff + 10, x, y - 22, 0);
                break;
            case 3:
                if (small) {
                    ballSprites.paintFrame(screenGraphics, frameOff + 17, x, y - 22, 0);
                    break;
                }
                ballSprites.paintFrame(screenGraphics, frameOff + 18, x, y - 22, 0);
                break;
            case 4:
                if (small) {
                    advanceCursor(ballSprites, cashBallAnim, false);
                    drawSlotShifted(screenGraphics, ballSprites, cashBallAnim, x, y - 22, 0, frameClip);
                    break;
                }
                ballSprites.paintFrame(screenGraphics, frameOff + 16, x, y - 22, 0);
                break;
            case 5:
                if (small) {
                    advanceCursor(ballSprites, killerBallAnim, false);
                    drawSlotShifted(screenGraphics, ballSprites, killerBallAnim, x, y - 22, 0, frameClip);
                    break;
                }
                ballSprites.paintFrame(screenGraphics, frameOff + 11, x, y - 22, 0);
                break;
        }
        return;
    }

    private static void drawMatchBackground() {
        // dirty selects matchBackgroundAlt over matchBackground; both draw frame 0 at (120, 260) in
        // palette backgroundPalette.
        if (dirty) {
            matchBackgroundAlt.setPalette(backgroundPalette);
            matchBackgroundAlt.paintFrame(screenGraphics, 0, 120, 260, 0);
        } else {
            matchBackground.setPalette(backgroundPalette);
            matchBackground.paintFrame(screenGraphics, 0, 120, 260, 0);
        }
    }

    static void drawWrappedText(Graphics g, BarRenderer font, String s, short[] widths, int x, int y, int top,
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
            // Records which message the image holds, so drawMessageBox can tell when it must be
            // re-rendered.
            renderedMessageId = messageId;
            GameCanvas.bannerText = s;
            bannerGraphics.setColor(0xffffff);
            bannerGraphics.fillRect(0, 0, 215, 56);
            BarRenderer.setGraphics(bannerGraphics);
            font.drawWrapped(s, widths, 0, 0, 0, -1, top, false);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int numLines = font.countLines(s, widths);
        // The clip limits the blit to the wrapped lines plus one pixel, and is 204 wide when
        // wrapping, else 215.
        g.setClip(x, y, wrap ? 204 : 215, font.lineHeight() * numLines + 1);
        g.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        BarRenderer.setGraphics(pGr);
    }

    private static void drawMessageBox(int boxOffset) {
        // A new frame on top of the sequence restarts the box's opening animation.
        if (matchStateStack[matchStateIndex] != lastFrameIndex) {
            lastFrameIndex = matchStateStack[matchStateIndex];
            bannerProgress = 0;
        }
        // A message change restarts hostSprite's animation cursor. Some animations restart only once
        // their current run is done; others restart at once.
        if (messageId != renderedMessageId) {
            SpriteFrame sf = hostSprite;
            sf.hasLied = true;
            switch (sf.animCursor[0]) {
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (isDone(sf.animCursor))
                        setFirstSlot(sf.animCursor, 6);
                    break;
                case 5:
                case 6:
                case 7:
                    setFirstSlot(sf.animCursor, 6);
                    break;
                case 0:
                case 1:
                case 8:
                case 9:
                    setFirstSlot(sf.animCursor, 8);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    if (isDone(sf.animCursor))
                        setFirstSlot(sf.animCursor, 8);
                    break;
            }
        }
        // Checked after the restart above, so switching the message to -1 still restarts the
        // sprite before the box is hidden, once: renderedMessageId then records the hidden message.
        if (messageId == -1) {
            renderedMessageId = -1;
            return;
        }
        String s = null;
        s = expandTemplate(messageId);
        short[] widths = null;
        // With showContinueArrow set, widths are measured as if " 2" followed the text, while the line
        // count below uses the text alone.
        if (showContinueArrow)
            widths = messageFont.wrapText(s + " 2", 204, 0);
        else
            widths = messageFont.wrapText(s, 204, 0);
        int numLines = messageFont.countLines(s, widths);
        int lineH = messageFont.lineHeight();
        int boxH = lineH * numLines;
        int boxLeft = 10;
        // The box bottom stays at 53 + boxOffset and grows upward. Two lines at 14 px give boxH 28
        // and boxTop 25 with no offset.
        int boxTop = 53 - boxH + boxOffset;
        // The box grows open in steps of 20 percent before the text is drawn.
        if (bannerProgress < 100 && (bannerProgress += 20) < 100) {
            int closedPercent = 100 - bannerProgress;
            int openX = 10 + closedPercent * 204 / 200;
            int openWidth = 204 * bannerProgress / 100;
            int openY = boxTop + boxH * closedPercent / 100;
            int openHeight = boxH * bannerProgress / 100;
            fillRect(openX + 8, openY, openWidth, openHeight + 10, 0xffffff);
            drawFrame(screenGraphics, openX, openY - 1, openWidth, openHeight);
        } else {
            fillRect(18, boxTop, 204, boxH + 10, 0xffffff);
            drawFrame(screenGraphics, boxLeft, boxTop - 1, 204, boxH);
            if (showBoxBadge) {
                int badgeFrame = -1;
                switch (activeRow) {
                    case 0:
                    case 1:
                    case 4:
                        badgeFrame = 4;
                        break;
                    case 2:
                    case 5:
                    case 6:
                        badgeFrame = 5;
                        break;
                }
                // badgeX is the badge's x position. Default 115; row 2 gives 100, row 5
                // gives 80, row 6 gives 130, row 4 gives 160. Row 3 gets no badge because badgeFrame
                // stays -1.
                int badgeX = 115;
                boolean nLeft = activeRow == 2 || activeRow == 5;
                boolean nRight = activeRow == 6;
                boolean nUp = activeRow == 4;
                if (nLeft)
                    badgeX = 100;
                else if (nRight)
                    badgeX = 130;
                else if (nUp)
                    badgeX = 160;
                if (activeRow == 5)
                    badgeX -= 20;
                if (badgeFrame >= 0)
                    boxPieces.paintFrame(screenGraphics, badgeFrame, badgeX, boxTop + 9 + boxH, 0);
            }
            // A forced redraw is needed when no image exists yet, because drawWrappedText blits
            // bannerImage without rendering it when force is false.
            boolean forceRedraw = messageId != renderedMessageId || bannerImage == null;
            drawWrappedText(screenGraphics, messageFont, s, widths, 18, boxTop + 5, 20, forceRedraw, true);
            if (showContinueArrow) {
                advanceCursor(continueMark, continueArrowAnim, true);
                drawSlot(screenGraphics, continueMark, continueArrowAnim, 215, boxTop + 5 - 2 + boxH, 0);
            }
        }
    }

    private static boolean canPause() {
        // && binds tighter than ||. With state 9, frame 23 and splitStealPlayed set, the result is true
        // whatever autoAdvance and titleCardDone hold.
        if (autoAdvance && stateStack[stateIndex] == 9 && matchStateStack[matchStateIndex] != 13 && matchStateStack[matchStateIndex] != 26
                && matchStateStack[matchStateIndex] != 25 && matchStateStack[matchStateIndex] != 1 && matchStateStack[matchStateIndex] != 27
                && (!titleCardDone || animating)
                || stateStack[stateIndex] == 9 && matchStateStack[matchStateIndex] == 23 && splitStealPlayed)
            return true;
        return false;
    }
    private static int viewOffsetX = 0;
    private static int viewOffsetY = 0;
    private static String[] messageLines;
    private static int turnCount = 0;
    private static int roundCount = 0;

    // Runs one event for a screen state: 0 enter, 1 update, 2 paint, 3 exit.
    private static void handleMatchState(int state, int event) {
        // lastDrawnSubState remembers the state painted last time. The first paint after any state change
        // therefore rebuilds the back-buffer layer once, even if the new state's enter never set
        // redrawCount.
        if (event == 2 && lastDrawnSubState != state) {
            redrawCount = 1;
            lastDrawnSubState = state;
        }
        switch (state) {
            case 0:
                if (event == 1) {
                    // This is the usual state switch. Key state is cleared first. The old state's
                    // exit runs while it is still matchStateStack[matchStateIndex], then the top entry is
                    // replaced, then the new state's enter runs. The enter runs inside this
                    // update, so most call sites return straight after.
                    clearKeyState();
                    handleMatchState(matchStateStack[matchStateIndex], 3);
                    matchStateStack[matchStateIndex] = 2;
                    handleMatchState(2, 0);
                    return;
                }
                if (event == 0) {
                    GameData.resetRound();
                    GameData.startRound(1);
                    GameData.shuffleBalls();
                    GameData.dealRoundOne();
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
                    // Only a positive redrawCount rebuilds the static layer through backBuffer.
                    // Every frame then starts from the backgroundImage blit, and redrawCount is
                    // decremented after it.
                    if (redrawCount > 0) {
                        // screenGraphics is swapped for backBuffer because helpers such as
                        // drawMatchBackground take no Graphics argument; the swap is how they are pointed
                        // at the buffer. savedGraphics must be put back before anything else
                        // paints to the screen.
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
                        drawBorderBox(screenGraphics, 6, 53, 228, 141, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMenuItems(screenGraphics, 28, 51, 184, 130);
                    drawMessages(42, -1);
                    return;
                }
                if (event == 0) {
                    setScreen(3);
                    // soundPauseStep is 0 only until the first entry here sets it to 5. While it
                    // stays 5, later entries skip the pause.
                    if (soundPauseStep == 0) {
                        pauseActiveSound();
                    }
                    soundPauseStep = 5;
                    return;
                }
                if (event == 3) {
                    backBuffer2 = null;
                    pauseRequested = false;
                    resumeQueuedSound();
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    // Once sound 21 is no longer playing, it is stopped and sound 1 is started in its
                    // place. soundPlayers[21] is only read when soundEnabled is set and 21 is the
                    // active sound.
                    if (soundEnabled && activeSoundId == 21 && soundPlayers[21].getState() != Player.STARTED) {
                        stopActiveSound();
                        startSound(1, false);
                    }
                    // After 900 ms, isPaused is raised once. Enter clears it and stamps
                    // stepStartTime.
                    if (System.currentTimeMillis() - stepStartTime > 900L && !isPaused) {
                        isPaused = true;
                    }
                    if (isKeyPressed(196640)) {
                        redrawCount = 1;
                        // Enter sets messageId to 129, so the second press, from 130 to 131, moves
                        // on to state 4.
                        if (++messageId > 130) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 4;
                            handleMatchState(4, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    isPaused = false;
                    dirty = true;
                    activeRow = 4;
                    showBoxBadge = true;
                    setFirstSlot(hostSprite.animCursor, 12);
                    stepStartTime = System.currentTimeMillis();
                    setFirstSlot(continueArrowAnim, 0);
                    messageId = 129;
                    showContinueArrow = true;
                    startSound(21, true);
                    return;
                }
                return;
            case 4:
                if (event == 1) {
                    // titleCardDone is set when the state 26 overlay pops. While it holds and animating
                    // is false, this state only runs updateTitleCardExit and ignores the dialogue keys.
                    if (battleMode > 1 && titleCardDone && !animating) {
                        updateTitleCardExit();
                        return;
                    }
                    if (isKeyPressed(196640)) {
                        if (battleMode != 3) {
                            messageId++;
                        }
                        // battleMode 1 enters at message 131 and leaves after one press.
                        // battleMode 2 enters at 215 and leaves after two. messageId is only
                        // advanced outside battleMode 3.
                        if (messageId > 131 && battleMode == 1 || messageId > 216 && battleMode == 2) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 5;
                            handleMatchState(5, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, false);
                    drawMessages(45, 48);
                    if (battleMode > 1 && titleCardDone && !animating) {
                        drawTitleCardExit();
                    }
                    return;
                }
                if (event == 0) {
                    if (battleMode == 1) {
                        messageId = 131;
                    } else {
                        showContinueArrow = true;
                        messageId = 215;
                    }
                    dirty = true;
                    actorIndex = 0;
                    activeRow = 4;
                    setFirstSlot(hostSprite.animCursor, 4);
                    return;
                }
                if (event == 3) {
                    isPaused = false;
                    titleCardDone = false;
                    animating = false;
                    return;
                }
                return;
            case 5:
                if (event == 1) {
                    if (matchStep != 0) {
                        advanceCursor(hostSprite.imageSet, hostSprite.animCursor, isPaused);
                    }
                    advanceCursor(ballMachine, ballMachineAnim, true);
                    advanceCursor(machineOverlay, machineOverlayAnim, true);
                    if (isDone(bufF) && battleMode == 1) {
                        resetCursor(bufF);
                        GameData.random(8);
                        GameData.random(8);
                    }
                    // Every second frame while matchStep > 1, the cell position steps back from (X 9,
                    // Y 4), set on enter. Four steps bring cursorRow to 0 and nine more bring
                    // scrollRow to 0, about 26 frames in all.
                    if (frameCounter % 2 == 0 && matchStep > 1) {
                        if (--cursorRow < 0) {
                            cursorRow = 0;
                            scrollRow--;
                        }
                        if (scrollRow < 0) {
                            scrollRow = 0;
                            cursorRow = 0;
                        }
                    }
                    switch (matchStep) {
                        case 4:
                            if (turnCount < 300) {
                                turnCount += 20;
                                break;
                            }
                            turnCount = 300;
                            break;
                        default:
                            break;
                    }
                    // In battleMode 1 the presses take matchStep from 0 to 2 (case 1 adds one more),
                    // then 2 to 4 (case 3 falls into 4), then 4 to 5, which leaves for state 6. In
                    // battleMode 2 it goes 0 to 1, then 1 to 2, which leaves.
                    if (isKeyPressed(196640)) {
                        matchStep++;
                        redrawCount = 1;
                        switch (matchStep) {
                            case 0:
                                showBoxBadge = false;
                                hostSpriteX = 180;
                                break;
                            case 1:
                                messageId++;
                                if (battleMode == 1) {
                                    showBoxBadge = true;
                                    setFirstSlot(hostSprite.animCursor, 3);
                                    isPaused = false;
                                    dirty = true;
                                    turnCount = 300;
                                    matchStep++;
                                    break;
                                }
                                startSound(-1, false);
                                break;
                            case 3:
                                matchStep++;
                                // falls through
                            case 4:
                                startSound(-1, false);
                                messageId = 136;
                                break;
                            case 6:
                                matchStep++;
                                break;
                            default:
                                break;
                        }
                        if (matchStep > 4 && battleMode == 1) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 6;
                            handleMatchState(6, 0);
                            return;
                        }
                        if (matchStep > 1 && battleMode == 2) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 6;
                            handleMatchState(6, 0);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    switch (matchStep) {
                        case 0:
                            if (redrawCount > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                ballMachine.paintFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawCount--;
                            drawSlot(screenGraphics, ballMachine, ballMachineAnim, 120, 130, 0);
                            drawSlot(screenGraphics, machineOverlay, machineOverlayAnim, 120, 130, 0);
                            if (battleMode != 1 && !isDone(machineBallsAnim)) {
                                drawSlot(screenGraphics, ballSprites, machineBallsAnim, 120, 130, 0);
                                advanceCursor(ballSprites, machineBallsAnim, true);
                            }
                            break;
                        case 1:
                            if (battleMode == 1) {
                                if (redrawCount > 0) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                    drawMatchBackground();
                                    screenGraphics = savedGraphics;
                                }
                                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                                redrawCount--;
                                drawSlot(screenGraphics, hostSprite.imageSet, hostSprite.animCursor, hostSpriteX, 130, 0);
                                break;
                            }
                            if (redrawCount > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                ballMachine.paintFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawCount--;
                            drawSlot(screenGraphics, ballMachine, ballMachineAnim, 120, 130, 0);
                            drawSlot(screenGraphics, machineOverlay, machineOverlayAnim, 120, 130, 0);
                            if (!isDone(machineBallsAnim)) {
                                drawSlot(screenGraphics, ballSprites, machineBallsAnim, 120, 130, 0);
                                advanceCursor(ballSprites, machineBallsAnim, true);
                            }
                            break;
                        case 2:
                        case 3:
                            if (redrawCount > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawMatchBackground();
                                drawBoardFrame(true);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawCount--;
                            activeRow = 6;
                            drawCells(true);
                            drawSlot(screenGraphics, hostSprite.imageSet, hostSprite.animCursor, hostSpriteX, 130, 0);
                            break;
                        case 4:
                            if (redrawCount > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                ballMachine.paintFrame(screenGraphics, 28, 120, 130, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawCount--;
                            drawSlot(screenGraphics, ballMachine, ballMachineAnim, 120, 130, 0);
                            drawSlot(screenGraphics, machineOverlay, machineOverlayAnim, 120, 130, 0);
                            if (!isDone(machineBallsAnim)) {
                                drawSlot(screenGraphics, ballSprites, machineBallsAnim, 120, 130, 0);
                                advanceCursor(ballSprites, machineBallsAnim, true);
                            }
                            break;
                        default:
                            break;
                    }
                    drawMessageBox(0);
                    activeRow = -1;
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    redrawCount = 1;
                    GameData.resetTurn();
                    cursorRow = 4;
                    scrollRow = 9;
                    dirty = false;
                    showBoxBadge = false;
                    isPaused = true;
                    backgroundPalette = 2;
                    hostSpriteX = 180;
                    if (battleMode == 1) {
                        messageId = 132;
                        showContinueArrow = true;
                    } else {
                        messageId = 217;
                        showContinueArrow = true;
                    }
                    setFirstSlot(bufF, 0);
                    actorIndex = 0;
                    matchStep = 0;
                    activeRow = 4;
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    if (battleMode == 1) {
                        setFirstSlot(machineBallsAnim, 19);
                    } else {
                        setFirstSlot(machineBallsAnim, 20);
                    }
                    setFirstSlot(hostSprite.animCursor, 4);
                    stepStartTime = System.currentTimeMillis();
                    startSound(-1, true);
                    startSound(2, true);
                    return;
                }
                if (event == 3) {
                    backgroundPalette = 0;
                    setFirstSlot(hostSprite.animCursor, 0);
                    animating = false;
                    startSound(5, true);
                    return;
                }
                return;
            case 6:
                if (event == 1) {
                    if (battleMode == 1 && titleCardDone && !animating) {
                        updateTitleCardExit();
                        return;
                    }
                    // Once past message 139, the sprite switches to animation 3 when 900 ms have
                    // passed since stepStartTime. isPaused keeps this from repeating.
                    if (messageId > 139 && currentTime - stepStartTime > 900L && !isPaused) {
                        setFirstSlot(hostSprite.animCursor, 3);
                        stepStartTime = currentTime;
                        activeRow = 6;
                        isPaused = true;
                    }
                    // While matchStep is 1, key input waits until shownBallCount reaches 2 in battleMode 1,
                    // or 3 in any other mode.
                    if (matchStep == 1 && (shownBallCount < 2 || shownBallCount < 3 && battleMode != 1)) {
                        return;
                    }
                    if (isKeyPressed(196640)) {
                        if (battleMode == 1 && dirty && ++messageId > 139) {
                            setFirstSlot(hostSprite.animCursor, 3);
                            activeRow = 6;
                            stepStartTime = currentTime;
                            refreshFrame();
                            dirty = false;
                            // This pushes overlay state 26 without running this state's exit. The
                            // current state stays underneath with its variables intact and resumes
                            // when 26 pops itself. battleMode is left at 1 on this path, so the
                            // overlay shows roundTitles frame 0.
                            matchStateIndex++;
                            matchStateStack[matchStateIndex] = 26;
                            handleMatchState(26, 0);
                        }
                        if (!dirty) {
                            matchStep++;
                        }
                        if (messageId == 140 && matchStep > 1) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 9;
                            handleMatchState(9, 0);
                            return;
                        }
                    } else if (messageId > 139 && dirty) {
                        dirty = false;
                        showContinueArrow = false;
                        matchStep++;
                        messageId = 140;
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        backgroundPalette = 3;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    if (messageId > 139) {
                        activeRow = 6;
                        // redrawCount is 0 here only in the paint that just rebuilt the back
                        // buffer: it was 1 above and was decremented after the blit. So these
                        // overlays are drawn on screen and copied into the buffer once, and on
                        // later frames they come back with the backgroundImage blit.
                        if (redrawCount == 0) {
                            // Pass 0 draws on screen, pass 1 into the back buffer
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                fillBackground(screenGraphics, 0, 0, 240, 260, 0);
                                drawLabel(66);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        if (redrawCount == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                if (isPaused && currentTime - stepStartTime > 900L) {
                                    hostSprite.drawImage(screenGraphics, 180, 130, true);
                                } else {
                                    hostSprite.drawSprite(screenGraphics, 180, 130, 0, true);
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
                                hostSprite.drawImage(screenGraphics, 180, 130, true);
                            } else {
                                hostSprite.drawSprite(screenGraphics, 180, 130, 0, true);
                            }
                            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        if (matchStep == 0) {
                            showContinueArrow = false;
                            drawSlotRow(false, false);
                        } else if (matchStep == 1) {
                            drawSlotRow(true, true);
                        } else if (matchStep > 1) {
                            drawSlotRow(true, false);
                        } else if (matchStep < 0) {
                            showContinueArrow = false;
                            drawSlotRow(false, false);
                        }
                    } else {
                        hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                        if (messageId < 147) {
                            showContinueArrow = true;
                        } else {
                            showContinueArrow = false;
                        }
                    }
                    drawMessageBox(0);
                    if (redrawCount == 0) {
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
                    if (matchStep != 1 || shownBallCount >= 2 && (shownBallCount >= 3 || battleMode == 1)) {
                        drawMessages(45, -1);
                    }
                    if (battleMode == 1 && titleCardDone && !animating) {
                        drawTitleCardExit();
                    }
                    return;
                }
                if (event == 0) {
                    stepStartTime = currentTime;
                    if (titleCardDone) {
                        return;
                    }
                    if (battleMode == 1) {
                        messageId = 137;
                        showBoxBadge = true;
                        setFirstSlot(hostSprite.animCursor, 1);
                        activeRow = 4;
                    } else {
                        dirty = false;
                        showBoxBadge = true;
                        messageId = 140;
                        setFirstSlot(hostSprite.animCursor, 3);
                        activeRow = 6;
                    }
                    // matchStep starts at -1 in battleMode 1 and at 0 in battleMode 2.
                    matchStep = -1;
                    if (battleMode == 2) {
                        matchStep++;
                    }
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    GameData.prepareTurn();
                    startSound(3, true);
                    return;
                }
                if (event == 3) {
                    actorIndex = -1;
                    actorSlot = -1;
                    flagB = 0;
                    dirty = true;
                    showContinueArrow = true;
                    showBoxBadge = true;
                    return;
                }
                return;
            case 9:
                if (event == 1) {
                    showBoxBadge = true;
                    activeRow = 4;
                    // Enter clears isPaused, so the first update resets messageId to 141 once. The
                    // next press, from 141 to 142, moves to state 12.
                    if (!isPaused) {
                        messageId = 141;
                        dirty = true;
                        isPaused = true;
                    }
                    if (isKeyPressed(196640) && ++messageId > 141) {
                        stepStartTime = System.currentTimeMillis();
                        claimsStarted = false;
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 12;
                        handleMatchState(12, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    stepStartTime = System.currentTimeMillis();
                    dirty = true;
                    showContinueArrow = false;
                    isPaused = false;
                    showBoxBadge = true;
                    activeRow = 4;
                    messageId = 141;
                    titleText = characters[3].occupation;
                    setFirstSlot(hostSprite.animCursor, 13);
                    titleCardDone = false;
                    animating = false;
                    startSound(22, true);
                    return;
                }
                if (event == 3) {
                    actorSlot = -1;
                    flagB = 1;
                    return;
                }
                return;
            case 11:
                if (event == 1) {
                    if (isKeyPressed(196640)) {
                        if (battleMode != 3) {
                            messageId++;
                        }
                        // Enter sets 141 and the press normally increments it, so this holds when
                        // battleMode 3 skipped the increment.
                        if (messageId == 141) {
                            stepStartTime = System.currentTimeMillis();
                        }
                        claimsStarted = false;
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 12;
                        handleMatchState(12, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    isPaused = false;
                    activeRow = 4;
                    setFirstSlot(hostSprite.animCursor, 0);
                    resetCursor(unusedSprite.animCursor);
                    setFirstSlot(hostSprite.extraData, 7);
                    messageId = 141;
                    stepStartTime = System.currentTimeMillis();
                    return;
                }
                if (event == 3) {
                    actorSlot = -1;
                    flagB = 0;
                    GameData.comboCount = 0;
                    actorIndex = 0;
                    dirty = true;
                    bannerVisible = true;
                    stepStartTime = System.currentTimeMillis();
                    return;
                }
                return;
            case 12:
                if (event == 1) {
                    if (actorIndex < 3) {
                        advanceCursor(characters[actorIndex].bodySprite, characters[actorIndex].animCursor, true);
                    }
                    if (isKeyPressed(196640)) {
                        claimsStarted = true;
                        stepStartTime = System.currentTimeMillis();
                        if (actorSlot == 2) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 13;
                            handleMatchState(13, 0);
                        } else {
                            // A press with slots still left re-enters this state to show the next
                            // character. This state has no exit case, so only its enter runs.
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 12;
                            handleMatchState(12, 0);
                        }
                    }
                    activeRow = (byte) actorSlot;
                    return;
                }
                if (event == 2) {
                    drawPlayerRows(screenGraphics, 2);
                    drawMessages(47, 48);
                    playPendingSound();
                    return;
                }
                if (event == 0) {
                    // States 9 and 11 clear claimsStarted before entering here, and this state's own
                    // key handling sets it. So resetRows runs on the first entry, not on each
                    // re-entry for the next character.
                    if (!claimsStarted) {
                        resetRows();
                    }
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    showBoxBadge = true;
                    // actorSlot advances by one per entry. A hidden character is skipped, but at
                    // most one in a row.
                    if (++actorSlot <= 2) {
                        actorIndex = GameData.slotOrder[actorSlot];
                    }
                    if (!characters[actorIndex].inPlay && ++actorSlot <= 2) {
                        actorIndex = GameData.slotOrder[actorSlot];
                    }
                    backgroundPalette = 0;
                    matchStep = 0;
                    if (battleMode == 1) {
                        messageId = 75 + GameData.random(5);
                    } else {
                        messageId = 85 + GameData.random(5);
                    }
                    activeRow = 0;
                    // Past the third slot, or on reaching character 3, the enter hands over to
                    // state 13 from inside itself and returns at once.
                    if (actorSlot > 2) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 13;
                        handleMatchState(13, 0);
                        return;
                    }
                    if (actorIndex == 3) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 13;
                        handleMatchState(13, 0);
                        return;
                    }
                    if (battleMode == 1) {
                        GameData.claimRoundOne();
                    } else {
                        GameData.claimRoundTwo();
                    }
                    // missing counts values that do not exist, each stored as -2 in firstAmount, secondAmount or
                    // thirdAmount. battleMode 2 reads roundTwoClaims entries 0, 4 and 3; battleMode 1
                    // reads roundOneClaims entries 0 and 3.
                    int missing = 0;
                    if ((battleMode == 2 ? characters[actorIndex].roundTwoClaims[0] : characters[actorIndex].roundOneClaims[0]) >= 0) {
                        firstAmount = GameData.ballValues[battleMode == 2 ? characters[actorIndex].roundTwoClaims[0] : characters[actorIndex].roundOneClaims[0]];
                    } else {
                        missing++;
                        firstAmount = -2;
                    }
                    if ((battleMode == 2 ? characters[actorIndex].roundTwoClaims[4] : characters[actorIndex].roundOneClaims[3]) >= 0) {
                        if (battleMode == 2) {
                            thirdAmount = GameData.ballValues[battleMode == 2 ? characters[actorIndex].roundTwoClaims[4] : characters[actorIndex].roundOneClaims[3]];
                        } else {
                            secondAmount = GameData.ballValues[battleMode == 2 ? characters[actorIndex].roundTwoClaims[4] : characters[actorIndex].roundOneClaims[3]];
                        }
                    } else if (battleMode == 2) {
                        missing++;
                        thirdAmount = -2;
                    } else {
                        missing++;
                        secondAmount = -2;
                    }
                    if (battleMode == 2) {
                        if (characters[actorIndex].roundTwoClaims[3] >= 0) {
                            secondAmount = GameData.ballValues[characters[actorIndex].roundTwoClaims[3]];
                        } else {
                            missing++;
                            secondAmount = -2;
                        }
                    }
                    // Frame offsets are taken within the character's block of six (looks[0] *
                    // 6). The offset is 0 when every value exists, 3 when one is missing, and 4
                    // when two or more are.
                    if (missing > 1) {
                        setFirstSlot(characters[actorIndex].animCursor, characters[actorIndex].looks[0] * 6 + 4);
                    } else if (missing > 0) {
                        setFirstSlot(characters[actorIndex].animCursor, characters[actorIndex].looks[0] * 6 + 3);
                    } else {
                        setFirstSlot(characters[actorIndex].animCursor, characters[actorIndex].looks[0] * 6);
                    }
                    // flagB rises by one per entry and stops at 3.
                    if (++flagB > 3) {
                        flagB--;
                    }
                    dirty = false;
                    showContinueArrow = false;
                    startSound(3, true);
                    queueReactionSound(2, GameData.slotOrder[actorSlot]);
                    return;
                }
                return;
            case 13:
                if (event == 1) {
                    if (inSubMenu) {
                        if (isKeyPressed(262144)) {
                            inSubMenu = false;
                            redrawCount = 1;
                            return;
                        }
                        if (isKeyPressed(33024)) {
                            // This steps to the next slot in play and wraps at 3. If none of the
                            // three slotOrder characters is in play, it never ends.
                            do {
                                if (++actorSlot >= 3) {
                                    actorSlot = 0;
                                }
                            } while (!characters[GameData.slotOrder[actorSlot]].inPlay);
                            return;
                        }
                        if (isKeyPressed(16388)) {
                            do {
                                if (--actorSlot < 0) {
                                    actorSlot = 2;
                                }
                            } while (!characters[GameData.slotOrder[actorSlot]].inPlay);
                            return;
                        }
                    } else {
                        // In this state pickerOpen means the ball picker is open. The sub-menu can
                        // only be opened while the picker is closed.
                        if (!pickerOpen && isKeyPressed(262144)) {
                            inSubMenu = true;
                            actorSlot = 0;
                            // This finds the first character in play in slotOrder. actorSlot is
                            // not wrapped here, so one of the first three must be in play.
                            while (!characters[GameData.slotOrder[actorSlot]].inPlay) {
                                actorSlot++;
                            }
                            redrawCount = 1;
                        } else if (!pickerOpen) {
                            advanceCursor(matchCursors, matchCursorAnim, true);
                            if (!allSolved()) {
                                if (isKeyPressed(196640)) {
                                    redrawCount = 1;
                                    if (!confirmPending) {
                                        leftSelected = true;
                                        confirmPending = true;
                                    } else {
                                        leftSelected = true;
                                        confirmPending = false;
                                        // leftChosen is what drawDialog returned for the confirm
                                        // panel in the latest paint. If it is set, the column goes
                                        // back to its initial ball, is marked filled but unsolved,
                                        // and the cursor moves on. Otherwise the ball picker
                                        // opens, which is what pickerOpen means in this state.
                                        if (leftChosen) {
                                            slotLied[currentSlot] = false;
                                            slotClaimed[currentSlot] = true;
                                            if (currentSlot == 0) {
                                                // Column 0 lives in board cell 0; columns 1 and 2
                                                // live in cells 3 and 4.
                                                claimedBalls[currentSlot] = trueBalls[currentSlot];
                                            } else {
                                                claimedBalls[currentSlot + 2] = trueBalls[currentSlot + 2];
                                            }
                                            // The last column is 1 in battleMode 1, which has two
                                            // columns, and 2 otherwise; past it the slot wraps to
                                            // 0.
                                            if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                                currentSlot = 0;
                                            }
                                        } else {
                                            scrollRow = 0;
                                            cursorCol = 0;
                                            cursorRow = 0;
                                            pickerOpen = true;
                                            for (int ball = 0; ball < takenBalls.length; ball++) {
                                                takenBalls[ball] = false;
                                            }
                                            // Mark balls already held by a character or another column as taken
                                            for (int ball = 0; ball < takenBalls.length; ball++) {
                                                int ballId = GameData.ballIds[ball];
                                                for (int actor = 0; actor < 4; actor++) {
                                                    if (characters[actor].inPlay) {
                                                        byte[] held;
                                                        if (battleMode == 1) {
                                                            held = characters[actor].roundOneBalls;
                                                        } else {
                                                            held = characters[actor].roundTwoBalls;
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
                                                                takenBalls[ball] = true;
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
                                                for (int cell = 0; cell < claimedBalls.length; cell++) {
                                                    if (cell != 1 && cell != 2) {
                                                        int column = 0;
                                                        if (cell > 2) {
                                                            column = cell - 2;
                                                        }
                                                        if (column != currentSlot && slotClaimed[column] && claimedBalls[cell] == ballId) {
                                                            takenBalls[ball] = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            moveCursor(1);
                                            redrawCount = 1;
                                        }
                                    }
                                } else if (isKeyPressed(4112) && !confirmPending) {
                                    if (--currentSlot < 0) {
                                        currentSlot = battleMode == 1 ? 1 : 2;
                                    }
                                } else if (isKeyPressed(8256) && !confirmPending) {
                                    if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                        currentSlot = 0;
                                    }
                                }
                            } else if (isKeyPressed(196640)) {
                                // Here leftChosen holds the result of the final panel drawn while
                                // allSolved() is true. The same field also carries the confirm
                                // panel's result, so whichever panel was painted last decides.
                                if (leftChosen) {
                                    clearKeyState();
                                    handleMatchState(matchStateStack[matchStateIndex], 3);
                                    matchStateStack[matchStateIndex] = 16;
                                    handleMatchState(16, 0);
                                } else {
                                    resetClaims();
                                }
                            }
                        } else {
                            advanceCursor(matchCursors, matchCursorAnim, true);
                            advanceCursor(uiSprites, downArrowFrames, true);
                            advanceCursor(uiSprites, upArrowFrames, true);
                            if (dragMoved) {
                                if (touchY > dragStartY) {
                                    if (++scrollRow > 10) {
                                        cursorRow = 4;
                                        scrollRow = 10;
                                    }
                                } else if (touchY < dragStartY && --scrollRow < 0) {
                                    scrollRow = 0;
                                    cursorRow = 0;
                                }
                                dragMoved = false;
                            }
                            if (isKeyPressed(262144)) {
                                slotLied[currentSlot] = false;
                                pickerOpen = false;
                                redrawCount = 1;
                            } else if (isKeyPressed(196640)) {
                                pickerOpen = false;
                                redrawCount = 1;
                                slotLied[currentSlot] = true;
                                slotClaimed[currentSlot] = true;
                                int boardIndex;
                                // This maps a column to its board cell. Slot 0 gives 0, slot 1
                                // gives 3, and slot 2 gives 6, which battleMode 2 folds to 4.
                                // Cells 1 and 2 are the in-between cells and are never written
                                // here.
                                if ((boardIndex = currentSlot * 3) >= 6 && battleMode == 2) {
                                    boardIndex = 4;
                                }
                                // The chosen ball is GameData.ballIds[2 * (cursorRow +
                                // scrollRow) + cursorCol]. cursorRow stays within 0..4
                                // and scrollRow within 0..10, so the sum runs 0..14 and the
                                // index 0..29, matching the 30 entries of takenBalls. For example, Y
                                // 4, X 10 and rest 1 give 29.
                                claimedBalls[boardIndex] = (byte) GameData.ballIds[2 * (cursorRow + scrollRow) + cursorCol];
                                // This moves on to the next unfilled column, wrapping around. If
                                // every column is already filled, the loop stops back at the
                                // column just set.
                                int startSlot = currentSlot;
                                do {
                                    if (++currentSlot > (battleMode == 1 ? 1 : 2)) {
                                        currentSlot = 0;
                                    }
                                } while (startSlot != currentSlot && slotClaimed[currentSlot]);
                            } else if (isKeyPressed(16388)) {
                                // Stepping back lowers cursorRow to 0 first and only then
                                // scrollRow. Each step changes Y + X by exactly one, so the
                                // pair works as one position from 0 to 14. From (Y 4, X 10) the
                                // sum goes 13, 12, 11, 10 at (0, 10), then 9 at (0, 9), and so on
                                // down to (0, 0).
                                if (--cursorRow < 0) {
                                    cursorRow = 0;
                                    scrollRow--;
                                }
                                if (scrollRow < 0) {
                                    scrollRow = 0;
                                    cursorRow = 0;
                                }
                                moveCursor(-1);
                            } else if (isKeyPressed(33024)) {
                                // Stepping forward raises cursorRow to 4 first, then
                                // scrollRow up to 10. Further steps clamp at (4, 10), the last
                                // position, with sum 14.
                                if (++cursorRow > 4) {
                                    cursorRow = 4;
                                    scrollRow++;
                                }
                                if (scrollRow > 10) {
                                    cursorRow = 4;
                                    scrollRow = 10;
                                }
                                moveCursor(1);
                            } else if (isKeyPressed(12368)) {
                                // This flips between the two balls at the current position. If the
                                // other ball is marked taken in takenBalls, it flips straight back, so
                                // a taken ball is never reached by this key.
                                cursorCol = (cursorCol + 1) % 2;
                                if (takenBalls[2 * (cursorRow + scrollRow) + cursorCol]) {
                                    cursorCol = (cursorCol + 1) % 2;
                                }
                            }
                        }
                        // 900 ms after stepStartTime, the sprite switches once to animation 5.
                        // isPaused stops it from being reset on every later update.
                        if (System.currentTimeMillis() - stepStartTime > 900L && !isPaused) {
                            setFirstSlot(hostSprite.animCursor, 5);
                            isPaused = true;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        backgroundPalette = 3;
                        drawMatchBackground();
                        fillBackground(screenGraphics, 0, 0, 240, 260, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    if (inSubMenu) {
                        drawPlayerRows(screenGraphics, 0);
                        drawMessages(-1, 46);
                        return;
                    }
                    // The font palette is saved so the labels below can change it and hand it back
                    // unchanged.
                    int palette = fontRenderer.getPalette();
                    int total = 0;
                    byte[] playerBalls;
                    if (battleMode == 1) {
                        playerBalls = characters[3].roundOneBalls;
                    } else {
                        playerBalls = characters[3].roundTwoBalls;
                    }
                    // This sums the values of the player's held balls. Negative entries mark empty
                    // places and are skipped.
                    for (int k = 0; k < playerBalls.length; k++) {
                        if (playerBalls[k] >= 0) {
                            total += GameData.ballValues[playerBalls[k]];
                        }
                    }
                    if (redrawCount == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            hostSprite.drawWithOffset(screenGraphics, 180, 130, 0, true);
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
                        if (!pickerOpen) {
                            hostSprite.drawWithOffset(screenGraphics, 180, 130, 0, true);
                        }
                        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (!confirmPending && !allSolved() && !pickerOpen && redrawCount == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            drawBorderBox(screenGraphics, 5, 75, 140, 50, 0);
                            fontRenderer.setPalette(1);
                            fontRenderer.drawText(screenGraphics, menuTexts[53], 24, 96, 4);
                            fontRenderer.setPalette(7);
                            fontRenderer.drawText(screenGraphics, formatMoney(total, true), 125, 96, 8);
                            fontRenderer.setPalette(palette);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                    int boardLength = claimedBalls.length;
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
                        if (cellKinds[cell] == 2) {
                            if (redrawCount == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    drawSelector(cellX, 252, 1);
                                    drawFramedIcon(2, claimedBalls[smallIndex], cellX, 252, false);
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                            smallIndex++;
                        } else {
                            if (redrawCount == 0) {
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
                            if (pickerOpen) {
                                if (redrawCount == 0) {
                                    for (int pass = 0; pass < 2; pass++) {
                                        if (pass == 1) {
                                            savedGraphics = screenGraphics;
                                            screenGraphics = backBuffer;
                                        }
                                        drawFramedIcon(2, battleMode == 1 ? characters[3].roundOneBalls[ballIndex] : characters[3].roundTwoBalls[ballIndex], cellX, 240, false);
                                        if (pass == 1) {
                                            screenGraphics = savedGraphics;
                                        }
                                    }
                                }
                            } else {
                                drawFramedIcon(2, battleMode == 1 ? characters[3].roundOneBalls[ballIndex] : characters[3].roundTwoBalls[ballIndex], cellX, 240, false);
                            }
                            if (currentSlot == column && !pickerOpen) {
                                // The prompt blinks on frameCounter / 3, so it shows for three
                                // frames and hides for three.
                                if (!pickerOpen && !confirmPending && frameCounter / 3 % 2 == 0 && !allSolved()) {
                                    fontRenderer.setPalette(9);
                                    fontRenderer.drawText(screenGraphics, "TAP BALL", 120, 257 - plateSprites.getHeight(0) + 4, 33);
                                    fontRenderer.drawText(screenGraphics, "TO SELECT", 120, 259, 33);
                                }
                                ballSprites.drawAnimationFrame(screenGraphics, 22, frameCounter / 3 % 2, cellX, 218, 0);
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
                    if (!pickerOpen) {
                        int boardIndex = 0;
                        for (int cell = 0; cell < boardLength; cell++) {
                            int cellX = startX + spacing * cell + cell * 36;
                            if (cellKinds[cell] == 1) {
                                if (slotClaimed[badgeColumn]) {
                                    if (slotLied[badgeColumn]) {
                                        drawRankBadge(screenGraphics, claimedBalls[boardIndex], cellX + 1, 125, 2);
                                    } else {
                                        drawRankBadge(screenGraphics, claimedBalls[boardIndex], cellX + 1, 125, 1);
                                    }
                                } else {
                                    drawRankBadge(screenGraphics, claimedBalls[boardIndex], cellX + 1, 125, -1);
                                }
                                badgeColumn++;
                                boardIndex += 3;
                                if (boardIndex >= 6) {
                                    boardIndex = 4;
                                }
                            }
                        }
                    }
                    if (pickerOpen) {
                        drawBoardFrame(false);
                        drawCells(false);
                    }
                    if (!pickerOpen) {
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
                                if (columnCursorX > targetX) {
                                    // The cursor moves 25 px per paint and snaps onto the target
                                    // so it never overshoots. resetCursor restarts its animation
                                    // on every frame it is moving.
                                    if ((columnCursorX -= 25) < targetX) {
                                        columnCursorX = targetX;
                                    }
                                    resetCursor(matchCursorAnim);
                                } else if (columnCursorX < targetX) {
                                    if ((columnCursorX += 25) > targetX) {
                                        columnCursorX = targetX;
                                    }
                                    resetCursor(matchCursorAnim);
                                }
                                drawSlot(screenGraphics, matchCursors, matchCursorAnim, columnCursorX, 196, 0);
                            }
                        } else if (allSolved()) {
                            // leftChosen is rewritten on every paint that shows this panel; update
                            // reads it when the key is pressed.
                            leftChosen = drawDialog(screenGraphics, expandTemplate(143), 0);
                            drawMessages(42, 119);
                            messageId = -1;
                        } else {
                            drawMessages(-1, 119);
                        }
                    } else {
                        messageId = 142;
                        drawMessages(42, 46);
                    }
                    if (pickerOpen) {
                        if (redrawCount == 0) {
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
                                    fontRenderer.drawWrapped(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
                                } catch (UnsupportedEncodingException ex) {
                                }
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                    } else {
                        activeRow = 6;
                        drawMessageBox(0);
                    }
                    if (redrawCount == 0) {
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
                        // This overwrites leftChosen while the confirm panel is up. The update's
                        // second confirm press acts on this value.
                        leftChosen = drawDialog(screenGraphics, expandTemplate(142), 1);
                    }
                    return;
                }
                if (event == 0) {
                    inSubMenu = false;
                    GameData.resetTurn();
                    messageId = 142;
                    dirty = false;
                    setFirstSlot(matchCursorAnim, 0);
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    resetClaims();
                    setFirstSlot(hostSprite.animCursor, 5);
                    showBoxBadge = true;
                    // Give each of the three characters a message different from the ones before it
                    int actor = 0;
                    while (actor < 3) {
                        // This keeps drawing until this character's speechId differs from every
                        // earlier one. It only ends if pickMessage can return at least three
                        // different values.
                        while (true) {
                            boolean duplicate = false;
                            characters[actor].speechId = GameData.pickMessage(characters[actor]);
                            for (int other = 0; other < actor; other++) {
                                if (characters[other].speechId == characters[actor].speechId) {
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
                    if (isKeyPressed(196640)) {
                        if (++messageId > 145) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 17;
                            handleMatchState(17, 0);
                            return;
                        }
                        if (messageId == 145) {
                            setFirstSlot(hostSprite.animCursor, 15);
                            startSound(24, true);
                            showContinueArrow = false;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    showBoxBadge = true;
                    activeRow = 4;
                    showContinueArrow = true;
                    messageId = 144;
                    setFirstSlot(hostSprite.animCursor, 14);
                    secondOpponentName = characters[1].label;
                    firstOpponentName = characters[0].label;
                    thirdOpponentName = characters[2].label;
                    startSound(23, true);
                    return;
                }
                if (event == 3) {
                    showContinueArrow = false;
                    return;
                }
                return;
            case 17:
                if (event == 1) {
                    advanceCursor(characters[0].bodySprite, characters[0].animCursor, true);
                    advanceCursor(characters[1].bodySprite, characters[1].animCursor, true);
                    advanceCursor(characters[2].bodySprite, characters[2].animCursor, true);
                    advanceCursor(matchCursors, matchCursorAnim, true);
                    if (isKeyPressed(16388)) {
                        if (--cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                        // This skips at most one hidden character per press.
                        if (!characters[GameData.slotOrder[cursorSlot]].inPlay && --cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                    } else if (isKeyPressed(33024)) {
                        System.out.println("");
                        if (++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                        if (!characters[GameData.slotOrder[cursorSlot]].inPlay && ++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                    }
                    actorSlot = cursorSlot;
                    if (cursorSlot != -1) {
                        actorIndex = GameData.slotOrder[cursorSlot];
                    }
                    activeRow = (byte) actorSlot;
                    if (isKeyPressed(196640)) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 18;
                        handleMatchState(18, 0);
                    }
                    return;
                }
                if (event == 2) {
                    actorSlot = cursorSlot;
                    drawPlayerRows(screenGraphics, 0);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    resetRows();
                    flagB = 0;
                    int first = -1;
                    // This finds the first slot in play. It has no bound, so one of the first
                    // three slotOrder characters must be in play.
                    do {
                        first++;
                    } while (!characters[GameData.slotOrder[first]].inPlay);
                    actorSlot = first;
                    cursorSlot = (byte) first;
                    actorIndex = GameData.slotOrder[actorSlot];
                    flagB = 1;
                    actorSlot = -1;
                    // Idle frames are randomised per character within its block of six. Characters
                    // 0 and 1 get offset 2 or 3, and character 2 gets 1, 2 or 3.
                    setFirstSlot(characters[0].animCursor, characters[0].looks[0] * 6 + 2 + GameData.random(2));
                    setFirstSlot(characters[1].animCursor, characters[1].looks[0] * 6 + 2 + GameData.random(2));
                    setFirstSlot(characters[2].animCursor, characters[2].looks[0] * 6 + 1 + GameData.random(3));
                    setFirstSlot(matchCursorAnim, 0);
                    messageId = 126;
                    showBoxBadge = true;
                    dirty = false;
                    backgroundPalette = 2;
                    GameData.prepareVotes();
                    startSound(4, true);
                    startSound(-1, true);
                    return;
                }
                if (event == 3) {
                    backgroundPalette = 0;
                    startSound(-1, true);
                    return;
                }
                return;
            case 18:
                if (event == 1) {
                    switch (matchStep) {
                        case 1:
                            advanceCursor(reelSprites, voteReelAnims[0], false);
                            break;
                        case 2:
                            advanceCursor(reelSprites, voteReelAnims[1], false);
                            break;
                        case 3:
                            if (battleMode == 1) {
                                advanceCursor(reelSprites, voteReelAnims[2], false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (isKeyPressed(196640)) {
                        // Each press stops one reel and starts the next. Press 1 starts reel 0
                        // spinning. Press 2 marks reel 0 stopped by writing 6 at index 1 and spins
                        // reel 1, and so on. battleMode 1 uses four reels and battleMode 2 uses
                        // three.
                        switch (++matchStep) {
                            case 1:
                                startSound(20, true);
                                messageId++;
                                break;
                            case 2:
                                startSound(20, true);
                                messageId++;
                                voteReelAnims[0][1] = 6;
                                break;
                            case 3:
                                if (battleMode != 1) {
                                    showContinueArrow = false;
                                    if (chosenActor == 3) {
                                        startSound(12, true);
                                    } else {
                                        startSound(26, true);
                                    }
                                } else {
                                    startSound(20, true);
                                }
                                messageId++;
                                voteReelAnims[1][1] = 6;
                                break;
                            case 4:
                                if (battleMode == 1) {
                                    if (chosenActor == 3) {
                                        startSound(12, true);
                                    } else {
                                        startSound(26, true);
                                    }
                                    showContinueArrow = false;
                                    messageId++;
                                    voteReelAnims[2][1] = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        // Unlike the earlier reels, the last reel is not marked stopped by a
                        // press. The state waits until its index 1 reads 6: reel 2 in battleMode 2
                        // after four presses, reel 3 in battleMode 1 after five.
                        if (battleMode == 2 && matchStep >= 4) {
                            // & 0xff reads the byte as unsigned.
                            if ((voteReelAnims[2][1] & 0xff) == 6) {
                                clearKeyState();
                                handleMatchState(matchStateStack[matchStateIndex], 3);
                                matchStateStack[matchStateIndex] = 19;
                                handleMatchState(19, 0);
                            }
                        } else if (matchStep >= 5 && (voteReelAnims[3][1] & 0xff) == 6) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 19;
                            handleMatchState(19, 0);
                        }
                    }
                    // The last reel is advanced after the key handling, so it keeps moving on
                    // every update once its press has come.
                    if (battleMode == 1 && matchStep >= 4) {
                        advanceCursor(reelSprites, voteReelAnims[3], false);
                    }
                    if (battleMode == 2 && matchStep >= 3) {
                        advanceCursor(reelSprites, voteReelAnims[2], false);
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 260);
                        drawMatchBackground();
                        fillBackground(screenGraphics, 0, 0, 240, 260, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    int reelCount;
                    if (battleMode == 1) {
                        reelCount = 4;
                    } else {
                        reelCount = 3;
                    }
                    drawMessageBox(0);
                    // Reels are 58 px apart. battleMode 2 shifts them by 29, half a step, so three
                    // reels sit centred. Four reels are at x = 5, 63, 121 and 179; three are at
                    // 34, 92 and 150.
                    int reelOffset = 29;
                    if (battleMode == 1) {
                        reelOffset = 0;
                    }
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    int[] order = battleMode == 1 ? GameData.roundOneVotes : GameData.roundTwoVotes;
                    for (int reel = 0; reel < reelCount; reel++) {
                        // Once allVotesShown is set, every reel except the voted-off player's
                        // is drawn with palette 1. Palette 0 is restored after each reel.
                        if (allVotesShown && chosenActor != order[reel]) {
                            reelSprites.setPalette(1);
                        }
                        drawSlot(screenGraphics, reelSprites, voteReelAnims[reel], 5 + reel * 58 + reelOffset, 197, 0);
                        reelSprites.setPalette(0);
                        if ((voteReelAnims[reel][1] & 0xff) == 6) {
                            String name = characters[order[reel]].label;
                            if (order[reel] == 3) {
                                fontRenderer.measureText(name);
                                // measuredWidth is static and read straight after measureText,
                                // before any other measuring can replace it. A name 44 px or wider
                                // is cut to three characters and a dot.
                                if (BarRenderer.measuredWidth >= 44) {
                                    name = new StringBuffer().append(name.substring(0, 3)).append(".").toString();
                                }
                            }
                            fontRenderer.drawText(screenGraphics, name, 34 + reel * 58 + reelOffset, 207, 3);
                            fontRenderer.setPalette(0);
                            // allVotesShown is set during paint, when the last reel shows its
                            // name, so the dimming starts with the next paint.
                            if (reel == reelCount - 1) {
                                allVotesShown = true;
                            }
                        }
                    }
                    uiSprites.paintFrame(48, 120, 258, 0);
                    drawMessages(45, 48);
                    return;
                }
                if (event == 0) {
                    allVotesShown = false;
                    chosenActor = GameData.countVotes(battleMode);
                    matchStep = 0;
                    messageId = 146;
                    setFirstSlot(hostSprite.animCursor, 0);
                    for (int reel = 0; reel < 4; reel++) {
                        setFirstSlot(voteReelAnims[reel], 0);
                    }
                    activeRow = 5;
                    dirty = true;
                    showContinueArrow = true;
                    // The voted-off player is out of play from here on. The slot walks in states 12,
                    // 13, 17 and 20 skip characters out of play.
                    characters[chosenActor].inPlay = false;
                    stopActiveSound();
                    return;
                }
                if (event == 3) {
                    actorIndex = chosenActor;
                    setFirstSlot(hostSprite.extraData, 7);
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
                        advanceCursor(characters[chosenActor].bodySprite, characters[chosenActor].animCursor, true);
                    }
                    // revealFlashAnim plays once, starting when matchStep reaches 3. Sound 28 fires on the
                    // update where it finishes, because later updates skip this block.
                    if (matchStep >= 3 && !isDone(revealFlashAnim)) {
                        advanceCursor(gemSet, revealFlashAnim, false);
                        if (isDone(revealFlashAnim)) {
                            startSound(28, true);
                        }
                    }
                    if (matchStep >= 4) {
                        updateMenu();
                        return;
                    }
                    if (isKeyPressed(196640) || takePressedId() != -1) {
                        setFirstSlot(cashBallAnim, 0);
                        setFirstSlot(killerBallAnim, 1);
                        // matchStep starts at 1, so presses give 2 (nothing), then 3 (reveal
                        // flash and message 154), then 4. At 4, characters 0 to 2 go to state
                        // 20 and the player opens menu 10.
                        switch (++matchStep) {
                            case 0:
                                firstAmount = revealedClaims[0] == -2 ? -2 : GameData.ballValues[revealedClaims[0]];
                                secondAmount = revealedClaims[3] == -2 ? -2 : GameData.ballValues[revealedClaims[3]];
                                if (battleMode == 2) {
                                    thirdAmount = revealedClaims[4] == -2 ? -2 : GameData.ballValues[revealedClaims[4]];
                                    return;
                                }
                                break;
                            case 3:
                                redrawCount = 1;
                                queueReactionSound(1, chosenActor);
                                messageId = 154;
                                setFirstSlot(revealFlashAnim, 0);
                                return;
                            case 4:
                                redrawCount = 1;
                                if (chosenActor < 3) {
                                    clearKeyState();
                                    handleMatchState(matchStateStack[matchStateIndex], 3);
                                    matchStateStack[matchStateIndex] = 20;
                                    handleMatchState(20, 0);
                                    return;
                                }
                                autoAdvance = false;
                                setScreen(10);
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
                        drawStats();
                        return;
                    }
                    drawStage();
                    return;
                }
                if (event == 0) {
                    showBoxBadge = false;
                    bannerVisible = false;
                    dirty = false;
                    clearButtons();
                    // This is one button covering the whole 240×260 screen.
                    addButton(0, 0, 240, 260, 0);
                    showContinueArrow = true;
                    backgroundPalette = 3;
                    activeRow = 1;
                    actorIndex = chosenActor;
                    matchStep = 1;
                    if (battleMode == 1) {
                        messageId = 151 + GameData.random(3);
                    } else {
                        messageId = 155 + GameData.random(3);
                    }
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    activeRow = 0;
                    setFirstSlot(unusedSprite.animCursor, 1);
                    setFirstSlot(characters[chosenActor].animCursor, characters[chosenActor].looks[0] * 6 + 4);
                    if (battleMode == 1) {
                        revealedClaims = characters[chosenActor].roundOneClaims;
                    } else if (battleMode == 2) {
                        revealedClaims = characters[chosenActor].roundTwoClaims;
                    }
                    // These lookups treat exactly -2 as an unset entry; every other value is used
                    // as a ballValues index.
                    firstAmount = revealedClaims[0] == -2 ? -2 : GameData.ballValues[revealedClaims[0]];
                    secondAmount = revealedClaims[3] == -2 ? -2 : GameData.ballValues[revealedClaims[3]];
                    if (battleMode == 2) {
                        thirdAmount = revealedClaims[4] == -2 ? -2 : GameData.ballValues[revealedClaims[4]];
                    }
                    return;
                }
                if (event == 3) {
                    clearButtons();
                    showBoxBadge = false;
                    return;
                }
                return;
            case 20:
                if (event == 1) {
                    updateProgressBar(0);
                    // titleCardDone here means the state 26 overlay pushed below has popped. That push
                    // already moved battleMode, so 2 starts the next level at state 4 and 3 goes
                    // to state 21.
                    if (titleCardDone && battleMode == 2) {
                        GameData.advanceRound();
                        GameData.resetRound();
                        GameData.resetBalls();
                        GameData.dealRoundTwo();
                        showBoxBadge = true;
                        backgroundPalette = 0;
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 4;
                        handleMatchState(4, 0);
                        return;
                    }
                    if (titleCardDone && battleMode == 3) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 21;
                        handleMatchState(21, 0);
                        return;
                    }
                    advanceCursor(characters[GameData.slotOrder[actorSlot]].bodySprite, characters[GameData.slotOrder[actorSlot]].animCursor, true);
                    advanceCursor(characters[0].bodySprite, characters[0].animCursor, true);
                    advanceCursor(characters[1].bodySprite, characters[1].animCursor, true);
                    advanceCursor(characters[2].bodySprite, characters[2].animCursor, true);
                    if (isKeyPressed(196640)) {
                        switch (++matchStep) {
                            case 1:
                                if (characters[GameData.slotOrder[actorSlot]].hasLied) {
                                    backgroundPalette = 1;
                                    break;
                                }
                                backgroundPalette = 0;
                                break;
                            default:
                                break;
                        }
                        // Each press moves to the next slot: matchStep goes from 1 to 2 and is set
                        // back to 1.
                        if (matchStep >= 2) {
                            roundCount++;
                            actorSlot++;
                            bannerVisible = false;
                            matchStep = 1;
                            renderedMessageId = -1;
                            messageId = 151 + GameData.random(3);
                            showContinueArrow = false;
                            resetCursor(cashBallAnim);
                            resetCursor(killerBallAnim);
                            fillOtherSlots();
                            // From slot 0, the first press shows slot 1 and the second ends the
                            // round. From slot 1, the first press shows slot 2 with roundCount 1
                            // and falls through, and the second ends it. Ending pushes state 26
                            // with battleMode advanced: 2 becomes 3, anything else becomes 2.
                            if (battleMode == 1 && actorSlot < 2 || battleMode == 1 && actorSlot < 1) {
                                if (!characters[GameData.slotOrder[actorSlot]].inPlay) {
                                    actorSlot++;
                                }
                            } else if (roundCount > 1 || battleMode != 1) {
                                if (battleMode == 2) {
                                    refreshFrame();
                                    battleMode = 3;
                                    matchStateIndex++;
                                    matchStateStack[matchStateIndex] = 26;
                                    handleMatchState(26, 0);
                                    return;
                                }
                                refreshFrame();
                                battleMode = 2;
                                matchStateIndex++;
                                matchStateStack[matchStateIndex] = 26;
                                handleMatchState(26, 0);
                                return;
                            }
                            if (battleMode == 1) {
                                revealedClaims = characters[GameData.slotOrder[actorSlot]].roundOneClaims;
                            } else if (battleMode == 2) {
                                revealedClaims = characters[GameData.slotOrder[actorSlot]].roundTwoClaims;
                            }
                            firstAmount = revealedClaims[0] == -2 ? -2 : GameData.ballValues[revealedClaims[0]];
                            secondAmount = revealedClaims[3] == -2 ? -2 : GameData.ballValues[revealedClaims[3]];
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (!titleCardDone) {
                        drawPlayerRows(screenGraphics, 3);
                        drawMessageBox(0);
                        drawMessages(47, 48);
                    }
                    return;
                }
                if (event == 0) {
                    resetRows();
                    fillOtherSlots();
                    if (!titleCardDone) {
                        bannerVisible = false;
                        dirty = false;
                        resetGame();
                        activeRow = 1;
                        roundCount = 0;
                        backgroundPalette = 0;
                        actorSlot = 0;
                        if (battleMode == 1) {
                            messageId = 151 + GameData.random(3);
                        } else {
                            messageId = 155 + GameData.random(3);
                        }
                        matchStep = 1;
                        setFirstSlot(cashBallAnim, 0);
                        setFirstSlot(killerBallAnim, 1);
                        int first = -1;
                        do {
                            first++;
                        } while (!characters[GameData.slotOrder[first]].inPlay);
                        actorSlot = first;
                        if (battleMode == 1) {
                            revealedClaims = characters[GameData.slotOrder[actorSlot]].roundOneClaims;
                        } else if (battleMode == 2) {
                            revealedClaims = characters[GameData.slotOrder[actorSlot]].roundTwoClaims;
                        }
                        firstAmount = revealedClaims[0] == -2 ? -2 : GameData.ballValues[revealedClaims[0]];
                        secondAmount = revealedClaims[3] == -2 ? -2 : GameData.ballValues[revealedClaims[3]];
                        if (battleMode == 2) {
                            thirdAmount = revealedClaims[4] == -2 ? -2 : GameData.ballValues[revealedClaims[4]];
                        }
                        setFirstSlot(characters[0].animCursor, characters[0].looks[0] * 6);
                        setFirstSlot(characters[1].animCursor, characters[1].looks[0] * 6);
                        setFirstSlot(characters[2].animCursor, characters[2].looks[0] * 6);
                    }
                    showContinueArrow = true;
                    return;
                }
                return;
            case 21:
                if (event == 1) {
                    if (titleCardDone && !animating) {
                        updateTitleCardExit();
                        return;
                    }
                    if (isKeyPressed(196640)) {
                        if (++messageId > 171) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 22;
                            handleMatchState(22, 0);
                            return;
                        }
                        if (messageId == 171) {
                            showContinueArrow = false;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    if (titleCardDone && !animating) {
                        drawTitleCardExit();
                    }
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    showBoxBadge = true;
                    activeRow = 4;
                    showContinueArrow = true;
                    messageId = 169;
                    setFirstSlot(hostSprite.animCursor, 0);
                    return;
                }
                return;
            case 22:
                if (event == 1) {
                    if (titleCardDone) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 23;
                        handleMatchState(23, 0);
                        return;
                    }
                    advanceCursor(characters[finalOpponent].bodySprite, characters[finalOpponent].animCursor, true);
                    if (isPlayerTurn) {
                        advanceCursor(matchCursors, pointerAnim, true);
                    } else {
                        advanceCursor(matchCursors, matchCursorAnim, true);
                    }
                    prevCol = boardCol;
                    prevRow = boardRow;
                    // binOrWinDone (set by drawGrid once the last ball lands on a full board) plus a
                    // press pushes state 26 with battleMode 4. When it pops, titleCardDone sends this
                    // state on to 23.
                    if (binOrWinDone && isKeyPressed(196640)) {
                        refreshFrame();
                        setFirstSlot(binAnim, 0);
                        battleMode = 4;
                        ballLanded = false;
                        matchStateIndex++;
                        matchStateStack[matchStateIndex] = 26;
                        handleMatchState(26, 0);
                    }
                    if (!winLineFull) {
                        if (isPlayerTurn) {
                            if (isKeyPressed(65568) && !winLineFull && pendingMove) {
                                pendingMove = false;
                                prepareAnimation();
                                setFirstSlot(binAnim, 0);
                                ballLanded = false;
                                if (!takenCells[boardRow][boardCol]) {
                                    takenCells[boardRow][boardCol] = true;
                                    if (!binPick) {
                                        // takenCells rows hold 4, 3 and 4 cells, so the flat index
                                        // starts each row at 0, 4 and 7 (row * 3, plus 1 after row
                                        // 0). For example, row 2, column 1 gives 8, and the last
                                        // cell gives 10.
                                        winLine[placedCount] = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                        activeSlot = placedCount;
                                        bannerVisible = false;
                                        resetCursor(cashBallAnim);
                                        resetCursor(killerBallAnim);
                                        placedCount++;
                                        isPlayerTurn = !isPlayerTurn;
                                        opponentTicks = 0;
                                        if (placedCount >= winLine.length) {
                                            // The board is full after winLine.length second
                                            // picks.
                                            winLineFull = true;
                                        }
                                    } else {
                                        binnedBall = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                    }
                                    // binPick alternates. The first pick of a pair only records
                                    // binnedBall. The second stores the cell in winLine,
                                    // passes the turn by flipping isPlayerTurn, and counts towards
                                    // winLineFull.
                                    queueReactionSound(0, 0);
                                    binPick = !binPick;
                                    computeCellState();
                                    moveSelection(1);
                                    if (winLineFull) {
                                        isPlayerTurn = true;
                                        redrawCount = 1;
                                        showBoxBadge = false;
                                        binnedBall = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                        return;
                                    }
                                }
                            } else {
                                if (isKeyPressed(8256)) {
                                    moveCursorSkipTaken(1, false);
                                    return;
                                }
                                if (isKeyPressed(4112)) {
                                    moveCursorSkipTaken(-1, false);
                                    return;
                                }
                                if (isKeyPressed(16388)) {
                                    moveSelection(-1);
                                    return;
                                }
                                if (isKeyPressed(33024)) {
                                    moveSelection(1);
                                    return;
                                }
                            }
                        } else if (!winLineFull && ballLanded && pendingMove) {
                            // Opponent wanders over the board for a while, then picks
                            if (++opponentTicks % 3 == 0 && opponentTicks < 21) {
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
                            if (opponentTicks >= 21) {
                                prepareAnimation();
                                opponentTicks = 0;
                                takenCells[boardRow][boardCol] = true;
                                if (!binPick) {
                                    isPlayerTurn = !isPlayerTurn;
                                    winLine[placedCount] = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                    activeSlot = placedCount;
                                    bannerVisible = false;
                                    resetCursor(cashBallAnim);
                                    resetCursor(killerBallAnim);
                                    placedCount++;
                                } else {
                                    binnedBall = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                }
                                queueReactionSound(0, 0);
                                binPick = !binPick;
                                computeCellState();
                                moveSelection(1);
                                ballLanded = false;
                                pendingMove = false;
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (titleCardDone) {
                        return;
                    }
                    drawGrid();
                    return;
                }
                if (event == 0) {
                    pointerX = 0;
                    pointerY = 0;
                    resetGame();
                    messageId = 174 + GameData.random(4);
                    activeRow = 0;
                    if (dirty) {
                        titleCardDone = false;
                        animating = false;
                    }
                    dirty = false;
                    showContinueArrow = false;
                    setFirstSlot(cashBallAnim, 0);
                    setFirstSlot(killerBallAnim, 1);
                    setFirstSlot(binWinIconAnim, 4);
                    recalcScore();
                    backgroundPalette = 2;
                    setFirstSlot(binWinIconAnim, shownBinPick ? 4 : 5);
                    // This drops ballMachine and machineOverlay and asks for garbage collection to
                    // free memory. State 5 draws both, so it would need them set again before
                    // running.
                    ballMachine = null;
                    machineOverlay = null;
                    System.gc();
                    boardSprites.setRegion(0, 0, 5, -1);
                    pickRandomCell();
                    stopActiveSound();
                    return;
                }
                return;
            case 23:
                if (event == 1) {
                    if (titleCardDone && !animating) {
                        updateTitleCardExit();
                        return;
                    }
                    if (isKeyPressed(196640) && ++messageId > 192) {
                        clearKeyState();
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex] = 24;
                        handleMatchState(24, 0);
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    drawMessageBox(0);
                    hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    drawMessages(45, 48);
                    if (titleCardDone && !animating) {
                        drawTitleCardExit();
                    }
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    showBoxBadge = true;
                    activeRow = 4;
                    showContinueArrow = true;
                    messageId = 190;
                    setFirstSlot(hostSprite.animCursor, 16);
                    if (titleCardDone) {
                        animating = false;
                    }
                    startSound(25, true);
                    return;
                }
                return;
            case 24:
                if (event == 1) {
                    dirty = false;
                    advanceCursor(characters[finalOpponent].bodySprite, characters[finalOpponent].animCursor, true);
                    advanceCursor(matchCursors, pointerAnim, true);
                    // From the choice menu (matchStep -1), this mask returns to matchStep 0 and shows the
                    // character's speechId message.
                    if (matchStep == -1 && isKeyPressed(262144)) {
                        messageId = characters[finalOpponent].speechId;
                        matchStep = 0;
                        inMenu = false;
                        autoAdvance = true;
                        clearKeyState();
                        return;
                    }
                    if (isKeyPressed(196640)) {
                        resetCursor(killerBallAnim);
                        resetCursor(cashBallAnim);
                        splitStealPlayed = true;
                        // The press flow is 0 to -1, which opens the choice menu; then -1 to 4,
                        // which locks splitSelected in as playerSplits and reveals the result; then 4 to 5,
                        // which leaves for state 25.
                        if (matchStep == 0) {
                            matchStep = -1;
                            inMenu = true;
                            messageId = 194;
                            autoAdvance = false;
                        } else if (matchStep == -1) {
                            playerSplits = splitSelected;
                            matchStep = 4;
                            inMenu = false;
                            autoAdvance = true;
                        } else {
                            matchStep++;
                        }
                        if (inMenu && (matchStep == 0 || matchStep == 3)) {
                            inMenu = !inMenu;
                            if (splitSelected) {
                                titleText = expandTemplate(109);
                            } else {
                                titleText = expandTemplate(108);
                            }
                            playerSplits = splitSelected;
                            opponentSplits = GameData.randomBoolean();
                            messageId = 196 + GameData.random(4);
                            showBoxBadge = true;
                            if (opponentSplits) {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 1);
                            } else {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 3);
                            }
                        } else if (matchStep == 2 && !inMenu) {
                            matchStep++;
                        }
                        if (matchStep == 1) {
                            messageId = 195;
                            setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 5);
                            showBoxBadge = false;
                        } else if (matchStep == 3) {
                            showBoxBadge = false;
                            messageId = 210;
                        } else if (matchStep == 4) {
                            if (opponentSplits && playerSplits) {
                                startSound(14, false);
                            } else {
                                startSound(13, false);
                            }
                            messageId = -1;
                            // Matching playerSplits and opponentSplits halves the jackpot (jackpotTotal), with
                            // a floor of 1. For example, a jackpot of 7 gives 3, and a jackpot of 1
                            // gives 0, which becomes 1. Any other outcome keeps the full jackpot.
                            if (playerSplits && opponentSplits) {
                                if ((firstAmount = jackpotTotal >> 1) <= 0) {
                                    firstAmount = 1;
                                }
                            } else {
                                firstAmount = jackpotTotal;
                            }
                            // prizeWon follows opponentSplits alone; playerSplits only chooses the message
                            // and the frame.
                            if (playerSplits && opponentSplits) {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6);
                                messageId = 204;
                                prizeWon = true;
                            } else if (!playerSplits && opponentSplits) {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 4);
                                messageId = 208;
                                prizeWon = true;
                            } else if (playerSplits && !opponentSplits) {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6);
                                messageId = 202;
                                prizeWon = false;
                            } else if (!playerSplits && !opponentSplits) {
                                setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 4);
                                messageId = 206;
                                prizeWon = false;
                            }
                            showBoxBadge = true;
                        }
                        // State 25's enter runs before the score is recorded, and it reads
                        // prizeWon as set above.
                        if (matchStep == 5) {
                            clearKeyState();
                            handleMatchState(matchStateStack[matchStateIndex], 3);
                            matchStateStack[matchStateIndex] = 25;
                            handleMatchState(25, 0);
                            if (prizeWon) {
                                checkTarget(firstAmount);
                                HighScoreScreen.insertScore(characters[3].label, firstAmount);
                                if (campaignMode) {
                                    SaveManager.transferRecord(true, 1);
                                    return;
                                }
                                SaveManager.transferRecord(true, 2);
                                return;
                            }
                        }
                    } else if (inMenu) {
                        messageId = 194;
                        // Both masks toggle splitSelected, since there are only two choices.
                        if (isKeyPressed(8256)) {
                            splitSelected = !splitSelected;
                        }
                        if (isKeyPressed(4112)) {
                            splitSelected = !splitSelected;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redrawCount > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawMatchBackground();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    redrawCount--;
                    if (inMenu) {
                        drawBorderBox(screenGraphics, 10, 50, 220, 43, 0);
                        String text = "";
                        if (messageId != -1) {
                            text = expandTemplate(messageId);
                        }
                        fontRenderer.setPalette(7);
                        try {
                            fontRenderer.drawWrapped(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 25, 60, 0, -1, 4, false);
                        } catch (UnsupportedEncodingException ex) {
                        }
                        int palette = fontRenderer.getPalette();
                        drawTitleFrame(120, 0);
                        fontRenderer.setPalette(0);
                        fontRenderer.drawText(screenGraphics, formatMoney(jackpotTotal, true), 120, 8, 1);
                        fontRenderer.setPalette(palette);
                    }
                    boardSprites.setPalette(1);
                    boardSprites.paintFrame(screenGraphics, 2, 120, 164, 0);
                    boardSprites.setPalette(0);
                    if (!inMenu) {
                        drawCard(screenGraphics, characters[finalOpponent], 10, 58, true);
                        if (matchStep < 4) {
                            drawTitle(characters[finalOpponent].label, 3, 138);
                            drawTitle(characters[finalOpponent].occupation, 3, 158);
                            drawTitle(characters[3].label, 120, 138);
                        }
                        drawBorderBox(screenGraphics, 108, 72, 121, 50, 0);
                        fontRenderer.setPalette(7);
                        fontRenderer.drawText(screenGraphics, "JACKPOT", 170, 86, 1);
                        fontRenderer.setPalette(7);
                        fontRenderer.drawText(screenGraphics, formatMoney(jackpotTotal, true), 170, 101, 1);
                    }
                    if (inMenu) {
                        fillBackground(screenGraphics, 0, 184, 240, 50, 16777215);
                        boardSprites.paintFrame(screenGraphics, 3, 55, 213, 0);
                        boardSprites.paintFrame(screenGraphics, 3, 150, 213, 0);
                        drawIcon(4, 0, 52, 252, true);
                        drawIcon(5, 0, 146, 252, true);
                        // The cursor sits under the left button when splitSelected is set and 90 px to the
                        // right otherwise.
                        drawSlot(screenGraphics, matchCursors, pointerAnim, 75 + (splitSelected ? 0 : 90), 209, 0);
                    } else {
                        boardSprites.paintFrame(screenGraphics, 3, 25, 160, 0);
                        boardSprites.paintFrame(screenGraphics, 3, 171, 160, 0);
                        if (matchStep >= 3) {
                            fillBackground(screenGraphics, 0, 184, 240, 50, 16777215);
                        }
                        if (matchStep < 4) {
                            drawIcon(0, 0, 22, 252, false);
                            drawIcon(0, 0, 167, 252, false);
                        } else {
                            // After the reveal, the left icon shows opponentSplits and the right one shows
                            // playerSplits.
                            if (opponentSplits) {
                                drawIcon(4, 0, 22, 252, true);
                            } else {
                                drawIcon(5, 0, 22, 252, true);
                            }
                            if (playerSplits) {
                                drawIcon(4, 0, 167, 252, true);
                            } else {
                                drawIcon(5, 0, 167, 252, true);
                            }
                        }
                    }
                    if (!inMenu) {
                        drawMessageBox(-7);
                    }
                    if (matchStep == 1 && !inMenu) {
                        drawDialog(screenGraphics, expandTemplate(195), 0);
                    }
                    if (matchStep == -1) {
                        drawMessages(47, 46);
                        return;
                    }
                    drawMessages(47, 48);
                    return;
                }
                if (event == 0) {
                    dirty = false;
                    showContinueArrow = false;
                    activeRow = 0;
                    backgroundPalette = 2;
                    matchStep = -1;
                    inMenu = true;
                    matchStep = 0;
                    inMenu = false;
                    // The hidden result opponentSplits is drawn at random here, before the player chooses.
                    opponentSplits = GameData.randomBoolean();
                    characters[finalOpponent].speechId = 196 + GameData.random(4);
                    messageId = characters[finalOpponent].speechId;
                    showBoxBadge = true;
                    if (opponentSplits) {
                        setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 1);
                    } else {
                        setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 3);
                    }
                    setFirstSlot(cashBallAnim, 5);
                    setFirstSlot(killerBallAnim, 4);
                    setFirstSlot(characters[finalOpponent].animCursor, characters[finalOpponent].looks[0] * 6 + 1);
                    stopActiveSound();
                    return;
                }
                return;
            case 25:
                if (event == 1) {
                    // Reveal the picked cells one by one
                    if (resultShown && gameOver && cursor != -1 && winLine[cursor] != -1 && (offsetX += 20) > 25 + cursor * 40) {
                        offsetX = 25 + cursor * 40;
                        if (cursor < 4) {
                            cursor++;
                            offsetX = -15;
                        } else {
                            startSound(14, false);
                            cursor = -1;
                        }
                    }
                    if (isKeyPressed(196640)) {
                        // From 211 (goal reached), the first press skips 212. 212 is the failed
                        // path's message and leaves on a single press.
                        if (messageId == 211) {
                            messageId += 2;
                        } else if (messageId > 212) {
                            messageId++;
                        }
                        if (messageId == 214) {
                            showContinueArrow = false;
                        }
                        if (messageId > 214) {
                            // A press here leaves only with resultShown set, and it leaves through
                            // handleState and stateStack rather than matchStateStack.
                            if (!resultShown) {
                                initResultScreen();
                                stopActiveSound();
                                if (campaignMode && goalReached || !campaignMode && prizeWon) {
                                    startSound(6, true);
                                    return;
                                }
                                startSound(8, true);
                                return;
                            }
                            resultShown = false;
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 20;
                            handleState(20, 0);
                            for (int k = 0; k < 5; k++) {
                                HighScoreScreen.barLevels[k] = 0;
                            }
                        } else if (messageId == 212) {
                            if (campaignMode) {
                                clearKeyState();
                                handleState(stateStack[stateIndex], 3);
                                stateStack[stateIndex] = 14;
                                handleState(14, 0);
                                return;
                            }
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 20;
                            handleState(20, 0);
                            for (int k = 0; k < 5; k++) {
                                HighScoreScreen.barLevels[k] = 0;
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (resultShown) {
                        drawResultScreen();
                    } else {
                        if (redrawCount > 0) {
                            savedGraphics = screenGraphics;
                            screenGraphics = backBuffer;
                            drawMatchBackground();
                            screenGraphics = savedGraphics;
                        }
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        redrawCount--;
                        drawMessageBox(0);
                        hostSprite.drawWithOffset(screenGraphics, 120, 130, 0, true);
                    }
                    drawMessages(45, -1);
                    return;
                }
                if (event == 0) {
                    dirty = true;
                    showBoxBadge = true;
                    activeRow = 4;
                    backgroundPalette = 0;
                    setFirstSlot(hostSprite.animCursor, 0);
                    if (prizeWon) {
                        messageId = 211;
                        startSound(7, true);
                        showContinueArrow = true;
                        return;
                    }
                    messageId = 212;
                    startSound(8, true);
                    showContinueArrow = false;
                    return;
                }
                if (event == 3) {
                    // The banner renderer is released when this state exits.
                    menuBackground = null;
                    return;
                }
                return;
            case 26:
                if (event == 1) {
                    // Progress climbs by 8 below 60 and by 2 after that. From 0 it goes 8, 16,
                    // ..., 64 in 8 updates, then 66, ..., 100 in 18 more, and the 27th update sees
                    // 100 > 98 and pops the overlay.
                    if (titleCardProgress <= 98) {
                        if (titleCardProgress < 60) {
                            titleCardProgress += 8;
                        } else {
                            titleCardProgress += 2;
                        }
                    } else {
                        titleCardDone = true;
                        animating = false;
                        resetCursor(titleCardAnim);
                        setFirstSlot(titleCardAnim, 1);
                        // The overlay runs its own exit while matchStateIndex still points at it, so that
                        // exit can read the entry beneath at matchStateIndex - 1. The slot is then set to
                        // -1 and popped. The state underneath gets no enter call; it carries on
                        // with titleCardDone set.
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex--] = -1;
                    }
                    // The title card animation starts once titleCardProgress passes 60, the point where
                    // the step slows from 8 to 2.
                    if (!isDone(titleCardAnim) && titleCardProgress > 60) {
                        advanceCursor(roundTitles, titleCardAnim, false);
                    }
                    return;
                }
                if (event == 2) {
                    drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
                    Graphics screen = screenGraphics;
                    if (titleCardProgress > 60) {
                        drawSlot(screen, roundTitles, titleCardAnim, 120, 30, 0);
                    }
                    if (isDone(titleCardAnim)) {
                        // The roundTitles frame is battleMode - 1. Each pusher sets battleMode
                        // before pushing: state 20 sets 2 or 3, state 22 sets 4, and state 6
                        // leaves it at 1. That gives frames 1, 2, 3 and 0.
                        roundTitles.paintFrame(screen, battleMode - 1, 120, 130, 0);
                    }
                    return;
                }
                if (event == 0) {
                    gameTicks = GameData.random(2);
                    stepStartTime = System.currentTimeMillis();
                    titleCardProgress = 0;
                    setFirstSlot(titleCardAnim = new byte[4], 0);
                    stopActiveSound();
                    return;
                }
                if (event == 3) {
                    backBuffer2 = null;
                    // matchStateIndex - 1 is the state this overlay sits on; sound 3 restarts unless that
                    // state is 23.
                    if (matchStateStack[matchStateIndex - 1] != 23) {
                        startSound(3, true);
                    }
                    return;
                }
                return;
            case 27:
                if (event == 1) {
                    handlePageKeys(true);
                    return;
                }
                if (event == 2) {
                    drawPages();
                    return;
                }
                if (event == 0) {
                    splitPages(23);
                    clearButtons();
                    // These are two touch areas on the left and right edges at y 130, each as tall
                    // as icon frame 14.
                    addButton(6, 130, 26, iconSprites.getHeight(14), 0);
                    addButton(214, 130, 20, iconSprites.getHeight(14), 1);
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

    /**
     * @効果    フレーム2を画面上部中央に描画する（引数は使われない）。
     */
    private static void drawTitleFrame(int x, int y) {
        plateSprites.paintFrame(screenGraphics, 2, 120, 0, 0);
    }

    /**
     *
     * @param menuLabelId
     * @効果    指定したインデックスの文字列を画面中央上部に描画する（描画モード7で描画し、元のモードに戻す）。
     */
    private static void drawLabel(int menuLabelId) {
        // The text mode is saved and restored so callers keep their own mode.
        int savedMode = fontRenderer.getPalette();
        fontRenderer.setPalette(7);
        fontRenderer.drawText(screenGraphics, menuTexts[menuLabelId], 120, 8, 1);
        fontRenderer.setPalette(savedMode);
    }

    /**
     *
     * @param titleString
     * @param titleX
     * @効果　フレーム11を指定した位置に描画し、その中央に文字列を描画する（描画モード0で描画）。
     */
    private static void drawTitle(String titleString, int titleX, int titleY) {
        // The first int is the horizontal position and the second is the vertical one. The title
        // is centred on the frame's width and drawn 3 pixels below its top.
        plateSprites.paintFrame(screenGraphics, 11, titleX, titleY, 0);
        fontRenderer.setPalette(0);
        fontRenderer.drawText(screenGraphics, titleString, titleX + plateSprites.getWidth(11) / 2, titleY + 3, 1);
    }

    /**
     *
     * @param menuLabelId
     * @効果    上部のフレームと、指定したインデックスの文字列を描画する（描画モード0で描画し、元のモードに戻す）。
     */
    static void drawTitleLabel(int menuLabelId) {
        int savedMode = fontRenderer.getPalette();
        drawTitleFrame(120, 0);
        fontRenderer.setPalette(0);
        fontRenderer.drawText(screenGraphics, menuTexts[menuLabelId], 120, 8, 1);
        fontRenderer.setPalette(savedMode);
    }

    /**
     * @効果    盤面とカーソルを初期状態にする
     */
    private static void resetClaims() {
        scrollRow = 0;
        confirmPending = false;
        cursorCol = 0;
        cursorRow = 0;
        cellKinds[0] = 1;
        cellKinds[1] = 2;
        cellKinds[2] = 1;
        cellKinds[3] = 2;
        cellKinds[4] = 1;
        // Mode 1 uses two rows and the pattern 1, 2, 2, 1, 1, while mode 2 uses three rows and 1,
        // 2, 1, 2, 1. Any other mode keeps the boards from the previous call, so claimedBalls must
        // already be set for the copy below.
        if (battleMode == 1) {
            trueBalls = characters[3].roundOneBalls;
            claimedBalls = characters[3].roundOneClaims;
            hiddenBallCount = 2;
            cellKinds[2] = 2;
            cellKinds[3] = 1;
        } else if (battleMode == 2) {
            hiddenBallCount = 3;
            trueBalls = characters[3].roundTwoBalls;
            claimedBalls = characters[3].roundTwoClaims;
        }
        for (int i = 0; i < hiddenBallCount; i++) {
            slotLied[i] = false;
            slotClaimed[i] = false;
        }
        // The working board is restored from its initial copy, so trueBalls must be at least as
        // long as claimedBalls.
        for (int i = 0; i < claimedBalls.length; i++) {
            claimedBalls[i] = trueBalls[i];
        }
        for (int i = 0; i < takenBalls.length; i++) {
            takenBalls[i] = false;
        }
        currentSlot = 0;
        pickerOpen = false;
        // This makes the next drawStage or drawStats refresh the back buffer once.
        redrawCount = 1;
    }

    /**
     * @効果    盤面の枠とセルの背景を描画する（2列の場合は画面とバックバッファの両方に描画する）
     */
    private static void drawBoardFrame(boolean singleColumn) {
        int columns = 2;
        if (singleColumn) {
            columns = 1;
            drawNineSlice(screenGraphics, 11, 72, 117, 165, 0, 1);
        } else if (redrawCount == 0) {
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
        fontRenderer.setPalette(0);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                // The two columns start at x 66 and 156, and the five rows run from y 98 to 206.
                int x = 66 + col * 90;
                int y = 98 + row * 27;
                if (!singleColumn) {
                    if (redrawCount == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            uiSprites.paintFrame(38, x, y, 0);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                } else {
                    uiSprites.paintFrame(38, x, y, 0);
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
        fontRenderer.setPalette(10);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                int x = 66 + col * 90;
                int y = 98 + row * 27;
                if (!singleColumn) {
                    BarRenderer.setGraphics(screenGraphics);
                    if (row == cursorRow && col == cursorCol) {
                        uiSprites.paintFrame(39, x, y, 0);
                    } else if (takenBalls[(row + scrollRow) * columns + col]) {
                        uiSprites.paintFrame(68, x, y, 0);
                    }
                }
                if (singleColumn && row + scrollRow == 0 && col == 0) {
                    uiSprites.drawAnimationFrame(2, frameCounter / 2 % 2, x, y, 0);
                }
                // singleColumn is tested first, so takenBalls is never read in the one-column layout.
                if (!singleColumn && takenBalls[(row + scrollRow) * columns + col]) {
                    fontRenderer.setPalette(12);
                    fontRenderer.drawText(screenGraphics,
                            lookupLabel((byte) GameData.ballIds[columns * (row + scrollRow) + col]), x, y, 3);
                    fontRenderer.setPalette(10);
                } else {
                    fontRenderer.drawText(screenGraphics,
                            lookupLabel((byte) GameData.ballIds[columns * (row + scrollRow) + col]), x, y, 3);
                }
            }
        }
        // This is the cursor's absolute row as 0–100 of the two-card rows. For example, 30 card
        // ids give 15 rows, and row 14 yields 1400 / 15 = 93. ballIds needs at least two entries,
        // or the divisor is 0.
        int progress = (cursorRow + scrollRow) * 100 / (GameData.ballIds.length / 2);
        if (singleColumn) {
            drawScrollThumb(11, 72, 117, 165, progress);
            return;
        }
        int cursorX = 66 + 90 * cursorCol + 20;
        int cursorY = 98 + 27 * cursorRow;
        advanceCursor(matchCursors, pointerAnim, true);
        drawSlot(screenGraphics, matchCursors, pointerAnim, cursorX, cursorY + 5, 0);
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
        uiSprites.paintFrame(42, left, 92, 0);
        uiSprites.paintFrame(43, left, 217, 0);
    }

    /**
     * @効果    スクロールバーのつまみを割合（0〜100）の位置に描画する
     */
    private static void drawScrollThumb(int ignoredA, int ignoredB, int x, int ignoredC, int percent) {
        // Percent 0 puts the thumb at y 92 and 100 puts it at y 217, matching the track's end
        // glyphs. For example, 93 gives 92 + 116 = 208.
        uiSprites.paintFrame(41, x + 11 - 15, 92 + percent * 125 / 100, 0);
    }

    /**
     * @効果    使用中のスロットがすべて埋まっているかを返す
     */
    private static boolean allSolved() {
        // This checks two slots in battle mode 1 and three otherwise, matching hiddenBallCount from
        // resetClaims.
        for (int slot = 0; slot < (battleMode == 1 ? 2 : 3); slot++) {
            if (!slotClaimed[slot]) {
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
        // rows by delta. At the top scrollRow stops at 0 and at the bottom at 10, since 10 plus 5
        // visible rows covers the 15 two-cell rows of takenBalls; there the search reverses.
        if (takenBalls[2 * (cursorRow + scrollRow) + cursorCol]) {
            if (takenBalls[2 * (cursorRow + scrollRow) + (cursorCol + 1) % 2]) {
                if ((cursorRow += delta) < 0) {
                    cursorRow = 0;
                    if (--scrollRow < 0) {
                        scrollRow = 0;
                        moveCursor(-delta);
                        return;
                    }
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
        if (matchStep > 3) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            drawMenuItems(screenGraphics, 28, 56, 184, 148);
            drawMessages(42, -1);
            return;
        }
        // While redrawCount is positive, the match background and the tiles are redrawn into the back
        // buffer. screenGraphics must be restored before the drawImage below.
        if (redrawCount > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawMatchBackground();
            if (matchStep < 3) {
                drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            }
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // This is decremented every frame with no floor, so the back-buffer refresh above runs
        // only as many frames as it was set to; resetClaims sets 1. drawBoardFrame draws the
        // two-column frame only on frames where this is exactly 0.
        redrawCount--;
        int length = claimedBalls.length;
        // For example, four slots give a gap of (240 - 144) / 4 = 24 and a startX of 0 + 5 in
        // battle mode 1, so the slots start at x 5, 65, 125 and 185. Any remainder from the
        // division is split between both sides.
        int gap = (240 - length * 36) / length;
        int startX = (240 - (gap * length + length * 36)) / 2 + (battleMode == 1 ? 5 : 0);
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
            // Slots marked 2, and every slot once matchStep reaches 3, are drawn 12 pixels lower with
            // icon style 2.
            if (cellKinds[slot] != 2 && matchStep < 3) {
                if (matchStep <= 1) {
                    drawSelector(x, 240, 1);
                    drawFramedIcon(0, battleMode == 1 ? characters[3].roundOneBalls[source]
                            : characters[3].roundTwoBalls[source], x, 240, false);
                } else {
                    // This runs once per slot not marked 2 in cellKinds, so the pending delay
                    // drops by up to the slot count each frame. With five such slots, a delay of
                    // 12 runs out on the third frame.
                    playPendingSound();
                    drawSelector(x, 240, 1);
                    drawFramedIcon(1, battleMode == 1 ? characters[3].roundOneBalls[source]
                            : characters[3].roundTwoBalls[source], x, 240, false);
                }
            } else {
                drawSelector(x, 252, 1);
                drawFramedIcon(2, battleMode == 1 ? characters[3].roundOneBalls[source]
                        : characters[3].roundTwoBalls[source], x, 252, false);
            }
        }
        if (matchStep >= 3) {
            drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            drawSlot(screenGraphics, gemSet, revealFlashAnim, 120, 130, 0);
        }
        if (matchStep <= 3) {
            drawMessageBox(0);
            drawMessages(47, 48);
        }
    }

    /**
     * @効果    選択中のキャラクターのパネルを描画する
     */
    private static void drawStats() {
        if (redrawCount > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawMatchBackground();
            drawTiledBackground(screenGraphics, 0, 0, 240, 260, 0);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        redrawCount--;
        int[] iconKinds = new int[5];
        int[] panelBalls = new int[5];
        int[] claimMatches = new int[5];
        int slotCount;
        if (battleMode == 1) {
            slotCount = FOUR_SLOTS;
        } else {
            slotCount = FIVE_SLOTS;
        }
        int firstIdx;
        int lastIdx;
        // Four slots mark positions 0 and 3, with lastIdx repeating 3, while five mark 2, 3 and
        // 4. Four slots also set GameData.playersLeft to 3.
        if (slotCount == FOUR_SLOTS) {
            firstIdx = 0;
            lastIdx = 3;
            GameData.playersLeft = 3;
        } else {
            firstIdx = 2;
            lastIdx = 4;
        }
        for (int k = 0; k < 5; k++) {
            iconKinds[k] = 2;
        }
        if (slotCount == FOUR_SLOTS) {
            panelBalls[0] = characters[chosenActor].roundOneBalls[0];
            panelBalls[1] = characters[chosenActor].roundOneBalls[1];
            panelBalls[2] = characters[chosenActor].roundOneBalls[2];
            panelBalls[3] = characters[chosenActor].roundOneBalls[3];
            claimMatches[1] = 3;
            claimMatches[2] = 3;
            // This is 1 when the entry equals its counterpart in roundOneClaims and 0 otherwise. The
            // value 3 marks positions that are not compared.
            if (characters[chosenActor].roundOneBalls[0] == characters[chosenActor].roundOneClaims[0]) {
                claimMatches[0] = 1;
            } else {
                claimMatches[0] = 0;
            }
            if (characters[chosenActor].roundOneBalls[3] == characters[chosenActor].roundOneClaims[3]) {
                claimMatches[3] = 1;
            } else {
                claimMatches[3] = 0;
            }
        } else {
            // Five slots show entries 1, 2, 0, 3 and 4 in that order, so claimMatches[2] compares entry 0.
            panelBalls[0] = characters[chosenActor].roundTwoBalls[1];
            panelBalls[1] = characters[chosenActor].roundTwoBalls[2];
            panelBalls[2] = characters[chosenActor].roundTwoBalls[0];
            panelBalls[3] = characters[chosenActor].roundTwoBalls[3];
            panelBalls[4] = characters[chosenActor].roundTwoBalls[4];
            claimMatches[0] = 3;
            claimMatches[1] = 3;
            if (characters[chosenActor].roundTwoBalls[0] == characters[chosenActor].roundTwoClaims[0]) {
                claimMatches[2] = 1;
            } else {
                claimMatches[2] = 0;
            }
            if (characters[chosenActor].roundTwoBalls[3] == characters[chosenActor].roundTwoClaims[3]) {
                claimMatches[3] = 1;
            } else {
                claimMatches[3] = 0;
            }
            if (characters[chosenActor].roundTwoBalls[4] == characters[chosenActor].roundTwoClaims[4]) {
                claimMatches[4] = 1;
            } else {
                claimMatches[4] = 0;
            }
        }
        // This centres the card on y 130, the same point where the gem slot is drawn.
        int top = 130 - getPanelHeight(slotCount, false) / 2;
        switch (matchStep) {
            case -1:
            case 0:
            case 1:
                iconKinds[firstIdx] = 0;
                iconKinds[3] = 0;
                iconKinds[lastIdx] = 0;
                initIcons();
                drawPlayerPanel(chosenActor, 0, top, false, null, slotCount, iconKinds, panelBalls, null);
                break;
            case 2:
                iconKinds[firstIdx] = 1;
                iconKinds[3] = 1;
                iconKinds[lastIdx] = 1;
                updateIcons();
                drawPlayerPanel(chosenActor, 0, top, false, null, slotCount, iconKinds, panelBalls, claimMatches);
                break;
            case 3:
            case 4:
                iconKinds[firstIdx] = 2;
                iconKinds[3] = 2;
                iconKinds[lastIdx] = 2;
                // This uses state 2 with HIGHLIGHT_FLAG or'd into the slot count. The band from y 74
                // to 204 is then covered and the gem slot drawn on top.
                drawPlayerPanel(chosenActor, 0, top, false, null, slotCount | HIGHLIGHT_FLAG, iconKinds, panelBalls, claimMatches);
                drawTiledBackground(screenGraphics, 0, 74, 240, 130, 0);
                drawSlot(screenGraphics, gemSet, revealFlashAnim, 120, 130, 0);
                break;
            default:
                break;
        }
        drawMessageBox(0);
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
        // a win-line pick gives 0 for a non-negative id and 1 for a negative one, while a binning
        // pick gives 2 and 3.
        if (!binPick) {
            if (boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol] >= 0) {
                cellState = 0;
                return;
            }
            cellState = 1;
            return;
        }
        if (boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol] >= 0) {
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
        // loop by setting attempts to 10. If all ten draws hit marked cells, randomCellRow and
        // randomCellCol keep the last marked pick and randomCellAnim is left unchanged.
        do {
            randomCellRow = GameData.random(takenCells.length);
            // The column range follows the chosen row, because the rows of takenCells differ in
            // length.
            randomCellCol = GameData.random(takenCells[randomCellRow].length);
            if (!takenCells[randomCellRow][randomCellCol]) {
                resetCursor(randomCellAnim);
                setFirstSlot(randomCellAnim, 18);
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
        // holds 7–10. This is the 4, 3, 4 shape of takenCells. computeCellState and queueReactionSound use
        // the same formula, and all three must stay in step.
        cellIndex = boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol;
        // The animation starts 20 pixels left of and 25 below the cell's button position.
        ballX = buttonX[cellIndex] - 20;
        ballY = buttonY[cellIndex] + 25;
        if (binPick) {
            destX = 101;
            destY = 260;
        } else {
            int offset = 0;
            int placed;
            // On a win-line pick, the target steps 47 pixels right per placed ball. It rises 11 for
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
        pickBlinkTicks = 10;
    }

    private static boolean atTarget() {
        // Only an exact match counts, so the steps must land exactly on destX and destY.
        if (ballX == destX && ballY == destY) {
            return true;
        }
        return false;
    }

    /**
     * @効果    判定の種類に応じて、後で実行するアクションとその遅延を設定する
     */
    private static void queueReactionSound(int kind, int slot) {
        // -1 means nothing is pending, and every call clears the previous pending action.
        pendingSound = -1;
        soundDelay = 0;
        switch (kind) {
            case 0: {
                byte boardId = boardIds[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                // On a binning pick, a negative id queues 16 at once, a ball worth 40000 or more
                // queues 12 at once, and anything else queues 15 after 12 ticks. On a win-line pick
                // the threshold is 20000, and a ball below it leaves nothing pending.
                if (binPick) {
                    if (boardId < 0) {
                        pendingSound = 16;
                        return;
                    }
                    if (GameData.ballValues[boardId] >= 40000) {
                        pendingSound = 12;
                        return;
                    }
                    pendingSound = 15;
                    soundDelay = 12;
                    return;
                }
                if (boardId < 0) {
                    pendingSound = 12;
                    return;
                }
                if (GameData.ballValues[boardId] >= 20000) {
                    pendingSound = 16;
                    return;
                }
                break;
            }
            case 1:
                soundDelay = 8;
                // Entries 0 and 3 must equal their targets, and entry 4 too outside battle mode 1.
                // Any mismatch queues 13 after 8 ticks.
                if (battleMode == 1) {
                    if (characters[slot].roundOneBalls[0] == characters[slot].roundOneClaims[0]
                            && characters[slot].roundOneBalls[3] == characters[slot].roundOneClaims[3]) {
                        break;
                    }
                    pendingSound = 13;
                    return;
                }
                if (characters[slot].roundTwoBalls[0] == characters[slot].roundTwoClaims[0]
                        && characters[slot].roundTwoBalls[3] == characters[slot].roundTwoClaims[3]
                        && characters[slot].roundTwoBalls[4] == characters[slot].roundTwoClaims[4]) {
                    break;
                }
                pendingSound = 13;
                return;
            case 2:
                soundDelay = 8;
                if (battleMode == 1) {
                    // Both ids are checked for being non-negative before they index ballValues.
                    // The delay ends at 10 whatever the outcome.
                    if (characters[slot].roundOneBalls[1] >= 0 && characters[slot].roundOneBalls[2] >= 0
                            && (GameData.ballValues[characters[slot].roundOneBalls[1]] >= 20000
                            || GameData.ballValues[characters[slot].roundOneBalls[2]] >= 20000)) {
                        pendingSound = 14;
                    }
                } else if (characters[slot].roundTwoBalls[1] >= 0 && characters[slot].roundTwoBalls[2] >= 0
                        && (GameData.ballValues[characters[slot].roundTwoBalls[1]] >= 20000
                        || GameData.ballValues[characters[slot].roundTwoBalls[2]] >= 20000)) {
                    pendingSound = 14;
                }
                soundDelay = 10;
                break;
            default:
                break;
        }
    }

    /**
     * @効果    待機中のアクションがあれば、遅延が尽きたときに実行して解除する。
     */
    private static void playPendingSound() {
        // The short-circuit stops the delay from counting down while nothing is pending. A delay
        // of 0 fires on the first call, because it is decremented before the test.
        if (GameCanvas.pendingSound >= 0 && --soundDelay <= 0) {
            int item;
            startSound(item = GameCanvas.pendingSound, false);
            GameCanvas.pendingSound = -1;
        }
    }
    private static int pendingResult;

    // draws the Bin or Win table: slots, board, cursor, jackpot and the round-end banner
    private static void drawGrid() {
        // Draws the table into backBuffer by swapping screenGraphics. screenGraphics must be
        // restored before the background image is drawn on the screen below.
        if (redrawCount > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            drawMatchBackground();
            fontRenderer.setPalette(7);
            fontRenderer.drawText(screenGraphics,
                    characters[finalOpponent].label, 40, 112, 1);
            if (!winLineFull && backgroundPalette != 2) {
                fontRenderer.drawText(screenGraphics,
                        "PLEASE WAIT...", 150, 91, 1);
                matchCursors.paintFrame(screenGraphics, 5, 210, 96, 0);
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
                drawBallStand(3 + slot * 2, pad,
                        4 + slot * 47, 191 - lift, backgroundPalette);
            }
            boardSprites.paintFrame(screenGraphics,
                    1, 120, 164, 0);
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        // Each frame moves redrawCount below zero. It reads 0 only in a frame where it is set back
        // after this line, so the panels guarded by redrawCount == 0 are drawn once. Setting it to
        // 1 instead redraws the table into backBuffer on the next frame, and that frame also reads
        // 0 for the panels.
        redrawCount--;

        drawCard(screenGraphics, characters[finalOpponent],
                10, 38, true);
        int previousJackpot = GameCanvas.jackpotTotal;
        // The short-circuit order matters. animStep counts up only while the cursor is at its
        // target and shownBinPick differs from binPick, and the result is settled on the ninth such
        // frame.
        if (!finalBinStarted && atTarget() && animStep <= 8
                && shownBinPick != binPick && ++animStep > 8) {
            redrawCount = 0;
            // cellState picks the box height base of 187, 184, 181 or 178, plus a random offset.
            // States 0 and any above 2 also add 4 to the layout slot.
            if (cellState == 0) {
                setFirstSlot(characters[finalOpponent].animCursor,
                        characters[finalOpponent].looks[0] * 6 + 4);
                messageId = 187 + GameData.random(3);
            } else if (cellState == 1) {
                setFirstSlot(characters[finalOpponent].animCursor,
                        characters[finalOpponent].looks[0] * 6);
                messageId = 184 + GameData.random(3);
            } else if (cellState == 2) {
                setFirstSlot(characters[finalOpponent].animCursor,
                        characters[finalOpponent].looks[0] * 6);
                messageId = 181 + GameData.random(3);
            } else {
                setFirstSlot(characters[finalOpponent].animCursor,
                        characters[finalOpponent].looks[0] * 6 + 4);
                messageId = 178 + GameData.random(3);
            }
            pendingResult = -1;

            recalcScore();

            if (!isPlayerTurn && binPick && backgroundPalette == 2) {
                showPickLabel = false;
            }
        }
        if (shownBinPick == binPick) {
            playPendingSound();
        }
        // After the result, animStep runs from 9 to 18 and then resets to 0. When it starts at 18,
        // as resetGame sets it, it runs on to 48. It draws the banner band for 19..47 and only
        // then allows the next move.
        if (animStep > 8) {
            if (++animStep == 18) {
                setFirstSlot(binWinIconAnim, binPick ? 4 : 5);
                shownBinPick = binPick;
                redrawCount = 0;
                if (binPick) {
                    if (isPlayerTurn) {
                        if (backgroundPalette != 2) {
                            redrawCount = 1;
                            backgroundPalette = 2;
                        }
                    } else if (winLine[4] == -1 && backgroundPalette != 3) {
                        redrawCount = 1;
                        backgroundPalette = 3;
                    }
                    if (backgroundPalette == 2) {
                        showPickLabel = true;
                    }
                }
                if (!winLineFull) {
                    pendingMove = true;
                }
                animStep = 0;
            } else if (animStep == 48) {
                pendingMove = true;
                animStep = 0;
            }
        }
        if (!winLineFull && showPickLabel) {
            if (redrawCount == 0) {
                // Pass 0 draws to the current screen and pass 1 into backBuffer. screenGraphics is
                // swapped only for pass 1 and restored straight after.
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 1) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                    }
                    iconSprites.paintFrame(screenGraphics,
                            shownBinPick ? 23 : 24, 159, 96, 0);
                    if (pass == 1) {
                        screenGraphics = savedGraphics;
                    }
                }
            }
            advanceCursor(iconSprites, binWinIconAnim, true);
            drawSlot(screenGraphics,
                    iconSprites, binWinIconAnim, 159, 96, 0);
            fontRenderer.setPalette(6);
            fontRenderer.drawText(screenGraphics,
                    messageTexts[shownBinPick ? 172 : 173],
                    159, 91, 1);
        }
        if ((redrawCount == 0 || previousJackpot != GameCanvas.jackpotTotal)
                && redrawCount == 0) {
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                iconSprites.paintFrame(screenGraphics,
                        26, 159, 63, 3);
                fontRenderer.setPalette(7);
                fontRenderer.drawText(screenGraphics,
                        "JACKPOT", 122, 58, 1);
                fontRenderer.setPalette(0);
                jackpotFont.setPalette(1);
                jackpotFont.drawText(screenGraphics,
                        formatMoney(GameCanvas.jackpotTotal, true),
                        167, 56, 4);
                jackpotFont.setPalette(0);
                if (pass == 1) {
                    screenGraphics = savedGraphics;
                }
            }
        }
        int pad = 0;
        if (!shownBinPick && !binPick && isPlayerTurn
                && !winLineFull && pendingMove) {
            // The increment sits behind the frameCounter test, so cycleIndex moves on only every
            // second frame. The -1 entry of cycleSequence stands for backgroundPalette.
            if (frameCounter % 2 == 0 && ++cycleIndex >= cycleSequence.length) {
                cycleIndex = 0;
            }
            int cycleValue;
            if ((cycleValue = cycleSequence[cycleIndex]) < 0) {
                cycleValue = backgroundPalette;
            }
            for (int slot = 0; slot < 5; slot++) {
                if (placedCount == slot) {
                    int lift = 0;
                    if (slot == 1 || slot == 3) {
                        lift = 11;
                    } else if (slot == 2) {
                        lift = 16;
                    }
                    drawBallStand(3 + slot * 2, pad,
                            4 + slot * 47, 191 - lift, cycleValue);
                }
            }
        }
        if (backgroundPalette == 2 && !winLineFull
                && binPick && shownBinPick && pendingMove) {
            // Ping-pongs over styles 2..5, changing every second frame. frameCounter / 2 % 6 of
            // 0..5 gives 2, 3, 4, 5, 4, 3.
            boardSprites.setPalette(2 + (3 - Math.abs(frameCounter / 2 % 6 - 3)));
            boardSprites.paintFrame(screenGraphics, 16, 120, 164, 0);
            boardSprites.setPalette(0);
        }

        for (int slot = 0; slot < 5; slot++) {
            int lift = 0;
            if (slot == 1 || slot == 3) {
                lift = 11;
            } else if (slot == 2) {
                lift = 16;
            }
            // winLine uses -1 for an empty slot and -2 for a slot that divides the running
            // total by 10. Any other value indexes GameData.ballValues.
            if (winLine[slot] != -1) {
                if (binPick && activeSlot == slot) {
                    if (atTarget()) {
                        drawFramedIcon(1, winLine[slot],
                                4 + slot * 47, 191 - lift, false);

                        if (winLine[slot] == -2) {
                            if (isDone(killerBallAnim)) {
                                ballLanded = true;
                                activeSlot = -1;
                            }
                        } else if (isDone(cashBallAnim)) {
                            ballLanded = true;
                            activeSlot = -1;
                        }
                        // A ball settling in the last slot, 4, marks the cursor cell as taken and
                        // hands the turn over by flipping binPick.
                        if (slot == 4 && !finalBinStarted && ballLanded) {
                            finalBinStarted = true;
                            takenCells[boardRow][boardCol] = true;
                            prepareAnimation();
                            binPick = !binPick;
                            ballLanded = false;
                        }
                    }
                    continue;
                }
                drawFramedIcon(2, winLine[slot],
                        4 + slot * 47, 191 - lift, false);
            }
        }
        for (int row = 0; row < takenCells.length; row++) {
            for (int col = 0; col < takenCells[row].length; col++) {
                if (!takenCells[row][col]) {
                    // Maps the 4-3-4 board to flat indices: row 0 is 0..3, row 1 is 4..6 and row 2
                    // is 7..10. This matches the 11 entries of buttonX, buttonY and boardIds.
                    int index = row * 3 + (row > 0 ? 1 : 0) + col;
                    boardSprites.paintFrame(screenGraphics, 0,
                            buttonX[index], buttonY[index], 0);
                }
            }
        }
        if (!isDone(randomCellAnim)) {
            // Same cell formula, with randomCellRow as the row and randomCellCol as the column.
            int randomCell = randomCellRow * 3 + (randomCellRow > 0 ? 1 : 0)
                    + randomCellCol;
            advanceCursor(ballSprites, randomCellAnim, false);
            drawSlot(screenGraphics, ballSprites,
                    randomCellAnim, buttonX[randomCell],
                    buttonY[randomCell], 3);
        } else {
            pickRandomCell();
        }
        if (!binPick && binnedBall != -3
                && ballLanded) {
            advanceCursor(boardSprites,
                    binAnim, false);
            drawSlot(screenGraphics, boardSprites,
                    binAnim, 120, 164, 0);
            if (binnedBall == -2) {
                if (isDone(binAnim)) {
                    binnedBall = -3;
                }
            } else if (isDone(binAnim)) {
                binnedBall = -3;
            }
        }
        if (binOrWinDone) {
            drawMessages(45, 48);
        } else {
            drawMessages(-1, 48);
        }

        int cell = boardRow * 3 + (boardRow > 0 ? 1 : 0)
                + boardCol;
        int targetX = buttonX[cell];
        int targetY = buttonY[cell];
        if (pointerX == 0) {
            pointerX = targetX;
        }
        // The cursor glides 25 px per frame across and 10 px per frame vertically, clamped so it
        // never passes the target. While it moves, pointerAnim's animation restarts. A pointerX or
        // pointerY of 0 counts as unset and snaps straight to the target.
        if (pointerX > targetX) {
            if ((pointerX -= 25) < targetX) {
                pointerX = targetX;
            }
            resetCursor(pointerAnim);
        } else if (pointerX < targetX) {
            if ((pointerX += 25) > targetX) {
                pointerX = targetX;
            }
            resetCursor(pointerAnim);
        }
        if (pointerY == 0) {
            pointerY = targetY;
        }
        if (pointerY > targetY) {
            if ((pointerY -= 10) < targetY) {
                pointerY = targetY;
            }
            resetCursor(pointerAnim);
        } else if (pointerY < targetY) {
            if ((pointerY += 10) > targetY) {
                pointerY = targetY;
            }
            resetCursor(pointerAnim);
        }
        if (!winLineFull && isPlayerTurn && pendingMove) {
            drawSlot(screenGraphics, matchCursors,
                    pointerAnim, pointerX, pointerY, 0);
        }
        if (!binPick && binnedBall != -3
                && !ballLanded && atTarget()) {
            // The revealed ball is clipped to its slot area. The clip is then reset to the full
            // 240 x 260 screen that the other drawing uses.
            screenGraphics.setClip(90, 170, 70, 77);
            drawIcon(1, binnedBall, 101, 260, false);
            screenGraphics.setClip(0, 0, 240, 260);
            if (binnedBall == -2) {
                if (isDone(killerBallAnim)) {
                    ballLanded = true;
                    // The final ball on a full board sets binOrWinDone, which passes 45 instead of -1 to
                    // drawMessages, and moves messageId to 219.
                    if (winLineFull) {
                        messageId = 219;
                        binOrWinDone = true;
                    }
                }
            } else if (isDone(cashBallAnim)) {
                ballLanded = true;
                if (winLineFull) {
                    messageId = 219;
                    binOrWinDone = true;
                }
            }
        }
        int dx = destX - ballX;
        int dy = destY - ballY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int minAbs = Math.min(absDx, absDy);
        // dist approximates the length of (dx, dy) as the larger part plus about 5/16 of the
        // smaller. For dx 30 and dy 40 it gives 70 - 15 - 7 + 1 = 49, where the true length is 50.
        // It is zero only when the ball already sits on its destination, so the division below
        // never sees zero.
        int dist;
        // approximate distance without a square root
        if ((dist = absDx + absDy - (minAbs >> 1)
                - (minAbs >> 2) + (minAbs >> 4)) != 0) {
            if (pickBlinkTicks > 0) {
                pickBlinkTicks--;
                boardSprites.paintFrame(screenGraphics, 0,
                        buttonX[cellIndex],
                        buttonY[cellIndex], 0);
                // While pickBlinkTicks counts down, the ring blinks two frames on and two off. 65280 is
                // 0x00FF00, pure green.
                if (pickBlinkTicks / 2 % 2 == 0) {
                    screenGraphics.setColor(65280);
                    screenGraphics.drawArc(buttonX[cellIndex] - 15,
                            buttonY[cellIndex] - 15, 30, 30, 0, 360);
                }
            } else {
                if (dist <= ballSpeed) {
                    ballX = destX;
                    ballY = destY;
                } else {
                    // Each frame moves ballSpeed pixels along the direction. With speed 13, dx 30
                    // and dy 40 (dist 49) that is 7 across and 10 down. Integer division can
                    // undershoot, so once dist is within ballSpeed the ball snaps exactly onto
                    // destX and destY.
                    ballX += ballSpeed * dx / dist;
                    ballY += ballSpeed * dy / dist;
                }
                drawIcon(0, binnedBall,
                        ballX, ballY, false);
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
                    chosenActor = finalOpponent;
                }
                fontRenderer.setPalette(7);
                String firstLine = expandTemplate(300);
                fontRenderer.drawText(screenGraphics,
                        firstLine, 120, 123, 3);
                String secondLine = new StringBuffer().append("^2").append(
                        formatMoney(computeHandScore(), true)).toString();
                fontRenderer.drawText(screenGraphics,
                        secondLine, 120, 137, 3);
                // Returning here leaves out the message box while the full band and its text are
                // shown.
                return;
            }
        } else {
            drawMessageBox(-25);
        }
    }

    /**
     * Moves the cursor up or down a row with wrap-around and clamps the column to the new row's
     * length; the middle row has 3 cells. Leaving the middle row from column 2 selects the last
     * column of a 4-cell row. A taken cell is passed to moveCursorSkipTaken, which steps sideways
     * in the same direction.
     */
    private static void moveSelection(int rowStep) {
        if (boardRow + rowStep > takenCells.length - 1) {
            boardRow = 0;
        } else if (boardRow + rowStep < 0) {
            boardRow = takenCells.length - 1;
        } else {
            boardRow += rowStep;
        }
        if (boardCol > takenCells[boardRow].length - 1) {
            boardCol = takenCells[boardRow].length - 1;
        }
        if (prevRow == 1 && boardCol > 1) {
            boardCol = takenCells[boardRow].length - 1;
        }
        prevCol = boardCol;
        prevRow = boardRow;
        if (takenCells[boardRow][boardCol]) {
            moveCursorSkipTaken(rowStep, false);
        }
    }

    // hand-eval helpers

    private static int computeHandScore() {
        // Fixed slots, the killer's too, keep their ball value and move lastFixed, so later empty
        // slots fill only positions past it. Empty slots take values from unmarked board cells with
        // non-negative ids, which skips the -2 blank cell. Larger values go nearer the front. The
        // sum then applies the same -2 rule as recalcScore.
        int total = 0;
        int lastFixed = -1;
        for (int k = 0; k < 5; k++) {
            handScores[k] = 0;
        }
        for (int slot = 0; slot < 5; slot++) {
            if (winLine[slot] == -2) {
                handScores[slot] = -2;
                lastFixed = slot;
            } else if (winLine[slot] == -1) {
                for (int row = 0; row < takenCells.length; row++) {
                    for (int col = 0; col < takenCells[row].length; col++) {
                        byte value;
                        if (!takenCells[row][col]
                                && (value = boardIds[row * 3 + (row > 0 ? 1 : 0)
                                        + col]) >= 0) {
                            for (int pos = lastFixed + 1; pos <= slot
                                    && handScores[pos] != GameData.ballValues[value]; pos++) {
                                if (handScores[pos] < GameData.ballValues[value]) {
                                    for (int shift = slot - 1; shift >= pos; shift--) {
                                        handScores[shift + 1] = handScores[shift];
                                    }
                                    handScores[pos] = GameData.ballValues[value];
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                handScores[slot] = GameData.ballValues[winLine[slot]];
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
     * alreadySkipping true, keep stepping until they reach a free cell; on coming back round to prevCol they
     * change row through moveSelection instead.
     */
    private static void moveCursorSkipTaken(int colStep, boolean alreadySkipping) {
        if (boardCol + colStep > takenCells[boardRow].length - 1) {
            boardCol = 0;
        } else if (boardCol + colStep < 0) {
            boardCol = takenCells[boardRow].length - 1;
        } else {
            boardCol += colStep;
        }
        if (takenCells[boardRow][boardCol] && !alreadySkipping) {
            moveCursorSkipTaken(colStep, true);
            return;
        }
        if (takenCells[boardRow][boardCol] && alreadySkipping && prevCol != boardCol) {
            moveCursorSkipTaken(colStep, true);
            return;
        }
        if (takenCells[boardRow][boardCol] && alreadySkipping && prevCol == boardCol) {
            moveSelection(colStep);
        }
    }

    private static void resetGame() {
        int finalBallCount = 0;
        winLineFull = false;
        binOrWinDone = false;
        boardRow = 1;
        boardCol = 1;
        placedCount = 0;
        setFirstSlot(pointerAnim, 0);
        setFirstSlot(matchCursorAnim, 1);
        winLine = new byte[5];
        for (int k = 0; k < 5; k++) {
            winLine[k] = -1;
        }
        byte[] finalBalls = new byte[10];
        boardIds = new byte[11];
        for (int k = 0; k < 11; k++) {
            boardIds[k] = -1;
        }
        for (int row = 0; row < takenCells.length; row++) {
            for (int col = 0; col < takenCells[row].length; col++) {
                takenCells[row][col] = false;
            }
        }
        // finalOpponent becomes the first character still in play. At least one must exist, or
        // the index runs past the array.
        int idx = 0;
        do {
            finalOpponent = idx;
            idx++;
        } while (!characters[finalOpponent].inPlay);
        // finalBalls alternates the 5 roundTwoBalls of finalOpponent with the 5 of characters[3].
        for (int j = 0; j < 5; j++) {
            finalBalls[finalBallCount] = characters[finalOpponent].roundTwoBalls[j];
            finalBallCount++;
            finalBalls[finalBallCount] = characters[3].roundTwoBalls[j];
            finalBallCount++;
        }
        int filled = 0;
        // Random cells are picked until all ten ids are placed, and occupied picks are retried.
        // With 11 cells, exactly one stays -1 and becomes the -2 blank below.
        do {
            int pos = GameData.random(11);
            if (boardIds[pos] == -1) {
                boardIds[pos] = finalBalls[filled];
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
        binPick = true;
        pendingSound = -1;
        showPickLabel = true;
        // Starting at 18 runs the opening band fade in drawGrid and releases pendingMove only at 48.
        animStep = 18;
        pendingMove = false;
        shownBinPick = isPlayerTurn;
        finalBinStarted = false;
    }

    // sums the placed ball values into the jackpot; once the board is full, also stores it
    private static void recalcScore() {
        int total = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (winLine[slot] == -2) {
                // A -2 slot divides everything summed before it by 10, with truncation. For
                // example, 100, 200, -2, 50 gives 300 / 10 + 50 = 80.
                total /= 10;
            } else if (winLine[slot] != -1) {
                total += GameData.ballValues[winLine[slot]];
            }
        }
        GameCanvas.jackpotTotal = total;
        if (winLineFull) {
            if (GameCanvas.jackpotTotal >= 50000) {
                pendingSound = 16;
                soundDelay = 0;
            }
            // A full board never stores a jackpot below 1.
            if (GameCanvas.jackpotTotal <= 0) {
                GameCanvas.jackpotTotal = 1;
            }
            firstAmount = GameCanvas.jackpotTotal;
        }
    }

    // advances the round title card's closing animation
    private static void updateTitleCardExit() {
        // titleCardProgress is drawn down in steps of 20 only while animating is false. Otherwise
        // animating is switched on.
        if (titleCardProgress >= 20 && !animating) {
            titleCardProgress -= 20;
        } else {
            animating = true;
        }
        if (!isDone(titleCardAnim)) {
            advanceCursor(roundTitles, titleCardAnim, false);
        }
    }

    // draws the round title card's closing animation

    private static void drawTitleCardExit() {
        drawSlot(screenGraphics, roundTitles,
                titleCardAnim, 0, 0, 0);
    }

    // integer lookup in the label table

    static int readTableInt(int row, int col) {
        // Label layout by index: 7..22 are names for cells below 8 and 23..38 are names for cells
        // 8..15. 39..54 are hints, 55..70 are counters, and from 71 there is a table of 4 columns.
        // Row 2, column 1 reads playerTexts[80]. A non-numeric entry throws NumberFormatException.
        return Integer.parseInt(playerTexts[71 + row * 4 + col]);
    }

    // initializes one SpriteFrame descriptor with sizes and random frame data
    private static void initCharacter(int index, int cell) {
        // appearanceSeed is drawn once for index 0 and then advances by 2 each time index 0 is set up
        // again. A draw of 0 counts as unset and is drawn again.
        if (index == 0) {
            if (appearanceSeed == 0) {
                appearanceSeed = GameData.random(16);
            } else {
                appearanceSeed += 2;
            }
        }
        int match = -1;
        // match is the first earlier character whose cell lies in the same group of eight, either
        // 0..7 or 8..15.
        for (int k = 0; k < index; k++) {
            if (characters[k].characterId / 8 == cell / 8) {
                match = k;
                break;
            }
        }
        int base;
        if (cell >= 8) {
            characters[index].bodySprite = highCharacterSprites;
            characters[index].labelSprite = highCharacterLabels;
            base = 16;
        } else {
            characters[index].bodySprite = lowCharacterSprites;
            characters[index].labelSprite = lowCharacterLabels;
            base = 0;
        }
        int duplicate;
        // The name is redrawn until no earlier character and not characters[3] carries it. At
        // least one of the group's 16 names must therefore be free.
        do {
            characters[index].label = playerTexts[7 + base + GameData.random(16)];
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
        characters[index].characterId = cell;
        characters[index].occupation = playerTexts[39 + cell];
        characters[index].counter = Integer.parseInt(playerTexts[55 + cell]);
        characters[index].selectedIndex = 10;
        characters[index].flags = 0;
        int frameIndex = cell % 8;
        if (match != -1) {
            int prevFrame;
            // Flips the low bit of the matched look, pairing 4 with 5 and 5 with 4.
            // labelPalette follows the match's palette plus 1, modulo 6.
            int frameValue = ((prevFrame = characters[match].looks[0]) + 1) % 2
                    + (prevFrame / 2 << 1);
            characters[index].looks[0] = frameValue;
            characters[index].looks[1] = frameValue;
            characters[index].labelPalette = (characters[match].labelPalette + 1) % 6;
        } else {
            // Unmatched characters take appearanceSeed % 8. Because frameIndex is reused,
            // frameOffsets[2] gets this value, while matched characters keep cell % 8.
            frameIndex = appearanceSeed % 8;
            characters[index].looks[0] = frameIndex;
            characters[index].looks[1] = frameIndex;
            characters[index].labelPalette = GameData.random(6);
        }
        characters[index].frameOffsets[2] = frameIndex;
        characters[index].looks[3] = GameData.random(5);
        characters[index].frameOffsets[3] = GameData.random(4);
        characters[index].extraData = new byte[4];
        characters[index].animCursor = new byte[4];
        setFirstSlot(characters[index].animCursor,
                characters[index].looks[0] * 6);
    }
    private static int savedState;
    private static int loadStep;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int animFrame = 0;
    private static int animDelay = 0;
    private static long startTime = 0L;
    private static String message = "";
    private static boolean levelComplete = false;
    private static int selectedSlot = 0;

    private static void updateProgressBar(int unusedArg) {
        // Maps progressSteps (tenths, 0..10) onto the 9 bar cells with integer math. For example,
        // 5 steps gives 40 / 10 = 4, and 10 steps gives 80 / 10 = 8, so the last cell (index 8) is
        // reached only at 100%.
        int barCell = (progressSteps << 3) / 10;
        // The active cell's animation restarts only when the cell changes, not on every call. A
        // full bar starts it from frame slot 1 instead of 0.
        if (lastBarStep != barCell) {
            if (progressSteps == 10) {
                setFirstSlot(barBuffer, 1);
            } else {
                setFirstSlot(barBuffer, 0);
            }

            lastBarStep = barCell;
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
                barWidget.paintFrame(g, 4, x, y, 0);
            } else if (i == lastBarStep) {
                drawSlot(g, barWidget, barBuffer, x, y, 0);
                // barBuffer is also advanced by updateMenu with cursorSprite, so both callers
                // step the same slots.
                advanceCursor(barWidget, barBuffer, false);
            } else {
                barWidget.paintFrame(g, 0, x, y, 0);
            }
            x += 25;
        }
        titleFont.setPalette(2);
        // The label is centred on x 120. For example, 7 steps prints 70%.
        titleFont.drawText(g, "" + progressSteps * 100 / 10 + "%", 120, y + 25, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Drops level and screen assets and resets round state to its start values (round 1, score 0,
     * no message). cursorSprite, titleFont, barWidget and uiSprites are kept, because menus and the
     * progress bar still draw with them.
     */
    static void releaseResources() {
        selectedSlot = -1;
        soundPauseStep = 0;
        lowCharacterSprites = null;
        lowCharacterLabels = null;
        highCharacterSprites = null;
        highCharacterLabels = null;
        stopActiveSound();
        if (characters != null) {
            // Whenever characters is non-null, it must hold at least 4 entries.
            for (int i = 0; i <= 3; ++i) {
                characters[i] = null;
            }
        }
        ballSprites = null;
        ballMachine = null;
        machineOverlay = null;
        reelSprites = null;
        matchBackgroundAlt = null;
        matchBackground = null;
        hostSprite = null;
        message = "";
        levelComplete = false;
        gameOver = false;
        startTime = 0L;
        battleMode = 1;
        score = 0;
        messageTexts = null;
        messageFont = null;
        boardSprites = null;
        moneyFont = null;
        jackpotFont = null;
        boxPieces = null;
        matchCursors = null;
        actionIcons = null;
        roundTitles = null;
        choiceSprites = null;
        ballStands = null;
        unusedSheet = null;
        gemSet = null;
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
     * are the arrows at y 112 and y 209. updateMenu's screen 1 touch code relies on these ids.
     */
    private static void addMainMenuButtons() {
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
     * in updateMenu.
     */
    private static void addPauseMenuButtons() {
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
    private static void pushScreen(int nextScreen) {
        clearKeyState();
        if (historyDepth < historyCursors.length - 1) {
            historyScreens[historyDepth] = currentScreen;
            historyCursors[historyDepth] = cursorIndex;
            // Requires currentItemIds to be set and cursorIndex to lie inside it.
            historyItemIds[historyDepth] = currentItemIds[cursorIndex];
            ++historyDepth;
        }

        setScreen(nextScreen);
    }

    /**
     * With an empty history, this only clears keys and stays on the current screen.
     */
    private static void popScreen() {
        clearKeyState();
        if (historyDepth > 0) {
            --historyDepth;
            currentScreen = historyScreens[historyDepth];
            setScreen(historyScreens[historyDepth]);
            // The cursor must be restored after setScreen, because setScreen resets it to 0.
            cursorIndex = historyCursors[historyDepth];
        }

    }

    /**
     * Clears the history after switching, so a popScreen on the new screen does nothing.
     */
    private static void resetToScreen(int nextScreen) {
        clearKeyState();
        setScreen(nextScreen);
        historyDepth = 0;
    }

    /**
     * Callers must pass one of the handled screen numbers, 1 to 13. Any other value leaves
     * currentItemIds null, and updateMenu reads its length on every frame.
     */
    private static void setScreen(int screen) {
        int[] itemIds = null;
        cursorIndex = 0;
        currentScreen = screen;
        switch (screen) {
            case 1:
                addMainMenuButtons();
                // On touch devices the table always includes item 6, whatever moreGamesListed says.
                // Without touch, moreGamesListed decides whether item 5 is listed.
                if (moreGamesListed && DeviceInfo.hasTouch()) {
                    itemIds = mainItemsFull;
                } else if (moreGamesListed) {
                    itemIds = mainItemsMoreGames;
                } else if (DeviceInfo.hasTouch()) {
                    itemIds = mainItemsTouch;
                } else {
                    itemIds = mainItemsBasic;
                }
                break;
            case 2:
                clearButtons();
                // Under state 9 this menu has two rows starting at y 112 and no item 105.
                // Otherwise it has three rows starting at y 141.
                if (stateStack[stateIndex] == 9) {
                    itemIds = matchOptionsItems;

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

                    itemIds = optionsItems;
                }
                break;
            case 3:
                addPauseMenuButtons();
                itemIds = pauseMenuItems;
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

                // yesNoItems is {52, 51}, so cursor 0 selects 52 and cursor 1 selects 51.
                itemIds = yesNoItems;
                break;
            case 6:
                clearButtons();

                for (int i = 0, y = 73; i < 6; ++i) {
                    addButton(28, y, 184, 24, i);
                    y += 24;
                }

                addButton(109, 61, 22, 11, 6);
                addButton(109, 182, 22, 11, 7);
                // The cursor starts on currentLevel instead of 0. Buttons 6 and 7 are
                // the arrows above and below the six rows.
                cursorIndex = currentLevel;
                itemIds = levelSelectItems;
                break;
            case 7:
            case 9:
            case 11:
                clearButtons();

                for (int i = 0, y = 141; i < 2; ++i) {
                    addButton(28, y, 184, 24, i);
                    y += 24;
                }
            // Screens 7, 9 and 11 fall through to here to share yesNoItems. Screen 12 registers
            // no buttons of its own.
            case 12:
                itemIds = yesNoItems;
                break;
            case 8:
                itemIds = yesNoItems;
        }

        currentItemIds = itemIds;
    }

    private static void updateMenu() {
        advanceCursor(cursorSprite, barBuffer, false);
        if (currentScreen == 3 || currentScreen == 1 || currentScreen == 6) {
            advanceCursor(uiSprites, downArrowFrames, true);
            advanceCursor(uiSprites, upArrowFrames, true);
        }

        // On screen 6 only entries 0..maxUnlockedLevel can be reached, although levelSelectItems lists
        // 11.
        int reachableCount = currentItemIds.length;
        if (currentScreen == 6) {
            reachableCount = maxUnlockedLevel + 1;
        }

        // Stepping past either end wraps around; with 4 entries, index 3 steps forward to 0.
        // barBuffer is reset so the cursor animation restarts on the new row.
        if (isKeyPressed(33024)) {
            resetCursor(barBuffer);
            ++cursorIndex;
            if (cursorIndex >= reachableCount) {
                cursorIndex = 0;
            }

            startSound(17, false);
        } else if (isKeyPressed(16388)) {
            resetCursor(barBuffer);
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = reachableCount - 1;
            }

            startSound(17, false);
        } else if (isKeyPressed(196640)) {
            // On screen 10 the cursor picks the result directly: 1 leads to state 7, and anything
            // else leads to state 5 with sound 0.
            if (currentScreen == 10) {
                if (cursorIndex == 1) {
                    clearKeyState();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 7;
                    handleState(7, 0);
                } else {
                    clearKeyState();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 5;
                    handleState(5, 0);
                    startSound(0, false);
                }

                autoAdvance = true;
            } else if (currentScreen == 6) {
                // Confirming an entry beyond maxUnlockedLevel does nothing.
                if (cursorIndex <= maxUnlockedLevel) {
                    clearKeyState();
                    handleState(stateStack[stateIndex], 3);
                    stateStack[stateIndex] = 7;
                    handleState(7, 0);
                }
            } else {
                // A replaced state is closed with handleState(old, 3) before stateStack is
                // overwritten, since the old value is lost afterwards. The new state is then
                // opened with handleState(new, 0). Items 4 and 9 instead push a state above the
                // current one without closing it.
                int chosenItem = currentItemIds[cursorIndex];
                // newGamesChosen is cleared on every confirm and set only by item 6, so it tells
                // whether the last confirm was item 6.
                newGamesChosen = false;
                switch (chosenItem) {
                    case 0:
                        pushScreen(13);
                        break;
                    case 2:
                        // Items 2 and 3 choose the campaign or quick game high-score lists and set
                        // campaignMode. They load saved record 1 or 2, or reset the matching scores,
                        // and both clear the typed name text.
                        HighScoreScreen.names = HighScoreScreen.campaignNames;
                        HighScoreScreen.scores = HighScoreScreen.campaignScores;
                        campaignMode = true;
                        if (SaveManager.hasRecord(1)) {
                            SaveManager.transferRecord(false, 1);
                            NameEntryScreen.committedText = "";
                            NameEntryScreen.typedText = "";
                        } else {
                            SaveManager.resetCampaignScores();
                            NameEntryScreen.committedText = "";
                            NameEntryScreen.typedText = "";
                        }

                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 6;
                        handleState(6, 0);
                        break;
                    case 3:
                        HighScoreScreen.names = HighScoreScreen.quickNames;
                        HighScoreScreen.scores = HighScoreScreen.quickScores;
                        campaignMode = false;
                        NameEntryScreen.committedText = "";
                        NameEntryScreen.typedText = "";
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 6;
                        handleState(6, 0);
                        if (SaveManager.hasRecord(2)) {
                            SaveManager.transferRecord(false, 2);
                        } else {
                            SaveManager.resetQuickScores();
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
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 21;
                        handleState(21, 0);
                        stopActiveSound();
                        break;
                    case 6:
                        newGamesChosen = true;
                        clearKeyState();
                        handleState(stateStack[stateIndex], 3);
                        stateStack[stateIndex] = 21;
                        handleState(21, 0);
                        stopActiveSound();
                        break;
                    case 7:
                        clearKeyState();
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
                        soundEnabled = !soundEnabled;
                        stopActiveSound();
                        break;
                    case 25:
                        // Pops matchStateStack: the top state gets handleMatchState(..., 3) and its slot
                        // is set to -1. Each use must follow a case 26 push, otherwise matchStateIndex
                        // drops below 0.
                        handleMatchState(matchStateStack[matchStateIndex], 3);
                        matchStateStack[matchStateIndex--] = -1;
                        break;
                    case 26:
                        ++matchStateIndex;
                        matchStateStack[matchStateIndex] = 27;
                        handleMatchState(27, 0);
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
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 7;
                            handleState(7, 0);
                        } else if (currentScreen == 4) {
                            releaseResources();
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 5;
                            handleState(5, 0);
                            startSound(0, false);
                        } else if (currentScreen == 8) {
                            // Screen 8 stores the answer in soundEnabled (51 sets true, 52 sets false)
                            // before entering state 4.
                            soundEnabled = true;
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 4;
                            handleState(4, 0);
                        } else if (currentScreen == 9) {
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 12;
                            handleState(12, 0);
                            releaseResources();
                        } else if (currentScreen == 7) {
                            clearKeyState();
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
                            clearKeyState();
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
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 12;
                            handleState(12, 0);
                            releaseResources();
                        } else if (currentScreen == 9) {
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 6;
                            handleState(6, 0);
                            SaveManager.clearRecord(1);
                        } else if (currentScreen == 8) {
                            soundEnabled = false;
                            clearKeyState();
                            handleState(stateStack[stateIndex], 3);
                            stateStack[stateIndex] = 4;
                            handleState(4, 0);
                        } else if (currentScreen == 11) {
                            popScreen();
                        } else if (currentScreen == 12) {
                            releaseResources();
                            clearKeyState();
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
        } else if (isKeyPressed(262144) && currentScreen == 6) {
            clearKeyState();
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 5;
            handleState(5, 0);
        }

        // holding a touch arrow keeps scrolling the list every 700 ms
        if (lastButtonId != -1) {
            if (currentScreen == 1) {
                // A repeat needs arrowRepeatTime to be non-zero. The touch block below sets it when
                // an arrow is pressed. The timestamp is refreshed only when the held action is one
                // of the two arrows.
                if (dragging && arrowRepeatTime != 0L && System.currentTimeMillis() - arrowRepeatTime > 700L) {
                    if (lastButtonId == 3) {
                        if (cursorIndex < currentItemIds.length - 1) {
                            ++cursorIndex;
                        }

                        arrowRepeatTime = System.currentTimeMillis();
                    }

                    if (lastButtonId == 1) {
                        // On screen 1, repeating backwards stops at index 1, so held scrolling
                        // never reaches entry 0. Entry 0 has its own button (id 0).
                        if (cursorIndex > 1) {
                            --cursorIndex;
                        }

                        arrowRepeatTime = System.currentTimeMillis();
                    }
                }
            } else if (currentScreen == 3 && dragging && arrowRepeatTime != 0L && System.currentTimeMillis() - arrowRepeatTime > 700L) {
                if (lastButtonId == 3) {
                    if (cursorIndex < currentItemIds.length - 1) {
                        ++cursorIndex;
                    }

                    arrowRepeatTime = System.currentTimeMillis();
                }

                if (lastButtonId == 0) {
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    }

                    arrowRepeatTime = System.currentTimeMillis();
                }
            }
        }

        // a touched button first moves the cursor onto it, a second touch confirms it
        int pressedButton;
        // -1 means no button id. A real id is kept in lastButtonId, which drives the held-arrow
        // repeat above.
        if ((pressedButton = takePressedId()) != -1) {
            lastButtonId = pressedButton;
            System.out.println("id: " + pressedButton);
            System.out.println("m_currentId " + currentScreen);
            switch (currentScreen) {
                case 1:
                    if (pressedButton == 0) {
                        if (cursorIndex != 0) {
                            cursorIndex = 0;
                            return;
                        }

                        // 53, 50 and 56 equal Canvas.KEY_NUM5, KEY_NUM2 and KEY_NUM8.
                        sendKey(Canvas.KEY_NUM5);
                        return;
                    }

                    if (pressedButton == 1) {
                        // Ids 1 and 3 start the 700 ms repeat timer. Id 1 maps to
                        // firstVisibleItem, and ids 2 and 3 map to the two entries after it.
                        arrowRepeatTime = System.currentTimeMillis();
                        if (cursorIndex != firstVisibleItem) {
                            cursorIndex = firstVisibleItem;
                            return;
                        }

                        sendKey(Canvas.KEY_NUM5);
                        return;
                    }

                    if (pressedButton == 2) {
                        if (cursorIndex != firstVisibleItem + 1) {
                            cursorIndex = firstVisibleItem + 1;
                            return;
                        }

                        sendKey(Canvas.KEY_NUM5);
                        return;
                    }

                    if (pressedButton == 3) {
                        arrowRepeatTime = System.currentTimeMillis();
                        if (cursorIndex != firstVisibleItem + 2) {
                            cursorIndex = firstVisibleItem + 2;
                            return;
                        }

                        sendKey(Canvas.KEY_NUM5);
                        return;
                    }

                    if (pressedButton == 4) {
                        // The upper arrow sends 8 while the cursor is on entry 0, and 2
                        // otherwise.
                        if (cursorIndex == 0) {
                            sendKey(Canvas.KEY_NUM8);
                            return;
                        }

                        sendKey(Canvas.KEY_NUM2);
                        return;
                    }

                    // The lower arrow acts only while firstVisibleItem is at most 5.
                    if (pressedButton == 5 && firstVisibleItem <= 5) {
                        sendKey(Canvas.KEY_NUM8);
                        return;
                    }
                    break;
                case 2:
                    // A row button maps to cursor firstVisibleItem + id. For example,
                    // firstVisibleItem 2 and id 1 give cursor 3. The first touch only moves the
                    // cursor; a touch on the row already selected sends the key.
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 3:
                    if (pressedButton == 5) {
                        sendKey(Canvas.KEY_NUM8);
                        return;
                    }

                    if (pressedButton == 4) {
                        sendKey(Canvas.KEY_NUM2);
                        return;
                    }

                    // Ids 0 and 3 start the repeat timer that the screen 3 branch above checks.
                    if (pressedButton == 0 || pressedButton == 3) {
                        arrowRepeatTime = System.currentTimeMillis();
                    }

                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 4:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 5:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 6:
                    // Ids 6 and 7 are the arrow buttons at y 61 and y 182. Row ids beyond
                    // maxUnlockedLevel are ignored.
                    if (pressedButton == 6) {
                        sendKey(Canvas.KEY_NUM2);
                        return;
                    }

                    if (pressedButton == 7) {
                        sendKey(Canvas.KEY_NUM8);
                        return;
                    }

                    if (pressedButton <= maxUnlockedLevel) {
                        if (cursorIndex != firstVisibleItem + pressedButton) {
                            cursorIndex = firstVisibleItem + pressedButton;
                            return;
                        }

                        sendKey(Canvas.KEY_NUM5);
                        return;
                    }
                    break;
                case 7:
                    // Screens 7 and 8 use the button id directly as the cursor index, without
                    // firstVisibleItem.
                    if (cursorIndex != pressedButton) {
                        cursorIndex = pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 8:
                    if (cursorIndex != pressedButton) {
                        cursorIndex = pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 9:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 10:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 11:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 12:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
                    return;
                case 13:
                    if (cursorIndex != firstVisibleItem + pressedButton) {
                        cursorIndex = firstVisibleItem + pressedButton;
                        return;
                    }

                    sendKey(Canvas.KEY_NUM5);
            }
        }

    }
	private static int bonusScore = 0;
	private static int roundIndex = 0;
	private static int roundTimer = 0;
	private static int idleTimer = 0;

	/**
	 * Screens 1 and 3 shrink the list area to leave room for their headers, and each row below is
	 * 24 pixels tall.
	 */
	private static void drawMenuItems(Graphics gfx, int x, int y, int width, int height) {
		if (currentScreen == 1){
			y += 45;
			height -= 47;
		}
		if (currentScreen == 3){
			y += 13;
			height -= 34;
		}
		int visibleCount;
		if (currentScreen == 6){
			visibleCount = 4;
		} else if (currentScreen == 1 || currentScreen == 2){
			visibleCount = 3;
		} else {
			visibleCount = 4;
		}
		
		// Only screens 1 and 3 keep their scroll position between frames; every other screen
		// starts each draw from the top of the list.
		if (currentScreen != 1 && currentScreen != 3){
			GameCanvas.menuScrollTop = 0;
		}
		menuScrollEnd = currentItemIds.length < visibleCount ? currentItemIds.length : visibleCount;
		
		// This keeps the cursor inside the visible window. With 6 items, 4 visible and the cursor
		// at 5, menuScrollTop becomes 2 and rows 2 to 5 are drawn. Moving the cursor up to or above
		// menuScrollTop makes it the new top row.
		if (currentItemIds.length > visibleCount) {
			if (cursorIndex >= visibleCount + GameCanvas.menuScrollTop){
				GameCanvas.menuScrollTop = cursorIndex - visibleCount + 1;
			} else if (cursorIndex <= GameCanvas.menuScrollTop){
				GameCanvas.menuScrollTop = cursorIndex;
			}
			menuScrollEnd = GameCanvas.menuScrollTop + visibleCount;
		}
		
		int itemY = y + 24;
		String text;
		if (10 == currentScreen) {
			itemY = y + (height >> 1);
			fontRenderer.setPalette(7);
			text = menuTexts[106];
			fontRenderer.drawWrapped(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, true);
		} else if (currentScreen != 5 && currentScreen != 4 && 13 != currentScreen) {
			if (currentScreen == 2) {
				titleFont.setPalette(1);
				titleFont.drawText(gfx, menuTexts[8], 120, y + 24, 3);
				itemY = y + (height >> 1);
			} else if (currentScreen == 7) {
				itemY = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = menuTexts[91];
				fontRenderer.drawWrapped(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 11) {
				itemY = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = menuTexts[104];
				fontRenderer.drawWrapped(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 8) {
				itemY = y + (height >> 1);
				titleFont.setPalette(1);
				titleFont.drawText(gfx, menuTexts[33], 120, y + 24, 3);
			} else if (currentScreen == 12) {
				itemY = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = menuTexts[111];
				fontRenderer.drawWrapped(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 9) {
				itemY = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = menuTexts[100];
				// The four-character tag "###*" is replaced by the text committed on the name
				// entry screen. Without the tag, the label is shown as it is.
				int tag = text.indexOf("###*");
				if (tag != -1) {
					text = new StringBuffer().append(text.substring(0, tag)).append(NameEntryScreen.committedText)
							.append(text.substring(tag + 4)).toString();
				}
				fontRenderer.drawWrapped(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			}
		} else {
			itemY = y + (height >> 1);
			titleFont.setPalette(1);
			titleFont.drawText(gfx, menuTexts[32], 120, y + 24, 3);
		}
		
		// On screen 1, item 0 is a fixed header row drawn apart from the scrolling list, so the
		// arrows depend on whether the cursor is on that header.
		if (currentScreen == 1) {
			if (cursorIndex == 0) {
				drawSlot(gfx, uiSprites, downArrowFrames, 120, y + 12 - 15, 0);
			} else {
				if (menuScrollEnd < currentItemIds.length) {
					drawSlot(gfx, uiSprites, downArrowFrames, 120, (y + height) - 12 + 2, 0);
				}
				drawSlot(gfx, uiSprites, upArrowFrames, 120, y + 12 - 11, 0);
			}
		} else if (currentScreen == 6) {
			if (GameCanvas.menuScrollTop > 0) {
				drawSlot(gfx, uiSprites, upArrowFrames, 120, y + 12, 0);
			}
			if (menuScrollEnd <= maxUnlockedLevel) {
				drawSlot(gfx, uiSprites, downArrowFrames, 120, (y + height) - 12, 0);
			}
		} else if (currentScreen == 2) {
			if (GameCanvas.menuScrollTop > 0) {
				drawSlot(gfx, uiSprites, upArrowFrames, 120, itemY - 12, 0);
			}
			if (menuScrollEnd < currentItemIds.length) {
				if (stateStack[stateIndex] == 9) {
					drawSlot(gfx, uiSprites, downArrowFrames, 120, ((y + height) - 12) + 8, 0);
				} else {
					drawSlot(gfx, uiSprites, downArrowFrames, 120, (y + height) - 12, 0);
				}
			}
		} else if (currentScreen == 3) {
			drawSlot(gfx, uiSprites, upArrowFrames, 120, (itemY - 12) - 2, 0);
			drawSlot(gfx, uiSprites, downArrowFrames, 120, (y + height) + 12 + 2, 0);
		}

		if (currentScreen == 1) {
			int headerY = itemY - 50;
			if (cursorIndex != 0) {
				uiSprites.paintFrame(gfx, 22, 118 + 1, headerY, 0);
				fontRenderer.setPalette(1);
			} else {
				uiSprites.paintFrame(gfx, 20, 118 + 1, headerY, 0);
				drawSlot(gfx, cursorSprite, barBuffer, 48, headerY, 0);
				drawSlot(gfx, cursorSprite, barBuffer, 192, headerY, 0);
				fontRenderer.setPalette(6);
			}
			fontRenderer.drawText(gfx, menuTexts[currentItemIds[0]], 120, headerY, 3);
			// While the header is separate, the list starts at item 1. With menuScrollTop at 0 it
			// draws items 1 to 3, so this screen needs at least four item ids.
			if (GameCanvas.menuScrollTop == 0) {
				GameCanvas.menuScrollTop = 1;
				menuScrollEnd = 4;
			}
		}
		firstVisibleItem = GameCanvas.menuScrollTop;
		for (int i = GameCanvas.menuScrollTop; i < menuScrollEnd; i++) {
			if (cursorIndex != i) {
				fontRenderer.setPalette(1);
				// On screen 6, entries past maxUnlockedLevel use the locked frames and are drawn as a
				// sprite instead of their label.
				if (currentScreen == 6 && i > maxUnlockedLevel) {
					uiSprites.paintFrame(gfx, 23, 118 + 1, itemY, 0);
				} else {
					uiSprites.paintFrame(gfx, 22, 118 + 1, itemY, 0);
				}
				if (currentItemIds[i] == 5 || currentItemIds[i] == 6) {
					fontRenderer.setPalette(2);
				}
				if (currentScreen == 6 && i > maxUnlockedLevel) {
					fontRenderer.setPalette(4);
				}
			} else {
				uiSprites.paintFrame(gfx, 20, 118 + 1, itemY, 0);
				drawSlot(gfx, cursorSprite, barBuffer, 48, itemY, 0);
				drawSlot(gfx, cursorSprite, barBuffer, 192, itemY, 0);
				fontRenderer.setPalette(6);
			}
			// The badge blinks, showing for two frames and hiding for two, until More games
			// has been visited.
			if (!SaveManager.moreGamesVisited && currentItemIds[i] == 5 && ((frameCounter / 2) % 2) == 0) {
				blinkSprite.paintFrame(gfx, 0, 220, itemY, 0);
			}
			if (!DeviceInfo.isAvailable() && currentItemIds[i] == 6 && ((frameCounter / 2) % 2) == 0) {
				blinkSprite.paintFrame(gfx, 0, 220, itemY, 0);
			}
			// Item 14 shows its label followed by the current sound on or off text.
			if (currentItemIds[i] == 14) {
				if (soundEnabled) {
					text = new StringBuffer().append(menuTexts[14]).append("  ").append(menuTexts[16]).toString();
				} else {
					text = new StringBuffer().append(menuTexts[14]).append("  ").append(menuTexts[17]).toString();
				}
			} else {
				text = menuTexts[currentItemIds[i]];
			}
			if (currentScreen == 6 && i > maxUnlockedLevel) {
				uiSprites.paintFrame(gfx, 24, 118 + 2, itemY, 0);
			} else {
				fontRenderer.drawText(gfx, text, 120, itemY, 3);
			}
			itemY += 24;
		}
	}
	
	private static boolean isTransitionIdle() {
		if (!slideSpreading && !slideOpening){
			return true;
		}
		return false;
	}
	
	/**
	 * Two phases. First a bar spreads out from the centre column 120 by 25 pixels a frame (95, 70,
	 * 45, 20, then clamped to 6). Then the box opens up and down from its middle line by 25 pixels
	 * a frame until it reaches menuY. A slideBarX or slideBoxTop of 0 means "not started", so an
	 * actual position of 0 cannot be held.
	 */
	private static void drawSlideTransition(Graphics gfx, int menuX, int menuY, int menuW, int menuH) {
		int border = 11511071;
		if (slideBarX == 0){
			slideBarX = 120;
		}
		
		if (GameCanvas.slideBoxTop == 0){
			GameCanvas.slideBoxTop = menuY + (menuH >> 1);
		}
		
		if (slideSpreading) {
			slideBarX -= 25;
			if (slideBarX < 6) {
				slideBarX = 6;
				slideSpreading = false;
				slideOpening = true;
			}
			// Width (120 - slideBarX) * 2 keeps the bar centred on column 120.
			drawTiledBackground(screenGraphics, slideBarX, GameCanvas.slideBoxTop, (120 - slideBarX) << 1, 5, border);
			drawSlot(gfx, cursorSprite, barBuffer, slideBarX, GameCanvas.slideBoxTop + 3, 0);
			drawSlot(gfx, cursorSprite, barBuffer, ((120 - slideBarX) << 1) + slideBarX, GameCanvas.slideBoxTop + 3, 0);
		}
		
		if (slideOpening) {
			GameCanvas.slideBoxTop -= 25;
			if (GameCanvas.slideBoxTop < menuY) {
				GameCanvas.slideBoxTop = menuY;
				slideSpreading = false;
				slideOpening = false;
				resetCursor(barBuffer);
			}
			
			// slideBarX keeps falling in the second phase, and the cursor sprites are drawn only
			// while it is still positive.
			slideBarX -= 25;
			if (slideBarX > 0) {
				drawSlot(gfx, cursorSprite, barBuffer, slideBarX, (menuY + (menuH >> 1)) + 3, 0);
				drawSlot(gfx, cursorSprite, barBuffer, ((120 - slideBarX) << 1) + slideBarX, (menuY + (menuH >> 1)) + 3, 0);
			}
			
			// The clip height is twice the distance from the middle line, so the border box shows
			// as a band that grows equally above and below the centre.
			screenGraphics.setClip(-4, GameCanvas.slideBoxTop, 243, (menuY + (menuH >> 1) - GameCanvas.slideBoxTop) << 1);
			drawBorderBox(screenGraphics, 6, menuY, 228, menuH, 0);
			screenGraphics.setClip(0, 0, 240, 260);
		}
	}
	
	/**
	 * Pages are separated by '}', so there is one more page than there are separators. "a}b" gives
	 * ["a", "b"], and a trailing '}' gives an empty last page.
	 */
	private static void splitPages(int labelId) {
		pageIndex = 0;
		String remaining = menuTexts[labelId];
		int count = 1;
		for (int i = 0; i < remaining.length(); i++) {
			if (remaining.charAt(i) == '}') {
				count++;
			}
		}

		pageStrings = new String[count];
		int i = 0;
		int delim;
		while ((delim = remaining.indexOf("}", 0)) != -1) {
			pageStrings[i++] = remaining.substring(0, delim);
			remaining = remaining.substring(delim + 1, remaining.length());
		}
		
		pageStrings[count - 1] = remaining;
		// One pending redraw makes drawPages repaint the page text on its next call.
		pageRedraws = 1;
	}
	
	private static void handlePageKeys(boolean inSubState) {
		int keyEvent = takePressedId();
		if (keyEvent != -1) {
			if (keyEvent == 0){
				sendKey(Canvas.KEY_NUM4);
			} else if (keyEvent == 1){
				sendKey(Canvas.KEY_NUM6);
			}
		}
		
		// On the back key, the current state gets action 3 before it is popped, and the freed slot
		// is left at -1.
		if (isKeyPressed(0x40000)) {
			addMainMenuButtons();
			clearKeyState();
			if (inSubState) {
				addPauseMenuButtons();
				handleMatchState(matchStateStack[matchStateIndex], 3);
				matchStateStack[matchStateIndex--] = -1;
				startSound(19, false);
			} else {
				handleState(stateStack[stateIndex], 3);
				stateStack[stateIndex--] = -1;
				startSound(19, false);
			}
		} else if (isKeyPressed(0x2040)) {
			pageIndex++;
			if (pageIndex >= pageStrings.length) {
				pageIndex = 0;
			}
			pageRedraws = 1;
		} else if (isKeyPressed(0x1010)) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = pageStrings.length - 1;
			}
			pageRedraws = 1;
		}
	}
	
	private static void drawPages() {
		// The page text is repainted only when asked for. The side arrows below are animated on
		// every call.
		if (pageRedraws > 0) {
			pageRedraws--;
			BarRenderer.setGraphics(screenGraphics);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 260);
			if (stateStack[stateIndex] == 0xA) {
				int pos;
				// The version tag is replaced once and written back into pageStrings, so later
				// redraws find no tag.
				if (pageIndex == 0 && ((pos = pageStrings[pageIndex].indexOf("##*")) != -1)) {
					String beforeTag = pageStrings[pageIndex].substring(0, pos);
					String afterTag = pageStrings[pageIndex].substring(pos + 3, pageStrings[pageIndex].length());
					String version = GloftGOBA.instance.getAppProperty("MIDlet-Version");
					pageStrings[pageIndex] = new StringBuffer().append(beforeTag).append(version).append(afterTag).toString();
				}
				
				fontRenderer.setPalette(7);
				fontRenderer.drawPageText(pageStrings[pageIndex], 120, 115, 3);
			} else {
				String page = pageStrings[pageIndex];
				fontRenderer.setPalette(7);
				fontRenderer.drawWrapped(page, fontRenderer.wrapText(page, 200, 0), 120, 115, 0, -1, 3, true);
			}
			
			fontRenderer.setPalette(4);
			fontRenderer.drawText(new StringBuffer().append("(").append(pageIndex + 1).append("/").append(pageStrings.length)
					.append(")").toString(), 120, 240, 1);
			drawMessages(-1, 46);
		}
		
		// Triangle wave over 12 frames going 0 to 6 and back to 0. The arrows move in and out by
		// that amount after their old area is cleared to black.
		int offset = 6 - Math.abs((frameCounter % 12) - 6);
		int frameHeight = iconSprites.getHeight(14);
		int frameWidth = iconSprites.getWidth(14);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(6, 130, frameWidth + 6, frameHeight);
		screenGraphics.fillRect((234 - frameWidth) - 6, 130, frameWidth + 6, frameHeight);
		iconSprites.paintFrame(screenGraphics, 14, offset + 6, 130, 0);
		iconSprites.paintFrame(screenGraphics, 15, ((240 - frameWidth) - 6) - offset, 130, 0);
	}
	
	/**
	 * The first bytes choose the MIME type: one header signature selects WAV, another AMR, and
	 * anything else is sent as MIDI. Input that is too short or null throws inside the try and
	 * gives null.
	 */
	private static Player createPlayer(byte[] sound) {
		try {
			String mime = "audio/midi";
			
			if (sound[0] == 82 && sound[1] == 73 && sound[2] == 70 && sound[3] == 70) {
				mime = "audio/x-wav";
			} else if (sound[0] == 35 && sound[1] == 33 && sound[2] == 65 && sound[3] == 77 && sound[4] == 82) {
				mime = "audio/amr";
			}

			return Manager.createPlayer(new ByteArrayInputStream(sound), mime);
		} catch (Exception e) {
			return null;
		}
	}
	
	private static void loadSounds() {
		if (!soundsLoaded) {
			soundsLoaded = false;
			activeSoundId = -1;
			
			if (soundPlayers != null) {
				for (int i = 0; i < soundPlayers.length; i++) {
					releaseSound(i);
				}
				soundPlayers = null;
			}
			
			soundPlayers = new Player[29];
			soundData = new byte[29][];
		}	
								
		// Sound assets are read only between loadLibrary and clearLibrary. Slot 10 is never
		// loaded. When sounds are already loaded, only slots without a player are reloaded.
		loadLibrary("/sound");
		try {
			for (int i = 0; i < 29; i++) {
				if (soundPlayers[i] == null && 10 != i) {
					soundData[i] = readAssetBytes(i, null);
				}
			}
			soundsLoaded = true;
		} catch (Exception ex) {
			soundsLoaded = false;
		}
		
		clearLibrary();
		
		loopCounts = new int[29];
		soundPriorities = new int[29];
		
		for (int i = 0; i < 29; i++) {
			loopCounts[i] = 1;
			soundPriorities[i] = 2;
		}
		
		// Sounds 1 to 4 loop with no limit, since -1 means indefinite looping in MMAPI. All others
		// play once.
		loopCounts[1] = -1;
		loopCounts[2] = -1;
		loopCounts[3] = -1;
		loopCounts[4] = -1;

		// A lower number means a higher priority. startSound lets a new sound interrupt the
		// current one only when the current one's number is larger. Ids 0 to 9 get 0, the highest.
		for (int i = 0; i < 10; i++) {
			if (i < 0){
				continue;
			}
			soundPriorities[i] = 0;
		}
		
		soundPriorities[12] = 1; 
		soundPriorities[13] = 1; 
		soundPriorities[14] = 1; 
		soundPriorities[15] = 1;
		soundPriorities[16] = 1; 							
		soundPriorities[18] = 1;
		soundPriorities[28] = 1;
		soundPriorities[11] = 3;
		soundPriorities[19] = 3;
	}
	
	private static void releaseSound(int i) {
		if (i < 0) {
			return;
		}
		if (soundPlayers != null && i >= 0 && i < soundPlayers.length && soundPlayers[i] != null) {
			try {
				soundPlayers[i].deallocate();
				soundPlayers[i].close();
			} catch (Exception e) {
			}
			soundPlayers[i] = null;
		}
		if (soundData != null && i >= 0 && i < soundData.length && soundData[i] != null) {
			soundData[i] = null;
		}
	}
	
	/**
	 * A sound is remembered for resuming only if it was actually playing. Otherwise resumeSoundId
	 * stays as it was, and -1 is ignored by startSound.
	 */
	private static void pauseActiveSound() {
		if (isSoundPlaying(activeSoundId)) {
			resumeSoundId = activeSoundId;
		}
		stopActiveSound();
	}

	private static void resumeQueuedSound() {
		startSound(resumeSoundId, false);
		resumeSoundId = -1;
		soundPauseStep = 0;
	}
			
	/**
	 * The player is closed and dropped even when stopping fails, so the slot can be recreated on
	 * the next start.
	 */
	private static void stopSound(int index) {
		if ((soundPlayers != null) && (index >= 0) && (index < soundPlayers.length) && (soundPlayers[index] != null)) {
			try {
				soundPlayers[index].stop();
				soundPlayers[index].deallocate();
				soundPlayers[index].close();
				soundPlayers[index] = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				soundPlayers[index].close();
				soundPlayers[index] = null;
			}
		}
	}

	static void stopActiveSound() {
		if (!soundsLoaded){
			return;
		}
		stopSound(activeSoundId);
		activeSoundId = -1;
	}


	private static boolean isSoundPlaying(int index) {
		if ((soundPlayers != null) && (index >= 0) && (index < soundPlayers.length)) {
			if (soundPlayers[index] != null) {
				try {
					return soundPlayers[index].getState() == Player.STARTED;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}
	
	static void playSound(int id) {
		startSound(id, false);
	}

	static void startSound(int id, boolean replace) {
		if (id < 0) {
			return;
		}
		if (!soundEnabled){
			return;
		}
		int currentSound = activeSoundId;
		// Ids below 10 are not restarted while they are already playing.
		if (id < 10) {
			if ((currentSound == id) && (currentSound >= 0)) {
				try {
					if (soundPlayers[currentSound].getState() == Player.STARTED) {
						return;
					}
				} catch (Exception e) {
				}
			}
		}
		
		// The caller's replace flag can only be raised here. A playing sound with an equal or
		// lower priority number keeps playing, and the new request is dropped.
		if (currentSound < 0) {
			replace = true;
		} else if (soundPriorities[currentSound] > soundPriorities[id]) {
			replace = true;
		} else {
			try {
				if ((soundPlayers[currentSound] == null) || (soundPlayers[currentSound].getState() != Player.STARTED)) {
					replace = true;
				}
			} catch (Exception e) {
				replace = true;
			}
		}
		
		if ((currentSound >= 0) && (replace) && (currentSound != id)) {
			stopSound(currentSound);
		}
		try {
			if (replace) {
				if (currentSound != id) {
					// A new player is built from the stored bytes on every start. If that fails,
					// the previous sound has already been stopped and activeSoundId still names
					// it.
					soundPlayers[id] = createPlayer(soundData[id]);
					if (soundPlayers[id] == null) {
						throw new Exception("Sound not created right");
					}
					activeSoundId = id;
					try {
						if (soundPlayers[id].getState() != Player.REALIZED) {
							soundPlayers[id].realize();
						}
					} catch (Exception e) {
						soundPlayers[id].realize();
					}
					soundPlayers[id].prefetch();
					try {
						VolumeControl vc = (VolumeControl) soundPlayers[id].getControl("VolumeControl");
						// Level 40 on VolumeControl's 0 to 100 scale. A player without a volume
						// control plays at its default level.
						vc.setLevel(40);
					} catch (Exception e) {
					}
					soundPlayers[id].setLoopCount(loopCounts[id]);
				}
				
				soundPlayers[id].start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean checkSequence(int id) {
		// A held key that matches the next expected key advances the sequence. Any other key press
		// starts it over from the first key.
		if (isKeyPressed(cheatSequences[id][cheatProgress[id]])) {
			cheatProgress[id] += 1;
			if (cheatProgress[id] == cheatSequences[id].length) {
				cheatProgress[id] = 0;
				cheatEntered[id] = true;
				switch (id) {
					case 1: {
						prizeWon = true;
						
						if (winLine == null) {
							winLine = new byte[5];
						}
						for (int i = 0; i < 5; i++){
							winLine[i] = (byte) (i + 5);
						}
						
						recalcScore();						
						// firstAmount is set from the recalculated total before being passed on.
						// The record then goes to save slot 1 or 2, depending on campaignMode.
						checkTarget(firstAmount = jackpotTotal);
						HighScoreScreen.insertScore(characters[3].label, firstAmount);
						
						if (campaignMode) {
							SaveManager.transferRecord(true, 1);
						} else {
							SaveManager.transferRecord(true, 2);
						}
						break;
					} case 2: {
						prizeWon = false;
						if (winLine == null) {
							winLine = new byte[5];
						}
						
						for (int i = 0; i < 5; i++){
							winLine[i] = -2;
						}
						
						recalcScore();
						firstAmount = jackpotTotal;
						break;
					}
				}
				return true;
			}
		} else {
			if (framePresses != 0){
				cheatProgress[id] = 0;
			}
		}
		return false;
	}
  private static boolean autoConfirm = false;
  private static int touchX;
  private static int touchY;
  private static boolean pressPending = false;

  protected void pointerPressed(int x, int y)
  {
    pressPending = true;
    touchReleased = false;
    dragging = false;

    int s = matchStateStack[matchStateIndex];
    // Touches below y 233 are soft keys: the left 55 px sends -6 and x above 185 sends -7, except
    // in state 21. The middle of this strip does nothing.
    if (y > 233) {
      if (x < 55)
      {
        if (stateStack[stateIndex] != 21)
          sendKey(-6);
      }
      else if ((x > 185) && (stateStack[stateIndex] != 21))
        sendKey(-7);
      return;
    }
    if (dragging && dragEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
      touchedRegion = null;
      dragging = false;
      pressedRegion = null;
      return;
    }
    touchX = x;
    touchY = y;

    // Screens other than the state 9 submenus resolve touches against the registered button list.
    // The same predicate appears in pointerDragged, pointerReleased and sendKey, so all four must
    // change together.
    if ((stateStack[stateIndex] != 9) || (matchStateStack[matchStateIndex] == 1) || (matchStateStack[matchStateIndex] == 27) || (matchStateStack[matchStateIndex] == 19)) {
      if (stateStack[stateIndex] == 21) {
        // In state 21 the two side bands (x < 32 or x > 208, y between 103 and 157) are ignored.
        // Other touches go to DeviceInfo only when touch is enabled.
        if (((x < 32) && (y < 157) && (y > 103)) || ((x > 208) && (y < 157) && (y > 103))) {
        } else if (DeviceInfo.touchEnabled)
          DeviceInfo.onTouch(touchX, touchY);
      }
      else if (stateStack[stateIndex] == 4)
      {
        pressPending = true;
      }
      else
      {
        // Walks the list from the last added to the first, so where regions overlap the one added
        // later wins.
        for (int i = buttonRegions.size() - 1; i >= 0; i--) {
          HitRegion hitArea = (HitRegion)buttonRegions.elementAt(i);
          if (hitArea.contains(x, y)) {
            pressedRegion = hitArea;
            touchedRegion = hitArea;
            break;
          }
        }
      }
      return;
    }
    switch (s) {
    case 13:

      if (inSubMenu) {
        if ((touchX > 100) && (touchX < 140) && (touchY > upArrowY - 15) && (touchY < upArrowY + 5))
          sendKey(Canvas.KEY_NUM2);
        if ((touchX > 100) && (touchX < 140) && (touchY > downArrowY - 5) && (touchY < downArrowY + 15))
          sendKey(Canvas.KEY_NUM8);
      }

      if (isConfirmVisible()) {
        int w = choiceSprites.getWidth(0);
        int h = choiceSprites.getHeight(0);
        // Confirm buttons are centred at x 70 and x 170 on row y 90. For example, w 60 and h 30
        // give a left box of x 40 to 100 and y 75 to 105.
        int y1 = 90 - (h >> 1);
        if ((touchY > y1) && (touchY < y1 + h)) {
          if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w)) {
            // A tap on the unselected button sends a key to move the selection, and a tap on the
            // selected one only records the side. The confirm itself comes from pointerReleased.
            // leftChoiceTouched is true after touching the left button and false after the right.
            if (leftChosen) {
              leftChoiceTouched = true;
              return;
            }
            sendKey(Canvas.KEY_NUM6);
            leftChoiceTouched = true;
            return;
          }
          if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w)) {
            if (!leftChosen) {
              leftChoiceTouched = false;
              return;
            }
            sendKey(Canvas.KEY_NUM4);
            leftChoiceTouched = false;
            return;
          }
        }
      }
      else if (!pickerOpen)
      {
        if (!allSolved())
        {
          int count = claimedBalls.length;
          // claimedBalls must hold at least one entry, because a zero count divides by zero. Icons
          // are 36 px wide across a width of 240. For example, a count of 4 gives a gap of 24 and,
          // in battleMode 1, xOff 5.
          int gap = (240 - count * 36) / count;
          int xOff = (240 - (gap * count + count * 36)) / 2 + (battleMode == 1 ? 5 : 0);
          if (battleMode == 1) {
            if ((touchY > 152) && (touchY < 222)) {
              int x1 = xOff + 0;
              System.out.println(new StringBuffer().append("Xoff ").append(x1).toString());
              if ((touchX > x1) && (touchX < x1 + 36)) {
                // The first tap selects an icon and a second tap on the same icon sends fire. This
                // branch does not return, so the next icon's test still runs.
                if (currentSlot != 0)
                  currentSlot = 0;
                else
                  sendKey(Canvas.KEY_NUM5);
              }
              int x2 = xOff + gap * 3 + 108;
              if ((touchX > x2) && (touchX < x2 + 36)) {
                if (currentSlot != 1) {
                  currentSlot = 1;
                  return;
                }
                sendKey(Canvas.KEY_NUM5);
                return;
              }
            }
          }
          else if ((battleMode == 2) && (touchY > 152) && (touchY < 222))
          {
            int x1 = xOff + 0;
            if ((touchX > x1) && (touchX < x1 + 36)) {
              if (currentSlot != 0)
                currentSlot = 0;
              else
                sendKey(Canvas.KEY_NUM5);
            }
            int x2 = xOff + (gap << 1) + 72;
            if ((touchX > x2) && (touchX < x2 + 36)) {
              if (currentSlot != 1)
                currentSlot = 1;
              else
                sendKey(Canvas.KEY_NUM5);
            }
            int x3 = xOff + (gap << 2) + 144;
            if ((touchX > x3) && (touchX < x3 + 36)) {
              if (currentSlot != 2) {
                currentSlot = 2;
                return;
              }
              sendKey(Canvas.KEY_NUM5);
              return;
            }
          }
        } else {
          int w = choiceSprites.getWidth(0);
          int h = choiceSprites.getHeight(0);
          System.out.println("420");
          int y1 = 90 - (h >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w)) {
              if (leftChosen) {
                leftChoiceTouched = true;
              }
              else
              {
                sendKey(Canvas.KEY_NUM6);
                leftChoiceTouched = true;
              }
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w)) {
              if (!leftChosen) {
                leftChoiceTouched = false;
                return;
              }
              sendKey(Canvas.KEY_NUM4);
              leftChoiceTouched = false;
              return;
            }
          }
        }
      }
      else if (!isConfirmVisible())
      {
        System.out.println("468");
        // Two columns of five cells, each 70 by 22. Cells step 90 px across and 27 px down from a
        // corner placed so item 39 is centred at (66, 98).
        int x0 = 66 - (uiSprites.getWidth(39) >> 1);
        int y0 = 98 - (uiSprites.getHeight(39) >> 1);
        for (int ix = 0; ix < 2; ix++) {
          int x1 = x0 + ix * 90;
          // the scroll bar at the right edge moves the list instead of selecting
          if ((touchX > 200) && (touchX < 220)) {
            // Arrows at the top and bottom of the scroll bar move scrollRow by one, clamped to
            // 0..10. At either limit cursorRow snaps to the first or last row.
            if ((touchY > 75) && (touchY < 95))
            {
              scrollRow -= 1;
              if (scrollRow < 0) {
                scrollRow = 0;
                cursorRow = 0;
              }
            }
            if ((touchY > 205) && (touchY < 225))
            {
              scrollRow += 1;
              if (scrollRow > 10) {
                cursorRow = 4;
                scrollRow = 10;
              }
            }
            return;
          }
          if ((touchX > x1) && (touchX < x1 + 70)) {
            for (int iy = 0; iy < 5; iy++) {
              int y1 = y0 + iy * 27;
              if ((touchY > y1) && (touchY < y1 + 22)) {
                if ((cursorCol == ix) && (cursorRow == iy)) {
                  sendKey(Canvas.KEY_NUM5);
                } else {
                  // The direction compares the tapped row with the old cursorRow, so it must be
                  // worked out before cursorRow is overwritten. It is -1 when moving down and 1
                  // otherwise.
                  int direction = 1;
                  if (cursorRow < iy) direction = -1;
                  cursorCol = ix;
                  cursorRow = iy;
                  moveCursor(direction);
                }
              }
            }
          }
        }
      }
      break;
    // In these submenus any touch counts as fire.
    case 2:
    case 4:
    case 5:
    case 6:
    case 9:
    case 12:
    case 16:
    case 18:
    case 20:
    case 21:
    case 23:
    case 25:
    case 26:
      sendKey(Canvas.KEY_NUM5);
      return;
    case 24:
    {
      int x2 = touchX;
      int y2 = touchY;
      // Two options sit at x 52 and x 146 on y 144. Tapping the active option confirms, and
      // tapping the other one flips splitSelected.
      if ((y2 > 144) && (y2 < 144 + ballSprites.getHeight(4))) {
        if ((x2 > 52) && (x2 < 52 + ballSprites.getWidth(4))) {
          if (splitSelected)
            sendKey(Canvas.KEY_NUM5);
          else
            splitSelected = !splitSelected;
        }
        if ((x2 > 146) && (x2 < 146 + ballSprites.getWidth(5))) {
          if (!splitSelected) {
            sendKey(Canvas.KEY_NUM5);
            return;
          }
          splitSelected = !splitSelected;
        }
      }
      break;
    }
    case 17:

      // Only touches above y 280 count. Between the arrows, with a 20 px margin on each side, a
      // touch confirms.
      if (touchY < 280) {
        if ((touchX > 100) && (touchX < 140) && (touchY > upArrowY - 15) && (touchY < upArrowY + 5))
          sendKey(Canvas.KEY_NUM2);
        else if ((touchX > 100) && (touchX < 140) && (touchY > downArrowY - 5) && (touchY < downArrowY + 15))
          sendKey(Canvas.KEY_NUM8);
        else if ((touchY > upArrowY + 20) && (touchY < downArrowY - 20))
          sendKey(Canvas.KEY_NUM5);
      }
      break;
    case 22:

      // buttonX and buttonY must hold at least 11 entries before this menu gets a touch. Index
      // 0..10 runs row by row through takenCells. Each box reaches from a fixed offset before its
      // node to a fixed right and bottom edge. Locked nodes cannot be selected, and tapping the
      // current node confirms. The boxes are tested from index 10 down and only the first hit acts,
      // so where boxes overlap the higher index wins.
      if (isPlayerTurn) {
        if ((touchY > buttonY[10] - 15) && (touchY < 272) && (touchX > buttonX[10] - 15) && (touchX < 220))
        {
          if ((boardRow == 2) && (boardCol == 3))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[2][3]) {
            boardRow = 2;
            boardCol = 3;
          }
        }
        else if ((touchY > buttonY[9] - 11) && (touchY < 272) && (touchX > buttonX[9] - 13) && (touchX < 167))
        {
          if ((boardRow == 2) && (boardCol == 2))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[2][2]) {
            boardRow = 2;
            boardCol = 2;
          }
        }
        else if ((touchY > buttonY[8] - 11) && (touchY < 270) && (touchX > buttonX[8] - 11) && (touchX < 110))
        {
          if ((boardRow == 2) && (boardCol == 1))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[2][1]) {
            boardRow = 2;
            boardCol = 1;
          }
        }
        else if ((touchY > buttonY[7] - 16) && (touchY < 272) && (touchX > buttonX[7] - 15) && (touchX < 53))
        {
          if ((boardRow == 2) && (boardCol == 0))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[2][0]) {
            boardRow = 2;
            boardCol = 0;
          }
        }
        else if ((touchY > buttonY[6] - 12) && (touchY < 251) && (touchX > buttonX[6] - 14) && (touchX < 189))
        {
          if ((boardRow == 1) && (boardCol == 2))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[1][2]) {
            boardRow = 1;
            boardCol = 2;
          }
        }
        else if ((touchY > buttonY[5] - 11) && (touchY < 250) && (touchX > buttonX[5] - 10) && (touchX < 131))
        {
          if ((boardRow == 1) && (boardCol == 1))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[1][1]) {
            boardRow = 1;
            boardCol = 1;
          }
        }
        else if ((touchY > buttonY[4] - 11) && (touchY < 251) && (touchX > buttonX[4] - 9) && (touchX < 84))
        {
          if ((boardRow == 1) && (boardCol == 0))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[1][0]) {
            boardRow = 1;
            boardCol = 0;
          }
        }
        else if ((touchY > buttonY[3] - 16) && (touchY < 231) && (touchX > buttonX[3] - 19) && (touchX < 205))
        {
          if ((boardRow == 0) && (boardCol == 3))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[0][3]) {
            boardRow = 0;
            boardCol = 3;
          }
        }
        else if ((touchY > buttonY[2] - 16) && (touchY < 229) && (touchX > buttonX[2] - 15) && (touchX < 159))
        {
          if ((boardRow == 0) && (boardCol == 2))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[0][2]) {
            boardRow = 0;
            boardCol = 2;
          }
        }
        else if ((touchY > buttonY[1] - 16) && (touchY < 229) && (touchX > buttonX[1] - 14) && (touchX < 107))
        {
          if ((boardRow == 0) && (boardCol == 1))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[0][1]) {
            boardRow = 0;
            boardCol = 1;
          }
        }
        else if ((touchY > buttonY[0] - 16) && (touchY < 231) && (touchX > buttonX[0] - 14) && (touchX < 60))
        {
          if ((boardRow == 0) && (boardCol == 0))
            sendKey(Canvas.KEY_NUM5);
          else if (!takenCells[0][0]) {
            boardRow = 0;
            boardCol = 0;
          }
        }

        // With autoConfirm set, every tap on the map sends fire, whether or not it hit a node.
        if (autoConfirm)
          sendKey(Canvas.KEY_NUM5);
      } break;
    default:
      break;
    }
  }

  protected void pointerDragged(int x, int y)
  {
    // The drag start time and y are taken only on the first move of a gesture, because press and
    // release both clear dragging.
    if (!dragging) {
      dragStartTime = System.currentTimeMillis();
      dragStartY = y;
    }
    touchReleased = false;
    dragMoved = true;
    dragging = true;
    DeviceInfo.dragging = true;
    if (dragEnabled) {
      touchX = x;
      touchY = y;
      int s = matchStateStack[matchStateIndex];
      if (stateStack[stateIndex] == 21) {
        if (((x < 32) && (y < 157) && (y > 103)) || ((x > 208) && (y < 157) && (y > 103))) {
        } else if (DeviceInfo.touchEnabled)
          DeviceInfo.onTouch(touchX, touchY);
        return;
      }
      else if (stateStack[stateIndex] == 4)
      {
        return;
      }
      if ((stateStack[stateIndex] != 9) || (matchStateStack[matchStateIndex] == 1) || (matchStateStack[matchStateIndex] == 27) || (matchStateStack[matchStateIndex] == 19)) {
        for (int i = buttonRegions.size() - 1; i >= 0; i--) {
          HitRegion h = (HitRegion)buttonRegions.elementAt(i);
          // A drag retargets only when it enters a different region, so staying inside one region
          // never re-reports it.
          if ((h.contains(x, y)) && (h != touchedRegion)) {
            pressedRegion = h;
            touchedRegion = h;
            return;
          }
        }
        return;
      }
      if (s == 13) {
        if (isConfirmVisible()) {
          int w = choiceSprites.getWidth(0);
          int h = choiceSprites.getHeight(0);
          int y0 = 90 - (h >> 1);
          if ((touchY > y0) && (touchY < y0 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w))
            {
              // leftChoiceTouched keeps each drag move event over the same button from sending the key
              // again.
              if ((!leftChosen) && (!leftChoiceTouched))
              {
                sendKey(Canvas.KEY_NUM6);
                leftChoiceTouched = true;
              }
              return;
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w))
            {
              if ((leftChosen) && (leftChoiceTouched))
              {
                sendKey(Canvas.KEY_NUM6);
                leftChoiceTouched = false;
              }
              return;
            }
          }
        }
        else if ((!pickerOpen) && (allSolved())) {
          int w = choiceSprites.getWidth(0);
          int h = choiceSprites.getHeight(0);
          int y1 = 90 - (h >> 1);
          int x0 = 70 - (w >> 1);
          int x2 = 170 - (w >> 1);
          if ((touchY > y1) && (touchY < y1 + h))
          {
            if ((touchX > x0) && (touchX < x0 + w)) {
              if ((!leftChosen) && (!leftChoiceTouched)) {
                sendKey(Canvas.KEY_NUM4);
                leftChoiceTouched = true;
                return;
              }
            }
            else if ((touchX > x2) && (touchX < x2 + w) && (leftChosen) && (leftChoiceTouched))
            {
              sendKey(Canvas.KEY_NUM6);
              leftChoiceTouched = false;
            }
          }
        }
      }
    }
  }

  protected void pointerReleased(int x, int y)
  {
    dragging = false;
    DeviceInfo.dragging = false;

    // A confirm (53) fires on release only when the finger lifts on the button that is already
    // selected. The hit test uses touchX and touchY from the last press or drag, not the release
    // point.
    if ((stateStack[stateIndex] == 9) && (matchStateStack[matchStateIndex] != 1) && (matchStateStack[matchStateIndex] != 27) && (matchStateStack[matchStateIndex] != 19)) {
      if (matchStateStack[matchStateIndex] == 13) {
        if (isConfirmVisible()) {
          int w = choiceSprites.getWidth(0);
          int h = choiceSprites.getHeight(0);
          int y1 = 90 - (h >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w))
            {
              if (leftChosen)
                sendKey(Canvas.KEY_NUM5);
              return;
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w))
            {
              if (!leftChosen)
                sendKey(Canvas.KEY_NUM5);
              return;
            }
          }
        }
        else if ((!pickerOpen) && (allSolved())) {
          int w = choiceSprites.getWidth(0);
          int h = choiceSprites.getHeight(0);
          int y1 = 90 - (h >> 1);
          int x1 = 70 - (w >> 1);
          int x2 = 170 - (w >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > x1) && (touchX < x1 + w))
            {
              if (leftChosen)
                sendKey(Canvas.KEY_NUM5);
            }
            else if ((touchX > x2) && (touchX < x2 + w) && (!leftChosen))
              sendKey(Canvas.KEY_NUM5);
          }
        }
      }
    }
    else if (pressPending)
    {
      // Button regions are matched again at the release point, so pressedRegion names the region
      // under the lifted finger.
      if (stateStack[stateIndex] == 21) {
        DeviceInfo.onTouch(x, y);
      } else {
        for (int i = buttonRegions.size() - 1; i >= 0; i--) {
          HitRegion hitArea = (HitRegion)buttonRegions.elementAt(i);
          if (hitArea.contains(x, y)) {
            pressedRegion = hitArea;
            touchedRegion = hitArea;
            break;
          }
        }
      }
    }
    // touchReleased stays true from a release until the next press or drag, and sendKey reads it
    // to tell a lifted finger from a held one.
    arrowRepeatTime = 0L;
    touchReleased = true;
  }

  public static void clearButtons()
  {
    buttonRegions.removeAllElements();
    System.gc();
  }

  public static void addButton(int x, int y, int w, int h, int id)
  {
    buttonRegions.addElement(new HitRegion(x, y, w, h, id));
    // Any earlier press is dropped, so takePressedId cannot return an id matched against an older
    // layout.
    pressedRegion = null;
  }

  /**
   * Returns the pressed id once and then clears it. It returns -1 when nothing is pending.
   */
  public static int takePressedId()
  {
    int r = -1;
    if (pressedRegion != null) {
      r = pressedRegion.id;
      pressedRegion = null;
    }
    return r;
  }

  /**
   * True while the confirm panel of submenu 13 is shown, with its two buttons at x 70 and x 170.
   */
  static boolean isConfirmVisible()
  {
    return confirmPending;
  }

  static void sendKey(int key)
  {
    if ((stateStack[stateIndex] == 9) && (matchStateStack[matchStateIndex] != 1) && (matchStateStack[matchStateIndex] != 27) && (matchStateStack[matchStateIndex] != 19)) {
      GloftGOBA.screen.keyPressed(key);
    } else if (!dragging)
    {
      // fire, left and right pass only once released; up and down only while pressed
      if (((key == Canvas.KEY_NUM5) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6)) ? touchReleased : (((key != Canvas.KEY_NUM2) && (key != Canvas.KEY_NUM8)) || (!touchReleased)))
        GloftGOBA.screen.keyPressed(key);

      // Up and down use up the pending press.
      if (((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM8)) && (pressPending))
        pressPending = false;
    }
    else
    {
      // While dragging, only up and down get through, so sliding a finger never fires a confirm.
      if ((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM8)) {
        GloftGOBA.screen.keyPressed(key);
        return;
      }
    }
  }
}
