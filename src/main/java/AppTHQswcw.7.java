import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static Display display;
    public static final Object lock = new Object();
    public static byte[] resourceData;
    public static int resourceOffset;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyStates;
    private static int pressedKey;
    public static final Object[] resourceCache = new Object[20];
    public static final ResourceSlot[] resourceSlots = new ResourceSlot[20];
    public static int[] tempInts;
    public static final byte[] lookupBytes;
    public static DataInputStream input;
    public static int readPosition;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int currentLevel;
    public static volatile boolean running;
    public static int moveOriginX;
    public static int moveOriginY;
    public static int moveDeltaX;
    public static int moveDeltaY;
    public static int lastDeltaX;
    public static int lastDeltaY;
    public static int pendingState;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] terrainTiles;
    public static int scrollBaseY;
    public static final int baseTime;
    public static int stateId;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static byte soundSetting;
    public static byte musicSetting;
    public static byte vibrationSetting;
    public static byte languageSetting;
    public static byte[] saveData;
    public static byte[] recordBytes;
    public static int activeUnit;
    public static int playerUnit;
    public static final byte[] aiModes;
    public static final byte[] unitTypeA;
    public static final byte[] slotFirst;
    public static final int[] unitParams;
    public static final int[] anchorX;
    public static final int[] anchorY;
    public static final int[] unitValues;
    public static final int[] unitTimers;
    public static final int[] facingAngle;
    public static final int[] unitDistances;
    public static final int[] cellOffsets;
    public static final byte[] unitKinds;
    public static final int[] angle;
    public static final int[] stepX;
    public static final int[] stepY;
    public static final int[] levelTable;
    public static final int[] stageTable;
    public static final int[] tileOffsets;
    public static final byte[] levelFlags;
    public static final int[] posX;
    public static final int[] posY;
    public static int lastFacing;
    public static boolean actionTaken;
    public static int actionCount;
    public static boolean dialogOpen;
    public static boolean cutsceneActive;
    public static int cursorTile;
    public static int cursorFrame;
    public static final int[] cursorPath;
    public static int pageCount;
    public static int pageIndex;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelStyle;
    public static boolean showGrid;
    public static boolean showPath;
    public static boolean showRange;
    public static boolean showHud;
    public static String statusText;
    public static int statusTimer;
    public static boolean introSeen;
    public static boolean tutorialSeen;
    public static boolean cheatsEnabled;
    public static byte difficulty;
    public static boolean saveExists;
    public static byte[] slotTypes;
    public static int[] slotStartTimes;
    public static int[] slotX;
    public static int[] randomTable;
    public static int[] pathX;
    public static int[] pathY;
    public static int aimCount;
    public static int storyEndTime;
    public static int creditsEndTime;
    public static final int[] gradientTop;
    public static final int[] gradientBottom;
    public static int slideIndex;
    public static int slideLast;
    public static final int[] slideTextIds;
    public static final int[] slideStyles;
    public static int moveKeys;
    public static int prevMoveKeys;
    public static int moveStartTick;
    public static boolean moveBlocked;
    public static int actionTarget;
    public static boolean transitionActive;
    public static int scriptIndex;
    public static int slideTimer;
    public static int frameTick;
    public static int elapsedTicks;
    public static int endingId;
    public static boolean textDirty;
    public static String slideText;
    public static boolean menuOpen;
    public static final int[] keyMap;
    public static boolean effectActive;
    private static int idleTicks;
    public static int flickerSeed;

    public static final void scatterItems(int centerX, int centerY) {
        int[] spawned = new int[6];
        // Seeding from the time base makes the six scatter angles repeatable for the same time
        // value.
        SeededRandom.random.setSeed(getTimeBase());

        for (int i = 0; i < spawned.length; i++) {
            int angle = SeededRandom.next();
            spawned[i] = pathCost(
                    centerX + cosScaled(angle, 98304),
                    centerY + sinScaled(angle, 65536),
                    false);
            if (spawned[i] != -1)
                pathX[spawned[i]] -= i;
        }

        for (int i = 0; i < spawned.length; i++) {
            if (spawned[i] == -1)
                continue;
            for (int j = i + 1; j < spawned.length; j++) {
                if (spawned[j] == -1)
                    continue;
                // This orders the spawned slots by descending randomTable value, which allocSlot
                // fills with pixelY. slotX is swapped with it so each x stays paired with its y.
                // pathX and pathY are not swapped, so the per-slot parameters stay with the slot
                // index.
                if (randomTable[spawned[i]] < randomTable[spawned[j]]) {
                    int p = slotX[spawned[i]];
                    slotX[spawned[i]] = slotX[spawned[j]];
                    slotX[spawned[j]] = p;

                    p = randomTable[spawned[i]];
                    randomTable[spawned[i]] = randomTable[spawned[j]];
                    randomTable[spawned[j]] = p;
                }
            }
        }
    }

    public static final void addSoundEvent(int pixelX, int pixelY, int soundId, boolean lowPriority) {
        // soundId is packed above a one-bit low-priority flag. drawSpark gets the direction back
        // with >> 1 and the big-spark flag with & 1.
        allocSlot((byte) 1, pixelX, pixelY, soundId << 1 | (lowPriority ? 1 : 0), elapsedTicks);
    }

    public static final void addLeaveEvent(int pixelX, int pixelY) {
        allocSlot((byte) 2, pixelX, pixelY, 0, getTimeBase());
    }

    /** 登记地块标记效果，成功时给该地块打上标记位。 */
    public static final void markTile(int pixelX, int pixelY, int cellRow, int cellCol) {
        int slot;
        // The tile index is row * mapWidth + col. Example: row 2, col 3 on a 20-wide map gives 43.
        // If no slot is free, or the state is not 16, the tile is left unmarked.
        if ((slot = allocSlot((byte) 11, pixelX, pixelY, cellRow * mapWidth + cellCol,
                frameTick * 70)) != -1) {
            // Bit 0x80 marks the tile as holding an effect. freeSlot clears it using the tile
            // index stored in pathX, so that index must not change while the slot is live.
            terrainTiles[cellRow * mapWidth + cellCol] |= 0x80;
        }
    }

    public static final void addPickupEvent(int pixelX, int pixelY) {
        allocSlot((byte) 6, pixelX, pixelY, 0, getTimeBase());
    }

    public static final void addEventAt(byte type, int pixelX, int pixelY) {
        allocSlot(type, pixelX, pixelY, 0, getTimeBase());
    }

    // -----------------------------------------------------------------
    // 效果用随机数
    // -----------------------------------------------------------------

    /** 重置效果随机流。 */
    public static final void setRandomState(int seed) {
        aimCount = seed;
    }

    /** 推进随机流并返回非负值。 */
    public static final int nextRandom() {
        // The effect stream is fully determined by aimCount, so setRandomState with the same seed
        // replays the same sequence every frame. This keeps per-slot effects stable instead of
        // flickering.
        aimCount = aimCount + 845421 ^ 0xdeece66d;
        // Masking with 0x7fffffff clears the sign bit, so the result is never negative.
        return aimCount * -554899859 + 11 & 0x7fffffff;
    }

    /** 推进效果随机流。 */
    public static final void advanceRandom(int n) {
        aimCount += n;
    }

    // -----------------------------------------------------------------
    // 效果槽
    // -----------------------------------------------------------------

    /**
     * 分配一个空闲效果槽，写入参数并记下入槽时刻。
     * 不在状态 16 或没有空槽时返回 -1。
     */
    public static final int allocSlot(byte type, int pixelX, int pixelY, int param1, int param2) {
        if (getCurrentState() != 16)
            return -1;
        int free = -1;
        for (int i = 0; i < 8; i++) {
            if (slotTypes[i] == -1) {
                free = i;
                break;
            }
        }
        if (free == -1)
            return -1;
        slotTypes[free] = type;
        slotX[free] = pixelX;
        randomTable[free] = pixelY;
        pathX[free] = param1;
        pathY[free] = param2;
        // The start time is stored in milliseconds, assuming 70 ms per frame tick, to match
        // drawSlots and slotDuration. The param2 value goes into pathY, not into the start time.
        slotStartTimes[free] = frameTick * 70;
        return free;
    }

    /** 清空全部效果槽。 */
    public static final void clearSlots() {
        for (int i = 0; i < 8; i++)
            slotTypes[i] = -1;
    }

    /** 各类效果的持续时间（毫秒），-1 表示不会自行结束。 */
    public static final int slotDuration(int slot) {
        switch (slotTypes[slot]) {
        case 0:
            return 400;
        case 1:
            return 300;
        case 2:
            return 2000;
        case 3:
            return -1;
        case 4:
            return -1;
        case 5:
            return -1;
        case 6:
            return 2000;
        case 7:
            return 1000;
        case 8:
        case 9:
        case 10:
            return 300;
        case 11:
            return -1;
        default:
            return 1000;
        }
    }

    /** 释放效果槽；地块类效果同时清除地块标记位。 */
    public static final void freeSlot(int slot) {
        switch (slotTypes[slot]) {
        case 3:
        case 11:
            // Only types 3 and 11 set the tile bit, so only they clear it. For these types pathX
            // must hold a valid index into terrainTiles.
            terrainTiles[pathX[slot]] &= 0x7f;
            break;
        default:
            break;
        }
        slotTypes[slot] = -1;
    }

    /** 绘制全部效果槽，到期的槽被释放。 */
    public static final void drawSlots(Graphics g, int mapLeft, int mapTop, int pass) {
        int ms = frameTick * 70;
        for (int i = 0; i < 8; i++) {
            if (slotTypes[i] != -1) {
                int progress;
                // Progress is elapsed milliseconds scaled to 0..1024 over the slot's duration.
                // Example: 150 ms into a 300 ms slot gives (150 << 10) / 300 = 512. A duration of
                // -1 makes the quotient zero or negative, so those slots are never freed here by
                // time.
                if ((progress = (ms - slotStartTimes[i] << 10) / slotDuration(i)) < 1024) {
                    drawSlot(g, pass, mapLeft, mapTop, i, progress);
                } else {
                    freeSlot(i);
                }
            }
        }
    }

    /** 按类型绘制单个效果槽，progress 为 0..1024 的进度。 */
    public static final void drawSlot(Graphics g, int pass, int mapLeft, int mapTop, int slot, int progress) {
        int x = fromFixed(slotX[slot]) - mapLeft;
        int y = fromFixed(randomTable[slot]) - mapTop;

        switch (slotTypes[slot]) {
        case 0: {
            // Bit 30 of param1 selects the explosion variant of type 0. Other type 0 slots draw a
            // white disc instead.
            if (pathX[slot] >> 30 == 1) {
                drawExplosion(g, pass, x, y, progress, slot, pathY[slot]);
                return;
            }
            setColor(g, 16777215);
            // The disc grows to 96 px over progress 0..300, then shrinks back to 0 over the
            // remaining 724 units.
            int size = progress < 300 ? 96 * progress / 300 : 96 - 96 * (progress - 300) / 724;
            fillArc(g, x - (size >> 1), y - (size >> 1), size, size);
            return;
        }
        case 1:
            drawSpark(g, pass, x, y, progress, slot, pathX[slot] >> 1, (pathX[slot] & 1) == 1, pathY[slot]);
            return;
        case 2:
            drawSparkle(g, pass, x, y, progress, pathY[slot]);
            return;
        case 3:
            return;
        case 4:
            return;
        case 5:
            return;
        case 6:
            drawDebris(g, pass, x, y, progress, pathY[slot] + slot);
            return;
        case 7:
            return;
        case 8:
            drawFade(g, x, y, progress, 866844671);
            return;
        case 9:
        case 10:
            drawFade(g, x, y, progress, 872393216);
            return;
        case 11:
            drawFloatingText(g, x, y, pathY[slot], slot, pathX[slot]);
            break;
        default:
            break;
        }
    }

    /** 把 value 在 [from, to] 内映射到 0..1024。 */
    public static final int clampRatio(int value, int from, int to) {
        if (value <= from)
            return 0;
        if (value >= to)
            return 1024;

        return (value - from << 10) / (to - from);
    }

    /** 爆炸效果：隔帧让范围内的单位离场，再画闪电环和光晕。 */
    public static final void drawExplosion(Graphics g, int pass, int originX, int originY, int ratio, int slot,
            int seed) {
        if (pass != 0)
            return;

        // The unit scan runs only on even frames, which halves its cost. The radius still tracks
        // progress, so units are caught within a frame of being reached.
        if ((frameTick & 1) == 0) {
            // The radius grows linearly in fixed point from 0 to 245760 as ratio goes to 1024.
            // Example: ratio 512 gives 122880.
            int radius = 245760 * ratio >> 10;
            int cx = slotX[slot];
            int cy = randomTable[slot];
            int i = 32;
            while (--i >= 0) {
                byte id = unitKinds[i];
                // A unit is skipped if it is the active unit, is type 5, has mask 8, or already
                // has flag 32. This makes each unit leave at most once per blast.
                if (cellOffsets[i] == -1 && id != activeUnit && unitTypeA[id] != 5
                        && !hasMask(i, 8)
                        && !hasFlag(id, 32)
                        && isInsideCircle(cx, cy, posX[i], posY[i], radius)) {
                    addLeaveEvent(posX[i], posY[i]);
                    setFlag(id, 32, true, true);
                    setFlag(id, 1, false, false);
                    facingAngle[id] = angle[slotFirst[id]];
                    setFlag(id, 16, false, false);
                }
            }
        }

        setRandomState(seed);

        if (ratio < 1024) {
            // Alpha falls from 255 to 0 as ratio goes to 1024. Example: ratio 512 gives 255 - 128
            // = 127.
            setGraphicsColor(g, 0xffffff | 255 - (ratio >> 2) << 24);
            SeededRandom.random.setSeed(frameTick);
            int width;
            int height = (width = sinScaled(ratio >> 3, 1024) * 120 >> 10) * 2 / 3;
            // At least 5 ring points are used. The OR with 1 makes the computed count odd.
            int count = maxOf(5, maxOf(width, height) / 7 | 1);

            int rotation;
            // The angle step divides the full range into count + 1 parts. The final line after the
            // loop closes the ring back to its start.
            int startAngle = rotation = 2097152 / (count + 1);
            int lastX = originX + (width >> 1);
            int lastY = originY;

            for (int index = 0; index < count; index++) {
                int nx = originX + cosScaled(startAngle >> 12, width >> 1);
                int ny = originY + sinScaled(startAngle >> 12, height >> 1);

                // Roughly every fourth segment is jagged, and which ones rotates with frameTick.
                // The first segment is always drawn straight.
                if (index != 0 && (index + frameTick & 3) == 0) {
                    // 分四段画出抖动的折线
                    int px = lastX << 8;
                    int py = lastY << 8;
                    // The step is worked out in 8-bit fixed point and divided into four equal
                    // parts. This lets the four sub-segments land exactly on the endpoint before
                    // the jitter is added.
                    int dx = nx - lastX << 8 >> 2;
                    int dy = ny - lastY << 8 >> 2;
                    int mx = lastX;
                    int my = lastY;

                    for (int j = 0; j < 4; j++) {
                        px += dx;
                        py += dy;
                        int jx = (px >> 8) + SeededRandom.next() % 4;
                        int jy = (py >> 8) + SeededRandom.next() % 4;
                        drawLine(g, mx, my, jx, jy);
                        mx = jx;
                        my = jy;
                    }

                    drawLine(g, mx, my, nx, ny);
                } else {
                    drawLine(g, lastX, lastY, nx, ny);
                }

                lastX = nx;
                lastY = ny;

                startAngle += rotation;
            }

            drawLine(g, lastX, lastY, originX + (width >> 1), originY);
        }

        if (ratio > 600)
            return;

        // The phase rises 0..1024 over ratio 0..150 and falls back to 0 by 600. The glow is
        // therefore skipped once ratio passes 600.
        int phase = ratio > 150 ? 1024 - clampRatio(ratio, 150, 600) : clampRatio(ratio, 0, 150);
        int glow = sinScaled(phase >> 3, 1024) * 24 >> 10;
        int outerW = glow * 400 >> 8;
        int outerH = outerW * 2 / 3;
        // The inner scale starts at 2048, twice the outer size, and falls to 0 at ratio 600. The
        // inner disc starts larger than the outer one and then shrinks inside it.
        int shrink = 1024 - clampRatio(ratio, 0, 600) << 1;
        int innerW = outerW * shrink >> 10;
        int innerH = outerH * shrink >> 10;

        setGraphicsColor(g, 2130770943);
        fillArc(g, originX - outerW, originY - outerH, outerW << 1, outerH << 1);

        setGraphicsColor(g, -1342177281);
        fillArc(g, originX - innerW, originY - innerH, innerW << 1, innerH << 1);
    }

    /** 火花效果，只在开始后的前几个刻度绘制。 */
    public static final void drawSpark(Graphics g, int pass, int originX, int originY, int ratio, int slot,
            int direction, boolean bigSpark, int startTick) {
        if (pass != 0)
            return;

        int age = elapsedTicks - startTick;
        setRandomState(startTick + slot);
        int dx = cosScaled(direction, 24 * ratio >> 9);
        int dy = sinScaled(direction, 24 * ratio >> 9);

        // Sparks show only for the first 8 ticks after the event, even though the slot lasts 300
        // ms.
        if (age <= 7) {
            drawFrameAt(g, 129, originX + (dx << 1), originY + (dy << 1), age >> 1);

            if (bigSpark && age < 4) {
                // The big spark needs the low flag bit from addSoundEvent and is shown only for
                // ages 0..3.
                drawFrameAt(g, 130, originX + dx, originY + dy, age);
            }
        }
    }

    /** 向外迸射的短线加上升的烟团。 */
    public static final void drawSparkle(Graphics g, int pass, int originX, int originY, int elapsed, int seed) {
        if (pass != 0)
            return;

        setRandomState(seed);
        int progress = clampRatio(elapsed, 0, 200);

        for (int index = 0; index < 4; index++) {
            if (progress < 1024) {
                setColor(g, lerpColor(16777215, 64511, nextRandom() & 0xff));
                int direction = nextRandom();
                int offset = (nextRandom() % 24 + 24) * progress >> 10;
                drawLine(g, originX + cosScaled(direction, offset), originY + sinScaled(direction, offset),
                        originX + cosScaled(direction, offset + minOf(2, 4 - (progress >> 8))),
                        originY + sinScaled(direction, offset + minOf(2, 4 - (progress >> 8))));
            } else {
                // 保持随机序列与绘制时一致
                advanceRandom(3);
            }

            // Alpha is (1024 - elapsed) >> 3. Example: elapsed 0 gives 128. elapsed is
            // milliseconds of a 2000 ms slot, so past 1024 the value goes negative.
            setGraphicsColor(g, lerpColor(4473924, 8947848, nextRandom() & 0xff) | 1024 - elapsed >> 3 << 24);
            int size = (elapsed * (nextRandom() % 24) >> 10) + 6;
            fillArc(g, originX - (size >> 1) + ((nextRandom() % 48 - 12) * (elapsed + 512) >> 10),
                    originY - (size >> 1) + ((-36 * elapsed >> 8) * ((nextRandom() & 0x7f) + 127) >> 8), size, size);
        }
    }

    /** 上升的灰色碎屑。 */
    public static final void drawDebris(Graphics g, int pass, int originX, int originY, int progress, int seed) {
        if (pass != 0)
            return;

        setRandomState(seed);

        for (int i = 0; i < 4; i++) {
            setColor(g, lerpColor(4473924, 8947848, nextRandom() & 0xff));
            int size = (progress * (nextRandom() % 24) >> 10) + 6;
            fillArc(g, originX - (size >> 1) + ((nextRandom() % 48 - 12) * (progress + 512) >> 10),
                    originY - (size >> 1) + ((-36 * progress >> 8) * ((nextRandom() & 0x7f) + 127) >> 8), size, size);
        }
    }

    /** 循环上升的半透明圆点；移出屏幕范围后释放该槽。 */
    public static final void drawFloatingText(Graphics g, int x, int y, int startTime, int slot, int variant) {
        // The on-screen test uses a 48 px margin. Leaving it frees the slot, because type 11 never
        // expires by time.
        if (x >= -48 && y >= -48 && x <= 312 && y <= 360) {
            setRandomState(startTime);
            int age = frameTick * 70 - startTime;
            // The rise range goes from 120 px (variant%8 = 0) down to 36 px (variant%8 = 7).
            int range = 24 + 96 / (variant % 8 + 1);
            for (int i = 0; i < 5; i++) {
                int color = lerpColor(12307643, 13430476, nextRandom() & 0xff);
                int rise = (age + (nextRandom() >> 1) >> 7) % range;
                int sway = (sinScaled((age + (nextRandom() & 0xfff) >> 2) % 512, 12) - 5) * ((rise << 8) / range) >> 8;
                // Alpha falls from 200 at the bottom to near 0 at the top of the range.
                setGraphicsColor(g, color | 200 - (200 * (rise << 8) / range >> 8) << 24);
                int size = 6 + (24 * (rise << 8) / range >> 9);
                fillArc(g, x + sway - (size >> 1), y - rise, size, size);
            }
            return;
        }
        freeSlot(slot);
    }

    public static final void drawFade(Graphics g, int x, int y, int progress, int color) {
        drawSprite(g, x, y, progress, 1024, 48, color, color);
    }

    public static void resetStoryText() {
        if (getScrollText() == null) {
            return;
        }
        ScrollText.scrollTo(0);
    }

    public static void startStoryTimer() {
        resetScreenState();
        storyEndTime = -1;
    }

    public static void showStory() {
        resetInput();
        setCommandSet(0);
        setInputEnabled(false);
        requestRepaint(true);
    }

    /** 滚动文字画面；文字将尽后再停留 5 秒，随后切到状态 75。 */
    public static void updateStory() {
        beginFrame(true, true, true);
        ScrollText text = getScrollText();
        clearScreen(9288674242855232L);
        drawImage(screenGraphics, 15, screenWidth / 2, ScrollText.getScrollY() - scrollBaseY);
        text.showArrows = false;
        text.paint(screenGraphics);
        endDraw();
        int now = getTimeBase();
        // The 5 second countdown starts once no more than 8 lines remain. The screen also ends
        // early if scrolling stops.
        if (storyEndTime == -1 && ScrollText.linesLeft <= 8) {
            storyEndTime = now;
        }
        if (storyEndTime != -1) {
            drawTimeBar(5000, now - storyEndTime);
        }
        drawCommands(0, 10, false);
        if (!ScrollText.isScrolling() || storyEndTime != -1 && now - storyEndTime >= 5000) {
            changeState(75);
        }
    }

    public static void drawMessageScreen() {
        setCommandSet(0);
        clearScreen(9288674242855232L);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, getText(117), 2, 2, 6);
        endDraw();
        drawCommands(0, 10, false);
    }

    public static void startCredits() {
        if (getScrollText() == null) {
            return;
        }
        ScrollText.scrollTo(0);
        resetScreenState();
        creditsEndTime = -1;
    }

    public static void showCredits() {
        resetInput();
        setCommandSet(0);
        setInputEnabled(false);
        requestRepaint(true);
    }

    public static void updateCredits() {
        beginFrame(true, true, true);
        ScrollText text = getScrollText();
        clearScreen(9288674242855232L);
        text.paint(screenGraphics);
        endDraw();
        int now = getTimeBase();
        // This follows the same rule as the story: the countdown starts at 8 lines left and lasts
        // 5 seconds before state 75.
        if (creditsEndTime == -1 && ScrollText.linesLeft <= 8) {
            creditsEndTime = now;
        }
        if (creditsEndTime != -1) {
            drawTimeBar(5000, now - creditsEndTime);
        }
        drawCommands(0, 10, false);
        if (!ScrollText.isScrolling() || creditsEndTime != -1 && now - creditsEndTime >= 5000) {
            changeState(75);
        }
    }

    public final boolean hasMoreSlides() {
        if (!isSlideAnimating() && slideIndex >= slideLast) {
            return false;
        }
        return true;
    }

    /**
     * There is no bound check. More than 10 slides after clearSlides will overrun the 10-entry
     * arrays.
     */
    public static final void addSlide(int textId, int style) {
        slideLast++;
        slideTextIds[slideLast] = textId;
        slideStyles[slideLast] = style;
    }

    public static final void clearSlides() {
        slideIndex = 0;
        // slideLast is -1 while the list is empty, so hasCurrentSlide is false until a slide is
        // added.
        slideLast = -1;
        int i = 10;
        while (--i >= 0) {
            slideTextIds[i] = -1;
            slideStyles[i] = -1;
        }
    }

    public static void loadIntroSlides() {
        clearSlides();
        queueSlides(introSlideSet(currentLevel));
    }

    public static void loadOutroSlides() {
        clearSlides();
        queueOutroSlides(outroSlideSet(endingId));
    }

    public static boolean hasCurrentSlide() {
        if (slideIndex <= slideLast) {
            return true;
        }
        return false;
    }

    public static void nextSlide() {
        slideIndex++;
    }

    public static void closePages() {
        finishPages();
    }

    public static void advancePages() {
        if (pageIndex < pageCount) {
            turnPage();
            return;
        }
        finishPages();
    }

    public static void vibrateShort() {
        vibrate(500);
    }

    public static void showSlide() {
        resetInput();
        drawSlide();
        requestRepaint(true);
    }

    public final void displaySlide() {
        showSlide();
    }

    public static String getSlideText() {
        return getText(slideTextIds[slideIndex]);
    }

    public final String currentSlideText() {
        return getSlideText();
    }

    /**
     * 绘制当前幻灯片。样式值：最高字节选背景渐变，
     * 第 0-1 位为标记样式，第 2-3 位为人像样式。
     */
    public static final void drawSlide() {
        int style;
        // The top byte is shifted down by 8, so it can be compared with multiples of 65536. The
        // index later becomes background >> 16.
        int background = ((style = slideStyles[slideIndex]) & ~0xffffff) >> 8;
        if (canDraw()) {
            int marker = style & 3;
            int figure = style >> 2 & 3;
            setCommandSet(0);
            Graphics g = screenGraphics;
            clearScreen(163224486025L);
            // Backgrounds 3 and 4 share gradient 3, 5 maps to 0 and 6 maps to 1. The gradient
            // tables must cover index 3 at least.
            if (background == 196608 || background == 262144) {
                background = 196608;
            }
            if (background == 327680) {
                background = 0;
            } else if (background == 393216) {
                background = 65536;
            }
            int index = background >> 16;
            fillGradient(g, 0, 0, screenWidth, screenHeight + 2, gradientTop[index], gradientBottom[index]);
            switch (marker) {
            case 1:
                drawSlideMarker(10, 10);
                break;
            case 2:
                drawSlideMarker(10, 10);
                break;
            default:
                break;
            }
            drawSlideFigure(figure);
            endDraw();
        }
        // The slide text is updated even when nothing can be drawn, so its timing keeps advancing.
        updateSlideText();
        if (!canDraw()) {
            return;
        }
        drawSlideText();
    }

    public static final void drawSlideMarker(int percentX, int offsetY) {
        drawFrameAt(screenGraphics, 18, percentX * 240 / 100, screenHeight + offsetY + 0, 0);
    }

    /** 人像图；模式 2、3 额外叠加随机闪烁的图层。 */
    public static final void drawSlideFigure(int mode) {
        Graphics g = screenGraphics;
        int frame = mode;
        int offsetY = 0;
        setRandomState(flickerSeed);
        // On screens shorter than 138 px, the figure is pushed down by half the missing height.
        if (138 > screenHeight) {
            offsetY = 138 - screenHeight >> 1;
        }
        if (mode == 2 || mode == 3) {
            frame = 0;
        }
        drawImage(g, 16, 108, screenHeight + offsetY);
        drawFrameAt(g, 16, 108, screenHeight + offsetY, frame + 1);
        if (mode == 2) {
            drawFrameAt(g, 17, 108, screenHeight + offsetY, 0);
            if ((nextRandom() % 7 & 1) == 0) {
                drawFrameAt(g, 17, 108 + nextRandom() % 2, screenHeight + offsetY, 0);
            }
        }
        if (mode == 3) {
            if (nextRandom() % 64 > 16) {
                drawFrameAt(g, 17, 108, screenHeight + offsetY, 0);
            }
            if (nextRandom() % 5 == 0) {
                drawFrameAt(g, 17, 108 + nextRandom() % 2, screenHeight + offsetY, 0);
            }
        }
    }

    public static final boolean isBusy() {
        if (!dialogOpen && !cutsceneActive && !menuOpen && !effectActive && !transitionActive && scriptIndex == -1) {
            return false;
        }
        return true;
    }

    public static final boolean isUnitLocked(int unit) {
        return isInputLocked();
    }

    /** 读取方向键并算出本帧位移：前进按步长，后退按半步长。 */
    public static final void readMovement(int unit, int x, int y) {
        int keys = readDirection(false);
        prevMoveKeys = moveKeys;
        moveKeys = keys;
        moveOriginX = x;
        moveOriginY = y;
        moveDeltaX = 0;
        moveDeltaY = 0;
        // With no keys pressed, stopMovement is still followed by the zero-delta bookkeeping
        // below.
        if (keys == 0) {
            stopMovement(x, y);
        }
        // Bit 1 means forward at full step, and bit 4 means back at half step. Forward wins if
        // both bits are set.
        if ((keys & 1) != 0) {
            moveDeltaX += stepX[unit];
            moveDeltaY += stepY[unit];
            // The start tick is recorded only when forward is newly pressed, so moveStartTick
            // measures how long forward has been held.
            if ((prevMoveKeys & 1) == 0) {
                moveStartTick = frameTick;
            }
        } else if ((keys & 4) != 0) {
            moveDeltaX -= stepX[unit] / 2;
            moveDeltaY -= stepY[unit] / 2;
        }
        lastDeltaX = moveDeltaX;
        lastDeltaY = moveDeltaY;
    }

    /** 逐个更新单位；-128 表示空位，0 为玩家控制，其余为各类行为模式。 */
    public static final void updateUnits(boolean fullUpdate) {
        actionTaken = false;
        actionCount = 0;
        for (int i = 0; i < 32; i++) {
            byte mode;
            if ((mode = aiModes[i]) != -128) {
                // Each unit's distance is measured from its anchor to the player, before its mode
                // runs.
                unitDistances[i] = distance(posX[playerUnit] - anchorX[i], posY[playerUnit] - anchorY[i]);
                if (mode == 0) {
                    if (isBusy()) {
                        // While a dialog, cutscene, menu, effect, transition or script is active,
                        // the player unit is marked as not moving.
                        setMask(playerUnit, 1, false, true);
                    } else {
                        updatePlayerUnit(i);
                    }
                } else if (mode == 2) {
                    updateAttackMode(i, true, 1, fullUpdate);
                } else if (mode == 3) {
                    updateDefendMode(i, fullUpdate);
                } else if (mode == 4) {
                    updateWanderMode(i, fullUpdate);
                } else if (mode == 5) {
                    updateAttackMode(i, false, 5, fullUpdate);
                } else if (mode == 6) {
                    updateStationMode(i);
                } else if (mode == 1) {
                    updateFollowMode(i);
                }
                byte facing;
                // The facing is re-read after the mode update, because the update may have freed
                // the unit (-128). Units with flag 32, or a facing of -2, keep their current
                // angle.
                if (aiModes[i] != -128 && !hasFlag(i, 32) && (facing = slotFirst[i]) != -2) {
                    facingAngle[i] = angle[facing];
                }
            }
        }
    }

    public static final void updatePlayerUnit(int index) {
        int unit;
        if (hasMask(unit = AppTHQswcw.playerUnit, 8)) {
            return;
        }
        int startX = posX[unit];
        int startY = posY[unit];
        int result = 1;
        if (hasMask(unit, 32)) {
            handleLockedUnit(unit);
            return;
        }
        if (isUnitLocked(unit)) {
            setMask(unit, 32, true, true);
        } else if (actionTarget == -1) {
            readMovement(unit, startX, startY);
            if (moveDeltaX != 0 || moveDeltaY != 0) {
                // A negative result keeps the previous facing. -2 also sets moveBlocked below. The
                // move is applied whatever tryMove returns.
                if ((result = tryMove((byte) 0, unit, hasMask(unit, 256))) < 0) {
                    lastFacing = angle[AppTHQswcw.playerUnit];
                }
                moveUnit(index, unit, moveOriginX + moveDeltaX, moveOriginY + moveDeltaY);
            }
        }
        int endX = posX[unit];
        int endY = posY[unit];
        boolean moved = endX != startX || endY != startY;
        // Moved is judged from the actual position change, not from the requested delta.
        setMask(unit, 1, moved, true);
        moveBlocked = result == -2;
        afterMove(unit, moved);
        scrollTo(endX, endY);
    }
}
