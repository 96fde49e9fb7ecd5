/*
 * Runs the whole game screen: one canvas owns the frame loop, a numbered state machine covering
 * menus, text pages, loading and play, and all drawing, input, sound and save storage. Each pass
 * of run() calls updateGame(), which acts on the current key states and then ages them through
 * updateKeyStates(). It then calls repaint(), and paint() draws whatever the same state value
 * selects. Key events arrive through keyPressed and keyReleased, which record actions in
 * keyStates, pendingKeyStates and lastKey for the next update to read. Assets load one step per
 * frame through loadAssetStep(), and levels are drawn from a wrapping off-screen tile buffer that
 * drawLevelView() refreshes only where the camera has moved.
 */
package pop2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PrinceCanvas
extends FullCanvas implements Runnable {
    PrinceSOT midlet;
    static Level levelManager;
    /**
     * The frame loop in run() continues while this is non-zero. Confirming the quit dialog or
     * pressing the end key sets it to 0, and run() then destroys the midlet.
     */
    static byte running = 1;
    static int soundCount;
    static Sound[] sounds;
    /**
     * One slot per input action, with the same indexes in keyPressed, keyReleased and updateGame.
     * Slots 0 to 3 are the pad directions up, down, left and right. Slot 4 is the strike key
     * during gameplay, slot 5 the left soft key, and slot 6 the select action (right soft key,
     * center key, or digits outside gameplay). Values: 1 just pressed, 2 held, -1 just released, 3
     * repeated tap.
     */
    static byte[] keyStates = new byte[8];
    /**
     * Holds a press or release that arrived while the matching keyStates slot still carried an
     * edge not yet seen by an update. This keeps every edge visible for at least one frame;
     * updateKeyStates moves the value across.
     */
    static byte[] pendingKeyStates = new byte[8];
    /**
     * Last action pressed, or -1 for none. Text pages treat any value other than -1 as a key
     * press, and keyPressed compares new presses against it to detect a repeated left or right
     * tap.
     */
    static byte lastKey = -1;
    /**
     * Counts frames since the last accepted press or resetKeys. States 4 and 13 also use it as a
     * frame timer, and entering them sets it to 0. It is a byte, so only short waits fit.
     */
    static byte idleTicks;
    /**
     * Makes keyPressed and keyReleased ignore input. updateGame clears it at the start of every
     * frame, so any state that needs input blocked sets it again each frame.
     */
    static boolean inputBlocked = false;
    /**
     * After startKeyDebounce, keyPressed drops presses until more than 300 ms have passed since
     * lastKeyTime. keyReleased does not check it.
     */
    static boolean keyDebounce = false;
    static long lastKeyTime = 0L;
    static Graphics screenGraphics;
    static DirectGraphics screenDirect;
    static Image[] images = new Image[3];
    static Image fireImage;
    static Image waterImage;
    static Image miscImage;
    static Image princeImage;
    static Image sandmanImage;
    static Font font;
    static short lineHeight;
    /**
     * Ring buffer of tiles around the camera. Tile (col,row) is drawn at (col*tileWidth mod
     * bufferWidth, row*tileHeight mod bufferHeight), so scrolling only overwrites the slots that
     * leave the view.
     */
    static Image levelBuffer;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirect;
    /**
     * Scratch image, 16 by 16, that receives one tile so DirectGraphics can draw it flipped into
     * the level buffer.
     */
    Image tileImage;
    Graphics tileGraphics;
    static int tileSetIndex;
    static Image[] tileSets = new Image[3];
    /**
     * Per-level grids from the tile file, two bytes per cell in row-major order. drawTiles reads
     * both bytes for drawing, and getTileType reads the first byte for collision type.
     */
    static byte[][] levelTiles = new byte[8][];
    static int[] levelWidths = new int[8];
    static int[] levelHeights = new int[8];
    /**
     * Overwritten by every level header that loadLevelTiles reads, so the last header read wins.
     */
    static int tileWidth = 16;
    static int tileHeight = 16;
    static boolean needsRedraw;
    static int tileSetId;
    int tilesPerRow;
    /**
     * Tile column and row range now present in levelBuffer. drawLevelView compares it with the
     * camera's range and draws only the tiles that were newly exposed.
     */
    int viewStartCol;
    int viewEndCol;
    int viewEndRow;
    int viewStartRow;
    static int bufferWidth;
    static int bufferHeight;
    static String[] hints;
    static boolean hintShown;
    /**
     * Index into hints of the hint now on screen, or -1 when none. While it is 0 or more, gameplay
     * updates stop.
     */
    static int hintIndex;
    /**
     * Line of the active hint shown at the bottom of the screen. Each key press advances it while
     * hintTimeout is 0, and drawHintLine ends the hint once it runs past the last line.
     */
    static int hintTimer;
    static long hintTimeout;
    /**
     * Asset loading step from 1 to 31, advanced once per frame in state 14. It is also reset to 0
     * whenever a level starts.
     */
    static int loadStep;
    /**
     * Number of text lines scrolled above the page by drawWrappedText. Each text state sets it to
     * 0 before showing its page.
     */
    static int textScroll;
    static boolean textFinished;
    /**
     * Current screen, shared by updateGame and paint. 0 is gameplay, 1 quit confirmation, 2 main
     * menu, 3 pause menu, 4 level start, 5 level results, 6 startup logo, 7 reset confirmation, 8
     * level list. 9, 10, 11 and 20 are text pages, 12 level failed, 13 opening text, 14 asset
     * loading, 15 press any key. 16 and 17 are settings and 18 and 19 controls, where the even
     * value is reached from the main menu and the odd value from pause.
     */
    static int state;
    final String[] mainMenuItems = new String[]{"Continue", "New game", "Levels", "Settings", "Instructions", "About", "Exit"};
    final String[] pauseMenuItems = new String[]{"Resume", "Main menu", "Settings", "Exit"};
    final String[] optionItems = new String[]{"Hints: ", "Sound: ", "Controls", "Back"};
    final String[] helpItems = new String[]{"Type ", "Back"};
    final String introText = "You are the Prince,^and your mission is^to seek out the sands^of time which, ^when set free, spelled^doom for your people.^^To thrive in the^adventure, you'll^have to shift chests^and find potions,^while avoiding^sly, lethal traps,^like sharp stakes^that spring up^on your path.^Pit your wits against^the many puzzles and^prove your skill in^handling the sword^and the dagger when^confronting guards,^bowmen and^bats - and emerge^victorious from^these epic conflicts!";
    final String versionPrefix = "Version ";
    static String infoString;
    final String infoText = "Info and support:^^www.orbisgames.example^support@orbisgames.example^^Prince of Persia^Sands of Time^";
    final String creditsText = "^Copyright 2003^Orbis Games^Credits^^Project Manager^Alex Morrow^^Producer^Sam Tully^^Game Designer^Sam Tully^Programmers^Kim Arlo^Lee Varden^Pat Ostrow^^Sound Designer^Robin Hale^^Artists^Dana Pell^Jo Marsh^Kit Fenwick^^Quality Assurance^Max Corrin^Lou Denham^Ray Tolland^Sid Harrow^Ed Quarry^Ty Bramble^Ann Colter^R.J. Westfall^Nia Stroud^Cal Penrose^Val Ingram^Ivy Lund^Ned Carver^Zoe Pratt";
    final String[] controlsTexts = new String[]{"Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2", "Move Player:^Pad^Strike:^Keys 1 to 0^Jump:^Pad Up,^Keys * or #", "Move Player:^Pad^Strike:^Key 7^Jump:^Pad Up or Key 5", "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2", "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2"};
    final String storyText = "Many moons ago,^in the ancient^kingdom of Persia,^King Shahraman and his^young son, the Prince,^were at war with^Maharajah of India.^They were helped^by a Vizier who^betrayed the Maharajah^and allowed the Persian^army to sack the^palace. When the palace^was plundered, the^Vizier asked the^Prince to steal a magic^dagger which was^locked up in the^Maharajah's vaults,^under heavy guard.^Little did the Prince^know, however, that the^Vizier had his greedy^eye on quite another^prize: the Sands^of Time!";
    final String endingText = "And so it was the^Prince's dagger that^struck home and the^Vizier breathed his last.^The Sands of Time^came back to bless^the people of India.^And long may those^good souls continue^to live in peace and^felicity, for our hero^- the Prince -^dwells on, forever^in their hearts!";
    final String[] rankNames = new String[]{"Qualified", "Skilled", "Expert", "Master", "GrandMaster"};
    final int[] rankColors = new int[]{65278, 8322814, 16711168, 16678526, 16646144};
    /**
     * Per-level amount added to the score in completeLevel, indexed by the level just played.
     */
    static final int[] levelTimeBonus = new int[]{50, 60, 60, 70, 100, 160, 160, 220};
    /**
     * completeLevel sets entry i to 1 when level i is finished. The leading run of set entries
     * decides what Continue starts, which levels the list offers, and which main menu items are
     * hidden.
     */
    static byte[] levelUnlocked = new byte[8];
    static byte soundOn = 1;
    static byte hintsOn = 1;
    /**
     * Save record layout: bytes 0-9 Player.flags, 10-17 level completion, 20 sound, 21 hints, 22
     * key layout, 30-45 scores as little-endian pairs. Load and write both use exactly 50 bytes.
     */
    static byte[] saveBuffer = new byte[50];
    /**
     * Score of each level, computed in completeLevel and kept in the save record.
     */
    static short[] levelScores = new short[8];
    static int currentLevel;
    static int levelIndex;
    static int mainMenuIndex;
    static int menuIndex = -1;
    static int optionIndex = -1;
    static int helpIndex = -1;
    static int hurtCount;
    /**
     * Key layout from 0 to 4. initGame detects it, a saved value overrides it, and the controls
     * screen can cycle it. It selects both the keyPressed and keyReleased mapping and the
     * controlsTexts entry shown.
     */
    static byte platform = 0;
    static boolean lowGainDevice = false;
    static boolean resumeRequested = false;
    /**
     * Target frame length in ms. run() sleeps away whatever the frame did not use. It is 0 while
     * assets load so the steps run back to back, and 70 from the press-any-key screen onward.
     */
    static long frameDelay = 80L;
    static long frameElapsed;
    static long frameStart;
    /**
     * Has two meanings. During play it holds the timestamp when the level started. While paused it
     * holds the elapsed ms so far, and after a win completeLevel turns it into elapsed seconds for
     * the results screen.
     */
    static long stateStart;
    /**
     * paint() draws nothing while this is false. It is false from construction until initGame
     * finishes, apart from the moment run() uses to paint the startup logo.
     */
    boolean initialized;
    /**
     * Scratch for readStreamShort; two of its four bytes are used.
     */
    static byte[] intBuffer = new byte[4];

    /**
     * Only sets up the font and flags here. Images, save data and platform detection wait for
     * initGame, which run() calls once the canvas is shown.
     */
    public PrinceCanvas(PrinceSOT princeSOT) {
        this.midlet = princeSOT;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (short)font.getHeight();
        loadStep = 0;
        this.initialized = false;
    }

    /**
     * Prepares everything the opening screens need: the key layout, the menu backdrop images, the
     * saved progress and the about text. The main menu starts on New game when level 0 is
     * unfinished, on Levels when level 7 is finished, and on Continue otherwise. These are the
     * same conditions drawMenu uses to hide Continue and Levels.
     */
    void initGame() {
        // Matches prefixes of microedition.platform to layouts 1 to 4, and two of those also set
        // lowGainDevice. Any platform not listed gets layout 0.
        String platformName = System.getProperty("microedition.platform");
        if (platformName.startsWith("Nokia3650")) {
            platform = 1;
        } else if (platformName.startsWith("NokiaN-Gage")) {
            platform = 2;
        } else if (platformName.startsWith("Nokia6600")) {
            lowGainDevice = true;
            platform = 3;
        } else if (platformName.startsWith("Nokia3660")) {
            lowGainDevice = true;
            platform = 4;
        } else {
            platform = 0;
        }
        if (images[1] == null) {
            PrinceCanvas.loadImageSlot(1, "/menu.png");
        }
        if (images[2] == null) {
            PrinceCanvas.loadImageSlot(2, "/splash.png");
        }
        // This runs after detection, so a layout stored in the save record replaces the detected
        // one.
        PrinceCanvas.loadSaveData();
        levelIndex = -1;
        // About text shown by state 11. It joins the info text, the MIDlet-Version application
        // property and the credits, with '^' separating the lines.
        infoString = new StringBuffer().append(this.infoText).append(this.versionPrefix).append(this.midlet.getAppProperty("MIDlet-Version")).append(" Java").append(this.creditsText).toString();
        this.tileImage = Image.createImage(16, 16);
        this.tileGraphics = this.tileImage.getGraphics();
        // Slot 0 holds the image drawKeyIcon(2) shows under the opening text. State 13 drops it
        // when that screen ends, and loading later fills slot 0 with the page backdrop.
        PrinceCanvas.loadImageSlot(0, "/ubilogo.png");
        textScroll = 0;
        state = 13;
        if (levelUnlocked[0] == 0) {
            mainMenuIndex = 1;
        } else if (levelUnlocked[7] > 0) {
            mainMenuIndex = 2;
        } else {
            mainMenuIndex = 0;
        }
        this.initialized = true;
    }

    /**
     * On first entry it shows the startup logo (state 6), runs initGame, holds the logo for a
     * second, and then enters the frame loop. The loop runs until running is 0, then ends the
     * midlet.
     */
    public void run() {
        if (!this.initialized) {
            // The host shows the canvas a little after setCurrent; painted before that, the logo is lost.
            while (!this.isShown()) {
                Thread.yield();
            }
            // paint() returns early while initialized is false. The flag is raised just long
            // enough for serviceRepaints to draw state 6, then lowered so nothing paints during
            // initGame, which raises it again when done.
            this.initialized = true;
            inputBlocked = true;
            state = 6;
            this.repaint();
            this.serviceRepaints();
            this.initialized = false;
            this.initGame();
            try {
                // Keeps the logo up for about a second. inputBlocked is cleared by the first
                // updateGame, and resetKeys drops anything recorded before play starts.
                Thread.sleep(1000L);
            } catch (Exception exception) {
            }
            PrinceCanvas.resetKeys();
        }
        while (running != 0) {
            frameStart = System.currentTimeMillis();
            if (this.isShown()) {
                // Updates and paints only while the canvas is shown, but still paces the loop, so
                // a hidden canvas costs one sleep per frame.
                this.updateGame();
                this.repaint();
                this.serviceRepaints();
            }
            try {
                frameElapsed = System.currentTimeMillis() - frameStart;
                // With frameDelay 80 and a frame that took 30 ms, the thread sleeps 50 ms. If the
                // elapsed time is 0, or frameDelay or more, there is no sleep, and that always
                // holds while frameDelay is 0 during loading.
                if (frameElapsed > 0L && frameElapsed < frameDelay) {
                    Thread.sleep(frameDelay - frameElapsed);
                    continue;
                }
                continue;
            } catch (Exception exception) {}
        }
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    /**
     * Acts only during gameplay. It opens the pause menu on its first item and turns stateStart
     * from a start timestamp into elapsed ms. Resume turns it back, so paused time is left out: a
     * start at 10000 and a pause at 15000 give 5000, and resuming at 20000 sets the start to
     * 15000.
     */
    void pauseGame() {
        if (state == 0) {
            menuIndex = 0;
            state = 3;
            stateStart = frameStart - stateStart;
        }
    }

    /**
     * On success it marks the level finished, scores it, saves, and shows the results (state 5).
     * Otherwise it shows the failed screen (state 12), which offers the same level again or the
     * menu.
     */
    void completeLevel(boolean success) {
        if (success) {
            levelUnlocked[currentLevel] = 1;
            stateStart = (frameStart - stateStart) / 1000L;
            // Score is 500 minus the seconds taken, minus 30 per hurt, plus the level bonus. After
            // 120 s with 2 hurts on the first level: 500 - 120 - 60 + 50 = 370, which paint ranks
            // as 370/100 = 3. Negative results are raised to 0.
            levelScores[currentLevel] = (short)(500L - stateStart - hurtCount * 30 + levelTimeBonus[levelIndex]);
            if (levelScores[currentLevel] < 0) {
                levelScores[currentLevel] = 0;
            }
            PrinceCanvas.playSound(8, 1);
            PrinceCanvas.writeSaveData();
            state = 5;
        } else {
            state = 12;
        }
    }

    // Key states: 1 just pressed, 2 held, -1 just released, 3 repeated tap.
    static void updateKeyStates() {
        // idleTicks grows by one every frame here; only key presses, resetKeys and state entries
        // set it back to 0.
        ++idleTicks;
        // Only the direction and strike slots age. A press seen as 1 becomes 2 next frame, and a
        // release seen as -1 becomes 0. A queued pending value replaces the current one and is
        // then cleared.
        for (int i = 0; i <= 4; ++i) {
            if (pendingKeyStates[i] == 0) {
                if (keyStates[i] == 1) {
                    keyStates[i] = 2;
                    continue;
                }
                if (keyStates[i] != -1) continue;
                keyStates[i] = 0;
                continue;
            }
            keyStates[i] = pendingKeyStates[i];
            pendingKeyStates[i] = 0;
        }
        // Soft key and select actions never get a release event, so they are cleared after one
        // update. Each press therefore acts exactly once.
        keyStates[5] = 0;
        keyStates[6] = 0;
        keyStates[7] = 0;
    }

    void updateGame() {
        // Any blocking set in the previous frame ends here, and key events are accepted again
        // until a state blocks them anew.
        if (inputBlocked) {
            inputBlocked = false;
        }
        switch (state) {
            case 0: {
                // With no hint active, a soft key or select press opens the pause menu; otherwise
                // the level runs one frame.
                if (hintIndex < 0) {
                    if (keyStates[5] >= 1 || keyStates[6] >= 1 || keyStates[7] >= 1) {
                        PrinceCanvas.resetKeys();
                        PrinceCanvas.startKeyDebounce();
                        pauseGame();
                        break;
                    }
                    levelManager.update();
                    break;
                }
                // A hint is showing and the level is frozen. A key press, when no timeout is
                // pending, advances to the next hint line and blocks input for the rest of the
                // frame with a debounce after it. Once frameStart passes a set timeout, the
                // timeout is cleared. Keys are always reset so nothing pressed during a hint
                // reaches the game.
                if (hintTimeout == 0L && lastKey != -1) {
                    ++hintTimer;
                    inputBlocked = true;
                    PrinceCanvas.startKeyDebounce();
                } else if (frameStart > hintTimeout) {
                    hintTimeout = 0L;
                }
                PrinceCanvas.resetKeys();
                break;
            }
            case 1: {
                if (keyStates[5] >= 1) {
                    // menuIndex is -1 outside the pause menu, so backing out of the quit dialog
                    // returns to the main menu or to the pause menu, whichever opened it.
                    state = menuIndex < 0 ? 2 : 3;
                    break;
                }
                if (keyStates[6] < 1) break;
                running = 0;
                break;
            }
            case 2: {
                if (keyStates[6] >= 1) {
                    switch (mainMenuIndex) {
                        case 0: {
                            // Continue starts the first unfinished level. When every level is
                            // finished the loop leaves currentLevel unchanged, but Continue is
                            // hidden in that case.
                            for (int i = 0; i < 8; ++i) {
                                if (levelUnlocked[i] != 0) continue;
                                currentLevel = i;
                                break;
                            }
                            state = 4;
                            idleTicks = 0;
                            break;
                        }
                        case 1: {
                            // Asks for confirmation only when there is progress to lose. Otherwise
                            // the story text plays straight away, and state 9 then starts level 0.
                            if (levelUnlocked[0] > 0) {
                                state = 7;
                                break;
                            }
                            textScroll = 0;
                            state = 9;
                            break;
                        }
                        case 2: {
                            // Leaves currentLevel on the last level of the leading finished run,
                            // so the level list opens on the most recent one.
                            for (int i = 0; i < 8 && levelUnlocked[i] > 0; ++i) {
                                currentLevel = i;
                            }
                            state = 8;
                            break;
                        }
                        case 3: {
                            PrinceCanvas.optionIndex = 3;
                            state = 16;
                            break;
                        }
                        case 4: {
                            textScroll = 0;
                            state = 20;
                            break;
                        }
                        case 5: {
                            textScroll = 0;
                            state = 11;
                            break;
                        }
                        case 6: {
                            state = 1;
                            break;
                        }
                    }
                    PrinceCanvas.playSound(11, 1);
                    PrinceCanvas.resetKeys();
                    break;
                }
                // Moves to the previous item and skips hidden ones. With level 0 unfinished, going
                // up from New game reaches Continue, which is hidden, and wraps to Exit. Going up
                // from Settings reaches Levels, which is hidden, and lands on New game.
                if (keyStates[0] == 1 || keyStates[2] == 1) {
                    PrinceCanvas.playSound(9, 1);
                    // Adding 7 before subtracting keeps the modulo non-negative: from 0 this gives
                    // (0+6)%7 = 6.
                    mainMenuIndex = (mainMenuIndex + 7 - 1) % 7;
                    if (mainMenuIndex == 0 && (levelUnlocked[7] > 0 || levelUnlocked[0] == 0)) {
                        mainMenuIndex = 6;
                    }
                    if (mainMenuIndex == 2 && levelUnlocked[0] == 0) {
                        mainMenuIndex = 1;
                    }
                    PrinceCanvas.startKeyDebounce();
                    break;
                }
                if (keyStates[1] != 1 && keyStates[3] != 1) break;
                PrinceCanvas.playSound(9, 1);
                // Same rules going forward. Continue is skipped to New game, and a hidden Levels
                // is skipped to Settings.
                mainMenuIndex = (mainMenuIndex + 1) % 7;
                if (mainMenuIndex == 0 && (levelUnlocked[7] > 0 || levelUnlocked[0] == 0)) {
                    mainMenuIndex = 1;
                }
                if (mainMenuIndex == 2 && levelUnlocked[0] == 0) {
                    mainMenuIndex = 3;
                }
                PrinceCanvas.startKeyDebounce();
                break;
            }
            case 3: {
                if (keyStates[6] >= 1) {
                    switch (menuIndex) {
                        case 0: {
                            keyDebounce = false;
                            lastKeyTime = 0L;
                            menuIndex = -1;
                            state = 0;
                            stateStart = frameStart - stateStart;
                            PrinceCanvas.resumeRequested = true;
                            break;
                        }
                        case 1: {
                            menuIndex = -1;
                            state = 2;
                            PrinceCanvas.playSound(12, 1);
                            break;
                        }
                        case 2: {
                            PrinceCanvas.optionIndex = 3;
                            state = 17;
                            break;
                        }
                        case 3: {
                            state = 1;
                            break;
                        }
                    }
                    PrinceCanvas.playSound(11, 1);
                    PrinceCanvas.resetKeys();
                    break;
                }
                if (keyStates[0] == 1 || keyStates[2] == 1) {
                    PrinceCanvas.playSound(9, 1);
                    menuIndex = (menuIndex + 4 - 1) % 4;
                    PrinceCanvas.startKeyDebounce();
                    break;
                }
                if (keyStates[1] != 1 && keyStates[3] != 1) break;
                PrinceCanvas.playSound(9, 1);
                menuIndex = (menuIndex + 1) % 4;
                PrinceCanvas.startKeyDebounce();
                break;
            }
            case 4: {
                inputBlocked = true;
                // Entering this state sets idleTicks to 0, and that frame's updateKeyStates raises
                // it to 1. The setup below therefore runs once, on the next frame, while the
                // Loading text is already on screen. It resets the level, picks the tile sheet,
                // clears the hint and hurt counters and starts the level timer.
                if (idleTicks == 1) {
                    levelManager.reset();
                    levelManager.restartLevel();
                    needsRedraw = true;
                    // Levels 0-1 use sheet 0, levels 2-4 sheet 1, and levels 5-7 sheet 2.
                    if (currentLevel < 2) {
                        tileSetIndex = 0;
                    } else if (currentLevel > 4) {
                        tileSetIndex = 2;
                    } else {
                        tileSetIndex = 1;
                    }
                    // Tiles per row of the sheet, which drawTiles needs to find a tile index in
                    // the image. A 256 px wide sheet with 16 px tiles gives 16.
                    this.tilesPerRow = tileSets[tileSetIndex].getWidth() / tileWidth;
                    loadStep = 0;
                    hintIndex = -1;
                    hintTimer = -1;
                    hintTimeout = 0L;
                    hurtCount = 0;
                    stateStart = frameStart;
                    levelIndex = currentLevel;
                    PrinceCanvas.playSound(7, 1);
                    break;
                }
                // The Loading screen stays up for about 20 frames. Then the debounce starts and
                // keys are cleared so a press held from the menu does not act in the level.
                if (idleTicks <= 20) break;
                PrinceCanvas.startKeyDebounce();
                PrinceCanvas.resetKeys();
                state = 0;
                break;
            }
            case 5: {
                if (keyStates[6] >= 1) {
                    // After the last level, select plays the ending text and currentLevel wraps to
                    // 0.
                    if (currentLevel == 7) {
                        currentLevel = 0;
                        textScroll = 0;
                        PrinceCanvas.resetKeys();
                        state = 10;
                        PrinceCanvas.playSound(14, 1);
                        break;
                    }
                    ++currentLevel;
                    state = 4;
                    idleTicks = 0;
                    break;
                }
                // Going back to the menu from the results also moves currentLevel on. This is not
                // offered after the last level.
                if (keyStates[5] < 1 || currentLevel == 7) break;
                ++currentLevel;
                state = 2;
                PrinceCanvas.playSound(12, 1);
                break;
            }
            case 7: {
                if (keyStates[6] >= 1) {
                    textScroll = 0;
                    state = 9;
                    PrinceCanvas.resetKeys();
                    break;
                }
                if (keyStates[5] < 1) break;
                state = 2;
                break;
            }
            case 8: {
                int unlockedCount;
                if (keyStates[5] >= 1) {
                    PrinceCanvas.playSound(11, 1);
                    state = 2;
                    break;
                }
                if (keyStates[6] >= 1) {
                    // Only levels already finished can be started from this list.
                    if (levelUnlocked[currentLevel] <= 0) break;
                    PrinceCanvas.playSound(11, 1);
                    state = 4;
                    idleTicks = 0;
                    break;
                }
                // unlockedCount is the length of the leading run of finished levels, and selection
                // wraps inside it. With levels 0-2 finished, it cycles 0, 1, 2, and going up from
                // 0 gives (0+3-1)%3 = 2.
                for (unlockedCount = 0; unlockedCount < 8 && levelUnlocked[unlockedCount] != 0; ++unlockedCount) {
                }
                if (unlockedCount <= 0) break;
                if (keyStates[0] == 1) {
                    PrinceCanvas.playSound(9, 1);
                    currentLevel = (currentLevel + unlockedCount - 1) % unlockedCount;
                    PrinceCanvas.startKeyDebounce();
                    break;
                }
                if (keyStates[1] != 1) break;
                PrinceCanvas.playSound(9, 1);
                currentLevel = (currentLevel + 1) % unlockedCount;
                PrinceCanvas.startKeyDebounce();
                break;
            }
            case 9: {
                // Text pages wait until drawWrappedText has shown the last page and a key has been
                // pressed.
                if (!textFinished || lastKey == -1) break;
                // Clears completion and Player.flags in memory only. Scores and settings stay as
                // they are, and nothing is written until the next writeSaveData.
                PrinceCanvas.clearSaveData();
                currentLevel = 0;
                state = 4;
                idleTicks = 0;
                break;
            }
            case 10: {
                if (!textFinished || lastKey == -1) break;
                state = 15;
                // The menu that follows opens on Levels, since every level is now finished.
                mainMenuIndex = 2;
                break;
            }
            case 11: {
                if (!textFinished || lastKey == -1) break;
                state = 2;
                break;
            }
            case 12: {
                if (keyStates[6] >= 1) {
                    state = 4;
                    idleTicks = 0;
                    break;
                }
                if (keyStates[5] < 1) break;
                state = 2;
                PrinceCanvas.playSound(12, 1);
                break;
            }
            case 13: {
                inputBlocked = true;
                // Pages the opening text by itself. Every 21 frames it sets lastKey, which makes
                // drawWrappedText turn the page and call resetKeys, setting idleTicks back to 0.
                // Once the last page has been up for 21 frames, it drops the slot 0 image, removes
                // the frame delay and starts loading.
                if (idleTicks <= 20) break;
                idleTicks = 0;
                if (textFinished) {
                    images[0] = null;
                    frameDelay = 0L;
                    state = 14;
                    break;
                }
                lastKey = 4;
                break;
            }
            case 14: {
                try {
                    inputBlocked = true;
                    // One step per frame, so the progress bar repaints between steps. Any
                    // exception returns to the main menu with loading reset.
                    this.loadAssetStep();
                }
                catch (Exception exception) {
                    loadStep = 0;
                    state = 2;
                }
                break;
            }
            case 15: {
                if (lastKey == -1) break;
                PrinceCanvas.playSound(12, 1);
                state = 2;
                // Frame pacing comes back once loading is over.
                frameDelay = 70L;
                break;
            }
            case 16: 
            case 17: {
                if (keyStates[6] >= 1) {
                    switch (optionIndex) {
                        case 0: {
                            // Toggles between 0 and 1 and saves at once.
                            hintsOn = (byte)(1 - hintsOn);
                            PrinceCanvas.writeSaveData();
                            break;
                        }
                        case 1: {
                            soundOn = (byte)(1 - soundOn);
                            // Turning sound off also stops whatever is playing.
                            if (soundOn == 0) {
                                PrinceCanvas.stopSounds();
                            }
                            PrinceCanvas.writeSaveData();
                            break;
                        }
                        case 2: {
                            helpIndex = 1;
                            // Settings reached from the main menu (16) and from the pause menu
                            // (17) each open their own controls state and return to where they
                            // came from.
                            if (state == 16) {
                                state = 18;
                                break;
                            }
                            state = 19;
                            break;
                        }
                        case 3: {
                            optionIndex = -1;
                            if (state == 16) {
                                state = 2;
                                break;
                            }
                            state = 3;
                            break;
                        }
                    }
                    PrinceCanvas.playSound(11, 1);
                    PrinceCanvas.resetKeys();
                    break;
                }
                if (keyStates[0] == 1 || keyStates[2] == 1) {
                    PrinceCanvas.playSound(9, 1);
                    optionIndex = (optionIndex + 4 - 1) % 4;
                    PrinceCanvas.startKeyDebounce();
                    break;
                }
                if (keyStates[1] != 1 && keyStates[3] != 1) break;
                PrinceCanvas.playSound(9, 1);
                optionIndex = (optionIndex + 1) % 4;
                PrinceCanvas.startKeyDebounce();
                break;
            }
            case 18: 
            case 19: {
                if (keyStates[6] >= 1) {
                    switch (helpIndex) {
                        case 0: {
                            // Cycles the key layout through 0 to 4. keyPressed uses the new layout
                            // on the next press, and it is saved when Back is chosen.
                            platform = (byte)((platform + 1) % 5);
                            break;
                        }
                        case 1: {
                            helpIndex = -1;
                            if (state == 18) {
                                state = 16;
                            } else {
                                state = 17;
                            }
                            PrinceCanvas.writeSaveData();
                            break;
                        }
                    }
                    PrinceCanvas.playSound(11, 1);
                    PrinceCanvas.resetKeys();
                    break;
                }
                if (keyStates[0] == 1 || keyStates[2] == 1) {
                    PrinceCanvas.playSound(9, 1);
                    // Two items only: the layout selector and Back.
                    helpIndex = (helpIndex + 2 - 1) % 2;
                    PrinceCanvas.startKeyDebounce();
                    break;
                }
                if (keyStates[1] != 1 && keyStates[3] != 1) break;
                PrinceCanvas.playSound(9, 1);
                helpIndex = (helpIndex + 1) % 2;
                PrinceCanvas.startKeyDebounce();
                break;
            }
            case 20: {
                if (!textFinished || lastKey == -1) break;
                state = 2;
                break;
            }
        }
        PrinceCanvas.updateKeyStates();
    }

    /**
     * Every branch starts from the same state value updateGame just acted on. Helpers draw through
     * screenGraphics, which is set only for the length of this call.
     */
    public void paint(Graphics graphics) {
        if (!this.initialized || graphics == null) {
            return;
        }
        screenGraphics = graphics;
        screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
        switch (state) {
            case 0: 
            case 1: 
            case 3: 
            case 17: 
            case 19: {
                // A quit dialog opened from the main menu has no level behind it, so it shows the
                // menu backdrop instead.
                if (state == 1 && menuIndex < 0) {
                    this.drawBackdrop(2);
                } else {
                    // Gameplay and the overlays opened from it draw the level view, then the level
                    // objects, then a HUD icon when Level.hudVisible is set.
                    this.drawLevelView(Level.cameraX, Level.cameraY);
                    levelManager.render();
                    if (Level.hudVisible) {
                        PrinceCanvas.drawKeyIcon(1);
                    }
                }
                if (state == 1) {
                    PrinceCanvas.drawText("Do you want to", -1, 70 - lineHeight, 16711422, 0);
                    PrinceCanvas.drawText("quit the game?", -1, 70, 16711422, 0);
                    PrinceCanvas.drawSoftKeys("No", "Yes");
                    break;
                }
                switch (state) {
                    case 0: {
                        if (hintIndex < 0) break;
                        // While one of hints 19 to 21 is drawn, hintShown is set. When a hint's
                        // lines run out, hints 16 to 18 set the hero's state, and hints 13 to 15
                        // set Player.paused, before the hint is cleared.
                        boolean finished = PrinceCanvas.drawHintLine(hints[hintIndex], hintTimer);
                        if (hintIndex >= 19 && hintIndex <= 21) {
                            hintShown = true;
                        }
                        if (finished) {
                            if (hintIndex >= 16 && hintIndex <= 18) {
                                Level.hero.setState(6, 1);
                            }
                            if (hintIndex >= 13 && hintIndex <= 15) {
                                Player.paused = true;
                            }
                            hintIndex = -1;
                            hintTimer = -1;
                        }
                        break;
                    }
                    case 3: {
                        this.drawMenu(80, menuIndex, 16711422);
                        break;
                    }
                    case 17: {
                        this.drawMenu(80, optionIndex, 16711422);
                        break;
                    }
                    case 19: {
                        this.drawMenu(60, helpIndex, 16711422);
                        break;
                    }
                }
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 2: {
                // Moves focus off Continue when every level is finished, since Continue is hidden
                // then.
                if (mainMenuIndex == 0 && levelUnlocked[7] > 0) {
                    mainMenuIndex = 2;
                }
                this.drawBackdrop(2);
                this.drawMenu(80, mainMenuIndex, 16711422);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 4: {
                this.drawBackdrop(2);
                PrinceCanvas.drawText(new StringBuffer().append("Level ").append(currentLevel + 1).toString(), -1, 150, 16711422, 0);
                PrinceCanvas.drawText("Loading...", -1, 150 + lineHeight, 16711422, 0);
                break;
            }
            case 5: {
                this.drawBackdrop(1);
                PrinceCanvas.drawText(new StringBuffer().append("TIME:  ").append(stateStart).append("s").toString(), -1, 60 - lineHeight, 16711422, 0);
                PrinceCanvas.drawText(new StringBuffer().append("HURT:  ").append(hurtCount).toString(), -1, 60, 16711422, 0);
                PrinceCanvas.drawText(new StringBuffer().append("SCORE: ").append(levelScores[levelIndex]).toString(), -1, 60 + lineHeight, 16711422, 0);
                // Each 100 points is one rank, capped at the last: 370 gives 3, and 650 gives 4.
                int rank = levelScores[levelIndex] / 100;
                if (rank > 4) {
                    rank = 4;
                }
                // The rank text shows only during the second half of each second, so it blinks.
                if (frameStart % 1000L > 500L) {
                    PrinceCanvas.drawText(this.rankNames[rank], -1, 60 + lineHeight * 2, this.rankColors[rank], 0);
                }
                if (levelIndex == 7) {
                    PrinceCanvas.drawSoftKeys(null, "Next");
                    break;
                }
                PrinceCanvas.drawSoftKeys("Menu", "Next");
                break;
            }
            case 6: {
                // Loads slot 0 on each paint in this state and drops it right after drawing. If
                // the load fails, nothing is drawn.
                PrinceCanvas.loadImageSlot(0, "/gameloft.png");
                if (images[0] == null) break;
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.drawImage(images[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                images[0] = null;
                break;
            }
            case 7: {
                this.drawBackdrop(2);
                PrinceCanvas.drawText("Do you want to", -1, 70 - lineHeight, 16711422, 0);
                PrinceCanvas.drawText("reset data?", -1, 70, 16711422, 0);
                PrinceCanvas.drawSoftKeys("No", "Yes");
                break;
            }
            case 8: {
                this.drawBackdrop(1);
                this.drawLevelList(30);
                PrinceCanvas.drawSoftKeys("Menu", "Select");
                break;
            }
            case 9: {
                this.drawBackdrop(1);
                this.drawWrappedText(this.storyText, 30, 10, 16770143);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 10: {
                this.drawBackdrop(1);
                this.drawWrappedText(this.endingText, 30, 10, 16770143);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 11: {
                this.drawBackdrop(1);
                this.drawWrappedText(infoString, 30, 10, 16770143);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 12: {
                this.drawBackdrop(1);
                PrinceCanvas.drawText("Level Failed", -1, 70, 16711422, 0);
                PrinceCanvas.drawSoftKeys("Menu", "Again");
                break;
            }
            case 13: {
                this.drawBackdrop(0);
                this.drawWrappedText("^\u00a9 2003 Orbis Games.^Based on Prince^of Persia created^by Evan Thorne.^All Rights Reserved.^Orbis Games and^the Orbis Games logo^are trademarks^of Orbis Games^in the US and/or^other countries.^^Prince of Persia^The Sands of Time^is a trademark of^Evan Thorne^used under license^by Orbis Games.^^Available on^PlayStation 2,^PC CD-ROM^and GameBoyAdvance^www.^game-info.example^", 30, 10, 16770143);
                if (!textFinished) break;
                PrinceCanvas.drawKeyIcon(2);
                break;
            }
            case 14: {
                this.drawBackdrop(2);
                if (loadStep < 30) {
                    // Progress counts the 30 work steps, so loadStep 15 reads "Loading (50%)";
                    // step 31 leaves this state.
                    PrinceCanvas.drawText(new StringBuffer().append("Loading (").append(loadStep * 100 / 30).append("%)").toString(), -1, 150 + lineHeight, 16711422, 0);
                    this.drawProgressBar(loadStep, 31);
                }
                break;
            }
            case 15: {
                this.drawBackdrop(2);
                // Shows the text for 200 ms of every 400 ms, so it blinks.
                if (frameStart % 400L >= 200L) break;
                PrinceCanvas.drawText("Press any key", -1, 150, 16770143, 0);
                break;
            }
            case 16: {
                this.drawBackdrop(2);
                this.drawMenu(80, optionIndex, 16711422);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 18: {
                this.drawBackdrop(2);
                this.drawMenu(60, helpIndex, 16711422);
                PrinceCanvas.drawKeyIcon(0);
                break;
            }
            case 20: {
                this.drawBackdrop(1);
                this.drawWrappedText(this.introText, 30, 10, 16770143);
                PrinceCanvas.drawKeyIcon(0);
            }
        }
        screenGraphics = null;
        screenDirect = null;
    }

    /**
     * x = -1 centres the text on the 176 px screen: a 24 px wide string starts at 76. With
     * outlineColor 0 or more, four copies shifted by one pixel form an outline first. The clip is
     * reset to the full screen because other helpers leave narrow clips behind.
     */
    static void drawText(String text, int x, int y, int color, int outlineColor) {
        if (x == -1) {
            x = (176 - font.stringWidth(text)) / 2;
        }
        screenGraphics.setFont(font);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        if (outlineColor >= 0) {
            screenGraphics.setColor(outlineColor);
            screenGraphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Type 0 fills black. Type 1 draws the slot 0 image from the top-left. Type 2 fills black and
     * then centres slot 2 on the bottom edge and slot 1 on the top edge.
     */
    private void drawBackdrop(int type) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        switch (type) {
            case 0: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                break;
            }
            case 1: {
                screenGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.drawImage(images[2], 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
                screenGraphics.drawImage(images[1], 88, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Five points cut one pixel off the bottom-right corner. fillPolygon takes an ARGB colour, so
     * the panel blends with what is behind it.
     */
    void drawTranslucentPanel(int x, int y, int width, int height) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        int[] xs = new int[]{x, x + width, x + width, x + width - 1, x};
        int[] ys = new int[]{y, y, y + height + 1, y + height, y + height};
        screenDirect.fillPolygon(xs, 0, ys, 0, 5, 1627389951);
    }

    /**
     * Picks the item list from the state, draws a panel behind it, and highlights the selected
     * item in a second colour. y is where the first item's text begins.
     */
    private void drawMenu(int y, int selected, int color) {
        String text = "";
        int panelHeight = 0;
        int lineStart = 0;
        switch (state) {
            case 2: {
                boolean levelsHidden = levelUnlocked[0] == 0;
                boolean continueHidden = levelUnlocked[7] > 0 || levelUnlocked[0] == 0;
                // The panel is one line taller than the visible item count. Both items hidden
                // leaves 5 items and a 6-line panel; one hidden gives 7 lines; none hidden gives
                // 8.
                if (continueHidden && levelsHidden) {
                    panelHeight = 6 * lineHeight;
                } else if (continueHidden || levelsHidden) {
                    panelHeight = 7 * lineHeight;
                } else {
                    panelHeight = 8 * lineHeight;
                }
                this.drawTranslucentPanel(40, 80 - (lineHeight >> 1), 96, panelHeight);
                // Adding the count maps -1 to the last item; in range values are unchanged.
                int highlighted = (selected + 7) % 7;
                for (int i = 0; i < 7; ++i) {
                    // Hidden items do not advance y, so the visible ones stay contiguous. This
                    // matches how updateGame skips them during navigation.
                    if (i == 0 && continueHidden || i == 2 && levelsHidden) continue;
                    text = this.mainMenuItems[i];
                    if (i == highlighted) {
                        PrinceCanvas.drawText(text, -1, y, 16770143, 0);
                    } else {
                        PrinceCanvas.drawText(text, -1, y, color, 0);
                    }
                    y += lineHeight;
                }
                break;
            }
            case 3: {
                panelHeight = 5 * lineHeight;
                this.drawTranslucentPanel(40, 80 - (lineHeight >> 1), 96, panelHeight);
                int highlighted = (selected + 4) % 4;
                for (int i = 0; i < 4; ++i) {
                    text = this.pauseMenuItems[i];
                    if (i == highlighted) {
                        PrinceCanvas.drawText(text, -1, y, 16770143, 0);
                    } else {
                        PrinceCanvas.drawText(text, -1, y, color, 0);
                    }
                    y += lineHeight;
                }
                break;
            }
            case 16: 
            case 17: {
                panelHeight = 5 * lineHeight;
                this.drawTranslucentPanel(40, 80 - (lineHeight >> 1), 96, panelHeight);
                int highlighted = (selected + 4) % 4;
                for (int i = 0; i < 4; ++i) {
                    text = this.optionItems[i];
                    if (i == 0) {
                        text = new StringBuffer().append(text).append(hintsOn != 0 ? "On" : "Off").toString();
                    } else if (i == 1) {
                        text = new StringBuffer().append(text).append(soundOn != 0 ? "On" : "Off").toString();
                    }
                    if (i == highlighted) {
                        PrinceCanvas.drawText(text, -1, y, 16770143, 0);
                    } else {
                        PrinceCanvas.drawText(text, -1, y, color, 0);
                    }
                    y += lineHeight;
                }
                break;
            }
            case 18: 
            case 19: {
                panelHeight = 10 * lineHeight;
                this.drawTranslucentPanel(40, 60 - (lineHeight >> 1), 96, panelHeight);
                int highlighted = (selected + 2) % 2;
                for (int i = 0; i < 2; ++i) {
                    text = this.helpItems[i];
                    if (i == 0) {
                        text = new StringBuffer().append(text).append("<").toString();
                        switch (platform) {
                            case 0: {
                                text = new StringBuffer().append(text).append("7650").toString();
                                break;
                            }
                            case 1: {
                                text = new StringBuffer().append(text).append("3650").toString();
                                break;
                            }
                            case 2: {
                                text = new StringBuffer().append(text).append("N-Gage").toString();
                                break;
                            }
                            case 3: {
                                text = new StringBuffer().append(text).append("6600").toString();
                                break;
                            }
                            case 4: {
                                text = new StringBuffer().append(text).append("3660").toString();
                                break;
                            }
                            default: {
                                text = new StringBuffer().append(text).append("7650").toString();
                            }
                        }
                        text = new StringBuffer().append(text).append(">").toString();
                        // The control description is drawn line by line below the type label.
                        int lineY = y + lineHeight;
                        lineStart = 0;
                        // Draws the current layout's description one '^' separated line at a time,
                        // centred, starting one line below the type label.
                        String controls = this.controlsTexts[platform];
                        while (true) {
                            int lineEnd = controls.indexOf('^', lineStart);
                            if (lineEnd == -1) {
                                lineEnd = controls.length();
                            }
                            PrinceCanvas.drawText(controls.substring(lineStart, lineEnd), -1, lineY, color, 0);
                            lineY += lineHeight;
                            lineStart = lineEnd + 1;
                            if (lineStart > controls.length()) break;
                        }
                    } else {
                        // Back sits 8 lines below the label so the control description fits
                        // between them.
                        y += 8 * lineHeight;
                    }
                    if (i == highlighted) {
                        PrinceCanvas.drawText(text, -1, y, 16770143, 0);
                        continue;
                    }
                    PrinceCanvas.drawText(text, -1, y, color, 0);
                }
            }
        }
    }

    /**
     * Lists only the leading run of finished levels, one per line from y, with currentLevel
     * highlighted. updateGame limits selection to the same run.
     */
    private void drawLevelList(int y) {
        int level;
        for (level = 0; level < levelUnlocked.length && levelUnlocked[level] != 0; ++level) {
            if (level == currentLevel) {
                PrinceCanvas.drawText(new StringBuffer().append("Level ").append(level + 1).toString(), -1, y + lineHeight * level, 16770143, 0);
                continue;
            }
            PrinceCanvas.drawText(new StringBuffer().append("Level ").append(level + 1).toString(), -1, y + lineHeight * level, 16711422, 0);
        }
    }

    /**
     * Labels sit on the bottom text line: the left one 3 px in, and the right one ending 2 px from
     * the right edge. null skips a side.
     */
    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            PrinceCanvas.drawText(left, 3, 208 - lineHeight, 16711422, 0);
        }
        if (right != null) {
            PrinceCanvas.drawText(right, 176 - font.stringWidth(right) - 2, 208 - lineHeight, 16711422, 0);
        }
    }

    /**
     * Types 0 and 1 show one part of miscImage by clipping to a small screen area and shifting the
     * image. Type 0 shows the image region starting at (100,24), 14 by 8, in the bottom-right
     * corner. Type 1 shows the region from (110,91), 18 by 22, at the top-left. Type 2 draws the
     * slot 0 image above the bottom edge when it is loaded.
     */
    private static void drawKeyIcon(int type) {
        switch (type) {
            case 0: {
                screenGraphics.setClip(161, 197, 14, 8);
                screenGraphics.clipRect(161, 197, 14, 8);
                screenGraphics.drawImage(miscImage, 61, 173, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                screenGraphics.setClip(3, 3, 18, 22);
                screenGraphics.clipRect(3, 3, 18, 22);
                screenGraphics.drawImage(miscImage, -107, -88, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                if (images[0] == null) break;
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                screenGraphics.drawImage(images[0], 88, 188, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws a 144 by 5 outline under the loading text, filled in proportion. Step 15 of 31 fills
     * 15*144/31 = 69 px.
     */
    private void drawProgressBar(int progress, int total) {
        screenGraphics.setClip(16, 150 + lineHeight * 2, 144, 5);
        screenGraphics.clipRect(16, 150 + lineHeight * 2, 144, 5);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(16, 150 + lineHeight * 2, 144, 5);
        if (progress > 0) {
            screenGraphics.fillRect(16, 150 + lineHeight * 2, progress * 144 / total, 5);
        }
    }

    // Draws one page of '^'-separated lines; a key press advances to the next page.
    void drawWrappedText(String text, int x, int y, int color) {
        String line;
        int lineEnd;
        int lineStart = 0;
        int pageLines = 10;
        // Lines scrolled past start above y 30 and are parsed but not drawn. With textScroll 10
        // and a 13 px font, the first line starts at 30 - 140 = -110.
        int lineY = 30 - textScroll * (lineHeight + 1);
        textFinished = false;
        // Window of 10 lines of lineHeight + 1 px each, starting at y 30.
        for (int lineIndex = 0; lineY < 30 + (lineHeight + 1) * pageLines; ++lineIndex) {
            lineEnd = text.indexOf('^', lineStart);
            if (lineEnd == -1) {
                lineEnd = text.length();
            }
            line = text.substring(lineStart, lineEnd);
            if (lineY >= 30) {
                // A shadow copy one pixel right and down goes first, in a fixed colour, then the
                // text itself is drawn centred on top.
                PrinceCanvas.drawText(line, (176 - font.stringWidth(line)) / 2 + 1, lineY + 1, 4473924, -1);
                PrinceCanvas.drawText(line, -1, lineY, color, -1);
            }
            lineY += lineHeight + 1;
            lineStart = lineEnd + 1;
            // Set only when the last line fits on the current page. The early return skips the
            // paging below, so the final page stays up until the state's update sees a key.
            if (lineStart > text.length()) {
                textFinished = true;
                return;
            }
        }
        // A key press moves forward 10 lines. The debounce and reset make one press turn exactly
        // one page.
        if (lastKey != -1) {
            textScroll += pageLines;
            PrinceCanvas.startKeyDebounce();
            PrinceCanvas.resetKeys();
        }
    }

    // Returns true once the requested line is past the end of the hint.
    static boolean drawHintLine(String text, int line) {
        int lineStart = 0;
        boolean finished = true;
        int current = 0;
        while (true) {
            int lineEnd = text.indexOf('^', lineStart);
            if (lineEnd == -1) {
                lineEnd = text.length();
            }
            if (current == line) {
                PrinceCanvas.drawText(text.substring(lineStart, lineEnd), -1, 208 - lineHeight - 1, 0xFFFFFF, 0);
                finished = false;
                break;
            }
            lineStart = lineEnd + 1;
            if (lineStart > text.length()) break;
            ++current;
        }
        return finished;
    }

    /**
     * Returns false and leaves the slot unchanged when the image cannot be created.
     */
    static boolean loadImageSlot(int slot, String path) {
        try {
            images[slot] = Image.createImage(path);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Step 1 creates Level, step 2 loads sounds, 3 hints, 4 sprites, 5-14 images, 15-22 level
     * tiles and 23-30 level scripts. Step 31 resets the counter and moves to the press-any-key
     * screen.
     */
    void loadAssetStep() {
        ++loadStep;
        switch (loadStep) {
            case 1: {
                // Must come first: loadSprites stores into Level.typeSprites, and loadLevelScripts
                // calls levelManager.load.
                levelManager = new Level();
                break;
            }
            case 2: {
                this.loadSounds();
                break;
            }
            case 3: {
                this.loadHintStrings();
                break;
            }
            case 4: {
                this.loadSprites();
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: {
                PrinceCanvas.loadImageStep();
                break;
            }
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                this.loadLevelTiles();
                break;
            }
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: {
                this.loadLevelScripts();
                break;
            }
            case 31: {
                loadStep = 0;
                PrinceCanvas.startKeyDebounce();
                PrinceCanvas.resetKeys();
                state = 15;
            }
        }
    }

    /**
     * Opens the record store, creating it if missing, so writeSaveData can later open it without
     * creating. Only a first record of exactly 50 bytes is applied; otherwise progress is cleared.
     * Any exception is ignored and in-memory defaults remain.
     */
    static void loadSaveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("POP2RECORD", true);
            if (recordStore.getNumRecords() > 0 && recordStore.getRecord(1, saveBuffer, 0) == 50) {
                int i;
                for (i = 0; i < 10; ++i) {
                    Player.flags[i] = saveBuffer[i];
                }
                for (i = 0; i < 8; ++i) {
                    levelUnlocked[i] = saveBuffer[i + 10];
                }
                soundOn = saveBuffer[20];
                hintsOn = saveBuffer[21];
                platform = saveBuffer[22];
                for (i = 0; i < 8; ++i) {
                    // Low byte unsigned plus a sign-extended high byte, so bytes 0x72, 0x01 give
                    // 114 + 256 = 370 and negative shorts keep their sign.
                    levelScores[i] = (short)((saveBuffer[i * 2 + 30] & 0xFF) + (saveBuffer[i * 2 + 31] << 8));
                }
            } else {
                PrinceCanvas.clearSaveData();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Resets Player.flags and level completion only. Scores, sound, hints and layout keep their
     * values.
     */
    static void clearSaveData() {
        int i;
        for (i = 0; i < 10; ++i) {
            Player.flags[i] = 0;
        }
        for (i = 0; i < 8; ++i) {
            levelUnlocked[i] = 0;
        }
    }

    /**
     * Opens the store without creating it, so it needs the store that loadSaveData made at
     * startup. It fills the 50-byte layout, then replaces record 1 or adds it when the store is
     * empty. Failures are ignored.
     */
    static void writeSaveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("POP2RECORD", false);
            for (int i = 0; i < 10; ++i) {
                saveBuffer[i] = Player.flags[i];
            }
            for (int i = 0; i < 8; ++i) {
                saveBuffer[i + 10] = levelUnlocked[i];
            }
            saveBuffer[20] = soundOn;
            saveBuffer[21] = hintsOn;
            saveBuffer[22] = platform;
            for (int i = 0; i < 8; ++i) {
                // Low byte first, then the high byte, matching the order loadSaveData reads.
                saveBuffer[i * 2 + 30] = (byte)levelScores[i];
                saveBuffer[i * 2 + 31] = (byte)(levelScores[i] >> 8);
            }
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveBuffer, 0, 50);
            } else {
                recordStore.addRecord(saveBuffer, 0, 50);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Big-endian unsigned 16-bit read. Bytes 0x01, 0xF4 give (1 << 8) + (-12) = 244, and adding
     * 256 for the negative low byte gives 500.
     */
    static final int readUnsignedShort(byte[] data, int offset) {
        int high = data[offset++];
        if (high < 0) {
            high += 256;
        }
        int value = (high << 8) + data[offset];
        if (data[offset] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Big-endian 32-bit read: bytes 0x00, 0x00, 0x01, 0x00 give 256. Each negative byte has 256
     * added back so it counts as unsigned.
     */
    static final int readInt32(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = (value << 8) + data[offset];
            if (data[offset] < 0) {
                value += 256;
            }
            ++offset;
        }
        return value;
    }

    /**
     * Little-endian read of length bytes, walking from the last byte down: 0x10, 0x00, 0x00, 0x00
     * gives 16.
     */
    static int readUnsignedValue(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; --i) {
            value = (value << 8) + data[i + offset];
            if (data[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }

    /**
     * Reads two bytes into intBuffer and decodes them big-endian. Returns -1 if the stream throws.
     */
    static int readStreamShort(InputStream inputStream) {
        try {
            for (int i = 0; i < 2; ++i) {
                PrinceCanvas.intBuffer[i] = (byte)inputStream.read();
            }
            return PrinceCanvas.readUnsignedShort(intBuffer, 0);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    static int readStreamByte(InputStream inputStream) {
        try {
            return inputStream.read();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Fills data[offset..offset+length) one read at a time and returns length, or -1 if the stream
     * throws.
     */
    static int readStreamBytes(InputStream inputStream, byte[] data, int offset, int length) {
        try {
            for (int i = 0; i < length; ++i) {
                data[offset + i] = (byte)inputStream.read();
            }
            return length;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Reads and discards count bytes one at a time.
     */
    static int skipStreamBytes(InputStream inputStream, int count) {
        try {
            for (int i = 0; i < count; ++i) {
                inputStream.read();
            }
        }
        catch (Exception exception) {
        }
        return -1;
    }

    /**
     * Reads a 2-byte string count and skips a table of 4 bytes per string. Each string then
     * follows as a 2-byte length and that many UTF-8 bytes. The hints array is created only on the
     * first call, so later calls refill it in place. Returns the bytes accounted for, or 0 on
     * failure.
     */
    int loadHintStrings() {
        try {
            int total = 0;
            InputStream inputStream = this.getClass().getResourceAsStream("/s.bin");
            int count = PrinceCanvas.readStreamShort(inputStream);
            PrinceCanvas.skipStreamBytes(inputStream, count * 4);
            total += 2 + count * 4;
            byte[] buffer = new byte[256];
            int length = 0;
            if (hints == null) {
                hints = new String[count];
            }
            for (int i = 0; i < count; ++i) {
                length = PrinceCanvas.readStreamShort(inputStream);
                PrinceCanvas.readStreamBytes(inputStream, buffer, 0, length);
                // Each string has to fit the 256-byte buffer.
                PrinceCanvas.hints[i] = new String(buffer, 0, length, "UTF-8");
                total += length;
            }
            inputStream.close();
            buffer = null;
            inputStream = null;
            return total;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Reads a 2-byte entry count and a table of big-endian 4-byte end offsets, then that many
     * entries. Each entry has a 10-byte header (tile set id, width, height, tile width, tile
     * height) and then its tile bytes. With ends 1610 and 3210, entry 0 is 1610 bytes and entry 1
     * is 1600. That leaves 1600 and 1590 tile bytes once the headers are removed.
     */
    int loadLevelTiles() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/p.bin");
            int count = PrinceCanvas.readStreamShort(inputStream);
            byte[] offsets = new byte[count * 4];
            PrinceCanvas.readStreamBytes(inputStream, offsets, 0, count * 4);
            int total = 2 + count * 4;
            for (int i = 0; i < count; ++i) {
                int previousEnd;
                int headerSize;
                if (i > 0) {
                    previousEnd = PrinceCanvas.readInt32(offsets, (i - 1) * 4);
                } else {
                    previousEnd = 0;
                }
                int size = PrinceCanvas.readInt32(offsets, i * 4) - previousEnd;
                int remaining = PrinceCanvas.readInt32(offsets, (count - 1) * 4) - size - previousEnd;
                tileSetId = PrinceCanvas.readStreamShort(inputStream);
                levelWidths[i] = PrinceCanvas.readStreamShort(inputStream);
                levelHeights[i] = PrinceCanvas.readStreamShort(inputStream);
                tileWidth = PrinceCanvas.readStreamShort(inputStream);
                tileHeight = PrinceCanvas.readStreamShort(inputStream);
                headerSize = 10;
                total += headerSize;
                levelTiles[i] = new byte[size -= headerSize];
                total += PrinceCanvas.readStreamBytes(inputStream, levelTiles[i], 0, size);
            }
            inputStream.close();
            offsets = null;
            inputStream = null;
            return total;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Uses the same end-offset table as the tile file. Each entry's size goes to levelManager.load
     * with currentLevel set to the entry index, so currentLevel is left at the last entry
     * afterwards.
     */
    int loadLevelScripts() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/c.bin");
            int count = PrinceCanvas.readStreamShort(inputStream);
            byte[] offsets = new byte[count * 4];
            PrinceCanvas.readStreamBytes(inputStream, offsets, 0, count * 4);
            int total = 2 + count * 4;
            for (int i = 0; i < count; ++i) {
                int previousEnd;
                currentLevel = i;
                if (i > 0) {
                    previousEnd = PrinceCanvas.readInt32(offsets, (i - 1) * 4);
                } else {
                    previousEnd = 0;
                }
                int size = PrinceCanvas.readInt32(offsets, i * 4) - previousEnd;
                total += levelManager.load(inputStream, size);
            }
            inputStream.close();
            offsets = null;
            inputStream = null;
            return total;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Reads a 2-byte sprite count. Each sprite is preceded by a 2-byte value that is read and
     * discarded, and Sprite.load consumes the rest of it.
     */
    int loadSprites() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/a.bin");
            int count = PrinceCanvas.readStreamShort(inputStream);
            int total = 2;
            Level.typeSprites = new Sprite[count];
            for (int i = 0; i < count; ++i) {
                PrinceCanvas.readStreamShort(inputStream);
                total += 2;
                Sprite sprite = new Sprite();
                Level.typeSprites[i] = sprite;
                total += sprite.load(inputStream);
            }
            inputStream.close();
            return total;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Maps load steps 5-14 to cases 0-9. Images already loaded are kept, so a second load pass
     * skips them. Step 5 creates the level buffer from whatever tileWidth and tileHeight hold
     * then, because loadLevelTiles only overwrites them from step 15 on. Failures are ignored.
     */
    static void loadImageStep() {
        try {
            switch (loadStep - 5) {
                case 0: {
                    // Screen size plus two tiles, rounded down to a multiple of the tile size (the
                    // mask works for power-of-two sizes). With 16 px tiles this gives 208 by 240,
                    // which is the 13 columns and 15 rows drawLevelView keeps.
                    bufferWidth = 176 + tileWidth * 2 & -tileWidth;
                    bufferHeight = 208 + tileHeight * 2 & -tileHeight;
                    levelBuffer = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = levelBuffer.getGraphics();
                    bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
                    break;
                }
                case 1: {
                    if (images[0] != null) break;
                    PrinceCanvas.loadImageSlot(0, "/story.png");
                    break;
                }
                case 2: {
                    if (miscImage != null) break;
                    miscImage = Image.createImage("/misc.png");
                    break;
                }
                case 3: {
                    if (princeImage != null) break;
                    princeImage = Image.createImage("/prince.png");
                    break;
                }
                case 4: {
                    if (sandmanImage != null) break;
                    sandmanImage = Image.createImage("/sandman.png");
                    break;
                }
                case 5: {
                    if (tileSets[0] != null) break;
                    tileSets[0] = Image.createImage("/level1_tile.png");
                    break;
                }
                case 6: {
                    if (tileSets[1] != null) break;
                    tileSets[1] = Image.createImage("/level2_tile.png");
                    break;
                }
                case 7: {
                    if (tileSets[2] != null) break;
                    tileSets[2] = Image.createImage("/level3_tile.png");
                    break;
                }
                case 8: {
                    if (fireImage != null) break;
                    fireImage = Image.createImage("/fire.png");
                    break;
                }
                case 9: {
                    if (waterImage != null) break;
                    waterImage = Image.createImage("/water.png");
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * The file starts with a 4-byte little-endian value one more than the sound count. A table of
     * 4*count + 4 bytes follows; its first 4 bytes are not used and the rest are little-endian end
     * offsets. The sound data comes last. A header value of 3 gives 2 sounds, with ends read from
     * table bytes 4-7 and 8-11.
     */
    void loadSounds() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/sound.bin");
            byte[] header = new byte[4];
            PrinceCanvas.readStreamBytes(inputStream, header, 0, 4);
            soundCount = PrinceCanvas.readUnsignedValue(header, 0, 4) - 1;
            byte[] offsets = new byte[4 * soundCount + 4];
            PrinceCanvas.readStreamBytes(inputStream, offsets, 0, 4 * soundCount + 4);
            int previousEnd = 0;
            sounds = new Sound[soundCount];
            for (int i = 0; i < soundCount; ++i) {
                int end = PrinceCanvas.readUnsignedValue(offsets, 4 * i + 4, 4);
                int size = end - previousEnd;
                byte[] data = new byte[size];
                PrinceCanvas.readStreamBytes(inputStream, data, 0, size);
                previousEnd = end;
                // Each sound is built from its bytes in the Nokia tone format.
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
            }
            inputStream.close();
            header = null;
            offsets = null;
            inputStream = null;
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns at once when sound is off or the index is past the loaded sounds, so nothing plays
     * if loading failed. Otherwise it stops every sound first, so only one plays at a time.
     */
    static void playSound(int index, int loops) {
        if (soundOn == 0 || index >= soundCount) {
            return;
        }
        PrinceCanvas.stopSounds();
        if (index < 0 || sounds == null || sounds[index] == null) {
            return;
        }
        try {
            sounds[index].play(loops);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Stops any playing sound. On lowGainDevice it also sets every sound's gain to 96. Exceptions
     * end the loop quietly.
     */
    static void stopSounds() {
        try {
            for (int i = 0; i < soundCount; ++i) {
                if (sounds[i].getState() == Sound.SOUND_PLAYING) {
                    sounds[i].stop();
                }
                if (!lowGainDevice) continue;
                sounds[i].setGain(96);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Works out the tile range the camera needs, draws only newly exposed rows or columns into the
     * ring buffer, and copies the visible area to the screen. With 16 px tiles, cameraX 20 gives
     * columns 1 to 13 (13 columns = 208 px) and cameraY 0 gives rows 0 to 14 (15 rows = 240 px),
     * which matches the buffer.
     */
    void drawLevelView(int cameraX, int cameraY) {
        int to;
        int from;
        Graphics graphics = bufferGraphics;
        int startCol = cameraX / tileWidth;
        int endCol = startCol + 176 / tileWidth + 1;
        int startRow = cameraY / tileHeight;
        int endRow = startRow + 208 / tileHeight + 1;
        // needsRedraw is set when a level starts, so the first frame fills the whole buffer.
        if (needsRedraw) {
            needsRedraw = false;
            this.drawTiles(graphics, startCol, startRow, endCol, endRow);
            this.viewStartCol = startCol;
            this.viewStartRow = startRow;
            this.viewEndCol = endCol;
            this.viewEndRow = endRow;
        }
        // Scrolling right from column range 0-12 to 1-13 draws only column 13, into the ring slot
        // column 0 used. A jump wider than the buffer would still draw only this strip.
        if (this.viewStartCol != startCol) {
            if (this.viewStartCol < startCol) {
                from = this.viewEndCol + 1;
                to = endCol;
            } else {
                from = startCol;
                to = this.viewStartCol - 1;
            }
            this.drawTiles(graphics, from, startRow, to, endRow);
            this.viewStartCol = startCol;
            this.viewEndCol = endCol;
        }
        // The vertical strip uses the column range already updated above, so a diagonal move
        // covers the corner too.
        if (this.viewStartRow != startRow) {
            if (this.viewStartRow < startRow) {
                from = this.viewEndRow + 1;
                to = endRow;
            } else {
                from = startRow;
                to = this.viewStartRow - 1;
            }
            this.drawTiles(graphics, startCol, from, endCol, to);
            this.viewStartRow = startRow;
            this.viewEndRow = endRow;
        }
        // The level buffer wraps around, so the screen is copied in up to four pieces.
        int srcX = cameraX % bufferWidth;
        int srcY = cameraY % bufferHeight;
        int wrapX = (cameraX + 176) % bufferWidth;
        int wrapY = (cameraY + 208) % bufferHeight;
        // cameraX 100 with a 208 px buffer gives srcX 100 and wrapX 276 % 208 = 68, which is below
        // srcX. The row is then copied as 108 px from x 100 plus 68 px from x 0, placed at screen
        // x 108.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.blitBuffer(srcX, srcY, 176, 208, 0, 0);
            } else {
                this.blitBuffer(srcX, srcY, 176, 208 - wrapY, 0, 0);
                this.blitBuffer(srcX, 0, 176, wrapY, 0, 208 - wrapY);
            }
        } else if (wrapY > srcY) {
            this.blitBuffer(srcX, srcY, 176 - wrapX, 208, 0, 0);
            this.blitBuffer(0, srcY, wrapX, 208, 176 - wrapX, 0);
        } else {
            this.blitBuffer(srcX, srcY, 176 - wrapX, 208 - wrapY, 0, 0);
            this.blitBuffer(srcX, 0, 176 - wrapX, wrapY, 0, 208 - wrapY);
            this.blitBuffer(0, srcY, wrapX, 208 - wrapY, 176 - wrapX, 0);
            this.blitBuffer(0, 0, wrapX, wrapY, 176 - wrapX, 208 - wrapY);
        }
    }

    /**
     * Draws cells fromCol..toCol by fromRow..toRow into their ring positions, one clipped tile at
     * a time. Cells outside the level, and cells whose first byte is 0xFF, are filled black.
     */
    void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
        int level = currentLevel;
        DirectGraphics directGraphics = bufferDirect;
        int y = fromRow * tileHeight % bufferHeight;
        for (int row = fromRow; row <= toRow; ++row) {
            int x = fromCol * tileWidth % bufferWidth;
            for (int col = fromCol; col <= toCol; ++col) {
                int offset = this.getTileOffset(col, row);
                graphics.setClip(x, y, tileWidth, tileHeight);
                graphics.clipRect(x, y, tileWidth, tileHeight);
                byte flags = offset >= 0 ? levelTiles[level][offset] : -1;
                if (flags != -1) {
                    // Bit 0 of the first byte is the ninth bit of the tile index. Flags 0x41 with
                    // second byte 0x05 give tile 261; in a 16-tile-wide sheet that is row 16,
                    // column 5, so the source is (80, 256). Bit 0x40 on its own then gives a
                    // horizontal flip.
                    int tile = (levelTiles[level][offset + 1] & 0xFF) + ((flags & 1) << 8);
                    int srcY = tile / this.tilesPerRow * tileHeight;
                    int srcX = tile % this.tilesPerRow * tileWidth;
                    if ((flags & 0xC0) == 0) {
                        graphics.drawImage(tileSets[tileSetIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Flag bits 0x40 and 0x80 select horizontal and vertical flipping.
                        this.tileGraphics.drawImage(tileSets[tileSetIndex], -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                        int transform = 0;
                        if ((flags & 0x40) != 0) {
                            if ((flags & 0x80) != 0) {
                                transform |= DirectGraphics.ROTATE_180;
                            } else {
                                transform |= DirectGraphics.FLIP_HORIZONTAL;
                            }
                        } else if ((flags & 0x80) != 0) {
                            transform |= DirectGraphics.FLIP_VERTICAL;
                        }
                        directGraphics.drawImage(this.tileImage, x, y, Graphics.TOP | Graphics.LEFT, transform);
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, tileWidth, tileHeight);
                }
                // x and y wrap back into the buffer, so a strip that crosses the buffer's edge
                // continues at its start.
                if ((x += tileWidth) < bufferWidth) continue;
                x -= bufferWidth;
            }
            if ((y += tileHeight) < bufferHeight) continue;
            y -= bufferHeight;
        }
    }

    /**
     * Byte offset of a cell's two bytes, or -1 outside the level. In a 40-wide level, column 3,
     * row 2 is (2*40 + 3)*2 = 166.
     */
    int getTileOffset(int col, int row) {
        int level = currentLevel;
        if (col < 0 || col >= levelWidths[level] || row < 0 || row >= levelHeights[level]) {
            return -1;
        }
        return (row * levelWidths[level] + col) * 2;
    }

    /**
     * Collision type taken from bits 1-5 of the cell's first byte. Outside the level, and for raw
     * type 1, it returns 3; raw type 2 returns 1; other types pass through. A first byte of 0x04
     * gives raw type 2 and returns 1.
     */
    static byte getTileType(int col, int row) {
        int level = currentLevel;
        if (col < 0 || col >= levelWidths[level] || row < 0 || row >= levelHeights[level]) {
            return 3;
        }
        int offset = (row * levelWidths[level] + col) * 2;
        byte type = (byte)((levelTiles[level][offset] & 0x3E) >> 1);
        if (type == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return type;
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so buffer point
     * (srcX,srcY) lands on (destX,destY).
     */
    void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        screenGraphics.setClip(destX, destY, width, height);
        screenGraphics.clipRect(destX, destY, width, height);
        screenGraphics.drawImage(levelBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Also resets idleTicks and lastKey, which restarts timed waits and clears the key that text
     * pages and hints check.
     */
    static void resetKeys() {
        idleTicks = 0;
        lastKey = -1;
        for (int i = 0; i < 8; ++i) {
            keyStates[i] = 0;
            pendingKeyStates[i] = 0;
        }
    }

    static void startKeyDebounce() {
        keyDebounce = true;
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Maps a key code to an action for the current layout and records it as a press. In FullCanvas
     * codes, -1 to -4 are the arrows, -5 the center key, -6 and -7 the soft keys and -11 the end
     * key, which sets running to 0. Digits arrive as character codes 48-57, with '*' as 42 and '#'
     * as 35.
     */
    protected void keyPressed(int keyCode) {
        if (inputBlocked) {
            return;
        }
        if (keyDebounce) {
            // The first press within 300 ms of startKeyDebounce is dropped; a press after that
            // clears the debounce.
            if (System.currentTimeMillis() - lastKeyTime > 300L) {
                keyDebounce = false;
                lastKeyTime = 0L;
            } else {
                return;
            }
        }
        int action = -1;
        switch (platform) {
            // Layouts 0, 3 and 4 share one mapping: arrows or digits 2/4/6/8 move, while the
            // center key, 0 and the odd digits strike in play and select elsewhere. Layout 1 moves
            // with '*' and '#' as up, and every digit strikes. In layout 2, '5' means up during
            // play and select elsewhere.
            case 0: 
            case 3: 
            case 4: {
                switch (keyCode) {
                    case -1: 
                    case 50: {
                        action = 0;
                        break;
                    }
                    case -6: {
                        action = 5;
                        break;
                    }
                    case -5: 
                    case 48: 
                    case 49: 
                    case 51: 
                    case 53: 
                    case 55: 
                    case 57: {
                        PrinceCanvas.lastKey = -1;
                        if (state == 0) {
                            action = 4;
                            break;
                        }
                        action = 6;
                        break;
                    }
                    case -2: 
                    case 56: {
                        action = 1;
                        break;
                    }
                    case -4: 
                    case 54: {
                        action = 3;
                        break;
                    }
                    case -3: 
                    case 52: {
                        action = 2;
                        break;
                    }
                    case -7: {
                        action = 6;
                        break;
                    }
                    case -11: {
                        running = 0;
                    }
                }
                break;
            }
            case 1: {
                switch (keyCode) {
                    case -1: 
                    case 35: 
                    case 42: {
                        action = 0;
                        break;
                    }
                    case -6: {
                        action = 5;
                        break;
                    }
                    case -5: 
                    case 48: 
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: {
                        PrinceCanvas.lastKey = -1;
                        if (state == 0) {
                            action = 4;
                            break;
                        }
                        action = 6;
                        break;
                    }
                    case -2: {
                        action = 1;
                        break;
                    }
                    case -4: {
                        action = 3;
                        break;
                    }
                    case -3: {
                        action = 2;
                        break;
                    }
                    case -7: {
                        action = 6;
                        break;
                    }
                    case -11: {
                        running = 0;
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode) {
                    case -5: 
                    case 48: 
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: {
                        PrinceCanvas.lastKey = -1;
                        if (state == 0) {
                            action = 4;
                            break;
                        }
                        action = 6;
                        break;
                    }
                    case -1: {
                        action = 0;
                        break;
                    }
                    case -6: {
                        action = 5;
                        break;
                    }
                    case 53: {
                        if (state == 0) {
                            action = 0;
                            break;
                        }
                        action = 6;
                        break;
                    }
                    case -2: {
                        action = 1;
                        break;
                    }
                    case -4: {
                        action = 3;
                        break;
                    }
                    case -3: {
                        action = 2;
                        break;
                    }
                    case -7: {
                        action = 6;
                        break;
                    }
                    case -11: {
                        running = 0;
                    }
                }
            }
        }
        if (action > -1) {
            // During play, pressing left or right again within 4 frames of the same press marks it
            // 3 (repeated tap) instead of a fresh press, and lastKey and idleTicks are left as
            // they were.
            if (state == 0 && lastKey == action && (lastKey == 2 || lastKey == 3) && idleTicks <= 4) {
                keyStates[action] = 3;
            } else {
                lastKey = (byte)action;
                idleTicks = 0;
                // When the slot still shows a release not yet aged, the press is queued so that
                // the release frame is not lost.
                if (keyStates[action] == -1) {
                    pendingKeyStates[action] = 1;
                } else {
                    keyStates[action] = 1;
                    pendingKeyStates[action] = 0;
                }
            }
        }
    }

    /**
     * Only movement and the in-play strike produce a release. Soft keys and select get none, and
     * updateKeyStates clears them after one frame instead.
     */
    protected void keyReleased(int keyCode) {
        if (inputBlocked) {
            return;
        }
        int action = -1;
        switch (platform) {
            case 0: 
            case 3: 
            case 4: {
                switch (keyCode) {
                    case -1: 
                    case 50: {
                        action = 0;
                        break;
                    }
                    case -5: 
                    case 48: 
                    case 49: 
                    case 51: 
                    case 53: 
                    case 55: 
                    case 57: {
                        if (state != 0) break;
                        action = 4;
                        break;
                    }
                    case -2: 
                    case 56: {
                        action = 1;
                        break;
                    }
                    case -4: 
                    case 54: {
                        action = 3;
                        break;
                    }
                    case -3: 
                    case 52: {
                        action = 2;
                    }
                }
                break;
            }
            case 1: {
                switch (keyCode) {
                    case -1: 
                    case 35: 
                    case 42: {
                        action = 0;
                        break;
                    }
                    case -5: 
                    case 48: 
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: {
                        if (state != 0) break;
                        action = 4;
                        break;
                    }
                    case -2: {
                        action = 1;
                        break;
                    }
                    case -4: {
                        action = 3;
                        break;
                    }
                    case -3: {
                        action = 2;
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode) {
                    case -1: {
                        action = 0;
                        break;
                    }
                    case -5: 
                    case 48: 
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: {
                        if (state == 0) {
                            action = 4;
                        }
                        break;
                    }
                    case 53: {
                        if (state == 0) {
                            action = 0;
                        }
                        break;
                    }
                    case -2: {
                        action = 1;
                        break;
                    }
                    case -4: {
                        action = 3;
                        break;
                    }
                    case -3: {
                        action = 2;
                    }
                }
                break;
            }
        }
        if (action > -1) {
            // A release that arrives before the press was aged to held is queued, so the press is
            // still seen for one frame.
            if (keyStates[action] == 1) {
                pendingKeyStates[action] = -1;
            } else {
                keyStates[action] = -1;
                pendingKeyStates[action] = 0;
            }
        }
    }

    /**
     * Hiding the canvas during play opens the pause menu. showNotify does nothing, so play resumes
     * only when Resume is chosen.
     */
    protected void hideNotify() {
        this.pauseGame();
    }

    protected void showNotify() {
    }
}
