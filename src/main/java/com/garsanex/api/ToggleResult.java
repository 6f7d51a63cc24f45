package com.garsanex.api;

public class ToggleResult {

    private boolean error;

    public boolean isError() {
        return error;
    }
}
