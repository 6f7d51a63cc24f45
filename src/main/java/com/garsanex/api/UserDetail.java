package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user an item is shared with. sid identifies the share itself and is what share-stop takes.
 */
public class UserDetail implements Parcelable {

    private String sid;
    private int userId;
    private String name;
    private String email;

    private UserDetail(Parcel in) {
        sid = in.readString();
        userId = in.readInt();
        name = in.readString();
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(email);
    }

    public static final Parcelable.Creator<UserDetail> CREATOR = new Parcelable.Creator<UserDetail>() {
        public UserDetail createFromParcel(Parcel in) {
            return new UserDetail(in);
        }

        public UserDetail[] newArray(int size) {
            return new UserDetail[size];
        }
    };
}
