package com.privino.migrator;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privino.restore.RestoreActivity3;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Lists the backup files in external storage's root and restores the one chosen: a .mea on
 * RestoreActivity3, a .meb on the cloud library's DownloadActivity.
 */
public class RestoreActivity2 extends ListActivity {
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_restore);
		files = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".mea") || name.endsWith(".meb");
			}
		});
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files[position];
		Intent intent;
		if (file.getName().endsWith(".mea")) {
			intent = new Intent(this, RestoreActivity3.class);
		} else {
			intent = new Intent(this, com.privino.migratorlib.DownloadActivity.class);
		}
		intent.putExtra("backup_file", file.getAbsolutePath());
		startActivity(intent);
	}
}
