package com.garsanex.api;

import java.util.ArrayList;

/**
 * A folder listing or search reply. data is read only when results is above 0.
 */
public class FileInfoArray {

    private boolean error;
    private int code;
    private int results;
    private ArrayList<FileInfo> data;

    public int getCode() {
        return code;
    }

    public ArrayList<FileInfo> getData() {
        return data;
    }

    public int getResults() {
        return results;
    }

    public boolean isError() {
        return error;
    }
}
