/*
 * Runs a vertically scrolling track of slots held in a fixed ring of Tile objects. All state is
 * static, so init must run once before reset, and reset must run before the per-frame calls. Each
 * advance picks a speed, moves originX and two parallax scroll offsets, and refills the next ring
 * slot through spawnTile once another slotHeight of scroll has built up. A tile's screen y is
 * derived as originX minus its row times a row pitch; updateTiles, findLowestVisible and
 * paintBackground all use this. handleTouch tests the player's box against the current stage's
 * tile and applies its type's effect, while addBonus and setScore maintain the score that paintHud
 * draws.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static int spawnCount;
    private static int slotSpacing;
    /**
     * Screen y of row 0. It starts at screenHeight - slotWidth and grows by currentSpeed on each
     * advance, which moves every row down the screen.
     */
    private static int originX;
    private static int slotWidth;
    private static int columnIndex;
    private static int baseScore;
    private static int bonus;
    private static int score;
    private static int spawnInterval;
    private static int spawnPeriod;
    private static int level;
    /**
     * Set once level has reached 7 and that level's time threshold has passed; after that
     * computeSpeed no longer raises the level.
     */
    private static boolean isMaxed;
    public static int startPosition;
    public static int[] pairBuffer = new int[2];
    private static int slotHeight;
    private static int topScrollY;
    private static int bottomScrollY;
    /**
     * Scroll distance gathered since the last refill, kept below slotHeight by the modulo in
     * advance.
     */
    private static int spawnAccumulator;
    /**
     * Ring of slots sized in init and filled by reset; spawnTile afterwards reinitialises the
     * existing objects in place.
     */
    private static Tile[] tiles;
    /**
     * Next ring position spawnTile refills; it moves down one per refill and wraps from 0 to the
     * last index.
     */
    private static int ringIndex;
    private static Image topBand;
    private static Image topCorner;
    private static Image tileImage;
    private static int imageWidth;
    /**
     * Most recent linkable tile; the next linkable spawn is linked to it.
     */
    private static Tile lastTile = null;
    /**
     * Counts of type 0 and type 1 tiles spawned in the current type stage, checked against the
     * caps in table 83 and cleared when that stage changes.
     */
    private static byte[] hitCounts = new byte[2];
    /**
     * Stage cursors for tables 83 and 84; the stage searches start from them, so they only move
     * forward until reset.
     */
    private static int typeIndex;
    private static int effectIndex;
    public static int lastAction;
    public static int currentSpeed;

    public static final void init() {
        int typ = Assets.readValue(75, GameController.playerType, 0);
        slotWidth = GameEngine.getItemHeight(typ);
        slotSpacing = Assets.readValue(80, GameController.playerType, 0);
        lastAction = Assets.readValue(80, GameController.playerType, 9);
        // Row 0 starts one slot width above the bottom edge of the screen.
        originX = GameController.screenHeight - slotWidth;
        spawnInterval = Assets.readValue(80, GameController.playerType, 3);
        spawnPeriod = Assets.readValue(80, GameController.playerType, 4);
        slotHeight = 48;
        // Player type 0 uses one image set and every other type uses the second set.
        if (GameController.playerType == 0) {
            topBand = Assets.getImage(45);
            imageWidth = topBand.getWidth();
            topCorner = Assets.getImage(46);
            tileImage = Assets.getImage(47);
            tileImage.getWidth();
        } else {
            topBand = Assets.getImage(59);
            imageWidth = topBand.getWidth();
            topCorner = Assets.getImage(60);
            tileImage = Assets.getImage(61);
            tileImage.getWidth();
        }
        // This works out to screenHeight / 48 + 2 slots, e.g. a height of 320 gives 48 * 8 / 48 =
        // 8.
        int size = 48 * ((GameController.screenHeight / slotHeight + 2));
        tiles = new Tile[size / slotHeight];
    }

    public static final void reset() {
        originX = GameController.screenHeight - slotWidth;
        isMaxed = false;
        columnIndex = startPosition;
        baseScore = 0;
        level = 0;
        bonus = 0;
        spawnCount = 0;
        score = 0;
        hitCounts[0] = 0;
        hitCounts[1] = 0;
        typeIndex = 0;
        lastTile = null;
        effectIndex = 0;
        // Requires init to have run, since tiles must already be allocated.
        ringIndex = tiles.length - 1;
        spawnAccumulator = 0;
        topScrollY = 0;
        bottomScrollY = 0;
        // Fills every slot from the last index down, so the spawn counts rise as the index falls;
        // after tiles.length steps, ringIndex has wrapped back to tiles.length - 1.
        for (int i = tiles.length - 1; i >= 0; --i) {
            Tile old = tiles[ringIndex];
            Tile t = spawnTile(ringIndex, old);
            tiles[ringIndex] = t;
            --ringIndex;
            if (ringIndex < 0) {
                ringIndex += tiles.length;
            }
        }
    }

    public static final int getImageWidth() {
        return imageWidth;
    }

    public static final int getSlotWidth() {
        return slotWidth;
    }

    public static final int getOriginX() {
        return originX;
    }

    public static final int getSlotSpacing() {
        return slotSpacing;
    }

    public static final int computeSpeed(boolean bl) {
        long time = GameController.pauseOffset;
        // Raises the level by at most one per call, once pauseOffset passes table 79's threshold
        // for the current level times 1000; the step up from level 0 does not restart Timer.
        if (!isMaxed && time > Assets.readValue(79, GameController.comboCount, level) * 1000) {
            if (level < 7) {
                if (level > 0) {
                    Timer.restart();
                }
                ++level;
            } else {
                isMaxed = true;
            }
        }
        // With bl set, the player's y overrides the table near the top: below 0 it returns
        // velocity but at least 7 (6 if velocity is not positive), and below 20 and below a
        // quarter screen it caps velocity at 5 and 4.
        if (bl) {
            if (PlayerController.getPosY() < 0) {
                return PlayerController.velocity > 0
                        ? Math.max(PlayerController.velocity, 7)
                        : 6;
            }
            if (PlayerController.getPosY() < 20) {
                return PlayerController.velocity > 0
                        ? Math.min(PlayerController.velocity, 5)
                        : 5;
            }
            if (PlayerController.getPosY() < GameController.screenHeight / 4) {
                return PlayerController.velocity > 0
                        ? Math.min(PlayerController.velocity, 4)
                        : 4;
            }
        }
        // Otherwise the speed is table 78's value for the level plus cursorOffset, floored at 0.
        int speed = Assets.readValue(78, level) + GameController.cursorOffset;
        return speed > 0 ? speed : 0;
    }

    public static final void advance(long elapsed, boolean bl) {
        currentSpeed = computeSpeed(bl);
        originX += currentSpeed;
        int lowSpeed, highSpeed;
        // The two background layers run one step faster and one step slower than the base, which
        // gives them different scroll rates.
        if (GameController.isFast) {
            lowSpeed = currentSpeed - 1;
            highSpeed = currentSpeed + 1;
        } else {
            lowSpeed = Assets.readValue(78, level) - 1;
            highSpeed = Assets.readValue(78, level) + 1;
        }
        // When the slow layer would stop, frame parity alternates 1 and 0, so it still moves about
        // half a pixel per frame.
        if (lowSpeed < 1) {
            lowSpeed = GameController.frameCounter % 2 == 0 ? 1 : 0;
        }
        // Both offsets wrap modulo their image's height, keeping them within one image row for
        // paintBackground.
        topScrollY += highSpeed;
        if (topScrollY >= topBand.getHeight()) {
            topScrollY %= topBand.getHeight();
        }
        bottomScrollY += lowSpeed;
        if (bottomScrollY >= tileImage.getHeight()) {
            bottomScrollY %= tileImage.getHeight();
        }
        // Only tiles already below y 0 that are not hidden or locked and are visible move by
        // currentSpeed here.
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            if (tile.isHidden() || tile.isLocked() || !tile.isVisible())
                continue;
            int y = tile.getY();
            if (y > 0) {
                tile.setY(y + currentSpeed);
            }
        }
        // a new slot is recycled each time the scroll crosses a slot height
        if (spawnAccumulator < slotHeight
                && spawnAccumulator + currentSpeed >= slotHeight) {
            // With slotHeight 48, an accumulator of 45 plus a speed of 5 gives 50; the modulo
            // leaves 2 and one slot is refilled. At most one slot is refilled per call.
            spawnAccumulator += currentSpeed;
            spawnAccumulator %= slotHeight;
            Tile old = tiles[ringIndex];
            Tile t = spawnTile(ringIndex, old);
            tiles[ringIndex] = t;
            --ringIndex;
            if (ringIndex < 0) {
                ringIndex += tiles.length;
            }
        } else {
            spawnAccumulator += currentSpeed;
        }
    }

    public static final void updateTiles() {
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            if (tile.isHidden() || tile.isExpired())
                continue;
            // Skips tiles whose band lies wholly off screen, so only on-screen tiles move or get
            // released.
            int y = originX - tile.getRow() * slotHeight;
            if (y + slotWidth < 0 || y > GameController.screenHeight)
                continue;
            int offset = tile.getOffset();
            // The target moves the offset by the tile's speed scaled by platformSpeed and is
            // clamped by the tile; while warningActive, the target is computed but not applied.
            int target = offset + tile.getSpeed() * GameController.platformSpeed;
            target = tile.clampPosition(target);
            if (!GameController.warningActive) {
                tile.setPosition(target);
            }
            if (tile.isFinished() || tile.isMissed()) {
                tile.release();
            }
        }
    }

    /**
     * Adds l to the stored time of each live tile, so every deadline in checkExpiry moves later by
     * l.
     */
    public static final void shiftTimes(long l) {
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            if (tile.isDone() || tile.isExpired() || tile.isHidden()
                    || tile.isLocked() || !tile.isVisible())
                continue;
            tile.setTime(tile.getTime() + l);
        }
    }

    public static final void checkExpiry() {
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            // The clock is read afresh for each tile.
            long now = System.currentTimeMillis();
            if (!tile.isDone() && !tile.isExpired() && !tile.isHidden()
                    && !tile.isLocked() && tile.isVisible()) {
                // Once 2500 ms have passed since a live tile's time, it is activated and drawn on
                // every later call.
                if (tile.getTime() + 2500L < now) {
                    tile.setActive(true);
                    int y = tile.getY();
                    int x = tile.getX();
                    int height = tile.getHeight();
                    Renderer.drawTile(x, y, tile.getWidth(), height);
                }
            }
            if (!tile.isDone() && !tile.isExpired() && !tile.isHidden()
                    && !tile.isLocked() && tile.isVisible()) {
                // The flag is cleared from 1250 ms and set again from 2188 ms (2500 - 312).
                // Because the set check runs second, the flag ends true from 2188 ms onward.
                if (tile.getTime() + 1250L < now) {
                    tile.setFlag(false);
                }
                if (tile.getTime() + 2500L - 312L < now) {
                    tile.setFlag(true);
                }
            }
        }
    }

    public static final void handleTouch() {
        // Only the tile whose row equals progressStage is tested; if there is none, or it is not
        // touchable, nothing happens.
        Tile match = findTileByValue(GameController.progressStage);
        if (match == null)
            return;
        if (!match.isTouchable())
            return;
        int slotRow = match != null ? match.getRow() : 0;
        // The row pitch here is slotWidth + slotSpacing, not the slotHeight used elsewhere.
        int slotY = originX - slotRow * (slotWidth + slotSpacing);
        int itemWidth = GameEngine.getItemWidth(23);
        int itemHeight = GameEngine.getItemHeight(23);
        // The >> binds looser than -, so this centres the item: a width of 60 and an item of 20
        // give x + 20.
        int tileX = match.getX() + (match.getWidth() - itemWidth >> 1);
        int overlayRight = tileX + itemWidth;
        int playerScreenX = PlayerController.getTrackX()
                + PlayerController.getLeftMargin();
        int playerScreenRight = playerScreenX
                + PlayerController.getBodyWidth();
        int slotBottom = slotY;
        int slotTop = slotY - itemHeight;
        int playerY = PlayerController.getPosY();
        int playerBottom = playerY + PlayerController.getLabelHeight();
        int targetRow = match.getRow();
        // Box overlap test with strict comparisons, so boxes that only touch at an edge do not
        // count as a hit.
        if (!(playerScreenX < overlayRight) || !(playerScreenRight > tileX)
                || !(playerY < slotBottom) || !(playerBottom > slotTop))
            return;
        match.setSelected(false);
        int tileType = match.getType();

        // A type 1 hit while the shield is off draws no face; it flashes the peer tiles below
        // instead.
        if (tileType != 1 || GameController.shieldActive) {
            Renderer.drawTileFace(tileX, slotTop, itemWidth, tileType);
        }
        // Types without a case here, such as the plain type 3, only get the face drawn.
        switch (tileType) {
            case 0:
                // Type 0 sets saveTimerB and warningActive only on the first hit, while each hit
                // clears the flash and refreshes saveTimerA.
                if (!GameController.warningActive) {
                    GameController.saveTimerB = System.currentTimeMillis();
                    GameController.warningActive = true;
                }
                GameController.flashTimer = 0L;
                GameController.flashActive = false;
                GameController.saveTimerA = System.currentTimeMillis();
                break;
            case 1:
                if (!GameController.shieldActive) {
                    // Marks every tile whose row is targetRow or greater as hit and flashes it at
                    // its row's screen y.
                    for (int i = 0; i < tiles.length; ++i) {
                        Tile peer = tiles[i];
                        if (peer.getRow() < targetRow)
                            continue;
                        peer.markHit();
                        int peerY = originX - peer.getRow() * slotHeight;
                        Renderer.drawTileFlash(peer.getX(), peerY, peer.getWidth());
                    }
                }
                GameController.shieldActive = true;
                GameController.shieldTimer = System.currentTimeMillis();
                break;
            case 2:
                // Type 2 plays the sound when particles were off and stops it when they were
                // already on, then enables particles and applies a soft bounce.
                if (!GameController.particlesEnabled) {
                    Sound.play();
                } else {
                    Sound.stop();
                }
                GameController.particlesEnabled = true;
                PlayerController.applySoftBounce();
                GameController.particleTimer = System.currentTimeMillis();
        }
    }

    private static final Tile spawnTile(int slotIndex, Tile existing) {
        int slotNumber = spawnCount;
        int slotOffset = columnIndex;
        Tile tile = existing;
        int col = slotOffset;
        int periodCount = slotNumber;
        boolean boosted = false;
        boolean linkable = true;
        int type;
        // every period boundary gets a plain slot that is never linked
        if (periodCount % spawnPeriod == 0 || periodCount == 0) {
            boosted = true;
            linkable = false;
            type = 3;
        } else {
            // Only results 0 and 1 are subject to stage caps, and only while comboCount differs
            // from speedLevel; any other result is used as the type directly.
            int rand = Rng.next() % Assets.readValue(80, GameController.playerType, 8);
            if (rand <= 1 && GameController.comboCount != GameController.speedLevel) {
                int typeIdx = -1;
                int stageCount = Assets.countOf(83);
                // Takes the first stage, from typeIndex on, whose column 2 limit is at least
                // periodCount; moving to a new stage restarts both hit counts.
                for (int s = typeIndex; s < stageCount; ++s) {
                    if (periodCount <= Assets.readValue(83, s, 2)) {
                        typeIdx = s;
                        if (typeIndex != typeIdx) {
                            typeIndex = typeIdx;
                            hitCounts[0] = 0;
                            hitCounts[1] = 0;
                        }
                        break;
                    }
                }
                if (typeIdx != -1) {
                    int cap = Assets.readValue(83, typeIdx, rand);
                    // A cap of -1 means the type is uncapped in this stage.
                    if (cap != -1) {
                        // Example: if the type 0 cap is 2 and two have been spawned, 3 > 2, so the
                        // spawn becomes type 1 if its cap allows and type 2 otherwise.
                        if (hitCounts[rand] + 1 <= cap) {
                            type = rand;
                            hitCounts[rand] += 1;
                        } else if (rand == 0
                                && hitCounts[1] + 1 <= Assets.readValue(83, typeIdx, 1)) {
                            hitCounts[1] += 1;
                            type = 1;
                        } else {
                            type = 2;
                        }
                    } else {
                        type = rand;
                    }
                } else {
                    type = rand;
                }
            } else {
                type = rand;
            }
        }
        // The usable column count is the frame count of the player type's item.
        int columns = GameEngine.getItemFrames(Assets.readValue(75, GameController.playerType, 0));
        // The column is clamped to the item's frame count - 1 so tiles stay within the track.
        if (col < columns) {
            if (tile == null) {
                tile = new Tile(type, col, periodCount, boosted);
            } else {
                tile.reinit(type, col, periodCount, boosted);
            }
        } else if (tile == null) {
            tile = new Tile(type, columns - 1, periodCount, boosted);
        } else {
            tile.reinit(type, columns - 1, periodCount, boosted);
        }

        // Linking happens only while comboCount differs from speedLevel and some effect stage from
        // effectIndex on has a column 1 limit of at least the counter; column 0 gives the link
        // mode, and the first such tile has nothing to link to.
        if (linkable) {
            int counter = periodCount;
            Tile t = tile;
            if (GameController.comboCount != GameController.speedLevel) {
                int stageIdx = -1;
                int stages = Assets.countOf(84);
                for (int i = effectIndex; i < stages; ++i) {
                    if (counter <= Assets.readValue(84, i, 1)) {
                        stageIdx = i;
                        if (effectIndex != stageIdx) {
                            effectIndex = stageIdx;
                        }
                        break;
                    }
                }
                if (stageIdx != -1) {
                    if (lastTile != null) {
                        int mode = Assets.readValue(84, effectIndex, 0);
                        t.linkTo(lastTile, mode);
                    }
                    lastTile = t;
                }
            }
            tile = t;
        }
        // The column advances after every spawnInterval spawns, e.g. after the 10th and 20th for
        // an interval of 10, until the clamp above holds it at the last column.
        ++spawnCount;
        if (spawnCount % spawnInterval == 0) {
            ++columnIndex;
        }
        return tile;
    }

    /**
     * Adds n only when a tap is pending and consumes the tap, so repeated calls before the next
     * tap add nothing.
     */
    public static final void addBonus(int n) {
        if (Input.tapped) {
            bonus += n;
            Input.tapped = false;
        }
    }

    /**
     * The base moves to stage * 10 only while the player is neither settled nor in the air;
     * otherwise the last base is kept. Example: stage 12 and bonus 5 give 125.
     */
    public static final void setScore(int stage) {
        if (!PlayerController.isSettled()) {
            if (!PlayerController.isInAir()) {
                baseScore = stage * 10;
                GameController.distanceScore = stage;
            }
        }
        score = baseScore + bonus;
    }

    public static final int getScore() {
        return score;
    }

    /**
     * Scans from the highest index and returns the first tile with that row, or null if none has
     * it.
     */
    public static final Tile findTileByValue(int value) {
        for (int i = tiles.length - 1; i >= 0; --i) {
            if (tiles[i].getRow() != value)
                continue;
            return tiles[i];
        }
        return null;
    }

    /**
     * Walks the ring backwards from ringIndex, wrapping once, and stops at the first tile whose
     * screen y is above minY plus the label height; it returns the last row passed, or -1 if the
     * first tile already fails.
     */
    public static final int findLowestVisible(int minY) {
        int row = -1;
        int slot = ringIndex;
        for (int i = tiles.length - 1; i >= 0; --i) {
            int s = slot >= 0 ? slot : slot + tiles.length;
            Tile t = tiles[s];
            int r = t.getRow();
            int y = originX - r * slotHeight;
            if (y < minY + PlayerController.labelHeight)
                break;
            row = r;
            --slot;
        }
        return row;
    }

    /**
     * Fills a black bar one font height plus 2 tall, then writes label 76 and the score in white.
     */
    public static final void paintHud(Graphics graphics) {
        Font font;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameController.screenWidth, (font = GameController
                .fontForIndex(1)).getHeight() + 2);
        graphics.setColor(16777215);
        graphics.setFont(font);
        graphics.drawString(Assets.getText(76) + " " + score, 1, 0, 0);
    }

    /**
     * Draws three layers in order: the scrolling column at x imageWidth, the on-screen tiles, then
     * the side bands over them. Each layer starts one image row above the top, so the offset,
     * which is always in 0 to rowH - 1, leaves no gap; rows = screenHeight / rowH + 2 covers the
     * rest.
     */
    public static final void paintBackground(Graphics g) {
        int half = GameController.screenHeight;
        int rowH = tileImage.getHeight();
        int rows = half / rowH + 2;
        int y = bottomScrollY - rowH;
        for (int i = 0; i < rows; ++i) {
            if (y + rowH >= 0 && y <= half) {
                g.drawImage(tileImage, imageWidth, y, 0);
            }
            y += rowH;
        }
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            int row = originX - tile.getRow() * slotHeight;
            if (row + slotWidth < 0 || row > GameController.screenHeight)
                continue;
            tile.drawAt(g, row);
        }
        half = GameController.screenHeight;
        rowH = topBand.getHeight();
        rows = half / rowH + 2;
        y = topScrollY - rowH;
        for (int i = 0; i < rows; ++i) {
            if (y + rowH >= 0 && y <= half) {
                g.drawImage(topBand, 0, y, 0);
                g.drawImage(topCorner, GameController.screenWidth - imageWidth, y, 0);
            }
            y += rowH;
        }
    }
}
