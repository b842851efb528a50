/**
 * One combatant. With difficulty 0, decideAction reads the inputs passed to it. With any other
 * value, it rolls its own choices from the chance fields set in init. state is an index 0..55 into
 * allowedStates. It picks the clip in setState and the per-tick handling in decideAction.
 */
public final class Fighter {
    public boolean[] allowedStates;
    private int idleFrames;
    public int halfWidth;
    public int height;
    public int health;
    public int damageTaken;
    private int stepChance;
    private boolean rising;
    public int score;
    private DuelScene game;
    public Sprite sprite;
    public int state;
    private int frameAccum;
    private int speed;
    public int difficulty;
    private int dashChance;
    private int attackChance;
    private int blockChance;
    private int approachDistance;
    private int moveChance;
    private int closeDistance;
    private int counterChance;
    private int retreatDistance;
    private int pursuitLevel;
    private int guardDistance;
    private int spacingMin;
    private int nearDistance;
    private int farDistance;
    private int jumpChance;
    private int idleMin;
    private int idleRange;
    private int idleTimer;
    private boolean pausing;
    private int pauseTimer;
    private int pauseMin;
    private int pauseRange;
    private boolean pauseEnabled;
    private int specialChance;
    public int lastX;
    public int lastFrame;
    public Fighter opponent;
    public int tickCount;
    public int lastHitTick;
    public int hitCombo;
    public int characterType;
    private int punchBuffer;
    private int kickBuffer;
    private int specialBuffer;
    public boolean flipToLeft;
    public boolean flipToRight;
    public boolean crouching;
    public boolean attacking;
    public boolean finished;
    public boolean extendedReach;
    public boolean canTurn;
    public int pushOffset;
    public int superMeter;
    public int stepCounter;
    public boolean dizzyPending;
    private boolean jumpHeldLeft;
    private boolean jumpHeldRight;
    private boolean specialArmed;
    public boolean airAttack;
    public boolean superLocked;
    public boolean facingLocked;
    public boolean freeMove;
    private boolean effectPlayed;
    private int stageWidth;

    /**
     * Builds the sprite, tuning and clip set for a character. The computer tuning block runs only
     * when difficulty is above 0. A characterType outside 0..6 gets no per-type setup and keeps
     * whatever speed was stored before.
     */
    public final void init(int characterType, DuelScene game, int x, int y, boolean facing, int difficulty) {
        String animName;
        int parts;
        this.characterType = characterType;
        halfWidth = 25;
        height = 47;
        if (sprite != null) {
            sprite.image = null;
        }
        sprite = null;
        allowedStates = null;
        this.game = game;
        this.difficulty = difficulty;
        // stageWidth is read once here. The distance tuning and wall checks all use this copy.
        stageWidth = game.screenWidth;
        superLocked = false;
        facingLocked = false;
        score = 0;
        stepCounter = 0;
        sprite = game.createSprite("Idle", x, y, halfWidth, height, 2);
        // Parts 1 to 9 are hidden here. Parts 0, 5, 8 and 10 are then shown, and each type adds
        // its own parts below.
        for (parts = 1; parts < 10; parts++) {
            sprite.setPartVisible(parts, false);
        }
        sprite.setPartVisible(0, true);
        sprite.setPartVisible(5, true);
        sprite.setPartVisible(8, true);
        sprite.setPartVisible(10, true);
        // Types 4, 5 and 6 shift the difficulty before anything is derived from it. The result is
        // held at 1 or more, so a shift to 0 cannot switch decideAction to the player branch.
        if (difficulty > 0) {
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
            // stepChance starts at 64 plus a randomInt(128) roll. It then drifts by one per tick
            // in the direction given by rising.
            stepChance = 64 + game.random(128);
            if (game.random(256) < 128) {
                rising = true;
            } else {
                rising = false;
            }
            spacingMin = 256 - (this.difficulty * 3);
            if (spacingMin < 50) {
                spacingMin = 50;
            }
            // Distances scale with stageWidth in 1/256ths. With stageWidth 256 and difficulty 5,
            // nearDistance is 40 and farDistance is 50.
            nearDistance = 40 * stageWidth >> 8;
            farDistance = (60 - (this.difficulty * 2)) * stageWidth >> 8;
            // From difficulty 10, farDistance would reach nearDistance (40 vs 40 at stageWidth
            // 256). It is lifted to nearDistance + 1 so the middle band is never empty.
            if (farDistance <= nearDistance + 1) {
                farDistance = nearDistance + 1;
            }
            // Chances are compared against a randomInt(256) roll, so they act as counts out of
            // 256.
            jumpChance = 2 + (this.difficulty * 5);
            if (jumpChance > 50) {
                jumpChance = 50;
            }
            idleMin = 5;
            // From difficulty 4 this hits the floor of 10, so walk bursts last idleMin plus a
            // randomInt(10) roll.
            idleRange = 30 - (this.difficulty * 5);
            if (idleRange < 10) {
                idleRange = 10;
            }
            idleTimer = 0;
            dashChance = this.difficulty * 3;
            attackChance = this.difficulty * 8;
            counterChance = 128;
            blockChance = this.difficulty * 3;
            approachDistance = 50;
            moveChance = this.difficulty * 3;
            closeDistance = 45;
            retreatDistance = 36 + (this.difficulty * 3);
            if (retreatDistance > 110) {
                retreatDistance = 110;
            }
            pursuitLevel = 1 + (this.difficulty * 1);
            if (pursuitLevel > 10) {
                pursuitLevel = 10;
            }
            // A lower bound only, so guardDistance is never below 100. 4 + 3*difficulty exceeds it
            // only from difficulty 33.
            guardDistance = 4 + (this.difficulty * 3);
            if (guardDistance < 100) {
                guardDistance = 100;
            }
            pausing = false;
            // At difficulty 3, pauseMin is 182 and pauseRange is 340, so the first countdown is
            // 182 plus a randomInt(340) roll.
            pauseMin = 200 - (this.difficulty * 6);
            if (pauseMin < 80) {
                pauseMin = 80;
            }
            pauseRange = 400 - (this.difficulty * 20);
            if (pauseRange < 100) {
                pauseRange = 100;
            }
            pauseTimer = pauseMin + game.random(pauseRange);
            pauseEnabled = true;
            // Type 6 sets this to 256 below, above every count out of 256.
            specialChance = 5 + (this.difficulty * 15);
        }
        extendedReach = false;
        animName = "";
        switch (this.characterType) {
            case 0:
                animName = "pKa";
                speed = 256;
                sprite.setPartVisible(1, true);
                break;
            case 1:
                animName = "pPi";
                speed = 192;
                // Type 1 recomputes guardDistance on its own slope, still never below 100.
                guardDistance = 14 + (this.difficulty * 7);
                if (guardDistance < 100) {
                    guardDistance = 100;
                }
                sprite.setPartVisible(3, true);
                break;
            case 2:
                animName = "pCz";
                speed = 352;
                sprite.setPartVisible(2, true);
                jumpChance = 2 + (this.difficulty * 10);
                if (jumpChance > 30) {
                    jumpChance = 30;
                }
                idleMin = 3;
                // This is 10 at difficulty 1 and is held at 6 from difficulty 2.
                idleRange = 20 - (this.difficulty * 10);
                if (idleRange < 6) {
                    idleRange = 6;
                }
                idleTimer = 0;
                retreatDistance += 20;
                break;
            case 3:
                animName = "pBo";
                speed = 320;
                sprite.setPartVisible(1, true);
                sprite.setPartVisible(6, true);
                spacingMin = 256 - (this.difficulty * 15);
                if (spacingMin < 50) {
                    spacingMin = 50;
                }
                dashChance += 20;
                attackChance += 50;
                // With counterChance 0, when both a kick and a punch are picked in decideAction,
                // the punch always wins for this type.
                counterChance = 0;
                blockChance = 1 + (this.difficulty * 5);
                moveChance = 1 + (this.difficulty * 25);
                break;
            case 4:
                animName = "pNi";
                // Type 4's idle playback speed is 196 plus a randomInt(128) roll, drawn again on
                // every init.
                speed = 196 + game.random(128);
                sprite.setPartVisible(2, true);
                break;
            case 5:
                animName = "pAk";
                speed = 256;
                sprite.setPartVisible(1, true);
                specialChance -= 20;
                dashChance -= 16;
                attackChance -= 16;
                break;
            case 6:
                animName = "pPe";
                speed = 192;
                sprite.setPartVisible(1, true);
                sprite.setPartVisible(7, true);
                extendedReach = true;
                specialChance = 256;
                dashChance += 26;
                attackChance += 26;
                break;
            default:
                break;
        }
        sprite.overlayRenderer = game.deriveFrames(game.fighterFrames, animName);
        sprite.renderer = game.renderSurface;
        // One flag per state 0..55. setState refuses a state whose flag is false and falls back
        // instead. All states start allowed.
        allowedStates = new boolean[56];
        for (parts = 0; parts < 56; parts++) {
            allowedStates[parts] = true;
        }
        sprite.minX = 5;
        sprite.rightMargin = 5;
        // mirrorX false means facing right, toward larger screenX. setState sets it false when the
        // opponent is to the right.
        sprite.mirrorX = facing;
        sprite.setDirection(true);
        setState(0);
        // updateFrame also raises tickCount, here by 15.
        for (parts = 0; parts < 15; parts++) {
            updateFrame();
        }
    }

