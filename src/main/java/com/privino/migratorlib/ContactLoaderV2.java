/*
 * Reads non-deleted raw contacts from the Android contacts provider one at a time, turns each
 * one's data rows into a Contact, and lists the accounts that contacts belong to or can be written
 * to. The constructor opens one long-lived raw-contact cursor and caches column indices. loadNext
 * walks that cursor and skips rows whose account fails the filter set by setSelectedAccount. For a
 * full load it runs a per-contact data query whose rows are dispatched by MIME type to the process
 * helpers. The cursor position is shared state: getUsedAccounts calls reset and then exhausts it,
 * so callers must reset before loading contacts again.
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
import android.provider.ContactsContract.Settings;
import android.telephony.TelephonyManager;

import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;
import com.privino.restore.item.BaseRelative;
import com.privino.restore.item.BaseWebsite;

public class ContactLoaderV2 implements ContactLoader {
	
	/**
	 * Raw contacts hold one row per account-specific contact, and the data table holds its typed
	 * detail rows linked by raw_contact_id.
	 */
	private static final String URI_RAWCONTACTS = "content://com.android.contacts/raw_contacts";
	private static final String URI_DATA = "content://com.android.contacts/data";
	
	private static final String COLUMN_ID = "_ID";
	private static final String COLUMN_ACCOUNT_NAME = "account_name";
	private static final String COLUMN_ACCOUNT_TYPE = "account_type";
	/**
	 * Not every provider exposes data_set, so its index can be -1; loadNext checks for that before
	 * reading it.
	 */
	private static final String COLUMN_ACCOUNT_DATASET = "data_set";
	
	/**
	 * These are matched against the data table's mimetype column in loadNext; rows with any other
	 * MIME type are ignored.
	 */
	private static final String MIME_NAME = "vnd.android.cursor.item/name";
	private static final String MIME_PHONE_V2 = "vnd.android.cursor.item/phone_v2";
	private static final String MIME_EMAIL_V2 = "vnd.android.cursor.item/email_v2";
	private static final String MIME_ADDRESS_V2 = "vnd.android.cursor.item/postal-address_v2";
	private static final String MIME_ORGANIZATION = "vnd.android.cursor.item/organization";
	private static final String MIME_PHOTO = "vnd.android.cursor.item/photo";
	private static final String MIME_RELATIVE = "vnd.android.cursor.item/relation";
	private static final String MIME_EVENT = "vnd.android.cursor.item/contact_event";
	private static final String MIME_NOTE = "vnd.android.cursor.item/note";
	private static final String MIME_NICKNAME = "vnd.android.cursor.item/nickname";
	private static final String MIME_WEBSITE = "vnd.android.cursor.item/website";
	
	private Context mContext;
	/**
	 * Stays open for the loader's lifetime; its current row is the next raw contact loadNext will
	 * examine.
	 */
	private Cursor mCursor;
	/**
	 * Set once the raw-contact cursor has no current row; loadNext returns null while it is set,
	 * and reset clears it if rows exist.
	 */
	private boolean mIsFinished;
	
	private int mIdxID;
	
	private int mIdxMimeType;
	
	/**
	 * Generic data column indices are taken once from an unfiltered data query and reused on every
	 * per-contact data cursor, which relies on those queries sharing one column layout; data15
	 * holds the photo blob.
	 */
	private int mIdxData01;
	private int mIdxData02;
	private int mIdxData03;
	private int mIdxData04;
	private int mIdxData05;
	private int mIdxData06;
	private int mIdxData07;
	private int mIdxData08;
	private int mIdxData09;
	private int mIdxData10;
	private int mIdxData15;
	
	private int mIdxAccountName;
	private int mIdxAccountType;
	private int mIdxAccountDataSet;
	
	/**
	 * When non-null, loadNext skips raw contacts whose account name, type and data set do not
	 * match it.
	 */
	private MigAccount mFilterAccount;

	/**
	 * Throws when the provider returns no cursor; with no raw contacts it marks the loader
	 * finished and returns before any column index is looked up.
	 */
	public ContactLoaderV2(Context iContext) throws Exception {
		mContext = iContext;
		
		ContentResolver cr = iContext.getContentResolver();
		mCursor = cr.query(Uri.parse(URI_RAWCONTACTS), new String[0], "deleted=?", new String[]{"0"}, "");
		if (mCursor == null) {
			throw new Exception("Cannot resolve content");
		}
		// Besides testing for rows, this positions the cursor on the first contact loadNext will
		// read.
		if (!mCursor.moveToFirst()) {
			mIsFinished = true;
			return;
		}

		mIdxID = mCursor.getColumnIndex(COLUMN_ID);
		mIdxAccountName  = mCursor.getColumnIndex(COLUMN_ACCOUNT_NAME);
        mIdxAccountType  = mCursor.getColumnIndex(COLUMN_ACCOUNT_TYPE);
        mIdxAccountDataSet  = mCursor.getColumnIndex(COLUMN_ACCOUNT_DATASET);
        
		// This query only serves to learn data column positions and is closed straight away.
		Cursor c = cr.query(Uri.parse(URI_DATA), new String[0], "", null, "");
		try {
			mIdxMimeType = c.getColumnIndex("mimetype");
			mIdxData01 = c.getColumnIndex("data1");
			mIdxData02 = c.getColumnIndex("data2");
			mIdxData03 = c.getColumnIndex("data3");
			mIdxData04 = c.getColumnIndex("data4");
			mIdxData05 = c.getColumnIndex("data5");
			mIdxData06 = c.getColumnIndex("data6");
			mIdxData07 = c.getColumnIndex("data7");
			mIdxData08 = c.getColumnIndex("data8");
			mIdxData09 = c.getColumnIndex("data9");
			mIdxData10 = c.getColumnIndex("data10");
			mIdxData15 = c.getColumnIndex("data15");
		} finally {
			c.close();
		}
	}

	/**
	 * Counts every non-deleted raw contact, ignoring the account filter, so loadNext can return
	 * fewer contacts than this.
	 */
	public int getCount() throws Exception {
		return mCursor.getCount();
	}
	
	public Contact loadNext() {
		return loadNext(true);
	}
	
	/**
	 * Returns the next raw contact that passes the account filter, or null when none is left; with
	 * full false only the id and account fields are filled, which is all getUsedAccounts needs.
	 */
	public Contact loadNext(boolean full) {
		if (mIsFinished) {
			return null;
		}
	// The finally block advances the cursor after every return, so the cursor ends on the row
	// after the returned contact and mIsFinished records whether such a row exists.
	try {
		do {
			String account_name = mCursor.getString(mIdxAccountName);
	        String account_type = mCursor.getString(mIdxAccountType);
	        String account_subtype = mIdxAccountDataSet==-1?null:mCursor.getString(mIdxAccountDataSet);
	        
	        if (mFilterAccount != null && !mFilterAccount.matchesKeys(account_name, account_type, account_subtype)) {
				// continue jumps to the while condition, which advances the cursor and ends the
				// loop, returning null, once rows run out.
				continue;
			}
    
			Contact contact = new Contact();
			contact.id = mCursor.getLong(mIdxID);
	        contact.mAccountName = account_name;
	        contact.mAccountType = account_type;
	        contact.mAccountDataSet = account_subtype;
	
	        if (full) {
	        	ContentResolver cr = mContext.getContentResolver();
	        
	        	// Each contact needs its own data query keyed by its raw_contact_id, so a full
	        	// pass runs one query per contact.
	        	Cursor c = cr.query(Uri.parse(URI_DATA), new String[0], "raw_contact_id=?", new String[]{Long.toString(contact.id)}, "");
	        	try {
	        		// A raw contact with no data rows is returned with only its id and account
	        		// fields filled.
	        		if (!c.moveToFirst()) {
	        			return contact;
	        		}
	        		do {
	        			String type = c.getString(mIdxMimeType);
	        			// Single-valued kinds such as name, note and nickname overwrite the
	        			// Contact field, so the last such row wins; list kinds append an entry per
	        			// row.
	        			if (type.equals(MIME_NAME)) {
	        				processName(c, contact);
	        			} else if (type.equals(MIME_PHONE_V2)) {
	        				processPhoneV2(c, contact);
	        			} else if (type.equals(MIME_EMAIL_V2)) {
	        				processEmailV2(c, contact);
	        			} else if (type.equals(MIME_ADDRESS_V2)) {
	        				processAddressV2(c, contact);
	        			} else if (type.equals(MIME_NOTE)) {
	        				processNote(c, contact);
	        			} else if (type.equals(MIME_ORGANIZATION)) {
	        				processOrganization(c, contact);
	        			} else if (type.equals(MIME_NICKNAME)) {
	        				processNickname(c, contact);
	        			} else if (type.equals(MIME_WEBSITE)) {
	        				processWebsite(c, contact);
	        			} else if (type.equals(MIME_PHOTO)) {
	        				processPhoto(c, contact);
	        			} else if (type.equals(MIME_RELATIVE)) {
	        				processRelative(c, contact);
	        			} else if (type.equals(MIME_EVENT)) {
	        				processEvent(c, contact);
	        			}	
	        		} while (c.moveToNext());
	        	} finally {
	        		c.close();
	        	}
	        }
	        return contact;
	    } while(!(mIsFinished = !mCursor.moveToNext()));
	    return null;
	} finally {
		// Runs after the return value is computed and moves to the next raw contact; after the
		// loop has ended the cursor is already past the end and stays there.
		mIsFinished = !mCursor.moveToNext();
	}
	}

	/**
	 * A later name row replaces all six fields, including overwriting parts absent from that row
	 * with whatever the cursor returns for them.
	 */
	private void processName(Cursor iCursor, Contact iContact) {
		iContact.displayName = iCursor.getString(mIdxData01);
    	iContact.mFirstName = iCursor.getString(mIdxData02);
    	iContact.mLastName = iCursor.getString(mIdxData03);
    	iContact.mNamePrefix = iCursor.getString(mIdxData04);
    	iContact.mMiddleName = iCursor.getString(mIdxData05);
    	iContact.mNameSuffix = iCursor.getString(mIdxData06);
	}

	/**
	 * Codes follow the ContactsContract phone type constants; only 0, custom, reads its label from
	 * data3. For example data2 = 17 gives workmobile, and any code above 20 gives unspecified.
	 */
	private void processPhoneV2(Cursor iCursor, Contact iContact) {
		BasePhone ph = new BasePhone();
		ph.number = iCursor.getString(mIdxData01);
		int type = iCursor.getInt(mIdxData02);
		switch (type) {
		case 0:
			ph.type = "custom";
			ph.label = iCursor.getString(mIdxData03);
			break;
		case 1:
			ph.type = "home";
			break;
		case 2:
			ph.type = "mobile";
			break;
		case 3:
			ph.type = "work";
			break;
		case 4:
			ph.type = "workfax";
			break;
		case 5:
			ph.type = "homefax";
			break;
		case 6:
			ph.type = "pager";
			break;
		case 7:
			ph.type = "general";
			break;
		case 8:
			ph.type = "callback";
			break;
		case 9:
			ph.type = "carnumber";
			break;
		case 10:
			ph.type = "companymain";
			break;
		case 11:
			ph.type = "isdn";
			break;
		case 12:
			ph.type = "main";
			break;
		case 13:
			ph.type = "otherfax";
			break;
		case 14:
			ph.type = "radio";
			break;
		case 15:
			ph.type = "telex";
			break;
		case 16:
			ph.type = "tty-tdd";
			break;
		case 17:
			ph.type = "workmobile";
			break;
		case 18:
			ph.type = "workpager";
			break;
		case 19:
			ph.type = "assistant";
			break;
		case 20:
			ph.type = "mms";
			break;
		default:
			ph.type = "unspecified";
		}
		iContact.mPhones.add(ph);
	}

	/**
	 * Code 3 and any unknown code both map to other; for example 4 gives mobile and 7 gives other.
	 */
	private void processEmailV2(Cursor iCursor, Contact iContact) {
		BaseContactMethod cm = new BaseContactMethod();
		cm.data = iCursor.getString(mIdxData01);
		cm.kind = "email";
		int type = iCursor.getInt(mIdxData02);
		switch (type) {
		case 0:
			cm.type = "custom";
			cm.label = iCursor.getString(mIdxData03);
			break;
		case 1:
			cm.type = "home";
			break;
		case 2:
			cm.type = "work";
			break;
		case 3:
			cm.type = "other";
			break;
		case 4:
			cm.type = "mobile";
			break;
		default:
			cm.type = "other";
		}
		iContact.mContactMethods.add(cm);
	}

	/**
	 * Structured postal columns: data6 is the neighbourhood, stored as the address extension, and
	 * the formatted address in data1 is not read.
	 */
	private void processAddressV2(Cursor iCursor, Contact iContact) {
		BaseAddress addr = new BaseAddress();
		addr.mStreet = iCursor.getString(mIdxData04);
		addr.mPOBox = iCursor.getString(mIdxData05);
		addr.mCity = iCursor.getString(mIdxData07);
		addr.mState = iCursor.getString(mIdxData08);
		addr.mZip = iCursor.getString(mIdxData09);
		addr.mCountry = iCursor.getString(mIdxData10);
    	addr.mAddressExtension = iCursor.getString(mIdxData06);
    	
    	int type = iCursor.getInt(mIdxData02);
    	// Code 3 and unknown codes both become general.
    	switch (type) {
    	case 0:
    		addr.mType = "custom";
    		addr.mLabel = iCursor.getString(mIdxData03);
    		break;
    	case 1:
    		addr.mType = "home";
    		break;
    	case 2:
    		addr.mType = "work";
    		break;
    	case 3:
    		addr.mType = "general";
    		break;
    	default:
    		addr.mType = "general";
    	}
    	iContact.mAddresses.add(addr);
	}

	private void processNote(Cursor iCursor, Contact iContact) {
		iContact.notes = iCursor.getString(mIdxData01);
	}

	/**
	 * data6 is the job description, stored here as person, and data9 the office location; any code
	 * other than 0 or 1 becomes other.
	 */
	private void processOrganization(Cursor iCursor, Contact iContact) {
		BaseOrganization org = new BaseOrganization();
		org.company = iCursor.getString(mIdxData01);
		org.title = iCursor.getString(mIdxData04);
		org.mDepartment = iCursor.getString(mIdxData05);
		org.person = iCursor.getString(mIdxData06);
		org.mOfficeLocation = iCursor.getString(mIdxData09);
		
    	int type = iCursor.getInt(mIdxData02);
    	switch (type) {
    	case 0:
    		org.type = "custom";
    		org.label = iCursor.getString(mIdxData03);
    		break;
    	case 1:
    		org.type = "work";
    		break;
    	default:
    		org.type = "other";
    	}
    	iContact.mOrganizations.add(org);
	}

	/**
	 * Only one nickname is kept; a later nickname row replaces an earlier one.
	 */
	private void processNickname(Cursor iCursor, Contact iContact) {
		iContact.mNickname = iCursor.getString(mIdxData01);
	}

	private void processWebsite(Cursor iCursor, Contact iContact) {
		BaseWebsite web = new BaseWebsite();
		web.mURL = iCursor.getString(mIdxData01);
		
    	int type = iCursor.getInt(mIdxData02);
    	// Codes 1 to 6 follow the website type constants; 7 and unknown codes both reach the
    	// default and become other.
    	switch (type) {
    	case 0:
    		web.mType = "custom";
    		web.mLabel = iCursor.getString(mIdxData03);
    		break;
    	case 1:
    		web.mType = "homepage";
    		break;
    	case 2:
    		web.mType = "blog";
    		break;
    	case 3:
    		web.mType = "profile";
    		break;
    	case 4:
    		web.mType = "home";
    		break;
    	case 5:
    		web.mType = "work";
    		break;
    	case 6:
    		web.mType = "ftp";
    		break;
    	default:
    		web.mType = "other";
    	}
    	iContact.mWebsites.add(web);
	}

	/**
	 * Each photo row adds another entry, so a raw contact with several photo rows carries several
	 * photos.
	 */
	private void processPhoto(Cursor iCursor, Contact iContact) {
		BasePhoto ph = new BasePhoto();
		ph.data = iCursor.getBlob(mIdxData15);
		iContact.mPhotos.add(ph);
	}

	private void processRelative(Cursor iCursor, Contact iContact) {
		BaseRelative rel = new BaseRelative();
		rel.mName = iCursor.getString(mIdxData01);
		int type = iCursor.getInt(mIdxData02);
    	// Codes 1 to 14 follow the relation type constants; 0 takes its label from data3 and
    	// anything else becomes other.
    	switch (type) {
    	case 0:
    		rel.mType = "custom";
    		rel.mLabel = iCursor.getString(mIdxData03);
    		break;
    	case 1:
    		rel.mType = "assistant";
    		break;
    	case 2:
    		rel.mType = "brother";
    		break;
    	case 3:
    		rel.mType = "child";
    		break;
    	case 4:
    		rel.mType = "domestic partner";
    		break;
    	case 5:
    		rel.mType = "father";
    		break;
    	case 6:
    		rel.mType = "friend";
    		break;
    	case 7:
    		rel.mType = "manager";
    		break;
    	case 8:
    		rel.mType = "mother";
    		break;
    	case 9:
    		rel.mType = "parent";
    		break;
    	case 10:
    		rel.mType = "partner";
    		break;
    	case 11:
    		rel.mType = "referred by";
    		break;
    	case 12:
    		rel.mType = "relative";
    		break;
    	case 13:
    		rel.mType = "sister";
    		break;
    	case 14:
    		rel.mType = "spouse";
    		break;
    	default:
    		rel.mType = "other";
    	}
    	iContact.mRelatives.add(rel);
	}
	
	private void processEvent(Cursor iCursor, Contact iContact) {
		// The date is kept as the raw string from data1, unparsed.
		String data = iCursor.getString(mIdxData01);
    	int type = iCursor.getInt(mIdxData02);
    	switch (type) {
    	case 1:  			//Anniversary
    		iContact.mAnniversary = data;
    		break;
    	case 3:				//Birthday
    		iContact.mBirthday = data;
    		break;
    	default:
    			//Event_type_Other and Event_type_Custom are ignored
    	}
	}

	/**
	 * Takes effect on the next loadNext or getUsedAccounts; null lifts the filter.
	 */
	public void setSelectedAccount(MigAccount iAccount) {
		mFilterAccount = iAccount;
	}

	/**
	 * Groups raw contacts by account using light loads. Because loadNext applies the filter, a
	 * selected account narrows this list. The contact cursor is left exhausted, so reset is needed
	 * before loading again.
	 */
	public MigAccounts getUsedAccounts() {
		MigAccounts accounts = new MigAccounts();
		reset();
		for(;;) {
			Contact c = loadNext(false);
			if (c == null) {
				break;
			}
			boolean found = false;
			// Linear search with matchesKeys; contacts in accounts A, A and B give two entries
			// with counts 2 and 1.
			for (int i=0; i<accounts.size(); ++i) {
				if (accounts.get(i).matchesKeys(c.mAccountName, c.mAccountType, c.mAccountDataSet)) {
					++accounts.get(i).contactCount;
					found = true;
					break;
				}
			}
			if (!found) {
				// The last argument is true only when the data set is null or empty and the type
				// is null or does not end with my_profile.
				accounts.addAccount(c.mAccountName, c.mAccountType, 1, c.mAccountDataSet, (c.mAccountDataSet==null || c.mAccountDataSet.length()<=0) && (c.mAccountType==null || !c.mAccountType.endsWith("my_profile")));
			}
		}
		AccountManager am = AccountManager.get(mContext);
		AuthenticatorDescription[] accountTypes = am.getAuthenticatorTypes();
		PackageManager pm = mContext.getPackageManager();
		SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
		for (MigAccount account: accounts) {
			// Labels are first guessed from the type suffix, then overridden by any labelled
			// authenticator of the same type, the last match winning.
			if (account.accountType == null) {
				account.label = account.accountName != null && account.accountName.length() >= 1 ? account.accountName : "No Account";
			} else if (account.accountType.endsWith(".phone") || account.accountType.equals("com.htc.android.pcsc")) {
				account.label = "Phone Memory";
			} else if (account.accountType.endsWith(".sim")) {
				account.label = "SIM";
			} else if (account.accountType.endsWith(".sim2")) {
				account.label = "SIM 2";
			} else {
				account.label = account.accountName;
			}
			for (AuthenticatorDescription at: accountTypes) {
				if (at.labelId != 0 && at.type.equals(account.accountType)) {
					account.label = pm.getText(at.packageName, at.labelId, null).toString();
				}
			}
			// An enabled account is disabled when the first contacts sync adapter of its type does
			// not support uploading; without such an adapter it stays enabled.
			if (account.enabled) {
				for (SyncAdapterType sync : syncs) {
					if (sync.accountType.equals(account.accountType) && sync.authority.equals(ContactsContract.AUTHORITY)) {
						account.enabled = sync.supportsUploading();
						break;
					}
				}
			}
		}
		return accounts;
	}
	
	/**
	 * Builds the accounts that contacts can be written to, in two passes: rows of the contacts
	 * Settings table, then system accounts with a syncable contacts adapter; when neither yields
	 * anything a single blank Phone Memory account is returned.
	 */
	public MigAccounts getWritableAccounts() {
		AccountManager am = AccountManager.get(mContext);
		AuthenticatorDescription[] accountTypes = am.getAuthenticatorTypes();
		PackageManager pm = mContext.getPackageManager();
		SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
		MigAccounts migAccounts = new MigAccounts();
		
		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(Settings.CONTENT_URI, new String[0], "", null, "");
		int accnamecol = cur.getColumnIndex(Settings.ACCOUNT_NAME);
		int acctypecol = cur.getColumnIndex(Settings.ACCOUNT_TYPE);
		int accdscol = cur.getColumnIndex(Settings.DATA_SET);
		
		TelephonyManager tm = null;
		
		if (cur.moveToFirst()) {
			do {
	        	String accname = cur.getString(accnamecol);
	        	String acctype = cur.getString(acctypecol);
	        	// Profile accounts and rows with a data set are not offered for writing.
	        	if (acctype.endsWith(".my_profile"))
	        		continue;
	        	
	        	// A missing data_set column counts as an empty data set.
	        	String accds = accdscol==-1?"":cur.getString(accdscol);
	        	if (accds!=null && accds.length()>0)
	        		continue;

	        	String label;

	        	if (acctype.endsWith(".phone") || acctype.equals("com.htc.android.pcsc")) {
	        		label = "Phone Memory";
	        	} else if (acctype.endsWith(".sim") || acctype.endsWith(".sim2")) {
	        		label = "SIM";
	        	} else {
	        		label = accname;
	        	}
	        	
	        	// The SIM account is only offered when a SIM card is ready
	        	if (acctype.endsWith(".sim")) {
	        		try {
		        		// The telephony service is fetched once per call and reused for later SIM
		        		// rows; any exception drops that SIM account.
		        		if (tm == null) {
		        			tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        		}
		        		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
		        			continue;
		        		}
	        		} catch (Exception e) {
	        			continue;
	        		}
	        	}
	    		// The last labelled authenticator matching the type supplies the label.
	    		for (AuthenticatorDescription at: accountTypes) {
					if (at.labelId != 0 && at.type.equals(acctype)) {
						label = pm.getText(at.packageName, at.labelId, null).toString() + (accds!=null && accds.length()>0?" - "+accds:"");
					}
				}

	    		// With no contacts sync adapter for the type, the account counts as writable.
	    		boolean supportsUploading = true;
		        for (SyncAdapterType sync : syncs) {
					if (sync.accountType.equals(acctype) && sync.authority.equals(ContactsContract.AUTHORITY)) {
						supportsUploading = sync.supportsUploading();
						break;
					}
				}
				if (!supportsUploading)
					continue;
				
				MigAccount migAccount = new MigAccount(null, accname, acctype);
				migAccount.label = label;
				
				migAccounts.addIfAbsent(migAccount);
	        } while (cur.moveToNext());
	    }
		cur.close();
		
		// Second pass over accounts known to AccountManager whose type has a contacts sync adapter
		// and which are syncable for contacts.
		Account[] accounts = am.getAccounts();
    	for (SyncAdapterType sync : syncs) {
    		String accname = null;
			for (Account account : accounts) {
				if (sync.accountType.equals(account.type) && sync.authority.equals(ContactsContract.AUTHORITY) && ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0) {
			        // Uploading support and user visibility must both hold; the non-short-circuit
			        // & evaluates both calls.
			        boolean supportsUploading = sync.supportsUploading() & sync.isUserVisible();
			        for (AuthenticatorDescription at : accountTypes) {
			        	if (at.labelId != 0 && at.type.equals(account.type)) {
			        		// Stays null when no authenticator of this type has a label, leaving
			        		// the account without a label.
			        		accname = pm.getText(at.packageName, at.labelId, null).toString();
			        		break;
			        	}
			        }
			        // Accounts already present under the key name:type, for example from the first
			        // pass, are not added again.
			        if (!supportsUploading || migAccounts.findByKey(account.name+":"+account.type)!=null)
			        	continue;
					
					MigAccount migAccount = new MigAccount(null, account.name, account.type);
					migAccount.label = accname;
					
					migAccounts.addIfAbsent(migAccount);
				}
			}
    	}
		
		// Fallback target with blank name and type, marked enabled, so the result is never empty.
		if (migAccounts.isEmpty()) {
			MigAccount emptyacc = new MigAccount(null, "", "");
			emptyacc.label = "Phone Memory";
			emptyacc.enabled = true;
			migAccounts.addIfAbsent(emptyacc);
		}

		return migAccounts;
	}

	/**
	 * Rewinds to the first raw contact; required before loading again after getUsedAccounts or a
	 * finished pass.
	 */
	public void reset() {
		mIsFinished = !mCursor.moveToFirst();
	}
}
