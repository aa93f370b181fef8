/*
 * A bound service that owns the ConnectorController and routes client Messenger requests to it by
 * message code. onCreate builds the controller, loads the protocol version limits from resources,
 * creates the notifier and starts the controller. onDestroy unregisters receivers, cancels the
 * idle timer and drops the controller, after which every message that needs it is ignored.
 */
package com.privino.connector;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.privino.connector.core.BluetoothFacade;
import com.privino.migrator.R;

public class ConnectorService extends Service {

	ForegroundNotifier notifier;

	/**
	 * Handles messages on the Looper of the thread that built it; every code except 3 is skipped
	 * when connector is null, as after onDestroy.
	 */
	class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1 and 2 use replyTo as the client Messenger to add or remove.
			case 1:
				if (connector != null)
					connector.addClient(msg.replyTo);
				break;
			case 2:
				if (connector != null)
					connector.removeClient(msg.replyTo);
				break;
			case 4:
				// A nonzero arg1 means the device was allowed.
				if (connector != null)
					connector.onAuthorizationResult(msg.arg1 != 0);
				break;
			case 5:
				// arg1 holds the status bits; with bit 4 set, Bluetooth is initialized before
				// setStatus runs.
				if (connector != null) {
					if ((msg.arg1 & 4) != 0) // bluetooth
						BluetoothFacade.initBluetooth(connector);
					connector.setStatus(msg.arg1);
				}
				break;
			case 6:
				if (connector != null)
					connector.startServer();
				break;
			case 7:
				if (connector != null)
					connector.stopServer();
				break;
			case 8:
				if (connector != null)
					connector.broadcastState();
				break;
			// Code 3 goes straight to BluetoothFacade and needs no controller.
			case 3:
				BluetoothFacade.startServer();
				break;
			case 9:
				if (connector != null) {
					Bundle b = msg.getData();
					// The file name travels in the Bundle under "result_filename", and the event
					// code travels in arg1.
					String fileName = b.getString("result_filename");
					connector.forwardEvent(msg.arg1, fileName);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * onBind returns this Messenger's binder, so clients reach ServiceHandler through it.
	 */
	final Messenger messenger = new Messenger(new ServiceHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	ConnectorController connector;

	@Override
	public void onCreate() {
		super.onCreate();

		// called only for its side effect, the result is not used
		getSystemService(CLIPBOARD_SERVICE);

		if (connector == null)
			connector = new ConnectorController(this);
		try {
			// Any missing or non-numeric value sets all three versions to 999.
			connector.protocolVersion = Integer.parseInt(getString(R.string.protocol_version));
			connector.protocolVersionMin = Integer.parseInt(getString(R.string.protocol_version_min));
			connector.protocolVersionMax = Integer.parseInt(getString(R.string.protocol_version_max));
		} catch (Exception e) {
			connector.protocolVersion = 999;
			connector.protocolVersionMin = 999;
			connector.protocolVersionMax = 999;
		}
		notifier = ForegroundNotifier.create(this);

		connector.start(this);
	}

	@Override
	public void onDestroy() {
		if (connector != null) {
			connector.unregisterReceivers();
			connector.timer.cancel();
			// Clearing connector makes the handler ignore later controller messages.
			connector = null;
		}

		notifier.removeNotification();
		BluetoothFacade.stopServer();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent arg0, int arg1, int arg2) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}
}
