/*
 * Restores contacts and messages from a server backup or from a local zip, named in the intent as
 * "server_file" or "backup_file". A local zip is parsed first by ZipRestoreTask. A server backup
 * goes through the content dialogs, then DownloadResultTask fetches it into a temp file and
 * onDownloadResult picks the flow back up. Every path funnels into runRestore, which re-checks
 * restoreState and then downloads, shows the next numbered dialog or starts RestoreTask. The
 * dialogs, tasks and callbacks share restoreState, backupFile and destAccounts, and cancelling any
 * dialog but the SMS-app one ends the activity.
 */
package com.privino.migratorlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.connector.core.DefaultSmsHelper;
import com.privino.migrator.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("NewApi")
public class DownloadActivity extends RateAppActivity implements DialogInterface.OnCancelListener, View.OnClickListener 
{

	/**
	 * The local zip to restore from, taken from the intent path or a new temp file. continueImport
	 * nulls it for server restores so that runRestore downloads first.
	 */
	File backupFile;
	/**
	 * Server backup descriptor from the intent; null checks in onCreate allow it to be absent when
	 * only a local file is given.
	 */
	ServerFile serverFile;

	/**
	 * Choices and results shared by every dialog, task and callback below; created fresh in
	 * onCreate.
	 */
	RestoreState restoreState;
	/**
	 * True when the intent named a local file; downloadBackup then goes straight to runRestore
	 * instead of downloading.
	 */
	boolean fromBackupFile;
	/**
	 * Accounts on the device that can receive contacts, filled by chooseDestinationAccount and
	 * read by dialog 37.
	 */
	MigAccounts destAccounts;
    
	
	
	/**
	 * Asks what to import only when the server backup holds both contacts and messages; otherwise
	 * the flags copy what the backup has. Messages lead first to the destination dialog (40),
	 * whose OK calls continueImport.
	 */
	void prepareImport()
	{
		if (serverFile.hasContacts && serverFile.hasMessages)
			showDialog(33);
		else
		{
			restoreState.importContacts = serverFile.hasContacts;
			restoreState.importMessages = serverFile.hasMessages;			
			if (restoreState.importMessages)
				showDialog(40);
			else
				continueImport();
		}
	}
	
	/**
	 * A source account is chosen now only when contacts are wanted and the server already listed
	 * accounts. Otherwise the download goes first, and onDownloadResult reads the accounts from
	 * the zip.
	 */
	void continueImport()
	{
		if (!fromBackupFile)
			backupFile = null;
		if (restoreState.importContacts && restoreState.accounts!=null && !restoreState.accounts.isEmpty())
			chooseSourceAccount();
		else
			downloadBackup();
	}
	
