/*
 * Shows a version-conflict dialog that compares this app's version with a client's version, and
 * can send the user to the store page of this package. run() builds and shows the dialog, and the
 * same object handles its button clicks. isShown is true from run() until any button is pressed.
 */
package com.privino.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

 class VersionAlert implements  Runnable, DialogInterface.OnClickListener
{
  public boolean isShown;
  Context mContext;

  int mVersion;
  int mClientVersion;

  /**
   * Integer.parseInt throws NumberFormatException if clientversion is not a decimal integer; the
   * setter below does the same.
   */
  public VersionAlert(Context context, int  version, String clientversion){mContext = context;  mVersion = version; mClientVersion = Integer.parseInt(clientversion);}

  public void VersionAlertSet(int  version, String clientversion){mVersion = version; mClientVersion = Integer.parseInt(clientversion);}



  @Override
  public void onClick(DialogInterface dialog, int id)
	{
		isShown = false;
		dialog.cancel();
		// Only the Download button, added in the else branch of run(), leads to the market URI
		// built from this app's package name.
		if(id == DialogInterface.BUTTON_POSITIVE)
		{
			PackageManager  packageManager = mContext.getPackageManager();

			String packagename = mContext.getPackageName();

			String url = "market://details?id=" + packagename;

			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(url));

			List<ResolveInfo> resolveInfo =  packageManager.queryIntentActivities(intent,65536);

			// The activity is started only when something resolves the market URI, so a device
			// without a store app just closes the dialog.
			if(resolveInfo.size() >0)
			{
				mContext.startActivity(intent);
			}
		}
	}



  @Override
  public void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder( mContext );

    builder.setTitle( R.string.con_dlg_title_versionConflict );


    // Example: app version 5 against client 3 gives the ME message with only OK. Equal versions,
    // or a client ahead of the app, give the CON message.
    if(mVersion > mClientVersion)
    {
        builder.setMessage( R.string.con_versionConflictMessageME );
	builder.setNeutralButton( R.string.btn_ok,      this );
    }
    else
    {
	builder.setMessage( R.string.con_versionConflictMessageCON );

    	// A string resource equal to "1" acts as the switch that adds Close and Download in place
    	// of the single OK button.
    	if("1".equals(mContext.getString(R.string.con_versionDownloadButton)))
{
 builder.setNeutralButton( R.string.btn_close,      this );

	builder.setPositiveButton( R.string.btn_download,      this );
}


else
 builder.setNeutralButton( R.string.btn_ok,      this );
    }

    isShown = true;

    builder.show();
  }
}
