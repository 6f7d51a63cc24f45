/*
 * Plain holder for an upload reply: an error flag, one upload URL and a list of endpoint strings.
 * It is not Parcelable.
 */
package com.garsanex.api;

import java.util.List;

public class UploadInfo {
	private boolean error;
	private String uploadUrl;
	/**
	 * Stays null until setUpload_endpoints runs, so callers must check before iterating.
	 */
	private List<String> upload_endpoints;

	public String getUploadUrl() {
		return uploadUrl;
	}
	public List<String> getUpload_endpoints() {
		return upload_endpoints;
	}
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	public void setUploadUrl(String stringData) {
		this.uploadUrl = stringData;
	}
	public void setUpload_endpoints(List<String> upload_endpoints) {
		this.upload_endpoints = upload_endpoints;
	}
}
