/*
 * Draws and drives the settings list of the title screen, and through choose and drawList also the
 * first five entries of the in-game system menu. The constructor keeps the cursor, canvas and
 * graphics, and it also sets ActionEffect's shared canvas and graphics, which the message and
 * credits screens draw on, so an instance must be built before those screens run. Volume is
 * static, so it carries across instances and from the title into the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/* The settings list of the title, whose first five entries the system menu shares. */
public final class AudioConfig {
    /**
     * A volume percentage from 0 to 100 in steps of 10, starting at 60.
     */
    private static int volume = 60;
    private Sprite cursor;
    private GameCanvas canvas;
    private Graphics graphics;

    public AudioConfig(Sprite cursor, GameCanvas canvas, Graphics graphics) {
        this.cursor = cursor;
        this.canvas = canvas;
        this.graphics = graphics;
        ActionEffect.canvas = canvas;
        ActionEffect.graphics = graphics;
    }

    static int volume() {
        return volume;
    }

    final void show() {
        String[] items = {GameStrings.musicLabel(), GameStrings.volumeLabel(), GameStrings.controlsLabel(),
                GameStrings.creditsLabel(), GameStrings.versionNotesLabel(), GameStrings.returnToMenuLabel()};
        int index = 0;
        TitleScreen.waitForRelease(canvas);
        while (true) {
            TitleScreen.fillScreen(graphics, 0);
            drawList(items, index);
            TitleScreen.clearLowerArea(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(150);
            int keyStates = canvas.getKeyStates();
            // Closes on -7, on 42, or on fire over the last entry, which is the return item.
            if (keyStates == -7 || keyStates == 42 || (keyStates == GameCanvas.FIRE_PRESSED && index == items.length - 1)) {
                break;
            } else if (keyStates == GameCanvas.UP_PRESSED) {
                index = (index + items.length - 1) % items.length;
            } else if (keyStates == GameCanvas.DOWN_PRESSED) {
                index = (index + 1) % items.length;
            } else if (index < items.length - 1) {
                choose(index, keyStates);
            }
        }
        TitleScreen.waitForRelease(canvas);
    }

    /* Fire toggles the music or opens controls, credits and version; left and right set the volume. */
    final void choose(int item, int keyStates) {
        // Volume reacts to left and right, not fire: from 60, right gives 70, and at 100 it stays
        // at 100. Level.setVolume is called even when the value has not changed.
        if (item == 1) {
            if (keyStates == GameCanvas.LEFT_PRESSED) {
                volume = Math.max(0, volume - 10);
            } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
                volume = Math.min(100, volume + 10);
            }
            Level.setVolume(volume);
            return;
        }
        // All the other entries act on fire only.
        if (keyStates != GameCanvas.FIRE_PRESSED) {
            return;
        }
        switch (item) {
            case 0:
                // Toggles the music flag; turning it on plays Level.musicName from /sound/ again,
                // and turning it off pauses the music.
                DebugFlags.musicOn = !DebugFlags.musicOn;
                if (DebugFlags.musicOn) {
                    Level.playMusic("/sound/", Level.musicName, -1);
                } else {
                    Level.pauseMusic();
                }
                break;
            case 2:
                showSections(GameStrings.keyHelpLines());
                break;
            case 3:
                ActionEffect.showCredits(GameStrings.creditsLines());
                break;
            case 4:
                ActionData.showMessage(null, GameStrings.aboutLines());
                break;
        }
    }

    /* Each section of the lines, up to its empty line, on its own page until a key. */
    private void showSections(String[] lines) {
        int start = 0;
        // Runs up to lines.length inclusive so the last section, which has no empty line after it,
        // still gets a page. For example, the lines a, b, "", c give the pages [a, b] and [c], and
        // two empty lines in a row give an empty page.
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].equals("")) {
                String[] page = new String[i - start];
                System.arraycopy(lines, start, page, 0, page.length);
                ActionData.showMessage(null, page);
                start = i + 1;
            }
        }
    }

    /* The entries with the music and volume values, the chosen one in red beside the cursor. */
    final void drawList(String[] items, int index) {
        int x = TitleScreen.offsetX + 40;
        int y = TitleScreen.offsetY + 16;
        for (int i = 0; i < items.length; i++) {
            graphics.setColor(i == index ? 0xFF0000 : TitleScreen.textColor);
            String label = items[i];
            // Entries are matched by their label text, so a list's strings show these values only
            // when they equal these labels.
            if (items[i].equals(GameStrings.musicLabel())) {
                label += " " + (DebugFlags.musicOn ? GameStrings.yesText() : GameStrings.noText());
            } else if (items[i].equals(GameStrings.volumeLabel())) {
                label += " " + volume;
            }
            graphics.drawString(label, x, y + TitleScreen.lineHeight * i, Graphics.LEFT | Graphics.TOP);
        }
        cursor.setVisible(true);
        // The cursor sits to the left of the chosen entry, 3 px lower to line up with the text.
        cursor.setPosition(x - cursor.getWidth(), y + TitleScreen.lineHeight * index + 3);
        cursor.paint(graphics);
    }
}
