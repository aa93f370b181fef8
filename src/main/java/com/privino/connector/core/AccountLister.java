/*
 * Builds the list of contact-storage accounts a client can choose from, and writes it into SSE
 * reply trees along with raw lists of sync adapters, authenticators and accounts. listAccounts
 * merges two sources. For the contacts authority it first reads account rows from the contacts
 * provider's settings table, then adds AccountManager accounts that findAccount does not already
 * match. Each entry takes its label and icon from the matching authenticator description, and its
 * sync and visibility flags from the matching sync adapter. writeMigAccounts calls listAccounts
 * and writes each result as one child of ten values.
 */
package com.privino.connector.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.privino.migrator.R;

import java.io.ByteArrayOutputStream;

@TargetApi(5)
public class AccountLister {

	/**
	 * authority selects the provider. An empty string skips the contacts-provider pass and the
	 * syncability filter, and lets the adapter lookup match any authority. Provider rows come
	 * first in the result, then the remaining AccountManager accounts.
	 */
	public static MigAccounts listAccounts(Context context, String authority) {
		AccountManager am = AccountManager.get(context);
		AuthenticatorDescription[] authTypes = am.getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		SyncAdapterType[] adapterTypes2 = ContentResolver.getSyncAdapterTypes();
		MigAccounts accs = new MigAccounts();

		ContentResolver cr = context.getContentResolver();

		if ("com.android.contacts".equals(authority)) {
			Cursor c = cr.query(ContactsContract.Settings.CONTENT_URI, new String[] {}, "", null, "");
			try {

			int accountNameIdx = c.getColumnIndex(ContactsContract.Settings.ACCOUNT_NAME);
			int accountTypeIdx = c.getColumnIndex(ContactsContract.Settings.ACCOUNT_TYPE);
			// DATA_SET may be absent from the cursor; getColumnIndex then returns -1 and the data
			// set falls back to an empty string below.
			int dataSetIdx = c.getColumnIndex(ContactsContract.Settings.DATA_SET);
			
			if (c.moveToFirst()) {
				do {
					String accName = c.getString(accountNameIdx);
					String accType = c.getString(accountTypeIdx);
					// A null type becomes "" so the suffix checks below need no null checks.
					if (accType == null)
						accType = "";

					if (accType.endsWith(".my_profile"))   //ignore contacts in my profile (e.g. "device name")
						continue;
					
					String dataSet = dataSetIdx == -1 ? "" : c.getString(dataSetIdx);
					
					// The default display name is the phone-memory label for types ending in
					// .phone and for the one type listed by name, and the SIM or SIM2 label for
					// .sim and .sim2 types. Any other type uses the account name. An authenticator
					// label found below replaces it.
					String dspName = (accType.endsWith(".phone") || accType.equals(
					"com.htc.android.pcsc")) ? context.getString(R.string.con_account_PhoneMemory) : //
					(accType.endsWith(".sim")) ? context.getString(R.string.con_account_SIM) : //
					(accType.endsWith(".sim2")) ? context.getString(R.string.con_account_SIM2) : //
							accName;

					// A row with a non-empty data set is not syncable by default; a matching sync
					// adapter recomputes this but still requires an empty data set.
					boolean sync = dataSet == null || dataSet.length() <= 0 ;
					boolean visible = !accType.endsWith(".my_profile");

					
					// SIM accounts are marked not syncable unless the SIM is ready. If the
					// telephony lookup throws, continue drops the row entirely.
					if (accType.endsWith(".sim") || accType.endsWith(".simcard")) {
						try {
							TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							if (tManager.getSimState() != TelephonyManager.SIM_STATE_READY)
								sync = false;
						} catch (Exception e) {
							continue;
						}
					}
					
					String iconData = "";

					String svcAuthority = authority;
					boolean unlinked = false;

					// Every authenticator is scanned, not just the first match, so if several
					// share the type, the last one with a label wins. Authenticators without a
					// label resource are skipped for the icon too.
					for (AuthenticatorDescription desc : authTypes) {
						if (desc.labelId != 0) {
							if (desc.type.equals(accType)) {
								
								CharSequence csc = pm.getText(desc.packageName, desc.labelId, null);

								dspName = csc != null ? csc.toString() : dspName;

								Drawable icon = desc.iconId != 0 ? pm.getDrawable(desc.packageName, desc.iconId, null) : null;

								if (icon != null) {
									Bitmap bmp = AndroidCompat.toBitmap(icon);

									ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
									// PNG is lossless, so the quality argument 0 does not change
									// the image; the bytes are then Base64-encoded into a string
									// for the reply.
									bmp.compress(Bitmap.CompressFormat.PNG, 0, bmpStream);

									byte[] bitMapData = bmpStream.toByteArray();

									iconData = Base64Codec.encode(bitMapData);
								}

							}
						}
					}

					// The first adapter that serves both this account type and the requested
					// authority decides the flags. Types ending in .localcontacts stay visible and
					// are never marked unlinked. With no match, the defaults above remain and
					// unlinked stays false.
					for (SyncAdapterType adptT : adapterTypes2) {
						if (adptT.accountType.equals(accType) && adptT.authority.equals(authority)) {
							sync = adptT.supportsUploading() && (dataSet == null || dataSet.length() == 0);
							visible = adptT.isUserVisible() || accType.endsWith(".localcontacts");
							svcAuthority = adptT.authority;
							unlinked = !accType.endsWith(".localcontacts");
							break;
						}
					}

					MigAccount migAccount = new MigAccount();
					
					migAccount.accountName = accName;
					migAccount.accountType = accType;
					migAccount.displayName = dspName;
					migAccount.authority = svcAuthority;
					migAccount.dataSet = dataSet != null ? dataSet : "";
					migAccount.syncable = sync ? 1 : 0;
					migAccount.visible = visible ? 1 : 0;
					migAccount.iconData = iconData;
					migAccount.unlinked = unlinked ? 1 : 0;

					accs.addAccount(migAccount);

				} while (c.moveToNext());

			}

			} finally {
				// The cursor is closed in finally, so an exception while reading rows still
				// releases it.
				c.close();
			}

		}
		
		// This second pass covers AccountManager accounts. When the authority is longer than one
		// character, accounts whose getIsSyncable result for it is 0 (not syncable) or negative
		// (unknown) are skipped.
		for (Account account : am.getAccounts()) {
			if(authority.length() > 1 && ContentResolver.getIsSyncable(account, authority) < 1)
				continue;

			String iconData = "";
			String svcAuthority = authority;

			String name = "";
			boolean sync = false;
			boolean visible = false;
			boolean unlinked = false;

			// Unlike the first pass, the display name here is only the authenticator label, and
			// stays "" when none is found.
			for (AuthenticatorDescription desc : authTypes) {
				if (desc.labelId != 0) {
					if (desc.type.equals(account.type)) {

						CharSequence csc = pm.getText(desc.packageName, desc.labelId, null);

						name = csc != null ? csc.toString() : "";

						Drawable icon = desc.iconId != 0 ? pm.getDrawable(desc.packageName, desc.iconId, null) : null;

						if (icon != null) {
							Bitmap bmp = AndroidCompat.toBitmap(icon);

							ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.PNG, 0, bmpStream);

							byte[] bitMapData = bmpStream.toByteArray();

							iconData = Base64Codec.encode(bitMapData);
						}

					}
				}
			}

			for (SyncAdapterType adptT : adapterTypes2) {
				// An empty authority matches this type's first adapter for any authority. sync
				// needs both upload support and user visibility.
				if (adptT.accountType.equals(account.type) && (authority.length() == 0 || adptT.authority.equals(authority))) {
					sync = adptT.supportsUploading() & adptT.isUserVisible();
					visible = adptT.isUserVisible();
					svcAuthority = adptT.authority;
					unlinked = !account.type.endsWith(".localcontacts");
					break;
				}
			}

			// Rows already read from the contacts provider take precedence. The lookup string
			// joins name and type with a colon, so name work and type com.example.sync give
			// work:com.example.sync.
			MigAccount match = accs.findAccount(account.name + ":" + account.type);
			
			if(match == null) {
				
				MigAccount migAccount = new MigAccount();
				
				migAccount.accountName = account.name;
				migAccount.accountType = account.type;
				migAccount.displayName = name;
				migAccount.authority = svcAuthority;
				migAccount.dataSet = "";
				migAccount.syncable = sync ? 1 : 0;
				migAccount.visible = visible ? 1 : 0;
				migAccount.iconData = iconData;
				migAccount.unlinked = unlinked ? 1 : 0;

				accs.addAccount(migAccount);
				
			}
			
		}

