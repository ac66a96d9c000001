/*
 * Draws the intro texts from DebugFlags centred on the screen, redrawing them every 100 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/* The header and footer texts of /text/set, shown before the title. */
public final class IntroScreen {
    private GameCanvas canvas;
    private Graphics graphics;

    public IntroScreen(GameCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
    }

    /* Shows the texts for three seconds or until a key. */
    final void show() {
        TitleScreen.waitForRelease(canvas);
        // 30 frames of 100 ms make the three seconds. Keys are checked before each frame is drawn,
        // so a press ends it before the next frame.
        for (int frame = 0; frame < 30 && canvas.getKeyStates() == 0; frame++) {
            TitleScreen.fillScreen(graphics, TitleScreen.backColor);
            graphics.setColor(TitleScreen.textColor);
            graphics.drawString(DebugFlags.headerText, TitleScreen.screenWidth / 2, TitleScreen.offsetY + 40, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(DebugFlags.footerText, TitleScreen.screenWidth / 2, TitleScreen.offsetY + 140, Graphics.HCENTER | Graphics.TOP);
            TitleScreen.clearLowerArea(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }
    }
}
