package engine;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of a game, shown by a {@link Display}; the display hands it the keys, paints,
 * update ticks and timers while it is the current screen.
 */
public interface Screen {

	/**
	 * Handles a key press.
	 * @param keyCode the key code, as {@link Display} reports it
	 * @return true if the screen must be repainted
	 */
	boolean handleKey(int keyCode);

	/**
	 * Draws the screen.
	 * @param graphics the graphics to draw into
	 */
	void paint(Graphics graphics);

	/**
	 * Invoked when the screen becomes the current one.
	 */
	void onShow();

	/**
	 * Invoked when another screen replaces this one.
	 */
	void onHide();

	/**
	 * Invoked by {@link Display#setScreen(Screen)} before the screen is shown.
	 * @param display the display that shows the screen
	 */
	void onAttach(Display display);

	/**
	 * Invoked at the rate given to {@link Display#scheduleUpdates(Screen, int, int)}.
	 * @param tick the number of updates delivered before this one
	 * @return true if the screen must be repainted
	 */
	boolean update(int tick);

	/**
	 * Invoked when a timer started with {@link Display#startTimer(Screen, int, int)} fires.
	 * @param timerId the id the timer was started with
	 * @return true if the screen must be repainted
	 */
	boolean onTimer(int timerId);
}
