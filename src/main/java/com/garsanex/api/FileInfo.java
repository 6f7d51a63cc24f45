/*
 * Holds one file or folder entry and lets alternative field names feed shared fields: fn and title
 * set filename, fs and size set filesize, m, moddate and timestamp set filemod, pid and parentId
 * set folderId, and type and fileType mirror each other. Because these setters overwrite the
 * shared field, whichever alias is set last wins. getFilename turns the stored name into display
 * text, decrypting it with ActivityBrowser.encryptionKey when crypto is 1, replacing HTML entities
 * and URL-decoding it. The Parcel form carries the merged filesize, filemod and folderId, not fs,
 * size, m, timestamp, pid, parentId, fn or title.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.FileCipher;
import com.garsanex.app.AppUtils;

public class FileInfo implements Parcelable {

    public FileInfo() {}

    /**
     * These flags are ints rather than booleans; getFilename decrypts only when crypto is exactly
     * 1, and setT and setType can set isFolder to 1 but never back to 0.
     */
    private int isPublic = 0;
    private int isFolder = 0;
    private boolean error = false;
    private int crypto = 0;

    /**
     * id and the folder ids start at -1 rather than 0, so an entry whose id was never set can be
     * told apart from one with id 0.
     */
    private long id = -1;
    private long filesize = 0;
    private long size = 0;
    private long fs = 0;
    /**
     * Receives the value of whichever of setFilemod, setM, setModdate or setTimestamp ran last;
     * for example setModdate(100) followed by setTimestamp(200) leaves moddate at 100 and filemod
     * at 200.
     */
    private long filemod = 0;
    private long moddate = 0;
    private long m = 0;
    private long timestamp = 0;
    private long folderId = -1;
    private long parentId = -1;
    private long pid = -1;

    private int rootId = 0;
    /**
     * Only the value 1 makes isFave return true; 0 and any other number give false.
     */
    private int fave = 0;

    private String filename = "";
    /**
     * getFilename reads this in preference to filename whenever it is non-null and non-empty.
     */
    private String filename_raw = "";
    private String fn = "";
    private String title = "";
    private String shareUrl = "";
    private String password = "";
    private String thumbnail = "";
    private String type = "";
    private String fileType = "";
    private String extension = "";
    private String message = "";
    /**
     * Unlike the other strings this starts as null; only the value "d" changes anything beyond the
     * field itself.
     */
    private String t;
    /**
     * Defaults to "r" when access is never set.
     */
    private String access = "r";

    private String sid = "";
    private int zone_id = 0;
    private int color = 0;


    public String getAccess() {
        return access;
    }

    public int getColor() { return color; }

    public String getExtension() {
        return extension;
    }

    public int getFave() {
        return fave;
    }

    public String getFileType() {
        return fileType;
    }

    public long getFilemod() {
        return filemod;
    }

    /**
     * Prefers filename_raw when it is non-empty and falls back to filename; a null name gives "".
     * Entities are replaced with &amp; first, so "&amp;gt;" becomes "&gt;" and then ">".
     */
    public String getFilename() {

        String fName = this.filename_raw;
        // Remembers which source was chosen, because the decryption fallback and the URL-decoding
        // step below both depend on it.
        boolean useRaw = true;

        if(fName == null || fName.isEmpty()) {
            fName = this.filename;
            useRaw = false;
        }

        if(fName == null) {
            return "";
        }

        // If crypto is enabled, try to decrypt the filename:
        if (this.crypto == 1) {

            byte[] arr = AppUtils.hexToBytes(fName);

            // When hexToBytes yields no bytes, the stored name is returned as it is, without
            // entity replacement or URL-decoding.
            if (arr.length == 0) {
                return fName;
            }

            fName = FileCipher.decryptString(arr, ActivityBrowser.encryptionKey);

            // If decryption yields null, the name falls back to the undecrypted hex text of the
            // chosen source, which then still passes through the entity and decoding steps.
            if (fName == null) {
                fName = (useRaw) ? filename_raw : filename;
            }

        }

        if (fName == null) {
            return "";
        }

        // Replace some HTML entities with valid characters:
        fName = fName.replaceAll("&amp;", "&")
                .replaceAll("&#039;", "\'")
                .replaceAll("&apos;", "\'")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&percnt;", "%")
                .replaceAll("&#025;", "%");

        // Finally, decode the url-encoded filename:
        if(useRaw && this.crypto == 1) {
            // A raw name is URL-decoded only when it was encrypted, while the plain filename is
            // always decoded; with crypto 0, a raw name "x%41" comes back as "x%41", since it has
            // no entities and skips decoding.
            fName = APIRequest.urlDecode(fName);
        } else if(!useRaw) {
            fName = APIRequest.urlDecode(fName);
        }

        return fName;
    }

    public String getFilename_raw() {
        return filename_raw;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getFn() {
        return fn;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getFs() {
        return fs;
    }

    public long getId() {
        return id;
    }

    public long getM() {
        return m;
    }

    public String getMessage() {
        return message;
    }

    public long getModdate() {
        return moddate;
    }

    public long getParentId() {
        return parentId;
    }

    public String getPassword() {
        return password;
    }

    public long getPid() {
        return pid;
    }

    public int getRootId() {
        return rootId;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getSid() {
        return sid;
    }

    public long getSize() {
        return size;
    }

    public String getT() {
        return t;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getZone_id() {
        return zone_id;
    }

    public int isCrypto() {
        return crypto;
    }

    public boolean isError() {
        return error;
    }

    public boolean isFave() {
        return (fave == 1);
    }

    public int isIsFolder() {
        return isFolder;
    }

    public int isIsPublic() {
        return isPublic;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCrypto(int crypto) {
        this.crypto = crypto;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFave(int fave) {
        this.fave = fave;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
        // Also writes type, but unlike setType does not mark the entry as a folder when the value
        // is "folder".
        this.type = fileType;
    }

    public void setFilemod(long filemod) {
        this.filemod = filemod;
    }

    public void setFilename(String filename) {

        // Only sets filename; getFilename still returns the filename_raw text when that is
        // non-empty.
        this.filename = filename;
    }

    public void setFilename_raw(String filename_raw) {
        this.filename_raw = filename_raw;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setFn(String fn) {
        this.fn = fn;
        // fn is an alias that also overwrites filename.
        this.filename = fn;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setFs(long fs) {
        this.fs = fs;
        // fs is an alias that also overwrites filesize.
        this.filesize = fs;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public void setM(long m) {
        this.m = m;
        // m is an alias that also overwrites filemod.
        this.filemod = m;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setModdate(long moddate) {
        this.moddate = moddate;
        // moddate is kept separately and also copied into filemod.
        this.filemod = moddate;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
        // parentId and pid both funnel into folderId; whichever is set last decides its value.
        this.folderId = parentId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPid(long pid) {

        this.pid = pid;
        this.folderId = pid;
    }

    public void setRootId(int rootId) {
        this.rootId = rootId;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSize(long size) {

        this.size = size;
        // size is an alias that also overwrites filesize.
        this.filesize = size;
    }

    public void setT(String t) {
        this.t = t;
        // Only the exact value "d" marks a folder; any other value, null included, leaves isFolder
        // unchanged.
        if("d".equals(t)) {
            this.isFolder = 1;
        }
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.filemod = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
        // title is an alias that also overwrites filename.
        this.filename = title;
    }

    public void setType(String type) {
        this.type = type;
        this.fileType = type;
        // Only the exact value "folder" sets isFolder; other types keep its current value.
        if("folder".equals(type)) {
            this.isFolder = 1;
        }
    }

    public void setZone_id(int zone_id) {
        this.zone_id = zone_id;
    }

    @Override
    public String toString() {
        // Prints the stored filename field, not the decrypted and decoded result of getFilename.
        return "id:" + id + ", filename:" + filename + ", folder:" + isFolder + ", size:" + filesize + ", mdate:" + filemod + ", thumb:" + thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The error flag travels as a one-element boolean array, and the Parcel constructor reads
        // it back with an array of the same length.
        boolean[] booleanValues = new boolean[1];

        booleanValues[0] = error;

        dest.writeBooleanArray(booleanValues);
        // The Parcel constructor reads values in exactly this order by position; a field added
        // here must be added at the same position there.
        dest.writeInt(isPublic);
        dest.writeInt(isFolder);
        dest.writeInt(crypto);
        dest.writeLong(id);
        dest.writeLong(filesize);
        dest.writeLong(filemod);
        dest.writeLong(moddate);
        dest.writeLong(folderId);
        dest.writeInt(rootId);
        dest.writeInt(fave);
        dest.writeString(filename);
        dest.writeString(filename_raw);
        dest.writeString(shareUrl);
        dest.writeString(password);
        dest.writeString(thumbnail);
        dest.writeString(type);
        dest.writeString(extension);
        dest.writeString(message);
        dest.writeString(access);
        dest.writeString(sid);
        dest.writeInt(zone_id);
        dest.writeInt(color);
    }

    private FileInfo(Parcel in) {

        boolean[] booleanValues = new boolean[1];

        in.readBooleanArray(booleanValues);

        error = booleanValues[0];
        isPublic = in.readInt();
        isFolder = in.readInt();
        crypto = in.readInt();
        id = in.readLong();
        filesize = in.readLong();
        filemod = in.readLong();
        moddate = in.readLong();
        folderId = in.readLong();
        rootId = in.readInt();
        fave = in.readInt();
        filename = in.readString();
        filename_raw = in.readString();
        shareUrl = in.readString();
        password = in.readString();
        thumbnail = in.readString();
        type = in.readString();
        extension = in.readString();
        message = in.readString();
        access = in.readString();
        sid = in.readString();
        zone_id = in.readInt();
        color = in.readInt();
    }

    /**
     * Parcelable entry point; createFromParcel delegates to the private constructor and newArray
     * returns a null-filled array of the requested size.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {

        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
