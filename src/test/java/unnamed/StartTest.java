/*
 * Checks that after Phone.start() the MIDlet instance exists, its current screen is a TitleScreen,
 * and the static screen width is 176.
 */
package unnamed;

import static org.junit.Assert.*;

import current.RPGMIDlet;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void thePhoneStartsTheMidletAndItsTitle() {
        Phone.start();
        assertNotNull(RPGMIDlet.instance);
        assertTrue(Display.getDisplay(RPGMIDlet.instance).getCurrent() instanceof TitleScreen);
        assertEquals(176, TitleScreen.screenWidth);
    }
}
