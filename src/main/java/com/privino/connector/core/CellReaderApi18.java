/*
 * For SDK 18 and up, adds WCDMA cells to the AllCellInfos list that the SDK 17 reader writes
 * inside writeCellInfo. writeCellInfoWcdma follows the same layout as the other per-type writers.
 * writeAllCellInfos repeats the parent's GSM, LTE and CDMA dispatch with one more branch, so any
 * change to the parent's list must be repeated here.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import com.privino.connector.XmlWriter;

import java.io.IOException;
import java.util.List;

@TargetApi(18)
class CellReaderApi18 extends CellReaderApi17 {
    CellReaderApi18(ConnectorCommandHandler srv)
	{
		super(srv);
	}
    
    /**
     * Identity and signal strength are optional children, each written only when its getter
     * returns non-null.
     */
    void writeCellInfoWcdma(CellInfoWcdma info, XmlWriter xmlWriter)
            throws IOException {
        xmlWriter.startTag("CellInfoWcdma");
        xmlWriter.writeAttribute("timeStamp", info.getTimeStamp());
        xmlWriter.writeAttribute("registered", info.isRegistered() ? "true" : "false");
        CellIdentityWcdma identity = info.getCellIdentity();
        if (identity != null)
        {
            xmlWriter.startTag("CellIdentityWcdma");
            xmlWriter.writeAttribute("cid", identity.getCid());
            xmlWriter.writeAttribute("lac", identity.getLac());
            xmlWriter.writeAttribute("mcc", identity.getMcc());
            xmlWriter.writeAttribute("mnc", identity.getMnc());
            xmlWriter.writeAttribute("psc", identity.getPsc());
            
            xmlWriter.endTag();
        }
        CellSignalStrengthWcdma ssw = info.getCellSignalStrength();
        if (ssw != null)
        {
            xmlWriter.startTag("CellSignalStrengthWcdma");
            xmlWriter.writeAttribute("asuLevel", ssw.getAsuLevel());
            xmlWriter.writeAttribute("bbm", ssw.getDbm());
            xmlWriter.writeAttribute("level", ssw.getLevel());
            xmlWriter.endTag();
        }
        xmlWriter.endTag();
    }
    
    /**
     * Does not call super, because the parent opens and closes its own AllCellInfos element;
     * calling it as well would produce a second list.
     */
    @Override
    void writeAllCellInfos(List<CellInfo> locations, XmlWriter xmlWriter)
    throws IOException
{
    xmlWriter.startTag("AllCellInfos");
    for(CellInfo i: locations) {
        if (i instanceof CellInfoGsm) {
            writeCellInfoGsm((CellInfoGsm)i, xmlWriter);
            continue;
        }
        if (i  instanceof CellInfoLte) {
            writeCellInfoLte((CellInfoLte)i, xmlWriter);
            continue;
        }
        if (i  instanceof CellInfoCdma) {
            writeCellInfoCdma((CellInfoCdma)i, xmlWriter);
            continue;
        }

        // WCDMA is checked last; since the four types are distinct classes, the order only changes
        // how many tests run before a match.
        if (i  instanceof CellInfoWcdma) {
            writeCellInfoWcdma((CellInfoWcdma)i, xmlWriter);
            continue;
        }

    }
    xmlWriter.endTag();
}

}
