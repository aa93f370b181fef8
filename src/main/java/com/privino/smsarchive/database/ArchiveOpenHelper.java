/*
 * Opens the mobiledit.db file at schema version 5, creates the four archive tables on first use,
 * and upgrades older files. Versions below 3 lose all data: every table named by the table classes
 * is dropped and onCreate runs again. Versions 3 and 4 keep their Backup rows and are rebuilt by
 * ArchiveDatabase.rebuildDatabase, which uses the stored context for contact lookups.
 */
package com.privino.smsarchive.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ArchiveOpenHelper extends SQLiteOpenHelper {

	private Context context;
	
	public ArchiveOpenHelper(Context context) {
		super(context, "mobiledit.db", null, 5); 
		this.context = context;
	}

	/**
	 * Drops the tables by the names the table classes give; IF EXISTS lets a table that is absent
	 * pass without error.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS " + ContactsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ContactNumbersTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MessageFilesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MessagesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ConversationsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ConversationMessagesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + BackupTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + BackupConversationsTable.TABLE_NAME);
	}
	
	void rebuild(SQLiteDatabase db) {
		ArchiveDatabase.rebuildDatabase(db, this.context.getContentResolver());
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
    	// Backup comes first and MessageFile last, matching the references: Message refers to
    	// Backup and Conversation, and MessageFile refers to Message.
    	db.execSQL("CREATE TABLE Backup("
    					+ "        id INTEGER PRIMARY KEY AUTOINCREMENT,"
    					+ "        label TEXT NOT NULL,"
    					+ "        date INTEGER"
    					+ ");");

    	db.execSQL("CREATE TABLE Conversation("
    					+ " id_conversation INTEGER PRIMARY KEY AUTOINCREMENT,"
    					+ " id_contact INTEGER,"
    					+ " label TEXT NOT NULL,"
    					+ " adress TEXT NOT NULL"
    					+ ");");

    	
    	db.execSQL("CREATE TABLE Message("
    					+ " id_message INTEGER PRIMARY KEY AUTOINCREMENT,"
    					+ " id_backup INTEGER REFERENCES Backup(id) ON UPDATE CASCADE ON DELETE CASCADE, "
    					+ " id_conversation INTEGER REFERENCES Conversation(id_conversation) ON UPDATE CASCADE ON DELETE CASCADE,"
    					+ " sent BOOLEAN CHECK(sent IN (0,1)),"
    					+ " seen BOOLEAN CHECK(sent IN (0,1)),"
    					+ " date INTEGER,"
    					+ " address TEXT,"
    					+ " message TEXT,"
    					+ " device TEXT"
    					+ ");");

    	db.execSQL("CREATE TABLE MessageFile("
    					+ " id_messagefile INTEGER PRIMARY KEY AUTOINCREMENT,"
    					+ " id_message INTEGER REFERENCES Message(id_message) ON UPDATE CASCADE ON DELETE CASCADE, "
    					+ " mime VARCHAR(255),"
    					+ " name VARCHAR(255),"
    					+ " content TEXT,"
    					+ " device TEXT"
    					+ ");");
    	
    }

	@Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    	if (!db.isReadOnly()) {
    		// SQLite leaves foreign keys off on each new connection, so this runs on every
    		// writable open. With it on, deleting a Backup row cascades to its Message rows and
    		// then on to their MessageFile rows.
    		db.execSQL("PRAGMA foreign_keys=ON;");
    	}
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
		// For example oldVersion 2 takes this branch and oldVersion 4 the next one; any other
		// version gets no upgrade step.
		if (oldVersion < 3) {
			Log.w(ArchiveOpenHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will destroy all old data");
		    dropAllTables(sqlitedatabase);
		    onCreate(sqlitedatabase);
		  }
		else if (oldVersion == 3 || oldVersion == 4) {
			Log.i(ArchiveOpenHelper.class.getName(),
			        "Upgrading database from version " + oldVersion + " to "
			            + newVersion);
			rebuild(sqlitedatabase);
		}
	}

}
