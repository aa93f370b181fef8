package com.privino.stubs.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's telephony providers, one database under three authorities as on a phone (Telephony):
 * sms (content://sms, folders inbox=1 sent=2 draft=3 outbox=4 failed=5 queued=6 by type), mms (content://mms,
 * folders inbox=1 sent=2 drafts=3 outbox=4 by msg_box, mms/part, mms/ID/part, mms/ID/addr; each part's bytes
 * are a file, read and written through content://mms/part/ID), and mms-sms (threadID?recipient=ADDR returns or
 * creates a thread id in column _id). An SMS or MMS inserted without a thread_id gets the thread of its address;
 * a thread goes when its last message does.
 */
public class TelephonyProvider extends SqliteProvider {
	private static final List<String> SMS_FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued"),
			MMS_FOLDERS = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

	@Override
	String[] schema() {
		String threadGone = " DELETE FROM threads WHERE _id=old.thread_id AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id=old.thread_id)"
				+ " AND NOT EXISTS (SELECT 1 FROM pdu WHERE thread_id=old.thread_id);";
		return new String[] {
				"CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
				"CREATE TABLE threads(_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
				"CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
						+ " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
						+ " type INTEGER DEFAULT 1, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
						+ " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)",
				"CREATE TABLE pdu(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
						+ " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
						+ " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER,"
						+ " d_rpt INTEGER, tr_id TEXT, st INTEGER, resp_st INTEGER, retr_st INTEGER, locked INTEGER DEFAULT 0,"
						+ " text_only INTEGER DEFAULT 0)",
				"CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
						+ " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
				"CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER,"
						+ " charset INTEGER)",
				"CREATE TRIGGER sms_removed AFTER DELETE ON sms BEGIN" + threadGone + " END",
				"CREATE TRIGGER pdu_removed AFTER DELETE ON pdu BEGIN DELETE FROM part WHERE mid=old._id;"
						+ " DELETE FROM addr WHERE msg_id=old._id;" + threadGone + " END" };
	}

	@Override
	Route route(Uri uri) {
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0), authority = uri.getAuthority();
		Route r = null;
		if ("sms".equals(authority))
			r = messages("sms", "type", SMS_FOLDERS, p);
		else if ("mms".equals(authority) && p.size() == 2 && p.get(1).equals("part"))
			r = preset(new Route("part", "part", "mid=?", first), "mid", first);
		else if ("mms".equals(authority) && p.size() == 2 && p.get(1).equals("addr"))
			r = preset(new Route("addr", first + "/addr", "msg_id=?", first), "msg_id", first);
		else if ("mms".equals(authority) && first.equals("part"))
			r = p.size() == 1 ? new Route("part", "part", null) : new Route("part", "part", "_id=?", p.get(1));
		else if ("mms".equals(authority))
			r = messages("pdu", "msg_box", MMS_FOLDERS, p);
		if (r == null)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return r;
	}

	/** TABLE, TABLE/ID, TABLE/FOLDER, TABLE/FOLDER/ID; a folder is a value of column. */
	private static Route messages(String table, String column, List<String> folders, List<String> p) {
		String id = p.isEmpty() || !p.get(p.size() - 1).matches("\\d+") ? null : p.get(p.size() - 1);
		int folder = p.size() > (id == null ? 0 : 1) ? folders.indexOf(p.get(0)) : 0;
		if (folder < 0 || p.size() > (id == null ? 1 : 2))
			return null;
		List<String> where = new ArrayList<>(), args = new ArrayList<>();
		if (id != null) {
			where.add("_id=?");
			args.add(id);
		}
		if (folder > 0) {
			where.add(column + "=?");
			args.add(Integer.toString(folder));
		}
		Route r = new Route(table, "", where.isEmpty() ? null : String.join(" AND ", where), args.toArray(new String[0]));
		return folder > 0 ? preset(r, column, Integer.toString(folder)) : r;
	}

	private static Route preset(Route route, String column, String value) {
		route.preset.put(column, value);
		return route;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!"mms-sms".equals(uri.getAuthority()) || !uri.getPath().equals("/threadID"))
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
		thread.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
		return thread;
	}

	@Override
	ContentValues beforeInsert(Route route, ContentValues values) {
		boolean sms = route.table.equals("sms");
		if (sms || route.table.equals("pdu")) {
			String address = values.getAsString("address");
			if (!sms)
				values.remove("address");
			Long thread = values.getAsLong("thread_id");
			if ((thread == null || thread <= 0) && address != null)
				values.put("thread_id", threadId(Collections.singletonList(address)));
			if (!values.containsKey("date"))
				values.put("date", sms ? System.currentTimeMillis() : System.currentTimeMillis() / 1000);
		}
		if (route.table.equals("part") && values.getAsString("_data") == null) {
			try {
				File file = File.createTempFile("PART_", null, getContext().getDir("parts", 0));
				values.put("_data", file.getPath());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return values;
	}

	/** The thread of these recipients, made when there is none. */
	long threadId(List<String> recipients) {
		List<Long> ids = new ArrayList<>();
		for (String address : recipients) {
			long id = -1;
			Cursor c = db.query("canonical_addresses", null, null, null, null, null, null);
			while (id < 0 && c.moveToNext())
				if (sameAddress(address, c.getString(1)))
					id = c.getLong(0);
			c.close();
			ContentValues v = new ContentValues();
			v.put("address", address);
			ids.add(id >= 0 ? id : db.insert("canonical_addresses", null, v));
		}
		Collections.sort(ids);
		StringBuilder key = new StringBuilder();
		for (Long id : ids)
			key.append(key.length() > 0 ? " " : "").append(id);
		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { key.toString() }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", key.toString());
		return db.insert("threads", null, v);
	}

	/** content://mms/part/ID: the part's file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
