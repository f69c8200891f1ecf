import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

/** Jobs 1, 5 and 6: the first start, the main menu, and progress kept over a restart. */
public class PenguinMenuTest {

    @After
    public void tearDown() {
        // Ends any running game loop so the next test starts on a fresh canvas.
        PenguinDriver.finish();
    }

    /** Moves the main menu's cursor down n entries and selects. */
    private static void choose(int n) {
        for (int i = 0; i < n; i++) {
            // 56 is '8', which moves the cursor down one entry.
            PenguinDriver.key(56);
        }
        PenguinDriver.key(53);
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheIntroAndMenu() {
        PenguinDriver.launch();
        PenguinDriver.waitIntro(3);
        // One step down and '5' picks the second language, stored as 1.
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        PenguinDriver.waitIntro(0);
        Emu.key(-7);
        PenguinDriver.skipTitle();
        assertEquals(1, PenguinDriver.canvas().getLanguage());
        // The states record holds sound then language: sound off is 0, language 1.
        assertArrayEquals(new byte[] {0, 1}, PenguinDriver.record("states", 1));
    }

    @Test
    public void optionsRulesAboutAndQuitWithConfirmation() {
        PenguinDriver.firstStartToMenu();
        // OPTIONS: the language picker, then sound on; leaving saves both.
        choose(1);
        PenguinDriver.waitMenu(2);
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(5);
        // Two more steps down reach language 2.
        PenguinDriver.key(56);
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(2);
        assertEquals(2, PenguinDriver.canvas().getLanguage());
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.canvas().isSoundOn(), 2000), "sound on");
        Emu.key(-6);
        PenguinDriver.waitMenu(0);
        // Sound on is saved as 1 in the first byte, language 2 in the second.
        assertArrayEquals(new byte[] {1, 2}, PenguinDriver.record("states", 1));
        // RULES and ABOUT, each left with the left soft key.
        choose(1);
        PenguinDriver.waitMenu(3);
        Emu.key(-6);
        PenguinDriver.waitMenu(0);
        choose(1);
        PenguinDriver.waitMenu(4);
        Emu.key(-6);
        PenguinDriver.waitMenu(0);
        // QUIT asks first; NO stays, YES ends the game into the launcher's exit flow.
        choose(1);
        PenguinDriver.waitMenu(7);
        // -7 answers NO, which goes back to the main menu.
        Emu.key(-7);
        PenguinDriver.waitMenu(0);
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(7);
        PenguinDriver.confirmQuit();
    }

    @Test
    public void progressSurvivesARestartAndContinueStartsFromIt() {
        PenguinDriver.firstStartToMenu();
        PenguinDriver.unlockCheat();
        PenguinDriver.play();
        // '3' is one of the level keys the code unlocked.
        PenguinDriver.key(51);
        PenguinDriver.waitLevel(3);
        PenguinDriver.finish();
        // The second start keeps the language and asks only about sound.
        PenguinDriver.launch(false);
        PenguinDriver.waitIntro(0);
        Emu.key(-7);
        PenguinDriver.skipTitle();
        // PLAY offers CONTINUE and NEW GAME; NEW GAME asks before it deletes the save.
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(1);
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(8);
        Emu.key(-7);
        PenguinDriver.waitMenu(0);
        PenguinDriver.key(53);
        PenguinDriver.waitMenu(1);
        PenguinDriver.key(53);
        PenguinDriver.waitLevel(1);
        // Continue starts from the position saved before the restart: world 2, level 1.
        assertEquals(2, GameData.getWorld());
        assertEquals(1, GameData.getLevel());
    }
}
