package com.privino.restore.item;

/**
 * The group a contact belongs to, by the group's id in the backup.
 */
public class BaseGroupMembership {
	public long groupId;
}
