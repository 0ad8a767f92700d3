package unnamed;

/**
 * Effects asked for by the board's update code, where no Graphics is current; HudOverlay shows them
 * on the next paints.
 */
public final class Renderer {
    private Renderer() {}

    /** A floor crumbling. */
    public static final void drawTile(int x, int y, int width, int height) {
        HudOverlay.add(HudOverlay.CRUMBLE, x, y, width, height, HudOverlay.LIFE);
    }

    /** An item of the given type taken. */
    public static final void drawTileFace(int x, int y, int width, int type) {
        HudOverlay.add(HudOverlay.PICKUP + type, x, y, width, width, HudOverlay.LIFE);
    }

    /** A floor marked by the shield. */
    public static final void drawTileFlash(int x, int y, int width) {
        HudOverlay.add(HudOverlay.FLASH, x, y, width, GameBoard.getSlotWidth(), HudOverlay.LIFE);
    }
}
