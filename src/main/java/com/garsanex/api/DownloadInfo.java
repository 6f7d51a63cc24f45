/*
 * Holds an error flag, message, code, file id, name, size and three URL strings. Most accessors
 * store and return values unchanged; the two exceptions are getFilename, which decodes on read,
 * and setCode, which also hands the code on.
 */
package com.garsanex.api;

import com.garsanex.app.APIRequest;
import com.garsanex.app.AppUtils;

public class DownloadInfo {

    private boolean error;
    private String message;
    private long fileId;
    private String filename;
    private long filesize;
    private String url;
    private String preview;
    private String download_url;
    private int code;


    public DownloadInfo() {
    }

    public int getCode() {
        return code;
    }

    public String getDownload_url() {
        return download_url;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFilename() {
        // The field keeps the text exactly as given to setFilename; APIRequest.urlDecode runs on
        // every read rather than once when the name is stored.
        return APIRequest.urlDecode(filename);
    }

    public long getFilesize() {
        return filesize;
    }

    public String getMessage() {
        return message;
    }

    public String getPreview() {
        return preview;
    }

    public String getUrl() {
        return url;
    }

    public boolean isError() {
        return error;
    }

    public void setCode(int code) {
        this.code = code;
        // Setting the code is not a plain assignment: every value, 0 included, is stored first and
        // then passed to AppUtils.handleResult.
        AppUtils.handleResult(code);
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
