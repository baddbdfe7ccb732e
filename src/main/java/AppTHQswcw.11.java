import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Menu, dialog, HUD and scene drawing, plus the level, mission and chapter helpers.
public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static Display display;
    public static AppTHQswcw instance;
    public static final Object lock = new Object();
    public static byte[] buffer;
    public static int frameIndex;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int inputCode;
    public static int inputFlags;
    private static int pendingState;
    public static final Sprite[] spriteSlots = new Sprite[20];
    public static final Animation[] sprites = new Animation[1];
    public static final String[] strings = new String[385];
    public static final int[] intTable = new int[129];
    public static int modeFlags;
    private static byte[][] extraRecords;
    private static Image[] images;
    public static String titleText;
    public static int stageIndex;
    public static int selectedMission;
    public static int optionIndex;
    public static int currentChapter;
    public static int entityCount;
    public static final String[] menuItems;
    public static int playerState;
    public static int worldWidth;
    public static int worldHeight;
    public static int tileColumns;
    public static int tileRows;
    public static int tileSize;
    public static int lives;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int menuState;
    public static int menuTimer;
    public static boolean musicEnabled;
    public static boolean measureFont;
    public static boolean paused;
    public static byte levelCount;
    public static byte chapterCount;
    public static byte missionCount;
    public static byte[] chapterMissionCounts;
    public static byte[] missionLevelCounts;
    public static byte[] missionFirstLevels;
    public static int targetIndex;
    public static final int[] levelScores;
    public static final byte[] soundIds;
    public static final int[] frameOffsets;
    public static final int[] goalXDelta;
    public static final int[] goalYDelta;
    public static final byte[] tileTypes;
    public static final int[] lineFlags;
    public static final int[] cellOrder;
    public static final int[] targetXs;
    public static final int[] targetYs;
    public static int lastKey;
    public static int heldKeys;
    public static int resultState;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int[] comboTimes;
    public static boolean cursorHidden;
    public static int rank;
    public static int rankScore;
    public static int rankTime;
    public static int rankKills;
    public static int rankBonus;
    public static boolean showLevelDebug;
    public static boolean showRankDebug;
    public static String rankDebugText;
    public static int rankDebugValue;
    public static int comboCount;
    public static int cameraX;
    public static int cameraY;
    public static int bonusCount;
    public static int score;
    public static int[] missionBest;
    public static String statusText;
    public static int startTime;
    public static int pauseTime;
    public static int currentTime;
    public static int lastTime;
    public static boolean cheatsEnabled;
    public static int debugLevel;
    public static int shakeX;
    public static int shakeY;
    public static boolean levelComplete;
    public static int finishedLevel;
    public static int endingCode;
    public static int countdown;
    public static boolean gameOver;
    public static boolean missionFailed;
    public static boolean bossActive;
    public static boolean cloaked;
    public static boolean bonusShown;
    public static String message;
    public static int enemyCount;
    public static int killCount;
    public static int hitCount;
    public static int objectiveMode;
    public static int timerMode;
    public static int lastWarningTime;
    public static int objectiveX;
    public static int objectiveY;
    public static int objectiveStart;
    public static int objectiveDuration;
    public static int timerStart;
    public static int timerDuration;
    public static final int[] healthAnim;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int previousSelection;
    public static int selectionStep;
    public static int selectionAction;
    public static int firstSelection;
    public static int firstItemCount;
    public static int savedSelection;
    public static int storedSelection;
    public static int storedItemCount;
    public static boolean selectionPending;
    public static boolean softKeysDrawn;
    public static int frameCounter;
    public static boolean statusPanelDirty;
    public static boolean timerBarDirty;
    public static boolean scorePanelDirty;
    public static int menuCounter;

    public static final boolean drawDialogFrame(long frame, long leftKey, long rightKey, int x, int y, boolean framed, boolean fitText, int limit) {
        PopupBox dialog;
        if ((dialog = activeDialog()) == null) {
            return false;
        }
        dialog.framed = framed;
        int left = rectX(frame);
        int top = rectY(frame);
        int width = rectWidth(frame);
        int height;
        // Default vertical offset is half the height left over after whole lines of font 5, so
        // rows of text sit centered in the frame.
        int offset = (height = rectHeight(frame)) % fontHeight(5) >> 1;
        int fitted;
        // When fitting is requested and the fitted text is shorter than the frame, the offset
        // centers that text block instead; a fitted height of 60 in a 100 pixel frame gives an
        // offset of 20.
        if (fitText && (fitted = fitHeight(width, height, PopupBox.lineHeight(), limit, limit)) < height) {
            offset = height - fitted >> 1;
        }
        int newLeft = left;
        int newTop = top + offset;
        int newWidth = width;
        int newHeight = height;
        int moved;
        // the dialog is painted shifted down to center its text, then its bounds are restored
        if ((moved = newLeft == left && top == newTop && width == newWidth && height == newHeight ? 0 : 1) != 0) {
            dialog.bounds = packRect(newLeft, newTop, newWidth, newHeight);
        }
        dialog.paint(graphics);
        if (moved != 0) {
            dialog.bounds = packRect(left, top, width, height);
        }
        // Each soft key region gets an arrow drawn four times in black, offset one pixel left,
        // right, up and down, then once in white on top, which gives the white arrow a black
        // outline. Style 2 dialogs skip the arrows.
        if (PopupBox.hasLeftKey()) {
            pushViewport(leftKey, x, y);
            if (dialog.style != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            popViewport();
        }
        if (PopupBox.hasRightKey()) {
            pushViewport(rightKey, x, y);
            if (dialog.style != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            popViewport();
        }
        return true;
    }

    public static String rankText() {
        String text;
        if (rank == 4) {
            // Rank 4 uses a template with four values (score, time, kills, bonus); every other
            // rank uses a template with only score and time. The rank name text is at 33 + rank.
            text = formatString(21, getString(33 + rank), formatNumber(rankScore), formatNumber(rankTime), formatNumber(rankKills), formatNumber(rankBonus));
        } else {
            text = formatString(22, getString(33 + rank), formatNumber(rankScore), formatNumber(rankTime), null, null);
        }
        return text;
    }

    public static String currentOptionText() {
        return getString(124 + optionIndex);
    }

    public static String aboutText() {
        String name;
        if ((name = instance.getAppProperty("MIDlet-Name")) == null) {
            name = "Star Wars - The Clone Wars";
        }
        String version;
        if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
            version = "1.0.19";
        }
        return formatString(118, version, name, null, null, null);
    }

    public static String levelEndTitle() {
        // Text 12 is for a level inside a mission, 13 for the last level of a mission, and 14 for
        // the last level when endingCode is 9 and the bonus has not been shown yet.
        return getString(isLastLevelOfMission(finishedLevel) ? endingCode == 9 && !bonusShown ? 14 : 13 : 12);
    }

    public static String getMessage() {
        return message;
    }

    public static String resultText() {
        return formatString(9, getString(resultState == 0 ? 30 : 31), null, null, null, null);
    }

    public static String scoreText() {
        int textId = 10;
        if (isLastLevelOfMission(finishedLevel)) {
            int mission = missionOf(finishedLevel);
            // Text 11 replaces 10 only on a mission's last level when the score equals the stored
            // best for that mission, so a tie with an earlier best also counts.
            if (score == missionBest[mission]) {
                textId = 11;
            }
        }
        return formatString(textId, formatNumber(score), null, null, null, null);
    }

    public static String hintText() {
        return getString(29);
    }

    public static String missionNameText() {
        return getString(272 + globalMission(selectedMission));
    }

    public static void saveMenuSelection() {
        savedSelection = selectedIndex();
        rebuildMenu();
    }

    public static void restoreMenuSelection() {
        // Clamps the saved index to the item count because the rebuilt menu may be shorter than
        // when the selection was saved.
        selectItem(min(savedSelection, itemCount()));
    }

    public static void storeMenuState() {
        storedSelection = selectedIndex();
        storedItemCount = itemCount();
    }

    public final void updateMenu() {
        int menuId;
        if ((menuId = currentMenuId()) == 1) {
            // Records the first selection and item count of menu 1 only once, while firstSelection
            // is still -1.
            if (firstSelection == -1) {
                firstSelection = selectedIndex();
                firstItemCount = itemCount();
            }
            refreshMenu();
        } else if (menuId == 17) {
            menuCounter++;
        } else {
            refreshMenu();
        }
        int key = readKey(false);
        if (isBackKey(key) != 0) {
            resetKeys();
            releaseMenu();
            return;
        }
        int step = keyDirection(key);
        int action = pressedAction();
        if (step != 0) {
            moveSelection(step, action);
            // On menu 11, moving the selection refreshes the shown score from the best score of
            // the newly selected mission.
            if (menuId == 11) {
                int mission = globalMission(selectedMission);
                setMenuScore(missionBest[mission]);
            }
        }
    }

    public final void moveSelection(int step, int action) {
        if (itemCount() == 0) {
            return;
        }
        selectionStep = step;
        selectionAction = action;
        applySelectionStep();
        releaseMenu();
        resetKeys();
        requestRepaint(true);
    }

    public final void finishSelection() {
        selectionAction = -1;
        applySelectionStep();
        releaseMenu();
        resetKeys();
        if (currentMenuId() == 17) {
            menuCounter = 7;
        }
        selectionPending = false;
    }

    private static void applySelectionStep() {
        int count = itemCount();
        previousSelection = selectedIndex();
        // Adding count before the modulo lets a step of -1 from index 0 wrap to the last item
        // instead of going negative; with 5 items, (5 + 0 - 1) % 5 = 4. The itemCount() == 0 guard
        // in moveSelection keeps this from dividing by zero, but finishSelection has no such
        // guard.
        selectItem((count + selectedIndex() + selectionStep) % count);
        selectionStep = 0;
    }

    public static final void drawSelector(int x, int row, String title, String subtitle, boolean flag) {
        drawSelector(row, x, title, subtitle, selectedIndex(), flag);
    }

    public static final void drawSelector(int row, int x, String title, String subtitle, int selection, boolean flag) {
        if (title != null) {
            drawCaption(x, row - 1, title);
        }
        if (subtitle != null) {
            drawCaption(x, row - 2, subtitle);
        }
        // Each row is a 26 pixel band counted upward from y 268, so row 0 covers 268 to 294 and
        // row 1 covers 242 to 268.
        pushViewport(0, 268 - row * 26, 240, 26);
        String text = selectionText(selection);
        int font;
        int lineHeight = fontHeight(font = fontFor(true));
        int width = textWidth(font, text);
        int left = screenWidth / 2 - width / 2;
        int arrowSize = lineHeight >> 1;
        int arrowY = screenHeight / 2 - 3;
        drawString(4, text, left, screenHeight / 2, 6);
        // Arrows sit one arrow width right of the text and three widths left of it, each half a
        // line high; they are placed 3 pixels above the vertical center, next to the centered
        // text.
        drawArrow(graphics, left + width + arrowSize * 2, arrowY, arrowSize, arrowSize, 16777215, 2);
        drawArrow(graphics, left - arrowSize * 3, arrowY, arrowSize, arrowSize, 16777215, 8);
        popViewport();
    }

    private static void drawCaption(int x, int row, String text) {
        pushViewport(1151066963994L, x, -row * 26);
        int font;
        int width = textWidth(font = fontFor(true), text);
        drawString(font, text, screenWidth / 2 - width / 2, screenHeight / 2, 6);
        popViewport();
    }

    private static String selectionText(int selection) {
        return menuItemText(selection);
    }

    private static final int fontFor(boolean large) {
        if (large) {
            return 4;
        }
        return 1;
    }

    public static int getChapterCount() {
        return chapterCount;
    }

    public static String sectionTitle(int index) {
        return getString(357 + index);
    }

    public static int missionsInCurrentChapter() {
        return chapterMissionCounts[currentChapter];
    }

    public static String missionNumberText(int mission) {
        return formatString(360, formatNumber(globalMission(mission) + 1), null, null, null, null);
    }

    public static final int globalMission(int mission) {
        return globalMissionIndex(mission);
    }

    public static final int globalMissionIndex(int mission) {
        int index = mission;
        // Sums the mission counts of every chapter before the current one, so a chapter-local
        // mission number becomes a global one. With counts {3, 4} and currentChapter 2, local
        // mission 1 maps to 1 + 4 + 3 = 8.
        for (int chapter = currentChapter - 1; chapter >= 0; chapter--) {
            index += chapterMissionCounts[chapter];
        }
        return index;
    }

    /**
     * Same sum as globalMissionIndex but for an explicit chapter rather than currentChapter;
     * chapter 0 returns the mission unchanged.
     */
    public static final int missionIndex(int chapter, int mission) {
        int index = mission;
        for (int previous = chapter - 1; previous >= 0; previous--) {
            index += chapterMissionCounts[previous];
        }
        return index;
    }

    public static final int missionInChapterOfLevel(int level) {
        return missionInChapter(missionOf(level));
    }

    public static final int chapterOfLevel(int level) {
        return chapterOfMission(missionOf(level));
    }

    public static final int missionOf(int level) {
        return locate(level, missionCount, missionLevelCounts, false);
    }

    public static final int missionInChapter(int mission) {
        return locate(mission, chapterCount, chapterMissionCounts, true);
    }

    public static final int chapterOfMission(int mission) {
        return locate(mission, chapterCount, chapterMissionCounts, false);
    }

    public static final boolean isLastLevelOfMission(int level) {
        // A level ends its mission if it is the last level overall, or if the mission of the next
        // level is one higher than its own. levelCount - 1 is checked first so missionOf is never
        // asked about a level past the end.
        if (level != levelCount - 1 && missionOf(level) != missionOf(level + 1) - 1) {
            return false;
        }
        return true;
    }

    public static int optionCount() {
        return 5;
    }

    public static String optionName(int index) {
        return getString(119 + index);
    }

    public static final int drawStarfield(boolean gradient, boolean stars, boolean scroll) {
        // While scrolling, the offset slides from -240 to 0 over 32 frames, and the starfield asks
        // for repaints until it reaches 0. The caller receives the offset.
        int offset = scroll ? interpolate(-240, 0, frameCounter, 32) : -240;
        drawPanel(0);
        if (gradient) {
            fillGradient(graphics, 0, 216, 240, 106, 0, 2368321);
        }
        if (stars) {
            // a fixed seed keeps the star layout the same on every frame
            GameRandom.random.setSeed(600L);
            int star = 80;
            while (--star >= 0) {
                int depth = randomInt(100);
                // Nearer stars (low depth) move more with the offset, which gives a parallax
                // effect. Adding 240 before the modulo keeps x non-negative when the offset is as
                // low as -240.
                int x = (240 + randomInt(240) + offset * (100 - depth) / 100) % 240;
                int y = randomInt(320);
                Graphics target;
                int color;
                // Some near stars are drawn as a small cross; of those, only the even ones also
                // get a bright center pixel.
                if (depth < 50 && star % 7 == 0) {
                    setColor(graphics, 3819971);
                    fillRect(graphics, x - 1, y, 3, 1);
                    fillRect(graphics, x, y - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    target = graphics;
                    color = 11184810;
                } else {
                    target = graphics;
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                setColor(target, color);
                fillRect(graphics, x, y, 1, 1);
            }
        }
        if (offset != 0) {
            requestRepaint(true);
        }
        return offset;
    }

    public static final void drawMessage(String text, int y) {
        drawWrappedText(graphics, 15, 0, 210, y, text, 4, 4, 3);
    }

    public static final void drawPanelFramed(int panel) {
        if (panel == -1) {
            return;
        }
        pushViewport(1284210950165L);
        drawPanel(panel);
        popViewport();
    }

    public static final void drawSoftKeys() {
        drawSoftKeys(true, true);
    }

    public static final void drawSoftKeys(boolean left, boolean right) {
        String leftLabel = leftSoftKeyLabel();
        String rightLabel = rightSoftKeyLabel();
        pushViewport(3097508953391125L, 0, 0);
        if (left) {
            softKeysDrawn = true;
            drawText(5, leftLabel, 6);
        }
        if (right) {
            softKeysDrawn = true;
            drawText(5, rightLabel, 10);
        }
        popViewport();
    }

    public static final void drawSoftKeyIcon(int image, int width, boolean left) {
        pushViewport(3097508953391125L);
        int x = left ? width / 2 : screenWidth - width / 2;
        drawImage(graphics, image, x, screenHeight / 2);
        popViewport();
    }

    public static final void drawSpinner(boolean highlight) {
        Graphics g = graphics;
        int radius = 26;
        // The large spinner (radius 26, 8 dots, center image) is used only when the screen is
        // taller than 78 pixels; otherwise radius 17 and 7 dots.
        boolean large = 26 < screenHeight / 3;
        if (!large) {
            radius = 17;
        }
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        int dots = large ? 8 : 7;
        // Angles use 512 steps per full turn. The phase moves one dot position every two frames,
        // and each dot's brightness rises with its index so the ring appears to trail.
        int phase = frameCounter / 2 % dots * 512 / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            int x = centerX + cosScaled(phase + dot * 512 / dots, radius) - 3;
            int y = centerY + sinScaled(phase + dot * 512 / dots, radius) - 3;
            int color = scaleColor(highlight ? 13555199 : 7833056, 255 * dot / dots);
            setColor(g, color);
            fillRect(g, x + 1, y, 4, 6);
            fillRect(g, x, y + 1, 6, 4);
            int right = x + 6 - 1;
            int bottom = y + 6 - 1;
            // darker corner pixels round off each dot
            setColor(g, scaleColor(color, 127));
            fillRect(g, x + 1, y, 1, 1);
            fillRect(g, x, y + 1, 1, 1);
            fillRect(g, right - 1, y, 1, 1);
            fillRect(g, right, y + 1, 1, 1);
            fillRect(g, x, bottom - 1, 1, 1);
            fillRect(g, x + 1, bottom, 1, 1);
            fillRect(g, right, bottom - 1, 1, 1);
            fillRect(g, right - 1, bottom, 1, 1);
        }
        if (large && getImage(2, 0) != null) {
            drawImageAnchored(g, 2, centerX, centerY, 0);
        }
    }

    public static final void drawLetterboxTall(int elapsed, int duration, boolean opening) {
        drawLetterbox(elapsed, duration, opening, 0, 38, 320, 175);
    }

    public static final void drawLetterboxShort(int elapsed, int duration, boolean opening) {
        drawLetterbox(elapsed, duration, opening, 0, 38, 320, 130);
    }

    public static final void drawLetterbox(int elapsed, int duration, boolean opening, int top, int topEnd, int bottom, int bottomEnd) {
        int progress;
        // Progress counts up while opening and down while closing, capped at duration. The bars
        // are drawn only while it is positive, and repaint is requested so the animation keeps
        // moving. A duration of zero would divide by zero here.
        if ((progress = opening ? min(elapsed, duration) : duration - min(elapsed, duration)) > 0) {
            requestRepaint(true);
            // The top bar grows toward topEnd and the bottom bar grows upward from bottom toward
            // bottomEnd, both in proportion to progress.
            int topHeight = progress * (topEnd - top) / duration;
            int bottomHeight = progress * (bottom - bottomEnd) / duration;
            fillAlphaRect(graphics, 0, top, 240, topHeight, -1728053248);
            fillAlphaRect(graphics, 0, bottom - bottomHeight, 240, bottomHeight, -1728053248);
        }
    }

    public static final void drawDefaultDialog() {
        drawDialogFrame(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, false, false, -1);
    }

    public static final void drawHintRow(int row) {
        if (hintsEnabled()) {
            drawRowText(row, 0, getString(25), 0);
        }
    }

    public static final int drawRowText(int row, int line, String text, int x) {
        pushViewport(1151066963994L, x, -row * 26 - line * fontHeight(5));
        int height = drawText(5, text, 3);
        popViewport();
        return height;
    }

    public static final boolean hintsEnabled() {
        return true;
    }

    public static final void showLoading() {
        refreshMenu();
        drawMenuBackground(null, false, false);
        drawSpinner(false);
        requestRepaint(true);
    }

    public static final void showGameLoading(boolean dimmed) {
        drawGameOverlay(null, false, dimmed);
        if (dimmed) {
            drawSpinner(false);
        } else {
            pushViewport(751635005564L);
            drawSpinner(true);
            popViewport();
        }
        requestRepaint(true);
    }

    public static final void showPanelLoading() {
        refreshMenu();
        drawPanel(0);
        drawSpinner(false);
        requestRepaint(true);
    }

    public static final void showSelector(int row, String title, String subtitle, boolean flag) {
        drawBackdrop(flag, true);
        drawSelector(0, row, title, subtitle, false);
    }

    public static final void showDialog(String text, boolean starsOnly) {
        drawMenuBackground(text, activeDialog() != null, starsOnly);
        drawDialogFrame(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, false, false, -1);
    }

    public static final void showWrappedDialog(String text) {
        drawTitleBackground(text, activeDialog() != null);
        drawDialogFrame(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true, false, -1);
    }

    public static final void showMenuScreen(String title, String footer) {
        drawMenuBackground(title, true, false);
        if (footer != null) {
            drawFooterText(footer);
        }
    }

    public static final void showTitleScreen(String title, String footer) {
        drawTitleBackground(title, footer != null);
        if (footer != null) {
            drawFooterText(footer);
        }
    }

    public static final void showGameScreen(String title, String footer) {
        drawGameOverlay(title, footer != null, true);
        if (footer != null) {
            drawFooterText(footer);
        }
        drawSoftKeys();
    }

    public static final void drawFooterText(String text) {
        pushViewport(9289103739584677L);
        drawWrappedText(graphics, 0, 5, screenWidth, screenHeight, text, 4, 5, 20);
        popViewport();
    }

    public static final void drawGameOverlay(String text, boolean high, boolean dimmed) {
        drawGameScene(false);
        if (dimmed) {
            dimScreen(false);
        } else {
            drawLetterboxTall(1, 1, true);
        }
        if (text != null) {
            drawCaptionText(text, high);
        }
        drawSoftKeys();
    }

    public static final void drawMenuBackground(String text, boolean high, boolean starsOnly) {
        // Only the first two branches can run, because the third tests the same condition as the
        // second.
        if (isFullRedraw() && starsOnly) {
            drawStarfield(true, true, true);
        } else if (isFullRedraw()) {
            int offset;
            applyStarOffset(offset = drawStarfield(true, false, true));
            dimScreen(false);
        } else if (isFullRedraw()) {
            drawStarfield(true, true, true);
        }
        if (measureFont) {
            fontHeight(5);
        }
        if (isFullRedraw() && text != null) {
            drawCaptionText(text, high);
        }
        if (isFullRedraw()) {
            drawSoftKeys();
        }
    }

    public static final void dimScreen(boolean usePanel) {
        if (usePanel) {
            drawPanel(0);
            return;
        }
        fillAlphaRect(graphics, 0, 0, 240, 320, -1728053248);
    }

    public static final void drawTitleBackground(String text, boolean high) {
        if (isFullRedraw()) {
            drawStarfield(true, true, true);
        }
        drawCaptionText(text, high);
        if (isFullRedraw()) {
            drawSoftKeys();
        }
    }

    public static final void drawCaptionText(String text, boolean high) {
        if (text != null) {
            drawMessage(text, high ? 78 : 299);
        }
    }

    public static final void drawGameScene(boolean withCursor) {
        Graphics g = graphics;
        invalidateHud();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (isFullRedraw()) {
            invalidateHud();
            drawPanel(0);
        }
        // The camera is in fixed point and marks the center of the view, so the view's top left
        // corner is the camera minus half the view size.
        int left = fromFixed(cameraX) - viewWidth / 2;
        int top = fromFixed(cameraY) - viewHeight / 2;
        pushViewport(viewX, viewY, viewWidth, viewHeight);
        prepareTiles(viewWidth, viewHeight, left, top);
        drawBackgroundLayer(left, top);
        drawTiles(g, left, top);
        drawObjects(left, top);
        drawActors(g, left, top);
        drawEffects(left, top);
        drawForeground(g, left, top, 0);
        popViewport();
        // Each HUD panel is redrawn only when marked dirty, then cleared. invalidateHud at the top
        // of this method marks all three dirty, so every scene draw repaints them.
        if (scorePanelDirty) {
            setColor(g, 0);
            int width = pulse(13, 16);
            int height = pulse(15, 19);
            fillRect(g, 11 - width / 2, 11 - height / 2, width, height);
            pushViewport(6192462373060626L);
            drawPanel(0);
            popViewport();
            drawScorePanel();
            scorePanelDirty = false;
        }
        if (statusPanelDirty) {
            pushViewport(50665508696424466L);
            drawPanel(0);
            popViewport();
            drawStatusPanel();
            statusPanelDirty = false;
        }
        if (timerBarDirty) {
            pushViewport(18577378533900299L);
            drawPanel(0);
            popViewport();
            drawTimerBar();
            timerBarDirty = false;
        }
        // The direction arrow shows only while an objective is running in mode 1 or 2 and a target
        // is selected. The target point is lifted 12 pixels.
        if (targetIndex >= 0 && objectiveStart != -1 && (objectiveMode == 1 || objectiveMode == 2)) {
            int fromX = fromFixed(objectiveX) - left;
            int fromY = fromFixed(objectiveY) - top;
            int toX = fromFixed(targetXs[targetIndex]) - left;
            int toY = fromFixed(targetYs[targetIndex]) - top - 12;
            pushViewport(viewX, viewY, viewWidth, viewHeight);
            drawDirectionArrow(fromX, fromY, toX, toY);
            popViewport();
        }
        if (withCursor && !cursorHidden) {
            pushViewport(viewX, viewY, viewWidth, viewHeight);
            drawCursor();
            popViewport();
        }
        if (showRankDebug) {
            // The debug text is rebuilt only when the rank changes, which avoids creating a string
            // every frame.
            if (rank != rankDebugValue) {
                rankDebugText = new StringBuffer().append("Rank : ").append(rank).toString();
                rankDebugValue = rank;
            }
            drawText(5, rankDebugText, 33);
        }
        if (showLevelDebug) {
            pushViewport(281569481589012L);
            int mission = missionOf(debugLevel);
            byte firstLevel = missionFirstLevels[mission];
            drawText(5, new StringBuffer().append("Mission: ").append(mission).append("(").append(debugLevel - firstLevel).append(")  Level: ")
                    .append(debugLevel).toString(), 33);
            popViewport();
        }
    }

    public static final void invalidateHud() {
        statusPanelDirty = true;
        timerBarDirty = true;
        scorePanelDirty = true;
    }

    private static final void drawTimerBar() {
        Graphics g = graphics;
        pushViewport(14073774606188557L);
        drawImage(g, 67, 0, 0);
        popViewport();
        setColor(g, 64511);
        pushViewport(18577378533900299L);
        drawVLine(g, 0, 1, screenHeight - 2);
        drawVLine(g, screenWidth - 1, 1, screenHeight - 2);
        drawHLine(g, 1, 0, screenWidth - 2);
        drawHLine(g, 1, screenHeight - 1, screenWidth - 2);
        int mode;
        // an active objective takes over the bar from the general timer
        if ((mode = objectiveStart == -1 ? timerMode : objectiveMode) != -1) {
            int maxWidth = screenWidth - 4;
            int start = objectiveStart == -1 ? timerStart : objectiveStart;
            int duration = objectiveStart == -1 ? timerDuration : objectiveDuration;
            int elapsed;
            int barWidth;
            if ((elapsed = currentTime - start) >= duration) {
                barWidth = maxWidth;
            } else {
                barWidth = clampValue(elapsed * maxWidth / duration, 0, maxWidth);
            }
            if (mode != 2) {
                barWidth = maxWidth - barWidth;
            }
            int color;
            if (mode == 2) {
                color = 4521728;
            } else {
                int lowLimit = maxWidth * 4 / 16;
                if (barWidth < lowLimit) {
                    color = 16711680;
                    // The low-time warning sound plays at most once every 100 time units.
                    if (currentTime - lastWarningTime > 100) {
                        playSound(103);
                        lastWarningTime = currentTime;
                    }
                } else {
                    int fadeLimit = maxWidth * 5 / 16;
                    if (barWidth < fadeLimit) {
                        color = lerpColor(16711680, 64511, (barWidth - lowLimit) * 255 / (fadeLimit - lowLimit));
                    } else {
                        color = 64511;
                    }
                }
            }
            setColor(g, color);
            fillRect(g, 2, 2, barWidth, screenHeight - 4);
            // The highlight strip is drawn only when the bar is wider than 2 pixels, so it stays
            // inside the filled area.
            if (barWidth > 2) {
                setColor(g, 15593201);
                fillRect(g, 3, 3, barWidth - 1, 2);
            }
            setColor(g, 1915733);
            fillAlphaRect(g, 2 + barWidth, 2, maxWidth - barWidth, screenHeight - 4, -870499499);
        }
        popViewport();
    }

    public static final void showSceneDialog(int limit, int elapsed, int duration) {
        drawSceneShort(elapsed, duration);
        // The dialog appears only after the letterbox has finished opening.
        if (elapsed > duration) {
            drawDialogFrame(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, true, true, limit);
        }
        requestRepaint(true);
    }

    public static final void showSceneFrame(int elapsed, int duration) {
        drawSceneTall(elapsed, duration);
        if (elapsed > duration) {
            drawDefaultDialog();
        }
    }

    public static final void drawSceneTall(int elapsed, int duration) {
        drawGameScene(false);
        drawLetterboxTall(elapsed, duration, true);
        drawSoftKeys();
    }

    public static final void drawSceneShort(int elapsed, int duration) {
        drawGameScene(false);
        drawLetterboxShort(elapsed, duration, true);
        drawSoftKeys();
    }
}
