/*
 * Runs a background migration task behind a modal progress dialog, keeping one shared MigProgress
 * that the progress setters change and republish through publishProgress. Each onProgressUpdate
 * redraws the dialog from that object: a max of -1 shows an indeterminate spinner with the
 * caption, and any other max shows a determinate bar. The dialog is created in onPreExecute and
 * dismissed in onPostExecute, and cancelling it calls setAbort.
 */
package com.privino.migratorlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privino.migrator.R;

abstract class MigTaskDialog<AParams> extends MigTaskBase<AParams, MigProgress>
		implements DialogInterface.OnCancelListener
{
	Context mContext;
	ProgressDialog mProgressDialog;
	MigProgress mProgress;

	MigTaskDialog(Context context, int captionId)
	{
		super();
		mContext = context;
		mProgress = new MigProgress();
		// -1 marks the progress as indeterminate, and onProgressUpdate checks for exactly this
		// value.
		mProgress.mMax = -1;
		mProgress.mCur = 0;
		mProgress.mText = mContext.getString(captionId);
		if (mProgress.mText == null)
			mProgress.mText = mContext.getString(R.string.downloading_data);
	}

	@Override
	protected void onProgressUpdate(MigProgress... values)
	{
		super.onProgressUpdate(values);

		try {
			MigProgress progress = values[0];
			// values[0] is always the shared mProgress, so it shows that object's latest state
			// rather than a snapshot.
			if (progress.mMax == -1) {
				if (!mProgressDialog.isIndeterminate())
					mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(progress.mText);
			} else {
				if (mProgressDialog.isIndeterminate())
					mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMessage(progress.mText);
				mProgressDialog.setMax(progress.mMax);
				mProgressDialog.setProgress(progress.mCur);
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onPreExecute()
	{
		// The message is the constructor caption, the bar starts determinate, and the dialog is
		// cancelable with this as its cancel listener, so cancelling it aborts the task.
		mProgressDialog = ProgressDialog.show(mContext, "", mProgress.mText, false, true, this);
		// Touching outside does not cancel, so only an explicit cancel reaches onCancel.
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onPostExecute(MigResult result)
	{
		super.onPostExecute(result);
		try { mProgressDialog.dismiss(); } catch (Exception e) {}
	}

	@Override
	public void setProgressMax(int max)
	{
		mProgress.mMax = max;
		publishProgress(mProgress);
	}

	@Override
	public void clearProgressPos()
	{
		mProgress.mMax = -1;
		mProgress.mCur = 0;
		publishProgress(mProgress);
	}

	@Override
	public void addProgress(int val)
	{
		// Adds a delta to the position: three calls of addProgress(5) starting from 0 give mCur
		// 15, and clearProgressPos resets it to 0.
		mProgress.mCur += val;
		publishProgress(mProgress);
	}

	@Override
	public void setProgressMessage(int msgId)
	{
		String s = mContext.getString(msgId);
		setProgressMessage(s);
	}

	@Override
	public void setProgressMessage(String s)
	{
		// Null or empty text keeps the previous message, but the progress is still republished.
		if (s != null && s.length() > 0)
			mProgress.mText = s;
		publishProgress(mProgress);
	}

	@Override
	public int getProgressPos()
	{
		return mProgress.mCur;
	}

	@Override
	public int getProgressMax()
	{
		return mProgress.mMax;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		setAbort();
	}
}
