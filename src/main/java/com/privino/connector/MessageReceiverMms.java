/*
 * Logs each MMS broadcast it receives and otherwise ignores it.
 */
package com.privino.connector;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageReceiverMms extends android.content.BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.e("MMS", "Ignoring received MMS message:" + intent);
	}
}
