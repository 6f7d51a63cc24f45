// Stand-in for net.gotev.uploadservice (not served): the state of an upload as broadcast.
package net.gotev.uploadservice;

import java.io.Serializable;

/**
 * Keeps only the id and byte counts, unlike the library's, which also gives progress percent,
 * upload rate and elapsed time.
 */
public class UploadInfo implements Serializable {
    private final String uploadId;
    private final long uploadedBytes, totalBytes;

    UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /** 75 gives "1 min 15 s", 3700 gives "1 h 1 min". */
    public static String elapsedTimeStr(int seconds) {
        if (seconds < 60)
            return seconds + " s";
        if (seconds < 3600)
            return (seconds / 60) + " min " + (seconds % 60) + " s";
        return (seconds / 3600) + " h " + (seconds % 3600 / 60) + " min";
    }
}
