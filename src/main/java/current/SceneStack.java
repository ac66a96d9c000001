package current;

import java.util.Vector;

/* Every character of the game, and the party of at most three among them. */
public final class SceneStack {
    public Vector members = new Vector();
    public Vector active = new Vector();

    public void push(int id) {
        SceneEntry entry = new SceneEntry(id);
        members.addElement(entry);
        if (members.size() == 1) {
            entry.setActive(true);
            active.addElement(entry);
        }
    }

    public static boolean contains(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((SceneEntry) list.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }
}
