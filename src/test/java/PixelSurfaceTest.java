import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * PixelSurface.blit into a 4x3 owned surface (8x6 buffer pixels, coordinates in half units) from a
 * 4x4 indexed source whose index is its position (index 15 is 200), palette entry i = 1000 + i.
 * The source is opaque unless a test says otherwise.
 */
public class PixelSurfaceTest {

    private static PixelSurface source() {
        return source(false);
    }

    private static PixelSurface source(boolean transparent) {
        byte[] idx = new byte[16];
        for (int i = 0; i < 16; i++) {
            idx[i] = (byte) i;
        }
        idx[15] = (byte) 200;
        short[] pal = new short[256];
        for (int i = 0; i < 256; i++) {
            pal[i] = (short) (1000 + i);
        }
        return new PixelSurface(idx, pal, 4, 4, transparent, 0);
    }

    private static int count(short[] p, int v) {
        int n = 0;
        for (short s : p) {
            n += s == v ? 1 : 0;
        }
        return n;
    }

    /** Left of and above the target: the cut moves the source start on. */
    @Test
    public void cutsLeftAndTop() {
        PixelSurface d = new PixelSurface(4, 3, false);
        d.blit(source(), -1, -1, 2, 2, 0, 0);
        assertEquals(1010, d.pixels[0]);
        assertEquals(1011, d.pixels[1]);
        assertEquals(1014, d.pixels[8]);
        assertEquals(1200, d.pixels[9]);
        assertEquals(44, count(d.pixels, 0));
    }

    /** Past the right and bottom edges: nothing wraps into the next row; index 0 is drawn. */
    @Test
    public void cutsRightAndBottom() {
        PixelSurface d = new PixelSurface(4, 3, false);
        d.blit(source(), 3, 2, 2, 2, 0, 0);
        assertEquals(1000, d.pixels[4 * 8 + 6]);
        assertEquals(1001, d.pixels[4 * 8 + 7]);
        assertEquals(1004, d.pixels[5 * 8 + 6]);
        assertEquals(1005, d.pixels[5 * 8 + 7]);
        assertEquals(44, count(d.pixels, 0));
    }

    /** Outside the source: a negative source x moves the target on; past its edges is cut. */
    @Test
    public void cutsOutsideTheSource() {
        PixelSurface d = new PixelSurface(4, 3, false);
        d.blit(source(), 0, 0, 4, 4, -1, 1);
        assertEquals(1008, d.pixels[2]);
        assertEquals(1011, d.pixels[5]);
        assertEquals(1012, d.pixels[8 + 2]);
        assertEquals(1200, d.pixels[8 + 5]);
        assertEquals(40, count(d.pixels, 0));
    }

    /**
     * The source's flag decides: a transparent one leaves index 0 pixels as they were, on an
     * opaque surface too, and an opaque one draws them, on a transparent surface too.
     */
    @Test
    public void transparentSourceSkipsIndexZero() {
        PixelSurface d = new PixelSurface(4, 3, false);
        Arrays.fill(d.pixels, (short) 7);
        d.blit(source(true), 0, 0, 2, 2, 0, 0);
        assertEquals(7, d.pixels[0]);
        assertEquals(1001, d.pixels[1]);
        assertEquals(1200, d.pixels[3 * 8 + 3]);
        assertEquals(48 - 15, count(d.pixels, 7));

        d = new PixelSurface(4, 3, true);
        Arrays.fill(d.pixels, (short) 7);
        d.blit(source(false), 0, 0, 2, 2, 0, 0);
        assertEquals(1000, d.pixels[0]);
        assertEquals(48 - 16, count(d.pixels, 7));
    }
}
