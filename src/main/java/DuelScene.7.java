/*
 * Renders one frame of a two-racer duel screen at half resolution: every logical coordinate is
 * doubled before it reaches Graphics, so one logical row is two screen pixels. drawBackground lays
 * the sky and ground gradients, a figure and logo in one of three layouts, a backdrop and a status
 * message. drawRoadScene and drawObstacles paint parallax layers, a perspective road, obstacles
 * and a flash layer. drawSkyStripes and fillTriangle are further banded fills. carChoice picks
 * which optional layers appear, baseY lifts the scene above a bottom strip, and playerX and
 * playerY are 8.8 fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScene extends BaseScreen {
    /**
     * Logical rows kept clear at the bottom; layouts switch between two sets of offsets depending
     * on whether it is above or below 20.
     */
    private int baseY;
    public PixelSurface dashboard;
    private String[] labels2;
    private int pulse;
    private Sprite hitSprite;
    private Sprite backgroundSprite;
    private Sprite ballSprite;
    private Sprite playerShadowSprite;
    private Sprite flashSprite;
    private Sprite carSprite;
    private Sprite comboSprite;
    private Image logoImage;
    private Image manImage;
    private Image flagImage;
    /**
     * Layer extents used for parallax: each layer scrolls by its width beyond viewWidth in
     * proportion to nearLeftX - viewWidth, so nearLeftX must differ from viewWidth or the
     * divisions throw ArithmeticException.
     */
    private int nearLeftX;
    private int nearRightX;
    private int farLeftX;
    private int farRightX;
    private int nearBaseY;
    private int roadHalfHeight;
    private int farBaseY;
    private int farRightBaseY;
    public Fighter leftRacer;
    public Fighter rightRacer;
    /**
     * Player position in 8.8 fixed point; drawing code takes the integer part with >> 8.
     */
    private int playerX;
    private int playerY;
    /**
     * Parallel obstacle arrays; drawObstacles always reads indices 0 to 3, so each needs at least
     * four entries.
     */
    private Sprite[] barrierSprites;
    private int[] barrierXs;
    private int[] barrierYs;
    private boolean[] barrierPassed;
    private boolean[] barrierHit;
    private Sprite[] coneSprites;
    private int[] coneXs;
    private int[] coneYs;
    private boolean[] coneHit;
    private boolean[] conePassed;
    private int backgroundColor;
    public boolean crashed;
    /**
     * Values 1 to 4 switch on different sprites in drawRoadScene and drawObstacles; 1 also skips
     * drawSkyStripes, and any other value draws only the common layers.
     */
    private int carChoice;
    private Image backdropImage;
    private int darkColor;
    private int skyColor;
    private int accentColor;

    /**
     * Paints far layers first, then the near sprites, the road strips and finally the car-specific
     * foreground, so later layers cover earlier ones.
     */
    private void drawRoadScene(Graphics graphics, int lift, int offsetY) {
        int baseY = this.baseY;
        int px = playerX >> 8;
        // Parallax shift = px * (farLeftX - viewWidth) / (nearLeftX - viewWidth): with px 100,
        // farLeftX 300, viewWidth 120 and nearLeftX 480 this is 100 * 180 / 360 = 50, then it is
        // clamped to 0..178.
        int farSpan = farLeftX - viewWidth;
        int farProd = px * farSpan;
        int nearSpan = nearLeftX - viewWidth;

        if (this.baseY > 20) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, viewWidth * 2, 200);
        }

        int shiftA = farProd / nearSpan;
        if (shiftA < 0) shiftA = 0;
        farSpan -= 2;
        if (shiftA > farSpan) shiftA = farSpan;

        // Car 4 ignores the caller's offsetY and anchors the far layer 14 rows above lift.
        if (carChoice == 4) offsetY = lift - 14;

        backgroundSprite.paintFrame(graphics, alignX(-shiftA, farLeftX, 6), alignY(0, farBaseY, 6) - baseY + offsetY);

        if (carChoice == 3) {
            drawSparks(graphics, shiftA, -baseY + offsetY);
            carSprite.paintFrame(graphics, alignX(-shiftA, farLeftX, 6), alignY(0, farBaseY, 6) - baseY + offsetY);
        }

        int liftedBase = baseY - lift;
        int rightSpan = farRightX - viewWidth;
        // Multiplies by the full fixed-point playerX before shifting, keeping the fractional part
        // that the px-based layers drop.
        int rightProd = playerX * rightSpan >> 8;

        int shiftB = rightProd / nearSpan;
        if (shiftB < 0) shiftB = 0;
        rightSpan -= 2;
        if (shiftB > rightSpan) shiftB = rightSpan;

        if (carChoice != 2) {
            // The (pulse >> 1) % 170 term drifts the layer left by one pixel every two pulse ticks
            // and snaps back after 170: pulse 200 gives 100, pulse 400 gives 30.
            ballSprite.paintFrame(graphics,
                alignX(-shiftB, farRightX, 6) - (pulse >> 1) % 170,
                alignY(0, farRightBaseY, 6) - liftedBase);
        }
        if (carChoice == 1 || carChoice == 3) {
            playerShadowSprite.paintFrame(graphics,
                alignX(-shiftB, farRightX, 6) - (pulse >> 1) % 170,
                alignY(0, farRightBaseY, 6) - liftedBase);
        }

        hitSprite.paintFrame(graphics, alignX(-px, nearLeftX, 6), alignY(playerY >> 8, nearBaseY, 6) - liftedBase);
        comboSprite.paintFrame(graphics, alignX(-px, nearLeftX, 6), alignY(playerY >> 8, nearBaseY, 6) - liftedBase);

        int halfGap = nearRightX - nearLeftX >> 1;
        int spanRoad = nearRightX - viewWidth;
        int prodRoad = playerX * spanRoad >> 8;

        int shiftC = prodRoad / nearSpan;
        if (shiftC < 0) shiftC = 0;
        spanRoad -= 2;
        if (shiftC > spanRoad) shiftC = spanRoad;

        // xAcc moves from (px + halfGap) << 8 at the top strip to shiftC << 8 at the bottom: with
        // px 40, halfGap 30, shiftC 20 and roadHalfHeight 40, stepX = -50 * 512 / 40 = -640, and
        // twenty steps take 17920 down to 5120, which is 20 << 8.
        int stepX = (shiftC - px - halfGap << 9) / roadHalfHeight;
        int xAcc = px + halfGap << 8;
        int rows = roadHalfHeight;
        int startY = alignY(0, roadHalfHeight, 6) - liftedBase;

        // Road drawn as 2-pixel strips with a per-row horizontal shift for perspective
        while (rows >= 0) {
            // Each pass clips to one 4-pixel band and redraws the whole road image at a fixed y,
            // so only that band shows at its own horizontal offset.
            graphics.setClip(0, (viewHeight - rows - liftedBase) * 2, viewWidth * 2, 4);
            graphics.drawImage(flagImage, alignX(-xAcc >> 8, nearRightX, 6) * 2, startY * 2, 0);
            xAcc += stepX;
            rows -= 2;
        }

        switch (carChoice) {
            case 1:
                carSprite.paintFrame(graphics, alignX(-px, nearLeftX, 6), alignY(playerY >> 8, nearBaseY, 6) - liftedBase);
                drawParticles(graphics, px, -lift + 32);
                return;
            case 2:
                carSprite.paintFrame(graphics, alignX(-px, nearLeftX, 6), alignY(playerY >> 8, nearBaseY, 6) - liftedBase);
                // The shadow sits 182 rows above the car, or 260 when baseY is over 20.
                int lowerBy = 182;
                if (this.baseY > 20) lowerBy += 78;
                playerShadowSprite.paintFrame(graphics,
                    alignX(-px + 290, nearLeftX, 6),
                    alignY((playerY >> 8) - lowerBy, nearBaseY, 6) - liftedBase);
                return;
            case 3:
                return;
            case 4:
                carSprite.paintFrame(graphics, alignX(-px, nearLeftX, 6), alignY(playerY >> 8, nearBaseY, 6) - liftedBase);
                return;
        }
    }

    /**
     * Barriers appear only when either racer has characterType 6, and each barrier or cone is
     * drawn only once it has been hit or passed; after a crash only the flash layer can still be
     * drawn.
     */
    private void drawObstacles(Graphics graphics, int lift) {
        if (!crashed) {
            if (leftRacer.characterType == 6 || rightRacer.characterType == 6) {
                for (int i = 0; i < 4; i++) {
                    if (barrierHit[i] || barrierPassed[i]) {
                        barrierSprites[i].renderFrame(graphics, barrierXs[i], lift + barrierYs[i]);
                    }
                }
            }

            for (int i = 0; i < 4; i++) {
                if (conePassed[i] || coneHit[i]) {
                    coneSprites[i].renderFrame(graphics, coneXs[i], lift + coneYs[i]);
                }
            }
        }

        if (carChoice == 1 || carChoice == 2 || carChoice == 4) {
            int baseY = this.baseY;
            int px = playerX >> 8;
            int spareA = 0;
            int spareB = 0;
            int nearSpan = nearLeftX - viewWidth;
            int flashOrigin = flashSprite.originX;
            int shiftY = baseY - lift;
            int spanQ = flashOrigin - viewWidth;
            int prodQ = px * spanQ;

            int shiftQ = prodQ / nearSpan;
            if (shiftQ < 0) shiftQ = 0;
            spanQ -= 2;
            if (shiftQ > spanQ) shiftQ = spanQ;

            int flashX = alignX(-shiftQ, flashOrigin, 6);
            // With car 4 and baseY below 20 the flash moves 59 logical pixels right.
            if (carChoice == 4 && this.baseY < 20) flashX += 59;

            flashSprite.paintFrame(graphics, flashX, alignY(0, nearBaseY, 6) - shiftY);
        }
    }

    /**
     * Draws background-colour stripes upward from a start row set by shift * 1.5: six one-row
     * lines whose gaps shrink from 6 rows to 1, then bands growing by 2 rows with 2-row gaps, then
     * a solid block that covers everything above.
     */
    private void drawSkyStripes(Graphics graphics, int shift) {
        if (carChoice == 1) return;

        graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);
        graphics.setColor(backgroundColor);

        int stripeY = -10 + (shift * 3 >> 1);
        int stripeH = 7;

        int n = 0;
        while (n < 6) {
            graphics.fillRect(0, stripeY * 2, viewWidth * 2, 2);
            n++;
            stripeY -= stripeH--;
        }

        int row = 0;
        while (row < 7) {
            // The first band has height (1 - 2) * 2 = -2, for which MIDP fillRect draws nothing;
            // the visible bands are then 1, 3, 5, 7, 9 and 11 rows tall.
            graphics.fillRect(0, stripeY * 2, viewWidth * 2, (stripeH - 2) * 2);
            stripeH += 2;
            stripeY -= stripeH;
            row++;
        }

        // stripeH is 15 here, so the block spans from 165 rows above stripeY down to 13 rows below
        // it.
        graphics.fillRect(0, (stripeY - 165) * 2, viewWidth * 2, (stripeH + 163) * 2);
    }

    /**
     * Channels are held in 8.8 fixed point, so each row adds delta / rows: red 0x00 to 0xFF over
     * 15 rows steps by 65280 / 15 = 4352 and ends exactly at 0xFF00; rows of 0 divides by zero.
     */
    private void fillGradientBand(Graphics graphics, int startY, int rows, int topColor, int bottomColor) {
        int red = (topColor & 0xff0000) >> 8;
        int green = topColor & 0xff00;
        int blue = (topColor & 0xff) << 8;

        int endRed = (bottomColor & 0xff0000) >> 8;
        int endGreen = bottomColor & 0xff00;
        int endBlue = (bottomColor & 0xff) << 8;

        int dRed = endRed - red;
        int dGreen = endGreen - green;
        int dBlue = endBlue - blue;

        int steps = rows;
        int spare = 0;
        int stepR = dRed / steps;
        int stepG = dGreen / steps;
        int stepB = dBlue / steps;

        int endY = rows + startY;
        while (startY < endY) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(0, startY * 2, viewWidth * 2, 2);
            red += stepR;
            green += stepG;
            blue += stepB;
            startY++;
        }

        // Paints one extra row at endY, so rows + 1 lines are drawn and the last one carries the
        // bottom colour.
        if (startY == endY) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(0, startY * 2, viewWidth * 2, 2);
        }
    }

    private void fillGradientColumns(Graphics graphics, int y, int height, int topColor, int bottomColor) {
        int red = (topColor & 0xff0000) >> 8;
        int green = topColor & 0xff00;
        int blue = (topColor & 0xff) << 8;

        int endRed = (bottomColor & 0xff0000) >> 8;
        int endGreen = bottomColor & 0xff00;
        int endBlue = (bottomColor & 0xff) << 8;

        int dRed = endRed - red;
        int dGreen = endGreen - green;
        int dBlue = endBlue - blue;

        // Columns are 4 logical pixels wide, so the colour steps viewWidth / 4 times; viewWidth
        // below 4 gives a zero divisor.
        int count = viewWidth >> 2;
        int spare = 0;
        int stepR = dRed / count;
        int stepG = dGreen / count;
        int stepB = dBlue / count;

        int x = 0;
        while (x < viewWidth) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(x * 2, y * 2, 8, height * 2);
            red += stepR;
            green += stepG;
            blue += stepB;
            x += 4;
        }
    }

    /**
     * hitA and hitB are message ids for drawMessageBox; a negative one is skipped, and only when
     * both are -1 is message 32 drawn at x 0.
     */
    private void drawBackground(Graphics graphics, int hitA, int hitB, int variant) {
        int horizonY = viewHeight >> 2;
        graphics.setColor(darkColor);
        graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);

        graphics.fillRect(0, horizonY * 2, viewWidth * 2, viewHeight * 2 - horizonY * 2);

        // Sky fades from skyColor to darkColor over the top quarter, and a 15-row band just above
        // the bottom strip fades from darkColor to accentColor.
        fillGradientBand(graphics, 0, horizonY, skyColor, darkColor);
        fillGradientBand(graphics, viewHeight - 15 - baseY, 15, darkColor, accentColor);

        graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);

        // Variant 1: figure clipped to a band, logo near the top.
        if (variant == 1) {
            // Logo width is in screen pixels, so it is halved before centring: viewWidth 120 and a
            // 160-pixel logo give (120 - 80) / 2 = 20.
            int logoX = viewWidth - logoImage.getWidth() / 2 >> 1;

            if (baseY < 20) {
                int bandY = viewHeight - baseY - 92 - 12;

                // The 184-pixel clip keeps 92 logical rows of the figure, ending 12 rows above the
                // bottom strip.
                graphics.setClip(0, bandY * 2, viewWidth * 2, 184);
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);

                graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);
                int logoY = (viewHeight < 200) ? 1 : 4;
                graphics.drawImage(logoImage, logoX * 2, logoY * 2, 0);
            } else {
                int centerY = viewHeight - 119 - baseY;
                int bandY = centerY - 13;

                graphics.setClip(0, bandY * 2, viewWidth * 2, 238);
                graphics.drawImage(manImage, (logoX + 12) * 2, bandY * 2, 0);

                graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);
                graphics.drawImage(logoImage, logoX * 2, 30, 0);
            }
        }
        // Variant 3: figure and logo centred vertically.
        else if (variant == 3) {
            int logoX = viewWidth - logoImage.getWidth() / 2 >> 1;
            int logoCenterY = viewHeight - 167;
            int bandY = logoCenterY >> 1;

            if (baseY < 20) {
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 88) * 2, 0);
            } else {
                graphics.drawImage(manImage, (logoX + 12) * 2, (bandY - 23) * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 90) * 2, 0);
            }
        }
        // Variant 2: centred in the space above the bottom bar.
        else if (variant == 2) {
            int logoX = viewWidth - logoImage.getWidth() / 2 >> 1;
            int logoCenterY = viewHeight - 167;
            // Unlike variant 3, variant 2 subtracts baseY before halving, so the pair centres in
            // the space above the bottom strip rather than the full view.
            int bandY = logoCenterY - baseY >> 1;

            if (baseY < 20) {
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 89) * 2, 0);
            } else {
                graphics.drawImage(manImage, (logoX + 12) * 2, (bandY - 23) * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 90) * 2, 0);
            }
        }

        graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);

        graphics.drawImage(backdropImage, 0, (viewHeight - baseY) * 2, 0);

        int statusY = viewHeight - 13;
        int textX = 5;
        if (baseY > 20) {
            statusY -= 5;
            textX = 9;
        }

        if (hitA >= 0) drawMessageBox(graphics, hitA, textX, statusY, viewWidth, -1, -1);
        if (hitB >= 0) drawMessageBox(graphics, hitB, textX, statusY, viewWidth, -1, -1);
        if (hitA == -1 && hitB == -1) drawMessageBox(graphics, 32, 0, statusY, viewWidth, -1, -1);

        graphics.setClip(0, 0, viewWidth * 2, viewHeight * 2);
    }

    /**
     * Vertices are sorted by y with three compare-swaps, then edge x positions advance in 16.16
     * fixed point one row at a time: xA follows the long edge 1 to 3, xB follows 1 to 2 and then 2
     * to 3.
     */
    private void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y2) {
            int tmpX = x2, tmpY = y2;
            x2 = x1;
            y2 = y1;
            x1 = tmpX;
            y1 = tmpY;
        }
        if (y2 > y3) {
            int tmpX = x3, tmpY = y3;
            x3 = x2;
            y3 = y2;
            x2 = tmpX;
            y2 = tmpY;
        }
        if (y1 > y2) {
            int tmpX = x2, tmpY = y2;
            x2 = x1;
            y2 = y1;
            x1 = tmpX;
            y1 = tmpY;
        }

        int dx12 = x2 - x1 << 16;
        int dx13 = x3 - x1 << 16;
        int dx23 = x3 - x2 << 16;

        int h12 = y2 - y1;
        int h13 = y3 - y1;
        int h23 = y3 - y2;

        int xA = x1 << 16;
        int stepA = 0;
        int xB = x1 << 16;

        // A flat top (y1 equal to y2) starts xB at x2 so the lower half spans from the long edge
        // to vertex 2.
        if (h12 != 0) stepA = dx12 / h12; else xB = x2 << 16;

        int stepB = 0;
        if (h13 != 0) stepB = dx13 / h13;

        int stepC = 0;
        if (h23 != 0) stepC = dx23 / h23;

        // Rows y1 up to y3 - 1 are filled and the bottom row is not: for (0,0), (8,4), (0,8) the
        // spans are 0, 2, 4, 6 wide, then 8, 6, 4, 2; equal ends give a zero-width fill that draws
        // nothing.
        while (h12 > 0) {
            int left = xA >> 16;
            int right = xB >> 16;
            if (right > left) graphics.fillRect(left * 2, y1 * 2, (right - left) * 2, 2); else graphics.fillRect(right * 2, y1 * 2, (left - right) * 2, 2);
            xA += stepB;
            xB += stepA;
            h12--;
            y1++;
        }

        while (h23 > 0) {
            int left = xA >> 16;
            int right = xB >> 16;
            if (right > left) graphics.fillRect(left * 2, y1 * 2, (right - left) * 2, 2); else graphics.fillRect(right * 2, y1 * 2, (left - right) * 2, 2);
            xA += stepB;
            xB += stepC;
            h23--;
            y1++;
        }
    }
}
