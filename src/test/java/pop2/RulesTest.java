/*
 * Checks the pieces under the play tests by calling PrinceCanvas, Level and Actor directly. It
 * covers the save record's layout and its reload into a fresh canvas, the key-state machine and
 * per-platform key maps, and tile lookups at the map edges. It also covers the sprite and actor
 * loaders, camera-driven spawning and the score formula. Most tests start from menu() or play() so
 * the shared MIDlet is in a known state, then set static fields by hand to reach the case under
 * test.
 */
package pop2;

import static org.junit.Assert.*;
import static pop2.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Saved data surviving a restart, and the rules the game rests on: keys, tiles, loaders, spawning, score. */
public class RulesTest {

    @Before
    public void host() throws Exception {
        start();
    }

    @Test
    public void savedDataSurvivesARestart() throws Exception {
        menu();
        Player.flags[1] = 1;
        Player.flags[6] = 1;
        PrinceCanvas.levelUnlocked[0] = PrinceCanvas.levelUnlocked[1] = 1;
        PrinceCanvas.levelScores[1] = 300;
        PrinceCanvas.hintsOn = 0;
        PrinceCanvas.platform = 4;
        PrinceCanvas.writeSaveData();
        // Record 1 layout, traced from the values written: Player.flags[i] at byte i,
        // levelUnlocked[i] at 10 + i, hintsOn at 21, platform at 22, and levelScores[i] as a
        // low-byte-first short at 30 + 2i. So 300 is stored as 44 then 1, and 44 + (1 << 8) = 300.
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(50, record.length);
        assertEquals(1, record[1]);
        assertEquals(1, record[6]);
        assertEquals(1, record[11]);
        assertEquals(0, record[12]);
        assertEquals(0, record[21]);
        assertEquals(4, record[22]);
        assertEquals(300, (record[32] & 0xFF) + (record[33] << 8));
        // clearSaveData wipes the fields in memory but not the store. A new canvas's initGame
        // reads them back, and with level 2 unfinished the cursor lands on Continue.
        PrinceCanvas.clearSaveData();
        assertEquals(0, Player.flags[1]);
        assertEquals(0, PrinceCanvas.levelUnlocked[0]);
        new PrinceCanvas(canvas.midlet).initGame();
        assertEquals(1, Player.flags[6]);
        assertEquals(1, PrinceCanvas.levelUnlocked[1]);
        assertEquals(300, PrinceCanvas.levelScores[1]);
        assertEquals(0, PrinceCanvas.hintsOn);
        assertEquals(4, PrinceCanvas.platform);
        assertEquals("Continue is chosen", 0, PrinceCanvas.mainMenuIndex);
    }

    @Test
    public void keysArePressedHeldReleasedDoubleTappedAndDebounced() {
        menu();
        // Each key's keyStates entry goes to 1 on the press, 2 once updateKeyStates runs while it
        // is held, -1 on release, and 0 after the next update. LEFT is slot 2, DOWN 1, UP 0 and
        // RIGHT 3.
        press(LEFT);
        assertEquals(1, PrinceCanvas.keyStates[2]);
        PrinceCanvas.updateKeyStates();
        assertEquals("held", 2, PrinceCanvas.keyStates[2]);
        canvas.keyReleased(LEFT);
        assertEquals(-1, PrinceCanvas.keyStates[2]);
        PrinceCanvas.updateKeyStates();
        assertEquals(0, PrinceCanvas.keyStates[2]);
        // A press and a release before any update keep 1, so the tap is not lost; the update then
        // turns it into -1.
        press(DOWN);
        canvas.keyReleased(DOWN);
        assertEquals("a tap within one tick is seen first", 1, PrinceCanvas.keyStates[1]);
        PrinceCanvas.updateKeyStates();
        assertEquals(-1, PrinceCanvas.keyStates[1]);
        // Raw keyPressed is used because press() clears keyDebounce; shifting lastKeyTime back 301
        // ms lets the second press through.
        PrinceCanvas.startKeyDebounce();
        canvas.keyPressed(UP);
        assertEquals("debounced", 0, PrinceCanvas.keyStates[0]);
        PrinceCanvas.lastKeyTime -= 301;
        canvas.keyPressed(UP);
        assertEquals(1, PrinceCanvas.keyStates[0]);
        play(0);
        // In play, a press, a release, one update and a second press count as a double tap, state
        // 3.
        press(RIGHT);
        canvas.keyReleased(RIGHT);
        PrinceCanvas.updateKeyStates();
        press(RIGHT);
        assertEquals("double tap", 3, PrinceCanvas.keyStates[3]);
    }

    @Test
    public void eachPhoneTypeHasItsKeyLayout() {
        // Each row is a platform, a key code, and the keyStates slot that code should set during
        // play. Codes 48 to 57 are the MIDP digit keys, 35 and 42 are # and *, and -1 is UP.
        int[][] layouts = { // platform, key code, action in play
            {0, 50, 0}, {0, 56, 1}, {0, 53, 4}, {0, 49, 4},
            {1, 35, 0}, {1, 42, 0}, {1, 50, 4}, {1, 56, 4},
            {2, 53, 0}, {2, 55, 4}, {2, -1, 0},
            {3, 52, 2}, {4, 54, 3}};
        play(0);
        for (int[] layout : layouts) {
            PrinceCanvas.platform = (byte) layout[0];
            // resetKeys clears earlier slots so only this press shows; SOFT_LEFT maps to slot 5 on
            // every platform listed.
            PrinceCanvas.resetKeys();
            press(layout[1]);
            assertEquals("platform " + layout[0] + " key " + layout[1], 1, PrinceCanvas.keyStates[layout[2]]);
            press(SOFT_LEFT);
            assertEquals(1, PrinceCanvas.keyStates[5]);
        }
        // On platform 2, the same code 53 sets slot 6 instead when the state is the menu (2).
        PrinceCanvas.platform = 2;
        PrinceCanvas.state = 2;
        press(53);
        assertEquals("N-Gage 5 selects in the menus", 1, PrinceCanvas.keyStates[6]);
    }

