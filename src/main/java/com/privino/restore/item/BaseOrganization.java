package com.privino.restore.item;

/**
 * A company a contact works for.
 */
public class BaseOrganization {
	public String type;
	public String label;
	public String company;
	public String title;
	public String person;
	public String mDepartment;
	public String mOfficeLocation;
}
