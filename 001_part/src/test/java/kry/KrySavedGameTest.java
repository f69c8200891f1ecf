package kry;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KrySavedGameTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /**
     * Job 6: Saved game is closed until a level past the first is reached; after that, and a
     * restart, it continues at the level reached.
     */
    @Test
    public void savedGameContinuesAtTheLevelReached() throws Exception {
        GameScreen gs = KryDriver.start();
        KryDriver.key(KryDriver.SOFT_LEFT);
        // Item 1, Saved game, is disabled on a first run, and the down key leaves the selection on
        // item 0.
        assertTrue(Menu.disabled[1]);
        KryDriver.key(-2);
        assertEquals(0, Menu.selected);
        KryDriver.key(KryDriver.SOFT_LEFT);
        KryDriver.untilState(gs, 1, 8000);
        // Removing every sprite clears level 1 (state 4), so level 2 is reached and saved.
        KryDriver.sprites(gs).removeAllElements();
        KryDriver.untilState(gs, 4, 2000);
        KryDriver.untilState(gs, 1, 8000);
        KryDriver.key(KryDriver.SOFT_RIGHT);
        KryDriver.key(KryDriver.SOFT_LEFT);

        KryDriver.finish();
        // Set back to 1 in memory, so level 2 can only come from storage after the restart.
        Strings.savedLevel = 1;
        gs = KryDriver.start();
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertFalse(Menu.disabled[1]);
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        KryDriver.untilState(gs, 1, 8000);
        assertEquals(2, gs.player.level);
    }
}
