/*
 * Draws the heads-up display of a two-fighter match and starts short-lived effect bursts. Drawing
 * always happens at device coordinates that are twice the logical coordinates, so every position
 * and size is multiplied by 2 just before the Graphics call. drawPanel draws the top band: frames,
 * super meters, health bars, avatars, timer and a pop-up box. drawStatus draws the bottom strip,
 * and drawMessageBox draws a centred message above that strip. fireFan and positionVolley draw
 * nothing: they place trios of sprites and set the flags and counters for one effect group.
 * Blinking comes from the shared frameCounter and fadeTimer, where (value & 0xf) <= 7 keeps an
 * element visible for 8 of every 16 frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen holds the state for both racers, so every effect group has its own fixed sprites,
 * flags and counters instead of a pooled list.
 */
public final class DuelScene extends BaseScreen {

    private String[] labels2;
    public PixelSurface dashboard;
    private Image energyImage;
    private Image barImage;
    private Image backdropImage;
    /**
     * Phase value that drawPanel and drawStatus compare with 9, 10 and 11 to decide which HUD
     * parts stop blinking.
     */
    private byte stage;
    private boolean exiting;
    private boolean exitDone;
    private int frameCounter;
    /**
     * Only the low four bits are read here, as the blink phase while the screen is exiting or
     * fading.
     */
    private int fadeTimer;
    private int countdown;
    private int lapCount;
    /**
     * Height of the bottom strip; a value above 20 switches several texts to the taller layout
     * offsets.
     */
    private int baseY;
    private int boxHeight;
    private int messageX;
    private int messageY;
    private int messageTimer;
    private boolean hasShieldItem;
    private boolean boostActiveA;
    private boolean boostActiveB;
    private boolean boostActiveC;
    private boolean hasSpin;
    private boolean hasCrash;
    private boolean hasBoost;
    private boolean hasBombItem;
    private boolean hasFinish;
    private boolean hasFireItem;
    private int fireCooldown;
    private int rayEnd;
    private int iceCooldown;

    /**
     * A star hit raises this to at least 3, and a full burst sets it to 8.
     */
    public int bumpCooldown;

    /**
     * The three burst counters start at 10, 3 and 6 when a full star burst fires.
     */
    public int boostCountA;
    public int boostCountB;
    public int boostCountC;
    private int jumpCountA;
    private int bombCooldown;
    private int bombCount;
    private Sprite nitroTimer;
    private Sprite boostTimerA;
    private Sprite boostSprite;
    private Sprite boostTimerC;
    private boolean fanAActive;
    private int fanAOffset;
    private int crashTimer;
    private int boostCooldown;
    private Sprite bubbleSpriteA;
    private Sprite bombSprite;
    private Sprite bubbleSpriteC;
    private Sprite bubbleSpriteD;
    private Sprite bubbleSpriteE;
    private Sprite bubbleSpriteF;
    private Sprite bubbleSpriteG;
    private Sprite bubbleSpriteH;
    private Sprite bubbleSpriteI;
    private boolean fanBActive;
    private boolean fanCActive;
    private boolean fanDActive;
    private boolean fanEActive;
    private boolean fanFActive;
    private int fanDOffset;
    private int blinkTimer;
    private int fanDDelta;
    private Sprite bubbleSpriteJ;
    private Sprite bubbleSpriteK;
    private Sprite bubbleSpriteL;
    private int carIndex;
    private int opponentLane;

    private int difficulty;

    public Fighter leftRacer;
    public Fighter rightRacer;
    private Sprite avatarSprite;

    /**
     * Set as the overlay renderer of avatarSprite before each of the two portraits is drawn.
     */
    private PixelSurface facesFrames;
    private int bottomMargin;

