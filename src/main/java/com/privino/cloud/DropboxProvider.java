/*
 * Dropbox back end. It keeps one shared DbxClientV2, built from an access token saved in private
 * shared preferences, and stores each backup under "/Backups/<label>/". Sign-in runs through
 * DropboxLoginFragment: it either restores a saved token and checks it with CheckAccountTask, or
 * starts the OAuth2 flow and picks up the token in onResume through finishAuth. ListBackupsTask
 * lists the backup folders, reads each content.xml into a BackupInfo, fills in sizes and posts the
 * results to the listener on the main thread. DropboxExportWriter uploads large files directly and
 * packs the rest, with export.xml, into export.zip next to content.xml.
 */
package com.privino.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.privino.migrator.BaseDownloadActivity;
import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;
import com.privino.migratorlib.MigUtils;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class DropboxProvider extends CloudProvider {

	/**
	 * Both fields are static, so every caller shares one session. A null client means the provider
	 * is not authorized.
	 */
	private static DropboxProvider instance;
	private static DbxClientV2 client;
	
	private DropboxProvider(Context ctx)
	{
		super("Dropbox", R.drawable.dropbox);
		// Building the singleton rebuilds the client from a stored token, if there is one.
		DropboxProvider.restoreSession(ctx);
	}
	
	private static void saveAccessSecret(Context ctx, String key) {
		// A null token is ignored. apply() writes the preference in the background.
		if(key != null) {
			SharedPreferences preferences = getPreferences(ctx);
			preferences.edit().putString("DROPBOX2_ACCESS_SECRET", key).apply();
		}
	}

	static boolean finishAuth(Context ctx) {
		boolean linked = false;
		// Auth.getOAuth2Token yields a token only after the Dropbox sign-in screen has completed,
		// and null otherwise. A token found here is saved and used to build the client.
		String token = Auth.getOAuth2Token();
		if (token != null) {
			saveAccessSecret(ctx, token);
			initClient(ctx, token);
			linked = true;
		}
		return linked;
	}
	
	public static DropboxProvider getInstance(Context ctx) {
		// The first Context passed in is the one used to restore the session.
		if(instance == null ) instance = new DropboxProvider(ctx); 
		return instance; 
	}
	

	public static DbxClientV2 getClient() {
		if (client == null) {
			// Any call made before a token is restored or obtained fails here.
			throw new IllegalStateException("Client not initialized.");
		}
		return client;
	}

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
	}

	public static void initClient(Context ctx, String token) {
		// Once a client exists, later calls do nothing. A new token therefore takes effect only
		// after onLogout has cleared client.
		if (client == null) {
		// The setting dropbox_server (a URL) points the SDK at another server: its https URLs go to
		// that host, with the scheme and port of the URL.
		String server = getPreferences(ctx).getString("dropbox_server", null);
		OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();
		DbxHost host = DbxHost.DEFAULT;
		if (server != null) {
			HttpUrl url = HttpUrl.get(server);
			// DbxHost takes the api, content, web and notify hosts, and all four are set to the
			// configured host.
			host = new DbxHost(url.host(), url.host(), url.host(), url.host());
			// The interceptor rewrites every request URL to the configured scheme and port. For
			// example, a server URL with scheme http and port 8080 sends each request as plain
			// http to port 8080 of that host.
			http = http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.url(chain.request().url().newBuilder().scheme(url.scheme()).port(url.port()).build()).build())).build();
		}
		DbxRequestConfig config = DbxRequestConfig.newBuilder("phonecopier-v2")
				.withHttpRequestor(new OkHttp3Requestor(http))
				.build();
		client = new DbxClientV2(config, token, host);
		}
	}

	static class ListBackupsTask extends AsyncTask<Void, Void, Void> {
		Vector<BackupInfo> backups;
		CloudActionListener listener;
		DbxClientV2 client;
		CloudProvider provider;
		
		ListBackupsTask(CloudProvider provider, CloudActionListener listener, DbxClientV2 client) {
			this.provider = provider;
			this.listener = listener;
			this.client = client;
		}
		/**
		 * Works in phases: list every folder under /Backups, post the bare list, then fill in each
		 * entry from its content.xml and sizes, and finally drop the entries without contacts or
		 * messages.
		 */
		protected Void loadBackups(Void... params) {
			try {
				backups = new Vector<BackupInfo>();
				ListFolderResult entries = null;
				try {
				// A failed listing of /Backups/ is taken to mean the folder is missing; it is
				// created and listed again, so its empty list is reported as loaded.
				entries = client.files().listFolder("/Backups/");
				}
				catch(ListFolderErrorException e) {
					// The folder is created without the trailing slash used for listing. A second
					// failure here is a DbxException and ends the load as failed.
					client.files().createFolder("/Backups");
					entries = client.files().listFolder("/Backups/");
				}
				do {
					for (Metadata entry : entries.getEntries()) {
						BackupInfo item = new BackupInfo(entry.getName());
						backups.add(item);
					}
					// Listing is paged, and listFolderContinue with the cursor fetches the next
					// page until getHasMore is false.
					if (!entries.getHasMore())
						break;
					entries = client.files().listFolderContinue(entries.getCursor());
				} while (true);
				// Only this call passes the vector. The later calls with false pass null, so the
				// listener gets the list once, before its details are filled in, while this thread
				// keeps updating and filtering that same vector.
				notifyListener(true);
				for (BackupInfo item : backups) {
					// Cancellation is checked once per backup, between downloads.
					if (this.isCancelled())
						return null;
					String fpath = "/Backups/" + item.name + "/content.xml";
					// readFile returns null when content.xml cannot be downloaded. The entry then
					// keeps only the fields taken from its folder name.
					File local = provider.readFile(fpath);
					if (local != null) {
						BackupInfo.BackupInfoParser parser = new BackupInfo.BackupInfoParser(
								item);
						try {
							parser.parse(new FileInputStream(local));
							// The size of export.zip is used only when the metadata gave no size.
							// uploadedBytes totals the files directly inside export_Files.
							if (item.size == 0)
								item.size = provider.getFileSize("/Backups/" + item.name
									+ "/export.zip");
							item.uploadedBytes = provider.getFolderSize("/Backups/" + item.name
									+ "/export_Files");
							notifyListener(false);
						} catch(IOException x) {
							Log.e("DOWN",x.getMessage(), x);
						}
					}
				}
				// Keep only backups that contain contacts or messages
				for(int idx = 0; idx < backups.size(); idx++)
				{
					// hasPhoneBook starts false, so entries whose content.xml was never parsed are
					// removed as well. idx-- re-checks the element that shifted into the removed
					// slot: flags [none, none, sms] remove index 0 twice and keep the sms entry.
					if (!backups.elementAt(idx).hasPhoneBook && !backups.elementAt(idx).hasSms)
					{
						backups.remove(idx);
						idx--;
					}
				}
				notifyListener(false);

			} catch (DbxException e) {
				e.printStackTrace();
				// Only a DbxException reports failure. The listener is called on the main thread
				// with false.
				new Handler(Looper.getMainLooper()).post(() -> listener.onLoadFinished(false));
			}
			return null;
		}

		void notifyListener(final boolean ok) {
			// Posting to the main looper makes onBackupsLoaded run on the UI thread, whichever
			// thread calls this.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onBackupsLoaded(ok ? backups : null);
				}
			});
		}

		protected void onLoadComplete(Void res) {
			super.onPostExecute(res);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadBackups(params); 
					
		}
		
		@Override
		 protected void onPostExecute(Void result) {
			onLoadComplete(result);
		}
	}

	static class CheckAccountTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * The weak reference keeps the task from holding on to a fragment that has gone away. Its
		 * callbacks run on the background thread.
		 */
		WeakReference<DropboxLoginFragment> fragment;
		DbxClientV2 client;
		
		CheckAccountTask(DbxClientV2 client, DropboxLoginFragment fragment)
		{
			this.client = client;
			this.fragment = new WeakReference<DropboxLoginFragment>(fragment);
		}
		
		protected Void checkAccount(Void... x) {
			try {
				// Fetching metadata for /Backups serves as a token check. Any DbxException,
				// including a missing folder, leads to a new sign-in.
				Log.i("DB", "Get metadata:" + client.files().getMetadata("/Backups"));
				DropboxLoginFragment frg = this.fragment.get();
				if(frg != null)
					frg.onCheckDone(true);
			} catch (DbxException e) {
				Log.i("DB", "Get metadata:", e);
				DropboxLoginFragment frg = this.fragment.get();
				if(frg != null)
					frg.startLink();
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... x) {
			return checkAccount(x);
		}
	}
	
	@Override
	public AsyncTask<Void, Void, Void> createTask(CloudActionListener listener) {
		return new ListBackupsTask(this, listener, getClient());
	}

	@Override
	public Fragment createFragment(Context context, int processType)
	{
		return DropboxLoginFragment.newInstance(context, processType);
	}

	@Override
	public Result deleteBackup(BackupInfo info)
	{
		Result res = new Result();
		try{
			// Deleting the folder removes the whole backup. The Result stays ok unless Dropbox
			// throws, in which case it carries a message.
			getClient().files().delete("/Backups/"+info.name);
		}
		catch(DbxException x) {
			res.setMessage("Unable to delete backup");
		}
		return res;
	}

	@Override
	public File readFile(String path) {
		File result;
		Log.i("Dropbox2Cloud", "readFileSync: " + path);
		try {
			// The download goes to a temporary file that is deleted when the JVM exits. The caller
			// receives the file, and any exception gives null instead.
			result = File.createTempFile("Mig", ".tmp");
			result.deleteOnExit();
			try (FileOutputStream os = new FileOutputStream(result);
					InputStream source = getClient().files().download(path).getInputStream()) {
				MigUtils.copyStream(source, os);
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	static String normalizePath(String fdst) {
		StringBuilder sb = new StringBuilder();
		sb.append(fdst);
		// Turns Windows separators into Dropbox ones, so "a\b.jpg" becomes "a/b.jpg".
		for (int i = 0; i < sb.length(); i++)
			if (sb.charAt(i) == '\\')
				sb.setCharAt(i, '/');
		return sb.toString();
	}

	private static boolean restoreSession(Context ctx) {
		SharedPreferences preferences = getPreferences(ctx);		
		String key = preferences.getString("DROPBOX2_ACCESS_SECRET", null);
		// Returns true whenever a token is stored, even if a client already existed and was kept.
		if(key != null) {
			initClient(ctx, key);
			return true;
		}
		else
			return false;
	}

	private static void clearAccessSecret(Context ctx) {
		SharedPreferences preferences = getPreferences(ctx);
		preferences.edit().remove("DROPBOX2_ACCESS_SECRET").apply();
	}

	@Override
	public void onLogout(Context ctx)
	{
		if(client != null) {
			try {
				// Revoking the token is best effort; a failure is ignored. Clearing client and the
				// stored secret is what makes isAuthorized false.
				client.auth().tokenRevoke();
			}catch(Exception x) {
			}
			client = null;
		}		
		clearAccessSecret(ctx);				
	}
	
	public void writeFile(String fdst, InputStream isrc, int len) {
		try {
			fdst = normalizePath(fdst);
			// The upload is sent with the given length. Failures are only logged and are not
			// reported to the caller.
			getClient()
					.files()
					.upload(fdst)
					.uploadAndFinish(isrc, len);
		} catch (DbxException e) {
			Log.e("DB", "writeFile", e);
		} catch (IOException e) {
			Log.e("DB", "writeFile", e);
		}
	}

	@Override
	public long getFileSize(String path) {
		try {
			Metadata m = getClient().files().getMetadata(path);
			// Folders, missing paths and any error all give 0.
			if(m instanceof FileMetadata) {
				FileMetadata fm = (FileMetadata)m;
				return fm.getSize();
			}
		} catch(Exception x) {
		}
		return 0;
	}

	@Override
	public boolean isAuthorized() {
		return client != null;
	}

	public static class DropboxLoginFragment extends BaseDownloadActivity.ProgressFragment
	{
	    int processType;
		boolean linkPending = false;
		
		static DropboxLoginFragment newInstance(Context context, int processType)
		{
	        DropboxLoginFragment f = new DropboxLoginFragment();
	        Bundle args = new Bundle();
	        args.putInt("processtype", processType);
	        f.setArguments(args);
			return f;
		}

		void startLink() {
			// Opens the Dropbox OAuth2 sign-in. The token is collected later, in onResume, through
			// finishAuth.
			Auth.startOAuth2Authentication(this.getContext(), "YOUR_DROPBOX_APP_KEY");			
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			messageResId = R.string.pr_checkingdropbox;
		    processType = getArguments().getInt("processtype");
			// linkPending marks the first resume after onCreate. It is set before either branch,
			// so the pending check or sign-in is not reported early.
			linkPending = true;
			if (!restoreSession(getContext())) {
				startLink();
			}
			else {
				new CheckAccountTask(getClient(),this).execute();
			}
		}

		void onCheckDone(boolean ok)
		{
			// Passes the outcome to the controller for the process type given in the arguments.
			BaseDownloadActivity.applyToController(processType, ok);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// While the first sign-in or account check is pending, only success is reported here;
			// otherwise, as on a later return from the sign-in screen, the result is reported anyway.
			boolean ok = finishAuth(getContext());
			// On the first resume, a check or sign-in may still be running, so only a token that
			// has already arrived is reported. Every later resume, such as a return from the
			// sign-in screen, reports ok or failure.
			if(!linkPending || ok)
				onCheckDone(ok);
			linkPending = false;
		}
	}

	@Override
	public long getFolderSize(String path) {

		long result = 0;
		try {
			ListFolderResult entries = getClient().files().listFolder(path);
			do {
				for (Metadata entry : entries.getEntries()) {
					// Only file entries add to the total; subfolders add nothing. A DbxException
					// on any page makes the whole result 0.
					if (entry instanceof FileMetadata) {
						FileMetadata item = (FileMetadata) entry;
						result += item.getSize();
					}
				}
				if (!entries.getHasMore())
					break;
				entries = getClient().files().listFolderContinue(entries.getCursor());
			} while (true);
		} catch (DbxException e) {
			result = 0;
		}
		return result;
	}

	@Override
	public MobilEditExporter.ExportOutput createWriter(String label) {
		return new DropboxExportWriter(this, label);
	}
	
	private static class DropboxExportWriter extends BufferedExportWriter {
		DropboxProvider dropbox;
		String backupPath;
		
		public DropboxExportWriter(DropboxProvider dropbox, String label) {
			this.dropbox = dropbox;
			this.backupPath = "/Backups/"+label+"/";
		}
		
		// Large files are uploaded directly, small ones go into the zip archive
		@Override
		public void writeFile(String path, InputStream stream, int size) throws IOException {
			// The limit is 100*1024 = 102400 bytes, so a file of exactly 102400 bytes goes into
			// the zip. Larger files land at "/Backups/<label>/<path>".
			if(size > 100*1024)
				dropbox.writeFile(backupPath + path, stream, size);
			else
				super.writeFile(path, stream, size);
		}

		@Override
		public void finish() throws IOException {
			// The order matters. export.xml is added from tempFile, the archive is closed and
			// uploaded as export.zip, and the local zip is deleted even if the upload fails.
			// content.xml, which the listing reads, is written only after export.zip has uploaded.
			super.finish();
			buffer.flush();
			exporter.addFile("export.xml", tempFile);
			tempFile.delete();
			File data = exporter.closeArchive();
			try (InputStream in = new FileInputStream(data)) {
				DropboxProvider.getClient().files().upload(normalizePath(backupPath + "export.zip")).uploadAndFinish(in, data.length());
			} catch (DbxException e) {
				throw new IOException(e);
			} finally {
				data.delete();
			}
			byte[] contentData = buffer.toByteArray();
			dropbox.writeFile(backupPath + "content.xml", new ByteArrayInputStream(contentData), contentData.length);
		}
		
	}

}
