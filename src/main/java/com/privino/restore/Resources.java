package com.privino.restore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.privino.migrator.R;
import com.privino.migratorlib.Result;

import java.lang.ref.WeakReference;

/**
 * Static resource features for Restore project.
 */
public final class Resources {
  private static final String MEA_SUFFIX = ".mea";
  private static final String STEP_PREFS = "steps";
  private static final String XML_ROOT_NODE = "MEREPORT";
  private static WeakReference<RestoreActivity3> refAct3 = null;
  private static Context ctx = null;
  private static ContentResolver cr = null;
  private static PackageManager pm = null;
  private static String pkgName = null;
  private static PowerManager powerMan = null;
  private static boolean provCalendar = false;
  private static boolean provIM = false;

  public static void setContextBody (Activity act) {
    ctx = act.getApplicationContext();
    cr = ctx.getContentResolver();
    pm = ctx.getPackageManager();
    pkgName = ctx.getPackageName();
    powerMan = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    try {
      pm.getPackageInfo("com.android.providers.calendar", 0);
      provCalendar = true;
    }
    catch (Exception e) {
      provCalendar = false;
    }
    try {
      pm.getPackageInfo("com.android.providers.im", 0);
      provIM = true;
    }
    catch (Exception e) {
      provIM = false;
    }
  }

