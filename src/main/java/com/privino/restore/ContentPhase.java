/*
 * Restores one kind of item by reading objects from an ObjectInputStream, casting each to the
 * given Item class and calling its writeToContent. run records one sub-result per item, can report
 * a running count and a summary through the current Progress, and ends by publishing its Result
 * through Result.setLastResult, where callers read the outcome.
 */
package com.privino.restore;

import com.privino.migratorlib.Progress;
import com.privino.migratorlib.Result;
import com.thoughtworks.xstream.XStreamException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class ContentPhase {
  public interface Item {
    void writeToContent() throws Exception;
  }
  private String label;
  private ObjectInputStream input;
  private Class<? extends Item> itemClass;
  boolean showProgress;

  public ContentPhase(String l, ObjectInputStream in, Class<? extends Item> cl, boolean sp) {
    label = l;
    input = in;
    itemClass = cl;
    showProgress = sp;
  }
  
  public void run() {
    Result prr = new Result();
    Progress prg = Progress.getCurProgress();
    try {
      if (showProgress) {
        prg.initActions(0);
        prg.setAction(0, Resources.lPhaseRun(label, 0));
        RestoreTask.flushProgress();
      }
      try {
        int i = 0;
        // Stops on cancel or end of stream; an EOFException from readObject passes through the
        // IOException rethrow and is caught just outside the loop, which ends the phase normally.
        while (!RestoreTask.isCanceled()) {
          try {
            Item rcps = itemClass.cast(input.readObject());
            rcps.writeToContent();
            // Records the result type left after writeToContent as this item's sub-result.
            prr.addSubResult(Result.getLastResultType());
          }
          catch (ClassCastException cce) {
            throw(cce);
          }
          catch (XStreamException xse) {
            throw(xse);
          }
          catch (IOException ioe) {
            throw(ioe);
          }
          catch (Exception e) {
            // Any other exception, such as one from writeToContent, counts as a -1 sub-result and
            // the loop goes on, while a cast, XStream or read error aborts the phase.
            prr.addSubResult(-1);
          }
          if (showProgress) {
            // With three items read before EOF, the action index goes 1, 2, 3.
            i++;
            prg.setAction(i, Resources.lPhaseRun(label, i));
            RestoreTask.flushProgress();
          }
        }
      }
      catch (EOFException eofe) {
        // EOF is not an error
      }
      // After a cancel, no summary is logged, but prr is still published below.
      if (!RestoreTask.isCanceled()) {
        if (showProgress) {
          prg.logResult(Resources.lPhaseResult(prr, label), prr.getType());
          RestoreTask.flushProgress();
        }
      }
    }
     
    catch (ClassCastException cce) {
      prr.setResult(-1, Resources.errXML(cce.getMessage()));
      if (showProgress) {
        prg.logResult(prr.getMessage(), prr.getType());
        RestoreTask.flushProgress();
      }
    }
    catch (XStreamException xse) {
      prr.setResult(-1, Resources.errXML(xse.getMessage()));
      if (showProgress) {
        prg.logResult(prr.getMessage(), prr.getType());
        RestoreTask.flushProgress();
      }
    }
    catch (IOException ioe) {
      prr.setResult(-1, Resources.errRead(ioe.getMessage()));
      if (showProgress) {
        prg.logResult(prr.getMessage(), prr.getType());
        RestoreTask.flushProgress();
      }
    }
    catch(Exception e) {
      prr.setResult(-1, Resources.errUnexpected(e.getMessage()));
      if (showProgress) {
        prg.logResult(prr.getMessage(), prr.getType());
        RestoreTask.flushProgress();
      }
    }
    Result.setLastResult(prr);
  }
}
