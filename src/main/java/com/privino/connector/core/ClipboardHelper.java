/*
 * Holds a bounded history of text items that can be passed between Android components as a
 * Parcelable. The list is written to a Parcel and read back in the same order.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class ClipboardHelper implements Parcelable {
	Vector<ClipboardItem> items = new Vector<ClipboardItem>();
	
	public int size() {
		return items.size();
	}
	
	public String itemAt(int index) {
		return items.elementAt(index).getText();
	}
	
	public void addItem(String txt) {
		// Caps the history at ten entries by dropping the oldest one, at index 0, before
		// appending.
		if(items.size() >= 10)
			items.remove(0);
		items.add(new ClipboardItem(txt));
	}
	
	public ClipboardHelper() {
		
	}

	public int describeContents() {
		return CONTENTS_FILE_DESCRIPTOR;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}

	public static final Parcelable.Creator<ClipboardHelper> CREATOR = new Parcelable.Creator<ClipboardHelper>() {
        public ClipboardHelper createFromParcel(Parcel in) {
            return new ClipboardHelper(in);
        }

        public ClipboardHelper[] newArray(int size) {
            return new ClipboardHelper[size];
        }
    };
    
    /**
     * Rebuilds the list written by writeToParcel, keeping its order.
     */
    public ClipboardHelper(Parcel in) {
    	in.readList(items, ClipboardItem.class.getClassLoader());
    }
}
