package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/* 48: one route step done at once by the hero (target -1) or a map object. */
public final class ActionCommand extends ActionEffect {
    byte target;
    Command command;

    ActionCommand(DataInputStream in) throws IOException {
        target = in.readByte();
        command = new Command(in.readByte(), in.readByte(), in.readByte());
    }

    /* Runs the step as a one-step route and waits until the sprite has finished it. */
    final void execute() {
        GridSprite sprite = ActionSprite.spriteOf(target);
        Vector script = sprite.script;
        int scriptIndex = sprite.scriptIndex;
        byte mode = sprite.mode;
        boolean loopScript = sprite.loopScript;
        Vector step = new Vector();
        step.addElement(command);
        sprite.script = step;
        sprite.scriptIndex = 0;
        sprite.mode = 3;
        sprite.loopScript = false;
        sprite.tickCounter = sprite.pauseTicks;
        while (sprite.scriptIndex == 0 || sprite.movingUp || sprite.movingDown || sprite.movingLeft || sprite.movingRight) {
            InputHandler.instance.runFrame();
        }
        sprite.script = script;
        sprite.scriptIndex = scriptIndex;
        sprite.mode = mode;
        sprite.loopScript = loopScript;
    }
}
