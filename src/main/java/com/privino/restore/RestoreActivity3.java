/*
 * Screen that restores one backup file named by the launching intent. The user picks the photos
 * and SMS options, confirms, watches a scrolling log, and can cancel with Back. A start saves the
 * checkbox state, builds RestoreOptions back from those preferences, and runs a RestoreTask that
 * is registered as the static current task. While that task is set, the start button is
 * unclickable and further starts return early. updateUi redraws from the shared RestoreProgress,
 * and onRestoreFinished clears the current task and picks a dialog from the cancel flag, mode and
 * result.
 */
package com.privino.restore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privino.migrator.R;

import java.io.File;

public class RestoreActivity3 extends Activity {
	private static final String LOG_TAG = "RestoreActivity3";

	/**
	 * Ids for the managed dialogs built in onCreateDialog; they must stay distinct so showDialog
	 * picks the right one.
	 */
	private static final int DIALOG_RESTORE_SUCCESS = 1;
	private static final int DIALOG_RESTORE_BACK = 2;
	private static final int DIALOG_RESTORE_CONFIRM = 5;
	private static final int DIALOG_RESTORE_FAILURE = 6;
	private static final int DIALOG_RESTORE_NO_RUNNING = 7;
	private static final int DIALOG_RESTORE_CANCEL_CONFIRM = 8;
	
	private CheckBox pbCheckBox;
	private CheckBox smsCheckBox;
	private Button startButton;
	private ScrollView logScroll;
	private TextView logText;
	private TextView progressText;
	/**
	 * The file to restore, set from the intent in onCreate and read again by restoreAfterConfirm.
	 */
	File backupFile;

	/**
	 * Starts a mode 0 restore unless a task is already current. The checkboxes are saved first so
	 * that loadOptions reads them back into the new options. With a null file, only the options
	 * are saved.
	 */
	private void startRestore(File backupFile) {
		if (RestoreTask.getCurrent() != null) {
			return;
		}
		saveOptions();
		this.backupFile = backupFile;
		if (this.backupFile != null) {
			Log.i(LOG_TAG," Going to restore"+this.backupFile);
			RestoreOptions opts = new RestoreOptions(this.backupFile);
			opts.loadOptions(RestoreStrings.getPreferences());
			RestoreTask.setCancelled(false);
			RestoreTask.setMode(0);
			RestoreTask task = new RestoreTask();
			// Registering the task before updateUi makes the screen show a running restore: the
			// spinner is on and start is not clickable.
			RestoreTask.setCurrent(task);
			RestoreTask.setCancelled(false);
			// Clears the log, result and progress of any earlier run so the screen starts empty.
			RestoreProgress.getInstance().resetProgress(0);
			updateUi();
			task.execute(opts);
		}
	}

