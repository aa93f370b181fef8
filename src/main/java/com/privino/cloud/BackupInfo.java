/*
 * Holds what is known about one cloud backup, first from its folder name and then from an XML
 * metadata document read by the nested SAX handler. The constructor splits the name into a label
 * and a date. BackupInfoParser then replaces the label, id, size, date and flags with the values
 * on the root FILE element, collects ACCOUNT elements into accounts and adds SMS and MMS folder
 * sizes into messageCount. The text methods turn these fields into list captions, and fall back to
 * "?" or the raw name when a value is missing.
 */
package com.privino.cloud;

import com.privino.migratorlib.MigAccount;
import com.privino.migratorlib.MigAccounts;
import com.privino.migratorlib.MigTextUtils;
import com.privino.migratorlib.MigUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BackupInfo {
	public String id;
	public String name;
	public String label;
	public String notes;
	public boolean hasPhoneBook = false;
	public boolean hasSms = false;
	public long uploadedBytes = 0;
	public long size = 0;
	public int messageCount = 0;
	public long date = 0;
	public String formattedDate;
	public MigAccounts accounts = new MigAccounts();

	public BackupInfo(String name) {
		parseName(name);
	}
	
	// The folder name is "<label> (<timestamp>"; the label is the part before " ("
	private void parseName(String name) {
		this.name = name;
		try {
			// lastIndexOf finds the last parenthesis, so a label that contains "(" itself keeps
			// it. With no parenthesis at all, date stays 0 and label stays null, so getDisplayName
			// falls back to the full name.
			int idx = this.name.lastIndexOf('(');
			if (idx >= 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'");
				// SimpleDateFormat.parse reads from the start of the text and may stop before its
				// end, so a closing ")" after the timestamp does not make it fail. The result is
				// stored as epoch milliseconds.
				date = formatter.parse(this.name.substring(idx + 1))
						.getTime();
				// idx - 1 drops the space before "(", so "Phone (<timestamp>" gives "Phone".
				// Math.max keeps the end index at 0 when the name starts with "(", which gives an
				// empty label.
				label = this.name.substring(0, Math.max(idx - 1, 0));
				id = label;
			}
		} catch (ParseException e) {
			// On a failed parse the name keeps no date and no label, and id is never set.
			date = 0;
			label = null;
		}
	}
	
	public String countContacts() {
		int count = 0;
		// Negative contact counts are skipped and a total of 0 shows as "?". For example, counts
		// 3, -1 and 4 give "7 contacts".
		for (MigAccount a : accounts)
			if (a.getContactCount() >= 0)
				count += a.getContactCount();
		return (count > 0 ? Integer.toString(count) : "?") + " contacts";
	}

	public String describeMessages() {
		return (messageCount > 0 ? Integer.toString(messageCount) : "?") + " messages";
	}

	public String getDisplayName() {
		return label != null ? label : name;
	}

	public String getDateString() {
		if (date == 0)
			return "";
		// A date of 0 means unknown and gives an empty string. The formatted text is cached after
		// the first call, so it does not follow a later change to date unless formattedDate is
		// cleared.
		if (formattedDate == null || formattedDate.isEmpty()) { 
		    formattedDate = MigUtils.formatDate(new Date(date));
		}
	    return formattedDate;
	}

	/**
	 * Tracks the current element as a path of local names such as "/FILE/INFO". startElement
	 * appends a segment and endElement strips one, and the branches test this path against exact
	 * strings.
	 */
	public static class BackupInfoParser extends DefaultHandler {
		private String text;
		private String path;
		private MigAccount currentAccount;
		private BackupInfo backup;
		
		public BackupInfoParser(BackupInfo backup) {
			this.backup = backup;
		}
		
	    public boolean parse(InputStream source) {
	    	// The path is reset so that a parser object can be reused. The return value is
	    	// whatever MigUtils.parseXml reports.
	    	path = "";
	    	return MigUtils.parseXml(source, this);
	    }

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text directly inside an ACCOUNT element becomes that account's label. SAX may
			// deliver the text in several chunks, so each chunk is appended.
			if (path.equals("/FILE/INFO/ACCOUNTS/ACCOUNT") && currentAccount != null)
				currentAccount.label += new String(ch, start, length);
			else
				text += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String ln, String qName) {
			if (path.equals("/FILE/INFO/ACCOUNTS/ACCOUNT")) {
				// A closed ACCOUNT is added only if addIfAbsent accepts it. The accounts list is
				// recreated first when it is null.
				if (currentAccount != null) {
					if (backup.accounts == null)
						backup.accounts = new MigAccounts();
					backup.accounts.addIfAbsent(currentAccount);
				}
				currentAccount = null;
			}
			// Stripping the last segment makes the path match the parent element again.
			int idx = path.lastIndexOf('/');
			if (idx != -1)
				path = path.substring(0, idx);
			text = "";
		}

		@Override
		public void startElement(String uri, String ln, String qName,
				Attributes a) {
			path += "/" + ln;
			text = "";
			if (path.equals("/FILE")) {
				// SAX getValue returns null for a missing attribute, so an absent label or id
				// overwrites the name-derived value with null. size keeps its previous value as
				// the fallback, and date falls back to 0.
				backup.label = a.getValue("label");
				backup.id = a.getValue("id");
				backup.size = MigTextUtils.parseLongOrDefault(a.getValue("size"), backup.size);
				backup.date = MigTextUtils.parseLongOrDefault(a.getValue("date"), 0);
				// A missing HasPhB counts as having a phone book (default 1), while a missing
				// HasSMS counts as none (default 0).
				backup.hasPhoneBook = MigTextUtils.parseIntOrDefault(a.getValue("HasPhB"), 1) != 0;
				backup.hasSms = MigTextUtils.parseIntOrDefault(a.getValue("HasSMS"), 0) != 0;
			} else if (path.equals("/FILE/INFO/ACCOUNTS/ACCOUNT")) {
				currentAccount = new MigAccount(a.getValue("id"), a
						.getValue("name"), a.getValue("type"));
				// The items attribute is the account's contact count. The label starts empty so
				// that characters() can append to it.
				currentAccount.contactCount = MigTextUtils.parseIntOrDefault(a.getValue("items"), 0);
				currentAccount.label = "";
			}
			else if (path.equals("/FILE/INFO/ACCOUNTS/SMSS/SMSFOLDER")) {
				try {
					// Sizes of all SMS and MMS folders add up into messageCount. The field is
					// never reset here, so parsing the same document twice counts every folder
					// twice.
					backup.messageCount += MigTextUtils.parseIntOrDefault(
							a.getValue("size"), 0);
				} catch (Exception x) {
				}
			} else if (path.equals("/FILE/INFO/ACCOUNTS/MMSS/MMSFOLDER")) {
				try {
					backup.messageCount += MigTextUtils.parseIntOrDefault(
							a.getValue("size"), 0);
				} catch (Exception x) {
				}
			}
		}

	}
}
