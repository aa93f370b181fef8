/*
 * Runs a restore in the background from a zip backup. It registers a restorer per selected data
 * type, hands each zip entry to the restorer matched by folder or file name, and folds each step's
 * final status into one overall result. Static state is shared with the restorers: a weak
 * reference to the running task for progress callbacks, a volatile cancel flag checked between
 * entries and phases, and a mode set by the header check. publishProgress is called with no
 * values, and onProgressUpdate and onPostExecute then call the activity that RestoreStrings
 * returns. A partial wake lock is held for the run.
 */
package com.privino.restore;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("NewApi")
public final class RestoreTask extends AsyncTask<RestoreOptions, Void, RestoreResult> {
	private static WeakReference<RestoreTask> currentTask = null;
	private static volatile boolean cancelled = false;

	/**
	 * Returns null when no task is set, when the task was garbage-collected or when it has
	 * finished; a finished task is also dropped so later calls skip it.
	 */
	public static RestoreTask getCurrent() {
		RestoreTask task = null;
		if (currentTask != null) {
			task = currentTask.get();
			if (task != null) {
				Status taskStatus = task.getStatus();
				if (taskStatus == Status.FINISHED) {
					task = null;
					currentTask = null;
				}
			}
		}
		return task;
	}

	public static void setCurrent(RestoreTask task) {
		if (task != null) {
			currentTask = new WeakReference<RestoreTask>(task);
		} else {
			currentTask = null;
		}
	}

	public static void setCancelled(boolean value) {
		cancelled = value;
	}

	/**
	 * Usable from any restorer; does nothing while no running task is set.
	 */
	public static void notifyProgress() {
		RestoreTask task = getCurrent();
		if (task != null) {
			task.publishProgress();
		}
	}

	public static boolean isRestoreCancelled() {
		return cancelled;
	}

	/**
	 * Read by onStreamOpened: mode 2 skips its phone-model check, and that check sets mode 1 when
	 * it cancels.
	 */
	private static int mode = 0;

	public static int getMode() {
		return mode;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	@Override
	protected final RestoreResult doInBackground(RestoreOptions... params) {
		try {
			return restore(params);
		} catch (Exception error) {
			return null;
		}
	}

	@Override
	protected final void onPostExecute(RestoreResult result) {
		super.onPostExecute(result);
		RestoreActivity3 activity = RestoreStrings.getActivity();
		if (activity != null) {
			activity.onRestoreFinished(result);
		}
	}

	@Override
	protected final void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		RestoreActivity3 activity = RestoreStrings.getActivity();
		if (activity != null) {
			activity.updateUi();
		}
	}

	/**
	 * Entry lookup tables; a later restorer with the same key replaces an earlier one.
	 */
	private HashMap<String, DataRestorer> restorersByFileName = new HashMap<String, DataRestorer>();
	private HashMap<String, DataRestorer> restorersByFolder = new HashMap<String, DataRestorer>();

	private void registerRestorer(DataRestorer restorer) {
		String fileName = restorer.getFileName();
		restorersByFileName.put(fileName, restorer);
		String folder = restorer.getFolder();
		if (folder != null)
			restorersByFolder.put(folder, restorer);
	}

	/**
	 * Only options 2 and 6 register anything; with empty tables every entry is skipped.
	 */
	private void registerRestorers(RestoreOptions options) {
		restorersByFileName.clear();
		restorersByFolder.clear();

		if (options.getOption(2)) {
			registerRestorer(new GroupsRestoreTask());
			DataRestorer contactsRestorer;
			if (RestoreStrings.getSdkVersion() >= 5) {
				contactsRestorer = new LegacyContactsRestoreTask();
			} else {
				contactsRestorer = new ContactsRestoreTask();
			}
			registerRestorer(contactsRestorer);
		}

		if (options.getOption(6)) {
			DataRestorer smsRestorer = new SmsRestorer();
			registerRestorer(smsRestorer);
		}
	}

