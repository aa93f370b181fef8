package com.privino.restore.model;

public class OrganizationEntry {
	public String type, label, company, title, department, jobDescription, officeLocation;
}
