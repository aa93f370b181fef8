package com.privino.restore.item;

import android.content.ContentValues;
import android.net.Uri;

import com.privino.migratorlib.ContentUtil;
import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.privino.restore.RestoreLoop;
import com.thoughtworks.xstream.XStream;

/**
 * Restores one text message into the SMS provider; the provider gives it the thread of its
 * address.
 */
public class Sms extends BaseSms implements RestoreLoop.RestoreStep {
	public static Uri getUri() {
		return Uri.parse("content://sms");
	}

	public static String getPhaseLabel() {
		return Resources.phaseSms();
	}

	/**
	 * The scalar fields are attributes of an "sms" element; the body is its child element.
	 */
	public static void registerXMLAliases(final XStream xs) {
		xs.alias("sms", Sms.class);
		xs.useAttributeFor(BaseSms.class, "id");
		xs.useAttributeFor(BaseSms.class, "threadId");
		xs.useAttributeFor(BaseSms.class, "person");
		xs.useAttributeFor(BaseSms.class, "address");
		xs.useAttributeFor(BaseSms.class, "subject");
		xs.useAttributeFor(BaseSms.class, "serviceCenter");
		xs.useAttributeFor(BaseSms.class, "date");
		xs.useAttributeFor(BaseSms.class, "protocol");
		xs.useAttributeFor(BaseSms.class, "mStatus");
		xs.useAttributeFor(BaseSms.class, "mType");
		xs.useAttributeFor(BaseSms.class, "read");
	}

	public void writeToContent() throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", ContentUtil.fromDate(date));
		values.put("protocol", protocol);
		values.put("read", ContentUtil.fromBool(read));
		values.put("status", mStatus);
		values.put("type", mType);
		values.put("subject", subject);
		values.put("body", body);
		values.put("service_center", serviceCenter);
		Resources.getContentResolver().insert(getUri(), values);
		Result.setLastResult(result);
	}
}
