/*
 * Checks that a game saved through the menu loads back with its position, switches, variables,
 * object and map flags, money, inventory and party intact, and that a new-game slot write neither
 * counts as a save nor replaces one. It also checks that global switches and variables carry into
 * a later game, and how the chapter-clear record is written and read by condition six. clearStores
 * deletes every store before each test, so each slot check starts empty. State is changed directly
 * or through action lists run by the shared event, and loading reaches TitleScreen's private load
 * methods through the reflective call.
 */
package unnamed;

import static org.junit.Assert.*;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    /**
     * Set by newGame; cleared reads its state after running a condition.
     */
    InputHandler game;
    /**
     * One event runs every action list in this class; the other test classes build theirs with the
     * same arguments.
     */
    ScriptEvent event = new ScriptEvent((byte) 0, (short) -1);

    @Before
    public void clearStores() {
        // Phone.start runs before any store is touched.
        Phone.start();
        // A manager with null arguments is built here only to read the slot store names.
        String[] slots = new RecordManager(null, null).slots;
        String[] names = {RecordManager.HEADER, slots[0], slots[1], RecordManager.FLAGS, RecordManager.VARIABLES, RecordManager.CLEAR};
        for (int i = 0; i < names.length; i++) {
            try {
                // Opening with createIfNecessary false throws when the store is absent, so the
                // delete is skipped and the empty catch swallows it; an existing store is closed
                // first because MIDP refuses to delete an open store.
                RecordStore.openRecordStore(names[i], false).closeRecordStore();
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreException e) {
            }
        }
    }

    /* A new game as TitleScreen's menu starts one, whose player name is empty. */
    InputHandler newGame(DebugFlags state) {
        state.playerName = "";
        // The handler is also kept in the field, so cleared and the assertions can reach its
        // state.
        return game = Phone.newGame(state);
    }

    /**
     * Matches on the name alone and ignores parameter types, so with overloads the first one
     * getDeclaredMethods lists is taken; setAccessible lets private TitleScreen methods be
     * invoked.
     */
    static Object call(TitleScreen title, String name, Object[] args) throws Exception {
        Method[] methods = TitleScreen.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(title, args);
            }
        }
        // Reached only when TitleScreen declares no method of that name.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aGameSavedFromTheMenuLoadsBackAsItWas() throws Throwable {
        DebugFlags start = new DebugFlags();
        // Map 1 is the one the loaded level must report as its id.
        start.mapId = 1;
        newGame(start);
        game.player.placeAt((byte) 6, (byte) 7);
        game.player.faceLeft();
        game.state.switches[3] = true;
        game.state.variables[5] = -77;
        game.level.objectFlags[2] = 9;
        // These flags belong to map 0 while the game is on map 1, so the save has to carry flags
        // of maps other than the current one.
        game.state.mapFlags(0)[1] = 3;
        Inventory inventory = RPGMIDlet.instance.inventory;
        inventory.money = 345;
        inventory.addItem(1, 7);
        inventory.addItem(3, 1);
        inventory.addEquipment(inventory.getEquipment(102), 2);
        // Action 34 with flag true takes member 3 into the party, which is why the party reads
        // "13" after the load.
        event.runActions(Phone.actions(new Script().data(34, true, 3, 0, 0)));
        SceneEntry hero = (SceneEntry) RPGMIDlet.instance.party.members.elementAt(0);
        hero.level = 4;
        hero.experience = 350;
        hero.hp = 20;
        ((SceneEntry) RPGMIDlet.instance.party.members.elementAt(2)).equipped[2] = 102;
        // Action 33 is driven by these taps; afterwards slot 1 must hold a real save and slot 0
        // none.
        ShopTest.play(event, new Script().data(33, false, 0, 0, 0),
                new int[] {Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.STAR}, 0, null);

        TitleScreen title = new TitleScreen();
        // initGameData runs before the loads; the loads then fill the gameData object read back
        // through the field below.
        call(title, "initGameData", new Object[0]);
        RecordManager manager = new RecordManager(title, null);
        assertTrue(manager.checkSlot(true, 1));
        assertFalse(manager.checkSlot(false, 0));
        // setSlot receives one opened store, and a second store is opened for the loads and closed
        // once they are done.
        manager.setSlot(manager.openStore(1));
        RecordStore store = manager.openStore(1);
        String[] loads = {"loadPlayerRecord", "loadFlagsRecord", "loadStatsRecord", "loadMapFlagRecords"};
        for (int i = 0; i < loads.length; i++) {
            // Record ids 8 to 11 go to the four loads in order: player 8, flags 9, stats 10, map
            // flags 11.
            call(title, loads[i], new Object[] {store, new Integer(8 + i)});
        }
        RecordManager.closeStore(store);
        Field field = TitleScreen.class.getDeclaredField("gameData");
        field.setAccessible(true);
        DebugFlags data = (DebugFlags) field.get(title);
        // A fresh handler built from the loaded data over a 176x200 off-screen graphics, so every
        // assertion reads restored state rather than the running game.
        InputHandler loaded = new InputHandler(title, Image.createImage(176, 200).getGraphics(),
                new Sprite(Image.createImage(8, 8)), new int[200], data);

        assertEquals(1, loaded.level.id);
        assertEquals(6, loaded.player.gridX);
        assertEquals(7, loaded.player.gridY);
        // 6 is the facing that faceLeft left before the save.
        assertEquals(6, loaded.player.facing);
        assertEquals(345, RPGMIDlet.instance.inventory.money);
        assertTrue(data.switches[3]);
        // Switch 4 was never set, so this catches a load that turns on more than was saved.
        assertFalse(data.switches[4]);
        assertEquals(-77, data.variables[5]);
        assertEquals(9, loaded.level.objectFlags[2]);
        assertEquals(3, data.mapFlags(0)[1]);
        assertEquals("13", ShopTest.ids(RPGMIDlet.instance.party));
        hero = (SceneEntry) RPGMIDlet.instance.party.members.elementAt(0);
        assertEquals(4, hero.level);
        assertEquals(350, hero.experience);
        assertEquals(20, hero.hp);
        assertEquals(101, hero.equipped[0]);
        assertEquals(102, ((SceneEntry) RPGMIDlet.instance.party.members.elementAt(2)).equipped[2]);
        inventory = RPGMIDlet.instance.inventory;
        assertEquals(7, inventory.findItem(1)[1]);
        assertEquals(1, inventory.findItem(3)[1]);
        assertEquals(2, inventory.findEquipment(102)[1]);
        // Exactly three stacks remain: items 1 and 3 plus equipment 102. The 102 equipped on a
        // member adds no stack, and the load duplicates nothing.
        assertEquals(3, inventory.items.size() + inventory.equipment.size());
    }

    @Test
    public void aNewGameSlotIsNoSaveAndNeverReplacesOne() {
        newGame(new DebugFlags());
        RecordManager manager = game.recordManager;
        // A new-game slot image; the same bytes are written twice below.
        byte[] fresh = new SaveData("", 100, (byte) 0, (byte) 2, (byte) 5, (byte) 0, (byte) 0, "").toBytes();
        assertFalse(manager.checkSlot(false, 0));
        // After this write the slot passes checkSlot(false, 0) but not checkSlot(true, 0), so a
        // new-game write does not count as a save.
        manager.writeSlot(game.state, fresh, true, false, 0);
        assertTrue(manager.checkSlot(false, 0));
        assertFalse(manager.checkSlot(true, 0));
        // saveGame makes slot 0 a real save.
        game.saveGame(0);
        assertTrue(manager.checkSlot(true, 0));
        // A second new-game write after a real save must leave that save in place.
        manager.writeSlot(game.state, fresh, true, false, 0);
        assertTrue(manager.checkSlot(true, 0));
    }

    @Test
    public void globalSwitchesAndVariablesCarryOverToALaterGame() {
        newGame(new DebugFlags());
        // Action 6 sets local switch 2, then global switch 5 (-1 skips a side). Action 7 sets
        // global 4 to 42 and then adds 8 to local 1 and global 4 together, so global 4 ends at 50.
        event.runActions(Phone.actions(new Script()
                .data(6, true, 2, -1, 0).data(6, true, -1, 5, 0)
                .data(7, "", false, -1, 4, 0, 0, 42, 0).data(7, "", false, 1, 4, 1, 0, 8, 0)));
        // The later game keeps the global values and starts with fresh local switches and
        // variables.
        newGame(new DebugFlags());
        assertTrue(game.state.globalSwitches[5]);
        // Global switch 2 stays off, so the local switch set in the first game did not leak into
        // the globals.
        assertFalse(game.state.globalSwitches[2]);
        assertFalse(game.state.switches[2]);
        assertEquals(50, game.state.globalVariables[4]);
        assertEquals(0, game.state.variables[1]);
    }

    /* Condition 6 over the stores {"none", clear}: sets variable 0 to 1 on its true list, 2 on its false one. */
    boolean cleared(int index) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(6);
        out.writeByte(2);
        out.writeUTF("none");
        out.writeUTF(RecordManager.CLEAR);
        // Index 0 picks "none", for which the tests see the false list; index 1 picks the clear
        // store, which makes the condition hold and restores the stored globals.
        out.writeInt(index);
        event.runActions(Phone.actions(new Script().action(37, bytes.toByteArray())
                .list(new Script().data(7, "", false, 0, -1, 0, 0, 1, 0))
                .list(new Script().data(7, "", false, 0, -1, 0, 0, 2, 0))));
        return game.state.variables[0] == 1;
    }

    @Test
    public void theChapterClearRecordIsKeptAndReadByConditionSix() throws Throwable {
        newGame(new DebugFlags());
        // No clear record exists before the first run of action 35.
        assertFalse(game.recordManager.hasRecord(true));
        game.state.globalSwitches[7] = true;
        game.state.globalVariables[2] = 9;
        // Action 35 is ended by repeated FIRE taps and writes the clear record from the current
        // globals, switch 7 on and variable 2 at 9.
        ShopTest.play(event, new Script().data(35, false, 0, 0, 0), new int[0], Phone.FIRE, null);
        assertTrue(game.recordManager.hasRecord(true));

        // A second clear with different globals must not replace the first record: condition six
        // below still restores switch 7 on and variable 2 at 9.
        game.state.globalSwitches[7] = false;
        game.state.globalVariables[2] = 1;
        ShopTest.play(event, new Script().data(35, false, 0, 0, 0), new int[0], Phone.FIRE, null);
        // The failing index leaves the globals exactly as they were.
        assertFalse(cleared(0));
        assertFalse(game.state.globalSwitches[7]);
        assertEquals(1, game.state.globalVariables[2]);
        assertTrue(cleared(1));
        assertTrue(game.state.globalSwitches[7]);
        assertEquals(9, game.state.globalVariables[2]);
    }
}
