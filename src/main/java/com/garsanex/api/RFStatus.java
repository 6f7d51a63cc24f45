/*
 * Stores the state of one request-a-file link and passes it between components as a Parcelable:
 * its id, address, expiry, share date, comment, message and whether the request is open. The
 * private Parcel constructor is the only constructor, so other classes get instances from CREATOR
 * and can then change them through setters. Strings are parcelled one by one, and the two flags
 * travel together as one boolean array.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Request a File status object.
 * Represents status for a single "Request a File" link
 */

public class RFStatus implements Parcelable {

    /**
     * Fields are package-private with no initializers, so strings stay null and flags stay false
     * until they are set.
     */
    String link_id;
    boolean error;
    String expire;
    String comment;
    String date_shared;
    String message;
    String link;
    boolean request_open;

    /**
     * Reads the six strings in writeToParcel order, then the flag array.
     */
    private RFStatus(Parcel in) {
        link_id = in.readString();
        expire = in.readString();
        comment = in.readString();
        date_shared = in.readString();
        message = in.readString();
        link = in.readString();

        // The length must be two to match the array written in writeToParcel, because
        // Parcel.readBooleanArray throws when the stored length differs.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);

        // Index 0 is error and index 1 is request_open, the same order used when writing.
        error = flags[0];
        request_open = flags[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getComment() {
        return comment;
    }

    public String getDate_shared() {
        return date_shared;
    }

    public String getExpire() {
        return expire;
    }

    public String getLink() {
        return link;
    }

    public String getLink_id() {
        return link_id;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }

    public boolean isRequest_open() {
        return request_open;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate_shared(String date_shared) {
        this.date_shared = date_shared;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLink_id(String link_id) {
        this.link_id = link_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequest_open(boolean request_open) {
        this.request_open = request_open;
    }

    /**
     * A new field must be added at the same position here and in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link_id);
        dest.writeString(expire);
        dest.writeString(comment);
        dest.writeString(date_shared);
        dest.writeString(message);
        dest.writeString(link);
        dest.writeBooleanArray(new boolean[]{
                error,
                request_open
        });
    }

    public static final Parcelable.Creator<RFStatus> CREATOR = new Parcelable.Creator<RFStatus>() {
        public RFStatus createFromParcel(Parcel in) {
            return new RFStatus(in);
        }

        public RFStatus[] newArray(int size) {
            return new RFStatus[size];
        }
    };
}
