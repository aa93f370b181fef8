/*
 * From SDK 9, follows the basic fields with the first-install and last-update times as longs.
 */
package com.privino.connector.core;

import android.content.pm.PackageInfo;

class PackageInfoWriterApi9 extends PackageInfoWriter
{
	@Override
	public void writePackageInfo(SSE cmd, PackageInfo pi)
	{
		writeBasicInfo(cmd, pi);
		cmd.addLong(pi.firstInstallTime);
		cmd.addLong(pi.lastUpdateTime);		
	}
}
