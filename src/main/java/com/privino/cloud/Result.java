/*
 * Carries the outcome of a cloud operation and can travel through a Parcel. status 0 means ok, 1 a
 * message or exception, 2 a string-resource error code and 3 an abort. getMessage chooses the text
 * to show.
 */
package com.privino.cloud;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

public class Result implements Parcelable
{
	private int status = 0;
	private int errorCode;
	private String message;
	
	public static Result notImplemented() {
		Result res = new Result();
		res.setMessage("Not implemented");
		return res;
	}
	
	public static final Parcelable.Creator<Result> CREATOR
    = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel in) {
			return new Result(in);
		}

		@Override
		public Result[] newArray(int size) {
			return new Result[size];
		}
		
	};
	
	public Result() {
	}

	/**
	 * Fields are read in the same order writeToParcel writes them: status, errorCode, message.
	 */
	public Result(Parcel in) {
		status = in.readInt();
		errorCode = in.readInt();
		message = in.readString();
	}
	
	public Result(Exception x) {
		setException(x);
	}
	
	public String getMessage(Context ctx) {
		String msg = message != null ? message : null;
		if(msg == null) {
			// A missing or zero resource id throws and is ignored. For example, status 2 with code
			// 0 gives "Unknown error:2/0".
			try { msg = ctx.getResources().getString(errorCode); }
			catch(Exception x) {}
		}
		if(msg == null)
			msg = "Unknown error:" + Integer.toString(status) + "/" + Integer.toString(errorCode);
		Log.e("Error", "xx:com.privino.migrator:msg:"+msg);
		return msg;
	}
	
	public void setErrorCode(int code) {
		Log.e("Error", "xx:com.privino.migrator:"+code);
		// Clearing message makes getMessage look up the resource text instead.
		message = null;
		errorCode = code;
		status = 2;
	}
	
	public void setException(Exception x) {
		Log.e("Exception", "xx:com.privino.migrator",x);
		message = x.getMessage();
		status = 1;
	}
	
	public void setMessage(String msg) {
		Log.e("Error", "xx:com.privino.migrator:"+msg);
		message = msg;
		status = 1;
	}
	
	public void showError(Context ctx) {
		// With no context nothing is shown.
		if(ctx != null) {
			Toast.makeText(ctx, getMessage(ctx), Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean isOk() {
		return status == 0;
	}

	public boolean isAborted() {
		return status == 3;
	}

	public void abort() {
		Log.e("Error", "xx:com.privino.migrator:abort");
		status = 3;
		message = "Operation aborted";
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeInt(errorCode);
		dest.writeString(message);
	}
	
}
