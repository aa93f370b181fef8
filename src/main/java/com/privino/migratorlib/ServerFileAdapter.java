/*
 * Feeds ServerFile entries to a list view, one row per file. The row's more icon opens the details
 * screen for that file. setFiles fills each file's displayDate before adding it, and getView later
 * shows that value. Rows are reused through a holder stored in the view tag. The row position
 * stored in the icon tag lets onClick find the file again.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ServerFileAdapter extends ArrayAdapter<ServerFile> implements View.OnClickListener {
	
	/**
	 * Caches the row's child views so findViewById runs once for each inflated row rather than on
	 * each bind.
	 */
	class FileRowHolder {
		TextView label, date, size, contacts, messages;
		ImageView moreIcon;
	}
	
	private Context context;

	public ServerFileAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId, new ArrayList<ServerFile>());
		this.context = context;
	}
	
	/**
	 * Replaces all items and writes displayDate into the given ServerFile objects; a date of 0
	 * gets the unknown_date string.
	 */
	public void setFiles(List<ServerFile> files) {
		clear();
		for (ServerFile file : files) {
			if (file.date == 0)
				file.displayDate = context.getString(R.string.unknown_date);
			else
				file.displayDate = MigUtils.formatDate(new Date(file.date));
			add(file);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileRowHolder rowHolder;
		View rowView;
		// A null convertView means a fresh row is inflated and its holder attached; otherwise the
		// holder comes back from the tag.
		if (convertView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.rowfile, parent, false);
			rowHolder = new FileRowHolder();
			rowHolder.label = (TextView)rowView.findViewById(R.id.lLabel);
			rowHolder.date = (TextView)rowView.findViewById(R.id.lDate);
			rowHolder.size = (TextView)rowView.findViewById(R.id.lSize);
			rowHolder.contacts = (TextView)rowView.findViewById(R.id.lContacts);
			rowHolder.messages = (TextView)rowView.findViewById(R.id.lMessages);
			rowHolder.moreIcon = (ImageView)rowView.findViewById(R.id.imgMore);
			rowView.setTag(rowHolder);
		} else {
			rowView = convertView;
			rowHolder = (FileRowHolder)rowView.getTag();
		}

		ServerFile file = getItem(position);
		if (file != null) {
			if (rowHolder.label != null) {
				String label = file.label;
				// The default label is formatted with the zero-based position, so the third row
				// gets "2".
				if (label == null || label.length() == 0)
					label = String.format(context.getString(R.string.default_label), Integer.toString(position));
				rowHolder.label.setText(label);
			}
			rowHolder.date.setText(file.displayDate);
			rowHolder.size.setText(MigUtils.formatSize(file.size));
			// Visibility is set in both branches because a recycled row may still carry the state
			// of another file.
			if (file.hasContacts) {
				rowHolder.contacts.setVisibility(View.VISIBLE);
				rowHolder.contacts.setText(file.describeContacts());
			} else {
				rowHolder.contacts.setVisibility(View.GONE);
			}
			if (file.hasMessages) {
				rowHolder.messages.setVisibility(View.VISIBLE);
				rowHolder.messages.setText(file.describeMessages());
			} else {
				rowHolder.messages.setVisibility(View.GONE);
			}
			// INVISIBLE keeps the icon's space so rows stay aligned, and the click listener is
			// attached only when there are accounts to show.
			if (file.accounts == null || file.accounts.isEmpty()) {
				rowHolder.moreIcon.setVisibility(View.INVISIBLE);
			} else {
				rowHolder.moreIcon.setVisibility(View.VISIBLE);
				// The boxed position is unboxed in onClick to find the file.
				rowHolder.moreIcon.setTag(Integer.valueOf(position));
				rowHolder.moreIcon.setOnClickListener(this);
			}
		}

		return rowView;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, ServerFileDetailsActivity.class);
		// The file goes out as the "server_file" Parcelable extra, which ServerFileDetailsActivity
		// reads in onCreate.
		ServerFile file = getItem((Integer)v.getTag());
		intent.putExtra("server_file", file);
		context.startActivity(intent);
	}
	
	
}
