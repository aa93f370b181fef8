/*
 * Picks a contact loader: ContactLoaderV2 when it loads and constructs without error, otherwise
 * ContactLoaderV1 on the context's content resolver.
 */
package com.privino.migratorlib;

import android.content.Context;

class ContactLoaderFactory {
	static ContactLoader create(Context c) {
		ContactLoader result;
		try {
			Class.forName("com.privino.migratorlib.ContactLoaderV2");
			result = new ContactLoaderV2(c);
		} catch (Exception | LinkageError e) {
			result = new ContactLoaderV1(c.getContentResolver());
		}
		return result;
	}	
}
