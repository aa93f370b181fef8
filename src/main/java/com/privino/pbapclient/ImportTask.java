package com.privino.pbapclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.util.Log;

import com.privino.b.SmsImporter;
import com.privino.c.ObexClient;
import com.privino.migrator.R;
import com.privino.migratorlib.FinalActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

class ImportTask extends ProgressDialogController implements Runnable {
	DeviceInfo deviceInfo;
	BluetoothSocket socket;
	ContentResolver resolver;
	int totalCount;	
	/// this can store account selected by default, empty string if importing sms, null is user should be asked
	String accountName;
	/// account type - can be null, if account doesn't require one
	String accountType;
	
	// Number of contacts imported so far
	int importedCount;
    // Whether there was bluetooth communication problem. Just so we can handle this specifically later
    boolean connectionFailed;
    PowerManager.WakeLock wakeLock;
	
	
	/**
	 * An IOException marks the connection as failed so the retry dialog is offered.
	 */
	void importSms(BluetoothDevice device) throws IOException, InterruptedException {
    	showSpinner("Reading SMS", "Please wait", false);
    	
    	try {
			SmsImporter importer = new SmsImporter(device, resolver);
	    	importer.importSms(this);	
		}
		catch (IOException e) {
			connectionFailed = true;
			throw e;
		}
	}


	/**
	 * This deals with initial communication, and convenient high level commands like
	 * downloading chunk of contacts.
	 */
	class PhonebookSession {
		// Bluetooth connection, facility that we need to open before we can use this handler
		BluetoothSocket socket;
		// This knows the protocol
		ObexClient session;
		// Optional traffic logger; traffic is only logged when it is set
		HexLogger logger;		
		VCardImporter handler;
		// Consecutive chunk reads that made no progress
		int errorCount;
		
		/**
		 * Opens the session and imports the whole phonebook.
		 * @param socket connected Bluetooth socket
		 * @throws IOException
		 */
		PhonebookSession(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			this.session = null;
			this.logger = null;
			
			reconnect();
			
			String pbName = "telecom/pb.vcf\000";
			byte[] pbType = "x-bt/phonebook\000".getBytes();
			byte[] connectionInfo = new byte[] {
				4, 2, 0, 0 };
			session.getObject(pbName, pbType, connectionInfo, null);
			
			// phonebook size reported by the device
			byte[] vresult = session.getReader().getBytes(Byte.valueOf((byte) 76));
			// Bytes 2 and 3 are read as an unsigned big-endian size, so 0x01, 0x2C gives 300. When
			// the check fails, totalCount stays 0 and nothing is fetched.
			importedCount = 0;
			totalCount = 0;
			if (vresult[0] == 8) {
				totalCount = ((int) vresult[2] & 0xff) * 256;
				totalCount += (int) vresult[3] & 0xff;
				showProgress("Reading contacts", totalCount);
			}
			
			handler = new VCardImporter(activity, ImportTask.this, accountName, accountType);
			fetchEntries(totalCount);
		}

