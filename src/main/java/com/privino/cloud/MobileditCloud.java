/*
 * Keeps the email and password for its cloud account in fields and in the shared preferences file,
 * loading them when the single instance is built. An account counts as authorized whenever the
 * email is non-empty, so logging out stores empty strings instead of removing the keys. No writer
 * is offered.
 */
package com.privino.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;

public class MobileditCloud extends CloudProvider {
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void onLogout(Context context) {
        // Empty strings make isAuthorized false here and after the next load from preferences.
        saveCredentials(context, "", "");
    }

    public void saveCredentials(Context context, String username, String password) {
        this.email = username;
        this.password = password;
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("email", username);
        editor.putString("password", password);
        editor.apply();
    }
    
	public String email;
    public String password;
    static MobileditCloud instance;

	/**
	 * Lazily creates the single instance; the context is read only on that first call.
	 */
	public static MobileditCloud getInstance(Context context) {
	    if (instance == null) {
	        instance = new MobileditCloud(context);
	    }
	    return instance;
	}
	
	private MobileditCloud(Context context) {
	    super("MOBILedit Cloud", R.drawable.internetstorage);
        SharedPreferences settings = getPreferences(context);
        email = settings.getString("email", null);
        password = settings.getString("password", null);
	}

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAuthorized() {
        // Both null, before anything is saved, and empty, after logout, count as not authorized.
        return (email != null && email.length() > 0);
    }

    @Override
    public String getAuthStatus() {
        return isAuthorized()? email: super.getAuthStatus();
    }

    @Override
    public MobilEditExporter.ExportOutput createWriter(String file) {
        return null;
    }
}
