package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

/** One text of the clipboard history that the PC set. */
public class ClipboardItem implements Parcelable {
	String text;

	public ClipboardItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
	}

	public static final Parcelable.Creator<ClipboardItem> CREATOR = new Parcelable.Creator<ClipboardItem>() {
		public ClipboardItem createFromParcel(Parcel in) {
			return new ClipboardItem(in.readString());
		}

		public ClipboardItem[] newArray(int size) {
			return new ClipboardItem[size];
		}
	};
}
