/*
 * Download task that, after the base class's onPostExecute runs, hands the result to the
 * DownloadActivity it was created with.
 */
package com.privino.migratorlib;

import java.io.File;

class DownloadTaskNew extends DownloadTaskBase {
	private DownloadActivity mDownloadActivity;

	public DownloadTaskNew(DownloadActivity act, File iFile) {
		super(act, iFile);
		mDownloadActivity = act;
	}

	@Override
	protected final void onPostExecute(final MigResult result) {
		super.onPostExecute(result);
		mDownloadActivity.onDownloadComplete(result);
	}	
}
