package com.privino.migratorlib;

import android.os.Parcel;
import android.os.Parcelable;

public class MigAccount implements Parcelable 
{
	
	public int describeContents() 
	{
		return 0;
	}

	public static final Parcelable.Creator<MigAccount> CREATOR = new Parcelable.Creator<MigAccount>() 
	{
	
			public MigAccount createFromParcel(Parcel in)
			{
				return new MigAccount(in);
			}

			public MigAccount[] newArray(int size)
			{
				return new MigAccount[size];
			}
	
	 };

	
	/**
	 * Field order must match the Parcel constructor below exactly.
	 */
	public void writeToParcel(Parcel parcel, int arg1) 
	{
		parcel.writeString(accountType);
		parcel.writeString(accountName);
		parcel.writeString(label);
		parcel.writeString(key);
		parcel.writeInt(enabled ? 1 : 0);
		parcel.writeString(qualifier);
		parcel.writeInt(contactCount);
	}

	public MigAccount(Parcel in) 
	{
		accountType = in.readString();
		accountName = in.readString();
		label = in.readString();
		key = in.readString();
		enabled = in.readInt()==1;
		qualifier = in.readString();
		contactCount = in.readInt();
	}

	public MigAccount(String key, String type, String name) 
	{
		this.key = key;
		this.accountType = type;
		this.accountName = name;
	}
	/**
	 * A key wins; otherwise "type:name" with ":qualifier" appended when present, e.g. "a:b:c".
	 * With no key and no type it returns "null".
	 */
	public String getId()
	{
		return key!=null ? key : 
			accountType==null ? (key==null ? "null" : key) : accountType + ":" + accountName + (qualifier!=null && qualifier.length()>0 ? ":" + qualifier : "");
	}
	
	public boolean matchesAccount(MigAccount account)
	{
		return matchesKeys(account.accountType, account.accountName, account.qualifier);
	}
	
	public boolean matchesKeys(String accountType, String accountName, String qualifier)
	{
		return equalsNullable(this.accountType, accountType) && equalsNullable(this.accountName, accountName) && equalsNullable(this.qualifier, qualifier); 		
	}
	static boolean equalsNullable(String s1, String s2)
	{
		// Null and empty strings count as equal, so an account with no type matches one with an
		// empty type.
		return s1==null || s1.length()==0
				? s2==null || s2.length()==0 : s1.equals(s2);
	}
	
	public String getDisplayName()
	{
		return (label!=null && label.length()>0) ? label : 
			accountType==null || accountType.length()==0 ? "Phone Memory" :
				accountType + (qualifier==null || qualifier.length()==0 ? "" : " - " + qualifier) + " (" + accountName + ")";
	}
	
	public String getAccountName()
	{
		// Types ending in ".phone", ".sim" or ".sim2" show an empty second line, as does a null
		// type.
		return accountType==null || accountType.endsWith(".phone") || accountType.endsWith(".sim") || accountType.endsWith(".sim2")
				? "" : accountType;
	}

	public String key;
	public String accountType, accountName, qualifier;
	public String label;
	/**
	 * -1 means the count is unknown and is shown as "? contacts".
	 */
	public int contactCount = -1;
	
	public int getContactCount()
	{
		return contactCount;
	}

	public boolean enabled = false;

	public String describeContacts() 
	{
		return getContactCount()<0 ? "? contacts" : 
			Integer.toString(getContactCount()) + (getContactCount()==1 ? " contact" : " contacts");
	}
	
}
