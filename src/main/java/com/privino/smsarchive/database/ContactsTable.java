/*
 * Holds, as static strings, the Contacts table name and its id, first name, last name and email
 * columns.
 */
package com.privino.smsarchive.database;

public class ContactsTable {
    public static String TABLE_NAME = "Contacts";

    public static String idColumn = "id";
    public static String firstNameColumn = "first_name";
    public static String lastNameColumn = "last_name";
    public static String emailColumn = "email";
}
