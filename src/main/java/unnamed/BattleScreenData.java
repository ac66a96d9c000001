package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/* 2: a battle with these enemies, and the lists run on a win, a loss and an escape. */
public final class BattleScreenData extends ActionEffect {
    int[] enemies;
    Vector winActions, loseActions, escapeActions;

    BattleScreenData(DataInputStream in) throws IOException {
        enemies = new int[in.readByte()];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = in.readInt();
        }
        winActions = readList(in);
        loseActions = readList(in);
        escapeActions = readList(in);
    }

    private static Vector readList(DataInputStream in) throws IOException {
        return in.readBoolean() ? readActions(in) : null;
    }
}
