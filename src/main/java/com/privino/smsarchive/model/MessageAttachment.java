package com.privino.smsarchive.model;

import android.content.ContentValues;

import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.database.MessageImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One part of an archived MMS: a MessageFile row whose content is the text, or the path of the
 * file that holds the part's bytes.
 */
public abstract class MessageAttachment {
	public String mime;
	public String name;
	public String content;

	public abstract void save(MessageImporter importer, long messageId);

	void insert(MessageImporter importer, long messageId) {
		ContentValues values = new ContentValues();
		values.put("id_message", messageId);
		values.put("mime", mime);
		values.put("name", name);
		values.put("content", content);
		importer.getDatabase().insert("MessageFile", null, values);
	}

	public static class MmsTextPart extends MessageAttachment {
		public MmsTextPart(String text) {
			mime = "text/plain";
			content = text;
		}

		@Override
		public void save(MessageImporter importer, long messageId) {
			insert(importer, messageId);
		}
	}

	public static class MmsFile extends MessageAttachment {
		public InputStream stream;

		public MmsFile(String mime, String name, InputStream stream) {
			this.mime = mime;
			this.name = name;
			this.stream = stream;
		}

		public void setStream(InputStream stream) {
			this.stream = stream;
		}

		/**
		 * Copies the bytes into a new file under the importer's files folder; a part with no
		 * bytes is left out.
		 */
		@Override
		public void save(MessageImporter importer, long messageId) {
			if (stream == null)
				return;
			try {
				File file = File.createTempFile("mms" + messageId + "_", null, new File(importer.getFilesDir()));
				OutputStream out = new FileOutputStream(file);
				try {
					MigUtils.copyStream(stream, out);
				} finally {
					out.close();
				}
				content = file.getAbsolutePath();
				insert(importer, messageId);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
