/*
 * Draws a dice board game's menus and board on a fixed 240 by 320 canvas, and turns touch and key
 * input into menu moves, option changes and game actions. paint uses isInMenu to choose between
 * BoardCanvas.drawMenu and GameLoop.paintGame, and on the board it adds overlays for the
 * no-legal-moves states (16, 17) and the double-offer states (20, 21). pointerPressed and
 * keyPressed run the same checks in the same order: pause, the message states, the pending dialog
 * tap, then menu or in-game handling. As a result, touch boxes and soft keys behave alike. Menu
 * state lives in currentMenu, menuIndex, activeChoices and the static optionIndices, and
 * selectItem reads them when options are confirmed. The name and score forms hand their commands
 * to commandAction, which posts the score on a background thread through sendScore.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The canvas is its own CommandListener, so the name and submit forms send their commands back to
 * commandAction.
 */
public final class GameCanvas2 extends Canvas implements CommandListener {
/** The Game's screen width. */
private static int		screenWidth								= 10;

/** The Game's screen height. */
private static int		screenHeight							= 10;

/** A correction for screen drawing. */
private static int		heightOffset							= 0;

/** The Game's <code>BoardCanvas</code> object. */
private BoardCanvas		board									= null;

/** The Game's <code>GameLoop</code> object. */
public GameLoop			match									= null;

/** The decrease (left) button pressed flag. */
public boolean			decreasePressed;

/** The increase (right) button pressed flag. */
public boolean			increasePressed;

/** The UP button pressed flag. */
public boolean			upPressed;

/** The DOWN button pressed flag. */
public boolean			downPressed;

/** The current indexs of user selected options. */
public static byte[]	optionIndices							= new byte[22];

public int[]			scratchValues							= new int[13];

/**
 * The forms, fields and commands are static and are rebuilt each time a form opens. commandAction
 * matches the Displayable against the most recent instance.
 */
private static Form		nameForm;
private static Form		secondaryForm;
/**
 * Also the screen that showAlert returns to once an alert is dismissed.
 */
private static Form		submitForm;
private static TextField nameField;
private static TextField phoneField;
/**
 * One field holds both the name form's OK and the submit form's Cancel. commandAction tells them
 * apart by the form that sent the command.
 */
private static Command	okCommand;
private static Command	sendCommand;
/**
 * Set only when Send is chosen with a non-empty field; the upload thread reads it through
 * getPhoneNumber.
 */
private String			phoneNumber								= "";
/** Label of the user name option. */
public String			defaultUserName							= "Username";

/**
 * Empty means no name was entered. paint, the double handlers and the upload all show "Noname" in
 * that case.
 */
public String			userName								= "";

public String			lastName								= "";

/**
 * Row i holds the choices for optionsMenuItems[i], and optionIndices[i] picks one of them.
 * Confirming the options calls selectItem(choice, i) for each row, so a row's position decides
 * which setting its choice changes. Row 7 is built from userName while that field is still empty,
 * and commandAction overwrites it when a name is entered.
 */
public String[][]		optionChoices							= {
{ "Easy", "Normal", "Hard", "2 Players" },
{ "White", "Black" },
{ "" },
{ "On", "Off"},
{ "On", "Off"},
{ "" },
{ "Off", "On" },
{ userName },
{ "" } };

/**
 * Of these rows, the shown code reads only the length of row 0: statistics paging wraps
 * BoardCanvas.statsPage over 0..2 with it.
 */
public String[][]		difficultyChoices						= {
{ "Easy", "Normal", "Hard" },
{ "" },
{ "" },
{ "" },
{ "" },
{ "" },
{ "" },
{ "" },
{ "" },
{ "" } };

/** Text for the continue game menu. */
public String[]			continuePrompt							= {
"Would you like to continue last game ?" };

/** Items for the main game menu. */
private String[]		mainMenuItems							= {
"Options..",
"Statistics...",
"Help..",
"About...",
"Exit" };

/**
 * Shown during play. Index 0 is Double, and menu wrapping skips it by landing on 1 when doubling
 * is not offered.
 */
private String[]		gameMenuItems							= {
"Double",
"Resign",
"Options..",
"Statistics...",
"Help..",
"About...",
"Exit" };

/** Items for the options menu. */
public String[]			optionsMenuItems						= { "Game", "Color", "Match pts", "Animate", "Sound", "Volume", "Vibrate", defaultUserName, "Submit Score" };

/** Items for the statistics menu. */
public String[]			statsMenuItems							= { "Game", "Totals", "Wins", "Losses", "Rate", "Streaks", "Wins", "Losses", "Current", "Medal Zone" };

/** Items for the resign menu. */
public String[]			resignMenuItems							= {
"Cube",
"Mars",
"Turkish Mars",
"Match" };

public String[]			helpText								= {
"*To start a new match, press start button",
"*To roll the dice,press roll button", ""};

/** Text for the about menu. */
public String[]			aboutText								= { };

/** The current index of the menu being shown. */
public int				menuIndex								= 0;

/** The current active menu. */
public String[]			currentMenu								= continuePrompt;

/** Whether the continue prompt's first paint has checked for a saved game and played its sound. */
private boolean			promptShown								= false;

/** The active menu options. */
public String[][]		activeChoices							= optionChoices;

/**
 * Compared by reference with difficultyChoices to tell statistics paging apart from option
 * cycling, and passed to drawMenu.
 */
public String[][]		activeDifficulty						= difficultyChoices;

/** The human player color: 1 for white, 2 for black. */
public static int		humanColor								= 1;

/** The AI player level: 1 easy, 2 normal, 3 hard. */
public int				difficulty								= 1;

/** The active menu display flag. */
public boolean			pendingTap								= true;

/** Marks the resign confirmation that BoardCanvas.drawMenu draws; it holds no items. */
public String[]			resignPrompt								= new String[0];

/** The two player mode flag. */
public static boolean	twoPlayers								= false;

/** When set, the next dialog plays the prompt sound. */
public static boolean	resetPending;

/**
 * Constructor.
 * Create the <code>GameLoop</code> and the <code>BoardCanvas</code>
 * object.
 */
public GameCanvas2() {

	// A failure is only printed, and match and board then keep their null defaults.
	try {
		setFullScreenMode(true);
		// The size is fixed rather than read from the canvas. The touch boxes and draw offsets
		// elsewhere assume 240 by 320, with heightOffset 0.
		screenWidth = 240;
		screenHeight = 320 - heightOffset;
		match = new GameLoop(this);
		board = new BoardCanvas(this, screenWidth, screenHeight);
	} catch (Exception e) {
		System.out.println("err in GamePlay>>" + e);
	}
}

/**
 * Menu and game option painter.
 * 
 * @param g
 *            The <code>Graphics</code> context to draw with.
 */
@Override
public final void paint(final Graphics g) {

	// Exceptions while painting are caught and printed, so they do not escape the paint call.
	try {
		if (match.isInMenu()) {
			// The prompt is only shown if there is a saved game to continue. Otherwise the first
			// paint switches straight to the main menu. Later repaints of the prompt neither check
			// again nor replay the sound.
			if (currentMenu == continuePrompt && !promptShown) {
				promptShown = true;
				match.rollDice();
				if (!match.hasSavedGame()) {
					currentMenu = mainMenuItems;
				}
				match.playSound(4);
			}
			board.drawMenu(pendingTap, currentMenu, activeChoices, menuIndex, optionIndices, activeDifficulty, g);
		} else {
			// GameLoop paints the board; the lines below only add overlays for the message states.
			match.paintGame(board, g);

			// States 17 and 16 overlay a "has no legal moves" message. State 17 uses hasWinner to
			// pick "Player" or "AI", and state 16 shows the entered name.
			if (match.state == 17 || match.state == 16) {
				if (!GameLoop.paused) {
					// resetPending makes the prompt sound play once per dialog; clearing it stops
					// later repaints from replaying it.
					if (resetPending) {
						match.playSound(4);
						resetPending = false;
					}

					// Every position subtracts the translation, so the overlay stays centred on
					// 120,160 on screen even if the Graphics is translated.
					g.drawImage(
							board.skipMessageImage,
							120 - g.getTranslateX(),
							160 - g.getTranslateY() + 30 + 12,
							Graphics.HCENTER | Graphics.VCENTER);

					// Draws a piece of menuButtons at x 1, y 300, the same corner as the left
					// touch box (x 0–65, y 300–320).
					BoardCanvas.drawImageRegion(
							g,
							1 - g.getTranslateX(),
							300 - g.getTranslateY(),
							board.menuButtons, 0, 140, 65, 19);

					g.setColor(0x00ffffff);

					String winner = "";

					if (match.state == 17) {
						// selectItem sets hasWinner true in two-player mode, so the second
						// player's skip reads "Player" there.
						winner = (GameLoop.hasWinner) ? "Player" : "AI";
					} else if (match.state == 16) {
						winner = (userName.compareTo("") == 0) ? "Noname" : userName;
					}

					// The three lines are bottom-anchored 18 pixels apart: y 190, 208 and 226 on
					// an untranslated screen.
					g.drawString(winner,
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

					g.drawString("has no",
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 18 + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

					g.drawString("legal moves",
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 18 + 18 + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

				}
			} else if (match.state == 20 || match.state == 21) {
				if (!GameLoop.paused) {
					if (resetPending) {
						match.playSound(4);
						resetPending = false;
					}

					BoardCanvas.drawImageRegion(
							g,
							1 - g.getTranslateX(),
							300 - g.getTranslateY(),
							board.menuButtons, 0, 180, 65, 19);

					// The right button is placed against the right edge using the full width of
					// menuButtons, so its x follows that image's width.
					BoardCanvas.drawImageRegion(
							g,
							240 - board.menuButtons.getWidth()
									- 1 - g.getTranslateX(),
							300 - g.getTranslateY(), board.menuButtons,
							0, 200, 65, 19);

					g.drawImage(
							board.skipMessageImage,
							120 - g.getTranslateX(),
							160 - g.getTranslateY() + 30 + 12,
							Graphics.HCENTER | Graphics.VCENTER);

					String winner = "";

					if (match.state == 21) {
						winner = (GameLoop.hasWinner) ? "Player" : "AI";
					} else if (match.state == 20) {
						winner = (userName.compareTo("") == 0) ? "Noname" : userName;
					}

					g.drawString(winner + " doubles",
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

					// Shows the value the cube would take: with cubeValue 4 the line reads "to 8
					// points.".
					g.drawString("to " + (match.cubeValue * 2) + " points.",
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 18 + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

					g.drawString("Will you accept ?",
							120 - (g.getTranslateX()),
							160 - (g.getTranslateY()) + 18 + 18 + 30,
							Graphics.HCENTER | Graphics.BOTTOM);

				}
			}
		}
	} catch (Exception e) {
		System.out.println("exception in GameCanvas.paint()");
		e.printStackTrace();
	}
}

// GAME ROUTINES //-------------------------------------------------------------------------------------------------------

/**
 * Menu selection handler.
 * 
 * @param item
 *            The menu item text.
 * @param index
 *            The menu item's index.
 */
public final void selectItem(final String item, final int index) {

	// Items are matched with ==, by reference. The literals here and in the menu arrays are the
	// same interned strings. "Options.." has no return, so the later checks run but none of them
	// matches it.
	if (item == "Options..") {
		currentMenu = optionsMenuItems;
		activeChoices = optionChoices;
		// While a game runs the options list starts at row 1, and navigation during play never
		// goes back to row 0.
		menuIndex = (GameLoop.gameStarted) ? 1 : 0;
	}

	if (item == "Statistics...") {
		currentMenu = statsMenuItems;
		activeDifficulty = difficultyChoices;
		// Opens statistics on the page for the current difficulty; difficulty 2 opens page 1.
		BoardCanvas.statsPage = difficulty - 1;
		return;
	}

	if (item == "Resign") {
		currentMenu = resignMenuItems;
		menuIndex = 0;
		return;
	}

	// For turn 2, goes to state 21, where side 1 is asked to accept. For turn 1 in two-player
	// mode, goes to state 20. Against the AI, isAiLosing decides the outcome: the AI declines,
	// giving the player cubeValue points and ending in state 15, or it accepts, doubling the cube
	// and going to state 4. Any other turn value does nothing.
	if (item == "Double") {
		if (Backgammon.turn == 2) {
			match.state = 21;
			return;
		}
		if (Backgammon.turn == 1) {
			if (twoPlayers) {
				match.state = 20;
				return;
			} else {
				if (isAiLosing()) {
					GameLoop.playerScore += match.cubeValue;
					match.state = 15;
					match.playSound(4);
					match.winnerName = (userName.compareTo("") == 0) ? "Noname" : userName;
					match.lastPoints = match.cubeValue;
					return;
				}
				// Accepting doubles the cube before play continues, e.g. 2 becomes 4.
				match.cubeValue *= 2;
				GameLoop.doubleState = 2;
				match.state = 4;
				return;
			}
		} else {
			return;
		}
	}

	// Exit game !!!
	if (item == "Exit") {
		// Game, statistics and menu settings are all written before quitApp is called.
		match.saveGame(GameLoop.gameStarted, GameLoop.turnOwner, match.player1Type, match.player2Type, Backgammon.turn, match.startTime, match.lastTick, match.savedState);
		match.saveStatistics();
		match.saveMenu(GameLoop.winTarget, GameLoop.volume);
		Main.quitApp();
		return;
	}

	if (item == "BACK") {
		if (currentMenu == optionsMenuItems) {
			currentMenu = (GameLoop.isGameStarted()) ? gameMenuItems : mainMenuItems;
			menuIndex = 0;
		}
		return;
	}

	// Select human player color !!!
	if (item == "White" && index == 1) {
		humanColor = 1;
		board.loadCheckerImages();
		return;
	}
	if (item == "Black" && index == 1) {
		humanColor = 2;
		board.loadCheckerImages();
		return;
	}

	// Sets the AI level !!!
	if (item == "Easy" && index == 0) {
		// Picking an AI level turns two-player mode off and clears hasWinner. The overlays use
		// hasWinner to choose between "Player" and "AI".
		twoPlayers = false;
		GameLoop.hasWinner = false;
		difficulty = 1;
		return;
	}
	if (item == "Normal" && index == 0) {
		twoPlayers = false;
		GameLoop.hasWinner = false;
		difficulty = 2;
		return;
	}
	if (item == "Hard" && index == 0) {
		twoPlayers = false;
		GameLoop.hasWinner = false;
		difficulty = 3;
		return;
	}
	// 2 Players leaves difficulty at its previous value.
	if (item == "2 Players" && index == 0) {
		twoPlayers = true;
		GameLoop.hasWinner = true;
		return;
	}

	// Sets the animation reset flag !!!
	if (item == "On" && index == 3) {
		GameLoop.needsRedraw = true;
		return;
	}
	if (item == "Off" && index == 3) {
		GameLoop.needsRedraw = false;
		return;
	}

	// Sets the background music flag !!!
	if (item == "On" && index == 4) {
		GameLoop.soundOn = true;
		return;
	}
	if (item == "Off" && index == 4) {
		GameLoop.soundOn = false;
		return;
	}

	// Sets the Vibrate flag !!!
	if (item == "Off" && index == 6) {
		GameLoop.vibrateOn = false;
		return;
	}
	if (item == "On" && index == 6) {
		GameLoop.vibrateOn = true;
		return;
	}
	// Sound volume selection !!!
	if (index == 5) {

		return;
	}

	if (item == "Submit Score" && index == 9) {

		return;
	}

	// Start a new game !!!
	if (item == "START GAME") {
		// The single-player start passes the chosen difficulty. The two-player start in the input
		// handlers calls startGame(2, 2, 1) instead.
		match.startGame(2, 1, difficulty);
		return;
	}

	// Game help routines !!!
	if (item == "Help..") {
		currentMenu = helpText;
		menuIndex = 0;
		// The help screen always opens on its first page.
		board.helpPage = 0;
		return;
	}

	// About screen !!!
	if (item == "About...") {
		currentMenu = aboutText;
		menuIndex = 0;
	}
}

/**
 * Used by selectItem's Double branch against the AI. It never throws: any exception is printed and
 * the answer is false.
 */
private static boolean isAiLosing() {

	boolean result = false;

	try {
		// Points 25 and 26 of liveBoard both holding a positive count is treated as the AI losing.
		// Any exception, such as the array being too short, is logged and the method answers
		// false.
		if (Backgammon.liveBoard[26] > 0 && Backgammon.liveBoard[25] > 0) {
			result = true;
		}
	} catch (Exception e) {
		System.out.println("err in isAILoosingGame>>" + e);
	}

	return result;
}

// ------------------------------------------------------------------------------------------------------

/**
 * Touch handler for the menus and the game.
 * 
 * @param x
 *            The pointer's x coordinate.
 * @param y
 *            The pointer's y coordinate.
 */

public final void pointerPressed(int x, int y) {

	// The repaint is requested after the try block. Handlers set this flag, so a repaint still
	// happens even if later handling throws.
	boolean repaintNeeded = false;

	try {
		// No input is handled while the game is paused.
		if (GameLoop.paused) {
			return;
		}

		// In state 17, a tap anywhere continues play with playTurn(1, 0L).
		if (match.state == 17) {
			match.playTurn(1, 0L);
			repaint();
			return;
		}

		// In state 16, a tap ends the skip message. If turnOwner is 2, play passes to side 1.
		// Otherwise, against the AI, canDouble may first lead to an offer (state 21); failing
		// that, play passes to side 2.
		if (match.state == 16) {

			if (twoPlayers) {
				GameLoop.canPlayerMove = false;
			}

			if (GameLoop.turnOwner == 2) {
				match.playTurn(1, 0L);
			} else {
				Backgammon.canHit = false;
				if (!twoPlayers && match.canDouble()) {
					match.state = 21;
				} else {
					match.playTurn(2, 0L);
				}
			}
			repaint();
			return;
		}

		if (match.state == 20) {

			// The left box accepts: the cube doubles, doubleState becomes 2, and side 1 plays. The
			// right box declines: the doubler gains the undoubled cubeValue and state 15 names the
			// entered name. With cube 2, declining gives 2 points. Taps elsewhere are ignored.
			if ((x > 0 && x < 65) && (y > 300 && y < 320)) {

				match.cubeValue *= 2;
				GameLoop.doubleState = 2;

				match.playTurn(1, 0L);
				GameLoop.canPlayerMove = false;
				repaint();

			} else if ((x > 174 && x < 240)
					&& (y > 300 && y < 320)) {

				GameLoop.playerScore += match.cubeValue;
				match.state = 15;
				match.playSound(4);

				if (userName.compareTo("") == 0) {
					match.winnerName = "Noname";
				} else {
					match.winnerName = userName;
				}

				match.lastPoints = match.cubeValue;
			}
			return;
		}

		if (match.state == 21) {
			// Accepting hands play to side 2 with doubleState 1, and plays sound 3 only against
			// the AI. Declining adds the undoubled cube to aiScore and names "AI", or "Player" in
			// two-player mode.
			if ((x > 0 && x < 65) && (y > 300 && y < 320)) {

				match.cubeValue *= 2;
				GameLoop.doubleState = 1;

				Backgammon.canHit = false;
				match.playTurn(2, 0L);
				if (!(twoPlayers)) {
					match.playSound(3);
				}
				GameLoop.canPlayerMove = false;
				repaint();

			} else if ((x > 174 && x < 240)
					&& (y > 300 && y < 320)) {

				GameLoop.aiScore += match.cubeValue;
				match.state = 15;
				match.playSound(4);

				if (twoPlayers) {
					match.winnerName = "Player";
				} else {
					match.winnerName = "AI";
				}

				match.lastPoints = match.cubeValue;
			}
			return;
		}

		// go back from menu screen
		if (match.state == 22) {

			// In state 22, only the left box responds. It returns to the main menu, reloads the
			// menu settings and marks no game as started.
			if ((x > 0 && x < 65) && (y > 300 && y < 320)) {
				match.state = 6;
				pendingTap = true;
				currentMenu = mainMenuItems;
				match.loadMenu();
				GameLoop.gameStarted = false;
				repaint();
			}
			return;
		}

		// canceling dialog
		if (pendingTap) {
			// While pendingTap is set, a tap is handled here first. On the continue prompt only
			// the two soft-key boxes count; elsewhere any tap does. A left-box tap loads the saved
			// game, statistics and settings on the prompt, and starts a new game on any other
			// menu. If BoardCanvas reports a drawn dialog, the tap ends here with the main menu
			// shown from the top; otherwise it falls through to menu handling.
			if (currentMenu != continuePrompt
					|| ((x > 0 && x < 65) && (y > 300 && y < 320)) || ((x > 174 && x < 240) && (y > 300 && y < 320))) {
				if ((x > 0 && x < 65) && (y > 300 && y < 320)) {
					if (currentMenu == continuePrompt) {
						match.loadGame();
						match.loadStatistics();
						match.loadMenu();
						repaint();
					} else {
						if (twoPlayers) {
							match.startGame(2, 2, 1);
						} else {
							selectItem("START GAME", -1);
						}
					}
				}

				pendingTap = false;
				if (BoardCanvas.dialogDrawn) {
					menuIndex = 0;
					currentMenu = mainMenuItems;
					repaint();
					return;
				}
			} else {
				return;
			}
		}

		if (match.isInMenu()) {

			// Arrow boxes: x 110–131 is down at y 297–317 and up at y 274–294. x 137–157 is right
			// and x 84–104 is left, both at y 285–306.
			if ((x > 110 && x < 131) && (y > 297 && y < (297 + 20))) {

				downPressed = true;

				if (currentMenu == helpText) {
					// On the help screen, either arrow flips between its two pages.
					board.helpPage = (board.helpPage == 1) ? 0 : 1;
				}

				if (currentMenu == statsMenuItems) {
					return;
				}

				if (currentMenu == aboutText) {
					return;
				}

				repaintNeeded = true;
				// During a game the options list skips rows 0 and 2 and the rows from 6 on,
				// because the list has length 9. Going down visits 1, 3, 4, 5 and then wraps to 1
				// once menuIndex reaches 6 (9 - 3). Going up, row 3 jumps to 1, and row 1 wraps to
				// 5 (9 - 4).
				if (currentMenu == optionsMenuItems && GameLoop.gameStarted) {
					if (menuIndex == 1 || menuIndex == 7) {
						repaintNeeded = true;
						menuIndex++;
					}
					menuIndex++;
					if (menuIndex >= ((currentMenu.length - 3))) {
						menuIndex = 1;
					}
				} else {
					menuIndex++;
					if (menuIndex >= currentMenu.length) {
						if (currentMenu == gameMenuItems) {
							// Since && binds tighter than ||, wrapping lands on 1, skipping
							// Double, in three cases: doubleState is neither the current turn nor
							// -1, doubled is false, or cubeValue is 64 or more. Otherwise it lands
							// on 0.
							if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
								menuIndex = 1;
							} else {
								menuIndex = 0;
							}
						} else {
							menuIndex = 0;
						}
					}
				}

			} else if ((x > 110 && x < 131) && (y > 274 && y < (274 + 20))) {

				upPressed = true;

				if (currentMenu == helpText) {
					board.helpPage = (board.helpPage == 1) ? 0 : 1;
				}

				if (currentMenu == statsMenuItems) {
					return;
				}

				if (currentMenu == aboutText) {
					return;
				}

				repaintNeeded = true;

				if (currentMenu == optionsMenuItems && GameLoop.gameStarted) {
					if (menuIndex == 3) {
						repaintNeeded = true;
						menuIndex--;
					}
					menuIndex--;
					if (menuIndex < 1) {
						menuIndex = currentMenu.length - 4;
					}
				} else {
					menuIndex--;
					if (currentMenu == gameMenuItems) {
						if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
							if (menuIndex < 1) {
								menuIndex = currentMenu.length - 1;
							}
						} else {
							if (menuIndex < 0) {
								menuIndex = currentMenu.length - 1;
							}
						}
					} else {
						if (menuIndex < 0) {
							menuIndex = currentMenu.length - 1;
						}
					}
				}

			} else if ((x > 137 && x < 157) && (y > 285 && y < (285 + 21))) {

				// Match points change only before a game starts and stay within 1..99. Volume
				// stays within 1..10.
				increasePressed = true;
				repaintNeeded = true;

				// Increases the match points.
				if (currentMenu[menuIndex] == "Match pts" && !GameLoop.gameStarted && GameLoop.winTarget < 99) {
					GameLoop.winTarget++;
				}

				// Increases the volume.
				if (currentMenu[menuIndex] == "Volume") {
					if (GameLoop.volume < 10) {
						GameLoop.volume++;
					}
				} else if (currentMenu[menuIndex] == defaultUserName) {
					// The name form replaces this canvas, and its field takes at most 6
					// characters. commandAction handles the OK.
					nameForm = new Form("user Name");
					nameField = new TextField("Enter Name", "", 6, TextField.ANY);
					okCommand = new Command("OK", Command.OK, 2);
					nameForm.append(nameField);
					nameForm.addCommand(okCommand);
					nameForm.setCommandListener(this);
					Display.getDisplay(Main.instance).setCurrent(nameForm);
				} else if (currentMenu[menuIndex] == "Submit Score") {
					submitForm = new Form("Submit Score");
					// The phone field is prefilled from GameLoop.loadNumber() and takes up to 15
					// digits. Cancel and Send both arrive at commandAction.
					phoneField = new TextField("Enter Phone Number", GameLoop.loadNumber(), 15, TextField.NUMERIC);
					okCommand = new Command("Cancel", Command.OK, 2);
					sendCommand = new Command("Send", Command.OK, 1);
					submitForm.append(phoneField);
					submitForm.addCommand(okCommand);
					submitForm.addCommand(sendCommand);
					submitForm.setCommandListener(this);
					Display.getDisplay(Main.instance).setCurrent(submitForm);
				}

				// Increases game animation or difficulty selections.
				else if (currentMenu[menuIndex] == "Game"
						|| currentMenu[menuIndex] == "Color"
						|| currentMenu[menuIndex] == "Animate"
						|| currentMenu[menuIndex] == "Sound"
						|| currentMenu[menuIndex] == "Vibrate"
						|| currentMenu == statsMenuItems) {
					repaintNeeded = true;

					// On statistics, the page steps forward over 0..2 using the length of
					// difficultyChoices[0] (3), so 2 wraps to 0. Other rows step their
					// optionIndices entry over the row's choices. Game has 4 choices, so index 3
					// wraps to 0.
					if (activeDifficulty == difficultyChoices
							&& currentMenu == statsMenuItems) {
						if (BoardCanvas.statsPage < activeDifficulty[0].length - 1) {
							BoardCanvas.statsPage++;
						} else {
							BoardCanvas.statsPage = 0;
						}
					} else {
						if (optionIndices[menuIndex] < activeChoices[menuIndex].length - 1) {
							optionIndices[menuIndex]++;
						} else {
							optionIndices[menuIndex] = 0;
						}
					}
				}

			} else if ((x > 84 && x < 104) && (y > 285 && y < (285 + 21))) {

				decreasePressed = true;
				repaintNeeded = true;

				// Decreases the match points.
				if (currentMenu[menuIndex] == "Match pts" && !GameLoop.gameStarted && GameLoop.winTarget > 1) {
					GameLoop.winTarget--;
				}

				// Decreases the volume.
				if (currentMenu[menuIndex] == "Volume") {
					if (GameLoop.volume > 1) {
						GameLoop.volume--;
					}

				} else if (currentMenu[menuIndex] == "Game"
						|| currentMenu[menuIndex] == "Color"
						|| currentMenu[menuIndex] == "Animate"
						|| currentMenu[menuIndex] == "Sound"
						|| currentMenu[menuIndex] == "Vibrate"
						|| currentMenu == statsMenuItems) {

					repaintNeeded = true;
					// Decreases game animation selections.
					if (activeDifficulty == difficultyChoices
							&& currentMenu == statsMenuItems) {

						// Going backward, page 0 wraps to the fixed value 2.
						if (BoardCanvas.statsPage > 0) {
							BoardCanvas.statsPage--;
						} else {
							BoardCanvas.statsPage = 2;
						}
					} else {
						if (optionIndices[menuIndex] > 0) {
							optionIndices[menuIndex]--;
						} else {
							// Wraps to the row's last choice; Game goes from 0 to 3, which is "2
							// Players".
							optionIndices[menuIndex] = (byte) (activeChoices[menuIndex].length - 1);
						}
					}
				}
			}

			// Verifies and sets current menu options.
			if ((x > 174 && x < 240) && (y > 300 && y < 320)) {

				// * Goes BACK to game to select an item *
				if (currentMenu == optionsMenuItems || currentMenu == helpText
						|| currentMenu == statsMenuItems
						|| currentMenu == aboutText
						|| currentMenu == continuePrompt
						|| currentMenu == resignMenuItems
						|| currentMenu == gameMenuItems) {
					if (GameLoop.gameStarted && currentMenu != continuePrompt) {
						match.resumeGame();
						match.loadMenu();
					} else {
						board.dialogVisible = true;
						pendingTap = true;
						match.loadMenu();
						repaintNeeded = true;
						currentMenu = mainMenuItems;
						menuIndex = 0;
					}
				} else {
					board.dialogVisible = false;
					match.loadMenu();
					pendingTap = true;
					repaintNeeded = true;
				}
			}

			// The left soft-key box confirms. On the options menu it applies every row through
			// selectItem in row order and saves the settings. On statistics it resets them; on the
			// resign menu it records the resignation and ends in state 15. On the main and game
			// menus it selects the highlighted item.
			if ((x > 0 && x < 65) && (y > 300 && y < 320)) {

				// Exits the main menu, or selects a game menu item.
				if (currentMenu != mainMenuItems && currentMenu != gameMenuItems) {
					if (currentMenu == optionsMenuItems) {
						if (!GameLoop.gameStarted) {
							// Before a game starts, both this block and the else of the next test
							// run, so dialogVisible ends up true.
							for (int i = 0; i < activeChoices.length; i++) {
								selectItem(activeChoices[i][optionIndices[i]], i);
							}
							match.saveMenu(GameLoop.winTarget, GameLoop.volume);
							pendingTap = true;
							board.dialogVisible = false;
							repaintNeeded = true;
						}
						if (GameLoop.gameStarted) {
							for (int i = 0; i < activeChoices.length; i++) {
								selectItem(activeChoices[i][optionIndices[i]], i);
							}
							match.saveMenu(GameLoop.winTarget, GameLoop.volume);
							match.resumeGame();
						} else {
							board.dialogVisible = true;
							pendingTap = true;
							repaintNeeded = true;
						}
					} else if (currentMenu == statsMenuItems) {
						if (difficulty == 1 || difficulty == 2 || difficulty == 3) {
							GameLoop.resetStatistics();
						}
					} else if (currentMenu == resignMenuItems) {
						match.updateResignStats();
						match.state = 15;
						match.playSound(4);
					}
				} else {
					selectItem(currentMenu[menuIndex], -1);
				}
				repaintNeeded = true;
			}

		} else if (!GameLoop.paused) {

			// If waiting for human input.
			if (((x > 174 && x < 240) && (y > 300 && y < 320))) {

				// With a move selection pending (hasLastMove), the right box clears it. Otherwise
				// it opens the game menu on the row picked by the same Double rule as wrapping,
				// and pauses the game.
				if (GameLoop.hasLastMove) {
					match.inputHandler.deselect();
				} else {
					board.dialogVisible = true;
					currentMenu = gameMenuItems;
					if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
						menuIndex = 1;
					} else {
						menuIndex = 0;
					}
					match.pauseGame();
					repaintNeeded = true;
				}
			} else if (((x > 84 && x < 104) && (y > 285 && y < (285 + 21)))) {
				decreasePressed = true;
				match.handleInput(1);
			} else if (((x > 137 && x < 157) && (y > 285 && y < (285 + 21)))) {
				increasePressed = true;
				match.handleInput(2);
			} else if (((x > 0 && x < 65) && (y > 300 && y < 320))) {
				// resumedGame blocks handleInput(3) for one tap right after a resume; it is
				// cleared at the end of this handler.
				if (!(GameLoop.resumedGame)) {
					match.handleInput(3);
				}
			} else if (((x > 0 && x < 65) && (y > 278 && y < (278 + 18)))) {
				// The touch box above the left soft key (y 278–296) matches KEY_NUM1 in keyPressed.
				// It restarts the input handler while the AI is thinking.
				if (GameLoop.aiThinking) {
					match.inputHandler.restart();
					GameLoop.aiThinking = false;
				}
			}

			// The left box also rolls on the human turn. If menuShown is set, sound 3 plays only
			// when diceRolled was false, and both paths clear diceRolled. Just after a game is
			// loaded, one roll is skipped by clearing gameLoaded instead.
			if (((x > 0 && x < 65) && (y > 300 && y < 320))) {
				// Rolls the dice if it's the human player's turn.
				if (match.isHumanTurn() && !GameLoop.paused) {
					if (GameLoop.menuShown) {
						if (Backgammon.diceRolled) {
							Backgammon.diceRolled = false;
						} else {
							match.playSound(3);
							Backgammon.diceRolled = false;
						}
						GameLoop.menuShown = false;
					}
					if (!GameLoop.gameLoaded) {
						GameLoop.rollDice();
					} else {
						GameLoop.gameLoaded = false;
					}
				}
			}

			// Rolls for the next player in two player mode.
			if ((twoPlayers) && match.state == 1) {
				GameLoop.rollDice();
			}

			if (GameLoop.resumedGame) {
				GameLoop.resumedGame = false;
			}
		}

	} catch (Exception e) {
		System.out.print("Exception in GameCanvas.keyPressed()1");
		e.printStackTrace();
	}

	if (repaintNeeded) {
		try {
			repaint();
		} catch (Exception e) {
			System.out.print("Exception in GameCanvas.keyPressed()2");
			e.printStackTrace();
		}
	}

}

// ---------------------------------------------------------------------------------------------------

@Override
public final void keyPressed(final int keycode) {

	// Mirrors pointerPressed step for step. Key -6 stands in for the left soft-key box and -7 for
	// the right one. The UP, DOWN, LEFT and RIGHT game actions replace the arrow boxes.
	boolean repaintNeeded = false;
	int gameAction;

	try {
		if (GameLoop.paused) {
			return;
		}

		if (match.state == 17) {
			match.playTurn(1, 0L);
			repaint();
			return;
		}

		if (match.state == 16) {

			if (twoPlayers) {
				GameLoop.canPlayerMove = false;
			}

			if (GameLoop.turnOwner == 2) {
				match.playTurn(1, 0L);
			} else {
				Backgammon.canHit = false;
				if (!twoPlayers && match.canDouble()) {
					match.state = 21;
				} else {
					match.playTurn(2, 0L);
				}
			}
			repaint();
			return;
		}

		if (match.state == 20) {

			if (keycode == -6) {

				match.cubeValue *= 2;
				GameLoop.doubleState = 2;

				match.playTurn(1, 0L);
				GameLoop.canPlayerMove = false;
				repaint();

			} else if (keycode == -7) {

				GameLoop.playerScore += match.cubeValue;
				match.state = 15;
				match.playSound(4);

				if (userName.compareTo("") == 0) {
					match.winnerName = "Noname";
				} else {
					match.winnerName = userName;
				}

				match.lastPoints = match.cubeValue;
			}
			return;
		}

		if (match.state == 21) {
			if (keycode == -6) {

				match.cubeValue *= 2;
				GameLoop.doubleState = 1;

				Backgammon.canHit = false;
				match.playTurn(2, 0L);
				if (!(twoPlayers)) {
					match.playSound(3);
				}
				GameLoop.canPlayerMove = false;
				repaint();

			} else if (keycode == -7) {

				GameLoop.aiScore += match.cubeValue;
				match.state = 15;
				match.playSound(4);

				if (twoPlayers) {
					match.winnerName = "Player";
				} else {
					match.winnerName = "AI";
				}

				match.lastPoints = match.cubeValue;
			}
			return;
		}

		// go back from menu screen
		if (match.state == 22) {

			if (keycode == -6) {
				match.state = 6;
				pendingTap = true;
				currentMenu = mainMenuItems;
				match.loadMenu();
				GameLoop.gameStarted = false;
				repaint();
			}
			return;
		}

		// canceling dialog
		if (pendingTap) {
			// The same dialog gate as the touch version, with -6 and -7 in place of the left and
			// right boxes.
			if (currentMenu != continuePrompt || keycode == -6 || keycode == -7) {
				if (keycode == -6) {
					if (currentMenu == continuePrompt) {
						match.loadGame();
						match.loadStatistics();
						match.loadMenu();
						repaint();
					} else {
						if (twoPlayers) {
							match.startGame(2, 2, 1);
						} else {
							selectItem("START GAME", -1);
						}
					}
				}
				pendingTap = false;
				if (BoardCanvas.dialogDrawn) {
					menuIndex = 0;
					currentMenu = mainMenuItems;
					repaint();
					return;
				}
			} else {
				return;
			}
		}

		// Game actions are resolved only after the message states and the dialog gate have used
		// the raw key code.
		gameAction = getGameAction(keycode);

		if (match.isInMenu()) {

			if (gameAction == DOWN) {
				// Unlike touch, DOWN and UP move the help page between 0 and 1 without wrapping.
				if (currentMenu == helpText) {
					if (board.helpPage < 1) {
						board.helpPage++;
					}
				}

				if (currentMenu == statsMenuItems) {
					return;
				}

				if (currentMenu == aboutText) {
					return;
				}

				repaintNeeded = true;

				if (currentMenu == optionsMenuItems && GameLoop.gameStarted) {
					if (menuIndex == 1 || menuIndex == 7) {
						repaintNeeded = true;
						menuIndex++;
					}
					menuIndex++;
					if (menuIndex >= ((currentMenu.length - 3))) {
						menuIndex = 1;
					}
				} else {
					menuIndex++;
					if (menuIndex >= currentMenu.length) {
						if (currentMenu == gameMenuItems) {
							if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
								menuIndex = 1;
							} else {
								menuIndex = 0;
							}
						} else {
							menuIndex = 0;
						}
					}
				}

			} else if (gameAction == UP) {
				if (currentMenu == helpText) {
					if (board.helpPage > 0) {
						board.helpPage--;
					}
				}

				if (currentMenu == statsMenuItems) {
					return;
				}

				if (currentMenu == aboutText) {
					return;
				}
				repaintNeeded = true;
				if (currentMenu == optionsMenuItems && GameLoop.gameStarted) {
					if (menuIndex == 3) {
						repaintNeeded = true;
						menuIndex--;
					}
					menuIndex--;
					if (menuIndex < 1) {
						menuIndex = currentMenu.length - 4;
					}
				} else {
					menuIndex--;
					if (currentMenu == gameMenuItems) {
						if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
							if (menuIndex < 1) {
								menuIndex = currentMenu.length - 1;
							}
						} else {
							if (menuIndex < 0) {
								menuIndex = currentMenu.length - 1;
							}
						}
					} else {
						if (menuIndex < 0) {
							menuIndex = currentMenu.length - 1;
						}
					}
				}
			} else if (gameAction == RIGHT || gameAction == FIRE) {
				repaintNeeded = true;
				// Increases the match points.
				if (currentMenu[menuIndex] == "Match pts" && !GameLoop.gameStarted && GameLoop.winTarget < 99) {
					GameLoop.winTarget++;
				}

				// Increases the volume.
				if (currentMenu[menuIndex] == "Volume") {
					if (GameLoop.volume < 10) {
						GameLoop.volume++;
					}
				} else if (currentMenu[menuIndex] == defaultUserName) {
					nameForm = new Form("user Name");
					nameField = new TextField("Enter Name", "", 6, TextField.ANY);
					okCommand = new Command("OK", Command.OK, 2);
					nameForm.append(nameField);
					nameForm.addCommand(okCommand);
					nameForm.setCommandListener(this);
					Display.getDisplay(Main.instance).setCurrent(nameForm);
				} else if (currentMenu[menuIndex] == "Submit Score") {
					submitForm = new Form("Submit Score");
					phoneField = new TextField("Enter Phone Number", GameLoop.loadNumber(), 15, TextField.NUMERIC);
					okCommand = new Command("Cancel", Command.OK, 2);
					sendCommand = new Command("Send", Command.OK, 1);
					submitForm.append(phoneField);
					submitForm.addCommand(okCommand);
					submitForm.addCommand(sendCommand);
					submitForm.setCommandListener(this);
					Display.getDisplay(Main.instance).setCurrent(submitForm);
				}// Increases game animation or difficulty selections.
				else if (currentMenu[menuIndex] == "Game"
						|| currentMenu[menuIndex] == "Color"
						|| currentMenu[menuIndex] == "Animate"
						|| currentMenu[menuIndex] == "Sound"
						|| currentMenu[menuIndex] == "Vibrate"
						|| currentMenu == statsMenuItems) {
					repaintNeeded = true;

					if (activeDifficulty == difficultyChoices
							&& currentMenu == statsMenuItems) {
						if (BoardCanvas.statsPage < activeDifficulty[0].length - 1) {
							BoardCanvas.statsPage++;
						} else {
							BoardCanvas.statsPage = 0;
						}
					} else {
						if (optionIndices[menuIndex] < activeChoices[menuIndex].length - 1) {
							optionIndices[menuIndex]++;
						} else {
							optionIndices[menuIndex] = 0;
						}
					}
				}
			} else if (gameAction == LEFT || gameAction == FIRE) {
				repaintNeeded = true;

				// Decreases the match points.
				if (currentMenu[menuIndex] == "Match pts" && !GameLoop.gameStarted && GameLoop.winTarget > 1) {
					GameLoop.winTarget--;
				}

				// Decreases the volume.
				if (currentMenu[menuIndex] == "Volume") {
					if (GameLoop.volume > 1) {
						GameLoop.volume--;
					}

				} else if (currentMenu[menuIndex] == "Game"
						|| currentMenu[menuIndex] == "Color"
						|| currentMenu[menuIndex] == "Animate"
						|| currentMenu[menuIndex] == "Sound"
						|| currentMenu[menuIndex] == "Vibrate"
						|| currentMenu == statsMenuItems) {
					repaintNeeded = true;
					// Decreases game animation selections.
					if (activeDifficulty == difficultyChoices
							&& currentMenu == statsMenuItems) {

						if (BoardCanvas.statsPage > 0) {
							BoardCanvas.statsPage--;
						} else {
							BoardCanvas.statsPage = 2;
						}
					} else {
						if (optionIndices[menuIndex] > 0) {
							optionIndices[menuIndex]--;
						} else {
							optionIndices[menuIndex] = (byte) (activeChoices[menuIndex].length - 1);
						}
					}
				}
			}

			// Key -7 does what the right soft-key box does in pointerPressed.
			if (keycode == -7 || keycode == -7) {
				// * Goes BACK to game to select an item *
				if (currentMenu == optionsMenuItems || currentMenu == helpText
						|| currentMenu == statsMenuItems
						|| currentMenu == aboutText
						|| currentMenu == continuePrompt
						|| currentMenu == resignMenuItems
						|| currentMenu == gameMenuItems) {
					if (GameLoop.gameStarted && currentMenu != continuePrompt) {
						match.resumeGame();
						match.loadMenu();
					} else {
						// Game action FIRE is excluded here and below, so that the same key press
						// does not also trigger the soft-key menu exits.
						if (gameAction != FIRE) {
							board.dialogVisible = true;
							pendingTap = true;
							match.loadMenu();
							repaintNeeded = true;
							currentMenu = mainMenuItems;
							menuIndex = 0;
						}
					}
				} else {
					board.dialogVisible = false;
					match.loadMenu();
					pendingTap = true;
					repaintNeeded = true;
				}
			}

			// Both -6 and FIRE confirm. On the options menu the FIRE checks below leave settings
			// unapplied, so only -6 applies and saves them. On the main and game menus FIRE
			// selects the highlighted item.
			if (keycode == -6 || gameAction == FIRE) {

				// Exits the main menu, or selects a game menu item.
				if (currentMenu != mainMenuItems && currentMenu != gameMenuItems) {
					if (currentMenu == optionsMenuItems) {
						if (!GameLoop.gameStarted) {
							if (gameAction != FIRE) {
								for (int i = 0; i < activeChoices.length; i++) {
									selectItem(activeChoices[i][optionIndices[i]], i);
								}
								match.saveMenu(GameLoop.winTarget, GameLoop.volume);
								pendingTap = true;
								board.dialogVisible = false;
								repaintNeeded = true;
							}
						}
						if (GameLoop.gameStarted) {
							if (gameAction != FIRE) {
								for (int i = 0; i < activeChoices.length; i++) {
									selectItem(activeChoices[i][optionIndices[i]], i);
								}
								match.saveMenu(GameLoop.winTarget, GameLoop.volume);
								match.resumeGame();
							}
						} else {
							if (gameAction != FIRE) {
								board.dialogVisible = true;
								pendingTap = true;
								repaintNeeded = true;
							}
						}
					} else if (currentMenu == statsMenuItems) {
						if (difficulty == 1 || difficulty == 2 || difficulty == 3) {
							GameLoop.resetStatistics();
						}
					} else if (currentMenu == resignMenuItems) {
						match.updateResignStats();
						match.state = 15;
						match.playSound(4);
					}
				} else {
					selectItem(currentMenu[menuIndex], -1);
				}
				repaintNeeded = true;
			}

		} else if (!GameLoop.paused) {
			// If waiting for human input.
			if (keycode == -7) {
				if (GameLoop.hasLastMove) {
					match.inputHandler.deselect();
				} else {
					board.dialogVisible = true;
					currentMenu = gameMenuItems;
					if (GameLoop.doubleState != Backgammon.turn && GameLoop.doubleState != -1 || !GameLoop.doubled || match.cubeValue >= 64) {
						menuIndex = 1;
					} else {
						menuIndex = 0;
					}
					match.pauseGame();
					repaintNeeded = true;
				}
			} else if ((gameAction == Canvas.LEFT)) {
				match.handleInput(1);
			} else if ((gameAction == Canvas.RIGHT)) {
				match.handleInput(2);
			} else if (keycode == -6 || gameAction == FIRE) {
				if (!(GameLoop.resumedGame)) {
					match.handleInput(3);
				}
			} else if (keycode == KEY_NUM1) {
				if (GameLoop.aiThinking) {
					match.inputHandler.restart();
					GameLoop.aiThinking = false;
				}
			}
			// Rolls the dice if it's the human player's turn.
			if ((keycode == -6 || gameAction == FIRE) && match.isHumanTurn() && !GameLoop.paused) {
				if (GameLoop.menuShown) {
					if (Backgammon.diceRolled) {
						Backgammon.diceRolled = false;
					} else {
						match.playSound(3);
						Backgammon.diceRolled = false;
					}
					GameLoop.menuShown = false;
				}
				if (!GameLoop.gameLoaded) {
					GameLoop.rollDice();
				} else {
					GameLoop.gameLoaded = false;
				}
			}

			// Rolls for the next player in two player mode.
			if (twoPlayers && match.state == 1) {
				GameLoop.rollDice();
			}

			if (GameLoop.resumedGame) {
				GameLoop.resumedGame = false;
			}
		}

	} catch (Exception e) {
		// Unlike pointerPressed, failures here print only the message and key code, with no stack
		// trace.
		System.out.print("Exception in GameCanvas.keyPressed()1" + keycode);
	}

	if (repaintNeeded) {
		try {
			repaint();
		} catch (Exception e) {
			System.out.print("Exception in GameCanvas.keyPressed()2" + keycode);
		}
	}
}

public final void commandAction(Command c, Displayable d) {
	try {
		// The name form's OK stores the text in userName and in options row 7, so the options menu
		// shows the new name.
		if (c == okCommand && d == nameForm) {
			userName = nameField.getString();
			// activeChoices is only ever set to optionChoices in this code, so both names write
			// the same cell.
			activeChoices[7][0] = optionChoices[7][0] = userName;
			Display.getDisplay(Main.instance).setCurrent(GameCanvas2.this);
			repaint();
		} else if (c == okCommand && d == secondaryForm) {
			lastName = nameField.getString();
			activeChoices[8][0] = optionChoices[8][0] = lastName;
			Display.getDisplay(Main.instance).setCurrent(GameCanvas2.this);
			repaint();
		} else if (c == okCommand && d == submitForm) {
			activeChoices[8][0] = optionChoices[8][0] = lastName;
			Display.getDisplay(Main.instance).setCurrent(GameCanvas2.this);
			repaint();
		} else if (c == sendCommand && d == submitForm) {
			// An empty number only raises an alert. showAlert then returns to the submit form so
			// the user can enter it again.
			phoneNumber = phoneField.getString();
			if (phoneNumber.compareTo("") == 0) {
				showAlert("", "Please enter a valid phone number !!", AlertType.INFO);
			} else {
				// The number is passed to match.saveNumber before the upload starts, whatever the
				// upload's result.
				match.saveNumber(phoneNumber);
				// The request runs on its own thread, so commandAction returns at once and the
				// display is not held up by the network.
				Thread thread = new Thread() {

					public void run() {
						String nick = null;
						if (userName.compareTo("") == 0) {
							nick = "Noname";
						} else {
							nick = userName;
						}
						// The score sent is the sum of player wins at the three levels, e.g. 3 + 5
						// + 1 = 9.
						int finalscore = GameLoop.level1PlayerWins + GameLoop.level2PlayerWins + GameLoop.level3PlayerWins;
						// The nick name is form-encoded, so spaces or '&' reach the server whole.
						StringBuffer nickName = new StringBuffer();
						AppController.appendField(nickName, "nickName", nick);
						// Only the nick name is form-encoded. Phone and score are appended as they
						// are, and the phone comes from a NUMERIC field.
						String data = nickName
								+ "&phone=" + getPhoneNumber(GameCanvas2.this)
								+ "&score=" + finalscore;
						// The server address comes from the "url" application property.
						String url = Main.instance.getAppProperty("url");
						String result = sendScore(url, data);
						// "-1" and "-2" are codes set by sendScore for I/O and security
						// failures. "1" and "0" are answers from the server. Any other reply shows
						// no alert.
						if (result.equals("-1")) {
							showAlert("Alert", "Oops Please Try Again !", AlertType.ERROR);
						} else if (result.equals("-2")) {
							showAlert("Alert", "Security exception.Please allowed all Permision.", AlertType.ERROR);
						} else if (result.equals("1")) {
							showAlert("Alert", "High score sent sucessufully.", AlertType.INFO);
						} else if (result.equals("0")) {
							showAlert("Alert", "Parameter missing.", AlertType.INFO);
						}
					}
				};
				thread.start();
			}
		}

	} catch (Exception e) {
		System.out.println("Err 9999" + e.toString());
	}

}

/**
 * Puts the canvas back at the top of the main menu; nothing in GameLoop is changed here.
 */
public final void resumeGame() {
	currentMenu = mainMenuItems;
	menuIndex = 0;
}

/**
 * Opens url?data, writes data again as the request body, and reads the reply into a String. A
 * SecurityException yields "-2" and any other exception yields "-1". The result is trimmed, so a
 * reply of "1\n" compares equal to "1".
 */
public static String sendScore(String url, String data) {
	System.out.println("URL: " + url + "\n" + data);
	HttpConnection conn = null;
	OutputStream os = null;
	String messageReturn = null;
	InputStream is = null;
	try {
		conn = (HttpConnection) Connector.open(url + "?" + data);
		conn.setRequestMethod("GET");
		os = conn.openOutputStream();
		byte body[] = data.getBytes();
		os.write(body, 0, body.length);
		is = conn.openInputStream();
		int ch;
		messageReturn = "";
		DataInputStream dis = new DataInputStream(is);

		// Each byte is widened to one char, so only single-byte replies come through unchanged.
		// The codes the caller compares are plain ASCII.
		while ((ch = dis.read()) != -1) {
			messageReturn += (char) ch;
		}

		dis.close();

	} catch (SecurityException e) {
		messageReturn = "-2";
		System.out.println("Error in SecurityException: " + e.toString());
	} catch (IOException e) {
		messageReturn = "-1";
		System.out.println("Error in IOException: " + e.toString());
	} catch (Exception e) {
		messageReturn = "-1";
		System.out.println("Error in send: " + e.toString());
	} finally {
		// The connection and its streams are closed on every path, also after a failure.
		try {
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (IOException e) {
			System.out.println("Error in close: " + e.toString());
		}
	}

	// Every catch assigns a code and a normal read leaves at least "", so any exception path still
	// returns a string here.
	return messageReturn.trim();
}

public final void showAlert(String title, String msg, AlertType alerttype)
{
	// Used for both the empty-number check and the upload result, so it is called from the upload
	// thread as well as the UI.
	Alert alert = new Alert(title);
	alert.setString(msg);
	alert.setTimeout(Alert.FOREVER);
	alert.setType(alerttype);
	// The alert stays up until the user dismisses it, and the Submit Score form is shown again
	// after that; its Cancel returns to this canvas.
	Display.getDisplay(Main.instance).setCurrent(alert, submitForm);
}

/**
 * Static accessor that gives the upload thread the number stored when Send was chosen.
 */
public static String getPhoneNumber(GameCanvas2 canvas) {
	return canvas.phoneNumber;
}

}
