package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/* Owned items and equipment as {id, count}, the money, and the definitions read so far. */
public final class Inventory {
    public static final int MAX_COUNT = 99;

    public Vector items = new Vector();
    public Vector equipment = new Vector();
    public int money;
    public Hashtable itemCache = new Hashtable();
    public Hashtable equipmentCache = new Hashtable();

    static DataInputStream openTable(String path) throws IOException {
        InputStream stream = Inventory.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        return new DataInputStream(stream);
    }

    public InventoryItem getItem(int id) {
        Integer key = new Integer(id);
        InventoryItem item = (InventoryItem) itemCache.get(key);
        if (item != null) {
            return item;
        }
        try {
            DataInputStream in = openTable("/data/item");
            for (int n = in.readShort(); item == null && n > 0; n--) {
                InventoryItem read = new InventoryItem(in);
                if (read.id == id) {
                    item = read;
                    itemCache.put(key, item);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item;
    }

    public Equipment getEquipment(int id) {
        Integer key = new Integer(id);
        Equipment piece = (Equipment) equipmentCache.get(key);
        if (piece != null) {
            return piece;
        }
        try {
            DataInputStream in = openTable("/data/equip");
            for (int n = in.readShort(); piece == null && n > 0; n--) {
                Equipment read = new Equipment(in);
                if (read.id == id) {
                    piece = read;
                    equipmentCache.put(key, piece);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return piece;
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
        int stored = Math.min(count, MAX_COUNT - owned[1]);
        owned[1] += stored;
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
        int removed = Math.min(count, owned[1]);
        owned[1] -= removed;
        if (owned[1] == 0) {
            list.removeElement(owned);
        }
        return removed;
    }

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
