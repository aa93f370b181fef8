/*
 * Dialog button handler that starts a new ImportTask on a fresh thread when the positive button is
 * pressed, passing the same activity, device and account; any other button does nothing.
 */
package com.privino.pbapclient;

import android.app.Activity;
import android.content.DialogInterface;

class RetryDialogListener implements android.content.DialogInterface.OnClickListener {
	Activity    mActivity;
	DeviceInfo  mDevice;
	
	String      mAccountName;
	String      mAccountType;
	
	public RetryDialogListener(Activity activity, DeviceInfo device, String accountName, String accountType) {
		mActivity = activity;
		mDevice = device;

		mAccountName = accountName;
		mAccountType = accountType;
	}
	
	public void onClick(DialogInterface arg0, int arg1) {
		if (arg1 == DialogInterface.BUTTON_POSITIVE) {
	    	new Thread(new ImportTask(mActivity, mDevice, mAccountName, mAccountType)).start();				
		}
	}
}
