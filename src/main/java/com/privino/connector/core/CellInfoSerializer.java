package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import com.privino.connector.XmlWriter;

import java.io.IOException;

@TargetApi(24)
class CellInfoSerializer extends CellReaderApi23 {
	
    CellInfoSerializer(ConnectorCommandHandler host) {
        super(host);
    }

	@Override
	void writeCellInfoGsm(CellInfoGsm info, XmlWriter out) throws IOException {
		out.startTag("CellInfoGsm");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityGsm identity = info.getCellIdentity();
		if (identity != null) {
			out.startTag("CellIdentityGsm");
			out.writeAttribute("lac", identity.getLac());
			out.writeAttribute("cid", identity.getCid());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("psc", identity.getPsc());
			out.writeAttribute("arfcn", identity.getArfcn());
			out.writeAttribute("bsic", identity.getBsic());
			out.endTag();
		}
		CellSignalStrengthGsm strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startTag("CellSignalStrengthGsm");
			out.writeAttribute("level", strength.getLevel());
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.endTag();
		}
		out.endTag();
	}

	@Override
	void writeCellInfoLte(CellInfoLte info, XmlWriter out) throws IOException {
		out.startTag("CellInfoLte");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityLte identity = info.getCellIdentity();
		if (identity != null) {
			out.startTag("CellIdentityLte");
			out.writeAttribute("ci", identity.getCi());
			out.writeAttribute("pci", identity.getPci());
			out.writeAttribute("tac", identity.getTac());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("earfcn", identity.getEarfcn());
			out.endTag();
		}
		CellSignalStrengthLte strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startTag("CellSignalStrengthLte");
			out.writeAttribute("level", strength.getLevel());
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.writeAttribute("timingAdvance", strength.getTimingAdvance());
			out.endTag();
		}
		out.endTag();
	}
	
	@Override
	void writeCellInfoWcdma(CellInfoWcdma info, XmlWriter out) throws IOException {
		out.startTag("CellInfoWcdma");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityWcdma identity = info.getCellIdentity();
		if (identity != null) {
			out.startTag("CellIdentityWcdma");
			out.writeAttribute("cid", identity.getCid());
			out.writeAttribute("lac", identity.getLac());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("psc", identity.getPsc());
			out.writeAttribute("uarfcn", identity.getUarfcn());
			out.endTag();
		}
		CellSignalStrengthWcdma strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startTag("CellSignalStrengthWcdma");
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.writeAttribute("level", strength.getLevel());
			out.endTag();
		}
		out.endTag();
	}
}
