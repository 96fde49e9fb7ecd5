package pop2;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Hosts PrinceSOT in MicroEmulator without a window, as a phone starts it, then plays it tick by tick. */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STRIKE = 53;
    static PrinceCanvas canvas;
    static Graphics screen;
    static final List<Integer> startStates = new ArrayList<Integer>();
    static final List<Integer> loadSteps = new ArrayList<Integer>();

    // Starts the MIDlet once a test class; its own loop shows the logo, the legal text and the loading bar.
    // Then the test plays the ticks itself: the MIDlet's loop is stopped, and only its ticks' clock runs on.
    static synchronized void start() throws Exception {
        // Later calls return at once, so all tests share one MIDlet and its static state, which
        // menu() and play() reset.
        if (canvas != null) return;
        host();
        // Setting running to 0 stops the MIDlet's loop; the 300 ms wait gives it time to see that
        // before running is set back to 1.
        PrinceCanvas.running = 0;
        Thread.sleep(300);
        PrinceCanvas.running = 1;
        // paint() draws here, at 176 by 208, as there is no window.
        screen = Image.createImage(176, 208).getGraphics();
    }

    static void host() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/pop2.jad", "pop2.PrinceSOT"});
        // After 60 s the wait gives up, so a start that never reaches state 15 fails the asserts
        // instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while ((PrinceSOT.canvas == null || PrinceCanvas.state != 15) && System.currentTimeMillis() < end) {
            // Records each state once, in the order it first shows; state 0 is never recorded.
            if (PrinceSOT.canvas != null && PrinceCanvas.state != 0 && !startStates.contains(PrinceCanvas.state)) startStates.add(PrinceCanvas.state);
            if (PrinceCanvas.state == 14 && !loadSteps.contains(PrinceCanvas.loadStep)) loadSteps.add(PrinceCanvas.loadStep);
            Thread.sleep(2);
        }
        canvas = PrinceSOT.canvas;
        startStates.add(PrinceCanvas.state);
    }

    // One pass of the game loop, as PrinceCanvas.run makes it.
    static void tick() {
        // Each tick moves the clock 80 ms, so 30 ticks count as 2.4 s for timers read from
        // frameStart.
        PrinceCanvas.frameStart += 80;
        canvas.updateGame();
        canvas.paint(screen);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    static void press(int key) {
        // Cleared so the press is never dropped as too soon after the last one.
        PrinceCanvas.keyDebounce = false;
        canvas.keyPressed(key);
    }

    static void tap(int key) {
        press(key);
        // One tick with the key down and one after the release, so the game sees both.
        tick();
        canvas.keyReleased(key);
        tick();
    }

    // Holds a key for n ticks; hints that show meanwhile are read to their end.
    static void hold(int key, int n) {
        press(key);
        for (int i = 0; i < n; i++) {
            if (PrinceCanvas.hintIndex >= 0) {
                readHint();
                // Reading the hint taps SELECT, so the held key is pressed again to go on holding
                // it.
                press(key);
            }
            tick();
        }
        canvas.keyReleased(key);
        tick();
    }

    static void readHint() {
        // At most 20 rounds, so a hint that never closes cannot loop forever.
        for (int i = 0; i < 20 && PrinceCanvas.hintIndex >= 0; i++) {
            ticks(3);
            tap(SELECT);
        }
    }

    // The main menu with no progress saved, as after a first start.
    static void menu() {
        PrinceCanvas.clearSaveData();
        PrinceCanvas.hintsOn = 1;
        PrinceCanvas.platform = 0;
        PrinceCanvas.state = 2;
        PrinceCanvas.mainMenuIndex = 1;
        PrinceCanvas.menuIndex = PrinceCanvas.optionIndex = PrinceCanvas.helpIndex = -1;
        PrinceCanvas.inputBlocked = false;
        // Clears key states left over from the last test.
        PrinceCanvas.resetKeys();
    }

    // Starts a level as the Levels menu does, with the sword in hand.
    static Player play(int level) {
        menu();
        Player.flags[1] = 1;
        PrinceCanvas.currentLevel = level;
        PrinceCanvas.state = 4;
        PrinceCanvas.idleTicks = 0;
        // 30 ticks take state 4 through to play, state 0.
        ticks(30);
        return Level.hero;
    }

    // Puts the Prince's feet at the bottom of a tile, as in the level tables of make_data.py.
    static void place(int col, int row) {
        // Positions have 8 fractional bits: column 1 gives 24 << 8, row 12 gives feet at 207.
        Level.hero.posX = (col * 16 + 8) << 8;
        Level.hero.posY = (row * 16 + 15) << 8;
        Level.updateCamera(true);
        // The ticks let the camera and the actors near the new place catch up.
        ticks(3);
    }

    static int x() { return Level.hero.posX >> 8; }
    static int y() { return Level.hero.posY >> 8; }

    static Actor actor(int type, int state) {
        // A state below 0 matches any state; gives null if no live sprite of the current level
        // matches.
        for (Actor a : Level.sprites[PrinceCanvas.currentLevel]) {
            if (a != null && a.type == type && (state < 0 || a.state == state)) return a;
        }
        return null;
    }
}
