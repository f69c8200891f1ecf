/*
 * Adds the given command to the owner once a cache load completes, and passes load errors to
 * owner.handleError; start events are ignored.
 */
import javax.microedition.lcdui.Command;

final class CommandBinder implements CacheListener {

	private final AppController owner;
	private final Command command;

	public CommandBinder(AppController screen, Command command) {
		this.owner = screen;
		this.command = command;
	}

	@Override
	public final void onLoadComplete() {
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
