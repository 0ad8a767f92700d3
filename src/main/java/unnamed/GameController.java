/*
 * Runs one round of the game as static state shared with the board, player, HUD and particle
 * classes. startGame resets the flags and timers and sets up each subsystem for the current
 * playerType. handleInput runs once per tick: it turns key state into jump and direction flags,
 * applies them through spawnParticles, and runs the level clock. It then steps the board, player
 * and particle pool, and ends the round when the player falls below the bottom label. render
 * paints the same subsystems in layers, then the bottom button strip and the soft-key labels.
 * drawBackground sizes the play area and allocates the particle arrays that render and handleInput
 * index.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameController {

    public static int pointsGained = 0;

    public static int speedLevel = 1;
    public static int comboCount = 0;


    public static Random random;
    /**
     * Milliseconds the level clock is offset by; once levelStarted is set, handleInput recomputes
     * it every unfrozen tick.
     */
    public static long pauseOffset;
    /**
     * Holds the clock bits that startGame also uses to seed Rng.
     */
    private static int randomSeed = 0;
    /**
     * Selects the row read from asset tables 74 and 81, the strip images (48/62 and 49/63), the
     * result dialog ids, and the randomStep range.
     */
    public static int playerType = 0;

    /**
     * Gates new direction presses and queued jumps, and is set back to true whenever key 4, 2 or 3
     * reports held.
     */
    public static boolean canInput = true;
    public static boolean isPaused;
    public static boolean jumpRequested;
    private static long levelStartTime;
    public static boolean levelStarted;
    public static int frameCounter;

    /**
     * True from startGame until key 0 to 4 is pressed or toggle 4 draws its overlay; while true,
     * menu option 17 is disabled.
     */
    private static boolean showingIntro;

    public static int progressStage;
    public static boolean isFast;
    public static boolean finishedFlag;
    public static boolean leftPressed;

    public static boolean rightPressed;
    /**
     * Set by handleInput when a jump key is pressed and consumed by spawnParticles on the same
     * tick, so at most one jump is queued at a time.
     */
    private static boolean transitionPending;
    public static int scoreValue;

    public static int distanceScore;
    public static boolean isFrozen;

    /**
     * Reference time for updateTimers; nothing in this class changes it.
     */
    public static long lastFrameTime;
    public static int cursorOffset;

    private static int menuSelection;
    /**
     * Used both as an accumulator shifted by updateTimers and as the millisecond timestamp taken
     * when the level clock starts.
     */
    private static long levelTimer;
    private static boolean hasBegun;

    public static int tileWidth;
    public static int tileHeight;
    /**
     * Ten-bit fixed point, so 1024 is one pixel; drawBackground recomputes it from the screen
     * width.
     */
    public static int platformSpeed = 1024;

    public static int platformGap;

    public static int resetCounter;
    public static long saveTimerA;
    public static long saveTimerB;
    public static long flashTimer;

    public static boolean warningActive;
    public static boolean flashActive;
    public static long particleTimer;
    public static boolean particlesEnabled;
    public static long shieldTimer;

    public static boolean shieldActive;
    public static Layout stateHolder;

    /**
     * Height of the play area: drawBackground sets it to the device height minus the 100-pixel
     * button strip drawn below it.
     */
    public static int screenHeight;

    public static int screenWidth;
    private static boolean initDone;

    private static int exitCountdown;
    private static int pauseCountdown;
    private static boolean wasAsleep;

    /**
     * Integer percentage with truncation: scaleByPercent(250, 40) = 10000 / 100 = 100, and val *
     * pct is computed in int before the division.
     */
    public static int scaleByPercent(int val, int pct) {
        return val * pct / 100;
    }

    public static void initPlatformGap() {
        // Called from drawBackground and again from every startGame, so each round draws a fresh
        // gap.
        platformGap = GameEngine.randomRange(6, 25);
    }

    public static int randomStep() {
        // The upper bound passed is 2 when playerType is 0 and 3 otherwise.
        return GameEngine.randomRange(0, (playerType == 0 ? 1 : 2) + 1);
    }

    private GameController() {}

    /**
     * Draws in painter's order, so later calls cover earlier ones: play area, HUD, particles,
     * overlays, then the strip and soft keys outside the play area.
     */
    public static final void render(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameBoard.paintBackground(graphics);
        LightningFlash.drawLabels(graphics);
        PlayerController.render();
        HudBar.draw(graphics);
        HudOverlay.draw(graphics);
        if (particlesEnabled) {
            InputState.draw(graphics);
            for (int slot = 0; slot < 50; slot++) {
                if (ParticlePool.active[slot]) {
                    // Particle coordinates are 10-bit fixed point; shifting right by 10 gives
                    // pixels.
                    int baseY = ParticlePool.yPositions[slot] >> 10;
                    int totalFrames = Assets.countOf(87);
                    // Adds a wobble from frame table 87 to x, using the particle's lifetime as a
                    // phase so particles don't sway together; for frame 10, lifetime 37 and 8
                    // frames the index is 47 % 8 = 7.
                    int jiggleOffset = (Assets.frameTable(87)[(GameEngine.getFrameCount() + ParticlePool.lifetimes[slot]) % totalFrames] + ParticlePool.xPositions[slot]) >> 10;
                    GameEngine.drawClippedItem(graphics, 24, jiggleOffset, baseY, 2);
                }
            }
        }
        Sound.drawBanner(graphics);
        if (Particles.particles != null) {
            for (int index = 0; index < Particles.particles.size(); index++) {
                Particle particle = (Particle) Particles.particles.elementAt(index);
                GameEngine.drawItemClipped(Particles.spriteIndex, particle.x, particle.y, particle.frame);
            }
        }
        LightningFlash.drawFrame(graphics);
        GameBoard.paintHud(graphics);
        Sound.drawMenu(graphics);
        // Toggle 4 shows the selected menu item's title and hint, centred, with the title one line
        // above the hint.
        if (GameEngine.isToggled(4)) {
            showingIntro = false;
            String title = Sound.itemTitle(Sound.menuItems[menuSelection]);
            String hint = Sound.itemHint(Sound.menuItems[menuSelection]);
            // Subtraction binds before the shift, so this is (screenWidth - textWidth) / 2; for a
            // 240-wide screen and 100-wide text, x = 70.
            int titleX = screenWidth - BitmapFont.measureText(title) >> 1;
            int hintX = screenWidth - BitmapFont.measureText(hint) >> 1;
            int hintY = screenHeight - BitmapFont.getLineHeight() >> 1;
            BitmapFont.drawText(graphics, title, titleX, hintY - BitmapFont.getLineHeight());
            BitmapFont.drawText(graphics, hint, hintX, hintY);
        }
        // The strip occupies the 100 pixels that drawBackground cut off below screenHeight, so the
        // clip is widened to reach it.
        int yRef = screenHeight + 100;
        // The clip is saved here and restored by popClip, so the wider clip doesn't leak into
        // later drawing.
        GameEngine.pushCurrentClip();
        GameEngine.getGraphics().setClip(0, 0, GameEngine.screenWidth, yRef);
        int stripX = screenWidth - Assets.getImageWidth(getStripImageId()) >> 1;
        GameEngine.getGraphics().setColor(0);
        GameEngine.getGraphics().fillRect(0, screenHeight, screenWidth, yRef);
        GameEngine.drawItem(getStripImageId(), stripX, screenHeight, 0);
        GameEngine.popClip();
        // Highlights the pressed strip button by clipping to that button's rectangle and drawing
        // the highlighted strip image over the normal one at the same position.
        if (GameEngine.menuSelection != -1 && GameEngine.menuOpen) {
            GameEngine.pushCurrentClip();
            int[] button = GameEngine.menuButtonRects[GameEngine.menuSelection];
            GameEngine.getGraphics().setClip(button[0] + stripX, button[1] + screenHeight, button[2], button[3]);
            GameEngine.drawItem(playerType == 0 ? 49 : 63, stripX, screenHeight, 0);
            GameEngine.popClip();
        }
        // -1 is opaque white.
        graphics.setColor(-1);
        graphics.setFont(GameEngine.titleFont);
        if (GameEngine.leftCommand != -1) {
            byte iconIndex;
            // Byte 2 of a command row is an icon index; a negative value means the command shows
            // text read from the row's first int instead. Anchor 36 is BOTTOM|LEFT and 40 is
            // BOTTOM|RIGHT.
            if ((iconIndex = GameEngine.commandTable[GameEngine.leftCommand][2]) < 0) {
                graphics.drawString(Assets.getText(Assets.readInt(GameEngine.commandTable[GameEngine.leftCommand], 0)), 3, screenHeight - 1, 36);
            } else {
                GameEngine.drawItemAt(iconIndex, 3, screenHeight - 1, true, 36);
            }
        }
        if (GameEngine.rightCommand != -1) {
            byte iconIndex;
            if ((iconIndex = GameEngine.commandTable[GameEngine.rightCommand][2]) < 0) {
                graphics.drawString(Assets.getText(Assets.readInt(GameEngine.commandTable[GameEngine.rightCommand], 0)), screenWidth - 3, screenHeight - 1, 40);
            } else {
                GameEngine.drawItemAt(iconIndex, screenWidth - 3, screenHeight - 1, true, 40);
            }
        }
        // Toggle 2 draws a fixed text label in the top-left corner on a black box one pixel wider
        // than the text on each side.
        if (GameEngine.isToggled(2)) {
            graphics.setFont(GameEngine.smallFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.measureText("Examplesoft-Internal") + 2, GameEngine.getFontHeight());
            graphics.setColor(-1);
            graphics.drawString("Examplesoft-Internal", 1, 0, 0);
        }
    }

    private static int getStripImageId() {
        if (playerType == 0) return 48; 
        return 62;
    }

    /**
     * Moves each running start time forward by the time since lastFrameTime, so that span doesn't
     * count toward the expiry checks in handleInput. For example, a saveTimerA of 1000 with dt
     * 2000 becomes 3000, and the warning then ends after 10500 ms instead of 8500 ms.
     */
    public static void updateTimers(long now) {
        int dt = (int)(now - lastFrameTime);

        levelTimer += dt;
        if (warningActive) {
            saveTimerA += dt;
            saveTimerB += dt;
        }
        if (flashActive) flashTimer += dt;
        if (particlesEnabled) particleTimer += dt;
        if (shieldActive) shieldTimer += dt;

        GameBoard.shiftTimes(dt);

        // Zero means Sound's timer isn't running, so it is left at zero.
        if (Sound.elapsedStart != 0L) Sound.elapsedStart += dt;
    }


    /**
     * The index is ignored and the body font is always returned.
     */
    public static Font fontForIndex(int idx) {
        return GameEngine.bodyFont;
    }

    /**
     * Per-tick update. Keys 2 and 3 set a direction and queue a jump, keys 0 and 1 set a direction
     * only, and key 4 queues a jump with jumpRequested false. The rest of the game steps only
     * while the game isn't frozen.
     */
    public static final void handleInput() {
        if (showingIntro) {
            PlayerController.playAnimation();

            boolean dismissed = GameEngine.isFrameKey(Prefs.keyCodes[4])
                                     || GameEngine.isFrameKey(Prefs.keyCodes[0])
                                     || GameEngine.isFrameKey(Prefs.keyCodes[1])
                                     || GameEngine.isFrameKey(Prefs.keyCodes[3])
                                     || GameEngine.isFrameKey(Prefs.keyCodes[2]);
            if (dismissed) showingIntro = false;
        }
 
        if (GameEngine.isFrameKey(Prefs.keyCodes[4]) && !transitionPending && canInput) {
            jumpRequested = false;
            transitionPending = true;
        }

        // Pressing key 2 and key 3 together sets neither direction nor jump, because each branch
        // requires the other key to be up.
        if (GameEngine.isFrameKey(Prefs.keyCodes[2]) && !GameEngine.isFrameKey(Prefs.keyCodes[3])) {
            if (!leftPressed && canInput) leftPressed = true;
            if (!transitionPending && canInput) {
                jumpRequested = true;
                transitionPending = true;
            }
        } else if (!GameEngine.isFrameKey(Prefs.keyCodes[0])) {
            // This always leaves leftPressed false; it is reached only when neither key 2 nor key
            // 0 is down this frame.
            leftPressed = leftPressed ? false : leftPressed;
        }

        if (GameEngine.isFrameKey(Prefs.keyCodes[0]) && !GameEngine.isFrameKey(Prefs.keyCodes[1])) {
            if (!leftPressed) leftPressed = true;
        } else if (!GameEngine.isFrameKey(Prefs.keyCodes[2])) {
            leftPressed = leftPressed ? false : leftPressed;
        }

        if (GameEngine.isFrameKey(Prefs.keyCodes[3]) && !GameEngine.isFrameKey(Prefs.keyCodes[2])) {
            if (!rightPressed && canInput) rightPressed = true;
            if (!transitionPending && canInput) {
                jumpRequested = true;
                transitionPending = true;
            }
        } else if (!GameEngine.isFrameKey(Prefs.keyCodes[1])) {
            rightPressed = rightPressed ? false : rightPressed;
        }

        if (GameEngine.isFrameKey(Prefs.keyCodes[1]) && !GameEngine.isFrameKey(Prefs.keyCodes[0])) {
            if (!rightPressed) rightPressed = true;
        } else if (!GameEngine.isFrameKey(Prefs.keyCodes[3])) {
            rightPressed = rightPressed ? false : rightPressed;
        }

        // Any held report from key 0 or 2 clears the left flag, and likewise key 1 or 3 clears the
        // right flag below.
        if (GameEngine.isHeld(Prefs.keyCodes[0]) || GameEngine.isHeld(Prefs.keyCodes[2])) {
            leftPressed = leftPressed ? false : leftPressed;
        }

        if (GameEngine.isHeld(Prefs.keyCodes[4]) || GameEngine.isHeld(Prefs.keyCodes[2]) || GameEngine.isHeld(Prefs.keyCodes[3])) canInput = true;

        if (GameEngine.isHeld(Prefs.keyCodes[1])) {
            rightPressed = rightPressed ? false : rightPressed;
        } else if (GameEngine.isHeld(Prefs.keyCodes[3])) {
            rightPressed = rightPressed ? false : rightPressed;
        }

        if (GameEngine.isToggled(3)) {
            // Toggle 3 lets key bits 32768 and 65536 nudge cursorOffset down and up.
            if (GameEngine.isFrameKey(32768)) cursorOffset--;
            if (GameEngine.isFrameKey(65536)) cursorOffset++;
        }
        // Steps the overlay selection backward with wrap-around, so 0 goes to the last item;
        // clearKeys stops the same press being seen again this tick.
        if (GameEngine.isToggled(4) && GameEngine.isFrameKey(65536)) {
            if (menuSelection > 0) {
                menuSelection--;
            } else {
                menuSelection = Sound.menuItems.length - 1;
            }
            GameEngine.clearKeys();
        }
        GameEngine.clearHeld();
        if (!GameController.isFrozen) {
            if (wasAsleep) GameLoop.pushScreen(24, false);
            spawnParticles();
            // The level clock starts the first time the player rises above the top quarter of the
            // play area; levelStartTime is a frame count, not milliseconds.
            if (PlayerController.getPosY() < screenHeight / 4 && !levelStarted) {
                levelStartTime = frameCounter;
                levelTimer = System.currentTimeMillis();
                pauseOffset = 0L;
                levelStarted = true;
            }
            if (levelStarted) {
                if (GameEngine.frameDuration < 0L) {
                    if (GameEngine.frameDuration > 55L) {
                        pauseOffset += GameEngine.frameDuration;
                    } else if (System.currentTimeMillis() - levelTimer - pauseOffset >= 0L) {
                        levelTimer = System.currentTimeMillis() - pauseOffset;
                        pauseOffset += 55L;
                    } else {
                        pauseOffset = System.currentTimeMillis() - levelTimer;
                    }
                } else {
                    // Keeps pauseOffset equal to the milliseconds elapsed since levelTimer was
                    // set.
                    pauseOffset = System.currentTimeMillis() - levelTimer;
                }
            }
            // The top-quarter test is recomputed every tick and passed to GameBoard.advance and
            // PlayerController.updateProgress.
            if (PlayerController.getPosY() < screenHeight / 4) {
                isFast = true;
            } else {
                isFast = false;
            }
            // Also fed to GameBoard.setScore later in the tick.
            progressStage = GameBoard.findLowestVisible(PlayerController.getPosY());
            PlayerController.playAnimation();
            if (levelStarted) {
                GameBoard.advance(levelStartTime, isFast);
                PlayerController.updateProgress(levelStartTime, isFast);
            }
            PlayerController.adjustTrack();
            GameBoard.updateTiles();
            PlayerController.attemptGrab();
            GameBoard.checkExpiry();
            // Board touches are handled only while the player is above the bottom label; below it,
            // the round-end check further down applies.
            if (PlayerController.getPosY() < screenHeight - PlayerController.labelHeight) {
                GameBoard.handleTouch();
            }
            // The warning lasts 7500 ms after saveTimerA and is then followed by a 300 ms flash.
            // With saveTimerA at 10000, the flash starts at 17501 and ends after 17801.
            if (warningActive && System.currentTimeMillis() - 7500L > saveTimerA) {
                warningActive = false;
                flashTimer = System.currentTimeMillis();
                flashActive = true;
            }
            if (flashActive && System.currentTimeMillis() - 300L > flashTimer) {
                flashActive = false;
                flashTimer = 0L;
            }
            if (shieldActive && System.currentTimeMillis() - 7500L > shieldTimer) shieldActive = false;
            GameBoard.setScore(progressStage);
            Sound.updateMenu();
            Particles.update();
            HudOverlay.update();
            if (particlesEnabled) {
                InputState.update();
                for (int slot = 0; slot < 50; slot++) {
                    if (ParticlePool.active[slot]) {
                        // Each live particle moves up by its own speed (4096 to 8192, so 4 to 8
                        // pixels) and down by the board's currentSpeed converted to fixed point.
                        // Its lifetime counts ticks, and at zero the slot is freed for
                        // spawnParticles.
                        ParticlePool.yPositions[slot] += -ParticlePool.speeds[slot] + (GameBoard.currentSpeed << 10);
                        ParticlePool.lifetimes[slot]--;
                        if (ParticlePool.lifetimes[slot] <= 0) ParticlePool.active[slot] = false;
                    }
                }
                // While InputState is active, live particles also move down by four times their
                // speed, for example 16 pixels for a speed of 4096.
                if (InputState.isActive()) {
                    for (int slot = 0; slot < 50; slot++) {
                        if (ParticlePool.active[slot]) {
                            ParticlePool.yPositions[slot] += ParticlePool.speeds[slot] << 2;
                        }
                    }
                }
            }
            LightningFlash.scroll();
            // Toggle 5 sets both best-stage entries to the cap of 10.
            if (GameEngine.isToggled(5)) {
                GameBoard.pairBuffer[0] = 10;
                GameBoard.pairBuffer[1] = 10;
            }
            // The round ends once the player falls below the bottom label, unless toggle 3 is on.
            // The best distance is stored as distanceScore / 100, capped at 10: 1234 gives 12 and
            // is stored as 10, while 560 is stored as 5 only if the old value was lower.
            if (!GameEngine.isToggled(3) && PlayerController.getPosY() > screenHeight - PlayerController.labelHeight) {
                finishedFlag = true;
                PlayerController.setStateSettled(7);
                levelStarted = false;
                if (distanceScore / 100 > GameBoard.pairBuffer[playerType]) {
                    GameBoard.pairBuffer[playerType] = distanceScore / 100;
                    if (GameBoard.pairBuffer[playerType] > 10) GameBoard.pairBuffer[playerType] = 10;
                }
                if (playerType == 0) {
                    GameLoop.showDialog(0, GameBoard.getScore(), null, 1, distanceScore, null, 2, scoreValue, null);
                } else {
                    GameLoop.showDialog(3, GameBoard.getScore(), null, 4, distanceScore, null, 5, scoreValue, null);
                }
            }
            // Counts only unfrozen ticks; HudBar and levelStartTime rely on this frame count.
            frameCounter++;
        }
    }

    /**
     * Applies the queued jump and directions to the player, then possibly spawns one particle. A
     * queued jump is cleared even when the condition blocks beginJump, so a blocked jump is
     * dropped.
     */
    public static void spawnParticles() {
        if (transitionPending) {
            if (Prefs.changes != 0 || canInput) PlayerController.beginJump();
            transitionPending = false;
        }
        PlayerController.updateBounce();
        if (leftPressed) PlayerController.setDirection(1);
        // If both flags are set, direction 2 wins because it is applied last.
        if (rightPressed) PlayerController.setDirection(2);
        if (!leftPressed && !rightPressed) PlayerController.updateMovement();
        PlayerController.updateLanding();
        if (particlesEnabled && !InputState.isActive()) {
            int trackX = PlayerController.getTrackX();
            int posY = PlayerController.getPosY();
            int freeSlot = -1;
            // Takes the first inactive slot; if all 50 are active, no particle spawns.
            for (int slot = 0; slot < 50; slot++) {
                if (!ParticlePool.active[slot]) {
                    freeSlot = slot;
                    break;
                }
            }
            // Spawns are spaced by a random 50 to 300 ms delay, re-drawn after each spawn.
            // Positions are stored in 10-bit fixed point, and the lifetime is 100 ticks.
            if (freeSlot != -1 && System.currentTimeMillis() - ParticlePool.spawnDelay > ParticlePool.lastSpawnTime) {
                ParticlePool.lifetimes[freeSlot] = 100;
                ParticlePool.xPositions[freeSlot] = trackX << 10;
                ParticlePool.yPositions[freeSlot] = posY << 10;
                ParticlePool.speeds[freeSlot] = GameEngine.randomRange(4096, 8192);
                ParticlePool.active[freeSlot] = true;
                ParticlePool.lastSpawnTime = System.currentTimeMillis();
                ParticlePool.spawnDelay = GameEngine.randomRange(50, 300);
            }
        }
    }

    /**
     * Computes the play-area layout from the device screen and allocates the particle pool; render
     * and handleInput index those arrays when particles are enabled.
     */
    public static final void drawBackground() {
        screenHeight = GameEngine.getScreenHeight() - 100;
        screenWidth = GameEngine.getScreenWidth();
        stateHolder = new Layout();
        // Rounds screenWidth / 240 down to whole pixels in fixed point, with 1024 as the floor.
        // Width 480 gives 2048; widths 360 and 200 both give 1024, the first through rounding and
        // the second through the zero fallback.
        platformSpeed = (platformSpeed = (screenWidth << 10) / 240 >> 10 << 10) == 0 ? 1024 : platformSpeed;
        System.out.println(new StringBuffer().append("sMovingPlatofrmsSpeed = ").append(platformSpeed).toString());
        initPlatformGap();
        // Integer scale factors against a 240 by 320 base, never below 1.
        tileWidth = screenWidth / 240;
        tileHeight = screenHeight / 320;
        tileWidth = tileWidth == 0 ? 1 : tileWidth;
        tileHeight = tileHeight == 0 ? 1 : tileHeight;
        HudOverlay.init();
        InputState.reset();
        ParticlePool.xPositions = new int[50];
        ParticlePool.yPositions = new int[50];
        ParticlePool.speeds = new int[50];
        ParticlePool.lifetimes = new int[50];
        ParticlePool.active = new boolean[50];
        ParticlePool.lastSpawnTime = System.currentTimeMillis();
        ParticlePool.spawnDelay = GameEngine.randomRange(50, 300);
        GameEngine.layoutGrid();
    }

    public static void setPlayerType(int type) {
        playerType = type;
        // A new player type restarts the board from position 0.
        GameBoard.startPosition = 0;
    }

    /**
     * Resets the round. Particle settings come from table 74 for the current playerType before the
     * board and player are initialised.
     */
    public static final void startGame(boolean sharpParam) {
        GameLoop.setScreen(131);
        if (random == null) random = new Random();
        BitmapFont.loadFont();
        Particles.particles = new Vector();
        Particles.spread = Assets.readValue(74, playerType, 0);
        Particles.maxCount = Assets.readValue(74, playerType, 3);
        Particles.lifetime = Assets.readValue(74, playerType, 1);
        Particles.spriteIndex = Assets.readValue(74, playerType, 2);
        HudOverlay.setup();
        LightningFlash.loadLayout();
        // Seeds Rng from the low 31 bits of the clock; a zero multiplier would make every Rng.next
        // return 0, so zero is replaced by 1.
        int clockBits = (int)(System.currentTimeMillis() & 2147483647L);
        randomSeed = clockBits;
        Rng.multiplier = clockBits;
        if (clockBits == 0) Rng.multiplier = 1;
        Rng.seed = Rng.multiplier;
        HudBar.init();
        GameBoard.init();
        PlayerController.initLevel();
        particlesEnabled = false;
        warningActive = false;
        GameEngine.setSoftKeys(-1, 9);
        hasBegun = false;
        pauseOffset = 0L;
        // The overlay selection starts on the last menu item.
        menuSelection = Sound.menuItems.length - 1;
        cursorOffset = 0;
        canInput = true;
        GameController.isFrozen = false;
        distanceScore = 0;
        scoreValue = 0;
        finishedFlag = false;
        showingIntro = true;
        leftPressed = false;
        rightPressed = false;
        transitionPending = false;
        isFast = false;
        levelStarted = false;
        shieldActive = false;
        frameCounter = 0;
        initPlatformGap();
        resetCounter = 0;
        saveTimerA = 0L;
        saveTimerB = 0L;
        warningActive = false;
        flashTimer = 0L;
        flashActive = false;
        GameEngine.menuSelection = -1;
        GameEngine.menuOpen = false;
        LightningFlash.stop();
        GameBoard.reset();
        Sound.reset();
        PlayerController.resetRound();
        if (Particles.particles != null) Particles.particles.removeAllElements();
        Particles.update();
        // Computed after resetRound so that progressStage matches the player's starting position
        // before the first tick.
        progressStage = GameBoard.findLowestVisible(PlayerController.getPosY());
        GameLoop.refreshLayout();
    }

    /**
     * When the flag is true, clears both direction flags, re-enables input and restores the soft
     * keys.
     */
    public static final void resume(boolean tutActive) {
        if (tutActive) {
            leftPressed = leftPressed ? false : leftPressed;
            rightPressed = rightPressed ? false : rightPressed;
            canInput = true;
            GameEngine.setSoftKeys(-1, 9);
        }
    }

    /**
     * Commands 8 and 9 stop both sounds and close to screen 37; command 10 stops them and pushes
     * screen 7.
     */
    public static final void handleCommand(int screenState) {
        switch (screenState) {
            case 9:
            case 8:
                stopAllSounds();
                GameLoop.closeScreen(37);
                return;
            case 10:
                stopAllSounds();
                GameLoop.pushScreen(7, false);
        }
    }

    /**
     * Item 10 is always enabled, items 6 to 8 never, items 11 to 16 follow license features 0 to
     * 5, item 17 only after the intro is dismissed, and any other item is enabled.
     */
    public static final boolean isOptionEnabled(int menuItemIdx) {
        switch (menuItemIdx) {
            case 10:
            return true;
            case 6:
            case 7:
            case 8:
            return false;
            case 11:
            return License.hasFeature(0);
            case 12:
            return License.hasFeature(1);
            case 13:
            return License.hasFeature(2);
            case 14:
            return License.hasFeature(3);
            case 15:
            return License.hasFeature(4);
            case 16:
            return License.hasFeature(5);
            case 17:
            if (!showingIntro) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static final void showTutorialHint() {
        int textId = 143;
        // Without a URL, text 144 is shown and item 24 is not offered; otherwise text 143 is
        // shown.
        if (License.getUrl() == null){
            textId = 144;
        } else {
            GameLoop.showItem(24, 24, 25);
        }
        Assets.showText(21, Assets.getText(0), Assets.getText(textId));
    }

    public static final void handleMenu(int actionCode) {
        GameLoop.setHeader(-1, true);
        // Soft keys are hidden only for action 7.
        GameLoop.setSoftKeysVisible(actionCode != 7);
        switch (actionCode) {
            case 24:
            // Arms a 5000 ms countdown and then shares the hint display with action 25.
            pauseCountdown = 5000;
            // falls through
            case 25:
            showTutorialHint();
            return;
            case 6:
            Assets.showOptions(2, new String[] {Assets.getText(0), Assets.getText(1), Assets.getText(0), Assets.getText(0)});
            return;
            case 7:
            GameLoop.clearPending();
            // processTick subtracts 55 per tick and closes the screen once the value drops below
            // zero, which takes 91 ticks (5000 - 91 * 55 = -5).
            exitCountdown = 5000;
            if (License.isUnlocked()) GameLoop.showMenu(7, 3, (byte)31);
            GameLoop.setHeader(-1);
            return;
            case 15:
            return;
        }
    }

    private static final void stopAllSounds() {
        Assets.stopSound(Assets.clickSound);
        Assets.stopSound(Assets.pressSound);
    }

    public static final void showCredits() {
        License.validate("YOUR_APP_ID");
        License.load();
        // A missing or empty key falls back to text 135 before being published as text 19.
        if (License.key == null || License.key.length() == 0) License.key = new String(Assets.getText(135));
        Assets.setText(19, License.key);
        initDone = true;
        String[] options = new String[3];
        // A valid license adds the key as the third option; otherwise the third option is an empty
        // string.
        if (License.isValid()) {
            Assets.setText(12, Assets.getText(19));
            options[0] = Assets.getText(119);
            options[1] = Assets.getText(121);
            options[2] = Assets.getText(12);
            Assets.showOptions(13, options);
            return;
        }
        options[0] = Assets.getText(120);
        options[1] = Assets.getText(121);
        options[2] = "";
        Assets.showOptions(13, options);
    }
    
    public static final void renderPlaceholder(Graphics g, Font font, int color, String text, int x, int y, int kind) {
        // The kind argument is ignored; anchor 17 is TOP|HCENTER.
        GameLoop.drawText(g, font, color, text, x, y, 17);
    }

    /**
     * Returns true only on the tick that closes the exit screen; screen 24's countdown is only
     * decremented.
     */
    public static final boolean processTick() {
        switch(GameLoop.currentScreen)
        {
        case 24:
                pauseCountdown = pauseCountdown - 55;
                break;
        case 7:
                exitCountdown = exitCountdown - 55;
                if(exitCountdown < 0)
                {
                        GameLoop.closeScreen(37);
                        return true;
                }
                break;
	}
        return false;
    }

    public static final void drawScreenOverlay(Graphics g, int screen, int selected, int scroll, int top) {
        switch (screen) {
            // Screen 7 gets a white fill with image 1 centred and skips the shared background
            // layer.
            case 7:
            g.setColor(-1);
            g.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            GameEngine.drawItem(1, screenWidth - Assets.getImageWidth(1) >> 1, screenHeight - Assets.getImageHeight(1) >> 1, 0);
            return;
        }
        drawBackgroundLayer();
        switch (screen) {
            case 31:
            case -1:
            // Places image 32 above GameLoop.baseY, leaving room for a title line, a 4-pixel gap
            // and 15 more pixels; the x expression evaluates as (screen width - image width) / 2.
            GameLoop.keyboardY = -15 + GameLoop.baseY - GameEngine.titleFontHeight - 4 - Assets.getImageHeight(32);
            GameLoop.keyboardX = 0 + (GameEngine.getScreenWidth() - Assets.getImageWidth(32)) >> 1;
            GameEngine.drawItem(32, GameLoop.keyboardX, GameLoop.keyboardY, 0);
            return;
            case 0:
            showHint();
            GameEngine.drawItem(26, screenWidth - Assets.getImageWidth(26) >> 1, 2, 20);
            return;
            // Every other screen except 16 and 17 also gets the hint image.
            default:
            if (screen != 16 && screen != 17) {
                showHint();
            }
        }
    }

    public static final void drawBackgroundLayer() {
        GameEngine.drawItem(25, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
    }

    private static final void showHint() {
        // Screen 0 uses image 28 and all others use 27; x is taken from image 27's width in both
        // cases.
        int item = (GameLoop.currentScreen == 0) ? 28 : 27;
        int totalFrames = Assets.countOf(87);
        int wobble = Assets.frameTable(87)[GameEngine.getFrameCount() % totalFrames];
        // Adds the frame-table wobble in 10-bit fixed point before shifting back to pixels.
        int y = (GameLoop.scrollOffset << 10) + wobble;
        int x = GameEngine.getScreenWidth() - Assets.getImageWidth(27);
        if (item == 28) {
            GameEngine.drawItemAt(28, x, y >> 10, true, 36);
            return;
        }
        GameEngine.drawItemAt(27, x, y >> 10, true, 36);
    }

    public static int scaleTime(int value, int percent) {
        // Value and percent are shifted into 10-bit fixed point, and percent is divided by 102400,
        // which is 100 in that format. The product is shifted back to an int.
        return GameEngine.mulFixed(value << 10, GameEngine.divFixed(percent << 10, 102400)) >> 10;
    }

    public static final int tintColor(int color, int slot) {
        if (GameLoop.currentScreen == 7) {
            return color;
        }
        // On any screen but 7, slot 19 shows color -22528 as white and every other color as
        // -3407872; other slots keep their color.
        if (slot == 19) {
            if (color == -22528) {
                return -1;
            }
            return -3407872;
        }
        return color;
    }

    public static String getPlayerName() {
        return License.getName();
    }

    public static void renderBackdrop(Graphics g) {}

    public static final void drawTextShadow(Graphics g, int sX, int sY, String str, int align) {
        // Screen 7 has a white backdrop, so text there is drawn in opaque black; elsewhere it is
        // white.
        if (GameLoop.currentScreen == 7) {
            g.setColor(-16777216);
            g.drawString(str, sX, sY, align);
        } else {
            g.setColor(-1);
            g.drawString(str, sX, sY, align);
        }
    }

    static {
        int[] slotsA = new int[] {
            -1,
            -1,
            -1,
            -1
        };
        int[] slotsB = new int[] {
            -1,
            -1,
            -1,
            -1
        };
        int[] slotsC = new int[] {
            -1,
            -1,
            -1,
            -1
        };
        int[] slotsD = new int[] {
            -1,
            -1,
            -1,
            -1
        };
        // Sets the private countdowns and flags to their starting values when the class loads.
        initDone = false; exitCountdown = 0; pauseCountdown = 0; wasAsleep = false;
    }
}
