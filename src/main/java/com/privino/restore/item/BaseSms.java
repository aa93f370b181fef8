package com.privino.restore.item;

import com.privino.restore.model.SmsEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A text message as the SMS provider keeps it. mType is the provider's type (1 inbox, 2 sent,
 * 3 draft, 4 outbox, 5 failed, 6 queued); a backup's state word carries it with the read flag.
 */
public class BaseSms {
	private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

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

	/**
	 * The provider's type of a folder name, e.g. "sent" gives 2; an unknown name gives 0.
	 */
	public static int getTypeInt(String folder) {
		return Math.max(FOLDERS.indexOf(folder), 0);
	}

	public String getMETypeString() {
		return SmsEntry.state(mType, read);
	}
}
