/*
 * Deletes one named file on the server in the background. doInBackground opens a
 * ServerCommunicator, and deleteFile sends the request with the email and password and maps the
 * status onto the MigResult. The communicator is closed whatever happens.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.migrator.R;

public class DeleteTask extends MigTaskDialog<String> {
	private String mFileName;
	private ServerCommunicator mComm;
	
	public DeleteTask(Context context, String iFileName) {
		super(context, R.string.subcaption_delete); 
		mFileName = iFileName;
	}

	@Override
	protected MigResult doInBackground(String... param) {
		MigResult result = new MigResult(mContext);
		mComm = new ServerCommunicator(this);
		try {
			if (deleteFile(result, param[0], param[1])) // Email and password
				return result;
		} finally {
			mComm.close();
			mComm = null;
		}
		return result;
	}

	private boolean deleteFile(MigResult oResult, String iEmail, String iPassword) {
		boolean success = true;
		// When the task is already aborting, no request is sent and the result is returned
		// unchanged.
		if (!isAborting()) {
			try {
				ServerXMLResponse resp = mComm.deleteFile(iEmail, iPassword, mFileName);
				switch (resp.mStatus) {
				case 1:
				case 4:
					oResult.setFailed(R.string.srverr_bad_login, 2);
					break;
				case 2:
					oResult.setFailed(R.string.srverr_not_activated);
					break;
				case 3:
					success = false;
					break;
				// Status 5 records an intermediate state along with the server's file list, while
				// status 3 leaves the result as a success.
				case 5:
					oResult.setIntermediate(4);
					oResult.mServerFiles = resp.mFiles;
					break;
				default:
					oResult.setFailed(R.string.srverr_unknown);
				}
			} catch (Exception e) {
				Log.w("DeleteTask", e);
				oResult.setFailed(e.getMessage());
			}
		}
		return success;
	}	
}
