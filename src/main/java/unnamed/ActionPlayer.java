/*
 * Reads a map transfer in its stored order: the destination map id, target coordinates and facing
 * as bytes, then three flags for a music change, a fade and showing the map name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/* 0: the hero goes to another map. */
public final class ActionPlayer extends ActionEffect {
    int mapId;
    byte targetX, targetY, facing;
    boolean changeMusic, fade, showMapName;

    ActionPlayer(DataInputStream in) throws IOException {
        mapId = in.readInt();
        targetX = in.readByte();
        targetY = in.readByte();
        facing = in.readByte();
        changeMusic = in.readBoolean();
        fade = in.readBoolean();
        showMapName = in.readBoolean();
    }
}
