package com.privino.pbapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privino.migrator.ProUpgradeManager;
import com.privino.migrator.R;
import com.privino.stubs.billing.BillingStore;
import com.privino.stubs.bluetooth.RemotePhone;
import com.privino.stubs.providers.StubProviders;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RemotePhone.DeviceShadow.class, RemotePhone.SocketShadow.class, BluetoothImportTest.FrameworkDialogs.class })
public class BluetoothImportTest
{
	/** Managed dialogs as the framework shows them: Robolectric's skip the dialog's onCreate before onPrepareDialog. */
	@Implements(Activity.class)
	public static class FrameworkDialogs extends ShadowActivity
	{
		@RealObject
		Activity activity;

		@Implementation
		protected void showDialog(int id)
		{
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Dialogs
		{
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	static final String CARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:%s;%s;;;\r\nTEL;CELL:+1555000%d\r\nTEL;WORK:+1555100%d\r\nTEL;WORK;FAX:+15552000\r\n"
		+ "EMAIL;INTERNET:%s@example.com\r\nORG:Acme\r\nADR;HOME:;;%d Main St;Springfield;IL;62701;\r\nEND:VCARD\r\n";

	@Before
	public void setUp()
	{
		StubProviders.register();
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 1500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** The alert dialog that shows now, once the progress dialogs have gone. */
	static AlertDialog dialog() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	/** The hub has bound the store, Pro bought there; the intro screen's Continue starts the next screen. */
	static Intent openBluetoothImport()
	{
		BillingStore.install().setPurchased("pro_upgrade");
		Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
		ProUpgradeManager.getInstance().setUpBilling(hub);
		shadowOf(Looper.getMainLooper()).idle();
		PbapInfoActivity info = Robolectric.buildActivity(PbapInfoActivity.class).setup().get();
		info.findViewById(R.id.tlClose).performClick();
		return shadowOf(info).getNextStartedActivity();
	}

	/** Bluetooth import opened with Pro bought; discovery finds the phones. */
	static PbapMainActivity discover(RemotePhone... phones)
	{
		PbapMainActivity main = Robolectric.buildActivity(PbapMainActivity.class, openBluetoothImport()).setup().get();
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (RemotePhone phone : phones)
			main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone.device));
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static PbapMainActivity tapFirstDevice(RemotePhone phone)
	{
		PbapMainActivity main = discover(phone);
		ListView list = (ListView) main.findViewById(R.id.pbapDeviceList);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		return main;
	}

	static RemotePhone phonebook(int cards)
	{
		RemotePhone phone = RemotePhone.add("00:11:22:33:44:55", "Old phone", BluetoothClass.Device.Major.PHONE, true);
		String[] names = { "Doe;John", "Roe;Jane", "Poe;Max" };
		for (int k = 0; k < cards; k++) {
			String[] name = names[k % 3].split(";");
			phone.vCards.add(String.format(CARD, name[0], name[1], k, k, name[1].toLowerCase(), k));
		}
		return phone;
	}

	static Cursor query(Uri uri, String selection, String... args)
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, "_id");
	}