    /**
     * Drives every state once. First all states are refused, so each setState only takes the
     * fallback path. Then states 0..17, their counterparts 55..38 and random states each get every
     * scripted input for 5 ticks, with the scene resolving collisions after each tick.
     */
    public final void warmUp() {
        finished = false;
        health = 256;
        int loop = 0;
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
            // Reset each pass so that setState's finished-and-no-health guard never blocks the
            // scripted states.
            health = 255;
            int idx = 0;
            while (idx < 3) {
                setState(loop);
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
     * Runs warmUp, then the same sweep for states 19..55 with 10 ticks per input.
     */
    public final void preloadAll() {
        int idx;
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
        // Leaves the fighter finished with 0 health and every state allowed. setState then ignores
        // all calls until one of those changes.
        finished = true;
        health = 0;
        idx = 0;
        while (idx < 56) {
            allowedStates[idx] = true;
            idx++;
        }
    }

    /**
     * Returns the fighter to a start position for a new round and clears timers, buffers and
     * meters.
     */
    public final void resetRound(int x, int y, boolean facing) {
        sprite.posX = x;
        sprite.screenX = x;
        sprite.posY = y;
        sprite.screenY = y;
        sprite.mirrorX = facing;
        jumpHeldLeft = false;
        jumpHeldRight = false;
        specialArmed = false;
        tickCount = 0;
        // With tickCount and lastHitTick both 0, a hit in the first 60 ticks of a round already
        // counts as a follow-up in checkHit's combo rule.
        lastHitTick = 0;
        hitCombo = 0;
        // health is left at 0. checkHit only damages an opponent with health above 0, so it must
        // be raised before hits can land.
        health = 0;
        damageTaken = 0;
        superMeter = 0;
        dizzyPending = false;
        frameAccum = 0;
        pushOffset = 0;
        if (characterType == 6) {
            extendedReach = true;
        }
        punchBuffer = 0;
        kickBuffer = 0;
        specialBuffer = 0;
        freeMove = true;
        canTurn = true;
        sprite.selectAnimation("Idle");
        sprite.setDirection(true);
        // Assigned directly, not through setState, so no facing change, dizzy redirect or
        // allowedStates check happens here.
        state = 0;
        for (int i = 0; i < 15; i++) {
            updateFrame();
        }
        // The loop above raised tickCount by 15. Zeroing it again keeps the combo timing measured
        // from the round's start.
        tickCount = 0;
        finished = true;
    }

    /**
     * Type 4 only. Restores freeMove and the parts that state 54 hides. checkHit calls this for
     * both fighters on every landed hit.
     */
    public final void applyStance() {
        if (characterType == 4) {
            freeMove = true;
            sprite.setPartVisible(0, true);
            sprite.setPartVisible(2, true);
            sprite.setPartVisible(10, true);
        }
    }

    /**
     * Switches state and starts its clip. Calls are ignored while the fighter is finished and has
     * no health left. newState must be 0..55 because it indexes allowedStates. The held-jump flags
     * and specialArmed are cleared here, so a caller that wants specialArmed must set it after
     * this call.
     */
    public final void setState(int newState) {
        if (!finished || health > 0) {
            String animName = "";
            boolean loop = true;
            boolean recompute = true;
            effectPlayed = false;
            // A refused state never becomes current. A guard, jump take-off or forward jump in
            // progress moves on to its follow-up (18 to 17, 3 to 4, 7 to 8), anything else drops
            // to idle, and an idle clip still playing is left alone.
            if (!allowedStates[newState]) {
                // Only an idle animation that is still playing is left alone
                boolean idleRunning = true;
                if (state != 0) {
                    idleRunning = false;
                } else if (sprite.frameIndex >= sprite.frameCount - 1 && sprite.frameTicks <= 0) {
                    idleRunning = false;
                }
                if (!idleRunning) {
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
                    jumpHeldLeft = false;
                    jumpHeldRight = false;
                    specialArmed = false;
                }
            } else {
                state = newState;
                // canTurn stays true except in hit reactions 9 and 11 to 15. checkHit only strikes
                // an opponent whose canTurn is set, so a fighter already reeling cannot be hit
                // again.
                canTurn = true;
                // airAttack marks the specials: 42 to 50, 52 and 54.
                airAttack = false;
                if (state == 22) {
                    animName = "Dizzy";
                } else if (state == 0) {
                    // A pending dizzy from checkHit's combo takes over the next return to idle.
                    // The flag is cleared first, so the nested call goes to 22 and does not come
                    // back here.
                    if (dizzyPending) {
                        dizzyPending = false;
                        setState(22);
                        return;
                    }
                    animName = "Idle";
                } else if (state == 54) {
                    airAttack = true;
                    idleFrames = 0;
                    animName = "Idle";
                } else if (state == 55) {
                    animName = "Idle";
                } else if (state == 1) {
                    animName = "Walk";
                } else if (state == 2) {
                    loop = false;
                    animName = "Walk";
                } else if (state == 23) {
                    animName = "JUn";
                } else if (state == 3) {
                    animName = "JUp";
                } else if (state == 4) {
                    animName = "JUpB";
                } else if (state == 42) {
                    airAttack = true;
                    animName = "S1";
                } else if (state == 43) {
                    airAttack = true;
                    animName = "S2";
                } else if (state == 44) {
                    airAttack = true;
                    animName = "S3";
                } else if (state == 45) {
                    airAttack = true;
                    animName = "S4";
                } else if (state == 46) {
                    airAttack = true;
                    animName = "S5";
                } else if (state == 47) {
                    airAttack = true;
                    animName = "S6";
                } else if (state == 48) {
                    airAttack = true;
                    animName = "S7";
                } else if (state == 49) {
                    airAttack = true;
                    animName = "S8";
                } else if (state == 50) {
                    airAttack = true;
                    animName = "S9";
                } else if (state == 52) {
                    airAttack = true;
                    animName = "S11";
                } else if (state == 7) {
                    animName = "JF";
                } else if (state == 8) {
                    // States 8, 29 and 30 keep the current facing instead of turning toward the
                    // opponent.
                    recompute = false;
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
                    recompute = false;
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
                    recompute = false;
                    animName = "JFBP";
                } else if (state == 13) {
                    animName = "H1";
                    canTurn = false;
                } else if (state == 14) {
                    animName = "H2";
                    canTurn = false;
                } else if (state == 15) {
                    animName = "HU";
                    canTurn = false;
                } else if (state == 9) {
                    animName = "FH";
                    canTurn = false;
                } else if (state == 11) {
                    animName = "F1";
                    canTurn = false;
                } else if (state == 12) {
                    animName = "F2";
                    canTurn = false;
                } else if (state == 18 || state == 19) {
                    animName = "D";
                } else if (state == 16 || state == 17) {
                    animName = "GD";
                }
                boolean mirror = sprite.mirrorX;
                // Faces the opponent: mirror is false when the opponent is to the right, and true
                // when it is level or to the left. facingLocked then overrides the result to
                // false.
                if (opponent != null && recompute) {
                    if (opponent.sprite.screenX - sprite.screenX > 0) {
                        mirror = false;
                    } else {
                        mirror = true;
                    }
                }
                if (facingLocked) {
                    mirror = false;
                }
                sprite.playAnimation(animName, loop, mirror, false, true, false);
                // States 18 and 19 share the "D" clip. 19 differs only in frameTicks being set to
                // 3 after the clip starts.
                if (state == 19) {
                    sprite.frameTicks = 3;
                }
                // Starting any special spends the whole meter and reports event 2. decideAction
                // only offers specials when superMeter is 256 and superLocked is off.
                if (airAttack) {
                    superMeter = 0;
                    game.handleEvent(2, this, 0, 0);
                }
                jumpHeldLeft = false;
                jumpHeldRight = false;
                specialArmed = false;
            }
        }
    }

    /**
     * True when the gap plus i is under 55 and the opponent is in an attack state it can block:
     * 25 to 41 with flag set (standing block 21), 31 to 41 without (crouch block 20). A negative i
     * widens the reach: decideAction passes -difficulty, so at difficulty 5 the gap must be under 60.
     */
    public final boolean isInRange(int i, boolean flag) {
        int dist = sprite.screenX - opponent.sprite.screenX;
        if (dist < 0) {
            dist = -dist;
        }
        if ((dist + i) < 55) {
            dist = opponent.state;
            if (flag) {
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
     * can connect; it is one frame longer with extendedReach. range is the largest x distance that
     * still connects. hitState is the reaction started on the opponent. offsetX is added to the
     * opponent's x for the impact effect, and offsetY is passed as the effect's y unchanged.
     * Damage is 30, but 15 for state 39 and 60 for states 42 to 52.
     */
    private void checkHit(int fromFrame, int toFrame, int range, int hitState, int offsetX, int offsetY) {
        if (game.state == 10 && sprite.frameIndex >= toFrame && game.soundMode == 2 && !effectPlayed) {
            effectPlayed = true;
            game.missSound.play();
        }
        // Nothing lands on an opponent in a hit reaction (canTurn false) or already at 0 health,
        // or while game.roundOver is set. The closing miss sound is skipped in those cases too.
        if (opponent.canTurn && opponent.health > 0 && !game.roundOver) {
            int damage = 30;
            if (state == 39) {
                damage = 15;
            }
            if (state >= 42 && state <= 52) {
                damage = 60;
            }
            if (extendedReach) {
                toFrame++;
            }
            if (sprite.frameIndex >= fromFrame && sprite.frameIndex <= toFrame) {
                int dx = sprite.screenX - opponent.sprite.screenX;
                boolean facingHit = false;
                int absDx = dx < 0 ? -dx : dx;
                // Connects only when the opponent is closer than range and on the side this
                // fighter faces. An opponent to the right needs mirrorX false, one to the left
                // needs mirrorX true.
                if (absDx < range) {
                    if (dx < 0) {
                        if (!sprite.mirrorX) {
                            facingHit = true;
                        }
                    } else if (sprite.mirrorX) {
                        facingHit = true;
                    }
                }
                // State 50 connects on any frame in its window, whatever the distance or facing.
                if (state == 50) {
                    facingHit = true;
                }
                if (facingHit) {
                    int opponentX = opponent.sprite.screenX;
                    int opponentY = opponent.sprite.screenY;
                    // When this fighter is within 42 px of a wall with the opponent between it and
                    // the wall, it takes the push itself. A pushOffset of 12 means 12 ticks of 2
                    // px, so it moves 24 px away from the opponent.
                    if (sprite.screenX < 42) {
                        if (sprite.screenX > opponentX) {
                            pushOffset = -12;
                        }
                    } else if (sprite.screenX > stageWidth - halfWidth - 42 && sprite.screenX < opponentX) {
                        pushOffset = 12;
                    }
                    // A crouching opponent always takes reaction 15, or 9 from a special, whatever
                    // hitState was passed.
                    if (opponent.crouching) {
                        hitState = 15;
                        if (airAttack) {
                            hitState = 9;
                        }
                    }
                    if (game.soundMode == 2 && !effectPlayed) {
                        effectPlayed = true;
                        game.hitSound.play();
                    }
                    // States 21 and 20 block. There is no damage, and the blocker is shoved 24 px
                    // away over 12 ticks. The guard effect sits 40 (state 21) or 22 (state 20)
                    // below the blocker's y.
                    if (opponent.state == 21 || opponent.state == 20) {
                        // Blocked
                        int fxY = opponentY;
                        if (opponent.state == 21) {
                            fxY += 40;
                        } else if (opponent.state == 20) {
                            fxY += 22;
                        }
                        if (sprite.screenX > opponentX) {
                            opponent.pushOffset = 12;
                            game.spawnEffect(0, 2, opponentX + 3, fxY);
                        } else {
                            opponent.pushOffset = -12;
                            game.spawnEffect(0, 0, opponentX + 6, fxY);
                        }
                        if (airAttack) {
                            game.spawnEffect(3, 1, opponentX + offsetX, offsetY);
                        } else {
                            game.spawnEffect(3, 0, opponentX + offsetX, offsetY);
                        }
                    } else {
                        // score gains five times the damage: 150 for a normal hit, 75 from state
                        // 39, 300 from a special.
                        opponent.damageTaken += damage;
                        opponent.health -= damage;
                        score += damage * 5;
                        applyStance();
                        opponent.applyStance();
                        // Cleared before the reaction starts. setState ignores a finished fighter
                        // whose health is 0, and the knockout reaction below must still play.
                        opponent.finished = false;
                        System.out.println(new StringBuffer().append("hit: ").append(hitState).toString());
                        // A knockout changes the reaction to 9 for a crouching opponent and to 11
                        // otherwise, except that a passed 12 is kept.
                        if (opponent.health <= 0) {
                            System.out.println("hit END");
                            opponent.health = 0;
                            if (opponent.crouching) {
                                hitState = 9;
                            } else if (hitState != 12) {
                                hitState = 11;
                            }
                            game.handleEvent(1, null, 0, 0);
                        } else if (airAttack) {
                            // A special that hits without knocking out pays 500 +
                            // randomInt(4)*100, so 500 to 800 for rolls 0..3. It takes no part in
                            // the combo count.
                            game.firstHitPopupTimer = -1;
                            int bonus = 500 + (game.random(4) * 100);
                            score += bonus;
                            game.handleEvent(3, this, bonus, 18);
                            game.screenFlashFrames = 2;
                        } else if (tickCount - lastHitTick < 60) {
                            // hitCombo counts hits landed within 60 ticks of the previous one. The
                            // first follow-up (two quick hits) pays 200 + randomInt(4)*100. The
                            // third follow-up (four quick hits) marks the opponent dizzy for its
                            // next idle, pays 1000 and sets pausing. In the computer branch,
                            // pausing keeps it choosing close until within 20 px. A hit after a
                            // gap of 60 or more ticks restarts the count at 0.
                            hitCombo++;
                            if (hitCombo == 1) {
                                int bonus = 200 + (game.random(4) * 100);
                                score += bonus;
                                game.handleEvent(3, this, bonus, 0);
                            }
                            if (hitCombo == 3) {
                                if (opponent.crouching) {
                                    hitState = 9;
                                }
                                opponent.dizzyPending = true;
                                score += 1000;
                                game.handleEvent(0, this, 0, 0);
                                pausing = true;
                            }
                        } else {
                            hitCombo = 0;
                            if (hitCombo < 0) {
                                hitCombo = 0;
                            }
                        }
                        // Must follow the combo check above, which measures the time since the
                        // previous hit.
                        lastHitTick = tickCount;
                        // Only after the reaction has started are both fighters marked finished on
                        // a knockout. From then on, decideAction runs only its finished branch for
                        // both.
                        opponent.setState(hitState);
                        if (opponent.health <= 0) {
                            finished = true;
                            opponent.finished = true;
                        }
                        // Each landed hit adds 32, so eight hits fill the meter to the 256 that
                        // every special needs.
                        if (superMeter < 256) {
                            superMeter += 32;
                            if (superMeter >= 256) {
                                superMeter = 256;
                            }
                        }
                        if (game.firstHitPopupTimer == 0 && !airAttack) {
                            game.handleEvent(4, this, 0, 0);
                            score += 500;
                        }
                        if (airAttack) {
                            game.spawnEffect(4, 1, opponentX + offsetX, offsetY);
                        } else {
                            game.spawnEffect(4, 0, opponentX + offsetX, offsetY);
                        }
                    }
                }
            }
            // Plays the miss sound once the window's last frame is reached with no sound played
            // yet. effectPlayed, cleared in setState, limits each move to one sound.
            if (sprite.frameIndex >= toFrame && game.soundMode == 2 && !effectPlayed) {
                effectPlayed = true;
                game.missSound.play();
            }
        }
    }

    /**
     * Type 5 only. On ticks where action is 2 or 3, it moves this fighter 3 px toward the side it
     * faces and raises the matching flip flag. For side 0, bias is added to the frame number.
     * offset shifts the effect's x along the facing.
     */
    private void stepAside(int offset, int bias, int side) {
        if (characterType == 5) {
            boolean moved = false;
            int frame = sprite.frameIndex;
            int screenX = sprite.screenX;
            int screenY = sprite.screenY;
            boolean facing = sprite.mirrorX;
            int action = side == 0 ? bias + frame : frame;
            if (action == 2 || action == 3) {
                if (side == 0) {
                    if (action == 2) {
                        if (!facing) {
                            game.spawnEffect(1, 0, (screenX - 6) + offset, screenY + 38);
                        } else {
                            game.spawnEffect(1, 2, (screenX + 12) - offset, screenY + 38);
                        }
                    }
                } else if (side == 1) {
                    if (frame == 2) {
                        if (!facing) {
                            game.spawnEffect(1, 0, (screenX + 11) + offset, screenY + 34);
                        } else {
                            game.spawnEffect(1, 2, (screenX - 2) - offset, screenY + 34);
                        }
                    }
                } else if (frame == 1) {
                    if (!facing) {
                        game.spawnEffect(1, 0, (screenX + 11) + offset, (screenY + 16) + action);
                    } else {
                        game.spawnEffect(1, 2, (screenX - 2) - offset, (screenY + 16) + action);
                    }
                }
                moved = true;
            }
            if (moved) {
                if (!facing) {
                    sprite.posX += 3;
                    sprite.screenX += 3;
                    flipToRight = true;
                    return;
                }
                sprite.posX -= 3;
                sprite.screenX -= 3;
                flipToLeft = true;
            }
        }
    }

    /**
     * An animation-only tick with no input handling. Idle plays at speed/256 frames per tick
     * through frameAccum. Speed 192 advances on 3 of every 4 ticks, and 320 gives 5 frames per 4
     * ticks. At most two frames are taken per tick, so speeds above 512 would let frameAccum grow
     * without bound. When two frames are taken, only the second advance decides whether the clip
     * ended.
     */
    public final void updateFrame() {
        boolean animating = true;
        tickCount++;
        if (state == 0) {
            frameAccum += speed;
            if (frameAccum > 255) {
                frameAccum -= 256;
                if (frameAccum > 255) {
                    frameAccum -= 256;
                    sprite.advanceFrame();
                }
                animating = sprite.advanceFrame();
            }
        } else {
            animating = sprite.advanceFrame();
        }
        if (!animating) {
            sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
        }
    }

    /**
     * Starts a kick or a punch from levels 1 to 3, and a kick takes priority. Kick: 31 against a
     * crouching opponent, 34 under 22 px, otherwise 30 + kickCount. Punch: 38 under 22 px,
     * otherwise 34 + punchCount. Returns true whenever a state was requested, even if setState
     * refused it.
     */
    private boolean tryDirectionalAttack(int kickCount, int punchCount, int distance) {
        if (kickCount > 0) {
            if (opponent.crouching) {
                setState(31);
            } else if (distance < 22) {
                setState(34);
            } else {
                setState((31 + kickCount) - 1);
            }
            return true;
        } else if (punchCount <= 0) {
            return false;
        } else {
            if (distance < 22) {
                setState(38);
            } else {
                setState((35 + punchCount) - 1);
            }
            return true;
        }
    }

    /**
     * One input tick. kickCount and punchCount of 1 to 3 pick an attack variant, and 0 means none.
     * The computer branch ignores all six inputs and rolls its own. The order is: push slide, clip
     * advance, per-tick flag reset, state logic, then wall and overlap corrections, which can also
     * move the opponent.
     */
    public final void decideAction(int kickCount, int punchCount, boolean forward, boolean back, boolean up, boolean guard) {
        tickCount++;
        lastX = sprite.screenX;
        lastFrame = sprite.frameIndex;
        boolean animating = true;
        // A nonzero pushOffset slides the fighter 2 px per tick toward zero and cancels walking
        // input until it runs out.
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
            forward = false;
            back = false;
        }
        boolean recompute;
        if (state == 0) {
            frameAccum += speed;
            if (frameAccum > 255) {
                frameAccum -= 256;
                if (frameAccum > 255) {
                    frameAccum -= 256;
                    sprite.advanceFrame();
                }
                animating = sprite.advanceFrame();
            }
        } else {
            animating = sprite.advanceFrame();
            // extendedReach advances a second frame every tick except in hit reactions 9 to 15, so
            // this fighter's moves play twice as fast.
            if (extendedReach && (state < 9 || state > 15)) {
                animating = sprite.advanceFrame();
            }
        }
        // idleFrames only counts while freeMove is off, which is after state 54. An idle player
        // with more than 100 such ticks is sent to 55. Starting 54 resets the count.
        if (!freeMove) {
            idleFrames++;
        }
        recompute = false;
        // crouching is rebuilt every tick. The previous value is kept for the overlap push at the
        // end.
        boolean wasCrouching = crouching;
        flipToLeft = false;
        flipToRight = false;
        crouching = false;
        attacking = false;
        // When facing left, forward and back swap. When facing right, levels 1 and 3 swap instead
        // (4 - n), and 2 is unchanged.
        if (sprite.mirrorX) {
            boolean forward2 = forward;
            forward = back;
            back = forward2;
        } else {
            if (kickCount > 0) {
                kickCount = 4 - kickCount;
            }
            if (punchCount > 0) {
                punchCount = 4 - punchCount;
            }
        }
        // A finished fighter takes no input. Only the dizzy clock, the held knockout poses and
        // clip endings below still run.
        if (!finished) {
            int direction = 0;
            int gap = sprite.screenX - opponent.sprite.screenX;
            if (gap < 0) {
                gap = -gap;
            }
            if (difficulty == 0) {
                // Player-controlled
                boolean special;
                // Each buffer loses 1 per tick. Stepping from idle into 1 or 2 adds 15 to
                // punchBuffer or kickBuffer, and a special needs more than 16 at the next check.
                // So it takes two presses close together: a second press n ticks after the first
                // leaves 29 - n at the check, which passes for n up to 12.
                if (punchBuffer > 0) {
                    punchBuffer--;
                }
                if (kickBuffer > 0) {
                    kickBuffer--;
                }
                if (specialBuffer > 0) {
                    specialBuffer--;
                }
                switch (state) {
                    case 0:
                        if (!freeMove && idleFrames > 100) {
                            setState(55);
                        } else if (!tryDirectionalAttack(kickCount, punchCount, gap)) {
                            if (up) {
                                setState(23);
                            } else if (guard) {
                                specialBuffer += 15;
                                setState(16);
                            } else if (forward) {
                                // Forward while the opponent is attacking within reach raises a
                                // block (21) instead of walking.
                                if (isInRange(0, true)) {
                                    setState(21);
                                } else {
                                    punchBuffer += 15;
                                    setState(1);
                                }
                            } else if (back) {
                                kickBuffer += 15;
                                setState(2);
                            } else if (!animating) {
                                setState(0);
                            }
                        }
                        recompute = true;
                        break;
                    case 1:
                        direction = 1;
                        special = false;
                        if (punchBuffer <= 16 || superLocked || superMeter < 256) {
                            special = false;
                        } else {
                            special = true;
                        }
                        // Specials from state 1: types 2 and 6 go to 43, type 4 to 49, type 3 to
                        // 46. Other types fall through to normal moves.
                        if (special && (characterType == 2 || characterType == 6)) {
                            setState(43);
                            punchBuffer = 0;
                        } else if (special && characterType == 4) {
                            setState(49);
                            punchBuffer = 0;
                        } else if (special && characterType == 3) {
                            setState(46);
                            punchBuffer = 0;
                        } else if (!tryDirectionalAttack(kickCount, punchCount, gap)) {
                            if (forward && isInRange(0, true)) {
                                setState(21);
                            } else if (!forward) {
                                setState(0);
                            } else if (!animating) {
                                setState(1);
                            }
                        }
                        recompute = true;
                        break;
                    case 2:
                        direction = 2;
                        special = false;
                        if (kickBuffer <= 16 || superLocked || superMeter < 256) {
                            special = false;
                        } else {
                            special = true;
                        }
                        if (special && (characterType == 3 || characterType == 6)) {
                            setState(42);
                            kickBuffer = 0;
                        } else if (special && characterType == 0) {
                            setState(48);
                            kickBuffer = 0;
                        } else if (special && characterType == 1) {
                            setState(52);
                            kickBuffer = 0;
                        } else if (special && characterType == 4 && freeMove) {
                            setState(54);
                            opponent.finished = true;
                            kickBuffer = 0;
                        } else if (special && characterType == 5) {
                            setState(47);
                            kickBuffer = 0;
                        } else if (!tryDirectionalAttack(kickCount, punchCount, gap)) {
                            if (!back) {
                                setState(0);
                            } else if (!animating) {
                                setState(2);
                            }
                        }
                        recompute = true;
                        break;
                    case 3:
                        crouching = true;
                        // The jumpHeld flags latch an attack pressed during take-off. At the
                        // clip's end a latched kick wins over a punch.
                        if (kickCount > 0) {
                            jumpHeldLeft = true;
                        }
                        if (punchCount > 0) {
                            jumpHeldRight = true;
                        }
                        if (!animating) {
                            if (jumpHeldLeft) {
                                setState(25);
                            } else if (jumpHeldRight) {
                                setState(26);
                            } else {
                                setState(4);
                            }
                        }
                        recompute = true;
                        break;
                    case 7:
                        recompute = true;
                        direction = 2;
                        crouching = true;
                        if (kickCount > 0) {
                            jumpHeldLeft = true;
                        }
                        if (punchCount > 0) {
                            jumpHeldRight = true;
                        }
                        if (!animating) {
                            if (jumpHeldLeft) {
                                setState(29);
                                break;
                            } else if (jumpHeldRight) {
                                setState(30);
                                break;
                            } else {
                                setState(8);
                                break;
                            }
                        }
                        break;
                    case 18:
                        attacking = true;
                        special = false;
                        // Guard with a full meter turns the crouch into special 45, but only for
                        // types 1 and 6.
                        if (guard && !superLocked && superMeter >= 256) {
                            special = true;
                        }
                        if (special && (characterType == 1 || characterType == 6)) {
                            specialBuffer = 0;
                            setState(45);
                        } else if (punchCount > 0) {
                            setState(41);
                        } else if (forward && isInRange(0, false)) {
                            setState(20);
                        } else if (kickCount == 3 || forward) {
                            setState(39);
                        } else if (kickCount == 1 || back) {
                            setState(40);
                        } else if (guard) {
                            setState(18);
                        } else if (up || !animating) {
                            setState(17);
                        }
                        recompute = true;
                        break;
                    case 19:
                        attacking = true;
                        if (!animating) {
                            setState(17);
                        }
                        recompute = true;
                        break;
                    case 20:
                        attacking = true;
                        if (!animating) {
                            if (forward) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }
                        recompute = true;
                        break;
                    case 21:
                        if (!animating) {
                            if (forward) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }
                        recompute = true;
                        break;
                    case 23:
                        // Up held during take-off with a full meter arms the special for types 0,
                        // 2 and 6. At the end, type 2 goes to 50 and the others to 44. Otherwise
                        // the jump becomes 7 beyond 30 px and 3 within.
                        if (!(superLocked || superMeter < 256 || !up || (characterType != 0 && characterType != 6 && characterType != 2))) {
                            specialArmed = true;
                        }
                        if (!animating) {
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
                        recompute = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Computer-controlled
                if (rising) {
                    // stepChance sweeps between 32 and 224, one step per tick. It is the chance
                    // out of 256 that a middle distance picks close over special.
                    stepChance++;
                    if (stepChance > 224) {
                        rising = false;
                    }
                } else {
                    stepChance--;
                    if (stepChance < 32) {
                        rising = true;
                    }
                }
                int roll1 = game.random(256);
                int roll2 = game.random(256);
                int roll3 = game.random(256);
                boolean special = false;
                boolean close = false;
                // special leads to state 1 and close to state 2 or 7 below. At the extremes
                // distance decides, and stepChance decides in between. A running push cancels
                // both. Within 2 px of the left edge special becomes close, and near the right
                // edge close becomes special.
                if (gap <= nearDistance) {
                    special = true;
                } else if (gap >= farDistance) {
                    close = true;
                } else if (game.random(256) < stepChance) {
                    close = true;
                } else {
                    special = true;
                }
                if (pushOffset != 0) {
                    close = false;
                    special = false;
                }
                if (special && sprite.screenX < 2) {
                    special = false;
                    close = true;
                }
                if (close && sprite.screenX > (stageWidth - 2) - halfWidth) {
                    special = true;
                    close = false;
                }
                // While pausing, close is forced until the gap drops under 20. Then pausing ends
                // and a new countdown of pauseMin plus randomInt(pauseRange) ticks starts. When
                // the countdown reaches 0, pausing is set again.
                if (pausing) {
                    if (gap < 20) {
                        pausing = false;
                        pauseTimer = pauseMin + game.random(pauseRange);
                    } else {
                        special = false;
                        close = true;
                    }
                } else {
                    pauseTimer--;
                    if (pauseTimer <= 0) {
                        pausing = true;
                    }
                }
                int bonus = 0;
                // bonus and specialChoice are this tick's kick and punch levels (1 to 3). They are
                // offered only inside approachDistance or closeDistance and on a passing roll. If
                // both are picked, counterChance decides, and a roll under it keeps the kick.
                if (gap < approachDistance && game.random(256) < blockChance) {
                    bonus = 1 + game.random(3);
                }
                int specialChoice = 0;
                if (gap < closeDistance && game.random(256) < moveChance) {
                    specialChoice = 1 + game.random(3);
                }
                if (bonus > 0 && specialChoice > 0) {
                    if (game.random(256) < counterChance) {
                        specialChoice = 0;
                    } else {
                        bonus = 0;
                    }
                }
                // idleTimer counts down every tick and is reloaded when the jumpChance roll in
                // idle passes. Walking states 1 and 2 return to idle once it goes negative.
                idleTimer--;
                int bonus2;
                switch (state) {
                    case 0:
                        bonus2 = attackChance;
                        if (opponent.state == 39) {
                            bonus2 += 30;
                        }
                        // Reactions call isInRange with -difficulty, so higher difficulty reacts
                        // from farther away. A block (21) also needs roll2 under dashChance.
                        if (isInRange(-difficulty, true) && roll2 < dashChance) {
                            setState(21);
                        } else if (isInRange(-difficulty, false) && roll1 < bonus2) {
                            setState(20);
                        } else if (!tryDirectionalAttack(bonus, specialChoice, gap)) {
                            // A roll1 under jumpChance makes the computer move: state 1 for
                            // special, or 7 or 2 for close (7 when roll3 is under
                            // retreatDistance). With neither, at clip end it goes to jump 23,
                            // crouch 16 or idle.
                            if (roll1 < jumpChance) {
                                if (special) {
                                    setState(1);
                                } else if (close) {
                                    if (roll3 < retreatDistance) {
                                        setState(7);
                                    } else {
                                        setState(2);
                                    }
                                } else if (!animating) {
                                    if (roll3 < retreatDistance) {
                                        setState(23);
                                    } else if (roll2 < guardDistance) {
                                        setState(16);
                                    } else {
                                        setState(0);
                                    }
                                }
                                idleTimer = idleMin + game.random(idleRange);
                            } else if (opponent.canTurn && gap < 60 && superMeter >= 256 && pauseEnabled && game.random(256) < specialChance) {
                                switch (characterType) {
                                    case 0:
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
                                        if (gap < 30) {
                                            setState(42);
                                        } else {
                                            setState(46);
                                        }
                                        break;
                                    case 4:
                                        if (roll3 >= 192 || !freeMove) {
                                            setState(49);
                                        } else {
                                            setState(54);
                                        }
                                        break;
                                    case 5:
                                        setState(47);
                                        break;
                                    case 6:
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
                                // Set after setState, which clears it. State 23 reads it at
                                // take-off end and goes to 44 for types 0 and 6.
                                specialArmed = true;
                            } else if (!animating) {
                                if (roll3 < retreatDistance) {
                                    setState(23);
                                } else if (roll2 < guardDistance) {
                                    setState(16);
                                } else {
                                    setState(0);
                                }
                            }
                        }
                        recompute = true;
                        break;
                    case 1:
                        direction = 1;
                        bonus2 = attackChance;
                        if (opponent.state == 39) {
                            bonus2 += 30;
                        }
                        if (isInRange(-difficulty, true) && roll2 < dashChance) {
                            setState(21);
                        } else if (isInRange(-difficulty, false) && roll1 < bonus2) {
                            setState(20);
                        } else if (idleTimer < 0) {
                            setState(0);
                        } else if (!animating) {
                            setState(1);
                        }
                        recompute = true;
                        break;
                    case 2:
                        direction = 2;
                        bonus2 = attackChance;
                        if (opponent.state == 39) {
                            bonus2 += 30;
                        }
                        if (isInRange(-difficulty, true) && roll2 < dashChance) {
                            setState(21);
                        } else if (isInRange(-difficulty, false) && roll1 < bonus2) {
                            setState(20);
                        } else if (idleTimer < 0) {
                            setState(0);
                        } else if (!animating) {
                            setState(2);
                        }
                        recompute = true;
                        break;
                    case 3:
                        crouching = true;
                        if (bonus > 0) {
                            jumpHeldLeft = true;
                        }
                        if (specialChoice > 0) {
                            jumpHeldRight = true;
                        }
                        if (!animating) {
                            if (jumpHeldLeft) {
                                setState(25);
                            } else if (jumpHeldRight) {
                                setState(26);
                            } else if (game.random(256) < 128) {
                                setState(26);
                            } else {
                                setState(25);
                            }
                        }
                        recompute = true;
                        break;
                    case 7:
                        recompute = true;
                        direction = 2;
                        crouching = true;
                        if (bonus > 0) {
                            jumpHeldLeft = true;
                        }
                        if (specialChoice > 0) {
                            jumpHeldRight = true;
                        }
                        if (!animating) {
                            if (jumpHeldLeft) {
                                setState(29);
                                break;
                            } else if (jumpHeldRight) {
                                setState(30);
                                break;
                            } else {
                                setState(8);
                                break;
                            }
                        }
                        break;
                    case 18:
                        attacking = true;
                        bonus2 = attackChance;
                        if (opponent.state == 39) {
                            bonus2 += 30;
                        }
                        if (isInRange(-difficulty, true) && roll2 < dashChance) {
                            setState(21);
                        } else if (isInRange(-difficulty, false) && roll1 < bonus2) {
                            setState(20);
                        } else if (bonus == 3) {
                            setState(39);
                        } else if (bonus == 1) {
                            setState(40);
                        } else if (specialChoice > 0) {
                            setState(41);
                        } else if (!animating) {
                            if (roll2 < guardDistance) {
                                setState(18);
                            } else {
                                setState(17);
                            }
                        }
                        recompute = true;
                        break;
                    case 20:
                        attacking = true;
                        if (!animating) {
                            bonus2 = attackChance;
                            if (opponent.state == 39) {
                                bonus2 += 30;
                            }
                            if (isInRange(-difficulty, false) && roll1 < bonus2) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }
                        recompute = true;
                        break;
                    case 21:
                        if (!animating) {
                            if (isInRange(-difficulty, true) && roll2 < dashChance) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }
                        recompute = true;
                        break;
                    case 23:
                        if (!animating) {
                            if (specialArmed && (characterType == 0 || characterType == 6)) {
                                setState(44);
                            } else if (close) {
                                setState(7);
                            } else {
                                setState(3);
                            }
                        }
                        recompute = true;
                        break;
                    default:
                        break;
                }
            }
            // recompute marks states already handled by the input switch. States it does not
            // cover, such as jumps in flight, hit reactions, attacks, specials and dizzy, are
            // driven here by the clip's frame.
            if (!recompute) {
                switch (state) {
                    case 4:
                        // Early jump frames count as crouching (below 8 here, up to 6 in state 8).
                        // That changes which attacks connect and which reaction a hit gives. A
                        // change of the flag also triggers the overlap push.
                        if (sprite.frameIndex < 8) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    case 8:
                        direction = 2;
                        if (sprite.frameIndex <= 6) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    case 9:
                        if (sprite.frameIndex < 8) {
                            direction = 1;
                        }
                        // Effects tied to a frame fire only on its frameTicks == 1 tick, so they
                        // play once.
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
                        // At 0 health the pose is pinned to frame 9, with frameTicks set back to
                        // 40 every tick.
                        if (health == 0 && sprite.frameIndex >= 9) {
                            sprite.frameIndex = 9;
                            sprite.frameTicks = 40;
                        }
                        if (!animating) {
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
                        if (sprite.frameIndex == 7) {
                            game.spawnEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                        }
                        if (health == 0 && sprite.frameIndex >= 9) {
                            sprite.frameIndex = 9;
                            sprite.frameTicks = 40;
                            // Forcing animating keeps a knocked-out fighter from moving on to 17.
                            animating = true;
                        }
                        if (!animating) {
                            setState(17);
                        }
                        canTurn = false;
                        break;
                    case 12:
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
                            animating = true;
                        }
                        if (!animating) {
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
                        if (!animating) {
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
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 16:
                        if (!animating) {
                            setState(18);
                        }
                        break;
                    case 17:
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 22:
                        if (sprite.frameIndex == 1) {
                            // On frame 1 of dizzy, the facing flips every 8 ticks: tickCount & 15
                            // of 0..7 faces right and 8..15 faces left.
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
                        if (!animating) {
                            setState(0);
                            game.dizzyShown = false;
                        }
                        break;
                    case 25:
                        checkHit(7, 9, 40, 13, 4, -12);
                        if (sprite.frameIndex < 10) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    case 26:
                        checkHit(7, 9, 33, 13, 0, -12);
                        if (sprite.frameIndex < 10) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    case 29:
                        direction = 2;
                        checkHit(4, 8, 40, 13, 4, -12);
                        if (sprite.frameIndex < 8) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    case 30:
                        direction = 2;
                        checkHit(4, 8, 33, 13, 0, -12);
                        if (sprite.frameIndex < 8) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(19);
                        }
                        break;
                    // Moves that skip checkHit when the opponent crouches or is attacking cannot
                    // hit it in that case.
                    case 31:
                        stepAside(0, 0, 1);
                        if (!opponent.attacking) {
                            checkHit(3, 5, 38, 13, -3, -10);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 32:
                        stepAside(-7, 0, 1);
                        if (!opponent.crouching) {
                            checkHit(3, 5, 39, 14, 3, -5);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 33:
                        stepAside(-7, 0, 1);
                        if (!opponent.attacking) {
                            checkHit(3, 3, 32, 11, -3, -10);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 34:
                        if (!opponent.crouching) {
                            checkHit(2, 2, 26, 14, -2, -7);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 35:
                        stepAside(0, 0, 0);
                        if (!opponent.attacking && !opponent.crouching) {
                            checkHit(4, 4, 36, 11, -2, -7);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 36:
                        stepAside(3, 0, 0);
                        if (!opponent.crouching) {
                            checkHit(3, 3, 30, 11, 0, -8);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 37:
                        stepAside(0, 1, 0);
                        if (!opponent.attacking && !opponent.crouching) {
                            checkHit(1, 3, 32, 13, 0, -3);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 38:
                        if (!opponent.attacking && !opponent.crouching) {
                            checkHit(2, 2, 23, 11, -3, -11);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 39:
                        attacking = true;
                        if (!opponent.crouching) {
                            checkHit(3, 3, 37, 12, -2, 32);
                        }
                        if (!animating) {
                            setState(17);
                        }
                        break;
                    case 40:
                        stepAside(-11, 0, 2);
                        attacking = true;
                        if (!opponent.crouching) {
                            checkHit(2, 3, 42, 13, -4, 32);
                        }
                        if (!animating) {
                            setState(17);
                        }
                        break;
                    case 41:
                        stepAside(-11, 5, 2);
                        attacking = true;
                        if (!opponent.crouching) {
                            checkHit(3, 4, 32, 14, 2, 7);
                        }
                        if (!animating) {
                            setState(17);
                        }
                        break;
                    case 42:
                        // Moves only on even ticks from frame 3, which is half the walking rate.
                        // States 48 and 52 do the same.
                        if (sprite.frameIndex >= 3 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(3, 5, 36, 11, 4, -12);
                        if (sprite.frameIndex >= 3 && sprite.frameIndex <= 9) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 43:
                        if (sprite.frameIndex >= 1) {
                            direction = 2;
                        }
                        if (!opponent.crouching) {
                            checkHit(4, 7, 40, 11, 4, -12);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 44:
                        direction = 2;
                        checkHit(2, 7, 45, 11, 4, -12);
                        if (sprite.frameIndex <= 7) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 45:
                        direction = 2;
                        if (!opponent.crouching) {
                            checkHit(1, 7, 30, 11, 4, 21);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 46:
                        direction = 2;
                        checkHit(2, 24, 36, 11, 5, -12);
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 47:
                        direction = 2;
                        if (!opponent.crouching) {
                            checkHit(2, 7, 34, 11, 0, 22);
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 48:
                        if (sprite.frameIndex >= 2 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(2, 5, 36, 11, 4, -12);
                        if (sprite.frameIndex >= 3 && sprite.frameIndex <= 7) {
                            crouching = true;
                        }
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 49:
                        if (sprite.frameIndex > 1 && sprite.frameIndex < 12) {
                            crouching = true;
                        }
                        checkHit(3, 11, 32, 11, 5, -12);
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 50:
                        if (sprite.frameIndex < 18) {
                            crouching = true;
                        }
                        // State 50 can only connect on frame 18. The wide window and checkHit's
                        // state-50 rule make distance and facing irrelevant there.
                        if (sprite.frameIndex == 18) {
                            game.shakeTimer = 4;
                            if (!opponent.crouching) {
                                checkHit(0, 50, 2232, 12, 0, 22);
                            }
                        }
                        if (!animating) {
                            setState(17);
                        }
                        break;
                    case 52:
                        if (sprite.frameIndex >= 1 && (tickCount & 1) == 0) {
                            direction = 2;
                        }
                        checkHit(3, 5, 39, 11, 4, -12);
                        if (!animating) {
                            setState(0);
                        }
                        break;
                    case 54:
                        // Part 0's visibility works as a one-shot latch. The 3 extra ticks and the
                        // effect on frame 3 happen only the first time, since part 0 is hidden
                        // right after.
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
                        game.placeEffectTrio(1, sprite.screenX + 2, sprite.screenY + 18);
                        if (sprite.isPartVisible(0)) {
                            game.placeEffectTrio(0, sprite.screenX + 2, sprite.screenY);
                        } else {
                            game.placeEffectTrio(2, sprite.screenX + 6, sprite.screenY + 28);
                        }
                        // Ending 54 hides part 10 and turns freeMove off. A player gets it back
                        // through 55 after 100 idle ticks; otherwise only applyStance, run on a
                        // landed hit, restores it.
                        if (!animating) {
                            sprite.setPartVisible(10, false);
                            freeMove = false;
                            setState(0);
                        }
                        break;
                    case 55:
                        freeMove = true;
                        // Releases the opponent that was marked finished when 54 began.
                        opponent.finished = false;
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
                        if (!animating) {
                            sprite.setPartVisible(2, true);
                            setState(0);
                        }
                        break;
                    default:
                        if (!animating) {
                            setState(0);
                        }
                        break;
                }
            }
            if (direction > 0) {
                if (direction == 1) {
                    if (!sprite.mirrorX) {
                        flipToLeft = true;
                    } else {
                        flipToRight = true;
                    }
                } else if (sprite.mirrorX) {
                    flipToLeft = true;
                } else {
                    flipToRight = true;
                }
            }
        } else if (state == 22) {
            // A dizzy fighter that is finished keeps its clock running. At the end, state and clip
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
            if (!animating) {
                canTurn = true;
                state = 0;
                sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
                game.dizzyShown = false;
            }
        } else if ((state == 9 || state == 11) && health == 0) {
            // A knocked-out fighter keeps playing the knockdown effects and stays pinned on the
            // last pose frame.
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
            if (sprite.frameIndex >= 4) {
                sprite.frameIndex = 4;
                sprite.frameTicks = 40;
            }
        } else if (!animating) {
            // Any other finished fighter returns to idle at clip end. A take-off (3 or 7) goes to
            // 4 instead, so it still lands.
            canTurn = true;
            if (state == 3 || state == 7) {
                state = 4;
                sprite.playAnimation("JUpB", true, sprite.mirrorX, false, true, false);
            } else {
                state = 0;
                sprite.playAnimation("Idle", true, sprite.mirrorX, false, true, false);
            }
        }
        // Keep both fighters inside the arena edges
        if (crouching == opponent.crouching) {
            // Applied only when both fighters have the same crouching flag, and only the fighter
            // with the larger screenX is moved: to 18 at the left wall, or to limit1 at the right.
            // With stageWidth 240 and halfWidth 25, limit1 is 197 and limit2 is 205.
            if (sprite.screenX < opponent.sprite.screenX) {
                if (opponent.sprite.screenX < 18 && sprite.screenX < 10) {
                    opponent.sprite.screenX = 18;
                    opponent.sprite.posX = 18;
                }
                int limit1 = (stageWidth - 18) - halfWidth;
                int limit2 = (stageWidth - 10) - halfWidth;
                if (opponent.sprite.screenX > limit1 && opponent.canTurn && sprite.screenX > limit2) {
                    opponent.sprite.screenX = limit1;
                    opponent.sprite.posX = limit1;
                    opponent.sprite.mirrorX = true;
                }
            } else {
                if (opponent.sprite.screenX < 10 && sprite.screenX < 18) {
                    sprite.screenX = 18;
                    sprite.posX = 18;
                }
                int limit1 = (stageWidth - 18) - halfWidth;
                int limit2 = (stageWidth - 10) - halfWidth;
                if (opponent.sprite.screenX > limit2 && canTurn && sprite.screenX > limit1) {
                    sprite.screenX = limit1;
                    sprite.posX = limit1;
                    sprite.mirrorX = false;
                }
            }
        }
        // Push the fighters apart when the crouching flag changed this tick
        if (crouching != wasCrouching) {
            // When this fighter's crouching changed this tick and the two are under 29 px apart,
            // it steps out to 29 px. At dx 20 it moves 9 px. If that would pass -14 on the left or
            // stageWidth - halfWidth + 13 on the right, it moves 29 px the opposite way instead.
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
                        return;
                    }
                    sprite.screenX += 29;
                    sprite.posX += 29;
                    return;
                }
                if (sprite.screenX + gap2 < ((stageWidth - halfWidth) + 13)) {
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
