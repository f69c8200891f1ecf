package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Exposes the raw buffer and buffer count currently held in {@link ByteArrayOutputStream}.
 *
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
	public ExposedByteArrayOutputStream(int bufferSize) {
		super(bufferSize);
	}
	
	/**
	 * Returns the live internal array, not a copy; only the first getCount() bytes are written.
	 */
	public final byte[] getBuffer() {
		return buf;
	}
	
	public final int getCount() {
		return count;
	}

}
