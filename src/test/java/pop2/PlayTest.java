/*
 * Plays levels through play(), which resets to the menu and starts a level with the sword. It then
 * moves the Prince with tap, hold and place and checks positions, charges, actor states and hints.
 * Positions are read in pixels through x() and y(), while posX and posY hold 8.8 fixed point, so
 * writing them needs a shift by 8. actor() searches only the current level's sprites, so play()
 * must have started that level first. A showing hint holds the game still, which is why readHint()
 * is called wherever one may appear.
 */
package pop2;

import static org.junit.Assert.*;
import static pop2.Game.*;

import org.junit.Before;
import org.junit.Test;

/** Playing the levels of make_data.py with the keys. */
public class PlayTest {

    @Before
    public void host() throws Exception {
        start();
    }

    @Test
    public void princeWalksClimbsHangsAndDropsWithTheCameraFollowing() {
        // A fresh level gives 3 charges, 60 energy and the HUD shown; the camera's starting height
        // is kept for the check further down.
        Player hero = play(0);
        assertTrue(Level.hudVisible);
        assertEquals(3, hero.charges);
        assertEquals(60, hero.energy);
        int startCameraY = Level.cameraY;
        hold(RIGHT, 40);
        assertEquals("stopped by the low wall", 106, x());
        tap(UP);
        ticks(12);
        // Heights are the bottom pixel of a row: 175 is row 10 (10 * 16 + 15), 207 is row 12, and
        // 127 is row 7.
        assertEquals("climbed onto it", 175, y());
        hold(RIGHT, 12);
        ticks(15);
        assertEquals("dropped off and landed", 207, y());
        hold(RIGHT, 30);
        assertEquals("at the foot of the cliff", 218, x());
        tap(UP);
        ticks(10);
        // State 9 is the hanging state, asserted here and in the wall-run test; a second UP climbs
        // up from it.
        assertEquals("hangs from the ledge", 9, ((Actor) hero).state);
        tap(UP);
        ticks(12);
        assertEquals("climbed up", 127, y());
        assertEquals(0, ((Actor) hero).state);
        // The camera has followed him right and up.
        assertTrue(Level.cameraX > 100);
        assertTrue(Level.cameraY < startCameraY);
        // Puts him at pixel 318 in fixed point; the tick lets a hint appear, and readHint clears
        // it before DOWN is pressed.
        hero.posX = 318 << 8;
        tick();
        readHint();
        tap(DOWN);
        ticks(10);
        assertEquals("hangs from the far edge", 9, ((Actor) hero).state);
        assertEquals(320, x());
        tap(DOWN);
        ticks(15);
        assertEquals("dropped to the floor", 207, y());
        hold(RIGHT, 2);
        tap(UP);
        ticks(12);
        // Charges still at 3 show that the jump cleared the spikes without a hurt.
        assertTrue("jumped over the spikes", x() > 368);
        assertEquals(3, hero.charges);
    }

    @Test
    public void swordStrikesGuardsThatFightBackAndFinishesThemWithTheDagger() {
        Player hero = play(0);
        // Extra charges give room for the guard's blows during the long loop below.
        hero.charges = hero.maxCharges = 7;
        place(27, 12);
        Actor guard = actor(6, -1);
        boolean struck = false;
        // Runs up to 300 rounds while the guard's flags[3] is set. Each round he walks in while
        // the guard is more than 36 pixels ahead (36 << 8 in fixed point), otherwise strikes every
        // fourth round; struck records any round in which guard.state was at most 1.
        for (int i = 0; i < 300 && guard.flags[3]; i++) {
            readHint();
            struck |= guard.state <= 1;
            if (guard.posX - hero.posX > 36 << 8) hold(RIGHT, 1);
            else if (i % 4 == 0) tap(STRIKE);
            tick();
        }
        assertTrue("the guard struck", struck);
        assertEquals("the guard was finished off", 15, guard.state);
        assertFalse(guard.flags[3]);
    }

    @Test
    public void bowmanShootsArrowsAndBatsFlyAtThePrince() {
        Player hero = play(1);
        // Column 6 of level 1 is near a bat; after 60 ticks no type-9 actor is left in state 3,
        // and a charge is gone.
        place(6, 12);
        ticks(60);
        assertEquals("the bat left its roost", true, actor(9, 3) == null);
        assertTrue("the bat hurt him", hero.charges < 3);
        // Calling play(1) again restarts the level, so the arrow check begins at full charges.
        play(1);
        place(15, 12);
        boolean arrow = false;
        // Loops until a charge is lost or 60 ticks pass, noting whether the companion was ever
        // live (flags[3]) in state 13.
        for (int i = 0; i < 60 && hero.charges == 3; i++) {
            arrow |= Level.companion.flags[3] && Level.companion.state == 13;
            tick();
        }
        assertTrue(arrow);
        assertEquals("an arrow hit him", 2, hero.charges);
        Actor bowman = null;
        // The bowman is the actor linked to the companion. Cutting the link and forcing state 11
        // with a one-tick wait checks that it then settles in state 8.
        for (Actor a : Level.sprites[1]) if (a != null && a.linked == Level.companion) bowman = a;
        bowman.linked = null;
        bowman.setState(11, 1);
        bowman.waitTimer = 1;
        ticks(40);
        assertEquals("a bowman with no arrow gets up and only aims", 8, bowman.state);
    }

