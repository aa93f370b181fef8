package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.RelationEntry;
import com.privino.restore.model.WebsiteEntry;

public class ContactsWriter2 extends ContactsWriter
{
	private static final Uri DATA_URI = Uri.parse("content://com.android.contacts/data");	
	private static final Uri RAW_CONTACTS_URI = Uri.parse("content://com.android.contacts/raw_contacts");	
	/**
	 * The single values buffer is shared by every insert, so each row cleared it first; without
	 * clear() keys from the previous row would leak into the next.
	 */
	private ContentResolver resolver;
	private ContentValues values = new ContentValues();
		
	ContactsWriter2(ContentResolver resolver) throws Exception
	{
		this.resolver = resolver;
		// Probes the contacts provider once; a null cursor means the provider cannot be reached,
		// so construction fails rather than failing on the first write.
		Cursor c = this.resolver.query(RAW_CONTACTS_URI, new String[] {}, "", null, "");
		if (c == null) throw new Exception("Cannot resolve content");
		c.close();		
    }
	
	/**
	 * Maps a relation name to the stored integer type; null or an unknown name gives 6, and
	 * "custom" gives 0, which makes the caller store the label.
	 */
	private int toRelationType(String relation) {
		return "custom".equals(relation) ? 0 : 
			"assistant".equals(relation) ? 1 : 
			"brother".equals(relation) ? 2 : 
			"child".equals(relation) ? 3 : 
			"domestic partner".equals(relation) ? 4 : 
			"father".equals(relation) ? 5 : 
			"manager".equals(relation) ? 7 : 
			"mother".equals(relation) ? 8 : 
			"parent".equals(relation) ? 9 : 
			"partner".equals(relation) ? 10 : 
			"referred by".equals(relation) ? 11 : 
			"relative".equals(relation) ? 12 : 
			"sister".equals(relation) ? 13 : 
			"spouse".equals(relation) ? 14 : 6;
	}
	
	/**
	 * Skipping nulls leaves the column out of the row entirely instead of storing an explicit
	 * null.
	 */
	private void putIfNotNull(String key, String value) {
		if (value != null) values.put(key, value);		
	}
	
	/**
	 * Unknown or null website types give 7; "custom" gives 0, which the caller pairs with a label.
	 */
	private static int toWebsiteType(String website) {
		return "custom".equals(website) ? 0 : 
			"homepage".equals(website) ? 1 : 
			"blog".equals(website) ? 2 : 
			"profile".equals(website) ? 3 : 
			"home".equals(website) ? 4 : 
			"work".equals(website) ? 5 : 
			"ftp".equals(website) ? 6 : 7;
	}
	
