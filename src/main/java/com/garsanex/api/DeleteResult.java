package com.garsanex.api;

public class DeleteResult {

    private boolean error;
    private String message;

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }
}
