package com.privino.migrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity implements View.OnClickListener {

  private boolean skipWelcome;
  private String welcomeVersion;

  public static Intent newIntent(Context context, Class<?> cls, boolean skipWelcome, String pageFolder,
                          String welcomeVersion, String buttonText) {
    Intent intent = new Intent(context, cls);
    intent.putExtra("sc", skipWelcome);
    intent.putExtra("pf", pageFolder);
    intent.putExtra("pv", welcomeVersion);
    if (buttonText != null) {
      intent.putExtra("bt", buttonText);
    }
    return intent;
  }

  @Override
  public void onClick(View view) {
    if (skipWelcome) {
      if (((CheckBox)findViewById(R.id.checkSkip)).isChecked()) {
        SharedPreferences prefs = getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("skipWelcomeVersion", welcomeVersion);
        edit.commit();
      }
    }
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    skipWelcome = getIntent().getBooleanExtra("sc", true);
    String pageFolder = getIntent().getStringExtra("pf");
    welcomeVersion = getIntent().getStringExtra("pv");
    String button = getIntent().getStringExtra("bt");
    setContentView(R.layout.main_welcome);
    WebView wv = (WebView)findViewById(R.id.main_welcome_html);
    try {
      InputStream inputStream =
          getApplicationContext().getAssets().open(pageFolder + "index.htm");
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int length;
      byte[] b = new byte[1024];
      try {
        while ((length = inputStream.read(b)) != -1) {
          buf.write(b, 0, length);
        }
      } finally {
        inputStream.close();
      }
      String html = buf.toString();
      html = html.replace("@APPNAME@", getApplicationContext().getString(R.string.app_name));
      String packageName = getPackageName();
      String version = "0.0.1";
      try {
        version = getPackageManager().getPackageInfo(packageName, 0).versionName;
        int i = version.indexOf('-');
        if (i >= 0) {
          version = version.substring(0, i);
        }
      } catch (Exception e) {}

      html = html.replace("@APPVER@", version);

      wv.loadDataWithBaseURL("file:///android_asset/" + pageFolder,
          html, "text/html", null, null);
      if (!skipWelcome) {
        findViewById(R.id.checkSkip).setVisibility(View.INVISIBLE);
      }
    } catch (IOException e) {
    }
    Button nextButton = (Button)findViewById(R.id.tlNext);
    if (button != null) {
      nextButton.setText(button);
    }
    nextButton.setOnClickListener(this);
  }
}
