/*
 * Keeps the owned items and equipment as two lists of {id, count} int pairs, plus the money, and
 * looks up definitions by id. A lookup first checks a Hashtable for that kind. On a miss it opens
 * the resource table, reads records in order until the id matches, and caches the match, so a
 * found definition is read from its table only once. Adding and removing clamp each count to the
 * range 0 to MAX_COUNT, and a pair whose count reaches zero is dropped from its list.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/* Owned items and equipment as {id, count}, the money, and the definitions read so far. */
public final class Inventory {
    /**
     * The cap on a single stack's count; add stores only as much as fits below it.
     */
    public static final int MAX_COUNT = 99;

    public Vector items = new Vector();
    public Vector equipment = new Vector();
    public int money;
    public Hashtable itemCache = new Hashtable();
    public Hashtable equipmentCache = new Hashtable();

    /**
     * A missing resource becomes an IOException carrying the path, so callers handle absence in
     * the same way as a read error.
     */
    public static DataInputStream openTable(String path) throws IOException {
        InputStream stream = Inventory.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        return new DataInputStream(stream);
    }

    public InventoryItem getItem(int id) {
        return (InventoryItem) definition(itemCache, "/data/item", id, false);
    }

    public Equipment getEquipment(int id) {
        return (Equipment) definition(equipmentCache, "/data/equip", id, true);
    }

    /* The definition of that id, from the cache or else read from its table and kept. */
    private static Object definition(Hashtable cache, String table, int id, boolean equipment) {
        Integer key = new Integer(id);
        Object found = cache.get(key);
        if (found != null) {
            return found;
        }
        try {
            DataInputStream in = openTable(table);
            // The table opens with a short record count, and the loop stops at the first match, so
            // records after it are never read.
            for (int n = in.readShort(); found == null && n > 0; n--) {
                // Both constructors consume their whole record, so every earlier record must be
                // parsed in full to reach the next one.
                Object read = equipment ? (Object) new Equipment(in) : new InventoryItem(in);
                if ((equipment ? ((Equipment) read).id : ((InventoryItem) read).id) == id) {
                    found = read;
                    cache.put(key, found);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when the id is absent or a read fails; misses are not cached, so the next
        // call scans the table again.
        return found;
    }

    public int addItem(InventoryItem item, int count) {
        return add(items, item.id, count);
    }

    public int addItem(int id, int count) {
        return add(items, id, count);
    }

    public int addEquipment(Equipment piece, int count) {
        return add(equipment, piece.id, count);
    }

    public int removeItem(int id, int count) {
        return remove(items, id, count);
    }

    public int removeEquipment(int id, int count) {
        return remove(equipment, id, count);
    }

    public int[] findItem(int id) {
        return find(items, id);
    }

    public int[] findEquipment(int id) {
        return find(equipment, id);
    }

    public void addMoney(int amount) {
        money += amount;
    }

    public void spendMoney(int amount) {
        money -= amount;
    }

    private static int add(Vector list, int id, int count) {
        int[] owned = find(list, id);
        if (owned == null) {
            owned = new int[] {id, 0};
            list.addElement(owned);
        }
        // Stores only what fits: owning 95 and adding 10 stores min(10, 4) = 4 and returns 4, so
        // the caller can see that 6 did not fit.
        int stored = Math.min(count, MAX_COUNT - owned[1]);
        owned[1] += stored;
        // A pair created by adding zero is removed again, so no stack with count 0 stays in the
        // list.
        if (owned[1] == 0) {
            list.removeElement(owned);
        }
        return stored;
    }

    private static int remove(Vector list, int id, int count) {
        int[] owned = find(list, id);
        if (owned == null) {
            return 0;
        }
        // Takes at most what is owned: removing 5 from 3 returns 3 and drops the pair.
        int removed = Math.min(count, owned[1]);
        owned[1] -= removed;
        if (owned[1] == 0) {
            list.removeElement(owned);
        }
        return removed;
    }

    /**
     * A linear search that returns the stored pair itself, so writing to it changes the stack.
     */
    private static int[] find(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            int[] owned = (int[]) list.elementAt(i);
            if (owned[0] == id) {
                return owned;
            }
        }
        return null;
    }
}
