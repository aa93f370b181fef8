package com.privino.stubs.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts, ContactsContract): raw_contacts,
 * data (data1..data15, photo bytes in data15), contacts (one per raw contact, no aggregation), groups,
 * settings (a row for each account that has raw contacts), phone_lookup/NUMBER, and contacts/ID/photo.
 * Deleting raw contacts or groups removes them for good when the caller is a sync adapter or they belong to
 * no account; otherwise it marks them deleted (and dirty) for the account's sync adapter.
 */
public class ContactsProvider extends SqliteProvider {
	private static final String NAME = "vnd.android.cursor.item/name", PHONE = "vnd.android.cursor.item/phone_v2",
			PHOTO = "vnd.android.cursor.item/photo";

	@Override
	String[] schema() {
		StringBuilder data = new StringBuilder("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(" TEXT");
		String account = "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
				+ " dirty INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0";
		String of = " FROM data WHERE raw_contact_id=r._id AND mimetype=";
		return new String[] {
				"CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, " + account
						+ ", starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
						+ " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER)",
				data.append(")").toString(),
				"CREATE TABLE groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + account + ", title TEXT, notes TEXT, system_id TEXT,"
						+ " group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
						+ " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0)",
				"CREATE TABLE settings(account_name TEXT, account_type TEXT, data_set TEXT, ungrouped_visible INTEGER DEFAULT 0,"
						+ " should_sync INTEGER DEFAULT 1)",
				"CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN"
						+ " UPDATE raw_contacts SET contact_id=new._id WHERE _id=new._id;"
						+ " INSERT INTO settings(account_name, account_type, data_set) SELECT new.account_name, new.account_type, new.data_set"
						+ " WHERE new.account_type IS NOT NULL AND NOT EXISTS (SELECT 1 FROM settings WHERE account_name IS new.account_name"
						+ " AND account_type IS new.account_type AND data_set IS new.data_set); END",
				"CREATE TRIGGER raw_contact_removed AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id=old._id; END",
				"CREATE VIEW contacts AS SELECT *, photo_uri AS photo_thumb_uri FROM (SELECT _id, starred,"
						+ " (SELECT coalesce(data1, nullif(trim(ifnull(data2 || ' ', '') || ifnull(data5 || ' ', '') || ifnull(data3, '')), ''))"
						+ of + "'" + NAME + "') AS display_name,"
						+ " EXISTS (SELECT 1" + of + "'" + PHONE + "') AS has_phone_number,"
						+ " CASE WHEN EXISTS (SELECT 1" + of + "'" + PHOTO + "' AND data15 IS NOT NULL)"
						+ " THEN 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_uri"
						+ " FROM raw_contacts r WHERE deleted=0)" };
	}

	@Override
	Route route(Uri uri) {
		List<String> p = uri.getPathSegments();
		String table = p.isEmpty() ? "" : p.get(0);
		switch (table) {
		case "raw_contacts": case "data": case "groups": case "settings": case "contacts":
			return p.size() > 1 ? new Route(table, table, "_id=?", p.get(1)) : new Route(table, table, null);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> p = uri.getPathSegments();
		if (p.size() != 2 || !p.get(0).equals("phone_lookup"))
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		List<String> ids = new ArrayList<>();
		Cursor c = db.query("data", new String[] { "raw_contact_id", "data1" }, "mimetype=? AND data1 IS NOT NULL", new String[] { PHONE }, null, null, null);
		while (c.moveToNext())
			if (sameAddress(c.getString(1), p.get(1)))
				ids.add(c.getString(0));
		c.close();
		String in = "_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
		return new AnyCaseCursor(db.query("contacts", projection, and(in, selection), join(ids.toArray(new String[0]), selectionArgs), null, null, sortOrder));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route r = route(uri);
		if (!(r.table.equals("raw_contacts") || r.table.equals("groups")) || uri.getBooleanQueryParameter("caller_is_syncadapter", false))
			return super.delete(uri, selection, selectionArgs);
		String where = and(r.where, selection);
		String[] args = join(r.args, selectionArgs);
		ContentValues mark = new ContentValues();
		mark.put("deleted", 1);
		mark.put("dirty", 1);
		return db.delete(r.table, and(where, "account_type IS NULL"), args) + db.update(r.table, mark, and(where, "account_type IS NOT NULL"), args);
	}

	/** contacts/ID/photo: the contact's photo bytes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> p = uri.getPathSegments();
		if (p.size() == 3 && p.get(0).equals("contacts") && p.get(2).equals("photo")) {
			Cursor c = db.query("data", new String[] { "data15" }, "raw_contact_id=? AND mimetype=?", new String[] { p.get(1), PHOTO }, null, null, null);
			byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
			c.close();
			if (photo != null) {
				try {
					File file = File.createTempFile("photo", null, getContext().getCacheDir());
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(photo);
					}
					ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
					file.delete();
					return fd;
				} catch (IOException e) {
				}
			}
		}
		throw new FileNotFoundException(uri.toString());
	}
}
