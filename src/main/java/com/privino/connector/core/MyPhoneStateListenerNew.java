/*
 * Copies phone signal readings into ConnectorWorker.signalLevel and fixes signalMax at 32. The
 * newer callback takes its value from the GSM strength in SignalStrength.
 */
package com.privino.connector.core;

import android.annotation.SuppressLint;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

@SuppressLint("NewApi") class MyPhoneStateListenerNew extends PhoneStateListener {
	MyPhoneStateListenerNew(ConnectorWorker ma) {
		mainActivity = ma;
		mainActivity.signalMax = 32;
	}
	ConnectorWorker mainActivity;

	@Override
	public void onSignalStrengthChanged(int asu) {
		mainActivity.signalLevel = asu;
	}

	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		mainActivity.signalLevel = signalStrength.getGsmSignalStrength();
	}
}
