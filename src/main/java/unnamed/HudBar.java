/*
 * Draws a HUD frame image with a black bar inside it. init reads the frame position, the bar
 * offset, width and maximum height from asset table 81 for the current playerType. updateHeight
 * ramps the bar from 0 to full height over 28 frames after Sound's start time. draw paints the
 * frame and then the bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudBar {
    private static int originX;
    private static int originY;
    private static int offsetX;
    private static int offsetY;
    private static int barWidth;
    private static int maxHeight;
    private static int frameIndex;
    private static int currentHeight;
    private static int timer = 0;

    public static final void init() {
        timer = 0;
        if (GameController.playerType == 0) {
            frameIndex = 42;
        } else {
            frameIndex = 57;
        }
        originX = Assets.readValue(81, GameController.playerType, 0);
        // The repeated assignment stores the same table value once.
        originY = originY = Assets.readValue(81, GameController.playerType, 1);
        offsetX = Assets.readValue(81, GameController.playerType, 2);
        offsetY = Assets.readValue(81, GameController.playerType, 3);
        barWidth = Assets.readValue(81, GameController.playerType, 4);
        currentHeight = maxHeight = Assets.readValue(81, GameController.playerType, 5);
    }

    public static final void resetHeight() {
        currentHeight = maxHeight;
    }

    public static final void updateHeight() {
        int elapsed;
        // Elapsed is counted in GameController frames; with maxHeight 60 and 7 frames elapsed, the
        // height is 7 * 60 / 28 = 15.
        if ((elapsed = (int)(GameController.frameCounter - Sound.getStartTime())) >= 28) {
            currentHeight = maxHeight;
            return;
        }
        currentHeight = elapsed * maxHeight / 28;
    }

    public static final void draw(Graphics graphics) {
        GameEngine.drawItem(frameIndex, originX, originY, 0);
        Graphics graphics1 = graphics;
        graphics.setColor(0);
        // The bar is filled after the frame image, so it covers that part of the frame.
        graphics1.fillRect(originX + offsetX, originY + offsetY, barWidth, currentHeight);
    }
}
