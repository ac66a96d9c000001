/*
 * Starts the game once: the first startApp stores this MIDlet in the static instance for shared
 * access and launches the title screen on its own thread, while later calls do nothing.
 */
package current;

import javax.microedition.midlet.MIDlet;

import unnamed.TitleScreen;

public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    public Inventory inventory;
    public SceneStack party;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            new Thread(new TitleScreen()).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
