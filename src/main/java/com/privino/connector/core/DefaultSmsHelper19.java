package com.privino.connector.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Class for dealing with the possible present of Default Sms app for API 19+
 * This class should not be created directly, use DefaultSmsHelper.getInstance()
 */
@TargetApi(19)
class DefaultSmsHelper19 extends DefaultSmsHelper {

	public String getDefaultSmsPackage(Context context) {
		String defSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
		String self = context.getPackageName();
		if ( self.equals(defSmsPackage) ) {
			defSmsPackage = "";
		}
		
		return defSmsPackage;
	}
	
	/**
	 * When we are not the default SMS app, Android doesn't allow writing to the SMS provider.
	 */
	
	public void startChangeDefault(Activity activity, String packageName, int requestCode) {
		activity.startActivityForResult(buildChangeDefaultIntent(activity, packageName), 
										requestCode);
	}
	
	@Override
	public void launchChangeDefault(Context context, String packageName) {
		Intent intent = buildChangeDefaultIntent(context, packageName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public Intent buildChangeDefaultIntent(Context context, String packageName) {
		String packageToSet = packageName;
		
		if ( (packageToSet == null) || packageToSet.length() == 0 ) {
			packageToSet = context.getPackageName();
		}

		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageToSet);
		
		return intent;
	}
	
	public boolean isDefaultSmsApp(Context context) {
		return "".equals(getDefaultSmsPackage(context));
	}
}
