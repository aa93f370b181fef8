/*
 * Runs a cloud transfer in the background with the stored cloud credentials and the first task
 * parameter. Any exception thrown by the transfer becomes an error result rather than escaping the
 * task.
 */
package com.privino.migratorlib;

import android.content.Context;

import com.privino.cloud.MobileditCloud;

public class ServerTransferTask extends BaseMigrationTask<String> {

	String user;
	String password;
	
	public ServerTransferTask(Context context) {
		super(context);
		// Credentials are read once, so later changes to the cloud login do not reach this task.
		MobileditCloud cloud = MobileditCloud.getInstance(context);
		user = cloud.email;
		password = cloud.password;
	}

	@Override
	protected MigResult runTask(String... params) {
		return transfer(params);
	}

	/**
	 * Returns the result, with the error when the transfer failed.
	 */
	protected MigResult transfer(String... params) {
		MigResult result = new MigResult(context);
		CloudSession client = new CloudSession(this);
		try {
			// An empty params array throws inside the try and also ends as an error result.
			client.transfer(user, password, params[0]);
		} catch (Exception e) {
			result.setError(e.getMessage());
		}
		return result;
	}
}
