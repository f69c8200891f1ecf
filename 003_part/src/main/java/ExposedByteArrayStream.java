/*
 * ByteArrayOutputStream that exposes its internal buffer and byte count without copying.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int size) {
        super(size);
    }

    /**
     * Only the first getCount() bytes are data.
     */
    public final byte[] getBuffer() {
        return this.buf;
    }

    public final int getCount() {
        return this.count;
    }
}
