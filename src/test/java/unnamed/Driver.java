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
        Emulator.start("file");
        Emulator.mainMenu();
        if (args[0].equals("exit")) {
            Emulator.choose(6);
            Emulator.key(Emulator.FIRE);
        } else {
            if (args[0].equals("best")) {
                CheatTest.toggle(5);
                Emulator.choose(1);
                Emulator.waitFor(() -> GameBoard.pairBuffer[0] == 10, 2000);
            } else {
                System.out.println("BEST " + GameBoard.pairBuffer[0] + " " + GameBoard.pairBuffer[1]);
            }
            // As the emulator does when its window is closed.
            MIDletBridge.getMIDletAccess(Midlet.instance).destroyApp(true);
        }
        // The run loop ends, and with it the MIDlet; the headless host itself stays up.
        Emulator.waitFor(() -> !GameEngine.running, 5000);
        System.out.println("ENDED");
        System.exit(0);
    }
}
