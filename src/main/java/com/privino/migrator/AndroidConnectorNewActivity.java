package com.privino.migrator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privino.connector.ConnectorActivity;
import com.privino.migratorlib.BackupActivity2;
import com.privino.pbapclient.PbapInfoActivity;
import com.privino.smsarchive.ArchiveActivity;

import java.io.File;
import java.io.FilenameFilter;

public class AndroidConnectorNewActivity extends Activity implements View.OnClickListener {

  TabGroup masterPanel;
  ViewGroup masterLayout;
  View cloudView;
  View storageView;
  View pcView;
  View pbapView;
  View emptyView;
  View optimizerView;
  View messageArchiveView;
  View currentView;
  String versionName;

  private boolean isPackageInstalled(String packagename) {
     PackageManager pm = getPackageManager();
     boolean installed = true;
     try {
        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
     } catch (PackageManager.NameNotFoundException e) {
        installed = false;
     }
     return installed;
   }

  private boolean hasBackupFiles() {
    File[] files = Environment.getExternalStorageDirectory().listFiles( new FilenameFilter() {
      @Override
      public boolean accept( File dir, String name ) {
        return name.endsWith(".mea") || name.endsWith(".meb");
      }
    } );
    return files != null && files.length > 0;
  }

  View inflateView(int id) {
    View view = getLayoutInflater().inflate(id, masterLayout, false);
    masterLayout.addView(view);
    view.setVisibility(View.GONE);
    return view;
  }

  void startConnector() {
    Intent intent = new Intent(this, ConnectorActivity.class);
    // 1 selects the USB connection
    intent.putExtra("connection_type", 1);
    startActivity(intent);
  }

  void showView(View view) {
    if (currentView != null) {
      currentView.setVisibility(View.GONE);
    }
    currentView = view;
    if (currentView != null) {
      currentView.setVisibility(View.VISIBLE);
    }
  }

