package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Record 8 of a slot, in the order TitleScreen.loadPlayerRecord reads it. */
public final class SaveData {
    String name;
    int gold;
    byte chapter, mapX, mapY, party, slot;
    String mapName;

    SaveData() {
    }

    SaveData(String name, int gold, byte chapter, byte mapX, byte mapY, byte party, byte slot, String mapName) {
        this.name = name;
        this.gold = gold;
        this.chapter = chapter;
        this.mapX = mapX;
        this.mapY = mapY;
        this.party = party;
        this.slot = slot;
        this.mapName = mapName;
    }

    byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeInt(gold);
            out.writeByte(chapter);
            out.writeByte(mapX);
            out.writeByte(mapY);
            out.writeByte(party);
            out.writeByte(slot);
            out.writeUTF(mapName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
