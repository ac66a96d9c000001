package unnamed;

import java.util.Vector;

/* An object of a map: its pages, the page shown and its sprite. */
public final class MapObject {
    int index;
    Vector events = new Vector();
    int activeState = -1;
    GridSprite sprite;
}
