/*
 * Feeds a RecyclerView that shows one conversation read from the archive database, with a header
 * row first and then one row per message. loadMessages must run first: it fills the message list
 * and the header's contact fields. getItemViewType maps each position to a MessageType ordinal,
 * and createHolder turns that ordinal back into a holder. bindHolder then hands each holder the
 * item for its position, shifted by one for the header.
 */
package com.privino.smsarchive;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.privino.smsarchive.database.ArchiveDatabase;
import com.privino.smsarchive.model.ContactLookup;
import com.privino.smsarchive.model.MessageAttachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MessageAdapter extends RecyclerView.Adapter {
    public static enum MessageType {
        SENT_MESSAGE, RECIEVED_MESSAGE, SENT_MMS, RECEIVED_MMS, HEADER
    }
    static public class ChatItem {
        /**
         * A message becomes an MMS row once it has at least one attachment in parts. Otherwise it
         * is a plain text row.
         */
        ArchiveDatabase.MessageRecord message;
        Vector<MessageAttachment> parts;
        public ChatItem(ArchiveDatabase.MessageRecord m) {
            message = m;
            parts = new Vector<>();
        }
        long getId() { return message.id; }
        int getViewType() {
            if(parts.isEmpty())
                return message.sent ? MessageType.SENT_MESSAGE.ordinal() : MessageType.RECIEVED_MESSAGE.ordinal();
            return message.sent ? MessageType.SENT_MMS.ordinal() : MessageType.RECEIVED_MMS.ordinal();
        }
        String getText() { return message.message; }
        Date getDate() { return message.date; }
    }
    /**
     * Indexed by the view-type ordinal in createHolder, so the enum order must match the ordinals
     * returned by getViewType.
     */
    MessageType[] messageTypes = MessageType.values();
    List<ChatItem> items;
    String contactName;
    String contactDetail;
    String address;

    Bitmap contactPhoto;

    @Override
    public int getItemCount() {
        // The extra row is the header at position 0, so an empty conversation still shows one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return MessageType.HEADER.ordinal();
        }
        // Message rows are offset by the header: position 3 reads items index 2.
        return items.get(position -1).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        return createHolder(arg0, arg1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder arg0, int arg1) {
        // Every holder built by createHolder is a HeaderViewHolder or a subclass, so the cast
        // holds for all view types.
        bindHolder((HeaderViewHolder) arg0, arg1);
    }

    /**
     * A backupId of 0 selects the conversation's messages from every backup, while any other value
     * restricts them to that backup. Results are ordered by date, and each row carries its
     * attachment count.
     */
    void loadMessages(ArchiveDatabase appDatabase, long backupId, long conversationId, ContentResolver resolver) {
        Cursor c;
        if (backupId == 0) {
            c = appDatabase.rawQuery("SELECT Message.*,COUNT(id_messagefile) FROM Message LEFT OUTER JOIN MessageFile ON Message.id_message=MessageFile.id_message WHERE id_conversation=? GROUP BY Message.id_message ORDER BY date", new String[] { Long.toString(conversationId) });
        }
        else {
            c = appDatabase.rawQuery("SELECT Message.*,COUNT(id_messagefile) FROM Message LEFT OUTER JOIN MessageFile ON Message.id_message=MessageFile.id_message WHERE id_conversation=? AND id_backup=? GROUP BY Message.id_message ORDER BY date", new String[] { Long.toString(conversationId), Long.toString(backupId) });
        }
        items = new ArrayList<>();
        while(c.moveToNext()) {
            ChatItem m = new ChatItem(ArchiveDatabase.MessageRecord.fromCursor(c, 0));
            // column 9 holds the attachment count from COUNT(id_messagefile)
            if (c.getInt(9) > 0) {
                // Attachments are fetched with a separate query per message, and only when the
                // count is positive. Rows that fromCursor turns into null are dropped.
                Cursor cf = appDatabase.rawQuery("SELECT * FROM MessageFile WHERE id_message=? ORDER BY id_messagefile", new String[] { Long.toString(m.getId()) });
                while(cf.moveToNext()) {
                    MessageAttachment p = MessageAttachment.fromCursor(cf);
                    if (p != null) {
                        m.parts.add(p);
                    }
                }
                cf.close();
            }
            items.add(m);
        }
        c.close();
        c = appDatabase.rawQuery("SELECT * FROM Conversation WHERE id_conversation=?", new String[] { Long.toString(conversationId) });
        if (c.moveToNext()) {
            ArchiveDatabase.ConversationRecord cr = ArchiveDatabase.ConversationRecord.fromCursor(c);
            // The raw address is the display name until a contact lookup succeeds. If it fails,
            // contactDetail and contactPhoto keep their earlier values.
            contactName = cr.address;
            address = cr.address;
            ContactLookup cl = new ContactLookup();
            if (cl.lookupNumber(resolver, cr.address)) {
                contactName = cl.getName();
                contactDetail = cl.getLabel();
                contactPhoto = cl.getPhoto();
            }
        }
        c.close();
    }

    /**
     * The header gets null because its content was set when it was created.
     */
    public void bindHolder(HeaderViewHolder holder, int position) {
        if (position == 0) {
            holder.bind(null);
            return;
        }
        holder.bind(items.get(position-1));
    }

    public HeaderViewHolder createHolder(ViewGroup arg0, int arg1) {
        HeaderViewHolder vh = null;
        switch (messageTypes[arg1]) {
            case SENT_MESSAGE:
                vh = TextMessageViewHolder.createItem(arg0, true);
                break;
            case RECIEVED_MESSAGE:
                vh = TextMessageViewHolder.createItem(arg0, false);
                break;
            case SENT_MMS:
                vh = MmsViewHolder.createItem(arg0, true);
                break;
            case RECEIVED_MMS:
                vh = MmsViewHolder.createItem(arg0, false);
                break;
            case HEADER:
                // The header captures contactPhoto and contactDetail at creation, so they must
                // already be loaded by loadMessages.
                vh = HeaderViewHolder.createHeader(arg0, contactPhoto, contactDetail);
                break;
        }
        return vh;
    }

}
