/*
 * Holds the fields of the generic script action and runs the screen effects that use them:
 * backgrounds, overlays, flashes and one-shot animations drawn through the shared InputHandler. It
 * also runs the message, system menu and save-slot screens, which are driven by keys. The blocking
 * effects loop drawing and sleeping on the calling thread, then redraw the map so nothing stays on
 * screen. The menus poll getKeyStates once per frame and call waitForRelease before and after, so
 * a single press is not taken twice.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/* The plain script actions: a text, a flag and six numbers whose meaning depends on the type. */
public final class ActionData extends ActionEffect {
    String text;
    boolean flag;
    int param, param2, param3, param4, param5, param6;

    ActionData(DataInputStream in) throws IOException {
        text = in.readUTF();
        flag = in.readBoolean();
        param = in.readInt();
        param2 = in.readInt();
        param3 = in.readInt();
        param4 = in.readInt();
        param5 = in.readInt();
        param6 = in.readInt();
    }

    /* 23: the image text behind the map. */
    final void showPanorama() {
        InputHandler.instance.panorama = InputHandler.instance.loadImage("/images/" + text);
    }

    /* 24: colour param at alpha param2 laid over the map. */
    final void showTint() {
        // The overlay is a fixed 176 by 200 pixels, whatever the screen size.
        int[] pixels = new int[176 * 200];
        // Alpha goes in the top byte and the colour in the low three bytes: param 0x336699 with
        // param2 128 gives 0x80336699.
        int argb = (param2 << 24) | (param & 0xFFFFFF);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        InputHandler.instance.tintLayer = Image.createRGBImage(pixels, 176, 200, true);
    }

    /* 25: the image text laid over the map. */
    final void showFog() {
        InputHandler.instance.tintLayer = InputHandler.instance.loadImage("/images/" + text);
    }

    /* 26: the strip text, param frames wide, animated over the map. */
    final void showWeather() {
        InputHandler handler = InputHandler.instance;
        handler.effectImage = handler.loadImage("/images/" + text);
        // Frame width is the strip width divided by param, so param is the frame count, and a
        // param of 0 throws ArithmeticException.
        handler.effectSprite = new Sprite(handler.effectImage, handler.effectImage.getWidth() / param, handler.effectImage.getHeight());
        handler.effectFrame = 0;
        handler.effectActive = true;
    }

    /* 27: the screen filled with colour param for param2 frames. */
    final void showFlash() {
        InputHandler handler = InputHandler.instance;
        for (int frame = 0; frame < param2; frame++) {
            TitleScreen.fillScreen(handler.graphics, param);
            handler.canvas.flushGraphics();
            // At about 33 ms per frame, a param2 of 30 lasts roughly one second.
            TitleScreen.sleep(33);
        }
        // Redraws the map so the flash colour is gone when the action ends.
        handler.render();
        handler.canvas.flushGraphics();
    }

    /* 14: the strip text, param frames wide, played once at (param2, param3). */
    final void showAnimation() {
        InputHandler handler = InputHandler.instance;
        Image strip = handler.loadImage("/images/" + text);
        Sprite animation = new Sprite(strip, strip.getWidth() / param, strip.getHeight());
        // The position is relative to the screen offset, not to the map.
        animation.setPosition(TitleScreen.offsetX + param2, TitleScreen.offsetY + param3);
        for (int frame = 0; frame < param; frame++) {
            animation.setFrame(frame);
            // The map is redrawn under each frame so earlier frames do not show through.
            handler.render();
            animation.paint(handler.graphics);
            handler.canvas.flushGraphics();
            // At 100 ms per frame, an 8-frame strip plays for 0.8 seconds.
            TitleScreen.sleep(100);
        }
        handler.render();
        handler.canvas.flushGraphics();
    }

    /* 18: the sprite takes the sheet text. */
    final void applyTo(GridSprite sprite) {
        sprite.loadSprite(text, 3, 4);
    }

    /* 22 with param 1: the ending picture text until a key. */
    final void playEnding() {
        // An empty line array, so only the picture is shown.
        showMessage(InputHandler.instance.loadImage("/images/" + text), new String[0]);
    }

