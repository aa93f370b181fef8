package com.privino.migrator;

import com.privino.cloud.LocalCloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Import of the backups kept as folders in external storage (LocalCloud): no cloud to pick, each
 * backup's export.xml is read from its folder.
 */
class LocalDownloadHelper extends CloudDownloadHelper {

  @Override
  void startFlow() {
    state.cloudStore = LocalCloud.getInstance(getHost());
    startTask();
  }

  @Override
  String backupPath() {
    return LocalCloud.getBackupRoot() + "/" + selectedBackup.name + "/";
  }

  @Override
  InputStream openExport() throws IOException {
    zipFile = null;
    return new FileInputStream(state.cloudStore.readFile(backupPath() + "export.xml"));
  }
}
