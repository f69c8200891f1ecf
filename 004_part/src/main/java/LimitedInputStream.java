/*
 * Lets a caller read at most length bytes from source, counting consumed bytes in position so
 * reads past the limit return -1 without touching the source. Bulk reads and skips are trimmed to
 * the bytes left: with length 100 and position 90, a request for 20 reads at most 10. The limit is
 * the long length cast to int.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a fixed number of bytes from an underlying stream.
 */
final class LimitedInputStream extends InputStream
{
    private final InputStream source;
    private final int length;
    private int position;

    public LimitedInputStream(InputStream in, long len)
    {
        this.source = in;
        this.length = (int)len;
    }

    public final int read() throws IOException
    {
        int b;

        if (this.position >= this.length)
        {
            return -1;
        }

        b = this.source.read();
        // End of stream from the source is not counted.
        if (b != -1)
        {
            this.position++;
        }

        return b;
    }

    public final int read(byte[] buffer, int offset, int len) throws IOException
    {
        int readLen;

        if (this.position >= this.length)
        {
            return -1;
        }

        if (this.position + len >= length)
        {
            len = length - this.position;
        }

        readLen = this.source.read(buffer, offset, len);
        // A -1 from the source at end of stream counts no byte.
        if (readLen > 0)
        {
            this.position += readLen;
        }

        return readLen;
    }

    public final long skip(long n) throws IOException
    {
        long newN;

        if (n + this.position > this.length)
        {
            n = this.length - this.position;
        }

        newN = this.source.skip(n);
        this.position += newN;

        return newN;
    }

    public final int getBytesRead()
    {
        return this.position;
    }
}
