/*
 * Holds one contact's name parts, single-value fields and repeated entries such as phones,
 * addresses and photos, and derives a display name for lists. The constructor creates every list
 * empty, so loaders can add entries without null checks.
 */
package com.privino.migratorlib;

import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.BaseContact;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.NoteEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.RelationEntry;
import com.privino.restore.model.UrlEntry;
import com.privino.restore.model.WebsiteEntry;

import java.util.ArrayList;
import java.util.List;

public class MigContact extends BaseContact {
	/**
	 * Name parts consulted by getDisplayName only when the inherited name is null.
	 */
	public String firstName, middleName, lastName, prefix, suffix;
	public String birthday, title, organization, note, url, role;
	public List<PhoneEntry> phones;
	public List<EmailEntry> contactMethods;
	public List<PhotoEntry> photos;
	public List<OrganizationEntry> organizations;
	public List<RelationEntry> relations;
	public List<NoteEntry> notes;
	public List<UrlEntry> urls;
	public List<AddressEntry> addresses;
	public List<WebsiteEntry> websites;

	public MigContact() {
		super();
		this.phones = new ArrayList<PhoneEntry>();
		this.contactMethods = new ArrayList<EmailEntry>();
		this.photos = new ArrayList<PhotoEntry>();
		this.organizations = new ArrayList<OrganizationEntry>();
		this.notes = new ArrayList<NoteEntry>();
		this.urls = new ArrayList<UrlEntry>();
		this.addresses = new ArrayList<AddressEntry>();
		this.websites = new ArrayList<WebsiteEntry>();
		this.relations = new ArrayList<RelationEntry>();
	}
	
	/**
	 * Precedence: the full name wins; with neither first nor last name, the first organization's
	 * company is used, which may itself be null, and otherwise a fixed placeholder.
	 */
	public String getDisplayName() {
		final String result;
		if ( this.name != null ) {
			result = this.name;
		}
		else if ( this.firstName == null && this.lastName== null ) {
			if ( this.organizations.size() > 0 ) {
				result = this.organizations.get(0).company;
			}
			else {
				result = "(unknown contact)";
			}
		}
		else {
			// Joins whichever parts exist: "Ann" and "Lee" give "Ann Lee", only "Lee" gives "Lee",
			// and only "Ann" gives "Ann".
			String displayName = null;
			if ( this.firstName != null ) {
				displayName = this.firstName;
			}
			if ( this.lastName != null ) {
				if ( displayName != null ) {
					displayName += ' ';
				}
				else {
					// Starting from an empty string keeps the concatenation below from producing a
					// "null" prefix.
					displayName = "";
				}
				displayName += this.lastName;
			}
			result = displayName;
		}
		return result;
	}
}
