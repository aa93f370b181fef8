/*
 * Walks an XML backup with a pull parser and turns its elements into contacts, SMS entries and MMS
 * messages, written through ContactsWriter, SmsWriter and a MessageImporter archive. parse hands
 * each start tag to startElement, gathers text into textBuffer and hands each end tag to
 * endElement; start tags open the current contact, address, organization, message or attachment
 * and read attributes, while end tags consume the gathered text and save the finished record.
 * ImportConfig decides which writers exist and which contacts pass. Pictures and MMS files are
 * read from the zip archive or, failing that, from the cloud store, and cancel makes later
 * elements be ignored.
 */
package com.privino.migratorlib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.privino.cloud.CloudProvider;
import com.privino.cloud.Result;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.SmsEntry;
import com.privino.restore.model.WebsiteEntry;
import com.privino.smsarchive.database.MessageImporter;
import com.privino.smsarchive.model.MessageAttachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlImportHandler {
    /**
     * Options for one import; the handler's constructor reads importContacts, importMessages,
     * importSms, importMobileDit and keepExisting once, so changing them afterwards does not
     * create or remove writers.
     */
    public static class ImportConfig {
        public void setStartIndex(int i) {
            startIndex = i;
        }

        /**
         * A null account clears both name and type, so saved contacts get no account.
         */
        public void setAccount(MigAccount account) {
            if (account == null) {
                accountName = null;
                accountType = null;
            } else {
                accountName = account.accountName;
                accountType = account.accountType;
            }
        }

        public CloudProvider cloudStore;
        public int startIndex;
        public int endIndex;
        public String accountName;
        public String accountType;
        public MigAccounts accounts;
        public MigAccounts accountFilter;

        public String pathPrefix;
        public long timestamp;

        public boolean importContacts;
        public boolean importMessages;
        public boolean importSms;
        public boolean importMobileDit;
        public Boolean keepExisting;
        public String rootPath;

        /**
         * A null contact asks only whether contacts are being imported at all. With no account
         * filter every contact matches, and with a filter at least one entry must match the
         * contact's name, type and data set.
         */
        public boolean matches(MigContact contact) {
            if (contact == null)
                return importContacts;
            if (accountFilter != null) {
                for (MigAccount account : accountFilter)
                    if (account.matchesKeys(contact.accountName, contact.accountType, contact.dataSet))
                        return true;
                return false;
            }
            return true;
        }
    }

	private ContactsWriter contactWriter;
	private SmsWriter smsWriter;
    private MessageImporter mobileWriter;
	/**
	 * Set by cancel, possibly from another thread while parse runs, and checked on every element.
	 */
	private volatile boolean stopped;

	/**
	 * Text gathered since the last tag; startElement and endElement reset it to empty, and end
	 * handlers read it as the element's content.
	 */
	private String textBuffer;

	/**
	 * Set at the PHONEBOOK start tag; CONTACT tags create a contact only while it is true.
	 */
	private Boolean inPhonebook;
	private MigContact contact;
	private AddressEntry address;
	private OrganizationEntry organization;
	private String numberType;
	private String fieldType;
	private String fieldLabel;

    private int smsCount;

	private SmsEntry smsEntry;
    /**
     * Prefix for picture and MMS file names, set by USERPATH and ending in a separator whenever it
     * is non-empty.
     */
    private String userPath = "";
	
	private Result result;
	
	private Context context;
	private ZipFile zipFile;
	private ImportConfig config;
	private MobilEditExporter.ExportListener listener;
	private String rootPath;
	private MigAccount account;
	private String deviceModel;
    private String deviceManufacturer;

    /**
     * -1 means the expected total is unknown; the value is passed to the listener with each
     * progress count.
     */
    int expectedSmsSize, expectedContactCount;
    /**
     * Counts contacts that passed the filter, raised only when a listener is present.
     */
    int savedCount;

    /**
     * Message being built; both SUBMIT/DELIVER and MMS start tags create one.
     */
    private ThreadIdResolver.MmsMessage mmsMessage;
    private MessageAttachment.MmsFile mmsFile;
    /**
     * Type attribute of the last MMSFOLDER start tag, used to decide whether each following MMS is
     * outgoing.
     */
    private String lastMmsFolderType;

    @SuppressLint("NewApi")
	public XmlImportHandler(Context context, Result result, MobilEditExporter.ExportListener listener, ImportConfig config, String rootPath, ZipFile zipFile) {
		this.context = context;
		this.result = result;
		this.config = config;
		this.rootPath = rootPath;
		this.zipFile = zipFile;
		this.listener = listener;
        // Both totals stay unknown until a PHONEBOOK or SMSFOLDER tag supplies one.
        expectedSmsSize = expectedContactCount = -1;
        ContentResolver cr = this.context.getContentResolver();

		if (this.config.importContacts) {
            contactWriter = ContactsWriter.create(cr);
            // Existing contacts for the target account are deleted only when keepExisting is
            // explicitly false; null leaves them in place.
            if (this.config.keepExisting != null && !this.config.keepExisting)
                contactWriter.deleteAll(false, this.config.accountName, config.accountType);
		}
    	if (this.config.importMessages) {
    		// The SMS writer exists only when importMessages and importSms are both set; saveSms
    		// and saveMms check it for null.
    		if (this.config.importSms)
            	smsWriter = new SmsWriter(cr);
            // The archive writer exists only when importMessages and importMobileDit are both set.
            if (this.config.importMobileDit)
                mobileWriter = new com.privino.smsarchive.database.MessageImporter( context, cr);
    	}
    	smsCount = 0;
        savedCount = 0;
	}
	
	/**
	 * Stores a TEXT element's content in the open contact by its type attribute. Inside an open
	 * ADDRESS or ORG the text goes to that entry; otherwise jobtitle, occupation and company each
	 * become a separate organization entry, the email types become email methods, postal becomes
	 * an address-kind method, and any type ending in "url" becomes a website. Empty text, a
	 * missing type or no open contact saves nothing, and unknown types are dropped.
	 */
	private void saveTextField() {
		if (contact == null || fieldType == null || fieldType.length() == 0 || textBuffer == null || textBuffer.length() == 0)
			return;

		if (address != null)
			saveAddressField();
		else if (organization != null)
			saveOrgField();
		else if (fieldType.equals("jobtitle")) {
			OrganizationEntry org = new OrganizationEntry();
			org.title = textBuffer;
			contact.organizations.add(org);
		} else if (fieldType.equals("occupation")) {
			OrganizationEntry org = new OrganizationEntry();
			org.title = textBuffer;
			contact.organizations.add(org);
		} else if (fieldType.equals("company")) {
			OrganizationEntry org = new OrganizationEntry();
			org.company = textBuffer;
			contact.organizations.add(org);
		} else if (fieldType.equals("email")) {
			EmailEntry email = new EmailEntry();
			email.kind = "email";
			email.address = textBuffer;
			contact.contactMethods.add(email);
		} else if (fieldType.equals("homeemail")) {
			EmailEntry email = new EmailEntry();
			email.kind = "email";
			email.type = "home";
			email.address = textBuffer;
			contact.contactMethods.add(email);
		} else if (fieldType.equals("workemail")) {
			EmailEntry email = new EmailEntry();
			email.kind = "email";
			email.type = "work";
			email.address = textBuffer;
			contact.contactMethods.add(email);
		} else if (fieldType.equals("preferredemail")) {
			EmailEntry email = new EmailEntry();
			email.kind = "email";
			email.preferred = true;
			email.address = textBuffer;
			contact.contactMethods.add(email);
		} else if (fieldType.equals("note")) {
            contact.note = textBuffer;
        } else if (fieldType.equals("nickname")) {
            contact.nickname = textBuffer;
        } else if (fieldType.equals("postal")) {
			EmailEntry email = new EmailEntry();
			email.kind = "address";
			email.address = textBuffer;
			contact.contactMethods.add(email);
		} else if (fieldType.endsWith("url")) {
			WebsiteEntry url = new WebsiteEntry();
			// Strips the trailing "url", so "homeurl" gives website type "home" and a plain "url"
			// gives "".
			url.type = fieldType.substring(0, fieldType.length() - 3);
            url.label = fieldLabel;
			url.url = textBuffer;
			contact.websites.add(url);
		}
	}
    /**
     * "person" is stored as the job description; types not listed here are ignored.
     */
    private void saveOrgField() {
		if (fieldType.equals("company"))
			organization.company = textBuffer;
		else if (fieldType.equals("title") || fieldType.equals("jobtitle"))
			organization.title = textBuffer;
		else if (fieldType.equals("person"))
			organization.jobDescription = textBuffer;
		else if (fieldType.equals("department"))
			organization.department = textBuffer;
		else if (fieldType.equals("officelocation"))
			organization.officeLocation = textBuffer;
	}
	/**
	 * "addressextension" is stored as the neighborhood; types not listed here are ignored.
	 */
	private void saveAddressField() {
		if (fieldType.equals("city"))
			address.city = textBuffer;
		else if (fieldType.equals("state"))
			address.state = textBuffer;
		else if (fieldType.equals("zip"))
			address.zip = textBuffer;
		else if (fieldType.equals("country"))
			address.country = textBuffer;
		else if (fieldType.equals("street"))
			address.street = textBuffer;
		else if (fieldType.equals("pobox"))
			address.poBox = textBuffer;
		else if (fieldType.equals("addressextension"))
			address.neighborhood = textBuffer;
	}
	
	/**
	 * A picture whose file cannot be found or read adds no photo.
	 */
	private void savePicture() {
		if (contact == null || textBuffer == null || textBuffer.length() == 0)
			return;
		PhotoEntry photo = new PhotoEntry();
		photo.data = readPictureBytes(textBuffer);
        if (photo.data != null)
		    contact.photos.add(photo);
	}
	
	/**
	 * Contacts that fail the account filter are only logged. Passing ones get the configured
	 * account, replacing the one taken from the PHONEBOOK tag, before being written; for example
	 * with 3 expected, the second saved contact reports (2, 3) to the listener.
	 */
	private void saveContact() {
		if (config.matches(contact)) {
			Log.i("Save", "saving contact:" + contact.getDisplayName());
            if (listener != null){
                savedCount++;
                listener.onPhonebookProgress(savedCount, expectedContactCount);
            }
            contact.accountName = config.accountName;
            contact.accountType = config.accountType;
            contactWriter.writeContact(contact);
        } else
			Log.i("Save", "skiping contact:" + contact.getDisplayName());
	}
	/**
	 * The listener gets the count raised at the message's start tag once more, then the entry is
	 * written.
	 */
	private void saveSms() {
		if (smsWriter != null) {
            if (listener != null)
                listener.onSmsProgress(smsCount, expectedSmsSize);
			smsWriter.writeMessage(smsEntry);
		}
	}
    /**
     * MMS messages go to the content resolver only when the SMS writer exists, that is when SMS
     * import is on.
     */
    private void saveMms() {
        if (smsWriter != null) {
            if (listener != null)
                listener.onSmsProgress(smsCount, expectedSmsSize);
            mmsMessage.writeTo(context.getContentResolver());
        }
    }

	/**
	 * Number of SUBMIT/DELIVER messages started while SMS or archive import was on; MMS elements
	 * are not counted.
	 */
	public int getCount() {
		return smsCount;	
	}
	
	/**
	 * Runs the handler over the whole stream; XML and I/O errors reach the caller, while errors in
	 * saving a single contact, SMS or MMS are caught and their message stored in result.
	 */
	public void parse(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the XML declaration.
        parser.setInput(is, null);
        int event = parser.getEventType();
        AttributeReader reader = new AttributeReader(parser);
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_DOCUMENT) {
                System.out.println("Start document");
            } else if (event == XmlPullParser.START_TAG) {
                startElement(parser.getName(), reader);
            } else if (event == XmlPullParser.END_TAG) {
                endElement(parser.getName());
            } else if (event == XmlPullParser.TEXT) {
                // Text events are appended, so text split across several events reaches the end
                // handler whole.
                textBuffer += parser.getText();
            } else
                Log.i("tag", "???" + event);
            event = parser.next();
        }
    }
	
	/**
	 * Completes whatever the closing tag ends, using the text gathered for it, then clears
	 * textBuffer.
	 */
	public void endElement(String name)  {
		// After cancel() further elements are ignored except that the archive writer is still
		// closed, so a contact or message that is still open is never saved.
		if (stopped) {
			if ("MOBILEDIT".equals(name) && mobileWriter != null)
				mobileWriter.close();
			return;
		}
		if (name.equals("PHONEBOOK"))
    		inPhonebook = false;
    	else if (name.equals("PRODUCT"))
    		deviceModel = textBuffer;
        else if (name.equals("MODEL"))
            deviceModel = textBuffer;
        else if (name.equals("MANUFACTURER"))
            deviceManufacturer = textBuffer;
    	else if (name.equals("CONTACT")) {
	    	if (contact != null) {
                try {
                    // A failed save is logged and its message stored in result, and parsing goes
                    // on with the next contact.
                    saveContact();
                }
                catch (Exception ex) {
                    Log.e("ImportHandler", "error in saveContact", ex);
                    result.setMessage(ex.getMessage());
                }
            }
	    	contact = null;
    	}
    	else if (name.equals("NUMBER")) {
	    	if (contact != null) {
	    		PhoneEntry ph = new PhoneEntry();
	    		ph.type = numberType;
	    		ph.number = textBuffer;
	    		contact.phones.add(ph);
	    	}
    	}
    	else if (name.equals("ADDRESS")) {
	    	// An address is only opened inside a contact, so contact is non-null whenever address
	    	// is.
	    	if (address != null)
	    		contact.addresses.add(address);
	    	address = null;
    	}
    	else if (name.equals("TEXT")) {
    		saveTextField();
    	}
    	else if (name.equals("PICTURE")) {
            savePicture();
    	}
    	else if (name.equals("ORG")) {
	    	if (organization != null)
	    		contact.organizations.add(organization);	
	    	organization = null;
    	}
    	else if (name.equals("USERPATH")) {
            // For example "photos" becomes "photos\" so a file "a.jpg" resolves to "photos\a.jpg".
            userPath = textBuffer;
            if (userPath.length() > 0 && !userPath.endsWith("\\") && !userPath.endsWith("/"))
                userPath += "\\";
        }
        else if ("SUBMIT".equals(name) || "DELIVER".equals(name)) {
            if (smsEntry != null) {
                smsEntry.body = textBuffer;
                // With archive import on, the SMS body also becomes the subject of the paired
                // message record, which is archived.
                if (config.importMobileDit) {
                    mmsMessage.subject = textBuffer;
                    mobileWriter.archive(mmsMessage);
                }
                if (config.importSms) {
                    try {
                        saveSms();
                    } catch (Exception ex) {
                        Log.e("ImportHandler", "error in saveSms", ex);
                        result.setMessage(ex.getMessage());
                    }
                }
                // Cleared so text of later elements cannot reach this entry.
                smsEntry = null;
            }
        }
        else if ("SMSS".equals(name) || "MMSFOLDER".equals(name)){

        }
        else if ("MMS".equals(name)) {
            // The message is archived before its attachments, each of which is saved under the
            // message's thread id.
            if (config.importMobileDit) {
                mobileWriter.archive(mmsMessage);
                for(MessageAttachment attach:mmsMessage.attachments)
                    attach.save(mobileWriter, mmsMessage.threadId);
            }
            if (config.importSms)
                try {
                    saveMms();
                } catch (Exception ex) {
                    Log.e("ImportHandler", "error in saveMms", ex);
                    result.setMessage(ex.getMessage());
                }
            mmsMessage = null;
        }
        else if ("MMSTEXT".equals(name)) {
            if (mmsMessage != null) {
                // The first MMSTEXT fills an empty subject; later ones become text attachments.
                if (mmsMessage.subject == null || mmsMessage.subject.isEmpty())
                    mmsMessage.subject = textBuffer;
                else
                    mmsMessage.attachments.add(new MessageAttachment.MmsTextPart(textBuffer));
            }
        }
        else if ("MMSFILE".equals(name)) {
            if (mmsFile != null && mmsMessage != null) {
                // The stream is null when the file is found neither in the archive nor in the
                // cloud store.
                mmsFile.setStream(openPictureStream(textBuffer));
                mmsMessage.attachments.add(mmsFile);
                mmsFile = null;
            }
        }
        else if ("MMSS".equals(name) || "MESSAGEFOLDER".equals(name)){

        }
        else if ("MESSAGE".equals(name)) {

        }
        else if ("MOBILEDIT".equals(name)) {
            if (config.importMobileDit)
                mobileWriter.close();
        }
    	// Every end tag handled here, known or not, clears the text so the next element starts
    	// empty.
    	textBuffer = "";
    }
	/**
	 * Opens the record a tag begins and reads its attributes; the text is emptied first so only
	 * this element's own text is gathered.
	 */
	void startElement(String name, AttributeSource attrs) {
		if (stopped)
			return;
		textBuffer = "";
    	if (name.equals("PHONEBOOK")) {
    		String type = attrs.getAttribute("type");
    		// Only an untyped or "main" phonebook is imported, and only while contact import is
    		// on.
    		inPhonebook = config.importContacts && (type == null || type.equals("main"));
    		account = config.accounts.findByKey(attrs.getAttribute("account"));
            // A contact count stored on the matching account wins over the size attribute; a size
            // that is not a number gives -1, and no size leaves the earlier value.
            if(account != null && account.getContactCount() > 0) {
                expectedContactCount = account.getContactCount();
            } else {
                String count = attrs.getAttribute("size");
                if (count != null)
                    try{expectedContactCount = Integer.parseInt(count);}catch(Exception ex){expectedContactCount = -1;}
            }

    	}
    	else if (name.equals("CONTACT")) {
        	if (inPhonebook) {
                contact = new MigContact();
                contact.label = attrs.getAttribute("label");
                contact.firstName = attrs.getAttribute("firstname");
                contact.lastName = attrs.getAttribute("lastname");
                contact.middleName = attrs.getAttribute("middlename");
                contact.prefix = attrs.getAttribute("nameprefix");
                contact.suffix = attrs.getAttribute("namesuffix");
                if(account != null) {
                    contact.accountName = account.accountName;
                    contact.accountType = account.accountType;
                }
            }
        }
    	else if (name.equals("ADDRESS")) {
	    	if (contact != null) {
	    		address = new AddressEntry();
	    		address.type = attrs.getAttribute("type");
	    	}	
    	}
    	else if (name.equals("NUMBER")) {
	    	if (contact != null)
	    		numberType = attrs.getAttribute("type");
    	}
    	else if (name.equals("TEXT")) {
	    	if (contact != null) {
	    		fieldType = attrs.getAttribute("type");
                fieldLabel = attrs.getAttribute("label");
	    	}	
    	}
    	else if (name.equals("ORG")) {
	    	if (contact != null) {
	    		organization = new OrganizationEntry();
	    		organization.type = attrs.getAttribute("type");
	    	}	
    	}
    	else if (name.equals("TIMESTAMP")) {
    		if (contact != null) {
	            String timeType = attrs.getAttribute("type");
	            String timeValue = attrs.getAttribute("time_xsdate");
	            if (timeValue == null) {
	            	timeValue = attrs.getAttribute("time_time_t");
                    if (timeValue != null)
                        timeValue = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(Long.parseLong(timeValue) * 1000));
                }
	            // Any type other than "birthdate" is stored as the anniversary.
	            if (timeType != null && timeValue != null) {
	            	if (timeType.equals("birthdate"))
	            		contact.birthday = timeValue;
	            	else 
	            		contact.anniversary = timeValue;
	            }
    		}
    	}
        else if ("SMSS".equals(name) || "MMSS".equals(name)) {
            if (config.importMobileDit) {
                // The archive folder is named by rootPath, or by the device model read so far when
                // rootPath is null.
                String folderName = config.rootPath;
                if (folderName == null)
                    folderName = deviceModel;
                mobileWriter.saveBackup(folderName, config.timestamp);
            }
        }
        else if ("SMSFOLDER".equals(name)) {
            String count = attrs.getAttribute("size");
            if (count != null)
                try{expectedSmsSize = Integer.parseInt(count);}catch(Exception ex){expectedSmsSize = -1;}
        }
        else if ("SUBMIT".equals(name) || "DELIVER".equals(name)) {
            // Each SUBMIT/DELIVER creates both an SmsEntry and a matching message record, so it
            // can be written as SMS and archived; SUBMIT marks it outgoing.
            if (config.importSms || config.importMobileDit) {
                mmsMessage = new ThreadIdResolver.MmsMessage();
                mmsMessage.outgoing = "SUBMIT".equals(name);
                smsEntry = new SmsEntry();
                smsEntry.address = attrs.getAttribute("number");
                smsEntry.serviceCenter = attrs.getAttribute("servicecenter");
                smsEntry.setState(attrs.getAttribute("state"));
                smsEntry.setTimes(attrs.getAttribute("received_time_t"), attrs.getAttribute("sent_time_t"));

                mmsMessage.date = smsEntry.date;
                if (smsEntry.address != null)
                    mmsMessage.address = smsEntry.address;
                // Counted when the message starts, so the listener sees the new count before the
                // body is read.
                smsCount++;
                if (listener != null)
                    listener.onSmsProgress(smsCount, expectedSmsSize);
            }
        }
        else if ("MMSFOLDER".equals(name)){
            lastMmsFolderType = attrs.getAttribute("type");
        }
        else if ("MMS".equals(name)) {
            if (config.importSms || config.importMobileDit) {
                mmsMessage = new ThreadIdResolver.MmsMessage();
                // Anything not under a "received" folder, including no folder at all, is treated
                // as outgoing.
                mmsMessage.outgoing = !"received".equals(lastMmsFolderType);
                if (mmsMessage.outgoing) {
                    mmsMessage.address = attrs.getAttribute("to");
                    // Seconds are turned into milliseconds; when sent_time_t is missing or not a
                    // number, "sent" is tried, and if that fails too the date stays unset.
                    try {mmsMessage.date = new Date(Long.parseLong(attrs.getAttribute("sent_time_t")) * 1000);
                    }catch(Exception ex) {
                    try {mmsMessage.date = new Date(Long.parseLong(attrs.getAttribute("sent")) * 1000);
                    }catch(Exception ex2){}}
                } else {
                    mmsMessage.address          = attrs.getAttribute("from");
                    // Same fallback as for sent messages: received_time_t first, then "received",
                    // otherwise no date.
                    try {mmsMessage.date        = new Date(Long.parseLong(attrs.getAttribute("received_time_t")) * 1000);
                    } catch(Exception ex) {
                        try {mmsMessage.date    = new Date(Long.parseLong(attrs.getAttribute("received")) * 1000);
                        } catch(Exception ex2) {}}

                }

                mmsMessage.subject = attrs.getAttribute("subject");
                // Falls back to the body attribute when there is no subject.
                if (mmsMessage.subject == null || mmsMessage.subject.isEmpty())
                    mmsMessage.subject = attrs.getAttribute("body");

            }
        }
        else if ("MMSTEXT".equals(name)) {

        }
        else if ("MMSFILE".equals(name)) {
            // Created whatever the import settings; the MMSFILE end tag attaches it only when a
            // message is open.
            mmsFile = new MessageAttachment.MmsFile(attrs.getAttribute(null, "mime"), attrs.getAttribute(null, "name"), null);
        }
        else if ("MESSAGEFOLDER".equals(name)){

        }
        else if ("MESSAGE".equals(name)) {

        }
        if (smsEntry != null) {
        		
        }
	}
	
	/**
	 * Drops the config, writers, listener and open records; startElement and the save paths use
	 * config, so this must come after parsing ends.
	 */
	public void release()  {
    	listener = null;
    	config = null;
    	contactWriter = null;
    	smsWriter = null;
        contact = null;
        smsEntry = null;
	}
	/**
	 * The name is taken from textBuffer rather than fname, so this must run before the PICTURE
	 * text is cleared.
	 */
	byte[] readPictureBytes(String fname) {
		InputStream stream = openPictureStream(textBuffer);
    	if (stream == null)
    		return null;
        try {
            // Any read error yields null, so savePicture adds no photo.
            return MigUtils.readAllBytes(stream);
        }
        catch (IOException ex) { return null;}
    }

    // looks the file up in the zip archive first, then falls back to the cloud store
    InputStream openPictureStream(String fname) {
        InputStream stream = null;
        String nm;
		if (zipFile != null) {
            // Zip entry names are tried with backslashes first, then with forward slashes, for
            // example "photos\a.jpg" then "photos/a.jpg".
            nm = (userPath + textBuffer).replace("/", "\\");
            ZipEntry en = zipFile.getEntry(nm);
            if (en == null)
                en = zipFile.getEntry(nm.replace("\\", "/"));
            if (en != null)
                try { stream = zipFile.getInputStream(en);} catch(Exception ex) {}
		}
    	// The cloud store is used only when the zip gave no stream and the relative path has no
    	// ".." segment, so lookups stay under rootPath.
    	if (stream == null && !leavesBase((userPath + textBuffer).replace("\\", "/"))) {
            nm = (rootPath + userPath + textBuffer).replace("\\", "/");
            File file = config.cloudStore.readFile(nm);
            if (file != null)
                try {
                    stream = new FileInputStream(file);
                } catch (Exception ex) { }
        }
        return stream;
	}

    /**
     * True when any "/"-separated segment is exactly "..", as in "a/../b" but not "a..b/c".
     */
    private static boolean leavesBase(String relativePath) {
        for (String part : relativePath.split("/"))
            if (part.equals(".."))
                return true;
        return false;
    }

    /**
     * Only sets the flag; the parse loop still reads to the end of the document, with start and
     * end tags ignored except that the archive writer is closed at MOBILEDIT.
     */
    public void cancel() {
    	this.stopped = true;
    }
    /**
     * Reads attributes of the parser's current event, so values are only meaningful while the
     * parser is on a start tag, as inside startElement.
     */
    class AttributeReader implements AttributeSource {
        XmlPullParser parser;
        AttributeReader(XmlPullParser parser) {
            this.parser = parser;
        }

        @Override
        public String getAttribute(String localName) {
            return parser.getAttributeValue(null, localName);
        }
        @Override
        public String getAttribute(String uri, String localName) {
            return parser.getAttributeValue(uri, localName);
        }

    }
    /**
     * Attribute lookup used by startElement; the one-argument form looks the name up with no
     * namespace.
     */
    public interface AttributeSource {
        String getAttribute(String localName);
        String getAttribute(String uri, String localName);

    }


}
