/*
 * Runs a player-controlled actor as a per-update state machine. update takes the state the base
 * Actor settled on and picks a next state from key input, ground, wall and ceiling values, and
 * tile scans. It applies a changed state once with setState and then sets the shared offsets. The
 * ledge helpers write a target into stopX/stopY, which tryLeapAcross or update then moves the
 * player onto. onEvent handles contact, release, damage and checkpoint events from other actors.
 * Each hit costs a charge, and when none remain the death state respawns the player through
 * initialize. The static flags array holds upgrade levels shared by all instances.
 */
package pop2;

public class Player extends Actor {

    /**
     * State at the start of update; comparing it with state at the end decides whether setState
     * must be called.
     */
    int prevState;

    /**
     * Next state chosen during update; kept separate from super.state, which the base class holds.
     */
    int state;

    /**
     * Regenerates by one per update up to maxEnergy and is spent by rolling, healing and state 11.
     */
    int energy;

    int maxEnergy;

    /**
     * Upgrade levels shared by every Player: index 0 adds to maxCharges, index 5 raises maxEnergy,
     * and indices 1 to 4 each gate an ability in update.
     */
    static byte[] flags = new byte[10];

    /**
     * Set at the end of every update to 44 or -44 from facing, state and held keys.
     */
    static int offsetX;

    /**
     * Set to 34 or -34 at the end of every update; state 9 can also flip its sign.
     */
    static int offsetY;

    /**
     * While true, the idle state skips all input handling.
     */
    static boolean paused = false;

    /**
     * Cleared at the start of each update; state 11 ends when it is set.
     */
    static boolean hit = false;

    /**
     * Set when letting go from state 9, so the airborne states do not catch a ledge again through
     * tryReachLedge until the player lands.
     */
    boolean dropping = false;

    boolean respawnFacingLeft;

    /**
     * Counts calls to initialize; once it is above 3, the death state ends the level instead of
     * respawning.
     */
    int retries;

    /**
     * Counts down by one per update; set to 100 on respawn.
     */
    int cooldown;

    /**
     * Clears the per-life counters and flags; respawn point, charges and the static fields are
     * left as they are.
     */
    void resetState() {
        this.prevState = 0;
        this.state = 0;
        this.energy = 0;
        this.maxEnergy = 0;
        this.dropping = false;
        this.respawnFacingLeft = false;
        this.retries = 0;
        this.cooldown = 0;
    }

    /**
     * Starts a life at the current position, which becomes the respawn point, and refills charges
     * and energy from the upgrade levels. For example, flags[0] = 2 and flags[5] = 1 give
     * maxCharges 5 and maxEnergy 100.
     */
    void initialize() {
        Level.hudVisible = true;
        this.retries++;
        // ledgeLeft and ledgeRight hold the respawn X and Y position.
        this.ledgeLeft = this.posX;
        this.ledgeRight = this.posY;
        this.respawnFacingLeft = super.flags[0];
        this.maxCharges = 3 + flags[0];
        this.charges = this.maxCharges;
        this.maxEnergy = 60 + flags[5] * 40;
        this.energy = this.maxEnergy;
        offsetX = 44;
        offsetY = -34;
        // Any actor that was being pushed is let go.
        this.linked = null;
    }

    /**
     * Only adds a charge when below the maximum; at full it returns false and changes nothing.
     */
    boolean drinkPotion() {
        if (this.charges >= this.maxCharges)
            return false;
        setState(23, 1);
        PrinceCanvas.playSound(3, 1);
        PrinceCanvas.resetKeys();
        this.charges++;
        return true;
    }

    /**
     * Index 0 refills charges to the upgraded maximum. Seen items only act at index 6 or above,
     * refilling when not full; new items set their flag and always refill.
     */
    boolean takeItem(int flagIndex) {
        if (flagIndex == 0) {
            this.maxCharges = 3 + flags[0];
            this.charges = this.maxCharges;
            return true;
        }

        // A seen item below index 6, or any seen item while charges are full, is refused without
        // animation or sound.
        if (flags[flagIndex] > 0) {
            if (flagIndex < 6 || this.charges >= this.maxCharges) {
                return false;
            }
            this.charges = this.maxCharges;
        } else {

            if (flagIndex == 5) {
                // 100 equals 60 + 1 * 40, so initialize gives the same value once flags[5] is 1.
                this.maxEnergy = 100;
                this.energy = this.maxEnergy;
            } else if (flagIndex >= 6) {
                // Raises the cap for this life and records it in flags[0], capped at 4. For
                // example, the first such item with maxCharges 3 gives 4, and flags[0] goes from 0
                // to 1, so later lives also start at 4.
                this.maxCharges++;
                if (flags[0] < 4)
                    flags[0]++;
            }
            this.charges = this.maxCharges;
            flags[flagIndex] = 1;
        }
        setState(24, 1);
        PrinceCanvas.playSound(4, 1);
        PrinceCanvas.resetKeys();

        return true;
    }

