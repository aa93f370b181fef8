/*
 * Restores calendars as one Step: it registers Calendar XML aliases, runs Calendar objects through
 * a ContentPhase and deletes existing calendars.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.Calendar;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

/**
 * Step for running calendar restore.
 */
public class CalendarStep extends Step {
  @Override
  protected void registerXMLAliases(XStream xstream) {
    Calendar.registerXMLAliases(xstream);
  }
  @Override
  protected void runXML(ObjectInputStream ois) {
    Result r = new Result();
    new ContentPhase(Calendar.getLabel(), ois, Calendar.class, true).run();
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
  /**
   * Creates new step object for restoring calendars only. 
   */
  public CalendarStep() {
    // Only the step name and XML file name are passed, and no id-translation reset or binary
    // handler is overridden here.
    super(Resources.stepCalendars(), "calendars.xml");
  }

  @Override
  protected void deleteExisting() {
    Result r = new Result();
    // Deletion goes through Calendar.deleteCalendars instead of the deleteContent used by the
    // other steps.
    Calendar.deleteCalendars(Calendar.getUri(), Calendar.getLabel());
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }

}
