/*
 * Runs a turn-based fight. The constructor reads each enemy's name, image and five stats from the
 * enemy table into parallel arrays ordered like the ids it is given. run then loops rounds until
 * the party falls, every enemy falls or an escape succeeds. In each round the player picks from a
 * menu, or auto repeats the attack, then the party strikes and then every standing enemy strikes
 * back. Damage, criticals and escapes are rolled from Layout's shared random source, each event is
 * shown by redrawing the whole screen with a message, and the outcome is left in won and escaped.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/* A turn-based fight of the active party against enemies read from /data/enemy. */
public final class BattleScreen {
    /**
     * The three-argument damage scales each hit by a random whole percent from -10 to +10.
     */
    static final int SPREAD_PERCENT = 10;
    /**
     * nextInt(10) == 0 makes one strike in ten critical.
     */
    static final int CRITICAL_ODDS = 10;
    /**
     * nextInt(100) < 50 succeeds on 50 of the 100 possible values.
     */
    static final int ESCAPE_PERCENT = 50;
    /**
     * Longest time a message stays up; show checks for keys in 50 ms steps until this is reached.
     */
    static final int MESSAGE_MS = 600;
    /**
     * Action codes in menu order; run treats 3 as escape, 4 as auto attack and anything else as a
     * plain attack.
     */
    private static final int[] ACTIONS = {0, 3, 4};
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    private static final int HIGHLIGHT = 0xEEE504;
    private static final int DIM = 0x808080;

    /**
     * Set at the start of run and not cleared when the fight ends.
     */
    static BattleScreen active;

    /**
     * Results of the last run: won is set by victory and escaped by a successful escape, so both
     * false means the party fell.
     */
    boolean won;
    boolean escaped;

    private GameCanvas canvas;
    private Graphics graphics;
    private Vector party;
    private String[] names;
    private Image[] images;
    /**
     * Indexed like the constructor's enemies array; an hp of 0 marks an enemy as fallen.
     */
    private int[] hp, attack, defense, experience, gold;
    /**
     * Index into ACTIONS, kept between rounds so the menu reopens on the last choice.
     */
    private int cursor;
    private boolean auto;
    /**
     * Width of one frame tile, used as the unit for borders and padding in draw.
     */
    private int tile;

    public BattleScreen(GameCanvas canvas, Graphics graphics, int[] enemies) {
        this.canvas = canvas;
        this.graphics = graphics;
        // The live party Vector, so hp changes made during the fight act on the members
        // themselves.
        party = RPGMIDlet.instance.party.active;
        int n = enemies.length;
        names = new String[n];
        images = new Image[n];
        hp = new int[n];
        attack = new int[n];
        defense = new int[n];
        experience = new int[n];
        gold = new int[n];
        loadEnemies(enemies);
        // frameImage is cut into a 3 by 3 grid of frames, so its width is the width of one tile.
        tile = InputHandler.instance.frameImage.getWidth();
    }

