/*
 * Tracks one file for upload: the library's UploadFile, a file name, a size, an integer progress
 * value and an upload task id. These fields move through a Parcel. The public constructor leaves
 * taskId null until setTaskId is called. writeToParcel and the private constructor share the order
 * uploadFile, filename, progress, filesize, taskId.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

import net.gotev.uploadservice.UploadFile;

public class UploadFileInfo implements Parcelable {
	UploadFile uploadFile;
	String filename, taskId;
	int progress;
	long filesize;

	@Override
	public int describeContents() {
		return 0;
	}

	public String getFilename() {
		return filename;
	}
	public long getFilesize() {
		return filesize;
	}
	public int getProgress() {
		return progress;
	}
	public String getTaskId() {
		return taskId;
	}
	public UploadFile getUploadFile() {
		return uploadFile;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public void setUploadFile(UploadFile uploadFile) {
		this.uploadFile = uploadFile;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeParcelable records the object's class name with its data, and the reader needs a
		// class loader to resolve it; a null uploadFile is written as a null marker and read back
		// as null.
		out.writeParcelable(uploadFile, 0);
		out.writeString(filename);
		out.writeInt(progress);
		out.writeLong(filesize);
		out.writeString(taskId);
	}
	public static final Creator<UploadFileInfo> CREATOR = new Creator<UploadFileInfo>() {
		@Override
		public UploadFileInfo createFromParcel(Parcel in) {
			return new UploadFileInfo(in);
		}

		@Override
		public UploadFileInfo[] newArray(int size) {
			return new UploadFileInfo[size];
		}
	};

	private UploadFileInfo(Parcel in) {
		// The class loader of this class is used to find the UploadFile class named in the parcel.
		uploadFile = in.readParcelable(getClass().getClassLoader());
		filename = in.readString();
		progress = in.readInt();
		filesize = in.readLong();
		taskId = in.readString();
	}

	/**
	 * The caller supplies the starting progress and size; the constructor copies the values
	 * without checking them.
	 */
	public UploadFileInfo(UploadFile uploadFile, String filename, int progress,
			long filesize) {
		super();
		this.uploadFile = uploadFile;
		this.filename = filename;
		this.progress = progress;
		this.filesize = filesize;
		// No upload task exists yet when this is built, so the id starts as null.
		this.taskId = null;
	}
}
