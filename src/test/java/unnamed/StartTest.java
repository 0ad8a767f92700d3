/*
 * Starts the emulator and follows the splash screen, 7, until it gives way to the main menu, 37,
 * on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheMainMenuOnItsOwn() {
        Emulator.start();
        assertEquals(7, GameLoop.currentScreen);
        assertEquals(0, GameLoop.getScreenMode());
        assertTrue(GameEngine.commandsHidden);
        long shown = System.currentTimeMillis();
        Emulator.waitFor(() -> GameLoop.currentScreen == 37, 10000);
        long after = System.currentTimeMillis() - shown;
        // The splash must stay up for more than 3000 ms.
        assertTrue("splash left after " + after + " ms", after > 3000);
        // Two frames pass before the menu's mode and soft keys take effect.
        Emulator.frames(2);
        assertEquals(1, GameLoop.getScreenMode());
        assertEquals(false, GameEngine.commandsHidden);
        assertEquals(0, GameEngine.leftCommand);
    }
}