		/**
		 * Read one chunk of data from remote device.
		 * \param current Index where we are at given point
		 * \param toread How many entries we want to pull
		 * \return New current index
		 * \throw IOException if socket died
		 */
		int readChunk(int current, int toread) throws IOException {
			String pbName = "telecom/pb.vcf\000";
			byte[] pbType = "x-bt/phonebook\000".getBytes();
			byte[] header = new byte[] {
					5, 2, 0, 0,					// set offset
					4, 2, 0, 1 };				// set count
	
			// Offset and count are written big-endian into bytes 2-3 and 6-7, keeping only the low
			// 16 bits. For example, current 300 gives 0x01, 0x2C.
			header[2] = (byte) (current >> 8);
			header[3] = (byte) current;
			header[6] = (byte) (toread >> 8);
			header[7] = (byte) toread;
	
			if (isCancelled() == false) {
				Log.i("BT", "going to import offset " + current + " count " + toread);
				session.getObject(pbName, pbType, header, handler);
				Log.i("BT", "imported " + handler.contactCount + " offset " + current + " count " + toread);
				
				// The position advances only by the contacts the handler actually parsed. A zero
				// result leaves current unchanged, and fetchEntries counts that as a failed chunk.
				// contactCount is cleared for the next chunk.
				if ((isCancelled() == false) && (handler.contactCount != 0)) {
					errorCount = 0;
					importedCount += handler.contactCount;
					current += handler.contactCount;
					handler.contactCount = 0;
				}
			}
			
			return current;
		}
		
		
		/**
		 * Open the OBEX session over the socket. If a session already exists,
		 * it is disconnected and the socket is closed and connected again first.
		 */
		void reconnect() throws IOException {
			// On a repeat call the old session is torn down and the same socket is reconnected
			// before a new client is built.
			if (session != null) {
				session.disconnect();
				socket.close();
				try { this.wait(1000); } catch (InterruptedException e) { }
				socket.connect();
			}
			
			// The logging streams sit under the buffers, so only bytes that actually cross the
			// socket are logged.
			if (logger != null) {
				session = new ObexClient(new BufferedInputStream(new LoggingInputStream(socket.getInputStream(), logger)),
						new BufferedOutputStream(new LoggingOutputStream(socket.getOutputStream(), logger)));			
			}
			else {
				session = new ObexClient(new BufferedInputStream(socket.getInputStream()),
						new BufferedOutputStream(socket.getOutputStream()));			
			}
	
			session.connect(PbapMainActivity.sessionKey);
		}
		
		
		/**
		 * Fetch list of entries from storage, in chunks of at most 50.
		 */
		void fetchEntries(int total) { 
			// Ten reads in a row at the same position end the loop. After five failures at
			// position p, skip becomes p and the errors reset. The next five failures make skip
			// p+3 > p, so the loop breaks. Any progress resets skip to -10.
			int currentItem = 0;
			int increment = 50;
			int skip = -10;
			
			while (currentItem < total) { 
				int toread = Math.min(increment, total - currentItem);
				int newCurrentItem = currentItem;

				try {
					newCurrentItem = readChunk(currentItem, toread);
					Log.i("BT", "currentItem:" + newCurrentItem);
				}
				catch (IOException e) {
					// position stays where it was; counted as a failed chunk below
				}
				
				// Stops as soon as the whole reported phonebook has been read.
				if (newCurrentItem == total) {
					break;
				}
				
				if (isCancelled() == true) {
					try {
						session.disconnect();
					}
					catch (IOException e) {
					}
					try {
						socket.close();
					}
					catch (IOException e) {
					}
					break;
				}
				
				// remote device made no progress with this chunk
				if (newCurrentItem == currentItem) {
					errorCount++;
				}
				else {
					skip = -10;
				}
				
				// From the third failure in a row, every retry first reconnects OBEX on the same
				// socket.
				if (errorCount > 2) {
					try {
						session.disconnect();
						session.connect(PbapMainActivity.sessionKey);	
					}
					catch (IOException e) {
						// not much we can do here
					}
				}
				
				if (errorCount <= 4) {
					currentItem = newCurrentItem;
					continue;
				}
				
				skip += 3;
				if (skip > currentItem) {
					break;
				}
				
				errorCount = 0;
				skip = currentItem;
				currentItem = newCurrentItem;
			}			
		}
	}

	
	void importContacts(BluetoothDevice device) throws IOException {
		try {
			// The wake lock is held only for the contacts import.
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
		catch (Exception e) {
		}

    	showSpinner("Reading contacts", "Please wait", false);
		connectionFailed = false;
	
		BluetoothSocket socket = null;
	    try {
	    	// A connect failure sets connectionFailed, which makes run skip SMS and offer a retry.
	    	socket = device.createRfcommSocketToServiceRecord(UUID.fromString("0000112F-0000-1000-8000-00805F9B34FB"));
	    	socket.connect();
		}
		catch (IOException e) {
			connectionFailed = true;
			if (socket != null) {
				try {
					socket.close();
				}
				catch (IOException e2) {
				}
			}
			try {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
			catch (Exception e2) {
			}
			throw e;
		}

		try {
			// The constructor performs the whole contacts import. The object itself is not kept.
			new PhonebookSession(socket);
		}
		finally {
			// The socket and wake lock are released even when the import throws.
			socket.close();
			try {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
			catch (Exception e) {
			}
		}
	}	

	
	/**
	 * Initialize task, but do not start it.
	 * \param device Device we want to talk to.
	 */
	public ImportTask(Activity activity, DeviceInfo device, String accountName, String accountType) {
		super(activity);
		
		this.deviceInfo = device;
		this.totalCount = 0;
		this.resolver = this.activity.getContentResolver();
		this.socket = null;
		this.wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "com.privino.pbap");
		this.accountName = accountName;
		this.accountType = accountType;
	}
	
	
	/**
	 * When import cancelled, notify pending work that it is time to stop.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// readChunk and fetchEntries check isCancelled between requests, so a request already sent
		// runs to completion.
		cancel();
		hideDialog();
	}	
	
	
	/**
	 * Worker thread method makes work real.
	 */
	@Override
	public void run() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is stopped before connecting, because an ongoing discovery slows Bluetooth
			// connections.
			adapter.cancelDiscovery();
			BluetoothDevice device = adapter.getRemoteDevice(deviceInfo.address);
			
			if (deviceInfo.selected == true) {
				importContacts(device); 
			}
			
			// SMS is skipped when the contacts connection failed.
			if ((connectionFailed == false) && (deviceInfo.connected == true)) {
				importSms(device);
			}
		}
		catch (Exception e) {
			// any other failure after connecting is offered again as well, not shown as an import
			connectionFailed = true;
		}
		
		// Reached after success or after any exception. It is skipped while the activity
		// is finishing, so no dialog opens on a closing window.
		if (activity.isFinishing() == false) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					dismissDialog();
				
					if (connectionFailed) {
						RetryDialogListener dialogListener = new RetryDialogListener(ImportTask.this.activity, deviceInfo, accountName, accountType);
						new AlertDialog.Builder(activity).setMessage("Connection to device failed. Try again?").
						setPositiveButton("Yes", dialogListener).
						setNegativeButton("No", dialogListener).
						show();
					}
					else if (isCancelled() == false) {
						// The count covers contacts only.
						new AlertDialog.Builder(activity).setMessage("Imported " + importedCount + " contacts").
						setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FinalActivity.launch(activity, R.layout.pbap_finished);
							}
								}).show();
					}
				}
			});
		}
	}
}
