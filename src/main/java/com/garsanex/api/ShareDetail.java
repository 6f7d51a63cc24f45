/*
 * Holds one share of an item and passes it between components as a Parcelable: its id, message,
 * link, the users it is shared with, an optional public link, and flags for error, public access
 * and password. In the parcel layout, each UserDetail and the PublinkDetail are nested as separate
 * parcelables between the scalar fields and a final three-flag array. Other classes obtain
 * instances through CREATOR, since the one constructor is private and reads a Parcel.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A share details object.
 * This object represents a sharing object.
 */
public class ShareDetail implements Parcelable {

    private boolean error;
    private long id;
    private int numUsers;
    private String message;
    private String link;
    private ArrayList<UserDetail> users;
    private PublinkDetail public_link;
    private boolean isPublic;
    private boolean password;

    /**
     * Reads id, the user count, message and link, then exactly that many UserDetail entries, then
     * the public link and the flags. The count read here is the list size that writeToParcel
     * stored, which need not equal the sender's numUsers field.
     */
    private ShareDetail(Parcel in) {
        id = in.readLong();
        numUsers = in.readInt();
        message = in.readString();
        link = in.readString();

        users = new ArrayList<>();
        for (int i = 0; i < numUsers; i++) {
            // Resolved with ShareDetail's class loader, which also loads UserDetail from the same
            // package.
            UserDetail user = in.readParcelable(getClass().getClassLoader());
            users.add(user);
        }

        // Null when the sender wrote a null public link, since writeParcelable and readParcelable
        // both allow null.
        public_link = in.readParcelable(getClass().getClassLoader());

        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);

        error = flags[0];
        isPublic = flags[1];
        password = flags[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public int getNumUsers() {
        return numUsers;
    }

    public PublinkDetail getPublic_link() {
        return public_link;
    }

    public ArrayList<UserDetail> getUsers() {
        return users;
    }

    public boolean isError() {
        return error;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumUsers(int numUsers) {
        this.numUsers = numUsers;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setPublic(boolean _public) {
        isPublic = _public;
    }

    public void setPublic_link(PublinkDetail public_link) {
        this.public_link = public_link;
    }

    public void setUsers(ArrayList<UserDetail> users) {
        this.users = users;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // A null users list is replaced by an empty one on this object, so the count written below
        // is 0 and the reader still gets an empty list.
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
        // The count slot holds the list size, not numUsers: with numUsers 5 and two users, the
        // copy reads 2 and sets its numUsers to 2.
        dest.writeInt(this.users.size());
        dest.writeString(message);
        dest.writeString(link);

        for (int i = 0; i < users.size(); i++) {
            dest.writeParcelable(this.users.get(i), 0);
        }

        dest.writeParcelable(public_link, 0);
        // The order error, isPublic, password must match the flag indices read in the constructor.
        dest.writeBooleanArray(new boolean[]{
                error,
                isPublic,
                password
        });
    }

    public static final Parcelable.Creator<ShareDetail> CREATOR = new Parcelable.Creator<ShareDetail>() {
        public ShareDetail createFromParcel(Parcel in) {
            return new ShareDetail(in);
        }

        public ShareDetail[] newArray(int size) {
            return new ShareDetail[size];
        }
    };
}
