package com.privino.migratorlib;

import android.content.Context;

import com.privino.cloud.MobileditCloud;

public class ServerTransferTask extends BaseMigrationTask<String> {

	String user;
	String password;
	
	public ServerTransferTask(Context context) {
		super(context);
		MobileditCloud cloud = MobileditCloud.getInstance(context);
		user = cloud.email;
		password = cloud.password;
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
