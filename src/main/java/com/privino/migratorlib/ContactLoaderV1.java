/*
 * Reads contacts one at a time from the legacy android.provider.Contacts tables and turns each
 * person row into a Contact with its phones, photos, contact methods and organizations. The
 * constructor opens one cursor over all people and places it on the first row. loadNext reads the
 * current row, runs a separate query for each child table keyed by the person id, then advances,
 * and reset rewinds. Integer type codes are mapped to short strings. The account methods report a
 * single entry covering every person row.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Contacts;

import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;

public class ContactLoaderV1 implements ContactLoader
{
	private ContentResolver mCr;
	/**
	 * Cursor over all people rows, shared by loadNext and reset; its position is the next contact
	 * to read.
	 */
	private Cursor mCursor;
	private int mIdxName;
	private int mIdxNotes;
	private int mIdxID;
	/**
	 * True once the cursor is past its last row, or when the query gave no rows or no cursor;
	 * loadNext then returns null.
	 */
	private boolean mIsFinished;

	public ContactLoaderV1(ContentResolver cr)
	{
		mCr = cr;
		mCursor = mCr.query(Contacts.People.CONTENT_URI, new String[]{}, "", null, "");
		// An empty or failed query marks the loader finished at once, so column indexes are looked
		// up only when a first row exists.
		if(mCursor == null || !mCursor.moveToFirst())
		{
			mIsFinished = true;
		} else
		{
			mIdxName = mCursor.getColumnIndex(Contacts.People.NAME);
			mIdxNotes = mCursor.getColumnIndex(Contacts.People.NOTES);
			mIdxID = mCursor.getColumnIndex(Contacts.People._ID);
		}
	}

	public void reset()
	{
		// Rewinds to the first row so loading can start over; an empty or missing cursor leaves
		// the loader finished.
		mIsFinished = mCursor == null || !mCursor.moveToFirst();
	}

	public Contact loadNext()
	{
		Contact result = null;
		if (!mIsFinished )
		{
			try 
			{
				result = new Contact();
				result.id = mCursor.getLong(mIdxID);
				result.name = mCursor.getString(mIdxName);
				
				result.notes = mCursor.getString(mIdxNotes);

				// Each child loader queries its own table by this contact's id, so the id must be
				// set before these calls.
				loadPhones(result);
				loadPhotos(result);
				loadContactMethods(result);
				loadOrganizations(result);
			}
			finally
			{
				// Advancing in finally moves past the current row even if a child query throws, so
				// the next call reads the following row instead of the same one.
				mIsFinished = !mCursor.moveToNext();
			}
		}
		return result;
	}

	private void loadOrganizations(Contact contact)
	{
		// The person id is bound as a string selection argument; each matching row adds one
		// organization.
		Cursor cur = mCr.query(Contacts.Organizations.CONTENT_URI, new String[]{}, Contacts.Organizations.PERSON_ID +"=?", new String[]{ Long.toString(contact.id)}, "");
		try
		{
			int idxType = cur.getColumnIndex(Contacts.Organizations.TYPE);
			int idxTitle = cur.getColumnIndex(Contacts.Organizations.TITLE);
			int idxCompany = cur.getColumnIndex(Contacts.Organizations.COMPANY);
			// On a fresh cursor moveToNext lands on the first row, so the loop reads every row.
			while(cur.moveToNext())
			{
				BaseOrganization org = new BaseOrganization();
				org.type = orgTypeToString(cur.getInt(idxType));
				org.title = cur.getString(idxTitle);
				org.company = cur.getString(idxCompany);
				contact.mOrganizations.add(org);
			}
		}
		finally
		{
			// Closing in finally releases the cursor even when reading a row fails.
			cur.close();
		}
	}

	private void loadPhones(Contact contact)
	{
		Cursor cur = mCr.query(Contacts.Phones.CONTENT_URI, new String[]{}, Contacts.Phones.PERSON_ID +"=?", new String[]{ Long.toString(contact.id)}, "");
		try
		{
			int idxType = cur.getColumnIndex(Contacts.Phones.TYPE);
			int idxPhone = cur.getColumnIndex(Contacts.Phones.NUMBER);
			while(cur.moveToNext())
			{
				BasePhone ph = new BasePhone();
				ph.type = getPhoneType(cur.getInt(idxType));
				ph.number = cur.getString(idxPhone);
				contact.mPhones.add(ph);
			}
		}
		finally
		{
			cur.close();
		}
	}

	private void loadPhotos(Contact contact)
	{
		Cursor cur = mCr.query(Contacts.Photos.CONTENT_URI, new String[]{}, Contacts.Photos.PERSON_ID +"=?", new String[]{ Long.toString(contact.id)}, "");
		try
		{
			int idxData = cur.getColumnIndex(Contacts.Photos.DATA);
			while(cur.moveToNext())
			{
				BasePhoto ph = new BasePhoto();
				// Photo data is kept as the raw blob.
				ph.data = cur.getBlob(idxData);
				contact.mPhotos.add(ph);
			}
		}
		finally
		{
			cur.close();
		}
	}

	private void loadContactMethods(Contact contact)
	{
		Cursor cur = mCr.query(Contacts.ContactMethods.CONTENT_URI, new String[]{}, Contacts.ContactMethods.PERSON_ID +"=?", new String[]{ Long.toString(contact.id)}, "");
		try
		{
			int idxKind = cur.getColumnIndex(Contacts.ContactMethods.KIND);
			int idxType = cur.getColumnIndex(Contacts.ContactMethods.TYPE);
			int idxData = cur.getColumnIndex(Contacts.ContactMethods.DATA);
			while(cur.moveToNext())
			{
				BaseContactMethod cm = new BaseContactMethod();
				cm.kind = getCMKind(cur.getInt(idxKind));
				cm.type = getCMType(cur.getInt(idxType));
				cm.data = cur.getString(idxData);
				contact.mContactMethods.add(cm);
			}
		}
		finally
		{
			cur.close();
		}
	}
	
	/**
	 * Custom phone types become general and unrecognized codes unknown; for example TYPE_FAX_WORK
	 * gives workfax.
	 */
	static String getPhoneType(int type)
	{
		switch(type)
		{
		case Contacts.Phones.TYPE_FAX_HOME:
			return "homefax";
		case Contacts.Phones.TYPE_FAX_WORK:
			return "workfax";
		case Contacts.Phones.TYPE_HOME:
			return "home";
		case Contacts.Phones.TYPE_MOBILE:
			return "mobile";
		case Contacts.Phones.TYPE_OTHER:
			return "general";
		case Contacts.Phones.TYPE_PAGER:
			return "pager";
		case Contacts.Phones.TYPE_WORK:
			return "work";
		case Contacts.Phones.TYPE_CUSTOM:
			//custom type is mapped as general
			return "general";
		default:
			return "unknown";
		}
	}
	
	/**
	 * Any kind other than email, postal or IM gives unknown.
	 */
	static String getCMKind(int kind)
	{
		switch (kind)
		{
		case Contacts.KIND_EMAIL:
			return "email";
		case Contacts.KIND_POSTAL:
			return "address";
		case Contacts.KIND_IM:
			return "im"; 
		default:
			return "unknown";
		}
	}

	/**
	 * Unlike phone types, TYPE_CUSTOM keeps the name custom here, while TYPE_OTHER becomes
	 * general.
	 */
	static String getCMType(int type)
	{
		switch (type)
		{
		case Contacts.ContactMethods.TYPE_CUSTOM:
			return "custom";
		case Contacts.ContactMethods.TYPE_HOME:
			return "home";
		case Contacts.ContactMethods.TYPE_WORK:
			return "work";
		case Contacts.ContactMethods.TYPE_OTHER:
			return "general";
		default:
			return "unknown";
		}
	}

	/**
	 * Here TYPE_OTHER maps to other rather than general.
	 */
	static String orgTypeToString(int type)
	{
		switch (type)
		{
		case Contacts.OrganizationColumns.TYPE_CUSTOM:
			return "custom";
		case Contacts.OrganizationColumns.TYPE_WORK:
			return "work";
		case Contacts.OrganizationColumns.TYPE_OTHER:
			return "other";
		default:
			return "unknown";
		}
	}
	
	
	public int getCount() throws Exception
	{
		// Counts all people rows, not only the rows still left to read.
		return mCursor.getCount();
	}

	/**
	 * Has no effect; every person is read whatever account is chosen.
	 */
	public void setSelectedAccount(MigAccount account)
	{
	}

	public MigAccounts getUsedAccounts()
	{
		MigAccounts result = new MigAccounts();
		// One entry whose count is the total number of people rows.
		result.addAccount(null, null, mCursor.getCount() , null, true);
		return result;
	}

	public MigAccounts getWritableAccounts()
	{
		// Writable accounts are the same single entry as the used accounts.
		return getUsedAccounts();
	}

}
