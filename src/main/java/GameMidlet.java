import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    /**
     * Each menuLabels entry holds one translation per supported language, comma-separated, in
     * "en,de,es,fr,it" order. Before a language is set, the first field is used.
     */
    public static String getLocalizedString(int id) {
        int lang = 0;
        if (currentLanguage != null) {
            lang = indexOfLanguage("en,de,es,fr,it", currentLanguage);
        }

        return getFieldAt(menuLabels[id], lang, ',');
    }

    private static String getLanguageName(int index) {
        String name = getFieldAt(languageList, index, ',');
        int lang = indexOfLanguage("en,de,es,fr,it", name);

        return getFieldAt("English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano", lang, ',');
    }

    public static String[] getLanguageNames() {
        String[] langs = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            langs[i] = getLanguageName(i);
        }
        return langs;
    }

    /**
     * Applies one up/down step from the input bits to the language choice. Held and pressed keys
     * are cleared so the same press does not step twice.
     */
    public final void changeLanguage() {
        int dir = verticalFromBits(getElapsedTime());
        if (dir != 0) {
            setLanguageIndex(languageIndex + dir);
            clearHeldKeys();
            clearPressedKeys();
            markDirty(true);
        }
    }

    private static void loadLanguageOptions() {
        // Here "instance" must already be set. The JAD property, when present, restricts and
        // orders the offered languages; when it is absent, all five are offered.
        String options = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
        if (options == null) {
            languageList = "en,de,es,fr,it";
            return;
        }
        options = options.trim();

        // Every field of the property is checked against the five supported codes, and only
        // matching ones are kept, in the order given. If none match, languageList becomes empty,
        // yet countCommas still reports 1 for it.
        int max = countCommas(options);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < max; i++) {
            String lang = getFieldAt(options, i, ',');

            if (indexOfLanguage("en,de,es,fr,it", lang) != -1) {
                if (result.length() != 0) result.append(",");
                result.append(lang);
            }
        }
        languageList = result.toString();
    }

    /**
     * Returns the position of needle among the comma-separated fields of haystack, or -1. The
     * count comes from countCommas, so an empty field at the very start is not counted and the
     * last field may then be skipped.
     */
    private static int indexOfLanguage(String haystack, String needle) {
        int count = countCommas(haystack);
        for (int i = 0; i < count; i++) {
            String s = getFieldAt(haystack, i, ',');
            if (s.equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    // Number of comma-separated fields in the list.
    private static int countCommas(String list) {
        int count = 0;
        int i = -1;
        do {
            int pos = list.indexOf(",", i + 1);

            if (pos != 0) {
                count++;
            }
            i = pos;
        }
        while (i != -1);
        return count;
    }

    public static boolean initLanguage() {
        return selectLanguage();
    }

    /**
     * Returns true only when the language still has to be chosen by the player, that is, when more
     * than one language is offered and no valid saved index exists. In that case the system
     * locale, or else the first language, is used as a provisional choice.
     */
    private static boolean selectLanguage() {
        loadLanguageOptions();
        languageCount = countCommas(languageList);
        // The index is set to -1 before loading so that loadRecordStore can overwrite it with a
        // saved value. If nothing was saved, it stays out of range and the locale fallback is
        // taken.
        languageIndex = -1;

        if (languageCount == 1) {
            setLanguageIndex(0);
            return false;
        } else {
            loadRecordStore("la");
            // A saved index can be stale when the offered list has shrunk, so it is accepted only
            // while it is below languageCount.
            if (languageIndex >= 0 && languageIndex < languageCount) {
                setLanguageIndex(languageIndex);
                return false;
            } else {
                selectSystemLocale();

                if (languageIndex == -1) {
                    setLanguageIndex(0);
                }

                return true;
            }
        }
    }

    private static void selectSystemLocale() {
        String locale = getSystemLocale();
        if (locale != null) {
            for (int i = 0; i < languageCount; i++) {
                String lang = getFieldAt(languageList, i, ',');

                if (lang.equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        // On no match, the index goes back to -1, which tells selectLanguage to fall back to index
        // 0.
        languageIndex = -1;
    }

    private static String getSystemLocale() {
        String l = null;

        try {
            l = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }

        // The platform locale may be missing, empty or "xx-YY"/"xx_YY". Only the part before the
        // separator is kept, for example "de-AT" becomes "de".
        if (l == null || l.equals("")) {
            return null;
        } else {
            int i = l.indexOf('-');
            if (i == -1) {
                i = l.indexOf('_');
            }

            if (i != -1) {
                l = l.substring(0, i);
            }

            // This is a substring test on the raw list, so any piece of it, such as "n,d", also
            // passes. Only an exact list entry can later match in selectSystemLocale.
            if (l.equals("") || "en,de,es,fr,it".indexOf(l) == -1) {
                return null;
            } else if (l.equals("ml")) {
                l = "en";
            }

            return l;
        }
    }

    /**
     * The index wraps around in both directions, so stepping left from 0 reaches the last language
     * and stepping right from the last reaches 0. It then refreshes currentLanguage to keep the
     * two in step.
     */
    public static void setLanguageIndex(int i) {
        if (i < 0) {
            i = languageCount - 1;
        }

        if (i >= languageCount) {
            i = 0;
        }

        languageIndex = i;
        currentLanguage = getFieldAt(languageList, languageIndex, ',');
    }

    public static void resetLanguageIndex() {
        languageIndex = -1;
    }

    /**
     * Stores the raw byte without a range check; selectLanguage validates it against languageCount
     * afterwards. Returns the next read position.
     */
    public static int readLanguageIndex(byte[] data, int index) {
        languageIndex = data[index++];
        return index;
    }

    /**
     * The index is narrowed to one byte, which holds for the five supported languages. Returns the
     * next write position.
     */
    public static int writeLanguageIndex(byte[] data, int index) {
        data[index++] = (byte) languageIndex;
        return index;
    }

    public static final void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static final void fillRectSafe(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fillRect(x, y, w, h);
    }

    public static final void drawArc(Graphics g, int x, int y, int w, int h) {
        g.drawArc(x, y, w, h, 0, 360);
    }

    public static final void fillArc(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    public static final void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    public static final int getRed(int rgb) {
        return (rgb >> 16) & 255;
    }

    public static final int getGreen(int rgb) {
        return (rgb >> 8) & 255;
    }

    public static final int getBlue(int rgb) {
        return rgb & 255;
    }

    /**
     * Fills colors from exactly "from" at index 0 to exactly "to" at the last index. A one-element
     * array gives 0/0 in blendColor.
     */
    public static final void buildGradient(int from, int to, int[] colors) {
        int n = colors.length - 1;
        for (int i = 0; i <= n; i++) {
            colors[i] = blendColor(from, n - i, to, i);
        }
    }

    /**
     * Converts the weights into a 0..256 fraction of b. For example wa=3, wb=1 gives t=64, a
     * quarter of the way toward b. A zero total weight divides by zero.
     */
    public static final int blendColor(int a, int wa, int b, int wb) {
        int t = (wb << 8) / (wa + wb);
        return lerpColor(a, b, t);
    }

    // Blends two RGB colours by t/256; red and blue are interpolated together.
    public static final int lerpColor(int c1, int c2, int t) {
        int r1 = c1 & 16711935;
        int r2 = c2 & 16711935;
        int g1 = c1 & '\uff00';
        int g2 = c2 & '\uff00';
        r1 += (r2 - r1) * t >> 8;
        g1 += (g2 - g1) * t >> 8;
        return r1 & 16711935 | g1 & '\uff00';
    }

    /**
     * Scales brightness by s/256. Each channel is multiplied in place and then shifted down by 8;
     * for example s=128 halves every channel.
     */
    public static final int scaleColor(int c, int s) {
        int r = (c & 16711935) * s;
        int g = (c & '\uff00') * s;
        return (r & -16711936 | g & 16711680) >>> 8;
    }

    /**
     * Glyph config byte 0 must be 1 for a font to apply; byte 1 selects the font slot. Callers
     * such as drawCurrentText dereference the result without a null check.
     */
    public static final GlyphFont findFont() {
        int cfg = getGlyphValue(0, getCurrentState(), 2);
        if ((cfg & 255) != 1) {
            return null;
        }
        int slot = cfg >> 8 & 255;
        return fonts[slot];
    }

    public static final void drawCurrentText() {
        GlyphFont font = findFont();
        setInputHandler(font);
        // Byte 2 of the same config selects the text source. 0 means the state-specific string; n
        // selects string 110+n.
        int source = getGlyphValue(0, getCurrentState(), 2) >> 16 & 255;
        String text = source == 0 ? instance.getCurrentString() : getString(110 + source);
        font.setText(text);
    }

    public static final void setFontSlot(GlyphFont font, int slot, long packedGlyphs, int cellW, int cellH, int yOffset) {
        font.configure(packedGlyphs, cellW, cellH, yOffset);
        fonts[slot] = font;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int w, int h, String text,
            int startChar, int endChar, int align) {
        drawWrappedText(g, x, y, w, h, text, startChar, endChar, align, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int w, int h, String text,
            int startChar, int endChar, int align, boolean expandHyphens) {
        boolean hyphenSoft = false;
        if (expandHyphens) {
            hyphenSoft = hasSoftHyphen(text);
        }
        // This call has to come first because it fills lineWidths, which the loop below reads.
        // Only the first 20 lines are ever drawn.
        int totalH = countWrappedChars(w, h, text, startChar, endChar);
        int offset = 0;
        int breakPos = -1;
        for (int line = 0; line < 20; line++) {
            short charCount = lineWidths[line];
            if (charCount < 0) {
                break;
            }
            breakPos = getLineBreak(breakPos, text, offset, startChar, endChar);
            int rowH = getFontHeight(breakPos);
            // Vertical alignment is applied once, from the measured total height. Bit 2 centres
            // the block and bit 32 bottom-aligns it against h.
            if (line == 0) {
                if ((align & 2) != 0) {
                    y = y + (h >> 1) - (totalH >> 1) + (rowH >> 1);
                } else if ((align & 32) != 0) {
                    y = h - totalH + rowH;
                }
            }
            drawTextLine(g, breakPos, text, offset, charCount, -1, x, y, align, hyphenSoft, w);
            y += rowH;
            offset += charCount;
        }
    }

    /**
     * Fills lineWidths with per-line character counts and marks unused entries with -1. It returns
     * the total height, or maxH+1 when all 20 lines were filled, so callers see an overflow. In
     * the overflow case no -1 terminator is written.
     */
    public static final int countWrappedChars(int w, int maxH, String text, int startChar,
            int endChar) {
        int currentH = 0;
        int idx = 0;
        int lineIdx = 0;
        int lastBreak = -1;
        int len = text.length();
        while (lineIdx < 20 && idx < len && currentH < maxH) {
            lastBreak = getLineBreak(lastBreak, text, idx, startChar, endChar);
            int rowH = getFontHeight(lastBreak);
            short chars = (short) measureLine(lastBreak, w, text, idx);
            lineWidths[lineIdx] = chars;
            currentH += rowH;
            idx += chars;
            lineIdx++;
        }
        if (lineIdx >= 20) {
            return maxH + 1;
        }

        while (lineIdx < 20) {
            lineWidths[lineIdx++] = -1;
        }

        return currentH;
    }

    // Number of characters from start that fit into one line of width maxW.
    public static final int measureLine(int fontSlot, int maxW, String text, int start) {
        int count;
        if ((count = text.length()) < 1 || start >= count) {
            return 0;
        }
        int breakAt = -1;
        boolean forced = false;
        int charIdx = start;
        int charW = 0;
        // This finds the style tag active at the line start. Indented style ('i') starts the line
        // one 24-pixel tab stop in.
        scanTagAt(text, start - 2);
        int textW = 'i' == styleTag ? 24 : 0;
        while (!forced && textW < maxW && charIdx < count) {
            char c = text.charAt(charIdx);
            if (c == '{') {
                charIdx++;
                while (c != '}' && charIdx < count) {
                    c = text.charAt(charIdx);
                    if (c == 't') {
                        // A "{t}" tag advances the width to the next multiple of 24. For example
                        // 30 becomes 48.
                        textW = (textW / 24 + 1) * 24;
                    }

                    charIdx++;
                }

                continue;
            }

            int prevW = textW + charW;
            charW = zeroWidth(fontSlot, c);
            textW = prevW + charWidth2(fontSlot, c);
            // A space is a break point unless it is followed by ':', '?' or '!', or it joins a
            // word to a number. That keeps "Level 5" and "Wait !" together, while a space between
            // two digits still allows a break.
            if (c == ' ' || c == '\t') {
                if (charIdx < count - 1) {
                    char nx = text.charAt(charIdx + 1);
                    if (nx >= '0' && nx <= '9') {
                        if (charIdx > 0) {
                            char pv = text.charAt(charIdx - 1);
                            if (pv < '0' || pv > '9') {
                                breakAt = charIdx;
                                if (textW > maxLineWidth) {
                                    maxLineWidth = textW;
                                }
                            }
                        }
                    } else if (nx != ':' && nx != '?' && nx != '!') {
                        breakAt = charIdx;
                        if (textW > maxLineWidth) {
                            maxLineWidth = textW;
                        }
                    }
                } else {
                    breakAt = charIdx;
                    if (textW > maxLineWidth) {
                        maxLineWidth = textW;
                    }
                }
                charIdx++;
                continue;
            }

            if (charIdx > 0 && c == '-' && textW < maxW) {
                char pv = text.charAt(charIdx - 1);
                if (pv != ' ' && pv != '}') {
                    breakAt = charIdx;
                    if (textW > maxLineWidth) {
                        maxLineWidth = textW;
                    }
                }

                charIdx++;
                continue;
            }
            // Character 173 is the soft hyphen. It marks a break point but takes no width, so its
            // width is taken back out.
            if (c == 173 && textW < maxW) {
                breakAt = charIdx;
                if (textW > maxLineWidth) {
                    maxLineWidth = textW;
                }

                charIdx++;
                textW -= charWidth2(fontSlot, c) + charW;
                continue;
            }
            // '|' is a hard line break. It ends the line after being consumed.
            if (c == '|') {
                forced = true;
                charIdx++;
                continue;
            }
            // A character counts toward the line only while the running width stays inside maxW.
            // Once the width reaches maxW, the loop exits on its width test.
            if (textW > 0 && textW < maxW) {
                charIdx++;
            }
        }

        // If the line overflowed, it continues by swallowing trailing blanks. Otherwise it is cut
        // back to just after the last break point.
        if (!forced && charIdx < count) {
            char c = text.charAt(charIdx);
            if (c == ' ' || c == '\t') {
                while (c == ' ' || c == '\t') {
                    if (charIdx >= count) {
                        break;
                    }
                    c = text.charAt(charIdx);
                    charIdx++;
                }
            } else if (breakAt > -1) {
                charIdx = breakAt + 1;
            }
        }

        if (textW < maxW && textW > maxLineWidth) {
            maxLineWidth = textW;
        }

        return charIdx - start;
    }

    public static final void drawWrappedSegments(Graphics g, int x, int y, String text,
            int startChar, short[] lineLengths, int trimTail, int lineStart, int maxLines, int fontSlot, int maxW,
            int align, boolean expandHyphens) {
        y += 5;
        int offset = startChar;
        int breakPos = -1;
        for (int line = 0; line < maxLines; line++) {
            short charCount = lineLengths[lineStart + line];
            scanTagAt(text, offset + charCount - 2);
            breakPos = getLineBreak(breakPos, text, offset, fontSlot, maxW);
            drawTextLine(g, breakPos, text, offset, charCount, trimTail, x, y, align, expandHyphens,
                    getLineBoxWidth(getViewport()));
            y = y + getFontHeight(breakPos) + 0;
            offset += charCount;
        }
    }

    /**
     * Picks the font slot for a line. A "{h}" tag at a paragraph start (after '|' or at text
     * start) selects fontSlot, and anything else gives maxW. The names follow the caller's
     * argument order. Within a paragraph the previous choice is kept.
     */
    public static final int getLineBreak(int current, String text, int pos, int fontSlot, int maxW) {
        int count = text.length();
        if (current < 0) {
            if (count - pos > 2) {
                char next1 = text.charAt(pos + 1);
                char next2 = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{' && next1 == 'h' && next2 == '}' && (i == 0 || text.charAt(i - 1) == '|')) {
                        return fontSlot;
                    }

                    if (c == '|') {
                        return maxW;
                    }

                    next2 = next1;
                    next1 = c;
                }
            }

            return maxW;
        }
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return current;
        }
        if (count - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return fontSlot;
        }
        return maxW;
    }

    public static final int indexOfTag(String text, char letter, int start, int end) {
        int idx;
        // Tags are exactly three characters, "{x}". The search stops so the whole tag lies before
        // end.
        for (idx = text.indexOf(123, start); idx >= start && idx < end - 2; idx = text.indexOf(123, idx + 3)) {
            if (text.charAt(idx + 1) == letter && text.charAt(idx + 2) == '}') {
                return idx;
            }
        }

        return -1;
    }

    public static final boolean hasSoftHyphen(String text) {
        return text.indexOf(173) >= 0;
    }

    private static final void drawTextLine(Graphics g, int fontSlot, String text, int start,
            int length, int trimTail, int x, int y, int align, boolean expandHyphens, int boxW) {
        int actualLen = length;
        if (trimTail >= 0) {
            actualLen = trimTail;
        }

        // Trailing blanks and '|' are not drawn, so centring uses the visible length.
        while (actualLen > 0) {
            char ch = text.charAt(start + actualLen - 1);
            if (ch != ' ' && ch != '\t' && ch != '|') {
                break;
            }
            actualLen--;
        }

        // Soft hyphens are dropped, except a final one, which becomes a visible '-' where the line
        // broke there.
        if (expandHyphens) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < actualLen; i++) {
                char ch = text.charAt(start + i);
                if (ch == 173) {
                    if (i == actualLen - 1) {
                        buf.append('-');
                    }
                } else {
                    buf.append(ch);
                }
            }

            text = buf.toString();
            start = 0;
            length = actualLen = text.length();
        }

        int lineEnd = start + actualLen;
        // An "{r}" tag splits the line. The rest is drawn by the recursive call below, starting at
        // x=0 with alignment 24 and the style tag cleared.
        int markerIdx = indexOfTag(text, 'r', start, lineEnd);
        if (markerIdx >= start) {
            lineEnd = markerIdx + 3;
        }

        if (styleTag != 0) {
            if (styleTag == 'c') {
                align |= 1;
                // Centre style forces horizontal centring and clears the left and right bits (4
                // and 8). The other styles force left alignment.
                align &= -13;
            } else {
                align |= 4;
                align &= -10;
                if (styleTag == 'i') {
                    int tag = text.indexOf("{i}", start);

                    boolean flag = false;
                    // An indent is skipped when "{i}" directly follows another tag inside this
                    // line.
                    if (start < tag && tag < start + actualLen) {
                        flag = text.charAt(tag - 1) != '}';
                    }

                    if (!flag) {
                        x += 24;
                    }
                }
            }
        }

        if ((align & 1) != 0) {
            // Centring is turned into left alignment at a computed x, so the segments drawn next
            // can advance x left to right.
            x += boxW - stringWidth(fontSlot, text, start, length) >> 1;
            align &= -2;
            align |= 4;
        } else if ((align & 8) != 0) {
            x += boxW;
        }

        int pos = start;
        int nextTag = text.indexOf(123, pos);
        while (nextTag >= 0 && nextTag < lineEnd) {
            x += drawStyledSegment(fontSlot, g, text, pos, nextTag - pos, x, y, align);
            pos = text.indexOf(125, pos);
            if (pos >= 0 && pos < lineEnd) {
                if (text.charAt(pos - 1) == 't') {
                    x = (x / 24 + 1) * 24;
                }

                pos++;
                nextTag = text.indexOf(123, pos);
            } else {
                pos = lineEnd;
                break;
            }
        }

        drawStyledSegment(fontSlot, g, text, pos, lineEnd - pos, x, y, align);
        if (lineEnd < start + actualLen) {
            char prevTag = styleTag;
            styleTag = 0;
            drawTextLine(g, fontSlot, text, lineEnd, actualLen + start - lineEnd, trimTail, 0, y, 24, expandHyphens, boxW);
            styleTag = prevTag;
        }
    }

    /**
     * Walks back to the nearest style tag ("{l}", "{c}" or "{i}") in the current paragraph. A '|'
     * or the text start resets the style to none.
     */
    private static final void scanTagAt(String text, int start) {
        int pos = start;
        while (pos >= 0) {
            char c = text.charAt(pos);
            if (c == '|') {
                styleTag = 0;
                return;
            }

            if (c == '}' && pos > 1 && text.charAt(pos - 2) == '{') {
                c = text.charAt(pos - 1);
                if (c == 'l' || c == 'c' || c == 'i') {
                    styleTag = c;
                    return;
                }
            }

            pos--;
        }

        styleTag = 0;
    }

    public static GlyphFont newFont() {
        return new GlyphFont(0);
    }

    public static GlyphFont newBoldFont() {
        GlyphFont font = new GlyphFont(1);
        font.setActive(true);
        font.highlighted = true;
        font.outlined = true;
        return font;
    }

    public static void initFonts() {
        setFontSlot(newFont(), 0, 9289103739584677L, 5, 5, -128);
        setFontSlot(newBoldFont(), 1, 9288674242855232L, 5, 5, -128);
        setFontSlot(newFont(), 2, 9289103739584677L, 5, 5, 15);
        setFontSlot(newFont(), 3, 3097032211955814L, 5, 5, 15);
        setFontSlot(newFont(), 4, 3097032211955814L, 4, 4, 15);
    }

    public final String getCurrentString() {
        int state;
        switch (state = getCurrentState()) {
            case 3:
                return buildLinkLabel();
            case 5:
                return buildFreeLinkLabel();
            case 12:
                return getTitleLabel();
            case 13:
                return getHelpText();
            case 24:
                return getPauseLabel();
            case 25:
                return getStateLabel();
            case 26:
                return getMessageText();
            case 27:
                return getBackLabel();
            case 29:
                return getMissionLabel();
            case 32:
                return getInfoText();
            case 34:
                return getDetailText();
            case 35:
                return getSummaryText();
            case 36:
                return buildGameUrl();
            case 37:
                return getGameUrl();
            case 38:
                return getSelectedName();
            case 43:
                return getLevelLabel();
            case 46:
                return getStatusText2();
            case 54:
                return getAppInfoLabel();
            case 76:
                return getRankLabel();
            case 77:
                return currentText();
            case 78:
                return currentTextInstance();
            default:
                return null;
        }
    }

    public static final int getCurrentValue2() {
        switch (getCurrentState()) {
            case 11:
                return levelIndex2;
            case 18:
                return lastIndex;
            case 41:
                return cameraY;
            case 44:
                return cameraY;
            case 48:
                return levelWidth;
            case 67:
                return lastIndex;
            case 70:
                return mapCols;
            case 71:
                return mapCols;
            case 73:
                return lastResult;
        }

        return getCurrentValue();
    }

    /**
     * Routes the value to the variable tied to the current state. onValueChanged fires only when
     * the stored value actually changes.
     */
    public static final void setCurrentValue(int value) {
        int prev = getCurrentValue2();
        switch (getCurrentState()) {
            case 11:
                levelIndex2 = value;
                break;
            case 18:
                lastIndex = value;
                break;
            case 41:
                cameraY = value;
                break;
            case 44:
                cameraY = value;
                break;
            case 48:
                levelWidth = value;
                break;
            case 67:
                lastIndex = value;
                break;
            case 70:
                mapCols = value;
                break;
            case 71:
                mapCols = value;
                break;
            case 73:
                lastResult = value;
                break;
            default:
                setCurrentValue2(value);
                break;
        }
        if (value != prev) {
            onValueChanged();
        }
    }

    /**
     * The upper bound for the current state's selectable value. Most states get it from a helper,
     * and states 1 and 60 are fixed.
     */
    public static final int getCurrentLimit() {
        switch (getCurrentState()) {
            case 1:
                return 5;
            case 11:
                return getLevelSize();
            case 18:
                return getSpeed();
            case 41:
                return getMaxRows();
            case 44:
                return getMaxRows();
            case 48:
                return getPhase();
            case 60:
                return 3;
            case 67:
                return getSpeed();
            case 70:
                return getColumnLimit();
            case 71:
                return getColumnLimit();
            default:
                return getValueCounter();
        }
    }

    public static final String getCurrentName(int index) {
        switch (getCurrentState()) {
            case 11:
                return getStageLabel(index);
            case 18:
                return getLabel(index);
            case 41:
                return getLevelName(index);
            case 44:
                return getLevelName(index);
            case 48:
                return getPhaseName(index);
            case 67:
                return getLabel(index);
            case 70:
                return getColumnName(index);
            case 71:
                return getColumnName(index);
            case 73:
                return getResultName(index);
        }

        return getStringValue(index);
    }

    /**
     * Each worker looks up its own handle under the threads lock. Task exceptions are swallowed,
     * so the thread is still released afterwards unless it is marked to be kept.
     */
    public final void run() {
        int handle;
        synchronized (threads) {
            if ((handle = findThreadIndex()) == -1) {
                return;
            }
        }
        try {
            runTask(handle);
        } catch (Exception e) {
        }

        synchronized (threads) {
            if (!isThreadKept(handle)) {
                stopThread(handle);
            }
        }
    }

    public final void runTask(int handle) {
        switch (handle) {
            case 0:
                initGame();
                return;
            case 1:
                runLoop();
                break;
            default:
                break;
        }
    }

    public static int frameDelay2 = 70;
    public static Display display;
    public static GameMidlet instance;
    public final static Object lock = new Object();
    public static byte[] buffer;

    public static int tickCount;
    public static int screenWidth;
    private static int pendingKey;
    private static final int[] colorTable3 = new int[16];
    private static int commandCount;
    private static boolean[] channelEnabled = new boolean[]{false, true, false};
    private static boolean resourcesLoaded;
    public static int eventCount;
    private static int languageCount;
    private static String currentLanguage;
    private static int languageIndex;
    private static String languageList;
    private static final GlyphFont[] fonts;
    private static short[] lineWidths;
    private static char styleTag;
    private static int maxLineWidth;

    public static int levelIndex2;
    public static int cameraY;
    public static int levelWidth;
    public static int lastIndex;
    public static int mapCols;
    public static int lastResult;
    private static Thread[] threads;
    public static final String[] menuLabels;
    public static int frame;

    public static volatile int frameCounter;
    public static volatile boolean threadFlag;
    public static int lastX;

    public static int deltaY;

    public static int cursorDx;
    public static int iconDivisor;
    public static int iconFrames;
    public static final byte[] fontData;
    public static int mapWidth;
    public static int mapHeight;
    public static Image screenImage;
    public static Graphics backGraphics;
    public static int mode;

    public static int stage;

    public static boolean optionFlag;
    public static boolean paused2;
    public static boolean extraFlag;
    public static int lastKeyCode;
    public static int spareCount;
    public static int spareIndex;
    public static int focusIndex;
    public static boolean cheatUsed;
    public static boolean dirty;
    public static byte[] bufferB;
    public static int activeUnit;
    public static final byte[] slotType;
    public static final int[] delayTable;
    public static final int[] itemIds;
    public static final int[] lastSeen;
    public static final int[] healthAnim;
    public static final int[] goalXDelta;
    public static final int[] goalYDelta;
    public static final int[] lineFlags;
    public static final int[] cellOrder;
    public static int blockMask;
    public static boolean gameOver;
    public static byte[] slotTypes;

    public static int[] slotStartTimes;

    public static int levelStartTick;
    public static int prevPreviousFlags;
    public static String versionText;

    public static int nextSeed;

    public static int frameTick;
    public static int elapsedTicks;
    public static int tickTotal;
    public static boolean hasUndo;
    public static int currentLevel;
    public static int saveScore;
    public static int bestScore;
    public static boolean featureFlag;
    public static boolean reloadFlag;
    public static boolean needsRepaint;
    public static boolean flashing;
    public static int baseTime;
    public static int flagBits;
    public static int difficulty3;
    private static int bufferClipW;
}