	private void initViews() {
		// The progress feature must be requested before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.restore3);
		startButton = (Button) findViewById(R.id.start_bt);
		// The button only opens the confirm dialog; the restore itself starts from that dialog's
		// Yes button.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RESTORE_CONFIRM);
			}
		});
		logScroll = (ScrollView) findViewById(R.id.log_sv);
		logText = (TextView) findViewById(R.id.log_tv);
		progressText = (TextView) findViewById(R.id.progress_tv);
		pbCheckBox = (CheckBox) findViewById(R.id.checkBoxPb);
		// Both boxes start checked on every creation, so these values are what saveOptions stores
		// unless the user unticks them.
		pbCheckBox.setChecked(true);
		smsCheckBox = (CheckBox) findViewById(R.id.checkBoxSms);
		smsCheckBox.setChecked(true);
		
		// updateUi uses every view found above, so it must run last.
		updateUi();
	}

	/**
	 * Mode 2 run offered from the continue dialog. It uses the stored backupFile and the options
	 * already saved, without saving the checkboxes again.
	 */
	private void restoreAfterConfirm() {
		if (RestoreTask.getCurrent() != null) {
			return;
		}
		if (backupFile != null) {
			RestoreOptions opts = new RestoreOptions(backupFile);
			opts.loadOptions(RestoreStrings.getPreferences());
			RestoreTask.setCancelled(false);
			RestoreTask.setMode(2);
			RestoreTask task = new RestoreTask();
			RestoreTask.setCurrent(task);
			RestoreTask.setCancelled(false);
			RestoreProgress.getInstance().resetProgress(0);
			updateUi();
			task.execute(opts);
		}
	}

	/**
	 * Only the photos and SMS flags are written, each keyed by its option id.
	 */
	private void saveOptions() {
		RestoreOptions opts = new RestoreOptions();
		opts.putOption(RestoreOptions.OPTION_PHOTOS, pbCheckBox.isChecked());
		opts.putOption(RestoreOptions.OPTION_SMS, smsCheckBox.isChecked());
		opts.saveOptions(RestoreStrings.getPreferences());

	}

	/**
	 * Redraws title, spinner, button, log and progress text from the progress singleton and the
	 * current task; it needs initViews to have run.
	 */
	public void updateUi() {
		RestoreProgress progress = RestoreProgress.getInstance();
		boolean running = RestoreTask.getCurrent() != null;
		int resultCode = progress.getResultCode();
		setProgressBarIndeterminateVisibility(running);
		startButton.setClickable(!running);
		// The title shows the step only while running with a positive result code. For example,
		// code 2 with message Contacts gives the step text for 2 and Contacts, then " - ", then
		// the restore title.
		if (running && resultCode > 0) {
			setTitle(RestoreStrings.stepMessage(resultCode, progress
					.getResultMessage())
					+ " - " + RestoreStrings.appRestoreTitle());
		} else {
			setTitle(RestoreStrings.appRestoreTitle());
		}

		logText.setText(progress.getLog());
		// Keeps the newest log line in view.
		logScroll.fullScroll(View.FOCUS_DOWN);
		progressText.setText(progress.getProgressMessage());
	}

	public void onRestoreFinished(RestoreResult result) {
		// The current task is cleared first so updateUi shows an idle screen and a new restore may
		// start.
		RestoreTask.setCurrent(null);
		updateUi();
		// A cancel in mode 1 asks whether to continue; otherwise the result picks the success or
		// the failure dialog.
		if (RestoreTask.isRestoreCancelled() && RestoreTask.getMode()==1) {
			showDialog(DIALOG_RESTORE_CANCEL_CONFIRM);
		} else if (result.isSuccess()) {
			showDialog(DIALOG_RESTORE_SUCCESS);
		} else {
			showDialog(DIALOG_RESTORE_FAILURE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RestoreStrings.attach(this);
		initViews();
		Intent intent = getIntent();
		String backup_file = intent.getStringExtra("backup_file");
		// Without a backup_file extra there is nothing to restore, so the activity finishes at
		// once.
		if(backup_file!=null)
		{
			backupFile = new File(backup_file);
			return;
		}
		finish();
		return;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and kept by the activity; onPrepareDialog runs on
		// every showing.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_RESTORE_CONFIRM:
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					RestoreStrings.confirmTitle()).setMessage(
					RestoreStrings.confirmMessage()).setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(true)
					.setPositiveButton(RestoreStrings.yesLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Yes starts a mode 0 restore of the file taken from the
									// intent.
									startRestore(backupFile);
									dialog.dismiss();
								}
							}).setNegativeButton(RestoreStrings.noLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

								}
							}).create();
			break;
		case DIALOG_RESTORE_BACK:
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					RestoreStrings.backTitle()).setMessage(
					RestoreStrings.backMessage()).setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(true)
					.setPositiveButton(RestoreStrings.yesLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming Back only raises the cancel flag; RestoreLoop
									// checks it before each entry and stops reading.
									RestoreTask.setCancelled(true);
									dialog.dismiss();
								}
							}).setNegativeButton(RestoreStrings.noLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		case DIALOG_RESTORE_SUCCESS:
			// When a current result exists, onPrepareDialog replaces this title, message and icon
			// each time the dialog is shown.
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					R.string.app_name).setMessage(
					getString(R.string.l_task_success_restore)).setIcon(
					android.R.drawable.ic_dialog_info).setCancelable(true)
					.setPositiveButton(RestoreStrings.okLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									logScroll.fullScroll(View.FOCUS_DOWN);
								}
							}).create();
			break;
		case DIALOG_RESTORE_FAILURE:
			// The failure text is fixed; OK scrolls the log to its end, where the error lines are.
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					R.string.app_name).setMessage(
					getString(R.string.l_restore_failed)).setIcon(
					android.R.drawable.ic_dialog_info).setCancelable(true)
					.setPositiveButton(RestoreStrings.okLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									logScroll.fullScroll(View.FOCUS_DOWN);
								}
							}).create();
			break;
		case DIALOG_RESTORE_NO_RUNNING:
			// OK also closes the activity.
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					R.string.app_name).setMessage(
					getString(R.string.err_restore_unavailable)).setIcon(
					android.R.drawable.ic_dialog_info).setCancelable(true)
					.setPositiveButton(RestoreStrings.okLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									finish();
								}
							}).create();
			break;
		case DIALOG_RESTORE_CANCEL_CONFIRM:
			// OK starts the mode 2 run through restoreAfterConfirm; No only closes the dialog.
			dialog = new AlertDialog.Builder(RestoreActivity3.this).setTitle(
					R.string.app_name).setMessage(
					"You are restoring data on different device do you want to continue?").setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(true)
					.setPositiveButton(RestoreStrings.okLabel(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									restoreAfterConfirm();
									dialog.dismiss();
								}
							}).setNegativeButton(RestoreStrings.noLabel(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is taken over only while a task is current and not yet cancelled. Otherwise it
			// falls through to the default handling, which closes the activity.
			if (RestoreTask.getCurrent() != null
					&& !RestoreTask.isRestoreCancelled()) {
				showDialog(DIALOG_RESTORE_BACK);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_RESTORE_SUCCESS: {
			// Reads the result that the last run left current; if there is none, the dialog keeps
			// the texts set in onCreateDialog.
			RestoreResult result = RestoreResult.getCurrent();
			if (result != null) {
				AlertDialog adialog = (AlertDialog) dialog;
				adialog.setTitle(RestoreStrings.restoreTitle(result));
				adialog.setMessage(RestoreStrings.restoreResultMessage(result));
				// Status -1 (failure) gets the alert icon; 0 and 1 keep the info icon.
				if (result.getStatus() != -1) {
					adialog.setIcon(android.R.drawable.ic_dialog_info);
				} else {
					adialog.setIcon(android.R.drawable.ic_dialog_alert);
				}
			}
			break;
		}

		default:
			super.onPrepareDialog(id, dialog);
		}
	}

}