    @Test
    public void spikesBladesAndTheFallingTrapHurt() {
        Player hero = play(0);
        place(20, 12);
        hold(RIGHT, 10);
        assertEquals("spikes", 2, hero.charges);
        hero = play(1);
        place(22, 12);
        ticks(40);
        assertTrue("the moving blade", hero.charges < 3);
        play(1);
        // The trap is looked up before place() moves the camera, and its posY at that moment is
        // its home.
        Actor trap = actor(3, 2);
        place(30, 12);
        int home = trap.posY;
        Actor gate = actor(2, 0);
        // Three ticks right from column 30 bring the gate from state 0 to 1; within 40 ticks the
        // trap passes through state 3 and ends at its home in state 2.
        hold(RIGHT, 3);
        assertEquals("the gate is down", 1, gate.state);
        boolean fell = false;
        for (int i = 0; i < 40; i++) {
            fell |= trap.state == 3;
            tick();
        }
        assertTrue(fell);
        assertEquals("back at its home", home, trap.posY);
        assertEquals(2, trap.state);
    }

    @Test
    public void chestsArePushedPulledAndStruckOpen() {
        Player hero = play(0);
        place(33, 12);
        Actor chest = actor(8, 0);
        int x = chest.posX;
        hold(RIGHT, 12);
        // Only the sign of the posX change is checked, for both the push and the pull.
        assertTrue("pushed", chest.posX > x);
        x = chest.posX;
        hold(LEFT, 6);
        assertTrue("pulled", chest.posX < x);
        play(1);
        place(34, 12);
        readHint();
        chest = actor(8, 0);
        // Striking the level-1 chest puts a type-10 item in state 30 at the chest's height.
        // Walking onto it sets Player.flags[6] and raises maxCharges from 3 to 4.
        tap(STRIKE);
        ticks(10);
        Actor item = actor(10, 30);
        assertTrue("the chest held an item", item.flags[3]);
        assertEquals(chest.posY, item.posY);
        hold(RIGHT, 8);
        readHint();
        assertEquals("more health", 1, Player.flags[6]);
        assertEquals(4, hero.maxCharges);
    }

    @Test
    public void potionsHealAndItemsGiveMoves() {
        Player hero = play(0);
        // Clears the sword that play() gives, so that picking it up at column 9, together with
        // hint 16, can be seen.
        Player.flags[1] = 0;
        place(9, 12);
        press(RIGHT);
        ticks(4);
        assertEquals("the sword", 1, Player.flags[1]);
        assertEquals(16, PrinceCanvas.hintIndex);
        readHint();
        place(15, 7);
        // With one charge at (15, 7), the potion's heal shows as 1 going to 2; afterwards the
        // potion is either gone or no longer live.
        hero.charges = 1;
        hold(RIGHT, 4);
        assertEquals("the potion", 2, hero.charges);
        assertFalse(actor(10, 29) != null && actor(10, 29).flags[3]);
        play(1);
        // Column 4 of level 1 holds the dash item, which brings hint 19.
        place(4, 12);
        press(RIGHT);
        ticks(5);
        assertEquals("the dash", 1, Player.flags[4]);
        assertEquals(19, PrinceCanvas.hintIndex);
    }

    @Test
    public void theWallRunItemLetsThePrinceRunUpTheMarkedColumn() {
        // Runs twice, without and then with Player.flags[2]. The same keys (run right, tap UP,
        // then hold UP) should leave him hanging at y 111 (row 6, 6 * 16 + 15) only when he has
        // the item.
        for (int item = 0; item <= 1; item++) {
            Player hero = play(2);
            Player.flags[2] = (byte) item;
            place(8, 12);
            press(RIGHT);
            tick();
            tap(UP);
            ticks(4);
            canvas.keyReleased(UP);
            tick();
            press(UP);
            ticks(15);
            assertEquals("hangs from the high ledge: " + (item == 1), item == 1, ((Actor) hero).state == 9 && y() == 111);
        }
    }

