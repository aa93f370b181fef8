/*
 * Runs a background job behind a horizontal ProgressDialog that is shown in onPreExecute and
 * dismissed in onPostExecute. Worker code changes one ProgressState through setMax, addProgress
 * and setMessage, each of which publishes it, and onProgressUpdate then applies it to the dialog
 * on the UI thread. A max of -1 shows the dialog as indeterminate with only the message.
 * doInBackground casts its parameters to a String array and hands them to runInBackground.
 */
package com.privino.migratorlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privino.migrator.R;

abstract class ProgressDialogTask<AParams> extends CancelableAsyncTask<AParams, ProgressState> implements DialogInterface.OnCancelListener {
    protected ProgressDialog progressDialog;
    Context context;
    ProgressState progress;
    ProgressDialogTask(Context context, int messageId) {
        this.context = context;
        progress = new ProgressState();
        // Starts at -1 so the dialog opens indeterminate until setMax gives a real total.
        progress.max = -1;
        progress.current = 0;
        progress.message = this.context.getString(messageId);
        if (progress.message == null)
            progress.message = this.context.getString(R.string.downloading_data);

    }
    @Override
    public void setMax(int max) {
        progress.max = max;
        this.publishProgress(progress);
    }

    protected void dismissDialog(MigResult result) {
        super.onPostExecute(result);
        // Any exception from dismiss is ignored so onPostExecute always finishes.
        try { progressDialog.dismiss(); } catch(Exception ex) {};
    }
    public void setMessage(String message) {
        // A null or empty message keeps the previous text, but the state is still republished.
        if (message != null && message.length() > 0)
            progress.message = message;
        this.publishProgress(progress);
    }

    protected void updateDialog(ProgressState... progress) {
        super.onProgressUpdate(progress);
        try {
            ProgressState state = progress[0];
            // -1 marks an unknown total; for example setMax(200) then addProgress(50) shows 50 of
            // 200, while with max -1 only the message changes.
            if (state.max == -1) {
                if (!progressDialog.isIndeterminate())
                    progressDialog.setIndeterminate(true);
                progressDialog.setMessage(state.message);
            } else {
                if (progressDialog.isIndeterminate())
                    progressDialog.setIndeterminate(false);
                progressDialog.setMessage(state.message);
                progressDialog.setMax(state.max);
                progressDialog.setProgress(state.current);
            }
        } catch(Exception ex) { }
    }
    @Override
    public void addProgress(int total) {
        progress.current += total;
        this.publishProgress(progress);
    }
    protected MigResult runInBackground(String... params) {
        return null;
    }
    @Override
    protected MigResult doInBackground(AParams... params) {
        // The varargs array is cast to String[], so this succeeds only when the task was started
        // with String parameters.
        return runInBackground((String[]) params);
    }
    public void setMessageRes(int resId) {
        setMessage(context.getString(resId));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When a dialog with this listener is cancelled, the abort flag is raised for the worker
        // to check.
        this.abort();
    }
    @Override
    protected void onPostExecute(MigResult result) {
        this.dismissDialog(result);
    }
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage(progress.message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        // The back key cannot dismiss the dialog; it closes only through dismissDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    @Override
    protected void onProgressUpdate(ProgressState... progress) {
        this.updateDialog(progress);
    }
}
