package com.privino.migratorlib;

import com.privino.stubs.cloud.CloudServer;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server and points the app's server_url preference at it. */
class CloudTestSupport {
	static CloudServer startServer(File folder, int slots) throws Exception {
		CloudServer server = new CloudServer(folder, 0, slots);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.privino.migrator", 0).edit().putString("server_url", server.url()).commit();
		ResourcesBase.setContext(RuntimeEnvironment.getApplication());
		// each test has a new application, the app's one process keeps the first
		ResourcesBase.ctx = RuntimeEnvironment.getApplication();
		return server;
	}
}
