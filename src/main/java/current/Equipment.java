/*
 * Reads one equipment record from a table stream, field by field in the order the table stores
 * them. The stream is left at the start of the next record, which lets Inventory scan a table one
 * record after another.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

/* An equipment definition from /data/equip. Kind 0 is a weapon and gives attack; the others give defense. */
public final class Equipment {
    public int id;
    public String name;
    public String description;
    public int price;
    public byte kind;
    public int attack;
    public int defense;
    public int[] allowedMembers;
    public boolean sellable;

    Equipment(DataInputStream in) throws IOException {
        id = in.readInt();
        name = in.readUTF();
        description = in.readUTF();
        price = in.readInt();
        kind = in.readByte();
        attack = in.readInt();
        defense = in.readInt();
        // A single count byte comes first, followed by that many int member ids.
        allowedMembers = new int[in.readByte()];
        for (int i = 0; i < allowedMembers.length; i++) {
            allowedMembers[i] = in.readInt();
        }
        sellable = in.readBoolean();
    }
}
