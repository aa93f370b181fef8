/*
 * Represents a contact attached to a message: display name, lookup key and phone numbers, parceled
 * so it can travel with the message. getNumbers always returns the stored numbers, while
 * getAddresses depends on the single-entry flag.
 */
package com.privino.smsarchive.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MobilEditContact implements Parcelable {
    private String displayName;
    private ArrayList<String> numbers;
    private String lookupKey;
    private boolean singleEntry;
    
    /**
     * The numbers list is kept as the same object that was passed in, and single-entry mode is on
     * by default.
     */
    public MobilEditContact(String displayName, String lookupKey, ArrayList<String> numbers) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.numbers = numbers;
        this.singleEntry = true;
    }
    
    public MobilEditContact(Parcel parcel) {
        this.displayName = parcel.readString();
        this.lookupKey = parcel.readString();
        // The flag travels as an int; 1 means true and any other value is read as false, matching
        // writeToParcel.
        this.singleEntry = parcel.readInt() == 1 ? true : false;
        this.numbers = new ArrayList<String>();
        parcel.readStringList(this.numbers);
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public void setSingleEntry(boolean singleEntry) {
        this.singleEntry = singleEntry;    
    }
    
    /**
     * In single-entry mode this is a one-element list holding the display name, not a number.
     * Otherwise it is the numbers list itself.
     */
    public List<String> getAddresses() {
        if(this.singleEntry) {
            return Arrays.asList(getDisplayName());
        } else {
            return this.numbers;
        }
    }
    
    public List<String> getNumbers() {
        return numbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: display name, lookup key, flag,
        // numbers.
        dest.writeString(this.displayName);
        dest.writeString(this.lookupKey);
        dest.writeInt(this.singleEntry ? 1 : 0);
        dest.writeStringList(this.numbers);
    }
    
    public static final Parcelable.Creator<MobilEditContact> CREATOR = new Parcelable.Creator<MobilEditContact>() {
        @Override
        public MobilEditContact createFromParcel(Parcel source) {
            return new MobilEditContact(source);
        }
        @Override
        public MobilEditContact[] newArray(int size) {
            return new MobilEditContact[size];
        }        
    };
}
