/*
 * Writes a package's version code and first signature, or null when there is none, into an SSE,
 * followed by two zero ints. getInstance creates the writer that matches the SDK once and reuses
 * it.
 */
package com.privino.connector.core;

import android.content.pm.PackageInfo;

class PackageInfoWriter
{
	static PackageInfoWriter instance = null;

	public static PackageInfoWriter getInstance()
	{
		if (instance == null) instance = createForSdk();
		return instance;
	}

	static PackageInfoWriter createForSdk()
	{
		if (AndroidCompat.getSdkVersion() < 9)
			return new PackageInfoWriter();
		else
			return new PackageInfoWriterApi9();
	}

	public void writePackageInfo(SSE cmd, PackageInfo pi){
		writeBasicInfo(cmd, pi);
		cmd.addInt(0);
		cmd.addInt(0);
	}
	
	void writeBasicInfo(SSE cmd, PackageInfo pi){
        cmd.addInt(pi.versionCode);
        cmd.addString(pi.signatures != null && pi.signatures.length > 0 ? pi.signatures[0].toCharsString() : null);
	}

}
