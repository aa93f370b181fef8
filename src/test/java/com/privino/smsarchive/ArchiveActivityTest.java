package com.privino.smsarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.cloud.Result;
import com.privino.migrator.AndroidConnectorNewActivity;
import com.privino.migrator.R;
import com.privino.migratorlib.XmlImportHandler;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.database.ArchiveDatabase.MessageRecord;
import com.privino.smsarchive.database.MessageImporter;
import com.privino.stubs.billing.BillingStore;
import com.privino.stubs.providers.StubProviders;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

	static String text(RecyclerView chat, int position) {
		return ((TextView) chat.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_chat_message_text)).getText().toString();
	}

	/** Taps the conversation at this flat list position and waits for its chat to load. */
	static RecyclerView open(ArchiveActivity activity, int position) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		((ExpandableListView) activity.findViewById(R.id.msg_listView)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView chat = activity.findViewById(R.id.recycler_view);
		chat.measure(480, 800);
		chat.layout(0, 0, 480, 800);
		return chat;
	}

	/** Opens the archive as a user who bought Pro: the hub's Message Archive tab, then its button. */
	static ArchiveActivity openArchive() {
		BillingStore.install().setPurchased("pro_upgrade");
		Activity hub = Robolectric.setupActivity(AndroidConnectorNewActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(hub).getNextStartedActivity(); // the news page of the first start
		hub.findViewById(R.id.masterButtonMessages).performClick();
		hub.findViewById(R.id.messageArchiveStart).performClick();
		return Robolectric.buildActivity(ArchiveActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
	}

	/** Before and after each test: the archive database is a singleton that outlives a test. */
	@Before
	@After
	public void emptyArchive() {
		StubProviders.register();
		SQLiteDatabase db = ArchiveDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
		for (String table : new String[] { "MessageFile", "Message", "Conversation", "Backup" })
			db.delete(table, null, null);
	}

	@Test
	public void listsTheRestoredBackupAndOpensAConversation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues name = new ContentValues();
		name.putNull(RawContacts.ACCOUNT_NAME);
		long contact = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, name));
		name.clear();
		name.put(Data.RAW_CONTACT_ID, contact);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, "Alice Novak");
		context.getContentResolver().insert(Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, contact);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, "+420111");
		context.getContentResolver().insert(Data.CONTENT_URI, phone);
		File backup = new File(context.getCacheDir(), "backup.meb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
			zip.putNextEntry(new ZipEntry("export.xml"));
			zip.write(("<MOBILEDIT><USERPATH>export_Files/</USERPATH><PRODUCT>Pixel 7</PRODUCT><SMSS><SMSFOLDER>"
					+ "<SUBMIT number=\"+420111\" state=\"sent\" sent_time_t=\"2000\">See you</SUBMIT>"
					+ "<DELIVER number=\"+420111\" state=\"read\" received_time_t=\"1000\">Hi</DELIVER>"
					+ "<DELIVER number=\"+420999\" state=\"read\" received_time_t=\"5000\">Who is this?</DELIVER></SMSFOLDER></SMSS>"
					+ "<MMSS><MMSFOLDER type=\"received\"><MMS from=\"+420111\" received_time_t=\"3000\" subject=\"Look\">"
					+ "<MMSFILE mime=\"image/png\" name=\"pic.png\">file0.png</MMSFILE></MMS></MMSFOLDER></MMSS></MOBILEDIT>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("export_Files\\file0.png"));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
		}
		XmlImportHandler.ImportConfig config = new XmlImportHandler.ImportConfig();
		config.importMessages = config.importMobileDit = true;
		config.timestamp = 1700000000000L;
		ZipFile zip = new ZipFile(backup);
		new XmlImportHandler(context, new Result(), null, config, "", zip).parse(zip.getInputStream(zip.getEntry("export.xml")));

		ArchiveActivity activity = openArchive();
		ExpandableListView list = activity.findViewById(R.id.msg_listView);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.getExpandableListAdapter().getGroup(0).toString().contains("Pixel 7"));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertTrue(list.getExpandableListAdapter().getChild(0, 0).toString().contains("+420999"));
		assertTrue(list.getExpandableListAdapter().getChild(0, 1).toString().contains("Alice Novak"));

		RecyclerView chat = open(activity, 2);
		assertEquals("Alice Novak", activity.getSupportActionBar().getTitle());
		MessageAdapter adapter = (MessageAdapter) chat.getAdapter();
		assertEquals(4, adapter.getItemCount());
		assertEquals(MessageAdapter.MessageType.RECIEVED_MESSAGE.ordinal(), adapter.getItemViewType(1));
		assertEquals(MessageAdapter.MessageType.SENT_MESSAGE.ordinal(), adapter.getItemViewType(2));
		assertEquals(MessageAdapter.MessageType.RECEIVED_MMS.ordinal(), adapter.getItemViewType(3));
		assertEquals("Hi", text(chat, 1));
		assertEquals("See you", text(chat, 2));
		assertEquals("Look", text(chat, 3));
		ViewGroup bubble = chat.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.list_item_container);
		assertTrue(((ImageView) bubble.getChildAt(2)).getDrawable() != null);
	}

	@Test
	public void replyHandsTheSmsRoleBackThenOpensTheMessagingApp() {
		Context context = RuntimeEnvironment.getApplication();
		MessageImporter importer = new MessageImporter(context, context.getContentResolver());
		importer.saveBackup("Pixel 7", 1700000000000L);
		MessageRecord hi = new MessageRecord();
		hi.date = new Date(1000);
		hi.address = "+420111";
		importer.saveMessage(hi);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		ArchiveActivity activity = openArchive();
		open(activity, 1);
		activity.findViewById(R.id.msg_chat_reply_bttn).performClick();
		ShadowActivity.IntentForResult change = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.intent.getAction());
		assertEquals("com.android.mms", change.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
		shadowOf(activity).receiveResult(change.intent, Activity.RESULT_OK, null);
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, reply.getAction());
		assertEquals("smsto:%2B420111", reply.getDataString());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null); // a phone without a default SMS app
		activity.findViewById(R.id.msg_chat_reply_bttn).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
