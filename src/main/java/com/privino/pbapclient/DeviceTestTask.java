/*
 * Checks whether a chosen Bluetooth device accepts RFCOMM connections for two service UUIDs and
 * records the outcome in the shared DeviceInfo as contactsOk and smsOk. run shows a cancellable
 * spinner and opens and closes a socket for each check. It then hides the spinner and either
 * passes the device to activity.onDeviceSelected or shows a toast. Cancelling the spinner calls
 * onCancel, which sets the inherited cancel flag and closes the current socket so that a pending
 * connect can end.
 */
package com.privino.pbapclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.widget.Toast;

import com.privino.b.SmsImporter;

import java.util.UUID;

class DeviceTestTask extends ProgressDialogController implements Runnable
{
	PbapMainActivity activity2;
	DeviceInfo deviceInfo;
	BluetoothSocket socket;

	public DeviceTestTask( PbapMainActivity activity, DeviceInfo	deviceInfo)
	{
		super(activity);
		this.activity2 = activity;
		this.deviceInfo = deviceInfo;
	}

    @Override
    public void onCancel(DialogInterface dialog)
    {
    	this.cancel();

    	try
    	{
        	// The catch also covers a socket that is still null, for example before the first
        	// attempt has created one.
        	socket.close();
    	} catch (Exception e)
    	{
    	}

    	hideDialog();
    }

	public void run()
	{
        showSpinner("Contacting device", "Testing contacts...", true);

		try
		{
	    	activity2.loadAccounts(); 
	    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    	adapter.cancelDiscovery();
	    	BluetoothDevice device = adapter.getRemoteDevice(deviceInfo.address);
	    	
			UUID phoneBookUuid = UUID.fromString("0000112F-0000-1000-8000-00805F9B34FB");
			
			// Makes up to five attempts with a one-second pause after each failure. A cancel stops
			// further attempts, and the first successful connect sets contactsOk.
			for(int tries = 0; tries < 5; ++tries)
			{
				if (this.isCancelled()) break;
				
				socket = null;

				try
				{
					socket = device.createRfcommSocketToServiceRecord(phoneBookUuid);
					socket.connect();
					socket.close();
					deviceInfo.contactsOk = true;
					break;
				} catch(Exception e)
				{
					deviceInfo.contactsOk = false;
					Thread.sleep(1000);
					continue;
				}
			}
			    
	        showSpinner("Contacting device", "Testing SMS...", true);

	        // The second check is tried once and needs both a successful connect and a true result
	        // from SmsImporter.probe.
	        try
			{
				UUID uuidSms = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
				socket = device.createRfcommSocketToServiceRecord(uuidSms);
				socket.connect();
				socket.close();
				SmsImporter smsImporter = new SmsImporter(device, activity2.getContentResolver());
				deviceInfo.smsOk = smsImporter.probe(); 
			} catch (Exception e)
			{
				deviceInfo.smsOk = false;
			}
		} catch(Exception e)
		{
			deviceInfo.contactsOk = false;
			deviceInfo.smsOk = false;
		}

		hideDialog();

		if (!this.isCancelled())
		{
			// The user is warned only when both checks failed; one success is enough to continue
			// with the device.
			if (!deviceInfo.smsOk && !deviceInfo.contactsOk)
			{
				if (!activity2.isFinishing())
					activity2.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(activity2, "Unable to read contacts and/or SMSs", Toast.LENGTH_LONG).show();
						}
					});
			}
			else
			{
				if (!activity2.isFinishing() && deviceInfo != null)
					activity2.onDeviceSelected(deviceInfo);
			}
		}
	}
}
