/*
 * Runs as a background task that asks AppController to request the stored URL and MIME type,
 * registering itself as listener, then hands each response straight to its owner.
 */
import java.io.InputStream;

final class UrlFetchTask extends BackgroundTask implements ResponseListener 
{
	private final String url;
	
	private final String mimeType;

	public UrlFetchTask(final AppController owner, final String url, final String mimeType) 
	{
		super(owner);
		this.url = url;
		this.mimeType = mimeType;
	}

	protected final void execute() 
	{
		AppController.submitRequest(owner, this, url, this.mimeType);
	}

	@Override
	public final void onResponse(final int sc, final String reason, final String contentType, 	final InputStream fromConn) 
	{
		// The stream is passed on unread, so the owner gets it as delivered.
		owner.onResponse(sc, reason, contentType, fromConn);
	}
}
