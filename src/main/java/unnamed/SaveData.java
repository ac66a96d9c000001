/*
 * Packs a save slot's summary (a name, gold, a map position with facing and slot, and a map name)
 * into the bytes stored as record 8 of a slot.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Record 8 of a slot, in the order TitleScreen.loadPlayerRecord reads it. */
public final class SaveData {
    /**
     * Must not be null, since writeUTF needs a string to encode.
     */
    String name;
    int gold;
    byte mapId, mapX, mapY, facing, slot;
    String mapName;

    SaveData() {
    }

    SaveData(String name, int gold, byte mapId, byte mapX, byte mapY, byte facing, byte slot, String mapName) {
        this.name = name;
        this.gold = gold;
        this.mapId = mapId;
        this.mapX = mapX;
        this.mapY = mapY;
        this.facing = facing;
        this.slot = slot;
        this.mapName = mapName;
    }

    /**
     * Each string gets a two-byte length prefix. The five single bytes in the middle are the span
     * that checkSlot skips to reach mapName.
     */
    byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeInt(gold);
            out.writeByte(mapId);
            out.writeByte(mapX);
            out.writeByte(mapY);
            out.writeByte(facing);
            out.writeByte(slot);
            out.writeUTF(mapName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
