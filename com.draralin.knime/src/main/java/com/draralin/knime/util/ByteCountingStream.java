package com.draralin.knime.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts every byte passed through read or skip. Mark and reset are refused, because rewinding
 * would let the same bytes be counted twice.
 */
public class ByteCountingStream extends InputStream {

    private final InputStream m_in;
    private long m_byteCount;

    @Override
    public int available() throws IOException {
        // Only available accepts a null inner stream. The other methods call m_in directly.
        if (m_in != null)
            return m_in.available();
        return 0;
    }

    /**
     * Constructs a byte counting InputStream decorator around an inner InputStream,
     * */
    public ByteCountingStream(InputStream in) {
        m_in = in;
        m_byteCount = 0;
    }

    @Override
    public int read() throws IOException {
        int r = m_in.read();
        // -1 marks end of stream and is not counted.
        if (r >= 0)
            m_byteCount++;
        return r;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int r = m_in.read(b);
        // -1 at end of stream and 0-byte reads add nothing.
        if (r > 0)
            m_byteCount += r;
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = m_in.read(b, off, len);
        if (r > 0)
            m_byteCount += r;
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        long r = m_in.skip(n);
        // Skipped bytes count as read. The inner skip returns how many bytes it actually skipped.
        m_byteCount += r;
        return r;
    }


    /**
     * Returns the current number of bytes read from the underlying stream to this instance.
     * */

    public long bytesRead() {
        return m_byteCount;
    }

    /**
     * @return false (no mark/reset support)
     *
     * */
    @Override
    public boolean markSupported() {
        return false;
    }


    /**
     * @throws IOException (no mark/reset support)
     */
    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Mark/Reset not supported");
    }

    /**
     * @throws IllegalStateException (no mark/reset support)
     */
    @Override
    public synchronized void mark(int readlimit) {
        throw new IllegalStateException("Mark/Reset not supported");
    }

    @Override
    public void close() throws IOException {
        m_in.close();
    }
}
