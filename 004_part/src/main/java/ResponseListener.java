import java.io.InputStream;

/**
 * Receives the status, reason, content type and open body stream of an HTTP response.
 */
interface ResponseListener
{
	/**
	 * in is handed over still open, and reading the body is left to the listener.
	 */
	public void onResponse(int status, String reason, String contentType, InputStream in);
}
