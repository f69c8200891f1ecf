import java.io.IOException;
import java.io.InputStream;

/**
 * Stops reading once length bytes have passed through, whatever the source still holds.
 */
final class LimitedInputStream extends InputStream {
    private final InputStream source;
    private int bytesRead;
    private final int length;

    public LimitedInputStream(InputStream source, long limit) {
        this.source = source;
        // The limit is cut to int, so limits above Integer.MAX_VALUE wrap.
        this.length = (int) limit;
    }

    public final int read() throws IOException {
        if (this.bytesRead >= this.length)
            return -1;
        int result = this.source.read();
        this.bytesRead++;
        return result;
    }

    public final int read(byte[] buffer, int offset, int len) throws IOException {
        if (this.bytesRead >= this.length)
            return -1;
        // Clamps the request to what remains, e.g. 10 read of 16 with len 8 asks for only 6.
        if (this.bytesRead + len >= this.length)
            len = this.length - this.bytesRead;
        int result = this.source.read(buffer, offset, len);
        // An end-of-stream -1 from the source is also added to the count here.
        this.bytesRead += result;
        return result;
    }

    public final long skip(long n) throws IOException {
        if (n + this.bytesRead > this.length)
            n = this.length - this.bytesRead;
        long result = this.source.skip(n);
        this.bytesRead = (int) (this.bytesRead + result);
        return result;
    }

    public final int getBytesRead() {
        return this.bytesRead;
    }
}
