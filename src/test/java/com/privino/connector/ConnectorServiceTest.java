package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.privino.connector.core.Base64Codec;
import com.privino.stubs.pc.PcClient;
import com.privino.stubs.providers.StubProviders;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectorServiceTest {
	ServiceController<ConnectorService> controller;
	ConnectorService service;
	Messenger messenger;
	PcClient pc;

	@Before
	public void startService() throws Exception {
		controller = Robolectric.buildService(ConnectorService.class).create();
		service = controller.get();
		messenger = new Messenger(service.onBind(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopService() throws Exception {
		if (pc != null)
			pc.close();
		send(7, 0);
		controller.destroy();
	}

	void send(int what, int arg1) throws Exception {
		messenger.send(Message.obtain(null, what, arg1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	PcClient connect(InetAddress address) throws Exception {
		pc = new PcClient(address, service.connector.getPort());
		return pc;
	}

	static List<Object> reply(Object... items) {
		return Arrays.asList(items);
	}

	/** An address of this machine other than loopback; null when it has none. */
	static InetAddress ownAddress() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (nif.isUp() && !nif.isLoopback())
				for (InetAddress address : Collections.list(nif.getInetAddresses()))
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address;
		return null;
	}

	/** A PC on Wi-Fi: the screen allows Wi-Fi, the PC connects from an address of this machine other than loopback. */
	PcClient connectFromNetwork() throws Exception {
		send(5, 2);
		InetAddress address = ownAddress();
		PcClient pc = connect(address != null ? address : InetAddress.getLoopbackAddress());
		if (address == null) { // only loopback here: the PC's authorization is taken back as the screen's Deny does
			pc.request(9, "connected");
			send(4, 0);
		}
		return pc;
	}

	@Test
	public void identifiesThePhone() throws Exception {
		ShadowTelephonyManager phone = shadowOf(service.getSystemService(TelephonyManager.class));
		phone.setSubscriberId("230011234567890");
		phone.setSimSerialNumber("8942011234567890");
		phone.setNetworkOperatorName("Carrier");
		service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("plugged", 2));
		send(5, 1);
		PcClient pc = connect(InetAddress.getLoopbackAddress());

		assertEquals(reply("0", "3", "com.privino.migrator|1.0", "0", "0"), pc.request(1, 3));
		assertEquals("5", pc.request(1, 9).get(0));
		assertEquals(reply("0", Build.MODEL, Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.VERSION.RELEASE, "35", Build.MANUFACTURER), pc.request(2));
		List<Object> imei = pc.request(3);
		assertEquals("0", imei.get(0));
		assertEquals(imei, pc.request(3));
		assertEquals(reply("0", "230011234567890", "8942011234567890"), pc.request(4));
		assertEquals("Carrier", pc.request(5).get(3));
		assertEquals(reply("0", "80", "100", "2"), pc.request(6));
		assertEquals(reply("0", "99", "32"), pc.request(7));
		assertEquals(4, pc.request(51).size());
		assertEquals(reply("0", "hello"), pc.request(9, "hello"));
	}

	@Test
	public void authorizesAPcFromTheNetwork() throws Exception {
		List<ConnectorMessage> screen = new ArrayList<ConnectorMessage>();
		Message hello = Message.obtain(null, 1);
		hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					msg.getData().setClassLoader(ConnectorMessage.class.getClassLoader());
					screen.add((ConnectorMessage) msg.getData().getParcelable("CM"));
				}
			}
		});
		messenger.send(hello);
		PcClient pc = connectFromNetwork();
		assertEquals(reply("5"), pc.request(5));
		assertEquals(reply("0"), pc.request(8, "guid-1", "Office PC", "1234"));
		shadowOf(Looper.getMainLooper()).idle();
		ConnectorMessage pin = null;
		for (ConnectorMessage m : screen)
			if (m.mCode == 3)
				pin = m;
		assertEquals("1234", pin.mUserMessage);
		assertEquals("Office PC", pin.mAuthorizedName);
		assertEquals(reply("21"), pc.request(8, "guid-1", "Office PC"));
		send(4, 1);
		assertEquals(reply("0"), pc.request(8, "guid-1", "Office PC"));
		assertEquals("0", pc.request(5).get(0));

		assertEquals(reply("0"), pc.request(8, "guid-2", "Other PC", "5678"));
		send(4, 0);
		assertEquals(reply("5"), pc.request(8, "guid-2", "Other PC"));
		assertEquals(reply("5"), pc.request(5));
	}

	@Test
	public void readsAndWritesContentProviders() throws Exception {
		StubProviders.register();
		ContentResolver resolver = service.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("account_name", "me@example.org");
		values.put("account_type", "com.example");
		Uri rawContact = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
		values.clear();
		values.put("raw_contact_id", ContentUris.parseId(rawContact));
		values.put("mimetype", "vnd.android.cursor.item/photo");
		values.put("data15", new byte[] { 1, 2, 3 });
		Uri photo = resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		values.put("address", "+420111");
		values.put("body", "first");
		resolver.insert(Uri.parse("content://sms/inbox"), values);
		values.put("body", "second");
		resolver.insert(Uri.parse("content://sms/inbox"), values);
		PcClient pc = connect(InetAddress.getLoopbackAddress());

		assertEquals(reply("0"), pc.request(11, "content://sms", reply("address", "body"), "address=?", reply("+420111"), "_id"));
		assertEquals(reply("0", "address", "body"), pc.request(13));
		assertEquals(reply("0", "2"), pc.request(14));
		assertEquals(reply("0", "+420111", "first"), pc.request(15));
		assertEquals(reply("0", "+420111", "second"), pc.request(15));
		assertEquals(reply("18"), pc.request(15));
		assertEquals(reply("0"), pc.request(11, "content://com.android.contacts/data", reply("mimetype", "*data15")));
		assertEquals(reply("0", "vnd.android.cursor.item/photo", "AQID"), pc.request(15));
		assertEquals(reply("0"), pc.request(11, "content://com.android.contacts/raw_contacts", reply("account_name")));
		assertEquals(reply("0"), pc.request(12));

		List<Object> inserted = pc.request(16, "content://sms/inbox", reply("address", "+420222", "body", "third"));
		assertEquals("0", inserted.get(0));
		String id = Uri.parse((String) inserted.get(1)).getLastPathSegment();
		assertEquals(reply("0", "1"), pc.request(17, "content://sms", reply("read", "1"), "_id=?", reply(id)));
		assertEquals(reply("0", "3"), pc.request(20, "content://sms", "read=0 OR read IS NULL OR read=1"));
		assertEquals(reply("0", "1"), pc.request(18, "content://sms", "_id=?", reply(id)));
		assertEquals(reply("0", "2"), pc.request(20, "content://sms"));
		assertEquals(reply("0", "AQID"), pc.request(19, photo.toString(), reply("data15")));
		byte[] bigPhoto = new byte[100]; // encoded with a line break after 72 bytes
		Arrays.fill(bigPhoto, (byte) 7);
		assertEquals(reply("0", "1"), pc.request(17, photo.toString(), reply("*data15", Base64Codec.encode(bigPhoto))));
		assertEquals(reply("0", Base64Codec.encode(bigPhoto)), pc.request(19, photo.toString(), reply("data15")));
	}

	@Test
	public void broadcastsToEveryBoundScreen() throws Exception {
		List<Integer> first = new ArrayList<Integer>(), second = new ArrayList<Integer>();
		for (List<Integer> screen : Arrays.asList(first, second)) {
			Message hello = Message.obtain(null, 1);
			hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					screen.add(msg.what);
				}
			});
			messenger.send(hello);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(second.contains(0));
		send(8, 0);
		assertTrue(first.contains(1) && second.contains(1));
	}

	@Test
	public void destroyStopsTheIdleTimer() throws Exception {
		java.util.Timer timer = service.connector.timer;
		stopService();
		try {
			timer.schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void stepsTheCursorInOrder() throws Exception {
		StubProviders.register();
		PcClient pc = connect(InetAddress.getLoopbackAddress());
		assertEquals(reply("6"), pc.request(13));
		assertEquals(reply("6"), pc.request(14));
		assertEquals(reply("6"), pc.request(12));
		assertEquals(reply("87"), pc.request(11));
		assertEquals(reply("0"), pc.request(11, "content://sms", reply("body")));
		assertEquals(reply("0", "0"), pc.request(14));
		assertEquals(reply("18"), pc.request(15));
		assertEquals(reply("0"), pc.request(12));
		assertEquals(reply("6"), pc.request(12));
	}

	@Test
	public void answersOnlyIdentityCommandsUntilAuthorized() throws Exception {
		PcClient pc = connectFromNetwork();
		assertEquals("0", pc.request(2).get(0));
		assertEquals("0", pc.request(3).get(0));
		assertEquals(reply("0", "x"), pc.request(9, "x"));
		assertEquals("0", pc.request(92).get(0));
		for (int command : new int[] { 5, 6, 7, 11, 16, 40, 51, 60, 68, 80, 90, 93, 99 })
			assertEquals(reply("5"), pc.request(command, "1"));

		service.getSharedPreferences("com.privino.connector", 0).edit().putString("mAuthorizedGuid", "guid-9").commit();
		assertEquals(reply("5"), pc.request(8, "guid-1", "Office PC"));
		assertEquals(reply("0"), pc.request(8, "guid-9", "Office PC"));
		assertEquals("0", pc.request(51).get(0));
	}

	@Test
	public void listsAndInstallsPackagesAndAccounts() throws Exception {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(service));
		accounts.addAccount(new Account("me@example.org", "com.example"));
		accounts.addAuthenticator("com.example");
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.contacts", "com.example", true, true) });
		PcClient pc = connect(InetAddress.getLoopbackAddress());

		List<Object> packages = pc.request(40);
		assertEquals("0", packages.get(0));
		assertTrue(packages.toString().contains("com.privino.migrator"));
		List<Object> details = pc.request(41, "com.privino.migrator", 0);
		assertEquals("0", details.get(0));
		assertEquals("com.privino.migrator", ((List<?>) details.get(1)).get(0));
		Settings.Global.putInt(service.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
		File apk = new File(service.getFilesDir(), "app.apk");
		new FileOutputStream(apk).write(new byte[] { 'P', 'K' });
		assertEquals(reply("0"), pc.request(43, apk.getPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(reply("1612"), pc.request(43, "/no/such.apk"));
		assertEquals(reply("0"), pc.request(44, "com.example.app"));
		Intent remove = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, remove.getAction());
		assertEquals("package:com.example.app", remove.getDataString());

		List<Object> all = pc.request(60);
		assertEquals("0", all.get(0));
		assertTrue(all.toString().contains("me@example.org"));
		assertEquals(reply("0", reply("me@example.org", "com.example")), pc.request(65));
		assertEquals("com.example", ((List<?>) pc.request(66).get(1)).get(0));
		assertEquals(reply("0", reply("com.example", "com.android.contacts", "1", "1")), pc.request(67));
	}

	@Test
	public void drivesThePhoneForThePc() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		StubProviders.register();
		PcClient pc = connect(InetAddress.getLoopbackAddress());

		assertEquals(reply("0"), pc.request(68, 2, "from the PC"));
		assertEquals(reply("0", "from the PC"), pc.request(68, 1));
		assertEquals("from the PC", service.connector.getClipboardHelper().itemAt(0));

		ExecutorService background = Executors.newSingleThreadExecutor();
		Future<List<Object>> sms = background.submit(() -> pc.request(80, "+420123456789", "Hello"));
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < 400 && smsManager.getLastSentTextMessageParams() == null; i++)
			Thread.sleep(20);
		assertEquals("+420123456789", smsManager.getLastSentTextMessageParams().getDestinationAddress());
		service.sendOrderedBroadcast(new Intent("com.privino.connector.SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reply("0"), sms.get(10, TimeUnit.SECONDS));
		// a long one goes in parts (split for the SIM's subscription, which Robolectric's telephony lacks); the
		// last part's sent notice files it in the Sent folder
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		String text = "A message longer than one part. ".repeat(6);
		sms = background.submit(() -> pc.request(80, "+420123456789", text));
		for (int i = 0; i < 400 && smsManager.getLastSentMultipartTextMessageParams() == null; i++)
			Thread.sleep(20);
		List<PendingIntent> parts = smsManager.getLastSentMultipartTextMessageParams().getSentIntents();
		service.sendOrderedBroadcast(shadowOf(parts.get(parts.size() - 1)).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reply("0"), sms.get(10, TimeUnit.SECONDS));
		Cursor sent = service.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "body" }, null, null, null);
		assertTrue(sent.moveToLast());
		assertEquals(text, sent.getString(0));
		sent.close();
		background.shutdown();

		assertEquals(reply("0"), pc.request(90, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertEquals(reply("0"), pc.request(91, "tel:123"));
		assertEquals(Intent.ACTION_CALL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertEquals(reply("0", "com.example.sms"), pc.request(94, 1));
		assertEquals(reply("0"), pc.request(94, 2, "com.privino.migrator"));
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void reportsStorageAndStatus() throws Exception {
		PcClient pc = connect(InetAddress.getLoopbackAddress());
		List<Object> storage = pc.request(52);
		assertEquals(reply("0", Environment.getExternalStorageDirectory().getAbsolutePath(), Environment.MEDIA_MOUNTED), storage);
		assertEquals("0", pc.request(52, Environment.DIRECTORY_MUSIC).get(0));
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		new FileOutputStream(song).write(1);
		assertEquals(reply("0", "1"), pc.request(53, song.getPath()));
		assertEquals(reply("0", "0"), pc.request(53, "/no/such.mp3"));
		ShadowStatFs.registerStats(song.getParent(), 100, 20, 10);
		assertEquals(reply("0", "4096", "100", "10", "20"), pc.request(50, song.getParent()));

		assertEquals(reply("0", "1"), pc.request(93, 1, "Copying contacts"));
		assertEquals(reply("0"), pc.request(99, 5, 10));
		assertEquals("Copying contacts", service.connector.statusMessage);
		assertEquals(5, service.connector.progressCurrent);
		assertEquals(10, service.connector.progressTotal);
		assertEquals(reply("0", "1"), pc.request(93, 2, "Alice"));
		assertEquals("Alice", service.connector.deviceName);

		assertEquals(reply("0", "38310"), pc.request(92));
		assertEquals(reply("87"), pc.request(77));
	}
}
