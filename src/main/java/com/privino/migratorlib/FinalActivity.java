/*
 * Shows a closing screen whose layout comes from the "resId" extra, defaulting to backupfinished,
 * with the rating views visible at once. launch starts it and finishes the caller, and tapping
 * tlStartAgain closes it.
 */
package com.privino.migratorlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privino.migrator.R;

public class FinalActivity extends RateAppActivity implements View.OnClickListener
{
	public static void launch(Activity act, int viewLayout)
	{
		Intent intent = new Intent(act, FinalActivity.class);
		intent.putExtra("resId", viewLayout);
		act.startActivity(intent);
		act.finish();
	}

	public void onClick(View v)
	{
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int resId = intent.getIntExtra("resId", R.layout.backupfinished);
		this.setContentView(resId);

		findViewById(R.id.tlStartAgain).setOnClickListener(this);
		initRateViews();
		setRateVisible(true);
	}
}
