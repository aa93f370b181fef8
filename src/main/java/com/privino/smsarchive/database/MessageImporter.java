/*
 * Writes imported messages into the shared archive under a single Backup row. saveBackup must run
 * first: it creates that row and loads every Conversation into a cache keyed by address, and
 * saveMessage needs both. saveMessage reuses the conversation for a known address or creates one,
 * labelled with the contact name when the number matches a contact. archive turns one restored MMS
 * into such a message.
 */
package com.privino.smsarchive.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privino.smsarchive.database.ArchiveDatabase.BackupRecord;
import com.privino.smsarchive.database.ArchiveDatabase.ConversationRecord;
import com.privino.smsarchive.database.ArchiveDatabase.MessageRecord;
import com.privino.migratorlib.ThreadIdResolver;
import com.privino.smsarchive.model.ContactLookup;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MessageImporter {

	ArchiveDatabase archive;
	/**
	 * Stays 0 until saveBackup inserts the Backup row; later saveBackup calls do nothing while it
	 * is nonzero.
	 */
	long backupId;
    Vector<ConversationRecord> conversations = new Vector<ConversationRecord>();
    /**
     * Null until loadConversations runs, so saveBackup must come before any saveMessage call.
     */
    Map<String,Integer> conversationIndex;
	String filesDir;
	ContentResolver resolver;


	public MessageImporter(Context c, ContentResolver cr) {
		archive = ArchiveDatabase.getInstance(c);
		archive.openDatabase();
		backupId = 0;

		filesDir = c.getFilesDir().getAbsolutePath();
		resolver = cr;
	}
	
	void loadConversations() {
		conversationIndex = new HashMap<String,Integer>();
		conversations = new Vector<ConversationRecord>();
		Cursor cursor = archive.rawQuery("SELECT * FROM Conversation",new String[] {});
		while (cursor.moveToNext()) {
			ConversationRecord conv = ConversationRecord.fromCursor(cursor);
			// When two rows share an address, the later one's position overwrites the earlier.
			conversationIndex.put(conv.address, conversations.size());
			conversations.add(conv);
		}			
		cursor.close();
	}
	
	public void saveMessage(MessageRecord msg) {
		
		 msg.backupId = backupId;
		  // A missing address becomes the empty string, so all such messages share one
		  // conversation.
		  if (msg.address == null)
			  msg.address = "";
		  
		  Integer ti = conversationIndex.get(msg.address);
		  if (ti != null) {
			  msg.conversationId = conversations.get(ti).id;
		  }
		  else {
			  ConversationRecord conv = new ConversationRecord();
			  
			  ContactLookup contactLookup = new ContactLookup();
			  
			  if (contactLookup.lookupNumber(resolver, msg.address)) {
				  conv.contactId = contactLookup.getContactId();
				  conv.label = contactLookup.getName();
				  conv.address = msg.address;
			  }
			  else {
				  conv.label = msg.address;
				  conv.address = msg.address;
			  }
	    			
			  // The conversation is inserted before caching so its row id is known when the
			  // message references it.
			  conv.insert(archive.getDatabase());
			  conversationIndex.put(msg.address, conversations.size());
			  conversations.add(conv);
	    			
			  msg.conversationId = conv.id;
		  }
		  	  
		  msg.insert(archive.getDatabase());
	}
	
	
	/**
	 * Saves one restored message; the new Message row's id is left in mms.threadId, where its
	 * attachments find it. A message with no date gets the current time.
	 */
	public void archive(ThreadIdResolver.MmsMessage mms) {
		MessageRecord msg = new MessageRecord();
		msg.sent = mms.outgoing;
		msg.seen = true;
		msg.date = mms.date != null ? mms.date : new Date();
		msg.address = mms.address;
		msg.message = mms.subject;
		saveMessage(msg);
		mms.threadId = msg.id;
	}

	public void saveBackup(String label, long time) {
		
		if (backupId == 0) {
			loadConversations();
			BackupRecord b = new BackupRecord();
			b.label = label;
			b.date = time;
			b.insert(archive.getDatabase());
			backupId = b.id;
		}
	}
	
	public SQLiteDatabase getDatabase() {
		return archive.getDatabase();
	}
	
	
	public String getFilesDir() {
		return filesDir;
	}
	
	public void close() {
		archive.close();
	}
}
