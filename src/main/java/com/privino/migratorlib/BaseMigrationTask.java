/*
 * Base for migration tasks that run runTask on the AsyncTask background thread and report progress
 * through one shared ProgressState. setMax, addProgress and setMessageRes each change that state
 * and publish the same object, so every update carries the running totals and the latest message.
 * abort raises the cancelled flag, which isAborted reports, and finishTask marks the result
 * skipped when the task was aborted.
 */
package com.privino.migratorlib;

import android.content.Context;

import com.privino.migrator.R;

public abstract class BaseMigrationTask<AParams> extends CancelableAsyncTask<AParams, ProgressState> {

    protected Context context;
    /**
     * isAborted reads this flag in place of the base class's aborted flag, so only abort here sets
     * it.
     */
    protected volatile boolean cancelled;
    public ProgressState progress = new ProgressState();

    public BaseMigrationTask(Context context) {
        this.context = context;
    }
    protected MigResult runTask(AParams... params) {
        return null;
    }

    @Override
    public void abort() {
        cancelled = true;
        setMax(-1);
        setMessageRes(R.string.aborting);
        progress.max = -1;
        this.updateProgress();
    }
    @Override
    public void setMax(int max) {
        this.progress.max = max;
        this.publishState();
    }

    protected final void updateProgress(ProgressState... progress) {
        super.onProgressUpdate(progress);
    }

    public final void publishState() {
        this.publishProgress(progress);
    }
    @Override
    public void addProgress(int progress) {
        this.progress.current += progress;
        this.publishState();
    }
    protected void finishTask(MigResult result) {
        if (this.isAborted())
            result.markSkipped();
    }

    public void setMessageRes(int resId) {
        progress.message = context.getString(resId);
        this.publishState();
    }
    @Override
    public boolean isAborted() {
        return cancelled;
    }
    @Override
    protected MigResult doInBackground(AParams... params) {
        return this.runTask(params);
    }
    @Override
    protected void onPostExecute(MigResult result) {
        this.finishTask(result);
    }
    @Override
    protected void onProgressUpdate(ProgressState... progress) {
        this.updateProgress(progress);
    }
}
