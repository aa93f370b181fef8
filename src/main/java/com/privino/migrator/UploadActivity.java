package com.privino.migrator;

import android.os.Bundle;

/**
 * Host of the cloud backup: its presenter is BackupFragment.
 */
public class UploadActivity extends BaseDownloadActivity {

  @Override
  void onProUpgradeChanged(boolean isPro) {
    if (isPro) {
      BackupFragment.getInstance().onItemAction(null, 0);
    } else {
      BackupFragment.getInstance().startFlow();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    titleLabel.setText("Backup");
    presenter = BackupFragment.getInstance();
    presenter.start(this, savedInstanceState != null);
  }
}
