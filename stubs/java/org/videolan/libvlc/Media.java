// Stand-in for org.videolan.libvlc (served, but native only): a media by URL, Uri or path, its length read from metadata.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

public class Media {
    private final LibVLC libVLC;
    private final Uri uri;
    private final String path;
    volatile long duration = 0;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
        this.path = null;
    }

    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        this.uri = null;
        this.path = path;
    }

    /** No decoder runs here, so decoder choice and options have no effect. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {}

    public void release() {}

    /** Length in ms, 0 until a player has opened the media or when its metadata gives none. */
    public long getDuration() {
        return duration;
    }

    /** Throws a RuntimeException when the media cannot be opened. */
    long readDuration() {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if (uri == null)
                retriever.setDataSource(path);
            else if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme()))
                retriever.setDataSource(libVLC.context, uri);
            else
                retriever.setDataSource(uri.toString(), new HashMap<>());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (IOException e) {
            return duration;
        }
    }
}
