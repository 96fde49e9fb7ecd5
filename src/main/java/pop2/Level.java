/*
 * Keeps each level's actor records in byte buffers, indexes every record's offset and bounding box
 * when the level is loaded, and turns records into Actor objects from a fixed pool of 100 while
 * their box overlaps the 176 by 208 view around the camera. Off-screen actors write their state
 * back into the working buffer before their slot is freed, so they resume from it when they
 * reappear. snapshot keeps and restores a checkpoint copy, and restartLevel rewinds to the loaded
 * bytes. All state is static and indexed by PrinceCanvas.currentLevel, so load must run for a
 * level before the other methods use it.
 */
package pop2;

import java.io.InputStream;

public class Level
{
   /**
    * Hero and companion are single objects shared by all levels. load places them on records whose
    * type byte at offset 2 is 7, or is 6 with bit 0x4 at offset 4 on levels other than 0. reset,
    * snapshot and update never remove them.
    */
   static Player hero = new Player();
   private int healthBarWidth;  // Health bar current fill (pixels)
   private int energyBarWidth;  // Energy bar current fill (pixels)
   static Actor companion = new Actor();
   /**
    * The per-level tables have 8 entries, so PrinceCanvas.currentLevel must stay in 0..7.
    */
   static int[] spriteCount = new int[8];
   static Actor[][] sprites = new Actor[8][];
   static int[][][] spriteBounds = new int[8][][];
   static int[][] spriteOffsets = new int[8][];
   /**
    * originalData holds the bytes as read, workingData the live state that actors load from and
    * save into, and backupData the checkpoint used by snapshot.
    */
   static byte[][] originalData = new byte[8][];
   static byte[][] workingData = new byte[8][];
   static byte[][] backupData = new byte[8][];
   static Sprite[] typeSprites;
   static boolean hudVisible;
   static int cameraX;  // Camera X position
   static int cameraY;  // Camera Y position
   static int cameraShake;  // Pending camera Y shift (shake effect)
   static Actor selectedSprite; // Selected target sprite

   private static int SPRITE_POOL_SIZE = 100;
   /**
    * slotOwner holds the record index a slot was given to, or -1 before first use.
    */
   static Actor[] spritePool = new Actor[SPRITE_POOL_SIZE];
   static short[] slotOwner = new short[SPRITE_POOL_SIZE];
   static boolean[] slotUsed = new boolean[SPRITE_POOL_SIZE];

   public Level() {
      for (int n = 0; n < SPRITE_POOL_SIZE; ++n) {
         Level.spritePool[n] = new Actor();
         Level.slotOwner[n] = -1;
         Level.slotUsed[n] = false;
      }
   }

   /**
    * Reads length bytes into the working buffer and copies them to the original, then walks the
    * records that follow the 2-byte record count. Each record starts with an unsigned short length
    * that excludes itself. With two records of length 20, they sit at offsets 2 and 24, and 46 is
    * returned as the offset past the last record.
    */
   public int load(InputStream stream, int length) throws Exception {
      int level = PrinceCanvas.currentLevel;
      Level.originalData[level] = new byte[length];
      Level.workingData[level] = new byte[length];
      Level.backupData[level] = new byte[length];
      PrinceCanvas.readStreamBytes(stream, Level.workingData[level], 0, length);
      System.arraycopy(Level.workingData[level], 0, Level.originalData[level], 0, length);
      Level.spriteCount[level] = PrinceCanvas.readUnsignedShort(Level.workingData[level], 0);
      Level.spriteBounds[level] = new int[Level.spriteCount[level]][];
      Level.sprites[level] = new Actor[Level.spriteCount[level]];
      Level.spriteOffsets[level] = new int[Level.spriteCount[level]];
      // Every sprites entry is still null here, so this only clears the companion's flags[3] and
      // copies the loaded bytes into backupData as the first checkpoint.
      snapshot(true);
      int offs = 2;
      for (int i = 0; i < Level.spriteCount[level]; ++i) {
         Level.spriteOffsets[level][i] = offs;
         byte b = Level.workingData[level][offs + 2];
         if (b != 7) {
            if (level != 0 && b == 6 && (Level.workingData[level][offs + 4] & 0x4) != 0x0) {
               Level.sprites[level][i] = Level.companion;
            }
         } else {
            Level.sprites[level][i] = Level.hero;
         }
         Level.spriteBounds[level][i] = new int[4];
         Level.spriteBounds[level][i][0] = PrinceCanvas.readUnsignedShort(Level.workingData[level], offs + 10);
         Level.spriteBounds[level][i][1] = PrinceCanvas.readUnsignedShort(Level.workingData[level], offs + 12);
         Level.spriteBounds[level][i][2] = PrinceCanvas.readUnsignedShort(Level.workingData[level], offs + 14);
         Level.spriteBounds[level][i][3] = PrinceCanvas.readUnsignedShort(Level.workingData[level], offs + 16);
         offs += 2 + PrinceCanvas.readUnsignedShort(Level.workingData[level], offs);
      }
      return offs;
   }

