package com.privino.restore.item;

/**
 * A raw contact as the ContactsContract API keeps it.
 */
public class BaseContactsContact {
	public long id;
	public int deleted;
	public int times_contactes;
	public long last_time_contacted;
	public int starred;
	public String custom_ringtone;
	public int send_to_voicemail;
	public String account_name;
	public String account_type;
	public String data_set;
	public String source_id;
	public int dirty;
}
