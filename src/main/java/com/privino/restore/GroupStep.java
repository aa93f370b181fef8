/*
 * Restores groups as one Step: it clears Group's id translation map, registers Group XML aliases,
 * runs Group objects through a ContentPhase and deletes existing groups through
 * Group.getDeleteUri.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.Group;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

/**
 * Step for running group restore.
 */
public class GroupStep extends Step {
  @Override
  protected void initIdTrans() {
    Group.getIdTrans().clear();
  }
  @Override
  protected void registerXMLAliases(XStream xstream) {
    Group.registerXMLAliases(xstream);
  }
  @Override
  protected void runXML(ObjectInputStream ois) {
    Result r = new Result();
    // The phase publishes its own Result on finishing, which the next lines copy into a fresh
    // Result and publish again.
    new ContentPhase(Group.getLabel(), ois, Group.class, true).run();
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
  /**
   * Creates new step object for restoring groups only. 
   */
  public GroupStep() {
    super(Resources.stepGroups(), "groups.xml");
  }

  @Override
  protected void deleteExisting() {
    Result r = new Result();
    deleteContent(Group.getDeleteUri(), Group.getLabel());
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
}
