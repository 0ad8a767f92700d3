package unnamed;

/**
 * The pointer as the frames see it: a touch counts while the pointer is down, and for one frame
 * when it was pressed and lifted between two frames.
 */
public final class PointerInput {
    private static int x;
    private static int y;
    private static boolean down;
    private static boolean pressed;
    private static boolean touch;

    public static final void press(int px, int py) {
        x = px;
        y = py;
        down = true;
        pressed = true;
    }

    public static final void drag(int px, int py) {
        x = px;
        y = py;
    }

    public static final void release(int px, int py) {
        x = px;
        y = py;
        down = false;
    }

    public static final void update() {
        touch = down || pressed;
        pressed = false;
    }

    public static final boolean hasTouch() {
        return touch;
    }

    public static final int getX() {
        return x;
    }

    public static final int getY() {
        return y;
    }
}
