/*
 * Adapts a MigAccounts collection for a list, such as the destination-account dialog, giving one
 * row per account that shows its display name above its account name; rows are recycled through
 * getView.
 */
package com.privino.pbapclient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.migratorlib.MigAccount;
import com.privino.migratorlib.MigAccounts;

class AccountAdapter extends BaseAdapter {
	MigAccounts accounts;
	LayoutInflater inflater;
	
	public AccountAdapter(MigAccounts accounts, LayoutInflater inflater) {
		this.accounts = accounts;
		this.inflater = inflater;
	}
	
	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		

	/**
	 * Row showing one account.
 	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup view = null;
		
		// A fresh row is inflated only when the list offers no recycled view; the account_item
		// layout must contain text1 and text2 views, or findViewById returns null here.
		if (convertView == null) {
			view = (ViewGroup) inflater.inflate(R.layout.account_item, null);
		}
		else {
			view = (ViewGroup) convertView;
		}
		
		MigAccount account = accounts.get(position);
		
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(account.getDisplayName());
		text = (TextView) view.findViewById(android.R.id.text2);
		text.setText(account.getAccountName());
		
		return view;
	}
}
