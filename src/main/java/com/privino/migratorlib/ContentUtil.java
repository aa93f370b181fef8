/*
 * Converts Date and boolean values to and from their long and int stored forms, with 0 standing
 * for a null date and for false.
 */
package com.privino.migratorlib;

import java.util.Date;

public final class ContentUtil {
	public static Date getDate(long milis) {
		return milis != 0 ? new Date(milis) : null;
	}
	
	public static boolean getBool(int value) {
		return value!=0 ? true : false;
	}
	
	public static long fromDate(Date date) {
		return date != null ? date.getTime() : 0;
	}
	
	public static int fromBool(boolean value) {
		return value ? 1 : 0;
	}
}
