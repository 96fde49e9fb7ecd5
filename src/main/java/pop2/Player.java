package pop2;

public class Player extends Actor {

    int prevState;

    int state;

    int energy;

    int maxEnergy;

    static byte[] flags = new byte[10];

    static int offsetX;

    static int offsetY;

    static boolean paused = false;

    static boolean hit = false;

    boolean dropping = false;

    boolean facingRight;

    int retries;

    int cooldown;

    void resetState() {
        this.prevState = 0;
        this.state = 0;
        this.energy = 0;
        this.maxEnergy = 0;
        this.dropping = false;
        this.facingRight = false;
        this.retries = 0;
        this.cooldown = 0;
    }

    void initialize() {
        Level.hudVisible = true;
        this.retries++;
        this.startX = this.posX;
        this.startY = this.posY;
        this.facingRight = this.facing[0];
        this.maxCharges = 3 + flags[0] * 1;
        this.charges = this.maxCharges;
        this.maxEnergy = 60 + flags[5] * 40;
        this.energy = this.maxEnergy;
        offsetX = 44;
        offsetY = -34;
        this.target = null;
    }

    boolean advanceStep() {
        if (this.charges >= this.maxCharges)
            return false;
        setState(23, 1);
        GameCanvas.playSound(3, 1);
        GameCanvas.resetKeys();
        this.charges++;
        return true;
    }

    boolean startAction(int flagIndex) {
        if (flagIndex == 0) {
            this.maxCharges = 3 + flags[0];
            this.charges = this.maxCharges;
            return true;
        }

        int i = flagIndex;
        if (flags[i] > 0) {
            if (i < 6 || this.charges >= this.maxCharges) {
                return false;
            }
            this.charges = this.maxCharges;
        } else {

            if (i == 5) {
                this.maxEnergy = 100;
                this.energy = this.maxEnergy;
            } else if (i >= 6) {
                this.maxCharges++;
                if (flags[0] < 4)
                    flags[0]++;
            }
            this.charges = this.maxCharges;
            flags[i] = 1;
        }
        setState(24, 1);
        GameCanvas.playSound(4, 1);
        GameCanvas.resetKeys();

        return true;
    }

    int drainEnergy(int cost) {
        this.energy -= cost;
        if (this.energy < 0)
            this.energy = 0;
        return this.energy;
    }

    void alignToTarget() {
        this.target.speed = this.speed;
        if (this.facing[0]) {
            if (this.frontSpace < 3) {
                this.posX = this.target.posX + (this.target.getBounds()[2] - getBounds()[0] << 8);
                return;
            }
        } else if (this.backSpace < 3) {
            this.posX = this.target.posX + (this.target.getBounds()[0] - getBounds()[2] << 8);
            return;
        }

        onEvent(2, this.target);
    }

    void onEvent(int event, Actor data) {
        switch (event) {
            case 1:
                if (this.target == null || !this.target.equals(data)) {
                    this.target = data;
                    setTarget(this.target);
                }
                if (this.facing[0] ^ this.posX < data.posX) {
                    if (this.animation == 1 && data.health[0] > 0 && Math.abs(this.posY - data.posY) < 1024 && (
                            !this.facing[0] || this.frontSpace < 3) && (this.facing[0] ||
                            this.backSpace < 3)) {
                        setState(4, 1);
                        alignToTarget();
                    }
                }
                break;
            case 2:
                if (this.target != null && this.target.equals(data)) {
                    this.target.speed = 0;
                    this.target = null;
                    if (this.animation != 12 && this.animation != 13 && this.animation != 4) {
                        tryMove(1, true);
                        break;
                    }
                    setState(0, 1);
                }
                break;
            case 3:
                if (this.flashTimer == 0 && this.animation != 17 && this.animation != 19) {
                    if (this.animation == 4 || this.animation == 13 || this.animation == 12) {
                        this.target.speed = 0;
                        this.target = null;
                    }
                    GameCanvas.hurtCount++;
                    if (this.animation == 9)
                        bounce();
                    this.charges--;
                    if (this.charges > 0) {
                        if (this.animation != 16)
                            setState(17, 1);
                        if (data.kind != 4 && data.kind != 5)
                            if (data.kind == 6 && data.equals(Level.heroSprite)) {
                                if (this.animation != 16 && this.animation != 22 && this.animation != 3)
                                    turn((this.posX > data.posX));
                            } else {
                                turn((this.posX > data.posX));
                            }
                        this.flashTimer = 30;
                        GameCanvas.playSound(6, 1);
                        break;
                    }
                    setState(19, 1);

                    resetFrame(false);
                    GameCanvas.playSound(2, 1);
                }
                break;
            case 4:
                this.startX = data.posX;
                this.startY = data.posY;
                this.facingRight = this.facing[0];
                Level.snapshot(true);
                break;
        }
    }

