/*
 * Shows a sent or received message that has attachments. It sets the text and formatted date, then
 * rebuilds the attachment views inside the container. The constructor looks up the three views
 * once, and bind reuses them for each item this recycled holder shows.
 */
package com.privino.smsarchive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.model.MessageAttachment;

class MmsViewHolder extends HeaderViewHolder {
    TextView messageText;
    TextView dateText;
    ViewGroup partsContainer;

    MmsViewHolder(View v) {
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
        return new MmsViewHolder(root);
    }

    @Override
    void bind(MessageAdapter.ChatItem item) {
        // A null or empty text both become an empty string, so no text from an earlier item stays
        // visible.
        if(item.getText() != null && !item.getText().isEmpty()) {
            messageText.setText(item.getText());
        } else {
            messageText.setText("");
        }
        dateText.setText(MigUtils.formatDate(item.getDate()));
        // A recycled holder may still hold attachment views from an earlier item. Removing from
        // the end down to index 2 keeps the first two children: with 5 children, indexes 4, 3 and
        // 2 are removed.
        int partsToRemove = partsContainer.getChildCount();
        while(partsToRemove > 2) {
            partsToRemove--;
            partsContainer.removeViewAt(partsToRemove);
        }
        Context context = itemView.getContext();
        for(MessageAttachment part : item.parts) {
            // An attachment whose createView returns null is skipped, so the container may show
            // fewer views than parts.
            View v = part.createView(context);
            if (v != null) {
                // Each attachment view gets wrap-content size before it is appended after the two
                // kept children.
                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                partsContainer.addView(v);
            }
        }
    }
}
