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

/**
 * Writes selected contacts and optionally SMS as export.xml plus picture entries into a zip file.
 */
class BackupTask2 extends MigTaskDialog<String> {

  private static final int SRCCLASS_SMSSTORAGE = 0x02008000;
  private static final int SRCCLASS_SMSSENTITEMS = 0x02008002;

  private MigAccounts mPbAccounts;

  public File mFile;
  public boolean mOverwrite;
  private ZipOutputStream mZipOut;
  private int mPictureCount;
  protected boolean mHasSMS;
  protected ByteArrayOutputStream mAccountsXml;

  public BackupTask2(Context iContext, File iFile,
      MigAccounts iAccounts, boolean iHasSMS, int aMessageId) {
    super(iContext, aMessageId);
    mFile = iFile;
    mHasSMS = iHasSMS;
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
   * Returns true when the caller should stop: aborted before start, or failed; false on success.
   */
  protected final boolean exportData(final MigResult oResult) {
    boolean result = true;
    if (!isAborting()) {
      PowerManager.WakeLock wl;
      try {

        PowerManager pm;
        pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running during a long export; if it cannot be taken the
        // export runs without it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Creating backup");
        wl.acquire();
      } catch (Exception e) {
        wl = null;
      }

      try {

        // -1 marks the total as unknown until the loaders report their counts.
        setProgressMax(-1);
        setProgressMessage("");

        mZipOut = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(mFile), 4096));
        try {
          // The XML is buffered in memory because picture zip entries are written while contacts
          // are exported, and export.xml is only stored after all of them.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();

          // Init Exporter
          ContactLoader contactLoader = ContactLoaderFactory
              .create(mContext);
          SmsLoader smsLoader = new SmsLoader(mContext
              .getContentResolver());

          try
          {
            setProgressMax(contactLoader.getCount() + smsLoader.getTotalCount());
          }
          catch (Exception e)
          {
            setProgressMax(-1);
          }

          bos
              .write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
                  .getBytes());
          bos.flush();
          XmlWriter xmlWriter = new XmlWriter(bos);
          xmlWriter.beginTag("MOBILEDIT");
          xmlWriter.addAttr("version", "1.2");
          xmlWriter.addNode("USERPATH", "export_Files/");

          xmlWriter.addNode("LABEL", ResourcesBase.getLabel());
          xmlWriter.addNode("MANUFACTURER", ResourcesBase
              .getManufacturer());
          xmlWriter.addNode("PRODUCT", ResourcesBase.getModel());
          xmlWriter.addNode("PLATFORM", "Android");

          // A true return means failure; the lock is released here and the result already holds
          // the error.
          if (mPbAccounts != null
              && exportPhonebook12(xmlWriter, contactLoader,
                  oResult, mPbAccounts)) {

            if (wl != null)
              wl.release();
            return result;
          }

          if (mHasSMS) {
            xmlWriter.beginTag("SMSS");
            if (exportSmss(xmlWriter, smsLoader, oResult,
                SRCCLASS_SMSSTORAGE)) {

              if (wl != null)
                wl.release();
              return result;
            }
            xmlWriter.endTag();
          }

          xmlWriter.beginTag("ERRORS");
          xmlWriter.addAttr("count", "0");
          xmlWriter.endTag();

          xmlWriter.endTag();

          bos.flush();

          // Written last, after all picture entries, so it is the final zip entry.
          mZipOut.putNextEntry(new ZipEntry("export.xml"));
          mZipOut.write(bos.toByteArray());
          mZipOut.closeEntry();

          bos.close();
        } finally {
          // Closes the zip even on failure, leaving a partial file in mFile.
          mZipOut.close();
        }
      } catch (Exception e) {
        if (wl != null)
          wl.release();
        Log.w("CreatorTask", e);
        oResult.setFailed(e.getMessage());
        return result;
      }

