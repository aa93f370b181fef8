/*
 * Supplies package size statistics on API 17 and later. It calls PackageManager's
 * getPackageSizeInfo by reflection with the current user id, then waits for the observer to
 * complete. The inherited counter mStatObserverErrCnt counts consecutive failures. Once it exceeds
 * 10, calls return null without trying; a completed call resets it to 0.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

@TargetApi(17)
class PackageStatsFetcher extends PackageMgrV5 {
	@Override
	PackageStats getPackageStats(PackageManager pManager, String packageName) {

		if (mStatObserverErrCnt <= 10) {
			PackageStats stats = null;

			try {
				StatsObserver observer = new StatsObserver();
				// wait releases this monitor while it sleeps. Each wait lasts up to one second,
				// for at most 16 rounds (timeout 0 through 15000). The loop stops as soon as
				// isCompleted is true.
				synchronized (observer) {
					final Integer userId = (Integer) UserHandle.class.getMethod("myUserId").invoke(pManager);

					Method getPackageSizeInfoMethod = pManager.getClass().getMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);

					long startTime = System.currentTimeMillis();
					getPackageSizeInfoMethod.invoke(pManager, packageName, userId, observer);

					for (long timeout = 0; !observer.isCompleted()
							&& timeout <= 15000; timeout += 1000) {
						observer.wait(1000);
					}

					if (!observer.isCompleted()) {
						mStatObserverErrCnt++;
					} else
						mStatObserverErrCnt = 0;
				}

				stats = observer.isCompleted() ? observer.stats : null;
			} catch (InterruptedException e) {
				Log.w("PackageMgr", "InterruptedException :" + e);
				mStatObserverErrCnt++;
			} catch (Exception e) {
				e.printStackTrace(System.err);
				mStatObserverErrCnt++;
			}

			return stats;
		} else
			return null;
	}
}
