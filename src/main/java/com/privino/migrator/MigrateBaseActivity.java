/*
 * Runs a multi-step restore of a saved backup: choose a backup, choose which contact accounts and
 * messages to bring back, pick the device account and Add or Replace mode, make sure the default
 * SMS app is set when messages are restored, then parse the backup's export.xml in the background.
 * Each step is a fragment that reaches the flow through the static instance and reads or writes
 * the shared ImportConfig in state; each step moves on by calling showFragment or showFragmentAt
 * with the next fragment. The order is proceed, then checkSmsDefault, then the optional SMS app
 * picker and ensureSmsApp, then showSavingProgress, whose fragment starts SaveTask, which ends in
 * onRestoreResult. The backup list also deletes backups: a swipe or menu choice opens a confirm
 * dialog, which starts a background delete that reports back through onCloudResult.
 */
package com.privino.migrator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.cloud.BackupInfo;
import com.privino.cloud.CloudProvider;
import com.privino.cloud.Result;
import com.privino.connector.core.DefaultSmsHelper;
import com.privino.migratorlib.ContactSource;
import com.privino.migratorlib.MigAccount;
import com.privino.migratorlib.MigAccounts;
import com.privino.migratorlib.MigUtils;
import com.privino.migratorlib.MigXmlHandler;
import com.privino.migratorlib.MobilEditExporter;
import com.privino.migratorlib.MobilEditExporter.ExportListener;
import com.privino.migratorlib.XmlImportHandler;
import com.privino.migratorlib.XmlImportHandler.ImportConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

abstract class MigrateBaseActivity extends DialogController implements CloudProvider.CloudActionListener {

    /**
     * Shared import configuration that every step of the flow reads and changes, from the chosen
     * accounts and message flags to keepExisting and the saved SMS package.
     */
    public XmlImportHandler.ImportConfig state = new XmlImportHandler.ImportConfig();
    /**
     * Backups shown by BackupListFragment; adapter positions index into this vector, both for
     * showStep and for the delete dialog.
     */
    public Vector<BackupInfo> backups;
    /**
     * Device contact accounts, filled by DestinationFragment from ContactSource when a destination
     * account has to be chosen.
     */
    public MigAccounts accounts;
    /**
     * Must be set before createSaveTask runs, because its name becomes part of the import path.
     */
    public BackupInfo selectedBackup;
    /**
     * Task created by startTask and cancelled by cancelTask.
     */
    AsyncTask<Void, Void, Void> saveTask;

    public static void setInstance(MigrateBaseActivity migrateBaseActivity) {
        // Must run before any nested fragment calls getInstance, because they all dereference the
        // result without a null check.
        instance = migrateBaseActivity;
    }

    /**
     * Single static host for the flow; it stays set until setInstance is called again.
     */
    private static MigrateBaseActivity instance;

    /**
     * Fills the import config from an export XML stream. Contacts are offered only when the parsed
     * accounts list is non-empty, messages only when the handler saw its unnamed element, and the
     * account filter starts empty so the user must tick accounts. endIndex takes the handler's
     * folder size total, which DestinationAdapter shows as the message count, with a negative
     * value shown as "?".
     */
    static void loadExport(InputStream xmlIn, XmlImportHandler.ImportConfig state2) {
        MigXmlHandler xmlHandler = new MigXmlHandler();
        MigUtils.parseXml(xmlIn, xmlHandler);
        state2.accounts = xmlHandler.accounts;
        state2.accountFilter = new MigAccounts();
        state2.importContacts = !state2.accounts.isEmpty();
        state2.importMessages = xmlHandler.unnamedElementSeen;
        state2.endIndex = xmlHandler.folderSizeTotal;
    }

    /**
     * No action is taken for per-file results.
     */
    public void onFileResult(File f, Result res) {
    }

    /**
     * The result is not inspected; onLoadFinished(true) is called for success and failure alike.
     * The background delete in BackupLoaderFragment ends here.
     */
    public void onCloudResult(Result res) {
        onLoadFinished(true);
    }

