/*
 * Converts palette-indexed images into a 16-bit pixel buffer and draws that buffer on screen at
 * double size. A surface built from indices and a palette serves only as a blit source. A surface
 * built by size owns a buffer of width*2 by height*2 shorts and is the only kind that blit, clear,
 * setSize and paint act on. blit clips and copies palette colours into the buffer, and paint hands
 * the buffer to Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class PixelSurface {

    /**
     * True only for the buffer constructor, and each drawing method returns at once when it is
     * false.
     */
    public boolean ownsPixels;
    public boolean transparent;

    /**
     * One byte per pixel, each an index into palette, in rows of width bytes as blit reads them.
     */
    public byte[] indices;

    public short[] pixels;
    public short[] palette;

    public int width;
    public int height;
    /**
     * Fixed at construction as the buffer's capacity; a 88 by 72 surface holds 88*72*4 = 25344
     * shorts.
     */
    public int pixelCount;
    public int depth;

    public PixelSurface(byte[] surfaceIndices, short[] surfacePalette,
            int surfaceWidth, int surfaceHeight, boolean hasTransparency, int surfaceDepth) {
        indices = surfaceIndices;
        palette = surfacePalette;
        width = surfaceWidth;
        height = surfaceHeight;
        depth = surfaceDepth;
        ownsPixels = false;
        transparent = hasTransparency;
    }

    public PixelSurface(int surfaceWidth, int surfaceHeight, boolean hasTransparency) {

        // Each logical pixel covers a 2 by 2 block, hence four shorts.
        pixelCount = surfaceWidth * surfaceHeight * 4;


        pixels = new short[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            pixels[i] = 0;
        }
        width = surfaceWidth;
        height = surfaceHeight;
        ownsPixels = true;
        transparent = hasTransparency;
    }

    public final void setSize(int newWidth, int newHeight) {

        if (!ownsPixels) {
            return;
        }

        if (newWidth * newHeight * 4 > pixelCount) {
            // The width is kept and the height cut to fit the capacity. With capacity 40000,
            // setSize(200, 80) needs 64000, so the height becomes 10000 / 200 = 50.
            newHeight = ((pixelCount / 4) / newWidth);
        }

        width = newWidth;
        height = newHeight;
    }

    public final void clear() {

        if (!ownsPixels) {
            return;
        }

        // Clears only the region of the current size, not the whole capacity.
        int size = width * height * 4;
        for (int i = 0; i < size; i++) {
            pixels[i] = 0;
        }
    }

    public final void blit(PixelSurface source, int x, int y, int w, int h, int srcX, int srcY) {

        if (!ownsPixels) {
            return;
        }

        byte[] srcData = source.indices;
        short[] srcPalette = source.palette;
        int srcWidth = source.width;

        // Coordinates are given in half units; the pixel buffer is twice as wide and high.
        x *= 2;
        y *= 2;
        w *= 2;
        h *= 2;
        srcX *= 2;
        srcY *= 2;

        // Worked case: x = -3, w = 10 double to -6 and 20, then w becomes 14, srcX moves right by
        // 6 and x becomes 0.
        if (x < 0) {
            w += x;
            srcX -= x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            srcY -= y;
            y = 0;
        }

        // Clips against the doubled destination edge, width*2 shorts per row.
        if (x + w >= width * 2) {
            w -= (x + w) - (width * 2);
        }
        if (y + h >= height * 2) {
            h -= (y + h) - (height * 2);
        }

        // A negative source origin moves the destination start instead, keeping the two aligned.
        if (srcX < 0) {
            x -= srcX;
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            y -= srcY;
            h += srcY;
            srcY = 0;
        }

        // Source bounds use source.width and source.height undoubled, since source rows are
        // srcWidth bytes long.
        if (srcX + w >= srcWidth) {
            w -= (srcX + w) - srcWidth;
        }
        if (srcY + h >= source.height) {
            h -= (srcY + h) - source.height;
        }

        // Only w is tested because h <= 0 makes destEnd no greater than destRow, so the row loops
        // run zero times.
        if (w <= 0) {
            return;
        }

        // Destination rows are width*2 shorts apart and source rows srcWidth bytes apart.
        int destRow = y * width * 2;
        int destEnd = (y + h) * width * 2;
        int srcRow = srcY * srcWidth;

        if (!source.transparent) {
            for (; destRow < destEnd; destRow += width * 2) {
                int destPtr = destRow + x;
                int rowEnd = destPtr + w;
                int srcPtr = srcX + srcRow;
                while (destPtr < rowEnd) {
                    // Masking with 0xFF turns the signed byte into a palette slot from 0 to 255.
                    pixels[destPtr++] = srcPalette[srcData[srcPtr++] & 0xFF];
                }
                srcRow += srcWidth;
            }
        } else {
            // index 0 is the transparent colour and is skipped
            for (; destRow < destEnd; destRow += width * 2) {
                int destPtr = destRow + x;
                int rowEnd = destPtr + w;
                int srcPtr = srcX + srcRow;
                for (; destPtr < rowEnd; destPtr++) {
                    byte index = srcData[srcPtr++];
                    if (index != 0) {
                        pixels[destPtr] = srcPalette[index & 0xFF];
                    }
                }
                srcRow += srcWidth;
            }
        }
    }

    public final void paint(Graphics g, int x, int y, int transformation) {
        if (!ownsPixels) {
            return;
        }
        x *= 2;
        y *= 2;
        // The clip covers exactly the doubled surface at the doubled position.
        g.setClip(x, y, width * 2, height * 2);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (!transparent) {
            // The format 444 ignores alpha for opaque surfaces, while 4444 carries an alpha
            // nibble, so cleared zero pixels show through on transparent ones.
            dg.drawPixels(pixels, false, 0, width * 2, x, y, width * 2, height * 2, transformation, 444);
        } else {
            dg.drawPixels(pixels, true, 0, width * 2, x, y, width * 2, height * 2, transformation, 4444);
        }
    }
}