    // Reads a list of rectangles and then a list of dots from the reader and draws them at double scale.
    private void drawPixelRows(Graphics g, DataReader r, int ox, int oy) {
        // Rewinding first lets the same reader be drawn again every frame. The data is a count
        // followed by rectangles of four bytes x0, y0, x1, y1 with inclusive ends. For example
        // x0=3 and x1=5 with ox=0 gives device x 6 and width 6.
        r.position = 0;
        // The count is not masked, so a value that reads as zero or negative skips the list
        // entirely.
        int c = r.readByte();
        g.setColor(0xff0000);
        while (c > 0) {
            int x0 = r.readByte() & 0xff;
            int y0 = r.readByte() & 0xff;
            g.fillRect((x0 + ox) * 2, (y0 + oy) * 2, ((r.readByte() & 0xff) - x0 + 1) * 2, ((r.readByte() & 0xff) - y0 + 1) * 2);
            c--;
        }
        g.setColor(0xffffff);
        // Second list: a count, then x, y pairs, each filling a 2x2 device block, which is one
        // logical pixel.
        c = r.readByte();
        while (c > 0) {
            g.fillRect(((r.readByte() & 0xff) + ox) * 2, ((r.readByte() & 0xff) + oy) * 2, 2, 2);
            c--;
        }
    }

    // Draws the given text in a framed box near the bottom of the screen; a smaller font is used if it is too wide.
    private void drawMessageBox(Graphics g, int xRel, int yRel, int msgId) {
        String msg;
        if ((msg = labels2[140]) == "") {
            return;
        }
        // An empty entry for msgId draws nothing; message 144 also gets lapCount appended after a
        // space.
        String str = labels2[msgId];
        if (str != "") {
            if (msgId == 144) {
                StringBuffer sb = (new StringBuffer());
                str = sb.append(str).append(" ").append(lapCount).toString();
            }
            // Font 1 is tried first and font 0 is used when the text would not fit within 3
            // logical pixels of each screen edge.
            int f = 1;
            if (measureText(str, f, true) > screenWidth - 6) {
                f = 0;
            }
            int ww = measureText(str, f, true);
            // The xRel and yRel arguments are overwritten, so callers cannot place the box. Shift
            // binds looser than minus, so with screenWidth 176 and width 100 the text starts at
            // 38.
            xRel = screenWidth - ww >> 1;
            // The box top sits boxHeight + 12 above the top of the bottom strip, which is baseY
            // tall.
            yRel = screenHeight - baseY - boxHeight - 12;
            g.setColor(255, 0, 89);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            // The fill and the white outline share one rectangle that pads the text by 7 on each
            // side.
            g.fillRect((xRel - 7) * 2, yRel * 2, (ww + 14) * 2, (boxHeight + 7) * 2);
            g.setColor(0xffffff);
            g.drawRect((xRel - 7) * 2, yRel * 2, (ww + 14) * 2, (boxHeight + 7) * 2);
            // The taller layout moves the text down one pixel so it stays centred in the box.
            if (baseY > 20) ++yRel;
            drawText(g, str, xRel, yRel + 4, f, 0);
        }
    }

