/*
 * Represents an outgoing message. It mirrors the received type but inflates the sent-message
 * layout and reports the sent type id, which lets the chat adapter pick the right row. Its parcel
 * format matches RecievedMessage field for field.
 */
package com.privino.smsarchive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privino.migrator.R;
import com.privino.migratorlib.MigUtils;
import com.privino.smsarchive.ChatAdapter;

import java.util.Date;

public class SentMessage extends Message2 implements Parcelable {

    private MobilEditContact contact;

    public SentMessage() {
    }
    
    /**
     * Fields are read back in the order writeToParcel wrote them, and a mismatch shifts every
     * later read. The outgoing flag is not restored, but isOutgoing still returns true for this
     * class.
     */
    public SentMessage(Parcel parcel) {
        this.body = parcel.readString();
        this.date = new Date(parcel.readLong());
        this.read = parcel.readInt() == 1;
        this.flagged = parcel.readInt() == 1;
        this.address = parcel.readString();
        this.status = parcel.readInt();
        this.contact = parcel.readParcelable(MobilEditContact.class.getClassLoader());
    }
    
    @Override
    public int getType() {
        return ChatAdapter.MessageType.SENT_MESSAGE.ordinal();
    }
    
    /**
     * Fills the body and the formatted date into the passed view, and inflates the sent layout
     * only when no view is given.
     */
    @Override
    public View getView(LayoutInflater inflater, View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.msg_list_item_chat_message_sent, null);
        }
        TextView body = (TextView) view.findViewById(R.id.list_item_chat_message_text);
        TextView date = (TextView) view.findViewById(R.id.list_item_chat_message_date);
        
        body.setText(getBody());
        date.setText(MigUtils.formatDate(getDate()));
        
        return view;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.body);
        // A date must be set before parceling, because its time is written directly.
        dest.writeLong(this.date.getTime());
        dest.writeInt(this.read ? 1 : 0);
        dest.writeInt(this.flagged ? 1 : 0);
        dest.writeString(this.address);
        dest.writeInt(this.status);
        dest.writeParcelable(this.contact, flags);
    }

    public static final Parcelable.Creator<SentMessage> CREATOR = new Parcelable.Creator<SentMessage>() {
        @Override
        public SentMessage createFromParcel(Parcel parcel) {
            return new SentMessage(parcel);
        }

        @Override
        public SentMessage[] newArray(int size) {
            return new SentMessage[size];
        }
    };

    @Override
    public MobilEditContact getContact() {
        return contact;
    }

    @Override
    public void setContact(MobilEditContact contact) {
        this.contact = contact;
    }

}
