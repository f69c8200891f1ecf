import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level's other actors, from the main menu: one that follows its path, one that walks, and a
 * nest that sends out walkers; and that touching one catches the hero.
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
        int home = mover.getX();
        TpmDriver.until("along its path, two tiles right", () -> mover.getX() >= home + 2 * TILE - TILE / 4);
        TpmDriver.until("and back", () -> mover.getX() <= home + TILE / 4);
        assertEquals("on its row", 1 * TILE + TILE / 2, mover.getY());

        Emu.press(TpmPlayTest.RIGHT);
        TpmDriver.until("caught", () -> TpmPlayTest.hero().firstTickTime != -1L);
        Emu.release(TpmPlayTest.RIGHT);
        assertTrue("where the actor is", Math.abs(TpmPlayTest.hero().getX() - mover.getX()) < TILE);
        TpmDriver.until("the level starts again", () -> TpmPlayTest.hero().firstTickTime == -1L && TpmPlayTest.hero().getX() == TILE + TILE / 2);
        TpmPlayTest.endGame();
    }

    @Test
    public void aWalkerTurnsTwoTilesFromItsStartAndANestSendsOutItsTwoWalkers() {
        TpmPlayTest.playLevel(4);
        Hero walker = actors(2).firstElement();
        int start = walker.getX();
        TpmDriver.until("walks two tiles one way", () -> Math.abs(walker.getX() - start) >= 2 * TILE - TILE / 4);
        int far = walker.getX();
        TpmDriver.until("then turns back past its start", () -> (walker.getX() - start) * (far - start) < 0);
        TpmPlayTest.endGame();

        TpmPlayTest.playLevel(5);
        Hero nest = actors(3).firstElement();
        TpmDriver.until("two walkers", () -> actors(2).size() == 2);
        assertEquals("none left to send", 0, nest.counter);
        Hero first = actors(2).firstElement();
        int x = first.getX();
        TpmDriver.until("they walk", () -> first.getX() != x);
        TpmPlayTest.endGame();
    }
}
