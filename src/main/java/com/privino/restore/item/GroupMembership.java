package com.privino.restore.item;

import android.content.ContentValues;
import android.provider.Contacts;

import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

/**
 * Puts a contact into a group restored before it, found through the groups' id map.
 */
public class GroupMembership extends BaseGroupMembership {
	public void writeToContent(final long personId) throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("person", personId);
		values.put("group_id", Group.getIdTrans().getByOldId(groupId));
		Resources.getContentResolver().insert(Contacts.GroupMembership.CONTENT_URI, values);
		Result.setLastResult(result);
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("groupMembership", GroupMembership.class);
		xs.useAttributeFor(BaseGroupMembership.class, "groupId");
	}
}
