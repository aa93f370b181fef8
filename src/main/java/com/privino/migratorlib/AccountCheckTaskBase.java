/*
 * Checks an account's login against the server in the background and records the outcome in a
 * MigResult. doInBackground passes the email and password to checkStatus, which maps the server
 * status to a failure message or, on acceptance, stores the returned file list. mComm holds the
 * open ServerCommunicator only while checkStatus runs, so setAbort can reach it from another
 * thread. Progress callbacks are left empty.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.migrator.R;

class AccountCheckTaskBase extends MigTaskDialog<String> {
  private ServerCommunicator mComm;
  
  protected AccountCheckTaskBase(Context iContext)
  {
    super(iContext, R.string.verifying_account);
  }

  @Override
  protected MigResult doInBackground(final String... aParams) 
  {
    // The boolean from checkStatus is dropped, so callers learn the outcome only from oResult.
    final MigResult oResult = new MigResult(mContext);

    @SuppressWarnings("unused")
    boolean canMigrate = checkStatus(oResult, aParams[0], aParams[1]);    
    
    return oResult;
  }

  /**
   * Returns true when it stops early: a rejected login, an unknown status, or an abort. It returns
   * false when the check ran to the end without an abort, which includes a caught exception whose
   * message is already stored in oResult.
   */
  protected final boolean checkStatus(final MigResult oResult, final String iEmail, final String iPassword) {
    boolean result = true;

    try {      
      mComm = new ServerCommunicator(this);
      ServerXMLResponse resp = mComm.checkLogin(iEmail, iPassword);
      
      // Every case except 3 records a failure and returns; the finally block still closes the
      // communicator before the return takes effect.
      switch (resp.mStatus)
      {
      // status 3: login accepted
      case 3:
        oResult.mServerFiles = resp.mFiles;
        if (isAborting())
        {
          oResult.setAborted();
          return result;
        }
        break;
      case 1:
      case 4:
        oResult.setFailed(R.string.srverr_bad_login);
        return result;
      case 2:
        oResult.setFailed(R.string.srverr_not_activated);
        return result;
      default:
        oResult.setFailed(R.string.srverr_unknown);
        return result;
      }

    }
    catch (Exception e)
    {
      Log.w("CheckTask", e);
      oResult.setFailed(e.getMessage());
    }
    finally
    {
      // Clearing the field after closing tells setAbort there is no longer a communicator to
      // interrupt.
      mComm.close();
      mComm = null;
    }
    
    if(isAborting())
    {
      oResult.setAborted();
    }
    else
    {
      result = false;
    }

    return result;
  }

  @Override
  protected void onPostExecute(MigResult result) {
    super.onPostExecute(result);
    try
    {
      // Any exception from dismissing the dialog is ignored.
      mProgressDialog.dismiss();
    }
    catch (Exception e) {}
  }
  
  @Override
  public final void setAbort() {
    super.setAbort();
    // Copying the field into a local keeps the null check and the call on the same object, even if
    // checkStatus clears mComm in between.
    ServerCommunicator comm = mComm;
    if( null != comm ) {
      comm.setAbort();
    }    
  }

  @Override
  public void clearProgressPos() { }

  @Override
  public void setProgressMax(int max) { }

  @Override
  public void addProgress(int delta) { }

  @Override
  public void setProgressMessage(String message) { }

  @Override
  public void setProgressMessage(int messageId) { }

  @Override
  public int getProgressPos() { return 0; }

}
