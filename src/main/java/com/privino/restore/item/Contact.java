/*
 * Restores a contact through the legacy Contacts.People provider, together with its phones,
 * contact methods, photos, organizations, extensions and group memberships. registerXMLAliases
 * also registers every child type, so XStream can build the whole tree. writeToContent inserts the
 * person row, records the backup id to new id pair in the shared static idTrans, then writes each
 * child list against the new row. Photo bytes arrive separately through writeBinToContent, which
 * finds the person through idTrans by the photo's local path.
 */
package com.privino.restore.item;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;

import com.privino.migratorlib.ContentUtil;
import com.privino.migratorlib.FileUtil;
import com.privino.migratorlib.IdTrans;
import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.privino.restore.RestoreLoop;
import com.privino.restore.RestoreTask;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.util.List;
import java.util.ListIterator;

public class Contact extends BaseContact implements RestoreLoop.RestoreStep {
	/**
	 * Static, so every Contact instance and writeBinToContent share one table of old-to-new ids;
	 * getIdTrans exposes it to other code.
	 */
	private static IdTrans idTrans = new IdTrans();

	public List<ContactMethod> contactMethods;
	public List<Extension> extensions;
	public List<GroupMembership> groups;
	public List<Organization> organizations;
	public List<Phone> phones;
	public List<Photo> photos;

	public static void writeBinToContent(final InputStream is,
			final String localpath) throws Exception {
		final Result result = new Result();
		final ContentResolver cr = Resources.getContentResolver();

		// An id of 0 means no contact is mapped to this local path. The bytes are then dropped
		// without an error, and a result is still published.
		final long id = idTrans.getByStr(localpath);
		if (id != 0) {
			final Uri u = ContentUris.withAppendedId(getUri(), id);
			Contacts.People.setPhotoData(cr, u, FileUtil.bufferedFileRead(is));
		}

		Result.setLastResult(result);
	}

	public static IdTrans getIdTrans() {
		return idTrans;
	}

	private static Uri deleteUri = null;

	public static Uri getUri() {
		return Contacts.People.CONTENT_URI;
	}

	public static Uri getDeleteUri() {
		if (deleteUri == null) {
			// From SDK level 5 the newer contacts provider holds the data, so deletion targets
			// raw_contacts. The caller_is_syncadapter flag makes the provider remove rows outright
			// instead of only marking them deleted. Older platforms delete through the People URI,
			// and either choice is cached after the first call.
			if (Resources.getSDKVer() >= 5) {
				Uri base = Uri.parse("content://com.android.contacts");
				base = Uri.withAppendedPath(base, "raw_contacts");
				deleteUri = base.buildUpon().appendQueryParameter(
						"caller_is_syncadapter", "true")
						.build();
			} else
				deleteUri = Contacts.People.CONTENT_URI;
		}
		return deleteUri;
	}

	/**
	 * Obtains label for contact phase listing.
	 * 
	 * @return Label for contact phase listing.
	 */
	public static String getLabel() {
		return Resources.phaseContacts();
	}

