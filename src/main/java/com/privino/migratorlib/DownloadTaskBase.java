/*
 * Downloads a server file into mFile. downloadFile verifies the login, picks which file to fetch
 * from the returned list, then downloads it, recording each outcome in the MigResult. The
 * communicator lives in a field only during the call, so setAbort can cancel it.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.migrator.R;

import java.io.File;

class DownloadTaskBase extends MigTaskDialog<String> {
	private File mFile;
	private ServerCommunicator mComm;
	
	public DownloadTaskBase(Context context, File iFile) {
		super(context, R.string.subcaption_download); 
		mFile = iFile;
	}

	@Override
	protected final MigResult doInBackground(String... param) {
		MigResult result = new MigResult(mContext);
		if (downloadFile(result, param[0], param[1], param[2])) // Email, password and file name
			return result;
		return result;
	}

	protected final boolean downloadFile(MigResult oResult, String iEmail, String iPassword, String iFileName) {
		boolean success = true;
		try {
			setProgressMessage(R.string.verifying_account);
			mComm = new ServerCommunicator(this);
			ServerXMLResponse resp = mComm.checkLogin(iEmail, iPassword);
			switch (resp.mStatus) {
			case 2:
				oResult.setFailed(R.string.srverr_not_activated);
				return true;
			case 1:
			case 4:
				oResult.setFailed(R.string.srverr_bad_login);
				return true;
			case 3:
				oResult.mServerFiles = resp.mFiles;
				// With no files the task fails; with several and no name given, it stops in
				// intermediate state 3 with the list stored; with exactly one, that file is used
				// even if another name was passed.
				if (resp.mFiles.size() < 1) {
					oResult.setFailed(R.string.srverr_no_files);
					return true;
				}
				if (resp.mFiles.size() > 1 && iFileName == null) {
					oResult.setIntermediate(3);
					return true;
				}
				if (resp.mFiles.size() == 1) // Just one file is in the list. Use it.
					iFileName = resp.mFiles.get(0).mName;
				if (isAborting()) {
					oResult.setAborted();
					return true;
				}
				setProgressMessage(R.string.downloading_data);
				oResult.mServerFileName = iFileName;
				switch (mComm.downloadFile(iEmail, iPassword, iFileName, mFile).mStatus) { // Everything is verified. Finally all info collected. Download now
				// A download status of 3 is the one success; that path and a caught exception are
				// the only ways the method returns false.
				case 3:
					success = false;
					break;
				default:
					oResult.setFailed(R.string.srverr_unknown);
					return true;
				}
				break;
			default:
				oResult.setFailed(R.string.srverr_unknown);
				return true;
			}
		} catch (Exception e) {
			Log.w("DownloadTask", e);
			oResult.setFailed(e.getMessage());
			success = false;
		} finally {
			mComm.close();
			mComm = null;
		}
		// An abort seen after the request overrides any earlier outcome, so the result is marked
		// aborted and true is returned.
		if (isAborting()) {
			oResult.setAborted();
			success = true;
		}
		return success;
	}	

	/**
	 * @see com.privino.migratorlib.MigTask#setAbort()
	 */
	@Override
	public final void setAbort() {
		super.setAbort();
		ServerCommunicator comm = mComm;
		if (comm != null)
			comm.setAbort();
	}	
}
