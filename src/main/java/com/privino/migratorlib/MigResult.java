/*
 * Carries the outcome of an operation from background tasks to activities: a status, a message, a
 * numeric code, an optional detail and a list of server files. Status is 0 for success, 1 for
 * error, -1 for failed and 2 for skipped. Context serves only to resolve string resources and
 * result messages. It is not written to the Parcel, so an instance rebuilt from a Parcel holds a
 * null context.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privino.cloud.Result;

import java.util.List;
import java.util.Vector;

public final class MigResult implements Parcelable {
	public static final Parcelable.Creator<MigResult> CREATOR = new Parcelable.Creator<MigResult>() {
        public MigResult createFromParcel(Parcel in) {
        	return new MigResult(in);
        }

        public MigResult[] newArray(int size) {
            return new MigResult[size];
        }
    };

	// 0 = success, 1 = error, -1 = failed, 2 = skipped
	public int status;
	public String message;
	public int code;
	public String detail;
	public List<ServerFile> files;
	private Context context;
	
	
	public MigResult(Context ctx) {
		status = 0;
		message = "";
		context = ctx;
		code = 0;
	}
	
	public MigResult(Context ctx, Result operationResult) {
		status = 0;
		message = "";
		context = ctx;
		code = 0;
		applyResult(operationResult);
	}

	/**
	 * Resets code to 0, unlike setError, which leaves code as it was.
	 */
	public void setErrorRes(int resid) {
		status = 1;
		message = context.getString(resid);
		code = 0;
	}
	
	/**
	 * A successful Result leaves this object unchanged; an aborted one marks it skipped, and any
	 * other failure stores its message as an error.
	 */
	public void applyResult(final Result operationResult) {
		if (!operationResult.isOk()) {
			if (operationResult.isAborted()) {
				markSkipped();
			} else {
				setError(operationResult.getMessage(context));
			}
		}
	}
	
	public void setError(String errorMsg) {
		status = 1;
		message = errorMsg;
	}
	
	public boolean isSuccess() {
		return (status == 0);
	}
	
	/**
	 * Clears the message, so a failed result carries only its numeric code.
	 */
	public void setFailed(int errorCode) {
		status = -1;
		message = "";
		code = errorCode;
	}
	
	public boolean isFailed() {
		return (status == -1);
	}
	
	
	public boolean isSkipped() {
		return (status == 2);
	}
	
	public void markSkipped() {
		status = 2;
		message = "";
	}


	/**
	 * Reads status, message, code, files and detail in the same order writeToParcel writes them;
	 * files is always a new Vector here.
	 */
	public MigResult(Parcel in) {
		status = in.readInt();
		message = in.readString();
		code = in.readInt();
		files = new Vector<ServerFile>();
		in.readList(files, ServerFile.class.getClassLoader());
		detail = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(status);
		out.writeString(message);
		out.writeInt(code);
		out.writeList(files);
		out.writeString(detail);
	}
}
