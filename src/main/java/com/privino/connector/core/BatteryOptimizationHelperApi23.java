/*
 * When the app is not yet exempt from battery optimizations, shows a yes/no dialog that back or an
 * outside touch cannot dismiss. Yes opens the system screen that asks to exempt this package.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.privino.connector.ConnectorActivity;
import com.privino.migrator.R;

@TargetApi(android.os.Build.VERSION_CODES.M)
class BatteryOptimizationHelperApi23 extends BatteryOptimizationHelper
{
	
	@Override
	public void requestUnrestricted(final ConnectorActivity activity)
	{
		String packageName = activity.getPackageName();
		PowerManager pm = (PowerManager) activity.getSystemService(
				Context.POWER_SERVICE);
		if (!pm.isIgnoringBatteryOptimizations(packageName)){
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			// The package: URI tells the settings screen which app to exempt.
			intent.setData(Uri.parse("package:" + packageName));
			new AlertDialog.Builder(activity)
				.setMessage(R.string.con_open_pmexceptionrequest)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							activity.startActivity(intent);
							// Finishing runs only after the screen has started; if no activity
							// handles the intent, the exception is swallowed and the activity
							// stays open.
							activity.finish();
						}
						catch (ActivityNotFoundException e)
						{
						}
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
				{
					// No only closes the dialog; the prompt appears again on the next call while
					// the app is still not exempt.
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.create()
				.show();
		}
	}
	
}
