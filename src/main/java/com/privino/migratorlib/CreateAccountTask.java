package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.migrator.R;

public class CreateAccountTask extends MigTask<String> {
	private ServerCommunicator mComm;

	public CreateAccountTask(Context iContext) {
		super(iContext);
	}
	
	@Override
	protected MigResult doInBackground(String... param) { // Email and password
		MigResult result = new MigResult(mContext);
		
		try {
			mProgress.mText = mContext.getString(R.string.creating_account);
			flushProgress();
			mComm = new ServerCommunicator(this);
			ServerXMLResponse resp = mComm.createAccount(param[0], param[1]);
			// Statuses 2 and 3 count as success; 4 is a bad login and any other code is an unknown
			// server error.
			switch (resp.mStatus) {
			case 2:
			case 3:
				break;
			case 4:
				result.setFailed(R.string.srverr_bad_login, 2);
				return result;
			default:
				result.setFailed(R.string.srverr_unknown);
				return result;
			}
		} catch (Exception e) {
			Log.w("CreateAccountTask", e);
			result.setFailed(e.getMessage());
			flushProgress();
			return result;
		} finally {
			if (mComm != null)
				mComm.close();
			mComm = null;
		}
		flushProgress();
		return result;
	}
	
	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(MigResult result) {
		super.onPostExecute(result);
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
