package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The screen a task listener reports to: it takes the command added after a task, shows errors
 * and toggles the loading indicator.
 */
interface ActionHost {
	void addCommand(Command command);

	void showError(Exception exception);

	void reportError(Exception exception);

	void showLoading();

	void hideLoading();
}
