import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import java.io.InputStream;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.RecordStore;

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

        return getFieldAt("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", lang, ',');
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
        int dir = verticalFromBits(getHeldDirection());
        if (dir != 0) {
            setLanguageIndex(languageIndex + dir);
            clearHeldKeys();
            clearHeldActions();
            markDirty(true);
        }
    }

    private static void loadLanguageOptions() {
        // Here "instance" must already be set. The JAD property, when present, restricts and
        // orders the offered languages; when it is absent, all five are offered.
        String options = instance.getAppProperty("Multi-Language-Options");
        if (options == null) {
            languageList = "en,de,es,fr,it";
            return;
        }
        options = options.trim();

        // Every field of the property is checked against the five supported codes, and only
        // matching ones are kept, in the order given. If none match, languageList becomes empty,
        // yet countFields still reports 1 for it.
        int max = countFields(options);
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
     * count comes from countFields, so an empty field at the very start is not counted and the
     * last field may then be skipped.
     */
    private static int indexOfLanguage(String haystack, String needle) {
        int count = countFields(haystack);
        for (int i = 0; i < count; i++) {
            String s = getFieldAt(haystack, i, ',');
            if (s.equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    // Number of comma-separated fields in the list.
    private static int countFields(String list) {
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
        languageCount = countFields(languageList);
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
        String locale = null;

        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }

        // The platform locale may be missing, empty or "xx-YY"/"xx_YY". Only the part before the
        // separator is kept, for example "de-AT" becomes "de".
        if (locale == null || locale.equals("")) {
            return null;
        } else {
            int i = locale.indexOf('-');
            if (i == -1) {
                i = locale.indexOf('_');
            }

            if (i != -1) {
                locale = locale.substring(0, i);
            }

            // This is a substring test on the raw list, so any piece of it, such as "n,d", also
            // passes. Only an exact list entry can later match in selectSystemLocale.
            if (locale.equals("") || "en,de,es,fr,it".indexOf(locale) == -1) {
                return null;
            } else if (locale.equals("ml")) {
                locale = "en";
            }

            return locale;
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
        int cfg = getTableValue(0, getCurrentState(), 2);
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
        int source = getTableValue(0, getCurrentState(), 2) >> 16 & 255;
        String text = source == 0 ? instance.getCurrentString() : getString(110 + source);
        font.setText(text);
    }

    public static final void setFontSlot(GlyphFont font, int slot, long packedGlyphs, int cellW, int cellH, int yOffset) {
        font.configure(packedGlyphs, cellW, cellH, yOffset);
        fonts[slot] = font;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int w, int h, String text,
            int headingFont, int bodyFont, int align) {
        drawWrappedText(g, x, y, w, h, text, headingFont, bodyFont, align, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int w, int h, String text,
            int headingFont, int bodyFont, int align, boolean expandHyphens) {
        boolean hyphenSoft = false;
        if (expandHyphens) {
            hyphenSoft = hasSoftHyphen(text);
        }
        // This call has to come first because it fills lineWidths, which the loop below reads.
        // Only the first 20 lines are ever drawn.
        int totalH = wrapLines(w, h, text, headingFont, bodyFont);
        int offset = 0;
        int lineSlot = -1;
        for (int line = 0; line < 20; line++) {
            short charCount = lineWidths[line];
            if (charCount < 0) {
                break;
            }
            lineSlot = lineFont(lineSlot, text, offset, headingFont, bodyFont);
            int rowH = getFontHeight(lineSlot);
            // Vertical alignment is applied once, from the measured total height. Bit 2 centres
            // the block and bit 32 bottom-aligns it against h.
            if (line == 0) {
                if ((align & 2) != 0) {
                    y = y + (h >> 1) - (totalH >> 1) + (rowH >> 1);
                } else if ((align & 32) != 0) {
                    y = y + h - totalH + rowH;
                }
            }
            drawTextLine(g, lineSlot, text, offset, charCount, -1, x, y, align, hyphenSoft, w);
            y += rowH;
            offset += charCount;
        }
    }

    /**
     * Fills lineWidths with per-line character counts and marks unused entries with -1. It returns
     * the total height, or maxH+1 when all 20 lines were filled, so callers see an overflow. In
     * the overflow case no -1 terminator is written.
     */
    public static final int wrapLines(int w, int maxH, String text, int headingFont,
            int bodyFont) {
        int currentH = 0;
        int idx = 0;
        int lineIdx = 0;
        int lineSlot = -1;
        int len = text.length();
        while (lineIdx < 20 && idx < len && currentH < maxH) {
            lineSlot = lineFont(lineSlot, text, idx, headingFont, bodyFont);
            int rowH = getFontHeight(lineSlot);
            short chars = (short) measureLine(lineSlot, w, text, idx);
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
            textW = prevW + fontCharWidth(fontSlot, c);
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
                textW -= fontCharWidth(fontSlot, c) + charW;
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
                    charIdx++;
                    if (charIdx >= count) {
                        break;
                    }
                    c = text.charAt(charIdx);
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
            int startChar, short[] lineLengths, int trimTail, int lineStart, int maxLines, int headingFont, int bodyFont,
            int align, boolean expandHyphens) {
        y += 5;
        int offset = startChar;
        int lineSlot = -1;
        for (int line = 0; line < maxLines; line++) {
            short charCount = lineLengths[lineStart + line];
            scanTagAt(text, offset + charCount - 2);
            lineSlot = lineFont(lineSlot, text, offset, headingFont, bodyFont);
            drawTextLine(g, lineSlot, text, offset, charCount, trimTail, x, y, align, expandHyphens,
                    unpackWidth(getViewport()));
            y = y + getFontHeight(lineSlot) + 0;
            offset += charCount;
        }
    }

    /**
     * Picks the font slot for a line. A "{h}" tag at a paragraph start (after '|' or at text
     * start) selects headingFont, and anything else gives bodyFont. Within a paragraph the
     * previous choice is kept.
     */
    public static final int lineFont(int current, String text, int pos, int headingFont, int bodyFont) {
        int count = text.length();
        if (current < 0) {
            if (count - pos > 2) {
                char next1 = text.charAt(pos + 1);
                char next2 = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{' && next1 == 'h' && next2 == '}' && (i == 0 || text.charAt(i - 1) == '|')) {
                        return headingFont;
                    }

                    if (c == '|') {
                        return bodyFont;
                    }

                    next2 = next1;
                    next1 = c;
                }
            }

            return bodyFont;
        }
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return current;
        }
        if (count - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return headingFont;
        }
        return bodyFont;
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

                    boolean skipIndent = false;
                    // An indent is skipped when "{i}" directly follows another tag inside this
                    // line.
                    if (start < tag && tag < start + actualLen) {
                        skipIndent = text.charAt(tag - 1) != '}';
                    }

                    if (!skipIndent) {
                        x += 24;
                    }
                }
            }
        }

        if ((align & 1) != 0) {
            // Centring is turned into left alignment at a computed x, so the segments drawn next
            // can advance x left to right.
            x += boxW - stringWidth(fontSlot, text, start, actualLen) >> 1;
            align &= -2;
            align |= 4;
        } else if ((align & 8) != 0) {
            x += boxW;
        }

        int pos = start;
        int nextTag = text.indexOf(123, pos);
        while (nextTag >= 0 && nextTag < lineEnd) {
            x += drawText(fontSlot, g, text, pos, nextTag - pos, x, y, align);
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

        drawText(fontSlot, g, text, pos, lineEnd - pos, x, y, align);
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
        switch (getCurrentState()) {
            case 3:
                return getDemoTextC();
            case 5:
                return getDemoTextB();
            case 12:
                return levelEndTitle();
            case 13:
                return hintText();
            case 24:
                return getLocalizedString(0);
            case 25:
                return resultText();
            case 7:
            case 26:
                return getMessage();
            case 27:
                return getLocalizedString(3);
            case 29:
                return missionNameText();
            case 32:
                return unlockSummary;
            case 34:
                return objectiveText();
            case 35:
                return scoreText();
            case 36:
                return buildGameUrl();
            case 37:
                return getGameUrl();
            case 38:
                return currentOptionText();
            case 43:
                return getDemoTextA();
            case 46:
                return getLanguageName(languageIndex);
            case 54:
                return aboutText();
            case 76:
                return rankText();
            case 77:
                return getSlideText();
            case 78:
                return currentSlideText();
            default:
                return null;
        }
    }

    public static final int getCurrentChoice() {
        switch (getCurrentState()) {
            case 11:
                return selectedMission;
            case 18:
                return hardModeChoice;
            case 41:
                return languageIndex;
            case 44:
                return languageIndex;
            case 48:
                return currentChapter;
            case 67:
                return hardModeChoice;
            case 70:
                return musicChoice;
            case 71:
                return musicChoice;
            case 73:
                return optionIndex;
        }

        return getCurrentValue();
    }

    /**
     * Routes the value to the variable tied to the current state: 11 the mission, 41 and 44 the
     * language, 48 the chapter, 70 and 71 the music switch, 73 the option, 18 and 67 the saved
     * on/off setting. A redraw is asked for only when the stored value actually changes.
     */
    public static final void setCurrentValue(int value) {
        int prev = getCurrentChoice();
        switch (getCurrentState()) {
            case 11:
                selectedMission = value;
                break;
            case 18:
                hardModeChoice = value;
                break;
            case 41:
                languageIndex = value;
                break;
            case 44:
                languageIndex = value;
                break;
            case 48:
                currentChapter = value;
                break;
            case 67:
                hardModeChoice = value;
                break;
            case 70:
                musicChoice = value;
                break;
            case 71:
                musicChoice = value;
                break;
            case 73:
                optionIndex = value;
                break;
            default:
                setStateValue(value);
                break;
        }
        if (value != prev) {
            markDirty(false);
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
                return missionsInCurrentChapter();
            case 18:
                return getMenuColumns();
            case 41:
                return getLanguageCount();
            case 44:
                return getLanguageCount();
            case 48:
                return getChapterCount();
            case 60:
                return 3;
            case 67:
                return getMenuColumns();
            case 70:
                return getOptionCount();
            case 71:
                return getOptionCount();
            default:
                return getValueCounter();
        }
    }

    public static final String getCurrentName(int index) {
        switch (getCurrentState()) {
            case 11:
                return missionNumberText(index);
            case 18:
                return getTipText(index);
            case 41:
                return languageNameAt(index);
            case 44:
                return languageNameAt(index);
            case 48:
                return sectionTitle(index);
            case 67:
                return getTipText(index);
            case 70:
                return getLabelString(index);
            case 71:
                return getLabelString(index);
            case 73:
                return optionName(index);
        }

        return getStringValue(index);
    }

    /**
     * Each worker looks up its own handle under the threads lock. Task exceptions are swallowed,
     * so the thread still releases its slot afterwards, unless the slot was meanwhile cleared or
     * handed to a newer thread.
     */
    public final void run() {
        int handle;
        synchronized (threads) {
            if ((handle = getCurrentThreadId()) == -1) {
                return;
            }
        }
        try {
            runTask(handle);
        } catch (Exception e) {
        }

        synchronized (threads) {
            if (!isThreadStale(handle)) {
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

    public static int frameMillis = 70;
    public static Display display;
    public static GameMidlet instance;
    public final static Object lock = new Object();
    public static byte[] buffer;

    public static int toggleTime;
    public static int screenWidth;
    private static int clipDepth;
    private static final int[] commandQueue = new int[16];
    private static int commandCount;
    private static boolean[] channelEnabled = new boolean[]{false, true, false};
    private static boolean resourcesLoaded;
    public static int loadCommand;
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
    public static int hardModeChoice;
    public static int musicChoice;
    public static int lastResult;
    private static Thread[] threads;
    public static final String[] menuLabels = new String[5];
    public static int paintCount;

    public static volatile int frameCounter;
    public static volatile boolean threadFlag;
    public static int lastX;

    public static int deltaY;

    public static int cursorDx;
    public static int iconDivisor;
    public static int iconFrames;
    public static final byte[] tileDrawLayer;
    public static int mapWidth;
    public static int mapHeight;
    public static Image screenImage;
    public static Graphics backGraphics;
    public static int viewColumn;

    public static int viewRow;

    public static boolean optionFlag;
    public static boolean paused2;
    public static boolean extraFlag;
    public static int lastKeyCode;
    public static int spareCount;
    public static int spareIndex;
    public static int ambientTick;
    public static boolean cheatUsed;
    public static boolean dirty;
    public static byte[] missionLevelCounts;
    public static int playerGroup;
    public static final byte[] groupType;
    public static final int[] turnTime;
    public static final int[] edgeTime;
    public static final int[] shakeOffset;
    public static final int[] markerValue;
    public static final int[] drawOrder;
    public static int blockMask;
    public static boolean gameOver;
    public static byte[] slotTypes;

    public static int[] slotStartTimes;

    public static int levelStartTick;
    public static int prevPreviousFlags;
    public static String versionText;

    public static int nextSeed;

    public static int frameTick;
    public static int tickTotal;
    public static boolean hasUndo;
    public static int currentLevel;
    public static int saveScore;
    public static int tileSet;
    public static boolean featureFlag;
    public static boolean reloadFlag;
    public static boolean needsRepaint;
    public static boolean flashing;
    public static int baseTime;
    public static int flagBits;
    public static int squadMode;
    private static int bufferClipW;
    public static Graphics screenGraphics;
    public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    private static int counter;
    public static final int[] charWidths = new int[129];
    public static int streamOffset;
    public static int[] flags;
    private static long lastTime;
    public static int pageScroll;
    public static short[] recordCounts;
    public static int menuOffset;
    public static Image image;
    public static boolean ready;
    public static int pendingCount;
    public static int nextTick;
    public static int lastTick;
    public static boolean raisedOnly;
    public static byte[] terrainTiles;
    public static byte[] keyBuffer;
    // The view's tile draw list: 11 by 13 cells, the window drawTile's tile 15 checks.
    public static final int[] tileOrder = new int[143];
    public static final int[] viewTiles = new int[143];
    public static int[] markPositions;
    public static int markCount;
    public static final int bufferSize;
    public static StringBuffer textBuffer;
    public static final StringBuffer scratchBuffer;
    public static int ambientDelay;
    public static boolean soundStopped;
    public static boolean connected;
    public static boolean exitRequired;
    public static byte savedSound;
    public static int playerUnit;
    public static int activeCount;
    public static final byte[] groupState;
    public static final byte[] groupHead;
    public static final byte[] groupSize;
    public static final int[] groupFlagTime;
    public static final int[] groupHeading;
    public static final int[] unitState;
    public static final byte[] unitGroup;
    public static final int[] unitSlot;
    public static final int[] unitNext;
    public static final int[] unitAngle;
    public static final int[] unitStepX;
    public static final int[] unitStepY;
    public static final int[] unitFlagTime;
    public static final int[] groupOriginX;
    public static final int[] groupOriginY;
    public static final byte[] markerType;
    public static final int[] posX;
    public static final int[] posY;
    public static int facingX;
    public static int facingY;
    public static int dropCount;
    public static int comboLevel;
    public static int comboCount;
    public static int[] comboTimes;
    public static int comboTimer;
    public static int comboStep;
    public static int hoverCell;
    public static int startRank;
    public static int queueHead;
    public static byte difficulty;
    public static boolean blockFlag;
    public static int hintIndex2;
    public static int currentSlot;
    public static int keyCode;
    public static int highlightSlot;
    public static int lastKey;

    // Bubble sort of the first n entries by the layer of their tile type; -1 entries sort first.
    public static final void sortTileOrder(final int n) {
        boolean sorted;
        do {
            sorted = true;
            int i = n;
            while (--i > 0) {
                // Entries are indices into viewTiles, or -1. The layer of an entry is
                // tileDrawLayer[viewTiles[entry]], and -1 counts as layer -1.
                final int entry = GameMidlet.tileOrder[i];
                final int prevEntry = GameMidlet.tileOrder[i - 1];
                // Entries swap only when strictly less, so equal layers keep their relative order,
                // which makes the sort stable. Every pass that swaps anything forces one more
                // pass.
                if (((entry == -1) ? (byte) -1 : GameMidlet.tileDrawLayer[GameMidlet.viewTiles[entry]]) < ((prevEntry == -1) ? (byte) -1 : GameMidlet.tileDrawLayer[GameMidlet.viewTiles[prevEntry]])) {
                    GameMidlet.tileOrder[i] = prevEntry;
                    GameMidlet.tileOrder[i - 1] = entry;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    /**
     * Draws the markPositions positions that fall within 12 pixels of this cell's centre on each axis,
     * shifted to the cell's screen origin (originX, originY). A cell holding tile 18 draws none.
     */
    private static void drawMarksNear(final Graphics g, final int column, final int row, final int originX, final int originY) {
        if (GameMidlet.raisedOnly) {
            return;
        }
        if (getTile(column, row) == 18) {
            return;
        }
        // Map cells are 24 pixels square; this is the cell centre, e.g. cell 3 gives 3*24+12 = 84.
        final int x = column * 24 + 12;
        final int y = row * 24 + 12;
        // Only the first markCount entries are read, with a cap of 30.
        for (int mark = minOf(GameMidlet.markCount, 30); --mark >= 0; ) {
            // Positions are packed as x in the high and y in the low 16 bits.
            final short markX = (short) (GameMidlet.markPositions[mark] >>> 16);
            final short markY = (short) GameMidlet.markPositions[mark];
            if (absoluteValue(markX - x) < 12 && absoluteValue(markY - y) < 12) {
                drawFrameAt(g, -1, originX + (markX - x), originY + (markY - y), 0);
            }
        }
    }

    /**
     * Builds the tile draw list for the view. The window starts at the cell under the view's top
     * left corner (mode, stage); entry e is the cell e % 11, e / 11 of it, viewTiles[e] holds its
     * tile, and entries past the view's size (one cell more each side for the partly visible
     * edges) are -1. The list is then put in layer order.
     */
    public static final void prepareTiles(int width, int height, int left, int top) {
        GameMidlet.viewColumn = tileOf(toFixed(left));
        GameMidlet.viewRow = tileOf(toFixed(top));
        final int columns = width / 24 + 2;
        final int rows = height / 24 + 2;
        for (int n = 0; n < 143; n++) {
            if (n % 11 < columns && n / 11 < rows) {
                GameMidlet.tileOrder[n] = n;
                GameMidlet.viewTiles[n] = getTile(GameMidlet.viewColumn + n % 11, GameMidlet.viewRow + n / 11);
            }
            else {
                GameMidlet.tileOrder[n] = -1;
            }
        }
        sortTileOrder(143);
    }

    // The ground: the listed cells whose layer is below 5, each with the marks on it.
    public static final void drawBackgroundLayer(int left, int top) {
        drawTileLayer(graphics, left, top, false);
    }

    // The raised tiles (layer 5 and up) over the ground, before the units are drawn.
    public static final void drawTiles(Graphics g, int left, int top) {
        drawTileLayer(g, left, top, true);
    }

    // Draws the listed cells below layer 5 or, when raised, from 5 up, each with its marks.
    private static void drawTileLayer(final Graphics g, final int left, final int top, final boolean raised) {
        for (int n = 0; n < 143; n++) {
            final int entry = GameMidlet.tileOrder[n];
            if (entry == -1 || GameMidlet.tileDrawLayer[GameMidlet.viewTiles[entry]] >= 5 != raised) {
                continue;
            }
            final int column = GameMidlet.viewColumn + entry % 11;
            final int row = GameMidlet.viewRow + entry / 11;
            final int x = column * 24 - left;
            final int y = row * 24 - top;
            drawTile(g, column, row, x, y, GameMidlet.viewTiles[entry], false);
            drawMarksNear(g, column, row, x, y);
        }
    }

    /**
     * Draws the raised part of a unit's cell again over the unit, clipped to a box of the given
     * height above its feet, so the unit stands behind what rises in that cell. raisedOnly leaves out
     * the ground and the marks.
     */
    public static final void drawTileOverUnit(final Graphics g, final int column, final int row, final int tileX, final int tileY, final int x, final int y,
            final int height, final boolean dead, final boolean active) {
        saveBufferClip(g);
        if (g == GameMidlet.backGraphics) {
            setClip(g, x - height / 2, y - height, height, height);
        }
        else {
            clipRect(g, x - height / 2, y - height, height, height);
        }
        GameMidlet.raisedOnly = true;
        drawTile(g, column, row, tileX, tileY, getTile(column, row), false);
        GameMidlet.raisedOnly = false;
        restoreBufferClip(g);
    }

    private static void drawTile(final Graphics graphics, final int column, final int row, final int x, final int y, final int tileId, final boolean b) {
        // While raisedOnly is set, tiles whose tileDrawLayer layer is below 5 are not drawn.
        if (GameMidlet.raisedOnly && GameMidlet.tileDrawLayer[tileId] < 5) {
            return;
        }
        // The seed depends only on the cell position and the tile at the mirrored cell. Drawing
        // the same cell on the same map therefore seeds the generator the same way every time.
        SeededRandom.random.setSeed(column + row + getTile(GameMidlet.mapWidth - column, GameMidlet.mapHeight - row));
        switch (tileId) {
            case 0: {
                drawSprite(graphics, 73, x, y, ((cellKind(column, row) == 4) ? ((byte)1) : 0) != 0 ? 4 : (absoluteValue(cosScaled(column * 100, 5) + sinScaled(row * 100, 5)) % 4));
                break;
            }
            case 1: {
                drawSprite(graphics, 73, x, y, 4);
                break;
            }
            case 8: {
                if (GameMidlet.tileSet == 1) {
                    drawFrameAt(graphics, 128, x, y, 0);
                    break;
                }
                break;
            }
            case 11: {
                drawSprite(graphics, 71, x, y, 0);
                break;
            }
            case 12: {
                drawSprite(graphics, 71, x, y, 1);
                break;
            }
            case 13:
            case 14: {
                if (GameMidlet.tileSet == 1 || GameMidlet.tileSet == 2) {
                    drawTileWalls(graphics, column, row, x, y, 80 + tileId - 13);
                    break;
                }
                drawSprite(graphics, 80 + tileId - 13, x + 12, y + 48, 0);
                drawSideWalls(graphics, column, row, x, y);
                break;
            }
            case 15: {
                drawSprite(graphics, 72, x + 12, y + 24, tileId - 11);
                if (GameMidlet.tileSet == 1 && (column >= GameMidlet.viewColumn && column < GameMidlet.viewColumn + 11 && row >= GameMidlet.viewRow && row < GameMidlet.viewRow + 13)) {
                    final byte terrainByte = GameMidlet.terrainTiles[row * GameMidlet.mapWidth + column];
                    // The high bit of a terrain byte is a flag, not part of the tile id.
                    if ((terrainByte & 0xFF & 0x80) == 0x0) {
                        markTile(tileCenter(column), tileCenter(row) - toFixed(52), row, column);
                    }
                    break;
                }
                break;
            }
            case 18: {
                // Neighbour flags for tile 18: above1..above3 look 1..3 rows up, left/right left and right, below
                // below, and aboveLeft..belowRight the four diagonals. Off-map neighbours read as 25, so they
                // count as not 18.
                final boolean above1 = getTile(column, row - 1) == 18;
                final boolean above2 = getTile(column, row - 2) == 18;
                final boolean above3 = getTile(column, row - 3) == 18;
                final boolean left = getTile(column - 1, row) == 18;
                final boolean right = getTile(column + 1, row) == 18;
                final boolean below = getTile(column, row + 1) == 18;
                final boolean aboveLeft = getTile(column - 1, row - 1) == 18;
                final boolean aboveRight = getTile(column + 1, row - 1) == 18;
                final boolean belowLeft = getTile(column - 1, row + 1) == 18;
                final boolean belowRight = getTile(column + 1, row + 1) == 18;
                // A run of exactly two 18s ending here, with room above, is drawn one row higher
                // (y - 24). The second branch covers the three-high case at y - 48.
                if (above1 && !above2 && row > 1) {
                    drawSprite(graphics, 85, x, y - 24, column % 2);
                    if (getTile(column - 1, row - 2) == 18) {
                        drawSprite(graphics, 86, x, y, 0);
                    }
                    else if (getTile(column + 1, row - 2) == 18) {
                        drawSprite(graphics, 86, x + 24, y, 0);
                    }
                }
                else if (row > 2 && (!above1 || !above2 || !above3)) {
                    if (above1 && above2 && !above3) {
                        drawSprite(graphics, 85, x, y - 48, column % 2);
                    }
                    else if (!above1) {
                        drawSprite(graphics, 85, x, y, column % 2);
                        if (aboveLeft) {
                            drawSprite(graphics, 86, x, y + 24, 0);
                        }
                        else if (aboveRight) {
                            drawSprite(graphics, 86, x + 24, y + 24, 0);
                        }
                    }
                }
                else {
                    // Interior of a block of 18s. When tileSet is 2, the overlay is drawn only
                    // if the left, right and lower neighbours are all 18.
                    drawSprite(graphics, 83, x, y, 0);
                    if (GameMidlet.tileSet != 2 || (below && left && right)) {
                        drawSprite(graphics, 84, x + 12, y + 12, randomBelow(2));
                    }
                }
                if (cellKind(column, row) == 4) {
                    drawSprite(graphics, 84, x + 12, y + 12, 2);
                }
                if (above1) {
                    if ((below || row == GameMidlet.mapHeight - 1) && column > 0) {
                        if (!left) {
                            drawSprite(graphics, 87, x + 12, y + 12, row % 3);
                        }
                    }
                    if (below && column < GameMidlet.mapWidth - 1) {
                        if (!right) {
                            drawSprite(graphics, 87, x + 12, y + 12, 3 + (2 + row) % 3);
                        }
                    }
                }
                if (above2 && below && row > 2) {
                    if (getTile(column - 1, row - 2) != 18) {
                        if (left) {
                            drawSprite(graphics, 86, x, y, 0);
                        }
                    }
                    if (getTile(column + 1, row - 2) != 18) {
                        if (right) {
                            drawSprite(graphics, 86, x + 24, y, 0);
                        }
                    }
                }
                if (above1 && below && row > 2) {
                    if (!aboveLeft && left) {
                        drawSprite(graphics, 86, x, y + 24, 0);
                    }
                    else if (!aboveRight && right) {
                        drawSprite(graphics, 86, x + 24, y + 24, 0);
                    }
                }
                if (!below && row < GameMidlet.mapHeight - 1) {
                    if (left && right) {
                        drawSprite(graphics, 87, x + 12, y + 12, 6 + column % 3);
                    }
                    if (!left) {
                        drawSprite(graphics, 88, x + 12, y + 12, 0);
                    }
                    if (!right) {
                        drawSprite(graphics, 88, x + 12, y + 12, 1);
                    }
                }
                if (above1 && left && !aboveLeft) {
                    drawSprite(graphics, 89, x + 12, y + 12, 0);
                }
                else if (above1 && right && !aboveRight) {
                    drawSprite(graphics, 89, x + 12, y + 12, 1);
                }
                // Corner pieces that look one row down are skipped on the bottom row.
                if (row < GameMidlet.mapHeight - 1) {
                    if (left && below && !belowLeft) {
                        drawSprite(graphics, 89, x + 12, y + 12, 2);
                    }
                    else if (right && below && !belowRight) {
                        drawSprite(graphics, 89, x + 12, y + 12, 3);
                    }
                    break;
                }
                break;
            }
            case 19:
            case 20: {
                // Tiles 19 and 20 get a random offset of 12..23 pixels on each axis.
                drawSprite(graphics, 75, x + randomBelow(12) + 12, y + randomBelow(12) + 12, 0);
                break;
            }
            case 21:
            case 22:
            case 23: {
                if (GameMidlet.tileSet == 1 || GameMidlet.tileSet == 2) {
                    drawTileWalls(graphics, column, row, x, y, 77 + tileId - 21);
                    break;
                }
                drawSprite(graphics, 77 + tileId - 21, x + 12, y + 48, 0);
                drawSideWalls(graphics, column, row, x, y);
                break;
            }
            case 24: {
                drawSprite(graphics, 82, x + 12, y + 24, 0);
                if (cellKind(column, row) == 57) {
                    setColor(graphics, 4473924);
                    // Twenty-one speckles of 2..4 pixels, since the count runs from 20 down to 0.
                    for (int count = 20; count >= 0; --count) {
                        fillRectSafe(graphics, x + randomBelow(24), y + randomBelow(24), 2 + randomBelow(3), 2 + randomBelow(3));
                    }
                }
                break;
            }
            case 25: {
                drawSprite(graphics, 73, x, y, randomBelow(4));
                break;
            }
            case 26: {
                drawSprite(graphics, -1, x + randomBelow(24), y + randomBelow(24), randomBelow(4));
                break;
            }
            case 29:
            case 30:
            case 31: {
                // Tiles 29..31 pick frames 0..2 of sprite 68.
                drawFrameAt(graphics, 68, x + 12, y + 24, tileId - 29);
                final byte tile;
                // When the cell below also holds an id of 29 or more, it is drawn now at 24 pixels
                // lower, and that can cascade downward. The cascade stops at the bottom edge
                // because off-map cells read as 25.
                if ((tile = getTile(column, row + 1)) >= 29) {
                    drawTile(graphics, column, row + 1, x, y + 24, tile, false);
                    break;
                }
                break;
            }
        }
        drawTileEffect(graphics, column, row, x, y);
    }

    public static final void drawTileEffect(final Graphics graphics, final int column, final int row, final int x, final int y) {
        final byte cellKind;
        if ((cellKind = cellKind(column, row)) != 0) {
            if (cellKind == 25) {
                if (GameMidlet.startRank > 0) {
                    drawFrame(graphics, 34, x + 12, y + 12);
                }
            }
            else if (cellKind == 26) {
                if (GameMidlet.startRank > 0) {
                    drawFrame(graphics, 35, x + 12, y + 12);
                }
            }
            else if (cellKind == 27) {
                drawSpellIcon(graphics, x, y);
            }
            else if (cellKind == 28) {
                if (GameMidlet.startRank > 1 && GameMidlet.blockFlag && GameMidlet.hoverCell == -1) {
                    // Draws frame 37 three times when the active unit's groupSize is below 6,
                    // and once otherwise.
                    int repeats = (GameMidlet.groupSize[GameMidlet.playerGroup] < 6) ? 3 : 1;
                    while (--repeats >= 0) {
                        drawFrame(graphics, 37, x + 12, y + 12);
                    }
                }
            }
            else if (cellKind == 46) {
                drawFrame(graphics, 36, x + 12, y + 12);
            }
            else if (cellKind == 47) {
                drawFrame(graphics, 37, x + 12, y + 12);
            }
        }
    }

    private static void drawTileWalls(final Graphics graphics, final int column, final int row, final int x, final int y, final int sprite) {
        if (GameMidlet.isWallTile(getTile(column + 1, row)) || GameMidlet.isWallTile(getTile(column + 1, row - 1))) {
            drawSprite(graphics, 74, x + 24, y + 12, 0);
        }
        if (GameMidlet.isWallTile(getTile(column - 1, row)) || GameMidlet.isWallTile(getTile(column - 1, row - 1))) {
            drawSprite(graphics, 74, x, y + 12, 0);
        }
        if (GameMidlet.isWallTile(getTile(column - 1, row + 1))) {
            drawSprite(graphics, 74, x, y + 36, 0);
        }
        if (GameMidlet.isWallTile(getTile(column + 1, row + 1))) {
            drawSprite(graphics, 74, x + 24, y + 36, 0);
        }
        drawSprite(graphics, sprite, x + 12, y + 48, 0);
    }

    private static void drawSideWalls(final Graphics graphics, final int column, final int row, final int x, final int y) {
        if (GameMidlet.isWallTile(getTile(column - 1, row)) || GameMidlet.isWallTile(getTile(column - 1, row - 1))) {
            drawSprite(graphics, 74, x, y, randomBelow(2));
        }
        if (GameMidlet.isWallTile(getTile(column - 1, row + 1))) {
            drawSprite(graphics, 74, x, y + 24, randomBelow(2));
        }
    }

    // Cells outside the map read as tile 25.
    public static final byte getTile(int column, int row) {
        // Coordinates are tile indices; anything off the map reads as tile 25, so neighbour checks
        // at the edges need no bounds test of their own.
        if (column < 0 || column >= GameMidlet.mapWidth || row < 0 || row >= GameMidlet.mapHeight) {
            return 25;
        }
        // The high bit of a terrain byte is a flag. It is masked off here so callers only ever see
        // ids 0..127.
        return (byte) (GameMidlet.terrainTiles[row * GameMidlet.mapWidth + column] & 0x7f);
    }

    // The cell's code from the level's second layer (keyBuffer); cells off the map have none (0).
    public static final byte cellKind(int column, int row) {
        if (column < 0 || column >= GameMidlet.mapWidth || row < 0 || row >= GameMidlet.mapHeight) {
            return 0;
        }
        return GameMidlet.keyBuffer[row * GameMidlet.mapWidth + column];
    }

    /**
     * Tiles that stop movement and sight: the upright pieces drawn up from the cell's foot (13 to
     * 15, 21 to 24, 29 and up) and 25, which off-map cells also read as. Tile 18 is not listed;
     * isBlocked tests it against the cell above.
     */
    public static final boolean isSolidTile(byte tile) {
        return tile >= 13 && tile <= 15 || tile >= 21 && tile <= 25 || tile >= 29;
    }

    // The tall wall pieces, whose sides drawTileWalls and drawSideWalls join to their neighbours.
    public static final boolean isWallTile(byte tile) {
        return tile == 13 || tile == 14 || tile >= 21 && tile <= 23;
    }

    public static final void locateTile(int kind, boolean asCell) {
        GameMidlet.resultY = (GameMidlet.resultX = -1);
        // The scan runs from the last cell backwards, so the match with the highest index wins. If
        // no cell matches, resultX and resultY stay -1.
        for (int cell = GameMidlet.mapWidth * GameMidlet.mapHeight; --cell >= 0; ) {
            if (GameMidlet.keyBuffer[cell] == kind) {
                final int row = cell / GameMidlet.mapWidth;
                // Row-major split. With mapWidth 20, index 47 gives row 2, column 7.
                final int column = cell - row * GameMidlet.mapWidth;
                // With asCell set, the result is the column and row; without it, tileCenter of each.
                if (asCell) {
                    GameMidlet.resultX = column;
                    GameMidlet.resultY = row;
                }
                else {
                    GameMidlet.resultX = tileCenter(column);
                    GameMidlet.resultY = tileCenter(row);
                }
                return;
            }
        }
    }

    /**
     * The same test as isBlocked, but it takes the coordinates tileOf expects and converts them to
     * tiles first.
     */
    public static final boolean isBlockedAt(final int x, final int y, final boolean b) {
        return isBlocked(tileOf(x), tileOf(y), b);
    }

    /**
     * A tile 18 blocks only when the cell above is also 18. With b set, tile 24 stays passable
     * even if isSolidTile says it is solid. Cell kinds 2 and 3 block whatever the tile is.
     */
    public static final boolean isBlocked(final int column, final int row, final boolean b) {
        final byte tile = getTile(column, row);
        final byte cellKind = cellKind(column, row);
        if ((tile == 18 && getTile(column, row - 1) == 18) || (!b && isSolidTile(tile)) || (b && tile != 24 && isSolidTile(tile)) || cellKind == 3 || cellKind == 2) {
            return true;
        }
        return false;
    }

    // Whether one step of length from (x, y) along direction ends on a blocked cell.
    public static final boolean isBlockedAlong(int x, int y, int direction, int length, boolean b) {
        return isBlockedAt(addScaledX(x, direction, length), addScaledY(y, direction, length), b);
    }

    public static final void drawSprite(Graphics graphics, int sprite, int x, int y, int frame) {
        // Each tileSet value shifts the frame index by 19. For example, sprite 73 with tileSet
        // 2 draws frame 111.
        drawFrameAt(graphics, sprite + GameMidlet.tileSet * 19, x, y, frame);
    }

    /**
     * The bounds are inclusive. A coordinate equal to mapWidth*49152 or mapHeight*49152 counts as
     * inside.
     */
    public static final boolean isInsideMap(int x, int y) {
        return x >= 0 && x <= GameMidlet.mapWidth * 49152 && y >= 0 && y <= GameMidlet.mapHeight * 49152;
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
        layoutMapView();
        computeCameraBounds();
        markDirty(true);
        resetCamera();
        clearHeldActions();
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
    public static final String buildMessage(int stringId, String arg0, String arg1, String arg2, String arg3, String arg4) {
        GameMidlet.textBuffer.setLength(0);
        GameMidlet.textBuffer.append(getString(stringId));
        if (arg0 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 0, arg0);
        }
        if (arg1 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 1, arg1);
        }
        if (arg2 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 2, arg2);
        }
        if (arg3 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 3, arg3);
        }
        if (arg4 != null) {
            replaceArgPlaceholder(GameMidlet.textBuffer, 4, arg4);
        }
        return GameMidlet.textBuffer.toString();
    }

    /**
     * This uses the shared scratchBuffer, so only the returned String outlives the next call.
     */
    public static final String formatNumber(final int i) {
        GameMidlet.scratchBuffer.setLength(0);
        GameMidlet.scratchBuffer.append(i);
        return GameMidlet.scratchBuffer.toString();
    }

    /**
     * Returns the single highest-priority direction in the order 1, 4, 8, 2. Use getDirectionBits when
     * several directions can be held together. The argument b is not read.
     */
    public static int getDirection(boolean b) {
        if (upHeld(b)) {
            return 1;
        }
        if (downHeld(b)) {
            return 4;
        }
        if (leftHeld(b)) {
            return 8;
        }
        if (rightHeld(b)) {
            return 2;
        }
        return 0;
    }

    public static int getDirectionBits(boolean b) {
        int flags = 0;
        if (upHeld(b)) {
            flags = 1;
        }
        if (downHeld(b)) {
            flags |= 4;
        }
        if (leftHeld(b)) {
            flags |= 8;
        }
        if (rightHeld(b)) {
            flags |= 2;
        }
        return flags;
    }

    public static boolean downHeld(boolean b) {
        // Each direction is true when either its key code is pressed or the matching number key is
        // held.
        return isActionHeld(6) || isKeyHeld(56);
    }

    public static boolean upHeld(boolean b) {
        return isActionHeld(1) || isKeyHeld(50);
    }

    public static boolean leftHeld(boolean b) {
        return isActionHeld(2) || isKeyHeld(52);
    }

    public static boolean rightHeld(boolean b) {
        return isActionHeld(5) || isKeyHeld(54);
    }

    public static boolean fireHeld() {
        return isActionHeld(8) || isKeyHeld(53);
    }

    public static int getHeldDirection() {
        return getDirection(false);
    }

    public static boolean isFireKey(int i) {
        return toGameAction(i) == 8 || i == 53;
    }

    public static int getOptionCount() {
        return 2;
    }

    public static String getLabelString(int index) {
        return getString(23 + index);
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
            // musicChoice stores the music setting here as 1 or 0; isMusicOn reads it back.
            GameMidlet.musicChoice = (isAnyChannelOn() ? 1 : 0);
        }
    }

    public static final boolean isMusicOn() {
        if (GameMidlet.musicChoice == 1) {
            return true;
        }
        return false;
    }

    public static final void playTrack(int id, int position, int priority) {
        queueSound(id, position, priority);
        GameMidlet.soundStopped = false;
    }

    public static final void resumeAfter(int n, int n2) {
        GameMidlet.soundStopped = false;
    }

    public static final void stopSounds() {
        queueStopAll();
        GameMidlet.soundStopped = true;
    }

    public static final void pauseAfterQueue(int n) {
        queueStopChannel1(n);
        GameMidlet.soundStopped = true;
    }

    public static final void queueMenuTrack() {
        playTrack(1, 70, 1000);
    }

    public static final void queueLevelTrack() {
        // The splash id is 2 plus tileSet.
        playTrack(2 + GameMidlet.tileSet, 70, 1000);
    }

    public static final void queueSplashNone() {
        playTrack(0, 70, 0);
    }

    public static final void queueSplashSix() {
        playTrack(6, 70, 0);
    }

    public static final void queueSplashFive() {
        playTrack(5, 70, 0);
    }

    public static final void queueSplashSeven() {
        playTrack(7, 70, 0);
    }

    public static final void updateAmbientSound() {
        // Fires the first time (ambientTick -1), then again once more than ambientDelay ticks have
        // passed. The next interval is 17, 25 or 30 depending on frameTick % 3, and the event sent
        // is 8, 9 or 10 to match.
        if (GameMidlet.ambientTick == -1 || GameMidlet.frameTick - GameMidlet.ambientTick > GameMidlet.ambientDelay) {
            GameMidlet.ambientTick = GameMidlet.frameTick;
            final int variant = GameMidlet.frameTick % 3;
            switch (variant) {
                case 0: {
                    GameMidlet.ambientDelay = 17;
                    break;
                }
                case 1: {
                    GameMidlet.ambientDelay = 25;
                    break;
                }
                case 2: {
                    GameMidlet.ambientDelay = 30;
                    break;
                }
            }
            resumeAfter(8 + variant, 40);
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
        // A load request for command bits 2051 and image 128, with priority and a gc; the loading
        // goes on while later polls repeat the same command and image.
        pollLoadState(2051, new int[] {128}, true, true);
    }

    /**
     * The state machine's own step each frame (paintGame): while a loading state shows (19-22),
     * the load startDemo asked for goes on; once it is done, event 74 moves the state on.
     */
    public static void processWait() {
        if (currentState >= 19 && currentState <= 22 && pollLoadState(2051, new int[] {128}, true, true)) {
            dispatchAction(74);
        }
    }

    public static boolean isDemoPlaying() {
        return GameMidlet.cheatUsed && GameMidlet.currentSlot == 1;
    }

    public static void showTitleIfDemo() {
        if (GameMidlet.cheatUsed) {
            showTitleScreen(null, null);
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
            showWrappedDialog(getString(353));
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

    // The link to the full game can be offered: a demo build whose JAD names its address.
    public static boolean isLinkEnabled() {
        return isDemoMode() && instance.getAppProperty("Demo-Mode-Game-Url") != null;
    }

    public static boolean settingsChanged() {
        applyMusicChoice();
        // Changed means the selection differs from the value last recorded by markSoundSaved, or
        // hardModeChoice differs from difficulty. applyMusicChoice runs first so the current setting is
        // included.
        if (GameMidlet.savedSound != getChannel1State()) {
            return true;
        }
        if (GameMidlet.difficulty != GameMidlet.hardModeChoice) {
            return true;
        }
        return false;
    }

    public static void turnSoundOn() {
        setFlag(true);
        markSoundSaved();
    }

    public static void turnSoundOff() {
        setFlag(false);
        markSoundSaved();
    }

    // The hash is left as saved, so settingsChanged reports the switch until the settings are saved.
    public static void toggleSound() {
        setFlag(!isChannel1On());
    }

    /**
     * Writes two bytes, the selection and then hardModeChoice, and returns the next offset. difficulty
     * is synced to hardModeChoice so settingsChanged reports no change right after a save.
     */
    public static final int saveStateBlock(final byte[] array, final int offset) {
        final int next = writeByte(array, offset, (byte)getChannel1State());
        markSoundSaved();
        final int end = writeByte(array, next, (byte)GameMidlet.hardModeChoice);
        GameMidlet.difficulty = (byte)GameMidlet.hardModeChoice;
        return end;
    }

    /**
     * Reads back the two bytes in the order saveStateBlock wrote them and returns offset + 2. The hash
     * and difficulty are resynced so a freshly loaded state does not count as changed.
     */
    public static final int readStateBlock(final byte[] array, final int offset) {
        final byte sound = readByte(array, offset);
        final int next = offset + 1;
        setChannel1State(sound);
        markSoundSaved();
        GameMidlet.hardModeChoice = readByte(array, next);
        final int end = next + 1;
        GameMidlet.difficulty = (byte)GameMidlet.hardModeChoice;
        return end;
    }

    public static final void markSoundSaved() {
        GameMidlet.savedSound = (byte)getChannel1State();
    }

    // The "swcwgf" module's start values, used when no settings record is stored: the sound as
    // the channels start (on), hard mode off.
    public static final void resetSettings() {
        markSoundSaved();
        GameMidlet.hardModeChoice = 0;
        GameMidlet.difficulty = 0;
    }

    public static boolean hasMultipleLanguages() {
        if (getLanguageCount() > 1) {
            return true;
        }
        return false;
    }

    public static String languageNameAt(int index) {
        // index is used directly as an array index into getLanguageNames().
        return getLanguageNames()[index];
    }

    public static void resetLevel() {
        stopSounds();
        requestReload();
    }

    public static void startMenuMusic() {
        queueMenuTrack();
    }
    public static int frameDelay = 70;
    public static byte[] dataBuffer;
    public static int dataOffset;
    public static Graphics graphics;
    public static int keyState;
    private static int pendingKeys;
    public static final Object[] resourceCache = new Object[20];
    public static int loadStep;
    public static byte[][] dataChunks;
    public static int textCount;
    public static int fontHeight;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static byte[] visibilityMap;
    public static int[] pathBuffer;
    public static int pathLength;
    public static int pathIndex;
    public static int viewWidth;
    public static int viewHeight;
    public static int tooltipId;
    public static int tooltipTimer;
    public static byte statCount;
    public static byte[] levelTypes;
    public static int enemyGroupCount;
    // Group slots (32); a state of -128 marks a free slot.
    public static final int[] groupX;
    public static final int[] groupY;
    public static final int[] groupTail;
    public static final int[] groupFlags;
    // Unit slots (32), linked per group through unitNext/unitPrev.
    public static final int[] unitPrev;
    public static final int[] unitKind;
    public static final int[] unitTarget;
    public static final int[] unitTimer;
    public static final int[] unitCounter;
    public static final byte[] unitDirection;
    public static final int[] unitFlags;
    public static final int[] unitFrame;
    public static final int[] unitDelay;
    public static final int[] unitAction;
    public static final int[] unitValue;
    // Marker slots (16).
    // Entity positions: 0-31 are units, 32-47 are markers.
    public static int endReason;
    public static int levelScore;
    public static int panelMode;
    public static int[] panelLayout;
    public static int panelSelection;
    public static int playerKind;
    public static int cameraX;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static int zoomTarget;
    public static boolean scrolling;
    public static int waveIndex;
    public static boolean levelEnded;
    public static boolean endHandled;
    public static int endDelay;
    public static boolean minimapVisible;
    public static int hoverTileX;
    public static int hoverTileY;
    public static int popupId;
    public static int selectedMode;
    public static int activeMode;
    public static int zoomLevel;
    public static boolean savedFlag;
    public static byte forcedMode;
    public static int shakeX;
    public static int shakeY;
    public static final int[] actionQueue;
    public static boolean alertActive;
    public static boolean alertSeen;
    public static boolean alertDone;
    public static int eventTimer;
    public static int eventStep;
    public static boolean eventRunning;
    public static int dialogId;
    public static int dialogLine;
    public static int dialogTimer;
    public static int selectedUnit;
    public static int pendingAction;
    public static boolean hintMoveShown;
    public static boolean hintAttackShown;
    public static boolean hintBuildShown;
    public static boolean hintSelectShown;
    public static boolean hintsDone;
    public static int selectionStart;
    public static int selectionEnd;
    public static boolean selectionLocked;
    public static int credits;
    public static int[] savedStats;
    public static int bonusCount;
    public static int entryY;
    public static int entryX;
    public static int entryActive;
    public static int flaggedLosses;
    public static int startCredits;
    public static int waveTimer;
    public static int waveCount;
    public static int activeEvent;
    public static int levelTime;
    public static boolean savedSwitch;
    public static int savedScore;
    public static int levelStyle;
    public static boolean quickStart;
    public static boolean reloadRequested;
    public static int messageId;
    public static int orderType;
    public static int lastOrderType;
    public static int orderParam;
    public static boolean hintVisible;
    public static int hoverX;
    public static int hoverY;
    public static int orderMarker;
    public static int orderTargetX;
    public static int orderTargetY;
    public static int lastOrderTargetX;
    public static int lastOrderTargetY;
    public static int highlightedGroup;
    public static int savedCounter;
    public static int gameMode;
    public static int tutorialStep;
    public static boolean resumeMode;
    public static int endTimer;

    public final void commitOptions() {
        applyMusicChoice();
        markSoundSaved();
    }

    public final boolean optionsChanged() {
        if (savedSound != getChannel1State()) {
            return true;
        }
        return false;
    }

    // Finds the slot holding the given offset; returns the offset left inside it instead when asked.
    public static final int locate(int offset, int count, byte[] sizes, boolean returnRemainder) {
        for (int slot = 0; slot < count; slot++) {
            byte size = sizes[slot];
            if (offset < size) {
                if (returnRemainder) {
                    return offset;
                }
                return slot;
            }
            offset -= size;
        }
        return -1;
    }

    public static final int distance(int x1, int x2, int y1, int y2) {
        // The squares are summed in long, so fixed-point differences (e.g. 16.16 positions) do not
        // overflow.
        long dx = x1 - x2;
        long dy = y1 - y2;
        return integerSqrt(dx * dx + dy * dy);
    }

    // Direction of (dx, dy) on a 512-step circle.
    public static final int angleOf(int dx, int dy) {
        // A zero vector has no direction, so 0 is returned by convention.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absDy = dy < 0 ? -dy : dy;
        int result;
        if (dx >= 0) {
            // The arc tangent of (dx-|dy|)/(dx+|dy|) gives the offset from the 64-step (45 degree)
            // diagonal. On the positive x axis the ratio is 1, which gives 64 minus a quarter-turn
            // offset.
            result = 64 - arcTangent(divFixedPoint(dx - absDy, dx + absDy));
        } else {
            // The same rule mirrored for the left half-plane, centred on 192.
            result = 192 - arcTangent(divFixedPoint(dx + absDy, absDy - dx));
        }
        if (dy < 0) {
            // For negative dy the angle is reflected, so results cover the full 0-511 range.
            result = 512 - result;
        }
        return result;
    }

    /**
     * The write order must match loadProgress exactly: two flags, level byte, score, statCount
     * stats in reverse index order, mode byte, counter, credits. Returns the offset just past the
     * written data.
     */
    public static final int saveProgress(byte[] buffer, int offset) {
        buffer[offset++] = (byte) (savedFlag ? 1 : 0);
        buffer[offset++] = (byte) (savedSwitch ? 1 : 0);
        buffer[offset++] = (byte) currentLevel;
        int position = writeInt(buffer, offset, completedWorlds);
        int index = statCount;
        // The stats are written from the highest index down. loadProgress reads them the same way.
        while (--index >= 0) {
            position = writeInt(buffer, position, savedStats[index]);
        }
        buffer[position++] = (byte) selectedMode;
        return writeInt(buffer, writeInt(buffer, position, savedCounter), credits);
    }

    /**
     * Assumes statCount and savedStats are already set up as they were when saving. Otherwise
     * every later field is misread.
     */
    public static final int loadProgress(byte[] buffer, int offset) {
        savedFlag = buffer[offset++] == 1;
        savedSwitch = buffer[offset++] == 1;
        // The level is stored as a signed byte, so only levels up to 127 round-trip.
        currentLevel = buffer[offset++];
        // The level finished last, which the demo's limit (isDemoPlaying) reads, as the level jump
        // of handleCommand sets it.
        currentSlot = currentLevel - 1;
        completedWorlds = readInt(buffer, offset);
        offset += 4;
        int index = statCount;
        while (--index >= 0) {
            savedStats[index] = readInt(buffer, offset);
            offset += 4;
        }
        selectedMode = buffer[offset++];
        savedCounter = readInt(buffer, offset);
        offset += 4;
        int loadedCredits = readInt(buffer, offset);
        offset += 4;
        credits = loadedCredits;
        // Credits at load time become the baseline that startCredits is measured from.
        startCredits = loadedCredits;
        return offset;
    }

    // The "gd" module's start values, used when no progress record is stored.
    public static final void initGdModule() {
        savedFlag = false;
        savedSwitch = false;
        currentLevel = 0;
        completedWorlds = 0;
        int index = statCount;
        while (--index >= 0) {
            savedStats[index] = 0;
        }
        selectedMode = 0;
        savedCounter = 0;
        credits = 0;
    }

    public static final void resetEntities() {
        // Groups are cleared before entities. Index 0-31 covers units and 32-47 covers marker
        // positions, so one pass over 48 resets both kinds of slot.
        for (int group = 31; group >= 0; group--) {
            clearGroup(group);
        }
        for (int index = 47; index >= 0; index--) {
            // Each position's id is reset to its own index, undoing any reordering of drawOrder.
            resetPosition(index, true);
            if (index < 32) {
                clearUnit(index);
            }
            if (index < 16) {
                clearMarker(index);
            }
        }
        clearMarkers();
        clearOrder();
    }

    public static final void clearMarker(int marker) {
        markerType[marker] = -128;
        markerValue[marker] = 0;
    }

    public static final void clearUnit(int unit) {
        unitState[unit] = -128;
        unitGroup[unit] = -1;
        unitSlot[unit] = -1;
        unitNext[unit] = -1;
        unitPrev[unit] = -1;
        unitKind[unit] = -1;
        unitTarget[unit] = -1;
        unitTimer[unit] = 0;
        unitCounter[unit] = 0;
        unitDirection[unit] = -1;
        unitFlags[unit] = 0;
        unitFlagTime[unit] = 0;
        unitFrame[unit] = 0;
        unitAction[unit] = -1;
        unitDelay[unit] = 0;
        unitValue[unit] = 0;
    }

    // Sets or clears a group flag; optionally records the time when the flag changes.
    public static final void setGroupFlag(int group, int flag, boolean on, boolean stampTime) {
        // The time stamp is taken only on an actual change, so repeating a set or clear keeps the
        // original time.
        boolean wasOn = (groupFlags[group] & flag) != 0;
        if (on) {
            groupFlags[group] |= flag;
        } else {
            groupFlags[group] &= ~flag;
        }
        if (stampTime && wasOn != on) {
            groupFlagTime[group] = frameCounter;
        }
    }

    public static final boolean hasGroupFlag(int group, int flag) {
        if ((groupFlags[group] & flag) != 0) {
            return true;
        }
        return false;
    }

    // Sets or clears a unit flag; optionally records the time when the flag changes.
    public static final void setUnitFlag(int unit, int flag, boolean on, boolean stampTime) {
        // Same rule as setGroupFlag: the stamp is set only when the flag really flips.
        boolean wasOn = (unitFlags[unit] & flag) != 0;
        if (on) {
            unitFlags[unit] |= flag;
        } else {
            unitFlags[unit] &= ~flag;
        }
        if (stampTime && wasOn != on) {
            unitFlagTime[unit] = frameCounter;
        }
    }

    public static final boolean hasUnitFlag(int unit, int flag) {
        if ((unitFlags[unit] & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final void resetPosition(int index, boolean resetId) {
        if (resetId) {
            drawOrder[index] = index;
        }
        posX[index] = 0;
        posY[index] = 0;
    }

    public static final void clearGroup(int group) {
        groupType[group] = -1;
        groupHead[group] = -1;
        groupState[group] = -128;
        groupX[group] = 0;
        groupY[group] = 0;
        groupOriginX[group] = 0;
        groupOriginY[group] = 0;
        groupSize[group] = -1;
        groupTail[group] = -1;
        groupFlags[group] = 0;
        groupFlagTime[group] = 0;
    }

    public static final int findFreeGroup() {
        // Searches from the highest slot down, so high slots fill first.
        for (int group = 31; group >= 0; group--) {
            if (groupState[group] == -128) {
                return group;
            }
        }
        return -1;
    }

    // Types 0 and 5 use unit slots 0-6, all other types slots 7-31.
    public static final int findFreeUnit(int type) {
        // Types 0 and 5 are never counted as enemy groups elsewhere. Here they also get their own
        // reserved unit pool, so enemies cannot exhaust it.
        if (type != 0 && type != 5) {
            for (int unit = 31; unit >= 7; unit--) {
                if (unitState[unit] == -128) {
                    return unit;
                }
            }
        } else {
            for (int unit = 6; unit >= 0; unit--) {
                if (unitState[unit] == -128) {
                    return unit;
                }
            }
        }
        return -1;
    }

    public static final int findFreeMarker() {
        for (int marker = 15; marker >= 0; marker--) {
            if (markerType[marker] == -128) {
                return marker;
            }
        }
        return -1;
    }

    public static final int createGroup(byte type, byte state, byte head, int x, int y, byte size, int param) {
        int group;
        if ((group = findFreeGroup()) == -1) {
            return -1;
        }
        // Every creation of a type other than 0 or 5 must be matched by uncountGroup when the
        // group is cleared, or enemyGroupCount drifts.
        if (type != 0 && type != 5) {
            enemyGroupCount++;
        }
        groupState[group] = state;
        groupType[group] = type;
        groupHead[group] = head;
        groupX[group] = x;
        groupY[group] = y;
        groupOriginX[group] = x;
        groupOriginY[group] = y;
        groupSize[group] = size;
        // A new group's tail starts equal to its head. Head value -2 means the group has no
        // members yet (see addMember).
        groupTail[group] = head;
        groupFlags[group] = 0;
        groupFlagTime[group] = 0;
        groupHeading[group] = param;
        return group;
    }

    // Shrinks the size of hostile groups as more of them are on the map.
    public static final byte scaleGroupSize(byte type, byte size) {
        if (type != 0 && type != 5) {
            // Example: with size 10 and 16 enemy groups, the result is 10*16/32 = 5. The size
            // never drops below 1.
            size = (byte) maxOf(1, size * (32 - enemyGroupCount) / 32);
        }
        return size;
    }

    public static final int createUnit(int type, int x, int y, int kind) {
        int unit;
        if ((unit = findFreeUnit(type)) != -1) {
            posX[unit] = x;
            posY[unit] = y;
            // The state is set before setUnitState so that the slot is no longer seen as free.
            unitState[unit] = -1;
            setUnitState(type, unit, kind);
        }
        return unit;
    }

    public static final int placeMarker(int x, int y, int value, byte type) {
        // At most one marker of a given type sits on a given tile. An old one is replaced rather
        // than duplicated.
        removeMarker(x, y, type);
        int marker;
        if ((marker = findFreeMarker()) != -1) {
            // Marker positions are stored after the 32 unit entries in the shared entity arrays.
            posX[marker + 32] = x;
            posY[marker + 32] = y;
            markerType[marker] = type;
            markerValue[marker] = value;
        }
        return marker;
    }

    public static final void removeMarker(int x, int y, byte type) {
        int marker = 16;
        while (--marker >= 0) {
            if (markerType[marker] == type && posX[marker + 32] == x && posY[marker + 32] == y) {
                clearMarker(marker);
                return;
            }
        }
    }

    public static final void focusRandomMember(int group) {
        int unit = groupHead[group];
        byte size;
        if ((size = groupSize[group]) > 1) {
            // Walks 1 to size-1 links from the head, so the head itself is never picked when the
            // group has more than one member.
            int steps = 1 + randomBelow(size - 1);
            while (--steps >= 0) {
                unit = unitNext[unit];
            }
        }
        moveCamera(posX[unit], posY[unit], false);
    }

    public static final void focusActiveGroup() {
        int group = 32;
        while (--group >= 0) {
            if (groupState[group] == 2) {
                focusRandomMember(group);
                return;
            }
        }
    }

    public static final void renumberMembers(int unit, int slot) {
        for (; unit != -1; unit = unitNext[unit]) {
            unitSlot[unit] = slot++;
        }
    }

    // Creates a unit and appends it to the end of the group's member list.
    public static final int addMember(byte group, int type, int x, int y, int kind) {
        byte unit;
        // The cast to byte keeps -1 as the failure value, since unit indices are at most 31.
        if ((unit = (byte) createUnit(type, x, y, kind)) != -1) {
            // The first member of an empty group becomes both its head and its tail.
            if (groupHead[group] == -2) {
                groupHead[group] = unit;
                groupTail[group] = unit;
            }
            unitGroup[unit] = group;
            // The new member's slot is the old size, so slots stay 0..size-1 in list order.
            unitSlot[unit] = groupSize[group];
            groupSize[group]++;
            // The head member has no previous link. Only later members are chained to the old
            // tail.
            if (unit != groupHead[group]) {
                int tail = groupTail[group];
                unitPrev[unit] = tail;
                if (tail != -1) {
                    unitNext[tail] = unit;
                }
            }
            unitNext[unit] = -1;
            groupTail[group] = unit;
        }
        return unit;
    }

    public static final void removeEnemyGroups() {
        for (int group = 31; group >= 0; group--) {
            if (groupState[group] != -128 && groupType[group] != 0) {
                // A state-1 group has no live units (see disbandGroup and deployGroup), so the
                // whole group is cleared directly. Other groups are emptied unit by unit so that
                // removeUnit does the bookkeeping.
                if (groupState[group] == 1) {
                    clearGroup(group);
                } else {
                    while (groupSize[group] > 0) {
                        removeUnit(groupTail[group]);
                    }
                }
            }
        }
        // Resets the count outright after the purge.
        enemyGroupCount = 0;
    }

    public static final void removeUnit(int unit) {
        // The group's values are read before clearUnit wipes the links and the group index.
        byte group = unitGroup[unit];
        byte type = groupType[group];
        boolean flagged = hasGroupFlag(group, 65536);
        int prev = unitPrev[unit];
        int next = unitNext[unit];
        boolean wasHead = groupHead[group] == unit;
        boolean wasTail = groupTail[group] == unit;
        int slot = unitSlot[unit];
        if (prev != -1) {
            unitNext[prev] = next;
        }
        if (next != -1) {
            unitPrev[next] = prev;
        }
        groupSize[group]--;
        clearUnit(unit);
        resetPosition(unit, false);
        // Removing the last member frees the group. Losing the player's group ends the level with
        // reason 1.
        if (groupSize[group] == 0) {
            uncountGroup(group);
            clearGroup(group);
            if (group == playerGroup) {
                playerGroup = -128;
                playerUnit = -128;
                failLevel(1);
                return;
            }
            if (type != 5) {
                // Wiping out a group is worth the small bonus.
                addSmallBonus();
                // Losses of flagged type-1 groups are counted separately.
                if (type == 1 && flagged) {
                    flaggedLosses++;
                    return;
                }
            }
        } else {
            // The head, tail and selection are updated only while the group still has members.
            // Later members are renumbered to close the gap in the slot sequence.
            if (wasHead) {
                groupHead[group] = (byte) next;
            }
            if (group == playerGroup && selectionStart != -1) {
                // The selection frames the player's members, so it is drawn again without the
                // lost one.
                markDirty(false);
            }
            if (wasTail) {
                groupTail[group] = prev;
            }
            if (next != -1) {
                renumberMembers(next, slot);
            }
        }
    }

    public static final void uncountGroup(int group) {
        if (groupType[group] != 0 && groupType[group] != 5) {
            enemyGroupCount--;
        }
    }

    public static final void finishOrder(int x, int y, boolean cancelEffect) {
        if (cancelEffect) {
            clearSlots();
        }
        if (orderMarker >= 0) {
            clearMarker(orderMarker);
        }
        // A type-2 order clears flag 4096 on every group when it finishes.
        if (orderType == 2) {
            int group = 32;
            while (--group >= 0) {
                setGroupFlag(group, 4096, false, false);
            }
        }
        // The finished order is remembered as the last one. orderTargetX = -1 marks that no order
        // target is pending.
        lastOrderType = orderType;
        lastOrderTargetX = orderTargetX;
        lastOrderTargetY = orderTargetY;
        orderTargetX = -1;
        // The level's script reacts to the finished order (its type as the event kind).
        onGameEvent(levelTypes[currentLevel], orderType, orderParam);
    }

    public static final void completeLevel() {
        levelEnded = true;
        stopGame();
        endTimer = 0;
        clearMessages();
        recordVictory();
        // The rank screen (76) shows the score, the level's play time in seconds (the game clock
        // stands while paused) and, at rank 4, the level's kills and bonus points.
        rankScore = score;
        rankTime = (getGameTime() - levelStartTime) / 1000;
        // The level end screens over the game: 12 level end, then score, rank, unlocks.
        changeState(12, false);
    }

    public static final void failLevel(int reason) {
        clearMessages();
        levelEnded = true;
        stopGame();
        endTimer = 0;
        GameMidlet.endReason = reason;
        // The result over the game, with retry and quit.
        changeState(25, false);
    }

    /**
     * Ends play: the frame update stops at gameOver and every sound of the level is cut, so none
     * carries over into the result screen or the menu.
     */
    public static final void stopGame() {
        gameOver = true;
        stopAllSounds();
    }

    public static final void deployGroup(int group, int x, int y) {
        byte size = groupSize[group];
        // The size is zeroed because addGroupMembers re-adds members and counts them up again.
        // State -3 marks that spawning is in progress.
        groupSize[group] = 0;
        byte type = groupType[group];
        groupState[group] = -3;
        if (addGroupMembers(type, size, x, y, (byte) group)) {
            // On success the state becomes type+1. On failure the old size is restored and the
            // group falls back to state 1 (members not on the map).
            groupState[group] = (byte) (2 + type - 1);
            return;
        }
        groupSize[group] = size;
        groupState[group] = 1;
    }

    public static final void disbandGroup(int group) {
        byte type;
        // The units are dropped silently and the group is kept in state 1 with head/tail -2,
        // unless it is a type-1 or type-4 group flagged 8192 during a targeted type-2 order. That
        // case removes the units for real through removeUnit.
        if ((type = groupType[group]) != 1 && type != 4 || orderType != 2 || orderTargetX == -1
                || !hasGroupFlag(group, 8192)) {
            groupState[group] = 1;
            int unit = groupHead[group];
            int remaining = groupSize[group];
            // The walk is bounded by the size count rather than by the -1 end link.
            while (--remaining >= 0) {
                int next = unitNext[unit];
                clearUnit(unit);
                resetPosition(unit, false);
                unit = next;
            }
            groupHead[group] = -2;
            groupTail[group] = -2;
        } else {
            while (groupSize[group] > 0) {
                removeUnit(groupTail[group]);
            }
        }
    }

    public static void startLevel() {
        // What the menu was playing is stopped first; restartMusic at the end queues the level's
        // own track.
        stopSounds();
        levelTime = 0;
        // A mission's score runs over its levels: a later level starts again from the score the
        // level before it ended with (recordVictory's checkpoint), the first from 0.
        setScore(isMidWorldLevel() ? checkpointScore : 0);
        // runTurn reads the mode as squadMode when it places the player's group.
        activeMode = squadMode = selectedMode;
        levelScore = 0;
        selectedUnit = -1;
        gameMode = 0;
        // The tileset is loaded before the entities are reset and the level is loaded. playerUnit
        // must be valid by the time it is read below. The level's chapter picks the tile set:
        // the tile art, the sprite frames and the music all follow tileSet.
        tileSet = chapterOfLevel(currentLevel);
        resumeMode = gameMode == 1;
        resetEntities();
        loadLevel(currentLevel);
        // The view is laid out for the map's size, then the camera bounds and the camera.
        layoutScreen();
        waveCount = 0;
        shakeX = 0;
        shakeY = 0;
        eventTimer = 0;
        waveTimer = 0;
        highlightedGroup = -1;
        hoverX = -1;
        hoverY = -1;
        eventStep = 0;
        eventRunning = false;
        // The forced mode is applied both before and after runTurn, so any reset inside runTurn
        // does not override it.
        if (forcedMode != -1) {
            squadMode = forcedMode;
            activeMode = forcedMode;
        }
        // The walk map is built only after loadLevel has filled the tiles.
        buildWalkMap();
        // A level always starts running; this is a no-op unless the app is paused.
        applyResume(true);
        waveIndex = 0;
        levelEnded = false;
        gameOver = false;
        endHandled = false;
        pendingAction = -1;
        pendingEvent = -1;
        dialogLine = 0;
        dialogTimer = 0;
        scriptIndex = -1;
        setLayerVisible(0, true);
        setLayerVisible(3, false);
        messageId = -1;
        clearOrder();
        if (gameMode != 1) {
            hintsDone = false;
            hintVisible = false;
        }
        for (int counter = actionQueue.length; --counter >= 0; ) {
            actionQueue[counter] = 0;
        }
        hintMoveShown = false;
        hintAttackShown = false;
        hintBuildShown = false;
        hintSelectShown = false;
        selectionLocked = false;
        tooltipId = -1;
        tooltipTimer = 0;
        hoverTileX = -1;
        hoverTileY = -1;
        ambientTick = -1;
        popupId = -1;
        clearMessages();
        levelStyle = chapterOfLevel(currentLevel);
        // 512 is the starting zoom, and the zoom target is set to match so that no zoom animation
        // runs.
        zoomLevel = 512;
        zoomTarget = zoomLevel;
        scrolling = false;
        alertActive = false;
        alertSeen = false;
        alertDone = false;
        // The level is played at the rank the player holds as it starts (0 Recruit to 4): it
        // opens the grenades (1), the marked cells (2, 3) and the items (4), runTurn places the
        // cells by it, and a rank raised during the level shows as a promotion (queueOutroSlides).
        startRank = skillLevel = getRank();
        // The rank screen's count of the level's time, kills and bonus starts here.
        levelStartTime = getGameTime();
        rankKills = rankBonus = 0;
        // reloadRequested is also the loader's flag (requestReload), off while a level starts, so
        // runTurn places the squad and the enemies on the map just loaded.
        runTurn(reloadRequested);
        // The player's group stands now (runTurn placed it); the stage code sets the objective.
        playerKind = unitKind[playerUnit];
        loadStage(levelTypes[currentLevel], reloadRequested);
        // No grenade is in flight when a level (re)starts, and none is carried: the level's crates
        // give them. The squad's cover and firing delays start full.
        clearThrow();
        setGrenades(0, true);
        setGrenades(0, false);
        resetComboTimer();
        squadCover = maxCover;
        fireDelayStart = -1;
        reloadRequested = false;
        quickStart = false;
        if (forcedMode != -1) {
            squadMode = forcedMode;
        }
        tutorialStep = -1;
        scrollX = 0;
        scrollY = 0;
        queueLast = 0;
        dialogId = -1;
        panelSelection = -1;
        panelMode = 5;
        panelLayout[0] = 4;
        panelLayout[1] = 64;
        panelLayout[2] = 104;
        panelLayout[3] = 32;
        comboCount = 0;
        bonusCount = 0;
        // The level that ends a mission is rated (recordVictory's medals): table 8 holds that
        // mission's silver and gold marks, and any score above 1 earns bronze.
        if (isLastLevelOfMission(currentLevel)) {
            int entry = missionOf(currentLevel);
            bronzeScore = 1;
            silverScore = (getTableValue(8, 0 + entry, 0) + 0) * 1;
            goldScore = (getTableValue(8, 0 + entry, 1) + 0) * 1;
        }
        restartMusic();
        flaggedLosses = 0;
    }

    public static final void clearOrder() {
        if (orderMarker >= 0) {
            clearMarker(orderMarker);
        }
        orderMarker = -1;
        orderTargetX = -1;
        lastOrderType = -1;
    }

    // Bit n set: layer n of the level view is hidden (startLevel shows layer 0 and hides 3).
    public static int hiddenLayers;

    public static final void setLayerVisible(int layer, boolean visible) {
        if (visible) {
            hiddenLayers &= ~(1 << layer);
        } else {
            hiddenLayers |= 1 << layer;
        }
    }

    // Derives the walkability of each tile from the tile types of the map.
    public static final void buildWalkMap() {
        // This first pass marks the listed tile types as blocked (0). Tile 8 is blocked except in
        // level style 1, and tile 28 becomes 19. Other tiles keep their existing terrainTiles value.
        int row = mapHeight;
        while (--row >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                switch (getTile(column, row)) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 16:
                    case 17:
                    case 26:
                    case 27:
                        terrainTiles[row * mapWidth + column] = 0;
                        continue;
                    case 8:
                        if (chapterOfLevel(currentLevel) != 1) {
                            terrainTiles[row * mapWidth + column] = 0;
                        }
                        continue;
                    case 28:
                        terrainTiles[row * mapWidth + column] = 19;
                        continue;
                    default:
                        continue;
                }
            }
        }
        int row1 = mapHeight;
        while (--row1 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                byte tile;
                // Tile 0 on layer 4 becomes 1 and tile 20 becomes 19. The same pass is repeated
                // after the third pass, re-imposing these values.
                if ((tile = getTile(column, row1)) == 0 && cellKind(column, row1) == 4) {
                    terrainTiles[row1 * mapWidth + column] = 1;
                    continue;
                }
                if (tile == 20) {
                    terrainTiles[row1 * mapWidth + column] = 19;
                }
            }
        }
        int row2 = mapHeight;
        while (--row2 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                // A tile 19 on layer 4 becomes 1 only when all four neighbours are tile 19, 1 or
                // 25. Off the map getTile reads 25, so edge tiles count the outside as matching.
                if (getTile(column, row2) == 19 && cellKind(column, row2) == 4) {
                    byte above = getTile(column, row2 - 1);
                    byte below = getTile(column, row2 + 1);
                    byte left = getTile(column - 1, row2);
                    byte right = getTile(column + 1, row2);
                    if (above != 19 && above != 1 && above != 25 || below != 19 && below != 1 && below != 25
                            || left != 19 && left != 1 && left != 25 || right != 19 && right != 1 && right != 25) {
                        continue;
                    }
                    terrainTiles[row2 * mapWidth + column] = 1;
                }
            }
        }
        int row3 = mapHeight;
        while (--row3 >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                byte tile;
                if ((tile = getTile(column, row3)) == 0 && cellKind(column, row3) == 4) {
                    terrainTiles[row3 * mapWidth + column] = 1;
                    continue;
                }
                if (tile == 20) {
                    terrainTiles[row3 * mapWidth + column] = 19;
                }
            }
        }
    }
    public static int dataPosition;
    public static int screenScale;
    public static final Object[] resources = new Object[20];
    public static final int[] sineTable = new int[129];
    public static int[] palette;
    public static DataInputStream input;
    public static int readCount;
    public static int[] intBuffer;
    private static boolean loaded;
    public static String statusText;
    public static int menuIndex;
    public static int menuCount;
    public static int turnMode;
    public static int gameState;
    public static volatile boolean running;
    public static int soundLevel;
    public static int resultX;
    public static int resultY;
    public static int mapTilesWide;
    public static int mapTilesHigh;
    public static byte[] missionIds;
    public static byte[] saveData;
    public static int[] scoreTable;
    public static int musicTrack;
    public static final int[] knockStartX;
    public static final int[] knockStartY;
    public static final int[] knockEndX;
    public static final int[] knockEndY;
    public static int turnStartTime;
    public static int aimAngle;
    public static int aimLeftX;
    public static int aimLeftY;
    public static int aimRightX;
    public static int aimRightY;
    public static int aimTarget;
    public static int energy;
    public static boolean playerHit;
    public static int pickupX;
    public static int pickupY;
    public static int pickupItem;
    public static int pickupStart;
    public static boolean pickupActive;
    public static boolean pickupRising;
    public static int pickupKind;
    public static boolean pickupSpawned;
    public static int targetTileX;
    public static int targetTileY;
    public static int charges;
    public static int maxEnergy;
    public static boolean invulnerable;
    public static int[] cameraPath;
    public static int hudX;
    public static int hudY;
    public static int hudMode;
    public static final int[] slideTextIds;
    public static final int[] slideStyles;
    public static int markerCount;
    public static int markerIndex;
    public static int spawnCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static final int[] rowStart;
    public static final int[] slotRow;
    public static boolean gamePaused;
    public static boolean levelFinished;
    public static boolean skipAnimation;
    public static int idleTicks;
    public static boolean objectiveDone;
    public static int objectiveTime;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int panStart;
    public static int panDuration;
    public static int panFromX;
    public static int panFromY;
    public static int panToX;
    public static int panToY;
    public static int cameraShiftX;
    public static int cameraShiftY;
    public static int turnDirection;
    public static boolean spellAvailable;
    public static boolean spellButtonShown;
    public static boolean spellCast;
    public static boolean spellUsed;
    public static boolean spellBlocked;
    public static int spellTarget;
    public static int spellX;
    public static int spellY;
    public static int spellStart;
    public static boolean bombAvailable;
    public static boolean bombButtonShown;
    public static boolean bombPlaced;
    public static boolean bombBlocked;
    public static int bombX;
    public static int bombY;
    public static boolean turretVisible;
    public static int turretX;
    public static int turretY;
    public static int turretLevel;
    public static int turretStart;
    public static int musicNext;
    public static int musicQueued;
    public static int energyPips;
    public static int levelMusic;
    public static int missionIndex;
    public static boolean dialogOpen;
    public static int pendingObjective;
    public static int eventFrom;
    public static int eventTo;
    public static boolean eventPending;
    public static final int[] cellState;
    public static final int[] cellX;
    public static final int[] cellY;
    public static boolean freeLook;
    public static int viewWorldWidth;
    public static int viewWorldHeight;
    public static int viewTop;
    public static int viewBottom;
    public static int viewLeft;
    public static int viewRight;
    public static int pointX;
    public static int pointY;
    public static boolean bonusAvailable;
    public static int menuScreen;

    // Pulls the unit 20% of the way toward its tile centre when it is off-centre.
    public static final boolean pullTowardTile(int unit, int x, int y) {
        int tileX = tileOf(x);
        int tileY = tileOf(y);
        int centerX = tileCenter(tileX);
        int centerY = tileCenter(tileY);
        if (!isInsideCircle(centerX, centerY, x, y, 6144)) {
            // This is an 80/20 blend of position and centre. With x = 1000 and a centre of 2000
            // the result is (80000 + 40000) / 100 = 1200. Repeated calls close 20% of the
            // remaining gap each time.
            posX[unit] = (x * 80 + centerX * 20) / 100;
            posY[unit] = (y * 80 + centerY * 20) / 100;
            return true;
        }
        return false;
    }

    // Stores the formation position of the unit in resultX / resultY.
    public static final void formationPosition(int direction, int unit, boolean narrow, boolean single, boolean offsetBack) {
        int slot = unitSlot[unit];
        int row = single ? slot : slotRow[slot];
        int column = slot - (single ? slot : rowStart[row]);
        int current = unit;
        int steps;
        // This walks slot - rowStart[row - 1] links ahead, so rowStart must have an entry for the
        // row before this one. For a slot in the first row that index is -1 unless slotRow never
        // yields 0 outside single mode.
        int remaining = steps = single ? 1 : slot - rowStart[row - 1];
        while (--remaining >= 0) {
            current = unitPrev[current];
        }
        int baseX = posX[current];
        int baseY = posY[current];
        // Narrow formations scale the direction vector by 4 and wide ones by 16. The back offset
        // then divides that by 2 or by 8, so both modes step back the same distance: twice the raw
        // direction.
        int shift = narrow ? 2 : 4;
        int dirX = unitStepX[direction] << shift;
        int dirY = unitStepY[direction] << shift;
        if (offsetBack) {
            baseX -= narrow ? dirX / 2 : dirX / 8;
            baseY -= narrow ? dirY / 2 : dirY / 8;
        }
        // This rotates the direction by 90 degrees to get the sideways axis along which the
        // columns are spread.
        int sideX = -dirY;
        int sideY = dirX;
        // In non-single mode the row is shifted half a column sideways so that it sits centred
        // behind the anchor.
        int x = baseX + (sideX * column - (single ? 0 : sideX / 2));
        int y = baseY + (sideY * column - (single ? 0 : sideY / 2));
        resultX = x;
        resultY = y;
    }

    /**
     * A non-strong hit is first redirected from a group leader to its follower. Player-group hits
     * are dropped while the player is invulnerable or when deflectHit succeeds. Type-2 groups with
     * flag 16 set and flag 32 clear ignore the hit. Otherwise the knockback is set from the unit's
     * position, pushing away from fromX and fromY.
     */
    public static final void hitUnit(int unit, int fromX, int fromY, boolean strong) {
        byte group = unitGroup[unit];
        if (!strong) {
            // The returned unit is the one that takes the hit. After a swap it occupies the
            // leader's old position, so x and y below are read after the swap.
            unit = swapLeaderPosition(group, unit);
        }
        if (group == playerGroup) {
            if (invulnerable) {
                return;
            }
            if (deflectHit(group, fromX, fromY, strong)) {
                return;
            }
        }
        byte type;
        if ((type = groupType[group]) == 2 && hasGroupFlag(group, 16) && !hasGroupFlag(group, 32)) {
            return;
        }
        setUnitFlag(unit, 8, true, true);
        if (unit == playerUnit) {
            playerHit = true;
        }
        int x = posX[unit];
        int y = posY[unit];
        int angle = angleOf(x - fromX, y - fromY);
        // A strong hit pushes 49152 plus a random amount below 6144. A normal hit always pushes
        // 36864.
        int push = strong ? 49152 + randomBelow(6144) : 36864;
        knockStartX[unit] = x;
        knockStartY[unit] = y;
        knockEndX[unit] = x + cosScaled(angle, push);
        knockEndY[unit] = y + sinScaled(angle, push);
        setUnitFlag(unit, 64, strong, false);
        if (group == playerGroup) {
            vibrateShort();
        }
        onActorKilled(group, type);
        addSparkEvent(x, y, angle, !strong);
    }

    // A struck group leader trades places with its follower, who then takes the hit.
    public static final int swapLeaderPosition(int group, int unit) {
        if (groupHead[group] == unit && groupSize[group] > 1) {
            int follower = unitNext[unit];
            int x = posX[unit];
            int y = posY[unit];
            posX[unit] = posX[follower];
            posY[unit] = posY[follower];
            posX[follower] = x;
            posY[follower] = y;
            unit = follower;
        }
        return unit;
    }

    /**
     * A normal hit on the player's group is turned aside when it comes from inside the aim cone:
     * the same sector test attackNearest makes, between the cone's two edges from updateAim.
     * Strong hits always land.
     */
    public static final boolean deflectHit(byte group, int fromX, int fromY, boolean strong) {
        int leader = groupHead[group];
        int x = posX[leader];
        int y = posY[leader];
        return !strong && isInSector(aimLeftX, aimLeftY, x, y, fromX, fromY, 4096) && !isInSector(aimRightX, aimRightY, x, y, fromX, fromY, 4096);
    }

    // Picks the nearest free cell (other than the current target), else the farthest taken one.
    public static final void findNextCell() {
        // A playerUnit of -128 means there is no player unit, so no distances can be measured.
        if (playerUnit == -128) {
            resultX = -1;
            resultY = -1;
            return;
        }
        int playerTileX = tileOf(posX[playerUnit]);
        int playerTileY = tileOf(posY[playerUnit]);
        int nearest = Integer.MAX_VALUE;
        int nearX = -1;
        int nearY = -1;
        int farthest = -1;
        int farX = -1;
        int farY = -1;
        int cell = 32;
        while (--cell >= 0) {
            if (cellState[cell] == -1) {
                continue;
            }
            int tileX = cellX[cell];
            int tileY = cellY[cell];
            int dist = distance(tileX, playerTileX, tileY, playerTileY);
            if (!isCellTaken(tileCenter(tileX), tileCenter(tileY))) {
                if (dist < nearest) {
                    if (tileX == lastSpawnX && tileY == lastSpawnY) {
                        // While nearest is still MAX_VALUE, the target cell is remembered. This
                        // way it is returned only if it is the sole free cell.
                        if (nearest == Integer.MAX_VALUE) {
                            nearX = tileX;
                            nearY = tileY;
                        }
                        continue;
                    }
                    nearest = dist;
                    nearX = tileX;
                    nearY = tileY;
                }
                continue;
            }
            if (dist > farthest) {
                farthest = dist;
                farX = tileX;
                farY = tileY;
            }
        }
        if (nearX != -1) {
            resultX = nearX;
            resultY = nearY;
            return;
        }
        if (farX != -1) {
            resultX = farX;
            resultY = farY;
            return;
        }
        resultX = -1;
        resultY = -1;
    }

    // Whether a unit stands on the tile that holds the point.
    public static final boolean isCellTaken(int x, int y) {
        int tileX = tileOf(x);
        int tileY = tileOf(y);
        int unit = 32;
        while (--unit >= 0) {
            if (unitState[unit] != -128 && tileOf(posX[unit]) == tileX && tileOf(posY[unit]) == tileY) {
                return true;
            }
        }
        return false;
    }

    public static String objectiveText() {
        return getString(pendingObjective);
    }

    /**
     * Restarts the message state's clock 400 ms from now: 500 ms once the objective is done,
     * else the state's own span. A state with no limit keeps none.
     */
    public static void startObjectiveTimer() {
        int start = getGameTime() + 400;
        if (objectiveDone || stateTimeLimit != Integer.MAX_VALUE) {
            stateTimeLimit = start + (objectiveDone ? 500 : getTimeSpan());
        }
        timeBase = start;
    }

    public static void completeObjective() {
        int objective = pendingObjective;
        pendingObjective = -1;
        // The level's script runs what the closed message starts.
        applyOpcode(levelTypes[currentLevel], objective);
        objectiveDone = true;
        objectiveTime = frameCounter;
        invalidateHud();
        // The message screen goes back along its state link (result -4).
        handleResult(-4);
    }

    public static boolean hasPendingObjective() {
        if (pendingObjective != -1) {
            return true;
        }
        return false;
    }

    public static final void computeCameraBounds() {
        // The camera centre stays at least half a view away from the edges. On a map smaller than
        // the view the maximum is raised to the minimum, so clamp gets a non-empty range and the
        // camera stays fixed.
        cameraMinX = toFixed(viewWidth + 1) / 2;
        cameraMinY = toFixed(viewHeight + 1) / 2;
        // One tile spans 49152 world units, so this is the map width in world units minus the half
        // view.
        cameraMaxX = mapWidth * 49152 - cameraMinX;
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
        cameraMaxY = mapHeight * 49152 - cameraMinY;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
    }

    public static final void centerOnPlayer() {
        int x = posX[playerUnit];
        int y = posY[playerUnit];
        moveCamera(x + facingX * 4, y + facingY * 4, true);
        cameraShiftX = 0;
        cameraShiftY = 0;
    }

    public static final void resetCamera() {
        // The camera snaps to the player only when nothing else owns it: no objective message, no
        // running pan, no free look and no pickup animation. Otherwise it stays where it is, but
        // the view bounds are recomputed.
        if (playerUnit >= 0 && pendingObjective == -1 && panStart == -1 && !freeLook && pickupX == -1) {
            moveCamera(posX[playerUnit], posY[playerUnit], true);
            return;
        }
        moveCamera(cameraX, cameraY, true);
    }

    public static final void followUnit(int unit) {
        if (freeLook) {
            moveCamera(cameraX + cameraShiftX, cameraY + cameraShiftY, false);
        } else {
            moveCamera(posX[unit] + facingX * 4 + cameraShiftX, posY[unit] + facingY * 4 + cameraShiftY, false);
        }
        updatePan();
        cameraShiftX = 0;
        cameraShiftY = 0;
    }

    public static final void updatePan() {
        // A panStart of -1 means no pan is active.
        if (panStart != -1) {
            int elapsed = frameCounter - panStart;
            // When the pan ends, or when skipAnimation is set, the camera lands on the target. If
            // an event is pending it runs now. A running spell is restarted from this tick instead
            // of running the event. keepPanning holds the pan open when checkMove asks for that.
            if (skipAnimation || elapsed > panDuration) {
                moveCamera(panToX, panToY, true);
                boolean keepPanning = false;
                if (eventPending) {
                    markDirty(true);
                    if (spellCast) {
                        spellStart = frameCounter;
                        spellCast = false;
                    } else {
                        if (spellStart != -1) {
                            spellStart = -1;
                        }
                        keepPanning = checkMove(levelTypes[currentLevel], eventFrom, eventTo);
                    }
                }
                if (skipAnimation) {
                    markDirty(true);
                }
                if (!keepPanning) {
                    panStart = -1;
                    eventPending = false;
                }
                skipAnimation = false;
                return;
            }
            // Until the pan ends, the camera moves proportionally from the start point to the
            // target over panDuration ticks.
            moveCamera(interpolate(panFromX, panToX, elapsed, panDuration), interpolate(panFromY, panToY, elapsed, panDuration), true);
        }
    }

    public static final void startPan(int start, int duration, int fromX, int fromY, int toX, int toY) {
        panStart = start;
        // The duration has a floor of 5 ticks, so a zero or negative duration cannot divide by
        // zero inside lerp.
        panDuration = maxOf(5, duration);
        panFromX = fromX;
        panFromY = fromY;
        panToX = toX;
        panToY = toY;
    }

    /**
     * Each axis is recomputed only when it changed, unless force is set. The centre is clamped to
     * the camera bounds, and the visible world rectangle is centred on it.
     */
    public static final void moveCamera(int x, int y, boolean force) {
        if (force || x != cameraX) {
            int clamped;
            viewLeft = (clamped = clampValue(x, cameraMinX, cameraMaxX)) - (viewWorldWidth >> 1);
            viewRight = viewLeft + viewWorldWidth;
            cameraX = clamped;
            markDirty(false);
        }
        if (force || y != cameraY) {
            int clamped;
            viewTop = (clamped = clampValue(y, cameraMinY, cameraMaxY)) - (viewWorldHeight >> 1);
            viewBottom = viewTop + viewWorldHeight;
            cameraY = clamped;
            markDirty(false);
        }
    }

    public static final void updateAim() {
        int player = GameMidlet.playerUnit;
        int turn;
        if ((turn = horizontalFromBits(getDirectionBits(false))) != 0) {
            if (turnMode == 1) {
                // In turn mode 1 the key directions are mirrored.
                turn = -turn;
            }
            // When the turn direction reverses, the aim is snapped to the current facing so that
            // it does not trail from the opposite side.
            if (turn != turnDirection) {
                aimAngle = unitAngle[GameMidlet.playerUnit];
            }
            turnDirection = turn;
            int startTime;
            // getLastPressTime is the time of the last key press, so a new press restarts the turn.
            if (getLastPressTime() > turnStartTime) {
                turnStartTime = startTime = getLastPressTime();
            } else {
                startTime = turnStartTime;
            }
            // Turning speeds up over the first 600 ms of holding the key.
            int speed = sinScaled(90 * minOf(getGameTime() - startTime, 600) / 600, 25);
            // Adding 512 before the modulo keeps the result non-negative when turning past 0.
            setUnitState(0, player, (512 + unitAngle[player] + turn * speed) % 512);
        }
        boolean narrow = hasUnitFlag(player, 1);
        int angle = unitAngle[GameMidlet.playerUnit];
        if (aimAngle != angle) {
            // The aim catches up with the facing by 20 per call when narrow, by 10 when wide with
            // no target, and not at all when wide with a target. The step is applied in the last
            // turn direction, not along the shortest way round.
            int step = narrow ? 20 : targetUnit == -1 ? 10 : 0;
            if (absoluteValue(angle - aimAngle) <= step) {
                aimAngle = angle;
            } else {
                aimAngle = (512 + aimAngle + (turnDirection > 0 ? step : -step)) % 512;
            }
        }
        // This is half of the cone width: 42 narrow or 85 wide, giving 21 or 42 at 512 steps per
        // circle.
        int halfSpread = (narrow ? 42 : 85) >> 1;
        aimLeftX = cosScaled(aimAngle - halfSpread, 245760);
        aimLeftY = sinScaled(aimAngle - halfSpread, 245760);
        aimRightX = cosScaled(aimAngle + halfSpread, 245760);
        aimRightY = sinScaled(aimAngle + halfSpread, 245760);
        // attackNearest tests its targets against the same cone.
        coneLeftX = aimLeftX;
        coneLeftY = aimLeftY;
        coneRightX = aimRightX;
        coneRightY = aimRightY;
    }

    public static int getMenuColumns() {
        return 2;
    }

    public static String getTipText(int index) {
        return getString(23 + index);
    }

    // The help text is what the message state (26) shows; the state table moves there.
    public static void showHelpDialog() {
        message = getString(75);
    }

    public static void openPauseMenu() {
        // requestResume clears the flag again when play goes on.
        pauseMenuOpen = true;
        menuVisible = false;
        changeState(7, false);
        message = getString(82);
        clearHeldActions();
        clearHeldKeys();
    }

    public static final void drawAim(int offsetX, int offsetY) {
        if (freeLook) {
            return;
        }
        int player = GameMidlet.playerUnit;
        int x = posX[player];
        int y = posY[player];
        Graphics g = graphics;
        int screenX = fromFixed(x) - offsetX;
        int screenY = fromFixed(y) - offsetY;
        int centerX = screenX;
        int centerY = screenY - 12;
        boolean narrow = hasUnitFlag(player, 1);
        int angle = unitAngle[player];
        int spread = narrow ? 42 : 85;
        drawAimEdge(g, centerX, centerY, narrow, 72, angle - spread / 2);
        drawAimEdge(g, centerX, centerY, narrow, 72, angle + spread / 2);
        // This cycles which of the three dots is lit, changing every 4 ticks.
        int litDot = frameCounter / 4 % 3;
        setPointOnCircle(angle, 72, centerX, centerY);
        int dx = cosScaled(angle, 72);
        int dy = sinScaled(angle, 72);
        int dot = 3;
        while (--dot >= 0) {
            int step = dot * 2 + 1;
            // The dots sit at 1/16, 3/16 and 5/16 of the offset from the ring point. The frame
            // index maps the angle onto 16 sprite rotations.
            drawFrameAt(g, litDot == dot ? 31 : 30, pointX + step * dx / 16, pointY + step * dy / 16, (angle + 16 + 128) * 16 / 512);
        }
        int value;
        int percent;
        int pips;
        // Flag 64 on the player group shows full energy. At 72% or more there are 5 pips. Below
        // that it is percent / 18 + 1, so 50% gives 3 pips. A maxEnergy of 0 would divide by zero.
        if ((percent = (value = hasGroupFlag(playerGroup, 64) ? maxEnergy : energy) * 100 / maxEnergy) >= 72) {
            pips = 5;
        } else {
            pips = percent / 18 + 1;
        }
        // Zero energy shows no pips. A small non-zero energy still shows one.
        if (pips == 1 && value == 0) {
            pips = 0;
        }
        // The drop sound plays only when the pip count falls. Rises are recorded silently.
        if (pips < energyPips) {
            energyPips = pips;
            resumeAt11();
        } else if (pips > energyPips) {
            energyPips = pips;
        }
        int color;
        int size;
        if (pips > 3) {
            color = 65535;
            size = 2;
        } else {
            // At 3 pips or fewer, the pips blink between two colours every 2 ticks and are drawn
            // larger.
            color = (frameCounter / 2 & 1) == 0 ? 16733525 : 16768477;
            size = 3;
        }
        drawEnergyArc(g, centerX, centerY, 72, angle, 256, color, pips, size * 1);
    }

    private static void drawAimEdge(Graphics g, int x, int y, boolean narrow, int radius, int angle) {
        setPointOnCircle(angle, radius, x, y);
        int frame = (angle + 16 + 128) * 16 / 512;
        drawFrameAt(g, (frameCounter / 5 & 1) == 0 ? 28 : 29, pointX, pointY, frame);
    }

    public static final void setPointOnCircle(int angle, int radius, int x, int y) {
        int dx = cosScaled(angle, radius);
        int dy = sinScaled(angle, radius);
        pointX = x + dx;
        pointY = y + dy;
    }

    public static final void drawEnergyArc(Graphics g, int x, int y, int radius, int angle, int offset, int color, int count, int size) {
        int pip = count;
        while (--pip >= 0) {
            int pipAngle;
            // The pips are spaced 15 angle steps apart and centred on angle + offset. With count 3
            // the offsets are -15, 0 and +15. Adding 512 keeps the value positive for the modulo.
            int dx = cosScaled(pipAngle = (512 + angle + offset + pip * 15 - (count - 1) * 15 / 2) % 512, radius);
            int dy = sinScaled(pipAngle, radius);
            int pipX = x + dx;
            int pipY = y + dy;
            // A drop shadow is drawn one pixel down and right, in a fixed semi-transparent colour.
            drawPip(g, pipX + 1, pipY + 1, -1437248171, size);
            drawPip(g, pipX, pipY, color, size);
        }
    }

    public static final void drawPip(Graphics g, int x, int y, int color, int size) {
        int left = x - size / 2;
        int top = y - size / 2;
        // Alpha pulses with the tick counter.
        int argb = color | 85 + absoluteValue(sinScaled(frameCounter * 20, 136)) << 24;
        // These two overlapping rectangles form a plus-shaped pip with its corners cut off.
        fillRectWithColor(g, left + 1, top, size - 1, size + 1, argb);
        fillRectWithColor(g, left, top + 1, size + 1, size - 1, argb);
    }

    public static final void resetSpell() {
        spellAvailable = false;
        spellButtonShown = false;
        spellBlocked = false;
        spellTarget = -1;
        spellCast = false;
        spellStart = -1;
        spellUsed = false;
    }

    public static final void castSpell() {
        locateTile(spellTarget, false);
        // The spell only fires when locateTile resolves the target, meaning resultX is not -1.
        // Otherwise nothing changes.
        if (resultX != -1) {
            addEventAt((byte) 10, spellX, spellY);
            spellCast = true;
            int tileX = tileOf(spellX);
            int tileY = tileOf(spellY);
            setTile(tileX, tileY, (byte) 46, true);
            // Cell code 51 marks the spent spell; a restart turns it back into 27 (see runTurn).
            setTile(tileX, tileY, (byte) 51, false);
            addMarker(27, spellX, spellY);
            spellButtonShown = false;
            markDirty(true);
            // The view moves from the player (58) to the target; the pan's end starts the spell.
            playMove(58, spellTarget);
            spellUsed = true;
        }
    }

    public static final void updateSpell() {
        if (spellStart != -1) {
            int elapsed;
            // The teleport happens exactly 25 ticks after the cast. From 40 ticks on, the action
            // swap is reverted again on every call.
            if ((elapsed = frameCounter - spellStart) == 25) {
                locateTile(spellTarget, false);
                int x = GameMidlet.resultX;
                int y = GameMidlet.resultY;
                setUnitPosition(playerGroup, playerUnit, x, y);
                resetCamera();
                // The landing blasts the units around it away (the largest blast type).
                explodeAt(x, y, 2);
                return;
            }
            if (elapsed >= 40) {
                playMove(spellTarget, 58);
            }
        }
    }

    public static final void drawSpellIcon(Graphics g, int x, int y) {
        // This needs at least 3 charges, the same threshold as the spell button.
        if (charges > 2 && spellAvailable) {
            int count = 3;
            while (--count >= 0) {
                drawFrame(g, 36, x + 12, y + 12);
            }
        }
    }

    public static final void updateSpellButton(boolean allowed) {
        boolean shown;
        if ((shown = allowed && spellAvailable && spellTarget != -1 && charges > 2 && !spellBlocked) != spellButtonShown) {
            spellButtonShown = shown;
            markDirty(true);
        }
    }

    public static final void updateBombButton(boolean allowed) {
        boolean shown;
        // The bomb needs at least 2 charges and is hidden while a pickup item is showing.
        if ((shown = allowed && bombAvailable && charges > 1 && pickupItem == -1 && !bombBlocked) != bombButtonShown) {
            bombButtonShown = shown;
            markDirty(true);
        }
    }

    public static final void placeBomb() {
        // A new pickup animation is started only when none is running already.
        if (!pickupActive) {
            pickupKind = 1;
            pickupSpawned = false;
            startPickup(64, 58, true);
        }
        addEventAt((byte) 10, bombX, bombY);
        int tileX = tileOf(bombX);
        int tileY = tileOf(bombY);
        setTile(tileX, tileY, (byte) 47, true);
        setTile(tileX, tileY, (byte) 52, false);
        addMarker(28, bombX, bombY);
        bombButtonShown = false;
        bombPlaced = true;
        // The fuse burns 20 frames (updateBomb) before the bomb goes off.
        bombFuse = 20;
        fuseLit = true;
        markDirty(true);
    }

    // Every 50 ticks the turret fires at the player when in range.
    public static final void updateTurret() {
        // This fires every 50th tick. The range is 491520 world units, which is 10 tiles.
        if (frameCounter % 50 == 0) {
            int x = posX[playerUnit];
            int y = posY[playerUnit];
            if (isInsideCircle(x, y, turretX, turretY, 491520)) {
                int angle = angleOf(x - turretX, y - turretY);
                byte shot;
                // A negative slot from placeUnit means no shot was spawned, so no flags are set.
                if ((shot = placeUnit((byte) 1, (byte) 6, turretX, turretY, (byte) 2, angle)) >= 0) {
                    setGroupFlag(shot, 8192, true, false);
                    setGroupFlag(shot, 65536, true, false);
                }
            }
        }
    }

    public static final void resetTurret() {
        turretX = -1;
        turretY = -1;
        turretLevel = -1;
    }

    public static final void setTurret(int x, int y) {
        GameMidlet.turretX = x;
        GameMidlet.turretY = y;
        // Level 3 is the calm state. Lower levels add wobble in drawTurret and emit smoke.
        turretLevel = 3;
        turretStart = frameCounter;
    }

    public static final void drawTurret(Graphics g, int offsetX, int offsetY) {
        if (turretX != -1 && turretVisible) {
            int elapsed = frameCounter - turretStart;
            drawFrame(g, 65, fromFixed(turretX) - offsetX + sinScaled(elapsed * (150 + 100 * (3 - turretLevel)), 3 - turretLevel), fromFixed(turretY) - offsetY + sinScaled(elapsed * 20, 2));
            if (turretLevel != 3 && (elapsed & 3) == 0) {
                // Reseeding from the clock here also affects every other user of the shared random
                // generator.
                SeededRandom.random.setSeed(getGameTime());
                int radius = SeededRandom.next() % 196608;
                addEventAt((byte) 9, turretX + cosScaled(70, radius), turretY + sinScaled(50, radius) + 49152);
            }
        }
    }

    public static final void drawPickup(int offsetX, int offsetY) {
        if (pickupX != -1) {
            int duration = pickupRising ? 80 : 50;
            if (skipAnimation) {
                // Skipping puts the start 100 ticks back, past every duration used here, so the
                // next frame finishes the animation.
                pickupStart = frameCounter - 100;
                skipAnimation = false;
            }
            int elapsed;
            // The sound plays once, on the second tick of the animation.
            if ((elapsed = frameCounter - pickupStart) == 2) {
                if (pickupRising) {
                    resumeAt16();
                } else {
                    resumeAt12();
                }
            }
            int screenX = fromFixed(pickupX) - offsetX;
            int screenY = fromFixed(pickupY) - offsetY + 65;
            int lift;
            if (pickupRising) {
                lift = elapsed >= duration ? 0 : easeOut(-screenY, 0, elapsed, duration);
            } else {
                int top = -screenY;
                lift = elapsed >= duration ? top : easeIn(0, top, elapsed, duration);
            }
            int baseX = screenX;
            int baseY = screenY + lift;
            int itemX = baseX + 12 + (pickupRising ? lift : -lift * 2);
            int itemY = baseY - 48 + lift * (pickupRising ? 1 : 2);
            drawFrame(graphics, pickupItem, itemX, itemY);
            if ((pickupKind == 1 || pickupKind == 3) && pickupRising) {
                if (elapsed < 90) {
                    int count = 6 - groupSize[playerGroup];
                    // After tick 81, the follower sprites fall 12 pixels per tick until tick 90.
                    int drop = elapsed > 81 ? (elapsed - 81) * 24 * 2 / 4 : 0;
                    int index = count;
                    while (--index >= 0) {
                        drawFrameAt(graphics, drop > 0 ? 40 : 43, baseX + 24 - index * 24 / count + (pickupRising ? lift : 0),
                                drop + (baseY - 48 + lift) - 36 - index * 24 / count, 1 + index % 3);
                    }
                }
                // Followers appear at tick 84 of a rising pickup. The end-of-animation check below
                // spawns them only if that did not happen.
                if (elapsed == 84) {
                    spawnFollowers();
                }
            }
            // The pickup finishes at 1.2 × duration, which is 96 ticks rising and 60 falling.
            if (pickupActive && elapsed >= duration * 6 / 5) {
                if (!pickupSpawned && (pickupKind == 1 || pickupKind == 3)) {
                    spawnFollowers();
                }
                pickupActive = false;
                markDirty(true);
                if (pickupKind == 1 || pickupKind == 3) {
                    if (pickupRising) {
                        // Kinds 1 and 3 chain a falling animation after the rising one. Kind 3
                        // passes 1 and the others pass 58.
                        startPickup(pickupItem, pickupKind == 3 ? 1 : 58, false);
                        return;
                    }
                    if (pickupKind == 3) {
                        onPickupEvent(levelTypes[currentLevel], pickupItem, pickupKind);
                    }
                    endPickup();
                    return;
                }
                if (pickupKind == 2) {
                    setTurret(toFixed(itemX + offsetX), toFixed(itemY + offsetY));
                    onPickupEvent(levelTypes[currentLevel], pickupItem, pickupKind);
                    endPickup();
                    return;
                }
                // The level's script reacts to the finished pickup: its item and its kind.
                onPickupEvent(levelTypes[currentLevel], pickupItem, pickupKind);
                if (!pickupRising) {
                    endPickup();
                }
            }
        }
    }

    /**
     * Starts the pickup animation of the item at an anchor (58 is the player, see resolveAnchor):
     * rising it lifts off the ground, otherwise it drops in from the top of the screen.
     */
    public static final void startPickup(int item, int anchor, boolean rising) {
        resolveAnchor(anchor);
        pickupX = resultX;
        pickupY = resultY;
        pickupItem = item;
        pickupRising = rising;
        pickupStart = frameCounter;
        pickupActive = true;
    }

    // The item leaves the screen: drawPickup stops, and the bomb button may show again.
    public static final void endPickup() {
        pickupX = -1;
        pickupY = -1;
        pickupItem = -1;
    }

    // Fills the player's group up to six units around the player.
    private static void spawnFollowers() {
        int count;
        int index = count = 6 - groupSize[playerGroup];
        while (--index >= 0) {
            int x = posX[playerUnit];
            int y = posY[playerUnit];
            if (pickupKind != 3) {
                x += 49152 - index * 49152 / maxOf(2, count - 1);
                y += 98304 - index * 49152 / maxOf(2, count - 1);
            }
            // Headings are spread by 64 per unit, which is an eighth of a turn.
            addMember((byte) playerGroup, 0, x, y, (index + 1) * 64);
        }
        if (pickupKind == 3) {
            bonusAvailable = false;
        }
        pickupSpawned = true;
    }

    public static final void restartMusic() {
        // When music is off, track 0 is requested instead of the level track (2 + tileSet, the
        // tile set's).
        if (!isMusicOn()) {
            musicNext = -1;
            queueSplashNone();
        } else {
            musicNext = -1;
            queueLevelTrack();
        }
        musicQueued = -1;
    }
    public static int frameInterval = 70;
    public static final byte[] byteTable;
    public static final Object[] objectPool = new Object[20];
    public static final String[] strings = new String[385];
    public static final int[] settings = new int[129];
    public static int[] lookupTable;
    public static int selection;
    private static byte[][] chunkCache;
    public static byte[][] chunks;
    public static byte[][] bitmaps;
    public static short[] frameData;
    public static int scrollLimit;
    public static int resultId;
    public static int screenMode;
    public static byte[] levelFlags;
    public static final int[] entityHealth;
    public static int levelNumber;
    public static int gameCounter;
    public static int chapter;
    public static int stepCounter;
    public static int rank;
    public static boolean attackFlag;
    public static int spawnType;
    public static boolean blockHeld;
    public static boolean exitRequested;
    public static boolean jumpFlag;
    public static int scoreValue;
    public static int bonusValue;
    public static int tickDelta;
    public static int statusTimer;
    public static int statusColor;
    public static int statusX;
    public static boolean inputLocked;
    public static int moveSpeed;
    public static int actionMode;
    public static int modeTarget;
    public static int modeTargetEnd;
    public static int modeAnchor;
    public static int fireCode;
    public static int lastFireTick;
    public static boolean targetsActive;
    public static int selectCount;
    public static int anchorX;
    public static int anchorY;
    public static int indicatorId;
    public static int actionDuration;
    public static boolean abortRequested;
    public static int firstMarker;
    public static int secondMarker;
    public static int thirdMarker;
    public static int fourthMarker;
    public static final int[] markerIds;
    public static final int[] markerXs;
    public static final int[] markerYs;
    public static final int[] targetIds;
    public static final int[] targetXs;
    public static final int[] targetYs;
    public static int messageCount;
    public static final int[] messageIds;
    public static int historyCount;
    public static final int[] eventHistory;
    public static int lastRedrawTick;
    public static int followUp;
    public static int stepIndex;
    public static boolean comboActive;
    public static boolean canSelect;
    public static boolean chained;
    public static int activeStep;
    public static boolean stageBusy;
    public static int stageEvent;
    public static boolean needsRedraw;

    /**
     * Runs the timed action once per tick. Mode 1 ends in success when the player reaches the
     * anchor; mode 2 fails when time runs out; mode 3 succeeds once no active entities remain.
     * baseTime of -1 means no action is running, and elapsed then counts as 0.
     */
    public static final void updateState() {
        int elapsed = baseTime == -1 ? 0 : frameTick - baseTime;
        boolean transition = false;
        boolean success = false;
        // An abort counts as a success and skips the per-mode checks entirely.
        if (abortRequested) {
            needsRedraw = true;
            transition = true;
            success = true;
        } else if (baseTime != -1) {
            // Forces a redraw at most once every 20 ticks so the on-screen countdown keeps moving
            // without repainting every frame.
            if (frameTick - lastRedrawTick > 20) {
                needsRedraw = true;
                lastRedrawTick = frameTick;
            }
            int slot = playerUnit;
            if (actionMode == 1) {
                if (isInsideCircle(posX[slot], posY[slot], anchorX, anchorY, 98304)) {
                    transition = true;
                    success = true;
                }
            } else if (actionMode == 2) {
                if (elapsed >= actionDuration) {
                    transition = true;
                    success = false;
                }
                // Leaving the wider circle moves baseTime forward by one tick each tick, so the
                // timer is frozen while the player is outside. The fire code is re-sent at most
                // once per 100 ticks.
                if (!isInsideCircle(posX[slot], posY[slot], anchorX, anchorY, 294912)) {
                    baseTime++;
                    if (frameTick - lastFireTick > 100) {
                        pushHistory(fireCode);
                        lastFireTick = frameTick;
                    }
                }
            } else if (actionMode == 3 && enemyGroupCount <= 0) {
                transition = true;
                success = true;
            }
        }
        // A finished action hands elapsed and the limit to finishAction. Modes other than 0 and 2
        // that simply run out of time lose the level (the time bar ran out: onTimeUp) and skip the
        // completion check below.
        if (transition) {
            finishAction(elapsed, actionDuration, success);
        } else if (actionMode != 2 && actionMode != 0 && elapsed >= actionDuration) {
            onTimeUp();
            return;
        }
        // Mode 0 means the stage's script has run to its end, so the level is complete.
        if (actionMode == 0) {
            completeLevel();
        }
    }

    public static final void setBlockMask(int blockMask) {
        GameMidlet.blockMask = blockMask;
    }

    public static final void activate() {
        applyResume(true);
    }

    public static final void setFollowUp(int followUp) {
        GameMidlet.followUp = followUp;
    }

    /**
     * Rank only ever rises; a lower value is ignored.
     */
    public static final void raisePeakRank(int rank) {
        if (GameMidlet.rank < rank) {
            GameMidlet.rank = rank;
        }
    }

    public static final int getRank() {
        return rank;
    }

    public static final boolean isStageFlagSet(int bit) {
        if ((flagBits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag(int bit, boolean value) {
        if (value) {
            flagBits |= 1 << bit;
            return;
        }
        flagBits &= ~(1 << bit);
    }

    public static final void holdAttack() {
        attackFlag = true;
    }

    public static final void holdBlock() {
        blockHeld = true;
    }

    public static final void setJump() {
        jumpFlag = true;
    }

    // Packs the three parts into one code: high above bit 8, mid at bit 2, low in the lowest bits
    public static final int packSlideStyle(int high, int low, int mid) {
        return (low | mid << 2) | high << 8;
    }

    public static final int placePlainMarkerOn(int id, int type) {
        return placeMarkerOn(id, type, (byte) 0);
    }

    public static final int placeMarkerOn(int id, int type, byte kind) {
        locateTile(id, false);
        return placeMarker(resultX, resultY, type, kind);
    }

    /**
     * Only slots 0 to 16 are written; any other slot is silently ignored.
     */
    public static final void setMarkerType(int slot, byte value) {
        if (slot >= 0 && slot <= 16) {
            markerType[slot] = value;
            return;
        }
    }

    public static final void setSelectCount(int selectCount) {
        GameMidlet.selectCount = selectCount;
    }

    /**
     * The counter is raised before the write, so entries go to indexes 1 to 10 and index 0 is
     * never filled. Once ten are stored, further ids are dropped, but the buffer reset and history
     * push still happen.
     */
    public static final void pushMessage(int id) {
        if (messageCount < 10) {
            messageCount++;
            messageIds[messageCount] = id;
        }
        markDirty(true);
        pushHistory(97);
    }

    // Empties the list pushMessage fills, so a level or its ending starts with no message waiting.
    public static final void clearMessages() {
        messageCount = 0;
    }

    // Shifts the history down by one (keeping at most eight entries) and puts the new value first
    public static final void pushHistory(int value) {
        for (int i = historyCount - 1; i >= 0; i--) {
            if (i < 7) {
                eventHistory[i + 1] = eventHistory[i];
            }
        }
        historyCount++;
        eventHistory[0] = value;
    }

    public static final void panCamera(int x, int y) {
        stepCounter = 0;
        moveCamera(x, y, true);
    }

    public static final void releaseAttack() {
        attackFlag = false;
    }

    public static final void releaseBlock() {
        blockHeld = false;
    }

    public static final void setCameraTile(int tileX, int tileY) {
        moveCamera(tileCenter(tileX), tileCenter(tileY), false);
    }

    // Sets the script's pending message (a text id) and starts its timer.
    public static final void setObjective(int textId) {
        pendingObjective = textId;
        startObjectiveTimer();
    }

    public static final void playMove(int from, int to) {
        playMoveAtSpeed(from, to, 6);
    }

    /**
     * Code 58 (the player) is moved four units along the facing direction, so the move starts or
     * ends just ahead of the player rather than on them.
     */
    public static final void playMoveAtSpeed(int moveFrom, int moveTo, int speed) {
        eventPending = true;
        resolveAnchor(moveFrom);
        if (moveFrom == 58) {
            resultX += facingX * 4;
            resultY += facingY * 4;
        }
        int startX = resultX;
        int startY = resultY;
        resolveAnchor(moveTo);
        if (moveTo == 58) {
            resultX += facingX * 4;
            resultY += facingY * 4;
        }
        int endX = resultX;
        int endY = resultY;
        eventFrom = moveFrom;
        eventTo = moveTo;
        // Duration grows with speed times tile distance. For example, speed 6 and distance 100
        // give 6*100*24 = 14400, then /100 = 144, then /24 = 6. Integer division truncates at each
        // step, so short moves can come out as 0.
        int duration = speed * distance(tileOf(endX), tileOf(startX), tileOf(endY), tileOf(startY)) * 24 / 100 / 24;
        startPan(frameTick, duration, startX, startY, endX, endY);
        markDirty(true);
    }

    public static final void removeMarkerById(int id) {
        // Integer.MIN_VALUE for both coordinates makes removeMarker match this id at any position.
        removeMarker(id, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public static final void setSpawnType(int spawnType) {
        GameMidlet.spawnType = spawnType;
    }

    public static final void addMarkerOn(int id) {
        locateTile(id, false);
        addMarker(id, resultX, resultY);
    }

    /**
     * clearMode runs first. Targets are cleared only when the mode being replaced is 2, the only
     * mode that tracks them. The check must read actionMode before it is overwritten below.
     */
    public static final void setMode(int actionMode, int modeTarget, int modeTargetEnd, int modeAnchor, int fireCode) {
        clearMode();
        if (GameMidlet.actionMode == 2) {
            clearTargets();
        }
        GameMidlet.actionMode = actionMode;
        GameMidlet.modeTarget = modeTarget;
        GameMidlet.modeTargetEnd = modeTargetEnd;
        GameMidlet.modeAnchor = modeAnchor;
        GameMidlet.fireCode = fireCode;
    }

    public static final void setAbort(boolean abortRequested) {
        GameMidlet.abortRequested = abortRequested;
    }

    /**
     * The duration is scaled by 100/6 into ticks. For example, 150 gives 2500 and 5000 gives
     * 83333. Modes 1, 2 and 4 place an indicator entity one unit above the anchor and remember the
     * anchor for the circle checks in updateState.
     */
    public static final void beginAction(int duration) {
        prepareAction();
        baseTime = frameTick;
        actionDuration = duration * 100 / 6;
        abortRequested = false;
        if (actionMode == 1) {
            // Any previous indicator is removed first so only one exists. Mode 2 does not do this.
            if (indicatorId != -1) {
                clearMarker(indicatorId);
            }
            resolveAnchor(modeTarget);
            indicatorId = placeMarker(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
        } else if (actionMode == 2) {
            if (modeTarget != -1) {
                trackRange(modeTarget, modeTargetEnd);
            }
            resolveAnchor(modeAnchor);
            indicatorId = placeMarker(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
            lastFireTick = frameTick;
        } else if (actionMode == 4 && modeTarget != -1) {
            if (indicatorId != -1) {
                clearMarker(indicatorId);
            }
            resolveAnchor(modeTarget);
            indicatorId = placeMarker(resultX, resultY - 1, -1, (byte) 2);
            anchorX = resultX;
            anchorY = resultY;
        }
        pushHistory(99);
    }

    /**
     * Stops the running action: its indicator goes, the timer is off (baseTime -1) and a pending
     * abort is dropped, so a finished action is reported only once.
     */
    public static final void clearMode() {
        if (indicatorId != -1) {
            clearMarker(indicatorId);
            indicatorId = -1;
        }
        baseTime = -1;
        abortRequested = false;
    }

    // A new action's countdown is drawn at once; updateState then throttles it from this tick.
    public static final void prepareAction() {
        lastRedrawTick = frameTick;
        needsRedraw = true;
    }

    /**
     * A finished action is stopped and handed to the stage's script as an event: the layer is the
     * action's mode and the phase its target, so onGameEvent tells a reached anchor (1) from a
     * watch that ran out (2), a cleared area (3) and an aborted mode-4 action (4). Elapsed time,
     * limit and outcome are not needed by the handlers.
     */
    public static final void finishAction(int elapsed, int limit, boolean success) {
        int mode = actionMode;
        int target = modeTarget;
        clearMode();
        onGameEvent(levelTypes[currentLevel], mode, target);
    }

    /**
     * Fills all 32 target slots. Slots beyond the range, or ids whose lookup returns resultX of
     * -1, are set to -1 so stale entries never remain.
     */
    public static final void trackRange(int first, int last) {
        int count = last - first + 1;
        int index = 32;
        while (--index >= 0) {
            if (index < count) {
                int id = first + index;
                locateTile(id, true);
                if (resultX != -1) {
                    targetIds[index] = id;
                    targetXs[index] = resultX;
                    targetYs[index] = resultY;
                    continue;
                }
            }
            targetIds[index] = -1;
        }
        targetsActive = true;
    }

    /**
     * Releasing the last remaining target switches target tracking off. An id that is not tracked
     * changes nothing.
     */
    public static final void untrack(int id) {
        int found = -1;
        int index = 32;
        while (--index >= 0) {
            if (targetIds[index] == id) {
                found = index;
                break;
            }
        }
        if (found == -1) {
            return;
        }
        targetIds[found] = -1;
        int allReleased = 1;
        int rest = 32;
        while (--rest >= 0) {
            if (targetIds[rest] != -1) {
                allReleased = 0;
                break;
            }
        }
        if (allReleased != 0) {
            clearTargets();
        }
    }

    public static final void clearTargets() {
        targetsActive = false;
    }

    /**
     * Any marker with the same id and position is removed first, so repeated adds do not duplicate
     * it. When all eight slots are taken, the marker is dropped.
     */
    public static void addMarker(int id, int x, int y) {
        removeMarker(id, x, y);
        int slot;
        if ((slot = findFreeMarkerSlot()) != -1) {
            markerIds[slot] = id;
            markerXs[slot] = x;
            markerYs[slot] = y;
            markerCount++;
        }
    }

    /**
     * Slots are scanned from 7 down and the first hit wins. On a miss only resultId is set to -1;
     * resultX and resultY keep their previous values.
     */
    public static final void findMarkerNear(int x, int y, int radius) {
        int index = 8;
        while (--index >= 0) {
            int id = markerIds[index];
            int markerX = markerXs[index];
            int markerY = markerYs[index];
            if (id != -1 && isInsideCircle(x, y, markerX, markerY, radius)) {
                resultId = id;
                resultX = markerX;
                resultY = markerY;
                return;
            }
        }
        resultId = -1;
    }

    // Integer.MIN_VALUE for x or y matches any position
    public static final void removeMarker(int id, int x, int y) {
        // Only the first matching slot, counting down from 7, is freed per call.
        int index = 8;
        while (--index >= 0) {
            if (markerIds[index] == id && (x == Integer.MIN_VALUE || markerXs[index] == x)
                    && (y == Integer.MIN_VALUE || markerYs[index] == y)) {
                markerIds[index] = -1;
                markerCount--;
                return;
            }
        }
    }

    public static final void clearMarkers() {
        int index = 8;
        while (--index >= 0) {
            markerIds[index] = -1;
        }
        markerCount = 0;
    }

    /**
     * Returns the highest free slot index, or -1 when all eight are used.
     */
    private static final int findFreeMarkerSlot() {
        int index = 8;
        while (--index >= 0) {
            if (markerIds[index] == -1) {
                return index;
            }
        }
        return -1;
    }

    // Codes 58 to 63 are the player, the map centre and the four map corners; 57 and below are objects
    public static final void resolveAnchor(int code) {
        int x = 0;
        int y = 0;
        if (code == 58) {
            x = posX[playerUnit];
            y = posY[playerUnit];
        } else if (code == 59) {
            x = tileCenter(mapWidth / 2);
            y = tileCenter(mapHeight / 2);
        } else if (code == 60) {
            x = viewWidth / 2;
            y = viewHeight / 2;
        } else if (code == 61) {
            x = tileCenter(mapWidth - 1) - viewWidth / 2;
            y = viewHeight / 2;
        } else if (code == 62) {
            x = viewWidth / 2;
            y = tileCenter(mapHeight - 1) - viewHeight / 2;
        } else if (code == 63) {
            x = tileCenter(mapWidth - 1) - viewWidth / 2;
            y = tileCenter(mapHeight - 1) - viewHeight / 2;
        } else if (code <= 57) {
            locateTile(code, false);
            x = resultX;
            y = resultY;
        }
        resultX = x;
        resultY = y;
    }

    /**
     * Clears stage state before the follow-up is chosen. Stage 21 without flag 8 queues pending
     * action 2 instead of setting a follow-up.
     */
    public static final void finishStage(int stage) {
        stageBusy = false;
        stageEvent = -1;
        clearTargets();
        switch (stage) {
            case 4:
            case 20:
            case 30:
            case 32:
            case 34:
            case 36:
            case 37:
                setFollowUp(1);
                break;
            case 21:
                if (!isStageFlagSet(8)) {
                    setBlockMask(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The select count is reset to 100 on every stage load, before any case raises it. Action-key
     * stages show message 141 only until flag 5 is set by queueOutroSlides.
     */
    public static final void loadStage(int stageCode, boolean force) {
        setSelectCount(100);
        stepIndex = 0;
        comboActive = false;
        canSelect = false;
        chained = false;
        activeStep = 1;
        // Stage numbers with no case fall into the default branch: mode 3 with a very long limit,
        // ending only when no active entities remain.
        if (isActionKey(stageCode) && !isStageFlagSet(5)) {
            pushMessage(141);
        }
        switch (stageCode) {
            case 0:
                firstMarker = placePlainMarkerOn(15, 23);
                addMarkerOn(20);
                addMarkerOn(21);
                addMarkerOn(23);
                addMarkerOn(1);
                setMode(1, 20, -1, -1, -1);
                // 5000 becomes 83333 ticks, so this stage in practice ends by reaching the target.
                beginAction(5000);
                playMove(63, 58);
                return;
            case 1:
                playMove(63, 58);
                addMarkerOn(1);
                addMarkerOn(15);
                addMarkerOn(16);
                addMarkerOn(17);
                return;
            case 2:
                holdBlock();
                placeMarkerOn(35, 23, (byte) 4);
                setJump();
                addMarkerOn(17);
                addMarkerOn(19);
                addMarkerOn(20);
                addMarkerOn(21);
                playMove(59, 35);
                setMode(1, 35, -1, -1, -1);
                return;
            case 3:
                placeMarkerOn(35, 23, (byte) 4);
                placePlainMarkerOn(36, 23);
                setMode(1, 35, -1, -1, -1);
                beginAction(50);
                setObjective(159);
                return;
            case 4:
                placeMarkerOn(36, 23, (byte) 4);
                addMarkerOn(36);
                addMarkerOn(30);
                setMode(4, 36, -1, -1, -1);
                beginAction(300);
                playMove(60, 58);
                return;
            case 5:
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                playMove(61, 15);
                return;
            case 6:
                firstMarker = placePlainMarkerOn(35, 23);
                secondMarker = placePlainMarkerOn(36, 23);
                thirdMarker = placePlainMarkerOn(37, 23);
                addMarkerOn(35);
                addMarkerOn(36);
                addMarkerOn(37);
                setSpawnType(16);
                setMode(1, 17, -1, -1, -1);
                beginAction(150);
                playMove(61, 17);
                if (isStageFlagSet(1)) {
                    holdBlock();
                    return;
                }
                break;
            case 20:
                holdBlock();
                return;
            case 21:
                placePlainMarkerOn(15, 64);
                firstMarker = placeMarkerOn(35, 23, (byte) 4);
                secondMarker = placeMarkerOn(36, 23, (byte) 4);
                thirdMarker = placeMarkerOn(37, 23, (byte) 4);
                fourthMarker = placeMarkerOn(38, 23, (byte) 4);
                addMarkerOn(35);
                addMarkerOn(36);
                addMarkerOn(37);
                addMarkerOn(38);
                holdBlock();
                setSelectCount(150);
                setMode(1, 15, -1, -1, -1);
                // Below rank 2, or once flag 6 is set, the camera move goes to the player instead
                // of to object 28.
                if (!isStageFlagSet(6) && getRank() >= 2) {
                    playMove(62, 28);
                    return;
                }
                playMove(62, 58);
                return;
            case 22:
                addMarkerOn(15);
                addMarkerOn(16);
                addMarkerOn(39);
                setJump();
                placeMarkerOn(20, 23, (byte) 4);
                setMode(1, 17, -1, -1, -1);
                beginAction(250);
                playMove(60, 17);
                return;
            case 23:
                setMode(1, 15, -1, -1, -1);
                beginAction(200);
                playMove(1, 16);
                return;
            case 24:
                placeMarkerOn(15, 23, (byte) 4);
                placeMarkerOn(16, 23, (byte) 4);
                placeMarkerOn(17, 23, (byte) 4);
                placeMarkerOn(18, 23, (byte) 4);
                setMode(1, 15, -1, -1, -1);
                beginAction(100);
                playMove(1, 15);
                return;
            case 25:
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                holdBlock();
                playMove(60, 15);
                // Message 142 is shown once per game at rank 4; flag 11 prevents a repeat.
                if (getRank() == 4 && !isStageFlagSet(11)) {
                    setFlag(11, true);
                    pushMessage(142);
                    return;
                }
                break;
            case 26:
                placePlainMarkerOn(36, 69);
                placeMarkerOn(16, 23, (byte) 4);
                addMarkerOn(16);
                holdBlock();
                setMode(1, 17, -1, -1, -1);
                beginAction(150);
                playMove(61, 17);
                return;
            case 27:
                firstMarker = placePlainMarkerOn(15, 23);
                secondMarker = placePlainMarkerOn(16, 23);
                thirdMarker = placePlainMarkerOn(17, 23);
                fourthMarker = placePlainMarkerOn(18, 23);
                setMode(1, 15, -1, -1, -1);
                beginAction(150);
                playMove(63, 58);
                return;
            case 30:
                addMarkerOn(36);
                holdBlock();
                playMove(62, 58);
                setMode(1, 15, -1, -1, -1);
                beginAction(30);
                return;
            case 31:
                holdBlock();
                exitRequested = true;
                setMode(1, 28, -1, -1, -1);
                beginAction(150);
                playMove(62, 58);
                // -1 stops trackFireTarget from recording until selection is allowed.
                stepIndex = -1;
                return;
            case 32:
                placeMarkerOn(15, 23, (byte) 4);
                setMode(1, 15, -1, -1, -1);
                beginAction(100);
                playMove(62, 58);
                return;
            case 33:
                placeMarkerOn(15, 23, (byte) 4);
                playMove(60, 17);
                addMarkerOn(37);
                return;
            case 34:
                playMove(63, 58);
                addMarkerOn(36);
                return;
            case 35:
                addMarkerOn(30);
                setMode(4, -1, -1, -1, -1);
                beginAction(150);
                placeMarkerOn(35, 23, (byte) 4);
                placePlainMarkerOn(36, 69);
                if (isStageFlagSet(4)) {
                    setSpawnType(37);
                    holdAttack();
                }
                playMove(62, 58);
                return;
            case 36:
                holdBlock();
                placePlainMarkerOn(35, 23);
                placePlainMarkerOn(36, 23);
                playMove(62, 58);
                return;
            case 37:
                firstMarker = placePlainMarkerOn(35, 23);
                secondMarker = placePlainMarkerOn(36, 23);
                thirdMarker = placePlainMarkerOn(37, 23);
                setMode(1, 35, -1, -1, -1);
                beginAction(150);
                // Starts the fire-target window at index 35 instead of at the start.
                stepIndex = 35;
                playMove(62, 58);
                return;
            default:
                setMode(3, -1, -1, -1, -1);
                beginAction(50000);
                playMove(63, 58);
                break;
        }
    }

    /**
     * Each screen queues its entries with one shared sprite code built by packSlideStyle.
     */
    public static final void queueIntroSlides(int stageCode) {
        int value;
        switch (stageCode) {
            case 0:
                value = packSlideStyle(386048, 1, 1);
                pushEntry(287, value);
                pushEntry(288, value);
                pushEntry(289, value);
                pushEntry(290, value);
                pushEntry(291, value);
                return;
            case 1:
                value = packSlideStyle(339456, 0, 3);
                pushEntry(292, value);
                pushEntry(293, value);
                return;
            case 2:
                value = packSlideStyle(214016, 0, 2);
                pushEntry(294, value);
                pushEntry(295, value);
                pushEntry(296, value);
                return;
            case 3:
                value = packSlideStyle(13568, 0, 3);
                // Flag 9 makes entries 297 to 299 play only the first time either screen 3 or
                // screen 13 is shown.
                if (!isStageFlagSet(9)) {
                    setFlag(9, true);
                    pushEntry(297, value);
                    pushEntry(298, value);
                    pushEntry(299, value);
                }
                pushEntry(300, value);
                pushEntry(301, value);
                pushEntry(302, value);
                pushEntry(303, value);
                return;
            case 4:
                value = packSlideStyle(339456, 2, 2);
                pushEntry(304, value);
                pushEntry(305, value);
                pushEntry(306, value);
                pushEntry(307, value);
                pushEntry(308, value);
                pushEntry(309, value);
                pushEntry(310, value);
                return;
            case 5:
                value = packSlideStyle(400128, 0, 3);
                pushEntry(311, value);
                pushEntry(312, value);
                return;
            case 6:
                value = packSlideStyle(421888, 2, 3);
                pushEntry(313, value);
                pushEntry(314, value);
                pushEntry(315, value);
                return;
            case 7:
                value = packSlideStyle(279552, 0, 2);
                pushEntry(316, value);
                pushEntry(317, value);
                pushEntry(318, value);
                pushEntry(319, value);
                pushEntry(320, value);
                pushEntry(321, value);
                pushEntry(322, value);
                pushEntry(323, value);
                return;
            case 8:
                value = packSlideStyle(72448, 0, 3);
                pushEntry(324, value);
                pushEntry(325, value);
                pushEntry(326, value);
                pushEntry(327, value);
                return;
            case 9:
                value = packSlideStyle(279552, 0, 2);
                pushEntry(328, value);
                pushEntry(329, value);
                pushEntry(330, value);
                pushEntry(331, value);
                return;
            case 10:
                value = packSlideStyle(189440, 0, 3);
                pushEntry(332, value);
                pushEntry(333, value);
                pushEntry(334, value);
                pushEntry(335, value);
                return;
            case 11:
                value = packSlideStyle(155136, 0, 3);
                pushEntry(336, value);
                pushEntry(337, value);
                pushEntry(338, value);
                pushEntry(339, value);
                pushEntry(340, value);
                pushEntry(341, value);
                return;
            case 12:
                value = packSlideStyle(214016, 0, 2);
                pushEntry(342, value);
                pushEntry(343, value);
                pushEntry(344, value);
                return;
            case 13:
                value = packSlideStyle(189696, 2, 3);
                if (!isStageFlagSet(9)) {
                    setFlag(9, true);
                    pushEntry(297, value);
                    pushEntry(298, value);
                    pushEntry(299, value);
                }
                pushEntry(345, value);
                pushEntry(346, value);
                pushEntry(347, value);
                pushEntry(348, value);
                return;
            case 14:
                value = packSlideStyle(214016, 2, 2);
                pushEntry(349, value);
                pushEntry(350, value);
                pushEntry(351, value);
                pushEntry(352, value);
                return;
            default:
                return;
        }
    }

    /**
     * The rank entry is pushed only while startRank is below the current rank. Ranks outside 1 to
     * 4 push nothing.
     */
    public static final void queueOutroSlides(int stage) {
        int currentRank = getRank();
        if (startRank < currentRank) {
            int value = packSlideStyle(214016, 0, 1);
            switch (currentRank) {
                case 1:
                    pushEntry(376, value);
                    break;
                case 2:
                    pushEntry(377, value);
                    break;
                case 3:
                    pushEntry(378, value);
                    break;
                case 4:
                    pushEntry(379, value);
                    break;
                default:
                    break;
            }
        }
        switch (stage) {
            case 9:
                // The extra entries on stage 9 need the current slot to be the last in its level
                // and input to be unlocked.
                if (isLastLevelOfMission(currentSlot) && !inputLocked) {
                    int style = packSlideStyle(214016, 0, 1);
                    pushEntry(380, style);
                    pushEntry(381, style);
                    pushEntry(382, style);
                    pushEntry(383, style);
                    pushEntry(384, style);
                }
                break;
            default:
                break;
        }
        // Setting flag 5 here stops loadStage from repeating message 141 on later action-key
        // stages.
        if (isActionKey(levelTypes[currentSlot])) {
            setFlag(5, true);
        }
    }

    public static final boolean isActionKey(int action) {
        return action == 21 || action == 22 || action == 30;
    }

    /**
     * Acts only on stage code 31. When nothing is recorded and selection is allowed, the index
     * is stored. Once an index is recorded, it is cleared after more than 30 further steps.
     */
    public static final void trackFireTarget(int stageCode, int index) {
        if (stageCode == 31) {
            if (stepIndex != -1) {
                if (index - stepIndex > 30) {
                    stepIndex = -1;
                    return;
                }
            } else if (canSelect) {
                stepIndex = index;
            }
        }
    }
    private static byte[][] spanRecords;
    public static boolean engaged;
    public static boolean hasBonus;
    public static boolean skipTurn;
    public static int turnCount;
    public static byte difficulty2;
    public static int combo;
    public static int animFrame3;
    public static int hoverIndex2;
    public static boolean cascading;
    public static int cascadeLevel;
    public static int lastRumbleTick;

    /**
     * Reacts to a move from fromCode to toCode on stage stageCode. Only the cascading branch of case 27 returns
     * true; every other path returns false, including an unknown stage.
     */
    public static final boolean checkMove(int stageCode, int fromCode, int toCode) {
        // While a chain is active, a move whose destination equals activeStep is taken over by
        // selectTarget(64, activeStep, true); every other mapping below is skipped for that call.
        if (GameMidlet.chained && toCode == activeStep) {
            GameMidlet.selectTarget(64, activeStep, true);
            return false;
        }
        switch (stageCode) {
            case 0: {
                if (fromCode == 63 && toCode == 58) {
                    GameMidlet.setObjective(133);
                    return false;
                }
                if (fromCode == 58 && toCode == 15) {
                    GameMidlet.setObjective(150);
                    return false;
                }
                if (fromCode == 15 && toCode == 58) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.setObjective(134);
                    return false;
                }
                if (fromCode == 22 && toCode == 58) {
                    GameMidlet.setObjective(132);
                    return false;
                }
                if (fromCode != 58 || toCode != 22) return false;
                GameMidlet.selectTarget(64, 22, true);
                return false;
            }
            case 1: {
                if (!GameMidlet.isStageFlagSet(10)) {
                    GameMidlet.setObjective(152);
                    return false;
                }
                GameMidlet.setMode(3, -1, -1, -1, -1);
                GameMidlet.beginAction(60);
                return false;
            }
            case 2: {
                if (fromCode == 59 && toCode == 35) {
                    GameMidlet.setObjective(153);
                }
                if (fromCode == 35 && toCode == 14) {
                    GameMidlet.setObjective(154);
                }
                if (fromCode == 14 && toCode == 17) {
                    GameMidlet.setObjective(155);
                }
                if (fromCode == 17 && toCode == 18) {
                    GameMidlet.setObjective(156);
                }
                if ((fromCode == 18 || fromCode == 28) && toCode == 58) {
                    GameMidlet.beginAction(75);
                }
                if (toCode == 16) {
                    GameMidlet.selectTarget(64, 16, true);
                }
                if (toCode == 58 && fromCode == 16) {
                    GameMidlet.beginAction(150);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 3: {
                if (toCode == 38) {
                    GameMidlet.setObjective(160);
                }
                if (toCode == 35 && fromCode == 38) {
                    GameMidlet.setObjective(161);
                }
                if (toCode == 36) {
                    GameMidlet.setObjective(163);
                }
                if (toCode == 27) {
                    GameMidlet.setObjective(167);
                }
                if (toCode != 58 || fromCode != 38) return false;
                GameMidlet.setAbort(true);
                return false;
            }
            case 4: {
                if (toCode != 58 || fromCode != 37) return false;
                GameMidlet.trackRange(38, 39);
                GameMidlet.setObjective(171);
                return false;
            }
            case 5: {
                if (toCode == 15) {
                    GameMidlet.setObjective(172);
                }
                if (toCode == 16) {
                    GameMidlet.setObjective(173);
                }
                if (toCode != 58) return false;
                GameMidlet.beginAction(75);
                return false;
            }
            case 6: {
                if (toCode == 17) {
                    GameMidlet.setObjective(174);
                } else if (toCode == 16) {
                    GameMidlet.setObjective(175);
                } else if (toCode == 37 && fromCode == 16) {
                    GameMidlet.setObjective(176);
                } else if (toCode == 27) {
                    if (fromCode == 37) {
                        GameMidlet.setObjective(177);
                    } else {
                        GameMidlet.setObjective(180);
                    }
                } else if (toCode != 58 && toCode == 18) {
                    GameMidlet.selectTarget(64, 18, true);
                }
                // These checks sit outside the else-if chain above, so they run even when an
                // earlier branch matched.
                if (toCode == 58 && fromCode == 18) {
                    GameMidlet.beginAction(100);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 20: {
                if (toCode == 45) {
                    GameMidlet.setObjective(184);
                }
                if (toCode == 58 && fromCode == activeStep) {
                    GameMidlet.placePlainMarkerOn(39, 70);
                } else if (toCode == 58 && fromCode != 62) {
                    GameMidlet.beginAction(30);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 21: {
                if ((fromCode == 62 || fromCode == 28) && toCode == 58) {
                    GameMidlet.beginAction(150);
                }
                if (toCode == 15) {
                    GameMidlet.setObjective(193);
                }
                if (toCode == 38) {
                    GameMidlet.setObjective(195);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 22: {
                if (toCode == 17) {
                    GameMidlet.setObjective(200);
                }
                if (toCode == 14) {
                    GameMidlet.selectTarget(65, 14, true);
                }
                if (toCode == 20) {
                    GameMidlet.setObjective(203);
                }
                if (toCode != 19 || fromCode != 58) return false;
                GameMidlet.setObjective(207);
                return false;
            }
            case 23: {
                if (toCode == 16) {
                    GameMidlet.setObjective(208);
                }
                if (toCode != 15) return false;
                GameMidlet.setObjective(209);
                return false;
            }
            case 24: {
                if (toCode == 15) {
                    GameMidlet.setObjective(212);
                    return false;
                }
                // Destinations 16 through 18 all map to 213; anything outside 15..18 does nothing.
                if (toCode < 16) return false;
                if (toCode > 18) return false;
                GameMidlet.setObjective(213);
                return false;
            }
            case 25: {
                if (toCode == 15) {
                    GameMidlet.setObjective(217);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 26: {
                if (toCode == 17) {
                    GameMidlet.setObjective(218);
                }
                if (toCode == 15) {
                    GameMidlet.setObjective(219);
                }
                if (toCode == 16) {
                    GameMidlet.setObjective(220);
                }
                if (toCode != 18) return false;
                if (comboActive) {
                    GameMidlet.setObjective(222);
                    return false;
                }
                GameMidlet.setObjective(224);
                return false;
            }
            case 27: {
                // Cascade loop: 58→17→16→15→18, then 18→24→23→22→24… Each step after 18 lasts 20 -
                // 2 * cascadeLevel ticks, so the steps shorten as cascadeLevel rises.
                if (cascading) {
                    if (fromCode == 58 && toCode == 17) {
                        // Resetting here makes each cascade start fresh at level 0. Without it,
                        // durations from an earlier run would carry over and could reach zero or
                        // go negative.
                        cascadeLevel = 0;
                        GameMidlet.animateSwap(17, (byte)0, (byte)4, 16, 0, 6);
                        return true;
                    }
                    if (fromCode == 17 && toCode == 16) {
                        GameMidlet.animateSwap(16, (byte)0, (byte)4, 15, 0, 6);
                        return true;
                    }
                    if (fromCode == 16 && toCode == 15) {
                        GameMidlet.animateSwap(15, (byte)0, (byte)4, 18, 0, 6);
                        return true;
                    }
                    if (fromCode == 15 && toCode == 18) {
                        // Duration shrinks by 2 per level. At cascadeLevel 0 it is 20 ticks, at
                        // level 3 it is 14 ticks.
                        GameMidlet.animateSwap(18, (byte)0, (byte)4, 24, 0, 20 - 2 * cascadeLevel);
                        return true;
                    }
                    if (toCode == 24) {
                        GameMidlet.beginAnimation(24, 23, 0, 20 - 2 * cascadeLevel);
                        return true;
                    }
                    if (toCode == 23) {
                        GameMidlet.beginAnimation(23, 22, 0, 20 - 2 * cascadeLevel);
                        // The level rises on 23 and on 22 only, so one 24→23→22 pass adds 2 to
                        // cascadeLevel.
                        ++cascadeLevel;
                        return true;
                    }
                    if (toCode == 22) {
                        // Once cascadeLevel reaches 4, the loop stops: it returns to 58 with a
                        // 6-tick step and clears all slots. That takes two full passes after
                        // cascadeLevel was reset to 0 on 58→17.
                        if (cascadeLevel >= 4) {
                            GameMidlet.beginAnimation(22, 58, 2, 6);
                            GameMidlet.clearSlots();
                            return true;
                        }
                        GameMidlet.beginAnimation(22, 24, 0, 20 - 2 * cascadeLevel);
                        ++cascadeLevel;
                        return true;
                    }
                    if (fromCode == 22 && toCode == 58) {
                        GameMidlet.setMode(0, -1, -1, -1, -1);
                    }
                    return false;
                }
                if (toCode == 58 && fromCode == 63) {
                    GameMidlet.setObjective(225);
                }
                if (toCode == 15) {
                    GameMidlet.setObjective(226);
                }
                if (toCode != 19 || fromCode != 58) return false;
                GameMidlet.setObjective(228);
                return false;
            }
            case 30: {
                if (toCode == 15) {
                    GameMidlet.setObjective(229);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(231);
                // Message 143 and flag 6 are set only once, and only while the rank is at least 2.
                // After flag 6 is set, this path just sets 231.
                if (GameMidlet.isStageFlagSet(6) || GameMidlet.getRank() < 2) return false;
                GameMidlet.pushMessage(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 31: {
                if (fromCode == 62) {
                    GameMidlet.setObjective(233);
                }
                if (toCode != 28) return false;
                GameMidlet.setObjective(234);
                return false;
            }
            case 32: {
                if (toCode == 15 && fromCode == 58) {
                    GameMidlet.setObjective(241);
                }
                if (toCode != 16) return false;
                GameMidlet.setObjective(245);
                return false;
            }
            case 33: {
                if (toCode == 17) {
                    GameMidlet.setObjective(246);
                }
                if (toCode != 15) return false;
                GameMidlet.setObjective(247);
                return false;
            }
            case 34: {
                if (toCode == 15) {
                    GameMidlet.setObjective(253);
                }
                if (toCode != 38) return false;
                GameMidlet.setObjective(255);
                return false;
            }
            case 35: {
                if (toCode == 35 && fromCode == 58) {
                    GameMidlet.setObjective(257);
                }
                if (toCode == 38) {
                    GameMidlet.setObjective(259);
                }
                if (toCode != 15) return false;
                GameMidlet.setObjective(260);
                return false;
            }
            case 36: {
                if (toCode != 28) return false;
                GameMidlet.setObjective(143);
                GameMidlet.setFlag(6, true);
                return false;
            }
            case 37: {
                if (toCode == 35) {
                    GameMidlet.setObjective(267);
                    return false;
                }
                // Destinations 36 and 37 both fall through to 268.
                if (toCode != 36) {
                    if (toCode != 37) return false;
                }
                GameMidlet.setObjective(268);
                return false;
            }
        }
        return false;
    }

    /**
     * Throttle: the blasts' rumble (vibrateShort) runs at most once per 20 frameTick units. A
     * lastRumbleTick of -1 means it has never run, so the first call always rumbles.
     */
    private static void rumbleIfDue() {
        if (lastRumbleTick != -1 && frameTick - lastRumbleTick < 20) return;
        GameMidlet.vibrateShort();
        lastRumbleTick = frameTick;
    }

    /**
     * Order matters: locateTile is bracketed true then false around the area fill, and both
     * release calls use the resultX/resultY position before the move animation starts.
     */
    public static final void animateSwap(int targetSlot, byte plainKind, byte blinkKind, int moveSlot, int radius, int durationTicks) {
        GameMidlet.locateTile(targetSlot, true);
        GameMidlet.fillRandomArea(radius, resultX, resultY);
        GameMidlet.locateTile(targetSlot, false);
        GameMidlet.removeMarker(resultX, resultY, plainKind);
        GameMidlet.removeMarker(resultX, resultY, blinkKind);
        GameMidlet.playMoveAtSpeed(targetSlot, moveSlot, durationTicks);
    }

    /**
     * Same as animateSwap but without the release steps or the second locateTile call.
     */
    public static final void beginAnimation(int targetSlot, int moveSlot, int radius, int durationTicks) {
        GameMidlet.locateTile(targetSlot, true);
        GameMidlet.fillRandomArea(radius, resultX, resultY);
        GameMidlet.playMoveAtSpeed(targetSlot, moveSlot, durationTicks);
    }

    /**
     * Fills the square cx ± radius by cy ± radius (tiles) with blasts. With radius 0 only the
     * centre cell is touched, and it always blows up. Otherwise each cell blows up with a 1-in-2
     * chance; for example, radius 1 covers 9 cells and about half of them go.
     */
    public static final void fillRandomArea(int radius, int cx, int cy) {
        // The seed is reset from the current time on every call, so the pattern differs from one
        // call to the next.
        SeededRandom.random.setSeed(System.currentTimeMillis());
        rumbleIfDue();
        for (int x = cx - radius; x <= cx + radius; ++x) {
            for (int y = cy - radius; y <= cy + radius; ++y) {
                if (radius == 0 || GameMidlet.randomBelow(2) == 0) {
                    GameMidlet.spawnExplosion(tileCenter(x), tileCenter(y), false);
                }
            }
        }
    }

    /**
     * Runs the effect of message textId on stage stageCode. Unlike checkMove, most cases test every value in
     * sequence instead of returning after the first match.
     */
    public static final void applyOpcode(int stageCode, int textId) {
        // While chained, message 271 always returns from activeStep to 58, whatever the stage. So the
        // 271 handlers in cases 2, 6 and 22 run only when chained is false.
        if (GameMidlet.chained && textId == 271) {
            GameMidlet.playMove(activeStep, 58);
            return;
        }
        switch (stageCode) {
            case 0: {
                if (textId == 133) return;
                if (textId == 149) {
                    GameMidlet.playMove(58, 15);
                    return;
                }
                if (textId == 150) {
                    GameMidlet.playMove(15, 58);
                    return;
                }
                if (textId == 134) {
                    GameMidlet.beginAction(100);
                    return;
                }
                if (textId == 151) {
                    GameMidlet.beginAction(30);
                    return;
                }
                if (textId == 131) {
                    GameMidlet.setMode(1, 22, -1, -1, -1);
                    GameMidlet.playMove(58, 22);
                    return;
                }
                if (textId == 132) {
                    GameMidlet.setMode(1, 22, -1, -1, -1);
                    GameMidlet.beginAction(45);
                    return;
                }
                if (textId != 152) return;
                GameMidlet.setMode(3, -1, -1, -1, -1);
                GameMidlet.beginAction(60);
                return;
            }
            case 1: {
                if (textId == 152) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(60);
                    return;
                }
                return;
            }
            case 2: {
                if (textId == 153) {
                    GameMidlet.playMove(35, 14);
                }
                if (textId == 154) {
                    GameMidlet.playMove(14, 17);
                }
                if (textId == 155) {
                    GameMidlet.playMove(17, 18);
                }
                if (textId == 156) {
                    // The detour through 28 happens only while flag 6 is clear and the rank is at
                    // least 2, the same condition under which message 143 is raised elsewhere.
                    if (!GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(18, 28);
                    } else {
                        GameMidlet.playMove(18, 58);
                    }
                }
                if (textId == 157) {
                    GameMidlet.setMode(2, 36, 38, 35, 106);
                    GameMidlet.beginAction(40);
                }
                if (textId == 158) {
                    GameMidlet.playMove(58, 16);
                }
                if (textId == 271) {
                    GameMidlet.setMode(1, 16, -1, -1, -1);
                    GameMidlet.playMove(16, 58);
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 3: {
                if (textId == 159) {
                    GameMidlet.playMove(58, 38);
                    GameMidlet.setMode(1, 35, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (textId == 160) {
                    GameMidlet.playMove(38, 35);
                }
                if (textId == 161) {
                    GameMidlet.playMove(35, 58);
                }
                if (textId == 162) {
                    GameMidlet.playMove(58, 36);
                    GameMidlet.setMode(1, 36, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (textId == 163) {
                    GameMidlet.playMove(36, 58);
                }
                if (textId == 164) {
                    GameMidlet.setObjective(165);
                    GameMidlet.setMode(1, 27, -1, -1, -1);
                    GameMidlet.beginAction(50);
                }
                if (textId == 165) {
                    GameMidlet.setObjective(166);
                }
                if (textId == 166) {
                    GameMidlet.setSpawnType(38);
                    GameMidlet.holdAttack();
                    GameMidlet.requestResume();
                    // skipTurn stays set until message 168 clears it in this same case.
                    skipTurn = true;
                    GameMidlet.playMove(58, 27);
                }
                if (textId == 167) {
                    GameMidlet.playMove(27, 58);
                }
                if (textId != 168) return;
                skipTurn = false;
                return;
            }
            case 4: {
                if (textId != 170) return;
                startChain(37);
                return;
            }
            case 5: {
                if (textId == 172) {
                    GameMidlet.playMove(15, 16);
                }
                if (textId != 173) return;
                GameMidlet.playMove(16, 58);
                return;
            }
            case 6: {
                if (textId == 179) {
                    GameMidlet.setSpawnType(16);
                    GameMidlet.holdAttack();
                    GameMidlet.playMove(58, 27);
                    return;
                }
                if (textId == 180) {
                    GameMidlet.playMove(27, 58);
                    return;
                }
                if (textId == 174) {
                    GameMidlet.playMove(17, 16);
                    return;
                }
                if (textId == 175) {
                    GameMidlet.playMove(16, 37);
                    return;
                }
                if (textId == 176) {
                    GameMidlet.playMove(37, 27);
                    return;
                }
                // This repeats the 176 test above, which has already returned, so this branch is
                // never reached.
                if (textId == 176) {
                    GameMidlet.playMove(35, 27);
                    return;
                }
                if (textId == 177) {
                    if (GameMidlet.isStageFlagSet(1) && !GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(27, 28);
                        return;
                    }
                    GameMidlet.playMove(27, 58);
                    return;
                }
                if (textId == 182) {
                    GameMidlet.setMode(1, 18, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    GameMidlet.playMove(58, 18);
                    return;
                }
                if (textId == 271) {
                    GameMidlet.playMove(18, 58);
                    return;
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 20: {
                if (textId == 183) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    if (!GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(58, 28);
                    }
                }
                if (textId == 186) {
                    GameMidlet.setObjective(187);
                }
                if (textId == 187) {
                    startChain(37);
                }
                if (textId == 184) {
                    GameMidlet.playMove(45, 58);
                }
                if (textId == 188) {
                    GameMidlet.setObjective(189);
                }
                if (textId == 189) {
                    GameMidlet.setObjective(190);
                }
                if (textId == 190) {
                    GameMidlet.setObjective(191);
                }
                if (textId == 191) {
                    GameMidlet.setObjective(192);
                }
                if (textId == 192) {
                    GameMidlet.raisePeakRank(2);
                    GameMidlet.setMode(0, -1, -1, -1, -1);
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 21: {
                if (textId == 193) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 194) {
                    GameMidlet.setMode(4, -1, -1, -1, -1);
                    GameMidlet.beginAction(75);
                    GameMidlet.playMove(58, 38);
                }
                if (textId == 195) {
                    GameMidlet.setObjective(196);
                }
                if (textId == 196) {
                    GameMidlet.playMove(38, 58);
                    GameMidlet.trackRange(35, 38);
                    // comboActive changes the later outcome in context 26 (222 instead of 224) and
                    // blocks the 38→15 path of message 259.
                    comboActive = true;
                    GameMidlet.pushMessage(199);
                }
                if (textId == 198) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(250);
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 22: {
                if (textId == 200) {
                    GameMidlet.playMove(17, 58);
                }
                if (textId == 201 || textId == 202) {
                    GameMidlet.setMode(1, 20, -1, -1, -1);
                    GameMidlet.beginAction(250);
                    GameMidlet.playMove(58, 20);
                }
                if (textId == 203) {
                    GameMidlet.playMove(20, 58);
                }
                if (textId == 206) {
                    GameMidlet.playMove(58, 19);
                }
                if (textId == 207) {
                    GameMidlet.playMove(19, 58);
                }
                if (textId == 271) {
                    GameMidlet.setMode(1, 21, -1, -1, -1);
                    GameMidlet.playMove(16, 58);
                }
                if (textId != 205) return;
                GameMidlet.setMode(1, 17, -1, -1, -1);
                GameMidlet.beginAction(250);
                return;
            }
            case 23: {
                if (textId == 208) {
                    GameMidlet.playMove(16, 15);
                }
                if (textId == 209) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId != 211) return;
                GameMidlet.setMode(0, -1, -1, -1, -1);
                return;
            }
            case 24: {
                if (textId == 212) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 215) {
                    // The destination is computed from stepIndex as stepIndex + 1; message 213
                    // returns from that same cell, so stepIndex must not change in between.
                    GameMidlet.playMove(58, stepIndex + 1);
                }
                if (textId == 216) {
                    GameMidlet.startChain(19);
                }
                if (textId != 213) return;
                GameMidlet.playMove(stepIndex + 1, 58);
                return;
            }
            case 25: {
                if (textId == 217) {
                    if (!GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(15, 28);
                    } else {
                        GameMidlet.playMove(15, 58);
                    }
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 26: {
                if (textId == 218) {
                    GameMidlet.playMove(17, 15);
                }
                if (textId == 219) {
                    GameMidlet.playMove(15, 16);
                }
                if (textId == 220) {
                    GameMidlet.playMove(16, 58);
                }
                if (textId == 221 || textId == 223) {
                    GameMidlet.playMove(58, 18);
                }
                if (textId == 222 || textId == 224) {
                    GameMidlet.playMove(18, 58);
                }
                // Falls through: case 26 also runs the checks of case 27.
            }
            case 27: {
                if (textId == 225) {
                    GameMidlet.playMove(58, 15);
                }
                if (textId == 226) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId != 228) return;
                GameMidlet.playMove(19, 58);
                return;
            }
            case 30: {
                if (textId == 229) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 231) {
                    GameMidlet.playMove(28, 58);
                }
                if (textId != 232) return;
                startChain(16);
                return;
            }
            case 31: {
                if (textId == 233) {
                    GameMidlet.playMove(58, 28);
                }
                if (textId == 234) {
                    GameMidlet.playMove(28, 58);
                }
                if (textId == 235) {
                    exitRequested = false;
                    if (!GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.pushMessage(143);
                        GameMidlet.setFlag(6, true);
                    }
                    GameMidlet.setObjective(236);
                }
                if (textId == 236) {
                    GameMidlet.setSelectCount(50);
                    GameMidlet.setMode(2, 35, 37, 16, 109);
                    GameMidlet.beginAction(40);
                }
                if (textId == 238) {
                    GameMidlet.setMode(2, 36, 36, 16, 109);
                    GameMidlet.beginAction(20);
                    GameMidlet.clearTargets();
                }
                if (textId == 237) {
                    GameMidlet.setSelectCount(50);
                    GameMidlet.setMode(2, 38, 40, 16, 109);
                    GameMidlet.beginAction(40);
                }
                if (textId != 239) return;
                startChain(15);
                return;
            }
            case 32: {
                if (textId == 240) {
                    GameMidlet.playMove(58, 15);
                }
                if (textId == 241) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 242) {
                    GameMidlet.beginAction(100);
                    GameMidlet.setObjective(243);
                }
                if (textId == 243) {
                    GameMidlet.setObjective(244);
                }
                if (textId == 244) {
                    GameMidlet.pushMessage(145);
                    GameMidlet.setSelectCount(30);
                    GameMidlet.trackRange(35, 37);
                    GameMidlet.playMove(58, 16);
                }
                if (textId != 245) return;
                GameMidlet.playMove(16, 58);
                return;
            }
            case 33: {
                if (textId == 246) {
                    GameMidlet.setMode(1, 15, -1, -1, -1);
                    GameMidlet.beginAction(100);
                    GameMidlet.playMove(17, 15);
                }
                if (textId == 247) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId != 249) return;
                startChain(16);
                return;
            }
            case 34: {
                if (textId == 253) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 255) {
                    GameMidlet.playMove(38, 58);
                }
                if (textId != 254) return;
                GameMidlet.playMove(58, 38);
                return;
            }
            case 35: {
                if (textId == 256) {
                    GameMidlet.setMode(1, 35, -1, -1, -1);
                    GameMidlet.beginAction(150);
                    GameMidlet.playMove(58, 35);
                }
                if (textId == 257) {
                    GameMidlet.playMove(35, 58);
                }
                if (textId == 258) {
                    GameMidlet.setMode(1, 38, -1, -1, -1);
                    GameMidlet.beginAction(150);
                    GameMidlet.playMove(58, 38);
                }
                if (textId == 259) {
                    if (GameMidlet.isStageFlagSet(4) && !comboActive && !hasBonus) {
                        GameMidlet.playMove(38, 15);
                    } else {
                        GameMidlet.playMove(38, 58);
                    }
                }
                if (textId == 260) {
                    GameMidlet.playMove(15, 58);
                }
                if (textId == 261) {
                    GameMidlet.setObjective(262);
                }
                if (textId == 262) {
                    GameMidlet.setObjective(263);
                }
                if (textId != 263) return;
                GameMidlet.setMode(0, -1, -1, -1, -1);
                return;
            }
            case 36: {
                if (textId == 264) {
                    GameMidlet.setMode(3, -1, -1, -1, -1);
                    GameMidlet.beginAction(50);
                    if (!GameMidlet.isStageFlagSet(6) && GameMidlet.getRank() >= 2) {
                        GameMidlet.playMove(58, 28);
                    }
                }
                if (textId == 265) {
                    startChain(37);
                }
                if (textId != 143) return;
                GameMidlet.playMove(28, 58);
                return;
            }
            case 37: {
                if (textId == 266) {
                    GameMidlet.playMove(58, 35);
                }
                if (textId == 267) {
                    GameMidlet.playMove(35, 58);
                }
                if (textId == 269) {
                    // stepIndex is incremented before use, so the move and setMode both target the
                    // new value, and 268 later returns from that cell.
                    GameMidlet.playMove(58, ++stepIndex);
                    GameMidlet.setMode(1, stepIndex, -1, -1, -1);
                    GameMidlet.beginAction(150);
                }
                if (textId == 270) {
                    startChain(38);
                }
                if (textId != 268) return;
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
    public static final void startChain(int next) {
        GameMidlet.releaseAttack();
        GameMidlet.releaseBlock();
        GameMidlet.clearTargets();
        activeStep = next;
        chained = true;
        // activeStep and chained must be set before this move, so any handler it triggers already
        // sees the chain.
        GameMidlet.playMove(58, next);
        GameMidlet.setMode(1, next, -1, -1, -1);
        GameMidlet.beginAction(150);
    }
    public static int loadCursor, offsetY2;
    public static int pendingTileX, pendingTileY, pendingTile;
    public static int auxState, auxCounter;
    public static boolean showMap;

    /**
     * When chained is set and the event matches layer 1 at activeStep, it is handled in the first
     * block, which always returns, so the switch below never sees it.
     */
    public static final void onGameEvent(int stage, int kind, int phase) {
        pushHistory(98);
        // Rank 4 is raised only by whichever of flags 0, 1 and 2 is set last. Tile 24 sets flag 1,
        // tile 37 sets flag 2, and tile 6 at phase 18 sets flag 0.
        if (chained && kind == 1 && phase == activeStep) {
            if (stage == 24) {
                setFlag(1, true);
                if (isStageFlagSet(0) && isStageFlagSet(2)) raisePeakRank(4);
            }
            if (stage == 33) raisePeakRank(3);
            if (stage == 22) setFlag(8, true);
            if (stage == 21) setFlag(7, true);
            if (stage == 37) {
                setFlag(2, true);
                if (isStageFlagSet(0) && isStageFlagSet(1)) raisePeakRank(4);
            }
            if (stage == 4) setFlag(4, true);
            if (stage == 20) { setObjective(188); return; }
            // Every chained event that is not tile 20 falls through to here and resets the mode.
            setMode(0, -1, -1, -1, -1); return;
        }
        switch (stage) {
            case 0:
                if (kind == 1 && phase == 20) { setObjective(149); return; }
                if (kind == 1 && phase == 15) {
                    setMarkerType(firstMarker, (byte) 4); setSelectCount(150);
                    setMode(2, 16, 17, 15, 105); setObjective(151); return;
                }
                if (kind == 2) { setObjective(131); return; }
                if (kind == 1 && phase == 22) { raisePeakRank(1); setMode(0, -1, -1, -1, -1); return; }
                break;
            case 1:
                if (kind == 3) { setFlag(10, true); setMode(0, -1, -1, -1, -1); return; }
                break;
            case 2:
                if (kind == 1 && phase == 35) { setObjective(157); return; }
                if (kind == 1 && phase == 16) {
                    raisePeakRank(2); setFlag(3, true); setMode(0, -1, -1, -1, -1); return;
                }
                // Any tile 2 event other than layer 1 phases 35 and 16 ends here, whatever its
                // layer.
                setObjective(158); return;
            case 3:
                if (kind == 1) {
                    // Phases 35 and 36 do not return, so they leave by the break below and skip
                    // startChain.
                    if (phase == 35) setObjective(162);
                    if (phase == 36) setObjective(164);
                    if (phase == 27) {
                        setMode(4, -1, -1, -1, -1); beginAction(50); setObjective(168); return;
                    }
                    break;
                }
                startChain(39); break;
            case 5: setMode(0, -1, -1, -1, -1); return;
            case 6:
                if (phase == 17) { setObjective(182); return; }
                if (phase == 18) {
                    if (isStageFlagSet(2) && isStageFlagSet(1)) raisePeakRank(4);
                    setFlag(0, true); setMode(0, -1, -1, -1, -1); return;
                }
                break;
            case 20:
                if (kind == 1 && phase == 15) {
                    setSelectCount(50);
                    if (isStageFlagSet(3)) {
                        setMode(2, 35, 37, 15, 107); beginAction(30); playMove(58, 45);
                    } else {
                        setMode(2, 35, 38, 15, 107); playMove(58, 45);
                    }
                }
                if (kind == 1 && phase == 45) setObjective(186);
                if (kind == 2) { setObjective(185); setMode(1, 45, -1, -1, -1); beginAction(30); return; }
                break;
            case 21:
                if (kind == 1 && phase == 15) setObjective(194);
                if (kind == 4) setObjective(198);
                if (kind == 3) { startChain(16); return; }
                break;
            case 22:
                if (kind == 1 && phase == 20) setObjective(205);
                if (kind == 1 && phase == 17) { setMode(1, 19, -1, -1, -1); beginAction(100); placePlainMarkerOn(17, 23); setObjective(206); }
                if (kind == 1 && phase == 19) { startChain(21); placePlainMarkerOn(19, 23); return; }
                break;
            case 23:
                if (phase == 16) setObjective(211);
                if (phase == 15) { setMode(1, 16, -1, -1, -1); beginAction(100); setObjective(210); return; }
                break;
            case 24:
                if (kind == 1) {
                    // The phase is remembered so that the later layer 2 event knows which step to
                    // advance from.
                    stepIndex = phase;
                    int target, targetEnd;
                    switch (stepIndex) {
                        case 15: target = 35; targetEnd = 35; break;
                        case 16: target = 36; targetEnd = 36; break;
                        case 17: target = 37; targetEnd = 38; break;
                        case 18: target = 39; targetEnd = 40; break;
                        // Phases not listed fall back to the range 35 to 41.
                        default: target = 35; targetEnd = 41; break;
                    }
                    setMode(2, target, targetEnd, phase, 108); beginAction(15);
                    if (!isStageFlagSet(2)) setSelectCount(50);
                    setObjective(214);
                }
                if (kind == 2) {
                    // Steps advance one at a time up to 18. From 18 on, only the closing speed is
                    // set.
                    if (stepIndex < 18) { setMode(1, stepIndex + 1, -1, -1, -1); beginAction(100); setObjective(215); return; }
                    setObjective(216); return;
                }
                break;
            case 25: setMode(0, -1, -1, -1, -1); return;
            case 26:
                if (phase == 17) { setMode(1, 18, -1, -1, -1); beginAction(150); setObjective(223); }
                if (phase == 18) { setMode(0, -1, -1, -1, -1); return; }
                break;
            case 27:
                // Phases 15 to 17 each mark one colour slot and advance the phase by one. Phase 18
                // adds the two target sprites, and phase 19 ends the sequence.
                if (phase < 18) {
                    if (phase == 15) setMarkerType(firstMarker, (byte) 4);
                    if (phase == 16) setMarkerType(secondMarker, (byte) 4);
                    if (phase == 17) setMarkerType(thirdMarker, (byte) 4);
                    setMode(1, phase + 1, -1, -1, -1); beginAction(75); setObjective(227);
                } else if (phase == 18) {
                    setMode(1, phase + 1, -1, -1, -1); beginAction(75); playMove(58, 19); addMarkerOn(40); addMarkerOn(41);
                } else if (phase == 19) { setMode(0, -1, -1, -1, -1); }
                // This runs after the setMode above, so the tracked range starts only once the
                // first step is already queued.
                if (phase == 15) { trackRange(35, 39); return; }
                break;
            case 30:
                if (kind == 1) { setMode(3, -1, -1, -1, -1); beginAction(70); setObjective(230); }
                if (kind == 3) { setObjective(232); return; }
                break;
            case 31:
                if (kind == 1) {
                    // Both branches set the same speed. Only comboActive differs, and it turns
                    // true once the unit's slot count reaches 6.
                    if (groupSize[playerGroup] < 6) setObjective(235);
                    else { comboActive = true; setObjective(235); }
                }
                if (kind == 2) {
                    if (phase == 35) {
                        if (showMap) { setMode(2, 36, 36, 16, 109); beginAction(20); clearTargets(); return; }
                        setObjective(238); return;
                    }
                    if (phase == 36) { setObjective(237); return; }
                    setObjective(239); return;
                }
                break;
            case 32:
                if (phase == 15) { setMode(1, 16, -1, -1, -1); setObjective(242); }
                if (phase == 16) { setMode(0, -1, -1, -1, -1); return; }
                break;
            case 33:
                if (kind == 1 && phase == 15) {
                    setSelectCount(75); setMode(2, 35, 36, 15, 110); beginAction(30); setObjective(248);
                }
                if (kind == 2) { setObjective(249); return; }
                break;
            case 34:
                if (kind == 1) {
                    if (phase == 35) { setMode(2, 15, 19, 35, 107); beginAction(30); playMove(58, 15); return; }
                    setMode(0, -1, -1, -1, -1); return;
                } else {
                    setMode(1, 38, -1, -1, -1); beginAction(150); setObjective(254); return;
                }
            case 35:
                if (phase == 35) { setObjective(258); return; }
                setObjective(261); return;
            case 36:
                if (kind == 3) { setObjective(265); return; }
                break;
            case 37:
                // Phase 37 never enters this block, because the condition is phase < 37, so that
                // thirdMarker line cannot run.
                if (phase < 37) {
                    if (phase == 35) setMarkerType(firstMarker, (byte) 4);
                    if (phase == 36) setMarkerType(secondMarker, (byte) 4);
                    if (phase == 37) setMarkerType(thirdMarker, (byte) 4);
                    setObjective(269); return;
                }
                setObjective(270); return;
            default:
                break;
        }
    }

    public static final void onPickupEvent(int stage, int item, int kind) {
        // This check runs before the switch, so in chained mode layer 64 always gets speed 271,
        // whatever the tile.
        if (chained && item == 64) { setObjective(271); return; }
        switch (stage) {
            case 0:
                if (kind == 3) { setObjective(133); return; }
                playMove(22, 58); break;
            case 2: case 6:
                if (item == 64) { setObjective(271); return; }
                break;
            case 3: break;
            case 4:
                if (kind == 3) { setObjective(169); return; }
                break;
            case 20:
                if (kind == 3) { setObjective(183); return; }
                break;
            case 22: break;
            case 30:
                if (kind == 3) { playMove(58, 15); return; }
                break;
            case 31:
                if (kind == 1) {
                    if (!comboActive) { setObjective(236); return; }
                    break;
                }
                break;
            case 32:
                setObjective(240); break;
            case 34:
                if (kind == 3) { setMode(1, 35, -1, -1, -1); beginAction(150); setObjective(251); return; }
                break;
            case 36:
                setObjective(264); return;
            case 37:
                setObjective(266); return;
            default:
                break;
        }
    }

    public static final void onTileEvent(int stage, int tile) {
        // When removeSlot is true, the marker for this tile is removed after the switch. Cases that remove
        // their own slot kinds clear it so the removal is not done twice.
        boolean removeSlot = true;
        switch (stage) {
            case 0:
                if (tile == 20) pushMessage(137);
                if (tile == 21) pushMessage(136);
                if (tile == 23) pushMessage(139);
                if (tile == 1) {
                    pushMessage(135);
                    if (getRank() >= 1) pushMessage(138);
                }
                break;
            case 1:
                if (tile == 1) pushMessage(138);
                // These three phases share one slot group. All three kinds are removed together,
                // and the final removal is skipped.
                if (tile == 15 || tile == 16 || tile == 17) {
                    removeSlot = false;
                    removeMarkerById(15); removeMarkerById(16); removeMarkerById(17);
                    pushMessage(140);
                }
                break;
            case 4:
                if (tile == 36) { setAbort(true); setObjective(170); }
                if (tile == 30 && !isStageFlagSet(12)) { pushMessage(148); setFlag(12, true); }
                break;
            case 6:
                if (tile == 35 || tile == 36 || tile == 37) {
                    // Each colour phase counts once. The third one turns on comboActive, which the
                    // phase 27 check below depends on.
                    stepIndex++;
                    if (tile == 35) setMarkerType(firstMarker, (byte) 4);
                    if (tile == 36) setMarkerType(secondMarker, (byte) 4);
                    if (tile == 37) setMarkerType(thirdMarker, (byte) 4);
                    if (stepIndex == 3) { comboActive = true; setObjective(179); } else { setObjective(178); }
                }
                if (tile == 27) {
                    if (comboActive) { playMove(58, 16); } else setObjective(181);
                }
                break;
            case 21:
                // This only counts while comboActive is set. Once four colours are cleared, the
                // handler aborts instead of setting a speed.
                if (tile >= 35 && tile <= 38 && comboActive) {
                    stepIndex++; untrack(tile);
                    if (tile == 35) setMarkerType(firstMarker, (byte) 0);
                    if (tile == 36) setMarkerType(secondMarker, (byte) 0);
                    if (tile == 37) setMarkerType(thirdMarker, (byte) 0);
                    if (tile == 38) setMarkerType(fourthMarker, (byte) 0);
                    if (stepIndex < 4) setObjective(197); else setAbort(true);
                } else removeSlot = comboActive;
                break;
            case 22:
                if (tile == 15) { setObjective(201); removeMarkerById(16); }
                else if (tile == 39) pushMessage(144);
                else { setObjective(202); removeMarkerById(15); }
                break;
            case 26:
                if (tile == 16) { setMode(1, 18, -1, -1, -1); beginAction(150); setObjective(221); comboActive = true; }
                break;
            case 27:
                // Either of the two sprites added by tile 27's phase 18 removes both of them and
                // starts the cascade with a 2000 delay.
                if (tile == 40 || tile == 41) {
                    holdFor(2000); cascading = true; playMove(58, 17);
                    removeMarkerById(40); removeMarkerById(41); removeSlot = false;
                }
                break;
            case 30:
                if (tile == 35) setAbort(true);
                if (tile == 36) playMove(58, 28);
                break;
            case 33:
                if (tile == 37) pushMessage(146);
                break;
            case 34:
                if (tile == 36) setObjective(252);
                break;
            case 35:
                if (tile == 30) {
                    if (!isStageFlagSet(12)) { pushMessage(148); setFlag(12, true); }
                    setObjective(256);
                }
                break;
            default:
                break;
        }
        if (removeSlot) removeMarkerById(tile);
    }

    /**
     * Converts pixels to fixed point at 2048 units per pixel, so 24 px gives 49152. The product
     * overflows int for inputs above 43690, before the division runs.
     */
    public static final int toFixed(int pixels) { return pixels * 49152 / 24; }
    /**
     * Inverse of toFixed, truncating toward zero. For example, 49152 gives 24 and 2047 gives 0.
     */
    public static final int fromFixed(int fixed) { return fixed * 24 / 49152; }

    public static final void layoutMapView() {
        // The map is centred in a 238 by 276 area, with the vertical area starting at 22. For
        // example, a width of 5 tiles is 120 px, which gives an x offset of 1 + 59 = 60 and a
        // view width of 120. Larger maps are clamped to the full area.
        int w = mapWidth * 24;
        if (w < 238) { viewX = 1 + (238 - w) / 2; viewWidth = w; }
        else { viewX = 1; viewWidth = 238; }
        int h = mapHeight * 24;
        if (h < 276) { viewY = 22 + (276 - h) / 2; viewHeight = h; }
        else { viewY = 22; viewHeight = 276; }
        // The visible spans are stored in fixed point for comparison with other fixed-point
        // coordinates (moveCamera).
        viewWorldWidth = toFixed(viewWidth);
        viewWorldHeight = toFixed(viewHeight);
    }

    public static final void setPendingAction(int tileX, int tileY, int tile) {
        // The current frameTick is stored in pendingActionTime as the time the action was set, which
        // flushPendingAction reads back.
        pendingTileX = tileX; pendingTileY = tileY; pendingActionTime = frameTick; pendingTile = tile;
    }

    // Runs the queued tile change two frames after it was set.
    public static final void flushPendingAction() {
        // The test is for exactly 2, so if the tick advances past that frame without this call,
        // the action never fires. Setting pendingActionTime to -1 stops it from repeating, and
        // pendingTile is truncated to a byte here.
        if (frameTick - pendingActionTime == 2) { setTile(pendingTileX, pendingTileY, (byte) pendingTile, true); pendingActionTime = -1; }
    }

    // Holds the game for the given milliseconds, so the current frame stays on screen that long.
    public static final void holdFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
    public static GameScreen canvas;
    private static int[] clipStack = new int[72];
    public static final Sprite[] soundEntries = new Sprite[20];
    public static final Animation[] soundPlayers = new Animation[1];
    private static boolean audioPaused;
    private static int[] channelState = {0, 1, 0};
    private static int[] channelSavedState = {0, 1, 0};
    private static boolean[] channelDirty = new boolean[3];
    private static int[] channelSound = {-1, -1, -1};
    private static int loopWaitStart;
    private static final int[] stringOffsets = new int[385];
    private static String checkReport;
    public static int[] loadStats;
    public static DataInputStream inputStream;
    public static int streamLength;
    public static int streamMark;
    public static int[] streamTable;
    private static boolean resourcesOpen;
    private static boolean textLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static long loadStartTime;
    private static boolean loadFailed;
    private static boolean loadDone;
    private static byte[][] imageRecords;
    private static byte[][] paletteData;
    private static byte[][] animData;
    private static Image[] images;
    private static byte[] tileData;
    private static boolean tilesReady;
    private static int imageCount;
    private static boolean imagesReady;
    private static byte[][] spriteFrames;
    private static short[][] spriteOffsets;
    public static String currentText;
    public static int currentFont;
    public static int textColor;
    private static int lastFont;
    private static long frameStart;
    private static long frameEnd;
    private static long pauseTime;
    private static long resumeTime;
    private static long elapsedTime;
    private static int frameCount;
    private static int fps;
    public static int deltaTime;
    public static int frameTime;
    public static byte[][] levelData;
    public static byte[][] layerData;
    public static short[] mapTiles;
    private static int textLength;
    private static int textCursor;
    private static String inputText;
    private static char lastChar;
    private static int charIndex;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyRepeat;
    public static int keyHoldTime;
    public static final String[] messages;
    private static Image[] iconImages;
    private static int iconCount;
    private static int iconIndex;
    private static long idleTime;
    public static volatile int activeThreads;
    private static boolean soundLoaded;
    private static boolean soundMuted;
    public static volatile boolean stopThreads;
    private static byte[][] soundHeaders;
    private static int[] soundLengths;
    private static int currentSound;
    private static int lastSound;
    private static int[] soundQueue;
    private static int[] soundPriorities;
    private static int soundVolume;
    private static int soundLoop;
    private static int soundDelay;
    private static int soundTimer;
    private static boolean vibrationOn;
    private static boolean vibrating;
    private static boolean soundPlaying;
    private static GlyphFont activePanel;
    private static int panelIndex;
    private static int panelCount;
    private static boolean panelOpen;
    private static boolean panelClosing;
    private static boolean panelChanged;
    private static boolean soundPaused;
    private static int volumeLevel;
    private static int[] soundIds;
    public static int viewX;
    public static int viewY;
    public static int shakeTime;
    public static int worldWidth;
    public static int worldHeight;
    public static int hudTimer;
    public static Image backBuffer;
    public static int backWidth;
    public static int backHeight;
    public static boolean backBufferDirty;
    public static boolean fullRedraw;
    public static boolean hudDirty;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapTileX;
    public static int mapTileY;
    public static boolean mapDirty;
    public static byte[] terrainFlags;
    public static final int[] pathX;
    public static final int[] pathY;
    public static int[] pathCosts;
    public static int viewRange;
    public static final int fixedWidth;
    public static final int fixedHeight;
    public static final int activeRadius;
    public static int textWidth;
    public static int textHeight;
    public static boolean newGame;
    public static boolean missionComplete;
    public static boolean missionFailed;
    public static byte playerSide;
    public static byte enemySide;
    public static byte[] unitTypes;
    public static byte[] unitSides;
    public static byte[] unitStates;
    public static int[] unitHealth;
    public static int unitCount;
    public static int unitCursor;
    public static final byte[] entityType;
    public static final byte[] entityTeam;
    public static final byte[] entityState;
    public static final int[] entityTargetX;
    public static final int[] entityTargetY;
    public static final int[] entityMaxHealth;
    public static final int[] entitySpeed;
    public static final byte[] projectileType;
    public static final int[] projectileX;
    public static final int[] projectileY;
    public static final int[] projectileDx;
    public static final int[] projectileDy;
    public static final int[] projectileTimer;
    public static final int[] projectileOwner;
    public static final int[] projectileDamage;
    public static final byte[] effectType;
    public static final int[] effectX;
    public static final int[] effectY;
    public static final int[] effectDx;
    public static final int[] effectDy;
    public static final int[] effectTimer;
    public static final int[] effectFrame;
    public static final int[] effectScale;
    public static final int[] effectColor;
    public static final int[] effectLife;
    public static final int[] effectOwner;
    public static final int[] debrisY;
    public static final int[] debrisTimer;
    public static int killCount;
    public static int lossCount;
    public static int score;
    public static int bonus;
    public static int[] teamScores;
    public static int objectiveCount;
    public static int objectiveIndex;
    public static int objectiveTimer;
    public static int reinforcementTimer;
    public static int reinforcementCount;
    public static int spawnIndex;
    public static boolean spawning;
    public static int alertLevel;
    public static boolean alarmOn;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossPhase;
    public static boolean cursorVisible;
    public static boolean cursorLocked;
    public static int queueLast;
    public static boolean cursorMoved;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int menuTop;
    public static int menuScroll;
    public static int menuTimer;
    public static int menuX;
    public static int menuY;
    public static boolean menuOpen;
    public static boolean menuChanged;
    public static boolean confirmShown;
    public static boolean helpShown;
    public static String menuTitle;
    public static int selectedMission;
    public static boolean tutorialOn;
    public static boolean tutorialShown;
    public static boolean tutorialDone;
    public static boolean tutorialPaused;
    public static byte[] squadType;
    public static int[] squadX;
    public static int[] squadY;
    public static int[] squadHealth;
    public static int[] squadOrder;
    public static int[] squadTarget;
    public static int squadCount;
    public static int squadSelected;
    public static int squadLeader;
    public static final int[] gradientTop;
    public static final int[] gradientBottom;
    public static int colorIndex;
    public static int flashTimer;
    public static int markerTimer;
    public static boolean menuRequested;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static int saveSlot;
    public static int loadSlot;
    public static boolean saveExists;
    public static int statShots;
    public static int statHits;
    public static int statKills;
    public static int statLosses;
    public static int statTime;
    public static int statBonus;
    public static int statRank;
    public static int statScore;
    public static int statBest;
    public static int statMedals;
    public static int statStars;
    public static int statLevel;
    public static int statExp;
    public static int statTotal;
    public static int statStreak;
    public static byte rankIndex;
    public static int rankTimer;
    public static boolean resultShown;
    public static boolean victory;
    public static boolean defeat;
    public static boolean retryRequested;
    public static boolean continueRequested;
    public static int resultTimer;
    public static int resultIndex;
    public static boolean dialogWaiting;
    public static boolean dialogSkipped;
    public static boolean dialogDone;
    public static int dialogIndex;
    public static boolean dialogAuto;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static final byte[] killPoints;
    public static int nameLength;
    public static char[] scoreText;
    public static int nameCursor;
    public static int[] highScores;
    public static int scoreRank;
    public static int scoreIndex;
    public static int scoreBlink;
    public static int scoreTimer;
    public static byte scoreState;
    public static int bannerX;
    public static int bannerTimer;
    public static int bannerValue;
    public static String bannerText;
    public static int bannerWidth;
    public static int bannerY;
    public static int bannerColor;
    public static int bannerSpeed;
    public static int bannerMode;
    public static boolean bannerVisible;
    public static int bannerIndex;
    public static String tickerText;
    public static int tickerX;
    public static int tickerY;
    public static int tickerWidth;
    public static int tickerSpeed;
    public static boolean tickerVisible;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static boolean popupVisible;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupType;
    public static boolean promptVisible;
    public static boolean promptAccepted;
    public static boolean levelLoaded;
    public static boolean levelStarted;
    public static String levelName;
    public static int pageFont;
    public static int levelTimer;
    public static int levelGoal;
    public static int levelProgress;
    public static int levelHeight;
    public static int levelStartX;
    public static int levelStartY;
    public static int levelExitX;
    public static int levelExitY;
    public static boolean levelLocked;
    public static int playerHealth;
    public static int playerX;
    public static int playerY;
    public static boolean playerAlive;
    public static int playerDx;
    public static int playerDy;
    public static int playerSpeed;
    public static int playerDir;
    public static int playerFrame;
    public static int playerAmmo;
    public static int playerWeapon;
    public static boolean playerFiring;
    public static int targetUnit;
    public static int targetX;
    public static int targetY;
    public static int targetType;
    public static int trailCount;
    public static final int[] weaponCooldowns;
    public static int weaponIndex;
    public static int weaponTimer;
    public static int powerupCount;
    public static int powerupTimer;
    public static int powerupX;
    public static int powerupY;
    public static boolean shieldOn;
    public static boolean boostOn;
    public static boolean cloakOn;
    public static int abilityTimer;
    public static boolean abilityReady;
    public static int abilityCharge;
    public static int abilityIndex;
    public static final int groundOffset;
    public static int scrollSpeed;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollMinX;
    public static int scrollMinY;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int radarX;
    public static int radarY;
    public static int radarWidth;
    public static int radarHeight;
    public static int radarScale;
    public static int radarTimer;
    public static int radarRange;
    public static boolean radarVisible;
    public static int radarMode;
    public static int[] radarDots;
    public static int radarCount;
    public static int radarBlink;
    public static int radarIndex;
    private static int animSpeed;
    private static int animLoop;
    private static int animStart;
    private static int animEnd;
    private static int animDelay;
    private static int animCounter;
    public static int introTimer;
    public static int introStep;
    public static int introX;
    public static int introDelay;
    public static int introY;
    public static int logoTimer;
    public static int logoAlpha;
    public static int logoIndex;
    public static int splashTimer;
    public static boolean splashShown;
    public static boolean liftNextText;
    public static int aboutScroll;
    public static boolean optionsOpen;
    public static boolean musicEnabled;
    public static String creditsText;
    public static boolean creditsShown;
    private static boolean creditsScrolling;
    private static boolean creditsDone;
    public static boolean languageChosen;
    public static String languageCode;
    public static String languageName;
    public static byte[] settingsData;
    public static int saveVersion;
    private static int saveOffset;
    public static int saveSize;
    public static boolean saveEnabled;
    public static boolean loadEnabled;
    public static boolean demoMode;

    static {
        // Builds the sine table in 8.8 fixed point by stepping a rotation.
        long sine = 0L;
        // The cosine starts at 1 << 24, which is 1.0 with 24 fraction bits, and sine starts at 0.
        // Each step rotates the pair by 205882 / 2^24, about 0.01227 radians. After 128 steps that
        // is about 1.571 radians, a quarter turn, so the table holds one rising quarter wave.
        long cosine = 16777216L;
        // This is a tiny per-step shrink of 1263 / 2^24 that both components get, applied together
        // with the rotation.
        long damping = 1263L;
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            // The sine update must use the cosine from before this step. Without this copy, the
            // rotation would mix old and new values and drift.
            long prevCosine = cosine;
            cosine -= (damping * cosine >> 24) + (step * sine >> 24);
            sine += (step * prevCosine >> 24) - (damping * sine >> 24);
            // Only indexes 1 to 128 are written, and index 0 keeps its default 0. The shift by 8
            // drops 8 of the 24 fraction bits, so a value of 1.0 would come out as 65536.
            sineTable[i + 1] = (int) (sine >> 8);
        }
        // The loader's two counters (to load, loaded).
        loadStats = new int[2];
        // The buffer that every resource, level section and record is read into.
        byteTable = new byte[19408];
        loadFailed = false;
        // The animation records: loadOutfitData fills one per animation, at most 133.
        imageRecords = new byte[133][];
        fontInfo = new byte[6][];
        fontObjects = new Font[6];
        currentFont = -1;
        textColor = 0;
        lastFont = -1;
        // These are the twelve keypad characters and their key codes, paired by position, so '*'
        // goes with 42 and '#' with 35.
        char[] keypadChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keypadCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        fonts = new GlyphFont[5];
        // The 20 per-line character counts of drawWrappedText.
        lineWidths = new short[20];
        // No event stops play until a level runs (startLevel keeps it at -1).
        pendingEvent = -1;
        panelLayout = new int[4];
        enemiesOn = true;
        // The squad's cover under fire (updateCover): a sentry's fire (10 a frame, times
        // comboLevel 5 / 2) takes a man every 20 frames, a squad of six's every 33.
        maxCover = 500;
        // The squad's firing delay per enemy group type 1-5 (attackNearest; type 1 resetComboTimer).
        comboTimes = new int[5];
        // The 8 effect slots (allocSlot), all free (-1) until a level places one.
        slotTypes = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
        slotX = new int[8];
        slotY = new int[8];
        slotStartTimes = new int[8];
        threads = new Thread[4];
        messages = new String[5];
        activeThreads = 0;
        soundHeaders = new byte[83][9];
        soundLengths = new int[83];
        gameTimer = new GameTimer();
        currentSound = 0;
        lastSound = -1;
        soundQueue = new int[6];
        soundPriorities = new int[16];
        // This is the largest int, so any countdown compared against this delay never expires
        // until a real delay is set.
        soundDelay = Integer.MAX_VALUE;
        soundPaused = false;
        volumeLevel = -128;
        soundIds = new int[83];
        // The draw layer of each tile id 0..31. Below 5 is ground, drawn under the units; 5 and up
        // (the walls at 6) stands over them. Higher layers are drawn later.
        tileDrawLayer = new byte[]{0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6,
                6, 6};
        // buildWalkMap marks the walkable tiles in the terrain layer that getTile reads back.
        terrainTiles = new byte[2916];
        keyBuffer = new byte[2916];
        pathX = new int[25];
        pathY = new int[25];
        viewRange = 160;
        bufferSize = 120;
        fixedWidth = toFixed(238);
        fixedHeight = toFixed(276);
        // These are the center of the fixed-point field plus 98304 on each axis, measured with
        // distance(). The result is a constant upper bound worked out once at class load.
        // Groups leave the map beyond this distance from the player and come back within it.
        activeRadius = distance(fixedWidth / 2 + 98304, 0, fixedHeight / 2 + 98304, 0);
        // updateFrame reads this same constant as the base of moveSpeed and runSpeed.
        baseSpeed = activeRadius;
        // Message text is built in textBuffer; numbers and the unlock summary in scratchBuffer.
        textBuffer = new StringBuffer(1000);
        scratchBuffer = new StringBuffer(1000);
        entityType = new byte[32];
        entityTeam = new byte[32];
        entityState = new byte[32];
        posX = new int[48];
        posY = new int[48];
        entityTargetX = new int[32];
        entityTargetY = new int[32];
        unitDirection = new byte[32];
        entityHealth = new int[32];
        entityMaxHealth = new int[32];
        entitySpeed = new int[32];
        unitTimer = new int[32];
        unitFrame = new int[32];
        unitTarget = new int[32];
        projectileType = new byte[32];
        projectileX = new int[32];
        projectileY = new int[32];
        projectileDx = new int[32];
        projectileDy = new int[32];
        projectileTimer = new int[32];
        projectileOwner = new int[32];
        projectileDamage = new int[32];
        effectType = new byte[32];
        effectX = new int[32];
        effectY = new int[32];
        effectDx = new int[32];
        effectDy = new int[32];
        effectTimer = new int[32];
        effectFrame = new int[32];
        effectScale = new int[32];
        effectColor = new int[32];
        effectLife = new int[32];
        effectOwner = new int[32];
        // The 16 marker slots: the type of each (-128 marks a free slot, 4 a blinking one) and its
        // value (the frame drawn for the marker, or -1).
        markerType = new byte[16];
        markerValue = new int[16];
        // The draw order of the 48 entity slots (units, then markers) that sortSlots sorts and
        // resetPosition refills with each slot's own index.
        drawOrder = new int[48];
        debrisY = new int[48];
        debrisTimer = new int[48];
        // The 11-entry action ring: pushQueue fills it, the action key pops it, startLevel clears it.
        actionQueue = new int[11];
        squadType = new byte[8];
        squadX = new int[8];
        squadY = new int[8];
        squadHealth = new int[8];
        squadOrder = new int[8];
        squadTarget = new int[8];
        // The three colour arrays each have one entry per team, four teams in all, matching the
        // size of teamScores.
        int[] altTeamColors = {9873105, 10922924, 7636903, 2236962};
        // The four slide backgrounds' gradients, each from its dark top colour down to its light one.
        gradientTop = new int[]{4541493, 1332357, 8147235, 1118481};
        gradientBottom = new int[]{1543500, 6077131, 11501392, 7829367};
        // The text ids and styles of the ten slides.
        slideTextIds = new int[10];
        slideStyles = new int[10];
        int[] levelSteps = {1, 2, 3, 4, 5};
        // Formation rows: row r starts at slot rowStart[r].
        rowStart = new int[]{0, 1, 3, 6, 10};
        // For each index n from 0 to 14, this holds the row r where rowStart[r] <= n <
        // rowStart[r + 1]. For example, n = 7 lies in row 3, because 6 <= 7 < 10.
        slotRow = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        // Points for a kill, by group type 1 to 5.
        killPoints = new byte[]{5, 25, 100, 10, -100};
        // The six digits of the score on the game's top line (setScore, drawScore), from 0.
        scoreText = new char[6];
        writeDecimal(GameMidlet.scoreText, 0);
        bannerValue = Integer.MIN_VALUE;
        targetUnit = -1;
        targetX = -1;
        targetY = -1;
        targetType = -1;
        // addMarker's eight marker slots; clearMarkers frees them with id -1.
        markerXs = new int[8];
        markerYs = new int[8];
        markerIds = new int[8];
        // trackRange's 32 target slots.
        targetXs = new int[32];
        targetYs = new int[32];
        targetIds = new int[32];
        weaponCooldowns = new int[10];
        // The last eight values of pushHistory, and the message ids that pushMessage puts at 1 to 10.
        eventHistory = new int[8];
        messageIds = new int[11];
        powerupCount = 0;
        // Throws start 12 pixels above the thrower's feet.
        groundOffset = toFixed(-12);
        // drawAim shows the energy as a percentage of this full charge, in five pips.
        maxEnergy = 100;
        // No level timer runs, so between actions drawTimerBar shows an empty bar (and no buzz).
        timerMode = -1;
        introDelay = 1;
        liftNextText = false;
        saveEnabled = true;
        loadEnabled = true;
        // The unit slots (32) of clearUnit. Their positions (posX, posY) run to 48: units 0-31,
        // then the 16 marker positions of placeMarker.
        // -128 is a free slot and -1 a live unit (a blast pushes only those: explodeAt).
        unitState = new int[32];
        // The group each unit belongs to.
        unitGroup = new byte[32];
        unitSlot = new int[32];
        // A group's members are linked from its head through unitNext (-1 ends the list), and
        // back through unitPrev; the member after the player is the one carried along.
        unitNext = new int[32];
        unitPrev = new int[32];
        unitKind = new int[32];
        unitCounter = new int[32];
        unitFlags = new int[32];
        // setUnitFlag stamps the time of each flag change: the start of a unit's animation, of
        // its throw (flag 32) and of its death (flag 8).
        unitFlagTime = new int[32];
        unitAction = new int[32];
        unitDelay = new int[32];
        unitValue = new int[32];
        // A unit's facing, 0-511, and the per-frame step along it that setUnitState derives.
        unitAngle = new int[32];
        unitStepX = new int[32];
        unitStepY = new int[32];
        // The time of the last turn, and of the last step beside a blocked tile.
        turnTime = new int[32];
        edgeTime = new int[32];
        // A struck unit is pushed from its place to the end point while it dies.
        knockStartX = new int[32];
        knockStartY = new int[32];
        knockEndX = new int[32];
        knockEndY = new int[32];
        shakeOffset = new int[32];
        turnCounter = new int[32];
        knockbackFrames = new int[32];
        // The group slots (32). The state is also the update mode: 0 the player, 1 off the map,
        // 2-6 the behaviours.
        groupState = new byte[32];
        groupType = new byte[32];
        groupHead = new byte[32];
        groupSize = new byte[32];
        groupTail = new int[32];
        // The group's place, kept from its leader while on the map and used to place it again.
        groupX = new int[32];
        groupY = new int[32];
        groupOriginX = new int[32];
        groupOriginY = new int[32];
        groupFlags = new int[32];
        groupFlagTime = new int[32];
        // The group's heading: set at creation, then taken from its leader each frame.
        groupHeading = new int[32];
        unitDistances = new int[32];
        cellState = new int[32];
        cellX = new int[32];
        cellY = new int[32];
    }

    /**
     * Dispatches on the exact module string. A name that matches none of the three does nothing,
     * and a null name throws.
     */
    public static void resetByKey(String module) {
        if (module.equals("la")) {
            resetLanguageIndex();
            return;
        }
        if (module.equals("gd")) {
            initGdModule();
            return;
        }
        if (module.equals("swcwgf")) {
            resetSettings();
        }
    }

    /**
     * Returns the value from that module's writer, or 0 for an unknown module name, so callers
     * cannot tell an unknown module from a module that wrote nothing.
     */
    public static int writeByKey(String module, byte[] data, int offset) {
        if (module.equals("la")) {
            return writeLanguageIndex(data, offset);
        }
        if (module.equals("gd")) {
            return saveProgress(data, offset);
        }
        if (module.equals("swcwgf")) {
            return saveStateBlock(data, offset);
        }
        return 0;
    }

    /**
     * Mirrors writeByKey. An unknown module name returns 0 and leaves the array untouched.
     */
    public static int readByKey(String module, byte[] data, int offset) {
        if (module.equals("la")) {
            return readLanguageIndex(data, offset);
        }
        if (module.equals("gd")) {
            return loadProgress(data, offset);
        }
        if (module.equals("swcwgf")) {
            return readStateBlock(data, offset);
        }
        return 0;
    }

    /**
     * The level, HUD, input, entity and camera state is reset before the flags below are set.
     * Those flags then override anything the resets leave behind.
     */
    public final void initGameState() {
        selectedMission = -1;
        newGame = true;
        selectedUnit = -1;
        demoMode = false;
        tutorialOn = true;
        introDelay = 200;
        resetLevelData();
        invalidateHud();
        clearHeldActions();
        clearHeldKeys();
        resetEntities();
        resetCamera();
        levelLoaded = false;
        playerHealth = 100;
        promptAccepted = false;
        splashShown = false;
        levelEnded = false;
        // A fresh score array is made on every new game, so earlier team scores are dropped rather
        // than cleared in place.
        teamScores = new int[4];
    }

    // The per-level counters that startLevel also zeroes, so a new game carries none over.
    public static final void resetLevelData() {
        levelTime = 0;
        levelScore = 0;
    }

    public final MIDlet getMidlet() {
        return this;
    }

    /**
     * destroyApp runs before notifyDestroyed, as the MIDlet lifecycle expects. The static instance
     * must already be set by initApp.
     */
    public static final void quitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * This must run before any drawing or quitting, because both use the static instance and
     * display.
     */
    public static final void initApp(GameMidlet game) {
        instance = game;
        display = Display.getDisplay(instance.getMidlet());
        canvas = new GameScreen();
    }

    /**
     * Flips between a 2048-byte buffer and none. It then records the time so that drawStatus shows
     * the result for the next 2.5 seconds, and requests a repaint.
     */
    public static final void toggleBuffer() {
        if (buffer == null) {
            buffer = new byte[2048];
        } else {
            buffer = null;
        }
        toggleTime = getGameTime();
        markDirty(true);
    }

    /**
     * clipStack holds 2 base entries followed by 6 ints per pushed clip. A depth below 6 means no
     * clip is pushed, so the full 240x320 screen is returned.
     */
    public static final long getViewport() {
        int top;
        if ((top = clipDepth) < 6) {
            return packRect(0, 0, 240, 320);
        }
        // These are the x and y at the start of the top frame, plus the width and height at its
        // end. The saved scroll values in between are skipped.
        return packRect(clipStack[top - 6], clipStack[top - 5],
                        clipStack[top - 2], clipStack[top - 1]);
    }

    public static final void pushViewport(long rect) {
        pushViewport(rect, 0, 0);
    }

    /**
     * The rectangle is stored in scroll space. Subtracting the current scroll makes it relative
     * before (tx, ty) is added. Only the rectangle's own x and y are added to the scroll, not the
     * offset.
     */
    public static final void pushViewport(long rect, int tx, int ty) {
        int h = (int) rect        & 0xFFFF;
        int w = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - scrollY;
        int x = ((int) (rect >> 48) & 0xFFFF) - scrollX;
        // For each 16-bit field, & 0xFFFF drops any sign carried from the higher bits, so every
        // field reads back in the range 0 to 65535.
        pushClipState(x + tx, y + ty, w, h, x, y);
    }

    public static final void pushViewport(int x, int y, int width, int height) {
        pushClipState(x, y, width, height, x, y);
    }

    /**
     * This must pair with an earlier push. It undoes that push in reverse: it skips the stored
     * width and height, then reads the scroll, y and x. The enclosing frame's size sits just
     * below, and is read without being removed.
     */
    public static final void popViewport() {
        clipDepth -= 2;
        int sy = clipStack[--clipDepth];
        int sx = clipStack[--clipDepth];
        int y  = clipStack[--clipDepth];
        int x  = clipStack[--clipDepth];
        // After a pop, the previous width and height are read from the two slots below the new
        // top. With only the base entries left, these slots give the 240x320 stored by resetClipStack.
        screenHeight = clipStack[clipDepth - 1];
        screenWidth  = clipStack[clipDepth - 2];
        graphics.translate(-x, -y);
        // This resets the clip to the restored area, rather than intersecting with it as
        // pushClipState does. Without the reset, a nested clip would stay narrowed after the pop.
        setClip(graphics, 0, 0, screenWidth, screenHeight);
        scrollX -= sx;
        scrollY -= sy;
    }

    public static final void drawPanel(int rgb) {
        setColor(graphics, rgb);
        fillRectSafe(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns 0 for null text and draws nothing. The anchor bits follow the MIDP Graphics
     * constants: 0x08 RIGHT, 0x01 HCENTER, 0x20 BOTTOM, 0x02 VCENTER, 0x40 BASELINE. Right takes
     * precedence over center, and bottom over vcenter over baseline.
     */
    public static final int drawText(int font, String s, int anchor) {
        if (s == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 0x08) != 0) {
            x += screenWidth;
        } else if ((anchor & 0x01) != 0) {
            x += screenWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += screenHeight;
        } else if ((anchor & 0x02) != 0) {
            y += screenHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            y += getFontAscent(font);
        }
        // This one-shot flag lifts only the next text drawn by 3 pixels, then clears itself.
        if (liftNextText) {
            y -= 3;
            liftNextText = false;
        }
        return drawTextWidth(font, s, x, y, anchor);
    }

    /**
     * Layout: x in bits 48-63, y in bits 32-47, width in bits 16-31, height in bits 0-15. Each
     * value must fit in 16 bits. For example, packRect(10, 20, 100, 50) gives
     * 0x000A_0014_0064_0032.
     */
    public static final long packRect(int x, int y, int width, int height) {
        return ((long) x      << 48)
             | ((long) y      << 32)
             | (width  << 16)
             | height;
    }

    public static final int unpackX(long r)      { return (int) (r >> 48) & 0xFFFF; }
    public static final int unpackY(long r)      { return (int) (r >> 32) & 0xFFFF; }
    public static final int unpackWidth(long r)  { return (int) (r >> 16) & 0xFFFF; }
    public static final int unpackHeight(long r) { return (int)  r        & 0xFFFF; }

    /**
     * The clip stack and scroll are rebuilt on every paint, so a push left unpopped in an earlier
     * frame cannot carry over.
     */
    public static void paint(Graphics g) {
        graphics = g;
        // The slide, story, credits and message painters draw through screenGraphics.
        screenGraphics = g;
        resetClipStack();
        if (!isFullRedraw()) {
            return;
        }
        setColor(graphics, 0x000000);
        fillRectSafe(graphics, 0, 0, 240, 320);
    }

    // Shows a short diagnostic screen for 2.5 seconds after the buffer was toggled.
    public static void drawStatus() {
        // Here toggleTime is the time of the last toggle, and 0 means nothing to show. When the
        // 2500 ms window has passed, it is cleared so the check stops.
        if (toggleTime > 0) {
            if (toggleTime >= getGameTime() - 2500) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                // Anchor 17 is HCENTER | TOP, which centers the text at x = 120 on the 240-wide
                // screen.
                graphics.drawString(new StringBuffer().append("TST ").append(buffer != null).toString(), 120, 160, 17);
                markDirty(true);
            } else {
                toggleTime = 0;
            }
        }
        // The Graphics object is only valid during paint. It is dropped here, so any drawing
        // outside paint must come after a new paint has set it again.
        graphics = null;
        screenGraphics = null;
    }

    /**
     * Pushes 6 ints per call. Counting the 2 base entries, the 72-slot stack allows at most 11
     * nested pushes. The new clip is intersected with the enclosing one.
     */
    private static final void pushClipState(int x, int y, int width, int height, int sx, int sy) {
        clipStack[clipDepth++] = x;
        clipStack[clipDepth++] = y;
        clipStack[clipDepth++] = sx;
        clipStack[clipDepth++] = sy;
        screenWidth = width;
        screenHeight = height;
        clipStack[clipDepth++] = width;
        clipStack[clipDepth++] = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        scrollX += sx;
        scrollY += sy;
    }

    /**
     * This puts the full 240x320 screen at the bottom of the stack, so that popViewport can restore
     * the outermost size from these two slots.
     */
    private static final void resetClipStack() {
        clipDepth = 0;
        scrollX = 0;
        scrollY = 0;
        clipStack[clipDepth++] = 240;
        screenWidth = 240;
        clipStack[clipDepth++] = 320;
        screenHeight = 320;
    }

    /**
     * The command is queued only when channel 1 allows this id.
     */
    public static final void queueSound(int id, int volume, int startMs) {
        if (!canPlay(1, id)) {
            return;
        }
        pushCommand(2, id, volume, startMs);
    }

    /**
     * Uses 63, the largest 6-bit value, as the arg1 for an event.
     */
    public static final void queueStopChannel1(int value) {
        pushCommand(5, 63, 0, value);
    }

    /**
     * Stops the players at once, then queues the flush command, so the queue is emptied after the
     * players stop.
     */
    public static final void stopAllSounds() {
        stopAllPlayers();
        queueStopAll();
    }

    /**
     * Uses the same 63 arg1 as queueStopChannel1, but with opcode 7 and no value.
     */
    public static final void queueStopAll() {
        pushCommand(7, 63, 0, 0);
    }

    public static final int getChannel1State() {
        return channelState[1];
    }

    public static final void setChannel1State(int value) {
        setChannel(value, 1);
    }

    public static final boolean isOnChannel1(int slot) {
        // The slot must be filled, or this throws. Channel 1 means selected, 2 means locked and 0
        // means idle.
        return soundEntries[slot].getChannel() == 1;
    }

    public static final boolean isOnChannel2(int slot) {
        return soundEntries[slot].getChannel() == 2;
    }

    public static final boolean isOnChannel0(int slot) {
        return soundEntries[slot].getChannel() == 0;
    }

    public static final void setFlag(boolean value) {
        setChannelOn(value, 1);
    }

    /**
     * True when any of channels 0, 1 or 2 is on.
     */
    public static final boolean isAnyChannelOn() {
        if (isChannel1On() || isChannel2On() || isChannel0On()) {
            return true;
        }
        return false;
    }

    public static final boolean isChannel1On() {
        return isChannelOn(1);
    }

    public static final boolean isChannel2On() {
        return isChannelOn(2);
    }

    public static final boolean isChannel0On() {
        return isChannelOn(0);
    }

    /**
     * This is a fixed 16-entry queue. Once it is full, further commands are dropped without any
     * error.
     */
    private static final void pushCode(int code) {
        if (commandCount < commandQueue.length) {
            commandQueue[commandCount++] = code;
        }
    }

    private static final void pushCommand(int opcode, int arg1, int arg2, int arg3) {
        pushCode(packCommand(opcode, arg1, arg2, arg3));
    }

    // Packs a command as opcode in bits 28-31, arg1 from bit 22, arg2 from bit 15 and arg3 in the low bits.
    private static final int packCommand(int opcode, int arg1, int arg2, int arg3) {
        int v = opcode << 28;
        v |= arg1 << 22;
        v |= arg2 << 15;
        v |= arg3;
        return v;
    }

    private static int internalValue;
    public static final int[] intTable = new int[129];
    public static int[] intArray;
    public static String textValue;
    public static int status;
    public static int phase;
    public static byte[][] byteBlocks;
    public static int level;
    public static int originX;
    public static int originY;
    public static int depth;
    public static int cursor;
    public static int limit;
    public static int step;
    public static int total;
    public static int marker;
    public static boolean enabled;
    public static int timer;
    public static boolean active;
    public static int interval;
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;
    public static int rangeStart;
    public static int rangeEnd;

    // command word: kind (bits 28-31), sound id (bits 22-27), two arguments (bits 15-21 and 0-14)
    private static final void clearCommands(int count, int type, int id) {
        // Zeroes every queued command in slots 0..count-1 that matches both filters; -1 for type
        // or id matches anything. Zeroed slots are compacted away later by updateSound().
        for (int i = 0; i < count; i++) {
            // The kind is read with a signed shift, so a word with bit 31 set yields a negative
            // kind and matches no positive type. Kinds used here stay below 8.
            if ((type == -1 || ((commandQueue[i]
                    & 0xf0000000) >> 28) == type)
                    && (id == -1 || ((commandQueue[i] & 0xfc00000) >> 22) == id)) {
                commandQueue[i] = 0;
            }
        }
    }

    private static final void pruneCommands() {
        int count = commandCount;
        // Walks newest to oldest so a later stop or stop-all cancels only the commands queued
        // before it. Example: queue [play 3, stop 3] zeroes the play at slot 0 before
        // executeCommands runs.
        for (int i = count - 1; i >= 0; i--) {
            int kind = (commandQueue[i] & 0xf0000000) >> 28;
            int id;
            // Id 63 is the all-ones value of the 6-bit id field and acts as "any sound"; it
            // becomes -1 so clearCommands matches every id.
            if ((id = ((commandQueue[i] & 0xfc00000) >> 22)) == 63)
                id = -1;
            System.out.println(" (_soundCommands[i] & COMMAND_MASK_CMD) >> COMMAND_SHIFT_CMD = " + kind);
            switch (kind) {
                case 1: case 2: case 3: clearCommands(i, kind, id); break;
                // A channel stop (kinds 4-6) also zeroes every earlier play of its channel (kind
                // - 3) regardless of id, then earlier stops of the same id.
                case 4: case 5: case 6: clearCommands(i, kind - 3, -1);
                        clearCommands(i, kind, id); break;
                // Kind 7 (stop everything) zeroes every earlier command of any kind.
                case 7: clearCommands(i, -1, -1); break;
                default: break;
            }
        }
    }

    /**
     * Runs the surviving commands oldest first. A play that cannot start yet keeps its word and is
     * retried next updateSound(); stops and stop-all are always consumed.
     */
    private static final void executeCommands() {
        int count = commandCount;
        for (int i = 0; i < count; i++) {
            System.out.println(" (_soundCommands[i] & COMMAND_MASK_CMD) >> COMMAND_SHIFT_CMD = "
                            + ((commandQueue[i] & 0xf0000000) >> 28));
            switch ((commandQueue[i] & 0xf0000000) >> 28) {
                case 1: case 2: case 3:
                    // tryPlay returns false when the command should be kept and retried, for
                    // example while paused with a looping sound.
                    if (tryPlay(commandQueue[i])) commandQueue[i] = 0;
                    break;
                case 4: case 5: case 6:
                    stopCommand(commandQueue[i]);
                    commandQueue[i] = 0;
                    break;
                case 7:
                    stopAllPlayers();
                    commandQueue[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame sound step. It first resolves the queue, then compacts it, then restarts finished
     * looping sounds, and finally clears the per-frame dirty flags.
     */
    public static final void updateSound() {
        if (commandCount != 0) {
            pruneCommands();
            executeCommands();
            // Compaction: zeroed slots are removed by shifting the tail left, and commandCount is
            // rebuilt as the number of non-zero words kept. Example: [A,0,B] with count 3 becomes
            // [A,B,0] with commandCount 2.
            int count = commandCount;
            commandCount = 0;
            for (int i = 0; i < count; i++) {
                if (commandQueue[i] == 0) {
                    for (int j = i + 1; j < count; j++)
                        commandQueue[j - 1] = commandQueue[j];
                    commandQueue[count - 1] = 0;
                    count--;
                    // The slot index steps back so that the word just shifted into slot i is
                    // examined as well.
                    i--;
                } else {
                    commandCount++;
                }
            }
        }
        for (int i = 0; i < 1; i++) {
            Animation player = soundPlayers[i];
            if (player != null && player.sound != null) {
                // A looping sound whose player has finished is restarted after more than 1000
                // time-base units. loopWaitStart holds the moment the wait began and is reset after
                // the restart.
                if (player.isFinished() && player.sound.isLooping()) {
                    if (loopWaitStart == 0) loopWaitStart = getGameTime();
                    if (getGameTime() - loopWaitStart > 1000) {
                        int channel = player.sound.getChannel();
                        int soundId = player.sound.getId();
                        int volume = player.volume;
                        // The restart is a stop of kind 4+channel followed by a play of kind
                        // 1+channel, carrying the player's current volume.
                        stopCommand(packCommand(4 + channel, soundId, 0, 0));
                        tryPlay(packCommand(1 + channel, soundId, volume, 0));
                        loopWaitStart = 0;
                    }
                }
            }
            Animation slotPlayer = soundPlayers[i];
            if (slotPlayer != null) slotPlayer.isActive(true);
        }
        for (int i = 0; i < 3; i++)
            channelDirty[i] = false;
    }

    private static final boolean isChannelOn(int channel) {
        return channelEnabled[channel];
    }

    private static final void stopAllPlayers() {
        for (int i = 0; i < 1; i++) {
            if (soundPlayers[i] != null && soundPlayers[i].isActive(true)) {
                soundPlayers[i].stop();
            }
        }
        channelSound[1] = -1;
        channelSound[2] = -1;
    }

    /**
     * Tries to start or re-volume the sound in a play command. True means the command is done and
     * its slot may be cleared; false means keep it queued. Field layout: id bits 22-27, the volume
     * bits 15-21, position bits 0-14.
     */
    private static final boolean tryPlay(int cmd) {
        int id = (cmd & 0xfc00000) >> 22;
        int volume = (cmd & 0x3f8000) >> 15;
        int position = (cmd & 0x7fff) >> 0;
        int kind = ((cmd & 0xf0000000) >> 28);
        // Play kinds 1..3 map to channels 0..2.
        int channel = kind - 1;
        // A play for an id with no loaded entry is dropped, not retried.
        if (soundEntries[id] == null) return true;
        if (kind == 1) {
            // Channel-0 plays made while paused are discarded rather than kept.
            if (audioPaused) return true;
        } else {
            // The sound already owns channel 1 or 2: while it plays only its volume changes and
            // nothing restarts; once it has ended it is played again below.
            if (id == channelSound[1] || id == channelSound[2]) {
                if (audioPaused) return false;
                Animation player;
                if ((player = findPlayerFor(id)) != null) {
                    player.setVolume(volume);
                    return true;
                }
            }
            for (int i = 0; i < 1; i++) {
                Animation player = soundPlayers[i];
                if (player != null
                        && player.isActive(true)
                        && player.sound.getId() == id) {
                    findPlayerFor(id).setVolume(volume);
                    channelSound[channel] = id;
                    return true;
                }
            }
        }
        // A channel that is paused, disabled or in state 0 drops one-shot sounds but keeps looping
        // ones queued so they start once the channel is active.
        if (audioPaused || !isChannelActive(channel)) {
            if (!soundEntries[id].isLooping()) return true;
            return false;
        }
        // On channels 1 and 2, the current sound keeps playing if its priority is higher than the
        // new one's; one that has ended holds nothing.
        if (channel != 0) {
            if (channelSound[channel] != -1) {
                Animation player;
                player = findPlayerFor(channelSound[channel]);
                if (player != null && player.getPriority() > soundEntries[id].getPriority()) return true;
            }
        }
        Animation free = null;
        // A player that is idle and already holds this sound is replayed directly. Otherwise the
        // first idle player becomes the candidate; failing that, evictPlayer may evict one that
        // is busy.
        for (int i = 0; i < 1; i++) {
            Animation player = soundPlayers[i];
            if (player != null && !player.isActive(true)) {
                Sprite current = player.sound;
                if (current == soundEntries[id]) {
                    if (player.play(position, volume)) {
                        if (channel != 0) channelSound[channel] = id;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    free = player;
                }
            }
        }
        if (free == null) free = evictPlayer(id);
        if (free != null) {
            free.setSound(soundEntries[id]);
            if (free.play(position, volume)) {
                if (channel != 0)
                    channelSound[channel] = id;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stops playing players on channel kind-4 whose id matches, with 63 matching any. It also
     * clears the channel's owner for channels 1 and 2.
     */
    private static final void stopCommand(int cmd) {
        int id = (cmd & 0xfc00000) >> 22;
        int kind = ((cmd & 0xf0000000) >> 28);
        int channel = kind - 4;
        for (int i = 0; i < 1; i++) {
            Animation player = soundPlayers[i];
            if (player != null && player.isActive(true)
                    && player.sound.getChannel() == channel
                    && (id == 63 || player.sound.getId() == id)) {
                player.stop();
            }
        }
        if (channel != 0) channelSound[channel] = -1;
    }

    private static boolean canPlay(int channel, int index) {
        if (soundEntries[index] == null) return false;
        if ((channel == 1) && isOnChannel1(index)) return true;
        if ((channel == 2) && isOnChannel2(index)) return true;
        if ((channel == 0) && isOnChannel0(index)) return true;
        return false;
    }

    /**
     * Picks a busy player to evict for sound id: the lowest-priority one allowed by the channel
     * rules. Channel-0 victims may tie with the target's priority; a non-channel-0 victim must be
     * strictly lower than a channel-0 target.
     */
    private static final Animation evictPlayer(int id) {
        Sprite target;
        int targetPriority = (target = soundEntries[id]).getPriority();
        int targetChannel = target.getChannel();
        int best = -1;
        int bestPriority = Integer.MAX_VALUE;
        for (int i = 0; i < 1; i++) {
            if (soundPlayers[i] != null && soundPlayers[i].isActive(true)) {
                int priority = soundPlayers[i].getPriority();
                int playerChannel;
                if (((playerChannel = soundPlayers[i].sound.getChannel()) == 0
                        && priority <= targetPriority && priority <= bestPriority)
                        || (playerChannel != 0 && targetChannel == 0 && priority < targetPriority && priority < bestPriority)
                        || (playerChannel != 0 && targetChannel != 0 && priority <= targetPriority && priority < bestPriority)) {
                    best = i;
                    bestPriority = priority;
                }
            }
        }
        if (best != -1) {
            boolean looping = soundPlayers[best].sound.isLooping();
            int soundId = soundPlayers[best].sound.getId();
            int channel = soundPlayers[best].sound.getChannel();
            int volume = soundPlayers[best].volume;
            stopCommand(packCommand(4 + channel, soundId, 0, 0));
            // An evicted looping sound from another channel is queued again to restart, unless the
            // queue already holds a stop-all, a stop for that channel, or a play of that same
            // sound.
            if (looping && channel != targetChannel) {
                boolean requeue = true;
                for (int i = 0; i < commandCount; i++) {
                    int cmdKind = (commandQueue[i] & 0xf0000000) >> 28;
                    int cmdId = (commandQueue[i] & 0xfc00000) >> 22;
                    if (cmdKind == 7
                            || (cmdKind == 4 + channel && (cmdId == 63 || cmdId == soundId))
                            || (cmdKind == 1 + channel && cmdId == soundId)) {
                        requeue = false;
                        break;
                    }
                }
                if (requeue) pushCommand(1 + channel, soundId, volume, 0);
            }
            return soundPlayers[best];
        } else {
            return null;
        }
    }

    /**
     * Sets a channel's volume state. Moving between 0 and non-zero turns the channel off or on; a
     * change between two non-zero levels only marks it dirty for this frame.
     */
    private static final void setChannel(int state, int channel) {
        if (channelState[channel] == state) return;
        int old = channelState[channel];
        if (state == 0 && old != 0) {
            setChannelOn(false, channel);
            channelState[channel] = state;
        } else if (state != 0 && old == 0) {
            channelSavedState[channel] = state;
            setChannelOn(true, channel);
        } else {
            channelDirty[channel] = true;
            channelState[channel] = state;
        }
    }

    public static Animation createPlayer() {
        return new Animation();
    }

    public static void initSounds() { loadSounds(); }

    /**
     * Reads the sound directory once. Layout: 3 skipped bytes, a count byte, then per sound an
     * exists flag and, if set, 6 attribute bytes plus an int length and data unless it is an
     * alias. offset follows the absolute byte position so later reads can seek.
     */
    public static final void loadSounds() {
        if (!resourcesLoaded) {
            InputStream is = null;
            DataInputStream dis = null;
            Object baos = null;
            try {
                is = instance.getClass().getResourceAsStream(
                        normalizePath("/audio"));
                dis = new DataInputStream(is);
                // The 3 skipped header bytes plus the count byte give the starting offset of 4.
                dis.skipBytes(3);
                int soundCount = dis.readUnsignedByte();
                int offset = 4;
                for (int i = 0; i < soundCount; i++) {
                    offset++;
                    boolean exists = dis.readBoolean();
                    if (exists) {
                        boolean loop = dis.readBoolean();
                        int priority = dis.readUnsignedByte();
                        int channel = dis.readUnsignedByte();
                        int volume = dis.readUnsignedByte();
                        boolean repeat = dis.readBoolean();
                        byte alias = dis.readByte();
                        offset += 6;
                        // alias -1 means the sound owns its data; otherwise it shares the parent's
                        // data offset. The parent has to appear earlier in the file, or the lookup
                        // finds no entry.
                        int parentIndex = alias;
                        if (parentIndex == -1) parentIndex = i;
                        int dataOffset = offset;
                        if (parentIndex != i) {
                            dataOffset = soundEntries[parentIndex].getOffset();
                        }
                        soundEntries[i] = createEntry(i, priority, channel,
                                volume, loop, repeat, parentIndex, dataOffset);
                        if (alias == -1) {
                            int dataLength = dis.readInt();
                            dis.skipBytes(dataLength);
                            offset += 4 + dataLength;
                        }
                    }
                }
                dis.close();
                for (int i = 0; i < 1; i++) {
                    soundPlayers[i] = createPlayer();
                }
            } catch (Exception e) {
            }
            // Set even after a failed read, so loading is never attempted twice.
            resourcesLoaded = true;
        }
    }

    public static Sprite createEntry(int id, int priority, int channel, int volume, boolean loop, boolean repeat,
            int parentIndex, int offset) {
        return new Sprite(id, priority, channel, volume, loop, repeat, parentIndex, offset);
    }

    public static boolean isAnyPlaying() {
        for (int i = 0; i < 1; i++) {
            if (soundPlayers[i] != null && soundPlayers[i].isActive(true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts sound pages needed by the current loadCommand mask. Unneeded pages drop their cached
     * data and any player holding that sound is released.
     */
    public static final int countActivePages() {
        int count = 0;
        for (int i = 0; i < 20; i++) {
            boolean used = isPageUsed(i);
            if (used) count++;
            if (!used) {
                objectPool[i] = null;
                for (int j = 0; j < 1; j++) {
                    Animation player = soundPlayers[j];
                    if (player != null && player.sound != null
                            && player.sound.getId() == i) {
                        player.release();
                        player.sound = null;
                        System.gc();
                    }
                }
            }
        }
        return count;
    }

    public static final void openSoundStream() {
        if (input == null) {
            input = new DataInputStream(instance.getClass()
                    .getResourceAsStream(normalizePath("/audio")));
            streamOffset = (loadCursor = 0);
        }
    }

    /**
     * The stream only moves forward; streamOffset holds the current absolute position. Sprites must
     * therefore be read in increasing offset order.
     */
    private static final byte[] readSoundData(Sprite sprite) {
        try {
            input.skipBytes(sprite.getOffset() - streamOffset);
            int length;
            byte[] data = new byte[length = input.readInt()];
            readBytesInto(input, data, 0, length);
            streamOffset = sprite.getOffset() + 4 + length;
            return data;
        } catch (Exception e) {
        }
        return null;
    }

    public static final Object getSoundData(int index) {
        return readSoundData(soundEntries[index]);
    }

    /**
     * True when a later entry aliases index and has no data yet, so the data read for index must
     * also be handed to it.
     */
    private static final boolean hasUnloadedAlias(int index) {
        for (int i = index + 1; i < 20; i++) {
            if (matchesPage(index, i)) return true;
        }
        return false;
    }

    private static final boolean matchesPage(int index, int i) {
        if (objectPool[i] == null) {
            if (soundEntries[i] != null
                    && soundEntries[i].getParentIndex() == index) return true;
        }
        return false;
    }

    private static void setPageObject(int index, Object obj) {
        objectPool[index] = obj;
    }

    /**
     * Loads at most one sound page per call; loadCursor is the page cursor from 0 to 20. Returns
     * true once all 20 are done and the stream is closed.
     */
    public static final boolean loadStep() {
        if (loadCursor < 20) {
            boolean used = isPageUsed(loadCursor);
            boolean needsLoad = objectPool[loadCursor] == null && used;
            boolean aliasWaiting = hasUnloadedAlias(loadCursor);
            if (needsLoad || aliasWaiting) {
                Object obj;
                if (needsLoad || (aliasWaiting && objectPool[loadCursor] == null)) {
                    obj = getSoundData(loadCursor);
                } else {
                    obj = objectPool[loadCursor];
                }
                if (needsLoad) setPageObject(loadCursor, obj);
                if (aliasWaiting) {
                    for (int i = loadCursor + 1; i < 20; i++) {
                        if (matchesPage(loadCursor, i)) setPageObject(
                                i, obj);
                    }
                }
            }
            if (used) loadStats[1]++;
            loadCursor++;
        }
        if (loadCursor == 20) {
            closeSoundStream();
            return true;
        }
        return false;
    }

    public static final void pauseAudio() {
        audioPaused = true;
        for (int i = 0; i < 1; i++) {
            if (soundPlayers[i] != null) soundPlayers[i].pause(true);
        }
    }

    public static final void resumeAudio() {
        audioPaused = false;
        for (int i = 0; i < 1; i++) {
            if (soundPlayers[i] != null) soundPlayers[i].resume();
        }
    }

    /**
     * Restarts a channel's current sound: it queues a stop of any id on that channel and, for a
     * looping sound, a fresh play at the player's volume.
     */
    public static final void stopChannel(int channel) {
        if (channel != 1 && channel != 2) return;

        int id;
        if ((id = channelSound[channel]) == -1) return;
        Sprite sprite;
        if ((sprite = soundEntries[id]) == null) return;

        Animation player;
        if ((player = findPlayerFor(id)) == null) return;
        int volume = player.volume;
        pushCommand(4 + channel, 63, 0, 0);
        if (sprite.isLooping()) pushCommand(1 + channel, id, volume, 0);
    }

    private static boolean isPageUsed(int index) {
        if (soundEntries[index] != null
                && (getTableValue(7, index, 0) & loadCommand) != 0) return true;
        return false;
    }

    public static void closeSoundStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
    }

    private static final Animation findPlayerFor(int id) {
        for (int i = 0; i < 1; i++) {
            Animation player = soundPlayers[i];
            if (player != null && player.sound != null && player.sound.getId() == id
                    && player.isActive(true)) {
                return player;
            }
        }
        return null;
    }

    private static final void setChannelOn(boolean on, int channel) {
        boolean isOn = isChannelOn(channel);
        if (on != isOn) {
            channelEnabled[channel] = on;
            if (on) {
                if (channelSavedState[channel] != 0)
                    channelState[channel] = channelSavedState[channel];
                else
                    channelState[channel] = 1;
                if (channel != 0) {
                    for (int i = 0; i < 1; i++) {
                        if (soundPlayers[i] != null && soundPlayers[i].sound != null
                                && soundPlayers[i].sound.getChannel() == channel) {
                            soundPlayers[i].resume();
                            channelDirty[channel] = true;
                        }
                    }
                }
            } else {
                channelSavedState[channel] = channelState[channel];
                channelState[channel] = 0;
                if (channel == 0) {
                    pushCommand(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 1; i++) {
                        if (soundPlayers[i] != null && soundPlayers[i].sound != null
                                && soundPlayers[i].sound.getChannel() == channel) {
                            soundPlayers[i].pause(false);
                            channelDirty[channel] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isChannelActive(int channel) {
        if (!channelEnabled[channel] || channelState[channel] == 0)
            return false;
        return true;
    }

    public static final String getString(int index) {
        if (index < 0) {
            return null;
        }
        return strings[index];
    }

    public static final String getStringById(int id) {
        // Ids from 63 upward come from getLocalizedString; lower ids map to strings[44+id].
        if (id >= 63) {
            return getLocalizedString(1 + id - 63);
        }
        return strings[44 + id];
    }

    /**
     * Builds the string offset table. Layout: 3 header bytes and a 2-byte count, then per entry an
     * index, a length and that many bytes. The recorded offset points at the length field. Offset
     * 0 marks a string as absent.
     */
    public static final void readStringIndex() {
        try {
            DataInputStream dis = new DataInputStream(
                    instance.getClass().getResourceAsStream(
                            "/swcw" + getLanguageCode()));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int offset = 5;
            int count = dis.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int index = dis.readUnsignedShort();
                offset += 2;
                stringOffsets[index] = offset;
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                offset += 2 + length;
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Frees strings not selected by loadCommand and counts the selected ones still to load.
     */
    public static final int countStringsToLoad() {
        int count = 0;
        for (int i = 0; i < 385; i++) {
            if ((getTableValue(5, i, 0) & loadCommand) != 0) {
                if (strings[i] == null && stringOffsets[i] != 0) count++;
            } else {
                strings[i] = null;
            }
        }
        return count;
    }

    public static final void openStringStream() {
        if (input == null) {
            input = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/swcw" + getLanguageCode()));
            streamOffset = 0;
            // Starting at -1 lets advanceResourceIndex step onto the first selected index.
            loadCursor = -1;
            advanceResourceIndex();
        }
    }

    public static final boolean loadStringStep() {
        boolean loadedOne = false;
        // Loads one missing string per call and skips over any already loaded. Returns true once
        // the cursor reaches 385 and the stream is closed.
        while (loadCursor < 385 && !loadedOne) {
            try {
                input.skipBytes(stringOffsets[loadCursor] - streamOffset);
                int length = input.readUnsignedShort();
                if (strings[loadCursor] == null) {
                    strings[loadCursor] = input.readUTF();
                    loadStats[1]++;
                    loadedOne = true;
                } else {
                    input.skipBytes(length);
                }
                // The absolute position is set to just past this entry's length field and bytes,
                // ready for the next relative skip.
                streamOffset = stringOffsets[loadCursor] + 2 + length;
                advanceResourceIndex();
            } catch (Exception e) {
                // A failed read ends the load; the strings not read stay null.
                loadCursor = 385;
            }
        }
        if (loadCursor == 385) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
            return true;
        }
        return false;
    }

    /**
     * Toggles the text-fit report. A second call clears it. Otherwise it loads every string with
     * an all-bits mask, checks each layout from the check file, then restores the mask and
     * reloads, so the strings match loadCommand again.
     */
    public static final void buildCheckReport() {
        if (checkReport != null) {
            checkReport = null;
            markDirty(true);
            return;
        }
        int savedMask = loadCommand;
        loadCommand = 0xffffffff;
        countStringsToLoad();
        openStringStream();
        while (!loadStringStep()) {
        }
        StringBuffer report = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        try {
            DataInputStream dis = new DataInputStream(
                    instance.getClass().getResourceAsStream(
                            normalizePath("/$check")));
            short stringId = dis.readShort();
            // The check file is a list of records ended by string id -1. Each page record holds
            // align, width and font, plus one extra byte when align is not 0.
            while (stringId != -1) {
                byte pageCount = dis.readByte();
                sb.setLength(0);
                for (int page = 0; page < pageCount; page++) {
                    byte align = dis.readByte();
                    int wordWrapWidth = dis.readUnsignedByte();
                    byte font = dis.readByte();
                    boolean wrap = (align != 0);
                    boolean splitByNewLine = (align == 2);
                    if (align != 0) {
                        dis.readByte();
                    }
                    String str = getString(stringId);
                    if (str != null) {
                        int maxUsedLines = checkLineFit(str,
                                font, font, wordWrapWidth, wrap,
                                splitByNewLine);
                        if (maxUsedLines != 0) {
                            if (sb.length() != 0) {
                                sb.append(",");
                            }
                            sb.append(page);
                            sb.append(":");
                            sb.append(maxUsedLines);
                        }
                    }
                }
                if (sb.length() != 0) {
                    if (report.length() != 0) {
                        report.append("; ");
                    }
                    report.append(stringId);
                    report.append("=");
                    report.append(sb);
                }
                stringId = dis.readShort();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
        loadCommand = savedMask;
        countStringsToLoad();
        openStringStream();
        while (!loadStringStep()) {
        }
        checkReport = report.toString();
    }

    public static final void drawCheckReport(Graphics g, int w, int h) {
        if (checkReport != null) {
            if (checkReport.length() > 0) {
                setColor(g, 0xff0000);
                fillRectSafe(g, 0, 0, w, h);
                setColor(g, 0xffffff);
                int len = checkReport.length();
                int offset = 0;
                int line = 0;
                Font f = g.getFont();
                int lineHeight = f.getHeight();
                while (offset < len) {
                    int lineWidth = measureLine(f, w, checkReport, offset);
                    g.drawSubstring(checkReport, offset,
                            lineWidth, 0, (line * lineHeight), 0);
                    offset += lineWidth;
                    line++;
                }
            } else {
                setColor(g, 0x00ff00);
                // An empty report shows a green band over the top half of the screen; a non-empty
                // one is drawn in white on red.
                fillRectSafe(g, 0, 0, w, h >> 1);
            }
        }
    }

    /**
     * Returns how many chars from startIndex fit in width, breaking after spaces. Text with no
     * further space is returned whole, even if it is too wide.
     */
    private static int measureLine(Font font, int width, String text, int startIndex) {
        int totalLength = text.length();
        int availableChars = totalLength - startIndex;
        int segmentLength = availableChars;
        int spaceIndex;
        if ((spaceIndex = text.indexOf(' ', startIndex)) < 0) {
            return availableChars;
        }
        while (font.substringWidth(text, startIndex, spaceIndex
                - startIndex) < width && spaceIndex < totalLength) {
            segmentLength = spaceIndex - startIndex + 1;
            if ((spaceIndex = text.indexOf(' ', spaceIndex + 1)) < 0) {
                spaceIndex = totalLength;
                if (font.substringWidth(text, startIndex, spaceIndex
                        - startIndex) < width) {
                    segmentLength = totalLength - startIndex;
                    break;
                }
            }
        }
        return segmentLength;
    }

    /**
     * Moves the cursor to the next string index that is both selected by loadCommand and present in
     * the file, or to 385.
     */
    private static void advanceResourceIndex() {
        do {
            loadCursor++;
        } while (loadCursor < 385
                && ((getTableValue(5, loadCursor, 0) & loadCommand) == 0 || stringOffsets[loadCursor] == 0));
    }
    private static boolean stringsDone;
    private static boolean imagesDone;
    private static boolean soundsDone;
    private static boolean pendingDone;
    private static long cycleStartTime;
    private static boolean timerStarted;
    private static byte[][] outfitRecords;
    private static byte[][] extraRecords;
    private static byte[] outfitNeeded;
    private static int outfitCount;
    private static boolean chunkUnread;
    private static int chunkLength;
    private static boolean chunkReady;
    private static byte[][] fontInfo;
    private static Font[] fontObjects;
    public static int baseCount;
    public static int extraCount;
    public static boolean busy;
    public static int hintX;
    public static int hintY;
    public static int selectTick;
    public static int badgeBits;
    public static int exitY;
    public static boolean listening;
    public static boolean hasChunk;
    public static boolean levelsLoaded;

    // === Methods ===
    private static final int checkLineFit(String text, int headingFont, int bodyFont, int wrapWidth, boolean wrap, boolean verticalFit) {
        long packed = toFixed(wrapWidth);
        int heightLimit = (int) packed & 0xFFFF;
        int widthLimit = (int) (packed >> 16) & 0xFFFF;
        if (getFontType(headingFont) == 1 && hasMissingGlyph(text, headingFont)) return 2;
        if (getFontType(bodyFont) == 1 && hasMissingGlyph(text, bodyFont)) return 2;
        if (wrap) {
            // Wrapped text fails with 5 when it needs more characters than the packed limit.
            if (!verticalFit && wrapLines(widthLimit, heightLimit, text, headingFont, bodyFont) > heightLimit) return 5;
            int result = checkTextBlock(text, widthLimit, headingFont, bodyFont, verticalFit);
            if (result != 0) return result;
            int fontIdx = text.indexOf("{h}") >= 0 ? headingFont : bodyFont;
            int lineHeight = getFontHeight(fontIdx);
            if (lineHeight > heightLimit && heightLimit > 0) return 5;
        } else {
            if (textWidth(bodyFont, text) > widthLimit && widthLimit > 0) return 4;
            if (getFontHeight(bodyFont) > heightLimit && heightLimit > 0) return 5;
        }
        return 0;
    }

    private static final int checkTextBlock(String text, int widthLimit, int headingFont, int bodyFont, boolean strict) {
        int len = text.length();
        int pos = 0;
        int lastBreak = -1;
        int lineCount = 0;
        int measuredLen;
        while (pos < len) {
            lastBreak = lineFont(lastBreak, text, pos, headingFont, bodyFont);
            measuredLen = measureLine(lastBreak, widthLimit, text, pos);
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

    /**
     * Moves linearly from "from" to "to" as t runs from 0 to duration. t is capped at duration, so
     * the result stays at "to" afterwards; a zero duration divides by zero.
     */
    public static final int interpolate(int from, int to, int t, int duration) {
        t = minOf(t, duration);
        return from + (int) ((long) (to - from) * t / duration);
    }

    // Swings from low up to high and back once every 16 frames of frameCounter.
    public static final int pulse(int low, int high) {
        return low + ((high - low) * (sinScaled(frameCounter << 5, 256) + 256) >> 9);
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
        // mirrored and negated for the others. Angle 128 reads sineTable[128], the last entry of
        // the 129-entry table that the static initializer fills.
        angle &= 0x1FF;
        long res = 0;
        switch (angle >> 7) {
            case 0:
                res = sineTable[angle];
                break;
            case 1:
                res = sineTable[256 - angle];
                break;
            case 2:
                res = -sineTable[angle - 256];
                break;
            case 3:
                res = -sineTable[512 - angle];
                break;
        }
        // The 16.16 table value times scale, shifted right by 16, gives the result in scale units;
        // for example, a table value of 65536 at scale 100 gives 100.
        return (int) (res * scale >> 16);
    }

    public static final int randomBelow(int limit) {
        // A negative limit or a limit of zero is not guarded; zero throws ArithmeticException.
        return absoluteValue(SeededRandom.next()) % limit;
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
        return loadCommand;
    }

    public static final void requestReload() {
        reloadRequested = true;
    }

    public static final int loadResource(String s) {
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
        long now = System.currentTimeMillis();
        if (!timerStarted) {
            cycleStartTime = now;
            int pending = countPending();
            pendingDone = pending == 0;
            if (!pendingDone) {
                loadStats[0] = pending;
                loadStats[1] = 0;
            }
            timerStarted = true;
            return false;
        }
        // The same command, the same params and no reload request mean this is a continuation: the
        // stages are advanced instead of being recounted.
        if (!reloadRequested && cmd == loadCommand && !differs(params, flags)) {
            if (stringsDone && imagesDone && soundsDone && pendingDone) {
                // Every stage is done but the one second has not yet passed; the minimum delay is
                // measured from the first call of the cycle.
                if (now - cycleStartTime < 1000) return false;
                // Clearing this makes the next call start a new cycle from the top.
                timerStarted = false;
                return true;
            }
            int timeout = frameMillis;
            // Without priority only one stage step runs per call; with priority, steps keep
            // running until the work ends or frameMillis milliseconds (70 by default) have passed
            // since this call began.
            while (advanceLoadStage()) {
                if (!priority) return false;
                if (System.currentTimeMillis() - now >= timeout) return false;
            }
            return false;
        }
        // A new command or new params: the requested set is recorded and every stage count is
        // taken again.
        reloadRequested = false;
        loadCommand = cmd;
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
        if (pendingDone) {
            loadStats[0] = 0;
            loadStats[1] = 0;
        }
        int nImg = countImagesToLoad();
        imagesDone = nImg == 0;
        int nPages = countActivePages();
        soundsDone = nPages == 0;
        int nStrings = countStringsToLoad();
        stringsDone = nStrings == 0;
        loadStats[0] += nImg + nPages + nStrings;
        if (forced) System.gc();
        return false;
    }

    /**
     * Runs at most one step of the first unfinished stage, in the order images, pages, strings,
     * pending; returns false only when all four are done.
     */
    private static boolean advanceLoadStage() {
        if (!imagesDone) {
            imagesDone = loadNextImages();
            return true;
        }
        if (!soundsDone) {
            openSoundStream();
            soundsDone = loadStep();
            return true;
        }
        if (!stringsDone) {
            openStringStream();
            stringsDone = loadStringStep();
            return true;
        }
        if (!pendingDone) {
            pendingDone = instance.processPending();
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
        return images[getSubImageIndex(groupIdx, subIdx)];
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
            outfitNeeded = new byte[outfitCount];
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
        // loadCursor.
        for (int i = 0; i < outfitCount; i++) outfitNeeded[i] = 0;
        for (int i = 0; i < 133; i++) {
            if (isVisibleImage(i)) {
                int subCount = getSubCount(i);
                for (int j = 0; j < subCount; j++) {
                    int ii = getSubImageIndex(i, j);
                    outfitNeeded[ii] = 1;
                }
            }
        }
        for (int i = 0; i < outfitCount; i++) {
            if (outfitNeeded[i] == 0) {
                images[i] = null;
                System.gc();
            } else if (images[i] == null) {
                nToLoad++;
            }
        }
        loadCursor = 0;
        chunkUnread = true;
        return nToLoad;
    }

    /**
     * Loads at most one image per call. Once the cursor reaches the end, the images stream is
     * closed and set to null, so the next pass reopens it.
     */
    public static final boolean loadNextImages() {
        boolean loaded = false;
        while (loadCursor < outfitCount && !loaded) loaded = loadNextImage();
        if (loadCursor == outfitCount) {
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
            int group = getOutfitGroup(loadCursor);
            // Entering a new group: when the previous group's chunk was never read, its bytes are
            // skipped so that the stream stays aligned.
            if (loadCursor != 0 && group != getOutfitGroup(loadCursor - 1)) {
                chunkReady = false;
                if (chunkUnread) {
                    int skip = readChunkLength();
                    input.skipBytes(skip);
                }
                chunkUnread = true;
            }
            // Outfits in the same group share one chunk of byte data, which is decoded again
            // without being read again when an earlier outfit of the group is loaded.
            boolean sameChunk = isSameGroupLoaded(group, loadCursor);
            if (outfitNeeded[loadCursor] == 1 && images[loadCursor] == null) {
                chunkUnread = false;
                images[loadCursor] = loadImageChunk(sameChunk);
                images[3] = null; images[3] = loadImage("/title.png");
                images[7] = null; images[8] = null; images[9] = null;
                images[306] = null; images[307] = null; images[308] = null;
                System.gc();
                loaded = true;
            }
        } catch (Exception e) {
        }
        // The cursor moves forward even after an exception, so one bad entry cannot stall loading.
        loadCursor++;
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
        if ((getTableValue(6, animIdx, 0) & loadCommand) == 0 && !isInLastParams(animIdx)) return false;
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
        return input.readUnsignedShort();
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
        return createImageFromBytes(byteTable, chunkLength);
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
        boolean useTile = true;
        Image img = null;
        int imgW, imgH;
        // Records with more than one image index always take the direct drawImage path.
        if (rec.length > 9 + nSubs * 4 + 2 + 3) useTile = false;
        else {
            if (animIdx == 15) img = loadImage("/word.png");
            else img = getImage(animIdx, 0);
            imgW = img.getWidth();
            imgH = img.getHeight();
            if (w != 0 && h != 0 && ((imgW > w || imgH > h) && (imgH > w || imgW > h))) useTile = true;
            else useTile = false;
        }
        if (useTile) {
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
            else drawTransformed(g, img, x, y, anchor, trans);
        }
    }

    public static final void setFontColor(int font, int color) {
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
        if (fontType == 0) return drawSystemText(font, g, text, start, length, x, y, anchor);
        if (fontType == 1) return drawSystemText(font, g, text, start, length, x, y, anchor);
        return 0;
    }

    public static final int drawStringLine(int font, Graphics g, String text, int x, int y, int anchor) {
        return drawText(font, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int fontCharWidth(int font, char ch) {
        return getCharWidth(font, ch);
    }

    public static final int zeroWidth(int font, char ch) {
        return 0;
    }

    public static final int textWidth(int font, Object arr) {
        if (arr instanceof String) return stringWidth(font, arr, 0, ((String) arr).length());
        return stringWidth(font, arr, 0, ((char[]) arr).length);
    }
	private static long heldActions, releasedActions, pressedKeys, pressedNegKeys, releasedKeys, releasedNegKeys;
	private static short[][] glyphRanges;
	private static byte[][] glyphIndices;
	private static int lastPressTime, lastReleaseTime;
	public static int pendingY;
	private static int digitBuffer;
	public static int iconAnimId;
	public static int shopCode;
	public static int iconFrameTotal;
	public static String glyphPageText;
	public static int battleTimer;
	public static int lastY, deltaX;
	public static int cursorDy;
	public static int[] valueTable;
	public static boolean hintActive;
	public static byte missionCount;
	public static byte[] chapterMissionCounts;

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
		// From here on measureLen is a length, not an end index: the remaining chars after the
		// skipped groups, less one trailing space.
		int measureLen = limit - offset;
		char lastChar = isStr ? ((String) obj).charAt(offset + (measureLen - 1)) : ((char[]) obj)[offset + (measureLen - 1)];
		if (lastChar == ' ') {
			measureLen--;
		}
		int extraSpacing = fontInfo[fontIndex][5];
		int textWidth;
		if (obj instanceof String) {
			textWidth = fontObjects[fontIndex].substringWidth((String) obj, offset, measureLen);
		} else {
			textWidth = fontObjects[fontIndex].charsWidth((char[]) obj, offset, measureLen);
		}
		// Letter spacing is added between characters only, so n characters get n-1 gaps; one char
		// with spacing 2 adds nothing.
		return textWidth + extraSpacing * (measureLen - 1);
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
			char ch;
			int idx;
			// Markup characters and the soft hyphen are never reported as missing; only a glyph
			// index of -2 counts as missing, while -1 (outside every range) does not.
			if ((ch = str.charAt(i)) != '{' && ch != '}' && ch != '|' && ch != '\u00ad'
					&& (idx = getGlyphIndex(fontIndex, ch)) == -2) {
				return true;
			}
		}

		return false;
	}

	public static final int getFontType(int fontIndex) { 
		return fontInfo[fontIndex][0];
	}

	private static final int drawSystemText(int fontIndex, Graphics gfx, Object obj, int offset, int count, int x, int y, int anchor) {
		if (count == 0) {
			return 0;
		} else {
			byte[] c = fontInfo[fontIndex];
			setColor(gfx, (c[2] & 255) << 16 | (c[3] & 255) << 8 | c[4] & 255);
			Font font = Font.getFont(0, 0, 8);
			gfx.setFont(font);
			int textColor = fontIndex == 4 ? 16777215 : 16776960;
			if ((anchor & 2) != 0) {
				anchor ^= 2;
				anchor |= 16;
			}

			y += -(getFontHeight(fontIndex) / 2) + 3;
			boolean isString = obj instanceof String;
			int spacing;
			if ((spacing = c[5]) != 0) {
				int startX = x;

				while (count > 0) {
					char ch;
					ch = isString ? ((String) obj).charAt(offset) : ((char[]) obj)[offset];

					gfx.setColor(15);
					if (textColor == 16777215) {
						gfx.drawChar(ch, x - 1, y - 1, anchor);
						gfx.drawChar(ch, x - 1, y + 1, anchor);
						gfx.drawChar(ch, x + 1, y - 1, anchor);
						gfx.drawChar(ch, x + 1, y + 1, anchor);
					}

					gfx.setColor(textColor);
					gfx.drawChar(ch, x, y, anchor);
					x += font.charWidth(ch) + spacing;
					offset++;
					--count;
				}

				return x - startX - spacing;
			} else if (isString) {
				String str;
				gfx.setColor(15);
				if (textColor == 16777215) {
					str = (String) obj;
					gfx.drawSubstring(str, offset, count, x - 1, y - 1, anchor);
					gfx.drawSubstring(str, offset, count, x - 1, y + 1, anchor);
					gfx.drawSubstring(str, offset, count, x + 1, y - 1, anchor);
					gfx.drawSubstring(str, offset, count, x + 1, y + 1, anchor);
				}

				gfx.setColor(textColor);
				gfx.drawSubstring((String) obj, offset, count, x, y, anchor);
				return font.substringWidth((String) obj, offset, count);
			} else {
				char[] chars = (char[]) obj;
				gfx.setColor(15);
				if (textColor == 16777215) {
					gfx.drawChars(chars, offset, count, x - 1, y - 1, anchor);
					gfx.drawChars(chars, offset, count, x - 1, y + 1, anchor);
					gfx.drawChars(chars, offset, count, x + 1, y - 1, anchor);
					gfx.drawChars(chars, offset, count, x + 1, y + 1, anchor);
				}

				gfx.setColor(textColor);
				gfx.drawChars(chars, offset, count, x, y, anchor);
				return font.charsWidth(chars, offset, count);
			}
		}
	}

	private static final int getCharWidth(int fontIndex, char ch) {
			return fontObjects[fontIndex].charWidth(ch);
	}

	private static final int secondFontImage(byte[] bytes) {
		return 255 & bytes[10] | 65280 & bytes[11] << 8;
	}

	private static final int firstFontImage(byte[] bytes) {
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
			// Example: a range 65..90 starting at index 10 maps 'C' (67) to glyphIndices[t][67 +
			// 10 - 65] = entry 12.
			return glyphIndices[tableIdx][ch + glyphRanges[tableIdx][idx * 3 + 2] - glyphRanges[tableIdx][idx * 3]];
		} else {
			return -1;
		}
	}

	/**
	 * Steps through fonts 0..5 and keeps only type-1 fonts whose two images load; other fonts are
	 * skipped by recursion, and after font 5 pageFont goes back to -1 and the page text is
	 * cleared.
	 */
	public static final void nextPage() {
		++pageFont;
		pageScroll = 0;
		if (pageFont >= 6) {
			pageFont = -1;
			glyphPageText = null;
			markDirty(true);
		} else {
			byte type;
			if ((type = fontInfo[pageFont][0]) == 1 && getImage(firstFontImage(fontInfo[pageFont]), 0) != null && getImage(secondFontImage(fontInfo[pageFont]), 0) != null) {
				short[] table = glyphRanges[fontInfo[pageFont][13]];
				StringBuffer sb = new StringBuffer();
				int range, code;
				for (range = 0; range < table[24]; ++range) {
					for (code = table[range * 3]; code <= table[range * 3 + 1]; ++code) {
						int result = getGlyphIndex(pageFont, (char) code);
						if (result != -1 && result != -2) {
							sb.append((char) code);
						}
					}
				}

				glyphPageText = sb.toString();
			} else {
				nextPage();
			}

		}
	}

	public static final void drawPage(Graphics gfx, int width, int height) {
		if (glyphPageText != null) {
			setColor(gfx, 6710886);
			fillRectSafe(gfx, 0, 0, width, height);
			// pageScroll scrolls the page by half a 320-pixel screen per step.
			drawWrappedText(gfx, 0, -(pageScroll * 320 / 2), width, height, glyphPageText, pageFont, pageFont, 6);
		}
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

	public static final boolean isActionHeld(int key) {
		// heldActions is indexed by game action, not by raw key code.
		return (heldActions & 1L << key) > 0L;
	}

	public static final void clearHeldActions() {
		heldActions = 0L;
	}

	public static final void clearHeldKeys() {
		pressedKeys = 0L;
		pressedNegKeys = 0L;
	}

	public static final int getLastPressTime() {
		return lastPressTime;
	}

	public static final int getLastReleaseTime() {
		return lastReleaseTime;
	}

	public static final void resetKeyTimes() {
		lastReleaseTime = lastPressTime = 0;
	}

	/**
	 * Releases are deferred into the pending masks so that a press and release in one frame is
	 * still seen for that frame; this runs only after the frame has been updated.
	 */
	public static final void releaseAllKeys() {
		heldActions &= ~releasedActions;
		releasedActions = 0L;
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
				lastPressTime = getGameTime();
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
					heldActions |= 1L << gameAction;
					releasedActions &= ~(1L << gameAction);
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
				lastReleaseTime = getGameTime();
				if (key >= 0 && key <= 63) {
					releasedKeys |= 1L << key;
				} else if (key < 0 && key >= -63) {
					releasedNegKeys |= 1L << -key;
				}

				int gameAction;
				if ((gameAction = toGameAction(key)) == 8) {
					gameAction = 0;
				}

				if (isFireKey(key)) {
					gameAction = 8;
				}

				if (gameAction != 0) {
					releasedActions |= 1L << gameAction;
				}

			}
		}
	}

	public static final int toGameAction(int key) {
		// Code 0 counts as fire (8); the two soft keys -6 and -7 map to no action, so they never
		// set held-action bits.
		return key == 0 ? 8 : (key == -6 ? 0 : (key == -7 ? 0 : canvas.getGameAction(key)));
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
			} else if (digitBuffer == 0x787 && getLanguageCode() != null) {
				buildCheckReport();
			} else if (digitBuffer == 0x368) {
				nextPage();
			} else if (digitBuffer == 0x3682) {
				++pageScroll;
			} else if (digitBuffer == 0x3688) {
				--pageScroll;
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
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore(storeName, false)) == null) {
				resetByKey(name);
			} else if(rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				resetByKey(name);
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
			resetByKey(name);
			try {
				rs.closeRecordStore();
			} catch (Exception closed) {
			}
		}

	}

	// The settings ("swcwgf") and the progress ("gd"); the language ("la") is saved when chosen.
	public static void saveSettings() {
		saveRecordStore("swcwgf");
		saveRecordStore("gd");
	}

	public static void loadSettings() {
		loadRecordStore("swcwgf");
		loadRecordStore("gd");
	}

	public static final void saveRecordStore(String name) {
		String storeName = "swcw" + name;
		RecordStore rs = null;
		try {
			int pos = 0;
			// writeByKey writes the data into byteTable and returns its length, so one record
			// always holds the whole save.
			int size = writeByKey(name, byteTable, pos);
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(byteTable, pos, size);
			} else {
				rs.setRecord(1, byteTable, pos, size);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception closed) {
			}
		}

	}

	public static final byte readByte(byte[] bytes, int offset) {
		return bytes[offset];
	}

	public static final int readInt(byte[] bytes, int offset) {
		return bytes[offset] << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
	}

	public static final int readUShort(byte[] bytes, int offset) {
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

	public static final int getTableValue(int table, int row, int column) {
		byte[] data = chunks[table];
		// Each table is stored column-wise: column k takes rowCount * bitmaps[table][k] bytes, and
		// each entry is bitmaps[table][k] bytes wide.
		int rowCount = recordCounts[table] & '\uffff';
		byte elementSize = bitmaps[table][column];
		int start = getColumnOffset(table, rowCount, column) + row * elementSize;
		int value = 0;

		for (int i = 0; i < elementSize; ++i) {
			// Only the first byte keeps its sign, so values are big-endian signed of the element
			// width; a 2-byte 0xFF 0x38 gives -200.
			value = value << 8 | (i > 0 ? data[start + i] & 255 : data[start + i]);
		}

		return value;
	}

	public static final int getRowCount(int index) {
		return recordCounts[index] & 65535;
	}

	public static final void loadDatabaseMeta() {
		loadResource(normalizePath("/dbmeta"));
		// Bytes 0..2 of the meta file are skipped; each table entry is a length-prefixed list of
		// element sizes followed by a 16-bit record count.
		int pos = 3;
		baseCount = byteTable[pos++] & 0xff;
		extraCount = byteTable[pos++] & 0xff;
		int total;
		bitmaps = new byte[total = baseCount + extraCount][];
		recordCounts = new short[total];
		for (int i = 0; i < total; i++) {
			int len;
			byte[] sizes = new byte[len = byteTable[pos++] & 0xff];
			for (int k = 0; k < len; k++) {
				sizes[k] = byteTable[pos++];
			}
			bitmaps[i] = sizes;
			recordCounts[i] = (short) ((byteTable[pos++] & 0xff) << 8 | byteTable[pos++] & 0xff);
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
					loadResource(normalizePath(path));
					loaded = true;
					for (int k = 0; k < i; k++) {
						pos += readUShort(byteTable, pos) + 2;
					}
				}
				int len;
				byte[] chunk = new byte[len = readUShort(byteTable, pos)];
				System.arraycopy(byteTable, pos + 2, chunk, 0, len);
				chunks[base + i] = chunk;
			}
			// The offset must advance over every entry after loading, loaded or not, to stay
			// aligned.
			if (loaded) {
				pos += readUShort(byteTable, pos) + 2;
			}
		}
	}

	/**
	 * The loader's first stage: the game tables of "/dbgame" not loaded yet. loadDatabaseMeta loads
	 * only the base tables, so the game tables wait for the first loading cycle.
	 */
	public static final int countPending() {
		int count = 0;
		for (int i = baseCount + extraCount - 1; i >= baseCount; i--) {
			if (chunks[i] == null) {
				count++;
			}
		}
		return count;
	}

	// One read of "/dbgame" loads every missing game table, so they count as loaded together.
	public final boolean processPending() {
		loadStats[1] += countPending();
		loadDatabase(1);
		return countPending() == 0;
	}

	private static final int getColumnOffset(int table, int rowCount, int column) {
		int total = 0;

		for (int i = 0; i < column; ++i) {
			total += rowCount * bitmaps[table][i];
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
		return (int) (((long) numerator << 12) / denominator);
	}

	// Arc tangent of t (12 fraction bits, -1..1) on the 512-step circle: t = 1.0 gives 64.
	public static final int arcTangent(int t) {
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

	public static final void drawTransformed(Graphics gfx, Image img, int x, int y, int anchor, int transform) {
		DirectUtils.getDirectGraphics(gfx).drawImage(img, x, y, anchor, transform);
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
		int drawX = maxOf(x, clipX);
		int drawY = maxOf(y, clipY);
		int drawW = minOf(x + w, clipX + clipW) - drawX;
		int drawH = minOf(y + h, clipY + clipH) - drawY;
		// The clip is narrowed to the tile's cell and restored at the end, so only one tile shows.
		setClip(gfx, drawX, drawY, drawW, drawH);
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
			drawTransformed(gfx, img, destX, destY, 20, transform);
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
		while (!isThreadStale(1)) {
			long start = System.currentTimeMillis();
			updateFrame();
			long end = System.currentTimeMillis();
			int elapsed = (int) (end - start);
			canvas.repaintNow();
			// At least 10 ms is waited every frame even when the update overruns the 70 ms target.
			int delay = maxOf(10, frameMillis - elapsed);

			do {
				Thread.yield();
			} while (System.currentTimeMillis() - end < delay);

			System.gc();
		}
	}

	public static void startFrameLoop() {
		startDefaultThread(1);
	}

	public static void stopFrameLoop() {
		stopThread(1);
	}

	public static void endFrameLoop() {
		stopThread(1);
	}

	public static void paintGame(Graphics gfx, int screenWidth, int height) {
		if (!isAppPaused()) {
			processWait();
			updateSound();
			releaseAllKeys();
		}

		setClip(gfx, 0, 0, screenWidth, height);
		paintScreen(gfx);
		consumePendingKey();
	}

	public static boolean handleSpecialKey(int key) {
		if (isAppPaused()) {
			if (key == -6) {
				applyResume(false);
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

	public static String getLanguageCode() {
		return currentLanguage;
	}

	public static int getSelectedItem() {
		return languageIndex;
	}

	public static int getLanguageCount() {
		return languageCount;
	}

	public static void drawLanguageMenu() {
		// Language selection menu
		Graphics g = graphics;
		setClip(g, 0, 0, 240, 320);
		setColor(g, 0xFFFFFF);
		fillRectSafe(g, 0, 0, 240, 320);

		Font font = getDefaultFont();
		int rowHeight = font.getHeight() + 2;
		int totalH = 320 - rowHeight;
		// Avoids division by zero when no languages are present.
		int maxRow = languageCount == 0 ? 1 : languageCount;
		int rowH = minOf(rowHeight, totalH / maxRow);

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

		if (!isAppPaused()) {
			// draw key hints at bottom
			setColor(g, 0x444444);
			String select = getLocalizedString(1);
			String ok = getLocalizedString(2);
			g.drawString(select, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(ok, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void applyLanguage() {
		this.switchLanguage(languageIndex);
	}

	public final void switchLanguage(int index) {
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
    public static final Object LOCK = lock;
    private static int bootStep;
    private static boolean lowMemory;
    private static int[] menuDefaults = {0, 1, 0};
    private static int[] optionDefaults = {0, 1, 0};
    private static boolean[] optionChanged = new boolean[3];
    private static int[] optionSlots = {-1, -1, -1};
    private static int optionIndex;
    private static final int[] tableCache = new int[385];
    private static String pendingText;
    public static final int[] scratchValues = new int[129];
    public static int areaWidth;
    public static int areaX;
    public static int lifeCount;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static long pauseStartTime;
    public static int showCount;
    public static volatile int appState;
    private static boolean pauseLocked;
    private static boolean autoResume;
    public static volatile boolean initDone;
    private static int[] stateValues;
    private static final GameTimer gameTimer;
    private static int currentState;
    private static int[] keyActions;
    private static int[] stringValues;
    private static int valueCounter;
    private static int timeBase;
    private static int timeLimit;
    // The current state's clock runs from timeBase to stateTimeLimit (timeLimit is the level's).
    private static int stateTimeLimit;
    // The key queued by setPendingKey; -1 is none.
    private static int queuedKey = -1;
    private static int lastFrameTime;
    private static boolean pendingFullRedraw;
    private static GlyphFont inputHandler;
    private static boolean frameDrawn;
    private static boolean inStateChange;
    private static int[] stateLinks;
    public static int gameLevel;
    public static int gameScore;
    public static int highScore;
    public static int livesLeft;
    public static int playerDirection;
    public static int levelCount;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageGoal;
    public static int stageProgress;
    public static boolean stageCleared;
    public static byte[] loadBuffer;
    public static int[] tileMap;
    public static int textOffset;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean hintsOn;
    public static byte controlMode;
    public static int itemCount;
    public static int gradientBands;
    public static int bestCombo;
    public static int menuItemCount;
    public static int menuSelection;
    public static int cursorRow;
    public static int cursorColumn;
    public static int cursorBlink;
    public static int scrollOffset;
    public static int scrollTarget;
    public static boolean demoRunning;
    public static boolean demoFinished;
    public static String messageText;
    public static int messageTimer;
    public static boolean messageVisible;
    public static boolean confirmVisible;
    public static boolean helpVisible;
    public static byte helpPage;
    public static int animationFrame;
    public static int shakeTimer;
    public static int flashColor;
    public static int queueLength;
    public static boolean queueBusy;
    public static boolean queueDone;
    public static boolean resetPending;
    public static boolean savePending;
    public static int selectedSlot;
    public static int slotCount;
    public static boolean slotUsed;
    public static boolean slotLocked;
    public static boolean slotChanged;
    public static int bossState;
    public static int bossTimer;
    public static int patternIndex;
    public static char[] inputChars;
    public static int inputLength;
    public static int[] inputCodes;
    public static int selectionIndex;
    public static boolean selectionMade;
    public static int savedCursorX;
    public static int savedCursorY;
    public static int linkIndex;
    public static int linkCount;
    public static int freeLinkIndex;
    public static int freeLinkCount;
    public static int helpIndex;
    public static int resetCounter;
    public static int retryCount;
    public static int winCount;
    public static int loseCount;
    public static int playCount;
    public static int startScreenTimer;
    public static int levelSelectIndex;
    public static int gameMenuIndex;
    public static boolean optionsChanged;
    public static int highScoreIndex;
    public static int creditsOffset;
    public static int newGameStep;
    public static int continueStep;
    public static int errorCode;
    public static boolean errorShown;
    public static boolean timeUp;
    public static boolean gameWon;
    public static int loseTimer;
    public static int scoreMenuIndex;
    public static int boardScore;
    public static int clearMenuIndex;
    public static int clearKeyCount;
    public static int retryTimer;
    public static int retryKeyCount;
    public static int resetKeyCount;
    public static int retrySoundTimer;
    public static int replayCount;
    public static int frameRequest;
    public static int frameRequestTimer;
    public static boolean frameRequested;
    public static boolean frameReady;
    public static boolean introDone;
    public static boolean modeEntered;
    public static boolean sceneEntered;
    public static String sceneTitle;
    public static String sceneText;
    public static boolean gameUpdated;
    public static boolean levelIntroShown;
    public static String levelDescription;

    public void destroyApp(boolean unconditional) {
        cleanup();
    }

    public void pauseApp() {
        synchronized (LOCK) {
            pauseGame();
        }
    }

    public void startApp() {
        runGame();
    }

    /**
     * startApp runs on the first start and again after every pauseApp. The first start builds the
     * app (initialize; its applyResume also starts the frame loop, worker 1), reads the Demo-Mode
     * property and starts worker 0, which loads the data (initGame). A later start only resumes
     * when autoResume is set; otherwise the pause bar waits for the player's key.
     */
    public final void runGame() {
        boolean firstStart = appState == 0;
        initialize();
        if (firstStart) {
            readDemoMode();
            readCheatProperty();
            startMainThread();
        } else {
            resumeIfAuto();
        }
    }

    public final void initGame() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        loadOutfitData();

        initFonts();

        initSounds();

        // The levels header: the chapter/mission tables and the size of the "gd" record.
        loadLevels();

        readStringIndex();

        // Holds the loading screen until at least 12000 ms have passed on the game timer. The
        // remaining time is re-read after each sleep, because sleep can wake early; the wait stops
        // once less than 100 ms are left.
        for (int remaining = 12000 - getStateElapsed(); remaining >= 100; ) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
            remaining = 12000 - getStateElapsed();
        }

        // The startup action and the ready flag are set together under LOCK, so the paint and key
        // paths never see a half-started app.
        synchronized (LOCK) {
            dispatchAction(74);
            initDone = true;
        }
    }

    public final void cleanup() {
        synchronized (LOCK) {
            stopTimer();

            endFrameLoop();

            // Events are only flushed if initGame finished; earlier exits just stop the timer and
            // the frame loop.
            if (!initDone) {
                return;
            }

            stopAllSounds();
            return;
        }
    }

    public static final void startThread(int threadId, int priority) {
        System.out.println("here startThread");
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        synchronized (threads) {
            threads[threadId] = thread;
        }
        thread.start();
    }

    /**
     * Returns -1 for a thread not in slots 0-3.
     */
    private static final int getCurrentThreadId() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 4; i++) {
            if (threads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    // True once the slot has been cleared or handed to another thread.
    public static final boolean isThreadStale(int threadId) {
        synchronized (threads) {
            // Compared under the same monitor that stopThread and startThread use, so a worker
            // sees its slot being cleared or reused.
            return threads[threadId] != Thread.currentThread();
        }
    }

    public static final void stopThread(int threadId) {
        synchronized (threads) {
            threads[threadId] = null;
            System.gc();
        }
    }

    public final void initialize() {
        int i;
        synchronized (LOCK) {
            // Only the first call in state 0 builds the app. It sets the paused state first so
            // that applyResume(true) then makes the move to running and starts the timer.
            if (appState == 0) {
                appState = 2;

                initApp(this);

                loadMenuStrings();

                initState();

                applyResume(true);

                display.setCurrent(canvas);

                loadSplashImages();
            }
            i = 0;
        }
        // Font colours 0-5 are set to white on every call, outside LOCK.
        for (; i < 6; i++) {
            setFontColor(i, 16777215);
        }
    }

    public static final void startDefaultThread(int threadId) {
        startThread(threadId, 1);
    }

    public static void startMainThread() {
        startDefaultThread(0);
    }

    public static final void loadMenuStrings() {
        menuLabels[3] = "Continue,Weiter,Seguir,Retour,Riprendi";
        menuLabels[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
        menuLabels[2] = "Quit,Been.,Salir,Quit.,Esci";
        menuLabels[1] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
        menuLabels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
    }

    public static void updateSplash() {
        drawSplash();
    }

    public static void clearSplash() {
        splashImages = null;
    }

    public static final void loadSplashImages() {
        splashImages = new Image[4];
        splashImages[0] = loadImage("/cmcc.png");
        for (int i = 1; i < 4; i++) {
            splashImages[i] = loadImage(normalizePath(new StringBuffer().append("/splash").append(i).append(".png").toString()));
        }
        // Loading took time on a running clock: the clock restarts so the first image gets its
        // full 3 seconds and initGame's 12 second wait counts from here.
        resetTimer();
    }

    // Each splash image stays for 3 seconds; the previous one is released once the next is shown.
    private static final void drawSplash() {
        int now = getStateElapsed();
        int index = splashIndex;
        // Each image shows for at least 3000 ms; index 3 is the last and stays. splashIndex 0 is
        // drawn only while the screen is dirty.
        if (now - splashStartTime > 3000 && index < 3) {
            index++;
        }
        if (isDirty() || index != splashIndex) {
            clearScreen(index);
            // Anchor 3 centres the image, so (120, 160) is the middle of the 240x320 screen.
            graphics.drawImage(splashImages[index], 120, 160, 3);
            if (splashIndex != index) {
                splashIndex = index;
                splashStartTime = now;
                if (splashIndex > 0) {
                    // Only the image just shown and those after it are kept, to save heap.
                    splashImages[splashIndex - 1] = null;
                    System.gc();
                }
            }
        }
    }

    private static final void clearScreen(int index) {
        int white = 16777215;
        setClip(graphics, 0, 0, 240, 320);
        setColor(graphics, white);
        fillRectSafe(graphics, 0, 0, 240, 320);
    }

    public static final void notifyShown() {
        synchronized (LOCK) {
            showCount++;
            // Another screen may have covered the canvas: the next paint redraws all of it.
            markDirty(true);
        }
    }

    public static final void resumeIfAuto() {
        synchronized (LOCK) {
            if (autoResume) {
                resume();
            }
        }
    }

    public static final void notifyHidden() {
        synchronized (LOCK) {
            pauseGame();
        }
    }

    public static final void resume() {
        applyResume(false);
    }

    public static final void paintCanvas(Graphics graphics, int width, int height) {
        synchronized (LOCK) {
            paintGame(graphics, width, height);
            // The pause bar is drawn only for a manual pause; with autoResume the game comes back
            // without user input.
            if (isAppPaused() && !autoResume) {
                drawPauseOverlay(graphics);
            }
            // The test overlays of the '#' codes: the text-fit report, then the font glyph page.
            drawCheckReport(graphics, width, height);
            drawPage(graphics, width, height);
        }
    }

    private static final void drawPauseOverlay(Graphics graphics) {
        // The bar height comes from pickForScreen with candidates 44 and 106. The line and text
        // below are placed relative to 320 minus that height.
        int barHeight = pickForScreen(44, 106);
        setColor(graphics, 0);
        fillRectSafe(graphics, 0, 320 - barHeight, 240, barHeight);
        setColor(graphics, 13421772);
        drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
        graphics.setFont(getDefaultFont());
        graphics.drawString(getLocalizedString(0), 120, 320 - barHeight + 6, 17);
        // Anchor 36 is bottom-left, so the resume label sits in the bottom-left corner.
        graphics.drawString(getLocalizedString(3), 2, 318, 36);
    }

    /**
     * The game is laid out for a 240x320 portrait screen: a portrait canvas gets the first value,
     * a landscape one, where the game cannot be played, the second.
     */
    private static final int pickForScreen(int portrait, int landscape) {
        if (canvas.getHeight() >= canvas.getWidth()) {
            return portrait;
        }
        return landscape;
    }

    public static final boolean isAppPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * True on a full redraw (paint then starts from a black screen). The painters draw their
     * backgrounds only then (isDirty) and draw over the last frame otherwise, so the screen is not
     * cleared on those frames.
     */
    public static final boolean isFullRedraw() {
        return fullRedraw;
    }

    /**
     * Both held and pressed keys are cleared, so a key held across the pause does not fire on
     * return. The timer and audio restart only on the move from paused (2) to running (1).
     */
    public static final void applyResume(boolean initial) {
        System.currentTimeMillis();
        pauseStartTime = 0L;
        clearHeldActions();
        clearHeldKeys();
        if (appState == 2) {
            appState = 1;
            startTimer();
            resumeAudio();
            // Worker 1, the frame loop, runs only while the app runs.
            startFrameLoop();
            markDirty(true);
            canvas.refresh();
        }
    }

    public static final void pauseGame() {
        // While pauseLocked is set, pause requests are ignored entirely, not queued.
        if (pauseLocked) {
            return;
        }
        // Only a running app (state 1) pauses. The pause time is recorded, and the timer and audio
        // stop after the state and overlay are set.
        if (appState == 1) {
            appState = 2;
            pauseStartTime = System.currentTimeMillis();
            clearHeldActions();
            clearHeldKeys();
            // The frame loop stops; the pause bar is painted on the canvas.refresh below.
            stopFrameLoop();
            markDirty(true);
            pauseTimer();
            pauseAudio();
            canvas.refresh();
        }
    }

    public static final int getGameTime() {
        return gameTimer.ticks;
    }

    public static final int getStateElapsed() {
        // Elapsed time is capped at the span from timeBase to stateTimeLimit, so it never goes
        // past stateTimeLimit - timeBase.
        return minOf(getGameTime() - timeBase, stateTimeLimit - timeBase);
    }

    public static final int getTimeSpan() {
        return stateTimeLimit - timeBase;
    }

    public static final int getCurrentState() {
        return currentState;
    }

    public static final String getSoftKeyLeftText() {
        int key = keyActions[0];
        // The value -128 marks an unassigned key action. If the primary slot is empty, the left
        // soft key falls back to slot 5; null means no label.
        if (key == ((-127 - 1))) {
            key = keyActions[5];
        }
        if (key == ((-127 - 1))) {
            return null;
        }
        return getStringById(key);
    }

    public static final String getSoftKeyRightText() {
        int key = keyActions[1];
        // Same -128 sentinel as the left soft key; the right soft key falls back to slot 3.
        if (key == ((-127 - 1))) {
            key = keyActions[3];
        }
        if (key == ((-127 - 1))) {
            return null;
        }
        return getStringById(key);
    }

    public static final boolean runKeyAction(int keyIndex) {
        int actionId = keyActions[keyIndex];
        // A -128 entry means the key has no action, so the caller can go on to other handling.
        if (actionId == ((-127 - 1))) {
            return false;
        }
        dispatchAction(actionId);
        return true;
    }

    public static final int getValueCounter() {
        return valueCounter;
    }

    public static final int getCurrentValue() {
        return stateValues[currentState];
    }

    public static final void setStateValue(int value) {
        stateValues[currentState] = value;
        markDirty(false);
    }

    public static final String getStringValue(int index) {
        return getStringById(stringValues[index]);
    }

    /**
     * A high-priority request turns on a full redraw; a low one never cancels a pending full
     * redraw.
     */
    public static final void markDirty(boolean highPriority) {
        needsRedraw = true;
        pendingFullRedraw = pendingFullRedraw || highPriority;
    }

    /**
     * Bits 0-7 of column 1 of table 0 for the current state mark states that repaint every frame. A
     * paused app also always repaints so the overlay shows.
     */
    private static final boolean shouldRedraw() {
        boolean everyFrame = (getTableValue(0, currentState, 1)
                & 255) != 0;
        return (needsRedraw || everyFrame || isAppPaused());
    }

    public static final boolean isDirty() {
        return (fullRedraw || isAppPaused());
    }

    public static final void startTimer() {
        gameTimer.start();
    }

    public static final void pauseTimer() {
        gameTimer.pause();
    }

    public static final void stopTimer() {
        gameTimer.stop();
    }

    public static final void setInputHandler(GlyphFont handler) {
        inputHandler = handler;
    }

    /*
     * States, as far as the code tells (the getCurrent* switches, changeState, the painters):
     * 0 none (result -1 quits from it); 1 the 5-item main menu, on the badges; 3, 5, 43 the demo
     * texts C, B, A and 36, 37 the full game's address, under the demo's title; 7 the pause menu
     * (openPauseMenu); 11 the level menu: missions of the current chapter (openLevelMenu);
     * 12 level end title; 13 hint; 16 the game (cheats, events 69 and 73); 17 a menu without a
     * text box; 18, 67 an on/off choice (hardModeChoice); 24 pause and 27 continue (built-in labels);
     * 25 result (openRetryMenu); 26 message; 29 mission name; 32 unlock summary; 34 objective;
     * 35 score, with the mission's medals; 38 current option; 41, 44 language list; 46 current
     * language; 47 splash and loading, the first state (initGame ends it with key 74); 48 chapter
     * list; 52 credits and 23 the story, scrolled, then 75 the closing message (text 117); 54 about;
     * 60 a 3-item menu (openResumeMenu); 61 clear menu; 62 quit confirmation (openQuitMenu);
     * 70, 71 music on/off; 72 the language menu's painter, but entering 72 lands in 47; 73 option
     * list (the game enters it on a pending event); 76 rank; 77, 78 slides.
     * The other states are kinds for the tables to use: menus of their items 2, 4, 39, 40, 42, 50,
     * 51, 53, 55, 57, 58, 63-66, 68, 69, 74, 80, 82, over the game 28, 56; texts 6, 8, 9, 10, 45,
     * 59, framed 31, 33; texts over the game 14, 49, in the tall frame 15, 79, 81; the dimmed game
     * 30; loading on the stars 19, on a panel 20, over the game 21 (dimmed), 22.
     * Drawn over the game (a level loaded): 7, 12-16, 21, 22, 24-28, 30, 32, 34, 35, 38, 49, 56,
     * 73, 76, 79, 81. Every state needs a text box (table 0 column 2) but 16, 17, 21, 22, 24, 27,
     * 30, 47, 72 and 75; 16 and the animated screens set column 1 to repaint every frame.
     *
     * The /db tables of the state machine, read as getTableValue(table, row, column):
     * table 0, a row per state: column 0 the state's first row in table 1, column 1 bits 0-7 set
     * to repaint every frame, column 2 the text box config (findFont), column 3 the number of the
     * state's rows in table 1, column 4 the state's time limit in ms (0: none).
     * table 1, a row per key of a state: column 0 the key (-game action for the keypad, a string
     * id for a soft key or menu item, or an event: 74 loaded, 67 a key nothing took, 69 and 73
     * from the game), column 1 the packed entry (bits 0-7 condition, 8-15 action, 16-31 result),
     * column 2 where the key shows: 0-5 its keyActions slot, 6 the next menu item, -1 nowhere.
     * table 2, a row per script 83 and up: column 0 its first row in table 3.
     * table 3, a row per script entry: column 0 the packed entry.
     */

    /**
     * Loads the /db tables before the first paint reads table 0, sizes the per-state arrays by
     * its rows and enters the splash state 47, which stays while initGame loads.
     */
    private static final void initState() {
        loadDatabaseMeta();
        stateValues = new int[getRowCount(0)];
        stateLinks = new int[getRowCount(0)];
        keyActions = new int[6];
        stringValues = new int[getRowCount(1)];
        changeState(47, false);
    }

    // The key's entry among the current state's rows of table 1; 0 (no entry) when it has none.
    private static final int lookupAction(int key) {
        int row = getTableValue(0, currentState, 0);
        for (int end = row + getTableValue(0, currentState, 3); row < end; row++) {
            if (getTableValue(1, row, 0) == key) {
                return getTableValue(1, row, 1);
            }
        }
        return 0;
    }

    /**
     * Leaving a state: its text box goes with it, and keys held across the move do not act in the
     * next state.
     */
    private static final void prepareStateChange() {
        setInputHandler(null);
        clearHeldActions();
        clearHeldKeys();
    }

    /**
     * Entering a state: its soft keys (-128 for none) and menu items are read from its rows of
     * table 1, and its clock starts. The state's stored value stays, so a menu reopens on the
     * item last chosen.
     */
    private static final void applyStateChange() {
        for (int slot = 0; slot < 6; slot++) {
            keyActions[slot] = -128;
        }
        valueCounter = 0;
        int row = getTableValue(0, currentState, 0);
        for (int end = row + getTableValue(0, currentState, 3); row < end; row++) {
            int place = getTableValue(1, row, 2);
            if (place == 6) {
                stringValues[valueCounter++] = getTableValue(1, row, 0);
            } else if (place >= 0) {
                keyActions[place] = getTableValue(1, row, 0);
            }
        }
        timeBase = getGameTime();
        int limit = getTableValue(0, currentState, 4);
        stateTimeLimit = limit == 0 ? Integer.MAX_VALUE : timeBase + limit;
        // The sound switch (70, 71) opens on the sound's current setting.
        updateMusicMode();
    }

    /**
     * stateLinks records the state to return to, for result -4. A forward move that is not a
     * return records the old state as its link. If the target already has a link, the chain from
     * the old state back to the target is cleared instead, so loops do not pile up.
     */
    private static final void changeState(int newState, boolean isLinked) {
        int oldState = currentState;
        if (!isLinked) {
            // 若目标状态已被链定到另一状态，则先断链
            if (stateLinks[newState] != 0) {
                int state = oldState;
                // 将整条状态链都脱链
                while (state != newState && state != 0) {
                    int next = stateLinks[state];
                    stateLinks[state] = 0;
                    state = next;
                }
            } else {
                // 为旧状态设置链定
                stateLinks[newState] = oldState;
            }
        } else {
            // 若当前状态本身就是一个链定状态，则自动脱链
            stateLinks[oldState] = 0;
        }

        // inStateChange is only true while the prepare and apply hooks run, so code called from
        // them can tell it is inside a transition.
        inStateChange = true;
        prepareStateChange();
        currentState = newState;
        // Entering state 72 is redirected to state 47, so the state machine never rests in 72.
        if (currentState == 72) {
            currentState = 47;
        }

        applyStateChange();

        inStateChange = false;
        // A full redraw is requested only when the state actually changed; re-entering the same
        // state only marks the screen dirty.
        markDirty(oldState != newState);
    }

    private static final boolean tryUseKey(int slot) {
        // Held keys are cleared after the action, so a soft key held down triggers only once.
        if (keyActions[slot] != ((-127 - 1))) {
            runKeyAction(slot);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int action) {
        // Key codes 8 and -8 go first to soft-key slots 5 and 4. If no action is there, they fall
        // through to the state table like other keys, with the sign flipped.
        if (action == 8) {
            if (tryUseKey(5)) {
                return true;
            }
        }
        if (action == -8) {
            if (tryUseKey(4)) {
                return true;
            }
        }
        if (dispatchAction(-action)) {
            return true;
        }

        return false;
    }

    public static final void setPendingKey(int action) {
        queuedKey = action;
    }

    public static final boolean consumePendingKey() {
        // -1 means no key is queued.
        if (queuedKey != ((-1))) {
            return dispatchAction(queuedKey);
        }
        return false;
    }

    /**
     * Clears any queued key first, so an action that sets a new pending key is not lost and an old
     * one is not replayed.
     */
    public static final boolean dispatchAction(int key) {
        queuedKey = ((-1));
        // An open input handler whose key code matches takes the key before the state table: it is
        // finished and input state is reset.
        if (inputHandler != null && inputHandler.getKeyCode() == key) {
            inputHandler.skipToEnd();
            clearHeldActions();
            clearHeldKeys();
            return true;
        }
        int state = currentState;
        // A packed table entry: bits 0-7 are a condition id, bits 8-15 an action id, and bits 16
        // and up a result code.
        int entry = lookupAction(key);
        if (!checkCondition((entry & 255))) {
            return false;
        }
        runAction((entry >> 8) & 255);
        // The result is only handled if the action left the state unchanged; if the action already
        // moved to another state, its result is dropped.
        if (state == currentState) {
            return handleResult(entry >> 16);
        }
        return false;
    }

    /*
     * Actions: 1 open the full game's address (demo), 2 fresh game state, 3 keep the chosen
     * language, 4 the demo's note, 5 clear the best scores, 6 keep the menu value and reload the
     * state's items, 7 mark the demo's buy choice, 8 start the level's timer bar, 9 leave the
     * level for the level menu with the selection reset, 10 reset the progress, 11 clear hover
     * and hint, 12 back to the linked state, 13 pause menu, 14 start the scroll text, 16 next
     * slide, 17 sound on/off, 18 vibration on/off, 19 complete the level, 20 reset the result
     * step, 21 clear the drawn badges, 22 select the current level's mission and chapter, 23 ask
     * for a save, 24 help dialog, 25 step the language by up/down, 26 build the unlock summary,
     * 27 startDemo, 28 the level's intro slides, 29 and 73 resume play, 30 finish the menu step,
     * 31 option list (73), 32 leave for the level menu and refresh it, 33 and 34 the queued player
     * action (34 also while grabbing or climbing), 35 drop the splash images, 36 start worker 0,
     * 37 credits, 38 quit, 39 reset the transition, 42 vibrate, 43 start at the chosen mission,
     * 44 result (25), 45 reset progress and best scores, 46 quit confirmation (62), 47 and 52
     * store the menu value, 48 restore it, 49 level menu (11), 50 and 51 sound on and off,
     * 53 clear the effects, 54 close the pages, 55 leave and show the best score, 56 startLevel,
     * 57 no direct continue, 58 and 59 save and load the settings and progress, 60 and 61 the
     * menus 60 and 61, 62 resetLevel, 63 restart the level, 64 menu music, 65 scroll text to its
     * start, 66 reset the queue, 67 next page or slide, 68 stop the sounds, 69 ambient sound,
     * 70 leave with a delay, 71 leave the level, 72 restart the mission, 15 close the pending
     * objective (completeObjective); 40, 41 nothing.
     * An action that changes the state itself drops its entry's result (dispatchAction).
     */
    private static final void runAction(int actionId) {
        switch (actionId) {
            case 1:
                instance.openGameUrl();
                break;
            case 2:
                instance.initGameState();
                break;
            case 3:
                instance.applyLanguage();
                break;
            case 4:
                instance.checkDemoPrompt();
                break;
            case 5:
                resetScores();
                break;
            case 6:
                saveMenuSelection();
                break;
            case 7:
                markDemoDirty();
                break;
            case 8:
                startLevelTimer();
                break;
            case 9:
                leaveToMenu();
                break;
            case 10:
                resetProgress();
                break;
            case 11:
                clearTarget();
                break;
            case 12:
                changeState(stateLinks[currentState], true);
                break;
            case 13:
                openPauseMenu();
                break;
            case 14:
                startStoryTimer();
                break;
            case 15:
                // OK on the pending objective (34): the stage's script carries out its order.
                completeObjective();
                break;
            case 16:
                nextSlide();
                break;
            case 17:
                toggleSound();
                break;
            case 18:
                toggleVibration();
                break;
            case 19:
                completeLevel();
                break;
            case 20:
                resetResultStep();
                break;
            case 21:
                resetBadges();
                break;
            case 22:
                syncSelection();
                break;
            case 23:
                requestSave();
                break;
            case 24:
                showHelpDialog();
                break;
            case 25:
                instance.changeLanguage();
                break;
            case 26:
                buildUnlockSummary();
                break;
            case 27:
                startDemo();
                break;
            case 28:
                loadIntroSlides();
                break;
            case 29:
                requestResume();
                break;
            case 30:
                instance.finishSelection();
                break;
            case 31:
                changeState(73, false);
                break;
            case 32:
                instance.leaveAndRefreshMenu();
                break;
            case 33:
                handleActionKey();
                break;
            case 34:
                forceAction();
                break;
            case 35:
                clearSplash();
                break;
            case 36:
                startMainThread();
                break;
            case 37:
                startCredits();
                break;
            case 38:
                quitGame();
                break;
            case 39:
                resetTransition();
                break;
            case 40:
                loadOutroSlides();
                break;
            case 41:
                break;
            case 42:
                vibrateShort();
                break;
            case 43:
                jumpToSelectedWorld();
                break;
            case 44:
                changeState(25, false);
                break;
            case 45:
                resetAll();
                break;
            case 46:
                changeState(62, false);
                break;
            case 47:
                storeMenuState();
                break;
            case 48:
                restoreMenuSelection();
                break;
            case 49:
                openLevelMenu();
                break;
            case 50:
                turnSoundOn();
                break;
            case 51:
                turnSoundOff();
                break;
            case 52:
                storeMenuState();
                break;
            case 53:
                clearSlots();
                break;
            case 54:
                closePages();
                break;
            case 55:
                instance.leaveAndShowBest();
                break;
            case 56:
                startLevel();
                break;
            case 57:
                clearContinueDirectly();
                break;
            case 58:
                saveSettings();
                break;
            case 59:
                loadSettings();
                break;
            case 60:
                changeState(60, false);
                break;
            case 61:
                changeState(61, false);
                break;
            case 62:
                resetLevel();
                break;
            case 63:
                instance.resetAndReload();
                break;
            case 64:
                startMenuMusic();
                break;
            case 65:
                resetStoryText();
                break;
            case 66:
                resetQueue();
                break;
            case 67:
                advancePages();
                break;
            case 68:
                stopSounds();
                break;
            case 69:
                updateAmbientSound();
                break;
            case 70:
                leaveWithDelay();
                break;
            case 71:
                leaveLevel();
                break;
            case 72:
                restartWorld();
                break;
            case 73:
                requestResume();
                break;
            default:
                break;
        }
    }

    private static final void startIfValid(int timerId) {
        // 255 means no thread to start.
        if (timerId == 255) {
            return;
        }
        startDefaultThread(timerId);
    }

    private static final void dispatchStoredKey() {
        // The current state's value is an index into stringValues; the key stored there is
        // re-dispatched.
        int index = stateValues[currentState];
        int key = stringValues[index];
        dispatchAction(key);
    }

    /**
     * Result codes: 0 means not handled; -3 means handled with no change; -2 replays the key
     * stored for the current value; -1 resets to the start; -4 returns along the state link; 83
     * and above run a script; anything else is a target state id.
     */
    private static final boolean handleResult(int result) {
        if (result == 0) {
            return false;
        }
        if (result == (-3)) {
            return true;
        }
        if (result == (-2)) {
            dispatchStoredKey();
        } else if (result == (-1)) {
            resetToStart();
        } else if (result == (-4)) {
            changeState(stateLinks[currentState], true);
        } else if (result >= 83) {
            runScriptFrom(result);
        } else {
            changeState(result, false);
        }
        return true;
    }

    /**
     * The state is set to 0 directly, not through changeState, so no links are updated and no
     * transition hooks run.
     */
    private static final void resetToStart() {
        currentState = 0;
        resetStage();
        quitGame();
    }

    // State 0 has no links, soft keys or menu items, so no key acts while the app shuts down.
    private static final void resetStage() {
        for (int state = stateLinks.length; --state >= 0; ) {
            stateLinks[state] = 0;
        }
        for (int slot = 0; slot < 6; slot++) {
            keyActions[slot] = -128;
        }
        valueCounter = 0;
    }

    /**
     * Entries from the script's start index are scanned until one whose condition holds; its
     * action and result then run. The loop has no bound, so every script must end in an entry
     * whose condition always holds, such as id 0.
     */
    private static final void runScriptFrom(int startIndex) {
        int i = getTableValue(2, (startIndex - 83),
                0);
        while (true) {
            int entry;
            if (!checkCondition((entry = getTableValue(3, i,
                    0)) & 255)) {
                i++;
            } else {
                runAction((entry >> 8) & 255);
                // The unsigned shift keeps the result code non-negative when bit 31 of the entry
                // is set; dispatchAction uses a signed shift, which is what lets its negative
                // codes appear.
                handleResult(entry >>> 16);
                return;
            }
        }
    }

    /*
     * Conditions: 1 the full game's address can be offered (demo), 2 the demo's buy choice is
     * marked, 3 the text box is ready, 4 a level inside a mission, 5 the level is finished,
     * 6 the option changed, 7 the chosen mission is locked, 8 the sound settings changed since
     * saved, 9 the final mission cleared the first time, 10 missions newly unlocked, 11 play is
     * frozen, 12 the demo plays, 13 an objective is pending, 14 paused, 15 more than one language,
     * 16 a won level not yet selected in the menus, 17 more slides, 18 demo build, 19 go straight
     * on to the next level, 20 the language is still to choose, 21 a score combo runs,
     * 22 progress to continue, 23 no queued player action, 24 sound is on.
     */
    // The low 7 bits select the condition; values above 127 negate it.
    private static final boolean checkCondition(int id) {
        boolean result = true;
        switch (id & 127) {
            case 1:
                result = isLinkEnabled();
                break;
            case 2:
                result = isDemoFlagSet();
                break;
            case 3:
                result = isLoaded();
                break;
            case 4:
                result = atMidWorldLevel();
                break;
            case 5:
                result = isLevelFinished();
                break;
            case 6:
                result = instance.optionsChanged();
                break;
            case 7:
                result = isSelectedWorldLocked();
                break;
            case 8:
                result = settingsChanged();
                break;
            case 9:
                result = isFirstFinalWorldClear();
                break;
            case 10:
                result = hasNewUnlocks();
                break;
            case 11:
                result = isFrozen();
                break;
            case 12:
                result = isDemoPlaying();
                break;
            case 13:
                result = hasPendingObjective();
                break;
            case 14:
                result = isAppPaused();
                break;
            case 15:
                result = hasMultipleLanguages();
                break;
            case 16:
                result = isProgressPending();
                break;
            case 17:
                result = instance.hasMoreSlides();
                break;
            case 18:
                result = isDemoMode();
                break;
            case 19:
                result = shouldContinueDirectly();
                break;
            case 20:
                result = initLanguage();
                break;
            case 21:
                result = hasCombo();
                break;
            case 22:
                result = hasSaveData();
                break;
            case 23:
                result = !instance.hasQueuedActions();
                break;
            case 24:
                result = isChannel1On();
                break;
            case 25:
                result = hasCurrentSlide();
                break;
            default:
                break;
        }
        // For example, id 131 tests condition 3 and inverts it; id 0 or any unknown id counts as
        // true.
        if (id > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    public static final void paintScreen(Graphics g) {
        lastFrameTime = getGameTime();
        // The time is stamped before the redraw check, so lastFrameTime advances even on frames
        // that draw nothing.
        if (!shouldRedraw()) {
            return;
        }
        needsRedraw = false;
        // The painted frames, counted in every state: the menu badges and the slide figure's
        // flicker run on this count.
        paintCount++;
        // A full-redraw request is latched for this frame and the pending flag cleared, so
        // requests made while painting apply to the next frame.
        fullRedraw = pendingFullRedraw;
        pendingFullRedraw = false;

        paint(g);

        // One painter per state; the state list above changeState tells what each one shows.
        switch (currentState) {
            // The game: the scene with the aim (repainted every frame); runLoop steps the play.
            case 16:
                drawGameScene(true);
                break;
            // The level menu: the mission's name under the selector, its best and stars above.
            case 11:
                instance.updateMenu();
                showSelector(1, missionNameText(), null, true);
                drawLevelRating(2);
                break;
            // Menus: on the badges, on the stars, or over the dimmed game.
            case 1:
                showMenuState(false, false);
                break;
            case 2:
            case 4:
            case 17:
            case 18:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
            case 48:
            case 50:
            case 51:
            case 53:
            case 55:
            case 57:
            case 58:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 74:
            case 80:
            case 82:
                showMenuState(false, true);
                break;
            case 7:
            case 28:
            case 56:
            case 73:
                showMenuState(true, false);
                break;
            // The demo's texts and the full game's address, under the demo's title.
            case 3:
            case 5:
            case 36:
            case 37:
            case 43:
                drawCurrentText();
                instance.checkDemoTick();
                break;
            // Texts on the stars, plain or framed.
            case 6:
            case 8:
            case 9:
            case 10:
            case 45:
            case 46:
            case 54:
            case 59:
                drawCurrentText();
                showDialog(null, true);
                break;
            case 29:
            case 31:
            case 33:
                drawCurrentText();
                showWrappedDialog(null);
                break;
            // Texts over the game (letterbox opening with the state); the score with its medals.
            case 12:
            case 13:
            case 14:
            case 25:
            case 26:
            case 32:
            case 38:
            case 49:
            case 76:
                drawCurrentText();
                showSceneDialog(5, getStateElapsed(), 300);
                break;
            case 15:
            case 34:
            case 79:
            case 81:
                drawCurrentText();
                showSceneFrame(getStateElapsed(), 300);
                break;
            case 35:
                drawCurrentText();
                instance.drawResultsScreen();
                break;
            // The pause and continue labels (or none) over the dimmed game.
            case 24:
            case 27:
            case 30:
                showGameScreen(null, instance.getCurrentString());
                break;
            // Loading: on the stars, on a panel, over the dimmed or the plain game.
            case 19:
                showLoading();
                break;
            case 20:
                showPanelLoading();
                break;
            case 21:
                showGameLoading(true);
                break;
            case 22:
                showGameLoading(false);
                break;
            // The story and the credits scroll, then 75 shows the closing message.
            case 23:
                drawCurrentText();
                showStory();
                updateStory();
                break;
            case 52:
                drawCurrentText();
                showCredits();
                updateCredits();
                break;
            case 75:
                drawMessageScreen();
                break;
            case 47:
                updateSplash();
                break;
            case 72:
                drawLanguageMenu();
                break;
            case 77:
                showSlide();
                break;
            case 78:
                instance.displaySlide();
                break;
            default:
                break;
        }
        drawStatus();
        // fullRedraw stays set through the state painter and drawStatus, then drops, so isDirty is
        // only true for one frame unless the app is paused.
        fullRedraw = false;
        frameDrawn = true;
    }

    public static final void resetTimer() {
        gameTimer.reset();
    }
   public static byte chapterCount;
   public static byte[] missionFirstLevels;
   public static int[] worldRequirements;
   public static int coneLeftX;
   public static int coneLeftY;
   public static int coneRightX;
   public static int coneRightY;
   public static int fireDelayStart;
   public static int squadCover;
   public static int incomingFire;
   public static int actionCount;
   public static boolean actionFlag;
   public static int actionTimer;
   public static int lastTargetY;
   public static int queueCount;
   public static int maxCover;
   public static int itemTileCount;
   public static boolean cheatsEnabled;
   public static boolean cheatFlag;
   public static boolean hasMenu;
   public static boolean hasList;
   public static boolean autoPlay;
   // The map's enemy groups (codes 31-34, 43) are placed; a cheat switches them off and on.
   public static boolean enemiesOn;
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
   public static int chainLength;
   public static int hitCount;

   public static final void runTurn(boolean restart) {
      // The spawning pass runs only on a fresh turn. A restart skips it and only re-applies the
      // cell codes below.
      if(!restart) {
         itemTileCount = 0;
         int cell = mapWidth * mapHeight;

         while(--cell >= 0) {
            byte code;
            if((code = keyBuffer[cell]) == 42) {
               // Code 42 cells are counted here before any other handling, so itemTileCount reflects
               // the map as loaded.
               ++itemTileCount;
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
                     if(cellKind(x, y) == 44) {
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
               if((group = placeUnit((byte)0, (byte)(squadMode == 0 ? 6 : 1), 49152 * col, 49152 * row, (byte)0, direction)) != -1) {
                  byte slot = groupHead[group];
                  playerGroup = group;
                  playerUnit = slot;
                  facingX = unitStepX[slot];
                  facingY = unitStepY[slot];
                  if(squadMode == 1) {
                     actionCount = 3;
                     actionFlag = false;
                     selectTarget(64, 1, true);
                     // On this difficulty the unit is shifted one tile right and two tiles down
                     // from its spawn cell.
                     posX[playerUnit] += 49152;
                     posY[playerUnit] += 98304;
                  }
               }
            }
         }
      }

      enemyGroupCount = 0;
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
            setTile(col, row, (byte)27, false);
         }

         // Bits 0 to 5 of blockMask disable codes 25 to 30. For example, a mask of 4 clears every
         // code-27 cell.
         if(blockMask != 0 && code >= 25 && code <= 30 && (blockMask & 1 << code - 25) != 0) {
            setTile(col, row, (byte)0, false);
         }

         byte current;
         // This re-reads the cell because the two setTile calls above may have changed it.
         if((current = keyBuffer[cell]) >= 31 && current <= 34 || current == 43) {
            // Code 43 spawns the same kind as 31, but the unit is also given flag 128.
            byte kind = current == 43 ? (byte)31 : current;
            byte spawned;
            // Unit kinds 1 to 4 come from codes 31 to 34. Only kind 1 gets size 6; the others get
            // size 1.
            if(!restart && enemiesOn && (spawned = placeUnitOfKind((byte)(kind - 31 + 1), kind == 31 ? (byte)6 : (byte)1, 49152 * col, 49152 * row, (byte)1, 0)) != -1) {
               if(current == 43) {
                  setGroupFlag(spawned, 128, true, false);
               }

               boolean altMode = kind == 32;
               tryAdvance(spawned, altMode ? 0 : 1, altMode, false);
               // The group starts out on its route: it follows the direction tiles (handleTerrain)
               // until it sees the squad. A sentry (kind 2) has no other way onto it (moveUnit).
               setGroupFlag(spawned, 4, true, false);
            }
            continue;
         }

         if(current == 27) {
            // Code 27 cells need startRank 3 or more, code 28 cells need 2 or more, and code 42
            // cells need 4 or more.
            if(startRank > 2) {
               addMarker(current, tileCenter(col), tileCenter(row));
            }
            continue;
         }

         if(current == 28) {
            if(startRank > 1) {
               addMarker(current, tileCenter(col), tileCenter(row));
            }
            continue;
         }

         if(current == 14) {
            setTurret(centerX, centerY);
            continue;
         }

         if(current != 30 && current != 45) {
            if(current == 29) {
               placeMarker(centerX, centerY, -1, (byte)1);
               continue;
            }

            if(current == 42 && startRank > 3) {
               placeMarker(centerX, centerY, -1, (byte)3);
            }
            continue;
         }

         maybeSpawnPickup(restart, current, row, col);
      }
   }

   public static final byte placeUnit(byte kind, byte size, int x, int y, byte aiMode, int direction) {
      byte count = scaleGroupSize(kind, size);
      byte group;
      // If group assignment fails, the allocated slot is released again, so a partially built
      // group never survives.
      if((group = (byte)createGroup(kind, (byte)-3, (byte)-2, x, y, (byte)0, direction)) != -1) {
         if(!addGroupMembers(kind, count, x, y, group)) {
            uncountGroup(group);
            clearGroup(group);
            return -1;
         }

         groupState[group] = aiMode;
      }

      return group;
   }

   public static final byte placeUnitOfKind(byte kind, byte size, int x, int y, byte aiMode, int direction) {
      return (byte)createGroup(kind, aiMode, (byte)-2, x, y, scaleGroupSize(kind, size), direction);
   }

   public static final boolean addGroupMembers(byte kind, int count, int x, int y, byte group) {
      byte leader;
      // The leader keeps the group's facing. The other members start with direction 384.
      if((leader = (byte)addMember(group, kind, x, y, groupHeading[group])) == -1) {
         return false;
      }

      // The group holds one leader plus count-1 more members. A count of 1 or less adds only the
      // leader.
      int index = count - 1;

      while(--index >= 0) {
         byte member;
         if((member = (byte)addMember(group, kind, x, y, 384)) != -1) {
            int memberX;
            int memberY;
            if(kind == 0) {
               formationPosition(leader, member, kind == 0, false, true);
               // For kind 0, formationPosition reports the member position through resultX and
               // resultY.
               memberX = resultX;
               memberY = resultY;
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
         loadResourceSection(normalizePath("/levels"), 0, false);
         int offset = 0;
         // The header section holds three count bytes, then levelCount action codes, then
         // chapterCount bytes and two runs of missionCount bytes. After those come missionCount
         // 4-byte ints, which are read at the running offset.
         offset++;
         chapterCount = byteTable[0];
         offset++;
         missionCount = byteTable[1];
         // The "gd" record keeps one best score per world (statCount of them).
         statCount = missionCount;
         offset++;
         levelCount = byteTable[2];
         levelTypes = new byte[levelCount];

         int index;
         for(index = 0; index < levelCount; ++index) {
            levelTypes[index] = byteTable[offset++];
         }

         chapterMissionCounts = new byte[chapterCount];

         for(index = 0; index < chapterCount; ++index) {
            chapterMissionCounts[index] = byteTable[offset++];
         }

         missionLevelCounts = new byte[missionCount];

         for(index = 0; index < missionCount; ++index) {
            missionLevelCounts[index] = byteTable[offset++];
         }

         missionFirstLevels = new byte[missionCount];

         for(index = 0; index < missionCount; ++index) {
            missionFirstLevels[index] = byteTable[offset++];
         }

         worldRequirements = new int[missionCount];

         for(index = 0; index < missionCount; ++index) {
            worldRequirements[index] = readInt(byteTable, offset);
            offset += 4;
         }

         levelScores = missionBest = bestScores = new int[missionCount];
         savedStats = bestScores;
      }
   }

   public static final void loadLevel(int level) {
      // Section 0 is the header, so level n is stored in section n+1.
      loadResourceSection(normalizePath("/levels"), level + 1, false);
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
         // This is a bubble sort over the first 48 entries of drawOrder, by descending posY,
         // repeated until a full pass makes no swap.
         int index = 48;

         while(--index > 0) {
            int current = drawOrder[index];
            int previous = drawOrder[index - 1];
            if(posY[current] > posY[previous]) {
               drawOrder[index] = previous;
               drawOrder[index - 1] = current;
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
      return cellKind(tileOf(x), tileOf(y));
   }

   public static final void setViewWidth(int width) {
      viewWidth = width;
   }

   public static final void resetQueue() {
      queueCount = 0;
      queueLast = -1;
   }

   public static final void pushQueue(int value) {
      // The queue is a ring of 11 entries, and queueLast points at the newest one. queueCount
      // keeps counting past 11, so it is not a valid index; after 12 pushes the first entry has
      // been overwritten.
      queueLast = (queueLast + 1) % 11;
      actionQueue[queueLast] = value;
      ++queueCount;
   }

   public static final void selectTarget(int cell, int anchor, boolean finished) {
      hintActive = true;
      hoverCell = cell;
      resolveAnchor(anchor);
      hintX = resultX;
      hintY = resultY;
      selectTick = frameTick;
      pickupRising = finished;
      markDirty(true);
   }

   public static final void clearTarget() {
      hintX = -1;
      hintY = -1;
      hoverCell = -1;
      selectTick = -1;
      hintActive = false;
   }

   public static final void setUnitPosition(int group, int unit, int x, int y) {
      posX[unit] = x;
      posY[unit] = y;
      byte code = cellAt(x, y);
      // The code of the cell the unit stands on.
      unitDirection[unit] = code;
      boolean wasSolid = hasUnitFlag(unit, 2);
      boolean solid = isSolidTile(code);
      setUnitFlag(unit, 2, solid, false);
      if(wasSolid != solid) {
         updateUnitStep(groupType[group], unit, unitAngle[unit]);
      }

      int offsetX = tileRemainder(x);
      int offsetY = tileRemainder(y);
      boolean masked;
      // A unit on a solid cell is never counted as next to code 24.
      boolean nearby = !(masked = hasUnitFlag(unit, 2)) && hasNeighbourOf(24, x, y);
      setUnitFlag(unit, 4, nearby, false);
      if(group == playerGroup) {
         boolean edge = nearEdge(x, y, offsetX, offsetY);
         setUnitFlag(unit, 128, edge, false);
         if(edge) {
            edgeTime[unit] = frameTick;
         }

         int target;
         int mask;
         boolean value;
         if(unit == playerUnit) {
            if(nearby || cellAt(x + cursorDx, y + cursorDy) == 24) {
               // The 256 flag is left alone when mask 1 is already set, or when a column was seen
               // within the last 8 ticks and the time gap is at least 100.
               if(hasUnitFlag(unit, 1) || frameTick - unitFlagTime[unit] <= 8 && getGameTime() - getLastPressTime() >= 100) {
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
            boolean leaderNearby = unit != playerUnit && hasUnitFlag(playerUnit, 4);
            target = unit;
            mask = 4;
            if(leaderNearby && !masked) {
               value = true;
            } else {
               value = false;
            }
         }

         setUnitFlag(target, mask, value, false);
      }

   }

   private static boolean hasNeighbourOf(int code, int x, int y) {
      return cellAt(x - 49152, y) == code||cellAt(x + 49152, y) == code||cellAt(x, y - 49152) == code||cellAt(x, y + 49152) == code;
   }

   private static boolean nearEdge(int x, int y, int offsetX, int offsetY) {
      // 36864 and 12288 are three quarters and one quarter of a tile. A blocked side only counts
      // when the unit is not already hugging the opposite side of its tile.
      return offsetX < 36864 && isBlockedAt(x - 49152, y, false) || offsetX > 12288 && isBlockedAt(x + 49152, y, false) || offsetY < 36864 && isBlockedAt(x, y - 49152, false) || offsetY > 12288 && isBlockedAt(x, y + 49152, false);
   }

   public static final void setUnitState(int type, int unit, int direction) {
      unitAngle[unit] = direction;
      turnTime[unit] = frameTick;
      updateUnitStep(type, unit, direction);
   }

   public static final void updateUnitStep(int type, int unit, int direction) {
      // Units on a cell flagged solid (mask 2) always move at 4915, whatever their type.
      int speed = hasUnitFlag(unit, 2)?4915:(type == 0?9830:(type == 2?7021:(type == 1?4096:(type == 4?4915:6144))));
      int stepX = cosScaled(direction, speed);
      int stepY = sinScaled(direction, speed);
      unitStepX[unit] = stepX;
      unitStepY[unit] = stepY;
      if(unit == playerUnit) {
         // When the player unit is slowed, the facing still leads by the normal type-0 step of
         // 9830, so the camera look-ahead does not shrink with movement speed.
         if(speed == 4915) {
            facingX = cosScaled(direction, 9830);
            facingY = sinScaled(direction, 9830);
         } else {
            facingX = stepX;
            facingY = stepY;
         }
      }

   }

   public static final void attackNearest() {
      int slot = playerUnit;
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
         setGroupFlag(group, 2, false, false);
         byte aiMode;
         if(target != -1 || (aiMode = groupState[group]) != 2 && aiMode != 3 && aiMode != 4 && aiMode != 5) {
            continue;
         }

         for(int unit = groupHead[group]; unit != -1; unit = unitNext[unit]) {
            int unitX = posX[unit];
            int unitY = posY[unit];
            // The target must be within 245760, which is five tiles, and inside the attack sector
            // but not the guard sector.
            if(!hasUnitFlag(unit, 8) && isInsideCircle(x, y, unitX, unitY, 245760) && isInSector(coneLeftX, coneLeftY, x, y, unitX, unitY, 4096)
                  && !isInSector(coneRightX, coneRightY, x, y, unitX, unitY, 4096)) {
               scanPath(unit, tileX, tileY);
               // scanPath's answers: a solid tile hides the target, a low wall (24) slows the shot.
               pathBlocked = bAHidden;
               pathHasWall = bADuckHead;
               if(!pathBlocked) {
                  boolean typeTwo = groupType[group] == 2;
                  boolean flagged = hasGroupFlag(group, 16);
                  boolean released = hasGroupFlag(group, 32);
                  if(typeTwo) {
                     // A type-2 group with flag 16 but not flag 32 is marked with flag 2 and
                     // skipped as a target. The outer loop then keeps searching.
                     if(flagged && !released) {
                        setGroupFlag(group, 2, true, false);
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
         if(fireDelayStart == -1) {
            fireDelayStart = frameTick;
         } else if(groupType[targetGroup] != 3) {
            int delay = comboTimes[groupType[unitGroup[target]] - 1];
            // A wall on the path multiplies the delay by 4 when the target has mask 4, otherwise
            // by 2 when the attacker does. A base of 4 becomes 16 or 8.
            if(pathHasWall) {
               if(hasUnitFlag(target, 4)) {
                  delay <<= 2;
               } else if(hasUnitFlag(slot, 4)) {
                  delay <<= 1;
               }
            }

            if(frameTick - fireDelayStart >= delay) {
               hitUnit(target, posX[slot], posY[slot], false);
               fireDelayStart = frameTick;
            }
         }

         setGroupFlag(targetGroup, 2, true, false);
         return;
      }

      // With no target, the timer is reset so the next sighting starts a fresh wait.
      fireDelayStart = -1;
   }

   public static final void updateCover() {
      if(incomingFire == 0) {
         // The cooldown stays within 0 to maxCover. It rises by 4 when idle and falls by
         // incomingFire*comboLevel/2 otherwise.
         squadCover = clampValue(squadCover + 4, 0, maxCover);
      } else {
         squadCover = clampValue(squadCover - incomingFire * comboLevel / 2, 0, maxCover);
      }

      if(squadCover == 0) {
         for(int unit = groupHead[playerGroup]; unit != -1; unit = unitNext[unit]) {
            if(hasUnitFlag(unit, 16)) {
               hitUnit(unit, shooterX, shooterY, false);
               // After a strike, the cooldown is refilled only when the active group still has
               // more than one unit.
               if(groupSize[playerGroup] > 1) {
                  squadCover = maxCover;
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
      forcedMode = -1;
   }

   public static void handleCommand(int command) {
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
               forcedMode = 4;
               break;
            case 9831:
               if(state == 16) {
                  completeLevel();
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
               if(!cheatFlag && state == 16) {
                  // Both score cheats are blocked once a cheat has been used (cheatFlag).
                  saveScore = -268435457;
                  currentLevel = 9 == missionCount - 1?levelCount - 1:missionFirstLevels[10] - 1;
                  currentSlot = currentLevel - 1;
                  setPendingKey(69);
               }
               break;
            case 14118:
               modeChanged = !modeChanged;
               break;
            case 16998:
               holdFor(2000);
               cascading = true;
               checkMove(levelTypes[currentLevel], 58, 17);
               break;
            case 18022:
               fastForward = true;
               break;
            case 18230:
               if(state == 16) {
                  setGrenades(3, false);
                  setGrenades(1, true);
               }
               break;
            case 25463:
               if(state == 16) {
                  keyMenu = false;
                  setPendingKey(73);
               }
               break;
            case 26166:
               enemiesOn = false;
               break;
            case 26232:
               fastForward = false;
               break;
            case 26679:
               if(state == 16) {
                  reloadLevel();
               }
               break;
            case 29219:
               if(state == 16) {
                  while(!fastForward && groupSize[playerGroup] > 1) {
                     removeUnit(groupHead[playerGroup]);
                  }
               }
               break;
            case 29300:
               forcedMode = -1;
               break;
            case 29494:
               enemiesOn = true;
               break;
            case 29495:
               if(state == 16) {
                  loadLevel(currentLevel);
                  computeCameraBounds();
                  resetCamera();
               }
               break;
            case 29538:
               if(state == 16) {
                  releaseChain(playerGroup);
               }
               break;
            case 29539:
               if(state == 16) {
                  releaseFirstType2();
               }
               break;
            case 29542:
               clearSlots();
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
               frameTick = baseTime + actionDuration;
               break;
            case 34404:
               if(!cheatFlag) {
                  saveScore = -268435457;
                  setFlag(4, true);
                  setFlag(2, true);
                  setFlag(7, true);
                  setFlag(1, true);
                  setFlag(8, true);
                  setFlag(0, true);
                  setFlag(3, true);
               }
               break;
            case 34662:
               forcedMode = 0;
               break;
            default:
               handled = false;
               break;
         }

         // Codes in this range select a level directly
         if(!cheatFlag && command >= 489217 && command <= 489237 && state == 16) {
            int lowByte;
            // levelPick indexes missionFirstLevels, so it must stay below missionCount.
            byte levelPick = (byte)((lowByte = command & 255) / 16 * 10 + lowByte % 16 - 1);
            currentLevel = missionFirstLevels[levelPick];
            setPendingKey(69);
            handled = true;
         }

         cheatFlag |= handled;
      }

   }

   // Removes every unit of the group, the last one first, as removeEnemyGroups does.
   public static final void releaseChain(int group) {
      while(groupSize[group] > 0) {
         removeUnit(groupTail[group]);
      }
   }

   // Removes the first type-2 group whose units are on the map.
   public static final void releaseFirstType2() {
      for(int group = 0; group < 32; group++) {
         if(groupState[group] != -128 && groupState[group] != 1 && groupType[group] == 2) {
            releaseChain(group);
            return;
         }
      }
   }

   public static final int addBlastEvent(int x, int y, boolean explosive) {
      // Unless moving at full speed, the drag offset is a quarter of the cursor step. A step of
      // 9830 gives 2457.
      dragOffsetX = facingX / (explosive?1:4);
      dragOffsetY = facingY / (explosive?1:4);
      return allocSlot((byte)0, x, y, explosive?1073741824:0, getGameTime());
   }
    public static int resourceOffset;
    public static int keyStates;
    private static int pressedKey;
    public static int[] tempInts;
    public static int readPosition;
    public static int moveOriginX;
    public static int moveOriginY;
    public static int moveDeltaX;
    public static int moveDeltaY;
    public static int lastDeltaX;
    public static int lastDeltaY;
    public static int pendingState;
    public static int scrollBaseY;
    public static int stateId;
    public static boolean repaintNeeded;
    public static byte soundSetting;
    public static byte musicSetting;
    public static byte vibrationSetting;
    public static byte languageSetting;
    public static byte[] recordBytes;
    public static final int[] unitDistances;
    public static int lastFacing;
    public static boolean actionTaken;
    public static boolean cutsceneActive;
    public static int cursorTile;
    public static int cursorFrame;
    public static int pageCount;
    public static int pageIndex;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelStyle;
    public static boolean showGrid;
    public static boolean showPath;
    public static boolean showRange;
    public static boolean showHud;
    public static boolean introSeen;
    public static boolean tutorialSeen;
    public static int[] slotX;
    public static int[] slotY;
    public static int effectSeed;
    public static int storyEndTime;
    public static int creditsEndTime;
    public static int slideIndex;
    public static int slideLast;
    public static int moveKeys;
    public static int prevMoveKeys;
    public static int moveStartTick;
    public static boolean moveBlocked;
    public static int actionTarget;
    public static boolean transitionActive;
    public static int scriptIndex;
    public static int slideTimer;
    public static int endingId;
    public static boolean textDirty;
    public static String slideText;
    public static boolean effectActive;

    public static final void scatterBlasts(int centerX, int centerY) {
        int[] spawned = new int[6];
        // Seeding from the time base makes the six scatter angles repeatable for the same time
        // value.
        SeededRandom.random.setSeed(getGameTime());

        for (int i = 0; i < spawned.length; i++) {
            int angle = SeededRandom.next();
            spawned[i] = addBlastEvent(
                    centerX + cosScaled(angle, 98304),
                    centerY + sinScaled(angle, 65536),
                    false);
            if (spawned[i] != -1)
                pathX[spawned[i]] -= i;
        }

        for (int i = 0; i < spawned.length; i++) {
            if (spawned[i] == -1)
                continue;
            for (int j = i + 1; j < spawned.length; j++) {
                if (spawned[j] == -1)
                    continue;
                // This orders the spawned slots by descending slotY value, which allocSlot
                // fills with pixelY. slotX is swapped with it so each x stays paired with its y.
                // pathX and pathY are not swapped, so the per-slot parameters stay with the slot
                // index.
                if (slotY[spawned[i]] < slotY[spawned[j]]) {
                    int p = slotX[spawned[i]];
                    slotX[spawned[i]] = slotX[spawned[j]];
                    slotX[spawned[j]] = p;

                    p = slotY[spawned[i]];
                    slotY[spawned[i]] = slotY[spawned[j]];
                    slotY[spawned[j]] = p;
                }
            }
        }
    }

    public static final void addSparkEvent(int pixelX, int pixelY, int direction, boolean bigSpark) {
        // direction is packed above a one-bit big-spark flag. drawSpark gets the direction back
        // with >> 1 and the big-spark flag with & 1.
        allocSlot((byte) 1, pixelX, pixelY, direction << 1 | (bigSpark ? 1 : 0), frameCounter);
    }

    public static final void addLeaveEvent(int pixelX, int pixelY) {
        allocSlot((byte) 2, pixelX, pixelY, 0, getGameTime());
    }

    /** 登记地块标记效果，成功时给该地块打上标记位。 */
    public static final void markTile(int pixelX, int pixelY, int cellRow, int cellCol) {
        int slot;
        // The tile index is row * mapWidth + col. Example: row 2, col 3 on a 20-wide map gives 43.
        // If no slot is free, or the state is not 16, the tile is left unmarked.
        if ((slot = allocSlot((byte) 11, pixelX, pixelY, cellRow * mapWidth + cellCol,
                frameTick * 70)) != -1) {
            // Bit 0x80 marks the tile as holding an effect. freeSlot clears it using the tile
            // index stored in pathX, so that index must not change while the slot is live.
            terrainTiles[cellRow * mapWidth + cellCol] |= 0x80;
        }
    }

    public static final void addDebrisEvent(int pixelX, int pixelY) {
        allocSlot((byte) 6, pixelX, pixelY, 0, getGameTime());
    }

    public static final void addEventAt(byte type, int pixelX, int pixelY) {
        allocSlot(type, pixelX, pixelY, 0, getGameTime());
    }

    // -----------------------------------------------------------------
    // 效果用随机数
    // -----------------------------------------------------------------

    /** 重置效果随机流。 */
    public static final void setRandomState(int seed) {
        effectSeed = seed;
    }

    /** 推进随机流并返回非负值。 */
    public static final int nextRandom() {
        // The effect stream is fully determined by effectSeed, so setRandomState with the same seed
        // replays the same sequence every frame. This keeps per-slot effects stable instead of
        // flickering.
        effectSeed = effectSeed + 845421 ^ 0xdeece66d;
        // Masking with 0x7fffffff clears the sign bit, so the result is never negative.
        return effectSeed * -554899859 + 11 & 0x7fffffff;
    }

    /** 推进效果随机流。 */
    public static final void advanceRandom(int steps) {
        effectSeed += steps;
    }

    // -----------------------------------------------------------------
    // 效果槽
    // -----------------------------------------------------------------

    /**
     * 分配一个空闲效果槽，写入参数并记下入槽时刻。
     * 不在状态 16 或没有空槽时返回 -1。
     */
    public static final int allocSlot(byte type, int pixelX, int pixelY, int param1, int param2) {
        if (getCurrentState() != 16)
            return -1;
        int free = -1;
        for (int i = 0; i < 8; i++) {
            if (slotTypes[i] == -1) {
                free = i;
                break;
            }
        }
        if (free == -1)
            return -1;
        slotTypes[free] = type;
        slotX[free] = pixelX;
        slotY[free] = pixelY;
        pathX[free] = param1;
        pathY[free] = param2;
        // The start time is stored in milliseconds, assuming 70 ms per frame tick, to match
        // drawSlots and slotDuration. The param2 value goes into pathY, not into the start time.
        slotStartTimes[free] = frameTick * 70;
        return free;
    }

    /** 清空全部效果槽。 */
    public static final void clearSlots() {
        for (int i = 0; i < 8; i++)
            slotTypes[i] = -1;
    }

    /** 各类效果的持续时间（毫秒），-1 表示不会自行结束。 */
    public static final int slotDuration(int slot) {
        switch (slotTypes[slot]) {
        case 0:
            return 400;
        case 1:
            return 300;
        case 2:
            return 2000;
        case 3:
            return -1;
        case 4:
            return -1;
        case 5:
            return -1;
        case 6:
            return 2000;
        case 7:
            return 1000;
        case 8:
        case 9:
        case 10:
            return 300;
        case 11:
            return -1;
        default:
            return 1000;
        }
    }

    /** 释放效果槽；地块类效果同时清除地块标记位。 */
    public static final void freeSlot(int slot) {
        switch (slotTypes[slot]) {
        case 3:
        case 11:
            // Only types 3 and 11 set the tile bit, so only they clear it. For these types pathX
            // must hold a valid index into terrainTiles.
            terrainTiles[pathX[slot]] &= 0x7f;
            break;
        default:
            break;
        }
        slotTypes[slot] = -1;
    }

    /** 绘制全部效果槽，到期的槽被释放。 */
    public static final void drawSlots(Graphics g, int mapLeft, int mapTop, int pass) {
        int ms = frameTick * 70;
        for (int i = 0; i < 8; i++) {
            if (slotTypes[i] != -1) {
                int progress;
                // Progress is elapsed milliseconds scaled to 0..1024 over the slot's duration.
                // Example: 150 ms into a 300 ms slot gives (150 << 10) / 300 = 512. A duration of
                // -1 makes the quotient zero or negative, so those slots are never freed here by
                // time.
                if ((progress = (ms - slotStartTimes[i] << 10) / slotDuration(i)) < 1024) {
                    drawSlot(g, pass, mapLeft, mapTop, i, progress);
                } else {
                    freeSlot(i);
                }
            }
        }
    }

    /** 按类型绘制单个效果槽，progress 为 0..1024 的进度。 */
    public static final void drawSlot(Graphics g, int pass, int mapLeft, int mapTop, int slot, int progress) {
        int x = fromFixed(slotX[slot]) - mapLeft;
        int y = fromFixed(slotY[slot]) - mapTop;

        switch (slotTypes[slot]) {
        case 0: {
            // Bit 30 of param1 selects the explosion variant of type 0. Other type 0 slots draw a
            // white disc instead.
            if (pathX[slot] >> 30 == 1) {
                drawExplosion(g, pass, x, y, progress, slot, pathY[slot]);
                return;
            }
            setColor(g, 16777215);
            // The disc grows to 96 px over progress 0..300, then shrinks back to 0 over the
            // remaining 724 units.
            int size = progress < 300 ? 96 * progress / 300 : 96 - 96 * (progress - 300) / 724;
            fillArc(g, x - (size >> 1), y - (size >> 1), size, size);
            return;
        }
        case 1:
            drawSpark(g, pass, x, y, progress, slot, pathX[slot] >> 1, (pathX[slot] & 1) == 1, pathY[slot]);
            return;
        case 2:
            drawSparkle(g, pass, x, y, progress, pathY[slot]);
            return;
        case 3:
            return;
        case 4:
            return;
        case 5:
            return;
        case 6:
            drawDebris(g, pass, x, y, progress, pathY[slot] + slot);
            return;
        case 7:
            return;
        case 8:
            drawFade(g, x, y, progress, 866844671);
            return;
        case 9:
        case 10:
            drawFade(g, x, y, progress, 872393216);
            return;
        case 11:
            drawRisingDots(g, x, y, pathY[slot], slot, pathX[slot]);
            break;
        default:
            break;
        }
    }

    /** 把 value 在 [from, to] 内映射到 0..1024。 */
    public static final int clampRatio(int value, int from, int to) {
        if (value <= from)
            return 0;
        if (value >= to)
            return 1024;

        return (value - from << 10) / (to - from);
    }

    /** 爆炸效果：隔帧让范围内的单位离场，再画闪电环和光晕。 */
    public static final void drawExplosion(Graphics g, int pass, int originX, int originY, int ratio, int slot,
            int seed) {
        if (pass != 0)
            return;

        // The unit scan runs only on even frames, which halves its cost. The radius still tracks
        // progress, so units are caught within a frame of being reached.
        if ((frameTick & 1) == 0) {
            // The radius grows linearly in fixed point from 0 to 245760 as ratio goes to 1024.
            // Example: ratio 512 gives 122880.
            int radius = 245760 * ratio >> 10;
            int cx = slotX[slot];
            int cy = slotY[slot];
            int i = 32;
            while (--i >= 0) {
                byte group = unitGroup[i];
                // A unit is skipped if it is the active unit, is type 5, has mask 8, or already
                // has flag 32. This makes each unit leave at most once per blast.
                if (unitState[i] == -1 && group != playerGroup && groupType[group] != 5
                        && !hasUnitFlag(i, 8)
                        && !hasGroupFlag(group, 32)
                        && isInsideCircle(cx, cy, posX[i], posY[i], radius)) {
                    addLeaveEvent(posX[i], posY[i]);
                    setGroupFlag(group, 32, true, true);
                    setGroupFlag(group, 1, false, false);
                    groupHeading[group] = unitAngle[groupHead[group]];
                    setGroupFlag(group, 16, false, false);
                }
            }
        }

        setRandomState(seed);

        if (ratio < 1024) {
            // Alpha falls from 255 to 0 as ratio goes to 1024. Example: ratio 512 gives 255 - 128
            // = 127.
            setGraphicsColor(g, 0xffffff | 255 - (ratio >> 2) << 24);
            SeededRandom.random.setSeed(frameTick);
            int width;
            int height = (width = sinScaled(ratio >> 3, 1024) * 120 >> 10) * 2 / 3;
            // At least 5 ring points are used. The OR with 1 makes the computed count odd.
            int count = maxOf(5, maxOf(width, height) / 7 | 1);

            int angleStep;
            // The angle step divides the full range into count + 1 parts. The final line after the
            // loop closes the ring back to its start.
            int pointAngle = angleStep = 2097152 / (count + 1);
            int lastX = originX + (width >> 1);
            int lastY = originY;

            for (int index = 0; index < count; index++) {
                int nx = originX + cosScaled(pointAngle >> 12, width >> 1);
                int ny = originY + sinScaled(pointAngle >> 12, height >> 1);

                // Roughly every fourth segment is jagged, and which ones rotates with frameTick.
                // The first segment is always drawn straight.
                if (index != 0 && (index + frameTick & 3) == 0) {
                    // 分四段画出抖动的折线
                    int px = lastX << 8;
                    int py = lastY << 8;
                    // The step is worked out in 8-bit fixed point and divided into four equal
                    // parts. This lets the four sub-segments land exactly on the endpoint before
                    // the jitter is added.
                    int dx = nx - lastX << 8 >> 2;
                    int dy = ny - lastY << 8 >> 2;
                    int mx = lastX;
                    int my = lastY;

                    for (int j = 0; j < 4; j++) {
                        px += dx;
                        py += dy;
                        int jx = (px >> 8) + SeededRandom.next() % 4;
                        int jy = (py >> 8) + SeededRandom.next() % 4;
                        drawLine(g, mx, my, jx, jy);
                        mx = jx;
                        my = jy;
                    }

                    drawLine(g, mx, my, nx, ny);
                } else {
                    drawLine(g, lastX, lastY, nx, ny);
                }

                lastX = nx;
                lastY = ny;

                pointAngle += angleStep;
            }

            drawLine(g, lastX, lastY, originX + (width >> 1), originY);
        }

        if (ratio > 600)
            return;

        // The phase rises 0..1024 over ratio 0..150 and falls back to 0 by 600. The glow is
        // therefore skipped once ratio passes 600.
        int phase = ratio > 150 ? 1024 - clampRatio(ratio, 150, 600) : clampRatio(ratio, 0, 150);
        int glow = sinScaled(phase >> 3, 1024) * 24 >> 10;
        int outerW = glow * 400 >> 8;
        int outerH = outerW * 2 / 3;
        // The inner scale starts at 2048, twice the outer size, and falls to 0 at ratio 600. The
        // inner disc starts larger than the outer one and then shrinks inside it.
        int shrink = 1024 - clampRatio(ratio, 0, 600) << 1;
        int innerW = outerW * shrink >> 10;
        int innerH = outerH * shrink >> 10;

        setGraphicsColor(g, 2130770943);
        fillArc(g, originX - outerW, originY - outerH, outerW << 1, outerH << 1);

        setGraphicsColor(g, -1342177281);
        fillArc(g, originX - innerW, originY - innerH, innerW << 1, innerH << 1);
    }

    /** 火花效果，只在开始后的前几个刻度绘制。 */
    public static final void drawSpark(Graphics g, int pass, int originX, int originY, int ratio, int slot,
            int direction, boolean bigSpark, int startTick) {
        if (pass != 0)
            return;

        int age = frameCounter - startTick;
        setRandomState(startTick + slot);
        int dx = cosScaled(direction, 24 * ratio >> 9);
        int dy = sinScaled(direction, 24 * ratio >> 9);

        // Sparks show only for the first 8 ticks after the event, even though the slot lasts 300
        // ms.
        if (age <= 7) {
            drawFrameAt(g, 129, originX + (dx << 1), originY + (dy << 1), age >> 1);

            if (bigSpark && age < 4) {
                // The big spark needs the low flag bit from addSparkEvent and is shown only for
                // ages 0..3.
                drawFrameAt(g, 130, originX + dx, originY + dy, age);
            }
        }
    }

    /** 向外迸射的短线加上升的烟团。 */
    public static final void drawSparkle(Graphics g, int pass, int originX, int originY, int ratio, int seed) {
        if (pass != 0)
            return;

        setRandomState(seed);
        int progress = clampRatio(ratio, 0, 200);

        for (int index = 0; index < 4; index++) {
            if (progress < 1024) {
                setColor(g, lerpColor(16777215, 64511, nextRandom() & 0xff));
                int direction = nextRandom();
                int offset = (nextRandom() % 24 + 24) * progress >> 10;
                drawLine(g, originX + cosScaled(direction, offset), originY + sinScaled(direction, offset),
                        originX + cosScaled(direction, offset + minOf(2, 4 - (progress >> 8))),
                        originY + sinScaled(direction, offset + minOf(2, 4 - (progress >> 8))));
            } else {
                // 保持随机序列与绘制时一致
                advanceRandom(3);
            }

            // Alpha is (1024 - ratio) >> 3. Example: ratio 0 gives 128. ratio is
            // progress through a 2000 ms slot, so at 1024 the alpha reaches zero.
            setGraphicsColor(g, lerpColor(4473924, 8947848, nextRandom() & 0xff) | 1024 - ratio >> 3 << 24);
            int size = (ratio * (nextRandom() % 24) >> 10) + 6;
            fillArc(g, originX - (size >> 1) + ((nextRandom() % 48 - 12) * (ratio + 512) >> 10),
                    originY - (size >> 1) + ((-36 * ratio >> 8) * ((nextRandom() & 0x7f) + 127) >> 8), size, size);
        }
    }

    /** 上升的灰色碎屑。 */
    public static final void drawDebris(Graphics g, int pass, int originX, int originY, int progress, int seed) {
        if (pass != 0)
            return;

        setRandomState(seed);

        for (int i = 0; i < 4; i++) {
            setColor(g, lerpColor(4473924, 8947848, nextRandom() & 0xff));
            int size = (progress * (nextRandom() % 24) >> 10) + 6;
            fillArc(g, originX - (size >> 1) + ((nextRandom() % 48 - 12) * (progress + 512) >> 10),
                    originY - (size >> 1) + ((-36 * progress >> 8) * ((nextRandom() & 0x7f) + 127) >> 8), size, size);
        }
    }

    /** 循环上升的半透明圆点；移出屏幕范围后释放该槽。 */
    public static final void drawRisingDots(Graphics g, int x, int y, int startTime, int slot, int variant) {
        // The on-screen test uses a 48 px margin. Leaving it frees the slot, because type 11 never
        // expires by time.
        if (x >= -48 && y >= -48 && x <= 312 && y <= 360) {
            setRandomState(startTime);
            int age = frameTick * 70 - startTime;
            // The rise range goes from 120 px (variant%8 = 0) down to 36 px (variant%8 = 7).
            int range = 24 + 96 / (variant % 8 + 1);
            for (int i = 0; i < 5; i++) {
                int color = lerpColor(12307643, 13430476, nextRandom() & 0xff);
                int rise = (age + (nextRandom() >> 1) >> 7) % range;
                int sway = (sinScaled((age + (nextRandom() & 0xfff) >> 2) % 512, 12) - 5) * ((rise << 8) / range) >> 8;
                // Alpha falls from 200 at the bottom to near 0 at the top of the range.
                setGraphicsColor(g, color | 200 - (200 * (rise << 8) / range >> 8) << 24);
                int size = 6 + (24 * (rise << 8) / range >> 9);
                fillArc(g, x + sway - (size >> 1), y - rise, size, size);
            }
            return;
        }
        freeSlot(slot);
    }

    public static final void drawFade(Graphics g, int x, int y, int progress, int color) {
        drawNestedBoxes(g, x, y, progress, 1024, 48, color, color);
    }

    public static void resetStoryText() {
        if (findFont() == null) {
            return;
        }
        findFont().scrollTo(0);
    }

    public static void startStoryTimer() {
        resetTimer();
        storyEndTime = -1;
    }

    // The story runs by itself: its first command is the chosen one and its text box takes no key.
    public static void showStory() {
        clearHeldActions();
        clearHeldKeys();
        setCurrentValue(0);
        setInputHandler(null);
        markDirty(true);
    }

    /** 滚动文字画面；文字将尽后再停留 5 秒，随后切到状态 75。 */
    public static void updateStory() {
        drawStarfield(true, true, true);
        GlyphFont text = findFont();
        pushViewport(9288674242855232L);
        drawPanel(0);
        drawFrame(screenGraphics, 15, screenWidth / 2, text.getScrollY() - scrollBaseY);
        text.showArrows = false;
        text.paint(screenGraphics);
        popViewport();
        int now = getGameTime();
        // The 5 second countdown starts once no more than 8 lines remain. The screen also ends
        // early if scrolling stops.
        if (storyEndTime == -1 && text.linesLeft <= 8) {
            storyEndTime = now;
        }
        // The screen darkens over those 5 seconds.
        if (storyEndTime != -1) {
            fadeInAlpha(5000, now - storyEndTime);
        }
        drawSoftKeyIcon(0, 10, false);
        if (!text.isScrolling() || storyEndTime != -1 && now - storyEndTime >= 5000) {
            changeState(75, false);
        }
    }

    public static void drawMessageScreen() {
        setCurrentValue(0);
        pushViewport(9288674242855232L);
        drawPanel(0);
        drawWrappedText(screenGraphics, 0, 0, screenWidth, screenHeight, getString(117), 2, 2, 6);
        popViewport();
        drawSoftKeyIcon(0, 10, false);
    }

    public static void startCredits() {
        if (findFont() == null) {
            return;
        }
        findFont().scrollTo(0);
        resetTimer();
        creditsEndTime = -1;
    }

    public static void showCredits() {
        clearHeldActions();
        clearHeldKeys();
        setCurrentValue(0);
        setInputHandler(null);
        markDirty(true);
    }

    public static void updateCredits() {
        drawStarfield(true, true, true);
        GlyphFont text = findFont();
        pushViewport(9288674242855232L);
        drawPanel(0);
        text.paint(screenGraphics);
        popViewport();
        int now = getGameTime();
        // This follows the same rule as the story: the countdown starts at 8 lines left and lasts
        // 5 seconds before state 75.
        if (creditsEndTime == -1 && text.linesLeft <= 8) {
            creditsEndTime = now;
        }
        if (creditsEndTime != -1) {
            fadeInAlpha(5000, now - creditsEndTime);
        }
        drawSoftKeyIcon(0, 10, false);
        if (!text.isScrolling() || creditsEndTime != -1 && now - creditsEndTime >= 5000) {
            changeState(75, false);
        }
    }

    public final boolean hasMoreSlides() {
        // The slide's text box is still scrolling until the end of its text is in view.
        if (isLoaded() && slideIndex >= slideLast) {
            return false;
        }
        return true;
    }

    /**
     * There is no bound check. More than 10 slides after clearSlides will overrun the 10-entry
     * arrays.
     */
    public static final void pushEntry(int textId, int style) {
        slideLast++;
        slideTextIds[slideLast] = textId;
        slideStyles[slideLast] = style;
    }

    public static final void clearSlides() {
        slideIndex = 0;
        // slideLast is -1 while the list is empty, so hasCurrentSlide is false until a slide is
        // added.
        slideLast = -1;
        int i = 10;
        while (--i >= 0) {
            slideTextIds[i] = -1;
            slideStyles[i] = -1;
        }
    }

    // A level's slides are those of its stage code (levelTypes), as queueIntroSlides and
    // queueOutroSlides queue them.
    public static void loadIntroSlides() {
        clearSlides();
        queueIntroSlides(levelTypes[currentLevel]);
    }

    public static void loadOutroSlides() {
        clearSlides();
        queueOutroSlides(levelTypes[finishedLevel]);
    }

    public static boolean hasCurrentSlide() {
        if (slideIndex <= slideLast) {
            return true;
        }
        return false;
    }

    public static void nextSlide() {
        slideIndex++;
    }

    public static void closePages() {
        nextSlide();
    }

    public static void advancePages() {
        if (pageIndex < pageCount) {
            turnPage();
            return;
        }
        nextSlide();
    }

    // Turning a page of the slide's text box brings the rest of its text into view, as the box's
    // own key does.
    public static void turnPage() {
        pageIndex++;
        GlyphFont box;
        if ((box = findFont()) != null) {
            box.skipToEnd();
        }
    }

    public static void vibrateShort() {
        vibrate(500);
    }

    // Buzzes for the given milliseconds while vibration is switched on.
    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            display.vibrate(duration);
        }
    }

    public static void toggleVibration() {
        vibrationEnabled = !vibrationEnabled;
    }

    public static void showSlide() {
        clearHeldActions();
        clearHeldKeys();
        drawSlide();
        markDirty(true);
    }

    public final void displaySlide() {
        showSlide();
    }

    public static String getSlideText() {
        return getString(slideTextIds[slideIndex]);
    }

    public final String currentSlideText() {
        return getSlideText();
    }

    /**
     * 绘制当前幻灯片。样式值：最高字节选背景渐变，
     * 第 0-1 位为标记样式，第 2-3 位为人像样式。
     */
    public static final void drawSlide() {
        int style;
        // The top byte is shifted down by 8, so it can be compared with multiples of 65536. The
        // index later becomes background >> 16.
        int background = ((style = slideStyles[slideIndex]) & ~0xffffff) >> 8;
        if (isDirty()) {
            int marker = style & 3;
            int figure = style >> 2 & 3;
            setCurrentValue(0);
            Graphics g = screenGraphics;
            pushViewport(163224486025L);
            drawPanel(0);
            // Backgrounds 3 and 4 share gradient 3, 5 maps to 0 and 6 maps to 1. The gradient
            // tables must cover index 3 at least.
            if (background == 196608 || background == 262144) {
                background = 196608;
            }
            if (background == 327680) {
                background = 0;
            } else if (background == 393216) {
                background = 65536;
            }
            int index = background >> 16;
            fillGradient(g, 0, 0, screenWidth, screenHeight + 2, gradientTop[index], gradientBottom[index]);
            switch (marker) {
            case 1:
                drawSlideMarker(10, 10);
                break;
            case 2:
                drawSlideMarker(10, 10);
                break;
            default:
                break;
            }
            drawSlideFigure(figure);
            popViewport();
        }
        // The slide text is updated even when nothing can be drawn, so its timing keeps advancing.
        drawCurrentText();
        if (!isDirty()) {
            return;
        }
        drawDefaultDialog();
    }

    public static final void drawSlideMarker(int percentX, int offsetY) {
        drawFrameAt(screenGraphics, 18, percentX * 240 / 100, screenHeight + offsetY + 0, 0);
    }

    /** 人像图；模式 2、3 额外叠加随机闪烁的图层。 */
    public static final void drawSlideFigure(int mode) {
        Graphics g = screenGraphics;
        int frame = mode;
        int offsetY = 0;
        setRandomState(paintCount);
        // On screens shorter than 138 px, the figure is pushed down by half the missing height.
        if (138 > screenHeight) {
            offsetY = 138 - screenHeight >> 1;
        }
        if (mode == 2 || mode == 3) {
            frame = 0;
        }
        drawFrame(g, 16, 108, screenHeight + offsetY);
        drawFrameAt(g, 16, 108, screenHeight + offsetY, frame + 1);
        if (mode == 2) {
            drawFrameAt(g, 17, 108, screenHeight + offsetY, 0);
            if ((nextRandom() % 7 & 1) == 0) {
                drawFrameAt(g, 17, 108 + nextRandom() % 2, screenHeight + offsetY, 0);
            }
        }
        if (mode == 3) {
            if (nextRandom() % 64 > 16) {
                drawFrameAt(g, 17, 108, screenHeight + offsetY, 0);
            }
            if (nextRandom() % 5 == 0) {
                drawFrameAt(g, 17, 108 + nextRandom() % 2, screenHeight + offsetY, 0);
            }
        }
    }

    // The game is held while a dialog, cutscene, menu, effect, transition or script runs.
    public static final boolean isGameBusy() {
        if (!dialogOpen && !cutsceneActive && !menuOpen && !effectActive && !transitionActive && scriptIndex == -1) {
            return false;
        }
        return true;
    }

    // The unit locks into a throw (mask 32) when fire is held and a grenade can be thrown.
    public static final boolean isUnitLocked(int unit) {
        return fireHeld() && canThrow();
    }

    /** 读取方向键并算出本帧位移：前进按步长，后退按半步长。 */
    public static final void readMovement(int unit, int x, int y) {
        int keys = getDirectionBits(false);
        prevMoveKeys = moveKeys;
        moveKeys = keys;
        moveOriginX = x;
        moveOriginY = y;
        moveDeltaX = 0;
        moveDeltaY = 0;
        // With no keys pressed, the unit settles towards its tile centre, and the zero-delta
        // bookkeeping below still follows.
        if (keys == 0) {
            pullTowardTile(unit, x, y);
        }
        // Bit 1 means forward at full step, and bit 4 means back at half step. Forward wins if
        // both bits are set.
        if ((keys & 1) != 0) {
            moveDeltaX += unitStepX[unit];
            moveDeltaY += unitStepY[unit];
            // The start tick is recorded only when forward is newly pressed, so moveStartTick
            // measures how long forward has been held.
            if ((prevMoveKeys & 1) == 0) {
                moveStartTick = frameTick;
                // The player's followers ramp up their pace from this tick (computeSteering).
                engageStartTime = moveStartTick;
            }
        } else if ((keys & 4) != 0) {
            moveDeltaX -= unitStepX[unit] / 2;
            moveDeltaY -= unitStepY[unit] / 2;
        }
        lastDeltaX = moveDeltaX;
        lastDeltaY = moveDeltaY;
    }

    /** 逐个更新单位；-128 表示空位，0 为玩家控制，其余为各类行为模式。 */
    public static final void updateActors(boolean simulate) {
        actionTaken = false;
        actionCount = 0;
        for (int i = 0; i < 32; i++) {
            byte mode;
            if ((mode = groupState[i]) != -128) {
                // Each unit's distance is measured from its anchor to the player, before its mode
                // runs.
                unitDistances[i] = distance(posX[playerUnit] - groupX[i], 0, posY[playerUnit] - groupY[i], 0);
                if (mode == 0) {
                    if (isGameBusy()) {
                        // While a dialog, cutscene, menu, effect, transition or script is active,
                        // the player unit is marked as not moving.
                        setUnitFlag(playerUnit, 1, false, true);
                    } else {
                        updatePlayerUnit(i);
                    }
                } else if (mode == 2) {
                    moveUnitTowards(i, true, 1, simulate);
                } else if (mode == 3) {
                    moveUnit(i, simulate);
                } else if (mode == 4) {
                    moveUnitDirect(i, simulate);
                } else if (mode == 5) {
                    moveUnitTowards(i, false, 5, simulate);
                } else if (mode == 6) {
                    collectItem(i);
                } else if (mode == 1) {
                    // Mode 1 is a group whose units are not on the map; it is placed again once
                    // its last position comes back into range.
                    repositionUnit(i);
                }
                byte facing;
                // The facing is re-read after the mode update, because the update may have freed
                // the unit (-128). Units with flag 32, or a facing of -2, keep their current
                // angle.
                if (groupState[i] != -128 && !hasGroupFlag(i, 32) && (facing = groupHead[i]) != -2) {
                    groupHeading[i] = unitAngle[facing];
                }
            }
        }
    }

    public static final void updatePlayerUnit(int index) {
        int unit;
        if (hasUnitFlag(unit = GameMidlet.playerUnit, 8)) {
            return;
        }
        int startX = posX[unit];
        int startY = posY[unit];
        int result = 1;
        // A throwing unit stands still; updatePlayer runs the throw itself.
        if (hasUnitFlag(unit, 32)) {
            setUnitFlag(unit, 1, false, true);
            return;
        }
        if (isUnitLocked(unit)) {
            setUnitFlag(unit, 32, true, true);
        } else if (pendingAction == -1) {
            readMovement(unit, startX, startY);
            if (moveDeltaX != 0 || moveDeltaY != 0) {
                // findFreeDirection steers the step round what blocks it: the origin is
                // stepOriginX/Y, the step stepDeltaX/Y.
                stepOriginX = moveOriginX;
                stepOriginY = moveOriginY;
                stepDeltaX = moveDeltaX;
                stepDeltaY = moveDeltaY;
                // A negative result keeps the previous facing. -2 also sets moveBlocked below. The
                // move is applied whatever findFreeDirection returns.
                if ((result = findFreeDirection((byte) 0, unit, hasUnitFlag(unit, 256))) < 0) {
                    lastFacing = unitAngle[GameMidlet.playerUnit];
                }
                moveDeltaX = stepDeltaX;
                moveDeltaY = stepDeltaY;
                setUnitPosition(index, unit, moveOriginX + moveDeltaX, moveOriginY + moveDeltaY);
            }
        }
        int endX = posX[unit];
        int endY = posY[unit];
        boolean moved = endX != startX || endY != startY;
        // Moved is judged from the actual position change, not from the requested delta.
        setUnitFlag(unit, 1, moved, true);
        moveBlocked = result == -2;
        blockedFlag = moveBlocked;
        // The turn keys and the aim come after the step, as the aim narrows while moving (flag 1).
        updateAim();
        // Groups come on and off the map around the player's new place.
        lastPlayerX = endX;
        lastPlayerY = endY;
    }
    public static int screenX;
    public static int screenY;
    public static final Object[] cachedObjects = new Object[20];
    public static int loadProgress;
    public static byte[][] dataBlocks;
    public static int stepOriginX;
    public static int stepOriginY;
    public static int stepDeltaX;
    public static int stepDeltaY;
    public static int steerX;
    public static int steerY;
    public static Graphics offscreenGraphics;
    public static int[] zoneTable;
    public static byte[] mapData;
    public static byte[] tileLayer;
    public static final int[] knockbackFrames;
    public static final int[] turnCounter;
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
    public static int shooterX;
    public static int shooterY;
    public static int lastPlayerX;
    public static int lastPlayerY;
    public static int spawnPeriod;
    public static boolean playerInvisible;
    public static int spawnBaseTime;

    /** 移动单位逻辑 */
    public static final void moveUnit(int iID, boolean simulate) {
        //dead leader
        if (hasUnitFlag(groupHead[iID], 8)) return;
        int group = iID;
        iID = groupHead[iID];
        //timeout
        if (handleTimeout(group, iID, 2))
            return;

        int iX = posX[iID], iY = posY[iID];
        stepOriginX = iX;
        stepOriginY = iY;
        stepDeltaX = stepDeltaY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);
        int iPlayerX = posX[playerUnit], iPlayerY = posY[playerUnit];

        // release the slot when out of range
        if (!isInsideCircle(lastPlayerX, lastPlayerY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            disbandGroup(group);
            return;
        }
        if (simulate) return;

        // check if near player
        boolean bAttack = false;
        // The two sector tests pick out a cone on one side of the unit's facing: the player must
        // be inside the sector through angle minus 64 but not the one through angle plus 64.
        if (isInsideCircle(iPlayerX, iPlayerY, iX, iY, 294912)) {
            int facing = unitAngle[iID];
            int leftX = cosScaled(facing - 64, 245760),
                    leftY = sinScaled(facing - 64, 245760);
            int rightX = cosScaled(facing + 64, 245760),
                    rightY = sinScaled(facing + 64, 245760);
            if (!hasUnitFlag(playerUnit, 8)
                    && isInSector(leftX, leftY, iX, iY, iPlayerX, iPlayerY, 4096)
                    && !isInSector(rightX, rightY, iX, iY, iPlayerX, iPlayerY, 4096)
            ) {
                scanPath(playerUnit, iTileX, iTileY);
                // bADuckHead and bAHidden come from the scanPath call just above, so this test
                // always reads the line of sight to the player.
                if (!bADuckHead && !bAHidden) {
                    playerTargeted = true;
                    setUnitFlag(groupHead[playerGroup], 16, true, false);
                    setGroupFlag(group, 1, true, false);
                    shooterX = iX;
                    shooterY = iY;
                    pendingDamage += 10;
                    bAttack = true;

                    if (!hasGroupFlag(group, 16)) {
                        setGroupFlag(group, 16, true, true);
                    }
                }
            }
        }
        if (bAttack) {
            //going to attack
            setGroupFlag(group, 1, true, false);
            if (!hasGroupFlag(group, 16)) {
                setGroupFlag(group, 16, true, true);
            }
        } else {
            setGroupFlag(group, 1, false, false);
            //not going to attack
            if (hasGroupFlag(group, 16)) {
                setGroupFlag(group, 16, false, true);
            }

            if (hasGroupFlag(group, 4)) {
                if (handleTerrain(group, iID, iX, iY)) return;
            }
        }

        // An attacking unit stands still; otherwise it moves by its stored per-frame step.
        stepDeltaX = bAttack ? 0 : unitStepX[iID];
        stepDeltaY = bAttack ? 0 : unitStepY[iID];
        if (stepDeltaX != 0 || stepDeltaY != 0) {
            avoidCollisions(iID);
            setUnitPosition(group, iID, stepOriginX + stepDeltaX, stepOriginY + stepDeltaY);
        }
        int newX = posX[iID], newY = posY[iID];
        // Mask 1 marks that the unit really changed position this frame; later code reads it, for
        // example to keep followers in step.
        setUnitFlag(iID, 1, newX != iX || newY != iY, true);
        // The shared slot remembers the last position so repositionUnit can place the unit again
        // from it.
        groupX[group] = newX;
        groupY[group] = newY;
    }

    /** 与其他单位相撞时停止移动 */
    public static final void avoidCollisions(int unit) {
        int iX = stepOriginX + stepDeltaX, iY = stepOriginY + stepDeltaY;
        int other = 32;
        // Counts down over all 32 slots; only slots whose unitState is -1 are treated as
        // obstacles.
        while (--other >= 0) {
            if (unit != other && unitState[other] == -1
                    && (unitGroup[other] != playerGroup || other != playerUnit || !hasUnitFlag(playerUnit, 1))
                    && isInsideCircle(iX, iY, posX[other], posY[other], 24576)) {
                stepDeltaX = 0;
                stepDeltaY = 0;
            }
        }
    }

    /** 处理超时 */
    public static final boolean handleTimeout(int group, int leader, int type) {
        if (hasGroupFlag(group, 32)) {
            // turn away while the flag is set
            setUnitState(type, leader, (unitAngle[leader] + 64) % 512);
            // After 200 frames the unit takes back its stored angle and the flag is cleared; until
            // then every caller returns early.
            if (frameCounter - turnStartTime > 200) {
                //get back to normal state
                setUnitState(type, leader, groupHeading[group]);
                setGroupFlag(group, 32, false, true);
            }
            return true;
        }
        return false;
    }

    /** 移动单位 */
    public static final void moveUnitDirect(int iID, boolean simulate) {
        //dead leader
        if (hasUnitFlag(groupHead[iID], 8)) return;
        int group = iID;
        iID = groupHead[iID];
        //timeout
        if (handleTimeout(group, iID, 3)) return;

        int iX = posX[iID], iY = posY[iID];
        stepOriginX = iX;
        stepOriginY = iY;
        stepDeltaX = stepDeltaY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);
        int iPlayerX = posX[playerUnit], iPlayerY = posY[playerUnit];

        // check if active
        if (!isInsideCircle(lastPlayerX, lastPlayerY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            disbandGroup(group);
            return;
        }
        if (simulate) return;

        // check if near player
        boolean bAttack = false;
        if (isInsideCircle(iPlayerX, iPlayerY, iX, iY, 294912) && !hasUnitFlag(playerUnit, 8)) {
            scanPath(playerUnit, iTileX, iTileY);
            if (!bAHidden) {
                playerTargeted = true;
                setUnitFlag(groupHead[playerGroup], 16, true, false);
                setGroupFlag(group, 1, true, false);
                shooterX = iX;
                shooterY = iY;
                pendingDamage += 10;
                bAttack = true;
            }
        }

        if (bAttack) {
            //going to attack
            setGroupFlag(group, 1, true, false);
            if (!hasGroupFlag(group, 16)) {
                setGroupFlag(group, 16, true, true);
            }
        } else {
            setGroupFlag(group, 1, false, false);
            //not going to attack
            if (hasGroupFlag(group, 16)) {
                setGroupFlag(group, 16, false, true);
            }

            if (hasGroupFlag(group, 4)) {
                if (handleTerrain(group, iID, iX, iY)) return;
            }
        }

        stepDeltaX = bAttack ? 0 : unitStepX[iID];
        stepDeltaY = bAttack ? 0 : unitStepY[iID];
        if (stepDeltaX != 0 || stepDeltaY != 0) {
            avoidCollisions(iID);
            setUnitPosition(group, iID, stepOriginX + stepDeltaX, stepOriginY + stepDeltaY);
        }
        int newX = posX[iID], newY = posY[iID];
        setUnitFlag(iID, 1, newX != iX || newY != iY, true);
        groupX[group] = newX;
        groupY[group] = newY;
    }

    /** 移动单位，其中simulate指是否是虚拟运行 */
    public static final void moveUnitTowards(int iID, boolean bKeepMoving, int iDamage, boolean simulate) {
        //dead leader
        if (hasUnitFlag(groupHead[iID], 8)) return;
        int group = iID;
        iID = groupHead[iID];
        //timeout
        if (handleTimeout(group, iID, 1)) return;

        int iX = posX[iID], iY = posY[iID];
        stepOriginX = iX;
        stepOriginY = iY;
        stepDeltaX = stepDeltaY = 0;
        int iTileX = tileOf(iX), iTileY = tileOf(iY);

        // check if active
        if (!isInsideCircle(lastPlayerX, lastPlayerY, iX, iY, activeRadius)
                && !inBounds(iX, iY)) {
            disbandGroup(group);
            return;
        }
        if (simulate) return;

        // check if near player
        int iPlayerX = posX[playerUnit], iPlayerY = posY[playerUnit];
        if (!isInsideCircle(iPlayerX, iPlayerY, iX, iY, difficulty == 1 ? 983040 : 491520)) {
            setUnitState(1, iID, groupHeading[group]);
            return;
        }
        boolean bAttack = false;
        boolean bNear;
        // The assignment sits inside the condition so bNear stays usable below; it is true only
        // when the player is within the inner circle and not invisible.
        if (bNear = isInsideCircle(iPlayerX, iPlayerY, iX, iY, 245760) && !playerInvisible) {
            if (!playerTargeted) {
                // Walks the player's group through the unitNext links until -1; the first living
                // member with a clear line of sight becomes the one marked with mask 16.
                for (int member = groupHead[playerGroup]; member != -1; member = unitNext[member]) {
                    if (!hasUnitFlag(member, 8)) {
                        setUnitFlag(member, 16, false, false);
                        if (!playerTargeted) {
                            scanPath(member, iTileX, iTileY);
                            if (!bAHidden && (!bADuckHead || hasUnitFlag(member, 1) || !hasUnitFlag(member, 4))) {
                                playerTargeted = true;
                                setUnitFlag(member, 16, true, false);
                                shooterX = iX;
                                shooterY = iY;
                            }
                        }
                    }
                }
            }
            if (playerTargeted) {
                // Damage grows with the number of instances in this group, for example 3 instances
                // and iDamage 4 add 12.
                pendingDamage += groupSize[group] * iDamage;
                bAttack = true;
            }
        }
        setGroupFlag(group, 1, bAttack, false);
        // Flag 16 is always written in this routine, unlike the other movers, which only toggle it
        // when its state changes.
        setGroupFlag(group, 16, bAttack, true);

        if (bNear && isInsideCircle(iPlayerX, iPlayerY, iX, iY, 147456)) {
            //too close: turn away from the default direction
            setUnitState(1, iID, (groupHeading[group] + 256) % 512);
        } else if (hasGroupFlag(group, 128)) {
            if (difficulty == 1) {
                // On the hardest difficulty the 128 flag is dropped instead of steering toward the
                // goal, so this unit falls through to the normal chase logic next frame.
                setGroupFlag(group, 128, false, false);
            } else {
                // Alternates every 25 frames between heading for the stored goal and the unit's
                // default cell direction, giving a wandering path rather than a straight line.
                setUnitState(1, iID,
                        (frameCounter % 50 < 25) ? angleOf(groupOriginX[group] - posX[iID], groupOriginY[group] - posY[iID]) : groupHeading[group]
                );
            }
        } else {
            boolean bChase = bNear && !isInsideCircle(iPlayerX, iPlayerY, iX, iY, 196608)
                    && isInsideCircle(iPlayerX, iPlayerY, iX, iY, difficulty == 1 ? 983040 : 344064);
            boolean bSeen = false;
            if (bChase) {
                scanPath(playerUnit, iTileX, iTileY);
                if (!bAHidden && !bADuckHead) {
                    bSeen = true;
                }
            }
            if (hasGroupFlag(group, 4)) {
                if (bSeen) {
                    setGroupFlag(group, 4, false, false);
                } else {
                    if (handleTerrain(group, iID, iX, iY)) return;
                    // A unit that is standing still, or any unit every 200 frames, tries to
                    // advance again; if that fails it goes back to its default direction and
                    // leaves the 4 state.
                    if ((!hasUnitFlag(iID, 1) || frameCounter % 200 == 0) && !tryAdvance(group, 2, false, false)) {
                        setUnitState(1, iID, groupHeading[group]);
                        setGroupFlag(group, 4, false, false);
                    }
                }
            } else if (bSeen) {
                if (bNear && isInsideCircle(iPlayerX, iPlayerY, iX, iY, 98304)) {
                    //too close: pick a direction from the frame counter
                    if (frameCounter - turnTime[iID] > 5)
                        setUnitState(1, iID, frameCounter % 50 * 512 / 50);
                } else if (bChase) {
                    setUnitState(1, iID, groupHeading[group]);
                }
            } else {
                //try moving forward
                if (tryAdvance(group, 2, false, false)) {
                    setGroupFlag(group, 4, true, false);
                } else {
                    setUnitState(1, iID, groupHeading[group]);
                    setGroupFlag(group, 4, false, false);
                }
            }
        }
        nudgeOffset(iX, iY);
        // Uses += because nudgeOffset may already have pushed stepDeltaX away from a blocked tile
        // edge; that push must survive.
        stepDeltaX += bAttack && !bKeepMoving ? 0 : unitStepX[iID];
        stepDeltaY += bAttack && !bKeepMoving ? 0 : unitStepY[iID];

        if (stepDeltaX != 0 || stepDeltaY != 0) {
            // Separation runs before the free-direction search so the search checks the final
            // combined offset.
            applySeparation(iID);
            findFreeDirection((byte) 1, iID, false);
            setUnitPosition(group, iID, stepOriginX + stepDeltaX, stepOriginY + stepDeltaY);
        }
        int newX = posX[iID], newY = posY[iID];
        setUnitFlag(iID, 1, newX != iX || newY != iY, true);
        groupX[group] = newX;
        groupY[group] = newY;
    }

    public static final void repositionUnit(int group) {
        int iX = groupX[group], iY = groupY[group];
        if (isInsideCircle(lastPlayerX, lastPlayerY, iX, iY, activeRadius))
            deployGroup(group, iX, iY);
    }

    /** 更新所有单位 */
    public static final void updateSprites() {
        int unit = 32;
        // unitsHalted is checked on every pass, so a unit update that sets it stops the rest of
        // the loop at once.
        while (--unit >= 0 && !unitsHalted) {
            // -128 marks an empty slot.
            if (unitState[unit] == -128) continue;
            byte group = unitGroup[unit];
            byte leader = groupHead[group];
            updateUnit(groupType[group], group, leader, unit);
        }
    }

    private static final void updateUnit(byte iAI, int group, int leader, int unit) {
        int iX = posX[unit], iY = posY[unit];
        stepOriginX = iX;
        stepOriginY = iY;
        stepDeltaX = 0;
        stepDeltaY = 0;
        steerX = 0;
        steerY = 0;
        if (iAI == 0) {
            int leaderX = posX[leader],
                    leaderY = posY[leader];
            // A follower that has strayed past the leash radius and left the bounds is moved right
            // onto its leader instead of walking back.
            if (!isInsideCircle(iX, iY, leaderX, leaderY, 737280)
                    && !inBounds(iX, iY)) {
                posX[unit] = leaderX;
                posY[unit] = leaderY;
                return;
            }
        }

        if (hasUnitFlag(unit, 8)) {
            int iLapse = frameCounter - unitFlagTime[unit];
            // A dying unit lasts 10 frames before its slot is freed; until then it moves along an
            // eased path and shakes.
            if (iLapse >= 10) {
                // destroy unit
                removeUnit(unit);
                return;
            }
            //use sine to create shaking effect while dying
            int iShake = sinScaled(iLapse * 256 / 10, hasUnitFlag(unit, 64) ? 49152 : 12288);
            int deathX = easeOut(knockStartX[unit], knockEndX[unit], iLapse, 10),
                    deathY = easeOut(knockStartY[unit], knockEndY[unit], iLapse, 10);
            shakeOffset[unit] = iShake;
            setUnitPosition(group, unit, deathX, deathY);
            return;
        }
        // The leader moves in its own routine; here only followers are steered.
        if (unit == leader) return;

        if (hasGroupFlag(group, 32)) {
            setUnitState(iAI, unit, (unitAngle[unit] + 64) % 512);
            return;
        }

        computeSteering(group, leader, unit);
        applySeparation(unit);

        //Do correction of the direction
        if (findFreeDirection(iAI, unit, iAI == 0) < 0) {
            // A failed free-direction search starts knockback: 2 frames for AI type 0, none for
            // type 1.
            knockbackFrames[unit] = iAI == 1 ? 0 : 2;
        }

        if (hasUnitFlag(leader, 1))
            nudgeOffset(iX, iY);

        setUnitPosition(group, unit, stepOriginX + stepDeltaX, stepOriginY + stepDeltaY);
        setUnitFlag(unit, 1, stepDeltaX != 0 || stepDeltaY != 0, true);

        int facing;
        if (steerX == 0 && steerY == 0) {
            //no steering: only turn now and then
            if (turnCounter[unit] != 0 || (frameCounter + unit * 2) % 20 != 0) {
                return;
            }
            facing = group == playerGroup && hoverX != -1
                    ? pointerAngle
                    : unitAngle[leader];
        } else {
            facing = group == playerGroup && (getDirectionBits(false) & 4) != 0
                    ? unitAngle[playerUnit]
                    : angleOf(steerX, steerY);
        }
        unitAngle[unit] = facing;
        turnTime[unit] = frameCounter;
    }

    private static final void computeSteering(int group, int leader, int unit) {
        //Here goes for calculate steering vector towards the leader or the target
        byte iAI = groupType[group];
        int currentX = stepOriginX, currentY = stepOriginY;
        if (knockbackFrames[unit] > 0) {
            int facing = unitAngle[unit];
            int speed = iAI == 1 ? 6144 : 2457;
            stepDeltaX = cosScaled(facing, speed);
            stepDeltaY = sinScaled(facing, speed);
            knockbackFrames[unit]--;
            return;
        }
        boolean bMoved = hasUnitFlag(leader, 1);
        if (bMoved) {
            turnCounter[unit] = 0;
        } else {
            int turn = turnCounter[unit];
            int absTurn = absoluteValue(turn);
            if (absTurn != 0) {
                // While idle, the turn counter counts down toward 0. The heading steps 64 only on
                // even values near either end (2, or 30 and 32), so the unit turns one way and
                // then turns back.
                if ((absTurn & 1) == 0 && (absTurn <= 3 || absTurn >= 29)) {
                    unitAngle[unit] = (512 + unitAngle[unit] + 64 * (absTurn <= 16 ? -1 : 1) * (turn > 0 ? -1 : 1)) % 512;
                }
                turnCounter[unit] = turn > 0 ? turn - 1 : turn + 1;
                return;
            }
        }

        int iX, iY;
        if (bMoved) {
            boolean bIsPlayer = group == playerGroup;
            boolean bUrgent = bIsPlayer && (hasUnitFlag(playerUnit, 128)
                    || frameCounter - edgeTime[unit] < 10);
            formationPosition(leader, unit, bIsPlayer, bUrgent, false);
            iX = resultX;
            iY = resultY;
        } else {
            iX = posX[leader];
            iY = posY[leader];
        }

        // A follower whose leader has moved must reach the exact point; one standing by a still
        // leader stops inside a wide radius.
        if (isInsideCircle(iX, iY, currentX, currentY, bMoved ? 1 : 245760)) {
            stepDeltaX = 0;
            stepDeltaY = 0;
        } else {
            int iWeight;
            if (group == playerGroup) {
                // The player's followers ramp their blend weight from 0 to 20 over 3 frames after
                // engaging, delayed by a third of their unitDelay; other groups always use 20.
                iWeight = maxOf(0, 20 * minOf(3, maxOf(0, frameCounter - engageStartTime - unitDelay[unit] / 3)) / 3);
            } else {
                iWeight = 20;
            }
            int iRest = 100 - iWeight;
            // blend the target position with the current one
            int blendX = (iX * iWeight + currentX * iRest) / 100;
            int blendY = (iY * iWeight + currentY * iRest) / 100;
            int deltaX = blendX - currentX, deltaY = blendY - currentY;
            int maxStep = (iAI == 0 ? 9830 : 4096) * 4 / 3;
            int iAX = absoluteValue(deltaX), iAY = absoluteValue(deltaY);
            // Approximates the distance as (|dx| + |dy| + max) / 2. For dx 3, dy 4 that gives 5.5,
            // close to the true 5, without a square root.
            int iDis = (iAX + iAY + maxOf(iAX, iAY)) / 2;
            if (iDis > maxStep) {
                // Scales the step down so the approximate length never goes over the speed cap
                // maxStep.
                deltaX = deltaX * maxStep / iDis;
                deltaY = deltaY * maxStep / iDis;
            }
            stepDeltaX = deltaX;
            stepDeltaY = deltaY;
        }
        steerX = stepDeltaX;
        steerY = stepDeltaY;
    }

    /** 添加分离力 */
    public static final void applySeparation(int unit) {
        int iX = stepOriginX + stepDeltaX, iY = stepOriginY + stepDeltaY;
        int other = 32;
        while (--other >= 0) {
            if (unit != other && unitState[other] == -1
                    && (unitGroup[other] != playerGroup || other != playerUnit || !hasUnitFlag(playerUnit, 1))) {
                int otherX = posX[other], otherY = posY[other];
                if (isInsideCircle(iX, iY, otherX, otherY, 24576)) {
                    int pushX = toFixedPoint(signum(iX - otherX)), pushY = toFixedPoint(signum(iY - otherY));
                    //Cross Product
                    int sideX = other < unit ? -pushY : pushY;
                    int sideY = other < unit ? pushX : -pushX;
                    stepDeltaX += pushX + sideX;
                    stepDeltaY += pushY + sideY;
                }
            }
        }
    }

    /** 寻找附近可以移动的方向 */
    public static final int findFreeDirection(byte iAI, int unit, boolean passLowWall) {
        int iBaseX = stepOriginX, iBaseY = stepOriginY;

        if (isBlockedAt(iBaseX + stepDeltaX, iBaseY + stepDeltaY, passLowWall)) {
            int iSpeed = iAI == 1 ? 4096 : 9830;

            int iStart;
            int iLeft = iStart = unitAngle[unit];
            int iRight = iStart;
            boolean leftBlocked = isBlockedAlong(iBaseX, iBaseY, iLeft, iSpeed, passLowWall),
                    rightBlocked = isBlockedAlong(iBaseX, iBaseY, iRight, iSpeed, passLowWall);
            int tries = 512;
            // Sweeps left and right one step at a time, at most 512 steps, until either side is
            // clear; left wins when both open at once.
            while (--tries >= 0 && leftBlocked && rightBlocked) {
                //Rotate iLeft 1 angle forward
                iLeft = (512 + iLeft + 1) % 512;
                //Rotate iRight 1 angle backward
                iRight = (512 + iRight - 1) % 512;
                leftBlocked = isBlockedAlong(iBaseX, iBaseY, iLeft, iSpeed, passLowWall);
                rightBlocked = isBlockedAlong(iBaseX, iBaseY, iRight, iSpeed, passLowWall);
            }

            int tileX = tileOf(iBaseX + stepDeltaX), tileY = tileOf(iBaseY + stepDeltaY);
            byte tile = getTile(tileX, tileY);
            byte kind = cellKind(tileX, tileY);
            int iFree = !leftBlocked ? iLeft : iRight;
            stepDeltaX = cosScaled(iFree, iSpeed);
            stepDeltaY = sinScaled(iFree, iSpeed);
            // Non-zero AI types just turn toward the free direction and report -3.
            if (iAI != 0) {
                setUnitState(iAI, unit, iFree);
                return -3;
            }
            if (unit == playerUnit) {
                // Tile 24 stops the player completely.
                if (tile == 24) {
                    stepDeltaX = 0;
                    stepDeltaY = 0;
                    return -4;
                }
                // stop when both neighbouring tiles toward the heading are blocked
                int playerTileX = tileOf(posX[playerUnit]), playerTileY = tileOf(posY[playerUnit]);
                // Each heading quadrant tests the two tiles that touch the player diagonally in
                // that direction; if both are blocked, the player stops rather than sliding into a
                // corner.
                if (iStart > 256 && iStart < 384) {
                    if (isBlockedAt(tileCenter(playerTileX - 1), tileCenter(playerTileY), true)
                            && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        stepDeltaX = 0;
                        stepDeltaY = 0;
                        return -2;
                    }
                } else if (iStart > 128 && iStart < 256) {
                    if (isBlockedAt(tileCenter(playerTileX - 1), tileCenter(playerTileY), true)
                            && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                        stepDeltaX = 0;
                        stepDeltaY = 0;
                        return -2;
                    }
                } else if (iStart > 384 && iStart < 512) {
                    if (isBlockedAt(tileCenter(playerTileX + 1), tileCenter(playerTileY), true)
                            && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        stepDeltaX = 0;
                        stepDeltaY = 0;
                        return -2;
                    }
                } else if (iStart > 0 && iStart < 128
                        && isBlockedAt(tileCenter(playerTileX + 1), tileCenter(playerTileY), true)
                        && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                    stepDeltaX = 0;
                    stepDeltaY = 0;
                    return -2;
                }
            } else if (isWallTile(tile) || kind == 3) {
                setUnitState(iAI, unit, iFree);
                return -3;
            }
        }
        return 1;
    }

    /** 定期在目标附近生成单位 */
    public static final void updateTarget() {
        int elapsed = frameCounter - spawnBaseTime;
        // Fires once per spawnPeriod, on the frame one past each multiple; spawnPeriod must not be
        // zero.
        if ((elapsed % spawnPeriod) == 1) {
            findNextCell();

            int iX = resultX, iY = resultY;
            if (iX == -1) return;
            int spawnX = tileCenter(iX), spawnY = tileCenter(iY);
            // -1 is treated as having no valid spawn tile.
            if (spawnX == -1) return;

            // The new unit faces the client position; a negative result means no slot was placed
            // and the flag is skipped.
            byte group = placeUnit((byte) 1, (byte) 6, spawnX, spawnY, (byte) 2, angleOf(lastPlayerX - spawnX, lastPlayerY - spawnY));
            if (group >= 0) {
                setGroupFlag(group, 8192, true, false);
            }
            lastSpawnX = iX;
            lastSpawnY = iY;
        }
    }

    /** 靠近被挡住的格子边缘时把单位推开 */
    public static final void nudgeOffset(int iX, int iY) {
        int offsetX = tileRemainder(iX);
        // Inside the first or last quarter of a tile, 12288 or 36864 of 49152, a blocked neighbour
        // tile pushes the unit back toward the middle.
        if (offsetX < 12288 && isBlockedAt(iX - 49152, iY, false)) {
            stepDeltaX += 4096;
            return;
        }
        if (offsetX > 36864 && isBlockedAt(iX + 49152, iY, false)) {
            stepDeltaX -= 4096;
        }
    }

    /** 长时间无输入时让组内随机一个单位开始转向 */
    public static final void randomizeTurn(int iP, boolean simulated) {
        if (!simulated && frameCounter % 50 == 0 && getGameTime() - getLastPressTime() > 2000) {
            // Seeding with the frame counter makes the choice repeat for the same frame.
            SeededRandom.random.setSeed(frameCounter);
            int iRandValue = randomBelow(groupSize[unitGroup[iP]]);
            int member = iP;
            // Walks the circular ring of units a random number of links to pick one group member.
            for (; iRandValue > 0; iRandValue--) {
                member = unitNext[member];
            }
            if (turnCounter[member] == 0) {
                // Only a unit that is not already turning gets a new counter; its sign picks the
                // direction.
                turnCounter[member] = (randomBelow(200) & 1) == 0 ? 32 : -32;
            }
        }
    }

    /** 检查单位到指定格子之间的视线 */
    public static final void scanPath(int unit, int iTileX, int iTileY) {
        bADuckHead = false;
        bAHidden = false;
        int unitTileX = tileOf(posX[unit]), unitTileY = tileOf(posY[unit]);
        int iDX = unitTileX - iTileX, iDY = unitTileY - iTileY;
        int signX = signum(iDX), signY = signum(iDY);
        int iAX = absoluteValue(iDX);
        int iAY = absoluteValue(iDY);

        // Steps along the longer axis so no tile on the line is skipped. It goes from the far end
        // back toward the start tile, and the target's own tile is never tested.
        if (iAY > iAX) {
            int iRemainingSteps = iAY;
            while (--iRemainingSteps >= 0) {
                int iX = iTileX + signY * iRemainingSteps * iDX / iDY,
                    iY = iTileY + signY * iRemainingSteps;
                byte iTile = getTile(iX, iY);
                if (iTile == 24) {
                    // Tile 24 does not block sight; it only records that the line passes a
                    // duck-height tile.
                    bADuckHead = true;
                    continue;
                }
                if (isSolidTile(iTile) || cellKind(iX, iY) == 3) {
                    bAHidden = true;
                    return;
                }
            }
            return;
        }
        int iRemainingSteps = iAX;
        while (--iRemainingSteps >= 0) {
            int iX = iTileX + signX * iRemainingSteps,
                iY = iTileY + signX * iRemainingSteps * iDY / iDX;
            byte iTile = getTile(iX, iY);
            if (iTile == 24) {
                bADuckHead = true;
                continue;
            }
            if (isSolidTile(iTile) || cellKind(iX, iY) == 3) {
                bAHidden = true;
                return;
            }
        }
    }

    private static final boolean handleTerrain(int group, int leader, int iX, int iY) {
        byte code = cellTypeAt(iX, iY);
        if (isDirectionTile(code)) {
            // Direction tiles from 6 upward map to eighths of the circle, for example tile 8 gives
            // 128.
            int heading = 512 * (code - 6) / 8;
            if (unitAngle[leader] != heading) {
                //rotate
                if (pullTowardTile(leader, iX, iY)) {
                    return true;
                }
                setUnitState(groupType[unitGroup[leader]], leader, heading);
            }
        } else if (code == 5) {
            // Flag 8 makes the tile-5 action happen once per visit; it is cleared again on any
            // other tile.
            if (!hasGroupFlag(group, 8)) {
                if (pullTowardTile(leader, iX, iY)) {
                    return true;
                }
                byte iGroup = unitGroup[leader];
                boolean bType2 = groupType[iGroup] == 2;
                tryAdvance(iGroup, bType2 ? 0 : 1, bType2, true);
                setGroupFlag(group, 8, true, false);
            }
        } else {
            setGroupFlag(group, 8, false, false);
        }
        return false;
    }

    // Key-layer codes 6 to 13 are the direction tiles, one per eighth of the circle.
    private static final boolean isDirectionTile(byte code) {
        return code >= 6 && code <= 13;
    }

    /**
     * Puts the group on the map's route: the nearest direction tile within reach tiles of its
     * leader (of its place, while its units are off the map) gives the group its heading. A group
     * that finds none turns round when turnBack is set. With now set the leader turns at once;
     * otherwise the heading waits in groupHeading, and handleTerrain turns the leader on the
     * route's tiles. Returns whether a direction tile was found.
     */
    public static final boolean tryAdvance(int group, int reach, boolean turnBack, boolean now) {
        int leader = groupHead[group];
        int tileX = tileOf(leader >= 0 ? posX[leader] : groupX[group]);
        int tileY = tileOf(leader >= 0 ? posY[leader] : groupY[group]);
        int heading = -1;
        // The group's own tile comes first, then the rings around it out to reach.
        for (int ring = 0; ring <= reach && heading == -1; ring++) {
            for (int dx = -ring; dx <= ring && heading == -1; dx++) {
                for (int dy = -ring; dy <= ring && heading == -1; dy++) {
                    byte code;
                    if ((dx == -ring || dx == ring || dy == -ring || dy == ring)
                            && isDirectionTile(code = cellKind(tileX + dx, tileY + dy))) {
                        heading = 512 * (code - 6) / 8;
                    }
                }
            }
        }
        boolean found = heading != -1;
        if (!found) {
            if (!turnBack) {
                return false;
            }
            heading = (groupHeading[group] + 256) % 512;
        }
        groupHeading[group] = heading;
        if (now && leader >= 0) {
            setUnitState(groupType[group], leader, heading);
        }
        return found;
    }
    public static int dataLength;
    public static int canvasMode;
    private static boolean initialized;
    private static byte[][] chunkData;
    public static int viewMode;
    public static int pendingDelay;
    public static final int baseSpeed;
    public static int playerState;
    public static int respawnCount;
    public static boolean dying;
    public static boolean cheatMode;
    public static int deathPhase;
    public static boolean bonusActive;
    public static int bonusCounter;
    public static int continueCount;
    public static int skillLevel;
    public static int playerHitCount;
    public static int itemsCollected;
    public static boolean doubleSpeed;
    public static int effectCount;
    public static boolean menuVisible;
    public static boolean mapVisible;
    public static boolean frozen;
    public static boolean resumeRequested;
    public static boolean playing;
    public static int tileCols;
    public static int tileRows;
    public static int exitX;
    public static int levelStartTime;
    public static int levelEndTime;
    public static byte tileset;
    public static boolean grabMode;
    public static boolean hintShown;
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
    public static int bombFuse;
    public static int bombType;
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
    public static int completedWorlds;
    public static boolean showResults;
    public static int finishedLevel;
    public static int finishedWorld;
    public static int newlyUnlockedWorlds;
    public static boolean continueDirectly;
    public static boolean progressPending;
    public static boolean pauseMenuOpen;
    public static boolean worldsAlreadyComplete;
    public static String unlockSummary;
    public static int runSpeed;
    public static int pendingEvent;
    // The frame updates counted (updateFrame); toggleTime is the '#' test toggle's time stamp.
    public static int updateCount;
    public static boolean speedBoost;
    public static int zoneX;
    public static int zoneY;
    public static int timeStopStart;
    public static int tileUnderPlayer;
    public static int queueTop;
    public static int timerStart;
    public static int timerValue;
    public static int bonusLevelsUnlocked;
    public static int pendingActionTime;
    public static int menuPrevious;
    public static boolean menuRefresh;
    public static int transitionStep;
    public static boolean scoreDirty;
    public static boolean grenadeTextDirty;
    public static int resultStep;

    public static final void addScore(int points) {
        int player;
        // in zone mode only points earned inside the zone count
        if (gameMode == 2 && (player = GameMidlet.playerUnit) >= 0 && !isInsideCircle(posX[player], posY[player], zoneX, zoneY, 294912)) {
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
        if (value != GameMidlet.score) {
            GameMidlet.score = value;
            writeDecimal(scoreText, value);
        }
    }

    // The bonus points a level earns add up in rankBonus for the rank screen (76).
    public static final void addRankBonus() {
        int before = score;
        addScore(groupSize[playerGroup] * 25);
        rankBonus += score - before;
    }

    public static final void addSmallBonus() {
        int before = score;
        addScore(50);
        rankBonus += score - before;
    }

    public static final void updateBestScore(int world) {
        if (score > bestScores[world]) {
            bestScores[world] = score;
        }
    }

    public static final void onActorKilled(byte actor, byte pointsIndex) {
        // Actors with flag 65536 give no reaction at all once shieldLevel is above 3, not even a
        // player hit count.
        if (hasGroupFlag(actor, 65536) && shieldLevel > 3) {
            return;
        }
        // A hit on the player's own actor counts as a player hit and clears the combo instead of
        // scoring.
        if (actor == playerGroup) {
            playerHitCount++;
            resetCombo();
            return;
        }
        killCount++;
        rankKills++;
        recordKillTime(frameCounter);
        byte basePoints;
        // the combo multiplier adds up to four times the base points
        int bonus = (basePoints = killPoints[pointsIndex - 1]) * comboMultiplier / 4;
        addScore(basePoints + bonus);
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

    public static final boolean hasCombo() {
        return comboMultiplier > 0;
    }

    public static final void drawLevelRating(int row) {
        if (!isSelectedWorldLocked()) {
            int stars = getStarRating(globalMission(selectedMission));
            drawRowText(row, 0, bestScoreText, 0);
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
        int y = (unpackHeight(1151066963994L) >> 1) - 7;
        pushViewport(1151066963994L, 0, (-row - 1) * 26 + 0);
        switch (stars) {
            case 1:
                drawFrame(graphics, 132, 113, y);
                break;
            case 2:
                drawFrame(graphics, 132, 103, y);
                drawFrame(graphics, 132, 123, y);
                break;
            case 3:
                drawFrame(graphics, 132, 91, y);
                drawFrame(graphics, 132, 113, y);
                drawFrame(graphics, 132, 135, y);
                break;
            default:
                break;
        }
        popViewport();
    }

    public static final void setDisplayedBest(int value) {
        GameMidlet.displayedBest = value;
        bestScoreText = buildMessage(26, GameMidlet.displayedBest == 0 ? "-" : formatNumber(GameMidlet.displayedBest), null, null, null, null);
    }

    public static final void drawScore() {
        drawText(5, graphics, scoreText, 0, 6, 235, 12, 10);
    }

    public final void drawResultsScreen() {
        drawSceneShort(10, 10);
        if (isLastLevelOfMission(finishedLevel)) {
            drawMedals();
        }
        drawDialogFrame(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, true, true, 5);
    }

    private static void drawMedals() {
        switch (medalRank) {
            case 0:
                return;
            case 1:
                drawFrame(graphics, 131, 105, 138);
                return;
            case 2:
                drawFrame(graphics, 131, 85, 138);
                drawFrame(graphics, 131, 125, 138);
                return;
            case 3:
                drawFrame(graphics, 131, 60, 138);
                drawFrame(graphics, 131, 105, 138);
                drawFrame(graphics, 131, 150, 138);
                break;
            default:
                break;
        }
    }

    public static void startDefaultEffect() {
        queueSound(4, 20, 10);
    }

    public static void maybeSpawnPickup(boolean suppressed, byte kind, int row, int column) {
        byte spawned;
        // Pickups appear only above skill 2, except kind 45, which always spawns and gets flags
        // 4096 and 32768.
        if (!suppressed && (skillLevel > 2 || kind == 45) && (spawned = placeUnit((byte) 5, (byte) 1, tileCenter(column), tileCenter(row), (byte) 1, 0)) != -1 && kind == 45) {
            setGroupFlag(spawned, 4096, true, false);
            setGroupFlag(spawned, 32768, true, false);
        }
    }

    public static final boolean updatePickupDelay(int actor, int x, int y, boolean strong) {
        if (hasGroupFlag(actor, 32768)) {
            return true;
        }
        // pickupDelay of -1 means idle; while it counts down, after a pickup sets it to 2, the
        // call reports busy, and at zero the linked sprite is pushed out and removed.
        if (pickupDelay != -1) {
            pickupDelay--;
            if (pickupDelay <= 0) {
                int linked = unitNext[playerUnit];
                pickupDelay = -1;
                setGroupFlag(actor, 64, false, false);
                hitUnit(linked, x, y, strong);
                removeUnit(linked);
            }
            return true;
        }
        return false;
    }

    public static final void collectItem(int item) {
        byte owner = groupHead[item];
        int value = groupHeading[item];
        unitAngle[owner] = value;
        int player = GameMidlet.playerUnit;
        int playerX = posX[player];
        int playerY = posY[player];
        int ownerX = posX[owner];
        int ownerY = posY[owner];
        // The pickup needs the player within 98304 units of the owner and no flag 4096 on the
        // item; flag 32768 carries over to the new sprite.
        if (!hasGroupFlag(item, 4096) && isInsideCircle(playerX, playerY, ownerX, ownerY, 98304)) {
            if (levelTypes[currentLevel] != 20) {
                pushMessage(102);
            }
            int keepProtected = 0;
            if (hasGroupFlag(item, 32768)) {
                keepProtected = 1;
            }
            removeUnit(owner);
            byte actor;
            int spawned;
            if ((spawned = addMember(actor = (byte) playerGroup, 0, ownerX, ownerY, value)) != -1) {
                // higher ranks swap the new sprite with the linked one
                if (groupSize[actor] > 2) {
                    int linked = unitNext[player];
                    posX[spawned] = posX[linked];
                    posY[spawned] = posY[linked];
                    posX[linked] = ownerX;
                    posY[linked] = ownerY;
                }
                setGroupFlag(actor, 64, true, false);
                if (keepProtected != 0) {
                    setGroupFlag(actor, 32768, true, false);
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
            GameMidlet.superGrenades = count;
        } else {
            grenades = count;
        }
        // The counter shows super grenades while any are left, otherwise normal ones.
        grenadeText = formatNumber(GameMidlet.superGrenades > 0 ? GameMidlet.superGrenades : grenades);
        grenadeTextDirty = true;
    }

    public static final boolean canThrow() {
        if (skillLevel > 0 && throwStartTime == -1 && isPlayerIdle() && (grenades > 0 || superGrenades > 0)) {
            return true;
        }
        return false;
    }

    /** The player is idle while present, not carrying and not in an action animation (flag 32). */
    public static final boolean isPlayerIdle() {
        return playerUnit >= 0 && !isCarrying() && !hasUnitFlag(playerUnit, 32);
    }

    public static final void updateThrowAnimation(int sprite) {
        int elapsed;
        // The throw animation lasts 14 frames, and the grenade is released once, after frame 7,
        // while no throw is active.
        if ((elapsed = frameCounter - unitFlagTime[sprite]) >= 14) {
            setUnitFlag(sprite, 32, false, true);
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
        throwTargetX = posX[playerUnit] + facingX * 20;
        throwTargetY = posY[playerUnit] + facingY * 20;
    }

    public static final void explodeAt(int x, int y, int blastType) {
        // Radius by blast type: 0 is the smallest, 1 the middle and 2 the largest; other values
        // fall to the largest.
        int radius = blastType == 0 ? 147456 : blastType == 1 ? 245760 : 344064;
        // A bomb with a lit fuse loses one fuse step for each blast of type 0 or 2 landing within
        // twice the radius; at zero it sets off three explosions around itself, clears bombX to
        // -1, and doubles the radius of the current blast.
        if (bombX != -1 && fuseLit && blastType != 1 && isInsideCircle(x, y, bombX, bombY, radius * 2)) {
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
                byte actor = unitGroup[sprite];
                if (unitState[sprite] == -1 && actor != playerGroup && groupType[actor] != 5 && !hasUnitFlag(sprite, 8) && isInsideCircle(x, y, posX[sprite], posY[sprite], radius)) {
                    // type 3 actors survive the first weak blast
                    if (groupType[actor] == 3) {
                        // The first weak blast only marks the actor with flag 16384; the next
                        // blast, or any type 2 blast, pushes it.
                        if (!hasGroupFlag(actor, 16384) && blastType != 2) {
                            setGroupFlag(actor, 16384, true, false);
                            continue;
                        }
                        hitUnit(sprite, x, y, true);
                        continue;
                    }
                    hitUnit(sprite, x, y, true);
                }
            }
        }
    }

    public static final void drawGrenadeCounter() {
        if (skillLevel > 0) {
            drawFrame(graphics, superGrenades > 0 ? 33 : 32, 11, 11);
            drawTextWidth(5, grenadeText, 22, 12, 6);
        }
    }

    // The turret and a grenade in flight, drawn over the units.
    public static final void drawActors(Graphics g, int cameraX, int cameraY) {
        drawTurret(g, cameraX, cameraY);
        drawThrow(g, cameraX, cameraY);
    }

    public static final void drawThrow(Graphics g, int cameraX, int cameraY) {
        if (throwStartTime == -1) {
            return;
        }
        int player;
        // A player sprite of -128 means there is nothing to throw from.
        if ((player = GameMidlet.playerUnit) == -128) {
            return;
        }
        int startX = posX[player] + unitStepX[player] * 4;
        int startY = posY[player] + unitStepY[player] * 4 + groundOffset;
        int step;
        // the grenade flies for 8 frames along an arc, then explodes
        if ((step = frameCounter - throwStartTime) < 8) {
            int arc = -sinScaled(step * 256 / 8, 49152);
            int x = interpolate(startX, throwTargetX, step, 8);
            int y = arc + interpolate(startY, throwTargetY, step, 8);
            int screenX = fromFixed(x) - cameraX;
            int screenY = fromFixed(y) - cameraY - 12;
            setColor(g, 0);
            fillRectSafe(g, screenX - 1, screenY - 1, 3, 3);
            return;
        }
        spawnExplosion(throwTargetX, throwTargetY, superThrow);
        vibrateShort();
        explodeAt(throwTargetX, throwTargetY, superThrow ? 1 : 0);
        clearThrow();
    }

    public static final void checkPickupTile(int x, int y) {
        int tileX = tileOf(x);
        int tileY = tileOf(y);
        byte tile;
        // Grenade tiles are picked up only below the cap of 3; the time-stop tile works in any
        // skill level except zone mode (gameMode 2), and item tile 42 needs skill above 3.
        if ((tile = cellKind(tileX, tileY)) != 0 && skillLevel > 0 && (tile == 25 && grenades < 3 || tile == 26 && superGrenades < 3) || tile == 29 && gameMode != 2
                || skillLevel > 3 && tile == 42) {
            if (tile == 25) {
                addEventAt((byte) 8, tileCenter(tileX), tileCenter(tileY));
                // A normal grenade pickup refills to 3, while a super pickup adds one up to 3.
                setGrenades(3, false);
                setTile(tileX, tileY, (byte) 49, true);
                pushMessage(100);
            } else if (tile == 26) {
                addEventAt((byte) 8, tileCenter(tileX), tileCenter(tileY));
                setGrenades(minOf(superGrenades + 1, 3), true);
                setTile(tileX, tileY, (byte) 50, true);
                pushMessage(101);
            } else if (tile == 29) {
                addEventAt((byte) 8, tileCenter(tileX), tileCenter(tileY));
                timeStopStart = frameCounter;
                setTile(tileX, tileY, (byte) 53, false);
                placeMarker(tileCenter(tileX), tileCenter(tileY), -1, (byte) 1);
            } else if (tile == 42) {
                addEventAt((byte) 9, tileCenter(tileX), tileCenter(tileY));
                addScore(100);
                setItemsCollected(itemsCollected + 1);
                setTile(tileX, tileY, (byte) 55, false);
                placeMarker(tileCenter(tileX), tileCenter(tileY), -1, (byte) 3);
                checkAllItems();
            }
            invalidateHud();
        }
    }

    /**
     * Writes a code into the key layer that cellKind reads (a used pickup or spent cell gets a code
     * of 46 and up, past the 32 terrain tiles); the change asks for a repaint, a full one when full
     * is set.
     */
    public static final void setTile(int tileX, int tileY, byte tile, boolean full) {
        keyBuffer[tileY * mapWidth + tileX] = tile;
        markDirty(full);
    }

    public static final void setItemsCollected(int count) {
        itemsCollected = count;
    }

    /** Collecting the last item tile of the level (runTurn counts them in itemTileCount) earns the rank bonus. */
    public static final void checkAllItems() {
        if (itemsCollected == itemTileCount) {
            addRankBonus();
        }
    }

    public final void frameCounter() {
        updateFrame();
        // With doubleSpeed on, the whole frame update runs twice per tick.
        if (doubleSpeed) {
            updateFrame();
        }
    }

    private static void updateFrame() {
        boolean wasFrozen = GameMidlet.frozen;
        // Frozen is recomputed every frame; while frozen, timeStopStart moves forward with the
        // frame so frozen time does not use up the time stop.
        GameMidlet.frozen = GameMidlet.transitionActive || dying || cutsceneActive;
        if (GameMidlet.frozen && timeStopStart >= 0) {
            timeStopStart++;
        }
        if (GameMidlet.frozen != wasFrozen) {
            onFreezeChanged();
        }
        if (gameOver) {
            return;
        }
        // A pending event outside auto play stops play and switches to state 73 before anything
        // else is updated.
        if (!autoPlay && pendingEvent != -1) {
            playing = false;
            changeState(73, false);
            return;
        }
        // frameCounter only advances when the frame time is above 200, while updateCount advances
        // on every update.
        if (getGameTime() > 200) {
            // frameCounter follows frameTick, so the jump that cheat code 30761 makes in frameTick
            // reaches it on the next update.
            frameCounter = ++frameTick;
            // The level's time (frameTick - baseTime) stands while the level does not run.
            if (currentState != 16 && baseTime != -1) {
                baseTime++;
            }
        }
        updateCount++;
        // The clock runs in every state (the menus animate on it); the rest is the level's, which
        // plays only in state 16, not in the menus nor in the screens over a paused level.
        if (currentState != 16) {
            return;
        }
        if (pendingActionTime != -1) {
            flushPendingAction();
        }
        // onTimeUp fires on exact equality, so it runs once when frameCounter reaches timeLimit.
        if (frameCounter == timeLimit) {
            onTimeUp();
        }
        int player = GameMidlet.playerUnit;
        if (!dying && !GameMidlet.transitionActive) {
            if (!autoPlay) {
                updateState();
                trackFireTarget(levelTypes[currentLevel], frameCounter);
            }
            // The script and the updates can end the game mid-frame; these checks stop the rest of
            // the frame from running on a finished game.
            if (gameOver) {
                return;
            }
            updateSound();
            // The enemies' fire of this frame adds up in pendingDamage (updateActors).
            pendingDamage = 0;
            playerTargeted = false;
            updateActors(false);
            updateSprites();
            if (gameOver) {
                return;
            }
            // It wears the squad's cover down (updateCover: a hit at 0), and the squad fires
            // back at the nearest enemy in its aim (attackNearest).
            incomingFire = pendingDamage;
            updateCover();
            attackNearest();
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
            // the camera follows the player while there is one
            if (player >= 0) {
                followUnit(player);
            }
            updateHud();
            updateCombo();
            // The tiles under the player are the markers the level placed (27 climb, 28 grab,
            // others are tile events); the scan runs only while any marker is set.
            if (markerCount > 0 && GameMidlet.playerUnit != -1) {
                findMarkerNear(posX[GameMidlet.playerUnit], posY[GameMidlet.playerUnit], 147456);
                tileUnderPlayer = resultId;
                boolean onClimbTile;
                updateSpellButton(onClimbTile = tileUnderPlayer == 27);
                int onGrabTile;
                updateBombButton((onGrabTile = tileUnderPlayer == 28 ? 1 : 0) != 0 && groupSize[playerGroup] < 6);
                if (climbMode) {
                    climbX = resultX;
                    climbY = resultY;
                } else if (grabMode) {
                    grabX = resultX;
                    grabY = resultY;
                }
                // Tile events fire only outside auto play, on a found tile that is neither a climb
                // tile (27) nor a grab tile (28).
                if (!autoPlay && tileUnderPlayer != -1 && !onClimbTile && onGrabTile == 0) {
                    onTileEvent(levelTypes[currentLevel], tileUnderPlayer);
                }
            }
            return;
        }
        // Frozen path: the transition flag is read before updateFrozen may clear it, and a dying
        // player wobbles in place until deathPhase 3 lets actors and sprites update again.
        boolean wasTransition = GameMidlet.transitionActive;
        updateFrozen();
        if (dying) {
            setUnitPosition(playerGroup, player, posX[player] + cosScaled(frameCounter, 2), posY[player] + sinScaled(frameCounter, 2));
        }
        if (!dying || deathPhase == 3) {
            updateActors(wasTransition);
            updateSprites();
        }
    }

    /**
     * The player's own steps once the units have moved: the throw animation runs while flag 32 is
     * on, and the tile under the player is picked up.
     */
    public static final void updatePlayer(int sprite) {
        // -128 or -1: there is no player sprite
        if (sprite < 0) {
            return;
        }
        if (hasUnitFlag(sprite, 32)) {
            updateThrowAnimation(sprite);
        }
        checkPickupTile(posX[sprite], posY[sprite]);
    }

    /** The speed boost lasts while bonusCounter counts down; it ends at zero. */
    public static final void updateBoost() {
        if (--bonusCounter <= 0) {
            speedBoost = false;
        }
    }

    /**
     * A lit fuse burns one step per frame. The last step is left to the bomb's own blast, which
     * sets it off through explodeAt, the same way a blast landing next to it does.
     */
    public static final void updateBomb() {
        if (bombFuse > 1) {
            bombFuse--;
            return;
        }
        explodeAt(bombX, bombY, 2);
    }

    /**
     * Hands this frame's changes to the HUD panels that show them: the grenade counter sits in the
     * left panel (scorePanelDirty), the score in the right one (statusPanelDirty).
     */
    public static final void updateHud() {
        if (grenadeTextDirty) {
            grenadeTextDirty = false;
            scorePanelDirty = true;
        }
        if (scoreDirty) {
            scoreDirty = false;
            statusPanelDirty = true;
        }
    }

    /**
     * The cooldown after a player hit (resetCombo) runs down, and the combo loses one step on every
     * frame without a kill, so the 4 that a kill adds lasts four frames.
     */
    public static final void updateCombo() {
        if (comboCooldown > 0) {
            comboCooldown--;
        }
        if (comboTimer != frameCounter) {
            decayCombo();
        }
    }

    /**
     * A kill raises the combo unless the cooldown after a player hit is still running; comboTimer
     * keeps the kill's frame for updateCombo.
     */
    public static final void recordKillTime(int time) {
        comboTimer = time;
        if (comboCooldown == 0) {
            increaseCombo();
        }
    }

    /**
     * One frozen frame: a transition counts transitionStep up to the 10 steps of its letterbox (see
     * drawResultsScreen) and then ends; a dying player moves on one deathPhase every 10 updates
     * until phase 3, from where the units play the death out.
     */
    public static final void updateFrozen() {
        if (GameMidlet.transitionActive && ++transitionStep >= 10) {
            GameMidlet.transitionActive = false;
        }
        if (dying && deathPhase < 3 && updateCount % 10 == 0) {
            deathPhase++;
        }
    }

    /** Freezing or thawing changes which soft keys apply, and the whole screen is drawn again. */
    public static final void onFreezeChanged() {
        markDirty(true);
    }

    /** The level's time limit is up: the level is lost with reason 2 (1 is the lost group). */
    public static final void onTimeUp() {
        failLevel(2);
    }

    /**
     * Starts a blast effect slot (type 0): the explosion (param1 bit 30) or, for a super throw, the
     * white flash disc.
     */
    public static final void spawnExplosion(int x, int y, boolean flash) {
        allocSlot((byte) 0, x, y, flash ? 0 : 1 << 30, getGameTime());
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
                if (!hasUnitFlag(playerUnit, 32)) {
                    releaseGrab();
                    return;
                }
            } else if (climbMode) {
                if (!hasUnitFlag(playerUnit, 32)) {
                    releaseClimb();
                    return;
                }
            } else if (queueTop > -1) {
                dispatchAction(actionQueue[queueTop]);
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
                dispatchAction(actionQueue[queueTop]);
                queueTop--;
            }
            return;
        }
    }

    public static void releaseGrab() {
        grabMode = false;
        markDirty(true);
    }

    public static void releaseClimb() {
        climbMode = false;
        markDirty(true);
    }

    public static void jumpToSelectedWorld() {
        int world = globalMission(selectedMission);
        currentLevel = missionFirstLevels[world];
    }

    public final void resetAndReload() {
        resetTransition();
        reloadLevel();
    }

    /**
     * Starts the current level again from its map. startLevel clears every unit and reloads the
     * map, so runTurn must place the squad and the enemies afresh: the loader's reload flag
     * (requestReload, which startLevel also reads) stays off.
     */
    public static void reloadLevel() {
        startLevel();
    }

    // The level menu: state 11, the missions of the current chapter, on the current level's one.
    public static void openLevelMenu() {
        selectedMission = missionInChapterOfLevel(currentLevel);
        currentChapter = chapterOfLevel(currentLevel);
        changeState(11, false);
    }

    public static void leaveToMenu() {
        menuSelection = -1;
        menuPrevious = -1;
        stopGame();
        openLevelMenu();
    }

    public static void leaveLevel() {
        stopGame();
        openLevelMenu();
    }

    public static void resetTransition() {
        resetTimer();
        transitionStep = 0;
    }

    public static void resetResultStep() {
        resultStep = 0;
    }

    public static void leaveWithDelay() {
        stopGame();
        holdFor(1000);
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
        stopGame();
        openLevelMenu();
        menuRefresh = true;
    }

    public final void leaveAndShowBest() {
        stopGame();
        openLevelMenu();
        int world = globalMission(selectedMission);
        setDisplayedBest(bestScores[world]);
    }

    public static void resetProgress() {
        tutorialShown = false;
        levelFinished = false;
        currentLevel = 0;
        completedWorlds = 0;
        continueCount = 0;
        bonusLevelsUnlocked = 0;
        selectedMission = 0;
        currentChapter = 0;
    }

    // Every mission's best score back to none.
    public static void resetScores() {
        for (int world = missionCount; --world >= 0; ) {
            bestScores[world] = 0;
        }
    }

    public static void resetAll() {
        resetProgress();
        resetScores();
    }

    public static void restartWorld() {
        currentLevel = missionFirstLevels[missionOf(currentLevel)];
        int world;
        selectedMission = missionInChapter(world = missionOf(currentLevel));
        currentChapter = chapterOfMission(world);
    }

    public static void requestSave() {
        saveRequested = true;
    }

    public static void buildUnlockSummary() {
        String title = getString(32);
        scratchBuffer.setLength(0);
        scratchBuffer.append(title);
        scratchBuffer.append('|');
        int listedGroups = 0;
        for (int world = 0; world < missionCount; world++) {
            if ((newlyUnlockedWorlds & 1 << world) != 0) {
                int group = chapterOfMission(world);
                // each group name is listed only once
                if ((listedGroups & 1 << group) == 0) {
                    scratchBuffer.append(getString(357 + group));
                    scratchBuffer.append('|');
                    listedGroups |= 1 << group;
                }
            }
        }
        unlockSummary = scratchBuffer.toString();
    }

    /**
     * Records a won level for completeLevel: best score, completed and newly unlocked worlds, the
     * level to continue with, and the medal.
     */
    public static void recordVictory() {
        showResults = true;
        finishedLevel = currentLevel;
        // The demo's limit (isDemoPlaying) and the outro slides (queueOutroSlides) read the finished
        // level as currentSlot.
        currentSlot = finishedLevel;
        int world;
        finishedWorld = world = missionOf(finishedLevel);
        levelFinished = true;
        newlyUnlockedWorlds = 0;
        if (isLastLevelOfMission(finishedLevel)) {
            updateBestScore(world);
            int unlockedBefore = 0;
            int remaining = GameMidlet.missionCount;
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
            int finished = missionOf(finishedLevel);
            completedWorlds |= 1 << finished;
            int unlockedAfter = 0;
            int remainingAfter = GameMidlet.missionCount;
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
            for (int candidate = 0; candidate < GameMidlet.missionCount; candidate++) {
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
            currentLevel = missionFirstLevels[nextWorld];
        } else {
            // Inside a world the next level follows in order, wrapping to level 0 after the last;
            // the score at this point becomes the checkpoint score.
            currentLevel = (currentLevel + 1) % levelCount;
            checkpointScore = score;
        }
        selectedMission = missionInChapterOfLevel(currentLevel);
        // Finishing on a level that is not the first of a world lets play go straight on; demo
        // mode always goes straight on.
        continueDirectly = isMidWorldLevel();
        if (cheatUsed) {
            continueDirectly = true;
        }
        progressPending = true;
        currentChapter = chapterOfLevel(currentLevel);
        // Medals are awarded only on a world-end level, and the strictest threshold is tested
        // first, so a score above gold never falls through to a lower rank; all three comparisons
        // are strict, so a score equal to a threshold earns the lower medal.
        if (isLastLevelOfMission(finishedLevel)) {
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
        selectedMission = missionInChapterOfLevel(currentLevel);
        currentChapter = chapterOfLevel(currentLevel);
        progressPending = false;
    }

    public static boolean shouldContinueDirectly() {
        return continueDirectly;
    }

    public static boolean isProgressPending() {
        return progressPending;
    }

    // A game to continue: progress past the first level or a completed mission.
    public static boolean hasSaveData() {
        return currentLevel > 0 || completedWorlds != 0;
    }

    public static boolean isFirstFinalWorldClear() {
        if (isLastLevelOfMission(finishedLevel) && finishedWorld == 9 && !worldsAlreadyComplete) {
            return true;
        }
        return false;
    }

    public static boolean isShowingResults() {
        return showResults;
    }

    public static boolean isSelectedWorldLocked() {
        return isWorldLocked(globalMission(selectedMission));
    }

    public static final boolean isWorldLocked(int world) {
        // In demo mode only worlds 0 and 1 can ever be unlocked, whatever completedWorlds holds.
        if (cheatUsed && world > 1) {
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
        int world = GameMidlet.missionCount;
        // A level that is the first level of any world is not a mid-world level.
        while (--world >= 0) {
            if (missionFirstLevels[world] == currentLevel) {
                return false;
            }
        }
        return true;
    }

    // The level's timer bar counts from now (action 8); startTimer is the app clock's.
    public static final void startLevelTimer() {
        timerStart = frameCounter;
        timerValue = 0;
    }
	public static int keyMode;
	public static boolean blockedFlag;
	public static boolean hasTarget;
	public static int speedLevel;
	public static boolean animating;
	public static int minY;
	public static int maxY;
	public static int minX;
	public static int maxX;
	public static boolean skipActiveSlot;
	public static int[] gradientColors;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipW;
	private static int savedClipH;
	private static int bufferClipX;
	private static int bufferClipY;
	private static int bufferClipH;

	// Draws units and markers in depth order, relative to the given origin.
	public static final void drawBoard(int originX, int originY)
	{
		Graphics gfx = graphics;
		sortSlots();
		for (int rank = 48;
				--rank >= 0;)
		{
			int i;
			int index = drawOrder[rank];
			// Entries 32 and up are markers whose per-marker data sits at index - 32; lower
			// entries are units indexed directly.
			if (index >= 32)
			{
				i = index - 32;
				byte colorCode;
				// A colour byte of -128 marks an empty marker slot, which is skipped.
				if ((colorCode = markerType[i]) == -128)
					continue;
				int unitX = posX[index];
				int unitZ = posY[index];
				int cx = fromFixed(unitX) - originX;
				int cy = fromFixed(unitZ) - originY;
				int markerImage;
				if ((markerImage = markerValue[i]) != -1)
				{
					if (markerImage == 23)
					{
						drawFrame(gfx, markerImage, cx, cy);
						if ((markerType[i]) == 4 && frameTick % 8 < 4)
							drawFrameAt(gfx, 24, cx, cy, 0);
						continue;
					}
					if (markerImage == 69 || markerImage == 70)
					{
						drawFrame(gfx, 39, cx + ((markerImage == 69) ? -6 : 6), cy);
						drawFrameAt(gfx, markerImage, cx, cy, frameTick / 2);
						continue;
					}
					if (markerImage == 64)
					{
						drawFrameAt(gfx, markerImage, cx, cy, 0);
						continue;
					}
					drawFrameAt(gfx, markerImage, cx, cy, frameTick / 2);
					continue;
				}
				if (colorCode >= 1 && colorCode <= 3 && (colorCode != 1 || actionMode != 2))
				{
					int size = 0;
					int period = 12;
					int phase = frameTick % period;
					setColor(gfx, ((colorCode == 2 && actionMode == 2) ? 65280 : ((colorCode == 3) ? 16767543 : 65535)));
					int amplitude = (colorCode == 2) ? 48 : 24;
					int ellipseWidth;
					// The ring grows over a 12-tick period; the phase is scaled onto a 0..128
					// argument, and the height is 7/8 of the width. For example, with amplitude 48
					// and a width of 48, the height is 42.
					int ellipseHeight = (ellipseWidth = sinScaled(phase * 128 / period, amplitude)) * 7 / 8;
					drawArc(gfx, cx - (ellipseWidth >> 1), cy - (ellipseHeight >> 1), ellipseWidth, ellipseHeight);
				}
				continue;
			}
			i = index;
			// Empty units (offset -128) are skipped, and so is the active slot while skipActiveSlot is set,
			// since it is not drawn here.
			if (unitState[i] == -128 || skipActiveSlot && i == playerUnit)
				continue;
			byte kind = unitGroup[i];
			byte type = groupType[kind];
			boolean targeted = hasGroupFlag(kind, 2);
			boolean firing = hasGroupFlag(kind, 1);
			int unitX = posX[i];
			int unitZ = posY[i];
			int colIndex = tileOf(unitX);
			int rowIndex = tileOf(unitZ);
			int cx = fromFixed(unitX) - originX;
			int cy = fromFixed(unitZ) - originY;
			boolean onSolid = hasUnitFlag(i, 2);
			boolean hit = hasUnitFlag(i, 8);
			int yOff = onSolid ? -8 : 0;
			if (type == 3)
				yOff -= 23;
			int age = frameTick - unitFlagTime[i];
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
			boolean moving = false;
			moving = !hintActive && !animating && hasUnitFlag(i, 1) && !hasGroupFlag(kind, 32);
			chooseIconPlan(kind, i, age, onSolid, hit, moving);
			int iconId = iconAnimId;
			int frameTotal = iconFrameTotal;
			int directions = iconDivisor;
			int frameTicks = iconFrames;
			if (iconId != -1)
			{
				int frameIndex;
				// Even-numbered slots step frame 41 one tick ahead, so that neighbouring units
				// using that animation do not move in lockstep.
				if (iconId == 41 && (i & 1) == 0)
					age++;
				int heading = 0;
				if (firing && (type == 1 || type == 4))
					heading = groupHeading[kind];
				else
					heading = unitAngle[i];
				// The icon's frames form rows of frameTotal / directions columns. The column comes
				// from elapsed ticks divided by frameTicks, and the row comes from the direction
				// scaled into directions buckets. For example, 32 / 8 gives 4 columns per row. A
				// divisor of -1 (unknown type) or a zero quotient would break this division, but
				// that case is skipped because iconId is then -1.
				int framesPerRow = frameTotal / directions;
				int column = (age / frameTicks) % framesPerRow;
				frameIndex = column + (framesPerRow * angleSector(directions, heading));
				int heightOffset = yOff - fromFixed(shakeOffset[i]);
				drawFrameAt(gfx, iconId, cx, cy + heightOffset, frameIndex);
				if (type == 2)
				{
					if (!hasGroupFlag(kind, 32) && hasGroupFlag(kind, 16))
					{
						// The charge time is clamped to 0..10 ticks, which gives at most 2 overlay
						// draws.
						int chargeT = clampValue(frameTick - groupFlagTime[kind], 0, 10);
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
						if (playerUnit == -128 || hasGroupFlag(kind, 32))
						{
							beamX = (unitX + 49152);
							beamZ = unitZ;
							beamFrame = angleSector(8, 0);
						}
						else
						{
							beamX = posX[playerUnit];
							beamZ = posY[playerUnit];
							beamFrame = angleSector(8, (groupHeading[kind]));
						}
						int lx = fromFixed(beamX) - originX;
						int ly = fromFixed(beamZ) - originY;
						int y2 = cy + heightOffset - 8 + frameIndex * 2;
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
				if (hasGroupFlag(kind, 32))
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
						int sparkAngle = nextRandom();
						int x = cosScaled(sparkAngle, shake >> 1);
						int y = sinScaled(sparkAngle, boltH >> 1);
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
			if (!hit && !shouldRedraw())
			{
				// The shared generator is reseeded with the tick before the tether sprites, so the
				// group member that randomBelow picks stays the same across both draws in a frame.
				SeededRandom.random.setSeed(frameTick);
				if (targeted)
					drawTether(gfx, originX, originY, cx, cy, i, true, false);
				if (firing)
					drawTether(gfx, originX, originY, cx, cy, i, false, true);
			}
			// The tile origins are converted back to pixels, so drawTileOverUnit receives both the
			// tile's screen corner and the unit's own screen position.
			int tileLeft = fromFixed(tileOrigin(colIndex));
			int tileTop = fromFixed(tileOrigin(rowIndex));
			drawTileOverUnit(gfx, colIndex, rowIndex, tileLeft - originX, tileTop - originY, cx, cy, 0x20, onSolid, kind == playerGroup);
			if (i == playerUnit)
				drawFrameAt(gfx, 38, cx, cy + yOff - fromFixed(shakeOffset[i]) - 33, startRank);
		}
	}

	/**
	 * Maps a heading (0-511) onto sectors buckets with a half-bucket offset (+32 out of 512). For
	 * example, sectors = 8 and heading = 96 gives (128 * 8) / 512 = 2.
	 */
	public static final int angleSector(int sectors, int heading)
	{
		return (heading + 32) * sectors / 512;
	}

	public static final void drawTether(Graphics graphics, int cameraX, int cameraY, int x, int y, int unitIndex, boolean targeted, boolean firing)
	{
		int unit = unitIndex;
		// Does nothing when there is no active unit (-128) or when a redraw is pending.
		if (playerGroup == -128 || shouldRedraw())
			return;
		byte count = groupSize[playerGroup];
		// Targeted tethers are only drawn for group members whose slot is below the active group's
		// member count.
		if (targeted && unitSlot[unit] >= count)
			return;
		int lift = groupType[unitGroup[unit]] == 3 ? -29 : -12;
		int sourceRef = playerUnit;
		// Walks a random number of links (0..count-1) along the unitNext chain from playerUnit,
		// to choose the tether's source.
		int offset = randomBelow(count);
		while (--offset >= 0)
			sourceRef = unitNext[sourceRef];
		int sourceX = posX[sourceRef];
		int sourceY = posY[sourceRef];
		int sx = fromFixed(sourceX) - cameraX;
		int sy = fromFixed(sourceY) - cameraY + lift;
		int ty = y + lift;
		// The moving highlight cycles through positions 1..5 along the line. Adding the unit index
		// times 3 staggers the phase between units.
		int trail = 1 + (frameTick + unit * 3) % 5;
		saveBufferClip(graphics);
		if (targeted)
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
			if (firing)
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
		// the highlight moves along the tether every tick, so the next frame must be drawn too
		markDirty(false);
		return;
	}

	public static final boolean inBounds(int x, int y)
	{
		// Checks the point against the closed rectangle minX..maxX by minY..maxY, with both
		// ends inclusive.
		if (!(x >= minX) || !(x <= maxX) || !(y >= minY) || !(y <= maxY))
			return false;
		else
			return true;
	}

	// Picks the animation for a unit and stores it in iconAnimId, iconFrameTotal, iconDivisor and iconFrames.
	public static final void chooseIconPlan(int kind, int slot, int phase, boolean onSolid, boolean hit, boolean moving)
	{
		int iconId = -1;
		int frameTotal = -1;
		int directions = -1;
		int frameTicks = 2;
		byte unitType = groupType[kind];
		if (unitType == 0)
		{
			// A type 0 unit that directly follows the active slot in its group, and has flag 64,
			// uses the 60/62 frames instead of its normal set.
			if (hasGroupFlag(kind, 64) && slot == unitNext[playerUnit])
			{
				if (moving)
				{
					iconId = 62;
					frameTotal = 32;
					directions = 8;
				}
				else
				{
					iconId = 60;
					frameTotal = 8;
					directions = 8;
				}
			}
			else
			{
				boolean byLowWall = hasUnitFlag(slot, 4);
				if (hit)
				{
					iconId = 40;
					frameTotal = 8;
				}
				else
				{
					boolean throwing = hasUnitFlag(slot, 32);
					if (throwing)
					{
						iconId = 44;
						frameTotal = 56;
					}
					else if (slot == playerUnit && byLowWall && !onSolid && moving && (getDirection(false) | 0) == 0 && getCurrentState() == 16)
					{
						if (phase >= 2)
						{
							iconId = 43;
							frameTotal = 8;
						}
						else
						{
							iconId = 40;
							frameTotal = 8;
						}
					}
					else if (onSolid && moving)
					{
						iconId = 42;
						frameTotal = 48;
					}
					else if (byLowWall && !moving)
					{
						iconId = 43;
						frameTotal = 8;
					}
					else if (moving || (slot == playerUnit && blockedFlag))
					{
						iconId = 41;
						frameTotal = 32;
					}
					else
					{
						iconId = 40;
						frameTotal = 8;
					}
				}
				directions = 8;
			}
		}
		else if (unitType == 1)
		{
			if (hit || !moving)
			{
				iconId = 45;
				frameTotal = 4;
			}
			else
			{
				iconId = 46;
				frameTotal = 16;
			}
			directions = 4;
		}
		else if (unitType == 2)
		{
			int idleAge = frameTick - groupFlagTime[kind];
			boolean attacking = hasGroupFlag(kind, 16);
			boolean shocked = hasGroupFlag(kind, 32);
			if (shocked)
			{
				iconId = 47;
				frameTotal = 8;
			}
			else if (attacking)
			{
				if (idleAge < 4)
				{
					iconId = 49;
					frameTotal = 16;
				}
				else
				{
					iconId = 51;
					frameTotal = 64;
					frameTicks = 1;
				}
			}
			else
			{
				if (idleAge < 4)
				{
					iconId = 50;
					frameTotal = 16;
				}
				else
				{
					iconId = 48;
					frameTotal = 32;
					frameTicks = 2;
				}
			}
			directions = 8;
		}
		else if (unitType == 3)
		{
			if (moving)
			{
				iconId = 53;
				frameTotal = 3;
			}
			else
			{
				iconId = 54;
				frameTotal = 1;
			}
			frameTicks = 2;
			directions = 1;
		}
		else if (unitType == 4)
		{
			boolean attacking = hasGroupFlag(kind, 16);
			if (attacking)
			{
				iconId = 59;
				frameTotal = 16;
				frameTicks = 1;
			}
			else if (moving)
			{
				iconId = 58;
				frameTotal = 13;
				frameTicks = 2;
			}
			else
			{
				iconId = 57;
				frameTotal = 4;
				frameTicks = 2;
			}
			directions = 4;
		}
		else if (unitType == 5)
		{
			iconId = 60;
			frameTotal = 8;
			directions = 8;
		}
		GameMidlet.iconAnimId = iconId;
		GameMidlet.iconFrameTotal = frameTotal;
		GameMidlet.iconDivisor = directions;
		GameMidlet.iconFrames = frameTicks;
	}

	public static void drawBadges(int offset, int countIdx, int typeIdx)
	{
		int baseY1 = 164;
		int base1 = offset * 4;
		int len1 = countIdx * typeIdx * 4;
		int scroll1 = paintCount / 2;
		// Each badge scrolls horizontally with a wrap length of the screen width plus its own size
		// and the lane length, so it re-enters from the left. The vertical bob uses a slow sine of
		// the frame count.
		drawBadge(3, 5, 63, (base1 + scroll1 % (len1 + 240 + 63) - 31 - len1), baseY1 + sinScaled((paintCount / 5 + 123123), 14));
		int base2 = base1 * 2;
		int len2 = len1 * 2;
		int scroll2 = paintCount * 2;
		drawBadge(5, 6, 95, (base2 + (scroll2 + 3123) % (len2 + 240 + 190) - 95 - len2), baseY1 + sinScaled((paintCount / 30 + 666), 52));
		markDirty(true);
	}

	public static final void drawBadge(int flagBit, int frameId, int size, int x, int y)
	{
		boolean active = badgeStarted(flagBit);
		// A badge only starts once paintCount reaches 32 and its x lies fully off-screen, so it
		// never pops into view. After that, its bit in badgeBits keeps it drawn until resetBadges.
		if (!active && paintCount >= 32 && (x <= -size / 2 || x >= 240 + size / 2))
		{
			startBadge(flagBit);
			active = true;
		}
		if (!active)
			return;
		drawFrame(graphics, frameId, x, y);
		// The shadow's alpha pulses with a 10-frame period, around a base alpha of 0x22 in the top
		// byte.
		setGraphicsColor(graphics, 570425344 + sinScaled(256 * (paintCount % 10) / 9, 134217728) | 0xaaaaff);
		int baseX = x - (size * 9 / 16);
		int baseY = y + (size / 8) / 4;
		int shadowH = size / 8;
		int shadowW = shadowH * 5 / 3;
		fillArc(graphics, baseX, baseY, shadowW, shadowH);
	}

	public static final void resetBadges()
	{
		badgeBits = 0;
	}

	public static final void startBadge(int bit)
	{
		badgeBits |= (1 << bit);
	}

	public static final boolean badgeStarted(int bit)
	{
		if ((badgeBits & (1 << bit)) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Moves from value toward target along a half-cosine curve. When elapsed reaches scale, the
	 * result is target; elapsed is capped at scale.
	 */
	public static final int smoothCurve(int value, int target, int elapsed, int scale)
	{
		elapsed = minOf(elapsed, scale);
		int range = target - value;
		int amp = absoluteValue(range);
		return value + signum(range) * (sinScaled(((256 + 128) + (elapsed * 256 / scale)), amp) + amp) / 2;
	}

	public static final int easeIn(int value, int target, int elapsed, int scale)
	{
		elapsed = minOf(elapsed, scale);
		int range = target - value;
		int amp = absoluteValue(range);
		return value + signum(range) * (sinScaled(((256 + 128) + (elapsed * 128 / scale)), amp) + amp);
	}

	public static final int easeOut(int value, int target, int elapsed, int scale)
	{
		elapsed = minOf(elapsed, scale);
		int delta = target - value;
		return value + sinScaled(elapsed * 128 / scale, absoluteValue(delta)) * signum(delta);
	}

	public static final void ensureGradient(int bands, int startColor, int endColor)
	{
		// The gradient is only rebuilt when the band count or either colour changes. gradientBands,
		// killCount and levelTime are reused here as the cache key.
		if (gradientColors == null || bands != gradientBands || killCount != startColor || levelTime != endColor)
		{
			gradientColors = new int[bands];
			gradientBands = bands;
			killCount = startColor;
			levelTime = endColor;
			buildGradient(startColor, endColor, gradientColors);
		}
	}

	public static final void fillGradient(Graphics graphics, int left, int top, int width, int height, int startColor, int endColor)
	{
		// Uses 3-pixel bands. A height below 3 gives zero bands, and the division by bands then
		// throws.
		int bands = height / 3;
		ensureGradient(bands, startColor, endColor);
		int bandH = height / bands;
		for (int i = 0; i < bands; i++)
		{
			int color = gradientColors[i];
			setColor(graphics, color);
			fillRectSafe(graphics, left, (top + i * bandH), width, bandH);
		}
	}

	public static void drawArrow(Graphics graphics, int x, int y, int w, int h, int color, int direction)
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
		int crossing;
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
				crossing = py - dy * (238 - px) / dx;
				if (crossing >= 0 && crossing < 276)
				{
					drawFrame(graphics, 66, 232, clampValue(crossing, 6, 270));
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
				crossing = py - dy * px / dx;
				if (crossing >= 0 && crossing < 276)
				{
					drawFrameAt(graphics, 66, 6, clampValue(crossing, 6, 270), 2);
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
				crossing = px - (cx - px) * py / dy;
				f = 0;
				drawFrameAt(graphics, 66, clampValue(crossing, 6, 232), 6, 3);
			}
			return;
		}
		int dy;
		if (cy > 276 && (dy = py - cy) != 0)
		{
			crossing = px - (cx - px) * (276 - py) / dy;
			f = 0;
			drawFrameAt(graphics, 66, clampValue(crossing, 6, 232), 270, 1);
		}
	}

	public static final void drawNestedBoxes(Graphics gfx, int cx, int cy, int progress, int fullProgress, int maxSize, int bgcol, int bocol)
	{
		// The box size follows a sine of progress relative to fullProgress. The four layers each
		// shrink by 12 pixels.
		int boxSize = sinScaled((progress * 256 / fullProgress), maxSize);
		for (int l = 4; --l >= 0;)
		{
			int size = boxSize - (l * 12);
			int squareW = size * 3 / 4;
			int flatH = squareW * 3 / 4;
			int squareH = size * 3 / 4;
			fillRectWithColor(gfx, cx - size / 2, cy - flatH / 2, size, flatH, bgcol);
			fillRectWithColor(gfx, cx - squareW / 2, cy - squareH / 2, squareW, squareH, bocol);
		}
	}

	public static boolean isLoaded()
	{
		GlyphFont dialog;
		if ((dialog = findFont()) == null)
			return false;
		return dialog.isReady();
	}
    public static int frameIndex;
    public static int inputCode;
    public static int inputFlags;
    public static int modeFlags;
    public static String titleText;
    public static int currentChapter;
    public static int entityCount;
    public static int tileColumns;
    public static int lives;
    public static int menuState;
    public static boolean measureFont;
    public static int targetIndex;
    public static int resultState;
    public static boolean cursorHidden;
    public static int rankScore;
    public static int rankTime;
    public static int rankKills;
    public static int rankBonus;
    public static boolean showLevelDebug;
    public static boolean showRankDebug;
    public static String rankDebugText;
    public static int rankDebugValue;
    public static int[] missionBest;
    public static int startTime;
    public static int debugLevel;
    public static boolean levelComplete;
    public static int endingCode;
    public static int countdown;
    public static boolean cloaked;
    public static boolean bonusShown;
    public static String message;
    public static int objectiveMode;
    public static int timerMode;
    public static int lastWarningTime;
    public static int objectiveX;
    public static int objectiveY;
    public static int objectiveStart;
    public static int objectiveDuration;
    public static int timerDuration;
    public static int previousSelection;
    public static int selectionStep;
    public static int selectionAction;
    public static int firstSelection;
    public static int firstItemCount;
    public static int savedSelection;
    public static int storedSelection;
    public static int storedItemCount;
    public static boolean selectionPending;
    public static boolean softKeysDrawn;
    public static boolean statusPanelDirty;
    public static boolean timerBarDirty;
    public static boolean scorePanelDirty;
    public static int menuCounter;

    public static final boolean drawDialogFrame(long frame, long leftKey, long rightKey, int x, int y, boolean framed, boolean fitText, int limit) {
        GlyphFont dialog;
        if ((dialog = findFont()) == null) {
            return false;
        }
        dialog.framed = framed;
        int left = unpackX(frame);
        int top = unpackY(frame);
        int width = unpackWidth(frame);
        int height;
        // Default vertical offset is half the height left over after whole lines of font 5, so
        // rows of text sit centered in the frame.
        int offset = (height = unpackHeight(frame)) % getFontHeight(5) >> 1;
        int fitted;
        // When fitting is requested and the fitted text is shorter than the frame, the offset
        // centers that text block instead; a fitted height of 60 in a 100 pixel frame gives an
        // offset of 20.
        if (fitText && (fitted = wrapLines(width, height, dialog.getText(), limit, limit)) < height) {
            offset = height - fitted >> 1;
        }
        int newLeft = left;
        int newTop = top + offset;
        int newWidth = width;
        int newHeight = height - offset;
        int moved;
        // the dialog is painted shifted down to center its text, ending at its frame's bottom, then
        // its bounds are restored
        if ((moved = newLeft == left && top == newTop && width == newWidth && height == newHeight ? 0 : 1) != 0) {
            dialog.bounds = packRect(newLeft, newTop, newWidth, newHeight);
        }
        dialog.paint(graphics);
        if (moved != 0) {
            dialog.bounds = packRect(left, top, width, height);
        }
        // Each soft key region gets an arrow drawn four times in black, offset one pixel left,
        // right, up and down, then once in white on top, which gives the white arrow a black
        // outline. Style 2 dialogs skip the arrows.
        if (dialog.showsDownArrow()) {
            pushViewport(leftKey, x, y);
            if (dialog.style != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            popViewport();
        }
        if (dialog.showsUpArrow()) {
            pushViewport(rightKey, x, y);
            if (dialog.style != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            popViewport();
        }
        return true;
    }

    public static String rankText() {
        String text;
        if (rank == 4) {
            // Rank 4 uses a template with four values (score, time, kills, bonus); every other
            // rank uses a template with only score and time. The rank name text is at 33 + rank.
            text = buildMessage(21, getString(33 + rank), formatNumber(rankScore), formatNumber(rankTime), formatNumber(rankKills), formatNumber(rankBonus));
        } else {
            text = buildMessage(22, getString(33 + rank), formatNumber(rankScore), formatNumber(rankTime), null, null);
        }
        return text;
    }

    public static String currentOptionText() {
        return getString(124 + optionIndex);
    }

    public static String aboutText() {
        String name;
        if ((name = instance.getAppProperty("MIDlet-Name")) == null) {
            name = "Star Wars - The Clone Wars";
        }
        String version;
        if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
            version = "1.0.19";
        }
        return buildMessage(118, version, name, null, null, null);
    }

    public static String levelEndTitle() {
        // Text 12 is for a level inside a mission, 13 for the last level of a mission, and 14 for
        // the last level when world 9 is cleared for the first time (isFirstFinalWorldClear).
        return getString(isLastLevelOfMission(finishedLevel) ? finishedWorld == 9 && !worldsAlreadyComplete ? 14 : 13 : 12);
    }

    public static String getMessage() {
        return message;
    }

    public static String resultText() {
        return buildMessage(9, getString(resultState == 0 ? 30 : 31), null, null, null, null);
    }

    public static String scoreText() {
        int textId = 10;
        if (isLastLevelOfMission(finishedLevel)) {
            int mission = missionOf(finishedLevel);
            // Text 11 replaces 10 only on a mission's last level when the score equals the stored
            // best for that mission, so a tie with an earlier best also counts.
            if (score == missionBest[mission]) {
                textId = 11;
            }
        }
        return buildMessage(textId, formatNumber(score), null, null, null, null);
    }

    public static String hintText() {
        return getString(29);
    }

    public static String missionNameText() {
        return getString(272 + globalMission(selectedMission));
    }

    public static void saveMenuSelection() {
        savedSelection = getCurrentChoice();
        // Entering the state again reloads its item list.
        applyStateChange();
    }

    public static void restoreMenuSelection() {
        // Clamps the saved index to the item count because the rebuilt menu may be shorter than
        // when the selection was saved.
        setCurrentValue(minOf(savedSelection, getCurrentLimit() - 1));
    }

    public static void storeMenuState() {
        storedSelection = getCurrentChoice();
        storedItemCount = getCurrentLimit();
    }

    public final void updateMenu() {
        int menuId;
        if ((menuId = getCurrentState()) == 1) {
            // Records the first selection and item count of menu 1 only once, while firstSelection
            // is still -1.
            if (firstSelection == -1) {
                firstSelection = getCurrentChoice();
                firstItemCount = getCurrentLimit();
            }
            drawCurrentText();
        } else if (menuId == 17) {
            menuCounter++;
        } else {
            drawCurrentText();
        }
        int key = getDirectionBits(false);
        // Up and down belong to the state's key table; the menu only steps left and right.
        if (verticalFromBits(key) != 0) {
            clearHeldActions();
            clearHeldKeys();
            return;
        }
        int step = horizontalFromBits(key);
        int action = getHeldDirection();
        if (step != 0) {
            moveSelection(step, action);
            // On menu 11, moving the selection refreshes the shown score from the best score of
            // the newly selected mission.
            if (menuId == 11) {
                int mission = globalMission(selectedMission);
                setDisplayedBest(missionBest[mission]);
            }
        }
    }

    public final void moveSelection(int step, int action) {
        if (getCurrentLimit() == 0) {
            return;
        }
        selectionStep = step;
        selectionAction = action;
        applySelectionStep();
        clearHeldKeys();
        clearHeldActions();
        markDirty(true);
    }

    public final void finishSelection() {
        selectionAction = -1;
        applySelectionStep();
        clearHeldKeys();
        clearHeldActions();
        if (getCurrentState() == 17) {
            menuCounter = 7;
        }
        selectionPending = false;
    }

    private static void applySelectionStep() {
        int count = getCurrentLimit();
        previousSelection = getCurrentChoice();
        // Adding count before the modulo lets a step of -1 from index 0 wrap to the last item
        // instead of going negative; with 5 items, (5 + 0 - 1) % 5 = 4. The getCurrentLimit() == 0
        // guard in moveSelection keeps this from dividing by zero, but finishSelection has no such
        // guard.
        setCurrentValue((count + getCurrentChoice() + selectionStep) % count);
        selectionStep = 0;
    }

    public static final void drawSelector(int x, int row, String title, String subtitle, boolean flag) {
        drawSelector(row, x, title, subtitle, getCurrentChoice(), flag);
    }

    public static final void drawSelector(int row, int x, String title, String subtitle, int selection, boolean flag) {
        if (title != null) {
            drawCaption(x, row - 1, title);
        }
        if (subtitle != null) {
            drawCaption(x, row - 2, subtitle);
        }
        // Each row is a 26 pixel band counted upward from y 268, so row 0 covers 268 to 294 and
        // row 1 covers 242 to 268.
        pushViewport(0, 268 - row * 26, 240, 26);
        String text = selectionText(selection);
        int font;
        int lineHeight = getFontHeight(font = fontFor(true));
        int width = textWidth(font, text);
        int left = screenWidth / 2 - width / 2;
        int arrowSize = lineHeight >> 1;
        int arrowY = screenHeight / 2 - 3;
        drawTextWidth(4, text, left, screenHeight / 2, 6);
        // Arrows sit one arrow width right of the text and three widths left of it, each half a
        // line high; they are placed 3 pixels above the vertical center, next to the centered
        // text.
        drawArrow(graphics, left + width + arrowSize * 2, arrowY, arrowSize, arrowSize, 16777215, 2);
        drawArrow(graphics, left - arrowSize * 3, arrowY, arrowSize, arrowSize, 16777215, 8);
        popViewport();
    }

    private static void drawCaption(int x, int row, String text) {
        pushViewport(1151066963994L, x, -row * 26);
        int font;
        int width = textWidth(font = fontFor(true), text);
        drawTextWidth(font, text, screenWidth / 2 - width / 2, screenHeight / 2, 6);
        popViewport();
    }

    private static String selectionText(int selection) {
        return getCurrentName(selection);
    }

    private static final int fontFor(boolean large) {
        if (large) {
            return 4;
        }
        return 1;
    }

    public static int getChapterCount() {
        return chapterCount;
    }

    public static String sectionTitle(int index) {
        return getString(357 + index);
    }

    public static int missionsInCurrentChapter() {
        return chapterMissionCounts[currentChapter];
    }

    public static String missionNumberText(int mission) {
        return buildMessage(360, formatNumber(globalMission(mission) + 1), null, null, null, null);
    }

    public static final int globalMission(int mission) {
        return globalMissionIndex(mission);
    }

    public static final int globalMissionIndex(int mission) {
        int index = mission;
        // Sums the mission counts of every chapter before the current one, so a chapter-local
        // mission number becomes a global one. With counts {3, 4} and currentChapter 2, local
        // mission 1 maps to 1 + 4 + 3 = 8.
        for (int chapter = currentChapter - 1; chapter >= 0; chapter--) {
            index += chapterMissionCounts[chapter];
        }
        return index;
    }

    /**
     * Same sum as globalMissionIndex but for an explicit chapter rather than currentChapter;
     * chapter 0 returns the mission unchanged.
     */
    public static final int missionIndex(int chapter, int mission) {
        int index = mission;
        for (int previous = chapter - 1; previous >= 0; previous--) {
            index += chapterMissionCounts[previous];
        }
        return index;
    }

    public static final int missionInChapterOfLevel(int level) {
        return missionInChapter(missionOf(level));
    }

    public static final int chapterOfLevel(int level) {
        return chapterOfMission(missionOf(level));
    }

    public static final int missionOf(int level) {
        return locate(level, missionCount, missionLevelCounts, false);
    }

    public static final int missionInChapter(int mission) {
        return locate(mission, chapterCount, chapterMissionCounts, true);
    }

    public static final int chapterOfMission(int mission) {
        return locate(mission, chapterCount, chapterMissionCounts, false);
    }

    public static final boolean isLastLevelOfMission(int level) {
        // A level ends its mission if it is the last level overall, or if the mission of the next
        // level is one higher than its own. levelCount - 1 is checked first so missionOf is never
        // asked about a level past the end.
        if (level != levelCount - 1 && missionOf(level) != missionOf(level + 1) - 1) {
            return false;
        }
        return true;
    }

    public static int optionCount() {
        return 5;
    }

    public static String optionName(int index) {
        return getString(119 + index);
    }

    public static final int drawStarfield(boolean gradient, boolean stars, boolean scroll) {
        // While scrolling, the offset slides from -240 to 0 over 32 frames, and the starfield asks
        // for repaints until it reaches 0. The caller receives the offset.
        int offset = scroll ? interpolate(-240, 0, frameCounter, 32) : -240;
        drawPanel(0);
        if (gradient) {
            fillGradient(graphics, 0, 216, 240, 106, 0, 2368321);
        }
        if (stars) {
            // a fixed seed keeps the star layout the same on every frame
            SeededRandom.random.setSeed(600L);
            int star = 80;
            while (--star >= 0) {
                int depth = randomBelow(100);
                // Nearer stars (low depth) move more with the offset, which gives a parallax
                // effect. Adding 240 before the modulo keeps x non-negative when the offset is as
                // low as -240.
                int x = (240 + randomBelow(240) + offset * (100 - depth) / 100) % 240;
                int y = randomBelow(320);
                Graphics target;
                int color;
                // Some near stars are drawn as a small cross; of those, only the even ones also
                // get a bright center pixel.
                if (depth < 50 && star % 7 == 0) {
                    setColor(graphics, 3819971);
                    fillRectSafe(graphics, x - 1, y, 3, 1);
                    fillRectSafe(graphics, x, y - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    target = graphics;
                    color = 11184810;
                } else {
                    target = graphics;
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                setColor(target, color);
                fillRectSafe(graphics, x, y, 1, 1);
            }
        }
        if (offset != 0) {
            markDirty(true);
        }
        return offset;
    }

    public static final void drawMessage(String text, int y) {
        drawWrappedText(graphics, 15, 0, 210, y, text, 4, 4, 3);
    }

    public static final void drawPanelFramed(int panel) {
        if (panel == -1) {
            return;
        }
        pushViewport(1284210950165L);
        drawPanel(panel);
        popViewport();
    }

    public static final void drawSoftKeys() {
        drawSoftKeys(true, true);
    }

    public static final void drawSoftKeys(boolean left, boolean right) {
        String leftLabel = getSoftKeyLeftText();
        String rightLabel = getSoftKeyRightText();
        pushViewport(3097508953391125L, 0, 0);
        if (left) {
            softKeysDrawn = true;
            drawText(5, leftLabel, 6);
        }
        if (right) {
            softKeysDrawn = true;
            drawText(5, rightLabel, 10);
        }
        popViewport();
    }

    public static final void drawSoftKeyIcon(int image, int width, boolean left) {
        pushViewport(3097508953391125L);
        int x = left ? width / 2 : screenWidth - width / 2;
        drawFrame(graphics, image, x, screenHeight / 2);
        popViewport();
    }

    public static final void drawSpinner(boolean highlight) {
        Graphics g = graphics;
        int radius = 26;
        // The large spinner (radius 26, 8 dots, center image) is used only when the screen is
        // taller than 78 pixels; otherwise radius 17 and 7 dots.
        boolean large = 26 < screenHeight / 3;
        if (!large) {
            radius = 17;
        }
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        int dots = large ? 8 : 7;
        // Angles use 512 steps per full turn. The phase moves one dot position every two frames,
        // and each dot's brightness rises with its index so the ring appears to trail.
        int phase = frameCounter / 2 % dots * 512 / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            int x = centerX + cosScaled(phase + dot * 512 / dots, radius) - 3;
            int y = centerY + sinScaled(phase + dot * 512 / dots, radius) - 3;
            int color = scaleColor(highlight ? 13555199 : 7833056, 255 * dot / dots);
            setColor(g, color);
            fillRectSafe(g, x + 1, y, 4, 6);
            fillRectSafe(g, x, y + 1, 6, 4);
            int right = x + 6 - 1;
            int bottom = y + 6 - 1;
            // darker corner pixels round off each dot
            setColor(g, scaleColor(color, 127));
            fillRectSafe(g, x + 1, y, 1, 1);
            fillRectSafe(g, x, y + 1, 1, 1);
            fillRectSafe(g, right - 1, y, 1, 1);
            fillRectSafe(g, right, y + 1, 1, 1);
            fillRectSafe(g, x, bottom - 1, 1, 1);
            fillRectSafe(g, x + 1, bottom, 1, 1);
            fillRectSafe(g, right, bottom - 1, 1, 1);
            fillRectSafe(g, right - 1, bottom, 1, 1);
        }
        if (large && getImage(2, 0) != null) {
            drawFrameAt(g, 2, centerX, centerY, 0);
        }
    }

    public static final void drawLetterboxTall(int elapsed, int duration, boolean opening) {
        drawLetterbox(elapsed, duration, opening, 0, 38, 320, 175);
    }

    public static final void drawLetterboxShort(int elapsed, int duration, boolean opening) {
        drawLetterbox(elapsed, duration, opening, 0, 38, 320, 130);
    }

    public static final void drawLetterbox(int elapsed, int duration, boolean opening, int top, int topEnd, int bottom, int bottomEnd) {
        int progress;
        // Progress counts up while opening and down while closing, capped at duration. The bars
        // are drawn only while it is positive, and repaint is requested so the animation keeps
        // moving. A duration of zero would divide by zero here.
        if ((progress = opening ? minOf(elapsed, duration) : duration - minOf(elapsed, duration)) > 0) {
            markDirty(true);
            // The top bar grows toward topEnd and the bottom bar grows upward from bottom toward
            // bottomEnd, both in proportion to progress.
            int topHeight = progress * (topEnd - top) / duration;
            int bottomHeight = progress * (bottom - bottomEnd) / duration;
            fillRectWithColor(graphics, 0, top, 240, topHeight, -1728053248);
            fillRectWithColor(graphics, 0, bottom - bottomHeight, 240, bottomHeight, -1728053248);
        }
    }

    public static final void drawDefaultDialog() {
        drawDialogFrame(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, false, false, -1);
    }

    public static final void drawHintRow(int row) {
        if (hintsEnabled()) {
            drawRowText(row, 0, getString(25), 0);
        }
    }

    public static final int drawRowText(int row, int line, String text, int x) {
        pushViewport(1151066963994L, x, -row * 26 - line * getFontHeight(5));
        int height = drawText(5, text, 3);
        popViewport();
        return height;
    }

    public static final boolean hintsEnabled() {
        return true;
    }

    public static final void showLoading() {
        drawCurrentText();
        drawMenuBackground(null, false, false);
        drawSpinner(false);
        markDirty(true);
    }

    public static final void showGameLoading(boolean dimmed) {
        drawGameOverlay(null, false, dimmed);
        if (dimmed) {
            drawSpinner(false);
        } else {
            pushViewport(751635005564L);
            drawSpinner(true);
            popViewport();
        }
        markDirty(true);
    }

    public static final void showPanelLoading() {
        drawCurrentText();
        drawPanel(0);
        drawSpinner(false);
        markDirty(true);
    }

    public static final void showSelector(int row, String title, String subtitle, boolean flag) {
        drawMenuBackground(null, true, flag);
        drawSelector(0, row, title, subtitle, false);
    }

    public static final void showDialog(String text, boolean starsOnly) {
        drawMenuBackground(text, findFont() != null, starsOnly);
        drawDialogFrame(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, false, false, -1);
    }

    public static final void showWrappedDialog(String text) {
        drawTitleBackground(text, findFont() != null);
        drawDialogFrame(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true, false, -1);
    }

    public static final void showMenuScreen(String title, String footer) {
        drawMenuBackground(title, true, false);
        if (footer != null) {
            drawFooterText(footer);
        }
    }

    public static final void showTitleScreen(String title, String footer) {
        drawTitleBackground(title, footer != null);
        if (footer != null) {
            drawFooterText(footer);
        }
    }

    public static final void showGameScreen(String title, String footer) {
        drawGameOverlay(title, footer != null, true);
        if (footer != null) {
            drawFooterText(footer);
        }
        drawSoftKeys();
    }

    /**
     * A menu state: updateMenu steps the selector and sets the state's text box, which is drawn
     * above the selector, over the badges, the stars (starsOnly) or the dimmed game (inGame).
     */
    public static final void showMenuState(boolean inGame, boolean starsOnly) {
        instance.updateMenu();
        if (inGame) {
            drawGameOverlay(null, false, true);
            drawDialogFrame(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true, false, -1);
        } else {
            showDialog(null, starsOnly);
        }
        drawSelector(0, 0, null, null, false);
    }

    public static final void drawFooterText(String text) {
        pushViewport(9289103739584677L);
        drawWrappedText(graphics, 0, 5, screenWidth, screenHeight, text, 4, 5, 20);
        popViewport();
    }

    public static final void drawGameOverlay(String text, boolean high, boolean dimmed) {
        drawGameScene(false);
        if (dimmed) {
            dimScreen(false);
        } else {
            drawLetterboxTall(1, 1, true);
        }
        if (text != null) {
            drawCaptionText(text, high);
        }
        drawSoftKeys();
    }

    public static final void drawMenuBackground(String text, boolean high, boolean starsOnly) {
        // Only the first two branches can run, because the third tests the same condition as the
        // second.
        if (isDirty() && starsOnly) {
            drawStarfield(true, true, true);
        } else if (isDirty()) {
            int offset;
            // the badges fly in over the gradient, shifted by the stars' scroll offset
            drawBadges(offset = drawStarfield(true, false, true), 0, 0);
            dimScreen(false);
        } else if (isDirty()) {
            drawStarfield(true, true, true);
        }
        if (measureFont) {
            getFontHeight(5);
        }
        if (isDirty() && text != null) {
            drawCaptionText(text, high);
        }
        if (isDirty()) {
            drawSoftKeys();
        }
    }

    public static final void dimScreen(boolean usePanel) {
        if (usePanel) {
            drawPanel(0);
            return;
        }
        fillRectWithColor(graphics, 0, 0, 240, 320, -1728053248);
    }

    public static final void drawTitleBackground(String text, boolean high) {
        if (isDirty()) {
            drawStarfield(true, true, true);
        }
        drawCaptionText(text, high);
        if (isDirty()) {
            drawSoftKeys();
        }
    }

    public static final void drawCaptionText(String text, boolean high) {
        if (text != null) {
            drawMessage(text, high ? 78 : 299);
        }
    }

    public static final void drawGameScene(boolean withCursor) {
        Graphics g = graphics;
        invalidateHud();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (isDirty()) {
            invalidateHud();
            drawPanel(0);
        }
        // The camera is in fixed point and marks the center of the view, so the view's top left
        // corner is the camera minus half the view size.
        int left = fromFixed(cameraX) - viewWidth / 2;
        int top = fromFixed(cameraY) - viewHeight / 2;
        pushViewport(viewX, viewY, viewWidth, viewHeight);
        prepareTiles(viewWidth, viewHeight, left, top);
        drawBackgroundLayer(left, top);
        drawTiles(g, left, top);
        drawBoard(left, top);
        drawActors(g, left, top);
        drawPickup(left, top);
        drawSlots(g, left, top, 0);
        popViewport();
        // Each HUD panel is redrawn only when marked dirty, then cleared. invalidateHud at the top
        // of this method marks all three dirty, so every scene draw repaints them.
        if (scorePanelDirty) {
            setColor(g, 0);
            int width = pulse(13, 16);
            int height = pulse(15, 19);
            fillRectSafe(g, 11 - width / 2, 11 - height / 2, width, height);
            pushViewport(6192462373060626L);
            drawPanel(0);
            popViewport();
            drawGrenadeCounter();
            scorePanelDirty = false;
        }
        if (statusPanelDirty) {
            pushViewport(50665508696424466L);
            drawPanel(0);
            popViewport();
            drawScore();
            statusPanelDirty = false;
        }
        if (timerBarDirty) {
            pushViewport(18577378533900299L);
            drawPanel(0);
            popViewport();
            drawTimerBar();
            timerBarDirty = false;
        }
        // The direction arrow shows only while an objective is running in mode 1 or 2 and a target
        // is selected. The target point is lifted 12 pixels.
        if (targetIndex >= 0 && objectiveStart != -1 && (objectiveMode == 1 || objectiveMode == 2)) {
            int fromX = fromFixed(objectiveX) - left;
            int fromY = fromFixed(objectiveY) - top;
            int toX = fromFixed(targetXs[targetIndex]) - left;
            int toY = fromFixed(targetYs[targetIndex]) - top - 12;
            pushViewport(viewX, viewY, viewWidth, viewHeight);
            drawOffscreenArrow(toX, toY, fromX, fromY);
            popViewport();
        }
        if (withCursor && !cursorHidden) {
            pushViewport(viewX, viewY, viewWidth, viewHeight);
            drawAim(left, top);
            popViewport();
        }
        if (showRankDebug) {
            // The debug text is rebuilt only when the rank changes, which avoids creating a string
            // every frame.
            if (rank != rankDebugValue) {
                rankDebugText = new StringBuffer().append("Rank : ").append(rank).toString();
                rankDebugValue = rank;
            }
            drawText(5, rankDebugText, 33);
        }
        if (showLevelDebug) {
            pushViewport(281569481589012L);
            int mission = missionOf(debugLevel);
            byte firstLevel = missionFirstLevels[mission];
            drawText(5, new StringBuffer().append("Mission: ").append(mission).append("(").append(debugLevel - firstLevel).append(")  Level: ")
                    .append(debugLevel).toString(), 33);
            popViewport();
        }
    }

    public static final void invalidateHud() {
        statusPanelDirty = true;
        timerBarDirty = true;
        scorePanelDirty = true;
    }

    private static final void drawTimerBar() {
        Graphics g = graphics;
        pushViewport(14073774606188557L);
        drawFrame(g, 67, 0, 0);
        popViewport();
        setColor(g, 64511);
        pushViewport(18577378533900299L);
        drawVLine(g, 0, 1, screenHeight - 2);
        drawVLine(g, screenWidth - 1, 1, screenHeight - 2);
        drawHLine(g, 1, 0, screenWidth - 2);
        drawHLine(g, 1, screenHeight - 1, screenWidth - 2);
        int mode;
        // an active objective takes over the bar from the general timer
        if ((mode = baseTime == -1 ? timerMode : actionMode) != -1) {
            int maxWidth = screenWidth - 4;
            int start = baseTime == -1 ? timerStart : baseTime;
            int duration = baseTime == -1 ? timerDuration : actionDuration;
            int elapsed;
            int barWidth;
            if ((elapsed = frameCounter - start) >= duration) {
                barWidth = maxWidth;
            } else {
                barWidth = clampValue(elapsed * maxWidth / duration, 0, maxWidth);
            }
            if (mode != 2) {
                barWidth = maxWidth - barWidth;
            }
            int color;
            if (mode == 2) {
                color = 4521728;
            } else {
                int lowLimit = maxWidth * 4 / 16;
                if (barWidth < lowLimit) {
                    color = 16711680;
                    // The low-time warning buzz (103 ms) comes at most once every 100 time units;
                    // 103 is no /audio entry, whose ids are six bits and stop below 20.
                    if (frameCounter - lastWarningTime > 100) {
                        vibrate(103);
                        lastWarningTime = frameCounter;
                    }
                } else {
                    int fadeLimit = maxWidth * 5 / 16;
                    if (barWidth < fadeLimit) {
                        color = lerpColor(16711680, 64511, (barWidth - lowLimit) * 255 / (fadeLimit - lowLimit));
                    } else {
                        color = 64511;
                    }
                }
            }
            setColor(g, color);
            fillRectSafe(g, 2, 2, barWidth, screenHeight - 4);
            // The highlight strip is drawn only when the bar is wider than 2 pixels, so it stays
            // inside the filled area.
            if (barWidth > 2) {
                setColor(g, 15593201);
                fillRectSafe(g, 3, 3, barWidth - 1, 2);
            }
            setColor(g, 1915733);
            fillRectWithColor(g, 2 + barWidth, 2, maxWidth - barWidth, screenHeight - 4, -870499499);
        }
        popViewport();
    }

    public static final void showSceneDialog(int limit, int elapsed, int duration) {
        drawSceneShort(elapsed, duration);
        // The dialog appears only after the letterbox has finished opening.
        if (elapsed > duration) {
            drawDialogFrame(3097032211955814L, 32933817816186885L, 32933358254686213L, 0, 0, true, true, limit);
        }
        markDirty(true);
    }

    public static final void showSceneFrame(int elapsed, int duration) {
        drawSceneTall(elapsed, duration);
        if (elapsed > duration) {
            drawDefaultDialog();
        }
    }

    public static final void drawSceneTall(int elapsed, int duration) {
        drawGameScene(false);
        drawLetterboxTall(elapsed, duration, true);
        drawSoftKeys();
    }

    public static final void drawSceneShort(int elapsed, int duration) {
        drawGameScene(false);
        drawLetterboxShort(elapsed, duration, true);
        drawSoftKeys();
    }
}
