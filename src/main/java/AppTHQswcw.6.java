import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {

   public static int frameDelay2 = 70;
   public static Display display;
   public static AppTHQswcw instance;
   public static final Object lock = new Object();
   public static byte[] buffer;
   public static int tickCount;
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int scrollY;
   private static int pendingKey;

   public static final Object[] objectPool = new Object[20];
   public static final Sprite[] spriteSlots = new Sprite[20];
   public static final String[] strings = new String[385];
   public static final int[] charWidths = new int[129];
   public static int[] loadStats;
   public static final byte[] byteTable;

   public static DataInputStream input;
   public static int[] flags;
   public static int levelIndex;
   public static byte[][] bitmaps;
   public static volatile int frameCounter;
   public static int cursorDx;
   public static int cursorDy;
   public static int battleTimer;
   public static int animTick;
   public static int animFrame;
   public static int mapWidth;
   public static int mapHeight;
   public static int frameDelay;
   public static byte[] terrainTiles;
   public static byte[] keyBuffer;
   public static final int[] lookupY;
   public static int[] keyTimes;
   public static int fadeStep;
   public static int menuIndex;
   public static final int canvasHeight;
   public static final int bufferSize;
   public static StringBuffer textBuffer;
   public static final StringBuffer logBuffer;
   public static int focusIndex;
   public static int fadeLevel;
   public static boolean paused;
   public static boolean cheatUsed;
   public static byte unitTypeB;
   public static byte layerBCount;
   public static byte layerCCount;
   public static byte[] actionCodes;
   public static byte[] bufferA;
   public static byte[] bufferB;
   public static byte[] bufferC;
   public static int[] layerOffsets;
   public static int activeUnit;
   public static int activeSlot;
   public static int activeCount;
   public static final byte[] colorTable;
   public static final byte[] slotType;
   public static final byte[] slotFirst;
   public static final byte[] slotRefCount;
   public static final int[] firstUnit;
   public static final int[] moveTableA;
   public static final int[] facingAngle;
   public static final byte[] unitKinds;
   public static final int[] groupNext;
   public static final int[] animFrames;
   public static final int[] angle;
   public static final int[] delayTable;
   public static final int[] cursorX2;
   public static final int[] anchorCodes;
   public static final byte[] groupFlags;
   public static final int[] cellCols;
   public static final int[] lastSeen;
   public static final int[] cellOrder;
   public static final int[] posX;
   public static final int[] posY;
   public static int cursorScreenX;
   public static int cursorScreenY;
   public static int blockMask;
   public static int comboLevel;
   public static int[] comboTimes;
   public static int comboTimer;
   public static int attackRangeX;
   public static int attackRangeY;
   public static int guardX;
   public static int guardY;
   public static int idleSince;
   public static int stepCooldown;
   public static boolean engaged;
   public static int animFrame2;
   public static int hintX;
   public static int hintY;
   public static int hoverCell;
   public static int pageSize;
   public static boolean dialogFlag;
   public static boolean gameOver;
   public static int actionCount;
   public static boolean actionFlag;
   public static int actionTimer;
   public static int lastTargetY;
   public static int queueCount;
   public static int cursorMode;
   public static final int[] queue;
   public static int arrowFrame;
   public static int cameraLimit;
   public static int viewWidth;
   public static int wallCount;
   public static boolean cheatsEnabled;
   public static boolean cheatFlag;
   public static boolean hasMenu;
   public static boolean hasList;
   public static boolean autoPlay;
   public static boolean fastForward;
   public static boolean idleFlag;
   public static byte cheatCommand;
   public static boolean modeChanged;
   public static boolean pathHasWall;
   public static boolean pathBlocked;
   public static int hitX;
   public static int hitY;
   public static boolean keyMenu;
   public static int dragOffsetX;
   public static int dragOffsetY;
   public static int[] levelScores;
   public static int combo;
   public static int chainLength;
   public static int hitCount;
   public static int frameTick;
   public static int currentLevel;
   public static int saveScore;
   public static int currentSlot;
   public static int baseTime;
   public static int prevFocusSlot;
   public static int difficulty3;
   public static boolean cascading;
   public static boolean levelsLoaded;

   public static final void runTurn(boolean restart) {
      // The spawning pass runs only on a fresh turn. A restart skips it and only re-applies the
      // cell codes below.
      if(!restart) {
         wallCount = 0;
         int cell = mapWidth * mapHeight;

         while(--cell >= 0) {
            byte code;
            if((code = keyBuffer[cell]) == 42) {
               // Code 42 cells are counted here before any other handling, so wallCount reflects
               // the map as loaded.
               ++wallCount;
            }

            int row = cell / mapWidth;
            int col;
            int centerX = tileCenter(col = cell % mapWidth);
            int centerY = tileCenter(row);
            if(code == 1) {
               int targetX = Integer.MIN_VALUE;
               int targetY = Integer.MIN_VALUE;
               // Look for a neighbouring tile of type 44 to face towards
               for(int x = col - 1; x <= col + 1 && targetX == Integer.MIN_VALUE; x++) {
                  for(int y = row - 1; y <= row + 1 && targetX == Integer.MIN_VALUE; y++) {
                     if(tileTypeAt(x, y) == 44) {
                        targetX = tileCenter(x);
                        targetY = tileCenter(y);
                     }
                  }
               }

               // With no type-44 tile among the 8 neighbours, the unit faces the map centre. For a
               // 10x8 map that is (245760, 196608).
               if(targetX == Integer.MIN_VALUE) {
                  targetX = mapWidth * 49152 / 2;
                  targetY = mapHeight * 49152 / 2;
               }

               int direction = angleOf(targetX - centerX, targetY - centerY);
               byte group;
               if((group = placeUnit((byte)0, (byte)(difficulty3 == 0 ? 6 : 1), 49152 * col, 49152 * row, (byte)0, direction)) != -1) {
                  byte slot = slotFirst[group];
                  activeUnit = group;
                  activeSlot = slot;
                  cursorScreenX = cursorX2[slot];
                  cursorScreenY = anchorCodes[slot];
                  if(difficulty3 == 1) {
                     actionCount = 3;
                     actionFlag = false;
                     selectTarget(64, 1, true);
                     // On this difficulty the unit is shifted one tile right and two tiles down
                     // from its spawn cell.
                     posX[activeSlot] += 49152;
                     posY[activeSlot] += 98304;
                  }
               }
            }
         }
      }

      activeCount = 0;
      int cell = mapWidth * mapHeight;

      while(--cell >= 0) {
         byte code = keyBuffer[cell];
         int row = cell / mapWidth;
         int col;
         int centerX = tileCenter(col = cell % mapWidth);
         int centerY = tileCenter(row);
         // On restart, both 51 and 27 cells become 27, so converted cells are normalised before
         // the checks below.
         if(restart && (code == 51 || code == 27)) {
            setCellCode(col, row, (byte)27, false);
         }

         // Bits 0 to 5 of blockMask disable codes 25 to 30. For example, a mask of 4 clears every
         // code-27 cell.
         if(blockMask != 0 && code >= 25 && code <= 30 && (blockMask & 1 << code - 25) != 0) {
            setCellCode(col, row, (byte)0, false);
         }

         byte current;
         // This re-reads the cell because the two setCellCode calls above may have changed it.
         if((current = keyBuffer[cell]) >= 31 && current <= 34 || current == 43) {
            // Code 43 spawns the same kind as 31, but the unit is also given flag 128.
            byte kind = current == 43 ? (byte)31 : current;
            byte spawned;
            // Unit kinds 1 to 4 come from codes 31 to 34. Only kind 1 gets size 6; the others get
            // size 1.
            if(!restart && autoPlay && (spawned = placeUnitOfKind((byte)(kind - 31 + 1), kind == 31 ? (byte)6 : (byte)1, 49152 * col, 49152 * row, (byte)1, 0)) != -1) {
               if(current == 43) {
                  setFlag(spawned, 128, true, false);
               }

               boolean altMode = kind == 32;
               startMove(spawned, altMode ? 0 : 1, altMode, false);
            }
            continue;
         }

         if(current == 27) {
            // Code 27 cells need arrowFrame 3 or more, code 28 cells need 2 or more, and code 42
            // cells need 4 or more.
            if(arrowFrame > 2) {
               addSlot(current, tileCenter(col), tileCenter(row));
            }
            continue;
         }

         if(current == 28) {
            if(arrowFrame > 1) {
               addSlot(current, tileCenter(col), tileCenter(row));
            }
            continue;
         }

         if(current == 14) {
            setTouch(centerX, centerY);
            continue;
         }

         if(current != 30 && current != 45) {
            if(current == 29) {
               allocPair(centerX, centerY, -1, (byte)1);
               continue;
            }

            if(current == 42 && arrowFrame > 3) {
               allocPair(centerX, centerY, -1, (byte)3);
            }
            continue;
         }

         attemptMove(restart, current, row, col);
      }
   }

   public static final byte placeUnit(byte kind, byte size, int x, int y, byte team, int direction) {
      byte count = scaleByActive(kind, size);
      byte slot;
      // If group assignment fails, the allocated slot is released again, so a partially built
      // group never survives.
      if((slot = (byte)allocSlot(kind, (byte)-3, (byte)-2, x, y, (byte)0, direction)) != -1) {
         if(!assignGroupTargets(kind, count, x, y, slot)) {
            decrementActive(slot);
            clearSlot(slot);
            return -1;
         }

         colorTable[slot] = team;
      }

      return slot;
   }

   public static final byte placeUnitOfKind(byte kind, byte size, int x, int y, byte team, int direction) {
      return (byte)allocSlot(kind, team, (byte)-2, x, y, scaleByActive(kind, size), direction);
   }

   public static final boolean assignGroupTargets(byte kind, int count, int x, int y, byte group) {
      byte leader;
      // The leader keeps the group's facing. The other members start with direction 384.
      if((leader = (byte)appendSlot(group, kind, x, y, facingAngle[group])) == -1) {
         return false;
      }

      // The group holds one leader plus count-1 more members. A count of 1 or less adds only the
      // leader.
      int index = count - 1;

      while(--index >= 0) {
         byte member;
         if((member = (byte)appendSlot(group, kind, x, y, 384)) != -1) {
            int memberX;
            int memberY;
            if(kind == 0) {
               setPlacement(leader, member, kind == 0, false, true);
               // For kind 0, setPlacement reports the member position through animTick and
               // animFrame.
               memberX = animTick;
               memberY = animFrame;
            } else {
               // Spread the other members on a circle around the spawn point
               int circleX = x + cosScaled(index * 512 / count, 3072);
               int circleY = y + sinScaled(index * 512 / count, 3072);
               if(isInsideMap(circleX, circleY)) {
                  memberX = circleX;
                  memberY = circleY;
               } else {
                  memberX = x;
                  memberY = y;
               }
            }

            posX[member] = memberX;
            posY[member] = memberY;
         }
      }

      return true;
   }

   public static final void loadLevels() {
      // The levels header is parsed only once. Later calls return without reloading it.
      if(!levelsLoaded) {
         levelsLoaded = true;
         loadResourceSection(decodeString("/levels"), 0, false);
         int offset = 0;
         // The header section holds three count bytes, then unitTypeB action codes, then
         // layerBCount bytes and two runs of layerCCount bytes. After those come layerCCount
         // 4-byte ints, which are read at the running offset.
         offset++;
         layerBCount = byteTable[0];
         offset++;
         layerCCount = byteTable[1];
         offset++;
         unitTypeB = byteTable[2];
         actionCodes = new byte[unitTypeB];

         int index;
         for(index = 0; index < unitTypeB; ++index) {
            actionCodes[index] = byteTable[offset++];
         }

         bufferA = new byte[layerBCount];

         for(index = 0; index < layerBCount; ++index) {
            bufferA[index] = byteTable[offset++];
         }

         bufferB = new byte[layerCCount];

         for(index = 0; index < layerCCount; ++index) {
            bufferB[index] = byteTable[offset++];
         }

         bufferC = new byte[layerCCount];

         for(index = 0; index < layerCCount; ++index) {
            bufferC[index] = byteTable[offset++];
         }

         layerOffsets = new int[layerCCount];

         for(index = 0; index < layerCCount; ++index) {
            layerOffsets[index] = readInt(byteTable, offset);
            offset += 4;
         }

         levelScores = new int[layerCCount];
      }
   }

   public static final void loadLevel(int level) {
      // Section 0 is the header, so level n is stored in section n+1.
      loadResourceSection(decodeString("/levels"), level + 1, false);
      // The level section is the width byte, then the height byte, then width*height terrain
      // codes, then width*height key codes.
      mapWidth = byteTable[0];
      mapHeight = byteTable[1];
      int size = mapHeight * mapWidth;
      // terrainTiles and keyBuffer must already hold at least width*height bytes.
      System.arraycopy(byteTable, 2, terrainTiles, 0, size);
      System.arraycopy(byteTable, 2 + size, keyBuffer, 0, size);
   }

   public static final void sortSlots() {
      boolean sorted;

      do {
         sorted = true;
         // This is a bubble sort over the first 48 entries of cellOrder, by descending posY,
         // repeated until a full pass makes no swap.
         int index = 48;

         while(--index > 0) {
            int current = cellOrder[index];
            int previous = cellOrder[index - 1];
            if(posY[current] > posY[previous]) {
               cellOrder[index] = previous;
               cellOrder[index - 1] = current;
               sorted = false;
            }
         }
      } while(!sorted);
   }

   // Map coordinates are fixed-point values with 49152 units per tile
   public static final int tileOf(int value) {
      // Map coordinates are fixed point with 49152 per tile, so value 100000 lies in tile 2.
      // Negative values get an extra tile subtracted before the truncating division, so -1 maps to
      // tile -1 rather than 0.
      return value < 0?(value - 49152) / 49152:value / 49152;
   }

   public static final int tileRemainder(int value) {
      // This keeps the offset inside a tile non-negative for negative coordinates, so -1 gives
      // 49151 rather than -1.
      return value < 0?49152 + value % 49152:value % 49152;
   }

   public static final int tileCenter(int tile) {
      // The centre is half a tile past the origin, so tile 2 gives 98304 + 24576 = 122880.
      return tile * 49152 + 24576;
   }

   public static final int tileOrigin(int tile) {
      return tile * 49152;
   }

   public static final byte cellAt(int x, int y) {
      return getTile(tileOf(x), tileOf(y));
   }

   public static final byte cellTypeAt(int x, int y) {
      return tileTypeAt(tileOf(x), tileOf(y));
   }

   public static final void setViewWidth(int width) {
      viewWidth = width;
   }

   public static final void resetQueue() {
      queueCount = 0;
      cursorMode = -1;
   }

   public static final void pushQueue(int value) {
      // The queue is a ring of 11 entries, and cursorMode points at the newest one. queueCount
      // keeps counting past 11, so it is not a valid index; after 12 pushes the first entry has
      // been overwritten.
      cursorMode = (cursorMode + 1) % 11;
      queue[cursorMode] = value;
      ++queueCount;
   }

   public static final void selectTarget(int cell, int anchor, boolean finished) {
      dialogFlag = true;
      hoverCell = cell;
      resolveAnchor(anchor);
      hintX = animTick;
      hintY = animFrame;
      pageSize = frameTick;
      gameOver = finished;
      rebuildBuffers();
   }

   public static final void clearSelection2() {
      hintX = -1;
      hintY = -1;
      hoverCell = -1;
      pageSize = -1;
      dialogFlag = false;
   }

   public static final void setUnitPosition(int group, int unit, int x, int y) {
      posX[unit] = x;
      posY[unit] = y;
      byte code = cellAt(x, y);
      groupFlags[unit] = code;
      boolean wasSolid = hasMask(unit, 2);
      boolean solid = isSolidCode(code);
      setMask(unit, 2, solid, false);
      if(wasSolid != solid) {
         updateUnitFrame(slotType[group], unit, angle[unit]);
      }

      int offsetX = tileRemainder(x);
      int offsetY = tileRemainder(y);
      boolean masked;
      // A unit on a solid cell is never counted as next to code 24.
      boolean nearby = !(masked = hasMask(unit, 2)) && hasNeighbourOf(24, x, y);
      setMask(unit, 4, nearby, false);
      if(group == activeUnit) {
         boolean edge = nearEdge(x, y, offsetX, offsetY);
         setMask(unit, 128, edge, false);
         if(edge) {
            lastSeen[unit] = frameTick;
         }

         int target;
         int mask;
         boolean value;
         if(unit == activeSlot) {
            if(nearby || cellAt(x + cursorDx, y + cursorDy) == 24) {
               // The 256 flag is left alone when mask 1 is already set, or when a column was seen
               // within the last 8 ticks and the time gap is at least 100.
               if(hasMask(unit, 1) || frameTick - cellCols[unit] <= 8 && getTimeBase() - getPointerX() >= 100) {
                  return;
               }

               target = unit;
               mask = 256;
               value = true;
            } else {
               if(masked) {
                  return;
               }

               target = unit;
               mask = 256;
               value = false;
            }
         } else {
            // Other members of the active group get mask 4 only while the active slot has it and
            // they are not on a solid cell.
            boolean leaderNearby = unit != activeSlot && hasMask(activeSlot, 4);
            target = unit;
            mask = 4;
            if(leaderNearby && !masked) {
               value = true;
            } else {
               value = false;
            }
         }

         setMask(target, mask, value, false);
      }

   }

   private static boolean hasNeighbourOf(int code, int x, int y) {
      return cellAt(x - 49152, y) == code||cellAt(x + 49152, y) == code||cellAt(x, y - 49152) == code||cellAt(x, y + 49152) == code;
   }

   private static boolean nearEdge(int x, int y, int offsetX, int offsetY) {
      // 36864 and 12288 are three quarters and one quarter of a tile. A blocked side only counts
      // when the unit is not already hugging the opposite side of its tile.
      return offsetX < 36864 && isEdgeBlocked(x - 49152, y, false) || offsetX > 12288 && isEdgeBlocked(x + 49152, y, false) || offsetY < 36864 && isEdgeBlocked(x, y - 49152, false) || offsetY > 12288 && isEdgeBlocked(x, y + 49152, false);
   }

   public static final void setUnitState(int type, int unit, int direction) {
      angle[unit] = direction;
      delayTable[unit] = frameTick;
      updateUnitFrame(type, unit, direction);
   }

   public static final void updateUnitFrame(int type, int unit, int direction) {
      // Units on a cell flagged solid (mask 2) always move at 4915, whatever their type.
      int speed = hasMask(unit, 2)?4915:(type == 0?9830:(type == 2?7021:(type == 1?4096:(type == 4?4915:6144))));
      int stepX = cosScaled(direction, speed);
      int stepY = sinScaled(direction, speed);
      cursorX2[unit] = stepX;
      anchorCodes[unit] = stepY;
      if(unit == activeSlot) {
         // When the active slot is slowed, the cursor still leads by the normal type-0 step of
         // 9830, so the camera look-ahead does not shrink with movement speed.
         if(speed == 4915) {
            cursorScreenX = cosScaled(direction, 9830);
            cursorScreenY = sinScaled(direction, 9830);
         } else {
            cursorScreenX = stepX;
            cursorScreenY = stepY;
         }
      }

   }

   public static final void attackNearest() {
      int slot = activeSlot;
      int x = posX[slot];
      int y = posY[slot];
      int tileX = tileOf(x);
      int tileY = tileOf(y);
      int target = -1;
      int targetGroup = -1;
      int group = 32;

      while(--group >= 0) {
         // Every group has flag 2 cleared first, so only the chosen target group ends the scan
         // with it set.
         setFlag(group, 2, false, false);
         byte color;
         if(target != -1 || (color = colorTable[group]) != 2 && color != 3 && color != 4 && color != 5) {
            continue;
         }

         for(int unit = slotFirst[group]; unit != -1; unit = groupNext[unit]) {
            int unitX = posX[unit];
            int unitY = posY[unit];
            // The target must be within 245760, which is five tiles, and inside the attack sector
            // but not the guard sector.
            if(!hasMask(unit, 8) && isInsideCircle(x, y, unitX, unitY, 245760) && isInSector(attackRangeX, attackRangeY, x, y, unitX, unitY, 4096)
                  && !isInSector(guardX, guardY, x, y, unitX, unitY, 4096)) {
               scanPath(unit, tileX, tileY);
               if(!pathBlocked) {
                  boolean typeTwo = slotType[group] == 2;
                  boolean flagged = hasFlag(group, 16);
                  boolean released = hasFlag(group, 32);
                  if(typeTwo) {
                     // A type-2 group with flag 16 but not flag 32 is marked with flag 2 and
                     // skipped as a target. The outer loop then keeps searching.
                     if(flagged && !released) {
                        setFlag(group, 2, true, false);
                        break;
                     }

                     target = unit;
                     targetGroup = group;
                     break;
                  }

                  target = unit;
                  targetGroup = group;
                  break;
               }
            }
         }
      }

      if(target != -1) {
         // The first sighting only starts the timer. A strike needs a second call after the delay
         // has passed.
         if(idleSince == -1) {
            idleSince = frameTick;
         } else if(slotType[targetGroup] != 3) {
            int delay = comboTimes[slotType[unitKinds[target]] - 1];
            // A wall on the path multiplies the delay by 4 when the target has mask 4, otherwise
            // by 2 when the attacker does. A base of 4 becomes 16 or 8.
            if(pathHasWall) {
               if(hasMask(target, 4)) {
                  delay <<= 2;
               } else if(hasMask(slot, 4)) {
                  delay <<= 1;
               }
            }

            if(frameTick - idleSince >= delay) {
               commitStrike(target, posX[slot], posY[slot], false);
               idleSince = frameTick;
            }
         }

         setFlag(targetGroup, 2, true, false);
         return;
      }

      // With no target, the timer is reset so the next sighting starts a fresh wait.
      idleSince = -1;
   }

   public static final void updateCooldown() {
      if(animFrame2 == 0) {
         // The cooldown stays within 0 to cameraLimit. It rises by 4 when idle and falls by
         // animFrame2*comboLevel/2 otherwise.
         stepCooldown = clampValue(stepCooldown + 4, 0, cameraLimit);
      } else {
         stepCooldown = clampValue(stepCooldown - animFrame2 * comboLevel / 2, 0, cameraLimit);
      }

      if(stepCooldown == 0) {
         for(int unit = firstUnit[activeUnit]; unit != -1; unit = animFrames[unit]) {
            if(hasMask(unit, 16)) {
               commitStrike(unit, hitX, hitY, false);
               // After a strike, the cooldown is refilled only when the active group still has
               // more than one unit.
               if(slotRefCount[activeUnit] > 1) {
                  stepCooldown = cameraLimit;
                  return;
               }
               break;
            }
         }

      }
   }

   public static final void decayComboTimer() {
      if(comboTimer == -1) {
         // Each expiry lowers comboLevel and halves comboTimes[0], so starting from 4 the delay
         // goes 4, 2, 1, 0.
         comboTimer = frameTick + 300;
         --comboLevel;
         comboTimes[0] /= 2;
      } else {
         comboTimer = frameTick + 300;
      }
   }

   public static final void resetComboTimer() {
      comboTimer = -1;
      comboLevel = 5;
      comboTimes[0] = 4;
   }

   public static final int addScaledX(int base, int direction, int length) {
      return base + cosScaled(direction, length);
   }

   public static final int addScaledY(int base, int direction, int length) {
      return base + sinScaled(direction, length);
   }

   public static final boolean isInSector(int dirX, int dirY, int originX, int originY, int pointX, int pointY, int margin) {
      int dx = pointX - originX;
      int dy = pointY - originY;
      int sideX = dirX;
      int sideY = dirY;
      int shiftedY;
      int shiftedX;
      // The origin is pushed by margin towards the side given by the direction signs before
      // comparing slopes.
      if(sideX < 0) {
         shiftedY = dy + margin;
         if(sideY < 0) {
            shiftedX = dx - margin;
         } else {
            shiftedX = dx + margin;
         }
      } else {
         shiftedY = dy - margin;
         if(sideY < 0) {
            shiftedX = dx - margin;
         } else {
            shiftedX = dx + margin;
         }
      }

      // A zero x offset would make the slope undefined, so this case is decided by the signs
      // alone.
      if(shiftedX == 0) {
         if(sideX > 0) {
            if(shiftedY > 0) {
               return true;
            }
            return false;
         }

         if(sideX < 0) {
            if(shiftedY < 0) {
               return true;
            }
            return false;
         }

         return false;
      }

      int slope = divFixedPoint(shiftedY, shiftedX);
      if(sideX == 0) {
         if(sideY < 0) {
            if(shiftedX > 0) {
               return true;
            }
            return false;
         }

         if(shiftedX < 0) {
            return true;
         }
         return false;
      }

      int dirSlope = divFixedPoint(sideY, sideX);
      // The slope comparison flips when the point is on the other side of the y axis from the
      // direction.
      if(shiftedX > 0 && sideX > 0 || shiftedX < 0 && sideX < 0) {
         if(slope > dirSlope) {
            return true;
         }
         return false;
      }

      if(slope < dirSlope) {
         return true;
      }
      return false;
   }

   public static final void readCheatProperty() {
      String property;
      // The property must equal TRUE exactly, in upper case, after trimming.
      cheatsEnabled = (property = instance.getAppProperty("Enable-Cheats")) != null && "TRUE".equals(property.trim());
      cheatCommand = -1;
   }

   public static void handleCommand(int command) {
      if(cheatsEnabled) {
         command = 9831;
      }

      if(cheatsEnabled) {
         boolean handled = true;
         int state = getCurrentState();
         switch(command) {
            case 8802:
               holdBlock();
               holdAttack();
               setJump();
               raisePeakRank(4);
               break;
            case 9830:
               cheatCommand = 4;
               break;
            case 9831:
               if(state == 16) {
                  startNewGame();
               }
               break;
            case 13155:
               fastForward = false;
               idleFlag = false;
               break;
            case 13158:
               fastForward = true;
               idleFlag = true;
               break;
            case 13410:
               if(!cheatUsed && state == 16) {
                  // Both score cheats are blocked once cheatUsed is set.
                  saveScore = -268435457;
                  currentLevel = 9 == layerCCount - 1?unitTypeB - 1:bufferC[10] - 1;
                  currentSlot = currentLevel - 1;
                  setPendingKey(69);
               }
               break;
            case 14118:
               modeChanged = !modeChanged;
               break;
            case 16998:
               setFrameWait(2000);
               cascading = true;
               checkMove(actionCodes[currentLevel], 58, 17);
               break;
            case 18022:
               fastForward = true;
               break;
            case 18230:
               if(state == 16) {
                  setScore(3, false);
                  setScore(1, true);
               }
               break;
            case 25463:
               if(state == 16) {
                  keyMenu = false;
                  setPendingKey(73);
               }
               break;
            case 26166:
               autoPlay = false;
               break;
            case 26232:
               fastForward = false;
               break;
            case 26679:
               if(state == 16) {
                  startLevel(1);
               }
               break;
            case 29219:
               if(state == 16) {
                  while(!fastForward && slotRefCount[activeUnit] > 1) {
                     removeSlot(firstUnit[activeUnit]);
                  }
               }
               break;
            case 29300:
               cheatCommand = -1;
               break;
            case 29494:
               autoPlay = true;
               break;
            case 29495:
               if(state == 16) {
                  loadLevel(currentLevel);
                  refreshView(true);
               }
               break;
            case 29538:
               if(state == 16) {
                  releaseChain(activeUnit);
               }
               break;
            case 29539:
               if(state == 16) {
                  releaseFirstType2();
               }
               break;
            case 29542:
               clearAllSlots();
               break;
            case 29560:
               if(state == 16) {
                  setPendingKey(69);
               }
               break;
            case 30342:
               hasMenu = !hasMenu;
               break;
            case 30502:
               hasList = !hasList;
               break;
            case 30761:
               frameTick = baseTime + prevFocusSlot;
               break;
            case 34404:
               if(!cheatUsed) {
                  saveScore = -268435457;
                  setOptionFlag(4, true);
                  setOptionFlag(2, true);
                  setOptionFlag(7, true);
                  setOptionFlag(1, true);
                  setOptionFlag(8, true);
                  setOptionFlag(0, true);
                  setOptionFlag(3, true);
               }
               break;
            case 34662:
               cheatCommand = 0;
               break;
            default:
               handled = false;
               break;
         }

         // Codes in this range select a level directly
         if(!cheatUsed && command >= 489217 && command <= 489237 && state == 16) {
            int lowByte;
            // levelPick indexes bufferC, so it must stay below layerCCount.
            byte levelPick = (byte)((lowByte = command & 255) / 16 * 10 + lowByte % 16 - 1);
            currentLevel = bufferC[levelPick];
            setPendingKey(69);
            handled = true;
         }

         cheatFlag |= handled;
      }

   }

   public static final int pathCost(int x, int y, boolean fullSpeed) {
      // Unless moving at full speed, the drag offset is a quarter of the cursor step. A step of
      // 9830 gives 2457.
      dragOffsetX = cursorScreenX / (fullSpeed?1:4);
      dragOffsetY = cursorScreenY / (fullSpeed?1:4);
      return traceFrom((byte)0, x, y, fullSpeed?1073741824:0, getTimeBase());
   }
}
