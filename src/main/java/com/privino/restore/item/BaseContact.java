package com.privino.restore.item;

import java.util.Date;

/**
 * Fields of a contact as the legacy People API keeps them.
 */
public class BaseContact {
	public long id;
	public String name;
	public String displayName;
	public String notes;
	public String customRingtone;
	public String phoneticName;
	public Date lastTimeContacted;
	public boolean sendToVoicemail;
	public boolean starred;
	public int timesContacted;
	public long primaryEmail;
	public long primaryOrganization;
	public long primaryPhone;
}
