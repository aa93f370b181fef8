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

import com.privino.connector.NodeWriter;

import java.io.IOException;

@TargetApi(24)
class CellInfoSerializer extends CellReaderApi23 {
	
    CellInfoSerializer(ConnectorCommandHandler host) {
        super(host);
    }

	@Override
	void writeCellInfoGsm(CellInfoGsm info, NodeWriter out) throws IOException {
		out.startNode("CellInfoGsm");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityGsm identity = info.getCellIdentity();
		if (identity != null) {
			out.startNode("CellIdentityGsm");
			out.writeAttribute("lac", identity.getLac());
			out.writeAttribute("cid", identity.getCid());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("psc", identity.getPsc());
			out.writeAttribute("arfcn", identity.getArfcn());
			out.writeAttribute("bsic", identity.getBsic());
			out.endNode();
		}
		CellSignalStrengthGsm strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startNode("CellSignalStrengthGsm");
			out.writeAttribute("level", strength.getLevel());
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.endNode();
		}
		out.endNode();
	}

	@Override
	void writeCellInfoLte(CellInfoLte info, NodeWriter out) throws IOException {
		out.startNode("CellInfoLte");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityLte identity = info.getCellIdentity();
		if (identity != null) {
			out.startNode("CellIdentityLte");
			out.writeAttribute("ci", identity.getCi());
			out.writeAttribute("pci", identity.getPci());
			out.writeAttribute("tac", identity.getTac());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("earfcn", identity.getEarfcn());
			out.endNode();
		}
		CellSignalStrengthLte strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startNode("CellSignalStrengthLte");
			out.writeAttribute("level", strength.getLevel());
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.writeAttribute("timingAdvance", strength.getTimingAdvance());
			out.endNode();
		}
		out.endNode();
	}
	
	@Override
	void writeCellInfoWcdma(CellInfoWcdma info, NodeWriter out) throws IOException {
		out.startNode("CellInfoWcdma");
		out.writeAttribute("timeStamp", info.getTimeStamp());
		out.writeAttribute("registered", info.isRegistered() ? "true" : "false");
		CellIdentityWcdma identity = info.getCellIdentity();
		if (identity != null) {
			out.startNode("CellIdentityWcdma");
			out.writeAttribute("cid", identity.getCid());
			out.writeAttribute("lac", identity.getLac());
			out.writeAttribute("mcc", identity.getMcc());
			out.writeAttribute("mnc", identity.getMnc());
			out.writeAttribute("psc", identity.getPsc());
			out.writeAttribute("uarfcn", identity.getUarfcn());
			out.endNode();
		}
		CellSignalStrengthWcdma strength = info.getCellSignalStrength();
		if (strength != null) {
			out.startNode("CellSignalStrengthWcdma");
			out.writeAttribute("asuLevel", strength.getAsuLevel());
			out.writeAttribute("dbm", strength.getDbm());
			out.writeAttribute("level", strength.getLevel());
			out.endNode();
		}
		out.endNode();
	}
}
