/*
 * Streams raw contacts from the Android contacts provider as MigContact objects and reports the
 * accounts they belong to. The constructor opens one cursor over non-deleted raw_contacts rows and
 * caches column indexes for that table and for the data table. nextContact walks that cursor,
 * applies the optional account filter, and for each kept row runs a separate data query whose rows
 * are sent by MIME type to the read helpers. getAllAccounts groups raw contacts by account and
 * labels them, while getAccounts builds writable target accounts from the provider settings table
 * and AccountManager. getAllAccounts rewinds and then exhausts the shared cursor, so a caller
 * iterating with next must rewind afterwards.
 */
package com.privino.migratorlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.RelationEntry;
import com.privino.restore.model.WebsiteEntry;

public class ContactsProviderReader extends ContactSource {
    /**
     * The cursor's position is the iteration state shared by nextContact, rewind, getCount and
     * getAllAccounts.
     */
    private Cursor rawContacts;
    /**
     * Resolved once in the constructor. They stay 0 when the table is empty, because the
     * constructor returns before looking them up.
     */
    private int idIndex, accountNameIndex, accountTypeIndex, dataSetIndex, mimeTypeIndex;
    /**
     * Taken from a throwaway query and reused for every per-contact data query, which relies on
     * each query using the same URI and projection.
     */
    private int data1Index, data2Index, data3Index, data4Index, data5Index, data6Index, data7Index, data8Index, data9Index, data10Index, data15Index;
    private Context context;
    /**
     * Set once the raw contacts cursor has moved past its last row. nextContact returns null while
     * it is set, and rewind recomputes it.
     */
    private boolean exhausted;
    /**
     * When non-null, only raw contacts whose account name, type and data set match this account
     * are returned. Null means no filtering.
     */
    private MigAccount accountFilter;

    /**
     * Throws when the provider gives back no cursor. An empty result is not an error; it only
     * marks the reader as exhausted.
     */
    public ContactsProviderReader(Context context) throws Exception {
        this.context = context;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        // The selection deleted=0 leaves out raw contacts that are marked for deletion but not yet
        // removed.
        rawContacts = resolver.query(uri, new String[0],"deleted=?", new String[] { "0" }, "");
        if (rawContacts == null)
            throw new Exception("Cannot resolve content");
        // Leaves the cursor on the first row, which nextContact expects to be the current row on
        // entry.
        if (!rawContacts.moveToFirst()) {
            exhausted = true;
            return;
        }

        idIndex = rawContacts.getColumnIndex("_id");
        accountNameIndex = rawContacts.getColumnIndex("account_name");
        accountTypeIndex = rawContacts.getColumnIndex("account_type");
        // getColumnIndex returns -1 for an absent column; nextContact checks for that value on
        // data_set.
        dataSetIndex = rawContacts.getColumnIndex("data_set");

        // Queried only to learn column positions, and closed in the finally right after.
        Cursor data = resolver.query(Uri.parse("content://com.android.contacts/data"), new String[0], "", null, "");
        try {
            mimeTypeIndex = data.getColumnIndex("mimetype");
            data1Index = data.getColumnIndex("data1");
            data2Index = data.getColumnIndex("data2");
            data3Index = data.getColumnIndex("data3");
            data4Index = data.getColumnIndex("data4");
            data5Index = data.getColumnIndex("data5");
            data6Index = data.getColumnIndex("data6");
            data7Index = data.getColumnIndex("data7");
            data8Index = data.getColumnIndex("data8");
            data9Index = data.getColumnIndex("data9");
            data10Index = data.getColumnIndex("data10");
            data15Index = data.getColumnIndex("data15");
        } finally {
            data.close();
        }
    }

    /**
     * Fills the structured-name fields from data1 through data6. A second name row for the same
     * raw contact overwrites the first.
     */
    private void readName(Cursor data, MigContact contact) {
        contact.displayName = data.getString(data1Index);
        contact.firstName = data.getString(data2Index);
        contact.lastName = data.getString(data3Index);
        contact.prefix = data.getString(data4Index);
        contact.middleName = data.getString(data5Index);
        contact.suffix = data.getString(data6Index);
    }

