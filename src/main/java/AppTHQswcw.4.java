import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQswcw extends MIDlet implements Runnable {
	public static final byte[] byteTable;
	public static short[] shortTable;
	public static byte[][] bitmaps;
	public static byte[][] chunks;
	public static final Object lock = new Object();
	public static Display display;
	public static GameScreen canvas;
	public static Graphics graphics;
	public static int baseCount, extraCount;
	private static long heldKeys, heldKeysPending, pressedKeys, pressedNegKeys, releasedKeys, releasedNegKeys;
	private static Font[] fontObjects;
	private static int languageIndex;
	private static short[][] glyphRanges;
	private static String currentLanguage;
	private static int languageCount;
	private static byte[][] fontInfo;
	public static int frame, tickCount;
	private static byte[][] glyphBitmaps;
	private static int lastPointerX, lastPointerY;
	public static int fadeStep;
	public static int mapCols;
	public static int pendingY;
	private static int digitBuffer;
	public static int flags[];
	private static int pendingKey;
	public static final int[] charWidths = new int[129];
	public static final int bufferSize;
	public static final int[] keyTimes;
	public static int hitIndex;
	public static int eventCount;
	public static final String[] menuLabels;
	public static int animFrame;
	public static int lastResult;
	public static int lastKeyCode;
	public static int cameraY;
	public static byte[] keyBuffer;
	public static DataInputStream input;
	public static int levelIndex2;
	public static int shopCode;
	public static int lastIndex;
	public static int hoverIndex;
	public static volatile boolean running;
	public static String errorText;
	public static int cursorX, cameraX2, cameraY2;
	public static int battleTimer;
	public static int levelIndex;
	public static int lastX, lastY, deltaX, deltaY;
	public static int cursorDx, cursorDy;
	public static int animTick;
	public static int[] valueTable;
	public static final byte[] colorTable;
	public static boolean dialogFlag;
	public static boolean gameOver;
	public static int frameDelay2 = 70;
	public static boolean cheatUsed;
	public static byte layerCCount;
	public static byte[] actionCodes;
	public static byte[] bufferA;
	public static int levelWidth;

	public static volatile int frameCounter;
	public static final String[] strings = new String[385];

	public static final int stringWidth(int fontIndex, Object obj, int offset, int count) {
		if (count == 0) {
			return 0;
		}
		boolean isStr = obj instanceof String;
		int limit = offset + count;
		// Leading "{...}" groups are skipped and not measured; the loop advances offset past each
		// closing brace, and stops once the next character does not open another group.
		boolean special = (isStr ? ((String) obj).charAt(offset) : ((char[]) obj)[offset]) == '{';
		while (offset < limit && special) {
			offset++;
			special = (isStr ? ((String) obj).charAt(offset) : ((char[]) obj)[offset]) != '}';
			if (!special && ++offset < limit) {
				special = (isStr ? ((String) obj).charAt(offset) : ((char[]) obj)[offset]) == '{';
			}
		}
		// From here on writeEnd is a length, not an end index: the remaining chars after the
		// skipped groups, less one trailing space.
		int writeEnd = limit - offset;
		char lastChar = isStr ? ((String) obj).charAt(offset + (writeEnd - 1)) : ((char[]) obj)[offset + (writeEnd - 1)];
		if (lastChar == ' ') {
			writeEnd--;
		}
		int extraSpacing = fontInfo[fontIndex][5];
		int textWidth;
		if (obj instanceof String) {
			textWidth = fontObjects[fontIndex].substringWidth((String) obj, offset, writeEnd);
		} else {
			textWidth = fontObjects[fontIndex].charsWidth((char[]) obj, offset, writeEnd);
		}
		// Letter spacing is added between characters only, so n characters get n-1 gaps; one char
		// with spacing 2 adds nothing.
		return textWidth + extraSpacing * (writeEnd - 1);
	}

	public static final int getFontAscent(int fontIndex) {
		return fontObjects[fontIndex].getBaselinePosition() + fontInfo[fontIndex][6];
	}

	public static final int getFontHeight(int fontIndex) {
		byte type;
		if ((type = fontInfo[fontIndex][0]) == 0) {
			return fontObjects[fontIndex].getHeight();
		} else if (type == 1) {
			return fontObjects[fontIndex].getHeight();
		} else {
			return 0;
		}
	}

	public static final boolean hasMissingGlyph(String str, int fontIndex) {
		int len = str.length();

		for (int i = 0; i < len; ++i) {
			char ch2;
			int idx;
			// Markup characters and the soft hyphen are never reported as missing; only a glyph
			// index of -2 counts as missing, while -1 (outside every range) does not.
			if ((ch2 = str.charAt(i)) != '{' && ch2 != '}' && ch2 != '|' && ch2 != '\u00ad'
					&& (idx = getGlyphIndex(fontIndex, ch2)) == -2) {
				return true;
			}
		}

		return false;
	}

	public static final int getFontType(int fontIndex) { 
		return fontInfo[fontIndex][0];
	}

	private static final int drawText2(int fontIndex, Graphics gfx, Object obj, int offset, int count, int x, int y, int flags) {
		if (count == 0) {
			return 0;
		} else {
			byte[] c = fontInfo[fontIndex];
			setColor(gfx, (c[2] & 255) << 16 | (c[3] & 255) << 8 | c[4] & 255);
			Font font = Font.getFont(0, 0, 8);
			gfx.setFont(font);
			int textColor = fontIndex == 4 ? 16777215 : 16776960;
			if ((flags & 2) != 0) {
				flags ^= 2;
				flags |= 16;
			}

			y += -(getFontHeight(fontIndex) / 2) + 3;
			boolean isString = obj instanceof String;
			int spacing;
			if ((spacing = c[5]) != 0) {
				int i4 = x;

				while (count > 0) {
					char ch;
					ch = isString ? ((String) obj).charAt(offset) : ((char[]) obj)[offset];

					gfx.setColor(15);
					if (textColor == 16777215) {
						gfx.drawChar(ch, x - 1, y - 1, flags);
						gfx.drawChar(ch, x - 1, y + 1, flags);
						gfx.drawChar(ch, x + 1, y - 1, flags);
						gfx.drawChar(ch, x + 1, y + 1, flags);
					}

					gfx.setColor(textColor);
					gfx.drawChar(ch, x, y, flags);
					x += font.charWidth(ch) + spacing;
					offset++;
					--count;
				}

				return x - i4 - spacing;
			} else if (isString) {
				String str;
				gfx.setColor(15);
				if (textColor == 16777215) {
					str = (String) obj;
					gfx.drawSubstring(str, offset, count, x - 1, y - 1, flags);
					gfx.drawSubstring(str, offset, count, x - 1, y + 1, flags);
					gfx.drawSubstring(str, offset, count, x + 1, y - 1, flags);
					gfx.drawSubstring(str, offset, count, x + 1, y + 1, flags);
				}

				gfx.setColor(textColor);
				gfx.drawSubstring((String) obj, offset, count, x, y, flags);
				return font.substringWidth((String) obj, offset, count);
			} else {
				char[] chars = (char[]) obj;
				gfx.setColor(15);
				if (textColor == 16777215) {
					gfx.drawChars(chars, offset, count, x - 1, y - 1, flags);
					gfx.drawChars(chars, offset, count, x - 1, y + 1, flags);
					gfx.drawChars(chars, offset, count, x + 1, y - 1, flags);
					gfx.drawChars(chars, offset, count, x + 1, y + 1, flags);
				}

				gfx.setColor(textColor);
				gfx.drawChars(chars, offset, count, x, y, flags);
				return font.charsWidth(chars, offset, count);
			}
		}
	}

	private static final int getCharWidth(int fontIndex, char ch) {
			return fontObjects[fontIndex].charWidth(ch);
	}

	private static final int readUnsignedLowHigh(byte[] bytes) {
		return 255 & bytes[10] | 65280 & bytes[11] << 8;
	}

	private static final int readUnsignedHighLow(byte[] bytes) {
		return 255 & bytes[7] | 65280 & bytes[8] << 8;
	}

	private static int findGlyphRange(short[] table, char ch) {
		// The range count is stored at index 24, so a table holds at most eight ranges of three
		// shorts: first char, last char, start index in the glyph array.
		for (int i = 0; i < table[24]; ++i) {
			if (ch >= table[i * 3] && ch <= table[i * 3 + 1]) {
				return i;
			}
		}

		return -1;
	}

	private static final int getGlyphIndex(int fontIndex, char ch) {
		int tableIdx = fontInfo[fontIndex][13];
		int idx;
		if ((idx = findGlyphRange(glyphRanges[tableIdx], ch)) >= 0) {
			// Example: a range 65..90 starting at index 10 maps 'C' (67) to glyphBitmaps[t][67 +
			// 10 - 65] = entry 12.
			return glyphBitmaps[tableIdx][ch + glyphRanges[tableIdx][idx * 3 + 2] - glyphRanges[tableIdx][idx * 3]];
		} else {
			return -1;
		}
	}

	/**
	 * Steps through fonts 0..5 and keeps only type-1 fonts whose two images load; other fonts are
	 * skipped by recursion, and after font 5 levelIndex goes back to -1 and the page text is
	 * cleared.
	 */
	public static final void nextPage() {
		++levelIndex;
		cursorX = 0;
		if (levelIndex >= 6) {
			levelIndex = -1;
			errorText = null;
			markDirty(true);
		} else {
			byte type;
			if ((type = fontInfo[levelIndex][0]) == 1 && getImage(readUnsignedHighLow(fontInfo[levelIndex]), 0) != null && getImage(readUnsignedLowHigh(fontInfo[levelIndex]), 0) != null) {
				short[] table = glyphRanges[fontInfo[levelIndex][13]];
				StringBuffer sb = new StringBuffer();
				int x, y;
				for (x = 0; x < table[24]; ++x) {
					for (y = table[x * 3]; y <= table[x * 3 + 1]; ++y) {
						int result = getGlyphIndex(levelIndex, (char) y);
						if (result != -1 && result != -2) {
							sb.append((char) y);
						}
					}
				}

				errorText = sb.toString();
			} else {
				nextPage();
			}

		}
	}

	public static final void drawPage(Graphics gfx, int x, int y) {
		if (errorText != null) {
			setColor(gfx, 6710886);
			fillRectSafe(gfx, 0, 0, x, y);
			// cursorX scrolls the page by half a 320-pixel screen per step.
			drawWrappedText(gfx, 0, -(cursorX * 320 / 2), x, y, errorText, levelIndex, levelIndex, 6);
		}
	}

	public static final int getElapsedTime() {
		return computeElapsedTime();
	}

	public static final boolean isKeyHeld(int key) {
		if (key >= 0) {
			// Key codes 0..63 and -1..-63 each use their own bitmask; codes outside these ranges
			// are never recorded, and 1L << key wraps for larger values.
			if ((pressedKeys & 1L << key) > 0L) {
				return true;
			}
		} else if ((pressedNegKeys & 1L << -key) > 0L) {
			return true;
		}

		return false;
	}

	public static final boolean wasKeyPressed(int key) {
		// heldKeys is indexed by game action, not by raw key code.
		return (heldKeys & 1L << key) > 0L;
	}

	public static final void clearPressedKeys() {
		heldKeys = 0L;
	}

	public static final void clearHeldKeys() {
		pressedKeys = 0L;
		pressedNegKeys = 0L;
	}

	public static final int getPointerX() {
		return lastPointerX;
	}

	public static final int getPointerY() {
		return lastPointerY;
	}

	public static final void resetPointer() {
		lastPointerY = lastPointerX = 0;
	}

	/**
	 * Releases are deferred into the pending masks so that a press and release in one frame is
	 * still seen for that frame; this runs only after the frame has been updated.
	 */
	public static final void releaseAllKeys() {
		heldKeys &= ~heldKeysPending;
		heldKeysPending = 0L;
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0L;
		pressedNegKeys &= ~releasedNegKeys;
		releasedNegKeys = 0L;
	}

	public static final void pressKey(int key) {
		// Key events come from the event thread while the game loop runs, so all mask updates
		// happen under lock.
		synchronized(lock) {
			if (key == 0) {
				return;
			} else {
				lastPointerX = getTimeBase();
				int gameAction;
				if (key >= 0 && key <= 63) {
					pressedKeys |= 1L << key;
					releasedKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					pressedNegKeys |= 1L << -key;
					releasedNegKeys &= ~(1L << -key);
				}

				if (handleSpecialKey(key)) {
					return;
				}

				// Game action 8 from the device is dropped and 8 is given only through isFireKey,
				// so fire always maps to one key set.
				if ((gameAction = toGameAction(key)) == 8) {
					gameAction = 0;
				}

				if (isFireKey(key)) {
					gameAction = 8;
				}

				if (gameAction != 0) {
					heldKeys |= 1L << gameAction;
					heldKeysPending &= ~(1L << gameAction);
				}

				handleDigitKey(key);
				if (consumePendingKey()) {
					return;
				}

				if (gameAction != 0 && handleKey(gameAction)) {
					return;
				}

				// Reached only when no handler took the key.
				dispatchAction(67);
			}
		}
	}

	public static final void releaseKey(int key) {
		synchronized(lock) {
			if (key == 0) {
				return;
			} else {
				lastPointerY = getTimeBase();
				if (key >= 0 && key <= 63) {
					pressedKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					pressedNegKeys &= ~(1L << -key);
				}

				int gameAction;
				if ((gameAction = toGameAction(key)) == 8) {
					gameAction = 0;
				}

				if (isFireKey(key)) {
					gameAction = 8;
				}

				if (gameAction != 0) {
					heldKeys &= ~(1L << gameAction);
				}

			}
		}
	}

	public static final int toGameAction(int key) {
		// Code 0 counts as fire (8); the two soft keys -6 and -7 map to no action, so they never
		// set held-action bits.
		return key == 0 ? 8 : (key == -6 ? 0 : (key == -7 ? 0 : ((Canvas) canvas).getGameAction(key)));
	}

	// '*' clears the code, digits are collected as hex nibbles, '#' runs the entered code
	private static final void handleDigitKey(int key) {
		if (key == 42) {
			digitBuffer = 0;
		} else if (key == 35) {
			handleCommand(digitBuffer);
			// digitBuffer holds up to eight hex nibbles, so "368" then '#' compares against 0x368;
			// the value is reset to -1, not 0, after every '#', so digits typed before a fresh '*'
			// shift into that -1 and cannot match any code.
			if (digitBuffer == 0x878) {
				toggleBuffer();
			} else if (digitBuffer == 0x787 && getStatusText() != null) {
				buildCheckReport();
			} else if (digitBuffer == 0x368) {
				nextPage();
			} else if (digitBuffer == 0x3682) {
				++cursorX;
			} else if (digitBuffer == 0x3688) {
				--cursorX;
			}

			digitBuffer = -1;
		} else if (key >= 48 && key <= 57) {
			// Each digit takes one nibble, so a ninth digit pushes the first out of the int; only
			// the last eight digits count.
			digitBuffer <<= 4;
			digitBuffer |= key - 48;
		}

	}

	public static final void loadRecordStore(String name) {
		String storeName = "swcw" + name;
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(storeName, false)) == null) {
				dispatch(name);
			} else if(rs.getNumRecords() == 0) {
				dispatch(name);
			} else {
				// Record 1 is read into the shared byteTable, which must be large enough for the
				// saved record.
				rs.getRecord(1, byteTable, 0);
				readByKey(name, byteTable, 0);
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure to open or read the store falls back the same way as a missing or empty
			// store.
			dispatch(name);
		}

	}

	public static final void saveRecordStore(String name) {
		String storeName = "swcw" + name;
		try {
			int pos = 0;
			// readByKeyAlt writes the data into byteTable and returns its length, so one record
			// always holds the whole save.
			int offset = readByKeyAlt(name, byteTable, pos);
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(byteTable, pos, offset);
			} else {
				rs.setRecord(1, byteTable, pos, offset);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static final byte readByte(byte[] bytes, int offset) {
		return bytes[offset];
	}

	public static final int readInt(byte[] bytes, int offset) {
		return bytes[offset] << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
	}

	public static final int readShort2(byte[] bytes, int offset) {
		return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
	}

	public static final int writeByte(byte[] bytes, int pos, int value) {
			bytes[pos++] = (byte) value;

		return pos;
	}

	public static final int writeInt(byte[] bytes, int pos, int value) {
			bytes[pos++] = (byte) (value >> 24);
			bytes[pos++] = (byte) (value >> 16);
			bytes[pos++] = (byte) (value >> 8);
			bytes[pos++] = (byte) value;
		return pos;
	}

	public static final int getGlyphValue(int ch, int offset, int count) {
		byte[] data = chunks[ch];
		// Each table is stored column-wise: column k takes recordSize * bitmaps[ch][k] bytes, and
		// each entry is bitmaps[ch][k] bytes wide.
		int recordSize = shortTable[ch] & '\uffff';
		byte elementSize = bitmaps[ch][count];
		int offset2 = computeRecordOffset(ch, recordSize, count) + offset * elementSize;
		int value = 0;

		for (int i = 0; i < elementSize; ++i) {
			// Only the first byte keeps its sign, so values are big-endian signed of the element
			// width; a 2-byte 0xFF 0x38 gives -200.
			value = value << 8 | (i > 0 ? data[offset2 + i] & 255 : data[offset2 + i]);
		}

		return value;
	}

	public static final int getRecordSize(int index) {
		return shortTable[index] & 65535;
	}

	public static final void loadDatabaseMeta() {
		loadResource(resolveResourceName("/dbmeta"));
		// Bytes 0..2 of the meta file are skipped; each table entry is a length-prefixed list of
		// element sizes followed by a 16-bit record count.
		int pos = 3;
		baseCount = byteTable[pos++] & 0xff;
		extraCount = byteTable[pos++] & 0xff;
		int total;
		bitmaps = new byte[total = baseCount + extraCount][];
		shortTable = new short[total];
		for (int i = 0; i < total; i++) {
			int len;
			byte[] sizes = new byte[len = byteTable[pos++] & 0xff];
			for (int k = 0; k < len; k++) {
				sizes[k] = byteTable[pos++];
			}
			bitmaps[i] = sizes;
			shortTable[i] = (short) ((byteTable[pos++] & 0xff) << 8 | byteTable[pos++] & 0xff);
		}
		chunks = new byte[total][];
		loadDatabase(0);
	}

	// part 0 loads the base tables from "/db", any other part the game tables from "/dbgame"
	public static final void loadDatabase(int part) {
		int count = part == 0 ? baseCount : extraCount;
		int base = part == 0 ? 0 : baseCount;
		String path = part == 0 ? "/db" : "/dbgame";
		boolean loaded = false;
		int pos = 4;
		for (int i = 0; i < count; i++) {
			// The file is loaded only once the first missing table is found; the loop then skips
			// the earlier entries, each a 16-bit length plus that many bytes.
			if (chunks[base + i] == null) {
				if (!loaded) {
					loadResource(resolveResourceName(path));
					loaded = true;
					for (int k = 0; k < i; k++) {
						pos += readShort2(byteTable, pos) + 2;
					}
				}
				int len;
				byte[] chunk = new byte[len = readShort2(byteTable, pos)];
				System.arraycopy(byteTable, pos + 2, chunk, 0, len);
				chunks[base + i] = chunk;
			}
			// The offset must advance over every entry after loading, loaded or not, to stay
			// aligned.
			if (loaded) {
				pos += readShort2(byteTable, pos) + 2;
			}
		}
	}

	private static final int computeRecordOffset(int ch, int recordSize, int limit) {
		int total = 0;

		for (int i = 0; i < limit; ++i) {
			total += recordSize * bitmaps[ch][i];
		}

		return total;
	}

	public static final int toFixedPoint(int val) {
		// Fixed point with 12 fraction bits: 1.0 is 4096.
		return val << 12;
	}

	public static final int divFixedPoint(int numerator, int denominator) {
		// Widened to long so the shift cannot overflow; a zero denominator throws
		// ArithmeticException.
		return (int) (((long) numerator << 12) / (long) denominator);
	}

	public static final int smoothStep(int t) {
		return -((65519 * (t * (t * t >> 12) >> 12) >> 12) - (327664 * t >> 12)) >> 12;
	}

	public static final boolean isInsideCircle(int x, int y, int cx, int cy, int radius) {
		// Uses long so squares of large coordinates do not overflow int.
		long dx = x - cx;
		long dy = y - cy;
		long r = radius;
		return dx * dx + dy * dy <= r * r;
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static final void drawImageRegion(Graphics gfx, Image img, int x, int y, int w, int h) {
		DirectUtils.getDirectGraphics(gfx).drawImage(img, x, y, w, h);
	}

	public static final void drawTiledImage(Graphics gfx, int x, int y, int w, int h, Image img, int tileIndex, int transform) {
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int tilesPerRow = imgW / w;
		int tileX = tileIndex % tilesPerRow * w;
		// Tiles are taken row by row, tilesPerRow per row; with a 64-wide image and w 16, tile 5
		// is at x 16, y h.
		int tileY = tileIndex / tilesPerRow * h % imgH;
		int drawX = max(x, clipX);
		int drawY = max(y, clipY);
		int area = min(x + w, clipX + clipW) - drawX;
		int height = min(y + h, clipY + clipH) - drawY;
		// The clip is narrowed to the tile's cell and restored at the end, so only one tile shows.
		setClip(gfx, drawX, drawY, area, height);
		boolean rotated = false;
		switch (transform & 3) {
			case 1: {
				rotated = true;
				int tmp = tileY;
				tileY = imgW - tileX - w;
				tileX = tmp;
				break;
			}
			case 2:
				tileX = imgW - tileX - w;
				tileY = imgH - tileY - h;
				break;
			case 3: {
				rotated = true;
				int tmp = imgH - tileY - h;
				tileY = tileX;
				tileX = tmp;
				break;
			}
		}

		int destX;
		int destY;
		switch (transform & 12) {
			case 4:
				destX = x - (rotated ? imgH - (tileX + h) : imgW - (tileX + w));
				destY = y - tileY;
				break;
			case 8:
				destX = x - tileX;
				destY = y - (rotated ? imgW - (tileY + w) : imgH - (tileY + h));
				break;
			case 12:
				destX = x - (rotated ? imgH - (tileX + h) : imgW - (tileX + w));
				destY = y - (rotated ? imgW - (tileY + w) : imgH - (tileY + h));
				break;
			default:
				destX = x - tileX;
				destY = y - tileY;
				break;
		}

		// Bits 0..1 give quarter turns in degrees and bits 2..3 the flip flags shifted into the
		// DirectGraphics flip bits.
		transform = (transform & 3) * 90 | (transform & 12) << 11;
		if (transform == 0) {
			gfx.drawImage(img, destX, destY, 20);
		} else {
			drawImageRegion(gfx, img, destX, destY, 20, transform);
		}

		setClip(gfx, clipX, clipY, clipW, clipH);
	}

	public static final Image createImageFromBytes(byte[] bytes, int length) {
		return DirectUtils.createImage(bytes, 0, length);
	}

	public static final void fillRectWithColor(Graphics gfx, int x, int y, int w, int h, int color) {
		int prevColor = gfx.getColor();
		setGraphicsColor(gfx, color);
		fillRectSafe(gfx, x, y, w, h);
		setColor(gfx, prevColor);
	}

	public static final void setGraphicsColor(Graphics gfx, int color) {
		DirectUtils.getDirectGraphics(gfx).setARGBColor(color);
	}

	public static void runLoop() {
		while (!isStopRequested(1)) {
			long start = Clock.now();
			updateFrame();
			long end = Clock.now();
			int elapsed = (int) (end - start);
			canvas.repaintNow();
			// At least 10 ms is waited every frame even when the update overruns the 70 ms target.
			int delay = max(10, frameDelay2 - elapsed);

			do {
				Thread.yield();
			} while (Clock.now() - end < delay);

			System.gc();
		}
	}

	public static void sendFirstKey() {
		startDefaultThread(1);
	}

	public static void sendSecondKey() {
		stopThread(1);
	}

	public static void sendThirdKey() {
		stopThread(1);
	}

	public static void drawFrame(Graphics gfx, int screenWidth, int width) {
		if (!isPaused()) {
			updateState();
			updateEffects();
			releaseAllKeys();
		}

		setClip(gfx, 0, 0, screenWidth, width);
		paintScreen(gfx);
		consumePendingKey();
	}

	public static boolean handleSpecialKey(int key) {
		if (isPaused()) {
			if (key == -6) {
				resumeGame();
			}

			return true;
		} else if (key == -6) {
			// The left soft key tries action 0, then 5; the right tries 1, then 3; code 0 tries 3.
			return runKeyAction(0) ? true : runKeyAction(5);
		} else if (key == -7) {
			return runKeyAction(1) ? true : runKeyAction(3);
		} else {
			return key == 0 ? runKeyAction(3) : false;
		}
	}

	public static String getStatusText() {
		return currentLanguage;
	}

	public static int getSelectedItem() {
		return languageIndex;
	}

	public static int getMenuItemCount() {
		return languageCount;
	}

	public static void drawMenu() {
		// Language selection menu
		Graphics g = graphics;
		setClip(g, 0, 0, 240, 320);
		setColor(g, 0xFFFFFF);
		fillRectSafe(g, 0, 0, 240, 320);

		Font font = getMenuFont();
		int rowHeight = font.getHeight() + 2;
		int totalH = 320 - rowHeight;
		// Avoids division by zero when no languages are present.
		int maxRow = languageCount == 0 ? 1 : languageCount;
		int rowH = min(rowHeight, totalH / maxRow);

		g.setFont(font);
		// center the rows
		int startY = (totalH >> 1) - ((languageCount * rowH) >> 1);

		for (int i = 0; i < languageCount; i++) {
			String label = getLanguageName(i);
			if (languageIndex == i) {
				// highlight selected
				setColor(g, 0x444444);
				fillRectSafe(g, 0, startY, 240, rowH);
				setColor(g, 0xFFFFFF);
			} else {
				setColor(g, 0x444444);
			}
			g.drawString(label, 240 / 2, startY + 1, Graphics.TOP | Graphics.HCENTER);
			startY += rowH;
		}

		if (!isPaused()) {
			// draw key hints at bottom
			setColor(g, 0x444444);
			String select = getLocalizedString(1);
			String ok = getLocalizedString(2);
			g.drawString(select, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(ok, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void reloadMenu() {
		this.setMenuItem(languageIndex);
	}

	public final void setMenuItem(int index) {
		// On the very first selection strings are not cleared, since none are loaded yet for any
		// language.
		boolean wasUnset = currentLanguage == null;
		setLanguageIndex(index);
		saveRecordStore("la");
		if (!wasUnset) {
			readStringIndex();

			// All 385 cached strings are dropped so they reload in the new language.
			for (int i = 0; i < 385; ++i) {
				strings[i] = null;
			}

			System.gc();
		}

	}
}
