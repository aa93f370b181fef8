package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.privino.connector.core.AndroidCompat;
import com.privino.restore.model.SmsEntry;

public class SmsWriter {
	private Uri smsUri = Uri.parse("content://sms");
	/**
	 * One ContentValues is reused for every call and cleared first, so a thread_id from an earlier
	 * message cannot carry over; calls must not overlap.
	 */
	private ContentValues values = new ContentValues();
	private ContentResolver resolver;
	
	public SmsWriter(ContentResolver resolver) {
		this.resolver = resolver;
	}
	
	public void writeMessage(SmsEntry entry) {
		values.clear();
		values.put("address", entry.address);
		// Converts the entry's date back to milliseconds for the provider.
		values.put("date", Long.valueOf(SmsEntry.toMillis(entry.date)));
		values.put("protocol", Integer.valueOf(entry.protocol));
		values.put("read", Integer.valueOf(entry.read ? 1 : 0));
		values.put("status", Integer.valueOf(entry.status));
		values.put("type", Integer.valueOf(entry.type));
		values.put("subject", entry.subject);
		values.put("body", entry.body);
		values.put("service_center", entry.serviceCenter);
		if (AndroidCompat.getSdkVersion() >= 19) {
			int threadId = ThreadIdResolver.getThreadId(resolver, entry.address);
			// A thread id of 0 is treated as not found and the column is left out.
			if (threadId != 0) values.put("thread_id", Integer.valueOf(threadId));
		}
		
		resolver.insert(smsUri, values);
	}
}
