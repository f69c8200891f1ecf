package unnamed;

/**
 * A task listener that wraps a given task listener and toggles the
 * loading indicator.
 */
final class WrappingTaskListener implements TaskListener {

	private final ActionHost owner;

	private final TaskListener next;

	public WrappingTaskListener(ActionHost owner, TaskListener next) {
		this.owner = owner;
		this.next = next;
	}

	@Override
	public void onComplete() {
		// The loading indicator is hidden before the wrapped listener runs, on success and on
		// failure alike.
		owner.hideLoading();
		if (next != null) {
			next.onComplete();
		}
	}

	@Override
	public void onFail(Exception e) {
		owner.hideLoading();
		if (next != null) {
			next.onFail(e);
		} else {
			// With no wrapped listener, errors still reach the owner.
			owner.reportError(e);
		}
	}

	@Override
	public void onBegin() {
		owner.showLoading();
		if (next != null) {
			next.onBegin();
		}
	}
}
