/*
 * Runs the restore side's choice of cloud and backup: it shows the cloud list, handles each cloud
 * action (forget, change, delete account, manage, login or plain open), loads the backup list, and
 * moves to the destination screen once a backup is accepted. The chosen provider is kept in
 * state.cloudStore, and a null cloud passed to onItemAction reuses it. The loginRequested flag,
 * set by the forget and login actions, makes the next load callback go back to the cloud list
 * instead of going on with backups.
 */
package com.privino.migrator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.privino.cloud.BackupInfo;
import com.privino.cloud.CloudProvider;
import com.privino.cloud.CloudProvider.CloudListFragment;
import com.privino.cloud.MobileditCloud;
import com.privino.cloud.Result;
import com.privino.migratorlib.AccountManagerActivity;
import com.privino.migratorlib.MigResult;
import com.privino.migratorlib.ServerFileListActivity;

import java.util.Vector;

class CloudSelectFragment extends CloudDownloadHelper {

  /**
   * Set by the forget and login actions and cleared only in onLoadFinished; while it is set,
   * onBackupsLoaded returns to the cloud list instead of listing backups.
   */
  boolean loginRequested = false;
  
  @Override
  void startFlow() {
    CloudListFragment frag_ = CloudListFragment.newInstance(true, true);
    frag_.setListener(this);
    showFragmentAt(frag_, 0);
  }
  

  @Override
  public void onItemAction(CloudProvider cloud, int action) {
    if (cloud == null) {
      cloud = state.cloudStore;
    }
    BaseDownloadActivity host_ = getHost();
    
    // The same upgrade gate as the backup flow: the cloud is remembered and the purchase screen
    // opens.
    if (!cloud.isSupported()) {
      ProUpgradeManager upMan_ = ProUpgradeManager.getInstance();
      if (!upMan_.isPro()) {
        state.cloudStore = cloud;
        host_.startActivity(upMan_.buildBuyIntent(host_));
        return;
      }
    }
    
    // Forget logs out and redraws the cloud list at once, without opening the cloud's own screen.
    if (action == R.id.cloudForget) {
      cloud.onLogout(getHost());
      loginRequested = true;
      startFlow();
    } else {
      if (action == R.id.cloudChange) {
        cloud.onLogout(getHost());
      } else if (action == R.id.cloudDelete) {
        // Deleting an account uses the stored email and password of the singleton cloud instance
        // and runs as a task; the subclass below reacts when it ends.
        if (cloud.isSupported()) {
          DeleteAccountTask task = new DeleteAccountTask(getHost());
          task.execute(MobileditCloud.getInstance(host_).email, MobileditCloud.getInstance(host_).password);
        }
      } else if (action == R.id.cloudManage) {
        if (cloud.isSupported()) {
          // Opens the cloud's account management page in the browser, then the cloud's screen
          // still opens below.
          getHost().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cloud-backup.example/air")));
        }
      } else if (action == R.id.cloudLogin) {
        loginRequested = true;
      }
      Fragment fr = cloud.createFragment(host_, 0);
      if (fr == null) {
        // no own screen for this cloud: open the server file list
        host_.startActivity(new Intent(getHost(), ServerFileListActivity.class));
        // The fragment is cleared and the host finished, so this flow ends once the file list
        // activity takes over.
        clearFragment();
        host_.finish();
      } else {
        // The cloud is recorded only when its own screen is actually shown.
        state.cloudStore = cloud;
        showFragment(fr);
      }
    }
  }

  @Override
  public void onBackupsLoaded(Vector<BackupInfo> list) {
    // A null list asks to refresh the list that is already on screen; if no backups remain, an
    // error is shown and the host closes.
    if (list == null) {
      Fragment f = super.fragment.get();
      if (f instanceof BackupListFragment) {
        BackupListFragment bf = (BackupListFragment)f;
        if (bf.adapter != null) {
          bf.adapter.notifyDataSetChanged();
          if (backups == null || backups.isEmpty()) {
            if (getHost() != null) {
              Toast.makeText(getHost(), R.string.err_download_nofiles, Toast.LENGTH_LONG).show();
              clearFragment();
              getHost().finish();
            }
          }
        }
      } 
    } else if (getHost() != null) {
      backups = list;
      // After a login request the cloud list comes back even though the backups were loaded and
      // stored.
      if (loginRequested) {
        startFlow();
      } else if (list.isEmpty()) {
        Toast.makeText(getHost(), R.string.err_download_nofiles, Toast.LENGTH_LONG).show();
        clearFragment();
        startFlow();
      } else {
        BackupListFragment bf = BackupListFragment.newInstance(true);
        showFragmentAt(bf, R.string.pr_dl_selectbackupsettings);
      }
    }
  }

  class DeleteAccountTask extends AccountManagerActivity.DeleteAccountTask {

    protected DeleteAccountTask(Context context) {
      super(context);
    }
    
    @Override
    protected void dismissDialog(MigResult result) {
      super.dismissDialog(result);
      try {
        progressDialog.dismiss();
      } catch (Exception e) {
        // dialog may already be gone
      }
      // On success, while the host is still there, the local login is dropped as well, since the
      // account no longer exists.
      if (result.isSuccess()) {
        BaseDownloadActivity act = getHost();
        if (act != null) {
          MobileditCloud.getInstance(act).onLogout(act);

          Toast.makeText(act, "Account deleted", Toast.LENGTH_LONG).show();
        }
      }
      // The cloud list is redrawn whether or not the delete succeeded.
      startFlow();
    }
  }

  @Override
  public void onLoadFinished(boolean pressedOk) {
    // The flag is consumed here, so only one load callback goes back to the cloud list.
    if (loginRequested) {
      loginRequested = false;
      startFlow();
    } else if (pressedOk) {
      // Confirming reloads the backups, which leads back into onBackupsLoaded.
      reloadBackups();
    }
  }

  @Override
  public void onBackupListResult(Result result) {
    // A good result moves on to choosing what to restore; on failure the error is shown and the
    // backup list opens again.
    if (result.isOk()) {
      showFragmentAt(new DestinationFragment(), R.string.select_content);
    } else {
      result.showError(getHost());
      showFragmentAt(BackupListFragment.newInstance(true), R.string.pr_dl_selectbackup);
    }
  }
}
