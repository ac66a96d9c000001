package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/* 47: fades the map out to black or back in over a number of steps. */
public final class ActionFade extends ActionEffect {
    boolean out;
    int steps;

    ActionFade(DataInputStream in) throws IOException {
        out = in.readBoolean();
        steps = in.readInt();
    }

    final void execute() {
        if (out) {
            fadeOut(steps);
        } else {
            fadeIn(steps);
        }
    }
}
