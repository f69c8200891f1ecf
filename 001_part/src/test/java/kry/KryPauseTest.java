package kry;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KryPauseTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /**
     * Job 4: the right soft key pauses and asks whether to go back to the main menu; No (right)
     * resumes the game, Yes (left) goes back to the main menu.
     */
    @Test
    public void pauseAsksThenResumesOrLeaves() {
        GameScreen gs = KryDriver.play();
        KryDriver.key(KryDriver.SOFT_RIGHT);
        assertTrue(GameScreen.paused);
        Image img = Emu.paint();
        // The question covers the game, white on black.
        boolean text = false;
        // Looks for white text in three rows near the middle of the 240-pixel-wide screen.
        for (int x = 0; x < 240 && !text; x++) {
            text = Emu.pixel(img, x, 160) == 0xFFFFFFFF || Emu.pixel(img, x, 150) == 0xFFFFFFFF || Emu.pixel(img, x, 170) == 0xFFFFFFFF;
        }
        assertTrue(text);
        // Near the top the screen is black, so the question's backdrop covers the game.
        assertEquals(0xFF000000, Emu.pixel(img, 120, 30));
        int tick = ((Integer) Emu.get(gs, "stateTicks")).intValue();
        KryDriver.ticks(300);
        // stateTicks stands still while the game is paused.
        assertEquals(tick, ((Integer) Emu.get(gs, "stateTicks")).intValue());
        KryDriver.key(KryDriver.SOFT_RIGHT);
        assertFalse(GameScreen.paused);
        assertTrue(((Integer) Emu.get(gs, "stateTicks")).intValue() > tick);
        // Pauses again, and this time Yes leaves for the five-item main menu.
        KryDriver.key(KryDriver.SOFT_RIGHT);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertFalse(((Boolean) Emu.get(gs, "inGame")).booleanValue());
        assertEquals(0, BaseScreen.baseState);
        assertEquals(5, Menu.itemLabels.length);
    }
}
