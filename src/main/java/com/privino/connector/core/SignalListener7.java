/*
 * Receives telephony signal callbacks and writes the reported strength into the shared
 * ServiceBase, whose signalBase is set to 32 when the listener is built.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/*
 * A class to handle everything about the signal strength.
 */
@TargetApi(7)
class SignalListener7 extends PhoneStateListener {
    final ServiceBase connector;

    SignalListener7(ServiceBase connector) {
        this.connector = connector;
        this.connector.signalBase = 32;
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        connector.signalStrength = asu;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Both callbacks write the same field, so the GSM value here replaces any ASU value stored
        // earlier.
        connector.signalStrength = signalStrength.getGsmSignalStrength();
    }
}
