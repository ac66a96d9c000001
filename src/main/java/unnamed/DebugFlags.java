package unnamed;

/* The state of one game: where the hero stands, switches, variables and each map's object flags. */
public final class DebugFlags {
    static final int SWITCH_COUNT = 64;
    static final int VARIABLE_COUNT = 64;
    static final int OBJECT_COUNT = 64;

    static boolean musicOn = true;
    static boolean sfxOn = true;
    static String headerText = "";
    static String footerText = "";
    static boolean battlesEnabled = true;

    String playerName;
    int gold = 100;
    byte mapId = 0;
    byte mapX = 2;
    byte mapY = 5;
    byte facing = 0;
    byte slot = 0;
    boolean[] switches = new boolean[SWITCH_COUNT];
    int[] variables = new int[VARIABLE_COUNT];
    boolean[] globalSwitches = new boolean[SWITCH_COUNT];
    int[] globalVariables = new int[VARIABLE_COUNT];
    int[] mapIds = {0, 1};
    private byte[][] objectFlags = new byte[mapIds.length][OBJECT_COUNT];

    /* The object flags of that map. */
    byte[] mapFlags(int mapId) {
        for (int i = 0; i < mapIds.length; i++) {
            if (mapIds[i] == mapId) {
                return objectFlags[i];
            }
        }
        return null;
    }
}
