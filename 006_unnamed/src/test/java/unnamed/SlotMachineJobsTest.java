package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import emu.Emu;

/**
 * The slot machine's jobs, run from SlotMidlet: the menu, a spin and its payout, the help, leaving
 * with or without saving, game over and a new high score. Key codes as the phone sends them.
 */
public class SlotMachineJobsTest {

	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	/** Starts the MIDlet (with empty record stores if fresh) and waits for its main menu. */
	private static MenuScreen startToMenu(boolean fresh) {
		// This runs before Emu.start, while the previous MIDlet is still the current one.
		stopUpdates();
		Emu.start("unnamed.SlotMidlet");
		String[] stores = RecordStore.listRecordStores();
		// Deleting after the start still comes before any loading, since loading begins only with
		// the splash's first paint below. When fresh is false, the stores of the previous run are
		// kept.
		for (int i = 0; fresh && stores != null && i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(Emu.waitFor(() -> Emu.current() instanceof engine.Display, 2000));
		assertTrue(screen() instanceof SplashScreen);
		// The splash is white; its first paint starts the loading.
		assertEquals(0xffffffff, Emu.pixel(Emu.paint(), 5, 5));
		assertTrue("menu after the splash", Emu.waitFor(() -> screen() instanceof MenuScreen, 6000));
		return (MenuScreen) screen();
	}

	/** Ends the update thread of the running MIDlet's display: the emulator drops a MIDlet without destroyApp. */
	private static void stopUpdates() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// This reads and writes fields by name, so renaming SlotMidlet.display or the display's
		// running field breaks it.
		Object display = midlet instanceof SlotMidlet ? Emu.get(midlet, "display") : null;
		if (display != null) {
			Emu.set(display, "running", Boolean.FALSE);
		}
	}

	@After
	public void tearDown() {
		stopUpdates();
	}

	/** Chooses PLAY GAME on a fresh menu. */
	private static SlotMachineScreen play() {
		Emu.key(FIRE);
		assertTrue(screen() instanceof SlotMachineScreen);
		return (SlotMachineScreen) screen();
	}

	private static Object screen() {
		// The screen is read from the "screen" field of whatever is current.
		return Emu.get(Emu.current(), "screen");
	}

	private static int num(Object o, String name) {
		return ((Integer) Emu.get(o, name)).intValue();
	}

	/** Makes every reel stop as the given nextInt value decides. */
	private static void rig(SlotMachineScreen game, final int value) {
		// Only nextInt() is fixed. Other Random methods still give random values.
		Emu.set(game, "random", new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	private static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			Emu.key(codes[i]);
		}
	}

	@Test
	public void splashThenMenuWithItsScreensAndExitConfirmation() {
		MenuScreen menu = startToMenu(true);
		Emu.paint();
		// High scores: the ten default entries.
		keys(DOWN, FIRE);
		// Each FIRE, DOWN, FIRE closes the screen just shown, moves one entry down and opens that
		// one.
		assertEquals(1, num(menu, "screenState"));
		assertEquals(10, ((int[]) Emu.get(Emu.get(menu, "assets"), "scores")).length);
		Emu.paint();
		keys(FIRE, DOWN, FIRE);
		assertEquals(2, num(menu, "screenState"));
		Emu.paint();
		keys(FIRE, DOWN, FIRE);
		assertEquals(3, num(menu, "screenState"));
		Emu.paint();
		// Exit asks first; No keeps the game running.
		keys(FIRE, DOWN, FIRE);
		// The fifth entry, Exit.
		assertEquals(4, num(menu, "selectedIndex"));
		assertTrue(((Boolean) Emu.get(menu, "showingDialog")).booleanValue());
		assertEquals(0xff2b0d07, Emu.pixel(Emu.paint(), 120, 120));
		// DOWN twice picks No.
		keys(DOWN, DOWN, FIRE);
		assertFalse(((Boolean) Emu.get(menu, "showingDialog")).booleanValue());
		assertTrue(Emu.current() instanceof engine.Display);
		Object display = Emu.current();
		// The first FIRE opens the prompt again; the second takes Yes.
		keys(FIRE, FIRE);
		assertTrue("Yes exits", Emu.waitFor(() -> Emu.current() != display, 2000));
	}

	@Test
	public void betsCycleAndASpinPaysOnTheCredits() {
		startToMenu(true);
		SlotMachineScreen game = play();
		// The reels are set up: the play screen paints its header.
		assertEquals(0xff3a1a14, Emu.pixel(Emu.paint(), 2, 2));
		assertEquals(10, num(game, "credits"));
		// Spin with nothing bet does nothing, and the buttons still answer.
		keys(RIGHT, RIGHT, FIRE, LEFT, LEFT);
		assertEquals(0, num(game, "gameState"));
		// Bet 1 moves one credit at a time onto the bet, and from 3 back to 1, returning 2, also
		// with 3 credits or fewer left.
		Emu.set(game, "credits", Integer.valueOf(4));
		// Starting from 4 credits, three presses move 3 onto the bet and leave 1. The fourth press
		// returns 2, so the credits are 3.
		keys(FIRE, FIRE, FIRE);
		assertEquals(1, num(game, "credits"));
		assertEquals(3, num(game, "currentBet"));
		keys(FIRE);
		assertEquals(1, num(game, "currentBet"));
		assertEquals(3, num(game, "credits"));
		// Bet Max raises the bet to 3; the reels stop on 5, 3, 5, which pays 30 times the bet.
		rig(game, 5);
		// Bet Max takes 2 more credits, raising the bet from 1 to 3.
		keys(RIGHT, FIRE);
		assertTrue(Emu.waitFor(() -> num(game, "gameState") == 1, 2000));
		assertEquals(3, num(game, "currentBet"));
		assertEquals(1, num(game, "credits"));
		Emu.paint();
		assertTrue(Emu.waitFor(() -> num(game, "gameState") == 2, 5000));
		Emu.paint();
		assertTrue(Emu.waitFor(() -> num(game, "gameState") == 0, 5000));
		// 30 × 3 = 90 is added to the 1 credit left.
		assertEquals(1 + 90, num(game, "credits"));
		assertEquals(90, num(game, "collectedWinnings"));
		// Bet 1 after the spin starts a new bet from 1, as the spun bet is spent.
		keys(LEFT, FIRE);
		assertEquals(1, num(game, "currentBet"));
		assertEquals(90, num(game, "credits"));
	}

