package com.privino.restore.item;

/**
 * A phone number of a contact.
 */
public class BasePhone {
	public String type;
	public String number;
	public String label;
}
