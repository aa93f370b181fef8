/*
 * Extends the download task so that once its progress dialog is dismissed, the result is passed to
 * the owning activity's onDownloadResult.
 */
package com.privino.migratorlib;

import java.io.File;

class DownloadResultTask extends DownloadTask {
	private DownloadActivity activity;
	public DownloadResultTask(DownloadActivity activity, File destination) {
		super(activity, destination);
		this.activity = activity;
	}
	
	@Override
	protected final void dismissDialog(MigResult result) {
		super.dismissDialog(result);
		activity.onDownloadResult(result);
	}

	
}