    /* Fills the enemy arrays; an id missing from the table stays as a fallen enemy worth nothing. */
    private void loadEnemies(int[] ids) {
        try {
            DataInputStream in = Inventory.openTable("/data/enemy");
            // The table opens with a one-byte record count. Every record is read in full, matched
            // or not, so the stream stays aligned.
            for (int n = in.readByte(); n > 0; n--) {
                int id = in.readInt();
                String name = in.readUTF();
                String image = in.readUTF();
                int[] stats = {in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
                // An id listed twice in ids fills each of its slots from the same record.
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        names[i] = name;
                        // An empty image name leaves the image null, and draw then writes the
                        // enemy's name instead.
                        if (image.length() > 0) {
                            images[i] = InputHandler.instance.loadImage("/images/" + image);
                        }
                        hp[i] = stats[0];
                        attack[i] = stats[1];
                        defense[i] = stats[2];
                        experience[i] = stats[3];
                        gold[i] = stats[4];
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            // A read failure leaves any slots not yet filled at 0 hp, so they count as already
            // fallen.
            e.printStackTrace();
        }
    }

    /* Attack minus half the defense, spread by spreadPercent, at least 1, doubled on a critical. */
    static int damage(int attack, int defense, int spreadPercent, boolean critical) {
        // Example: attack 20, defense 10 and spread +10 give (20 - 5) * 110 / 100 = 16 after
        // integer division; spread -10 gives 15 * 90 / 100 = 13.
        int value = (attack - defense / 2) * (100 + spreadPercent) / 100;
        // Once defense / 2 reaches attack, the base is zero or below, so such hits deal 1, or 2 on
        // a critical.
        if (value < 1) {
            value = 1;
        }
        return critical ? value * 2 : value;
    }

    /* damage with a random spread of up to SPREAD_PERCENT either way. */
    static int damage(int attack, int defense, boolean critical) {
        // nextInt(21) - 10 gives each whole percent from -10 to +10 with equal chance.
        return damage(attack, defense, Layout.random.nextInt(2 * SPREAD_PERCENT + 1) - SPREAD_PERCENT, critical);
    }

    static boolean critical() {
        return Layout.random.nextInt(CRITICAL_ODDS) == 0;
    }

    static boolean escapeSucceeds() {
        return Layout.random.nextInt(100) < ESCAPE_PERCENT;
    }

    void run() {
        active = this;
        won = false;
        escaped = false;
        TitleScreen.waitForRelease(canvas);
        while (true) {
            // Loss is checked before victory; run then returns with won and escaped both false.
            if (standingMembers() == 0) {
                return;
            }
            if (firstStandingEnemy() < 0) {
                victory();
                return;
            }
            // Once auto is on, the menu is skipped and every later round attacks at once.
            int action = auto ? 4 : choose();
            if (action == 3) {
                if (escapeSucceeds()) {
                    show(GameStrings.escapeSucceededText());
                    escaped = true;
                    return;
                }
                // A failed escape costs the party its attack, and the enemies still strike this
                // round.
                show(GameStrings.escapeFailedText());
            } else {
                // Actions 0 and 4 both attack; only 4 keeps auto on, and it stays on because auto
                // then always yields 4.
                auto = action == 4;
                partyAttacks();
            }
            enemiesAttack();
        }
    }

    private int choose() {
        TitleScreen.waitForRelease(canvas);
        while (true) {
            draw(null, true);
            int keys = canvas.getKeyStates();
            // A key state must equal one direction exactly, so two keys held together match no
            // branch.
            if (keys == GameCanvas.UP_PRESSED) {
                // Adding length - 1 before the modulo steps back without going negative: from 0
                // the cursor wraps to 2.
                cursor = (cursor + ACTIONS.length - 1) % ACTIONS.length;
            } else if (keys == GameCanvas.DOWN_PRESSED) {
                cursor = (cursor + 1) % ACTIONS.length;
            } else if (keys == GameCanvas.FIRE_PRESSED) {
                TitleScreen.waitForRelease(canvas);
                return ACTIONS[cursor];
            }
            // This pause sets how fast a held key moves the cursor.
            TitleScreen.sleep(150);
        }
    }

    /* Each standing member in turn strikes the first standing enemy. */
    private void partyAttacks() {
        for (int m = 0; m < party.size(); m++) {
            SceneEntry member = (SceneEntry) party.elementAt(m);
            // The target is looked up again for each member, so after an enemy falls the next
            // member moves on to the next standing one.
            int target = firstStandingEnemy();
            if (target < 0) {
                return;
            }
            if (member.hp > 0) {
                int dealt = strike(member.totalAttack(), defense[target]);
                // Clamping at 0 keeps the hp > 0 tests reading the enemy as fallen.
                hp[target] = Math.max(0, hp[target] - dealt);
                show(member.name + ">" + names[target] + " -" + dealt);
            }
        }
    }

    /* Each standing enemy strikes a random standing member. */
    private void enemiesAttack() {
        for (int e = 0; e < hp.length; e++) {
            // Recounted for each enemy because an earlier enemy in this pass may have felled a
            // member.
            int standing = standingMembers();
            if (standing == 0) {
                return;
            }
            if (hp[e] > 0) {
                SceneEntry target = null;
                // pick is a random rank among standing members, and it is counted down only on
                // standing ones. Example: A is down and B and C are standing, so standing is 2;
                // pick 1 skips A, drops to 0 on B and takes C. Because pick is below standing, a
                // target is always found.
                for (int m = 0, pick = Layout.random.nextInt(standing); target == null; m++) {
                    SceneEntry member = (SceneEntry) party.elementAt(m);
                    if (member.hp > 0 && pick-- == 0) {
                        target = member;
                    }
                }
                int dealt = strike(attack[e], target.totalDefense());
                target.hp = Math.max(0, target.hp - dealt);
                show(names[e] + ">" + target.name + " -" + dealt);
            }
        }
    }

    /* Rolls the critical chance, shows it, and returns the damage. */
    private int strike(int attackValue, int defenseValue) {
        // The critical message is shown before the caller shows the damage line.
        boolean critical = critical();
        if (critical) {
            show(GameStrings.criticalHitText());
        }
        return damage(attackValue, defenseValue, critical);
    }

    private void victory() {
        won = true;
        show(GameStrings.battleVictoryText());
        int totalExperience = 0;
        int totalGold = 0;
        // Every enemy has fallen by now; enemies with no table record add 0.
        for (int e = 0; e < hp.length; e++) {
            totalExperience += experience[e];
            totalGold += gold[e];
        }
        // Level-ups are recorded here and announced after the totals, in party order.
        boolean[] rose = new boolean[party.size()];
        for (int m = 0; m < party.size(); m++) {
            SceneEntry member = (SceneEntry) party.elementAt(m);
            // Fallen members gain no experience.
            if (member.hp > 0) {
                // A positive return from addExperience is taken as a level gained.
                rose[m] = member.addExperience(totalExperience) > 0;
            }
        }
        RPGMIDlet.instance.inventory.addMoney(totalGold);
        show(GameStrings.obtainedPrefix() + GameStrings.expPrefix() + totalExperience);
        show(GameStrings.obtainedPrefix() + GameStrings.goldPrefix() + totalGold);
        for (int m = 0; m < rose.length; m++) {
            if (rose[m]) {
                show(((SceneEntry) party.elementAt(m)).name + " " + GameStrings.levelUpText());
            }
        }
    }

    private int standingMembers() {
        int count = 0;
        for (int m = 0; m < party.size(); m++) {
            if (((SceneEntry) party.elementAt(m)).hp > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The lowest index with hp above 0, or -1 when all have fallen, which run reads as victory.
     */
    private int firstStandingEnemy() {
        for (int e = 0; e < hp.length; e++) {
            if (hp[e] > 0) {
                return e;
            }
        }
        return -1;
    }

    /* Shows a message for MESSAGE_MS, or less if a key is pressed. */
    private void show(String text) {
        draw(text, false);
        // A key found down at any 50 ms check ends the wait early.
        for (int waited = 0; waited < MESSAGE_MS; waited += 50) {
            TitleScreen.sleep(50);
            if (canvas.getKeyStates() != 0) {
                break;
            }
        }
    }

    /* Height of a frame holding inner pixels, in whole tiles as drawTiledFrame draws it. */
    private int framed(int inner) {
        // Adds two tiles of border and rounds up to whole tiles. Example: tile 8 and inner 10 give
        // (10 + 23) / 8 * 8 = 32, which is four tiles.
        return (inner + 3 * tile - 1) / tile * tile;
    }

    private void draw(String message, boolean choosing) {
        // panelRects holds two x, y, width, height rectangles relative to the screen offset: the
        // battle area first, then the status panel.
        int[] r = Layout.panelRects;
        int ox = TitleScreen.offsetX;
        int oy = TitleScreen.offsetY;
        int lh = TitleScreen.lineHeight;
        TitleScreen.fillScreen(graphics, 0);
        int bx = ox + r[0], by = oy + r[1], bw = r[2], bh = r[3];
        int sx = ox + r[4], sy = oy + r[5], sw = r[6], sh = r[7];
        MessageBox.drawTiledFrame(bx, by, bw, bh, InputHandler.instance.frameImage);
        MessageBox.drawTiledFrame(sx, sy, sw, sh, InputHandler.instance.frameImage);
        // The message line sits above the battle area, over it if the frame tiles are tall.
        int messageHeight = framed(lh);
        int messageY = Math.max(oy, by - messageHeight);
        MessageBox.drawTiledFrame(bx, messageY, bw, messageHeight, InputHandler.instance.frameImage);

        // Enemies share the left two thirds of the battle area; members stand in the right third.
        int enemyWidth = bw * 2 / 3;
        for (int e = 0; e < hp.length; e++) {
            if (hp[e] <= 0) {
                continue;
            }
            // Enemy e is centred in the e-th of hp.length equal slots, so fallen enemies leave a
            // gap and the others keep their places. Example: bw 120 gives enemyWidth 80, and with
            // two enemies the centres fall at bx + 20 and bx + 60.
            int cx = bx + enemyWidth * (2 * e + 1) / (2 * hp.length);
            if (images[e] != null) {
                graphics.drawImage(images[e], cx, by + bh / 3, Graphics.HCENTER | Graphics.VCENTER);
            } else if (names[e] != null) {
                graphics.setColor(TitleScreen.textColor);
                graphics.drawString(names[e], cx, by + bh / 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
        int columns = Math.max(1, party.size());
        for (int m = 0; m < party.size(); m++) {
            SceneEntry member = (SceneEntry) party.elementAt(m);
            // Fallen members get no sprite but still show their status, in DIM.
            Image sheet = member.hp > 0 ? InputHandler.instance.loadImage("/images/" + member.imagePath) : null;
            if (sheet != null) {
                // Middle frame of the third row, which faces left.
                int fw = sheet.getWidth() / 3, fh = sheet.getHeight() / 4;
                // Members are stacked down the right edge, one tile in, one third of the inner
                // height apart.
                graphics.drawRegion(sheet, fw, fh * 2, fw, fh, 0, bx + bw - tile - fw, by + tile + m * (bh - 2 * tile) / 3, ANCHOR);
            }
            // The status panel is split into one column per member.
            int tx = sx + tile / 2 + m * (sw - tile) / columns;
            graphics.setColor(member.hp > 0 ? TitleScreen.textColor : DIM);
            graphics.drawString(member.name, tx, sy + 1, ANCHOR);
            graphics.drawString(member.hp + "/" + member.maxHp, tx, sy + sh / 2, ANCHOR);
        }

        if (choosing) {
            // The menu box fits four characters across and one line per action, and it sits on the
            // bottom of the battle area.
            int menuWidth = framed(4 * TitleScreen.charWidth);
            int menuHeight = framed(ACTIONS.length * lh);
            int my = by + bh - menuHeight;
            MessageBox.drawTiledFrame(bx, my, menuWidth, menuHeight, InputHandler.instance.frameImage);
            for (int a = 0; a < ACTIONS.length; a++) {
                graphics.setColor(a == cursor ? HIGHLIGHT : TitleScreen.textColor);
                graphics.drawString(GameStrings.actionLabel(ACTIONS[a]), bx + tile, my + tile + a * lh, ANCHOR);
            }
        }
        if (message != null) {
            graphics.setColor(TitleScreen.textColor);
            graphics.drawString(message, bx + tile, messageY + tile, ANCHOR);
        }
        TitleScreen.clearLowerArea(graphics);
        // Nothing appears until the flush, so each call replaces the whole picture.
        canvas.flushGraphics();
    }
}
