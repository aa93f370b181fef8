/*
 * A collection of accounts that can be iterated, looked up by type and sent through a Parcel. The
 * parcel form is just the account list, which the Parcel constructor rebuilds in order.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Vector;

public class MigAccounts implements Parcelable, Iterable<MigAccount> {
	Vector<MigAccount> accounts = new Vector<MigAccount>();
	
	public MigAccounts() {
		
	}
	
	/**
	 * Returns the first account whose type equals the argument, with null matching only a null
	 * type. Returns null when nothing matches.
	 */
	public MigAccount findAccount(String type) {
		for(MigAccount i: accounts)
			if(i.getType() == null ? type == null : i.getType().equals(type))
				return i;
		return null;
	}
	
	public void addAccount(MigAccount account) {
		accounts.add(account);
	}
	
	public boolean isEmpty() {
		return accounts.isEmpty();
	}

	public int describeContents() {
		return 0;
	}

	public Iterator<MigAccount> iterator() {
		return accounts.iterator();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(accounts);
	}
	
    public static final Parcelable.Creator<MigAccounts> CREATOR = new Parcelable.Creator<MigAccounts>() {
        public MigAccounts createFromParcel(Parcel in) {
            return new MigAccounts(in);
        }

        public MigAccounts[] newArray(int size) {
            return new MigAccounts[size];
        }
    };
    
    MigAccounts(Parcel in) {
    	in.readList(accounts, MigAccount.class.getClassLoader());
    }

}
