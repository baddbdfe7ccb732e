import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    public static int frameDelay = 70;
    public static Display display;
    public static final Object lock = new Object();
    public static byte[] dataBuffer;
    public static int dataLength;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasMode;
    private static int loadStep;
    public static final Object[] cachedObjects = new Object[20];
    public static final CacheEntry[] cacheEntries = new CacheEntry[20];
    public static int[] colorTable;
    public static int[] lookupTable;
    private static boolean initialized;
    private static byte[][] chunkData;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int selectedPage;
    public static int selectedItem;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int foundX;
    public static int foundY;
    public static int foundType;
    public static boolean soundEnabled;
    public static int pendingDelay;
    public static int[] spriteFrames;
    public static final int baseSpeed;
    public static StringBuffer textBuffer;
    public static final StringBuffer summaryBuffer;
    public static int bonusCount;
    public static boolean vibrationEnabled;
    public static boolean demoMode;
    public static byte levelCount;
    public static byte worldCount;
    public static byte[] levelTypes;
    public static byte[] levelFlags;
    public static byte[] worldFirstLevel;
    public static int[] worldRequirements;
    public static int playerActor;
    public static int playerSprite;
    public static int playerState;
    public static final byte[] actorHealth;
    public static final byte[] actorType;
    public static final byte[] itemActor;
    public static final int[] actorTimer;
    public static final int[] actorTargetX;
    public static final int[] actorTargetY;
    public static final int[] actorFlags;
    public static final byte[] actorRank;
    public static final int[] itemValue;
    public static final int[] spriteCarrier;
    public static final byte[] spriteActor;
    public static final int[] spriteFrame;
    public static final int[] linkedSprite;
    public static final int[] actorItem;
    public static final int[] dirX;
    public static final int[] dirY;
    public static final int[] spriteStartTime;
    public static final int[] spriteSpeed;
    public static final byte[] spriteKind;
    public static final int[] spriteAnim;
    public static final int[] posX;
    public static final int[] posY;
    public static int aimX;
    public static int aimY;
    public static int respawnCount;
    public static int timeLimit;
    public static boolean gameOver;
    public static boolean inputLocked;
    public static boolean dying;
    public static boolean cheatMode;
    public static int deathPhase;
    public static boolean bonusActive;
    public static int bonusCounter;
    public static int continueCount;
    public static int skillLevel;
    public static int killCount;
    public static int playerHitCount;
    public static int itemsCollected;
    public static boolean tutorialShown;
    public static boolean autoPlay;
    public static boolean doubleSpeed;
    public static int[] effectX;
    public static int[] effectY;
    public static final int[] effectTimes;
    public static int effectCount;
    public static boolean menuVisible;
    public static boolean hintVisible;
    public static boolean mapVisible;
    public static boolean frozen;
    public static boolean resumeRequested;
    public static int comboTimer;
    public static boolean playing;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCols;
    public static int tileRows;
    public static int spawnX;
    public static int spawnY;
    public static int exitX;
    public static int exitY;
    public static int levelStartTime;
    public static int levelEndTime;
    public static int pauseTime;
    public static byte tileset;
    public static int bossHealth;
    public static boolean bossActive;
    public static boolean grabMode;
    public static boolean cutsceneActive;
    public static boolean hintShown;
    public static boolean helpShown;
    public static int hintIndex;
    public static int grabX;
    public static int grabY;
    public static int hintTimer;
    public static boolean soundQueued;
    public static boolean climbMode;
    public static boolean levelIntro;
    public static boolean levelOutro;
    public static int climbX;
    public static int climbY;
    public static boolean fuseLit;
    public static int bombX;
    public static int bombY;
    public static int bombFuse;
    public static int bombType;
    public static final byte[] killPoints;
    public static int score;
    public static char[] scoreText;
    public static int scoreChangeTime;
    public static int[] bestScores;
    public static int medalRank;
    public static int goldScore;
    public static int silverScore;
    public static int bronzeScore;
    public static byte comboMultiplier;
    public static int comboCooldown;
    public static int shieldLevel;
    public static int displayedBest;
    public static String bestScoreText;
    public static int checkpointScore;
    public static int pickupDelay;
    public static int throwTargetX;
    public static int throwTargetY;
    public static int throwStartTime;
    public static boolean superThrow;
    public static int superThrowTime;
    public static String grenadeText;
    public static int grenades;
    public static int superGrenades;
    public static int frameCounter;
    public static int tickCount;
    public static boolean levelFinished;
    public static int currentLevel;
    public static int completedWorlds;
    public static boolean showResults;
    public static int finishedLevel;
    public static int finishedWorld;
    public static int newlyUnlockedWorlds;
    public static boolean continueDirectly;
    public static boolean progressPending;
    public static boolean saveRequested;
    public static boolean pauseMenuOpen;
    public static boolean worldsAlreadyComplete;
    public static String unlockSummary;
    public static int moveSpeed;
    public static int runSpeed;
    public static int pendingEvent;
    public static int gameMode;
    public static boolean speedBoost;
    public static boolean transitionActive;
    public static int zoneX;
    public static int zoneY;
    public static int timeStopStart;
    public static int tileUnderPlayer;
    public static int scanEnabled;
    public static int queueTop;
    public static final int[] actionQueue;
    public static int timerStart;
    public static int timerValue;
    public static int bonusLevelsUnlocked;
    public static final int groundOffset;
    public static int scheduledEvent;
    public static int menuSelection;
    public static int menuPrevious;
    public static boolean menuRefresh;
    public static int transitionStep;
    public static boolean scoreDirty;
    public static boolean grenadeTextDirty;
    public static int resultStep;

    public static final void addScore(int points) {
        int player;
        // in zone mode only points earned inside the zone count
        if (gameMode == 2 && (player = AppTHQswcw.playerSprite) >= 0 && !isWithinRange(posX[player], posY[player], zoneX, zoneY, 294912)) {
            return;
        }
        // Points are stored times ten and the total is clamped so it never drops below zero;
        // scoreChangeTime and scoreDirty let the HUD notice the change.
        setScore(maxOf(0, score + points * 10));
        scoreChangeTime = frameCounter;
        scoreDirty = true;
    }

    public static final void setScore(int value) {
        // The score text is only reformatted when the value actually changes.
        if (value != AppTHQswcw.score) {
            AppTHQswcw.score = value;
            formatNumber(scoreText, value);
        }
    }

    public static final void addRankBonus() {
        addScore(actorRank[playerActor] * 25);
    }

    public static final void addSmallBonus() {
        addScore(50);
    }

    public static final void updateBestScore(int world) {
        if (score > bestScores[world]) {
            bestScores[world] = score;
        }
    }

    public static final void onActorKilled(byte actor, byte pointsIndex) {
        boolean flagged;
        // Actors with flag 65536 give no reaction at all once shieldLevel is above 3, not even a
        // player hit count.
        if ((flagged = hasActorFlag(actor, 65536)) && shieldLevel > 3) {
            return;
        }
        // A hit on the player's own actor counts as a player hit and clears the combo instead of
        // scoring.
        if (actor == playerActor) {
            playerHitCount++;
            resetCombo();
            return;
        }
        killCount++;
        recordKillTime(frameCounter);
        byte basePoints;
        // the combo multiplier adds up to four times the base points
        int bonus = (basePoints = killPoints[pointsIndex - 1]) * comboMultiplier / 4;
        int total;
        addScore(total = basePoints + bonus);
    }

    public static final void resetCombo() {
        if (comboMultiplier != 0) {
            comboMultiplier = 0;
        }
        comboCooldown = 5;
    }

    public static final void decayCombo() {
        if (comboMultiplier > 0) {
            comboMultiplier--;
        }
    }

    /**
     * Each step adds 4 up to a cap of 16, so four steps reach the maximum; decayCombo takes away
     * only 1 per call.
     */
    public static final void increaseCombo() {
        if (comboMultiplier < 16) {
            comboMultiplier += 4;
            if (comboMultiplier > 16) {
                comboMultiplier = 16;
            }
        }
    }

    public static final void drawLevelRating(int row) {
        if (isRatingVisible()) {
            int world;
            int stars = getStarRating(world = worldOfPage(selectedPage));
            drawLabel(row, 0, bestScoreText, 0);
            drawStars(stars, row);
        }
    }

    /**
     * bestScores[world] is compared against two per-world table values with strict greater-than; a
     * best of 0 or 1 gives no stars.
     */
    public static final int getStarRating(int world) {
        int best = bestScores[world];
        int lowThreshold = (getTableValue(8, 0 + world, 0) + 0) * 1;
        int highThreshold = (getTableValue(8, 0 + world, 1) + 0) * 1;
        int stars = 0;
        if (best > highThreshold) {
            stars = 3;
        } else if (best > lowThreshold) {
            stars = 2;
        } else if (best > 1) {
            stars = 1;
        }
        return stars;
    }

    public static final void drawStars(int stars, int row) {
        int y = (getPackedHeight(1151066963994L) >> 1) - 7;
        drawPacked(1151066963994L, 0, (-row - 1) * 26 + 0);
        switch (stars) {
            case 1:
                drawSprite(graphics, 132, 113, y);
                break;
            case 2:
                drawSprite(graphics, 132, 103, y);
                drawSprite(graphics, 132, 123, y);
                break;
            case 3:
                drawSprite(graphics, 132, 91, y);
                drawSprite(graphics, 132, 113, y);
                drawSprite(graphics, 132, 135, y);
                break;
            default:
                break;
        }
        flushDraw();
    }

    public static final void setDisplayedBest(int value) {
        AppTHQswcw.displayedBest = value;
        bestScoreText = formatString(26, AppTHQswcw.displayedBest == 0 ? "-" : numberToString(AppTHQswcw.displayedBest), null, null, null, null);
    }

    public static final void drawScore() {
        drawChars(5, graphics, scoreText, 0, 6, 235, 12, 10);
    }

    public final void drawResultsScreen() {
        drawBackground(10, 10);
        if (isWorldEndLevel(finishedLevel)) {
            drawMedals();
        }
        drawPanel(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, true, true, 5);
    }

    private static void drawMedals() {
        switch (medalRank) {
            case 0:
                return;
            case 1:
                drawSprite(graphics, 131, 105, 138);
                return;
            case 2:
                drawSprite(graphics, 131, 85, 138);
                drawSprite(graphics, 131, 125, 138);
                return;
            case 3:
                drawSprite(graphics, 131, 60, 138);
                drawSprite(graphics, 131, 105, 138);
                drawSprite(graphics, 131, 150, 138);
                break;
            default:
                break;
        }
    }

    public static void startDefaultEffect() {
        startEffect(4, 20, 10);
    }

    public static void maybeSpawnPickup(boolean suppressed, byte kind, int row, int column) {
        byte spawned;
        // Pickups appear only above skill 2, except kind 45, which always spawns and gets flags
        // 4096 and 32768.
        if (!suppressed && (skillLevel > 2 || kind == 45) && (spawned = spawnActor((byte) 5, (byte) 1, fromTile(column), fromTile(row), (byte) 1, 0)) != -1 && kind == 45) {
            setActorFlag(spawned, 4096, true, false);
            setActorFlag(spawned, 32768, true, false);
        }
    }

    public static final boolean updatePickupDelay(int actor, int x, int y, boolean flag) {
        if (hasActorFlag(actor, 32768)) {
            return true;
        }
        // pickupDelay of -1 means idle; while it counts down, after a pickup sets it to 2, the
        // call reports busy, and at zero the linked sprite is pushed out and removed.
        if (pickupDelay != -1) {
            pickupDelay--;
            if (pickupDelay <= 0) {
                int linked = linkedSprite[playerSprite];
                pickupDelay = -1;
                setActorFlag(actor, 64, false, false);
                pushSprite(linked, x, y, flag);
                removeActor(linked);
            }
            return true;
        }
        return false;
    }

    public static final void collectItem(int item) {
        byte owner = itemActor[item];
        int value = itemValue[item];
        actorItem[owner] = value;
        int player = AppTHQswcw.playerSprite;
        int playerX = posX[player];
        int playerY = posY[player];
        int ownerX = posX[owner];
        int ownerY = posY[owner];
        // The pickup needs the player within 98304 units of the owner and no flag 4096 on the
        // item; flag 32768 carries over to the new sprite.
        if (!hasActorFlag(item, 4096) && isWithinRange(playerX, playerY, ownerX, ownerY, 98304)) {
            if (levelTypes[currentLevel] != 20) {
                showHint(102);
            }
            int keepProtected = 0;
            if (hasActorFlag(item, 32768)) {
                keepProtected = 1;
            }
            removeActor(owner);
            byte kind;
            int spawned;
            if ((spawned = spawnSprite(kind = (byte) playerActor, 0, ownerX, ownerY, value)) != -1) {
                // higher ranks swap the new sprite with the linked one
                if (actorRank[kind] > 2) {
                    int linked = linkedSprite[player];
                    posX[spawned] = posX[linked];
                    posY[spawned] = posY[linked];
                    posX[linked] = ownerX;
                    posY[linked] = ownerY;
                }
                setActorFlag(kind, 64, true, false);
                if (keepProtected != 0) {
                    setActorFlag(kind, 32768, true, false);
                }
                addScore(50);
                pickupDelay = 2;
            }
        }
    }

    public static final void clearThrow() {
        throwTargetX = -1;
        throwTargetY = -1;
        throwStartTime = -1;
    }

    public static final void setGrenades(int count, boolean superType) {
        if (superType) {
            AppTHQswcw.superGrenades = count;
        } else {
            grenades = count;
        }
        // The counter shows super grenades while any are left, otherwise normal ones.
        grenadeText = numberToString(AppTHQswcw.superGrenades > 0 ? AppTHQswcw.superGrenades : grenades);
        grenadeTextDirty = true;
    }

    public static final boolean canThrow() {
        if (skillLevel > 0 && throwStartTime == -1 && isPlayerIdle() && (grenades > 0 || superGrenades > 0)) {
            return true;
        }
        return false;
    }

    public static final void updateThrowAnimation(int sprite) {
        int elapsed;
        // The throw animation lasts 14 frames, and the grenade is released once, after frame 7,
        // while no throw is active.
        if ((elapsed = frameCounter - spriteStartTime[sprite]) >= 14) {
            setSpriteFlag(sprite, 32, false, true);
            return;
        }
        if (throwStartTime == -1 && elapsed > 7) {
            startThrow();
        }
    }

    public static final void startThrow() {
        // Super grenades are always used before normal ones.
        if (superGrenades > 0) {
            setGrenades(superGrenades - 1, true);
            superThrow = true;
            superThrowTime = frameCounter;
        } else {
            setGrenades(grenades - 1, false);
            superThrow = false;
        }
        throwStartTime = frameCounter;
        throwTargetX = posX[playerSprite] + aimX * 20;
        throwTargetY = posY[playerSprite] + aimY * 20;
    }

    public static final void explodeAt(int x, int y, int blastType) {
        // Radius by blast type: 0 is the smallest, 1 the middle and 2 the largest; other values
        // fall to the largest.
        int radius = blastType == 0 ? 147456 : blastType == 1 ? 245760 : 344064;
        // A bomb with a lit fuse loses one fuse step for each blast of type 0 or 2 landing within
        // twice the radius; at zero it sets off three explosions around itself, clears bombX to
        // -1, and doubles the radius of the current blast.
        if (bombX != -1 && fuseLit && blastType != 1 && isWithinRange(x, y, bombX, bombY, radius * 2)) {
            bombFuse--;
            if (bombFuse <= 0) {
                spawnExplosion(bombX - 98304, bombY - 49152, false);
                spawnExplosion(bombX + 98304, bombY + 49152, false);
                spawnExplosion(bombX, bombY, false);
                bombX = -1;
                radius <<= 1;
            }
        }
        // Type 1 blasts (super throws) push no sprites; only types 0 and 2 do.
        if (blastType != 1) {
            int sprite = 32;
            // Only sprite slots 0 to 31 are checked; carried sprites, the player's actor, type 5
            // actors and sprites with flag 8 are never pushed.
            while (--sprite >= 0) {
                byte actor = spriteActor[sprite];
                if (spriteCarrier[sprite] == -1 && actor != playerActor && actorType[actor] != 5 && !hasSpriteFlag(sprite, 8) && isWithinRange(x, y, posX[sprite], posY[sprite], radius)) {
                    // type 3 actors survive the first weak blast
                    if (actorType[actor] == 3) {
                        // The first weak blast only marks the actor with flag 16384; the next
                        // blast, or any type 2 blast, pushes it.
                        if (!hasActorFlag(actor, 16384) && blastType != 2) {
                            setActorFlag(actor, 16384, true, false);
                            continue;
                        }
                        pushSprite(sprite, x, y, true);
                        continue;
                    }
                    pushSprite(sprite, x, y, true);
                }
            }
        }
    }

    public static final void drawGrenadeCounter() {
        if (skillLevel > 0) {
            Graphics g;
            drawSprite(g = graphics, superGrenades > 0 ? 33 : 32, 11, 11);
            drawString(5, grenadeText, 22, 12, 6);
        }
    }

    public static final void drawThrow(Graphics g, int cameraX, int cameraY) {
        if (throwStartTime == -1) {
            return;
        }
        int player;
        // A player sprite of -128 means there is nothing to throw from.
        if ((player = AppTHQswcw.playerSprite) == -128) {
            return;
        }
        int startX = posX[player] + dirX[player] * 4;
        int startY = posY[player] + dirY[player] * 4 + groundOffset;
        int step;
        // the grenade flies for 8 frames along an arc, then explodes
        if ((step = frameCounter - throwStartTime) < 8) {
            int arc = -sinScaled(step * 256 / 8, 49152);
            int x = interpolate(startX, throwTargetX, step, 8);
            int y = arc + interpolate(startY, throwTargetY, step, 8);
            int screenX = toScreen(x) - cameraX;
            int screenY = toScreen(y) - cameraY - 12;
            setColor(g, 0);
            fillRect(g, screenX - 1, screenY - 1, 3, 3);
            return;
        }
        spawnExplosion(throwTargetX, throwTargetY, superThrow);
        onThrowLanded();
        explodeAt(throwTargetX, throwTargetY, superThrow ? 1 : 0);
        clearThrow();
    }

    public static final void checkPickupTile(int x, int y) {
        int tileX = toTile(x);
        int tileY = toTile(y);
        byte tile;
        // Grenade tiles are picked up only below the cap of 3; the time-stop tile works in any
        // skill level except zone mode (gameMode 2), and item tile 42 needs skill above 3.
        if ((tile = getTile(tileX, tileY)) != 0 && skillLevel > 0 && (tile == 25 && grenades < 3 || tile == 26 && superGrenades < 3) || tile == 29 && gameMode != 2
                || skillLevel > 3 && tile == 42) {
            if (tile == 25) {
                spawnEffect((byte) 8, fromTile(tileX), fromTile(tileY));
                // A normal grenade pickup refills to 3, while a super pickup adds one up to 3.
                setGrenades(3, false);
                setTile(tileX, tileY, (byte) 49, true);
                showHint(100);
            } else if (tile == 26) {
                spawnEffect((byte) 8, fromTile(tileX), fromTile(tileY));
                setGrenades(minOf(superGrenades + 1, 3), true);
                setTile(tileX, tileY, (byte) 50, true);
                showHint(101);
            } else if (tile == 29) {
                spawnEffect((byte) 8, fromTile(tileX), fromTile(tileY));
                timeStopStart = frameCounter;
                setTile(tileX, tileY, (byte) 53, false);
                spawnPopup(fromTile(tileX), fromTile(tileY), (byte) 1);
            } else if (tile == 42) {
                spawnEffect((byte) 9, fromTile(tileX), fromTile(tileY));
                addScore(100);
                setItemsCollected(itemsCollected + 1);
                setTile(tileX, tileY, (byte) 55, false);
                spawnPopup(fromTile(tileX), fromTile(tileY), (byte) 3);
                checkAllItems();
            }
            redrawHud();
        }
    }

    public final void tick() {
        updateFrame();
        // With doubleSpeed on, the whole frame update runs twice per tick.
        if (doubleSpeed) {
            updateFrame();
        }
    }

    private static void updateFrame() {
        boolean wasFrozen = AppTHQswcw.frozen;
        // Frozen is recomputed every frame; while frozen, timeStopStart moves forward with the
        // frame so frozen time does not use up the time stop.
        AppTHQswcw.frozen = AppTHQswcw.transitionActive || dying || cutsceneActive;
        if (AppTHQswcw.frozen && timeStopStart >= 0) {
            timeStopStart++;
        }
        if (AppTHQswcw.frozen != wasFrozen) {
            onFreezeChanged();
        }
        if (gameOver) {
            return;
        }
        // A pending event outside auto play stops play and switches to state 73 before anything
        // else is updated.
        if (!autoPlay && pendingEvent != -1) {
            playing = false;
            changeState(73);
            return;
        }
        // frameCounter only advances when the frame time is above 200, while tickCount advances on
        // every update.
        if (getFrameTime() > 200) {
            frameCounter++;
        }
        tickCount++;
        if (scheduledEvent != -1) {
            runScheduledEvent();
        }
        // onTimeUp fires on exact equality, so it runs once when frameCounter reaches timeLimit.
        if (frameCounter == timeLimit) {
            onTimeUp();
        }
        int player = AppTHQswcw.playerSprite;
        if (!dying && !AppTHQswcw.transitionActive) {
            if (!autoPlay) {
                updateLevelScript();
                updateThemeEvents(levelTypes[currentLevel], frameCounter);
            }
            // The script and the updates can end the game mid-frame; these checks stop the rest of
            // the frame from running on a finished game.
            if (gameOver) {
                return;
            }
            updateEffects();
            updateActors(false);
            updateSprites();
            if (gameOver) {
                return;
            }
            updatePlayer(player);
            if (speedBoost) {
                moveSpeed = baseSpeed * 2;
                updateBoost();
            } else {
                moveSpeed = baseSpeed;
            }
            // The run speed is 7/6 of the move speed, for example 12 becomes 14, and the boost
            // doubles the base first.
            runSpeed = moveSpeed * 7 / 6;
            if (bombX != -1 && fuseLit) {
                updateBomb();
            }
            updateCamera();
            updateHud();
            updateTimers();
            if (scanEnabled > 0 && AppTHQswcw.playerSprite != -1) {
                findNearbyTile(posX[AppTHQswcw.playerSprite], posY[AppTHQswcw.playerSprite], 147456);
                tileUnderPlayer = foundType;
                boolean onClimbTile;
                setClimbAvailable(onClimbTile = tileUnderPlayer == 27);
                int onGrabTile;
                setGrabAvailable((onGrabTile = tileUnderPlayer == 28 ? 1 : 0) != 0 && actorRank[playerActor] < 6);
                if (climbMode) {
                    climbX = foundX;
                    climbY = foundY;
                } else if (grabMode) {
                    grabX = foundX;
                    grabY = foundY;
                }
                // Tile events fire only outside auto play, on a found tile that is neither a climb
                // tile (27) nor a grab tile (28).
                if (!autoPlay && tileUnderPlayer != -1 && !onClimbTile && onGrabTile == 0) {
                    onTileEntered(levelTypes[currentLevel], tileUnderPlayer);
                }
            }
            return;
        }
        // Frozen path: the transition flag is read before updateFrozen may clear it, and a dying
        // player wobbles in place until deathPhase 3 lets actors and sprites update again.
        boolean wasTransition = AppTHQswcw.transitionActive;
        updateFrozen();
        if (dying) {
            moveActorTo(playerActor, player, posX[player] + cosScaled(frameCounter, 2), posY[player] + sinScaled(frameCounter, 2));
        }
        if (!dying || deathPhase == 3) {
            updateActors(wasTransition);
            updateSprites();
        }
    }

    public static boolean hasNewUnlocks() {
        if (newlyUnlockedWorlds != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    public static void requestResume() {
        if (frozen) {
            pauseMenuOpen = false;
            resumeRequested = true;
        }
    }

    public static boolean isCarrying() {
        if (!grabMode && !climbMode) {
            return false;
        }
        return true;
    }

    public final boolean hasQueuedActions() {
        if (isCarrying()) {
            return false;
        }
        if (queueTop > -1) {
            return true;
        }
        return false;
    }

    public static void handleActionKey() {
        if (!gameOver && !inputLocked) {
            if (grabMode) {
                // While the player sprite has flag 32, grab and climb are not released and the
                // action key does nothing; forceAction releases regardless.
                if (!hasSpriteFlag(playerSprite, 32)) {
                    releaseGrab();
                    return;
                }
            } else if (climbMode) {
                if (!hasSpriteFlag(playerSprite, 32)) {
                    releaseClimb();
                    return;
                }
            } else if (queueTop > -1) {
                performAction(actionQueue[queueTop]);
                queueTop--;
            }
            return;
        }
    }

    public static void forceAction() {
        if (!gameOver && !inputLocked) {
            if (grabMode) {
                releaseGrab();
                return;
            }
            if (climbMode) {
                releaseClimb();
                return;
            }
            if (queueTop > -1) {
                performAction(actionQueue[queueTop]);
                queueTop--;
            }
            return;
        }
    }

    public static void jumpToSelectedWorld() {
        int world = worldOfPage(selectedPage);
        currentLevel = worldFirstLevel[world];
    }

    public final void resetAndReload() {
        resetTransition();
        reloadLevel();
    }

    public static void leaveToMenu() {
        menuSelection = -1;
        menuPrevious = -1;
        stopLevel();
        returnToMenu();
    }

    public static void leaveLevel() {
        stopLevel();
        returnToMenu();
    }

    public static void resetTransition() {
        resetScreen();
        transitionStep = 0;
    }

    public static void resetResultStep() {
        resultStep = 0;
    }

    public static void openPauseMenu() {
        pauseMenuOpen = true;
    }

    public static void leaveWithDelay() {
        stopLevel();
        setDelay(1000);
    }

    public static boolean atMidWorldLevel() {
        return isMidWorldLevel();
    }

    public static boolean isLevelFinished() {
        return levelFinished;
    }

    public static void clearContinueDirectly() {
        continueDirectly = false;
    }

    public final void leaveAndRefreshMenu() {
        stopLevel();
        returnToMenu();
        menuRefresh = true;
    }

    public final void leaveAndShowBest() {
        stopLevel();
        returnToMenu();
        int world = worldOfPage(selectedPage);
        setDisplayedBest(bestScores[world]);
    }

    public static void resetProgress() {
        tutorialShown = false;
        levelFinished = false;
        currentLevel = 0;
        completedWorlds = 0;
        continueCount = 0;
        bonusLevelsUnlocked = 0;
        selectedPage = 0;
        selectedItem = 0;
    }

    public static void restartWorld() {
        currentLevel = worldFirstLevel[worldOfLevel(currentLevel)];
        int world;
        selectedPage = pageOfWorld(world = worldOfLevel(currentLevel));
        selectedItem = itemOfWorld(world);
    }

    public static void requestSave() {
        saveRequested = true;
    }

    public static void buildUnlockSummary() {
        String title = getText(32);
        summaryBuffer.setLength(0);
        summaryBuffer.append(title);
        summaryBuffer.append('|');
        int listedGroups = 0;
        for (int world = 0; world < worldCount; world++) {
            if ((newlyUnlockedWorlds & 1 << world) != 0) {
                int group = itemOfWorld(world);
                // each group name is listed only once
                if ((listedGroups & 1 << group) == 0) {
                    summaryBuffer.append(getText(357 + group));
                    summaryBuffer.append('|');
                    listedGroups |= 1 << group;
                }
            }
        }
        unlockSummary = summaryBuffer.toString();
    }

    public static void completeLevel() {
        showResults = true;
        finishedLevel = currentLevel;
        int world;
        finishedWorld = world = worldOfLevel(finishedLevel);
        levelFinished = true;
        newlyUnlockedWorlds = 0;
        if (isWorldEndLevel(finishedLevel)) {
            updateBestScore(world);
            int unlockedBefore = 0;
            int remaining = AppTHQswcw.worldCount;
            while (--remaining >= 0) {
                if (!isWorldLocked(remaining)) {
                    unlockedBefore |= 1 << remaining;
                }
            }
            // A negative value or one of 32767 or more (worlds 0 to 14 all set) counts as
            // everything already complete; the check runs before the current world's bit is added,
            // so it reflects the state before this clear.
            if (completedWorlds < 32767 && completedWorlds >= 0) {
                worldsAlreadyComplete = false;
            } else {
                worldsAlreadyComplete = true;
            }
            int finished = worldOfLevel(finishedLevel);
            completedWorlds |= 1 << finished;
            int unlockedAfter = 0;
            int remainingAfter = AppTHQswcw.worldCount;
            while (--remainingAfter >= 0) {
                if (!isWorldLocked(remainingAfter)) {
                    unlockedAfter |= 1 << remainingAfter;
                }
            }
            // Unlock state is sampled before and after marking the world complete; the bits set
            // only afterwards are the worlds this clear opened, for example before 0b011 and after
            // 0b111 give 0b100.
            newlyUnlockedWorlds = ~unlockedBefore & unlockedAfter;
            // continue with the first unlocked world that is not yet completed
            int nextWorld = -1;
            for (int candidate = 0; candidate < AppTHQswcw.worldCount; candidate++) {
                if (!isWorldLocked(candidate) && !isWorldCompleted(candidate)) {
                    nextWorld = candidate;
                    break;
                }
            }
            // When every unlocked world is already complete, play resumes at the start of the
            // world just finished.
            if (nextWorld == -1) {
                nextWorld = finished;
            }
            currentLevel = worldFirstLevel[nextWorld];
        } else {
            // Inside a world the next level follows in order, wrapping to level 0 after the last;
            // the score at this point becomes the checkpoint score.
            currentLevel = (currentLevel + 1) % levelCount;
            checkpointScore = score;
        }
        selectedPage = pageOfLevel(currentLevel);
        // Finishing on a level that is not the first of a world lets play go straight on; demo
        // mode always goes straight on.
        continueDirectly = isMidWorldLevel();
        if (demoMode) {
            continueDirectly = true;
        }
        progressPending = true;
        selectedItem = itemOfLevel(currentLevel);
        // Medals are awarded only on a world-end level, and the strictest threshold is tested
        // first, so a score above gold never falls through to a lower rank; all three comparisons
        // are strict, so a score equal to a threshold earns the lower medal.
        if (isWorldEndLevel(finishedLevel)) {
            if (score > goldScore) {
                medalRank = 3;
                return;
            }
            if (score > silverScore) {
                medalRank = 2;
                return;
            }
            if (score > bronzeScore) {
                medalRank = 1;
                return;
            }
            medalRank = 0;
        }
    }

    public static void syncSelection() {
        selectedPage = pageOfLevel(currentLevel);
        selectedItem = itemOfLevel(currentLevel);
        progressPending = false;
    }

    public static boolean shouldContinueDirectly() {
        return continueDirectly;
    }

    public static boolean isProgressPending() {
        return progressPending;
    }

    public static boolean isFirstFinalWorldClear() {
        if (isWorldEndLevel(finishedLevel) && finishedWorld == 9 && !worldsAlreadyComplete) {
            return true;
        }
        return false;
    }

    public static boolean isShowingResults() {
        return showResults;
    }

    public static boolean isSelectedWorldLocked() {
        int world;
        return isWorldLocked(world = worldOfPage(selectedPage));
    }

    public static final boolean isWorldLocked(int world) {
        // In demo mode only worlds 0 and 1 can ever be unlocked, whatever completedWorlds holds.
        if (demoMode && world > 1) {
            return true;
        }
        int requirement;
        // bit 28 set: every listed world must be completed, otherwise any one of them
        int requireAll = ((requirement = worldRequirements[world]) & 0x10000000) != 0 ? 1 : 0;
        int mask = requirement & 0xefffffff;
        if (requireAll != 0) {
            if ((completedWorlds & mask) != mask) {
                return true;
            }
            return false;
        }
        if (mask != 0 && (completedWorlds & mask) == 0) {
            return true;
        }
        return false;
    }

    public static final boolean isWorldCompleted(int world) {
        if ((completedWorlds & 1 << world) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isMidWorldLevel() {
        int world = AppTHQswcw.worldCount;
        // A level that is the first level of any world is not a mid-world level.
        while (--world >= 0) {
            if (worldFirstLevel[world] == currentLevel) {
                return false;
            }
        }
        return true;
    }

    public static final void startTimer() {
        timerStart = frameCounter;
        timerValue = 0;
    }
}
