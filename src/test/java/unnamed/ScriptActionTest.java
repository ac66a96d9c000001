/*
 * Runs action lists through one event on a fresh game per test and checks the effect on the game
 * state, level and sprites. It covers message text replacement with colour ranges, map changes,
 * switches, each variable operation and source, object flag bits, conditions, calls to other
 * objects, stop and skip, repeat, wait, move routes, single steps, and the menu, save and
 * auto-text flags. Lists are built with Script and the var, set and message shorthands.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ScriptActionTest {
    /**
     * Volatile so the key thread sees the stop written by the test thread.
     */
    private static volatile boolean tapping;
    private InputHandler game;
    private ScriptEvent event;

    @Before
    public void newGame() {
        game = Phone.newGame(new DebugFlags());
        event = new ScriptEvent((byte) 0, (short) -1);
    }

    private void run(Script script) {
        event.runActions(Phone.actions(script));
    }

    /* Action 7 on local and/or global variable: operation, source, value, max. */
    private static Script var(Script s, int local, int global, int operation, int source, int value, int max) {
        // From the asserts below: operation 0 sets, 1 adds, 2 subtracts, 3 multiplies, 4 divides
        // and 5 takes the remainder; source 0 uses value itself, 1 the local variable at index
        // value, 2 a random number from value to max inclusive. A -1 index skips that side.
        return s.data(7, "", false, local, global, operation, source, value, max);
    }

    private static Script set(int local, int value) {
        // Touches only the local variable.
        return var(new Script(), local, -1, 0, 0, value, 0);
    }

    /* A replacing message box with these colour ranges. */
    private static Script message(Script s, String text, int[][] ranges) throws IOException {
        // action with an empty body writes only the type; the body then goes straight through
        // out(): the range count, three ints per range, the text, and trailing fields matching
        // Script.message but with replacement on.
        DataOutputStream out = s.action(1, new byte[0]).out();
        out.writeByte(ranges.length);
        for (int[] range : ranges) {
            for (int value : range) {
                out.writeInt(value);
            }
        }
        out.writeUTF(text);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeInt(2);
        out.writeInt(0);
        return s;
    }

    @Test(timeout = 20000)
    public void messageReplacesVariablesAndShiftsColourRanges() throws Exception {
        game.state.variables[3] = 7;
        game.state.variables[12] = 5;
        // "#3#" spans 2 to 5 and becomes "7", so every later offset drops by 2; "#12#" spans 7 to
        // 11 and becomes "5", a further drop of 3. Thus {4, 7, 11} becomes {4, 5, 6} and {6, 0,
        // 12} becomes {6, 0, 7}.
        int[][] ranges = {{1, 0, 2}, {2, 2, 5}, {3, 5, 7}, {4, 7, 11}, {5, 11, 12}, {6, 0, 12}};
        Vector list = Phone.actions(message(new Script(), "ab#3#cd#12#e", ranges).message("x#1#", false));
        tapping = true;
        // Fire is tapped without pause until the list ends, so each box closes.
        Thread keys = new Thread(() -> {
            while (tapping) {
                Phone.tap(Phone.FIRE);
            }
        });
        keys.start();
        try {
            event.runActions(list);
        } finally {
            tapping = false;
        }
        keys.join();
        MessageBox replaced = (MessageBox) list.elementAt(0);
        // The replaced text is stored back on the MessageBox object held in the list.
        assertEquals("ab7cd5e", replaced.caption);
        assertArrayEquals(new int[][] {{1, 0, 2}, {2, 2, 3}, {3, 3, 5}, {4, 5, 6}, {5, 6, 7}, {6, 0, 7}}, replaced.colorRanges);
        MessageBox kept = (MessageBox) list.elementAt(1);
        // The box with replacement off keeps its marks and its single white range.
        assertEquals("x#1#", kept.caption);
        assertArrayEquals(new int[][] {{0xFFFFFF, 0, 999}}, kept.colorRanges);
    }

    @Test
    public void mapChangeTakesTheHeroToTheOtherMapAndDropsTheEffects() {
        // A panorama, weather and picture are set up first so that the map change can be seen
        // dropping them.
        run(new Script().data(23, "tile/tiles.png", false, 0, 0, 0, 0, 0, 0).data(26, "bat.png", false, 2, 0, 0, 0, 0, 0)
                .data(17, "npc.png", false, 0, 0, 0, 0, 0, 0));
        run(var(new Script().action(0, new byte[] {0, 0, 0, 1, 3, 4, 2, 1, 0, 0}), 1, -1, 0, 0, 1, 0));
        Level level = game.level;
        assertEquals(1, level.id);
        assertEquals("城外原野", level.name);
        assertEquals("field.mid", Level.musicName);
        assertTrue(game.mapChanged);
        // Variable 1 stays 0: the action after the map change in the same list does not run.
        assertEquals(0, game.state.variables[1]);
        assertTrue(game.player.gridX == 3 && game.player.gridY == 4 && game.player.facing == 6);
        assertTrue(game.player.level == level && level.layer2Objects.contains(game.player));
        // The level uses the state's own flag array for map 1 rather than a copy.
        assertSame(game.state.mapFlags(1), level.objectFlags);
        assertFalse(game.picture != null || game.panorama != null || game.effectActive);
        // The hero at x 3, y 4 marks occupied[4][3], so the table is indexed by row first.
        assertEquals(1, level.occupied[4][3]);
        // Returning to map 0 keeps facing 6 and leaves the music name unchanged.
        run(new Script().action(0, new byte[] {0, 0, 0, 0, 8, 5, -1, 0, 0, 0}));
        assertEquals(0, game.level.id);
        assertEquals(6, game.player.facing);
        assertEquals("field.mid", Level.musicName);
    }

    @Test
    public void switchesSetLocalAndGlobalAndSkipMinusOne() {
        game.state.globalSwitches[9] = true;
        // Local 5 and global 7 on; local 6 only; then global 9 off, while local switch 9 is left
        // untouched.
        run(new Script().data(6, true, 5, 7, 0).data(6, true, 6, -1, 0).data(6, false, -1, 9, 0));
        assertTrue(game.state.switches[5] && game.state.switches[6] && game.state.globalSwitches[7]);
        assertFalse(game.state.globalSwitches[9] || game.state.switches[9]);
    }

    @Test
    public void variablesTakeEachOperationAndSource() {
        Script s = var(var(var(set(1, 10), 1, -1, 1, 0, 5, 0), 1, -1, 2, 0, 3, 0), 2, -1, 0, 0, 4, 0);
        s = var(var(var(s, 1, -1, 3, 1, 2, 0), 1, -1, 4, 0, 5, 0), 1, -1, 5, 0, 4, 0);
        // Local 1 goes 10, 15, 12, then times local 2 (4) gives 48, divided by 5 gives 9, and mod
        // 4 gives 1. Global 4 is set to 6 and tripled to 18; global 3 draws from 7 to 7.
        run(var(var(var(s, 4, 4, 0, 0, 6, 0), -1, 4, 3, 0, 3, 0), -1, 3, 0, 2, 7, 7));
        int[] local = game.state.variables;
        int[] global = game.state.globalVariables;
        assertArrayEquals(new int[] {0, 1, 4, 0, 6}, Arrays.copyOf(local, 5));
        assertArrayEquals(new int[] {0, 0, 0, 7, 18}, Arrays.copyOf(global, 5));
        // A hundred random draws from 3 to 6 must reach both ends, so both bounds are inclusive.
        Vector random = Phone.actions(var(new Script(), 5, -1, 0, 2, 3, 6));
        int min = 99, max = -99;
        for (int i = 0; i < 100; i++) {
            event.runActions(random);
            min = Math.min(min, local[5]);
            max = Math.max(max, local[5]);
        }
        assertEquals(3, min);
        assertEquals(6, max);
    }

    @Test
    public void flagBitsOfTheHostAreSetAndClearedAndShowItsPage() {
        MapObject monster = game.level.objects[2];
        ScriptEvent page = (ScriptEvent) monster.events.elementAt(0);
        ScriptEvent defeated = (ScriptEvent) monster.events.elementAt(1);
        // Bits 0 and 3 set the host's flags to 1 + 8 = 9, which lets the monster's second page
        // run.
        page.runActions(Phone.actions(new Script().data(8, true, 0, 0, 0).data(8, true, 3, 0, 0)));
        assertEquals(9, game.level.objectFlags[2]);
        assertTrue(defeated.tryExecute(false));
        // Clearing bit 0 and setting bit 1 turns 9 into 10, and the second page then fails.
        page.runActions(Phone.actions(new Script().data(8, false, 0, 0, 0).data(8, true, 1, 0, 0)));
        assertEquals(10, game.state.mapFlags(0)[2]);
        assertFalse(defeated.tryExecute(false));
        // Object 1's flags are untouched, so action 8 only changes its host.
        assertEquals(0, game.level.objectFlags[1]);
    }

    private int branch(int type) {
        game.state.variables[1] = 0;
        // A condition type byte and four more bytes, then a true list setting variable 1 to 1 and
        // a false list setting it to 2; 0 means neither ran.
        run(new Script().action(37, new byte[] {(byte) type, 0, 0, 0, 4}).list(set(1, 1)).list(set(1, 2)));
        return game.state.variables[1];
    }

    @Test
    public void conditionsOnSwitchesChooseTheirList() {
        // Type 8 follows local switch 4 and type 7 global switch 4; type 9 runs neither list.
        assertEquals(2, branch(8));
        game.state.switches[4] = true;
        assertEquals(1, branch(8));
        assertEquals(2, branch(7));
        game.state.globalSwitches[4] = true;
        assertEquals(1, branch(7));
        assertEquals(0, branch(9));
    }

    @Test
    public void callRunsTheShownPageOfAnotherObject() {
        MapObject called = game.level.objects[5];
        ScriptEvent direct = new ScriptEvent((byte) 0, (short) -1);
        ScriptEvent automatic = new ScriptEvent((byte) 3, (short) 9);
        direct.actions = Phone.actions(set(1, 1));
        automatic.actions = Phone.actions(var(new Script(), 2, -1, 1, 0, 1, 0));
        // Page 0 is a direct page and the added page takes its second argument as 9; activeState
        // picks which page the call runs.
        called.events.setElementAt(direct, 0);
        called.events.addElement(automatic);
        // Action 45 targets object 5.
        Vector call = Phone.actions(new Script().data(45, false, 5, 0, 0));
        called.activeState = 0;
        event.runActions(call);
        assertEquals(1, game.state.variables[1]);
        called.activeState = 1;
        event.runActions(call);
        // With activeState 1 the call reaches the second page, which changes nothing until switch
        // 9 is set.
        assertEquals(0, game.state.variables[2]);
        game.state.switches[9] = true;
        event.runActions(call);
        assertEquals(1, game.state.variables[2]);
    }

    @Test
    public void stopEndsTheListAndSkipEventsSkipsAll() {
        // Action 36 stops the list, so the variable 2 set after it never runs.
        run(var(set(1, 1).data(36, false, 0, 0, 0), 2, -1, 0, 0, 1, 0));
        assertEquals(1, game.state.variables[1]);
        assertEquals(0, game.state.variables[2]);
        // skipEvents is static, so it is reset in finally to keep it from reaching other tests.
        ScriptEvent.skipEvents = true;
        try {
            run(set(3, 1));
        } finally {
            ScriptEvent.skipEvents = false;
        }
        assertEquals(0, game.state.variables[3]);
    }

    @Test
    public void repeatRunsItsListTheGivenTimes() {
        Script inner = var(var(new Script(), 1, -1, 1, 0, 2, 0), 2, -1, 1, 0, 1, 0);
        // The first repeat runs the inner list three times (local 1 becomes 6, local 2 becomes 3);
        // the second has a zero count and runs it not at all.
        run(new Script().action(19, new byte[] {0, 0, 0, 3}).list(inner).action(19, new byte[4]).list(inner));
        assertEquals(6, game.state.variables[1]);
        assertEquals(3, game.state.variables[2]);
    }

    @Test
    public void waitRunsFramesWhileTheMapMoves() {
        GridSprite walker = game.level.objects[4].sprite;
        int x = walker.getX();
        int tick = game.tick;
        run(new Script().action(9, new byte[] {0, 0, 0, 8}));
        assertEquals(tick + 8, game.tick);
        // The tick rises by exactly 8, and object 4 moves during the wait.
        assertTrue(walker.getX() > x);
    }

    @Test
    public void moveRouteIsGivenToAnObjectOrTheHero() {
        GridSprite npc = game.level.objects[0].sprite;
        npc.scriptIndex = 5;
        // Object 0 gets a looping route that restarts at step 0 without force; the hero gets a
        // forced route that does not loop.
        run(new Script().action(11, new byte[] {0, 1, 0, 2, 3, 0, 0, 1, 0, 0}).action(11, new byte[] {-1, 0, 1, 1, 2, 0, 0}));
        assertTrue(npc.mode == 3 && npc.scriptIndex == 0 && npc.loopScript && !npc.forceMove);
        assertEquals(1, ((Command) npc.script.elementAt(1)).code);
        assertTrue(game.player.mode == 3 && game.player.forceMove && !game.player.loopScript);
        assertEquals(2, ((Command) game.player.script.elementAt(0)).code);
    }

    @Test(timeout = 20000)
    public void oneStepIsDoneAtOnceAndTheRouteKept() {
        GridSprite keeper = game.level.objects[1].sprite;
        Vector route = keeper.script;
        byte mode = keeper.mode;
        // Action 48 takes one step at once for object 1 and for the hero, and leaves object 1's
        // route object and mode as they were.
        run(new Script().action(48, new byte[] {1, 3, 0, 0}).action(48, new byte[] {-1, 1, 0, 0}));
        assertTrue(keeper.gridX == 8 && keeper.gridY == 2 && keeper.script == route && keeper.mode == mode);
        assertTrue(game.player.gridX == 2 && game.player.gridY == 6);
    }

    @Test(timeout = 20000)
    public void menuSaveAndAutoTextFlags() {
        run(new Script().data(20, false, 0, 0, 0).data(39, false, 0, 0, 0).data(41, true, 0, 0, 0));
        assertFalse(game.menuEnabled || game.saveEnabled);
        assertTrue(game.autoText);
        // With auto text on, this box closes with no key at all; the 20 s timeout catches a wait
        // that never ends.
        run(new Script().message("no key", false));
        run(new Script().data(20, true, 0, 0, 0).data(39, true, 0, 0, 0).data(41, false, 0, 0, 0));
        assertTrue(game.menuEnabled && game.saveEnabled);
        assertFalse(game.autoText);
    }
}
