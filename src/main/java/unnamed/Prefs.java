package unnamed;

/**
 * Key masks of the five moves, the exact combinations the touch strip sets: left (LEFT or '4'),
 * right (RIGHT or '6'), jump left ('1'), jump right ('3') and jump (FIRE or '5'). Mode 0 takes one
 * jump per key press.
 */
public final class Prefs {
    public static final int[] keyCodes = new int[] {520, 2050, 64, 256, 1040};
    public static int mode;
    public static int changes;

    private Prefs() {}
}
