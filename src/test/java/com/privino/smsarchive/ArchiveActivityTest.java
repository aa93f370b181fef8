package com.privino.smsarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.smsarchive.database.ArchiveDatabase.MessageRecord;
import com.privino.smsarchive.database.MessageImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

	static MessageRecord message(boolean sent, long date, String address, String text) {
		MessageRecord m = new MessageRecord();
		m.sent = sent;
		m.date = new Date(date);
		m.address = address;
		m.message = text;
		return m;
	}

	static String text(RecyclerView chat, int position) {
		return ((TextView) chat.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_chat_message_text)).getText().toString();
	}

	@Test
	public void listsTheRestoredBackupAndOpensAConversation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MessageImporter importer = new MessageImporter(context, context.getContentResolver());
		importer.saveBackup("Pixel 7", 1700000000000L);
		importer.saveMessage(message(true, 2000, "+420111", "See you"));
		importer.saveMessage(message(false, 1000, "+420111", "Hi"));
		importer.saveMessage(message(false, 5000, "+420999", "Who is this?"));
		MessageRecord mms = message(false, 3000, "+420111", "Look");
		importer.saveMessage(mms);
		File picture = new File(importer.getFilesDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues part = new ContentValues();
		part.put("id_message", mms.id);
		part.put("mime", "image/png");
		part.put("name", "pic.png");
		part.put("content", picture.getAbsolutePath());
		importer.getDatabase().insert("MessageFile", null, part);

		ArchiveActivity activity = Robolectric.setupActivity(ArchiveActivity.class);
		ExpandableListView list = activity.findViewById(R.id.msg_listView);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.getExpandableListAdapter().getGroup(0).toString().contains("Pixel 7"));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertTrue(list.getExpandableListAdapter().getChild(0, 1).toString().contains("+420999"));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView chat = activity.findViewById(R.id.recycler_view);
		chat.measure(480, 800);
		chat.layout(0, 0, 480, 800);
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
}
