/*
 * Pairs an error flag with a list of FileDLInfo entries; the list stays null until setUrls is
 * called, and getUrls returns that same list.
 */
package com.garsanex.api;

import java.util.ArrayList;

public class BatchDownloadResponse {

    private boolean error;
    private ArrayList<FileDLInfo> urls;

    public ArrayList<FileDLInfo> getUrls() {
        return urls;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setUrls(ArrayList<FileDLInfo> urls) {
        this.urls = urls;
    }

}
