/*
 * Actor holds one level object's position and velocity in 8.8 fixed point (pixels times 256),
 * along with its facing flags, animation cursor and collision boxes, and runs its behaviour each
 * frame. load reads a byte record and then calls setState and initState, and save writes state,
 * flag bits and position back at the same offsets. Each frame, update exits unless flags[3] is set
 * and a frame is shown. It then moves the actor against tiles through moveStep, applies
 * acceleration and dispatches on type to a behaviour routine, while draw renders the actor and
 * advances its animation. checkWallX and checkFloorY fill wallLeft, ceiling, wallRight and ground,
 * which the behaviour routines read afterwards, and many routines read or change Level.hero.
 */
package pop2;

public class Actor {
	Sprite sprite;
	int type;
	/**
	 * Positions, velocities and accelerations are fixed point: shifting right by 8 gives pixels,
	 * so 256 is one pixel and a velocity of 1024 moves four pixels per frame.
	 */
	int posX, posY;
	int velX, velY;
	int accelX, accelY;
	int stopX, stopY;
	/**
	 * Index 0 mirrors the actor horizontally and negates X motion, index 1 negates Y motion, and
	 * index 3 marks the actor active, since update returns false while it is clear; the four
	 * entries map to bits 1, 2, 4 and 8 of the saved flag byte.
	 */
	boolean[] flags = new boolean[4];
	byte[] args = new byte[4];
	/**
	 * Contact codes written by moveStep, checkWallX, checkFloorY and resolveCollision: -1 means
	 * not yet probed this move, 2 means touching the linked actor's box, otherwise a tile type
	 * from PrinceCanvas.getTileType, where 3 blocks and checkWallX reports 4 for a blocking tile
	 * with another above it.
	 */
	byte wallLeft, ceiling, wallRight, ground;
	/**
	 * Sprite frame index, or -1 while hidden; a hidden actor gets an all-zero hitbox and update
	 * returns false for it.
	 */
	int frame;
	int state;
	int animIndex;
	/**
	 * Ticks spent on the current frame; a negative value freezes the animation because
	 * advanceFrame then returns -1 without stepping.
	 */
	byte frameTimer;
	boolean holdLast, animEnded;

	/**
	 * Left, top, right and bottom pixel offsets from the position, mirrored when flags[0] is set.
	 */
	byte[] hitBox = new byte[4];
	byte[] attackBox = new byte[4];
	/**
	 * Actor whose hitbox blocks this one in moveStep; in updateAI states 8 and 9 it is the actor
	 * that gets launched.
	 */
	Actor linked;
	int charges, maxCharges;
	/**
	 * Reused per type: patrol bounds for type 4, the resting Y for type 3, and X anchors for type
	 * 6, where zero means no anchor.
	 */
	int ledgeLeft, ledgeRight;
	int waitTimer;
	
	/**
	 * Clears every field so the object can be reused; the four arrays are zeroed in place rather
	 * than reallocated.
	 */
	public void reset() {
		sprite = null;
		type = 0;
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		stopX = 0;
		stopY = 0;
		for (int i = 0; i < 4; ++i) {
			flags[i] = false;
			args[i] = 0;
			hitBox[i] = 0;
			attackBox[i] = 0;
		}
		wallLeft=0;
		ceiling=0;
		wallRight=0;
		ground=0;
		frame = 0;
		state = 0;
		animIndex = 0;
		frameTimer = 0;
		holdLast = false;
		animEnded = false;
		linked = null;
		charges = 0;
		maxCharges = 0;
		ledgeLeft = 0;
		ledgeRight = 0;
		waitTimer = 0;
	}

	/**
	 * Record layout relative to p: two skipped bytes, type, state, a flag byte, an argument count
	 * n, 16-bit X and Y pixel values, eight skipped bytes, then n argument bytes.
	 */
	public void load(byte[] data, int p) {
		p += 2;
		type = data[p++];
		// sprite must be set before setState runs, because setState reads its animation tables.
		sprite = Level.typeSprites[type];
		state = data[p++];
		{
			byte b = data[p++];
			flags[0] = (b & 0x1) != 0;
			flags[1] = (b & 0x2) != 0;
			flags[2] = (b & 0x4) != 0;
			flags[3] = (b & 0x8) != 0;
		}
		{
			byte n = data[p++];
			posX = PrinceCanvas.readUnsignedShort(data, p) << 8;
			p += 2;
			posY = PrinceCanvas.readUnsignedShort(data, p) << 8;
			p += 2;
			p += 8;
			// n must not exceed 4, the length of args; with n of zero the previous args are kept.
			if (n > 0) {
				for (int i = 0; i < 4; ++i)
					args[i] = 0;
				System.arraycopy(data, p, args, 0, n);
			}
		}

		// Flag value 1 loads the starting velocity and acceleration from the sprite's motion
		// table; initState then derives per-type fields from the final position and state.
		setState(state, 1);
		initState();
	}
	
	/**
	 * Uses the same offsets as load: state at 3, flags at 4, byte 5 skipped, X at 6–7 and Y at
	 * 8–9, each written high byte first.
	 */
	public void save(byte[] data, int p) {
		p += 3;
		// Types 3 and 4 leave the stored state byte untouched and type 9 always stores 3. Type 6
		// remaps state 12 to 2 or 4 depending on whether both anchors are set, and 7 to 8, while
		// 15 keeps its state but clears flags[3] before the flag byte is built.
		if (type != 4 && type != 3) {
			if (type == 6) {
				if (state == 12) {
					if (ledgeLeft != 0 && ledgeRight != 0)
						state = 2;					
					else
						state = 4;
				} else if (state == 7) {
					state = 8;
				} else if (state == 15) {
					flags[3] = false;
				}
				data[p] = (byte)state;				
			} else if (type == 9) {
				data[p] = 3;
			} else {
				data[p] = (byte)state;				
			}
		}
		p++;
		{
			byte b = 0;
			if (flags[0]) ++b;
			if (flags[1]) b += 2;
			if (flags[2]) b += 4;
			if (flags[3]) b += 8;
			data[p++] = b;
		}
		// Types 3, 4 and 9 store no position.
		if (type == 4 || type == 3 || type == 9) return;
		p++;
		{
			int n = posX >> 8;
			data[p++] = (byte)(n >> 8);
			data[p++] = (byte)n;
			n = posY >> 8;
			data[p++] = (byte)(n >> 8);
			data[p++] = (byte)n;
		}
	}

