/*
 * Holds one usage record, used for both storage and bandwidth in StatsInfo: used, max and free
 * amounts, a percentage and a readable maximum. Each value is stored as given and none is computed
 * from another, so free and pcent agree with used and max only if the source supplies them that
 * way. The private Parcel constructor is the only constructor, so other classes obtain instances
 * through CREATOR.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage or Bandwidth info container
 */

public class StorageInfo implements Parcelable {

    private long used;
    private long max;
    private long free;
    private int pcent;
    private String max_human;

    /**
     * Reads three longs, an int and a string, in the order writeToParcel writes them.
     */
    private StorageInfo(Parcel in) {
        used = in.readLong();
        max = in.readLong();
        free = in.readLong();
        pcent = in.readInt();
        max_human = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getFree() {
        return free;
    }

    public long getMax() {
        return max;
    }

    public String getMax_human() {
        return max_human;
    }

    public int getPcent() {
        return pcent;
    }

    public long getUsed() {
        return used;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setMax_human(String max_human) {
        this.max_human = max_human;
    }

    public void setPcent(int pcent) {
        this.pcent = pcent;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    /**
     * The field order here must match the constructor: used, max, free, pcent, max_human.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(used);
        dest.writeLong(max);
        dest.writeLong(free);
        dest.writeInt(pcent);
        dest.writeString(max_human);
    }

    public static final Parcelable.Creator<StorageInfo> CREATOR = new Parcelable.Creator<StorageInfo>() {
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }

        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };
}
