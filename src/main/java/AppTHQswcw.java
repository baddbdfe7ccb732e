import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameDelay2 = 70;
    public static GameScreen canvas;
    public static Display display;
    public static AppTHQswcw instance;
    public static final Object lock = new Object();
    public static byte[] buffer;
    public static int tickCount;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    private static int[] clipStack = new int[72];
    private static int pendingKey;
    private static final int[] colorTable3 = new int[16];
    private static int commandCount;
    public static final Object[] objectPool = new Object[20];
    public static final Sprite[] spriteSlots = new Sprite[20];
    public static final Animation[] sprites = new Animation[1];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean resourcesLoaded;
    private static boolean paused4;
    private static int[] channelState = {0, 1, 0};
    private static int[] channelSavedState = {0, 1, 0};
    private static boolean[] channelDirty = new boolean[3];
    private static int[] channelSound = {-1, -1, -1};
    private static int lastTime2;
    public static final String[] strings = new String[385];
    private static final int[] stringOffsets = new int[385];
    private static String checkReport;
    public static final int[] sineTable = new int[129];
    public static int[] rngState;
    public static final byte[] resourceData;
    public static DataInputStream inputStream;
    public static int streamOffset;
    public static int streamLength;
    public static int streamMark;
    public static int[] streamTable;
    private static boolean resourcesOpen;
    private static boolean textLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static long loadStartTime;
    private static boolean loadFailed;
    private static boolean loadDone;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static byte[][] frameData;
    private static byte[][] animData;
    private static Image[] images;
    private static byte[] tileData;
    private static int tileCount;
    private static boolean tilesReady;
    private static int imageCount;
    private static boolean imagesReady;
    private static byte[][] spriteFrames;
    private static short[][] spriteOffsets;
    private static byte[][] fontData;
    private static Font[] fonts;
    public static String currentText;
    public static int currentFont;
    public static int textColor;
    private static int lastFont;
    private static long frameStart;
    private static long frameEnd;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long resumeTime;
    private static long elapsedTime;
    private static int frameCount;
    private static int fps;
    public static int deltaTime;
    public static int frameTime;
    public static byte[][] levelData;
    public static byte[][] layerData;
    public static short[] mapTiles;
    private static int textLength;
    private static String textBuffer;
    private static int textCursor;
    private static String inputText;
    private static final Panel[] panels;
    private static short[] charCodes;
    private static char lastChar;
    private static int charIndex;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int keyRepeat;
    public static int keyHoldTime;
    private static Thread[] threads;
    public static final String[] messages;
    private static Image[] iconImages;
    private static int iconCount;
    private static int iconIndex;
    private static long idleTime;
    public static int pendingAction;
    public static volatile int activeThreads;
    private static boolean soundLoaded;
    private static boolean soundMuted;
    public static volatile boolean stopThreads;
    private static byte[][] soundHeaders;
    private static int[] soundLengths;
    private static final BackgroundTask backgroundTask;
    private static int currentSound;
    private static int lastSound;
    private static int[] soundQueue;
    private static int[] soundPriorities;
    private static int soundVolume;
    private static int soundLoop;
    private static int soundDelay;
    private static int soundTimer;
    private static boolean vibrationOn;
    private static boolean vibrating;
    private static boolean soundPlaying;
    private static Panel activePanel;
    private static int panelIndex;
    private static int panelCount;
    private static boolean panelOpen;
    private static boolean panelClosing;
    private static boolean panelChanged;
    private static boolean soundPaused;
    private static int volumeLevel;
    private static int[] soundIds;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int worldWidth;
    public static int worldHeight;
    public static final byte[] unitRadius;
    public static int hudMode;
    public static int hudTimer;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int backWidth;
    public static int backHeight;
    public static boolean backBufferDirty;
    public static boolean fullRedraw;
    public static boolean hudDirty;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapTileX;
    public static int mapTileY;
    public static boolean mapDirty;
    public static byte[] terrainTiles;
    public static byte[] terrainFlags;
    public static final int[] pathX;
    public static final int[] pathY;
    public static int[] pathCosts;
    public static int pathLength;
    public static int viewRange;
    public static final int fixedWidth;
    public static final int fixedHeight;
    public static final int maxDistance;
    public static StringBuffer textBuilder;
    public static final StringBuffer lineBuilder;
    public static int textWidth;
    public static int textHeight;
    public static boolean newGame;
    public static boolean gameOver;
    public static boolean missionComplete;
    public static boolean missionFailed;
    public static byte playerSide;
    public static byte enemySide;
    public static byte difficulty;
    public static byte missionIndex;
    public static byte[] unitTypes;
    public static byte[] unitSides;
    public static byte[] unitStates;
    public static byte[] unitFlags;
    public static int[] unitHealth;
    public static int unitCount;
    public static int selectedUnit;
    public static int unitCursor;
    public static final byte[] entityType;
    public static final byte[] entityTeam;
    public static final byte[] entityState;
    public static final int[] entityX;
    public static final int[] entityY;
    public static final int[] entityTargetX;
    public static final int[] entityTargetY;
    public static final byte[] entityDirection;
    public static final int[] entityHealth;
    public static final int[] entityMaxHealth;
    public static final int[] entitySpeed;
    public static final int[] entityTimer;
    public static final int[] entityFrame;
    public static final int[] entityTarget;
    public static final byte[] projectileType;
    public static final int[] projectileX;
    public static final int[] projectileY;
    public static final int[] projectileDx;
    public static final int[] projectileDy;
    public static final int[] projectileTimer;
    public static final int[] projectileOwner;
    public static final int[] projectileDamage;
    public static final byte[] effectType;
    public static final int[] effectX;
    public static final int[] effectY;
    public static final int[] effectDx;
    public static final int[] effectDy;
    public static final int[] effectTimer;
    public static final int[] effectFrame;
    public static final int[] effectScale;
    public static final int[] effectColor;
    public static final int[] effectLife;
    public static final int[] effectOwner;
    public static final byte[] particleType;
    public static final int[] particleTimer;
    public static final int[] debrisX;
    public static final int[] debrisY;
    public static final int[] debrisTimer;
    public static int killCount;
    public static int lossCount;
    public static int score;
    public static int bonus;
    public static int credits;
    public static int[] teamScores;
    public static int objectiveCount;
    public static int objectiveIndex;
    public static int objectiveTimer;
    public static int reinforcementTimer;
    public static int reinforcementCount;
    public static int waveIndex;
    public static int waveTimer;
    public static int spawnTimer;
    public static int spawnIndex;
    public static boolean spawning;
    public static int alertLevel;
    public static boolean alarmOn;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossPhase;
    public static boolean cursorVisible;
    public static boolean cursorLocked;
    public static int cursorMode;
    public static boolean cursorMoved;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static final int[] menuItems;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuTimer;
    public static int menuX;
    public static int menuY;
    public static boolean menuOpen;
    public static boolean menuChanged;
    public static boolean confirmShown;
    public static boolean helpShown;
    public static String menuTitle;
    public static int selectedMission;
    public static boolean tutorialOn;
    public static boolean tutorialShown;
    public static boolean tutorialDone;
    public static byte tutorialStep;
    public static boolean tutorialPaused;
    public static byte[] squadType;
    public static int[] squadX;
    public static int[] squadY;
    public static int[] squadHealth;
    public static int[] squadOrder;
    public static int[] squadTarget;
    public static int squadCount;
    public static int squadSelected;
    public static int squadLeader;
    public static final int[] teamColors;
    public static final int[] teamHighlightColors;
    public static int colorIndex;
    public static int flashTimer;
    public static final int[] markerX;
    public static final int[] markerY;
    public static int markerCount;
    public static int markerIndex;
    public static int markerTimer;
    public static final int[] triangleNumbers;
    public static final int[] triangleRows;
    public static boolean gamePaused;
    public static boolean menuRequested;
    public static boolean exitRequested;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static int saveSlot;
    public static int loadSlot;
    public static boolean saveExists;
    public static int statShots;
    public static int statHits;
    public static int statKills;
    public static int statLosses;
    public static int statTime;
    public static int statBonus;
    public static int statRank;
    public static int statScore;
    public static int statBest;
    public static int statMedals;
    public static int statStars;
    public static int statLevel;
    public static int statExp;
    public static int statTotal;
    public static int statStreak;
    public static byte rankIndex;
    public static int rankTimer;
    public static boolean resultShown;
    public static boolean victory;
    public static boolean defeat;
    public static boolean retryRequested;
    public static boolean continueRequested;
    public static int resultTimer;
    public static int resultIndex;
    public static int resultX;
    public static int resultY;
    public static boolean dialogOpen;
    public static boolean dialogWaiting;
    public static boolean dialogSkipped;
    public static boolean dialogDone;
    public static int dialogIndex;
    public static int dialogTimer;
    public static boolean dialogAuto;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static final byte[] scoreValues;
    public static int nameLength;
    public static char[] nameChars;
    public static int nameCursor;
    public static int[] highScores;
    public static int scoreRank;
    public static int scoreIndex;
    public static int scoreBlink;
    public static int scoreTimer;
    public static byte scoreState;
    public static int bannerX;
    public static int bannerTimer;
    public static int bannerValue;
    public static String bannerText;
    public static int bannerWidth;
    public static int bannerY;
    public static int bannerColor;
    public static int bannerSpeed;
    public static int bannerMode;
    public static boolean bannerVisible;
    public static int bannerIndex;
    public static String tickerText;
    public static int tickerX;
    public static int tickerY;
    public static int tickerWidth;
    public static int tickerSpeed;
    public static boolean tickerVisible;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static boolean popupVisible;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupType;
    public static boolean promptVisible;
    public static boolean promptAccepted;
    public static boolean levelLoaded;
    public static boolean levelStarted;
    public static boolean levelEnded;
    public static String levelName;
    public static int levelIndex;
    public static int levelTime;
    public static int levelTimer;
    public static int levelGoal;
    public static int levelProgress;
    public static int levelWidth;
    public static int levelHeight;
    public static int levelStartX;
    public static int levelStartY;
    public static int levelExitX;
    public static int levelExitY;
    public static boolean levelLocked;
    public static int playerHealth;
    public static int playerX;
    public static int playerY;
    public static boolean playerAlive;
    public static int playerDx;
    public static int playerDy;
    public static int playerSpeed;
    public static int playerDir;
    public static int playerFrame;
    public static int playerAmmo;
    public static int playerWeapon;
    public static boolean playerFiring;
    public static int targetUnit;
    public static int targetX;
    public static int targetY;
    public static int targetType;
    public static int aimX;
    public static int aimY;
    public static final int[] waypointX;
    public static final int[] waypointY;
    public static final int[] waypointType;
    public static final int[] trailX;
    public static final int[] trailY;
    public static final int[] trailTimer;
    public static int trailCount;
    public static final int[] weaponCooldowns;
    public static int weaponIndex;
    public static int weaponTimer;
    public static final int[] powerups;
    public static int powerupCount;
    public static int powerupTimer;
    public static int powerupX;
    public static int powerupY;
    public static boolean shieldOn;
    public static boolean boostOn;
    public static boolean cloakOn;
    public static int abilityTimer;
    public static boolean abilityReady;
    public static int abilityCharge;
    public static int abilityIndex;
    public static final int baseOffset;
    public static int scrollSpeed;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollMinX;
    public static int scrollMinY;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int zoomLevel;
    public static int zoomTarget;
    public static int radarX;
    public static int radarY;
    public static int radarWidth;
    public static int radarHeight;
    public static int radarScale;
    public static int radarTimer;
    public static int radarRange;
    public static boolean radarVisible;
    public static int radarMode;
    public static int[] radarDots;
    public static int radarCount;
    public static int radarBlink;
    public static int radarIndex;
    private static int animTick;
    private static int animFrame;
    private static int animSpeed;
    private static int animLoop;
    private static int animStart;
    private static int animEnd;
    private static int animDelay;
    private static int animCounter;
    public static int introTimer;
    public static int introStep;
    public static int introX;
    public static int introDelay;
    public static int introY;
    public static int logoTimer;
    public static int logoAlpha;
    public static int logoIndex;
    public static int splashTimer;
    public static boolean splashShown;
    public static boolean aboutShown;
    public static int aboutScroll;
    public static boolean optionsOpen;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static String versionText;
    public static String creditsText;
    public static boolean creditsShown;
    private static boolean creditsScrolling;
    private static boolean creditsDone;
    public static boolean languageChosen;
    public static String languageCode;
    public static String languageName;
    public static int languageIndex;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static int saveVersion;
    private static int saveOffset;
    public static int saveSize;
    public static boolean saveEnabled;
    public static boolean loadEnabled;
    public static boolean demoMode;

    static {
        // Builds the sine table in 8.8 fixed point by stepping a rotation.
        long sine = 0L;
        // The cosine starts at 1 << 24, which is 1.0 with 24 fraction bits, and sine starts at 0.
        // Each step rotates the pair by 205882 / 2^24, about 0.01227 radians. After 128 steps that
        // is about 1.571 radians, a quarter turn, so the table holds one rising quarter wave.
        long cosine = 16777216L;
        // This is a tiny per-step shrink of 1263 / 2^24 that both components get, applied together
        // with the rotation.
        long damping = 1263L;
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            // The sine update must use the cosine from before this step. Without this copy, the
            // rotation would mix old and new values and drift.
            long prevCosine = cosine;
            cosine -= (damping * cosine >> 24) + (step * sine >> 24);
            sine += (step * prevCosine >> 24) - (damping * sine >> 24);
            // Only indexes 1 to 128 are written, and index 0 keeps its default 0. The shift by 8
            // drops 8 of the 24 fraction bits, so a value of 1.0 would come out as 65536.
            sineTable[i + 1] = (int) (sine >> 8);
        }
        rngState = new int[2];
        resourceData = new byte[19408];
        loadFailed = false;
        imageData = new byte[133][];
        fontData = new byte[6][];
        fonts = new Font[6];
        currentFont = -1;
        textColor = 0;
        lastFont = -1;
        // These are the twelve keypad characters and their key codes, paired by position, so '*'
        // goes with 42 and '#' with 35.
        char[] keypadChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keypadCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        panels = new Panel[5];
        charCodes = new short[20];
        threads = new Thread[4];
        messages = new String[5];
        activeThreads = 0;
        soundHeaders = new byte[83][9];
        soundLengths = new int[83];
        backgroundTask = new BackgroundTask(null);
        currentSound = 0;
        lastSound = -1;
        soundQueue = new int[6];
        soundPriorities = new int[16];
        // This is the largest int, so any countdown compared against this delay never expires
        // until a real delay is set.
        soundDelay = Integer.MAX_VALUE;
        soundPaused = false;
        volumeLevel = -128;
        soundIds = new int[83];
        unitRadius = new byte[]{0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6,
                6, 6};
        terrainTiles = new byte[2916];
        terrainFlags = new byte[2916];
        pathX = new int[25];
        pathY = new int[25];
        viewRange = 160;
        fixedWidth = toFixed(238);
        fixedHeight = toFixed(276);
        // These are the center of the fixed-point field plus 98304 on each axis, measured with
        // distance(). The result is a constant upper bound worked out once at class load.
        maxDistance = distance(fixedWidth / 2 + 98304, fixedHeight / 2 + 98304);
        textBuilder = new StringBuffer(1000);
        lineBuilder = new StringBuffer(1000);
        entityType = new byte[32];
        entityTeam = new byte[32];
        entityState = new byte[32];
        entityX = new int[32];
        entityY = new int[32];
        entityTargetX = new int[32];
        entityTargetY = new int[32];
        entityDirection = new byte[32];
        entityHealth = new int[32];
        entityMaxHealth = new int[32];
        entitySpeed = new int[32];
        entityTimer = new int[32];
        entityFrame = new int[32];
        entityTarget = new int[32];
        projectileType = new byte[32];
        projectileX = new int[32];
        projectileY = new int[32];
        projectileDx = new int[32];
        projectileDy = new int[32];
        projectileTimer = new int[32];
        projectileOwner = new int[32];
        projectileDamage = new int[32];
        effectType = new byte[32];
        effectX = new int[32];
        effectY = new int[32];
        effectDx = new int[32];
        effectDy = new int[32];
        effectTimer = new int[32];
        effectFrame = new int[32];
        effectScale = new int[32];
        effectColor = new int[32];
        effectLife = new int[32];
        effectOwner = new int[32];
        particleType = new byte[16];
        particleTimer = new int[16];
        debrisX = new int[48];
        debrisY = new int[48];
        debrisTimer = new int[48];
        menuItems = new int[11];
        squadType = new byte[8];
        squadX = new int[8];
        squadY = new int[8];
        squadHealth = new int[8];
        squadOrder = new int[8];
        squadTarget = new int[8];
        // The three colour arrays each have one entry per team, four teams in all, matching the
        // size of teamScores.
        int[] altTeamColors = {9873105, 10922924, 7636903, 2236962};
        teamColors = new int[]{4541493, 1332357, 8147235, 1118481};
        teamHighlightColors = new int[]{1543500, 6077131, 11501392, 7829367};
        markerX = new int[10];
        markerY = new int[10];
        int[] levelSteps = {1, 2, 3, 4, 5};
        triangleNumbers = new int[]{0, 1, 3, 6, 10};
        // For each index n from 0 to 14, this holds the row r where triangleNumbers[r] <= n <
        // triangleNumbers[r + 1]. For example, n = 7 lies in row 3, because 6 <= 7 < 10.
        triangleRows = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        scoreValues = new byte[]{5, 25, 100, 10, -100};
        nameChars = new char[6];
        bannerValue = Integer.MIN_VALUE;
        targetUnit = -1;
        targetX = -1;
        targetY = -1;
        targetType = -1;
        waypointX = new int[8];
        waypointY = new int[8];
        waypointType = new int[8];
        trailX = new int[32];
        trailY = new int[32];
        trailTimer = new int[32];
        weaponCooldowns = new int[10];
        powerups = new int[8];
        powerupCount = 0;
        baseOffset = toFixed(-12);
        introDelay = 1;
        aboutShown = false;
        saveEnabled = true;
        loadEnabled = true;
    }

    /**
     * Dispatches on the exact module string. A name that matches none of the three does nothing,
     * and a null name throws.
     */
    public static void initModule(String module) {
        if (module.equals("la")) {
            initLaModule();
            return;
        }
        if (module.equals("gd")) {
            initGdModule();
            return;
        }
        if (module.equals("swcwgf")) {
            initSwcwgfModule();
        }
    }

    /**
     * Returns the value from that module's writer, or 0 for an unknown module name, so callers
     * cannot tell an unknown module from a module that wrote nothing.
     */
    public static int writeModuleData(String module, byte[] data, int offset) {
        if (module.equals("la")) {
            return writeLaData(data, offset);
        }
        if (module.equals("gd")) {
            return writeGdData(data, offset);
        }
        if (module.equals("swcwgf")) {
            return writeSwcwgfData(data, offset);
        }
        return 0;
    }

    /**
     * Mirrors writeModuleData. An unknown module name returns 0 and leaves the array untouched.
     */
    public static int readModuleData(String module, byte[] data, int offset) {
        if (module.equals("la")) {
            return readLaData(data, offset);
        }
        if (module.equals("gd")) {
            return readGdData(data, offset);
        }
        if (module.equals("swcwgf")) {
            return readSwcwgfData(data, offset);
        }
        return 0;
    }

    /**
     * The level, HUD, input, entity and camera state is reset before the flags below are set.
     * Those flags then override anything the resets leave behind.
     */
    public final void initGameState() {
        selectedMission = -1;
        newGame = true;
        selectedUnit = -1;
        demoMode = false;
        tutorialOn = true;
        introDelay = 200;
        resetLevelData();
        resetHudState();
        resetInputState();
        resetEntityState();
        resetCameraState();
        levelLoaded = false;
        playerHealth = 100;
        promptAccepted = false;
        splashShown = false;
        levelEnded = false;
        // A fresh score array is made on every new game, so earlier team scores are dropped rather
        // than cleared in place.
        teamScores = new int[4];
    }

    public final MIDlet getMidlet() {
        return this;
    }

    /**
     * destroyApp runs before notifyDestroyed, as the MIDlet lifecycle expects. The static instance
     * must already be set by initApp.
     */
    public static final void quitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * This must run before any drawing or quitting, because both use the static instance and
     * display.
     */
    public static final void initApp(AppTHQswcw game) {
        instance = game;
        display = Display.getDisplay(instance.getMidlet());
        canvas = new GameScreen();
    }

    /**
     * Flips between a 2048-byte buffer and none. It then records the time so that drawStatus shows
     * the result for the next 2.5 seconds, and requests a repaint.
     */
    public static final void toggleBuffer() {
        if (buffer == null) {
            buffer = new byte[2048];
        } else {
            buffer = null;
        }
        tickCount = getTimeBase();
        markDirty(true);
    }

    /**
     * clipStack holds 2 base entries followed by 6 ints per pushed clip. A depth below 6 means no
     * clip is pushed, so the full 240x320 screen is returned.
     */
    public static final long getViewport() {
        int top;
        if ((top = pendingKey) < 6) {
            return packRect(0, 0, 240, 320);
        }
        // These are the x and y at the start of the top frame, plus the width and height at its
        // end. The saved scroll values in between are skipped.
        return packRect(clipStack[top - 6], clipStack[top - 5],
                        clipStack[top - 2], clipStack[top - 1]);
    }

    public static final void drawPacked(long rect) {
        drawPackedAt(rect, 0, 0);
    }

    /**
     * The rectangle is stored in scroll space. Subtracting the current scroll makes it relative
     * before (tx, ty) is added. Only the rectangle's own x and y are added to the scroll, not the
     * offset.
     */
    public static final void drawPackedAt(long rect, int tx, int ty) {
        int h = (int) rect        & 0xFFFF;
        int w = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - scrollY;
        int x = ((int) (rect >> 48) & 0xFFFF) - scrollX;
        // For each 16-bit field, & 0xFFFF drops any sign carried from the higher bits, so every
        // field reads back in the range 0 to 65535.
        pushClipState(x + tx, y + ty, w, h, x, y);
    }

    public static final void pushClip(int x, int y, int width, int height) {
        pushClipState(x, y, width, height, x, y);
    }

    /**
     * This must pair with an earlier push. It undoes that push in reverse: it skips the stored
     * width and height, then reads the scroll, y and x. The enclosing frame's size sits just
     * below, and is read without being removed.
     */
    public static final void popClip() {
        pendingKey -= 2;
        int sy = clipStack[--pendingKey];
        int sx = clipStack[--pendingKey];
        int y  = clipStack[--pendingKey];
        int x  = clipStack[--pendingKey];
        // After a pop, the previous width and height are read from the two slots below the new
        // top. With only the base entries left, these slots give the 240x320 stored by resetState.
        screenHeight = clipStack[pendingKey - 1];
        screenWidth  = clipStack[pendingKey - 2];
        graphics.translate(-x, -y);
        // This resets the clip to the restored area, rather than intersecting with it as
        // pushClipState does. Without the reset, a nested clip would stay narrowed after the pop.
        setClip(graphics, 0, 0, screenWidth, screenHeight);
        scrollX -= sx;
        scrollY -= sy;
    }

    public static final void drawFrame(int rgb) {
        setColor(graphics, rgb);
        fillRectSafe(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns 0 for null text and draws nothing. The anchor bits follow the MIDP Graphics
     * constants: 0x08 RIGHT, 0x01 HCENTER, 0x20 BOTTOM, 0x02 VCENTER, 0x40 BASELINE. Right takes
     * precedence over center, and bottom over vcenter over baseline.
     */
    public static final int drawText(int font, String s, int anchor) {
        if (s == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 0x08) != 0) {
            x += screenWidth;
        } else if ((anchor & 0x01) != 0) {
            x += screenWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += screenHeight;
        } else if ((anchor & 0x02) != 0) {
            y += screenHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            y += getFontAscent(font);
        }
        // This one-shot flag lifts only the next text drawn by 3 pixels, then clears itself.
        if (aboutShown) {
            y -= 3;
            aboutShown = false;
        }
        return drawTextWidth(font, s, x, y, anchor);
    }

    /**
     * Layout: x in bits 48-63, y in bits 32-47, width in bits 16-31, height in bits 0-15. Each
     * value must fit in 16 bits. For example, packRect(10, 20, 100, 50) gives
     * 0x000A_0014_0064_0032.
     */
    public static final long packRect(int x, int y, int width, int height) {
        return ((long) x      << 48)
             | ((long) y      << 32)
             | (width  << 16)
             | height;
    }

    public static final int unpackX(long r)      { return (int) (r >> 48) & 0xFFFF; }
    public static final int unpackY(long r)      { return (int) (r >> 32) & 0xFFFF; }
    public static final int unpackWidth(long r)  { return (int) (r >> 16) & 0xFFFF; }
    public static final int unpackHeight(long r) { return (int)  r        & 0xFFFF; }

    /**
     * The clip stack and scroll are rebuilt on every paint, so a push left unpopped in an earlier
     * frame cannot carry over.
     */
    public static void paint(Graphics g) {
        graphics = g;
        resetState();
        if (!isRunning()) {
            return;
        }
        setColor(graphics, 0x000000);
        fillRectSafe(graphics, 0, 0, 240, 320);
    }

    // Shows a short diagnostic screen for 2.5 seconds after the buffer was toggled.
    public static void drawStatus() {
        // Here tickCount is the time of the last toggle, and 0 means nothing to show. When the
        // 2500 ms window has passed, it is cleared so the check stops.
        if (tickCount > 0) {
            if (tickCount >= getTimeBase() - 2500) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                // Anchor 17 is HCENTER | TOP, which centers the text at x = 120 on the 240-wide
                // screen.
                graphics.drawString(new StringBuffer().append("TST ").append(buffer != null).toString(), 120, 160, 17);
                markDirty(true);
            } else {
                tickCount = 0;
            }
        }
        // The Graphics object is only valid during paint. It is dropped here, so any drawing
        // outside paint must come after a new paint has set it again.
        graphics = null;
    }

    /**
     * Pushes 6 ints per call. Counting the 2 base entries, the 72-slot stack allows at most 11
     * nested pushes. The new clip is intersected with the enclosing one.
     */
    private static final void pushClipState(int x, int y, int width, int height, int sx, int sy) {
        clipStack[pendingKey++] = x;
        clipStack[pendingKey++] = y;
        clipStack[pendingKey++] = sx;
        clipStack[pendingKey++] = sy;
        screenWidth = width;
        screenHeight = height;
        clipStack[pendingKey++] = width;
        clipStack[pendingKey++] = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        scrollX += sx;
        scrollY += sy;
    }

    /**
     * This puts the full 240x320 screen at the bottom of the stack, so that popClip can restore
     * the outermost size from these two slots.
     */
    private static final void resetState() {
        pendingKey = 0;
        scrollX = 0;
        scrollY = 0;
        clipStack[pendingKey++] = 240;
        screenWidth = 240;
        clipStack[pendingKey++] = 320;
        screenHeight = 320;
    }

    /**
     * The command is queued only when channel 1 allows this id.
     */
    public static final void queueSound(int id, int position, int priority) {
        if (!canPlay(1, id)) {
            return;
        }
        pushCommand(2, id, position, priority);
    }

    /**
     * Uses 63, the largest 6-bit value, as the arg1 for an event.
     */
    public static final void queueEvent(int value) {
        pushCommand(5, 63, 0, value);
    }

    /**
     * Stops the players at once, then queues the flush command, so the queue is emptied after the
     * players stop.
     */
    public static final void flushEvents() {
        stopAllPlayers();
        queueFlush();
    }

    /**
     * Uses the same 63 arg1 as queueEvent, but with opcode 7 and no value.
     */
    public static final void queueFlush() {
        pushCommand(7, 63, 0, 0);
    }

    public static final int getSelection() {
        return channelState[1];
    }

    public static final void setSelection(int value) {
        setChannel(value, 1);
    }

    public static final boolean isSelected(int slot) {
        // The slot must be filled, or this throws. State 1 means selected, 2 means locked and 0
        // means idle.
        return spriteSlots[slot].getState() == 1;
    }

    public static final boolean isLocked2(int slot) {
        return spriteSlots[slot].getState() == 2;
    }

    public static final boolean isIdle(int slot) {
        return spriteSlots[slot].getState() == 0;
    }

    public static final void setFlag(boolean value) {
        setChannelOn(value, 1);
    }

    /**
     * True when any of channels 0, 1 or 2 is on.
     */
    public static final boolean isBusy() {
        if (isKeyOneHeld() || isKeyTwoHeld() || isKeyZeroHeld()) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyOneHeld() {
        return isChannelOn(1);
    }

    public static final boolean isKeyTwoHeld() {
        return isChannelOn(2);
    }

    public static final boolean isKeyZeroHeld() {
        return isChannelOn(0);
    }

    /**
     * This is a fixed 16-entry queue. Once it is full, further commands are dropped without any
     * error.
     */
    private static final void pushCode(int code) {
        if (commandCount < colorTable3.length) {
            colorTable3[commandCount++] = code;
        }
    }

    private static final void pushCommand(int opcode, int arg1, int arg2, int arg3) {
        int value = packCommand(opcode, arg1, arg2, arg3);
        pushCode(value);
    }

    // Packs a command as opcode in bits 28-31, arg1 from bit 22, arg2 from bit 15 and arg3 in the low bits.
    private static final int packCommand(int opcode, int arg1, int arg2, int arg3) {
        int v = opcode << 28;
        v |= arg1 << 22;
        v |= arg2 << 15;
        v |= arg3;
        return v;
    }
}
