/*
 * Writes phone and cell details for the connector. It emits device ids from the host's
 * TelephonyManager, the GSM cell location, neighbouring cells and SIM subscription fields as XML,
 * and puts integer status codes into SSE replies. createReader picks the subclass that matches the
 * running SDK, and subclasses override single write methods while keeping the element layout.
 */
package com.privino.connector.core;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.privino.connector.XmlWriter;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

class CellReader
{
	ConnectorCommandHandler host;
	
	protected CellReader(ConnectorCommandHandler srv)
	{
		host = srv;
	}
	
	public String getDeviceId() {
	    // Returns null when the host has no TelephonyManager, unlike the GSM and CDMA variants
	    // below, which return an empty string.
	    return host.getTelephony() == null ? null : host.getTelephony().getDeviceId();
	}
	
    /**
     * The bounds are tested from lowest to highest, so the first bound above the SDK wins. For
     * example, SDK 19 fails < 18 and passes < 21, giving CellReaderApi18, while SDK 26 or later
     * gets TelephonyIdProvider.
     */
    static CellReader createReader(ConnectorCommandHandler srv)
	{
        if (AndroidCompat.getSdkVersion() < 5)
            return new CellReader(srv);
        else if (AndroidCompat.getSdkVersion() < 9)
            return new CellLocationSerializer(srv);
        else if (AndroidCompat.getSdkVersion() < 17)
            return new LegacyCellLocationSerializer(srv);
        else if (AndroidCompat.getSdkVersion() < 18)
            return new CellReaderApi17(srv);
        else if (AndroidCompat.getSdkVersion() < 21)
            return new CellReaderApi18(srv);
        else if (AndroidCompat.getSdkVersion() < 22)
            return new CellReaderApi21(srv);
        else if (AndroidCompat.getSdkVersion() < 23)
            return new CellReaderApi22(srv);
        else if (AndroidCompat.getSdkVersion() < 24)
            return new CellReaderApi23(srv);
        else if (AndroidCompat.getSdkVersion() < 26)
            return new CellInfoSerializer(srv);
        else
            return new TelephonyIdProvider(srv);
	}
	
	void writeCellLocation(CellLocation location, XmlWriter xmlWriter)
		throws IOException
	{
		// Any other location type, or null, writes nothing, so the enclosing CellInfo element may
		// be left without a location.
		if (location instanceof GsmCellLocation)
		{
			GsmCellLocation gsmLoc = (GsmCellLocation)location;
			xmlWriter.startTag("GsmCellLocation");
			xmlWriter.writeAttribute("cid", gsmLoc.getCid());
			xmlWriter.writeAttribute("lac", gsmLoc.getLac());
			xmlWriter.endTag();
		}
	}
	
	void writeUnsupported(SSE cmd, SSE reply)
	{
		reply.addInt(87);
	}
	
	void writeNeighboringCells(List<NeighboringCellInfo> locations, XmlWriter xmlWriter)
	throws IOException
	{
		xmlWriter.startTag("NeighboringCellInfos");
		for (NeighboringCellInfo i: locations)
		{
			xmlWriter.startTag("NeighboringCellInfo");
			xmlWriter.writeAttribute("cid", i.getCid());
			xmlWriter.endTag();
		}
		xmlWriter.endTag();
	}
	
	boolean writeCellInfo(TelephonyManager manager, XmlWriter xmlWriter)
			throws IOException
	{
		xmlWriter.startTag("CellInfo");
		writeCellLocation(manager.getCellLocation(), xmlWriter);
		// Neighbouring cells are written only for a non-empty list, so a null or empty list leaves
		// out the NeighboringCellInfos element entirely.
		List<NeighboringCellInfo> listNci = manager.getNeighboringCellInfo();
		if (listNci != null && !listNci.isEmpty())
			writeNeighboringCells(listNci, xmlWriter);
		xmlWriter.endTag();
		// Always true, here and in the SDK 17 override.
		return true;
	}

	void writeDisabled(SSE cmd, SSE reply)
	{
		reply.addInt(87);
	}

	void writeOk(SSE cmd, SSE reply)
	{
		reply.addInt(0);
	}
		
    public Vector<String> getDeviceIds()
    {
       // CellReaderApi23 overrides this to return ids per SIM slot.
       return null;
    }

	public String getDeviceIdGsm()
	{
		TelephonyManager manager =
				host.getTelephony();
		// Returns an empty string, not null, when there is no manager or the phone is not GSM.
		return (manager != null && manager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_GSM)
				 ? manager.getDeviceId() : "";
	}

	public String getDeviceIdCdma()
	{
		TelephonyManager manager =
				host.getTelephony();
		return (manager != null && manager != null && manager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_CDMA)
				? manager.getDeviceId() : "";
	}
	

	boolean writeSubscriptions(TelephonyManager manager, XmlWriter xmlWriter)
			throws IOException
	{
		xmlWriter.startTag("Subscriptions");
		writeSubscriptionDetails(manager, xmlWriter);
		xmlWriter.endTag();
		return true;
	}
	
	void writeSubscriptionDetails(TelephonyManager manager, XmlWriter xmlWriter)
			throws IOException
	{
		// Any exception from the getters or the writer adds an empty Error element instead of
		// finishing the Subscription.
		try {
			xmlWriter.startTag("Subscription");
			xmlWriter.writeAttribute("carrierName", manager.getNetworkOperatorName());
			xmlWriter.writeAttribute("countryIso", manager.getNetworkCountryIso());
			xmlWriter.writeAttribute("iccId", manager.getSimSerialNumber());
			xmlWriter.writeAttribute("number", manager.getLine1Number());
			xmlWriter.writeAttribute("operator", manager.getNetworkOperator());
			xmlWriter.endTag();
		}
		catch (Exception e)
		{
			xmlWriter.startTag("Error");
			xmlWriter.endTag();
		}

	}
}
