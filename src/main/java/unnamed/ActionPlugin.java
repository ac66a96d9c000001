/*
 * Reads a repeat action: a count, then a nested action list read recursively. Running hands that
 * list to the event that many times, or not at all when the count is zero or less.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/* 19: runs its own list a number of times. */
public final class ActionPlugin extends ActionEffect {
    int times;
    Vector actions;

    ActionPlugin(DataInputStream in) throws IOException {
        times = in.readInt();
        actions = readActions(in);
    }

    final void run(ScriptEvent event) {
        for (int i = 0; i < times; i++) {
            event.runActions(actions);
        }
    }
}
