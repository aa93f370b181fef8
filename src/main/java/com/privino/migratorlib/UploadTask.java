/*
 * Runs an upload as a background task. doInBackground checks the account and free server slots,
 * exports the data, then sends the file labelled with the device model, and stops at the first
 * step that returns true. The outcome of every step goes into one MigResult. A CloudSession is
 * opened for each run, aborted by setAbort while open, and closed in a finally block.
 * onPostExecute then shows the finished screen or reports the reason and closes the activity.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.privino.migrator.R;

import java.io.File;

public class UploadTask extends BackupTask2
{
    private CloudSession mComm;
    /**
     * Screen that onPostExecute drives on every outcome; only the second constructor assigns it.
     */
    private UploadActivity mActivity;

    public UploadTask(final Context iCtx, final File iFile, final MigAccounts iAccountsXml, final boolean iHasSMS)
    {
        super(iCtx, iFile, iAccountsXml, iHasSMS, R.string.uploading_data);
    }

    public UploadTask(final Context iCtx, final UploadActivity iActivity, final File iFile, final MigAccounts iAccountsXml, final boolean iHasSMS)
    {
        this(iCtx, iFile, iAccountsXml, iHasSMS);
        mActivity = iActivity;
    }

    /** Uploaded: the finished screen; else the reason, and the screen closes. */
    @Override
    protected final void onPostExecute(final MigResult iResult)
    {
        super.onPostExecute(iResult);
        // Cleared before branching, so success, failure and cancellation all leave the static
        // field empty.
        UploadActivity.pendingAccounts = null;
        if (iResult.isSuccess())
        {
            mActivity.showFinishedScreen();
            return;
        }
        // Code 4 comes from verifyAccount when the server's slots are full, so it gets its own
        // message; skipped results close the screen with no toast.
        if (iResult.isFailed() && iResult.code == 4)
            Toast.makeText(mActivity, R.string.srverr_too_many_files, Toast.LENGTH_LONG).show();
        else if (!iResult.isSkipped())
            Toast.makeText(mActivity, iResult.message, Toast.LENGTH_LONG).show();
        mActivity.finish();
    }

    @Override
    protected final MigResult doInBackground(final String... iParams)
    {
        final MigResult res = new MigResult(mContext);
        
        // Kept in a field so setAbort can abort a request in progress; the finally block closes it
        // and clears the field on every exit path, including exceptions.
        mComm = new CloudSession(this);
        try
        {
            final String login = iParams[0];
            final String password = iParams[1];
            
            // each step returns true when the task has to stop
            if (!verifyAccount(res, login, password))
            {
                if (!exportData(res))
                {
                    // The local file is deleted only after the server accepted it; any failed or
                    // aborted upload keeps it.
                    if (!uploadFile(res, login, password, Build.MODEL))
                        mFile.delete();
                }
            }
        }
        finally
        {
            mComm.close();
            mComm = null;
        }
        // a cancelled upload closes the screen quietly
        if (isAborting() && res.isSuccess())
            res.markSkipped();
        return res;
    }

    /** Verify user account and free server slots */
    private final boolean verifyAccount(final MigResult oResult, final String iEmail, final String iPassword)
    {
        if (isAborting())
            return true;
        
        try
        {
            setProgressMessage(R.string.verifying_account);
            
            final AccountXmlHandler resp = mComm.listFiles(iEmail, iPassword);
            
            switch (resp.status)
            {
            case 3:
                // Status 3 still fails when the listed files use every slot, e.g. 5 files with 5
                // slots; the file list is kept in the result alongside failure code 4.
                if (resp.files.size() >= resp.slots)
                {
                    oResult.setFailed(4);
                    oResult.files = resp.files;
                    return true;
                }
                return false;
            case 2:
                oResult.setErrorRes(R.string.srverr_not_activated);
                return true;
            // Status 5 gives the same failure as a full account, without comparing against slots.
            case 5:
                oResult.setFailed(4);
                oResult.files = resp.files;
                return true;
            case 1:
            case 4:
                oResult.setErrorRes(R.string.srverr_bad_login);
                return true;
            default:
                oResult.setErrorRes(R.string.srverr_unknown);
                return true;
            }
        }
        catch (Exception ex)
        {
            // Network or parsing exceptions become the result's error message, which onPostExecute
            // shows as a toast.
            Log.w("UploadTask", ex);
            oResult.setError(ex.getMessage());
            return true;
        }
    }

    /** Upload file to the server */
    private final boolean uploadFile(final MigResult oResult, final String iEmail, final String iPassword, final String iLabel)
    {
        if (isAborting())
            return true;
        
        try
        {
            setProgressMessage(R.string.uploading_data);
            setProgressMax(-1);

            // Checked again just before the transfer; marking the result skipped makes
            // onPostExecute close without an error toast.
            if (isAborting())
            {
                oResult.markSkipped();
                return true;
            }

            // The accounts flag is true and the XML is sent as a UTF-8 string only when
            // mAccountsXml is non-null.
            final AccountXmlHandler resp = mComm.uploadFile(iEmail, iPassword, iLabel, mFile, mAccountsXml != null, mHasSMS,
                    mAccountsXml != null ? mAccountsXml.toString("UTF-8") : null);
            // Only status 3 counts as an accepted upload; any other status reports an unknown
            // server error.
            switch (resp.status)
            {
            case 3:
                return false;
            default:
                oResult.setErrorRes(R.string.srverr_unknown);
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.w("UploadTask", ex);
            oResult.setError(ex.getMessage());
            return true;
        }
    }
    
    @Override
    public final void setAbort()
    {
        super.setAbort();
        
        // Read once into a local, so doInBackground's finally block setting mComm to null cannot
        // land between the null check and abort().
        final CloudSession comm = mComm;
        if (comm != null)
            comm.abort();
    }
}
