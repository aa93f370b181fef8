package com.privino.restore.model;

import java.util.Date;

/**
 * One SMS as the sms provider holds it. type is the provider's (1 inbox, 2 sent, 3 draft,
 * 4 outbox, 5 failed, 6 queued); the backup's state word carries it with the read flag.
 */
public class SmsEntry {
	private static final String[] STATES = { null, "read", "sent", "draft", "outbox", "failed", "queued" };

	public long id, threadId, person;
	public String address, subject, body, serviceCenter;
	public Date date;
	public int protocol, status, type;
	public boolean read;

	public String getState() {
		return state(type, read);
	}

	/** The state word of a provider type and read flag; an unknown type counts as the inbox. */
	public static String state(int type, boolean read) {
		if (type == 1 && !read)
			return "unread";
		return type > 0 && type < STATES.length ? STATES[type] : STATES[1];
	}

	/**
	 * "unread" is an unread inbox message; an unknown or missing state a read one.
	 */
	public void setState(String state) {
		read = !"unread".equals(state);
		type = 1;
		for (int i = 2; i < STATES.length; i++)
			if (STATES[i].equals(state))
				type = i;
	}

	/**
	 * Takes the received time, else the sent one, both in Unix seconds; unparsable values are
	 * skipped and date stays null when neither is usable.
	 */
	public void setTimes(String receivedTimeT, String sentTimeT) {
		for (String t : new String[] { receivedTimeT, sentTimeT }) {
			try {
				date = toDate(Long.parseLong(t) * 1000);
				return;
			} catch (Exception ex) {
			}
		}
	}

	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/**
	 * A missing date counts as now, since the sms provider needs one.
	 */
	public static long toMillis(Date date) {
		return date == null ? System.currentTimeMillis() : date.getTime();
	}
}
