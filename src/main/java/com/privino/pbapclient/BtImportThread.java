/*
 * Imports a phone's phonebook, and optionally its SMS, over Bluetooth on a background thread while
 * showing progress dialogs. run looks up the device, calls importPb and then importSms, and
 * finally posts a result or retry dialog to the UI thread. importPb opens an RFCOMM socket and
 * builds an Importer. The Importer's constructor opens the OBEX session, reads the phonebook size
 * and runs the whole paged download through one shared VCardParser. Cancellation arrives through
 * onCancel and is polled between requests; mCurrent counts imported entries for the final message,
 * and mConnectionFailed picks which dialog is shown.
 */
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

import com.privino.migrator.R;
import com.privino.migratorlib.FinalActivity;
import com.privino.modem.Modem;
import com.privino.obex.ObexConnection;

import java.io.IOException;
import java.util.UUID;

class BtImportThread extends ProgressHandler implements Runnable {
	ObexDevice mDevice;
	ContentResolver mContentResolver;
    BluetoothSocket mSocket;
    /**
     * mTotal is the phonebook size reported by the device; mCurrent counts entries parsed so far
     * and is shown in the final dialog.
     */
    int mTotal;
    int mCurrent;
    String mAccountName;
    String mAccountType;
    /**
     * Set by importPb, importSms or run on failure; when true, run skips the SMS step and shows
     * the retry dialog instead of the summary.
     */
    boolean mConnectionFailed;
    PowerManager.WakeLock mWakeLock;
    
    public BtImportThread (Activity activity, ObexDevice device, String paccountName, String paccountType) {
    	super(activity);
    	mDevice = device;
    	mTotal = 0;
    	mContentResolver = mActivity.getContentResolver();
    	mSocket = null;
    	// A full wake lock keeps the screen and CPU on; it is held only while importPb runs.
    	mWakeLock = ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.privino.pbap");
    	mAccountName = paccountName;
    	mAccountType = paccountType;
    }
    
    void importSms(BluetoothDevice btDevice) throws InterruptedException, IOException {
    	showProgress("Reading SMS", "Please wait", false);
    	try {
    		Modem modem = new Modem(btDevice, mContentResolver);
    		modem.readSms(this);
    	}
    	catch (IOException e) {
    		// The flag is set before rethrowing so that run's dialog offers a retry.
    		mConnectionFailed = true;
            throw e;
    	}
    }
    
    /**
     * An inner class, so it can update the outer progress, mCurrent and mTotal and read the cancel
     * flag; all of its work runs from the constructor.
     */
    class Importer {
        BluetoothSocket mSocket;
        ObexConnection mCon;
        DebugStream mDebugStream;
        VCardParser mVcardParser;
        int mNumFailures;
    	
    	
    	Importer (BluetoothSocket socket) throws IOException {
    		mSocket = socket;
    		mCon = null;
    		mDebugStream = null;
    		// On this first call mCon is still null, so reconnect only opens the OBEX session.
    		reconnect();
    		mCon.get("telecom/pb.vcf\0", "x-bt/phonebook\0".getBytes(), new byte[] {4,2,0,0}, null);
    		byte[] response = mCon.getObexParser().getRawValue((byte)76);
    		mCurrent = 0;
    		mTotal = 0;
            // The response holds the phonebook size as a 16-bit big-endian value
            if (response[0] == 8) {
            	// Example: bytes 0x01 and 0x2C give 1*256 + 44 = 300 entries; if the first byte is
            	// not 8, mTotal stays 0 and doImport sends no requests.
            	mTotal = (response[2] & 0xff)*256;
            	mTotal+= (response[3] & 0xff);
                showProgress("Reading contacts",mTotal);
            }
    		mVcardParser = new VCardParser(mActivity, BtImportThread.this, mAccountName, mAccountType);
    		doImport(mTotal);
    	}
    	
    	/**
    	 * When a session already exists, tears it down and reopens the socket, then opens a new
    	 * OBEX connection over it, wrapping both streams for hex logging when a debug stream is
    	 * set.
    	 */
    	void reconnect() throws IOException {
    		// If this is not the first connection, reopen the socket
    		if (mCon != null) { 
    			mCon.disconnect();
    			mSocket.close();
    		 	try {
    				wait(1000);
    			} 
    			catch (InterruptedException e) {
    			} 
    		 	mSocket.connect();
    		}
    		if (mDebugStream != null)
    			mCon = new ObexConnection(new DebugInputStream(mSocket.getInputStream(), mDebugStream), new DebugOutputStream(mSocket.getOutputStream(), mDebugStream));
    		else
    			mCon = new ObexConnection(mSocket.getInputStream(), mSocket.getOutputStream());
    		mCon.connect(PbapMainActivity.obexConnectUUID);
    	}
    	
