package com.privino.stubs.providers;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Registers the stand-ins for the phone's system providers with Robolectric's ContentResolver: contacts
 * (com.android.contacts) and telephony (sms, mms, mms-sms), each fresh and empty.
 */
public final class StubProviders {
	private StubProviders() {
	}

	public static void register() {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		ProviderInfo telephony = new ProviderInfo();
		telephony.authority = "sms;mms;mms-sms";
		Robolectric.buildContentProvider(TelephonyProvider.class).create(telephony);
	}
}
