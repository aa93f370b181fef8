/*
 * Backs the chat list with a header row at position 0 that shows the contact's photo and name,
 * followed by one row per message, so each message index is the list position minus one. Each
 * Message2 builds its own row view.
 */
package com.privino.smsarchive;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.smsarchive.model.Message2;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	public static enum MessageType {SENT_MESSAGE,RECIEVED_MESSAGE,HEADER}
	Context context;
	LayoutInflater inflater;
	ArrayList<Message2> messages;
	Bitmap contactPhoto;
	String contactName;
	
	public ChatAdapter(Context context,ArrayList<Message2> messages,Bitmap contactPhoto,
			String contactName) 
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.messages = messages;
		this.contactPhoto = contactPhoto;
		this.contactName = contactName;
	}
	
	public Message2 getMessage(int pos)
	{
		return messages.get(pos);
	}
	
	public void setMessages(ArrayList<Message2> messages)
	{
		this.messages = messages;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One extra row for the header: three messages give four rows, and row 2 shows message
		// index 1.
		return messages.size() +1;
	}

	@Override
	public Object getItem(int pos) {
		// Shifted by the header, so getItem(pos) returns the message shown at pos; the header row
		// has no message.
		if(pos == 0) return null;
		return getMessage(pos-1);
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}
	
	@Override
	public int getItemViewType(int arg0)
	{
		// The header reports ordinal 2; message rows must report 0 or 1 so that recycled views
		// only go back to rows of the same kind.
		if(arg0 == 0) return MessageType.HEADER.ordinal();
		return getMessage(arg0-1).getType();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup arg2) 
	{
		if(pos == 0)
		{
			// The list reuses views only within one view type, so a non-null convertView here is
			// already a header layout.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.msg_chat_header, null);
			}	
			ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
			if(contactPhoto != null)
			{
				image.setImageBitmap(contactPhoto);
			}
			else
			{
				image.setVisibility(View.GONE);
			}
			TextView title = (TextView) convertView.findViewById(R.id.textView1);
			if(contactName != null)
			{
				title.setText(contactName);
			}
			else
			{
				title.setVisibility(View.GONE);
			}
			return convertView;
		}
		else
		{
			return getMessage(pos-1).getView(inflater, convertView);
		}
	}

	public int getViewTypeCount()
	{
		// Three types, matching MessageType, so every value from getItemViewType lies in 0..2.
		return MessageType.values().length;
	}
}
