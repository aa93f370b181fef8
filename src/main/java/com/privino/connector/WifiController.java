/*
 * Keeps Wi-Fi awake for the activity with a Wi-Fi lock and asks the user to open Wi-Fi settings
 * when Wi-Fi is off. prepareWifi checks the radio, shows the yes/no dialog if needed, and takes
 * the lock. stop() releases the lock, and the controller itself receives the dialog's clicks.
 */
package com.privino.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

class WifiController implements DialogInterface.OnClickListener
{

    public WifiController(MainActivityBase activity)
    {
        mActivity = activity;

        mManager = (WifiManager) mActivity.getSystemService( Context.WIFI_SERVICE );

        if( mManager != null )
        {
            mWifiLock = mManager.createWifiLock( mActivity.getPackageName() );
            // Without reference counting, a single release frees the lock however many times it
            // was acquired. start and stop also check isHeld.
            mWifiLock.setReferenceCounted( false );
        }
        else
            mWifiLock = null;
    }

    void prepareWifi()
    {
        // The dialog does not block, so start() runs at once and the lock is taken whether or not
        // the user answers.
        if( !mManager.isWifiEnabled() )
            showQuestionDlg( mActivity );

        start();
    }

    void showQuestionDlg(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context );

        builder.setMessage( R.string.con_open_wifidisabled )
                .setCancelable( false )
                .setPositiveButton( R.string.btn_yes, this )
                .setNegativeButton( R.string.btn_no, this );

        AlertDialog alert = builder.create();

        alert.show();
    }

    void start()
    {
        if( mWifiLock != null && !mWifiLock.isHeld() )
            mWifiLock.acquire();
    }

    void stop()
    {
        if( mWifiLock != null && mWifiLock.isHeld() )
            mWifiLock.release();
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // Only Yes opens the system Wi-Fi settings; No only closes the dialog.
        if( which == DialogInterface.BUTTON_POSITIVE )
            mActivity.startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
    }

    private WifiManager                     mManager;
    WifiManager.WifiLock                    mWifiLock;
    MainActivityBase                        mActivity;
}
