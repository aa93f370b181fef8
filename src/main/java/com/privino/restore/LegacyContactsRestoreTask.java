package com.privino.restore;

import com.privino.restore.LegacyContactsRestorer;
import com.privino.restore.RestorePaths;
import com.xmlbind.core.Schema;

import java.io.ObjectInputStream;

public class LegacyContactsRestoreTask extends DataRestorer {

	public LegacyContactsRestoreTask() {
		super(RestoreStrings.contactsStepName(), "contacts.xml", RestorePaths.primaryPath(), RestorePaths.secondaryPath());
	}

	@Override
	protected void registerSchema(Schema schema) {
		LegacyContactsRestorer.setSchema(schema);
	}

	
	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		RestoreResult result = new RestoreResult();
		new RestoreLoop(LegacyContactsRestorer.getPhaseName(), input, LegacyContactsRestorer.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		restoreItems(LegacyContactsRestorer.getItems(), LegacyContactsRestorer.getPhaseName());
		RestoreResult.setCurrent(result);
	}
}
