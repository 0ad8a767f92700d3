package unnamed;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import telvavio.Midlet;

/**
 * Starts the MIDlet once per test JVM in headless MicroEmulator and drives it through the
 * emulator's display, as a user's keys and pointer would.
 */
final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    private static boolean started;

    private Emulator() {}

    static void start() {
        start("memory");
    }

    /** Starts the MIDlet once, with its record stores in memory or in files. */
    static synchronized void start(String recordStores) {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", recordStores, "--appclassloader", "system", "telvavio.Midlet"});
        }
        waitFor(() -> GameEngine.running, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A key held for a frame, then let go. */
    static void key(int key) {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        frames(3);
        display().pointerReleased(x, y);
        frames(3);
    }

    /** Waits for count frames, a tick and a paint each, after what was sent. */
    static void frames(int count) {
        // Each paint moves the clock; the first two may come before the game takes it.
        for (int frame = -2; frame < count; ++frame) {
            long clock = GameEngine.getElapsedTime();
            waitFor(() -> GameEngine.getElapsedTime() != clock, 5000);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    /** Leaves whatever shows for the main menu, with the soft keys a user would press. */
    static void mainMenu() {
        start();
        waitFor(() -> GameLoop.currentScreen != 7, 10000);
        for (int tries = 0; GameLoop.currentScreen != 37; ++tries) {
            if (tries > 5) {
                throw new AssertionError("stuck on screen " + GameLoop.currentScreen);
            }
            key(GameLoop.currentScreen == 16 ? FIRE : SOFT_RIGHT);
        }
    }

    /** Moves the marked row of the current list to index with DOWN, and takes it with FIRE. */
    static void choose(int index) {
        for (int tries = 0; GameLoop.selectedIndex != index; ++tries) {
            if (tries > 10) {
                throw new AssertionError("row " + index + " never marked");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** The colour of a pixel on the emulator's screen, without alpha. */
    static int pixel(int x, int y) {
        // Between paints.
        return afterEvents(() -> {
            int[] rgb = new int[1];
            ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        });
    }

    /** What value gives on the painting thread, after the events sent before. */
    static int afterEvents(IntSupplier value) {
        int[] result = {-1};
        javax.microedition.lcdui.Display.getDisplay(Midlet.instance).callSerially(() -> result[0] = value.getAsInt());
        waitFor(() -> result[0] != -1, 5000);
        return result[0];
    }

    /** A new game from the main menu's row for the player type, no items on its first floors. */
    static void startGame(int type) {
        mainMenu();
        choose(1 + type);
        waitFor(() -> GameLoop.displayMode == 2, 2000);
        // Items stop the crumble or throw the player up; a long run's jump skips floors.
        for (int row = 1; row < 8; ++row) {
            GameBoard.findTileByValue(row).setSelected(false);
        }
        overhead(GameBoard.findTileByValue(1));
    }

    static boolean standing() {
        return !PlayerController.isInAir() && !PlayerController.isSettled();
    }

    /** Climbs until done holds. */
    static void climbUntil(BooleanSupplier done) {
        for (int tries = 0; !done.getAsBoolean(); ++tries) {
            if (tries > 15 || GameLoop.displayMode != 2) {
                throw new AssertionError("stuck on floor " + GameController.progressStage);
            }
            climbOne();
        }
    }

    /** Steers under the next floor up and jumps. */
    static void climbOne() {
        Tile here = GameBoard.findTileByValue(GameController.progressStage);
        Tile next = GameBoard.findTileByValue(GameController.progressStage + 1);
        int target = next.getX() + next.getWidth() / 2;
        int margin = next.getWidth() / 2 - 12;
        int key = bodyCentre() > target ? LEFT : RIGHT;
        int end = key == LEFT ? here.getX() + 4 : here.getX() + here.getWidth() - 4;
        press(key);
        // Lets go at the next floor's near side or its own floor's end, then jumps coasting.
        waitFor(() -> (key == LEFT ? bodyCentre() < Math.max(target + margin, end) : bodyCentre() > Math.min(target - margin, end)) || !standing() || GameLoop.displayMode != 2, 3000);
        release(key);
        key(FIRE);
        waitFor(() -> standing() || GameLoop.displayMode != 2, 5000);
    }

    static void overhead(Tile floor) {
        floor.setPosition(bodyCentre() - floor.getWidth() / 2 << 10);
    }

    static int bodyCentre() {
        return PlayerController.getTrackX() + PlayerController.getLeftMargin() + PlayerController.getBodyWidth() / 2;
    }
}
