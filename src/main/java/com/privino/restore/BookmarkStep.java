/*
 * Restores bookmarks as one Step: it clears Bookmark's id translation map, registers Bookmark XML
 * aliases, streams Bookmark objects through a ContentPhase, hands binary entries to
 * Bookmark.writeBinToContent and deletes existing bookmark content.
 */
package com.privino.restore;

import com.privino.migratorlib.Result;
import com.privino.restore.item.Bookmark;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Step for running bookmark restore. 
 */
public class BookmarkStep extends Step {
  @Override
  protected void initIdTrans() {
    Bookmark.getIdTrans().clear();
  }
  @Override
  protected void registerXMLAliases(XStream xstream) {
    Bookmark.registerXMLAliases(xstream);
  }
  @Override
  protected void runXML(ObjectInputStream ois) {
    Result r = new Result();
    // ContentPhase.run ends by calling Result.setLastResult with its own Result, so the next line
    // copies this phase's outcome into r, which then becomes the last result.
    new ContentPhase(Bookmark.getLabel(), ois, Bookmark.class, true).run();
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
  @Override
  protected void runBinary(InputStream is, String file) throws Exception {
    Bookmark.writeBinToContent(is, file);
  }
  /**
   * Creates the step for restoring bookmarks.
   */
  public BookmarkStep() {
    super(Resources.stepBookmarks(), "bookmarks.xml", Bookmark.getBinLabel(), Bookmark.getLocalDir());
  }

  @Override
  protected void deleteExisting() {
    Result r = new Result();
    deleteContent(Bookmark.getUri(), Bookmark.getLabel());
    r.copy(Result.getLastResult());
    Result.setLastResult(r);
  }
}
