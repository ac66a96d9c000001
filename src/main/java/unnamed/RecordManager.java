/*
 * Keeps the game's saves in MIDP record stores and reads them back. A save slot is written as one
 * ordered list of records: one record per party member, then items, equipment, the SaveData bytes,
 * the switches, the variables and one record of object flags per map id. That same record order is
 * what setSlot and checkSlot read. Global switches sit in their own store, and global variables
 * sit in record 1 of the store held in store. A chapter-clear store holds global switches and
 * variables packed into one record. Every helper here opens its store, uses it and closes it,
 * except store, which stays open after the constructor or applyGameData.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneEntry;
import current.SceneStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The record stores: a header, two save slots (records 1-5 the characters, 6 items, 7 equipment,
 * 8 SaveData, 9 switches, 10 variables, 11 + k the object flags of the k-th map id), the global
 * switches, the global variables (store) and the chapter-clear record.
 */
public final class RecordManager {
    /**
     * Names of the record stores. Each save slot's store name comes from slots instead.
     */
    static final String HEADER = "header";
    static final String FLAGS = "flags";
    static final String VARIABLES = "variables";
    static final String CLEAR = "clear";

    /**
     * Indexed by the slot number, so the slot argument of the methods below must be 0 or 1.
     */
    String[] slots = {"slot1", "slot2"};
    /**
     * Stays open across calls. It is null until a variables store exists; applyGameData creates
     * one.
     */
    RecordStore store;

    /* Opens the global variables store when there is one; the canvas and graphics are not drawn on. */
    RecordManager(GameCanvas canvas, Graphics graphics) {
        store = open(VARIABLES, false);
    }