    private void readPhone(Cursor data, MigContact contact) {
        PhoneEntry phone = new PhoneEntry();
        phone.number = data.getString(data1Index);
        // Provider type codes become the string types of the restore model. A custom code also
        // keeps data3 as the label, e.g. TYPE_CUSTOM with data3 "Cabin" gives type "custom" and
        // label "Cabin". TYPE_OTHER maps to "general", and codes not listed become "unspecified".
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: phone.type = "assistant"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: phone.type = "callback"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: phone.type = "carnumber"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: phone.type = "companymain"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: phone.type = "custom"; phone.label = data.getString(data3Index); break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: phone.type = "homefax"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: phone.type = "workfax"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: phone.type = "home"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: phone.type = "isdn"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: phone.type = "main"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: phone.type = "mms"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: phone.type = "mobile"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: phone.type = "general"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: phone.type = "otherfax"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: phone.type = "pager"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: phone.type = "radio"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: phone.type = "telex"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: phone.type = "tty-tdd"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: phone.type = "work"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: phone.type = "workmobile"; break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: phone.type = "workpager"; break;
        default: phone.type = "unspecified"; break;
        }
        contact.phones.add(phone);
    }

    private void readEmail(Cursor data, MigContact contact) {
        EmailEntry email = new EmailEntry();
        email.address = data.getString(data1Index);
        // Every entry from this reader is tagged kind "email", which
        // LegacyContactsWriter.emailKind maps to KIND_EMAIL.
        email.kind = "email";
        // Unknown codes fall back to "other", the same as TYPE_OTHER.
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM: email.type = "custom"; email.label = data.getString(data3Index); break;
        case ContactsContract.CommonDataKinds.Email.TYPE_HOME: email.type = "home"; break;
        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: email.type = "mobile"; break;
        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: email.type = "other"; break;
        case ContactsContract.CommonDataKinds.Email.TYPE_WORK: email.type = "work"; break;
        default: email.type = "other"; break;
        }
        contact.contactMethods.add(email);
    }

    private void readAddress(Cursor data, MigContact contact) {
        AddressEntry address = new AddressEntry();
        // Columns are read one by one rather than as one formatted string: street data4, PO box
        // data5, neighborhood data6, city data7, region data8, postcode data9, country data10.
        address.street = data.getString(data4Index);
        address.poBox = data.getString(data5Index);
        address.city = data.getString(data7Index);
        address.state = data.getString(data8Index);
        address.zip = data.getString(data9Index);
        address.country = data.getString(data10Index);
        address.neighborhood = data.getString(data6Index);
        // TYPE_OTHER and unknown codes both become "general".
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM: address.type = "custom"; address.label = data.getString(data3Index); break;
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: address.type = "home"; break;
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER: address.type = "general"; break;
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: address.type = "work"; break;
        default: address.type  = "general"; break;
        }
        contact.addresses.add(address);
    }

    private void readNote(Cursor data, MigContact contact) {
        // Only the last note row for a raw contact survives, since each call overwrites the field.
        contact.note = data.getString(data1Index);
    }

    private void readOrganization(Cursor data, MigContact contact) {
        OrganizationEntry org = new OrganizationEntry();
        // Company comes from data1, title from data4, department from data5, job description from
        // data6 and office location from data9. Any type other than custom or work becomes
        // "other".
        org.company = data.getString(data1Index);
        org.title = data.getString(data4Index);
        org.department = data.getString(data5Index);
        org.jobDescription = data.getString(data6Index);
        org.officeLocation = data.getString(data9Index);
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM: org.type = "custom"; org.label = data.getString(data3Index); break;
        case ContactsContract.CommonDataKinds.Organization.TYPE_WORK: org.type = "work"; break;
        default: org.type = "other"; break;
        }
        contact.organizations.add(org);
    }

    private void readNickname(Cursor data, MigContact contact) {
        // Like the note, a later nickname row overwrites an earlier one.
        contact.nickname = data.getString(data1Index);
    }

    private void readWebsite(Cursor data, MigContact contact) {
        WebsiteEntry website = new WebsiteEntry();
        website.url = data.getString(data1Index);
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Website.TYPE_BLOG: website.type = "blog"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_FTP: website.type = "ftp"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_HOME: website.type = "home"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE: website.type = "homepage"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE: website.type = "profile"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_WORK: website.type = "work"; break;
        case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM: website.type = "custom"; website.label = data.getString(data3Index); break;
        default: website.type = "other"; break;
        }
        contact.websites.add(website);
    }

    private void readPhoto(Cursor data, MigContact contact) {
        PhotoEntry photo = new PhotoEntry();
        // The photo bytes are read as a blob from data15.
        photo.data = data.getBlob(data15Index);
        contact.photos.add(photo);
    }

    private void readRelation(Cursor data, MigContact contact) {
        RelationEntry relation = new RelationEntry();
        relation.name = data.getString(data1Index);
        // Relation names come from data1. Types are written with spaces, e.g. "domestic partner"
        // and "referred by", and unknown codes become "other".
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT: relation.type = "assistant"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER: relation.type = "brother"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_CHILD: relation.type = "child"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM: relation.type = "custom"; relation.label = data.getString(data3Index); break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER: relation.type = "domestic partner"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_FATHER: relation.type = "father"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND: relation.type = "friend"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER: relation.type = "manager"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER: relation.type = "mother"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_PARENT: relation.type = "parent"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER: relation.type = "partner"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY: relation.type = "referred by"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE: relation.type = "relative"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_SISTER: relation.type = "sister"; break;
        case ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE: relation.type = "spouse"; break;
        default: relation.type = "other"; break;
        }
        contact.relations.add(relation);
    }

    private void readEvent(Cursor data, MigContact contact) {
        String date = data.getString(data1Index);
        // Only anniversary and birthday dates are kept, as the raw data1 string. Other event types
        // are dropped, and a later row of the same type overwrites an earlier one.
        switch (data.getInt(data2Index)) {
        case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY: contact.anniversary = date; break;
        case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY: contact.birthday = date; break;
        }
    }

    /**
     * Returns the raw contact at the cursor's current row, or null once the cursor is exhausted.
     * With getDetails false it skips the per-contact data query; getAllAccounts calls it that way
     * because it only needs the account keys.
     */
    public MigContact nextContact(boolean getDetails) {
        if (exhausted)
            return null;
        try {
            for (;;) {
                String accountName = rawContacts.getString(accountNameIndex);
                String accountType = rawContacts.getString(accountTypeIndex);
                // dataSet is null when the provider has no data_set column.
                String dataSet = (dataSetIndex == -1) ? null : rawContacts.getString(dataSetIndex);

                // Rows outside the filter are stepped over inside the loop, so one call can pass
                // many rows. With a filter on account A and rows B, B, A, the call moves twice and
                // then returns the third row.
                boolean skipContact = (accountFilter != null && !accountFilter.matchesKeys(accountName, accountType, dataSet));
                if (skipContact) {
                    exhausted = !rawContacts.moveToNext();
                    if (exhausted)
                        return null;
                    continue;
                }

                MigContact contact = new MigContact();
                contact.rawContactId = rawContacts.getLong(idIndex);
                contact.accountName = accountName;
                contact.accountType = accountType;
                contact.dataSet = dataSet;

                if (getDetails) {
                    // One query per contact against the data table, restricted by raw_contact_id.
                    // Its columns are read with the indexes cached by the constructor.
                    Cursor data = context.getContentResolver().query(Uri.parse("content://com.android.contacts/data"), new String[0],
                            "raw_contact_id=?", new String[] { Long.toString(contact.rawContactId) }, "");
                    try {
                        if (data.moveToFirst()) {
                            do {
                                // Rows are sent to a helper by MIME type. Types with no branch
                                // here, such as IM or group membership rows, are ignored.
                                String mimeType = data.getString(mimeTypeIndex);
                                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                                    readName(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                                    readPhone(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                                    readEmail(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
                                    readAddress(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
                                    readNote(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
                                    readOrganization(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE))
                                    readNickname(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
                                    readWebsite(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE))
                                    readPhoto(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE))
                                    readRelation(data, contact);
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
                                    readEvent(data, contact);
                            } while (data.moveToNext());
                        }
                    } finally {
                        // Runs in a finally so that an exception in a read helper still closes the
                        // per-contact cursor.
                        data.close();
                    }
                }

                // Returning runs the outer finally, which moves the cursor on so the next call
                // starts at the following row.
                return contact;
            }
        } finally {
            // the cursor is always advanced past the row just handled
            exhausted = !rawContacts.moveToNext();
        }
    }

    @Override
    public void rewind() {
        // Moves back to the first row. An empty cursor leaves the reader exhausted.
        exhausted = !rawContacts.moveToFirst();
    }

    @Override
    public void filterByAccount(MigAccount account) {
        // Takes effect on the next call to nextContact; passing null removes the filter.
        accountFilter = account;
    }
    
    @Override
    public MigContact next() { return nextContact(true); }
    /**
     * Counts every non-deleted raw contact in the cursor; the account filter does not reduce the
     * count.
     */
    @Override
    public int getCount() { return rawContacts.getCount(); }

    @Override
    public MigAccounts getAllAccounts() {
        // The scan uses nextContact, so an active account filter limits which accounts are
        // counted.
        MigAccounts result = new MigAccounts();
        this.rewind();
        for (;;) {
            MigContact contact = nextContact(false);
            if (contact == null)
                break;

            boolean isFound = false;
            // Linear search over the accounts found so far. For example, three raw contacts under
            // the same account produce one entry with contactCount 3.
            for (int i = 0; i < result.size(); ++i) {
                if (result.get(i).matchesKeys(contact.accountName, contact.accountType, contact.dataSet)) {
                    result.get(i).contactCount += 1;
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                // A non-empty data set, or a type ending in "my_profile", marks the account as
                // phone memory, and the negation of that flag is passed as addAccount's last
                // argument.
                boolean isPhoneMemory = (contact.dataSet != null && contact.dataSet.length() > 0)
                    || (contact.accountType != null && contact.accountType.endsWith("my_profile"));
                result.addAccount(contact.accountName, contact.accountType, 1, contact.dataSet, (isPhoneMemory == false));
            }
        }

        // Authenticator descriptions and sync adapters are fetched once and reused for every
        // account.
        AuthenticatorDescription[] types = AccountManager.get(context).getAuthenticatorTypes();
        PackageManager pm = context.getPackageManager();
        
        SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();

        for (MigAccount account : result) {
            // A null account type falls back to the name as its label, or to "No Account" when the
            // name is also null or empty.
            if (account.accountType == null) {
                if (account.accountName != null && account.accountName.length() >= 1)
                    account.label = account.accountName;
                else
                    account.label = "No Account";
            } else if (account.accountType.endsWith(".phone") || account.accountType.equals("com.htc.android.pcsc")) {
                account.label = "Phone Memory";
            } else if (account.accountType.endsWith(".sim")) {
                account.label = "SIM";
            } else if (account.accountType.endsWith(".sim2")) {
                account.label = "SIM 2";
            } else {
                account.label = account.accountName;
            }
            
            for (AuthenticatorDescription type: types) {
                // An authenticator label overrides the suffix-based label.
                if (type.labelId != 0 && type.type.equals(account.accountType)) {
                    // The label text is loaded from the authenticator's package resources. The
                    // loop has no break, so a later matching authenticator replaces an earlier
                    // one.
                    account.label = pm.getText(type.packageName, type.labelId, null).toString();
                }
            }

            // Only accounts that are still enabled are checked. The first contacts sync adapter
            // for the type decides the result, so one that cannot upload disables the account; a
            // type with no adapter keeps its flag.
            if (account.enabled) {
                for (SyncAdapterType adapter : adapters) {
                    if (adapter.accountType.equals(account.accountType) && adapter.authority.equals("com.android.contacts")) {
                        account.enabled = adapter.supportsUploading();
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    @Override
    public MigAccounts getAccounts() {
        // Collects the accounts a restore can write into. Sources are the provider settings rows,
        // then AccountManager accounts with a syncable contacts adapter, then a single
        // phone-memory account if both give nothing.
        MigAccounts result = new MigAccounts();
        
        AccountManager manager = AccountManager.get(context);
        AuthenticatorDescription[] types = manager.getAuthenticatorTypes();
        PackageManager pm = context.getPackageManager();

        SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
 
        // Each settings row names an account; its name, type and data set are read by column
        // index.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, new String[0], "", null, "");
        
        int nameIndex = cursor.getColumnIndex("account_name");
        int typeIndex = cursor.getColumnIndex("account_type");
        int dataSetIndex = cursor.getColumnIndex("data_set");
        
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(nameIndex);
                String type = cursor.getString(typeIndex);
                // A null type becomes "" so the suffix checks below have a string to test.
                if (type == null)
                    type = "";
                // Without a data_set column the data set is "", which passes the data-set check
                // below.
                String dataSet = (dataSetIndex != -1) ? cursor.getString(dataSetIndex) : "";

                // Profile rows and rows with a data set are skipped. continue inside a do-while
                // still runs the moveToNext condition.
                if (type.endsWith(".my_profile"))
                    continue;
                
                if (dataSet != null && dataSet.length() > 0)
                    continue;

                String label;
                // For example, a type ending in ".sim2" is labelled "SIM", the same as ".sim".
                if (type.endsWith(".phone") || type.equals("com.htc.android.pcsc"))
                    label = "Phone Memory";
                else if (type.endsWith(".sim") || type.endsWith(".sim2"))
                    label = "SIM";
                else
                    label = name;

                // Only ".sim" types require a ready SIM. Any other SIM state, or an exception
                // while reaching the telephony service, drops the row; ".sim2" types are not
                // checked.
                if (type.endsWith(".sim")) {
                    try {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY)
                            continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                
                // An authenticator label overrides the suffix-based one. There is no break, so the
                // last matching authenticator wins.
                for (AuthenticatorDescription e : types) {
                    if (e.labelId != 0 && e.type.equals(type))
                        label = pm.getText(e.packageName, e.labelId, null).toString() + (dataSet != null && dataSet.length() > 0 ? " - " + dataSet : "");
                }

                // Writable unless the first contacts sync adapter for this type reports it cannot
                // upload. Types with no such adapter count as writable.
                boolean isWritable = true;
                for (SyncAdapterType ty: adapters) {
                    if (ty.accountType.equals(type) && ty.authority.equals("com.android.contacts")) {
                        isWritable = ty.supportsUploading();
                        break;
                    }
                }

                if (isWritable) {
                    MigAccount account = new MigAccount(null, name, type);
                    account.label = label;
                    result.addIfAbsent(account);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // This pass covers AccountManager accounts. An account qualifies when a contacts sync
        // adapter exists for its type and contacts sync is enabled for it, i.e. getIsSyncable
        // returns more than 0.
        Account[] accounts = manager.getAccounts();
        for (SyncAdapterType adapter : adapters) {
            String label = null;
            for (Account foundAccount : accounts) {
                if (adapter.accountType.equals(foundAccount.type) && adapter.authority.equals("com.android.contacts")
                        && ContentResolver.getIsSyncable(foundAccount, "com.android.contacts") > 0) {
                    // The non-short-circuit & evaluates both calls. The account must be both
                    // upload-capable and user-visible.
                    boolean isWritable = adapter.supportsUploading() & adapter.isUserVisible();
                    
                    for (AuthenticatorDescription e : types) {
                        if (e.labelId != 0 && e.type.equals(foundAccount.type)) {
                            label = pm.getText(e.packageName, e.labelId, null).toString();
                            break;
                        }
                    }
                    
                    // Skips accounts the settings pass already added, looked up by the key name +
                    // ":" + type.
                    if (isWritable && result.findByKey(foundAccount.name + ":" + foundAccount.type) == null) {
                        MigAccount migaccount = new MigAccount(null, foundAccount.name, foundAccount.type);
                        // The label stays null when no authenticator for the type has a label id.
                        migaccount.label = label;
                        result.addIfAbsent(migaccount);
                    }
                }
            }
        }

        if (result.isEmpty()) {
            // OK, phone has only phone memory account
            MigAccount account = new MigAccount(null, "", "");
            account.label = "Phone Memory";
            account.enabled = true;
            result.addIfAbsent(account);
        }

        return result;
    }
}
