package com.privino.restore;

import com.privino.restore.GroupsRestorer;
import com.xmlbind.core.Schema;

import java.io.ObjectInputStream;

public class GroupsRestoreTask extends DataRestorer {

	public GroupsRestoreTask() {
		super(RestoreStrings.groupsStepName(), "groups.xml");
	}

	@Override
	protected void onStart() {
		GroupsRestorer.getCache().clear();
	}

	@Override
	protected void registerSchema(Schema schema) {
		GroupsRestorer.setSchema(schema);
	}

	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		RestoreResult result = new RestoreResult();
		new RestoreLoop(GroupsRestorer.getPhaseName(), input, GroupsRestorer.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		restoreItems(GroupsRestorer.getItems(), GroupsRestorer.getPhaseName());
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}
}