    /**
     * The SMS app saved in pathPrefix by checkSmsDefault is made the default again. On success the
     * finish screen is shown. On failure the error is shown, the fragment is cleared and the host
     * activity is closed, which ends the whole flow.
     */
    final void onRestoreResult(Result res) {
        DefaultSmsHelper sms = DefaultSmsHelper.getInstance();
        // pathPrefix holds the package name saved by checkSmsDefault. The system change dialog is
        // opened only when that package is not already the default again, so a user who kept the
        // old SMS app sees no extra prompt.
        if (state.pathPrefix != null && !state.pathPrefix.equals(sms.getDefaultSmsPackage(getHost())))
            sms.launchChangeDefault(getHost(), state.pathPrefix);
        // Cleared right away so a later restore cannot switch back to a stale package.
        state.pathPrefix = null;
        if (res.isOk()) {
            showFragment(BaseDownloadActivity.FinishFragment.newInstance(true));
        } else {
            res.showError(getHost());
            clearFragment();
            getHost().finish();
        }
    }

    /**
     * A good backup list moves on to choosing content. A failed one shows the error and reopens
     * the list with menuMode off, so a tap on a row goes straight to showStep.
     */
    public void onBackupListResult(Result resu) {
        if (resu.isOk()) {
            showFragmentAt(new DestinationFragment(), R.string.select_content);
        } else {
            resu.showError(getHost());
            showFragmentAt(BackupListFragment.newInstance(false), R.string.pr_dl_selectbackup);
        }
    }

    public static MigrateBaseActivity getInstance() {
        return instance;
    }

    /**
     * Called with the adapter position of the chosen backup; -1 means nothing is chosen, although
     * the list's callers only pass non-negative positions.
     */
    abstract public void showStep(int pos);

    /**
     * Called once Add or Replace is chosen. With SMS import on, the user first sees the SMS
     * destination options, whose button then calls checkSmsDefault; otherwise the SMS check runs
     * at once.
     */
    final void proceed() {
        if (state.importSms) {
            showFragment(new SmsDestinationFragment());
        } else {
            checkSmsDefault();
        }
    }

    /**
     * Saving starts directly unless SMS import is on and this app is not the default SMS app. In
     * that case the current default package is kept in pathPrefix so onRestoreResult can hand SMS
     * back to it, and the picker asks the user to switch.
     */
    final void checkSmsDefault() {
        BaseDownloadActivity host = getHost();
        if (state.importSms && !DefaultSmsHelper.getInstance().isDefaultSmsApp(host)) {
            state.pathPrefix = DefaultSmsHelper.getInstance().getDefaultSmsPackage(host);
            showFragment(new SmsAppPickerFragment());
        } else {
            showSavingProgress();
        }
    }

    /**
     * Runs after the system change-default screen returns. The request result code is not trusted;
     * the real default state is checked here. If the switch did not happen, the whole activity is
     * closed instead of importing without SMS access.
     */
    public void ensureSmsApp(FragmentActivity activity) {
        if (DefaultSmsHelper.getInstance().isDefaultSmsApp(activity)) {
            showSavingProgress();
        } else {
            Toast.makeText(activity, "SMS App not set", Toast.LENGTH_LONG).show();
            clearFragment();
            activity.finish();
        }
    }

    /**
     * Passes a null ZipFile, so SaveTask reads export.xml from a directory. For a backup named
     * "home" the path is "/Backups/home/" and the file read is "/Backups/home/export.xml".
     */
    public SaveTask createSaveTask(
            MobilEditExporter.ExportListener listener) {
        return new SaveTask(state, null, getHost(), "/Backups/" + selectedBackup.name + "/", listener);
    }

    /**
     * Progress screen for saving. It starts the save task from its first onStart; later starts,
     * after returning to the screen, keep that task.
     */
    public static class SavingProgressFragment extends
            BaseDownloadActivity.ProgressFragment implements ExportListener {

        /**
         * Null until the first onStart; holding the started task here is what stops later starts
         * from creating a second import.
         */
        AsyncTask saveTask;
        String contactFormat3;
        String contactFormat2;
        String smsFormat;

        @Override
        public void onPhonebookProgress(int num, int total) {
            // An unknown (negative) total picks the one-argument format and a known total the
            // two-argument one. The formats are loaded in onStart, so no progress callback may
            // come before that.
            setMessage(total < 0 ? String.format(contactFormat3, num) : String
                    .format(contactFormat2, num, total));
        }

        @Override
        public void onSmsProgress(int num, int total) {
            // The SMS message uses the single smsFormat string for both a known and an unknown
            // total.
            setMessage(total >= 0 ? String.format(smsFormat, num) : String
                    .format(smsFormat, num, total));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Format strings are read again on every start, so they are in place before the task's
            // first progress callback can arrive.
            smsFormat = getResources().getString(R.string.fmt_saving_sms);
            contactFormat3 = getResources().getString(R.string.fmt_saving_contact3);
            contactFormat2 = getResources().getString(R.string.fmt_saving_contact2);
            messageView.setText("Saving data...");
            if (saveTask == null)
                saveTask = getInstance().createSaveTask((ExportListener) this).execute(new Void[0]);
        }

    }

