/*
 * Switches a two-fighter game between its screens and preloads the assets each screen needs.
 * enterScene(state) drops every image, sprite, data reader and table the last screen loaded, asks
 * the runtime to collect garbage, then loads only what the new state draws. States 20 and 21 load
 * nothing: they update level progress by gameMode, save it, and call enterScene again.
 * loadNextStep is a warm-up loader that does one step per call, chosen by cursor and gated by
 * frameCounter. loadTutorial reads the "tut" data into per-stage tables for state 8. The ready
 * flag stays false until a transition has finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScene extends BaseScreen {
    private int baseY;
    public FrameSet mainFrames;
    public FrameSet secondaryFrames;
    /**
     * Holds the inputMode value saved when entering state 23, which then clears inputMode to 0.
     */
    private int pendingState;
    private Image playerShadowSprite;
    private String[] texts;
    private int frameCounter;
    /**
     * Set to half the screen width by states 16, 19 and 13, and to 0 by states 23 and 14.
     */
    private int inputDelayUntil;
    public int inputMode;
    private Sprite backgroundSprite;
    private Sprite hitSprite;
    private Sprite flashSprite;
    private Sprite ballSprite;
    private Sprite comboSprite;
    private Sprite carSprite;
    private Sprite trailSprite;
    private Sprite avatarSprite;
    private FrameSet facesFrames;
    private FrameSet boldFont;
    private FrameSet facesBlueFrames;
    private Image logoImage;
    private Image manImage;
    private Image flagImage;
    private Image noteImage;
    public Fighter leftRacer;
    public Fighter rightRacer;
    /**
     * Chooses the branch for progress, opponent strength and car choice; the shown code tests the
     * values 16, 45, 46 and 47, and the preloader sets it to 47 and then 0.
     */
    private int gameMode;
    private boolean hasShieldItem;
    public int bumpCooldown;
    private Sprite nitroTimer;
    private Sprite boostTimerA;
    private Sprite boostSprite;
    private Sprite boostTimerC;
    private boolean fanAActive;
    private boolean fanBActive;
    private boolean fanCActive;
    private Sprite bubbleSpriteA;
    private Sprite bombSprite;
    private Sprite bubbleSpriteC;
    private Sprite bubbleSpriteD;
    private Sprite bubbleSpriteE;
    private Sprite bubbleSpriteF;
    private Sprite bubbleSpriteG;
    private Sprite bubbleSpriteH;
    private Sprite bubbleSpriteI;
    private Image bubbleImage;
    private Image bubbleAltImage;
    private boolean fanDActive;
    private boolean fanEActive;
    private boolean fanFActive;
    private Sprite bubbleSpriteJ;
    private Sprite bubbleSpriteK;
    private Sprite bubbleSpriteL;
    public Sprite boostTimerMain;
    private DataReader tRoundText;
    private DataReader tFightText;
    private DataReader alertGraphic;
    private DataReader bannerAltGraphic;
    private DataReader bannerGraphic;
    private DataReader bannerWideGraphic;
    private DataReader countdownGraphic;
    private Image energyImage;
    private Image barImage;
    private int countdown;
    /**
     * Sum of highScores over the first activeCount levels, rebuilt on entering states 17 and 20.
     */
    private int bestScore;
    private int roundIndex;
    public int bonusCount;
    private int messageTimer;
    private int bonusLevel;
    public boolean crashed;
    private int tickCounter;
    private boolean roundEnded;
    private boolean matchEnded;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVX;
    private int[] angleTable;
    private int[] delayTable;
    public int countdown2;
    private byte stage;
    private short stageCount;
    private int[] frameIds;
    private byte[] stageCheckpointCounts;
    private byte[][] stageCarIds;
    /**
     * Has two uses: the preload step index in loadNextStep (0 to 23), and a menu position that
     * several states reset to 0 or, in state 18, to nameSeed.
     */
    private int cursor;
    private int subCursor;
    private int carIndex;
    private int opponentLane;
    private int carChoice;
    private int holdCounter;
    /**
     * Used in the opponent formula for gameMode 46 and compared with 4 to pick phase -1, 0 or 1.
     */
    private int attemptCount;
    /**
     * Number of unlocked levels; state 20 raises it by one when the level just played is the
     * newest, and caps it at 6.
     */
    private int activeCount;
    private int defaultSlot;
    /**
     * One-based level number when a level is in play (highScores is indexed with currentLevel -
     * 1); state 13 sets it to -1.
     */
    private int currentLevel;
    /**
     * Best score per level, indexed from 0; only the first activeCount entries are added into
     * bestScore.
     */
    private int[] highScores;
    /**
     * Progress flag set in states 17 and 20: -1 and 0 depend on attemptCount, 2 is set by state
     * 21, 3 marks a passed score threshold, and 4 marks that all six levels are unlocked.
     */
    private int phase;
    private int helpState;
    private int menuIndex;
    /**
     * Walks from 86 to 90 as the bestScore thresholds 1000, 10000, 20000 and 40000 are passed, one
     * per visit to state 20.
     */
    private int messageIndex;
    private int nameSeed;
    public boolean finishRecorded;

    /**
     * Sets the current state and rebuilds the resources for it. The caller must wait for ready to
     * become true before drawing. States 20 and 21 recurse into another state and return at once,
     * so the nested call is the one that sets ready.
     */
    public final void enterScene(int newState) {
        // The left fighter's score is read before anything is reset, because state 20 records it
        // as the level's high score; it is 0 if no Fighter has been created yet.
        int score = 0;
        if (leftRacer != null) {
            score = leftRacer.score;
        }
        // Cleared first so nothing draws the scene while its fields are null or half loaded.
        ready = false;
        this.state = newState;

        // Drop everything loaded for the previous scene
        backgroundSprite = null;
        // Only this scene's references are dropped here; leftRacer, rightRacer, avatarSprite and
        // the face frame sets survive every transition because the preloader creates them once.
        hitSprite = null;
        flashSprite = null;
        ballSprite = null;
        comboSprite = null;
        carSprite = null;
        trailSprite = null;
        nitroTimer = null;
        boostTimerA = null;
        boostSprite = null;
        boostTimerC = null;
        bubbleSpriteG = null;
        bubbleSpriteH = null;
        bubbleSpriteI = null;
        bubbleSpriteA = null;
        bombSprite = null;
        bubbleSpriteC = null;
        bubbleSpriteD = null;
        bubbleSpriteE = null;
        bubbleSpriteF = null;
        bubbleSpriteJ = null;
        bubbleSpriteK = null;
        bubbleSpriteL = null;
        bubbleSpriteG = null;
        bubbleSpriteH = null;
        bubbleSpriteJ = null;
        bubbleSpriteK = null;
        bubbleSpriteL = null;
        boostTimerMain = null;
        tFightText = null;
        bannerAltGraphic = null;
        bannerGraphic = null;
        bannerWideGraphic = null;
        tRoundText = null;
        alertGraphic = null;
        countdownGraphic = null;
        energyImage = null;
        barImage = null;
        bubbleImage = null;
        bubbleAltImage = null;
        playerShadowSprite = null;
        logoImage = null;
        manImage = null;
        flagImage = null;
        noteImage = null;
        particleX = null;
        particleY = null;
        particleVX = null;
        angleTable = null;
        delayTable = null;
        frameIds = null;
        stageCheckpointCounts = null;
        stageCarIds = (byte[][]) null;

        // Per-round flags go back to their starting values, so a new scene never inherits a
        // finished round or match.
        finishRecorded = false;
        roundEnded = false;
        matchEnded = false;
        tickCounter = 0;
        countdown2 = 0;

        // Hint the GC to free memory before big allocations
        releaseResources();
        // Collecting twice with a short pause between gives the runtime a chance to free the
        // dropped images before the new state makes its large allocations. The sleep is only an
        // interruption-tolerant pause: an InterruptedException just skips the wait.
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {}
        runtime.gc();

        // frameCounter and cursor start again at 0, so menus and loadNextStep start from their
        // first step.
        cursor = 0;
        frameCounter = 0;
        menuIndex = 0;
        // Puts the avatar back to its normal face frames and shows part 1; states 4 and 8 hide
        // that part again below.
        if (avatarSprite != null) {
            avatarSprite.overlayRenderer = facesFrames;
            avatarSprite.setPartVisible(1, true);
        }

        // Menu-like states 28, 26, 18, 17, 15 and 19 load the "logo" and "man" images, using
        // loadImageVariant with "logoB" and "manB" as the second name.
        if (this.state == 28) {
            logoImage = loadImageVariant("logo", "logoB");
            manImage = loadImageVariant("man", "manB");
        } else if (this.state == 26) {
            logoImage = loadImageVariant("logo", "logoB");
            manImage = loadImageVariant("man", "manB");
            cursor = 0;
        } else if (this.state == 29) {
            // State 29 shows one full-size sprite with its own image, with setDirection(true)
            // applied.
            carSprite = createSprite("wicked", 0, 0, 1000, 1000, 1);
            carSprite.image = loadImage("wicked");
            carSprite.setDirection(true);
        } else if (this.state == 23) {
            // Saves the incoming input mode and clears it, so this state starts with mode 0 and
            // the old value is still held in pendingState.
            pendingState = inputMode;
            inputMode = 0;
            cursor = 0;
            inputDelayUntil = 0;
            logoImage = loadImage("logo");
            manImage = loadImage("man");
        } else if (this.state == 12) {
            logoImage = loadImage("note");
        } else {
            // State 20 ends a level. For gameMode 45 and 47 it goes straight to state 13; for 46
            // it updates progress and goes to state 17. In every case it returns without loading
            // anything.
            if (this.state == 20) {
                switch (gameMode) {
                    case 45:
                        enterScene(13);
                        return;
                    case 46:
                        // Only clearing the newest unlocked level unlocks the next one; replaying
                        // an older level instead sets phase to -1 (attemptCount up to 4) or 0.
                        if (currentLevel == activeCount) {
                            activeCount++;
                            holdCounter = 1;
                        } else if (attemptCount <= 4) {
                            phase = -1;
                        } else {
                            phase = 0;
                        }
                        defaultSlot = carIndex;
                        // Keeps the higher score. For example, a stored 700 and a new score of 900
                        // on level 2 store 900 in highScores[1].
                        if (highScores[currentLevel - 1] < score) {
                            highScores[currentLevel - 1] = score;
                        }
                        // Stops progress at six levels; phase 4 then skips the threshold check
                        // below.
                        if (activeCount > 6) {
                            activeCount = 6;
                            phase = 4;
                        }
                        bestScore = 0;
                        for (int idx = 0; idx < activeCount; idx++) {
                            bestScore += highScores[idx];
                        }
                        if (phase < 4) {
                            // Only the threshold matching the current messageIndex is tested, so
                            // at most one step is made per visit. For example, with messageIndex
                            // 87 and bestScore 12000, phase becomes 3 and messageIndex becomes 88;
                            // the 20000 test waits for a later visit.
                            switch (messageIndex) {
                                case 86:
                                    if (bestScore > 1000) {
                                        phase = 3;
                                        messageIndex++;
                                    }
                                    break;
                                case 87:
                                    if (bestScore > 10000) {
                                        phase = 3;
                                        messageIndex++;
                                    }
                                    break;
                                case 88:
                                    if (bestScore > 20000) {
                                        phase = 3;
                                        messageIndex++;
                                    }
                                    break;
                                case 89:
                                    if (bestScore > 40000) {
                                        phase = 3;
                                        messageIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The level is reset to the unlocked count before saving, so the saved
                        // state and the next scene both point at the newest level.
                        currentLevel = activeCount;
                        saveState();
                        enterScene(17);
                        return;
                    case 47:
                        enterScene(13);
                        return;
                    default:
                        return;
                }
            }
            // State 21 also loads nothing: gameMode 46 moves to state 17 with phase 2 and no score
            // recorded, and 45 or 47 go to state 13.
            if (this.state == 21) {
                switch (gameMode) {
                    case 45:
                        enterScene(13);
                        return;
                    case 46:
                        currentLevel = activeCount;
                        phase = 2;
                        enterScene(17);
                        return;
                    case 47:
                        enterScene(13);
                        return;
                    default:
                        return;
                }
            }
            if (this.state == 18) {
                logoImage = loadImageVariant("logo", "logoB");
                manImage = loadImageVariant("man", "manB");
                cursor = nameSeed;
            } else if (this.state == 22) {
                logoImage = loadImage("logo");
                manImage = loadImageVariant("man", "manB");
                subCursor = 0;
            } else if (this.state == 17) {
                // phase 0 with few attempts becomes 1 and -1 becomes 0, so the -1 set by state 20
                // lasts for exactly one visit to this screen.
                if (phase == 0 && attemptCount <= 4) {
                    phase = 1;
                }
                if (phase == -1) {
                    phase = 0;
                }
                bestScore = 0;
                for (int idx = 0; idx < activeCount; idx++) {
                    bestScore += highScores[idx];
                }
                currentLevel = activeCount;
                logoImage = loadImageVariant("logo", "logoB");
                manImage = loadImageVariant("man", "manB");
            } else if (this.state == 16) {
                logoImage = loadImage("logo");
                manImage = loadImageVariant("man", "manB");
                // Half the screen width, for example 120 on a 240-pixel-wide screen.
                inputDelayUntil = screenWidth >> 1;
                cursor = 0;
            } else if (this.state == 15) {
                // Picks the car to select in the coming battle: a random value is bumped by one
                // when it equals the previous carChoice, then wrapped into 1..4. For example, a
                // previous choice of 3 and a drawn value of 3 give 4, then (4 & 3) + 1 = 1. The
                // gameMode switch below then replaces this with a value derived from carIndex or
                // opponentLane.
                int opt = random(4);
                if (carChoice == opt) {
                    opt++;
                }
                carChoice = (opt & 3) + 1;
                switch (gameMode) {
                    case 45:
                        carChoice = (carIndex & 3) + 1;
                        break;
                    case 46:
                        carChoice = (opponentLane & 3) + 1;
                        break;
                    case 47:
                        // For gameMode 47, carIndex values of 5 or more keep the random pick made
                        // above.
                        if (carIndex < 5) {
                            carChoice = (carIndex & 3) + 1;
                        }
                        break;
                    default:
                        break;
                }
                logoImage = loadImageVariant("logo", "logoB");
                manImage = loadImageVariant("man", "manB");
            } else if (this.state == 19) {
                logoImage = loadImageVariant("logo", "logoB");
                manImage = loadImageVariant("man", "manB");
                inputDelayUntil = screenWidth >> 1;
            } else if (this.state == 13) {
                // With helpState set, the current selection is released before the screen is set
                // up and button 0 is selected after.
                if (helpState != 0) {
                    releaseSelection();
                }
                // -1 marks that no level is being played while this screen is shown.
                currentLevel = -1;
                logoImage = loadImage("logo");
                manImage = loadImageVariant("man", "manB");
                inputDelayUntil = screenWidth >> 1;
                if (helpState != 0) {
                    selectButton(0);
                }
            } else if (this.state == 14) {
                logoImage = loadImageVariant("logo", "logoB");
                manImage = loadImageVariant("man", "manB");
                inputDelayUntil = 0;
                playerShadowSprite = loadImageDirect("shadow");
                // Places the right fighter 30 pixels to the right of the left one, both before and
                // after the left fighter's init, so the offset follows whatever position init
                // leaves on the left sprite.
                rightRacer.sprite.screenX = leftRacer.sprite.screenX + 30;
                rightRacer.sprite.posX = leftRacer.sprite.posX + 30;
                leftRacer.facingLocked = true;
                // The vertical position scales with screen height: 25 * 208 / 208 = 25, and 25 *
                // 320 / 208 = 38 after integer division.
                leftRacer.init(0, this, 32, 25 * screenHeight / 208, false, 0);
                rightRacer.sprite.screenX = leftRacer.sprite.screenX + 30;
                rightRacer.sprite.posX = leftRacer.sprite.posX + 30;
            } else if (this.state == 11) {
                logoImage = loadImage("flagi");
            } else if (this.state == 4) {
                // State 4 is the battle. It loads the banner readers and the energy and special
                // images, and builds the same effect sprites as preload steps 8 and 9. Every
                // effect sprite draws bubbleImage, except J, K and L, which draw bubbleAltImage.
                energyImage = loadImageDirect("energy");
                barImage = loadImageDirect("special");
                avatarSprite.setPartVisible(1, false);
                tFightText = loadData("tFigth");
                bannerAltGraphic = loadData("tYW");
                bannerGraphic = loadData("tYL");
                bannerWideGraphic = loadData("tPerf");
                tRoundText = loadData("tRound");
                alertGraphic = loadData("tSuperb");
                countdownGraphic = loadData("tTO");
                bubbleImage = loadImage("dymek");
                bubbleAltImage = loadImageVariant("dymek", "dymekA");
                nitroTimer = createSprite("starHit", 10, 20, 10, 10, 255);
                boostTimerA = createSprite("starHit", 10, 20, 10, 10, 255);
                boostSprite = createSprite("starHit", 10, 20, 10, 10, 255);
                boostTimerC = createSprite("starHit", 10, 20, 10, 10, 255);
                bubbleSpriteG = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteH = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteI = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteA = createSprite("dymek", 10, 20, 10, 10, 255);
                bombSprite = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteC = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteD = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteE = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteF = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteJ = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteK = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteL = createSprite("dymek", 10, 20, 10, 10, 255);
                boostTimerMain = createSprite("stars", 10, 20, 10, 10, 255);
                nitroTimer.image = bubbleImage;
                boostTimerA.image = bubbleImage;
                boostSprite.image = bubbleImage;
                boostTimerC.image = bubbleImage;
                bubbleSpriteG.image = bubbleImage;
                bubbleSpriteH.image = bubbleImage;
                bubbleSpriteI.image = bubbleImage;
                bubbleSpriteA.image = bubbleImage;
                bombSprite.image = bubbleImage;
                bubbleSpriteC.image = bubbleImage;
                bubbleSpriteD.image = bubbleImage;
                bubbleSpriteE.image = bubbleImage;
                bubbleSpriteF.image = bubbleImage;
                bubbleSpriteJ.image = bubbleAltImage;
                bubbleSpriteK.image = bubbleAltImage;
                bubbleSpriteL.image = bubbleAltImage;
                boostTimerMain.image = bubbleImage;
                playerShadowSprite = loadImageDirect("shadow");

                // manCount and aiCount are the last arguments to the left and right Fighter's
                // init; the switch below sets them by gameMode.
                roundIndex = 1;
                int manCount = 0;
                int aiCount = 1;

                switch (gameMode) {
                    case 16:
                        manCount = 2 + random(5);
                        aiCount = 2 + random(5);
                        break;
                    case 45:
                        aiCount = 1 + random(attemptCount);
                        break;
                    case 46:
                        // Opponent strength grows with level and attempts. Level 3 with
                        // attemptCount 5 gives 2*4 + 1*3 = 11; level 5 with attemptCount 6 gives
                        // 16 + 6 + 5 = 27. attemptCount 4 on level 6 is fixed at 3, and results
                        // below 1, such as level 1 with attemptCount 4 giving 0, are raised to 1.
                        aiCount = (currentLevel - 1) * 4 + (attemptCount - 4) * 3;
                        if (attemptCount >= 6 && currentLevel > 4) {
                            aiCount += 5;
                        }
                        if (attemptCount == 4 && currentLevel == 6) {
                            aiCount = 3;
                        }
                        if (aiCount < 1) {
                            aiCount = 1;
                        }
                        break;
                    case 47:
                        aiCount = 1;
                        break;
                    default:
                        break;
                }
                // The right fighter starts 55 pixels from the right edge and is given true where
                // the left is given false; both are linked as each other's opponent before the
                // level loads.
                leftRacer.init((short) carIndex, this, 30, 9 + baseY, false, (short) manCount);
                rightRacer.init((short) opponentLane, this, screenWidth - 30 - 25, 9 + baseY, true, (short) aiCount);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                // loadLevel and resetState run after both fighters exist and are linked;
                // selectButton uses the carChoice chosen when state 15 was entered.
                loadLevel();
                resetState();
                selectButton(carChoice);
            } else if (this.state == 8) {
                playerShadowSprite = loadImageDirect("shadow");
                energyImage = loadImageDirect("energy");
                barImage = loadImageDirect("special");
                avatarSprite.setPartVisible(1, false);

                // State 8 sets up a fixed match against fighter type 4 and reads the stage tables
                // from loadTutorial.
                leftRacer.init((short) carIndex, this, 60, 9 + baseY, false, 0);
                rightRacer.init(4, this, screenWidth - 30 - 25, 9 + baseY, true, 0);

                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.airAttack = true;
                leftRacer.facingLocked = true;
                loadTutorial();

                carChoice = (carIndex & 3) + 1;
                loadLevel();
                resetState();

                // All 56 allowed states of the left fighter are turned off except state 0; this
                // runs after resetState, so these flags are the last ones written before the scene
                // is shown.
                for (int idx = 0; idx < 56; idx++) {
                    leftRacer.allowedStates[idx] = false;
                }
                leftRacer.allowedStates[0] = true;
                selectButton(carChoice);
            }
        }

        // Reached only by states that do not return early; setting ready here lets the scene be
        // drawn and updated.
        ready = true;
    }

    // Loads one preload step per call; returns true once the last step is done.
    private boolean loadNextStep() {
        Object data = null;
        // Waits until frameCounter has reached 2 since the last step, so each step is spread
        // across frames; frameCounter is reset to 0 after every step.
        if (frameCounter < 2) {
            return false;
        }

        // Steps 0 to 5 load the level images, two per call. Step 6 and steps 23 and up match no
        // case and do no loading.
        switch (cursor) {
            case 0:
                loadImage("l1a");
                loadImage("l1b");
                break;
            case 1:
                loadImage("l1d");
                loadImage("l2a");
                break;
            case 2:
                loadImage("l2d");
                loadImage("l2b");
                break;
            case 3:
                loadImage("l3a");
                loadImage("l3b");
                break;
            case 4:
                loadImage("l3d");
                loadImage("l4a");
                break;
            case 5:
                loadImage("l4d");
                loadImage("l4b");
                break;
            // Creates both Fighter objects and the avatar with its face frame sets. This must run
            // before steps 10 onward, which call into leftRacer and rightRacer, and before any
            // enterScene that uses avatarSprite.
            case 7:
                leftRacer = new Fighter();
                rightRacer = new Fighter();
                avatarSprite = createSprite("faces", 0, 0, 1000, 1000, 1);
                facesFrames = loadFrames("faces");
                boldFont = deriveFrames(facesFrames, "facesR");
                facesBlueFrames = deriveFrames(facesFrames, "facesB");
                avatarSprite.overlayRenderer = facesFrames;
                avatarSprite.renderer = mainFrames;
                break;
            // Loads the two bubble images before step 9, which gives them to the effect sprites it
            // creates.
            case 8:
                bubbleImage = loadImage("dymek");
                bubbleAltImage = loadImageVariant("dymek", "dymekA");
                nitroTimer = createSprite("starHit", 10, 20, 10, 10, 255);
                boostTimerA = createSprite("starHit", 10, 20, 10, 10, 255);
                boostSprite = createSprite("starHit", 10, 20, 10, 10, 255);
                boostTimerC = createSprite("starHit", 10, 20, 10, 10, 255);
                break;
            case 9: {
                bubbleSpriteG = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteH = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteI = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteA = createSprite("dymek", 10, 20, 10, 10, 255);
                bombSprite = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteC = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteD = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteE = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteF = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteJ = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteK = createSprite("dymek", 10, 20, 10, 10, 255);
                bubbleSpriteL = createSprite("dymek", 10, 20, 10, 10, 255);
                boostTimerMain = createSprite("stars", 10, 20, 10, 10, 255);
                nitroTimer.image = bubbleImage;
                boostTimerA.image = bubbleImage;
                boostSprite.image = bubbleImage;
                boostTimerC.image = bubbleImage;
                bubbleSpriteG.image = bubbleImage;
                bubbleSpriteH.image = bubbleImage;
                bubbleSpriteI.image = bubbleImage;
                bubbleSpriteA.image = bubbleImage;
                bombSprite.image = bubbleImage;
                bubbleSpriteC.image = bubbleImage;
                bubbleSpriteD.image = bubbleImage;
                bubbleSpriteE.image = bubbleImage;
                bubbleSpriteF.image = bubbleImage;
                bubbleSpriteJ.image = bubbleAltImage;
                bubbleSpriteK.image = bubbleAltImage;
                bubbleSpriteL.image = bubbleAltImage;
                boostTimerMain.image = bubbleImage;
                // The particle and spark passes are run ten times on a 2x2 off-screen buffer, so
                // their first real use happens after this work has already been done once.
                initParticles();
                // Warm up the particle code on a throwaway buffer
                Image imgTest = createBuffer(2, 2, "_test");
                Graphics canvas = imgTest.getGraphics();
                for (int iter = 0; iter < 10; iter++) {
                    updateParticles();
                    drawParticles(canvas, 0, 0);
                }
                break;
            }
            case 10: {
                // Each fighter is set up with itself as opponent for its warm-up, before both
                // exist as a pair.
                leftRacer.init(0, this, 60, 9 + baseY, false, 0);
                leftRacer.opponent = leftRacer;
                initSparks();
                Image imgTest2 = createBuffer(2, 2, "_test");
                Graphics canvas2 = imgTest2.getGraphics();
                for (int iter = 0; iter < 10; iter++) {
                    updateSparks();
                    drawSparks(canvas2, 0, 0);
                }
                break;
            }
            case 11:
                leftRacer.warmUp();
                break;
            case 12:
                leftRacer.preloadAll();
                break;
            case 13:
                rightRacer.init(0, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                rightRacer.opponent = rightRacer;
                break;
            // Step 14 draws one battle frame off-screen with gameMode 47 and countdown 20; the
            // frameCounter value of 6 set here is replaced by 0 at the end of the step.
            case 14: {
                rightRacer.warmUp();
                energyImage = createBuffer(2, 2, "_test");
                barImage = energyImage;
                Graphics c = energyImage.getGraphics();
                gameMode = 47;
                frameCounter = 6;
                countdown = 20;
                drawBattle(c, 0);
                break;
            }
            // Step 15 sets the fighters' health and damage and the battle counters, then draws a
            // battle frame with state 7. It leaves state set to 23 directly, without calling
            // enterScene, so no resources are released or loaded.
            case 15:
                rightRacer.preloadAll();
                frameCounter = 6;
                countdown = 0;
                gameMode = 0;
                leftRacer.damageTaken = 8;
                rightRacer.damageTaken = 8;
                leftRacer.health = 40;
                rightRacer.health = 40;
                this.state = 7;
                crashed = false;
                messageTimer = 2;
                bonusLevel = 2;
                bonusCount = 2;
                energyImage = createBuffer(2, 2, "_test");
                drawBattle(energyImage.getGraphics(), 0);
                this.state = 23;
                break;
            case 16:
                // Steps 16 and 18 to 22 set up both fighters with types 1 to 6 and call preloadAll
                // for each type.
                for (int slot = 0; slot < 3; slot++) {
                    positionVolley(slot, 10, 10);
                }
                leftRacer.init(1, this, 60, 9 + baseY, false, 0);
                rightRacer.init(1, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            case 17:
                // Calls fireFan for every one of the 4 × 3 argument pairs, clearing the shield,
                // fan and bump flags before each call, so every call begins from the same state.
                for (int tyre = 0; tyre < 4; tyre++) {
                    for (int z = 0; z < 3; z++) {
                        hasShieldItem = false;
                        fanAActive = false;
                        fanBActive = false;
                        fanCActive = false;
                        fanDActive = false;
                        fanEActive = false;
                        fanFActive = false;
                        bumpCooldown = 0;
                        fireFan(tyre, z, 10, 10);
                    }
                }
                break;
            case 18:
                leftRacer.init(2, this, 60, 9 + baseY, false, 0);
                rightRacer.init(2, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            case 19:
                leftRacer.init(3, this, 60, 9 + baseY, false, 0);
                rightRacer.init(3, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            case 20:
                leftRacer.init(4, this, 60, 9 + baseY, false, 0);
                rightRacer.init(4, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            case 21:
                leftRacer.init(5, this, 60, 9 + baseY, false, 0);
                rightRacer.init(5, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            case 22:
                leftRacer.init(6, this, 60, 9 + baseY, false, 0);
                rightRacer.init(6, this, screenWidth - 30 - 25, 9 + baseY, true, 0);
                leftRacer.opponent = rightRacer;
                rightRacer.opponent = leftRacer;
                leftRacer.preloadAll();
                rightRacer.preloadAll();
                break;
            default:
                break;
        }

        // The step counter advances only after a step has run. When step 23 is reached, the method
        // returns true without advancing, so further calls keep returning true.
        frameCounter = 0;
        if (cursor == 23) {
            return true;
        }
        ++cursor;
        countdown2 = 0;
        return false;
    }

    /**
     * Reads the "tut" data, which is a list of records ended by a -1 byte. Each record is a count
     * byte n, then n car id bytes, then one frame byte. For example, the bytes 2,5,7,9,0,3,-1 give
     * two stages: cars {5,7} with frame 9, and no cars with frame 3. This yields stageCount 2 and
     * a row width of 2.
     */
    private void loadTutorial() {
        DataReader dis = loadData("tut");

        stageCount = 0;
        int fileVersion = 0;
        int dataPos = 0;
        byte maxStages = 0;
        byte next;

        // First pass: count the entries and find the longest one
        do {
            int pending = 0;
            byte nStages;
            // The first pass tracks the largest count, so every row of stageCarIds can be sized to
            // the longest record.
            if ((nStages = dis.readByte()) > maxStages) {
                maxStages = nStages;
            }
            // Zero or negative counts skip nothing, so such a record holds just its frame byte.
            if (nStages > 0) {
                dis.skip2(nStages);
            }
            dis.readByte();
            stageCount++;
            // Reads ahead one byte to test for the -1 end marker; if it is not the marker, the
            // position steps back so the byte is read again as the next record's count.
            if ((next = dis.readByte()) == -1) {
                break;
            }
            dis.position--;
        } while (next != -1);

        stage = 0;
        // The three arrays run in parallel by stage index, and stage starts at the first entry.
        stageCheckpointCounts = new byte[stageCount];
        stageCarIds = new byte[stageCount][maxStages];
        frameIds = new int[stageCount];
        // The second pass starts again from the beginning of the same data and reads exactly
        // stageCount records, so the end marker is never read again.
        dis.position = 0;

        for (int idx = 0; idx < stageCount; idx++) {
            byte nRaces = dis.readByte();
            stageCheckpointCounts[idx] = nRaces;
            for (int j = 0; j < nRaces; j++) {
                stageCarIds[idx][j] = dis.readByte();
            }
            // The frame byte is read unsigned, so it gives 0 to 255, while the first pass read the
            // same byte signed and ignored it.
            frameIds[idx] = dis.readUnsignedByte();
        }
    }
}
