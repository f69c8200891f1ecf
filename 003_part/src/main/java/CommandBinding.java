/*
 * Task callback that adds its command to the AppController when a task ends and shows the error
 * when one fails.
 */
import javax.microedition.lcdui.Command;

final class CommandBinding implements TaskListener {
	private final AppController screen;

	private final Command command;

	public CommandBinding( AppController a,	 Command cmd) {
		screen = a;
		command = cmd;
	}

	public final void onEnd() {
		screen.addCommand(command);
	}

	public final void onBegin() {
	}

	public final void onError(Exception err) {
		screen.showError(err);
	}
}