  void setupMain(boolean launchConnector) {
    setContentView(R.layout.mainconnectornew2);
    masterPanel = new TabGroup((TextView)findViewById(R.id.masterLabel),
                               findViewById(R.id.masterLabelImage));
    masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonCloud),
                            "Cloud Storage"));
    masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonPc),
        "PC Connection"));
    masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonStorage),
        "Local Storage"));
    masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonOptimizer),
        "Contacts Optimizer"));
    masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonMessages),
        "Message Archive"));
    boolean hasBluetooth = false;
    try {
      Class.forName("android.bluetooth.BluetoothAdapter");
      hasBluetooth = true;
    } catch ( ClassNotFoundException e ) {
    }
    if (hasBluetooth) {
      masterPanel.addItem(new TabItem(findViewById(R.id.masterButtonPbap),
          "Bluetooth"));
    } else {
      findViewById(R.id.masterButtonPbap).setVisibility(View.GONE);
    }
    masterPanel.setClickListener(this);
    masterLayout = (ViewGroup)findViewById(R.id.masterLayout);
    cloudView = inflateView(R.layout.main_cloud_layout);
    storageView = inflateView(R.layout.main_storage_layout);
    pcView = inflateView(R.layout.main_pc_layout);
    emptyView = inflateView(R.layout.main_empty_layout);
    optimizerView = inflateView(R.layout.main_optimizer_layout);
    messageArchiveView = inflateView(R.layout.main_message_archive_layout);
    if (hasBluetooth) {
      pbapView = inflateView(R.layout.main_pbap_layout);
    }

    findViewById(R.id.cloudDownload).setOnClickListener(this);
    findViewById(R.id.cloudUpload).setOnClickListener(this);
    findViewById(R.id.cloudSettings).setOnClickListener(this);
    findViewById(R.id.storageRestore).setOnClickListener(this);
    findViewById(R.id.storageBackup).setOnClickListener(this);
    findViewById(R.id.storageImport).setOnClickListener(this);
    findViewById(R.id.connectorStart).setOnClickListener(this);
    findViewById(R.id.optimizerStart).setOnClickListener(this);
    findViewById(R.id.masterButtonInfo).setOnClickListener(this);
    findViewById(R.id.messageArchiveStart).setOnClickListener(this);
    if (hasBluetooth) {
      findViewById(R.id.pbapStart).setOnClickListener(this);
    }

    if (launchConnector) {
      startConnector();
    } else {
      showView(emptyView);
    }
  }

  void openAbout(boolean skipWelcome, String pageFolder, String buttonText) {
    Intent intent = AboutActivity.newIntent(this, AboutActivity.class, skipWelcome, pageFolder,
                                            versionName, buttonText);
    startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
    if (!ProUpgradeManager.getInstance().handleActivityResult(this,
                                     requestCode, resultCode, dataIntent)) {
      super.onActivityResult(requestCode, resultCode, dataIntent);
    }
  }

  @Override
  public void onBackPressed() {
    if (currentView == null) {
      setupMain(false);
    } else if (currentView == emptyView) {
      finish();
    } else {
      showView(emptyView);
      masterPanel.reset();
    }
  }

  @Override
  public void onClick(View view) {
    Class<?> cls = null;
    if (view.getId() == R.id.masterButtonCloud) {
      showView(cloudView);
    } else if (view.getId() == R.id.masterButtonStorage) {
      findViewById(R.id.storageRestore).setVisibility(
          hasBackupFiles() ? View.VISIBLE : View.GONE);
      showView(storageView);
    } else if (view.getId() == R.id.masterButtonPc) {
      showView(pcView);
    } else if (view.getId() == R.id.masterButtonPbap) {
      showView(pbapView);
    } else if (view.getId() == R.id.masterButtonOptimizer) {
      showView(optimizerView);
    } else if (view.getId() == R.id.masterButtonMessages) {
      showView(messageArchiveView);
    } else if (view.getId() == R.id.optimizerStart) {
      if (isPackageInstalled("com.privino.optimizer")) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.privino.optimizer",
                                              "com.privino.optimizer.Optimizer"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } else {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=com.privino.optimizer")));
        } catch (ActivityNotFoundException ex) {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=com.privino.optimizer")));
        }
      }
    } else if (view.getId() == R.id.masterButtonInfo) {
      openAbout(false, "about/", "Back");
    } else if (view.getId() == R.id.pbapStart) {
      cls = PbapInfoActivity.class;
    } else if (view.getId() == R.id.cloudDownload) {
      cls = DownloadActivity.class;
    } else if (view.getId() == R.id.cloudUpload) {
      cls = UploadActivity.class;
    } else if (view.getId() == R.id.storageRestore) {
      cls = RestoreActivity2.class;
    } else if (view.getId() == R.id.storageBackup) {
      cls = BackupActivity2.class;
    } else if (view.getId() == R.id.storageImport) {
      Intent intent = new Intent(this, DownloadActivity.class);
      intent.putExtra("import", true);
      startActivity(intent);
    } else if (view.getId() == R.id.cloudSettings) {
      Intent intent = new Intent(this, DownloadActivity.class);
      intent.putExtra("settings", true);
      startActivity(intent);
    } else if (view.getId() == R.id.messageArchiveStart) {
      ProUpgradeManager.getInstance().openFeature(this, ArchiveActivity.class);
    } else if (view.getId() == R.id.connectorStart) {
      cls = ConnectorSelectorActivity.class;
    }
    if (cls != null) {
      startActivity(new Intent(this, cls));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSystemService(Context.CLIPBOARD_SERVICE);
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "1.0";
    }

    Intent intent = getIntent();
    ProUpgradeManager.getInstance().setUpBilling(this);
    if (intent != null &&
        ("com.privino.connector".equals(intent.getAction()))) {
      setupMain(true);
    } else {
      SharedPreferences prefs = getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
      setupMain(false);
      if (!prefs.getString("skipWelcomeVersion", "").equals(versionName)) {
        openAbout(true, "news/", null);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.migratormenu, menu);
    return true;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null && ("com.privino.connector".equals(intent.getAction()))) {
      startConnector();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    openAbout(false, "news/", "Back");
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    View view = findViewById(R.id.storageRestore);
    if (view != null) {
      view.setVisibility(hasBackupFiles() ? View.VISIBLE : View.GONE);
    }
  }

}
