package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing through the running game with keys.
 */
public class GameTest {
    @Test
    public void jumpsStraightLeftAndRightAndLands() {
        Emulator.startGame(1);
        // Player type 1 has its own touch strip.
        assertEquals(0x5A5A6E, Emulator.pixel(120, 350));
        int ground = PlayerController.posY;
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> PlayerController.posY < ground - 40, 2000);
        Emulator.waitFor(Emulator::standing, 3000);
        // Jumps to a side: the run key held through the jump.
        int x = PlayerController.getTrackX();
        jumpWhileHolding(Emulator.LEFT);
        assertTrue(PlayerController.getTrackX() < x - 20);
        x = PlayerController.getTrackX();
        jumpWhileHolding(Emulator.RIGHT);
        assertTrue(PlayerController.getTrackX() > x + 20);
    }

    private static void jumpWhileHolding(int key) {
        Emulator.press(key);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !Emulator.standing(), 1000);
        Emulator.waitFor(Emulator::standing, 3000);
        Emulator.release(key);
    }

    @Test
    public void climbsUntilTheBoardScrolls() {
        Emulator.startGame(0);
        Emulator.climbUntil(() -> GameController.levelStarted);
        int origin = GameBoard.getOriginX();
        Emulator.frames(9);
        assertTrue(GameBoard.getOriginX() > origin);
    }

    @Test
    public void aTouchedFloorShakesAndCrumbles() {
        Emulator.startGame(0);
        Emulator.climbUntil(() -> GameController.progressStage >= 1);
        Tile floor = GameBoard.findTileByValue(GameController.progressStage);
        int top = PlayerController.posY;
        // It shakes at first and again just before it goes.
        Emulator.waitFor(() -> floor.getIconOffset() != 0, 3000);
        Emulator.waitFor(floor::isFinished, 3000);
        Emulator.waitFor(() -> PlayerController.posY > top, 1000);
    }

    @Test
    public void ridesAMovingFloor() {
        Emulator.startGame(0);
        Emulator.climbUntil(() -> GameBoard.findTileByValue(GameController.progressStage).getSpeed() != 0);
        Tile floor = GameBoard.findTileByValue(GameController.progressStage);
        int x = PlayerController.getTrackX() - floor.getX();
        Emulator.frames(5);
        // Carried along: the same place on the floor, though the floor has moved.
        assertEquals(x, PlayerController.getTrackX() - floor.getX(), 2);
    }

    @Test
    public void picksUpEachItem() {
        for (int type = 0; type < 3; ++type) {
            Emulator.startGame(0);
            // The floor above carries the item, right over the player.
            Tile floor = GameBoard.findTileByValue(1);
            floor.reinit(type, 0, 1, false);
            Emulator.overhead(floor);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> !floor.isTouchable(), 3000);
            // Freeze, shield, boost.
            boolean[] effects = {GameController.warningActive, GameController.shieldActive, GameController.particlesEnabled};
            assertTrue(effects[type]);
        }
    }
}
