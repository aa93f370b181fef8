/*
 * Treats backups on external storage under a fixed app folder as a source that is always
 * authorized, with each entry of that folder being one backup read in place. LocalImportTask lists
 * the entries, posts the list to the main thread, parses each export.xml to fill message count,
 * flags and accounts, then drops backups that have neither contacts nor messages. Writing is not
 * offered, since createWriter returns null.
 */
package com.privino.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privino.migratorlib.MigUtils;
import com.privino.migratorlib.MigXmlHandler;
import com.privino.migratorlib.MobilEditExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

public class LocalCloud extends CloudProvider {
    private static LocalCloud instance;

    /**
     * Lazily creates the single instance; the context is not used.
     */
    public static LocalCloud getInstance(Context context) {
        if (instance == null) {
            instance = new LocalCloud(context);
        }
        return instance;
    }

    private LocalCloud(Context context) {
        super("", 0);
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    public static String getBackupRoot() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        root += "/com.privino.migrator";
        return root;

    }

    /**
     * Every entry of the root, file or folder, becomes a BackupInfo named after it; a missing root
     * gives an empty list.
     */
    public static Vector<BackupInfo> listLocalBackups() {
        Vector<BackupInfo> backups = new Vector<BackupInfo>();
        String root = getBackupRoot();
        File rootFile = new File(root);
        if (rootFile.isDirectory()) {
            File[] dirs = rootFile.listFiles();
            if (dirs != null)
                for (File dir: dirs) {
                    backups.add(new BackupInfo(dir.getName()));
                }
        }
        return backups;
    }

    @Override
    public File readFile(String path) {
        // Paths are already local, so the File is returned without checking that it exists; a
        // missing file shows up later as the FileNotFoundException caught by LocalImportTask.
        return new File(path);
    }

    /** Removes the backup's folder with all it holds. */
    @Override
    public Result deleteBackup(BackupInfo b) {
        Result res = new Result();
        if (!delete(new File(getBackupRoot(), b.name)))
            res.setMessage("Unable to delete " + b.getDisplayName());
        return res;
    }

    /**
     * Deletes children depth-first before the folder itself; only the top-level result is
     * returned, so a child that failed shows up as the folder's own delete failing.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return file.delete();
    }

    static class LocalImportTask extends AsyncTask<Void, Void, Void> {
        CloudProvider cloud;
        Vector<BackupInfo> backups;
        CloudProvider.CloudActionListener callback;

        LocalImportTask(CloudProvider cloud, CloudActionListener callback) {
            this.cloud = cloud;
            this.callback = callback;
            backups = new Vector<BackupInfo>();
        }

        protected Void loadLocalBackups(Void... args) {
            backups = listLocalBackups();

            notifyProgress(true);

            String root = getBackupRoot();
            for (BackupInfo backup: backups) {
                String path = root + "/" + backup.name + "/export.xml";
                File tmp = cloud.readFile(path);
                if (tmp == null) {
                    continue;
                }
                try {
                    MigXmlHandler handler = new MigXmlHandler();
                    // Only a successful parse fills the backup and posts a refresh.
                    if (MigUtils.parseXml(new FileInputStream(tmp), handler)) {
                        backup.messageCount = handler.folderSizeTotal;
                        backup.hasSms = handler.unnamedElementSeen;
                        backup.accounts = handler.accounts;
                        backup.hasPhoneBook = !handler.accounts.isEmpty();
                        notifyProgress(false);
                    }
                } catch (FileNotFoundException e1) {
                    Log.i("Import", "export.xml not found", e1);
                }
            }

            // The index only advances when nothing is removed, since remove(i) shifts the next
            // entry into slot i.
            for (int i = 0; i < backups.size();) {
                if (!backups.elementAt(i).hasPhoneBook && !backups.elementAt(i).hasSms) {
                    backups.remove(i);
                } else {
                    ++i;
                }
            }

            notifyProgress(false);

            return null;
        }

        /**
         * Calls only the base onPostExecute; no completion callback is sent.
         */
        protected void onLoadDone(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Posts to the main looper so the callback runs on the UI thread; true passes the same
         * vector the loop keeps filling, false passes null.
         */
        void notifyProgress(final boolean hasResults) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    callback.onBackupsLoaded(hasResults? backups: null);
                }
            };

            mainHandler.post(myRunnable);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLocalBackups(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadDone(result);
        }
    }

    @Override
    public AsyncTask<Void, Void, Void> createTask(CloudProvider.CloudActionListener callback) {
        return new LocalImportTask(this, callback);
    }

    @Override
    public MobilEditExporter.ExportOutput createWriter(String file) {
       return null;
    }
}
