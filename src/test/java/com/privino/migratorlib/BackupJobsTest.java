package com.privino.migratorlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.privino.migratorlib.VendorCloudJobsTest.dialog;
import static com.privino.migratorlib.VendorCloudJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.privino.migrator.R;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.SmsEntry;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.model.MessageAttachment;
import com.privino.stubs.providers.StubProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The local backup, its import into an empty phone or the archive, and an empty phone, run on the
 * stand-in providers.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts"), DATA = Uri.parse("content://com.android.contacts/data");
	static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 }, PICTURE = { (byte) 0xff, (byte) 0xd8, 9, 8, 7, 6 };
	Context context;
	ContentResolver cr;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		StubProviders.register();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
	}

	long contact(String account, String first, String last) {
		ContentValues v = new ContentValues();
		v.put("account_name", account);
		v.put("account_type", "com.example.sync");
		long raw = ContentUris.parseId(cr.insert(RAW, v));
		data(raw, "name", "data2", first, "data3", last);
		data(raw, "nickname", "data1", first.substring(0, 2));
		data(raw, "phone_v2", "data1", "+420111" + raw, "data2", 2);
		data(raw, "phone_v2", "data1", "+420222" + raw, "data2", 3);
		data(raw, "email_v2", "data1", first + "@example.com", "data2", 1);
		data(raw, "organization", "data1", "Smith & Sons <Ltd>", "data2", 1, "data4", "Boss", "data6", "Sells");
		data(raw, "postal-address_v2", "data2", 1, "data4", "Main 1", "data6", "Old Town", "data7", "Prague", "data9", "11000", "data10", "CZ");
		return raw;
	}

	void data(long raw, String mime, Object... kv) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", raw);
		v.put("mimetype", "vnd.android.cursor.item/" + mime);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof byte[])
				v.put((String) kv[i], (byte[]) kv[i + 1]);
			else
				v.put((String) kv[i], kv[i + 1].toString());
		cr.insert(DATA, v);
	}

	void sms(String address, int type, long seconds, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("type", type);
		v.put("date", seconds * 1000);
		v.put("read", 1);
		v.put("body", body);
		cr.insert(Uri.parse("content://sms"), v);
	}

	/** An MMS with a text and a picture part in box (1 inbox, 2 sent). */
	void mms(int box, String address) throws Exception {
		ContentValues v = new ContentValues();
		v.put("msg_box", box);
		v.put("date", 1500000300L);
		String id = cr.insert(Uri.parse("content://mms"), v).getLastPathSegment();
		v.clear();
		v.put("address", address);
		v.put("type", box == 1 ? 137 : 151);
		cr.insert(Uri.parse("content://mms/" + id + "/addr"), v);
		Uri parts = Uri.parse("content://mms/" + id + "/part");
		v.clear();
		v.put("ct", "text/plain");
		v.put("text", "Look at this");
		cr.insert(parts, v);
		v.clear();
		v.put("ct", "image/jpeg");
		v.put("name", "pic.jpg");
		FileOutputStream out = (FileOutputStream) cr.openOutputStream(cr.insert(parts, v));
		out.write(PICTURE);
		out.close();
	}

	void fillPhone() throws Exception {
		data(contact("alice@example.com", "Alice", "Smith"), "photo", "data15", PHOTO);
		contact("alice@example.com", "Bob", "Brown");
		contact("work", "Carol", "White");
		sms("+420777", 1, 1500000000L, "Hello");
		sms("+420777", 2, 1500000060L, "Hi");
		sms("+420888", 1, 1500000120L, "Meet at 5?");
		sms("+420888", 2, 1500000180L, "OK");
		mms(1, "+420777");
	}

	/** Starts the backup screen, ticks every row and starts: returns the .meb, once FinalActivity follows. */
	File backUp() {
		Activity screen = Robolectric.buildActivity(BackupActivity2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = screen.findViewById(R.id.listLayout);
		for (int i = 0; i < list.getChildCount(); i++)
			list.getChildAt(i).performClick();
		screen.findViewById(R.id.tlUpload).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(FinalActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(FinalActivity.class, next).setup().get().findViewById(R.id.tlStartAgain));
		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("mereport_") && name.endsWith(".meb"));
		assertEquals(1, files.length);
		return files[0];
	}

	static Document exportXml(ZipFile zip) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("export.xml")));
	}

	@Test
	public void localBackupHoldsContactsMessagesAndPictures() throws Exception {
		fillPhone();
		ZipFile zip = new ZipFile(backUp());
		Document doc = exportXml(zip);
		assertEquals(2, doc.getElementsByTagName("PHONEBOOK").getLength());
		assertEquals(3, doc.getElementsByTagName("CONTACT").getLength());
		assertEquals(2, doc.getElementsByTagName("DELIVER").getLength());
		assertEquals(2, doc.getElementsByTagName("SUBMIT").getLength());
		assertEquals(1, doc.getElementsByTagName("MMS").getLength());
		assertEquals("Smith & Sons <Ltd>", doc.getElementsByTagName("ORG").item(0).getFirstChild().getTextContent());
		assertArrayEquals(PHOTO, MigUtils.readAllBytes(zip.getInputStream(zip.getEntry("export_Files\\file0.jpg"))));
		assertArrayEquals(PICTURE, MigUtils.readAllBytes(zip.getInputStream(zip.getEntry("export_Files\\file1.jpg"))));
	}

	XmlImportHandler.ImportConfig config(boolean toArchive) {
		XmlImportHandler.ImportConfig config = new XmlImportHandler.ImportConfig();
		config.accounts = new MigAccounts();
		config.importContacts = !toArchive;
		config.importMessages = true;
		config.importSms = !toArchive;
		config.importMobileDit = toArchive;
		config.rootPath = "backup";
		return config;
	}

	/** Backs the filled phone up, empties it and imports the backup back. */
	void backUpAndImport(XmlImportHandler.ImportConfig config) throws Exception {
		fillPhone();
		File meb = backUp();
		StubProviders.register();
		ZipFile zip = new ZipFile(meb);
		new XmlImportHandler(context, new com.privino.cloud.Result(), null, config, "", zip).parse(zip.getInputStream(zip.getEntry("export.xml")));
	}

	@Test
	public void importBringsBackContactsSmsAndMms() throws Exception {
		backUpAndImport(config(false));
		ContactSource source = ContactSource.create(context);
		List<String> names = new ArrayList<String>();
		for (MigContact c = source.next(); c != null; c = source.next()) {
			names.add(c.getDisplayName());
			assertEquals(c.firstName.substring(0, 2), c.nickname);
			assertEquals("mobile", c.phones.get(0).type);
			assertEquals("work", c.phones.get(1).type);
			assertEquals(c.firstName + "@example.com", c.contactMethods.get(0).address);
			assertEquals("home", c.contactMethods.get(0).type);
			assertEquals("work", c.organizations.get(0).type);
			assertEquals("Smith & Sons <Ltd>", c.organizations.get(0).company);
			assertEquals("Boss", c.organizations.get(0).title);
			assertEquals("Sells", c.organizations.get(0).jobDescription);
			assertEquals("Prague", c.addresses.get(0).city);
			assertEquals("Old Town", c.addresses.get(0).neighborhood);
			assertEquals("11000", c.addresses.get(0).zip);
			assertEquals("Main 1", c.addresses.get(0).street);
			if (c.firstName.equals("Alice"))
				assertArrayEquals(PHOTO, c.photos.get(0).data);
		}
		assertEquals("[Alice Smith, Bob Brown, Carol White]", names.toString());

		SmsReader sms = new SmsReader(cr);
		assertEquals(4, sms.getTotalCount());
		SmsEntry first = sms.readMessage();
		assertEquals("+420777", first.address);
		assertEquals(1500000000000L, first.date.getTime());

		ThreadIdResolver.MmsMessage mms = new ThreadIdResolver.Primary(cr).nextMessage();
		assertEquals("+420777", mms.address);
		assertEquals("Look at this", mms.subject);
		assertEquals("image/jpeg", mms.attachments.get(0).mime);
		assertArrayEquals(PICTURE, MigUtils.readAllBytes(((MessageAttachment.MmsFile) mms.attachments.get(0)).stream));
	}

	@Test
	public void importWithArchiveOptionFillsTheArchiveInstead() throws Exception {
		backUpAndImport(config(true));
		assertEquals(0, new SmsReader(cr).getTotalCount());
		assertEquals(0, ContactSource.create(context).getCount());
		ArchiveDatabase archive = ArchiveDatabase.getInstance(context);
		archive.openDatabase();
		Cursor messages = archive.rawQuery("SELECT message FROM Message WHERE id_backup=(SELECT max(id) FROM Backup) ORDER BY date", new String[0]);
		assertEquals(5, messages.getCount());
		messages.moveToLast();
		assertEquals("Look at this", messages.getString(0));
		messages.close();
		Cursor files = archive.rawQuery("SELECT mime, content FROM MessageFile f JOIN Message m ON f.id_message=m.id_message WHERE id_backup=(SELECT max(id) FROM Backup)", new String[0]);
		assertTrue(files.moveToFirst());
		assertEquals("image/jpeg", files.getString(0));
		assertArrayEquals(PICTURE, MigUtils.readAllBytes(new java.io.FileInputStream(files.getString(1))));
		files.close();
	}

	@Test
	public void contactsOnlyImportSkipsTheMessagesAndTheirPictures() throws Exception {
		XmlImportHandler.ImportConfig config = config(false);
		config.importMessages = config.importSms = false;
		backUpAndImport(config);
		assertEquals(3, ContactSource.create(context).getCount());
		assertEquals(0, new SmsReader(cr).getTotalCount());
		assertNull(new ThreadIdResolver.Primary(cr).nextMessage());
	}

	@Test
	public void emptyPhoneBacksUpNothing() throws Exception {
		Document doc = exportXml(new ZipFile(backUp()));
		assertEquals(0, doc.getElementsByTagName("CONTACT").getLength());
		assertEquals(0, doc.getElementsByTagName("DELIVER").getLength() + doc.getElementsByTagName("MMS").getLength());
	}

	/** Opens the .meb restore screen on file, as RestoreActivity2 does. */
	DownloadActivity restore(File file) {
		Intent intent = new Intent(context, DownloadActivity.class).putExtra("backup_file", file.getPath());
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	@Config(shadows = VendorCloudJobsTest.PlatformDialogs.class)
	public void aLocalBackupRestoresThroughItsBackupFile() throws Exception {
		fillPhone();
		File meb = backUp();
		StubProviders.register();
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		DownloadActivity a = restore(meb);
		tap(DialogInterface.BUTTON_POSITIVE); // contacts and messages
		dialog().getListView().setItemChecked(0, true); // into the SMS app
		dialog().getListView().setItemChecked(1, true); // and the archive
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, dialog().getListView().getCount());
		shadowOf(dialog().getListView()).performItemClick(0); // alice's account
		shadowOf(Looper.getMainLooper()).idle();
		tap(DialogInterface.BUTTON_NEGATIVE); // replace
		tap(DialogInterface.BUTTON_POSITIVE); // confirmed
		tap(DialogInterface.BUTTON_POSITIVE); // make this app the SMS app
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Imported 2 contacts and 4 messages.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tlStartAgain).getVisibility());
		List<String> names = new ArrayList<String>();
		ContactSource source = ContactSource.create(context);
		for (MigContact c = source.next(); c != null; c = source.next())
			names.add(c.getDisplayName() + " " + c.phones.size());
		assertEquals("[Alice Smith 2, Bob Brown 2]", names.toString());
		assertEquals(4, new SmsReader(cr).getTotalCount());
		ArchiveDatabase archive = ArchiveDatabase.getInstance(context);
		archive.openDatabase();
		Cursor backup = archive.rawQuery("SELECT date FROM Backup WHERE id=(SELECT max(id) FROM Backup)", new String[0]);
		backup.moveToFirst();
		assertEquals(meb.lastModified(), backup.getLong(0));
		backup.close();
	}

	@Test
	public void aBackupFileThatIsNotAZipIsRefusedAndNothingIsWritten() throws Exception {
		File notZip = new File(context.getCacheDir(), "notes.meb");
		FileOutputStream out = new FileOutputStream(notZip);
		out.write("just text".getBytes());
		out.close();
		String error = null;
		try {
			new ZipFile(notZip);
		} catch (ZipException e) {
			error = e.getMessage();
		}
		assertNotNull(error);
		DownloadActivity a = restore(notZip);
		assertEquals(a.getString(R.string.err_backup_save, error), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(0, new SmsReader(cr).getTotalCount());
		assertNull(ContactSource.create(context).next());
	}

	@Test
	public void anExportWithoutUserPathFindsItsPicturesAtTheZipRoot() throws Exception {
		File meb = new File(context.getCacheDir(), "nopath.meb");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(meb));
		out.putNextEntry(new ZipEntry("export.xml"));
		out.write(("<MOBILEDIT><PHONEBOOKS><PHONEBOOK type=\"main\"><CONTACT firstname=\"Alice\"><PICTURE type=\"picture\">export_Files/file0.jpg</PICTURE>"
				+ "</CONTACT><CONTACT firstname=\"Bob\"/></PHONEBOOK></PHONEBOOKS></MOBILEDIT>").getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("export_Files/file0.jpg"));
		out.write(PHOTO);
		out.close();
		ZipFile zip = new ZipFile(meb);
		new XmlImportHandler(context, new com.privino.cloud.Result(), null, config(false), "", zip).parse(zip.getInputStream(zip.getEntry("export.xml")));
		ContactSource source = ContactSource.create(context);
		assertArrayEquals(PHOTO, source.next().photos.get(0).data);
		assertEquals("Bob", source.next().firstName);
	}

	@Test
	public void contactFieldsMapToTheProviderColumnsAndBack() {
		MigContact c = new MigContact();
		c.firstName = "Dan";
		c.middleName = "M";
		c.prefix = "Dr.";
		c.birthday = "1980-02-03";
		c.anniversary = "2005-06-07";
		PhoneEntry car = new PhoneEntry();
		car.type = "carnumber";
		car.number = "+420333";
		c.phones.add(car);
		OrganizationEntry org = new OrganizationEntry();
		org.type = "work";
		org.company = "ACME";
		org.department = "Sales";
		org.officeLocation = "Floor 2";
		c.organizations.add(org);
		ContactsWriter.create(cr).writeContact(c);

		Cursor name = cr.query(DATA, new String[] { "data4", "data5" }, "mimetype=?", new String[] { "vnd.android.cursor.item/name" }, null);
		name.moveToFirst();
		assertEquals("Dr.", name.getString(0));
		assertEquals("M", name.getString(1));
		name.close();
		Cursor work = cr.query(DATA, new String[] { "data2", "data1", "data5", "data9" }, "mimetype=?", new String[] { "vnd.android.cursor.item/organization" }, null);
		work.moveToFirst();
		assertEquals(1, work.getInt(0));
		assertEquals("ACME|Sales|Floor 2", work.getString(1) + "|" + work.getString(2) + "|" + work.getString(3));
		work.close();

		MigContact back = ContactSource.create(context).next();
		assertEquals("Dr. Dan M", back.prefix + " " + back.firstName + " " + back.middleName);
		assertEquals("1980-02-03 2005-06-07", back.birthday + " " + back.anniversary);
		assertEquals("carnumber", back.phones.get(0).type);
		assertEquals("work", back.organizations.get(0).type);
		assertEquals("Sales", back.organizations.get(0).department);
	}

	@Test
	public void smsStateCarriesTypeAndReadFlagAndTimesAreUnixSeconds() {
		for (int type = 1; type <= 6; type++)
			for (boolean read : new boolean[] { true, false }) {
				SmsEntry sms = new SmsEntry();
				sms.type = type;
				sms.read = read || type != 1;
				SmsEntry back = new SmsEntry();
				back.setState(sms.getState());
				assertEquals(type + "/" + sms.read, back.type + "/" + back.read);
			}
		SmsEntry sms = new SmsEntry();
		sms.setTimes(null, "1500000060");
		assertEquals(1500000060000L, sms.date.getTime());
		sms.setTimes("1500000000", "1500000060");
		assertEquals(1500000000000L, sms.date.getTime());
		SmsEntry none = new SmsEntry();
		none.setTimes("soon", null);
		assertNull(none.date);
	}

	@Test
	public void mmsFoldersKeepDirectionThroughExportAndImport() throws Exception {
		mms(2, "+420999");
		assertEquals(0, new ThreadIdResolver.Primary(cr).getCount());
		assertEquals(1, new ThreadIdResolver.Secondary(cr).getCount());
		assertEquals(0, new ThreadIdResolver.Tertiary(cr).getCount());
		assertEquals(1, ThreadIdResolver.countThreads(cr));

		File meb = new File(context.getCacheDir(), "sent.meb");
		MobilEditExporter.ZipExportOutput out = new MobilEditExporter.ZipExportOutput(meb);
		assertFalse(new MobilEditExporter(out).export(context, new com.privino.cloud.Result(), new MigAccounts(), true, false));
		out.finish();
		ZipFile zip = new ZipFile(meb);
		org.w3c.dom.Element folder = (org.w3c.dom.Element) exportXml(zip).getElementsByTagName("MMSFOLDER").item(0);
		assertEquals("sent", folder.getAttribute("type"));
		assertEquals("+420999", ((org.w3c.dom.Element) folder.getElementsByTagName("MMS").item(0)).getAttribute("to"));
		MigXmlHandler scan = new MigXmlHandler();
		assertTrue(MigUtils.parseXml(zip.getInputStream(zip.getEntry("export.xml")), scan));
		assertTrue(scan.unnamedElementSeen);

		StubProviders.register();
		new XmlImportHandler(context, new com.privino.cloud.Result(), null, config(false), "", zip).parse(zip.getInputStream(zip.getEntry("export.xml")));
		ThreadIdResolver.MmsMessage sent = new ThreadIdResolver.Secondary(cr).nextMessage();
		assertTrue(sent.outgoing);
		assertEquals("+420999", sent.address);
		assertEquals(1500000300000L, sent.date.getTime());
	}
}
