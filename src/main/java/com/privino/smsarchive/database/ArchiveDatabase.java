/*
 * Holds the app's one shared connection to the archive database, plus the code that reads and
 * writes it. Three nested record types each map one row of the Backup, Conversation or Message
 * table to fields and back. They read columns by position and keep the row id that insert returns.
 * rebuildDatabase runs from the helper's upgrade: it recreates the Conversation, Message and
 * MessageFile tables and refills them from the Messages, Contacts and link tables, one backup at a
 * time. The instance methods turn the Conversations, Messages and Backup tables into model
 * objects, and some of them delete rows along the way.
 */
package com.privino.smsarchive.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privino.smsarchive.model.BackupItem;
import com.privino.smsarchive.model.ContactLookup;
import com.privino.smsarchive.model.Conversation;
import com.privino.smsarchive.model.ConversationGroup;
import com.privino.smsarchive.model.MobilEditContact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;


public class ArchiveDatabase {

	// Column names of the Messages table
	public static String ID_COLUMN = "id";
	public static String SENT_COLUMN = "sent";
	public static String RECIPIENT_COLUMN = "recipient";
	public static String SENDER_COLUMN = "sender";
	public static String DEVICE_COLUMN = "device";
	public static String MESSAGE_COLUMN = "message";
	public static String TIME_COLUMN = "time";

	/**
	 * Writable connection from the helper. It is null until openDatabase runs, and every instance
	 * method goes through it.
	 */
	private SQLiteDatabase database;
	

	
	
	/**
	 * One row of the Backup table; id stays 0 until insert stores the row id that SQLite assigns.
	 */
	public static class BackupRecord {
		public long id;
		public String label;
		public long date;
		
		/**
		 * Reads columns 0, 1 and 2 as id, label and date, so the cursor must project them in that
		 * order, as queryBackups does.
		 */
		static BackupRecord fromCursor(Cursor cursor) {
			BackupRecord item = new BackupRecord();
			item.id = cursor.getLong(0);
			item.label = cursor.getString(1);
			item.date = cursor.getLong(2);
			return item;
		}

		void insert(SQLiteDatabase db) {
			ContentValues cv = new ContentValues();
			cv.put("label", label);
			cv.put("date", date);
			// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value then
			// becomes the id.
			id = db.insert("Backup", null, cv);
		}
	}
	
	/**
	 * One row of the Conversation table; callers cache these by address so each number gets one
	 * conversation.
	 */
	public static class ConversationRecord {
		public long id;
		public long contactId;
		public String label;
		public String address;
		
		/**
		 * Columns 0 to 3 are read as id_conversation, id_contact, label and adress, the table's
		 * declared order, so a SELECT * cursor fits.
		 */
		public static ConversationRecord fromCursor(Cursor cursor) {
			ConversationRecord item = new ConversationRecord();
			item.id = cursor.getLong(0);
			item.contactId = cursor.getLong(1);
			item.label = cursor.getString(2);
			item.address = cursor.getString(3);
			
			return item;
		}

		void insert(SQLiteDatabase db) {
			ContentValues cv = new ContentValues();
			// contactId stays 0 when no contact matched, so id_contact then holds 0 rather than
			// NULL.
			cv.put("id_contact", contactId);
			cv.put("label", label);
			// label and adress are NOT NULL in the schema, so a null in either makes insert return
			// -1.
			cv.put("adress", address);
			id = db.insert("Conversation", null, cv);
		}
	}

	/**
	 * One row of the Message table; sent and seen are stored as 1 or 0.
	 */
	public static class MessageRecord {
	  public long id;
	  public long backupId;
	  public long conversationId;
	   public boolean sent;
	  public boolean seen;
	  public Date date;
	  public String address;
	  public String message;
	  public String device;
	  
	  /**
	   * Reads nine consecutive columns from col on, in the Message table's declared order. With a
	   * SELECT * cursor pass col 0, and device then comes from column 8; a later col lets the row
	   * follow other joined columns.
	   */
	  public static MessageRecord fromCursor(Cursor c, int col) {
		  MessageRecord msg = new MessageRecord();
		  msg.id = c.getLong(col++);
		  msg.backupId = c.getLong(col++);
		  msg.conversationId = c.getLong(col++);
		  msg.sent = c.getInt(col++) != 0;
		  msg.seen = c.getInt(col++) != 0;
		  msg.date = new Date(c.getLong(col++));
		  msg.address = c.getString(col++);
		  msg.message = c.getString(col++);
		  msg.device = c.getString(col++);
		  
		  return msg;
	  }
	  
	  
	  
