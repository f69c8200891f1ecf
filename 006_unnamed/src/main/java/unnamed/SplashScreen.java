package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements engine.LoadingScreen {

	private engine.Display canvas;

	/** The image we show on the splash screen. */
	private Image logoImage;

	/** The time when the splash screen first appears. */
	private long startTime;

	/** The time that the splash screen is displayed. */
	private long splashDuration;

	/**
	 * Becomes true on the first paint, so loading starts only once a frame has been drawn and is
	 * never started twice.
	 */
	private boolean loaded = false;

	/** The game's main menu. */
	private MenuScreen mainMenu;

	/**
	 * Ignores key events.
	 * @param keyCode the key code pressed
	 */
	public boolean handleKey(int keyCode) {
		return false;
	}

	/**
	 * Initializes the SplashScreen.
	 * @param canvas the display to receive the requests
	 */
	public void onAttach(engine.Display canvas) {
		this.canvas = canvas;

		try {
			this.logoImage = Image.createImage("/logo.png");
		} catch (IOException e) {
			throw new RuntimeException("Unable to load assets");
		}

		this.startTime = System.currentTimeMillis();
		// Polls about every 100 ms so the menu appears soon after the splash time passes.
		canvas.scheduleUpdates(this, 1, 100);
	}

	/**
	 * Draws the splash screen into the specified <code>Graphics</code> object.
	 * @param graphics the screen to draw into
	 */
	public void paint(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

		graphics.drawImage(this.logoImage, this.canvas.getWidth() / 2,
				this.canvas.getHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER);

		if (!loaded) {
			loaded = true;

			this.canvas.runTask(new engine.LoadTask(this.canvas, this));
		}
	}

	/**
	 * Invoked when the screen is being shown.
	 */
	public void onShow() {
	}

	/**
	 * Invoked when the screen is being hidden.
	 */
	public void onHide() {
	}

	/**
	 * Load the configuration.
	 */
	public boolean loadConfig() {
		if (loaded) {
			try {
				// Wait until no other thread holds the display's lock.
				synchronized(canvas){
				}
				// Cache parameters for this screen.
				this.canvas.width = this.canvas.getWidth();
				this.canvas.height = this.canvas.getHeight();

				// Load the configuration.
				final String properties = "/config.txt";

				Vector vector = new Vector();
				char[] buffer = new char[250];
				StringBuffer sb = new StringBuffer();
				InputStream stream = null;
				InputStreamReader in = null;
				if ((stream = getClass().
						getResourceAsStream(properties)) == null) {
					throw new IOException("File not found");
				}
				in = new InputStreamReader(stream);
				int length = 0;
				// Lines are split on '\n'; text after the last newline in a chunk is carried over
				// in sb to the next read.
				while ((length = in.read(buffer)) > 0) {
					int lineStart = 0;
					for (int index = 0; index < length; index++) {
						switch (buffer[index]) {
						case '\n':
							sb.append(buffer, lineStart, index - lineStart);
							lineStart = index + 1;
							vector.addElement(sb.toString().trim());
							sb.delete(0, sb.length());
							break;
						case '\r':
							// Replace carriage returns with spaces.
							buffer[index] = ' ';
							break;
						case '|':
							// A '|' marks a line break within a value.
							buffer[index] = '\n';
							break;

						}
					}
					sb.append(buffer, lineStart, length - lineStart);
				}
				if (sb.length() > 0) {
					vector.addElement(sb.toString().trim());
				}
				in.close();
				System.gc();

				// Cache the configuration data and load the MenuScreen.
				this.splashDuration = Integer.parseInt(AssetStore.findConfigValue("splashDuration", vector));
				AssetStore assets = new AssetStore(this.canvas, vector);
				this.mainMenu = new MenuScreen(this.canvas, assets);
			} catch (Exception e) {
				System.out.println(e);
				// Any failure while loading ends in one unchecked error; the cause is only
				// printed.
				throw new RuntimeException("Unable to load assets");
			}
		} else {
			return false;
		}
		return true;
	}

	public boolean onTimer(int timerId) {
		return false;
	}

	/**
	 * Updates the screen being shown.
	 * @param tick the update tick
	 * @return true if the screen is still showing
	 */
	public boolean update(int tick) {
		// Switches to the menu only once loading has finished and the configured splash time has
		// passed.
		if (this.mainMenu != null && System.currentTimeMillis() - this.startTime > this.splashDuration) {
			this.canvas.setScreen(this.mainMenu);

			return true;
		}
		// Keeps repainting until the first paint has set loaded.
		return !loaded;
	}
}
