/*
 * Runs single screen-effect actions and reads the result as pixels from a 176x200 off-screen image
 * that both the game and ActionEffect draw into. The tests cover pictures, panorama, tint, fog,
 * weather, flash, animation, shake, fades, music and sound, and screens that wait for a key. map
 * and rendered redraw the game before sampling. seenWhile polls a check on a second thread while a
 * blocking action runs, and oneKey times an action against a fire key tapped 300 ms later.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class ScreenEffectTest {
    /**
     * The RGB colours the tests expect wherever npc.png and bat.png are drawn.
     */
    private static final int NPC = 0xF0F0F0, BAT = 0x604080;
    private InputHandler game;
    private Image screen;

    @Before
    public void newGame() {
        game = Phone.newGame(new DebugFlags());
        screen = Image.createImage(176, 200);
        // Sharing one Graphics means effects drawn by ActionEffect land in the same image that
        // pixel samples.
        game.graphics = ActionEffect.graphics = screen.getGraphics();
    }

    private void run(int type, String text, int p1, int p2) {
        // The short form fills in flag false and zeros for the last four numbers.
        run(new Script().data(type, text, false, p1, p2, 0, 0, 0, 0));
    }

    private void run(Script script) {
        // Each run gets a new event, so no state carries over between runs.
        new ScriptEvent((byte) 0, (short) -1).runActions(Phone.actions(script));
    }

    private int[] pixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        // Offset 0 and scan length equal to the width pack the region row by row into the array.
        screen.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    private int pixel(int x, int y) {
        // The alpha byte is masked off so values compare with the 0xRRGGBB constants.
        return pixels(x, y, 1, 1)[0] & 0xFFFFFF;
    }

    private int rendered(int x, int y) {
        game.render();
        return pixel(x, y);
    }

    private int[] map() {
        game.render();
        return pixels(0, 0, 176, 200);
    }

    /* Whether the check held at some moment while the script ran. */
    private boolean seenWhile(Phone.Check check, Script script) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean(), seen = new AtomicBoolean();
        Thread poll = new Thread(() -> {
            while (!done.get()) {
                // compareAndSet from false records only the first true, so a later false sample
                // never clears it.
                seen.compareAndSet(false, check.done());
                TitleScreen.sleep(1);
            }
        });
        poll.start();
        try {
            run(script);
        } finally {
            // Set in finally so the polling thread ends even when the script throws; it is joined
            // before seen is read.
            done.set(true);
        }
        poll.join();
        return seen.get();
    }

    /* Runs the action while one fire key is tapped 300 ms in; the time it took. */
    private long oneKey(int type, String text, boolean flag, int p1) throws InterruptedException {
        long start = System.currentTimeMillis();
        Thread key = Phone.tapLater(300, new int[] {Phone.FIRE});
        run(new Script().data(type, text, flag, p1, 0, 0, 0, 0, 0));
        // Joining ensures the tap thread has finished before the elapsed time is taken.
        key.join();
        return System.currentTimeMillis() - start;
    }

    @Test
    public void pictureIsCentredTransformedAndCleared() {
        // The picture placed at (10, 20) must have its reference pixel at (40, 60), and its own
        // colour must show near the top-left corner at (12, 22).
        run(17, "npc.png", 10, 20);
        assertEquals(40, game.picture.getRefPixelX());
        assertEquals(60, game.picture.getRefPixelY());
        assertEquals(NPC, pixel(12, 22));
        // Rotating by 90 degrees about the reference pixel moves the drawn image, so (2, 60) now
        // shows it and (40, 25) no longer does.
        run(30, "", Sprite.TRANS_ROT90, 0);
        game.render();
        assertEquals(NPC, pixel(2, 60));
        assertNotEquals(NPC, pixel(40, 25));
        // Action 30 runs after action 29 has already removed the picture, so it must also work
        // with no picture present.
        run(new Script().data(29, false, 0, 0, 0).data(30, false, Sprite.TRANS_MIRROR, 0, 0));
        assertNull(game.picture);
    }

    @Test
    public void panoramaTintFogAndClears() {
        run(23, "npc.png", 0, 0);
        // assertSame expects loadImage to return the very object the panorama holds for that path.
        assertSame(game.loadImage("/images/npc.png"), game.panorama);
        // Colour 0x0000FF with alpha 0xFF gives an opaque tint pixel 0xFF0000FF, so the rendered
        // centre is pure blue.
        run(24, "", 0x0000FF, 0xFF);
        int[] argb = new int[1];
        game.tintLayer.getRGB(argb, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF0000FF, argb[0]);
        assertEquals(0x0000FF, rendered(88, 100));
        run(25, "bat.png", 0, 0);
        assertEquals(BAT, rendered(10, 10));
        // Together actions 31 and 28 drop the tint layer and the panorama, and the fog no longer
        // shows at (10, 10).
        run(new Script().data(31, false, 0, 0, 0).data(28, false, 0, 0, 0));
        assertNull(game.tintLayer);
        assertNull(game.panorama);
        assertNotEquals(BAT, rendered(10, 10));
    }

    @Test
    public void weatherAnimatesWithTheTickAndClears() {
        // Weather from bat.png with 2 as its first number gives a 20-pixel-wide effect sprite.
        run(26, "bat.png", 2, 0);
        assertTrue(game.effectActive);
        assertEquals(20, game.effectSprite.getWidth());
        game.tick = 3;
        assertEquals(BAT, rendered(88, 100));
        assertEquals(1, game.effectFrame);
        // Frame 1 at tick 3 and back to 0 at tick 6: render takes the frame from game.tick.
        game.tick = 6;
        game.render();
        assertEquals(0, game.effectFrame);
        run(32, "", 0, 0);
        assertFalse(game.effectActive);
        assertNull(game.effectSprite);
        assertNotEquals(BAT, rendered(88, 100));
    }

    @Test
    public void flashAndAnimationShowThenTheMapReturns() throws Exception {
        int[] map = map();
        // The red flash must appear at some moment, and the screen afterwards must match the
        // snapshot taken before it.
        assertTrue(seenWhile(() -> pixel(88, 100) == 0xFF0000, new Script().data(27, false, 0xFF0000, 8, 0)));
        assertArrayEquals(map, pixels(0, 0, 176, 200));
        // The animation is drawn at (30, 40), so bat colour shows at (35, 45) while it runs, and
        // the map is restored afterwards.
        assertTrue(seenWhile(() -> pixel(35, 45) == BAT, new Script().data(14, "bat.png", false, 2, 30, 40, 0, 0, 0)));
        assertArrayEquals(map, pixels(0, 0, 176, 200));
    }

    @Test
    public void applyToGivesTheHostTheSheet() {
        MapObject npc = game.level.objects[0];
        ((ScriptEvent) npc.events.elementAt(0)).runActions(Phone.actions(new Script().data(18, "hero.png", false, 0, 0, 0, 0, 0, 0)));
        assertEquals("hero.png", npc.sprite.imageName);
    }

    @Test
    public void shakeRunsItsFramesAndResetsTheTranslation() throws Exception {
        int tick = game.tick;
        // A -3 vertical offset is seen while the shake runs, and the tick advancing by exactly 6
        // shows it ran six frames before it cleared and reset the translation.
        assertTrue(seenWhile(() -> game.graphics.getTranslateY() == -3, new Script().action(13, new byte[] {2, 0, 0, 0, 6})));
        assertEquals(tick + 6, game.tick);
        assertNull(game.shake);
        assertEquals(0, game.graphics.getTranslateX() | game.graphics.getTranslateY());
    }

    @Test
    public void shakeModesOffsetByTheirSizeAndReturn() {
        Graphics g = screen.getGraphics();
        // Offset sizes for modes 1 to 6: modes 1 to 3 move y by 1, 3 and 5, modes 4 to 6 move x by
        // the same amounts.
        int[] size = {1, 3, 5, 1, 3, 5};
        for (int mode = 1; mode <= 9; mode++) {
            ScreenShake shake = new ScreenShake(mode);
            int most = 0;
            for (int frame = 0; frame < 400; frame += 2) {
                // The frame index counts two applyShake calls per loop pass, so isShakeStart is
                // true on every other pass.
                assertEquals(frame % 4 == 0, shake.isShakeStart());
                shake.applyShake(g);
                int x = g.getTranslateX(), y = g.getTranslateY();
                if (mode <= 6) {
                    // The first call of each pair pulls the view up or left by the mode's size.
                    assertEquals(mode > 3 ? -size[mode - 1] : 0, x);
                    assertEquals(mode > 3 ? 0 : -size[mode - 1], y);
                }
                // Modes 7 to 9 are checked only by their largest offset, which repeats 1, 3 and 5.
                most = Math.max(most, Math.max(Math.abs(x), Math.abs(y)));
                shake.applyShake(g);
                // The second call of each pair puts the translation at the opposite offset.
                assertEquals(-x, g.getTranslateX());
                assertEquals(-y, g.getTranslateY());
            }
            // For example mode 8 gives (8 - 1) % 3 = 1, expecting a largest offset of 3.
            assertEquals(size[(mode - 1) % 3], most);
        }
        // Modes outside 1 to 9 only reset an existing (4, 4) translation to zero.
        for (int mode : new int[] {0, 10}) {
            g.translate(4, 4);
            new ScreenShake(mode).applyShake(g);
            assertEquals(0, g.getTranslateX() | g.getTranslateY());
        }
    }

    @Test
    public void fadesDarkenToBlackAndBringTheMapBack() {
        int[] map = map();
        // The two fade bodies differ only in their first byte: with 1 the screen ends all black,
        // with 0 the map snapshot returns.
        run(new Script().action(47, new byte[] {1, 0, 0, 0, 3}));
        assertTrue(Arrays.stream(pixels(0, 0, 176, 200)).allMatch(rgb -> (rgb & 0xFFFFFF) == 0));
        run(new Script().action(47, new byte[] {0, 0, 0, 0, 3}));
        assertArrayEquals(map, pixels(0, 0, 176, 200));
        // After the screen is painted white, action 42 must redraw exactly the map.
        TitleScreen.fillScreen(game.graphics, 0xFFFFFF);
        run(42, "", 0, 0);
        assertArrayEquals(map, pixels(0, 0, 176, 200));
    }

    @Test
    public void musicPlaysAndStopsAndSoundIsSkippedWithoutSfx() {
        run(4, "field.mid", 0, 0);
        assertEquals("field.mid", Level.musicName);
        // The latest name always replaces the earlier one in Level.musicName.
        run(4, "none.mid", 0, 0);
        assertEquals("none.mid", Level.musicName);
        // Action 5 with flag true clears the music name.
        run(new Script().data(5, true, 50, 0, 0));
        assertEquals("", Level.musicName);
        run(4, "town.mid", 0, 0);
        boolean sfx = DebugFlags.sfxOn;
        // With sfx off, action 12 must return within 2 s, create no sound player and leave the
        // music name alone; finally restores the flag for other tests.
        DebugFlags.sfxOn = false;
        long start = System.currentTimeMillis();
        try {
            run(12, "field.mid", 1, 0);
        } finally {
            DebugFlags.sfxOn = sfx;
        }
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertNull(Level.soundPlayer);
        assertEquals("town.mid", Level.musicName);
    }

    @Test(timeout = 20000)
    public void endingAndTextWaitForAKey() throws Exception {
        // Action 22 blocks until the key, then leaves the npc image at (88, 10) with black at (2,
        // 2).
        assertTrue(oneKey(22, "npc.png", false, 1) >= 300);
        assertEquals(NPC, pixel(88, 10));
        assertEquals(0, pixel(2, 2));
        // The text screen waits for the key too; it leaves the corner black and something drawn in
        // the top-left 88x30 strip.
        assertTrue(oneKey(46, "hello", false, 0) >= 300);
        assertEquals(0, pixel(175, 199));
        assertTrue(Arrays.stream(pixels(0, 0, 88, 30)).anyMatch(rgb -> (rgb & 0xFFFFFF) != 0));
    }

    @Test(timeout = 10000)
    public void creditsWithTheFlagSetReturnAfterOneKey() throws Exception {
        // With its flag set, action 35 ends on the first key instead of needing the repeated taps
        // SaveTest uses.
        assertTrue(oneKey(35, "", true, 0) >= 300);
    }
}
