/*
 * Holds a reply about a two-factor method as an error flag, a message and a method string, and
 * carries it between Android components through a Parcel. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order: error flag, message, method.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class TFAMethodResponse implements Parcelable {
	boolean error = false;
	String message = "";
	String method = "";

	@Override
	public int describeContents() {
		return 0;
	}

	public String getMessage() {
		return message;
	}
	public String getMethod() {
		return method;
	}
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flag travels as a one-element boolean array, so the reader must allocate exactly one
		// slot to match.
		out.writeBooleanArray(new boolean[]{error});
		out.writeString(message);
		out.writeString(method);
	}
	public static final Creator<TFAMethodResponse> CREATOR = new Creator<TFAMethodResponse>() {
		@Override
		public TFAMethodResponse createFromParcel(Parcel in) {
			return new TFAMethodResponse(in);
		}

		@Override
		public TFAMethodResponse[] newArray(int size) {
			return new TFAMethodResponse[size];
		}
	};

	/**
	 * Leaves the field defaults in place: no error, and an empty message and method.
	 */
	public TFAMethodResponse() {
	}

	private TFAMethodResponse(Parcel in) {
		boolean[] flags=new boolean[1];
		in.readBooleanArray(flags);
		error = flags[0];
		message = in.readString();
		method = in.readString();
	}
}
