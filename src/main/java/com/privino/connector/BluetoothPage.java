/*
 * Shows the Bluetooth screen, binds its views and immediately asks the activity to start, with no
 * state-driven updates.
 */
package com.privino.connector;

import com.privino.migrator.R;

class BluetoothPage extends ConnectorPage {

    @Override
    public void showLayout(ConnectorActivity activity) {
        activity.setContentView(R.layout.con_main_bt);
        activity.bindViews();
        activity.requestStart();
    }
}
