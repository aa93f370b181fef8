/*
 * Shows the device's Wi-Fi IPv4 address on the connection page and keeps Wi-Fi awake while the
 * page is active. showLayout either asks the user to enable Wi-Fi and then finishes the activity,
 * or takes a Wi-Fi lock, shows the address and captures two hint views. updateState then toggles
 * those views, and onStop releases the lock.
 */
package com.privino.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.privino.connector.core.BatteryOptimizationHelper;
import com.privino.migrator.R;

/** For wifi connection. Show own ip address. */
class WifiPage extends ConnectorPage {

	WifiManager wifiManager;
	WifiManager.WifiLock wifiLock;
	
	TextView statusView;
	TextView hintView;

    /**
     * Returns either the dotted address or a message string, and both have the same type. The int
     * holds the first octet in its low byte, so 0x0100A8C0 prints as 192.168.0.1.
     */
    public static String getWifiAddress(Context ctx) {
        WifiManager manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(manager == null)
        	return "No Wi-Fi service";
        WifiInfo info = manager.getConnectionInfo();
        if(info == null)
        	return "Unable to get Wi-Fi info";
        int ip = info.getIpAddress();
        if(ip == 0)
        	return "No Wi-Fi address";
        return String.format("%d.%d.%d.%d", ip>>0 & 0xFF, ip>>8 & 0xFF, ip>>16 & 0xFF, ip>>24 & 0xFF);
    }

	@Override
	public void updateState(Activity activity, int state) {
		// Both views stay null until showLayout has run its Wi-Fi-enabled branch, so earlier calls
		// do nothing. States 0 and 1 show the hints; higher states hide them.
		if(statusView != null)
			statusView.setVisibility(state <= 1 ? View.VISIBLE : View.INVISIBLE);
		if(hintView != null)
			hintView.setVisibility(state <= 1 ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void showLayout(final ConnectorActivity activity) {
		activity.setContentView(R.layout.con_main_wifi);
		activity.bindViews();
	    wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    // Both buttons finish the activity, so with Wi-Fi off the page never gets past this dialog
	    // and must be reopened after Wi-Fi is enabled.
	    if(wifiManager != null && !wifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.con_open_wifidisabled)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						activity.finish();
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
	    }
	    else {
		    try {
				BatteryOptimizationHelper.create().requestUnrestricted(activity);
			}
		    catch (Throwable e) {
			}
			if(wifiManager != null) {
			    wifiLock = wifiManager.createWifiLock(activity.getPackageName());
			    // The lock is not reference-counted, so the single release in onStop frees it even
			    // if acquire ran more than once.
			    wifiLock.setReferenceCounted(false);
			    wifiLock.acquire();
		    } else
		    	wifiLock = null;
			activity.userMessageView.setText(getWifiAddress(activity));
			statusView = activity.hintView;
			hintView = activity.hintLinkView;
	    }
	}

	@Override
	public void onStop(ConnectorActivity activity) {
		if(wifiLock != null)
			wifiLock.release();
		activity.requestStop();
	}
}
