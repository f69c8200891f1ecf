import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 and 2 of the platform game's play, each from the main menu and back to it: playing a
 * level with its views and HUD, and the in-game menu; and the rules of the level's end they rest
 * on.
 */
public class TpmPlayTest {
    /**
     * Key codes held down to walk; walkTo picks one by the side of the target.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * Units per tile: the centre of column c is c * TILE + TILE / 2, so column 3 is at 1225000.
     */
    static final int TILE = 350000;

    @BeforeClass
    public static void start() {
        TpmDriver.startToMainMenu();
    }

    static Hero hero() {
        return LevelScene.currentHero;
    }

    static LevelScene scene() {
        return (LevelScene) Scene.getInstance();
    }

    /** From the main menu, picks the level in the list, waits for its play and closes its hint. */
    static void playLevel(int level) {
        TpmDriver.choose(0);
        TpmDriver.until("level list", () -> TpmDriver.showsItems("Level 1"));
        while (TextBox.selectedIndex < level - 1) {
            TpmDriver.key(TpmDriver.DOWN);
        }
        TpmDriver.choose(level);
        // The level is in play once both states are 0 and the hero has not taken its first step.
        TpmDriver.until("play", () -> scene().state == 0 && scene().nextState == 0 && scene().levelIndex == level && hero() != null && hero().firstTickTime == -1L);
        closeHint(level);
    }

    /** The level's script shows its hint in a text box as the level starts; fire closes it. */
    static void closeHint(int level) {
        // Row 12 + level holds the level's hint; the box can break it into lines, so only its
        // first line is compared.
        String hint = Display.textTable[12 + level][0];
        TpmDriver.until("hint of level " + (level + 1), () -> Scene.popupActive && TextBox.lines != null && hint.startsWith(TextBox.lines[0]));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("hint closed", () -> !Scene.popupActive);
    }

    /** Holds the key toward column's centre until the hero is within a quarter tile of it. */
    static void walkTo(int column) {
        int x = column * TILE + TILE / 2;
        int key = hero().getX() < x ? RIGHT : LEFT;
        Emu.press(key);
        // Within a quarter tile of the centre counts as there; after 6 seconds the walk fails.
        boolean there = Emu.waitFor(() -> Math.abs(hero().getX() - x) < TILE / 4, 6000);
        Emu.release(key);
        assertTrue("hero reaches column " + column, there);
        Emu.sleep(100);
    }

    /** Walks into the fish at column and checks that it was taken as the fish'th. */
    static void walkIntoFish(int column, int fish) {
        walkTo(column);
        assertEquals("fish " + fish, fish, LevelScene.coinsCollected);
    }

