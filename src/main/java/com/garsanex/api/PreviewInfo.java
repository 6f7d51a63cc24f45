/*
 * Plain holder for a file's preview data: size, names, extension, type, preview content, download
 * address and an error flag. It is not Parcelable and only stores and returns values.
 */
package com.garsanex.api;

/**
 * Item information used for file preview
 */

public class PreviewInfo {
    /**
     * Fields are package-private and start as false, zero or empty strings, so the getters return
     * no null until a setter passes one.
     */
    boolean error = false;
    long filesize = 0;
    String originalFilename = "";
    String filename = "";
    String extension = "";
    String fileType = "";
    String preview = "";
    String download_url = "";

    public String getDownload_url() {
        return download_url;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the size as a long; it stays 0 until setFilesize is called.
     */
    public long getFilesize() {
        return filesize;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getPreview() {
        return preview;
    }

    public boolean isError() {
        return error;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
