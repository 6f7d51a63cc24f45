/*
 * Describes one entry in a version list: current and crypto flags, a date string, a timestamp, a
 * URL and a file size. It passes through a Parcel. Both flags travel in one two-element boolean
 * array, with current first and crypto second. The private constructor, reached through CREATOR,
 * reads that array and then date, timestamp, url and filesize in the order writeToParcel wrote
 * them.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionData implements Parcelable {
	boolean current, crypto;
	String date, url;
	long timestamp, filesize;

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDate() {
		return date;
	}
	public long getFilesize() {
		return filesize;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getUrl() {
		return url;
	}
	public boolean isCrypto() {
		return crypto;
	}
	public boolean isCurrent() {
		return current;
	}

	public void setCrypto(boolean crypto) {
		this.crypto = crypto;
	}
	public void setCurrent(boolean current) {
		this.current = current;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The array length here must match the two-slot array the reader allocates.
		out.writeBooleanArray(new boolean[]{current, crypto});
		out.writeString(date);
		out.writeLong(timestamp);
		out.writeString(url);
		out.writeLong(filesize);
	}
	public static final Creator<VersionData> CREATOR = new Creator<VersionData>() {
		@Override
		public VersionData createFromParcel(Parcel in) {
			return new VersionData(in);
		}

		@Override
		public VersionData[] newArray(int size) {
			return new VersionData[size];
		}
	};

	/**
	 * Only CREATOR can build instances from outside this class, because this private constructor
	 * is the only one declared.
	 */
	private VersionData(Parcel in) {
		boolean[] flags=new boolean[2];
		in.readBooleanArray(flags);
		current = flags[0];
		// Swapping the indexes would silently swap the two flags, since both are plain booleans.
		crypto = flags[1];
		date = in.readString();
		timestamp = in.readLong();
		url = in.readString();
		filesize = in.readLong();
	}
}
