/*
 * Reads a shop action: mode, price rate, six texts, then a byte-counted list of goods, each a flag
 * choosing equipment or item followed by an id. Goods are looked up through the shared inventory
 * while reading, so RPGMIDlet.instance.inventory must exist first, and an unknown id adds null.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/* 3: a shop, its goods, mode (1 buy, 2 sell), price rate and the six texts TradeScreen takes. */
public final class ActionDialog extends ActionEffect {
    Vector goods = new Vector();
    int mode, rate;
    String greeting, buyPrompt, sellPrompt, confirmPrompt, lackMoneyPrompt, farewell;

    ActionDialog(DataInputStream in) throws IOException {
        mode = in.readInt();
        rate = in.readInt();
        greeting = in.readUTF();
        buyPrompt = in.readUTF();
        sellPrompt = in.readUTF();
        confirmPrompt = in.readUTF();
        lackMoneyPrompt = in.readUTF();
        farewell = in.readUTF();
        Inventory inventory = RPGMIDlet.instance.inventory;
        for (int n = in.readByte(); n > 0; n--) {
            boolean equipment = in.readBoolean();
            int id = in.readInt();
            goods.addElement(equipment ? (Object) inventory.getEquipment(id) : inventory.getItem(id));
        }
    }
}
