/*
 * Logs in to the cloud with an email and password in the background, fetches the file list and
 * maps the returned AccountXmlHandler status onto a MigResult. abort forwards to the CloudSession
 * held in serverClient, which is set only while checkAccount runs. The progress and message
 * callbacks do nothing, and dismissDialog also closes the progress dialog.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.migrator.R;

class VerifyAccountTask extends ProgressDialogTask<String> {
	private CloudSession serverClient;

	protected VerifyAccountTask(Context context) {
		super(context, R.string.verifying_account);
	}
	
	protected MigResult verify(String... args) {
		MigResult result = new MigResult(context);
		// args[0] is the email and args[1] the password.
		if (checkAccount(result, args[0], args[1])) {
			
		}
		
		return result;
	}

	@Override
	public void abort() {
		super.abort();
		// A local copy is taken because checkAccount nulls serverClient in its finally block.
		CloudSession client = serverClient;
		if (client != null)
			client.abort();
	}
	
	@Override
	public void setMax(int max) {
	}

	@Override
	protected void dismissDialog(MigResult result) {
		super.dismissDialog(result);
		try {
			// Errors from dismissing the dialog are ignored.
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void setMessage(String message) {
	}

	
	protected final boolean checkAccount(MigResult result, String email, String password) {
		boolean ok = true;
		try {
			serverClient = new CloudSession(this);
			AccountXmlHandler handler = serverClient.listFiles(email, password);
			// status values as set by AccountXmlHandler
			switch (handler.status) {
			case 1:
			case 4:
				result.setErrorRes(R.string.srverr_bad_login);
				// Each early return yields true, and the finally block still closes the session.
				return ok;
			case 2:
				result.setErrorRes(R.string.srverr_not_activated);
				return ok;
			case 3:
				// Files are attached before the abort check, so a skipped result can still carry
				// them.
				result.files = handler.files;
				if (isAborted()) {
					result.markSkipped();
					return ok;
				}
				break;
			default:
				result.setErrorRes(R.string.srverr_unknown);
				return ok;
			}
		} catch (Exception e) {
			Log.e("CheckTask", "error", e);
			result.setError(e.getMessage());
		} finally {
			if (serverClient != null)
				serverClient.close();
			serverClient = null;
		}
		
		// Reached after status 3 or an exception; an abort marks the result skipped and keeps
		// true, otherwise false is returned.
		if (isAborted()) {
			result.markSkipped();
		} else {
			ok = false;
		}

		return ok;	
	}

	public void setProgress(int progress) {
	}

	public void incrementProgress(int increment) {
	}

	@Override
	protected MigResult runInBackground(String... params) {
		return verify(params);
	}
	
}
