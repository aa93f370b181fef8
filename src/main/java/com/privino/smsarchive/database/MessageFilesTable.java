/*
 * Names of the MessageFiles table and its columns, kept as string constants for building queries.
 */
package com.privino.smsarchive.database;

public class MessageFilesTable {
	// Database table
	public static String TABLE_NAME =  "MessageFiles";
	public static String ID_COLUMN =  "id";
	public static String MESSAGE_ID_COLUMN =  "message_id";
	public static String MIME_COLUMN =  "mime";
	public static String NAME_COLUMN =  "name";
	public static String CONTENT_ID_COLUMN = "contentid";
	public static String CONTENT_COLUMN =  "content";
	public static String PATH_COLUMN =  "path";
}
