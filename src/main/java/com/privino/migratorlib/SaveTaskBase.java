/*
 * Restores a backup archive in the background. It holds a partial wake lock, opens the file as a
 * zip, and streams its export.xml entry through ImportHandler, which writes into the MigResult and
 * reports progress back through this task. Failures are recorded on the result instead of being
 * thrown, and cancelling the dialog aborts both the task and the active handler.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.privino.migrator.R;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class SaveTaskBase extends MigTaskDialog<String>
{
	private Context		mContext;
	public File			mFile;
	private ImportHandler mHandler;
	private SaveParams	mSaveParams;
	
	public SaveTaskBase(Context context, File iFile, SaveParams saveParams)
	{
		super(context, R.string.subcaption_download);
		mContext = context;
		mFile = iFile;
		mSaveParams = saveParams;
	}

	@Override
	protected MigResult doInBackground(String ...params)
	{
		MigResult oResult = new MigResult(mContext);
		// saveData returns true when it recorded a failure, and in either case the result goes on
		// to onPostExecute.
		if (saveData(oResult)) {
		}
		return oResult;
	}
	
	protected final boolean saveData(MigResult oResult)
	{
		PowerManager.WakeLock wl = null;
		// The wake lock is best effort: if it cannot be created, wl stays null and the restore
		// continues.
		try {
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Restoring backup");
			wl.acquire();
		} catch (Exception e) {}

		try {
			// -1 switches the dialog to an indeterminate spinner until a real maximum is set.
			setProgressMax(-1);

			ZipFile zipFile = new ZipFile(mFile);
			ZipEntry zipEntry = zipFile.getEntry("export.xml");
			// An archive without export.xml is treated as invalid, and the lock is released here
			// because this path returns early.
			if (zipEntry == null) {
				zipFile.close();
				if (wl != null)
					wl.release();
				oResult.setFailed(R.string.zipfile_invalid);
				return true;
			}
			InputStream is = zipFile.getInputStream(zipEntry);

			mHandler = new ImportHandler(mContext, oResult, this, zipFile, mSaveParams);
			Throwable th = null;
			try {
				XMLUtil.Parse(mHandler, is);
			} catch (Throwable e) {
				// The failure is caught so the handler is always closed before it is rethrown.
				th = e;
			}
			mHandler.close();
			mHandler = null;
			// rethrow the parse failure unchanged once the handler is closed
			if (th instanceof Error)
				throw (Error) th;
			if (th != null)
				throw (Exception) th;

			if (wl != null)
				wl.release();
		} catch (Exception e) {
			if (wl != null)
				wl.release();
			Log.w("SaveTask", e);
			// The exception message becomes the failure text, and the stack trace goes only to the
			// log.
			oResult.setFailed(e.getMessage());
			return true;
		}
		return false;
	}

	@Override
	public final void setAbort()
	{
		super.setAbort();
		// mHandler is read once into a local because the background thread sets it to null after
		// parsing.
		ImportHandler handler = mHandler;
		if (handler != null)
			handler.setAbort();
	}
}
