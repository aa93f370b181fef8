/*
 * Restores contacts as one Step: it clears Contact's id translation map, registers Contact XML
 * aliases, runs Contact objects through a ContentPhase, passes binary entries to
 * Contact.writeBinToContent and deletes existing contacts.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.Contact;
import com.privino.restore.item.Photo;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Step for running contact restore.
 */
public class ContactStep extends Step {
  @Override
  protected void initIdTrans() {
    Contact.getIdTrans().clear();
  }
  @Override
  protected void registerXMLAliases(XStream xstream) {
    Contact.registerXMLAliases(xstream);
  }
  @Override
  protected void runXML(ObjectInputStream ois) {
    Result r = new Result();
    new ContentPhase(Contact.getLabel(), ois, Contact.class, true).run();
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
  @Override
  protected void runBinary(InputStream is, String file) throws Exception {
    Contact.writeBinToContent(is, file);
  }
  /**
   * Creates new step object for restoring contacts only. 
   */
  public ContactStep() {
    // The binary label and local directory come from Photo, while runBinary hands those binary
    // entries to Contact.writeBinToContent.
    super(Resources.stepContacts(), "contacts.xml", Photo.getBinLabel(), Photo.getLocalDir());
  }

  @Override
  protected void deleteExisting() {
    Result r = new Result();
    // Deletes through Contact.getDeleteUri, not a general content URI.
    deleteContent(Contact.getDeleteUri(), Contact.getLabel());
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
}
