package com.privino.smsarchive;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.privino.migrator.R;
import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.database.ArchiveDatabase.BackupRecord;
import com.privino.smsarchive.database.ArchiveDatabase.ConversationRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message archive: each backup restored into it with the conversations it holds; a
 * conversation opens in ChatFragment, and the header then names its contact.
 */
public class ArchiveActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener, FragmentManager.OnBackStackChangedListener {

	ExpandableListView listView;
	List<BackupRecord> backups;
	List<List<ConversationRecord>> conversations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_archive_activity);
		listView = (ExpandableListView) findViewById(R.id.msg_listView);
		listView.setEmptyView(findViewById(R.id.empty_view));
		listView.setOnChildClickListener(this);
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		ArchiveDatabase database = ArchiveDatabase.getInstance(this);
		List<Map<String, String>> backupRows = new ArrayList<>();
		List<List<Map<String, String>>> conversationRows = new ArrayList<>();
		backups = database.getBackups();
		for (BackupRecord backup : backups) {
			backupRows.add(row(backup.label, MigUtils.formatDate(new Date(backup.date))));
			List<ConversationRecord> list = new ArrayList<>();
			List<Map<String, String>> rows = new ArrayList<>();
			Cursor c = database.rawQuery("SELECT * FROM Conversation WHERE id_conversation IN (SELECT id_conversation FROM Message WHERE id_backup=?) ORDER BY label", new String[] { Long.toString(backup.id) });
			while (c.moveToNext()) {
				ConversationRecord conv = ConversationRecord.fromCursor(c);
				list.add(conv);
				rows.add(row(conv.label, conv.address));
			}
			c.close();
			conversations.add(list);
			conversationRows.add(rows);
		}
		String[] keys = { "1", "2" };
		int[] views = { android.R.id.text1, android.R.id.text2 };
		listView.setAdapter(new SimpleExpandableListAdapter(this, backupRows, android.R.layout.simple_expandable_list_item_2, keys, views,
				conversationRows, android.R.layout.simple_list_item_2, keys, views));
		for (int i = 0; i < backups.size(); i++)
			listView.expandGroup(i);
	}

	static Map<String, String> row(String first, String second) {
		Map<String, String> row = new HashMap<>();
		row.put("1", first);
		row.put("2", second);
		return row;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int backup, int conversation, long id) {
		listView.setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.msg_chat_container, ChatFragment.newInstance(backups.get(backup).id, conversations.get(backup).get(conversation).id))
				.addToBackStack(null).commit();
		return true;
	}

	@Override
	public void onBackStackChanged() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			listView.setVisibility(View.VISIBLE);
			setContactHeader(getTitle().toString(), null);
		}
	}

	/**
	 * Shows the contact of the open conversation in the action bar: name as title, photo as logo.
	 */
	public void setContactHeader(String name, Bitmap photo) {
		ActionBar bar = getSupportActionBar();
		bar.setTitle(name);
		bar.setLogo(photo == null ? null : new BitmapDrawable(getResources(), photo));
		bar.setDisplayUseLogoEnabled(photo != null);
		bar.setDisplayShowHomeEnabled(photo != null);
	}
}
