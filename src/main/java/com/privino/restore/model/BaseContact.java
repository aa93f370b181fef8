package com.privino.restore.model;

/**
 * What every contact carries besides its data rows: ids, names and the account it belongs to.
 */
public class BaseContact {
	public long id, rawContactId;
	public String name, displayName, label;
	public String accountName, accountType, dataSet;
	public String nickname, anniversary;
}
