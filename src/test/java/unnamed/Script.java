package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Writes an action list in the map format: a byte count, then each action's type and body. */
final class Script {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(bytes);
    private int count;

    /* Any type that ActionData reads: text, flag and six numbers. */
    Script data(int type, String text, boolean flag, int p1, int p2, int p3, int p4, int p5, int p6) {
        begin(type);
        try {
            out.writeUTF(text);
            out.writeBoolean(flag);
            out.writeInt(p1);
            out.writeInt(p2);
            out.writeInt(p3);
            out.writeInt(p4);
            out.writeInt(p5);
            out.writeInt(p6);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    Script data(int type, boolean flag, int p1, int p2, int p3) {
        return data(type, "", flag, p1, p2, p3, 0, 0, 0);
    }

    /* A message box of style 0 whose text is all white; replace sets #n# replacement on. */
    Script message(String text, boolean replace) {
        begin(1);
        try {
            out.writeByte(1);
            out.writeInt(0xFFFFFF);
            out.writeInt(0);
            out.writeInt(999);
            out.writeUTF(text);
            out.writeInt(0);
            out.writeBoolean(replace);
            out.writeBoolean(true);
            out.writeInt(2);
            out.writeInt(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /* Raw body bytes after the type byte, for the action kinds with bodies of their own. */
    Script action(int type, byte[] body) {
        begin(type);
        try {
            out.write(body);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /* Another list written in place (for Condition, ActionPlugin and BattleScreenData bodies). */
    Script list(Script inner) {
        try {
            out.write(inner.toBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    DataOutputStream out() {
        return out;
    }

    private void begin(int type) {
        count++;
        try {
            out.writeByte(type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    byte[] toBytes() {
        byte[] body = bytes.toByteArray();
        byte[] all = new byte[body.length + 1];
        all[0] = (byte) count;
        System.arraycopy(body, 0, all, 1, body.length);
        return all;
    }
}
