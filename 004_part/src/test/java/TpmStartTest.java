/*
 * Each test starts the application itself, and the @After method ends it, so each test begins from
 * nothing. The first test takes the first-run path: fire moves past the two splash screens, DOWN
 * and fire pick the second language, and the right soft key turns sound off at the prompt. The
 * second test checks that the link item and a confirmed quit both exit. It sees an exit when the
 * current MIDlet changes within three seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 1: a first start shows the splash, the language list, the sound prompt, the main menu. Job 4:
 * quit asks first, then exits; the link item opens the WAP-LINK address, then exits.
 */
public class TpmStartTest {
    @After
    public void finish() {
        TpmDriver.finish();
    }

    @Test
    public void firstStartGoesFromSplashThroughLanguageAndSoundToTheMainMenu() {
        TpmDriver.startFirstRun();
        TpmDriver.until("white splash", () -> TpmDriver.corner() == 0xffffff);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("black splash", () -> TpmDriver.corner() == 0);
        TpmDriver.key(TpmDriver.FIRE);
        // The list shown is the same array object as the language names.
        TpmDriver.until("language list", () -> TextBox.items == Display.languageNames);
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais"}, TextBox.items);

        TpmDriver.key(TpmDriver.DOWN);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("sound prompt in French", () -> TpmDriver.showsLines("Son"));
        assertEquals(1, Display.languageIndex);
        // The first-run flag is cleared once a language is chosen.
        assertTrue(!Display.firstRun);

        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("main menu in French", () -> TpmDriver.showsItems("Jouer") && TextBox.lines == null);
        assertTrue("sound off", !Display.musicOn);
        // Seven items; other tests choose by these indices, such as 0 to play, 1 for the link and
        // 6 to quit.
        assertArrayEquals(new String[] {"Jouer", "Plus de jeux", "Meilleurs r\u00e9sultats", "Options", "\u00c0 propos", "Cr\u00e9dits", "Quitter"}, TextBox.items);
        Emu.paint();
    }

    @Test
    public void quitAsksFirstAndTheLinkOpensTheWapAddressThenBothExit() {
        TpmDriver.startToMainMenu();
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        TpmDriver.choose(1);
        TpmDriver.key(TpmDriver.FIRE);
        assertTrue("link exits", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, 3000));
        // The link's address is the last platform request recorded by the emulator.
        assertEquals("http://localhost:8091/tpm", Emu.platformRequests.get(Emu.platformRequests.size() - 1));
        TpmDriver.finish();

        TpmDriver.startToMainMenu();
        MIDlet second = MIDletBridge.getCurrentMIDlet();
        TpmDriver.choose(6);
        TpmDriver.until("quit question", () -> TpmDriver.showsLines("Quit the game?"));
        // The right soft key answers No, leaving the same MIDlet running.
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("main menu", () -> TextBox.lines == null);
        assertSame("No stays", second, MIDletBridge.getCurrentMIDlet());
        TpmDriver.choose(6);
        TpmDriver.until("quit question", () -> TpmDriver.showsLines("Quit the game?"));
        TpmDriver.key(TpmDriver.FIRE);
        assertTrue("Yes exits", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != second, 3000));
    }
}
