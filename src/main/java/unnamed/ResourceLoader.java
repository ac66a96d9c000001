package unnamed;

/* Reads a chapter-clear record, from the store named names[index], into the global switches and variables. */
public final class ResourceLoader implements Runnable {
    private RecordManager manager;
    private DebugFlags state;
    private boolean[] switches;
    private String[] names;
    private int index;
    private boolean loaded;

    ResourceLoader(RecordManager manager, DebugFlags state, boolean[] switches, String[] names, int index) {
        this.manager = manager;
        this.state = state;
        this.switches = switches;
        this.names = names;
        this.index = index;
    }

    public void run() {
        loaded = manager.readClear(names[index], switches, state.globalVariables);
    }

    boolean isLoaded() {
        return loaded;
    }
}
