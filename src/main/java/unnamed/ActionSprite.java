/*
 * Reads a move route: the target, the loop and force flags, then a byte-counted list of commands.
 * Running replaces the target sprite's route, restarts it at step 0 in mode 3 and returns at once,
 * and the sprite follows the route in later frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/* 11: gives the hero (target -1) or a map object a move route. */
public final class ActionSprite extends ActionEffect {
    byte target;
    boolean loop, force;
    Vector route = new Vector();

    ActionSprite(DataInputStream in) throws IOException {
        target = in.readByte();
        loop = in.readBoolean();
        force = in.readBoolean();
        for (int step = in.readByte(); step > 0; step--) {
            route.addElement(new Command(in.readByte(), in.readByte(), in.readByte()));
        }
    }

    static GridSprite spriteOf(byte target) {
        // Any non-negative target indexes the current level's object array.
        return target < 0 ? InputHandler.instance.player : InputHandler.instance.level.objects[target].sprite;
    }

    final void execute() {
        GridSprite sprite = spriteOf(target);
        sprite.script = route;
        sprite.scriptIndex = 0;
        sprite.mode = 3;
        sprite.loopScript = loop;
        sprite.forceMove = force;
    }
}
