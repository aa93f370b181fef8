/*
 * Storage helpers that resolve the public media directories through a reflective Environment
 * lookup, done once at class load, and that pick a cache directory by external storage state.
 */
package com.privino.connector.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Storage2 {

	public static Method mMgetExternalStoragePublicDirectory;
	public static Method mMgetExternalStorageState;

	static {
		initCompatibility();
	}

	/**
	 * The lookups run in order, so if the second method is not found the first field stays set; a
	 * missing method leaves its own field null.
	 */
	private static void initCompatibility() {
		try {
			mMgetExternalStoragePublicDirectory = Environment.class.getMethod("getExternalStoragePublicDirectory",
				String.class);

			mMgetExternalStorageState = Environment.class.getMethod("getExternalStorageState",
				int.class);

		} catch (NoSuchMethodException e) {
		}
	}

	static File getExternalStoragePublicDirectory(String param) {
		if (param == null || param.length() < 1)
			return null;
		Object value = null;
		// Names match case-insensitively, so "Camera" becomes DIRECTORY_DCIM; an unrecognized name
		// is passed on unchanged as the directory type.
		String lparam = param.toLowerCase();
		if (lparam.equals("alarms")) {
			param = Environment.DIRECTORY_ALARMS;
		}
		else if (lparam.equals("camera")) {
			param = Environment.DIRECTORY_DCIM;
		}
		else if (lparam.equals("downloads")) {
			param = Environment.DIRECTORY_DOWNLOADS;
		}
		else if (lparam.equals("movies")) {
			param = Environment.DIRECTORY_MOVIES;
		}
		else if (lparam.equals("music")) {
			param = Environment.DIRECTORY_MUSIC;
		}
		else if (lparam.equals("notifications")) {
			param = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (lparam.equals("pictures")) {
			param = Environment.DIRECTORY_PICTURES;
		}
		else if (lparam.equals("podcasts")) {
			param = Environment.DIRECTORY_PODCASTS;
		}
		else if (lparam.equals("ringtones")) {
			param = Environment.DIRECTORY_RINGTONES;
		}
		
		try {
			value = mMgetExternalStoragePublicDirectory.invoke(null, param);
			File fl = (File)value;
			// Creates the directory and its parents when they are missing, then returns the
			// directory.
			fl.mkdirs();
			return fl;
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		return null;
	}
	
	public static File CacheDir(Context ctx) {
		String extCacheState = Environment.getExternalStorageState();
		// The external cache is used only when the media is mounted; otherwise the app's internal
		// cache is returned.
		if (Environment.MEDIA_MOUNTED.equals(extCacheState)) {
			return ctx.getExternalCacheDir(); 
		}
		return ctx.getCacheDir();
	}
	
}
