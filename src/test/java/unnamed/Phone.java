package unnamed;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the game's MIDlet once in MicroEmulator's headless phone, and drives it as a player would. */
final class Phone {
    /* The title that the MIDlet itself started. */
    static TitleScreen title;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    static synchronized void start() {
        if (RPGMIDlet.instance != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "current.RPGMIDlet"});
        waitFor(new Check() { public boolean done() { return "system_title.mid".equals(Level.musicName); } }, 20000);
        title = (TitleScreen) Display.getDisplay(RPGMIDlet.instance).getCurrent();
    }

    interface Check {
        boolean done();
    }

    /* Waits until the check holds; false when the time runs out first. */
    static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            TitleScreen.sleep(20);
        }
        return true;
    }

    /* A key pressed and released on the shown canvas, held long enough for one 200 ms poll. */
    static void tap(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        TitleScreen.sleep(250);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        TitleScreen.sleep(100);
    }

    /* Taps the keys one by one on another thread, after a pause, for screens that wait for keys. */
    static Thread tapLater(final int pauseMillis, final int[] keyCodes) {
        Thread thread = new Thread() {
            public void run() {
                for (int i = 0; i < keyCodes.length; i++) {
                    TitleScreen.sleep(pauseMillis);
                    tap(keyCodes[i]);
                }
            }
        };
        thread.start();
        return thread;
    }

    /*
     * A new game as TitleScreen starts one (a fresh inventory and state, characters 1 to 5), on a
     * canvas of its own that is shown; its frames go to an off-screen image.
     */
    static InputHandler newGame(DebugFlags state) {
        start();
        TitleScreen canvas = new TitleScreen();
        ScriptEvent.skipEvents = false;
        RPGMIDlet.instance.inventory = new Inventory();
        RPGMIDlet.instance.party = new SceneStack();
        for (int id = 1; id <= 5; id++) {
            RPGMIDlet.instance.party.push(id);
        }
        Sprite cursor = new Sprite(Image.createImage(8, 8));
        return new InputHandler(canvas, Image.createImage(176, 200).getGraphics(), cursor, new int[200], state);
    }

    /* The action list that the bytes of a Script hold. */
    static Vector actions(Script script) {
        try {
            return ActionEffect.readActions(new DataInputStream(new ByteArrayInputStream(script.toBytes())));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
