/*
 * Base activity that prepares an optional rate-the-app prompt. initRateViews must run after a
 * layout containing tlRate and textRate is set, since it finds them with findViewById; it hides
 * both and makes the button open the store listing, first through the market scheme and then
 * through the web page, before hiding the prompt again. setRateVisible ignores views the layout
 * does not contain. showToast formats a string resource with one argument and shows it as a long
 * toast.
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

public class RateAppActivity extends Activity {
    View rateButton;
    View rateText;
    void showToast(int contentId, Object arg)
    {
        // The resource must hold a format specifier for arg, for example "%s"; extra specifiers
        // with no argument make String.format throw.
        String content = String.format(this.getString(contentId), arg);
        Toast msg = Toast.makeText(this, content, Toast.LENGTH_LONG);
        msg.show();
    }
    protected void setRateVisible(boolean visible) {
        if (rateButton != null)
            rateButton.setVisibility(visible?View.VISIBLE:View.GONE);
        if (rateText != null)
            rateText.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The version name is looked up once per process and cached in ResourcesBase, which every
        // server request reads. Failures leave it empty, so the lookup is retried next time.
        ResourcesBase.setContext(this);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }


	protected void initRateViews() {
        rateButton = findViewById(R.id.tlRate);
        if (rateButton != null) {
            rateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privino.migrator"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // If no app handles the market URI the web URL is tried; if that also
                        // fails nothing opens, and the prompt is still hidden below.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.privino.migrator")));
                        } catch (ActivityNotFoundException ex2) {}
                    }
                    setRateVisible(false);
                }
            });
        }
        rateText = findViewById(R.id.textRate);
        // The prompt starts hidden; a later setRateVisible(true) is needed to show it.
        setRateVisible(false);
	}
}
