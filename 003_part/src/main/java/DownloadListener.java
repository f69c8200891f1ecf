/*
 * Callbacks for a download: start, finish, and a data step that receives the headers, content
 * type, length and body stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface DownloadListener {

	public void onStart();


	public void onFinish();


	public void onData(java.util.Hashtable headers, String contentType, long contentLength, InputStream inputStream) throws IOException;
}
