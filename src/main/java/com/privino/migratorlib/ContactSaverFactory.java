/*
 * Builds ContactSaverV2 when its class loads and constructs; any exception from either step falls
 * back to ContactSaverV1.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;

class ContactSaverFactory {
	static ContactSaver create(ContentResolver cr) {
		try {
			Class.forName("com.privino.migratorlib.ContactSaverV2");
			return new ContactSaverV2(cr);
		} catch (Exception ex) {
			return new ContactSaverV1(cr);
		}
	}
}
