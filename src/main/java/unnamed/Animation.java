package unnamed;

/**
 * Frames first to last of a sprite item, looped; each frame lasts speed calls of play().
 */
public final class Animation {
    private final int firstFrame;
    private final int lastFrame;
    private final int speed;
    private int frame;
    private int ticks;

    public Animation(int item, int firstFrame, int lastFrame, int speed) {
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.speed = speed;
        frame = firstFrame;
    }

    public final void play() {
        if (++ticks >= speed) {
            ticks = 0;
            frame = frame < lastFrame ? frame + 1 : firstFrame;
        }
    }

    public final int getFrame() {
        return frame;
    }
}
