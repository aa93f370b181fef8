/*
 * Header row for one backup: binds the label into a recycled or newly inflated row and forwards
 * row taps and delete taps to the listener with the backup id.
 */
package com.privino.smsarchive.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.smsarchive.list.ListItem;

public class BackupItem {
    private long backupId;
    private String label;
    
    /**
     * The date is not stored.
     */
    public BackupItem(long backupId, String label, long date) {
        this.backupId = backupId;
        this.label = label;
    }
    
    /**
     * Reuses the passed view when there is one. With a null listener no click handlers are set, so
     * a recycled view keeps whatever handlers an earlier binding gave it.
     */
    public View getView(LayoutInflater inflater, View view, final ListItem.ItemListener listener) {
        if (view == null) {
            view = inflater.inflate(R.layout.msg_list_item_backup, null);
        }

        ((TextView) view.findViewById(R.id.msg_list_item_backup_tv_label)).setText(this.label);
        
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpen(backupId);
                }
            });
        }
        view.setFocusable(true);
        
        ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.deleteBackupButton);
        // The delete button is kept from taking focus so that focus stays on the row, which was
        // made focusable just above.
        deleteBtn.setFocusable(false);
        
        if (listener != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    listener.onDelete(backupId);
                }
            });
        }
        
        return view;
    }
}
