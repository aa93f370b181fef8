/*
 * AsyncTask with a MigResult result and a volatile abort flag, plus abstract hooks so helpers such
 * as ProgressInputStream can report a maximum and increments without knowing the task type.
 */
package com.privino.migratorlib;

import android.os.AsyncTask;

public abstract class CancelableAsyncTask<AParams, AProgress> extends AsyncTask<AParams, AProgress, MigResult> {
    private volatile boolean aborted = false;
    public void abort() {
        aborted = true;
    }
    public abstract void setMax(int max);
    public abstract void addProgress(int progress);
    public boolean isAborted() {
        return aborted;
    }

}
