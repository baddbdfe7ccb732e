import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas (240x320). It hands the platform's paint, key and visibility calls
 * to GameMidlet, which does all the work.
 */
final class GameScreen extends Canvas {
    GameScreen() {
        // The canvas covers the whole display, with no title or command bar.
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        GameMidlet.paintCanvas(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        GameMidlet.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GameMidlet.releaseKey(keyCode);
    }

    protected void showNotify() {
        GameMidlet.notifyShown();
    }

    protected void hideNotify() {
        GameMidlet.notifyHidden();
    }

    /** Asks for a repaint; it runs later on the event thread. */
    public void refresh() {
        repaint();
    }

    /** Repaints and waits until the paint has run, so the frame loop never outruns the screen. */
    public void repaintNow() {
        repaint();
        // serviceRepaints blocks the calling thread until the pending paint() has returned.
        serviceRepaints();
    }
}