      if (wl != null)
        wl.release();
      result = false;
    }
    return result;
  }

  /**
   * Returns true on failure. Only the storage and sent-items folder classes are accepted; any
   * other throws.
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
        throw new Exception();
      }
      xmlWriter.beginTag("SMSFOLDER");
      xmlWriter.addAttr("class", Integer.toHexString(iFolder));
      xmlWriter.addAttr("type", strSmsMEType);
      xmlWriter.addAttr("source", "phone");
      BaseSms sms;

      int iProgress = 1;

      int obtainedCount = iLoader.getCount();
      // Size is only written when the loader reports a positive count.
      if (obtainedCount > 0)
        xmlWriter.addAttr("size", Integer.toString(obtainedCount));
      // Abort is checked after loadNext, so one message is read and dropped on abort.
      while ((sms = iLoader.loadNext()) != null && !isAborting()) {
        try {

          String subj = "";

          setProgressMessage(String.format(mContext
              .getString(R.string.fmt_exporting_sms), iProgress,
              obtainedCount, subj));

          exportSms(sms, xmlWriter);

        } catch (Exception e) {
          Log.w("exportSms", "Exception: ", e);
          resultCode = true;
          result.setFailed(e.getMessage());
          return resultCode;
        }
        addProgress(1);
        iProgress++;
      }
      xmlWriter.endTag();
    }

    catch (IOException e) {
      Log.w("exportAccounts", "Exception: ", e);
      resultCode = true;
      result.setFailed(e.getMessage());
      return resultCode;
    }
    return resultCode;    
  }

  private final void dumpAccounts(XmlWriter xmlWriter, MigAccounts accounts,
      boolean iSelectedOnly) throws IOException {
    xmlWriter.beginTag("ACCOUNTS");
    for (MigAccount acc : accounts) {
      // With iSelectedOnly, accounts not marked writeable are skipped.
      if (iSelectedOnly && !acc.writeable)
        continue;
      xmlWriter.beginTag("ACCOUNT");
      xmlWriter.addAttr("id", acc.getId());
      xmlWriter.addAttr("type", acc.type);
      xmlWriter.addAttr("name", acc.name);
      xmlWriter.addAttr("items", Integer.toString(acc.count));
      xmlWriter.addAttr("dataSet", acc.dataSet == null ? "" : acc.dataSet);
      xmlWriter.addAttr("writeable", acc.writeable ? "1" : "0");
      xmlWriter.addText(acc.getLabel());
      xmlWriter.endTag();
    }
    xmlWriter.endTag();
  }

  private final boolean exportPhonebook12(XmlWriter xmlWriter,
      ContactLoader iExporter, MigResult oResult, MigAccounts accounts) {
    boolean res;
    try {
      if (accounts != null && !accounts.isEmpty()) {
        dumpAccounts(xmlWriter, accounts, true);
        mAccountsXml = new ByteArrayOutputStream();
        // A second copy of the same ACCOUNTS block is kept apart in mAccountsXml.
        dumpAccounts(new XmlWriter(mAccountsXml), accounts, true);
      }
      exportContacts(xmlWriter, iExporter, oResult, accounts, true);
      res = false;
    } catch (

    Exception e) {
      Log.w("exportAccounts", "Exception: ", e);
      res = true;
      oResult.setFailed(e.getMessage());
    }
    return res;
  }

  private final void exportContacts(XmlWriter xmlWriter,
      ContactLoader iLoader, MigResult oResult, MigAccounts accounts,
      boolean iSelectedOnly) throws IOException, Exception {

    xmlWriter.beginTag("PHONEBOOKS");

    // With no accounts, one empty account is used so all contacts land in one phonebook with no
    // account attribute.
    if (accounts == null || accounts.isEmpty()) {
      accounts = new MigAccounts();
      accounts.add(new MigAccount());
    }

    for (MigAccount acc : accounts) {
      if (iSelectedOnly && !acc.writeable)
        continue;
      // The loader is rewound for each account since every pass filters by the selected account.
      iLoader.reset();
      xmlWriter.beginTag("PHONEBOOK");
      xmlWriter.addAttr("class", "01008000");
      xmlWriter.addAttr("type", "main");
      xmlWriter.addAttr("source", "phone");
      // Accounts with no name get no account attribute; AccountHandler reads that as a phonebook
      // without an account.
      if (acc.name != null && acc.name.length() != 0) {
        xmlWriter.addAttr("account", acc.getId());
      }
      iLoader.setSelectedAccount(acc);

      int iProgress = 1;
      Contact contact;
      while ((contact = iLoader.loadNext()) != null && !isAborting()) {

        try {
          setProgressMessage(String.format(mContext
              .getString(R.string.fmt_exporting_contact), iProgress,
              acc.count));
          exportContact(contact, xmlWriter);
        } catch (Exception e) {
          Log.w("exportContact", "Exception: ", e);
          oResult.setFailed(e.getMessage());
          // Returns without closing the open tags; the error is only seen through oResult, so
          // exportPhonebook12 still reports success.
          return;
        }
        iProgress++;
        addProgress(1);
      }
      xmlWriter.endTag();
    }
    xmlWriter.endTag();
  }

  private final void exportSms(BaseSms iSms, XmlWriter writer)
      throws IOException {
    // message types 2, 3 and 4 are outgoing
    boolean IsSent = iSms.mType == 2
        || iSms.mType == 3
        || iSms.mType == 4;
    final String TagType = IsSent ? "SUBMIT" : "DELIVER";
    final String DateAttr = IsSent ? "sent_time_t" : "received_time_t";

    writer.beginTag(TagType);

    writer.addAttr("index", Long.toString(iSms.id));

    writer.addAttr("number", iSms.address);

    writer.addAttr("servicecenter", iSms.serviceCenter);

    writer.addAttr("state", iSms.getMETypeString());

    if (iSms.date != null) {
      // Stored as seconds; for example 1500000000123 ms becomes 1500000000.
      long dateInSeconds = ContentUtil.fromDate(iSms.date) / 1000L;
      writer.addAttr(DateAttr, Long.toString(dateInSeconds));
    }

    writer.addText(iSms.body);

    writer.endTag();
  }

  private final void exportContact(Contact iContact, XmlWriter xmlWriter)
      throws IOException {
    xmlWriter.beginTag("CONTACT");

    xmlWriter.addAttr("id", Long.toString(iContact.id));

    xmlWriter
        .addNonEmptyAttr("firstname", iContact.mFirstName);

    xmlWriter.addNonEmptyAttr("lastname", iContact.mLastName);

    xmlWriter
        .addNonEmptyAttr("middlename", iContact.mMiddleName);

    xmlWriter
        .addNonEmptyAttr("nameprefix", iContact.mNamePrefix);

    xmlWriter
        .addNonEmptyAttr("namesuffix", iContact.mNameSuffix);

    xmlWriter.addNonEmptyAttr("label", iContact.name);

    if (iContact.mNickname != null) {
      xmlWriter.addNode("TEXT", "type", "nickname", iContact.mNickname
          .trim());
    }

    if (iContact.notes != null) {
      xmlWriter.addNode("TEXT", "type", "note", iContact.notes.trim());
    }

    xmlWriter.addNode("TIMESTAMP", "type", "birthdate", "time_xsdate",
        iContact.mBirthday, "");

    xmlWriter.addNode("TIMESTAMP", "type", "anniversary", "time_xsdate",
        iContact.mAnniversary, "");

    exportPhones(xmlWriter, iContact);
    exportContactMethods(xmlWriter, iContact);
    exportPhotos(xmlWriter, iContact);
    exportOrganizations(xmlWriter, iContact);
    exportAddresses(xmlWriter, iContact);
    exportWebsites(xmlWriter, iContact);
    exportRelatives(xmlWriter, iContact);

    xmlWriter.endTag();
  }

  private final void exportPhones(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mPhones != null) {
      for (BasePhone ph : iContact.mPhones) {
        writer.beginTag("NUMBER");
        writer.addAttr("type", ph.type);
        writer.addAttr("number", "129");
        writer.addText(ph.number);
        writer.endTag();
      }
    }
  }

  private final void exportPhotos(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mPhotos != null) {
      for (BasePhoto ph : iContact.mPhotos) {
        if (ph.data != null && ph.data.length > 0) {
          // Pictures are numbered across the whole export, for example file0.jpg, file1.jpg, so
          // names never repeat inside the zip.
          String path = "file" + Integer.toString(mPictureCount++) + ".jpg";

          writer.addNode("PICTURE", "type", "picture", path);

          // The zip entry uses a backslash separator while USERPATH uses a forward slash.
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
        // Kind and type are compared directly, so a null kind or type on an email throws.
        if (cm.kind.equals("email")) {
          writer.beginTag("TEXT");
          if (cm.type.equals("work"))
            writer.addAttr("type", "workemail");
          else if (cm.type.equals("home"))
            writer.addAttr("type", "homeemail");
          else
            writer.addAttr("type", "email");
          writer.addText(cm.data);
          writer.endTag();
        } else if (cm.kind.equals("address")) {
          writer.addNode("TEXT", "type", "postal", cm.data);
        }
      }
    }
  }

  private void exportOrganizations(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mOrganizations != null) {
      for (BaseOrganization org : iContact.mOrganizations) {
        writer.beginTag("ORG");
        writer.addAttr("type", org.type);
        writer.addNode("TEXT", "type", "company", org.company);
        writer.addNode("TEXT", "type", "jobtitle", org.title);
        writer.addNode("TEXT", "type", "person", org.person);
        writer
            .addNode("TEXT", "type", "department", org.mDepartment);
        writer.addNode("TEXT", "type", "officelocation",
            org.mOfficeLocation);
        writer.endTag();
      }
    }
  }

  private void exportAddresses(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mAddresses != null) {
      for (BaseAddress addr : iContact.mAddresses) {
        writer.beginTag("ADDRESS");
        writer.addAttr("type", addr.mType);
        writer.addNode("TEXT", "type", "city", addr.mCity);
        writer.addNode("TEXT", "type", "state", addr.mState);
        writer.addNode("TEXT", "type", "zip", addr.mZip);
        writer.addNode("TEXT", "type", "country", addr.mCountry);
        writer.addNode("TEXT", "type", "street", addr.mStreet);
        writer.addNode("TEXT", "type", "pobox", addr.mPOBox);
        writer.addNode("TEXT", "type", "addressextension",
            addr.mAddressExtension);
        writer.endTag();
      }
    }
  }

  private void exportWebsites(XmlWriter writer, Contact iContact)
      throws IOException {
    // mWebsites is not null-checked, unlike the other lists.
    for (BaseWebsite web : iContact.mWebsites) {
      writer.beginTag("TEXT");
      writer.addAttr("type", web.mType + "url");
      writer.addAttr("label", web.mLabel);
      writer.addText(web.mURL);
      writer.endTag();
    }
  }

  private void exportRelatives(XmlWriter writer, Contact iContact)
      throws IOException {
    if (iContact.mRelatives != null) {
      for (com.privino.restore.item.BaseRelative rel : iContact.mRelatives) {
        writer.beginTag("RELATIVE");
        writer.addAttr("type", rel.mType);
        writer.addNode("TEXT", "type", "name", rel.mName);
        // The label is only written for the custom relative type.
        if ("custom".equals(rel.mType))
          writer.addNode("TEXT", "type", "label", rel.mLabel);
        writer.endTag();
      }
    }
  }
}
