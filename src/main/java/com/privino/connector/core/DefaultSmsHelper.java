package com.privino.connector.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for dealing with the possible present of Default Sms app.
 * This base implementation is stub for SDK versions before API 19.
 */
public class DefaultSmsHelper {

	private static DefaultSmsHelper instance = null;
	
	public static DefaultSmsHelper getInstance() {
		if (instance == null && AndroidCompat.getSdkVersion() >= 19 ) {
			try {
				Class.forName( "com.privino.connector.core.DefaultSmsHelper19" );
				instance = new DefaultSmsHelper19();
			}
			catch (Exception e) { }
		}
		
		if (instance == null) {
			instance = new DefaultSmsHelper();
		}
		
		return instance;
	}
	
	public String getDefaultSmsPackage(Context context) {
		return "";
	}
	
	public void startChangeDefault(Activity activity, String packageName, int requestCode) {
		return;
	}
	
	public void launchChangeDefault(Context context, String packageName) {
		return;
	}
	
	public Intent buildChangeDefaultIntent(Context context, String packageName) {
		return null;
	}
	
	public boolean isDefaultSmsApp(Context context) {
		return true;
	}
}
