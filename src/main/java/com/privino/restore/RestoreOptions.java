/*
 * Holds boolean restore flags keyed by option id, plus the backup file. Only the photos and SMS
 * flags move to and from SharedPreferences, each under its id as a decimal string; for example,
 * option 6 is stored under "6".
 */
package com.privino.restore;

import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

public class RestoreOptions {
	
	public final static int OPTION_PHOTOS = 2;
	public final static int OPTION_SMS = 6;
	
	
	private static HashMap<Integer, Integer> defaultOptions = new HashMap<Integer, Integer>();
	private File backupFile;
	private HashMap<Integer, Boolean> optionsMap;
	
	public RestoreOptions() {
		this(null);		
	}
	
	public RestoreOptions(File backupFile) {
		this.backupFile = backupFile;
		this.optionsMap = new HashMap<Integer, Boolean>();
	}
	
	public File getBackupFile()
	{
		return backupFile;
	}
	
	public void putOption(int optionId, boolean value) {
		optionsMap.put(optionId, value);
	}
	
	/**
	 * Replaces any flags put earlier. A missing preference reads as true, so both options default
	 * to on.
	 */
	public void loadOptions(SharedPreferences prefs) {
		this.optionsMap.clear();
		this.optionsMap.put(Integer.valueOf(OPTION_PHOTOS), Boolean.valueOf(prefs.getBoolean(String.valueOf(OPTION_PHOTOS), true)));
		this.optionsMap.put(Integer.valueOf(OPTION_SMS), Boolean.valueOf(prefs.getBoolean(String.valueOf(OPTION_SMS), true)));
		
		
	}
	
	public boolean getOption(int optionId) {
		Boolean isRestore = optionsMap.get(optionId);
		// An id that was never put or loaded reads as false.
		return isRestore == null? false: isRestore.booleanValue();
	}
	
	public void saveOptions(SharedPreferences prefs) {
		SharedPreferences.Editor edit = prefs.edit();
		// Only ids present in the map are written, and commit writes them synchronously.
		for (Integer options: this.optionsMap.keySet()) {
			int optionId = options.intValue();
			edit.putBoolean(String.valueOf(optionId), getOption(optionId));
		}
		edit.commit();
	}

}
