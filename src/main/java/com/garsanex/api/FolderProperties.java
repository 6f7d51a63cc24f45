/*
 * Holds the summary of one folder: id, name, modification time, counts of subfolders and files,
 * total size, crypto and ownership ints, and an optional nested OwnerProperties. It is handed
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * move the fields in one fixed order, writing and reading the nested owner as its own Parcelable,
 * and CREATOR rebuilds instances.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class FolderProperties implements Parcelable {

    private boolean error;
    private int isFolder;
    /**
     * crypto is given 0 explicitly, while the other numeric fields rely on Java's zero default, so
     * folderId starts at 0 here rather than -1 as in FileInfo.
     */
    private int crypto = 0;
    private long folderId;
    private String filename;
    private long moddate;
    private int num_folders;
    private int num_files;
    private long total_size;
    private int isOwner;
    /**
     * Starts null; getOwner returns null until setOwner runs or a parcel carrying an owner is
     * read.
     */
    private OwnerProperties owner = null;

    public int getCrypto() {
        return crypto;
    }

    public String getFilename() {
        return filename;
    }

    public long getFolderId() {
        return folderId;
    }

    public int getIsFolder() {
        return isFolder;
    }

    public int getIsOwner() {
        return isOwner;
    }

    public long getModdate() {
        return moddate;
    }

    public int getNum_files() {
        return num_files;
    }

    public int getNum_folders() {
        return num_folders;
    }

    public OwnerProperties getOwner() {
        return owner;
    }

    public long getTotal_size() {
        return total_size;
    }

    public boolean isError() {
        return error;
    }

    public void setCrypto(int crypto) {
        this.crypto = crypto;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public void setIsOwner(int isOwner) {
        this.isOwner = isOwner;
    }

    public void setModdate(long moddate) {
        this.moddate = moddate;
    }

    public void setNum_files(int num_files) {
        this.num_files = num_files;
    }

    public void setNum_folders(int num_folders) {
        this.num_folders = num_folders;
    }

    public void setOwner(OwnerProperties owner) {
        this.owner = owner;
    }

    public void setTotal_size(long total_size) {
        this.total_size = total_size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The Parcel constructor reads in exactly this order: int, int, long, string, long, int,
        // int, long, int, then the owner; a field added here must take the same position there.
        dest.writeInt(isFolder);
        dest.writeInt(crypto);
        dest.writeLong(folderId);
        dest.writeString(filename);
        dest.writeLong(moddate);
        dest.writeInt(num_folders);
        dest.writeInt(num_files);
        dest.writeLong(total_size);
        dest.writeInt(isOwner);
        // writeParcelable also accepts a null owner and records it, so an entry without an owner
        // is read back with owner null.
        dest.writeParcelable(owner, 0);
    }

    private FolderProperties(Parcel in) {

        isFolder = in.readInt();
        crypto = in.readInt();
        folderId = in.readLong();
        filename = in.readString();
        moddate = in.readLong();
        num_folders = in.readInt();
        num_files = in.readInt();
        total_size = in.readLong();
        isOwner = in.readInt();
        // Uses this class's loader to resolve the owner's class from the parcel; the result is
        // null when null was written.
        owner = in.readParcelable(getClass().getClassLoader());
    }

    public FolderProperties() {

    }

    public static final Parcelable.Creator<FolderProperties> CREATOR = new Parcelable.Creator<FolderProperties>() {
        public FolderProperties createFromParcel(Parcel in) {
            return new FolderProperties(in);
        }
        public FolderProperties[] newArray(int size) {
            return new FolderProperties[size];
        }
    };
}
