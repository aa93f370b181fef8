package com.privino.migrator;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Presenter of a BaseDownloadActivity: walks the user through its steps by showing one fragment
 * at a time in the host's container (a DialogFragment is shown as a dialog over it).
 */
abstract class DialogController {
  WeakReference<Fragment> fragment = new WeakReference<Fragment>(null);
  private WeakReference<BaseDownloadActivity> host = new WeakReference<BaseDownloadActivity>(null);

  /** A restored host gets its retained fragments back from the system, so the flow goes on there. */
  void start(BaseDownloadActivity host, boolean restored) {
    this.host = new WeakReference<BaseDownloadActivity>(host);
    if (!restored)
      startFlow();
  }

  abstract void startFlow();

  BaseDownloadActivity getHost() {
    return host.get();
  }

  void showFragment(Fragment f) {
    showFragmentAt(f, 0);
  }

  /** titleRes 0 leaves the title as it is; a cloud without a screen of its own gives no fragment. */
  void showFragmentAt(Fragment f, int titleRes) {
    BaseDownloadActivity act = getHost();
    if (act == null || f == null)
      return;
    if (f instanceof DialogFragment) {
      ((DialogFragment) f).show(act.getSupportFragmentManager(), "dialog");
      return;
    }
    if (titleRes != 0)
      act.titleLabel.setText(titleRes);
    fragment = new WeakReference<Fragment>(f);
    act.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f).commitAllowingStateLoss();
  }

  void clearFragment() {
    BaseDownloadActivity act = getHost();
    Fragment f = fragment.get();
    if (act != null && f != null)
      act.getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    fragment = new WeakReference<Fragment>(null);
  }
}
