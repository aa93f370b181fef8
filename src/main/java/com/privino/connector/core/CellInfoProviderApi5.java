/*
 * Reads PSC and LAC from the neighbouring cell on SDK level 5 and above. If the call throws
 * anything, including a linkage error, it returns the base class's fixed values instead.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.NeighboringCellInfo;

@TargetApi(5)
class CellInfoProviderApi5 extends CellInfoProvider {
    @Override
    public int getPsc(NeighboringCellInfo cell) {
        try {
            return cell.getPsc();
        } catch (Throwable e) {
            return super.getPsc(cell);
        }
    }

    @Override
    public int getLac(NeighboringCellInfo cell) {
        try {
            return cell.getLac();
        } catch (Throwable e) {
            return super.getLac(cell);
        }
    }
}
