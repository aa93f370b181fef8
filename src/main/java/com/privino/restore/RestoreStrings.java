/*
 * Static holder of the application context and the services taken from it when the restore
 * activity attaches. It also builds every localized message the restore uses. Most builders call
 * context.getString with format arguments, so they need attach with a non-null activity first;
 * attach with null clears every field. Status builders map 0 to success, 1 to partial and -1 to
 * failure texts, and return null for any other status. The activity is held only weakly, so this
 * static state does not keep a closed screen alive.
 */
package com.privino.restore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.privino.migrator.R;

import java.lang.ref.WeakReference;

public final class RestoreStrings {

	/**
	 * Weak, so a destroyed activity can be collected; getActivity then returns null.
	 */
	private static WeakReference<RestoreActivity3> activityRef = null;

	public static RestoreActivity3 getActivity() {
		return activityRef == null ? null : activityRef.get();
	}

	/**
	 * Application context, so it outlives any single activity.
	 */
	private static Context context = null;

	private static ContentResolver contentResolver = null;

	private static PackageManager packageManager = null;

	private static String packageName = null;

	private static PowerManager powerManager = null;

	private static boolean hasCalendarProvider = false;

	private static boolean hasImProvider = false;

	/**
	 * Takes the services from the application context, then probes for two provider packages.
	 * getPackageInfo throws when a package is not installed, and the catch turns that into false.
	 */
	public static void init(Activity activity) {
		context = activity.getApplicationContext();
		contentResolver = context.getContentResolver();
		packageManager = context.getPackageManager();
		packageName = context.getPackageName();
		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		try {
			packageManager
					.getPackageInfo("com.android.providers.calendar", 0);
			hasCalendarProvider = true;
		} catch (Exception e) {
			hasCalendarProvider = false;
		}
		try {
			packageManager.getPackageInfo("com.android.providers.im", 0);
			hasImProvider = true;
		} catch (Exception e) {
			hasImProvider = false;
		}
	}

