/*
 * Runs the backup flow: the user picks a cloud and that cloud's own screen handles it, then a scan
 * builds one row per enabled contact account plus one messages row, the user toggles rows, and an
 * export writes the checked rows into a new backup on that cloud. State is shared through the
 * single static instance: items holds the scanned rows that the adapter and the export task read,
 * and selectedCloud holds the provider that ExportFragment writes to. Order matters:
 * onLoadFinished(true) starts the scan, which fills items before AccountListFragment is shown, and
 * onItemAction sets selectedCloud before ExportFragment starts.
 */
package com.privino.migrator;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.cloud.BackupInfo;
import com.privino.cloud.CloudProvider;
import com.privino.cloud.CloudProvider.CloudActionListener;
import com.privino.cloud.CloudProvider.CloudListFragment;
import com.privino.cloud.Result;
import com.privino.migrator.BaseDownloadActivity.FinishFragment;
import com.privino.migrator.BaseDownloadActivity.ProgressFragment;
import com.privino.migratorlib.MobilEditExporter;
import com.privino.migratorlib.MobilEditExporter.ExportListener;
import com.privino.migratorlib.MobilEditExporter.ExportOutput;
import com.privino.migratorlib.ContactSource;
import com.privino.migratorlib.MigAccount;
import com.privino.migratorlib.MigAccounts;
import com.privino.migratorlib.SmsReader;
import com.privino.migratorlib.ThreadIdResolver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

class BackupFragment extends DialogController implements CloudActionListener {
  /**
   * Created eagerly; the static nested fragments and the adapter hold no reference to this
   * controller and reach items and selectedCloud through getInstance().
   */
  private static BackupFragment instance = new BackupFragment();
  
  private BackupFragment() {
  }
  
  public static BackupFragment getInstance() {
    return instance;
  }

  /**
   * One selectable row, either a contact account or, when account is null, the messages row; the
   * export task treats a checked row with a null account as "include all messages".
   */
  static class AccountItem {
    String title, 
           subtitle, 
           detail;
    int iconRes;
    MigAccount account;
    boolean selected;
    // entry for the messages, it has no account
    AccountItem(int smsCount) {
      account = null;
      title = "Messages";
      subtitle = "Main";
      // For example, a count of 42 gives the detail text "42 messages".
      detail = Integer.toString(smsCount) + " messages";
      iconRes = R.drawable.hassms;
      selected = true;
    }
    AccountItem(MigAccount account_) {
      account = account_;
      iconRes = R.drawable.hasphb;
      title = account.getDisplayName();
      subtitle = account.getAccountName();
      detail = account.describeContacts();
      // Rows start checked, so an untouched list exports everything that was scanned.
      selected = true;
    }
  }

  /**
   * Replaced by a new vector on every scan and null until the first scan finishes;
   * AccountListFragment is only shown after a scan, so the adapter sees a filled vector.
   */
  Vector<AccountItem> items;
  
  /**
   * Reads rows by position straight from the shared items vector rather than from its own copy, so
   * the count and the contents always match what the export task will read.
   */
  static class AccountListAdapter extends RecyclerView.Adapter implements OnClickListener {
    class AccountViewHolder extends RecyclerView.ViewHolder {
      TextView titleView, subtitleView, detailView;
      ImageView iconView;
      CheckBox checkBox;
      
      AccountViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(android.R.id.title);
        subtitleView = (TextView) view.findViewById(android.R.id.text1);
        detailView = (TextView) view.findViewById(android.R.id.text2);
        iconView = (ImageView) view.findViewById(R.id.licon);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
      }
    }

    RecyclerView recyclerView;
    
    AccountListAdapter(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }
    
