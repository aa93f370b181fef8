/*
 * Bluetooth page helper. onCreate shows the Bluetooth layout, makes its hint links clickable and
 * starts Bluetooth at once. onPause stops the connection, and work-status changes are ignored.
 */
package com.privino.migrator;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.privino.connector.MainActivityBase;

class BtHelper implements IConHelper{
    @Override
    public void onCreate(MainActivityBase act){
        Activity activity=act;
        activity.setContentView(R.layout.con_main_bt);
        ((TextView)activity.findViewById(R.id.hintText)).setMovementMethod(LinkMovementMethod.getInstance());
        act.startBluetooth();
    }
    @Override
    public boolean showIp(){return false;}
    @Override
    public void onSetWorkStatus(Activity activity, int workStatus){
    }

    @Override
    public void onPause(MainActivityBase act){
        act.stopConnection();
    }

}
