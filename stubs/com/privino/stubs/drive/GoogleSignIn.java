package com.privino.stubs.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google's sign-in on the phone (Play services, not rebuilt): the account picker, the OAuth token
 * service and the Play services check. The shadows take the place of the Play services calls in a test run
 * (@Config(shadows = {GoogleSignIn.Availability.class, GoogleSignIn.Tokens.class})): Play services count as
 * present, and a token is one the stand-in server of the last pickAccount accepts.
 */
public class GoogleSignIn {
	/** The stand-in server whose tokens the token service hands out. */
	public static DriveServer server;

	/** The user picks the account in the picker the activity opened; false when it opened none. */
	public static boolean pickAccount(Activity activity, String name) {
		ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		if (picker == null || !"com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(picker.intent.getAction()))
			return false;
		Shadows.shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
		Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
		return true;
	}

	/** Play services' availability check: present and up to date. */
	@Implements(GoogleApiAvailability.class)
	public static class Availability {
		@Implementation
		public int isGooglePlayServicesAvailable(Context context) {
			return 0;
		}
	}

	/** Play services' token service (GoogleAuthUtil's base class): a token the stand-in server accepts. */
	@Implements(className = "com.google.android.gms.auth.zzd")
	public static class Tokens {
		@Implementation
		public static String getToken(Context context, String accountName, String scope) {
			return server.issueToken();
		}

		@Implementation
		public static void clearToken(Context context, String token) {
		}
	}
}
