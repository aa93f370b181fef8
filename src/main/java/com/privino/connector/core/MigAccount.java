package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account that owns contacts, as Accounts (name, type, label, ...) and AccountLister
 * (accountName, accountType, displayName, ...) fill it.
 */
public class MigAccount implements Parcelable {
	public String name, type, label, authority, dataset, icon;
	public int supportsUploading, userVisible, hasSyncAdapter;
	public String accountName, accountType, displayName, dataSet, iconData;
	public int syncable, visible, unlinked, flags;

	public MigAccount() {
	}

	/** The "name:type" key under which Accounts keeps each account once. */
	public String getId() {
		return name + ":" + type;
	}

	/** The "name:type" key that MigAccounts.findAccount matches. */
	public String getType() {
		return accountName == null ? getId() : accountName + ":" + accountType;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { name, type, label, authority, dataset, icon, accountName, accountType,
				displayName, dataSet, iconData });
		dest.writeIntArray(new int[] { supportsUploading, userVisible, hasSyncAdapter, syncable, visible, unlinked,
				this.flags });
	}

	MigAccount(Parcel in) {
		String[] s = in.createStringArray();
		name = s[0]; type = s[1]; label = s[2]; authority = s[3]; dataset = s[4]; icon = s[5];
		accountName = s[6]; accountType = s[7]; displayName = s[8]; dataSet = s[9]; iconData = s[10];
		int[] n = in.createIntArray();
		supportsUploading = n[0]; userVisible = n[1]; hasSyncAdapter = n[2];
		syncable = n[3]; visible = n[4]; unlinked = n[5]; flags = n[6];
	}

	public static final Parcelable.Creator<MigAccount> CREATOR = new Parcelable.Creator<MigAccount>() {
		public MigAccount createFromParcel(Parcel in) {
			return new MigAccount(in);
		}

		public MigAccount[] newArray(int size) {
			return new MigAccount[size];
		}
	};
}
