/*
 * Moves the player sideways between two walls and through a jump-and-descend cycle over board
 * platforms, keeping all state in static fields. initLevel reads per-player tuning from Assets
 * tables and builds the animations. It must run after layoutMode is set and before resetRound,
 * which uses bodyWidth and labelHeight. A state number drives the cycle: 0 and 1 on a platform, 4
 * to 6 rising under updateBounce, and 7 descending under updateLanding until the player snaps onto
 * a platform. States 2 and 3 come from edge and screen-position checks, and playAnimation,
 * currentFrame and render choose sprites from the same state.
 */
package unnamed;

public final class PlayerController {

    /**
     * Set when beginJump launches a jump and cleared by updateLanding on the next landing, so each
     * jump adds at most one to landings.
     */
    private static boolean active = false;
    /**
     * Counts landings that followed a beginJump; only updateLanding increments it.
     */
    private static int landings = 0;
    /**
     * Must be set before initLevel: 0 selects columns 0 to 3 of table 73, 1 selects columns 4 to
     * 7, and any other value selects columns 8 to 11.
     */
    public static int layoutMode;
    /**
     * In resolveX, 1 moves left and 2 moves right; any other value, including the initial 0,
     * leaves trackX unchanged.
     */
    private static int facing;
    private static int state;
    /**
     * Sprite x position. The visible body spans trackX + leftMargin to trackX + leftMargin +
     * bodyWidth, and every wall and platform test uses that span.
     */
    private static int trackX;
    private static int leftMargin;
    /**
     * Top of the player in screen pixels. It decreases while rising in updateBounce and increases
     * while descending in updateLanding and when updateProgress scrolls.
     */
    public static int posY;
    private static int bodyWidth;
    /**
     * Height of the main sprite set, used as the player's height in the landing and screen-bottom
     * tests.
     */
    public static int labelHeight;
    private static int decel;
    private static int airAccel;
    private static int speed;
    /**
     * Right wall, at screenWidth minus the board image width; it mirrors trackLeft, and initLevel
     * sets both.
     */
    private static int trackRight;
    private static int trackLeft;
    private static int maxSpeed;
    private static int brakeRate;
    private static int friction;
    private static int cruiseRate;
    private static int brakeThreshold;
    /**
     * Per-update reduction step for upward velocity in updateBounce. It must be above zero,
     * because updateBounce also uses it as a modulo divisor.
     */
    private static int stepSize;
    private static int maxDrop;
    private static int softDrop;
    private static int rise;
    private static int riseMax;
    private static int softRise;
    /**
     * Vertical speed magnitude: it moves posY up in states 4 to 6 and down in state 7.
     */
    public static int velocity;
    /**
     * Launch velocity recorded by beginJump. The descent speed in updateLanding ramps up to it and
     * never goes above it.
     */
    private static int bounceTarget;
    private static int jumpLimit;
    private static int speedCap;
    private static int heavyMin;
    private static int heavyLimit;
    private static int edgeMargin;
    private static int fontId;
    private static int fontIdAlt;
    private static int speedScale;
    private static Animation idleAnim;
    private static Animation leftAnim;
    private static Animation rightAnim;
    private static Animation jumpLeftAnim;
    private static Animation jumpRightAnim;
    private static Animation fallAnim;
    private static Animation crashAnim;
    private static Animation turnLeftAnim;
    private static Animation turnRightAnim;
    private static Animation flyAnim;
    /**
     * wobbling marks a weak unrequested jump (state 4) and hardLanding a jump at or above
     * heavyLimit; landing clears both. jumping marks a state 6 jump and stays set until
     * resetRound, a ground setDirection or the next weak beginJump.
     */
    private static boolean wobbling;
    private static boolean hardLanding;
    private static boolean jumping = false;

    /**
     * Halves the step and the rise, so upward velocity is trimmed in smaller steps and the descent
     * speeds up more slowly than after applyFullBounce.
     */
    public static final void applySoftBounce() {
        stepSize = PlayerController.softDrop;
        rise = PlayerController.softRise;
    }

    public static final void applyFullBounce() {
        stepSize = PlayerController.maxDrop;
        rise = PlayerController.riseMax;
    }

