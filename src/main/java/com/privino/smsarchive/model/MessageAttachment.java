package com.privino.smsarchive.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * One part of an archived MMS, kept as a MessageFile row: a text part holds its text in content, a
 * file part the path of its copy under MessageImporter.getFilesDir().
 */
public abstract class MessageAttachment {
	String mime;
	String name;
	String content;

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
	}

	public static class MmsFile extends MessageAttachment {
		InputStream stream;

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
	}
}
