package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas that shows one {@link Screen} at a time. It passes the current screen
 * its keys (as -84 up, -81 down, -83 left, -80 right, -82 OK, -85 back; other keys such as the
 * digits as they come), its paints, and the update ticks and timers registered for it. A
 * registration is kept when another screen is shown, but delivered only while its screen is
 * the current one. Keys, paints, updates and timers are handled under the display's lock.
 */
public class Display extends Canvas implements Runnable {

	/** The size of the screen, as the loading screen caches it. */
	public int width;
	public int height;

	private final MIDlet midlet;

	private Screen screen;

	/** The Graphics of the paint in progress, for drawText and drawLines. */
	private Graphics graphics;

	/** The registered updates and timers. */
	private final Vector jobs = new Vector();

	private boolean running = true;

	/** A registered update (id -1) or timer. */
	private static final class Job {
		Screen screen;
		int id;
		int period;
		long due;
		int tick;
	}

	public Display(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before the size is read, so width and height cover the whole
		// screen.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		new Thread(this).start();
	}

	/** Shows a screen: attaches it, hides the current one and shows the new one. */
	public synchronized void setScreen(Screen next) {
		// The new screen is attached before the old one hides, and is current by the time its
		// onShow runs.
		next.onAttach(this);
		if (screen != null) {
			screen.onHide();
		}
		screen = next;
		next.onShow();
		repaint();
	}

	/**
	 * Calls the screen's update about every period ms, the first time after delay ms, and
	 * repaints when it returns true; replaces the screen's earlier update registration.
	 */
	public synchronized void scheduleUpdates(Screen target, int delay, int period) {
		// Walking backwards keeps removals from skipping the next element.
		for (int index = jobs.size() - 1; index >= 0; index--) {
			Job job = (Job) jobs.elementAt(index);
			if (job.id == -1 && job.screen == target) {
				jobs.removeElementAt(index);
			}
		}
		add(target, -1, delay, period);
	}

	/**
	 * Calls the screen's onTimer(id) every ms milliseconds until stopTimer(id), and repaints when
	 * it returns true; replaces a running timer of the same id.
	 */
	public synchronized void startTimer(Screen target, int id, int ms) {
		// Ids are shared by all screens: this ends a timer of the same id started by any screen.
		stopTimer(id);
		add(target, id, ms, ms);
	}

	public synchronized void stopTimer(int id) {
		for (int index = jobs.size() - 1; index >= 0; index--) {
			if (((Job) jobs.elementAt(index)).id == id) {
				jobs.removeElementAt(index);
			}
		}
	}

	private void add(Screen target, int id, int delay, int period) {
		Job job = new Job();
		job.screen = target;
		job.id = id;
		job.period = period;
		job.due = System.currentTimeMillis() + delay;
		jobs.addElement(job);
	}

	/** Runs the task on a thread of its own. */
	public void runTask(LoadTask task) {
		new Thread(task).start();
	}

	/** Stops the updates and timers and ends the MIDlet. */
	public void exit() {
		running = false;
		midlet.notifyDestroyed();
	}

	/** Delivers the due updates and timers to the current screen. */
	public void run() {
		while (running) {
			boolean changed = false;
			synchronized (this) {
				long now = System.currentTimeMillis();
				// Callbacks run on this thread under the same lock and may add or stop jobs; the
				// copy keeps that from disturbing the loop.
				Job[] due = new Job[jobs.size()];
				jobs.copyInto(due);
				for (int index = 0; index < due.length; index++) {
					Job job = due[index];
					// A callback may have stopped this job or shown another screen.
					if (now < job.due || !jobs.contains(job)) {
						continue;
					}
					// The next time counts from now, so a late tick is not made up; hidden
					// screens' jobs advance too, so they don't fire in a burst when shown again.
					job.due = now + job.period;
					if (job.screen != screen) {
						continue;
					}
					// tick counts this registration's deliveries from 0; a new scheduleUpdates
					// starts over.
					if (job.id == -1 ? screen.update(job.tick++) : screen.onTimer(job.id)) {
						changed = true;
					}
				}
			}
			if (changed) {
				repaint();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			if (screen != null) {
				// graphics is set only during paint, so drawText and drawLines work only from a
				// screen's paint.
				graphics = g;
				screen.paint(g);
				graphics = null;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int key = keyCode;
		if (keyCode == -6 || keyCode == -7) {
			// The soft keys go back.
			key = -85;
		} else if (keyCode < 0 && (keyCode < -85 || keyCode > -80)) {
			switch (getGameAction(keyCode)) {
			case UP:
				key = -84;
				break;
			case DOWN:
				key = -81;
				break;
			case LEFT:
				key = -83;
				break;
			case RIGHT:
				key = -80;
				break;
			case FIRE:
				key = -82;
				break;
			}
		}
		boolean changed;
		synchronized (this) {
			changed = screen != null && screen.handleKey(key);
		}
		if (changed) {
			repaint();
		}
	}

	/**
	 * Splits text into lines no wider than width: at each '\n', and between words where a line
	 * would grow too wide.
	 */
	public static Vector wrapText(String text, BitmapFont font, int width) {
		Vector lines = new Vector();
		int start = 0;
		// Using <= gives a text ending in '\n' an empty last line, and gives empty text one empty
		// line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			String line = "";
			int wordStart = 0;
			while (wordStart < paragraph.length()) {
				int wordEnd = paragraph.indexOf(' ', wordStart);
				if (wordEnd < 0) {
					wordEnd = paragraph.length();
				}
				String word = paragraph.substring(wordStart, wordEnd);
				String longer = line.length() == 0 ? word : line + " " + word;
				// A word wider than width still gets a line of its own, unsplit.
				if (line.length() > 0 && font.stringWidth(longer) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = longer;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	/** Draws text wrapped to the screen's width less 28, each line centred, from y down. */
	public void drawText(String text, BitmapFont font, int y) {
		// This leaves 14 px of margin on each side: the box is the width less 28 and starts at x
		// 14.
		drawLines(wrapText(text, font, width - 28), font, width - 28, 14, y, false);
	}

	/**
	 * Draws lines one line height apart from y down, in a box of width w starting at x.
	 * @param left true to start each line at x, false to centre it in the box
	 */
	public void drawLines(Vector lines, BitmapFont font, int w, int x, int y, boolean left) {
		for (int index = 0; index < lines.size(); index++) {
			font.drawString(graphics, (String) lines.elementAt(index), left ? x : x + w / 2,
					y + index * font.getLineHeight(), left);
		}
	}
}
