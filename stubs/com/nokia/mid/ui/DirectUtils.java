/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it; on a Nokia
 * phone the device supplies this class): hands out a DirectGraphics for a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
