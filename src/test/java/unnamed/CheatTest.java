/*
 * Checks the six debug toggles of table 7: entering '#', '2', '0', '0' and then a toggle's key
 * flips it. Each flip shows a toast with the toggle's name (text 93 plus the bit) followed by ON
 * or OFF. Each toggle is flipped twice, so every one ends off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    /** The keys of table 7's rows 0 to 5. */
    private static final int[] KEYS = {'0', '1', Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};

    /** '#', '2', '0', '0', then the toggle's key. */
    static void toggle(int bit) {
        Emulator.key('#');
        Emulator.key('2');
        Emulator.key('0');
        Emulator.key('0');
        Emulator.key(KEYS[bit]);
    }

    @Test
    public void theSequenceThenEachKeyFlipsItsToggleWithAToast() throws Exception {
        Emulator.mainMenu();
        // Read by reflection; get(null) needs toastText to be static.
        java.lang.reflect.Field toast = GameEngine.class.getDeclaredField("toastText");
        toast.setAccessible(true);
        for (int bit = 0; bit < 6; ++bit) {
            toggle(bit);
            assertTrue(GameEngine.isToggled(bit));
            assertEquals(Assets.getText(93 + bit) + " ON", toast.get(null));
            toggle(bit);
            assertFalse(GameEngine.isToggled(bit));
            assertEquals(Assets.getText(93 + bit) + " OFF", toast.get(null));
        }
    }
}
