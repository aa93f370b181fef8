/*
 * Works out the CPU family from the ABI string. getPlatform uses MyPlatform when that class can be
 * loaded and otherwise falls back to the base class with its fixed defaults.
 */
package com.privino.connector.core;

public class Platform {
	final static int ARM = 0;
	final static int MIPS = 1;
	final static int X86 = 2;
	
	static int getCpu() {
		Platform instance = getPlatform();
		String ss = instance.getSPlatform();
		// An ABI of "x86" matches "86" and gives X86, while anything matching neither, such as
		// "armeabi-v7a", counts as ARM.
		if (ss.contains("mips")) {
			return MIPS;
		} else if (ss.contains("86")) {
			return X86;
		} else {
			return ARM;
		}
	}

	static Platform getPlatform() {
		try {
			Class.forName("com.privino.connector.core.MyPlatform");
			return new MyPlatform();
		} catch (Exception e) {
			return new Platform();
		}
	}

	int getVersion() {
		return 3;
	}
	
	String getSPlatform() {
		return null;
	}
}