    public final void fireFan(int src, int cfg, int fx, int fy) {
        // In game modes 10 and 8 no effect starts.
        if (gameMode != 10 && gameMode != 8) {
            // Source 0 uses the first trio of fan sprites. It is refused while any of its three
            // flags is still set, so a running burst is never restarted.
            if (src == 0) {
                if (fanAActive | fanBActive | fanCActive) return;

                fanAActive = fanBActive = fanCActive = true;

                bubbleSpriteG.posX = fx - 6;
                bubbleSpriteG.posY = fy;

                bubbleSpriteH.posX = fx;
                bubbleSpriteH.posY = fy;

                bubbleSpriteI.posX = fx + 6;
                bubbleSpriteI.posY = fy;

                // cfg 0 and 2 swap the two delays (0/6 or 6/0) and keep crashTimer at 3. Any other
                // cfg spreads the trio by one more pixel, raises the middle sprite by 2 and uses
                // 3/0/3. Example: with cfg 1 and fx 50 the sprites land at x 49, 50 and 57.
                crashTimer = 3;
                if (cfg == 0) {
                    fanAOffset = 0;
                    boostCooldown = 6;
                } else if (cfg == 2) {
                    fanAOffset = 6;
                    boostCooldown = 0;
                } else {
                    bubbleSpriteG.posX--;
                    bubbleSpriteI.posX++;
                    bubbleSpriteH.posY -= 2;
                    fanAOffset = 3;
                    crashTimer = 0;
                    boostCooldown = 3;
                }
                bubbleSpriteG.setDirection(true);
                bubbleSpriteH.setDirection(true);
                bubbleSpriteI.setDirection(true);
            } else if (src == 1) {
                // Source 1 repeats the same pattern for the second trio, with blinkTimer,
                // fanDOffset and fanDDelta as its delays.
                if (fanDActive | fanEActive | fanFActive) return;

                fanDActive = fanEActive = fanFActive = true;

                bubbleSpriteJ.posX = fx - 6;
                bubbleSpriteJ.posY = fy;

                bubbleSpriteK.posX = fx;
                bubbleSpriteK.posY = fy;

                bubbleSpriteL.posX = fx + 6;
                bubbleSpriteL.posY = fy;

                blinkTimer = 3;
                if (cfg == 0) {
                    fanDOffset = 0;
                    fanDDelta = 6;
                } else if (cfg == 2) {
                    fanDOffset = 6;
                    fanDDelta = 0;
                } else {
                    bubbleSpriteJ.posX--;
                    bubbleSpriteL.posX++;
                    bubbleSpriteK.posY -= 2;
                    fanDOffset = 3;
                    blinkTimer = 0;
                    fanDDelta = 3;
                }
                bubbleSpriteJ.setDirection(true);
                bubbleSpriteK.setDirection(true);
                bubbleSpriteL.setDirection(true);
            } else if (src == 2) {
                // Source 2 has no busy check, so a new call restarts the burst. cfg 1 drives
                // sprites D, E, F and their flags; every other cfg drives A, the bomb sprite and
                // C. positionVolley places the same trio that is armed here.
                if (cfg != 1) {
                    hasBoost = true;
                    hasBombItem = true;
                    hasFinish = true;
                    positionVolley(cfg, fx, fy);
                    jumpCountA = 0;
                    bombCooldown = 4;
                    bombCount = 2;
                    bubbleSpriteA.setDirection(true);
                    bombSprite.setDirection(true);
                    bubbleSpriteC.setDirection(true);
                } else {
                    hasFireItem = true;
                    hasSpin = true;
                    hasCrash = true;
                    positionVolley(cfg, fx, fy);
                    fireCooldown = 0;
                    rayEnd = 4;
                    iceCooldown = 2;
                    bubbleSpriteD.setDirection(true);
                    bubbleSpriteE.setDirection(true);
                    bubbleSpriteF.setDirection(true);
                }
            } else if (src == 3) {
                // Source 3 is refused while a star hit is still shown.
                if (hasShieldItem) {
                    return;
                }
                // The vertical base always comes from the left racer's sprite and is offset by fy,
                // whichever racer caused the hit.
                Sprite sp = leftRacer.sprite;
                int ty = fy + spriteBase(sp.posY, sp.height, sp.layer);
                hasShieldItem = true;
                nitroTimer.posX = fx;
                nitroTimer.posY = ty;
                nitroTimer.selectAnimation("starHit");
                // cfg 1 adds three extra stars around the hit point (+4,+6; -5,+6; 0,-7), each
                // with its own counter, and sets bumpCooldown to 8.
                if (cfg == 1) {
                    boostTimerA.selectAnimation("starHit");
                    boostSprite.selectAnimation("starHit");
                    boostTimerC.selectAnimation("starHit");
                    bumpCooldown = 8;

                    boostTimerA.posX = fx + 4;
                    boostTimerA.posY = ty + 6;
                    boostSprite.posX = fx - 5;
                    boostSprite.posY = ty + 6;
                    boostTimerC.posX = fx + 0;
                    boostTimerC.posY = ty - 7;
                    boostActiveA = true;
                    boostCountA = 10;
                    boostTimerA.setDirection(true);
                    boostActiveB = true;
                    boostCountB = 3;
                    boostSprite.setDirection(true);
                    boostActiveC = true;
                    boostCountC = 6;
                    boostTimerC.setDirection(true);
                }
                // Every star hit guarantees a cooldown of at least 3, even without the extra
                // stars.
                if (bumpCooldown < 3) {
                    bumpCooldown = 3;
                }
                nitroTimer.setDirection(true);
            } else if (src == 4) {
                if (hasShieldItem) return;
                Sprite sp = leftRacer.sprite;
                fx = fx - 6;
                int ty = fy + (spriteBase(sp.posY, sp.height, sp.layer) - 8);
                hasShieldItem = true;
                nitroTimer.posX = fx;
                nitroTimer.posY = ty;
                nitroTimer.selectAnimation("starHit2");
                if (cfg == 1) {
                    boostTimerA.selectAnimation("starHit2");
                    boostSprite.selectAnimation("starHit2");
                    boostTimerC.selectAnimation("starHit2");
                    bumpCooldown = 8;

                    boostTimerA.posX = fx + 4;
                    boostTimerA.posY = ty + 6;
                    boostSprite.posX = fx - 5;
                    boostSprite.posY = ty + 6;
                    boostTimerC.posX = fx + 0;
                    boostTimerC.posY = ty - 7;
                    boostActiveA = true;
                    boostCountA = 10;
                    boostTimerA.setDirection(true);
                    boostActiveB = true;
                    boostCountB = 3;
                    boostSprite.setDirection(true);
                    boostActiveC = true;
                    boostCountC = 6;
                    boostTimerC.setDirection(true);
                }
                if (bumpCooldown < 3) {
                    bumpCooldown = 3;
                }
                nitroTimer.setDirection(true);
            }
        }
    }

