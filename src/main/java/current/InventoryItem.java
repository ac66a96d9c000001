/*
 * Reads one item record from a table stream in its stored field order, leaving the stream at the
 * next record so Inventory can scan the table record by record.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

/* An item definition from /data/item. */
public final class InventoryItem {
    public int id;
    public String name;
    public String description;
    public int price;
    public byte icon;
    public boolean keyItem;
    public boolean sellable;

    InventoryItem(DataInputStream in) throws IOException {
        id = in.readInt();
        name = in.readUTF();
        description = in.readUTF();
        price = in.readInt();
        icon = in.readByte();
        keyItem = in.readBoolean();
        sellable = in.readBoolean();
    }
}
