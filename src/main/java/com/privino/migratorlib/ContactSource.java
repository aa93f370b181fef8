/*
 * Abstract, cursor-like source of contacts with account filtering, counting and rewinding; create
 * chooses the implementation at runtime.
 */
package com.privino.migratorlib;

import android.content.Context;

public abstract class ContactSource {
	public abstract MigAccounts getAccounts();
	public abstract void filterByAccount(MigAccount account);
	public abstract MigContact next();
	public abstract void rewind();
	public abstract int getCount();
	public abstract MigAccounts getAllAccounts();

	public static ContactSource create(Context context) {
		ContactSource contactSource;
		try {
			// use the other reader when its class can be loaded
			Class.forName("com.privino.migratorlib.ContactsProviderReader");
			contactSource = new ContactsProviderReader(context);
		}
		catch (Exception ex) {
			contactSource = new ContactsProviderSource(context.getContentResolver());
		}
		return contactSource;
	}
}
