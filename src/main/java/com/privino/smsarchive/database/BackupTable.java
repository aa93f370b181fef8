/*
 * Holds, as static strings, the name of the Backup table and its id, label and date columns.
 */
package com.privino.smsarchive.database;

public class BackupTable {
    public static String TABLE_NAME = "Backup";

    public static String idColumn = "id";
    public static String labelColumn = "label";
    public static String dateColumn = "date";
}
