import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static int frameInterval = 70;
    public static Display display;
    public static final Object lock = new Object();
    public static byte[] resourceData;
    public static int gameState;
    private static int loadStep;
    public static final Object[] objectPool = new Object[20];
    public static final GameCanvas[] canvases = new GameCanvas[1];
    public static final String[] strings = new String[385];
    public static final int[] settings = new int[129];
    public static int[] lookupTable;
    public static final byte[] byteTable;
    public static int selection;
    private static byte[][] chunkCache;
    public static byte[][] chunks;
    public static byte[][] bitmaps;
    public static short[] frameData;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static int resultX;
    public static int resultY;
    public static int resultId;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean loaded;
    public static int screenMode;
    public static final int viewWidth;
    public static final int viewHeight;
    public static final StringBuffer textBuffer;
    public static byte[] actionCodes;
    public static byte[] levelFlags;
    public static int activeSlot;
    public static int activeCount;
    public static final int[] entityKinds;
    public static final int[] entityStates;
    public static final int[] entityFrames;
    public static final int[] entityTimers;
    public static final int[] entitySpeeds;
    public static final int[] entityHealth;
    public static final byte[] entityLayers;
    public static final int[] entityWidths;
    public static final int[] entityHeights;
    public static final int[] entityTargets;
    public static final int[] entityPaths;
    public static final int[] entityDelays;
    public static final int[] entityScores;
    public static final int[] entityOwners;
    public static final byte[] entityTeams;
    public static final int[] entityVelX;
    public static final int[] entityVelY;
    public static final int[] entityAnims;
    public static final int[] entityLinks;
    public static final byte[] slotBytes;
    public static final int[] posX;
    public static final int[] posY;
    public static int facingX;
    public static int facingY;
    public static int levelNumber;
    public static int blockMask;
    public static int gameCounter;
    public static boolean paused;
    public static int chapter;
    public static int stepCounter;
    public static int rank;
    public static int arrowFrame;
    public static boolean attackFlag;
    public static int spawnType;
    public static boolean blockHeld;
    public static boolean exitRequested;
    public static boolean jumpFlag;
    public static int scoreValue;
    public static int bonusValue;
    public static byte difficulty;
    public static int elapsedTicks;
    public static int lastTick;
    public static int tickDelta;
    public static String statusText;
    public static int statusTimer;
    public static int statusColor;
    public static int statusX;
    public static int frameTick;
    public static int currentSlot;
    public static boolean inputLocked;
    public static int moveSpeed;
    public static int cellCount;
    public static int modeTarget;
    public static int modeTargetEnd;
    public static int modeAnchor;
    public static int fireCode;
    public static int lastFireTick;
    public static boolean targetsActive;
    public static int selectCount;
    public static int moveFrom;
    public static int moveTo;
    public static boolean moveActive;
    public static int anchorX;
    public static int anchorY;
    public static int indicatorId;
    public static int baseTime;
    public static int prevFocusSlot;
    public static boolean abortRequested;
    public static int fadeLevel3;
    public static int fadeTarget2;
    public static int itemC;
    public static int itemD;
    public static int markerCount;
    public static final int[] markerIds;
    public static final int[] markerXs;
    public static final int[] markerYs;
    public static final int[] targetIds;
    public static final int[] targetXs;
    public static final int[] targetYs;
    public static int messageCount;
    public static final int[] cellColors;
    public static int flashCount;
    public static final int[] flashLengths;
    public static int flashIndex;
    public static int flagBits;
    public static int followUp;
    public static int stepIndex;
    public static boolean comboActive;
    public static boolean canSelect;
    public static boolean chained;
    public static int activeStep;
    public static boolean stageBusy;
    public static int stageEvent;
    public static boolean needsRedraw;

    /**
     * Runs the timed action once per tick. Mode 1 ends in success when the player reaches the
     * anchor; mode 2 fails when time runs out; mode 3 succeeds once no active entities remain.
     * baseTime of -1 means no action is running, and elapsed then counts as 0.
     */
    public static final void updateState() {
        int elapsed = baseTime == -1 ? 0 : frameTick - baseTime;
        boolean transition = false;
        boolean success = false;
        // An abort counts as a success and skips the per-mode checks entirely.
        if (abortRequested) {
            needsRedraw = true;
            transition = true;
            success = true;
        } else if (baseTime != -1) {
            // Forces a redraw at most once every 20 ticks so the on-screen countdown keeps moving
            // without repainting every frame.
            if (frameTick - flashIndex > 20) {
                needsRedraw = true;
                flashIndex = frameTick;
            }
            int slot = activeSlot;
            if (cellCount == 1) {
                if (isInsideCircle(posX[slot], posY[slot], anchorX, anchorY, 98304)) {
                    transition = true;
                    success = true;
                }
            } else if (cellCount == 2) {
                if (elapsed >= prevFocusSlot) {
                    transition = true;
                    success = false;
                }
                // Leaving the wider circle moves baseTime forward by one tick each tick, so the
                // timer is frozen while the player is outside. The fire code is re-sent at most
                // once per 100 ticks.
                if (!isInsideCircle(posX[slot], posY[slot], anchorX, anchorY, 294912)) {
                    baseTime++;
                    if (frameTick - lastFireTick > 100) {
                        pushHistory(fireCode);
                        lastFireTick = frameTick;
                    }
                }
            } else if (cellCount == 3 && activeCount <= 0) {
                transition = true;
                success = true;
            }
        }
        // A finished action hands elapsed and the limit to enterLevel. Modes other than 0 and 2
        // that simply run out of time restart at level 0 and skip the new-game check below.
        if (transition) {
            enterLevel(elapsed, prevFocusSlot, success);
        } else if (cellCount != 2 && cellCount != 0 && elapsed >= prevFocusSlot) {
            startLevel(0);
            return;
        }
        // Mode 0 means no action is set up, so a new game is started.
        if (cellCount == 0) {
            startNewGame();
        }
    }

    public static final void setPendingAction(int blockMask) {
        GameMidlet.blockMask = blockMask;
    }

    public static final void activate() {
        setActive(true);
    }

    public static final void setFollowUp(int followUp) {
        GameMidlet.followUp = followUp;
    }

    /**
     * Rank only ever rises; a lower value is ignored.
     */
    public static final void raiseRank(int rank) {
        if (GameMidlet.rank < rank) {
            GameMidlet.rank = rank;
        }
    }

    public static final int getRank() {
        return rank;
    }

    public static final boolean isFlagSet2(int bit) {
        if ((flagBits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag(int bit, boolean value) {
        if (value) {
            flagBits |= 1 << bit;
            return;
        }
        flagBits &= ~(1 << bit);
    }

    public static final void setAttackFlag() {
        attackFlag = true;
    }

    public static final void holdBlock() {
        blockHeld = true;
    }

    public static final void setJump() {
        jumpFlag = true;
    }

    // Packs the three parts into one code: high above bit 8, mid at bit 2, low in the lowest bits
    public static final int packSpriteCode(int high, int low, int mid) {
        int lowCopy = low;
        int lowBits;
        int packed;
        return packed = (lowBits = low | mid << 2) | high << 8;
    }

    public static final int lookupTileDefault(int id, int type) {
        return lookupTile(id, type, (byte) 0);
    }

    public static final int lookupTile(int id, int type, byte kind) {
        lookupPosition(id, false);
        return spawnEntity(resultX, resultY, type, kind);
    }

    /**
     * Only slots 0 to 16 are written; any other slot is silently ignored.
     */
    public static final void setSlotByte(int slot, byte value) {
        if (slot >= 0 && slot <= 16) {
            slotBytes[slot] = value;
            return;
        }
    }

    public static final void setSelectCount(int selectCount) {
        GameMidlet.selectCount = selectCount;
    }

    /**
     * The counter is raised before the write, so entries go to indexes 1 to 10 and index 0 is
     * never filled. Once ten are stored, further ids are dropped, but the buffer reset and history
     * push still happen.
     */
    public static final void pushMessage(int id) {
        if (messageCount < 10) {
            messageCount++;
            cellColors[messageCount] = id;
        }
        resetBuffer();
        pushHistory(97);
    }

    // Shifts the history down by one (keeping at most eight entries) and puts the new value first
    public static final void pushHistory(int value) {
        for (int i = flashCount - 1; i >= 0; i--) {
            if (i < 7) {
                flashLengths[i + 1] = flashLengths[i];
            }
        }
        flashCount++;
        flashLengths[0] = value;
    }

    public static final void panCamera(int x, int y) {
        stepCounter = 0;
        startCameraPan(x, y, true);
    }

    public static final void clearAttackFlag() {
        attackFlag = false;
    }

    public static final void releaseBlock() {
        blockHeld = false;
    }

    public static final void setCameraTile(int tileX, int tileY) {
        setCameraTarget(tileToWorld(tileX), tileToWorld(tileY), false);
    }

    public static final void setMoveSpeed(int moveSpeed) {
        GameMidlet.moveSpeed = moveSpeed;
        applyMoveSpeed();
    }

    public static final void playMove(int from, int to) {
        playMoveAtSpeed(from, to, 6);
    }

    /**
     * Code 58 (the player) is moved four units along the facing direction, so the move starts or
     * ends just ahead of the player rather than on them.
     */
    public static final void playMoveAtSpeed(int moveFrom, int moveTo, int speed) {
        moveActive = true;
        resolveAnchor(moveFrom);
        if (moveFrom == 58) {
            resultX += facingX * 4;
            resultY += facingY * 4;
        }
        int startX = resultX;
        int startY = resultY;
        resolveAnchor(moveTo);
        if (moveTo == 58) {
            resultX += facingX * 4;
            resultY += facingY * 4;
        }
        int endX = resultX;
        int endY = resultY;
        GameMidlet.moveFrom = moveFrom;
        GameMidlet.moveTo = moveTo;
        // Duration grows with speed times tile distance. For example, speed 6 and distance 100
        // give 6*100*24 = 14400, then /100 = 144, then /24 = 6. Integer division truncates at each
        // step, so short moves can come out as 0.
        int duration = speed * distance(worldToTile(endX), worldToTile(startX), worldToTile(endY), worldToTile(startY)) * 24 / 100 / 24;
        startTween(frameTick, duration, startX, startY, endX, endY);
        resetBuffer();
    }

    public static final void removeMarkers(int id) {
        // Integer.MIN_VALUE for both coordinates makes removeMarker match this id at any position.
        removeMarker(id, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public static final void setSpawnType(int spawnType) {
        GameMidlet.spawnType = spawnType;
    }

    public static final void addSpriteAtTarget(int id) {
        lookupPosition(id, false);
        addMarker(id, resultX, resultY);
    }

    /**
     * clearMode runs first. Targets are cleared only when the mode being replaced is 2, the only
     * mode that tracks them. The check must read cellCount before it is overwritten below.
     */
    public static final void setMode(int cellCount, int modeTarget, int modeTargetEnd, int modeAnchor, int fireCode) {
        clearMode();
        if (GameMidlet.cellCount == 2) {
            clearTargets();
        }
        GameMidlet.cellCount = cellCount;
        GameMidlet.modeTarget = modeTarget;
        GameMidlet.modeTargetEnd = modeTargetEnd;
        GameMidlet.modeAnchor = modeAnchor;
        GameMidlet.fireCode = fireCode;
    }

    public static final void setAbortRequested(boolean abortRequested) {
        GameMidlet.abortRequested = abortRequested;
    }

    /**
     * The duration is scaled by 100/6 into ticks. For example, 150 gives 2500 and 5000 gives
     * 83333. Modes 1, 2 and 4 place an indicator entity one unit above the anchor and remember the
     * anchor for the circle checks in updateState.
     */
    public static final void beginAction(int duration) {
        prepareAction();
        baseTime = frameTick;
        prevFocusSlot = duration * 100 / 6;
        abortRequested = false;
        if (cellCount == 1) {
            // Any previous indicator is removed first so only one exists. Mode 2 does not do this.
            if (indicatorId != -1) {
                removeEntity(indicatorId);
            }
            resolveAnchor(modeTarget);
            indicatorId = spawnEntity(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
        } else if (cellCount == 2) {
            if (modeTarget != -1) {
                trackTargets(modeTarget, modeTargetEnd);
            }
            resolveAnchor(modeAnchor);
            indicatorId = spawnEntity(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
            lastFireTick = frameTick;
        } else if (cellCount == 4 && modeTarget != -1) {
            if (indicatorId != -1) {
                removeEntity(indicatorId);
            }
            resolveAnchor(modeTarget);
            indicatorId = spawnEntity(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
        }
        pushHistory(99);
    }

    /**
     * Fills all 32 target slots. Slots beyond the range, or ids whose lookup returns resultX of
     * -1, are set to -1 so stale entries never remain.
     */
    public static final void trackTargets(int first, int last) {
        int count = last - first + 1;
        int index = 32;
        while (--index >= 0) {
            if (index < count) {
                int id = first + index;
                lookupPosition(id, true);
                if (resultX != -1) {
                    targetIds[index] = id;
                    targetXs[index] = resultX;
                    targetYs[index] = resultY;
                    continue;
                }
            }
            targetIds[index] = -1;
        }
        targetsActive = true;
    }

    /**
     * Releasing the last remaining target switches target tracking off. An id that is not tracked
     * changes nothing.
     */
    public static final void releaseTarget(int id) {
        int found = -1;
        int index = 32;
        while (--index >= 0) {
            if (targetIds[index] == id) {
                found = index;
                break;
            }
        }
        if (found == -1) {
            return;
        }
        targetIds[found] = -1;
        int allReleased = 1;
        int rest = 32;
        while (--rest >= 0) {
            if (targetIds[rest] != -1) {
                allReleased = 0;
                break;
            }
        }
        if (allReleased != 0) {
            clearTargets();
        }
    }

    public static final void clearTargets() {
        targetsActive = false;
    }

    /**
     * Any marker with the same id and position is removed first, so repeated adds do not duplicate
     * it. When all eight slots are taken, the marker is dropped.
     */
    public static void addMarker(int id, int x, int y) {
        removeMarker(id, x, y);
        int slot;
        if ((slot = findFreeMarkerSlot()) != -1) {
            markerIds[slot] = id;
            markerXs[slot] = x;
            markerYs[slot] = y;
            markerCount++;
        }
    }

    /**
     * Slots are scanned from 7 down and the first hit wins. On a miss only resultId is set to -1;
     * resultX and resultY keep their previous values.
     */
    public static final void findMarkerNear(int x, int y, int radius) {
        int index = 8;
        while (--index >= 0) {
            int id = markerIds[index];
            int markerX = markerXs[index];
            int markerY = markerYs[index];
            if (id != -1 && isInsideCircle(x, y, markerX, markerY, radius)) {
                resultId = id;
                resultX = markerX;
                resultY = markerY;
                return;
            }
        }
        resultId = -1;
    }

    // Integer.MIN_VALUE for x or y matches any position
    public static final void removeMarker(int id, int x, int y) {
        // Only the first matching slot, counting down from 7, is freed per call.
        int index = 8;
        while (--index >= 0) {
            if (markerIds[index] == id && (x == Integer.MIN_VALUE || markerXs[index] == x)
                    && (y == Integer.MIN_VALUE || markerYs[index] == y)) {
                markerIds[index] = -1;
                markerCount--;
                return;
            }
        }
    }

    public static final void clearMarkers() {
        int index = 8;
        while (--index >= 0) {
            markerIds[index] = -1;
        }
        markerCount = 0;
    }

    /**
     * Returns the highest free slot index, or -1 when all eight are used.
     */
    private static final int findFreeMarkerSlot() {
        int index = 8;
        while (--index >= 0) {
            if (markerIds[index] == -1) {
                return index;
            }
        }
        return -1;
    }

    // Codes 58 to 63 are the player, the map centre and the four map corners; 57 and below are objects
    public static final void resolveAnchor(int code) {
        int x = 0;
        int y = 0;
        if (code == 58) {
            x = posX[activeSlot];
            y = posY[activeSlot];
        } else if (code == 59) {
            x = tileToWorld(mapWidth / 2);
            y = tileToWorld(mapHeight / 2);
        } else if (code == 60) {
            x = viewWidth / 2;
            y = viewHeight / 2;
        } else if (code == 61) {
            x = tileToWorld(mapWidth - 1) - viewWidth / 2;
            y = viewHeight / 2;
        } else if (code == 62) {
            x = viewWidth / 2;
            y = tileToWorld(mapHeight - 1) - viewHeight / 2;
        } else if (code == 63) {
            x = tileToWorld(mapWidth - 1) - viewWidth / 2;
            y = tileToWorld(mapHeight - 1) - viewHeight / 2;
        } else if (code <= 57) {
            lookupPosition(code, false);
            x = resultX;
            y = resultY;
        }
        resultX = x;
        resultY = y;
    }

    /**
     * Clears stage state before the follow-up is chosen. Stage 21 without flag 8 queues pending
     * action 2 instead of setting a follow-up.
     */
    public static final void finishStage(int stage) {
        stageBusy = false;
        stageEvent = -1;
        clearTargets();
        switch (stage) {
            case 4:
            case 20:
            case 30:
            case 32:
            case 34:
            case 36:
            case 37:
                setFollowUp(1);
                break;
            case 21:
                if (!isFlagSet2(8)) {
                    setPendingAction(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The select count is reset to 100 on every stage load, before any case raises it. Action-key
     * stages show message 141 only until flag 5 is set by applyRankBonus.
     */
    public static final void loadStage(int levelIndex, boolean force) {
        setSelectCount(100);
        stepIndex = 0;
        comboActive = false;
        canSelect = false;
        chained = false;
        activeStep = 1;
        // Stage numbers with no case fall into the default branch: mode 3 with a very long limit,
        // ending only when no active entities remain.
        if (isActionKey(levelIndex) && !isFlagSet2(5)) {
            pushMessage(141);
        }
        switch (levelIndex) {
            case 0:
                fadeLevel3 = lookupTileDefault(15, 23);
                addSpriteAtTarget(20);
                addSpriteAtTarget(21);
                addSpriteAtTarget(23);
                addSpriteAtTarget(1);
                setMode(1, 20, -1, -1, -1);
                // 5000 becomes 83333 ticks, so this stage in practice ends by reaching the target.
                beginAction(5000);
                playMove(63, 58);
                return;
            case 1:
                playMove(63, 58);
                addSpriteAtTarget(1);
                addSpriteAtTarget(15);
                addSpriteAtTarget(16);
                addSpriteAtTarget(17);
                return;
            case 2:
                holdBlock();
                lookupTile(35, 23, (byte) 4);
                setJump();
                addSpriteAtTarget(17);
                addSpriteAtTarget(19);
                addSpriteAtTarget(20);
                addSpriteAtTarget(21);
                playMove(59, 35);
                setMode(1, 35, -1, -1, -1);
                return;
            case 3:
                lookupTile(35, 23, (byte) 4);
                lookupTileDefault(36, 23);
                setMode(1, 35, -1, -1, -1);
                beginAction(50);
                setMoveSpeed(159);
                return;
            case 4:
                lookupTile(36, 23, (byte) 4);
                addSpriteAtTarget(36);
                addSpriteAtTarget(30);
                setMode(4, 36, -1, -1, -1);
                beginAction(300);
                playMove(60, 58);
                return;
            case 5:
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                playMove(61, 15);
                return;
            case 6:
                fadeLevel3 = lookupTileDefault(35, 23);
                fadeTarget2 = lookupTileDefault(36, 23);
                itemC = lookupTileDefault(37, 23);
                addSpriteAtTarget(35);
                addSpriteAtTarget(36);
                addSpriteAtTarget(37);
                setSpawnType(16);
                setMode(1, 17, -1, -1, -1);
                beginAction(150);
                playMove(61, 17);
                if (isFlagSet2(1)) {
                    holdBlock();
                    return;
                }
                break;
            case 20:
                holdBlock();
                return;
            case 21:
                lookupTileDefault(15, 64);
                fadeLevel3 = lookupTile(35, 23, (byte) 4);
                fadeTarget2 = lookupTile(36, 23, (byte) 4);
                itemC = lookupTile(37, 23, (byte) 4);
                itemD = lookupTile(38, 23, (byte) 4);
                addSpriteAtTarget(35);
                addSpriteAtTarget(36);
                addSpriteAtTarget(37);
                addSpriteAtTarget(38);
                holdBlock();
                setSelectCount(150);
                setMode(1, 15, -1, -1, -1);
                // Below rank 2, or once flag 6 is set, the camera move goes to the player instead
                // of to object 28.
                if (!isFlagSet2(6) && getRank() >= 2) {
                    playMove(62, 28);
                    return;
                }
                playMove(62, 58);
                return;
            case 22:
                addSpriteAtTarget(15);
                addSpriteAtTarget(16);
                addSpriteAtTarget(39);
                setJump();
                lookupTile(20, 23, (byte) 4);
                setMode(1, 17, -1, -1, -1);
                beginAction(250);
                playMove(60, 17);
                return;
            case 23:
                setMode(1, 15, -1, -1, -1);
                beginAction(200);
                playMove(1, 16);
                return;
            case 24:
                lookupTile(15, 23, (byte) 4);
                lookupTile(16, 23, (byte) 4);
                lookupTile(17, 23, (byte) 4);
                lookupTile(18, 23, (byte) 4);
                setMode(1, 15, -1, -1, -1);
                beginAction(100);
                playMove(1, 15);
                return;
            case 25:
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                holdBlock();
                playMove(60, 15);
                // Message 142 is shown once per game at rank 4; flag 11 prevents a repeat.
                if (getRank() == 4 && !isFlagSet2(11)) {
                    setFlag(11, true);
                    pushMessage(142);
                    return;
                }
                break;
            case 26:
                lookupTileDefault(36, 69);
                lookupTile(16, 23, (byte) 4);
                addSpriteAtTarget(16);
                holdBlock();
                setMode(1, 17, -1, -1, -1);
                beginAction(150);
                playMove(61, 17);
                return;
            case 27:
                fadeLevel3 = lookupTileDefault(15, 23);
                fadeTarget2 = lookupTileDefault(16, 23);
                itemC = lookupTileDefault(17, 23);
                itemD = lookupTileDefault(18, 23);
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                playMove(63, 58);
                return;
            case 30:
                addSpriteAtTarget(36);
                holdBlock();
                playMove(62, 58);
                setMode(1, 15, -1, -1, -1);
                beginAction(30);
                return;
            case 31:
                holdBlock();
                exitRequested = true;
                setMode(1, 28, -1, -1, -1);
                beginAction(150);
                playMove(62, 58);
                // -1 stops trackFireTarget from recording until selection is allowed.
                stepIndex = -1;
                return;
            case 32:
                lookupTile(15, 23, (byte) 4);
                setMode(1, 15, -1, -1, -1);
                beginAction(100);
                playMove(62, 58);
                return;
            case 33:
                lookupTile(15, 23, (byte) 4);
                playMove(60, 17);
                addSpriteAtTarget(37);
                return;
            case 34:
                playMove(63, 58);
                addSpriteAtTarget(36);
                return;
            case 35:
                addSpriteAtTarget(30);
                setMode(4, -1, -1, -1, -1);
                beginAction(150);
                lookupTile(35, 23, (byte) 4);
                lookupTileDefault(36, 69);
                if (isFlagSet2(4)) {
                    setSpawnType(37);
                    setAttackFlag();
                }
                playMove(62, 58);
                return;
            case 36:
                holdBlock();
                lookupTileDefault(35, 23);
                lookupTileDefault(36, 23);
                playMove(62, 58);
                return;
            case 37:
                fadeLevel3 = lookupTileDefault(35, 23);
                fadeTarget2 = lookupTileDefault(36, 23);
                itemC = lookupTileDefault(37, 23);
                setMode(1, 35, -1, -1, -1);
                beginAction(150);
                // Starts the fire-target window at index 35 instead of at the start.
                stepIndex = 35;
                playMove(62, 58);
                return;
            default:
                setMode(3, -1, -1, -1, -1);
                beginAction(50000);
                playMove(63, 58);
                break;
        }
    }

    /**
     * Each screen queues its entries with one shared sprite code built by packSpriteCode.
     */
    public static final void loadSpritesFor(int screenId) {
        int value;
        switch (screenId) {
            case 0:
                value = packSpriteCode(386048, 1, 1);
                pushEntry(287, value);
                pushEntry(288, value);
                pushEntry(289, value);
                pushEntry(290, value);
                pushEntry(291, value);
                return;
            case 1:
                value = packSpriteCode(339456, 0, 3);
                pushEntry(292, value);
                pushEntry(293, value);
                return;
            case 2:
                value = packSpriteCode(214016, 0, 2);
                pushEntry(294, value);
                pushEntry(295, value);
                pushEntry(296, value);
                return;
            case 3:
                value = packSpriteCode(13568, 0, 3);
                // Flag 9 makes entries 297 to 299 play only the first time either screen 3 or
                // screen 13 is shown.
                if (!isFlagSet2(9)) {
                    setFlag(9, true);
                    pushEntry(297, value);
                    pushEntry(298, value);
                    pushEntry(299, value);
                }
                pushEntry(300, value);
                pushEntry(301, value);
                pushEntry(302, value);
                pushEntry(303, value);
                return;
            case 4:
                value = packSpriteCode(339456, 2, 2);
                pushEntry(304, value);
                pushEntry(305, value);
                pushEntry(306, value);
                pushEntry(307, value);
                pushEntry(308, value);
                pushEntry(309, value);
                pushEntry(310, value);
                return;
            case 5:
                value = packSpriteCode(400128, 0, 3);
                pushEntry(311, value);
                pushEntry(312, value);
                return;
            case 6:
                value = packSpriteCode(421888, 2, 3);
                pushEntry(313, value);
                pushEntry(314, value);
                pushEntry(315, value);
                return;
            case 7:
                value = packSpriteCode(279552, 0, 2);
                pushEntry(316, value);
                pushEntry(317, value);
                pushEntry(318, value);
                pushEntry(319, value);
                pushEntry(320, value);
                pushEntry(321, value);
                pushEntry(322, value);
                pushEntry(323, value);
                return;
            case 8:
                value = packSpriteCode(72448, 0, 3);
                pushEntry(324, value);
                pushEntry(325, value);
                pushEntry(326, value);
                pushEntry(327, value);
                return;
            case 9:
                value = packSpriteCode(279552, 0, 2);
                pushEntry(328, value);
                pushEntry(329, value);
                pushEntry(330, value);
                pushEntry(331, value);
                return;
            case 10:
                value = packSpriteCode(189440, 0, 3);
                pushEntry(332, value);
                pushEntry(333, value);
                pushEntry(334, value);
                pushEntry(335, value);
                return;
            case 11:
                value = packSpriteCode(155136, 0, 3);
                pushEntry(336, value);
                pushEntry(337, value);
                pushEntry(338, value);
                pushEntry(339, value);
                pushEntry(340, value);
                pushEntry(341, value);
                return;
            case 12:
                value = packSpriteCode(214016, 0, 2);
                pushEntry(342, value);
                pushEntry(343, value);
                pushEntry(344, value);
                return;
            case 13:
                value = packSpriteCode(189696, 2, 3);
                if (!isFlagSet2(9)) {
                    setFlag(9, true);
                    pushEntry(297, value);
                    pushEntry(298, value);
                    pushEntry(299, value);
                }
                pushEntry(345, value);
                pushEntry(346, value);
                pushEntry(347, value);
                pushEntry(348, value);
                return;
            case 14:
                value = packSpriteCode(214016, 2, 2);
                pushEntry(349, value);
                pushEntry(350, value);
                pushEntry(351, value);
                pushEntry(352, value);
                return;
            default:
                return;
        }
    }

    /**
     * The rank entry is pushed only while arrowFrame is below the current rank. Ranks outside 1 to
     * 4 push nothing.
     */
    public static final void applyRankBonus(int stage) {
        int type = getRank();
        if (arrowFrame < type) {
            int value = packSpriteCode(214016, 0, 1);
            switch (type) {
                case 1:
                    pushEntry(376, value);
                    break;
                case 2:
                    pushEntry(377, value);
                    break;
                case 3:
                    pushEntry(378, value);
                    break;
                case 4:
                    pushEntry(379, value);
                    break;
                default:
                    break;
            }
        }
        switch (stage) {
            case 9:
                // The extra entries on stage 9 need the current slot to be the last in its level
                // and input to be unlocked.
                if (isLastInLevel(currentSlot) && !inputLocked) {
                    int value2 = packSpriteCode(214016, 0, 1);
                    pushEntry(380, value2);
                    pushEntry(381, value2);
                    pushEntry(382, value2);
                    pushEntry(383, value2);
                    pushEntry(384, value2);
                }
                break;
            default:
                break;
        }
        // Setting flag 5 here stops loadStage from repeating message 141 on later action-key
        // stages.
        if (isActionKey(actionCodes[currentSlot])) {
            setFlag(5, true);
        }
    }

    public static final boolean isActionKey(int action) {
        return action == 21 || action == 22 || action == 30;
    }

    /**
     * Acts only on running time 31. When nothing is recorded and selection is allowed, the index
     * is stored. Once an index is recorded, it is cleared after more than 30 further steps.
     */
    public static final void trackFireTarget(int runningTime, int index) {
        if (runningTime == 31) {
            if (stepIndex != -1) {
                if (index - stepIndex > 30) {
                    stepIndex = -1;
                    return;
                }
            } else if (canSelect) {
                stepIndex = index;
            }
        }
    }
}
