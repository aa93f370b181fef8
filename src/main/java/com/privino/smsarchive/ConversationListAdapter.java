/*
 * Feeds the conversation list in two modes. In grouped mode the rows are the ConversationIndex
 * flattened into group headers and their conversations; in merged mode they are a separate
 * conversation list set by the caller. Each row is a ListItem that builds its own view and reports
 * its own type. Backup groups are toggled or deleted by matching their getCount() value.
 */
package com.privino.smsarchive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.list.ListItem;
import com.privino.smsarchive.list.ListItem.ItemListener;
import com.privino.smsarchive.model.ConversationGroup;
import com.privino.smsarchive.model.ConversationIndex;
import com.privino.smsarchive.model.Conversation;

import java.util.ArrayList;

public class ConversationListAdapter extends ArrayAdapter {

	public static enum ItemType {LIST_ITEM,HEADER_ITEM}
	LayoutInflater inflater;
	ArrayList<Conversation> conversations;
	ArrayList<ListItem> groupHeaders;
	ConversationIndex groupedConversations;
	boolean grouped;
	ItemListener itemListener;
	
	public ConversationListAdapter(Context context, ConversationIndex groups, boolean grouped) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
		groupedConversations = groups;
		groupHeaders = groupedConversations.flatten();
		this.grouped = grouped;
		itemListener = null;
	}
	
	public ListItem getItemAt(int location)
	{
		// conversations is null until setConversations is called, so merged mode needs that call
		// first.
		if(grouped)
		{
			return groupHeaders.get(location);
		}
		return conversations.get(location);
	}
	
	public void refreshBackup(long cnt)
	{
		for(ConversationGroup group : groupedConversations.getGroups())
		{
			if(group.getCount() == cnt)
			{
				group.toggle();
				// Toggling changes which rows flatten() returns, so the flat list is rebuilt and
				// the view is refreshed.
				setGroupHeaders(groupedConversations.flatten());
				break;
			}
		}
	}
	
	public void deleteBackup(long cnt,final Context context)	
	{
		ConversationGroup block = null;
		for(ConversationGroup group : groupedConversations.getGroups())
		{
			if(group.getCount() == cnt)
			{
				block = group;
				break;
			}
		}
		// The database row is deleted before the group leaves the index; if no group matches,
		// nothing changes.
		if(block != null)
		{
			ArchiveDatabase.getInstance(context).deleteConversation(block.getCount());
			groupedConversations.getGroups().remove(block);
			groupHeaders = groupedConversations.flatten();
			notifyDataSetChanged();
		}
	}
	
	public void setItemListener(ItemListener listener)
	{
		this.itemListener = listener;
	}
	
	public void setGroupHeaders(ArrayList<ListItem> groupHeaders) {
		this.groupHeaders = groupHeaders;
		notifyDataSetChanged();
	}
	
	public void setGrouped(boolean grouped)
	{
		this.grouped = grouped;
		notifyDataSetChanged();
	}
	
	public void setConversations(ArrayList<Conversation> conversations) {
		// Does not redraw the view; callers follow it with setGrouped or setGroupHeaders, which
		// do.
		this.conversations = conversations;
	}
	
	@Override
	public int getCount() {	
		if(grouped)
		{
			return groupHeaders.size();
		}
		return conversations.size();
	}
	@Override
	public Object getItem(int pos)
	{
		return getItemAt(pos);
	}
	@Override
	public int getItemViewType(int position)
	{
		return getItemAt(position).getViewType();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		return getItemAt(position).getView(inflater, convertView,itemListener);
	}
	@Override
	public int getViewTypeCount()
	{
		// Two types, one per ItemType value, so each ListItem.getViewType must return 0 or 1.
		return 2;
	}
	
}
