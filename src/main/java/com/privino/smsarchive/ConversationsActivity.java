/*
 * Main archive screen: loads every backup and every archived message in the background, then keeps
 * them both as a ConversationIndex grouped by backup and as a merged list in which
 * ConversationGrouper joins messages by contact address. ConversationListAdapter shows either
 * view, an options item switches between the two, a search intent lists matching conversations
 * instead, and tapping a row opens ChatActivity. Deletions made in ChatActivity arrive through the
 * static pendingDeletedMessages and deletedConversationId fields and are applied in onResume,
 * while whole backups are deleted after a confirmation dialog.
 */
package com.privino.smsarchive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.migrator.R;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.list.ListItem.ItemListener;
import com.privino.smsarchive.model.ConversationGroup;
import com.privino.smsarchive.model.ConversationIndex;
import com.privino.smsarchive.model.Conversation;
import com.privino.smsarchive.model.Message2;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ConversationsActivity extends AppCompatActivity  implements ItemListener
{	
	private Context context;

	private ProgressBar progressBar;
	private ListView listView;
	
	private ArrayList<Conversation> conversations;
	private ConversationIndex conversationGroups; 
	
	private ConversationListAdapter adapter;
	private boolean sectionsEnabled;
	private boolean isNormalMode;
	private ArchiveDatabase database;
	private TextView emptyTextView;
	/**
	 * Filled by ChatActivity and read here on resume, where messages are matched by getStatus().
	 */
	public static ArrayList<Message2> pendingDeletedMessages = new ArrayList<Message2>();
	/**
	 * Any non-null value makes onResume reload all data and then reset this field to null.
	 */
	public static Integer deletedConversationId = null;
	
	private void openChat(Conversation conversation)
	{
		Intent mIntent = new Intent(this,ChatActivity.class);
		mIntent.putExtra("conversation", conversation);
		startActivity(mIntent);
	}

	public void onDelete(final long cnt) {
        // ItemListener callback from a backup row; the backup is deleted only after the dialog is
        // confirmed.
        DeleteBackupDialog.newInstance(cnt).show(getSupportFragmentManager(), "dialog");
    }

	private void deleteMessage(int messageId)
	{
		ConversationGroup group  = null;
		Conversation conv = null;
		Message2 message = null;
		// Searches groups, then conversations, then messages; message is reset to null after each
		// miss, so a non-null value after a loop means a match, and conv and group still point at
		// its owners.
		for(int i=0 ; i<conversationGroups.getGroups().size(); i++)
		{
			group = conversationGroups.getGroups().get(i);
			for(int j=0; j<group.getConversations().size(); j++)
			{
				conv = group.getConversations().get(j);
				for(int k=0; k<conv.getMessages().size(); k++)
				{
					message =  conv.getMessages().get(k);
					if(message.getStatus() == messageId)
					{
						break;
					}
					message = null;
				}
				if(message != null) break;
			}
			if(message != null) break;
		}
		if(message != null)
		{
			conv.getMessages().remove(message);
			// Empty containers are pruned upwards: an emptied conversation leaves its group, and
			// an emptied group leaves the index.
			if(conv.getMessages().size() < 1)
			{
				group.getConversations().remove(conv);
				if(group.getConversations().size() < 1)
				{
					conversationGroups.getGroups().remove(group);
				}
			}
			
			// re-structure the conversation object graph: the merged list is rebuilt in either
			// mode, so addresses regroup without the deleted one, also when merged mode is shown later
			groupConversations();
		}
	}
	
	/**
	 * Rebuilds the merged list from every message still in the index, so two backups holding
	 * messages from the same address yield one conversation.
	 */
	private void groupConversations()
	{
		ArrayList<Message2> allMessages = new ArrayList<Message2>();
		for(ConversationGroup group : conversationGroups.getGroups())
		{					
			for(Conversation conv : group.getConversations())
			{
				allMessages.addAll(conv.getMessages());						
			}
		}						
		ConversationGrouper grouper = new ConversationGrouper();
		conversations = grouper.groupConversations(allMessages);
	}
	
	private void initViews()
	{
		this.context = this;
		sectionsEnabled = true;
		isNormalMode = true;
		progressBar = (ProgressBar) findViewById(R.id.msg_progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.msg_listView);
		emptyTextView = (TextView) findViewById(R.id.msg_conversation_activity_empty_textview);
		ActionBar actionBar = getSupportActionBar();
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_action_bar));
		actionBar.setCustomView(LayoutInflater.from(this).inflate(
				R.layout.action_bar, null), params);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.acbar_title);
		title.setText("Message Archive");
		
		database = ArchiveDatabase.getInstance(context);

		// Null on first start and after a conversation deletion, which forces a full reload;
		// otherwise the existing adapter is only redrawn.
		if(conversationGroups == null)
		{
			new LoadConversationsTask().execute();
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
			
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Conversation conv = (Conversation) adapter.getItemAt(pos);
				// In grouped mode, opening marks the conversation highlighted and calls setSent
				// with its getUnreadCount() value before the chat starts.
				if(sectionsEnabled)		
				{
					conv.setHighlighted(true);
					database.setSent(true, conv.getUnreadCount());
					adapter.notifyDataSetChanged();
				}
				openChat(conv);
			}
		});		
	}
	
	public void setSectionsMode(boolean enabled)
	{
		
		sectionsEnabled = enabled;
		// notify adapter
		if(adapter != null)
		{
			// The merged list is handed over before setGrouped, which does the redraw;
			// invalidating the menu relabels the toggle item.
			adapter.setConversations(conversations);
			adapter.setGrouped(sectionsEnabled);
		
		}
		invalidateOptionsMenu();
	}
	
	private class LoadConversationsTask extends AsyncTask<String, Void, ConversationIndex>
	{

		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);		
		}

		@Override
		protected ConversationIndex doInBackground(String... arg0) {
			ArrayList<ConversationGroup> groups = database.listBackups();
			ConversationIndex index = new ConversationIndex(groups);	
			ConversationGrouper grouper = new ConversationGrouper();
			// Assigned on the background thread and read elsewhere only once an adapter exists,
			// which onPostExecute creates.
			conversations = grouper.groupConversations(database.getAllMessages());
			database.readAllTableIds();
			return index;
		}
		protected void onPostExecute(ConversationIndex conversationGroups) {
			super.onPostExecute(conversationGroups);
			ConversationsActivity.this.conversationGroups = conversationGroups;
			// check for search mode
			Intent intent = getIntent();
	        // A search intent turns off normal mode and lists only conversations that match the
	        // lowercased query, in merged mode; otherwise the grouped index is shown if it holds
	        // any backup.
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
	        {
	        	ActionBar  actionBar = getSupportActionBar();
	        	isNormalMode = false;
	    		invalidateOptionsMenu();
	        	String query = intent.getStringExtra(SearchManager.QUERY);
	        	TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.acbar_title);
		        query = query.toLowerCase();
	    		title.setText("Result for: " + query);
	    		if(conversationGroups.search(query).size() > 0)
	    		{
	    			adapter = new ConversationListAdapter(context, conversationGroups,false);
	    			adapter.setItemListener(ConversationsActivity.this);
		    		adapter.setConversations(conversationGroups.search(query));
					listView.setAdapter(adapter);	    			
	    		}
	    		else
	    		{
	    			emptyTextView.setText("There are no results for your query, hit back button to navigate to your Sms Archive");
	    			listView.setEmptyView(findViewById(R.id.empty_view));
	    		}
	        }
	        else
	        {
	    		if(conversationGroups.getGroups().size() > 0)
	    		{
	    			adapter = new ConversationListAdapter(context, conversationGroups,sectionsEnabled);
	    			adapter.setItemListener(ConversationsActivity.this);
					listView.setAdapter(adapter);
	    		}
	    		else
	    		{
	    			// With no backups no adapter is created, so onResume then skips its work.
	    			listView.setEmptyView(findViewById(R.id.empty_view));
	    		}
	        }
	        progressBar.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.msg_conversation_activity);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msg_main, menu);
		return true; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.msg_action_sections)
		{
			setSectionsMode(!sectionsEnabled);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sectionsButton = menu.findItem(R.id.msg_action_sections);
        if (sectionsButton != null) {
            // The title names the mode a tap switches to: with sections on, it offers the merged
            // view.
            sectionsButton.setTitle(sectionsEnabled ? R.string.l_showmerged : R.string.l_showgrouped);
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    protected void onResume()
    {
		super.onResume();
		if(adapter != null)
		{			
			// areas if deleting a single message
			if(pendingDeletedMessages.size() > 0)
			{				
				for(Message2 message : pendingDeletedMessages)
					{
					deleteMessage(message.getStatus());
					}			
				adapter.setConversations(conversations);
				adapter.setGroupHeaders(conversationGroups.flatten());
			}
			// area of deleting a full conversation
			if(deletedConversationId != null)
			{
				// Dropping the index makes initViews start a new LoadConversationsTask that
				// rereads everything from the database.
				conversationGroups = null;
				initViews();
				deletedConversationId = null;
			}
		}
    }
	
    public void deleteBackup(final long backupCode)
    {
    	// Called from the dialog's Yes button; the adapter removes the backup from both the
    	// database and the list.
    	adapter.deleteBackup(backupCode,this);
    	Toast.makeText(this, "Backup has been deleted", Toast.LENGTH_SHORT).show();
    }
    
	public static class DeleteBackupDialog extends DialogFragment
    {

		public DeleteBackupDialog() {
		}

        /**
         * The id travels in the fragment arguments, which the system restores when it recreates
         * the dialog; that recreation needs the public no-argument constructor.
         */
        static DeleteBackupDialog newInstance(final long cnt) {
        	DeleteBackupDialog f = new DeleteBackupDialog();

            Bundle args = new Bundle();
            args.putLong("backupId", cnt);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final long backupId = getArguments().getLong("backupId");

            return new AlertDialog.Builder(getActivity())
                    .setTitle("Delete backup from archive?")
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        // Casts the host, so this dialog must be shown from ConversationsActivity.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ConversationsActivity) getActivity()).deleteBackup(backupId);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked cancel */
                        }
                    })
                    .create();
        }
    }

	@Override
	public void onOpen(long cnt) {
		adapter.refreshBackup(cnt);
	}
}
