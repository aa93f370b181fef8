/*
 * Represents an incoming message: it carries its contact, draws itself with the received-message
 * chat layout and reports the received type id to the chat adapter. It is Parcelable, and its
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them.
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

public class RecievedMessage extends Message2 implements Parcelable {

    private MobilEditContact contact;
    
    public RecievedMessage() {
    }
    
    /**
     * The read order is body, date in milliseconds, read, flagged, address, status, contact. The
     * outgoing flag is not parceled and stays false.
     */
    public RecievedMessage(Parcel parcel) {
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
        return ChatAdapter.MessageType.RECIEVED_MESSAGE.ordinal();
    }
    
    /**
     * Reuses the passed view or inflates the received layout. The text views are looked up on each
     * call, and no holder is cached.
     */
    @Override
    public View getView(LayoutInflater inflater, View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.msg_list_item_chat_message_recieved, null);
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
        // A date must be set before parceling, because date.getTime() is written directly.
        dest.writeLong(this.date.getTime());
        dest.writeInt(this.read ? 1 : 0);
        dest.writeInt(this.flagged ? 1 : 0);
        dest.writeString(this.address);
        dest.writeInt(this.status);
        // The contact is nested with the same flags and read back with MobilEditContact's class
        // loader.
        dest.writeParcelable(this.contact, flags);
    }

    public static final Parcelable.Creator<RecievedMessage> CREATOR = new Parcelable.Creator<RecievedMessage>() {
        @Override
        public RecievedMessage createFromParcel(Parcel parcel) {
            return new RecievedMessage(parcel);
        }

        @Override
        public RecievedMessage[] newArray(int size) {
            return new RecievedMessage[size];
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
