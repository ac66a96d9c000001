/*
 * Tests the shop, the item, money and party actions, and the conditions on items, members and
 * money. It also holds the key-driving code SaveTest uses: play runs an action list on a worker
 * thread while the test thread taps keys into the emulator display, then either keeps tapping one
 * key until the list ends or fails if the list outlasts its keys. tap sends each press and release
 * as a pair, and ids lists the active party as a digit string.
 */
package unnamed;

import static org.junit.Assert.*;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneEntry;
import current.SceneStack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ShopTest {
    /**
     * As a code, WAIT means a longer pause with no tap.
     */
    static final int WAIT = 0;
    static final int L = Phone.LEFT, R = Phone.RIGHT, F = Phone.FIRE;

    InputHandler game;
    ScriptEvent event = new ScriptEvent((byte) 0, (short) -1);

    @Before
    public void newGame() {
        game = Phone.newGame(new DebugFlags());
    }

    /* A press and release that exactly one poll of getKeyStates sees. */
    static void tap(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The press and release are sent together while holding the lock of the current
        // Displayable.
        synchronized (Display.getDisplay(RPGMIDlet.instance).getCurrent()) {
            display.keyPressed(code);
            display.keyReleased(code);
        }
    }

    /*
     * Runs the list on another thread and taps the keys 300 ms apart (WAIT: 1.3 s) once ready holds;
     * then taps `then` until the list ends, or with `then` 0 fails if it has not ended within 3 s.
     */
    static void play(final ScriptEvent event, Script script, int[] codes, int then, Phone.Check ready) throws Throwable {
        final Vector list = Phone.actions(script);
        // Holds any throwable from the worker so it can be rethrown on the test thread, assertion
        // failures included.
        final Throwable[] error = new Throwable[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    event.runActions(list);
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        };
        thread.start();
        if (ready != null) {
            assertTrue(Phone.waitFor(ready, 5000));
        }
        for (int i = 0; i < codes.length; i++) {
            TitleScreen.sleep(codes[i] == WAIT ? 1300 : 300);
            if (codes[i] != WAIT) {
                tap(codes[i]);
            }
        }
        // With then 0 the list gets 3 s to end by itself; otherwise the fallback taps start after
        // 300 ms.
        thread.join(then == 0 ? 3000 : 300);
        // open is taken before the fallback taps, so a list that ends only because of them still
        // fails the test.
        boolean open = then == 0 && thread.isAlive();
        for (int i = 0; i < 60 && thread.isAlive(); i++) {
            // At most 60 taps 300 ms apart; with then 0 they alternate FIRE and STAR to close
            // whatever is left open.
            tap(then != 0 ? then : i % 2 == 0 ? F : Phone.STAR);
            thread.join(300);
        }
        // A worker error is rethrown before the open check, so the real failure is reported.
        if (error[0] != null) {
            throw error[0];
        }
        assertFalse("the screen stayed open after the keys", open);
        assertFalse(thread.isAlive());
    }

    void shop(int mode, int rate, int[] items, int[] equipment, int[] codes) throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The body has mode and rate, six empty strings, the entry count, then each entry as an
        // equipment flag and an id, items first.
        out.writeInt(mode);
        out.writeInt(rate);
        for (int i = 0; i < 6; i++) {
            out.writeUTF("");
        }
        out.writeByte(items.length + equipment.length);
        for (int i = 0; i < items.length + equipment.length; i++) {
            out.writeBoolean(i >= items.length);
            out.writeInt(i < items.length ? items[i] : equipment[i - items.length]);
        }
        play(event, new Script().action(3, bytes.toByteArray()), codes, 0, null);
    }

    Inventory inventory() {
        return RPGMIDlet.instance.inventory;
    }

    @Test
    public void buyingPaysPriceTimesRateTimesQuantity() throws Throwable {
        // Buying five of item 1 at rate 2 spends all the money; the asserts imply a start of 100
        // and a price of 10 (5 x 10 x 2 = 100).
        shop(1, 2, new int[] {1}, new int[] {101}, new int[] {WAIT, R, R, R, R, R, F, L, F, WAIT, Phone.STAR});
        assertEquals(0, inventory().money);
        assertEquals(5, inventory().findItem(1)[1]);
        assertNull(inventory().findEquipment(101));
    }

    @Test
    public void buyingStopsAtTheMoneyAndPaysOnlyForWhatFits() throws Throwable {
        // With 97 already held, only 2 more fit under 99, so the rate-1 purchase costs 2 x 10 = 20
        // and leaves 80.
        inventory().addItem(1, 97);
        shop(1, 1, new int[] {1}, new int[] {101},
                new int[] {WAIT, R, R, R, F, L, F, WAIT, Phone.DOWN, R, R, F, L, F, WAIT, Phone.STAR});
        assertEquals(99, inventory().findItem(1)[1]);
        assertEquals(80, inventory().money);
        assertNull(inventory().findEquipment(101));
    }

    @Test
    public void sellingPaysPriceOverRatePerUnitAndEndsWithTheList() throws Throwable {
        inventory().addItem(1, 3);
        inventory().addItem(3, 1);
        inventory().addEquipment(inventory().getEquipment(102), 1);
        shop(2, 3, new int[0], new int[0], new int[] {WAIT, R, R, R, R, F, L, F, WAIT, R, F, L, F, WAIT, F});
        // Three of item 1 at 10 / 3 = 3 each give 9, and equipment 102 gives 40 / 3 = 13, so money
        // reaches 122.
        assertEquals(100 + 3 * 3 + 40 / 3, inventory().money);
        assertNull(inventory().findItem(1));
        assertNull(inventory().findEquipment(102));
        assertEquals(1, inventory().findItem(3)[1]);
    }

    @Test
    public void itemMoneyAndPartyActionsChangeTheGame() {
        game.state.variables[4] = 7;
        // Item 1 gets +5, -2, then -10, which leaves none. Item 2 gets the 7 held in variable 4,
        // then 200 more, capped at 99. Money is 100 + 50 - 7 = 143, the last amount read from
        // variable 4.
        event.runActions(Phone.actions(new Script()
                .data(15, true, 1, 0, 5).data(15, false, 1, 0, 2)
                .data(15, true, 2, 1, 4).data(15, true, 2, 0, 200).data(15, false, 1, 0, 10)
                .data(16, true, 0, 50, 0).data(16, false, 1, 4, 0)));
        assertNull(inventory().findItem(1));
        assertEquals(99, inventory().findItem(2)[1]);
        assertEquals(143, inventory().money);

        SceneStack party = RPGMIDlet.instance.party;
        event.runActions(Phone.actions(new Script()
                .data(34, true, 2, 0, 0).data(34, true, 3, 0, 0).data(34, true, 4, 0, 0)));
        assertEquals("123", ids(party));
        assertFalse(((SceneEntry) party.members.elementAt(3)).hasState(SceneEntry.STATE_IN_PARTY));
        // Member 1 leaves, 2 is already in, and removing 9 (never in) does nothing, giving "23";
        // members keeps its order, so index 0 is still member 1.
        event.runActions(Phone.actions(new Script()
                .data(34, false, 1, 0, 0).data(34, true, 2, 0, 0).data(34, false, 9, 0, 0)));
        assertEquals("23", ids(party));
        assertFalse(((SceneEntry) party.members.elementAt(0)).hasState(SceneEntry.STATE_IN_PARTY));
        assertTrue(((SceneEntry) party.members.elementAt(1)).hasState(SceneEntry.STATE_IN_PARTY));
    }

    static String ids(SceneStack party) {
        String ids = "";
        for (int i = 0; i < party.active.size(); i++) {
            ids += ((SceneEntry) party.active.elementAt(i)).id;
        }
        return ids;
    }

    /* Runs a condition whose true list sets variable 0 to 1 and whose false list sets it to 2. */
    boolean holds(int type, int a, int b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        // Types below 5 carry two ints; type 5 carries only b.
        if (type < 5) {
            out.writeInt(a);
        }
        out.writeInt(b);
        game.state.variables[0] = 0;
        event.runActions(Phone.actions(new Script().action(37, bytes.toByteArray())
                .list(new Script().data(7, "", false, 0, -1, 0, 0, 1, 0))
                .list(new Script().data(7, "", false, 0, -1, 0, 0, 2, 0))));
        // Ensures one of the two lists actually ran.
        assertTrue(game.state.variables[0] != 0);
        return game.state.variables[0] == 1;
    }

    @Test
    public void conditionsChooseTheirLists() throws IOException {
        // For type 0 with 3 of item 1 held, b = 2 holds and b = 3 fails, so the count must exceed
        // b; an absent item fails even against 0.
        assertFalse(holds(0, 1, 0));
        inventory().addItem(1, 3);
        assertTrue(holds(0, 1, 2));
        assertFalse(holds(0, 1, 3));

        SceneEntry hero = (SceneEntry) RPGMIDlet.instance.party.members.elementAt(0);
        assertTrue(holds(1, 1, SceneEntry.STATE_IN_PARTY));
        assertFalse(holds(1, 2, SceneEntry.STATE_IN_PARTY));
        assertFalse(holds(1, 1, SceneEntry.STATE_DOWN));
        hero.hp = 0;
        assertTrue(holds(1, 1, SceneEntry.STATE_DOWN));

        assertTrue(holds(2, 1, 0));
        assertFalse(holds(2, 1, 1));
        hero.experience = 50;
        // Member 1's experience of 50 beats 49 but not 50, and a member 9 fails even against -1.
        assertTrue(holds(3, 1, 49));
        assertFalse(holds(3, 1, 50));
        assertFalse(holds(3, 9, -1));
        assertTrue(holds(4, 1, 9));
        assertFalse(holds(4, 1, 10));

        // Type 5 holds at 100 and fails at 101, the same money the shop tests start from.
        assertTrue(holds(5, 0, 100));
        assertFalse(holds(5, 0, 101));
    }
}
