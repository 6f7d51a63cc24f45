/*
 * Bundles the account's storage and bandwidth figures, each a StorageInfo, with a result code, an
 * error flag and a statTime value, and passes them between components as a Parcelable. The
 * convenience getters read through to the nested objects and fall back to 0 or "0" when one is
 * missing, so callers need no null checks for those numbers. writeToParcel and the private Parcel
 * constructor share one field order.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object with storage and bandwidth stats for the account
 */
public class StatsInfo implements Parcelable {
    private boolean error = false;
    private int code;
    private StorageInfo storage;
    private StorageInfo bandwidth;
    private long statTime = 0;

    public StatsInfo() {
        ;
    }

    /**
     * Reads error, code, storage, bandwidth and statTime in writeToParcel order. A nested
     * StorageInfo written as null comes back as null.
     */
    private StatsInfo(Parcel in) {
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);

        error = bools[0];
        code = in.readInt();
        storage = in.readParcelable(getClass().getClassLoader());
        bandwidth = in.readParcelable(getClass().getClassLoader());
        statTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public StorageInfo getBandwidth() {
        return bandwidth;
    }

    /**
     * Returns the maximum bandwidth, or 0 when bandwidth is unset; getBused works the same way for
     * the amount used.
     */
    public long getBmax() {
        if (bandwidth != null)
            return bandwidth.getMax();
        return 0L;
    }

    public long getBused() {
        if (bandwidth != null)
            return bandwidth.getUsed();
        return 0L;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the storage maximum as text from StorageInfo, or "0" when there is no storage
     * object.
     */
    public String getDiskQuotaHuman() {
        if (storage != null)
            return storage.getMax_human();
        return "0";
    }

    public long getDisk_quota() {
        if (storage != null)
            return storage.getMax();
        return 0L;
    }

    public long getDisk_usage() {
        if (storage != null)
            return storage.getUsed();
        return 0L;
    }

    public long getStatTime() {
        return statTime;
    }

    public StorageInfo getStorage() {
        return storage;
    }

    public boolean isError() {
        return error;
    }

    public void setBandwidth(StorageInfo bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setStatTime(long statTime) {
        this.statTime = statTime;
    }

    public void setStorage(StorageInfo storage) {
        this.storage = storage;
    }

    /**
     * Missing storage or bandwidth prints as 0 / 0, and statTime is divided by 1000 with integer
     * division. For example, used 500, max 1000, no bandwidth and statTime 12345 give "storage:
     * 500 / 1000, bandwidth: 0 / 0, time=12".
     */
    public String toString() {
        long u = 0;
        long m = 0;
        if (storage != null) {
            u = storage.getUsed();
            m = storage.getMax();
        }

        long bu = 0;
        long bm = 0;
        if (bandwidth != null) {
            bu = bandwidth.getUsed();
            bm = bandwidth.getMax();
        }

        return "storage: " + u + " / " + m + ", bandwidth: " + bu + " / " + bm + ", time=" + (statTime / 1000);
    }

    /**
     * Wraps error in a one-element array to match the constructor's readBooleanArray.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{
                error
        });
        dest.writeInt(code);
        dest.writeParcelable(storage, 0);
        dest.writeParcelable(bandwidth, 0);
        dest.writeLong(statTime);
    }

    public static final Parcelable.Creator<StatsInfo> CREATOR = new Parcelable.Creator<StatsInfo>() {
        public StatsInfo createFromParcel(Parcel in) {
            return new StatsInfo(in);
        }

        public StatsInfo[] newArray(int size) {
            return new StatsInfo[size];
        }
    };
}