	@Test
	public void helpOnKeyZero() {
		startToMenu(true);
		SlotMachineScreen game = play();
		Emu.key('0');
		assertEquals(4, num(game, "gameState"));
		Emu.paint();
		Emu.key(FIRE);
		assertEquals(0, num(game, "gameState"));
		assertEquals(10, num(game, "credits"));
	}

	@Test
	public void leavingSavesOrResetsTheBalance() {
		startToMenu(true);
		SlotMachineScreen game = play();
		// A spin of 1 on 5, 3, 5 wins 30, leaving 67 credits.
		rig(game, 5);
		// 38 − 1 bet + 30 won = 67.
		Emu.set(game, "credits", Integer.valueOf(38));
		keys(FIRE, RIGHT, RIGHT, FIRE);
		SlotMachineScreen spun = game;
		assertTrue(Emu.waitFor(() -> num(spun, "gameState") == 2, 6000));
		// Leaving during the payout credits the rest of the win; Cancel stays in the game.
		keys(BACK, DOWN, DOWN, FIRE);
		assertEquals(0, num(game, "gameState"));
		assertEquals(67, num(game, "credits"));
		assertTrue(screen() == game);
		// Save keeps the balance over a restart; the spun bet is spent.
		keys(BACK, UP, UP);
		assertEquals(5, num(game, "gameState"));
		Emu.paint();
		Emu.key(FIRE);
		assertTrue(screen() instanceof MenuScreen);
		startToMenu(false);
		game = play();
		assertEquals(67, num(game, "credits"));
		// A bet not yet spun goes back to the balance.
		keys(FIRE, BACK, UP, UP, FIRE);
		startToMenu(false);
		game = play();
		assertEquals(67, num(game, "credits"));
		// Don't save puts it back to 10.
		keys(BACK, DOWN, FIRE);
		startToMenu(false);
		assertEquals(10, num(play(), "credits"));
	}

	@Test
	public void gameOverAtZeroOffersPlayAgainOrExit() {
		startToMenu(true);
		SlotMachineScreen game = play();
		// The reels stop on 1, 5, 4, which pays nothing.
		rig(game, 0);
		Emu.set(game, "credits", Integer.valueOf(1));
		keys(FIRE, RIGHT, RIGHT, FIRE);
		// The bet leaves the credits as soon as the spin starts.
		assertEquals(0, num(game, "credits"));
		assertTrue(Emu.waitFor(() -> num(game, "gameState") == 3, 6000));
		Emu.paint();
		// With nothing left to bet, Cancel in the exit prompt goes back to game over.
		keys(BACK, DOWN, DOWN, FIRE);
		assertEquals(3, num(game, "gameState"));
		// Game over saved no spent bet, so Play Again starts with 10.
		Emu.key(FIRE);
		assertEquals(0, num(game, "gameState"));
		assertEquals(10, num(game, "credits"));
		Emu.paint();
		// Back at game over, Exit goes to the menu.
		Emu.set(game, "gameState", Integer.valueOf(3));
		keys(DOWN, DOWN, FIRE);
		assertTrue(screen() instanceof MenuScreen);
	}

	@Test
	public void aNewHighScoreTakesANameAndIsKept() {
		startToMenu(true);
		SlotMachineScreen game = play();
		// 480 is above the lowest default score, so leaving asks for a name.
		Emu.set(game, "credits", Integer.valueOf(480));
		// Exit with a balance above the lowest score asks for a name.
		keys(LEFT, FIRE);
		assertEquals(6, num(game, "gameState"));
		Emu.paint();
		// 5 gives J; 3 twice gives E; left deletes; 8 gives T.
		keys('5', '3', '3', '8', LEFT, '8');
		assertEquals("JET", Emu.get(Emu.get(game, "nameInput"), "text").toString());
		Emu.paint();
		Emu.key(FIRE);
		assertTrue(screen() instanceof MenuScreen);
		AssetStore kept = (AssetStore) Emu.get(startToMenu(false), "assets");
		assertEquals(10, kept.names.length);
		// The new score goes in by rank, and the table stays at 10 entries.
		assertEquals("Tom", kept.names[0]);
		assertEquals("JET", kept.names[1]);
		assertEquals(480, kept.scores[1]);
		assertEquals(475, kept.scores[2]);
		// The restart builds a new table, so these values come from the record store and not from
		// memory.
		assertNotSame("the restart loads its own table", Emu.get(game, "resources"), kept);
		// The table read back stays saved for the next start too.
		assertEquals("JET", ((AssetStore) Emu.get(startToMenu(false), "assets")).names[1]);
	}
}
