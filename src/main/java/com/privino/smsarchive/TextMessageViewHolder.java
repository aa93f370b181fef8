/*
 * Shows a sent or received plain text message, using the same two layouts as the MMS holder. It
 * sets the text and formatted date. The constructor looks up the views once, and bind reuses them
 * for each item the holder shows.
 */
package com.privino.smsarchive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.migratorlib.MigUtils;

class TextMessageViewHolder extends HeaderViewHolder {
    TextView messageText;
    TextView dateText;
    ViewGroup partsContainer;

    TextMessageViewHolder(View v) {
        super(v);
        messageText = (TextView) v.findViewById(R.id.list_item_chat_message_text);
        dateText = (TextView) v.findViewById(R.id.list_item_chat_message_date);
        partsContainer = (ViewGroup) v.findViewById(R.id.list_item_container);
    }


    static HeaderViewHolder createItem(ViewGroup parent, boolean sentMessage) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int l;
        if (sentMessage) {
            l = R.layout.msg_list_item_chat_message_sent;
        }
        else {
            l = R.layout.msg_list_item_chat_message_recieved;
        }
        View root = inflater.inflate(l, parent, false);
        return new TextMessageViewHolder(root);
    }

    @Override
    void bind(MessageAdapter.ChatItem item) {
        // The text is set as given, null included, with no empty-string fallback as in
        // MmsViewHolder.
        messageText.setText(item.getText());
        dateText.setText(MigUtils.formatDate(item.getDate()));
        // The shared layout may still hold attachment views if it last showed an MMS item. Only
        // the first two children are kept, so a text row shows no leftover attachments.
        int partsToRemove = partsContainer.getChildCount();
        while(partsToRemove > 2) {
            partsToRemove--;
            partsContainer.removeViewAt(partsToRemove);
        }
    }
}