		return accs;
	}

	/**
	 * Writes one child per registered sync adapter: account type, authority, then 1 or 0 for
	 * user-visible and for supports-uploading.
	 */
	static void writeSyncAdapters(SSE reply, Context context) {

		SyncAdapterType adptTypes[] = ContentResolver.getSyncAdapterTypes();
		for (SyncAdapterType adptT : adptTypes) {
			SSE rAdpt = reply.newChild();
			rAdpt.addString(adptT.accountType);
			rAdpt.addString(adptT.authority);
			rAdpt.addInt(adptT.isUserVisible() ? 1 : 0);
			rAdpt.addInt(adptT.supportsUploading() ? 1 : 0);
		}
	}

	/**
	 * Optional request element 1 filters by authenticator type. Without it, every authenticator is
	 * written. Each one is written as type, label ("" if none) and Base64 PNG icon ("" if none).
	 */
	static void writeAuthenticators(SSE request, SSE reply, Context context) {

		AccountManager am = AccountManager.get(context);
		AuthenticatorDescription[] authTypes = am.getAuthenticatorTypes();
		PackageManager pm2 = context.getPackageManager();

		String type = request.size() > 1 ? request.get(1).value : null;

		for (AuthenticatorDescription desc : authTypes) {

			if (type == null || type.equals(desc.type)) {
				SSE rAuth = reply.newChild();
				rAuth.addString(desc.type);

				CharSequence csc = desc.labelId != 0 ? pm2.getText(desc.packageName, desc.labelId, null) : null;
				if (csc == null)
					csc = "";

				rAuth.addString(csc.toString());

				Drawable icon = desc.iconId != 0 ? pm2.getDrawable(desc.packageName, desc.iconId, null) : null;

				String iconData = "";

				if (icon != null) {
					Bitmap bmp = AndroidCompat.toBitmap(icon);

					ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 0, bmpStream);

					byte[] bitMapData = bmpStream.toByteArray();

					iconData = Base64Codec.encode(bitMapData);

				}

				rAuth.addString(iconData);
			}
		}
	}

	/**
	 * Writes one child per AccountManager account, name then type, with no filtering.
	 */
	static void writeAccounts(SSE reply, Context context) {

		AccountManager am = AccountManager.get(context);

		Account accounts[] = am.getAccounts();

		for (Account acc : accounts) {
			SSE rAcc = reply.newChild();
			rAcc.addString(acc.name);
			rAcc.addString(acc.type);
		}
	}

	static void writeMigAccounts(SSE request, SSE reply, Context context) {

		// Request element 1 is the authority. When it is absent, "" lists accounts as described on
		// listAccounts.
		String authority = request.size() > 1 ? request.get(1).value : "";

		MigAccounts accs = listAccounts(context, authority);
		
		if(accs.isEmpty()) {
			
			// No accounts found: report the phone memory as the only one
			
			MigAccount account = new MigAccount();
			
			account.authority = "";
			account.accountName = "";
			account.accountType = "";
			account.displayName = context.getString(R.string.con_account_PhoneMemory);
			account.visible = 1;
			account.syncable = 1;
			account.unlinked = 0; 
			account.flags = 0;
			
			accs.addAccount(account);

		
		}
		
		// The ten fields go out in this fixed order: name, display name, type, authority,
		// syncable, visible, data set, icon, unlinked, flags.
		for(MigAccount account : accs) {
			
			SSE rAcc = reply.newChild();
			rAcc.addString(account.accountName);
			rAcc.addString(account.displayName);
			rAcc.addString(account.accountType);			
			rAcc.addString(account.authority);
			rAcc.addInt(account.syncable);
			rAcc.addInt(account.visible);
			rAcc.addString(account.dataSet);
			rAcc.addString(account.iconData);
			rAcc.addInt(account.unlinked);
			rAcc.addInt(account.flags);
		}
	}
}
