/*
 * Plays and draws frame animations stored in a binary data block that is read through a
 * DataReader. selectAnimation looks up a name in the owner's animation table, reads each frame's
 * duration, offset, size and drawing-data position, and leaves the sprite paused. playAnimation or
 * setDirection then starts playback, and each advanceFrame call counts one tick and recomputes the
 * clamped screen position. paintFrame draws the current frame straight onto the Graphics one
 * fragment at a time, from an image at twice the data scale, and uses DirectGraphics flips for
 * mirroring. renderFrame instead composes the fragments into a PixelSurface and flips that buffer
 * once.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Index of the frame being shown; when playback passes the end, advanceFrame leaves it on the
     * last frame reached in the play direction.
     */
    public int frameIndex;
    public int frameCount;
    /**
     * Length of the per-frame arrays. They are reallocated only when an animation has more frames
     * than this, so entries past frameCount may still hold data from an earlier animation.
     */
    private int capacity;
    /**
     * Logical position passed to owner.toScreenX/toScreenY; playAnimation can shift it by frame
     * offsets and clamps it to the same bounds used for screenX/screenY.
     */
    public int posX;
    public int posY;
    /**
     * Drawn top-left corner, recomputed by every advanceFrame call from posX/posY plus the current
     * frame's offset (negated when mirrored), then clamped.
     */
    public int screenX;
    public int screenY;
    /**
     * Size of the current frame, copied from the frame table by advanceFrame; renderFrame sizes
     * its buffer from it.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Size given to the constructor; it is passed to toScreenX/toScreenY and also keeps the right
     * and bottom edges inside the screen bounds.
     */
    public int width;
    public int height;
    public int layer;
    /**
     * Sheet drawn by paintFrame; its pixels are at twice the scale of the fragment data, so every
     * coordinate is shifted left by one before use.
     */
    public Image image;
    public PixelSurface renderer;
    public PixelSurface sourceSheet;
    /**
     * Clamp bounds: posX and screenX are kept within minX..screenWidth-width-rightMargin, and the
     * same holds vertically. The constructor sets all four to -1000, which leaves a wide range:
     * with screenWidth 240 and width 32 it spans -1000..1208.
     */
    public int minX;
    public int minY;
    public int rightMargin;
    public int bottomMargin;
    /**
     * Mirroring negates the frame offsets and flips the drawing.
     */
    public boolean mirrorX;
    public boolean mirrorY;
    /**
     * reader.position is shared state; selectAnimation, paintFrame and renderFrame each seek it
     * before reading.
     */
    private DataReader reader;
    private int dataOffset;
    /**
     * Ticks left before the current frame ends; set from frameDurations on each frame change.
     */
    public int frameTicks;
    /**
     * Reader position of each frame's part list; frames flagged 255 share the previous frame's
     * position.
     */
    private int[] frameOffsets;
    private int[] frameDurations;
    private int[] offsetX;
    private int[] offsetY;
    private int[] frameWidths;
    private int[] frameHeights;
    /**
     * Part count of each frame's drawing data; bit 0x80 selects the byte-sized fragment format.
     */
    private int[] frameFlags;
    /**
     * Size of the frame playback starts on, fixed by setDirection; mirrored drawing reflects every
     * frame inside this span.
     */
    private int startFrameWidth;
    private int startFrameHeight;
    public int animWidth;
    public int animHeight;
    private boolean playingForward;
    private boolean animating;
    /**
     * One visibility flag per 6-bit part index; both drawing methods skip the fragments of hidden
     * parts.
     */
    private boolean[] partVisible;
    /**
     * Supplies the animation tables, the screen size and the toScreenX/toScreenY conversion.
     */
    private BaseScreen owner;

    /**
     * Mirroring and bounds are set before selectAnimation because its closing advanceFrame reads
     * them to compute screenX/screenY.
     */
    public Sprite(BaseScreen owner, DataReader reader, String animName,
                  int x, int y, int w, int h, int layer) {
        this.owner = owner;
        this.reader = reader;
        posX = x;
        posY = y;
        width = w;
        height = h;
        this.layer = layer;
        mirrorX = false;
        mirrorY = false;
        capacity = 0;
        partVisible = new boolean[64];
        for (int i = 0; i < 64; i++) {
            partVisible[i] = true;
        }
        minX = -1000;
        minY = -1000;
        rightMargin = -1000;
        bottomMargin = -1000;
        selectAnimation(animName);
    }

    /**
     * index must be 0..63; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final void setPartVisible(int index, boolean v) {
        partVisible[index] = v;
    }

    public final boolean isPartVisible(int index) {
        return partVisible[index];
    }

    /**
     * Switches to animName and starts it. With preserveX/preserveY, posX first absorbs the current
     * frame's offset and afterwards gives back the new start frame's offset. Example, unmirrored:
     * posX 100 with old offset 5 gives 105; new offsets 3,7 played forward are rebased to 0,4, so
     * posX stays 105.
     */
    public final void playAnimation(String animName, boolean forward, boolean mx,
                                    boolean my, boolean preserveX, boolean preserveY) {
        // Uses the old mirror flags, before mx/my replace them.
        if (preserveX) {
            if (!mirrorX) posX += offsetX[frameIndex];
            else posX -= offsetX[frameIndex];
        }
        if (preserveY) {
            if (!mirrorY) posY += offsetY[frameIndex];
            else posY -= offsetY[frameIndex];
        }
        mirrorX = mx;
        mirrorY = my;
        // Clamps the logical position to the same bounds that advanceFrame applies to
        // screenX/screenY.
        if (posX < minX) posX = minX;
        else {
            int maxX = owner.screenWidth - width - rightMargin;
            if (posX > maxX) posX = maxX;
        }
        if (posY < minY) posY = minY;
        else {
            int maxY = owner.screenHeight - height - bottomMargin;
            if (posY > maxY) posY = maxY;
        }
        // If animName is unknown, the current frame table is kept and the rebasing below is
        // applied to it again.
        selectAnimation(animName);
        // Rebases the offsets so the start frame (the first when forward, the last when backward)
        // has offset 0. Example: offsets 3,7 played backward give ax 7 and become -4,0.
        if (frameCount > 1) {
            int ax = offsetX[0], ay = offsetY[0];
            if (!forward) {
                ax = offsetX[frameCount - 1];
                ay = offsetY[frameCount - 1];
            }
            for (int i = 0; i < frameCount; i++) {
                offsetX[i] -= ax;
                offsetY[i] -= ay;
            }
        }
        // setDirection may move frameIndex past zero-duration frames, so the offset subtracted
        // below is the one of the frame actually shown.
        setDirection(forward);
        if (preserveX) {
            if (!mirrorX) posX -= offsetX[frameIndex];
            else posX += offsetX[frameIndex];
        }
        if (preserveY) {
            if (!mirrorY) posY -= offsetY[frameIndex];
            else posY += offsetY[frameIndex];
        }
        // With animating false, advanceFrame only refreshes screenX/Y and the frame size without
        // consuming a tick.
        animating = false;
        advanceFrame();
        animating = true;
    }

    /**
     * Loads the animation size and frame table of animName from the owner's data. An unknown name returns
     * with the current animation untouched. This leaves animating false; playAnimation or
     * setDirection starts it.
     */
    public final void selectAnimation(String animName) {
        int idx = 0;
        // Linear search by exact string match; idx ends equal to animationCount when no name
        // matches.
        for (idx = 0; idx < owner.animationCount; idx++) {
            if (animName.compareTo(owner.animationNames[idx]) == 0) break;
        }
        if (idx == owner.animationCount) return;
        dataOffset = owner.animationOffsets[idx];
        frameIndex = 0;
        animating = false;
        frameTicks = 0;
        // Header layout: width short, height short, frame-count byte, then for each frame a
        // duration byte, x and y offset shorts, width and height shorts and a flags byte.
        reader.position = dataOffset;
        animWidth = reader.readShort();
        animHeight = reader.readShort();
        // Read as an unsigned byte, so an animation has at most 255 frames.
        frameCount = reader.readUnsignedByte();
        if (frameCount > capacity) {
            capacity = frameCount;
            frameOffsets = new int[frameCount];
            frameDurations = new int[frameCount];
            offsetX = new int[frameCount];
            offsetY = new int[frameCount];
            frameWidths = new int[frameCount];
            frameHeights = new int[frameCount];
            frameFlags = new int[frameCount];
        }
        // frameOff and f carry the last real frame's data position and part count across frames
        // flagged 255.
        int frameOff = 0;
        int f = 0;
        for (int i = 0; i < frameCount; i++) {
            frameDurations[i] = reader.readUnsignedByte();
            offsetX[i] = reader.readShort();
            offsetY[i] = reader.readShort();
            frameWidths[i] = reader.readShort();
            frameHeights[i] = reader.readShort();
            frameFlags[i] = reader.readUnsignedByte();
            // 255 reuses the previous frame's drawing data
            if (i == 0 || frameFlags[i] != 255) {
                // For a frame with drawing data, +2 steps over the length short that precedes that
                // data.
                frameOff = reader.position + 2;
                f = frameFlags[i];
            }
            // Flags 0 and 255 have no data block here. Any other frame is followed by a length
            // short and that many bytes, which are skipped so the reader lands on the next frame
            // record.
            if (frameFlags[i] != 255 && frameFlags[i] != 0) {
                reader.skipBytes(reader.readShort());
            }
            frameOffsets[i] = frameOff;
            // Example: flags 0x83, 255, 0x81 store positions P, P, Q and part counts 0x83, 0x83,
            // 0x81.
            frameFlags[i] = f;
        }
        // Computes screenX/screenY and the frame size for frame 0 without ticking, because
        // animating is false here.
        advanceFrame();
    }

    /**
     * playingForward holds the forward flag: true steps frameIndex upward from 0, false steps it downward
     * from the last frame. Zero-duration frames are passed over. startFrameWidth/startFrameHeight come from the
     * start frame before that skip and serve as the mirror span when painting.
     */
    public final void setDirection(boolean forward) {
        playingForward = forward;
        frameTicks = 0;
        if (playingForward) {
            frameIndex = 0;
            startFrameWidth = frameWidths[frameIndex];
            startFrameHeight = frameHeights[frameIndex];
            // Example, forward with durations 0,0,4: the start size is taken from frame 0, and
            // frameIndex ends at 2 with frameTicks 4.
            while (frameDurations[frameIndex] == 0) {
                frameIndex++;
                if (frameIndex >= frameCount) break;
            }
            if (frameIndex < frameCount) {
                frameTicks = frameDurations[frameIndex];
            }
        } else {
            frameIndex = frameCount - 1;
            startFrameWidth = frameWidths[frameIndex];
            startFrameHeight = frameHeights[frameIndex];
            while (frameDurations[frameIndex] == 0) {
                frameIndex--;
                if (frameIndex < 0) break;
            }
            if (frameIndex >= 0) {
                frameTicks = frameDurations[frameIndex];
            }
        }
        animating = false;
        advanceFrame();
        animating = true;
    }

    /**
     * Counts down one tick and, when the current frame's duration runs out, moves to the next
     * frame with a nonzero duration. Returns false once the end is passed; frameIndex stays on the
     * end frame for the play direction, and later calls keep returning false. Always recomputes
     * screenX/screenY and frameWidth/frameHeight.
     */
    public final boolean advanceFrame() {
        boolean ok = true;
        if (animating) {
            // Example, forward with durations 2,0,3: starting on frame 0 with 2 ticks, the second
            // call reaches 0, steps over frame 1 and lands on frame 2 with 3 ticks. The fifth call
            // runs past the end, returns false and leaves frameIndex at 2. frameTicks keeps
            // falling below zero, so each later call repeats that result.
            frameTicks--;
            if (frameTicks <= 0) {
                if (playingForward) {
                    frameIndex++;
                    if (frameIndex < frameCount) {
                        do {
                            if (frameDurations[frameIndex] != 0) break;
                            frameIndex++;
                        } while (frameIndex < frameCount);
                    }
                    if (frameIndex >= frameCount) {
                        ok = false;
                        frameIndex = frameCount - 1;
                    } else {
                        frameTicks = frameDurations[frameIndex];
                    }
                } else {
                    frameIndex--;
                    if (frameIndex >= 0) {
                        do {
                            if (frameDurations[frameIndex] != 0) break;
                            frameIndex--;
                        } while (frameIndex >= 0);
                    }
                    if (frameIndex < 0) {
                        ok = false;
                        frameIndex = 0;
                    } else {
                        frameTicks = frameDurations[frameIndex];
                    }
                }
            }
        }
        // Offsets are added in screen space after the layer conversion; mirroring negates them.
        screenX = owner.toScreenX(posX, width, layer);
        screenY = owner.toScreenY(posY, height, layer);
        // frameWidth/frameHeight follow the shown frame, and renderFrame's buffer size and mirror
        // shift depend on them.
        frameWidth = frameWidths[frameIndex];
        frameHeight = frameHeights[frameIndex];
        if (!mirrorX) screenX += offsetX[frameIndex];
        else screenX -= offsetX[frameIndex];
        if (!mirrorY) screenY += offsetY[frameIndex];
        else screenY -= offsetY[frameIndex];
        // Same clamp as in playAnimation, applied to the drawn position.
        if (screenX < minX) screenX = minX;
        else {
            int maxX = owner.screenWidth - width - rightMargin;
            if (screenX > maxX) screenX = maxX;
        }
        if (screenY < minY) screenY = minY;
        else {
            int maxY = owner.screenHeight - height - bottomMargin;
            if (screenY > maxY) screenY = maxY;
        }
        return ok;
    }

    /**
     * Draws the current frame at (ox+screenX, oy+screenY) straight onto g. For each fragment, the
     * clip is set to the destination rectangle and the whole image is drawn offset so that source
     * point (sx,sy) lands on it; every value is doubled to the image's pixel scale. On return, the
     * clip is left at the last drawn fragment's rectangle.
     */
    public final void paintFrame(Graphics g, int ox, int oy) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int x = ox + screenX;
        int y = oy + screenY;
        // Seeks to the frame's part list; each part header is followed directly by its fragment
        // records.
        reader.position = frameOffsets[frameIndex];
        int numParts = frameFlags[frameIndex];
        // high bit set: fragment values are stored as bytes, otherwise as shorts
        if ((numParts & 0x80) != 0) {
            // The low 7 bits are the part count. Each byte-format fragment is 6 unsigned bytes:
            // sx, sy, sw, sh, then the x and y offsets.
            numParts &= 0x7f;
            if (!mirrorX) {
                if (!mirrorY) {
                    while (numParts-- > 0) {
                        // part header: upper 6 bits part index, lower 10 bits fragment count
                        short partHeader = reader.readShort();
                        // partHeader is sign-extended from a short. The 0x3f mask drops the sign bits, so
                        // the index always fits the 64-entry partVisible.
                        int partIdx = (partHeader >> 10) & 0x3f;
                        // The 10-bit count allows at most 1023 fragments per part.
                        int numFrags = partHeader & 0x3ff;
                        if (partVisible[partIdx]) {
                            while (numFrags-- > 0) {
                                int sx = reader.readUnsignedByte();
                                int sy = reader.readUnsignedByte();
                                int sw = reader.readUnsignedByte();
                                int sh = reader.readUnsignedByte();
                                int dx = x + reader.readUnsignedByte();
                                int dy = y + reader.readUnsignedByte();
                                // Example: x 20, offset 3 and sx 10 give dx 23. The clip starts at
                                // 46 and the image at 26, so image column 20 (source 10 doubled)
                                // lands on 46.
                                g.setClip(dx << 1, dy << 1, sw << 1, sh << 1);
                                g.drawImage(image, (dx - sx) << 1, (dy - sy) << 1, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            // Skipping a hidden part's fragments keeps the reader aligned on the
                            // next part header.
                            reader.skipBytes(numFrags * 6);
                        }
                    }
                } else {
                    // Half the image height, in data units; the flipped source row is measured
                    // against it.
                    int sheetHeight = image.getHeight() >> 1;
                    // Example: y 10 and startFrameHeight 30 give ay 40, so a fragment 2 down and 6
                    // high is drawn from 32 to 38, which is 2 up from the bottom of the span.
                    int ay = y + startFrameHeight;
                    while (numParts-- > 0) {
                        short partHeader = reader.readShort();
                        int partIdx = (partHeader >> 10) & 0x3f;
                        int numFrags = partHeader & 0x3ff;
                        if (partVisible[partIdx]) {
                            while (numFrags-- > 0) {
                                int sx = reader.readUnsignedByte();
                                int sy = reader.readUnsignedByte();
                                int sw = reader.readUnsignedByte();
                                int sh = reader.readUnsignedByte();
                                int px = reader.readUnsignedByte();
                                // Vertically, py is measured up from y + startFrameHeight, and flippedSrcY is the
                                // source row in the vertically flipped image.
                                int py = ay - reader.readUnsignedByte() - sh;
                                int flippedSrcY = sheetHeight - sy - sh;
                                px += x;
                                g.setClip(px << 1, py << 1, sw << 1, sh << 1);
                                dg.drawImage(image, (px - sx) << 1, (py - flippedSrcY) << 1,
                                        Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skipBytes(numFrags * 6);
                        }
                    }
                }
            } else {
                // ax is the right edge of the mirror span; sheetWidth is the image width in data
                // units.
                int sheetWidth = image.getWidth() >> 1;
                int ax = x + startFrameWidth;
                if (!mirrorY) {
                    while (numParts-- > 0) {
                        short partHeader = reader.readShort();
                        int partIdx = (partHeader >> 10) & 0x3f;
                        int numFrags = partHeader & 0x3ff;
                        if (partVisible[partIdx]) {
                            while (numFrags-- > 0) {
                                int sx = reader.readUnsignedByte();
                                int sy = reader.readUnsignedByte();
                                int sw = reader.readUnsignedByte();
                                int sh = reader.readUnsignedByte();
                                int px = reader.readUnsignedByte();
                                int py = reader.readUnsignedByte();
                                // Mirroring reflects each fragment inside a span of startFrameWidth
                                // starting at x, so an offset px from the left becomes an offset
                                // px from the right.
                                int destX = ax - px - sw;
                                // In the horizontally flipped image, source column sx sits at half
                                // the image width minus sx minus sw. A 128-pixel image gives
                                // sheetWidth 64, and sx=10, sw=8 then gives 46.
                                int flippedSrcX = sheetWidth - sx - sw;
                                py += y;
                                g.setClip(destX << 1, py << 1, sw << 1, sh << 1);
                                dg.drawImage(image, (destX - flippedSrcX) << 1, (py - sy) << 1,
                                        Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            reader.skipBytes(numFrags * 6);
                        }
                    }
                } else {
                    int sheetHeight = image.getHeight() >> 1;
                    int ay = y + startFrameHeight;
                    while (numParts-- > 0) {
                        short partHeader = reader.readShort();
                        int partIdx = (partHeader >> 10) & 0x3f;
                        int numFrags = partHeader & 0x3ff;
                        if (partVisible[partIdx]) {
                            while (numFrags-- > 0) {
                                int sx = reader.readUnsignedByte();
                                int sy = reader.readUnsignedByte();
                                int sw = reader.readUnsignedByte();
                                int sh = reader.readUnsignedByte();
                                int px = reader.readUnsignedByte();
                                int py = reader.readUnsignedByte();
                                int destX = ax - px - sw;
                                int flippedSrcX = sheetWidth - sx - sw;
                                // Both axes are reflected inside the start frame's span, and both
                                // source coordinates are taken in the doubly flipped image.
                                int destY = ay - py - sh;
                                int flippedSrcY = sheetHeight - sy - sh;
                                g.setClip(destX << 1, destY << 1, sw << 1, sh << 1);
                                dg.drawImage(image, (destX - flippedSrcX) << 1, (destY - flippedSrcY) << 1,
                                        Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            reader.skipBytes(numFrags * 6);
                        }
                    }
                }
            }
            // The byte-format branches end here; the code below reads the same layout with signed
            // shorts.
            return;
        }
        // Short format: each fragment is six shorts, or 12 bytes, so hidden parts advance by
        // numFrags*12; values may be negative or larger than 255.
        if (!mirrorX) {
            if (!mirrorY) {
                while (numParts-- > 0) {
                    short partHeader = reader.readShort();
                    int partIdx = (partHeader >> 10) & 0x3f;
                    int numFrags = partHeader & 0x3ff;
                    if (partVisible[partIdx]) {
                        while (numFrags-- > 0) {
                            short sx = reader.readShort();
                            short sy = reader.readShort();
                            short sw = reader.readShort();
                            short sh = reader.readShort();
                            int px = x + reader.readShort();
                            int py = y + reader.readShort();
                            g.setClip(px << 1, py << 1, sw << 1, sh << 1);
                            g.drawImage(image, (px - sx) << 1, (py - sy) << 1, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        reader.skipBytes(numFrags * 12);
                    }
                }
            } else {
                int sheetHeight = image.getHeight() >> 1;
                int ay = y + startFrameHeight;
                while (numParts-- > 0) {
                    short partHeader = reader.readShort();
                    int partIdx = (partHeader >> 10) & 0x3f;
                    int numFrags = partHeader & 0x3ff;
                    if (partVisible[partIdx]) {
                        while (numFrags-- > 0) {
                            short sx = reader.readShort();
                            short sy = reader.readShort();
                            short sw = reader.readShort();
                            short sh = reader.readShort();
                            short px = reader.readShort();
                            int py = ay - reader.readShort() - sh;
                            int flippedSrcY = sheetHeight - sy - sh;
                            int dx = px + x;
                            g.setClip(dx << 1, py << 1, sw << 1, sh << 1);
                            dg.drawImage(image, (dx - sx) << 1, (py - flippedSrcY) << 1,
                                    Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                        }
                    } else {
                        reader.skipBytes(numFrags * 12);
                    }
                }
            }
        } else {
            int sheetWidth = image.getWidth() >> 1;
            int ax = x + startFrameWidth;
            if (!mirrorY) {
                while (numParts-- > 0) {
                    short partHeader = reader.readShort();
                    int partIdx = (partHeader >> 10) & 0x3f;
                    int numFrags = partHeader & 0x3ff;
                    if (partVisible[partIdx]) {
                        while (numFrags-- > 0) {
                            short sx = reader.readShort();
                            short sy = reader.readShort();
                            short sw = reader.readShort();
                            short sh = reader.readShort();
                            short px = reader.readShort();
                            int py = reader.readShort();
                            int destX = ax - px - sw;
                            int flippedSrcX = sheetWidth - sx - sw;
                            int destY = py + y;
                            g.setClip(destX << 1, destY << 1, sw << 1, sh << 1);
                            dg.drawImage(image, (destX - flippedSrcX) << 1, (destY - sy) << 1,
                                    Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    } else {
                        reader.skipBytes(numFrags * 12);
                    }
                }
            } else {
                int sheetHeight = image.getHeight() >> 1;
                int ay = y + startFrameHeight;
                while (numParts-- > 0) {
                    short partHeader = reader.readShort();
                    int partIdx = (partHeader >> 10) & 0x3f;
                    int numFrags = partHeader & 0x3ff;
                    if (partVisible[partIdx]) {
                        while (numFrags-- > 0) {
                            short sx = reader.readShort();
                            short sy = reader.readShort();
                            short sw = reader.readShort();
                            short sh = reader.readShort();
                            short px = reader.readShort();
                            short py = reader.readShort();
                            int destX = ax - px - sw;
                            int flippedSrcX = sheetWidth - sx - sw;
                            int destY = ay - py - sh;
                            int flippedSrcY = sheetHeight - sy - sh;
                            g.setClip(destX << 1, destY << 1, sw << 1, sh << 1);
                            dg.drawImage(image, (destX - flippedSrcX) << 1, (destY - flippedSrcY) << 1,
                                    Graphics.LEFT | Graphics.TOP,
                                    DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                        }
                    } else {
                        reader.skipBytes(numFrags * 12);
                    }
                }
            }
        }
    }

    /**
     * Draws at screenX/screenY with no extra offset.
     */
    public final void paintFrame(Graphics g) {
        paintFrame(g, 0, 0);
    }

    /**
     * Composes the visible fragments in renderer before drawing, so mirroring flips the whole
     * frame once. renderer and sourceSheet are not assigned in this class and must be set
     * before this is called. Fragment values are used here without doubling.
     */
    public final void renderFrame(Graphics g, int ox, int oy) {
        int x = ox + screenX;
        int y = oy + screenY;
        // The buffer is sized by the current frame's frameWidth and frameHeight.
        renderer.setSize(frameWidth, frameHeight);
        renderer.clear();
        reader.position = frameOffsets[frameIndex];
        int numParts = frameFlags[frameIndex];
        if ((numParts & 0x80) != 0) {
            numParts &= 0x7f;
            while (numParts-- > 0) {
                short d = reader.readShort();
                int partIdx = (d >> 10) & 0x3f;
                int numFrags = d & 0x3ff;
                if (partVisible[partIdx]) {
                    while (numFrags-- > 0) {
                        int sx = reader.readUnsignedByte();
                        int sy = reader.readUnsignedByte();
                        int sw = reader.readUnsignedByte();
                        int sh = reader.readUnsignedByte();
                        int px = reader.readUnsignedByte();
                        int py = reader.readUnsignedByte();
                        // Fragments are placed in the buffer at their own offsets, unmirrored; x
                        // and y are applied only when the buffer is painted.
                        renderer.blit(sourceSheet, px, py, sw, sh, sx, sy);
                    }
                } else {
                    reader.skipBytes(numFrags * 6);
                }
            }
        } else {
            while (numParts-- > 0) {
                short d = reader.readShort();
                int partIdx = (d >> 10) & 0x3f;
                int numFrags = d & 0x3ff;
                if (partVisible[partIdx]) {
                    while (numFrags-- > 0) {
                        short sx = reader.readShort();
                        short sy = reader.readShort();
                        short sw = reader.readShort();
                        short sh = reader.readShort();
                        short px = reader.readShort();
                        int py = reader.readShort();
                        renderer.blit(sourceSheet, px, py, sw, sh, sx, sy);
                    }
                } else {
                    reader.skipBytes(numFrags * 12);
                }
            }
        }
        // A mirrored frame is shifted by its start frame size minus its own, so frames of different sizes stay
        // aligned to the start frame's span.
        if (!mirrorX) {
            // Unmirrored frames paint at x,y. In the mirrored cases, startFrameWidth 40 and
            // frameWidth 32 shift the buffer right by 8, so its right edge stays at x+40, as in
            // paintFrame.
            if (!mirrorY) renderer.paint(g, x, y, 0);
            else renderer.paint(g, x, y + (startFrameHeight - frameHeight), DirectGraphics.FLIP_VERTICAL);
        } else if (!mirrorY) renderer.paint(g, x + (startFrameWidth - frameWidth), y, DirectGraphics.FLIP_HORIZONTAL);
        else renderer.paint(g, x + (startFrameWidth - frameWidth), y + (startFrameHeight - frameHeight),
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
    }

    public final void renderFrame(Graphics g) {
        renderFrame(g, 0, 0);
    }
}