    /**
     * Reads this level's tuning for the current layoutMode and GameController.playerType, then
     * builds the animations. GameBoard and the screen size must be ready first, because the walls
     * come from them.
     */
    public static final void initLevel() {
        // layoutMode 1 picks column 4 for the main sprite set and column 5 for the alternate set.
        // Mode 0 picks 0 and 1, and any other mode picks 8 and 9.
        PlayerController.fontId = Assets.readValue(
                        73,
                        0,
                        PlayerController.layoutMode == 0 ? 0
                                : (PlayerController.layoutMode == 1 ? 4 : 8));
        PlayerController.fontIdAlt = Assets.readValue(
                        73,
                        0,
                        PlayerController.layoutMode == 0 ? 1
                                : (PlayerController.layoutMode == 1 ? 5 : 9));
        PlayerController.leftMargin = PlayerController.getLeftMargin();
        PlayerController.maxSpeed = Assets.readValue(
                        71,
                        GameController.playerType,
                        3);
        PlayerController.trackLeft = GameBoard.getImageWidth();
        PlayerController.trackRight = GameController.screenWidth
                - GameBoard.getImageWidth();
        PlayerController.bodyWidth = PlayerController.getBodyWidth();
        PlayerController.labelHeight = GameEngine.getItemHeight(PlayerController.fontId);
        PlayerController.decel = Assets.readValue(
                        71,
                        GameController.playerType,
                        0);
        PlayerController.brakeRate = Assets.readValue(
                        71,
                        GameController.playerType,
                        4);
        PlayerController.cruiseRate = Assets.readValue(
                        71,
                        GameController.playerType,
                        5);
        PlayerController.brakeThreshold = Assets.readValue(
                        71,
                        GameController.playerType,
                        6);
        PlayerController.maxDrop = Assets.readValue(
                        71,
                        GameController.playerType,
                        7);
        PlayerController.riseMax = Assets.readValue(
                        71,
                        GameController.playerType,
                        8);
        // Both soft values are half of maxDrop, rounded down, e.g. 9 gives 4. applyFullBounce must
        // come after the maxDrop and riseMax reads, because it copies those values.
        PlayerController.softDrop = PlayerController.maxDrop >> 1;
        PlayerController.softRise = PlayerController.maxDrop >> 1;
        PlayerController.applyFullBounce();
        PlayerController.jumpLimit =
                Assets.readValue(
                        71,
                        GameController.playerType,
                        9);
        PlayerController.speedCap =
                Assets.readValue(
                        71,
                        GameController.playerType,
                        10);
        PlayerController.airAccel = Assets.readValue(
                        71,
                        GameController.playerType,
                        1);
        PlayerController.heavyMin = Assets.readValue(
                        80,
                        GameController.playerType,
                        6);
        PlayerController.heavyLimit = Assets.readValue(
                        80,
                        GameController.playerType,
                        5);
        PlayerController.edgeMargin = Assets.readValue(
                        80,
                        GameController.playerType,
                        7);
        PlayerController.friction = Assets.readValue(
                        71,
                        GameController.playerType,
                        11);
        PlayerController.speedScale = Assets.readValue(
                        71,
                        GameController.playerType,
                        12);
        // Each animation takes two consecutive table 77 entries and one table 76 entry. The two
        // move animations share entry 1, the two turn animations share entry 6, and only flyAnim
        // uses the alternate sprite set.
        PlayerController.idleAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 0), Assets.readValue(77, 1), Assets.readValue(76, 3));
        PlayerController.rightAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 4), Assets.readValue(77, 5), Assets.readValue(76, 1));
        PlayerController.leftAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 2), Assets.readValue(77, 3), Assets.readValue(76, 1));
        PlayerController.jumpLeftAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 6), Assets.readValue(77, 7), Assets.readValue(76, 0));
        PlayerController.jumpRightAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 8), Assets.readValue(77, 9), Assets.readValue(76, 0));
        PlayerController.fallAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 10), Assets.readValue(77, 11), Assets.readValue(76, 4));
        PlayerController.crashAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 12), Assets.readValue(77, 13), Assets.readValue(76, 5));
        PlayerController.turnLeftAnim = new Animation(PlayerController.fontId, Assets
                        .readValue(77, 14), Assets.readValue(77, 15), Assets.readValue(76, 6));
        PlayerController.turnRightAnim =
                new Animation(PlayerController.fontId, Assets.readValue(77, 16), Assets
                        .readValue(77, 17), Assets.readValue(76, 6));
        PlayerController.flyAnim = new Animation(PlayerController.fontIdAlt, Assets
                        .readValue(77, 18), Assets.readValue(77, 19), Assets.readValue(76, 7));
    }

    /**
     * Reads column 3, 7 or 11 of table 73 for layoutMode 0, 1 or any other value; getLeftMargin
     * reads columns 2, 6 and 10 the same way.
     */
    public static final int getBodyWidth() {
        switch (PlayerController.layoutMode) {
        case 0:
            return Assets.readValue(73, 0, 3);
        case 1:
            return Assets.readValue(73, 0, 7);
        default:
            return Assets.readValue(73, 0, 11);
        }
    }

    /**
     * Recomputes from the current fontId the value that initLevel caches in labelHeight.
     */
    public static final int getLabelHeight() {
        return GameEngine.getItemHeight(PlayerController.fontId);
    }

    public static final int getLeftMargin() {
        switch (PlayerController.layoutMode) {
        case 0:
            return Assets.readValue(73, 0, 2);
        case 1:
            return Assets.readValue(73, 0, 6);
        default:
            return Assets.readValue(73, 0, 10);
        }
    }

    /**
     * Needs initLevel to have run. Shift binds looser than minus, so trackX becomes (screenWidth -
     * bodyWidth) / 2, e.g. 240 and 40 give 100.
     */
    public static final void resetRound() {
        PlayerController.jumping = false;
        PlayerController.speed = PlayerController.velocity =
                PlayerController.state = 0;
        PlayerController.hardLanding = PlayerController.wobbling = false;
        PlayerController.trackX = GameController.screenWidth
                - PlayerController.bodyWidth >> 1;
        // Places the player's bottom edge on top of an item at the bottom of the screen; the
        // item's height comes from table 75 for the player type.
        PlayerController.posY =
                GameController.screenHeight - PlayerController.labelHeight
                        - GameEngine
                                .getItemHeight(Assets.readValue(75,
                                        GameController.playerType, 0));
    }

    /**
     * Enters state 7, the descent that updateLanding drives.
     */
    public static final void setStateSettled(int value) {
        PlayerController.state = 7;
    }

    public static final void setDirection(int dir) {
        // Reversing direction at more than speedCap, e.g. speed 9 with a cap of 4, drops speed to
        // 4 before accelerating the other way.
        if (PlayerController.facing != dir
                && PlayerController.speed > PlayerController.speedCap) {
            PlayerController.speed = PlayerController.speedCap;
        }
        PlayerController.facing = dir;
        // On a platform (neither rising nor descending), a direction press means walking: state
        // becomes 1 and the heavy-jump flag is cleared.
        if (!PlayerController.isInAir()
                && !PlayerController.isSettled()) {
            PlayerController.state = 1;
            PlayerController.jumping = false;
        }
        // Ground acceleration comes from decel; airborne or descending acceleration comes from
        // airAccel.
        int accel = !PlayerController.isInAir()
                && !PlayerController.isSettled() ? PlayerController.decel
                : PlayerController.airAccel;
        // Example: speed 5, accel 2 and maxSpeed 6 give 7, which is not below 6, so speed becomes
        // 6, or 7 while Sound.flashOn is set.
        PlayerController.speed = PlayerController.speed + accel < PlayerController.maxSpeed ? PlayerController.speed
                + accel
                : (Sound.flashOn ? PlayerController.maxSpeed + 1
                        : PlayerController.maxSpeed);
        PlayerController.trackX = resolveX(PlayerController.facing);
        // Walking off the current platform starts the descent.
        if (!PlayerController.isInAir()
                && !PlayerController.isSettled()
                && !overlapsPlatform(GameController.progressStage)) PlayerController.state = 7;
    }

    /**
     * When idle, if the player's body hangs over the left or right edge of the
     * platform below, switch to the edge state facing that side.
     */
    private static final void checkPlatformEdge() {
        // Runs only for an idle player, and uses the platform found from posY rather than the
        // progressStage one.
        if (PlayerController.state == 0) {
            final Tile platform = GameBoard
                    .findTileByValue(GameBoard
                            .findLowestVisible(PlayerController.posY));
            // Right overhang: with platform x 40, width 60 and edgeMargin 8, the edge state starts
            // once the body's left edge passes 92.
            if (PlayerController.trackX + PlayerController.leftMargin >
                platform.getX() + platform.getWidth()
                    - PlayerController.edgeMargin) {
                PlayerController.facing = 2;
                PlayerController.state = 2;
            } else if (PlayerController.trackX + PlayerController.leftMargin <
                       platform.getX() - PlayerController.bodyWidth
                       + PlayerController.edgeMargin) {
                // Left overhang: the test means the body's right edge is below platform x +
                // edgeMargin, e.g. below 48 for the platform above.
                PlayerController.facing = 1;
                PlayerController.state = 2;
            }
        }
    }

    public static final int getPosY() {
        return PlayerController.posY;
    }

    public static final int getTrackX() {
        return PlayerController.trackX;
    }

    /**
     * Called from resolveX after a wall hit. It subtracts decel from the speed field itself and
     * returns 0 if nothing is left. Otherwise it returns the remainder minus friction/100 when
     * decayed*friction/100 is positive, and minus 1 when it is not; e.g. decayed 8 with friction
     * 250 gives 6. The caller stores the result back in speed.
     */
    private static final int decaySpeed() {
        final int decayed = PlayerController.speed -= PlayerController.decel;
        final int reduction =
                (decayed * PlayerController.friction) / 100 > 0 ? decayed
                        - (PlayerController.friction / 100)
                        : decayed - 1;
        return decayed <= 0 ? 0 : reduction;
    }

    /**
     * Returns the new trackX for one step of speed in direction dir. A step that crosses a wall is
     * reflected back by the overshoot, the speed is decayed and facing flips.
     */
    private static final int resolveX(final int dir) {
        int wrapped;
        if (dir == 1) {
            // Example: trackLeft 10, leftMargin 4, trackX 8 and speed 5 put the body at 7, 3 past
            // the wall. trackX becomes 10 + 3 - 4 = 9, so the body sits at 13.
            if ((PlayerController.trackX - PlayerController.speed)
                    + PlayerController.leftMargin <= PlayerController.trackLeft) {
                wrapped =
                        PlayerController.trackLeft -
                            ((PlayerController.trackX - PlayerController.speed)
                        + PlayerController.leftMargin);
                PlayerController.speed = decaySpeed();
                PlayerController.facing = 2;
                return PlayerController.trackLeft + wrapped
                        - PlayerController.leftMargin;
            }
            return PlayerController.trackX - PlayerController.speed;
        } else if (dir == 2) {
            // The right test compares the body's right edge after the step with trackRight, and
            // the overshoot is taken off that limit in the same way.
            if ((PlayerController.trackX + PlayerController.speed) >= PlayerController.trackRight
                    - PlayerController.bodyWidth
                    - PlayerController.leftMargin) {
                wrapped =
                        (PlayerController.trackX + PlayerController.speed) -
                        (PlayerController.trackRight -
                                PlayerController.bodyWidth
                                - PlayerController.leftMargin);
                PlayerController.speed = decaySpeed();
                PlayerController.facing = 1;
                return PlayerController.trackRight
                        - PlayerController.bodyWidth
                        - PlayerController.leftMargin - wrapped;
            }
            return PlayerController.trackX + PlayerController.speed;
        } else {
            return PlayerController.trackX;
        }
    }

    /**
     * Returns true if the player's horizontal span overlaps the platform at the
     * given board index; always false once the round has finished.
     */
    private static final boolean overlapsPlatform(final int index) {
        if (GameController.finishedFlag) {
            return false;
        }
        final Tile platform = GameBoard.findTileByValue(index);
        // Touching the platform's left edge counts as overlapping, but touching its right edge
        // does not; e.g. platform x 40 with width 60 accepts body left edges from 40 - bodyWidth
        // through 99.
        return PlayerController.trackX + PlayerController.leftMargin
                + PlayerController.bodyWidth >= platform.getX()
            && PlayerController.trackX + PlayerController.leftMargin < platform
                        .getX()
                    + platform.getWidth();
    }

    /**
     * States 4, 5 and 6 are the rising states that beginJump sets.
     */
    public static final boolean isInAir() {
        return (PlayerController.state == 6 || PlayerController.state == 4 || PlayerController.state == 5) ? true
                : false;
    }

    /**
     * State 7 is the descent that updateLanding drives.
     */
    public static final boolean isSettled() {
        return PlayerController.state == 7 ? true : false;
    }

    /**
     * Speeds above brakeThreshold slow by brakeRate per update; all others slow by cruiseRate.
     */
    private static final int currentDecel() {
        if (PlayerController.speed > PlayerController.brakeThreshold) {
            return PlayerController.brakeRate;
        } else {
            return PlayerController.cruiseRate;
        }
    }

    /**
     * Applies slowdown and moves one step. On a platform, it starts the descent when off the
     * platform, or goes idle and checks edges once stopped.
     */
    public static final void updateMovement() {
        // Both currentDecel calls see the same speed, so they return the same rate; e.g. speed 3
        // with rate 4 goes to 0 rather than -1.
        final int decayed = PlayerController.speed
                - PlayerController.currentDecel();
        if (decayed > 0) {
            PlayerController.speed -= PlayerController.currentDecel();
        } else {
            PlayerController.speed = 0;
        }
        PlayerController.trackX = resolveX(PlayerController.facing);
        // Rising and descending players keep their state; only platform states change here.
        if (!PlayerController.isInAir()
                && !PlayerController.isSettled()) {
            if (!overlapsPlatform(GameController.progressStage)) PlayerController.state = 7;
            if (PlayerController.speed == 0) {
                PlayerController.state = 0;
                checkPlatformEdge();
            }
        }
    }

    /**
     * Carries a grounded player along with the current platform, then clamps the body between the
     * walls.
     */
    public static final void adjustTrack() {
        int shift;
        if (GameController.warningActive
                || PlayerController.isInAir()
                || PlayerController.isSettled()) {
            return;
        }
        final Tile platform = GameBoard.findTileByValue(GameController.progressStage);
        if (platform.isHidden()
                || platform.isCollected()) {
            return;
        } else {
            // The product is fixed point with 10 fraction bits. E.g. tile speed 3 and
            // platformSpeed 512 give 1536, and 1536 >> 10 moves trackX by 1; negative products
            // round toward minus infinity.
            shift =
                    platform.getSpeed()
                        * GameController.platformSpeed;
            PlayerController.trackX += shift >> 10;
            if (PlayerController.trackX + PlayerController.leftMargin <= PlayerController.trackLeft) {
                PlayerController.trackX =
                        PlayerController.trackLeft
                                - PlayerController.leftMargin;
            }
            // Clamps so the body's right edge sits at trackRight, e.g. trackRight 220, bodyWidth
            // 30 and leftMargin 4 give trackX 186.
            if (PlayerController.trackX + PlayerController.leftMargin >= PlayerController.trackRight
                            - PlayerController.bodyWidth) {
                PlayerController.trackX =
                        PlayerController.trackRight
                                - PlayerController.leftMargin
                                - PlayerController.bodyWidth;
            }
        }
    }

    /**
     * For a grounded player on a visible, uncollected platform, stamps the platform at first
     * contact and starts the descent once that platform reports finished.
     */
    public static final void attemptGrab() {
        if (PlayerController.isInAir()
                || PlayerController.isSettled()) {
            return;
        }
        final Tile platform = GameBoard.findTileByValue(GameController.progressStage);
        if (platform.isHidden()
                || platform.isCollected()) {
            return;
        } else {
            // Only the first contact records the time and the player's lower edge (posY plus the
            // main sprite height), so later calls keep the original values.
            if (!platform.isTouched()) {
                platform.setTouched(true);
                platform.setTouchTime(System.currentTimeMillis());
                platform.setTouchY(PlayerController.posY + GameEngine.getItemHeight(fontId));
            }
            if (platform.isTouched()
                    && platform.isFinished()) {
                PlayerController.state = 7;
            }
        }
    }

    public static final void beginJump() {
        int power;
        if (PlayerController.isInAir() || PlayerController.isSettled()) {
            return;
        } else {
            if (Prefs.mode == 0) GameController.canInput = false;
            // Launch power is speed * speedScale / 10 with integer division, e.g. speed 8 and
            // speedScale 15 give 12.
            power =
                    (PlayerController.speed * PlayerController.speedScale) / 10;
            // Jumps stronger than jumpLimit launch with that power: state 6 with the jumping flag
            // from heavyMin upward, and state 5 below heavyMin.
            if (power > PlayerController.jumpLimit) {
                if (PlayerController.speed >= PlayerController.heavyMin) {
                    PlayerController.state = 6;
                    PlayerController.jumping = true;
                    if (PlayerController.speed >= PlayerController.heavyLimit) {
                        PlayerController.hardLanding = true;
                    }
                    PlayerController.velocity = power;
                } else {
                    PlayerController.state = 5;
                    PlayerController.velocity = power;
                    PlayerController.jumping = false;
                }
            } else {

                // Weaker jumps use up a pending jump request to get state 5, and otherwise take
                // state 4 with wobbling. They launch at jumpLimit, or at scaleTime of it when
                // standing still with no combo.
                if (GameController.jumpRequested) {
                    PlayerController.state = 5;
                    GameController.jumpRequested = false;
                } else {
                    PlayerController.state = 4;
                    PlayerController.wobbling = true;
                }
                if (GameController.comboCount == 0
                        && PlayerController.speed == 0) {
                    PlayerController.velocity =
                            GameController.scaleTime(
                                    PlayerController.jumpLimit,
                                    120);
                } else {
                    PlayerController.velocity = PlayerController.jumpLimit;
                }
                PlayerController.jumping = false;
            }
            // The descent in updateLanding later ramps up to this same velocity, and active lets
            // the next landing be counted.
            PlayerController.bounceTarget = PlayerController.velocity;
            PlayerController.active = true;
        }
    }

    /**
     * While rising, trims velocity each update and moves posY up by what remains. On the update
     * after velocity reaches 0, the player enters state 7 to descend.
     */
    public static final void updateBounce() {
        if (PlayerController.isInAir()) {
            if (PlayerController.velocity > 0) {
                if (PlayerController.hardLanding) {
                    if (Sound.flashCount > 0 && Sound.flashOn) {
                        Particles.spawnAt(PlayerController.trackX
                                + PlayerController.leftMargin
                                + (PlayerController.bodyWidth >> 1),
                                PlayerController.posY);
                    }
                }

                // Velocity first drops to the next lower multiple of stepSize, then by whole
                // steps, then to 0; e.g. 23 with a step of 9 goes 18, 9, 0.
                if (PlayerController.velocity > PlayerController.stepSize) {
                    if ((PlayerController.velocity % PlayerController.stepSize) != 0) {
                        PlayerController.velocity -=
                                (PlayerController.velocity % PlayerController.stepSize);
                    } else {
                        PlayerController.velocity -=
                                PlayerController.stepSize;
                    }
                } else {
                    PlayerController.velocity = 0;
                }
                PlayerController.posY -= PlayerController.velocity;
            } else {
                // The descent starts from rest, so updateLanding ramps velocity up from 0 by rise.
                PlayerController.velocity = PlayerController.state = 0;
                PlayerController.state = 7;
            }
        }
    }

   /**
     * Moves the player down in the settled state, accelerating towards the bounce target,
     * and snaps onto the current platform when reaching it while overlapping an unfinished one.
     */
    public static final void updateLanding() {
        Tile platform;
        int row, floorY;
        // Only update while in the settled state
        if (!PlayerController.isSettled()) {
            return;
        } else {
            // On a hard landing, emit particles when flashing is on
            if (PlayerController.hardLanding) {
                if (Sound.flashCount > 0 && Sound.flashOn) {
                    Particles.spawnAt(PlayerController.trackX
                            + PlayerController.leftMargin
                            + (PlayerController.bodyWidth >> 1),
                            PlayerController.posY
                                    + PlayerController.labelHeight);
                }
            }
            // Clamp progressStage to non-negative
            if (GameController.progressStage < 0) {
                GameController.progressStage = 0;
            }
            // Increase velocity gradually until it reaches bounceTarget
            if (PlayerController.velocity < PlayerController.bounceTarget) {
                // With rise 9 and bounceTarget 20, velocity goes 9, 18, 20 and then stays at 20.
                if ((PlayerController.velocity + PlayerController.rise) <= PlayerController.bounceTarget) {
                    PlayerController.velocity += PlayerController.rise;
                } else {
                    PlayerController.velocity = PlayerController.bounceTarget;
                }
            }
            // Look up the platform for the current stage and its row
            platform = GameBoard.findTileByValue(GameController.progressStage);
            row = 0;
            if (platform != null) {
                row = platform.getRow();
            }
            // Compute the target floor level adjusted by the stack count
            floorY = GameBoard.getOriginX()
                    - (row * (GameBoard.getSlotWidth()
                    + GameBoard.getSlotSpacing()));
            // A finished platform cannot be landed on
            boolean landable = platform == null || !platform.isFinished();
            // When the next steps would pass the floor level, either snap onto the platform or keep falling
            if (((PlayerController.posY + (PlayerController.velocity << 1)) + PlayerController.labelHeight) > floorY
                    && platform != null) {
                // Finished platform or not hovering over it: keep falling
                if (!landable
                        || (PlayerController.trackX
                                + PlayerController.leftMargin
                                + PlayerController.bodyWidth) < platform
                                .getX()
                        || (PlayerController.trackX
                                + PlayerController.leftMargin) >= platform
                                .getX()
                                + platform.getWidth()
                        || GameController.finishedFlag) {
                    PlayerController.posY += PlayerController.velocity;
                    return;
                } else {
                    // Snap player to top of the platform with appropriate depth offset
                    Sound.stopFor(row);
                    // Snapping puts the bottom edge exactly on floorY, e.g. posY becomes 132 - 20
                    // = 112.
                    PlayerController.posY = floorY
                            - PlayerController.labelHeight;
                    PlayerController.velocity = 0;
                    // Determine if the player is still moving or can remain idle
                    if (PlayerController.speed == 0) {
                        PlayerController.state = 0;
                    } else {
                        PlayerController.state = 1;
                    }
                    // Release held directions in mode 0
                    if (Prefs.mode == 0) {
                        GameController.leftPressed = false;
                        GameController.rightPressed = false;
                    }
                    PlayerController.wobbling = false;
                    PlayerController.hardLanding = false;
                    // If a jump was started, count the landing
                    if (PlayerController.active) {
                        PlayerController.active = false;
                        PlayerController.landings++;
                    }
                }
                // Check whether the idle player hangs over a platform edge
                checkPlatformEdge();
            } else {
                // Continue falling if above the floor level
                PlayerController.posY += PlayerController.velocity;
            }
        }
    }

    /**
     * Maps states to animations; currentFrame must choose the same animation per state so the
     * frame drawn is the one being advanced. In state 7 the crash animation runs when wobbling is
     * set, the fly animation when jumping is set, and the turn animations otherwise.
     */
    public static final void playAnimation() {
        // States 1, 2 and 5 pick the left animation when facing is 1, and the right one for any
        // other facing.
        switch (PlayerController.state) {
        case 0:
            PlayerController.idleAnim.play();
            break;
        case 1:
            if (PlayerController.facing == 1) {
                PlayerController.leftAnim.play();
            } else {
                PlayerController.rightAnim.play();
            }
            break;
        case 2:
            if (PlayerController.facing == 1) {
                PlayerController.jumpLeftAnim.play();
            } else {
                PlayerController.jumpRightAnim.play();
            }
            break;
        case 3:
            PlayerController.fallAnim.play();
            break;
        case 4:
            PlayerController.crashAnim.play();
            break;
        case 5:
            if (PlayerController.facing == 1) {
                PlayerController.turnLeftAnim.play();
            } else {
                PlayerController.turnRightAnim.play();
            }
            break;
        case 6:
            PlayerController.flyAnim.play();
            break;
        case 7:
            if (PlayerController.wobbling) {
                PlayerController.crashAnim.play();
            } else if (PlayerController.jumping) {
                PlayerController.flyAnim.play();
            } else {
                if (PlayerController.facing == 1) {
                    PlayerController.turnLeftAnim.play();
                } else {
                    PlayerController.turnRightAnim.play();
                }
            }
            break;
        }
    }

    /**
     * Returns the frame of the animation that playAnimation advances for the same state and flags;
     * any state outside 0 to 7 yields frame 0.
     */
    private static final int currentFrame() {
        int frame = 0;
        switch (PlayerController.state) {
        case 0:
            frame = PlayerController.idleAnim.getFrame();
            break;
        case 1:
            if (PlayerController.facing == 1) {
                frame = PlayerController.leftAnim.getFrame();
            } else {
                frame = PlayerController.rightAnim.getFrame();
            }
            break;
        case 2:
            if (PlayerController.facing == 1) {
                frame = PlayerController.jumpLeftAnim.getFrame();
            } else {
                frame = PlayerController.jumpRightAnim.getFrame();
            }
            break;
        case 3:
            frame = PlayerController.fallAnim.getFrame();
            break;
        case 4:
            frame = PlayerController.crashAnim.getFrame();
            break;
        case 5:
            if (PlayerController.facing == 1) {
                frame = PlayerController.turnLeftAnim.getFrame();
            } else {
                frame = PlayerController.turnRightAnim.getFrame();
            }
            break;
        case 6:
            frame = PlayerController.flyAnim.getFrame();
            break;
        case 7:
            if (PlayerController.wobbling) {
                frame = PlayerController.crashAnim.getFrame();
            } else if (PlayerController.jumping) {
                frame = PlayerController.flyAnim.getFrame();
            } else {
                if (PlayerController.facing == 1) {
                    frame = PlayerController.turnLeftAnim.getFrame();
                } else {
                    frame = PlayerController.turnRightAnim.getFrame();
                }
            }
            break;
        }
        return frame;
    }

    /**
     * Draws the alternate sprite set for heavy jumps, whether rising in state 6 or descending with
     * jumping set, and the main set otherwise. It then draws item 67 at frame 3, unless particles
     * are off or input is idle.
     */
    public static final void render() {
        int iconOffset;
        if (PlayerController.state == 6
                || (PlayerController.state == 7 && PlayerController.jumping)) {
            // The heavy-jump sprite is drawn 2 pixels left of trackX and 2 below posY.
            GameEngine.drawItemClipped(
                    PlayerController.fontIdAlt,
                    PlayerController.trackX - 2,
                    PlayerController.posY + 2,
                    PlayerController.currentFrame());
            if (!GameController.particlesEnabled
                    || InputState.isIdle())
                return;
            // Positioned by half the width and height of item 12, and lowered further by
            // GameBoard.lastAction.
            GameEngine.drawItem(
                            67,
                            PlayerController.trackX
                                    + (GameEngine.getItemWidth(12) >> 1),
                            PlayerController.posY
                                    + (GameEngine.getItemHeight(12) >> 1)
                                    + GameBoard.lastAction, 3);
        } else {
            // The current platform can shift the sprite horizontally by its icon offset; with no
            // platform the offset stays 0.
            iconOffset = 0;
            final Tile platform = GameBoard
                            .findTileByValue(GameController.progressStage);
            if (platform != null) {
                iconOffset =
                        platform.getIconOffset();
            }

            GameEngine.drawItemClipped(PlayerController.fontId,
                                   PlayerController.trackX + iconOffset,
                                   PlayerController.posY + 2,
                                PlayerController.currentFrame());

            if (!GameController.particlesEnabled
                || InputState.isIdle())
            return;

            GameEngine.drawItem(67, PlayerController.trackX
                            + (GameEngine.getItemWidth(12) >> 1),
                    PlayerController.posY
                            + (GameEngine.getItemHeight(12) >> 1)
                            + GameBoard.lastAction, 3);
        }
    }

    /**
     * The active parameter shadows the static field of the same name, so this method never touches
     * the field.
     */
    public static final void updateProgress(long dt,
            boolean active) {
        final int scroll = GameBoard.computeSpeed(active);
        // Scrolling moves posY down by the board's scroll. When the bottom edge plus velocity
        // reaches the screen bottom, the round is marked finished and the player descends.
        if ((PlayerController.posY += scroll) + PlayerController.labelHeight
                + PlayerController.velocity >= GameController.screenHeight) {
            Sound.loopMode = 0;
            GameController.finishedFlag = true;
            PlayerController.state = 7;
        } else if (PlayerController.state == 0
                && PlayerController.posY > ((3 * GameController.screenHeight) / 4)) {
            // An idle player pushed below three quarters of the screen, e.g. past 240 on a screen
            // 320 high, switches to state 3, which plays the fall animation.
            PlayerController.state = 3;
        }
    }
}
