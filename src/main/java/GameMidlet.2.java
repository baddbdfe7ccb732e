import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static int frameDelay2 = 70;
    public static Display display;
    public static GameMidlet instance;
    public static final Object lock = new Object();
    public static byte[] buffer;
    public static int tickCount;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    private static int counter;
    public static final int[] charWidths = new int[129];
    public static int cameraY2;
    public static int[] flags;
    private static long lastTime;
    public static int cursorX;
    public static short[] shortTable;
    public static int lastIndex;
    public static int mapCols;
    public static final String[] menuLabels;
    public static int frame;
    public static int animTick;
    public static int animFrame;
    public static int menuOffset;
    public static final byte[] fontData;
    public static int mapWidth;
    public static int mapHeight;
    public static Image image;
    public static int mode;
    public static int stage;
    public static boolean paused2;
    public static boolean ready;
    public static int pendingCount;
    public static int frameDelay;
    public static int nextTick;
    public static int lastTick;
    public static boolean paused3;
    public static byte[] terrainTiles;
    public static byte[] keyBuffer;
    public static final int[] lookupX;
    public static final int[] lookupY;
    public static int[] keyTimes;
    public static int fadeStep;
    public static final int bufferSize;
    public static StringBuffer textBuffer;
    public static final StringBuffer logBuffer;
    public static int focusIndex;
    public static int fadeLevel;
    public static boolean paused;
    public static boolean cheatUsed;
    public static boolean connected;
    public static boolean exitRequired;
    public static byte stateHash;
    public static int activeUnit;
    public static int activeSlot;
    public static int activeCount;
    public static final byte[] colorTable;
    public static final byte[] slotType;
    public static final byte[] slotFirst;
    public static final int[] levelSizes;
    public static final int[] slotY;
    public static final int[] colors;
    public static final int[] boardLayout;
    public static final byte[] slotRefCount;
    public static final int[] firstUnit;
    public static final int[] frameDelays;
    public static final int[] moveTableA;
    public static final int[] facingAngle;
    public static final int[] cellIds;
    public static final int[] cellOffsets;
    public static final byte[] unitKinds;
    public static final int[] groupIndex;
    public static final int[] groupNext;
    public static final int[] animFrames;
    public static final int[] angle;
    public static final int[] delayTable;
    public static final int[] cursorX2;
    public static final int[] anchorCodes;
    public static final byte[] groupFlags;
    public static final int[] cellRows;
    public static final int[] cellCols;
    public static final int[] actorSlots;
    public static final int[] itemIds;
    public static final int[] lastSeen;
    public static final int[] healthAnim;
    public static final int[] goalX;
    public static final int[] goalY;
    public static final int[] goalXDelta;
    public static final int[] goalYDelta;
    public static final byte[] colorBytes;
    public static final int[] lineFlags;
    public static final int[] cellOrder;
    public static final int[] posX;
    public static final int[] posY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int dropCount;
    public static int comboLevel;
    public static int comboCount;
    public static int[] comboTimes;
    public static int comboTimer;
    public static int comboStep;
    public static int hoverCell;
    public static int arrowFrame;
    public static int queueHead;
    public static final int[] queueKinds;
    public static byte difficulty;
    public static boolean blockFlag;
    public static int hintIndex2;
    public static int frameTick;
    public static int bestScore;
    public static int currentSlot;
    public static int keyCode;
    public static int highlightSlot;
    public static int lastKey;
    public static boolean flashing;

    // Bubble sort of the first n entries by the layer of their tile type; -1 entries sort first.
    public static final void sortUnits(final int n) {
        boolean sorted;
        do {
            sorted = true;
            int i = n;
            while (--i > 0) {
                // Entries are indices into lookupY, or -1. The layer of an entry is
                // fontData[lookupY[entry]], and -1 counts as layer -1.
                final int n2 = GameMidlet.lookupX[i];
                final int n3 = GameMidlet.lookupX[i - 1];
                // Entries swap only when strictly less, so equal layers keep their relative order,
                // which makes the sort stable. Every pass that swaps anything forces one more
                // pass.
                if (((n2 == -1) ? (byte) -1 : GameMidlet.fontData[GameMidlet.lookupY[n2]]) < ((n3 == -1) ? (byte) -1 : GameMidlet.fontData[GameMidlet.lookupY[n3]])) {
                    GameMidlet.lookupX[i] = n3;
                    GameMidlet.lookupX[i - 1] = n2;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    /**
     * Draws the keyTimes positions that fall within 12 pixels of this cell's centre on each axis,
     * shifted to the cell's screen origin (n3, n4). A cell holding tile 18 draws none.
     */
    private static void drawUnitsNear(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        if (GameMidlet.paused3) {
            return;
        }
        if (getTile(n, n2) == 18) {
            return;
        }
        // Map cells are 24 pixels square; this is the cell centre, e.g. cell 3 gives 3*24+12 = 84.
        final int x = n * 24 + 12;
        final int y = n2 * 24 + 12;
        // Only the first fadeStep entries are read, with a cap of 30.
        for (int n5 = minOf(GameMidlet.fadeStep, 30); --n5 >= 0; ) {
            // Positions are packed as x in the high and y in the low 16 bits.
            final short n6 = (short) (GameMidlet.keyTimes[n5] >>> 16);
            final short n7 = (short) GameMidlet.keyTimes[n5];
            if (absoluteValue(n6 - x) < 12 && absoluteValue(n7 - y) < 12) {
                drawFrameAt(g, -1, n3 + (n6 - x), n4 + (n7 - y), 0);
            }
        }
    }

    private static void drawTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        // While paused3 is set, tiles whose fontData layer is below 5 are not drawn.
        if (GameMidlet.paused3 && GameMidlet.fontData[n5] < 5) {
            return;
        }
        // The seed depends only on the cell position and the tile at the mirrored cell. Drawing
        // the same cell on the same map therefore seeds the generator the same way every time.
        Game.SeededRandom.setSeed(n + n2 + getTile(GameMidlet.mapWidth - n, GameMidlet.mapHeight - n2));
        switch (n5) {
            case 0: {
                drawSprite(graphics, 73, n3, n4, ((cellKind(n, n2) == 4) ? ((byte)1) : 0) != 0 ? 4 : (absoluteValue(cosScaled(n * 100, 5) + sinScaled(n2 * 100, 5)) % 4));
                break;
            }
            case 1: {
                drawSprite(graphics, 73, n3, n4, 4);
                break;
            }
            case 8: {
                if (GameMidlet.bestScore == 1) {
                    drawFrameAt(graphics, 128, n3, n4, 0);
                    break;
                }
                break;
            }
            case 11: {
                drawSprite(graphics, 71, n3, n4, 0);
                break;
            }
            case 12: {
                drawSprite(graphics, 71, n3, n4, 1);
                break;
            }
            case 13:
            case 14: {
                if (GameMidlet.bestScore == 1 || GameMidlet.bestScore == 2) {
                    drawTileWalls(graphics, n, n2, n3, n4, 80 + n5 - 13);
                    break;
                }
                drawSprite(graphics, 80 + n5 - 13, n3 + 12, n4 + 48, 0);
                drawSideWalls(graphics, n, n2, n3, n4);
                break;
            }
            case 15: {
                drawSprite(graphics, 72, n3 + 12, n4 + 24, n5 - 11);
                if (GameMidlet.bestScore == 1 && (n >= GameMidlet.mode || n < GameMidlet.mode + 11 || n2 >= GameMidlet.stage || n2 < GameMidlet.stage + 13)) {
                    final byte b1 = GameMidlet.terrainTiles[n2 * GameMidlet.mapWidth + n];
                    // The high bit of a terrain byte is a flag, not part of the tile id.
                    if ((b1 & 0xFF & 0x80) == 0x0) {
                        markTile(tileCenter(n), tileCenter(n2) - toFixed(52), n2, n);
                    }
                    break;
                }
                break;
            }
            case 18: {
                // Neighbour flags for tile 18: b2..b4 look 1..3 rows up, b5/b6 left and right, b7
                // below, and b8..b11 the four diagonals. Off-map neighbours read as 25, so they
                // count as not 18.
                final boolean b2 = getTile(n, n2 - 1) == 18;
                final boolean b3 = getTile(n, n2 - 2) == 18;
                final boolean b4 = getTile(n, n2 - 3) == 18;
                final boolean b5 = getTile(n - 1, n2) == 18;
                final boolean b6 = getTile(n + 1, n2) == 18;
                final boolean b7 = getTile(n, n2 + 1) == 18;
                final boolean b8 = getTile(n - 1, n2 - 1) == 18;
                final boolean b9 = getTile(n + 1, n2 - 1) == 18;
                final boolean b10 = getTile(n - 1, n2 + 1) == 18;
                final boolean b11 = getTile(n + 1, n2 + 1) == 18;
                // A run of exactly two 18s ending here, with room above, is drawn one row higher
                // (n4 - 24). The second branch covers the three-high case at n4 - 48.
                if (b2 && !b3 && n2 > 1) {
                    drawSprite(graphics, 85, n3, n4 - 24, n % 2);
                    if (getTile(n - 1, n2 - 2) == 18) {
                        drawSprite(graphics, 86, n3, n4, 0);
                    }
                    else if (getTile(n + 1, n2 - 2) == 18) {
                        drawSprite(graphics, 86, n3 + 24, n4, 0);
                    }
                }
                else if (n2 > 2 && (!b2 || !b3 || !b4)) {
                    if (b2 && b3 && !b4) {
                        drawSprite(graphics, 85, n3, n4 - 48, n % 2);
                    }
                    else if (!b2) {
                        drawSprite(graphics, 85, n3, n4, n % 2);
                        if (b8) {
                            drawSprite(graphics, 86, n3, n4 + 24, 0);
                        }
                        else if (b9) {
                            drawSprite(graphics, 86, n3 + 24, n4 + 24, 0);
                        }
                    }
                }
                else {
                    // Interior of a block of 18s. When bestScore is 2, the overlay is drawn only
                    // if the left, right and lower neighbours are all 18.
                    drawSprite(graphics, 83, n3, n4, 0);
                    if (GameMidlet.bestScore != 2 || (b7 && b5 && b6)) {
                        drawSprite(graphics, 84, n3 + 12, n4 + 12, randomBelow(2));
                    }
                }
                if (cellKind(n, n2) == 4) {
                    drawSprite(graphics, 84, n3 + 12, n4 + 12, 2);
                }
                if (b2) {
                    if ((b7 || n2 == GameMidlet.mapHeight - 1) && n > 0) {
                        if (!b5) {
                            drawSprite(graphics, 87, n3 + 12, n4 + 12, n2 % 3);
                        }
                    }
                    if (b7 && n < GameMidlet.mapWidth - 1) {
                        if (!b6) {
                            drawSprite(graphics, 87, n3 + 12, n4 + 12, 3 + (2 + n2) % 3);
                        }
                    }
                }
                if (b3 && b7 && n2 > 2) {
                    if (getTile(n - 1, n2 - 2) != 18) {
                        if (b5) {
                            drawSprite(graphics, 86, n3, n4, 0);
                        }
                    }
                    if (getTile(n + 1, n2 - 2) != 18) {
                        if (b6) {
                            drawSprite(graphics, 86, n3 + 24, n4, 0);
                        }
                    }
                }
                if (b2 && b7 && n2 > 2) {
                    if (!b8 && b5) {
                        drawSprite(graphics, 86, n3, n4 + 24, 0);
                    }
                    else if (!b9 && b6) {
                        drawSprite(graphics, 86, n3 + 24, n4 + 24, 0);
                    }
                }
                if (!b7 && n2 < GameMidlet.mapHeight - 1) {
                    if (b5 && b6) {
                        drawSprite(graphics, 87, n3 + 12, n4 + 12, 6 + n % 3);
                    }
                    if (!b5) {
                        drawSprite(graphics, 88, n3 + 12, n4 + 12, 0);
                    }
                    if (!b6) {
                        drawSprite(graphics, 88, n3 + 12, n4 + 12, 1);
                    }
                }
                if (b2 && b5 && !b8) {
                    drawSprite(graphics, 89, n3 + 12, n4 + 12, 0);
                }
                else if (b2 && b6 && !b9) {
                    drawSprite(graphics, 89, n3 + 12, n4 + 12, 1);
                }
                // Corner pieces that look one row down are skipped on the bottom row.
                if (n2 < GameMidlet.mapHeight - 1) {
                    if (b5 && b7 && !b10) {
                        drawSprite(graphics, 89, n3 + 12, n4 + 12, 2);
                    }
                    else if (b6 && b7 && !b11) {
                        drawSprite(graphics, 89, n3 + 12, n4 + 12, 3);
                    }
                    break;
                }
                break;
            }
            case 19:
            case 20: {
                // Tiles 19 and 20 get a random offset of 12..23 pixels on each axis.
                drawSprite(graphics, 75, n3 + randomBelow(12) + 12, n4 + randomBelow(12) + 12, 0);
                break;
            }
            case 21:
            case 22:
            case 23: {
                if (GameMidlet.bestScore == 1 || GameMidlet.bestScore == 2) {
                    drawTileWalls(graphics, n, n2, n3, n4, 77 + n5 - 21);
                    break;
                }
                drawSprite(graphics, 77 + n5 - 21, n3 + 12, n4 + 48, 0);
                drawSideWalls(graphics, n, n2, n3, n4);
                break;
            }
            case 24: {
                drawSprite(graphics, 82, n3 + 12, n4 + 24, 0);
                if (cellKind(n, n2) == 57) {
                    setColor(graphics, 4473924);
                    // Twenty-one speckles of 2..4 pixels, since the count runs from 20 down to 0.
                    for (int count = 20; count >= 0; --count) {
                        fillRectSafe(graphics, n3 + randomBelow(24), n4 + randomBelow(24), 2 + randomBelow(3), 2 + randomBelow(3));
                    }
                }
                break;
            }
            case 25: {
                drawSprite(graphics, 73, n3, n4, randomBelow(4));
                break;
            }
            case 26: {
                drawSprite(graphics, -1, n3 + randomBelow(24), n4 + randomBelow(24), randomBelow(4));
                break;
            }
            case 29:
            case 30:
            case 31: {
                // Tiles 29..31 pick frames 0..2 of sprite 68.
                drawFrameAt(graphics, 68, n3 + 12, n4 + 24, n5 - 29);
                final byte tile;
                // When the cell below also holds an id of 29 or more, it is drawn now at 24 pixels
                // lower, and that can cascade downward. The cascade stops at the bottom edge
                // because off-map cells read as 25.
                if ((tile = getTile(n, n2 + 1)) >= 29) {
                    drawTile(graphics, n, n2 + 1, n3, n4 + 24, tile, false);
                    break;
                }
                break;
            }
        }
        drawTileEffect(graphics, n, n2, n3, n4);
    }

    public static final void drawTileEffect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final byte cellKind;
        if ((cellKind = cellKind(n, n2)) != 0) {
            if (cellKind == 25) {
                if (GameMidlet.arrowFrame > 0) {
                    drawFrame(graphics, 34, n3 + 12, n4 + 12);
                }
            }
            else if (cellKind == 26) {
                if (GameMidlet.arrowFrame > 0) {
                    drawFrame(graphics, 35, n3 + 12, n4 + 12);
                }
            }
            else if (cellKind == 27) {
                drawHighlight(graphics, n3, n4);
            }
            else if (cellKind == 28) {
                if (GameMidlet.arrowFrame > 1 && GameMidlet.blockFlag && GameMidlet.hoverCell == -1) {
                    // Draws frame 37 three times when the active unit's slotRefCount is below 6,
                    // and once otherwise.
                    int n5 = (GameMidlet.slotRefCount[GameMidlet.activeUnit] < 6) ? 3 : 1;
                    while (--n5 >= 0) {
                        drawFrame(graphics, 37, n3 + 12, n4 + 12);
                    }
                }
            }
            else if (cellKind == 46) {
                drawFrame(graphics, 36, n3 + 12, n4 + 12);
            }
            else if (cellKind == 47) {
                drawFrame(graphics, 37, n3 + 12, n4 + 12);
            }
        }
    }

    private static void drawTileWalls(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (GameMidlet.isWallTile(getTile(n + 1, n2)) || GameMidlet.isWallTile(getTile(n + 1, n2 - 1))) {
            drawSprite(graphics, 74, n3 + 24, n4 + 12, 0);
        }
        if (GameMidlet.isWallTile(getTile(n - 1, n2)) || GameMidlet.isWallTile(getTile(n - 1, n2 - 1))) {
            drawSprite(graphics, 74, n3, n4 + 12, 0);
        }
        if (GameMidlet.isWallTile(getTile(n - 1, n2 + 1))) {
            drawSprite(graphics, 74, n3, n4 + 36, 0);
        }
        if (GameMidlet.isWallTile(getTile(n + 1, n2 + 1))) {
            drawSprite(graphics, 74, n3 + 24, n4 + 36, 0);
        }
        drawSprite(graphics, n5, n3 + 12, n4 + 48, 0);
    }

    private static void drawSideWalls(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (GameMidlet.isWallTile(getTile(n - 1, n2)) || GameMidlet.isWallTile(getTile(n - 1, n2 - 1))) {
            drawSprite(graphics, 74, n3, n4, randomBelow(2));
        }
        if (GameMidlet.isWallTile(getTile(n - 1, n2 + 1))) {
            drawSprite(graphics, 74, n3, n4 + 24, randomBelow(2));
        }
    }

    // Cells outside the map read as tile 25.
    public static final byte getTile(int n, int n2) {
        // Coordinates are tile indices; anything off the map reads as tile 25, so neighbour checks
        // at the edges need no bounds test of their own.
        if (n < 0 || n >= GameMidlet.mapWidth || n2 < 0 || n2 >= GameMidlet.mapHeight) {
            return 25;
        }
        // The high bit of a terrain byte is a flag. It is masked off here so callers only ever see
        // ids 0..127.
        return (byte) (GameMidlet.terrainTiles[n2 * GameMidlet.mapWidth + n] & 0x7f);
    }

    public static final void locateTile(int i, boolean b) {
        GameMidlet.animFrame = (GameMidlet.animTick = -1);
        // The scan runs from the last cell backwards, so the match with the highest index wins. If
        // no cell matches, animTick and animFrame stay -1.
        for (int n = GameMidlet.mapWidth * GameMidlet.mapHeight; --n >= 0; ) {
            if (GameMidlet.keyBuffer[n] == i) {
                final int n2 = n / GameMidlet.mapWidth;
                // Row-major split. With mapWidth 20, index 47 gives row 2, column 7.
                final int n3 = n - n2 * GameMidlet.mapWidth;
                // With b set, the result is the column and row; without it, tileCenter of each.
                if (b) {
                    GameMidlet.animTick = n3;
                    GameMidlet.animFrame = n2;
                }
                else {
                    GameMidlet.animTick = tileCenter(n3);
                    GameMidlet.animFrame = tileCenter(n2);
                }
                return;
            }
        }
    }

    /**
     * The same test as isBlocked, but it takes the coordinates tileOf expects and converts them to
     * tiles first.
     */
    public static final boolean isBlockedCell(final int n, final int n2, final boolean b) {
        return isBlocked(tileOf(n), tileOf(n2), b);
    }

    /**
     * A tile 18 blocks only when the cell above is also 18. With b set, tile 24 stays passable
     * even if isSolidTile says it is solid. Cell kinds 2 and 3 block whatever the tile is.
     */
    public static final boolean isBlocked(final int n, final int n2, final boolean b) {
        final byte tile = getTile(n, n2);
        final byte cellKind = cellKind(n, n2);
        if ((tile == 18 && getTile(n, n2 - 1) == 18) || (!b && isSolidTile(tile)) || (b && tile != 24 && isSolidTile(tile)) || cellKind == 3 || cellKind == 2) {
            return true;
        }
        return false;
    }

    public static final boolean checkTextBlock(int n, int n2, int n3, int n4, boolean b) {
        return isBlockedCell(addScaledX(n, n3, n4), addScaledY(n2, n3, n4), b);
    }

    public static final void drawSprite(Graphics graphics, int n, int n2, int n3, int n4) {
        // Each bestScore value shifts the frame index by 19. For example, sprite 73 with bestScore
        // 2 draws frame 111.
        drawFrameAt(graphics, n + GameMidlet.bestScore * 19, n2, n3, n4);
    }

    /**
     * The bounds are inclusive. A coordinate equal to mapWidth*49152 or mapHeight*49152 counts as
     * inside.
     */
    public static final boolean isInsideMap(int n, int n2) {
        return n >= 0 && n <= GameMidlet.mapWidth * 49152 && n2 >= 0 && n2 <= GameMidlet.mapHeight * 49152;
    }

    public static void layoutScreen() {
        if (GameMidlet.flashing) {
            // highlightSlot is 7/6 of keyCode, using integer division. With bufferSize 120 it is
            // 140, or 280 while flashing.
            GameMidlet.keyCode = GameMidlet.bufferSize * 2;
        }
        else {
            GameMidlet.keyCode = GameMidlet.bufferSize;
        }
        GameMidlet.highlightSlot = GameMidlet.keyCode * 7 / 6;
        // The order matters: layout and bounds are computed before the board is refreshed and the
        // camera centred. Key state is cleared last.
        layoutScreen2();
        computeBounds();
        refreshBoard(true);
        centerCamera();
        clearPressedKeys();
        clearHeldKeys();
    }

    public static final void setText(String s) {
        GameMidlet.textBuffer.setLength(0);
        if (s != null) {
            GameMidlet.textBuffer.append(s);
        }
    }

    /**
     * Placeholders 0..4 are replaced in order, and a null argument leaves its placeholder
     * untouched. The text is built in the shared textBuffer, which replaces anything setText put
     * there, so the result is returned as a String.
     */
    public static final String buildMessage(int n, String s, String s2, String s3, String s4, String s5) {
        GameMidlet.textBuffer.setLength(0);
        String s6 = getString(n);
        GameMidlet.textBuffer.append(s6);
        if (s != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 0, s);
        }
        if (s2 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 1, s2);
        }
        if (s3 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 2, s3);
        }
        if (s4 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 3, s4);
        }
        if (s5 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 4, s5);
        }
        s6 = GameMidlet.textBuffer.toString();
        return s6;
    }

    /**
     * This uses the shared logBuffer, so only the returned String outlives the next call.
     */
    public static final String intToString(final int i) {
        GameMidlet.logBuffer.setLength(0);
        GameMidlet.logBuffer.append(i);
        return GameMidlet.logBuffer.toString();
    }

    /**
     * Returns the single highest-priority direction in the order 1, 4, 8, 2. Use getFlagMask when
     * several directions can be held together. The argument b is not read.
     */
    public static int getFlags(boolean b) {
        if (checkFlagOne(b)) {
            return 1;
        }
        if (checkFlagSix(b)) {
            return 4;
        }
        if (checkFlagTwo(b)) {
            return 8;
        }
        if (checkFlagFive(b)) {
            return 2;
        }
        return 0;
    }

    public static int getFlagMask(boolean b) {
        int flags = 0;
        if (checkFlagOne(b)) {
            flags = 1;
        }
        if (checkFlagSix(b)) {
            flags |= 4;
        }
        if (checkFlagTwo(b)) {
            flags |= 8;
        }
        if (checkFlagFive(b)) {
            flags |= 2;
        }
        return flags;
    }

    public static boolean checkFlagSix(boolean b) {
        // Each direction is true when either its key code is pressed or the matching number key is
        // held.
        return isKeyPressed(6) || isKeyHeld(56);
    }

    public static boolean checkFlagOne(boolean b) {
        return isKeyPressed(1) || isKeyHeld(50);
    }

    public static boolean checkFlagTwo(boolean b) {
        return isKeyPressed(2) || isKeyHeld(52);
    }

    public static boolean checkFlagFive(boolean b) {
        return isKeyPressed(5) || isKeyHeld(54);
    }

    public static boolean checkFlagEight() {
        return isKeyPressed(8) || isKeyHeld(53);
    }

    public static int getAllFlags() {
        return getFlags(false);
    }

    public static boolean isMenuCode(int i) {
        return toGameAction(i) == 8 || i == 53;
    }

    public static int getOptionCount() {
        return 2;
    }

    public static String getLabelString(int brightness) {
        return getString(23 + brightness);
    }

    public static void applyMusicChoice() {
        final int currentState;
        // The setting is applied only while the current state is 70 or 71.
        if ((currentState = getCurrentState()) == 70 || currentState == 71) {
            setFlag(isMusicOn());
        }
    }

    public static void updateMusicMode() {
        final int currentState;
        if ((currentState = getCurrentState()) == 70 || currentState == 71) {
            // mapCols stores the music setting here as 1 or 0; isMusicOn reads it back.
            GameMidlet.mapCols = (isBusy() ? 1 : 0);
        }
    }

    public static final boolean isMusicOn() {
        if (GameMidlet.mapCols == 1) {
            return true;
        }
        return false;
    }

    public static final void queueAndResume(int n, int n2, int n3) {
        queueCommand(n, n2, n3);
        GameMidlet.paused = false;
    }

    public static final void resumeAfter(int n, int n2) {
        GameMidlet.paused = false;
    }

    public static final void pauseAfterClear() {
        queueFlush();
        GameMidlet.paused = true;
    }

    public static final void pauseAfterQueue(int n) {
        queueEvent(n);
        GameMidlet.paused = true;
    }

    public static final void queueSplashOne() {
        queueAndResume(1, 70, 1000);
    }

    public static final void queueSplashTwo() {
        // The splash id is 2 plus bestScore.
        queueAndResume(2 + GameMidlet.bestScore, 70, 1000);
    }

    public static final void queueSplashNone() {
        queueAndResume(0, 70, 0);
    }

    public static final void queueSplashSix() {
        queueAndResume(6, 70, 0);
    }

    public static final void queueSplashFive() {
        queueAndResume(5, 70, 0);
    }

    public static final void queueSplashSeven() {
        queueAndResume(7, 70, 0);
    }

    public static final void updateFadeEvent() {
        // Fires the first time (focusIndex -1), then again once more than fadeLevel ticks have
        // passed. The next interval is 17, 25 or 30 depending on frameTick % 3, and the event sent
        // is 8, 9 or 10 to match.
        if (GameMidlet.focusIndex == -1 || GameMidlet.frameTick - GameMidlet.focusIndex > GameMidlet.fadeLevel) {
            GameMidlet.focusIndex = GameMidlet.frameTick;
            final int n = GameMidlet.frameTick % 3;
            switch (n) {
                case 0: {
                    GameMidlet.fadeLevel = 17;
                    break;
                }
                case 1: {
                    GameMidlet.fadeLevel = 25;
                    break;
                }
                case 2: {
                    GameMidlet.fadeLevel = 30;
                    break;
                }
            }
            resumeAfter(8 + n, 40);
        }
    }

    public static final void resumeAt12() {
        resumeAfter(12, 80);
    }

    public static final void resumeAt18() {
        resumeAfter(18, 50);
    }

    public static final void resumeAt16() {
        resumeAfter(16, 80);
    }

    public static final void resumeAt11() {
        resumeAfter(11, 40);
    }

    public static final void resumeAt15() {
        resumeAfter(15, 100);
    }

    public static final void resumeAt19() {
        resumeAfter(19, 100);
    }

    public static void readDemoMode() {
        final String appProperty;
        // The property must read exactly "TRUE" after trimming, including case; anything else, or
        // a missing property, turns demo mode off.
        GameMidlet.cheatUsed = (appProperty = GameMidlet.instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
    }

    public static boolean isDemoMode() {
        return GameMidlet.cheatUsed;
    }

    public static void startDemo() {
        requestWait(2051, 128, true, true);
    }

    public static boolean isDemoPlaying() {
        return GameMidlet.cheatUsed && GameMidlet.currentSlot == 1;
    }

    public static void showTitleIfDemo() {
        if (GameMidlet.cheatUsed) {
            showTitle();
        }
    }

    public final void checkDemoPrompt() {
        if (GameMidlet.cheatUsed) {
            showDemoMessage();
        }
    }

    public final void checkDemoPromptTwice() {
        if (GameMidlet.cheatUsed) {
            checkDemoPrompt();
        }
    }

    public static String getGameUrl() {
        return GameMidlet.instance.buildGameUrl();
    }

    public static String getDemoTextA() {
        return getString(356);
    }

    public static String getDemoTextB() {
        return getString(355);
    }

    public final void checkDemoTick() {
        if (GameMidlet.cheatUsed) {
            showDemoMessage();
        }
    }

    public final void checkDemoTick2() {
        if (GameMidlet.cheatUsed) {
            showDemoMessage();
        }
    }

    private static void showDemoMessage() {
        if (GameMidlet.cheatUsed) {
            showError(getString(353));
        }
    }

    public static boolean isDemoFlagSet() {
        return GameMidlet.connected;
    }

    public static void markDemoDirty() {
        if (GameMidlet.cheatUsed) {
            GameMidlet.connected = true;
        }
    }

    public final void checkDemoTick3() {
        if (GameMidlet.cheatUsed) {
            showDemoMessage();
        }
    }

    public static String getDemoTextC() {
        return getString(354);
    }

    public final String buildGameUrl() {
        String url;
        if ((url = getAppProperty("Demo-Mode-Game-Url")) == null) {
            url = "N/A";
        }
        // exitRequired comes from the last platformRequest and selects message 130 over 129. A
        // missing URL property shows "N/A".
        if (GameMidlet.exitRequired) {
            return buildMessage(130, url, null, null, null, null);
        }
        return buildMessage(129, url, null, null, null, null);
    }

    public final void openGameUrl() {
        try {
            final String appProperty = getAppProperty("Demo-Mode-Game-Url");
            if (appProperty != null) {
                // If platformRequest throws, the exception is dropped and exitRequired keeps its
                // previous value.
                GameMidlet.exitRequired = platformRequest(appProperty);
            }
        }
        catch (Exception ex) {}
    }

    public static boolean hasStateChanged() {
        applyMusicChoice();
        // Changed means the selection differs from the value last recorded by updateStateHash, or
        // lastIndex differs from difficulty. applyMusicChoice runs first so the current setting is
        // included.
        if (GameMidlet.stateHash != getSelection()) {
            return true;
        }
        if (GameMidlet.difficulty != GameMidlet.lastIndex) {
            return true;
        }
        return false;
    }

    public static void saveGameState() {
        setFlag(true);
        updateStateHash();
    }

    public static void resetGameState() {
        setFlag(false);
        updateStateHash();
    }

    /**
     * Writes two bytes, the selection and then lastIndex, and returns the next offset. difficulty
     * is synced to lastIndex so hasStateChanged reports no change right after a save.
     */
    public static final int saveStateBlock(final byte[] array, final int n) {
        final int writeByte = writeByte(array, n, (byte)getSelection());
        updateStateHash();
        final int writeByte2 = writeByte(array, writeByte, (byte)GameMidlet.lastIndex);
        GameMidlet.difficulty = (byte)GameMidlet.lastIndex;
        return writeByte2;
    }

    /**
     * Reads back the two bytes in the order saveStateBlock wrote them and returns n + 2. The hash
     * and difficulty are resynced so a freshly loaded state does not count as changed.
     */
    public static final int readStateBlock(final byte[] array, final int n) {
        final byte b = readByte(array, n);
        final int n2 = n + 1;
        setVisible(b);
        updateStateHash();
        GameMidlet.lastIndex = readByte(array, n2);
        final int n3 = n2 + 1;
        GameMidlet.difficulty = (byte)GameMidlet.lastIndex;
        return n3;
    }

    public static final void updateStateHash() {
        GameMidlet.stateHash = (byte)getSelection();
    }

    public static final void resetIndex() {
        updateStateHash();
        GameMidlet.lastIndex = 0;
        GameMidlet.difficulty = 0;
    }

    public static boolean hasMultipleItems() {
        if (getMenuItemCount() > 1) {
            return true;
        }
        return false;
    }

    public static String getLanguageName(int n) {
        // n is used directly as an array index into getLanguageNames().
        return getLanguageNames()[n];
    }

    public static void resetLevel() {
        pauseAfterClear();
        requestReload();
    }

    public static void startLevel() {
        pauseAfterClear();
    }

    public static void showMenu() {
        queueSplashOne();
    }
}