   /**
    * Clears every type sprite's image, so selectImage must run again before drawing. Drops pooled
    * actors of the current level without saving their state into workingData, and frees all pool
    * slots whichever level owned them.
    */
   public void reset() {
      int level = PrinceCanvas.currentLevel;
      if (Level.typeSprites != null) {
         for (int i = 0; i < Level.typeSprites.length; ++i) {
            Level.typeSprites[i].image = null;
         }
      }
      if (Level.sprites[level] != null) {
         for (int i = 0; i < Level.spriteCount[level]; ++i) {
            if (Level.sprites[level][i] != null && !Level.sprites[level][i].equals(Level.hero) && !Level.sprites[level][i].equals(Level.companion)) {
               Level.sprites[level][i] = null;
            }
         }
      }
      for (int i = 0; i < SPRITE_POOL_SIZE; ++i) {
         Level.slotOwner[i] = -1;
         Level.slotUsed[i] = false;
      }
   }

   /**
    * Takes a pool slot for record i and loads its state from workingData at the record's offset. A
    * type-6 actor in states 8 to 12 or 16 is linked to the companion, and a type-8 actor checks
    * its floor once at spawn.
    */
   static Actor spawnSprite(int i) {
      int level = PrinceCanvas.currentLevel;
      Actor sp = allocateSlot(i);
      Level.sprites[level][i] = sp;
      sp.load(Level.workingData[level], Level.spriteOffsets[level][i]);
      if (sp.type == 6 && ((sp.state >= 8 && sp.state <= 12) || sp.state == 16)) {
         sp.linked = Level.companion;
      }
      else if (sp.type == 8) {
         sp.checkFloorY(1, true);
      }
      return sp;
   }

   /**
    * Saving before the entry is nulled keeps the actor's current state in workingData, so the next
    * spawnSprite for this record resumes from it.
    */
   public void removeSprite(int i) {
      int level = PrinceCanvas.currentLevel;
      Level.sprites[level][i].save(Level.workingData[level], Level.spriteOffsets[level][i]);
      if (Level.selectedSprite != null && Level.selectedSprite.equals(Level.sprites[level][i])) {
         Level.selectedSprite = null;
      }
      Level.sprites[level][i] = null;
      releaseSlot(i);
   }

   /**
    * With save true, writes every live actor into workingData and copies the whole buffer to
    * backupData. With save false, restores workingData from that copy and discards pooled actors
    * so they respawn from it; hero and companion keep their objects and are not reloaded here.
    */
   static void snapshot(boolean save) {
      int level = PrinceCanvas.currentLevel;
      if (save) {
         if (Level.companion != null) {
            Level.companion.flags[3] = false;
         }
         for (int i = 0; i < Level.spriteCount[level]; ++i) {
            if (Level.sprites[level][i] != null) {
               Level.sprites[level][i].save(Level.workingData[level], Level.spriteOffsets[level][i]);
            }
         }
         System.arraycopy(Level.workingData[level], 0, Level.backupData[level], 0, Level.workingData[level].length);
      }
      else {
         System.arraycopy(Level.backupData[level], 0, Level.workingData[level], 0, Level.workingData[level].length);
         for (int i = 0; i < Level.spriteCount[level]; ++i) {
            if (Level.sprites[level][i] != null && !Level.sprites[level][i].equals(Level.hero) && !Level.sprites[level][i].equals(Level.companion)) {
               Level.sprites[level][i] = null;
               releaseSlot(i);
            }
         }
         if (Level.companion != null) {
            Level.companion.flags[3] = false;
         }
         Level.selectedSprite = null;
      }
   }

