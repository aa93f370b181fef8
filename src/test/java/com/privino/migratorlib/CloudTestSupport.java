package com.privino.migratorlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privino.stubs.cloud.CloudServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server and points the app's server_url preference at it; waits for tasks. */
class CloudTestSupport {
	static CloudServer startServer(File folder, int slots) throws Exception {
		CloudServer server = new CloudServer(folder, 0, slots);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.privino.migrator", 0).edit().putString("server_url", server.url()).commit();
		ResourcesBase.setContext(RuntimeEnvironment.getApplication());
		// each test has a new application, the app's one process keeps the first
		ResourcesBase.ctx = RuntimeEnvironment.getApplication();
		return server;
	}

	/** Runs the main looper until done holds (background tasks post their results to it). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
