/*
 * Keeps backups in Google Drive under a top folder and its Backups child, through one shared
 * instance that holds the credential, the Drive client and the cached folder ids. The client is
 * only built by GoogleDriveFragment.startSync, which picks or restores an account and then runs
 * AuthCheckTask; listing, reading, sizing, deleting and writing all go through that client
 * afterwards. ListBackupsTask finds the backup folders, downloads each content.xml and sums its
 * export_Files folder. ExportWriter uploads large entries on their own and, in finish, the zip and
 * content.xml. Paths are turned into Drive ids by resolvePath, one name lookup per segment.
 */
package com.privino.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.privino.migrator.BaseDownloadActivity;
import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GoogleDriveCloud extends CloudProvider {
    @Override
    public Fragment createFragment(Context context, int resultType) {
        return GoogleDriveFragment.newInstance(context, resultType);
    }

    @Override
    public PopupMenu createPopupMenu(Fragment fragment, View view) {
        PopupMenu menu = super.createPopupMenu(fragment, view);
        // deleting is not offered for Google Drive backups
        menu.getMenu().removeItem(R.id.cloudDelete);
        return menu;
    }

    /**
     * OAuth scopes that getCredential hands to the credential.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.file",
    };
	/**
	 * Made once by getCredential from the constructor; its selected account name, together with
	 * accountRemoved, decides isAuthorized.
	 */
	GoogleAccountCredential credential;
    /**
     * Set only by GoogleDriveFragment.startSync, and every Drive request in this class goes
     * through it, so startSync has to run before listing, reading or writing.
     */
    Drive driveService = null;
    /**
     * Set by onLogout and cleared when startSync builds a new client; while true the instance
     * reports itself unauthorized even if the credential still names an account.
     */
    boolean accountRemoved = false;
    private static GoogleDriveCloud instance;

    /**
     * Lazily creates the single instance; the context is used only on that first call, to build
     * the credential, so later callers such as ListBackupsTask and AuthCheckTask pass null.
     */
    public static GoogleDriveCloud getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleDriveCloud(context);
        }
        return instance;
    }
    
    private GoogleDriveCloud(Context context) {
		super("Google Drive", R.drawable.googledrive);
		// Building the credential here lets isAuthorized and getAuthStatus read it straight away.
		getCredential(context);
	}
	
	@Override
	public void onLogout(Context context) {
	    // Besides clearing the account, the cached folder ids are dropped so the next
	    // ensureFolders looks them up again under whatever account comes next, and the saved name
	    // is removed so startSync opens the account picker.
	    credential.setSelectedAccount((Account) null);
	    accountRemoved = true;
	    mobileditFolderId = null;
	    backupsFolderId = null;
	    getPreferences(context).edit().remove("GOOGLE_ACCOUNT_NAME").apply();
	}
	
	@Override
	public boolean isAuthorized() {
		return (credential.getSelectedAccountName() != null && !accountRemoved);
	}
	
	@Override
	public String getAuthStatus() {
		return (credential.getSelectedAccountName() != null && !accountRemoved)? credential.getSelectedAccountName(): super.getAuthStatus();
	}
	
	@Override
	public AsyncTask<Void, Void, Void> createTask(CloudActionListener callback) {
		// The task ignores the credential argument and works through the shared driveService and
		// folder ids.
		return new ListBackupsTask(credential, callback);
	}

    /**
     * Ids of the top folder and its Backups child, filled by ensureFolders and reset by onLogout;
     * null means not looked up yet.
     */
    String mobileditFolderId;
    String backupsFolderId;
    /**
     * Set by findFolder when its request threw and cleared at the start of each lookup;
     * findOrCreateFolder reads it so a failed lookup is not mistaken for an absent folder.
     */
    private IOException lookupError;

    /**
     * Holds the selected account name and the optional drive_root_url setting.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
    }

    /**
     * backup.notes holds the Drive id of the backup folder, stored there by ListBackupsTask; a
     * failed request only sets the result message.
     */
    @Override
    public Result deleteBackup(BackupInfo backup) {
        Result result = new Result();
        try {
            driveService.files().delete(backup.notes).execute();
        } catch (IOException e) {
            result.setMessage("Unable to delete backup");
        }
        return result;
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute forward to the typed helpers below;
     * progress goes to the callback through notifyProgress posts, not publishProgress.
     */
    private class ListBackupsTask extends AsyncTask {
        /**
         * Filled on the background thread and handed to the callback on the main thread by
         * notifyProgress.
         */
        Vector<BackupInfo> backups = new Vector<BackupInfo>();
        CloudProvider.CloudActionListener callback;
        private Exception error = null;

        public ListBackupsTask(GoogleAccountCredential credential, CloudProvider.CloudActionListener callback) {
            this.callback = callback;
        }
        
        /**
         * Builds one BackupInfo per folder under Backups, posts that bare list, then fills each
         * entry from Drive and finally drops entries that have neither a phone book nor messages.
         */
        private void loadBackups() throws IOException {
            // Fills backupsFolderId, which the query below needs.
            ensureFolders();

            String query = "'" + backupsFolderId + "' in parents and " +
                    "mimeType='application/vnd.google-apps.folder' and " +
                    "trashed=false";
            // Only one page is requested, so at most 1000 backup folders are seen.
            FileList files = driveService.files().list().setPageSize(Integer.valueOf(1000))
                    .setFields("files(id, name)").setQ(query).execute();

            List<com.google.api.services.drive.model.File> folders = files.getFiles();
            if (folders != null) {
                for (com.google.api.services.drive.model.File file : folders) {
                    BackupInfo backup = new BackupInfo(file.getName());
                    backup.notes = file.getId();
                    backups.add(backup);
                }
            }

            // true hands the callback the list right away, before the slower per-backup downloads.
            notifyProgress(true);

            // fill in the remaining fields of each backup from its content.xml
            for (BackupInfo backup: backups) {
                // resolvePath starts this path at the backups folder and then looks up the
                // backup's folder and content.xml inside it.
                String path = "/Backups/" + backup.name + "/content.xml";
                java.io.File tmp = GoogleDriveCloud.getInstance(null).readFile(path);
                if (tmp != null) {
                    BackupInfo.BackupInfoParser handler = new BackupInfo.BackupInfoParser(backup);
                    try {
                        // A parse error is ignored and leaves whatever fields the parser had
                        // already filled.
                        handler.parse(new FileInputStream(tmp));
                    } catch (IOException e) {
                    }
                    // When content.xml gives no size, the size of the uploaded export.zip is used;
                    // getFileSize returns 0 if that cannot be read.
                    if (backup.size == 0)
                        backup.size = getFileSize("/Backups/" + backup.name + "/export.zip");
                }

                // the trailing slash looks export_Files up as a folder
                path = "/Backups/" + backup.name + "/export_Files/";
                // Adds up the direct children of export_Files, where ExportWriter puts entries
                // over 100 KB.
                backup.uploadedBytes = getFolderSize(path);

                // false posts null instead of the list, once per backup.
                notifyProgress(false);
            }

            // The index only advances when nothing is removed, since remove(i) shifts the next
            // entry into slot i; e.g. [keep, drop, drop, keep] removes at index 1 twice and ends
            // with two entries.
            for (int i = 0; i < backups.size();) {
                if (!backups.elementAt(i).hasPhoneBook && !backups.elementAt(i).hasSms) {
                    backups.remove(i);
                } else {
                    ++i;
                }
            }

            notifyProgress(false);
        }
        
		/**
		 * Every exception, IO and authorization errors included, is stored and the task cancelled.
		 */
		protected Void runInBackground(Void... params) {
			try {
                    loadBackups();
                } catch (Exception e) {
                    error = e;
                    // Cancelling skips onPostExecute; onCancelled reports the stored error.
                    cancel(true);
                }
			return null;
		}
		
		/**
		 * Left empty: results reach the callback only through notifyProgress, and only a stored
		 * failure calls onLoadFinished.
		 */
		protected void onBackupsLoaded(Void result) {
		}

		@Override
		protected void onCancelled() {
			// A cancel without a stored error is not reported to the callback.
			if (error != null)
				callback.onLoadFinished(false);
		}

        /**
         * Each call posts to the main looper, so the callback runs on the UI thread in posting
         * order; clear true passes the same vector the background loop keeps filling.
         */
        void notifyProgress(final boolean clear) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    callback.onBackupsLoaded(clear? backups: null);
                }
            };

            mainHandler.post(myRunnable);
        }
		
		// boilerplate
		@Override
		protected void onPreExecute() {}
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object[] params) {
			// Casts the raw parameters so the typed helper can run.
			return runInBackground((Void[]) params);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onBackupsLoaded((Void) result);
		}
    }
    
    @Override
    public File readFile(String path) {
        File tmp = null;
        String id = resolvePath(path);
        if (id != null) {
            try {
                tmp = File.createTempFile("Mig", ".tmp");
                tmp.deleteOnExit();
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    // The stream is closed in finally so a failed download does not leave it open;
                    // the catch below then returns null.
                    driveService.files().get(id).executeMediaAndDownloadTo(out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                tmp = null;
            }
        }
        return tmp;
    }

    @Override
    public long getFileSize(String path) {
        long result = 0;
        try {
            String id = resolvePath(path);
            // Only the size field is requested; any exception, including unboxing a missing size,
            // yields 0.
            result = (id == null)? 0: driveService.files().get(id).setFields("size").execute().getSize();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public long getFolderSize(String path) {
        long result = 0;
        try {
            String id = resolvePath(path);

            String query = "'" + id + "' in parents and trashed=false";
            FileList files = driveService.files().list().setPageSize(Integer.valueOf(1000))
                    .setQ(query).setFields("files(id, name, size)").execute();

            List<com.google.api.services.drive.model.File> folders = files.getFiles();
            if (folders != null) {
                for (com.google.api.services.drive.model.File file : folders) {
                    result += file.getSize();
                }
            }
        } catch (IOException e) {
        }
        return result;
    }

    @Override
    public MobilEditExporter.ExportOutput createWriter(String file) {
        return new ExportWriter(file);
    }

    /**
     * Keeps entries of 100 KB or less in the base class's buffering and uploads larger ones
     * straight to an export_Files folder in this backup's folder; finish then uploads the zip and
     * content.xml.
     */
    class ExportWriter extends BufferedExportWriter {
        /**
         * Drive id of this backup's folder under Backups, created on first use by getFolderId.
         */
        String folderId;
        String backupName;
        /**
         * Id of export_Files, created when the first large entry arrives.
         */
        String exportFolderId;

        public ExportWriter(String file) {
            backupName = file;
        }

        /**
         * write file to Google Drive using multimedia upload
         */
        @Override
        public void writeFile(String path, InputStream is, int length) throws IOException {
            // 102400 bytes is 100 KB: e.g. a 50,000-byte entry goes to the buffered path, a
            // 200,000-byte one is uploaded by itself.
            if (length <= 102400) {
                /*
                 use buffering to minimize the number of files
                 */
                super.writeFile(path, is, length);
            } else {
                if (exportFolderId == null) {
                    exportFolderId = findOrCreateFolder(getFolderId(), "export_Files");
                }

                StringBuilder sb = new StringBuilder();
                sb.append(path);
                // Backslashes become forward slashes so both separators split alike; e.g.
                // a\b\c.jpg becomes a/b/c.jpg and is named c.jpg.
                for (int j = 0; j < sb.length(); ++j) {
                    if (sb.charAt(j) == '\\') {
                        sb.setCharAt(j, '/');
                    }
                }
                String file = sb.toString();
                int lastSlash = file.lastIndexOf('/');

                com.google.api.services.drive.model.File fileMeta = new com.google.api.services.drive.model.File();
                // Only the last segment names the file; the directories before it are not
                // recreated, so nested entries land side by side in export_Files.
                fileMeta.setName(file.substring(lastSlash + 1));
                // A path with no slash is stored in the backup folder itself rather than in
                // export_Files.
                if (lastSlash < 0) {
                    fileMeta.setName(file);
                    fileMeta.setParents(Arrays.asList(new String[]{getFolderId()}));
                } else {
                    fileMeta.setParents(Arrays.asList(new String[]{exportFolderId}));
                }

                // The stream is uploaded with no declared type or length.
                InputStreamContent contents = new InputStreamContent(null, is);
                driveService.files().create(fileMeta, contents).execute();
            }
        }

        /**
         * ensureFolders runs first so the backup folder goes under Backups; if backupsFolderId is
         * still null, findOrCreateFolder treats the parent as root.
         */
        String getFolderId() {
            if (folderId == null) {
                ensureFolders();
                folderId = findOrCreateFolder(backupsFolderId, backupName);
            }
            return folderId;
        }

        /**
         * Order matters. The buffered entries and export.xml must be in the zip before closeArchive,
         * and the zip must be uploaded before its local file is deleted.
         */
        @Override
        public void finish() throws IOException {
            super.finish();
            buffer.flush();
            String file = "export.xml";
            exporter.addFile(file, tempFile);
            // tempFile is no longer needed once its content is in the archive.
            tempFile.delete();

            com.google.api.services.drive.model.File newFile;
            java.io.File exportResult;

            newFile = new com.google.api.services.drive.model.File();
            newFile.setName("export.zip");
            // The same metadata object is reused below for content.xml with only its name changed,
            // so both files get the backup folder as parent.
            newFile.setParents(Arrays.asList(new String[]{getFolderId()}));

            exportResult = exporter.closeArchive();
            driveService.files().create(newFile, new FileContent("application/zip", exportResult)).execute();
            exportResult.delete();

            newFile.setName("content.xml");

            driveService.files().create(newFile, new ByteArrayContent(null, buffer.toByteArray())).execute();

            // The buffer is released once its bytes are uploaded.
            buffer = null;
        }
    };

    /**
     * Looks the folders up only while backupsFolderId is null; if the top folder cannot be found
     * or made, Backups is not tried and nothing is cached, so the next call tries again.
     */
    void ensureFolders() {
        if (backupsFolderId == null) {
            mobileditFolderId = findOrCreateFolder(null, "MOBILedit");
            if (mobileditFolderId != null)
                backupsFolderId = findOrCreateFolder(mobileditFolderId, "Backups");

        }
    }

    /**
     * Returns the id of the first folder with this name under parent (null means root) and creates
     * it when none exists. Returns null if the lookup or creating fails; a creating error is only logged.
     */
    String findOrCreateFolder(String parent, String name) {
        // wantFolder true makes a plain file with the same name not count as a match.
        String result = findFolder(parent, name, true);
        // Creating is skipped when the lookup threw, so a request failure does not add a second
        // folder of the same name; null is returned then.
        if (result == null && lookupError == null) {
            com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
            folder.setName(name);
            if (parent != null) {
                folder.setParents(Arrays.asList(new String[]{parent}));
            }
            folder.setMimeType("application/vnd.google-apps.folder");
            try {
                // Only the new folder's id is used; on failure the error is logged and null
                // returned.
                result = driveService.files().create(folder).setFields("id,mimeType,name,parents").execute().getId();
            } catch (IOException e) {
                Log.e("GD", e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Looks up a child of the given parent by name.
     *
     * @param parent - null for root
     * @param name - name of the child
     * @param wantFolder - true for folders only, false for non-folders only, null for either
     * @return id of the first match, or null
     */
    String findFolder(String parent, String name, Boolean wantFolder) {
        String result = null;
        // Reset on every call so findOrCreateFolder sees only this lookup's error.
        lookupError = null;
        try {
            String file = name;
            StringBuilder sb = new StringBuilder();
            String p = (parent == null)? "root": parent;
            sb.append('\'').append(p).append("' in parents and ");
            if (wantFolder != null) {
                if (wantFolder) {
                    sb.append("mimeType='application/vnd.google-apps.folder' and ");
                } else {
                    sb.append("mimeType!='application/vnd.google-apps.folder' and ");
                }
            }
            // escape the name for the query string
            sb.append("name = '").append(file.replace("\\", "\\\\").replace("'", "\\'")).append("' and trashed=false");

            String query = sb.toString();
            // One result is enough because only the first match's id is used; e.g. a name O'Brien
            // was escaped above to O\'Brien for the query.
            List<com.google.api.services.drive.model.File> files = driveService.files().list().setPageSize(Integer.valueOf(1))
                    .setFields("files(id, name)").setQ(query).execute().getFiles();
            if (files != null && !files.isEmpty()) {
                result = files.get(0).getId();
            }
        } catch (IOException e) {
            lookupError = e;
        }
        return result;
    }

    /**
     * Walks the path by name from root, or from the cached backups folder for /Backups/ paths;
     * inner segments must be folders and the last must not be unless the path ends in a slash.
     * E.g. /Backups/B1/content.xml looks up folder B1 in Backups, then file content.xml in B1.
     * Returns the last id, or null when a segment is missing.
     */
    String resolvePath(String path) {
        String parent = null;
        int j = 0;

        // paths under /Backups/ start at the backups folder
        if (path.startsWith("/Backups/")) {
            parent = backupsFolderId;
            // j lands on the slash after Backups, so the walk resumes at the backup name.
            j = path.indexOf('/', 1);
        }
        do {
            // Skips runs of slashes, so // reads as /.
            while (j < path.length() && path.charAt(j) == '/') {
                ++j;
            }
            if (j >= path.length()) {
                break;
            }
            int nextSlash = path.indexOf('/', j);
            boolean wantFolder = (nextSlash != -1);
            if (nextSlash == -1) {
                nextSlash = path.length();
            }
            String part = path.substring(j, nextSlash);
            String id = findFolder(parent, part, wantFolder);
            if (id == null) {
                // One missing segment leaves the whole path unresolved.
                parent = null;
                break;
            }
            parent = id;
            j = nextSlash + 1;
        } while (true);
        return parent;
    }
    
    /**
     * Handles Google account selection and authorization.
     */
    public static class GoogleDriveFragment extends BaseDownloadActivity.ProgressFragment {
        /**
         * Result type from newInstance's arguments, passed back with the outcome to
         * BaseDownloadActivity.applyToController.
         */
        private int processType;

        /**
         * The result type goes in the arguments so it survives the fragment being recreated.
         */
        static GoogleDriveFragment newInstance(Context context, int resultType) {
            GoogleDriveFragment f = new GoogleDriveFragment();
            Bundle args = new Bundle();
            args.putInt("processtype", resultType);
            f.setArguments(args);
            return f;
        }

        /**
         * 1000 is the account picker opened by startSync and 1001 the consent screen opened by
         * AuthCheckTask; 1002, the services error dialog, has no case here.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            
            boolean success = false;

            switch (requestCode) {
                case 1000: {
                    // Receiving a result from the AccountPicker
                    if (resultCode == Activity.RESULT_OK && data != null
                            && data.getExtras() != null) {
                        String accountName = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            // Authorize the selected account
                            SharedPreferences settings = getPreferences(getContext());
                            settings.edit().putString("GOOGLE_ACCOUNT_NAME", accountName).apply();
                            // Setting the name on the shared credential lets the rerun of
                            // startSync find an account and build the client.
                            GoogleDriveCloud.getInstance(getContext()).getCredential(getContext()).setSelectedAccountName(accountName);
                            // retry with the selected account
                            startSync(getActivity(), false);
                        }
                    } else
                        BaseDownloadActivity.applyToController(processType, false);
                	break;
				}
    			case 1001: {
    			    // result of the authorization request
    			    success = (resultCode == Activity.RESULT_OK);
    				  BaseDownloadActivity.applyToController(processType, success);
    				break;
    			}
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle b = getArguments();
            // Reads only the arguments, so the fragment must be made through newInstance.
            processType = b.getInt("processtype");
        }
        
        @Override
        public void onStart() {
            super.onStart();
            startSync(getActivity(), false);
        }
        
        /**
         * Stops with a services dialog if those are missing; with no usable account and force
         * false, restores the saved name and reruns forced, or opens the picker; otherwise builds
         * a new Drive client on the shared instance and checks it in AuthCheckTask.
         */
        void startSync(FragmentActivity activity, boolean force) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int statusCode = availability.isGooglePlayServicesAvailable(activity);
            GoogleDriveCloud googleDriveCloud = GoogleDriveCloud.getInstance(activity);
            GoogleAccountCredential credential = googleDriveCloud.getCredential(activity);
            // 0 is the success status of isGooglePlayServicesAvailable.
            if (statusCode != 0) {
                if (availability.isUserResolvableError(statusCode)) {
                    GooglePlayServicesUtil.showErrorDialogFragment(
                            statusCode,
                            getActivity(),
                            this,
                            1002,
                            null);
                }
                return;
            } else if ((credential.getSelectedAccountName() == null || googleDriveCloud.accountRemoved) && !force) {
                SharedPreferences settings = getPreferences(activity);
                String accountName = settings.getString("GOOGLE_ACCOUNT_NAME", null);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    // force true keeps the rerun out of this branch, since accountRemoved may
                    // still be true after a logout.
                    startSync(activity, true);
                } else {
                    Intent intent = credential.newChooseAccountIntent();
                    startActivityForResult(intent, 1000);
                }
            } else {
                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                // The setting drive_root_url points the client at another Drive server.
                googleDriveCloud.driveService = new Drive.Builder(
                        transport, jsonFactory, credential).setApplicationName("Phone Copier")
                        .setRootUrl(getPreferences(activity).getString("drive_root_url", Drive.DEFAULT_ROOT_URL)).build();
                // Cleared once the new client exists, so isAuthorized turns true before
                // AuthCheckTask finishes.
                googleDriveCloud.accountRemoved = false;
                new AuthCheckTask(googleDriveCloud.driveService, processType).execute(new Void[0]);
            }
        }

        /**
         * Checks the new client in the background; success reaches the controller through
         * onPostExecute, while failures go to onCancelled, which may start a recovery screen whose
         * outcome arrives in onActivityResult.
         */
        private class AuthCheckTask extends AsyncTask {
            private Exception error = null;
            int resultType;
            Drive driveService;
            boolean succeeded;

            public AuthCheckTask(Drive driveService, int resultType) {
                this.resultType = resultType;
                this.driveService = driveService;
                succeeded = false;
            }
            
            private void authenticate() throws IOException {
                // ensureFolders swallows its own IO errors, so the listing below is what surfaces
                // an authorization failure as an exception.
                GoogleDriveCloud.getInstance(null).ensureFolders();

                String query = "'root' in parents and " +
                        "mimeType='application/vnd.google-apps.folder' and " +
                        "trashed=false";
                FileList files = driveService.files().list().setPageSize(Integer.valueOf(1))
                        .setFields("files(id, name)").setQ(query).execute();
                // The result is not used; only the absence of an exception matters.
                files.getFiles();
                succeeded = true;
            }

            protected Void runInBackground(Void... params) {
                try {
                    authenticate();
                } catch ( Exception e ) {
                    error = e;
                    cancel( true );
                }
                return null;
            }

            protected void onAuthenticationDone(Void result) {
                // Runs only when the task was not cancelled, which here means authenticate
                // finished and succeeded is true.
                BaseDownloadActivity.applyToController(resultType, succeeded);
            }

            // boilerplate
            @Override
            protected void onPreExecute() {
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((Void[]) params);
            }

            @Override
            protected void onCancelled() {
                if (error != null) {
                    // A services problem shows its dialog under request 1002.
                    if (error instanceof GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtil.showErrorDialogFragment(
                                ((GooglePlayServicesAvailabilityIOException) error)
                                        .getConnectionStatusCode(),
                                getActivity(),
                                GoogleDriveFragment.this,
                                1002, null);
                    } else if (error instanceof UserRecoverableAuthIOException) {
                        // Needs consent: the screen's outcome comes back as request 1001, and
                        // onActivityResult reports it to the controller.
                        startActivityForResult(
                                ((UserRecoverableAuthIOException) error).getIntent(),
                                1001);
                    } else {
                        Toast.makeText(getContext(),
                                "The following error occurred:\n"
                                        + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        BaseDownloadActivity.applyToController(resultType, false);
                    }
                } else {
                    // A cancel with no stored error only shows a toast; the controller is not
                    // told.
                    Toast.makeText(getContext(), "Request cancelled.",
                            Toast.LENGTH_LONG).show();
                }

            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                onAuthenticationDone((Void) result);
            }
        }
    }

    /**
     * Creates the credential once, with exponential back-off and the saved account name if any;
     * later calls ignore the context and return the same object.
     */
    public GoogleAccountCredential getCredential(Context context) {
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(
                    context.getApplicationContext(),
                    Arrays.asList(SCOPES));
            credential.setBackOff(new ExponentialBackOff());
            SharedPreferences settings = getPreferences(context);
            String accountName = settings.getString("GOOGLE_ACCOUNT_NAME", null);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
            }
        }
        return credential;
    }
}
