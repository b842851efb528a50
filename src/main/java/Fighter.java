public final class Fighter {
    /**
     * One flag per state 0..55, indexed by setState. A false entry makes setState fall back to a
     * nearby state instead of switching. init and preloadAll set every entry true, and warmUp
     * clears them all for a single pass.
     */
    public boolean[] allowedStates;
    private int hiddenTicks;
    /**
     * Set to 25 by init. Combined with stageWidth, it gives the right-edge limits for the
     * computer's edge checks, the wall clamps and the overlap push.
     */
    public int bodyWidth;
    public int height;
    /**
     * checkHit subtracts damage from it and clamps it to 0 on a knockout. resetRound sets it to 0
     * and warmUp to 256 or 255. A value of 0 together with controlLocked makes setState ignore
     * every call.
     */
    public int health;
    /**
     * Running total of unblocked damage received. It is cleared by resetRound and, unlike health,
     * is never clamped.
     */
    public int damageTaken;
    private int approachChance;
    private boolean rising;
    /**
     * Points for this fighter: 5 per damage point, plus combo, special and first-hit bonuses from
     * checkHit. init clears it but resetRound does not, so it carries across rounds.
     */
    public int score;
    private DuelScene game;
    public Sprite sprite;
    /**
     * Current state number 0..55. setState maps it to a clip, but the refused-state fallback,
     * resetRound and decideAction's locked branch assign it directly, skipping facing and the
     * hittable reset.
     */
    public int state;
    /**
     * Fixed-point accumulator for idle playback, counted in 1/256 of a frame. resetRound clears
     * it.
     */
    private int frameAccum;
    private int idleAnimSpeed;
    /**
     * 0 selects the player branch of decideAction. Any higher value selects the computer branch
     * and scales the tuning in init, which then shifts it by character type and raises it to at
     * least 1.
     */
    public int difficulty;
    /**
     * The tuning fields from here down to specialChance are filled in by init's computer block and
     * per-type switch, and are read by decideAction's computer branch. The chance values are
     * counts out of 256 compared against random(256) rolls.
     */
    private int standBlockChance;
    private int duckBlockChance;
    private int kickChance;
    private int kickRange;
    private int punchChance;
    private int punchRange;
    private int kickPriority;
    private int leapChance;
    private int pursuitLevel;
    private int duckChance;
    private int spacingMin;
    /**
     * Gap at or below which the computer always picks retreat. It is 40/256 of stageWidth.
     */
    private int nearDistance;
    /**
     * Gap at or above which the computer always picks approach. init keeps it above nearDistance
     * so that the two thresholds stay ordered.
     */
    private int farDistance;
    private int moveStartChance;
    private int walkMin;
    private int walkRange;
    private int walkTimer;
    private boolean rushing;
    private int rushTimer;
    private int rushDelayMin;
    private int rushDelayRange;
    private boolean specialsEnabled;
    private int specialChance;
    /**
     * Position and frame captured at the very start of each decideAction, before the push slide or
     * any clip advance.
     */
    public int prevScreenX;
    public int prevFrameIndex;
    /**
     * The other fighter. decideAction, canBlock and checkHit dereference it without a null check,
     * so it must be linked before they run. setState alone tolerates null and then skips turning
     * to face it.
     */
    public Fighter opponent;
    /**
     * Incremented by both updateFrame and decideAction. checkHit measures the 60-tick combo gap
     * with it, and the dizzy and special cases read its low bits.
     */
    public int tickCount;
    public int lastHitTick;
    public int hitCombo;
    /**
     * Values 0..6 select the clip set, the specials and the tuning tweaks. Any other value gets
     * only the shared defaults.
     */
    public int characterType;
    private int awayTapBuffer;
    private int towardTapBuffer;
    private int downTapBuffer;
    /**
     * Cleared at the start of every decideAction and raised by lunge or by the final direction
     * step. This class never reads either flag.
     */
    public boolean movingLeft;
    public boolean movingRight;
    /**
     * Rebuilt every tick by decideAction from jump and aerial frames. Attack cases and checkHit
     * read the opponent's copy to skip a hit or to switch the reaction to 15 or 9, and the wall
     * clamp runs only when both copies match.
     */
    public boolean airborne;
    /**
     * Rebuilt every tick in crouch and low-attack states. Some standing attacks skip checkHit
     * while the opponent's copy is set.
     */
    public boolean ducking;
    /**
     * When set, decideAction skips input and computer logic, and setState is ignored once health
     * is 0. It is set for both fighters on a knockout, by resetRound and preloadAll, and on the
     * opponent when the player starts special 54.
     */
    public boolean controlLocked;
    /**
     * Set only for type 6, by init and resetRound. It doubles clip advance outside hit reactions
     * and extends every checkHit window by one frame.
     */
    public boolean doubleSpeed;
    public boolean hittable;
    /**
     * Pending knockback. Each decideAction slides the sprite 2 px and steps this one toward 0, so
     * a value of 12 moves 24 px left over 12 ticks and -12 moves 24 px right.
     */
    public int pushOffset;
    /**
     * Ranges 0..256. Each unblocked hit adds 32, so eight hits fill an empty meter. Specials need
     * 256, and starting any special resets it to 0.
     */
    public int superMeter;
    public int roundsWon;
    /**
     * Set on the opponent by a combo. The next setState(0) on that fighter turns into setState(22)
     * instead.
     */
    public boolean dizzyPending;
    private boolean jumpKickQueued;
    private boolean jumpPunchQueued;
    /**
     * Set by the player's jump start or after the computer picks a special. It lasts only until
     * the next accepted setState, which clears it.
     */
    private boolean specialArmed;
    public boolean inSpecialMove;
    /**
     * Only the player branch checks this flag. When set, it refuses every player special whatever
     * the meter holds.
     */
    public boolean superLocked;
    /**
     * When set, setState always ends with mirror false, whatever side the opponent is on.
     */
    public boolean facingLocked;
    /**
     * Turned off when state 54 ends. It is turned on again by state 55 or by restoreVisibility.
     */
    public boolean visible;
    private boolean moveSoundPlayed;
    /**
     * Copied from game.screenWidth in init. Every edge limit and the computer's distance
     * thresholds scale from it.
     */
    private int stageWidth;

    /**
     * Builds the sprite, tuning and clip set for a character. The computer tuning block runs only
     * when difficulty is above 0. A characterType outside 0..6 gets no per-type setup and keeps
     * whatever idleAnimSpeed was stored before.
     */
    public final void init(int characterType, DuelScene game, int x, int y, boolean facingLeft, int difficulty) {
        this.characterType = characterType;
        bodyWidth = 25;
        height = 47;
        // The old sprite's image reference is cleared before a new sprite is created in its place.
        if (sprite != null) {
            sprite.image = null;
        }
        sprite = null;
        allowedStates = null;
        this.game = game;
        this.difficulty = difficulty;
        stageWidth = game.screenWidth;
        superLocked = false;
        facingLocked = false;
        score = 0;
        roundsWon = 0;
        sprite = game.createSprite("Idle", x, y, bodyWidth, height, 2);
        // Parts 1..9 are hidden, then parts 0, 5, 8 and 10 are shown. The type switch below adds
        // part 1, 2, 3, 6 or 7 on top of these.
        for (int parts = 1; parts < 10; parts++) {
            sprite.setPartVisible(parts, false);
        }
        sprite.setPartVisible(0, true);
        sprite.setPartVisible(5, true);
        sprite.setPartVisible(8, true);
        sprite.setPartVisible(10, true);
        if (difficulty > 0) {
            // The type offsets apply before the floor of 1. Type 5 at difficulty 1 or 2 therefore
            // ends at 1, while type 6 at difficulty 1 becomes 5.
            if (characterType == 4) {
                this.difficulty += 3;
            }
            if (characterType == 5) {
                this.difficulty -= 2;
            }
            if (characterType == 6) {
                this.difficulty += 4;
            }
            if (this.difficulty < 1) {
                this.difficulty = 1;
            }
            // approachChance starts at 64 plus a random(128) roll. It then drifts by one per tick
            // in the direction given by rising.
            approachChance = 64 + game.random(128);
            if (game.random(256) < 128) {
                rising = true;
            } else {
                rising = false;
            }
            spacingMin = 256 - (this.difficulty * 3);
            if (spacingMin < 50) {
                spacingMin = 50;
            }
            // Multiplication binds tighter than >>, so this is (40 * stageWidth) >> 8. With
            // stageWidth 240, nearDistance is 37, farDistance at difficulty 5 is 12000 >> 8 = 46,
            // and the clamp takes over from difficulty 10, where 40*240 >> 8 = 37 is at most 38.
            nearDistance = 40 * stageWidth >> 8;
            farDistance = (60 - (this.difficulty * 2)) * stageWidth >> 8;
            if (farDistance <= nearDistance + 1) {
                farDistance = nearDistance + 1;
            }
            // Chances are compared against a random(256) roll, so they act as counts out of
            // 256.
            moveStartChance = 2 + (this.difficulty * 5);
            if (moveStartChance > 50) {
                moveStartChance = 50;
            }
            walkMin = 5;
            // From difficulty 4 this hits the floor of 10, so walk bursts last walkMin plus a
            // random(10) roll.
            walkRange = 30 - (this.difficulty * 5);
            if (walkRange < 10) {
                walkRange = 10;
            }
            walkTimer = 0;
            // Standing block chance grows by 3 per level and is tested against roll2. Crouch block
            // chance grows by 8 per level and is tested against roll1.
            standBlockChance = this.difficulty * 3;
            duckBlockChance = this.difficulty * 8;
            // 128 splits a double pick evenly between kick and punch.
            kickPriority = 128;
            kickChance = this.difficulty * 3;
            kickRange = 50;
            punchChance = this.difficulty * 3;
            punchRange = 45;
            // At difficulty 3 this gives 45. The cap of 110 is reached from difficulty 25, where
            // 36 + 75 = 111.
            leapChance = 36 + (this.difficulty * 3);
            if (leapChance > 110) {
                leapChance = 110;
            }
            pursuitLevel = 1 + (this.difficulty * 1);
            if (pursuitLevel > 10) {
                pursuitLevel = 10;
            }
            // A lower bound only, so duckChance is never below 100. 4 + 3*difficulty exceeds it
            // only from difficulty 33.
            duckChance = 4 + (this.difficulty * 3);
            if (duckChance < 100) {
                duckChance = 100;
            }
            rushing = false;
            // At difficulty 3, rushDelayMin is 182 and rushDelayRange is 340, so the first countdown is
            // 182 plus a random(340) roll.
            rushDelayMin = 200 - (this.difficulty * 6);
            if (rushDelayMin < 80) {
                rushDelayMin = 80;
            }
            rushDelayRange = 400 - (this.difficulty * 20);
            if (rushDelayRange < 100) {
                rushDelayRange = 100;
            }
            rushTimer = rushDelayMin + game.random(rushDelayRange);
            specialsEnabled = true;
            // At difficulty 3 this gives 50 out of 256. It applies only on idle ticks that already
            // passed every other special condition.
            specialChance = 5 + (this.difficulty * 15);
        }
        doubleSpeed = false;
        String animName = "";
        // This switch runs for every difficulty, so player fighters also get their clip set and
        // part visibility. The tuning edits inside it matter only to the computer branch.
        switch (this.characterType) {
            case 0:
                animName = "pKa";
                idleAnimSpeed = 256;
                sprite.setPartVisible(1, true);
                break;
            case 1:
                animName = "pPi";
                idleAnimSpeed = 192;
                // Type 1 recomputes duckChance on its own slope, still never below 100.
                duckChance = 14 + (this.difficulty * 7);
                if (duckChance < 100) {
                    duckChance = 100;
                }
                sprite.setPartVisible(3, true);
                break;
            case 2:
                animName = "pCz";
                idleAnimSpeed = 352;
                sprite.setPartVisible(2, true);
                moveStartChance = 2 + (this.difficulty * 10);
                if (moveStartChance > 30) {
                    moveStartChance = 30;
                }
                walkMin = 3;
                // 20 - 10*difficulty reaches its floor of 6 from difficulty 2, so the walk bursts
                // of type 2 last 3 plus random(6) ticks there.
                walkRange = 20 - (this.difficulty * 10);
                if (walkRange < 6) {
                    walkRange = 6;
                }
                walkTimer = 0;
                // This is added after the cap of 110, so type 2 can reach 130.
                leapChance += 20;
                break;
            case 3:
                animName = "pBo";
                idleAnimSpeed = 320;
                sprite.setPartVisible(1, true);
                sprite.setPartVisible(6, true);
                spacingMin = 256 - (this.difficulty * 15);
                if (spacingMin < 50) {
                    spacingMin = 50;
                }
                standBlockChance += 20;
                duckBlockChance += 50;
                // With kickPriority 0, when both a kick and a punch are picked in decideAction,
                // the punch always wins for this type.
                kickPriority = 0;
                kickChance = 1 + (this.difficulty * 5);
                // This gives 26 at difficulty 1 and 76 at difficulty 3, far above kickChance, so
                // type 3 mostly punches.
                punchChance = 1 + (this.difficulty * 25);
                break;
            case 4:
                animName = "pNi";
                // Type 4's idle playback speed is 196 plus a random(128) roll, drawn again on
                // every init.
                idleAnimSpeed = 196 + game.random(128);
                sprite.setPartVisible(2, true);
                break;
            case 5:
                animName = "pAk";
                idleAnimSpeed = 256;
                sprite.setPartVisible(1, true);
                // At adjusted difficulty 1 this leaves specialChance at 0.
                specialChance -= 20;
                standBlockChance -= 16;
                duckBlockChance -= 16;
                break;
            case 6:
                animName = "pPe";
                idleAnimSpeed = 192;
                sprite.setPartVisible(1, true);
                sprite.setPartVisible(7, true);
                doubleSpeed = true;
                specialChance = 256;
                standBlockChance += 26;
                duckBlockChance += 26;
                break;
            default:
                break;
        }
        // The per-type name chosen above selects this fighter's frames out of the shared
        // fighterFrames sheet.
        sprite.sourceSheet = game.deriveFrames(game.fighterFrames, animName);
        sprite.renderer = game.renderSurface;
        // Allocated here, so setState cannot run before init.
        allowedStates = new boolean[56];
        for (int parts = 0; parts < 56; parts++) {
            allowedStates[parts] = true;
        }
        sprite.minX = 5;
        sprite.rightMargin = 5;
        sprite.mirrorX = facingLeft;
        sprite.setDirection(true);
        // setState tolerates a null opponent, so the mirror from facingLeft is kept. If this
        // object is still controlLocked with 0 health from an earlier preloadAll or round, the
        // call is ignored and the old state remains.
        setState(0);
        // Fifteen animation-only ticks settle the idle clip. Each one also advances tickCount.
        for (int parts = 0; parts < 15; parts++) {
            updateFrame();
        }
    }

    /**
     * Drives every state through setState, decideAction and game.resolveCollision in a scripted
     * pattern. The first pass runs every setState with all of allowedStates false, so only the
     * fallback path runs. Then every state is allowed again, and for states 0..17 and 55..38 the
     * method feeds kick levels, punch levels and each direction for 5 ticks apiece. It needs
     * opponent linked, and it leaves controlLocked false and health at 255.
     */
    public final void warmUp() {
        controlLocked = false;
        health = 256;
        int loop = 0;
        // With every state refused, each setState keeps a running idle or falls back to 17, 4, 8
        // or 0.
        while (loop < 56) {
            allowedStates[loop] = false;
            loop++;
        }
        loop = 0;
        while (loop < 56) {
            setState(loop);
            loop++;
        }
        loop = 0;
        while (loop < 56) {
            allowedStates[loop] = true;
            loop++;
        }
        loop = 0;
        while (loop < 18) {
            int action = 0;
            // Reset each pass so that setState's controlLocked-and-no-health guard never blocks the
            // scripted states.
            health = 255;
            int idx = 0;
            while (idx < 3) {
                setState(loop);
                int sub = 0;
                while (sub < 5) {
                    // Kick levels 0..2 are fed with no direction held. decideAction swaps levels 1
                    // and 3 or the two directions, depending on facing.
                    decideAction(idx, 0, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx++;
            }
            idx = 0;
            while (idx < 3) {
                setState((56 - loop) - 1);
                int sub = 0;
                while (sub < 5) {
                    decideAction(idx, 0, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx++;
            }
            idx = 0;
            while (idx < 3) {
                // game.random(56) indexes allowedStates inside setState, so it must return 0..55.
                setState(game.random(56));
                int sub = 0;
                while (sub < 5) {
                    decideAction(0, idx, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx++;
            }
            setState(loop);
            action = 0;
            while (action < 5) {
                decideAction(0, 0, true, false, false, false);
                game.resolveCollision(this);
                action++;
            }
            setState((56 - loop) - 1);
            action = 0;
            while (action < 5) {
                decideAction(0, 0, false, true, false, false);
                game.resolveCollision(this);
                action++;
            }
            setState(loop);
            action = 0;
            while (action < 5) {
                decideAction(0, 0, false, false, true, false);
                game.resolveCollision(this);
                action++;
            }
            setState((56 - loop) - 1);
            action = 0;
            while (action < 5) {
                decideAction(0, 0, false, false, false, true);
                game.resolveCollision(this);
                action++;
            }
            loop++;
        }
    }

    /**
     * Runs warmUp, then the same pattern for states 19..55 with 10 ticks per step. Here every
     * direction step starts from setState(loop), where warmUp alternated it with the opposite
     * state number.
     */
    public final void preloadAll() {
        warmUp();
        int loop = 19;
        while (loop < 56) {
            int action = 0;
            health = 255;
            int idx2 = 0;
            while (idx2 < 3) {
                setState(loop);
                int sub = 0;
                while (sub < 10) {
                    decideAction(idx2, 0, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx2++;
            }
            idx2 = 0;
            while (idx2 < 3) {
                setState((56 - loop) - 1);
                int sub = 0;
                while (sub < 10) {
                    decideAction(idx2, 0, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx2++;
            }
            idx2 = 0;
            while (idx2 < 3) {
                setState(game.random(56));
                int sub = 0;
                while (sub < 10) {
                    decideAction(0, idx2, false, false, false, false);
                    game.resolveCollision(this);
                    sub++;
                }
                idx2++;
            }
            setState(loop);
            action = 0;
            while (action < 10) {
                decideAction(0, 0, true, false, false, false);
                game.resolveCollision(this);
                action++;
            }
            setState(loop);
            action = 0;
            while (action < 10) {
                decideAction(0, 0, false, true, false, false);
                game.resolveCollision(this);
                action++;
            }
            setState(loop);
            action = 0;
            while (action < 10) {
                decideAction(0, 0, false, false, true, false);
                game.resolveCollision(this);
                action++;
            }
            setState(loop);
            action = 0;
            while (action < 10) {
                decideAction(0, 0, false, false, false, true);
                game.resolveCollision(this);
                action++;
            }
            loop++;
        }
        // Leaves the fighter controlLocked with 0 health and every state allowed. setState then ignores
        // all calls until one of those changes.
        controlLocked = true;
        health = 0;
        int idx = 0;
        while (idx < 56) {
            allowedStates[idx] = true;
            idx++;
        }
    }

    /**
     * Places the sprite and clears the per-round flags and counters, then settles the idle clip.
     * Unlike init, it keeps score, roundsWon and the computer tuning, along with rushing,
     * walkTimer and approachChance. Its switch to state 0 skips setState, so facing and
     * inSpecialMove are left as they were.
     */
    public final void resetRound(int x, int y, boolean facingLeft) {
        sprite.posX = x;
        sprite.screenX = x;
        sprite.posY = y;
        sprite.screenY = y;
        sprite.mirrorX = facingLeft;
        jumpKickQueued = false;
        jumpPunchQueued = false;
        specialArmed = false;
        tickCount = 0;
        lastHitTick = 0;
        hitCombo = 0;
        health = 0;
        damageTaken = 0;
        superMeter = 0;
        dizzyPending = false;
        frameAccum = 0;
        pushOffset = 0;
        // doubleSpeed is set again for type 6 only. Other types keep whatever value they have.
        if (characterType == 6) {
            doubleSpeed = true;
        }
        awayTapBuffer = 0;
        towardTapBuffer = 0;
        downTapBuffer = 0;
        visible = true;
        hittable = true;
        sprite.selectAnimation("Idle");
        sprite.setDirection(true);
        state = 0;
        // These updateFrame calls advance tickCount, so it is zeroed again afterwards and combo
        // timing starts from 0.
        for (int i = 0; i < 15; i++) {
            updateFrame();
        }
        tickCount = 0;
        // Together with health 0, this makes setState ignore every call and sends decideAction to
        // its locked branch until either value changes.
        controlLocked = true;
    }

    /**
     * Type 4 only. Restores visible and the parts that state 54 hides. checkHit calls this for
     * both fighters on every landed hit.
     */
    public final void restoreVisibility() {
        if (characterType == 4) {
            visible = true;
            sprite.setPartVisible(0, true);
            sprite.setPartVisible(2, true);
            sprite.setPartVisible(10, true);
        }
    }

    /**
     * Switches state and starts its clip. Calls are ignored while the fighter is controlLocked and has
     * no health left. newState must be 0..55 because it indexes allowedStates. The held-jump flags
     * and specialArmed are cleared here, so a caller that wants specialArmed must set it after
     * this call.
     */
    public final void setState(int newState) {
        if (!controlLocked || health > 0) {
            String animName = "";
            boolean playForward = true;
            boolean faceOpponent = true;
            // Cleared on every call that passes the lock check, even when newState is refused
            // below.
            moveSoundPlayed = false;
            if (!allowedStates[newState]) {
                // Only an idle animation that is still playing is left alone
                boolean idleRunning = true;
                if (state != 0) {
                    idleRunning = false;
                } else if (sprite.frameIndex >= sprite.frameCount - 1 && sprite.frameTicks <= 0) {
                    idleRunning = false;
                }
                if (!idleRunning) {
                    // A refused request from crouch 18 stands up through 17, and one from take-off
                    // 3 or 7 continues to the descent 4 or 8. Anything else returns to idle. Each
                    // of these is set directly, with no facing update.
                    if (state == 18) {
                        state = 17;
                        sprite.playAnimation("GD", true, sprite.mirrorX, false, true, false);
                    } else if (state == 3) {
                        state = 4;
                        sprite.playAnimation("JUpB", true, sprite.mirrorX, false, true, false);
                    } else {
                        if (state == 7) {
                            state = 8;
                            sprite.playAnimation("JFB", true, sprite.mirrorX, false, true, false);
                        } else {
                            state = 0;
                            sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
                        }
                    }
                    jumpKickQueued = false;
                    jumpPunchQueued = false;
                    specialArmed = false;
                }
            } else {
                state = newState;
                // hittable stays true except in hit reactions 9 and 11 to 15. checkHit only strikes
                // an opponent whose hittable is set, so a fighter already reeling cannot be hit
                // again.
                hittable = true;
                // inSpecialMove marks the specials: 42 to 50, 52 and 54.
                inSpecialMove = false;
                if (state == 22) {
                    animName = "Dizzy";
                } else if (state == 0) {
                    // The first return to idle after a combo becomes dizzy 22. The recursive call
                    // repeats the lock and allowedStates checks for state 22.
                    if (dizzyPending) {
                        dizzyPending = false;
                        setState(22);
                        return;
                    }
                    animName = "Idle";
                } else if (state == 54) {
                    inSpecialMove = true;
                    hiddenTicks = 0;
                    // States 54 and 55 both play the Idle clip. Their visible changes come from
                    // frame checks in decideAction.
                    animName = "Idle";
                } else if (state == 55) {
                    animName = "Idle";
                } else if (state == 1) {
                    animName = "Walk";
                } else if (state == 2) {
                    // State 2 plays the Walk clip backwards.
                    playForward = false;
                    animName = "Walk";
                } else if (state == 23) {
                    animName = "JUn";
                } else if (state == 3) {
                    animName = "JUp";
                } else if (state == 4) {
                    animName = "JUpB";
                } else if (state == 42) {
                    inSpecialMove = true;
                    animName = "S1";
                } else if (state == 43) {
                    inSpecialMove = true;
                    animName = "S2";
                } else if (state == 44) {
                    inSpecialMove = true;
                    animName = "S3";
                } else if (state == 45) {
                    inSpecialMove = true;
                    animName = "S4";
                } else if (state == 46) {
                    inSpecialMove = true;
                    animName = "S5";
                } else if (state == 47) {
                    inSpecialMove = true;
                    animName = "S6";
                } else if (state == 48) {
                    inSpecialMove = true;
                    animName = "S7";
                } else if (state == 49) {
                    inSpecialMove = true;
                    animName = "S8";
                } else if (state == 50) {
                    inSpecialMove = true;
                    animName = "S9";
                } else if (state == 52) {
                    inSpecialMove = true;
                    animName = "S11";
                } else if (state == 7) {
                    animName = "JF";
                } else if (state == 8) {
                    // States 8, 29 and 30 continue a forward jump from 7 and keep the current
                    // mirror instead of turning to face the opponent.
                    faceOpponent = false;
                    animName = "JFB";
                } else if (state == 20) {
                    animName = "DB";
                } else if (state == 21) {
                    animName = "B";
                } else if (state == 39) {
                    animName = "DK1";
                } else if (state == 40) {
                    animName = "DK2";
                } else if (state == 31) {
                    animName = "K1";
                } else if (state == 32) {
                    animName = "K2";
                } else if (state == 33) {
                    animName = "K3";
                } else if (state == 34) {
                    animName = "K4";
                } else if (state == 25) {
                    animName = "JUpBK";
                } else if (state == 29) {
                    faceOpponent = false;
                    animName = "JFBK";
                } else if (state == 41) {
                    animName = "DP";
                } else if (state == 35) {
                    animName = "P1";
                } else if (state == 36) {
                    animName = "P2";
                } else if (state == 37) {
                    animName = "P3";
                } else if (state == 38) {
                    animName = "H";
                } else if (state == 26) {
                    animName = "JUpBP";
                } else if (state == 30) {
                    faceOpponent = false;
                    animName = "JFBP";
                } else if (state == 13) {
                    animName = "H1";
                    hittable = false;
                } else if (state == 14) {
                    animName = "H2";
                    hittable = false;
                } else if (state == 15) {
                    animName = "HU";
                    hittable = false;
                } else if (state == 9) {
                    animName = "FH";
                    hittable = false;
                } else if (state == 11) {
                    animName = "F1";
                    hittable = false;
                } else if (state == 12) {
                    animName = "F2";
                    hittable = false;
                } else if (state == 18 || state == 19) {
                    animName = "D";
                } else if (state == 16 || state == 17) {
                    animName = "GD";
                }
                // The fighter turns toward the opponent: mirror is false when the opponent's
                // screenX is greater, and true when it is equal or smaller.
                boolean mirror = sprite.mirrorX;
                if (opponent != null && faceOpponent) {
                    if (opponent.sprite.screenX - sprite.screenX > 0) {
                        mirror = false;
                    } else {
                        mirror = true;
                    }
                }
                if (facingLocked) {
                    mirror = false;
                }
                sprite.playAnimation(animName, playForward, mirror, false, true, false);
                if (state == 19) {
                    sprite.frameTicks = 3;
                }
                // Starting any special spends the whole meter and raises event 2 with this
                // fighter.
                if (inSpecialMove) {
                    superMeter = 0;
                    game.handleEvent(2, this, 0, 0);
                }
                jumpKickQueued = false;
                jumpPunchQueued = false;
                specialArmed = false;
            }
        }
    }

    /**
     * True when the gap plus distanceBias is under 55 and the opponent is in an attack state it can block:
     * 25 to 41 with standingBlock set (standing block 21), 31 to 41 without (crouch block 20). A negative distanceBias
     * widens the reach: decideAction passes -difficulty, so at difficulty 5 the gap must be under 60.
     */
    public final boolean canBlock(int distanceBias, boolean standingBlock) {
        // Only the x distance counts here; heights and airborne flags are not considered.
        int dist = sprite.screenX - opponent.sprite.screenX;
        if (dist < 0) {
            dist = -dist;
        }
        if ((dist + distanceBias) < 55) {
            dist = opponent.state;
            if (standingBlock) {
                if (dist >= 25 && dist <= 38) {
                    return true;
                }
            }
            if (dist >= 31 && dist <= 41) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves one tick of an attack. fromFrame..toFrame is the inclusive window of frames that
     * can connect; it is one frame longer with doubleSpeed. range is the largest x distance that
     * still connects. hitState is the reaction started on the opponent. offsetX is added to the
     * opponent's x for the impact effect, and offsetY is passed as the effect's y unchanged.
     * Damage is 30, but 15 for state 39 and 60 for states 42 to 52.
     */
    private void checkHit(int fromFrame, int toFrame, int range, int hitState, int offsetX, int offsetY) {
        // Only while game.state is 10 can the miss sound play here, before the landing checks. It
        // uses the same end-of-window test as the closing sound below.
        if (game.state == 10 && sprite.frameIndex >= toFrame && game.soundMode == 2 && !moveSoundPlayed) {
            moveSoundPlayed = true;
            game.missSound.play();
        }
        // Nothing lands on an opponent in a hit reaction (hittable false) or already at 0 health,
        // or while game.roundOver is set. The closing miss sound is skipped in those cases too.
        if (opponent.hittable && opponent.health > 0 && !game.roundOver) {
            int damage = 30;
            if (state == 39) {
                damage = 15;
            }
            if (state >= 42 && state <= 52) {
                damage = 60;
            }
            // Because toFrame is raised, the closing miss-sound test also moves one frame later.
            if (doubleSpeed) {
                toFrame++;
            }
            if (sprite.frameIndex >= fromFrame && sprite.frameIndex <= toFrame) {
                int dx = sprite.screenX - opponent.sprite.screenX;
                boolean facingHit = false;
                // A hit needs the opponent within range and on the side the sprite faces: right
                // when mirrorX is false, left when true. For example, dx -30 with range 38 and
                // mirrorX false connects. A dx of 0 counts as the opponent being on the left.
                int absDx = dx < 0 ? -dx : dx;
                if (absDx < range) {
                    if (dx < 0) {
                        if (!sprite.mirrorX) {
                            facingHit = true;
                        }
                    } else if (sprite.mirrorX) {
                        facingHit = true;
                    }
                }
                // State 50 skips both distance and facing. decideAction calls checkHit for it only
                // during frame 18, with a window of 0..50.
                if (state == 50) {
                    facingHit = true;
                }
                if (facingHit) {
                    int opponentX = opponent.sprite.screenX;
                    int opponentY = opponent.sprite.screenY;
                    // When the opponent is trapped between the attacker and a wall within 42 px,
                    // it is the attacker that gets pushOffset, which slides it 24 px away from the
                    // opponent.
                    if (sprite.screenX < 42) {
                        if (sprite.screenX > opponentX) {
                            pushOffset = -12;
                        }
                    } else if (sprite.screenX > stageWidth - bodyWidth - 42 && sprite.screenX < opponentX) {
                        pushOffset = 12;
                    }
                    // An airborne opponent always takes reaction 15, or 9 from a special, whatever
                    // hitState was passed.
                    if (opponent.airborne) {
                        hitState = 15;
                        if (inSpecialMove) {
                            hitState = 9;
                        }
                    }
                    if (game.soundMode == 2 && !moveSoundPlayed) {
                        moveSoundPlayed = true;
                        game.hitSound.play();
                    }
                    // Blocking depends only on the opponent being in state 20 or 21 at this
                    // moment, not on which way it faces. A blocked opponent stays hittable, so a
                    // block can repeat on every frame of the window.
                    if (opponent.state == 21 || opponent.state == 20) {
                        // Blocked
                        int fxY = opponentY;
                        if (opponent.state == 21) {
                            // The spark's y is the opponent's y plus 40 for a standing block or
                            // plus 22 for a crouch block.
                            fxY += 40;
                        } else if (opponent.state == 20) {
                            fxY += 22;
                        }
                        // The blocking opponent is pushed 24 px away from the attacker over 12
                        // ticks. The effect's variant and x offset follow the attacker's side.
                        if (sprite.screenX > opponentX) {
                            opponent.pushOffset = 12;
                            game.spawnEffect(0, 2, opponentX + 3, fxY);
                        } else {
                            opponent.pushOffset = -12;
                            game.spawnEffect(0, 0, opponentX + 6, fxY);
                        }
                        // A blocked hit changes no health, score, meter, combo or lastHitTick.
                        if (inSpecialMove) {
                            game.spawnEffect(3, 1, opponentX + offsetX, offsetY);
                        } else {
                            game.spawnEffect(3, 0, opponentX + offsetX, offsetY);
                        }
                    } else {
                        // Score is 5 per damage point: 150 for a normal hit, 75 for state 39 and
                        // 300 for a special.
                        opponent.damageTaken += damage;
                        opponent.health -= damage;
                        score += damage * 5;
                        restoreVisibility();
                        opponent.restoreVisibility();
                        // Cleared before the reaction starts. setState ignores a controlLocked fighter
                        // whose health is 0, and the knockout reaction below must still play.
                        opponent.controlLocked = false;
                        System.out.println(new StringBuffer().append("hit: ").append(hitState).toString());
                        // A knockout changes the reaction to 9 for an airborne opponent and to 11
                        // otherwise, except that a passed 12 is kept.
                        if (opponent.health <= 0) {
                            System.out.println("hit END");
                            opponent.health = 0;
                            if (opponent.airborne) {
                                hitState = 9;
                            } else if (hitState != 12) {
                                hitState = 11;
                            }
                            // Event 1 is raised with a null fighter, while the other events here
                            // pass this fighter.
                            game.handleEvent(1, null, 0, 0);
                        } else if (inSpecialMove) {
                            // A special that hits without knocking out pays 500 +
                            // random(4)*100, so 500 to 800 for rolls 0..3. It takes no part in
                            // the combo count.
                            game.firstHitPopupTimer = -1;
                            int bonus = 500 + (game.random(4) * 100);
                            score += bonus;
                            game.handleEvent(3, this, bonus, 18);
                            game.screenFlashFrames = 2;
                        } else if (tickCount - lastHitTick < 60) {
                            // hitCombo counts hits landed within 60 ticks of the previous one. The
                            // first follow-up (two quick hits) pays 200 + random(4)*100. The
                            // third follow-up (four quick hits) marks the opponent dizzy for its
                            // next idle, pays 1000 and sets rushing. In the computer branch,
                            // rushing keeps it choosing approach until within 20 px. A hit after a
                            // gap of 60 or more ticks restarts the count at 0.
                            hitCombo++;
                            if (hitCombo == 1) {
                                int bonus = 200 + (game.random(4) * 100);
                                score += bonus;
                                game.handleEvent(3, this, bonus, 0);
                            }
                            if (hitCombo == 3) {
                                if (opponent.airborne) {
                                    hitState = 9;
                                }
                                opponent.dizzyPending = true;
                                score += 1000;
                                game.handleEvent(0, this, 0, 0);
                                rushing = true;
                            }
                        } else {
                            hitCombo = 0;
                            if (hitCombo < 0) {
                                hitCombo = 0;
                            }
                        }
                        // This is updated for every unblocked hit, including knockouts and
                        // specials, so the 60-tick window always runs from the latest landed hit.
                        lastHitTick = tickCount;
                        // Only after the reaction has started are both fighters marked controlLocked on
                        // a knockout. From then on, decideAction runs only its controlLocked branch for
                        // both.
                        opponent.setState(hitState);
                        if (opponent.health <= 0) {
                            controlLocked = true;
                            opponent.controlLocked = true;
                        }
                        // 32 per hit, so 256 is reached on the eighth unblocked hit from an empty
                        // meter.
                        if (superMeter < 256) {
                            superMeter += 32;
                            if (superMeter >= 256) {
                                superMeter = 256;
                            }
                        }
                        // Only while firstHitPopupTimer is 0 does a normal hit earn event 4 and
                        // 500 points. A special hit sets the timer to -1, which rules this bonus
                        // out while it stays -1.
                        if (game.firstHitPopupTimer == 0 && !inSpecialMove) {
                            game.handleEvent(4, this, 0, 0);
                            score += 500;
                        }
                        // The impact effect uses variant 1 for a special and 0 otherwise, placed
                        // at the opponent's x plus offsetX.
                        if (inSpecialMove) {
                            game.spawnEffect(4, 1, opponentX + offsetX, offsetY);
                        } else {
                            game.spawnEffect(4, 0, opponentX + offsetX, offsetY);
                        }
                    }
                }
            }
            // Plays the miss sound once the window's last frame is reached with no sound played
            // yet. moveSoundPlayed, cleared in setState, limits each move to one sound.
            if (sprite.frameIndex >= toFrame && game.soundMode == 2 && !moveSoundPlayed) {
                moveSoundPlayed = true;
                game.missSound.play();
            }
        }
    }

    /**
     * Type 5 only. On ticks where effectiveFrame is 2 or 3, it moves this fighter 3 px toward the side it
     * faces and raises the matching moving flag. For attackGroup 0, frameBias is added to the frame number.
     * effectShift shifts the effect's x along the facing.
     */
    private void lunge(int effectShift, int frameBias, int attackGroup) {
        if (characterType == 5) {
            boolean moved = false;
            int frame = sprite.frameIndex;
            int screenX = sprite.screenX;
            int screenY = sprite.screenY;
            boolean facingLeft = sprite.mirrorX;
            // frameBias matters only for group 0. State 37 passes 1, which moves the trigger to
            // frames 1 and 2. For groups 1 and 2, the raw frame is used.
            int effectiveFrame = attackGroup == 0 ? frameBias + frame : frame;
            if (effectiveFrame == 2 || effectiveFrame == 3) {
                if (attackGroup == 0) {
                    if (effectiveFrame == 2) {
                        if (!facingLeft) {
                            game.spawnEffect(1, 0, (screenX - 6) + effectShift, screenY + 38);
                        } else {
                            game.spawnEffect(1, 2, (screenX + 12) - effectShift, screenY + 38);
                        }
                    }
                } else if (attackGroup == 1) {
                    // Group 1 spawns its effect on frame 2 only, but the sprite still steps on
                    // both frames.
                    if (frame == 2) {
                        if (!facingLeft) {
                            game.spawnEffect(1, 0, (screenX + 11) + effectShift, screenY + 34);
                        } else {
                            game.spawnEffect(1, 2, (screenX - 2) - effectShift, screenY + 34);
                        }
                    }
                } else if (frame == 1) {
                    if (!facingLeft) {
                        game.spawnEffect(1, 0, (screenX + 11) + effectShift, (screenY + 16) + effectiveFrame);
                    } else {
                        game.spawnEffect(1, 2, (screenX - 2) - effectShift, (screenY + 16) + effectiveFrame);
                    }
                }
                moved = true;
            }
            // The fighter steps 3 px on every tick spent on either trigger frame, so the total
            // distance depends on how many ticks those frames last.
            if (moved) {
                if (!facingLeft) {
                    sprite.posX += 3;
                    sprite.screenX += 3;
                    movingRight = true;
                    return;
                }
                sprite.posX -= 3;
                sprite.screenX -= 3;
                movingLeft = true;
            }
        }
    }

    /**
     * An animation-only tick with no input handling. Idle plays at idleAnimSpeed/256 frames per tick
     * through frameAccum. Speed 192 advances on 3 of every 4 ticks, and 320 gives 5 frames per 4
     * ticks. At most two frames are taken per tick, so speeds above 512 would let frameAccum grow
     * without bound. When two frames are taken, only the second advance decides whether the clip
     * ended.
     */
    public final void updateFrame() {
        boolean clipRunning = true;
        tickCount++;
        if (state == 0) {
            frameAccum += idleAnimSpeed;
            if (frameAccum > 255) {
                frameAccum -= 256;
                if (frameAccum > 255) {
                    frameAccum -= 256;
                    sprite.advanceFrame();
                }
                clipRunning = sprite.advanceFrame();
            }
        } else {
            clipRunning = sprite.advanceFrame();
        }
        if (!clipRunning) {
            // At clip end, the clip is replaced by Idle but state itself is not changed here.
            sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
        }
    }

    /**
     * Starts a kick or a punch from levels 1 to 3, and a kick takes priority. Kick: 31 against an
     * airborne opponent, 34 under 22 px, otherwise 30 + kickLevel. Punch: 38 under 22 px,
     * otherwise 34 + punchLevel. Returns true whenever a state was requested, even if setState
     * refused it.
     */
    private boolean tryDirectionalAttack(int kickLevel, int punchLevel, int distance) {
        if (kickLevel > 0) {
            if (opponent.airborne) {
                setState(31);
            } else if (distance < 22) {
                setState(34);
            } else {
                // Kick levels 1, 2 and 3 map to states 31, 32 and 33, and an airborne opponent
                // always draws 31.
                setState((31 + kickLevel) - 1);
            }
            return true;
        } else if (punchLevel <= 0) {
            return false;
        } else {
            if (distance < 22) {
                setState(38);
            } else {
                // Punch levels 1, 2 and 3 map to states 35, 36 and 37.
                setState((35 + punchLevel) - 1);
            }
            return true;
        }
    }

    /**
     * One input tick. kickLevel and punchLevel of 1 to 3 pick an attack variant, and 0 means none.
     * The computer branch ignores all six inputs and rolls its own. The order is: push slide, clip
     * advance, per-tick flag reset, state logic, then wall and overlap corrections, which can also
     * move the opponent.
     */
    public final void decideAction(int kickLevel, int punchLevel, boolean away, boolean toward, boolean up, boolean down) {
        tickCount++;
        // Captured before the push slide and any clip advance, so these hold last tick's final
        // values.
        prevScreenX = sprite.screenX;
        prevFrameIndex = sprite.frameIndex;
        boolean clipRunning = true;
        // A running push cancels both directions for this tick. Holding away cannot start a walk
        // or a block during the slide, and a walking player drops back to idle.
        if (pushOffset != 0) {
            if (pushOffset > 0) {
                sprite.posX -= 2;
                sprite.screenX -= 2;
                pushOffset--;
            } else {
                sprite.posX += 2;
                sprite.screenX += 2;
                pushOffset++;
            }
            away = false;
            toward = false;
        }
        boolean handledByInput;
        // This is the same idle rate as updateFrame. doubleSpeed does not speed up the idle clip.
        if (state == 0) {
            frameAccum += idleAnimSpeed;
            if (frameAccum > 255) {
                frameAccum -= 256;
                if (frameAccum > 255) {
                    frameAccum -= 256;
                    sprite.advanceFrame();
                }
                clipRunning = sprite.advanceFrame();
            }
        } else {
            clipRunning = sprite.advanceFrame();
            // doubleSpeed advances a second frame every tick except in hit reactions 9 to 15, so
            // this fighter's moves play twice as fast.
            if (doubleSpeed && (state < 9 || state > 15)) {
                clipRunning = sprite.advanceFrame();
            }
        }
        // hiddenTicks only counts while visible is off, which is after state 54. An idle player
        // with more than 100 such ticks is sent to 55. Starting 54 resets the count.
        if (!visible) {
            hiddenTicks++;
        }
        handledByInput = false;
        // airborne is rebuilt every tick. The previous value is kept for the overlap push at the
        // end.
        boolean wasAirborne = airborne;
        movingLeft = false;
        movingRight = false;
        airborne = false;
        ducking = false;
        // When facing left, away and toward swap. When facing right, levels 1 and 3 swap instead
        // (4 - n), and 2 is unchanged.
        if (sprite.mirrorX) {
            boolean forward2 = away;
            away = toward;
            toward = forward2;
        } else {
            if (kickLevel > 0) {
                kickLevel = 4 - kickLevel;
            }
            if (punchLevel > 0) {
                punchLevel = 4 - punchLevel;
            }
        }
        // A controlLocked fighter takes no input. Only the dizzy clock, the held knockout poses and
        // clip endings below still run.
        if (!controlLocked) {
            int direction = 0;
            // gap is the absolute x distance used by every range test below. For example, fighters
            // at 100 and 130 give 30.
            int gap = sprite.screenX - opponent.sprite.screenX;
            if (gap < 0) {
                gap = -gap;
            }
            if (difficulty == 0) {
                // Player-controlled
                boolean special;
                // Each buffer loses 1 per tick. Stepping from idle into 1 or 2 adds 15 to
                // awayTapBuffer or towardTapBuffer, and a special needs more than 16 at the next check.
                // So it takes two presses close together: a second press n ticks after the first
                // leaves 29 - n at the check, which passes for n up to 12.
                if (awayTapBuffer > 0) {
                    awayTapBuffer--;
                }
                if (towardTapBuffer > 0) {
                    towardTapBuffer--;
                }
                if (downTapBuffer > 0) {
                    downTapBuffer--;
                }
                // Each case here sets handledByInput, which skips the frame-driven switch further
                // down. States with no case here fall through to it.
                switch (state) {
                    case 0:
                        if (!visible && hiddenTicks > 100) {
                            setState(55);
                        } else if (!tryDirectionalAttack(kickLevel, punchLevel, gap)) {
                            if (up) {
                                setState(23);
                            } else if (down) {
                                downTapBuffer += 15;
                                setState(16);
                            } else if (away) {
                                // Away while the opponent is attacking within reach raises a
                                // block (21) instead of walking.
                                if (canBlock(0, true)) {
                                    setState(21);
                                } else {
                                    awayTapBuffer += 15;
                                    setState(1);
                                }
                            } else if (toward) {
                                towardTapBuffer += 15;
                                setState(2);
                            } else if (!clipRunning) {
                                setState(0);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 1:
                        direction = 1;
                        special = false;
                        // An away double-tap with a full meter and no superLocked gives 43 for
                        // types 2 and 6, 49 for type 4 and 46 for type 3. Other types keep
                        // walking.
                        if (awayTapBuffer <= 16 || superLocked || superMeter < 256) {
                            special = false;
                        } else {
                            special = true;
                        }
                        if (special && (characterType == 2 || characterType == 6)) {
                            setState(43);
                            awayTapBuffer = 0;
                        } else if (special && characterType == 4) {
                            setState(49);
                            awayTapBuffer = 0;
                        } else if (special && characterType == 3) {
                            setState(46);
                            awayTapBuffer = 0;
                        } else if (!tryDirectionalAttack(kickLevel, punchLevel, gap)) {
                            // While walking, holding away switches to a standing block when
                            // canBlock allows it. Releasing away returns to idle at once, without
                            // waiting for the clip to end.
                            if (away && canBlock(0, true)) {
                                setState(21);
                            } else if (!away) {
                                setState(0);
                            } else if (!clipRunning) {
                                setState(1);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 2:
                        direction = 2;
                        special = false;
                        if (towardTapBuffer <= 16 || superLocked || superMeter < 256) {
                            special = false;
                        } else {
                            special = true;
                        }
                        // The toward specials are 42 for types 3 and 6, 48 for type 0, 52 for type
                        // 1, 54 for a visible type 4 and 47 for type 5. Type 2 has none in this
                        // direction.
                        if (special && (characterType == 3 || characterType == 6)) {
                            setState(42);
                            towardTapBuffer = 0;
                        } else if (special && characterType == 0) {
                            setState(48);
                            towardTapBuffer = 0;
                        } else if (special && characterType == 1) {
                            setState(52);
                            towardTapBuffer = 0;
                        } else if (special && characterType == 4 && visible) {
                            setState(54);
                            // Only this player path locks the opponent. The computer's choice of
                            // 54 does not.
                            opponent.controlLocked = true;
                            towardTapBuffer = 0;
                        } else if (special && characterType == 5) {
                            setState(47);
                            towardTapBuffer = 0;
                        } else if (!tryDirectionalAttack(kickLevel, punchLevel, gap)) {
                            if (!toward) {
                                setState(0);
                            } else if (!clipRunning) {
                                setState(2);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 3:
                        airborne = true;
                        // The jumpKickQueued and jumpPunchQueued flags latch an attack pressed during take-off. At the
                        // clip's end a latched kick wins over a punch.
                        if (kickLevel > 0) {
                            jumpKickQueued = true;
                        }
                        if (punchLevel > 0) {
                            jumpPunchQueued = true;
                        }
                        // At the end of the take-off: a latched kick gives 25, a punch gives 26,
                        // and otherwise the plain descent 4.
                        if (!clipRunning) {
                            if (jumpKickQueued) {
                                setState(25);
                            } else if (jumpPunchQueued) {
                                setState(26);
                            } else {
                                setState(4);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 7:
                        handledByInput = true;
                        // direction 2 raises the forward moving flag on every take-off tick of the
                        // forward jump.
                        direction = 2;
                        airborne = true;
                        if (kickLevel > 0) {
                            jumpKickQueued = true;
                        }
                        if (punchLevel > 0) {
                            jumpPunchQueued = true;
                        }
                        // At the end of the forward take-off, a latched kick gives 29, a punch
                        // gives 30, and otherwise the plain descent 8.
                        if (!clipRunning) {
                            if (jumpKickQueued) {
                                setState(29);
                                break;
                            } else if (jumpPunchQueued) {
                                setState(30);
                                break;
                            } else {
                                setState(8);
                                break;
                            }
                        }
                        break;
                    case 18:
                        ducking = true;
                        special = false;
                        // Down with a full meter turns the crouch into special 45, but only for
                        // types 1 and 6.
                        if (down && !superLocked && superMeter >= 256) {
                            special = true;
                        }
                        if (special && (characterType == 1 || characterType == 6)) {
                            downTapBuffer = 0;
                            setState(45);
                        } else if (punchLevel > 0) {
                            setState(41);
                        } else if (away && canBlock(0, false)) {
                            setState(20);
                        } else if (kickLevel == 3 || away) {
                            setState(39);
                        } else if (kickLevel == 1 || toward) {
                            setState(40);
                        } else if (down) {
                            setState(18);
                        } else if (up || !clipRunning) {
                            setState(17);
                        }
                        handledByInput = true;
                        break;
                    case 19:
                        ducking = true;
                        if (!clipRunning) {
                            setState(17);
                        }
                        handledByInput = true;
                        break;
                    case 20:
                        ducking = true;
                        if (!clipRunning) {
                            // Holding away repeats the crouch block. Letting go stands up through
                            // 17.
                            if (away) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 21:
                        if (!clipRunning) {
                            // Holding away repeats the standing block. Letting go returns to idle.
                            if (away) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 23:
                        // specialArmed latches during the jump start when up is still held, the
                        // meter is full, and the type is 0, 2 or 6. Without it, a gap over 30
                        // picks the forward jump 7 and a smaller gap the vertical jump 3.
                        if (!(superLocked || superMeter < 256 || !up || (characterType != 0 && characterType != 6 && characterType != 2))) {
                            specialArmed = true;
                        }
                        if (!clipRunning) {
                            if (specialArmed) {
                                if (characterType == 2) {
                                    setState(50);
                                } else {
                                    setState(44);
                                }
                            } else if (gap > 30) {
                                setState(7);
                            } else {
                                setState(3);
                            }
                        }
                        handledByInput = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Computer-controlled
                if (rising) {
                    // approachChance sweeps between 32 and 224, one step per tick. It is the chance
                    // out of 256 that a middle distance picks approach over retreat.
                    approachChance++;
                    if (approachChance > 224) {
                        rising = false;
                    }
                } else {
                    approachChance--;
                    if (approachChance < 32) {
                        rising = true;
                    }
                }
                // The three rolls are drawn once per tick and reused by several checks. A low
                // roll1, for instance, favours both a crouch block and a move start.
                int roll1 = game.random(256);
                int roll2 = game.random(256);
                int roll3 = game.random(256);
                boolean retreat = false;
                boolean approach = false;
                // retreat leads to state 1 and approach to state 2 or 7 below. At the extremes
                // distance decides, and approachChance decides in between. A running push cancels
                // both. Within 2 px of the left edge retreat becomes approach, and near the right
                // edge approach becomes retreat.
                if (gap <= nearDistance) {
                    retreat = true;
                } else if (gap >= farDistance) {
                    approach = true;
                } else if (game.random(256) < approachChance) {
                    approach = true;
                } else {
                    retreat = true;
                }
                if (pushOffset != 0) {
                    approach = false;
                    retreat = false;
                }
                if (retreat && sprite.screenX < 2) {
                    retreat = false;
                    approach = true;
                }
                if (approach && sprite.screenX > (stageWidth - 2) - bodyWidth) {
                    retreat = true;
                    approach = false;
                }
                // While rushing, approach is forced until the gap drops under 20. Then rushing ends
                // and a new countdown of rushDelayMin plus random(rushDelayRange) ticks starts. When
                // the countdown reaches 0, rushing is set again.
                if (rushing) {
                    if (gap < 20) {
                        rushing = false;
                        rushTimer = rushDelayMin + game.random(rushDelayRange);
                    } else {
                        retreat = false;
                        approach = true;
                    }
                } else {
                    // rushTimer counts down only while not rushing.
                    rushTimer--;
                    if (rushTimer <= 0) {
                        rushing = true;
                    }
                }
                int rolledKick = 0;
                // rolledKick and rolledPunch are this tick's kick and punch levels (1 to 3). They are
                // offered only inside kickRange or punchRange and on a passing roll. If
                // both are picked, kickPriority decides, and a roll under it keeps the kick.
                if (gap < kickRange && game.random(256) < kickChance) {
                    rolledKick = 1 + game.random(3);
                }
                int rolledPunch = 0;
                if (gap < punchRange && game.random(256) < punchChance) {
                    rolledPunch = 1 + game.random(3);
                }
                if (rolledKick > 0 && rolledPunch > 0) {
                    if (game.random(256) < kickPriority) {
                        rolledPunch = 0;
                    } else {
                        rolledKick = 0;
                    }
                }
                // walkTimer counts down every tick and is reloaded when the moveStartChance roll in
                // idle passes. Walking states 1 and 2 return to idle once it goes negative.
                walkTimer--;
                int duckBlockThreshold;
                switch (state) {
                    case 0:
                        // A low kick 39 from the opponent adds 30 to the crouch-block threshold.
                        duckBlockThreshold = duckBlockChance;
                        if (opponent.state == 39) {
                            duckBlockThreshold += 30;
                        }
                        // Reactions call canBlock with -difficulty, so higher difficulty reacts
                        // from farther away. A block (21) also needs roll2 under standBlockChance.
                        if (canBlock(-difficulty, true) && roll2 < standBlockChance) {
                            setState(21);
                        } else if (canBlock(-difficulty, false) && roll1 < duckBlockThreshold) {
                            setState(20);
                        } else if (!tryDirectionalAttack(rolledKick, rolledPunch, gap)) {
                            // A roll1 under moveStartChance makes the computer move: state 1 for
                            // retreat, or 7 or 2 for approach (7 when roll3 is under
                            // leapChance). With neither, at clip end it goes to jump 23,
                            // crouch 16 or idle.
                            if (roll1 < moveStartChance) {
                                if (retreat) {
                                    setState(1);
                                } else if (approach) {
                                    if (roll3 < leapChance) {
                                        setState(7);
                                    } else {
                                        setState(2);
                                    }
                                } else if (!clipRunning) {
                                    if (roll3 < leapChance) {
                                        setState(23);
                                    } else if (roll2 < duckChance) {
                                        setState(16);
                                    } else {
                                        setState(0);
                                    }
                                }
                                // The walk timer is reloaded on every passing move roll. At
                                // difficulty 3 this is 5 plus random(15).
                                walkTimer = walkMin + game.random(walkRange);
                            } else if (opponent.hittable && gap < 60 && superMeter >= 256 && specialsEnabled && game.random(256) < specialChance) {
                                switch (characterType) {
                                    case 0:
                                        // For type 0, the low half of roll3 goes to jump start 23.
                                        // With specialArmed set below, that jump ends in special
                                        // 44.
                                        if (roll3 < 128) {
                                            setState(23);
                                        } else {
                                            setState(48);
                                        }
                                        break;
                                    case 1:
                                        if (roll3 < 128) {
                                            setState(45);
                                        } else {
                                            setState(52);
                                        }
                                        break;
                                    case 2:
                                        if (roll3 < 128) {
                                            setState(43);
                                        } else {
                                            setState(50);
                                        }
                                        break;
                                    case 3:
                                        // Type 3 picks 42 under 30 px and 46 otherwise.
                                        if (gap < 30) {
                                            setState(42);
                                        } else {
                                            setState(46);
                                        }
                                        break;
                                    case 4:
                                        // Type 4 takes 49 on a roll3 of 192 or more, or while
                                        // already hidden, and 54 otherwise.
                                        if (roll3 >= 192 || !visible) {
                                            setState(49);
                                        } else {
                                            setState(54);
                                        }
                                        break;
                                    case 5:
                                        setState(47);
                                        break;
                                    case 6:
                                        // The low two bits of roll3 pick one of four specials.
                                        switch (roll3 & 3) {
                                            case 0:
                                                setState(42);
                                                break;
                                            case 1:
                                                setState(43);
                                                break;
                                            case 2:
                                                setState(23);
                                                break;
                                            case 3:
                                                setState(45);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Set after setState because setState clears it. A jump start 23
                                // chosen here by type 0 or 6 then ends in special 44.
                                specialArmed = true;
                            } else if (!clipRunning) {
                                if (roll3 < leapChance) {
                                    setState(23);
                                } else if (roll2 < duckChance) {
                                    setState(16);
                                } else {
                                    setState(0);
                                }
                            }
                        }
                        handledByInput = true;
                        break;
                    case 1:
                        direction = 1;
                        duckBlockThreshold = duckBlockChance;
                        if (opponent.state == 39) {
                            duckBlockThreshold += 30;
                        }
                        if (canBlock(-difficulty, true) && roll2 < standBlockChance) {
                            setState(21);
                        } else if (canBlock(-difficulty, false) && roll1 < duckBlockThreshold) {
                            setState(20);
                        } else if (walkTimer < 0) {
                            setState(0);
                        } else if (!clipRunning) {
                            setState(1);
                        }
                        handledByInput = true;
                        break;
                    case 2:
                        direction = 2;
                        duckBlockThreshold = duckBlockChance;
                        if (opponent.state == 39) {
                            duckBlockThreshold += 30;
                        }
                        if (canBlock(-difficulty, true) && roll2 < standBlockChance) {
                            setState(21);
                        } else if (canBlock(-difficulty, false) && roll1 < duckBlockThreshold) {
                            setState(20);
                        } else if (walkTimer < 0) {
                            setState(0);
                        } else if (!clipRunning) {
                            setState(2);
                        }
                        handledByInput = true;
                        break;
                    case 3:
                        airborne = true;
                        if (rolledKick > 0) {
                            jumpKickQueued = true;
                        }
                        if (rolledPunch > 0) {
                            jumpPunchQueued = true;
                        }
                        // With nothing latched, the computer still requests a jump attack at the
                        // end of the take-off: 26 on a roll under 128, 25 otherwise. The plain
                        // descent 4 is not chosen here.
                        if (!clipRunning) {
                            if (jumpKickQueued) {
                                setState(25);
                            } else if (jumpPunchQueued) {
                                setState(26);
                            } else if (game.random(256) < 128) {
                                setState(26);
                            } else {
                                setState(25);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 7:
                        handledByInput = true;
                        direction = 2;
                        airborne = true;
                        if (rolledKick > 0) {
                            jumpKickQueued = true;
                        }
                        if (rolledPunch > 0) {
                            jumpPunchQueued = true;
                        }
                        if (!clipRunning) {
                            if (jumpKickQueued) {
                                setState(29);
                                break;
                            } else if (jumpPunchQueued) {
                                setState(30);
                                break;
                            } else {
                                setState(8);
                                break;
                            }
                        }
                        break;
                    case 18:
                        ducking = true;
                        duckBlockThreshold = duckBlockChance;
                        if (opponent.state == 39) {
                            duckBlockThreshold += 30;
                        }
                        if (canBlock(-difficulty, true) && roll2 < standBlockChance) {
                            setState(21);
                        } else if (canBlock(-difficulty, false) && roll1 < duckBlockThreshold) {
                            setState(20);
                        } else if (rolledKick == 3) {
                            setState(39);
                        } else if (rolledKick == 1) {
                            setState(40);
                        } else if (rolledPunch > 0) {
                            setState(41);
                        } else if (!clipRunning) {
                            if (roll2 < duckChance) {
                                setState(18);
                            } else {
                                setState(17);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 20:
                        ducking = true;
                        if (!clipRunning) {
                            duckBlockThreshold = duckBlockChance;
                            if (opponent.state == 39) {
                                duckBlockThreshold += 30;
                            }
                            if (canBlock(-difficulty, false) && roll1 < duckBlockThreshold) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 21:
                        if (!clipRunning) {
                            if (canBlock(-difficulty, true) && roll2 < standBlockChance) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }
                        handledByInput = true;
                        break;
                    case 23:
                        if (!clipRunning) {
                            // Here approach decides between forward jump 7 and vertical jump 3,
                            // where the player branch uses the gap.
                            if (specialArmed && (characterType == 0 || characterType == 6)) {
                                setState(44);
                            } else if (approach) {
                                setState(7);
                            } else {
                                setState(3);
                            }
                        }
                        handledByInput = true;
                        break;
                    default:
                        break;
                }
            }
            // handledByInput marks states already handled by the input switch. States it does not
            // cover, such as jumps in flight, hit reactions, attacks, specials and dizzy, are
            // driven here by the clip's frame.
            if (!handledByInput) {
                switch (state) {
                    case 4:
                        // Early jump frames count as airborne (below 8 here, up to 6 in state 8).
                        // That changes which attacks connect and which reaction a hit gives. A
                        // change of the flag also triggers the overlap push.
                        if (sprite.frameIndex < 8) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            // Landing 19 leads to 17 in the player branch, and straight to 0 in
                            // the computer branch through the default case below.
                            setState(19);
                        }
                        break;
                    case 8:
                        direction = 2;
                        if (sprite.frameIndex <= 6) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(19);
                        }
                        break;
                    case 9:
                        // Reaction 9 slides back with direction 1 for frames 0..7. On the last
                        // tick of frame 8 it spawns an effect, sets shakeTimer to 4 and plays the
                        // fall sound if soundMode is 2.
                        if (sprite.frameIndex < 8) {
                            direction = 1;
                        }
                        if (sprite.frameIndex == 8 && sprite.frameTicks == 1) {
                            game.spawnEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                            game.shakeTimer = 4;
                            if (game.soundMode == 2) {
                                game.fallSound.play();
                            }
                        }
                        if (health == 0 && sprite.frameIndex == 5 && sprite.frameTicks == 1) {
                            game.shakeTimer = 4;
                        }
                        // At 0 health, frame 9 is held by reloading frameTicks to 40 on every
                        // tick.
                        if (health == 0 && sprite.frameIndex >= 9) {
                            sprite.frameIndex = 9;
                            sprite.frameTicks = 40;
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 11:
                        if (sprite.frameIndex < 7) {
                            direction = 1;
                        }
                        if (sprite.frameIndex == 7 && sprite.frameTicks == 1) {
                            game.shakeTimer = 4;
                            if (game.soundMode == 2) {
                                game.fallSound.play();
                            }
                        }
                        if (health == 0 && sprite.frameIndex == 8 && sprite.frameTicks == 1) {
                            game.shakeTimer = 4;
                        }
                        // Unlike the shake and sound, this effect is spawned on every tick of
                        // frame 7.
                        if (sprite.frameIndex == 7) {
                            game.spawnEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                        }
                        if (health == 0 && sprite.frameIndex >= 9) {
                            sprite.frameIndex = 9;
                            sprite.frameTicks = 40;
                            // Forcing clipRunning keeps a knocked-out fighter from moving on to 17.
                            clipRunning = true;
                        }
                        if (!clipRunning) {
                            setState(17);
                        }
                        hittable = false;
                        break;
                    case 12:
                        // On the last tick of frame 3, the screen shakes and the fall sound plays.
                        // An effect is spawned at +14 or -5 px depending on mirrorX.
                        if (sprite.frameIndex == 3 && sprite.frameTicks == 1) {
                            game.shakeTimer = 4;
                            if (game.soundMode == 2) {
                                game.fallSound.play();
                            }
                            if (!sprite.mirrorX) {
                                game.spawnEffect(0, 1, sprite.screenX + 14, sprite.screenY + 38);
                            } else {
                                game.spawnEffect(0, 1, sprite.screenX - 5, sprite.screenY + 38);
                            }
                        }
                        if (health == 0 && sprite.frameIndex >= 4) {
                            sprite.frameIndex = 4;
                            sprite.frameTicks = 40;
                            clipRunning = true;
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 13:
                        direction = 1;
                        if (sprite.frameIndex == 1) {
                            if (!sprite.mirrorX) {
                                game.spawnEffect(0, 2, sprite.screenX + 3, sprite.screenY + 40);
                            } else {
                                game.spawnEffect(0, 0, sprite.screenX + 6, sprite.screenY + 40);
                            }
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 14:
                        direction = 1;
                        if (sprite.frameIndex == 4) {
                            if (!sprite.mirrorX) {
                                game.spawnEffect(0, 1, sprite.screenX + 1, sprite.screenY + 34);
                            } else {
                                game.spawnEffect(0, 1, sprite.screenX + 7, sprite.screenY + 34);
                            }
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 16:
                        // Crouch entry 16 leads to the held crouch 18, and stand-up 17 leads back
                        // to idle.
                        if (!clipRunning) {
                            setState(18);
                        }
                        break;
                    case 17:
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 22:
                        if (sprite.frameIndex == 1) {
                            // On frame 1, facing flips every 8 ticks from the low four bits of
                            // tickCount: values 0..7 face right and 8..15 face left.
                            if ((tickCount & 15) <= 7) {
                                sprite.mirrorX = false;
                            } else {
                                sprite.mirrorX = true;
                            }
                        }
                        // The scene's dizzyStarsSprite follows 10 px above this fighter during
                        // dizzy. dizzyShown is cleared when dizzy ends.
                        game.dizzyStarsSprite.posX = sprite.screenX;
                        game.dizzyStarsSprite.posY = sprite.screenY - 10;
                        game.dizzyStarsSprite.screenX = sprite.screenX;
                        game.dizzyStarsSprite.screenY = sprite.screenY - 10;
                        if (!clipRunning) {
                            setState(0);
                            game.dizzyShown = false;
                        }
                        break;
                    case 25:
                        // Vertical jump attacks connect on frames 7..9 and stay airborne below
                        // frame 10. Forward ones connect on 4..8 and stay airborne below 8. Kicks
                        // reach 40 px and punches 33, and all give reaction 13.
                        checkHit(7, 9, 40, 13, 4, -12);
                        if (sprite.frameIndex < 10) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(19);
                        }
                        break;
                    case 26:
                        checkHit(7, 9, 33, 13, 0, -12);
                        if (sprite.frameIndex < 10) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(19);
                        }
                        break;
                    case 29:
                        direction = 2;
                        checkHit(4, 8, 40, 13, 4, -12);
                        if (sprite.frameIndex < 8) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(19);
                        }
                        break;
                    case 30:
                        direction = 2;
                        checkHit(4, 8, 33, 13, 0, -12);
                        if (sprite.frameIndex < 8) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(19);
                        }
                        break;
                    // Moves that skip checkHit when the opponent is ducking or airborne cannot
                    // hit it in that case.
                    case 31:
                        // lunge runs before checkHit, so the 3 px step of type 5 is already
                        // included in this tick's distance.
                        lunge(0, 0, 1);
                        if (!opponent.ducking) {
                            checkHit(3, 5, 38, 13, -3, -10);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 32:
                        lunge(-7, 0, 1);
                        if (!opponent.airborne) {
                            checkHit(3, 5, 39, 14, 3, -5);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 33:
                        lunge(-7, 0, 1);
                        if (!opponent.ducking) {
                            checkHit(3, 3, 32, 11, -3, -10);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 34:
                        // State 34 is the close kick from tryDirectionalAttack. It has the
                        // shortest kick reach, 26 px, on frame 2 only.
                        if (!opponent.airborne) {
                            checkHit(2, 2, 26, 14, -2, -7);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 35:
                        lunge(0, 0, 0);
                        if (!opponent.ducking && !opponent.airborne) {
                            checkHit(4, 4, 36, 11, -2, -7);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 36:
                        lunge(3, 0, 0);
                        if (!opponent.airborne) {
                            checkHit(3, 3, 30, 11, 0, -8);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 37:
                        lunge(0, 1, 0);
                        if (!opponent.ducking && !opponent.airborne) {
                            checkHit(1, 3, 32, 13, 0, -3);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 38:
                        // State 38 is the close punch, with 23 px of reach on frame 2.
                        if (!opponent.ducking && !opponent.airborne) {
                            checkHit(2, 2, 23, 11, -3, -11);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 39:
                        // Low attacks 39 to 41 keep ducking set and stand up through 17. State 39
                        // gives reaction 12 for 15 damage.
                        ducking = true;
                        if (!opponent.airborne) {
                            checkHit(3, 3, 37, 12, -2, 32);
                        }
                        if (!clipRunning) {
                            setState(17);
                        }
                        break;
                    case 40:
                        lunge(-11, 0, 2);
                        ducking = true;
                        if (!opponent.airborne) {
                            checkHit(2, 3, 42, 13, -4, 32);
                        }
                        if (!clipRunning) {
                            setState(17);
                        }
                        break;
                    case 41:
                        lunge(-11, 5, 2);
                        ducking = true;
                        if (!opponent.airborne) {
                            checkHit(3, 4, 32, 14, 2, 7);
                        }
                        if (!clipRunning) {
                            setState(17);
                        }
                        break;
                    case 42:
                        // State 42 drifts forward only on even ticks from frame 3 and counts as
                        // airborne on frames 3..9.
                        if (sprite.frameIndex >= 3 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(3, 5, 36, 11, 4, -12);
                        if (sprite.frameIndex >= 3 && sprite.frameIndex <= 9) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 43:
                        if (sprite.frameIndex >= 1) {
                            direction = 2;
                        }
                        if (!opponent.airborne) {
                            checkHit(4, 7, 40, 11, 4, -12);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 44:
                        direction = 2;
                        checkHit(2, 7, 45, 11, 4, -12);
                        if (sprite.frameIndex <= 7) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 45:
                        direction = 2;
                        if (!opponent.airborne) {
                            checkHit(1, 7, 30, 11, 4, 21);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 46:
                        direction = 2;
                        // State 46 has the longest window, frames 2..24 (25 with doubleSpeed). A
                        // second unblocked hit can land only after the opponent's reaction has
                        // ended and made it hittable again.
                        checkHit(2, 24, 36, 11, 5, -12);
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 47:
                        direction = 2;
                        if (!opponent.airborne) {
                            checkHit(2, 7, 34, 11, 0, 22);
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 48:
                        if (sprite.frameIndex >= 2 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(2, 5, 36, 11, 4, -12);
                        if (sprite.frameIndex >= 3 && sprite.frameIndex <= 7) {
                            airborne = true;
                        }
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 49:
                        if (sprite.frameIndex > 1 && sprite.frameIndex < 12) {
                            airborne = true;
                        }
                        checkHit(3, 11, 32, 11, 5, -12);
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 50:
                        // State 50 is airborne until frame 18. On every tick of that frame it
                        // shakes the screen and, against a grounded opponent, hits with reaction
                        // 12.
                        if (sprite.frameIndex < 18) {
                            airborne = true;
                        }
                        if (sprite.frameIndex == 18) {
                            game.shakeTimer = 4;
                            if (!opponent.airborne) {
                                checkHit(0, 50, 2232, 12, 0, 22);
                            }
                        }
                        if (!clipRunning) {
                            setState(17);
                        }
                        break;
                    case 52:
                        if (sprite.frameIndex >= 1 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(3, 5, 39, 11, 4, -12);
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                    case 54:
                        // Frames 0 and 1 spawn effects on their last tick, frame 2 hides part 2,
                        // and frame 3 hides part 0. The isPartVisible test makes the 3-tick
                        // extension and the effect on frame 3 happen once, because part 0 is
                        // hidden right after.
                        if (sprite.frameIndex == 0 && sprite.frameTicks == 1) {
                            game.spawnEffect(2, 0, sprite.screenX + 2, sprite.screenY);
                        }
                        if (sprite.frameIndex == 1 && sprite.frameTicks == 1) {
                            game.spawnEffect(2, 1, sprite.screenX + 2, sprite.screenY + 18);
                        }
                        if (sprite.frameIndex == 2) {
                            sprite.setPartVisible(2, false);
                        }
                        if (sprite.frameIndex == 3 && sprite.frameTicks == 1) {
                            if (sprite.isPartVisible(0)) {
                                sprite.frameTicks += 3;
                                game.spawnEffect(2, 2, sprite.screenX + 6, sprite.screenY + 28);
                            }
                            sprite.setPartVisible(0, false);
                        }
                        // Trio 1 is repositioned on every tick. Trio 0 follows while part 0 shows,
                        // and trio 2 takes over once it is hidden.
                        game.placeEffectTrio(1, sprite.screenX + 2, sprite.screenY + 18);
                        if (sprite.isPartVisible(0)) {
                            game.placeEffectTrio(0, sprite.screenX + 2, sprite.screenY);
                        } else {
                            game.placeEffectTrio(2, sprite.screenX + 6, sprite.screenY + 28);
                        }
                        // Ending 54 hides part 10 and turns visible off. A player gets it back
                        // through 55 after 100 idle ticks; otherwise only restoreVisibility, run on a
                        // landed hit, restores it.
                        if (!clipRunning) {
                            sprite.setPartVisible(10, false);
                            visible = false;
                            setState(0);
                        }
                        break;
                    case 55:
                        // Parts return in steps: part 10 on frame 2, part 0 on frame 4, and part 2
                        // at clip end.
                        visible = true;
                        // Releases the opponent that was marked controlLocked when 54 began.
                        opponent.controlLocked = false;
                        if (sprite.frameIndex == 0 && sprite.frameTicks == 1) {
                            game.spawnEffect(2, 2, sprite.screenX + 6, sprite.screenY + 28);
                        }
                        if (sprite.frameIndex == 2) {
                            sprite.setPartVisible(10, true);
                        }
                        if (sprite.frameIndex == 1 && sprite.frameTicks == 1) {
                            game.spawnEffect(2, 1, sprite.screenX + 2, sprite.screenY + 17);
                        }
                        if (sprite.frameIndex == 4) {
                            sprite.setPartVisible(0, true);
                        }
                        if (sprite.frameIndex == 3) {
                            game.spawnEffect(2, 0, sprite.screenX + 2, sprite.screenY);
                        }
                        game.placeEffectTrio(1, sprite.screenX + 2, sprite.screenY + 17);
                        if (sprite.frameIndex < 3) {
                            game.placeEffectTrio(2, sprite.screenX + 6, sprite.screenY + 28);
                        } else {
                            game.placeEffectTrio(0, sprite.screenX + 2, sprite.screenY);
                        }
                        if (!clipRunning) {
                            sprite.setPartVisible(2, true);
                            setState(0);
                        }
                        break;
                    default:
                        if (!clipRunning) {
                            setState(0);
                        }
                        break;
                }
            }
            // direction 1 raises the flag for the side behind the fighter and 2 for the side it
            // faces. For example, mirrorX false with direction 2 sets movingRight.
            if (direction > 0) {
                if (direction == 1) {
                    if (!sprite.mirrorX) {
                        movingLeft = true;
                    } else {
                        movingRight = true;
                    }
                } else if (sprite.mirrorX) {
                    movingLeft = true;
                } else {
                    movingRight = true;
                }
            }
        } else if (state == 22) {
            // A dizzy fighter that is controlLocked keeps its clock running. At the end, state and clip
            // are set directly, bypassing setState's checks.
            if (sprite.frameIndex == 1) {
                if ((tickCount & 15) <= 7) {
                    sprite.mirrorX = false;
                } else {
                    sprite.mirrorX = true;
                }
            }
            game.dizzyStarsSprite.posX = sprite.screenX;
            game.dizzyStarsSprite.posY = sprite.screenY - 10;
            game.dizzyStarsSprite.screenX = sprite.screenX;
            game.dizzyStarsSprite.screenY = sprite.screenY - 10;
            if (!clipRunning) {
                // hittable is restored here because state and clip are set without setState.
                hittable = true;
                state = 0;
                sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
                game.dizzyShown = false;
            }
        } else if ((state == 9 || state == 11) && health == 0) {
            // A knocked-out fighter in 9 or 11 still gets its fall cue and a held last frame.
            // Reaction 9 here tests frameTicks 0 on frame 8, where the unlocked case tests 1.
            if (state == 11) {
                if (sprite.frameIndex == 7 && sprite.frameTicks == 1) {
                    if (game.soundMode == 2) {
                        game.fallSound.play();
                    }
                    game.spawnEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                    game.shakeTimer = 4;
                }
            } else if (sprite.frameIndex == 8 && sprite.frameTicks == 0) {
                if (game.soundMode == 2) {
                    game.fallSound.play();
                }
                game.spawnEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                game.shakeTimer = 4;
            }
            if (sprite.frameIndex >= 9) {
                sprite.frameIndex = 9;
                sprite.frameTicks = 40;
            }
        } else if (state == 12 && health == 0) {
            if (sprite.frameIndex == 3 && sprite.frameTicks == 1) {
                if (game.soundMode == 2) {
                    game.fallSound.play();
                }
                if (!sprite.mirrorX) {
                    game.spawnEffect(0, 1, sprite.screenX + 14, sprite.screenY + 38);
                } else {
                    game.spawnEffect(0, 1, sprite.screenX - 5, sprite.screenY + 38);
                }
                game.shakeTimer = 4;
            }
            // At 0 health, reaction 12 is held on frame 4 with frameTicks reloaded to 40.
            if (sprite.frameIndex >= 4) {
                sprite.frameIndex = 4;
                sprite.frameTicks = 40;
            }
        } else if (!clipRunning) {
            // Any other controlLocked fighter returns to idle at clip end. A take-off (3 or 7) goes to
            // 4 instead, so it still lands.
            hittable = true;
            if (state == 3 || state == 7) {
                state = 4;
                sprite.playAnimation("JUpB", true, sprite.mirrorX, false, true, false);
            } else {
                state = 0;
                sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
            }
        }
        // Keep both fighters inside the arena edges
        if (airborne == opponent.airborne) {
            // Applied only when both fighters have the same airborne flag, and only the fighter
            // with the larger screenX is moved: to 18 at the left wall, or to limit1 at the right.
            // With stageWidth 240 and bodyWidth 25, limit1 is 197 and limit2 is 205.
            if (sprite.screenX < opponent.sprite.screenX) {
                if (opponent.sprite.screenX < 18 && sprite.screenX < 10) {
                    opponent.sprite.screenX = 18;
                    opponent.sprite.posX = 18;
                }
                int limit1 = (stageWidth - 18) - bodyWidth;
                int limit2 = (stageWidth - 10) - bodyWidth;
                if (opponent.sprite.screenX > limit1 && opponent.hittable && sprite.screenX > limit2) {
                    opponent.sprite.screenX = limit1;
                    opponent.sprite.posX = limit1;
                    // The moved fighter is also turned: the opponent faces left here, and in the
                    // other branch this fighter faces right.
                    opponent.sprite.mirrorX = true;
                }
            } else {
                if (opponent.sprite.screenX < 10 && sprite.screenX < 18) {
                    sprite.screenX = 18;
                    sprite.posX = 18;
                }
                int limit1 = (stageWidth - 18) - bodyWidth;
                int limit2 = (stageWidth - 10) - bodyWidth;
                if (opponent.sprite.screenX > limit2 && hittable && sprite.screenX > limit1) {
                    sprite.screenX = limit1;
                    sprite.posX = limit1;
                    sprite.mirrorX = false;
                }
            }
        }
        // Push the fighters apart when the airborne flag changed this tick
        if (airborne != wasAirborne) {
            // When this fighter's airborne changed this tick and the two are under 29 px apart,
            // it steps out to 29 px. At dx 20 it moves 9 px. If that would pass -14 on the left or
            // stageWidth - bodyWidth + 13 on the right, it moves 29 px the opposite way instead.
            int dx = sprite.screenX - opponent.sprite.screenX;
            if (dx < 0) {
                dx = -dx;
            }
            if (dx < 29) {
                int gap2 = 29 - dx;
                if (sprite.screenX < opponent.sprite.screenX) {
                    if (sprite.screenX - gap2 > -14) {
                        sprite.screenX -= gap2;
                        sprite.posX -= gap2;
                        // Every branch returns, so at most one move happens, and it is the last
                        // step of the tick.
                        return;
                    }
                    sprite.screenX += 29;
                    sprite.posX += 29;
                    return;
                }
                if (sprite.screenX + gap2 < ((stageWidth - bodyWidth) + 13)) {
                    sprite.screenX += gap2;
                    sprite.posX += gap2;
                    return;
                }
                sprite.screenX -= 29;
                sprite.posX -= 29;
            }
        }
    }
}
