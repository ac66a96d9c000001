/*
 * Checks the battle rules and whole scripted battles on a headless phone. The static damage,
 * critical and escape helpers are tested on their own, and experience is tested on one party
 * member. The scripted tests build a battle action with optional win, lose and escape lists and
 * play it until the battle screen closes. They then read marker variables, money, experience and
 * the running flag.
 */
package unnamed;

import static org.junit.Assert.*;

import current.RPGMIDlet;
import current.SceneEntry;

import org.junit.Test;

public class BattleTest {
    InputHandler game;
    SceneEntry hero;
    ScriptEvent event = new ScriptEvent((byte) 0, (short) -1);

    @Test
    public void damageIsAttackLessHalfDefenseSpreadAtLeastOneDoubledOnCritical() {
        // The expected value is attack less half the defense: 20 - 4/2 = 18. A critical hit
        // doubles it to 36. When the defense outweighs the attack, 3 - 10 floors at 1, and a
        // critical makes that 2.
        assertEquals(18, BattleScreen.damage(20, 4, 0, false));
        assertEquals(19, BattleScreen.damage(20, 4, 10, false));
        assertEquals(36, BattleScreen.damage(20, 4, 0, true));
        assertEquals(1, BattleScreen.damage(3, 20, 0, false));
        assertEquals(2, BattleScreen.damage(3, 20, 0, true));
        int min = 1000, max = 0;
        // Over 2000 random draws, the test expects the spread around 100 to reach exactly 90 and
        // 110 (plus or minus 10 percent).
        for (int i = 0; i < 2000; i++) {
            int value = BattleScreen.damage(100, 0, false);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        assertEquals(90, min);
        assertEquals(110, max);
    }

    @Test
    public void criticalsAndEscapesFollowTheirOdds() {
        int critical = 0, escaped = 0;
        for (int i = 0; i < 10000; i++) {
            critical += BattleScreen.critical() ? 1 : 0;
            escaped += BattleScreen.escapeSucceeds() ? 1 : 0;
        }
        // Of 10000 tries, roughly one in ten should be critical and roughly half should escape.
        // The bounds leave room for chance.
        assertTrue(critical > 700 && critical < 1300);
        assertTrue(escaped > 4000 && escaped < 6000);
    }

    @Test
    public void experienceRaisesALevelForEachHundredTimesTheLevel() {
        SceneEntry member = new SceneEntry(2);
        member.hp = 3;
        // The member starts at level 1. 99 experience is short of 100 × 1, so there is no level
        // and hp is untouched.
        assertEquals(0, member.addExperience(99));
        assertEquals(3, member.hp);
        // Reaching 100 gives level 2. Hp is refilled to the new maximum of 110.
        assertEquals(1, member.addExperience(1));
        assertEquals(2, member.level);
        assertEquals(110, member.maxHp);
        assertEquals(110, member.hp);
        assertEquals(14, member.attack);
        assertEquals(6, member.defense);
        // The total of 400 passes the thresholds 200, 300 and 400, so three levels at once take
        // level 2 to level 5.
        assertEquals(3, member.addExperience(300));
        assertEquals(5, member.level);
    }

    void newGame() {
        game = Phone.newGame(new DebugFlags());
        game.running = true;
        hero = (SceneEntry) RPGMIDlet.instance.party.active.elementAt(0);
        // Clears battle state that a previous test may have left in the statics.
        BattleScreen.active = null;
        DebugFlags.battlesEnabled = true;
    }

    /* A battle with enemy 1; a null list is absent. Sets variable `mark` to 1 after the battle. */
    static Script battle(Script win, Script lose, Script escape, int mark) throws Exception {
        // Enemy 1. Each of the three lists follows as a presence boolean, then the list itself
        // when present.
        Script script = new Script().action(2, new byte[] {1, 0, 0, 0, 1});
        Script[] lists = {win, lose, escape};
        for (int i = 0; i < 3; i++) {
            script.out().writeBoolean(lists[i] != null);
            if (lists[i] != null) {
                script.list(lists[i]);
            }
        }
        // The after-battle marker runs only if the script goes on past the battle.
        return script.data(7, "", false, mark, -1, 0, 0, 1, 0);
    }

    static Script mark(int variable) {
        return new Script().data(7, "", false, variable, -1, 0, 0, 1, 0);
    }

    void fight(Script script, int[] codes) throws Throwable {
        ShopTest.play(event, script, codes, Phone.FIRE, new Phone.Check() {
            public boolean done() {
                return BattleScreen.active != null;
            }
        });
        // The check passes once the battle screen exists. This assertion then requires that it has
        // closed again.
        assertNull(BattleScreen.active);
    }

    @Test
    public void aWonBattleRunsTheWinListAndGivesGoldAndExperience() throws Throwable {
        newGame();
        // An attack of 100 ends the battle quickly. Money starts at 100, so 130 means the win paid
        // 30 gold, and the 120 experience passes the level 1 threshold.
        hero.attack = 100;
        fight(battle(mark(1), mark(2), mark(3), 4), new int[0]);
        assertEquals(1, game.state.variables[1]);
        assertEquals(0, game.state.variables[2] + game.state.variables[3]);
        assertEquals(1, game.state.variables[4]);
        assertEquals(130, RPGMIDlet.instance.inventory.money);
        assertEquals(120, hero.experience);
        assertEquals(2, hero.level);
    }

    @Test
    public void aLostBattleWithoutALoseListEndsTheGame() throws Throwable {
        newGame();
        hero.attack = 0;
        hero.hp = 1;
        // With no lose list, a loss stops the game and skips events, so no marker is set (not even
        // the after-battle one) and no gold is paid.
        fight(battle(mark(1), null, mark(3), 4), new int[0]);
        assertEquals(0, hero.hp);
        assertFalse(game.running);
        assertTrue(ScriptEvent.skipEvents);
        assertEquals(0, game.state.variables[1] + game.state.variables[3] + game.state.variables[4]);
        assertEquals(100, RPGMIDlet.instance.inventory.money);
    }

    @Test
    public void anEscapeRunsTheEscapeListAndTheGameGoesOn() throws Throwable {
        newGame();
        // The high defense keeps the hero alive while the keys that lead to the escape are played.
        hero.defense = 1000;
        fight(battle(mark(1), null, mark(3), 4), new int[] {Phone.DOWN});
        assertEquals(1, game.state.variables[3]);
        assertEquals(0, game.state.variables[1]);
        assertTrue("an escape ended the game", game.running);
        assertFalse(ScriptEvent.skipEvents);
        assertEquals(1, game.state.variables[4]);
        assertEquals(100, RPGMIDlet.instance.inventory.money);
    }
}
