/*
 * Writes one restored contact into the ContactsContract provider. save inserts a raw contact under
 * the contact's account and takes its id from the returned URI. It then inserts Data rows keyed by
 * that id and tagged with a MIME type: the name, an optional note, nickname, anniversary and
 * birthday, then phones, photos, emails and addresses, postal addresses, organizations, websites
 * and relations. All writers share one ContentValues buffer, clearing, filling and inserting it in
 * turn, and cndPut adds a key only when its value is not null. Lookup helpers turn type strings
 * into provider integers, and a row stores its custom label only when the mapped type equals
 * TYPE_CUSTOM.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;
import com.privino.restore.item.BaseRelative;
import com.privino.restore.item.BaseWebsite;

/**
 * @class ContactSaverV2
 * Saves contacts through the ContactsContract provider
 */
@SuppressWarnings("unused")
public class ContactSaverV2 implements ContactSaver {
	private ContentValues cv = new ContentValues();
	private ContentResolver mCr;
	
	/**
	 * Data and raw-contact table URIs of the contacts provider; every detail row goes to URI_DATA.
	 */
	private static final Uri	URI_DATA		  = Uri.parse("content://com.android.contacts/data");
	private static final Uri	URI_RAWCONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");

	/**
	 * Values for Data.MIMETYPE; the provider uses this column to tell which kind of detail a Data
	 * row holds, so each writer sets the matching one.
	 */
	private static final String MIME_NAME				   	= "vnd.android.cursor.item/name";
	private static final String MIME_NOTE					= "vnd.android.cursor.item/note";
	private static final String MIME_PHONE_V2				= "vnd.android.cursor.item/phone_v2";
	private static final String MIME_PHOTO					= "vnd.android.cursor.item/photo";
	private static final String MIME_EMAIL_V2				= "vnd.android.cursor.item/email_v2";
	private static final String MIME_ADDRESS_V2			  	= "vnd.android.cursor.item/postal-address_v2";
	private static final String MIME_ORGANIZATION			= "vnd.android.cursor.item/organization";
	private static final String MIME_RELATIVE                = "vnd.android.cursor.item/relation";
	private static final String MIME_WEBSITE                 = "vnd.android.cursor.item/website";
	private static final String MIME_EVENT                   = "vnd.android.cursor.item/contact_event";
	private static final String MIME_NICKNAME                = "vnd.android.cursor.item/nickname";

		
	/**
	 * Compared against mapped types to decide whether a row also stores its label; it equals the
	 * value the relation, website, organization and email helpers return for "custom".
	 */
	private static final int TYPE_CUSTOM = 0;
	
	ContactSaverV2(ContentResolver cr) throws Exception {
		mCr=cr;
		// Probes the raw contacts table; a null cursor means the provider cannot be reached, and
		// the constructor then fails with an exception instead of returning a saver.
		Cursor c = mCr.query(URI_RAWCONTACTS, new String[]{}, "", null, "");
		if (c == null)
			throw new Exception("Cannot resolve content");
		c.close();
	}

	public void delete(boolean all, String accountName, String accountType) {
		String where = null;
		String[] whereParams = null;
		// With all set, the where clause and its arguments stay null and every raw contact is
		// deleted; otherwise only raw contacts matching account type and then account name are
		// deleted, in the same order as the two placeholders.
		if (!all) {
			where = RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?"; 
			whereParams = new String[]{ accountType, accountName };
		}
		try {
			// Any exception from the provider is caught here, so a failed delete is not reported
			// to the caller.
			mCr.delete(URI_RAWCONTACTS, where, whereParams);
		} catch (Exception e) {} // ignored
	}

