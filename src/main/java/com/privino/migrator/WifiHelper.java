/*
 * Wi-Fi page helper. If Wi-Fi is off, onCreate asks the user in a dialog and finishes the activity
 * whichever button is pressed. Otherwise it shows the Wi-Fi layout, prepares a Wi-Fi lock, prints
 * the device's local IP address in the status view and finds the hint layout. onSetWorkStatus
 * shows the hint only at low statuses, and onPause releases the lock and stops the connection.
 */
package com.privino.migrator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.privino.connector.MainActivityBase;

class WifiHelper implements IConHelper{
    WifiManager.WifiLock mWifiLock;
    View mHintLayout;
    WifiManager mManager;
    @Override
    public void onCreate(MainActivityBase act){
        Activity activity=act;
        activity.setContentView(R.layout.con_main_wifi);
        mManager=(WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        if(mManager!=null && !mManager.isWifiEnabled()) {
            // The dialog cannot be cancelled, so the user must pick a button. Yes opens the
            // wireless settings first, and both buttons finish this activity.
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setMessage(R.string.con_open_wifidisabled).setCancelable(false)
                    .setPositiveButton(R.string.btn_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                    activity.finish();
                                }
                            })
                    .setNegativeButton(R.string.btn_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.finish();
                                }
                            }).create();
            alert.show();
        } else {
            if (mManager != null) {
                mWifiLock = mManager.createWifiLock(activity.getPackageName());
                // With reference counting off, one release frees the lock however many times it
                // was acquired.
                mWifiLock.setReferenceCounted(false);
            } else {
                mWifiLock = null;
            }
            TextView ip= (TextView) activity.findViewById(R.id.MainTextViewStatus);
            if(ip!=null){
                // The name is fully qualified because this class shares its name with the
                // connector package's WifiHelper.
                ip.setText(com.privino.connector.WifiHelper.getLocalIpAddress(activity));
            }
            mHintLayout=activity.findViewById(R.id.hintLayout);
            ((TextView)activity.findViewById(R.id.hintLink)).setMovementMethod(LinkMovementMethod.getInstance()); 
        }
    }
    @Override
    public boolean showIp(){return false;}
    @Override
    public void onSetWorkStatus(Activity activity, int workStatus){
        // mHintLayout stays null when the Wi-Fi-disabled dialog was shown. Status 1 or below shows
        // the hint, and higher statuses hide it.
        if(mHintLayout!=null)
            mHintLayout.setVisibility(workStatus<=1?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void onPause(MainActivityBase act){
        if (mWifiLock != null) {
            mWifiLock.release();
        }
        act.stopConnection();
    }
}