  /**
   * Initialization method.
   *    
   * @param act context to initialize resources.
   */
  public static void setContext(RestoreActivity3 act) {
    if (act != null) {
      refAct3 = new WeakReference<RestoreActivity3>(act);
      setContextBody(act);
    }
    else {
      refAct3 = null;
      ctx = null;
      cr = null;
      pm = null;
      pkgName = null;
      powerMan = null;
      provCalendar = false;
      provIM = false;
    }
  }
  /**
   * Returns current activity.
   * 
   * @return current activity. Null if not set or reclaimed by GC.
   */
  public static RestoreActivity3 getActivity3() {
    return refAct3 == null ? null : refAct3.get();
  }
  /**
   * Returns static object containing application's ContentResolver.
   * 
   * @return Static application-specific ContentResolver.
   */
  public static ContentResolver getContentResolver() {
    return cr;
  }
  /**
   * Returns application package name as String
   * 
   * @return package name
   */
  public static String getPkgName() {
    return pkgName;
  }
  /**
   * Returns static object containing application's PowerManager.
   * 
   * @return Static application-specific PowerManager.
   */
  public static PowerManager getPowerMan() {
    return powerMan;
  }
  /**
   * Determines if Content Provider for Calendar exists on this device.
   * @return true if Calendar provider is available.
   */
  public static boolean hasCalendar() {
    return provCalendar;
  }
  /**
   * Determines if Content Provider for IM exists on this device.
   * @return true if IM provider is available.
   */
  public static boolean hasIM() {
    return provIM;
  }
  /**
   * Returns SDK version
   * @return SDK version
   */
  public static int getSDKVer() {
    return Integer.valueOf(Build.VERSION.SDK);
  }
  /**
   * Returns suffix for MEA file (.mea) as String 
   *  
   * @return MEA file suffix
   */
  public static String getMEASuffix() {
    return MEA_SUFFIX;
  }
  /**
   * Returns root node for XML in MEA file as String
   * 
   * @return XML root node
   */
  public static String getXMLRootNode() {
    return XML_ROOT_NODE;
  }
  /**
   * Returns SharedPreferences object that stores information about executed steps
   * 
   * @return SharedPreferences object
   */
  public static SharedPreferences getPrefs() {
    return ctx.getSharedPreferences(STEP_PREFS, Context.MODE_PRIVATE);
  }
  /**
   * @return app name
   */
  public static String appName() {
    return ctx.getString(R.string.app_restore);
  }
  /**
   * @return Yes button
   */
  public static String lBtnYes() {
    return ctx.getString(R.string.l_btn_yes);
  }
  /**
   * @return No button
   */
  public static String lBtnNo() {
    return ctx.getString(R.string.l_btn_no);
  }
  /**
   * @return OK button
   */
  public static String lBtnOk() {
    return ctx.getString(R.string.l_btn_ok);
  }
  /**
   * @return close button
   */
  public static String lBtnClose() {
    return ctx.getString(R.string.l_btn_close);
  }
  /**
   * @return back dialog message
   */
  public static String lDlgBack() {
    return ctx.getString(R.string.l_dlg_back_restore);
  }
  /**
   * @return confirm dialog message for restore
   */
  public static String lDlgConfirm() {
    return ctx.getString(R.string.l_dlg_confirm_restore);
  }
  /**
   * @return result dialog message
   */
  public static String lDlgResult(Result r) {
    switch (r.getType()) {
      case -1:
        return ctx.getString(R.string.l_dlg_failure_restore, r.getMessage());
      case 0:
        {
          long h = r.getHours();
          if (h != 0)
            return ctx.getString(R.string.l_dlg_success_hour_restore, h, r.getMinutes(), r.getSeconds());
          return ctx.getString(R.string.l_dlg_success_min_restore, r.getMinutes(), r.getSeconds());
        }
      case 1:
        {
          long h = r.getHours();
          if (h != 0)
            return ctx.getString(R.string.l_dlg_partial_hour_restore, h, r.getMinutes(), r.getSeconds());
          return ctx.getString(R.string.l_dlg_partial_min_restore, r.getMinutes(), r.getSeconds());
        }
    }
    return null;
  }
  /**
   * @return about dialog title
   */
  public static String lDlgTitAbout() {
    return ctx.getString(R.string.l_dlg_tit_about);
  }
  /**
   * @return back dialog title
   */
  public static String lDlgTitBack() {
    return ctx.getString(R.string.l_dlg_tit_back_restore);
  }
  /**
   * @return confirm dialog title for restore
   */
  public static String lDlgTitConfirm() {
    return ctx.getString(R.string.l_dlg_tit_confirm_restore);
  }
  /**
   * @return preferences dialog title
   */
  public static String lDlgTitPrefs() {
    return ctx.getString(R.string.l_dlg_tit_prefs_restore);
  }
  /**
   * @return result dialog title
   */
  public static String lDlgTitResult(Result r) {
    switch (r.getType()) {
      case -1:
        return ctx.getString(R.string.l_dlg_tit_failure_restore);
      case 0:
        return ctx.getString(R.string.l_dlg_tit_success_restore);
      case 1:
        return ctx.getString(R.string.l_dlg_tit_partial_restore);
    }
    return null;
  }
  /**
   * @param type  type of phase to be deleted.
   * @return deletion message
   */
  public static String lPhaseDelete(String type) {
    return ctx.getString(R.string.l_phase_delete, type);
  }
  /**
   * @param r     Result object containing result for this phase
   * @param type  type of phase that ran.
   * @return phase delete result message
   */
  public static String lPhaseDeleteResult(Result r, String type) {
    return ctx.getString(R.string.l_phase_delete_result, r.getSubSuccess(), r.getSubTotal(), type);
  }
  /**
   * @return phase start message
   */
  public static String lPhaseStart() {
    return ctx.getString(R.string.l_phase_start);
  }
  /**
   * @param type  type of phase that is running.
   * @param n     number of items completed so far in this phase.
   * @return phase run message
   */
  public static String lPhaseRun(String type, int n) {
    return ctx.getString(R.string.l_phase_run_restore, type, n);
  }
  /**
   * @param r     Result object containing result for this phase
   * @param type  type of phase that ran.
   * @return phase result message
   */
  public static String lPhaseResult(Result r, String type) {
    int s = r.getSubSuccess();
    int p = r.getSubPartial();
    int t = r.getSubTotal();
    if (p != 0)
      return ctx.getString(R.string.l_phase_partial_restore, s, p, t, type);
    return ctx.getString(R.string.l_phase_success_restore, s, t, type);
  }
  /**
   * @param no    ordinal of step
   * @param name  name of step in text
   * @return step message string
   */
  public static String lStep(int no, String name) {
    return ctx.getString(R.string.l_step, no, name);
  }
  /**
   * @param no    ordinal of step
   * @param name  name of step in text
   * @return step start message string
   */
  public static String lStepStart(int no, String name) {
    return ctx.getString(R.string.l_step_start, no, name);
  }
  /**
   * @param r     Result object containing result for this step
   * @return step result message
   */
  public static String lStepResult(Result r) {
    switch (r.getType()) {
      case -1:
        return ctx.getString(R.string.l_step_failure);
      case 0:
        return ctx.getString(R.string.l_step_success);
      case 1:
        return ctx.getString(R.string.l_step_partial);
    }
    return null;
  }
  /**
   * @return text for start of task.
   */
  public static String lTaskStart() {
    return ctx.getString(R.string.l_task_start_restore);
  }
  /**
   * @param r     Result object containing results for task.
   * @return result string for task
   */
  public static String lTaskResult(Result r) {
    switch (r.getType()) {
      case -1:
        return ctx.getString(R.string.l_task_failure_restore);
      case 0:
        return ctx.getString(R.string.l_task_success_restore);
      case 1:
        return ctx.getString(R.string.l_task_partial_restore);
    }
    return null;
  }
  /**
   * @return name of bookmark step
   */
  public static String stepBookmarks() {
    return ctx.getString(R.string.step_bookmarks);
  }
  /**
   * @return name of calendar step
   */
  public static String stepCalendars() {
    return ctx.getString(R.string.step_calendars);
  }
  /**
   * @return name of call step
   */
  public static String stepCalls() {
    return ctx.getString(R.string.step_calls);
  }
  /**
   * @return name of carrier step
   */
  public static String stepCarriers() {
    return ctx.getString(R.string.step_carriers);
  }
  /**
   * @return name of contact step
   */
  public static String stepContacts() {
    return ctx.getString(R.string.step_contacts);
  }
  /**
   * @return name of group step
   */
  public static String stepGroups() {
    return ctx.getString(R.string.step_groups);
  }
  /**
   * @return name of IM step
   */
  public static String stepIMs() {
    return ctx.getString(R.string.step_ims);
  }
  /**
   * @return name of search step
   */
  public static String stepSearches() {
    return ctx.getString(R.string.step_searches);
  }
  /**
   * @return name of setting step
   */
  public static String stepSettings() {
    return ctx.getString(R.string.step_settings);
  }
  /**
   * @return name of SMS step
   */
  public static String stepSMS() {
    return ctx.getString(R.string.step_sms);
  }
  /**
   * @return name of attendee phase
   */
  public static String phaseAttendees() {
    return ctx.getString(R.string.phase_attendees);
  }
  /**
   * @return name of basic settings phase
   */
  public static String phaseBasicSettings() {
    return ctx.getString(R.string.phase_basic_settings);
  }
  /**
   * @return name of bluetooth settings phase
   */
  public static String phaseBluetoothSettings() {
    return ctx.getString(R.string.phase_bluetooth_settings);
  }
  /**
   * @return name of bookmark phase
   */
  public static String phaseBookmarks() {
    return ctx.getString(R.string.phase_bookmarks);
  }
  /**
   * @return name of bookmark icon phase
   */
  public static String phaseBookmarkIcons() {
    return ctx.getString(R.string.phase_bookmark_icons);
  }
  /**
   * @return name of calendar phase
   */
  public static String phaseCalendars() {
    return ctx.getString(R.string.phase_calendars);
  }
  /**
   * @return name of call phase
   */
  public static String phaseCalls() {
    return ctx.getString(R.string.phase_calls);
  }
  /**
   * @return name of carrier phase
   */
  public static String phaseCarriers() {
    return ctx.getString(R.string.phase_carriers);
  }
  /**
   * @return name of contact phase
   */
  public static String phaseContacts() {
    return ctx.getString(R.string.phase_contacts);
  }
  /**
   * @return name of contact methods phase
   */
  public static String phaseContactMethods() {
    return ctx.getString(R.string.phase_contact_methods);
  }
  /**
   * @return name of display settings phase
   */
  public static String phaseDisplaySettings() {
    return ctx.getString(R.string.phase_display_settings);
  }
  /**
   * @return name of event phase
   */
  public static String phaseEvents() {
    return ctx.getString(R.string.phase_events);
  }
  /**
   * @return name of extension phase
   */
  public static String phaseExtensions() {
    return ctx.getString(R.string.phase_extensions);
  }
  /**
   * @return name of group phase
   */
  public static String phaseGroups() {
    return ctx.getString(R.string.phase_groups);
  }
  /**
   * @return name of group membership phase
   */
  public static String phaseGroupMemberships() {
    return ctx.getString(R.string.phase_group_memberships);
  }
  /**
   * @return name of IM account phase
   */
  public static String phaseIMAccounts() {
    return ctx.getString(R.string.phase_im_accounts);
  }
  /**
   * @return name of IM avatar phase
   */
  public static String phaseIMAvatars() {
    return ctx.getString(R.string.phase_im_avatars);
  }
  /**
   * @return name of IM contact phase
   */
  public static String phaseIMContacts() {
    return ctx.getString(R.string.phase_im_contacts);
  }
  /**
   * @return name of IM message phase
   */
  public static String phaseIMMessages() {
    return ctx.getString(R.string.phase_im_messages);
  }
  /**
   * @return name of IM provider phase
   */
  public static String phaseIMProviders() {
    return ctx.getString(R.string.phase_im_providers);
  }
  /**
   * @return name of Internet settings phase
   */
  public static String phaseInternetSettings() {
    return ctx.getString(R.string.phase_internet_settings);
  }
  /**
   * @return name of organization phase
   */
  public static String phaseOrganizations() {
    return ctx.getString(R.string.phase_organizations);
  }
  /**
   * @return name of phones phase
   */
  public static String phasePhones() {
    return ctx.getString(R.string.phase_phones);
  }
  /**
   * @return name of photo phase
   */
  public static String phasePhotos() {
    return ctx.getString(R.string.phase_photos);
  }
  /**
   * @return name of reminder phase
   */
  public static String phaseReminders() {
    return ctx.getString(R.string.phase_reminders);
  }
  /**
   * @return name of search history phase
   */
  public static String phaseSearches() {
    return ctx.getString(R.string.phase_searches);
  }
  /**
   * @return name of security settings phase
   */
  public static String phaseSecuritySettings() {
    return ctx.getString(R.string.phase_security_settings);
  }
  /**
   * @return name of settings phase
   */
  public static String phaseSettings() {
    return ctx.getString(R.string.phase_settings);
  }
  /**
   * @return name of SMS phase
   */
  public static String phaseSms() {
    return ctx.getString(R.string.phase_sms);
  }
  /**
   * @return name of telephony settings phase
   */
  public static String phaseTelephonySettings() {
    return ctx.getString(R.string.phase_telephony_settings);
  }
  /**
   * @return name of text settings phase (uses the telephony settings label)
   */
  public static String phaseTextSettings() {
    return ctx.getString(R.string.phase_telephony_settings);
  }
  /**
   * @return name of volume settings phase
   */
  public static String phaseVolumeSettings() {
    return ctx.getString(R.string.phase_volume_settings);
  }
  /**
   * @return error message for canceled task.
   */
  public static String errCanceled() {
    return ctx.getString(R.string.err_restore_canceled);
  }
  /**
   * @param type Type of phase that generated the error.
   * @param mes  Message from thrown exception.
   * @return error message for delete operation failure
   */
  public static String errDelete(String type, String mes) {
    return ctx.getString(R.string.err_delete, type, mes);
  }
  /**
   * @param type  Type of phase that could not find content provider.
   * @return error message for no content provider
   */
  public static String errNoContent(String type) {
    return ctx.getString(R.string.err_no_content, type);
  }
  /**
   * @param type Type of phase that generated the error.
   * @return error message for Power Management service failure
   */
  public static String errPowerMan(String type) {
    return ctx.getString(R.string.err_power_man, type);
  }
  /**
   * @param mes Message from thrown exception.
   * @return error message for Java generated read errors
   */
  public static String errRead(String mes) {
    return ctx.getString(R.string.err_read, mes);
  }
  /**
   * @param fn Filename of missing file.
   * @param mes Message from thrown exception.
   * @return error message for missing media file
   */
  public static String errReadFile(String fn, String mes) {
    return ctx.getString(R.string.err_read_file, fn, mes);
  }
  /**
   * @param mes Message from thrown exception.
   * @return error message for unexpected exception
   */
  public static String errUnexpected(String mes) {
    return ctx.getString(R.string.err_unexpected, mes);
  }
  /**
   * @param mes Message from thrown exception.
   * @return error message for XML problem
   */
  public static String errXML(String mes) {
    return ctx.getString(R.string.err_xml, mes);
  }
  /**
   * @param symbol String resource symbol
   * @return String resource value
   */
  public static String getString(int symbol) {
    return ctx.getString(symbol);
  }
}
