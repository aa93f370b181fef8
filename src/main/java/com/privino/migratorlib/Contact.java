/*
 * A contact record built from loaded data and read by BackupTask2 for export. Its detail lists
 * start empty. getLabel picks a display text by trying the display name, the plain name, the first
 * and last names, and the first organization's company in that order, with a fixed text when none
 * of them is present.
 */
package com.privino.migratorlib;

import com.privino.restore.item.BaseAddress;
import com.privino.restore.item.BaseContact;
import com.privino.restore.item.BaseContactMethod;
import com.privino.restore.item.BaseExtension;
import com.privino.restore.item.BaseGroupMembership;
import com.privino.restore.item.BaseOrganization;
import com.privino.restore.item.BasePhone;
import com.privino.restore.item.BasePhoto;
import com.privino.restore.item.BaseWebsite;

import java.util.ArrayList;
import java.util.List;

public class Contact extends BaseContact {
  public List<BasePhone> mPhones = new ArrayList<BasePhone>();
  public List<BaseContactMethod> mContactMethods = new ArrayList<BaseContactMethod>();
  public List<BasePhoto> mPhotos = new ArrayList<BasePhoto>();
  public List<BaseOrganization> mOrganizations = new ArrayList<BaseOrganization>();
  public List<BaseExtension> mExtensions = new ArrayList<BaseExtension>();
  public List<BaseGroupMembership> mGroups = new ArrayList<BaseGroupMembership>();
  public List<BaseAddress> mAddresses = new ArrayList<BaseAddress>();
  public List<BaseWebsite> mWebsites = new ArrayList<BaseWebsite>();
  public List<com.privino.restore.item.BaseRelative> mRelatives = new ArrayList<com.privino.restore.item.BaseRelative>();

  public String mFirstName;
  public String mLastName;
  public String mMiddleName;
  public String mNamePrefix;
  public String mNameSuffix;
  public String mBirthday;
  public String mAnniversary;
  public String mNickname;
  public String mAccountName;
  public String mAccountType;
  public String mAccountDataSet;

  public String getLabel() {
    String ret = null;

    if ((displayName != null)) {
      ret = displayName;
    } else if (name != null) {
      ret = name;
    } else if (mFirstName != null || mLastName != null) {
      // For example, a first name of "Ann" and a last name of "Smith" give "Ann Smith"; a last
      // name alone gives "Smith".
      ret = mFirstName != null ? mFirstName : null;
      if (mLastName != null)
        ret = (ret != null ? ret + " " : "") + mLastName;
    } else if( mOrganizations.size() > 0 ) {
      // This company is returned even if it is null, because only the list size is checked.
      ret = mOrganizations.get(0).company;
    } else {
      ret = "(unknown contact)";
    }

    return ret;
  } 
}
