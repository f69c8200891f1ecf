/**
 * Shows progress on start and hides it on success or error, then forwards. With no chained
 * listener, the owner shows errors itself.
 */
final class ChainedCallback implements ResponseListener {

	private final AdScreen owner;
	private final ResponseListener chainedListener;

	public ChainedCallback(AdScreen owner, ResponseListener chainedListener) {
		this.owner = owner;
		this.chainedListener = chainedListener;
	}

	@Override
	public final void onSuccess() {
		owner.hideProgress();
		if (chainedListener != null) {
			chainedListener.onSuccess();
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
