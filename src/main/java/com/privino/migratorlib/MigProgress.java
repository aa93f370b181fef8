/*
 * Mutable progress snapshot; a maximum of -1 means unknown.
 */
package com.privino.migratorlib;

public final class MigProgress {
	public String mText;
	public int mCur;
	public int mMax = -1;
}
