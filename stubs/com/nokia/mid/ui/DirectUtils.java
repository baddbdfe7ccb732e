/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no registry serves. It holds
 * only the members that GameMidlet calls, written on MIDP 2.0's own Graphics and Image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** The Nokia drawing extensions for the given MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** An image decoded from the encoded image data (PNG) at offset, length bytes long. */
    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
}
