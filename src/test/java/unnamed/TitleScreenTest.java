/*
 * Runs JUnit tests on TitleScreen and AudioConfig against a phone that is started once for the
 * whole class. Some tests build fresh screens and check the statics and DebugFlags that the
 * constructor fills, how key codes are mapped, and how the settings choices behave. The menu test
 * uses the screen held by Phone and reads the private menuIndex through reflection. It detects the
 * menu loop by scanning the stacks of all threads for runMainMenu. The static started field is
 * shared by the menu test and press, so press only works once that test has assigned it.
 */
package unnamed;

import static org.junit.Assert.*;

import current.RPGMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class TitleScreenTest {
    private static TitleScreen started;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /**
     * Opens a private TitleScreen field by name; a wrong name throws NoSuchFieldException and
     * fails the test.
     */
    private static Field field(String name) throws Exception {
        Field field = TitleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void textSetFillsTheStaticsInItsOrder() throws Exception {
        // The statics are first set to values that the constructor must overwrite, so each
        // assertion below proves the constructor wrote the value and that it is not left over from
        // another test.
        TitleScreen.screenWidth = 1;
        TitleScreen.screenHeight = 1;
        TitleScreen.backColor = 1;
        TitleScreen.hintColor = 1;
        DebugFlags.musicOn = false;
        DebugFlags.sfxOn = false;
        DebugFlags.headerText = "";
        DebugFlags.footerText = "";
        TitleScreen title = new TitleScreen();
        assertEquals(176, TitleScreen.screenWidth);
        assertEquals(200, TitleScreen.screenHeight);
        assertEquals((byte) 0, field("keyLayout").get(title));
        assertTrue(DebugFlags.musicOn);
        assertTrue(DebugFlags.sfxOn);
        assertEquals("本游戏纯属虚构", DebugFlags.headerText);
        assertEquals("请适度游戏，享受健康生活", DebugFlags.footerText);
        assertEquals(0, TitleScreen.backColor);
        assertEquals(0xFFFFFF, TitleScreen.hintColor);
    }

    @Test
    public void softKeysOfEachLayoutMapToTheCommonCodes() throws Exception {
        TitleScreen title = new TitleScreen();
        // Each case is {layout, key code pressed, expected getKeyStates}; for example, layout 1
        // turns -22 into -7, layout 0 turns -22 into 0, and layout 0 passes 42 through unchanged.
        int[][] cases = {{0, -7, -7}, {0, -6, -6}, {0, 42, 42}, {0, -22, 0},
                {1, -22, -7}, {1, -21, -6}, {1, -7, 0}, {2, -22, -7}, {2, -21, -6},
                {3, -7, -6}, {3, -6, -7}, {4, -11, -7}, {4, -10, -6}, {4, -6, 0}};
        for (int i = 0; i < cases.length; i++) {
            field("keyLayout").set(title, (byte) cases[i][0]);
            title.keyPressed(cases[i][1]);
            assertEquals("layout " + cases[i][0] + " key " + cases[i][1], cases[i][2], title.getKeyStates());
            // A second read must give 0, so getKeyStates clears the state once it is read, and one
            // case cannot leak into the next.
            assertEquals(0, title.getKeyStates());
        }
    }

    @Test
    public void settingsToggleTheMusicAndClampTheVolume() {
        AudioConfig config = new AudioConfig(new Sprite(Image.createImage(8, 8)), new TitleScreen(), Image.createImage(1, 1).getGraphics());
        DebugFlags.musicOn = true;
        Level.playMusic("/sound/", "system_title.mid", -1);
        // LEFT on entry 0 leaves music on and FIRE toggles it, while the track name stays set
        // across both toggles.
        config.choose(0, GameCanvas.LEFT_PRESSED);
        assertTrue(DebugFlags.musicOn);
        config.choose(0, GameCanvas.FIRE_PRESSED);
        assertFalse(DebugFlags.musicOn);
        assertEquals("system_title.mid", Level.musicName);
        config.choose(0, GameCanvas.FIRE_PRESSED);
        assertTrue(DebugFlags.musicOn);
        assertEquals("system_title.mid", Level.musicName);

        int[] keys = {GameCanvas.LEFT_PRESSED, GameCanvas.RIGHT_PRESSED, GameCanvas.RIGHT_PRESSED, GameCanvas.FIRE_PRESSED, GameCanvas.LEFT_PRESSED};
        // Volume after each batch: ten LEFTs reach 0, one RIGHT gives 10, twelve RIGHTs stop at
        // 100, FIRE keeps 100, and four LEFTs give 60, so one step is 10 and the top is clamped at
        // 100.
        int[] times = {10, 1, 12, 1, 4};
        int[] volumes = {0, 10, 100, 100, 60};
        for (int i = 0; i < keys.length; i++) {
            for (int n = 0; n < times[i]; n++) {
                config.choose(1, keys[i]);
            }
            assertEquals(volumes[i], AudioConfig.volume());
        }
    }

    /**
     * Returns true if some thread's stack holds TitleScreen.runMainMenu at the moment of the
     * snapshot.
     */
    private static boolean menuRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals(TitleScreen.class.getName()) && element.getMethodName().equals("runMainMenu")) {
                    return thread.isAlive();
                }
            }
        }
        return false;
    }

    /**
     * Sends a press and a release through the emulator display, waits up to 2000 ms for menuIndex
     * to move away from from, then sleeps 450 ms; the result of waitFor is not checked here, and
     * the caller's assertEquals checks the index.
     */
    private static void press(int keyCode, final int from) throws Exception {
        final Field index = field("menuIndex");
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                try {
                    return index.getInt(started) != from;
                } catch (IllegalAccessException e) {
                    // IllegalAccessException is checked, so it is wrapped to fit done, which
                    // declares no exceptions.
                    throw new RuntimeException(e);
                }
            }
        }, 2000);
        TitleScreen.sleep(450);
    }

    @Test
    public void mainMenuWrapsUpAndDownOverItsFourEntries() throws Exception {
        // The shown screen must be the one Phone holds, because press reads menuIndex from
        // started.
        started = Phone.title;
        Display.getDisplay(RPGMIDlet.instance).setCurrent(started);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Display.getDisplay(RPGMIDlet.instance).getCurrent() == started;
            }
        }, 2000));
        // The test expects STAR on the title screen to enter the menu loop, and it waits up to
        // 3000 ms for that.
        Phone.tap(Phone.STAR);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return menuRuns();
            }
        }, 3000));
        // The index is forced to 0 so that UP must wrap to 3, the last of four entries, and DOWN
        // from 3 wraps back to 0; menuRuns after each press shows the loop survived the wrap.
        field("menuIndex").setInt(started, 0);
        press(Phone.UP, 0);
        assertEquals(3, field("menuIndex").getInt(started));
        assertTrue(menuRuns());
        press(Phone.DOWN, 3);
        assertEquals(0, field("menuIndex").getInt(started));
        assertTrue(menuRuns());
    }
}
