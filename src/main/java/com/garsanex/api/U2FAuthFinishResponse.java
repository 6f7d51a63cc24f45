/*
 * Holds an error flag, a message, a key handle, a public key, a certificate and an integer
 * counter, and lets them pass through an Android Parcel. Setters fill the object, writeToParcel
 * flattens it, and CREATOR rebuilds it through the private constructor. That constructor must read
 * the fields in exactly the order they were written, or values land in the wrong fields.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class U2FAuthFinishResponse implements Parcelable {
	private boolean error;
	private String message;
	private String keyHandle;
	private String publicKey;
	private String certificate;
	/**
	 * Never set, the counter stays 0 and is written and read back as 0.
	 */
	private int counter;

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCertificate() {
		return certificate;
	}
	public int getCounter() {
		return counter;
	}
	public String getKeyHandle() {
		return keyHandle;
	}
	public String getMessage() {
		return message;
	}
	public String getPublicKey() {
		return publicKey;
	}
	public boolean isError() {
		return error;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The boolean goes first as a one-element array; the reader allocates a matching array of
		// length one.
		out.writeBooleanArray(new boolean[]{error});
		out.writeString(message);
		out.writeString(keyHandle);
		out.writeString(publicKey);
		out.writeString(certificate);
		out.writeInt(counter);
	}

	public static final Creator<U2FAuthFinishResponse> CREATOR = new Creator<U2FAuthFinishResponse>() {
		@Override
		public U2FAuthFinishResponse createFromParcel(Parcel in) {
			return new U2FAuthFinishResponse(in);
		}

		@Override
		public U2FAuthFinishResponse[] newArray(int size) {
			return new U2FAuthFinishResponse[size];
		}
	};

	/**
	 * This is the only declared constructor and it is private, so code outside the class obtains
	 * instances through CREATOR. Reads mirror writeToParcel: flag, message, keyHandle, publicKey,
	 * certificate, counter.
	 */
	private U2FAuthFinishResponse(Parcel in) {
		boolean[] flags=new boolean[1];
		in.readBooleanArray(flags);
		error = flags[0];
		message = in.readString();
		keyHandle = in.readString();
		publicKey = in.readString();
		certificate = in.readString();
		counter = in.readInt();
	}
}
