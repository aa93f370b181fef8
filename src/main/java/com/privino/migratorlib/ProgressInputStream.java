/*
 * Wraps an InputStream and forwards each read to it, passing the count of bytes returned to the
 * task's addProgress, so a download or copy drives the task's progress as it is consumed.
 */
package com.privino.migratorlib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reports every consumed byte to the task. End of stream (-1) and empty reads add nothing.
 */
public class ProgressInputStream extends InputStream {
    private CancelableAsyncTask<?, ?> progress;
    private InputStream source;
    public ProgressInputStream(InputStream source, CancelableAsyncTask<?, ?> progress) {
        this.source = source;
        this.progress = progress;
    }
    @Override
    public int read() throws IOException {
        int res = source.read();
        if (res >= 0)
            progress.addProgress(1);
        return res;
    }
    @Override
    public int read(byte[] buffer) throws IOException {
        // Forwards to the source's own bulk read, so the bytes are counted here once per call.
        int res = source.read(buffer);
        if (res > 0)
            progress.addProgress(res);
        return res;
    }
    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int res = source.read(buffer, offset, byteCount);
        if (res > 0)
            progress.addProgress(res);
        return res;
    }
    @Override
    public void close() throws IOException {
        source.close();
    }
}
