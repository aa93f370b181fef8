/*
 * Picks a provider of neighbouring-cell PSC and LAC values by SDK level. Below level 5 the base
 * class returns fixed numbers without reading the cell.
 */
package com.privino.connector.core;

import android.telephony.NeighboringCellInfo;

public class CellInfoProvider {
    public static CellInfoProvider create() {
        return AndroidCompat.getSdkVersion() < 5 ?
                new CellInfoProvider() :
                new CellInfoProviderApi5();
    }

    public int getPsc(NeighboringCellInfo cell) {
        return 8191;
    }

    public int getLac(NeighboringCellInfo cell) {
        return 65535;
    }
}
