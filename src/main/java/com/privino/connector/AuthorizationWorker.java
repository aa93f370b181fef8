package com.privino.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class AuthorizationWorker implements Runnable, DialogInterface.OnClickListener {
	
	AuthorizationProcess mListener;
	String mPcname;
	String mPin;
	Context mContext;
	
	public AuthorizationWorker(Context context, AuthorizationProcess listener, String pin, String name) {
		mListener = listener;
		mContext = context;
		mPin = pin;
		mPcname = name;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		mListener.setAuthorized(id==DialogInterface.BUTTON_POSITIVE);
		dialog.cancel();
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.con_pin_authorize1) + mPcname + 
		    	mContext.getString(R.string.con_pin_authorize2) + mPin)
		    	.setPositiveButton(mContext.getString(R.string.btn_allow), this)
		    	.setNegativeButton(mContext.getString(R.string.btn_deny), this)
		    	.setCancelable(false);
		builder.show();
	}
}
