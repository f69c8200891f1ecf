import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import emu.Emu;

/**
 * Drives the board puzzle game from the WRAPPER MIDlet for the Penguin tests, and reads the state
 * of its scenes.
 */
final class PenguinDriver {

    private PenguinDriver() {
    }

    static int num(Object o, String name) {
        // Casting to Number accepts a field of any numeric type.
        return ((Number) Emu.get(o, name)).intValue();
    }

    static boolean flag(Object o, String name) {
        return ((Boolean) Emu.get(o, name)).booleanValue();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Emu.current();
    }

    static int scene() {
        return num(canvas(), "sceneId");
    }

    static Object sceneObject(String field) {
        return Emu.get(canvas(), field);
    }

    static boolean hasCommand(String label) {
        Displayable d = Emu.current();
        // Before any screen is shown there are no commands to look at.
        if (d == null) {
            return false;
        }
        for (Command c : Emu.commands()) {
            if (label.equals(c.getLabel())) {
                return true;
            }
        }
        return false;
    }

    static void must(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Starts WRAPPER and takes the launcher's Goto Game command; the game canvas is then shown. */
    static void launch() {
        launch(true);
    }

    /** As launch(); fresh drops the game's record stores first, as on a first install. */
    static void launch(boolean fresh) {
        Emu.start("WRAPPER");
        must(Emu.waitFor(() -> hasCommand("Goto Game"), 10000), "Goto Game");
        // Stores are dropped after the launcher is up but before Goto Game, so the game reads them
        // as on a first install.
        if (fresh) {
            for (String name : new String[] {"states", "game"}) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                    // not there yet
                }
            }
        }
        Emu.command("Goto Game");
        must(Emu.waitFor(() -> Emu.current() instanceof GameCanvas, 5000), "the game canvas");
    }

    /** A record of the game's store, or null when there is none. */
    static byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits until the canvas loop has ended (the game quit into the launcher's exit flow). */
    static boolean ended(GameCanvas c) {
        // The thread is taken first, so the wait still works after the canvas is no longer
        // current.
        Thread t = (Thread) Emu.get(c, "gameThread");
        return Emu.waitFor(() -> !t.isAlive(), 5000);
    }

    /** Confirms a quit prompt with the left soft key; the game loop ends into the exit flow. */
    static void confirmQuit() {
        GameCanvas c = canvas();
        // -6, the left soft key, answers yes to the quit prompt.
        Emu.key(-6);
        must(ended(c), "the game to quit");
    }

    /** Shuts the game down as its quit does (scene -1), so no loop outlives the test. */
    static void finish() {
        Displayable d = Emu.current();
        // Only a shown game canvas has a loop to stop; any other screen is left as it is.
        if (d instanceof GameCanvas) {
            Emu.set(d, "sceneId", Integer.valueOf(-1));
            must(ended((GameCanvas) d), "the game loop to end");
        }
    }

    static Object level() {
        return sceneObject("levelScene");
    }

    static Object cursor() {
        return Emu.get(level(), "cursor");
    }

    static int col() {
        return num(cursor(), "col");
    }

    static int row() {
        return num(cursor(), "row");
    }

    /** Presses a key in play and waits until the player stands idle with the condition met. */
    static void act(int key, BooleanSupplier done, String what) {
        Emu.key(key);
        // Mode 1 means the player stands idle; ready() also rules out a scene switch still under
        // way.
        must(Emu.waitFor(() -> done.getAsBoolean() && num(cursor(), "mode") == 1 && ready(), 4000), what);
    }

    /** From the main menu, PLAY with no progress stored: the first level loads and play starts. */
    static void play() {
        // Digit key codes are their characters: 53 is '5', which selects PLAY.
        Emu.key(53);
        must(Emu.waitFor(() -> levelState() == 1 && ready(), 10000), "play in a level");
    }

    /** Types the code 3376 between two '#' on the main menu, which unlocks the level keys 3 and 9. */
    static void unlockCheat() {
        // 35 is '#', 51 '3', 55 '7' and 54 '6'.
        for (int key : new int[] {35, 51, 51, 55, 54, 35}) {
            Emu.key(key);
        }
        // There is no wait here, so the unlock must already be set when the last key press
        // returns.
        must(canvas().isCheatUnlocked(), "the code to unlock");
    }

    /** The intro's state while the canvas runs scene 1, or -2 in other scenes. */
    static int introState() {
        Object intro = sceneObject("introScene");
        // Returns -2 while another scene runs or the intro is still null, so a wait never matches
        // a stale state.
        return scene() == 1 && intro != null ? num(intro, "sceneState") : -2;
    }

    static int menuState() {
        Object menu = sceneObject("menuScene");
        return scene() == 2 && menu != null ? num(menu, "state") : -2;
    }

    static int levelState() {
        Object level = sceneObject("levelScene");
        return scene() == 4 && level != null ? num(level, "state") : -2;
    }

    /** True once the canvas takes keys again: no scene switch or state change is under way. */
    static boolean ready() {
        GameCanvas c = canvas();
        return !flag(c, "suspended") && !flag(c, "inputLocked") && !flag(c, "transitioning");
    }

    /** Presses a key and waits until the scene has taken the input it queued. */
    static void key(int keyCode) {
        Emu.key(keyCode);
        GameCanvas c = canvas();
        // The key counts as taken only once no pending action or confirm is left on the canvas.
        must(Emu.waitFor(() -> !flag(c, "pendingAction") && !flag(c, "pendingConfirm"), 2000), "key " + keyCode);
    }

    static void waitIntro(int state) {
        must(Emu.waitFor(() -> introState() == state && ready(), 8000), "intro state " + state);
    }

    static void waitMenu(int state) {
        must(Emu.waitFor(() -> menuState() == state && ready(), 8000), "menu state " + state);
    }

    static void waitLevel(int state) {
        must(Emu.waitFor(() -> levelState() == state && ready(), 8000), "level state " + state);
    }

    /** From a shown intro to the main menu: '5' on the title, then the logo drops in. */
    static void skipTitle() {
        waitIntro(2);
        Emu.key(53);
        waitMenu(0);
    }

    /** First start: English, sound off, the title, then the main menu. */
    static void firstStartToMenu() {
        launch();
        // Intro state 3 is the language picker; '5' keeps the first entry, English.
        waitIntro(3);
        Emu.key(53);
        waitIntro(0);
        // -7 answers the sound question with off.
        Emu.key(-7);
        skipTitle();
    }
}
