/*
 * Implements MigTaskBase's progress methods by changing one shared MigProgress object and
 * publishing it after each change, so every setter triggers a progress update. The abort state is
 * kept in its own flag, and onPostExecute marks the result skipped when an abort was requested.
 */
package com.privino.migratorlib;

import android.content.Context;

import com.privino.migrator.R;

public abstract class MigTask<AParams> extends MigTaskBase<AParams, MigProgress> {
	protected Context mContext;
	public MigProgress mProgress = new MigProgress();

	protected boolean mIsAborting;

	@Override
	protected MigResult doInBackground(AParams... params) {
		return null;
	}

	public MigTask(final Context context) {
		mContext = context;
	}

	@Override
	protected final void onProgressUpdate(MigProgress... values) {		
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(final MigResult result) {
		if (isAborting()) {
			result.markSkipped();
		}
	}
		
	public final void flushProgress() {
		// The same MigProgress instance is published every time, so receivers see any later
		// changes made to it.
		publishProgress(mProgress);		
	}
	
	@Override
	public void setAbort() {
		// Sets the maximum to -1 and shows the aborting message, each of which publishes progress.
		mIsAborting = true;

		setProgressMax(-1);
		setProgressMessage(R.string.aborting);

		mProgress.mMax = -1;
		onProgressUpdate();
	}

	@Override
	public boolean isAborting()  {
		return mIsAborting;
	}
	
	@Override
	public void setProgressMax(int max) {
		mProgress.mMax = max;
		flushProgress();
	}

	@Override
	public void clearProgressPos() {
		mProgress.mCur = 0;
		flushProgress();	}

	@Override
	public int getProgressPos() {
		return mProgress.mCur;
	}

	@Override
	public void addProgress(int val) {
		mProgress.mCur += val;
		flushProgress();
	}

	@Override
	public int getProgressMax() {
		return mProgress.mMax;
	}

	@Override
	public void setProgressMessage(int resId) {
		mProgress.mText = mContext.getString(resId);
		flushProgress();		
	}

	@Override
	public void setProgressMessage(String text) {
		mProgress.mText = text;
		flushProgress();
	}
}
