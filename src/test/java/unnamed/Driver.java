package unnamed;

import org.microemu.MIDletBridge;

import telvavio.Midlet;

/**
 * Runs the MIDlet in a JVM of its own, for the tests that end it or start it again: "exit" leaves
 * from the menu, "best" sets the best per player type with debug toggle 5 and closes, "show" prints
 * the best and closes.
 */
public final class Driver {
    private Driver() {}

    public static void main(String[] args) throws Exception {
        try {
            play(args);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
    }

    private static void play(String[] args) throws Exception {
        Emulator.start("file");
        Emulator.mainMenu();
        if (args[0].equals("exit")) {
            Emulator.choose(6);
            // Yes: the MIDlet is gone before the key comes up.
            Emulator.press(Emulator.FIRE);
        } else {
            if (args[0].equals("best")) {
                CheatTest.toggle(5);
                Emulator.choose(1);
                Emulator.waitFor(() -> GameBoard.pairBuffer[0] == 10, 2000);
            }
            // As the emulator does when its window is closed.
            MIDletBridge.getMIDletAccess(Midlet.instance).destroyApp(true);
        }
        // The run loop ends, and with it the MIDlet; the headless host itself stays up.
        Emulator.waitFor(() -> !GameEngine.running, 5000);
        System.out.println(args[0].equals("show") ? "BEST " + GameBoard.pairBuffer[0] + " " + GameBoard.pairBuffer[1] : "ENDED");
        System.exit(0);
    }
}