    /**
     * Gives null instead of throwing when the store is missing and create is false, or when
     * opening fails, so callers test for null.
     */
    private static RecordStore open(String name, boolean create) {
        try {
            return RecordStore.openRecordStore(name, create);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Accepts null so callers can close whatever open returned without checking it first.
     */
    static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts 0 both for a missing store and for one whose count could not be read.
     */
    private static int recordCount(String name) {
        RecordStore recordStore = open(name, false);
        int count = 0;
        try {
            count = recordStore == null ? 0 : recordStore.getNumRecords();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStore(recordStore);
        return count;
    }

    /**
     * A missing record id or a closed store gives null.
     */
    private static byte[] read(RecordStore recordStore, int recordId) {
        try {
            return recordStore.getRecord(recordId);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /* Record 1 of the named store, or null when there is none. */
    private static byte[] firstRecord(String name) {
        RecordStore recordStore = open(name, false);
        byte[] record = recordStore == null ? null : read(recordStore, 1);
        closeStore(recordStore);
        return record;
    }

    /* Writes the records from recordId on, setting those that exist only when replace is set. */
    private static boolean write(String name, int recordId, Vector records, boolean create, boolean replace) {
        // When create is false and the store is missing, nothing is written and the result is
        // false.
        RecordStore recordStore = open(name, create);
        if (recordStore == null) {
            return false;
        }
        try {
            for (int i = 0; i < records.size(); i++) {
                byte[] data = (byte[]) records.elementAt(i);
                // Ids below the next record id are taken as already present. Example: a store
                // holding ids 1 to 8 that gets 12 records from id 1 replaces ids 1 to 8 (only when
                // replace is set) and adds 4 more. Those added records get ids 9 to 12 only
                // because the store hands out ids in sequence.
                if (recordStore.getNextRecordID() > recordId + i) {
                    if (replace) {
                        recordStore.setRecord(recordId + i, data, 0, data.length);
                    }
                } else {
                    // addRecord picks the id itself. The new record lands on recordId + i only
                    // when that is the store's next id.
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            // Reached only when every record was written or skipped without an exception.
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeStore(recordStore);
        }
    }

    private static Vector one(byte[] data) {
        Vector records = new Vector();
        records.addElement(data);
        return records;
    }

    /**
     * Looks only at whether the header store has any record; saved does not change the result.
     */
    boolean checkHeader(boolean saved) {
        return recordCount(HEADER) > 0;
    }

    void writeHeader(boolean create, boolean replace) {
        // A single byte 1 as record 1. Its presence is all that checkHeader tests.
        write(HEADER, 1, one(new byte[] {1}), create, replace);
    }

    /* The slot holds its records; with saved, also a save made in play (a map name in its SaveData). */
    boolean checkSlot(boolean saved, int slot) {
        RecordStore recordStore = open(slots[slot], false);
        boolean present = false;
        try {
            // Ten records is the fixed part of a slot: five characters, items, equipment,
            // SaveData, switches and variables.
            present = recordStore != null && recordStore.getNumRecords() >= 10;
            if (present && saved) {
                // Walks SaveData.toBytes in order: it skips the name and the gold, then the five
                // bytes from mapId to slot, and lands on mapName.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(8)));
                in.readUTF();
                in.readInt();
                in.skipBytes(5);
                present = !in.readUTF().equals("");
            }
        } catch (Exception e) {
            // Any failure to read, including a short record 8, counts as no save.
            present = false;
        }
        closeStore(recordStore);
        return present;
    }

    /**
     * The caller passes the result to setSlot, which closes it.
     */
    RecordStore openStore(int slot) {
        return open(slots[slot], false);
    }

    /* Reads the characters, items and equipment of the slot into the game, then closes it. */
    void setSlot(RecordStore recordStore) {
        // The active list is rebuilt from the saved active flags. If a read fails partway, only
        // the members read before the failure end up active.
        SceneStack party = RPGMIDlet.instance.party;
        party.active.removeAllElements();
        try {
            for (int i = 0; i < party.members.size(); i++) {
                SceneEntry entry = (SceneEntry) party.members.elementAt(i);
                // Member i is record i + 1. The fields are read in exactly the order writeSlot
                // writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(i + 1)));
                entry.level = in.readInt();
                entry.experience = in.readInt();
                entry.maxHp = in.readInt();
                entry.hp = in.readInt();
                entry.attack = in.readInt();
                entry.defense = in.readInt();
                // Reads one int per equipment kind, so the equipped array must have the same
                // length as when the slot was written.
                for (int kind = 0; kind < entry.equipped.length; kind++) {
                    entry.equipped[kind] = in.readInt();
                }
                entry.setActive(in.readBoolean());
                if (entry.active) {
                    party.active.addElement(entry);
                }
            }
            Inventory inventory = RPGMIDlet.instance.inventory;
            // Items are record 6 and equipment is record 7, right after the five characters.
            readOwned(recordStore.getRecord(6), inventory.items);
            readOwned(recordStore.getRecord(7), inventory.equipment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore(recordStore);
    }

    /**
     * Each entry is a pair of ints. A count of 0 or less leaves the list empty.
     */
    private static void readOwned(byte[] record, Vector owned) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        owned.removeAllElements();
        for (int n = in.readInt(); n > 0; n--) {
            owned.addElement(new int[] {in.readInt(), in.readInt()});
        }
    }

    /* Writes the whole slot: the party and belongings of the game, then the save data and the state. */
    void writeSlot(DebugFlags data, byte[] saveData, boolean create, boolean replace, int slot) {
        // The order of addElement calls sets the record ids: member i is id i + 1, then 6 items, 7
        // equipment, 8 SaveData, 9 switches, 10 variables, and 11 + k for mapIds[k].
        Vector records = new Vector();
        try {
            SceneStack party = RPGMIDlet.instance.party;
            for (int i = 0; i < party.members.size(); i++) {
                SceneEntry entry = (SceneEntry) party.members.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(entry.level);
                out.writeInt(entry.experience);
                out.writeInt(entry.maxHp);
                out.writeInt(entry.hp);
                out.writeInt(entry.attack);
                out.writeInt(entry.defense);
                for (int kind = 0; kind < entry.equipped.length; kind++) {
                    out.writeInt(entry.equipped[kind]);
                }
                out.writeBoolean(entry.active);
                records.addElement(bytes.toByteArray());
            }
            records.addElement(owned(RPGMIDlet.instance.inventory.items));
            records.addElement(owned(RPGMIDlet.instance.inventory.equipment));
            records.addElement(saveData);
            records.addElement(switchBytes(data.switches));
            records.addElement(variableBytes(data.variables));
            for (int k = 0; k < data.mapIds.length; k++) {
                records.addElement(data.mapFlags(data.mapIds[k]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With replace false, a slot that already has records keeps them and only gets the ids it
        // lacks.
        write(slots[slot], 1, records, create, replace);
    }

    /**
     * Writes a count, then the two ints of each entry, which is the layout readOwned expects.
     */
    private static byte[] owned(Vector list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            int[] entry = (int[]) list.elementAt(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
        }
        return bytes.toByteArray();
    }

    /* One byte a switch, 0 for on, as TitleScreen reads them. */
    private static byte[] switchBytes(boolean[] switches) {
        byte[] bytes = new byte[switches.length];
        for (int i = 0; i < switches.length; i++) {
            // The inverted sense: true becomes 0 and false becomes 1, so an all-off array gives
            // all 1 bytes.
            bytes[i] = (byte) (switches[i] ? 0 : 1);
        }
        return bytes;
    }

    /**
     * Four bytes per variable in big-endian order, with no count in front. The reader must already
     * know the array length.
     */
    private static byte[] variableBytes(int[] variables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < variables.length; i++) {
            out.writeInt(variables[i]);
        }
        return bytes.toByteArray();
    }

    private static void readSwitches(byte[] record, boolean[] switches) {
        // Stops at the shorter of the two, so switches past the end of a short record keep their
        // current values.
        for (int i = 0; i < switches.length && i < record.length; i++) {
            switches[i] = record[i] == 0;
        }
    }

    /**
     * Reads exactly variables.length ints. A short record throws EOFException to the caller.
     */
    private static void readVariables(DataInputStream in, int[] variables) throws IOException {
        for (int i = 0; i < variables.length; i++) {
            variables[i] = in.readInt();
        }
    }

    /**
     * True only for an open store that holds at least one record.
     */
    static boolean validate(RecordStore recordStore) {
        try {
            return recordStore != null && recordStore.getNumRecords() > 0;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /* Brings the kept global switches and variables into the game, creating the variables store when missing. */
    void applyGameData(DebugFlags data) {
        // Runs before saveGameData needs store, so that a later addRecord has a store to go to.
        if (store == null) {
            store = open(VARIABLES, true);
        }
        // Global switches come from the flags store. A missing store or record leaves them
        // unchanged.
        byte[] record = firstRecord(FLAGS);
        if (record != null) {
            readSwitches(record, data.globalSwitches);
        }
        // Global variables are record 1 of the kept store.
        record = read(store, 1);
        try {
            if (record != null) {
                readVariables(new DataInputStream(new ByteArrayInputStream(record)), data.globalVariables);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces record 1 when the store has a record. Otherwise it adds one, which becomes id 1 in
     * a new store. When store is null, the failure lands in the catch.
     */
    void saveGameData(DebugFlags data) {
        try {
            byte[] record = variableBytes(data.globalVariables);
            if (validate(store)) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like checkHeader, saved does not change the result.
     */
    boolean checkFlags(boolean saved) {
        return recordCount(FLAGS) > 0;
    }

    /**
     * Always replaces, so the single flags record is overwritten on each save.
     */
    void writeFlags(byte[] data, boolean create) {
        write(FLAGS, 1, one(data), create, true);
    }

    /* The global switch record of a new phone: every switch off. */
    byte[] saveFlags() {
        return switchBytes(new boolean[DebugFlags.SWITCH_COUNT]);
    }

    /**
     * True when the global variables store already holds its record.
     */
    boolean checkAll() {
        return validate(store);
    }

    /**
     * Creates the flags store if needed and overwrites its record with the current global
     * switches.
     */
    void saveSwitches(DebugFlags data) {
        writeFlags(switchBytes(data.globalSwitches), true);
    }

    void saveVariables(DebugFlags data) {
        saveGameData(data);
    }

    /**
     * Only the presence of a chapter-clear record counts; saved does not change the result.
     */
    boolean hasRecord(boolean saved) {
        return recordCount(CLEAR) > 0;
    }

    /* Saves the game in play to its slot, to the chapter-clear record (its global switches and variables), or both. */
    void save(boolean toSlot, boolean toClear) {
        if (toSlot) {
            // Saves to the slot that the state in play already records as its own.
            InputHandler.instance.saveGame(InputHandler.instance.state.slot);
        }
        if (toClear) {
            try {
                DebugFlags data = InputHandler.instance.state;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The switch bytes come first and the variable ints follow directly, with no
                // length in between. readClear splits the record by the switch count.
                bytes.write(switchBytes(data.globalSwitches));
                bytes.write(variableBytes(data.globalVariables));
                // Creates the clear store if needed and replaces its one record.
                write(CLEAR, 1, one(bytes.toByteArray()), true, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Reads the clear record of the named store into the switches and variables; false when it holds none. */
    boolean readClear(String name, boolean[] switches, int[] variables) {
        // Reads record 1 of the named store, which can be CLEAR or any other store name a
        // ResourceLoader passes.
        byte[] record = firstRecord(name);
        if (record == null) {
            return false;
        }
        try {
            // The switch bytes are read first; the stream then skips those same bytes before
            // reading the ints.
            readSwitches(record, switches);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // Assumes switches has the length that was written. A different length shifts every
            // variable that follows.
            in.skipBytes(switches.length);
            readVariables(in, variables);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // True whenever the record exists, even if reading the variables failed partway.
        return true;
    }
}
