package com.privino.migratorlib;

import android.app.Activity;
import android.content.Context;

public class ServerTransferTask extends BaseMigrationTask<String> {

	String user;
	String password;
	
	public ServerTransferTask(Context context) {
		super(context);
		MigratorSettings cloud = new MigratorSettings((Activity) context);
		user = cloud.mEmail;
		password = cloud.mPassword;
	}

	@Override
	protected MigResult runTask(String... params) {
		return transfer(params);
	}

	/**
	 * Always returns null, and errors from the transfer are swallowed.
	 */
	protected MigResult transfer(String... params) {
		CloudSession client = new CloudSession(this);
		try {
			client.transfer(user, password, params[0]);
		} catch (Exception e) {
		}
		return null;
	}
}
