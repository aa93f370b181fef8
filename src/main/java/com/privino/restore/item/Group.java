package com.privino.restore.item;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.privino.migratorlib.IdTrans;
import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.privino.restore.RestoreLoop;
import com.thoughtworks.xstream.XStream;

/**
 * Restores one contact group and maps its id in the backup to the new row id, which the contacts
 * restored after it use for their memberships.
 */
public class Group implements RestoreLoop.RestoreStep {
	private static IdTrans idTrans = new IdTrans();

	public long id;
	public String title;
	public String notes;
	public String system_id;
	public String account_name;
	public String account_type;

	public static IdTrans getIdTrans() {
		return idTrans;
	}

	public static Uri getUri() {
		return ContactsContract.Groups.CONTENT_URI;
	}

	/**
	 * Deletes as the sync adapter, so rows are removed for good rather than marked deleted.
	 */
	public static Uri getDeleteUri() {
		return getUri().buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	public static String getLabel() {
		return Resources.phaseGroups();
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("group", Group.class);
		xs.useAttributeFor(Group.class, "id");
		xs.useAttributeFor(Group.class, "title");
		xs.useAttributeFor(Group.class, "notes");
		xs.useAttributeFor(Group.class, "system_id");
		xs.useAttributeFor(Group.class, "account_name");
		xs.useAttributeFor(Group.class, "account_type");
	}

	public void writeToContent() throws Exception {
		final Result result = new Result();
		final ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("notes", notes);
		values.put("system_id", system_id);
		values.put("account_name", account_name);
		values.put("account_type", account_type);
		final Uri uri = Resources.getContentResolver().insert(getUri(), values);
		idTrans.setByOldId(id, ContentUris.parseId(uri));
		Result.setLastResult(result);
	}
}
