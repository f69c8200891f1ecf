import javax.microedition.lcdui.Command;

/**
 * A command with a action and detail text. The alternate label is always null.
 */
final class MenuCommand extends Command {

	private final String altLabel = null;
	private final String detail;
	private final String action;

	// key is accepted but not stored
	public MenuCommand(String key, int type, int priority, String action, String detail, String label) {
		super(label, type, priority);
		this.action = action;
		this.detail = detail;
	}

	/**
	 * Passes no detail.
	 */
	public MenuCommand(String action, String label, int type, int priority) {
		this(null, type, priority, action, null, label);
	}

	public final String getAltLabel() {
		return altLabel;
	}

	public final String getDetail() {
		return detail;
	}

	public final String getAction() {
		return action;
	}
}
