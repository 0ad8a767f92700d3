/*
 * Full-screen canvas that forwards size, pointer, key, paint and hide events to GameEngine's
 * static handlers and keeps no state of its own.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public GameCanvas() {
        // Full-screen mode is set before reading getWidth and getHeight, so GameEngine receives
        // the full-screen size.
        this.setFullScreenMode(true);
        GameEngine.setScreenSize(this.getWidth(), this.getHeight());
    }

    protected final void pointerReleased(int x, int y) {
        GameEngine.onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        GameEngine.onPointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        GameEngine.onPointerPressed(x, y);
    }

    protected final void paint( Graphics graphics) {
        GameEngine.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        GameEngine.handleKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Key releases are passed to pressKey.
        GameEngine.pressKey(keyCode);
    }

    /**
     * State is saved whenever the canvas is hidden; showNotify does nothing on return.
     */
    protected final void hideNotify() {
        GameEngine.saveState();
    }

    protected final void showNotify() {
    }

    /**
     * Keeps GameEngine's layout in step with the canvas whenever the screen size changes.
     */
    protected final void sizeChanged(int width, int height) {
        GameEngine.setScreenSize(width, height);
    }
}
