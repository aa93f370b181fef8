package com.privino.restore.item;

/**
 * A named value that an application stored with a contact.
 */
public class BaseExtension {
	public String name;
	public String value;
}
