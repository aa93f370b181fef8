/*
 * Base for tasks that drive one ProgressDialog on their activity from any thread. Each show,
 * update, increment and hide call posts its work with runOnUiThread and is skipped once the
 * activity is finishing. Showing a dialog first dismisses the current one, so the progressDialog
 * field refers to at most one dialog. Cancelling a cancellable dialog runs the subclass's
 * onCancel, and the worker learns of the cancel by polling isCancelled.
 */
package com.privino.pbapclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public abstract class ProgressDialogController implements DialogInterface.OnCancelListener
{
	Activity activity;
	ProgressDialog progressDialog;

	/**
	 * volatile so that a value written by cancel on one thread is seen by isCancelled on another.
	 */
	private volatile boolean cancelled;
	
	public ProgressDialogController(Activity activity)
	{
		this.activity = activity;
		cancelled = false;
	}
	
	public void showProgress(final String message, final int max)
	{
		if(!activity.isFinishing()){
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissDialog();
		        
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(message);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(false);
					progressDialog.setMax(max);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(ProgressDialogController.this);
					progressDialog.show();
				}
			});
		}
	}

	public void updateMessage(final String title, final String message)
	{
		if ((progressDialog != null) && (!activity.isFinishing())) {
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Checked again here because a dismiss posted earlier may have cleared the
					// field before this runnable runs.
					if (progressDialog == null)
						return;
					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
				}
			});
		}
	}

	public void showSpinner(final String title, final String message, final boolean allowCancel)
	{
		if(!activity.isFinishing()){
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissDialog();
			        
					// Only the cancellable spinner gets this object as its cancel listener; the
					// other one ignores the back key.
					if( allowCancel )
						progressDialog = ProgressDialog.show(activity, title, message, true, true, ProgressDialogController.this);
					else
						progressDialog = ProgressDialog.show(activity, title, message, true, false);

					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(allowCancel);
				}
			});
		}
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void incrementProgress()
	{
		if ((progressDialog != null) && (!activity.isFinishing())) {
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (progressDialog != null)
						progressDialog.incrementProgressBy(1);
				}
			});
		}
	}

	/**
	 * Touches the dialog directly, so it must run on the UI thread; hideDialog is the posting
	 * wrapper for other threads.
	 */
	void dismissDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	void hideDialog()
	{
		if ((progressDialog != null) && (!activity.isFinishing())) {
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					dismissDialog();
				}
			});
		}
	}
}
