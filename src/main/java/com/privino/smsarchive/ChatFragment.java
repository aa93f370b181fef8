/*
 * Shows one conversation of one backup in a RecyclerView and loads it from the archive database
 * off the UI thread. The backup and conversation ids travel in the arguments set by newInstance
 * and are read in onCreate, and onCreateView then starts the load. When the load finishes, the
 * reply address is stored and a hosting ArchiveActivity gets the contact's name and photo. The
 * reply button opens the SMS composer, first handing the default SMS role away if this app holds
 * it.
 */
package com.privino.smsarchive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privino.connector.core.DefaultSmsHelper;
import com.privino.migrator.R;
import com.privino.smsarchive.database.ArchiveDatabase;

public class ChatFragment extends Fragment implements View.OnClickListener {

	// view for Chat
	RecyclerView recyclerView;
	
	// ids of the backup and conversation shown
	long backupId;
	long conversationId;
	String address;
		
	public static ChatFragment newInstance(long backupId,long conversationId) 
	{
		ChatFragment f = new ChatFragment();

        // Supply backup id input as an argument.
        Bundle args = new Bundle();
        args.putLong("backupId", backupId);
        args.putLong("conversationId", conversationId);
        f.setArguments(args);

        return f;

	}
	
	void openReply()
	{		
		if (DefaultSmsHelper.getInstance().isDefaultSmsApp(getActivity()))
		{
			// While holding the default role, asks to give it to "com.android.mms" with request
			// code 11; onActivityResult opens the composer only after the role has gone, so a
			// refused change opens nothing.
			Intent i = DefaultSmsHelper.getInstance().buildChangeDefaultIntent(getActivity(), "com.android.mms");
			startActivityForResult(i, 11);
		}
		else
		{
			openSmsApp();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		view.findViewById(R.id.msg_chat_reply_bttn).setOnClickListener(this);
		recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutMgr = new LinearLayoutManager(getContext());
		// Stacking from the end keeps the last messages at the bottom of the screen when the chat
		// opens.
		layoutMgr.setStackFromEnd(true);
		recyclerView.setLayoutManager(layoutMgr);		
		new LoadChatTask().execute();

		return view;
	}

	void openSmsApp()
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// address is set only when LoadChatTask finishes; onClick ignores taps before then.
		intent.setData(Uri.parse("smsto:" + Uri.encode(address) ));
		startActivity(intent);	
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode ==  11)
		{		
			if(!DefaultSmsHelper.getInstance().isDefaultSmsApp(getActivity()))
				openSmsApp();			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onAttach(Context context)
	{
		// Clears the header while the chat loads; LoadChatTask fills it in afterwards.
		if(context instanceof ArchiveActivity)
		{
			((ArchiveActivity) context).setContactHeader("", null);
		}
		super.onAttach(context);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backupId = getArguments().getLong("backupId");
		conversationId = getArguments().getLong("conversationId");
	}
	
	@Override
	public void onClick(View v) {
		// Ignore the tap until LoadChatTask has supplied the address to reply to.
		if (address == null)
			return;
		openReply();
	}

	private class LoadChatTask extends AsyncTask<Void, Void, Void>
	{
		MessageAdapter adapter;
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Built here on the background thread and attached only in onPostExecute, which runs
			// on the UI thread.
			adapter = new MessageAdapter();
			adapter.loadMessages(ArchiveDatabase.getInstance(getContext()),backupId,conversationId, getContext().getContentResolver());
			return null;
		}
		protected void onPostExecute(Void v)
		{
			recyclerView.setAdapter(adapter);
			address = adapter.address;
			if (getActivity() instanceof ArchiveActivity) ((ArchiveActivity) getActivity()).setContactHeader(adapter.contactName,adapter.contactPhoto);

		}
	}
}
