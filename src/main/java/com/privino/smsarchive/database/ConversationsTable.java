/*
 * Holds, as static strings, the Conversations table name and its id, name, device and seen
 * columns.
 */
package com.privino.smsarchive.database;

public class ConversationsTable {
    public static String TABLE_NAME = "Conversations";

    public static String idColumn = "id";
    public static String nameColumn = "name";
    public static String deviceColumn = "device";
    public static String seenColumn = "seen";
}
