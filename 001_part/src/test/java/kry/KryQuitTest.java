/*
 * Checks that quitting asks first: the left soft key raises baseState 4, the right soft key
 * returns to state 0 with item 4 still selected, and the left soft key pressed again replaces the
 * MIDlet and stops its game thread.
 */
package kry;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import emu.Emu;

public class KryQuitTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /** Job 8: Quit asks first; No stays, Yes ends the MIDlet. */
    @Test
    public void quitAsksThenExits() {
        GameScreen gs = KryDriver.start();
        KryDriver.key(-1);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(4, BaseScreen.baseState);
        KryDriver.key(KryDriver.SOFT_RIGHT);
        assertEquals(0, BaseScreen.baseState);
        assertEquals(4, Menu.selected);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(4, BaseScreen.baseState);
        Emu.key(KryDriver.SOFT_LEFT);
        assertTrue(Emu.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Kry), 3000));
        // The private thread field is read through Emu.get so the test can wait up to 3000 ms for
        // it to end.
        Thread thread = (Thread) Emu.get(gs, "thread");
        assertTrue(Emu.waitFor(() -> !thread.isAlive(), 3000));
    }
}
