/*
 * Holds a reply listing versions: an error flag, a message, a filename and a list of VersionData
 * entries. Unlike its entries, the reply itself is not Parcelable.
 */
package com.garsanex.api;

import java.util.ArrayList;

public class VersionsResponse {
	boolean error;
	String message, filename;
	ArrayList<VersionData> versions;

	public VersionsResponse() {
		error = false;
		// versions is not initialized here and stays null until setVersions runs, so callers must
		// check for null before iterating.
		message = filename = "";
	}

	public String getFilename() {
		return filename;
	}
	public String getMessage() {
		return message;
	}
	public ArrayList<VersionData> getVersions() {
		return versions;
	}
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setVersions(ArrayList<VersionData> versions) {
		this.versions = versions;
	}
}
