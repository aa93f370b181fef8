/*
 * Overrides icon loading to use the unbadged application icon, so package details omit any profile
 * badge.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

@TargetApi(22)
class UnbadgedPackageMgr extends PackageStatsFetcher {
    @Override
    Drawable loadIcon(ApplicationInfo app, PackageManager pMan) {
        return app.loadUnbadgedIcon(pMan);
    }
}
