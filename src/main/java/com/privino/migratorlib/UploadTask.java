package com.privino.migratorlib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.privino.migrator.R;

import java.io.File;

public class UploadTask extends BackupTask2
{
    private ServerCommunicator mComm;

    public UploadTask(final Context iCtx, final File iFile, final MigAccounts iAccountsXml, final boolean iHasSMS)
    {
        super(iCtx, iFile, iAccountsXml, iHasSMS, R.string.uploading_data);
    }

    @Override
    protected final MigResult doInBackground(final String... iParams)
    {
        final MigResult res = new MigResult(mContext);
        
        mComm = new ServerCommunicator(this);
        try
        {
            final String login = iParams[0];
            final String password = iParams[1];
            
            // each step returns true when the task has to stop
            if (!verifyAccount(res, login, password))
            {
                if (!exportData(res))
                {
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
            
            final ServerXMLResponse resp = mComm.checkLogin(iEmail, iPassword);
            
            switch (resp.mStatus)
            {
            case 3:
                if (resp.mFiles.size() >= resp.mMaxSlots)
                {
                    oResult.setIntermediate(4);
                    oResult.mServerFiles = resp.mFiles;
                    return true;
                }
                return false;
            case 2:
                oResult.setFailed(R.string.srverr_not_activated);
                return true;
            case 5:
                oResult.setIntermediate(4);
                oResult.mServerFiles = resp.mFiles;
                return true;
            case 1:
            case 4:
                oResult.setFailed(R.string.srverr_bad_login, 2);
                return true;
            default:
                oResult.setFailed(R.string.srverr_unknown);
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.w("UploadTask", ex);
            oResult.setFailed(ex.getMessage());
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

            if (isAborting())
            {
                oResult.setAborted();
                return true;
            }

            final ServerXMLResponse resp = mComm.uploadFile(iEmail, iPassword, iLabel, mFile, mAccountsXml != null, mHasSMS,
                    mAccountsXml != null ? mAccountsXml.toString("UTF-8") : null);
            switch (resp.mStatus)
            {
            case 3:
                return false;
            default:
                oResult.setFailed(R.string.srverr_unknown);
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.w("UploadTask", ex);
            oResult.setFailed(ex.getMessage());
            return true;
        }
    }
    
    @Override
    public final void setAbort()
    {
        super.setAbort();
        
        final ServerCommunicator comm = mComm;
        if (comm != null)
            comm.setAbort();
    }
}