    	/**
    	 * Pages through the phonebook, each request asking for every remaining entry from offset;
    	 * progress moves offset forward, and a pass with no progress counts as a failure. From the
    	 * third straight failure the session is reconnected before each retry, and the fifth skips
    	 * the entry at offset. If five more failures follow that skip with no progress in between,
    	 * the import ends.
    	 */
    	void doImport(int totalContacts) {
    		int offset = 0;
    		// -10 works as a sentinel: -10 + 3 is below any offset, so the first skip is always
    		// allowed.
    		int lastFailedOffset = -10;
    		int itemsSoFar = 0;
    		
    		while (itemsSoFar < totalContacts) {
    			// Asks for everything that is left; if the device returns fewer, the next pass
    			// resumes where parsing stopped.
    			int step = totalContacts - offset;
    			try {
    				itemsSoFar = importItem(offset, step);
    			} catch (IOException e) {
    				// A transport error is treated like an empty reply, so it counts toward
    				// mNumFailures.
    				itemsSoFar = offset;
    			}
    			// We reached the end of the phonebook
    			if (itemsSoFar == totalContacts)
    				break;
    			// Did the user ask to cancel?
    			if (isCanceled()) {
    				try {
    					mCon.disconnect();
    				} catch (IOException e2) {
    				} 
    				try {
    					mSocket.close();
    				} catch (IOException e2) {
    				} 
    				break;
    			}
    			// If failed at the start offset, increase the number of failures.
    			// Otherwise, reset the last skipped offset and continue from the new position.
    			if (itemsSoFar == offset)
    				mNumFailures++;
    			else {
    				// Any progress re-arms the skip, so bad entries that lie far apart can each be
    				// skipped.
    				lastFailedOffset = -10;
    				offset = itemsSoFar;
    			}
    			if (mNumFailures > 2) {
    				try {
    					mCon.disconnect();
    					mCon.connect(PbapMainActivity.obexConnectUUID);
    				} catch (IOException e1) {
    				} 
    			}
    			if (mNumFailures > 4) {
    				// Example: a skip at offset 10 leaves lastFailedOffset 10 and offset 11; five
    				// more failures there give 13 > 11, and the loop stops.
    				if (lastFailedOffset + 3 > offset)
    					break;
    				// Skip one contact after repeated failures at this item
    				else {
    					lastFailedOffset = offset;
    					offset++;
    					mNumFailures = 0;
    				}
    			}      	
    		}
    	}	
    	
    	/**
    	 * Sends one paged request for up to step entries starting at offset and feeds the reply to
    	 * mVcardParser. Returns offset plus the parsed count, or offset unchanged when the import
    	 * is canceled or nothing was parsed.
    	 */
    	int importItem(int offset, int step) throws IOException {
    		byte[] params = {5,2,0,0,4,2,0,1};
    		// Offset and count are written big-endian into bytes 2-3 and 6-7; offset 300 becomes
    		// 0x01, 0x2C. Bits above 16 are dropped.
    		params[2] = (byte)(offset >> 8);
    		params[3] = (byte)offset;
    		params[6] = (byte)(step >> 8);
    		params[7] = (byte)step;
    		
    		if (!isCanceled()) {
        		Log.i("BT","going to import offset "+offset+" count "+step);
    			mCon.get("telecom/pb.vcf\0", "x-bt/phonebook\0".getBytes(), params, mVcardParser);
        		Log.i("BT","imported "+mVcardParser.itemsParsed+" offset "+offset+" count "+step);
    			if (!isCanceled() && mVcardParser.itemsParsed != 0) {
    				// Success clears the failure streak, so the reconnect and skip thresholds in
    				// doImport start over.
    				mNumFailures=0;
    				mCurrent += mVcardParser.itemsParsed;
    				return offset + mVcardParser.itemsParsed;
    			} 
    		}
    		return offset;
    	}    		
    }
    
    void importPb(BluetoothDevice btDevice) throws IOException {
    	try {
    		if (mWakeLock != null) {
        		mWakeLock.acquire();
    		}
    	}
    	catch (Exception e) {
    		
    	}
		showProgress("Reading contacts", "Please wait", false);
		mConnectionFailed = false;
		BluetoothSocket socket = null;
		try {
			socket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("0000112F-0000-1000-8000-00805F9B34FB"));
			socket.connect();
		} catch (IOException e) {
			// A failed connect releases the socket and wake lock here, because the finally block
			// below covers only the import.
			mConnectionFailed = true;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
				}
			}
			try {
				if (mWakeLock != null) {
					mWakeLock.release();
				}
			}
			catch (Exception e2) {
			}
			throw e;
		}
    	// The socket is closed and the lock released even if the Importer throws.
    	try {
			new Importer(socket);
    	}
    	finally {
    		socket.close();
        	try {
        		if (mWakeLock != null) {
            		mWakeLock.release();
        		}
	    	}
	    	catch (Exception e) {
	    	}
    	}
    }
    
	public void run() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is stopped first because an ongoing scan slows RFCOMM connections.
			btAdapter.cancelDiscovery();
			BluetoothDevice btDevice = btAdapter.getRemoteDevice(mDevice.address);
		
			if (mDevice.importPb)
				importPb(btDevice);
			// SMS import runs only if the phonebook step did not fail.
			if (!mConnectionFailed && mDevice.importSms)
				importSms(btDevice);
		}
		catch (Exception e) {
			// Any exception, runtime ones included, leads to the retry dialog.
			mConnectionFailed = true;
		}
		// No dialogs are posted to an activity that is closing.
		if (mActivity.isFinishing())
			return;
		
		mActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	dismissProgressBody();
		    	if (mConnectionFailed) {
		    		// One listener handles both buttons and receives the device and account
		    		// details.
		    		DialogInterface.OnClickListener listener = new PbapTryAgainDialogHandler(mActivity, mDevice, mAccountName, mAccountType);
		    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
		    		.setMessage("Connection to device failed. Try again?")
		    		.setPositiveButton("Yes",listener)
		    		.setNegativeButton("No",listener);
		    		builder.show();
		    	}
		    	else {
		    		// A canceled import ends without a summary.
		    		if (!isCanceled()) {
			    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			    		builder.setMessage("Imported " + mCurrent + " contacts")
			    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
						    	FinalActivity.show(mActivity, R.layout.pbap_finished);
							}
						})
			    		.show();
		    		}
		    	}
		    }
		});
	}
	
	/**
	 * Runs when the user cancels the progress dialog; doImport and importItem poll the flag it
	 * sets between requests.
	 */
	public void onCancel (DialogInterface dialog) {
		setCanceled();
		dismissProgress();
	}
}
