/*
 * Reads a sprite description from a stream and draws its frames from a shared image. Pieces are
 * source rectangles of four unsigned bytes (x, y, width, height). A frame is a list of four-byte
 * placements (piece index, transform, signed x and y offsets). An animation is a list of (frame,
 * ticks) byte pairs with a flag byte and up to four motion values. load must run first, then
 * selectImage binds the image chosen by kind, and draw composes a frame by clipping to each
 * piece's destination and drawing the whole image shifted so only that piece shows.
 */
package pop2;

import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
   Image image;
   int kind = -1;  // Selects the image, see selectImage()
   byte[] pieces;
   /**
    * Eight bytes per frame: the first four are read only when the frame's flag byte has 0x80 set
    * and the last four only with 0x40, otherwise they stay zero.
    */
   byte[] attributes;
   byte[][] frames;
   byte[][] animFrames;
   byte[] animLength;
   byte[] animFlags;
   /**
    * Four slots per animation, filled from the first; unread slots stay zero.
    */
   short[] animMotion;

   /**
    * Returns the number of bytes consumed, including the unused first byte of each frame header,
    * so the caller can track its position in the stream.
    */
   public int load(InputStream inputstream) throws Exception {
      int total = 0;
      this.kind = PrinceCanvas.readStreamShort(inputstream);
      total += 2;
      final int pieceCount = PrinceCanvas.readStreamShort(inputstream);
      total += 2;
      this.pieces = new byte[pieceCount * 4];
      total += PrinceCanvas.readStreamBytes(inputstream, this.pieces, 0, pieceCount * 4);
      final int frameCount = PrinceCanvas.readStreamShort(inputstream);
      total += 2;
      this.attributes = new byte[frameCount * 8];
      this.frames = new byte[frameCount][];

      for (int i = 0; i < frameCount; ++i) {
         PrinceCanvas.readStreamByte(inputstream);
         final int flags = PrinceCanvas.readStreamByte(inputstream);
         final int frameLen = PrinceCanvas.readStreamByte(inputstream);
         total += 3;
         this.frames[i] = new byte[frameLen * 4];
         total += PrinceCanvas.readStreamBytes(inputstream, this.frames[i], 0, frameLen * 4);

         if ((flags & 0x80) != 0) {
            total += PrinceCanvas.readStreamBytes(inputstream, this.attributes, i * 8, 4);
         }

         if ((flags & 0x40) != 0) {
            total += PrinceCanvas.readStreamBytes(inputstream, this.attributes, i * 8 + 4, 4);
         }
      }

      final int animCount = PrinceCanvas.readStreamShort(inputstream);
      total += 2;
      this.animLength = new byte[animCount];
      this.animFrames = new byte[animCount][];
      this.animFlags = new byte[animCount];
      this.animMotion = new short[animCount * 4];

      for (int anim = 0; anim < animCount; ++anim) {
         final int dataSize = PrinceCanvas.readStreamByte(inputstream);
         final int posCount = PrinceCanvas.readStreamByte(inputstream);
         total += 2;
         this.animLength[anim] = (byte)posCount;
         this.animFrames[anim] = new byte[posCount * 2];
         total += PrinceCanvas.readStreamBytes(inputstream, this.animFrames[anim], 0, posCount * 2);
         this.animFlags[anim] = (byte)PrinceCanvas.readStreamByte(inputstream);
         ++total;
         // The motion count is what dataSize leaves after the count byte, the pairs and the flag
         // byte: dataSize 12 with 3 pairs gives (12 - 1 - 6 - 1) / 2 = 2 values. It must not
         // exceed the 4 slots reserved per animation.
         final int shortCount = (dataSize - 1 - posCount * 2 - 1) / 2;

         for (int j = 0; j < shortCount; ++j) {
            this.animMotion[anim * 4 + j] = (short)PrinceCanvas.readStreamShort(inputstream);
            total += 2;
         }
      }

      return total;
   }

   /**
    * Kinds 28 to 32 bind one of PrinceCanvas's shared images; any other kind leaves image
    * unchanged, which is null after Level.reset. The result is always true.
    */
   boolean selectImage() {
      switch (this.kind) {
         case 30:
            this.image = PrinceCanvas.sandmanImage;
            break;
         case 29:
            this.image = PrinceCanvas.princeImage;
            break;
         case 32:
            this.image = PrinceCanvas.waterImage;
            break;
         case 31:
            this.image = PrinceCanvas.fireImage;
            break;
         case 28:
            this.image = PrinceCanvas.miscImage;
            break;
      }
      return true;
   }

   /**
    * Both accessors return -1 for an animation or step out of range. Values come from signed
    * bytes, so stored values above 127 read as negative.
    */
   public int getFrameTicks(int anim, int step) {
      if (anim < 0 || anim >= this.animLength.length) {
         return -1;
      }
      if (step < 0 || step >= this.animLength[anim]) {
         return -1;
      }
      return this.animFrames[anim][step * 2 + 1];
   }

   public int getAnimFrame(int anim, int step) {
      if (anim < 0 || anim >= this.animLength.length) {
         return -1;
      }
      if (step < 0 || step >= this.animLength[anim]) {
         return -1;
      }
      return this.animFrames[anim][step * 2];
   }

   /**
    * frameIndex must name a loaded frame and image must be set. Placements are drawn in order, so
    * later ones cover earlier ones.
    */
   public void draw(int x, int y, boolean flipX, boolean flipY, int frameIndex) {
      byte[] data = this.frames[frameIndex];
      int imgW = this.image.getWidth();
      int imgH = this.image.getHeight();

      for (int i = 0; i < data.length; i += 4) {
         int pieceIdx = (data[i] & 0xFF) * 4;
         int transform = data[i + 1] & 0xFF;

         int srcX = this.pieces[pieceIdx] & 0xFF;
         int srcY = this.pieces[pieceIdx + 1] & 0xFF;
         int w = this.pieces[pieceIdx + 2] & 0xFF;
         int h = this.pieces[pieceIdx + 3] & 0xFF;

         // Pieces that extend past the image are cut to its edges, and any left with no area are
         // skipped.
         if (srcX + w > imgW) w = imgW - srcX;
         if (srcY + h > imgH) h = imgH - srcY;
         if (w <= 0 || h <= 0) continue;

         int rigidDestX, rigidDestY;
         // Flipping the whole sprite mirrors each offset around (x, y) and toggles transform bit 0
         // or 1, so a placement that was already flipped is drawn unflipped.
         if (flipX) {
            rigidDestX = x - data[i + 2];
            transform ^= 1;
         } else {
            rigidDestX = x + data[i + 2];
         }
         if (flipY) {
            rigidDestY = y - data[i + 3];
            transform ^= 2;
         } else {
            rigidDestY = y + data[i + 3];
         }

         int destX, destY, drawW, drawH;
         // With bit 2 set the piece is drawn with width and height swapped, and the destination
         // moves left when bit 0 is clear rather than when it is set.
         if ((transform & 0x4) != 0) {
            // Width and height are swapped
            destX = rigidDestX; destY = rigidDestY;
            drawW = h; drawH = w;
            if ((transform & 0x1) == 0) destX -= drawW;
            if ((transform & 0x2) != 0) destY -= drawH;
         } else {
            // Standard, flipped or 180-degree
            destX = rigidDestX; destY = rigidDestY;
            drawW = w; drawH = h;
            if ((transform & 0x1) != 0) destX -= drawW;
            if ((transform & 0x2) != 0) destY -= drawH;
         }

         // Transforms 1-3 are drawn through screenDirect; the others only move the source offset
         int rotAngle = 0;
         switch (transform) {
            case 1: rotAngle = DirectGraphics.FLIP_HORIZONTAL;
                     srcX = imgW - srcX - w; // Mirror source X
               break;

            case 2: rotAngle = DirectGraphics.FLIP_VERTICAL;
               srcY = imgH - srcY - h;
               break;
            case 3: rotAngle = DirectGraphics.ROTATE_180;
                  srcX = imgW - srcX - w;
                  srcY = imgH - srcY - h;
               break;
            case 4: {
               rotAngle = 0;
               final int swap = srcX; srcX = imgH - srcY - h;srcY = swap;
                    break;
                }
            case 5: {
               rotAngle = 0;
               final int swap = srcX; srcX = srcY;  srcY = swap;
               break;
            }
            case 6: {
               rotAngle = 0;
               final int swap = srcX; srcX = imgH - srcY - h; srcY = imgW - swap-w;
                  break;
            }
            case 7: {
               rotAngle = 0;
               final int swap = srcX; srcX = srcY; srcY = imgW - swap-w;
                  break;
            }
            default: rotAngle = 0; // 0 and others are standard placement
               break;

         }

         // Placements entirely above or below the 208-pixel screen height are skipped, and a
         // partly visible one is clipped to the rows on screen.
         if (destY + drawH >= 0 && destY < 208) {
            if (destY < 0) {
               PrinceCanvas.screenGraphics.setClip(destX, 0, drawW, drawH + destY);
               PrinceCanvas.screenGraphics.clipRect(destX, 0, drawW, drawH + destY);
            } else if (destY + drawH > 208) {
               PrinceCanvas.screenGraphics.setClip(destX, destY, drawW, 208 - destY);
               PrinceCanvas.screenGraphics.clipRect(destX, destY, drawW, 208 - destY);
            } else {
               PrinceCanvas.screenGraphics.setClip(destX, destY, drawW, drawH);
               PrinceCanvas.screenGraphics.clipRect(destX, destY, drawW, drawH);
            }

            if (rotAngle == 0) {
               // The whole image is drawn at the destination minus the source corner, so with the
               // clip above only the piece shows: a piece at source (40, 10) placed at (100, 50)
               // draws the image at (60, 40).
               PrinceCanvas.screenGraphics.drawImage(this.image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
               PrinceCanvas.screenDirect.drawImage(this.image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, rotAngle);
            }
         }
      }
   }
}
