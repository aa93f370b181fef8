/*
 * Shows the accounts stored in one server file, received as the "server_file" extra. The list has
 * one row per account, plus an optional trailing row for messages. onCreate folds the file's
 * message data into one number for the adapter: 0 means no messages row, -1 means messages of
 * unknown count, and a positive value is the count.
 */
package com.privino.migratorlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privino.migrator.R;

public class ServerFileDetailsActivity extends Activity {

	ServerFile serverFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the "server_file" extra; without any extras getExtras returns null and this
		// line throws.
		serverFile = (ServerFile)getIntent().getExtras().getParcelable("server_file");
		setContentView(R.layout.serverfiledetails_view);
		
		final ListView listView = (ListView)findViewById(R.id.listView);
		// For example, hasMessages with messageCount 0 gives -1 and a "? messages" row, a count of
		// 12 gives 12, and hasMessages false gives 0 and no row.
		listView.setAdapter(new AccountRowAdapter(serverFile.accounts, serverFile.hasMessages? serverFile.messageCount == 0? -1 : serverFile.messageCount : 0));
	}
	
	class AccountRowAdapter extends BaseAdapter {

		MigAccounts accounts;
		LayoutInflater inflater;
		int smsCount; 
		
		public AccountRowAdapter(MigAccounts accounts, int smsCount) {
			super();
			this.accounts = accounts;
			this.inflater = getLayoutInflater();
			this.smsCount = smsCount;
		}
		
		@Override
		public int getCount() {
			// With 3 accounts and a nonzero smsCount there are 4 rows; null accounts give 0 rows
			// even when messages exist.
			return accounts == null ? 0 : accounts.size() + (smsCount==0?0:1); // extra - SMS
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder rholder;
			View rootView;
			if (convertView == null) {
				rholder = new RowHolder();
				rootView = inflater.inflate(R.layout.server_file_details_row, null);
				rholder.title = (TextView)rootView.findViewById(android.R.id.title);
				rholder.subtitle = (TextView)rootView.findViewById(android.R.id.text1);
				rholder.detail = (TextView)rootView.findViewById(android.R.id.text2);
				rholder.icon = (ImageView)rootView.findViewById(R.id.licon);
				// A newly inflated row is treated as showing the phone icon, so setImageResource
				// runs only when a recycled row switches between row types.
				rholder.iconIsPhone = true;
				
				rootView.setTag(rholder);
			} else {
				rootView = convertView;
				rholder = (RowHolder)rootView.getTag();
			}
			
			// Any position at or past the account count is the messages row.
			if (position >= accounts.size()) {
				//SMS
				if (rholder.iconIsPhone) {
					rholder.icon.setImageResource(R.drawable.hassms);
					rholder.iconIsPhone = false;
				}
				rholder.title.setText("Messages");
				rholder.subtitle.setText("Phone");
				// A negative smsCount prints "?" in place of a number.
				rholder.detail.setText((smsCount < 0? "?" : Integer.toString(smsCount)) + " messages");
				
			} else {
				if (!rholder.iconIsPhone) {
					rholder.icon.setImageResource(R.drawable.hasphb);
					rholder.iconIsPhone = true;
				}
				MigAccount account = accounts.get(position);
				rholder.title.setText(account.getDisplayName());
				// A null accountName is shown as "Phone".
				rholder.subtitle.setText(account.accountName == null? "Phone" : account.accountName);
				// A zero or negative contact count prints "? contacts".
				if (account.getContactCount() > 0)
					rholder.detail.setText(Integer.toString(account.getContactCount()) + " contacts");
				else
					rholder.detail.setText("? contacts");
			}			
			return rootView;
		}
		
		class RowHolder {
			TextView title;
			TextView subtitle;
			TextView detail;
			ImageView icon;
			boolean iconIsPhone;
		}
	}

}
