/*
 * Restores a raw contact and its data rows through the ContactsContract provider. XStream reads a
 * rawContact element with its attributes and child data elements. writeToContent inserts the raw
 * contact with its deleted flag and account, stores the backup id to new id pair in the static
 * idTrans, and then hands the new id to each ContactsContactData, which writes one Data row.
 */
package com.privino.restore.item;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.privino.migratorlib.IdTrans;
import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.privino.restore.RestoreLoop;
import com.privino.restore.RestoreTask;
import com.thoughtworks.xstream.XStream;

import java.util.List;

@SuppressLint("NewApi")
public class ContactsContact extends BaseContactsContact implements RestoreLoop.RestoreStep {
	static final String TAG = "ContactRestore";

	/**
	 * Static, so all instances write into one table of old-to-new ids.
	 */
	private static IdTrans idTrans = new IdTrans();

	/**
	 * Deletes as the sync adapter, so rows are removed for good rather than marked deleted.
	 */
	public static Uri getDeleteUri() {
		return getUri().buildUpon().appendQueryParameter(
				"caller_is_syncadapter", "true").build();
	}

	public static Uri getUri() {
		return ContactsContract.RawContacts.CONTENT_URI;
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
		xs.alias("rawContact", ContactsContact.class);
		xs.useAttributeFor(BaseContactsContact.class, "id");
		xs.useAttributeFor(BaseContactsContact.class, "deleted");
		xs.useAttributeFor(BaseContactsContact.class, "times_contactes");
		xs.useAttributeFor(BaseContactsContact.class, "last_time_contacted");
		xs.useAttributeFor(BaseContactsContact.class, "starred");
		xs.useAttributeFor(BaseContactsContact.class, "custom_ringtone");
		xs.useAttributeFor(BaseContactsContact.class, "send_to_voicemail");
		xs.useAttributeFor(BaseContactsContact.class, "account_name");
		xs.useAttributeFor(BaseContactsContact.class, "account_type");
		xs.useAttributeFor(BaseContactsContact.class, "data_set");
		xs.useAttributeFor(BaseContactsContact.class, "source_id");
		xs.useAttributeFor(BaseContactsContact.class, "dirty");
		// Data elements sit directly inside rawContact and fill the data list. When there are
		// none, the list stays null and writeToContent only logs it.
		xs.addImplicitCollection(ContactsContact.class, "data",
				ContactsContactData.class);
		ContactsContactData.registerXMLAliases(xs);
	}

	public List<ContactsContactData> data;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.privino.restore.RestoreLoop.RestoreStep#writeToContent()
	 */
	public void writeToContent() throws Exception {
		final Result result = new Result();

		final ContentValues values = new ContentValues();
		final ContentResolver cr = Resources.getContentResolver();

		values.put("deleted", deleted);
		values.put("account_name", account_name);
		values.put("account_type", account_type);

		final Uri uri = cr.insert(getUri(), values);

		// The returned Uri ends in the new row id. Data rows refer to it through raw_contact_id,
		// so this insert has to come before any of them.
		final long newId = ContentUris.parseId(uri);
		idTrans.setByOldId(id, newId);

		if (this.data != null) {
			final Result subResult = new Result();

			// Cancellation is checked before each data row. After a cancel, the rows already
			// written stay in place and their combined sub-result is still recorded.
			for (final ContactsContactData i : this.data) {
				if (RestoreTask.isRestoreCancelled())
					break;

				i.writeToContent(newId);
				subResult.addSubResult(Result.getLastResultType());
			}
			result.addSubResult(subResult.getType());

		} else
			Log.i(TAG, " data==null");
		Result.setLastResult(result);
	}
}
