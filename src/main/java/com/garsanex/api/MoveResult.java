package com.garsanex.api;

/**
 * Reply to a move or rename: id is the moved or renamed item.
 */
public class MoveResult {

    private boolean error;
    private int code;
    private long id;

    public int getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public boolean isError() {
        return error;
    }
}
