/*
 * Stores one file entry of a recursive listing: its id, containing folder id, name, relative and
 * full paths, size and modification value. It has no defaults and no logic, so strings are null
 * and numbers are zero until their setters run. RecursiveListing keeps these entries in a list.
 */
package com.garsanex.api;

/**
 * A file response object for recursive listing.
 */

public class RecursiveFile {
    private long id;
    private long folderId;
    private String filename;
    private String relPath;
    private String fullPath;
    private long filesize;
    /**
     * Returned exactly as set, with no conversion of any kind.
     */
    private long filemod;

    public long getFilemod() {
        return filemod;
    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public long getId() {
        return id;
    }

    public String getRelPath() {
        return relPath;
    }

    public void setFilemod(long filemod) {
        this.filemod = filemod;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRelPath(String relPath) {
        this.relPath = relPath;
    }
}
