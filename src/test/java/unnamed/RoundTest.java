package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import telvavio.Midlet;

/**
 * A round's end, and a game left and taken up again.
 */
public class RoundTest {
    @Test
    public void aRoundPlayedToItsEndShowsItsResultAndTheMenuFollows() throws Exception {
        Emulator.startGame(1);
        Emulator.climbUntil(() -> GameController.levelStarted || GameLoop.displayMode != 2);
        // Left standing, the player is carried down by the board and off its bottom.
        Emulator.waitFor(() -> GameLoop.currentScreen == 16, 60000);
        Field lines = GameLoop.class.getDeclaredField("dialogLines");
        lines.setAccessible(true);
        assertArrayEquals(new String[] {"SCORE " + GameBoard.getScore(), "FLOOR " + GameController.distanceScore, "COMBO " + GameController.scoreValue}, (String[]) lines.get(null));
        Emulator.key(Emulator.FIRE);
        assertEquals(37, GameLoop.currentScreen);
        // The round is over: nothing to continue.
        assertEquals(1, GameLoop.selectedIndex);
    }

    @Test
    public void aGamePausedByTheHostGoesOnWithoutAJumpInItsTimers() {
        Emulator.startGame(0);
        Emulator.climbUntil(() -> GameController.progressStage >= 1);
        Tile floor = GameBoard.findTileByValue(GameController.progressStage);
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        assertEquals(37, GameLoop.currentScreen);
        Emulator.sleep(3000);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, GameLoop.getScreenMode());
        // The floor's crumble clock moved past the pause: still whole, then crumbling on time.
        assertTrue(floor.isTouched());
        assertFalse(floor.isFinished());
        Emulator.waitFor(floor::isFinished, 3000);
    }
}
