/*
 * Caches the account email and password from a private SharedPreferences file, reading both on
 * construction and on readPrefs. Each save writes synchronously with commit before it updates the
 * public field.
 */
package com.privino.migratorlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MigratorSettings
{
	Activity mActivity;
	public MigratorSettings(Activity activity)
	{
		mActivity = activity;
		readPrefs();
	}

	private SharedPreferences getPreferences()
	{
		return mActivity.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
	}

	public String mEmail;
	public String mPassword;

	void saveEmail(String email)
	{
		// Null or empty input is ignored, so it never overwrites the stored value;
		// clearEmailPassword is the way to blank it.
		if (email == null || email.length() == 0)
			return;

		SharedPreferences prefs = getPreferences();
		Editor editor = prefs.edit();
		editor.putString("email", email);
		editor.commit();
		mEmail = email;
	}

	void savePassword(String password)
	{
		if (password == null || password.length() == 0)
			return;

		SharedPreferences prefs = getPreferences();
		Editor editor = prefs.edit();
		editor.putString("password", password);
		editor.commit();
		mPassword = password;
	}

	void clearEmailPassword()
	{
		SharedPreferences prefs = getPreferences();
		Editor editor = prefs.edit();
		editor.putString("email", "");
		editor.putString("password", "");
		editor.commit();
		mEmail = "";
		mPassword = "";
	}

	void readPrefs()
	{
		SharedPreferences prefs = getPreferences();
		// Missing keys read as empty strings, never as null.
		mEmail = prefs.getString("email", "");
		mPassword = prefs.getString("password", "");
	}
}
