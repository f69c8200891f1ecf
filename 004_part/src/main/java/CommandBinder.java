import javax.microedition.lcdui.Command;

/**
 * Adds the command to the screen once the request succeeds and passes errors to the screen.
 */
final class CommandBinder implements ResponseListener {

	private final AdScreen owner;
	private final Command command;

	public CommandBinder(AdScreen screen, Command command) {
		this.owner = screen;
		this.command = command;
	}

	@Override
	public final void onSuccess() {
		owner.addCommand(command);
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onError(Exception e) {
		owner.handleError(e);
	}
}
