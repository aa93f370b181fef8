/*
 * Describes one backup file listed on the server: its size, label, id, timestamp, formatted
 * display date, content flags, message count and per-account contact data. It is Parcelable so it
 * can travel in intent extras between the list, details and download screens. The describe methods
 * build the contact and message summary strings shown in list rows.
 */
package com.privino.migratorlib;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerFile implements Parcelable {
	public static final Parcelable.Creator<ServerFile> CREATOR = new Parcelable.Creator<ServerFile>() {
        public ServerFile createFromParcel(Parcel in) {
        	return new ServerFile(in);
        }

        public ServerFile[] newArray(int size) {
            return new ServerFile[size];
        }
    };
    
	public int size;
	public String label;
	public String id;
	public long date;
	public String displayDate;
	
	public boolean hasContacts = false;
	public boolean hasMessages = false;
	public int messageCount = 0;

	/**
	 * Starts as an empty collection rather than null.
	 */
	public MigAccounts accounts = new MigAccounts();
	
	public ServerFile() {
	}
	
	/**
	 * Field order must match writeToParcel exactly; the booleans travel as single bytes and
	 * accounts as MigAccounts' own Parcel layout.
	 */
	public ServerFile(Parcel in) {
		size = in.readInt();
		label = in.readString();
		id = in.readString();
		date = in.readLong();
		displayDate = in.readString();
		hasContacts = in.readByte() != 0;
		hasMessages = in.readByte() != 0;
		messageCount = in.readInt();
		accounts = new MigAccounts(in);
	}
	
	/**
	 * Negative per-account counts are skipped, so counts 3, -1 and 4 give "7 contacts"; a total of
	 * 0 prints "? contacts".
	 */
	public String describeContacts() {
		int count = 0;
		for (MigAccount acnt : accounts) {
			if (acnt.getContactCount() >= 0)
				count += acnt.getContactCount();
		}
		return (count > 0? Integer.toString(count) : "?") + " contacts";
	}
	
	public String describeMessages() {
		// A zero or negative count prints "? messages".
		return (messageCount > 0? Integer.toString(messageCount) : "?") + " messages";
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(size);
		out.writeString(label);
		out.writeString(id);
		out.writeLong(date);
		out.writeString(displayDate);
		out.writeByte((byte)(hasContacts? 1 : 0));
		out.writeByte((byte)(hasMessages? 1 : 0));
		out.writeInt(messageCount);
		accounts.writeToParcel(out, flags);
	}
}