    /**
     * Clamps at zero and returns what remains; callers test the result for zero or above zero.
     */
    int drainEnergy(int cost) {
        this.energy -= cost;
        if (this.energy < 0)
            this.energy = 0;
        return this.energy;
    }

    /**
     * Moves the linked actor at the player's speed and places the player flush against its near
     * side. If a wall value of 3 or more blocks the facing side, the link is released through
     * event 2 instead. Example with the facing flag set: linked hitBox[2] 10 and own hitBox[0] -6
     * give posX = linked.posX + (16 << 8), so the player's left edge meets the linked actor's
     * right edge.
     */
    void alignToTarget() {
        this.linked.velX = this.velX;
        if (super.flags[0]) {
            if (this.wallLeft < 3) {
                this.posX = this.linked.posX + (this.linked.getHitBox()[2] - getHitBox()[0] << 8);
                return;
            }
        } else if (this.wallRight < 3) {
            this.posX = this.linked.posX + (this.linked.getHitBox()[0] - getHitBox()[2] << 8);
            return;
        }

        onEvent(2, this.linked);
    }

    /**
     * Event 1 is contact, 2 is release, 3 is damage and 4 is a checkpoint at data's position.
     */
    void onEvent(int event, Actor data) {
        switch (event) {
            case 1:
                // resolveCollision runs only when a different actor is first linked, not on
                // repeated contact with the same one.
                if (this.linked == null || !this.linked.equals(data)) {
                    this.linked = data;
                    resolveCollision(this.linked);
                }
                // Precedence makes this flags[0] ^ (posX < data.posX), which is true when data
                // lies on the side the facing flag points to.
                if (super.flags[0] ^ this.posX < data.posX) {
                    // Attaching needs state 1, a positive args[0] on data, vertical distance under
                    // 1024 (4 pixels), and no wall of 3 or more on the facing side.
                    if (super.state == 1 && data.args[0] > 0 && Math.abs(this.posY - data.posY) < 1024 && (
                            !super.flags[0] || this.wallLeft < 3) && (super.flags[0] ||
                            this.wallRight < 3)) {
                        setState(4, 1);
                        alignToTarget();
                    }
                }
                break;
            case 2:
                if (this.linked != null && this.linked.equals(data)) {
                    this.linked.velX = 0;
                    this.linked = null;
                    // Leaving the push states 4, 12 and 13 returns to idle; any other state
                    // re-checks the floor instead.
                    if (super.state != 12 && super.state != 13 && super.state != 4) {
                        checkFloorY(1, true);
                        break;
                    }
                    setState(0, 1);
                }
                break;
            case 3:
                // A nonzero waitTimer is the grace period after a hit; states 17 and 19 also
                // ignore damage.
                if (this.waitTimer == 0 && super.state != 17 && super.state != 19) {
                    if (super.state == 4 || super.state == 13 || super.state == 12) {
                        this.linked.velX = 0;
                        this.linked = null;
                    }
                    PrinceCanvas.hurtCount++;
                    if (super.state == 9)
                        bounce();
                    // For example, 1 charge drops to 0, which skips the hurt branch and enters
                    // state 19.
                    this.charges--;
                    if (this.charges > 0) {
                        if (super.state != 16)
                            setState(17, 1);
                        // Damage from types 4 and 5 never turns the player; the companion turns
                        // the player only outside states 16, 22 and 3.
                        if (data.type != 4 && data.type != 5)
                            if (data.type == 6 && data.equals(Level.companion)) {
                                if (super.state != 16 && super.state != 22 && super.state != 3)
                                    setFacing((this.posX > data.posX));
                            } else {
                                setFacing((this.posX > data.posX));
                            }
                        // Gives 30 updates of immunity, during which draw makes the sprite blink.
                        this.waitTimer = 30;
                        PrinceCanvas.playSound(6, 1);
                        break;
                    }
                    setState(19, 1);

                    setAnimFlag(false);
                    PrinceCanvas.playSound(2, 1);
                }
                break;
            case 4:
                // Stores data's position rather than the player's, together with the current
                // facing.
                this.ledgeLeft = data.posX;
                this.ledgeRight = data.posY;
                this.respawnFacingLeft = super.flags[0];
                Level.snapshot(true);
                break;
        }
    }

