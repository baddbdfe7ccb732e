import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Global game state shared as statics. Units, groups and markers live in fixed slot arrays, and
 * the value -128 marks a free unit, group or marker slot.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static final Object lock = new Object();
    public static byte[] dataBuffer;
    public static int dataOffset;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyState;
    private static int pendingKeys;
    public static final Object[] resourceCache = new Object[20];
    public static final ResourceEntry[] resourceEntries = new ResourceEntry[20];
    public static final MediaTrack[] mediaTracks = new MediaTrack[1];
    public static int loadStep;
    public static byte[][] dataChunks;
    public static final String[] texts;
    public static int textCount;
    public static int fontHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static byte[] walkMap;
    public static byte[] visibilityMap;
    public static final int[] angleTable;
    public static final int[] offsetTable;
    public static int[] pathBuffer;
    public static int pathLength;
    public static int pathIndex;
    public static final int viewWidth;
    public static final int viewHeight;
    public static final int tileSize;
    public static int tooltipId;
    public static int tooltipTimer;
    public static byte statCount;
    public static byte[] levelTypes;
    public static int playerGroup;
    public static int playerUnit;
    public static int enemyGroupCount;
    // Group slots (32); a state of -128 marks a free slot.
    public static final byte[] groupState;
    public static final byte[] groupType;
    public static final byte[] groupHead;
    public static final int[] groupX;
    public static final int[] groupY;
    public static final int[] groupOriginX;
    public static final int[] groupOriginY;
    public static final byte[] groupSize;
    public static final int[] groupTail;
    public static final int[] groupFlags;
    public static final int[] groupFlagTime;
    public static final int[] groupParam;
    // Unit slots (32), linked per group through unitNext/unitPrev.
    public static final int[] unitState;
    public static final byte[] unitGroup;
    public static final int[] unitSlot;
    public static final int[] unitNext;
    public static final int[] unitPrev;
    public static final int[] unitKind;
    public static final int[] unitTarget;
    public static final int[] unitTimer;
    public static final int[] unitCounter;
    public static final byte[] unitDirection;
    public static final int[] unitFlags;
    public static final int[] unitFlagTime;
    public static final int[] unitFrame;
    public static final int[] unitDelay;
    public static final int[] unitAction;
    public static final int[] unitValue;
    // Marker slots (16).
    public static final byte[] markerType;
    public static final int[] markerValue;
    // Entity positions: 0-31 are units, 32-47 are markers.
    public static final int[] entityId;
    public static final int[] entityX;
    public static final int[] entityY;
    public static int endReason;
    public static int levelScore;
    public static int panelMode;
    public static int[] panelLayout;
    public static int panelSelection;
    public static int playerKind;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static int zoomTarget;
    public static boolean scrolling;
    public static int waveIndex;
    public static boolean levelEnded;
    public static boolean endHandled;
    public static int endDelay;
    public static boolean minimapVisible;
    public static int hoverTileX;
    public static int hoverTileY;
    public static int popupId;
    public static int selectedMode;
    public static int activeMode;
    public static int zoomLevel;
    public static int scrollX;
    public static int scrollY;
    public static boolean savedFlag;
    public static byte forcedMode;
    public static int shakeX;
    public static int shakeY;
    public static final int[] levelCounters;
    public static boolean alertActive;
    public static boolean alertSeen;
    public static boolean alertDone;
    public static int eventTimer;
    public static int eventStep;
    public static boolean eventRunning;
    public static int dialogId;
    public static int dialogLine;
    public static int dialogTimer;
    public static int selectedUnit;
    public static int pendingAction;
    public static boolean hintMoveShown;
    public static boolean hintAttackShown;
    public static boolean hintBuildShown;
    public static boolean hintSelectShown;
    public static boolean hintsDone;
    public static int selectionStart;
    public static int selectionEnd;
    public static boolean selectionLocked;
    public static int credits;
    public static int[] savedStats;
    public static int bonusCount;
    public static int entryY;
    public static int entryX;
    public static int entryActive;
    public static int flaggedLosses;
    public static int startCredits;
    public static int focusIndex;
    public static int waveTimer;
    public static int waveCount;
    public static int activeEvent;
    public static int gameTime;
    public static int levelTime;
    public static boolean savedSwitch;
    public static int currentLevel;
    public static int savedScore;
    public static int levelStyle;
    public static boolean quickStart;
    public static boolean reloadRequested;
    public static int messageId;
    public static int orderType;
    public static int lastOrderType;
    public static int orderParam;
    public static int comboCount;
    public static boolean hintVisible;
    public static int hoverX;
    public static int hoverY;
    public static int orderMarker;
    public static int orderTargetX;
    public static int orderTargetY;
    public static int lastOrderTargetX;
    public static int lastOrderTargetY;
    public static int highlightedGroup;
    public static int savedCounter;
    public static int gameMode;
    public static int tutorialStep;
    public static boolean resumeMode;
    public static int endTimer;

    public final void commitOptions() {
        refreshOptions();
        applyOption(currentOption());
    }

    public final boolean optionsChanged() {
        if (storedOption() != currentOption()) {
            return true;
        }
        return false;
    }

    // Finds the slot holding the given offset; returns the offset left inside it instead when asked.
    public static final int findSlot(int offset, int count, byte[] sizes, boolean returnRemainder) {
        for (int slot = 0; slot < count; slot++) {
            byte size = sizes[slot];
            if (offset < size) {
                if (returnRemainder) {
                    return offset;
                }
                return slot;
            }
            offset -= size;
        }
        return -1;
    }

    public static final int distance(int x1, int x2, int y1, int y2) {
        // The sums are done in int and only then widened to long, so very large coordinate
        // differences overflow before the cast.
        int dx = x1 - x2;
        int dy = y1 - y2;
        return squareRoot((long) (dx * dx + dy * dy));
    }

    // Direction of (dx, dy) on a 512-step circle.
    public static final int angle(int dx, int dy) {
        // A zero vector has no direction, so 0 is returned by convention.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absDy = dy < 0 ? -dy : dy;
        int result;
        if (dx >= 0) {
            // The arc tangent of (dx-|dy|)/(dx+|dy|) gives the offset from the 64-step (45 degree)
            // diagonal. On the positive x axis the ratio is 1, which gives 64 minus a quarter-turn
            // offset.
            result = 64 - arcTangent(ratio(dx - absDy, dx + absDy));
        } else {
            // The same rule mirrored for the left half-plane, centred on 192.
            result = 192 - arcTangent(ratio(dx + absDy, absDy - dx));
        }
        if (dy < 0) {
            // For negative dy the angle is reflected, so results cover the full 0-511 range.
            result = 512 - result;
        }
        return result;
    }

    /**
     * The write order must match loadProgress exactly: two flags, level byte, score, statCount
     * stats in reverse index order, mode byte, counter, credits. Returns the offset just past the
     * written data.
     */
    public static final int saveProgress(byte[] buffer, int offset) {
        buffer[offset++] = (byte) (savedFlag ? 1 : 0);
        buffer[offset++] = (byte) (savedSwitch ? 1 : 0);
        buffer[offset++] = (byte) currentLevel;
        int position = writeInt(buffer, offset, savedScore);
        int index = statCount;
        // The stats are written from the highest index down. loadProgress reads them the same way.
        while (--index >= 0) {
            position = writeInt(buffer, position, savedStats[index]);
        }
        buffer[position++] = (byte) selectedMode;
        return writeInt(buffer, writeInt(buffer, position, savedCounter), credits);
    }

    /**
     * Assumes statCount and savedStats are already set up as they were when saving. Otherwise
     * every later field is misread.
     */
    public static final int loadProgress(byte[] buffer, int offset) {
        savedFlag = buffer[offset++] == 1;
        savedSwitch = buffer[offset++] == 1;
        // The level is stored as a signed byte, so only levels up to 127 round-trip.
        currentLevel = buffer[offset++];
        savedScore = readInt(buffer, offset);
        offset += 4;
        int index = statCount;
        while (--index >= 0) {
            savedStats[index] = readInt(buffer, offset);
            offset += 4;
        }
        selectedMode = buffer[offset++];
        savedCounter = readInt(buffer, offset);
        offset += 4;
        int loadedCredits = readInt(buffer, offset);
        offset += 4;
        setCredits(loadedCredits);
        // Credits at load time become the baseline that startCredits is measured from.
        startCredits = loadedCredits;
        return offset;
    }

    public static final void resetProgress() {
        savedFlag = false;
        savedSwitch = false;
        currentLevel = 0;
        savedScore = 0;
        int index = statCount;
        while (--index >= 0) {
            savedStats[index] = 0;
        }
        selectedMode = 0;
        savedCounter = 0;
        setCredits(0);
    }

    public static final void resetEntities() {
        // Groups are cleared before entities. Index 0-31 covers units and 32-47 covers marker
        // positions, so one pass over 48 resets both kinds of slot.
        for (int group = 31; group >= 0; group--) {
            clearGroup(group);
        }
        for (int index = 47; index >= 0; index--) {
            // Each position's id is reset to its own index, undoing any reordering of entityId.
            resetPosition(index, true);
            if (index < 32) {
                clearUnit(index);
            }
            if (index < 16) {
                clearMarker(index);
            }
        }
        clearOrder();
    }

    public static final void clearMarker(int marker) {
        markerType[marker] = -128;
        markerValue[marker] = 0;
    }

    public static final void clearUnit(int unit) {
        unitState[unit] = -128;
        unitGroup[unit] = -1;
        unitSlot[unit] = -1;
        unitNext[unit] = -1;
        unitPrev[unit] = -1;
        unitKind[unit] = -1;
        unitTarget[unit] = -1;
        unitTimer[unit] = 0;
        unitCounter[unit] = 0;
        unitDirection[unit] = -1;
        unitFlags[unit] = 0;
        unitFlagTime[unit] = 0;
        unitFrame[unit] = 0;
        unitAction[unit] = -1;
        unitDelay[unit] = 0;
        unitValue[unit] = 0;
    }

    // Sets or clears a group flag; optionally records the time when the flag changes.
    public static final void setGroupFlag(int group, int flag, boolean on, boolean stampTime) {
        // The time stamp is taken only on an actual change, so repeating a set or clear keeps the
        // original time.
        boolean wasOn = (groupFlags[group] & flag) != 0;
        if (on) {
            groupFlags[group] |= flag;
        } else {
            groupFlags[group] &= ~flag;
        }
        if (stampTime && wasOn != on) {
            groupFlagTime[group] = gameTime;
        }
    }

    public static final boolean hasGroupFlag(int group, int flag) {
        if ((groupFlags[group] & flag) != 0) {
            return true;
        }
        return false;
    }

    // Sets or clears a unit flag; optionally records the time when the flag changes.
    public static final void setUnitFlag(int unit, int flag, boolean on, boolean stampTime) {
        // Same rule as setGroupFlag: the stamp is set only when the flag really flips.
        boolean wasOn = (unitFlags[unit] & flag) != 0;
        if (on) {
            unitFlags[unit] |= flag;
        } else {
            unitFlags[unit] &= ~flag;
        }
        if (stampTime && wasOn != on) {
            unitFlagTime[unit] = gameTime;
        }
    }

    public static final boolean hasUnitFlag(int unit, int flag) {
        if ((unitFlags[unit] & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final void resetPosition(int index, boolean resetId) {
        if (resetId) {
            entityId[index] = index;
        }
        entityX[index] = 0;
        entityY[index] = 0;
    }

    public static final void clearGroup(int group) {
        groupType[group] = -1;
        groupHead[group] = -1;
        groupState[group] = -128;
        groupX[group] = 0;
        groupY[group] = 0;
        groupOriginX[group] = 0;
        groupOriginY[group] = 0;
        groupSize[group] = -1;
        groupTail[group] = -1;
        groupFlags[group] = 0;
        groupFlagTime[group] = 0;
    }

    public static final int findFreeGroup() {
        // Searches from the highest slot down, so high slots fill first.
        for (int group = 31; group >= 0; group--) {
            if (groupState[group] == -128) {
                return group;
            }
        }
        return -1;
    }

    // Types 0 and 5 use unit slots 0-6, all other types slots 7-31.
    public static final int findFreeUnit(int type) {
        // Types 0 and 5 are never counted as enemy groups elsewhere. Here they also get their own
        // reserved unit pool, so enemies cannot exhaust it.
        if (type != 0 && type != 5) {
            for (int unit = 31; unit >= 7; unit--) {
                if (unitState[unit] == -128) {
                    return unit;
                }
            }
        } else {
            for (int unit = 6; unit >= 0; unit--) {
                if (unitState[unit] == -128) {
                    return unit;
                }
            }
        }
        return -1;
    }

    public static final int findFreeMarker() {
        for (int marker = 15; marker >= 0; marker--) {
            if (markerType[marker] == -128) {
                return marker;
            }
        }
        return -1;
    }

    public static final int createGroup(byte type, byte state, byte head, int x, int y, byte size, int param) {
        int group;
        if ((group = findFreeGroup()) == -1) {
            return -1;
        }
        // Every creation of a type other than 0 or 5 must be matched by uncountGroup when the
        // group is cleared, or enemyGroupCount drifts.
        if (type != 0 && type != 5) {
            enemyGroupCount++;
        }
        groupState[group] = state;
        groupType[group] = type;
        groupHead[group] = head;
        groupX[group] = x;
        groupY[group] = y;
        groupOriginX[group] = x;
        groupOriginY[group] = y;
        groupSize[group] = size;
        // A new group's tail starts equal to its head. Head value -2 means the group has no
        // members yet (see addMember).
        groupTail[group] = head;
        groupFlags[group] = 0;
        groupFlagTime[group] = 0;
        groupParam[group] = param;
        return group;
    }

    // Shrinks the size of hostile groups as more of them are on the map.
    public static final byte scaleGroupSize(byte type, byte size) {
        if (type != 0 && type != 5) {
            // Example: with size 10 and 16 enemy groups, the result is 10*16/32 = 5. The size
            // never drops below 1.
            size = (byte) max(1, size * (32 - enemyGroupCount) / 32);
        }
        return size;
    }

    public static final int createUnit(int type, int x, int y, int kind) {
        int unit;
        if ((unit = findFreeUnit(type)) != -1) {
            entityX[unit] = x;
            entityY[unit] = y;
            // The state is set before initUnit so that the slot is no longer seen as free.
            unitState[unit] = -1;
            initUnit(type, unit, kind);
        }
        return unit;
    }

    public static final int placeMarker(int x, int y, int value, byte type) {
        // At most one marker of a given type sits on a given tile. An old one is replaced rather
        // than duplicated.
        removeMarker(x, y, type);
        int marker;
        if ((marker = findFreeMarker()) != -1) {
            // Marker positions are stored after the 32 unit entries in the shared entity arrays.
            entityX[marker + 32] = x;
            entityY[marker + 32] = y;
            markerType[marker] = type;
            markerValue[marker] = value;
        }
        return marker;
    }

    public static final void removeMarker(int x, int y, byte type) {
        int marker = 16;
        while (--marker >= 0) {
            if (markerType[marker] == type && entityX[marker + 32] == x && entityY[marker + 32] == y) {
                clearMarker(marker);
                return;
            }
        }
    }

    public static final void focusRandomMember(int group) {
        int unit = groupHead[group];
        byte size;
        if ((size = groupSize[group]) > 1) {
            // Walks 1 to size-1 links from the head, so the head itself is never picked when the
            // group has more than one member.
            int steps = 1 + random(size - 1);
            while (--steps >= 0) {
                unit = unitNext[unit];
            }
        }
        focusUnit(unit, 0, 0, false);
    }

    public static final void focusActiveGroup() {
        int group = 32;
        while (--group >= 0) {
            if (groupState[group] == 2) {
                focusRandomMember(group);
                return;
            }
        }
    }

    public static final void renumberMembers(int unit, int slot) {
        for (; unit != -1; unit = unitNext[unit]) {
            unitSlot[unit] = slot++;
        }
    }

    // Creates a unit and appends it to the end of the group's member list.
    public static final int addMember(byte group, int type, int x, int y, int kind) {
        byte unit;
        // The cast to byte keeps -1 as the failure value, since unit indices are at most 31.
        if ((unit = (byte) createUnit(type, x, y, kind)) != -1) {
            // The first member of an empty group becomes both its head and its tail.
            if (groupHead[group] == -2) {
                groupHead[group] = unit;
                groupTail[group] = unit;
            }
            unitGroup[unit] = group;
            // The new member's slot is the old size, so slots stay 0..size-1 in list order.
            unitSlot[unit] = groupSize[group];
            groupSize[group]++;
            // The head member has no previous link. Only later members are chained to the old
            // tail.
            if (unit != groupHead[group]) {
                int tail = groupTail[group];
                unitPrev[unit] = tail;
                if (tail != -1) {
                    unitNext[tail] = unit;
                }
            }
            unitNext[unit] = -1;
            groupTail[group] = unit;
        }
        return unit;
    }

    public static final void removeEnemyGroups() {
        for (int group = 31; group >= 0; group--) {
            if (groupState[group] != -128 && groupType[group] != 0) {
                // A state-1 group has no live units (see disbandGroup and deployGroup), so the
                // whole group is cleared directly. Other groups are emptied unit by unit so that
                // removeUnit does the bookkeeping.
                if (groupState[group] == 1) {
                    clearGroup(group);
                } else {
                    while (groupSize[group] > 0) {
                        removeUnit(groupTail[group]);
                    }
                }
            }
        }
        // Resets the count outright after the purge.
        enemyGroupCount = 0;
    }

    public static final void removeUnit(int unit) {
        // The group's values are read before clearUnit wipes the links and the group index.
        byte group = unitGroup[unit];
        byte type = groupType[group];
        boolean flagged = hasGroupFlag(group, 65536);
        int prev = unitPrev[unit];
        int next = unitNext[unit];
        boolean wasHead = groupHead[group] == unit;
        boolean wasTail = groupTail[group] == unit;
        int slot = unitSlot[unit];
        if (prev != -1) {
            unitNext[prev] = next;
        }
        if (next != -1) {
            unitPrev[next] = prev;
        }
        groupSize[group]--;
        clearUnit(unit);
        resetPosition(unit, false);
        // Removing the last member frees the group. Losing the player's group ends the level with
        // reason 1.
        if (groupSize[group] == 0) {
            uncountGroup(group);
            clearGroup(group);
            if (group == playerGroup) {
                playerGroup = -128;
                playerUnit = -128;
                failLevel(1);
                return;
            }
            if (type != 5) {
                onGroupLost();
                // Losses of flagged type-1 groups are counted separately.
                if (type == 1 && flagged) {
                    flaggedLosses++;
                    return;
                }
            }
        } else {
            // The head, tail and selection are updated only while the group still has members.
            // Later members are renumbered to close the gap in the slot sequence.
            if (wasHead) {
                groupHead[group] = (byte) next;
            }
            if (group == playerGroup && selectionStart != -1) {
                int startPixel = tileToPixel(selectionStart);
                int endPixel = tileToPixel(selectionEnd);
                refreshSelection(startPixel, startPixel, endPixel, endPixel);
            }
            if (wasTail) {
                groupTail[group] = prev;
            }
            if (next != -1) {
                renumberMembers(next, slot);
            }
        }
    }

    public static final void uncountGroup(int group) {
        if (groupType[group] != 0 && groupType[group] != 5) {
            enemyGroupCount--;
        }
    }

    public static final void finishOrder(int x, int y, boolean cancelEffect) {
        if (cancelEffect) {
            cancelOrderEffect();
        }
        if (orderMarker >= 0) {
            clearMarker(orderMarker);
        }
        // A type-2 order clears flag 4096 on every group when it finishes.
        if (orderType == 2) {
            int group = 32;
            while (--group >= 0) {
                setGroupFlag(group, 4096, false, false);
            }
        }
        // The finished order is remembered as the last one. orderTargetX = -1 marks that no order
        // target is pending.
        lastOrderType = orderType;
        lastOrderTargetX = orderTargetX;
        lastOrderTargetY = orderTargetY;
        orderTargetX = -1;
        executeOrder(levelTypes[currentLevel], orderType, orderParam);
    }

    public static final void completeLevel() {
        levelEnded = true;
        stopGame();
        endTimer = 0;
        clearMessages();
        recordVictory();
        setState(72);
    }

    public static final void failLevel(int reason) {
        clearMessages();
        levelEnded = true;
        stopGame();
        endTimer = 0;
        GameMidlet.endReason = reason;
        setState(71);
    }

    public static final void deployGroup(int group, int x, int y) {
        byte size = groupSize[group];
        // The size is zeroed because spawnMembers re-adds members and counts them up again. State
        // -3 marks that spawning is in progress.
        groupSize[group] = 0;
        byte type = groupType[group];
        groupState[group] = -3;
        if (spawnMembers(type, size, x, y, (byte) group)) {
            // On success the state becomes type+1. On failure the old size is restored and the
            // group falls back to state 1 (members not on the map).
            groupState[group] = (byte) (2 + type - 1);
            return;
        }
        groupSize[group] = size;
        groupState[group] = 1;
    }

    public static final void disbandGroup(int group) {
        byte type;
        // The units are dropped silently and the group is kept in state 1 with head/tail -2,
        // unless it is a type-1 or type-4 group flagged 8192 during a targeted type-2 order. That
        // case removes the units for real through removeUnit.
        if ((type = groupType[group]) != 1 && type != 4 || orderType != 2 || orderTargetX == -1
                || !hasGroupFlag(group, 8192)) {
            groupState[group] = 1;
            int unit = groupHead[group];
            int remaining = groupSize[group];
            // The walk is bounded by the size count rather than by the -1 end link.
            while (--remaining >= 0) {
                int next = unitNext[unit];
                clearUnit(unit);
                resetPosition(unit, false);
                unit = next;
            }
            groupHead[group] = -2;
            groupTail[group] = -2;
        } else {
            while (groupSize[group] > 0) {
                removeUnit(groupTail[group]);
            }
        }
    }

    public static void startLevel() {
        levelTime = 0;
        activeMode = selectedMode;
        levelScore = 0;
        selectedUnit = -1;
        setGameMode(0);
        // The tileset is loaded before the entities are reset and the level is loaded. playerUnit
        // must be valid by the time it is read below.
        loadTileset(levelTypes[currentLevel]);
        resumeMode = gameMode == 1;
        resetEntities();
        loadLevel(currentLevel);
        resetView(true);
        resetWaves();
        resetShake();
        resetEventTimer();
        resetWaveTimer();
        highlightedGroup = -1;
        hoverX = -1;
        hoverY = -1;
        resetEvents();
        // The forced mode is applied both before and after prepareLevel, so any reset inside
        // prepareLevel does not override it.
        if (forcedMode != -1) {
            applyMode(forcedMode);
            activeMode = forcedMode;
        }
        // The walk map is built only after loadLevel has filled the tiles.
        buildWalkMap();
        setPaused(false);
        waveIndex = 0;
        playerKind = unitKind[playerUnit];
        levelEnded = false;
        endHandled = false;
        pendingAction = -1;
        resetDialog();
        activeEvent = -1;
        setLayerVisible(0, true);
        setLayerVisible(3, false);
        messageId = -1;
        clearOrder();
        if (gameMode != 1) {
            resetHints();
            hintVisible = false;
        }
        resetCounters();
        hintMoveShown = false;
        hintAttackShown = false;
        hintBuildShown = false;
        hintSelectShown = false;
        selectionLocked = false;
        tooltipId = -1;
        tooltipTimer = 0;
        hoverTileX = -1;
        hoverTileY = -1;
        focusIndex = -1;
        clearPopup();
        clearMessages();
        levelStyle = levelStyleOf(currentLevel);
        // 512 is the starting zoom, and the zoom target is set to match so that no zoom animation
        // runs.
        zoomLevel = 512;
        zoomTarget = zoomLevel;
        resetScroll();
        alertActive = false;
        alertSeen = false;
        alertDone = false;
        prepareLevel(levelTypes[currentLevel], reloadRequested);
        reloadRequested = false;
        quickStart = false;
        if (forcedMode != -1) {
            applyMode(forcedMode);
        }
        tutorialStep = -1;
        scrollX = 0;
        scrollY = 0;
        setCursorMode(0);
        dialogId = -1;
        panelSelection = -1;
        panelMode = 5;
        panelLayout[0] = 4;
        panelLayout[1] = 64;
        panelLayout[2] = 104;
        panelLayout[3] = 32;
        comboCount = 0;
        bonusCount = 0;
        if (hasEntryPoint(currentLevel)) {
            int entry = entryPointOf(currentLevel);
            entryActive = 1;
            entryX = (tableValue(8, 0 + entry, 0) + 0) * 1;
            entryY = (tableValue(8, 0 + entry, 1) + 0) * 1;
        }
        startLevelMusic();
        flaggedLosses = 0;
    }

    public static final void clearOrder() {
        if (orderMarker >= 0) {
            clearMarker(orderMarker);
        }
        orderMarker = -1;
        orderTargetX = -1;
        lastOrderType = -1;
    }

    // Derives the walkability of each tile from the tile types of the map.
    public static final void buildWalkMap() {
        // This first pass marks the listed tile types as blocked (0). Tile 8 is blocked except in
        // level style 1, and tile 28 becomes 19. Other tiles keep their existing walkMap value.
        int row = mapHeight;
        while (--row >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                switch (tileAt(column, row)) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 16:
                    case 17:
                    case 26:
                    case 27:
                        walkMap[row * mapWidth + column] = 0;
                        continue;
                    case 8:
                        if (levelStyleOf(currentLevel) != 1) {
                            walkMap[row * mapWidth + column] = 0;
                        }
                        continue;
                    case 28:
                        walkMap[row * mapWidth + column] = 19;
                        continue;
                    default:
                        continue;
                }
            }
        }
        int row1 = mapHeight;
        while (--row1 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                byte tile;
                // Tile 0 on layer 4 becomes 1 and tile 20 becomes 19. The same pass is repeated
                // after the third pass, re-imposing these values.
                if ((tile = tileAt(column, row1)) == 0 && layerAt(column, row1) == 4) {
                    walkMap[row1 * mapWidth + column] = 1;
                    continue;
                }
                if (tile == 20) {
                    walkMap[row1 * mapWidth + column] = 19;
                }
            }
        }
        int row2 = mapHeight;
        while (--row2 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                // A tile 19 on layer 4 becomes 1 only when all four neighbours are tile 19, 1 or
                // 25. Edge tiles depend on what tileAt returns outside the map.
                if (tileAt(column, row2) == 19 && layerAt(column, row2) == 4) {
                    byte above = tileAt(column, row2 - 1);
                    byte below = tileAt(column, row2 + 1);
                    byte left = tileAt(column - 1, row2);
                    byte right = tileAt(column + 1, row2);
                    if (above != 19 && above != 1 && above != 25 || below != 19 && below != 1 && below != 25
                            || left != 19 && left != 1 && left != 25 || right != 19 && right != 1 && right != 25) {
                        continue;
                    }
                    walkMap[row2 * mapWidth + column] = 1;
                }
            }
        }
        int row3 = mapHeight;
        while (--row3 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                byte tile;
                if ((tile = tileAt(column, row3)) == 0 && layerAt(column, row3) == 4) {
                    walkMap[row3 * mapWidth + column] = 1;
                    continue;
                }
                if (tile == 20) {
                    walkMap[row3 * mapWidth + column] = 19;
                }
            }
        }
    }
}
