/*
 * Base for background tasks that drive a progress dialog on their activity and share a cancel
 * flag. Every show or update is posted to the UI thread and is skipped once the activity is
 * finishing. A new dialog always dismisses the previous one first. The class is its own cancel
 * listener, so subclasses react in onCancel and poll isCanceled from the worker thread.
 */
package com.privino.pbapclient;

import android.app.Activity;
import android.app.ProgressDialog;

public abstract class ProgressHandler implements android.content.DialogInterface.OnCancelListener { 

	public ProgressHandler(Activity Activity) {
		  mActivity = Activity;
		  mCanceled = false;
	}
	
	ProgressDialog mProgressDialog;
	Activity 	mActivity;
	/**
	 * Volatile because the UI thread sets it and the worker thread polls it.
	 */
	private volatile boolean mCanceled;
	
	public 	void showProgress(final String title, final String message, final boolean canCancel) {
		if (mActivity.isFinishing())
			return;		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				dismissProgressBody();
				// Only cancelable dialogs register this object as their cancel listener.
				if (canCancel)
					mProgressDialog = ProgressDialog.show(mActivity, title, message, true, true, ProgressHandler.this);
				else
					mProgressDialog = ProgressDialog.show(mActivity, title, message, true, false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(canCancel);
			}
		});
	}

	public 	void setProgressText(final String title, final String message) {
		if (mProgressDialog == null || mActivity.isFinishing())
			return;        
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked again on the UI thread because the dialog may be dismissed after the
				// post.
				if (mProgressDialog == null)
					return;
				mProgressDialog.setTitle(title);
				mProgressDialog.setMessage(message);
			}
		});
	}


	public 	void showProgress(final String message, final int max) {
		if (mActivity.isFinishing())
			return;		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				dismissProgressBody();
				mProgressDialog = new ProgressDialog(mActivity); 
		        mProgressDialog.setMessage(message);
		        // A horizontal bar sized to max; incrementProgress advances it one step per call.
		        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        mProgressDialog.setIndeterminate(false);
		        mProgressDialog.setMax(max);
		        mProgressDialog.setCanceledOnTouchOutside(false);
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(ProgressHandler.this);
		        mProgressDialog.show();
			}
		});
	}

    public boolean isCanceled() {
		return mCanceled;
	}

	public 	void setCanceled() {
		mCanceled = true;
	}
	
	public void incrementProgress() {
		if (mProgressDialog == null || mActivity.isFinishing())
			return;		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.incrementProgressBy(1); 
			}
		});
	}

	/**
	 * Must run on the UI thread; the show methods call it inside their posted runnables.
	 */
	void dismissProgressBody() {
		if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }		
	}
	
	void dismissProgress() {
		if (mProgressDialog == null || mActivity.isFinishing())
			return;		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				dismissProgressBody();
			}
		});
	}
}
