/*
 * Writes a zip backup holding an XML document of contacts, optionally followed by SMS, plus one
 * JPEG entry per contact photo. exportData opens mZipOut, builds the whole XML into a byte buffer,
 * and adds it as export.xml only at the end. Photo entries are written into the same zip while
 * contacts are being serialized, so they precede export.xml. Helper methods return true on
 * failure, after putting the message in the MigResult. A false return means the file was
 * completed.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.privino.migrator.R;
import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;
import com.privino.restore.item.BaseSms;
import com.privino.restore.item.BaseWebsite;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BackupTask2 extends MigTaskDialog<String> {

  /**
   * Folder class codes for exportSmss: Integer.toHexString drops the leading zero, so 0x02008000
   * is written as "2008000".
   */
  private static final int SRCCLASS_SMSSTORAGE = 0x02008000;
  private static final int SRCCLASS_SMSSENTITEMS = 0x02008002;

  private MigAccounts mPbAccounts;

  public File mFile;
  public boolean mOverwrite;
  /**
   * Shared between exportData, which opens and closes it, and exportPhotos, which adds entries
   * while the XML is still being built.
   */
  private ZipOutputStream mZipOut;
  /**
   * Numbers photo files across the whole export (file0.jpg, file1.jpg, ...) so names never repeat
   * between contacts.
   */
  private int mPictureCount;
  protected boolean mHasSMS;
  /**
   * A standalone copy of the enabled accounts' ACCOUNTS element, filled by exportPhonebook12
   * without an XML declaration.
   */
  protected ByteArrayOutputStream mAccountsXml;

  public BackupTask2(Context iContext, File iFile,
      MigAccounts iAccounts, boolean iHasSMS, int aMessageId) {
    super(iContext, aMessageId);
    mFile = iFile;
    mHasSMS = iHasSMS;
    // A null account list skips the phonebook section entirely.
    mPbAccounts = iAccounts;
  }

  @Override
  protected MigResult doInBackground(final String... aParams) {
    final MigResult oResult = new MigResult(mContext);

    @SuppressWarnings("unused")
    boolean result = exportData(oResult);

    return oResult;
  }

  /**
   * Returns true when it was aborted before starting or when an error was recorded. An abort
   * during the loops only ends them early: the document is still closed and written, and the
   * method returns false.
   */
  protected final boolean exportData(final MigResult oResult) {
    boolean result = true;
    if (!isAborting()) {
      // A partial wake lock keeps the CPU running during a long export. If it cannot be obtained,
      // wl stays null and the export goes on without it; every exit path releases it when held.
      PowerManager.WakeLock wl;
      try {

        PowerManager pm;
        pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Creating backup");
        wl.acquire();
      } catch (Exception e) {
        wl = null;
      }

      try {

        // The maximum stays -1 until the item counts are known, and is set back to -1 if counting
        // throws.
        setProgressMax(-1);
        setProgressMessage("");

        mZipOut = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(mFile), 4096));
        try {
          // The XML is buffered because a zip can only be written one entry at a time, and photo
          // entries are added while contacts are being serialized.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();

          // Init Exporter
          ContactLoader contactLoader = ContactLoaderFactory
              .create(mContext);
          SmsLoader smsLoader = new SmsLoader(mContext
              .getContentResolver());

          try
          {
            // One progress step is added per exported contact and per SMS, so the maximum is the
            // sum of both counts.
            setProgressMax(contactLoader.getCount() + smsLoader.getTotalCount());
          }
          catch (Exception e)
          {
            setProgressMax(-1);
          }

          // The declaration goes into the buffer as raw bytes before XmlWriter takes over the
          // stream.
          bos
              .write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
                  .getBytes());
          bos.flush();
          XmlWriter xmlWriter = new XmlWriter(bos);
          xmlWriter.startElement("MOBILEDIT");
          xmlWriter.writeAttribute("version", "1.2");
          // Names the folder holding the picture entries that exportPhotos adds.
          xmlWriter.writeTextElement("USERPATH", "export_Files/");

          xmlWriter.writeTextElement("LABEL", ResourcesBase.getLabel());
          xmlWriter.writeTextElement("MANUFACTURER", ResourcesBase
              .getManufacturer());
          xmlWriter.writeTextElement("PRODUCT", ResourcesBase.getModel());
          xmlWriter.writeTextElement("PLATFORM", "Android");

          // A true return means the phonebook export failed with its error already in oResult.
          // Returning here leaves the zip without export.xml, since the finally block closes it
          // first.
          if (mPbAccounts != null
              && exportPhonebook12(xmlWriter, contactLoader,
                  oResult, mPbAccounts)) {

            if (wl != null)
              wl.release();
            return result;
          }

          if (mHasSMS) {
            xmlWriter.startElement("SMSS");
            if (exportSmss(xmlWriter, smsLoader, oResult,
                SRCCLASS_SMSSTORAGE)) {

              if (wl != null)
                wl.release();
              return result;
            }
            // Closes SMSS; exportSmss has already closed its own SMSFOLDER.
            xmlWriter.endElement();
          }

          // The error count is always written as 0.
          xmlWriter.startElement("ERRORS");
          xmlWriter.writeAttribute("count", "0");
          xmlWriter.endElement();

          xmlWriter.endElement();

          bos.flush();

          // The XML entry is added last, after every photo entry.
          mZipOut.putNextEntry(new ZipEntry("export.xml"));
          mZipOut.write(bos.toByteArray());
          mZipOut.closeEntry();

          bos.close();
        } finally {
          // Runs on the early returns as well, so the output file is always closed.
          mZipOut.close();
        }
      } catch (Exception e) {
        // Catches failures from opening the file, from the loaders and XML writing, and from zip
        // I/O.
        if (wl != null)
          wl.release();
        Log.w("CreatorTask", e);
        oResult.setError(e.getMessage());
        return result;
      }

      if (wl != null)
        wl.release();
      result = false;
    }
    return result;
  }

  /**
   * Writes one SMSFOLDER for iFolder and returns true on failure. Without mHasSMS it writes
   * nothing and returns false.
   */
  private final boolean exportSmss(XmlWriter xmlWriter,
      SmsLoader iLoader, MigResult result, int iFolder)
      throws IOException, Exception {
    boolean resultCode = false;
    if (!mHasSMS) {
      return resultCode;
    }
    try {
      String strSmsMEType;
      switch (iFolder) {
      case SRCCLASS_SMSSTORAGE:
        strSmsMEType = "main";
        break;
      case SRCCLASS_SMSSENTITEMS:
        strSmsMEType = "sent";
        break;
      default:
        // An unknown folder throws a plain Exception, which is not caught by the IOException
        // handler below and reaches exportData's catch.
        throw new Exception();
      }
      xmlWriter.startElement("SMSFOLDER");
      xmlWriter.writeAttribute("class", Integer.toHexString(iFolder));
      xmlWriter.writeAttribute("type", strSmsMEType);
      xmlWriter.writeAttribute("source", "phone");
      BaseSms sms;

      int iProgress = 1;

      int obtainedCount = iLoader.getCount();
      // The size attribute is left out when the loader reports no messages.
      if (obtainedCount > 0)
        xmlWriter.writeAttribute("size", Integer.toString(obtainedCount));
      while ((sms = iLoader.loadNext()) != null && !isAborting()) {
        try {

          // The subject is always passed as an empty string to the format.
          String subj = "";

          setProgressMessage(String.format(mContext
              .getString(R.string.fmt_exporting_sms), iProgress,
              obtainedCount, subj));

          exportSms(sms, xmlWriter);

        } catch (Exception e) {
          Log.w("exportSms", "Exception: ", e);
          resultCode = true;
          result.setError(e.getMessage());
          return resultCode;
        }
        addProgress(1);
        iProgress++;
      }
      xmlWriter.endElement();
    }

    catch (IOException e) {
      Log.w("exportAccounts", "Exception: ", e);
      resultCode = true;
      result.setError(e.getMessage());
      return resultCode;
    }
    return resultCode;    
  }

  /**
   * With iSelectedOnly set, disabled accounts are skipped, so every written account gets writeable
   * "1". A null qualifier is written as an empty dataSet.
   */
  private final void dumpAccounts(XmlWriter xmlWriter, MigAccounts accounts,
      boolean iSelectedOnly) throws IOException {
    xmlWriter.startElement("ACCOUNTS");
    for (MigAccount acc : accounts) {
      if (iSelectedOnly && !acc.enabled)
        continue;
      xmlWriter.startElement("ACCOUNT");
      xmlWriter.writeAttribute("id", acc.getId());
      xmlWriter.writeAttribute("type", acc.accountType);
      xmlWriter.writeAttribute("name", acc.accountName);
      xmlWriter.writeAttribute("items", Integer.toString(acc.contactCount));
      xmlWriter.writeAttribute("dataSet", acc.qualifier == null ? "" : acc.qualifier);
      xmlWriter.writeAttribute("writeable", acc.enabled ? "1" : "0");
      xmlWriter.writeText(acc.getDisplayName());
      xmlWriter.endElement();
    }
    xmlWriter.endElement();
  }

  /**
   * Writes the ACCOUNTS element into the main document and again into mAccountsXml, then the
   * phonebooks. An empty or null list writes no ACCOUNTS element. Any exception is turned into a
   * true return with its message in oResult.
   */
  private final boolean exportPhonebook12(XmlWriter xmlWriter,
      ContactLoader iExporter, MigResult oResult, MigAccounts accounts) {
    boolean res;
    try {
      if (accounts != null && !accounts.isEmpty()) {
        dumpAccounts(xmlWriter, accounts, true);
        mAccountsXml = new ByteArrayOutputStream();
        dumpAccounts(new XmlWriter(mAccountsXml), accounts, true);
      }
      exportContacts(xmlWriter, iExporter, oResult, accounts, true);
      res = false;
    } catch (

    Exception e) {
      Log.w("exportAccounts", "Exception: ", e);
      res = true;
      oResult.setError(e.getMessage());
    }
    return res;
  }

  private final void exportContacts(XmlWriter xmlWriter,
      ContactLoader iLoader, MigResult oResult, MigAccounts accounts,
      boolean iSelectedOnly) throws IOException, Exception {

    xmlWriter.startElement("PHONEBOOKS");

    // Without accounts, a single placeholder account with null fields is used; it is still skipped
    // if it is not enabled.
    if (accounts == null || accounts.isEmpty()) {
      accounts = new MigAccounts();
      accounts.addIfAbsent(new MigAccount(null, null, null));
    }

    for (MigAccount acc : accounts) {
      if (iSelectedOnly && !acc.enabled)
        continue;
      // The same loader serves every account, so it is reset and pointed at acc before reading.
      iLoader.reset();
      xmlWriter.startElement("PHONEBOOK");
      xmlWriter.writeAttribute("class", "01008000");
      xmlWriter.writeAttribute("type", "main");
      xmlWriter.writeAttribute("source", "phone");
      // The account attribute is left out when the name is empty; AccountHandler treats such a
      // PHONEBOOK as not tied to an account.
      if (acc.accountName != null && acc.accountName.length() != 0) {
        xmlWriter.writeAttribute("account", acc.getId());
      }
      iLoader.setSelectedAccount(acc);

      int iProgress = 1;
      Contact contact;
      while ((contact = iLoader.loadNext()) != null && !isAborting()) {

        try {
          // The running index and acc.contactCount are the format arguments, so the total shown is
          // per account and not the overall progress maximum.
          setProgressMessage(String.format(mContext
              .getString(R.string.fmt_exporting_contact), iProgress,
              acc.contactCount));
          exportContact(contact, xmlWriter);
        } catch (Exception e) {
          Log.w("exportContact", "Exception: ", e);
          oResult.setError(e.getMessage());
          // Rethrown so exportPhonebook12 reports the failure and the export stops.
          throw e;
        }
        iProgress++;
        addProgress(1);
      }
      xmlWriter.endElement();
    }
    xmlWriter.endElement();
  }

  /**
   * Types 2, 3 and 4 become SUBMIT with sent_time_t; every other type becomes DELIVER with
   * received_time_t.
   */
  private final void exportSms(BaseSms iSms, XmlWriter writer)
      throws IOException {
    // message types 2, 3 and 4 are outgoing
    boolean IsSent = iSms.mType == 2
        || iSms.mType == 3
        || iSms.mType == 4;
    final String TagType = IsSent ? "SUBMIT" : "DELIVER";
    final String DateAttr = IsSent ? "sent_time_t" : "received_time_t";

    writer.startElement(TagType);

    writer.writeAttribute("index", Long.toString(iSms.id));

    writer.writeAttribute("number", iSms.address);

    writer.writeAttribute("servicecenter", iSms.serviceCenter);

    writer.writeAttribute("state", iSms.getMETypeString());

    if (iSms.date != null) {
      // Converted from milliseconds to seconds; for example 5000 becomes 5. No time attribute is
      // written when the date is null.
      long dateInSeconds = ContentUtil.fromDate(iSms.date) / 1000L;
      writer.writeAttribute(DateAttr, Long.toString(dateInSeconds));
    }

    writer.writeText(iSms.body);

    writer.endElement();
  }

  /**
   * Writes one CONTACT element. The order of the export calls below fixes the order of its child
   * elements.
   */
  private final void exportContact(Contact iContact, XmlWriter xmlWriter)
      throws IOException {
    xmlWriter.startElement("CONTACT");

    xmlWriter.writeAttribute("id", Long.toString(iContact.id));

    xmlWriter
        .writeAttributeIfPresent("firstname", iContact.mFirstName);

    xmlWriter.writeAttributeIfPresent("lastname", iContact.mLastName);

    xmlWriter
        .writeAttributeIfPresent("middlename", iContact.mMiddleName);

    xmlWriter
        .writeAttributeIfPresent("nameprefix", iContact.mNamePrefix);

    xmlWriter
        .writeAttributeIfPresent("namesuffix", iContact.mNameSuffix);

    xmlWriter.writeAttributeIfPresent("label", iContact.name);

    // The nickname and the notes are trimmed and written only when non-null.
    if (iContact.mNickname != null) {
      xmlWriter.writeElementWithAttribute("TEXT", "type", "nickname", iContact.mNickname
          .trim());
    }

    if (iContact.notes != null) {
      xmlWriter.writeElementWithAttribute("TEXT", "type", "note", iContact.notes.trim());
    }

    xmlWriter.writeElementWithTwoAttributes("TIMESTAMP", "type", "birthdate", "time_xsdate",
        iContact.mBirthday, "");

    xmlWriter.writeElementWithTwoAttributes("TIMESTAMP", "type", "anniversary", "time_xsdate",
        iContact.mAnniversary, "");

    exportPhones(xmlWriter, iContact);
    exportContactMethods(xmlWriter, iContact);
    exportPhotos(xmlWriter, iContact);
    exportOrganizations(xmlWriter, iContact);
    exportAddresses(xmlWriter, iContact);
    exportWebsites(xmlWriter, iContact);
    exportRelatives(xmlWriter, iContact);

    xmlWriter.endElement();
  }

  private final void exportPhones(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mPhones != null) {
      for (BasePhone ph : iContact.mPhones) {
        writer.startElement("NUMBER");
        writer.writeAttribute("type", ph.type);
        writer.writeAttribute("number", "129");
        writer.writeText(ph.number);
        writer.endElement();
      }
    }
  }

  private final void exportPhotos(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mPhotos != null) {
      for (BasePhoto ph : iContact.mPhotos) {
        if (ph.data != null && ph.data.length > 0) {
          // A photo with null or empty data is skipped without using a number. The first stored
          // photo becomes file0.jpg in the entry "export_Files\file0.jpg".
          String path = "file" + Integer.toString(mPictureCount++) + ".jpg";

          writer.writeElementWithAttribute("PICTURE", "type", "picture", path);

          mZipOut
              .putNextEntry(new ZipEntry("export_Files\\" + path));
          mZipOut.write(ph.data);
          mZipOut.closeEntry();
        }
      }
    }
  }

  private final void exportContactMethods(XmlWriter writer,
      Contact iContact) throws IOException {
    if (iContact.mContactMethods != null) {
      for (BaseContactMethod cm : iContact.mContactMethods) {
        // Work and home emails get their own types and any other email type becomes plain "email".
        // Addresses become "postal", and other kinds are not written.
        if (cm.kind.equals("email")) {
          writer.startElement("TEXT");
          if (cm.type.equals("work"))
            writer.writeAttribute("type", "workemail");
          else if (cm.type.equals("home"))
            writer.writeAttribute("type", "homeemail");
          else
            writer.writeAttribute("type", "email");
          writer.writeText(cm.data);
          writer.endElement();
        } else if (cm.kind.equals("address")) {
          writer.writeElementWithAttribute("TEXT", "type", "postal", cm.data);
        }
      }
    }
  }

  private void exportOrganizations(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mOrganizations != null) {
      for (BaseOrganization org : iContact.mOrganizations) {
        // Each organization becomes one ORG element with five typed TEXT children.
        writer.startElement("ORG");
        writer.writeAttribute("type", org.type);
        writer.writeElementWithAttribute("TEXT", "type", "company", org.company);
        writer.writeElementWithAttribute("TEXT", "type", "jobtitle", org.title);
        writer.writeElementWithAttribute("TEXT", "type", "person", org.person);
        writer
            .writeElementWithAttribute("TEXT", "type", "department", org.mDepartment);
        writer.writeElementWithAttribute("TEXT", "type", "officelocation",
            org.mOfficeLocation);
        writer.endElement();
      }
    }
  }

  private void exportAddresses(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mAddresses != null) {
      for (BaseAddress addr : iContact.mAddresses) {
        writer.startElement("ADDRESS");
        writer.writeAttribute("type", addr.mType);
        writer.writeElementWithAttribute("TEXT", "type", "city", addr.mCity);
        writer.writeElementWithAttribute("TEXT", "type", "state", addr.mState);
        writer.writeElementWithAttribute("TEXT", "type", "zip", addr.mZip);
        writer.writeElementWithAttribute("TEXT", "type", "country", addr.mCountry);
        writer.writeElementWithAttribute("TEXT", "type", "street", addr.mStreet);
        writer.writeElementWithAttribute("TEXT", "type", "pobox", addr.mPOBox);
        writer.writeElementWithAttribute("TEXT", "type", "addressextension",
            addr.mAddressExtension);
        writer.endElement();
      }
    }
  }

  private void exportWebsites(XmlWriter writer, Contact iContact)
      throws IOException {
    for (BaseWebsite web : iContact.mWebsites) {
      writer.startElement("TEXT");
      // The type is the website type with "url" appended; for example "home" becomes "homeurl".
      writer.writeAttribute("type", web.mType + "url");
      writer.writeAttribute("label", web.mLabel);
      writer.writeText(web.mURL);
      writer.endElement();
    }
  }

  private void exportRelatives(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mRelatives != null) {
      for (com.privino.restore.item.BaseRelative rel : iContact.mRelatives) {
        writer.startElement("RELATIVE");
        writer.writeAttribute("type", rel.mType);
        writer.writeElementWithAttribute("TEXT", "type", "name", rel.mName);
        // The label is written only for custom relations.
        if ("custom".equals(rel.mType))
          writer.writeElementWithAttribute("TEXT", "type", "label", rel.mLabel);
        writer.endElement();
      }
    }
  }
}
