/*
 * For SDK 22 and up, reports each active SIM subscription from SubscriptionManager instead of the
 * single set of TelephonyManager network fields. The manager argument is unused here; the context
 * comes from the host.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.privino.connector.XmlWriter;

import java.io.IOException;
import java.util.List;

@TargetApi(22)
class CellReaderApi22 extends CellReaderApi21 {
    CellReaderApi22(ConnectorCommandHandler srv)
	{
		super(srv);
	}

    void writeSubscriptionDetails(TelephonyManager manager, XmlWriter xmlWriter)
			throws IOException
	{
		Context ctx = host.getContext();
		try {
			List<SubscriptionInfo> infos =
					SubscriptionManager.from(ctx).getActiveSubscriptionInfoList();
			// A null or empty list writes an Empty element, distinct from the Error element
			// written when a call throws.
			if (infos != null && !infos.isEmpty()) {
				// Writes one Subscription element per active subscription; slot index and
				// subscription id tell them apart.
				for (SubscriptionInfo info : infos) {
					xmlWriter.startTag("Subscription");
					xmlWriter.writeAttribute("carrierName", info.getCarrierName());
					xmlWriter.writeAttribute("countryIso", info.getCountryIso());
					xmlWriter.writeAttribute("dataRoaming", info.getDataRoaming());
					xmlWriter.writeAttribute("iccId", info.getIccId());
					xmlWriter.writeAttribute("mcc", info.getMcc());
					xmlWriter.writeAttribute("mnc", info.getMnc());
					xmlWriter.writeAttribute("number", info.getNumber());
					xmlWriter.writeAttribute("simSlotIndex", info.getSimSlotIndex());
					xmlWriter.writeAttribute("subscriptionId", info.getSubscriptionId());
					xmlWriter.endTag();
				}
			}
			else
			{
				xmlWriter.startTag("Empty");
				xmlWriter.endTag();
			}
		}
		catch(Exception e)
		{
			xmlWriter.startTag("Error");
			xmlWriter.endTag();
		}
	}

}
