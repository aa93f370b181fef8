/*
 * Reads contacts one at a time. BackupTask2 calls reset and setSelectedAccount for each account,
 * then calls loadNext until it returns null.
 */
package com.privino.migratorlib;

public interface ContactLoader {
  Contact loadNext();
  int getCount() throws Exception;
  void setSelectedAccount(MigAccount account);
  void reset();
  MigAccounts getUsedAccounts();
  MigAccounts getWritableAccounts();
}
