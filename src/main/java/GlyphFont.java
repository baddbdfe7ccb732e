import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: a rectangle (bounds) that shows a text wrapped into lines and scrolls it. initFonts()
 * sets up five (fonts[]), one per kind of screen, and findFont() picks the current state's; the
 * dialogs, the story and the credits draw through it. An active box scrolls by itself; the others
 * scroll while up or down is held. Its key jumps to the end of the text, which makes it ready.
 */
final class GlyphFont {
    // Body and "{h}" heading font slots; drawDialogFrame centres rows of font 5.
    private static final int FONT = 5;
    private static final int HEADING = 4;
    // Pixels per second of an active box, and per frame while a key is held.
    private static final int SPEED = 20;
    private static final int STEP = 4;
    // drawWrappedSegments starts its first line this far down.
    private static final int TOP = 5;

    public long bounds;
    /** 0 plain, 1 bold; style 2 dialogs draw no scroll arrows. */
    public int style;
    /** Text drawn in the highlight colour. */
    public boolean highlighted;
    /** Text drawn with a black outline, to stand on a picture. */
    public boolean outlined;
    /** Drawn on a panel with a border. */
    public boolean framed;
    public boolean showArrows = true;
    /** Lines not yet fully in view below the box. */
    public int linesLeft;
    private int padX;
    private int padY;
    private int keyCode;
    private boolean active;
    private String text;
    // Characters per line; checkTextBlock allows 156 lines in a scrolled text.
    private final short[] lines = new short[156];
    private int lineCount;
    private int textHeight;
    private int scroll;
    private int scrollStart;
    // The lines in view: index, first character, top and count.
    private int firstLine;
    private int firstChar;
    private int firstTop;
    private int shownLines;

    GlyphFont(int style) {
        this.style = style;
    }

    /** Places the box: bounds in packRect layout, the padding, and its key (-128: none). */
    public void configure(long bounds, int padX, int padY, int keyCode) {
        this.bounds = bounds;
        this.padX = padX;
        this.padY = padY;
        this.keyCode = keyCode;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Re-anchors scrollStart so an active box goes on from where it stands instead of jumping.
        scrollTo(scroll);
    }

    /** Wraps a new text to the box width and shows its start; the same text keeps its place. */
    public void setText(String text) {
        // The same text, or null again, keeps the current scroll position.
        if (text == null ? this.text == null : text.equals(this.text)) {
            return;
        }
        this.text = text;
        int width = GameMidlet.unpackWidth(bounds) - 2 * padX;
        int len = text == null ? 0 : text.length();
        int pos = 0;
        int font = -1;
        lineCount = 0;
        textHeight = 0;
        while (pos < len && lineCount < lines.length) {
            // Each line's font follows from the one before, passed in as font.
            font = GameMidlet.lineFont(font, text, pos, HEADING, FONT);
            int count = GameMidlet.measureLine(font, width, text, pos);
            // Zero means nothing more fits. Stopping here keeps the loop from running forever.
            if (count == 0) {
                break;
            }
            lines[lineCount++] = (short) count;
            textHeight += GameMidlet.getFontHeight(font);
            pos += count;
        }
        // A new text starts at its top.
        scrollTo(0);
    }

    public String getText() {
        return text;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** The box's key: the text jumps to its end. */
    public void skipToEnd() {
        scrollTo(maxScroll());
    }

    /** True once the end of the text is in view. */
    public boolean isReady() {
        return linesLeft == 0;
    }

    public boolean isScrolling() {
        return active && scroll < maxScroll();
    }

    /** Screen y of the text's top, for what scrolls along with it. */
    public int getScrollY() {
        return GameMidlet.unpackY(bounds) + padY - scroll;
    }

    /** More text below: the arrow under the box. */
    public boolean showsDownArrow() {
        return showArrows && linesLeft > 0;
    }

    /** More text above: the arrow over the box. */
    public boolean showsUpArrow() {
        return showArrows && scroll > 0;
    }

    public void scrollTo(int y) {
        setScroll(y);
        // An active box goes on scrolling from here.
        scrollStart = GameMidlet.getGameTime() - scroll * 1000 / SPEED;
    }

    private int viewHeight() {
        return GameMidlet.unpackHeight(bounds) - 2 * padY;
    }

    private int maxScroll() {
        // Lines start TOP pixels down. A text of 300 px in a 200 px view gives 105, and a text
        // that fits gives 0.
        return Math.max(0, TOP + textHeight - viewHeight());
    }

    private void setScroll(int y) {
        int before = scroll;
        scroll = GameMidlet.clampValue(y, 0, maxScroll());
        // The screen behind a text that moved is drawn again on the next frame.
        if (scroll != before) {
            GameMidlet.markDirty(true);
        }
        int bottomEdge = scroll + viewHeight();
        int top = TOP;
        int pos = 0;
        int font = -1;
        firstLine = -1;
        shownLines = 0;
        linesLeft = 0;
        for (int i = 0; i < lineCount; i++) {
            font = GameMidlet.lineFont(font, text, pos, HEADING, FONT);
            int bottom = top + GameMidlet.getFontHeight(font);
            // Lines only partly in view count as left too.
            if (bottom > bottomEdge) {
                linesLeft++;
            }
            // A line is drawn if any of its pixels overlap the view.
            if (bottom > scroll && top < bottomEdge) {
                if (firstLine < 0) {
                    firstLine = i;
                    firstChar = pos;
                    firstTop = top;
                }
                shownLines++;
            }
            top = bottom;
            pos += lines[i];
        }
    }

    public void paint(Graphics g) {
        if (active) {
            // 3000 ms after scrollStart this gives 60 px. Game time stands still in a pause, so
            // the text does too.
            setScroll((GameMidlet.getGameTime() - scrollStart) * SPEED / 1000);
        } else if (GameMidlet.isActionHeld(Canvas.DOWN)) {
            // Per frame, so the held-key speed follows the frame rate.
            setScroll(scroll + STEP);
        } else if (GameMidlet.isActionHeld(Canvas.UP)) {
            setScroll(scroll - STEP);
        }
        GameMidlet.pushViewport(bounds);
        int w = GameMidlet.screenWidth;
        int h = GameMidlet.screenHeight;
        if (framed) {
            GameMidlet.fillRectWithColor(g, 0, 0, w, h, -870499499);
            g.setColor(15593201);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (shownLines > 0) {
            GameMidlet.pushViewport(padX, padY, w - 2 * padX, h - 2 * padY);
            // The four black copies shifted by one pixel go first, and the text on top of them
            // makes the outline.
            if (outlined) {
                setTextColor(0);
                drawLines(g, -1, 0);
                drawLines(g, 1, 0);
                drawLines(g, 0, -1);
                drawLines(g, 0, 1);
            }
            setTextColor(highlighted ? 13555199 : 16777215);
            drawLines(g, 0, 0);
            // Fonts are white everywhere else.
            setTextColor(16777215);
            GameMidlet.popViewport();
        }
        GameMidlet.popViewport();
    }

    private static void setTextColor(int color) {
        GameMidlet.setFontColor(FONT, color);
        GameMidlet.setFontColor(HEADING, color);
    }

    private void drawLines(Graphics g, int dx, int dy) {
        // Lines were laid out from TOP, so it is taken off again. The first shown line at firstTop
        // 5 and scroll 0 draws at y 0.
        GameMidlet.drawWrappedSegments(g, dx, firstTop - TOP - scroll + dy, text, firstChar, lines, -1,
                firstLine, shownLines, HEADING, FONT, 20, GameMidlet.hasSoftHyphen(text));
    }
}
