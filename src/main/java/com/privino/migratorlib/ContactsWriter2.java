/*
 * Writes restored contacts into the Android contacts provider and can also delete existing ones.
 * writeContact first inserts a raw contact row under the contact's account and stores the returned
 * id on the contact. It then adds one data row per name, note, nickname, event, phone, photo,
 * email, address, organization, website and relation, each linked by that id. Helper methods map
 * the model's type strings to the provider's type codes, falling back to an other or friend type.
 * Every row is built in one shared ContentValues field that each step clears first, so writes
 * through one instance run one after another.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.RelationEntry;
import com.privino.restore.model.WebsiteEntry;

public class ContactsWriter2 extends ContactsWriter
{
	/**
	 * Generic data table; each detail row written here carries a mimetype naming its kind and a
	 * raw_contact_id linking it to its parent raw contact.
	 */
	private static final Uri DATA_URI = Uri.parse("content://com.android.contacts/data");	
	private static final Uri RAW_CONTACTS_URI = Uri.parse("content://com.android.contacts/raw_contacts");	
	private ContentResolver resolver;
	/**
	 * Reused for every insert; each builder clears it before filling it, so no column from the
	 * previous row carries into the next.
	 */
	private ContentValues values = new ContentValues();
		
	/**
	 * Queries the raw contacts table once, so a resolver without the contacts provider fails here
	 * with an exception instead of at the first write. The cursor is closed at once because only
	 * whether it exists matters.
	 */
	ContactsWriter2(ContentResolver resolver) throws Exception
	{
		this.resolver = resolver;
		Cursor c = this.resolver.query(RAW_CONTACTS_URI, new String[] {}, "", null, "");
		if (c == null) throw new Exception("Cannot resolve content");
		c.close();		
    }
	
	/**
	 * Maps a relation word to a Relation type code by exact, case-sensitive match; null and
	 * unknown words, such as "Brother" with a capital, fall through to friend. Only "custom"
	 * yields 0, the value insertRelations tests before it stores a label.
	 */
	private int toRelationType(String relation) {
		return "custom".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM : 
			"assistant".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT : 
			"brother".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER : 
			"child".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_CHILD : 
			"domestic partner".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER : 
			"father".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_FATHER : 
			"manager".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER : 
			"mother".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER : 
			"parent".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_PARENT : 
			"partner".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER : 
			"referred by".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY : 
			"relative".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE : 
			"sister".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_SISTER : 
			"spouse".equals(relation) ? ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE : ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
	}
	
	/**
	 * Leaves the column out of the row when the value is null, so the provider gets no entry for
	 * that field rather than an explicit null.
	 */
	private void putIfNotNull(String key, String value) {
		if (value != null) values.put(key, value);		
	}
	
	/**
	 * Uses the same pattern as the relation mapping: null or unlisted words give the other type,
	 * and "custom" gives 0, which makes insertWebsites add the label.
	 */
	private static int toWebsiteType(String website) {
		return "custom".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM : 
			"homepage".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE : 
			"blog".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_BLOG : 
			"profile".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_PROFILE : 
			"home".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_HOME : 
			"work".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_WORK : 
			"ftp".equals(website) ? ContactsContract.CommonDataKinds.Website.TYPE_FTP : ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
	}
	
	/**
	 * Adds one phone row per entry, with the number in data1 and the type code in data2.
	 */
	private void insertPhones(MigContact contact) {				
		for (PhoneEntry phone : contact.phones) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/phone_v2");
			values.put("data1", phone.number);
			values.put("data2", toPhoneType(phone.type));
			// The label is stored only when the raw type string is "custom", the one entry that
			// toPhoneType turns into the custom code.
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
		if (organization == null) return ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
		if ("work".equals(organization)) return ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
		if ("custom".equals(organization)) return ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
		return ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
	}
		
	/**
	 * Stores each photo's bytes in data15 as given, one photo row per entry, with no resizing
	 * here.
	 */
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
	 * Null or any unlisted string gives the other type; only "custom" gives 0, the value
	 * insertEmailsAndAddresses checks before adding a label.
	 */
	private static int toEmailType(String email) {	
		if (email == null) return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		if ("home".equals(email)) return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
		if ("work".equals(email)) return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
		if ("mobile".equals(email)) return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
		if ("custom".equals(email)) return ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
		return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
	}
	
	/**
	 * Entries here hold both emails and postal addresses, told apart by kind. The address branch
	 * stores only the single address string in data1, unlike insertAddresses, which also fills the
	 * structured parts.
	 */
	private void insertEmailsAndAddresses(MigContact contact) {				
		for (EmailEntry email : contact.contactMethods) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			if ("email".equals(email.kind)) {
				values.put("mimetype", "vnd.android.cursor.item/email_v2");
				values.put("data1", email.address);
				int entry = toEmailType(email.type);
				values.put("data2", entry);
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
	 * Recognises only "home" and "work"; null and everything else, including "custom", map to
	 * other.
	 */
	private static int toAddressType(String address) {	
		if (address == null) return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
		if ("home".equals(address)) return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
		if ("work".equals(address)) return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
		return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
	}
	
	/**
	 * Writes a full structured postal row: the formatted text in data1, plus street, PO box,
	 * neighborhood, city, state, zip and country in data4 to data10, each omitted when null. No
	 * label is stored, since toAddressType never yields the custom code.
	 */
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
	 * Exact, case-sensitive lookup: for example "workfax" gives the work fax code, while "WorkFax"
	 * or null give other.
	 */
	private static int toPhoneType(String phone) {	
		if (phone == null) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		if ("home".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		if ("custom".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		if ("mobile".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		if ("workfax".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		if ("work".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		if ("homefax".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
		if ("pager".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;		
		if ("callback".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
		if ("carnumber".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
		if ("companymain".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
		if ("isdn".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;		
		if ("main".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
		if ("otherfax".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;		
		if ("radio".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;		
		if ("telex".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;		
		if ("tty-tdd".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;		
		if ("workmobile".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;		
		if ("workpager".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;		
		if ("assistant".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
		if ("mms".equals(phone)) return ContactsContract.CommonDataKinds.Phone.TYPE_MMS;		
		return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
	}	
	
	/**
	 * Keeps the custom label only when the type maps to 0, that is for "custom". Company, title,
	 * department, job description and office location go in data1, data4, data5, data6 and data9
	 * when present.
	 */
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

	/**
	 * Adds one relation row per entry, with the related person's name in data1; an entry with a
	 * null type is stored as friend.
	 */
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

	/**
	 * The URL in data1 is left out when null, which gives a row holding only a type.
	 */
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
	
	
	/**
	 * Order matters: the raw contact insert must come first because every later data row needs its
	 * id. parseId reads that id from the end of the returned URI, so ".../raw_contacts/42" gives
	 * 42, and the id is also written back onto the contact.
	 */
	@Override
	public void writeContact(MigContact contact) {
		values.clear();
		values.put("account_type", contact.accountType);
		values.put("account_name", contact.accountName);			
		contact.rawContactId = ContentUris.parseId(resolver.insert(RAW_CONTACTS_URI, values));
		
		// The name row is inserted even when every name field is null, which gives a structured
		// name row with no values.
		values.clear();
		values.put("raw_contact_id", contact.rawContactId);		
		values.put("mimetype", "vnd.android.cursor.item/name");
		putIfNotNull("data1", contact.displayName);			
		putIfNotNull("data2", contact.firstName);
		putIfNotNull("data3", contact.lastName);
		putIfNotNull("data4", contact.prefix);
		putIfNotNull("data5", contact.middleName);
		putIfNotNull("data6", contact.suffix);	
		resolver.insert(DATA_URI, values);
		
		// The note, the nickname and both events are written only when non-null and non-empty, so
		// an empty string creates no row.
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
			// 1 is the Event anniversary type; the date text is stored unchanged, with no parsing
			// or checking here.
			values.put("data2", 1);
			resolver.insert(DATA_URI, values);				
		}
		
		if (contact.birthday != null && contact.birthday.length() > 0) {
			values.clear();
			values.put("raw_contact_id", contact.rawContactId);
			values.put("mimetype", "vnd.android.cursor.item/contact_event");
			values.put("data1", contact.birthday);
			values.put("data2", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			resolver.insert(DATA_URI, values);				
		}
		
		// Each repeated detail list produces one row per element, and an empty list adds nothing.
		insertPhones(contact);
		insertPhotos(contact);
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
		// With deleteNonPhone true, both stay null, so the delete has no filter and removes every
		// raw contact the provider exposes.
		if (!deleteNonPhone) {
			sel = "account_type = ? AND account_name = ?";
			// The parameters follow the placeholders, type first and then name, which is the
			// reverse of the method's parameter order.
			params = new String[] { type, name };
		}		
		try
		{
			// Failures from the provider are caught and dropped, so the caller gets no sign of
			// whether anything was deleted.
			resolver.delete(RAW_CONTACTS_URI, sel, params);
		}
		catch(Exception ex) {
		}
	}
}
