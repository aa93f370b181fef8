/*
 * Holds one conversation thread: address, subject, unread count, a highlight flag and its ordered
 * messages, where the last message in the list counts as the latest. It serves as a list row
 * through ListItem, showing the address, the latest body and its date, and a contact avatar. It is
 * passed between components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order. The highlight flag and the date format are not parceled, so an unparceled
 * copy is unhighlighted and gets a fresh format.
 */
package com.privino.smsarchive.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.ConversationListAdapter;
import com.privino.smsarchive.list.ListItem;

import java.text.DateFormat;
import java.util.ArrayList;

public class Conversation implements Parcelable, ListItem {

    private DateFormat dateFormat;

    /**
     * Caches the row's child views in the view tag so that a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView numberView;
        TextView messageView;
        TextView timeView;
        ImageView highlightView;
        ImageView avatarView;
    }

    private String address;
    private ArrayList<Message2> messages;
    private String subject;
    private int unreadCount;
    private boolean highlighted;

    public Conversation(Parcel parcel) {
        this.dateFormat = MigUtils.getDateFormat();
        this.address = parcel.readString();
        this.subject = parcel.readString();
        this.unreadCount = parcel.readInt();
        this.messages = new ArrayList<Message2>();
        parcel.readList(this.messages, Message2.class.getClassLoader());
    }

    public Conversation(String address) {
        this.dateFormat = MigUtils.getDateFormat();
        this.address = address;
        this.messages = new ArrayList<Message2>();
    }

    /**
     * Expects at least one message: getLastMessage returns null on an empty list, and its body and
     * date are read directly. Only one layout is inflated, and a reused view is assumed to carry a
     * ViewHolder tag from an earlier call. A contact query runs each time the row is bound.
     */
    @Override
    public View getView(LayoutInflater inflater, View view, ListItem.ItemListener listener) {

        ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(
                    R.layout.msg_list_item_conversation_unseen, null);

            viewHolder = new ViewHolder();
            viewHolder.numberView = (TextView) view
                    .findViewById(R.id.msg_list_item_tv_number_unseen);
            viewHolder.messageView = (TextView) view
                    .findViewById(R.id.msg_list_item_tv_message_unseen);
            viewHolder.timeView = (TextView) view
                    .findViewById(R.id.msg_list_item_tv_time_unseen);
            viewHolder.highlightView = (ImageView) view
                    .findViewById(R.id.msg_list_item_tv_message_unseen_view);
            viewHolder.avatarView = (ImageView) view.findViewById(R.id.msg_list_item_iv_avatar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The highlight colour is set for a highlighted conversation and cleared otherwise, so a
        // recycled view does not keep the colour of the previous conversation.
        if (isHighlighted()) {
            viewHolder.highlightView.setBackgroundColor(
                    view.getContext().getResources().getColor(R.color.meDarkGray));
        } else {
            viewHolder.highlightView.setBackgroundColor(Color.TRANSPARENT);
        }
        viewHolder.numberView.setText(getAddress());
        viewHolder.messageView.setText(getLastMessage().getBody());
        String dateStr = dateFormat.format(getLastMessage().getDate());
        viewHolder.timeView.setText(dateStr);
        ContactLookup lookup = new ContactLookup();
        // When the lookup fails the generic user drawable is shown. On a match the photo can still
        // be null if the contact has none or it failed to load.
        if (lookup.lookupConversation(view.getContext().getContentResolver(), this)) {
            viewHolder.avatarView.setImageBitmap(lookup.getPhoto());
        } else {
            viewHolder.avatarView.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.user));
        }
        return view;
    }

    @Override
    public int getViewType() {
        // This ordinal separates conversation rows from group header rows, which report
        // HEADER_ITEM.
        return ConversationListAdapter.ItemType.LIST_ITEM.ordinal();
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void addMessage(Message2 message) {
        this.messages.add(message);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Matches when the lower-cased address or any lower-cased message body contains query. The
     * query itself is not lower-cased, so a query with an upper-case letter never matches; "hello"
     * matches a body "Hello there".
     */
    public boolean matchesQuery(String query) {
        if (this.getAddress().toLowerCase().contains(query)) {
            return true;
        }
        for (Message2 msg : messages) {
            if (msg.getBody().toLowerCase().contains(query)) {
                return true;
            }
        }
        return false;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<Message2> getMessages() {
        return this.messages;
    }

    /**
     * Returns null for an empty conversation; otherwise it returns the message added last.
     */
    public Message2 getLastMessage() {
        return messages.size() > 0 ? messages.get(messages.size() - 1) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.subject);
        dest.writeInt(this.unreadCount);
        // Messages are written as a generic list, so each element must be Parcelable, as
        // SentMessage and RecievedMessage are.
        dest.writeList(this.messages);
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {

        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }

    };
}
