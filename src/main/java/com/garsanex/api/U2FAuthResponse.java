/*
 * Holds an error flag and five strings (message, version, appId, challenge, keyHandle) and moves
 * them through an Android Parcel. writeToParcel writes the flag as a one-element array and then
 * the strings in a fixed order. The private constructor, reached through CREATOR, reads them back
 * in that same order. Because all five fields are strings, a change in order would not fail but
 * would silently swap values.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class U2FAuthResponse implements Parcelable {
	private boolean error;
	/**
	 * With no initializers, every string stays null until its setter runs, and null is written and
	 * read back as null.
	 */
	private String message, version, appId, challenge, keyHandle;

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAppId() {
		return appId;
	}
	public String getChallenge() {
		return challenge;
	}
	public String getKeyHandle() {
		return keyHandle;
	}
	public String getMessage() {
		return message;
	}
	public String getVersion() {
		return version;
	}
	public boolean isError() {
		return error;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setChallenge(String challenge) {
		this.challenge = challenge;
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
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBooleanArray(new boolean[]{error});
		out.writeString(message);
		out.writeString(version);
		out.writeString(appId);
		out.writeString(challenge);
		out.writeString(keyHandle);
	}
	public static final Creator<U2FAuthResponse> CREATOR = new Creator<U2FAuthResponse>() {
		@Override
		public U2FAuthResponse createFromParcel(Parcel in) {
			return new U2FAuthResponse(in);
		}

		@Override
		public U2FAuthResponse[] newArray(int size) {
			return new U2FAuthResponse[size];
		}
	};

	/**
	 * This private constructor is the only one declared, so outside code gets instances only from
	 * CREATOR. The flag array must have length one to match the writer.
	 */
	private U2FAuthResponse(Parcel in) {
		boolean[] flags=new boolean[1];
		in.readBooleanArray(flags);
		error = flags[0];
		message = in.readString();
		version = in.readString();
		appId = in.readString();
		challenge = in.readString();
		keyHandle = in.readString();
	}
}
