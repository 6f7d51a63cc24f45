/*
 * Holds an error flag, a code, a method and a hash string made of parts joined by "::", from which
 * getHash and getSalt extract the second and third parts on each call.
 */
package com.garsanex.api;

public class CryptoStatus {

    private boolean error;
    private String method;
    private String hash;
    private String salt;
    private int code;

    public CryptoStatus() {

        error = false;
        method = "";
        hash = "";
        salt = "";
        code = 0;
    }

    public int getCode() {
        return code;
    }

    public String getHash() {

        String[] elements = hash.split("::");

        // Exactly three parts are needed and the middle one must be 64 characters long, otherwise
        // "" is returned; split drops trailing empty parts, so "a::b::" yields two parts and gives
        // "".
        if(elements.length == 3) {

            if(elements[1].length() == 64) {
                return elements[1];
            }
        }

        return "";
    }

    public String getMethod() {

        // A null method set through setMethod is replaced by "" on the first read.
        if(method == null) {
            method = "";
        }

        return method;
    }

    public String getSalt() {

        String[] elements = hash.split("::");

        if(elements.length != 3) {
            return "";
        }

        // The third part overwrites whatever setSalt stored, so the field holds the last
        // successful extraction.
        salt = elements[2];

        return salt;
    }

    public boolean isError() {
        return error;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    public String toString() {
        // Returns an empty string, so printing the object shows no field values.
        return "";
    }
}
