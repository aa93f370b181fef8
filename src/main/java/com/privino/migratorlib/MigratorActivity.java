/*
 * Base activity for the migrator screens. On creation it builds the settings holder and passes
 * itself to ResourcesBase, and each resume reloads the stored email and password. Subclasses call
 * setupRate after setting their layout to wire an optional rate prompt, and call errorMsg to show
 * a formatted toast.
 */
package com.privino.migratorlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.privino.migrator.R;

public class MigratorActivity extends Activity
{
	public static final String ACTION = "action";
	public static final String ACTION_UPLOAD = "upload";
	public static final String ACTION_DOWNLOAD = "download";
	View mRateView1;
	View mRateView2;

	MigratorSettings mSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSettings = new MigratorSettings(this);
		ResourcesBase.setContext(this);
	}
	
	protected void setupRate()
	{
		// Both rate views are optional, and null means the current layout does not contain them.
		mRateView1 = (View) findViewById(R.id.tlRate);
		if (mRateView1 != null) {
			mRateView1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Tries the store app's market URI first, then falls back to the web store
					// page, and does nothing if neither can be opened.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privino.migrator"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						try {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.privino.migrator"));
							startActivity(intent);
						} catch (ActivityNotFoundException e1) {}
					}
					showRateView(false);
				}
			});
		}

		mRateView2 = (View) findViewById(R.id.textRate);
		
		// The rate views start hidden, and callers show them with showRateView(true).
		showRateView(false);
	}
	
	protected void showRateView(boolean show)
	{
		if (mRateView1 != null)
			mRateView1.setVisibility(show ? View.VISIBLE : View.GONE);
		
		if (mRateView2 != null)
			mRateView2.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Rereads the preferences so the in-memory email and password match what is stored each
		// time the activity returns.
		mSettings.readPrefs();
	}

	void errorMsg(int resId, Object param)
	{
		// The resource string must contain one format specifier to receive param.
		Toast.makeText(this, String.format(this.getString(resId), param), Toast.LENGTH_LONG).show();
	}

	MigratorSettings getSettings()
	{
		return mSettings;
	}
}
