/*
 * Copies the ASU value from the older signal callback into ConnectorWorker.signalLevel, with
 * signalMax set to 32.
 */
package com.privino.connector.core;

import android.telephony.PhoneStateListener;

class MyPhoneStateListenerOld extends PhoneStateListener {
	MyPhoneStateListenerOld(ConnectorWorker ma) {
		mainActivity = ma;
		mainActivity.signalMax = 32;
	}
	ConnectorWorker mainActivity;

	@Override
	public void onSignalStrengthChanged(int asu) {
		mainActivity.signalLevel = asu;
	}
}
