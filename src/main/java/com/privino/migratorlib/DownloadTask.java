/*
 * Downloads one file from the user's cloud account into a local destination file while a progress
 * dialog is shown. The credentials are read from the MobileditCloud instance when the task is
 * built, and runInBackground hands the first parameter, a file id or null, to verifyAndDownload.
 * That method lists the account's files, picks the file, downloads it and records the outcome in a
 * MigResult. The live CloudSession is kept in a field so that abort() can interrupt it.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.cloud.MobileditCloud;
import com.privino.migrator.R;

import java.io.File;

// downloads a file of the cloud account into a local file
class DownloadTask extends ProgressDialogTask<String> {
	private File destination;
	/**
	 * Non-null only while verifyAndDownload is running; the finally block clears it, so a later
	 * abort() has no session to abort.
	 */
	private CloudSession cloudSession;
	private String login;
	private String password;

	/**
	 * The login and password are copied here, so a change to the cloud account after construction
	 * is not seen by this task.
	 */
	public DownloadTask(Context context, File destination) {
		super(context, R.string.subcaption_download);
		this.destination = destination;
		
		MobileditCloud cloud = MobileditCloud.getInstance(context);
		login = cloud.email;
		password = cloud.password;

	}
	
	/**
	 * runs in worker thread
	 */
	protected final MigResult runDownload(String ... args) {
		MigResult result = new MigResult(context);
		// args[0] may be null; verifyAndDownload can then choose the file only if the account
		// holds exactly one.
		verifyAndDownload(result, login, password, args[0]);
		return result;
	}
	
	@Override
	public final void abort() {
		super.abort();
		// Copied to a local because the worker thread can set the field to null between the check
		// and the call.
		CloudSession session = cloudSession;
		if (session != null)
			session.abort();
	}


	/**
	 * Returns true after each outcome handled inside the switch and when the task was aborted. An
	 * exception records its message and still returns false unless the task was aborted.
	 */
	protected final boolean verifyAndDownload(MigResult result, String name, String pass, String filename) {
		try {
			setMessageRes(R.string.verifying_account);
			cloudSession = new CloudSession(this);
			AccountXmlHandler login = cloudSession.listFiles(name, pass);
			// Only status 3 goes on to the download; 1 and 4 share one error, 2 has its own, and
			// any other value is treated as unknown.
			switch (login.status) {
			case 1:
			case 4:
				result.setErrorRes(R.string.srverr_bad_login);
				return true;

			case 2:
				result.setErrorRes(R.string.srverr_not_activated);
				return true;

			case 3:
				result.files = login.files;
				// For example, with files [a, b] and no filename the result is failed with code 3,
				// and with [a] the id of a is used whatever filename was passed.
				if (login.files.size() < 1) {
					result.setErrorRes(R.string.srverr_no_files);
					return true;
				}
				else if (login.files.size() > 1 && filename == null) {
					result.setFailed(3);
					return true;
				}
					
				if (login.files.size() == 1) {	
					filename = login.files.get(0).id;
				}

				if (isAborted()) {
					result.markSkipped();
					return true;
				}
				
				setMessageRes(R.string.downloading_data);
				result.detail = filename;

				// The download counts as successful only when it also returns status 3.
				switch (cloudSession.download(name, pass, filename, destination).status) {
				case 3:
					break;

				default:
					result.setErrorRes(R.string.srverr_unknown);
					return true;
				}
				break;

			default:
				result.setErrorRes(R.string.srverr_unknown);
				return true;
			}
		} catch (Exception e) {
			Log.e("DownloadTask",
					"error", e);
			result.setError(e.getMessage());
		} finally {
			// Always runs, so the session is closed even after an early return or an exception.
			if (cloudSession != null)
				cloudSession.close();
			cloudSession = null;
		}
		if (isAborted()) {
			result.markSkipped();
			return true;
		}
		return false;
	}

	@Override
	protected MigResult runInBackground(String... params) {
		return this.runDownload(params);
	}
	
}
