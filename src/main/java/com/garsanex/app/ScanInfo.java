package com.garsanex.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsanex.api.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class ScanInfo implements Parcelable {
    private long id;
    private int userId;
    private long ovFileId;
    private String title;      // friendly filename/title
    private String filename;   // filename including extension
    private String path;
    private FileType fileType;
    private boolean excluded;
    private long fileSize;     // size in bytes
    /**
     * Created lazily by addFolder or addFolders. A Parcel round trip of an empty list also leaves
     * it null.
     */
    List<String> folders;//null by default
    private Uri uri;
    private boolean crypto;

    private long date; // last modified

    ScanInfo() {
        userId = 0;
        title = "";
        filename = "";
        path = "";
        fileType = FileType.DOCUMENT;
        excluded = false;
        fileSize = 0;
        folders = null;

        uri = null;
        crypto = false;
        date = 0;
        ovFileId = 0;
    }

    public boolean isCrypto() {
        return crypto;
    }

    public void setCrypto(boolean crypto) {
        this.crypto = crypto;
    }

    long getDate() {
        return date;
    }

    void setDate(long date) {
        this.date = date;
    }

    /**
     * Starts from the same defaults as the empty constructor, then copies the id, name,
     * modification date, size and crypto flag. path is always set to "", while title, userId and
     * ovFileId keep their defaults.
     */
    ScanInfo(FileInfo fileInfo) {
        userId = 0;
        title = "";
        filename = "";
        path = "";
        fileType = FileType.DOCUMENT;
        excluded = false;
        fileSize = 0;
        folders = null;

        uri = null;
        crypto = false;
        date = 0;
        ovFileId = 0;

        setId(fileInfo.getId());
        setFilename(fileInfo.getFilename());
        setDate(fileInfo.getFilemod());
        AppUtils.writeLog("scaninfo: date " + fileInfo.getFilemod() + " for file " + fileInfo.getFilename());

        setPath("");

        setFileSize(fileInfo.getFilesize());
        setCrypto(fileInfo.isCrypto() == 1);

        // Each listed server type name maps to its FileType, and any other value keeps the
        // DOCUMENT default. A null type makes the string switch throw NullPointerException.
        switch (fileInfo.getFileType()) {
            case "audio":
                setFileType(FileType.AUDIO);
                break;

            case "video":
                setFileType(FileType.VIDEO);
                break;

            case "image":
                setFileType(FileType.IMAGE);
                break;

            case "document":
                setFileType(FileType.DOCUMENT);
                break;

            default:
                break;
        }
    }

    void addFolder(String name) {
        if (folders == null) {
            folders = new ArrayList<>();
        }

        folders.add(name);
    }

    /**
     * A null argument adds nothing but still creates the empty list, so folders is non-null
     * afterwards.
     */
    void addFolders(List<String> newFolders) {
        if (newFolders == null) {
            newFolders = new ArrayList<>();
        }

        if (folders == null) {
            folders = new ArrayList<>();
        }

        folders.addAll(newFolders);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return filename + ":" + fileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back in this order. uri is not written, so it comes back
        // null.
        dest.writeLong(id);
        dest.writeInt(userId);
        dest.writeLong(ovFileId);
        dest.writeString(title);
        dest.writeString(filename);
        dest.writeString(path);
        // Written as the enum name. valueOf on the reading side needs this name to match a current
        // constant.
        dest.writeString(fileType.name());
        dest.writeLong(fileSize);
        dest.writeLong(date);

        boolean booleans[] = {excluded, crypto};
        dest.writeBooleanArray(booleans);
        // A written empty list reads back as null folders.
        dest.writeStringList(folders);
    }

    public static final Creator<ScanInfo> CREATOR = new Creator<ScanInfo>() {
        @Override
        public ScanInfo createFromParcel(Parcel source) {
            return new ScanInfo(source);
        }

        @Override
        public ScanInfo[] newArray(int size) {
            return new ScanInfo[size];
        }
    };

    private ScanInfo(Parcel parcel) {
        userId = 0;
        title = "";
        filename = "";
        path = "";
        fileType = FileType.DOCUMENT;
        excluded = false;
        fileSize = 0;
        folders = null;

        uri = null;
        crypto = false;
        date = 0;
        ovFileId = 0;

        id = parcel.readLong();
        userId = parcel.readInt();
        ovFileId = parcel.readLong();
        title = parcel.readString();
        filename = parcel.readString();
        path = parcel.readString();
        // valueOf throws IllegalArgumentException when the name matches no constant.
        fileType = FileType.valueOf(parcel.readString());
        fileSize = parcel.readLong();
        date = parcel.readLong();

        boolean booleans[] = new boolean[2];
        // The array length of two matches the excluded and crypto pair that writeToParcel writes.
        parcel.readBooleanArray(booleans);
        excluded = booleans[0];
        crypto = booleans[1];

        // Reads into a temporary list, and only a non-empty result replaces folders, so an empty
        // written list leaves folders null.
        List<String> tmp = new ArrayList<>();
        parcel.readStringList(tmp);
        if (!tmp.isEmpty()) {
            folders = new ArrayList<>(tmp);
        }
    }

    /**
     * Compares filenames and gives false when either name is null, even when both are.
     */
    private boolean nameEquals(Object o) {
        if (!(o instanceof ScanInfo))
            return false;

        ScanInfo r = (ScanInfo) o;

        String filenameLocal = this.getFilename();
        return !(filenameLocal == null || r.getFilename() == null) &&
                filenameLocal.equals(r.getFilename());
    }

    /**
     * Both branches compare filenames in the same way, so the crypto flag does not change the
     * result. Two objects with null names are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScanInfo))
            return false;

        ScanInfo r = (ScanInfo) o;

        if (isCrypto()) {
            // when crypto, compare by name only
            return nameEquals(o);
        } else {
            String filenameLocal = this.getFilename();
            return !(filenameLocal == null || r.getFilename() == null) &&
                    filenameLocal.equals(r.getFilename());
        }
    }

    @Override
    public int hashCode() {
        String filenameLocal = this.getFilename();
        return filenameLocal == null ? 0 : filenameLocal.hashCode();
    }

    public void setUserId(int id) {
        userId = id;
    }

    public int getUserId() {
        return userId;
    }

    public long getOvFileId() {
        return ovFileId;
    }

    public void setOvFileId(long id) {
        ovFileId = id;
    }
}
