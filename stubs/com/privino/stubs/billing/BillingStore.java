package com.privino.stubs.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Stand-in for the app store's billing service (not rebuilt). It owns nothing and sells nothing:
 * a buy request is answered "billing unavailable". Only a test's own call to setPurchased makes
 * an item owned. install() makes Robolectric hand this binder to the app's bind of the store's
 * billing intent.
 */
public class BillingStore extends Binder {
	private final Set<String> owned = new HashSet<String>();

	public static BillingStore install() {
		BillingStore store = new BillingStore();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	public void setPurchased(String sku) {
		owned.add(sku);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.readString();
		boolean has = owned.contains(data.readString());
		Bundle answer = new Bundle();
		// codes: FIRST_CALL_TRANSACTION asks for a purchase, the next for a buy screen
		if (code == FIRST_CALL_TRANSACTION) {
			answer.putInt("RESPONSE_CODE", has ? 0 : 8);
		} else {
			answer.putInt("RESPONSE_CODE", has ? 7 : 3);
		}
		reply.writeBundle(answer);
		return true;
	}
}
