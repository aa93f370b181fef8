package com.privino.migrator;

import android.os.Bundle;

import com.privino.cloud.CloudProvider;

public class DownloadActivity extends BaseDownloadActivity {

  @Override
  void onProUpgradeChanged(boolean isPro) {
    if (isPro) {
      MigrateBaseActivity.getInstance().onItemAction((CloudProvider)null, 0);
    } else {
      MigrateBaseActivity.getInstance().startFlow();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean settings = getIntent().getBooleanExtra("settings", false);
    boolean importMode = getIntent().getBooleanExtra("import", false);
    MigrateBaseActivity activity = MigrateBaseActivity.getInstance();
    if (importMode) {
      titleLabel.setText("Import");
      if (activity == null || !(activity instanceof LocalDownloadHelper)) {
        MigrateBaseActivity.setInstance(new LocalDownloadHelper());
      }
    } else if (settings) {
      titleLabel.setText("Settings");
      if (activity == null || !(activity instanceof CloudSelectFragment)) {
        MigrateBaseActivity.setInstance(new CloudSelectFragment());
      }
    } else {
      if (activity == null ||
          (activity instanceof CloudSelectFragment ||
           activity instanceof LocalDownloadHelper)) {
        MigrateBaseActivity.setInstance(new CloudDownloadHelper());
      }
    }

    presenter = MigrateBaseActivity.getInstance();
    presenter.start(this, savedInstanceState != null);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

}
