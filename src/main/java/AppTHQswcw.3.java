import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {

    // === Static Fields ===
    public static int frameDelay2 = 70;
    public static Display display;
    public static AppTHQswcw instance;
    public static int tickCount;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    private static int pendingKey;
    public static final Object[] objectPool = new Object[20];
    public static final Sprite[] spriteSlots = new Sprite[20];
    public static final Animation[] sprites = new Animation[1];
    public static final String[] strings = new String[385];
    public static final int[] charWidths = new int[129];
    public static int[] loadStats;
    public static final byte[] byteTable;
    public static DataInputStream input;
    public static int eventCount;
    public static int cameraX2;
    public static int[] flags;
    private static boolean stageThreeDone;
    private static boolean stageOneDone;
    private static boolean stageTwoDone;
    private static boolean stageZeroDone;
    private static long lastCheckTime;
    private static boolean timerStarted;
    private static boolean reloadRequested;
    private static byte[][] imageRecords;
    private static byte[][] outfitRecords;
    private static byte[][] spanRecords;
    private static byte[][] extraRecords;
    private static Image[] images;
    private static byte[] loadedFlags;
    private static int outfitCount;
    private static boolean saveDirty;
    private static int chunkLength;
    private static boolean chunkReady;
    private static byte[][] fontInfo;
    private static Font[] fontObjects;
    public static int cursorX;
    public static int baseCount;
    public static int extraCount;
    public static byte[][] bitmaps;
    public static short[] shortTable;
    public static int levelIndex2;
    public static int cameraY;
    public static int levelWidth;
    public static int lastIndex;
    public static int mapCols;
    public static int lastResult;
    public static int animTick;
    public static int animFrame;
    public static final int[] delayTable;
    public static boolean busy;
    public static int hintX;
    public static int hintY;
    public static int hoverCell;
    public static int pageSize;
    public static int arrowFrame;
    public static int gcCounter;
    private static int bufferClipW;
    public static int exitY;
    public static boolean listening;
    public static boolean hasChunk;
    public static boolean levelsLoaded;

    // === Methods ===
    private static final int checkLineFit(String text, int start, int width, int maxLines, boolean wrap, boolean verticalFit) {
        long packed = FixedMath.toFixed(maxLines);
        int maxWidth = (int) packed & 0xFFFF;
        int scaleFix = (int) (packed >> 16) & 0xFFFF;
        if (getFontType(start) == 1 && hasMissingGlyph(text, start)) return 2;
        if (getFontType(width) == 1 && hasMissingGlyph(text, width)) return 2;
        if (wrap) {
            // Wrapped text fails with 5 when it needs more characters than the packed limit.
            if (!verticalFit && countWrappedChars(scaleFix, maxWidth, text, start, width) > maxWidth) return 5;
            int result = checkTextBlock(text, scaleFix, start, width, verticalFit);
            if (result != 0) return result;
            int fontIdx = text.indexOf("{h}") >= 0 ? start : width;
            int lineHeight = getFontHeight(fontIdx);
            if (lineHeight > maxWidth && maxWidth > 0) return 5;
        } else {
            if (textWidth(width, text) > scaleFix && scaleFix > 0) return 4;
            if (getFontHeight(width) > maxWidth && maxWidth > 0) return 5;
        }
        return 0;
    }

    private static final int checkTextBlock(String text, int scaleFix, int fontIdx, int width, boolean strict) {
        int len = text.length();
        int pos = 0;
        int lastBreak = -1;
        int lineCount = 0;
        int measuredLen;
        while (pos < len) {
            lastBreak = getLineBreak(lastBreak, text, pos, fontIdx, width);
            measuredLen = measureLine(lastBreak, scaleFix, text, pos);
            if (measuredLen == 0) break;
            lineCount++;
            pos += measuredLen;
            if (pos >= len) break;
            char prev = text.charAt(pos - 1);
            // A line may only end after a space, a hyphen, a soft hyphen or '|'; any other break
            // returns 3.
            if (prev == ' ' || prev == '-' || prev == '\u00AD' || prev == '|') continue;
            return 3;
        }
        // The line limit is 156 in strict mode and 20 otherwise.
        if ((strict && lineCount > 156) || (!strict && lineCount > 20)) return 6;
        return 0;
    }

    public static final int signum(int n) {
        if (n == 0) return 0;
        if (n < 0) return -1;
        return 1;
    }

    public static final int absoluteValue(int n) {
        if (n < 0) return -n;
        return n;
    }

    public static final int maxOf(int a, int b) {
        if (a > b) return a;
        return b;
    }

    public static final int minOf(int a, int b) {
        if (a < b) return a;
        return b;
    }

    public static final int clampValue(int val, int min, int max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    // Bit-by-bit integer square root of an unsigned 64-bit value.
    public static final int integerSqrt(long n) {
        long remainder = 0, root = 0, i = 0;
        for (int bit = 0; bit < 32; bit++) {
            root <<= 1;
            remainder = (remainder << 2) + (n >>> 62);
            n <<= 2;
            i = (root << 1) + 1;
            if (i <= remainder) {
                remainder -= i;
                root++;
            }
        }
        return (int) root;
    }

    public static final int cosScaled(int angle, int scale) {
        // A quarter of the 512-step circle is 128 steps, so cosine is sine shifted by 128.
        return sinScaled(angle + 128, scale);
    }

    // Quarter-wave table lookup on a 512-step circle; table values are 16.16 fixed point.
    public static final int sinScaled(int angle, int scale) {
        // The angle wraps to 0..511; bits 7-8 select the quadrant, and the 0..128 table is
        // mirrored and negated for the others. Angle 128 reads charWidths[128], the last entry of
        // the 129-entry table.
        angle &= 0x1FF;
        long res = 0;
        switch (angle >> 7) {
            case 0:
                res = charWidths[angle];
                break;
            case 1:
                res = charWidths[256 - angle];
                break;
            case 2:
                res = -charWidths[angle - 256];
                break;
            case 3:
                res = -charWidths[512 - angle];
                break;
        }
        // The 16.16 table value times scale, shifted right by 16, gives the result in scale units;
        // for example, a table value of 65536 at scale 100 gives 100.
        return (int) (res * scale >> 16);
    }

    public static final int randomBelow(int limit) {
        // A negative limit or a limit of zero is not guarded; zero throws ArithmeticException.
        return absoluteValue(Clock.nextRandom()) % limit;
    }

    /**
     * Fills the whole buffer from the right with digits, padding with leading '0's. The count
     * returned is the number of significant digits and is at least 1, so 0 counts as "0". Digits
     * that do not fit are dropped.
     */
    public static final int writeDecimal(char[] buf, int value) {
        int len = 0;
        for (int i = buf.length - 1; i >= 0; i--) {
            if (value > 0) len++;
            buf[i] = (char) (48 + value % 10);
            value /= 10;
        }
        return maxOf(1, len);
    }

    /**
     * Replaces every "{n}" with a matching n of up to three digits. The index skips past the
     * inserted text so that a replacement which itself contains "{n}" is not expanded again.
     */
    public static final void replaceArgPlaceholder(StringBuffer sb, int target, String replacement) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) != '{') continue;
            int num = 0;
            int k = i + 1;
            while (k < i + 4 && k < sb.length()) {
                int d = sb.charAt(k) - '0';
                if (d >= 0 && d < 10) {
                    num = num * 10 + d;
                    k++;
                    continue;
                }
                if (d == '}' - '0' && num == target) {
                    k++;
                    sb.delete(i, k);
                    sb.insert(i, replacement);
                    i += replacement.length() - 1;
                }
                break;
            }
        }
    }

    /**
     * Returns the field at the given position, split on delim, or null when there are fewer
     * fields. The loop stops while start < len-1, so a final field of one character, or an empty
     * field after a trailing delim, is never returned.
     */
    public static final String getFieldAt(String s, int index, char delim) {
        int len = s.length();
        int start = 0;
        int pos = 0;
        int end = 0;
        while (start < len - 1) {
            end = s.indexOf(delim, start);
            if (end == -1) end = len;
            if (pos == index) return s.substring(start, end);
            start = end + 1;
            pos++;
        }
        return null;
    }

    public static final int bitCount(int mask) {
        int count = 0;
        // The loop ends once bit shifts out past bit 31, so all 32 bits are counted, including the
        // sign bit.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((mask & bit) != 0) count++;
        }
        return count;
    }

    /**
     * Bit 2 counts as +1 and bit 8 as -1; when both are set they cancel to 0.
     */
    public static final int horizontalFromBits(int bits) {
        int val = 0;
        if ((bits & 2) != 0) val++;
        if ((bits & 8) != 0) val--;
        return val;
    }

    /**
     * Bit 4 counts as +1 and bit 1 as -1; when both are set they cancel to 0.
     */
    public static final int verticalFromBits(int bits) {
        int val = 0;
        if ((bits & 4) != 0) val++;
        if ((bits & 1) != 0) val--;
        return val;
    }

    public static final boolean pollLoadBlocking(int n) {
        return pollLoadState(n, null, true, false);
    }

    public static final int getFlagMask() {
        return eventCount;
    }

    public static final void requestReload() {
        reloadRequested = true;
    }

    public static final int loadResourceBytes(String s) {
        int size = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(s));
            // A single read can return fewer bytes than the resource holds, and returns -1 on an
            // empty stream; any failure gives 0.
            size = in.read(byteTable);
            in.close();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * The resource is a sequence of entries, each a 2-byte length followed by its data and ended
     * by a length of 0. Returns the length of the entry at index, 0 when there is no such entry,
     * or the length already read when an exception occurs.
     */
    public static final int loadResourceSection(String s, int index, boolean hasHeader) {
        int size = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(s));
            if (hasHeader) in.skipBytes(3);
            size = in.readUnsignedShort();
            int pos = 0;
            while (size > 0) {
                if (pos == index) {
                    in.readFully(byteTable, 0, size);
                    break;
                }
                in.skipBytes(size);
                size = in.readUnsignedShort();
                pos++;
            }
            in.close();
            return size;
        } catch (Exception e) {
            return size;
        }
    }

    public static final int readBytesInto(DataInputStream in, byte[] buf, int off, int len) throws Exception {
        in.readFully(buf, off, len);
        return len;
    }

    /**
     * Two null arrays count as equal, and exactly one null counts as different.
     */
    private static final boolean differs(int[] a, int[] b) {
        if (a == null || b == null) {
            if (a == null && b == null) return false;
            return true;
        }
        if (a.length != b.length) return true;
        int i = a.length - 1;
        while (i >= 0) {
            if (a[i] != b[i]) return true;
            i--;
        }
        return false;
    }

    // Returns true once every loading stage is done and at least a second has passed.
    private static final boolean pollLoadState(int cmd, int[] params, boolean priority, boolean forced) {
        if (isAnyPlaying()) {
            loadStats[0] = 1;
            loadStats[1] = 0;
            return false;
        }
        long now = Clock.now();
        if (!timerStarted) {
            lastCheckTime = now;
            int pending = countPending();
            stageZeroDone = pending == 0;
            if (!stageZeroDone) {
                loadStats[0] = pending;
                loadStats[1] = 0;
            }
            timerStarted = true;
            return false;
        }
        // The same command, the same params and no reload request mean this is a continuation: the
        // stages are advanced instead of being recounted.
        if (!reloadRequested && cmd == eventCount && !differs(params, flags)) {
            if (stageThreeDone && stageOneDone && stageTwoDone && stageZeroDone) {
                // Every stage is done but the one second has not yet passed; the minimum delay is
                // measured from the first call of the cycle.
                if (now - lastCheckTime < 1000) return false;
                // Clearing this makes the next call start a new cycle from the top.
                timerStarted = false;
                return true;
            }
            int timeout = frameDelay2;
            // Without priority only one stage step runs per call; with priority, steps keep
            // running until the work ends or frameDelay2 milliseconds (70 by default) have passed
            // since this call began.
            while (advanceLoadStage()) {
                if (!priority) return false;
                if (Clock.now() - now >= timeout) return false;
            }
            return false;
        }
        // A new command or new params: the requested set is recorded and every stage count is
        // taken again.
        reloadRequested = false;
        eventCount = cmd;
        if (params != null) {
            // Reuses the flags array when its length matches, and copies the values so that a
            // later change to the caller's array is not mistaken for the same request.
            if (flags == null || flags.length != params.length) flags = new int[params.length];
            System.arraycopy(params, 0, flags, 0, params.length);
        } else {
            flags = null;
        }
        // The running totals are reset only when no pending work from the first stage is left, so
        // pending counts stay in loadStats[0].
        if (stageZeroDone) {
            loadStats[0] = 0;
            loadStats[1] = 0;
        }
        int nImg = countImagesToLoad();
        stageOneDone = nImg == 0;
        int nPages = countActivePages();
        stageTwoDone = nPages == 0;
        int nStrings = countLoadedStrings();
        stageThreeDone = nStrings == 0;
        loadStats[0] += nImg + nPages + nStrings;
        if (forced) System.gc();
        return false;
    }

    /**
     * Runs at most one step of the first unfinished stage, in the order images, pages, strings,
     * pending; returns false only when all four are done.
     */
    private static boolean advanceLoadStage() {
        if (!stageOneDone) {
            stageOneDone = loadNextImages();
            return true;
        }
        if (!stageTwoDone) {
            openSoundStream();
            stageTwoDone = loadStep();
            return true;
        }
        if (!stageThreeDone) {
            openStringStream();
            stageThreeDone = loadStringStep();
            return true;
        }
        if (!stageZeroDone) {
            stageZeroDone = instance.processPending();
            return true;
        }
        return false;
    }

    public static String normalizePath(String s) {
        return s;
    }

    public static final void drawFrame(Graphics g, int animIdx, int x, int y) {
        drawFrameAt(g, animIdx, x, y, 0);
    }

    public static final void drawFrameAt(Graphics g, int animIdx, int x, int y, int frame) {
        byte[] rec = imageRecords[animIdx];
        drawSpriteFrame(g, animIdx, rec, x, y, frame);
    }

    private static final boolean hasImageRecord(int animIdx) {
        if (imageRecords[animIdx] != null) return true;
        return false;
    }

    public static final int getImageWidth(int animIdx) {
        return imageRecords[animIdx][6] & 0xFF;
    }

    public static final int getImageHeight(int animIdx) {
        return imageRecords[animIdx][7] & 0xFF;
    }

    public static final int getImageOffsetX(int animIdx) {
        return imageRecords[animIdx][4];
    }

    public static final int getImageOffsetY(int animIdx) {
        return imageRecords[animIdx][5];
    }

    /**
     * The first image of record 15 is always dropped before the lookup, even when the image asked
     * for is that same one.
     */
    public static final Image getImage(int groupIdx, int subIdx) {
        if (images[getSubImageIndex(15, subIdx)] != null) {
            images[getSubImageIndex(15, subIdx)] = null;
            System.gc();
        }
        int imageIdx = getSubImageIndex(groupIdx, subIdx);
        return images[imageIdx];
    }

    /**
     * The stream layout is a 3-byte header, the outfit table, the animation records and then the
     * span groups. Any read error is swallowed and leaves the tables partly filled.
     */
    public static final void loadOutfitData() {
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(normalizePath("/outfits")));
            in.skipBytes(3);
            outfitCount = in.readUnsignedShort();
            outfitRecords = new byte[outfitCount][];
            loadedFlags = new byte[outfitCount];
            images = new Image[outfitCount];
            for (int i = 0; i < outfitCount; i++) {
                byte[] rec = new byte[5];
                // Bytes 0-1 are left free and are filled from the header of the animation that
                // uses this outfit; bytes 3-4 hold its group number.
                readBytesInto(in, rec, 2, 3);
                outfitRecords[i] = rec;
            }
            int nAnims = in.readUnsignedShort();
            in.readByte();
            for (int i = 0; i < nAnims; i++) {
                byte[] hdr = new byte[8];
                readBytesInto(in, hdr, 0, 8);
                int nSubs = in.readByte() & 0xFF;
                byte[] frames = new byte[4 * nSubs];
                readBytesInto(in, frames, 0, 4 * nSubs);
                int nBase = in.readUnsignedShort();
                byte[] base = new byte[nBase << 1];
                readBytesInto(in, base, 0, nBase << 1);
                // Stored in the layout read by getSubCount and getSubImageIndex.
                byte[] rec = new byte[9 + 4 * nSubs + 2 + (nBase << 1)];
                imageRecords[i] = rec;
                System.arraycopy(hdr, 0, rec, 0, 8);
                rec[8] = (byte) nSubs;
                System.arraycopy(frames, 0, rec, 9, 4 * nSubs);
                rec[9 + 4 * nSubs] = (byte) (nBase >> 8);
                rec[9 + 4 * nSubs + 1] = (byte) nBase;
                System.arraycopy(base, 0, rec, 9 + 4 * nSubs + 2, nBase << 1);
                int subCount = getSubCount(i);
                for (int j = 0; j < subCount; j++) {
                    int oi = getSubImageIndex(i, j);
                    outfitRecords[oi][0] = hdr[0];
                    outfitRecords[oi][1] = hdr[1];
                }
            }
            int nGroups = in.readUnsignedShort();
            spanRecords = new byte[nGroups][];
            extraRecords = new byte[nGroups][];
            for (int i = 0; i < nGroups; i++) {
                byte[] grp = new byte[in.readUnsignedShort() * 3];
                readBytesInto(in, grp, 0, grp.length);
                spanRecords[i] = grp;
                int extra = in.readUnsignedShort();
                if (extra > 0) {
                    byte[] e = new byte[extra];
                    readBytesInto(in, e, 0, extra);
                    extraRecords[i] = e;
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    public static final int countImagesToLoad() {
        int nToLoad = 0;
        // Marks the outfits that some visible animation needs, frees those that are not needed,
        // and counts the needed ones that are not yet loaded. It also rewinds the image cursor,
        // cameraX2.
        for (int i = 0; i < outfitCount; i++) loadedFlags[i] = 0;
        for (int i = 0; i < 133; i++) {
            if (isVisibleImage(i)) {
                int subCount = getSubCount(i);
                for (int j = 0; j < subCount; j++) {
                    int ii = getSubImageIndex(i, j);
                    loadedFlags[ii] = 1;
                }
            }
        }
        for (int i = 0; i < outfitCount; i++) {
            if (loadedFlags[i] == 0) {
                images[i] = null;
                System.gc();
            } else if (images[i] == null) {
                nToLoad++;
            }
        }
        cameraX2 = 0;
        saveDirty = true;
        return nToLoad;
    }

    /**
     * Loads at most one image per call. Once the cursor reaches the end, the images stream is
     * closed and set to null, so the next pass reopens it.
     */
    public static final boolean loadNextImages() {
        boolean loaded = false;
        while (cameraX2 < outfitCount && !loaded) loaded = loadNextImage();
        if (cameraX2 == outfitCount) {
            try { input.close(); } catch (Exception e) {}
            input = null;
            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        boolean loaded = false;
        try {
            if (input == null) {
                input = new DataInputStream(instance.getClass().getResourceAsStream(normalizePath("/images")));
                input.skipBytes(5);
            }
            int group = getOutfitGroup(cameraX2);
            // Entering a new group: when the previous group's chunk was never read, its bytes are
            // skipped so that the stream stays aligned.
            if (cameraX2 != 0 && group != getOutfitGroup(cameraX2 - 1)) {
                chunkReady = false;
                if (saveDirty) {
                    int skip = readChunkLength();
                    input.skipBytes(skip);
                }
                saveDirty = true;
            }
            // Outfits in the same group share one chunk of byte data, which is decoded again
            // without being read again when an earlier outfit of the group is loaded.
            boolean sameChunk = isSameGroupLoaded(group, cameraX2);
            if (loadedFlags[cameraX2] == 1 && images[cameraX2] == null) {
                saveDirty = false;
                images[cameraX2] = loadImageChunk(sameChunk);
                images[3] = null; images[3] = loadImage("/title.png");
                images[7] = null; images[8] = null; images[9] = null;
                images[306] = null; images[307] = null; images[308] = null;
                System.gc();
                loaded = true;
            }
        } catch (Exception e) {
        }
        // The cursor moves forward even after an exception, so one bad entry cannot stall loading.
        cameraX2++;
        return loaded;
    }

    private static boolean isInLastParams(int animIdx) {
        if (flags != null) {
            for (int j = flags.length - 1; j >= 0; j--) {
                if (flags[j] == animIdx) return true;
            }
        }
        return false;
    }

    private static boolean isVisibleImage(int animIdx) {
        if (!hasImageRecord(animIdx)) return false;
        // Visible when the animation's mask intersects the current command bits, or when its index
        // was passed explicitly in the params.
        if ((getGlyphValue(6, animIdx, 0) & eventCount) == 0 && !isInLastParams(animIdx)) return false;
        return true;
    }

    private static boolean isSameGroupLoaded(int group, int outIdx) {
        if (!chunkReady || outIdx <= 0 || group != getOutfitGroup(outIdx - 1)) return false;
        if (images[outIdx - 1] != null) return true;
        return isSameGroupLoaded(group, outIdx - 1);
    }

    private static int getOutfitGroup(int outIdx) {
        byte[] rec = outfitRecords[outIdx];
        return (rec[3] & 0xFF) << 8 | rec[4] & 0xFF;
    }

    // Record layout: 8-byte header, frame count, 4 bytes per frame, then a 2-byte count of 2-byte image indices.
    private static int getSubCount(int animIdx) {
        byte[] rec = imageRecords[animIdx];
        int idx = 9 + (rec[8] & 0xFF) * 4;
        return (rec[idx] & 0xFF) << 8 | rec[idx + 1] & 0xFF;
    }

    private static int getSubImageIndex(int animIdx, int subIdx) {
        byte[] rec = imageRecords[animIdx];
        int base = 9 + (rec[8] & 0xFF) * 4;
        // subIdx wraps modulo the image count; a count of zero would throw ArithmeticException.
        int pos = base + 2 + ((subIdx % ((rec[base] & 0xFF) << 8 | rec[base + 1] & 0xFF)) << 1);
        return (rec[pos] & 0xFF) << 8 | rec[pos + 1] & 0xFF;
    }

    private static int readChunkLength() throws Exception {
        int s = input.readUnsignedShort();
        return s;
    }

    private static Image loadImageChunk(boolean reuseChunk) throws Exception {
        Image img = null;
        img = readImageChunk(reuseChunk);
        loadStats[1]++;
        return img;
    }

    private static final Image readImageChunk(boolean reuseChunk) throws Exception {
        if (!reuseChunk) {
            chunkLength = input.readUnsignedShort();
            readBytesInto(input, byteTable, 0, chunkLength);
            chunkReady = true;
        }
        Image img = createImageFromBytes(byteTable, chunkLength);
        return img;
    }

    private static final void drawSpriteFrame(Graphics g, int animIdx, byte[] rec, int x, int y, int frameIdx) {
        x += getImageOffsetX(animIdx);
        y += getImageOffsetY(animIdx);
        int w = getImageWidth(animIdx);
        int h = getImageHeight(animIdx);
        byte anchor = rec[2];
        int nSubs = rec[8] & 0xFF;
        byte frameFlags = 0;
        int tickDiv;
        // A negative speed byte means the low 7 bits are in units of 10 ticks. A stored value of 0
        // makes the division below throw.
        if ((tickDiv = rec[3]) < 0) tickDiv = (tickDiv & 0x7F) * 10;
        else tickDiv = tickDiv & 0x7F;
        int subIdx = frameIdx;
        if (nSubs > 0) {
            int entry = 9 + frameIdx / tickDiv % nSubs * 4;
            frameFlags = rec[1 + entry];
            x += rec[2 + entry];
            y += rec[3 + entry];
            subIdx = rec[0 + entry] & 0xFF;
        }
        boolean lowMem = true;
        Image img = null;
        int dstW, dstH;
        // Records with more than one image index always take the direct drawImage path.
        if (rec.length > 9 + nSubs * 4 + 2 + 3) lowMem = false;
        else {
            if (animIdx == 15) img = loadImage("/word.png");
            else img = getImage(animIdx, 0);
            dstW = img.getWidth();
            dstH = img.getHeight();
            if (w != 0 && h != 0 && ((dstW > w || dstH > h) && (dstH > w || dstW > h))) lowMem = true;
            else lowMem = false;
        }
        if (lowMem) {
            if ((8 & anchor) > 0) x -= w;
            else if ((1 & anchor) > 0) x -= w >> 1;
            if ((32 & anchor) > 0) y -= h;
            else if ((2 & anchor) > 0) y -= h >> 1;
            drawTiledImage(g, x, y, w, h, img, subIdx, frameFlags);
        } else {
            if (animIdx == 15) img = loadImage("/word.png");
            else img = getImage(animIdx, subIdx);
            // The low two flag bits are quarter turns in degrees; bits 2-3 are shifted into a
            // mirror bit.
            int trans = (3 & frameFlags) * 90 | (12 & frameFlags) << 11;
            if (trans == 0) g.drawImage(img, x, y, anchor);
            else drawImageRegion(g, img, x, y, anchor, trans);
        }
    }

    public static final void initFont(int font, int color) {
        byte[] entry = new byte[7];
        entry[0] = 0; entry[1] = 0;
        entry[2] = (byte) getRed(color);
        entry[3] = (byte) getGreen(color);
        entry[4] = (byte) getBlue(color);
        entry[5] = 0; entry[6] = 0;
        fontInfo[font] = entry;
        fontObjects[font] = Font.getFont(0, 0, 0);
        fontObjects[font] = Font.getFont(0, 0, 8);
    }

    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 8);
    }

    public static final int drawTextWidth(int font, String text, int x, int y, int anchor) {
        return drawStringLine(font, graphics, text, x, y, anchor);
    }

    public static final int drawText(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
        byte fontType = fontInfo[font][0];
        if (fontType == 0) return drawText2(font, g, text, start, length, x, y, anchor);
        if (fontType == 1) return drawText2(font, g, text, start, length, x, y, anchor);
        return 0;
    }

    public static final int drawStringLine(int font, Graphics g, String text, int x, int y, int anchor) {
        return drawText(font, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int charWidth2(int font, char ch) {
        return getCharWidth(font, ch);
    }

    public static final int zeroWidth(int font, char ch) {
        return 0;
    }

    public static final int textWidth(int font, Object arr) {
        if (arr instanceof String) return stringWidth(font, arr, 0, ((String) arr).length());
        return stringWidth(font, arr, 0, ((char[]) arr).length);
    }

}
