/*
 * Parses the server's XML reply with SAX into an account status, a slot limit and a list of
 * ServerFile entries with their nested accounts. Position is tracked as a slash-joined path of
 * element names, grown in startElement and trimmed in endElement, and whole paths decide what each
 * element means: objects are built on open tags, fed text in between and attached on close tags.
 */
package com.privino.migratorlib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Odpovìï serveru v XML formátu
 *
 */
public class ServerXMLResponse extends DefaultHandler
	{
	/**
	 * Stav neznámý nebo nedefinovaný/nedefinovatelný
	 */
	public static final int STATUS_UNKNOWN = 0;
	/**
	 * Úèet neexistuje
	 */
	public static final int STATUS_ACCOUNT_NOT_FOUND = 1;
	/**
	 * Úèet není aktivován
	 */
	public static final int STATUS_ACCOUNT_NOT_ACTIVATED = 2;
	/**
	 * Úèet je pøipraven k použití
	 */
	public static final int STATUS_ACCOUNT_READY = 3;
	/**
	 * Spatné pøihlašovací údaje
	 */
	public static final int STATUS_BAD_LOGIN = 4;
	/**
	 * Pøekroèení povoleného poètu šablon na úètu
	 */
	public static final int STATUS_TOO_MANY_FILES = 5;

	/**
	 * Pokud status uctu je STATUS_ACCOUNT_READY
	 */
	public int mMaxSlots;
	/**
	 * Status protokolu
	 */
	public int mStatus;
	
	/**
	 * Seznam šablon na úètu
	 */
	public List<ServerFile> mFiles = new ArrayList<ServerFile>();
	
	/**
	 * Text seen since the most recent start or end tag; SLOTS reads it when it closes.
	 */
	private String mCurrentValue;
	private String mCurrentPath;
	private ServerFile mCurrentFile;
	private MigAccount mAccount;

	/**
	 * Zparsuje obsah zadaného streamu a ulodí výsledek do aktuální instance tøídy (my sami)
	 * @param iXML Stream s odpovìdí serveru v XML formátu
	 */
	public void parseFromXML(InputStream iXML)
		{
		mFiles.clear();
		mStatus = STATUS_UNKNOWN;
		mCurrentPath = "";
		try
			{
			XMLUtil.Parse(this, iXML);
			}
		catch (RuntimeException e)
			{
			// Runtime exceptions propagate; any other parse failure leaves STATUS_UNKNOWN but
			// keeps the files added before the failure.
			throw e;
			}
		catch (Exception e)
			{
			mStatus = STATUS_UNKNOWN;
			}
		}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		mCurrentPath += "/" + localName;
		mCurrentValue = "";
		if (mCurrentPath.equals("/ACCOUNT"))
			{
			String Status = attributes.getValue("status");
			if (Status != null && Status.length() >= 1)
				{
				// Only the first character of the status attribute counts; a character not listed
				// leaves mStatus as it was, which is STATUS_UNKNOWN right after parseFromXML.
				switch (Status.charAt(0))
					{
					case 'X': mStatus = STATUS_ACCOUNT_NOT_FOUND; break;
					case 'A': mStatus = STATUS_ACCOUNT_READY; break;
					case 'N': mStatus = STATUS_ACCOUNT_NOT_ACTIVATED; break;
					case 'P': mStatus = STATUS_BAD_LOGIN; break;
					case 'E': mStatus = STATUS_UNKNOWN; break;
					case 'L': mStatus = STATUS_TOO_MANY_FILES; break;
					}
				}
			else
				mStatus = STATUS_UNKNOWN;
			}
		else if (mCurrentPath.equals("/ACCOUNT/FILE"))
			{
			mCurrentFile = new ServerFile();
			mCurrentFile.mLabel = attributes.getValue("label");
			mCurrentFile.mName = attributes.getValue("id");
			mCurrentFile.mSize = XMLUtil.parseInt(attributes.getValue("size"), 0);
			mCurrentFile.mDate = XMLUtil.parseLong(attributes.getValue("date"), 0L);
			// When these attributes are missing, 1 is the fallback passed for HasPhB and 0 for
			// HasSMS.
			mCurrentFile.mHasPhB = XMLUtil.parseInt(attributes.getValue("HasPhB"), 1) != 0;
			mCurrentFile.mHasSMS = XMLUtil.parseInt(attributes.getValue("HasSMS"), 0) != 0;
			}
		else if (mCurrentPath.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT"))
			{
			mAccount = new MigAccount();
			mAccount.id = attributes.getValue("id");
			mAccount.name = attributes.getValue("name");
			mAccount.type = attributes.getValue("type");
			mAccount.count = XMLUtil.parseInt(attributes.getValue("items"), 0);
			// Label starts empty because characters appends the account's text content to it.
			mAccount.label = "";
			}
		}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
		{
		// The path still names the element being closed here and is trimmed only at the end, e.g.
		// closing ACCOUNT inside ACCOUNTS matches /ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT before
		// becoming /ACCOUNT/FILE/INFO/ACCOUNTS.
		if (mCurrentPath.equals("/ACCOUNT/FILE"))
			{
			if (mCurrentFile != null)
				{
				mFiles.add(mCurrentFile);
				mCurrentFile = null;
				}
			}
		else if (mCurrentPath.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT"))
			{
			if (mAccount != null)
				{
				if (mCurrentFile != null)
					{
					if (mCurrentFile.mAccounts == null)
						{
						// The accounts collection is created only for files with at least one
						// account, so mAccounts stays null otherwise, which ServerFilesAdapter
						// checks.
						mCurrentFile.mAccounts = new MigAccounts();
						}
					mCurrentFile.mAccounts.add(mAccount);
					}
				mAccount = null;
				}
			}
		else if ("SLOTS".equals(localName))
			{
			mMaxSlots = XMLUtil.parseInt(mCurrentValue, 5);
			}
		
		int pos = mCurrentPath.lastIndexOf('/');
		if (pos != -1)
			mCurrentPath = mCurrentPath.substring(0, pos);
		mCurrentValue = "";
		}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
		{
		if (mCurrentPath.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT")  && mAccount != null)
			{
			mAccount.label += new String(ch, start, length);
			}
		else
			{
			mCurrentValue += new String(ch, start, length);
			}
		}

	}