	// returns false if not active
	boolean update(int relX, int relY) {
		// Returns false for an inactive or hidden actor so callers can skip it; relX and relY are
		// not used here.
		if (!flags[3]) return false;
		if (frame == -1) return false;
		
		// Type 4 moves freely without tile checks, and type 8 stands still in state 3.
		switch (type) {
		case 3:
		case 6:
		case 7:
			moveStep(false);
			break;
		case 4:
			posX += velX;
			posY += velY;
			break;
		case 8:
			if (state != 3)
				moveStep(false);
			break;
		}
		
		// Acceleration is added after the move, so a change takes effect on the next frame.
		velX += accelX;
		velY += accelY;
		// Caps falling speed at 4096, which is 16 pixels per frame.
		if (velY > 4096)
			velY = 4096;

		switch (type) {
		case 2:
			updateGate();
			break;
		case 3:
			updateTrap();
			break;
		case 4:
			updatePatrol();
			break;
		case 5:
			updateOnHero();
			break;
		case 6:
			updateAI();
			break;
		case 8:
			updateChest();
			break;
		case 9:
			updateEnemy();
			break;
		case 10:
			updateControl();
			break;
		}
		
		return true;
	}
	
	/**
	 * The parameter flags shadows the field; bit 1 requests motion from the sprite tables, and
	 * after that test it is reused to hold sprite.animFlags for the new state.
	 */
	void setState(int state, int flags) {
		this.animEnded = false;
		this.state = state;
		if (this.state == -1) {
			frame = -1;
			animIndex = -1;
			updateHitBox();
			return;
		}
		// Starting a state restarts its animation and clears holdLast and animEnded, undoing any
		// earlier setAnimFlag.
		animIndex = 0;
		frameTimer = 0;
		frame = sprite.getAnimFrame(this.state, animIndex);
		holdLast = false;
		updateHitBox();
		if ((flags & 1) > 0) {
			// Each state owns four motion entries: for state 2, velX, velY, accelX and accelY come
			// from animMotion[8..11], each applied only if its bit is set and negated by the
			// matching facing flag.
			flags = sprite.animFlags[state];
			if ((flags & 1) != 0) {
				velX = sprite.animMotion[state * 4 + 0];
				if (this.flags[0]) velX = -velX;
			}
			if ((flags & 2) != 0) {
				velY = sprite.animMotion[state * 4 + 1];
				if (this.flags[1]) velY = -velY;
			}
			if ((flags & 4) != 0) {
				accelX = sprite.animMotion[state * 4 + 2];
				if (this.flags[0]) accelX = -accelX;
			}
			if ((flags & 8) != 0) {
				accelY = sprite.animMotion[state * 4 + 3];
				if (this.flags[1]) accelY = -accelY;
			}
		}				
	}

	/**
	 * true freezes the current frame through a negative frameTimer; false makes the sequence stop
	 * on its last frame instead of looping.
	 */
	void setAnimFlag(boolean held) {
		if (held)
			frameTimer = -1;
		else
			holdLast = true;
	}
	
	/**
	 * With first set, the tick wait is skipped and the frame steps at once. Otherwise, if
	 * getFrameTicks gives 3, the third call moves on. Running past the end either wraps to 0 or,
	 * with holdLast, stays on the last index, and in both cases it sets animEnded, which stays set
	 * until setState.
	 */
	int advanceFrame(boolean first) {
		if (frame == -1) return -1;
		if (frameTimer < 0) return -1;
		if (!first) {
			++frameTimer;		
			if (frameTimer < sprite.getFrameTicks(state, animIndex)) {
				return frame;
			}			
		}
		++animIndex;
		if (animIndex >= sprite.animLength[state]) {
			if (holdLast)
				--animIndex;
			else
				animIndex = 0;
			animEnded = true;
		}
		frame = sprite.getAnimFrame(state, animIndex);
		updateHitBox();
		frameTimer = 0;
		return frame;		
	}

	/**
	 * Converts the fixed-point position to screen pixels relative to the camera offset. The frame
	 * advances only when no hint is showing and PrinceCanvas.state is 0, and a pending
	 * resumeRequested is consumed in place of one advance.
	 */
	public void draw(int relX, int relY) {
		int drawX = (posX >> 8) - relX;
		int drawY = (posY >> 8) - relY;
		sprite.draw(drawX, drawY, flags[0], flags[1], frame);
		if (PrinceCanvas.resumeRequested) {
			PrinceCanvas.resumeRequested = false;
		} else {
			if (PrinceCanvas.hintIndex < 0 && PrinceCanvas.state == 0) {
				advanceFrame(false);
			}
		}
	}

	/**
	 * sprite.attributes holds eight bytes per frame: hitbox offsets in bytes 0–3 and attack box
	 * offsets in bytes 4–7. Facing left swaps and negates the horizontal pair, so a box of left -5
	 * and right 12 becomes -12 and 5.
	 */
	byte[] updateHitBox() {
		for (int i = 0; i < 4; ++i)
			hitBox[i] = 0;
		byte[] sa = sprite.attributes;
		if (frame != -1 && sa != null)
		{
			hitBox[1] = sa[frame * 8 + 1];
			hitBox[3] = sa[frame * 8 + 3];
			if (flags[0]) {
				hitBox[0] = (byte)-sa[frame * 8 + 2];
				hitBox[2] = (byte)-sa[frame * 8 + 0];
			} else {
				hitBox[0] = sa[frame * 8 + 0];
				hitBox[2] = sa[frame * 8 + 2];
			}
		}
		return hitBox;
	}
	
	/**
	 * Returns the cached box; setState, advanceFrame and setFacing keep it current.
	 */
	byte[] getHitBox() {
		if (hitBox == null) updateHitBox();
		return hitBox;
	}
	
	/**
	 * Unlike the hitbox, this box is rebuilt on every call, and for types other than 6 and 7 each
	 * offset is doubled by the shift.
	 */
	byte[] getAttackBox() {
		byte[] sa = sprite.attributes;
		for (int i = 0; i < 4; ++i)
			attackBox[i] = 0;
		if (frame != -1 && sa != null)
		{
			attackBox[1] = sa[frame * 8 + 4 + 1];
			attackBox[3] = sa[frame * 8 + 4 + 3];
			if (flags[0]) {
				attackBox[0] = (byte)-sa[frame * 8 + 4 + 2];
				attackBox[2] = (byte)-sa[frame * 8 + 4 + 0];
			} else {
				attackBox[0] = sa[frame * 8 + 4 + 0];
				attackBox[2] = sa[frame * 8 + 4 + 2];
			}
			
			// Types 6 and 7 use the attack box at its stored size.
			if (type == 7 || type == 6)
				return attackBox;
			
			attackBox[0] <<= 1;
			attackBox[1] <<= 1;
			attackBox[2] <<= 1;
			attackBox[3] <<= 1;
		}
		return attackBox;
	}
	
	/**
	 * Negating velX and accelX keeps motion tied to the facing, which matches how setState signs
	 * velocities taken from the sprite table.
	 */
	void setFacing(boolean facingLeft) {
		if (flags[0] == facingLeft)
			return;
		flags[0] = facingLeft;
		velX = -velX;
		accelX = -accelX;
		updateHitBox();
	}

