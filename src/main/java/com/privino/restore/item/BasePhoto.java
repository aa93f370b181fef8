package com.privino.restore.item;

/**
 * The picture of a contact.
 */
public class BasePhoto {
	public byte[] data;
}
