package com.privino.connector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends MainActivityBase implements View.OnClickListener {
	
	static final int DIALOG_ERROR = 1;
	static final int DIALOG_ABOUT = 2;
	View[] mButtons;
	boolean mControlWifi;
	boolean mControlBt;
	
	WifiController mWifiController;

	/**
	 * Three buttons, one per connection type.
	 */
	public MainActivity() {
		mControlWifi = true;
		mControlBt = true;
		mWifiController = null;
		mButtons = new View[3];
	}
	
	void initControls() {
		initBaseControls();
		
		// tags hold the connection type bits: 1 = USB, 2 = Wi-Fi, 4 = Bluetooth
		mButtons[0] = findViewById(R.id.connectorUsb);
		mButtons[0].setTag(Integer.valueOf(1));
		mButtons[0].setOnClickListener(this);
		mButtons[1] = findViewById(R.id.connectorWifi);
		mButtons[1].setTag(Integer.valueOf(2));
		mButtons[1].setOnClickListener(this);
		mButtons[2] = findViewById(R.id.connectorBt);
		mButtons[2].setTag(Integer.valueOf(4));
		mButtons[2].setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		Log.i("MainActivityBase", "Onclick:"+v);
		// The tag is the connection bit set in initControls; the view must be one of those
		// buttons.
		int type = (Integer) v.getTag();
		for(View b : mButtons)
			b.setSelected(b==v);
		// Wi-Fi bit set prepares Wi-Fi; any other choice stops the controller.
		if(mWifiController!=null && (type&2)!=0)
			mWifiController.prepareWifi();
		else
			mWifiController.stop();
		// Message type 5 tells the service which connection type the user chose.
		sendMessageToService(5, type);
	}

	void setAllowedConnection(int type) {
	}
	
	@Override
	protected void setWorkStatus(int status, int cur, int max, int allowedConnection, String authorizedName, String userMessage, String userName) {
		super.setWorkStatus(status, cur, max, allowedConnection, authorizedName, userMessage, userName);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.con_main2);

		initControls();
		mWifiController = new WifiController(this);

		doBindService();
	}
	
	@Override
	protected void onBound() {
		restartConnection();
		for(View b : mButtons)
			b.setSelected(((Integer)b.getTag()).intValue()==1);
		sendMessageToService(5, 1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.con_menu2, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clipboard entry is shown only when the service reported a non-empty history.
		menu.findItem(R.id.con_menu_clipboard).setVisible(!mClipboardEmpty);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if(id == R.id.con_menu_clipboard) {
			showDialog(DIALOG_CLIPBOARD);
		} else if(id == R.id.con_menu_about) {
			showDialog(DIALOG_ABOUT);
			
		} else if(id == R.id.con_menu_exit) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT:
        	LayoutInflater li = LayoutInflater.from(this);
        	View vAbout = li.inflate(R.layout.con_about, null);
        	TextView lAboutVersion = (TextView)vAbout.findViewById(R.id.lAboutVersion);
        	// Version line reads "v name(protocol)"; if the package info lookup fails, the text is
        	// left empty.
        	if(lAboutVersion!=null) {
        		try {
        			String packname = getPackageName();
        			PackageInfo packinfo = getPackageManager().getPackageInfo(packname, 0);
        			lAboutVersion.setText("v "+packinfo.versionName+"("+getString(R.string.protocol_version)+")");
        		}catch(Exception e) {
            		try {
            			lAboutVersion.setText("");
            		}catch(Exception ee) {
            			lAboutVersion.setText(""); //$NON-NLS-1$
            		}
        		}
        	}
        	AlertDialog.Builder b = new AlertDialog.Builder(this)
        	.setView(vAbout)
        	.setTitle(getString(R.string.con_dlg_about_title))
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setInverseBackgroundForced(true)
        	.setPositiveButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
        	});
            dialog = b.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
