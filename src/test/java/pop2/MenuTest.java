/*
 * Drives the start sequence and each main-menu entry through Game's tap and ticks helpers,
 * checking PrinceCanvas's state, cursor and saved fields after each step. Each test first calls
 * menu() to put the shared MIDlet back at the main menu with no progress, because start() hosts it
 * only once and earlier tests leave their changes behind. Progress is faked by writing
 * levelUnlocked directly, and that is what makes Continue and Levels appear.
 */
package pop2;

import static org.junit.Assert.*;
import static pop2.Game.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The start, the menus and the texts. */
public class MenuTest {

    @Before
    public void host() throws Exception {
        start();
    }

    @Test
    public void startShowsLogoLegalTextLoadingThenMenu() {
        // While waiting, host() records each distinct nonzero state in first-seen order and then
        // appends the final 15, so the list shows the startup order; loadSteps is sampled only in
        // state 14.
        assertEquals(Arrays.asList(6, 13, 14, 15), startStates);
        assertFalse(loadSteps.isEmpty());
        assertEquals(11, Level.typeSprites.length);
        assertEquals(28, PrinceCanvas.hints.length);
        assertEquals(15, PrinceCanvas.soundCount);
        // Set back to 15 because other tests may already have moved the same MIDlet on.
        PrinceCanvas.state = 15;
        tap(UP);
        assertEquals(2, PrinceCanvas.state);
    }

    @Test
    public void mainMenuHidesContinueAndLevelsUntilALevelIsFinished() {
        menu();
        tap(DOWN);
        assertEquals(3, PrinceCanvas.mainMenuIndex);
        tap(UP);
        tap(UP);
        // From 3, UP goes to 1, and UP again skips 0 and wraps to 6; with nothing finished,
        // entries 0 and 2 are skipped both ways.
        assertEquals("wraps past Continue to Exit", 6, PrinceCanvas.mainMenuIndex);
        tap(DOWN);
        assertEquals(1, PrinceCanvas.mainMenuIndex);
        PrinceCanvas.levelUnlocked[0] = 1;
        tap(UP);
        assertEquals(0, PrinceCanvas.mainMenuIndex);
        tap(UP);
        assertEquals(6, PrinceCanvas.mainMenuIndex);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        // Once level 0 is finished, both entries show: DOWN from 6 wraps to 0, then goes to 1,
        // then to 2.
        assertEquals(2, PrinceCanvas.mainMenuIndex);
        // With every level finished Continue hides again, so UP from 2 goes to 1 and then wraps
        // past 0 to 6.
        Arrays.fill(PrinceCanvas.levelUnlocked, (byte) 1);
        tap(UP);
        tap(UP);
        assertEquals("all finished: Continue hides again", 6, PrinceCanvas.mainMenuIndex);
    }

    @Test
    public void newGameTellsTheStoryThenPlaysLevelOne() {
        menu();
        tap(SELECT);
        assertEquals(9, PrinceCanvas.state);
        // The story needs two SELECTs to reach its end and a third to leave it; textFinished stays
        // false until the last page.
        for (int page = 0; page < 2; page++) {
            assertFalse(PrinceCanvas.textFinished);
            tap(SELECT);
        }
        assertTrue(PrinceCanvas.textFinished);
        tap(SELECT);
        assertEquals(4, PrinceCanvas.state);
        ticks(30);
        assertEquals(0, PrinceCanvas.state);
        assertEquals(0, PrinceCanvas.currentLevel);
        // Start position traced: column 1, and y 207, the bottom pixel of row 12 (12 * 16 + 15).
        assertEquals("the start tile", 1, x() / 16);
        assertEquals(207, y());
    }

    @Test
    public void newGameWithProgressAsksToResetIt() {
        menu();
        PrinceCanvas.levelUnlocked[0] = 1;
        PrinceCanvas.mainMenuIndex = 1;
        tap(SELECT);
        // With a finished level, New Game first goes to state 7; SOFT_LEFT cancels and keeps the
        // progress, SOFT_RIGHT accepts it.
        assertEquals(7, PrinceCanvas.state);
        tap(SOFT_LEFT);
        assertEquals(2, PrinceCanvas.state);
        assertEquals(1, PrinceCanvas.levelUnlocked[0]);
        tap(SELECT);
        tap(SOFT_RIGHT);
        assertEquals(9, PrinceCanvas.state);
        // Two story pages and the SELECT that leaves them; the wiped progress is only checked
        // afterwards.
        for (int page = 0; page < 3; page++) tap(SELECT);
        assertEquals(4, PrinceCanvas.state);
        assertEquals(0, PrinceCanvas.levelUnlocked[0]);
    }

