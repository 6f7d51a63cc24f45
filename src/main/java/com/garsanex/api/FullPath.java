package com.garsanex.api;

public class FullPath {

    private boolean error;
    private String message;
    private String path;

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    public boolean isError() {
        return error;
    }
}
