/*
 * Supplies the real CPU ABI string and SDK level from Build in place of Platform's defaults.
 */
package com.privino.connector.core;

import android.annotation.SuppressLint;
import android.os.Build;

class MyPlatform extends Platform {
	@SuppressLint("NewApi")
	@Override
	String getSPlatform() {
		return Build.CPU_ABI;
	}
	@Override
	@SuppressLint("NewApi")
	int getVersion() {
		return Build.VERSION.SDK_INT;
	}
}
