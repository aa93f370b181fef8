package com.privino.migrator;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.privino.cloud.BackupInfo;
import com.privino.cloud.CloudProvider;
import com.privino.cloud.CloudProvider.CloudListFragment;
import com.privino.cloud.Result;
import com.privino.migratorlib.MobilEditExporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restore from a cloud: pick the cloud, log in, pick a backup, then the steps of MigrateBaseActivity.
 * A backup is the folder "/Backups/<name>/" of the cloud, its data in export.zip.
 */
class CloudDownloadHelper extends MigrateBaseActivity {
  ZipFile zipFile;

  @Override
  void startFlow() {
    CloudListFragment frag = CloudListFragment.newInstance(false, false);
    frag.setListener(this);
    showFragmentAt(frag, R.string.pr_dl_selectcloud);
  }

  /** A Pro-only cloud while unpaid opens the buy screen; the choice is kept for a null cloud after it. */
  @Override
  public void onItemAction(CloudProvider cloud, int action) {
    if (cloud == null)
      cloud = state.cloudStore;
    state.cloudStore = cloud;
    BaseDownloadActivity host = getHost();
    if (!cloud.isSupported() && !ProUpgradeManager.getInstance().isPro()) {
      host.startActivity(ProUpgradeManager.getInstance().buildBuyIntent(host));
      return;
    }
    Fragment login = cloud.createFragment(host, 0);
    if (login == null)
      onLoadFinished(cloud.isAuthorized());
    else
      showFragment(login);
  }

  @Override
  public void onLoadFinished(boolean ok) {
    if (ok)
      reloadBackups();
    else
      startFlow();
  }

  void reloadBackups() {
    startTask();
  }

  /** A null list means the entries of the list already shown were updated. */
  @Override
  public void onBackupsLoaded(Vector<BackupInfo> list) {
    if (list != null) {
      backups = list;
      showFragmentAt(BackupListFragment.newInstance(false), R.string.pr_dl_selectbackup);
    } else if (fragment.get() instanceof BackupListFragment) {
      BackupListFragment f = (BackupListFragment) fragment.get();
      if (f.adapter != null)
        f.adapter.notifyDataSetChanged();
      if (backups.isEmpty() && getHost() != null)
        Toast.makeText(getHost(), R.string.err_download_nofiles, Toast.LENGTH_LONG).show();
    }
  }

  String backupPath() {
    return "/Backups/" + selectedBackup.name + "/";
  }

  /** Fetches the backup's export.zip from the cloud and opens its export.xml. */
  InputStream openExport() throws IOException {
    File file = state.cloudStore.readFile(backupPath() + "export.zip");
    if (file == null)
      throw new IOException("Unable to download " + selectedBackup.getDisplayName());
    zipFile = new ZipFile(file);
    ZipEntry entry = zipFile.getEntry("export.xml");
    return entry == null ? null : zipFile.getInputStream(entry);
  }

  @Override
  public void showStep(int pos) {
    selectedBackup = backups.elementAt(pos);
    state.timestamp = selectedBackup.date;
    showFragment(new BaseDownloadActivity.ProgressFragment());
    new AsyncTask<Void, Void, Result>() {
      @Override
      protected Result doInBackground(Void... params) {
        Result result = new Result();
        try {
          InputStream in = openExport();
          if (in == null)
            result.setErrorCode(R.string.zipfile_invalid);
          else
            loadExport(in, state);
        } catch (IOException e) {
          result.setException(e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(Result result) {
        onBackupListResult(result);
      }
    }.execute();
  }

  /** The save step reads the backup fetched by showStep; pictures missing from it come from the cloud. */
  @Override
  public SaveTask createSaveTask(MobilEditExporter.ExportListener listener) {
    return new SaveTask(state, zipFile, getHost(), backupPath(), listener);
  }
}
