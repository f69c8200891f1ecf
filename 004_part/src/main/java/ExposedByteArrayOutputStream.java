/*
 * Exposes ByteArrayOutputStream's internal buffer and count, avoiding toByteArray's copy; only the
 * first getCount bytes hold data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream
{
	public ExposedByteArrayOutputStream(int size)
	{
		super(size);
	}

	public final byte[] getBuffer()
	{
		return buf;
	}

	public final int getCount()
	{
		return count;
	}
}
