package com.privino.migrator;

import static com.privino.migrator.CloudFlowsTest.click;
import static com.privino.migrator.CloudFlowsTest.idle;
import static com.privino.migrator.CloudFlowsTest.phoneContacts;
import static com.privino.migrator.CloudFlowsTest.pick;
import static com.privino.migrator.CloudFlowsTest.row;
import static com.privino.migrator.CloudFlowsTest.rows;
import static com.privino.migrator.CloudFlowsTest.shown;
import static com.privino.migrator.CloudFlowsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.privino.cloud.CloudProvider;
import com.privino.cloud.DropboxProvider;
import com.privino.cloud.GoogleDriveCloud;
import com.privino.cloud.Result;
import com.privino.migratorlib.ContactSource;
import com.privino.migratorlib.MigUtils;
import com.privino.migratorlib.MobilEditExporter;
import com.privino.migratorlib.SmsReader;
import com.privino.stubs.billing.BillingStore;
import com.privino.stubs.drive.DriveServer;
import com.privino.stubs.drive.GoogleSignIn;
import com.privino.stubs.dropbox.DropboxServer;
import com.privino.stubs.dropbox.DropboxSignIn;
import com.privino.stubs.providers.StubProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipFile;

/** The Pro-only clouds' jobs, each cloud on its stand-in server with its stand-in sign-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = { GoogleSignIn.Availability.class, GoogleSignIn.Tokens.class })
public class DropboxAndDriveJobsTest {
	static final String ACCOUNT = "alice@example.com";
	static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 }, BIG_PHOTO = new byte[150 * 1024];
	final String cloudName;
	Context context;
	ContentResolver cr;
	BillingStore store;
	File folder;
	DropboxServer dropbox;
	DriveServer drive;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> clouds() {
		return Arrays.asList(new Object[][] { { "Dropbox" }, { "Google Drive" } });
	}

	public DropboxAndDriveJobsTest(String cloudName) {
		this.cloudName = cloudName;
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		StubProviders.register();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		MigrateBaseActivity.setInstance(null);
		// the app's one process keeps its clouds and the last sign-in; each test starts anew
		for (String f : new String[] { "instance", "client" })
			set(DropboxProvider.class, f, null);
		set(GoogleDriveCloud.class, "instance", null);
		AuthActivity.result = null;
		store = BillingStore.install();
		folder = Files.createTempDirectory("cloud").toFile();
		if (cloudName.equals("Dropbox")) {
			dropbox = new DropboxServer(folder);
			context.getSharedPreferences("com.privino.migrator", 0).edit().putString("dropbox_server", dropbox.url()).commit();
		} else {
			drive = GoogleSignIn.server = new DriveServer(folder);
			context.getSharedPreferences("com.privino.migrator", 0).edit().putString("drive_root_url", drive.rootUrl()).commit();
		}
	}

	@After
	public void tearDown() {
		if (dropbox != null)
			dropbox.stop();
		if (drive != null)
			drive.stop();
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	void contact(String account, String first, byte[] photo) {
		long raw = CloudFlowsTest.contact(account, first);
		if (photo != null) {
			ContentValues v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", "vnd.android.cursor.item/photo");
			v.put("data15", photo);
			cr.insert(Uri.parse("content://com.android.contacts/data"), v);
		}
	}

	/** Alice (a small picture) and Bob (one over 100 KiB) in one account, Carol and Dave in two others, two messages. */
	void phone() {
		contact(ACCOUNT, "Alice", PHOTO);
		contact(ACCOUNT, "Bob", BIG_PHOTO);
		contact("work", "Carol", null);
		contact("other", "Dave", null);
		for (String body : new String[] { "Hello", "Hi" }) {
			ContentValues v = new ContentValues();
			v.put("address", "+420777");
			v.put("type", 1);
			v.put("date", 1500000000000L);
			v.put("body", body);
			cr.insert(Uri.parse("content://sms"), v);
		}
	}

	/** Opens the screen with Pro bought, picks the cloud and completes its sign-in. */
	BaseDownloadActivity logIn(Class<? extends BaseDownloadActivity> screen) {
		store.setPurchased(ProUpgradeManager.SKU);
		ActivityController<? extends BaseDownloadActivity> controller = Robolectric.buildActivity(screen).setup();
		BaseDownloadActivity act = controller.get();
		ProUpgradeManager.getInstance().setUpBilling(act);
		pick(act, cloudName);
		if (dropbox != null && DropboxSignIn.signIn(act, dropbox))
			controller.pause().resume();
		if (drive != null)
			GoogleSignIn.pickAccount(act, ACCOUNT);
		idle();
		return act;
	}

	CloudProvider cloud() {
		return dropbox != null ? DropboxProvider.getInstance(context) : GoogleDriveCloud.getInstance(context);
	}

	/** The folder of backups on the stand-in server. */
	File backups() {
		return dropbox != null ? new File(folder, "Backups") : new File(folder.listFiles()[0], "Backups");
	}

	/** Two backups of the phone written through the cloud's writer, as the backup screen does; then an empty phone. */
	void twoBackupsAndAnEmptyPhone() throws Exception {
		phone();
		logIn(UploadActivity.class);
		for (String name : new String[] { "Pixel (2020-01-02 03h04m05s)", "Tablet (2021-05-06 07h08m09s)" }) {
			MobilEditExporter.ExportOutput writer = cloud().createWriter(name);
			new MobilEditExporter(writer).export(context, new Result(), ContactSource.create(context).getAllAccounts(), true, true);
			writer.finish();
		}
		StubProviders.register();
	}

	@Test
	public void logInAndBackUpTwoAccountsAndTheMessages() throws Exception {
		phone();
		BaseDownloadActivity act = logIn(UploadActivity.class);
		assertTrue(cloud().isAuthorized());
		row(act, android.R.id.title, "other").performClick();
		click(act, R.id.button);
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		File[] made = backups().listFiles();
		assertEquals(1, made.length);
		File backup = made[0];
		assertTrue(backup.getName().matches(".* \\(\\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\dm\\d\\ds\\)"));
		try (ZipFile zip = new ZipFile(new File(backup, "export.zip"))) {
			String xml = new String(zip.getInputStream(zip.getEntry("export.xml")).readAllBytes(), "UTF-8");
			assertTrue(xml.contains("Alice") && xml.contains("Carol") && xml.contains("Hello") && !xml.contains("Dave"));
			assertArrayEquals(PHOTO, zip.getInputStream(zip.getEntry("export_Files\\file0.jpg")).readAllBytes());
		}
		assertArrayEquals(BIG_PHOTO, Files.readAllBytes(new File(backup, "export_Files/file1.jpg").toPath()));
		String content = new String(Files.readAllBytes(new File(backup, "content.xml").toPath()), "UTF-8");
		assertTrue(content.contains("HasPhB=\"1\"") && content.contains("HasSMS=\"1\""));
	}

	@Test
	public void listShowsBothBackupsWithLabelDateSizeAndCounts() throws Exception {
		twoBackupsAndAnEmptyPhone();
		BaseDownloadActivity act = logIn(DownloadActivity.class);
		RecyclerView list = rows(act);
		assertEquals(2, list.getAdapter().getItemCount());
		for (File backup : backups().listFiles()) {
			long size = new File(backup, "export.zip").length() + BIG_PHOTO.length;
			android.view.View row = row(act, R.id.lSize, MigUtils.formatSize(size));
			assertEquals(MigUtils.getDeviceName(), text(row, R.id.lLabel));
			assertFalse(text(row, R.id.lDate).isEmpty());
			assertEquals("4 contacts", text(row, R.id.lContacts));
			assertEquals("2 messages", text(row, R.id.lMessages));
		}
	}

	@Test
	public void restoreOneToAnEmptyPhone() throws Exception {
		twoBackupsAndAnEmptyPhone();
		BaseDownloadActivity act = logIn(DownloadActivity.class);
		row(act, 0).performClick();
		click(act, R.id.button);
		assertTrue(shown(act) instanceof MigrateBaseActivity.DestinationFragment);
		row(act, android.R.id.title, ACCOUNT).performClick();
		row(act, android.R.id.title, "Messages").performClick();
		click(act, R.id.button);
		click(act, R.id.button1);
		click(act, R.id.button);
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		assertEquals("[Alice, Bob]", phoneContacts().toString());
		assertEquals(2, new SmsReader(cr).getTotalCount());
		Cursor photo = cr.query(Uri.parse("content://com.android.contacts/data"), new String[] { "data15" }, "mimetype=?",
				new String[] { "vnd.android.cursor.item/photo" }, null);
		List<Integer> sizes = new ArrayList<Integer>();
		while (photo.moveToNext())
			sizes.add(photo.getBlob(0).length);
		photo.close();
		assertTrue(sizes.toString(), sizes.contains(BIG_PHOTO.length));
	}

	@Test
	public void deleteOneThenLogOut() throws Exception {
		twoBackupsAndAnEmptyPhone();
		BaseDownloadActivity act = logIn(DownloadActivity.class);
		RecyclerView rv = rows(act);
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(0))).onSwiped(rv.getChildViewHolder(row(act, 0)), ItemTouchHelper.LEFT);
		idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(act).getAdapter().getItemCount());
		assertEquals(1, backups().listFiles().length);

		act = CloudFlowsTest.open(DownloadActivity.class, "settings");
		pick(act, cloudName, R.id.cloudForget);
		assertFalse(cloud().isAuthorized());
		ListView list = ((CloudProvider.CloudListFragment) shown(act)).getListView();
		assertEquals("Not authorized", text(list.getAdapter().getView(CloudFlowsTest.cloudRow(list, cloudName), null, list), R.id.textView2));
	}

	@Test
	public void anAccountWithoutBackupsSaysSo() {
		BaseDownloadActivity act = logIn(DownloadActivity.class);
		assertTrue(shown(act) instanceof MigrateBaseActivity.BackupListFragment);
		assertEquals(0, rows(act).getAdapter().getItemCount());
		assertEquals(act.getString(R.string.err_download_nofiles), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedListingGoesBackToTheClouds() throws Exception {
		if (dropbox == null)
			return;
		new File(folder, "Backups").createNewFile(); // a plain file: listing and creating /Backups both fail
		BaseDownloadActivity act = logIn(DownloadActivity.class);
		assertTrue(shown(act) instanceof CloudProvider.CloudListFragment);
	}

	@Test
	public void aCancelledSignInGoesBackToTheClouds() {
		store.setPurchased(ProUpgradeManager.SKU);
		ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class).setup();
		BaseDownloadActivity act = controller.get();
		ProUpgradeManager.getInstance().setUpBilling(act);
		pick(act, cloudName);
		if (dropbox != null) // back from Dropbox's sign-in page without an answer
			controller.pause().resume();
		else // Google's account picker cancelled
			shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(shown(act) instanceof CloudProvider.CloudListFragment);
		assertFalse(cloud().isAuthorized());
	}

	@Test
	public void withoutProChoosingTheCloudOpensTheBuyScreen() {
		BaseDownloadActivity act = CloudFlowsTest.open(DownloadActivity.class, null);
		ProUpgradeManager.getInstance().setUpBilling(act);
		pick(act, cloudName);
		assertEquals(ProInfoActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shown(act) instanceof CloudProvider.CloudListFragment);
	}
}