	/**
	 * Each step runs beginGroup, then its entries, then flushGroup and saveSummary once the next
	 * entry maps elsewhere or the zip ends; the step's status, read back from the current slot, is
	 * counted into result. An entry matching no restorer also closes the open step, and a restorer
	 * met again later starts a new step with a higher index.
	 */
	private RestoreResult restore(RestoreOptions... params) {
		RestoreResult result = new RestoreResult();
		RestoreProgress progressInstance = RestoreProgress.getInstance();

		PowerManager.WakeLock wakeLock;
		try {
			PowerManager powerManager = RestoreStrings.getPowerManager();
			// 1 = PARTIAL_WAKE_LOCK
			wakeLock = powerManager.newWakeLock(1, RestoreStrings.getPackageName());
			wakeLock.acquire();
		} catch (Exception error) {
			result.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.powerManagerError(error.getMessage()));
			RestoreResult.setCurrent(result);
			return result;
		}
		try {
			try {
				try {
					registerRestorers(params[0]);
				} catch (Exception error) {
					result.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.unexpectedError(error.getMessage()));
					progressInstance.appendLine(result.getMessage(), result.getStatus());
					return result;
				}
				progressInstance.resetProgress(0);
				progressInstance.appendBoldLine(RestoreStrings.taskStartMessage());

				notifyProgress();
				DataRestorer lastRestorer = null;
				boolean readMetadata = true;

				int groupIndex = 0;

				String folderName = null;
				String entryName = null;
				ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(params[0].getBackupFile()), 4096));
				try {
					for (ZipEntry entry = inputStream.getNextEntry(); entry != null; entry = inputStream.getNextEntry()) {
						if (isRestoreCancelled()) {
							break;
						}
						entryName = entry.getName();
						// The folder is everything before the last slash: x/y/z.dat goes to the
						// restorer for folder x/y, while sms.xml is looked up by its whole name.
						int separatorIndex = entryName.lastIndexOf("/");
						DataRestorer restorer;
						if (separatorIndex >= 0) {
							folderName = entryName.substring(0, separatorIndex);
							restorer = restorersByFolder.get(folderName);
						} else {
							folderName = null;
							restorer = restorersByFileName.get(entryName);
						}
						if (restorer != lastRestorer) {
							if (lastRestorer != null) {
								lastRestorer.flushGroup();
								lastRestorer.saveSummary();
								int groupStatus = RestoreResult.getCurrentStatus();
								result.recordOutcome(groupStatus);
							}
							if (restorer != null) {
								groupIndex += 1;
								restorer.beginGroup(groupIndex);
							}
							lastRestorer = restorer;
						}
						if (restorer != null) {
							if (separatorIndex >= 0) {
								restorer.restoreFileEntry(inputStream, entryName);
							} else {
								// the XML parser closes the stream it reads: keep the zip open for the next entries
								restorer.restoreStream(new FilterInputStream(inputStream) {
									@Override
									public void close() {
									}
								}, readMetadata);
								// Only the run's first top-level XML entry gets the header model
								// check.
								readMetadata = false;
							}
						}
					}
					// When cancelled, the open step is not flushed, and the cancel message below
					// replaces the overall status.
					if (!isRestoreCancelled()) {
						if (lastRestorer != null) {
							lastRestorer.flushGroup();
							lastRestorer.saveSummary();
							int finalStatus = RestoreResult.getCurrentStatus();
							result.recordOutcome(finalStatus);
						}
					}
				} finally {
					inputStream.close();
				}
			} catch (IOException error) {
				result.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.readError(error.getMessage()));
				progressInstance.appendLine(result.getMessage(), result.getStatus());
				notifyProgress();
			} catch (Exception error) {
				result.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.unexpectedError(error.getMessage()));
				progressInstance.appendLine(result.getMessage(), result.getStatus());
				notifyProgress();
			}
		} finally {
			try {
				// Also runs on the early return after a registration error.
				wakeLock.release();
			} catch (Exception error) {
			}
		}

		restorersByFileName.clear();
		restorersByFolder.clear();

		if (isRestoreCancelled()) {
			result.setStatusAndMessage(RestoreResult.ST_FAILED, RestoreStrings.canceledError());
		}

		progressInstance.setResult(0, "");
		progressInstance.appendBoldLine("");
		progressInstance.appendLine(RestoreStrings.taskResultMessage(result), result.getStatus());
		notifyProgress();
		RestoreResult.setCurrent(result);
		return result;
	}
}
