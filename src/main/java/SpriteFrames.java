/*
 * Decodes a binary sprite description into atlas rectangles, frames and per-sprite cell tables,
 * and draws frames onto an MIDP Graphics as pieces of an image atlas. load must run first, because
 * it fills every array that the draw methods and getCellIndex read. Each frame is a list of 4-byte
 * parts that point into regions. Drawing combines a flip of the whole frame with each part's own
 * flip bits through getTransform.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
  /**
   * Four shorts per region (x, y, width, height in the atlas), each 0..255 because load reads them
   * as unsigned bytes.
   */
  short[] regions;
  byte[][] frames;
  byte[][] cellData;
  /**
   * Four bytes per frame, starting at frame index times 4; frameOriginY uses the same layout.
   */
  byte[] frameOriginX;
  byte[] frameOriginY;
  byte[] spriteFlags;
  byte[] cellCounts;
  /**
   * Four slots per sprite, starting at sprite index times 4.
   */
  short[] spriteExtras;

  public final void drawFrame(Graphics g, Image atlas, int x, int y, boolean flipH, boolean flipV, int frameIndex) {
    byte[] raw = frames[frameIndex];

    // Each frame part is 4 bytes: region index, flip bits, x offset, y offset.
    for (int idx = 0; idx < raw.length; idx += 4) {
      // The unsigned byte is shifted by 2 to reach the region's quadruple, so part byte 3 reads
      // regions[12..15].
      int region = (raw[idx] & 0xFF) << 2;
      int rawFlip = raw[idx + 1] & 0xFF;
      short srcX = regions[region];
      short srcY = regions[region + 1];
      short srcW = regions[region + 2];
      short srcH = regions[region + 3];
      // XOR means a part that is flipped inside a flipped frame is drawn unflipped.
      boolean drawFlipH = flipH ^ (rawFlip & 1) != 0;
      boolean drawFlipV = flipV ^ (rawFlip & 2) != 0;
      // A whole-frame flip mirrors the offset around the anchor, so offset 10 becomes x - 10.
      int px = flipH ? x - raw[idx + 2] : x + raw[idx + 2];
      int py = flipV ? y - raw[idx + 3] : y + raw[idx + 3];
      // drawRegion still places the image by its top-left corner, so the width is subtracted when
      // the net flip is set. With flipH, offset 10 and width 16, the part spans x-26..x-10, the
      // mirror of x+10..x+26.
      int dx = px - (drawFlipH ? srcW : 0);
      int dy = py - (drawFlipV ? srcH : 0);
      // 20 is the TOP|LEFT anchor.
      g.drawRegion(atlas, srcX, srcY, srcW, srcH, getTransform(drawFlipH, drawFlipV), dx, dy, 20);
    }
  }

  public final void drawFrameFromAtlas(Graphics g, int atlasIdx, int x, int y, boolean flipH, boolean flipV, int frameIndex) {
    byte[] raw = frames[frameIndex];

    for (int idx = 0; idx < raw.length; idx += 4) {
      int region = (raw[idx] & 0xFF) << 2;
      int rawFlip = raw[idx + 1] & 0xFF;
      short srcX = regions[region];
      short srcY = regions[region + 1];
      short srcW = regions[region + 2];
      short srcH = regions[region + 3];
      boolean drawFlipH = flipH ^ (rawFlip & 1) != 0;
      boolean drawFlipV = flipV ^ (rawFlip & 2) != 0;
      int px = flipH ? x - raw[idx + 2] : x + raw[idx + 2];
      int py = flipV ? y - raw[idx + 3] : y + raw[idx + 3];
      int dx = px - (drawFlipH ? srcW : 0);
      int dy = py - (drawFlipV ? srcH : 0);
      int transform = getTransform(drawFlipH, drawFlipV);
      // The atlas comes from the shared SpriteLoader.images array, so that array must be filled
      // before drawing.
      Image atlas = SpriteLoader.images[atlasIdx];
      g.drawRegion(atlas, srcX, srcY, srcW, srcH, transform, dx, dy, 20);
    }
  }

  public final int getCellIndex(int spriteIdx, int slot) {
    if (spriteIdx < 0 || spriteIdx >= cellCounts.length) {
      return -1;
    }
    if (slot < 0 || slot >= cellCounts[spriteIdx]) {
      return -1;
    }
    // Cells are byte pairs, and only the first byte of the pair is returned, as 0..255.
    return cellData[spriteIdx][slot << 1] & 0xFF;
  }

  public final void load(DataInputStream in) throws Exception {
    // Two header values are read and discarded.
    in.readUnsignedShort();
    in.readUnsignedShort();
    int regionCount = in.readUnsignedShort();
    regions = new short[regionCount * 4];

    for (int i = 0; i < regionCount; i++) {
      regions[i * 4] = (short) (in.readByte() & 0xFF);
      regions[i * 4 + 1] = (short) (in.readByte() & 0xFF);
      regions[i * 4 + 2] = (short) (in.readByte() & 0xFF);
      regions[i * 4 + 3] = (short) (in.readByte() & 0xFF);
    }

    int frameCount = in.readUnsignedShort();
    frameOriginX = new byte[frameCount * 4];
    frameOriginY = new byte[frameCount * 4];
    frames = new byte[frameCount][];

    for (int i = 0; i < frameCount; i++) {
      // One byte is skipped before each frame's part count.
      in.readUnsignedByte();
      int size = in.readUnsignedByte();
      frames[i] = new byte[size * 4];
      in.readFully(frames[i], 0, size * 4);
      in.readFully(frameOriginX, i << 2, 4);
      in.readFully(frameOriginY, i << 2, 4);
    }

    int spriteCount = in.readUnsignedShort();
    cellCounts = new byte[spriteCount];
    cellData = new byte[spriteCount][];
    spriteFlags = new byte[spriteCount];
    spriteExtras = new short[spriteCount * 4];

    for (int i = 0; i < spriteCount; i++) {
      int totalLength = in.readUnsignedByte();
      int cellCount = in.readUnsignedByte();
      cellCounts[i] = (byte) cellCount;
      cellData[i] = new byte[cellCount * 2];
      in.readFully(cellData[i], 0, cellCount * 2);
      spriteFlags[i] = (byte) in.readUnsignedByte();
      // totalLength counts the cell-count byte, the cell pairs, the flag byte and the two-byte
      // extras, so totalLength 10 with 2 cells gives (10-1-4-1)/2 = 2 extras.
      int extraCount = (totalLength - 1 - (cellCount * 2) - 1) / 2;

      for (int j = 0; j < extraCount; j++) {
        // Only the high byte is kept, sign-extended.
        spriteExtras[i * 4 + j] = (short) (in.readShort() >> 8);
      }
    }

    // The stream is closed here, so the caller cannot read anything after the sprite data from it.
    in.close();
  }

  // Maps flip flags to a Sprite transform constant (MIRROR, MIRROR_ROT180, ROT180).
  private static int getTransform(boolean flipH, boolean flipV) {
    if (!flipH && !flipV) {
      return 0;
    }
    if (flipH && !flipV) {
      return 2;
    }
    if (!flipH && flipV) {
      return 1;
    }
    return 3;
  }
}
