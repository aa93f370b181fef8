/*
 * Restore task that passes its result to the DownloadActivity that started it, after the base
 * class dismisses the progress dialog.
 */
package com.privino.migratorlib;

import java.io.File;

class SaveTaskNew extends SaveTaskBase
{
	private DownloadActivity mDownloadActivity;
	
	public File mFile;
	public SaveTaskNew(DownloadActivity downloadActivity, File iFile, SaveParams saveParams)
	{
		super(downloadActivity, iFile, saveParams);
		mDownloadActivity = downloadActivity;
	}

	@Override
	protected final void onPostExecute(MigResult result)
	{
		// Super runs first, so the dialog is already gone when onSaveComplete reacts.
		super.onPostExecute(result);
		mDownloadActivity.onSaveComplete(result);
	}
}
