package com.privino.restore;

import com.privino.restore.ContactsRestorer;
import com.privino.restore.RestorePaths;
import com.xmlbind.core.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ContactsRestoreTask extends DataRestorer {

	public ContactsRestoreTask() {
		super(RestoreStrings.contactsStepName(), "contacts.xml", RestorePaths.primaryPath(), RestorePaths.secondaryPath());
	}

	@Override
	protected void onStart() {
		ContactsRestorer.getCache().clear();
	}

	@Override
	protected void registerSchema(Schema schema) {
		ContactsRestorer.setSchema(schema);
	}

	@Override
	protected void readEntry(InputStream inputStream, String backupName) throws IOException{
		ContactsRestorer.read(inputStream, backupName);
		
	}

	
	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		RestoreResult result = new RestoreResult();
		new RestoreLoop(ContactsRestorer.getPhaseName(), input, ContactsRestorer.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		restoreItems(ContactsRestorer.getItems(), ContactsRestorer.getPhaseName());
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}
}
