package com.privino.restore.item;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

import java.util.Arrays;
import java.util.List;

/**
 * One phone number, stored under the parent contact's phones path.
 */
public class Phone extends BasePhone {
	/** The People API's phone types by their codes (0 is custom). */
	private static final List<String> TYPES = Arrays.asList("custom", "home", "mobile", "work",
			"fax_work", "fax_home", "pager", "other");

	public void writeToContent(final Uri contact) throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("number", number);
		int type2 = getType(type);
		if (type2 == 0 && TextUtils.isEmpty(label)) {
			label = "unknown";
		}
		values.put("type", type2);
		values.put("label", label);
		Resources.getContentResolver().insert(Uri.withAppendedPath(contact, "phones"), values);
		Result.setLastResult(result);
	}

	/**
	 * Maps a type name to its code, e.g. "mobile" to 2; unknown names and null give 0.
	 */
	public static int getType(String type) {
		return Math.max(TYPES.indexOf(type), 0);
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("phone", Phone.class);
		xs.useAttributeFor(BasePhone.class, "type");
		xs.useAttributeFor(BasePhone.class, "number");
		xs.useAttributeFor(BasePhone.class, "label");
	}
}
