/*
 * Shows one archived conversation, received as a parcelable extra, as a contact header row
 * followed by its messages, and lets the user reply to it or act on single messages. Replying and
 * saving a message to the system SMS store both need this app to be the default SMS app, so each
 * first asks for that role. Deletions go to the archive database and are also reported through
 * ConversationsActivity's static fields, which that activity applies when it resumes.
 */
package com.privino.smsarchive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.connector.core.DefaultSmsHelper;
import com.privino.migrator.R;
import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.model.ContactLookup;
import com.privino.smsarchive.model.Conversation;
import com.privino.smsarchive.model.Message2;

import java.util.ArrayList;

public class ChatActivity extends Activity implements View.OnClickListener {
	// Widgets
	ListView messageList;
	Button replyButton;
	
	// the conversation shown
	Conversation conversation;
	
	// list of all messages in conversation
	ArrayList<Message2> messages;
	
	// adapter to cbind messages to listview
	ChatAdapter adapter;
	
	// Database Adapter
	ArchiveDatabase database;
	
	// Reference to this activity
	Context context;
	
	// Open default Sms app to replay for a particulaer message
	void openSmsApp()
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Replies to the first number of the contact on the first message, so the conversation
		// must hold at least one message whose contact has a number; Uri.encode keeps characters
		// such as + intact inside the smsto: URI.
		intent.setData(Uri.parse("smsto:" + Uri.encode(conversation.getMessages().get(0).getContact().getNumbers().get(0)) ));
		startActivity(intent);	
	}
	
	// open the Sms app only if we have permission to rite on the database
	void openSmsAppWithPermission()
	{
		// Without the role, asks for it with request code 11121; onActivityResult opens the
		// composer only if the role was actually granted, so a refused request does nothing
		// further.
		if(!DefaultSmsHelper.getInstance().isDefaultSmsApp(this))
		{		
			DefaultSmsHelper.getInstance().startChangeDefault(this,null,11121);		
		}
		else
		{
			openSmsApp();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode ==  11121)
		{
			if(DefaultSmsHelper.getInstance().isDefaultSmsApp(this))
			{
						openSmsApp();
			}
		}
		super.onActivityResult(requestCode, resultCode,intent);
	}
	
	@Override
	public void onClick(View v) 
	{
		openSmsAppWithPermission();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.msg_activity_chat);	
	
		messageList = (ListView) findViewById(R.id.msg_listView);
		database = ArchiveDatabase.getInstance(context);
		replyButton = (Button) findViewById(R.id.msg_chat_reply_bttn);
		int sdk = android.os.Build.VERSION.SDK_INT;

			

	
		replyButton.setOnClickListener(this);

		messageList = (ListView) findViewById(R.id.msg_listView1);
		// The extra must be stored under "conversation", as ConversationsActivity.openChat does.
		conversation = getIntent().getExtras().getParcelable("conversation");
		TextView address = (TextView) findViewById(R.id.msg_chat_title);
		address.setText(conversation.getAddress());
		messages = new ArrayList<Message2>();
		// The adapter starts with a copy of the list; after the first deletion it is switched to
		// the conversation's own list.
		messages.addAll(conversation.getMessages());
		ContactLookup lookup  = new ContactLookup();
		lookup.lookupConversation(getContentResolver(), conversation);
		ImageView image = (ImageView) findViewById(R.id.msg_chat_image);
		// Without a looked-up photo the title bar uses the bundled user drawable, while the
		// adapter gets the null photo and hides its header image.
		if(lookup.getPhoto() == null)
		{
			image.setImageDrawable(getResources().getDrawable(R.drawable.user));		
		}
		else
		{
			image.setImageBitmap(lookup.getPhoto());
		}
		
		adapter = new ChatAdapter(context, messages, lookup.getPhoto(),lookup.getLabel());
		messageList.setAdapter(adapter);
		
		// show popup with option to delete message, delete conversation or save message
		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int row, long id) {
					// row 0 is the adapter's header; the messages follow it
					if (row == 0) return false;
					// Menu actions index the conversation's own list, so long-pressing row 3 acts
					// on message index 2.
					final int position = row - 1;
					PopupMenu popup = new PopupMenu(context, view);
					popup.getMenuInflater().inflate(R.menu.msg_popup_selected_message, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						public boolean onMenuItemClick(MenuItem menu) {
							if(menu.getItemId() == R.id.msg_delete)
							{
								database.deleteSmsMessage(conversation.getMessages().get(position).getStatus());
								// Queued before the remove so the same element is recorded;
								// ConversationsActivity later matches it by getStatus().
								ConversationsActivity.pendingDeletedMessages.add( conversation.getMessages().get(position) );
								conversation.getMessages().remove(position);
								adapter.setMessages(conversation.getMessages());
								if(conversation.getMessages().size() <1) finish();
							}
							else if(menu.getItemId() == R.id.msg_delete_conversation)
							{	
								// Any non-null deletedConversationId makes ConversationsActivity
								// reload all data when it resumes.
								database.deleteMessage(conversation.getUnreadCount());
								ConversationsActivity.deletedConversationId = conversation.getUnreadCount();
								finish();	
							}
							else if(menu.getItemId() == R.id.msg_copy)
							{	
								// On Android 4.4 and later only the default SMS app may write to
								// the SMS provider, so without the role only the change request is
								// shown and the user must choose copy again.
								if(!DefaultSmsHelper.getInstance().isDefaultSmsApp(ChatActivity.this))
								{
									DefaultSmsHelper.getInstance().launchChangeDefault(ChatActivity.this, "");
								}
								else
								{
									conversation.getMessages().get(position).saveToSmsProvider(ChatActivity.this);
									Toast.makeText(ChatActivity.this, "Message saved", Toast.LENGTH_LONG).show();
								}
							}
							
							
							return true;
						}
					});
					popup.show();	
				// Returning true consumes the long press so the list does not also treat it as a
				// plain click.
				return true;
			}
		});
		
	}
}
