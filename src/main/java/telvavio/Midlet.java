/*
 * Entry point: the first startApp records the instance and starts the engine and game loop, and
 * later calls do nothing; pausing saves state and destroying stops the loop.
 */
package telvavio;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.GameLoop;

public class Midlet extends MIDlet {
    public static Midlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameEngine.start(this);
            GameLoop.init();
            GameLoop.start();
        }
    }

    protected void pauseApp() {
        GameEngine.saveState();
    }

    protected void destroyApp(boolean unconditional) {
        GameLoop.stop();
    }
}
