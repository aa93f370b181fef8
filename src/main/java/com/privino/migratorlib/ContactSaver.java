/*
 * Declares saving one Contact and a delete taking a flag plus account name and type.
 */
package com.privino.migratorlib;

public interface ContactSaver {
	public abstract void save(Contact iContact) throws Exception;
	public abstract void delete(boolean iAll, String iAccName, String iAccType);
}
