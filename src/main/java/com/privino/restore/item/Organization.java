package com.privino.restore.item;

import android.content.ContentValues;
import android.provider.Contacts;
import android.text.TextUtils;

import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

/**
 * A company of a contact, stored in the People API's organizations table.
 */
public class Organization extends BaseOrganization {
	public void writeToContent(final long personId) throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("person", personId);
		values.put("company", company);
		values.put("title", title);
		// "work" is 1 and "other" 2; any other type is custom and needs a label
		int type2 = "work".equals(type) ? 1 : "other".equals(type) ? 2 : 0;
		if (type2 == 0 && TextUtils.isEmpty(label)) {
			label = "unknown";
		}
		values.put("type", type2);
		values.put("label", label);
		Resources.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, values);
		Result.setLastResult(result);
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("organization", Organization.class);
		xs.useAttributeFor(BaseOrganization.class, "type");
		xs.useAttributeFor(BaseOrganization.class, "label");
		xs.useAttributeFor(BaseOrganization.class, "company");
		xs.useAttributeFor(BaseOrganization.class, "title");
	}
}