	private void insertPhones(MigContact contact) {				
		for (PhoneEntry phone : contact.phones) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/phone_v2");
			values.put("data1", phone.number);
			values.put("data2", toPhoneType(phone.type));
			if ("custom".equals(phone.type)) {
				values.put("data3", phone.label);
			}				
			resolver.insert(DATA_URI, values);
		}		
	}
	
	/**
	 * Only "work" and "custom" are told apart; null and any other value give 2 (other).
	 */
	private static int toOrganizationType(String organization) {	
		if (organization == null) return 2;
		if ("work".equals(organization)) return 1;
		if ("custom".equals(organization)) return 0;
		return 2;
	}
		
	private void insertPhotos(MigContact contact) {				
		for (PhotoEntry photo : contact.photos) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/photo");
			values.put("data15", photo.data);
			resolver.insert(DATA_URI, values);
		}		
	}
	
	/**
	 * Null or unknown email types give 3; "custom" gives 0 so the caller stores the label.
	 */
	private static int toEmailType(String email) {	
		if (email == null) return 3;
		if ("home".equals(email)) return 1;
		if ("work".equals(email)) return 2;
		if ("mobile".equals(email)) return 4;
		if ("custom".equals(email)) return 0;
		return 3;
	}
	
	private void insertEmailsAndAddresses(MigContact contact) {				
		for (EmailEntry email : contact.contactMethods) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			if ("email".equals(email.kind)) {
				values.put("mimetype", "vnd.android.cursor.item/email_v2");
				values.put("data1", email.address);
				int entry = toEmailType(email.type);
				values.put("data2", entry);
				// data3 holds the label only for the custom type 0; for any other type the label
				// is dropped.
				if (entry == 0) values.put("data3", email.label);
			} else if ("address".equals(email.kind)) {
				values.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
				values.put("data1", email.address);
				int address = toAddressType(email.type);
				values.put("data2", address);
				if (address == 0) values.put("data3", email.label);
			} else 
				continue;
			resolver.insert(DATA_URI, values);
		}		
	}
	
	/**
	 * There is no custom case here, so an address never gets type 0 and its label is never
	 * written.
	 */
	private static int toAddressType(String address) {	
		if (address == null) return 3;
		if ("home".equals(address)) return 1;
		if ("work".equals(address)) return 2;
		return 3;
	}
	
	private void insertAddresses(MigContact contact) {				
		for (AddressEntry a : contact.addresses) {
				values.clear();
				values.put("raw_contact_id", contact.rawContactId);
				values.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
				values.put("data2", toAddressType(a.type));
				values.put("data1", a.getFormattedAddress());
				putIfNotNull("data4", a.street);
				putIfNotNull("data5", a.poBox);
				putIfNotNull("data6", a.neighborhood);
				putIfNotNull("data7", a.city);
				putIfNotNull("data8", a.state);
				putIfNotNull("data9", a.zip);
				putIfNotNull("data10", a.country);
				resolver.insert(DATA_URI, values);					
		}		
	}
	
	/**
	 * Null or unknown phone types give 7; "custom" gives 0, which insertPhones pairs with
	 * phone.label.
	 */
	private static int toPhoneType(String phone) {	
		if (phone == null) return 7;
		if ("home".equals(phone)) return 1;
		if ("custom".equals(phone)) return 0;
		if ("mobile".equals(phone)) return 2;
		if ("workfax".equals(phone)) return 4;
		if ("work".equals(phone)) return 3;
		if ("homefax".equals(phone)) return 5;
		if ("pager".equals(phone)) return 6;		
		if ("callback".equals(phone)) return 8;
		if ("carnumber".equals(phone)) return 9;
		if ("companymain".equals(phone)) return 10;
		if ("isdn".equals(phone)) return 11;		
		if ("main".equals(phone)) return 12;
		if ("otherfax".equals(phone)) return 13;		
		if ("radio".equals(phone)) return 14;		
		if ("telex".equals(phone)) return 15;		
		if ("tty-tdd".equals(phone)) return 16;		
		if ("workmobile".equals(phone)) return 17;		
		if ("workpager".equals(phone)) return 18;		
		if ("assistant".equals(phone)) return 19;
		if ("mms".equals(phone)) return 20;		
		return 7;
	}	
	
	private void insertOrganizations(MigContact contact) {				
		for (OrganizationEntry a : contact.organizations) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);			
			values.put("mimetype", "vnd.android.cursor.item/organization");
			int type = toOrganizationType(a.type);
			values.put("data2", type);
			if (type == 0) values.put("data3", a.label);
			putIfNotNull("data1", a.company);
			putIfNotNull("data4", a.title);
			putIfNotNull("data5", a.department);
			putIfNotNull("data6", a.jobDescription);
			putIfNotNull("data9", a.officeLocation);
			resolver.insert(DATA_URI, values);					
		}	
	}

	private void insertRelations(MigContact contact) {				
			for (RelationEntry a : contact.relations) {			
				values.clear();
				values.put("raw_contact_id", contact.rawContactId);			
				values.put("mimetype", "vnd.android.cursor.item/relation");
				int type = toRelationType(a.type);
				values.put("data2", type);
				if (type == 0) values.put("data3", a.label);
				putIfNotNull("data1", a.name);
				resolver.insert(DATA_URI, values);					
			}	
		}

	private void insertWebsites(MigContact contact) {				
		for (WebsiteEntry w : contact.websites) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/website");
			int type = toWebsiteType(w.type);
			values.put("data2", type);
			if (type == 0) values.put("data3", w.label);
			putIfNotNull("data1", w.url);
			resolver.insert(DATA_URI, values);					
		}		
	}
	
	
	@Override
	public void writeContact(MigContact contact) {
		values.clear();
		values.put("account_type", contact.accountType);
		values.put("account_name", contact.accountName);			
		// The raw contact row must exist first: every data row below carries its id in
		// raw_contact_id, so this insert sets contact.rawContactId before any data insert.
		contact.rawContactId = ContentUris.parseId(resolver.insert(RAW_CONTACTS_URI, values));
		
		values.clear();
		values.put("raw_contact_id", contact.rawContactId);		
		values.put("mimetype", "vnd.android.cursor.item/name");
		// The name row is always inserted, even when every name field is null and only
		// raw_contact_id and mimetype are set.
		putIfNotNull("data1", contact.displayName);			
		putIfNotNull("data2", contact.firstName);
		putIfNotNull("data3", contact.lastName);
		putIfNotNull("data4", contact.prefix);
		putIfNotNull("data5", contact.middleName);
		putIfNotNull("data6", contact.suffix);	
		resolver.insert(DATA_URI, values);
		
		// Empty strings are treated like null, so no empty note, nickname or event row is created.
		if (contact.note != null && contact.note.length() > 0) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/note");
			values.put("data1", contact.note);
			resolver.insert(DATA_URI, values);		
		}

		if (contact.nickname != null && contact.nickname.length() > 0) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/nickname");
			values.put("data1", contact.nickname);
			resolver.insert(DATA_URI, values);		
		}
		
		if (contact.anniversary != null && contact.anniversary.length() > 0) {		
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/contact_event");
			values.put("data1", contact.anniversary);
			// Type 1 marks this event as an anniversary and type 3 below marks a birthday.
			values.put("data2", 1);
			resolver.insert(DATA_URI, values);				
		}
		
		if (contact.birthday != null && contact.birthday.length() > 0) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/contact_event");
			values.put("data1", contact.birthday);
			values.put("data2", 3);
			resolver.insert(DATA_URI, values);				
		}
		
		insertPhones(contact);
		insertPhotos(contact);
		// Addresses can be written twice if a contact holds them both as contact methods and in
		// contact.addresses; each source gets its own row.
		insertEmailsAndAddresses(contact);
		insertAddresses(contact);
		insertOrganizations(contact);
		insertWebsites(contact);
		insertRelations(contact);
	}
	
	// Deletes every raw contact, or only those of the given account when deleteNonPhone is false
	@Override
	public void deleteAll(boolean deleteNonPhone, String name, String type)
	{
		String sel = null;		
		String[] params = null;
		// With deleteNonPhone true the selection stays null, so every raw contact is deleted
		// regardless of account.
		if (!deleteNonPhone) {
			sel = "account_type = ? AND account_name = ?";
			params = new String[] { type, name };
		}		
		try
		{
			// Any exception from the delete is swallowed, so callers get no sign that nothing was
			// removed.
			resolver.delete(RAW_CONTACTS_URI, sel, params);
		}
		catch(Exception ex) {
		}
	}
}
