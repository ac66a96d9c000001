package unnamed;

/* One move-route step of a GridSprite. */
public final class Command {
    byte code, arg1, arg2;

    Command(byte code, byte arg1, byte arg2) {
        this.code = code;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
