/*
 * Holds an error flag, message, id, filename and a list of RelativePath entries. Every field
 * starts non-null, with id -1 and an empty list.
 */
package com.garsanex.api;

import java.util.ArrayList;
import java.util.List;

public class PathResponse {

    private boolean error;
    private String message;
    private long id;
    private String filename;
    private List<RelativePath> paths;

    public PathResponse() {

        error = false;
        message = "";
        id = -1;
        filename = "";
        // getPaths returns this list itself, so entries a caller adds to it change this response's
        // contents.
        paths = new ArrayList<>();
    }

    public String getFilename() {
        return filename;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public List<RelativePath> getPaths() {
        return paths;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;

    }

    public void setPaths(List<RelativePath> paths) {
        // Stores the given list without copying it; passing null makes getPaths return null.
        this.paths = paths;
    }

    @Override
    public String toString() {
        // Prints only error and message, leaving out id, filename and paths.
        return "error="+ error + ", message=" + message;
    }

}