    public final void positionVolley(int cfg, int fx, int fy) {
        // The mode check is repeated because this method is public and may be called directly; a
        // cfg outside 0 to 2 moves nothing.
        if (gameMode == 10 || gameMode == 8) return;
        // cfg 0 and 2 arrange A, the bomb sprite and C in two different triangles around the
        // point; cfg 1 places the D, E, F trio instead.
        if (cfg == 0) {
            bubbleSpriteA.posX = fx - 2;
            bubbleSpriteA.posY = fy - 1;

            bombSprite.posX = fx + 2;
            bombSprite.posY = fy - 7;

            bubbleSpriteC.posX = fx + 4;
            bubbleSpriteC.posY = fy + 1;
        } else if (cfg == 1) {
            bubbleSpriteD.posX = fx + 2;
            bubbleSpriteD.posY = fy + 3;

            bubbleSpriteE.posX = fx - 4;
            bubbleSpriteE.posY = fy - 5;

            bubbleSpriteF.posX = fx + 5;
            bubbleSpriteF.posY = fy - 9;
        } else if (cfg == 2) {
            bubbleSpriteA.posX = fx;
            bubbleSpriteA.posY = fy - 6;

            bombSprite.posX = fx + 4;
            bombSprite.posY = fy + 4;

            bubbleSpriteC.posX = fx - 4;
            bubbleSpriteC.posY = fy + 5;
        }
    }

