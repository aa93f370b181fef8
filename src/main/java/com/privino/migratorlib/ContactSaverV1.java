/*
 * Writes one restored contact into the legacy Contacts provider. save inserts a People row first
 * and takes the new row id from the returned URI. It then adds phone, photo, contact-method,
 * address and organization rows, each pointing at that id through the "person" column. A single
 * ContentValues buffer is shared by every insert and cleared before each row is built. Three
 * lookup helpers turn type and kind strings into provider integers, each with a fallback for null
 * or unknown input.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;

import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;

/**
 * @class ContactSaverV1
 * Saves contacts through the legacy Contacts provider
 */
public class ContactSaverV1 implements ContactSaver {
	/**
	 * Reused for every row; each writer clears it first so that keys from the previous row, such
	 * as "number", never reach the next insert.
	 */
	private ContentValues cv = new ContentValues();
	private ContentResolver mCr;
	
	ContactSaverV1(ContentResolver cr) {
		mCr=cr;
	}

	public void delete(boolean all, String accountName, String accountType) {
		// Passes a null selection, so every row under People is removed.
		mCr.delete(Contacts.People.CONTENT_URI, null, null);
	}

	public void save(Contact iContact) throws Exception {
		Uri uri;

		cv.clear();
		cv.put("name", iContact.getLabel());
		cv.put("notes", iContact.notes);
		uri = mCr.insert(Contacts.People.CONTENT_URI, cv);
		// The id must be set before the helpers run, since each of them writes it as the owning
		// person of its rows.
		iContact.id = ContentUris.parseId(uri);

		savePhones(iContact);
		savePhotos(iContact);
		saveContactMethods(iContact);
		saveAddresses(iContact);
		saveOrganizations(iContact);
	}

	private void savePhones(Contact iContact) {
		for (BasePhone ph : iContact.mPhones) {
			cv.clear();
			cv.put("person", iContact.id);
			cv.put("number", ph.number);
			cv.put("type", phoneTypeToInt(ph.type));
			mCr.insert(Contacts.Phones.CONTENT_URI, cv);
		}
	}

	private void savePhotos(Contact iContact) throws Exception {
		for (BasePhoto ph : iContact.mPhotos) {
			// Each call targets the same person URI, so with several photos a later call replaces
			// what an earlier one stored.
			Contacts.People.setPhotoData(mCr, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, iContact.id), ph.data);
		}
	}

	private void saveContactMethods(Contact iContact) {
		for (BaseContactMethod cm : iContact.mContactMethods) {
			cv.clear();
			cv.put("person", iContact.id);
			cv.put("kind", cmKindToInt(cm.kind));
			cv.put("type", cmTypeToInt(cm.type));
			cv.put("data", cm.data);
			mCr.insert(Contacts.ContactMethods.CONTENT_URI, cv);
		}
	}

	private void saveAddresses(Contact iContact) {
		for (BaseAddress addr : iContact.mAddresses) {
			cv.clear();
			cv.put("person", iContact.id);
			// Addresses are stored as postal contact methods, with the formatted address text as
			// the data.
			cv.put("kind", Contacts.KIND_POSTAL);
			cv.put("type", cmTypeToInt(addr.mType));
			cv.put("data", addr.toFormatted());
			mCr.insert(Contacts.ContactMethods.CONTENT_URI, cv);
		}
	}
	
	private void saveOrganizations(Contact iContact) {
		for (BaseOrganization org : iContact.mOrganizations) {
			cv.clear();
			cv.put("person", iContact.id);
			cv.put("company", org.company);
			cv.put("title", org.title);
			cv.put("type", orgStringToType(org.type));
			mCr.insert(android.provider.Contacts.Organizations.CONTENT_URI, cv);
		}
	}
	
	/**
	 * Only "work" maps to the work type; null and any other string give other.
	 */
	private static int orgStringToType(String iType) {
		return "work".equals(iType) ? android.provider.Contacts.OrganizationColumns.TYPE_WORK : android.provider.Contacts.OrganizationColumns.TYPE_OTHER;
	}
	
	/**
	 * Null or an unmatched string such as "car" keeps TYPE_OTHER; for example "workfax" gives
	 * TYPE_FAX_WORK.
	 */
	private static int phoneTypeToInt(String iType) {
		int type = android.provider.Contacts.PhonesColumns.TYPE_OTHER; // default to other
		if (iType != null) {
			type = 
				iType.equals("custom") ? android.provider.Contacts.PhonesColumns.TYPE_CUSTOM :
				iType.equals("home") ? android.provider.Contacts.PhonesColumns.TYPE_HOME :
				iType.equals("homefax") ? android.provider.Contacts.PhonesColumns.TYPE_FAX_HOME :
				iType.equals("home") ? android.provider.Contacts.PhonesColumns.TYPE_HOME :
				iType.equals("mobile") ? android.provider.Contacts.PhonesColumns.TYPE_MOBILE :
				iType.equals("pager") ? android.provider.Contacts.PhonesColumns.TYPE_PAGER :
				iType.equals("work") ? android.provider.Contacts.PhonesColumns.TYPE_WORK :
				iType.equals("workfax") ? android.provider.Contacts.PhonesColumns.TYPE_FAX_WORK :
				type;
		}
		return type;
	}

	/**
	 * Maps "email", "address" and "im"; null or anything else falls back to postal, so an unknown
	 * kind is saved as an address.
	 */
	private static int cmKindToInt(String iKind) {
		int kind = android.provider.Contacts.KIND_POSTAL; // default to postal
		if (iKind != null) {
			kind = 
				iKind.equals("email") ? android.provider.Contacts.KIND_EMAIL :
				iKind.equals("address") ? android.provider.Contacts.KIND_POSTAL :
				iKind.equals("im") ? android.provider.Contacts.KIND_IM :
				kind;
		}
		return kind;
	}

	/**
	 * Shared by contact methods and addresses: "custom", "work" and "home" map directly, and null
	 * or anything else gives TYPE_OTHER.
	 */
	private static int cmTypeToInt(String iType) {
		int type = android.provider.Contacts.ContactMethodsColumns.TYPE_OTHER;
		if (iType != null) {
			type = 
				iType.equals("custom") ? android.provider.Contacts.ContactMethodsColumns.TYPE_CUSTOM :
				iType.equals("work") ? android.provider.Contacts.ContactMethodsColumns.TYPE_WORK :
				iType.equals("home") ? android.provider.Contacts.ContactMethodsColumns.TYPE_HOME :
				type;
		}
		return type;
	}
}
