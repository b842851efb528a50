/*
 * Draws each frame of a fighting game's menus and duel scenes. drawScreen picks a branch from the
 * inherited state number and paints that screen: title, main and options menus, language choice,
 * high-score tables and name entry, the character grid, the ladder, the versus screen, round
 * intros and the fight itself. All geometry is worked out in logical units and doubled before it
 * reaches Graphics, so the canvas is twice the logical size on both axes. Several branches also
 * act on input when a text block finishes and fire or soft is pressed, changing cursor, popup or
 * state fields, so drawing and menu flow are coupled. A white flash and a dimmed popup band are
 * then layered over whatever branch ran.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps every piece of per-screen state in fields, because drawScreen holds nothing between frames
 * except these. Most fields are only read here, so they must be set before the matching state is
 * drawn. The fields cursor, frameCount, readyFrame and ladderPopup mean different things depending
 * on the current state.
 */
public final class DuelScene extends BaseScreen {
    /**
     * Height of the footer bar in logical units. At roughly 20 or more, many layouts switch to a
     * larger title, larger flags and extra offsets. The scene branches also leave this strip out
     * of their clip, so sprites never paint over it.
     */
    private int bottomBarHeight;
    public Palette sharedPalette;
    private boolean activeFlag;
    private int languageIndex;
    private int savedLanguage;
    private Image shadowImage;
    /**
     * Read in groups of four per language, starting at languageIndex * 4: the language name, the
     * screen title, the left soft-key label and the right soft-key label.
     */
    private String[] languageTexts;
    /**
     * Localised strings addressed by fixed numbers. Several screens build an index from a base
     * plus cursor, character, item or tipIndex, so each of those ranges must stay contiguous in
     * the table.
     */
    private String[] texts;
    private int footerOffset;
    /**
     * Drives every blink, scroll and banner timing in drawScreen. Blinks test its low bits:
     * (frameCount & 7) < 5, for example, shows a highlighted item in five frames out of every
     * eight.
     */
    private int frameCount;
    /**
     * On the title screen, zero or non-zero chooses the prompt text and turns the rays on.
     * Elsewhere it is subtracted from frameCount, so scrolling text starts from its initial
     * position when a screen becomes ready.
     */
    private int readyFrame;
    public int soundMode;
    private boolean optionSwitch;
    private Sprite logoSprite;
    private Sprite portraitSprite;
    private Palette normalPalette;
    private Palette lockedPalette;
    private Image miscImage;
    private Image titleImage;
    /**
     * drawScreen lowers this by one each time the fight scene is drawn and uses the remaining
     * value directly as a vertical offset, so a shake fades out linearly over as many frames as it
     * started with.
     */
    public int shakeTimer;
    public Fighter player;
    public Fighter opponent;
    private boolean playerWon;
    private int modeTextIndex;
    private boolean overlay1Visible;
    private boolean overlay2Visible;
    private boolean overlay3Visible;
    private boolean overlay4Visible;
    private Sprite overlaySprite1;
    private Sprite overlaySprite2;
    private Sprite overlaySprite3;
    private Sprite overlaySprite4;
    private boolean effect7Active;
    private boolean effect8Active;
    private boolean effect9Active;
    private boolean effect4Active;
    private boolean effect5Active;
    private boolean effect6Active;
    private boolean effect1Active;
    private boolean effect2Active;
    private boolean effect3Active;
    private int effect7Delay;
    private int effect8Delay;
    private int effect9Delay;
    private int effect1Delay;
    private int effect2Delay;
    private int effect3Delay;
    private int effect4Delay;
    private int effect5Delay;
    private int effect6Delay;
    private Sprite effectSprite1;
    private Sprite effectSprite2;
    private Sprite effectSprite3;
    private Sprite effectSprite4;
    private Sprite effectSprite5;
    private Sprite effectSprite6;
    private Sprite effectSprite7;
    private Sprite effectSprite8;
    private Sprite effectSprite9;
    private boolean effect10Active;
    private boolean effect11Active;
    private boolean effect12Active;
    private int effect10Delay;
    private int effect11Delay;
    private int effect12Delay;
    private Sprite effectSprite10;
    private Sprite effectSprite11;
    private Sprite effectSprite12;
    public Sprite specialSprite;
    private Caption roundCaption;
    private Caption fightCaption;
    private Caption specialCaption;
    private Caption winCaption;
    private Caption loseCaption;
    private Caption perfectCaption;
    private Caption noticeCaption;
    /**
     * Drives the fight-scene notice banner: the banner grows while this is between 8 and 80, and
     * its caption shows between 24 and 56. It is only read when noticeShown is set.
     */
    private int noticeTimer;
    private boolean noticeShown;
    private int penaltyTimer;
    private int timeBonus;
    private int lifeBonus;
    private int score;
    private int tallyTimer;
    private int roundNumber;
    public boolean specialActive;
    private boolean specialBannerShown;
    private int specialBannerTimer;
    /**
     * Colour of the curtain bar that grows from the middle of the screen in states 4 and 8.
     */
    private int fadeColor;
    public int tallyDelay;
    public boolean showTally;
    public int resultTimer;
    private boolean popupVisible;
    private boolean popupIsPrompt;
    /**
     * Number of frames left in which the whole canvas is painted white after everything else.
     * drawScreen counts it down itself, so a value of 3 gives exactly three white frames.
     */
    public int flashFrames;
    /**
     * Index into tutorialTexts for the training popup. Steps above 8 also draw the training panel
     * and leave the top of the screen undimmed.
     */
    private byte tutorialStep;
    private int[] tutorialTexts;
    /**
     * Meaning depends on state. It can be a menu row, a name-entry slot, a score-table index, a
     * character slot or a text page. On the title screen it sets how much of the footer gradient
     * is filled.
     */
    private int cursor;
    /**
     * In state 22, zero shows the three-item menu and any other value shows a text page. In the
     * character grid it is the sprite frame drawn in slot 7 while that slot is selected.
     */
    private int secondaryIndex;
    private int playerCharacter;
    private int opponentCharacter;
    private int tipIndex;
    /**
     * Reset to zero, together with the stage scores, when a ladder run ends in the final popup.
     */
    private int ladderProgress;
    /**
     * Number of unlocked characters, capped at 7. Grid slots at or above it (except slot 7) are
     * drawn with the locked palette, and reaching 7 changes the end-of-ladder message and flow.
     */
    private int unlockedCount;
    /**
     * How many ladder stages have their real faces shown. Slots at or above it show face 7
     * instead, and an up arrow appears while ladderPosition is below it.
     */
    private int ladderRevealed;
    /**
     * One-based current ladder stage; stageScores and the portrait column are indexed by
     * ladderPosition - 1. On the versus screen, -1 hides the stage label.
     */
    private int ladderPosition;
    /**
     * Score for each of the six ladder stages, shown for the current stage and all zeroed when the
     * run ends.
     */
    private int[] stageScores;
    /**
     * Kind of popup over the ladder or character screen, with 0 meaning none. Each non-zero value
     * selects a message, and pressing a key steps it to its next value.
     */
    private int ladderPopup;
    private Image footerImage;
    private int returnState;
    private int textScroll;
    private int difficultyText;
    /**
     * Rank (0 to 9) of the freshly entered score. The matching row blinks on the high-score screen
     * only while newEntryTable equals the table being shown.
     */
    private int newEntryRank;
    private int newEntryTable;
    /**
     * Six characters are read, one per name slot. A space is drawn as an underscore bar, not as a
     * glyph.
     */
    private StringBuffer nameEntry;
    /**
     * Character frame for each of the six ladder stages, drawn bottom to top in the portrait
     * column.
     */
    private int[] ladderOpponents;
    private int volumeLevel;
    private int backgroundColor;
    private int panelColor;
    private int footerShadeColor;
    private int splashColor;
    private int bandColor;
    private int bandEdgeColor;
    private int footerTopColor;
    private int footerBottomColor;
    private int frameColor;
    private int portraitTopColor;
    private int portraitBottomColor;
    private int selectedTopColor;
    private int selectedBottomColor;
    private int labelBandEdgeColor;
    private int labelBandColor;
    private boolean optionTwoAvailable;
    private Sound popupSound;
    private Sound selectSound;
    public Sound fightSound;
    /**
     * Set the first time the fight sound plays during an intro, so it plays once. drawScreen never
     * clears it, so it must be reset before the next intro for the sound to play again.
     */
    public boolean fightSoundPlayed;