    /**
     * Imports the backup on a worker thread. fetch runs in doInBackground and deliver runs on the
     * main thread in onPostExecute, which hands the result to the host's onRestoreResult. The raw
     * AsyncTask type means the casts in these two methods carry the real parameter and result
     * types.
     */
    static class SaveTask extends AsyncTask {
        private XmlImportHandler importer;
        private XmlImportHandler.ImportConfig config;
        /**
         * Taken from the config at construction.
         */
        CloudProvider cloudStore;
        /**
         * When null, export.xml is read from basePath on the file system; otherwise it is read
         * from the zip entry of that name.
         */
        private ZipFile zipFile;
        private Context context;
        /**
         * Directory prefix ending in a slash; "export.xml" is appended to it directly.
         */
        String basePath;
        private ExportListener listener;

        public SaveTask(XmlImportHandler.ImportConfig config2, ZipFile zipFile2, Context context2,
                        String basePath2, ExportListener listener2) {
            config = config2;
            cloudStore = config2.cloudStore;
            zipFile = zipFile2;
            context = context2;
            basePath = basePath2;
            listener = listener2;
        }

        /**
         * The boolean from runImport is ignored here; success or failure reaches onRestoreResult
         * only through the Result's error code and message.
         */
        protected Result fetch(Void... params) {
            Result result = new Result();
            runImport(result, basePath);
            return result;
        }

        protected final void deliver(Result result) {
            super.onPostExecute(result);
            // The result goes to the current static instance, which may differ from the activity
            // that started the task if setInstance was called since.
            getInstance().onRestoreResult(result);
        }

