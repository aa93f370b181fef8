/*
 * Reads the account list and content flags out of a backup's XML as a SAX handler, filling the
 * MigAccounts passed in. ACCOUNT elements are turned into MigAccount entries only while inside
 * ACCOUNTS, and text between an ACCOUNT's start and end tags becomes its label. PHONEBOOK and SMSS
 * elements only set flags. At the end of the document a blank account is added when a phonebook
 * has no account and no id-less account was listed. Only iAccounts is kept from the constructor
 * arguments.
 */
package com.privino.migratorlib;

import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccountHandler extends DefaultHandler {
  MigAccounts mAccounts;
  MigAccount mAccount;
  boolean mInAccounts;
  boolean mHasNonAccountPb;
  boolean mHasEmptyAccount;
  boolean mHasSms;
  
  public AccountHandler(MigResult oResult, MigProgress iProgress, ZipFile aZipFile,  MigAccounts iAccounts) {
    mAccounts = iAccounts;
    mInAccounts = false;
    mHasNonAccountPb = false;
    mHasEmptyAccount = false;
    mHasSms = false;
  }
  
  public boolean hasSms() {
    return mHasSms;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    if( localName.equals("ACCOUNTS") ) {
      mInAccounts = true;
    } else if (mInAccounts && localName.equals("ACCOUNT")) {
      mAccount = new MigAccount();
      mAccount.name = attributes.getValue("name");
      mAccount.type = attributes.getValue("type");
      mAccount.id = attributes.getValue("id");
      try {
        // Integer.parseInt throws NumberFormatException for both a missing (null) and a
        // non-numeric attribute, so either case gives 0 items.
        mAccount.items = Integer.parseInt(attributes.getValue("items"));
      } catch (NumberFormatException e) {
        mAccount.items = 0;
      }
      // The label starts empty so characters() can append to it.
      mAccount.label = "";
    } else if( localName.equals("PHONEBOOK") ) {
      // A PHONEBOOK with no account attribute is one BackupTask2 wrote for an account with an
      // empty name.
      if (attributes.getIndex("account") < 0)
        mHasNonAccountPb = true;
    } else if( localName.equals("SMSS") ) {
      mHasSms = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if( localName.equals("ACCOUNTS") ) {
      mInAccounts = false;
    }
    if (mInAccounts && localName.equals("ACCOUNT")) {
      // An account without an id already stands for the account-less phonebook, so endDocument
      // will not add another.
      if (mAccount.id == null)
        mHasEmptyAccount = true;
      mAccounts.add(mAccount);
      mAccount = null;
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split one text run across several calls, so the pieces are concatenated.
    if (mAccount != null)
      mAccount.label += String.copyValueOf(ch, start, length);
  }
  
  @Override
  public void endDocument() throws SAXException {
    if (mHasNonAccountPb && !mHasEmptyAccount)
      mAccounts.add(new MigAccount());    
  }
}
