/*
 * Represents a collapsible section in the conversation list: a backup header row plus the
 * conversations under it. It draws itself by handing off to its BackupItem header, so setHeader
 * must be called before getView. Groups start expanded, and toggle flips that state, which decides
 * whether the conversations appear when the index is flattened.
 */
package com.privino.smsarchive.model;

import android.view.LayoutInflater;
import android.view.View;

import com.privino.smsarchive.ConversationListAdapter;
import com.privino.smsarchive.list.ListItem;

import java.util.ArrayList;

public class ConversationGroup implements ListItem {
    private BackupItem header;
    private ArrayList<Conversation> conversations;
    /**
     * The caller sets this value. It is not derived from the conversations list, so it can differ
     * from that list's size.
     */
    private int count;
    private boolean expanded;

    public ConversationGroup() {
        this.conversations = new ArrayList<Conversation>();
        this.expanded = true;
    }
    
    @Override
    public View getView(LayoutInflater inflater, View view, ItemListener listener) {
        return getHeader().getView(inflater, view, listener);        
    }
    
    @Override
    public int getViewType() {
        return ConversationListAdapter.ItemType.HEADER_ITEM.ordinal();
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    public void setHeader(BackupItem header) {
        this.header = header;
    }
    
    public void setConversations(ArrayList<Conversation> conversations) {
        this.conversations = conversations;
    }
    
    public int getCount() {
        return count;
    }

    public boolean isExpanded() {
        return expanded;
    }
    
    public void toggle() {
        this.expanded = !this.expanded;
    }

    public BackupItem getHeader() {
        return header;
    }

    public ArrayList<Conversation> getConversations() {
        return conversations;
    }
}
