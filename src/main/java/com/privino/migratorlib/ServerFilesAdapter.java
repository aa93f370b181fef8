/*
 * Backs a list of server files: setFiles replaces the contents and precomputes each display date,
 * getView fills a recycled or inflated row, and tapping a row's more icon opens
 * ServerFileDetailsActivity for that file, found through the row position stored as the icon's
 * tag.
 */
package com.privino.migratorlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter pro seznam souborĤ MigApp
 * 
 */
class ServerFilesAdapter extends ArrayAdapter<ServerFile> implements View.OnClickListener
	{
	private Context mContext;
	/**
	 * Konstruktor adaptéru
	 * 
	 * @param context Kontext aktuální aplikace (Requester) 
	 * @param textViewResourceId
	 */
	public ServerFilesAdapter(Context context, int textViewResourceId)
		{
		super(context, textViewResourceId, new ArrayList<ServerFile>());
		mContext = context;
		}
	
	@SuppressLint("DefaultLocale")
	public void setFiles(List<ServerFile> iFiles)
		{
		// Earlier files are dropped, and mDateStr is written into the passed ServerFile objects
		// themselves.
		clear();
		for (ServerFile f : iFiles)
			{
			//Pøepoèítat èas
			if (f.mDate == 0)
				{
				// A date of 0, which ServerXMLResponse passes as its fallback for the date
				// attribute, is shown as the unknown-date text.
				f.mDateStr = mContext.getString(R.string.unknown_date);
				}
			else
				{
				DateFormat dfDate = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
				DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
				TimeZone tz = TimeZone.getDefault();
				dfDate.setTimeZone(tz);
				dfTime.setTimeZone(tz);
				// mDate is formatted as milliseconds since the epoch, in the device's date and
				// time styles and default time zone, joined by a space.
				f.mDateStr = dfDate.format(f.mDate) + " " + dfTime.format(f.mDate);
				}
			
			add(f);
			}
		notifyDataSetChanged();
		}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		View v = convertView;
		if (v == null)
			{
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.rowfile, parent, false);
			}

		ServerFile f = getItem(position);
		if (f != null)
			{
			TextView lLabel = (TextView)v.findViewById(R.id.lLabel);
			TextView lDate = (TextView)v.findViewById(R.id.lDate);
			TextView lSize = (TextView)v.findViewById(R.id.lSize);
			ImageView imgHasPhB = (ImageView)(ImageView)v.findViewById(R.id.imgHasPhB);
			ImageView imgHasSMS = (ImageView)(ImageView)v.findViewById(R.id.imgHasSMS);
			
			if (lLabel != null)
				{
				String txt = f.mLabel;
				// Unlabeled files get the default label filled with the row position, so the first
				// row is numbered 0.
				if (txt == null || txt.length() == 0)
					txt = String.format(mContext.getString(R.string.default_label), Integer.toString(position));
				lLabel.setText(txt);
				}
			String str = f.mDateStr;
			
			if (f.mAccounts != null)
				{
				// Appends the total item count of all the file's accounts; for accounts with 3 and
				// 4 items the date line ends in 7 contacts.
				int cnt = 0;
				for (MigAccount account : f.mAccounts)
					{
					cnt += account.count;
					}
				
				str +=  " " + cnt + " contacts";
				}
			
			lDate.setText(str);
			if (lSize != null)
				lSize.setText(Integer.toString((f.mSize + 1023) / 1024) + " KB");
			if (imgHasPhB != null)
				imgHasPhB.setVisibility(f.mHasPhB ? View.VISIBLE : View.INVISIBLE);
			if (imgHasSMS != null)
				imgHasSMS.setVisibility(f.mHasSMS ? View.VISIBLE : View.INVISIBLE);
			
			
			ImageView imgMore = (ImageView)v.findViewById(R.id.imgMore);
			
			// Both branches set visibility because rows are recycled; GONE hides the icon when
			// there are no accounts to detail.
			if (f.mAccounts == null || f.mAccounts.isEmpty())
				{
				imgMore.setVisibility(View.GONE);
				}
			else
				{
				imgMore.setVisibility(View.VISIBLE);
				imgMore.setTag(position);
				imgMore.setOnClickListener(this);
				}
			}

		return v;
		}

	@Override
	public void onClick(View v) 
		{
		Intent intent = new Intent(mContext, ServerFileDetailsActivity.class);
		int position = (Integer)v.getTag();
		intent.putExtra("server_file", getItem(position));
		mContext.startActivity(intent);
		}
	}
