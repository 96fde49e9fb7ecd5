/*
 * Application entry point: the first startApp gets the display, shows a new PrinceCanvas and runs
 * it on its own thread, ending the application if setup throws. destroyApp writes save data once
 * the canvas exists.
 */
package pop2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PrinceSOT extends MIDlet
{
    static Display display = null;
    static PrinceCanvas canvas = null;
    public static long seed = 2306706297927831552L;

    protected void startApp() {
        try {
            if (display == null) display = Display.getDisplay(this);
            if (canvas == null) {
                canvas = new PrinceCanvas(this);
                display.setCurrent(canvas);
                new Thread(canvas).start();
            }
        } catch (Exception | Error e) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean uc) {
        if (PrinceSOT.canvas != null) PrinceCanvas.writeSaveData();
    }
}
