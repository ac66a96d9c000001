/*
 * Reads a shake mode and a frame count. Running installs a ScreenShake on the handler and runs
 * that many map frames, vibrating for 50 ms each time the shake reports a start. It then removes
 * the shake and redraws the map without it.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

/* 13: shakes the screen for a number of frames. */
public final class ActionTask extends ActionEffect {
    byte shakeMode;
    int frames;

    ActionTask(DataInputStream in) throws IOException {
        shakeMode = in.readByte();
        frames = in.readInt();
    }

    final void execute() {
        InputHandler handler = InputHandler.instance;
        handler.shake = new ScreenShake(shakeMode);
        for (int frame = 0; frame < frames; frame++) {
            if (handler.shake.isShakeStart()) {
                Display.getDisplay(RPGMIDlet.instance).vibrate(50);
            }
            handler.runFrame();
        }
        handler.shake = null;
        handler.render();
        handler.canvas.flushGraphics();
    }
}
