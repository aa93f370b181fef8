/*
 * Runs account creation off the UI thread. doInBackground opens a CloudSession, sends the email
 * and password, and turns the returned status into the MigResult; onPostExecute then closes the
 * activity on success or shows the error. The session is held in a field only while the request
 * runs, so setAbort can reach it.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.privino.migrator.R;

public class CreateAccountTask extends MigTask<String> {
	private CloudSession mComm;
	private CreateAccountActivity mActivity;

	public CreateAccountTask(Context iContext) {
		super(iContext);
	}

	public CreateAccountTask(Context iContext, CreateAccountActivity iActivity) {
		this(iContext);
		mActivity = iActivity;
	}
	
	@Override
	protected MigResult doInBackground(String... param) { // Email and password
		MigResult result = new MigResult(mContext);
		
		try {
			mProgress.mText = mContext.getString(R.string.creating_account);
			flushProgress();
			mComm = new CloudSession(this);
			AccountXmlHandler resp = mComm.createAccount(param[0], param[1]);
			// Status 2 or 3 leaves the result untouched as a success; 4 is a bad login and any
			// other status is an unknown server error.
			switch (resp.status) {
			case 2:
			case 3:
				break;
			case 4:
				result.setErrorRes(R.string.srverr_bad_login);
				return result;
			default:
				result.setErrorRes(R.string.srverr_unknown);
				return result;
			}
		} catch (Exception e) {
			Log.w("CreateAccountTask", e);
			result.setError(e.getMessage());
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
		// the new account is made: the screen is done; else it stays for another try
		if (result.isSuccess())
			mActivity.finish();
		else if (!result.isSkipped())
			Toast.makeText(mActivity, result.message, Toast.LENGTH_LONG).show();
	}

	/**
	 * @see com.privino.migratorlib.MigTask#setAbort()
	 */
	@Override
	public final void setAbort() {
		super.setAbort();
		// Reads the field once into a local, since doInBackground may set it to null between the
		// check and the abort call.
		CloudSession comm = mComm;
		if (comm != null)
			comm.abort();
	}
}
