package com.privino.smsarchive.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privino.smsarchive.database.ArchiveDatabase.MessageRecord;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageImporterTest {

	static void save(MessageImporter importer, String address, String text) {
		MessageRecord m = new MessageRecord();
		m.date = new Date(1000);
		m.address = address;
		m.message = text;
		importer.saveMessage(m);
	}

	static String column(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext())
			out.append(c.getString(0)).append(';');
		c.close();
		return out.toString();
	}

	@Test
	public void eachImportIsOneBackupAndConversationsGoByAddressAcrossBackups() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ArchiveDatabase.getInstance(context).getDatabase();
		for (String table : new String[] { "MessageFile", "Message", "Conversation", "Backup" })
			db.delete(table, null, null);
		MessageImporter first = new MessageImporter(context, context.getContentResolver());
		first.saveBackup("old phone", 1000);
		first.saveBackup("ignored", 2000);
		save(first, "+420111", "a");
		save(first, "+420222", "b");
		save(first, "+420111", "c");
		first.close();
		MessageImporter second = new MessageImporter(context, context.getContentResolver());
		second.saveBackup("new phone", 3000);
		save(second, "+420222", "d");
		save(second, null, "e");

		db = second.getDatabase();
		assertEquals("old phone;new phone;", column(db, "SELECT label FROM Backup ORDER BY id"));
		assertEquals("+420111;+420222;;", column(db, "SELECT adress FROM Conversation ORDER BY id_conversation"));
		assertEquals("+420111:a;+420222:b;+420111:c;+420222:d;:e;", column(db, "SELECT adress || ':' || message FROM Message JOIN Conversation USING (id_conversation) ORDER BY id_message"));
		assertEquals("old phone:a;old phone:b;old phone:c;new phone:d;new phone:e;", column(db, "SELECT Backup.label || ':' || message FROM Message JOIN Backup ON Backup.id=id_backup ORDER BY id_message"));
	}
}