	/**
	 * Register all the xml attributes for this class.
	 * 
	 * @param xs
	 *            XStream instance.
	 */
	public static void registerXMLAliases(final XStream xs) {
		xs.alias("contact", Contact.class);
		xs.useAttributeFor(BaseContact.class, "id");
		xs.useAttributeFor(BaseContact.class, "customRingtone");
		xs.useAttributeFor(BaseContact.class, "displayName");
		xs.useAttributeFor(BaseContact.class, "lastTimeContacted");
		xs.useAttributeFor(BaseContact.class, "name");
		xs.useAttributeFor(BaseContact.class, "notes");
		xs.useAttributeFor(BaseContact.class, "phoneticName");
		xs.useAttributeFor(BaseContact.class, "sendToVoicemail");
		xs.useAttributeFor(BaseContact.class, "starred");
		xs.useAttributeFor(BaseContact.class, "timesContacted");
		xs.useAttributeFor(BaseContact.class, "primaryEmail");
		xs.useAttributeFor(BaseContact.class, "primaryOrganization");
		xs.useAttributeFor(BaseContact.class, "primaryPhone");
		// Implicit collections let child elements sit directly inside the contact element, with
		// each element type going into its own list. A list stays null when no such child appears,
		// which is why writeToContent checks each one.
		xs.addImplicitCollection(Contact.class, "phones", Phone.class);
		xs.addImplicitCollection(Contact.class, "contactMethods",
				ContactMethod.class);
		xs.addImplicitCollection(Contact.class, "photos", Photo.class);
		xs.addImplicitCollection(Contact.class, "organizations",
				Organization.class);
		xs.addImplicitCollection(Contact.class, "extensions", Extension.class);
		xs.addImplicitCollection(Contact.class, "groups", GroupMembership.class);
		Phone.registerXMLAliases(xs);
		ContactMethod.registerXMLAliases(xs);
		Photo.registerXMLAliases(xs);
		Organization.registerXMLAliases(xs);
		Extension.registerXMLAliases(xs);
		GroupMembership.registerXMLAliases(xs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.privino.restore.RestoreLoop.RestoreStep#writeToContent()
	 */
	public void writeToContent() throws Exception {
		final Result result = new Result();

		final ContentValues values = new ContentValues();
		final ContentResolver cr = Resources.getContentResolver();

		values.put("custom_ringtone", customRingtone);
		values.put("last_time_contacted", ContentUtil
				.fromDate(lastTimeContacted));
		values.put("name", name);
		values.put("notes", notes);
		values.put("send_to_voicemail", ContentUtil
				.fromBool(sendToVoicemail));
		values.put("starred", ContentUtil.fromBool(starred));
		values.put("times_contacted", timesContacted);

		final Uri uri = cr.insert(getUri(), values);
		
		// The new row id is the last path segment of the returned Uri. It is stored against the
		// backup id so that later lookups can translate references to this contact.
		final long newId = ContentUris.parseId(uri);
		idTrans.setByOldId(id, newId);
		Result subResult;

		// Each child list gets its own sub-result, built from the last result each child
		// publishes. Cancellation is checked before each item, so a cancel stops the current list
		// and every later list at its first item. The partial sub-results are still folded into
		// the contact's result.
		if (this.phones != null) {
			subResult = new Result();

			final ListIterator<Phone> itPhone = this.phones.listIterator();
			while (itPhone.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final Phone p = itPhone.next();
				p.writeToContent(uri);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		if (this.contactMethods != null) {
			subResult = new Result();

			final ListIterator<ContactMethod> itContactMethod = this.contactMethods
					.listIterator();
			while (itContactMethod.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final ContactMethod c = itContactMethod.next();
				// Contact methods take the person Uri rather than the numeric id; ContactMethod
				// appends its contact_methods directory to it and inserts there.
				c.writeToContent(uri);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		if (this.photos != null) {
			subResult = new Result();

			final ListIterator<Photo> itPhoto = this.photos.listIterator();

			while (itPhoto.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final Photo p = itPhoto.next();
				// Photos are not inserted here; each one is only given the new contact id.
				p.setIdTrans(newId);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		if (this.organizations != null) {
			subResult = new Result();

			final ListIterator<Organization> itOrganization = this.organizations
					.listIterator();
			while (itOrganization.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final Organization o = itOrganization.next();
				// Organizations and group memberships receive the numeric id, not the Uri.
				o.writeToContent(newId);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		if (this.extensions != null) {
			subResult = new Result();

			final ListIterator<Extension> itExtension = this.extensions
					.listIterator();
			while (itExtension.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final Extension e = itExtension.next();
				e.writeToContent(uri);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		if (this.groups != null) {
			subResult = new Result();

			final ListIterator<GroupMembership> itGroup = this.groups
					.listIterator();
			while (itGroup.hasNext()) {
				if (RestoreTask.isRestoreCancelled())
					break;
				final GroupMembership ge = itGroup.next();
				ge.writeToContent(newId);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());
		}
		// Published last, so the caller sees the contact's combined result rather than the result
		// of the last child.
		Result.setLastResult(result);
	}
}
