/*
 * Restores one APN entry from the backup XML into the telephony carriers provider.
 * registerXMLAliases lets XStream read each BaseCarrier field from an attribute of a carrier
 * element. writeToContent copies each field into the column of the same name, converting only
 * current through ContentUtil.fromBool, and inserts one row. The result is published after the
 * insert, so an insert that throws leaves the previous last result in place.
 */
package com.privino.restore.item;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.privino.migratorlib.ContentUtil;
import com.privino.migratorlib.Result;
import com.privino.restore.ContentPhase;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

public class Carrier extends BaseCarrier implements ContentPhase.Item {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.privino.restore.ContentPhase.Item#writeToContent()
	 */
	public void writeToContent() throws Exception {
		Result result = new Result();

		ContentValues values = new ContentValues();
		ContentResolver cr = Resources.getContentResolver();

		values.put("name", name);
		values.put("numeric", numeric);
		values.put("mcc", mcc);
		values.put("mnc", mnc);
		values.put("apn", apn);
		values.put("user", user);
		values.put("server", server);
		values.put("password", password);
		values.put("proxy", proxy);
		values.put("port", port);
		values.put("mmsproxy", mmsproxy);
		values.put("mmsport", mmsport);
		values.put("mmsc", mmsc);
		values.put("type", type);
		values.put("current", ContentUtil.fromBool(current));

		cr.insert(getUri(), values);

		Result.setLastResult(result);
	}

	public static Uri getUri() {
		// The URI is parsed again on every call; it names the telephony provider's carriers table,
		// which Android uses for APN settings.
		return Uri.parse("content://telephony/carriers");
	}

	/**
	 * Obtains label for carrier phase listing.
	 * 
	 * @return Label for carrier phase listing.
	 */
	public static String getLabel() {
		return Resources.phaseCarriers();
	}

	/**
	 * Register all the xml attributes for this class.
	 * 
	 * @param xs
	 *            XStream instance.
	 */
	public static void registerXMLAliases(final XStream xs) {
		// Each field listed here is read from an attribute of the element instead of a child
		// element. The names must match the fields declared in BaseCarrier.
		xs.alias("carrier", Carrier.class);
		xs.useAttributeFor(BaseCarrier.class, "id");
		xs.useAttributeFor(BaseCarrier.class, "name");
		xs.useAttributeFor(BaseCarrier.class, "numeric");
		xs.useAttributeFor(BaseCarrier.class, "mcc");
		xs.useAttributeFor(BaseCarrier.class, "mnc");
		xs.useAttributeFor(BaseCarrier.class, "apn");
		xs.useAttributeFor(BaseCarrier.class, "user");
		xs.useAttributeFor(BaseCarrier.class, "server");
		xs.useAttributeFor(BaseCarrier.class, "password");
		xs.useAttributeFor(BaseCarrier.class, "proxy");
		xs.useAttributeFor(BaseCarrier.class, "port");
		xs.useAttributeFor(BaseCarrier.class, "mmsproxy");
		xs.useAttributeFor(BaseCarrier.class, "mmsport");
		xs.useAttributeFor(BaseCarrier.class, "mmsc");
		xs.useAttributeFor(BaseCarrier.class, "type");
		xs.useAttributeFor(BaseCarrier.class, "current");
	}
}
