/*
 * Restores one call-log entry from the backup XML into the platform call log. XStream fills the
 * BaseCall fields from attributes of a call element, as set up by registerXMLAliases.
 * writeToContent then maps those fields to call-log columns, inserts one row at getUri and
 * publishes the outcome through Result.setLastResult.
 */
package com.privino.restore.item;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.privino.migratorlib.ContentUtil;
import com.privino.migratorlib.Result;
import com.privino.restore.ContentPhase;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

public class Call extends BaseCall implements ContentPhase.Item
{
	/* (non-Javadoc)
	 * @see com.privino.restore.ContentPhase.Item#writeToContent()
	 */
	public void writeToContent() throws Exception
	{
		Result result = new Result();

		ContentValues values = new ContentValues();
		ContentResolver cr = Resources.getContentResolver();
		
		values.put("name", name);
		// Phone.getType turns the backup's type text into a provider code. A code of 0 with a null
		// or empty label gets the label "unknown", so the row still has a readable label; this
		// also overwrites the numberLabel field.
		int numberType2 = Phone.getType(numberType);
		if (numberType2 == 0 && (numberLabel == null || TextUtils.isEmpty(numberLabel))) {
			numberLabel = "unknown";
		}
		values.put("numbertype", numberType2);
		values.put("numberlabel", numberLabel);
		values.put("date", ContentUtil.fromDate(date));
		values.put("duration", duration);
		values.put("new", ContentUtil.fromBool(isNew));
		values.put("number", number);
		values.put("type", getType(type));
		
		cr.insert(getUri(), values);
		
		Result.setLastResult(result);
	}

	/**
	 * Maps "incoming" to 1, "outgoing" to 2 and "missed" to 3, and anything else to 4. The match
	 * is case-sensitive, so "Incoming" also gives 4, and a null type throws NullPointerException.
	 */
	static int getType(String type) {
		if (type.equals("incoming")) {
			return 1;
		} else if (type.equals("missed")) {
			return 3;
		} else if (type.equals("outgoing")) {
			return 2;
		} else {
			return 4;
		}
	}
	
	public static Uri getUri() {
		return CallLog.Calls.CONTENT_URI;
	}
	
	/**
	 * Obtains label for call phase listing.
	 * 
	 * @return Label for call phase listing.
	 */
	public static String getLabel() {
		return Resources.phaseCalls();
	}

	/**
	 * Register all the xml attributes for this class.
	 * 
	 * @param xs XStream instance.
	 */
	public static void registerXMLAliases(final XStream xs)
	{
		xs.alias("call", Call.class);
		xs.useAttributeFor(BaseCall.class, "id");
		xs.useAttributeFor(BaseCall.class, "name");
		xs.useAttributeFor(BaseCall.class, "numberLabel");
		xs.useAttributeFor(BaseCall.class, "numberType");
		xs.useAttributeFor(BaseCall.class, "date");
		xs.useAttributeFor(BaseCall.class, "duration");
		xs.useAttributeFor(BaseCall.class, "isNew");
		xs.useAttributeFor(BaseCall.class, "number");
		xs.useAttributeFor(BaseCall.class, "type");
	}
}