   /**
    * Order matters: images are rebound because reset cleared them, and both buffers are rewound
    * before any actor reloads from workingData. The camera is snapped with updateCamera(true)
    * before the visibility pass, so actors around the hero's start are spawned at once. Requires
    * typeSprites to be set.
    */
   public void restartLevel() {
      int level = PrinceCanvas.currentLevel;
      for (int n = 0; n < Level.typeSprites.length; ++n) {
         Level.typeSprites[n].selectImage();
      }
      System.arraycopy(Level.originalData[level], 0, Level.workingData[level], 0, Level.originalData[level].length);
      System.arraycopy(Level.originalData[level], 0, Level.backupData[level], 0, Level.originalData[level].length);
      Level.companion.reset();
      Level.hero.reset();
      Level.hero.resetState();
      for (int i = 0; i < Level.spriteCount[level]; ++i) {
         Actor sp = Level.sprites[level][i];
         if (sp != null) {
            sp.load(Level.workingData[level], Level.spriteOffsets[level][i]);
         }
      }
      Level.selectedSprite = null;
      updateCamera(true);
      for (int i = 0; i < Level.spriteCount[level]; ++i) {
         if (isOnScreen(Level.cameraX, Level.cameraY, i) && Level.sprites[level][i] == null) {
            spawnSprite(i);
         }
      }
      this.healthBarWidth = 0;
      this.energyBarWidth = 0;
      Level.hero.initialize();
   }

   public void render() {
      int level = PrinceCanvas.currentLevel;
      for (int i = 0; i < Level.spriteCount[level]; ++i) {
         Actor sp = Level.sprites[level][i];
         if (sp != null) {
            if (sp.flags[3]) {
               sp.draw(Level.cameraX, Level.cameraY);
            }
         }
      }
      // Sprite.draw leaves the clip narrowed to its last piece, so the full 176 by 208 area is
      // restored before the HUD.
      PrinceCanvas.screenGraphics.setClip(0, 0, 176, 208);
      PrinceCanvas.screenGraphics.clipRect(0, 0, 176, 208);
      if (Level.hero != null && Level.hudVisible) {
         drawHud();
      }
   }

   /**
    * Widths scale 7 charges to 63 pixels: with charges 4 and maxCharges 7, 36 pixels are filled,
    * 27 get the second colour, and the outline is 63 wide.
    */
   private void drawHud() {
      int barX = 24;
      int barY = 6;
      int barH = 6;

      int maxHpW = 63 * Level.hero.maxCharges / 7;
      this.healthBarWidth = 63 * Level.hero.charges / 7;
      PrinceCanvas.screenGraphics.setColor(16711680);
      PrinceCanvas.screenGraphics.fillRect(barX, barY, this.healthBarWidth, barH);
      PrinceCanvas.screenGraphics.setColor(2097152);
      PrinceCanvas.screenGraphics.fillRect(barX + this.healthBarWidth, barY, maxHpW - this.healthBarWidth, barH);
      PrinceCanvas.screenGraphics.setColor(16777215);
      PrinceCanvas.screenGraphics.drawRect(barX - 1, barY - 1, maxHpW, barH);

      if (Player.flags[2] > 0) {
         int maxEnW = 63 * Level.hero.maxEnergy / 100;
         int enW = 63 * Level.hero.energy / 100;
         // In state 0 the energy bar is skipped during the second half of every 600-unit cycle of
         // frameStart, making it blink, when energy is under 40 percent of its maximum or
         // hintIndex is 19. The health bar has already been drawn by then.
         if (PrinceCanvas.state == 0 && PrinceCanvas.frameStart % 600L > 300L &&
               (enW * 10 / maxEnW < 4 || PrinceCanvas.hintIndex == 19)) {
            return;
         }

         this.energyBarWidth = enW;
         int endX = 173 - maxEnW;
         PrinceCanvas.screenGraphics.setColor(33008);
         PrinceCanvas.screenGraphics.fillRect(endX + maxEnW - this.energyBarWidth, barY, this.energyBarWidth, barH);
         PrinceCanvas.screenGraphics.setColor(4128);
         PrinceCanvas.screenGraphics.fillRect(endX, barY, maxEnW - this.energyBarWidth, barH);
         PrinceCanvas.screenGraphics.setColor(16777215);
         PrinceCanvas.screenGraphics.drawRect(endX - 1, barY - 1, maxEnW, barH);
      }
   }

