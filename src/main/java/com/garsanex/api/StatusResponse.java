package com.garsanex.api;

/**
 * The common reply: error flag, message and code, plus the url, id, folderId or time_unix some
 * requests add.
 */
public class StatusResponse {

    private boolean error;
    private String message;
    private int code;
    private String url;
    private long id;
    private long folderId;
    private long time_unix;

    public int getCode() {
        return code;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getTime_unix() {
        return time_unix;
    }

    public String getUrl() {
        return url;
    }

    public boolean isError() {
        return error;
    }
}
