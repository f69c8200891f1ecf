import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level's other actors and its scripts, from the main menu: one actor that follows its path,
 * one that walks, and a nest that sends out walkers; touching one catches the hero; the switch, an
 * event tile, starts its script, which shows a text box and reverses the belt.
 */
public class TpmActorsTest {
    private static final int TILE = TpmPlayTest.TILE;

    @BeforeClass
    public static void start() {
        TpmDriver.startToMainMenu();
        // The main menu's key sequence opens every level.
        for (int key : new int[] {'*', '#', '*', '*', '#', '#', '*', '*', '*', '#', '#', '#'}) {
            Emu.key(key);
        }
    }

    @SuppressWarnings("unchecked")
    private static Vector<Hero> actors(int mode) {
        Vector<Hero> found = new Vector<Hero>();
        // Reads the scene's actor list by reflection. A non-Hero actor in the list would fail the
        // cast.
        for (Object a : (Vector<Object>) Emu.get(Scene.getInstance(), "actors")) {
            if (((Hero) a).mode == mode) {
                found.add((Hero) a);
            }
        }
        return found;
    }

    @Test
    public void anActorFollowsItsPathThereAndBackAndCatchesTheHeroItTouches() {
        TpmPlayTest.playLevel(3);
        Hero mover = actors(5).firstElement();
        // Path 0 runs from the centre of its spawn cell, column 6, two tiles right and back.
        int home = 6 * TILE + TILE / 2;
        // A quarter-tile margin allows for the steps a frame moves the actor, which do not land
        // exactly on the path's ends.
        TpmDriver.until("along its path, two tiles right", () -> mover.getX() >= home + 2 * TILE - TILE / 4);
        TpmDriver.until("and back", () -> mover.getX() <= home + TILE / 4);
        // The centre of row 1: the path moves the actor only along x.
        assertEquals("on its row", 1 * TILE + TILE / 2, mover.getY());

        Emu.press(TpmPlayTest.RIGHT);
        // Walking right runs the hero into the actor's path.
        TpmDriver.until("caught", () -> TpmPlayTest.hero().firstTickTime != -1L);
        Emu.release(TpmPlayTest.RIGHT);
        assertTrue("where the actor is", Math.abs(TpmPlayTest.hero().getX() - mover.getX()) < TILE);
        // The restarted level puts the hero back at the centre of column 1.
        TpmDriver.until("the level starts again", () -> TpmPlayTest.hero().firstTickTime == -1L && TpmPlayTest.hero().getX() == TILE + TILE / 2);
        TpmPlayTest.closeHint(3);
        TpmPlayTest.endGame();
    }

    @Test
    public void aWalkerTurnsTwoTilesFromItsStartAndANestSendsOutItsTwoWalkers() {
        // A walker takes the hero's timer as it is placed, so the hero comes first in the grid.
        LevelScene.currentHero = null;
        TpmPlayTest.playLevel(4);
        Hero walker = actors(2).firstElement();
        int start = 5 * TILE + TILE / 2;
        TpmDriver.until("walks two tiles one way", () -> Math.abs(walker.getX() - start) >= 2 * TILE - TILE / 4);
        int far = walker.getX();
        // A negative product means the walker is on the other side of its start from its far
        // point.
        TpmDriver.until("then turns back past its start", () -> (walker.getX() - start) * (far - start) < 0);
        TpmPlayTest.endGame();

        TpmPlayTest.playLevel(5);
        Hero nest = actors(3).firstElement();
        TpmDriver.until("two walkers", () -> actors(2).size() == 2);
        // The nest's counter is used up once both walkers are out.
        assertEquals("none left to send", 0, nest.counter);
        Hero first = actors(2).firstElement();
        int x = first.getX();
        TpmDriver.until("they walk", () -> first.getX() != x);
        TpmPlayTest.endGame();
    }

    @Test
    public void theSwitchTileStartsItsScriptOnceItShowsItsTextAndReversesTheBelt() {
        TpmPlayTest.playLevel(6);
        assertEquals("the belt pushes left", 0, EventScriptEngine.values[11]);
        Emu.press(TpmPlayTest.LEFT);
        TpmDriver.until("the switch's text box", () -> Scene.popupActive && TpmDriver.showsLines("A switch clicks."));
        Emu.release(TpmPlayTest.LEFT);
        assertEquals("the belt is reversed", 5, EventScriptEngine.values[11]);
        // A text box takes the key only once it has shown for a quarter of a second.
        Emu.sleep(300);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("closed", () -> !Scene.popupActive);
        // Walking off and back onto the switch checks that its script does not run again.
        TpmPlayTest.walkTo(1);
        TpmPlayTest.walkTo(2);
        TpmPlayTest.walkTo(1);
        assertFalse("once only", Scene.popupActive);
        TpmPlayTest.endGame();
    }
}
