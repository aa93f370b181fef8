package com.privino.restore.item;

import java.util.Date;

/**
 * A text message as the SMS provider keeps it.
 */
public class BaseSms {
	public long id;
	public long threadId;
	public long person;
	public String address;
	public String subject;
	public String body;
	public String serviceCenter;
	public Date date;
	public int protocol;
	public int mStatus;
	public int mType;
	public boolean read;
}
