import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static GameScreen canvas;
    public static Display display;
    public static AppTHQswcw instance;
    public static final Object LOCK = new Object();
    public static int frameCount;
    public static Graphics screenGraphics;
    private static int bootStep;
    /**
     * A single shared sprite slot.
     */
    public static final Animation[] sprites = new Animation[1];
    private static boolean lowMemory;
    private static int[] menuDefaults = {0, 1, 0};
    private static int[] optionDefaults = {0, 1, 0};
    private static boolean[] optionChanged = new boolean[3];
    private static int[] optionSlots = {-1, -1, -1};
    private static int optionIndex;
    private static final int[] tableCache = new int[385];
    private static String pendingText;
    public static final int[] scratchValues = new int[129];
    public static int areaWidth;
    public static int areaX;
    private static boolean levelLoaded;
    public static int levelNumber;
    public static int lifeCount;
    public static int scoreValue;
    public static int bonusValue;
    private static Thread[] threads;
    public static final String[] menuLabels;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static long pauseStartTime;
    public static int showCount;
    public static volatile int appState;
    private static boolean pauseLocked;
    private static boolean autoResume;
    public static volatile boolean flag;
    private static int[] stateValues;
    private static final GameTimer local;
    private static int currentState;
    private static int pendingKey;
    private static int[] keyActions;
    private static int[] stringValues;
    private static int valueCounter;
    private static int timeBase;
    private static int timeLimit;
    private static int lastFrameTime;
    private static boolean needsRedraw;
    private static boolean pendingFullRedraw;
    private static boolean fullRedraw;
    private static GlyphFont inputHandler;
    private static boolean frameDrawn;
    private static boolean inStateChange;
    private static int[] stateLinks;
    public static int gameMode;
    public static int gameLevel;
    public static int gameScore;
    public static int highScore;
    public static int livesLeft;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public static int playerSpeed;
    public static final byte[] levelData;
    public static int levelCount;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageGoal;
    public static int stageProgress;
    public static boolean stageCleared;
    public static byte[] saveData;
    public static byte[] loadBuffer;
    public static final int[] tileColors;
    public static final int[] tileFlags;
    public static int[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static final int tileSize;
    public static final int viewColumns;
    public static final int viewRows;
    public static StringBuffer textBuffer;
    public static final StringBuffer lineBuffer;
    public static int textLength;
    public static int textOffset;
    public static boolean vibrationEnabled;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean hintsOn;
    public static byte languageIndex;
    public static byte difficulty;
    public static byte controlMode;
    public static byte volumeLevel;
    public static byte[] settingsData;
    public static final int[] enemyX;
    public static final int[] enemyY;
    public static final byte[] enemyTypes;
    public static final int[] enemyStates;
    public static final int[] itemX;
    public static final int[] itemY;
    public static final int[] itemTypes;
    public static int itemCount;
    public static int enemyCount;
    public static int comboCount;
    public static int[] comboTimes;
    public static int comboTimer;
    public static int bestCombo;
    public static int menuIndex;
    public static boolean menuOpen;
    public static int menuTop;
    public static int menuItemCount;
    public static int menuScroll;
    public static int menuSelection;
    public static final int[] menuItems;
    public static int cursorRow;
    public static int cursorColumn;
    public static int cursorBlink;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static boolean demoRunning;
    public static boolean demoFinished;
    public static String messageText;
    public static int messageTimer;
    public static boolean messageVisible;
    public static boolean confirmVisible;
    public static boolean helpVisible;
    public static byte helpPage;
    public static int animationFrame;
    public static final int[] animationFrames;
    public static final int[] animationDelays;
    public static int bannerTimer;
    public static final int[] bannerColors;
    public static int bannerY;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int flashTimer;
    public static int flashColor;
    public static int queueLength;
    public static boolean queueBusy;
    public static boolean queueDone;
    public static boolean resetPending;
    public static boolean savePending;
    public static int saveSlot;
    public static int loadSlot;
    public static int selectedSlot;
    public static int slotCount;
    public static boolean slotUsed;
    public static boolean slotLocked;
    public static boolean slotChanged;
    public static int bossHealth;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossState;
    public static int bossTimer;
    public static final byte[] bossPattern;
    public static int patternIndex;
    public static char[] inputChars;
    public static int inputLength;
    public static int[] inputCodes;
    public static int selectionIndex;
    public static boolean selectionMade;
    public static int savedCursorX;
    public static int savedCursorY;
    public static int linkIndex;
    public static int linkCount;
    public static int freeLinkIndex;
    public static int freeLinkCount;
    public static int helpIndex;
    public static int resetCounter;
    public static int retryCount;
    public static int winCount;
    public static int loseCount;
    public static int playCount;
    public static int startScreenTimer;
    public static int levelSelectIndex;
    public static int gameMenuIndex;
    public static boolean optionsChanged;
    public static int highScoreIndex;
    public static int creditsOffset;
    public static int newGameStep;
    public static int continueStep;
    public static final int[] resumeData;
    public static final int[] restartData;
    public static final int[] quitData;
    public static int errorCode;
    public static boolean errorShown;
    public static boolean timeUp;
    public static boolean gameWon;
    public static int loseTimer;
    public static boolean gamePaused;
    public static int scoreMenuIndex;
    public static int boardScore;
    public static int clearMenuIndex;
    public static int clearKeyCount;
    public static int retryTimer;
    public static int retryKeyCount;
    public static int resetKeyCount;
    public static int retrySoundTimer;
    public static int replayCount;
    public static int frameRequest;
    public static int frameRequestTimer;
    public static boolean frameRequested;
    public static boolean frameReady;
    public static int introTimer;
    public static boolean introDone;
    public static boolean modeEntered;
    public static boolean sceneEntered;
    public static String sceneTitle;
    public static String sceneText;
    public static boolean gameUpdated;
    public static boolean levelIntroShown;
    public static String levelName;
    public static String levelDescription;

    public void destroyApp(boolean unconditional) {
        cleanup();
    }

    public void pauseApp() {
        synchronized (LOCK) {
            pauseGame();
        }
    }

    public void startApp() {
        runGame();
    }

    public final void initGame() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        loadOutfitData();

        initFonts();

        initSounds();

        readStringIndex();

        // Holds the loading screen until at least 12000 ms have passed on the game timer. The
        // remaining time is re-read after each sleep, because sleep can wake early; the wait stops
        // once less than 100 ms are left.
        for (int remaining = 12000 - getElapsedFraction(); remaining >= 100; ) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
            remaining = 12000 - getElapsedFraction();
        }

        // The startup action and the ready flag are set together under LOCK, so the paint and key
        // paths never see a half-started app.
        synchronized (LOCK) {
            dispatchAction(74);
            flag = true;
        }
    }

    public final void cleanup() {
        synchronized (LOCK) {
            stopTimer();

            sendThirdKey();

            // Events are only flushed if initGame finished; earlier exits just stop the timer and
            // send the key.
            if (!flag) {
                return;
            }

            flushEvents();
            return;
        }
    }

    public static final void startThread(int threadId, int priority) {
        System.out.println("here startThread");
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        synchronized (threads) {
            threads[threadId] = thread;
        }
        thread.start();
    }

    /**
     * Returns -1 for a thread not in slots 0-3.
     */
    private static final int getCurrentThreadId() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 4; i++) {
            if (threads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    // True once the slot has been cleared or handed to another thread.
    public static final boolean isThreadStale(int threadId) {
        synchronized (threads) {
            // Compared under the same monitor that stopThread and startThread use, so a worker
            // sees its slot being cleared or reused.
            return threads[threadId] != Thread.currentThread();
        }
    }

    public static final void stopThread(int threadId) {
        synchronized (threads) {
            threads[threadId] = null;
            System.gc();
        }
    }

    public final void initialize() {
        int i;
        synchronized (LOCK) {
            // Only the first call in state 0 builds the app. It sets the paused state first so
            // that applyResume(true) then makes the move to running and starts the timer.
            if (appState == 0) {
                appState = 2;

                initApp(this);

                loadMenuStrings();

                initState();

                applyResume(true);

                display.setCurrent(canvas);

                loadSplashImages();
            }
            i = 0;
        }
        // Font colours 0-5 are set to white on every call, outside LOCK.
        for (; i < 6; i++) {
            setFontColor(i, 16777215);
        }
    }

    public static final void startDefaultThread(int threadId) {
        startThread(threadId, 1);
    }

    public static void startMainThread() {
        startDefaultThread(0);
    }

    public static final void loadMenuStrings() {
        menuLabels[3] = "\u7ee7\u7eed,Weiter,Seguir,Retour,Riprendi";
        menuLabels[0] = "\u6682\u505c,Pausiert,En pausa,Pause,In pausa";
        menuLabels[2] = "\u9000\u51fa,Been.,Salir,Quit.,Esci";
        menuLabels[1] = "\u9009\u62e9,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.";
        menuLabels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \ufffd possibile usare il gioco in questa modalit\ufffd. Ruota il display per continuare.";
    }

    public static void updateSplash() {
        drawSplash();
    }

    public static void clearSplash() {
        splashImages = null;
    }

    public static final void loadSplashImages() {
        splashImages = new Image[4];
        splashImages[0] = loadImage("/cmcc.png");
        for (int i = 1; i < 4; i++) {
            splashImages[i] = loadImage(resourcePath(new StringBuffer().append("/splash").append(i).append(".png").toString()));
        }
        finishSplashLoading();
    }

    // Each splash image stays for 3 seconds; the previous one is released once the next is shown.
    private static final void drawSplash() {
        int now = getElapsedFraction();
        int index = splashIndex;
        // Each image shows for at least 3000 ms; index 3 is the last and stays. splashIndex 0 is
        // drawn only while the screen is dirty.
        if (now - splashStartTime > 3000 && index < 3) {
            index++;
        }
        if (isDirty() || index != splashIndex) {
            clearScreen(index);
            // Anchor 3 centres the image, so (120, 160) is the middle of the 240x320 screen.
            screenGraphics.drawImage(splashImages[index], 120, 160, 3);
            if (splashIndex != index) {
                splashIndex = index;
                splashStartTime = now;
                if (splashIndex > 0) {
                    // Only the image just shown and those after it are kept, to save heap.
                    splashImages[splashIndex - 1] = null;
                    System.gc();
                }
            }
        }
    }

    private static final void clearScreen(int index) {
        int white = 16777215;
        setClip(screenGraphics, 0, 0, 240, 320);
        setColor(screenGraphics, white);
        fillRect(screenGraphics, 0, 0, 240, 320);
    }

    public static final void notifyShown() {
        synchronized (LOCK) {
            showCount++;
            refreshAfterShow();
        }
    }

    public static final void resumeIfAuto() {
        synchronized (LOCK) {
            if (autoResume) {
                resume();
            }
        }
    }

    public static final void notifyHidden() {
        synchronized (LOCK) {
            pauseGame();
        }
    }

    public static final void resume() {
        applyResume(false);
    }

    public static final void paintCanvas(Graphics graphics, int width, int height) {
        synchronized (LOCK) {
            paintGame(graphics, width, height);
            // The pause bar is drawn only for a manual pause; with autoResume the game comes back
            // without user input.
            if (isAppPaused() && !autoResume) {
                drawPauseOverlay(graphics);
            }
            paintOverlays(graphics, width, height);
            paintSoftKeys(graphics, width, height);
        }
    }

    private static final void drawPauseOverlay(Graphics graphics) {
        // The bar height comes from pickForScreen with candidates 44 and 106. The line and text
        // below are placed relative to 320 minus that height.
        int barHeight = pickForScreen(44, 106);
        setColor(graphics, 0);
        fillRect(graphics, 0, 320 - barHeight, 240, barHeight);
        setColor(graphics, 13421772);
        drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
        graphics.setFont(getDefaultFont());
        graphics.drawString(getMenuLabel(0), 120, 320 - barHeight + 6, 17);
        // Anchor 36 is bottom-left, so the resume label sits in the bottom-left corner.
        graphics.drawString(getMenuLabel(3), 2, 318, 36);
    }

    public static final boolean isAppPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Both held and pressed keys are cleared, so a key held across the pause does not fire on
     * return. The timer and audio restart only on the move from paused (2) to running (1).
     */
    public static final void applyResume(boolean z) {
        System.currentTimeMillis();
        pauseStartTime = 0L;
        clearPressedKeys();
        clearHeldKeys();
        if (appState == 2) {
            appState = 1;
            startTimer();
            resumeAudio();
            onResumed();
            markDirty(true);
            canvas.refresh();
        }
    }

    public static final void pauseGame() {
        // While pauseLocked is set, pause requests are ignored entirely, not queued.
        if (pauseLocked) {
            return;
        }
        // Only a running app (state 1) pauses. The pause time is recorded, and the timer and audio
        // stop after the state and overlay are set.
        if (appState == 1) {
            appState = 2;
            pauseStartTime = System.currentTimeMillis();
            clearPressedKeys();
            clearHeldKeys();
            onPaused();
            markDirty(true);
            pauseTimer();
            pauseAudio();
            canvas.refresh();
        }
    }

    public static final int getTimeBase() {
        return local.ticks;
    }

    public static final int getElapsedFraction() {
        // Elapsed time is capped at the span from timeBase to timeLimit, so it never goes past
        // timeLimit - timeBase.
        return minOf(getTimeBase() - timeBase, timeLimit - timeBase);
    }

    public static final int getTimeSpan() {
        return timeLimit - timeBase;
    }

    public static final int getCurrentState() {
        return currentState;
    }

    public static final String getSoftKeyLeftText() {
        int key = keyActions[0];
        // The value -128 marks an unassigned key action. If the primary slot is empty, the left
        // soft key falls back to slot 5; null means no label.
        if (key == ((-127 - 1))) {
            key = keyActions[5];
        }
        if (key == ((-127 - 1))) {
            return null;
        }
        return getStringById(key);
    }

    public static final String getSoftKeyRightText() {
        int key = keyActions[1];
        // Same -128 sentinel as the left soft key; the right soft key falls back to slot 3.
        if (key == ((-127 - 1))) {
            key = keyActions[3];
        }
        if (key == ((-127 - 1))) {
            return null;
        }
        return getStringById(key);
    }

    public static final boolean runKeyAction(int keyIndex) {
        int actionId = keyActions[keyIndex];
        // A -128 entry means the key has no action, so the caller can go on to other handling.
        if (actionId == ((-127 - 1))) {
            return false;
        }
        dispatchAction(actionId);
        return true;
    }

    public static final int getValueCounter() {
        return valueCounter;
    }

    public static final int getCurrentValue() {
        return stateValues[currentState];
    }

    public static final void setCurrentValue(int value) {
        stateValues[currentState] = value;
        markDirty(false);
    }

    public static final String getStringValue(int index) {
        return getStringById(stringValues[index]);
    }

    /**
     * A high-priority request turns on a full redraw; a low one never cancels a pending full
     * redraw.
     */
    public static final void markDirty(boolean highPriority) {
        needsRedraw = true;
        pendingFullRedraw = pendingFullRedraw || highPriority;
    }

    /**
     * Bits 0-7 of glyph table 1 for the current state mark states that repaint every frame. A
     * paused app also always repaints so the overlay shows.
     */
    private static final boolean shouldRedraw() {
        boolean stateChanged = (getGlyphValue(0, currentState, 1)
                & 255) != 0;
        return (needsRedraw || stateChanged || isAppPaused());
    }

    public static final boolean isDirty() {
        return (fullRedraw || isAppPaused());
    }

    public static final void startTimer() {
        local.start();
    }

    public static final void pauseTimer() {
        local.pause();
    }

    public static final void stopTimer() {
        local.stop();
    }

    public static final void setInputHandler(GlyphFont handler) {
        inputHandler = handler;
    }

    /**
     * stateLinks records the state to return to, for result -4. A forward move that is not a
     * return records the old state as its link. If the target already has a link, the chain from
     * the old state back to the target is cleared instead, so loops do not pile up.
     */
    private static final void changeState(int newState, boolean isLinked) {
        int oldState = currentState;
        if (!isLinked) {
            // 若目标状态已被链定到另一状态，则先断链
            if (stateLinks[newState] != 0) {
                int state = oldState;
                // 将整条状态链都脱链
                while (state != newState && state != 0) {
                    int next = stateLinks[state];
                    stateLinks[state] = 0;
                    state = next;
                }
            } else {
                // 为旧状态设置链定
                stateLinks[newState] = oldState;
            }
        } else {
            // 若当前状态本身就是一个链定状态，则自动脱链
            stateLinks[oldState] = 0;
        }

        // inStateChange is only true while the prepare and apply hooks run, so code called from
        // them can tell it is inside a transition.
        inStateChange = true;
        prepareStateChange();
        currentState = newState;
        // Entering state 72 is redirected to state 47, so the state machine never rests in 72.
        if (currentState == 72) {
            currentState = 47;
        }

        applyStateChange();

        inStateChange = false;
        // A full redraw is requested only when the state actually changed; re-entering the same
        // state only marks the screen dirty.
        markDirty(oldState != newState);
    }

    private static final boolean tryUseKey(int keyType) {
        // Held keys are cleared after the action, so a soft key held down triggers only once.
        if (keyActions[keyType] != ((-127 - 1))) {
            runKeyAction(keyType);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int keyCode) {
        // Key codes 8 and -8 go first to soft-key slots 5 and 4. If no action is there, they fall
        // through to the state table like other keys, with the sign flipped.
        if (keyCode == 8) {
            if (tryUseKey(5)) {
                return true;
            }
        }
        if (keyCode == -8) {
            if (tryUseKey(4)) {
                return true;
            }
        }
        if (dispatchAction(-keyCode)) {
            return true;
        }

        return false;
    }

    public static final void setPendingKey(int action) {
        pendingKey = action;
    }

    public static final boolean consumePendingKey() {
        // -1 means no key is queued.
        if (pendingKey != ((-1))) {
            return dispatchAction(pendingKey);
        }
        return false;
    }

    /**
     * Clears any queued key first, so an action that sets a new pending key is not lost and an old
     * one is not replayed.
     */
    public static final boolean dispatchAction(int key) {
        pendingKey = ((-1));
        // An open input handler whose key code matches takes the key before the state table: it is
        // closed and input state is reset.
        if (inputHandler != null && inputHandler.getKeyCode() == key) {
            inputHandler.close();
            resetInputState();
            return true;
        }
        int state = currentState;
        // A packed table entry: bits 0-7 are a condition id, bits 8-15 an action id, and bits 16
        // and up a result code.
        int entry = lookupAction(key);
        if (!checkCondition((entry & 255))) {
            return false;
        }
        runAction((entry >> 8) & 255);
        // The result is only handled if the action left the state unchanged; if the action already
        // moved to another state, its result is dropped.
        if (state == currentState) {
            return handleResult(entry >> 16);
        }
        return false;
    }

    private static final void runAction(int actionId) {
        switch (actionId) {
            case 1:
                instance.openLink();
                break;
            case 2:
                resetGame();
                break;
            case 3:
                reloadMenu();
                break;
            case 4:
                instance.openFreeLink();
                break;
            case 5:
                resetScores();
                break;
            case 6:
                reloadFreeMenu();
                break;
            case 7:
                instance.confirmPurchase();
                break;
            case 8:
                startDelay();
                break;
            case 9:
                openMainMenu();
                break;
            case 10:
                resetProgress();
                break;
            case 11:
                clearSelected();
                break;
            case 12:
                closeMainMenu();
                break;
            case 13:
                openPauseMenu();
                break;
            case 14:
                openHelpMenu();
                break;
            case 15:
                break;
            case 16:
                selectNextTerrain();
                break;
            case 17:
                instance.toggleSound();
                break;
            case 18:
                instance.toggleVibration();
                break;
            case 19:
                advanceLevel();
                break;
            case 20:
                clearCounter();
                break;
            case 21:
                clearFlags();
                break;
            case 22:
                refreshLevel();
                break;
            case 23:
                markChanged();
                break;
            case 24:
                instance.openHelp();
                break;
            case 25:
                cycleIndex();
                break;
            case 26:
                buildInfoText();
                break;
            case 27:
                startDemo();
                break;
            case 28:
                getStageLabel();
                break;
            case 29:
                continueGame();
                break;
            case 30:
                commitSelection();
                break;
            case 31:
                openOptionsMenu();
                break;
            case 32:
                exitMenuScene();
                break;
            case 33:
                processQueue();
                break;
            case 34:
                processQueueNow();
                break;
            case 35:
                clearSplash();
                break;
            case 36:
                startMainThread();
                break;
            case 37:
                instance.openAbout();
                break;
            case 38:
                instance.exitApp();
                break;
            case 39:
                beginTransition();
                break;
            case 40:
                break;
            case 41:
                break;
            case 42:
                instance.applyVibration();
                break;
            case 43:
                instance.applyLevel();
                break;
            case 44:
                openRetryMenu();
                break;
            case 45:
                resetAll();
                break;
            case 46:
                openQuitMenu();
                break;
            case 47:
                captureState();
                break;
            case 48:
                applySavedState();
                break;
            case 49:
                openLevelMenu();
                break;
            case 50:
                saveGameState();
                break;
            case 51:
                resetGameState();
                break;
            case 52:
                saveCursorPos();
                break;
            case 53:
                resetActive();
                break;
            case 54:
                endTransition();
                break;
            case 55:
                openScoreMenu();
                break;
            case 56:
                startLevel();
                break;
            case 57:
                invalidateState();
                break;
            case 58:
                instance.saveSettings();
                break;
            case 59:
                instance.loadSettings();
                break;
            case 60:
                openResumeMenu();
                break;
            case 61:
                openClearMenu();
                break;
            case 62:
                resetLevel();
                break;
            case 63:
                instance.restartLevel();
                break;
            case 64:
                showMenu();
                break;
            case 65:
                resetMessage();
                break;
            case 66:
                resetList();
                break;
            case 67:
                advanceCursor();
                break;
            case 68:
                flushQueue();
                break;
            case 69:
                processWait();
                break;
            case 70:
                pauseBriefly();
                break;
            case 71:
                exitScene();
                break;
            case 72:
                restartStage();
                break;
            case 73:
                closePauseMenu();
                break;
            default:
                break;
        }
    }

    private static final void startIfValid(int timerId) {
        // 255 means no thread to start.
        if (timerId == 255) {
            return;
        }
        startDefaultThread(timerId);
    }

    private static final void dispatchStoredKey() {
        // The current state's value is an index into stringValues; the key stored there is
        // re-dispatched.
        int index = stateValues[currentState];
        int key = stringValues[index];
        dispatchAction(key);
    }

    /**
     * Result codes: 0 means not handled; -3 means handled with no change; -2 replays the key
     * stored for the current value; -1 resets to the start; -4 returns along the state link; 83
     * and above run a script; anything else is a target state id.
     */
    private static final boolean handleResult(int result) {
        if (result == 0) {
            return false;
        }
        if (result == (-3)) {
            return true;
        }
        if (result == (-2)) {
            dispatchStoredKey();
        } else if (result == (-1)) {
            resetToStart();
        } else if (result == (-4)) {
            changeState(stateLinks[currentState], true);
        } else if (result >= 83) {
            runScriptFrom(result);
        } else {
            changeState(result, false);
        }
        return true;
    }

    /**
     * The state is set to 0 directly, not through changeState, so no links are updated and no
     * transition hooks run.
     */
    private static final void resetToStart() {
        currentState = 0;
        resetStage();
        quitGame();
    }

    /**
     * Entries from the script's start index are scanned until one whose condition holds; its
     * action and result then run. The loop has no bound, so every script must end in an entry
     * whose condition always holds, such as id 0.
     */
    private static final void runScriptFrom(int startIndex) {
        int i = getGlyphValue(2, (startIndex - 83),
                0);
        while (true) {
            int entry;
            if (!checkCondition((entry = getGlyphValue(3, i,
                    0)) & 255)) {
                i++;
            } else {
                runAction((entry >> 8) & 255);
                // The unsigned shift keeps the result code non-negative when bit 31 of the entry
                // is set; dispatchAction uses a signed shift, which is what lets its negative
                // codes appear.
                handleResult(entry >>> 16);
                return;
            }
        }
    }

    // The low 7 bits select the condition; values above 127 negate it.
    private static final boolean checkCondition(int id) {
        boolean result = true;
        switch (id & 127) {
            case 1:
                result = isLinkEnabled();
                break;
            case 2:
                result = hasFreeLink();
                break;
            case 3:
                result = isLoaded();
                break;
            case 4:
                result = isAtCurrent();
                break;
            case 5:
                result = isDone();
                break;
            case 6:
                result = hasChanged();
                break;
            case 7:
                result = isBlocked();
                break;
            case 8:
                result = hasStateChanged();
                break;
            case 9:
                result = isBossLevel();
                break;
            case 10:
                result = hasSpecial();
                break;
            case 11:
                result = isActive();
                break;
            case 12:
                result = isDemoPlaying();
                break;
            case 13:
                result = hasHelpText();
                break;
            case 14:
                result = isPaused();
                break;
            case 15:
                result = hasSelection();
                break;
            case 16:
                result = hasPendingSelection();
                break;
            case 17:
                result = instance.canOpenHelp();
                break;
            case 18:
                result = isDemoMode();
                break;
            case 19:
                result = isEnabled();
                break;
            case 20:
                result = initLanguage();
                break;
            case 21:
                result = hasCombo();
                break;
            case 22:
                result = instance.hasSaveData();
                break;
            case 23:
                result = isQueueEmpty();
                break;
            case 24:
                result = instance.isSoundAvailable();
                break;
            default:
                break;
        }
        // For example, id 131 tests condition 3 and inverts it; id 0 or any unknown id counts as
        // true.
        if (id > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    public static final void paintScreen(Graphics g) {
        lastFrameTime = getTimeBase();
        // The time is stamped before the redraw check, so lastFrameTime advances even on frames
        // that draw nothing.
        if (!shouldRedraw()) {
            return;
        }
        needsRedraw = false;
        // A full-redraw request is latched for this frame and the pending flag cleared, so
        // requests made while painting apply to the next frame.
        fullRedraw = pendingFullRedraw;
        pendingFullRedraw = false;

        paint(g);

        switch (currentState) {
            case 1:
                showNewGame();
                break;
            case 2:
                initScores();
                break;
            case 3:
                showHelpLink();
                break;
            case 4:
                initFreeScores();
                break;
            case 5:
                showFreeLinkLabel();
                break;
            case 7:
                showContinue();
                break;
            case 9:
                showTimeUp();
                break;
            case 10:
                showWin();
                break;
            case 11:
                instance.onDropLevel();
                break;
            case 12:
                showFinalScreen();
                break;
            case 13:
                showError();
                break;
            case 14:
                onHintKey();
                break;
            case 15:
                onResetKey();
                break;
            case 16:
                instance.onTick();
                break;
            case 17:
                showRetryNoSound();
                break;
            case 18:
                showGameStart();
                break;
            case 19:
                onMenuTick();
                break;
            case 20:
                showHelpLabel();
                break;
            case 21:
                showHintLabel();
                break;
            case 22:
                showInfoLabel();
                break;
            case 23:
                onReplayKey();
                break;
            case 24:
                updateScore();
                break;
            case 25:
                showBoardScore();
                break;
            case 26:
                showScoreMenu();
                break;
            case 27:
                showBestScore();
                break;
            case 28:
                instance.replayLevel();
                break;
            case 29:
                drawBanner();
                break;
            case 30:
                showPause();
                break;
            case 31:
                onClearKey();
                break;
            case 32:
                instance.refreshGoal();
                break;
            case 33:
                prepareCells();
                break;
            case 34:
                instance.nextGlobalIndex();
                break;
            case 35:
                instance.resetGoal();
                break;
            case 36:
                instance.resetCells();
                break;
            case 37:
                instance.resetActors();
                break;
            case 38:
                animateScroll();
                break;
            case 39:
                enterMenuScene();
                break;
            case 40:
                updateMenu();
                break;
            case 41:
                showQuit();
                break;
            case 42:
                instance.onVibrateSelected();
                break;
            case 43:
                instance.onLevelSelected();
                break;
            case 44:
                showRetry();
                break;
            case 45:
                onRetryKey();
                break;
            case 46:
                instance.playMove();
                break;
            case 47:
                updateSplash();
                break;
            case 48:
                instance.onUndo();
                break;
            case 49:
                showLose();
                break;
            case 50:
                showStartScreen();
                break;
            case 51:
                showHighScores();
                break;
            case 52:
                showCredits();
                break;
            case 53:
                instance.onOptionsSelected();
                break;
            case 54:
                instance.onSoundSelected();
                break;
            case 55:
                instance.onHelpSelected();
                break;
            case 56:
                showGameMenu();
                break;
            case 57:
                showOptions();
                break;
            case 58:
                showLevelSelect();
                break;
            case 59:
                showErrorLabel();
                break;
            case 60:
                showResume();
                break;
            case 61:
                showClearMenu();
                break;
            case 62:
                instance.onExitConfirm();
                break;
            case 63:
                instance.onExitKey();
                break;
            case 64:
                instance.onLoadKey();
                break;
            case 65:
                instance.onSaveKey();
                break;
            case 66:
                instance.onBackToMenu();
                break;
            case 67:
                showSubMenu();
                break;
            case 68:
                instance.onAboutSelected();
                break;
            case 69:
                instance.onSelectKey();
                break;
            case 70:
                showIntroScreen();
                break;
            case 71:
                showLevelLost();
                break;
            case 72:
                drawMenu();
                break;
            case 73:
                showRestart();
                break;
            case 74:
                instance.onMenuKey();
                break;
            case 75:
                instance.onBackKey();
                break;
            case 76:
                instance.renderScreen();
                break;
            case 77:
                enterMode();
                break;
            case 78:
                instance.enterModeInstance();
                break;
            case 79:
                enterScene();
                break;
            case 80:
                drawSubMenu();
                break;
            case 81:
                showLevelIntro();
                break;
            case 82:
                updateGame();
                break;
            default:
                break;
        }
        drawStatus();
        // fullRedraw stays set through the state painter and drawStatus, then drops, so isDirty is
        // only true for one frame unless the app is paused.
        fullRedraw = false;
        frameDrawn = true;
    }

    public static final void resetTimer() {
        local.reset();
    }
}
