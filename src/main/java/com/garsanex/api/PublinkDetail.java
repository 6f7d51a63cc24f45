/*
 * Holds the settings and counters of one public link to a shared item and moves them across
 * component boundaries as a Parcelable. The only constructor is private and reads from a Parcel,
 * so other classes obtain instances through CREATOR, for example when ShareDetail reads its
 * public_link, and then change fields through the setters. writeToParcel and that constructor use
 * an order that differs from the field declarations, and the two must stay in step.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A public link object.
 * This object represents a public link to a shared item.
 */

public class PublinkDetail implements Parcelable {

    private int dl_block;
    private int direct_dl;
    private String password;
    private int max_dl;
    private String id;
    private String expires;
    private String date;
    private int user_id;
    private String type;
    private int downloads;
    private long item_id;

    /**
     * Reads eleven values by position: id, user_id, date, item_id, type, password, expires, and
     * then the four ints max_dl, dl_block, downloads and direct_dl. Reordering either side shifts
     * values into the wrong fields without any error.
     */
    private PublinkDetail(Parcel in) {
        id = in.readString();
        user_id = in.readInt();
        date = in.readString();
        item_id = in.readLong();
        type = in.readString();
        password = in.readString();
        expires = in.readString();
        max_dl = in.readInt();
        dl_block = in.readInt();
        downloads = in.readInt();
        direct_dl = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public int getDirect_dl() {
        return direct_dl;
    }

    public int getDl_block() {
        return dl_block;
    }

    public int getDownloads() {
        return downloads;
    }

    public String getExpires() {
        return expires;
    }

    public String getId() {
        return id;
    }

    public long getItem_id() {
        return item_id;
    }

    public int getMax_dl() {
        return max_dl;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public int getUser_id() {
        return user_id;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public void setDirect_dl(int direct_dl) {
        this.direct_dl = direct_dl;
    }

    public void setDl_block(int dl_block) {
        this.dl_block = dl_block;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItem_id(long item_id) {
        this.item_id = item_id;
    }

    public void setMax_dl(int max_dl) {
        this.max_dl = max_dl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Writes the same eleven values in the order the constructor reads them. item_id is the only
     * long, so moving it past an int would corrupt every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(user_id);
        dest.writeString(date);
        dest.writeLong(item_id);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeString(expires);
        dest.writeInt(max_dl);
        dest.writeInt(dl_block);
        dest.writeInt(downloads);
        dest.writeInt(direct_dl);
    }

    /**
     * Parcel.readParcelable uses this, including when called from ShareDetail, to rebuild a public
     * link.
     */
    public static final Parcelable.Creator<PublinkDetail> CREATOR = new Parcelable.Creator<PublinkDetail>() {
        public PublinkDetail createFromParcel(Parcel in) {
            return new PublinkDetail(in);
        }

        public PublinkDetail[] newArray(int size) {
            return new PublinkDetail[size];
        }
    };
}
