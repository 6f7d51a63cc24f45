package com.garsanex.api;

/**
 * Reply to a registration confirmation: the new token and the user's auth data.
 */
public class RegInfo {

    private boolean error;
    private int code;
    private String message;
    private String token;
    private AuthData auth_data;

    public AuthData getAuth_data() {
        return auth_data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public boolean isError() {
        return error;
    }
}
