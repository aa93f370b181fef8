/*
 * Builds one checkable row of the selection list, either for a phonebook account or for SMS
 * messages. Each constructor inflates the row through fromText first, because findViewById on
 * mView needs the inflated view, and then hides the icon that does not apply. A click anywhere on
 * the row toggles its checkbox, and isClicked reports the current checkbox state.
 */
package com.privino.migratorlib;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privino.migrator.R;

class AccountItem implements View.OnClickListener {
  MigAccount mAccount; 
  View mView;
  CheckBox mCheckBox;

  AccountItem(MigAccount account, LayoutInflater li) {
    mAccount = account;
    fromText(account.getLabel(), account.name + " " + account.count, li);    
    mView.findViewById(R.id.imgHasSMS).setVisibility(View.GONE);
  }

  AccountItem(LayoutInflater li) {
    // A null account marks this as the SMS row.
    mAccount = null;
    fromText("SMS Messages", "", li);
    mView.findViewById(R.id.imgHasPhB).setVisibility(View.GONE);
  }
  
  void fromText(String str1, String str2, LayoutInflater li) {
    mView = li.inflate(R.layout.simple_list_item_2_multiple_choice, null);
    TextView t1 = (TextView) mView.findViewById(android.R.id.text1);
    TextView t2 = (TextView) mView.findViewById(android.R.id.text2);
    mCheckBox = (CheckBox) mView.findViewById(R.id.checkBox);
    t1.setText(str1);
    t2.setText(str2);
    mView.setOnClickListener(this);
  }
  
  boolean isClicked(){
    return mCheckBox.isChecked();
  }
  
  public void onClick(View v) {
    mCheckBox.setChecked(!mCheckBox.isChecked());
  }

  public View getView() {
    return mView;
  }
}
