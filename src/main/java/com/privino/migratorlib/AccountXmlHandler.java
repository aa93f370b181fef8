/*
 * Parses an account listing XML stream with SAX into a list of ServerFile entries, a numeric
 * account status and a slot count. parse resets the shared state and registers this object as its
 * own content handler. startElement appends each element's local name to path, so a value like
 * "/ACCOUNT/FILE" names the element that is open. endElement acts on the closing element and then
 * trims that segment. currentFile and currentAccount hold the element in progress between its
 * start and end callbacks, and text buffers character data between element boundaries.
 */
package com.privino.migratorlib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AccountXmlHandler extends DefaultHandler {
	/**
	 * Set from the first character of the ACCOUNT element's status attribute; it is 0 after a
	 * missing or empty attribute, after an 'E' or after a checked parse exception.
	 */
	public int status;
	public List<ServerFile> files = new ArrayList<ServerFile>();
	/**
	 * Not reset by parse; it changes only when a SLOTS element closes, with 5 passed as the
	 * fallback for unparseable text.
	 */
	public int slots;
	
	private ServerFile currentFile;
	private MigAccount currentAccount;
	private String path;
	private String text;
	
	public AccountXmlHandler() {
	}
	
	public void parse(InputStream is) {
		// Clearing files lets one handler be reused across streams, while slots keeps its last
		// value.
		files.clear();
		status = 0;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setNamespaceAware(true);
        
        SAXParser sp;
        XMLReader xr;
        try {
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            try {
                // Turns off external entity resolution; a parser that rejects these features is
                // still used.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            
            // An empty path makes the root element produce exactly "/ACCOUNT".
            path = "";
            xr.setContentHandler(this);
            xr.parse(new InputSource(is));
        } catch (RuntimeException e) {
        	// Runtime exceptions propagate, but checked ones such as malformed XML or IO errors
        	// only reset status, keeping the files collected before the failure.
        	throw e;
        } catch (Exception e) {
			status = 0;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so both branches append rather than
		// assign.
		if (path.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT") && currentAccount != null) {
			currentAccount.label += new String(ch, start, length);
		} else {
			text += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// path still includes the closing element here because it is trimmed only at the end of
		// this method.
		if (path.equals("/ACCOUNT/FILE")) {
			if (currentFile != null) {
				files.add(currentFile);
				currentFile = null;
			}
		} else if (path.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT")) {
			if (currentAccount != null) {
				if (currentFile != null) {
					// A missing accounts list is created on demand before the account is added.
					if (currentFile.accounts == null)
						currentFile.accounts = new MigAccounts();
					currentFile.accounts.addIfAbsent(currentAccount);
				}
				currentAccount = null;
			}
		} else if ("SLOTS".equals(localName)) {
			slots = MigTextUtils.parseIntOrDefault(text, 5);	
		}
		
		// Drops the last segment, for example "/ACCOUNT/FILE" becomes "/ACCOUNT".
		int separatorIdx = path.lastIndexOf('/');
		if (separatorIdx != -1) {
			path = path.substring(0, separatorIdx);
		}
		text = "";
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		path += "/" + localName;
		text = "";
		if (path.equals("/ACCOUNT")) {
       		// Only the first character counts, so status="Active" gives 'A' and status 3; an
       		// unlisted first character leaves status unchanged.
       		String stat = attributes.getValue("status");
       		if (stat != null && stat.length() >= 1) {
       			switch (stat.charAt(0)) {
       			case 'P':
       				status = 4;
       				break;
       			case 'X':
       				status = 1;
       				break;
       			case 'A':
       				status = 3;
       				break;
       			case 'N':
       				status = 2;
       				break; 
       			case '0':
       				status = 6;
       				break;
       			case 'L':
       				status = 5;
       				break;
       			case 'E':
       				status = 0;
       				break;
       			default:
       				break;
       			}
       		} else {
       			status = 0;
       		}
       		
       	} else if (path.equals("/ACCOUNT/FILE")) {
       		currentFile = new ServerFile();
       		currentFile.label = attributes.getValue("label");
       		currentFile.id = attributes.getValue("id");
       		currentFile.size = MigTextUtils.parseIntOrDefault(attributes.getValue("size"), 0);
       		currentFile.date = MigTextUtils.parseLongOrDefault(attributes.getValue("date"), 0);
       		// HasPhB defaults to 1, so a file without it counts as having contacts, while HasSMS
       		// defaults to 0.
       		currentFile.hasContacts = MigTextUtils.parseIntOrDefault(attributes.getValue("HasPhB"), 1) != 0;
       		currentFile.hasMessages = MigTextUtils.parseIntOrDefault(attributes.getValue("HasSMS"), 0) != 0;
       		
		} else if (path.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/ACCOUNT")) {
			currentAccount = new MigAccount(attributes.getValue("id"), attributes.getValue("name"), attributes.getValue("type"));
			currentAccount.contactCount = MigTextUtils.parseIntOrDefault(attributes.getValue("items"), 0);
			// Starts empty so characters can append the label text.
			currentAccount.label = "";
		} else if (path.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/SMSS/SMSFOLDER")) {
			// SMS and MMS folder sizes add up into one messageCount, for example SMS folders of 10
			// and 5 plus an MMS folder of 3 give 18; exceptions are swallowed so one bad folder
			// does not stop parsing.
			try { currentFile.messageCount += MigTextUtils.parseIntOrDefault(attributes.getValue("size"), 0); } catch (Exception e) {}
		} else if (path.equals("/ACCOUNT/FILE/INFO/ACCOUNTS/MMS/MMSFOLDER")) {
			try { currentFile.messageCount += MigTextUtils.parseIntOrDefault(attributes.getValue("size"), 0); } catch (Exception e) {}
		}
	}
}
