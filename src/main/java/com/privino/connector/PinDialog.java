/*
 * Asks the user to allow a device by showing its name and PIN in a dialog, and reports the answer
 * to the AuthorizationListener exactly once. run must be called on a thread that can show dialogs.
 * A static flag keeps a second dialog from opening while one is up, and answered stops a button
 * press and the dismiss that follows from both reporting.
 */
package com.privino.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privino.migrator.R;

public class PinDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, Runnable
{

	AuthorizationListener listener;
	Context context;
	String pin;
	String deviceName;
	boolean answered = false;
	/**
	 * Shared across instances; run sets it and onDismiss clears it.
	 */
	static boolean dialogShowing = false;

	public PinDialog(Context c, AuthorizationListener listener, String pin, String deviceName)
	{
		this.listener = listener;
		context = c;
		this.pin = pin;
		this.deviceName = deviceName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		answered = true;
		listener.onAuthorizationResult(which == DialogInterface.BUTTON_POSITIVE);
		// cancel dismisses the dialog, so onDismiss runs but finds answered already set.
		dialog.cancel();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		dialogShowing = false;
		if (!answered) {
			// Closed without a button, such as by back or an outside tap: counts as a denial.
			answered = true;
			listener.onAuthorizationResult(false);
		}
	}

	@Override
	public void run()
	{
		// While another dialog is showing, this request is dropped without calling the listener.
		if (!dialogShowing) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getString(R.string.con_pin_authorize1) + deviceName + context.getString(R.string.con_pin_authorize2) + pin).
			     setPositiveButton(context.getString(R.string.btn_allow), this)
				.setNegativeButton(context.getString(R.string.btn_deny), this);
			AlertDialog d = dialog.create();
			d.setOnDismissListener(this);
			d.show();
			dialogShowing = true;
		}
	}

}
