/*
 * Stand-in for Nokia's UI API, which no registry serves: the flips and the two pixel formats that
 * this game uses, drawn with MIDP 2's drawRegion and RGB images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics graphics) {
        g = graphics;
    }

    /**
     * Draws the whole image, mirrored left-right and/or upside down as asked.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        if (h && v) {
            transform = Sprite.TRANS_ROT180;
        } else if (h) {
            transform = Sprite.TRANS_MIRROR;
        } else if (v) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Format 444 is opaque 4-bit red, green, blue; format 4444 has 4 bits of alpha first.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        for (int row = 0; row < height; row++) {
            int src = offset + (v ? height - 1 - row : row) * scanlength;
            for (int col = 0; col < width; col++) {
                int p = pixels[src + (h ? width - 1 - col : col)];
                int a = format == 4444 ? (p >> 12) & 0xF : 0xF;
                rgb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000
                        | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        // An image, not drawRGB, so that what falls outside the target is clipped.
        g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.LEFT | Graphics.TOP);
    }
}
