package com.privino.restore.item;

/**
 * An e-mail, postal address or IM of a contact.
 */
public class BaseContactMethod {
	public long id;
	public boolean primary;
	public String label;
	public String kind;
	public String type;
	public String data;
	public String data_aux;
}
