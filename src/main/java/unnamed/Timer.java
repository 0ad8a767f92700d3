package unnamed;

/**
 * The level clock: each new level past the first brings up the two scrolling lines.
 */
public final class Timer {
    private Timer() {}

    public static final void restart() {
        LightningFlash.start();
    }
}
