/*
 * Holds, as static strings, the table and column names linking a conversation id to a message id.
 */
package com.privino.smsarchive.database;

public class ConversationMessagesTable {
    public static String TABLE_NAME = "Conversation_has_messages";

    public static String idColumn = "id";
    public static String conversationIdColumn = "conversation_id";
    public static String messageIdColumn = "message_id";
}
