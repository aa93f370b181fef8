package com.privino.restore.item;

import android.content.ContentValues;
import android.net.Uri;

import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

/**
 * A named value of a contact, stored under the parent contact's extensions path.
 */
public class Extension extends BaseExtension {
	public void writeToContent(final Uri contact) throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		Resources.getContentResolver().insert(Uri.withAppendedPath(contact, "extensions"), values);
		Result.setLastResult(result);
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("extension", Extension.class);
		xs.useAttributeFor(BaseExtension.class, "name");
		xs.useAttributeFor(BaseExtension.class, "value");
	}
}
