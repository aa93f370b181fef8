package com.privino.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.restore.item.ContactsContact;
import com.privino.restore.item.ContactsContactData;
import com.privino.restore.item.Group;
import com.privino.restore.item.Sms;
import com.privino.stubs.providers.ContactsProvider;
import com.privino.stubs.providers.StubProviders;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivity3Test {
	private static final String[] HEADER = { "USERPATH", "PRODUCT", "MODEL", "BUILD", "IMEI", "SNAPSHOTTIME", "USER",
			"OWNER", "GENERATIONTIME", "GENERATIONDATE", "ANDREPORTVERSION" };
	private static final byte[] PHOTO = { 1, 2, 3, 4 };
	private final List<Runnable> background = new ArrayList<Runnable>();
	private ContentResolver resolver;

	@Before
	public void setUp() {
		StubProviders.register();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** One XStream object stream of a .mea: root MEREPORT, the 11 header strings, then one element a record. */
	static String stream(String model, Object... records) throws Exception {
		XStream xs = new XStream();
		Group.registerXMLAliases(xs);
		ContactsContact.registerXMLAliases(xs);
		Sms.registerXMLAliases(xs);
		StringWriter text = new StringWriter();
		PrettyPrintWriter writer = new PrettyPrintWriter(text);
		ObjectOutputStream out = xs.createObjectOutputStream(writer, "MEREPORT");
		for (String name : HEADER) {
			writer.startNode(name);
			writer.setValue(name.equals("MODEL") ? model : name.toLowerCase());
			writer.endNode();
		}
		for (Object record : records)
			out.writeObject(record);
		out.close();
		return text.toString();
	}

	/** A .mea in external storage's root: a zip of entry names and their texts. */
	static File mea(String name, String... entries) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return file;
	}

	static Group group(long id, String title) {
		Group group = new Group();
		group.id = id;
		group.title = title;
		return group;
	}

	static ContactsContactData data(String mimetype, String data1, String data2) {
		ContactsContactData row = new ContactsContactData();
		row.mimetype = mimetype;
		row.data1 = data1;
		row.data2 = data2;
		return row;
	}

	static ContactsContact contact(long id, String name, long groupId, ContactsContactData... rows) {
		ContactsContact contact = new ContactsContact();
		contact.id = id;
		contact.data = new ArrayList<ContactsContactData>(Arrays.asList(rows));
		contact.data.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null));
		contact.data.add(data(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null));
		return contact;
	}

	static Sms sms(String address, String body, int type) {
		Sms sms = new Sms();
		sms.address = address;
		sms.body = body;
		sms.mType = type;
		sms.date = new Date(1700000000000L);
		return sms;
	}

	File contactsMea(String model) throws Exception {
		ContactsContactData photo = data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, null, null);
		photo.data15 = PHOTO;
		return mea("contacts.mea", "groups.xml", stream(model, group(7, "Family"), group(9, "Work")),
				"contacts.xml", stream(model,
						contact(1, "Alice", 7, data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+420111", "2"),
								data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+420222", "1"),
								data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.org", "1"),
								data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", "1"), photo),
						contact(2, "Bob", 9, data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+420333", "2"),
								data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.org", "2")),
						contact(3, "Carl", 7, data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+420444", "3"))));
	}

	void phoneHoldsOneOtherContact() {
		ContentValues values = new ContentValues();
		values.put("account_name", "me@example.org");
		values.put("account_type", "com.google");
		long raw = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
		values = new ContentValues();
		values.put("raw_contact_id", raw);
		values.put("mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", "Old");
		resolver.insert(Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put("title", "Old group");
		resolver.insert(Groups.CONTENT_URI, values);
	}

	RestoreActivity3 open(File file) {
		Intent intent = new Intent().putExtra("backup_file", file.getPath());
		return Robolectric.buildActivity(RestoreActivity3.class, intent).setup().get();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start, confirm, and let the restore run to its result dialog. */
	void restore(RestoreActivity3 activity) {
		activity.findViewById(R.id.start_bt).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		runBackground();
	}

	void runBackground() {
		while (!background.isEmpty())
			background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> column(Uri uri, String column, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = resolver.query(uri, new String[] { column }, selection, args, column);
		while (cursor.moveToNext())
			values.add(cursor.getString(0));
		cursor.close();
		return values;
	}

	String rawContactOf(String name) {
		return column(Data.CONTENT_URI, "raw_contact_id", "mimetype=? AND data1=?",
				CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name).get(0);
	}

	String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void restoresContactsInTheirGroupsWithFieldsAndPhoto() throws Exception {
		phoneHoldsOneOtherContact();
		RestoreActivity3 activity = open(contactsMea(Build.MODEL));
		restore(activity);

		assertEquals(3, column(RawContacts.CONTENT_URI, "_id", null).size());
		assertEquals(Arrays.asList("Alice", "Bob", "Carl"), column(Data.CONTENT_URI, "data1", "mimetype=?",
				CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("Family", "Work"), column(Groups.CONTENT_URI, "title", null));
		String alice = rawContactOf("Alice");
		assertEquals(Arrays.asList("+420111", "+420222"), column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
				alice, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("alice@example.org"), column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
				alice, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("Acme"), column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
				alice, CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
		Cursor photo = resolver.query(Data.CONTENT_URI, new String[] { "data15" }, "raw_contact_id=? AND mimetype=?",
				new String[] { alice, CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		assertTrue(photo.moveToFirst());
		assertArrayEquals(PHOTO, photo.getBlob(0));
		photo.close();
		String family = column(Groups.CONTENT_URI, "_id", "title=?", "Family").get(0);
		String work = column(Groups.CONTENT_URI, "_id", "title=?", "Work").get(0);
		String membership = CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
		assertEquals(Arrays.asList(family), column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?", alice, membership));
		assertEquals(Arrays.asList(work), column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?", rawContactOf("Bob"), membership));

		String log = ((TextView) activity.findViewById(R.id.log_tv)).getText().toString();
		assertTrue(log, log.contains("Step 1: Groups") && log.contains("Step 2: Contacts") && log.contains("contacts: 3 of 3 restored"));
		assertEquals("Restore done", dialogTitle());
	}

	@Test
	public void restoresExactlyTheMessagesOfTheBackup() throws Exception {
		ContentValues old = new ContentValues();
		old.put("address", "+420999");
		old.put("body", "old");
		resolver.insert(Uri.parse("content://sms"), old);
		File file = mea("sms.mea", "sms.xml", stream(Build.MODEL, sms("+420111", "one", 1), sms("+420111", "two", 2),
				sms("+420222", "three", 1), sms("+420222", "four", 2)));
		restore(open(file));

		assertEquals(Arrays.asList("four", "one", "three", "two"), column(Uri.parse("content://sms"), "body", null));
		assertEquals(Arrays.asList("+420111"), column(Uri.parse("content://sms"), "address", "body=? AND type=?", "two", "2"));
		assertEquals("Restore done", dialogTitle());
	}

	@Test
	public void backConfirmedCancelsTheRestore() throws Exception {
		phoneHoldsOneOtherContact();
		RestoreActivity3 activity = open(contactsMea(Build.MODEL));
		activity.findViewById(R.id.start_bt).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		runBackground();

		assertEquals(Arrays.asList("Old"), column(Data.CONTENT_URI, "data1", null));
		assertEquals(activity.getString(R.string.l_restore_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Header and device check: a file of another model stops before anything is cleared, and asks. */
	@Test
	public void aBackupOfAnotherModelAsksFirst() throws Exception {
		phoneHoldsOneOtherContact();
		restore(open(contactsMea("Other Phone 3")));
		assertEquals(Arrays.asList("Old"), column(Data.CONTENT_URI, "data1", null));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("different device"));

		click(DialogInterface.BUTTON_POSITIVE);
		runBackground();
		assertEquals(3, column(RawContacts.CONTENT_URI, "_id", null).size());
		assertEquals("Restore done", dialogTitle());
	}

	@Test
	public void aDamagedBackupEndsOnTheFailureDialogAndKeepsThePhonesData() throws Exception {
		phoneHoldsOneOtherContact();
		String contacts = stream(Build.MODEL, contact(1, "Alice", 7));
		RestoreActivity3 activity = open(mea("damaged.mea", "contacts.xml", contacts.substring(0, contacts.length() / 2)));
		restore(activity);

		assertEquals(Arrays.asList("Old"), column(Data.CONTENT_URI, "data1", null));
		assertEquals(activity.getString(R.string.l_restore_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Allowed types: a record of a class outside the restore packages is refused, not built. */
	@Test
	public void refusesRecordsOfOtherClasses() throws Exception {
		String sms = stream(Build.MODEL, sms("+420111", "one", 1)).replace("</MEREPORT>",
				"<java.io.File><path>/x</path></java.io.File></MEREPORT>");
		RestoreActivity3 activity = open(mea("other.mea", "sms.xml", sms));
		restore(activity);

		String log = ((TextView) activity.findViewById(R.id.log_tv)).getText().toString();
		assertTrue(log, log.contains("Damaged backup data"));
		assertEquals(activity.getString(R.string.l_restore_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Clear before write: when the phone's rows can't all be deleted, no record is written. */
	@Test
	public void writesNothingWhenTheClearFails() throws Exception {
		Robolectric.setupContentProvider(UndeletableContacts.class, "com.android.contacts");
		phoneHoldsOneOtherContact();
		restore(open(contactsMea(Build.MODEL)));

		assertEquals(Arrays.asList("Old"), column(Data.CONTENT_URI, "data1", null));
		assertEquals(Arrays.asList("Old group"), column(Groups.CONTENT_URI, "title", null));
	}

	public static class UndeletableContacts extends ContactsProvider {
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