    private void drawStatus(Graphics g, int xOff, boolean showItem) {
        g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        // The backdrop is drawn at the top of the bottom strip; xOff shifts the whole strip
        // vertically.
        g.drawImage(backdropImage, 0, (screenHeight - baseY + xOff) * 2, 0);
        int tNormal = 0;
        int tSpecial = 0;
        // Text sits 13 above the bottom edge, or 18 in the tall layout.
        int yText = screenHeight - 13 + xOff;
        if (baseY > 20) {
            yText -= 5;
        }
        if (!showItem) {
            // Without an item, the strip shows the left racer's score only when either racer has
            // difficulty 0. The score is centred and moved 2 to the left.
            if (leftRacer.difficulty == 0 || rightRacer.difficulty == 0) {
                String myScore = Integer.toString(leftRacer.score);

                drawText(g, myScore, (screenWidth - measureText(myScore, 1, true) >> 1) - 2, yText + 1, 1, 4);

                // Label pairs by exit phase: while playing, 9 and 10 are steady. While exiting, 12
                // blinks with fadeTimer and 10 stays. Once exit is done, 14 and 15 blink together.
                if (!exiting) {
                    tNormal = 9;
                    tSpecial = 10;
                } else if (!exitDone) {
                    if ((fadeTimer & 0xf) <= 7) {
                        tNormal = 12;
                    }
                    tSpecial = 10;
                } else if ((fadeTimer & 0xf) <= 7) {
                    tNormal = 14;
                    tSpecial = 15;
                }

            } else {
                // Otherwise only label 16 is drawn, centred across the width, 3 higher when baseY
                // is 20 or more. The early return skips the shared label drawing below.
                if (baseY < 20) {
                    drawLabel(g, 16, 0, screenHeight - bottomMargin * 2 + xOff, screenWidth, -1, -1);
                } else {
                    drawLabel(g, 16, 0, screenHeight - bottomMargin * 2 + xOff - 3, screenWidth, -1, -1);
                }
                return;
            }

        } else if (!exiting) {
            // With an item shown, label 19 appears while playing and 20 while exiting. The second
            // label is 10 for difficulty 13 and 65 otherwise, and after stage 11 it blinks with
            // frameCounter.
            tNormal = 19;
            if (difficulty == 13) {
                tSpecial = 10;
            } else {
                tSpecial = 65;
            }
            if (stage > 11 && (frameCounter & 0xf) <= 7) {
                tSpecial = 0;
            }
        } else if (!exitDone) {
            tNormal = 20;
            if (difficulty == 13) {
                tSpecial = 10;
            } else {
                tSpecial = 65;
            }
        } else if ((fadeTimer & 0xf) <= 7) {
            tNormal = 14;
            tSpecial = 15;
        }
        int xText = 5;
        if (baseY > 20) {
            xText = 9;
        }
        // A zero means no label; both labels are drawn at the same position, the second over the
        // first.
        if (tNormal != 0) {
            drawLabel(g, tNormal, xText, yText, screenWidth, -1, -1);
        }
        if (tSpecial != 0) {
            drawLabel(g, tSpecial, xText, yText, screenWidth, -1, -1);
        }
    }

    // Draws the top HUD: portraits, super meters, health bars, avatars, timer and the pop-up bubble.
    private void drawPanel(Graphics g, int xOff) {
        int leftX = 4;
        int topY = 6;
        int barW = 64;
        int barH = 5;
        int barPad = 4;
        int nameY = 8;
        int barInset = 2;
        int halfBarWidth = 27;
        int gaugeH = 3;
        int textDy = 0;
        int sideX = 0;
        int xMax;
        int nameX;
        int gearX;
        // Half the frame image width selects the layout. For example a 170-wide image gives 85,
        // which is above 80, so the larger bars, thicker gauges and extra offsets are used.
        int halfWidth = (xMax = energyImage.getWidth()) / 2;
        int meterY = 6 + (energyImage.getHeight() / 2 + 2);
        if (halfWidth > 80) {
            textDy = 8;
            barPad = 5;
            nameY = 8;
            barW = 84;
            barH = 7;
            barInset = 3;
            halfBarWidth = 32;
            gaugeH = 5;
            leftX += 2;
            topY += 3;
            nameY += 3;
            meterY += 7;
        }
        // nameX is the right margin, and gearX moves left from it by half the frame width to give
        // the right-hand frame's origin.
        gearX = (nameX = (screenWidth - leftX)) - (energyImage.getWidth() / 2);
        g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        // Frames blink through the fade until stage passes 9.
        if ((fadeTimer & 0xf) <= 7 || stage > 9) {
            g.drawImage(energyImage, (leftX + xOff) * 2, (topY) * 2, 0);
            g.drawImage(energyImage, (gearX - xOff) * 2, (topY) * 2, 0);
        }
        int mirrorBase;
        // The condition fails only when stage is exactly 11 and fadeTimer is in its off half, so
        // the meters blink only in that stage.
        if ((fadeTimer & 0xf) <= 7 || stage > 11 || stage < 11) {
            // mirrorBase centres the meter bar under the left frame, and it is reused as the left
            // edge of the left gauge fills.
            g.drawImage(barImage, (mirrorBase = (leftX + xOff) + ((energyImage.getWidth() / 2) - (barImage.getWidth() / 2))) * 2, meterY * 2, 0);
            g.drawImage(barImage, (gearX - xOff) * 2, meterY * 2, 0);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            // superMeter is in 256ths of the gauge. A value of 128 with halfBarWidth 27 gives 13
            // pixels. At 256 or more the colours flash on 2 of every 4 frames.
            int vC = (halfBarWidth * leftRacer.superMeter) >> 8;
            g.setColor(0xff00);
            if (leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xff0000);
            }

            g.fillRect((mirrorBase + barInset) * 2, (meterY + 1) * 2, vC * 2, gaugeH * 2);
            g.setColor(0xd6ff00);
            if (leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xffa000);
            }
            // A 1-pixel highlight over the top of the gauge; the next fill adds a 1-pixel shade at
            // its bottom row.
            g.fillRect((mirrorBase + barInset) * 2, (meterY + 1) * 2, vC * 2, 2);

