package com.garsanex.api;

import java.util.ArrayList;

/**
 * An object that represents a recursive listing (flat listing) of
 * all files and sub-folders of a folder.
 */

public class RecursiveListing {
    private ArrayList<RecursiveFile> files;
    private boolean error = false;

    public ArrayList<RecursiveFile> getFiles() {
        return files;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Keeps the caller's list itself, not a copy. files stays null until this is called.
     */
    public void setFiles(ArrayList<RecursiveFile> files) {
        this.files = files;
    }
}
