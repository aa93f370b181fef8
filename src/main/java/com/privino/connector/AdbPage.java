/*
 * Shows the ADB connection screen and switches its two hint views by connection state. showLayout
 * must run before updateState, because it binds the activity's views and takes hintView and
 * hintLinkView as this page's status and hint text. updateState asks the injected AdbSettings
 * whether ADB is off.
 */
package com.privino.connector;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.privino.migrator.R;

class AdbPage extends ConnectorPage {
    TextView statusText;
    TextView hintText;
    AdbSettings adbHelper;

    public AdbPage(AdbSettings adbHelper) {
        this.adbHelper = adbHelper;
    }

    @Override
    public void showLayout(ConnectorActivity activity) {
        activity.setContentView(R.layout.con_main_adb);
        activity.bindViews();
        statusText = activity.hintView;
        hintText = activity.hintLinkView;
    }

    @Override
    void updateState(Activity activity, int state) {
        // State 0 or 1 with ADB off asks the user to enable it; state 1 with ADB on falls to the
        // next branch and shows the USB connect text.
        if (state < 2 && adbHelper.isAdbDisabled(activity.getContentResolver())) {
            hintText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.con_phoneAdbEnable);
        } else if (state < 3) {
            hintText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.strUsbConnect);
        } else {
            statusText.setVisibility(View.INVISIBLE);            
            hintText.setVisibility(View.INVISIBLE);
        }
    }
}
