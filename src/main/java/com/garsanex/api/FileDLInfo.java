package com.garsanex.api;

/**
 * One entry of a batch download reply: a file id and its download URL.
 */
public class FileDLInfo {

    private long id;
    private String url;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