        // returns true when the import failed
        protected final boolean runImport(Result result, String path) {
            // Set by every path that reaches the final return; the early return for a bad zip
            // skips it.
            boolean failed;
            try {
                // The importer is given the same Result, so it can record its own errors and
                // counts there.
                importer = new XmlImportHandler(context, result, listener, config, path, zipFile);
                InputStream inputStream;
                if (zipFile != null) {
                    ZipEntry entry = zipFile.getEntry("export.xml");
                    // A zip without export.xml fails with an error code and no stream is opened.
                    if (entry == null) {
                        result.setErrorCode(R.string.zipfile_invalid);
                        return true;
                    }
                    inputStream = zipFile.getInputStream(entry);
                } else {
                    inputStream = new FileInputStream(basePath + "export.xml");
                }
                if (config.importSms && !"".equals(DefaultSmsHelper.getInstance().getDefaultSmsPackage(context))) {
                    result.setMessage("You have to select Phone Copier as a default SMS app.");
                    failed = true;
                    inputStream.close();
                } else {
                    try {
                        importer.parse(inputStream);
                    } finally {
                        // Runs even when parse throws: the number of items already handled is
                        // recorded as the start index, the importer is released, and the stream is
                        // closed before the exception reaches the catch below.
                        config.setStartIndex(importer.getCount());
                        importer.release();
                        importer = null;
                        inputStream.close();
                    }
                    failed = false;
                }
            } catch (Exception e) {
                Log.e("SaveTask", "error", e);
                result.setMessage(e.getMessage());
                failed = true;
            }
            return failed;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Called on the worker thread.
            return fetch((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Called on the main thread, where fragments can be changed.
            deliver((Result) result);
        }
    }

    final void showSavingProgress() {
        showFragment(new SavingProgressFragment());
    }

    void startTask() {
        // The host is passed as the CloudActionListener, so the cloud task's results come back
        // through onFileResult and onCloudResult.
        saveTask = state.cloudStore.createTask(this);
        saveTask.execute(new Void[0]);
    }

    void cancelTask() {
        try {
            if (saveTask != null) {
                // Passing true interrupts the worker thread if the task is running.
                saveTask.cancel(true);
            }
        } catch (Exception e) {
            // cancellation failures are ignored
        }
    }

    /**
     * Lists the backups for selection. With menuMode on, the button opens a popup with Delete and
     * Import; with it off, the button goes straight to showStep. A swipe on a row asks to delete
     * that backup.
     */
    public static class BackupListFragment extends Fragment
            implements PopupMenu.OnMenuItemClickListener,
            OnClickListener {
        public RecyclerView recycler;
        public BackupListAdapter adapter;
        public boolean menuMode;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The selected row is rebound before the confirm dialog opens; without a selection the
            // delete item does nothing.
            if (item.getItemId() == R.id.backupDelete) {
                if (adapter.selected >= 0) {
                    adapter.notifyItemChanged(adapter.selected);
                    getInstance().showFragment(
                            DeleteBackupDialog
                                    .newInstance(adapter.selected)
                    );
                }
            } else if (item.getItemId() == R.id.backupImport) {
                // No selection check is needed here because onClick only opens the popup when a
                // row is selected.
                getInstance().showStep(adapter.selected);
            }
            // Returning false reports the click as not consumed by this listener.
            return false;
        }

        static BackupListFragment newInstance(boolean menu) {
            BackupListFragment f = new BackupListFragment();
            Bundle b = new Bundle();
            // Read back in onCreate as menuMode; also kept when the fragment is recreated from its
            // arguments.
            b.putBoolean("menu", menu);
            f.setArguments(b);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View vw = inflater.inflate(R.layout.fragment_recycler, container,
                    false);
            vw.findViewById(R.id.button).setOnClickListener(this);
            recycler = (RecyclerView) vw
                    .findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext());
            recycler.setLayoutManager(layoutManager);

            // The adapter holds the host's own backups vector, so changes to that vector show up
            // on the next bind.
            adapter = new BackupListAdapter(getInstance().backups, this);
            recycler.setAdapter(adapter);

            // No drag directions and both horizontal swipe directions: rows can be swiped away but
            // not reordered.
            ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
                    0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                @Override
                public void onSwiped(
                        RecyclerView.ViewHolder viewHolder,
                        int swipeDir) {
                    Log.i("BACKUPS", "deleting:" + viewHolder.getAdapterPosition());

                    // A swipe removes the row from view; rebinding it brings it back, so it stays
                    // visible while the user confirms or cancels the delete.
                    adapter.notifyItemChanged(viewHolder.getAdapterPosition());

                    getInstance().showFragment(
                            DeleteBackupDialog.newInstance(viewHolder.getAdapterPosition())
                    );
                }

                @Override
                public boolean onMove(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder,
                        RecyclerView.ViewHolder target) {
                    // Dragging is off, so no move is ever accepted.
                    return false;
                }

            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                    itemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recycler);

            return vw;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            menuMode = getArguments().getBoolean(
                    "menu");
            // The fragment survives configuration changes, but its views and adapter are rebuilt
            // in onCreateView, so the selection goes back to -1.
            setRetainInstance(true);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the adapter with the views it was bound to; a fresh one is made with the next
            // view.
            adapter = null;
        }

        @Override
        public void onClick(View v) {
            // With no row selected the button does nothing.
            if (adapter.selected >= 0) {
                if (menuMode) {
                    PopupMenu p = new PopupMenu(
                            getContext(), v);
                    p.getMenuInflater().inflate(
                            R.menu.backup_list_menu,
                            p.getMenu());
                    if (p != null) {
                        p.setOnMenuItemClickListener(this);
                        p.show();
                    }
                } else {
                    getInstance().showStep(adapter.selected);
                }
            }
        }

