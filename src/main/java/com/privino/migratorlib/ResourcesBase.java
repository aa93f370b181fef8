/*
 * Static helpers for the app version and device details. setContext must run before
 * getManufacturer can use its fallback, because that fallback reads the stored application
 * context.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privino.migrator.R;

import java.lang.reflect.Field;

class ResourcesBase
{
	private static String appVer = null;
	public static String getAppVer()
	{
		return appVer;
	}

	protected static Context ctx = null;
	public static void setContext(Context _ctx)
	{
		// The version is looked up only once. A failure stores an empty string, which keeps this
		// condition true, so a later call tries again.
		if (appVer == null || appVer.length() == 0) {
			try {
				// Keeps the application context, so the static field does not hold on to the
				// activity that was passed in.
				ctx = _ctx.getApplicationContext();
				PackageManager pm = ctx.getPackageManager();
				String pkgName = ctx.getPackageName();
				PackageInfo pi = pm.getPackageInfo(pkgName, 0);
				appVer = pi.versionName;
			} catch (Exception e) {
				appVer = "";
			}
		}
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public final static String getLabel()
	{
		return Build.MODEL;
	}

	public final static String getManufacturer()
	{
		Class<Build> buildClass = Build.class;
		String manufacturer;
		try {
			// Reads Build.MANUFACTURER by reflection, and any failure yields the
			// unknown-manufacturer string resource.
			Field manufacturerField = buildClass.getField("MANUFACTURER");
			manufacturer = (String) manufacturerField.get(null);
		} catch (Exception e) {
			manufacturer = ctx.getString(R.string.unknown_manufacturer);
		}
		return manufacturer;
	}
}