    @Override
    public int getItemCount() {
      return getInstance().items.size();
    }
    
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     return inflateViewHolder(parent, viewType);
   }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((AccountViewHolder)holder, position);
    }

    public void bindItem(AccountViewHolder holder, int pos) {
      AccountItem bi = getInstance().items.elementAt(pos);
      holder.titleView.setText(bi.title);
      holder.subtitleView.setText(bi.subtitle);
      holder.detailView.setText(bi.detail);
      holder.iconView.setImageResource(bi.iconRes);
      holder.checkBox.setChecked(bi.selected);
    }

    public AccountViewHolder inflateViewHolder(ViewGroup viewGroup, int pos) {
      View itemView = LayoutInflater
          .from(viewGroup.getContext())
          .inflate(R.layout.server_file_details_row_ch, viewGroup, false);
      
      // A single listener serves every row; onClick maps the clicked row view back to its position
      // through the RecyclerView.
      itemView.setOnClickListener(this);
      return new AccountViewHolder(itemView);
    }

    @Override
    public void onClick(View view) {
      int pos = ((AccountViewHolder)recyclerView.getChildViewHolder(view)).getAdapterPosition();
      // Only the model is toggled here; notifyItemChanged then rebinds the row, and bindItem
      // copies selected into the checkbox, so the checkbox always mirrors the model.
      getInstance().items.elementAt(pos).selected = !getInstance().items.elementAt(pos).selected;
      recyclerView.getAdapter().notifyItemChanged(pos);
    }
  }
  
  /**
   * Shows the scanned rows for selection; its button starts the export, which reads the selection
   * from items at that moment.
   */
  public static class AccountListFragment extends Fragment implements OnClickListener {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState){
        View view = inflater.inflate(
                R.layout.fragment_recycler, container, false);
        
        view.findViewById(R.id.button).setOnClickListener(this);
        
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.Adapter<?> adapter = new AccountListAdapter(recyclerView);
        recyclerView.setAdapter(adapter);
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRetainInstance(true);
    }

    @Override
    public void onClick(View view) {
      getInstance().showFragment(new ExportFragment());
    }
  }
  
  /**
   * Progress screen shown while accounts and messages are counted; when the scan ends it is
   * replaced by the account list.
   */
  public static class ContactsCheckFragment extends ProgressFragment {
    class ContactsScanTask extends AsyncTask<Void, Void, Void> {
      ContactSource accountStore;
      int smsCount;
      
      /**
       * The constructor runs on the thread that creates the task, which is onStart, so the message
       * counts are read there and only the account query in scanAccounts runs in the background.
       */
      public ContactsScanTask(Context context_) {
        accountStore = ContactSource.create(context_);
        SmsReader sink = new SmsReader(context_.getContentResolver());
        smsCount = sink.getTotalCount();
        // countThreads counts the MMS (content://mms rows), which the backup saves with the SMS.
        smsCount += ThreadIdResolver.countThreads(context_.getContentResolver());
      }
      
      protected Void scanAccounts(Void... params) {
        MigAccounts accounts = accountStore.getAllAccounts();
        BackupFragment bf = getInstance();
        bf.items = new Vector<AccountItem>();
        for (MigAccount acc : accounts) {
          // Disabled accounts get no row and so can never be exported.
          if (acc.enabled)
            bf.items.add(new AccountItem(acc));
        }
        // The messages row is added last, and only when the combined count is above zero.
        if (smsCount > 0)
          bf.items.add(new AccountItem(smsCount));
        return null;
      }
  
      @Override
      protected Void doInBackground(Void... params) {
        return scanAccounts(params);
      }
      
      protected void onScanFinished(Void result) {
        super.onPostExecute(result);
        getInstance().showFragmentAt(new AccountListFragment(), R.string.select_content);
      }
      
      @Override
      protected void onPostExecute(Void result) {
        onScanFinished(result);
      }
    }
    @Override
    public void onStart() {
      super.onStart();
      messageView.setText("Checking contacts...");
      // A new task starts on each onStart, so coming back to this screen scans again and replaces
      // items.
      new ContactsScanTask(getContext()).execute();
    }
  }
  
  /**
   * Export progress screen; as the export listener it turns phonebook and message progress
   * callbacks into the progress text.
   */
  public static class ExportFragment extends ProgressFragment implements ExportListener{
    class ExportTask extends AsyncTask<Void, Void, Result> {
      ExportOutput backupSession;
      Context context;
      
      public ExportTask(Context context_, ExportOutput backupSession_) {
        context = context_;
        backupSession = backupSession_;
      }

      protected Result runExport(Void... params) {
        try {
          MobilEditExporter engine = new MobilEditExporter(backupSession);
          MigAccounts accounts = new MigAccounts();
          boolean allSms = false;
          // Collects the checked rows: for example, two checked accounts plus a checked messages
          // row give a set holding both accounts and allSms set to true; addIfAbsent keeps an
          // account from being added twice.
          for (AccountItem acc : getInstance().items) {
            if (acc.selected) {
              if (acc.account == null) {
                allSms = true;
              } else {
                accounts.addIfAbsent(acc.account);
              }
            }
          }
          Result result = new Result();
          engine.export(getContext(), result, accounts, allSms, true);
          // The session is finished only when the export reports success; a failed Result is
          // returned without finishing it.
          if (result.isOk()) {
            backupSession.finish();
          }
          return result;
        } catch (IOException ie) {
          // An IOException from creating the exporter, exporting or finishing becomes a failed
          // Result, so onPostExecute still runs and reports it.
          return new Result(ie);
        }
      }
      
      protected void onExportFinished(Result result) {
        super.onPostExecute(result);
        // The progress screen is cleared first; on success the finish screen follows, otherwise
        // the error is shown and the host activity closes.
        getInstance().clearFragment();
        if (result.isOk()) {
          getInstance().showFragment(FinishFragment.newInstance(false));
        }  else {
          result.showError(getContext());
          getActivity().finish();
        }
      }
      
      @Override
      protected Result doInBackground(Void... params) {
        return runExport(params);
      }
      
      @Override
      protected void onPostExecute(Result result) {
        onExportFinished(result);
      }
    }

    ExportTask exportTask;
    
    String exportingSmsFormat, 
    exportingContactFormat;
    
    @Override
    public void onPhonebookProgress(int pos, int total) {
      setMessage(String.format(exportingContactFormat, pos, total));
    }

    @Override
    public void onSmsProgress(int pos, int total) {
      // The message format gets pos, total and an extra empty string as a third argument, while
      // the contact format gets only pos and total.
      setMessage(String.format(exportingSmsFormat, pos, total, ""));
    }
    
    @Override
    public void onStart() {
      super.onStart();
      Log.i("ExportFragment", "onStart");
      messageView.setText("Exporting data...");
      // exportTask stays set once started, so a later onStart on the same instance does not begin
      // a second export.
      if (exportTask == null) {
        exportingSmsFormat = getResources().getString(R.string.fmt_exporting_sms);
        exportingContactFormat = getResources().getString(R.string.fmt_exporting_contact);
        CloudProvider cloud = getInstance().selectedCloud;
        // When the cloud is not signed in, only a toast appears and no task starts.
        if (!cloud.isAuthorized()) {
          Toast.makeText(getContext(), "Not logged in.", Toast.LENGTH_LONG).show();
        } else {
          try {
            // The backup name is the device model followed by the local date and time, where
            // hours, minutes and seconds are marked with literal h, m and s letters instead of
            // colons.
            ExportOutput backupSession = cloud.createWriter(Build.MODEL + " (" + new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'").format(new Date()) + ")");
            backupSession.setListener(this);
            exportTask = new ExportTask(getContext(), backupSession);
            exportTask.execute();
          } catch (IOException e) {
            Toast.makeText(getContext(), "Unable to create backup", Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
  }

  /**
   * Set in onItemAction and read by ExportFragment when the export starts.
   */
  CloudProvider selectedCloud;
  
  @Override
  void startFlow() {
    CloudListFragment frag_ = CloudListFragment.newInstance(false, false);
    frag_.setListener(this);
    showFragmentAt(frag_, R.string.pr_dl_selectcloud);
  }

  @Override
  public void onItemAction(CloudProvider cloud, int action) {
    
    // A null cloud repeats the action for the cloud chosen earlier.
    if (cloud == null)
      cloud = selectedCloud;
    
    BaseDownloadActivity act_ = getHost();
    
    // An unsupported cloud without the upgrade is still remembered, and the purchase screen opens
    // in place of the cloud's screen.
    if (!cloud.isSupported() && !ProUpgradeManager.getInstance().isPro()) {
      selectedCloud = cloud;
      act_.startActivity(ProUpgradeManager.getInstance().buildBuyIntent(act_));
      return;
    }

    selectedCloud = cloud;
    Fragment fragment = cloud.createFragment(act_, 1);
    showFragment(fragment);
  }

  @Override
  public void onBackupsLoaded(Vector<BackupInfo> list) {
    
  }

  @Override
  public void onLoadFinished(boolean success) {
    // On success the flow moves on to counting accounts and messages; on failure the cloud list is
    // shown again.
    if (success) {
      // make scan for contacts
      showFragment(new ContactsCheckFragment());
    } else {
      startFlow();
    }
  }
}
