/*
 * Restores ContactsContact items as one Step: it registers their XML aliases, runs them through a
 * ContentPhase and deletes existing ones through ContactsContact.getDeleteUri.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.ContactsContact;
import com.privino.restore.item.Photo;
import com.thoughtworks.xstream.XStream;

import java.io.ObjectInputStream;

/**
 * Step for running contacts.contact restore.
 */
public class ContactsContactStep extends Step {
  @Override
  protected void registerXMLAliases(XStream xstream) {
    ContactsContact.registerXMLAliases(xstream);
  }
  @Override
  protected void runXML(ObjectInputStream ois) {
    Result r = new Result();
    new ContentPhase(ContactsContact.getLabel(), ois, ContactsContact.class, true).run();
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
  /**
   * Creates new step object for restoring contacts only. 
   */
  public ContactsContactStep() {
    // Uses the same step name, XML file name and Photo binary settings as ContactStep, but this
    // class overrides neither runBinary nor initIdTrans.
    super(Resources.stepContacts(), "contacts.xml", Photo.getBinLabel(), Photo.getLocalDir());
  }

  @Override
  protected void deleteExisting() {
    Result r = new Result();
    deleteContent(ContactsContact.getDeleteUri(), ContactsContact.getLabel());
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
}
