/*
 * Counts the bytes read through the wrapped stream and throws an IOException as soon as the
 * running total passes MAX_SIZE. End of stream (-1) and zero-length reads add nothing to the
 * total.
 */
package com.torrotro.xlrelease.repository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An upload stream that fails once more than the largest attachment size has been read from it.
 */
public class AttachmentSizeLimiter extends FilterInputStream {
    /**
     * 104,857,600 bytes: reading exactly this many is allowed, and the next byte fails.
     */
    static final long MAX_SIZE = 100L * 1024 * 1024;

    private long count;

    public AttachmentSizeLimiter(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    private void count(long n) throws IOException {
        count += n;
        if (count > MAX_SIZE) {
            // The message gives the limit in whole megabytes, so it reads 100.
            throw new IOException("The attachment is larger than the maximum size of " + MAX_SIZE / (1024 * 1024) + " MB");
        }
    }
}
