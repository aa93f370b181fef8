/*
 * Writes MigContact data through the old Contacts People provider API. writeContact inserts the
 * person row first and stores the new id in contact.rawContactId. The helpers then insert phone,
 * photo, contact-method, postal and organization rows that point back to that id, so the person
 * insert must come first. The static mapping helpers turn the restore model's string types into
 * the old API's integer codes, and one ContentValues instance is reused and cleared before every
 * insert.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;

public class LegacyContactsWriter extends ContactsWriter {
    private ContentResolver resolver;
    /**
     * Shared by all inserts. Each writer clears it first so columns from a previous row do not
     * carry over into the next.
     */
    private ContentValues values = new ContentValues();

    /**
     * Null and unmatched strings map to TYPE_OTHER. For example, "carnumber" or "workmobile" from
     * the contacts reader become TYPE_OTHER, and a custom label is not written.
     */
    private static int phoneType(String value) {
        int result = Contacts.PhonesColumns.TYPE_OTHER;
        if (value == null)
            ;
        else if (value.equals("custom"))
            result = Contacts.PhonesColumns.TYPE_CUSTOM;
        else if (value.equals("home"))
            result = Contacts.PhonesColumns.TYPE_HOME;
        else if (value.equals("mobile"))
            result = Contacts.PhonesColumns.TYPE_MOBILE;
        else if (value.equals("work"))
            result = Contacts.PhonesColumns.TYPE_WORK;
        else if (value.equals("workfax"))
            result = Contacts.PhonesColumns.TYPE_FAX_WORK;
        else if (value.equals("homefax"))
            result = Contacts.PhonesColumns.TYPE_FAX_HOME;
        else if (value.equals("pager"))
            result = Contacts.PhonesColumns.TYPE_PAGER;
        else if (value.equals("home"))
            result = Contacts.PhonesColumns.TYPE_HOME;

        return result;
    }

    private void writePhones(MigContact contact) {
        for (PhoneEntry e : contact.phones) {
            values.clear();
            values.put(Contacts.Phones.PERSON_ID, contact.rawContactId);
            values.put(Contacts.PhonesColumns.NUMBER, e.number);
            values.put(Contacts.PhonesColumns.TYPE, phoneType(e.type));
            resolver.insert(Contacts.Phones.CONTENT_URI, values);
        }
    }

    private static int emailKind(String value) {
        // Null and unknown kinds default to KIND_POSTAL. Only "email", "address" and "im" choose a
        // kind explicitly.
        int result = Contacts.KIND_POSTAL;
        if (value == null)
            ;
        else if (value.equals("email"))
            result = Contacts.KIND_EMAIL;
        else if (value.equals("address"))
            result = Contacts.KIND_POSTAL;
        else if (value.equals("im"))
            result = Contacts.KIND_IM;

        return result;
    }

    private void writePhotos(MigContact contact) {
        for (PhotoEntry e : contact.photos) {
            // The person URI is built from the id that writeContact just set. Each photo entry
            // calls setPhotoData on that same URI.
            Uri perDataUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contact.rawContactId);
            Contacts.People.setPhotoData(resolver, perDataUri, e.data);
        }
    }

    private static int addressType(String value) {
        // Used for both email and postal rows. Only custom, work and home are kept, so "mobile" or
        // "other" map to TYPE_OTHER.
        int result = Contacts.ContactMethodsColumns.TYPE_OTHER;
        if (value == null)
            ;
        else if (value.equals("custom"))
            result = Contacts.ContactMethodsColumns.TYPE_CUSTOM;
        else if (value.equals("work"))
            result = Contacts.ContactMethodsColumns.TYPE_WORK;
        else if (value.equals("home"))
            result = Contacts.ContactMethodsColumns.TYPE_HOME;

        return result;
    }

    private void writeEmails(MigContact contact) {
        for (EmailEntry e : contact.contactMethods) {
            values.clear();
            values.put(Contacts.ContactMethods.PERSON_ID, contact.rawContactId);
            values.put(Contacts.ContactMethodsColumns.KIND, emailKind(e.kind));
            values.put(Contacts.ContactMethodsColumns.TYPE, addressType(e.type));
            values.put(Contacts.ContactMethodsColumns.DATA, e.address);
            resolver.insert(Contacts.ContactMethods.CONTENT_URI, values);
        }
    }

    private void writeAddresses(MigContact contact) {
        for (AddressEntry e : contact.addresses) {
            values.clear();
            values.put(Contacts.ContactMethods.PERSON_ID, contact.rawContactId);
            values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_POSTAL);
            values.put(Contacts.ContactMethodsColumns.TYPE, addressType(e.type));
            // The separate address fields become one formatted string, stored in the DATA column.
            values.put(Contacts.ContactMethodsColumns.DATA, e.getFormattedAddress());
            resolver.insert(Contacts.ContactMethods.CONTENT_URI, values);
        }
    }

    private static int organizationType(String value) {
        // Calling equals on the literal handles null. Everything except "work", including
        // "custom", maps to TYPE_OTHER.
        return "work".equals(value) ? Contacts.OrganizationColumns.TYPE_WORK : Contacts.OrganizationColumns.TYPE_OTHER;
    }

    private void writeOrganizations(MigContact contact) {
        for (OrganizationEntry e : contact.organizations) {
            values.clear();
            // Only company, title and type are stored; department, job description and office
            // location are not written.
            values.put(Contacts.OrganizationColumns.PERSON_ID, contact.rawContactId);
            values.put(Contacts.OrganizationColumns.COMPANY, e.company);
            values.put(Contacts.OrganizationColumns.TITLE, e.title);
            values.put(Contacts.OrganizationColumns.TYPE, organizationType(e.type));
            resolver.insert(Contacts.Organizations.CONTENT_URI, values);
        }
    }

    @Override
    public void writeContact(MigContact contact) {
        values.clear();
        values.put(Contacts.PeopleColumns.NAME, contact.getDisplayName());
        values.put(Contacts.PeopleColumns.NOTES, contact.note);
        // The person row must exist before the detail rows, since they reference its id.
        Uri uri = resolver.insert(Contacts.People.CONTENT_URI, values);
        // Replaces any id the contact arrived with, such as one set by the contacts reader, with
        // the id of the new person row.
        contact.rawContactId = ContentUris.parseId(uri);
        writePhones(contact);
        writePhotos(contact);
        writeEmails(contact);
        writeAddresses(contact);
        writeOrganizations(contact);
    }

    @Override
    public void deleteAll(boolean phoneMemory, String accountName, String accountType) {
        // A single delete with no selection on the People table; the phone-memory and account
        // arguments do not narrow it.
        resolver.delete(Contacts.People.CONTENT_URI, null, null);
    }

    /**
     * Package-private; callers obtain instances through ContactsWriter.create.
     */
    LegacyContactsWriter(ContentResolver resolver) {
        this.resolver = resolver;
    }
}
