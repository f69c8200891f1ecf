/**
 * Wraps an optional CacheListener so that the owner's progress indicator shows on start and hides
 * on completion or error, and then forwards each event to it. With no listener chained, errors go
 * to owner.showError instead.
 */
final class ChainedCallback implements CacheListener {

	private final AppController owner;
	private final CacheListener chainedListener;

	public ChainedCallback(AppController owner, CacheListener chainedListener) {
		this.owner = owner;
		this.chainedListener = chainedListener;
	}

	@Override
	public final void onLoadComplete() {
		owner.hideProgress();
		if (chainedListener != null) {
			chainedListener.onLoadComplete();
		}
	}

	@Override
	public final void onError(Exception exception) {
		owner.hideProgress();
		if (chainedListener != null) {
			chainedListener.onError(exception);
		} else {
			owner.showError(exception);
		}
	}

	@Override
	public final void onStart() {
		owner.showProgress();
		if (chainedListener != null) {
			chainedListener.onStart();
		}
	}
}
