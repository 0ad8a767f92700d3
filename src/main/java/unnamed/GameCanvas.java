package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public GameCanvas() {
        // Full-screen mode changes the size, so the size is read only after it is set.
        this.setFullScreenMode(true);
        DrawUtil.setScreenSize(this.getWidth(), this.getHeight());
    }

    protected final void pointerReleased(int x, int y) {
        DrawUtil.onPointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        DrawUtil.onPointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        DrawUtil.onPointerReleased(x, y);
    }

    protected final void paint( Graphics graphics) {
        DrawUtil.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        DrawUtil.handleKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        DrawUtil.pressKey(keyCode);
    }

    protected final void hideNotify() {
        DrawUtil.saveState();
    }

    protected final void showNotify() {
    }

    /**
     * Keeps DrawUtil's layout in step with the canvas whenever the screen size changes.
     */
    protected final void sizeChanged(int width, int height) {
        DrawUtil.setScreenSize(width, height);
    }
}
