package kry;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KryLevelTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /**
     * Job 3: with nothing left the level is cleared, the seconds left are paid 1000 points each,
     * and the next level starts with one more asteroid. Before it, the level banner shows the
     * background at the same offset play will use (startGame once took the tile width there).
     */
    @Test
    public void clearedLevelPaysTheTimeBonusAndStartsTheNext() {
        GameScreen gs = KryDriver.start();
        KryDriver.key(KryDriver.SOFT_LEFT);
        KryDriver.key(KryDriver.SOFT_LEFT);
        KryDriver.untilState(gs, 2, 5000);
        int tileH = Gfx.frameHeight(Strings.backgroundTile);
        // The background tile is not square, so an offset taken from the tile width would differ
        // from this one.
        assertTrue(tileH != Gfx.frameWidth(Strings.backgroundTile));
        int viewY = Actor.wrap(gs.player.posY - gs.getHeight() / 2, gs.worldHeight);
        // Java's % keeps the sign of -viewY, so the expected offset lies between -(tileH - 1) and
        // 0.
        assertEquals(-viewY % tileH, ((Integer) Emu.get(gs, "offsetY")).intValue());
        KryDriver.untilState(gs, 1, 5000);
        assertEquals(1, gs.player.level);
        KryDriver.ticks(200);
        int score = gs.player.score;
        // With no sprites left there is nothing to destroy, which clears the level.
        KryDriver.sprites(gs).removeAllElements();
        KryDriver.untilState(gs, 4, 2000);
        int bonus = gs.player.score - score;
        // The bonus is paid in whole thousands, one per second left.
        assertTrue(bonus >= 110000 && bonus <= 120000 && bonus % 1000 == 0);
        KryDriver.untilState(gs, 2, 5000);
        assertEquals(2, gs.player.level);
        KryDriver.untilState(gs, 1, 5000);
        assertEquals(2, Strings.savedLevel);
        int rocks = 0;
        for (int i = 0; i < KryDriver.sprites(gs).size(); i++) {
            if (((Enemy) KryDriver.sprites(gs).elementAt(i)).kind == 0) rocks++;
        }
        assertEquals(5 + 2, rocks);
    }
}