    /**
     * Reacts to a wall value of exactly 4 on the facing side. It returns true even when the roll
     * upgrade or 26 energy is missing, so the caller stops its airborne checks for that update.
     * For example, energy 30 leaves 4 after a roll.
     */
    private boolean tryRoll() {
        if (((super.flags[0] && this.wallLeft == 4) || (!super.flags[0] && this.wallRight == 4))) {
            if (flags[3] > 0 && this.energy >= 26) {
                setFacing(!super.flags[0]);
                this.state = 21;
                drainEnergy(26);
            }
            return true;
        }
        return false;
    }

    /**
     * Probes a column 15 pixels beyond the leading edge. It scans from one body height above the
     * head down to the feet row, and the first solid tile strictly between the head row and the
     * feet row is the ledge. Any solid tile in the next column back toward the player cancels the
     * grab.
     */
    private boolean tryGrabLedge() {
        int startCol = ((this.posX >> 8) + (super.flags[0] ? this.hitBox[0] - 15 : this.hitBox[2] +
                15)) / PrinceCanvas.tileWidth;
        int adjacentCol = startCol + (super.flags[0] ? 1 : -1);
        int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / PrinceCanvas.tileHeight;
        int topRow = ((this.posY >> 8) + this.hitBox[1]) / PrinceCanvas.tileHeight;
        int searchTop = topRow - (bottomRow - topRow);
        for (int row = searchTop; row <= bottomRow; row++) {
            if (PrinceCanvas.getTileType(adjacentCol, row) == 3)
                return false;
            if (PrinceCanvas.getTileType(startCol, row) == 3) {
                if (row >= bottomRow || row < topRow)
                    return false;
                if (super.flags[0]) {
                    // Aims for the pixel just outside the tile on the player's side. If tileWidth
                    // is 16 and the facing flag is clear, column 5 gives (79) << 8.
                    this.stopX = (startCol + 1) * PrinceCanvas.tileWidth << 8;
                } else {
                    this.stopX = startCol * PrinceCanvas.tileWidth - 1 << 8;
                }
                // One pixel above the tile's top edge, so the player stands on it.
                this.stopY = row * PrinceCanvas.tileHeight - 1 << 8;
                return true;
            }
        }
        // With no tile ledge, a linked actor at the same height in front serves instead, aiming at
        // the top of its near side.
        if (this.linked != null) {
            byte[] targetBounds = this.linked.getHitBox();
            if (this.posY == this.linked.posY) {
                if (super.flags[0] && this.posX > this.linked.posX) {
                    this.stopX = this.linked.posX + (targetBounds[2] << 8);
                    this.stopY = this.linked.posY + (targetBounds[1] << 8);
                    return true;
                }
                if (!super.flags[0] && this.posX < this.linked.posX) {
                    this.stopX = this.linked.posX + (targetBounds[0] << 8);
                    this.stopY = this.linked.posY + (targetBounds[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }

    // Scans up to three columns on each of the two rows above the head for a free ledge edge.
    private boolean tryHangLedge() {
        int searchDirection = super.flags[0] ? -1 : 1;
        byte[] bounds = getHitBox();
        int anchorX = ((this.posX >> 8) + (super.flags[0] ? bounds[0] : bounds[2])) / PrinceCanvas.tileWidth;
        int anchorY = ((this.posY >> 8) + bounds[1]) / PrinceCanvas.tileHeight - 1;
        for (int rowOffset = 0; rowOffset < 2; rowOffset++) {
            int cx = anchorX;
            for (int i = 0; i < 3; i++) {
                if (PrinceCanvas.getTileType(cx, anchorY) == 3) {
                    // The ledge tile needs open space above it and on the player's side; a solid
                    // tile failing this ends the search on that row.
                    if (PrinceCanvas.getTileType(cx, anchorY - 1) != 3 && PrinceCanvas.getTileType(cx - searchDirection, anchorY) != 3) {
                        if (super.flags[0]) {
                            this.stopX = (cx + 1) * PrinceCanvas.tileWidth << 8;
                        } else {
                            this.stopX = cx * PrinceCanvas.tileWidth - 1 << 8;
                        }
                        this.stopY = anchorY * PrinceCanvas.tileHeight - 1 << 8;
                        return true;
                    }
                    break;
                }
                cx += searchDirection;
            }
            anchorY--;
        }
        return false;
    }

    /**
     * Uses a single probe 7 pixels ahead, 3 pixels below the top of the hitbox. The ledge tile
     * must have open tiles above it, beside it on the player's side, and diagonally above on that
     * side.
     */
    private boolean tryReachLedge() {
        int probeX = ((this.posX >> 8) + (super.flags[0] ? this.hitBox[0] - 7 : this.hitBox[2] + 7)) / PrinceCanvas.tileWidth;
        int probeY = ((this.posY >> 8) + this.hitBox[1] + 3) / PrinceCanvas.tileHeight;
        if (PrinceCanvas.getTileType(probeX, probeY) == 3) {
            if (PrinceCanvas.getTileType(probeX, probeY - 1) != 3 && PrinceCanvas.getTileType(probeX - (super.flags[0] ? -1 : 1),
                    probeY) != 3 && PrinceCanvas.getTileType(probeX - (super.flags[0] ? -1 : 1),
                    probeY - 1) != 3) {
                if (super.flags[0]) {
                    this.stopX = (probeX + 1) * PrinceCanvas.tileWidth << 8;
                } else {
                    this.stopX = probeX * PrinceCanvas.tileWidth - 1 << 8;
                }
                this.stopY = probeY * PrinceCanvas.tileHeight - 1 << 8;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tentatively moves to stopX/stopY in state 9 and checks the center column at foot level and
     * one row up. If either tile is solid, the old position and prevState are restored and it
     * returns false.
     */
    private boolean tryLeapAcross() {
        int oldX = this.posX;
        int oldY = this.posY;
        this.posX = this.stopX;
        this.posY = this.stopY;
        setState(9, 0);
        int playerCenterX = (this.posX >> 8) + (this.hitBox[0] + this.hitBox[2]) / 2;
        int feetY = ((this.posY >> 8) + this.hitBox[3]) / PrinceCanvas.tileHeight;
        int groundCheckX = playerCenterX / PrinceCanvas.tileWidth;
        if (PrinceCanvas.getTileType(groundCheckX, feetY) != 3 && PrinceCanvas.getTileType(groundCheckX,
                feetY - 1) != 3) {
            if (!super.flags[0]) {
                // Adds 512, which is 2 pixels, when the facing flag is clear.
                this.posX += 512;
            }
            this.state = 9;
            return true;
        }
        this.posX = oldX;
        this.posY = oldY;
        setState(this.prevState, 0);
        return false;
    }

    /**
     * Drops the player one hitbox height, switches to falling, and pushes away from the facing
     * side by half the width plus 4 pixels. For example, a width of 12 gives (6 + 4) << 8 = 2560.
     */
    private void bounce() {
        byte[] bounds = getHitBox();
        this.posY += (bounds[3] - bounds[1]) << 8;
        setState(16, 1);
        // Setting both fields keeps update's end-of-frame comparison from calling setState a
        // second time.
        this.prevState = this.state = 16;
        byte[] bounds2 = getHitBox();
        int nudge = (bounds2[2] - bounds2[0]) / 2 + 4 << 8;
        this.posX += super.flags[0] ? nudge :
                (-nudge);
        // If a floor is found right away, the player lands in idle instead of falling.
        if (checkFloorY(1, true)) {
            setState(0, 1);
            this.prevState = this.state = 0;
        } else {
            setAnimFlag(false);
        }
    }

    // True when there is room behind, against the facing direction, with no wall or drop in the way.
    private final boolean hasRoomBehind() {
        return ((super.flags[0] || this.wallLeft < 3 && scanLedge(true) <= 0) && (!super.flags[0] ||
                this.wallRight < 3 && scanLedge(false) <= 0));
    }

    /**
     * Healing needs flags[4] and a direction key in key state 3. With more than 12 energy it
     * enters state 8. Otherwise the key is lowered to 2 so it does not retry every update. On any
     * failure the state becomes 1.
     */
    private boolean tryHeal() {
        if (flags[4] > 0 && (PrinceCanvas.keyStates[2] == 3 || PrinceCanvas.keyStates[3] == 3)) {
            if (this.energy > 12) {
                this.state = 8;
                return true;
            }
            if (PrinceCanvas.keyStates[2] == 3) {
                PrinceCanvas.keyStates[2] = 2;
            } else {
                PrinceCanvas.keyStates[3] = 2;
            }
        }
        this.state = 1;
        return false;
    }

    public boolean update(int relX, int relY) {
        hit = false;
        // Does nothing and returns false while super.flags[3] is clear or frame is -1, so the
        // timers and energy stop too.
        if (!super.flags[3])
            return false;
        if (this.frame == -1) {
            return false;
        }
        super.update(relX, relY);


        if (this.energy < this.maxEnergy)
            this.energy++;
        if (this.waitTimer > 0)
            this.waitTimer--;
        if (this.cooldown > 0) {
            this.cooldown--;
        }

        // Both fields start from the base class's state, so each case only needs to assign state
        // when it wants a change.
        this.prevState = this.state = super.state;
        switch (this.prevState) {
            case 23:
                // The potion animation ends in idle; either way the case falls through into idle
                // input.
                if (this.animEnded)
                    this.state = 0;
                // continues with the idle input handling
            case 0:
                if (!paused) {
                    if (this.ground < 2) {
                        this.state = 16;
                    } else if (PrinceCanvas.keyStates[1] == 1 && this.ground == 3) {
                        if (scanLedge(false) == 2) {
                            if (!Level.collides(this.stopY >> 8, this.stopX >> 8, true)) {
                                setFacing(true);
                                this.posX = this.stopX;
                                this.posY = this.stopY;
                                this.state = 20;
                            }
                        } else if (scanLedge(true) == 2 &&
                                !Level.collides(this.stopY >> 8, this.stopX >> 8, false)) {
                            setFacing(false);
                            this.posX = this.stopX;
                            this.posY = this.stopY;
                            this.state = 20;
                        }
                    } else if (PrinceCanvas.keyStates[2] >= 1 || PrinceCanvas.keyStates[3] >= 1) {
                        // A held direction sets facing; tryHeal then picks state 8 or state 1.
                        setFacing((PrinceCanvas.keyStates[2] >= 1));
                        tryHeal();
                        break;
                    } else if (PrinceCanvas.keyStates[0] == 1) {
                        // Up tries a ledge grab first; the two advanceFrame calls skip the start
                        // of the climb animation. Then it tries a hang, and otherwise jumps.
                        if (tryGrabLedge()) {
                            this.posX = this.stopX;
                            this.posY = this.stopY;
                            this.state = 10;
                            this.prevState = 10;
                            setState(10, 1);
                            advanceFrame(true);
                            advanceFrame(true);
                            break;
                        }
                        if (tryHangLedge()) {
                            this.state = 2;
                            break;
                        }
                        this.state = 3;

                    } else if (flags[1] > 0 && PrinceCanvas.keyStates[4] == 1) {
                        this.state = 6;
                    }
                    break;
                }
                break;

            case 3:
            case 22:
                // States 3 and 22 become a fall when vertical speed is 0 or above 4608, which is
                // 18 pixels per update.
                if (this.velY == 0 || this.velY > 4608) {
                    setState(16, 1);
                    this.prevState = this.state = 16;
                    setAnimFlag(false);
                }
                // continues with the airborne handling
            case 16:
                if (tryReachLedge() && !this.dropping && tryLeapAcross())
                    break;
                if (PrinceCanvas.keyStates[0] == 1) {
                    if (tryRoll()) {
                        this.dropping = false;
                        break;
                    }
                    // State 11 needs ground value exactly 1 and flags[2], and is never entered
                    // from state 22.
                    if (super.state != 22 && this.ground == 1 && (flags[2] > 0)) {
                        this.dropping = false;
                        this.state = 11;
                        break;
                    }
                }
                if (this.velY >= 0 && this.ground >= 2) {
                    this.dropping = false;

                    // With a ceiling of 3 or more the player is shifted a full tile away from a
                    // blocking wall instead of landing.
                    if (this.ceiling >= 3) {
                        if (!super.flags[0] && this.wallLeft >= 3) {
                            this.posX += PrinceCanvas.tileWidth << 8;
                        } else if (super.flags[0] && this.wallRight >= 3) {
                            this.posX -= PrinceCanvas.tileWidth << 8;
                        }

                    } else {
                        this.state = 5;
                    }
                }
                break;

            case 1:
                if (this.ground < 2) {
                    this.state = 16;
                    break;
                }

                if (!tryHeal()) {
                    if (PrinceCanvas.keyStates[0] == 1) {
                        this.state = 3;
                    } else if ((PrinceCanvas.keyStates[2] < 1 && PrinceCanvas.keyStates[3] < 1) || super.flags[0] != (PrinceCanvas.keyStates[2] >= 1))
                        this.state = 0;
                }
                break;

            case 2:
                // Closes one sixteenth of the remaining gap each update; for example, 4096 away
                // gives velX 256.
                this.velX = (this.stopX - this.posX) / 16;
                // Parsed as (no reachable ledge and ceiling below 2 and still rising) or
                // tryLeapAcross(). A successful tryReachLedge overwrites stopX/stopY before
                // tryLeapAcross uses them.
                if (!tryReachLedge() && this.ceiling < 2 && this.velY < 0 || tryLeapAcross())
                    break;
                this.state = 16;
                break;

            case 4: {
                // With no direction held, up may grab a ledge, while down or key 4 releases the
                // link and steps back a quarter tile (1024 if tileWidth is 16).
                if (PrinceCanvas.keyStates[2] < 1 && PrinceCanvas.keyStates[3] < 1) {
                    if (PrinceCanvas.keyStates[4] < 1 && PrinceCanvas.keyStates[1] < 1) {
                        if (PrinceCanvas.keyStates[0] >= 1 && tryGrabLedge()) {
                            this.posX = this.stopX;
                            this.posY = this.stopY;
                            this.state = 10;
                            this.prevState = 10;
                            setState(10, 1);
                            advanceFrame(true);
                            advanceFrame(true);
                        }
                        break;
                    }
                    this.state = 0;
                    this.linked.velX = 0;
                    this.posX += super.flags[0] ? -(PrinceCanvas.tileWidth >> 2) << 8 : PrinceCanvas.tileWidth >> 2 << 8;
                    break;
                }
                boolean leftHeld = PrinceCanvas.keyStates[2] >= 1;
                // A direction toward the linked actor gives state 12; away gives state 13 only
                // when hasRoomBehind allows it.
                if (leftHeld && this.posX > this.linked.posX || !leftHeld && this.posX < this.linked.posX) {
                    this.state = 12;
                } else {
                    if (!hasRoomBehind())
                        break;
                    this.state = 13;
                }
                setState(this.state, 1);
                this.prevState = this.state;
                alignToTarget();
                break;
            }

            case 5:
                if (!this.animEnded)
                    break;
                this.state = 0;
                break;
            case 6:
                if (!this.animEnded)
                    break;
                this.state = 0;
                break;
            case 8:
                if (!this.animEnded)
                    break;
                this.state = 7;
                break;
            case 7:
                // Losing the floor drops the player half a hitbox height into a fall.
                if (this.ground < 2) {
                    this.state = 16;
                    byte[] bounds = getHitBox();
                    this.posY += (bounds[3] - bounds[1]) / 2 << 8;
                } else {

                    // Costs 6 energy per update and continues while energy remains and a direction
                    // key stays in state 3.
                    if (drainEnergy(6) > 0 && (PrinceCanvas.keyStates[2] == 3 || PrinceCanvas.keyStates[3] == 3))
                        break;
                    if (PrinceCanvas.keyStates[2] < 1 && PrinceCanvas.keyStates[3] < 1) {
                        this.state = 0;
                    } else setFacing((PrinceCanvas.keyStates[2] >= 1));
                    this.state = 0;
                }

                break;

            case 9:
                // Up climbs, down lets go through bounce, and key 4 flips the sign of offsetY.
                if (PrinceCanvas.keyStates[0] == 1) {
                    this.state = 10;
                } else if (PrinceCanvas.keyStates[1] == 1) {
                    this.dropping = true;
                    bounce();
                } else if (PrinceCanvas.keyStates[4] == 1) {
                    offsetY = -offsetY;
                }
                break;
            case 10:
                if (this.animIndex >= this.sprite.animLength[super.state] - 1) {
                    // At the last frame the player moves 2 pixels toward the facing side.
                    this.posX += (super.flags[0]) ? -512 : 512;
                    this.state = 0;
                }
                break;
            case 11:
                // Ends when energy runs out, up drops below 2, ground value is not 1, a wall of 2
                // or more is on either side, or hit is set.
                if (drainEnergy(6) == 0 || (PrinceCanvas.keyStates[0] < 2 || this.ground != 1 || this.wallLeft >= 2 || this.wallRight >= 2) || hit) {
                    this.state = 16;
                    break;
                }
                break;
            case 12:
            case 13:
                alignToTarget();

                // Pushing or pulling stops when movement stalls, the matching direction key is
                // released, or while pulling there is no room behind.
                if (this.linked != null && (this.velX == 0 || (super.state == 12 && ((super.flags[0] && PrinceCanvas.keyStates[2] <= 0) || (!super.flags[0] && PrinceCanvas.keyStates[3] <= 0))) || (super.state == 13 && ((!super.flags[0] && PrinceCanvas.keyStates[2] <= 0) || (super.flags[0] && PrinceCanvas.keyStates[3] <= 0) || !hasRoomBehind())))) {

                    this.state = 4;
                    this.linked.velX = 0;
                }
                break;
            case 14:
                if (!this.animEnded)
                    break;
                // Falls through into state 15, which waits for its own animation end.
                this.velX = 0;
                this.state = 15;
                PrinceCanvas.playSound(0, 1);
            case 15:
                if (!this.animEnded)
                    break;
                break;
            case 17:
            case 24:
                if (!this.animEnded)
                    break;
                this.state = 0;
                break;
            case 19:
                if (!this.animEnded)
                    break;
                // Respawn waits for the animation to finish and vertical movement to stop.
                if (this.velY != 0)
                    break;
                // initialize increments retries, so the fourth death after the first start ends
                // the level.
                if (this.retries > 3) {
                    PrinceSOT.canvas.completeLevel(false);
                    break;
                }

                Level.snapshot(false);
                this.posX = this.ledgeLeft;
                this.posY = this.ledgeRight;

                setFacing(this.respawnFacingLeft);

                // initialize refills charges and energy and stores this restored position again as
                // the respawn point.
                initialize();
                this.cooldown = 100;
                checkFloorY(1, true);
                Level.updateCamera(true);
                setState(23, 1);
                break;
            case 20:
                if (this.animIndex < this.sprite.animLength[super.state] - 1)
                    break;
                if (tryLeapAcross())
                    break;
                bounce();
                break;
            case 21:
                if (!this.animEnded)
                    break;
                // A roll that used the last energy ends in a fall; otherwise it ends in state 22.
                this.state = (this.energy == 0) ? 16 : 22;
                break;
        }

        if (this.prevState != this.state) {
            // A changed state is applied once here; entering a fall also drops 1 pixel and halves
            // horizontal speed.
            setState(this.state, 1);
            if (this.state == 6) {
                PrinceCanvas.playSound(10, 1);
            } else if (this.state == 16) {
                this.posY += 256;
                this.velX /= 2;
                setAnimFlag(false);
            } else if (this.state == 0) {
                setAnimFlag(true);
            } else if (this.state == 9 || this.state == 2 || this.state == 3) {
                setAnimFlag(false);
            }
        }
        // The state-based offsets are set first; held keys below then override one axis.
        if (this.state == 20 || this.state == 16) {
            offsetY = 34;
        } else if (this.state == 9 && this.prevState == 16) {
            offsetY = -34;
        } else if (this.state != 9) {
            if (super.flags[0]) {
                offsetX = -44;
            } else {
                offsetX = 44;
            }
            offsetY = -34;
        }
        if (PrinceCanvas.keyStates[1] >= 1) {
            offsetY = 34;
        } else if (PrinceCanvas.keyStates[2] >= 1) {
            offsetX = -44;
        } else if (PrinceCanvas.keyStates[3] >= 1) {
            offsetX = 44;
        }
        return true;
    }

    public void draw(int cameraX, int cameraY) {
        // On odd waitTimer values, while hintIndex is negative, only the animation advances and
        // nothing is drawn, which makes the sprite blink.
        if (this.waitTimer % 2 == 1 && PrinceCanvas.hintIndex < 0) {
            advanceFrame(false);
        } else {
            super.draw(cameraX, cameraY);
        }
    }

}