	/**
	 * Tests the other actor's attack box against this actor's hitbox, so hero.collidesAttack(x) is
	 * true when x's attack reaches the hero.
	 */
	boolean collidesAttack(Actor otherActor) {
		return boxOverlap(otherActor.posX, otherActor.posY, otherActor.getAttackBox(), 0);
	}

	boolean collidesBox(Actor otherActor) {
		return boxOverlap(otherActor.posX, otherActor.posY, otherActor.getHitBox(), 0);
	}

	/**
	 * sa is a box relative to (ox, oy). A box with equal left and right is empty and never
	 * overlaps, and margin widens this actor's hitbox on every side, as updateChest does with 16
	 * pixels.
	 */
	boolean boxOverlap(int ox, int oy, byte[] sa, int margin) {
		if (sa[0] == sa[2])
			return false;
		
		byte[] hb = getHitBox();
		int x1 = (ox - posX) >> 8;
		int y1 = (oy - posY) >> 8;
		
		if (x1 + sa[0] > hb[2] + margin)
			return false;
		if (y1 + sa[1] > hb[3] + margin)
			return false;
		if (x1 + sa[2] < hb[0] - margin)
			return false;
		if (y1 + sa[3] < hb[1] - margin)
			return false;
		
		return true;
	}
	
	/**
	 * Splits the velocity into equal substeps so no step crosses more than one tile. With a
	 * 16-pixel tile and velX of 8192, steps is 8192/16>>8 = 2, plus 1, which gives three steps of
	 * 2730.
	 */
	boolean moveStep(boolean push) {
		if (!push && velX == 0 && velY == 0)
			return false;
		boolean verticalOnly = velX == 0;
		boolean horizontalOnly = velY == 0;
		int steps = Math.max(Math.abs(velX / PrinceCanvas.tileWidth) >> 8, Math.abs(velY / PrinceCanvas.tileHeight) >> 8) + 1;
		int deltaX = velX / steps;
		int deltaY = velY / steps;
		
		// -1 marks an edge as unprobed, so only those edges get the one-pixel probes after the
		// loop.
		wallLeft = -1;
		wallRight = -1;
		ceiling = -1;
		ground = -1;
		
		// Purely horizontal motion first probes at the current X with direction 0, which pushes
		// the box out of a blocking tile on its facing side.
		if (horizontalOnly) {
			checkWallX(0, false);
		}
		
		// Both sides are checked before moving, facing side first, so a blocked direction zeroes
		// the matching delta.
		if (flags[0]) {
			if (checkWallX(-1, false) && deltaX < 0)
				deltaX = 0;
			if (checkWallX(1, false) && deltaX > 0)
				deltaX = 0;
		} else {
			if (checkWallX(1, false) && deltaX > 0)
				deltaX = 0;
			if (checkWallX(-1, false) && deltaX < 0)
				deltaX = 0;
		}
		
		for (int i = 0; i < steps; ++i) {
			posX += deltaX;
			if (velX != 0) {
				boolean stop;
				if (velX > 0)
					stop = checkWallX(1, false);
				else
					stop = checkWallX(-1, false);
				if (stop)
					deltaX = 0;
			}
			posY += deltaY;
			if (velY != 0) {
				boolean stop;
				if (velY > 0)
					stop = checkFloorY(1, false);
				else
					stop = checkFloorY(-1, false);
				if (stop)
					deltaY = 0;
			}
			
			// When the linked actor's box stops this actor, resolveCollision has zeroed velX or
			// velY, and the remaining substeps stop on that axis.
			if (linked != null) {
				if (resolveCollision(linked)) {
					if (velX == 0) deltaX = 0;
					if (velY == 0) deltaY = 0;
				}
			}
		}
		
		// Stopping while moving down counts as landing, which also clears accelY until a later
		// setState reloads it.
		if (deltaY == 0) {
			if (velY > 0)
				accelY = 0;
			velY = 0;
		}
		
		// Cached probes look one pixel past each unprobed edge, recording the tile there for
		// behaviour code.
		if (wallLeft == -1) checkWallX(-1, true);
		if (wallRight == -1) checkWallX(1, true);
		if (ceiling == -1) checkFloorY(-1, true);
		if (ground == -1) checkFloorY(1, true);
				
		return true;
	}
	
	// stops us if collides other box
	boolean resolveCollision(Actor otherActor) {
		// rx and ry are this actor's offset from the other in pixels. It returns false unless the
		// boxes overlap, with touching edges counted as overlap.
		int rx = (posX - otherActor.posX) >> 8;
		int ry = (posY - otherActor.posY) >> 8;

		byte[] hb2 = otherActor.getHitBox();
		if (rx + hitBox[0] > hb2[2])
			return false;
		if (rx + hitBox[2] < hb2[0])
			return false;
		if (ry + hitBox[1] > hb2[3])
			return false;
		if (ry + hitBox[3] < hb2[1])
			return false;
		
		// A downward move lands on top only when the overlap, in fixed point, is no more than this
		// frame's velY; the actor is then lifted out and all its motion stops.
		if (velY > 0) {
			if (ry + hitBox[3] >= hb2[1]) {
				int dist = ((ry + hitBox[3]) - hb2[1]) << 8;
				if (dist <= velY) {
					posY -= dist;
					ground = 2;
					velX = 0;
					velY = 0;
					accelY = 0;
					return true;
				}
			}
		} else if (velY < 0) {
			if (ry + hitBox[1] <= hb2[3]) {
				int dist = ((ry + hitBox[1]) - hb2[3]) << 8;
				if (dist >= velY) {
					posY -= dist;
					ceiling = 2;
					velY = 0;
					return true;
				}
			}
		} else {
			// With no vertical motion, an exact edge contact counts as standing on the other
			// actor.
			if (ry + hitBox[3] == hb2[1]) {
				ground = 2;
				return true;
			}
		}
		// Otherwise the overlap is treated as horizontal: the side is chosen from which edges
		// stick out, and when one box contains the other, from this actor's facing.
		if (rx + hitBox[0] < hb2[0]) {
			if (rx > hb2[2])
				wallLeft = 2;
			else
				wallRight = 2;
		} else if (rx + hitBox[2] > hb2[2]) {
			if (rx < hb2[0])
				wallRight = 2;
			else
				wallLeft = 2;
		} else {
			if (flags[0])
				wallLeft = 2;
			else
				wallRight = 2;
		}
		
		// The push by the overlap width is skipped when the opposite side already touches a tile
		// of type 3 or higher.
		if (wallLeft == 2) {
			if (wallRight <= 2)
				posX -= ((rx + hitBox[0] - hb2[2]) << 8);
		} else if (wallRight == 2) {
			if (wallLeft <= 2)
				posX -= ((rx + hitBox[2] - hb2[0]) << 8);
		}
		
		return true;
	}

