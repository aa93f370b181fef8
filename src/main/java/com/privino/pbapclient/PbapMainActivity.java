package com.privino.pbapclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.migrator.R;
import com.privino.migratorlib.ContactsProviderReader;
import com.privino.migratorlib.MigAccounts;

/**
 * PBAP client main activity. This part is responsible for listing discovered
 * devices and giving people choice regarding which one they want to import from. Also
 * its job is to start import task for selected device.
 */
@TargetApi(5)
public class PbapMainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Current list of discovered devices.
	 */
	DeviceListAdapter deviceAdapter;
	/// Receives Bluetooth discovery broadcasts
	DiscoveryReceiver discoveryReceiver;


	/**
	 * Which account data should be imported into.
     */
	String accountName;
	/**
	 * Type of the account that data should be imported into.
     */
	String accountType;

	/**
	 * Filled once by loadAccounts. It stays null if reading the accounts failed.
	 */
	MigAccounts accounts; // data source for account dialog

	/// Sent with every OBEX connect request
    static byte[] sessionKey = new byte[] {
		121, 97, 53, -16, -16, -59, 17, -40,
		9, 102, 8, 0, 32, 12, -102, 102 };


    public Dialog createAccountDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CheckboxDialog));
    	builder.setTitle(getString(R.string.select_destination_account));
    	builder.setCancelable(true);
    	builder.setAdapter(new AccountAdapter(accounts, getLayoutInflater()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accountName = accounts.get(which).accountName;
				accountType = accounts.get(which).accountType;
				startImport();
			}
		});
        return builder.create();    	
    }

    
	/**
	 * Setup dialog with checkboxes just before it is displayed.
	 * \param dlg Dialog that needs to be reshown
	 */
	void prepareItemsDialog(Dialog dlg) {
		// The dialog is reused, so both items are ticked again each time it is shown. OK is
		// re-enabled to match, because the item listener may have disabled it last time.
		AlertDialog dialog = (AlertDialog) dlg;
		ListView lv = dialog.getListView();
		
		if (lv != null) {
			lv.setItemChecked(0, true); // contacts
			lv.setItemChecked(1, true); // sms
		}

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); // dialog is always closable			
	}
    
    
	/**
	 * Dialogs are shown through runOnUiThread so this can be called from any thread. A device
	 * where neither service works gets no dialog.
	 */
	void onDeviceSelected(DeviceInfo dev) {
		selectedDevice = dev;
		runOnUiThread(new Runnable() {
			public void run() {			
				if ((selectedDevice.smsOk == true) && (selectedDevice.contactsOk == true)) {
					showDialog(PbapMainActivity.ID_DLG_ITEMS);
				}
				else if ((selectedDevice.smsOk == true) || (selectedDevice.contactsOk == true)) {
					showDialog(PbapMainActivity.ID_DLG_SINGLE);
				}
			}
		});
	}

	

	
	/**
	 * \param onOff Whether discovery should be with spinner, or without.
	 */
	void setDiscovering(final boolean onOff) {
		// The discover button and the spinner are never visible together.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.pbapDiscover).setVisibility(onOff == true ? View.GONE : View.VISIBLE);
				findViewById(R.id.pbapWaitLogo).setVisibility(onOff == true ? View.VISIBLE : View.GONE);
			}			
		});
	}
	
	/**
	 * Show text that indicates discovered items only if at least one device was detected.
	 */
	void updateDeviceListLabel() {
		// The count is read on the calling thread, and only the visibility change runs on the UI
		// thread.
		final boolean found = (deviceAdapter.getCount() > 0);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.pbapDeviceListLabel).setVisibility(found == true ? View.VISIBLE : View.GONE);
			}			
		});		
	}

	
	/**
	 * Just before import confirmation dialog is displayed, we should ask ourselves
	 * which service we want to scan - SMS or Contacts. This code prepares dialog
	 * based on that state.
	 * \param dlg Dialog that needs to be re-shown.
	 */
	void prepareImportDialog(Dialog dlg) {
		try {
			AlertDialog dialog = (AlertDialog) dlg;
			
			if (selectedDevice.contactsOk == true) {
				dialog.setTitle("Import contacts from remote device?");
			}
			else {
				dialog.setTitle("Import SMS from remote device?");
			}
			
			// selected and connected are reused as the "import contacts" and "import SMS" flags.
			// This dialog is only shown when exactly one service passed, so exactly one flag ends
			// up true.
			selectedDevice.selected = selectedDevice.contactsOk;
			selectedDevice.connected = selectedDevice.smsOk;
		}
		catch (Exception e) {
		}		
	}
	
	
	/**
	 * Ask content providers for list of registered accounts. We need this info later to show an accounts
	 * dialog.
	 */
	void loadAccounts() {
		if (accounts == null) {
			try {
				ContactsProviderReader cpr = new ContactsProviderReader(this);
				accounts = cpr.getAccounts();
			}
			catch (Exception e) {
				// if something went terribly wrong here we will just behave like there's no accounts
			}
		}
		
		// With no accounts, empty strings let startImport go ahead without asking. With one
		// account it is used directly. With two or more, both stay null so startImport shows the
		// account dialog.
		accountName = null;
		accountType = null;
		
		if ((accounts == null) || (accounts.isEmpty() == true)) {
			accountName = "";
			accountType = "";
		}
		else if (accounts.size() == 1) {
			accountName = accounts.get(0).accountName;
			accountType = accounts.get(0).accountType;			
		}
	}
	
	
	void startImport() {
		// Only a contacts import needs a destination account. An SMS-only import starts at once,
		// even with a null account.
		if ((accountName == null) && (selectedDevice.selected == true)) {
			// we don't have any account selected, and we're importing contacts, so lets ask user where should they
			// go		
			showDialog(ID_DLG_ACCOUNT);
		}
		else {
			// The import runs on its own thread. ImportTask reports the result back through
			// dialogs on the UI thread.
			new Thread(new ImportTask(this, selectedDevice, accountName, accountType)).start();
		}
	}
	
	/**
	 * showDialog creates each dialog once and reuses it. Only ITEMS and SINGLE are refreshed in
	 * onPrepareDialog.
	 */
	static final int ID_DLG_ITEMS = 1;
	static final int ID_DLG_SINGLE = 2;
	static final int ID_DLG_ACCOUNT = 3;
	/// we need this info when user selected single item and wants to start import
	DeviceInfo selectedDevice;
	
	/**
	 * Ask user whether to import from the selected phone.
	 * @return Alert dialog whose OK button starts the import
	 */
	public Dialog createConfirmDialog() {
		DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startImport();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).
		setCancelable(true).setPositiveButton("OK", dlgListener);
		
		// The title is set once here. On later shows onPrepareDialog retitles it for the current
		// device.
		if ((selectedDevice != null) && (selectedDevice.contactsOk == false)) {
			builder.setTitle("Import messages from another phone?");
		}
		else {		
			builder.setTitle("Import contacts from another phone?");
		}
			
		return builder.create();
	}
	
	/**
	 * Ask people if they want to import SMS, contacts or both.
	 * @return box with items to chose from
	 */
	public Dialog createItemsDialog() {
		DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alert = (AlertDialog) dialog;
				ListView lv = alert.getListView();
				
				// Item 0 is contacts and item 1 is SMS, in the order of R.array.bluetoothContent.
				selectedDevice.selected = lv.isItemChecked(0);
				selectedDevice.connected = lv.isItemChecked(1);
				
				dialog.dismiss();
				startImport();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this).
		setTitle("Select items to import").
		setCancelable(true).setPositiveButton("OK", dlgListener);
		
		builder.setMultiChoiceItems(R.array.bluetoothContent, null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface di, int item, boolean checked) {
				boolean enabled = false;
				AlertDialog dialog = (AlertDialog) di;
				ListView lv = dialog.getListView();
				
				// OK stays enabled while at least one of the two items is ticked.
				for (int i = 0; i < 2; i++) {
					if (lv.isItemChecked(i) == true) {
						enabled = true;
					}
				}
				
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
			}			
		});
		
		return builder.create();
	}	
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 1 is the Bluetooth enable request sent from onClick and onCreate. Discovery
    	// starts only once the user has agreed.
    	if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				try {
					adapter.startDiscovery();
				}
				catch (Exception e) {
					Toast.makeText(this, "Unable to start bluetooth discovery", Toast.LENGTH_SHORT).show();
				}
			}
    	}
    }	

	@Override
	public void onClick(View v) {
		// start discovery, asking the user to enable Bluetooth first if needed
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		// When there is no adapter or Bluetooth is off, the user is asked to enable it, and
		// onActivityResult starts discovery.
		if ((adapter == null) || (adapter.isEnabled() == false)) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 1);
		}
		else {
			adapter.startDiscovery();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pbap_main_activity);
        
        deviceAdapter = new DeviceListAdapter(getLayoutInflater());
        ListView lv = (ListView) findViewById(R.id.pbapDeviceList);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(this);
        findViewById(R.id.pbapDiscover).setOnClickListener(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        // The discover button is visible and the spinner hidden until DISCOVERY_STARTED arrives.
        setDiscovering(false);
        ((TextView) findViewById(R.id.masterLabel)).setText("Bluetooth Import");
        updateDeviceListLabel();
        
        accounts = null;
        
        discoveryReceiver = new DiscoveryReceiver();
        // The receiver is registered before discovery starts so the DISCOVERY_STARTED broadcast is
        // not missed. onDestroy unregisters it.
        registerReceiver(discoveryReceiver, filter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if ((adapter == null) || (adapter.isEnabled() == false)) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 1);
		}
		else {
			try {
				adapter.startDiscovery();
			}
			catch (Exception e) {
				Toast.makeText(this, "Unable to start bluetooth discovery", Toast.LENGTH_SHORT).show();
			}
		}
    }

    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case ID_DLG_ITEMS:
			dialog = createItemsDialog();
			break;
			
		case ID_DLG_SINGLE:
			dialog = createConfirmDialog();
			break;			

		case ID_DLG_ACCOUNT:
			dialog = createAccountDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}


	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(discoveryReceiver);
		super.onDestroy();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			DeviceInfo dev = (DeviceInfo) deviceAdapter.getItem(position);
			// Device probing runs off the UI thread. Errors here, such as a bad position, are
			// dropped.
			new Thread(new DeviceTestTask(this, dev)).start();
		}
		catch (Exception e) {
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ID_DLG_ITEMS:
			prepareItemsDialog(dialog);
			break;
		case ID_DLG_SINGLE:
			prepareImportDialog(dialog);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;		}
	}
	
	
	/**
	 * Process events generated by Bluetooth stack. We use it to register new devices as they are discovered.
	 */
	class DiscoveryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays null for broadcasts that don't change the discovery state, so the spinner is
			// left alone.
			Boolean discoveryStatus = null;
			
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) == true) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				deviceAdapter.addOrUpdateDevice(device);
				updateDeviceListLabel();
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction()) == true) {
				discoveryStatus = true;
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) == true) {
				discoveryStatus = false;
			}
			
			if (discoveryStatus != null) {
				setDiscovering(discoveryStatus);
			}
		}
	}
}
