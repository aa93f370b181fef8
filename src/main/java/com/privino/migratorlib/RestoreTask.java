package com.privino.migratorlib;

import com.privino.cloud.Result;
import com.privino.migrator.R;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores a backup zip into the phone: its export.xml through XmlImportHandler, as the cloud
 * restore's SaveTask does, then hands the result (with the server file's id) to DownloadActivity.
 */
class RestoreTask extends BaseMigrationTask<String> implements MobilEditExporter.ExportListener {
	private DownloadActivity activity;
	private File backupFile;
	private RestoreState state;
	private String rootPath;

	RestoreTask(DownloadActivity activity, File backupFile, RestoreState state, String rootPath) {
		super(activity);
		this.activity = activity;
		this.backupFile = backupFile;
		this.state = state;
		this.rootPath = rootPath;
	}

	@Override
	protected MigResult runTask(String... params) {
		Result result = new Result();
		try {
			ZipFile zip = new ZipFile(backupFile);
			try {
				ZipEntry entry = zip.getEntry("export.xml");
				if (entry == null) {
					result.setErrorCode(R.string.zipfile_invalid);
				} else {
					InputStream is = zip.getInputStream(entry);
					new XmlImportHandler(context, result, this, state, rootPath, zip).parse(is);
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			result.setException(e);
		}
		MigResult res = new MigResult(context, result);
		// the server is told which of its files was restored
		if (!activity.fromBackupFile && activity.serverFile != null)
			res.detail = activity.serverFile.id;
		return res;
	}

	@Override
	public void onPhonebookProgress(int pos, int max) {
	}

	@Override
	public void onSmsProgress(int pos, int max) {
		state.importedMessageCount = pos;
	}

	@Override
	protected void onPostExecute(MigResult result) {
		super.onPostExecute(result);
		activity.onRestoreResult(result);
	}
}
