package com.privino.smsarchive.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.database.MessageImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One part of an archived MMS, kept as a MessageFile row: a text part holds its text in content, a
 * file part the path of its copy under MessageImporter.getFilesDir().
 */
public abstract class MessageAttachment {
	public String mime;
	public String name;
	public String content;

	/**
	 * Reads one row of SELECT * FROM MessageFile (id_messagefile, id_message, mime, name, content,
	 * device); a row without content gives null.
	 */
	public static MessageAttachment fromCursor(Cursor c) {
		if (c.isNull(4))
			return null;
		MessageAttachment part = c.getString(2) != null && c.getString(2).startsWith("text/") ? new MmsTextPart(c.getString(4)) : new MmsFile(c.getString(2), c.getString(3), null);
		part.content = c.getString(4);
		return part;
	}

	/**
	 * The view that shows this part in a chat bubble, or null when it has nothing to show.
	 */
	public abstract View createView(Context context);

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
		public View createView(Context context) {
			TextView tv = new TextView(context);
			tv.setText(content);
			return tv;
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

		@Override
		public View createView(Context context) {
			Bitmap picture = mime != null && mime.startsWith("image/") ? BitmapFactory.decodeFile(content) : null;
			if (picture == null)
				return null;
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(picture);
			return iv;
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
