/*
 * Writes a backup of the chosen accounts into a zip file as a background task and reports the
 * outcome. runInBackground calls runExport, which creates an empty result, lets writeBackup fill
 * it through the exporter, and wraps it in a MigResult for the context.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.os.Build;

import com.privino.migrator.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

class BackupTask extends ProgressDialogTask<String> {
	protected File file;
	protected MigAccounts accounts;
	protected boolean includeData;
	protected ByteArrayOutputStream buffer;
	String manufacturer;

	public BackupTask(Context context, File file, MigAccounts accounts, boolean includeData, int messageId) {
		super(context, messageId);
		this.file = file;
		this.includeData = includeData;
		this.accounts = accounts;

		// read Build.MANUFACTURER reflectively; fall back to a resource string
		try {
			// Any failure of the reflective lookup, not only a missing field, selects the fallback
			// string.
			this.manufacturer = (String)Build.class.getField("MANUFACTURER").get(null);
		} catch ( Exception e ) {
			this.manufacturer = context.getString( R.string.unknown_manufacturer );
		}
	}

	protected MigResult runExport(String... params) {
		com.privino.cloud.Result result = new com.privino.cloud.Result();
		writeBackup(result);
		return new MigResult( this.context, result );
	}

	protected boolean writeBackup(com.privino.cloud.Result result) {
		boolean wrote = false;
		try {
			MobilEditExporter.ZipExportOutput zipExportOutput = new MobilEditExporter.ZipExportOutput(file);
			MobilEditExporter exporter = new MobilEditExporter( zipExportOutput );
			wrote = exporter.export( context, result, accounts, includeData, false );
			// finish runs before the buffer is taken, so buffer is assigned only after finish
			// returns without error.
			zipExportOutput.finish();
			this.buffer = zipExportOutput.xmlBuffer;
		} catch (IOException e) {
			// Errors are recorded on result instead of propagating; wrote stays false when
			// construction or export throws.
			result.setException(e);
		}
		return wrote;
	}
	
	@Override protected MigResult runInBackground(String... arg0) {
		return runExport(arg0);
	}
}
