/*
 * Runs one stage of a two-fighter side-view duel. It loads the images and sprites for the stage
 * picked by carChoice, resets per-round state, animates scenery and short-lived effect sprites
 * spawned beside the fighters, and scrolls a horizontal camera. The camera offset playerX has 8
 * fractional bits and is kept between 0 and (nearLeftX - screenWidth) << 8. updateCars recentres
 * it on the pair of fighters, and resolveCollision moves it when a fighter walks into the other or
 * towards a screen edge. loadLevel must run before resetState, because resetState reads nearLeftX
 * and roadHalfHeight to place the camera.
 */
import javax.microedition.lcdui.Image;

/**
 * screenWidth, screenState, random, loadImage, loadSprite and unpause are not declared here, so
 * they come from BaseScreen.
 */
public final class DuelScene extends BaseScreen {
    private int baseY;
    public PixelSurface mainFrames;
    public PixelSurface dashboard;
    private String[] texts;
    private int frameCounter;
    /**
     * Direction of the stage-4 frameCounter sweep: true counts up, false counts down; loadLevel
     * restarts it at true with the counter at 0.
     */
    private boolean frameFlag;
    private int pauseCooldown;
    public int inputMode;
    private Sprite hitSprite; // l1u / l2u / l3u / l4u
    private Sprite backgroundSprite; // l1b / l2b / l3b / l4b
    private Sprite ballSprite; // l1m / l2m / l3m / l4m
    private Sprite playerShadowSprite; // l1m1 / l2r / l3m1
    private Sprite flashSprite; // l1f / l2f / l4r
    private Sprite carSprite; // l1a1 / l2l / l3b1 / l4f
    private Sprite comboSprite; // l1u1 / l2p / l3u1 / l4p
    private Image noteImage; // l1a / l2a / l3a / l4a
    private Image flagImage; // l1d / l2d / l3d / l4d
    private Image hillImage; // l1b / l2b / l3b / l4b
    /**
     * Read from hitSprite.originX, and acts as the full world width: the camera limit used in
     * resetState, updateCars and resolveCollision is nearLeftX - screenWidth pixels.
     */
    private int nearLeftX;
    private int nearRightX;
    private int farLeftX;
    private int farRightX;
    private int nearBaseY;
    /**
     * Half of the flag image height once loadLevel finishes; resetState turns it into playerY by
     * shifting it left 8 bits.
     */
    private int roadHalfHeight;
    private int farBaseY;
    private int farRightBaseY;
    public int boost;
    public Fighter leftRacer;
    public Fighter rightRacer;
    /**
     * Camera offset with 8 fractional bits, so 256 is one pixel; every write in resolveCollision
     * clamps it to 0 at the low end and to the maxW limit at the high end.
     */
    private int playerX;
    private int playerY;
    /**
     * Set to 512, which is 2 pixels in playerX units. resolveCollision scrolls by 3/4 of it (384)
     * or 5/4 of it (640), and shifts fighters by scrollStep >> 7, >> 8 or >> 9, which is 4, 2 or 1
     * pixels.
     */
    private int scrollStep;
    private int gameMode;
    private boolean shieldActive;
    private boolean laserActive;
    private boolean magnetActive;
    private boolean missileActive;
    public int bumpCooldown;
    private boolean speedBoostActive;
    private boolean jumpBoostActive;
    private boolean superActive;
    private boolean superExpired;
    private boolean magnetMode;
    private boolean fogActive;
    private boolean shieldExpired;
    private boolean freezeExpired;
    private boolean autoSteerExpired;
    private int fogDensity;
    private int autoSteerTime;
    private int roundTimer;
    private boolean slowMoActive;
    private boolean laserExpired;
    private boolean bonusZoneActive;
    private int bonusTimer;
    private int bonusSpeed;
    private int distanceValue;
    private int bonusZoneActiveTime;
    private boolean roundInProgress;
    private Image energyImage;
    private int ticks;
    private int worldSpan;
    private int tierSplit;
    private int myHighScore;
    private int skill;
    private int introTimer;
    private int roundCount;
    public int bonusCount;
    private int bonusLevel;
    private int infoCode;
    private int infoTimer;
    private String banner;
    public boolean hasOverlay;
    private int flashTimer;
    /**
     * Four barrier slots, spawned only beside a fighter whose characterType is 6. The X and Y
     * arrays hold screen positions, and a true passed or hit flag means that slot's animation is
     * playing.
     */
    private Sprite[] barrierSprites;
    private int[] barrierXs;
    private int[] barrierYs;
    private boolean[] barrierPassed;
    private boolean[] barrierHit;
    /**
     * Four cone slots. The passed and hit flags of slot i both write into the same sprite and the
     * same coneXs/coneYs entry, so a later spawn under either flag repositions and re-skins that
     * one sprite.
     */
    private Sprite[] coneSprites;
    private int[] coneXs;
    private int[] coneYs;
    private boolean[] coneHit;
    private boolean[] conePassed;
    private int backgroundColor;
    public int brakeDelay;
    private boolean interludeMode;
    private int interludeTicks;
    public boolean postGame;
    public int brakeTime;
    private int exitTimer;
    private boolean exiting;
    private boolean exitConfirmed;
    private int carChoice;
    private SoundClip[] buttons;
    /**
     * Index into buttons of the clip started by selectButton, or -1 when releaseSelection has
     * stopped it.
     */
    private int activeBonusSymbol;

