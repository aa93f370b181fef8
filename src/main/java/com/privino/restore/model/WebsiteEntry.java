package com.privino.restore.model;

public class WebsiteEntry {
	public String type, label, url;
}
