/*
 * Hooks for a per-transport connection page: layout at creation, work-status updates, pausing, and
 * whether to show an IP.
 */
package com.privino.migrator;

import android.app.Activity;

import com.privino.connector.MainActivityBase;

interface IConHelper{
    void onCreate(MainActivityBase act);
    boolean showIp();
    void onSetWorkStatus(Activity activity, int workStatus);
    void onPause(MainActivityBase act);
}