    /**
     * Every case loads two image sheets (noteImage, hillImage) plus flagImage, then loads the
     * sprites and repoints each sprite's image at one of the two sheets. All sprites use the same
     * 0, 0, 1000, 1000, 1 arguments, and the stage also sets backgroundColor. Stages 1 and 3 also
     * set up the spark or particle effect that updateCars later steps.
     */
    private void loadLevel() {
        switch (carChoice) {
        case 1:
            noteImage = this.loadImage("l1a");
            hillImage = this.loadImage("l1b");
            flagImage = this.loadImage("l1d");
            carSprite = this.loadSprite("l1a1", 0, 0, 1000, 1000, 1);
            hitSprite = this.loadSprite("l1u", 0, 0, 1000, 1000, 1);
            comboSprite = this.loadSprite("l1u1", 0, 0, 1000, 1000, 1);
            backgroundSprite = this.loadSprite("l1b", 0, 0, 1000, 1000, 1);
            flashSprite = this.loadSprite("l1f", 0, 0, 1000, 1000, 1);
            ballSprite = this.loadSprite("l1m", 0, 0, 1000, 1000, 1);
            playerShadowSprite = this.loadSprite("l1m1", 0, 0, 1000, 1000, 1);
            // Sprites are loaded under their own keys but drawn from the shared sheets, so the
            // assignment must come after loadSprite has returned the sprite.
            flashSprite.image = hillImage;
            hitSprite.image = noteImage;
            comboSprite.image = hillImage;
            carSprite.image = hillImage;
            backgroundSprite.image = noteImage;
            ballSprite.image = noteImage;
            playerShadowSprite.image = hillImage;
            // setDirection(true) is the same call updateCars and spawnDebris make when an
            // animation ends, so each sprite starts in the state it returns to after every loop.
            carSprite.setDirection(true);
            flashSprite.setDirection(true);
            hitSprite.setDirection(true);
            comboSprite.setDirection(true);
            backgroundSprite.setDirection(true);
            ballSprite.setDirection(true);
            playerShadowSprite.setDirection(true);
            initSparks();
            backgroundColor = 12228856;
            break;
        case 2:
            noteImage = this.loadImage("l2a");
            flagImage = this.loadImage("l2d");
            hillImage = this.loadImage("l2b");
            carSprite = this.loadSprite("l2l", 0, 0, 1000, 1000, 1);
            playerShadowSprite = this.loadSprite("l2r", 0, 0, 1000, 1000, 1);
            comboSprite = this.loadSprite("l2p", 0, 0, 1000, 1000, 1);
            hitSprite = this.loadSprite("l2u", 0, 0, 1000, 1000, 1);
            backgroundSprite = this.loadSprite("l2b", 0, 0, 1000, 1000, 1);
            ballSprite = this.loadSprite("l2m", 0, 0, 1000, 1000, 1);
            flashSprite = this.loadSprite("l2f", 0, 0, 1000, 1000, 1);
            hitSprite.image = noteImage;
            carSprite.image = hillImage;
            comboSprite.image = hillImage;
            playerShadowSprite.image = hillImage;
            backgroundSprite.image = noteImage;
            ballSprite.image = noteImage;
            flashSprite.image = hillImage;
            carSprite.setDirection(true);
            comboSprite.setDirection(true);
            playerShadowSprite.setDirection(true);
            hitSprite.setDirection(true);
            backgroundSprite.setDirection(true);
            ballSprite.setDirection(true);
            flashSprite.setDirection(true);
            backgroundColor = 6405332;
            break;
        case 3:
            noteImage = this.loadImage("l3a");
            hillImage = this.loadImage("l3b");
            flagImage = this.loadImage("l3d");
            hitSprite = this.loadSprite("l3u", 0, 0, 1000, 1000, 1);
            comboSprite = this.loadSprite("l3u1", 0, 0, 1000, 1000, 1);
            backgroundSprite = this.loadSprite("l3b", 0, 0, 1000, 1000, 1);
            carSprite = this.loadSprite("l3b1", 0, 0, 1000, 1000, 1);
            ballSprite = this.loadSprite("l3m", 0, 0, 1000, 1000, 1);
            playerShadowSprite = this.loadSprite("l3m1", 0, 0, 1000, 1000, 1);
            hitSprite.image = noteImage;
            backgroundSprite.image = noteImage;
            carSprite.image = hillImage;
            comboSprite.image = hillImage;
            ballSprite.image = noteImage;
            playerShadowSprite.image = hillImage;
            hitSprite.setDirection(true);
            backgroundSprite.setDirection(true);
            carSprite.setDirection(true);
            comboSprite.setDirection(true);
            ballSprite.setDirection(true);
            playerShadowSprite.setDirection(true);
            initParticles();
            backgroundColor = 52720;
            break;
        case 4:
            noteImage = this.loadImage("l4a");
            flagImage = this.loadImage("l4d");
            hillImage = this.loadImage("l4b");
            carSprite = this.loadSprite("l4f", 0, 0, 1000, 1000, 1);
            comboSprite = this.loadSprite("l4p", 0, 0, 1000, 1000, 1);
            hitSprite = this.loadSprite("l4u", 0, 0, 1000, 1000, 1);
            backgroundSprite = this.loadSprite("l4b", 0, 0, 1000, 1000, 1);
            ballSprite = this.loadSprite("l4m", 0, 0, 1000, 1000, 1);
            flashSprite = this.loadSprite("l4r", 0, 0, 1000, 1000, 1);
            carSprite.image = hillImage;
            comboSprite.image = hillImage;
            hitSprite.image = noteImage;
            backgroundSprite.image = noteImage;
            ballSprite.image = hillImage;
            flashSprite.image = hillImage;
            carSprite.setDirection(true);
            comboSprite.setDirection(true);
            hitSprite.setDirection(true);
            backgroundSprite.setDirection(true);
            flashSprite.setDirection(true);
            ballSprite.setDirection(true);
            backgroundColor = 52720;
            break;
        default:
            break;
        }
        // Geometry for the road and camera is taken from sprite origins and the flag image size.
        // The near-left origin becomes the world width used as the camera limit.
        nearLeftX = this.hitSprite.originX;
        nearRightX = flagImage.getWidth();
        farLeftX = this.backgroundSprite.originX;
        farRightX = this.ballSprite.originX;
        nearBaseY = this.hitSprite.originY;
        roadHalfHeight = flagImage.getHeight();
        farBaseY = this.backgroundSprite.originY;
        farRightBaseY = this.ballSprite.originY;
        // These two lines replace the full sizes stored a few lines above with half sizes. A 40 by
        // 30 flag image gives nearRightX 20 and roadHalfHeight 15.
        nearRightX = flagImage.getWidth() / 2;
        roadHalfHeight = flagImage.getHeight() / 2;
        // Restarts the stage-4 sweep from 0 counting up, and fixes the camera step at 2 pixels in
        // 8-bit fixed point.
        scrollStep = 512;
        frameCounter = 0;
        frameFlag = true;
    }

