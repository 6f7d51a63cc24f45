package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The owner of a shared folder: display name and avatar URL.
 */
public class OwnerProperties implements Parcelable {

    private String name;
    private String avatar;

    private OwnerProperties(Parcel in) {
        name = in.readString();
        avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(avatar);
    }

    public static final Parcelable.Creator<OwnerProperties> CREATOR = new Parcelable.Creator<OwnerProperties>() {
        public OwnerProperties createFromParcel(Parcel in) {
            return new OwnerProperties(in);
        }

        public OwnerProperties[] newArray(int size) {
            return new OwnerProperties[size];
        }
    };
}
