/*
 * Connection page helper for USB debugging. It installs the ADB layout and, according to the work
 * status, switches its hint between asking the user to enable ADB, asking them to connect USB, and
 * hiding.
 */
package com.privino.migrator;

import android.app.Activity;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.privino.connector.MainActivityBase;

class AdbHelper implements IConHelper{
    TextView mHintText;
    View mHintLayout;
    @Override
    public void onCreate(MainActivityBase act){
        Activity activity=act;
        activity.setContentView(R.layout.con_main_adb);
        mHintLayout=activity.findViewById(R.id.hintLayout);
        mHintText=(TextView)activity.findViewById(R.id.hintText);
        mHintText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public boolean showIp(){return false;}
    @Override
    public void onSetWorkStatus(Activity activity, int workStatus){
        // Status 1 or below, with the ADB setting read as "0", shows the enable-ADB hint. A
        // missing setting returns null, fails the match and falls through to the USB hint. Status
        // 2 always shows the USB hint, and 3 or more hides both views.
        if (workStatus < 2 && "0".equals(Settings.Secure.getString(activity.getContentResolver(), Settings.Global.ADB_ENABLED))) {
            mHintLayout.setVisibility(View.VISIBLE);
            mHintText.setVisibility(View.VISIBLE);
            mHintText.setText(R.string.con_phoneAdbEnable);
        } else {
            if (workStatus < 3) {
                mHintLayout.setVisibility(View.VISIBLE);
                mHintText.setVisibility(View.VISIBLE);
                mHintText.setText(R.string.strUsbConnect);
            } else {
                mHintLayout.setVisibility(View.INVISIBLE);
                mHintText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause(MainActivityBase act){
    }

}
