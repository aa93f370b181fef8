/*
 * Base for one SMS in an archived conversation. It holds the body, date, address, status and read
 * and flag state, while subclasses supply the contact, the view and the type id. create picks the
 * sent or received subclass, and saveToSmsProvider writes the message back into the device SMS
 * store.
 */
package com.privino.smsarchive.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

public abstract class Message2 {
    protected boolean outgoing;
    protected int status;
    protected Date date;
    protected String body;
    protected String address;
    protected boolean read;
    protected boolean flagged;
        
    protected Message2() {
    }
    
    public static Message2 create(boolean outgoing) {
        if(outgoing) {
            return new SentMessage();
        } else {
            return new RecievedMessage();
        }
    }
    
    public abstract int getType();
    public abstract MobilEditContact getContact();
    public abstract void setContact(MobilEditContact contact);
    public abstract View getView(LayoutInflater inflater, View view);

    public void setStatus(int status) {
        this.status = status;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * True for every SentMessage even when the flag is false; for any other subclass it follows
     * the flag.
     */
    public boolean isOutgoing() {
        return this.outgoing || this instanceof SentMessage;
    }

    public String getBody() {
        return this.body;
    }

    public Date getDate() {
        return this.date;
    }
    
    public void setDate(long timestamp) {
        this.date = new Date(timestamp);
    }
    
    public int getStatus() {
        return this.status;
    }
    
    /**
     * Needs a contact with at least one number. Type 2 marks a sent message and 1 an inbox message
     * in the SMS provider's type column. The date is left out when it is unset.
     */
    public void saveToSmsProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // Notice: we use the address from contact, not this object
        values.put("address", getContact().getNumbers().get(0));
        values.put("body", getBody());
        values.put("type", isOutgoing() ? 2 : 1);
        if (getDate() != null) {
            values.put("date", getDate().getTime());
        }
        
        resolver.insert(Uri.parse("content://sms"), values);
    }
}
