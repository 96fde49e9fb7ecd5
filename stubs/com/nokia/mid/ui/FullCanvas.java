/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves it; on a Nokia
 * phone the device supplies this class): a Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
