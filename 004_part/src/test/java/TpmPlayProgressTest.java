import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 and 4 of the platform game's play, in this order: finishing the first level opens and
 * saves the second; finishing the last enters the best result; the opened levels and the best
 * results survive a restart of the application.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TpmPlayProgressTest {
    /**
     * The same tile size as the play tests, for the positions of the ladder.
     */
    private static final int TILE = TpmPlayTest.TILE;

    @BeforeClass
    public static void start() {
        TpmDriver.startToMainMenu();
    }

    private static Hero hero() {
        return LevelScene.currentHero;
    }

    private static LevelScene scene() {
        return (LevelScene) Scene.getInstance();
    }

    /** Once the countdown runs, walks right until the exit ends the level. */
    private static void finishAtTheExit() {
        // The countdown runs only with every fish taken, and the exit opens only with it.
        TpmDriver.until("countdown", () -> LevelScene.firstStepTime != -1L);
        Emu.press(TpmPlayTest.RIGHT);
        // The tally is shown once both the state and the next state are 4.
        TpmDriver.until("tally", () -> scene().state == 4 && scene().nextState == 4);
        Emu.release(TpmPlayTest.RIGHT);
    }

    @Test
    public void job3FinishingALevelShowsTheTallyThenOpensAndSavesTheNext() {
        TpmPlayTest.playLevel(0);
        TpmPlayTest.walkIntoFish(3, 1);
        TpmPlayTest.walkIntoFish(6, 2);
        finishAtTheExit();
        assertEquals(0, scene().prevLevel);
        assertTrue(hero().blocked);
        int score = scene().score;
        assertTrue(score > scene().stepCount * 100);
        // The tally's backdrop is black at the top-left corner.
        assertEquals("the tally's backdrop", 0, TpmDriver.pixelAt(2, 2));

        TpmDriver.key(TpmDriver.FIRE);
        // The next level has started once its fish count is back to 0 and the hero has not moved
        // yet.
        TpmDriver.until("the next level plays", () -> scene().state == 0 && scene().levelIndex == 1 && LevelScene.coinsCollected == 0 && hero().firstTickTime == -1L);
        TpmPlayTest.closeHint(1);
        assertEquals(1, Engine.unlockedLevel);
        // Cleared in memory, so that the load must bring the 1 back from the store.
        Engine.unlockedLevel = 0;
        assertTrue(DataReader.loadRecordStore());
        assertEquals("the opened level is saved", 1, Engine.unlockedLevel);

        // The points of the first level qualify, so ending the game shows the high-score screen.
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("in-game menu", () -> TpmDriver.showsLines("End this game?"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("high-score screen", () -> TpmDriver.showsLines("New best result!"));
        assertTrue(String.join(" ", TextBox.lines).contains(score + " points"));
        assertEquals("the result is entered", "" + score, Display.bestScoreTexts[0]);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play") && TextBox.lines == null);
    }

    /**
     * The names keep this test after job 3: the best table here expects job 3's result and this
     * one, with the third row 0.
     */
    @Test
    public void job4ProgressAndTheBestResultSurviveARestart() {
        // The main menu's key sequence opens every level; the last one ends the game.
        for (int key : new int[] {'*', '#', '*', '*', '#', '#', '*', '*', '*', '#', '#', '#'}) {
            Emu.key(key);
        }
        // 11 is the index of the last level; every level from 0 to 11 is open.
        assertEquals(11, Engine.unlockedLevel);
        TpmPlayTest.playLevel(11);
        TpmPlayTest.walkIntoFish(2, 1);
        TpmPlayTest.walkTo(3);
        Emu.press(TpmDriver.UP);
        // The hero's y grows upward, so above five tiles means it has climbed past the ledge.
        TpmDriver.until("climbs the ladder above the ledge", () -> hero().getY() > 5 * TILE);
        Emu.release(TpmDriver.UP);
        finishAtTheExit();
        assertTrue("the last level ends the game", LevelScene.gameFinished);
        int score = scene().score;
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play") && TextBox.lines == null);
        // A copy, because the restart clears the results held in memory.
        String[] best = Display.bestScoreTexts.clone();
        assertTrue(java.util.Arrays.asList(best).contains("" + score));

        restartKeepingTheRecordStore();
        assertEquals(11, Engine.unlockedLevel);
        TpmDriver.choose(0);
        TpmDriver.until("level list", () -> TpmDriver.showsItems("Level 1"));
        // In the level list a marked item is a closed level.
        assertFalse("the last level is open", TextBox.marked[11]);
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play"));
        TpmDriver.choose(2);
        TpmDriver.until("best results", () -> TpmDriver.showsLines("Best results"));
        assertArrayEquals(new String[] {"Best results", "", "1/-  " + best[0], "2/-  " + best[1], "3/-  0"}, TextBox.lines);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TextBox.lines == null);
    }

    /**
     * Ends the application, forgets what it held in memory, and starts it again, through the
     * splash and the sound prompt; the emulator keeps its record store from start to start.
     */
    private static void restartKeepingTheRecordStore() {
        TpmDriver.finish();
        // Clears in memory what the application keeps, so that only the record store can bring it
        // back.
        Display.resetProgress();
        // Without this, the old main menu's items could satisfy the waits below before the new
        // start shows them.
        TextBox.items = null;
        Emu.start("TPM");
        TpmDriver.until("splash", () -> TpmDriver.corner() == 0xffffff);
        TpmDriver.key(TpmDriver.FIRE);
        // One fire for the white splash, one for the black.
        TpmDriver.key(TpmDriver.FIRE);
        // The first run has ended, so no language list comes before the sound prompt.
        TpmDriver.until("no language list: the sound prompt", () -> TpmDriver.showsLines("Sound"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play") && TextBox.lines == null);
    }
}
