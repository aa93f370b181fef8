package com.privino.billing;

import android.app.Activity;

public class ProActivity extends Activity {
	/**
	 * Always reports pro, whatever runPlay is.
	 */
	public boolean isPro(boolean runPlay) { return true; }
	protected void onSetPro(boolean pro) {}
	void setPro(boolean pro) {}
}
