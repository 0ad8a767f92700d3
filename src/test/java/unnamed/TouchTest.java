package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pointer, through the canvas's pointer calls.
 */
public class TouchTest {
    /** The middle of the row of the main menu's item index. */
    private static int rowY(int index) {
        int shown = 0;
        for (int before = 0; before < index; ++before) {
            shown += GameLoop.isItemVisible(37, GameLoop.currentMenu, before) ? 1 : 0;
        }
        int rowHeight = GameLoop.getRowHeight(GameLoop.currentMenu[0]);
        return GameLoop.menuTop + shown * rowHeight + rowHeight / 2;
    }

    @Test
    public void aTapOnARowOpensIt() {
        Emulator.mainMenu();
        Emulator.tap(120, rowY(3));
        assertEquals(2, GameLoop.currentScreen);
    }

    @Test
    public void aDragMovesTheMarkAndTheArrowsMoveTheList() {
        Emulator.mainMenu();
        Emulator.display().pointerPressed(120, 40);
        Emulator.display().pointerDragged(120, rowY(4));
        Emulator.display().pointerReleased(120, rowY(4));
        Emulator.frames(2);
        assertEquals(37, GameLoop.currentScreen);
        assertEquals(4, GameLoop.selectedIndex);
        // The tap's own tick moves the mark, before the next frame, and only once.
        Emulator.display().pointerPressed(120, GameLoop.scrollDownY + GameLoop.arrowSize);
        Emulator.frames(1);
        Emulator.display().pointerReleased(120, GameLoop.scrollDownY + GameLoop.arrowSize);
        assertEquals(5, Emulator.afterEvents(() -> GameLoop.selectedIndex));
        Emulator.frames(2);
        assertEquals(5, GameLoop.selectedIndex);
        Emulator.tap(120, GameLoop.scrollUpY + GameLoop.arrowSize);
        Emulator.tap(120, GameLoop.scrollUpY + GameLoop.arrowSize);
        assertEquals(3, GameLoop.selectedIndex);
    }

    @Test
    public void tapsOnTheSoftKeyLabelsActAsTheSoftKeys() {
        Emulator.mainMenu();
        Emulator.choose(3);
        // Back, at the bottom right; Select, at the bottom left, takes the first row into a game.
        Emulator.tap(230, 395);
        assertEquals(37, GameLoop.currentScreen);
        Emulator.tap(10, 395);
        assertEquals(2, GameLoop.getScreenMode());
        // Menu, the game's right soft key, sits above the touch strip.
        Emulator.tap(230, 295);
        assertEquals(37, GameLoop.currentScreen);
    }

    @Test
    public void theKeyboardTypesLettersAndItsLastCellLeaves() {
        Emulator.mainMenu();
        Emulator.choose(5);
        Emulator.choose(1);
        Emulator.waitFor(() -> GameLoop.currentScreen == 31 && GameLoop.keyboardY != 0, 2000);
        int cell = Assets.getImageWidth(32) / 9;
        // B is the second cell of the first row, J the first of the second.
        Emulator.tap(GameLoop.keyboardX + cell + cell / 2, GameLoop.keyboardY + cell / 2);
        Emulator.tap(GameLoop.keyboardX + cell / 2, GameLoop.keyboardY + cell + cell / 2);
        Emulator.tap(GameLoop.keyboardX + 8 * cell + cell / 2, GameLoop.keyboardY + 2 * cell + cell / 2);
        assertEquals("BJ", License.key);
        assertEquals(13, GameLoop.currentScreen);
    }

    @Test
    public void theStripButtonsMoveThePlayerWhileHeld() {
        Emulator.startGame(0);
        // Left: the lower left half of the strip, drawn pressed while held.
        int x = PlayerController.getTrackX();
        Emulator.display().pointerPressed(60, 370);
        Emulator.frames(10);
        assertTrue(GameEngine.menuOpen);
        assertEquals(0xC8C8C8, Emulator.pixel(60, 370));
        assertTrue(PlayerController.getTrackX() < x - 20);
        Emulator.display().pointerReleased(60, 370);
        Emulator.frames(12);
        assertFalse(GameEngine.menuOpen);
        x = PlayerController.getTrackX();
        Emulator.frames(4);
        assertEquals("stopped", x, PlayerController.getTrackX());
        // Right: the lower right half.
        Emulator.display().pointerPressed(180, 370);
        Emulator.frames(6);
        Emulator.display().pointerReleased(180, 370);
        assertTrue(PlayerController.getTrackX() > x);
        // Jump, jump left and jump right: the upper middle, left and right.
        int[][] jumps = {{120, 325, 0}, {37, 325, -1}, {200, 325, 1}};
        for (int[] jump : jumps) {
            // Still, and down again should its floor crumble.
            Emulator.frames(10);
            Emulator.waitFor(Emulator::standing, 3000);
            x = PlayerController.getTrackX();
            int y = PlayerController.posY;
            Emulator.display().pointerPressed(jump[0], jump[1]);
            Emulator.waitFor(() -> PlayerController.posY < y - 30, 2000);
            Emulator.display().pointerReleased(jump[0], jump[1]);
            Emulator.waitFor(Emulator::standing, 3000);
            assertEquals(jump[2], Integer.signum(PlayerController.getTrackX() - x));
        }
    }

    @Test
    public void aTapBetweenTwoFramesStillCountsForOne() {
        PointerInput.press(5, 6);
        PointerInput.release(5, 6);
        PointerInput.update();
        assertTrue(PointerInput.hasTouch());
        PointerInput.update();
        assertFalse(PointerInput.hasTouch());
    }
}
