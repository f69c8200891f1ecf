import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

/** Job 3: the level result, NEXT to the next level, and the ending with its credits. */
public class PenguinResultTest {

    /**
     * Runs after every test, passed or failed, so each test starts from a fresh launch.
     */
    @After
    public void tearDown() {
        PenguinDriver.finish();
    }

    /**
     * NEXT (key -7) is only sent once the result message shows; a key sent earlier would reach the
     * level, not the result.
     */
    private static void next() {
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.flag(PenguinDriver.level(), "messageShown"), 4000), "the result");
        Emu.key(-7);
    }

    @Test
    public void nextLoadsTheFollowingLevelAndTheLastOneEndsInTheCredits() {
        PenguinDriver.firstStartToMenu();
        PenguinDriver.unlockCheat();
        PenguinDriver.play();
        // With the cheat unlocked, key 51 ends the current level as won and key 57 ends the last
        // one; state 3 is the result.
        Emu.key(51);
        PenguinDriver.waitLevel(3);
        next();
        // Loading the next level can take a while, hence the 8000 and the wait for both state 1
        // and ready.
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.levelState() == 1 && PenguinDriver.ready(), 8000), "the next level");
        assertEquals("LEVEL 2", Emu.get(HudMessage.class, "levelText"));
        // The progress is saved: Continue would start at world 2 of level 1.
        assertArrayEquals(new byte[] {2, 1}, PenguinDriver.record("game", 2));
        // The last level won: the ending, its credits ('5' skips their scroll), then the menu.
        Emu.key(57);
        PenguinDriver.waitLevel(3);
        next();
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.scene() == 5 && PenguinDriver.sceneObject("cinematicScene") != null, 4000), "the ending");
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.num(PenguinDriver.sceneObject("cinematicScene"), "state") == 6, 25000), "the credits");
        Emu.key(53);
        PenguinDriver.waitMenu(0);
        // After the ending, byte 0 of game record 1 is 0 and record 2 is back at {1, 1}, so
        // Continue starts from the first world again.
        assertEquals(0, PenguinDriver.record("game", 1)[0]);
        assertArrayEquals(new byte[] {1, 1}, PenguinDriver.record("game", 2));
    }
}
