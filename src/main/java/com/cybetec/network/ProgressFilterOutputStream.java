/*
 * Wraps an output stream and, after each write passes through, reports to an optional listener the
 * whole-number percentage of an expected total written so far.
 */
package com.cybetec.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressFilterOutputStream extends FilterOutputStream {

    private long totalBytes;
    private ProgressListener mProgressListener;

    private long transferred = 0;

    public ProgressFilterOutputStream(OutputStream out, long total) {
        super(out);
        totalBytes = total;
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    public interface ProgressListener {
        void progress(int p);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transferred += len;

        if (mProgressListener != null) {
            mProgressListener.progress(getCurrentProgress());
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        transferred++;

        if (mProgressListener != null) {
            mProgressListener.progress(getCurrentProgress());
        }
    }

    private int getCurrentProgress() {
        // Truncates toward zero; for example 150 of 400 bytes gives 0.375 * 100 = 37.
        return (int) (((float) transferred / totalBytes) * 100);
    }
}
