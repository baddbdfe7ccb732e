import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameInterval = 70;
    public static Display display;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenX;
    public static int screenY;
    public static int screenWidth;
    public static int screenHeight;
    private static int pendingState;
    public static final Object[] cachedObjects = new Object[20];
    public static final CacheEntry[] cacheEntries = new CacheEntry[20];
    public static final byte[] gameData;
    public static int loadProgress;
    public static int[] intBuffer;
    public static byte[][] dataBlocks;
    public static short[] shortTable;
    public static int gameMode;
    public static volatile int keyState;
    public static int EntityX;
    public static int EntityY;
    public static int iBumpX;
    public static int iBumpY;
    public static int steerX;
    public static int steerY;
    public static int targetX;
    public static int targetY;
    public static Graphics offscreenGraphics;
    public static int scrollX;
    public static int scrollY;
    public static int[] zoneTable;
    public static final int unitCapacity;
    public static final int bufferLength;
    public static final StringBuffer textBuffer;
    public static byte[] mapData;
    public static byte[] tileFlags;
    public static byte[] tileLayer;
    public static int playerGroup;
    public static int playerUnit;
    public static final byte[] registeredAIs;
    public static final byte[] siActiveUnit;
    public static final int[] goalX;
    public static final int[] goalY;
    public static final int[] siLiveUnitUniqueX;
    public static final int[] siLiveUnitUniqueY;
    public static final byte[] numInstances;
    public static final int[] groupFirstUnit;
    public static final int[] liveUnitAngle;
    public static final int[] cellIds;
    public static final int[] CollisionFlags;
    public static final byte[] siType;
    public static final int[] unitDelay;
    public static final int[] nextUnitRing;
    public static final int[] nextUnit;
    public static final int[] siObtainable;
    public static final int[] siTimeUnique;
    public static final int[] siMoveX;
    public static final int[] siMoveY;
    public static final int[] deathTime;
    public static final int[] knockbackFrames;
    public static final int[] turnCounter;
    public static final int[] lastAttackTime;
    public static final int[] shakeOffset;
    public static final int[] deathStartX;
    public static final int[] deathStartY;
    public static final int[] deathEndX;
    public static final int[] deathEndY;
    public static final int[] siLiveUnitX;
    public static final int[] siLiveUnitY;
    public static int pointerAngle;
    public static int lastMouseX;
    public static boolean playerTargeted;
    public static int pendingDamage;
    public static boolean unitsHalted;
    public static int lastSpawnX;
    public static int lastSpawnY;
    public static int[] spawnTable;
    public static int[] spawnCounts;
    public static int spawnLimit;
    public static int engageStartTime;
    public static boolean bADuckHead;
    public static boolean bAHidden;
    public static int EntityBumpX;
    public static int EntityBumpY;
    public static int ClientX;
    public static int ClientY;
    public static int turnStartTime;
    public static int iMoveTime;
    public static int cullRadius;
    public static int activeRadius;
    public static int difficulty;
    public static int spawnPeriod;
    public static boolean playerInvisible;
    public static int spawnBaseTime;

    /** 移动单位逻辑 */
    public static final void moveUnit(int iID, boolean iSimulate) {
        //dead leader
        if (hasMask(siActiveUnit[iID], 8)) return;
        int iSorIID = iID;
        iID = siActiveUnit[iID];
        //timeout
        if (handleTimeout(iSorIID, iID, 2))
            return;

        int iX = siLiveUnitX[iID], iY = siLiveUnitY[iID];
        EntityX = iX;
        EntityY = iY;
        iBumpX = iBumpY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);
        int iPlayerX = siLiveUnitX[playerUnit], iPlayerY = siLiveUnitY[playerUnit];

        // release the slot when out of range
        if (!isInsideCircle(ClientX, ClientY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            releaseSlot(iSorIID);
            return;
        }
        if (iSimulate) return;

        // check if near player
        boolean bAttack = false;
        // The two sector tests pick out a cone on one side of the unit's facing: the player must
        // be inside the sector through angle minus 64 but not the one through angle plus 64.
        if (isInsideCircle(iPlayerX, iPlayerY, iX, iY, 294912)) {
            int iAObt = siObtainable[iID];
            int iNextX = cosScaled(iAObt - 64, 245760),
                    iNextY = sinScaled(iAObt - 64, 245760);
            int iPreviousX = cosScaled(iAObt + 64, 245760),
                    iPreviousY = sinScaled(iAObt + 64, 245760);
            if (!hasMask(playerUnit, 8)
                    && isInSector(iNextX, iNextY, iX, iY, iPlayerX, iPlayerY, 4096)
                    && !isInSector(iPreviousX, iPreviousY, iX, iY, iPlayerX, iPlayerY, 4096)
            ) {
                scanPath(playerUnit, iTileX, iTileY);
                // bADuckHead and bAHidden come from the scanPath call just above, so this test
                // always reads the line of sight to the player.
                if (!bADuckHead && !bAHidden) {
                    playerTargeted = true;
                    setMask(groupFirstUnit[playerGroup], 16, true, false);
                    setFlag(iSorIID, 1, true, false);
                    EntityBumpX = iX;
                    EntityBumpY = iY;
                    pendingDamage += 10;
                    bAttack = true;

                    if (!hasFlag(iSorIID, 16)) {
                        setFlag(iSorIID, 16, true, true);
                    }
                }
            }
        }
        if (bAttack) {
            //going to attack
            setFlag(iSorIID, 1, true, false);
            if (!hasFlag(iSorIID, 16)) {
                setFlag(iSorIID, 16, true, true);
            }
        } else {
            setFlag(iSorIID, 1, false, false);
            //not going to attack
            if (hasFlag(iSorIID, 16)) {
                setFlag(iSorIID, 16, false, true);
            }

            if (hasFlag(iSorIID, 4)) {
                if (handleTerrain(iSorIID, iID, iX, iY)) return;
            }
        }

        // An attacking unit stands still; otherwise it moves by its stored per-frame step.
        iBumpX = bAttack ? 0 : siMoveX[iID];
        iBumpY = bAttack ? 0 : siMoveY[iID];
        if (iBumpX != 0 || iBumpY != 0) {
            avoidCollisions(iID);
            setUnitPosition(iSorIID, iID, EntityX + iBumpX, EntityY + iBumpY);
        }
        int iXP = siLiveUnitX[iID], iYP = siLiveUnitY[iID];
        // Mask 1 marks that the unit really changed position this frame; later code reads it, for
        // example to keep followers in step.
        setMask(iID, 1, iXP != iX || iYP != iY, true);
        // The shared slot remembers the last position so repositionUnit can place the unit again
        // from it.
        siLiveUnitUniqueX[iSorIID] = iXP;
        siLiveUnitUniqueY[iSorIID] = iYP;
    }

    /** 与其他单位相撞时停止移动 */
    public static final void avoidCollisions(int iOID) {
        int iX = EntityX + iBumpX, iY = EntityY + iBumpY;
        int iP = 32;
        // Counts down over all 32 slots; only slots whose CollisionFlags is -1 are treated as
        // obstacles.
        while (--iP >= 0) {
            if (iOID != iP && CollisionFlags[iP] == -1
                    && (siType[iP] != playerGroup || iP != playerUnit || !hasMask(playerUnit, 1))
                    && isInsideCircle(iX, iY, siLiveUnitX[iP], siLiveUnitY[iP], 24576)) {
                iBumpX = 0;
                iBumpY = 0;
            }
        }
    }

    /** 处理超时 */
    public static final boolean handleTimeout(int iID, int sid, int iAction) {
        if (hasFlag(iID, 32)) {
            // turn away while the flag is set
            setUnitState(iAction, sid, (siObtainable[sid] + 64) % 512);
            // After 200 frames the unit takes back its stored angle and the flag is cleared; until
            // then every caller returns early.
            if (iMoveTime - turnStartTime > 200) {
                //get back to normal state
                setUnitState(iAction, sid, liveUnitAngle[iID]);
                setFlag(iID, 32, false, true);
            }
            return true;
        }
        return false;
    }

    /** 移动单位 */
    public static final void moveUnitDirect(int iID, boolean iSimulate) {
        //dead leader
        if (hasMask(siActiveUnit[iID], 8)) return;
        int iSorIID = iID;
        iID = siActiveUnit[iID];
        //timeout
        if (handleTimeout(iSorIID, iID, 3)) return;

        int iX = siLiveUnitX[iID], iY = siLiveUnitY[iID];
        EntityX = iX;
        EntityY = iY;
        iBumpX = iBumpY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);
        int iPlayerX = siLiveUnitX[playerUnit], iPlayerY = siLiveUnitY[playerUnit];

        // check if active
        if (!isInsideCircle(ClientX, ClientY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            releaseSlot(iSorIID);
            return;
        }
        if (iSimulate) return;

        // check if near player
        boolean bAttack = false;
        if (isInsideCircle(iPlayerX, iPlayerY, iX, iY, 294912) && !hasMask(playerUnit, 8)) {
            scanPath(playerUnit, iTileX, iTileY);
            if (!bAHidden) {
                playerTargeted = true;
                setMask(groupFirstUnit[playerGroup], 16, true, false);
                setFlag(iSorIID, 1, true, false);
                EntityBumpX = iX;
                EntityBumpY = iY;
                pendingDamage += 10;
                bAttack = true;
            }
        }

        if (bAttack) {
            //going to attack
            setFlag(iSorIID, 1, true, false);
            if (!hasFlag(iSorIID, 16)) {
                setFlag(iSorIID, 16, true, true);
            }
        } else {
            setFlag(iSorIID, 1, false, false);
            //not going to attack
            if (hasFlag(iSorIID, 16)) {
                setFlag(iSorIID, 16, false, true);
            }

            if (hasFlag(iSorIID, 4)) {
                if (handleTerrain(iSorIID, iID, iX, iY)) return;
            }
        }

        iBumpX = bAttack ? 0 : siMoveX[iID];
        iBumpY = bAttack ? 0 : siMoveY[iID];
        if (iBumpX != 0 || iBumpY != 0) {
            avoidCollisions(iID);
            setUnitPosition(iSorIID, iID, EntityX + iBumpX, EntityY + iBumpY);
        }
        int iXP = siLiveUnitX[iID], iYP = siLiveUnitY[iID];
        setMask(iID, 1, iXP != iX || iYP != iY, true);
        siLiveUnitUniqueX[iSorIID] = iXP;
        siLiveUnitUniqueY[iSorIID] = iYP;
    }

    /** 移动单位，其中iSimulate指是否是虚拟运行 */
    public static final void moveUnitTowards(int iID, boolean bKeepMoving, int iDamage, boolean iSimulate) {
        //dead leader
        if (hasMask(siActiveUnit[iID], 8)) return;
        int iSorIID = iID;
        iID = siActiveUnit[iID];
        //timeout
        if (handleTimeout(iSorIID, iID, 1)) return;

        int iX = siLiveUnitX[iID], iY = siLiveUnitY[iID];
        EntityX = iX;
        EntityY = iY;
        iBumpX = iBumpY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);

        // check if active
        if (!isInsideCircle(ClientX, ClientY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            releaseSlot(iSorIID);
            return;
        }
        if (iSimulate) return;

        // check if near player
        int iPlayerX = siLiveUnitX[playerUnit], iPlayerY = siLiveUnitY[playerUnit];
        if (!isInsideCircle(iPlayerX, iPlayerY, iX, iY, difficulty == 2 ? 983040 : 491520)) {
            setUnitState(1, iID, cellIds[iSorIID]);
            return;
        }
        boolean bAttack = false;
        boolean bNear;
        // The assignment sits inside the condition so bNear stays usable below; it is true only
        // when the player is within the inner circle and not invisible.
        if (bNear = isInsideCircle(iPlayerX, iPlayerY, iX, iY, 245760) && !playerInvisible) {
            if (!playerTargeted) {
                // Walks the player's group through the nextUnit links until -1; the first living
                // member with a clear line of sight becomes the one marked with mask 16.
                for (int iP = groupFirstUnit[playerGroup]; iP != -1; iP = nextUnit[iP]) {
                    if (!hasMask(iP, 8)) {
                        setMask(iP, 16, false, false);
                        if (!playerTargeted) {
                            scanPath(iP, iTileX, iTileY);
                            if (!bAHidden && (!bADuckHead || hasMask(iP, 1) || !hasMask(iP, 4))) {
                                playerTargeted = true;
                                setMask(iP, 16, true, false);
                                EntityBumpX = iX;
                                EntityBumpY = iY;
                            }
                        }
                    }
                }
            }
            if (playerTargeted) {
                // Damage grows with the number of instances in this group, for example 3 instances
                // and iDamage 4 add 12.
                pendingDamage += numInstances[iSorIID] * iDamage;
                bAttack = true;
            }
        }
        setFlag(iSorIID, 1, bAttack, false);
        // Flag 16 is always written in this routine, unlike the other movers, which only toggle it
        // when its state changes.
        setFlag(iSorIID, 16, bAttack, true);

        if (bNear && isInsideCircle(iPlayerX, iPlayerY, iX, iY, 147456)) {
            //too close: turn away from the default direction
            setUnitState(1, iID, (cellIds[iSorIID] + 256) % 512);
        } else if (hasFlag(iSorIID, 128)) {
            if (difficulty == 2) {
                // On the hardest difficulty the 128 flag is dropped instead of steering toward the
                // goal, so this unit falls through to the normal chase logic next frame.
                setFlag(iSorIID, 128, false, false);
            } else {
                // Alternates every 25 frames between heading for the stored goal and the unit's
                // default cell direction, giving a wandering path rather than a straight line.
                setUnitState(1, iID,
                        (iMoveTime % 50 < 25) ? angleOf(goalX[iSorIID] - siLiveUnitX[iID], goalY[iSorIID] - siLiveUnitY[iID]) : cellIds[iSorIID]
                );
            }
        } else {
            boolean bChase = bNear && !isInsideCircle(iPlayerX, iPlayerY, iX, iY, 196608)
                    && isInsideCircle(iPlayerX, iPlayerY, iX, iY, difficulty == 2 ? 983040 : 344064);
            boolean bSeen = false;
            if (bChase) {
                scanPath(playerUnit, iTileX, iTileY);
                if (!bAHidden && !bADuckHead) {
                    bSeen = true;
                }
            }
            if (hasFlag(iSorIID, 4)) {
                if (bSeen) {
                    setFlag(iSorIID, 4, false, false);
                } else {
                    if (handleTerrain(iSorIID, iID, iX, iY)) return;
                    // A unit that is standing still, or any unit every 200 frames, tries to
                    // advance again; if that fails it goes back to its default direction and
                    // leaves the 4 state.
                    if ((!hasMask(iID, 1) || iMoveTime % 200 == 0) && !tryAdvance(iSorIID, 2, false, false)) {
                        setUnitState(1, iID, cellIds[iSorIID]);
                        setFlag(iSorIID, 4, false, false);
                    }
                }
            } else if (bSeen) {
                if (bNear && isInsideCircle(iPlayerX, iPlayerY, iX, iY, 98304)) {
                    //too close: pick a direction from the frame counter
                    if (iMoveTime - siTimeUnique[iID] > 5)
                        setUnitState(1, iID, iMoveTime % 50 * 512 / 50);
                } else if (bChase) {
                    setUnitState(1, iID, cellIds[iSorIID]);
                }
            } else {
                //try moving forward
                if (tryAdvance(iSorIID, 2, false, false)) {
                    setFlag(iSorIID, 4, true, false);
                } else {
                    setUnitState(1, iID, cellIds[iSorIID]);
                    setFlag(iSorIID, 4, false, false);
                }
            }
        }
        nudgeOffset(iX, iY);
        // Uses += because nudgeOffset may already have pushed iBumpX away from a blocked tile
        // edge; that push must survive.
        iBumpX += bAttack && !bKeepMoving ? 0 : siMoveX[iID];
        iBumpY += bAttack && !bKeepMoving ? 0 : siMoveY[iID];

        if (iBumpX != 0 || iBumpY != 0) {
            // Separation runs before the free-direction search so the search checks the final
            // combined offset.
            applySeparation(iID);
            findFreeDirection((byte) 1, iID, false);
            setUnitPosition(iSorIID, iID, EntityX + iBumpX, EntityY + iBumpY);
        }
        int iXP = siLiveUnitX[iID], iYP = siLiveUnitY[iID];
        setMask(iID, 1, iXP != iX || iYP != iY, true);
        siLiveUnitUniqueX[iSorIID] = iXP;
        siLiveUnitUniqueY[iSorIID] = iYP;
    }

    public static final void repositionUnit(int iID) {
        int iX = siLiveUnitUniqueX[iID], iY = siLiveUnitUniqueY[iID];
        if (isInsideCircle(ClientX, ClientY, iX, iY, cullRadius))
            tryPlace(iID, iX, iY);
    }

    /** 更新所有单位 */
    public static final void updateUnits() {
        int iA = 32;
        // unitsHalted is checked on every pass, so a unit update that sets it stops the rest of
        // the loop at once.
        while (--iA >= 0 && !unitsHalted) {
            // -128 marks an empty slot.
            if (CollisionFlags[iA] == -128) continue;
            byte iO = siType[iA];
            byte iU = siActiveUnit[iO];
            updateUnit(registeredAIs[iO], iO, iU, iA);
        }
    }

    private static final void updateUnit(byte iAI, int iO, int iU, int iA) {
        int iX = siLiveUnitX[iA], iY = siLiveUnitY[iA];
        EntityX = iX;
        EntityY = iY;
        iBumpX = 0;
        iBumpY = 0;
        steerX = 0;
        steerY = 0;
        if (iAI == 0) {
            int iPX = siLiveUnitX[iU],
                    iPY = siLiveUnitY[iU];
            // A follower that has strayed past the leash radius and left the bounds is moved right
            // onto its leader instead of walking back.
            if (!isInsideCircle(iX, iY, iPX, iPY, 737280)
                    && !inBounds(iX, iY)) {
                siLiveUnitX[iA] = iPX;
                siLiveUnitY[iA] = iPY;
                return;
            }
        }

        if (hasMask(iA, 8)) {
            int iLapse = iMoveTime - deathTime[iA];
            // A dying unit lasts 3 frames before its slot is freed; until then it moves along an
            // eased path and shakes.
            if (iLapse >= 3) {
                // destroy unit
                removeSlot(iA);
                return;
            }
            //use sine to create shaking effect while dying
            int iShake = sinScaled(iLapse * 256 / 10, hasMask(iA, 64) ? 49152 : 12288);
            int iLX = easeOut(deathStartX[iA], deathEndX[iA], iLapse, 10),
                    iLY = easeOut(deathStartY[iA], deathEndY[iA], iLapse, 10);
            shakeOffset[iA] = iShake;
            setUnitPosition(iO, iA, iLX, iLY);
            return;
        }
        // The leader moves in its own routine; here only followers are steered.
        if (iA == iU) return;

        if (hasFlag(iO, 32)) {
            setUnitState(iAI, iA, (siObtainable[iA] + 64) % 512);
            return;
        }

        computeSteering(iO, iU, iA);
        applySeparation(iA);

        //Do correction of the direction
        if (findFreeDirection(iAI, iA, iAI == 0) < 0) {
            // A failed free-direction search starts knockback: 2 frames for AI type 0, none for
            // type 1.
            knockbackFrames[iA] = iAI == 1 ? 0 : 2;
        }

        if (hasMask(iU, 1))
            nudgeOffset(iX, iY);

        setUnitPosition(iO, iA, EntityX + iBumpX, EntityY + iBumpY);
        setMask(iA, 1, iBumpX != 0 || iBumpY != 0, true);

        int iObt;
        if (steerX == 0 && steerY == 0) {
            //no steering: only turn now and then
            if (turnCounter[iA] != 0 || (iMoveTime + iA * 2) % 20 != 0) {
                return;
            }
            iObt = iO == playerGroup && lastMouseX != -1
                    ? pointerAngle
                    : siObtainable[iU];
        } else {
            iObt = iO == playerGroup && (pollKeys(false) & 4) != 0
                    ? siObtainable[playerUnit]
                    : angleOf(steerX, steerY);
        }
        siObtainable[iA] = iObt;
        siTimeUnique[iA] = iMoveTime;
    }

    private static final void computeSteering(int iID, int iOtherID, int iOwnID) {
        //Here goes for calculate steering vector towards the leader or the target
        byte iAI = registeredAIs[iID];
        int ibufferx = EntityX, ibuffery = EntityY;
        if (knockbackFrames[iOwnID] > 0) {
            int iObt = siObtainable[iOwnID];
            int iPA = iAI == 1 ? 6144 : 2457;
            iBumpX = cosScaled(iObt, iPA);
            iBumpY = sinScaled(iObt, iPA);
            knockbackFrames[iOwnID]--;
            return;
        }
        boolean bMoved = hasMask(iOtherID, 1);
        if (bMoved) {
            turnCounter[iOwnID] = 0;
        } else {
            int iT = turnCounter[iOwnID];
            int iAT = absoluteValue(iT);
            if (iAT != 0) {
                // While idle, the turn counter counts down toward 0. The heading steps 64 only on
                // even values near either end (2, or 30 and 32), so the unit turns one way and
                // then turns back.
                if ((iAT & 1) == 0 && (iAT <= 3 || iAT >= 29)) {
                    siObtainable[iOwnID] = (512 + siObtainable[iOwnID] + 64 * (iAT <= 16 ? -1 : 1) * (iT > 0 ? -1 : 1)) % 512;
                }
                turnCounter[iOwnID] = iT > 0 ? iT - 1 : iT + 1;
                return;
            }
        }

        int iX, iY;
        if (bMoved) {
            boolean bIsPlayer = iID == playerGroup;
            boolean bUrgent = bIsPlayer && (hasMask(playerUnit, 128)
                    || iMoveTime - lastAttackTime[iOwnID] < 10);
            findFollowTarget(iOtherID, iOwnID, bIsPlayer, bUrgent, false);
            iX = targetX;
            iY = targetY;
        } else {
            iX = siLiveUnitX[iOtherID];
            iY = siLiveUnitY[iOtherID];
        }

        // A follower whose leader has moved must reach the exact point; one standing by a still
        // leader stops inside a wide radius.
        if (isInsideCircle(iX, iY, ibufferx, ibuffery, bMoved ? 1 : 245760)) {
            iBumpX = 0;
            iBumpY = 0;
        } else {
            int iWeight;
            if (iID == playerGroup) {
                // The player's followers ramp their blend weight from 0 to 20 over 3 frames after
                // engaging, delayed by a third of their unitDelay; other groups always use 20.
                iWeight = maxOf(0, 20 * minOf(3, maxOf(0, iMoveTime - engageStartTime - unitDelay[iOwnID] / 3)) / 3);
            } else {
                iWeight = 20;
            }
            int iRest = 100 - iWeight;
            // blend the target position with the current one
            int iHW = (iX * iWeight + ibufferx * iRest) / 100;
            int iHH = (iY * iWeight + ibuffery * iRest) / 100;
            int iHW2 = iHW - ibufferx, iHH2 = iHH - ibuffery;
            int iTT = (iAI == 0 ? 9830 : 4096) * 4 / 3;
            int iAX = absoluteValue(iHW2), iAY = absoluteValue(iHH2);
            // Approximates the distance as (|dx| + |dy| + max) / 2. For dx 3, dy 4 that gives 5.5,
            // close to the true 5, without a square root.
            int iDis = (iAX + iAY + maxOf(iAX, iAY)) / 2;
            if (iDis > iTT) {
                // Scales the step down so the approximate length never goes over the speed cap
                // iTT.
                iHW2 = iHW2 * iTT / iDis;
                iHH2 = iHH2 * iTT / iDis;
            }
            iBumpX = iHW2;
            iBumpY = iHH2;
        }
        steerX = iBumpX;
        steerY = iBumpY;
    }

    /** 添加分离力 */
    public static final void applySeparation(int iID) {
        int iX = EntityX + iBumpX, iY = EntityY + iBumpY;
        int iP = 32;
        while (--iP >= 0) {
            if (iID != iP && CollisionFlags[iP] == -1
                    && (siType[iP] != playerGroup || iP != playerUnit || !hasMask(playerUnit, 1))) {
                int iPX = siLiveUnitX[iP], iPY = siLiveUnitY[iP];
                if (isInsideCircle(iX, iY, iPX, iPY, 24576)) {
                    int iSX = toFixedPoint(signum(iX - iPX)), iSY = toFixedPoint(signum(iY - iPY));
                    //Cross Product
                    int iCX = iP < iID ? -iSY : iSY;
                    int iCY = iP < iID ? iSX : -iSX;
                    iBumpX += iSX + iCX;
                    iBumpY += iSY + iCY;
                }
            }
        }
    }

    /** 寻找附近可以移动的方向 */
    public static final int findFreeDirection(byte iAI, int iID, boolean bPreMoved) {
        int iBaseX = EntityX, iBaseY = EntityY;

        if (isBlockedAt(iBaseX + iBumpX, iBaseY + iBumpY, bPreMoved)) {
            int iSpeed = iAI == 1 ? 4096 : 9830;

            int iStart;
            int iLeft = iStart = siObtainable[iID];
            int iRight = iStart;
            boolean bBlockLL = isBlockedAlong(iBaseX, iBaseY, iLeft, iSpeed, bPreMoved),
                    bBlockRR = isBlockedAlong(iBaseX, iBaseY, iRight, iSpeed, bPreMoved);
            int iA = 512;
            // Sweeps left and right one step at a time, at most 512 steps, until either side is
            // clear; left wins when both open at once.
            while (--iA >= 0 && bBlockLL && bBlockRR) {
                //Rotate iLeft 1 angle forward
                iLeft = (512 + iLeft + 1) % 512;
                //Rotate iRight 1 angle backward
                iRight = (512 + iRight - 1) % 512;
                bBlockLL = isBlockedAlong(iBaseX, iBaseY, iLeft, iSpeed, bPreMoved);
                bBlockRR = isBlockedAlong(iBaseX, iBaseY, iRight, iSpeed, bPreMoved);
            }

            int iPX = tileOf(iBaseX + iBumpX), iPY = tileOf(iBaseY + iBumpY);
            byte iCT = getTile(iPX, iPY);
            byte iCT2 = tileFlagAt(iPX, iPY);
            int iFree = !bBlockLL ? iLeft : iRight;
            iBumpX = cosScaled(iFree, iSpeed);
            iBumpY = sinScaled(iFree, iSpeed);
            // Non-zero AI types just turn toward the free direction and report -3.
            if (iAI != 0) {
                setUnitState(iAI, iID, iFree);
                return -3;
            }
            if (iID == playerUnit) {
                // Tile 24 stops the player completely.
                if (iCT == 24) {
                    iBumpX = 0;
                    iBumpY = 0;
                    return -4;
                }
                // stop when both neighbouring tiles toward the heading are blocked
                int iPXP = tileOf(siLiveUnitX[playerUnit]), iPYP = tileOf(siLiveUnitY[playerUnit]);
                // Each heading quadrant tests the two tiles that touch the player diagonally in
                // that direction; if both are blocked, the player stops rather than sliding into a
                // corner.
                if (iStart > 256 && iStart < 384) {
                    if (isBlockedAt(tileCenter(iPXP - 1), tileCenter(iPYP), true)
                            && isBlockedAt(tileCenter(iPXP), tileCenter(iPYP - 1), true)) {
                        iBumpX = 0;
                        iBumpY = 0;
                        return -2;
                    }
                } else if (iStart > 128 && iStart < 256) {
                    if (isBlockedAt(tileCenter(iPXP - 1), tileCenter(iPYP), true)
                            && isBlockedAt(tileCenter(iPXP), tileCenter(iPYP + 1), true)) {
                        iBumpX = 0;
                        iBumpY = 0;
                        return -2;
                    }
                } else if (iStart > 128 && iStart < 256) {
                    if (isBlockedAt(tileCenter(iPXP + 1), tileCenter(iPYP), true)
                            && isBlockedAt(tileCenter(iPXP), tileCenter(iPYP - 1), true)) {
                        iBumpX = 0;
                        iBumpY = 0;
                        return -2;
                    }
                } else if (iStart > 0 && iStart < 128
                        && isBlockedAt(tileCenter(iPXP + 1), tileCenter(iPYP), true)
                        && isBlockedAt(tileCenter(iPXP), tileCenter(iPYP + 1), true)) {
                    iBumpX = 0;
                    iBumpY = 0;
                    return -2;
                }
            } else if (isHazardTile(iCT) || iCT2 == 3) {
                setUnitState(iAI, iID, iFree);
                return -3;
            }
        }
        return 1;
    }

    /** 定期在目标附近生成单位 */
    public static final void updateTarget() {
        int iP = iMoveTime - spawnBaseTime;
        // Fires once per spawnPeriod, on the frame one past each multiple; spawnPeriod must not be
        // zero.
        if ((iP % spawnPeriod) == 1) {
            findNearestTarget();

            int iX = targetX, iY = targetY;
            if (iX == -1) return;
            int iSR = tileCenter(iX), iSS = tileCenter(iY);
            // -1 is treated as having no valid spawn tile.
            if (iSR == -1) return;

            // The new unit faces the client position; a negative result means no slot was placed
            // and the flag is skipped.
            byte iN = placeUnit((byte) 1, (byte) 6, iSR, iSS, (byte) 2, angleOf(ClientX - iSR, ClientY - iSS));
            if (iN >= 0) {
                setFlag(iN, 8192, true, false);
            }
            lastSpawnX = iX;
            lastSpawnY = iY;
        }
    }

    /** 靠近被挡住的格子边缘时把单位推开 */
    public static final void nudgeOffset(int iX, int iY) {
        int iBT = tileRemainder(iX);
        // Inside the first or last quarter of a tile, 12288 or 36864 of 49152, a blocked neighbour
        // tile pushes the unit back toward the middle.
        if (iBT < 12288 && isBlockedAt(iX - 49152, iY, false)) {
            iBumpX += 4096;
            return;
        }
        if (iBT > 36864 && isBlockedAt(iX + 49152, iY, false)) {
            iBumpX -= 4096;
        }
    }

    /** 长时间无输入时让组内随机一个单位开始转向 */
    public static final void randomizeTurn(int iP, boolean simulated) {
        if (!simulated && iMoveTime % 50 == 0 && now() - lastInputTime() > 2000) {
            // Seeding with the frame counter makes the choice repeat for the same frame.
            Clock.SeededRandom.setSeed(iMoveTime);
            int iRandValue = randomBelow(numInstances[siType[iP]]);
            int iTmp = iP;
            // Walks the circular ring of units a random number of links to pick one group member.
            for (; iRandValue > 0; iRandValue--) {
                iTmp = nextUnitRing[iTmp];
            }
            if (turnCounter[iTmp] == 0) {
                // Only a unit that is not already turning gets a new counter; its sign picks the
                // direction.
                turnCounter[iTmp] = (randomBelow(200) & 1) == 0 ? 32 : -32;
            }
        }
    }

    /** 检查单位到指定格子之间的视线 */
    public static final void scanPath(int iOID, int iTileX, int iTileY) {
        bADuckHead = false;
        bAHidden = false;
        int iTileX2 = tileOf(siLiveUnitX[iOID]), iTileY2 = tileOf(siLiveUnitY[iOID]);
        int iDX = iTileX2 - iTileX, iDY = iTileY2 - iTileY;
        int iSX = signum(iDX), iSY = signum(iDY);
        int iAX = absoluteValue(iDX);
        int iAY = absoluteValue(iDY);

        // Steps along the longer axis so no tile on the line is skipped. It goes from the far end
        // back toward the start tile, and the target's own tile is never tested.
        if (iAY > iAX) {
            int iRemainingSteps = iAY;
            while (--iRemainingSteps >= 0) {
                int iX = iTileX + iSY * iRemainingSteps * iDX / iDY,
                    iY = iTileY + iSY * iRemainingSteps;
                byte iTile = getTile(iX, iY);
                if (iTile == 24) {
                    // Tile 24 does not block sight; it only records that the line passes a
                    // duck-height tile.
                    bADuckHead = true;
                    continue;
                }
                if (isSolidTile(iTile) || tileFlagAt(iX, iY) == 3) {
                    bAHidden = true;
                    return;
                }
            }
            return;
        }
        int iRemainingSteps = iAX;
        while (--iRemainingSteps >= 0) {
            int iX = iTileX + iSX * iRemainingSteps,
                iY = iTileY + iSX * iRemainingSteps * iDY / iDX;
            byte iTile = getTile(iX, iY);
            if (iTile == 24) {
                bADuckHead = true;
                continue;
            }
            if (isSolidTile(iTile) || tileFlagAt(iX, iY) == 3) {
                bAHidden = true;
                return;
            }
        }
    }

    private static final boolean handleTerrain(int iState, int iID, int iX, int iY) {
        byte iCT = cellTypeAt(iX, iY);
        if (isDirectionTile(iCT)) {
            // Direction tiles from 6 upward map to eighths of the circle, for example tile 8 gives
            // 128.
            int iObt = 512 * (iCT - 6) / 8;
            if (siObtainable[iID] != iObt) {
                //rotate
                if (tryCenter(iID, iX, iY)) {
                    return true;
                }
                setUnitState(registeredAIs[siType[iID]], iID, iObt);
            }
        } else if (iCT == 5) {
            // Flag 8 makes the tile-5 action happen once per visit; it is cleared again on any
            // other tile.
            if (!hasFlag(iState, 8)) {
                if (tryCenter(iID, iX, iY)) {
                    return true;
                }
                byte iGroup = siType[iID];
                boolean bType2 = registeredAIs[iGroup] == 2;
                tryAdvance(iGroup, bType2 ? 0 : 1, bType2, true);
                setFlag(iState, 8, true, false);
            }
        } else {
            setFlag(iState, 8, false, false);
        }
        return false;
    }
}
