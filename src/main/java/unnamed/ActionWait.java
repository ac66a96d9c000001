package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/* 9: waits a number of frames while the map goes on. */
public final class ActionWait extends ActionEffect {
    int frames;

    ActionWait(DataInputStream in) throws IOException {
        frames = in.readInt();
    }

    final void execute() {
        for (int frame = 0; frame < frames; frame++) {
            InputHandler.instance.runFrame();
        }
    }
}
