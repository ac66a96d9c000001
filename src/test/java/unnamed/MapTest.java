/*
 * Checks the map and its objects on a new game on map 0, which has six objects. The tests cover
 * hero movement against blocked tiles, occupied tiles and edges; walking routes of object 4, with
 * steps, forced moves and jumps; and when an event page runs. Occupancy is indexed [y][x], and a
 * tile is 20 pixels. The test's positions imply facing values: 0 is down, 3 up, 6 left and 9
 * right. Pages are built from raw header bytes through game.input, and each one sets switch 40, so
 * a test can see that it ran.
 */
package unnamed;

import static org.junit.Assert.*;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
    private InputHandler game;
    private Hero hero;

    @Before
    public void newGame() {
        game = Phone.newGame(new DebugFlags());
        hero = game.player;
    }

    private static void walk(GridSprite sprite) {
        // Stops when the sprite no longer moves, or after 200 frames, so that a sprite that is
        // stuck cannot hang the test.
        for (int i = 0; i < 200 && (sprite.movingUp || sprite.movingDown || sprite.movingLeft || sprite.movingRight); i++) {
            sprite.update();
        }
    }

    @Test
    public void newGameStartsOnMapZeroAndAHeldDirectionWalksOneTile() throws Exception {
        assertEquals(0, game.level.id);
        assertEquals(6, game.level.objects.length);
        assertEquals(2, hero.gridX);
        assertEquals(5, hero.gridY);
        assertEquals(0, hero.facing);
        // The hero's start tile (2,5) is marked occupied at [5][2].
        assertEquals(1, game.level.occupied[5][2]);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Display.getDisplay(RPGMIDlet.instance).getCurrent() == game.canvas;
            }
        }, 2000));
        // play() runs the game loop, so it needs its own thread while this one taps keys.
        Thread play = new Thread() {
            public void run() {
                game.play();
            }
        };
        play.start();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return game.running;
            }
        }, 2000);
        Phone.tap(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return hero.gridX != 2 && !hero.movingRight;
            }
        }, 3000);
        // Ends the loop before checking, so that the state no longer changes under the asserts.
        game.exit(false);
        play.join(2000);
        assertEquals(3, hero.gridX);
        assertEquals(5, hero.gridY);
        assertEquals(9, hero.facing);
        // One step right moves the occupancy mark from x = 2 to x = 3 on row 5.
        assertEquals(0, game.level.occupied[5][2]);
        assertEquals(1, game.level.occupied[5][3]);
    }

    @Test
    public void heroStopsAtBlockedAndOccupiedTilesAndTheMapEdges() {
        // The first step left (2 to 1) succeeds, and the next one is blocked and leaves no
        // movement running.
        assertTrue(hero.moveLeft());
        walk(hero);
        assertEquals(1, hero.gridX);
        assertFalse(hero.tryMoveLeft(false));
        assertFalse(hero.moveLeft());
        assertEquals(1, hero.gridX);
        assertFalse(hero.movingLeft);

        hero.placeAt((byte) 2, (byte) 6);
        assertFalse(hero.tryMoveDown(false));
        assertFalse(hero.moveDown());
        assertEquals(6, hero.gridY);

        // Each row gives a position, then the move that would leave the map from it; index 0 is
        // right, 1 left, 2 up and 3 down.
        int[][] edges = {{9, 5}, {0, 5}, {5, 0}, {5, 9}};
        for (int i = 0; i < edges.length; i++) {
            hero.placeAt((byte) edges[i][0], (byte) edges[i][1]);
            boolean moved = i == 0 ? hero.tryMoveRight(true) : i == 1 ? hero.tryMoveLeft(true) : i == 2 ? hero.tryMoveUp(true) : hero.tryMoveDown(true);
            assertFalse("edge " + i, moved);
        }
        hero.placeAt((byte) 9, (byte) 5);
        assertFalse(hero.moveRight());
    }

    @Test
    public void loopedRouteWalksTheWalkerThereAndBackAgain() {
        ScriptEvent page = Level.eventAt(4);
        GridSprite walker = game.level.objects[4].sprite;
        StringBuffer path = new StringBuffer().append(walker.gridX);
        // Records each new x of the walker as a digit, until six positions have been seen or 400
        // frames have passed.
        for (int i = 0; i < 400 && path.length() < 6; i++) {
            page.tryExecute(true);
            if (walker.gridX != path.charAt(path.length() - 1) - '0') {
                path.append(walker.gridX);
            }
        }
        // The looped route goes from x 4 to 6 and back, then starts again, all on row 6.
        assertEquals("456545", path.toString());
        assertEquals(6, walker.gridY);
    }

    @Test
    public void forcedRouteStepMovesAWholeTilePastAnOccupiedTile() {
        GridSprite walker = game.level.objects[4].sprite;
        Vector route = new Vector();
        route.addElement(new Command((byte) 3, (byte) 0, (byte) 0));
        walker.script = route;
        walker.scriptIndex = 0;
        walker.loopScript = false;
        walker.forceMove = true;
        // The tile (5,6) ahead is marked occupied, yet the forced step still passes into it.
        game.level.occupied[6][5] = 1;
        int x = walker.getX();
        for (int i = 0; i < 10; i++) {
            walker.update();
        }
        walk(walker);
        assertEquals(5, walker.gridX);
        // The step moves exactly one 20-pixel tile, and the 30 frames after it show that the
        // finished, unlooped route does not move again.
        assertEquals(x + 20, walker.getX());
        for (int i = 0; i < 30; i++) {
            walker.update();
        }
        assertEquals(5, walker.gridX);
    }

    @Test
    public void routeJumpLandsOnTheTileGridAndABlockedBackStepLetsTheSpriteTurnAgain() {
        GridSprite walker = game.level.objects[4].sprite;
        Vector route = new Vector();
        // The first command moves the walker from row 6 to row 5; the second is the step back that
        // gets blocked.
        route.addElement(new Command((byte) 9, (byte) 0, (byte) -1));
        route.addElement(new Command((byte) 8, (byte) 0, (byte) 0));
        walker.script = route;
        walker.scriptIndex = 0;
        walker.loopScript = false;
        walker.setFrameGroup(0);
        for (int i = 0; i < 20 && walker.scriptIndex < 1; i++) {
            walker.update();
        }
        assertEquals(5, walker.gridY);
        // The landing is aligned to the tile: centred across its 20 pixels, with the sprite's
        // bottom on the tile's bottom edge.
        assertEquals(4 * 20 - (walker.getWidth() - 20) / 2, walker.getX());
        assertEquals(5 * 20 - (walker.getHeight() - 20), walker.getY());
        // Blocks the back step's target, so the walker stays on row 5 and faceLeft can still turn
        // it to 6.
        game.level.occupied[4][4] = 1;
        for (int i = 0; i < 20 && walker.scriptIndex < 2; i++) {
            walker.update();
        }
        assertEquals(5, walker.gridY);
        walker.faceLeft();
        assertEquals(6, walker.facing);
    }

    /**
     * The header layout the ScriptEvent constructor reads: a boolean, the trigger, two switches, a
     * variable and the value it is compared with, an object-flag bit, and a global switch. The
     * tests pass -1 for conditions they do not use. The page is attached to object 5, and its only
     * action sets switch 40.
     */
    private ScriptEvent page(int trigger, int sw, int sw2, int variable, int value, int bit, int global) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeByte(trigger);
        out.writeShort(sw);
        out.writeShort(sw2);
        out.writeShort(variable);
        out.writeShort(value);
        out.writeByte(bit);
        out.writeShort(global);
        game.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ScriptEvent page = new ScriptEvent(game.level.objects[5], new Vector());
        // The constructor reads only while it runs, so the input is cleared again right after.
        game.input = null;
        page.actions = Phone.actions(new Script().data(6, true, 40, -1, 0));
        return page;
    }

    private boolean runs(ScriptEvent page, int x, int y, int facing, boolean actionKey) {
        hero.placeAt((byte) x, (byte) y);
        hero.facing = (byte) facing;
        hero.actionKey = actionKey;
        // Switch 40 is reset first, so the return value reflects only this attempt.
        game.state.switches[40] = false;
        page.tryExecute(true);
        return game.state.switches[40];
    }

    @Test
    public void pageHoldsOnlyWhileItsConditionsDo() throws Exception {
        DebugFlags state = game.state;
        // Five pages with trigger 3, each holding exactly one condition: switch 10, switch 11,
        // variable 3 with value 5, flag bit 2, and global switch 7.
        ScriptEvent[] pages = {page(3, 10, -1, -1, 0, -1, -1), page(3, -1, 11, -1, 0, -1, -1),
                page(3, -1, -1, 3, 5, -1, -1), page(3, -1, -1, -1, 0, 2, -1), page(3, -1, -1, -1, 0, -1, 7)};
        state.switches[10] = false;
        state.switches[11] = false;
        state.variables[3] = 4;
        // 0x0B has bit 2 clear, and variable 3 is 4 against the needed 5, so no page may run.
        // Later, the flags 4 set bit 2 and the variable becomes 5.
        game.level.objectFlags[5] = 0x0B;
        state.globalSwitches[7] = false;
        for (int i = 0; i < pages.length; i++) {
            assertFalse("page " + i, pages[i].tryExecute(true));
            assertFalse("page " + i, state.switches[40]);
        }
        state.switches[10] = true;
        state.switches[11] = true;
        state.variables[3] = 5;
        game.level.objectFlags[5] = 4;
        state.globalSwitches[7] = true;
        for (int i = 0; i < pages.length; i++) {
            assertTrue("page " + i, runs(pages[i], 2, 5, 0, false));
        }
    }

    @Test
    public void triggersRunThePageOnlyInTheirOwnSituation() throws Exception {
        // Object 5 stands on (5,4) for all the trigger checks below.
        game.level.objects[5].sprite.placeAt((byte) 5, (byte) 4);
        ScriptEvent key = page(2, -1, -1, -1, 0, -1, -1);
        // Trigger 2 needs the action key, and the hero must stand next to the object and face it.
        // Facing away, standing diagonally or standing two tiles off does not run the page.
        assertFalse(runs(key, 4, 4, 9, false));
        assertTrue(runs(key, 4, 4, 9, true));
        assertTrue(runs(key, 6, 4, 6, true));
        assertTrue(runs(key, 5, 3, 0, true));
        assertTrue(runs(key, 5, 5, 3, true));
        assertFalse(runs(key, 4, 4, 6, true));
        assertFalse(runs(key, 4, 3, 9, true));
        assertFalse(runs(key, 5, 2, 0, true));

        ScriptEvent touch = page(1, -1, -1, -1, 0, -1, -1);
        // Trigger 1 runs when the hero is on the object's tile, but not next to it and not while
        // the hero is still partway through a step.
        assertTrue(runs(touch, 5, 4, 0, false));
        assertFalse(runs(touch, 4, 4, 9, false));
        hero.placeAt((byte) 5, (byte) 4);
        hero.stepRemaining = 5;
        game.state.switches[40] = false;
        touch.tryExecute(true);
        assertFalse(game.state.switches[40]);

        // Trigger 3 runs wherever the hero is, here at (1,1).
        assertTrue(runs(page(3, -1, -1, -1, 0, -1, -1), 1, 1, 0, false));

        ScriptEvent tile = page(4, -1, -1, -1, 0, -1, -1);
        // Trigger 4 needs both the object's tile and the action key.
        assertTrue(runs(tile, 5, 4, 0, true));
        assertFalse(runs(tile, 5, 4, 0, false));
        assertFalse(runs(tile, 4, 4, 9, true));

        ScriptEvent called = page(0, -1, -1, -1, 0, -1, -1);
        // Trigger 0 does not run by position or key, only when onTrigger is called.
        assertFalse(runs(called, 5, 4, 0, true));
        called.onTrigger();
        assertTrue(game.state.switches[40]);
    }
}
