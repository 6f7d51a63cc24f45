// Stand-in for net.gotev.uploadservice (not served): one file of an upload, a path or a content Uri string.
package net.gotev.uploadservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class UploadFile implements Parcelable {
    final String path;
    final boolean crypto;
    final long mtime, fileId, size;
    private final HashMap<String, String> properties;
    long sent = 0;
    int progress = 0;
    boolean cancelled = false;

    /**
     * Takes a crypto flag, mtime and fileId, unlike the library's UploadFile, whose constructor
     * takes only the path.
     */
    UploadFile(Context context, String path, boolean crypto, long mtime, long fileId) throws FileNotFoundException {
        if (!isUri(path) && !new File(path).isFile())
            throw new FileNotFoundException(path);
        this.path = path;
        this.crypto = crypto;
        this.mtime = mtime;
        this.fileId = fileId;
        this.size = sizeOf(context, path);
        this.properties = new HashMap<>();
    }

    private UploadFile(Parcel in) {
        path = in.readString();
        crypto = in.readInt() != 0;
        mtime = in.readLong();
        fileId = in.readLong();
        size = in.readLong();
        progress = in.readInt();
        cancelled = in.readInt() != 0;
        properties = (HashMap<String, String>) in.readSerializable();
    }

    private static boolean isUri(String path) {
        return path.contains("://");
    }

    private static long sizeOf(Context context, String path) {
        if (!isUri(path))
            return new File(path).length();
        Uri uri = Uri.parse(path);
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath()).length();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    InputStream open(Context context) throws IOException {
        if (!isUri(path))
            return new FileInputStream(path);
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
        if (in == null) throw new FileNotFoundException(path);
        return in;
    }

    void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public boolean isCrypto() {
        return crypto;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getFileSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(crypto ? 1 : 0);
        out.writeLong(mtime);
        out.writeLong(fileId);
        out.writeLong(size);
        out.writeInt(progress);
        out.writeInt(cancelled ? 1 : 0);
        out.writeSerializable(properties);
    }

    public static final Creator<UploadFile> CREATOR = new Creator<UploadFile>() {
        @Override
        public UploadFile createFromParcel(Parcel in) {
            return new UploadFile(in);
        }

        @Override
        public UploadFile[] newArray(int size) {
            return new UploadFile[size];
        }
    };
}
