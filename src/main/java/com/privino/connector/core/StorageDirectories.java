/*
 * Maps a storage id to a public external storage directory, using Environment methods looked up by
 * reflection in the static initializer. Known ids are matched case-insensitively to the
 * Environment DIRECTORY_ constants, and any other id is passed on as given. The directory is
 * created if it is missing. Null is returned for a null or empty id, or when the invocation throws
 * one of the two caught reflection exceptions.
 */
package com.privino.connector.core;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageDirectories
{
	public static Method getExternalStoragePublicDirectory;
	public static Method getExternalStorageState;
	
	static
	{
		initMethods();
	}

	static File getStorageDirectory(String id)
	{
		if (id == null || id.length() < 1)
			return null;
		// Unknown ids are passed through unchanged.
		String dir = id;
		{
			// Example: "Camera" lowercases to "camera" and selects DIRECTORY_DCIM, while
			// "Documents" matches nothing and is used as the directory name itself.
			String lowerCase = id.toLowerCase();
			if (lowerCase.equals("alarms"))
				dir = Environment.DIRECTORY_ALARMS;
			else if (lowerCase.equals("camera"))
				dir = Environment.DIRECTORY_DCIM;
			else if (lowerCase.equals("downloads"))
				dir = Environment.DIRECTORY_DOWNLOADS;
			else if (lowerCase.equals("movies"))
				dir = Environment.DIRECTORY_MOVIES;
			else if (lowerCase.equals("music"))
				dir = Environment.DIRECTORY_MUSIC;
			else if (lowerCase.equals("notifications"))
				dir = Environment.DIRECTORY_NOTIFICATIONS;
			else if (lowerCase.equals("pictures"))
				dir = Environment.DIRECTORY_PICTURES;
			else if (lowerCase.equals("podcasts"))
				dir = Environment.DIRECTORY_PODCASTS;
			else if (lowerCase.equals("ringtones"))
				dir = Environment.DIRECTORY_RINGTONES;
		}
		
		File result = null;
		try {
			result = (File) getExternalStoragePublicDirectory.invoke(null, dir);
			// mkdirs does nothing when the directory already exists.
			result.mkdirs();
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		
		return result;
	}
	
	private static void initMethods() {
		try {
			// Both lookups share one try: if the first fails, the second is never attempted and
			// both fields stay null; if only the second fails, the first stays set.
			getExternalStoragePublicDirectory = Environment.class.getMethod("getExternalStoragePublicDirectory", String.class);
			getExternalStorageState = Environment.class.getMethod("getExternalStorageState", int.class);
			
		} catch (NoSuchMethodException e) {	}
	}
}
