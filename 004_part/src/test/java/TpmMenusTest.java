/*
 * Tests drive the running game from its main menu through TpmDriver: each picks items by index,
 * waits with until for the expected text or pixels, then asserts on the game's static fields. One
 * application is shared by all tests; start brings it to the main menu once and finish ends it
 * after the last test. Each test ends back on the main menu, since JUnit fixes no order here and
 * the next test starts from there. Tests that set engine or scene fields directly restore them in
 * finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2, 3 and 5 of the platform game, each from the main menu and back to it: the options, the
 * about pages with the credits and the best results, pausing while hidden; and the rules they
 * rest on.
 */
public class TpmMenusTest {
    /**
     * The top-centre pixel has this colour once the main menu is painted; two tests wait for it
     * before reading the screen.
     */
    private static final int TEAL = 0x048aac;

    @BeforeClass
    public static void start() {
        TpmDriver.startToMainMenu();
    }

    @AfterClass
    public static void finish() {
        TpmDriver.finish();
    }

    @Test
    public void optionsSetSoundVibrationLanguageAndResetProgress() {
        TpmDriver.choose(3);
        TpmDriver.until("options", () -> TpmDriver.showsItems("Sound"));

        TpmDriver.choose(0);
        TpmDriver.until("sound list", () -> TpmDriver.showsItems("Off"));
        // Off is the sound list's first item, so volume v is marked at index v + 1; for example,
        // volume 1 is at index 2.
        assertEquals("the volume in use is marked", Display.volume + 1, TextBox.selectedIndex);
        TpmDriver.choose(0);
        TpmDriver.until("options again", () -> TpmDriver.showsItems("Sound"));
        assertFalse(Display.musicOn);
        TpmDriver.choose(0);
        TpmDriver.until("sound list", () -> TpmDriver.showsItems("Off"));
        TpmDriver.choose(2);
        TpmDriver.until("options again", () -> TpmDriver.showsItems("Sound"));
        assertTrue(Display.musicOn);
        assertEquals(1, Display.volume);

        TpmDriver.choose(1);
        // The sound and vibration lists both start with Off, and a length of two tells the
        // vibration list apart from the sound list, which has at least three items.
        TpmDriver.until("vibration list", () -> TpmDriver.showsItems("Off") && TextBox.items.length == 2);
        TpmDriver.choose(0);
        TpmDriver.until("options again", () -> TpmDriver.showsItems("Sound"));
        assertFalse(Display.vibrateOn);

        TpmDriver.choose(2);
        TpmDriver.until("language list", () -> TpmDriver.showsItems("English"));
        TpmDriver.choose(1);
        TpmDriver.until("options in French", () -> TpmDriver.showsItems("Son"));
        TpmDriver.choose(2);
        TpmDriver.until("language list", () -> TpmDriver.showsItems("English"));
        // Choosing English again matters: later tests look for English labels.
        TpmDriver.choose(0);
        TpmDriver.until("options in English", () -> TpmDriver.showsItems("Sound"));

        // A nonzero level makes the reset visible: the right soft key (No) must leave 4, and fire
        // (Yes) must clear it to 0.
        Engine.unlockedLevel = 4;
        TpmDriver.choose(4);
        TpmDriver.until("reset page", () -> TpmDriver.showsLines("Reset progress?"));
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("options again", () -> TextBox.lines == null);
        assertEquals("No keeps the progress", 4, Engine.unlockedLevel);
        TpmDriver.choose(4);
        TpmDriver.until("reset page", () -> TpmDriver.showsLines("Reset progress?"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("options again", () -> TextBox.lines == null);
        assertEquals(0, Engine.unlockedLevel);
        // Overwriting the field before loading proves that the 0 read back comes from the record
        // store, not from memory; the settings chosen above are checked the same way.
        Engine.unlockedLevel = 9;
        assertTrue(DataReader.loadRecordStore());
        assertEquals("the reset is saved", 0, Engine.unlockedLevel);
        assertTrue("settings are saved", Display.musicOn && Display.volume == 1 && !Display.vibrateOn);

        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play"));
    }

    @Test
    public void aboutPagesCreditsAndTheTableOfBestResults() {
        TpmDriver.choose(4);
        TpmDriver.until("about list", () -> TpmDriver.showsItems("How to play"));
        TpmDriver.choose(0);
        TpmDriver.until("how to play page", () -> TpmDriver.showsLines("Lead the penguin to the exit of"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("about list", () -> TextBox.lines == null);
        TpmDriver.choose(1);
        TpmDriver.until("about page", () -> TpmDriver.showsLines("A platform puzzle game in"));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("about list", () -> TextBox.lines == null);
        TpmDriver.key(TpmDriver.RIGHT_SOFT);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play"));

        // Clearing first leaves exactly these two results, so the third row shows 0 for the empty
        // slot.
        Display.resetProgress();
        Display.showResults(700);
        Display.showResults(300);
        TpmDriver.choose(2);
        TpmDriver.until("best results", () -> TpmDriver.showsLines("Best results"));
        // The title, a blank line, then the ranked rows in descending order.
        assertArrayEquals(new String[] {"Best results", "", "1/-  700", "2/-  300", "3/-  0"}, TextBox.lines);
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TextBox.lines == null);

        TpmDriver.choose(5);
        // The credits have no item list and more than ten lines; one paint draws them before fire
        // closes them.
        TpmDriver.until("credits", () -> TextBox.items == null && TextBox.lines != null && TextBox.lines.length > 10);
        Emu.paint();
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("main menu", () -> TpmDriver.showsItems("Play") && TextBox.lines == null);
    }

    @Test
    public void listScreensHangTheirPanelBelowTheMarkerOverWhatWasDrawnBefore() {
        TpmDriver.until("menu painted", () -> TpmDriver.pixelAt(120, 5) == TEAL);
        // The marker eases toward its place on every paint; the panel hangs from where it stops.
        int[] top = {-1};
        // Each probe paints once and reads the private scrollPos; the loop ends when two paints in
        // a row leave it unchanged. The one-element array lets the lambda keep the value between
        // probes.
        TpmDriver.until("marker settled", () -> {
            int before = top[0];
            Emu.paint();
            top[0] = (Integer) Emu.get(Engine.instance, "scrollPos");
            return before == top[0];
        });
        Image screen = Emu.paint();
        // Image 19 is the panel, centred on the 240-wide screen.
        Image panel = Display.images[19];
        int left = (240 - panel.getWidth()) / 2;
        // The new image starts white, as an old screen would leave it; the panel covers it.
        assertEquals("the panel is opaque", 0xff, Emu.pixel(panel, 2, 100) >>> 24);
        // The screen pixel 2 columns into the panel and 100 rows under the marker must equal the
        // panel's own pixel.
        assertEquals(Emu.pixel(panel, 2, 100), Emu.pixel(screen, left + 2, top[0] + 100));
    }

    @Test
    public void hidingPausesTheGameUntilFireIsPressed() {
        TpmDriver.until("menu painted", () -> TpmDriver.pixelAt(120, 5) == TEAL);
        int selected = TextBox.selectedIndex;
        Emu.pauseApp();
        // The pause screen turns the top-centre pixel black.
        TpmDriver.until("pause screen", () -> TpmDriver.pixelAt(120, 5) == 0);
        // One DOWN before the resume and one after: both must leave the selection unchanged while
        // the pause screen waits for fire.
        TpmDriver.key(TpmDriver.DOWN);
        Emu.resumeApp();
        TpmDriver.key(TpmDriver.DOWN);
        assertEquals("keys wait while paused", selected, TextBox.selectedIndex);
        assertEquals(0, TpmDriver.pixelAt(120, 5));
        TpmDriver.key(TpmDriver.FIRE);
        TpmDriver.until("menu again", () -> TpmDriver.pixelAt(120, 5) == TEAL);
        assertEquals(selected, TextBox.selectedIndex);
        TpmDriver.key(TpmDriver.DOWN);
        assertEquals(selected + 1, TextBox.selectedIndex);
        // Moves the selection back, so the menu is left as the test found it.
        TpmDriver.key(TpmDriver.UP);
    }

    @Test
    public void bestResultsKeepTheThreeHighestInOrderAndAreSaved() {
        // Four results go into three slots: with 300, 500, 100 and 400 entered, 100 drops out. 300
        // only ties the lowest kept result and does not qualify, while 301 does.
        Display.resetProgress();
        Display.showResults(300);
        Display.showResults(500);
        Display.showResults(100);
        Display.showResults(400);
        assertArrayEquals(new String[] {"500", "400", "300"}, Display.bestScoreTexts);
        assertFalse(Display.isHighScore(300));
        assertTrue(Display.isHighScore(301));
        // Clearing memory and then loading shows that the table was saved.
        Display.resetProgress();
        assertTrue(DataReader.loadRecordStore());
        assertArrayEquals(new String[] {"500", "400", "300"}, Display.bestScoreTexts);
    }

    @Test
    public void tallyScreenHoldsItsImagesWhileItIsShown() {
        LevelScene scene = (LevelScene) Scene.getInstance();
        // The panel may be held by other screens, so its count is compared to this value rather
        // than to 0.
        int panelRefs = Display.imageRefCounts[19];
        // Both state fields are set to 4, the tally, so that enterState loads images 19, 3 and 4.
        // After exitState, 3 and 4 drop to 0 references.
        scene.state = 4;
        scene.nextState = 4;
        try {
            scene.enterState();
            assertNotNull(Display.images[19]);
            assertNotNull(Display.images[3]);
            assertNotNull(Display.images[4]);
            Image img = Image.createImage(240, 320);
            scene.paint(img.getGraphics());
            scene.exitState();
            assertEquals(panelRefs, Display.imageRefCounts[19]);
            assertEquals(0, Display.imageRefCounts[3]);
            assertEquals(0, Display.imageRefCounts[4]);
        } finally {
            scene.state = -1;
            scene.nextState = -1;
        }
    }

    @Test
    public void focusEndsOnceTheCameraIsWithinTwoPixelsOnBothAxes() {
        LevelScene scene = (LevelScene) Scene.getInstance();
        int[] scale = {Scene.viewScale[0], Scene.viewScale[1]};
        int[] camera = {Scene.cameraPos[0], Scene.cameraPos[1]};
        Actor focus = new Actor() {
        };
        focus.typeId = -1;
        focus.free = false;
        // Axes 0 and 1 both put the focus at 3000000.
        focus.setAxisPosition(3000000, 0);
        focus.setAxisPosition(3000000, 1);
        try {
            // Pixels are three times taller than wide: 4000 units up is under two pixels.
            Scene.viewScale[0] = 1000;
            Scene.viewScale[1] = 3000;
            // Centring gives x: 3000000 - 120000, exactly on the focus. For y the offset is 480000
            // minus 4000 units; at 3000 per pixel that is about 1.33 pixels off.
            Scene.cameraPos[0] = 3000000 - 240 * 1000 / 2;
            Scene.cameraPos[1] = 3000000 - 320 * 3000 / 2 + 4000;
            scene.cursorCol = -1;
            scene.cursorRow = -1;
            scene.focusActor = focus;
            scene.focusTimer = 1;
            EventScriptEngine.counters[1] = 0;
            // Being within two pixels on both axes ends the focus, so the timer becomes -1.
            scene.updateActors(0L, 20L);
            assertEquals(-1L, scene.focusTimer);
        } finally {
            // Restores the shared scene and camera so later tests see them unchanged.
            scene.focusActor = null;
            scene.focusTimer = -1L;
            Scene.viewScale[0] = scale[0];
            Scene.viewScale[1] = scale[1];
            Scene.cameraPos[0] = camera[0];
            Scene.cameraPos[1] = camera[1];
            Engine.pushCommand((byte) 6);
        }
    }
}
