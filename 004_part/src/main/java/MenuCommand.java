import javax.microedition.lcdui.Command;

/**
 * A command with a hint and detail text. The alternate label is always null.
 */
final class MenuCommand extends Command {

	private final String altLabel = null;
	private final String detail;
	private final String hint;

	// key is accepted but not stored
	public MenuCommand(String key, int type, int priority, String hint, String detail, String label) {
		super(label, type, priority);
		this.hint = hint;
		this.detail = detail;
	}

	/**
	 * Passes no detail.
	 */
	public MenuCommand(String hint, String label, int type, int priority) {
		this(null, type, priority, hint, null, label);
	}

	public final String getAltLabel() {
		return altLabel;
	}

	public final String getDetail() {
		return detail;
	}

	public final String getAction() {
		return hint;
	}
}
