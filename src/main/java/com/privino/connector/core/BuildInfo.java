/*
 * Supplies platform details from the running device's build constants: the SDK level and the
 * primary CPU ABI.
 */
package com.privino.connector.core;

import android.os.Build;

class BuildInfo extends PlatformInfo {
    @Override
    int getDefaultLevel() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    String getCpuAbi() {
        return Build.CPU_ABI;
    }
}
