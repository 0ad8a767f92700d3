package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The combo: jumps of two or more floors, each landed before HudBar's 28-frame window runs out.
 * A combo of at least two jumps and menuItems[0] floors scores floors squared as bonus and shows
 * the banner of its size.
 */
public final class Sound {
    /** Combo sizes, in floors, at which the banners start; titles are texts 150.., their sizes 160... */
    public static final int[] menuItems = new int[] {4, 7, 15, 25, 35, 50, 70, 100, 140, 200};
    /** 1 while landings count for a combo; the round's end sets 0. */
    public static int loopMode;
    /** A combo is running. */
    public static boolean flashOn;
    /** Floors gained in the running combo. */
    public static int flashCount;
    /** When the banner went up, in ms; 0 while none shows. */
    public static long elapsedStart;
    private static int startFrame;
    private static int jumps;
    private static int lastFloor;
    private static int bannerTitle;
    private static int bannerHint;

    private Sound() {}

    public static final void reset() {
        loopMode = 1;
        flashOn = false;
        flashCount = 0;
        jumps = 0;
        lastFloor = 0;
        elapsedStart = 0L;
        HudBar.resetHeight();
    }

    /**
     * The frame of the combo's last jump.
     */
    public static final long getStartTime() {
        return startFrame;
    }

    /**
     * A landing on floor: two floors or more extend the combo, anything less ends it.
     */
    public static final void stopFor(int floor) {
        int gained = floor - lastFloor;
        lastFloor = floor;
        if (loopMode != 0 && gained >= 2) {
            flashOn = true;
            flashCount += gained;
            ++jumps;
            startFrame = GameController.frameCounter;
        } else {
            end();
        }
    }

    private static void end() {
        if (flashOn && jumps >= 2 && flashCount >= menuItems[0]) {
            Input.tapped = true;
            GameBoard.addBonus(flashCount * flashCount);
            if (flashCount > GameController.scoreValue) {
                GameController.scoreValue = flashCount;
            }
            show(150 + level(flashCount), 160 + level(flashCount));
        }
        flashOn = false;
        flashCount = 0;
        jumps = 0;
        HudBar.resetHeight();
    }

    private static int level(int floors) {
        int level = 0;
        while (level + 1 < menuItems.length && menuItems[level + 1] <= floors) {
            ++level;
        }
        return level;
    }

    private static void show(int title, int hint) {
        bannerTitle = title;
        bannerHint = hint;
        elapsedStart = System.currentTimeMillis();
    }

    public static final void updateMenu() {
        if (flashOn) {
            HudBar.updateHeight();
            if (GameController.frameCounter - startFrame >= 28) {
                end();
            }
        }
        if (elapsedStart != 0L && System.currentTimeMillis() - elapsedStart > 2000L) {
            elapsedStart = 0L;
        }
    }

    /** The boost's banner. */
    public static final void play() {
        show(170, 171);
    }

    public static final void stop() {
        elapsedStart = 0L;
    }

    public static final String itemTitle(int floors) {
        return Assets.getText(150 + level(floors));
    }

    public static final String itemHint(int floors) {
        return Assets.getText(160 + level(floors));
    }

    public static final void drawBanner(Graphics graphics) {
        if (elapsedStart != 0L) {
            String title = Assets.getText(bannerTitle);
            String hint = Assets.getText(bannerHint);
            int y = GameController.screenHeight - BitmapFont.getLineHeight() >> 1;
            BitmapFont.drawText(graphics, title, GameController.screenWidth - BitmapFont.measureText(title) >> 1, y - BitmapFont.getLineHeight());
            BitmapFont.drawText(graphics, hint, GameController.screenWidth - BitmapFont.measureText(hint) >> 1, y);
        }
    }

    /**
     * The running combo's floors, under the combo bar.
     */
    public static final void drawMenu(Graphics graphics) {
        if (flashOn) {
            int type = GameController.playerType;
            graphics.setColor(-1);
            graphics.setFont(GameEngine.smallFont);
            graphics.drawString(Integer.toString(flashCount), Assets.readValue(81, type, 0) + Assets.readValue(81, type, 2) + (Assets.readValue(81, type, 4) >> 1), Assets.readValue(81, type, 1) + Assets.readValue(81, type, 3) + Assets.readValue(81, type, 5) + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