	@Test
	public void discoveryListsTheDevicesWithNamesAndIcons() throws Exception
	{
		RemotePhone phone = RemotePhone.add("00:11:22:33:44:55", "Old phone", BluetoothClass.Device.Major.PHONE, true);
		RemotePhone laptop = RemotePhone.add("00:11:22:33:44:66", "Laptop", BluetoothClass.Device.Major.COMPUTER, false);
		PbapMainActivity main = discover(phone, laptop);

		ListView list = (ListView) main.findViewById(R.id.pbapDeviceList);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		String[] names = new String[2];
		int[] icons = new int[2];
		for (int i = 0; i < 2; i++) {
			names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.pbap_text1)).getText() + " "
				+ ((TextView) list.getChildAt(i).findViewById(R.id.pbap_text2)).getText();
			icons[i] = shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.pbap_image1)).getDrawable()).getCreatedFromResId();
		}
		assertEquals("[Old phone 00:11:22:33:44:55, Laptop [NOT PAIRED] 00:11:22:33:44:66]", Arrays.toString(names));
		assertEquals(R.drawable.hardware_phone, icons[0]);
		assertEquals(R.drawable.hardware_computer, icons[1]);
		assertEquals(0, main.findViewById(R.id.pbapDiscover).getVisibility());
	}

	@Test
	public void importsContactsIntoTheChosenAccount() throws Exception
	{
		for (String account : new String[] { "home@example.com", "work@example.com", null }) { // null: the local account
			ContentValues values = new ContentValues();
			values.put("account_name", account);
			values.put("account_type", account == null ? null : "com.example");
			org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
		}
		tapFirstDevice(phonebook(3));
		AlertDialog items = dialog(); // contacts and messages, both ticked
		shadowOf(items).clickOnItem(1);
		items.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(dialog()).clickOnItem(1); // work@example.com
		assertEquals("Imported 3 contacts", message(dialog()));

		Cursor raw = query(ContactsContract.RawContacts.CONTENT_URI, "account_name=? AND account_type=?", "work@example.com", "com.example");
		assertEquals(3, raw.getCount());
		raw.moveToFirst();
		Cursor data = query(ContactsContract.Data.CONTENT_URI, "raw_contact_id=?", raw.getString(raw.getColumnIndex("_id")));
		StringBuilder rows = new StringBuilder();
		while (data.moveToNext())
			rows.append(data.getString(data.getColumnIndex("mimetype")).substring(24)).append(' ')
				.append(data.getString(data.getColumnIndex("data1"))).append(' ').append(data.getString(data.getColumnIndex("data2"))).append(' ')
				.append(data.getString(data.getColumnIndex("data3"))).append(' ').append(data.getString(data.getColumnIndex("data7"))).append('\n');
		assertEquals("name null John Doe null\nphone_v2 +15550000 2 null null\nphone_v2 +15551000 3 null null\nphone_v2 +15552000 4 null null\n"
			+ "email_v2 john@example.com 3 null null\norganization Acme 1 null null\npostal-address_v2  1 null Springfield\n", rows.toString());
	}

	@Test
	public void importsMessagesFromTheModem() throws Exception
	{
		RemotePhone phone = RemotePhone.add("00:11:22:33:44:55", "Old phone", BluetoothClass.Device.Major.PHONE, true);
		phone.phonebook = false;
		phone.messages.addAll(Arrays.asList(
			"1,0791447758100650040B915155214365F70000421020304050400BC8329BFD06DDDF723619", null,
			"0,0791447758100650040C91246020214365000842304050607040120044006F0062007200FD002000640065006E",
			"3,079144775810065011000B915155214365F70000AA0CD37219947FD741613AA806"));
		tapFirstDevice(phone);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Import messages from another phone?"
		message(dialog());

		Cursor sms = query(Uri.parse("content://sms"), null);
		StringBuilder rows = new StringBuilder();
		while (sms.moveToNext())
			rows.append(sms.getString(sms.getColumnIndex("address"))).append(' ').append(sms.getString(sms.getColumnIndex("body")))
				.append(' ').append(sms.getInt(sms.getColumnIndex("type"))).append(' ').append(sms.getLong(sms.getColumnIndex("date")) > 0).append('\n');
		assertEquals("+15551234567 Hello world 1 true\n+420602123456 Dobr\u00fd den 1 true\n+15551234567 See you at 5 2 true\n", rows.toString());
		sms.moveToFirst();
		assertEquals(1704161045000L, sms.getLong(sms.getColumnIndex("date"))); // 2024-01-02 03:04:05 at UTC+1
	}

	@Test
	public void deviceWithNeitherServiceCannotBeRead() throws Exception
	{
		RemotePhone phone = RemotePhone.add("00:11:22:33:44:55", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO, true);
		phone.phonebook = false;
		phone.modem = false;
		tapFirstDevice(phone);
		waitFor(() -> "Unable to read contacts and/or SMSs".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void droppedConnectionAsksToTryAgainAndTheRetryImports() throws Exception
	{
		RemotePhone phone = phonebook(2);
		tapFirstDevice(phone);
		AlertDialog confirm = dialog();
		phone.connectionsToDrop = 1;
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog retry = dialog();
		assertEquals("Connection to device failed. Try again?", message(retry));
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Imported 2 contacts", message(dialog()));
	}

	/** A phone store that takes no writes, as without the write permission. */
	public static class ReadOnlyContacts extends com.privino.stubs.providers.ContactsProvider
	{
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			throw new SecurityException("read-only");
		}
	}

	public static class ReadOnlyMessages extends com.privino.stubs.providers.TelephonyProvider
	{
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			throw new SecurityException("read-only");
		}
	}

	@Test
	public void whatCannotBeSavedAsksToTryAgainInsteadOfReportingAnImport() throws Exception
	{
		Robolectric.setupContentProvider(ReadOnlyContacts.class, "com.android.contacts");
		RemotePhone phone = phonebook(1);
		phone.modem = false;
		tapFirstDevice(phone);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog retry = dialog();
		assertEquals("Connection to device failed. Try again?", message(retry));
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		android.content.pm.ProviderInfo sms = new android.content.pm.ProviderInfo();
		sms.authority = "sms";
		Robolectric.buildContentProvider(ReadOnlyMessages.class).create(sms);
		phone = RemotePhone.add("00:11:22:33:44:77", "Other phone", BluetoothClass.Device.Major.PHONE, true);
		phone.phonebook = false;
		phone.messages.add("1,0791447758100650040B915155214365F70000421020304050400BC8329BFD06DDDF723619");
		tapFirstDevice(phone);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Connection to device failed. Try again?", message(dialog()));
	}

	@Test
	public void phonebookIsFetchedInSlicesOfFiftySpreadOverObexPackets() throws Exception
	{
		RemotePhone phone = phonebook(120);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInfo device = new DeviceInfo();
		device.address = phone.device.getAddress();
		device.selected = true;
		new ImportTask(activity, device, "", "").run();
		assertEquals("[0+50, 50+50, 100+20]", phone.slices.toString());
		assertEquals(120, query(ContactsContract.RawContacts.CONTENT_URI, null).getCount());
		assertEquals("Imported 120 contacts", message(dialog()));
	}
}