    @Test
    public void hintsShowALineAKeyPressAndNoneWhenOff() {
        play(0);
        press(RIGHT);
        ticks(4);
        // Four ticks of RIGHT from the start trigger hint 0. While it shows, x stays put and
        // hintTimer reads 0; one SELECT moves hintTimer to 1, and a second closes the hint (-1).
        assertEquals(0, PrinceCanvas.hintIndex);
        int x = x();
        ticks(5);
        assertEquals("the game waits", x, x());
        assertEquals(0, PrinceCanvas.hintTimer);
        tap(SELECT);
        ticks(3);
        assertEquals(1, PrinceCanvas.hintTimer);
        tap(SELECT);
        ticks(3);
        assertEquals(-1, PrinceCanvas.hintIndex);
        play(0);
        // With hints off, the same walk meets no hint and gets past x 60.
        PrinceCanvas.hintsOn = 0;
        hold(RIGHT, 20);
        assertEquals(-1, PrinceCanvas.hintIndex);
        assertTrue(x() > 60);
    }

    @Test
    public void deathReturnsToTheCheckpointUntilTheRetriesEnd() {
        Player hero = play(0);
        // Reaching the type-10 actor in state 27 on row 7 sets the checkpoint. With one charge
        // left, the spikes at column 20 kill him and he returns there (y 127).
        place(17, 7);
        hold(RIGHT, 4);
        assertEquals("checkpoint reached", 27, actor(10, 27).state);
        hero.charges = 1;
        place(20, 12);
        hold(RIGHT, 25);
        assertEquals("back at the checkpoint", 127, y());
        int live = 0, used = 0;
        // Counts pool slots marked used and pool entries still present in sprites[0]; after the
        // respawn the two counts must match.
        for (int i = 0; i < Level.spritePool.length; i++) {
            if (Level.slotUsed[i]) used++;
            if (java.util.Arrays.asList(Level.sprites[0]).contains(Level.spritePool[i])) live++;
        }
        assertEquals("pool slots match the live sprites", live, used);
        assertEquals(3, hero.charges);
        assertEquals(2, hero.retries);
        // With retries set to 4, the next death shows Level Failed (12). SOFT_RIGHT replays from
        // column 1 with retries at 1, and SOFT_LEFT returns to the menu.
        hero.retries = 4;
        hero.charges = 1;
        place(20, 12);
        hold(RIGHT, 25);
        assertEquals("Level Failed", 12, PrinceCanvas.state);
        tap(SOFT_RIGHT);
        ticks(30);
        assertEquals("again", 0, PrinceCanvas.state);
        assertEquals(1, hero.retries);
        assertEquals(1, x() / 16);
        hero.retries = 4;
        hero.charges = 1;
        place(20, 12);
        hold(RIGHT, 25);
        tap(SOFT_LEFT);
        assertEquals("menu", 2, PrinceCanvas.state);
    }

    @Test
    public void pauseMenuResumesOrLeaves() {
        play(0);
        tap(SOFT_LEFT);
        assertEquals(3, PrinceCanvas.state);
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        // Settings and the exit prompt both return to the pause menu (3); SOFT_LEFT on the exit
        // prompt cancels it.
        assertEquals("settings", 17, PrinceCanvas.state);
        tap(SELECT);
        assertEquals(3, PrinceCanvas.state);
        tap(DOWN);
        tap(SELECT);
        assertEquals("exit asks", 1, PrinceCanvas.state);
        tap(SOFT_LEFT);
        assertEquals(3, PrinceCanvas.state);
        tap(UP);
        tap(UP);
        tap(UP);
        tap(SELECT);
        assertEquals("resumed", 0, PrinceCanvas.state);
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(SELECT);
        assertEquals("main menu", 2, PrinceCanvas.state);
    }

    @Test
    public void reachingTheExitFinishesTheLevelAndLevelEightEndsTheStory() {
        play(0);
        // One hurt, which the score expression below counts as 30 points off.
        PrinceCanvas.hurtCount = 1;
        place(37, 12);
        hold(RIGHT, 5);
        assertEquals(5, PrinceCanvas.state);
        assertEquals(1, PrinceCanvas.levelUnlocked[0]);
        assertEquals(500 - PrinceCanvas.stateStart - 30 + 50, PrinceCanvas.levelScores[0]);
        tap(SOFT_RIGHT);
        ticks(30);
        assertEquals("next", 1, PrinceCanvas.currentLevel);
        assertEquals(0, PrinceCanvas.state);
        play(7);
        place(37, 12);
        hold(RIGHT, 5);
        assertEquals(5, PrinceCanvas.state);
        // After the level at index 7, SOFT_RIGHT opens the ending text (10) instead of the next
        // level; two SELECTs finish it and return to the menu.
        tap(SOFT_RIGHT);
        assertEquals("the ending", 10, PrinceCanvas.state);
        tap(SELECT);
        assertTrue(PrinceCanvas.textFinished);
        tap(SELECT);
        assertEquals("back to the menu", 2, PrinceCanvas.state);
    }
}
