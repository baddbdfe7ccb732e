import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static final Object lock = new Object();
    public static int scrollX;
    private static int pendingKey;
    public static final Object[] objectPool = new Object[20];
    public static final String[] strings = new String[385];
    public static DataInputStream input;
    public static int eventCount;
    private static byte[][] spanRecords;
    public static byte[][] chunks;
    public static byte[][] bitmaps;
    public static short[] shortTable;
    public static int levelIndex2;
    public static int cameraY;
    public static int lastIndex;
    public static int animTick;
    public static int animFrame;
    public static final int[] moveTableA;
    public static final int[] facingAngle;
    public static final int[] cellIds;
    public static final int[] cellOffsets;
    public static final int[] groupIndex;
    public static final int[] animFrames;
    public static final int[] delayTable;
    public static final int[] itemIds;
    public static boolean engaged;
    public static boolean hasBonus;
    public static boolean skipTurn;
    public static boolean exitRequested;
    public static int turnCount;
    public static byte difficulty2;
    public static int combo;
    public static String statusText;
    public static int animFrame3;
    public static int hoverIndex2;
    public static int frameTick;
    public static int stepIndex;
    public static boolean comboActive;
    public static boolean chained;
    public static int activeStep;
    public static boolean cascading;
    public static int cascadeLevel;
    public static int lastKey2;

    /**
     * Reacts to a move from n2 to n3 in context n. Only the cascading branch of case 27 returns
     * true; every other path returns false, including an unknown n.
     */
    public static final boolean checkMove(int n, int n2, int n3) {
        // While a chain is active, a move whose destination equals activeStep is taken over by
        // startSequence(64, activeStep); every other mapping below is skipped for that call.
        if (GameMidlet.chained && n3 == activeStep) {
            GameMidlet.startSequence(64, activeStep);
            return false;
        }
        switch (n) {
            case 0: {
                if (n2 == 63 && n3 == 58) {
                    GameMidlet.setMoveSpeed(133);
                    return false;
                }
                if (n2 == 58 && n3 == 15) {
                    GameMidlet.setMoveSpeed(150);
                    return false;
                }
                if (n2 == 15 && n3 == 58) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.setMoveSpeed(134);
                    return false;
                }
                if (n2 == 22 && n3 == 58) {
                    GameMidlet.setMoveSpeed(132);
                    return false;
                }
                if (n2 != 58 || n3 != 22) return false;
                GameMidlet.startSequence(64, 22);
                return false;
            }
            case 1: {
                if (!GameMidlet.isFlagSet2(10)) {
                    GameMidlet.setMoveSpeed(152);
                    return false;
                }
                GameMidlet.setMode(3, -1, -1, -1, -1);
                GameMidlet.beginAction(60);
                return false;
            }
            case 2: {
                if (n2 == 59 && n3 == 35) {
                    GameMidlet.setMoveSpeed(153);
                }
                if (n2 == 35 && n3 == 14) {
                    GameMidlet.setMoveSpeed(154);
                }
                if (n2 == 14 && n3 == 17) {
                    GameMidlet.setMoveSpeed(155);
                }
                if (n2 == 17 && n3 == 18) {
                    GameMidlet.setMoveSpeed(156);
                }
                if ((n2 == 18 || n2 == 28) && n3 == 58) {
                    GameMidlet.beginAction(75);
                }
                if (n3 == 16) {
                    GameMidlet.startSequence(64, 16);
                }
                if (n3 == 58 && n2 == 16) {
                    GameMidlet.beginAction(150);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 3: {
                if (n3 == 38) {
                    GameMidlet.setMoveSpeed(160);
                }
                if (n3 == 35 && n2 == 38) {
                    GameMidlet.setMoveSpeed(161);
                }
                if (n3 == 36) {
                    GameMidlet.setMoveSpeed(163);
                }
                if (n3 == 27) {
                    GameMidlet.setMoveSpeed(167);
                }
                if (n3 != 58 || n2 != 38) return false;
                GameMidlet.setAbort(true);
                return false;
            }
            case 4: {
                if (n3 != 58 || n2 != 37) return false;
                GameMidlet.trackRange(38, 39);
                GameMidlet.setMoveSpeed(171);
                return false;
            }
            case 5: {
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(172);
                }
                if (n3 == 16) {
                    GameMidlet.setMoveSpeed(173);
                }
                if (n3 != 58) return false;
                GameMidlet.beginAction(75);
                return false;
            }
            case 6: {
                if (n3 == 17) {
                    GameMidlet.setMoveSpeed(174);
                } else if (n3 == 16) {
                    GameMidlet.setMoveSpeed(175);
                } else if (n3 == 37 && n2 == 16) {
                    GameMidlet.setMoveSpeed(176);
                } else if (n3 == 27) {
                    if (n2 == 37) {
                        GameMidlet.setMoveSpeed(177);
                    } else {
                        GameMidlet.setMoveSpeed(180);
                    }
                } else if (n3 != 58 && n3 == 18) {
                    GameMidlet.startSequence(64, 18);
                }
                // These checks sit outside the else-if chain above, so they run even when an
                // earlier branch matched.
                if (n3 == 58 && n2 == 18) {
                    GameMidlet.beginAction(100);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 20: {
                if (n3 == 45) {
                    GameMidlet.setMoveSpeed(184);
                }
                if (n3 == 58 && n2 == activeStep) {
                    GameMidlet.lookupTileDefault(39, 70);
                } else if (n3 == 58 && n2 != 62) {
                    GameMidlet.beginAction(30);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 21: {
                if ((n2 == 62 || n2 == 28) && n3 == 58) {
                    GameMidlet.beginAction(150);
                }
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(193);
                }
                if (n3 == 38) {
                    GameMidlet.setMoveSpeed(195);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 22: {
                if (n3 == 17) {
                    GameMidlet.setMoveSpeed(200);
                }
                if (n3 == 14) {
                    GameMidlet.startSequence(65, 14);
                }
                if (n3 == 20) {
                    GameMidlet.setMoveSpeed(203);
                }
                if (n3 != 19 || n2 != 58) return false;
                GameMidlet.setMoveSpeed(207);
                return false;
            }
            case 23: {
                if (n3 == 16) {
                    GameMidlet.setMoveSpeed(208);
                }
                if (n3 != 15) return false;
                GameMidlet.setMoveSpeed(209);
                return false;
            }
            case 24: {
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(212);
                    return false;
                }
                // Destinations 16 through 18 all map to 213; anything outside 15..18 does nothing.
                if (n3 < 16) return false;
                if (n3 > 18) return false;
                GameMidlet.setMoveSpeed(213);
                return false;
            }
            case 25: {
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(217);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 26: {
                if (n3 == 17) {
                    GameMidlet.setMoveSpeed(218);
                }
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(219);
                }
                if (n3 == 16) {
                    GameMidlet.setMoveSpeed(220);
                }
                if (n3 != 18) return false;
                if (comboActive) {
                    GameMidlet.setMoveSpeed(222);
                    return false;
                }
                GameMidlet.setMoveSpeed(224);
                return false;
            }
            case 27: {
                // Cascade loop: 58→17→16→15→18, then 18→24→23→22→24… Each step after 18 lasts 20 -
                // 2 * cascadeLevel ticks, so the steps shorten as cascadeLevel rises.
                if (cascading) {
                    if (n2 == 58 && n3 == 17) {
                        // Resetting here makes each cascade start fresh at level 0. Without it,
                        // durations from an earlier run would carry over and could reach zero or
                        // go negative.
                        cascadeLevel = 0;
                        GameMidlet.animateSwap(17, (byte)0, (byte)4, 16, 0, 6);
                        return true;
                    }
                    if (n2 == 17 && n3 == 16) {
                        GameMidlet.animateSwap(16, (byte)0, (byte)4, 15, 0, 6);
                        return true;
                    }
                    if (n2 == 16 && n3 == 15) {
                        GameMidlet.animateSwap(15, (byte)0, (byte)4, 18, 0, 6);
                        return true;
                    }
                    if (n2 == 15 && n3 == 18) {
                        // Duration shrinks by 2 per level. At cascadeLevel 0 it is 20 ticks, at
                        // level 3 it is 14 ticks.
                        GameMidlet.animateSwap(18, (byte)0, (byte)4, 24, 0, 20 - 2 * cascadeLevel);
                        return true;
                    }
                    if (n3 == 24) {
                        GameMidlet.beginAnimation(24, 23, 0, 20 - 2 * cascadeLevel);
                        return true;
                    }
                    if (n3 == 23) {
                        GameMidlet.beginAnimation(23, 22, 0, 20 - 2 * cascadeLevel);
                        // The level rises on 23 and on 22 only, so one 24→23→22 pass adds 2 to
                        // cascadeLevel.
                        ++cascadeLevel;
                        return true;
                    }
                    if (n3 == 22) {
                        // Once cascadeLevel reaches 4, the loop stops: it returns to 58 with a
                        // 6-tick step and clears all slots. That takes two full passes after
                        // cascadeLevel was reset to 0 on 58→17.
                        if (cascadeLevel >= 4) {
                            GameMidlet.beginAnimation(22, 58, 2, 6);
                            GameMidlet.clearAllSlots();
                            return true;
                        }
                        GameMidlet.beginAnimation(22, 24, 0, 20 - 2 * cascadeLevel);
                        ++cascadeLevel;
                        return true;
                    }
                    if (n2 == 22 && n3 == 58) {
                        GameMidlet.setMode(0, -1, -1, -1, -1);
                    }
                    return false;
                }
                if (n3 == 58 && n2 == 63) {
                    GameMidlet.setMoveSpeed(225);
                }
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(226);
                }
                if (n3 != 19 || n2 != 58) return false;
                GameMidlet.setMoveSpeed(228);
                return false;
            }
            case 30: {
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(229);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(231);
                // Message 143 and flag 6 are set only once, and only while the rank is at least 2.
                // After flag 6 is set, this path just sets 231.
                if (GameMidlet.isFlagSet2(6) || GameMidlet.getRank() < 2) return false;
                GameMidlet.pushMessage(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 31: {
                if (n2 == 62) {
                    GameMidlet.setMoveSpeed(233);
                }
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(234);
                return false;
            }
            case 32: {
                if (n3 == 15 && n2 == 58) {
                    GameMidlet.setMoveSpeed(241);
                }
                if (n3 != 16) return false;
                GameMidlet.setMoveSpeed(245);
                return false;
            }
            case 33: {
                if (n3 == 17) {
                    GameMidlet.setMoveSpeed(246);
                }
                if (n3 != 15) return false;
                GameMidlet.setMoveSpeed(247);
                return false;
            }
            case 34: {
                if (n3 == 15) {
                    GameMidlet.setMoveSpeed(253);
                }
                if (n3 != 38) return false;
                GameMidlet.setMoveSpeed(255);
                return false;
            }
            case 35: {
                if (n3 == 35 && n2 == 58) {
                    GameMidlet.setMoveSpeed(257);
                }
                if (n3 == 38) {
                    GameMidlet.setMoveSpeed(259);
                }
                if (n3 != 15) return false;
                GameMidlet.setMoveSpeed(260);
                return false;
            }
            case 36: {
                if (n3 != 28) return false;
                GameMidlet.setMoveSpeed(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 37: {
                if (n3 == 35) {
                    GameMidlet.setMoveSpeed(267);
                    return false;
                }
                // Destinations 36 and 37 both fall through to 268.
                if (n3 != 36) {
                    if (n3 != 37) return false;
                }
                GameMidlet.setMoveSpeed(268);
                return false;
            }
        }
        return false;
    }

    /**
     * Throttle: flushPending runs at most once per 20 frameTick units. A lastKey2 of -1 means it
     * has never run, so the first call always flushes.
     */
    private static void refreshIfDue() {
        if (lastKey2 != -1 && frameTick - lastKey2 < 20) return;
        GameMidlet.flushPending();
        lastKey2 = frameTick;
    }

    /**
     * Order matters: locateTile is bracketed true then false around the area fill, and both
     * release calls use the animTick/animFrame position before the move animation starts.
     */
    public static final void animateSwap(int targetSlot, byte sourceSet, byte sourceCell, int moveSlot, int defaultArg, int durationTicks) {
        GameMidlet.locateTile(targetSlot, true);
        GameMidlet.fillRandomArea(defaultArg, animTick, animFrame);
        GameMidlet.locateTile(targetSlot, false);
        GameMidlet.releasePair(animTick, animFrame, sourceSet);
        GameMidlet.releasePair(animTick, animFrame, sourceCell);
        GameMidlet.animateMove(targetSlot, moveSlot, durationTicks);
    }

    /**
     * Same as animateSwap but without the release steps or the second locateTile call.
     */
    public static final void beginAnimation(int targetSlot, int moveSlot, int defaultArg, int durationTicks) {
        GameMidlet.locateTile(targetSlot, true);
        GameMidlet.fillRandomArea(defaultArg, animTick, animFrame);
        GameMidlet.animateMove(targetSlot, moveSlot, durationTicks);
    }

    /**
     * Fills the square cx ± radius by cy ± radius. With radius 0 only the centre cell is touched,
     * and it always moves. Otherwise each cell moves with a 1-in-2 chance; for example, radius 1
     * covers 9 cells and about half of them move.
     */
    public static final void fillRandomArea(int radius, int cx, int cy) {
        // The seed is reset from the current time on every call, so the pattern differs from one
        // call to the next.
        Clock.SeededRandom.setSeed(System.currentTimeMillis());
        refreshIfDue();
        for (int x = cx - radius; x <= cx + radius; ++x) {
            for (int y = cy - radius; y <= cy + radius; ++y) {
                if (radius == 0 || GameMidlet.randomBelow(2) == 0) {
                    GameMidlet.moveBetweenCells(x, y);
                }
            }
        }
    }

    /**
     * Runs the effect of message n2 in context n. Unlike checkMove, most cases test every value in
     * sequence instead of returning after the first match.
     */
    public static final void applyOpcode(int n, int n2) {
        // While chained, message 271 always returns from activeStep to 58, whatever n is. So the
        // 271 handlers in cases 2, 6 and 22 run only when chained is false.
        if (GameMidlet.chained && n2 == 271) {
            GameMidlet.playMove(activeStep, 58);
            return;
        }
        switch (n) {
            case 0: {
                if (n2 == 133) return;
                if (n2 == 149) {
                    GameMidlet.playMove(58, 15);
                    return;
                }
                if (n2 == 150) {
                    GameMidlet.playMove(15, 58);
                    return;
                }
                if (n2 == 134) {
                    GameMidlet.beginAction(100);
                    return;
                }
                if (n2 == 151) {
                    GameMidlet.beginAction(30);
                    return;
                }
                if (n2 == 131) {
                    GameMidlet.setMode(1, 22, -1, -1, -1);
                    GameMidlet.playMove(58, 22);
                    return;
                }
                if (n2 == 132) {
                    GameMidlet.setMode(1, 22, -1, -1, -1);
                    GameMidlet.beginAction(45);
                    return;
                }
                if (n2 != 152) return;
                GameMidlet.setMode(3, -1, -1, -1, -1);
                GameMidlet.beginAction(60);
                return;
            }
            case 1: {
                if (n2 == 152) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(60);
                    return;
                }
                return;
            }
            case 2: {
                if (n2 == 153) {
                    GameMidlet.playMove(35, 14);
                }
                if (n2 == 154) {
                    GameMidlet.playMove(14, 17);
                }
                if (n2 == 155) {
                    GameMidlet.playMove(17, 18);
                }
                if (n2 == 156) {
                    // The detour through 28 happens only while flag 6 is clear and the rank is at
                    // least 2, the same condition under which message 143 is raised elsewhere.
                    if (!GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(18, 28);
                    } else {
                        GameMidlet.playMove(18, 58);
                    }
                }
                if (n2 == 157) {
                    GameMidlet.setMode(2, 36, 38, 35, 106);
                    GameMidlet.beginAction(40);
                }
                if (n2 == 158) {
                    GameMidlet.playMove(58, 16);
                }
                if (n2 == 271) {
                    GameMidlet.setMode(1, 16, -1, -1, -1);
                    GameMidlet.playMove(16, 58);
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 3: {
                if (n2 == 159) {
                    GameMidlet.playMove(58, 38);
                    GameMidlet.setMode(1, 35, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (n2 == 160) {
                    GameMidlet.playMove(38, 35);
                }
                if (n2 == 161) {
                    GameMidlet.playMove(35, 58);
                }
                if (n2 == 162) {
                    GameMidlet.playMove(58, 36);
                    GameMidlet.setMode(1, 36, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (n2 == 163) {
                    GameMidlet.playMove(36, 58);
                }
                if (n2 == 164) {
                    GameMidlet.setMoveSpeed(165);
                    GameMidlet.setMode(1, 27, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (n2 == 165) {
                    GameMidlet.setMoveSpeed(166);
                }
                if (n2 == 166) {
                    GameMidlet.setSpawnType(38);
                    GameMidlet.holdAttack();
                    GameMidlet.resumeGame3();
                    // skipTurn stays set until message 168 clears it in this same case.
                    skipTurn = true;
                    GameMidlet.playMove(58, 27);
                }
                if (n2 == 167) {
                    GameMidlet.playMove(27, 58);
                }
                if (n2 != 168) return;
                skipTurn = false;
                return;
            }
            case 4: {
                if (n2 != 170) return;
                startLevel2(37);
                return;
            }
            case 5: {
                if (n2 == 172) {
                    GameMidlet.playMove(15, 16);
                }
                if (n2 != 173) return;
                GameMidlet.playMove(16, 58);
                return;
            }
            case 6: {
                if (n2 == 179) {
                    GameMidlet.setSpawnType(16);
                    GameMidlet.holdAttack();
                    GameMidlet.playMove(58, 27);
                    return;
                }
                if (n2 == 180) {
                    GameMidlet.playMove(27, 58);
                    return;
                }
                if (n2 == 174) {
                    GameMidlet.playMove(17, 16);
                    return;
                }
                if (n2 == 175) {
                    GameMidlet.playMove(16, 37);
                    return;
                }
                if (n2 == 176) {
                    GameMidlet.playMove(37, 27);
                    return;
                }
                // This repeats the 176 test above, which has already returned, so this branch is
                // never reached.
                if (n2 == 176) {
                    GameMidlet.playMove(35, 27);
                    return;
                }
                if (n2 == 177) {
                    if (GameMidlet.isFlagSet2(1) && !GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(27, 28);
                        return;
                    }
                    GameMidlet.playMove(27, 58);
                    return;
                }
                if (n2 == 182) {
                    GameMidlet.setMode(1, 18, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    GameMidlet.playMove(58, 18);
                    return;
                }
                if (n2 == 271) {
                    GameMidlet.playMove(18, 58);
                    return;
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 20: {
                if (n2 == 183) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    if (!GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(58, 28);
                    }
                }
                if (n2 == 186) {
                    GameMidlet.setMoveSpeed(187);
                }
                if (n2 == 187) {
                    startLevel2(37);
                }
                if (n2 == 184) {
                    GameMidlet.playMove(45, 58);
                }
                if (n2 == 188) {
                    GameMidlet.setMoveSpeed(189);
                }
                if (n2 == 189) {
                    GameMidlet.setMoveSpeed(190);
                }
                if (n2 == 190) {
                    GameMidlet.setMoveSpeed(191);
                }
                if (n2 == 191) {
                    GameMidlet.setMoveSpeed(192);
                }
                if (n2 == 192) {
                    GameMidlet.raisePeakRank(2);
                    GameMidlet.setMode(0, -1, -1, -1, -1);
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 21: {
                if (n2 == 193) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 194) {
                    GameMidlet.setMode(4, -1, -1, -1, -1);
                    GameMidlet.beginAction(75);
                    GameMidlet.playMove(58, 38);
                }
                if (n2 == 195) {
                    GameMidlet.setMoveSpeed(196);
                }
                if (n2 == 196) {
                    GameMidlet.playMove(38, 58);
                    GameMidlet.trackRange(35, 38);
                    // comboActive changes the later outcome in context 26 (222 instead of 224) and
                    // blocks the 38→15 path of message 259.
                    comboActive = true;
                    GameMidlet.pushMessage(199);
                }
                if (n2 == 198) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(250);
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 22: {
                if (n2 == 200) {
                    GameMidlet.playMove(17, 58);
                }
                if (n2 == 201 || n2 == 202) {
                    GameMidlet.setMode(1, 20, -1, -1, -1);
                    GameMidlet.beginAction(250);
                    GameMidlet.playMove(58, 20);
                }
                if (n2 == 203) {
                    GameMidlet.playMove(20, 58);
                }
                if (n2 == 206) {
                    GameMidlet.playMove(58, 19);
                }
                if (n2 == 207) {
                    GameMidlet.playMove(19, 58);
                }
                if (n2 == 271) {
                    GameMidlet.setMode(1, 21, -1, -1, -1);
                    GameMidlet.playMove(16, 58);
                }
                if (n2 != 205) return;
                GameMidlet.setMode(1, 17, -1, -1, -1);
                GameMidlet.beginAction(250);
                return;
            }
            case 23: {
                if (n2 == 208) {
                    GameMidlet.playMove(16, 15);
                }
                if (n2 == 209) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 != 211) return;
                GameMidlet.setMode(0, -1, -1, -1, -1);
                return;
            }
            case 24: {
                if (n2 == 212) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 215) {
                    // The destination is computed from stepIndex as stepIndex + 1; message 213
                    // returns from that same cell, so stepIndex must not change in between.
                    GameMidlet.playMove(58, stepIndex + 1);
                }
                if (n2 == 216) {
                    GameMidlet.startLevel2(19);
                }
                if (n2 != 213) return;
                GameMidlet.playMove(stepIndex + 1, 58);
                return;
            }
            case 25: {
                if (n2 == 217) {
                    if (!GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(15, 28);
                    } else {
                        GameMidlet.playMove(15, 58);
                    }
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 26: {
                if (n2 == 218) {
                    GameMidlet.playMove(17, 15);
                }
                if (n2 == 219) {
                    GameMidlet.playMove(15, 16);
                }
                if (n2 == 220) {
                    GameMidlet.playMove(16, 58);
                }
                if (n2 == 221 || n2 == 223) {
                    GameMidlet.playMove(58, 18);
                }
                if (n2 == 222 || n2 == 224) {
                    GameMidlet.playMove(18, 58);
                }
                // Falls through: case 26 also runs the checks of case 27.
            }
            case 27: {
                if (n2 == 225) {
                    GameMidlet.playMove(58, 15);
                }
                if (n2 == 226) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 != 228) return;
                GameMidlet.playMove(19, 58);
                return;
            }
            case 30: {
                if (n2 == 229) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 231) {
                    GameMidlet.playMove(28, 58);
                }
                if (n2 != 232) return;
                startLevel2(16);
                return;
            }
            case 31: {
                if (n2 == 233) {
                    GameMidlet.playMove(58, 28);
                }
                if (n2 == 234) {
                    GameMidlet.playMove(28, 58);
                }
                if (n2 == 235) {
                    exitRequested = false;
                    if (!GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.pushMessage(143);
                        GameMidlet.setFlag(6, true);
                    }
                    GameMidlet.setMoveSpeed(236);
                }
                if (n2 == 236) {
                    GameMidlet.setSelectCount(50);
                    GameMidlet.setMode(2, 35, 37, 16, 109);
                    GameMidlet.beginAction(40);
                }
                if (n2 == 238) {
                    GameMidlet.setMode(2, 36, 36, 16, 109);
                    GameMidlet.beginAction(20);
                    GameMidlet.stopTracking();
                }
                if (n2 == 237) {
                    GameMidlet.setSelectCount(50);
                    GameMidlet.setMode(2, 38, 40, 16, 109);
                    GameMidlet.beginAction(40);
                }
                if (n2 != 239) return;
                startLevel2(15);
                return;
            }
            case 32: {
                if (n2 == 240) {
                    GameMidlet.playMove(58, 15);
                }
                if (n2 == 241) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 242) {
                    GameMidlet.beginAction(100);
                    GameMidlet.setMoveSpeed(243);
                }
                if (n2 == 243) {
                    GameMidlet.setMoveSpeed(244);
                }
                if (n2 == 244) {
                    GameMidlet.pushMessage(145);
                    GameMidlet.setSelectCount(30);
                    GameMidlet.trackRange(35, 37);
                    GameMidlet.playMove(58, 16);
                }
                if (n2 != 245) return;
                GameMidlet.playMove(16, 58);
                return;
            }
            case 33: {
                if (n2 == 246) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    GameMidlet.playMove(17, 15);
                }
                if (n2 == 247) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 != 249) return;
                startLevel2(16);
                return;
            }
            case 34: {
                if (n2 == 253) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 255) {
                    GameMidlet.playMove(38, 58);
                }
                if (n2 != 254) return;
                GameMidlet.playMove(58, 38);
                return;
            }
            case 35: {
                if (n2 == 256) {
                    GameMidlet.setMode(1, 35, -1, -1, -1);
                    GameMidlet.beginAction(150);
                    GameMidlet.playMove(58, 35);
                }
                if (n2 == 257) {
                    GameMidlet.playMove(35, 58);
                }
                if (n2 == 258) {
                    GameMidlet.setMode(1, 38, -1, -1, -1);
                    GameMidlet.beginAction(150);
                    GameMidlet.playMove(58, 38);
                }
                if (n2 == 259) {
                    if (GameMidlet.isFlagSet2(4) && !comboActive && !hasBonus) {
                        GameMidlet.playMove(38, 15);
                    } else {
                        GameMidlet.playMove(38, 58);
                    }
                }
                if (n2 == 260) {
                    GameMidlet.playMove(15, 58);
                }
                if (n2 == 261) {
                    GameMidlet.setMoveSpeed(262);
                }
                if (n2 == 262) {
                    GameMidlet.setMoveSpeed(263);
                }
                if (n2 != 263) return;
                GameMidlet.setMode(0, -1, -1, -1, -1);
                return;
            }
            case 36: {
                if (n2 == 264) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(50);
                    if (!GameMidlet.isFlagSet2(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(58, 28);
                    }
                }
                if (n2 == 265) {
                    startLevel2(37);
                }
                if (n2 != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 37: {
                if (n2 == 266) {
                    GameMidlet.playMove(58, 35);
                }
                if (n2 == 267) {
                    GameMidlet.playMove(35, 58);
                }
                if (n2 == 269) {
                    // stepIndex is incremented before use, so the move and setMode both target the
                    // new value, and 268 later returns from that cell.
                    GameMidlet.playMove(58, ++stepIndex);
                    GameMidlet.setMode(1, stepIndex, -1, -1, -1);
                    GameMidlet.beginAction(150);
                }
                if (n2 == 270) {
                    startLevel2(38);
                }
                if (n2 != 268) return;
                GameMidlet.playMove(stepIndex, 58);
                return;
            }
        }
    }

    /**
     * Enters a chained step. Attack, block and tracking are released first. After that, activeStep
     * and chained make the overrides at the top of checkMove and applyOpcode apply to the next
     * move, to or from this destination.
     */
    public static final void startLevel2(int next) {
        GameMidlet.releaseAttack();
        GameMidlet.releaseBlock();
        GameMidlet.stopTracking();
        activeStep = next;
        chained = true;
        // activeStep and chained must be set before this move, so any handler it triggers already
        // sees the chain.
        GameMidlet.playMove(58, next);
        GameMidlet.setMode(1, next, -1, -1, -1);
        GameMidlet.beginAction(150);
    }
}
