package com.privino.migratorlib;

import static com.privino.migratorlib.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privino.cloud.MobileditCloud;
import com.privino.migrator.CloudFlowsTest;
import com.privino.migrator.R;
import com.privino.stubs.cloud.CloudServer;
import com.privino.stubs.providers.StubProviders;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** The vendor-cloud jobs, each run on its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VendorCloudJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CloudServer server;
	CloudSession session;

	@Before
	public void setUp() throws Exception {
		server = CloudTestSupport.startServer(tmp.newFolder(), 5);
		session = new CloudSession(new CloudSessionTest.Task());
	}

	static void signIn(String email, String password) {
		MobileditCloud.getInstance(RuntimeEnvironment.getApplication()).saveCredentials(RuntimeEnvironment.getApplication(), email, password);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void createAccountChecksTheFieldsThenCreatesIt() throws Exception {
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		a.passwordField.setText("pw");
		a.confirmField.setText("pw");
		a.findViewById(R.id.tlCreate).performClick();
		assertEquals(a.getString(R.string.err_emptyemail), a.emailField.getError().toString());
		a.emailField.setText("new@x.y");
		a.confirmField.setText("px");
		a.findViewById(R.id.tlCreate).performClick();
		assertEquals(a.getString(R.string.err_password_mismatch), a.passwordField.getError().toString());
		assertEquals(0, server.requests.size());
		a.confirmField.setText("pw");
		a.findViewById(R.id.tlCreate).performClick();
		await(a::isFinishing);
		assertEquals(3, session.listFiles("new@x.y", "pw").status);
	}

	@Test
	public void signInRefusesAWrongPasswordAndKeepsTheRightOne() throws Exception {
		session.createAccount("me@x.y", "pw");
		AccountManagerActivity a = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		a.emailField.setText("me@x.y");
		a.passwordField.setText("bad");
		a.findViewById(R.id.tlSignIn).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.srverr_bad_login), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.passwordField.setText("pw");
		a.findViewById(R.id.tlSignIn).performClick();
		await(a::isFinishing);
		assertEquals("me@x.y", MobileditCloud.getInstance(a).email);
	}

	@Test
	public void fileListAndDetailsShowTheBackups() throws Exception {
		session.createAccount("me@x.y", "pw");
		File zip = tmp.newFile();
		Files.write(zip.toPath(), new byte[2048]);
		String info = "<ACCOUNTS><ACCOUNT id=\"me:g\" name=\"me\" type=\"g\" items=\"4\">Mine</ACCOUNT>"
				+ "<ACCOUNT id=\"w:g\" name=\"w\" type=\"g\" items=\"2\">Work</ACCOUNT></ACCOUNTS>";
		session.uploadFile("me@x.y", "pw", "first", zip, true, true, info);
		session.uploadFile("me@x.y", "pw", "second", zip, true, false, info);
		signIn("me@x.y", "pw");
		ServerFileListActivity list = Robolectric.buildActivity(ServerFileListActivity.class).setup().get();
		await(() -> list.listView.getAdapter() != null);
		assertEquals(2, list.adapter.getCount());
		View row = list.adapter.getView(0, null, list.listView);
		assertEquals("first", ((TextView) row.findViewById(R.id.lLabel)).getText().toString());
		assertEquals("6 contacts", ((TextView) row.findViewById(R.id.lContacts)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.lMessages).getVisibility());
		assertEquals(View.GONE, list.adapter.getView(1, null, list.listView).findViewById(R.id.lMessages).getVisibility());
		row.findViewById(R.id.imgMore).performClick();
		Intent details = shadowOf(list).getNextStartedActivity();
		ServerFileDetailsActivity d = Robolectric.buildActivity(ServerFileDetailsActivity.class, details).setup().get();
		ListView rows = d.findViewById(R.id.listView);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("4 contacts", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text2)).getText().toString());
		assertEquals("Messages", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(android.R.id.title)).getText().toString());
	}

	/** Two contacts of one account and two SMS on the stand-in providers. */
	static void fillPhone() {
		StubProviders.register();
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (String name : new String[] { "Ann", "Bob" }) {
			long raw = CloudFlowsTest.contact("me@example.com", name);
			ContentValues v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", "vnd.android.cursor.item/phone_v2");
			v.put("data1", "+420777" + raw);
			v.put("data2", "2");
			cr.insert(Uri.parse("content://com.android.contacts/data"), v);
		}
		for (int i = 1; i <= 2; i++) {
			ContentValues v = new ContentValues();
			v.put("address", "+42060000" + i);
			v.put("type", i);
			v.put("date", 1500000000000L + i);
			v.put("read", 1);
			v.put("body", "hello " + i);
			cr.insert(Uri.parse("content://sms"), v);
		}
	}

	@Test
	public void uploadSendsTheChosenAccountAndMessages() throws Exception {
		fillPhone();
		ContentValues bare = new ContentValues();
		bare.put("_id", 0);
		bare.put("account_name", "me@example.com");
		bare.put("account_type", "com.example.sync");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), bare);
		session.createAccount("me@x.y", "pw");
		signIn("me@x.y", "pw");
		UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
		await(() -> a.items != null);
		assertEquals(2, a.items.size());
		for (AccountListItem item : a.items)
			item.getView().performClick();
		a.findViewById(R.id.tlUpload).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent done = shadowOf(a).getNextStartedActivity();
		assertEquals(FinalActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(R.layout.uploadfinished, done.getIntExtra("resId", 0));
		ServerFile f = session.listFiles("me@x.y", "pw").files.get(0);
		assertEquals(Build.MODEL, f.label);
		assertEquals(true, f.hasContacts && f.hasMessages && f.date > 0);
		assertEquals("3 contacts", f.describeContacts());
		File zip = tmp.newFile();
		session.download("me@x.y", "pw", f.id, zip);
		assertEquals(zip.length(), f.size);
		try (ZipFile z = new ZipFile(zip)) {
			String xml = new String(z.getInputStream(z.getEntry("export.xml")).readAllBytes(), "UTF-8");
			assertEquals(true, xml.contains("firstname=\"Bob\"") && xml.contains(">hello 2</"));
			assertEquals(true, xml.contains("firstname=\"Ann\""));
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog on top; its listener runs from the main looper. */
	static void tap(int button) {
		dialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Shows managed dialogs as the platform does: created before onPrepareDialog, prepared at every show. */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity {
		@RealObject Activity real;
		final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			DownloadActivity a = (DownloadActivity) real;
			Dialog d = dialogs.get(id);
			if (d == null) {
				dialogs.put(id, d = a.onCreateDialog(id));
				d.create();
			}
			a.onPrepareDialog(id, d);
			d.show();
			return true;
		}
	}

	@Test
	@Config(shadows = PlatformDialogs.class)
	public void restorePutsTheBackupOnThePhoneAndTellsTheServer() throws Exception {
		fillPhone();
		session.createAccount("me@x.y", "pw");
		File zip = tmp.newFile();
		BackupTask2 export = new BackupTask2(RuntimeEnvironment.getApplication(), zip, ContactSource.create(RuntimeEnvironment.getApplication()).getAllAccounts(), true, R.string.uploading_data);
		export.exportData(new MigResult(RuntimeEnvironment.getApplication()));
		session.uploadFile("me@x.y", "pw", "phone", zip, true, true, export.mAccountsXml.toString("UTF-8"));
		StubProviders.register();
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("account_name", "me@example.com");
		v.put("account_type", "com.example.sync");
		cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), v);
		signIn("me@x.y", "pw");
		ServerFileListActivity list = Robolectric.buildActivity(ServerFileListActivity.class).setup().get();
		await(() -> list.listView.getAdapter() != null);
		list.listView.performItemClick(null, 0, 0);
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		tap(DialogInterface.BUTTON_POSITIVE);
		dialog().getListView().setItemChecked(0, true);
		tap(DialogInterface.BUTTON_POSITIVE);
		await(() -> a.restoreState.importSms && a.backupFile != null && a.backupFile.length() > 0 && dialog().getButton(DialogInterface.BUTTON_NEGATIVE) != null
				&& "Replace".equals(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
		tap(DialogInterface.BUTTON_NEGATIVE);
		tap(DialogInterface.BUTTON_POSITIVE);
		await(() -> server.requests.contains("H:1"));
		try (Cursor c = cr.query(Uri.parse("content://com.android.contacts/contacts"), new String[] { "display_name" }, null, null, "display_name")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Ann", c.getString(0));
		}
		try (Cursor c = cr.query(Uri.parse("content://sms"), new String[] { "body" }, null, null, "body")) {
			assertEquals(2, c.getCount());
			c.moveToLast();
			assertEquals("hello 2", c.getString(0));
		}
	}
}
