package pop2;

import static org.junit.Assert.*;
import static pop2.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8 of shared/jobs.md: Exit asks, then ends the MIDlet and saves. */
public class ExitJobTest {

    @Test
    public void exitAsksThenEndsTheMidletAndSaves() throws Exception {
        start();
        menu();
        tap(UP);
        tap(SELECT);
        assertEquals(1, PrinceCanvas.state);
        tap(SOFT_LEFT);
        assertEquals(2, PrinceCanvas.state);
        assertEquals(1, PrinceCanvas.running);
        PrinceCanvas.levelUnlocked[0] = 1;
        tap(SELECT);
        tap(SOFT_RIGHT);
        assertEquals(0, PrinceCanvas.running);
        long end = System.currentTimeMillis() + 5000;
        byte[] record = null;
        while (System.currentTimeMillis() < end) {
            RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
            record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (record != null && record[10] == 1) break;
            Thread.sleep(20);
        }
        assertEquals("level 1 finished, saved as the MIDlet ended", 1, record[10]);
    }
}
