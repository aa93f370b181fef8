package com.privino.stubs.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Stand-in plumbing shared by the stand-ins for the phone's system providers (contacts, telephony): one
 * in-memory SQLite database per provider, URIs mapped to a table plus a fixed condition, and cursors that
 * find columns in any letter case, as the cross-process cursors of a real phone do.
 */
abstract class SqliteProvider extends ContentProvider {
	SQLiteDatabase db;

	/** What a URI names: a table, a fixed condition and its arguments, values an insert takes, and the path of new rows' URIs. */
	static final class Route {
		final String table, path, where;
		final String[] args;
		final ContentValues preset = new ContentValues();

		Route(String table, String path, String where, String... args) {
			this.table = table;
			this.path = path;
			this.where = where;
			this.args = args;
		}
	}

	abstract String[] schema();

	abstract Route route(Uri uri);

	/** Fills in what the real provider adds to an insert. */
	ContentValues beforeInsert(Route route, ContentValues values) {
		return values;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : schema())
			db.execSQL(sql);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route r = route(uri);
		return new AnyCaseCursor(db.query(r.table, projection, and(r.where, selection), join(r.args, selectionArgs), null, null, sortOrder));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route r = route(uri);
		ContentValues v = new ContentValues(r.preset);
		if (values != null)
			v.putAll(values);
		long id = db.insertOrThrow(r.table, null, beforeInsert(r, v));
		return Uri.parse("content://" + uri.getAuthority() + "/" + (r.path.isEmpty() ? "" : r.path + "/") + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route r = route(uri);
		return db.update(r.table, values, and(r.where, selection), join(r.args, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route r = route(uri);
		return db.delete(r.table, and(r.where, selection), join(r.args, selectionArgs));
	}

	/** A batch runs in one transaction, back references resolved by ContentProviderOperation. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	static String and(String a, String b) {
		if (a == null || a.isEmpty())
			return b;
		return b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
	}

	static String[] join(String[] a, String[] b) {
		if (a == null || a.length == 0)
			return b;
		if (b == null || b.length == 0)
			return a;
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Phone numbers match loosely (as the system providers match them), other addresses exactly. */
	static boolean sameAddress(String a, String b) {
		return a.equals(b) || (a.matches(".*\\d.*") && b.matches(".*\\d.*") && !a.contains("@") && !b.contains("@")
				&& PhoneNumberUtils.compare(a, b));
	}

	static final class AnyCaseCursor extends CursorWrapper {
		AnyCaseCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public int getColumnIndex(String name) {
			String[] names = getColumnNames();
			for (int i = 0; i < names.length; i++)
				if (names[i].equalsIgnoreCase(name))
					return i;
			return -1;
		}

		@Override
		public int getColumnIndexOrThrow(String name) {
			int i = getColumnIndex(name);
			if (i < 0)
				throw new IllegalArgumentException("column '" + name + "' does not exist");
			return i;
		}
	}
}
