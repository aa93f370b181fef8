/*
 * SAX handler that collects per-phonebook contact counts and account labels from a backup XML,
 * plus a running size total for SMS and MMS folders. Accounts declared inside ACCOUNTS go into
 * parsedAccounts; a main PHONEBOOK then picks its account through the account attribute and adds
 * it to the public accounts list, and each CONTACT start increments that account's count.
 * currentAccount is shared between the two phases and cleared at each ACCOUNT or PHONEBOOK end.
 */
package com.privino.migratorlib;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MigXmlHandler extends DefaultHandler {
	private MigAccounts parsedAccounts;
	public MigAccounts accounts;
	private MigAccount currentAccount;
	private boolean inAccounts;
	public boolean unnamedElementSeen;
	public int folderSizeTotal;

	public MigXmlHandler() {
		super();
		accounts = new MigAccounts();
		parsedAccounts = new MigAccounts();
		unnamedElementSeen = false;
		inAccounts = false;
		folderSizeTotal = 0;
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so each chunk is appended to the
		// label.
		if (currentAccount != null && inAccounts) {
			currentAccount.label += String.copyValueOf(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName)
		{
			if (localName.equals("ACCOUNTS")) {
				inAccounts = false;
			}
			if (inAccounts && localName.equals("ACCOUNT")) {
				parsedAccounts.addIfAbsent(currentAccount);
				currentAccount = null;
			}
			// Clearing here stops CONTACT elements after a phonebook from adding to its count.
			if (localName.equals("PHONEBOOK")) {
				currentAccount = null;
			}
		}

	public void startElement(String uri, String localName, String qName,
							 Attributes atts)
		{
			if (localName.equals("ACCOUNTS")) {
				inAccounts = true;
			}
			else if (inAccounts && localName.equals("ACCOUNT")) {
				currentAccount = new MigAccount(atts.getValue("id"), atts.getValue("name"), atts.getValue("type"));
				try {
					currentAccount.contactCount = Integer.parseInt(atts.getValue("items"));
				} catch(NumberFormatException e) {
					currentAccount.contactCount = 0;
				}
				currentAccount.contactCount = 0;
				//clear account label
				currentAccount.label = "";
			}
			else if (localName.equals("PHONEBOOK")) {
				final String type = atts.getValue("type");
				// Phonebooks of any other type set no current account, so their contacts do not
				// change any count.
				if (type == null || type.equals("main")) {
					// Without an account attribute the phonebook gets an anonymous account with
					// null id, name and type.
					if (atts.getIndex("account")<0) {
						currentAccount = new MigAccount(null, null, null);
						currentAccount.contactCount = 0;
					}
					else {
						String accountID = atts.getValue("account");
						currentAccount = parsedAccounts.findByKey(accountID);
						if (currentAccount == null) {
							// account not known yet: create a placeholder
							currentAccount = new MigAccount(null, null, null);
						}
						// The count restarts at zero here, so it reflects the CONTACT elements of
						// this phonebook only.
						currentAccount.contactCount = 0;
					}
					accounts.addIfAbsent(currentAccount);
				}
			}
			else if (localName.equals("CONTACT")) {
				if(currentAccount != null)
					currentAccount.contactCount++;
			}
			else if (localName.equals("SMSS") || localName.equals("MMSS")) {
				unnamedElementSeen = true;
			}
			else if (localName.equals("SMSFOLDER")) {
				// A missing or non-numeric size is skipped, so the total covers only readable
				// values; sizes "3", "x" and "4" give 7.
				try {
					String sizeStr = atts.getValue("size");
					folderSizeTotal += Integer.parseInt(sizeStr);
				}
				catch (Exception e) {
				}
			}
			else if (localName.equals("MMSFOLDER")) {
				try {
					String sizeStr = atts.getValue("size");
					folderSizeTotal += Integer.parseInt(sizeStr);
				}
				catch (Exception e) {
				}
			}
		}
}