    /**
     * Does nothing unless inputMode is 1, and only stops a clip if one is recorded. Resetting
     * activeBonusSymbol to -1 makes a second call a no-op.
     */
    private void releaseSelection() {
        if (inputMode != 1)
            return;
        if (activeBonusSymbol >= 0) {
            buttons[activeBonusSymbol].stopAndUnregister();
            activeBonusSymbol = -1;
        }
    }

    /**
     * Stops any clip already playing before starting the new one, so at most one clip in buttons
     * loops at a time. choice must be a valid index into buttons; nothing plays when inputMode is
     * not 1.
     */
    private void selectButton(int choice) {
        releaseSelection();
        if (inputMode == 1) {
            buttons[choice].playLooped(-1);
            activeBonusSymbol = choice;
        }
    }

    /**
     * Puts both racers back at their start positions and clears every power-up flag, timer,
     * banner, effect slot and camera value for a new round. It relies on leftRacer, rightRacer,
     * energyImage and the slot arrays already existing.
     */
    private void resetState() {
        // Health is captured before resetRound so that gameMode 47 can carry it over from round 2
        // onward.
        int prevHealth = leftRacer.health;
        int spawnOffset = 0;
        // When energyImage is wider than 161 pixels (half width above 80), both racers start 25
        // pixels further in from their edges.
        if (energyImage.getWidth() / 2 > 80)
            spawnOffset += 25;
        // In screenStates 4 and 7 the left racer starts near the left edge, otherwise just left of
        // centre. With screenWidth 176 and no offset, that is x 30 or 78. The right racer goes to
        // 176 - 0 - 30 - 25 = 121. Both stand on baseY + 9.
        if (screenState == 4 || screenState == 7)
            leftRacer.resetRound(30 + spawnOffset, baseY + 5 + 4, false);
        else
            leftRacer.resetRound((screenWidth >> 1) - 10, baseY + 5 + 4, false);
        rightRacer.resetRound(screenWidth - spawnOffset - 30 - 25, baseY + 5 + 4, true);
        if (gameMode == 47 && roundCount > 1)
            leftRacer.health = prevHealth;
        roundInProgress = false;
        bonusZoneActiveTime = 0;
        shieldActive = false;
        laserActive = false;
        magnetActive = false;
        missileActive = false;
        bumpCooldown = 0;
        speedBoostActive = false;
        jumpBoostActive = false;
        superActive = false;
        shieldExpired = false;
        freezeExpired = false;
        autoSteerExpired = false;
        superExpired = false;
        magnetMode = false;
        fogActive = false;
        fogDensity = 0;
        autoSteerTime = 0;
        roundTimer = 0;
        slowMoActive = false;
        laserExpired = false;
        bonusZoneActive = false;
        bonusTimer = 0;
        bonusSpeed = 0;
        distanceValue = 0;
        boost = 0;
        bonusCount = 0;
        bonusLevel = 0;
        infoCode = 0;
        infoTimer = 0;
        banner = "";
        // Barrier slots borrow the left racer's frames and renderer, but take the right racer's
        // when it is characterType 6, which is the only type spawnDebris gives barriers. Every
        // slot is reset and marked idle.
        for (int i = 0; i < 4; i++) {
            barrierSprites[i].frames = leftRacer.sprite.frames;
            barrierSprites[i].renderer = leftRacer.sprite.renderer;
            if (rightRacer.characterType == 6) {
                barrierSprites[i].frames = rightRacer.sprite.frames;
                barrierSprites[i].renderer = rightRacer.sprite.renderer;
            }
            barrierSprites[i].setDirection(true);
            barrierPassed[i] = false;
            barrierHit[i] = false;
        }
        // Cone slots start with the left racer's frames and mainFrames; spawnDebris overwrites
        // frames, and for hit cones the renderer, with those of whichever fighter spawns them.
        for (int i = 0; i < 4; i++) {
            coneSprites[i].setDirection(true);
            coneSprites[i].frames = leftRacer.sprite.frames;
            coneSprites[i].renderer = mainFrames;
            coneHit[i] = false;
            conePassed[i] = false;
        }
        // Shift binds looser than minus, so this is ((nearLeftX - screenWidth) >> 1) << 8, the
        // middle of the scroll range. nearLeftX 400 and screenWidth 176 give 112 pixels, stored as
        // 28672.
        playerX = nearLeftX - screenWidth >> 1 << 8;
        playerY = roadHalfHeight << 8;
        ticks = 0;
        worldSpan = 0;
        brakeDelay = 0;
        postGame = false;
        // brakeTime and introTimer start below zero, unlike the other counters, which restart at
        // 0.
        brakeTime = -30;
        introTimer = -60;
        hasOverlay = false;
        flashTimer = 0;
        tierSplit = 0;
        myHighScore = 0;
        skill = 0;
        pauseCooldown = 0;
        interludeMode = false;
        interludeTicks = 0;
    }

