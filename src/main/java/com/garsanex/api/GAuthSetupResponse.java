/*
 * Holds an error flag, a secret string and a message, and moves them across Parcels. The fields
 * are package-private, so code in the same package can read and write them directly as well as
 * through the accessors.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GAuthSetupResponse implements Parcelable{

    boolean error;
    String secret;
    String message;

    /**
     * Both strings start empty rather than null.
     */
    public GAuthSetupResponse() {

        error = false;
        secret = "";
        message = "";
    }

    public String getMessage() {
        return message;
    }

    public String getSecret() {
        return secret;
    }


    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The flag travels first as a one-element boolean array, followed by secret and then
        // message, the same order the Parcel constructor reads.
        boolean[] bools = new boolean[1];

        bools[0] = error;

        dest.writeBooleanArray(bools);
        dest.writeString(secret);
        dest.writeString(message);

    }

    private GAuthSetupResponse(Parcel in) {
        boolean[] bools = new boolean[1];

        // readBooleanArray fills the array passed in, whose length must match the one written,
        // which is one.
        in.readBooleanArray(bools);

        error = bools[0];
        secret = in.readString();
        message = in.readString();

    }

    public static final Creator<GAuthSetupResponse> CREATOR = new Creator<GAuthSetupResponse>() {

        public GAuthSetupResponse createFromParcel(Parcel in) {
            return new GAuthSetupResponse(in);
        }

        public GAuthSetupResponse[] newArray(int size) {
            return new GAuthSetupResponse[size];
        }
    };

}
