import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose state is held in static fields, so every instance shares one key state,
 * one set of renderers and one sound table. The constructor also runs this canvas as its own
 * thread.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * keysHeld, keyInput, animTick, bannerOffset and frameCounter2 hold bits from keyToMask, and
     * clearKeyState zeroes all five together.
     */
    private static int keysHeld = 0;
    private static int keyInput = 0;
    private static int animTick = 0;
    private static int bannerOffset = 0;
    private static int frameCounter2 = 0;

    private static boolean paused = false;

    private static long lastTickTime;
    private static long frameStartTime;

    private static int activeMenuSlot;

    /**
     * Holds up to eight entries, with stateIndex marking the position in use.
     */
    static int[] stateStack = new int[8];
    static int stateIndex = 0;

    private static boolean isDirty = false;
    private static BarRenderer activeRenderer;

    /**
     * Each row holds eight 24-bit RGB colors with no alpha byte.
     */
    private static int[][] menuColors = {
        {0xffffff, 0x7a5636, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff},
        {0xffdd49, 0x543f06, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49, 0xffdd49},
        {0xffffff, 0xae9573, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff},
        {0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573, 0xae9573}
    };

    private static int hitCount2;
    private static boolean firstFrame = true;

    private static int reelSpin;

    private static int[][] levelLayouts = {
     {26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0 },
     {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 0xb09755 }};

    private static int cursorRow3 = 0;
    private static boolean exitRequested = false;
    private static boolean needsLayout = false;

    private static long lastInputTime;

    private static long currentTime;
    private static long lastFrameTime;
    private static long frameDelta;

    static int frameCounter = 0;

    private static long lastPaintTime = 0;

    public static Graphics screenGraphics = null;

    private static boolean fadeComplete = false;

    private static int scrollOffset = 0;
    private static Graphics backBuffer2 = null;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    public static int bannerTimer = -1;
    private static boolean assetsLoaded = false;

    private static Image cachedImage;
    /**
     * Runs once at class load, before any constructor, and creates a 240x260 offscreen image.
     * drawMessages uses the same extent, with x up to 240 and y up to 260.
     */
    private static Graphics frameGraphics = (cachedImage = Image.createImage(240, 260)).getGraphics();
    private static int assetCount;
    private static int assetPosition;
    private static int[] assetOffsets;
    private static byte[][] assetCache;
    private static InputStream dataStream;

    private static String[] menuLabels;
    static String[] labels2;
    private static String[] labels;

    public static int maxStepIndex = 0;
    public static int difficulty;
    public static boolean goalReached;
    static boolean audioReady = false;

    private static int inputCooldown = 0;
    private static int cursor = 0;
    private static boolean gameOver = false;
    private static int offsetX = -15;
    private static boolean boardReady = false;
    private static int betAmount = 0;
    private static int displayedMoney = 0;
    private static byte[][] paletteTable = new byte[25][4];

    private static int[] delayTable = new int[25];
    private static int[] durationTable = new int[25];

    private static byte[] bufA;
    private static byte[] bufB;
    private static byte[] bufC;
    private static byte[] bufD;

    private static byte[] bufE;

    private static byte[][] jackpotSymbols = new byte[4][4];
    private static byte[] bufF;
    private static byte[] cursorBytes = new byte[4];
    private static byte[] headerB = new byte[4];

    private static byte[] headerC = new byte[4];
    private static byte[] cursorSlot2 = new byte[4];

    private static byte[] headerE = new byte[4];

    private static byte[] headerF = new byte[4];
    private static boolean dirty = false;

    public static int chosenActor = 0;
    public static byte battleMode = 1;

    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxWidth = 0;
    private static int boxHeight = 0;
    public static int actorIndex = 0;

    public static int actorSlot = 0;

    private static int defaultState = 0;
    private static byte flagA = 0;
    private static byte flagB = 0;

    private static byte cursorSlot = 0;

    private static boolean animatingJackpot = false;

    private static long elapsedTicks = 0;

    private static byte activeRow = 1;

    private static int nextState = 0;

    private static boolean isPaused = false;
    private static boolean animating = true;

    private static int gameTicks = 0;

    private static String titleText = "";
    private static String mapName = "";
    private static String hintText = "";
    private static String footerText = "";
    private static boolean bannerVisible = false;
    private static boolean animating2 = true;
    private static boolean autoAdvance = true;

    private static int STAGE_A_ID = 4;
    private static int STAGE_B_ID = 5;
    private static int selectMask = 15;
    private static int confirmMask = 16;
    private static int cancelMask = 32;
    private static int HIGHLIGHT_FLAG = 64;
    private static byte[] iconOn = new byte[4];
    private static byte[] iconOff = new byte[4];
    private static int[] recordIds = new int[3];
    private static byte[] menuPalette = new byte[4];
    private static int menuTopY = 0;
    private static int bottomY = 0;
    private static boolean clearScreen = true;
    private static int bannerProgress = 0;
    private static int lastFrameIndex;
    private static int returnCode;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static String bannerText = "";

    private static int lastMode;

    private static int[] frameSequence = new int[8];
    private static int stackTop = 0;
    
    private static byte[] avatarBytes = new byte[4];
    private static byte[] iconBytes = new byte[4];
    private static int hitCount = 0;
    private static int targetScore = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static byte[] currentBoard = null;
    private static byte[] initialBoard = null;
    private static boolean[] flagsA = new boolean[30];
    private static boolean[] columnSolved = new boolean[3];
    private static int rowCount = 3;
    private static int currentSlot = 0;
    private static boolean inSubMenu;
    private static boolean dirty2 = false;

    private static boolean confirmPending = false;
    private static boolean hasResult = false;

    private static int scrollRow = 0;
    private static boolean[] filledSlots = new boolean[3];
    private static int comboCount = 0;

    private static boolean comboActive = false;

    private static byte[] blinkPattern = {1, 2, 1, 2, 1};
    private static int blinkIndex;
    private static byte[] blinkBuffer = null;
    private static int spriteFrame = 0;

    private static int[] otherSlots = {0, 0};

    private static int[] rowSlots = new int[3];
    private static int rowSlotCursor = 0;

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
    private static int pickedCol;
    private static int pickedRow;
    private static boolean[][] groupFlags = {{false, false, false, false}, {false, false, false},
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
    private static int itemCount = 0;
    private static int actionDelay = 0;
    private static byte[] cycleSequence = {-1, 4, 5, 6, 6, 5, 4};
    private static int cycleIndex = 0;
    private static int[] handScores = new int[5];
    private static int idleTicks = 0;
    private static boolean inMenu = true;
    private static boolean bgmOn = true;

    private static boolean vibeOn = true;

    private static boolean lightOn = true;
    private static boolean debugOn = false;
    private static boolean bonusReady = true;
    private static boolean demoMode = false;
    private static int demoTicks = 0;
    private static boolean gameEnded = false;
    private static byte[] idleHand = null;
    private static int progressSteps = 1;
    private static int replayPos;
    private static int lastBarStep;
    public static BarRenderer fontRenderer = null;
    private static BarRenderer shopScreen = null;
    private static BarRenderer cursorSprite = null;
    private static BarRenderer buttonSet = null;
    private static BarRenderer cursorSet = null;
    public static BarRenderer iconSprites = null;
    public static BarRenderer helpScreen = null;
    private static BarRenderer digitRenderer = null;
    private static BarRenderer bannerSet = null;
    private static BarRenderer blinkSprite = null;
    private static BarRenderer barWidget = null;
    public static BarRenderer bodyFont = null;
    private static BarRenderer logoScreen = null;
    private static BarRenderer introSet = null;
    private static BarRenderer endSet = null;
    static BarRenderer bannerRenderer = null;
    private static BarRenderer buttonSprite = null;
    private static BarRenderer normalBar = null;
    private static BarRenderer itemSet = null;
    private static BarRenderer bottomWidget = null;
    private static BarRenderer buildScreen = null;
    static BarRenderer backgroundWidget = null;
    private static BarRenderer buttonOne = null;
    private static BarRenderer badgeSprites = null;
    private static BarRenderer arenaScreen = null;
    private static BarRenderer actionIcons = null;
    private static BarRenderer battleScreen = null;
    private static BarRenderer groundSet = null;
    private static BarRenderer choiceSprites = null;
    private static BarRenderer chatScreen = null;
    private static BarRenderer friendScreen = null;
    private static BarRenderer cardBuffer = null;
    private static BarRenderer eventScreen = null;
    private static BarRenderer doorSet = null;
    private static BarRenderer bonusScreen = null;
    private static BarRenderer coinSet = null;
    private static BarRenderer gemSet = null;
    private static SpriteFrame currentSprite = null;
    private static SpriteFrame enemyAnim = null;

    public static SpriteFrame[] characters = null;

    private static int maxSelectableIndex;
    private static boolean drawing = true;
    private static boolean returnFlag = false;
    private static byte[] downArrowFrames = new byte[4];
    private static byte[] mpPalette = new byte[4];
    private static byte[] dealtHand = new byte[4];
    private static byte[] playerHand = new byte[4];
    private static byte[] barBuffer = new byte[4];
    private static int cursorIndex;
    private static int[] currentItemIds;
    private static int currentScreen;
    private static int spareMax;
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
    private static long lastFrameTime2 = 0;
    
    private static int lastAction = -1;
    private static int actionCount = 0;
    private static int actionIndex = 0;
    private static int actionArg = 0;
    private static int actionState = 0;
    private static boolean actionReady = true;
    private static boolean actionDone = false;
    private static int actionTimer = 0;
    
    private static String[] pageStrings = null;
    
    private static Player[] players = null;
    private static byte[][] soundData = null;
    private static int[] loopCounts = null;
    private static int[] soundLengths = null;
    private static int activeSoundId = -1;
    private static int lastInput = -1;
    private static boolean soundPaused = false;
    private static int[] soundVolumes = {0};
    private static int[][] channelTable = {{1024, 2, 8, 128, 512},{1024, 4, 8, 128, 512},{1024, 8, 8, 128, 512}};
    private static int[] channelState = new int[3];
    private static boolean[] channelMuted = new boolean[3];
    
    /**
     * 10 is only the initial capacity, and the Vector grows past it.
     */
    private static Vector buttonRegions = new Vector<>(10);
    private static HitRegion eventHandler = null;
    private static int eventCount;
    private static int eventIndex;
    private static boolean eventBusy = false;
    private static boolean dragEnabled = true;
    private static boolean dragging = false;
    private static boolean eventLocked = false;
    private static long dragStartTime = 0;
    private static HitRegion eventTarget = null;
    public static boolean quitRequested;

       public GameCanvas() {
        // The thread starts before the records are opened, so its first steps may overlap
        // openRecords.
        setFullScreenMode(true);
        (new Thread(this)).start();
        SaveManager.openRecords();
    }

    protected void keyPressed(int keyCode) {
        // Bits are only ever added here. A press stays in keyInput until clearKeyState runs.
        keyInput |= keyToMask(keyCode);
        // keysHeld takes all of keyInput, not only this key, so it also picks up bits still
        // pending from earlier presses. For example, pressing 4 and then 5 without a clear leaves
        // 0x30 in both masks.
        keysHeld |= keyInput;
    }

    protected void keyReleased(int keyCode) {
        // A release only sets bits in animTick and clears nothing in keyInput or keysHeld. A key
        // pressed and released before the next clear is therefore set in all three masks.
        animTick |= keyToMask(keyCode);
    }

    /**
     * Returns true when any bit of mask is set in frameCounter2, so a mask of 0x30 matches key 4
     * or key 5. Key events here never set frameCounter2, and only clearKeyState zeroes it.
     */
    public static boolean isKeyHeld(int mask) {
        if ((frameCounter2 & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Drops every press and release that arrived before the call, because all masks reset at once.
     */
    public static void clearKeyState() {
        keysHeld = 0;
        keyInput = 0;
        animTick = 0;
        bannerOffset = 0;
        frameCounter2 = 0;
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
     * at the right. -1 means no label on that side. Any other index must lie inside labels2, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    static void drawMessages(int leftTxt, int rightTxt) {
        if (paused){ 
            return ; 
        }

        String t0 = (leftTxt != -1) ? labels2[leftTxt] : "";
        
        String t1 = (rightTxt != -1) ? labels2[rightTxt] : "";

        if (paused){ 
            return ;
        }

        // The style is saved here and restored at the end, so the caller's style is unchanged
        // afterwards. An exception from a draw call would skip the restore.
        int f = fontRenderer.getStyle();
        fontRenderer.setStyle(9);
        // The reference test against the "" literal assigned above skips a side whose index was
        // -1.
        if (t0 != "") {
            // Frame 0 is anchored at x 0 and frame 1 at x 240, the right edge. Both sit at y 260,
            // four pixels below the text at 256.
            digitRenderer.drawFrame(screenGraphics, 0, 0, 256 + 4, 0);
            // The text is centered at x 26 (10 + 16). The right label mirrors it at 240 - 26 =
            // 214, and both are bottom-anchored on y 257.
            fontRenderer.drawString(screenGraphics, t0, 10 + 16, 256 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (t1 != "") {
            digitRenderer.drawFrame(screenGraphics, 1, 240, 256 + 4, 0);
            fontRenderer.drawString(screenGraphics, t1, 240 - 10 - 16, 256 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        fontRenderer.setStyle(f);
    }

}
