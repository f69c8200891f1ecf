package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements engine.Screen {

	/** Labels of the main menu items. */
	private String[] menuItems = new String[AssetStore.splitList("PLAY GAME\u00acHIGH SCORES\u00acABOUT\u00acRULES\u00acEXIT").length];

	/** Cached value of canvas.width/2. */
	private int centerX;

	/**
	 * Column x positions for the high score table; nameX sits 5 pixels right of rankX, and scoreX
	 * is about seven ninths across.
	 */
	private int rankX;
	private int nameX;
	private int scoreX;

	/** The menu item that is currently selected. */
	private int selectedIndex;

	/**
	 * Row chosen in the exit dialog, kept in 0..1; 0 is "Yes" and exits.
	 */
	private int dialogSelection;

	/** 0=main menu, 1=high scores, 2=about, 3=rules. */
	private int screenState;

	/** Will be true when the entire screen needs to be redrawn. */
	private boolean needsFullRedraw;

	/**
	 * Set when the visible state changes; paint() clears both redraw flags after every call.
	 */
	private boolean needsRedraw;

	/**
	 * While true, handleKey() routes every key to the dialog and ignores the rest.
	 */
	private boolean showingDialog;

	/** The display that shows this screen. */
	private engine.Display canvas;
	private AssetStore assets;

	/** Game screen. */
	private SlotMachineScreen playScreen;

	private Image selectedButtonImage;
	/**
	 * Alternates between 0 and 1 on each update tick to swap the selected button frame.
	 */
	private int blinkPhase;

	MenuScreen(engine.Display canvas, AssetStore assets) {
		this.canvas = canvas;
		this.assets = assets;
		this.centerX = canvas.width / 2;
		playScreen = new SlotMachineScreen(canvas, assets, this);

		selectedButtonImage = assets.buttons2Image;
		blinkPhase = 0;
		rankX = 20;
		nameX = rankX + 5;
		// Example: on a 240 pixel wide display, 240*7/9 = 186, plus 7 gives a score column at x =
		// 193.
		scoreX = canvas.width * 7 / 9 + 7;
		// Registers this screen for periodic update() calls; the blinking selection depends on
		// them.
		canvas.scheduleUpdates(this, 50, 500);

		menuItems = AssetStore.splitList("PLAY GAME\u00acHIGH SCORES\u00acABOUT\u00acRULES\u00acEXIT");
	}

	/**
	 * Navigates to the previous screen.
	 */
	private void goBack() {
		needsFullRedraw = true;

		// Navigate to the previous screen.
		if (this.screenState == 0) {
			// Leave the application.
			canvas.exit();
		} else {
			if (this.screenState == 1) {
				// If returning from high scores, select the 'high scores' menu item.
				this.selectedIndex = 1;
			}
			// Leaving a sub screen drops its drawing work, so this is a good moment to request
			// collection.
			System.gc();
			this.screenState = 0;
			this.needsRedraw = true;
		}
	}

	/**
	 * Handles a <code>keyPressed()</code> event.
	 * @param keyCode the key code value
	 * @return true if the key press was handled
	 */
	public boolean handleKey(final int keyCode) {
		if (showingDialog) {
			// Down in the dialog; clamped so the selection never passes the last of the two rows.
			if (keyCode == -81) {
				this.dialogSelection = Math.min(this.dialogSelection + 1, 1);
			} else if (keyCode == -84) {
				this.dialogSelection = Math.max(this.dialogSelection - 1, 0);
			} else if (keyCode == -82) {
				showingDialog = false;
				if (this.dialogSelection == 0) {
					canvas.exit();
				}
				this.needsRedraw = true;
			}
		} else if (keyCode == -85) {
			goBack();
		} else {
			switch (screenState) {
			case 0:
				// Handle main menu keys.
				switch (keyCode) {
				case -81:
					// Inside this case screenState is always 0, so the middle test is false and
					// this reads as "wrap from the last item to the first"; otherwise move down.
					if (this.selectedIndex != 0 && // not on the first item and
							(screenState != 0 || // not on the main menu, or
							this.selectedIndex >= menuItems.length - 1)) { // on the last item
						this.selectedIndex = 0;
					} else {
						this.selectedIndex++;
					}
					break;
				case -84:
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
					} else {
						// Up from the first item wraps to the last one.
						this.selectedIndex = menuItems.length - 1;
					}
					break;
				case -82:
					needsRedraw = true;

					// Navigate to the selected menu screen.
					if (this.screenState == 0) {
						switch (this.selectedIndex) {
						case 0:
							// Play game.
							canvas.setScreen(playScreen);
							break;
						case 1:
							// High scores.
							screenState = 1;
							break;
						case 2:
							// About.
							screenState = 2;
							break;
						case 3:
							// Rules.
							screenState = 3;
							break;
						case 4:
							// Exit.
							dialogSelection = 0;
							showingDialog = true;
							break;
						}
					} else if (this.selectedIndex == 0) {
						// Selected header for high scores, about, or help menu.
						needsFullRedraw = true;
					} else {
						this.goBack();
					}
					break;
				default:
					// Unhandled keys return false so the caller may pass them on.
					return false;
				}
				break;
			// On sub screens any key other than back returns to the main menu.
			case 1:
				// Redraw the entire screen when coming from the high scores screen.
				needsFullRedraw = true;
				screenState = 0;
				break;
			case 2:
			case 3:
				needsRedraw = true;
				screenState = 0;
				break;
			}
		}
		return true;
	}

	/**
	 * Attaches the screen to the display.
	 * @param display the display being attached to
	 */
	public void onAttach(engine.Display display) {}

	public void onShow() {
		needsFullRedraw = true;
	}

	public void onHide() {
		needsFullRedraw = true;
	}

	public boolean onTimer(int timerId) {
		return false;
	}

	/**
	 * Draws the header.
	 */
	private void drawHeader(Graphics g) {
		// Draw the logo.
		g.drawImage(assets.logoImage, this.canvas.width / 2, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Paints the screen to display the main menu and any currently showing menu.
	 * @param graphics the graphics object to paint to
	 */
	public void paint(Graphics graphics) {
		// Both redraw states clear the whole screen to white before drawing.
		if (needsFullRedraw) { // Clear the screen.
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
		} else if (needsRedraw) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
		}
		switch (this.screenState) {
		case 0:
			// Draw the main menu.
			drawHeader(graphics);
			for (int index = 0; index < menuItems.length; index++) {
				if (index == selectedIndex) {
					// Buttons are spaced 33 pixels apart from y = 125; labels sit 5 pixels lower.
					graphics.drawImage(selectedButtonImage, this.canvas.width / 2, 125 + index * 33,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawImage(assets.buttons0Image, this.canvas.width / 2, 125 + index * 33,
							Graphics.TOP | Graphics.HCENTER);
				}
				assets.menuFont.drawString(graphics, menuItems[index], this.centerX, 130 + index * 33,
						false);
			}
			break;
		case 1:
			// Draw the high scores menu.
			drawHeader(graphics);
			assets.contentBoldFont.drawString(graphics, " High Scores", this.centerX, 125, false);
			assets.contentBoldFont.drawString(graphics, "Player", this.nameX, 150, true);
			assets.contentBoldFont.drawString(graphics, "Score", this.scoreX, 150, false);
			// One row per stored score, 12 pixels apart from y = 165; names must be at least as
			// long as scores.
			for (int offset = 0; offset < assets.scores.length; offset++) {
				assets.contentFont.drawStringAnchored(graphics, "" + (offset + 1), this.rankX, 165 + offset * 12,
						1, false);
				assets.contentFont.drawString(graphics, assets.names[offset], this.nameX, 165 + offset * 12, true);
				assets.contentFont.drawString(graphics, "$" + AssetStore.formatNumber(assets.scores[offset]), this.scoreX, 165 + offset * 12,
						false);
			}
			assets.contentBoldFont.drawString(graphics, " Press OK to exit", this.centerX, 290, false);
			break;
		case 2:
			// Draw the about menu.
			drawHeader(graphics);
			assets.contentBoldFont.drawString(graphics, "ABOUT", this.canvas.width / 2, 125, false);
			this.canvas.drawText(assets.aboutText, assets.contentFont, 150);
			break;
		case 3:
			// Draw the rules menu.
			drawHeader(graphics);
			graphics.drawImage(assets.helpImage, 0, 125, Graphics.TOP | Graphics.LEFT);
			canvas.drawText("Press any key to exit", assets.contentBoldFont, 285);
			break;
		default:
			break;
		}
		// The dialog is painted last so it overlays the current screen.
		if (showingDialog) {
			drawDialog(graphics, "Confirm", "Are you sure you want to exit?", 0, new String[] { "Yes", "No" }, this.dialogSelection);
		}
		needsRedraw = false;
		this.needsFullRedraw = false;
	}

	/**
	 * Returns the y just below the dialog. Height is 50 plus 10 per wrapped line plus 13 per
	 * button and 4; e.g. 2 lines and 2 buttons give 50+20+30 = 100.
	 */
	private int drawDialog(Graphics g, String title, String message, int unused, String buttonText[], int selection) {
		g.setClip(0, 0, canvas.width, canvas.height);

		Vector msg = engine.Display.wrapText(message, assets.textBoldFont, canvas.width - 28);

		int dialogHeight = 50 + msg.size() * 10;
		if (buttonText.length > 0)
			dialogHeight += buttonText.length * 13 + 4;

		// Determine the location of the dialog.
		int y = (canvas.height - dialogHeight) / 2;

		// Draw the outer border.
		g.setColor(0x000000);
		g.fillRoundRect(8, y - 2, canvas.width - 20 + 5, dialogHeight + 4, 15, 15);

		// Draw the inner border.
		g.setColor(0x553a37);
		g.fillRoundRect(10, y, canvas.width - 20 + 1, dialogHeight, 15, 15);

		// Draw the inner fill.
		g.setColor(0x2b0d07);
		g.fillRoundRect(12, y + 2, canvas.width - 20 - 3, dialogHeight - 4, 15, 15);

		// Draw the title of the dialog.
		assets.textBoldFont.drawString(g, title, canvas.width / 2, y + 6, false);

		// Draw the message text to the screen.
		canvas.drawLines(msg, assets.textBoldFont, canvas.width - 28, 14, y + 20, false);

		// Draw the buttons, highlighting the selected row.
		for (int i = 0; i < buttonText.length; i++) {
			final int x = canvas.width / 2;
			// Rows are laid out upward from the dialog bottom, 13 pixels each, the last row
			// nearest the bottom.
			int rowY = y + dialogHeight - 30 - (buttonText.length - i) * 13 + assets.textBoldFont.getHeight();
			if (i == selection) {
				g.setColor(0xe74f25);
				g.fillRect(14, rowY - 3, canvas.width - 28, 12);
			}
			engine.BitmapFont font = i == selection ? assets.textBoldSelectedFont : assets.textBoldFont;
			font.drawString(g, buttonText[i], x, rowY - 2, false);
		}

		return y + dialogHeight;
	}

	/**
	 * Toggles the image for the currently selected button and return true if an image
	 * has been changed.
	 * @param tick the update tick
	 * @return true if an image has been changed
	 */
	public boolean update(int tick) {
		// Only the main menu animates; other states report no change so nothing is repainted.
		switch (this.screenState) {
		case 0:
			// Update the selection animation.
			if (this.blinkPhase == 1) {
				this.selectedButtonImage = assets.buttons2Image;
				this.blinkPhase = 0;
			} else if (this.blinkPhase == 0) {
				this.selectedButtonImage = assets.buttons1Image;
				this.blinkPhase = 1;
			}
			return true;
		}
		return false;
	}
}
