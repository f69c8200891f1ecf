import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives fetched content together with its headers, and is told when its screen pauses or
 * resumes.
 */
interface ContentLoader
{
	public void loadContent(Hashtable headers, String contentType, long length, InputStream in) throws IOException;

	public void onResume();

	public void onPause();
}
