/*
 * Probes the chosen Bluetooth device on a background thread to learn whether it accepts the
 * phonebook and serial connections. It records the results in the ObexDevice, then either warns
 * the user or passes the device to the activity's import dialog. Progress and cancellation come
 * from ProgressHandler; onCancel closes the current socket to break a blocked connect.
 */
package com.privino.pbapclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.widget.Toast;

import com.privino.modem.Modem;

import java.util.UUID;

class DeviceInfoThread extends ProgressHandler implements Runnable {
	ObexDevice mObexDevice;
	PbapMainActivity mActivity;
	
	BluetoothSocket mSocket;
	
	public DeviceInfoThread(PbapMainActivity activity, ObexDevice obexDevice) {
		super(activity);
		mActivity = activity;
		mObexDevice = obexDevice;
	}
	
	@Override
	public void run() {
		showProgress("Contacting device", "Testing contacts...", true);
        try {
            mActivity.fillDeviceAccounts();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btAdapter.cancelDiscovery();
            BluetoothDevice device = btAdapter.getRemoteDevice(mObexDevice.address);
            // Makes up to five attempts one second apart and stops early on success or cancel;
            // each socket is closed at once because only reachability matters here.
            for (int i=0; i < 5 && !isCanceled(); i++) {
                mSocket = null;
                try {
                    mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("0000112F-0000-1000-8000-00805F9B34FB"));
                    mSocket.connect();
                    mSocket.close();
                    mObexDevice.hasPbap = true;
                    break;
                }
                catch (Exception e) {
                	mObexDevice.hasPbap = false;
                	Thread.sleep(1000);
                }
            }
            showProgress("Contacting device", "Testing SMS...", true);
            try {
                // If this connect fails, the modem test is skipped and hasModem stays false.
                mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001103-0000-1000-8000-00805F9B34FB"));
                mSocket.connect();
                mSocket.close();
                Modem modem = new Modem(device, mActivity.getContentResolver());
                mObexDevice.hasModem = modem.testModem();
            }
            catch (Exception e) {
            	mObexDevice.hasModem = false;
            }
        }
        catch (Exception e) {
        	// Reached when account setup, the adapter lookup or the retry sleep throws; both
        	// capabilities are then cleared.
        	mObexDevice.hasPbap = mObexDevice.hasModem = false;
        }
        dismissProgress();      
        // A canceled probe shows nothing further.
        if (!isCanceled()) {
            if (!mObexDevice.hasModem && !mObexDevice.hasPbap) {
            	if (!mActivity.isFinishing()) {
    				mActivity.runOnUiThread(new Runnable() {
    					public void run() {
    			        	Toast.makeText(mActivity, "Unable to read contacts and/or SMSs", Toast.LENGTH_LONG).show();
    					}
    				});
            	}
            }
            else
            if (!mActivity.isFinishing() && mObexDevice != null) {
            	mActivity.showDialogForDevice(mObexDevice);
            }
        }
	}
	
	public void onCancel (DialogInterface dialog) {
		setCanceled();
		try {
			// Closing from the UI thread aborts a blocking connect; a null socket throws here and
			// is ignored.
			mSocket.close();
		}
		catch (Exception e) {
		}
		dismissProgress();
	}	
}
