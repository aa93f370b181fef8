/*
 * Lets the user pick a server backup to download. Files come from the "files" extra or, when that
 * is absent, are loaded from the cloud by FileListLoadTask. If the user is not logged in, the
 * account manager opens instead. A single file skips the list and opens the download at once.
 * Opening any download finishes this screen.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.privino.cloud.MobileditCloud;
import com.privino.migrator.R;

import java.util.ArrayList;

public class ServerFileListActivity extends RateAppActivity implements AdapterView.OnItemClickListener {
	ListView listView;
	ServerFileAdapter adapter;
	String action;

	private void openDownload(ServerFile item) {
		startActivity(new Intent(this, DownloadActivity.class).putExtra("server_file", item));
		// Finishing removes the picker, so going back from the download screen does not return
		// here.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		action = extras != null? extras.getString("action") : null;
		setContentView(R.layout.downloadchoose);
		
		listView = (ListView)findViewById(R.id.lvFiles); 
		adapter = new ServerFileAdapter(this, R.layout.rowfile);
		// Missing extras give null, which leads to loading the list from the server.
		ArrayList<ServerFile> extraFiles = getIntent().getExtras()==null?null:getIntent().getExtras().<ServerFile>getParcelableArrayList("files");
		if (extraFiles == null) {
			MobileditCloud cloud = MobileditCloud.getInstance(this);
			if (!cloud.isAuthorized()) {
				startActivity(new Intent(this, AccountManagerActivity.class));
				finish();
			} else {
				FileListLoadTask checkTask = new FileListLoadTask(this);
				// Email and password become args[0] and args[1] of VerifyAccountTask.verify.
				checkTask.execute(cloud.email, cloud.password);
			}
		} else if (extraFiles.size() == 1) {
			openDownload(extraFiles.get(0));
		} else {
			adapter.setFiles(extraFiles);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}


	
	class FileListLoadTask extends VerifyAccountTask {

		FileListLoadTask(Context context) {
			super(context);
		}

		@Override
		protected final void dismissDialog(MigResult result) {
			super.dismissDialog(result);
			if (result.isSuccess()) {
				if (result.files.isEmpty()) {
					Toast.makeText(context, "No backups were found on server.", Toast.LENGTH_LONG).show();
					finish();
				} else {
					adapter.setFiles(result.files);
					listView.setAdapter(adapter);
					// The outer activity handles item clicks and opens the download.
					listView.setOnItemClickListener(ServerFileListActivity.this);
				}
			} else {
				Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				finish();
			}
		}

	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		openDownload(adapter.getItem(position));
	}

	


}
