/*
 * For SDK 17 and up, extends the cell report with the list from getAllCellInfo. writeCellInfo
 * first writes the legacy GSM location and the neighbour list, then an AllCellInfos element. In
 * that element each GSM, LTE or CDMA entry becomes its own element, carrying a time stamp, a
 * registered flag and nested identity and signal-strength elements. Entries of other types are
 * skipped, and subclasses widen the set by overriding writeAllCellInfos.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.privino.connector.XmlWriter;

import java.io.IOException;
import java.util.List;

@TargetApi(17)
class CellReaderApi17 extends LegacyCellLocationSerializer 
{
	CellReaderApi17(ConnectorCommandHandler srv)
	{
		super(srv);
	}
	
    /**
     * Writes one CDMA cell. Identity and signal strength are each optional, so a CellInfoCdma
     * element may hold neither child. Values go to the writer as the platform returns them,
     * without range checks.
     */
    void writeCellInfoCdma(CellInfoCdma info, XmlWriter xmlWriter)
            throws IOException {
        xmlWriter.startTag("CellInfoCdma");
        xmlWriter.writeAttribute("timeStamp", info.getTimeStamp());
        // The flag is written as the literal text true or false.
        xmlWriter.writeAttribute("registered", info.isRegistered() ? "true" : "false");
        CellIdentityCdma identity = info.getCellIdentity();
        if (identity != null)
        {
            xmlWriter.startTag("CellIdentityCdma");
            xmlWriter.writeAttribute("basestationId", identity.getBasestationId());
            // Latitude and longitude are written as the integers the platform returns, with no
            // conversion to degrees.
            xmlWriter.writeAttribute("latitude", identity.getLatitude());
            xmlWriter.writeAttribute("longitude", identity.getLongitude());
            xmlWriter.writeAttribute("networkId", identity.getNetworkId());
            xmlWriter.writeAttribute("systemId", identity.getSystemId());
            
            xmlWriter.endTag();
        }
        CellSignalStrengthCdma ssc = info.getCellSignalStrength();
        if (ssc != null)
        {
            xmlWriter.startTag("CellSignalStrengthCdma");
            xmlWriter.writeAttribute("asuLevel", ssc.getAsuLevel());
            xmlWriter.writeAttribute("cdmaDbm", ssc.getCdmaDbm());
            xmlWriter.writeAttribute("cdmaEcio", ssc.getCdmaEcio());
            xmlWriter.writeAttribute("cdmaLevel", ssc.getCdmaLevel());
            xmlWriter.writeAttribute("dbm", ssc.getDbm());
            xmlWriter.writeAttribute("evdoDbm", ssc.getEvdoDbm());
            xmlWriter.writeAttribute("evdoEcio", ssc.getEvdoEcio());
            xmlWriter.writeAttribute("evdoLevel", ssc.getEvdoLevel());
            xmlWriter.writeAttribute("evdoSnr", ssc.getEvdoSnr());
            xmlWriter.writeAttribute("level", ssc.getLevel());
            xmlWriter.endTag();
        }
        // Closes CellInfoCdma; each startTag in these writers is paired with one endTag, which
        // keeps the nesting balanced.
        xmlWriter.endTag();
    }
    
    /**
     * Mirrors the CDMA writer's layout with GSM identity and strength fields; each child element
     * is skipped when its getter returns null.
     */
    void writeCellInfoGsm(CellInfoGsm info, XmlWriter xmlWriter)
            throws IOException {
        xmlWriter.startTag("CellInfoGsm");
        xmlWriter.writeAttribute("timeStamp", info.getTimeStamp());
        xmlWriter.writeAttribute("registered", info.isRegistered() ? "true" : "false");
        CellIdentityGsm identity = info.getCellIdentity();
        if (identity != null)
        {
            xmlWriter.startTag("CellIdentityGsm");
            xmlWriter.writeAttribute("lac", identity.getLac());
            xmlWriter.writeAttribute("cid", identity.getCid());
            xmlWriter.writeAttribute("mcc", identity.getMcc());
            xmlWriter.writeAttribute("mnc", identity.getMnc());
            xmlWriter.writeAttribute("psc", identity.getPsc());
            xmlWriter.endTag();
        }
        CellSignalStrengthGsm ssg = info.getCellSignalStrength();
        if (ssg != null)
        {
            xmlWriter.startTag("CellSignalStrengthGsm");
            xmlWriter.writeAttribute("level", ssg.getLevel());
            xmlWriter.writeAttribute("asuLevel", ssg.getAsuLevel());
            xmlWriter.writeAttribute("dbm", ssg.getDbm());
            xmlWriter.endTag();
        }
        xmlWriter.endTag();
    }
    
    /**
     * LTE adds timing advance to signal strength, and its identity uses ci, pci and tac where GSM
     * uses cid and lac.
     */
    void writeCellInfoLte(CellInfoLte info, XmlWriter xmlWriter)
            throws IOException {
        xmlWriter.startTag("CellInfoLte");
        xmlWriter.writeAttribute("timeStamp", info.getTimeStamp());
        xmlWriter.writeAttribute("registered", info.isRegistered() ? "true" : "false");
        CellIdentityLte identity = info.getCellIdentity();
        if (identity != null)
        {
            xmlWriter.startTag("CellIdentityLte");
            xmlWriter.writeAttribute("ci", identity.getCi());
            xmlWriter.writeAttribute("pci", identity.getPci());
            xmlWriter.writeAttribute("tac", identity.getTac());
            xmlWriter.writeAttribute("mcc", identity.getMcc());
            xmlWriter.writeAttribute("mnc", identity.getMnc());
            
            xmlWriter.endTag();
        }
        CellSignalStrengthLte ssl = info.getCellSignalStrength();
        if (ssl != null)
        {
            xmlWriter.startTag("CellSignalStrengthLte");
            xmlWriter.writeAttribute("level", ssl.getLevel());
            xmlWriter.writeAttribute("asuLevel", ssl.getAsuLevel());
            xmlWriter.writeAttribute("dbm", ssl.getDbm());
            xmlWriter.writeAttribute("timingAdvance", ssl.getTimingAdvance());
            xmlWriter.endTag();
        }
        xmlWriter.endTag();
    }
	

    /**
     * Keeps the base element order of location, then neighbours, and appends AllCellInfos last.
     * With a null or empty getAllCellInfo result that element is left out entirely.
     */
    @Override
	boolean writeCellInfo(TelephonyManager manager, XmlWriter xmlWriter)
    throws IOException
	{
		xmlWriter.startTag("CellInfo");
		writeCellLocation(manager.getCellLocation(), xmlWriter);
		List<NeighboringCellInfo> listNci = manager.getNeighboringCellInfo();
		if (listNci != null && !listNci.isEmpty())
			writeNeighboringCells(listNci, xmlWriter);
		// getAllCellInfo is read after the legacy calls, so its entries follow them in the output.
		List<CellInfo> allCells = manager.getAllCellInfo();
		if (allCells != null && !allCells.isEmpty())
		    writeAllCellInfos(allCells, xmlWriter);
		xmlWriter.endTag();
		return true;
	}

    /**
     * Dispatches each entry by type: the first match writes it and continue moves on. An entry
     * that matches none, such as a WCDMA cell, adds nothing. An empty AllCellInfos element
     * therefore appears only when every entry is unmatched, since the caller skips empty lists.
     */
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
        }
        xmlWriter.endTag();
    }
}