	/**
	 * Direction -1 or 1 tests the left or right hitbox edge and 0 tests the position itself;
	 * cached probes one pixel further out and always records the result.
	 */
	boolean checkWallX(int direction, boolean cached) {
		int rx = posX >> 8;
		if (direction == -1) {
			rx += hitBox[0];
			if (cached) --rx;
		} else if (direction == 1) {
			rx += hitBox[2];
			if (cached) ++rx;
		}
		
		// Division rounds toward zero, so -3/16 would give column 0; negative pixels are mapped to
		// column -1 instead.
		int tx;
		if (rx < 0) {
			tx = -1;
		} else {
			tx = rx / PrinceCanvas.tileWidth;
		}
		
		// Adding 1 to the top keeps a box whose top sits exactly on a tile boundary from testing
		// the row above it.
		int top = ((posY >> 8) + hitBox[1] + 1) / PrinceCanvas.tileHeight;
		int bottom = ((posY >> 8) + hitBox[3]) / PrinceCanvas.tileHeight;
		byte b = 0;
		for (int ty = bottom; ty >= top; --ty) {
			b = PrinceCanvas.getTileType(tx, ty);
			if (b != 3)
				continue;
			// A blocking tile with a blocking tile above it reports 4. Moving right into column 5
			// of width w puts the right edge at 5w-1, the last pixel before that tile.
			if (ty != top && PrinceCanvas.getTileType(tx, ty - 1) == 3)
				b = 4;
			if (direction == -1 || direction == 0 && flags[0])
				posX = ((tx + 1) * PrinceCanvas.tileWidth - hitBox[0]) << 8;
			else				
				posX = (tx * PrinceCanvas.tileWidth - hitBox[2] - 1) << 8;
			cached = true;
			break;
		}
		
		if (cached) {
			if (direction == -1)
				wallLeft = b;
			else if (direction == 1)
				wallRight = b;
		}
		
		// When no row blocks, b holds the type of the top row scanned.
		return b >= 3;
	}
	
	/**
	 * Scans the columns under the hitbox on the single row beyond the top or bottom edge, snapping
	 * the edge to the first blocking tile; only type 3 counts here.
	 */
	boolean checkFloorY(int direction, boolean cached) {
		int left = ((posX >> 8) + hitBox[0]) / PrinceCanvas.tileWidth;
		int right = ((posX >> 8) + hitBox[2]) / PrinceCanvas.tileWidth;
		
		int ry = posY >> 8;
		if (direction == -1) {
			ry += hitBox[1];
			if (cached) --ry;
		} else {
			ry += hitBox[3];
			if (cached) ++ry;
		}
		
		int y = ry / PrinceCanvas.tileHeight;
		byte b = 0;
		for (int x = left; x <= right; ++x) {
			b = PrinceCanvas.getTileType(x, y);
			if (b != 3)
				continue;
			if (direction == -1)
				posY = ((y + 1) * PrinceCanvas.tileHeight - hitBox[1]) << 8;					
			else
				posY = (y * PrinceCanvas.tileHeight - hitBox[3] - 1) << 8;
			
			cached = true;
			break;
		}		
		
		if (cached) {
			if (direction == -1)
				ceiling = b;
			else
				ground = b;
		}
		
		return b == 3;
	}

	/**
	 * Scans the row just below the feet, from the column under one edge to one past the column
	 * under the other. It returns 0 when the first tile is solid or no gap is followed by a solid
	 * tile, 1 when the tile below the gap is solid, and 2 after setting stopX and stopY at the
	 * edge of the solid tile beyond the gap.
	 */
	int scanLedge(boolean facingLeft) {
		byte by1 = hitBox[3], bx1, bx2;
		int dx, ry;
		if (facingLeft) {
			bx1 = hitBox[0];
			bx2 = hitBox[2];
			dx = 1;
		} else {
			bx1 = hitBox[2];
			bx2 = hitBox[0];
			dx = -1;
		}
		int x1 = ((posX >> 8) + bx1) / PrinceCanvas.tileWidth;
		int x2 = ((posX >> 8) + bx2) / PrinceCanvas.tileWidth + dx;
		int y = ((posY >> 8) + by1 + 1  ) / PrinceCanvas.tileHeight;
		byte lastTileType = 3;
		for (int x = x1; x != x2; x += dx) {
			byte tileType = PrinceCanvas.getTileType(x, y);
			if (tileType == 3) {
				if (lastTileType == 3)
					break;
				int pit = x - dx;
				ry = y + 1;
				// This loop tests only row y+1, one row below the scanned row.
				for (; ry > y; --ry) {
					if (PrinceCanvas.getTileType(pit, ry) == 3) {
						return 1;
					}
				}
				pit += dx;
				if (facingLeft)
					stopX = (pit * PrinceCanvas.tileWidth - 1) << 8;
				else
					stopX = ((pit + 1) * PrinceCanvas.tileWidth) << 8;
				stopY = (y * PrinceCanvas.tileHeight - 1) << 8;
				return 2;
			} else
				lastTileType = tileType;
		}
		return 0;		
	}

	/**
	 * Sets per-type fields after load; for type 4, pixel X 100 with args 20 and 30 gives patrol
	 * bounds of 80 and 130 pixels in fixed point.
	 */
	void initState() {
		switch (type) {
		case 3:
			ledgeLeft = posY;
			ledgeRight = posY;
			break;
		case 4:
			switch (state) {
			case 0:
			case 1:
				ledgeLeft = posX - ((args[0] & 0xff) << 8);
				ledgeRight = posX + ((args[1] & 0xff) << 8);
				break;
			default:
				ledgeLeft = posY - ((args[0] & 0xff) << 8);
				ledgeRight = posY + ((args[1] & 0xff) << 8);
				break;
			}
			break;
		// Type 6 gets 2 charges before level 3 and 3 after. State 2 anchors both sides at the
		// start X and state 3 only the left, so a start X of 0 reads the same as no anchor.
		case 6:
			charges = PrinceCanvas.currentLevel < 3 ? 2 : 3;
			maxCharges = charges;
			waitTimer = 0;

			if (state == 2)
				ledgeLeft = ledgeRight = posX;
			else if (state == 3)
				ledgeLeft = posX;
			
			break;
		case 9:
			maxCharges = 2;
			charges = 2;
			break;
		case 10:
			switch (state) {
			// The actor is switched off at load when Player.flags[args[0]] is already positive.
			case 1:
				if (Player.flags[args[0]] > 0)
					flags[3] = false;
				return;
			case 3: case 4: case 5: case 6:
			case 7: case 8: case 9: case 10:
			case 11: case 12: case 13: case 14:
			case 15: case 16: case 17: case 18:
			case 19: case 20: case 21: case 22:
			case 23:
				setState(state, 0);
				setAnimFlag(true);
				return;
			case 25: case 26:
				break;
			// States 27 and 28 load as 25 and 26, then switch back to 27 or 28 if the hero already
			// overlaps while its cooldown is above 50.
			case 27: case 28:
				setState(state - 27 + 25, 1);
				break;
			default:
				return;
			}
			if (Level.hero.cooldown > 50) {
				if (Level.hero.collidesBox(this)) {
					setState(state - 25 + 27, 1);
					Level.hero.cooldown = 50;
				}
			}
			break;
		}
	}
	
