/*
 * Base for the connector screens: subclasses must supply showLayout, while the start, stop and
 * state-update hooks do nothing unless overridden.
 */
package com.privino.connector;

import android.app.Activity;

abstract class ConnectorPage {

    public abstract void showLayout(ConnectorActivity connectorActivity);

    public void onStop(ConnectorActivity connectorActivity) {
    }

    public void onStart(ConnectorActivity connectorActivity) {
    }

    void updateState(Activity activity, int state) {
    }

}