    /** The in-game menu's end item, back to the main menu. */
    static void endGame() {
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("in-game menu", () -> TpmDriver.showsLines("End this game?"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play") && TextBox.lines == null);
    }

    @Test
    public void playALevelWithLookAheadFreeLookCountdownAndHud() {
        playLevel(0);
        assertTrue("the get-ready hint shows as play starts", scene().hintTimer >= 0);
        TpmDriver.until("the hint ends after two seconds", () -> scene().hintTimer == -2L);
        assertEquals("the left key opens free-look", "Look", Emu.get(Engine.class, "topText"));
        assertEquals("two fish to take", 2, EventScriptEngine.counters[2]);
        int startX = hero().getX();
        long flash = LevelScene.flashStartTime;
        walkIntoFish(3, 1);
        assertTrue(hero().getX() > startX);
        // The hero starts in column 1, so columns 2 and 3 make two steps.
        assertEquals("a step for each new column", 2, scene().stepCount);
        // Row 5 of the grid held the fish, tile 4, in column 3.
        assertEquals("the fish is gone", 0, Scene.tileGrid[5][3]);
        assertTrue("the counter flashes", LevelScene.flashStartTime > flash);

        int cameraY = Scene.cameraPos[1];
        Emu.press(TpmDriver.UP);
        // The camera's y grows as the view looks up.
        TpmDriver.until("looks up", () -> Scene.cameraPos[1] > cameraY + TILE);
        Emu.release(TpmDriver.UP);
        TpmDriver.until("looks back", () -> Scene.cameraPos[1] == cameraY);

        int heroX = hero().getX();
        int cameraX = Scene.cameraPos[0];
        // The left soft key opens free-look, in which the arrows move the camera, not the hero.
        TpmDriver.key(TpmDriver.LEFT_SOFT);
        Emu.press(RIGHT);
        TpmDriver.until("free-look camera moves", () -> Scene.cameraPos[0] > cameraX + TILE);
        Emu.release(RIGHT);
        assertEquals("the hero waits", heroX, hero().getX());
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("camera back on the hero", () -> Scene.cameraPos[0] == cameraX);

        walkIntoFish(6, 2);
        TpmDriver.until("countdown", () -> LevelScene.firstStepTime != -1L);
        // The countdown's box is drawn in the red that the backdrop leaves out.
        javax.microedition.lcdui.Image screen = Emu.paint();
        // The box at the centre and the backdrop above it both have zero green and blue, and their
        // red sums to 255.
        int box = Emu.pixel(screen, 120, 110) & 0xffffff;
        int backdrop = Emu.pixel(screen, 120, 60) & 0xffffff;
        assertEquals(0, box & 0xffff);
        assertEquals(0, backdrop & 0xffff);
        assertEquals(255, (box >> 16) + (backdrop >> 16));
        endGame();
    }

    @Test
    public void inGameMenuResumesOrEndsTheGame() {
        playLevel(0);
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("in-game menu", () -> TpmDriver.showsLines("End this game?"));
        int x = hero().getX();
        Emu.press(RIGHT);
        // Right is held for 400 ms while the menu is up.
        Emu.sleep(400);
        Emu.release(RIGHT);
        assertEquals("play waits behind the menu", x, hero().getX());
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("resumed", () -> TextBox.lines == null);
        walkTo(2);

        // With no points the game ends straight to the main menu, with no high-score screen.
        endGame();
        assertEquals(0, scene().score);
        assertFalse(Display.isHighScore(0));
    }

    @Test
    public void theExitOpensOnlyWithTheCountdownAndTheCountdownRunningOutRestartsTheLevel() {
        playLevel(0);
        // A third fish to take, so that the exit stays closed with both fish taken.
        EventScriptEngine.counters[2] = 3;
        // Column 10 holds the exit; both fish lie on the way there.
        walkTo(10);
        Emu.sleep(300);
        assertEquals(2, LevelScene.coinsCollected);
        assertEquals("the closed exit keeps the level", 0, scene().state);
        assertFalse(hero().blocked);
        endGame();

        playLevel(0);
        // One second for the countdown, so that it runs out while the hero stands here.
        EventScriptEngine.counters[3] = 1;
        walkIntoFish(3, 1);
        walkIntoFish(6, 2);
        // The hero has stopped once firstTickTime is set.
        TpmDriver.until("the hero stops", () -> hero().firstTickTime != -1L);
        int x = hero().getX();
        Emu.press(RIGHT);
        Emu.sleep(300);
        Emu.release(RIGHT);
        // The hero cannot move while the level starts again.
        assertEquals(x, hero().getX());
        TpmDriver.until("the level starts again", () -> hero().firstTickTime == -1L && LevelScene.coinsCollected == 0);
        closeHint(0);
        // Both fish are back, as tile 4, in columns 3 and 6 of row 5.
        assertEquals(4, Scene.tileGrid[5][3]);
        assertEquals(4, Scene.tileGrid[5][6]);
        assertEquals(-1L, LevelScene.firstStepTime);
        assertEquals("the level's own countdown again", 20, EventScriptEngine.counters[3]);
        // The hero is back at the centre of column 1.
        assertEquals(1 * TILE + TILE / 2, hero().getX());
        endGame();
    }
}
