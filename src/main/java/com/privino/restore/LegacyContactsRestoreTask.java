/*
 * Restores contacts in the ContactsContact form. It uses the same step name, XML entry and photo
 * arguments as ContactsRestoreTask, but has no onStart or readEntry override, so no id map is
 * cleared here. Serialized entries are replayed with RestoreLoop, or the ContactsContact delete
 * URI is cleared.
 */
package com.privino.restore;

import com.privino.restore.item.ContactsContact;
import com.privino.restore.item.Photo;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

public class LegacyContactsRestoreTask extends DataRestorer {

	public LegacyContactsRestoreTask() {
		super(RestoreStrings.contactsStepName(), "contacts.xml", Photo.getBinLabel(), Photo.getLocalDir());
	}

	@Override
	protected void registerSchema(XStream schema) {
		ContactsContact.registerXMLAliases(schema);
	}

	
	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		RestoreResult result = new RestoreResult();
		// keepGoing is true, so progress is shown per entry and a summary line ends the log for
		// this step.
		new RestoreLoop(ContactsContact.getLabel(), input, ContactsContact.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		clearUri(ContactsContact.getDeleteUri(), ContactsContact.getLabel());
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}
}
