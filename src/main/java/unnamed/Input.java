package unnamed;

/**
 * Set when a bonus is earned; GameBoard.addBonus takes it.
 */
public final class Input {
    public static boolean tapped;

    private Input() {}
}
