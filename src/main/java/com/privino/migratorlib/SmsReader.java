package com.privino.migratorlib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.privino.restore.model.SmsEntry;

public class SmsReader {
	private static final Uri smsUri = Uri.parse("content://sms");
	private Cursor cursor;
	/**
	 * True when the query gave no rows or the cursor has moved past the last row.
	 */
	private boolean atEnd;
	private int idIndex;
	private int threadIdIndex;
	private int addressIndex;
	private int personIndex;
	private int dateIndex;
	private int protocolIndex;
	private int readIndex;
	private int statusIndex;
	private int typeIndex;
	private int subjectIndex;
	private int bodyIndex;
	private int serviceCenterIndex;
	/**
	 * Captured at construction and kept after the cursor closes, whereas getCursorCount drops to
	 * 0.
	 */
	private int count;
	
	public SmsReader(ContentResolver resolver) { 
		cursor = resolver.query(smsUri, new String[]{}, "", null, "");
		// A null or empty result marks the reader finished; the column indices then stay 0 and are
		// never used.
		if (cursor == null || !cursor.moveToFirst()) {
			atEnd = true;
		} else {
			idIndex = cursor.getColumnIndex("_id");
			threadIdIndex = cursor.getColumnIndex("thread_id");
			addressIndex = cursor.getColumnIndex("address");
			personIndex = cursor.getColumnIndex("person");
			dateIndex = cursor.getColumnIndex("date");
			protocolIndex = cursor.getColumnIndex("protocol");
			readIndex = cursor.getColumnIndex("read");
			statusIndex = cursor.getColumnIndex("status");
			typeIndex = cursor.getColumnIndex("type");
			subjectIndex = cursor.getColumnIndex("subject");
			bodyIndex = cursor.getColumnIndex("body");
			serviceCenterIndex = cursor.getColumnIndex("service_center");
			count = cursor.getCount();
		}
	}
	
	public SmsEntry readMessage() {
		SmsEntry entry = null;
		// The first call past the end closes the cursor and nulls it; later calls find it null and
		// also return null.
		if (cursor == null || atEnd) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} else {
			try {
				entry = new SmsEntry();
				entry.id = cursor.getLong(idIndex);
				entry.threadId = cursor.getLong(threadIdIndex);
				entry.address = cursor.getString(addressIndex);
				entry.person = cursor.getLong(personIndex);
				entry.date = SmsEntry.toDate(cursor.getLong(dateIndex));
				entry.protocol = cursor.getInt(protocolIndex);
				entry.read = cursor.getInt(readIndex) != 0;
				entry.status = cursor.getInt(statusIndex);
				entry.type = cursor.getInt(typeIndex);
				entry.subject = cursor.getString(subjectIndex);
				entry.body = cursor.getString(bodyIndex);
				entry.serviceCenter = cursor.getString(serviceCenterIndex);
			} finally {
				// The cursor advances even if reading a column throws, so the next call moves on
				// to the following row while the exception still propagates.
				atEnd = !cursor.moveToNext();
			}
		}
		return entry;
	}
	
	public int getTotalCount() {
		return count;
	}
	
	public int getCursorCount() {
		return cursor == null? 0 : cursor.getCount();
	}
}
