package com.privino.restore.model;

/**
 * An e-mail ("email") or a postal address held as one line ("address"), as kind says.
 */
public class EmailEntry {
	public String kind, type, label, address;
	public boolean preferred;
}
