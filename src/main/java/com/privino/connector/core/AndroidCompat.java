package com.privino.connector.core;

import android.os.Build;

/**
 * SDK level helper shared by the connector and the other parts.
 */
public class AndroidCompat {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
