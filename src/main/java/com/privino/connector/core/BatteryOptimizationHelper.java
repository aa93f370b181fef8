/*
 * Chooses the SDK 23+ helper through create; on older systems requestUnrestricted here does
 * nothing, so no prompt appears.
 */
package com.privino.connector.core;

import com.privino.connector.ConnectorActivity;

public class BatteryOptimizationHelper
{
	public static BatteryOptimizationHelper create()
	{
		if (AndroidCompat.getSdkVersion() >= 23)
			return new BatteryOptimizationHelperApi23();
		else
			return new BatteryOptimizationHelper();
	}
	
	public void requestUnrestricted(final ConnectorActivity activity)
	{
	}
	
}
