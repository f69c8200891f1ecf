package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A task listener that adds a command to its owner once the task completes.
 */
final class CommandTask implements TaskListener {

	/** The owner to update. */
	private final ActionHost owner;

	/** The command added upon completion. */
	private final Command command;

	/**
	 * Creates a new listener that adds the command once the task completes.
	 * @param owner the owner to update
	 * @param command the command added upon completion
	 */
	public CommandTask(ActionHost owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	/**
	 * Adds the command to the owner.
	 */
	public void onComplete() {
		// The command appears only after success; on failure the owner shows the error instead.
		owner.addCommand(command);
	}

	public void onBegin() {

	}

	/**
	 * Shows an error prompt when this task fails to complete.
	 * @param exception the exception that caused the failure
	 */
	public void onFail(Exception exception) {
		owner.showError(exception);
	}
}
