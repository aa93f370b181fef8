/*
 * Options for restoring a backup, including the output account and an optional source-account
 * filter that is applied to each contact.
 */
package com.privino.migratorlib;

class SaveParams
{
	public boolean saveSms;
	public boolean savePb;
	public String mOutputAccountName;
	public String mOutputAccountType;
	public void setOutputAccount(String accountName, String accountType)
	{
		mOutputAccountName = accountName;
		mOutputAccountType = accountType;
	}

	public MigAccount mSelectedInputAccount;
	public MigAccounts mInputAccounts;
	public Boolean mAdd;

	public boolean shouldSave(Contact c)
	{
		// With no selected input account every contact is saved; otherwise only contacts whose
		// account name, type and data set match are saved.
		if (mSelectedInputAccount == null)
			return true;
		else
			return mSelectedInputAccount.equals(c.mAccountName, c.mAccountType,  c.mAccountDataSet);
	}
}
