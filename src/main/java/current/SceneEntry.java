/*
 * Builds a party character by scanning the member table for its id, then tracks hp, level and
 * experience and adds the bonuses of the equipment worn. Equipment is held as one id per slot and
 * is looked up through the shared inventory's cache each time a stat is asked for. Slot 0 is the
 * weapon and adds attack; the other slots add defense.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

/* A party character, read from /data/member. */
public final class SceneEntry {
    public static final int STATE_IN_PARTY = 0;
    public static final int STATE_DOWN = 1;

    public int id;
    public String name;
    public String imagePath;
    public int level;
    public int experience;
    public int gold;
    public int maxHp;
    public int hp;
    public int attack;
    public int defense;
    /**
     * One equipment id per slot, where 0 means the slot is empty; the five ids are read in slot
     * order.
     */
    public int[] equipped = new int[5];
    public boolean active;

    public SceneEntry(int id) {
        this.id = id;
        try {
            DataInputStream in = Inventory.openTable("/data/member");
            // Each record read overwrites the fields, and the loop breaks on the match, so if no
            // record matches, the fields keep the last record's values.
            for (int n = in.readByte(); n > 0; n--) {
                int memberId = in.readInt();
                name = in.readUTF();
                imagePath = in.readUTF();
                level = in.readInt();
                experience = in.readInt();
                gold = in.readInt();
                maxHp = in.readInt();
                attack = in.readInt();
                defense = in.readInt();
                for (int kind = 0; kind < equipped.length; kind++) {
                    equipped[kind] = in.readInt();
                }
                if (memberId == id) {
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The character always starts at full hp.
        hp = maxHp;
    }

    public int getLevel() {
        return level;
    }

    public int getExperience() {
        return experience;
    }

    public int getGold() {
        return gold;
    }

    public boolean hasState(int state) {
        switch (state) {
            case STATE_IN_PARTY:
                return active;
            case STATE_DOWN:
                // Down means hp at or below zero; any unknown state returns false.
                return hp <= 0;
        }
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Equipment getEquipped(int kind) {
        if (equipped[kind] == 0) {
            return null;
        }
        // Needs RPGMIDlet.instance.inventory to be set before a non-empty slot is asked for.
        return RPGMIDlet.instance.inventory.getEquipment(equipped[kind]);
    }

    /* Attack with the weapon worn. */
    public int totalAttack() {
        Equipment weapon = getEquipped(0);
        return weapon == null ? attack : attack + weapon.attack;
    }

    /* Defense with every other piece worn. */
    public int totalDefense() {
        int total = defense;
        for (int kind = 1; kind < equipped.length; kind++) {
            Equipment piece = getEquipped(kind);
            if (piece != null) {
                total += piece.defense;
            }
        }
        return total;
    }

    /* Adds experience; each level needs level * 100 in all. Returns the levels gained. */
    public int addExperience(int amount) {
        experience += amount;
        int gained = 0;
        // Experience is a running total checked against level * 100. For example, level 1 with 50
        // experience gaining 180 reaches 230: it passes 100 to become level 2 and 200 to become
        // level 3, then stops below 300, so it returns 2 and maxHp rises by 20.
        while (experience >= level * 100) {
            level++;
            maxHp += 10;
            attack += 2;
            defense += 1;
            gained++;
        }
        if (gained > 0) {
            // Hp is refilled only when at least one level was gained.
            hp = maxHp;
        }
        return gained;
    }
}