        /**
         * Single-choice list: selected is the adapter position of the ticked row, or -1 for none,
         * and each row's checkbox shows whether it equals that position.
         */
        public static class BackupListAdapter extends
                RecyclerView.Adapter implements
                OnClickListener {

            static class BackupRow extends
                    RecyclerView.ViewHolder {
                TextView title;
                TextView date;
                TextView size;
                TextView contacts;
                TextView messages;
                CheckBox checkBox;

                public BackupRow(View vw) {
                    super(vw);
                    title = (TextView) vw.findViewById(R.id.lLabel);
                    date = (TextView) vw.findViewById(R.id.lDate);
                    size = (TextView) vw.findViewById(R.id.lSize);
                    contacts = (TextView) vw.findViewById(R.id.lContacts);
                    messages = (TextView) vw.findViewById(R.id.lMessages);
                    checkBox = (CheckBox) vw
                            .findViewById(R.id.checkBox);
                }
            }

            BackupListAdapter(Vector<BackupInfo> backups2,
                              BackupListFragment backupListFragment) {
                backups = backups2;
                fragment = backupListFragment;
                selected = -1;
            }

            Vector<BackupInfo> backups;
            BackupListFragment fragment;
            int selected;

            @Override
            public int getItemCount() {
                // A null backups vector shows as an empty list instead of failing.
                return backups == null ? 0 : backups.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(
                    ViewGroup parent,
                    int viewType) {
                return createRow(parent, viewType);
            }

            @Override
            public void onBindViewHolder(
                    RecyclerView.ViewHolder holder, int position) {
                bindRow((BackupRow) holder, position);
            }

            public void bindRow(BackupRow holder, int position) {
                // Positions past the end of the vector are left unbound.
                if (position < backups.size()) {
                    BackupInfo backup = backups.elementAt(position);

                    holder.title.setText(backup.getDisplayName());
                    holder.date.setText(backup.getDateString());
                    // Shown size adds the uploaded byte count to the backup's size.
                    holder.size.setText(MigUtils.formatSize(backup.size
                            + backup.uploadedBytes));
                    holder.contacts
                            .setVisibility(backup.hasPhoneBook ? View.VISIBLE
                                    : View.GONE);
                    holder.contacts
                            .setText(backup.countContacts());
                    holder.messages
                            .setVisibility(backup.hasSms ? View.VISIBLE
                                    : View.GONE);
                    holder.messages.setText(backup
                            .describeMessages());
                    holder.checkBox
                            .setChecked(selected == position);
                }
            }

            public BackupRow createRow(
                    ViewGroup parent,
                    int viewType) {
                // create a new view
                View vw = LayoutInflater.from(
                        parent.getContext()
                ).inflate(R.layout.server_file, parent, false);
                // The adapter handles taps on whole rows and finds their position through the
                // fragment's recycler.
                vw.setOnClickListener(this);
                return new BackupRow(vw);
            }

            @Override
            public void onClick(View v) {
                // The old position is kept so both the row losing the tick and the row gaining it
                // are rebound. For example, with row 2 selected, a tap on row 5 rebinds rows 2 and
                // 5.
                int pos = selected;
                selected = fragment.recycler.getChildViewHolder(v)
                        .getAdapterPosition();
                notifyItemChanged(pos);
                notifyItemChanged(selected);
            }

        }

    }

