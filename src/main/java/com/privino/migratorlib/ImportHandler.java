/*
 * SAX handler that rebuilds contacts and SMS messages from a backup XML document and saves each
 * one when its element closes. startElement clears the text buffer and opens per-element state
 * such as the current contact, address, organization or message. characters collects text, and
 * endElement attaches it to whatever item is open, saving a contact at CONTACT end and a message
 * at SUBMIT or DELIVER end. Pictures are read from the ZIP archive given at construction, under
 * the folder named by USERPATH. After setAbort every callback returns at once, and a failed save
 * marks the result failed and stops parsing with a SAXException.
 */
package com.privino.migratorlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.privino.migrator.R;
import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;
import com.privino.restore.item.BaseSms;
import com.privino.restore.item.BaseWebsite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ImportHandler extends DefaultHandler {
	private ContactSaver mCs;
	private SmsSaver mSmsSaver;
	
	private Context mContext;

	/**
	 * Text gathered by characters since the last start or end tag; both reset it, so at an end tag
	 * it holds only the text directly before that tag.
	 */
	private String mCurrentValue;
	private Contact mCurrentContact;
	private BaseAddress mCurrentAddress;
	private BaseOrganization mCurrentOrg;
	/**
	 * Once set by setAbort, all three SAX callbacks return without work, so the rest of the
	 * document is read but nothing more is built or saved.
	 */
	private boolean mAborting;

	private MigResult mResult;
	private String mNumberType;
	private String mTextType;
	private String mTextLabel;
	private String mUserDataFolder;
	private ZipFile mZip;

	private SaveParams mSaveParams;
	/**
	 * True only inside a PHONEBOOK whose type is absent or "main" while phonebook saving is on;
	 * PHONEBOOK end clears it again.
	 */
	private Boolean mShouldStore;
	private MigTaskBase<?, ?> mTask;
	private MigAccount mCurrentAccount;
	private BaseSms mCurrentSms;
	/**
	 * Counts started SMS elements for the progress message; no code here resets it between
	 * folders.
	 */
	private int mCurrentSmsSeq;

	@SuppressLint("NewApi")
	public ImportHandler(Context context, MigResult result,
			MigTaskBase<?, ?> iTask, ZipFile iZip, SaveParams saveParams) {
		mContext = context;
		mResult = result;
		mZip = iZip;
		mSaveParams = saveParams;
		if (mSaveParams.savePb) {
			mCs = ContactSaverFactory.create(mContext.getContentResolver());
			// An explicit mAdd of false deletes the output account's existing contacts before
			// anything is imported; a null mAdd keeps them.
			if (saveParams.mAdd != null && !saveParams.mAdd) {
				mCs.delete(false, saveParams.mOutputAccountName, saveParams.mOutputAccountType);
			}
		}

		if (mSaveParams.saveSms) {			
			// A saver is only created below API 19; from 19 on mSmsSaver stays null and saveSms
			// does nothing.
			if (android.os.Build.VERSION.SDK_INT < 19) {
				mSmsSaver = new SmsSaver(mContext.getContentResolver());
			}
		}
		mTask = iTask;
	}

	/**
	 * Drops the handler's references to the task, archive, savers and open items; it does not call
	 * close on the ZipFile.
	 */
	public void close() {
		mTask = null;
		mZip = null;
		mCs = null;
		mSmsSaver = null;
		mCurrentContact = null;
		mCurrentSms = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (mAborting) {
			return;
		}

		this.mCurrentValue = "";

		if (localName.equals("PHONEBOOK")) {
			String type = attributes.getValue("type");
			mShouldStore = mSaveParams.savePb
					&& (type == null || type.equals("main"));
			// The progress maximum comes from the matching input account's items, then its count,
			// then the size attribute; for example, items 0 and count 25 give 25. An unparsable
			// size sets 0, and a missing one leaves the maximum unchanged.
			mCurrentAccount = mSaveParams.mInputAccounts.getAccount(attributes
					.getValue("account"));
			if (mCurrentAccount != null && mCurrentAccount.items > 0) {
				mTask.setProgressMax(mCurrentAccount.items);
			} else if (mCurrentAccount != null && mCurrentAccount.count > 0) {
				mTask.setProgressMax(mCurrentAccount.count);
			} else {
				String count = attributes.getValue("size");
				if (count != null) {
					try {
						mTask.setProgressMax(Integer.parseInt(count));
					} catch (Exception e) {
						mTask.setProgressMax(0);
					}
				}
			}
		} else if (localName.equals("CONTACT")) {
			// No contact is opened outside a storable phonebook, and the child handlers all check
			// mCurrentContact, so the children of such a contact are ignored too.
			if (mShouldStore) {
				mCurrentContact = new Contact();
				mCurrentContact.name = attributes.getValue("label");
				mCurrentContact.mFirstName = attributes.getValue("firstname");
				mCurrentContact.mLastName = attributes.getValue("lastname");
				mCurrentContact.mMiddleName = attributes
						.getValue("middlename");
				mCurrentContact.mNamePrefix = attributes
						.getValue("nameprefix");
				mCurrentContact.mNameSuffix = attributes
						.getValue("namesuffix");
				if (mCurrentAccount != null) {
					mCurrentContact.mAccountName = mCurrentAccount.name;
					mCurrentContact.mAccountType = mCurrentAccount.type;
				}
			}
		} else if (localName.equals("ADDRESS")) {
			if (mCurrentContact != null) {
				mCurrentAddress = new BaseAddress();
				mCurrentAddress.mType = attributes.getValue("type");
			}
		} else if (localName.equals("NUMBER")) {
			if (mCurrentContact != null) {
				mNumberType = attributes.getValue("type");
			}
		} else if (localName.equals("TEXT")) {
			if (mCurrentContact != null) {
				mTextType = attributes.getValue("type");
				mTextLabel = attributes.getValue("label");
			}
		} else if (localName.equals("ORG")) {
			if (mCurrentContact != null) {
				mCurrentOrg = new BaseOrganization();
				mCurrentOrg.type = attributes.getValue("type");
			}
		} else if (localName.equals("TIMESTAMP")) {
			if (mCurrentContact != null) {
				// time_xsdate is used as given; otherwise time_time_t seconds are multiplied by
				// 1000 and formatted in the default time zone, so 0 becomes 1970-01-01T00:00:00
				// under UTC.
				String type = attributes.getValue("type");
				String value = attributes.getValue("time_xsdate");
				if (value == null) {
					value = attributes.getValue("time_time_t");
					if (value != null) {
						Date date = new Date(1000l * Long.parseLong(value));
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss");
						value = df.format(date);
					}
				}
				if (type != null && value != null) {
					// Every type other than birthdate is stored as the anniversary.
					if (type.equals("birthdate")) {
						mCurrentContact.mBirthday = value;
					} else {
						mCurrentContact.mAnniversary = value;
					}
				}
			}
		} else if ("SMSFOLDER".equals(localName)) {
			String count = attributes.getValue("size");
			// Unlike the PHONEBOOK case, an unparsable size sets -1 here. The position restarts at
			// 0 for every folder.
			if (count != null) {
				try {
					mTask.setProgressMax(Integer.parseInt(count));
				} catch (Exception e) {
					mTask.setProgressMax(-1);
				}
			} 
			mTask.clearProgressPos();
		} else if (("SUBMIT".equals(localName) || "DELIVER".equals(localName)) && mSaveParams.saveSms) {
			mCurrentSms = new BaseSms();
			mCurrentSms.address = attributes.getValue("number");
			mCurrentSms.serviceCenter = attributes.getValue("servicecenter");
			mCurrentSms.updateFromMEState(attributes.getValue("state"));
			mCurrentSms.setDate(attributes.getValue("received_time_t"),
					attributes.getValue("sent_time_t"));
			mCurrentSmsSeq++;
		}
	}

	/*
	 * Called at the end of each XML element
	 *
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (mAborting) {
			return;
		}

		if (localName.equals("PHONEBOOK")) {
			mShouldStore = false;
		} else if (localName.equals("CONTACT")) {
			// A failed save logs the error, marks the result failed and rethrows as a
			// SAXException, which ends the parse before the contact is cleared.
			if (mCurrentContact != null) {
				try {
					saveContact();
				} catch (Exception e) {
					Log.w("ImportHandler", e); //$NON-NLS-1$
					mResult.setFailed(e.getMessage());
					throw new SAXException(e);
				}
			}
			mCurrentContact = null;
		} else if (localName.equals("NUMBER")) {
			if (mCurrentContact != null) {
				// The phone takes the type captured at NUMBER start and the text buffered since
				// then.
				BasePhone ph = new BasePhone();
				ph.type = mNumberType;
				ph.number = this.mCurrentValue;
				mCurrentContact.mPhones.add(ph);
			}
		} else if (localName.equals("ADDRESS")) {
			// Addresses and organizations are added to the contact only at their own end tag,
			// after their TEXT children have filled them in.
			if (mCurrentAddress != null) {
				mCurrentContact.mAddresses.add(mCurrentAddress);
			}
			mCurrentAddress = null;
		} else if (localName.equals("TEXT")) {
			processText();
		} else if (localName.equals("PICTURE")) {
			processPicture();
		} else if (localName.equals("ORG")) {
			if (mCurrentOrg != null) {
				mCurrentContact.mOrganizations.add(mCurrentOrg);
			}
			mCurrentOrg = null;
		}

		else if (localName.equals("USERPATH")) {
			mUserDataFolder = this.mCurrentValue;
			// A non-empty folder gets a trailing backslash, so "data" becomes "data\" and picture
			// names can be appended straight to it.
			if (mUserDataFolder.length() > 0 && !mUserDataFolder.endsWith("\\")
					&& !mUserDataFolder.endsWith("/"))
				mUserDataFolder += "\\";
		} else if (("SUBMIT".equals(localName) || "DELIVER".equals(localName))
				&& mCurrentSms != null) {
			// The body is the text buffered since the last tag, which is the element's own content
			// when it has no child elements.
			mCurrentSms.body = mCurrentValue;
			try {
				saveSms();
			} catch (Exception e) {
				Log.w("ImportHandler", e); // $NON-NLS-1$
				mResult.setFailed(e.getMessage());
				throw new SAXException(e);
			}
			mCurrentSms = null;
		}
		this.mCurrentValue = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mAborting) {
			return;
		}

		// SAX may split one text node across several calls, so each chunk is appended instead of
		// assigned.
		this.mCurrentValue += new String(ch, start, length);
	}

	/**
	 * Routes a TEXT value by nesting first and then by type. Inside an open address or
	 * organization it fills a field of that item; otherwise a known type such as "email" or one
	 * ending in "url" adds a new item to the contact. Empty values and unknown types are dropped.
	 */
	private final void processText() {
		if (this.mCurrentContact == null || this.mTextType == null
				|| this.mTextType.length() == 0 || this.mCurrentValue == null
				|| this.mCurrentValue.length() == 0) {
			return;
		}
		if (mCurrentAddress != null) {
			proceessTextAddress();
		} else if (mCurrentOrg != null) {
			processTextOrg();
		} else if (this.mTextType.equals("jobtitle")) {
			BaseOrganization org = new BaseOrganization();
			org.title = mCurrentValue;
			mCurrentContact.mOrganizations.add(org);
		} else if (this.mTextType.equals("occupation")) {
			BaseOrganization org = new BaseOrganization();
			org.title = mCurrentValue;
			mCurrentContact.mOrganizations.add(org);
		} else if (this.mTextType.equals("company")) {
			BaseOrganization org = new BaseOrganization();
			org.company = mCurrentValue;
			mCurrentContact.mOrganizations.add(org);
		} else if (this.mTextType.equals("email")) {
			BaseContactMethod cm = new BaseContactMethod();
			cm.kind = "email";
			cm.data = this.mCurrentValue;
			mCurrentContact.mContactMethods.add(cm);
		} else if (this.mTextType.equals("homeemail")) {
			BaseContactMethod cm = new BaseContactMethod();
			cm.kind = "email";
			cm.type = "home";
			cm.data = this.mCurrentValue;
			mCurrentContact.mContactMethods.add(cm);
		} else if (this.mTextType.equals("workemail")) {
			BaseContactMethod cm = new BaseContactMethod();
			cm.kind = "email";
			cm.type = "work";
			cm.data = this.mCurrentValue;
			mCurrentContact.mContactMethods.add(cm);
		} else if (this.mTextType.equals("preferredemail")) {
			BaseContactMethod cm = new BaseContactMethod();
			cm.kind = "email";
			cm.primary = true;
			cm.data = this.mCurrentValue;
			mCurrentContact.mContactMethods.add(cm);
		} else if (this.mTextType.equals("note")) {
			mCurrentContact.notes = this.mCurrentValue;
		} else if (this.mTextType.equals("postal")) {
			BaseContactMethod cm = new BaseContactMethod();
			cm.kind = "address";
			cm.data = this.mCurrentValue;
			mCurrentContact.mContactMethods.add(cm);
		} else if (this.mTextType.endsWith("url")) {
			BaseWebsite web = new BaseWebsite();
			// The "url" suffix is cut off to give the website type, so "homeurl" gives "home".
			web.mType = this.mTextType.substring(0, this.mTextType.length()
					- 3);
			web.mLabel = this.mTextLabel;
			web.mURL = this.mCurrentValue;
			mCurrentContact.mWebsites.add(web);
		}
	}

	private void processTextOrg() {
		if (this.mTextType.equals("company")) {
			mCurrentOrg.company = this.mCurrentValue;
		} else if (this.mTextType.equals("title")
				|| this.mTextType.equals("jobtitle")) {
			mCurrentOrg.title = this.mCurrentValue;
		} else if (this.mTextType.equals("person")) {
			mCurrentOrg.person = this.mCurrentValue;
		} else if (this.mTextType.equals("department")) {
			mCurrentOrg.mDepartment = this.mCurrentValue;
		} else if (this.mTextType.equals("officelocation")) {
			mCurrentOrg.mOfficeLocation = this.mCurrentValue;
		}
	}

	private void proceessTextAddress() {
		if (mTextType.equals("city")) {
			mCurrentAddress.mCity = this.mCurrentValue;
		} else if (mTextType.equals("state")) {
			mCurrentAddress.mState = this.mCurrentValue;
		} else if (mTextType.equals("zip")) {
			mCurrentAddress.mZip = this.mCurrentValue;
		} else if (mTextType.equals("country")) {
			mCurrentAddress.mCountry = this.mCurrentValue;
		} else if (mTextType.equals("street")) {
			mCurrentAddress.mStreet = this.mCurrentValue;
		} else if (mTextType.equals("pobox")) {
			mCurrentAddress.mPOBox = this.mCurrentValue;
		} else if (mTextType.equals("addressextension")) {
			mCurrentAddress.mAddressExtension = this.mCurrentValue;
		}
	}

	/**
	 * Loads the picture named by the element text from the ZIP as one photo. A missing entry or
	 * any read error skips the photo without reporting it.
	 */
	private final void processPicture() {

		if (this.mCurrentContact == null || this.mCurrentValue == null
				|| this.mCurrentValue.length() == 0)
			return;

		// find the entry:

		String FileName = ((mUserDataFolder == null ? "" : mUserDataFolder)
				+ this.mCurrentValue).replace("/", "\\");

		// The path is first tried with backslashes and then with forward slashes; folder "data\"
		// and value "img/1.jpg" give "data\img\1.jpg", then "data/img/1.jpg".
		ZipEntry Entry = mZip.getEntry(FileName);

		if (Entry == null) {
			Entry = mZip.getEntry(FileName.replace("\\", "/"));

			if (Entry == null) {
				return;
			}
		}

		// read picture data:

		InputStream is;

		try {
			is = mZip.getInputStream(Entry);

			if (is == null) {
				return;
			}
		} catch (Exception e) {

			return;
		}

		BasePhoto ph = new BasePhoto();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] Buffer = new byte[0x200];

			while (true) {
				int BytesRead = is.read(Buffer);

				if (BytesRead <= 0)
					break;

				baos.write(Buffer, 0, BytesRead);
			}

			ph.data = baos.toByteArray();
		} catch (Exception e) {

			return;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		
		mCurrentContact.mPhotos.add(ph);
	}

	/**
	 * Only contacts accepted by shouldSave advance progress and are written.
	 */
	private final void saveContact() throws Exception {

		Log.d("Save", "saving contact:" + mCurrentContact.getLabel());
		if (mSaveParams.shouldSave(mCurrentContact)) {
			mTask.addProgress(1);
			// With a maximum of -1 the message format receives only the position; otherwise it
			// receives both the position and the maximum.
			if (mTask.getProgressMax() == -1) {
				mTask.setProgressMessage(String.format(
					mContext.getString(R.string.fmt_saving_contact3), mTask.getProgressPos()));
			}
			else {
				mTask.setProgressMessage(String.format(
						mContext.getString(R.string.fmt_saving_contact2), mTask.getProgressPos(), mTask.getProgressMax()));
			}
			// This replaces the input account set at CONTACT start, so every saved contact goes to
			// the output account.
			mCurrentContact.mAccountName = mSaveParams.mOutputAccountName;
			mCurrentContact.mAccountType = mSaveParams.mOutputAccountType;
			
			mCs.save(mCurrentContact);
		}
	}

	private void saveSms() throws Exception {
		// With no saver, the message is neither saved nor counted in progress.
		if (mSmsSaver != null) {
			mTask.addProgress(1);
			mTask.setProgressMessage(String.format(
					mContext.getString(R.string.fmt_saving_sms),
					mCurrentSmsSeq, ""));
			mSmsSaver.save(mCurrentSms);
		}
	}

	public void setAbort() {
		mAborting = true;
	}
}
