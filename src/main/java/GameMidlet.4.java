import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static Display display;
    public static final Object lock = new Object();
    public static byte[] dataBuffer;
    public static int dataPosition;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenScale;
    private static int loadStep;
    public static final Object[] resources = new Object[20];
    public static final SpriteSheet[] sheets = new SpriteSheet[20];
    public static final int[] sineTable = new int[129];
    public static int[] palette;
    public static final byte[] staticData;
    public static DataInputStream input;
    public static int readCount;
    public static int[] intBuffer;
    private static boolean loaded;
    public static String statusText;
    public static int menuIndex;
    public static int menuCount;
    public static int languageIndex;
    public static int turnMode;
    public static final String[] texts;
    public static int gameState;
    public static volatile int pendingKey;
    public static volatile boolean running;
    public static int soundLevel;
    public static int resultX;
    public static int resultY;
    public static int mapTilesWide;
    public static int mapTilesHigh;
    public static final int baseSize;
    public static StringBuffer textBuffer;
    public static final StringBuffer numberBuffer;
    public static byte[] missionIds;
    public static byte[] saveData;
    public static int[] scoreTable;
    public static int playerGroup;
    public static int playerUnit;
    public static int musicTrack;
    public static final byte[] groupType;
    public static final byte[] groupLeader;
    public static final byte[] groupSize;
    public static final int[] unitState;
    public static final byte[] unitGroup;
    public static final int[] unitSlot;
    public static final int[] unitFollower;
    public static final int[] unitAhead;
    public static final int[] unitAngle;
    public static final int[] formationDx;
    public static final int[] formationDy;
    public static final int[] unitTargetX;
    public static final int[] unitTargetY;
    public static final int[] knockStartX;
    public static final int[] knockStartY;
    public static final int[] knockEndX;
    public static final int[] knockEndY;
    public static final int[] unitX;
    public static final int[] unitY;
    public static int lookX;
    public static int lookY;
    public static int turnStartTime;
    public static int aimAngle;
    public static int aimLeftX;
    public static int aimLeftY;
    public static int aimRightX;
    public static int aimRightY;
    public static int aimTarget;
    public static int energy;
    public static boolean playerHit;
    public static int pickupX;
    public static int pickupY;
    public static int pickupItem;
    public static int pickupStart;
    public static boolean pickupActive;
    public static boolean pickupRising;
    public static int pickupKind;
    public static boolean pickupSpawned;
    public static int targetTileX;
    public static int targetTileY;
    public static int charges;
    public static int maxEnergy;
    public static boolean invulnerable;
    public static int[] cameraPath;
    public static int hudX;
    public static int hudY;
    public static int hudMode;
    public static final int[] markerX;
    public static final int[] markerY;
    public static int markerCount;
    public static int markerIndex;
    public static final int[] spawnX;
    public static final int[] spawnY;
    public static int spawnCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static final int[] rowStart;
    public static final int[] slotRow;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean gamePaused;
    public static boolean levelFinished;
    public static boolean skipAnimation;
    public static int idleTicks;
    public static boolean objectiveDone;
    public static int objectiveTime;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraX;
    public static int cameraY;
    public static int panStart;
    public static int panDuration;
    public static int panFromX;
    public static int panFromY;
    public static int panToX;
    public static int panToY;
    public static int cameraShiftX;
    public static int cameraShiftY;
    public static int turnDirection;
    public static boolean spellAvailable;
    public static boolean spellButtonShown;
    public static boolean spellCast;
    public static boolean spellUsed;
    public static boolean spellBlocked;
    public static int spellTarget;
    public static int spellX;
    public static int spellY;
    public static int spellStart;
    public static boolean bombAvailable;
    public static boolean bombButtonShown;
    public static boolean bombPlaced;
    public static boolean bombBlocked;
    public static int bombX;
    public static int bombY;
    public static boolean turretVisible;
    public static int turretX;
    public static int turretY;
    public static int turretLevel;
    public static int turretStart;
    public static int musicNext;
    public static int musicQueued;
    public static int bonusCount;
    public static int energyPips;
    public static int levelMusic;
    public static int tick;
    public static int missionIndex;
    public static boolean dialogOpen;
    public static int pendingObjective;
    public static int eventX;
    public static int eventY;
    public static boolean eventPending;
    public static final int[] cellState;
    public static final int[] cellX;
    public static final int[] cellY;
    public static boolean freeLook;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewWorldWidth;
    public static int viewWorldHeight;
    public static int viewTop;
    public static int viewBottom;
    public static int viewLeft;
    public static int viewRight;
    public static int pointX;
    public static int pointY;
    public static boolean bonusAvailable;
    public static int menuScreen;

    // Pulls the unit 20% of the way toward its tile centre when it is off-centre.
    public static final boolean pullTowardTile(int unit, int x, int y) {
        int tileX = toTile(x);
        int tileY = toTile(y);
        int centerX = tileCenter(tileX);
        int centerY = tileCenter(tileY);
        if (!isWithin(centerX, centerY, x, y, 6144)) {
            // This is an 80/20 blend of position and centre. With x = 1000 and a centre of 2000
            // the result is (80000 + 40000) / 100 = 1200. Repeated calls close 20% of the
            // remaining gap each time.
            unitX[unit] = (x * 80 + centerX * 20) / 100;
            unitY[unit] = (y * 80 + centerY * 20) / 100;
            return true;
        }
        return false;
    }

    // Stores the formation position of the unit in resultX / resultY.
    public static final void formationPosition(int direction, int unit, boolean narrow, boolean single, boolean offsetBack) {
        int slot = unitSlot[unit];
        int row = single ? slot : slotRow[slot];
        int column = slot - (single ? slot : rowStart[row]);
        int current = unit;
        int steps;
        // This walks slot - rowStart[row - 1] links ahead, so rowStart must have an entry for the
        // row before this one. For a slot in the first row that index is -1 unless slotRow never
        // yields 0 outside single mode.
        int remaining = steps = single ? 1 : slot - rowStart[row - 1];
        while (--remaining >= 0) {
            current = unitAhead[current];
        }
        int baseX = unitX[current];
        int baseY = unitY[current];
        // Narrow formations scale the direction vector by 4 and wide ones by 16. The back offset
        // then divides that by 2 or by 8, so both modes step back the same distance: twice the raw
        // direction.
        int shift = narrow ? 2 : 4;
        int dirX = formationDx[direction] << shift;
        int dirY = formationDy[direction] << shift;
        if (offsetBack) {
            baseX -= narrow ? dirX / 2 : dirX / 8;
            baseY -= narrow ? dirY / 2 : dirY / 8;
        }
        // This rotates the direction by 90 degrees to get the sideways axis along which the
        // columns are spread.
        int sideX = -dirY;
        int sideY = dirX;
        // In non-single mode the row is shifted half a column sideways so that it sits centred
        // behind the anchor.
        int posX = baseX + (sideX * column - (single ? 0 : sideX / 2));
        int posY = baseY + (sideY * column - (single ? 0 : sideY / 2));
        resultX = posX;
        resultY = posY;
    }

    /**
     * A non-strong hit is first redirected from a group leader to its follower. Player-group hits
     * are dropped while the player is invulnerable or when deflectHit succeeds. Type-2 groups with
     * flag 16 set and flag 32 clear ignore the hit. Otherwise the knockback is set from the unit's
     * position, pushing away from fromX and fromY.
     */
    public static final void hitUnit(int unit, int fromX, int fromY, boolean strong) {
        byte group = unitGroup[unit];
        if (!strong) {
            // The returned unit is the one that takes the hit. After a swap it occupies the
            // leader's old position, so x and y below are read after the swap.
            unit = swapLeaderPosition(group, unit);
        }
        if (group == playerGroup) {
            if (invulnerable) {
                return;
            }
            if (deflectHit(group, fromX, fromY, strong)) {
                return;
            }
        }
        byte type;
        if ((type = groupType[group]) == 2 && hasGroupFlag(group, 16) && !hasGroupFlag(group, 32)) {
            return;
        }
        setUnitFlag(unit, 8, true, true);
        if (unit == playerUnit) {
            playerHit = true;
        }
        int x = unitX[unit];
        int y = unitY[unit];
        int angle = angleTo(x - fromX, y - fromY);
        // A strong hit pushes 49152 plus a random amount below 6144. A normal hit always pushes
        // 36864.
        int push = strong ? 49152 + randomInt(6144) : 36864;
        knockStartX[unit] = x;
        knockStartY[unit] = y;
        knockEndX[unit] = x + cosScale(angle, push);
        knockEndY[unit] = y + sinScale(angle, push);
        setUnitFlag(unit, 64, strong, false);
        if (group == playerGroup) {
            onPlayerKnocked();
        }
        onGroupHit(group, type);
        spawnImpact(x, y, angle, !strong);
    }

    // A struck group leader trades places with its follower, who then takes the hit.
    public static final int swapLeaderPosition(int group, int unit) {
        if (groupLeader[group] == unit && groupSize[group] > 1) {
            int follower = unitFollower[unit];
            int x = unitX[unit];
            int y = unitY[unit];
            unitX[unit] = unitX[follower];
            unitY[unit] = unitY[follower];
            unitX[follower] = x;
            unitY[follower] = y;
            unit = follower;
        }
        return unit;
    }

    // Picks the nearest free cell (other than the current target), else the farthest taken one.
    public static final void findNextCell() {
        // A playerUnit of -128 means there is no player unit, so no distances can be measured.
        if (playerUnit == -128) {
            resultX = -1;
            resultY = -1;
            return;
        }
        int playerTileX = toTile(unitX[playerUnit]);
        int playerTileY = toTile(unitY[playerUnit]);
        int nearest = Integer.MAX_VALUE;
        int nearX = -1;
        int nearY = -1;
        int farthest = -1;
        int farX = -1;
        int farY = -1;
        int cell = 32;
        while (--cell >= 0) {
            if (cellState[cell] == -1) {
                continue;
            }
            int tileX = cellX[cell];
            int tileY = cellY[cell];
            int dist = distance(tileX, playerTileX, tileY, playerTileY);
            if (!isCellTaken(tileCenter(tileX), tileCenter(tileY))) {
                if (dist < nearest) {
                    if (tileX == targetTileX && tileY == targetTileY) {
                        // While nearest is still MAX_VALUE, the target cell is remembered. This
                        // way it is returned only if it is the sole free cell.
                        if (nearest == Integer.MAX_VALUE) {
                            nearX = tileX;
                            nearY = tileY;
                        }
                        continue;
                    }
                    nearest = dist;
                    nearX = tileX;
                    nearY = tileY;
                }
                continue;
            }
            if (dist > farthest) {
                farthest = dist;
                farX = tileX;
                farY = tileY;
            }
        }
        if (nearX != -1) {
            resultX = nearX;
            resultY = nearY;
            return;
        }
        if (farX != -1) {
            resultX = farX;
            resultY = farY;
            return;
        }
        resultX = -1;
        resultY = -1;
    }

    public static String objectiveText() {
        return getText(pendingObjective);
    }

    public static void startObjectiveTimer() {
        startTimer(objectiveDone ? 500 : getTimerDuration(), 400);
    }

    public static void completeObjective() {
        int objective = pendingObjective;
        pendingObjective = -1;
        recordObjective(missionIds[missionIndex], objective);
        objectiveDone = true;
        objectiveTime = tick;
        refreshObjectives();
        closeMessage();
    }

    public static boolean hasPendingObjective() {
        if (pendingObjective != -1) {
            return true;
        }
        return false;
    }

    public static final void computeCameraBounds() {
        // The camera centre stays at least half a view away from the edges. On a map smaller than
        // the view the maximum is raised to the minimum, so clamp gets a non-empty range and the
        // camera stays fixed.
        cameraMinX = toWorld(viewWidth + 1) / 2;
        cameraMinY = toWorld(viewHeight + 1) / 2;
        // One tile spans 49152 world units, so this is the map width in world units minus the half
        // view.
        cameraMaxX = mapTilesWide * 49152 - cameraMinX;
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
        cameraMaxY = mapTilesHigh * 49152 - cameraMinY;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
    }

    public static final void centerOnPlayer() {
        int x = unitX[playerUnit];
        int y = unitY[playerUnit];
        moveCamera(x + lookX * 4, y + lookY * 4, true);
        cameraShiftX = 0;
        cameraShiftY = 0;
    }

    public static final void resetCamera() {
        // The camera snaps to the player only when nothing else owns it: no objective message, no
        // running pan, no free look and no pickup animation. Otherwise it stays where it is, but
        // the view bounds are recomputed.
        if (playerUnit >= 0 && pendingObjective == -1 && panStart == -1 && !freeLook && pickupX == -1) {
            moveCamera(unitX[playerUnit], unitY[playerUnit], true);
            return;
        }
        moveCamera(cameraX, cameraY, true);
    }

    public static final void followUnit(int unit) {
        if (isFreeCamera()) {
            moveCamera(cameraX + cameraShiftX, cameraY + cameraShiftY, false);
        } else {
            moveCamera(unitX[unit] + lookX * 4 + cameraShiftX, unitY[unit] + lookY * 4 + cameraShiftY, false);
        }
        updatePan();
        cameraShiftX = 0;
        cameraShiftY = 0;
    }

    public static final void updatePan() {
        // A panStart of -1 means no pan is active.
        if (panStart != -1) {
            int elapsed = tick - panStart;
            // When the pan ends, or when skipAnimation is set, the camera lands on the target. If
            // an event is pending it runs now. A running spell is restarted from this tick instead
            // of running the event. keepPanning holds the pan open when runEventAt asks for that.
            if (skipAnimation || elapsed > panDuration) {
                moveCamera(panToX, panToY, true);
                boolean keepPanning = false;
                if (eventPending) {
                    updateSoftKeys();
                    if (spellCast) {
                        spellStart = tick;
                        spellCast = false;
                    } else {
                        if (spellStart != -1) {
                            spellStart = -1;
                        }
                        keepPanning = runEventAt(missionIds[missionIndex], eventX, eventY);
                    }
                }
                if (skipAnimation) {
                    markDirty(true);
                }
                if (!keepPanning) {
                    panStart = -1;
                    eventPending = false;
                }
                skipAnimation = false;
                return;
            }
            // Until the pan ends, the camera moves proportionally from the start point to the
            // target over panDuration ticks.
            moveCamera(lerp(panFromX, panToX, elapsed, panDuration), lerp(panFromY, panToY, elapsed, panDuration), true);
        }
    }

    public static final void startPan(int start, int duration, int fromX, int fromY, int toX, int toY) {
        panStart = start;
        // The duration has a floor of 5 ticks, so a zero or negative duration cannot divide by
        // zero inside lerp.
        panDuration = max(5, duration);
        panFromX = fromX;
        panFromY = fromY;
        panToX = toX;
        panToY = toY;
    }

    /**
     * Each axis is recomputed only when it changed, unless force is set. The centre is clamped to
     * the camera bounds, and the visible world rectangle is centred on it.
     */
    public static final void moveCamera(int x, int y, boolean force) {
        if (force || x != cameraX) {
            int clamped;
            viewLeft = (clamped = clamp(x, cameraMinX, cameraMaxX)) - (viewWorldWidth >> 1);
            viewRight = viewLeft + viewWorldWidth;
            cameraX = clamped;
            markDirty(false);
        }
        if (force || y != cameraY) {
            int clamped;
            viewTop = (clamped = clamp(y, cameraMinY, cameraMaxY)) - (viewWorldHeight >> 1);
            viewBottom = viewTop + viewWorldHeight;
            cameraY = clamped;
            markDirty(false);
        }
    }

    public static final void updateAim() {
        int player = GameMidlet.playerUnit;
        int turn;
        if ((turn = turnDirectionOf(readKeys(false))) != 0) {
            if (turnMode == 1) {
                // In turn mode 1 the key directions are mirrored.
                turn = -turn;
            }
            // When the turn direction reverses, the aim is snapped to the current facing so that
            // it does not trail from the opposite side.
            if (turn != turnDirection) {
                aimAngle = unitAngle[GameMidlet.playerUnit];
            }
            turnDirection = turn;
            int startTime;
            if (lastPressTime() > turnStartTime) {
                turnStartTime = startTime = pressStartTime();
            } else {
                startTime = turnStartTime;
            }
            // Turning speeds up over the first 600 ms of holding the key.
            int speed = sinScale(90 * min(now() - startTime, 600) / 600, 25);
            // Adding 512 before the modulo keeps the result non-negative when turning past 0.
            setUnitValue(0, player, (512 + unitAngle[player] + turn * speed) % 512);
        }
        boolean narrow = hasUnitFlag(player, 1);
        int angle = unitAngle[GameMidlet.playerUnit];
        if (aimAngle != angle) {
            // The aim catches up with the facing by 20 per call when narrow, by 10 when wide with
            // no target, and not at all when wide with a target. The step is applied in the last
            // turn direction, not along the shortest way round.
            int step = narrow ? 20 : aimTarget == -1 ? 10 : 0;
            if (abs(angle - aimAngle) <= step) {
                aimAngle = angle;
            } else {
                aimAngle = (512 + aimAngle + (turnDirection > 0 ? step : -step)) % 512;
            }
        }
        // This is half of the cone width: 42 narrow or 85 wide, giving 21 or 42 at 512 steps per
        // circle.
        int halfSpread = (narrow ? 42 : 85) >> 1;
        aimLeftX = cosScale(aimAngle - halfSpread, 245760);
        aimLeftY = sinScale(aimAngle - halfSpread, 245760);
        aimRightX = cosScale(aimAngle + halfSpread, 245760);
        aimRightY = sinScale(aimAngle + halfSpread, 245760);
    }

    public static int getMenuColumns() {
        return 2;
    }

    public static String getTipText(int index) {
        return getText(23 + index);
    }

    public static void showHelpDialog() {
        showDialog(2, getText(82), getText(75), true);
    }

    public static void openPauseMenu() {
        setMenuVisible(false);
        changeScreen(menuScreen, 7, true);
        openMenu(0, 1, getText(82), null, false);
        clearInput();
    }

    public static final void drawAim(int offsetX, int offsetY) {
        if (isFreeCamera()) {
            return;
        }
        int player = GameMidlet.playerUnit;
        int x = unitX[player];
        int y = unitY[player];
        Graphics g = graphics;
        int screenX = toScreen(x) - offsetX;
        int screenY = toScreen(y) - offsetY;
        int centerX = screenX;
        int centerY = screenY - 12;
        boolean narrow = hasUnitFlag(player, 1);
        int angle = unitAngle[player];
        int spread = narrow ? 42 : 85;
        drawAimEdge(g, centerX, centerY, narrow, 72, angle - spread / 2);
        drawAimEdge(g, centerX, centerY, narrow, 72, angle + spread / 2);
        // This cycles which of the three dots is lit, changing every 4 ticks.
        int litDot = tick / 4 % 3;
        setPointOnCircle(angle, 72, centerX, centerY);
        int dx = cosScale(angle, 72);
        int dy = sinScale(angle, 72);
        int dot = 3;
        while (--dot >= 0) {
            int step = dot * 2 + 1;
            // The dots sit at 1/16, 3/16 and 5/16 of the offset from the ring point. The frame
            // index maps the angle onto 16 sprite rotations.
            drawSpriteFrame(g, litDot == dot ? 31 : 30, pointX + step * dx / 16, pointY + step * dy / 16, (angle + 16 + 128) * 16 / 512);
        }
        int value;
        int percent;
        int pips;
        // Flag 64 on the player group shows full energy. At 72% or more there are 5 pips. Below
        // that it is percent / 18 + 1, so 50% gives 3 pips. A maxEnergy of 0 would divide by zero.
        if ((percent = (value = hasGroupFlag(playerGroup, 64) ? maxEnergy : energy) * 100 / maxEnergy) >= 72) {
            pips = 5;
        } else {
            pips = percent / 18 + 1;
        }
        // Zero energy shows no pips. A small non-zero energy still shows one.
        if (pips == 1 && value == 0) {
            pips = 0;
        }
        // onEnergyDrop fires only when the pip count falls. Rises are recorded silently.
        if (pips < energyPips) {
            energyPips = pips;
            onEnergyDrop();
        } else if (pips > energyPips) {
            energyPips = pips;
        }
        int color;
        int size;
        if (pips > 3) {
            color = 65535;
            size = 2;
        } else {
            // At 3 pips or fewer, the pips blink between two colours every 2 ticks and are drawn
            // larger.
            color = (tick / 2 & 1) == 0 ? 16733525 : 16768477;
            size = 3;
        }
        drawEnergyArc(g, centerX, centerY, 72, angle, 256, color, pips, size * 1);
    }

    private static void drawAimEdge(Graphics g, int x, int y, boolean narrow, int radius, int angle) {
        setPointOnCircle(angle, radius, x, y);
        int frame = (angle + 16 + 128) * 16 / 512;
        drawSpriteFrame(g, (tick / 5 & 1) == 0 ? 28 : 29, pointX, pointY, frame);
    }

    public static final void setPointOnCircle(int angle, int radius, int x, int y) {
        int dx = cosScale(angle, radius);
        int dy = sinScale(angle, radius);
        pointX = x + dx;
        pointY = y + dy;
    }

    public static final void drawEnergyArc(Graphics g, int x, int y, int radius, int angle, int offset, int color, int count, int size) {
        int pip = count;
        while (--pip >= 0) {
            int pipAngle;
            // The pips are spaced 15 angle steps apart and centred on angle + offset. With count 3
            // the offsets are -15, 0 and +15. Adding 512 keeps the value positive for the modulo.
            int dx = cosScale(pipAngle = (512 + angle + offset + pip * 15 - (count - 1) * 15 / 2) % 512, radius);
            int dy = sinScale(pipAngle, radius);
            int pipX = x + dx;
            int pipY = y + dy;
            // A drop shadow is drawn one pixel down and right, in a fixed semi-transparent colour.
            drawPip(g, pipX + 1, pipY + 1, -1437248171, size);
            drawPip(g, pipX, pipY, color, size);
        }
    }

    public static final void drawPip(Graphics g, int x, int y, int color, int size) {
        int left = x - size / 2;
        int top = y - size / 2;
        // Alpha pulses with the tick counter.
        int argb = color | 85 + abs(sinScale(tick * 20, 136)) << 24;
        // These two overlapping rectangles form a plus-shaped pip with its corners cut off.
        fillRectArgb(g, left + 1, top, size - 1, size + 1, argb);
        fillRectArgb(g, left, top + 1, size + 1, size - 1, argb);
    }

    public static final void resetSpell() {
        spellAvailable = false;
        spellButtonShown = false;
        spellBlocked = false;
        spellTarget = -1;
        spellCast = false;
        spellStart = -1;
        spellUsed = false;
    }

    public static final void castSpell() {
        findTarget(spellTarget);
        // The spell only fires when findTarget resolves the target, meaning resultX is not -1.
        // Otherwise nothing changes.
        if (resultX != -1) {
            playEffectAt((byte) 10, spellX, spellY);
            spellCast = true;
            int tileX = toTile(spellX);
            int tileY = toTile(spellY);
            setTile(tileX, tileY, (byte) 46, true);
            setHighlight(tileX, tileY, 51);
            addEffect(27, spellX, spellY);
            spellButtonShown = false;
            updateSoftKeys();
            swapAction(58, spellTarget);
            spellUsed = true;
        }
    }

    public static final void updateSpell() {
        if (spellStart != -1) {
            int elapsed;
            // The teleport happens exactly 25 ticks after the cast. From 40 ticks on, the action
            // swap is reverted again on every call.
            if ((elapsed = tick - spellStart) == 25) {
                findTarget(spellTarget);
                int x = GameMidlet.resultX;
                int y = GameMidlet.resultY;
                teleportPlayer(x, y);
                refreshView();
                applyAreaEffect(x, y, 2);
                return;
            }
            if (elapsed >= 40) {
                swapAction(spellTarget, 58);
            }
        }
    }

    public static final void drawSpellIcon(Graphics g, int x, int y) {
        // This needs at least 3 charges, the same threshold as the spell button.
        if (charges > 2 && spellAvailable) {
            int count = 3;
            while (--count >= 0) {
                drawSprite(g, 36, x + 12, y + 12);
            }
        }
    }

    public static final void updateSpellButton(boolean allowed) {
        boolean shown;
        if ((shown = allowed && spellAvailable && spellTarget != -1 && charges > 2 && !spellBlocked) != spellButtonShown) {
            spellButtonShown = shown;
            updateSoftKeys();
        }
    }

    public static final void updateBombButton(boolean allowed) {
        boolean shown;
        // The bomb needs at least 2 charges and is hidden while a pickup item is showing.
        if ((shown = allowed && bombAvailable && charges > 1 && pickupItem == -1 && !bombBlocked) != bombButtonShown) {
            bombButtonShown = shown;
            updateSoftKeys();
        }
    }

    public static final void placeBomb() {
        // A new pickup animation is started only when none is running already.
        if (!pickupActive) {
            pickupKind = 1;
            pickupSpawned = false;
            startPickup(64, 58, true);
        }
        playEffectAt((byte) 10, bombX, bombY);
        int tileX = toTile(bombX);
        int tileY = toTile(bombY);
        setTile(tileX, tileY, (byte) 47, true);
        setHighlight(tileX, tileY, 52);
        addEffect(28, bombX, bombY);
        bombButtonShown = false;
        bombPlaced = true;
        startDelay(20);
        updateSoftKeys();
    }

    // Every 50 ticks the turret fires at the player when in range.
    public static final void updateTurret() {
        // This fires every 50th tick. The range is 491520 world units, which is 10 tiles.
        if (tick % 50 == 0) {
            int x = unitX[playerUnit];
            int y = unitY[playerUnit];
            if (isWithin(x, y, turretX, turretY, 491520)) {
                int angle = angleTo(x - turretX, y - turretY);
                byte shot;
                // A negative slot from spawnUnit means no shot was spawned, so no flags are set.
                if ((shot = spawnUnit((byte) 1, (byte) 6, turretX, turretY, (byte) 2, angle)) >= 0) {
                    setGroupFlag(shot, 8192, true, false);
                    setGroupFlag(shot, 65536, true, false);
                }
            }
        }
    }

    public static final void resetTurret() {
        turretX = -1;
        turretY = -1;
        turretLevel = -1;
    }

    public static final void setTurret(int x, int y) {
        GameMidlet.turretX = x;
        GameMidlet.turretY = y;
        // Level 3 is the calm state. Lower levels add wobble in drawTurret and emit smoke.
        turretLevel = 3;
        turretStart = tick;
    }

    public static final void drawTurret(Graphics g, int offsetX, int offsetY) {
        if (turretX != -1 && turretVisible) {
            int elapsed = tick - turretStart;
            drawSprite(g, 65, toScreen(turretX) - offsetX + sinScale(elapsed * (150 + 100 * (3 - turretLevel)), 3 - turretLevel), toScreen(turretY) - offsetY + sinScale(elapsed * 20, 2));
            if (turretLevel != 3 && (elapsed & 3) == 0) {
                // Reseeding from the clock here also affects every other user of the shared random
                // generator.
                Rng.random.setSeed(now());
                int radius = Rng.next() % 196608;
                spawnSmoke(turretX + cosScale(70, radius), turretY + sinScale(50, radius) + 49152);
            }
        }
    }

    public static final void drawPickup(int offsetX, int offsetY) {
        if (pickupX != -1) {
            int duration = pickupRising ? 80 : 50;
            if (skipAnimation) {
                // Skipping puts the start 100 ticks back, past every duration used here, so the
                // next frame finishes the animation.
                pickupStart = tick - 100;
                skipAnimation = false;
            }
            int elapsed;
            // The sound plays once, on the second tick of the animation.
            if ((elapsed = tick - pickupStart) == 2) {
                if (pickupRising) {
                    playRiseSound();
                } else {
                    playDropSound();
                }
            }
            int screenX = toScreen(pickupX) - offsetX;
            int screenY = toScreen(pickupY) - offsetY + 65;
            int lift;
            if (pickupRising) {
                lift = elapsed >= duration ? 0 : easeOut(-screenY, 0, elapsed, duration);
            } else {
                int top = -screenY;
                lift = elapsed >= duration ? top : easeIn(0, top, elapsed, duration);
            }
            int baseX = screenX;
            int baseY = screenY + lift;
            int itemX = baseX + 12 + (pickupRising ? lift : -lift * 2);
            int itemY = baseY - 48 + lift * (pickupRising ? 1 : 2);
            drawSprite(graphics, pickupItem, itemX, itemY);
            if ((pickupKind == 1 || pickupKind == 3) && pickupRising) {
                if (elapsed < 90) {
                    int count = 6 - groupSize[playerGroup];
                    // After tick 81, the follower sprites fall 12 pixels per tick until tick 90.
                    int drop = elapsed > 81 ? (elapsed - 81) * 24 * 2 / 4 : 0;
                    int index = count;
                    while (--index >= 0) {
                        drawSpriteFrame(graphics, drop > 0 ? 40 : 43, baseX + 24 - index * 24 / count + (pickupRising ? lift : 0),
                                drop + (baseY - 48 + lift) - 36 - index * 24 / count, 1 + index % 3);
                    }
                }
                // Followers appear at tick 84 of a rising pickup. The end-of-animation check below
                // spawns them only if that did not happen.
                if (elapsed == 84) {
                    spawnFollowers();
                }
            }
            // The pickup finishes at 1.2 × duration, which is 96 ticks rising and 60 falling.
            if (pickupActive && elapsed >= duration * 6 / 5) {
                if (!pickupSpawned && (pickupKind == 1 || pickupKind == 3)) {
                    spawnFollowers();
                }
                pickupActive = false;
                updateSoftKeys();
                if (pickupKind == 1 || pickupKind == 3) {
                    if (pickupRising) {
                        // Kinds 1 and 3 chain a falling animation after the rising one. Kind 3
                        // passes 1 and the others pass 58.
                        startPickup(pickupItem, pickupKind == 3 ? 1 : 58, false);
                        return;
                    }
                    if (pickupKind == 3) {
                        finishPickup(missionIds[missionIndex], pickupItem, pickupKind);
                    }
                    endPickup();
                    return;
                }
                if (pickupKind == 2) {
                    setTurret(toWorld(itemX + offsetX), toWorld(itemY + offsetY));
                    finishPickup(missionIds[missionIndex], pickupItem, pickupKind);
                    endPickup();
                    return;
                }
                finishPickup(missionIds[missionIndex], pickupItem, pickupKind);
                if (!pickupRising) {
                    endPickup();
                }
            }
        }
    }

    // Fills the player's group up to six units around the player.
    private static void spawnFollowers() {
        int count;
        int index = count = 6 - groupSize[playerGroup];
        while (--index >= 0) {
            int x = unitX[playerUnit];
            int y = unitY[playerUnit];
            if (pickupKind != 3) {
                x += 49152 - index * 49152 / max(2, count - 1);
                y += 98304 - index * 49152 / max(2, count - 1);
            }
            // Headings are spread by 64 per unit, which is an eighth of a turn.
            addUnit((byte) playerGroup, 0, x, y, (index + 1) * 64);
        }
        if (pickupKind == 3) {
            bonusAvailable = false;
        }
        pickupSpawned = true;
    }

    public static final void restartMusic() {
        // When music is off, track 0 is requested instead of the level track.
        if (!isMusicOn()) {
            musicNext = -1;
            playMusic(0);
        } else {
            musicNext = -1;
            playMusic(levelMusic);
        }
        musicQueued = -1;
    }
}