    /**
     * Paints one frame for the current state. It expects a Graphics whose coordinate space is
     * twice the logical screen size. For text pages and popups it also consumes fire, soft and
     * arrow presses, so calling it is what moves those screens on.
     */
    public final void drawScreen(Graphics graphics) {
        // Opens the clip to the whole doubled canvas, so a narrow clip left by the previous frame
        // cannot cut this one.
        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
        // Game-over summary: shows the number of rounds cleared and the score, then routes to name
        // entry or the main menu once the text is done.
        if (state == 28) {
            drawBackground(graphics, 20, -1, 3);
            int textY;
            // Text top scales with height but never goes above 64. At height 208 it is 64, and at
            // 320 it is 98.
            if ((textY = 64 * screenHeight / 208) < 64) {
                textY = 64;
            }
            int lineHeight = 10 * screenHeight / 208;
            // Keys are acted on only once drawTextBlock returns false. Clearing them first stops
            // the same press from also acting on the next screen.
            if (!drawTextBlock(graphics, 105, 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                clearKeys();
                // Rank 9 is the last of the ten rows in a table, so a score that beats it
                // qualifies for table 1 and opens name entry (state 26).
                if (getHighScore(9, 1) < score) {
                    newEntryTable = 1;
                    setState(26);
                } else {
                    setState(13);
                }
            }
            if (bottomBarHeight >= 20) {
                textY += 5;
            }
            // Shows roundNumber - 1, so a run that stopped on round 4 reports 3.
            String rounds = Integer.toString(this.roundNumber - 1);
            drawString(graphics, rounds, this.screenWidth - stringWidth(rounds, 1, true) >> 1, textY + 26, 1, 4);
            String points = Integer.toString(score);
            drawString(graphics, points, this.screenWidth - stringWidth(points, 1, true) >> 1, textY + 72, 1, 4);
        } else if (state == 29) {
            graphics.setColor(splashColor);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Centres the logo horizontally and places it 6 units above the vertical centre.
            int logoX = this.screenWidth - logoSprite.width >> 1;
            int logoY = (screenHeight - logoSprite.height >> 1) - 6;
            logoSprite.drawAt(graphics, logoX, logoY);
        } else if (state == 23) {
            // The title block is 145 units tall with a small footer and 190 with a large one. It
            // is centred with the footer taken out: at height 208 with a 16-unit bar, top = (208 -
            // 167 - 16) >> 1 = 12.
            int titleHeight = 145;
            int top;
            if (bottomBarHeight < 20) {
                top = screenHeight - 167 - bottomBarHeight >> 1;
            } else {
                titleHeight = 190;
                top = screenHeight - 200 - bottomBarHeight >> 1;
            }
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Fills a gradient from the bottom of the title block down to 10 units above the
            // footer.
            fillGradient(graphics, top + titleHeight, screenHeight - top - titleHeight - 10 - bottomBarHeight, 681921, backgroundColor);
            if (readyFrame != 0) {
                // rotating rays behind the title
                int centerX = this.screenWidth >> 1;
                int centerY = top + titleHeight;
                int fade;
                // fade ramps 16 per frame up to 255, reaching it after about 16 frames. After that
                // it follows a sine term so the ray colour pulses, and it is clamped at 256.
                if ((fade = frameCount << 4) > 255 && (fade = (sin((frameCount << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
                    fade = 256;
                }
                // Blue stays fixed while red and green scale with fade: at fade 128, red is 115 *
                // 128 >> 8 = 57 and green is 136 + 29 = 165.
                graphics.setColor(0xf8 | 115 * fade >> 8 << 16 | 136 + (58 * fade >> 8) << 8);
                // Clipping to rows above centerY means only the upper half of the fan of rays is
                // visible.
                graphics.setClip(0, 0, this.screenWidth * 2, centerY * 2);
                int startX = 0;
                int startY = 0;
                // Negative length of a screen diagonal plus 2, so every ray reaches past the
                // corners. At 176x208 this is about -274.
                int rayLength = -(sqrt(this.screenWidth * this.screenWidth + screenHeight * screenHeight) + 2);
                // sin is used in degrees with 256 as one: the 90-degree offset gives a cosine, and
                // products are shifted right by 8. Here the half width comes out near tan 7° times
                // the length, so each ray is about 14 degrees wide.
                int rayHalfWidth = sin(7) * rayLength / sin(-83);
                int rayEndX = rayLength;
                int rayEndY = -rayHalfWidth;
                // Rays are 30 degrees apart and the start angle moves one degree per frame. The
                // sequence wraps every 30 frames, and because that equals the spacing, the
                // rotation looks continuous.
                int angle = -frameCount % 30 + 15;
                for (int ray = 0; ray <= 6; ray++) {
                    int rotSin = sin(angle);
                    int rotCos = sin(angle - 90);
                    // Each triangle is the far edge (length, ±half width) rotated by angle, plus
                    // the centre point. The >> 8 removes the fixed-point scale of sin.
                    fillTriangle(graphics, centerX + (rayLength * rotCos - rayHalfWidth * rotSin >> 8), centerY + (rayLength * rotSin + rayHalfWidth * rotCos >> 8),
                            centerX + (rayEndX * rotCos - rayEndY * rotSin >> 8), centerY + (rayEndX * rotSin + rayEndY * rotCos >> 8), centerX, centerY);
                    angle += 30;
                }
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Images are stored at device resolution, so their widths are halved to get logical
            // units before centring.
            int logoX = this.screenWidth - miscImage.getWidth() / 2 >> 1;
            if (bottomBarHeight < 20) {
                graphics.drawImage(titleImage, (logoX + 7) * 2, top * 2, 0);
                graphics.drawImage(miscImage, logoX * 2, (top + 88) * 2, 0);
            } else {
                graphics.drawImage(titleImage, (logoX + 12) * 2, top * 2, 0);
                graphics.drawImage(miscImage, logoX * 2, (top + 113) * 2, 0);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.drawImage(footerImage, 0, (screenHeight - bottomBarHeight) * 2, 0);
            // Only (cursor + 1) / 24 of the footer width gets the gradient. With cursor 5 on a
            // 176-wide screen that is 44 units.
            graphics.setClip(0, 0, this.screenWidth * (cursor + 1) / 24 * 2, screenHeight * 2);
            fillGradient(graphics, screenHeight - bottomBarHeight + 1, bottomBarHeight - 1, footerTopColor, footerBottomColor);
            int promptY = screenHeight - 13;
            if (bottomBarHeight > 20) {
                promptY -= 5;
            }
            // Shows text 32 while readyFrame is zero. Otherwise text 3 blinks, visible in 8 frames
            // out of every 16.
            if (readyFrame == 0) {
                drawTextBlock(graphics, 32, 0, promptY, this.screenWidth, -1, -1);
            } else if ((frameCount & 0xf) <= 7) {
                drawTextBlock(graphics, 3, 0, promptY, this.screenWidth, -1, -1);
            }
            if (bottomBarHeight > 20) {
                promptY -= 5;
            }
            drawTextBlock(graphics, 41, 4, promptY - 13, this.screenWidth, -1, -1);
        } else if (state == 22) {
            // Menu mode: three rows from texts 150 to 152, with the selected row on a band and
            // blinking.
            if (secondaryIndex == 0) {
                drawBackground(graphics, 36, 22, 1);
                int lineHeight;
                if ((lineHeight = 12 * screenHeight / 208) < 12) {
                    lineHeight = 12;
                }
                int baseY;
                // Moves the list up by 4 units for every unit of extra line height. At height 320,
                // lineHeight is 18 and baseY is 176, so itemY = 176 - 24 = 152.
                int itemY = (baseY = 115 * screenHeight / 208) - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 3; item++) {
                    int style = 0;
                    if (item == cursor) {
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        // The highlight is a thick band with a thin band just above and just below
                        // it. The same three-band pattern is used for every selected row and
                        // header in this method.
                        drawBand(graphics, itemY - 1, 11, bandColor, bandEdgeColor);
                        drawBand(graphics, itemY - 3, 1, bandColor, bandEdgeColor);
                        drawBand(graphics, itemY + 11, 1, bandColor, bandEdgeColor);
                        style = 4;
                    }
                    String label = texts[150 + item];
                    if ((frameCount & 7) < 5 || item != cursor) {
                        drawString(graphics, label, this.screenWidth - stringWidth(label, 1, true) >> 1, itemY, 1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                // Page mode: cursor 1 and 2 share one background, and any other page has none.
                if (cursor != 1 && cursor != 2) {
                    drawBackground(graphics, -1, 22, 0);
                } else {
                    drawBackground(graphics, 77, 22, 0);
                }
                int pad = 0;
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                drawBand(graphics, 11, 15, bandColor, bandEdgeColor);
                drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
                drawBand(graphics, 27, 1, bandColor, bandEdgeColor);
                if (cursor == 0) {
                    drawTextBlock(graphics, 150, 0, 14, this.screenWidth, -1, 4);
                } else if (cursor == 3) {
                    drawTextBlock(graphics, 152, 0, 14, this.screenWidth, -1, 4);
                } else {
                    drawTextBlock(graphics, 151, 0, 14, this.screenWidth, -1, 4);
                }
                // Page 3 is centred vertically and ignores keys here. Every other page starts at y
                // = 40 and responds to keys once its text has finished.
                if (cursor == 3) {
                    drawTextBlock(graphics, 200 + cursor, 10, screenHeight - 23 >> 1, this.screenWidth - 20, 14 * screenHeight / 208, -1);
                } else if (!drawTextBlock(graphics, 200 + cursor, 10, 40, this.screenWidth - 20, 14 * screenHeight / 208, -1) && (firePressed || softPressed || leftPressed || rightPressed)) {
                    clearKeys();
                    if (soundMode == 2) {
                        selectSound.play();
                    }
                    textScroll = 0;
                    // Pages 1 and 2 toggle into each other on a key press. A press on page 0 only
                    // clears keys, plays the sound and resets textScroll.
                    if (cursor == 1 || cursor == 2) {
                        if (cursor == 1) {
                            cursor = 2;
                        } else if (cursor == 2) {
                            cursor = 1;
                        }
                    }
                }
            }
        } else if (state == 26) {
            // Name entry for a new high score. It shows the score and, for table 0 only, the
            // difficulty.
            drawBackground(graphics, 20, -1, 3);
            int pad = 0;
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, 11, 29, bandColor, bandEdgeColor);
            drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 41, 1, bandColor, bandEdgeColor);
            drawTextBlock(graphics, 40, 0, 60 * screenHeight / 208, this.screenWidth, -1, -1);
            String points = Integer.toString(score);
            drawString(graphics, points, this.screenWidth - stringWidth(points, 2, true) >> 1, 75 * screenHeight / 208, 1, 4);
            if (newEntryTable == 0) {
                String difficulty = new StringBuffer().append(texts[85]).append(" ").append(texts[difficultyText]).toString();
                drawString(graphics, difficulty, this.screenWidth - stringWidth(difficulty, 2, false) >> 1, 90 * screenHeight / 208, 2, 8);
            }
            drawTextBlock(graphics, 91, 0, 125 * screenHeight / 208, this.screenWidth, -1, -1);
            // Six slots 16 units apart are centred as one 96-unit row. At width 176 the first slot
            // is at x = 40 and the last at 120.
            int letterX = this.screenWidth - 96 >> 1;
            int letterY = 150 * screenHeight / 208;
            for (int slot = 0; slot < 6; slot++) {
                char letter = nameEntry.charAt(slot);
                String shown = new StringBuffer().append("").append(letter).toString();
                // The active slot gets brace markers above and below, and its letter is hidden in
                // 3 frames out of every 8.
                if (slot == cursor) {
                    drawString(graphics, "{", letterX + 6, letterY - 10, 1, 8);
                    drawString(graphics, "}", letterX + 6, letterY + 8, 1, 8);
                    if ((frameCount & 7) < 3) {
                        shown = "";
                    }
                }
                if (shown != "") {
                    if (letter != ' ') {
                        drawString(graphics, shown, letterX + 8 - (stringWidth(shown, 1, true) >> 1), letterY, 1, 4);
                    } else {
                        // empty slot shown as an underscore
                        graphics.setColor(0);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        // A blank slot is drawn as a 9x3 dark bar with a 7x1 bar inside, so an
                        // empty position still shows.
                        graphics.fillRect((letterX + 4) * 2, (letterY + 6) * 2, 18, 6);
                        graphics.setColor(16776960);
                        graphics.fillRect((letterX + 4 + 1) * 2, (letterY + 6 + 1) * 2, 14, 2);
                    }
                }
                letterX += 16;
            }
            // Falls back to font 0 when font 1 would leave less than 2 units of margin on either
            // side.
            int titleFont = 1;
            if (stringWidth(texts[49], 1, true) > this.screenWidth - 4) {
                titleFont = 0;
            }
            drawString(graphics, texts[49], this.screenWidth - stringWidth(texts[49], titleFont, true) >> 1, 27, titleFont, 4);
            int tableFont = 1;
            if (stringWidth(texts[46 + newEntryTable], 1, true) > this.screenWidth - 4) {
                tableFont = 0;
            }
            drawString(graphics, texts[46 + newEntryTable], this.screenWidth - stringWidth(texts[46 + newEntryTable], tableFont, true) >> 1, 15, tableFont, 4);
        } else if (state == 18) {
            // Shows one of the high-score tables, with cursor choosing which.
            drawBackground(graphics, 77, 93, 3);
            int top = 12;
            if (screenHeight < 200) {
                top = 6;
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, top - 1, 29, bandColor, bandEdgeColor);
            drawBand(graphics, top - 3, 1, bandColor, bandEdgeColor);
            drawBand(graphics, top + 29, 1, bandColor, bandEdgeColor);
            int titleFont = 1;
            if (stringWidth(texts[49], 1, true) > this.screenWidth - 4) {
                titleFont = 0;
            }
            drawString(graphics, texts[49], this.screenWidth - stringWidth(texts[49], titleFont, true) >> 1, top + 3 + 13, titleFont, 4);
            int tableFont = 1;
            if (stringWidth(texts[46 + cursor], 1, true) > this.screenWidth - 4) {
                tableFont = 0;
            }
            drawString(graphics, texts[46 + cursor], this.screenWidth - stringWidth(texts[46 + cursor], tableFont, true) >> 1, top + 3, tableFont, 4);
            // Row spacing scales with height but never drops below 12. At height 320, rows start
            // at 84 and are 18 apart.
            int rowY = 55 * screenHeight / 208;
            int rowHeight = 12 * screenHeight / 208;
            if (screenHeight < 200) {
                rowY -= 6;
            }
            if (rowHeight < 12) {
                rowHeight = 12;
            }
            for (int rank = 0; rank < 10; rank++) {
                String value = Integer.toString(getHighScore(rank, cursor));
                int style = 0;
                // The just-entered row is hidden in 3 frames out of every 8 and highlighted in the
                // rest, but only in the table it was entered into.
                if (newEntryRank == rank && newEntryTable == cursor) {
                    if ((frameCount & 7) < 3) {
                        style = -1;
                    } else {
                        style = 4;
                    }
                }
                if (style != -1) {
                    drawString(graphics, getHighScoreName(rank, cursor), 20, rowY, 1, style);
                    drawString(graphics, value, this.screenWidth - 20 - stringWidth(value, 1, true), rowY, 1, style);
                }
                rowY += rowHeight;
            }
        } else if (state == 17) {
            // Ladder screen: the player portrait on the left, a column of stage portraits on the
            // right that scrolls so the current stage lines up with the player, and an optional
            // popup on top.
            if (ladderPopup < 4) {
                drawBackground(graphics, 20, 93, 3);
            } else {
                drawBackground(graphics, 20, -1, 3);
            }
            int bandY = (screenHeight >> 1) - 3;
            drawBand(graphics, bandY - 3, 1, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, bandY - 1, 11, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, bandY + 11, 1, labelBandColor, labelBandEdgeColor);
            drawTextBlock(graphics, 63, 0, bandY, this.screenWidth, -1, -1);
            // The up arrow shows while revealed stages lie above the current one, and the down
            // arrow shows past the first stage.
            if (ladderPosition != ladderRevealed) {
                drawString(graphics, "{", this.screenWidth - stringWidth("{", 1, true) >> 1, bandY - 15, 1, 0);
            }
            if (ladderPosition > 1) {
                drawString(graphics, "}", this.screenWidth - stringWidth("}", 1, true) >> 1, bandY + 15, 1, 0);
            }
            int portraitY = (screenHeight >> 1) - 11;
            portraitSprite.frame = playerCharacter;
            portraitSprite.mirrored = true;
            portraitSprite.update();
            // Scales 24 units at width 176 in proportion, so the left portrait sits at x = 32 on a
            // 240-wide screen. The right column mirrors this offset.
            int portraitX = 24 * this.screenWidth / 176;
            graphics.setClip(portraitX * 2, portraitY * 2, 52, 52);
            fillGradient(graphics, portraitY, 26, portraitTopColor, portraitBottomColor);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(frameColor);
            // The frame is a 27-unit square drawn twice one device pixel apart and offset again by
            // one unit, giving a thick border. The white 25-unit square inside outlines the
            // 26-unit portrait.
            graphics.drawRect((portraitX - 1) * 2, (portraitY - 1) * 2, 54, 54);
            graphics.drawRect((portraitX - 1) * 2 + 1, (portraitY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(portraitX * 2, portraitY * 2, 54, 54);
            graphics.drawRect(portraitX * 2 + 1, portraitY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(portraitX * 2, portraitY * 2, 50, 50);
            graphics.drawRect(portraitX * 2 + 1, portraitY * 2 + 1, 50, 50);
            portraitSprite.render(graphics, portraitX + 25, portraitY + 1);
            int ladderX = this.screenWidth - portraitX - 26;
            // Slots are stacked upward 30 units apart, starting so that slot ladderPosition - 1
            // lands at portraitY. For stage 3, slot 0 is at portraitY + 60 and slot 3 at portraitY
            // - 30.
            int ladderY = portraitY + 30 * (ladderPosition - 1);
            portraitSprite.mirrored = false;
            for (int slot = 0; slot < 6; slot++) {
                int face = ladderOpponents[slot];
                portraitSprite.palette = normalPalette;
                // Unrevealed slots show face 7. Revealed slots other than the current stage use
                // the locked palette, so only the current opponent is in normal colours.
                if (slot >= ladderRevealed) {
                    face = 7;
                } else if (slot != ladderPosition - 1) {
                    portraitSprite.palette = lockedPalette;
                }
                portraitSprite.frame = face;
                // Slots are skipped unless they lie strictly between y = 20 and 40 units above the
                // bottom, which keeps them off the header and footer.
                if (ladderY > 20 && ladderY < screenHeight - 40) {
                    portraitSprite.update();
                    graphics.setClip(ladderX * 2, ladderY * 2, 52, 52);
                    fillGradient(graphics, ladderY, 26, portraitTopColor, portraitBottomColor);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.setColor(frameColor);
                    graphics.drawRect((ladderX - 1) * 2, (ladderY - 1) * 2, 54, 54);
                    graphics.drawRect((ladderX - 1) * 2 + 1, (ladderY - 1) * 2 + 1, 54, 54);
                    graphics.drawRect(ladderX * 2, ladderY * 2, 54, 54);
                    graphics.drawRect(ladderX * 2 + 1, ladderY * 2 + 1, 54, 54);
                    graphics.setColor(16777215);
                    graphics.drawRect(ladderX * 2, ladderY * 2, 50, 50);
                    graphics.drawRect(ladderX * 2 + 1, ladderY * 2 + 1, 50, 50);
                    portraitSprite.render(graphics, ladderX + 1, ladderY + 1);
                }
                ladderY -= 30;
            }
            portraitSprite.palette = normalPalette;
            // Paints a gradient over the top of the portrait column so slots that scroll up fade
            // under the header.
            graphics.setClip((ladderX - 4) * 2, 40, 64, 50);
            fillGradient(graphics, 0, screenHeight >> 2, panelColor, backgroundColor);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, 11, 17, bandColor, bandEdgeColor);
            drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 29, 1, bandColor, bandEdgeColor);
            drawTextBlock(graphics, 46, 0, 15, this.screenWidth, -1, 4);
            // Clips to the column above the footer and fades its lower edge, so portraits sliding
            // down disappear gradually.
            graphics.setClip((ladderX - 4) * 2, 0, 64, (screenHeight - bottomBarHeight - 1) * 2);
            graphics.setColor(backgroundColor);
            graphics.fillRect((ladderX - 4) * 2, (screenHeight - 31) * 2, 64, 12);
            fillGradient(graphics, screenHeight - 15 - bottomBarHeight, 15, backgroundColor, footerShadeColor);
            String stageLabel = new StringBuffer().append(texts[64]).append(" ").append(ladderPosition).toString();
            int labelSpacing = stringWidth(texts[64], 2, false) + 25;
            // Copies of the label are tiled spacing apart and move left 2 units per frame. The
            // start wraps back by two copies every spacing frames, which looks seamless: with
            // spacing 100 and 10 frames, the first copy is at -120.
            for (int labelX = -(frameCount << 1) % (labelSpacing << 1) - labelSpacing; labelX < this.screenWidth; labelX += labelSpacing) {
                drawString(graphics, stageLabel, labelX, 31, 2, 8);
            }
            // The footer lines show the current stage score, the running total and the difficulty.
            // Each sits 10 units above the next, measured from the bottom minus footerOffset and
            // the bar.
            drawString(graphics, new StringBuffer().append(texts[5]).append(": ").append(stageScores[ladderPosition - 1]).toString(), 16,
                    screenHeight - footerOffset - 23 - bottomBarHeight, 2, 8);
            drawString(graphics, new StringBuffer().append(texts[84]).append(" ").append(score).toString(), 16, screenHeight - footerOffset - 13 - bottomBarHeight, 2,
                    8);
            String difficultyLabel = new StringBuffer().append(texts[85]).append(" ").append(texts[difficultyText]).toString();
            int difficultyFont = 2;
            // Drops to font 1 if the difficulty line would not fit after its 16-unit indent.
            if (16 + stringWidth(difficultyLabel, 2, false) > this.screenWidth - 4) {
                difficultyFont = 1;
            }
            drawString(graphics, difficultyLabel, 16, screenHeight - footerOffset - 3 - bottomBarHeight, difficultyFont, 8);
            if (ladderPopup != 0) {
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(0);
                int lineEnd = screenHeight - 16;
                if (bottomBarHeight > 20) {
                    lineEnd -= 5;
                }
                // Darkens every other logical row down to just above the footer, leaving the
                // bottom prompt readable.
                for (int lineY = 0; lineY < lineEnd; lineY += 2) {
                    graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                }
                // Popup 1 shows a per-stage message (118 + ladderPosition), 2 and 3 show fixed
                // texts, 4 depends on whether all 7 characters are unlocked, and 5 shows a closing
                // text.
                int messageIndex = 118 + ladderPosition;
                if (ladderPopup == 2) {
                    messageIndex = 149;
                }
                if (ladderPopup == 3) {
                    messageIndex = 146;
                }
                if (ladderPopup == 4) {
                    if (unlockedCount >= 7) {
                        messageIndex = 4;
                    } else {
                        messageIndex = 33;
                    }
                }
                if (ladderPopup == 5) {
                    messageIndex = 34;
                }
                int textY;
                if ((textY = 64 * screenHeight / 208) < 64) {
                    textY = 64;
                }
                int lineHeight = 10 * screenHeight / 208;
                // Once the message is done, the difficulty or score extras are drawn and a fire or
                // soft press moves the popup on.
                if (!drawTextBlock(graphics, messageIndex, 15, textY, this.screenWidth - 30, lineHeight, -1)) {
                    if (ladderPopup == 3) {
                        int style = 0;
                        int font = 1;
                        boolean bold = true;
                        // Width fallback: bold font 1, then bold font 0, then non-bold font 1 in
                        // style 16, each time checked against a 19-unit margin on each side.
                        if (stringWidth(texts[difficultyText], 1, true) > this.screenWidth - 38) {
                            font = 0;
                            if (stringWidth(texts[difficultyText], 0, true) > this.screenWidth - 38) {
                                bold = false;
                                font = 1;
                                style = 16;
                            }
                        }
                        drawString(graphics, texts[difficultyText], this.screenWidth - stringWidth(texts[difficultyText], font, bold) >> 1, 110 * screenHeight / 208, font, style);
                    } else if (ladderPopup == 4) {
                        String points = Integer.toString(score);
                        drawString(graphics, points, this.screenWidth - stringWidth(points, 1, true) >> 1, 130 * screenHeight / 208, 1, 4);
                        String difficulty = new StringBuffer().append(texts[85]).append(" ").append(texts[difficultyText]).toString();
                        int font = 2;
                        if (stringWidth(difficulty, 2, false) > this.screenWidth - 38) {
                            font = 1;
                            if (stringWidth(difficulty, 1, false) > this.screenWidth - 38) {
                                difficulty = texts[difficultyText];
                            }
                        }
                        drawString(graphics, difficulty, this.screenWidth - stringWidth(difficulty, font, false) >> 1, 144 * screenHeight / 208, font, 20);
                    }
                    if (firePressed || softPressed) {
                        if (soundMode == 2) {
                            selectSound.play();
                        }
                        clearKeys();
                        // Popup 4 always becomes 5. With fewer than 7 unlocked, it stops here so
                        // message 34 is read next frame; with all 7 unlocked it goes straight on
                        // to finish the ladder.
                        if (ladderPopup == 4) {
                            ladderPopup = 5;
                            if (unlockedCount < 7) {
                                return;
                            }
                        }
                        // Ends the run: resets the ladder, unlocks one more character up to a
                        // maximum of 7, and zeroes the six stage scores. A qualifying score goes
                        // to name entry for table 0 and returns; otherwise progress is saved and
                        // the main menu opens.
                        if (ladderPopup == 5) {
                            ladderProgress = 0;
                            unlockedCount++;
                            if (unlockedCount > 7) {
                                unlockedCount = 7;
                            }
                            ladderRevealed = 1;
                            for (int stage = 0; stage < 6; stage++) {
                                stageScores[stage] = 0;
                            }
                            if (getHighScore(9, 0) < score) {
                                newEntryTable = 0;
                                setState(26);
                                return;
                            }
                            saveProgress();
                            setState(13);
                            return;
                        }
                        // After popup 3, popup 1 follows only while four or fewer characters are
                        // unlocked; in every other case the popup closes.
                        if (ladderPopup == 3 && unlockedCount <= 4) {
                            ladderPopup = 1;
                        } else {
                            ladderPopup = 0;
                        }
                    }
                } else if (ladderPopup == 3) {
                    int style = 0;
                    int font = 1;
                    boolean bold = true;
                    if (stringWidth(texts[difficultyText], 1, true) > this.screenWidth - 38) {
                        font = 0;
                        if (stringWidth(texts[difficultyText], 0, true) > this.screenWidth - 38) {
                            bold = false;
                            font = 1;
                            style = 16;
                        }
                    }
                    drawString(graphics, texts[difficultyText], this.screenWidth - stringWidth(texts[difficultyText], font, bold) >> 1, 110 * screenHeight / 208, font, style);
                } else if (ladderPopup == 4) {
                    String points = Integer.toString(score);
                    drawString(graphics, points, this.screenWidth - stringWidth(points, 1, true) >> 1, 130 * screenHeight / 208, 1, 4);
                    String difficulty = new StringBuffer().append(texts[85]).append(" ").append(texts[difficultyText]).toString();
                    int font = 2;
                    if (stringWidth(difficulty, 2, false) > this.screenWidth - 38) {
                        font = 1;
                        if (stringWidth(difficulty, 1, false) > this.screenWidth - 38) {
                            difficulty = texts[difficultyText];
                        }
                    }
                    drawString(graphics, difficulty, this.screenWidth - stringWidth(difficulty, font, false) >> 1, 144 * screenHeight / 208, font, 20);
                }
            }
        } else if (state == 16) {
            // Options list with a help line for the selected row scrolling along the bottom.
            drawBackground(graphics, 36, 22, 1);
            // Adding the screen width to the text width keeps only one copy of the help text on
            // screen at a time.
            int spacing = textWidth(220 + cursor) + this.screenWidth;
            int scrollX = -(frameCount - readyFrame << 1) % (spacing << 1) - spacing;
            int scrollY = screenHeight - 25;
            if (bottomBarHeight > 20) {
                scrollY -= 10;
            }
            for (; scrollX < this.screenWidth; scrollX += spacing) {
                drawTextBlock(graphics, 220 + cursor, scrollX, scrollY, -1, -1, -1);
            }
            int lineHeight;
            if ((lineHeight = 12 * screenHeight / 208) < 12) {
                lineHeight = 12;
            }
            int baseY;
            int itemY = (baseY = 115 * screenHeight / 208) - ((lineHeight - 12) * 8 >> 1);
            // When option 2 is unavailable, item jumps from 2 to 3. Option 3 is then drawn in the
            // third row, the loop ends after three rows, and cursor 2 never matches a row.
            for (int item = 0; item < 4; item++) {
                int style = 0;
                if (item == 2 && !optionTwoAvailable) {
                    item++;
                }
                if (item == cursor) {
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    drawBand(graphics, itemY - 1, 11, bandColor, bandEdgeColor);
                    drawBand(graphics, itemY - 3, 1, bandColor, bandEdgeColor);
                    drawBand(graphics, itemY + 11, 1, bandColor, bandEdgeColor);
                    style = 4;
                }
                String label = texts[210 + item];
                // Each label gets a value: one of three sound-mode texts (mode 0, mode 1, anything
                // else), the numeric volume, a fixed text for row 2, or one of two texts depending
                // on optionSwitch.
                switch (item) {
                    case 0:
                        if (soundMode == 0) {
                            label = new StringBuffer().append(label).append(" ").append(texts[74]).toString();
                            break;
                        }
                        if (soundMode == 1) {
                            label = new StringBuffer().append(label).append(" ").append(texts[73]).toString();
                            break;
                        }
                        label = new StringBuffer().append(label).append(" ").append(texts[68]).toString();
                        break;
                    case 1:
                        label = new StringBuffer().append(label).append(" ").append(volumeLevel).toString();
                        break;
                    case 2:
                        label = new StringBuffer().append(label).append(" ").append(texts[43]).toString();
                        break;
                    case 3:
                        if (optionSwitch) {
                            label = new StringBuffer().append(label).append(" ").append(texts[75]).toString();
                            break;
                        }
                        label = new StringBuffer().append(label).append(" ").append(texts[76]).toString();
                        break;
                    default:
                        break;
                }
                if ((frameCount & 7) < 5 || item != cursor) {
                    int font = 1;
                    if (stringWidth(label, 1, true) > this.screenWidth - 4) {
                        font = 0;
                    }
                    drawString(graphics, label, this.screenWidth - stringWidth(label, font, true) >> 1, itemY, font, style);
                }
                itemY += lineHeight;
            }
        } else if (state == 15) {
            // Versus screen: the player portrait on the left facing right, the opponent on the
            // right, the mode title in the header, and a tip at the bottom.
            drawBackground(graphics, -1, -1, 3);
            int pad = 0;
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, 11, 17, bandColor, bandEdgeColor);
            drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 29, 1, bandColor, bandEdgeColor);
            int rowY = (screenHeight >> 1) - 3;
            drawBand(graphics, rowY - 3, 1, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, rowY - 1, 11, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, rowY + 11, 1, labelBandColor, labelBandEdgeColor);
            int titleFont = 1;
            if (stringWidth(texts[modeTextIndex], 1, true) > this.screenWidth - 4) {
                titleFont = 0;
            }
            drawString(graphics, texts[modeTextIndex], this.screenWidth - stringWidth(texts[modeTextIndex], titleFont, true) >> 1, 15, titleFont, 4);
            drawTextBlock(graphics, 63, 0, rowY, this.screenWidth, -1, -1);
            rowY -= 8;
            portraitSprite.frame = playerCharacter;
            portraitSprite.mirrored = true;
            portraitSprite.update();
            int leftX = 24 * this.screenWidth / 176;
            graphics.setClip(leftX * 2, rowY * 2, 52, 52);
            fillGradient(graphics, rowY, 26, portraitTopColor, portraitBottomColor);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(frameColor);
            graphics.drawRect((leftX - 1) * 2, (rowY - 1) * 2, 54, 54);
            graphics.drawRect((leftX - 1) * 2 + 1, (rowY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(leftX * 2, rowY * 2, 54, 54);
            graphics.drawRect(leftX * 2 + 1, rowY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(leftX * 2, rowY * 2, 50, 50);
            graphics.drawRect(leftX * 2 + 1, rowY * 2 + 1, 50, 50);
            portraitSprite.render(graphics, leftX + 25, rowY + 1);
            // The character's name (text 24 + character) starts one unit left of the portrait.
            drawTextBlock(graphics, 24 + playerCharacter, leftX - 1, rowY + 31, -1, -1, -1);
            int shownOpponent = this.opponentCharacter;
            // In mode 47 the opponent is hidden: it is shown as face 7 and its name as text 67.
            if (modeTextIndex == 47) {
                shownOpponent = 7;
            }
            portraitSprite.frame = shownOpponent;
            portraitSprite.mirrored = false;
            portraitSprite.update();
            int rightX = this.screenWidth - leftX - 26;
            graphics.setClip(rightX * 2, rowY * 2, 52, 52);
            fillGradient(graphics, rowY, 26, portraitTopColor, portraitBottomColor);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(frameColor);
            graphics.drawRect((rightX - 1) * 2, (rowY - 1) * 2, 54, 54);
            graphics.drawRect((rightX - 1) * 2 + 1, (rowY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(rightX * 2, rowY * 2, 54, 54);
            graphics.drawRect(rightX * 2 + 1, rowY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(rightX * 2, rowY * 2, 50, 50);
            graphics.drawRect(rightX * 2 + 1, rowY * 2 + 1, 50, 50);
            portraitSprite.render(graphics, rightX + 1, rowY + 1);
            int nameIndex;
            if (modeTextIndex == 47) {
                nameIndex = 67;
            } else {
                nameIndex = 24 + shownOpponent;
            }
            // The opponent name is right-aligned to 2 units past the portrait's right edge.
            drawTextBlock(graphics, nameIndex, rightX + 28 - textWidth(nameIndex), rowY + 31, -1, -1, -1);
            // The stage label is drawn only when ladderPosition is not -1.
            if (ladderPosition != -1) {
                String stageLabel = new StringBuffer().append(texts[64]).append(" ").append(ladderPosition).toString();
                drawString(graphics, stageLabel, this.screenWidth - stringWidth(stageLabel, 1, true) >> 1, 62, 1, 0);
            }
            // Text 114 is the tip heading and 114 + tipIndex the tip itself, stacked 10 units
            // apart above the footer.
            drawString(graphics, texts[114], this.screenWidth - stringWidth(texts[114], 2, false) >> 1, screenHeight - bottomBarHeight - footerOffset - 13, 2, 8);
            drawString(graphics, texts[114 + tipIndex], this.screenWidth - stringWidth(texts[114 + tipIndex], 2, false) >> 1, screenHeight - bottomBarHeight - footerOffset - 3, 2, 8);
        } else if (state == 14) {
            // Locked characters get no top layer and an open popup gets its own, with slot 7
            // counted as selectable.
            if (cursor >= unlockedCount && cursor != 7) {
                drawBackground(graphics, -1, 22, 3);
            } else if (ladderPopup != 0) {
                drawBackground(graphics, 20, 22, 3);
            } else {
                drawBackground(graphics, 36, 22, 3);
            }
            int scrollText = 62;
            int gap;
            // A locked slot scrolls text 62 with a screen-width gap, so one copy shows at a time.
            // Otherwise the character name scrolls with copies 10 units apart.
            if (cursor >= unlockedCount && cursor < 7) {
                gap = this.screenWidth;
            } else {
                scrollText = 24 + cursor;
                gap = 10;
            }
            int spacing = textWidth(scrollText) + gap;
            for (int scrollX = -(frameCount - readyFrame << 1) % (spacing << 1) - spacing; scrollX < this.screenWidth; scrollX += spacing) {
                drawTextBlock(graphics, scrollText, scrollX, 31, -1, -1, 8);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, 11, 17, bandColor, bandEdgeColor);
            drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 29, 1, bandColor, bandEdgeColor);
            int bandY = screenHeight - 43 * screenHeight / 208;
            drawBand(graphics, bandY - 3, 1, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, bandY - 1, 11, labelBandColor, labelBandEdgeColor);
            drawBand(graphics, bandY + 11, 1, labelBandColor, labelBandEdgeColor);
            // Cell sizes scale with the screen but have minimum sizes. At 128x160 the scaled 28x28
            // cells grow to 33x31 and the grid top is raised to 50.
            int cellWidth = 46 * this.screenWidth / 210;
            int cellHeight = 43 * screenHeight / 238;
            int gridTop = 50 * screenHeight / 208;
            if (cellWidth < 33) {
                cellWidth = 33;
            }
            if (cellHeight < 31) {
                cellHeight = 31;
            }
            if (gridTop < 50) {
                gridTop = 50;
            }
            portraitSprite.mirrored = false;
            for (int slot = 0; slot < 8; slot++) {
                // Two rows of four, right-aligned 3 units from the edge. At 176x208 the cells are
                // 38x37, so slot 5 (column 1, row 1) sits at (59, 87).
                int cellX = this.screenWidth - 4 * cellWidth - 3 + (slot & 3) * cellWidth;
                int cellY = gridTop + (slot >> 2) * cellHeight;
                graphics.setClip(cellX * 2, cellY * 2, 52, 52);
                portraitSprite.frame = slot;
                // Slot 7 shows secondaryIndex while selected, and the selected cell gets its own
                // gradient.
                if (slot == cursor) {
                    if (slot == 7) {
                        portraitSprite.frame = secondaryIndex;
                    }
                    fillGradient(graphics, cellY, 26, selectedTopColor, selectedBottomColor);
                } else {
                    fillGradient(graphics, cellY, 26, portraitTopColor, portraitBottomColor);
                }
                portraitSprite.palette = normalPalette;
                // Slots from unlockedCount up to 6 use the locked palette; slot 7 never does.
                if (slot >= unlockedCount && slot < 7) {
                    portraitSprite.palette = lockedPalette;
                }
                portraitSprite.update();
                portraitSprite.render(graphics, cellX + 1, cellY + 1);
                portraitSprite.palette = normalPalette;
                // A selected locked slot has frame 8 drawn over it.
                if (slot >= unlockedCount && slot < 7 && slot == cursor) {
                    portraitSprite.frame = 8;
                    portraitSprite.update();
                    portraitSprite.render(graphics, cellX + 1, cellY + 1);
                }
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(frameColor);
                graphics.drawRect((cellX - 1) * 2, (cellY - 1) * 2, 54, 54);
                graphics.drawRect((cellX - 1) * 2 + 1, (cellY - 1) * 2 + 1, 54, 54);
                graphics.drawRect(cellX * 2, cellY * 2, 54, 54);
                graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 54, 54);
                graphics.setColor(16777215);
                graphics.drawRect(cellX * 2, cellY * 2, 50, 50);
                graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 50, 50);
                // In 5 frames out of every 8, the outer frame of the selected cell is redrawn
                // white so the selection pulses.
                if (slot == cursor && (frameCount & 7) >= 3) {
                    graphics.setColor(16777215);
                    graphics.drawRect(cellX * 2, cellY * 2, 50, 50);
                    graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 50, 50);
                    graphics.drawRect((cellX - 1) * 2, (cellY - 1) * 2, 54, 54);
                    graphics.drawRect((cellX - 1) * 2 + 1, (cellY - 1) * 2 + 1, 54, 54);
                }
            }
            // Locked slots show text 61 instead of a name.
            int labelIndex = 61;
            if (cursor < unlockedCount || cursor == 7) {
                labelIndex = 24 + cursor;
            }
            int nameFont = 1;
            if (stringWidth(texts[labelIndex], 1, true) > this.screenWidth - 40) {
                nameFont = 0;
            }
            drawString(graphics, texts[labelIndex], this.screenWidth - stringWidth(texts[labelIndex], nameFont, true) - 30, bandY, nameFont, 0);
            int titleFont = 1;
            if (stringWidth(texts[37], 1, true) > this.screenWidth - 4) {
                titleFont = 0;
            }
            drawString(graphics, texts[37], this.screenWidth - stringWidth(texts[37], titleFont, true) >> 1, 15, titleFont, 4);
            // Previews the player's sprite with its shadow 10 units left of and 43 units below its
            // ground point, but only for unlocked slots below 7.
            if (cursor < unlockedCount) {
                Sprite preview;
                (preview = player.sprite).mirrored = false;
                int shadowX = preview.x - 10;
                int shadowY = groundOffset(preview.depth, preview.tileX, preview.tileY) + 43;
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                preview.renderPlaced(graphics);
            }
            if (ladderPopup != 0) {
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(0);
                int lineEnd = screenHeight - 16;
                if (bottomBarHeight > 20) {
                    lineEnd -= 5;
                }
                for (int lineY = 0; lineY < lineEnd; lineY += 2) {
                    graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                }
                // Popup 2 shows text 13 and popup 3 text 95; any other non-zero value shows text
                // 100. After the text, popup 3 moves to 4 and the others close.
                int messageIndex = 100;
                if (ladderPopup == 2) {
                    messageIndex = 13;
                }
                if (ladderPopup == 3) {
                    messageIndex = 95;
                }
                int textY;
                if ((textY = 64 * screenHeight / 208) < 64) {
                    textY = 64;
                }
                int lineHeight = 10 * screenHeight / 208;
                if (!drawTextBlock(graphics, messageIndex, 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                    if (soundMode == 2) {
                        selectSound.play();
                    }
                    clearKeys();
                    textScroll = 0;
                    if (ladderPopup == 3) {
                        ladderPopup = 4;
                    } else {
                        ladderPopup = 0;
                    }
                }
            }
        } else if (state == 25) {
            drawBackground(graphics, -1, -1, 3);
        } else if (state == 24) {
            drawBackground(graphics, -1, -1, 1);
        } else if (state == 13) {
            // Main menu of eight rows (texts 45 to 52), with a help line for the selected row
            // scrolling at the bottom.
            if (!popupVisible) {
                drawBackground(graphics, 36, 10, 1);
            } else {
                drawBackground(graphics, 14, 15, 1);
            }
            int spacing = textWidth(53 + cursor) + this.screenWidth;
            int scrollX = -(frameCount - readyFrame << 1) % (spacing << 1) - spacing;
            int scrollY = screenHeight - 25;
            if (bottomBarHeight > 20) {
                scrollY -= 10;
            }
            for (; scrollX < this.screenWidth; scrollX += spacing) {
                drawTextBlock(graphics, 53 + cursor, scrollX, scrollY, 0, -1, -1);
            }
            int lineHeight;
            if ((lineHeight = 12 * screenHeight / 208) < 12) {
                lineHeight = 12;
            }
            int baseY;
            int itemY;
            // Centres the list as in the other menus but never places it above half the image
            // height plus 10, so the rows clear the image.
            if ((itemY = (baseY = 84 * screenHeight / 208) - ((lineHeight - 12) * 8 >> 1)) < 10 + miscImage.getHeight() / 2) {
                itemY = miscImage.getHeight() / 2 + 10;
            }
            if (bottomBarHeight > 20) {
                itemY += 26;
            }
            // Screens under 200 units tall lift the list 5 units, tighten rows by 2, and show the
            // selected band without its thin edges.
            if (screenHeight < 200) {
                itemY -= 5;
                lineHeight -= 2;
            }
            int pad = 0;
            for (int item = 0; item < 8; item++) {
                int style = 0;
                if (item == cursor) {
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    drawBand(graphics, itemY - 1, 11, bandColor, bandEdgeColor);
                    if (screenHeight >= 200) {
                        drawBand(graphics, itemY - 3, 1, bandColor, bandEdgeColor);
                        drawBand(graphics, itemY + 11, 1, bandColor, bandEdgeColor);
                    }
                    style = 4;
                }
                if ((frameCount & 7) < 5 || item != cursor) {
                    int font = 1;
                    if (stringWidth(texts[45 + item], 1, true) > this.screenWidth - 4) {
                        font = 0;
                    }
                    drawString(graphics, texts[45 + item], this.screenWidth - stringWidth(texts[45 + item], font, true) >> 1, itemY, font, style);
                }
                itemY += lineHeight;
            }
        } else if (state == 19) {
            // Page 3 shows text 11 and resets textScroll to -1 on every frame. The other pages
            // show a two-row menu (texts 78 and 79) with scrolling help.
            if (cursor == 3) {
                drawBackground(graphics, 14, 15, 3);
                textScroll = -1;
                drawTextBlock(graphics, 11, 20, 85 * screenHeight / 208, this.screenWidth - 40, 10, -1);
            } else {
                drawBackground(graphics, 36, 22, 3);
                int spacing = textWidth(81 + cursor) + this.screenWidth;
                int scrollX = -(frameCount - readyFrame << 1) % (spacing << 1) - spacing;
                int scrollY = screenHeight - 25;
                if (bottomBarHeight > 20) {
                    scrollY -= 10;
                }
                for (; scrollX < this.screenWidth; scrollX += spacing) {
                    drawTextBlock(graphics, 81 + cursor, scrollX, scrollY, -1, -1, -1);
                }
                int lineHeight;
                if ((lineHeight = 12 * screenHeight / 208) < 12) {
                    lineHeight = 12;
                }
                int baseY;
                int itemY = (baseY = 100 * screenHeight / 208) - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 2; item++) {
                    int style = 0;
                    if (item == cursor) {
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        drawBand(graphics, itemY - 1, 11, bandColor, bandEdgeColor);
                        drawBand(graphics, itemY - 3, 1, bandColor, bandEdgeColor);
                        drawBand(graphics, itemY + 11, 1, bandColor, bandEdgeColor);
                        style = 4;
                    }
                    if ((frameCount & 7) < 5 || item != cursor) {
                        drawTextBlock(graphics, 78 + item, 0, itemY, this.screenWidth, -1, style);
                    }
                    itemY += lineHeight;
                }
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            int pad = 0;
            drawBand(graphics, 11, 17, bandColor, bandEdgeColor);
            drawBand(graphics, 9, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 29, 1, bandColor, bandEdgeColor);
            drawTextBlock(graphics, 46, 0, 15, this.screenWidth, -1, 4);
        } else if (state == 12) {
            // Shows text 44 on a band a third of the way down, with the image drawn below it.
            drawBackground(graphics, 14, 15, 0);
            int bandY = screenHeight / 3;
            graphics.drawImage(miscImage, this.screenWidth - miscImage.getWidth() / 2, (bandY + 30 * screenHeight / 208) * 2, 0);
            drawBand(graphics, bandY, 13, bandColor, bandEdgeColor);
            drawBand(graphics, bandY - 2, 1, bandColor, bandEdgeColor);
            drawBand(graphics, bandY + 14, 1, bandColor, bandEdgeColor);
            int font = 1;
            int style = 0;
            boolean bold = true;
            if (stringWidth(texts[44], 1, true) > this.screenWidth - 4) {
                font = 0;
            }
            // If even font 0 is too wide, font 2 non-bold in style 16 is used and the band text
            // moves up one unit.
            if (stringWidth(texts[44], 0, true) > this.screenWidth - 4) {
                font = 2;
                bold = false;
                style = 16;
                bandY--;
            }
            drawString(graphics, texts[44], this.screenWidth - stringWidth(texts[44], font, bold) >> 1, bandY + 2, font, style);
        } else if (state == 11) {
            // language selection with flags
            int textBase = languageIndex << 2;
            // The footer holds soft-key labels: the left label always, and the right one only when
            // savedLanguage is not -1.
            drawBackground(graphics, -1, -1, 0);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.drawImage(footerImage, 0, (screenHeight - bottomBarHeight) * 2, 0);
            int softkeyY = screenHeight - 13;
            int softkeyMargin = 5;
            if (bottomBarHeight > 20) {
                softkeyY -= 5;
                softkeyMargin = 9;
            }
            if (savedLanguage != -1) {
                String backLabel = languageTexts[textBase + 3];
                drawString(graphics, backLabel, this.screenWidth - stringWidth(backLabel, 2, false) - softkeyMargin, softkeyY, 2, 16);
            }
            drawString(graphics, languageTexts[textBase + 2], softkeyMargin, softkeyY, 2, 16);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            drawBand(graphics, 30, 13, bandColor, bandEdgeColor);
            drawBand(graphics, 28, 1, bandColor, bandEdgeColor);
            drawBand(graphics, 44, 1, bandColor, bandEdgeColor);
            // The grid is three cells per row. 148 is three 44-wide cells plus two 8-unit gaps,
            // which is exact at height 208. A large footer switches to 66x36 cells and a 220
            // total.
            int flagX = this.screenWidth - 148 >> 1;
            int flagY = screenHeight * 64 / 208;
            if (screenHeight < 200) {
                flagY += 10;
            }
            int flagW = 44;
            int flagH = 24;
            if (bottomBarHeight > 20) {
                flagW = 66;
                flagH = 36;
                flagX = this.screenWidth - 220 >> 1;
            }
            int gap = screenHeight * 8 / 208;
            // Each flag is built from filled rectangles and lines in fixed colours. Cells step by
            // flagW + gap across and flagH + gap down.
            graphics.setColor(279952);
            graphics.fillRect(flagX * 2, flagY * 2, flagW * 2, flagH * 2);
            graphics.setColor(16646155);
            graphics.fillRect((flagX + (flagW + gap)) * 2, flagY * 2, flagW * 2, flagH * 2);
            graphics.drawLine(flagX * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine(flagX * 2, flagY * 2 + 1, (flagX + flagW - 1) * 2, (flagY + flagH - 1) * 2 + 1);
            graphics.drawLine((flagX + 1) * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 2) * 2);
            graphics.drawLine((flagX + 1) * 2, flagY * 2 + 1, (flagX + flagW - 1) * 2, (flagY + flagH - 2) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + 1) * 2, (flagX + flagW - 2) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine(flagX * 2, (flagY + 1) * 2 + 1, (flagX + flagW - 2) * 2, (flagY + flagH - 1) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, flagY * 2);
            graphics.drawLine(flagX * 2, (flagY + flagH - 1) * 2 + 1, (flagX + flagW - 1) * 2, flagY * 2 + 1);
            graphics.drawLine((flagX + 1) * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, (flagY + 1) * 2);
            graphics.drawLine((flagX + 1) * 2, (flagY + flagH - 1) * 2 + 1, (flagX + flagW - 1) * 2, (flagY + 1) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + flagH - 2) * 2, (flagX + flagW - 2) * 2, flagY * 2);
            graphics.drawLine(flagX * 2 + 1, (flagY + flagH - 2) * 2, (flagX + flagW - 2) * 2, flagY * 2 + 1);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, flagY * 2, flagW * 2, flagH * 2);
            for (int column = 0; column < 3; column++) {
                graphics.fillRect((flagX + (flagW + gap) * column) * 2, (flagY + flagH + gap) * 2, flagW * 2, flagH * 2);
            }
            graphics.setColor(0);
            graphics.fillRect((flagX + (flagW + gap)) * 2, flagY * 2, flagW * 2, flagH / 3 * 2);
            graphics.setColor(16766208);
            graphics.fillRect((flagX + (flagW + gap)) * 2, (flagY + flagH * 2 / 3) * 2, flagW * 2, flagH / 3 * 2);
            graphics.fillRect(flagX * 2, (flagY + flagH + gap + (flagH >> 2)) * 2, flagW * 2, (flagH >> 1) * 2);
            graphics.setColor(3243552);
            graphics.fillRect((flagX + flagW + gap) * 2, (flagY + flagH + gap) * 2, flagW * 2 / 5 * 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, (flagY + flagH + gap) * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(16777215);
            graphics.drawLine(flagX * 2, (flagY + 2) * 2, (flagX + flagW - 3) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine((flagX + 2) * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 3) * 2);
            graphics.drawLine((flagX + 2) * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, (flagY + 2) * 2);
            graphics.drawLine(flagX * 2, (flagY + flagH - 3) * 2, (flagX + flagW - 3) * 2, flagY * 2);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) - 3) * 2, flagW * 2, 2);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) + 3) * 2, flagW * 2, 2);
            graphics.fillRect((flagX + (flagW >> 1) - 3) * 2, flagY * 2, 2, flagH * 2);
            graphics.fillRect((flagX + (flagW >> 1) + 3) * 2, flagY * 2, 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1) + flagW / 3) * 2, (flagY + flagH + gap) * 2, flagW / 3 * 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1) + flagW / 3) * 2, flagY * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(279952);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, flagY * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(16646155);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) - 2) * 2, flagW * 2, 10);
            graphics.fillRect((flagX + (flagW >> 1) - 2) * 2, flagY * 2, 10, flagH * 2);
            // Cuts small windows out of the image onto the lower flags, using different offsets
            // for the two footer sizes.
            if (bottomBarHeight > 20) {
                graphics.setClip((flagX + 18) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 16, 16);
                graphics.drawImage(miscImage, (flagX + 5) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 0);
                graphics.setClip((flagX + flagW + gap + 20) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 26, 26);
                graphics.drawImage(miscImage, (flagX + flagW + gap + 20) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 0);
            } else {
                graphics.setClip((flagX + 8) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 16, 16);
                graphics.drawImage(miscImage, (flagX - 5) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 0);
                graphics.setClip((flagX + flagW + gap + 10) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 26, 26);
                graphics.drawImage(miscImage, (flagX + flagW + gap + 10) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 0);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(16777215);
            // The white selection border shows in 4 frames out of every 8 around column
            // languageIndex % 3 and row languageIndex / 3; index 4 is the middle of the second
            // row.
            if ((frameCount & 7) < 4) {
                int selX = flagX + (flagW + gap) * (languageIndex % 3);
                int selY = flagY + (flagH + gap) * (languageIndex / 3);
                graphics.drawRect((selX - 2) * 2, (selY - 2) * 2, (flagW + 3) * 2, (flagH + 3) * 2);
                graphics.drawRect((selX - 2) * 2 + 1, (selY - 2) * 2 + 1, (flagW + 3) * 2 - 2, (flagH + 3) * 2 - 2);
                graphics.drawRect((selX - 1) * 2, (selY - 1) * 2, (flagW + 1) * 2, (flagH + 1) * 2);
                graphics.drawRect((selX - 1) * 2 + 1, (selY - 1) * 2 + 1, (flagW + 1) * 2, (flagH + 1) * 2);
            }
            // Two 8x7-unit windows 130 units apart frame the language name, each taking a
            // different part of the image as an arrow.
            int arrowLeftX = this.screenWidth - 130 >> 1;
            int arrowY = screenHeight * 140 / 208;
            if (screenHeight < 200) {
                arrowY += 15;
            }
            graphics.setClip(arrowLeftX * 2, arrowY * 2, 16, 14);
            graphics.drawImage(miscImage, arrowLeftX * 2, (arrowY - 13) * 2, 0);
            int arrowRightX = (this.screenWidth + 130 >> 1) - 8;
            graphics.setClip(arrowRightX * 2, arrowY * 2, 16, 14);
            graphics.drawImage(miscImage, (arrowRightX - 8) * 2, (arrowY - 13) * 2, 0);
            int titleFont = 1;
            String title = languageTexts[textBase + 1];
            if (stringWidth(title, 1, true) > this.screenWidth - 4) {
                titleFont = 0;
            }
            drawString(graphics, title, this.screenWidth - stringWidth(title, titleFont, true) >> 1, 32, titleFont, 4);
            String languageName = languageTexts[textBase];
            drawString(graphics, languageName, this.screenWidth - stringWidth(languageName, 1, true) >> 1, arrowY - 1, 1, 0);
        } else if (state != 4 && state != 8) {
            if (state == 5) {
                // Slides the scene up from below: the offset is 250 at frame 0, 50 at frame 20,
                // and 0 from frame 25 on.
                int offset;
                if ((offset = (25 - frameCount) * 10) < 0) {
                    offset = 0;
                }
                drawStage(graphics, offset, offset);
                drawStageLayer(graphics, offset);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = player.sprite;
                Sprite opponentSprite = opponent.sprite;
                int shadowX = playerSprite.x - 10;
                // Both shadows use the player's ground line, so the two fighters share one floor.
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.x - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.render(graphics, 0, offset);
                opponentSprite.render(graphics, 0, offset);
                drawStageFront(graphics, offset);
                int barSlide;
                // The health bars slide in from above, 210 units up at frame 0 and in place from
                // frame 35.
                if ((barSlide = (35 - frameCount) * 6) < 0) {
                    barSlide = 0;
                }
                drawHealthBars(graphics, -barSlide);
                drawScorePanel(graphics, offset, false);
            } else if (state == 9) {
                int offset;
                if ((offset = (25 - frameCount) * 10) < 0) {
                    offset = 0;
                }
                drawStage(graphics, offset, offset);
                drawStageLayer(graphics, offset);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite;
                int shadowX = (playerSprite = player.sprite).x - 10;
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                playerSprite.render(graphics, 0, offset);
                drawStageFront(graphics, offset);
                int pad = 0;
                drawScorePanel(graphics, offset, true);
            } else if (state == 6) {
                drawStage(graphics, 0, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = player.sprite;
                Sprite opponentSprite = opponent.sprite;
                int shadowX = playerSprite.x - 10;
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.x - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.render(graphics, 0, 0);
                opponentSprite.render(graphics, 0, 0);
                drawStageFront(graphics, 0);
                drawHealthBars(graphics, 0);
                int bannerY = (screenHeight - 29 >> 1) - 30;
                if (frameCount > 20) {
                    // The banner grows 32 units per frame from the right after frame 20 and
                    // shrinks from frame 105, with both ends clamped. On a 176-wide screen it is
                    // full from frame 26 and gone by frame 112.
                    int bannerWidth = (frameCount - 20) * 32;
                    if (frameCount > 104) {
                        bannerWidth = (112 - frameCount) * 32;
                    }
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                    if (frameCount >= 30 && frameCount < 76) {
                        // Captions are 115 units wide and centred. The reveal opens the clip to
                        // 25, 46, 69 and 90 units every two frames from frame 30, then fully at
                        // 38.
                        int captionX = this.screenWidth - 115 >> 1;
                        // caption revealed piece by piece
                        if (frameCount >= 30) {
                            graphics.setClip(captionX * 2, bannerY * 2, 50, screenHeight * 2);
                        }
                        if (frameCount >= 32) {
                            graphics.setClip(captionX * 2, bannerY * 2, 92, screenHeight * 2);
                        }
                        if (frameCount >= 34) {
                            graphics.setClip(captionX * 2, bannerY * 2, 138, screenHeight * 2);
                        }
                        if (frameCount >= 36) {
                            graphics.setClip(captionX * 2, bannerY * 2, 180, screenHeight * 2);
                        }
                        if (frameCount >= 38) {
                            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        }
                        drawCaption(graphics, roundCaption, captionX, bannerY);
                        drawCaptionText(graphics, captionX, bannerY, 144);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        if (frameCount > 46 && frameCount < 72) {
                            // one zooming box per round
                            int scale = (56 - frameCount) * 3;
                            int rounds;
                            // Markers are 16 units apart and centred. For 3 rounds the first is 16
                            // units left of centre.
                            int halfSpan = ((rounds = this.roundNumber) - 1) * 16 >> 1;
                            int boxX = (this.screenWidth >> 1) - halfSpan;
                            if (scale < 1) {
                                scale = 1;
                            }
                            // Markers appear once scale drops below 24, from frame 49 (scale 21).
                            // They shrink to scale 1 by frame 56 and are sized 10 by 30 times
                            // scale, with a border twice scale.
                            if (scale < 24) {
                                for (int box = 0; box < rounds; box++) {
                                    int boxOffsetX = 0;
                                    int boxOffsetY = 0;
                                    int boxWidth = 10 * scale;
                                    int boxHeight = 30 * scale;
                                    int border = scale << 1;
                                    int left = boxX - (boxWidth >> 1);
                                    int boxTop = bannerY + 32 - (boxHeight >> 1);
                                    graphics.setColor(48127);
                                    graphics.fillRect(left * 2, boxTop * 2, boxWidth * 2, boxHeight * 2);
                                    graphics.setColor(16777215);
                                    graphics.fillRect((left - border) * 2, (boxTop - border) * 2, border * 2, (boxHeight + (border << 1)) * 2);
                                    graphics.fillRect((left + boxWidth) * 2, (boxTop - border) * 2, border * 2, (boxHeight + (border << 1)) * 2);
                                    graphics.fillRect(left * 2, (boxTop - border) * 2, boxWidth * 2, border * 2);
                                    graphics.fillRect(left * 2, (boxTop + boxHeight) * 2, boxWidth * 2, border * 2);
                                    boxX += 16;
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    if (frameCount >= 86 && frameCount < 104) {
                        // The fight sound plays on the first qualifying frame with sound mode 2,
                        // and fightSoundPlayed stops it from repeating.
                        if (!fightSoundPlayed && soundMode == 2) {
                            fightSoundPlayed = true;
                            fightSound.play();
                        }
                        // The caption image shows in 2 frames out of every 4, while its text is
                        // drawn every frame.
                        if ((frameCount & 3) <= 1) {
                            drawCaption(graphics, fightCaption, this.screenWidth - 115 >> 1, bannerY);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY, 64);
                    }
                }
                drawScorePanel(graphics, 0, false);
                // Prompt text 3 blinks (8 frames out of 16) while both fighters have non-zero
                // status, placed higher when the footer is large.
                if (player.status != 0 && opponent.status != 0 && (frameCount & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 1, this.screenWidth, -1, -1);
                    } else {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 27) {
                drawStage(graphics, 0, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = player.sprite;
                Sprite opponentSprite = opponent.sprite;
                int shadowX = playerSprite.x - 10;
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.x - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.render(graphics, 0, 0);
                opponentSprite.render(graphics, 0, 0);
                drawStageFront(graphics, 0);
                drawHealthBars(graphics, 0);
                int bannerY = (screenHeight - 29 >> 1) - 30;
                if (frameCount > 20) {
                    int bannerWidth = (frameCount - 20) * 32;
                    if (frameCount > 54) {
                        bannerWidth = (112 - frameCount) * 32;
                    }
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                    if (frameCount >= 32 && frameCount < 48) {
                        if (!fightSoundPlayed && soundMode == 2) {
                            fightSoundPlayed = true;
                            fightSound.play();
                        }
                        if ((frameCount & 3) <= 1) {
                            drawCaption(graphics, fightCaption, this.screenWidth - 115 >> 1, bannerY);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY, 64);
                    }
                }
                drawScorePanel(graphics, 0, false);
                if (player.status != 0 && opponent.status != 0 && (frameCount & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 1, this.screenWidth, -1, -1);
                    } else {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 7) {
                // shakeTimer is counted down here, so the shake lasts as many drawn frames as its
                // starting value.
                int shake = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shake = shakeTimer;
                }
                int playerDrop = 0;
                int opponentDrop = 0;
                // A fighter above y = 124 pushes the scene down by a sixth of its height: y = 100
                // gives 4.
                if (player.sprite.y < 124 && (playerDrop = (124 - player.sprite.y) / 6) < 0) {
                    playerDrop = 0;
                }
                if (opponent.sprite.y < 124 && (opponentDrop = (124 - opponent.sprite.y) / 6) < 0) {
                    opponentDrop = 0;
                }
                int offset;
                // The larger of the two drops sets the offset, added to the shake.
                if (playerDrop > opponentDrop) {
                    offset = shake + playerDrop;
                } else {
                    offset = shake + opponentDrop;
                }
                drawStage(graphics, offset, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = player.sprite;
                Sprite opponentSprite = opponent.sprite;
                int shadowX = playerSprite.x - 10;
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.x - 10;
                // The opponent shadow is skipped only when the opponent is invisible and all 7
                // characters are unlocked.
                if (opponent.visible || unlockedCount < 7) {
                    graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                }
                // Draw order sets who appears in front: with opponent.action above 24 the opponent
                // is drawn last, otherwise the player is.
                if (opponent.action > 24) {
                    if (player.visible) {
                        playerSprite.render(graphics, 0, offset);
                    }
                    if (opponent.visible) {
                        opponentSprite.render(graphics, 0, offset);
                    }
                } else {
                    if (opponent.visible) {
                        opponentSprite.render(graphics, 0, offset);
                    }
                    if (player.visible) {
                        playerSprite.render(graphics, 0, offset);
                    }
                }
                // Each effect is drawn only while active and after its delay has reached zero.
                // This drawing order is also their stacking order, with overlays above all
                // effects.
                if (effect7Active && effect7Delay <= 0) {
                    effectSprite7.draw(graphics);
                }
                if (effect8Active && effect8Delay <= 0) {
                    effectSprite8.draw(graphics);
                }
                if (effect9Active && effect9Delay <= 0) {
                    effectSprite9.draw(graphics);
                }
                if (effect1Active && effect1Delay <= 0) {
                    effectSprite1.draw(graphics);
                }
                if (effect2Active && effect2Delay <= 0) {
                    effectSprite2.draw(graphics);
                }
                if (effect3Active && effect3Delay <= 0) {
                    effectSprite3.draw(graphics);
                }
                if (effect4Active && effect4Delay <= 0) {
                    effectSprite4.draw(graphics);
                }
                if (effect5Active && effect5Delay <= 0) {
                    effectSprite5.draw(graphics);
                }
                if (effect6Active && effect6Delay <= 0) {
                    effectSprite6.draw(graphics);
                }
                if (effect10Active && effect10Delay <= 0) {
                    effectSprite10.draw(graphics);
                }
                if (effect11Active && effect11Delay <= 0) {
                    effectSprite11.draw(graphics);
                }
                if (effect12Active && effect12Delay <= 0) {
                    effectSprite12.draw(graphics);
                }
                if (overlay1Visible) {
                    overlaySprite1.draw(graphics);
                }
                if (overlay2Visible) {
                    overlaySprite2.draw(graphics);
                }
                if (overlay3Visible) {
                    overlaySprite3.draw(graphics);
                }
                if (overlay4Visible) {
                    overlaySprite4.draw(graphics);
                }
                // Front scenery, health bars and the score panel go over the fighters and effects.
                drawStageFront(graphics, offset);
                drawHealthBars(graphics, 0);
                drawScorePanel(graphics, 0, false);
                if (specialActive) {
                    // The special sprite is drawn only while either fighter is in action 22.
                    if (player.action == 22 || opponent.action == 22) {
                        specialSprite.draw(graphics);
                    }
                    if (specialBannerShown) {
                        int bannerY = (screenHeight - 29 >> 1) - 30;
                        // The banner widens 32 units per tick and shrinks after 32: at timer 38 it
                        // is 64 wide, and at 40 or more it is gone. The caption shows between 8
                        // and 32.
                        int bannerWidth = specialBannerTimer * 32;
                        if (specialBannerTimer > 32) {
                            bannerWidth = (40 - specialBannerTimer) * 32;
                        }
                        if (bannerWidth > this.screenWidth) {
                            bannerWidth = this.screenWidth;
                        }
                        if (bannerWidth < 0) {
                            bannerWidth = 0;
                        }
                        graphics.setColor(16777215);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                        if (specialBannerTimer >= 8 && specialBannerTimer <= 32) {
                            if ((specialBannerTimer & 3) <= 1) {
                                drawCaption(graphics, specialCaption, this.screenWidth - 115 >> 1, bannerY + 2);
                            }
                            drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 2, 143);
                        }
                    }
                }
                // The notice banner is 36 units tall and drawn without the 2-unit upward shift of
                // the others; its caption image flashes in 5 frames out of every 8.
                if (noticeShown && noticeTimer > 8 && noticeTimer < 80) {
                    int bannerY = (screenHeight - 29 >> 1) - 30;
                    int bannerWidth;
                    if ((bannerWidth = (noticeTimer - 8) * 32) > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, bannerY * 2, bannerWidth * 2, 72);
                    if (noticeTimer >= 24 && noticeTimer <= 56) {
                        if ((noticeTimer & 7) <= 4) {
                            drawCaption(graphics, noticeCaption, this.screenWidth - 115 >> 1, bannerY + 8);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 8, 8);
                    }
                }
                // The result banner grows from the left edge, 25 units per tick after 30, and
                // shrinks from 57 (timer 72 gives 100). It draws only while the width is positive
                // and player.status is 0.
                if (resultTimer > 0 && player.status == 0) {
                    int bannerY = (screenHeight - 29 >> 1) - 30;
                    int bannerWidth;
                    if ((bannerWidth = (resultTimer - 30) * 25) > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.setColor(16777215);
                    if (resultTimer > 56 && (bannerWidth = (76 - resultTimer) * 25) > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth > 0) {
                        graphics.fillRect(0, bannerY * 2, bannerWidth * 2, 72);
                    }
                    if (resultTimer >= 40 && resultTimer < 68) {
                        if ((resultTimer & 7) <= 4) {
                            // A win at health 256 uses the 169-wide perfect caption; other wins
                            // and losses use 115-wide captions.
                            if (playerWon) {
                                if (player.health == 256) {
                                    drawCaption(graphics, perfectCaption, this.screenWidth - 169 >> 1, bannerY + 3);
                                } else {
                                    drawCaption(graphics, winCaption, this.screenWidth - 115 >> 1, bannerY + 5);
                                }
                            } else {
                                drawCaption(graphics, loseCaption, this.screenWidth - 115 >> 1, bannerY + 5);
                            }
                        }
                        if (playerWon) {
                            if (player.health == 256) {
                                drawCaptionText(graphics, this.screenWidth - 169 >> 1, bannerY + 3, 142);
                            } else {
                                drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 5, 140);
                            }
                        } else {
                            drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 5, 141);
                        }
                    }
                }
                // Bonus tally after a won bout. It waits for tallyDelay to reach zero, needs
                // tallyTimer non-negative, and needs one fighter's status to be 0.
                if (showTally && tallyDelay <= 0 && tallyTimer >= 0 && playerWon && (player.status == 0 || opponent.status == 0)) {
                    int lineY = (screenHeight - 29 >> 1) - 20;
                    // The time label blinks only once tallyTimer passes 50 while penaltyTimer is
                    // still positive.
                    if (tallyTimer <= 50 || penaltyTimer <= 0 || (frameCount & 7) <= 3) {
                        drawString(graphics, new StringBuffer().append(texts[7]).append(":").toString(), 11, lineY, 1, 0);
                    }
                    String timeText = Integer.toString(timeBonus);
                    drawString(graphics, timeText, this.screenWidth - 11 - stringWidth(timeText, 1, true), lineY, 1, 4);
                    lineY += 14;
                    int shownHealth = player.health;
                    // Mode 47 has no life row. Once the penalty has run out, shownHealth becomes 0
                    // so the score label stops blinking.
                    if (modeTextIndex != 47) {
                        if (penaltyTimer <= 0) {
                            if (player.health <= 0 || (frameCount & 7) <= 3) {
                                drawString(graphics, new StringBuffer().append(texts[6]).append(":").toString(), 11, lineY, 1, 0);
                            }
                            // Scales lifeBonus from 0-256 to 0-100: 128 shows as 50.
                            String lifeText = Integer.toString(lifeBonus * 100 >> 8);
                            drawString(graphics, lifeText, this.screenWidth - 11 - stringWidth(lifeText, 1, true), lineY, 1, 4);
                        } else {
                            drawString(graphics, new StringBuffer().append(texts[6]).append(":").toString(), 11, lineY, 1, 0);
                            drawString(graphics, "0", this.screenWidth - 11 - stringWidth("0", 1, true), lineY, 1, 4);
                        }
                        lineY += 14;
                    } else if (penaltyTimer <= 0) {
                        shownHealth = 0;
                    }
                    // The score label blinks while the shown health is above zero and stays steady
                    // once it reaches zero.
                    if (shownHealth > 0 || (frameCount & 7) <= 3) {
                        drawString(graphics, new StringBuffer().append(texts[5]).append(":").toString(), 11, lineY + 8, 1, 0);
                        String scoreText = Integer.toString(player.score);
                        drawString(graphics, scoreText, this.screenWidth - 11 - stringWidth(scoreText, 1, true), lineY + 8, 1, 4);
                    }
                    // A white line with a dark line just under it separates the bonuses from the
                    // score.
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect(22, (lineY + 2) * 2, (this.screenWidth - 22) * 2, 2);
                    graphics.setColor(0);
                    graphics.fillRect(22, (lineY + 2 + 1) * 2, (this.screenWidth - 22) * 2, 2);
                }
                if (player.status != 0 && opponent.status != 0 && (frameCount & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 1, this.screenWidth, -1, -1);
                    } else {
                        drawTextBlock(graphics, 3, 0, screenHeight - footerOffset - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 10) {
                int shake = 0;
                int drop = 0;
                if (player.sprite.y < 124 && (drop = (124 - player.sprite.y) / 6) < 0) {
                    drop = 0;
                }
                int offset = 0 + drop;
                drawStage(graphics, offset, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite;
                int shadowX = (playerSprite = player.sprite).x - 10;
                int shadowY = groundOffset(playerSprite.depth, playerSprite.tileX, playerSprite.tileY) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                playerSprite.render(graphics, 0, offset);
                drawStageFront(graphics, offset);
                drawScorePanel(graphics, 0, true);
                if (popupVisible && !popupIsPrompt) {
                    // tutorial hint over a dimmed screen
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    int lineY = 0;
                    // Later steps start dimming lower on the screen, at 70 * screenHeight / 208
                    // minus 24 with a floor of 70, so the training panel above stays visible.
                    if (tutorialStep > 8) {
                        if ((lineY = 70 * screenHeight / 208) < 70) {
                            lineY = 70;
                        }
                        lineY -= 24;
                    }
                    graphics.setColor(0);
                    int lineEnd = screenHeight - 16;
                    if (bottomBarHeight > 20) {
                        lineEnd -= 5;
                    }
                    for (; lineY < lineEnd; lineY += 2) {
                        graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                    }
                    // Sets option 1 on portraitSprite for the duration of this text call and
                    // clears it again afterwards.
                    portraitSprite.setOption(1, true);
                    int textY;
                    if ((textY = 70 * screenHeight / 208) < 70) {
                        textY = 70;
                    }
                    int lineHeight = 9 * screenHeight / 208;
                    // Once the hint is finished, fire or soft closes it and resets textScroll for
                    // the next hint.
                    if (!drawTextBlock(graphics, tutorialTexts[tutorialStep], 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                        if (soundMode == 2) {
                            popupSound.play();
                        }
                        clearKeys();
                        popupVisible = false;
                        textScroll = 0;
                    }
                    portraitSprite.setOption(1, false);
                    if (tutorialStep > 8) {
                        drawTrainingPanel(graphics, 0);
                    }
                    // Returns early so the general flash and popup overlay below are not drawn
                    // over the tutorial.
                    return;
                }
                if (tutorialStep > 8) {
                    drawTrainingPanel(graphics, 0);
                }
            }
        } else {
            // Curtain for states 4 and 8: a band of fadeColor grows 10 units per frame from the
            // middle, twice as fast above height 260. Text 32 appears once it passes 80: frame 5
            // gives 50, or 100 on a 320-tall screen.
            int barHeight = frameCount * 10;
            if (screenHeight > 260) {
                barHeight <<= 1;
            }
            if (barHeight > screenHeight) {
                barHeight = screenHeight;
            }
            graphics.setColor(fadeColor);
            graphics.fillRect(0, (screenHeight - barHeight >> 1) * 2, this.screenWidth * 2, barHeight * 2);
            if (barHeight > 80) {
                drawTextBlock(graphics, 32, 0, screenHeight - 8 >> 1, this.screenWidth, -1, -1);
            }
        }
        // Drawn after every branch, so the white flash covers the whole scene.
        if (flashFrames > 0) {
            flashFrames--;
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
        }
        // General popup: dims the screen and draws a banded message. The main menu gets a band
        // half the screen tall starting a quarter of the way down.
        if (popupVisible) {
            int lineY = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            int lineEnd = screenHeight - 16;
            if (bottomBarHeight > 20) {
                lineEnd -= 5;
            }
            for (; lineY < lineEnd; lineY += 2) {
                graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
            }
            int textY = (screenHeight >> 1) - 10;
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            if (state == 13) {
                int bandY = screenHeight >> 2;
                drawBand(graphics, bandY - 3, 1, bandColor, bandEdgeColor);
                drawBand(graphics, bandY, screenHeight >> 1, bandColor, bandEdgeColor);
                drawBand(graphics, bandY + (screenHeight >> 1) + 2, 1, bandColor, bandEdgeColor);
            } else {
                drawBand(graphics, textY - 3, 15, bandColor, bandEdgeColor);
                drawBand(graphics, textY - 5, 1, bandColor, bandEdgeColor);
                drawBand(graphics, textY + 13, 1, bandColor, bandEdgeColor);
            }
            // The default is text 9. Prompts use 21, or in state 10 text 94 or 66 depending on
            // whether returnState is 13. The main menu always uses 80.
            int messageIndex = 9;
            if (popupIsPrompt) {
                messageIndex = 21;
                if (state == 10) {
                    if (returnState == 13) {
                        messageIndex = 94;
                    } else {
                        messageIndex = 66;
                    }
                }
            }
            if (state == 13) {
                messageIndex = 80;
            }
            // Same width fallback as the title: font 1, then 0, then non-bold font 2 in style 16
            // moved up one unit.
            int font = 1;
            int style = 0;
            boolean bold = true;
            if (stringWidth(texts[messageIndex], 1, true) > this.screenWidth - 4) {
                font = 0;
            }
            if (stringWidth(texts[messageIndex], 0, true) > this.screenWidth - 4) {
                font = 2;
                textY--;
                style = 16;
                bold = false;
            }
            drawString(graphics, texts[messageIndex], this.screenWidth - stringWidth(texts[messageIndex], font, bold) >> 1, textY, font, style);
        }
    }
}