	public void save(Contact iContact) throws Exception {
		Uri uri;

		cv.clear();
		cv.put(RawContacts.ACCOUNT_TYPE, iContact.mAccountType);
		cv.put(RawContacts.ACCOUNT_NAME, iContact.mAccountName);
		uri = mCr.insert(URI_RAWCONTACTS, cv);
		// The raw contact id must exist before any Data row, since every row below carries it in
		// RAW_CONTACT_ID.
		iContact.id = ContentUris.parseId(uri);

		cv.clear();
		cv.put(Data.RAW_CONTACT_ID, iContact.id);
		// The name row is always inserted; when every name part is null it holds only the raw
		// contact id and the MIME type.
		cv.put(Data.MIMETYPE, MIME_NAME);
		cndPut(StructuredName.DISPLAY_NAME, iContact.displayName);
		cndPut(StructuredName.GIVEN_NAME, iContact.mFirstName);
		cndPut(StructuredName.FAMILY_NAME, iContact.mLastName);
		cndPut(StructuredName.PREFIX, iContact.mNamePrefix);
		cndPut(StructuredName.MIDDLE_NAME, iContact.mMiddleName);
		cndPut(StructuredName.SUFFIX, iContact.mNameSuffix);
		mCr.insert(URI_DATA, cv);

		// Note, nickname and event rows are written only for non-null, non-zero-length strings;
		// otherwise no row is produced.
		if (iContact.notes!=null && iContact.notes.length()>0) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_NOTE);
			cv.put(Note.NOTE, iContact.notes);
			mCr.insert(URI_DATA, cv);	
		}

		if (iContact.mNickname!=null && iContact.mNickname.length()>0) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_NICKNAME);
			cv.put(Nickname.NAME, iContact.mNickname);
			mCr.insert(URI_DATA, cv);	
		}
		if (iContact.mAnniversary!=null && iContact.mAnniversary.length()>0) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_EVENT);
			cv.put(Event.DATA, iContact.mAnniversary);
			// Anniversary and birthday share the event MIME type and differ only in Event.TYPE;
			// the date string is stored as given.
			cv.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
			mCr.insert(URI_DATA, cv);	
		}
		if (iContact.mBirthday!=null && iContact.mBirthday.length()>0) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_EVENT);
			cv.put(Event.DATA, iContact.mBirthday);
			cv.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			mCr.insert(URI_DATA, cv);	
		}

		savePhones(iContact);
		savePhotos(iContact);
		saveContactMethods(iContact);
		saveAddresses(iContact);
		saveOrganizations(iContact);
		saveWebsites(iContact);
		saveRelatives(iContact);
	}

	/**
	 * Leaves the key out when the value is null, so the column is not written at all rather than
	 * written as null.
	 */
	private void cndPut(String iKey, String iValue) {
		if (iValue!=null)
			cv.put(iKey, iValue);
	}
	
	private void savePhones(Contact iContact) {
		for (BasePhone ph : iContact.mPhones) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_PHONE_V2);
			cv.put(Phone.NUMBER, ph.number);
			cv.put(Phone.TYPE, phoneStringToType(ph.type));
			// The label goes in only when the source type is "custom", which phoneStringToType
			// maps to TYPE_CUSTOM.
			if ("custom".equals(ph.type))
				cv.put(Phone.LABEL, ph.label);
			mCr.insert(URI_DATA, cv);
		}
	}
	
	private void savePhotos(Contact iContact) throws Exception {
		for (BasePhoto ph : iContact.mPhotos) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_PHOTO);
			// Photo bytes go straight into the photo column; one row is added per photo.
			cv.put(Photo.PHOTO, ph.data);
			mCr.insert(URI_DATA, cv);
		}
	}
	
	private void saveContactMethods(Contact iContact) {
		for (BaseContactMethod cm : iContact.mContactMethods) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			// Only the email and address kinds are saved here; any other kind, "im" included,
			// reaches continue and no row is inserted.
			if ("email".equals(cm.kind)) { // email
				cv.put(Data.MIMETYPE, MIME_EMAIL_V2);
				cv.put(Email.ADDRESS, cm.data);
				int typ = emailStringToType(cm.type); 
				cv.put(Email.TYPE, typ);
				if (typ==TYPE_CUSTOM)
					cv.put(Email.LABEL, cm.label);
			} else if ("address".equals(cm.kind)) {
				cv.put(Data.MIMETYPE, MIME_ADDRESS_V2);
				// The address is stored as one text in the data column, without the street, city
				// and other parts that saveAddresses writes.
				cv.put(StructuredPostal.DATA, cm.data);
				int typ = addressStringToType(cm.type); 
				cv.put(StructuredPostal.TYPE, typ);
				if (typ==TYPE_CUSTOM)
					cv.put(StructuredPostal.LABEL, cm.label);
			} else {
				continue;
			}
			mCr.insert(URI_DATA, cv);
		}
	}

	private void saveAddresses(Contact iContact) {
		for (BaseAddress addr : iContact.mAddresses) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_ADDRESS_V2);
			// Both the formatted text and each non-null part are stored, so the row keeps the full
			// address as well as its fields.
			cv.put(StructuredPostal.TYPE, addressStringToType(addr.mType));
			cv.put(StructuredPostal.DATA, addr.toFormatted());
			cndPut(StructuredPostal.STREET, addr.mStreet);
			cndPut(StructuredPostal.POBOX, addr.mPOBox);
			cndPut(StructuredPostal.NEIGHBORHOOD, addr.mAddressExtension);
			cndPut(StructuredPostal.CITY, addr.mCity);
			cndPut(StructuredPostal.REGION, addr.mState);
			cndPut(StructuredPostal.POSTCODE, addr.mZip);
			cndPut(StructuredPostal.COUNTRY, addr.mCountry);
			mCr.insert(URI_DATA, cv);
		}
	}
	
	private void saveOrganizations(Contact iContact) {
		for (BaseOrganization org : iContact.mOrganizations) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_ORGANIZATION);
			int typ = orgStringToType(org.type); 
			cv.put(Organization.TYPE, typ);
			if (typ==TYPE_CUSTOM)
				cv.put(Organization.LABEL, org.label);
			cndPut(Organization.COMPANY, org.company);
			cndPut(Organization.TITLE, org.title);
			cndPut(Organization.DEPARTMENT, org.company);
			cndPut(Organization.JOB_DESCRIPTION, org.person);
			cndPut(Organization.OFFICE_LOCATION, org.mOfficeLocation);
			mCr.insert(URI_DATA, cv);
		}
	}
	
	private void saveRelatives(Contact iContact) {
		for (BaseRelative rel : iContact.mRelatives) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_RELATIVE);
			// For example, "mother" maps to 8, and "custom" maps to 0, which also stores
			// rel.mLabel.
			int typ = relativeStringToType(rel.mType);  
			cv.put(Relation.TYPE, typ);
			if (typ==TYPE_CUSTOM)
				cv.put(Relation.LABEL, rel.mLabel);
			cndPut(Relation.NAME, rel.mName);
			mCr.insert(URI_DATA, cv);
		}
	}
	private void saveWebsites(Contact iContact) {
		for (BaseWebsite web : iContact.mWebsites) {
			cv.clear();
			cv.put(Data.RAW_CONTACT_ID, iContact.id);
			cv.put(Data.MIMETYPE, MIME_WEBSITE);
			int typ = webStringToType(web.mType);  
			cv.put(Website.TYPE, typ);
			if (typ==TYPE_CUSTOM)
				cv.put(Website.LABEL, web.mLabel);
			cndPut(Website.URL, web.mURL);
			mCr.insert(URI_DATA, cv);
		}
	}
	
	/**
	 * Null or any unmatched string gives 6; the comparisons are case-sensitive, so "Mother" also
	 * gives 6.
	 */
	private int relativeStringToType(String iType) {
		 int typ;
		 if ("custom".equals(iType)) typ = 0;
		 else if ("assistant".equals(iType)) typ = 1;
		 else if ("brother".equals(iType)) typ = 2;
		 else if ("child".equals(iType)) typ = 3;
		 else if ("domestic partner".equals(iType)) typ = 4;
		 else if ("father".equals(iType)) typ = 5;
		 else if ("manager".equals(iType)) typ = 7;
		 else if ("mother".equals(iType)) typ = 8;
		 else if ("parent".equals(iType)) typ = 9;
		 else if ("partner".equals(iType)) typ = 10;
		 else if ("referred by".equals(iType)) typ = 11;
		 else if ("relative".equals(iType)) typ = 12;
		 else if ("sister".equals(iType)) typ = 13;
		 else if ("spouse".equals(iType)) typ = 14;
		 else  typ = 6;
		 return typ;
	}
	
	/**
	 * Null or any unmatched string gives 7; "custom" gives 0, which makes saveWebsites store the
	 * label.
	 */
	private static int webStringToType(String iType) {
		 int typ;
		 if ("custom".equals(iType))  typ = 0;
		 else if ("homepage".equals(iType))  typ = 1;
		 else if ("blog".equals(iType))  typ = 2;
		 else if ("profile".equals(iType))  typ = 3;
		 else if ("home".equals(iType))  typ = 4;
		 else if ("work".equals(iType))  typ = 5;
		 else if ("ftp".equals(iType))  typ = 6;
		 else typ = 7;
		 return typ;
	}
	
	private static int orgStringToType(String iType) {
		// Other is the default; "work" gives the work type and "custom" gives 0, which enables
		// the label.
		int type = Organization.TYPE_OTHER; // default
		if (iType != null) {
			if ("work".equals(iType))
				type = Organization.TYPE_WORK;
			else if ("custom".equals(iType))
				type = 0;
		}
		return type;
	}

	/**
	 * Null or an unmatched string stays TYPE_OTHER; "custom" gives TYPE_CUSTOM, which makes
	 * saveContactMethods store the label.
	 */
	private static int emailStringToType(String iType) {
		int type = Email.TYPE_OTHER; // default
		if (iType != null) {
			if ("home".equals(iType))
				type = Email.TYPE_HOME;
			else if ("work".equals(iType))
				type = Email.TYPE_WORK;
			else if ("mobile".equals(iType))
				type = Email.TYPE_MOBILE;
			else if ("custom".equals(iType))
				type = Email.TYPE_CUSTOM;
		}
		return type;
	}

	/**
	 * Maps only "home" and "work"; null, "custom" and anything else give TYPE_OTHER.
	 */
	private static int addressStringToType(String iType) {
		int type = StructuredPostal.TYPE_OTHER; // default
		if (iType != null) {
			if ("home".equals(iType))
				type = StructuredPostal.TYPE_HOME;
			else if ("work".equals(iType))
				type = StructuredPostal.TYPE_WORK;
		}
		return type;
	}

	/**
	 * Checks each known string in turn; null or an unmatched one such as "fax" keeps TYPE_OTHER.
	 */
	private static int phoneStringToType(String iType) {
		int type = Phone.TYPE_OTHER; // default
		if (iType != null) {
			if ("home".equals(iType))
				type = Phone.TYPE_HOME;
			else if ("custom".equals(iType))
				type = Phone.TYPE_CUSTOM;
			else if ("mobile".equals(iType))
				type = Phone.TYPE_MOBILE;
			else if ("workfax".equals(iType))
				type = Phone.TYPE_FAX_WORK;
			else if ("work".equals(iType))
				type = Phone.TYPE_WORK;
			else if ("homefax".equals(iType))
				type = Phone.TYPE_FAX_HOME;
			else if ("pager".equals(iType))
				type = Phone.TYPE_PAGER;
			else if ("callback".equals(iType))
				type = Phone.TYPE_CALLBACK;
			else if ("car".equals(iType))
				type = Phone.TYPE_CAR;
			else if ("companymain".equals(iType))
				type = Phone.TYPE_COMPANY_MAIN;
			else if ("isdn".equals(iType))
				type = Phone.TYPE_ISDN;
			else if ("main".equals(iType))
				type = Phone.TYPE_MAIN;
			else if ("otherfax".equals(iType))
				type = Phone.TYPE_OTHER_FAX;
			else if ("radio".equals(iType))
				type = Phone.TYPE_RADIO;
			else if ("telex".equals(iType))
				type = Phone.TYPE_TELEX;
			else if ("tty-tdd".equals(iType))
				type = Phone.TYPE_TTY_TDD;
			else if ("workmobile".equals(iType))
				type = Phone.TYPE_WORK_MOBILE;
			else if ("workpager".equals(iType))
				type = Phone.TYPE_WORK_PAGER;
			else if ("assistant".equals(iType))
				type = Phone.TYPE_ASSISTANT;
			else if ("mms".equals(iType))
				type = Phone.TYPE_MMS;
		}
		return type;
	}
}
