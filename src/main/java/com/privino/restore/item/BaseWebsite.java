package com.privino.restore.item;

/**
 * A web address of a contact.
 */
public class BaseWebsite {
	public String mType;
	public String mLabel;
	public String mURL;
}
