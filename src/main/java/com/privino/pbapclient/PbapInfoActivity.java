/*
 * Shows an information screen before the Bluetooth import activity, unless the user chose to skip
 * it for the running app version. The version name comes from the package manager and is stored in
 * this activity's private preferences when the skip box is ticked; proceed then opens the purchase
 * flow or the main activity.
 */
package com.privino.pbapclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.privino.migrator.ProUpgradeManager;
import com.privino.migrator.R;

public class PbapInfoActivity extends Activity implements View.OnClickListener {
	String appVersion;
	
	void proceed() { 
		ProUpgradeManager upMgr = ProUpgradeManager.getInstance();
		upMgr.setUpBilling(this);
		
		// Without the pro upgrade the buy intent is started and this activity stays open; only for
		// pro users does it move on and finish.
		if (upMgr.isPro() == false) {
	    	Intent intent = upMgr.buildBuyIntent(this);
	    	startActivity(intent);
		}
		else {
			startActivity(new Intent(this, PbapMainActivity.class));
			finish();
		}		
	}
	
	
	@Override
	public void onClick(View v) {
		CheckBox check = (CheckBox) findViewById(R.id.checkSkip);
		if ((check != null) && (check.isChecked() == true)) {
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("skipPbapVersion", appVersion);
			editor.commit();
		}
		
		proceed();
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSystemService(CLIPBOARD_SERVICE);

        try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "1.0";
		}

		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		// The stored version must equal the running one, so after an update the screen appears
		// again.
		if (prefs.getString("skipPbapVersion", "").equals(appVersion)) { 
			proceed();
		} else {
	        setContentView(R.layout.pbap_info);
	        findViewById(R.id.tlClose).setOnClickListener(this);
		}
    }
}