            g.setColor(0xb28b);
            if (leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xa00000);
            }
            g.fillRect((mirrorBase + barInset) * 2, (meterY + gaugeH) * 2, vC * 2, 2);
            vC = (halfBarWidth * rightRacer.superMeter) >> 8;
            g.setColor(0xff00);
            if (rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xff0000);
            }
            int gx2 = (gearX - xOff);
            // The right gauge is anchored at the centre of its bar minus the inset and grows
            // leftward, so the mirrored gauges fill toward each other.
            g.fillRect(((gx2 + (barImage.getWidth() / 2)) - (barInset + vC)) * 2, (meterY + 1) * 2, vC * 2, gaugeH * 2);
            g.setColor(0xd6ff00);
            if (rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xffa000);
            }
            g.fillRect(((gx2 + (barImage.getWidth() / 2)) - (barInset + vC)) * 2, (meterY + 1) * 2, vC * 2, gaugeH * 2);
            g.setColor(0xb28b);
            if (rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xa00000);
            }
            g.fillRect(((gx2 + (barImage.getWidth() / 2)) - (barInset + vC)) * 2, (meterY + 1) * 2, vC * 2, gaugeH * 2);
        }
        if ((fadeTimer & 0xf) <= 7 || stage > 9) {
            // health is also in 256ths: 200 on a 64-wide bar gives 50 pixels.
            int healthL = (barW * leftRacer.health) >> 8;
            int healthR = (barW * rightRacer.health) >> 8;
            g.setColor(0xffd02e);
            g.fillRect((leftX + barPad + xOff) * 2, (nameY) * 2, healthL * 2, barH * 2);
            // The right bar starts at barW minus its length past the pad, so it stays
            // right-aligned and shrinks toward the outer edge.
            g.fillRect(((gearX + barPad) + ((barW - healthR) - xOff)) * 2, (nameY) * 2, healthR * 2, barH * 2);

            g.setColor(0xffff00);
            // Each health bar gets a 1-logical-pixel top highlight and, below, a 1-pixel shade on
            // its last row.
            g.fillRect((leftX + barPad + xOff) * 2, (nameY) * 2, healthL * 2, 4);
            g.fillRect(((gearX + barPad) + ((barW - healthR) - xOff)) * 2, (nameY) * 2, healthR * 2, 4);

            g.setColor(0xffa45d);
            g.fillRect((leftX + barPad + xOff) * 2, (nameY + barH - 1) * 2, healthL * 2, 2);
            g.fillRect(((gearX + barPad) + ((barW - healthR) - xOff)) * 2, (nameY + barH - 1) * 2, healthR * 2, 2);

        }
        // A quarter of xOff shifts the avatars and the centre icons, so they slide less than the
        // frames.
        int extraDy = (xOff >> 2);
        if ((fadeTimer & 0xf) <= 7 || stage > 10 || (stage == 9)) {
            // One sprite draws both portraits: carIndex mirrored on the left, then opponentLane
            // unmirrored on the right. The overlay is set again before each draw.
            avatarSprite.frameIndex = carIndex;
            avatarSprite.mirrorX = true;
            avatarSprite.overlayRenderer = facesFrames;
            avatarSprite.advanceFrame();
            avatarSprite.renderFrame(g, 28 + textDy + (extraDy), 18 + textDy);

            // The step count is shown as X followed by the number on the left, and as the number
            // followed by X on the right, so both hug their portraits.
            String lbl = "X" + leftRacer.stepCounter;


            drawText(g, lbl, 29 + textDy + (extraDy), 30 + textDy, 1, 4);


            avatarSprite.frameIndex = opponentLane;
            avatarSprite.mirrorX = false;
            avatarSprite.overlayRenderer = facesFrames;
            avatarSprite.advanceFrame();
            avatarSprite.renderFrame(g, screenWidth - 28 - textDy - (extraDy), 18 + textDy);

            String txtR = rightRacer.stepCounter + "X";


            drawText(g, txtR, screenWidth - 30 - textDy - measureText(txtR, 1, true) - (extraDy), 30 + textDy, 1, 4);
        }

        if ((fadeTimer & 0xf) <= 7 || stage > 10 || (stage == 9)) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            int posX = (screenWidth - 16) >> 1;
            int ay = 20;
            // Two small icons 7 apart start just left of centre. Each outline is drawn twice,
            // offset by one device pixel, to make it two device pixels thick: black outside, white
            // inside, then a coloured core.
            for (int art = 0; art < 2; posX += 7, ++art) {
                g.setColor(0);
                g.drawRect((posX + 1) * 2, (ay + (extraDy) + textDy) * 2, 10, 20);
                g.drawRect((posX + 1) * 2 + 1, (ay + (extraDy) + textDy) * 2 + 1, 10, 20);
                g.setColor(0xffffff);
                g.drawRect((posX + 2) * 2, (ay + 1 + (extraDy) + textDy) * 2, 6, 16);
                g.drawRect((posX + 2) * 2 + 1, (ay + 1 + (extraDy) + textDy) * 2 + 1, 6, 16);

                g.setColor(48127);
                g.drawRect((posX + 3) * 2, (ay + 2 + (extraDy) + textDy) * 2, 2, 12);
                g.drawRect((posX + 3) * 2 + 1, (ay + 2 + (extraDy) + textDy) * 2 + 1, 2, 12);
            }
        }
        if ((fadeTimer & 0xf) <= 7 || stage > 9) {
            // In the large layout the timer text sits 4 pixels lower.
            if ((energyImage.getWidth() / 2) > 80) {
                extraDy += 4;
            }
            if (countdown > 0) {
                // In the last five counts the number is hidden on 4 of every 8 frames, so it
                // blinks.
                if (countdown <= 5 && (frameCounter & 7) > 3) {
                } else {
                    String text = Integer.toString(countdown);

                    drawText(g, text, screenWidth - measureText(text, 0, true) >> 1, 6 + (extraDy), 0, 4);
                }

            } else {
                // After time runs out a zero is shown if either racer has no health left;
                // otherwise labels 7 and 8 blink together.
                if ((leftRacer.health == 0 || rightRacer.health == 0)) {
                    String digit = "0";

                    drawText(g, digit, screenWidth - measureText(digit, 1, true) >> 1, 6 + (extraDy), 0, 4);
                } else if ((frameCounter & 0xf) <= 7) {
                    drawLabel(g, 7, 0, 2 + (extraDy), screenWidth, -1, -1);
                    drawLabel(g, 8, 0, 8 + (extraDy), screenWidth, -1, -1);
                }
            }
        }
        // The pop-up loses one from messageTimer on every panel draw, so it stays visible for that
        // many frames. Its box fits label 17 with 5 pixels of padding on each side.
        if (messageTimer > 0) {
            int bh = 15;
            if (baseY > 20) {
                bh = 17;
            }
            --messageTimer;
            int tw = textWidth(17);
            g.setColor(255, 0, 89);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            g.fillRect((messageX - 5) * 2, (messageY - 5) * 2, (tw + 10) * 2, bh * 2);
            g.setColor(16777215);
            g.drawRect((messageX - 5) * 2, (messageY - 5) * 2, (tw + 10) * 2, bh * 2);
            g.drawRect((messageX - 5) * 2 + 1, (messageY - 5) * 2 + 1, (tw + 10) * 2, bh * 2);
            drawLabel(g, 17, messageX, messageY - 3, -1, -1, -1);
        }
    }
}
