package com.privino.restore.model;

public class PhoneEntry {
	public String type, number, label;
}