	/**
	 * Runs each time dialog 36 is shown. The builder gave it no items, so the adapter over
	 * restoreState.accounts is set here, and any earlier pick is cleared.
	 */
	public void fillSourceAccountDialog(Dialog dlg)
	{
		AlertDialog dl = (AlertDialog) dlg;
		restoreState.accountFilter = null;
		dl.getListView().setAdapter(new AccountListAdapter(restoreState.accounts, getLayoutInflater()));		
	}
	
	
	/**
	 * Turns the tapped row into a one-account filter; the bounds check ignores positions outside
	 * the list.
	 */
	DialogInterface.OnClickListener sourceAccountListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			if (which>=0 && which<restoreState.accounts.size())
			{
				restoreState.accountFilter = new MigAccounts();			
				restoreState.accountFilter.addIfAbsent(restoreState.accounts.get(which));
				dialog.dismiss();
				chooseDestinationAccount();
			}
		}
	};
	  
	  
	/**
	 * On success, a zip still has to be parsed when contacts are wanted but there is no account
	 * list or filter yet; readBackupFile then leads back through chooseSourceAccount. A result
	 * that is neither skipped, successful nor failed shows the server error and ends. A failed
	 * result gets no handling here.
	 */
	public void onDownloadResult(MigResult result)
	{
		if (result.isSkipped())
			finish();
		else
		if (result.isSuccess())
		{
			if (restoreState.importContacts && (restoreState.accounts==null || restoreState.accountFilter==null))
				readBackupFile();
			else
				runRestore();
		}
		else
		if (!result.isFailed())
		{
			showToast(R.string.err_download_servererr, result.message);
			finish();
		}
	}
	
	/**
	 * The contact count shown comes from the first filter account only, and is 0 when there is no
	 * filter.
	 */
	public void onRestoreResult(MigResult result)
	{
		if (result.isSkipped())
			finish();
		else
		if (result.isSuccess())
		{
			int contactCount;
			if (restoreState.accountFilter!=null && !restoreState.accountFilter.isEmpty())
				contactCount = restoreState.accountFilter.get(0).getContactCount();
			else
				contactCount = 0;
			if (restoreState.importMessages)
				restoreState.importMessages = false;
			if (result.detail!=null)
				new ServerTransferTask(this).execute(new String[]{result.detail});
			// For 5 contacts and 3 messages the toast reads "Imported 5 contacts and 3 messages.",
			// for 0 and 3 "Imported 3 messages.", and for 5 and 0 "Imported 5 contacts."; with
			// both 0 nothing is shown.
			if (contactCount!=0 || restoreState.importedMessageCount!=0)
			{
				String text;
				if (contactCount!=0)
					text = "Imported " + contactCount + " contacts" + (restoreState.importedMessageCount!=0 ? " and " : ".");
				else
					text = "Imported ";
				Toast.makeText(this, restoreState.importedMessageCount!=0 ? text + restoreState.importedMessageCount + " messages." : text, Toast.LENGTH_LONG).show();
			}
			// put back the SMS app that was the default before the restore
			DefaultSmsHelper sms = DefaultSmsHelper.getInstance();
			// savedSmsApp is set only when dialog 41 was built, so without that dialog the default
			// is left alone.
			if (restoreState.savedSmsApp!=null && !restoreState.savedSmsApp.equals(sms.getDefaultSmsPackage(getApplicationContext())))
				sms.launchChangeDefault(this, restoreState.savedSmsApp);
			// These views were hidden in onCreate and appear only after a successful restore.
			findViewById(R.id.TextView01).setVisibility(View.VISIBLE);
			findViewById(R.id.tlStartAgain).setVisibility(View.VISIBLE);
			setRateVisible(true);
		}
		else
		if (!result.isFailed())
		{
			showToast(R.string.err_backup_save, result.message);
			finish();
		}
	}
	
	
	
	/**
	 * Reads account and content info from export.xml inside the zip in runTask; finishTask then
	 * continues the dialog flow.
	 */
	class ZipRestoreTask extends BaseMigrationTask<Void>
	{
		File zipFile;
		
		public ZipRestoreTask(Context context, File file)
		{
			super(context);
			zipFile = file;
			// Starts from an empty list, so a failed parse leaves no accounts carried over from
			// the server descriptor.
			restoreState.accounts = new MigAccounts();
		}

		@Override
		protected MigResult runTask(Void... params)
		{
			return restoreFromZip(params);
		}

		protected MigResult restoreFromZip(Void... params)
		{
			MigResult result = new MigResult(this.context);

			parseExportXml(result);
			
			return result;
		}

		/**
		 * A missing export.xml or any exception becomes an error on result. Returns true on error.
		 */
		boolean parseExportXml(MigResult result)
		{
			boolean err = false;
			ZipFile zipFile = null;
			try
			{
				publishState();
				zipFile = new ZipFile(this.zipFile);
				
				ZipEntry exportFile = zipFile.getEntry("export.xml");
				
				if (exportFile==null)
				{
					result.setErrorRes(R.string.zipfile_invalid);
					err = true;
				}
				else
				{
					InputStream s = zipFile.getInputStream(exportFile);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					MigXmlHandler handler = new MigXmlHandler();
					reader.setContentHandler(handler);
					reader.parse(new InputSource(new MigTextUtils.Utf8InputReader(s)));
					// These assignments override any earlier content choices. Contacts are
					// imported only if the handler found accounts, and messages only if it
					// reported unnamedElementSeen.
					restoreState.accounts = handler.accounts;
					restoreState.importContacts = !restoreState.accounts.isEmpty();
					restoreState.importMessages = handler.unnamedElementSeen;
				}
			}
			catch (Exception e)
			{
				Log.e("SaveTask", "error", e);		
				result.setError(e.getMessage());
				err = true;
			}
			finally
			{
				// Closing the ZipFile also closes the entry stream opened above.
				if (zipFile!=null)
					try { zipFile.close(); } catch (Exception e) {}
			}
			return err;
		}

		/**
		 * A local file continues in afterBackupProcessed. A downloaded one returns to
		 * chooseSourceAccount, which now sees the parsed accounts.
		 */
		@Override
		protected void finishTask(MigResult rslt)
		{
			super.finishTask(rslt);
			if (fromBackupFile)
				afterBackupProcessed();
			else
				chooseSourceAccount();
		}

	}
	
	public void readBackupFile()
	{
		ZipRestoreTask t = new ZipRestoreTask(this, backupFile);
		t.execute((Void)null);
	}
	
	/**
	 * Shared by dialogs 33, 38 and 40. OK is enabled only while at least one of the first two rows
	 * is checked, so unchecking both disables it.
	 */
	private DialogInterface.OnMultiChoiceClickListener contentChoiceListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			AlertDialog alertDialog = (AlertDialog)dialog;
			ListView lv = ((AlertDialog)dialog).getListView();
			boolean enable = false;
			for (int n=0; n<2; n++)
				if (lv.isItemChecked(n))
					enable = true;
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
		}		
	};
	
	void restoreFromBackup()
	{
		readBackupFile();
	}

	
	/**
	 * If the default temp directory throws IOException, the temp file is created in the app cache
	 * directory instead. Any other failure shows a toast and returns without finishing.
	 * DownloadResultTask gets the temp file and the server file id.
	 */
	void downloadBackup()
	{
		if (fromBackupFile)
			runRestore();
		else
		{
			try
			{
				backupFile = File.createTempFile("Mig", ".zip");
				backupFile.deleteOnExit();
			}
			catch (IOException  ex)
			{
				try 
				{
					backupFile = File.createTempFile("Mig", ".zip", getBaseContext().getCacheDir());
					backupFile.deleteOnExit();
				} 
				catch (Exception e)
				{
					showToast(R.string.err_download_createtemp, e.getMessage());
					return;						
				}
			}
			catch (Exception ex)
			{
				showToast(R.string.err_download_createtemp, ex.getMessage());
				return;
			}
			DownloadResultTask task = new DownloadResultTask(this, backupFile);
			task.execute(serverFile.id);
		}			
	}


	/**
	 * After a local zip is parsed, messages in it bring up dialog 38 with both rows pre-checked;
	 * otherwise the flow goes to account selection. An exception is logged and ends the activity.
	 */
	public void afterBackupProcessed() 
	{
		try
		{
			if (restoreState.importMessages)
				showDialog(38);
			else
				chooseSourceAccount();
		} 
		catch (Exception e)
		{
			Log.e("DA", "onBackupFileProcessed", e);
			finish();
		}
	}

	
	/**
	 * Two or more accounts need the picker (36), exactly one becomes the filter without asking,
	 * and none leaves the filter null.
	 */
	public void chooseSourceAccount()
	{
		if (restoreState.accounts.size()>=2)
			showDialog(36);
		else
		{
			if (restoreState.accounts.size()==1)
			{
				restoreState.accountFilter = new MigAccounts();
				restoreState.accountFilter.addIfAbsent(restoreState.accounts.get(0));
			}
			else
				restoreState.accountFilter = null;
			chooseDestinationAccount();
		}		
	}
	
	/**
	 * Destination accounts come from ContactSource. With none the account is set to null, with one
	 * it is used directly, and with more dialog 37 lets the user pick; each branch reaches
	 * runRestore.
	 */
	public void chooseDestinationAccount()
	{
        ContactSource csrc =  ContactSource.create(this);
        destAccounts = csrc.getAccounts();
        if (destAccounts.isEmpty())
        {	
        	restoreState.setAccount(null);
    		runRestore();
        }
        else    // only one
        if (destAccounts.size()==1)
        {
        	MigAccount account = destAccounts.get(0);
        	restoreState.setAccount(account);
    		runRestore();        	
        }
        else    // list
	        showDialog(37);
		
	}

	/**
	 * Gates checked in order on every call. With no local file yet it downloads first. If contacts
	 * are wanted and there is no add/replace answer, it asks through dialog 34. If SMS import is
	 * wanted while the default SMS package differs from the value createSmsAppDialog requests, it
	 * asks through dialog 41. Only then does RestoreTask start. Dialogs call back here, so each
	 * answer moves one gate forward.
	 */
	public void runRestore()
	{
		if (backupFile==null)
			downloadBackup();
		else
		if (restoreState.keepExisting==null && restoreState.importContacts)
			showDialog(34);
		else
		if (restoreState.importSms && !"".equals(DefaultSmsHelper.getInstance().getDefaultSmsPackage(this)))
			showDialog(41);
		else
		{
			RestoreTask t = new RestoreTask(this, backupFile, restoreState, "");
			t.execute((String[])null);
		}

	}

	/**
	 * Row 0 is contacts and row 1 messages. OK stores both and, as in prepareImport, messages
	 * detour through dialog 40.
	 */
	public Dialog createSourceContentDialog() 
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.select_content)
 	       .setCancelable(true)
 	       .setPositiveButton(R.string.tlOK, new DialogInterface.OnClickListener()
 	       {
				public void onClick(DialogInterface dialog, int id)
				{
					ListView lv = ((AlertDialog)dialog).getListView();
					restoreState.importContacts = lv.isItemChecked(0);
					restoreState.importMessages = lv.isItemChecked(1);
					dialog.dismiss();
					if (restoreState.importMessages)
						showDialog(40);		// destination list
					else
						continueImport();					
				}
			});
		

 	    builder.setOnCancelListener(this);
		builder.setMultiChoiceItems(R.array.content, null, contentChoiceListener);
		return builder.create();
	}
	
	/**
	 * Shown for local zips from afterBackupProcessed; onPrepareDialog checks both rows before each
	 * showing.
	 */
	public Dialog createContentReplaceDialog() 
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				        .setTitle(R.string.select_content)
						.setCancelable(true)
						.setPositiveButton(R.string.tlOK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								ListView lv = ((AlertDialog) dialog)
										.getListView();
								restoreState.importContacts = lv.isItemChecked(0);
								restoreState.importMessages = lv.isItemChecked(1);
								dialog.dismiss();
								if (restoreState.importMessages)
									showDialog(40); // destination list
								else
									continueImport();
							}
						});

		builder.setOnCancelListener(this);
		builder.setMultiChoiceItems(R.array.content, null, contentChoiceListener);
		return builder.create();
	}
	
	/**
	 * The empty item array is replaced by fillSourceAccountDialog's adapter each time the dialog
	 * is shown.
	 */
	public Dialog createSourceAccountsDialog() 
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_source_accounts));
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		builder.setItems(new CharSequence[0], sourceAccountListener);
		
		return builder.create();
	}
	
	
	/**
	 * Row 0 sets importSms and row 1 importMobileDit, then continueImport carries on.
	 */
	public Dialog createDestinationContentDialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle("Choose destination:")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.tlOK), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									ListView lv = ((AlertDialog) dialog).getListView();
									restoreState.importSms = lv.isItemChecked(0);
									restoreState.importMobileDit = lv.isItemChecked(1);
									dialog.dismiss();
									continueImport();
								}
							});
		

	    builder.setOnCancelListener(this);
		builder.setMultiChoiceItems(R.array.smsDestinations, null , contentChoiceListener);
		return builder.create();
	}
	
	/**
	 * The current default SMS package is saved when the dialog is built, so onRestoreResult can
	 * switch back to it. Set asks DefaultSmsHelper to change the default with request code 11121,
	 * answered in onActivityResult; Cancel ends the activity.
	 */
	public Dialog createSmsAppDialog()
	{
		this.restoreState.savedSmsApp = DefaultSmsHelper.getInstance().getDefaultSmsPackage(getApplicationContext());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Select SMS App")
		.setCancelable(true)
		.setPositiveButton("Set", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				DefaultSmsHelper.getInstance().startChangeDefault(DownloadActivity.this, "", 11121);
			}					
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});

		return builder.create();
	}
	
	/**
	 * The adapter wraps destAccounts as it stands when this runs, and the click reads the same
	 * field before runRestore continues.
	 */
	public Dialog createDestinationAccountDialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CheckboxDialog));
		builder.setTitle(getString(R.string.select_destination_account));
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		AccountListAdapter adapter = new AccountListAdapter(destAccounts, getLayoutInflater());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				restoreState.setAccount(destAccounts.get(which));
				runRestore();
			}
			
		});
		
		return builder.create();
	}


	/**
	 * When the change-default screen returns, the restore goes on only if the default SMS package
	 * now equals the requested value; anything else ends the activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode  == 11121)
		{
			DefaultSmsHelper sms = DefaultSmsHelper.getInstance();
			if ("".equals(sms.getDefaultSmsPackage(this)))
				runRestore();
			else
				finish();	
		}
	}
	
	/**
	 * Cancel listener for the dialogs; leaving one of them closes the activity.
	 */
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}

	/**
	 * Registered on tlStartAgain only, so tapping it closes the activity.
	 */
	public void onClick(View v)
	{
		finish();
	}
	

	/**
	 * If both extras are present, backup_file wins and the timestamp becomes the file's
	 * modification time, while the server label and accounts are kept.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		restoreState = new RestoreState();
		serverFile = getIntent().getExtras().getParcelable("server_file");
		String hash;
		fromBackupFile = false;
		if (serverFile!=null)
		{
			restoreState.serverLabel = serverFile.label;
			restoreState.accounts = serverFile.accounts;
			restoreState.timestamp = serverFile.date;
		}
		hash = getIntent().getStringExtra("backup_file");
		if (hash!=null)
		{
			backupFile = new File(hash);
			restoreState.timestamp = backupFile.lastModified();
			fromBackupFile = true;
		}

		if (fromBackupFile)
			this.setContentView(R.layout.restorefinished);
		else
			this.setContentView(R.layout.downloadfinished);
		// The result views and rating stay hidden until onRestoreResult succeeds.
		View v;
		v = findViewById(R.id.TextView01);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.tlStartAgain);
		v.setVisibility(View.GONE);
		v.setOnClickListener(this);

		initRateViews();
		setRateVisible(false);		// only show after
		
		if (fromBackupFile)
			restoreFromBackup();
		else
			prepareImport();
		return;

	}	

	/**
	 * Maps the numeric ids passed to showDialog to their builders; unknown ids yield null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		switch (id)
		{
		case 33:
			dlg = createSourceContentDialog();
			break;
		case 34:
			dlg = createReplaceOrAddDialog();
			break;
		case 35:
			dlg = createConfirmAddDialog();
			break;
		case 36:
			dlg = createSourceAccountsDialog();
			break;
		case 37:
			dlg = createDestinationAccountDialog();
			break;
		case 38:
			dlg = createContentReplaceDialog();
			break;
		case 39:
			dlg = createConfirmReplaceDialog();
			break;
		case 40:
			dlg = createDestinationContentDialog();
			break;
		case 41:
			dlg = createSmsAppDialog();
			break;
		default:
			dlg = null;
			break;
		}
		
		return dlg;
	}

	/**
	 * Runs before each showing, so it resets what a reused dialog kept from before. Dialog 33 is
	 * pre-checked from the server backup, 36 is refilled and 38 is fully checked. OK is enabled
	 * here because contentChoiceListener updates it only on a click.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch (id)
		{
		case 33:
		{
			AlertDialog dlg = (AlertDialog)dialog;
			ListView lv = dlg.getListView();
			if (lv!=null)
			{
				lv.setItemChecked(0, serverFile.hasContacts);
				lv.setItemChecked(1, serverFile.hasMessages);
			}
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			break;
		}
		case 36:
			fillSourceAccountDialog(dialog);
			break;
		case 38:
		{
			AlertDialog dlg = (AlertDialog)dialog;
			ListView lv = dlg.getListView();
			if (lv!=null)
			{
				lv.setItemChecked(0, true);
				lv.setItemChecked(1, true);
			}
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			break;
		}
		default:
			break;
		}
		
	}
	
	/**
	 * Add sets keepExisting true and opens confirmation 35; Replace sets it false and opens 39.
	 */
	public Dialog createReplaceOrAddDialog()
	{
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int button)
			{
				if (button==DialogInterface.BUTTON_POSITIVE)
					restoreState.keepExisting = true;
				else
				if (button==DialogInterface.BUTTON_NEGATIVE)
					restoreState.keepExisting=false;

				dialog.dismiss();
				showDialog(restoreState.keepExisting!=null && restoreState.keepExisting==false ? 39 : 35);
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_replace_or_add));
		builder
			.setCancelable(true)
			.setPositiveButton( "Add", listener)
			.setNegativeButton("Replace", listener);
		builder.setOnCancelListener(this);
		return builder.create();
	}
	
	/**
	 * OK keeps the answer so runRestore passes gate 34. Cancel resets it to null, so runRestore
	 * asks add-or-replace again.
	 */
	public Dialog createConfirmReplaceDialog()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int button)
			{
				if (button==DialogInterface.BUTTON_NEGATIVE)
					restoreState.keepExisting=null;
				dialog.dismiss();
				runRestore();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setCancelable(true);
		builder.setTitle(R.string.confirm_replace);
		builder.setMessage(R.string.confirm_replace_m);
		builder.setPositiveButton(R.string.tlOK, listener);
		builder.setNegativeButton("Cancel", listener);
		builder.setOnCancelListener(this);
		return builder.create();
	}
	
	/**
	 * Works like the replace confirmation: Cancel resets keepExisting to null, so the
	 * add-or-replace question comes back.
	 */
	public Dialog createConfirmAddDialog()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int button)
			{
				if (button==DialogInterface.BUTTON_NEGATIVE)
					restoreState.keepExisting=null;
				dialog.dismiss();
				runRestore();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
									.setCancelable(true);
		builder.setTitle(R.string.confirm_add);
		builder.setMessage(R.string.confirm_add_m);
		builder.setPositiveButton(R.string.tlOK, listener);
		builder.setNegativeButton("Cancel", listener);
		builder.setOnCancelListener(this);
		return builder.create();
	}	
	

	
	/**
	 * Lists accounts with getDisplayName on text1 and getAccountName on text2. Rows are reused
	 * through convertView when one is passed, and item ids are positions.
	 */
	class AccountListAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		MigAccounts accounts;
    
		public AccountListAdapter(MigAccounts accounts, LayoutInflater inflater)
		{
			this.accounts = accounts;
			this.inflater = inflater;
		}

		@Override
		public int getCount() 
		{
			return accounts.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{

			ViewGroup view;
			if (convertView == null)			
				view = (ViewGroup) inflater.inflate(R.layout.account_item, null);	
			else
				view = (ViewGroup) convertView;
			MigAccount account = accounts.get(position);
			ViewGroup info = view;
			TextView t;
			t = (TextView)info.findViewById(android.R.id.text1);
			t.setText(account.getDisplayName());
			t = (TextView)info.findViewById(android.R.id.text2);
			t.setText(account.getAccountName());
			
			return view;
		}
		
	}

}
