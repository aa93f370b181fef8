package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.privino.connector.XmlWriter;

import java.io.IOException;

@TargetApi(9)
class LegacyCellLocationSerializer extends CellLocationSerializer {
    
    LegacyCellLocationSerializer(ConnectorCommandHandler host) {
        super(host);
    }

    @Override
    void writeCellLocation(CellLocation location, XmlWriter out) throws IOException {
		if (location instanceof GsmCellLocation) {
			GsmCellLocation loc = (GsmCellLocation)location;
			out.startTag("GsmCellLocation");
			out.writeAttribute("cid", loc.getCid());
			out.writeAttribute("lac", loc.getLac());
			out.writeAttribute("psc", loc.getPsc());
			out.endTag();
		} else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation loc = (CdmaCellLocation)location;
			out.startTag("CdmaCellLocation");
			out.writeAttribute("BaseStationId", loc.getBaseStationId());
			out.writeAttribute("BaseStationLatitude", loc.getBaseStationLatitude());
			out.writeAttribute("BaseStationLongitude", loc.getBaseStationLongitude());
			out.writeAttribute("NetworkId", loc.getNetworkId());
			out.writeAttribute("SystemId", loc.getSystemId());
			out.endTag();
		}
    }
}
