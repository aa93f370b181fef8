package com.privino.stubs.dropbox;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Shadows;

/**
 * Stand-in for Dropbox's sign-in page (OAuth in the browser or the Dropbox app, not rebuilt). The SDK's
 * Auth.startOAuth2Authentication opens AuthActivity; here the user "signs in" at once: the stand-in takes that
 * start and leaves the sign-in's answer where AuthActivity leaves it, with a token the stand-in server accepts.
 */
public class DropboxSignIn {
	/** Completes the sign-in the activity started; false when it started none. */
	public static boolean signIn(Activity activity, DropboxServer server) {
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(AuthActivity.class.getName()))
			return false;
		AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, server.issueToken()).putExtra(AuthActivity.EXTRA_UID, "1");
		return true;
	}
}