    /* The lines on black, below the image when there is one, until a key. */
    static void showMessage(Image image, String[] lines) {
        int top = TitleScreen.offsetY + 30;
        // Draws on the static canvas and graphics, so AudioConfig or InputHandler must have set
        // them before this runs.
        TitleScreen.waitForRelease(canvas);
        TitleScreen.fillScreen(graphics, 0);
        if (image != null) {
            graphics.drawImage(image, TitleScreen.screenWidth / 2, TitleScreen.offsetY + 4, Graphics.HCENTER | Graphics.TOP);
            // The text starts 4 px below the image, because the image itself sits at offsetY + 4.
            top = TitleScreen.offsetY + 8 + image.getHeight();
        }
        graphics.setColor(TitleScreen.textColor);
        for (int line = 0; line < lines.length; line++) {
            graphics.drawString(lines[line], 4 + TitleScreen.offsetX, top + TitleScreen.lineHeight * line, 0);
        }
        TitleScreen.clearLowerArea(graphics);
        canvas.flushGraphics();
        // Polls every 50 ms until any key is down, then waits for release so the press does not
        // reach the next screen.
        while (canvas.getKeyStates() == 0) {
            TitleScreen.sleep(50);
        }
        TitleScreen.waitForRelease(canvas);
    }

    /* The system menu of the game in play. */
    static void openMenu() {
        InputHandler handler = InputHandler.instance;
        // Building the AudioConfig also points ActionEffect's shared canvas and graphics at the
        // game's, which the message screens it opens rely on.
        AudioConfig config = new AudioConfig(handler.cursor, handler.canvas, handler.graphics);
        String[] items = GameStrings.systemMenuItems();
        int index = 0;
        TitleScreen.waitForRelease(handler.canvas);
        while (true) {
            int keyStates = showMenu(config, items, index);
            // Key states of -7 or 42 close the menu; each test compares the whole key mask, so two
            // keys held together match none of these branches.
            if (keyStates == -7 || keyStates == 42) {
                break;
            } else if (keyStates == GameCanvas.UP_PRESSED) {
                // Wraps around: moving up from entry 0 goes to the last entry.
                index = (index + items.length - 1) % items.length;
            } else if (keyStates == GameCanvas.DOWN_PRESSED) {
                index = (index + 1) % items.length;
            } else if (index < 5) {
                config.choose(index, keyStates);
            } else if (keyStates == GameCanvas.FIRE_PRESSED && index == 5 && handler.saveEnabled) {
                chooseSaveSlot(config);
            } else if (keyStates == GameCanvas.FIRE_PRESSED && index == 6) {
                handler.exit(false);
                break;
            }
        }
        TitleScreen.waitForRelease(handler.canvas);
    }

    /* The entries in a frame over the map for one frame; returns the keys pressed. */
    private static int showMenu(AudioConfig config, String[] items, int index) {
        InputHandler handler = InputHandler.instance;
        handler.render();
        MessageBox.drawTiledFrame(TitleScreen.offsetX + 16, TitleScreen.offsetY + 8, 144, items.length * TitleScreen.lineHeight + 16, handler.frameImage);
        config.drawList(items, index);
        handler.canvas.flushGraphics();
        // The 150 ms sleep sets the pace, so a held key moves one entry per frame.
        TitleScreen.sleep(150);
        return handler.canvas.getKeyStates();
    }

    private static void chooseSaveSlot(AudioConfig config) {
        InputHandler handler = InputHandler.instance;
        String[] labels = GameStrings.saveProgressLabels;
        int slot = 0;
        TitleScreen.waitForRelease(handler.canvas);
        while (true) {
            int keyStates = showMenu(config, labels, slot);
            if (keyStates == -7 || keyStates == 42) {
                break;
            } else if (keyStates == GameCanvas.UP_PRESSED || keyStates == GameCanvas.DOWN_PRESSED) {
                // There are only two slots, so up and down both toggle between 0 and 1.
                slot = 1 - slot;
            } else if (keyStates == GameCanvas.FIRE_PRESSED) {
                // After saving, control returns to the system menu.
                handler.saveGame(slot);
                break;
            }
        }
        TitleScreen.waitForRelease(handler.canvas);
    }
}
