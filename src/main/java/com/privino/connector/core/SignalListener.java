/*
 * A signal listener that stores the legacy ASU reading in the service and sets the service's
 * signalBase to 32.
 */
package com.privino.connector.core;

import android.telephony.PhoneStateListener;

class SignalListener extends PhoneStateListener {
    final ServiceBase connector;

    SignalListener(ServiceBase connector) {
        this.connector = connector;
        this.connector.signalBase = 32;
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        connector.signalStrength = asu;
    }
}