	public static ContentResolver getContentResolver() {
		return contentResolver;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void attach(RestoreActivity3 activity) {
		Resources.setContext(activity);
		// A null activity detaches: every cached service and flag is reset, and message builders
		// then need another attach.
		if (activity != null) {
			activityRef = new WeakReference<RestoreActivity3>(activity);
			init(activity);
		} else {
			activityRef = null;
			context = null;
			contentResolver = null;
			packageManager = null;
			packageName = null;
			powerManager = null;
			hasCalendarProvider = false;
			hasImProvider = false;
		}
	}

	public static int getSdkVersion() {
		// Build.VERSION.SDK is a string, so it is parsed into the API level; a non-numeric value
		// throws NumberFormatException.
		return Integer.valueOf(Build.VERSION.SDK).intValue();
	}

	/**
	 * Each error builder puts its one argument, usually an exception message, into a resource
	 * format string.
	 */
	public static String noContentError(String item) {
		return context.getString(R.string.err_no_content, item);
	}

	public static String readError(String message) {
		return context.getString(R.string.err_read, message);
	}

	public static String deleteErrorMessage(String action, String message) {
		return context.getString(R.string.err_delete, action, message);
	}

	public static String powerManagerError(String message) {
		return context.getString(R.string.err_power_man, message);
	}

	public static String xmlError(String message) {
		return context.getString(R.string.err_xml, message);
	}

	public static String unexpectedError(String message) {
		return context.getString(R.string.err_unexpected, message);
	}

	public static String canceledError() {
		return context.getString(R.string.err_restore_canceled);
	}

	public static PowerManager getPowerManager() {
		return powerManager;
	}

	public static String appRestoreTitle() {
		return context.getString(R.string.app_restore);
	}

	public static String stepMessage(int step, String action) {
		// Used for the activity title, with the step number first and the action text second.
		return context.getString(R.string.l_step, step, action);
	}

	public static String stepStartMessage(int step, String item) {
		return context.getString(R.string.l_step_start, step, item);
	}

	/**
	 * Returns null for any status other than 0, 1 or -1.
	 */
	public static String stepResultMessage(RestoreResult result) {
		String message = null;
		switch (result.getStatus()) {
		case 0:
			message = context.getString(R.string.l_step_success);
			break;
		case 1:
			message = context.getString(R.string.l_step_partial);
			break;
		case -1:
			message = context.getString(R.string.l_step_failure);
			break;
		}
		return message;
	}

	public static String taskStartMessage() {
		return context.getString(R.string.l_task_start_restore);
	}

	/**
	 * Same status mapping as stepResultMessage, with the whole-task texts.
	 */
	public static String taskResultMessage(RestoreResult result) {
		String message = null;
		switch (result.getStatus()) {
		case 0:
			message = context.getString(R.string.l_task_success_restore);
			break;
		case 1:
			message = context.getString(R.string.l_task_partial_restore);
			break;
		case -1:
			message = context.getString(R.string.l_task_failure_restore);
			break;
		}
		return message;
	}

	/**
	 * Supplies the success dialog's title in onPrepareDialog; null for unknown statuses.
	 */
	public static String restoreTitle(RestoreResult result) {
		String title = null;
		switch (result.getStatus()) {
		case 0:
			title = context.getString(R.string.l_dlg_tit_success_restore);
			break;
		case 1:
			title = context.getString(R.string.l_dlg_tit_partial_restore);
			break;
		case -1:
			title = context.getString(R.string.l_dlg_tit_failure_restore);
			break;
		}
		return title;
	}

	/**
	 * Success and partial texts use the hours form only when hours is non-zero; for example, 0 h 3
	 * min 5 s gives the minutes form with 3 and 5. Failure shows the result's own message.
	 */
	public static String restoreResultMessage(RestoreResult result) {
		String message = null;
		switch (result.getStatus()) {
		case 0: {
			long hours = result.getHours();
			if (hours != 0) {
				message = context.getString(
						R.string.l_dlg_success_hour_restore, hours, result
								.getMinutes(), result.getSeconds());
			} else {
				message = context.getString(
						R.string.l_dlg_success_min_restore, result
								.getMinutes(), result.getSeconds());
			}
			break;
		}
		case 1: {
			long hours = result.getHours();
			if (hours != 0) {
				message = context.getString(
						R.string.l_dlg_partial_hour_restore, hours, result
								.getMinutes(), result.getSeconds());
			} else {
				message = context.getString(
						R.string.l_dlg_partial_min_restore, result.getMinutes(),
						result.getSeconds());
			}
			break;
		}
		case -1:
			message = context.getString(R.string.l_dlg_failure_restore, result
					.getMessage());
			break;
		}
		return message;
	}

	public static String phaseStartMessage() {
		return context.getString(R.string.l_phase_start);
	}

	public static String phaseDeleteMessage(String item) {
		return context.getString(R.string.l_phase_delete, item);
	}

	/**
	 * Reports the unchanged count against the total count for the named item.
	 */
	public static String phaseResultMessage(RestoreResult result,
			String item) {
		return context.getString(R.string.l_phase_delete_result, result
				.getUnchangedCount(), result.getTotalCount(), item);
	}

	/**
	 * A non-zero restored count picks the partial text; for example, 2 unchanged, 3 restored and 5
	 * total all appear. A restored count of zero picks the success text, which takes only the
	 * unchanged and total counts.
	 */
	public static String phaseRestoreMessage(RestoreResult result,
			String item) {
		String message = null;
		int unchangedCount = result.getUnchangedCount();
		int restoredCount = result.getRestoredCount();
		int totalCount = result.getTotalCount();
		if (restoredCount != 0) {
			message = context.getString(R.string.l_phase_partial_restore,
					unchangedCount, restoredCount, totalCount, item);
		} else {
			message = context.getString(R.string.l_phase_success_restore,
					unchangedCount, totalCount, item);
		}
		return message;
	}

	/**
	 * The item name comes first, then the entry count; RestoreLoop sends this after each entry,
	 * starting at 0.
	 */
	public static String phaseRunMessage(String item, int amount) {
		return context.getString(R.string.l_phase_run_restore, item,
				amount);
	}

	/**
	 * The contacts and groups step names are passed to the DataRestorer constructors of their
	 * tasks.
	 */
	public static String contactsStepName() {
		return context.getString(R.string.step_contacts);
	}

	public static String groupsStepName() {
		return context.getString(R.string.step_groups);
	}

	public static String smsStepName() {
		return context.getString(R.string.step_sms);
	}


	public static String photosPhaseName() {
		return context.getString(R.string.phase_photos);
	}

	public static String contactsPhaseName() {
		return context.getString(R.string.phase_contacts);
	}

	public static String groupsPhaseName() {
		return context.getString(R.string.phase_groups);
	}


	public static String smsPhaseName() {
		return context.getString(R.string.phase_sms);
	}

	public static String backTitle() {
		return context.getString(R.string.l_dlg_tit_back_restore);
	}

	public static String confirmTitle() {
		return context.getString(R.string.l_dlg_tit_confirm_restore);
	}

	public static String confirmMessage() {
		return context.getString(R.string.l_dlg_confirm_restore);
	}

	public static String backMessage() {
		return context.getString(R.string.l_dlg_back_restore);
	}

	/**
	 * Button labels used by the dialogs in RestoreActivity3.
	 */
	public static String okLabel() {
		return context.getString(R.string.l_btn_ok);
	}

	public static String noLabel() {
		return context.getString(R.string.l_btn_no);
	}

	public static String yesLabel() {
		return context.getString(R.string.l_btn_yes);
	}

	/**
	 * Private preferences file where RestoreOptions keeps the photos and SMS flags; it needs an
	 * attached context.
	 */
	public static SharedPreferences getPreferences() {
		return context.getSharedPreferences("com.privino.migrator",
				Context.MODE_PRIVATE);
	}
}
