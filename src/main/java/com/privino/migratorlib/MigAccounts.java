/*
 * Keeps an ordered list of MigAccount values with lookup by id and duplicate-skipping insertion,
 * and travels through a Parcel as a single list. Indexing and iteration go straight to the backing
 * Vector.
 */
package com.privino.migratorlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Vector;

public class MigAccounts implements Parcelable, Iterable<MigAccount>
{
	Vector<MigAccount> accounts = new Vector<MigAccount>();
	
	public MigAccounts()
	{
	}
	
	public int size()
	{
		return accounts.size();
		
	}
	
	public MigAccount get(int i)
	{
		return accounts.get(i);
	}
	
	public MigAccount findByKey(String key)
	{
		for (MigAccount account : accounts)
		{
			String accountKey = account.getId();
			// Compares against getId, not the raw key field, so accounts without a key are found
			// by their name:type form.
			if (accountKey==null ? key==null : accountKey.equals(key))
				return account;
		}		
		return null;
	}
	
	
	/**
	 * Reads with MigAccount's class loader so readList can rebuild each element through its
	 * CREATOR, in the order writeToParcel wrote them.
	 */
	MigAccounts(Parcel in)
	{
		in.readList(accounts, MigAccount.class.getClassLoader());
	}
	
	
	/**
	 * Scans from the end and skips the add when an entry matches on name, type and qualifier; keys
	 * are not compared.
	 */
	public void addIfAbsent(MigAccount account)
	{
		for (int i=accounts.size(); --i>=0; )
		{
			MigAccount a = accounts.get(i);
			if (a.matchesAccount(account))
				return;
		}
		accounts.add(account);
	}

	
	/**
	 * Unlike addIfAbsent, this appends without checking for a match. The new account has no key,
	 * so getId yields its name:type form.
	 */
	public void addAccount(String name, String type, int numberOfContacts, String qualifier, boolean enabled)
	{
		MigAccount account = new MigAccount(null, name, type);
		account.contactCount = numberOfContacts;
		account.qualifier = qualifier;
		account.enabled = enabled;
		accounts.add(account);
	}
	
	public void remove(MigAccount account)
	{
		accounts.remove(account);
	}
	
	public boolean isEmpty()
	{
		return accounts.isEmpty();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeList(accounts);
	}

	@Override
	public Iterator<MigAccount> iterator()
	{
		return accounts.iterator();
	}	
	

	public static final Parcelable.Creator<MigAccounts> CREATOR
    							= new Parcelable.Creator<MigAccounts>()
	{
		public MigAccounts createFromParcel(Parcel in)
		{
			return new MigAccounts(in);
		}
		
		public MigAccounts[] newArray(int size)
		{
			return new MigAccounts[size];
		}

    	
    };

}
