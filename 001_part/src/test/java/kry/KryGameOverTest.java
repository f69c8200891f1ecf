package kry;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KryGameOverTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /**
     * Job 5: the last ship lost ends the game; Ok goes back to the menu with the score placed in
     * the top three and saved, and HighScores shows it after a restart.
     */
    @Test
    public void scoreEntersTheTopThreeAndIsKept() throws Exception {
        GameScreen gs = KryDriver.play();
        Strings.highScores[0] = 5000;
        Strings.highScores[1] = 3000;
        Strings.highScores[2] = 1000;
        gs.player.score = 4321;
        Player.lives = 0;
        // Element 0 is the boss and element 1 an asteroid; it is stopped and centred on the ship
        // so the two collide on the next tick.
        Enemy rock = (Enemy) KryDriver.sprites(gs).elementAt(1);
        rock.dx = 0;
        rock.dy = 0;
        rock.posX = Actor.wrap(gs.player.posX - rock.width / 2, gs.worldWidth);
        rock.posY = Actor.wrap(gs.player.posY - rock.height / 2, gs.worldHeight);
        rock.placeBox();
        gs.player.energy = 3;
        KryDriver.untilState(gs, 3, 5000);
        KryDriver.ticks(100);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(0, BaseScreen.baseState);
        assertEquals(5, Menu.itemLabels.length);
        // 4321 ranks between 5000 and 3000, so 1000 drops out of the top three.
        assertEquals("[5000, 4321, 3000]", Arrays.toString(Strings.highScores));

        KryDriver.finish();
        // Zeroed in memory so that after the restart the scores can only come back from storage.
        Arrays.fill(Strings.highScores, 0);
        KryDriver.start();
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(2, BaseScreen.baseState);
        assertEquals("~2. 4321", Menu.itemLabels[3]);
    }
}