    /**
     * Always unpauses. Only in screenStates 5, 6 and 7, and only when both racers have a nonzero
     * difficulty, does it also switch to scene 13.
     */
    public final void pauseGame() {
        unpause();
        if (screenState == 5 || screenState == 6 || screenState == 7)
            if (leftRacer.difficulty != 0 && rightRacer.difficulty != 0) {
                int mySaved = 13;
                enterScene(mySaved);
            }
    }

    /**
     * Starts the exit sequence only in screenStates 6 and 7. A repeat call while exiting is
     * already true leaves exitTimer and exitConfirmed untouched, so the sequence is not restarted.
     */
    public final void beginExit() {
        unpause();
        if (screenState == 6 || screenState == 7) {
            if (!exiting) {
                exiting = true;
                exitConfirmed = false;
                exitTimer = 0;
            }
        }
    }

    /**
     * Spawns and steps the effect sprites beside one fighter; updateCars calls it once per fighter
     * each tick. Nothing happens after the game has ended. Each loop lets at most one new effect
     * start per call, chosen at random, and every playing slot advances one frame and frees itself
     * when advanceFrame returns false.
     */
    private void spawnDebris(Fighter dude) {
        if (!postGame) {
            // Shared by the hit and passed spawns across all four barrier slots, so one call
            // starts at most one barrier of either kind.
            int maxTimes = 0;
            if (dude.characterType == 6) {
                for (int i = 0; i < 4; i++) {
                    int chances = 64;
                    // A hit barrier starts only in an idle slot, while the fighter is in state 2,
                    // when random(255) returns below 64, and if no barrier has started yet this
                    // call.
                    if (barrierHit[i] || dude.state != 2 || random(255) >= chances
                            || maxTimes != 0) {
                    } else {
                        maxTimes = 1;
                        barrierHit[i] = true;
                        // Each slot sits 11 pixels lower than the one before, plus up to
                        // random(11) of jitter. The sprite is placed 15 pixels to the side the
                        // fighter's mirrorX points at and mirrored the same way.
                        barrierYs[i] = dude.sprite.screenY + random(11) + i * 11;
                        if (dude.sprite.mirrorX) {
                            barrierXs[i] = dude.sprite.screenX + 15;
                            barrierSprites[i].mirrorX = true;
                        } else {
                            barrierXs[i] = dude.sprite.screenX - 15;
                            barrierSprites[i].mirrorX = false;
                        }
                    }
                    // A playing slot steps once per call; when its animation ends the slot is
                    // marked idle and reset with setDirection(true) so it can spawn again.
                    if (barrierHit[i]) {
                        if (!barrierSprites[i].advanceFrame()) {
                            barrierHit[i] = false;
                            barrierSprites[i].setDirection(true);
                        }
                    }
                    if (barrierPassed[i]) {
                    } else {
                        // State 1 spawns a passed barrier with the same chance as above, but on
                        // the opposite side and with the opposite mirroring.
                        if (dude.state == 1) {
                            if (random(255) >= 64) {
                            } else {
                                if (maxTimes == 0) {
                                    maxTimes = 1;
                                    barrierPassed[i] = true;
                                    barrierYs[i] = dude.sprite.screenY + random(11) + i * 11;
                                    if (dude.sprite.mirrorX) {
                                        barrierXs[i] = dude.sprite.screenX - 15;
                                        barrierSprites[i].mirrorX = false;
                                    } else {
                                        barrierXs[i] = dude.sprite.screenX + 15;
                                        barrierSprites[i].mirrorX = true;
                                    }
                                }
                            }
                        }
                    }
                    if (barrierPassed[i]) {
                        if (!barrierSprites[i].advanceFrame()) {
                            barrierPassed[i] = false;
                            barrierSprites[i].setDirection(true);
                        }
                    }
                }
            }
            // Plays the same role as maxTimes for the cone loop: one new cone per call, shared by
            // the passed and hit kinds.
            int count = 0;
            for (int i = 0; i < 4; i++) {
                Sprite _sprite;
                if (conePassed[i]) {
                } else {
                    // Cones spawn only while the fighter's state is 43, 44 or 45, its sprite index
                    // is below 6, and random(255) returns below 64.
                    if (dude.state < 43) {
                    } else if (dude.state > 45) {
                    } else {
                        int chances = 64;
                        if (random(255) >= chances
                                || count != 0
                                || dude.sprite.index >= 6) {
                        } else {
                            coneSprites[i].frames = dude.sprite.frames;
                            _sprite = coneSprites[i];
                            _sprite.renderer = mainFrames;
                            count = 1;
                            conePassed[i] = true;
                            // Cone slots step down 3 pixels each, with 5 pixels of base offset and
                            // up to random(3) of jitter. A passed cone sits 20 pixels on the
                            // mirrored side and draws with mainFrames.
                            coneYs[i] = dude.sprite.screenY + 5 + random(3) + i * 3;
                            if (dude.sprite.mirrorX) {
                                coneXs[i] = dude.sprite.screenX + 20;
                                _sprite = coneSprites[i];
                                _sprite.mirrorX = true;
                            } else {
                                coneXs[i] = dude.sprite.screenX - 20;
                                _sprite = coneSprites[i];
                                _sprite.mirrorX = false;
                            }
                        }
                    }
                }
                // Advancing here, before the hit check below, means a cone that just spawned as
                // passed already shows its second frame this call.
                if (conePassed[i]) {
                    if (!coneSprites[i].advanceFrame()) {
                        conePassed[i] = false;
                        coneSprites[i].setDirection(true);
                    }
                }
                // A hit cone uses the fighter's own renderer and sits 20 pixels on the opposite
                // side with opposite mirroring. Because it shares coneSprites[i] with the passed
                // flag, it rewrites that sprite if both are active in slot i.
                if (coneHit[i]) {
                } else {
                    if (dude.state < 43) {
                    } else if (dude.state > 45) {
                    } else {
                        int chances = 64;
                        if (random(255) >= chances
                                || count != 0
                                || dude.sprite.index >= 6) {
                        } else {
                            coneSprites[i].frames = dude.sprite.frames;
                            coneSprites[i].renderer = dude.sprite.renderer;
                            count = 1;
                            coneHit[i] = true;
                            coneYs[i] = dude.sprite.screenY + 5 + random(3) + i * 3;
                            if (dude.sprite.mirrorX) {
                                coneXs[i] = dude.sprite.screenX - 20;
                                coneSprites[i].mirrorX = false;
                            } else {
                                coneXs[i] = dude.sprite.screenX + 20;
                                coneSprites[i].mirrorX = true;
                            }
                        }
                    }
                }
                if (coneHit[i] && !coneSprites[i].advanceFrame()) {
                    coneHit[i] = false;
                    coneSprites[i].setDirection(true);
                }
            }
        }
    }

