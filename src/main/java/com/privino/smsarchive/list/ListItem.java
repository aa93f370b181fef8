/*
 * Contract for rows in a mixed list: each item builds or refills its row view and reports its view
 * type.
 */
package com.privino.smsarchive.list;

import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
    public View getView(LayoutInflater inflater, View view, ItemListener listener);
    public int getViewType();
    public interface ItemListener {
        public void onOpen(long backupId);
        public void onDelete(long backupId);
    };
}