    @Test
    public void tilesStopThePrinceAndTheMapEdgesAreWalls() {
        play(0);
        // Any column or row outside the 40 by 16 map reads as type 3, the same as the wall at (7,
        // 12), so the edges stop him like walls.
        assertEquals(3, PrinceCanvas.getTileType(-1, 5));
        assertEquals(3, PrinceCanvas.getTileType(40, 5));
        assertEquals(3, PrinceCanvas.getTileType(5, -1));
        assertEquals(3, PrinceCanvas.getTileType(5, 16));
        assertEquals("wall", 3, PrinceCanvas.getTileType(7, 12));
        assertEquals("room", 0, PrinceCanvas.getTileType(6, 12));
        hold(LEFT, 10);
        // Walking left from the start stops at x 21; wallLeft and ground report 3 for the wall and
        // the floor he touches.
        assertEquals("stopped by the wall of column 0", 21, x());
        assertTrue(Level.hero.wallLeft >= 3);
        assertEquals("on the floor", 3, Level.hero.ground);
        place(25, 12);
        ticks(15);
        // Column 25 is a pit open to the bottom of the map; y 255 is its last pixel, 16 * 16 - 1.
        assertEquals("fell into the pit to the bottom of the map", 255, y());
    }

    @Test
    public void loadersReadSpritesMapsAndActorsAndSaveWritesThemBack() {
        play(0);
        // typeSprites[7] has kind 29 and 25 animations, and animMotion keeps four values per
        // animation, so index 4 belongs to animation 1. Its 768 is 3 << 8 in the same fixed point
        // as posX.
        Sprite prince = Level.typeSprites[7];
        assertEquals(29, prince.kind);
        assertEquals("an animation for each Player state", 25, prince.animLength.length);
        assertEquals("walk speed", 768, prince.animMotion[1 * 4]);
        for (int i = 0; i < 8; i++) {
            assertEquals(40, PrinceCanvas.levelWidths[i]);
            assertEquals(16, PrinceCanvas.levelHeights[i]);
            // Every level is 40 by 16 tiles at two bytes a tile, 1280 bytes.
            assertEquals(40 * 16 * 2, PrinceCanvas.levelTiles[i].length);
        }
        assertEquals(15, Level.spriteCount[0]);
        byte[] data = Level.originalData[0];
        // For each of the 15 actors, a load followed by a save on a copy must leave every byte as
        // it is in originalData.
        for (int i = 0; i < Level.spriteCount[0]; i++) {
            byte[] copy = data.clone();
            Actor actor = new Actor();
            actor.load(copy, Level.spriteOffsets[0][i]);
            actor.save(copy, Level.spriteOffsets[0][i]);
            assertArrayEquals("actor " + i, data, copy);
        }
        Actor guard = new Actor();
        byte[] copy = data.clone();
        // Actor slot 9 is a type-6 guard at column 30, x 488. Moving it 100 pixels saves 588 as an
        // unsigned short at offset 6, so posX is stored in whole pixels.
        int at = Level.spriteOffsets[0][9];
        guard.load(copy, at);
        assertEquals(6, guard.type);
        assertEquals(30 * 16 + 8, guard.posX >> 8);
        guard.posX += 100 << 8;
        guard.save(copy, at);
        assertEquals(30 * 16 + 108, PrinceCanvas.readUnsignedShort(copy, at + 6));
    }

    @Test
    public void actorsSpawnAndDropAsTheCameraMoves() {
        play(0);
        // Slot 12 is the exit (byte 3 of its record is 24) and slot 6 is the sword; sprites[0]
        // holds an actor only while it is spawned near the camera.
        int exit = 12, sword = 6;
        assertEquals(24, Level.originalData[0][Level.spriteOffsets[0][exit] + 3]);
        assertNull("the exit is far away", Level.sprites[0][exit]);
        Player.flags[1] = 0;
        place(9, 12);
        hold(RIGHT, 3);
        readHint();
        assertFalse("the sword is taken", Level.sprites[0][sword].flags[3]);
        // Moving to column 36 spawns the exit and drops slot 6. Back at column 9 the exit is
        // dropped and the sword returns with flags[3] still clear, so its state was kept while it
        // was dropped.
        place(36, 12);
        assertNotNull("the exit came alive", Level.sprites[0][exit]);
        assertNull("the sword's place was dropped", Level.sprites[0][sword]);
        place(9, 12);
        assertNull(Level.sprites[0][exit]);
        assertFalse("and came back as it was left", Level.sprites[0][sword].flags[3]);
    }

    @Test
    public void scoreFallsWithTimeAndHurtsButNotBelowZero() {
        play(0);
        // 20000 ms elapsed costs 20 points and each hurt costs 30: 500 - 20 - 60 + 50 = 470.
        PrinceCanvas.stateStart = PrinceCanvas.frameStart - 20000;
        PrinceCanvas.hurtCount = 2;
        canvas.completeLevel(true);
        assertEquals(500 - 20 - 60 + 50, PrinceCanvas.levelScores[0]);
        play(1);
        // Thirty hurts push the score far below zero (500 - 900 + 50 is already -350), so it is
        // held at 0, while the level still counts as finished.
        PrinceCanvas.hurtCount = 30;
        canvas.completeLevel(true);
        assertEquals(0, PrinceCanvas.levelScores[1]);
        assertEquals(1, PrinceCanvas.levelUnlocked[1]);
    }
}