    /**
     * Runs once per tick. It steps both fighters' effects, loops the current stage's scenery
     * animations, then drifts the camera 2 pixels towards the pair's midpoint unless screenState
     * is 10.
     */
    private void updateCars() {
        spawnDebris(leftRacer);
        spawnDebris(rightRacer);
        switch (carChoice) {
        case 1:
            updateSparks();
            if (!carSprite.advanceFrame())
                carSprite.setDirection(true);
            break;
        case 2:
            if (!backgroundSprite.advanceFrame())
                backgroundSprite.setDirection(true);
            if (!carSprite.advanceFrame())
                carSprite.setDirection(true);
            if (!playerShadowSprite.advanceFrame())
                playerShadowSprite.setDirection(true);
            // The stage-2 combo sprite ping-pongs: when its animation ends, setDirection(false) is
            // used if the index is past 2, otherwise setDirection(true).
            if (!comboSprite.advanceFrame()) {
                if (comboSprite.index > 2)
                    comboSprite.setDirection(false);
                else
                    comboSprite.setDirection(true);
            }
            break;
        case 3:
            updateParticles();
            frameCounter++;
            if (!ballSprite.advanceFrame())
                ballSprite.setDirection(true);
            if (!playerShadowSprite.advanceFrame())
                playerShadowSprite.setDirection(true);
            if (!backgroundSprite.advanceFrame())
                backgroundSprite.setDirection(true);
            break;
        case 4:
            // the counter swings between 0 and 200, one step every other tick
            if ((pauseCooldown & 1) == 0) {
                if (frameFlag) {
                    frameCounter++;
                    if (frameCounter > 200)
                        frameFlag = false;
                } else {
                    frameCounter--;
                    if (frameCounter <= 0)
                        frameFlag = true;
                }
            }
            // The stage-4 ball sprite reverses in the same way as the stage-2 combo sprite, with
            // the turning point at index 1.
            if (!ballSprite.advanceFrame()) {
                if (ballSprite.index > 1)
                    ballSprite.setDirection(false);
                else
                    ballSprite.setDirection(true);
            }
            if (!carSprite.advanceFrame())
                carSprite.setDirection(true);
            if (!comboSprite.advanceFrame())
                comboSprite.setDirection(true);
            if (!hitSprite.advanceFrame())
                hitSprite.setDirection(true);
            break;
        default:
            break;
        }
        if (screenState != 10) {
            // This is the pair's midpoint minus the screen centre. With left at 40, halfWidth 20,
            // right at 140 and screenWidth 176, (60 + 140 - 176) >> 1 = 12. That is above the
            // 4-pixel dead zone, so newm is -2.
            int dif = (((leftRacer.sprite.screenX + leftRacer.halfWidth) + rightRacer.sprite.screenX)
                    - screenWidth) >> 1;
            int newm = 0;
            if (dif > 4)
                newm = -2;
            else if (dif < -4)
                newm = 2;
            if (newm != 0) {
                // The drift happens only while playerX is strictly inside (512, (nearLeftX -
                // screenWidth - 2) << 8). For newm -2, playerX gains 512 and both fighters shift 2
                // pixels left, so their world positions stay the same while the view moves.
                if (playerX > 512) {
                    int maxW = nearLeftX - screenWidth - 2;
                    maxW = maxW << 8;
                    if (playerX < maxW) {
                        playerX -= newm << 8;
                        leftRacer.sprite.screenX += newm;
                        leftRacer.sprite.rightScreenX += newm;
                        rightRacer.sprite
                                .screenX += newm;
                        rightRacer.sprite
                                .rightScreenX += newm;
                    }
                }
            }
        }
    }