    private boolean tryRoll() {
        if (((this.facing[0] && this.frontSpace == 4) || (!this.facing[0] && this.backSpace == 4))) {
            if (flags[3] > 0 && this.energy >= 26) {
                turn(!this.facing[0]);
                this.state = 21;
                drainEnergy(26);
            }
            return true;
        }
        return false;
    }

    private boolean tryGrabLedge() {
        int startCol = ((this.posX >> 8) + (this.facing[0] ? this.hitBox[0] - 15 : this.hitBox[2] +
                15)) / GameCanvas.tileWidth;
        int adjacentCol = startCol + (this.facing[0] ? 1 : -1);
        int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / GameCanvas.tileHeight;
        int topRow = ((this.posY >> 8) + this.hitBox[1]) / GameCanvas.tileHeight;
        int searchTop = topRow - (bottomRow - topRow);
        for (int row = searchTop; row <= bottomRow; row++) {
            if (GameCanvas.getTileType(adjacentCol, row) == 3)
                return false;
            if (GameCanvas.getTileType(startCol, row) == 3) {
                if (row >= bottomRow || row < topRow)
                    return false;
                if (this.facing[0]) {
                    this.targetX = (startCol + 1) * GameCanvas.tileWidth << 8;
                } else {
                    this.targetX = startCol * GameCanvas.tileWidth - 1 << 8;
                }
                this.targetY = row * GameCanvas.tileHeight - 1 << 8;
                return true;
            }
        }
        if (this.target != null) {
            byte[] targetBounds = this.target.getBounds();
            if (this.posY == this.target.posY) {
                if (this.facing[0] && this.posX > this.target.posX) {
                    this.targetX = this.target.posX + (targetBounds[2] << 8);
                    this.targetY = this.target.posY + (targetBounds[1] << 8);
                    return true;
                }
                if (!this.facing[0] && this.posX < this.target.posX) {
                    this.targetX = this.target.posX + (targetBounds[0] << 8);
                    this.targetY = this.target.posY + (targetBounds[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }

    // Scans up to three columns on each of the two rows above the head for a free ledge edge.
    private boolean tryHangLedge() {
        int searchDirection = this.facing[0] ? -1 : 1;
        byte[] bounds = getBounds();
        int anchorX = ((this.posX >> 8) + (this.facing[0] ? bounds[0] : bounds[2])) / GameCanvas.tileWidth;
        int anchorY = ((this.posY >> 8) + bounds[1]) / GameCanvas.tileHeight - 1;
        for (int rowOffset = 0; rowOffset < 2; rowOffset++) {
            int cx = anchorX;
            for (int i = 0; i < 3; i++) {
                if (GameCanvas.getTileType(cx, anchorY) == 3) {
                    if (GameCanvas.getTileType(cx, anchorY - 1) != 3 && GameCanvas.getTileType(cx - searchDirection, anchorY) != 3) {
                        if (this.facing[0]) {
                            this.targetX = (cx + 1) * GameCanvas.tileWidth << 8;
                        } else {
                            this.targetX = cx * GameCanvas.tileWidth - 1 << 8;
                        }
                        this.targetY = anchorY * GameCanvas.tileHeight - 1 << 8;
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

    private boolean tryReachLedge() {
        int probeX = ((this.posX >> 8) + (this.facing[0] ? this.hitBox[0] - 7 : this.hitBox[2] + 7)) / GameCanvas.tileWidth;
        int probeY = ((this.posY >> 8) + this.hitBox[1] + 3) / GameCanvas.tileHeight;
        if (GameCanvas.getTileType(probeX, probeY) == 3) {
            if (GameCanvas.getTileType(probeX, probeY - 1) != 3 && GameCanvas.getTileType(probeX - (this.facing[0] ? -1 : 1),
                    probeY) != 3 && GameCanvas.getTileType(probeX - (this.facing[0] ? -1 : 1),
                    probeY - 1) != 3) {
                if (this.facing[0]) {
                    this.targetX = (probeX + 1) * GameCanvas.tileWidth << 8;
                } else {
                    this.targetX = probeX * GameCanvas.tileWidth + 1 << 8;
                }
                this.targetY = probeY * GameCanvas.tileHeight - 1 << 8;
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean tryLeapAcross() {
        int oldX = this.posX;
        int oldY = this.posY;
        this.posX = this.targetX;
        this.posY = this.targetY;
        setState(9, 0);
        int playerCenterX = (this.posX >> 8) + (this.hitBox[0] + this.hitBox[2]) / 2;
        int feetY = ((this.posY >> 8) + this.hitBox[3]) / GameCanvas.tileHeight;
        int groundCheckX = playerCenterX / GameCanvas.tileWidth;
        if (GameCanvas.getTileType(groundCheckX, feetY) != 3 && GameCanvas.getTileType(groundCheckX,
                feetY - 1) != 3) {
            if (!this.facing[0]) {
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

    private void bounce() {
        byte[] bounds = getBounds();
        this.posY += (bounds[3] - bounds[1]) << 8;
        setState(16, 1);
        this.prevState = this.state = 16;
        byte[] bounds2 = getBounds();
        int nudge = (bounds2[2] - bounds2[0]) / 2 + 4 << 8;
        this.posX += this.facing[0] ? nudge :
                (-nudge);
        if (tryMove(1, true)) {
            setState(0, 1);
            this.prevState = this.state = 0;
        } else {
            resetFrame(false);
        }
    }

    // True when there is room ahead in the facing direction and nothing blocks the way.
    private final boolean isBlocked() {
        return ((this.facing[0] || this.frontSpace < 3 && checkAhead(true) <= 0) && (!this.facing[0] ||
                this.backSpace < 3 && checkAhead(false) <= 0));
    }

    private boolean tryHeal() {
        if (flags[4] > 0 && (GameCanvas.keyStates[2] == 3 || GameCanvas.keyStates[3] == 3)) {
            if (this.energy > 12) {
                this.state = 8;
                return true;
            }
            if (GameCanvas.keyStates[2] == 3) {
                GameCanvas.keyStates[2] = 2;
            } else {
                GameCanvas.keyStates[3] = 2;
            }
        }
        this.state = 1;
        return false;
    }

    public boolean update(int tickFraction, int tickCount) {
        hit = false;
        if (!this.facing[3])
            return false;
        if (this.slot == -1) {
            return false;
        }
        super.update(tickFraction, tickCount);


        if (this.energy < this.maxEnergy)
            this.energy++;
        if (this.flashTimer > 0)
            this.flashTimer--;
        if (this.cooldown > 0) {
            this.cooldown--;
        }

        this.prevState = this.state = this.animation;
        switch (this.prevState) {
            case 23:
                if (this.animDone)
                    this.state = 0;
                // continues with the idle input handling
            case 0:
                if (!paused) {
                    if (this.ground < 2) {
                        this.state = 16;
                    } else if (GameCanvas.keyStates[1] == 1 && this.ground == 3) {
                        if (checkAhead(false) == 2) {
                            if (!Level.collides(this.targetY >> 8, this.targetX >> 8, true)) {
                                turn(true);
                                this.posX = this.targetX;
                                this.posY = this.targetY;
                                this.state = 20;
                            }
                        } else if (checkAhead(true) == 2 &&
                                !Level.collides(this.targetY >> 8, this.targetX >> 8, false)) {
                            turn(false);
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                            this.state = 20;
                        }
                    } else if (GameCanvas.keyStates[2] >= 1 || GameCanvas.keyStates[3] >= 1) {
                        turn((GameCanvas.keyStates[2] >= 1));
                        tryHeal();
                        break;
                    } else if (GameCanvas.keyStates[0] == 1) {
                        if (tryGrabLedge()) {
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                            this.state = 10;
                            this.prevState = 10;
                            setState(10, 1);
                            refreshSprite(true);
                            refreshSprite(true);
                            break;
                        }
                        if (tryHangLedge()) {
                            this.state = 2;
                            break;
                        }
                        this.state = 3;

                    } else if (flags[1] > 0 && GameCanvas.keyStates[4] == 1) {
                        this.state = 6;
                    }
                    break;
                }
                break;

            case 3:
            case 22:
                if (this.verticalSpeed == 0 || this.verticalSpeed > 4608) {
                    setState(16, 1);
                    this.prevState = this.state = 16;
                    resetFrame(false);
                }
                // continues with the airborne handling
            case 16:
                if (tryReachLedge() && !this.dropping && tryLeapAcross())
                    break;
                if (GameCanvas.keyStates[0] == 1) {
                    if (tryRoll()) {
                        this.dropping = false;
                        break;
                    }
                    if (this.animation != 22 && this.ground == 1 && (flags[2] > 0)) {
                        this.dropping = false;
                        this.state = 11;
                        break;
                    }
                }
                if (this.verticalSpeed >= 0 && this.ground >= 2) {
                    this.dropping = false;

                    if (this.stepHeight >= 3) {
                        if (!this.facing[0] && this.frontSpace >= 3) {
                            this.posX += GameCanvas.tileWidth << 8;
                        } else if (this.facing[0] && this.backSpace >= 3) {
                            this.posX -= GameCanvas.tileWidth << 8;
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
                    if (GameCanvas.keyStates[0] == 1) {
                        this.state = 3;
                    } else if ((GameCanvas.keyStates[2] < 1 && GameCanvas.keyStates[3] < 1) || this.facing[0] != (GameCanvas.keyStates[2] >= 1))
                        this.state = 0;
                }
                break;

            case 2:
                this.speed = (this.targetX - this.posX) / 16;
                if (!tryReachLedge() && this.stepHeight < 2 && this.verticalSpeed < 0 || tryLeapAcross())
                    break;
                this.state = 16;
                break;

            case 4: {
                if (GameCanvas.keyStates[2] < 1 && GameCanvas.keyStates[3] < 1) {
                    if (GameCanvas.keyStates[4] < 1 && GameCanvas.keyStates[1] < 1) {
                        if (GameCanvas.keyStates[0] >= 1 && tryGrabLedge()) {
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                            this.state = 10;
                            this.prevState = 10;
                            setState(10, 1);
                            refreshSprite(true);
                            refreshSprite(true);
                        }
                        break;
                    }
                    this.state = 0;
                    this.target.speed = 0;
                    this.posX += this.facing[0] ? -(GameCanvas.tileWidth >> 2) << 8 : GameCanvas.tileWidth >> 2 << 8;
                    break;
                }
                boolean leftHeld = GameCanvas.keyStates[2] >= 1;
                if (leftHeld && this.posX > this.target.posX || !leftHeld && this.posX < this.target.posX) {
                    this.state = 12;
                } else {
                    if (!isBlocked())
                        break;
                    this.state = 13;
                }
                setState(this.state, 1);
                this.prevState = this.state;
                alignToTarget();
                break;
            }

            case 5:
                if (!this.animDone)
                    break;
                this.state = 0;
                break;
            case 6:
                if (!this.animDone)
                    break;
                this.state = 0;
                break;
            case 8:
                if (!this.animDone)
                    break;
                this.state = 7;
                break;
            case 7:
                if (this.ground < 2) {
                    this.state = 16;
                    byte[] bounds = getBounds();
                    this.posY += (bounds[3] - bounds[1]) / 2 << 8;
                } else {

                    if (drainEnergy(6) > 0 && (GameCanvas.keyStates[2] == 3 || GameCanvas.keyStates[3] == 3))
                        break;
                    if (GameCanvas.keyStates[2] < 1 && GameCanvas.keyStates[3] < 1) {
                        this.state = 0;
                    } else turn((GameCanvas.keyStates[2] >= 1));
                    this.state = 0;
                }

                break;

            case 9:
                if (GameCanvas.keyStates[0] == 1) {
                    this.state = 10;
                } else if (GameCanvas.keyStates[1] == 1) {
                    this.dropping = true;
                    bounce();
                } else if (GameCanvas.keyStates[4] == 1) {
                    offsetY = -offsetY;
                }
                break;
            case 10:
                if (this.frame >= Animations.frameCounts[this.animation] - 1) {
                    this.posX += (this.facing[0]) ? -512 : 512;
                    this.state = 0;
                }
                break;
            case 11:
                if (drainEnergy(6) == 0 || (GameCanvas.keyStates[0] < 2 || this.ground != 1 || this.frontSpace >= 2 || this.backSpace >= 2) || hit) {
                    this.state = 16;
                    break;
                }
                break;
            case 12:
            case 13:
                alignToTarget();

                if (this.target != null && (this.speed == 0 || (this.animation == 12 && ((this.facing[0] && GameCanvas.keyStates[2] <= 0) || (!this.facing[0] && GameCanvas.keyStates[3] <= 0))) || (this.animation == 13 && ((!this.facing[0] && GameCanvas.keyStates[2] <= 0) || (this.facing[0] && GameCanvas.keyStates[3] <= 0) || !isBlocked())))) {

                    this.state = 4;
                    this.target.speed = 0;
                }
                break;
            case 14:
                if (!this.animDone)
                    break;
                this.speed = 0;
                this.state = 15;
                GameCanvas.playSound(0, 1);
            case 15:
                if (!this.animDone)
                    break;
                break;
            case 17:
            case 24:
                if (!this.animDone)
                    break;
                this.state = 0;
                break;
            case 19:
                if (!this.animDone)
                    break;
                if (this.verticalSpeed != 0)
                    break;
                if (this.retries > 3) {
                    PrinceSOT.canvas.completeLevel(false);
                    break;
                }

                Level.snapshot(false);
                this.posX = this.startX;
                this.posY = this.startY;

                turn(this.facingRight);

                initialize();
                this.cooldown = 100;
                tryMove(1, true);
                Level.updateCamera(true);
                setState(23, 1);
                break;
            case 20:
                if (this.frame < Animations.frameCounts[this.animation] - 1)
                    break;
                if (tryLeapAcross())
                    break;
                bounce();
                break;
            case 21:
                if (!this.animDone)
                    break;
                this.state = (this.energy == 0) ? 16 : 22;
                break;
        }

        if (this.prevState != this.state) {
            setState(this.state, 1);
            if (this.state == 6) {
                GameCanvas.playSound(10, 1);
            } else if (this.state == 16) {
                this.posY += 256;
                this.speed /= 2;
                resetFrame(false);
            } else if (this.state == 0) {
                setLocked(true);
            } else if (this.state == 9 || this.state == 2 || this.state == 3) {
                resetFrame(false);
            }
        }
        if (this.state == 20 || this.state == 16) {
            offsetY = 34;
        } else if (this.state == 9 && this.prevState == 16) {
            offsetY = -34;
        } else if (this.state != 9) {
            if (this.facing[0]) {
                offsetX = -44;
            } else {
                offsetX = 44;
            }
            offsetY = -34;
        }
        if (GameCanvas.keyStates[1] >= 1) {
            offsetY = 34;
        } else if (GameCanvas.keyStates[2] >= 1) {
            offsetX = -44;
        } else if (GameCanvas.keyStates[3] >= 1) {
            offsetX = 44;
        }
        return true;
    }

    public void draw(int cameraX, int cameraY) {
        if (this.flashTimer % 2 == 1 && GameCanvas.hintIndex < 0) {
            refreshSprite(false);
        } else {
            super.draw(cameraX, cameraY);
        }
    }

}
