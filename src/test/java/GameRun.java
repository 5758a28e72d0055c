import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in this JVM with MicroEmulator's Headless and presses keys on its GameCanvas2. */
final class GameRun {
    static GameAppBase app;
    static GameCanvas2 canvas;

    // the game's keys, as a phone held sideways sends them (GameCanvas2.mapKey turns them)
    static final int U = -4, D = -3, L = -1, R = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas2 start() throws Exception {
        // The MIDlet is started only once per JVM, and every test shares this canvas.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameAppBase", "--propertiesjad", "target/test-classes/game.jad"});
            // This waits up to 200 x 20 ms = 4 s. canvas stays null if the GameCanvas2 never
            // shows.
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(20);
                app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
                if (app != null && Display.getDisplay(app).getCurrent() instanceof GameCanvas2) {
                    canvas = (GameCanvas2) Display.getDisplay(app).getCurrent();
                }
            }
        }
        return canvas;
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        // The pauses let the game thread see the key down and then up, before the next press.
        Thread.sleep(60);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    interface Check {
        boolean ok();
    }

    /** Waits up to the given seconds, a frame at a time, for the check; false if it never held. */
    static boolean waitFor(Check check, int seconds) throws InterruptedException {
        // Each second is 20 checks 50 ms apart. One more check follows the last sleep.
        for (int i = 0; i < seconds * 20; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.ok();
    }
}
