/*
 * Lets the user pick accounts and the message store and writes them into a backup file. onCreate
 * hides the upload button and, in the background, loads the enabled accounts without duplicates
 * plus the message count. When that dialog closes the list is built with one row per account and a
 * last row for messages. The button gathers the checked rows, creates a timestamped file and runs
 * CreateBackupTask, whose outcome decides whether the finished screen appears.
 */
package com.privino.migratorlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privino.migrator.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class BackupActivity2 extends Activity implements View.OnClickListener {
	MigAccounts accounts;
	/**
	 * Message total from SmsReader, written by the loading task and shown on the extra row.
	 */
	int accountCount;
	/**
	 * Rows in display order; the messages row is last and has a null account.
	 */
	Vector<AccountListItem> rows;

	View uploadButton;
	ViewGroup listLayout;
	File backupFile;

	/*
	 * shows the finished screen
	 */
	void showFinishedScreen() {
		FinalActivity.launch(this, R.layout.backupfinished);
	}

	void showError(int id, Object arg) {
		// The resource text is a format string whose placeholder is filled by arg, such as an
		// exception message.
		String msg = String.format(getString(id), arg);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	void createBackup(MigAccounts accounts, boolean sms) {
		try {
			// Two-digit year down to seconds, so the file name changes once per second.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			backupFile = new File(Environment.getExternalStorageDirectory().toString() + "/mereport_" + df.format(new Date()) + ".meb");
			backupFile.createNewFile();
		} catch (Exception e) {
			// If the file cannot be made the screen closes and no backup task starts.
			showError(R.string.err_upload_createtemp, e.getMessage());
			finish();
			return;
		}
		new CreateBackupTask(this, backupFile, accounts, sms).execute();
	}

	void showAccounts() {
		uploadButton.setVisibility(View.VISIBLE);
		uploadButton.setOnClickListener(this);
		listLayout.removeAllViews();
		rows = new Vector<AccountListItem>();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < accounts.size(); ++i) {
			rows.add(new AccountListItem(accounts.get(i), inflater));
		}
		// Extra row built from the message count; onClick tells it apart by its null account.
		AccountListItem imported = new AccountListItem(inflater,
				accountCount);
		rows.add(imported);
		for (AccountListItem each : rows) {
			listLayout.addView(each.getView());
		}
		listLayout.requestLayout();
	}

	@Override
	public void onClick(View v) {
		MigAccounts accs = new MigAccounts();
		boolean sms = false;
		for (AccountListItem row : rows) {
			if (row.isChecked()) {
				// A checked row without an account is the messages row and only sets the sms flag.
				if (row.account == null) {
					sms = true;
				} else {
					accs.addIfAbsent(row.account);
				}
			}
		}
		// Nothing checked: a toast is shown and no file is created.
		if (accs.isEmpty() && !sms) {
			Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show();
		} else {
			createBackup(accs, sms);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backupselector);
		listLayout = (ViewGroup) findViewById(R.id.listLayout);
		uploadButton = findViewById(R.id.tlUpload);
		// Hidden until the accounts are loaded, because onClick iterates rows, which is still null
		// before showAccounts runs.
		uploadButton.setVisibility(View.INVISIBLE);
		new LoadAccountsTask(this).execute((String[]) null);
	}

	class LoadAccountsTask extends ProgressDialogTask<String> {
		ContactSource accountStore;
		SmsReader contentStore;

		public LoadAccountsTask(Context context) {
			super(context, R.string.verifying_account);
			this.accountStore = ContactSource.create(context);
			this.contentStore = new SmsReader(context.getContentResolver());
		}

		@Override
		protected MigResult runInBackground(String... params) {
			MigAccounts acc = accountStore.getAllAccounts();
			accounts = new MigAccounts();
			for (MigAccount each : acc) {
				if (each.enabled) {
					accounts.addIfAbsent(each);
				}
			}
			accountCount = contentStore.getTotalCount();
			// Nothing to report; dismissDialog only builds the list from the fields set above.
			return null;
		}

		@Override
		protected void dismissDialog(MigResult res) {
			super.dismissDialog(res);
			showAccounts();
		}
	}

	class CreateBackupTask extends BackupTask {
		public CreateBackupTask(Context context, File file,
				MigAccounts accounts, boolean sms) {
			super(context, file, accounts, sms, R.string.creating_backup);
		}

		@Override
		protected void dismissDialog(MigResult res) {
			super.dismissDialog(res);
			// A skipped run closes silently; a failed or successful one shows the finished screen;
			// any other state reports the cancel message and closes.
			if (res.isSkipped()) {
				finish();
			} else if (res.isFailed()) {
				showFinishedScreen();
			} else if (res.isSuccess()) {
				showFinishedScreen();
			} else {
				showError(R.string.err_backup_canceled, res.message);
				finish();
			}
		}
	}
}
