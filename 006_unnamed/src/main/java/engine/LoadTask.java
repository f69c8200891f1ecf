package engine;

/**
 * Loads a {@link LoadingScreen}'s data on its own thread (see {@link Display#runTask(LoadTask)}),
 * then asks the display for a repaint.
 */
public class LoadTask implements Runnable {

	private final Display display;

	private final LoadingScreen screen;

	public LoadTask(Display display, LoadingScreen screen) {
		this.display = display;
		this.screen = screen;
	}

	/**
	 * A false result from loadConfig skips the repaint, so the screen keeps what it showed.
	 */
	public void run() {
		if (screen.loadConfig()) {
			display.repaint();
		}
	}
}