	  /**
	   * date must be set because its millisecond time is stored. The id field is not written; it
	   * instead receives the row id SQLite assigns.
	   */
	  public void insert(SQLiteDatabase db) {
		  
		  ContentValues cv = new ContentValues();
		  cv.put("id_backup", backupId);
		  cv.put("id_conversation", conversationId);
		  cv.put("sent", sent ? 1 : 0);
		  cv.put("seen", seen ? 1 : 0);
		  cv.put("date", date.getTime());
		  cv.put("address", address);
		  cv.put("message", message);
		  cv.put("device", device);
		  
		  id = db.insert("Message", null, cv);
	  }
	}
	
	
	
	/**
	 * Creates the shared instance on the first call and reopens the connection on every call, so
	 * the returned object always has its database field set.
	 */
	public static ArchiveDatabase getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new ArchiveDatabase(c);
		}
		mInstance.openDatabase();
		
		return mInstance;
	}
	
	/**
	 * Returns every Backup row in the order the query yields them; an empty table gives an empty
	 * list.
	 */
	public static List<BackupRecord> queryBackups(SQLiteDatabase db) {
		ArrayList<BackupRecord> backups = new ArrayList<BackupRecord>();
    	Cursor bcursor = db.query("Backup", new String[] { "id", "label", "date" }, null, null, null, null, null);
    	while (bcursor.moveToNext()) {
    		BackupRecord backup = BackupRecord.fromCursor(bcursor);
    		
    		backups.add(backup);
    	}
    	bcursor.close();
    	
    	return backups;
	}
	
	/**
	 * Drops and recreates Conversation, Message and MessageFile but leaves Backup in place, so its
	 * ids still serve as id_backup. It then copies each message of each backup from the Messages
	 * and link tables. Messages are grouped into one new conversation per phone number, and the
	 * conversation is labelled through ContactLookup.
	 */
	public static void rebuildDatabase(SQLiteDatabase db, ContentResolver contentResolver) {
		
		// The tables are dropped children first: MessageFile, then Message, then Conversation.
		db.execSQL("DROP TABLE IF EXISTS MessageFile;");
		db.execSQL("DROP TABLE IF EXISTS Message;");
		db.execSQL("DROP TABLE IF EXISTS Conversation;");
	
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

		
    	// conversations holds the records created so far, and conversationIndex maps a phone
    	// number to its position in that vector.
    	Vector<ConversationRecord> conversations = new Vector<ConversationRecord>();
    	Map<String,Integer> conversationIndex = new HashMap<String,Integer>();
    	
    	Map<Long,String> contactMap = new HashMap<Long,String>();
    	// Maps each contact id to a number. DISTINCT keeps each id and number pair once, and when
    	// an id has several numbers, the pair read last wins.
    	Cursor ccursor = db.rawQuery("SELECT DISTINCT(Contacts.id),number FROM Contacts, Contact_numbers WHERE Contacts.id=Contact_numbers.contact_id", new String[] {});
    	while (ccursor.moveToNext()) {
    		contactMap.put(ccursor.getLong(0), ccursor.getString(1));
    	}
    	
		    // Vytahni jednotlive zpravy
	     for (BackupRecord backup : queryBackups(db)) {
	    	  
	    	     // One row per message linked to this backup through its conversations, with
	    	     // columns sent, recipient, sender, device, message and time.
	    	     Cursor mcursor = db.rawQuery("SELECT Messages.sent, Messages.recipient, Messages.sender, Messages.device, Messages.message, Messages.time FROM Backup_has_conversations, Conversation_has_Messages, Messages WHERE Backup_has_conversations.backup_id=? AND"
	    	     		+ " Backup_has_conversations.conversation_id=Conversation_has_messages.conversation_id AND"
	    	     		+ " Conversation_has_Messages.message_id=Messages.id",
	    	     		new String[] { Long.toString(backup.id) });
	 		    	while (mcursor.moveToNext()) {
	
		    		// seen is never set here, so migrated messages keep the default false.
		    		MessageRecord item = new MessageRecord();
		    		
		    		item.backupId = backup.id;
		    		
			    	    item.sent = mcursor.getInt(0) != 0;
			    	    item.device = mcursor.getString(3);
			    	    
			    	    item.message = mcursor.getString(4);
			    	    item.date = new Date(mcursor.getLong(5));
			    	    
			    	    // The sender id wins when present, else the recipient id is used; for
			    	    // example sender NULL and recipient 7 gives contact 7. If neither is
			    	    // present the value stays 0 and the message is skipped.
			    	    long contact = 0;
			    	    if (mcursor.isNull(2) == false)
			    	    	contact = mcursor.getLong(2);
			    	    else if (mcursor.isNull(1) == false)
			    	    	contact = mcursor.getLong(1);
			    	    
			    	    if (contact == 0) {
			    	    	Log.w("ERR", "Unable to locate address");
			    	    	continue;
			    	    }
			    	    
			    	    // May be null if the id has no number in contactMap; such messages are
			    	    // skipped as well.
			    	    item.address = contactMap.get(contact);
			    	    // An id that has no number in contactMap cannot be grouped by address, so
			    	    // the message is dropped.
			    	    if (item.address == null) {
			    	    	Log.w("ERR", "Unable to locate address");
			    	    	continue;
			    	    }
			    	    
			    		// Jakou mame pro ni conversation?
			    		Integer ti = conversationIndex.get(item.address);
			    		// A number seen before reuses its conversation; if it was the first number
			    		// seen, a second message to it gets conversations.get(0).id.
			    		if (ti != null) {
			    			item.conversationId = conversations.get(ti).id;
			    		}
			    		else {
			    			// Vytvorime novou konverzaci (volani kontaktu)
			    			ConversationRecord conv = new ConversationRecord();
			    			ContactLookup contactLookup = new ContactLookup();
					    	// A matched number gives the contact's name and id; otherwise the
					    	// number itself becomes the label and contactId stays 0.
					    	if (contactLookup.lookupNumber(contentResolver, item.address)) {
					    		conv.contactId = contactLookup.getContactId();
					    		conv.label = contactLookup.getName();
					    		conv.address = item.address;
					    	}
					    	else {
					    		conv.label = item.address;
					    		conv.address = item.address;
					    	}
					    	
			    			// Inserting first gives conv.id the new row id before the message
			    			// points at it. The index stores the position that the record takes in
			    			// the next line.
			    			conv.insert(db);
			    			conversationIndex.put(item.address, conversations.size());
			    			conversations.add(conv);
			    			
			    			item.conversationId = conv.id;
			    		}
			    	    
			    	  item.insert(db);
	    	    }
	    	    mcursor.close();
	    }
	
		    // The contacts cursor stays open through the whole copy and is closed only here.
		    ccursor.close();
	}

	
	public List<BackupRecord> getBackups() {
		return queryBackups(database);
	}
	
	
	public ArchiveDatabase(Context c) {
		mHelper = new ArchiveOpenHelper(c);
		
	}
	

	
	/**
	 * Builds a Message2 from one Messages row joined to a contact by recipient or sender, using
	 * only the first joined row. Returns null when no Messages row has this id. The message
	 * address is taken from the device column.
	 */
	private com.privino.smsarchive.model.Message2 loadMessage(int messageId) {
		Cursor cursor = database.rawQuery("select Messages.message as message, Messages.sent as sent,Messages.device as device, Messages.time as time, Contacts.first_name as first_name,Contacts.last_name as last_name, Contacts.id as contactID  from Messages left join Contacts on Messages.recipient = Contacts.id OR Messages.sender = Contacts.id where Messages.id  = ?;",
				new String[]{String.valueOf(messageId)});
		com.privino.smsarchive.model.Message2 message =null;
		if (cursor.moveToFirst()){
			int contactID = cursor.getInt(cursor.getColumnIndex("contactID"));
			String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
			String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
			ArrayList<String> numbers = new ArrayList<String>();
			// Every number stored for the matched contact goes into the MobilEditContact built
			// below.
			Cursor cursorPhoneNumbers = database.query(ContactNumbersTable.TABLE_NAME, new String[]{ContactNumbersTable.numberColumn},
					"contact_id = ?", new String[]{ String.valueOf(contactID)}, null, null, null);
			while(cursorPhoneNumbers.moveToNext()){
				numbers.add(cursorPhoneNumbers.getString(0));
			}
			com.privino.smsarchive.model.MobilEditContact contact = new com.privino.smsarchive.model.MobilEditContact(first_name,last_name,numbers);
			 message = com.privino.smsarchive.model.Message2.create(cursor.getInt(cursor.getColumnIndex("sent"))==1);
			message.setBody(cursor.getString(cursor.getColumnIndex("message")));
			message.setDate(cursor.getLong(cursor.getColumnIndex("time")));
			message.setAddress(cursor.getString(cursor.getColumnIndex("device")));
			message.setContact(contact);

			cursorPhoneNumbers.close();
		}
		cursor.close();
		return message;
	}
	/**
	 * Passes straight through to the open connection; the caller owns and must close the returned
	 * cursor.
	 */
	public Cursor rawQuery(String sql, String params[]) {
		return database.rawQuery(sql, params);
	}
	/**
	 * Null until openDatabase has run.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}
	/**
	 * Builds a Conversation from one Conversations row plus each linked message, loaded through
	 * loadMessage. The join yields one row per linked message. If the result ends with no
	 * messages, the Conversations row is deleted before returning, so reading an empty
	 * conversation removes it.
	 */
	public Conversation getConversation(int conversationId) {
		Cursor cursor = database.rawQuery("select Conversations.seen as seen, Conversations.id as conversationID, Conversations.name as conversationName, Conversations.device as device,Conversation_has_messages.message_id as messageID from Conversations left join Conversation_has_messages on Conversations.id = Conversation_has_messages.conversation_id where Conversations.id = ?",
				new String[]{String.valueOf(conversationId)});
		com.privino.smsarchive.model.Conversation currentConversation = null;
		while(cursor.moveToNext()){
			if (currentConversation ==null)
			 currentConversation = new com.privino.smsarchive.model.Conversation(cursor.getString(cursor.getColumnIndex("conversationName")));
			int messageID = cursor.getInt(cursor.getColumnIndex("messageID"));
			currentConversation.setUnreadCount(cursor.getInt(cursor.getColumnIndex("conversationID")));
			String device = cursor.getString(cursor.getColumnIndex("device"));
			// Rows with a zero message id add nothing, and ids whose Messages row is gone make
			// loadMessage return null and are skipped.
			if (messageID != 0) {
				final com.privino.smsarchive.model.Message2 message = loadMessage(messageID);
				if (message == null)
					continue;
				message.setStatus(messageID);

				currentConversation.getMessages().add(message);
				currentConversation.setHighlighted(cursor.getInt(cursor.getColumnIndex("seen"))==1);
			}
		}
		cursor.close();
		// When the join returns no rows at all, an empty-named Conversation is returned instead of
		// null.
		if (currentConversation==null)
			currentConversation= new com.privino.smsarchive.model.Conversation("");
		if (currentConversation.getMessages().size()<1){
			deleteMessage(conversationId);
		}
		return currentConversation;
	}

	/**
	 * Writes isSent as 1 or 0 into the seen column of the Conversations row with this id.
	 */
	public void setSent(boolean isSent, int conversationID){
		ContentValues values = new ContentValues();
		values.put(ConversationsTable.seenColumn,isSent ? 1 : 0);
		database.update(com.privino.smsarchive.database.ConversationsTable.TABLE_NAME, values, "id = ?", new String[]{String.valueOf(conversationID)});
	}


	/**
	 * True when at least one Backup row has exactly this label and date.
	 */
	public boolean hasBackup(String label, long date) {
		Cursor backupCsr = rawQuery("SELECT id FROM BACKUP WHERE label=? AND date=?", new String[] { label, Long.toString(date) });
		boolean exists = backupCsr.moveToFirst();
		backupCsr.close();
		
		return exists;
	}
	
	/**
	 * Builds a ConversationGroup for one Backup row from one joined row per linked conversation,
	 * keeping only conversations that still have messages. Returns null when no Backup row has
	 * this id. Each getConversation call may delete an empty conversation on the way.
	 */
	public ConversationGroup getBackup(int id){
		Cursor cursor = database.rawQuery("select Backup.label as label, Backup.date as date, Backup_has_conversations.conversation_id as conversationID from Backup left join Backup_has_conversations on Backup.id = Backup_has_conversations.backup_id where Backup.id = ?", new String[]{String.valueOf( id)});
		ConversationGroup backup = null;
		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		while(cursor.moveToNext()){
			com.privino.smsarchive.model.Conversation conversation = getConversation(cursor.getInt(cursor.getColumnIndex("conversationID")));
			if (backup==null) {
				backup = new ConversationGroup();
				backup.setHeader(new BackupItem(id,cursor.getString(cursor.getColumnIndex("label")),cursor.getLong(cursor.getColumnIndex("date"))));
				backup.setCount(id);
			}
			if (conversation.getMessages().size()>0)
				conversations.add(conversation);
		}
		// When no conversation has messages, setConversations is never called.
		if (conversations.size()>0)
			backup.setConversations(conversations);
		cursor.close();
		return backup;
	}

	/**
	 * Set once by getInstance and then shared by every caller.
	 */
	private static ArchiveDatabase mInstance = null; // singleton pattern
    private ArchiveOpenHelper mHelper;

    /**
     * getWritableDatabase opens or creates the file and runs the helper's onCreate, onUpgrade and
     * onOpen as needed.
     */
    public void openDatabase() {
    	database = mHelper.getWritableDatabase();
    }
    /**
     * Runs one statement with bound arguments on the open connection.
     */
    public void execSql(String sql, String objs[]) {
    	database.execSQL(sql, objs);
    }
    /**
     * Closes the helper's connection; getInstance or openDatabase must run again before further
     * queries.
     */
    public void close() {
    	mHelper.close();
    }
    /**
     * Deletes the row with this id from the table named by MessagesTable.
     */
    public void deleteSmsMessage(int sms_id){
    	database.delete(com.privino.smsarchive.database.MessagesTable.TABLE_NAME, "id = ?",
    			new String[]{ String.valueOf(sms_id) });
    }


    /**
     * Returns one Message2 per row of Messages left-joined to Contacts, each carrying the matched
     * contact's numbers. A message whose recipient and sender both match contacts appears once for
     * each match.
     */
    public ArrayList<com.privino.smsarchive.model.Message2>  getAllMessages(){
    	Cursor cursor = database.rawQuery("select Messages.id as messageid, Messages.message as message, Messages.sent as sent, Messages.device as device,Messages.time as time, Contacts.first_name as first_name, Contacts.last_name as last_name,Contacts.id as contactID  from Messages left join Contacts on Messages.recipient = Contacts.id OR Messages.sender = Contacts.id;",null);
		ArrayList<com.privino.smsarchive.model.Message2> messages=new ArrayList<com.privino.smsarchive.model.Message2>();
    	while(cursor.moveToNext()){
    		int contactID = cursor.getInt(cursor.getColumnIndex("contactID"));
    		String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
    		String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
    		ArrayList<String> numbers = new ArrayList<String>();
    		Cursor cursorPhoneNumbers = database.query(com.privino.smsarchive.database.ContactNumbersTable.TABLE_NAME, new String[]{com.privino.smsarchive.database.ContactNumbersTable.numberColumn},
    				"contact_id = ?", new String[]{ String.valueOf(contactID)}, null, null, null);
    		while(cursorPhoneNumbers.moveToNext()){
    			numbers.add(cursorPhoneNumbers.getString(0));
    		}
    		MobilEditContact contact= new MobilEditContact(first_name,last_name,numbers);
    		// A contact whose display name is UNKNOWN is marked as not a single entry.
    		contact.setSingleEntry(contact.getDisplayName().equals("UNKNOWN")? false: true);
    		com.privino.smsarchive.model.Message2 message = com.privino.smsarchive.model.Message2.create(cursor.getInt(cursor.getColumnIndex("sent"))== 1);
			// Column 0 is messageid, so the status carries the message id.
			message.setStatus(cursor.getInt(0));
    		message.setBody(cursor.getString(cursor.getColumnIndex("message")));
    		message.setDate(cursor.getLong(cursor.getColumnIndex("time")));
    		message.setAddress(cursor.getString(cursor.getColumnIndex("device")));
    		message.setContact(contact);
    		messages.add(message);
    		cursorPhoneNumbers.close();
    	}
    	cursor.close();
    	return messages;
    }

    /**
     * Deletes the row with this id from the table named by BackupTable.
     */
    public void deleteConversation(int backupID){
    	database.delete(com.privino.smsarchive.database.BackupTable.TABLE_NAME,"id = ?", new String[]{String.valueOf(backupID)});
    }
	/**
	 * Returns a group for each backup that still has conversations with messages. Every backup
	 * with none is deleted from the table named by BackupTable.
	 */
	public ArrayList<ConversationGroup>  listBackups(){
		Cursor cursor = database.query(com.privino.smsarchive.database.BackupTable.TABLE_NAME,
				new String[]{com.privino.smsarchive.database.BackupTable.idColumn},null,null,null,null,null);
		ArrayList<ConversationGroup> backups =new ArrayList<ConversationGroup>();
		while(cursor.moveToNext()){
			int index = cursor.getInt(0);
			if (getBackup(index).getConversations().size()>0)
				backups.add(getBackup(index));
			else
				deleteConversation(index);
		}
        cursor.close();
    	return backups;
	}

    /**
     * Deletes the row with this id from the table named by ConversationsTable; getConversation
     * calls this for conversations left without messages.
     */
    public void deleteMessage(int conversationID){
    	database.delete(com.privino.smsarchive.database.ConversationsTable.TABLE_NAME, "id = ?",
    			new String[]{ String.valueOf(conversationID) });
    }
		/**
		 * Reads column 0 of every row of seven tables in turn into local lists, closing each
		 * cursor before the next query; the lists are not returned.
		 */
		public void readAllTableIds() {
			Cursor contactsCursor = database.query(com.privino.smsarchive.database.ContactsTable.TABLE_NAME, null,null, null, null, null, null);
			ArrayList<Integer> currentContactIds = new ArrayList<Integer>();
			while (contactsCursor.moveToNext()) {
				currentContactIds.add(contactsCursor.getInt(0));
			}
			contactsCursor.close();
			Cursor contactNumbersCursor = database.query(com.privino.smsarchive.database.ContactNumbersTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentContactNumbersIds = new ArrayList<Integer>();
			while (contactNumbersCursor.moveToNext()) {
				currentContactNumbersIds.add(contactNumbersCursor.getInt(0));
			}
			contactNumbersCursor.close();
			Cursor messageCursor = database.query(com.privino.smsarchive.database.MessagesTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentMessageIds = new ArrayList<Integer>();
			while (messageCursor.moveToNext()) {
				currentMessageIds.add(messageCursor.getInt(0));
			}
			messageCursor.close();
			Cursor conversationCursor = database.query(com.privino.smsarchive.database.ConversationsTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentConversationIds = new ArrayList<Integer>();
			while (conversationCursor.moveToNext()) {
				currentConversationIds.add(conversationCursor.getInt(0));
			}
			conversationCursor.close();
			Cursor conversationMessagesCursor = database.query(com.privino.smsarchive.database.ConversationMessagesTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentConversationMessagesIds = new ArrayList<Integer>();
			while (conversationMessagesCursor.moveToNext()) {
				currentConversationMessagesIds.add(conversationMessagesCursor.getInt(0));
			}
			conversationMessagesCursor.close();
			Cursor backupCursor = database.query(com.privino.smsarchive.database.BackupTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentbackupCursorIds = new ArrayList<Integer>();
			while (backupCursor.moveToNext()) {
				currentbackupCursorIds.add(backupCursor.getInt(0));
			}
			backupCursor.close();
			Cursor backupConversationsCursor = database.query(com.privino.smsarchive.database.BackupConversationsTable.TABLE_NAME, null, null, null, null, null, null);
			ArrayList<Integer> currentbackupConversationsCursorIds = new ArrayList<Integer>();
			while (backupConversationsCursor.moveToNext()) {
				currentbackupConversationsCursorIds.add(backupConversationsCursor.getInt(0));
			}
			backupConversationsCursor.close();
		}
		}
