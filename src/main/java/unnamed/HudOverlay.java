package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short effects over the board (crumbling floors, taken items, floors marked by the shield), touch
 * marks over the menus, and the time left of the freeze and the shield.
 */
public final class HudOverlay {
    public static final int CRUMBLE = 0;
    public static final int FLASH = 1;
    public static final int TOUCH = 2;
    /** Plus the item type. */
    public static final int PICKUP = 3;
    static final int BARS_Y = 26;
    static final int LIFE = 12;
    private static final int[] COLORS = new int[] {0x808080, 0x00FFFF, 0xFFFFFF, 0x3399FF, 0x00FFFF, 0xFFFF00};
    // Each: kind, x, y, width, height, frames left.
    private static int[][] effects;

    private HudOverlay() {}

    public static final void init() {
        effects = new int[16][6];
    }

    public static final void setup() {
        for (int index = 0; index < effects.length; ++index) {
            effects[index][5] = 0;
        }
    }

    static final void add(int kind, int x, int y, int width, int height, int frames) {
        int slot = 0;
        // Takes a free slot, or else the one closest to its end.
        for (int index = 1; index < effects.length; ++index) {
            if (effects[index][5] < effects[slot][5]) {
                slot = index;
            }
        }
        int[] effect = effects[slot];
        effect[0] = kind;
        effect[1] = x;
        effect[2] = y;
        effect[3] = width;
        effect[4] = height;
        effect[5] = frames;
    }

    /**
     * A ring at the touch, shown for the given frames.
     */
    public static final void handleTouch(int x, int y, int frames) {
        add(TOUCH, x, y, 0, 0, frames);
    }

    /**
     * Counts each effect down; those on the board move with it.
     */
    public static final void update() {
        for (int index = 0; index < effects.length; ++index) {
            int[] effect = effects[index];
            if (effect[5] > 0) {
                --effect[5];
                if (effect[0] != TOUCH) {
                    effect[2] += GameBoard.currentSpeed;
                }
            }
        }
    }

    public static final void draw(Graphics graphics) {
        boolean inGame = GameLoop.displayMode == 2;
        if (inGame) {
            long now = System.currentTimeMillis();
            if (GameController.flashActive) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            }
            if (GameController.warningActive) {
                graphics.setColor(COLORS[PICKUP]);
                graphics.fillRect(24, BARS_Y, (int) (7500L - now + GameController.saveTimerA) * 60 / 7500, 4);
            }
            if (GameController.shieldActive) {
                graphics.setColor(COLORS[PICKUP + 1]);
                graphics.fillRect(24, BARS_Y + 6, (int) (7500L - now + GameController.shieldTimer) * 60 / 7500, 4);
            }
        }
        for (int index = 0; index < effects.length; ++index) {
            int[] effect = effects[index];
            if (effect[5] <= 0 || (effect[0] == TOUCH) == inGame) {
                continue;
            }
            int age = LIFE - effect[5];
            graphics.setColor(COLORS[effect[0]]);
            switch (effect[0]) {
                case CRUMBLE:
                    // Four pieces falling apart.
                    for (int piece = 0; piece < 4; ++piece) {
                        graphics.fillRect(effect[1] + piece * effect[3] / 4, effect[2] + age * (2 + piece % 2), effect[3] / 4 - 2, effect[4] / 2);
                    }
                    break;
                case FLASH:
                    graphics.drawRect(effect[1] - age, effect[2] - age, effect[3] + age * 2, effect[4] + age * 2);
                    break;
                case TOUCH:
                    int radius = 20 - effect[5];
                    graphics.drawArc(effect[1] - radius, effect[2] - radius, radius * 2, radius * 2, 0, 360);
                    break;
                default:
                    graphics.fillRect(effect[1] - age, effect[2] - age * 2, effect[3] + age * 2, effect[4]);
                    break;
            }
        }
    }
}