    @Test
    public void continuePlaysTheFirstLevelNotFinished() {
        menu();
        PrinceCanvas.levelUnlocked[0] = PrinceCanvas.levelUnlocked[1] = 1;
        // UP from 1 reaches Continue (0) now that level 0 is finished; it starts level 2, the
        // first level whose levelUnlocked is still 0.
        tap(UP);
        tap(SELECT);
        ticks(30);
        assertEquals(0, PrinceCanvas.state);
        assertEquals(2, PrinceCanvas.currentLevel);
    }

    @Test
    public void levelsListsTheFinishedLevelsToPlayOne() {
        menu();
        PrinceCanvas.levelUnlocked[0] = PrinceCanvas.levelUnlocked[1] = 1;
        // DOWN from 1 lands on Levels (2); the list opens on level 1, and DOWN wraps to level 0
        // because only levels 0 and 1 are listed.
        tap(DOWN);
        tap(SELECT);
        assertEquals(8, PrinceCanvas.state);
        assertEquals(1, PrinceCanvas.currentLevel);
        tap(DOWN);
        assertEquals("wraps to the first", 0, PrinceCanvas.currentLevel);
        tap(UP);
        tap(SELECT);
        ticks(30);
        assertEquals(0, PrinceCanvas.state);
        assertEquals(1, PrinceCanvas.currentLevel);
    }

    @Test
    public void settingsAreKeptInTheSavedData() {
        menu();
        tap(DOWN);
        tap(SELECT);
        assertEquals(16, PrinceCanvas.state);
        tap(DOWN);
        tap(SELECT);
        assertEquals(0, PrinceCanvas.hintsOn);
        tap(DOWN);
        tap(SELECT);
        assertEquals(0, PrinceCanvas.soundOn);
        tap(DOWN);
        tap(SELECT);
        assertEquals(18, PrinceCanvas.state);
        tap(UP);
        tap(SELECT);
        tap(SELECT);
        assertEquals("N-Gage", 2, PrinceCanvas.platform);
        tap(DOWN);
        tap(SELECT);
        assertEquals(16, PrinceCanvas.state);
        // Overwrite the three settings, then reload; getting the chosen values back shows that the
        // settings screens wrote them to the store.
        PrinceCanvas.hintsOn = PrinceCanvas.soundOn = PrinceCanvas.platform = 1;
        PrinceCanvas.loadSaveData();
        assertEquals(0, PrinceCanvas.hintsOn);
        assertEquals(0, PrinceCanvas.soundOn);
        assertEquals(2, PrinceCanvas.platform);
        tap(DOWN);
        tap(SELECT);
        assertEquals(2, PrinceCanvas.state);
        // Restores sound for the tests that follow on the shared MIDlet.
        PrinceCanvas.soundOn = 1;
    }

    @Test
    public void instructionsAndAboutArePagedTexts() {
        menu();
        // Puts the cursor straight on 4 instead of tapping to it. State 20 is a two-page text;
        // state 11 holds the version text and is paged, at most six times, until it returns to the
        // menu.
        PrinceCanvas.mainMenuIndex = 4;
        tap(SELECT);
        assertEquals(20, PrinceCanvas.state);
        for (int page = 0; page < 2; page++) tap(SELECT);
        assertTrue(PrinceCanvas.textFinished);
        tap(SELECT);
        assertEquals(2, PrinceCanvas.state);
        tap(DOWN);
        tap(SELECT);
        assertEquals(11, PrinceCanvas.state);
        assertTrue(PrinceCanvas.infoString.contains("^Version 1.0.0 Java^"));
        for (int page = 0; page < 6 && PrinceCanvas.state == 11; page++) tap(SELECT);
        assertEquals(2, PrinceCanvas.state);
    }
}
