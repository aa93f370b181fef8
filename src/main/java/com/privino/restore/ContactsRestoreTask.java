/*
 * Plugs the contact step into DataRestorer. The constructor passes a step name, the contacts XML
 * entry name, and the photo binary label and local directory. The overrides clear the contact id
 * map before a run, register the contact XML aliases, and pass each binary entry to Contact. They
 * then either replay serialized Contact entries with RestoreLoop or clear the contact delete URI.
 */
package com.privino.restore;

import com.privino.restore.item.Contact;
import com.privino.restore.item.Photo;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.ObjectInputStream;

public class ContactsRestoreTask extends DataRestorer {

	public ContactsRestoreTask() {
		super(RestoreStrings.contactsStepName(), "contacts.xml", Photo.getBinLabel(), Photo.getLocalDir());
	}

	@Override
	protected void onStart() {
		Contact.getIdTrans().clear();
	}

	@Override
	protected void registerSchema(XStream schema) {
		Contact.registerXMLAliases(schema);
	}

	@Override
	protected void readEntry(InputStream inputStream, String backupName) throws Exception{
		// Each binary entry goes to Contact along with its entry name.
		Contact.writeBinToContent(inputStream, backupName);
		
	}

	
	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		// RestoreLoop.run ends by setting its own result as current, so copyFrom must read it
		// after run returns; the fresh object then replaces it as current.
		RestoreResult result = new RestoreResult();
		new RestoreLoop(Contact.getLabel(), input, Contact.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		clearUri(Contact.getDeleteUri(), Contact.getLabel());
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}
}
