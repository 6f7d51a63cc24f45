package com.garsanex.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsanex.api.FileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ResourceRow implements Parcelable {
    /**
     * Video extensions come from FileIcons, so a change there also changes isVideo, isMedia and
     * isOfflineMedia.
     */
    private static final List<String> videoFormatsOffline = FileIcons.videoExtensions;

    // extensions of audio files that can be streamed
    static final List<String> audioFormatsStreamable = Arrays.asList(
        "mp1", "mp2", "mp3", "wav", "ogg", "caf", "m4a", "m4b", "m4p", "m4r", "aac", "opus",
        "flac", "amr", "mid", "midi", "xmf", "mxmf", "rtttl", "rtx", "ota", "au", "imy",
        "aif", "aiff", "mpa", "wma", "rm", "rmvb", "m3u", "iff", "spx"
    );

    /**
     * Used by mediaMayHaveTags. It mixes audio formats with some video containers, and a name
     * matches only when its lowercased extension is listed.
     */
    private static final List<String> ID3Formats = Arrays.asList(
            "mp2", "mp3", "aif", "aiff", "wav", "ogg", "m4a", "m4b", "m4p", "m4r", "aac", "flac", "wma",
            "avi", "f4v", "mkv", "wmv", "mp4");

    private static final List<String> mediaFormats = new ArrayList<>();
    private static final List<String> mediaFormatsOffline = new ArrayList<>();

    static {
        // Both combined lists receive the audio extensions and then the video ones, so isMedia and
        // isOfflineMedia accept the same set of extensions.
        mediaFormats.addAll(audioFormatsStreamable);
        mediaFormats.addAll(videoFormatsOffline);

        mediaFormatsOffline.addAll(audioFormatsStreamable);
        mediaFormatsOffline.addAll(videoFormatsOffline);
    }

    /**
     * getURI joins these names, one per entry, into a slash-separated path. The copy constructor
     * shares this list object instead of building a new one.
     */
    List<String> resDir;                   // path for current resource

    private boolean isDirectory;
    private boolean isPublic;
    private boolean isSelected;
    private boolean crypto;
    private boolean header;

    private long filesize;                 // in bytes;
    private long filemod;                  // in secs since epoch (UTC)
    /**
     * Defaults to -1 in every constructor except the one that takes an id as an argument.
     */
    private long fileID;
    private long folderId;
    private int rootId;
    /**
     * Kept as an int. isFave treats only the value 1 as a favourite.
     */
    private int fave;
    private String filename;
    private String downloadUrl;
    private String shareUrl;
    private String password;
    private String thumbUrl;
    private String fileType;
    private String extension;
    private String access;
    private String sid;

    private String preview_url;

    private int zone_id = 0;
    private int color = 0;

    /**
     * Matching ignores case because getExt lowercases, so "Track.MP3" gives "mp3" and matches. A
     * name with no extension gives false.
     */
    static boolean isAudio(String fileName) {
        String ext = getExt(fileName);

        if (ext.isEmpty())
            return false;

        return audioFormatsStreamable.contains(ext);
    }

    /**
     * Whether the large or small icon is used follows the app-wide icon-view setting. A name
     * without an extension uses the "default" key.
     */
    static int getImageResource(String fileName) {
        String iconFileType = getExt(fileName);
        if (iconFileType.isEmpty())
            iconFileType = "default";

        return FileIcons.getIconResId(iconFileType, AppUtils.isIconViewEnabled());
    }

    /**
     * The argument itself is used as the icon key, with no extension taken from it. It always asks
     * for the small icon.
     */
    static int getListIconResource(String fileName) {
        String iconFileType = fileName;
        if (iconFileType.isEmpty())
            iconFileType = "default";

        return FileIcons.getIconResId(iconFileType, false);
    }

    /**
     * There is no empty check because "" is not in the list, so a name with no extension gives
     * false.
     */
    static boolean mediaMayHaveTags(String fileName) {
        String ext = getExt(fileName);

        return ID3Formats.contains(ext);
    }

    /**
     * Takes the text after the last dot and lowercases it: "Song.MP3" gives "mp3", "a.tar.gz"
     * gives "gz", ".bashrc" gives "bashrc". A trailing dot ("file.") or no dot at all gives "",
     * and null also gives "", so callers can test isEmpty without a null check.
     */
    public static String getExt(String str) {
        if (str == null)
            return "";

        String ext = "";
        int pos = str.lastIndexOf(".");
        if (pos > -1 && str.length() > pos + 1) {
            ext = str.substring(pos + 1);
        }

        return ext.toLowerCase();
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". The pos > 0 test keeps a leading dot, so
     * ".bashrc" stays whole. A name without a dot comes back unchanged, and null gives "".
     */
    public static String getNameNoExt(String filename) {
        if (filename == null)
            return "";

        String nameNoExt = filename;
        int pos = filename.lastIndexOf(".");
        if (pos > 0)
            nameNoExt = filename.substring(0, pos);

        return nameNoExt;
    }

    /**
     * Returns the part after the last slash, so "/docs/a.txt" gives "a.txt". With no slash the
     * whole string comes back. A trailing slash ("/docs/") also returns the input unchanged,
     * because nothing follows it.
     */
    public static String getNameWithExt(String path) {
        if (path == null)
            return "";

        String name = path;

        int pos = path.lastIndexOf("/");
        if (pos > -1) {
            if (path.length() > pos + 1) {
                name = path.substring(pos + 1);
            }
        }

        return name;
    }

    // constructors
    public ResourceRow(long resId, String resName, boolean isDir) {
        // Unlike the other constructors, filesize stays at its field default of 0, and filemod is
        // stamped with the current time instead of 0.
        resDir = new ArrayList<>();
        isPublic = false;
        isSelected = false;
        crypto = false;
        header = false;

        fileID = resId;
        filename = resName;
        isDirectory = isDir;

        // Milliseconds divided by 1000 gives the seconds unit that filemod uses, e.g. 12,345 ms
        // gives 12 s.
        filemod = (new Date().getTime()) / 1000;

        downloadUrl = "";
        shareUrl = "";
        password = "";
        thumbUrl = "";
        fileType = "";
        extension = "";
        access = "r";
        sid = "";
        preview_url = "";
        rootId = 0;
        fave = 0;
        folderId = -1;

        zone_id = 0;
        color = 0;
    }

    /**
     * All fields are reset to defaults and then overwritten from the server entry. downloadUrl,
     * isSelected, header and preview_url are not copied and keep their defaults.
     */
    public ResourceRow(FileInfo fi) {
        resDir = new ArrayList<>();
        isDirectory = false;
        isPublic = false;
        isSelected = false;
        crypto = false;
        header = false;

        filesize = 0;
        filemod = 0;
        fileID = -1;
        folderId = -1;
        rootId = 0;
        fave = 0;
        filename = "";
        downloadUrl = "";
        shareUrl = "";
        password = "";
        thumbUrl = "";
        fileType = "";
        extension = "";
        access = "r";
        sid = "";
        preview_url = "";

        zone_id = 0;
        color = 0;

        String fileName = fi.getFilename();
        long fileSize = fi.getFilesize();
        // A negative size from the server is stored as 0, e.g. -1 gives 0.
        if (fileSize < 0)
        {
            fileSize = 0;
        }

        filename = fileName;
        filesize = fileSize;
        filemod  = fi.getModdate();
        rootId   = fi.getRootId();

        fileID   = fi.getId();
        folderId = fi.getFolderId();
        fave = fi.getFave();

        // FileInfo flags are ints and only 1 counts as true, so 0, 2 or -1 all give false. The
        // same rule applies to crypto below.
        isDirectory = (fi.isIsFolder() == 1);
        isPublic    = (fi.isIsPublic() == 1);

        shareUrl     = fi.getShareUrl();
        password     = fi.getPassword();
        thumbUrl     = fi.getThumbnail();
        fileType     = fi.getFileType();
        extension    = fi.getExtension();
        access       = fi.getAccess();
        sid          = fi.getSid();
        zone_id      = fi.getZone_id();
        crypto       = (fi.isCrypto() == 1);
        color        = fi.getColor();
    }

    // copy constructor
    public ResourceRow(ResourceRow res) {
        // This is the same list object as in the source row, not a copy, so adding a folder to one
        // row's path also changes the other row's path.
        resDir = res.resDir;

        isDirectory = false;
        isPublic = false;
        isSelected = false;
        crypto = false;
        header = false;

        filesize = 0;
        filemod = 0;
        fileID = -1;
        folderId = -1;

        rootId = 0;
        fave = 0;
        filename = "";
        downloadUrl = "";
        shareUrl = "";
        password = "";
        thumbUrl = "";
        fileType = "";
        extension = "";
        access = "r";
        sid = "";
        preview_url = "";

        zone_id = 0;
        color = 0;

        // The defaults above are overwritten field by field through the source's getters.
        // getExtension derives its value from the filename, so extension becomes the source
        // filename's extension rather than the source's stored extension field.
        fileID = res.getFileID();
        filename = res.getFilename();
        isDirectory = res.isDirectory();
        filemod = res.getFilemod();
        filesize = res.getFilesize();
        folderId = res.getFolderId();
        fave = res.getFave();
        rootId = res.getRootId();
        isPublic = res.isPublic();
        isSelected = res.isSelected();
        shareUrl = res.getShareUrl();
        password = res.getPassword();
        thumbUrl = res.getThumbURL();
        fileType = res.getFileType();
        extension = res.getExtension();
        downloadUrl = res.getDownloadUrl();
        crypto = res.isCrypto();
        header = res.isHeader();
        access = res.getAccess();
        sid = res.getSid();

        zone_id = res.getZone_id();
        color = res.getColor();

        preview_url = res.getPreview_url();
    }

    /**
     * Reached through CREATOR. It reads in exactly the order writeToParcel writes: folder list,
     * five flags, four longs, two ints, seven strings, access and sid, zone_id and color, then
     * preview_url. Changing the order on only one side shifts every later field.
     */
    private ResourceRow(Parcel parcel) {
        resDir = new ArrayList<>();
        isDirectory = false;
        isPublic = false;
        isSelected = false;
        crypto = false;
        header = false;

        filesize = 0;
        filemod = 0;
        fileID = -1;
        folderId = -1;

        rootId = 0;
        fave = 0;
        filename = "";
        downloadUrl = "";
        shareUrl = "";
        password = "";
        thumbUrl = "";
        fileType = "";
        extension = "";
        access = "r";
        sid = "";
        preview_url = "";

        zone_id = 0;
        color = 0;

        // Entries are appended to the fresh empty list created above, using this class's loader
        // for the list's elements.
        parcel.readList(resDir, getClass().getClassLoader());

        // The array length must equal the five flags written by writeToParcel, and the indexes
        // follow the order of the array built there.
        boolean booleans[] = new boolean[5];
        parcel.readBooleanArray(booleans);
        isDirectory = booleans[0];
        isPublic = booleans[1];
        isSelected = booleans[2];
        crypto = booleans[3];
        header = booleans[4];

        filesize = parcel.readLong();
        filemod = parcel.readLong();
        fileID = parcel.readLong();
        folderId = parcel.readLong();

        rootId = parcel.readInt();
        fave = parcel.readInt();

        filename = parcel.readString();
        downloadUrl = parcel.readString();
        shareUrl = parcel.readString();
        password = parcel.readString();
        thumbUrl = parcel.readString();
        fileType = parcel.readString();
        extension = parcel.readString();

        access = parcel.readString();
        sid = parcel.readString();

        zone_id = parcel.readInt();
        color = parcel.readInt();

        preview_url = parcel.readString();
    }

    // direct init constructor
    public ResourceRow() {
        resDir = new ArrayList<>();
        isDirectory = false;
        isPublic = false;
        isSelected = false;
        crypto = false;
        header = false;

        filesize = 0;
        filemod = 0;
        fileID = -1;
        folderId = -1;
        rootId = 0;
        fave = 0;
        filename = "";
        downloadUrl = "";
        shareUrl = "";
        password = "";
        thumbUrl = "";
        fileType = "";
        extension = "";
        access = "r";
        sid = "";
        preview_url = "";

        zone_id = 0;
        color = 0;
    }

    // getters/setters
    String getURI() {
        // Joins resDir into a rooted path: ["docs","work"] builds "docs/work/", the trailing slash
        // is dropped and a leading one inserted, giving "/docs/work". An empty list gives just
        // "/".
        StringBuffer path = new StringBuffer();
        for (String dir : resDir) {
            path.append(dir);
            path.append('/');
        }

        int pathLen = path.length();
        if (pathLen > 0) {
            char lastChar = path.charAt(pathLen - 1);

            // When anything was appended, the loop always ends on a slash, and this removes it.
            if (lastChar == '/')
                path = path.deleteCharAt(pathLen - 1);
        }

        path.insert(0, '/');  // add the initial segment
        return path.toString();
    }

    /**
     * The value comes from the filename, not from the stored extension field, so it can differ
     * from what setExtension stored.
     */
    public String getExtension() {
        return getExt(getFilename());
    }

    /**
     * Uses the same extension test as the static isAudio, but a folder always gives false whatever
     * its name.
     */
    boolean isAudio() {
        if (isDirectory()) {
            return false;
        }

        String ext = getExt(filename);

        if (ext.isEmpty())
            return false;

        return audioFormatsStreamable.contains(ext);
    }

    /**
     * A folder never counts. A file must have its lowercased extension in FileIcons' video list.
     */
    boolean isVideo() {
        if (isDirectory()) {
            return false;
        }

        String ext = getExt(filename);

        if (ext.isEmpty())
            return false;

        return videoFormatsOffline.contains(ext);
    }

    /**
     * A folder never counts. A file must have its lowercased extension in the combined audio and
     * video list.
     */
    public boolean isMedia() {
        if (isDirectory()) {
            return false;
        }

        String ext = getExt(filename);

        if (ext.isEmpty())
            return false;

        return mediaFormats.contains(ext);
    }

    /**
     * A folder always gets the "folder" key, overriding any extension in its name. Other names
     * without an extension use "default".
     */
    public int getIconResource(boolean large) {
        String iconFileType = getExt(getFilename());
        if (iconFileType.isEmpty())
            iconFileType = "default";

        if (isDirectory())
            iconFileType = "folder";

        return FileIcons.getIconResId(iconFileType, large);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * An encrypted row is judged by the extension in its filename, ignoring case. Any other row
     * needs the server-supplied fileType "document" and a stored extension of exactly "pdf", so
     * "PDF" in the stored field does not match.
     */
    public boolean isPdfDocument() {
        boolean res = false;

        if (isCrypto()) {
            String ext = getExt(getFilename());
            if (ext != null)
                res = ext.equalsIgnoreCase("pdf");
        } else {
            res = fileType != null && extension != null && fileType.equals("document") && extension.equals("pdf");
        }

        return res;
    }

    /**
     * Either condition alone is enough: the server type "code", or a filename extension that is in
     * ActivityCodePreview's list.
     */
    public boolean isCode() {
        boolean typeIsCode = (fileType != null) && fileType.equals("code");
        boolean extensionIsCode = ActivityCodePreview.codeExtensions.contains(getExtension());

        return typeIsCode || extensionIsCode;
    }

    /**
     * Uses the stored type and extension fields, not the filename. A null in either field gives
     * false.
     */
    boolean isNonPdfDocument() {
        return (fileType != null) && (extension != null) && fileType.equals("document") && !extension.equals("pdf");
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public int getRootId() {
        return rootId;
    }

    public void setRootId(int rootId) {
        this.rootId = rootId;
    }

    /**
     * The filename extension is lowercased before comparing, so "a.GIF" matches.
     */
    boolean isGif() {
        if (isDirectory()) {
            return false;
        }

        return getExtension().equals("gif");
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    // getters/setters section 1
    public boolean isCrypto() {
        return crypto;
    }

    public boolean isHeader() {
        return header;
    }

    public String getSid() {
        return sid;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public int getZone_id() {
        return zone_id;
    }

    public void setZone_id(int id) {
        zone_id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Debug text, e.g. "a.txt size=10 mod=1234 id=5".
        String tmp = getFilename() + " ";
        tmp += "size=" + getFilesize() + " ";
        tmp += "mod=" + getFilemod() + " ";
        tmp += "id=" + getFileID();

        return tmp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the format the Parcel constructor reads back, so a new field must go
        // in at the same position on both sides.
        dest.writeList(resDir);

        boolean booleans[] = {isDirectory, isPublic, isSelected, crypto, header};
        dest.writeBooleanArray(booleans);

        dest.writeLong(filesize);
        dest.writeLong(filemod);
        dest.writeLong(fileID);
        dest.writeLong(folderId);

        dest.writeInt(rootId);
        dest.writeInt(fave);

        dest.writeString(filename);
        dest.writeString(downloadUrl);
        dest.writeString(shareUrl);
        dest.writeString(password);
        dest.writeString(thumbUrl);
        dest.writeString(fileType);
        dest.writeString(extension);

        dest.writeString(access);
        dest.writeString(sid);

        dest.writeInt(zone_id);
        dest.writeInt(color);

        dest.writeString(preview_url);
    }

    // getters/setters - section 2
    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    String getShareUrl() {
        return shareUrl;
    }

    void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only the value 1 counts; any other stored value is treated as not a favourite.
     */
    public boolean isFave() {
        return fave == 1;
    }

    public int getFave() {
        return fave;
    }

    public void setFave(int fave) {
        this.fave = fave;
    }

    long getFilesize() {
        return filesize;
    }

    /**
     * Android's unmarshalling entry point. createFromParcel goes through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ResourceRow> CREATOR = new Parcelable.Creator<ResourceRow>() {
        @Override
        public ResourceRow createFromParcel(Parcel source) {
            return new ResourceRow(source);
        }

        @Override
        public ResourceRow[] newArray(int size) {
            return new ResourceRow[size];
        }
    };

    public String getFilename() {
        return filename;
    }

    String getThumbURL() {
        return thumbUrl;
    }

    long getFilemod() {
        return filemod;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }


    /**
     * Folders are never offline. A file is checked against the cache through AppUtils, using the
     * application context.
     */
    public boolean isOffline() {
        if (isDirectory)
            return false;

        return AppUtils.fileInCache(TheApplication.appContext, this);
    }

    /**
     * Folders give false. Otherwise this applies the same extension test as isMedia but against
     * the offline list, which holds the same extensions.
     */
    public boolean isOfflineMedia() {
        if (isDirectory()) {
            return false;
        }

        String ext = getExt(filename);

        if (ext.isEmpty())
            return false;

        return mediaFormatsOffline.contains(ext);
    }

    /**
     * Only this stored field feeds isPdfDocument and isNonPdfDocument; getExtension does not use
     * it.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setCrypto(boolean crypto) {
        this.crypto = crypto;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFileID() {
        return fileID;
    }

    public void setFileID(long fileID) {
        this.fileID = fileID;
    }
}
