/*
 * Restores groups through DataRestorer using the groups XML entry and no binary label or
 * directory. Before a run it clears the group id map and registers the group XML aliases. It then
 * either replays serialized Group entries with RestoreLoop or clears the group delete URI.
 */
package com.privino.restore;

import com.privino.restore.item.Group;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

public class GroupsRestoreTask extends DataRestorer {

	public GroupsRestoreTask() {
		super(RestoreStrings.groupsStepName(), "groups.xml");
	}

	@Override
	protected void onStart() {
		Group.getIdTrans().clear();
	}

	@Override
	protected void registerSchema(XStream schema) {
		Group.registerXMLAliases(schema);
	}

	@Override
	protected void restoreFromStream(ObjectInputStream input) {
		RestoreResult result = new RestoreResult();
		// With keepGoing true, the loop reports each entry and a summary line to RestoreProgress.
		new RestoreLoop(Group.getLabel(), input, Group.class, true)
				.run();
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}

	@Override
	protected void restoreFromDatabase() {
		RestoreResult result = new RestoreResult();
		clearUri(Group.getDeleteUri(), Group.getLabel());
		result.copyFrom(RestoreResult.getCurrent());
		RestoreResult.setCurrent(result);
	}
}
