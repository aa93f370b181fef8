/*
 * Holds, as static strings, the table and column names linking a backup id to a conversation id.
 */
package com.privino.smsarchive.database;

public class BackupConversationsTable {
    public static String TABLE_NAME = "Backup_has_conversations";

    public static String idColumn = "id";
    public static String conversationIdColumn = "conversation_id";
    public static String backupIdColumn = "backup_id";
}
