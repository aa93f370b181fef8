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
import android.support.v4.app.k;
import android.support.v7.widget.as;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.privino.migrator.BaseDownloadActivity;
import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;
import com.google.a.a.c.w;
import com.google.a.a.c.y;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Google Drive backend; keeps one process-wide instance holding the credential, the Drive client
 * and the cached ids of the MOBILedit and Backups folders.
 */
public class GoogleDriveCloud extends CloudProvider {
    @Override
    public k createFragment(Context context, int resultType) {
        return GoogleDriveFragment.newInstance(context, resultType);
    }

    @Override
    public as createPopupMenu(k fragment, View view) {
        as menu = super.createPopupMenu(fragment, view);
        // deleting is not offered for Google Drive backups
        menu.a().removeItem(R.id.cloudDelete);
        return menu;
    }

    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.file",
    };
	com.google.a.a.b.a.a.b.a.a_2 credential;
    com.google.a.b.a.a_2 driveService = null;
    boolean accountRemoved = false;
    private static GoogleDriveCloud instance;

    public static GoogleDriveCloud getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleDriveCloud(context);
        }
        return instance;
    }
    
    private GoogleDriveCloud(Context context) {
		super("Google Drive", R.drawable.googledrive);
		getCredential(context);
	}
	
	@Override
	public void onLogout(Context context) {
	    // Clearing the account alone is not enough. accountRemoved blocks isAuthorized until
	    // startSync builds a new client.
	    credential.a((Account) null);
	    accountRemoved = true;
	    getPreferences(context).edit().remove("GOOGLE_ACCOUNT_NAME").apply();
	}
	
	@Override
	public boolean isAuthorized() {
		return (credential.a() != null && !accountRemoved);
	}
	
	@Override
	public String getAuthStatus() {
		return (credential.a() != null && !accountRemoved)? credential.a(): super.getAuthStatus();
	}
	
	@Override
	public AsyncTask<Void, Void, Void> createTask(CloudActionListener callback) {
		return new ListBackupsTask(credential, callback);
	}

    String mobileditFolderId;
    String backupsFolderId;

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
    }

    @Override
    public Result deleteBackup(BackupInfo backup) {
        Result result = new Result();
        try {
            // notes must hold the Drive file id that loadBackups stores.
            driveService.j().a(backup.notes);
        } catch (IOException e) {
            result.setMessage("Unable to delete backup");
        }
        return result;
    }

    private class ListBackupsTask extends AsyncTask {
        Vector<BackupInfo> backups = new Vector<BackupInfo>();
        CloudProvider.CloudActionListener callback;
        private Exception error = null;

        public ListBackupsTask(com.google.a.a.b.a.a.b.a.a_2 credential, CloudProvider.CloudActionListener callback) {
            this.callback = callback;
        }
        
        /**
         * Runs on the worker thread. It lists backup folders, fills each one from its content.xml
         * and the size of export_Files, and then drops backups with neither phone book nor SMS.
         */
        private void loadBackups() throws IOException {
            ensureFolders();

            String query = "'" + backupsFolderId + "' in parents and " +
                    "mimeType='application/vnd.google-apps.folder' and " +
                    "trashed=false";
            // Only the first 1000 backup folders are listed; no further pages are requested.
            com.google.a.b.a.a.b_2 files = driveService.j().a().a(Integer.valueOf(1000))
                    .a("files(id, name)").c(query).i();

            List<com.google.a.b.a.a.a_2> folders = files.a();
            if (folders != null) {
                for (com.google.a.b.a.a.a_2 file : folders) {
                    BackupInfo backup = new BackupInfo(file.e());
                    // The folder's Drive id is kept in notes, and deleteBackup relies on it.
                    backup.notes = file.a();
                    backups.add(backup);
                }
            }

            // Sends the bare list to the listener first; later calls with null only signal that
            // entries were updated in place.
            notifyProgress(true);

            // fill in the remaining fields of each backup from its content.xml
            for (BackupInfo backup: backups) {
                String path = "/Backups/" + backup.name + "/content.xml";
                java.io.File tmp = GoogleDriveCloud.getInstance(null).readFile(path);
                if (tmp != null) {
                    BackupInfo.BackupInfoParser handler = new BackupInfo.BackupInfoParser(backup);
                    try {
                        // A content.xml that fails to parse leaves the backup with default flags,
                        // so the filter below removes it.
                        handler.parse2(new FileInputStream(tmp));
                    } catch (IOException e) {
                    }
                }

                path = "/Backups/" + backup.name + "/export_Files";
                backup.uploadedBytes = getFolderSize(path);

                notifyProgress(false);
            }

            // The index only moves forward when nothing was removed, so no element is skipped.
            for (int i = 0; i < backups.size();) {
                if (!backups.elementAt(i).hasPhoneBook && !backups.elementAt(i).hasSms) {
                    backups.remove(i);
                } else {
                    ++i;
                }
            }

            notifyProgress(false);
        }
        
		protected Void runInBackground(Void... params) {
			try {
                    loadBackups();
                } catch (Exception e) {
                    error = e;
                    // Cancelling means onPostExecute is not called; the error is only stored.
                    cancel(true);
                }
			return null;
		}
		
		protected void onBackupsLoaded(Void result) {
		}

        /**
         * Posts to the main looper because the listener touches UI; true passes the list and false
         * passes null.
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
			return runInBackground((Void[]) params);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onBackupsLoaded((Void) result);
		}
    }
    
    /**
     * Downloads into a temp file that is deleted when the process exits. Returns null if the path
     * does not resolve or the download fails.
     */
    @Override
    public File readFile(String path) {
        File tmp = null;
        String id = resolvePath(path);
        if (id != null) {
            try {
                tmp = File.createTempFile("Mig", ".tmp");
                tmp.deleteOnExit();
                FileOutputStream out = new FileOutputStream(tmp);
                driveService.j().b(id).a(out);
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
            result = (id == null)? 0: driveService.j().b(id).i().f();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public long getFolderSize(String path) {
        long result = 0;
        try {
            String id = resolvePath(path);

            // With an unresolved path the id is the text "null" and the query finds nothing, so
            // the size is 0. Only direct children are counted, up to 1000 of them.
            String query = "'" + id + "' in parents and trashed=false";
            com.google.a.b.a.a.b_2 files = driveService.j().a().a(Integer.valueOf(1000))
                    .c(query).a("files(id, name, size)").i();

            List<com.google.a.b.a.a.a_2> folders = files.a();
            if (folders != null) {
                for (com.google.a.b.a.a.a_2 file : folders) {
                    result += file.f();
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

    class ExportWriter extends BufferedExportWriter {
        String folderId;
        String backupName;
        String exportFolderId;

        public ExportWriter(String file) {
            backupName = file;
        }

        /**
         * write file to Google Drive using multimedia upload
         */
        @Override
        public void writeFile(String path, InputStream is, int length) throws IOException {
            // Files up to 100 KiB (102400 bytes) go into the buffered archive. Larger files are
            // uploaded one by one into export_Files.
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
                // Windows separators are normalised so that the last slash marks the file name.
                for (int j = 0; j < sb.length(); ++j) {
                    if (sb.charAt(j) == '\\') {
                        sb.setCharAt(j, '/');
                    }
                }
                String file = sb.toString();
                int lastSlash = file.lastIndexOf('/');

                com.google.a.b.a.a.a_2 fileMeta = new com.google.a.b.a.a.a_2();
                fileMeta.b(file.substring(lastSlash + 1));
                // A bare name has no directory part, so it goes into the backup folder itself
                // instead of export_Files.
                if (lastSlash < 0) {
                    fileMeta.b(file);
                    fileMeta.a(Arrays.asList(new String[]{getFolderId()}));
                } else {
                    fileMeta.a(Arrays.asList(new String[]{exportFolderId}));
                }

                y contents = new y(null, is);
                driveService.j().a(fileMeta, contents).i();
            }
        }

        /**
         * Lazily creates the folder Backups/<backupName> on first use.
         */
        String getFolderId() {
            if (folderId == null) {
                ensureFolders();
                folderId = findOrCreateFolder(backupsFolderId, backupName);
            }
            return folderId;
        }

        /**
         * Order matters. The buffered entries and export.xml must be in the zip before finishZip,
         * and the zip must be uploaded before its local file is deleted.
         */
        @Override
        public void finish() throws IOException {
            super.finish();
            buffer.flush();
            String file = "export.xml";
            exporter.addFile(file, xmlFile);
            xmlFile.delete();

            com.google.a.b.a.a.a_2 newFile;
            java.io.File exportResult;

            newFile = new com.google.a.b.a.a.a_2();
            newFile.b("export.zip");
            newFile.a(Arrays.asList(new String[]{getFolderId()}));

            exportResult = exporter.finishZip();
            driveService.j().a(newFile, new com.google.a.a.c.f("application/zip", exportResult)).i();
            exportResult.delete();

            // Reuses the metadata object, so content.xml gets the same parent as export.zip.
            newFile.b("content.xml");

            driveService.j().a(newFile, new com.google.a.a.c.d(null, buffer.toByteArray())).i();

            // The writer cannot be used after finish.
            buffer = null;
        }
    };

    /**
     * Looks up or creates MOBILedit/Backups once and caches both ids; this makes network calls, so
     * it must not run on the main thread.
     */
    void ensureFolders() {
        if (backupsFolderId == null) {
            mobileditFolderId = findOrCreateFolder(null, "MOBILedit");
            backupsFolderId = findOrCreateFolder(mobileditFolderId, "Backups");

        }
    }

    /**
     * Returns the id of the first folder with this name under parent (null means root) and creates
     * it when none exists. Returns null if creating fails; the error is only logged.
     */
    String findOrCreateFolder(String parent, String name) {
        String result = findFolder(parent, name, true);
        if (result == null) {
            com.google.a.b.a.a.a_2 folder = new com.google.a.b.a.a.a_2();
            folder.b(name);
            if (parent != null) {
                folder.a(Arrays.asList(new String[]{parent}));
            }
            folder.a("application/vnd.google-apps.folder");
            try {
                result = driveService.j().a(folder).a("id,mimeType,name,parents").i().a();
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
            // One result is enough because only the first match is used; duplicate names resolve
            // to whichever the service returns first.
            List<com.google.a.b.a.a.a_2> files = driveService.j().a().a(Integer.valueOf(1))
                    .a("files(id, name)").c(query).i().a();
            if (files != null && !files.isEmpty()) {
                result = files.get(0).a();
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Walks the path one name at a time from root, or from the backups folder for "/Backups/..."
     * paths; each name but the last must be a folder and the last must not be. Returns null as
     * soon as any part is missing. For "/Backups/B1/content.xml" it searches "B1" under
     * backupsFolderId and then "content.xml" under B1.
     */
    String resolvePath(String path) {
        String parent = null;
        int j = 0;

        // paths under /Backups/ start at the backups folder
        if (path.startsWith("/Backups/")) {
            // Needs ensureFolders to have run first; with a null backupsFolderId the lookup starts
            // at root.
            parent = backupsFolderId;
            // Skips past "/Backups" so that scanning resumes at the slash before the backup name.
            j = path.indexOf('/', 1);
        }
        do {
            // Repeated slashes, and a trailing slash, are skipped, so "a//b/" resolves like "a/b".
            while (j < path.length() && path.charAt(j) == '/') {
                ++j;
            }
            // A path with no names left returns the current parent, which is null (root) for "/".
            if (j == path.length()) {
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
        private int processType;

        static GoogleDriveFragment newInstance(Context context, int resultType) {
            GoogleDriveFragment f = new GoogleDriveFragment();
            Bundle args = new Bundle();
            args.putInt("processtype", resultType);
            f.g(args);
            return f;
        }

        @Override
        public void a(int requestCode, int resultCode, Intent data) {
            super.a(requestCode, resultCode, data);
            
            boolean success = false;

            switch (requestCode) {
                // The account chosen in the picker is stored so that later launches skip the
                // picker.
                case 1000: {
                    // Receiving a result from the AccountPicker
                    if (resultCode == Activity.RESULT_OK && data != null
                            && data.getExtras() != null) {
                        String accountName = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            // Authorize the selected account
                            SharedPreferences settings = getPreferences(h());
                            settings.edit().putString("GOOGLE_ACCOUNT_NAME", accountName).apply();
                            GoogleDriveCloud.getInstance(h()).getCredential(h()).a(accountName);
                            // retry with the selected account
                            startSync(i(), false);
                        }
                    }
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
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);
            Bundle b = g();
            processType = b.getInt("processtype");
        }
        
        @Override
        public void c() {
            super.c();
            startSync(i(), false);
        }
        
        /**
         * force is true only after a stored account name has been applied; this stops startSync
         * from looping back into the picker.
         */
        void startSync(android.support.v4.app.l activity, boolean force) {
            com.google.android.gms.common.c availability = com.google.android.gms.common.c.a();
            int statusCode = availability.a(activity);
            GoogleDriveCloud googleDriveCloud = GoogleDriveCloud.getInstance(activity);
            com.google.a.a.b.a.a.b.a.a_2 credential = googleDriveCloud.getCredential(activity);
            // Play services are unavailable; a dialog is shown only when the problem is one the
            // user can resolve.
            if (statusCode != 0) {
                if (availability.a(statusCode)) {
                    com.google.android.gms.common.f.a(
                            statusCode,
                            i(),
                            this,
                            1002,
                            null);
                }
                return;
            } else if ((credential.a() == null || googleDriveCloud.accountRemoved) && !force) {
                SharedPreferences settings = getPreferences(activity);
                String accountName = settings.getString("GOOGLE_ACCOUNT_NAME", null);
                if (accountName != null) {
                    credential.a(accountName);
                    startSync(activity, true);
                } else {
                    Intent intent = credential.b();
                    startActivityForResult(intent, 1000);
                }
            } else {
                // A new Drive client is built on every sync, so a changed account takes effect.
                w transport = com.google.a.a.a.a.a.a_2.a();
                com.google.a.a.d.a.a_2 jsonFactory = com.google.a.a.d.a.a_2.a();
                googleDriveCloud.driveService = new com.google.a.b.a.a_2.a_3(
                        transport, jsonFactory, credential).i("Phone Copier").a();
                googleDriveCloud.accountRemoved = false;
                new AuthCheckTask(googleDriveCloud.driveService, processType).execute(new Void[0]);
            }
        }

        private class AuthCheckTask extends AsyncTask {
            private Exception error = null;
            int resultType;
            com.google.a.b.a.a_2 driveService;
            boolean succeeded;

            public AuthCheckTask(com.google.a.b.a.a_2 driveService, int resultType) {
                this.resultType = resultType;
                this.driveService = driveService;
                succeeded = false;
            }
            
            /**
             * Creating the folders and making one small list call checks the credential. Auth
             * failures throw here and are handled in onCancelled.
             */
            private void authenticate() throws IOException {
                GoogleDriveCloud.getInstance(null).ensureFolders();

                String query = "'root' in parents and " +
                        "mimeType='application/vnd.google-apps.folder' and " +
                        "trashed=false";
                com.google.a.b.a.a.b_2 files = driveService.j().a().a(Integer.valueOf(1))
                        .a("files(id, name)").c(query).i();
                files.a();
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
                    // The first error type is resolved through a Play services dialog, and the
                    // second through its intent, whose result arrives as request 1001.
                    if (error instanceof com.google.a.a.b.a.a.b.a.c) {
                        com.google.android.gms.common.f.a(
                                ((com.google.a.a.b.a.a.b.a.c) error)
                                        .c(),
                                i(),
                                GoogleDriveFragment.this,
                                1002, null);
                    } else if (error instanceof com.google.a.a.b.a.a.b.a.d) {
                        startActivityForResult(
                                ((com.google.a.a.b.a.a.b.a.d) error).e(),
                                1001);
                    } else {
                        Toast.makeText(h(),
                                "The following error occurred:\n"
                                        + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(h(), "Request cancelled.",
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
     * Built once with the app context and the Drive scopes. The account is restored from
     * preferences when one was saved.
     */
    public com.google.a.a.b.a.a.b.a.a_2 getCredential(Context context) {
        if (credential == null) {
            credential = com.google.a.a.b.a.a.b.a.a_2.a(
                    context.getApplicationContext(),
                    Arrays.asList(SCOPES));
            credential.a(new com.google.a.a.f.l());
            SharedPreferences settings = getPreferences(context);
            String accountName = settings.getString("GOOGLE_ACCOUNT_NAME", null);
            if (accountName != null) {
                credential.a(accountName);
            }
        }
        return credential;
    }
}
