/*
 * Holds which migration steps are enabled, keyed by the STEP_ constants. It persists them to
 * SharedPreferences with the step number as a string key, for example "6" for SMS. A static index
 * table, shared by all instances, maps list positions to steps, so setByIndex and getByIndex work
 * only after setIndex has filled it. Unknown steps and unmapped positions read as false.
 */
package com.privino.migratorlib;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.File;
import java.util.HashMap;

public class Params
{

	// migration steps:
	public static final int STEP_CONTACTS = 2;
	public static final int STEP_CALLS = 3;
	public static final int STEP_BOOKMARKS = 4;
	public static final int STEP_SEARCHES = 5;
	public static final int STEP_SMS = 6;
	public static final int STEP_CALENDAR = 7;
	public static final int STEP_SETTINGS = 8;
	public static final int STEP_IMS = 9;
	public static final int STEP_CARRIERS = 10;
	public static final int STEP_IMAGES = 11;
	public static final int STEP_VIDEOS = 12;
	public static final int STEP_AUDIOS = 13;

	/**
	 * Keys are list positions and values are step constants, and the table is shared by every
	 * Params instance.
	 */
	private static HashMap<Integer, Integer> stepToIndex = new HashMap<Integer, Integer>();

	private File meaFile;
	private HashMap<Integer, Boolean> stepParams;

	public Params(File meaFile)
	{
		this.meaFile = meaFile;
		this.stepParams = new HashMap<Integer, Boolean>();
	}

	public Params()
	{
		this(null);
	}

	public File getMEAFile()
	{
		return meaFile;
	}

	public void set(int step, boolean value)
	{
		stepParams.put(step, value);
	}

	public boolean get(int step)
	{
		Boolean b = stepParams.get(step);
		if (b == null) {
			// Steps that were never set or loaded count as disabled.
			return false;
		} else {
			return b;
		}
	}

	public void load(SharedPreferences prefs)
	{
		stepParams.clear();
		// When nothing is stored, contacts, bookmarks, SMS and calendar default to on and all
		// other steps default to off.
		stepParams.put(STEP_CONTACTS, prefs.getBoolean(String.valueOf(STEP_CONTACTS), true));

		stepParams.put(STEP_CALLS, prefs.getBoolean(String.valueOf(STEP_CALLS), false));
		stepParams.put(STEP_BOOKMARKS, prefs.getBoolean(String.valueOf(STEP_BOOKMARKS), true));
		stepParams.put(STEP_SEARCHES, prefs.getBoolean(String.valueOf(STEP_SEARCHES), false));
		stepParams.put(STEP_SMS, prefs.getBoolean(String.valueOf(STEP_SMS), true));
		stepParams.put(STEP_CALENDAR, prefs.getBoolean(String.valueOf(STEP_CALENDAR), true));
		stepParams.put(STEP_SETTINGS, prefs.getBoolean(String.valueOf(STEP_SETTINGS), false));
		stepParams.put(STEP_IMS, prefs.getBoolean(String.valueOf(STEP_IMS), false));
		stepParams.put(STEP_CARRIERS, prefs.getBoolean(String.valueOf(STEP_CARRIERS), false));
		stepParams.put(STEP_IMAGES, prefs.getBoolean(String.valueOf(STEP_IMAGES), false));
		stepParams.put(STEP_VIDEOS, prefs.getBoolean(String.valueOf(STEP_VIDEOS), false));
		stepParams.put(STEP_AUDIOS, prefs.getBoolean(String.valueOf(STEP_AUDIOS), false));
	}

	public void save(SharedPreferences prefs)
	{
		Editor editor = prefs.edit();
		// Writes only the steps present in the map, so after load all twelve steps are saved.
		for (int step : stepParams.keySet()) {
			editor.putBoolean(String.valueOf(step), get(step));
		}
		editor.commit();
	}

	public static void clearIndices()
	{
		stepToIndex.clear();
	}

	public static void setIndex(int step, int index)
	{
		// The arguments are step then index, but the map is keyed by index: setIndex(STEP_SMS, 0)
		// stores the entry 0 to 6.
		stepToIndex.put(index, step);
	}

	public void setByIndex(int index, boolean value)
	{
		Integer step = stepToIndex.get(index);
		// Positions with no mapped step are ignored.
		if (step != null) {
			set(step, value);
		}
	}

	public boolean getByIndex(int index)
	{
		Integer step = stepToIndex.get(index);
		if (step == null) {
			return false;
		} else {
			return get(step);
		}
	}
}
