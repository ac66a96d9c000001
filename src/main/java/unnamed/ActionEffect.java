package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/* Base of every script action, and the screen effects the actions share. */
public class ActionEffect {
    int type;

    static StringBuffer pathBuffer = new StringBuffer();
    /* The canvas the shared screens draw on: the title's, set by AudioConfig and InputHandler. */
    static GameCanvas canvas;
    static Graphics graphics;

    /* Reads an action list: a byte count, then each action's type and body. */
    static Vector readActions(DataInputStream in) throws IOException {
        int count = in.readByte();
        Vector list = new Vector(count);
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            ActionEffect action;
            switch (type) {
                case 0: action = new ActionPlayer(in); break;
                case 1: action = new MessageBox(in); break;
                case 2: action = new BattleScreenData(in); break;
                case 3: action = new ActionDialog(in); break;
                case 9: action = new ActionWait(in); break;
                case 11: action = new ActionSprite(in); break;
                case 13: action = new ActionTask(in); break;
                case 19: action = new ActionPlugin(in); break;
                case 37: action = readCondition(in); break;
                case 47: action = new ActionFade(in); break;
                case 48: action = new ActionCommand(in); break;
                default: action = new ActionData(in); break;
            }
            action.type = type;
            list.addElement(action);
        }
        return list;
    }

    private static Condition readCondition(DataInputStream in) throws IOException {
        byte conditionType = in.readByte();
        if (conditionType >= 0 && conditionType <= 4) {
            int id = in.readInt();
            int value = in.readInt();
            return new Condition(readActions(in), readActions(in), id, value, conditionType);
        }
        if (conditionType == 6) {
            String[] names = new String[in.readByte()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            int index = in.readInt();
            return new Condition(readActions(in), readActions(in), names, index, conditionType);
        }
        int value = in.readInt();
        return new Condition(readActions(in), readActions(in), value, conditionType);
    }

    /* Darkens the screen to black over the given number of frames. */
    static void fadeOut(int steps) {
        clear(InputHandler.instance.lineBuffer, 0);
        for (int step = 0; step < steps; step++) {
            draw(InputHandler.instance.graphics, InputHandler.instance.lineBuffer);
            InputHandler.instance.canvas.flushGraphics();
            TitleScreen.sleep(50);
        }
        TitleScreen.fillScreen(InputHandler.instance.graphics, 0);
        InputHandler.instance.canvas.flushGraphics();
    }

    /* Brings the map back from black over the given number of frames. */
    static void fadeIn(int steps) {
        clear(InputHandler.instance.lineBuffer, 0);
        for (int step = 0; step < steps; step++) {
            InputHandler.instance.render();
            for (int pass = step; pass < steps; pass++) {
                draw(InputHandler.instance.graphics, InputHandler.instance.lineBuffer);
            }
            InputHandler.instance.canvas.flushGraphics();
            TitleScreen.sleep(50);
        }
        InputHandler.instance.render();
        InputHandler.instance.canvas.flushGraphics();
    }

    /* Fills the line buffer with rgb at half transparency. */
    static void clear(int[] buffer, int rgb) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0x80000000 | (rgb & 0xFFFFFF);
        }
    }

    /* Blends the line buffer, one column of the screen height, over the whole screen once. */
    static void draw(Graphics g, int[] buffer) {
        Image column = Image.createRGBImage(buffer, 1, buffer.length, true);
        for (int x = 0; x < TitleScreen.screenWidth; x++) {
            g.drawImage(column, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Scrolls the lines up on black until the last has passed or a key is pressed. */
    static void showCredits(String[] lines) {
        TitleScreen.waitForRelease(canvas);
        int top = TitleScreen.screenHeight;
        int height = lines.length * TitleScreen.lineHeight;
        while (top + height > 0 && canvas.getKeyStates() == 0) {
            TitleScreen.fillScreen(graphics, 0);
            graphics.setColor(TitleScreen.textColor);
            for (int line = 0; line < lines.length; line++) {
                graphics.drawString(lines[line], TitleScreen.screenWidth / 2, top + TitleScreen.lineHeight * line, Graphics.HCENTER | Graphics.TOP);
            }
            TitleScreen.clearLowerArea(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(50);
            top--;
        }
        TitleScreen.waitForRelease(canvas);
    }
}
