package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One floor of the board. Types 0 to 2 carry an item (freeze, shield, boost); boosted floors span
 * the track and never crumble. A floor the player stands on starts its crumble clock; moving floors
 * keep their position in 1/1024 px.
 */
public final class Tile {
    private int type;
    private int column;
    private int row;
    private boolean boosted;
    private int x;
    private int width;
    private int offset;
    private int speed;
    private long time;
    private int y;
    private boolean touched;
    private boolean shaking;
    private boolean crumbled;
    private boolean expired;
    private boolean collected;
    private boolean carriesItem;

    public Tile(int type, int column, int row, boolean boosted) {
        reinit(type, column, row, boosted);
    }

    public final void reinit(int type, int column, int row, boolean boosted) {
        this.type = type;
        this.column = column;
        this.row = row;
        this.boosted = boosted;
        int left = GameBoard.getImageWidth();
        int track = GameController.screenWidth - 2 * left;
        if (boosted) {
            width = track;
            x = left;
        } else {
            // Table 80 columns 1 and 2 bound the width of a plain floor.
            width = GameEngine.randomRange(Assets.readValue(80, GameController.playerType, 1), Assets.readValue(80, GameController.playerType, 2) + 1);
            x = left + GameEngine.randomRange(0, track - width + 1);
        }
        offset = x << 10;
        speed = 0;
        time = 0L;
        y = 0;
        touched = false;
        shaking = false;
        crumbled = false;
        expired = false;
        collected = false;
        carriesItem = type <= 2;
    }

    /**
     * Mode 0 keeps the floor still; a higher mode moves it that many pixels a tick, against the
     * direction of the floor below.
     */
    public final void linkTo(Tile previous, int mode) {
        speed = previous.speed > 0 ? -mode : mode;
    }

    /**
     * Keeps a moving floor on the track, turning it round at either wall.
     */
    public final int clampPosition(int target) {
        int min = GameBoard.getImageWidth() << 10;
        int max = GameController.screenWidth - GameBoard.getImageWidth() - width << 10;
        if (target < min) {
            speed = -speed;
            return min;
        }
        if (target > max) {
            speed = -speed;
            return max;
        }
        return target;
    }

    public final void setPosition(int target) {
        offset = target;
        x = target >> 10;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getX() {
        return x;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return GameBoard.getSlotWidth();
    }

    public final int getRow() {
        return row;
    }

    public final int getType() {
        return type;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setTouchY(int y) {
        this.y = y;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final void setTouchTime(long time) {
        this.time = time;
    }

    public final boolean isTouched() {
        return touched;
    }

    /**
     * A touched floor starts shaking.
     */
    public final void setTouched(boolean touched) {
        this.touched = touched;
        shaking = touched;
    }

    public final void setFlag(boolean shaking) {
        this.shaking = shaking;
    }

    public final void setActive(boolean crumbled) {
        this.crumbled = crumbled;
    }

    /**
     * Crumbled: the floor can no longer be stood or landed on.
     */
    public final boolean isFinished() {
        return crumbled;
    }

    public final boolean isDone() {
        return crumbled;
    }

    public final boolean isExpired() {
        return expired;
    }

    /**
     * Released floors are no longer drawn or updated.
     */
    public final void release() {
        expired = true;
    }

    /**
     * A released floor nobody stood on is gone altogether.
     */
    public final boolean isHidden() {
        return expired && !touched;
    }

    public final boolean isLocked() {
        return boosted;
    }

    /**
     * The crumble clock runs from the first touch.
     */
    public final boolean isVisible() {
        return touched;
    }

    /**
     * The floor has reached the bottom edge of the board.
     */
    public final boolean isMissed() {
        return GameBoard.getOriginX() - row * (GameBoard.getSlotWidth() + GameBoard.getSlotSpacing()) + GameBoard.getSlotWidth() > GameController.screenHeight;
    }

    public final boolean isCollected() {
        return collected;
    }

    public final boolean isTouchable() {
        return carriesItem;
    }

    public final void setSelected(boolean carriesItem) {
        this.carriesItem = carriesItem;
    }

    /**
     * The shield's mark: the floor stops, its clock stops, and it no longer crumbles.
     */
    public final void markHit() {
        collected = true;
        speed = 0;
        touched = false;
        shaking = false;
    }

    /**
     * Sideways shake of a floor whose clock shows.
     */
    public final int getIconOffset() {
        return shaking && touched ? ((GameController.frameCounter & 2) == 0 ? -2 : 2) : 0;
    }

    public final void drawAt(Graphics g, int top) {
        if (expired || crumbled) {
            return;
        }
        int item = Assets.readValue(75, GameController.playerType, 0);
        int step = GameEngine.getItemWidth(item);
        int left = x + getIconOffset();
        GameEngine.pushClipOf(g);
        if (GameEngine.intersectsClipOn(g, left, top, width, getHeight())) {
            // The sprite frame for the floor's column is repeated along its width.
            for (int px = left; px < left + width; px += step) {
                GameEngine.drawClippedItem(g, item, px, top, column);
            }
            if (collected) {
                g.setColor(0x00FFFF);
                g.drawRect(left, top, width - 1, getHeight() - 1);
            }
        }
        GameEngine.popClipOf(g);
        if (carriesItem) {
            GameEngine.drawClippedItem(g, 23, x + (width - GameEngine.getItemWidth(23) >> 1), top - GameEngine.getItemHeight(23), type);
        }
    }
}
