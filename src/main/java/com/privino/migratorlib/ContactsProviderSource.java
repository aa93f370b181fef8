/*
 * Reads contacts from the Contacts.People provider one at a time, filling each with phones,
 * photos, contact methods and organizations from separate per-person queries. The constructor
 * opens a single people cursor and leaves it on the first row; next reads the current row and then
 * advances, with exhausted recording when no row remains. The static type-name methods translate
 * provider type constants into the strings stored on the entries. Account filtering is not
 * applied, and the whole cursor is reported as one account.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Contacts;

import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;

public class ContactsProviderSource extends ContactSource {
	private ContentResolver resolver;
	private Cursor cursor;
	/**
	 * True once the people cursor has no current row; next returns null while it is set, and
	 * rewind recomputes it.
	 */
	private boolean exhausted;
	private int idIndex, nameIndex, notesIndex;

	public ContactsProviderSource(ContentResolver resolver) {
		super();
		this.resolver = resolver;
		cursor = resolver.query( Contacts.People.CONTENT_URI, new String[]{}, "", null, "" );
		// An empty or failed query leaves the column indexes at zero and marks the source
		// exhausted, so the first call to next returns null.
		if (cursor != null && cursor.moveToFirst()) {
			nameIndex = cursor.getColumnIndex( Contacts.People.NAME );
			notesIndex = cursor.getColumnIndex( Contacts.People.NOTES );
			idIndex = cursor.getColumnIndex( "_id" );
		}
		else {
			this.exhausted = true;
		}
	}

	static String phoneTypeName(int type) {
		final String result;
		// TYPE_CUSTOM and TYPE_OTHER both map to "general", so the two cannot be told apart after
		// conversion; any unlisted value gives "unknown".
		switch (type) {
		case Contacts.Phones.TYPE_CUSTOM:
			result = "general";
			break;
		case Contacts.Phones.TYPE_HOME:
			result = "home";
			break;
		case Contacts.Phones.TYPE_WORK:
			result = "work";
			break;
		case Contacts.Phones.TYPE_FAX_WORK:
			result = "workfax";
			break;
		case Contacts.Phones.TYPE_FAX_HOME:
			result = "homefax";
			break;
		case Contacts.Phones.TYPE_MOBILE:
			result = "mobile";
			break;
		case Contacts.Phones.TYPE_PAGER:
			result = "pager";
			break;
		case Contacts.Phones.TYPE_OTHER:
			result = "general";
			break;
		default:
			result = "unknown";
			break;
		}
		return result;
	}
	
	private void loadOrganizations(MigContact contact) {
		// Selects only rows whose person id matches the contact's id, passed as a bound argument
		// rather than concatenated into the selection.
		Cursor orgCursor = resolver.query( Contacts.Organizations.CONTENT_URI, new String[]{}, Contacts.Organizations.PERSON_ID + "=?", new String[]{ Long.toString(contact.id) }, "" );

		try {
			int typeIdx = orgCursor.getColumnIndex(Contacts.Organizations.TYPE);
			int titleIdx = orgCursor.getColumnIndex(Contacts.Organizations.TITLE);
			int companyIdx = orgCursor.getColumnIndex(Contacts.Organizations.COMPANY);
			while (orgCursor.moveToNext()) {
				OrganizationEntry org = new OrganizationEntry();
				org.type = organizationTypeName( orgCursor.getInt(typeIdx) );
				org.title = orgCursor.getString( titleIdx );
				org.company = orgCursor.getString( companyIdx );
				contact.organizations.add(org);
			}
		}
		finally {
			// Closing in finally releases the cursor even when reading a row throws.
			orgCursor.close();
		}
	}

	static String contactKindName(int kind) {
		final String result;
		// Kinds other than IM, email and postal become "unknown".
		switch (kind) {
		case Contacts.KIND_IM:
			result="";
			break;
		case Contacts.KIND_EMAIL:
			result="email";
			break;
		case Contacts.KIND_POSTAL:
			result="address";
			break;
		default:
			result="unknown";
			break;
		}
		return result;
	}
	
	private void loadPhones(MigContact contact) {
		// Each contact costs one query here and one more for each of photos, contact methods and
		// organizations, all keyed on the same person id.
		Cursor phonesCursor = this.resolver.query( Contacts.Phones.CONTENT_URI, new String[]{}, Contacts.Phones.PERSON_ID + "=?", new String[]{Long.toString(contact.id)}, "" );
		try {
			int typeIdx = phonesCursor.getColumnIndex(Contacts.Phones.TYPE);
			int numberIdx = phonesCursor.getColumnIndex(Contacts.Phones.NUMBER);
			while (phonesCursor.moveToNext()) {
				PhoneEntry phone = new PhoneEntry();
				phone.type = phoneTypeName( phonesCursor.getInt(typeIdx) );
				phone.number = phonesCursor.getString(numberIdx);
				contact.phones.add(phone);
			}
		}
		finally {
			phonesCursor.close();
		}
	}

	static String contactTypeName( int type ) {
		final String result;
		switch ( type ) {
		case Contacts.ContactMethods.TYPE_HOME:
			result = "home";
			break;
		case Contacts.ContactMethods.TYPE_WORK:
			result = "work";
			break;
		case Contacts.ContactMethods.TYPE_OTHER:
			result = "general";
			break;
		case Contacts.ContactMethods.TYPE_CUSTOM:
			result = "custom";
			break;
		default:
			result = "unknown";
			break;
		}
		return result;
	}

	private void loadPhotos( MigContact contact ) {
		Cursor imagesCursor = this.resolver.query( Contacts.Photos.CONTENT_URI, new String[]{}, Contacts.Photos.PERSON_ID + "=?", new String[]{Long.toString(contact.id)}, "" );
		try {
			int photoDataIdx = imagesCursor.getColumnIndex(Contacts.Photos.DATA);
			while (imagesCursor.moveToNext()) {
				PhotoEntry photo = new PhotoEntry();
				// The photo is stored as the raw blob, with no decoding.
				photo.data=imagesCursor.getBlob(photoDataIdx);
				contact.photos.add(photo);
			}
		}
		finally {
			imagesCursor.close();
		}
	}

	static String organizationTypeName( int type ) {
		final String result;
		switch ( type ) {
		case Contacts.Organizations.TYPE_CUSTOM:
			result = "custom";
			break;
		case Contacts.Organizations.TYPE_OTHER:
			result = "other";
			break;
		case Contacts.Organizations.TYPE_WORK:
			result = "work";
			break;
		default:
			result = "unknown";
		}
		return result;
	}
	
	private void loadContactMethods( MigContact contact ) {
		//fill contactMethods
		Cursor contactMethodsCursor = this.resolver.query( Contacts.ContactMethods.CONTENT_URI, new String[]{}, Contacts.ContactMethods.PERSON_ID + "=?", new String[]{Long.toString(contact.id)}, "" );
		try {
			int kindIdx = contactMethodsCursor.getColumnIndex(Contacts.ContactMethods.KIND);
			int typeIdx = contactMethodsCursor.getColumnIndex(Contacts.ContactMethods.TYPE);
			int dataIdx = contactMethodsCursor.getColumnIndex(Contacts.ContactMethods.DATA);
			while ( contactMethodsCursor.moveToNext() ) {
				// Every contact method row becomes an EmailEntry whatever its kind, so postal rows
				// land in the same list and are told apart only by the kind string.
				EmailEntry contactMethod = new EmailEntry();
				contactMethod.kind = contactKindName( contactMethodsCursor.getInt(kindIdx) );
				contactMethod.type = contactTypeName( contactMethodsCursor.getInt(typeIdx) );
				contactMethod.address = contactMethodsCursor.getString(dataIdx);
				contact.contactMethods.add(contactMethod);
			}
		}
		finally {
			contactMethodsCursor.close();
		}
	}

	/**
	 * Accepted but ignored; next keeps returning every person regardless of the account passed.
	 */
	@Override public void filterByAccount( MigAccount account ) {
		// not supported
	}

	/**
	 * Example: with two people rows, the first call returns row one and leaves exhausted false,
	 * the second returns row two and sets exhausted, and a third returns null.
	 */
	@Override public MigContact next() {
		final MigContact result;
		if ( this.exhausted ) {
			result = null;
		}
		else {
			try {
				result = new MigContact();
				result.id = this.cursor.getLong(this.idIndex);
				result.name = this.cursor.getString(this.nameIndex);
				result.note = this.cursor.getString(this.notesIndex);
				loadPhones(result);
				loadPhotos(result);
				loadContactMethods( result );
				loadOrganizations( result );
			}
			finally {
				// Advancing in finally moves past the row even if a detail query throws, so the
				// same person is not read again on the next call.
				this.exhausted = ! this.cursor.moveToNext();
			}
		}
		return result;
	}

	@Override public void rewind() {
		// Moves back to the first row; a null or empty cursor leaves the source exhausted.
		this.exhausted = (this.cursor==null) || ! this.cursor.moveToFirst();
	}

	@Override public int getCount() {
		return this.cursor.getCount();
	}

	@Override public MigAccounts getAccounts() {
		MigAccounts accounts = new MigAccounts();
		// Reports a single account built from null values and the full people row count.
		accounts.addAccount( null, null, this.cursor.getCount(), null, true );
		return accounts;
	}

	@Override public MigAccounts getAllAccounts() {
		// The same single account is returned, since this source has no account filtering.
		return getAccounts();
	}
}
