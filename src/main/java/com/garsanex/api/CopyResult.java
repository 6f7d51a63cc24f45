/*
 * Plain holder for an error flag, a message and two ids, fileId and newfileId, stored and returned
 * unchanged; the ids start at 0 and the message at null until set.
 */
package com.garsanex.api;

public class CopyResult {

    private boolean error;
    private long fileId;
    private long newfileId;
    private String message;

    public long getFileId() {
        return fileId;
    }

    public String getMessage() {
        return message;
    }

    public long getNewfileId() {
        return newfileId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNewfileId(long newfileId) {
        this.newfileId = newfileId;
    }
}
