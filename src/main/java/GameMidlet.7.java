import javax.microedition.midlet.MIDlet;

/**
 * Static game state and the event handlers that script each tile's reactions to layer, phase and
 * menu input.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public static final Object[] objectPool = new Object[20];

    public static int mapCols, mapWidth, mapHeight, frameDelay;
    public static int cameraY2, levelIndex2, cameraY, cameraX2, offsetY2;
    public static int frameTick, tileSize, tileColumn, tileRow, tileCount;
    public static int gravity, jumpHeight, maxHealth, rotation, rotationSpeed;
    public static int fadeTarget2, itemC, itemD, fadeLevel3, stepIndex, activeStep;
    public static int health, activeUnit;
    public static int auxState, auxCounter;
    public static byte difficulty2;
    public static boolean showMap, comboActive, chained, cascading;

    public static int[] facingAngle;
    public static byte[][] chunks;

    public static final Object lock = new Object();
    private static int pendingKey;
    public static final byte[] slotRefCount;
    public static final int[] moveTableA;
    public static final int[] cellIds;
    public static final int[] cellOffsets;
    public static final int[] flags;
    public static final byte[] unitKinds;
    public static final int[] groupIndex;
    public static final int[] groupNext;
    public static final int[] lastSeen;
    public static final int[] angle;
    public static final int[] delayTable;
    public static final int[] cursorX2;
    public static final int[] itemIds;
    public static final int[] healthAnim;

    /**
     * When chained is set and the event matches layer 1 at activeStep, it is handled in the first
     * block, which always returns, so the switch below never sees it.
     */
    public static final void onGameEvent(int tileId, int layerId, int phase) {
        pushHistory(98);
        // Rank 4 is raised only by whichever of flags 0, 1 and 2 is set last. Tile 24 sets flag 1,
        // tile 37 sets flag 2, and tile 6 at phase 18 sets flag 0.
        if (chained && layerId == 1 && phase == activeStep) {
            if (tileId == 24) {
                setFlag(1, true);
                if (isFlagSet2(0) && isFlagSet2(2)) raisePeakRank(4);
            }
            if (tileId == 33) raisePeakRank(3);
            if (tileId == 22) setFlag(8, true);
            if (tileId == 21) setFlag(7, true);
            if (tileId == 37) {
                setFlag(2, true);
                if (isFlagSet2(0) && isFlagSet2(1)) raisePeakRank(4);
            }
            if (tileId == 4) setFlag(4, true);
            if (tileId == 20) { setMoveSpeed(188); return; }
            // Every chained event that is not tile 20 falls through to here and resets the mode.
            setMode(0, -1, -1, -1, -1); return;
        }
        switch (tileId) {
            case 0:
                if (layerId == 1 && phase == 20) { setMoveSpeed(149); return; }
                if (layerId == 1 && phase == 15) {
                    setColorByte(fadeLevel3, (byte) 4); setSelectCount(150);
                    setMode(2, 16, 17, 15, 105); setMoveSpeed(151); return;
                }
                if (layerId == 2) { setMoveSpeed(131); return; }
                if (layerId == 1 && phase == 22) { raisePeakRank(1); setMode(0, -1, -1, -1, -1); return; }
                break;
            case 1:
                if (layerId == 3) { setFlag(10, true); setMode(0, -1, -1, -1, -1); return; }
                break;
            case 2:
                if (layerId == 1 && phase == 35) { setMoveSpeed(157); return; }
                if (layerId == 1 && phase == 16) {
                    raisePeakRank(2); setFlag(3, true); setMode(0, -1, -1, -1, -1); return;
                }
                // Any tile 2 event other than layer 1 phases 35 and 16 ends here, whatever its
                // layer.
                setMoveSpeed(158); return;
            case 3:
                if (layerId == 1) {
                    // Phases 35 and 36 do not return, so they leave by the break below and skip
                    // startLevel2.
                    if (phase == 35) setMoveSpeed(162);
                    if (phase == 36) setMoveSpeed(164);
                    if (phase == 27) {
                        setMode(4, -1, -1, -1, -1); beginAction(50); setMoveSpeed(168); return;
                    }
                    break;
                }
                startLevel2(39); break;
            case 5: setMode(0, -1, -1, -1, -1); return;
            case 6:
                if (phase == 17) { setMoveSpeed(182); return; }
                if (phase == 18) {
                    if (isFlagSet2(2) && isFlagSet2(1)) raisePeakRank(4);
                    setFlag(0, true); setMode(0, -1, -1, -1, -1); return;
                }
                break;
            case 20:
                if (layerId == 1 && phase == 15) {
                    setSelectCount(50);
                    if (isFlagSet2(3)) {
                        setMode(2, 35, 37, 15, 107); beginAction(30); playMove(58, 45);
                    } else {
                        setMode(2, 35, 38, 15, 107); playMove(58, 45);
                    }
                }
                if (layerId == 1 && phase == 45) setMoveSpeed(186);
                if (layerId == 2) { setMoveSpeed(185); setMode(1, 45, -1, -1, -1); beginAction(30); return; }
                break;
            case 21:
                if (layerId == 1 && phase == 15) setMoveSpeed(194);
                if (layerId == 4) setMoveSpeed(198);
                if (layerId == 3) { startLevel2(16); return; }
                break;
            case 22:
                if (layerId == 1 && phase == 20) setMoveSpeed(205);
                if (layerId == 1 && phase == 17) { setMode(1, 19, -1, -1, -1); beginAction(100); lookupTileDefault(17, 23); setMoveSpeed(206); }
                if (layerId == 1 && phase == 19) { startLevel2(21); lookupTileDefault(19, 23); return; }
                break;
            case 23:
                if (phase == 16) setMoveSpeed(211);
                if (phase == 15) { setMode(1, 16, -1, -1, -1); beginAction(100); setMoveSpeed(210); return; }
                break;
            case 24:
                if (layerId == 1) {
                    // The phase is remembered so that the later layer 2 event knows which step to
                    // advance from.
                    stepIndex = phase;
                    int ma, mb;
                    switch (stepIndex) {
                        case 15: ma = 35; mb = 35; break;
                        case 16: ma = 36; mb = 36; break;
                        case 17: ma = 37; mb = 38; break;
                        case 18: ma = 39; mb = 40; break;
                        // Phases not listed fall back to the range 35 to 41.
                        default: ma = 35; mb = 41; break;
                    }
                    setMode(2, ma, mb, phase, 108); beginAction(15);
                    if (!isFlagSet2(2)) setSelectCount(50);
                    setMoveSpeed(214);
                }
                if (layerId == 2) {
                    // Steps advance one at a time up to 18. From 18 on, only the closing speed is
                    // set.
                    if (stepIndex < 18) { setMode(1, stepIndex + 1, -1, -1, -1); beginAction(100); setMoveSpeed(215); return; }
                    setMoveSpeed(216); return;
                }
                break;
            case 25: setMode(0, -1, -1, -1, -1); return;
            case 26:
                if (phase == 17) { setMode(1, 18, -1, -1, -1); beginAction(150); setMoveSpeed(223); }
                if (phase == 18) { setMode(0, -1, -1, -1, -1); return; }
                break;
            case 27:
                // Phases 15 to 17 each mark one colour slot and advance the phase by one. Phase 18
                // adds the two target sprites, and phase 19 ends the sequence.
                if (phase < 18) {
                    if (phase == 15) setColorByte(fadeLevel3, (byte) 4);
                    if (phase == 16) setColorByte(fadeTarget2, (byte) 4);
                    if (phase == 17) setColorByte(itemC, (byte) 4);
                    setMode(1, phase + 1, -1, -1, -1); beginAction(75); setMoveSpeed(227);
                } else if (phase == 18) {
                    setMode(1, phase + 1, -1, -1, -1); beginAction(75); playMove(58, 19); addSpriteAtTarget(40); addSpriteAtTarget(41);
                } else if (phase == 19) { setMode(0, -1, -1, -1, -1); }
                // This runs after the setMode above, so the tracked range starts only once the
                // first step is already queued.
                if (phase == 15) { trackRange(35, 39); return; }
                break;
            case 30:
                if (layerId == 1) { setMode(3, -1, -1, -1, -1); beginAction(70); setMoveSpeed(230); }
                if (layerId == 3) { setMoveSpeed(232); return; }
                break;
            case 31:
                if (layerId == 1) {
                    // Both branches set the same speed. Only comboActive differs, and it turns
                    // true once the unit's slot count reaches 6.
                    if (slotRefCount[activeUnit] < 6) setMoveSpeed(235);
                    else { comboActive = true; setMoveSpeed(235); }
                }
                if (layerId == 2) {
                    if (phase == 35) {
                        if (showMap) { setMode(2, 36, 36, 16, 109); beginAction(20); stopTracking(); return; }
                        setMoveSpeed(238); return;
                    }
                    if (phase == 36) { setMoveSpeed(237); return; }
                    setMoveSpeed(239); return;
                }
                break;
            case 32:
                if (phase == 15) { setMode(1, 16, -1, -1, -1); setMoveSpeed(242); }
                if (phase == 16) { setMode(0, -1, -1, -1, -1); return; }
                break;
            case 33:
                if (layerId == 1 && phase == 15) {
                    setSelectCount(75); setMode(2, 35, 36, 15, 110); beginAction(30); setMoveSpeed(248);
                }
                if (layerId == 2) { setMoveSpeed(249); return; }
                break;
            case 34:
                if (layerId == 1) {
                    if (phase == 35) { setMode(2, 15, 19, 35, 107); beginAction(30); playMove(58, 15); return; }
                    setMode(0, -1, -1, -1, -1); return;
                } else {
                    setMode(1, 38, -1, -1, -1); beginAction(150); setMoveSpeed(254); return;
                }
            case 35:
                if (phase == 35) { setMoveSpeed(258); return; }
                setMoveSpeed(261); return;
            case 36:
                if (layerId == 3) { setMoveSpeed(265); return; }
                break;
            case 37:
                // Phase 37 never enters this block, because the condition is phase < 37, so that
                // itemC line cannot run.
                if (phase < 37) {
                    if (phase == 35) setColorByte(fadeLevel3, (byte) 4);
                    if (phase == 36) setColorByte(fadeTarget2, (byte) 4);
                    if (phase == 37) setColorByte(itemC, (byte) 4);
                    setMoveSpeed(269); return;
                }
                setMoveSpeed(270); return;
            default:
                break;
        }
    }

    public static final void onSecondaryEvent(int tileId, int layerId, int phase) {
        // This check runs before the switch, so in chained mode layer 64 always gets speed 271,
        // whatever the tile.
        if (chained && layerId == 64) { setMoveSpeed(271); return; }
        switch (tileId) {
            case 0:
                if (phase == 3) { setMoveSpeed(133); return; }
                playMove(22, 58); break;
            case 2: case 6:
                if (layerId == 64) { setMoveSpeed(271); return; }
                break;
            case 3: break;
            case 4:
                if (phase == 3) { setMoveSpeed(169); return; }
                break;
            case 20:
                if (phase == 3) { setMoveSpeed(183); return; }
                break;
            case 22: break;
            case 30:
                if (phase == 3) { playMove(58, 15); return; }
                break;
            case 31:
                if (phase == 1) {
                    if (!comboActive) { setMoveSpeed(236); return; }
                    break;
                }
                break;
            case 32:
                setMoveSpeed(240); break;
            case 34:
                if (phase == 3) { setMode(1, 35, -1, -1, -1); beginAction(150); setMoveSpeed(251); return; }
                break;
            case 36:
                setMoveSpeed(264); return;
            case 37:
                setMoveSpeed(266); return;
            default:
                break;
        }
    }

    public static final void onMenuKey(int tileId, int phase) {
        // When yes is true, the slot for this phase is removed after the switch. Cases that remove
        // their own slot kinds clear it so the removal is not done twice.
        boolean yes = true;
        switch (tileId) {
            case 0:
                if (phase == 20) pushMessage(137);
                if (phase == 21) pushMessage(136);
                if (phase == 23) pushMessage(139);
                if (phase == 1) {
                    pushMessage(135);
                    if (getRank() >= 1) pushMessage(138);
                }
                break;
            case 1:
                if (phase == 1) pushMessage(138);
                // These three phases share one slot group. All three kinds are removed together,
                // and the final removal is skipped.
                if (phase == 15 || phase == 16 || phase == 17) {
                    yes = false;
                    removeSlotKind(15); removeSlotKind(16); removeSlotKind(17);
                    pushMessage(140);
                }
                break;
            case 4:
                if (phase == 36) { setAbort(true); setMoveSpeed(170); }
                if (phase == 30 && !isFlagSet2(12)) { pushMessage(148); setFlag(12, true); }
                break;
            case 6:
                if (phase == 35 || phase == 36 || phase == 37) {
                    // Each colour phase counts once. The third one turns on comboActive, which the
                    // phase 27 check below depends on.
                    stepIndex++;
                    if (phase == 35) setColorByte(fadeLevel3, (byte) 4);
                    if (phase == 36) setColorByte(fadeTarget2, (byte) 4);
                    if (phase == 37) setColorByte(itemC, (byte) 4);
                    if (stepIndex == 3) { comboActive = true; setMoveSpeed(179); } else { setMoveSpeed(178); }
                }
                if (phase == 27) {
                    if (comboActive) { playMove(58, 16); } else setMoveSpeed(181);
                }
                break;
            case 21:
                // This only counts while comboActive is set. Once four colours are cleared, the
                // handler aborts instead of setting a speed.
                if (phase >= 35 && phase <= 38 && comboActive) {
                    stepIndex++; untrack(phase);
                    if (phase == 35) setColorByte(fadeLevel3, (byte) 0);
                    if (phase == 36) setColorByte(fadeTarget2, (byte) 0);
                    if (phase == 37) setColorByte(itemC, (byte) 0);
                    if (phase == 38) setColorByte(itemD, (byte) 0);
                    if (stepIndex < 4) setMoveSpeed(197); else setAbort(true);
                } else yes = comboActive;
                break;
            case 22:
                if (phase == 15) { setMoveSpeed(201); removeSlotKind(16); }
                else if (phase == 39) pushMessage(144);
                else { setMoveSpeed(202); removeSlotKind(15); }
                break;
            case 26:
                if (phase == 16) { setMode(1, 18, -1, -1, -1); beginAction(150); setMoveSpeed(221); comboActive = true; }
                break;
            case 27:
                // Either of the two sprites added by tile 27's phase 18 removes both of them and
                // starts the cascade with a 2000 delay.
                if (phase == 40 || phase == 41) {
                    setFrameDelay(2000); cascading = true; playMove(58, 17);
                    removeSlotKind(40); removeSlotKind(41); yes = false;
                }
                break;
            case 30:
                if (phase == 35) setAbort(true);
                if (phase == 36) playMove(58, 28);
                break;
            case 33:
                if (phase == 37) pushMessage(146);
                break;
            case 34:
                if (phase == 36) setMoveSpeed(252);
                break;
            case 35:
                if (phase == 30) {
                    if (!isFlagSet2(12)) { pushMessage(148); setFlag(12, true); }
                    setMoveSpeed(256);
                }
                break;
            default:
                break;
        }
        if (yes) removeSlotKind(phase);
    }

    /**
     * Converts pixels to fixed point at 2048 units per pixel, so 24 px gives 49152. The product
     * overflows int for inputs above 43690, before the division runs.
     */
    public static final int toFixed(int row) { return row * 49152 / 24; }
    /**
     * Inverse of toFixed, truncating toward zero. For example, 49152 gives 24 and 2047 gives 0.
     */
    public static final int fromFixed(int col) { return col * 24 / 49152; }

    public static final void layoutScreen2() {
        // The map is centred in a 238 by 276 area, with the vertical area starting at 22. For
        // example, a width of 5 tiles is 120 px, which gives an x offset of 1 + 59 = 60 and a
        // column span of 120. Larger maps are clamped to the full area.
        int w = mapWidth * 24;
        if (w < 238) { tileSize = 1 + (238 - w) / 2; tileColumn = w; }
        else { tileSize = 1; tileColumn = 238; }
        int h = mapHeight * 24;
        if (h < 276) { tileRow = 22 + (276 - h) / 2; tileCount = h; }
        else { tileRow = 22; tileCount = 276; }
        // The visible spans are stored in fixed point for comparison with other fixed-point
        // coordinates.
        rotation = toFixed(tileColumn);
        rotationSpeed = toFixed(tileCount);
    }

    public static final void setPendingAction(int gravityValue, int jumpValue, int healthValue) {
        // The current frameTick is stored in health as the time the action was set, which
        // flushPendingAction reads back.
        gravity = gravityValue; jumpHeight = jumpValue; health = frameTick; maxHealth = healthValue;
    }

    // Runs the queued action two frames after it was set.
    public static final void flushPendingAction() {
        // The test is for exactly 2, so if the tick advances past that frame without this call,
        // the action never fires. Setting health to -1 stops it from repeating, and maxHealth is
        // truncated to a byte here.
        if (frameTick - health == 2) { applyAction(gravity, jumpHeight, (byte) maxHealth, true); health = -1; }
    }
}
