/*
 * Drives the options, reset and help screens through key presses, checking the shared Strings
 * settings, the Menu labels and the saved record. Each test starts from the main menu and moves
 * down with -2 presses before the left soft key opens an entry. record() reads back what the game
 * wrote to its store, so each setting is checked both in memory and as saved.
 */
package kry;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KryOptionsTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /**
     * Opens the existing "kry" store without creating it and returns its first record, so it fails
     * if the game has not saved yet.
     */
    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("kry", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Job 7: each option switches and is saved; Reset Game asks first, and only Yes clears. */
    @Test
    public void optionsSwitchAndAreSaved() throws Exception {
        KryDriver.start();
        Strings.language = 0;
        Strings.soundOn = true;
        // Three -2 presses bring the selection to the options entry, whose list the left soft key
        // then opens.
        for (int i = 0; i < 3; i++) KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals("Sound: On", Menu.itemLabels[0]);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertFalse(Strings.soundOn);
        assertEquals(-1, BaseScreen.currentMusic);
        // Once sound is off, the int read from offset 23 of the record must be 0.
        assertEquals(0, Strings.readInt(record(), 23));
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertFalse(Strings.vibrationEnabled);
        assertEquals(0, record()[2]);
        KryDriver.key(-2);
        // On the language item, '5' switches to the second language. The saved byte at offset 0
        // becomes 1, and the sound label is then shown in French.
        KryDriver.key('5');
        assertEquals(1, record()[0]);
        assertEquals("Son: Désactivé", Menu.itemLabels[0]);
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertTrue(Strings.autoFire);

        // Puts a score and a level in place, so that the reset can be seen to clear them.
        Strings.highScores[0] = 900;
        Strings.savedLevel = 4;
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(4, BaseScreen.baseState);
        // The right soft key answers No: the menu comes back and the score is kept.
        KryDriver.key(KryDriver.SOFT_RIGHT);
        assertEquals(0, BaseScreen.baseState);
        assertEquals(900, Strings.highScores[0]);
        KryDriver.key(KryDriver.SOFT_LEFT);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(0, Strings.highScores[0]);
        // After Yes the saved level reads 1, and the selection stays on the reset item at index 4.
        assertEquals(1, Strings.readInt(record(), 19));
        assertEquals(4, Menu.selected);
    }

    /** Job 7: Help shows the story with its headings, bonus items beside their icons, and the controls. */
    @Test
    public void helpShowsTheStoryAndControls() {
        KryDriver.start();
        Strings.language = 0;
        KryDriver.key(-2);
        KryDriver.key(-2);
        KryDriver.key(KryDriver.SOFT_LEFT);
        assertEquals(1, BaseScreen.baseState);
        assertTrue(Emu.waitFor(() -> Menu.itemLabels.length > 0, 3000));
        String[] lines = Menu.itemLabels;
        assertEquals("~Story Introduction", lines[0]);
        int bonus = 0;
        boolean controls = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("^")) {
                // Bonus lines carry an icon index of at least 44 at the same position in
                // Menu.icons.
                assertTrue(Menu.icons[i] >= 44);
                bonus++;
            }
            controls |= lines[i].equals("~Controls");
            assertTrue(Menu.font.stringWidth(lines[i]) <= BaseScreen.lineWidth);
        }
        assertEquals(6, bonus);
        assertTrue(controls);
        KryDriver.key(-2);
        // Menu.draw adds scrollOffset to top, so a negative offset means the page has moved up.
        assertTrue(Menu.scrollOffset < 0);
        KryDriver.key(KryDriver.SOFT_RIGHT);
        assertEquals(0, BaseScreen.baseState);
    }
}
