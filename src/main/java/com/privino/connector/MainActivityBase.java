package com.privino.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privino.connector.core.ClipboardHelper;

/**
 * Talks to ConnectorService through Messengers: outgoing int message types with replies to
 * mMessenger, incoming what 0 (ConnectorMessage) and 1 (clipboard).
 */
public class MainActivityBase extends Activity implements AuthorizationProcess {
	static final String TAG = "MainActivityBase";
	
	public static final int DIALOG_CLIPBOARD = 0;
	
	public static final int BLUETOOTH_START = 11150;
	public static final int CAMERA_START = 11151;

	ImageView mImageView;
	TextView mTextViewStatus;
	TextView mTextViewUser;
	ProgressBar mProgressBar;
	Bitmap ledOff;
	Bitmap ledOn;
	Bitmap ledWork;
	Bitmap ledUnAuth;
	Bitmap ledCurrent;
	View mClipboardHistory;
	boolean mClipboardEmpty;
	int mAllowedConnection;
	int mPort;
	
	ClipboardHelper mClipboardHelper;
	boolean mIsBound;
	
	protected Messenger mService;
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection mConnection = new ServiceConnection() {
		// Message type 1 registers this activity's messenger before the subclass hook runs.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
            sendMessageToService(1, 0);
            onBound();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			Log.d(TAG, "onServiceDisconnected "+className.getClassName());
		}
	};

	public MainActivityBase() {
		super();
	}
	
	/**
	 * Must run after setContentView, since every view is looked up by id.
	 */
	protected void initBaseControls() {
		mAllowedConnection = 0;
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		mTextViewStatus = (TextView) findViewById(R.id.MainTextViewStatusMessage);
		mTextViewUser = (TextView) findViewById(R.id.MainTextViewUserMessage);

		ledOff = BitmapFactory.decodeResource(getResources(), R.drawable.con_led_off);
		ledOn = BitmapFactory.decodeResource(getResources(), R.drawable.con_led_on);
		ledWork = BitmapFactory.decodeResource(getResources(), R.drawable.con_led_work);
		ledUnAuth = BitmapFactory.decodeResource(getResources(), R.drawable.con_led_unauth);
		ledCurrent = ledOff;

		mImageView = (ImageView) findViewById(R.id.ImageView01);

		mIsBound = false;
		
		mClipboardEmpty = true;
		mClipboardHistory = findViewById(R.id.con_clipboard);
		if(mClipboardHistory!=null) {
			mClipboardHistory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessageToService(8, 0);
				}
			});
			mClipboardHistory.setVisibility(View.INVISIBLE);
		}
	}
	
	/** Called when the activity is about to be hidden. */
	@Override
	protected void onPause() {
		doUnbindService();
		super.onPause();
	}

	/** Called when the activity is again brought to the foreground. */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mIsBound)
			doBindService();
	}

	protected void doBindService() {
		// Started as well as bound so the service outlives the binding.
		startService(new Intent(this, ConnectorService.class));
		bindService(new Intent(this, ConnectorService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
            // Message type 2 unregisters this client before unbinding; mIsBound stays true if
            // unbinding throws.
            sendMessageToService(2, 0);
            try {
                unbindService(mConnection);
                mIsBound = false;
    		} catch(Exception ignore) {
        	}
		}
	}
	
	/**
	 * Empty pcname gives the generic connected text; username is appended in parentheses only when
	 * non-empty. Both must be non-null.
	 */
	String connectedMessage(String pcname, String username) {
		StringBuilder sb = new StringBuilder();
		if(pcname.length()>0) 
	    	sb.append(getString(R.string.con_stConnectedTo)).append(pcname);
	    else
	    	sb.append(getString(R.string.con_stConnected));
	    if(username.length()>0)
	    	sb.append(" (").append(username).append(')');
	    return sb.toString();
	}
	
	protected void setWorkStatus(int status, int cur, int max, int allowedConnection, String authorizedName, String userMessage, String userName) {
		mAllowedConnection = allowedConnection;
		// A max of 0 or less hides the progress bar instead of showing an empty bar.
		if(max<=0) {
			mProgressBar.setVisibility(View.INVISIBLE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setMax(max);
			mProgressBar.setProgress(cur);
		}
		mImageView.setImageBitmap(getProperBitmap(status));
	    // Status 2 means awaiting authorization, above 1 means connected, 0 or 1 waiting; with the
	    // Wi-Fi bit set the local IP is shown.
	    if(status==2) {
	    	mTextViewStatus.setText(R.string.con_stAuthorization);
	    } else if(status>1) {
	    	mTextViewStatus.setText(connectedMessage(authorizedName, userName));
	    } else {
		    if((mAllowedConnection&2)!=0) {
		    	mTextViewStatus.setText(getString(R.string.con_stListenOn)+WifiHelper.getLocalIpAddress(this)+":"+mPort);
		    } else {
		    	mTextViewStatus.setText(getString(R.string.con_stWaiting));
		    }
	    }
	    mTextViewUser.setText(userMessage);
	}

	public void startBluetooth() {
        // Type 3 starts Bluetooth, 6 starts the connection, 7 stops it.
        sendMessageToService(3, 0);
	}
	
	public void stopConnection() {
        sendMessageToService(7, 0);
	}
	
	public void restartConnection() {
        sendMessageToService(6, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BLUETOOTH_START) {
			if (resultCode == RESULT_OK)
				startBluetooth();
		} else if(requestCode == CAMERA_START) {
			// data may be null when the camera activity returns without a result; the result code
			// and optional file name go to the service as type 9.
			String filename = data != null ? data.getStringExtra("result_filename") : null;
	        sendMessageToService(9, resultCode, filename);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        Bundle b;
	        ConnectorMessage cm;
	        ClipboardHelper ch;
	        b = msg.getData();
	        // Class loaders are set before unparceling so the custom Parcelable classes resolve.
	        switch (msg.what) {
	        case 0:
				b.setClassLoader(ConnectorMessage.class.getClassLoader());
	            cm = b.getParcelable("CM");
	            processMessage(cm);
	            break;
	        case 1:
				b.setClassLoader(ClipboardHelper.class.getClassLoader());
	            ch = b.getParcelable("CH");
	            processClipboardHelper(ch);
	            break;
	        default:
	            super.handleMessage(msg);
	        }
	    }
	}

	void processMessage(ConnectorMessage cm) {
    	// codes as ConnectorController sends them
    	switch(cm.mCode) {
    	case 2:
    	    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	    startActivityForResult(enableBtIntent, BLUETOOTH_START);
    		break;
    	case 3:
    		Log.e(TAG, "RequestAuthorize");
    		// The prompt is posted to the window handler so the dialog is built on the UI thread;
    		// the pin arrives in mUserMessage.
    		getWindow().getDecorView().getHandler().post(new AuthorizationWorker(this, this, cm.mUserMessage, cm.mAuthorizedName));
    		break;
    	case 4:
    		mPort = cm.mStatus;
    		break;
    	case 5:
    		notifyClipboardChanged(cm.mStatus);
    		break;
    	case 6:
	        Intent cameraIntent = new Intent(this, CameraActivity.class);
	        // For camera requests the progress field carries the camera selection.
	        cameraIntent.putExtra("CAMERA", (int) cm.mProgressCur); // front or back
	        startActivityForResult(cameraIntent, CAMERA_START);
	        break;
    	case 1:
    		setWorkStatus(cm.mStatus, (int) cm.mProgressCur, (int) cm.mProgressMax, cm.mAllowedConnection, cm.mAuthorizedName, cm.mUserMessage, cm.mUserName);
    		break;
    	default:
    		break;
    	}
	}
	
	void notifyClipboardChanged(int hcount) {
		// A count of 0 hides the clipboard button; any other count shows it.
		mClipboardEmpty = hcount==0;
		if(mClipboardHistory!=null)
			mClipboardHistory.setVisibility(mClipboardEmpty ? View.INVISIBLE : View.VISIBLE);
	}
	
	void processClipboardHelper(ClipboardHelper ch) {
		mClipboardHelper = ch;
		showDialog(DIALOG_CLIPBOARD);
	}
	
	/**
	 * Status 0-1 off, 2-3 unauthorized, 4-8 on, above 8 working.
	 */
	Bitmap getProperBitmap(int status) {
        return status<2 ? ledOff : 
        	status<4 ? ledUnAuth : 
        		status<= 8 ? ledOn : ledWork;
	}

	protected void onBound() {
	}
	protected void sendMessageToService(int type, int arg) {
		sendMessageToService(type, arg, null);
	}
	protected void sendMessageToService(int type, int arg, String inf) {
        // Messages sent while unbound are dropped after logging, not queued.
        if (mService == null) {
        	Log.e(TAG, "sendMessageToWorker: service is NULL");
        	return;
        }
        Message msg;
        try {
            msg = Message.obtain(null, type, arg, 0);
            // replyTo lets the service address answers back to this activity.
            msg.replyTo = mMessenger;
            if(inf!=null) {
                Bundle bundle = new Bundle();
                bundle.putString("result_filename", inf);
                msg.setData(bundle);
            }
            mService.send(msg);
        } catch (RemoteException ignored) {
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setAdapter(new ClipboardListAdapter(mClipboardHelper, getLayoutInflater()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		return builder.create();
	}

	class ClipboardListAdapter extends BaseAdapter {
		ClipboardHelper mClipboard;
		LayoutInflater mLi;
		public ClipboardListAdapter(ClipboardHelper clipboard, LayoutInflater li) {
			mClipboard = clipboard;
			mLi = li;
		}
		@Override
		public int getCount() {
			return mClipboard.size();
		}
		@Override
		public Object getItem(int position) {
			return mClipboard.itemAt(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup v;
			if (convertView == null) {
				v = (ViewGroup)mLi.inflate(R.layout.con_clipboard_item, null);
			} else {
				v = (ViewGroup) convertView;
			}
			// Items are expected to be Strings.
			String obj = mClipboard.itemAt(position);
            TextView tView1 = (TextView)v.findViewById(android.R.id.text1);
            tView1.setText(obj);
			return v;
		}
	}

	@Override
	public void setAuthorized(boolean allow) {
    	// Type 4 carries the decision as 1 for allow, 0 for deny.
    	sendMessageToService(4, allow?1:0);
    }
}
