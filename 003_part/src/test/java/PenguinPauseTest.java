import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

/** Jobs 4 and 7: the pause menu of a level, and hiding the app. */
public class PenguinPauseTest {

    /**
     * JUnit runs this after every test, passed or failed, so no run is left over for the next
     * test.
     */
    @After
    public void tearDown() {
        PenguinDriver.finish();
    }

    /**
     * Key 49 opens the pause menu; the wait for level state 4, which this test treats as that
     * menu, keeps the next keys from landing in play.
     */
    private static void openMenu() {
        Emu.key(49);
        PenguinDriver.waitLevel(4);
    }

    @Test
    public void pauseMenuRulesSoundMainMenuAndQuit() {
        PenguinDriver.firstStartToMenu();
        PenguinDriver.play();
        openMenu();
        // Entry 1 is skipped: down goes from MAIN MENU to RULES.
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        PenguinDriver.waitLevel(7);
        Emu.key(-6);
        PenguinDriver.waitLevel(4);
        PenguinDriver.key(56);
        PenguinDriver.key(53);
        // Sound is checked by polling for up to two seconds, because the toggle is not taken at
        // once.
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.canvas().isSoundOn(), 2000), "sound on");
        Emu.key(-6);
        PenguinDriver.waitLevel(1);
        // MAIN MENU asks first; YES leaves the level for the main menu.
        openMenu();
        PenguinDriver.key(53);
        PenguinDriver.waitLevel(5);
        Emu.key(-7);
        PenguinDriver.waitLevel(4);
        PenguinDriver.key(53);
        PenguinDriver.waitLevel(5);
        Emu.key(-6);
        PenguinDriver.waitMenu(0);
        // QUIT, confirmed, ends the game.
        PenguinDriver.play();
        openMenu();
        // One up from where the menu opens lands on QUIT.
        PenguinDriver.key(50);
        PenguinDriver.key(53);
        PenguinDriver.waitLevel(5);
        PenguinDriver.confirmQuit();
    }

    @Test
    public void hidingTheAppPausesItUntilFiveIsPressed() {
        PenguinDriver.firstStartToMenu();
        PenguinDriver.play();
        Emu.pauseApp();
        // This is checked straight after pauseApp with no wait, so the interrupt screen must be up
        // by the time pauseApp returns.
        assertTrue(PenguinDriver.canvas().isShowingInterrupt());
        // The "GAME INTERRUPTED / PRESS 5" screen, on its own blue.
        assertEquals(0xff74b5fd, Emu.pixel(Emu.paint(), 2, 2));
        Emu.resumeApp();
        // Still paused: a move is not taken until '5' resumes.
        Emu.key(54);
        // The 300 is long enough for a move that was taken to show; column 0 then proves the move
        // was not taken.
        Emu.sleep(300);
        assertEquals(0, PenguinDriver.col());
        Emu.key(53);
        assertTrue(Emu.waitFor(() -> !PenguinDriver.canvas().isShowingInterrupt(), 2000));
        PenguinDriver.act(54, () -> PenguinDriver.col() == 1, "a walk right");
    }
}
