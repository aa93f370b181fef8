package com.privino.connector;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.privino.connector.core.ConnectorListener;
import com.privino.connector.core.ConnectorWorker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ConnectorWorkerForService extends ConnectorWorker implements ConnectorListener {
	static final String TAG = "ConnectorWorkerForService";
	
	/**
	 * Codes sent as ConnectorMessage.mCode and matched in MainActivityBase.processMessage; 5 is
	 * unused.
	 */
	static final int NOTIFY_WORK_STATUS = 1; 
	static final int NOTIFY_REQUEST_BT = 2; 
	static final int NOTIFY_REQUEST_AUTHORIZE_PC = 3; 
	static final int NOTIFY_CLIPBOARD_CHANGED = 4;
	static final int NOTIFY_REQUEST_CAMERA = 6;
	
	String mAuthorizedName;
	String mUserName;
	String mUserMessage;
	int mProgressCur;
	int mProgressMax;
	int mStatus;
	
	Timer mIdleTimer;
	int mIdleTime;
	
	Vector<Messenger> mClients; 

	ConnectorWorkerForService() {
		mAuthorizedName = "";
		mUserName = "";
		mProgressCur = 0;
		mProgressMax = 0;
		mStatus = 1;
		mClients = new Vector<Messenger>();
		mIdleTime = 0;
		
		// after more than 5 idle seconds fall back to status 1 unless the status is 0
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (ConnectorWorkerForService.this) {
                mIdleTime++;
                if(mIdleTime>5) {
					if(mStatus!=0) {
						mStatus = 1;
						sendCurrentStatus();
					}
                }
				}
			}
		};
		mIdleTimer = new Timer();
		mIdleTimer.schedule(timerTask, 1000, 1000);
	}
	
	/**
	 * Duplicates and null are ignored; a new client immediately gets the current clipboard size.
	 */
	synchronized void addClient(Messenger client) {
		if(client!=null && !mClients.contains(client)) {
			mClients.add(client);
			notifyClipboardChanged(getClipboardHelper().size());
		}
	}
	
	synchronized void removeClient(Messenger client) {
		if(client!=null) mClients.remove(client);
	}
	
	/**
	 * One Message is reused for all clients; a failed send to one client is logged and the rest
	 * still get it.
	 */
	synchronized void sendMessage(ConnectorMessage cm) {
		if(mClients.isEmpty())
			return;
	    Message msg = Message.obtain(null, 0);
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("CM", cm);
	    msg.setData(bundle);
		for(Messenger client : mClients)
			try {
				client.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Message what 1 carries the clipboard under key "CH", matching the activity's handler.
	 */
	synchronized void sendClipboard() {
		if(mClients.isEmpty())
			return;
	    Message msg = Message.obtain(null, 1);
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("CH", mClipboardHelper);
	    msg.setData(bundle);
		for(Messenger client : mClients)
			try {
				client.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void requestAuthorizePc(String pin, String pcname) {
		Log.i(TAG, "requestAuthorizePc("+pin+","+pcname+")");
		// Remembered so later status messages show which PC is being authorized.
		mAuthorizedName = pcname;
		// The pin travels in the userMessage slot and pcname in authorizedName; the receiver reads
		// them back from those fields.
		sendMessage(new ConnectorMessage(NOTIFY_REQUEST_AUTHORIZE_PC, 0, 0, 0, 0, pcname, pin, ""));
	}
	
	@Override
	public void requestCamera(int param) {
		sendMessage(new ConnectorMessage(NOTIFY_REQUEST_CAMERA, 0, param, 0, 0, "", "", ""));
	}

	@Override
	public void setAuthorizedName(String pcname) {
		mAuthorizedName = pcname;
	}

	@Override
	public boolean isAcceptingNewConnection() {
		return true;
	}

	void sendCurrentStatus() {
		sendMessage(new ConnectorMessage(NOTIFY_WORK_STATUS, mStatus, mProgressCur, mProgressMax, mAllowedConnection, mAuthorizedName, mUserMessage, mUserName));
	}

	@Override
	synchronized public void notifyStatus(int status) {
		// with USB debugging off, statuses below 4 are reported as 0
        if("0".equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ADB_ENABLED))) {
        	if(status<4)
        		status = 0;
        } else {
        	if(status==0)
        		status = 1;
        }
		mStatus = status;
		mIdleTime = 0;
		sendCurrentStatus();
	}

	@Override
	public void notifyProgress(int curr, int max) {
		mProgressCur = curr;
		mProgressMax = max;
		sendCurrentStatus();
	}

	@Override
	public void notifyUserName(String username) {
		mUserName = username;
		sendCurrentStatus();
	}

	@Override
	public void notifyUserMessage(String message) {
		mUserMessage = message;
		sendCurrentStatus();
	}

	@Override
	public void notifyVersionAlert(String url) {
	}


	@Override
	public void notifyRequestBluetooth() {
		sendMessage(new ConnectorMessage(NOTIFY_REQUEST_BT, 0, 0, 0, 0, "", "", ""));
	}

	@Override
	public ConnectorListener getListener() {
		return this;
	}

	@Override
	public void notifyClipboardChanged(int size) {
		sendMessage(new ConnectorMessage(NOTIFY_CLIPBOARD_CHANGED, size, 0, 0, 0, "", "", ""));
	}
}
