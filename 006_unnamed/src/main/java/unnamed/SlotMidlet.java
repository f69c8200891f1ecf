package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the slot machine: the splash screen, which loads the game and then shows its menu.
 */
public final class SlotMidlet extends MIDlet {

	private engine.Display display;

	protected void startApp() {
		// On a resume the display keeps its screen.
		if (display == null) {
			engine.Display d = new engine.Display(this);
			d.setScreen(new SplashScreen());
			display = d;
		}
		// This runs on every start and resume, so the same display is made current again after a
		// pause.
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
