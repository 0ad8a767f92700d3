package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The boost pickup's timed state, from GameController.particleTimer: it lasts 7500 ms, winds down
 * over the last 1500 ms, and then turns particlesEnabled off and restores the full bounce.
 */
public final class InputState {
    private static final long DURATION = 7500L;
    private static final long WIND_DOWN = 1500L;

    private InputState() {}

    public static final void reset() {
        GameController.particlesEnabled = false;
    }

    private static long elapsed() {
        return System.currentTimeMillis() - GameController.particleTimer;
    }

    public static final void update() {
        if (elapsed() >= DURATION) {
            GameController.particlesEnabled = false;
            PlayerController.applyFullBounce();
        }
    }

    /** Winding down: no new trail, and the trail falls away. */
    public static final boolean isActive() {
        return elapsed() >= DURATION - WIND_DOWN;
    }

    /** The glow blinks while the boost winds down. */
    public static final boolean isIdle() {
        return isActive() && (GameController.frameCounter & 2) != 0;
    }

    /** The time left, as a yellow bar under the score line. */
    public static final void draw(Graphics graphics) {
        long left = DURATION - elapsed();
        if (left > 0L) {
            graphics.setColor(0xFFFF00);
            graphics.fillRect(24, HudOverlay.BARS_Y + 12, (int) (left * 60L / DURATION), 4);
        }
    }
}
