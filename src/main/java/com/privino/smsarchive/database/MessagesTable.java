/*
 * Names of the Messages table and its columns; deleteSmsMessage uses TABLE_NAME to pick the table
 * it deletes from.
 */
package com.privino.smsarchive.database;

public class MessagesTable {
	public static String TABLE_NAME =  "Messages";
	public static String ID_COLUMN =  "id";
	public static String SENT_COLUMN =  "sent";
	public static String RECIPIENT_COLUMN =  "recipient";
	public static String SENDER_COLUMN =  "sender";
	public static String DEVICE_COLUMN =  "device";
	public static String MESSAGE_COLUMN =  "message";
	public static String TIME_COLUMN =  "time";
}
