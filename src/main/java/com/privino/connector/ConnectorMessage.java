package com.privino.connector;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One status report from the connector service to a bound screen, sent under the key "CM".
 */
public class ConnectorMessage implements Parcelable {
	public int mCode;
	public int mStatus;
	public long mProgressCur;
	public long mProgressMax;
	public int mAllowedConnection;
	public String mAuthorizedName;
	public String mUserMessage;
	public String mUserName;

	public ConnectorMessage(int code, int status, long progressCur, long progressMax, int allowedConnection,
			String authorizedName, String userMessage, String userName) {
		mCode = code;
		mStatus = status;
		mProgressCur = progressCur;
		mProgressMax = progressMax;
		mAllowedConnection = allowedConnection;
		mAuthorizedName = authorizedName;
		mUserMessage = userMessage;
		mUserName = userName;
	}

	ConnectorMessage(Parcel in) {
		this(in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readInt(), in.readString(), in.readString(),
				in.readString());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCode);
		dest.writeInt(mStatus);
		dest.writeLong(mProgressCur);
		dest.writeLong(mProgressMax);
		dest.writeInt(mAllowedConnection);
		dest.writeString(mAuthorizedName);
		dest.writeString(mUserMessage);
		dest.writeString(mUserName);
	}

	public static final Parcelable.Creator<ConnectorMessage> CREATOR = new Parcelable.Creator<ConnectorMessage>() {
		public ConnectorMessage createFromParcel(Parcel in) {
			return new ConnectorMessage(in);
		}

		public ConnectorMessage[] newArray(int size) {
			return new ConnectorMessage[size];
		}
	};
}
