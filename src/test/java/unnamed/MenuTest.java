/*
 * Drives the menus with emulated keys and choices. It reads GameLoop's static state (marked row,
 * current screen, screen labels) and screen pixels. Every test starts from Emulator.mainMenu(),
 * and screen 37 is the menu each path returns to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus with the keys.
 */
public class MenuTest {
    @Before
    public void mainMenu() {
        Emulator.mainMenu();
    }

    @Test
    public void keysMoveTheMarkedRowAndWrapAtTheEnds() {
        // Continue is left out while no game waits.
        assertEquals(1, GameLoop.selectedIndex);
        Emulator.key(Emulator.UP);
        // UP from the first shown row, 1, wraps to the last, 6; DOWN from 6 wraps back to 1.
        assertEquals(6, GameLoop.selectedIndex);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameLoop.selectedIndex);
        // The '8' key moves down like DOWN: 1 becomes 2.
        Emulator.key('8');
        assertEquals(2, GameLoop.selectedIndex);
        // The marked row, the second one shown, has the bar behind it; the first has none.
        int rowHeight = GameLoop.getRowHeight(GameLoop.currentMenu[0]);
        // The test x is centred on 120, moved left by item 2's half width, then 3 pixels in, so it
        // falls just inside the left edge of that row's text.
        int x = 120 - GameLoop.getItemHalfWidth(2) + 3;
        // Item 0 is hidden, so item 2 is the second shown row: its middle is menuTop plus one row
        // height plus half a row.
        assertEquals(0xCC0000, Emulator.pixel(x, GameLoop.menuTop + rowHeight + rowHeight / 2));
        assertEquals(0x1E1E3C, Emulator.pixel(x, GameLoop.menuTop + rowHeight / 2));
    }

    @Test
    public void optionsShowTheLabelsTheGameGivesAndTheSoftKeyReturns() {
        Emulator.choose(3);
        assertEquals(2, GameLoop.currentScreen);
        assertArrayEquals(new String[] {"SCORE", "FLOOR", "SCORE", "SCORE"}, GameLoop.labels[2]);
        Emulator.key(Emulator.SOFT_RIGHT);
        // The right soft key leaves options for screen 37.
        assertEquals(37, GameLoop.currentScreen);
    }

    @Test
    public void theHintIsATextScreen() {
        Emulator.choose(4);
        assertEquals(21, GameLoop.currentScreen);
        assertArrayEquals(new String[] {"SCORE", Assets.getText(144)}, GameLoop.labels[21]);
    }

    @Test
    public void theLicenceIsRefusedAndItsKeyEntryLeadsBackThroughTheHistory() {
        Emulator.choose(5);
        assertEquals(13, GameLoop.currentScreen);
        // The licence check refuses, so the screen offers key entry with an empty third label.
        assertArrayEquals(new String[] {"NOT LICENSED", "ENTER KEY", ""}, GameLoop.labels[13]);
        Emulator.choose(1);
        // Choosing the first row opens key entry, screen 31. Each right soft key press then steps
        // back once: 31 to 13, then 13 to 37.
        assertEquals(31, GameLoop.currentScreen);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(13, GameLoop.currentScreen);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(37, GameLoop.currentScreen);
        Emulator.key(Emulator.SOFT_RIGHT);
        // With the history used up, another press stays on 37.
        assertEquals("no history left", 37, GameLoop.currentScreen);
    }

    @Test
    public void exitAsksFirst() {
        Emulator.choose(6);
        assertEquals(17, GameLoop.currentScreen);
        // The first row of the exit question returns to the menu without ending.
        Emulator.choose(1);
        assertEquals(37, GameLoop.currentScreen);
    }

    @Test
    public void continueShowsOnlyForAGameLeftAfterItsIntro() {
        Emulator.choose(1);
        Emulator.key(Emulator.SOFT_RIGHT);
        // Left during the intro: item 17 is refused by the game.
        assertEquals(37, GameLoop.currentScreen);
        assertEquals(1, GameLoop.selectedIndex);
        Emulator.choose(1);
        // FIRE passes the intro. Leaving after it makes Continue, row 0, visible and marked, and
        // FIRE on it resumes play, mode 2.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(0, GameLoop.selectedIndex);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, GameLoop.getScreenMode());
    }

    @Test
    public void rowsWithTheIdsTheGameOrTheLicenceRefuseAreLeftOut() {
        // Each row is five bytes with its id first and zeros after, so only the id decides
        // visibility on screen 37. Of ids 0 to 17, only 0 to 5, 9, 10 and 17 are kept.
        byte[][] rows = new byte[18][];
        StringBuffer shown = new StringBuffer();
        for (int id = 0; id < rows.length; ++id) {
            rows[id] = new byte[] {(byte) id, 0, 0, 0, 0};
        }
        for (int id = 0; id < rows.length; ++id) {
            shown.append(GameLoop.isItemVisible(37, rows, id) ? id + " " : "");
        }
        assertEquals("0 1 2 3 4 5 9 10 17 ", shown.toString());
    }
}
