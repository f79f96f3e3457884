/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: flipped and turned
 * images through MIDP 2.0's drawRegion, and colours with alpha on MicroEmulator's Graphics2D.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    /** A quarter turn counter-clockwise three times: one turn clockwise. */
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** The flip is seen after the turn, so both together mirror the image across its diagonal. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int transform;
        // Only the 270 turn and the horizontal flip are read, so ROTATE_90, ROTATE_180 and
        // FLIP_VERTICAL draw unturned here, unlike Nokia's class.
        if ((manipulation & ROTATE_270) == ROTATE_270) {
            transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        } else {
            transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** MIDP's setColor drops alpha, so the alpha goes to the host's java.awt.Graphics too. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
        try {
            Object awt = g.getClass().getMethod("getGraphics", new Class[0]).invoke(g, new Object[0]);
            ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
        } catch (Exception e) {
            // a Graphics without a java.awt.Graphics behind it draws opaque
        }
    }
}