    /**
     * Asks the user to make this app the default SMS app before messages are imported. Set opens
     * the system change screen; Cancel closes the activity.
     */
    public static class SmsAppPickerFragment extends
            DownloadAddReplaceFragment {

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            textView.setText("Select SMS App");
            firstButton.setText("Set");
            secondButton.setText("Cancel");
            return v;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == firstButton.getId()) {
                // A null package is passed to the helper for the change-default request. If no
                // intent comes back, the tap does nothing.
                Intent intent = DefaultSmsHelper.getInstance().buildChangeDefaultIntent(
                        getContext(), null);
                if (intent != null) {
                    // Request code 2 must match the check in onActivityResult.
                    startActivityForResult(intent,
                            2);
                }
            } else {
                // Cancel ends the activity, and with it the whole restore.
                getActivity().finish();
            }
        }

        @Override
        public void onActivityResult(
                int requestCode,
                int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode,
                    data);
            // The result code is not checked; ensureSmsApp decides from the device's actual
            // default SMS app.
            if (requestCode == 2) {
                getInstance().ensureSmsApp(
                        getActivity());
            }
        }

    }

    /**
     * Lets the user choose where restored messages go, into the device's messages or the archive,
     * before the SMS default check. The button continues with checkSmsDefault, which skips the SMS
     * app picker if device import was turned off here.
     */
    public static class SmsDestinationFragment extends
            Fragment implements OnClickListener {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(
                    R.layout.fragment_sms_destination,
                    container, false);
            new SmsOptionRow(v, R.id.rowSmsDevice,
                    R.id.checkBoxSmsDevice, false);
            new SmsOptionRow(v, R.id.rowSmsArchive,
                    R.id.checkBoxSmsArchive, true);
            v.findViewById(R.id.button).setOnClickListener(
                    this);
            return v;
        }

        @Override
        public void onClick(View v) {
            CloudDownloadHelper.getInstance().checkSmsDefault();
        }

        /**
         * Binds one row and its checkbox to one flag in the import config: the archive row to
         * importMobileDit, the device row to importSms.
         */
        static class SmsOptionRow implements OnClickListener {
            View row;
            CheckBox checkBox;
            boolean archive;

            SmsOptionRow(View v, int rowId, int cbId,
                         boolean archive2) {
                archive = archive2;
                row = v.findViewById(rowId);
                checkBox = (CheckBox) v
                        .findViewById(cbId);
                // The checkbox starts from the current config value, so choices made earlier in
                // the flow are shown.
                checkBox.setChecked(archive ? CloudDownloadHelper.getInstance().state.importMobileDit
                        : CloudDownloadHelper.getInstance().state.importSms);
                // The whole row is the click target; the new value is worked out from the checkbox
                // rather than read from a click on the checkbox itself.
                row.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Toggles from the shown state, then writes the config before updating the box, so
                // the two stay in step.
                boolean checked = !checkBox.isChecked();
                if (archive) {
                    CloudDownloadHelper.getInstance().state.importMobileDit = checked;
                } else {
                    CloudDownloadHelper.getInstance().state.importSms = checked;
                }
                checkBox.setChecked(checked);
            }

        }
    }

    /**
     * Progress screen for the delete started from DeleteBackupDialog. Its task calls the cloud
     * store's deleteBackup on the backup at the index in its arguments and reports back through
     * onCloudResult.
     */
    public static class BackupLoaderFragment extends
            BaseDownloadActivity.ProgressFragment {

        public static BackupLoaderFragment newInstance(
                int msgPos) {
            BackupLoaderFragment f = new BackupLoaderFragment();
            Bundle b = new Bundle();
            b.putInt("index", msgPos);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MigrateBaseActivity.BackupLoaderFragment.LoadBackupTask task = new BackupLoaderFragment.LoadBackupTask();
            // Started from onCreate, so the delete runs once per fragment instance and not on each
            // view creation.
            task.execute(new Integer[]{Integer.valueOf(getArguments().getInt(
                    "index"))});
        }

        private class LoadBackupTask extends AsyncTask {
            protected Result fetch(Integer... params) {
                // The index is the adapter position when the delete was confirmed; it must still
                // point at the same element of the host's backups vector.
                final int index = params[0];
                return getInstance().state.cloudStore
                        .deleteBackup(getInstance().backups.elementAt(index));
            }

            protected void deliver(Result result) {
                // Runs on the main thread after the delete, with the delete's result.
                CloudDownloadHelper.getInstance().onCloudResult(result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetch((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                deliver((Result) result);
            }
        }
    }

    /**
     * Confirms deletion of the backup at the stored position. Delete shows BackupLoaderFragment
     * for that index; Cancel only closes the dialog, and the swiped row has already been restored
     * in the list.
     */
    public static class DeleteBackupDialog extends DialogFragment {
        public static DeleteBackupDialog newInstance(
                int pos) {
            DeleteBackupDialog f = new DeleteBackupDialog();
            Bundle b = new Bundle();
            b.putInt("index", pos);
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int index = getArguments().getInt("index");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_delete_backup)
                    .setPositiveButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    CloudDownloadHelper.getInstance().showFragment(
                                            BackupLoaderFragment
                                                    .newInstance(index)
                                    );
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            // Create the AlertDialog object and return it
            return builder.create();
        }

    }

    /**
     * Lets the user choose which device account receives the contacts when more than one exists. A
     * tap on a row sets that account in the import config and moves on to the Add or Replace
     * choice.
     */
    public static class AccountListFragment extends
            ListFragment {

        static class AccountAdapter extends
                BaseAdapter implements OnClickListener {
            LayoutInflater inflater;

            class AccountRow {
                TextView title;
                TextView subtitle;
                TextView detail;
                ImageView icon;
                MigAccount account;
            }

            @Override
            public int getCount() {
                // Counted live from the helper instance's accounts on each call, so the list
                // follows that field.
                return CloudDownloadHelper
                        .getInstance().accounts
                        .size();
            }

            @Override
            public Object getItem(int position) {
                // Rows are not looked up through getItem; each row's holder carries its account
                // instead.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position,
                                View convertView, ViewGroup parent) {
                AccountRow holder;
                View rowView = convertView;
                // A new row view is inflated only when there is none to reuse; reused rows bring
                // their holder back through the tag.
                if (rowView == null) {
                    rowView = inflater.inflate(
                            R.layout.server_file_details_row,
                            parent, false);
                    // configure view holder
                    holder = new AccountRow();
                    holder.title = (TextView) rowView
                            .findViewById(android.R.id.title);
                    holder.subtitle = (TextView) rowView
                            .findViewById(android.R.id.text1);
                    holder.detail = (TextView) rowView
                            .findViewById(android.R.id.text2);
                    holder.icon = (ImageView) rowView
                            .findViewById(R.id.licon);
                    rowView.setOnClickListener(this);
                    rowView.setTag(holder);
                } else {
                    holder = (AccountRow) rowView
                            .getTag();
                }
                // The account is set on every bind, including reused rows, because the click
                // handler reads it from the tag.
                holder.account = CloudDownloadHelper
                        .getInstance().accounts
                        .get(position);
                // fill data
                holder.title
                        .setText(holder.account
                                .getDisplayName());
                holder.subtitle
                        .setText(holder.account
                                .getAccountName());
                return rowView;
            }

            AccountAdapter(LayoutInflater inflater2) {
                inflater = inflater2;
            }

            @Override
            public void onClick(View v) {
                // Rows are tagged with their holder in getView, so the tapped view leads straight
                // to its account.
                AccountRow holder = (AccountRow) v
                        .getTag();
                MigrateBaseActivity act = getInstance();
                CloudDownloadHelper
                        .getInstance().state
                        .setAccount(holder.account);
                act.showFragment(new ModeClickListener());
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater2, ViewGroup container, Bundle savedInstanceState) {
            // The adapter is set before the list view is built; a new adapter is made with each
            // view.
            setListAdapter(new AccountAdapter(inflater2));
            return super.onCreateView(inflater2, container, savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A ColorDrawable built from 0x000000 has zero alpha, so the divider only adds a 2dp
            // transparent gap between rows.
            getListView().setDivider(new ColorDrawable(0x000000));
            getListView().setDividerHeight((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
        }
    }

    /**
     * Shows the backup's contact accounts plus an optional Messages row, each with a checkbox.
     * Ticked accounts are kept in state.accountFilter and the Messages row sets both message
     * import flags. The button checks the choices and picks a destination account.
     */
    public static class DestinationFragment extends
            Fragment implements OnClickListener {
        static class DestinationAdapter extends
                RecyclerView.Adapter implements OnClickListener {

            static class DestinationRow extends
                    RecyclerView.ViewHolder {
                TextView title;
                TextView subtitle;
                TextView detail;
                CheckBox checkBox;
                ImageView icon;
                MigAccount account;

                public DestinationRow(View vw) {
                    super(vw);
                    title = (TextView) vw.findViewById(android.R.id.title);
                    subtitle = (TextView) vw
                            .findViewById(android.R.id.text1);
                    detail = (TextView) vw
                            .findViewById(android.R.id.text2);
                    checkBox = (CheckBox) vw
                            .findViewById(R.id.checkBox);
                    icon = (ImageView) vw.findViewById(R.id.licon);
                }
            }

            /**
             * Used in onClick to turn a tapped view back into its holder.
             */
            RecyclerView recycler;
            MigrateBaseActivity host;

            DestinationAdapter(RecyclerView recycler2) {
                super();
                // The host is read once, when the adapter is built.
                host = getInstance();
                recycler = recycler2;
            }

            @Override
            public int getItemCount() {
                // One row per account, plus one Messages row when the backup has messages. For 3
                // accounts with messages that gives 4 rows, with the Messages row at position 3. A
                // null accounts list gives an empty list.
                return host.state.accounts == null ? 0
                        : host.state.accounts
                        .size() + (host.state.importMessages ? 1 : 0);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(
                    ViewGroup parent,
                    int viewType) {
                return createRow(parent, viewType);
            }

            @Override
            public void onBindViewHolder(
                    RecyclerView.ViewHolder holder, int position) {
                bindRow((DestinationRow) holder, position);
            }

            public void bindRow(DestinationRow holder, int position) {
                // The position just past the last account is the Messages row; it exists only when
                // importMessages added it to the count.
                if (position == host.state.accounts.size()) {
                    holder.title.setText("Messages");
                    holder.subtitle.setText("Main");
                    holder.icon.setImageResource(R.drawable.hassms);
                    // A negative endIndex means the message count is unknown.
                    if (host.state.endIndex < 0) {
                        holder.detail.setText("? messages");
                    } else {
                        holder.detail.setText(Integer
                                .toString(host.state.endIndex) + " messages");
                    }
                    // A null account marks this holder as the Messages row for onClick.
                    holder.account = null;
                    holder.checkBox.setChecked(host.state.importSms);
                } else {
                    MigAccount account = host.state.accounts
                            .get(position);

                    holder.title.setText(account.getDisplayName());
                    holder.subtitle.setText(account.getAccountName());
                    holder.detail.setText(account
                            .describeContacts());
                    holder.icon.setImageResource(R.drawable.hasphb);
                    holder.account = account;
                    // An account counts as chosen when the filter holds an account with the same
                    // id.
                    holder.checkBox.setChecked(host.state.accountFilter
                            .findByKey(account.getId()) != null);
                }
            }

            public DestinationRow createRow(
                    ViewGroup parent,
                    int viewType) {
                // create a new view
                View vw = LayoutInflater.from(
                        parent.getContext()
                ).inflate(R.layout.server_file_details_row_ch, parent, false);
                vw.setOnClickListener(this);
                return new DestinationRow(vw);
            }

            @Override
            public void onClick(View v) {
                DestinationRow holder = (DestinationRow) recycler.getChildViewHolder(v);
                // Toggles from the shown checkbox state, then updates the config to match.
                boolean checked = !holder.checkBox
                        .isChecked();
                holder.checkBox.setChecked(checked);
                ImportConfig state = CloudDownloadHelper.getInstance().state;
                if (holder.account != null) {
                    if (checked) {
                        // addIfAbsent keeps a second tick of the same account from adding it
                        // twice.
                        state.accountFilter.addIfAbsent(holder.account);
                    } else {
                        state.accountFilter.remove(holder.account);
                    }
                } else {
                    // One tick turns on, or off, both the archive import and the device SMS
                    // import.
                    state.importMobileDit = checked;
                    state.importSms = checked;
                }
            }
        }

        public RecyclerView recycler;
        public DestinationAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater2, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater2, container, savedInstanceState);
            View vw = inflater2.inflate(R.layout.fragment_recycler, container,
                    false);
            vw.findViewById(R.id.button).setOnClickListener(this);
            recycler = (RecyclerView) vw
                    .findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext());
            recycler.setLayoutManager(layoutManager);

            adapter = new DestinationAdapter(
                    recycler);
            recycler.setAdapter(adapter);
            return vw;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the adapter with its views; since the fragment is retained, a fresh adapter is
            // made with the next view and reads the current config.
            adapter = null;
        }

        /**
         * With no accounts chosen, going on needs SMS or archive import to be on, and no account is
         * the target. With accounts chosen, the device's accounts decide: none clears the target,
         * one is used directly, and several open a picker.
         */
        @Override
        public void onClick(View v) {
            ImportConfig state = CloudDownloadHelper.getInstance().state;
            MigrateBaseActivity act = getInstance();
            // A null or empty filter means no contact account was ticked, so only messages can be
            // imported.
            if (state.accountFilter == null
                    || state.accountFilter.isEmpty()) {
                if (!state.importSms && !state.importMobileDit) {
                    Toast.makeText(getContext(), "Nothing selected",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                state.setAccount(null);
            } else {
                // The device's accounts are stored in the activity's accounts field; the branch
                // below picks by their count.
                act.accounts = ContactSource
                        .create(getActivity()).getAccounts();
                if (act.accounts.isEmpty()) {
                    state.setAccount(null);
                } else if (act.accounts.size() == 1) {
                    state.setAccount(act.accounts.get(0));
                } else {
                    CloudDownloadHelper.getInstance().showFragmentAt(
                            new AccountListFragment(),
                            R.string.select_destination_account);
                    // Returns without showing the Add or Replace step; the account picker shows it
                    // after a choice.
                    return;
                }
            }
            act.showFragment(new ModeClickListener());
        }

    }

    /**
     * Offers Add or Replace once a destination is set; it is reached both from DestinationFragment
     * and from a tap in the account picker.
     */
    public static class ModeClickListener extends
            DownloadAddReplaceFragment {
        @Override
        public void onClick(View v) {
            MigrateBaseActivity host = getInstance();
            // The first button (Add) keeps the existing data; the second (Replace) sets false, and
            // the import then deletes the target account's contacts first.
            host.state.keepExisting = (v.getId() == firstButton.getId());
            // proceed then goes on to the SMS options or the SMS default check.
            host.proceed();
        }
    }
}
