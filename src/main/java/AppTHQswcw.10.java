import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable
{
	public static int frameDelay2 = 70;
	public static Display display;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenMode;
	public static int scrollX;
	public static int scrollY;
	public static int keyMode;
	private static int pendingKey;
	public static final Object[] objectPool = new Object[20];
	public static final Sprite[] spriteSlots = new Sprite[20];
	public static final Animation[] sprites = new Animation[1];
	public static String errorText;
	public static int levelIndex;
	public static int lastResult;
	public static final String[] menuLabels;
	public static int frame;
	public static volatile int frameCounter;
	public static volatile boolean running;
	public static int hitIndex;
	public static int hoverIndex;
	public static int iconDivisor;
	public static int iconFrames;
	public static int mapHeight;
	public static Graphics backGraphics;
	public static final int bufferSize;
	public static int baseOffset;
	public static boolean dirty;
	public static int activeUnit;
	public static int activeSlot;
	public static final byte[] slotType;
	public static final byte[] slotRefCount;
	public static final int[] moveTableA;
	public static final int[] cellIds;
	public static final int[] cellOffsets;
	public static final byte[] unitKinds;
	public static final int[] groupIndex;
	public static final int[] groupNext;
	public static final int[] angle;
	public static final int[] cellCols;
	public static final int[] healthAnim;
	public static final int[] goalX;
	public static final int[] goalY;
	public static final byte[] colorBytes;
	public static final int[] lineFlags;
	public static final int[] cellOrder;
	public static final int[] posX;
	public static final int[] posY;
	public static int hoverCell;
	public static boolean dialogFlag;
	public static int queueCount;
	public static int arrowFrame;
	public static int[] randomTable;
	public static boolean blockedFlag;
	public static boolean hasTarget;
	public static int speedLevel;
	public static int frameTick;
	public static int cellCount;
	public static boolean animating;
	public static int angle2;
	public static int maxY2;
	public static int minX;
	public static int distance;
	public static boolean alive;
	public static int gcCounter;
	public static int[] dashPattern;
	public static int enemyCount;
	public static int killCount;
	public static int levelTime;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipW;
	private static int savedClipH;
	private static int bufferClipX;
	private static int bufferClipY;
	private static int bufferClipW;
	private static int bufferClipH;
	public static int animTick2;

	// Draws units and markers in depth order, relative to the given origin.
	public static final void drawBoard(int originX, int originY)
	{
		Graphics gfx = graphics;
		sortSlots();
		for (int rank = 48;
				--rank >= 0;)
		{
			int i;
			int index = cellOrder[rank];
			// Entries 32 and up are markers whose per-marker data sits at index - 32; lower
			// entries are units indexed directly.
			if (index >= 32)
			{
				i = index - 32;
				byte colorCode;
				// A colour byte of -128 marks an empty marker slot, which is skipped.
				if ((colorCode = colorBytes[i]) == -128)
					continue;
				int unitX = posX[index];
				int unitZ = posY[index];
				int cx = fromFixed(unitX) - originX;
				int cy = fromFixed(unitZ) - originY;
				int orderIdx;
				if ((orderIdx = lineFlags[i]) != -1)
				{
					if (orderIdx == 23)
					{
						drawFrame(gfx, orderIdx, cx, cy);
						if ((colorBytes[i]) == 4 && frameTick % 8 < 4)
							drawFrameAt(gfx, 24, cx, cy, 0);
						continue;
					}
					if (orderIdx == 69 || orderIdx == 70)
					{
						drawFrame(gfx, 39, cx + ((orderIdx == 69) ? -6 : 6), cy);
						drawFrameAt(gfx, orderIdx, cx, cy, frameTick / 2);
						continue;
					}
					if (orderIdx == 64)
					{
						drawFrameAt(gfx, orderIdx, cx, cy, 0);
						continue;
					}
					drawFrameAt(gfx, orderIdx, cx, cy, frameTick / 2);
					continue;
				}
				if (colorCode >= 1 && colorCode <= 3 && (colorCode != 1 || cellCount != 2))
				{
					int size = 0;
					int period = 12;
					int phase12 = frameTick % period;
					setColor(gfx, ((colorCode == 2 && cellCount == 2) ? 65280 : ((colorCode == 3) ? 16767543 : 65535)));
					int amplitude = (colorCode == 2) ? 48 : 24;
					int ellipseWidth;
					// The ring grows over a 12-tick period; the phase is scaled onto a 0..128
					// argument, and the height is 7/8 of the width. For example, with amplitude 48
					// and a width of 48, the height is 42.
					int ellipseHeight = (ellipseWidth = sinScaled(phase12 * 128 / period, amplitude)) * 7 / 8;
					drawArc(gfx, cx - (ellipseWidth >> 1), cy - (ellipseHeight >> 1), ellipseWidth, ellipseHeight);
				}
				continue;
			}
			i = index;
			// Empty units (offset -128) are skipped, and so is the active slot while alive is set,
			// since it is not drawn here.
			if (cellOffsets[i] == -128 || alive && i == activeSlot)
				continue;
			byte kind = unitKinds[i];
			byte type = slotType[kind];
			boolean active = hasFlag(kind, 2);
			boolean hover = hasFlag(kind, 1);
			int unitX = posX[i];
			int unitZ = posY[i];
			int colIndex = tileOf(unitX);
			int rowIndex = tileOf(unitZ);
			int cx = fromFixed(unitX) - originX;
			int cy = fromFixed(unitZ) - originY;
			boolean deadFlag = hasMask(i, 2);
			boolean sleepingFlag = hasMask(i, 8);
			int yOff = deadFlag ? -8 : 0;
			if (type == 3)
				yOff -= 23;
			int idleFrame = frameTick - cellCols[i];
			if (type != 3)
				drawFrame(gfx, 39, cx, (cy + yOff));
			else
			{
				if (type == 3)
				{
					setGraphicsColor(gfx, 855638016);
					int cr = 0;
					int ch = 0;
					int cw = 36;
					fillArc(gfx, cx - 18, (cy - 3 + yOff), cw, 27);
				}
			}
			boolean playIdleLoop = false;
			playIdleLoop = !dialogFlag && !animating && hasMask(i, 1) && !hasFlag(kind, 32);
			chooseIconPlan(kind, i, idleFrame, deadFlag, sleepingFlag, playIdleLoop);
			int iconId = hitIndex;
			int iconOffset = hoverIndex;
			int frameDiv = iconDivisor;
			int iconCount = iconFrames;
			if (iconId != -1)
			{
				int frameIndex;
				// Even-numbered slots step frame 41 one tick ahead, so that neighbouring units
				// using that animation do not move in lockstep.
				if (iconId == 41 && (i & 1) == 0)
					idleFrame++;
				int rowsArg = 0;
				if (hover && (type == 1 || type == 4))
					rowsArg = cellIds[kind];
				else
					rowsArg = angle[i];
				// The icon's frames form rows of iconOffset / frameDiv columns. The column comes
				// from elapsed ticks divided by iconCount, and the row comes from the direction
				// scaled into frameDiv buckets. For example, 32 / 8 gives 4 columns per row. A
				// divisor of -1 (unknown type) or a zero quotient would break this division, but
				// that case is skipped because iconId is then -1.
				int rowsPerIcon = iconOffset / frameDiv;
				int colInIcon = (idleFrame / iconCount) % rowsPerIcon;
				frameIndex = colInIcon + (rowsPerIcon * scaleCoord(frameDiv, rowsArg));
				int heightOffset = yOff - fromFixed(healthAnim[i]);
				drawFrameAt(gfx, iconId, cx, cy + heightOffset, frameIndex);
				if (type == 2)
				{
					if (!hasFlag(kind, 32) && hasFlag(kind, 16))
					{
						// The charge time is clamped to 0..10 ticks, which gives at most 2 overlay
						// draws.
						int chargeT = clampValue(frameTick - moveTableA[kind], 0, 10);
						int chargeDots = (chargeT * 2) / 10;
						while (--chargeDots >= 0)
						{
							drawFrameAt(gfx, 52, cx, cy + heightOffset, frameTick % 2);
						}
					}
				}
				else
				{
					if (type == 3)
					{
						int beamX;
						int beamZ;
						int beamFrame;
						if (activeSlot == -128 || hasFlag(kind, 32))
						{
							beamX = (unitX + 49152);
							beamZ = unitZ;
							beamFrame = scaleCoord(8, 0);
						}
						else
						{
							beamX = posX[activeSlot];
							beamZ = posY[activeSlot];
							beamFrame = scaleCoord(8, (cellIds[kind]));
						}
						int lx = fromFixed(beamX) - originX;
						int ly = fromFixed(beamZ) - originY;
						int idx = frameIndex;
						int y2 = cy + heightOffset - 8 + idx * 2;
						// The beam lines are clipped to a 48-pixel box around the unit. The buffer
						// clip is saved first and restored afterwards, so the clip does not leak
						// into later draws. The back buffer gets an absolute clip, while other
						// targets intersect with their current clip.
						saveBufferClip(gfx);
						int cr = 0;
						if (gfx == backGraphics)
							setClip(gfx, cx - 24, y2 - 24, 48, 48);
						else
							clipRect(gfx, cx - 24, y2 - 24, 48, 48);
						setColor(gfx, 9078657);
						drawLine(gfx, cx - 1, y2, lx, ly);
						drawLine(gfx, cx, y2, lx, ly);
						setColor(gfx, 0);
						drawLine(gfx, cx + 1, y2, lx, ly);
						restoreBufferClip(gfx);
						drawFrameAt(gfx, 55, cx, cy + heightOffset + frameIndex * 3, beamFrame);
						if (beamFrame >= 0 && beamFrame < 5)
							drawFrameAt(gfx, 56, cx, cy + heightOffset + frameIndex * 3, beamFrame);
					}
				}
				if (hasFlag(kind, 32))
				{
					// The random state is seeded from position and tick, so a given unit's bolt
					// shape is repeatable within one frame.
					int seed = unitX * unitZ + frameTick;
					setRandomState(seed);
					int bolts = 8;
					int shake = 10 - (nextRandom() % 10 >> 4);
					int boltH = 33 - (nextRandom() % 33 >> 2);
					int boltSpread = 160;
					int lastX = cx + nextRandom() % 3;
					int lastY = cy + heightOffset + (boltH >> 2) + (nextRandom() % 3) - (boltH >> 2);
					int k = bolts + 1;
					while (--k > 0)
					{
						int x = cx + cosScaled(boltSpread, cosScaled(sinScaled(((frameTick << 5) + (i << 6)), 512), shake >> 1));
						int y = cy + heightOffset + sinScaled(boltSpread, (boltH >> 1)) - (boltH >> 1);
						int nx = x + nextRandom() % 3;
						int ny = y + nextRandom() % 3;
						setColor(gfx, 64511);
						drawLine(gfx, lastX, lastY, nx, ny);
						setColor(gfx, 16777215);
						drawLine(gfx, lastX - 1, lastY, nx - 1, ny);
						lastX = nx;
						lastY = ny;
						boltSpread += 32;
					}
					int sparkBolts = 2 * 2;
					int brightness = nextRandom() & 255;
					int color = lerpColor(16777215, 64511, brightness);
					setColor(gfx, color);
					int sb = sparkBolts;
					while (--sb >= 0)
					{
						int dx = nextRandom();
						int x = cosScaled(dx, shake >> 1);
						int y = sinScaled(dx, boltH >> 1);
						int nx = cx + (x - 1 + nextRandom() % 3);
						int ny = cy + heightOffset - 11 + (y - 1 + nextRandom() % 3);
						drawLine(gfx, cx + x, cy + heightOffset - 11 + y, nx, ny);
					}
					int alpha = randomBelow(30);
					setGraphicsColor(gfx, (35 + alpha) << 24 | 0xfbff);
					int oradius = shake << 1;
					fillArc(gfx, (cx - (oradius >> 1) + 1), (cy + heightOffset - 11 - (boltH >> 1)), oradius, boltH);
				}
			}
			if (!sleepingFlag && !needsRedraw())
			{
				// The shared generator is reseeded with the tick before the tether sprites, so the
				// group member that randomBelow picks stays the same across both draws in a frame.
				SeededRandom.random.setSeed(frameTick);
				if (active)
					drawSprite(gfx, originX, originY, cx, cy, i, true, false);
				if (hover)
					drawSprite(gfx, originX, originY, cx, cy, i, false, true);
			}
			// The tile origins are converted back to pixels, so drawUnitSprite receives both the
			// tile's screen corner and the unit's own screen position.
			int cellS0 = fromFixed(tileOrigin(colIndex));
			int gridX0 = fromFixed(tileOrigin(rowIndex));
			drawUnitSprite(gfx, colIndex, rowIndex, cellS0 - originX, gridX0 - originY, cx, cy, 0x20, deadFlag, kind == activeUnit);
			if (i == activeSlot)
				drawFrameAt(gfx, 38, cx, cy + yOff - fromFixed(healthAnim[i]) - 33, arrowFrame);
		}
	}

	/**
	 * Maps a 0..256-style fraction onto v buckets with a half-bucket offset (+32 out of 512). For
	 * example, v = 8 and f256 = 96 gives (128 * 8) / 512 = 2.
	 */
	public static final int scaleCoord(int v, int f256)
	{
		return (f256 + 32) * v / 512;
	}

	public static final void drawSprite(Graphics graphics, int cameraX, int cameraY, int x, int y, int unitIndex, boolean active, boolean hover)
	{
		int gfx = unitIndex;
		// Does nothing when there is no active unit (-128) or when a redraw is pending.
		if (activeUnit == -128 || needsRedraw())
			return;
		byte count = slotRefCount[activeUnit];
		// Active tethers are only drawn for group members whose index is below the active unit's
		// reference count.
		if (active && groupIndex[gfx] >= count)
			return;
		int propY = slotType[unitKinds[gfx]] == 3 ? -29 : -12;
		int sourceRef = activeSlot;
		// Walks a random number of links (0..count-1) along the groupNext chain from activeSlot,
		// to choose the tether's source.
		int offset = randomBelow(count);
		while (--offset >= 0)
			sourceRef = groupNext[sourceRef];
		int propX = posX[sourceRef];
		int propZ = posY[sourceRef];
		int sx = fromFixed(propX) - cameraX;
		int sy = fromFixed(propZ) - cameraY + propY;
		int ty = y + propY;
		// The moving highlight cycles through positions 1..5 along the line. Adding the unit index
		// times 3 staggers the phase between units.
		int trail = 1 + (frameTick + gfx * 3) % 5;
		saveBufferClip(graphics);
		if (active)
		{
			int lx = sx + trail * (x - sx) / 5;
			int ly = sy + trail * (ty - sy) / 5;
			if (graphics == backGraphics)
				setClip(graphics, lx - 5, ly - 5, 10, 10);
			else
				clipRect(graphics, lx - 5, ly - 5, 10, 10);
			setColor(graphics, 39423);
			drawLine(graphics, x - 1, ty, sx - 1, sy);
			drawLine(graphics, x, ty - 1, sx, sy - 1);
			drawLine(graphics, x + 2, ty, sx + 2, sy);
			drawLine(graphics, x, ty + 2, sx, sy + 2);
			setColor(graphics, 52479);
			drawLine(graphics, x, ty, sx, sy);
			drawLine(graphics, x + 1, ty, sx + 1, sy);
			setColor(graphics, 16777215);
			drawLine(graphics, x, ty + 1, sx, sy + 1);
		}
		else
		{
			if (hover)
			{
				int tail = trail + 1;
				int hx = x + tail * (sx - x) / 7;
				int hy = ty + tail * (sy - ty) / 7;
				if (graphics == backGraphics)
					setClip(graphics, hx - 5, hy - 5, 10, 10);
				else
					clipRect(graphics, hx - 5, hy - 5, 10, 10);
				setColor(graphics, 16729156);
				drawLine(graphics, x - 1, ty, sx - 1, sy);
				drawLine(graphics, x, ty - 1, sx, sy - 1);
				drawLine(graphics, x + 2, ty, sx + 2, sy);
				drawLine(graphics, x, ty + 2, sx, sy + 2);
				setColor(graphics, 16746632);
				drawLine(graphics, x, ty, sx, sy);
				setColor(graphics, 16772846);
				drawLine(graphics, x, ty + 1, sx, sy + 1);
			}
		}
		restoreBufferClip(graphics);
		advanceTimer();
		return;
	}

	public static final boolean inBounds(int original, int inner)
	{
		// Checks the point against the closed rectangle minX..distance by angle2..maxY2, with both
		// ends inclusive.
		if (!(original >= minX) || !(original <= distance) || !(inner >= angle2) || !(inner <= maxY2))
			return false;
		else
			return true;
	}

	// Picks the animation for a unit and stores it in hitIndex, hoverIndex, iconDivisor and iconFrames.
	public static final void chooseIconPlan(int kind, int slot, int phase, boolean dead, boolean locked, boolean hover)
	{
		int iconId = -1;
		int selectIndex = -1;
		int divisor = -1;
		int iconFrames = 2;
		byte unitType = slotType[kind];
		if (unitType == 0)
		{
			// A type 0 unit that directly follows the active slot in its group, and has flag 64,
			// uses the 60/62 frames instead of its normal set.
			if (hasFlag(kind, 64) && slot == groupNext[activeSlot])
			{
				if (hover)
				{
					iconId = 62;
					selectIndex = 32;
					divisor = 8;
				}
				else
				{
					iconId = 60;
					selectIndex = 8;
					divisor = 8;
				}
			}
			else
			{
				boolean swollen = hasMask(slot, 4);
				if (locked)
				{
					iconId = 40;
					selectIndex = 8;
				}
				else
				{
					boolean stun = hasMask(slot, 32);
					if (stun)
					{
						iconId = 44;
						selectIndex = 56;
					}
					else if (slot == activeSlot && swollen && !dead && hover && (getFlags(false) | 0) == 0 && getCurrentState() == 16)
					{
						if (phase >= 2)
						{
							iconId = 43;
							selectIndex = 8;
						}
						else
						{
							iconId = 40;
							selectIndex = 8;
						}
					}
					else if (dead && hover)
					{
						iconId = 42;
						selectIndex = 48;
					}
					else if (swollen && !hover)
					{
						iconId = 43;
						selectIndex = 8;
					}
					else if (hover || (slot == activeSlot && blockedFlag))
					{
						iconId = 41;
						selectIndex = 32;
					}
					else
					{
						iconId = 40;
						selectIndex = 8;
					}
				}
				divisor = 8;
			}
		}
		else if (unitType == 1)
		{
			if (locked || !hover)
			{
				iconId = 45;
				selectIndex = 4;
			}
			else
			{
				iconId = 46;
				selectIndex = 16;
			}
			divisor = 4;
		}
		else if (unitType == 2)
		{
			int idleAge = frameTick - moveTableA[kind];
			boolean hasWeapon = hasFlag(kind, 16);
			boolean large = hasFlag(kind, 32);
			if (large)
			{
				iconId = 47;
				selectIndex = 8;
			}
			else if (hasWeapon)
			{
				if (idleAge < 4)
				{
					iconId = 49;
					selectIndex = 16;
				}
				else
				{
					iconId = 51;
					selectIndex = 64;
					iconFrames = 1;
				}
			}
			else
			{
				if (idleAge < 4)
				{
					iconId = 50;
					selectIndex = 16;
				}
				else
				{
					iconId = 48;
					selectIndex = 32;
					iconFrames = 2;
				}
			}
			divisor = 8;
		}
		else if (unitType == 3)
		{
			if (hover)
			{
				iconId = 53;
				selectIndex = 3;
			}
			else
			{
				iconId = 54;
				selectIndex = 1;
			}
			iconFrames = 2;
			divisor = 1;
		}
		else if (unitType == 4)
		{
			boolean hasWeapon = hasFlag(kind, 16);
			if (hasWeapon)
			{
				iconId = 59;
				selectIndex = 16;
				iconFrames = 1;
			}
			else if (hover)
			{
				iconId = 58;
				selectIndex = 13;
				iconFrames = 2;
			}
			else
			{
				iconId = 57;
				selectIndex = 4;
				iconFrames = 2;
			}
			divisor = 4;
		}
		else if (unitType == 5)
		{
			iconId = 60;
			selectIndex = 8;
			divisor = 8;
		}
		AppTHQswcw.hitIndex = iconId;
		AppTHQswcw.hoverIndex = selectIndex;
		AppTHQswcw.iconDivisor = divisor;
		AppTHQswcw.iconFrames = iconFrames;
	}

	public static void drawPanel(int targetIdx, int countIdx, int typeIdx)
	{
		int baseY1 = 164;
		int base1 = targetIdx * 4;
		int len1 = countIdx * typeIdx * 4;
		int scroll1 = animTick2 / 2;
		// Each badge scrolls horizontally with a wrap length of the screen width plus its own size
		// and the lane length, so it re-enters from the left. The vertical bob uses a slow sine of
		// the frame count.
		drawBadge(3, 5, 63, (base1 + scroll1 % (len1 + 240 + 63) - 31 - len1), baseY1 + sinScaled((frame / 5 + 123123), 14));
		int base2 = base1 * 2;
		int len2 = len1 * 2;
		int scroll2 = animTick2 * 2;
		drawBadge(5, 6, 95, (base2 + (scroll2 + 3123) % (len2 + 240 + 190) - 95 - len2), baseY1 + sinScaled((frame / 30 + 666), 52));
		markDirty(true);
	}

	public static final void drawBadge(int flagBit, int frameId, int size, int x, int y)
	{
		boolean active = isFlagSet(flagBit);
		// A badge only starts once animTick2 reaches 32 and its x lies fully off-screen, so it
		// never pops into view. After that, its bit in gcCounter keeps it drawn until resetFlags.
		if (!active && animTick2 >= 32 && (x <= -size / 2 || x >= 240 + size / 2))
		{
			setFlag(flagBit);
			active = true;
		}
		if (!active)
			return;
		drawFrame(graphics, frameId, x, y);
		// The shadow's alpha pulses with a 10-frame period, around a base alpha of 0x22 in the top
		// byte.
		setGraphicsColor(graphics, 570425344 + sinScaled(256 * (frame % 10) / 9, 134217728) | 0xaaaaff);
		int baseX = x - (size * 9 / 16);
		int baseY = y + (size / 8) / 4;
		int h3 = size / 8;
		int w3 = h3 * 5 / 3;
		fillArc(graphics, baseX, baseY, w3, h3);
	}

	public static final void resetFlags()
	{
		gcCounter = 0;
	}

	public static final void setFlag(int bit)
	{
		gcCounter |= (1 << bit);
	}

	public static final boolean isFlagSet(int bit)
	{
		if ((gcCounter & (1 << bit)) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Moves from value toward threshold along a half-cosine curve. When depth reaches scale, the
	 * result is threshold; depth is capped at scale.
	 */
	public static final int smoothCurve(int value, int threshold, int depth, int scale)
	{
		depth = minOf(depth, scale);
		int range = threshold - value;
		int amp = absoluteValue(range);
		return value + signum(range) * (sinScaled(((256 + 128) + (depth * 256 / scale)), amp) + amp) / 2;
	}

	public static final int easeIn(int value, int threshold, int depth, int scale)
	{
		depth = minOf(depth, scale);
		int range = threshold - value;
		int amp = absoluteValue(range);
		return value + signum(range) * (sinScaled(((256 + 128) + (depth * 128 / scale)), amp) + amp);
	}

	public static final int easeOut(int value, int threshold, int depth, int scale)
	{
		depth = minOf(depth, scale);
		int delta = threshold - value;
		return value + sinScaled(depth * 128 / scale, absoluteValue(delta)) * signum(delta);
	}

	public static final void ensureDashPattern(int required, int startColor, int endColor)
	{
		// The gradient is only rebuilt when the band count or either colour changes. enemyCount,
		// killCount and levelTime are reused here as the cache key.
		if (dashPattern == null || required != enemyCount || killCount != startColor || levelTime != endColor)
		{
			dashPattern = new int[required];
			enemyCount = required;
			killCount = startColor;
			levelTime = endColor;
			buildGradient(startColor, endColor, dashPattern);
		}
	}

	public static final void fillStripes(Graphics graphics, int left, int top, int width, int height, int startColor, int endColor)
	{
		// Uses 3-pixel bands. A height below 3 gives zero bands, and the division by bands then
		// throws.
		int bands = height / 3;
		ensureDashPattern(bands, startColor, endColor);
		int bandH = height / bands;
		for (int i = 0; i < bands; i++)
		{
			int color = dashPattern[i];
			setColor(graphics, color);
			fillRectSafe(graphics, left, (top + i * bandH), width, bandH);
		}
	}

	public static void drawHatch(Graphics graphics, int x, int y, int w, int h, int color, int direction)
	{
		setColor(graphics, color);
		int offset;
		// Each pass shortens the line by 2 and shifts it by 1, which draws a triangular hatch.
		// Directions 1 and 4 draw horizontal lines.
		int max = ((direction == 1) || (direction == 4)) ? (w - 1) : (h - 1);
		offset = 0;
		while (max >= 0)
		{
			int basePos = ((direction == 4) || (direction == 2)) ? offset : (h - offset - 1);
			int spread = offset;
			if ((direction != 1) && (direction != 4))
				drawLine(graphics, x + basePos, y + spread, x + basePos, y + spread + max);
			else
				drawLine(graphics, x + spread, y + basePos, x + spread + max, y + basePos);
			max -= 2;
			offset++;
		}
	}

	public static final void fadeOutAlpha(int duration, int elapsed)
	{
		// Alpha falls linearly from 255 to 0 as elapsed reaches duration, and elapsed is capped at
		// duration. A duration of 0 throws.
		int alpha = (255 * (duration - minOf(elapsed, duration)) / duration) << 24;
		fillRectWithColor(graphics, 0, 0, 238, 276, alpha);
	}

	public static final void fadeInAlpha(int duration, int elapsed)
	{
		int alpha = (255 * minOf(elapsed, duration) / duration) << 24;
		fillRectWithColor(graphics, 0, 0, 238, 276, alpha);
	}

	public static final void saveClip(Graphics graphics)
	{
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipW = graphics.getClipWidth();
		savedClipH = graphics.getClipHeight();
	}

	public static final void restoreClip(Graphics graphics)
	{
		setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
	}

	public static final void saveBufferClip(Graphics graphics)
	{
		bufferClipX = graphics.getClipX();
		bufferClipY = graphics.getClipY();
		bufferClipW = graphics.getClipWidth();
		bufferClipH = graphics.getClipHeight();
	}

	public static final void restoreBufferClip(Graphics graphics)
	{
		setClip(graphics, bufferClipX, bufferClipY, bufferClipW, bufferClipH);
	}

	// Draws an edge marker pointing from (px, py) towards (cx, cy) when that point lies outside the view.
	public static final void drawOffscreenArrow(int cx, int cy, int px, int py)
	{
		int v;
		int f;
		if (cx > 238)
		{
			int dx = cx - px;
			if (dx != 0)
			{
				int dy = py - cy;
				f = 0;
				// Projects the line to the right edge (x = 238) and places the marker on that
				// edge, keeping it 6 pixels inside vertically. If the crossing falls outside the
				// screen height, the top and bottom checks below are tried instead.
				v = py - dy * (238 - px) / dx;
				if (v >= 0 && v < 276)
				{
					drawFrame(graphics, 66, 232, clampValue(v, 6, 270));
					return;
				}
			}
		}
		else
		{
			int dx;
			if (cx < 0 && (dx = px - cx) != 0)
			{
				int dy = py - cy;
				f = 0;
				v = py - dy * (238 - px) / dx;
				if (v >= 0 && v < 276)
				{
					drawFrameAt(graphics, 66, 6, clampValue(v, 6, 270), 2);
					return;
				}
			}
		}
		if (cy < 0)
		{
			int dy = cy - py;
			if (dy != 0)
			{
				// Finds where the line crosses y = 0 by interpolation along the segment from p
				// toward c, with the marker clamped into 6..232 horizontally.
				v = px - (cx - px) * py / dy;
				f = 0;
				drawFrameAt(graphics, 66, clampValue(v, 6, 232), 6, 3);
			}
			return;
		}
		int dy;
		if (cy > 276 && (dy = py - cy) != 0)
		{
			v = px - (cx - px) * py / dy;
			f = 0;
			drawFrameAt(graphics, 66, clampValue(v, 6, 232), 270, 1);
		}
	}

	public static final void drawNestedBoxes(Graphics gfx, int cx, int cy, int baseSize, int phaseScale, int timeParam, int bgcol, int bocol)
	{
		// The box size follows a sine of baseSize relative to phaseScale. The four layers each
		// shrink by 12 pixels.
		int phase = sinScaled((baseSize * 256 / phaseScale), timeParam);
		for (int l = 4; --l >= 0;)
		{
			int size = phase - (l * 12);
			int h1 = size * 3 / 4;
			int h0 = h1 * 3 / 4;
			int w1 = size * 3 / 4;
			fillRectWithColor(gfx, cx - size / 2, cy - h0 / 2, size, h0, bgcol);
			fillRectWithColor(gfx, cx - h1 / 2, cy - w1 / 2, h1, w1, bocol);
		}
	}

	public static boolean isLoaded()
	{
		GlyphFont ld;
		if ((ld = findFont()) == null)
			return false;
		return GlyphFont.isReady();
	}
}
