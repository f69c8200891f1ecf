import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives fetched content together with its headers; beginDownload starts a download session and
 * endDownload ends it.
 */
interface ContentLoader
{
	public void loadContent(Hashtable headers, String contentType, long length, InputStream in) throws IOException;

	public void endDownload();

	public void beginDownload();
}