   /**
    * Scans from the last record down and returns the first visible actor of type 3, 4, 6 or 7,
    * other than target, that target.collidesAttack reports as hitting.
    */
   static Actor findAttacker(Actor target) {
      int level = PrinceCanvas.currentLevel;
      for (int i = Level.spriteCount[level] - 1; i >= 0; --i) {
         Actor t = Level.sprites[level][i];
         if (t != null && t.flags[3] && t != target) {
            int type = t.type;
            if (type == 3 || type == 7 || type == 4 || type == 6) {
               if (target.collidesAttack(t)) {
                  return t;
               }
            }
         }
      }
      return null;
   }

   /**
    * Positions carry 8 fractional bits, as the >> 8 conversions show, so 2048 is 8 pixels. Any
    * negative difference also passes the test.
    */
   static boolean isStoodOn(Actor plate) {
      int level = PrinceCanvas.currentLevel;
      for (int i = Level.spriteCount[level] - 1; i >= 0; --i) {
         Actor t = Level.sprites[level][i];
         if (t != null && t.flags[3]) {
            int type = t.type;
            if ((type == 7 || type == 8 || type == 6) && plate.collidesBox(t) && t.posY - plate.posY < 2048) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Walks records from last to first: visible records without an actor are spawned, and
    * off-screen actors are saved and removed unless flags[2] is set. The camera moves only after
    * all actors update, so this frame's decisions use the previous camera position.
    */
   public void update() {
      int level = PrinceCanvas.currentLevel;
      for (int i = Level.spriteCount[level] - 1; i >= 0; --i) {
         Actor sp = Level.sprites[level][i];
         if (isOnScreen(Level.cameraX, Level.cameraY, i)) {
            if (sp == null) {
               sp = spawnSprite(i);
            }
         } else if (sp != null && !sp.flags[2] && !sp.equals(Level.hero) && !sp.equals(Level.companion)) {
            int type = sp.type;
            if (type == 8 && sp.state == 3 && sp.linked != null) {
               sp.linked.linked = null;
            }
            removeSprite(i);
            continue;
         }
         if (sp != null) {
            sp.update(Level.cameraX, Level.cameraY);
         }
      }
      updateCamera(false);
   }

   /**
    * Inclusive overlap of the record's box, stored as left, top, right, bottom, with the view.
    * With camX 100 and a box from x 270 to 300, 100 + 176 = 276 reaches 270, so the record is on
    * screen.
    */
   boolean isOnScreen(int camX, int camY, int index) {
      int level = PrinceCanvas.currentLevel;
      return camX <= Level.spriteBounds[level][index][2] && camY <= Level.spriteBounds[level][index][3] &&
              camX + 176 >= Level.spriteBounds[level][index][0] && camY + 208 >= Level.spriteBounds[level][index][1];
   }

   static boolean collides(int y, int x, boolean toRight) {
      int level = PrinceCanvas.currentLevel;
      for (int i = 0; i < Level.spriteCount[level]; ++i) {
         Actor sp = Level.sprites[level][i];
         if (sp != null && sp.flags[3]) {
            int type = sp.type;
            if (type == 8) {
               int spX = sp.posX >> 8;
               int spY = sp.posY >> 8;
               // Type 8 counts as 34 pixels wide from its X and 32 tall above its Y. Facing left
               // at x 100, an actor at spX 50 has its right edge at 84, inside 72 to 100, so it
               // blocks.
               if (spY > y && spY - 32 < y + 54) {
                  if ((!toRight && spX + 34 < x && spX + 34 > x - 28) || (toRight && spX > x && spX < x + 28)) {
                     return true;
                  }
               }
            } else if (type == 6) {
               int spX = sp.posX >> 8;
               int spY = sp.posY >> 8;
               if (spY > y && spY - 44 < y + 54) {
                  if ((!toRight && spX - 12 < x && spX + 12 > x - 28) || (toRight && spX + 12 > x && spX - 12 < x + 28)) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   static Actor allocateSlot(int index) {
      for (int n = 0; n < SPRITE_POOL_SIZE; ++n) {
         if (!Level.slotUsed[n]) {
            Level.slotOwner[n] = (short)index;
            Level.slotUsed[n] = true;
            Level.spritePool[n].reset();
            return Level.spritePool[n];
         }
      }
      return null;
   }

   static void releaseSlot(int index) {
      for (int n = 0; n < SPRITE_POOL_SIZE; ++n) {
         if (Level.slotOwner[n] == index) {
            Level.slotUsed[n] = false;
            Level.spritePool[n].reset();
            break;
         }
      }
   }

   /**
    * Limits the camera's step per frame. A delta no larger in magnitude than speed is returned
    * unchanged; otherwise speed is removed when both share a sign, the rest becomes a step of 1, 2
    * or 4 by size, and speed is added back when it points the same way. With delta 50 and speed 3,
    * 47 remains, which is at least 32, so the result is 4 + 3 = 7.
    */
   private static int clampDelta(int delta, int speed) {
      if (Math.abs(delta) > Math.abs(speed)) {
         if (speed != 0 && delta / speed > 0) {
            delta -= speed;
         }
         if (delta > 0) {
            if (delta < 8) delta = 1;
            else if (delta < 32) delta = 2;
            else delta = 4;
            if (speed > 0) delta += speed;
         } else {
            if (delta > -8) delta = -1;
            else if (delta > -32) delta = -2;
            else delta = -4;
            if (speed < 0) delta += speed;
         }
      }
      return delta;
   }

   /**
    * Targets are offsets from the current camera, not absolute positions. 88 and 104 are half of
    * the 176 by 208 view, which centres the view on the chosen point, with Y also moved to the
    * middle of the hero's hit box.
    */
   static void updateCamera(boolean immediate) {
      int targetX = -1;
      int targetY = -1;
      // A selected sprite less than 132 pixels across and 156 pixels down from the hero makes the
      // view centre on their midpoint; otherwise it follows the hero shifted by Player.offsetX and
      // offsetY.
      if (Level.selectedSprite != null) {
         int dx = Level.hero.posX - Level.selectedSprite.posX >> 8;
         int dy = Level.hero.posY - Level.selectedSprite.posY >> 8;
         if (dx < 0) dx = -dx;
         if (dy < 0) dy = -dy;
         if (dx < 132 && dy < 156) {
            targetX = ((Level.hero.posX + Level.selectedSprite.posX) / 2 >> 8) - 88 - Level.cameraX;
            targetY = ((Level.hero.posY + Level.selectedSprite.posY) / 2 >> 8) + (Level.hero.getHitBox()[3] + Level.hero.getHitBox()[1]) / 2 - 104 - Level.cameraY;
         } else {
            targetX = -1;
            targetY = -1;
         }
      }
      if (targetX == -1) {
         int baseX = (Level.hero.posX >> 8) - 88;
         int baseY = (Level.hero.posY >> 8) + (Level.hero.getHitBox()[3] + Level.hero.getHitBox()[1]) / 2 - 104;
         targetX = baseX + (Player.offsetX - Level.cameraX);
         targetY = baseY + (Player.offsetY - Level.cameraY);
      }
      // Immediate mode jumps the full distance and requests a redraw. Otherwise clampDelta eases
      // the move using the hero's pixel velocity, and nothing moves while Player.hit is set.
      if (immediate) {
         PrinceCanvas.needsRedraw = true;
         Level.cameraX += targetX;
         Level.cameraY += targetY;
      } else if (!Player.hit) {
         Level.cameraX += clampDelta(targetX, Level.hero.velX >> 8);
         Level.cameraY += clampDelta(targetY, Level.hero.velY >> 8);
         // Shake adds 8 on odd counts and subtracts 8 on even ones: starting from 2 it gives -8
         // then +8, a net shift of zero.
         if (Level.cameraShake > 0) {
            Level.cameraY += (Level.cameraShake % 2 == 1 ? 8 : -8);
            --Level.cameraShake;
         }
      }
      int level = PrinceCanvas.currentLevel;
      if (Level.cameraX < 0) Level.cameraX = 0;
      if (Level.cameraX > PrinceCanvas.levelWidths[level] * PrinceCanvas.tileWidth - 176) {
         Level.cameraX = PrinceCanvas.levelWidths[level] * PrinceCanvas.tileWidth - 176;
      }
      if (Level.cameraY < 0) Level.cameraY = 0;
      if (Level.cameraY > PrinceCanvas.levelHeights[level] * PrinceCanvas.tileHeight - 208) {
         Level.cameraY = PrinceCanvas.levelHeights[level] * PrinceCanvas.tileHeight - 208;
      }
   }
}
