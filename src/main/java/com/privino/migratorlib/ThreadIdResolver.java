package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.privino.smsarchive.model.MessageAttachment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One MMS folder of the phone (content://mms rows of one msg_box), read a message at a time,
 * and the thread lookups that written messages need. Primary is the inbox, the only folder of
 * type "received"; Secondary the sent box; Tertiary the drafts.
 */
public abstract class ThreadIdResolver {
	static final Uri MMS_URI = Uri.parse("content://mms");
	static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

	private ContentResolver resolver;
	private Cursor cursor;

	ThreadIdResolver(ContentResolver resolver, int box) {
		this.resolver = resolver;
		cursor = resolver.query(MMS_URI, null, "msg_box=?", new String[] { Integer.toString(box) }, "date");
	}

	public abstract String getType();

	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * The next message with its address and parts, or null at the end. The first text part is the
	 * message's text (subject); the MMS subject header stands in only when it has none.
	 */
	public MmsMessage nextMessage() throws IOException {
		if (cursor == null || !cursor.moveToNext())
			return null;
		MmsMessage msg = new MmsMessage();
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		msg.outgoing = !"received".equals(getType());
		msg.threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
		msg.date = new Date(cursor.getLong(cursor.getColumnIndex("date")) * 1000);
		String header = cursor.getString(cursor.getColumnIndex("sub"));

		Cursor addr = resolver.query(Uri.parse("content://mms/" + id + "/addr"), null, "type=?",
				new String[] { msg.outgoing ? "151" : "137" }, null);
		if (addr.moveToFirst())
			msg.address = addr.getString(addr.getColumnIndex("address"));
		addr.close();

		Cursor parts = resolver.query(Uri.parse("content://mms/" + id + "/part"), null, null, null, "_id");
		while (parts.moveToNext()) {
			String mime = parts.getString(parts.getColumnIndex("ct"));
			if ("text/plain".equals(mime)) {
				String text = parts.getString(parts.getColumnIndex("text"));
				if (msg.subject == null)
					msg.subject = text;
				else
					msg.attachments.add(new MessageAttachment.MmsTextPart(text));
			} else if (!"application/smil".equals(mime)) {
				Uri data = Uri.parse("content://mms/part/" + parts.getString(parts.getColumnIndex("_id")));
				msg.attachments.add(new MessageAttachment.MmsFile(mime, parts.getString(parts.getColumnIndex("name")),
						resolver.openInputStream(data)));
			}
		}
		parts.close();
		if (msg.subject == null)
			msg.subject = header;
		return msg;
	}

	/**
	 * The thread of the conversation with this address, created when new; 0 when there is none.
	 */
	public static int getThreadId(ContentResolver resolver, String address) {
		if (address == null)
			return 0;
		Cursor c = resolver.query(THREAD_ID_URI.buildUpon().appendQueryParameter("recipient", address).build(),
				new String[] { "_id" }, null, null, null);
		if (c == null)
			return 0;
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The phone's MMS, which the SMS count leaves out.
	 */
	public static int countThreads(ContentResolver resolver) {
		Cursor c = resolver.query(MMS_URI, new String[] { "_id" }, null, null, null);
		if (c == null)
			return 0;
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	public static class Primary extends ThreadIdResolver {
		public Primary(ContentResolver resolver) {
			super(resolver, 1);
		}

		@Override
		public String getType() {
			return "received";
		}
	}

	public static class Secondary extends ThreadIdResolver {
		public Secondary(ContentResolver resolver) {
			super(resolver, 2);
		}

		@Override
		public String getType() {
			return "sent";
		}
	}

	public static class Tertiary extends ThreadIdResolver {
		public Tertiary(ContentResolver resolver) {
			super(resolver, 3);
		}

		@Override
		public String getType() {
			return "draft";
		}
	}

	public static class MmsMessage {
		public boolean outgoing;
		public String address, subject;
		public Date date;
		public long threadId;
		public List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

		/**
		 * Writes the MMS element; each file part goes into the output as export_Files\fileN with
		 * its name's extension, numbered on from the contacts' pictures.
		 */
		public void writeTo(XmlWriter xml, MobilEditExporter.ExportOutput output) throws IOException {
			xml.startElement("MMS");
			xml.writeAttribute(outgoing ? "to" : "from", address);
			if (date != null)
				xml.writeAttribute(outgoing ? "sent_time_t" : "received_time_t", Long.toString(date.getTime() / 1000));
			xml.writeAttribute("subject", subject);
			for (MessageAttachment part : attachments) {
				if (part instanceof MessageAttachment.MmsTextPart) {
					xml.writeTextElement("MMSTEXT", part.content);
					continue;
				}
				MessageAttachment.MmsFile file = (MessageAttachment.MmsFile) part;
				int dot = file.name == null ? -1 : file.name.lastIndexOf('.');
				String fileName = "file" + output.pictureCount++ + (dot < 0 || dot < file.name.lastIndexOf('/') ? "" : file.name.substring(dot));
				output.writeFile("export_Files\\" + fileName, file.stream, -1);
				xml.startElement("MMSFILE");
				xml.writeAttribute("mime", file.mime);
				xml.writeAttribute("name", file.name);
				xml.writeText(fileName);
				xml.endElement();
			}
			xml.endElement();
		}

		/**
		 * Stores the message in the phone's inbox or sent box, in the thread of its address: its
		 * text as the first text part, then the other parts.
		 */
		public void writeTo(ContentResolver resolver) {
			ContentValues values = new ContentValues();
			values.put("thread_id", getThreadId(resolver, address));
			values.put("date", (date == null ? System.currentTimeMillis() : date.getTime()) / 1000);
			values.put("msg_box", outgoing ? 2 : 1);
			values.put("m_type", outgoing ? 128 : 132);
			values.put("read", 1);
			String id = resolver.insert(MMS_URI, values).getLastPathSegment();
			values.clear();
			values.put("address", address);
			values.put("type", outgoing ? 151 : 137);
			values.put("charset", 106);
			resolver.insert(Uri.parse("content://mms/" + id + "/addr"), values);
			Uri partsUri = Uri.parse("content://mms/" + id + "/part");
			if (subject != null && subject.length() > 0)
				writePart(resolver, partsUri, new MessageAttachment.MmsTextPart(subject));
			for (MessageAttachment part : attachments)
				writePart(resolver, partsUri, part);
		}

		/**
		 * A part whose bytes can't be written throws unchecked, like the provider's own failures.
		 */
		private void writePart(ContentResolver resolver, Uri partsUri, MessageAttachment part) {
			ContentValues values = new ContentValues();
			values.put("ct", part.mime);
			values.put("name", part.name);
			if (part instanceof MessageAttachment.MmsTextPart)
				values.put("text", part.content);
			Uri uri = resolver.insert(partsUri, values);
			if (part instanceof MessageAttachment.MmsFile && ((MessageAttachment.MmsFile) part).stream != null) {
				try {
					OutputStream out = resolver.openOutputStream(uri);
					try {
						MigUtils.copyStream(((MessageAttachment.MmsFile) part).stream, out);
					} finally {
						out.close();
					}
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}
}
