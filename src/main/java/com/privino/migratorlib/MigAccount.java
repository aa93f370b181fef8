/*
 * Holds one contact account: name, type, optional qualifier, key, label, contact count and enabled
 * flag. It can be written to and rebuilt from a Parcel. Matching uses name, type and qualifier
 * only, while getDisplayName and getAccountName turn the fields into list text.
 */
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
	 * The field order here must match the Parcel constructor exactly; enabled travels as an int,
	 * with 1 meaning true.
	 */
	public void writeToParcel(Parcel parcel, int arg1) 
	{
		parcel.writeString(accountName);
		parcel.writeString(accountType);
		parcel.writeString(label);
		parcel.writeString(key);
		parcel.writeInt(enabled ? 1 : 0);
		parcel.writeString(qualifier);
		parcel.writeInt(contactCount);
	}

	public MigAccount(Parcel in) 
	{
		accountName = in.readString();
		accountType = in.readString();
		label = in.readString();
		key = in.readString();
		enabled = in.readInt()==1;
		qualifier = in.readString();
		contactCount = in.readInt();
	}

	public MigAccount(String key, String name, String type) 
	{
		this.key = key;
		this.accountName = name;
		this.accountType = type;
	}
	/**
	 * A key wins; otherwise "name:type" with ":qualifier" appended when present, e.g. "a:b:c".
	 * With no key and no name it returns "null".
	 */
	public String getId()
	{
		return key!=null ? key : 
			accountName==null ? (key==null ? "null" : key) : accountName + ":" + accountType + (qualifier!=null && qualifier.length()>0 ? ":" + qualifier : "");
	}
	
	public boolean matchesAccount(MigAccount account)
	{
		return matchesKeys(account.accountName, account.accountType, account.qualifier);
	}
	
	/**
	 * Compares name, type and qualifier only; key, label and count play no part, so two accounts
	 * with different keys can still match.
	 */
	public boolean matchesKeys(String accountName, String accountType, String qualifier)
	{
		return equalsNullable(this.accountName, accountName) && equalsNullable(this.accountType, accountType) && equalsNullable(this.qualifier, qualifier); 		
	}
	/**
	 * Treats null and empty as equal: (null, "") gives true, while ("", "x") gives false.
	 */
	static boolean equalsNullable(String s1, String s2)
	{
		return s1==null || s1.length()==0
				? s2==null || s2.length()==0 : s1.equals(s2);
	}
	
	/**
	 * The label wins if set, and with no name the result is "Phone Memory". Otherwise name "acc",
	 * qualifier "q" and type "t" give "acc - q (t)".
	 */
	public String getDisplayName()
	{
		return (label!=null && label.length()>0) ? label : 
			accountName==null || accountName.length()==0 ? "Phone Memory" :
				accountName + (qualifier==null || qualifier.length()==0 ? "" : " - " + qualifier) + " (" + accountType + ")";
	}
	
	public String getAccountName()
	{
		// Names ending in ".phone", ".sim" or ".sim2" show an empty second line, as does a null
		// name.
		return accountName==null || accountName.endsWith(".phone") || accountName.endsWith(".sim") || accountName.endsWith(".sim2")
				? "" : accountName;
	}

	public String key;
	public String accountName, accountType, qualifier;
	public String label;
	/**
	 * -1 means the count is unknown; describeContacts shows it as "? contacts".
	 */
	public int contactCount = -1;
	
	public int getContactCount()
	{
		return contactCount;
	}

	public boolean enabled = false;

	/**
	 * Singular only for exactly 1: 1 gives "1 contact", 0 gives "0 contacts" and -1 gives "?
	 * contacts".
	 */
	public String describeContacts() 
	{
		return getContactCount()<0 ? "? contacts" : 
			Integer.toString(getContactCount()) + (getContactCount()==1 ? " contact" : " contacts");
	}
	
}
