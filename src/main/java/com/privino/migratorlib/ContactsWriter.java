package com.privino.migratorlib;

import android.content.ContentResolver;

public abstract class ContactsWriter {
    /**
     * ContactsWriter2 is loaded by name so a missing or unloadable class falls back to the legacy writer instead
     * of failing.
     */
    public static ContactsWriter create(ContentResolver resolver) {
        // prefer the newer writer when its class is available
        try {
            Class.forName("com.privino.migratorlib.ContactsWriter2");
            return new ContactsWriter2(resolver);
        } catch (Exception ex) {
            return new LegacyContactsWriter(resolver);
        }
    }
    public abstract void writeContact(MigContact contact);
    public abstract void deleteAll(boolean phoneMemory, String accountName, String accountType);
}