    /**
     * Called for one fighter against its opponent. When both share the crouching state and the
     * opponent can turn, a fighter moving into the other is handled by scrolling, pushing or
     * undoing moves, and that returns true. Otherwise the camera scrolls when the fighter walks
     * towards a screen edge or the centre line, and the method returns false.
     */
    public final boolean resolveCollision(Fighter mydude) {
        Fighter other = mydude.opponent;
        Sprite me = mydude.sprite;
        Sprite him = other.sprite;
        // Upper limit for playerX in fixed point, one unit below (nearLeftX - screenWidth) << 8.
        // The right-moving branches clamp to it.
        int maxW = (nearLeftX - screenWidth) << 8;
        maxW--;
        int dif = me.screenX - him.screenX;
        if (dif < 0)
            dif = -dif;
        // An empty then-branch skips all push handling. Only the edge-scrolling code after this
        // block runs.
        if (mydude.crouching != other.crouching || !other.canTurn) {
        } else {
            if (mydude.flipToLeft) {
                // Pixels moved left since the last frame (positive when moving left). Adding it
                // back to screenX puts the sprite back at lastX, undoing this frame's step.
                int xtrajectory = mydude.lastX - me.screenX;
                if (other.flipToLeft) {
                    // Both moving left: the camera scrolls left by 384 units (1.5 pixels). When
                    // that bottoms out at 0, a fighter pinned at minX within 25 pixels of the
                    // other makes both undo their steps. Which sprite is tested depends on
                    // mirrorX.
                    playerX -= scrollStep - (scrollStep >> 2);
                    if (playerX <= 0) {
                        playerX = 0;
                        if (!me.mirrorX) {
                            if (me.screenX > me.minX) {
                            } else if (dif < 25) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                xtrajectory = other.lastX - him.screenX;
                                him.screenX += xtrajectory;
                                him.rightScreenX += xtrajectory;
                            }
                        } else {
                            if (him.screenX > me.minX) {
                            } else if (dif < 25) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                xtrajectory = other.lastX - him.screenX;
                                him.screenX += xtrajectory;
                                him.rightScreenX += xtrajectory;
                            }
                        }
                    } else {
                        // With room to scroll, each fighter not on its first or last animation
                        // frame shifts right 4 pixels (scrollStep >> 7) to follow the scroll, and
                        // is clamped to minX otherwise.
                        int lastFrame = 0;
                        if (me.mirrorX)
                            lastFrame = me.width - 1;
                        if (me.index == mydude.lastFrame || me.index == lastFrame) {
                        } else if (me.screenX > me.minX) {
                            me.rightScreenX += scrollStep >> 7;
                            me.screenX += scrollStep >> 7;
                        } else {
                            me.screenX = me.minX;
                        }

                        lastFrame = 0;
                        if (him.mirrorX)
                            lastFrame = me.width - 1;
                        if (him.index == other.lastFrame || him.index == lastFrame) {
                        } else if (him.screenX > me.minX) {
                            him.rightScreenX += scrollStep >> 7;
                            him.screenX += scrollStep >> 7;
                        } else {
                            him.screenX = me.minX;
                        }
                    }
                    return true;
                } else if (dif < 25 + xtrajectory) {
                    if (me.screenX > him.screenX) {
                        if (other.flipToRight) {
                            me.screenX += xtrajectory;
                            me.rightScreenX += xtrajectory;
                            xtrajectory = other.lastX - him.screenX;
                            him.screenX += xtrajectory;
                            him.rightScreenX += xtrajectory;
                            return true;
                        }
                        // If the opponent is within 30 pixels of the left edge, the camera scrolls
                        // 640 units instead, and only the mover undoes its step. When that would
                        // pass 0, it clamps and falls through to push the opponent.
                        if (him.screenX <= 30) {
                            playerX -= scrollStep + (scrollStep >> 2);
                            if (playerX > 0) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                return true;
                            }
                            playerX = 0;
                        }
                        // The opponent is pushed 4 pixels left. If that takes it below minX, both
                        // moves are undone, so nobody leaves the screen.
                        him.screenX -= 4;
                        him.rightScreenX -= 4;
                        if (him.screenX < me.minX) {
                            me.screenX += xtrajectory;
                            me.rightScreenX += xtrajectory;
                            xtrajectory = other.lastX - him.screenX;
                            him.screenX += xtrajectory;
                            him.rightScreenX += xtrajectory;
                            return true;
                        }
                        return true;
                    }
                }
            } else if (mydude.flipToRight) {
                // Mirror of the left-moving case: xtrajectory is negative when moving right,
                // scrolling is clamped to maxW, and the right bound is screenWidth minus halfWidth
                // and rightMargin.
                int xtrajectory = mydude.lastX - me.screenX;
                if (other.flipToRight) {
                    playerX += scrollStep - (scrollStep >> 2);
                    if (playerX > maxW) {
                        playerX = maxW;
                        if (!me.mirrorX) {
                            if (him.screenX < screenWidth - other.halfWidth - me.rightMargin) {
                            } else if (dif < 25) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                xtrajectory = other.lastX - him.screenX;
                                him.screenX += xtrajectory;
                                him.rightScreenX += xtrajectory;
                            }
                        } else {
                            if (me.screenX < screenWidth - mydude.halfWidth - me.rightMargin) {
                            } else if (dif < 25) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                xtrajectory = other.lastX - him.screenX;
                                him.screenX += xtrajectory;
                                him.rightScreenX += xtrajectory;
                            }
                        }
                    } else {
                        // Here the fighters follow the scroll by moving 4 pixels left, and are
                        // clamped at screenWidth - height - rightMargin.
                        int xorigin = 0;
                        if (!me.mirrorX)
                            xorigin = me.width - 1;
                        if (me.index == mydude.lastFrame || me.index == xorigin) {
                        } else {
                            int pad = screenWidth - me.height - me.rightMargin;
                            if (me.screenX < pad) {
                                me.rightScreenX -= scrollStep >> 7;
                                me.screenX -= scrollStep >> 7;
                            } else {
                                me.screenX = pad;
                            }
                        }
                        xorigin = 0;
                        if (!him.mirrorX)
                            xorigin = me.width - 1;
                        if (him.index == other.lastFrame || him.index == xorigin) {
                        } else {
                            int pad = screenWidth - him.height - me.rightMargin;
                            if (him.screenX < pad) {
                                him.rightScreenX -= scrollStep >> 7;
                                him.screenX -= scrollStep >> 7;
                            } else {
                                him.screenX = pad;
                            }
                        }
                    }
                    return true;
                } else if (dif < 25 + xtrajectory) {
                    if (me.screenX < him.screenX) {
                        if (other.flipToLeft) {
                            me.screenX += xtrajectory;
                            me.rightScreenX += xtrajectory;
                            xtrajectory = other.lastX - him.screenX;
                            him.screenX += xtrajectory;
                            him.rightScreenX += xtrajectory;
                            return true;
                        }
                        // An opponent within 30 pixels of the right edge makes the camera scroll
                        // 640 units right. Otherwise, or once clamped at maxW, the opponent is
                        // pushed 4 pixels right, and both moves are undone if it passes the right
                        // bound.
                        if (screenWidth - him.screenX - other.halfWidth <= 30) {
                            playerX += scrollStep + (scrollStep >> 2);
                            if (playerX <= maxW) {
                                me.screenX += xtrajectory;
                                me.rightScreenX += xtrajectory;
                                return true;
                            }
                            playerX = maxW;
                        }
                        him.screenX += 4;
                        him.rightScreenX += 4;
                        if (him.screenX > screenWidth - other.halfWidth - him.rightMargin) {
                            me.screenX += xtrajectory;
                            me.rightScreenX += xtrajectory;
                            xtrajectory = other.lastX - him.screenX;
                            him.screenX += xtrajectory;
                            him.rightScreenX += xtrajectory;
                            return true;
                        }
                        return true;
                    }
                }
            }
        }
        // Within 7 pixels of the left edge, moving left scrolls the camera 384 units while playerX
        // is above 0 and the opponent is more than 5 pixels plus halfWidth from the right edge.
        // The opponent shifts 2 pixels right to keep its world position.
        if (me.screenX < 7) {
            if (mydude.flipToLeft && playerX > 0) {
                if (him.screenX < screenWidth - other.halfWidth - 5) {
                    playerX -= scrollStep - (scrollStep >> 2);
                    if (playerX <= 0)
                        playerX = 0;
                    else {
                        him.screenX += scrollStep >> 8;
                        him.rightScreenX += scrollStep >> 8;
                    }
                }
            }
        } else if (me.screenX < screenWidth - mydude.halfWidth >> 1) {
            if (me.screenX < him.screenX) {
                if (mydude.flipToLeft) {
                    if (playerX > 0) {
                        if (him.screenX < screenWidth - other.halfWidth - 3) {
                            playerX -= scrollStep - (scrollStep >> 2);
                            if (playerX <= 0)
                                playerX = 0;
                            else {
                                me.screenX += scrollStep >> 9;
                                me.rightScreenX += scrollStep >> 9;
                                him.screenX += scrollStep >> 8;
                                him.rightScreenX += scrollStep >> 8;
                            }
                        }
                    }
                } else if (mydude.flipToRight) {
                    playerX += scrollStep - (scrollStep >> 2);
                    if (playerX >= maxW)
                        playerX = maxW;
                    else {
                        me.screenX -= scrollStep >> 9;
                        me.rightScreenX -= scrollStep >> 9;
                        him.screenX -= scrollStep >> 8;
                        him.rightScreenX -= scrollStep >> 8;
                    }
                }
            }
        }
        // Right-edge mirror of the check above: within 5 pixels of screenWidth - halfWidth, moving
        // right scrolls up to maxW, and the opponent shifts 2 pixels left.
        if (me.screenX > (screenWidth - mydude.halfWidth - 5)) {
            if (mydude.flipToRight && playerX < maxW) {
                if (him.screenX > 5) {
                    playerX += scrollStep - (scrollStep >> 2);
                    if (playerX > maxW)
                        playerX = maxW;
                    else {
                        him.screenX -= scrollStep >> 8;
                        him.rightScreenX -= scrollStep >> 8;
                    }
                }
            }
        } else if (me.screenX > screenWidth + mydude.halfWidth >> 1) {
            if (me.screenX > him.screenX) {
                if (mydude.flipToLeft) {
                    playerX -= scrollStep - (scrollStep >> 2);
                    if (playerX < 0)
                        playerX = 0;
                    else {
                        me.screenX += scrollStep >> 9;
                        me.rightScreenX += scrollStep >> 9;
                        him.screenX += scrollStep >> 8;
                        him.rightScreenX += scrollStep >> 8;
                    }
                } else if (mydude.flipToRight) {
                    if (playerX < maxW) {
                        if (him.screenX > 5) {
                            playerX += scrollStep - (scrollStep >> 2);
                            if (playerX > maxW)
                                playerX = maxW;
                            else {
                                me.screenX -= scrollStep >> 9;
                                me.rightScreenX -= scrollStep >> 9;
                                him.screenX -= scrollStep >> 8;
                                him.rightScreenX -= scrollStep >> 8;
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever no push was handled, even if the camera scrolled above, so callers can
        // tell a push from plain movement.
        return false;
    }

}
