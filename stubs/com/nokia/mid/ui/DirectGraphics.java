/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it; on a Nokia
 * phone the device supplies this class): flipped and rotated images, and polygons
 * filled with a translucent ARGB colour, drawn through the MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        switch (manipulation) {
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // Fills the polygon (even-odd rule) into an image with alpha, so that the colour blends with what is below.
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i]);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int w = right - left + 1, h = bottom - top + 1;
        int[] rgb = new int[w * h];
        for (int y = top; y <= bottom; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = false;
                for (int i = 0, j = count - 1; i < count; j = i++) {
                    int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
                    if ((yi > y) != (yj > y) && left + x < xi + (xj - xi) * (y - yi) / (double) (yj - yi)) {
                        inside = !inside;
                    }
                }
                rgb[(y - top) * w + x] = inside ? argb : 0;
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
