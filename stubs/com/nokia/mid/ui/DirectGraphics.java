/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry serves. It holds
 * only the members that GameMidlet calls and does their work on a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image at (x, y) with the MIDP anchor. The manipulation holds a rotation in
     * degrees (0, 90, 180 or 270, counter-clockwise) and the flip bits; the flips are applied
     * first, then the rotation.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & FLIP_VERTICAL) != 0);
        // A vertical flip is a horizontal flip turned by half a turn.
        int degrees = (manipulation & 0x1ff) + ((manipulation & FLIP_VERTICAL) != 0 ? 180 : 0);
        // MIDP turns clockwise.
        int clockwise = (360 - degrees % 360) % 360;
        int transform;
        switch (clockwise) {
            case 90:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                break;
            case 180:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                break;
            default:
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Sets the drawing colour; MIDP's Graphics draws opaque, so the alpha byte is not kept. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }
}
