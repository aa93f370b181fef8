package com.privino.migrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privino.cloud.CloudProvider;
import com.privino.cloud.MobileditCloud;
import com.privino.cloud.OneDriveCloud;
import com.privino.cloud.Result;
import com.privino.migratorlib.ContactSource;
import com.privino.migratorlib.MigContact;
import com.privino.migratorlib.MigUtils;
import com.privino.migratorlib.MobilEditExporter;
import com.privino.migratorlib.SmsReader;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.stubs.billing.BillingStore;
import com.privino.stubs.cloud.CloudServer;
import com.privino.stubs.providers.StubProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The cloud screens' jobs on the stand-in providers: local import, delete, settings, Pro check, backup. */
@RunWith(RobolectricTestRunner.class)
public class CloudFlowsTest {
	static final String ACCOUNT = "alice@example.com";
	Context context;
	ContentResolver cr;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		StubProviders.register();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		MigrateBaseActivity.setInstance(null);
	}

	/** A raw contact with its name row; returns its id. */
	public static long contact(String account, String first) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("account_name", account);
		v.put("account_type", "com.example.sync");
		long raw = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), v));
		v.clear();
		v.put("raw_contact_id", raw);
		v.put("mimetype", "vnd.android.cursor.item/name");
		v.put("data2", first);
		cr.insert(Uri.parse("content://com.android.contacts/data"), v);
		return raw;
	}

	void sms(String address, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("type", 1);
		v.put("date", 1500000000000L);
		v.put("body", body);
		cr.insert(Uri.parse("content://sms"), v);
	}

	/** Backs the phone up into external storage's app folder, as folder/export.xml. */
	File backUpTo(String folder) throws Exception {
		File zip = new File(context.getCacheDir(), "b.zip");
		MobilEditExporter.ZipExportOutput out = new MobilEditExporter.ZipExportOutput(zip);
		new MobilEditExporter(out).export(context, new Result(), ContactSource.create(context).getAllAccounts(), true, true);
		out.finish();
		File dir = new File(Environment.getExternalStorageDirectory(), "com.privino.migrator/" + folder);
		dir.mkdirs();
		ZipFile z = new ZipFile(zip);
		MigUtils.copyStream(z.getInputStream(z.getEntry("export.xml")), new FileOutputStream(new File(dir, "export.xml")));
		return dir;
	}

	/** Two backups of a phone with Alice and Bob in one account, Carol in another, two messages; then a phone with only Old. */
	void twoBackupsAndAnotherPhone() throws Exception {
		contact(ACCOUNT, "Alice");
		contact(ACCOUNT, "Bob");
		contact("work", "Carol");
		sms("+420777", "Hello");
		sms("+420888", "Hi");
		backUpTo("Pixel (2020-01-02 03h04m05s)");
		backUpTo("Tablet (2021-05-06 07h08m09s)");
		StubProviders.register();
		contact(ACCOUNT, "Old");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static BaseDownloadActivity open(Class<? extends BaseDownloadActivity> cls, String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (extra != null)
			intent.putExtra(extra, true);
		BaseDownloadActivity act = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return act;
	}

	static Fragment shown(BaseDownloadActivity act) {
		idle();
		return act.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	static RecyclerView rows(BaseDownloadActivity act) {
		RecyclerView rv = (RecyclerView) shown(act).getView().findViewById(R.id.recycler_view);
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return rv;
	}

	static View row(BaseDownloadActivity act, int pos) {
		return rows(act).findViewHolderForAdapterPosition(pos).itemView;
	}

	/** The row whose view textId shows text. */
	static View row(BaseDownloadActivity act, int textId, String text) {
		RecyclerView rv = rows(act);
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
			if (text(rv.findViewHolderForAdapterPosition(i).itemView, textId).equals(text))
				return rv.findViewHolderForAdapterPosition(i).itemView;
		throw new AssertionError(text);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void click(BaseDownloadActivity act, int id) {
		shown(act).getView().findViewById(id).performClick();
		idle();
	}

	/** Import: picks the first backup, ticks the given rows of its content and the add or replace button. */
	BaseDownloadActivity importFirst(int answer, String... destinationRows) {
		BaseDownloadActivity act = open(DownloadActivity.class, "import");
		row(act, 0).performClick();
		click(act, R.id.button);
		assertTrue(shown(act) instanceof MigrateBaseActivity.DestinationFragment);
		for (String title : destinationRows)
			row(act, android.R.id.title, title).performClick();
		click(act, R.id.button);
		click(act, answer);
		return act;
	}

	static List<String> phoneContacts() {
		List<String> names = new ArrayList<String>();
		ContactSource source = ContactSource.create(RuntimeEnvironment.getApplication());
		for (MigContact c = source.next(); c != null; c = source.next())
			names.add(c.firstName);
		return names;
	}

	@Test
	public void localImportListsBothBackupsAndAddsOneAccountsContactsAndTheMessages() throws Exception {
		twoBackupsAndAnotherPhone();
		BaseDownloadActivity act = open(DownloadActivity.class, "import");
		assertEquals(2, rows(act).getAdapter().getItemCount());
		View tablet = row(act, R.id.lLabel, "Tablet");
		row(act, R.id.lLabel, "Pixel");
		assertEquals(MigUtils.formatDate(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-05-06 07:08:09")), text(tablet, R.id.lDate));
		assertEquals("3 contacts", text(tablet, R.id.lContacts));
		assertEquals("2 messages", text(tablet, R.id.lMessages));

		// another app is the SMS app: the app asks for the role, and hands it back after the restore
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		act = importFirst(R.id.button1, ACCOUNT, "Messages");
		assertTrue(shown(act) instanceof MigrateBaseActivity.SmsDestinationFragment);
		click(act, R.id.button);
		click(act, R.id.button1);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
		idle();
		android.app.Instrumentation screen = new android.app.Instrumentation(); // the screen goes off and on while it saves
		screen.callActivityOnStop(act);
		screen.callActivityOnStart(act);
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		assertEquals("[Old, Alice, Bob]", phoneContacts().toString());
		assertEquals(2, new SmsReader(cr).getTotalCount());
		Intent handBack = shadowOf(act).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, handBack.getAction());
		assertEquals("com.example.sms", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// again, with Messages still ticked and no account: replaced, no account is a target, so no contact goes
		act = importFirst(R.id.button2);
		click(act, R.id.button);
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		assertEquals("[Old, Alice, Bob]", phoneContacts().toString());
	}

	@Test
	public void swipingABackupAndConfirmingDeletesItFromTheListAndStorage() throws Exception {
		twoBackupsAndAnotherPhone();
		BaseDownloadActivity act = open(DownloadActivity.class, "import");
		RecyclerView rv = rows(act);
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(0))).onSwiped(rv.getChildViewHolder(row(act, R.id.lLabel, "Pixel")), ItemTouchHelper.LEFT);
		idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(act).getAdapter().getItemCount());
		assertEquals("Tablet", text(row(act, 0), R.id.lLabel));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "com.privino.migrator/Pixel (2020-01-02 03h04m05s)").exists());
	}

	@Test
	public void replaceEmptiesTheTargetAccountFirstAndMessagesMayGoToTheArchiveOnly() throws Exception {
		twoBackupsAndAnotherPhone();
		BaseDownloadActivity act = importFirst(R.id.button2, ACCOUNT, "Messages");
		click(act, R.id.rowSmsDevice);
		click(act, R.id.button);
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		assertEquals("[Alice, Bob]", phoneContacts().toString());
		assertEquals(0, new SmsReader(cr).getTotalCount());
		ArchiveDatabase archive = ArchiveDatabase.getInstance(context);
		archive.openDatabase();
		Cursor messages = archive.rawQuery("SELECT message FROM Message", new String[0]);
		assertEquals(2, messages.getCount());
		messages.close();
		Cursor backup = archive.rawQuery("SELECT date FROM Backup WHERE id=(SELECT max(id) FROM Backup)", new String[0]);
		backup.moveToFirst();
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime(), backup.getLong(0));
		backup.close();
	}

	@Test
	public void stepsFollowTheAnswers() throws Exception {
		twoBackupsAndAnotherPhone();
		contact("work", "Other");
		BaseDownloadActivity act = open(DownloadActivity.class, "import");
		row(act, 0).performClick();
		click(act, R.id.button);
		// nothing ticked: the content screen stays
		click(act, R.id.button);
		assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(act) instanceof MigrateBaseActivity.DestinationFragment);
		// an account ticked and two accounts on the phone: pick the target; no messages: add goes straight to saving
		row(act, android.R.id.title, ACCOUNT).performClick();
		click(act, R.id.button);
		MigrateBaseActivity.AccountListFragment targets = (MigrateBaseActivity.AccountListFragment) shown(act);
		assertEquals(2, targets.getListAdapter().getCount());
		targets.getListAdapter().getView(0, null, targets.getListView()).performClick();
		click(act, R.id.button1);
		assertTrue(shown(act) instanceof BaseDownloadActivity.FinishFragment);
		assertEquals(0, new SmsReader(cr).getTotalCount());

		// messages while another app is the SMS app: the app asks to become it, and ends when it is not made so
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		act = importFirst(R.id.button1, "Messages");
		click(act, R.id.button);
		assertTrue(shown(act) instanceof MigrateBaseActivity.SmsAppPickerFragment);
		click(act, R.id.button1);
		Intent change = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		shadowOf(act).receiveResult(change, android.app.Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("SMS App not set", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	static int cloudRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CloudProvider) list.getAdapter().getItem(i)).name.equals(name))
				return i;
		throw new AssertionError(name);
	}

	/** Taps the cloud in the shown cloud list; in the settings its menu's item, if given. */
	static void pick(BaseDownloadActivity act, String name, int... menuItem) {
		CloudProvider.CloudListFragment clouds = (CloudProvider.CloudListFragment) shown(act);
		ListView list = clouds.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		int pos = cloudRow(list, name);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		for (int id : menuItem)
			clouds.onMenuItemClick(new RoboMenuItem(id));
		idle();
	}

	@Test
	public void cloudSettingsShowTheStatesAndRunTheVendorCloudsMenu() throws Exception {
		MobileditCloud vendor = MobileditCloud.getInstance(context);
		vendor.saveCredentials(context, "me@example.com", "secret");
		BaseDownloadActivity act = open(DownloadActivity.class, "settings");
		ListView list = ((CloudProvider.CloudListFragment) shown(act)).getListView();
		assertEquals("me@example.com", text(list.getAdapter().getView(cloudRow(list, vendor.name), null, list), R.id.textView2));
		assertEquals("Not authorized", text(list.getAdapter().getView(cloudRow(list, "OneDrive"), null, list), R.id.textView2));
		// log in opens the vendor cloud's file list
		pick(act, vendor.name, R.id.cloudLogin);
		assertEquals("com.privino.migratorlib.ServerFileListActivity", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
		// manage opens the browser
		act = open(DownloadActivity.class, "settings");
		pick(act, vendor.name, R.id.cloudManage);
		String browsed = null;
		for (Intent i = shadowOf(act).getNextStartedActivity(); i != null; i = shadowOf(act).getNextStartedActivity())
			browsed = Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : browsed;
		assertEquals("http://www.cloud-backup.example/air", browsed);
		// forget logs out
		act = open(DownloadActivity.class, "settings");
		pick(act, vendor.name, R.id.cloudForget);
		assertFalse(vendor.isAuthorized());
		list = ((CloudProvider.CloudListFragment) shown(act)).getListView();
		assertEquals("Not authorized", text(list.getAdapter().getView(cloudRow(list, vendor.name), null, list), R.id.textView2));
		// delete account checks the stored credentials, deletes the account's backups, then logs out
		CloudServer server = new CloudServer(new File(context.getCacheDir(), "cloud"), 0, 5);
		context.getSharedPreferences("com.privino.migrator", 0).edit().putString("server_url", server.url()).commit();
		// a new process, which no screen of the older chain has run in yet
		for (String name : new String[] { "appVer", "ctx" }) {
			Field set = Class.forName("com.privino.migratorlib.ResourcesBase").getDeclaredField(name);
			set.setAccessible(true);
			set.set(null, null);
		}
		new File(server.root, "me@example.com").mkdirs();
		Files.write(new File(server.root, "me@example.com/account.properties").toPath(), "password=secret\n".getBytes());
		Files.write(new File(server.root, "me@example.com/1.dat").toPath(), new byte[] { 1 });
		Files.write(new File(server.root, "me@example.com/1.properties").toPath(), "label=Pixel\n".getBytes());
		vendor.saveCredentials(context, "me@example.com", "secret");
		act = open(DownloadActivity.class, "settings");
		pick(act, vendor.name, R.id.cloudDelete);
		server.stop();
		assertEquals("[S, E:1]", server.requests.toString());
		assertFalse(new File(server.root, "me@example.com/1.dat").exists());
		assertEquals("Account deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(vendor.isAuthorized());
	}

	@Test
	public void proOnlyCloudWhileUnpaidOpensTheBuyScreenAndKeepsTheChoice() {
		BillingStore.install();
		BaseDownloadActivity act = open(DownloadActivity.class, null);
		ProUpgradeManager.getInstance().setUpBilling(act);
		idle();
		pick(act, "OneDrive");
		Intent buy = shadowOf(act).getNextStartedActivity();
		assertEquals(ProInfoActivity.class.getName(), buy.getComponent().getClassName());
		assertSame(OneDriveCloud.getInstance(act), MigrateBaseActivity.getInstance().state.cloudStore);
		// the store's answer reaches the screen: unpaid, the cloud list shows again and the choice stays
		ProInfoActivity pro = Robolectric.buildActivity(ProInfoActivity.class, buy).setup().get();
		assertTrue(ProUpgradeManager.getInstance().handleActivityResult(pro, ProUpgradeManager.REQUEST_PURCHASE, 0, null));
		assertTrue(shown(act) instanceof CloudProvider.CloudListFragment);
		assertSame(OneDriveCloud.getInstance(act), MigrateBaseActivity.getInstance().state.cloudStore);
	}

	@Test
	public void backupCountsThePhonesContactsAndMessagesAndListsTheAccounts() {
		contact(ACCOUNT, "Alice");
		contact(ACCOUNT, "Bob");
		contact("work", "Carol");
		sms("+420777", "Hello");
		sms("+420888", "Hi");
		BillingStore store = BillingStore.install();
		BaseDownloadActivity act = open(UploadActivity.class, null);
		ProUpgradeManager.getInstance().setUpBilling(act);
		idle();
		pick(act, "OneDrive");
		Intent buy = shadowOf(act).getNextStartedActivity();
		assertEquals(ProInfoActivity.class.getName(), buy.getComponent().getClassName());
		// bought: the flow goes on with the kept cloud, whose login screen then reports success
		store.setPurchased(ProUpgradeManager.SKU);
		ProInfoActivity pro = Robolectric.buildActivity(ProInfoActivity.class, buy).setup().get();
		ProUpgradeManager.getInstance().handleActivityResult(pro, ProUpgradeManager.REQUEST_PURCHASE, android.app.Activity.RESULT_OK, null);
		BaseDownloadActivity.applyToController(1, true);
		assertTrue(shown(act) instanceof BackupFragment.AccountListFragment);
		assertEquals(3, rows(act).getAdapter().getItemCount());
		assertEquals("2 contacts", text(row(act, android.R.id.title, ACCOUNT), android.R.id.text2));
		assertEquals("1 contact", text(row(act, android.R.id.title, "work"), android.R.id.text2));
		assertEquals("2 messages", text(row(act, android.R.id.title, "Messages"), android.R.id.text2));
	}
}
