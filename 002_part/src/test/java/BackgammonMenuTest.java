import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpServer;

import emu.Emu;

/**
 * The menu jobs, driven from Main with the phone's keys: options, statistics, help and about,
 * exit and continue, the score upload and sounds. The restart runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgammonMenuTest {

    /**
     * Key codes as Emu.key passes them to the canvas; -5, pressed bare further down, has no name
     * here.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static GameCanvas2 c;

    @BeforeClass
    public static void boot() {
        GameLoop.gameStarted = false; // as in a fresh start of the app
        c = start();
    }

    @AfterClass
    public static void pause() {
        // Leaves the match that the last test continued paused once every test has run.
        c.match.pauseGame();
    }

    /** Starts Main and shows its first screen. */
    private static GameCanvas2 start() {
        Emu.start("Main");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas2, 3000));
        GameCanvas2 canvas = (GameCanvas2) Emu.current();
        Emu.paint();
        return canvas;
    }

    /** From the title, opens the main menu's item with this label. */
    private static void open(String item) {
        Emu.paint();
        // pendingTap is set while the title screen waits for a key; RIGHT_SOFT opens the main menu
        // from there.
        assertTrue(c.pendingTap);
        Emu.key(RIGHT_SOFT);
        until(() -> !c.pendingTap);
        assertEquals("Options..", c.currentMenu[c.menuIndex]);
        // Labels are compared by reference, so the label passed must be the same string literal
        // the menu holds. A label the menu lacks never ends this loop.
        while (c.currentMenu[c.menuIndex] != item) {
            key(DOWN);
        }
        // The old array is kept so the wait below can see LEFT_SOFT put a new menu in its place.
        String[] menu = c.currentMenu;
        Emu.key(LEFT_SOFT);
        until(() -> c.currentMenu != menu);
        Emu.paint();
    }

    /** In the options menu, goes down to the row with this label. */
    private static void row(String label) {
        while (c.currentMenu[c.menuIndex] != label) {
            key(DOWN);
        }
    }

    /** Presses a key and waits until the menu cursor or a choice has moved. */
    private static void key(int code) {
        // The cursor, the current row's choice and the statistics page are read before the press,
        // so any one of them moving ends the wait.
        int at = c.menuIndex;
        int choice = GameCanvas2.optionIndices[at];
        int page = BoardCanvas.statsPage;
        Emu.key(code);
        // The result is not checked: a press that moves nothing, such as one at the end of a list,
        // only costs the one-second wait.
        Emu.waitFor(() -> c.menuIndex != at || GameCanvas2.optionIndices[at] != choice
                || BoardCanvas.statsPage != page, 1000);
    }

    /** Waits for what a key press does (keys reach the canvas through the event thread). */
    private static void until(BooleanSupplier cond) {
        assertTrue(Emu.waitFor(cond, 3000));
    }

    /** Right arrow until the row shows this choice. */
    private static void choose(String choice) {
        // At most four presses, so a choice the row lacks fails at the assertion instead of
        // looping.
        for (int i = 0; i < 4 && c.activeChoices[c.menuIndex][GameCanvas2.optionIndices[c.menuIndex]] != choice; i++) {
            key(RIGHT);
        }
        assertEquals(choice, c.activeChoices[c.menuIndex][GameCanvas2.optionIndices[c.menuIndex]]);
    }

    @Test
    public void a_optionsAreSetWithTheKeysAndSaved() {
        open("Options..");
        assertSame(c.optionsMenuItems, c.currentMenu);
        choose("Normal");
        row("Color");
        choose("Black");
        row("Match pts");
        // Match points is a number, not a list of choices: RIGHT raises it by exactly one.
        int points = GameLoop.winTarget;
        Emu.key(RIGHT);
        until(() -> GameLoop.winTarget == points + 1);
        row("Animate");
        choose("Off");
        row("Sound");
        choose("Off");
        row("Volume");
        int volume = GameLoop.volume;
        Emu.key(LEFT);
        // Volume never drops below 1: from 5 it goes to 4, and from 1 it stays at 1.
        until(() -> GameLoop.volume == Math.max(1, volume - 1));
        row("Vibrate");
        choose("On");
        // The name row is labelled with the default user name, not with a fixed word.
        row(c.defaultUserName);
        Emu.key(RIGHT);
        until(() -> Emu.current() instanceof Form);
        ((TextField) ((Form) Emu.current()).get(0)).setString("Ann");
        Emu.command("OK");
        until(() -> Emu.current() == c);
        assertEquals("Ann", c.userName);
        Emu.key(LEFT_SOFT); // Save
        assertTrue(Emu.waitFor(() -> c.pendingTap, 2000));
        // Once saved, "Normal" is stored as difficulty 2, "Black" as colour 2, and "Animate Off"
        // shows as needsRedraw false.
        assertEquals(2, c.difficulty);
        assertFalse(GameCanvas2.twoPlayers);
        assertEquals(2, GameCanvas2.humanColor);
        assertEquals(points + 1, GameLoop.winTarget);
        assertFalse(GameLoop.needsRedraw);
        assertFalse(GameLoop.soundOn);
        assertTrue(GameLoop.vibrateOn);
        assertEquals(Math.max(1, volume - 1), GameLoop.volume);
        assertTrue(c.pendingTap);
        Emu.paint();
        // Cancel leaves the saved options as they were.
        open("Options..");
        choose("Hard");
        // RIGHT_SOFT cancels the options, so the "Hard" shown on the row must not reach
        // difficulty.
        Emu.key(RIGHT_SOFT);
        until(() -> c.pendingTap);
        assertEquals(2, c.difficulty);
        assertEquals("Normal", c.activeChoices[0][GameCanvas2.optionIndices[0]]);
    }

    @Test
    public void b_statisticsShowEachLevelAndResetOne() {
        // Wins on level 1 and level 2 are seeded so the assertions can show that the reset touches
        // only the page shown.
        GameLoop.level1PlayerWins = 3;
        GameLoop.level2AiWins = 2;
        GameLoop.level2Rounds = 2;
        // Sets the difficulty to Easy, and the assertion below expects the statistics to open on
        // page 0.
        c.selectItem("Easy", 0);
        open("Statistics...");
        assertSame(c.statsMenuItems, c.currentMenu);
        assertEquals(0, BoardCanvas.statsPage);
        key(RIGHT);
        assertEquals(1, BoardCanvas.statsPage);
        Emu.key(LEFT_SOFT); // Reset clears the page shown
        until(() -> GameLoop.level2AiWins == 0);
        assertEquals(0, GameLoop.level2Rounds);
        assertEquals(3, GameLoop.level1PlayerWins);
        Emu.key(RIGHT_SOFT);
        until(() -> c.pendingTap);
    }

    @Test
    public void c_helpHasTwoPagesAndAboutShows() {
        open("Help..");
        assertSame(c.helpText, c.currentMenu);
        // The first page runs down to the doubling hint near the bottom; the second stops short.
        assertTrue(textIn(Emu.paint(), 262, 272));
        Emu.key(DOWN);
        until(() -> !textIn(Emu.paint(), 262, 272));
        assertTrue(textIn(Emu.paint(), 30, 40));
        Emu.key(UP);
        until(() -> textIn(Emu.paint(), 262, 272));
        Emu.key(RIGHT_SOFT);
        until(() -> c.pendingTap);
        open("About...");
        assertSame(c.aboutText, c.currentMenu);
        Emu.key(RIGHT_SOFT);
        until(() -> c.pendingTap);
    }

    /** Whether help text is drawn on the help page's ground between these rows. */
    private static boolean textIn(Image screen, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 5; x < 200; x++) {
                // The alpha byte is masked off; any pixel that differs from the page's ground
                // colour counts as text.
                if ((Emu.pixel(screen, x, y) & 0xffffff) != 0xa76a15) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void d_scoreIsSentWithAPhoneNumber() throws Exception {
        // The server is stopped in finally so that a failed assertion does not leave the port
        // bound.
        HttpServer server = ScoreServer.start(8089); // the JAD's url points here
        try {
            open("Options..");
            row("Submit Score");
            Emu.key(RIGHT);
            until(() -> Emu.current() instanceof Form);
            ((TextField) ((Form) Emu.current()).get(0)).setString("");
            Emu.command("Send");
            until(() -> Emu.current() instanceof Alert);
            assertEquals("Please enter a valid phone number !!", ((Alert) Emu.current()).getString());
            assertTrue(ScoreServer.scores.isEmpty());
            // Each message returns to the form; its Cancel returns to the options.
            Emu.display().commandAction(Alert.DISMISS_COMMAND, Emu.current());
            until(() -> Emu.current() instanceof Form);
            ((TextField) ((Form) Emu.current()).get(0)).setString("5551234");
            // The score sent is the player's wins summed over the three levels, read before Send.
            int score = GameLoop.level1PlayerWins + GameLoop.level2PlayerWins + GameLoop.level3PlayerWins;
            Emu.command("Send");
            assertTrue(Emu.waitFor(() -> Emu.current() instanceof Alert, 5000));
            assertEquals("High score sent sucessufully.", ((Alert) Emu.current()).getString());
            // An empty user name is sent as "Noname".
            String nick = c.userName.equals("") ? "Noname" : c.userName;
            assertEquals(nick + ",5551234," + score, ScoreServer.scores.get(0));
            // The number is kept for the next time.
            assertEquals("5551234", GameLoop.loadNumber());
            // A request the server finds a parameter missing in is answered "0".
            assertEquals("0", GameCanvas2.sendScore(Main.instance.getAppProperty("url"), "nickName=" + nick + "&score=1"));
            Emu.display().commandAction(Alert.DISMISS_COMMAND, Emu.current());
            until(() -> Emu.current() instanceof Form);
            Emu.command("Cancel");
            until(() -> Emu.current() == c);
            Emu.key(RIGHT_SOFT);
            until(() -> c.pendingTap);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void e_soundsFollowTheSoundAndVibrateOptionsAndAFailedOneLeavesLaterOnesPlayable() throws Exception {
        // The fields are private, so reflection is used to plant a playing sound and read which
        // one is current.
        Field players = GameLoop.class.getDeclaredField("soundPlayers");
        Field current = GameLoop.class.getDeclaredField("currentSound");
        players.setAccessible(true);
        current.setAccessible(true);
        final List<String> calls = new ArrayList<String>();
        // Every call is recorded and answered with null, so only methods that return nothing, such
        // as stop and close, may be called on this Player.
        Player playing = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (proxy, m, args) -> {
                    calls.add(m.getName());
                    return null;
                });
        // A put sound is playing; with the options saved above (Sound off, Vibrate on) a hit
        // plays nothing and vibrates the phone.
        ((Player[]) players.get(c.match))[1] = playing;
        current.setInt(c.match, 1);
        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new ArrayList<Object>();
        // Records vibrate calls and answers them with true; every other call goes to the real
        // device, which is put back in finally.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                        return true;
                    }
                    return m.invoke(device, args);
                }));
        try {
            c.match.playSound(1);
        } finally {
            DeviceFactory.setDevice(device);
        }
        assertEquals("[200]", vibrations.toString());
        assertEquals("[]", calls.toString());
        // With Sound on, the next sound stops the playing one whether or not its own file plays.
        c.selectItem("On", 4);
        c.match.playSound(3);
        assertEquals("[stop, close]", calls.toString());
        assertEquals(null, ((Player[]) players.get(c.match))[1]);
        // The old player is stopped, closed and dropped before the new sound is tried, even if
        // that sound then fails to play.
        assertNotEquals(1, current.getInt(c.match));
        c.match.playSound(4);
        // Either value is accepted, because whether sound 4's file plays depends on the host.
        assertTrue(current.getInt(c.match) == -1 || current.getInt(c.match) == 3);
    }

    @Test
    public void f_exitSavesTheGameAndTheNextStartContinuesIt() {
        GameLoop.needsRedraw = false;
        Emu.paint();
        Emu.key(LEFT_SOFT); // Start
        assertTrue(Emu.waitFor(() -> c.match.state == 7, 2000));
        Emu.key(LEFT_SOFT);
        // Play on until a turn of the player's that starts after the computer has moved.
        assertTrue(Emu.waitFor(() -> {
            int s = c.match.state;
            if (s == 16 || s == 17 || s == 18 || s == 21) {
                Emu.key(LEFT_SOFT);
            } else if (s == 4 && !GameLoop.paused && GameLoop.canPlayerMove && !GameLoop.resumedGame) {
                Emu.key(-5);
                Emu.key(-5);
            }
            return s == 4 && !GameLoop.paused && !GameLoop.canPlayerMove && GameLoop.turnOwner == 1
                    && GameLoop.pointsB != 167;
        }, 20000));
        // A call pausing the app and its resuming bring back the same screen and game.
        Emu.pauseApp();
        Emu.resumeApp();
        until(() -> Emu.current() == c);
        assertSame(c, GameLoop.canvas);
        byte[] board = Backgammon.liveBoard.clone();
        byte[] dice = Backgammon.dice.clone();
        int pointsB = GameLoop.pointsB;
        // These values are set after the game is under way, so the exit has to save them with the
        // game.
        GameLoop.volume = 7;
        GameLoop.level3AiWins = 4;
        String name = c.userName;
        Emu.key(RIGHT_SOFT); // game menu
        until(() -> c.match.state == 6);
        while (c.currentMenu[c.menuIndex] != "Exit") {
            key(UP);
        }
        Emu.display().keyPressed(LEFT_SOFT); // ends the MIDlet: no event queue to wait on after
        until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
        // What a new start has to bring back from the record store.
        GameLoop.volume = 5;
        GameLoop.soundOn = true;
        GameLoop.vibrateOn = false;
        GameLoop.level3AiWins = 0;
        GameLoop.winTarget = 3;
        c.userName = "";
        c = start();
        assertSame(c.continuePrompt, c.currentMenu);
        assertEquals(7, GameLoop.volume);
        assertFalse(GameLoop.soundOn);
        assertTrue(GameLoop.vibrateOn);
        assertEquals(4, GameLoop.level3AiWins);
        assertEquals(name, c.userName);
        Emu.key(LEFT_SOFT); // Yes
        until(() -> c.match.state == 4);
        assertEquals(1, Backgammon.turn);
        assertArrayEquals(board, Backgammon.liveBoard);
        assertArrayEquals(dice, Backgammon.dice);
        assertEquals(pointsB, GameLoop.pointsB);
        // The player rolls and moves on in the continued game.
        assertTrue(Emu.waitFor(() -> {
            if (!GameLoop.canPlayerMove) {
                Emu.key(LEFT_SOFT);
            }
            return GameLoop.canPlayerMove;
        }, 3000));
        Emu.key(-5);
        Emu.key(-5);
        // Two presses of -5 are expected to make exactly one move.
        assertTrue(Emu.waitFor(() -> c.match.inputHandler.moveCount == 1, 3000));
    }
}