	/**
	 * Counts hits from the attacker found by Level.findAttacker: types 3 and 5 always count, type
	 * 4 counts and is switched to state 4, and types 6 and 7 count only when args[1] is positive.
	 */
	boolean isStruck() {
		Actor a = Level.findAttacker(this);
		if (a == null)
			return false;
		switch (a.type) {
		case 3:
		case 5:
			break;
		case 4:
			a.setState(4, 1);
			break;
		case 6:
		case 7:
			return args[1] > 0;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * Uses state pairs 0/4 for resting, 1/5 for falling and 2/6 for breaking, with the second set
	 * offset by four; state 3 only links to the hero's linked actor.
	 */
	void updateChest() {
		int level = PrinceCanvas.currentLevel;
		switch (state) {
		case 0:
		case 4:
			velX = 0;
			if (isStruck()) {
				// A non-negative args[2] names the actor in Level.sprites to release, or args[3]
				// on even frameStart values; it is created if absent, activated, and centred on
				// this box, so offsets 0 to 16 place it 8 pixels, or 2048, right of posX.
				if (args[2] >= 0) {
					byte b = args[2];
					if (args[3] >= 0 && PrinceCanvas.frameStart % 2 == 0L)
						b = args[3];
					if (Level.sprites[level][b] == null)
						Level.sprites[level][b] = Level.spawnSprite(b);
					Actor a = Level.sprites[level][b];
					a.flags[3] = true;
					a.flags[2] = true;
					a.posX = posX + ((getHitBox()[0] + getHitBox()[2]) << 8 >> 1);
					a.posY = posY;
				}
				Level.hero.onEvent(2, this);
				setState(state + 2, 0);
				return;
			}
			// Without support from a tile of type 2 or above, the actor switches to its falling
			// state.
			if (ground < 2) {
				Level.hero.onEvent(2, this);
				setState(state + 1, 1);
				return;
			}
			if (Level.hero.boxOverlap(posX, posY, getHitBox(), 16)) {
				Level.hero.onEvent(1, this);
				return;
			} else
				Level.hero.onEvent(2, this);
			break;
		case 1:
		case 5:
			if (isStruck()) {
				Level.hero.onEvent(2, this);
				setState(state + 1, 0);
				break;
			}
			if (ground >= 2)
				setState(state - 1, 1);
			break;
		case 2:
		case 6:
			if (animEnded)
				flags[3] = false;
			break;
		// Links when the vertical gap is under 4 pixels and the hero's linked actor has no link or
		// a horizontally farther one.
		case 3:
			Actor linked = Level.hero.linked;
			if (linked != null) {
				if (Math.abs(linked.posY - posY) < 1024 && (linked.linked == null || Math.abs(linked.linked.posX - linked.posX) > Math.abs(posX - linked.posX))) {
					linked.linked = this;
					this.linked = linked;
				}
			}
			break;
		}
	}
	
	/**
	 * Negative indices and disabled hints are ignored. Indices 13 to 27 are shifted by the
	 * platform number when it is below 3, and showing a hint resets the hero to state 0 and clears
	 * the keys.
	 */
	void showHint(byte b) {
		if (b < 0 || PrinceCanvas.hintsOn <= 0)
			return;
		if (b >= 13 && b <= 27 && PrinceCanvas.platform < 3)			
			b += PrinceCanvas.platform;
		PrinceCanvas.hintIndex = b;
		PrinceCanvas.hintTimer = 0;
		PrinceCanvas.hintTimeout = PrinceCanvas.frameStart + 200L;
		Level.hero.setState(0, 1);
		PrinceCanvas.resetKeys();
	}
	
	/**
	 * Type 10 behaviour. States 27 and 28 play once and return to 25 or 26, states 3 to 23
	 * refreeze after each run, and everything else needs the hero's hitbox to overlap this actor.
	 */
	void updateControl() {
		if (state == 27 || state == 28) {
			if (animEnded)
				setState(state - 27 + 25, 1);			
			return;
		}
		if (state >= 3 && state <= 23) {
			if (animEnded) {
				setState(state, 0);
				setAnimFlag(true);
				return;
			}
		}
		if (!Level.hero.collidesBox(this))
			return;

		if (state == 1 || state == 2) {
			if (state == 2 && PrinceCanvas.hintsOn == 0)
				return;
			// An airborne hero that is not in state 0, 1 or 5 is forced into state 16 with its
			// horizontal motion stopped.
			if (Level.hero.state > 1 && Level.hero.state != 5 && Level.hero.ground < 2) {
				Level.hero.setState(16, 1);
				PrinceCanvas.resetKeys();				
				Level.hero.velX = 0;
				return;
			}
		} else if (state == 24) {
			PrinceSOT.canvas.completeLevel(true);
			return;				
		} else if (state == 25 || state == 26) {
			// cooldown is reset to 50 on every overlapping frame, so the trigger fires again only
			// after the cooldown reaches 0.
			if (Level.hero.cooldown == 0) {
				Level.hero.onEvent(4, this);
				setState(state - 25 + 27, 1);				
			}
			Level.hero.cooldown = 50;
			return;
		} else if (state == 29) {
			if (Level.hero.drinkPotion())
				flags[3] = false;
			return;
		} else if (state == 30) {
			// The hint appears only when the item's flag was not yet positive before takeItem.
			byte b = args[0];
			boolean newItem = Player.flags[b] <= 0;
			if (Level.hero.takeItem(b)) {
				flags[3] = false;
				if (newItem)
					showHint(args[1]);
			}
			return;
		} else if (state >= 3 && state <= 23) {
			// these variants need their flag set and the hero facing the same way
			if (state <= 5 || state >= 10 && state <= 12 || state >= 17 && state <= 19) {
				// Maps each bank's first three states to flag indices 2 to 4, so state 11 gives
				// 11-10+2 = 3.
				int flagIndex;
				if (state <= 5)
					flagIndex = state - 3 + 2;
				else if (state <= 12)
					flagIndex = state - 10 + 2;
				else
					flagIndex = state - 17 + 2;
				if (Player.flags[flagIndex] <= 0 || ((Actor) Level.hero).flags[0] != flags[0])
					return;
			}
			if (PrinceCanvas.hintsOn == 0)
				return;
			// States come in three banks of seven, 3–9, 10–16 and 17–23, and are moved to the bank
			// for the platform. On platform 2, state 4 becomes 18, while platforms 0, 3 and 4
			// return to 3–9.
			if (state <= 9) {
				if (PrinceCanvas.platform == 1) {
					setAnimFlag(true);
					setState(state + 7, 0);
					advanceFrame(true);
				} else if (PrinceCanvas.platform == 2) {
					setAnimFlag(true);
					setState(state + 7 + 7, 0);
					advanceFrame(true);
				}
			} else if (state <= 16) {
				if (PrinceCanvas.platform == 0 || PrinceCanvas.platform == 3 || PrinceCanvas.platform == 4) {
					setAnimFlag(true);
					setState(state - 7, 0);
					advanceFrame(true);
				}
			} else if (PrinceCanvas.platform == 0 || PrinceCanvas.platform == 3 || PrinceCanvas.platform == 4) {
				setAnimFlag(true);
				setState(state - 7 - 7, 0);
				advanceFrame(true);
			}

			if (frameTimer < 0)
				frameTimer = 0;
			return;
		} else if (state != 0)
			return;

		// Reached only for states 0, 1 and 2.
		if (state == 1) {
			if (Level.hero.takeItem(args[0]))
				setState(0, 0);
			else
				flags[3] = false;
		} else if (animEnded) {
			flags[3] = false;
			showHint(args[1]);
		}
	}

	void updateOnHero() {
		// The hero reacts whenever this actor's attack box reaches the hero.
		if (Level.hero.collidesAttack(this))
			Level.hero.onEvent(3, this);
	}
	
	/**
	 * Type 2 behaviour: it switches to state 1 while Level.isStoodOn holds and back to 0
	 * otherwise, and on stepping on it resets the actor at index args[0] from state 2 to 0.
	 */
	void updateGate() {
		int level = PrinceCanvas.currentLevel;
		switch (state) {
		case 0:
			if (Level.isStoodOn(this)) {
				setState(1, 0);
				if (Level.sprites[level][args[0]] != null && Level.sprites[level][args[0]].state == 2) {
					Level.sprites[level][args[0]].setState(0, 1);
				}
			}
			break;
		case 1:
			if (!Level.isStoodOn(this))
				setState(0, 0);
			break;
		}
	}

	/**
	 * State 0 waits for its animation, then enters 3 with a sound. State 3 hurts the hero and
	 * turns to 1 on a blocking tile, and state 1 either returns to the resting Y saved by
	 * initState and holds there in state 2, or deactivates when args[0] is not positive.
	 */
	void updateTrap() {
		switch (state) {
		case 0:
			if (animEnded) {
				setState(3, 1);
				PrinceCanvas.playSound(1, 1);
			}
			break;
		case 1:
			if (animEnded) {
				if (args[0] > 0) {
					posY = ledgeRight;
					setState(2, 1);
					ground = 0;
				} else
					flags[3] = false;
			}
			break;
		case 2:
			posY = ledgeRight;
			break;
		case 3:
			if (Level.hero.collidesAttack(this))
				Level.hero.onEvent(3, this);
			if (ground >= 3)
				setState(1, 1);
			break;
		}
	}
	
	/**
	 * Type 9 behaviour: it claims Level.selectedSprite if that is free, chases the hero, hurts it
	 * on contact and loses a charge each time the hero's attack reaches it.
	 */
	void updateEnemy() {
		
		switch (state) {
		case 0:
		case 1:
		case 6:
			if (Level.selectedSprite == null) {
				Level.selectedSprite = this;
			}
			// 768 and 1536 are 3 and 6 pixels per frame.
			int jumpSpeed;
			if (state == 0)
				jumpSpeed = 768;
			else
				jumpSpeed = 1536;
			if (state == 6) {
				if (flags[0])
					posX -= jumpSpeed;
				else
					posX += jumpSpeed;
				if (animEnded) {
					setState(0, 1);
					break;
				}
			} else {
				setFacing(posX > Level.hero.posX);
				if (posX > Level.hero.posX)
					posX -= jumpSpeed;
				else
					posX += jumpSpeed;
				// Aims at the vertical middle of the hero's box: top -40 and bottom 0 give -20
				// pixels, since shifting the sum by 7 halves it in fixed point. Each axis is
				// clamped so it never overshoots.
				int tgtY = Level.hero.posY + (Level.hero.getHitBox()[1] + Level.hero.getHitBox()[3] << 7);
				if (posY > tgtY) {
					posY -= jumpSpeed;
					if (posY < tgtY)
						posY = tgtY;
				} else {
					posY += jumpSpeed;
					if (posY > tgtY)
						posY = tgtY;
				}
			}
			if (Level.hero.collidesAttack(this)) {
				Level.hero.onEvent(3, this);
				setState(6, 1);
				break;
			}
			if (collidesAttack(Level.hero)) {
				--charges;
				if (charges <= 0) {
					setState(5, 1);
					if (Level.selectedSprite.equals(this))
						Level.selectedSprite = null;
				} else {
					setState(2, 1);
				}
			}
			break;
		// Recoils away from the hero at 4 pixels per frame horizontally and 2 vertically until the
		// animation ends.
		case 2:
			jumpSpeed = 1024;
			if (posX > Level.hero.posX)
				posX += jumpSpeed;
			else
				posX -= jumpSpeed;
			{
				int tgtY = Level.hero.posY + (Level.hero.getHitBox()[1] + Level.hero.getHitBox()[3] << 7);
				if (posY > tgtY)
					posY += jumpSpeed / 2;
				else
					posY -= jumpSpeed / 2;
			}
			if (animEnded)
				setState(1, 1);
			break;
		// Wakes when the hero comes within 160 pixels horizontally and 90 pixels vertically.
		case 3:
			if (Math.abs(posX - Level.hero.posX) < 40960 && Math.abs(posY - Level.hero.posY) < 18 * 256 * 5) {
				flags[2] = true;
				setState(4, 1);
				setFacing(posX > Level.hero.posX);
			}
			break;
		case 4:
			if (animEnded) {
				setState(0, 1);
				waitTimer = 0;
			}
			break;
		case 5:
			if (animEnded) {
				flags[2] = false;
				flags[3] = false;
			}
			break;
		}
	}
	
	/**
	 * A type 7 attacker only turns this actor to face it; any other attacker blocks.
	 */
	boolean blockedByActor() {
		Actor a = Level.findAttacker(this);
		if (a == null)
			return false;
		if (a.type == 7) {
			setFacing(a.posX > posX);
			return false;
		} else
			return true;
	}
	
	// Return False if nothing happened, (stays in state)
	boolean updateCombat() {
		// A type 6 attacker counts only in its state 13 while moving toward this actor, and is
		// then switched to 14. A type 7 attacker costs one charge and any other empties them.
		// States below 8 fall back to 5 or 17 and the rest to 10 or 16, and both defeat states set
		// a 45-frame wait.
		Actor a = Level.findAttacker(this);
		if (a == null)
			return false;
		switch (a.type) {
		case 6:				
			if (a.state != 13)
				return false;
			if ((a.posX > posX) ^ (a.velX < 0))
				return false;
			a.setState(14, 1);
			--charges;
			break;
		case 7:
			--charges;
			break;
		default:
			charges = 0;
			break;			
		}
		if (state < 8) {
			if (charges <= 0) {
				waitTimer = 45;
				setState(5, 1);
			} else
				setState(17, 1);
		} else {
			if (charges <= 0) {
				waitTimer = 45;
				setState(10, 1);
			} else
				setState(16, 1);				
		}
		return true;
	}

	/**
	 * Needs the hero on the side this actor faces, less than 146 pixels away and overlapping it
	 * vertically; a hero whose prevState is 19 is ignored.
	 */
	boolean canStrikeHero() {
		if ((posX > Level.hero.posX) ^ flags[0])
			return false;
		if (Math.abs(posX - Level.hero.posX) < 256 * 146)
			return heroInRange();
		return false;
	}
	
	boolean heroInRange() {
		byte[] hb = Level.hero.getHitBox();
		if (Level.hero.prevState == 19)
			return false;
		if ((Level.hero.posY >> 8) + hb[3] < (posY >> 8) + getHitBox()[1])
			return false;
		if ((Level.hero.posY >> 8) + hb[1] >= (posY >> 8) + getHitBox()[3])
			return false;
		return true;
	}
	
	/**
	 * Uses the anchors from initState: with both set it enters state 2, with only a left anchor it
	 * walks there in state 4 and then waits in state 3, and with none it returns false.
	 */
	boolean tryLedgeJump() {
		if (ledgeLeft != 0) {
			if (ledgeRight != 0) {
				setState(2, 1);
				setFacing(Level.hero.posX < posX);
			} else if (ledgeLeft != posX) {
				if (state == 4)
					return false;
				setState(4, 1);
				setFacing(ledgeLeft < posX);
			} else {
				setState(3, 1);
				setFacing(Level.hero.posX < posX);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A non-negative args[0] unpauses the game and forces key 4 down. The hero must then be within
	 * 4 pixels vertically and idle, or at the first frame of state 6.
	 */
	boolean tryActivate() {
		if (args[0] >= 0) {
			Player.paused = false;
			PrinceCanvas.resetKeys();
			PrinceCanvas.keyStates[4] = 1;
		}
		if (PrinceCanvas.keyStates[4] == 1) {
			if (Level.hero.posY > posY + 1024 || Level.hero.posY < posY - 1024) {
				return false;
			}
			if (Level.hero.state > 1) {
				if (Level.hero.state != 6) {
					return false;
				}
				if (Level.hero.animIndex != 0)
					return false;
			}
			// dx is the hero's distance to this box's centre, mirrored by the hero's facing. The
			// hero gets velX of (dx - width) pixels over 3, so width 20 and dx 50 give 2560.
			int width = hitBox[2] - hitBox[0];
			int dx = (posX >> 8) + (hitBox[2] + hitBox[0] >> 1) - (Level.hero.posX >> 8);
			if (((Actor) Level.hero).flags[0])
				dx = -dx;
			if (args[0] < 0) {
				if (dx < -width / 2 || dx > width * 2)
					return false;
			}
			
			Level.hero.setState(14, 1);
			Level.hero.setAnimFlag(false);
			Level.hero.velX = ((dx - width) << 8) / 3;
			if (((Actor) Level.hero).flags[0])
				Level.hero.velX = -Level.hero.velX;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the hero outside this actor's sides. An overlap of more than 8 pixels moves the hero
	 * back by 8 pixels, offset by its velocity, while a smaller one snaps it to the touching
	 * point; a hero in state 9 drags this actor instead when both face the same way.
	 */
	void pushHero() {
		if (Level.hero.state == 19) return;
		if (Level.hero.velX == 0) {
			if (Level.hero.state != 9 && (state == 4 || state == 0 || state == 1)) {
				Level.hero.resolveCollision(this);
			}
		}
		int hx = Level.hero.posX;
		if (Math.abs(posY - Level.hero.posY) > (hitBox[3] - hitBox[1]) << 8)
			return;
		if (posX > Level.hero.posX) {
			int x = posX + ((hitBox[0] - Level.hero.getHitBox()[2]) << 8);
			if (Level.hero.posX > x) {
				if (Level.hero.state == 9) {
					if (flags[0] && ((Actor) Level.hero).flags[0])
						posX = Level.hero.posX + ((Level.hero.getHitBox()[2] -hitBox[0]) << 8);
				} else if (Level.hero.wallLeft >= 2)
					resolveCollision(Level.hero);
				else if (Level.hero.posX - x > 2048)
					Level.hero.posX -= 2048 + Level.hero.velX;
				else
					Level.hero.posX = x;
			}
		} else {
			int x = posX + ((hitBox[2] - Level.hero.getHitBox()[0]) << 8);
			if (Level.hero.posX < x) {
				if (Level.hero.state == 9) {
					if (!flags[0] && !((Actor) Level.hero).flags[0])
						posX = Level.hero.posX + ((Level.hero.getHitBox()[0] - hitBox[2]) << 8);
				} else if (Level.hero.wallRight >= 2)
					resolveCollision(Level.hero);
				else if (x - Level.hero.posX > 2048)
					Level.hero.posX += 2048 - Level.hero.velX;
				else
					Level.hero.posX = x;
			}
		}
		// Player.hit is set whenever the hero was moved.
		if (hx != Level.hero.posX)
			Player.hit = true;
	}
	
	/**
	 * Type 6 behaviour. States 0–2 attack, 4 walks, 5 and 10 are defeats that lead to waiting
	 * states 6 and 11, 8 and 9 launch the linked actor, 13 is the launched flight, 14 and 15
	 * vanish, and 16 and 17 recover.
	 */
	void updateAI() {		
		boolean collided = Level.hero.collidesAttack(this);
		if (collided)
			Level.hero.onEvent(3, this);
		
		switch (state) {
		case 0:
		case 1:
		case 2:
			pushHero();
			if (updateCombat())
				break;
			// Shakes the camera on the last frame of state 1.
			if (state == 1 && animIndex == sprite.animLength[state] - 1)
				Level.cameraShake += 2;
			if (animEnded) {
				if (canStrikeHero()) {
					if (Math.abs(posX - Level.hero.posX) <= 50 * 256) {
						// With a left anchor, waitTimer flips between 0 and 1, alternating the
						// next attack between states 1 and 0.
						if (ledgeLeft != 0)
							waitTimer = 1 - waitTimer;
						setState(waitTimer == 1 ? 0 : 1, 1);
						PrinceCanvas.playSound(5, 1);
					} else {
						if (ledgeLeft != 0 && ledgeRight != 0)
							setState(2, 1);
						else
							setState(4, 1);
					}
				} else if (!tryLedgeJump())
					setState(4, 1);
				
			}
			break;
		case 3:
			pushHero();
			if (updateCombat())
				break;
			if (canStrikeHero()) {
				setState(2, 1);
			}
			break;
		case 4:
			pushHero();
			if (updateCombat())
				break;
			if (canStrikeHero()) {
				if (Math.abs(posX - Level.hero.posX) <= 50 * 256) {
					if (Level.hero.state == 14)
						setState(2, 1);
					else {
						setFacing(posX > Level.hero.posX);
						setState(waitTimer == 1 ? 0 : 1, 1);
						PrinceCanvas.playSound(5, 1);
					}
					break;
				}
			} else if (tryLedgeJump())
				break;
			// Turns back at a ledge found by scanLedge or at a blocking wall on the facing side.
			int sl = scanLedge(flags[0]);
			if (sl > 0)
				setFacing(!flags[0]);
			else {
				if (flags[0] && wallLeft >= 3 || !flags[0] && wallRight >= 3)
					setFacing(!flags[0]);
			}			
			break;
		case 5:
			{
				if (!animEnded)
					break;
				showHint(args[0]);
				if (PrinceCanvas.hintsOn == 0)
					args[0] = -1;
				setState(6, 1);
			}
			break;
		case 6:
			if (Level.hero.state == 15) {
				if (collidesAttack(Level.hero)) {
					setState(7, 1);
				}
				break;
			}
			if (tryActivate()) {
				break;
			}
			if (ledgeRight != 0) {
				setState(7, 1);
				break;
			}
			// waitTimer counts down from the 45 set on defeat; when it runs out, charges are
			// refilled and the actor recovers facing the hero.
			if (Level.hero.state != 14) {
				--waitTimer;
				if (waitTimer <= 0) {	
					charges = maxCharges;
					setFacing(posX > Level.hero.posX);
					setState(17, 1);
					pushHero();
				}
			}
			break;
		case 7:
		case 12:
			// Returns to waiting with a fresh 45-frame timer once the hero leaves states 14 and
			// 15, unless ledgeRight is set; an ended animation resets the hero and leads to state
			// 15, which deactivates.
			if (Level.hero.state != 14 && Level.hero.state != 15 && ledgeRight == 0) {
				waitTimer = 45;
				setState(state - 1, 1);
			}
			if (animEnded) {
				Level.hero.setState(0, 1);
				setState(15, 1);
			}
			break;
		case 8:
			pushHero();
			setAnimFlag(false);
			if (updateCombat())
				break;
			// Fires only when the hero is within 50 pixels vertically and the linked actor exists
			// and is inactive.
			if (Math.abs(posY - Level.hero.posY) > 50 * 256) {
				break;
			}
			setFacing(posX > Level.hero.posX);
			if (canStrikeHero()) {
				if (linked == null) {
					break;
				}
				if (linked.flags[3])
					break;
				setState(9, 1);				
			}
			break;
		case 9:
			pushHero();
			if (updateCombat()) {
				break;
			}
			// The launch happens on the last frame of the animation: the linked actor starts 6
			// pixels ahead plus its own velX, 9 pixels below this box's top, and records the
			// launch X in ledgeLeft.
			if (animIndex < sprite.animLength[state] - 1) {
				break;
			}
			if (animEnded) {
				setState(state - 1, 1);
				break;
			}
			PrinceCanvas.playSound(13, 1);
			linked.flags[3] = true;
			linked.setFacing(flags[0]);
			linked.posX = posX + linked.velX + (flags[0] ? -6 * 256 : 6 * 256);
			linked.ledgeLeft = posX;
			linked.posY = posY + (getHitBox()[1] + 9 << 8);
			linked.setState(13, 1);
			break;
		case 10:
			if (!animEnded)
				break;
			showHint(args[0]);
			if (PrinceCanvas.hintsOn == 0)
				args[0] = -1;
			setState(11, 1);
			break;
		case 11:
			if (Level.hero.state == 15) {
				if (collidesAttack(Level.hero)) {
					setState(12, 1);
				}
				break;
			}
			if (tryActivate()) {
				break;
			}
			if (ledgeRight != 0) {
				setState(12, 1);
				break;
			}
			if (Level.hero.state != 14) {
				--waitTimer;
				if (waitTimer <= 0) {
					charges = maxCharges;
					setFacing(posX > Level.hero.posX);
					setState(16, 1);
					pushHero();
				}
			}
			break;
		case 13:
			// The flight ends on a blocking wall, a hit on the hero, a blocking attacker, or after
			// travelling more than 176 pixels to the right of the launch X.
			if (wallLeft >= 3 || wallRight >= 3) {
				setState(14, 1);
			} else if (collided || blockedByActor()) {
				setState(14, 1);
			} else if ((posX - ledgeLeft >> 8) > 176) {
				setState(14, 1);
			}
			break;
		case 14:
			if (animEnded) {
				flags[3] = false;
			}
			break;			
		case 15:
			if (animEnded) {
				flags[3] = false;
			}
			break;
		case 16:
			pushHero();
			if (animEnded) {
				// Clearing animEnded replays the animation after turning, so the state change
				// waits until the actor faces the hero.
				if (flags[0] != posX > Level.hero.posX) {
					setFacing(!flags[0]);
					animEnded = false;
				} else {
					setState(linked == null ? 8 : 9, 1);
				}
			}
			break;
		case 17:
			pushHero();
			if (animEnded) {
				if (flags[0] != posX > Level.hero.posX) {
					setFacing(!flags[0]);
					animEnded = false;
				} else {
					setState(1, 1);
				}
			}
			break;
		}
		// In state 17, a ledge behind the facing direction stops horizontal motion.
		if (state == 17) {
			if (scanLedge(!flags[0]) > 0) {
				velX = 0;
			}
		}
	}

	/**
	 * Type 4 behaviour: state 0 switches to 1 once posX reaches ledgeLeft and 1 back to 0 at
	 * ledgeRight, states 2 and 3 do the same with posY, and state 4 deactivates when its animation
	 * ends.
	 */
	void updatePatrol() {
		if (Level.hero.collidesAttack(this))
			Level.hero.onEvent(3, this);
		switch (state) {
		case 0:
			if (ledgeLeft >= posX)
				setState(1, 1);
			break;
		case 1:
			if (ledgeRight <= posX)
				setState(0, 1);
			break;
		case 2:
			if (ledgeLeft >= posY)
				setState(3, 1);
			break;
		case 3:
			if (ledgeRight <= posY)
				setState(2, 1);
			break;
		case 4:
			if (animEnded)
				flags[3] = false;
			break;
		}
	}

}
