/*
 * Holds, as static strings, the table and column names that tie a number to a contact id.
 */
package com.privino.smsarchive.database;

public class ContactNumbersTable {
    public static String TABLE_NAME = "Contact_numbers";

    public static String idColumn = "id";
    public static String numberColumn = "number";
    public static String contactIdColumn = "contact_id";
}
