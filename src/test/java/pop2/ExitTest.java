/*
 * Hosts the MIDlet with its own loop left running and drives it with real key events spaced by
 * sleeps. It goes from the menu to the exit prompt, back out, and then to a confirmed exit.
 * Finally it reads the saved record to find finished level 0 in byte 10.
 */
package pop2;

import static org.junit.Assert.*;
import static pop2.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks, then ends the MIDlet and saves; played in real time on the MIDlet's own loop. */
public class ExitTest {

    /**
     * The sleeps give the MIDlet's own loop time to see each press and release and act on it
     * before the next key.
     */
    static void key(int code) throws InterruptedException {
        Thread.sleep(400);
        canvas.keyPressed(code);
        Thread.sleep(200);
        canvas.keyReleased(code);
        Thread.sleep(300);
    }

    @Test
    public void exitAsksThenEndsTheMidletAndSaves() throws Exception {
        // host(), not start(), so the MIDlet's loop is not stopped and no test tick helpers are
        // involved.
        host();
        key(SELECT);
        assertEquals(2, PrinceCanvas.state);
        key(UP);
        key(SELECT);
        assertEquals(1, PrinceCanvas.state);
        key(SOFT_LEFT);
        assertEquals(2, PrinceCanvas.state);
        PrinceCanvas.levelUnlocked[0] = 1;
        key(SELECT);
        key(SOFT_RIGHT);
        assertEquals(0, PrinceCanvas.running);
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        assertEquals("level 1 finished, saved as the MIDlet ended", 1, store.getRecord(1)[10]);
        store.closeRecordStore();
    }
}
