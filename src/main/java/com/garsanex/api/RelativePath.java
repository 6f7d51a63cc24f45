/*
 * Turns an encrypted path into readable text by decrypting each slash-separated segment and
 * keeping the joined result in relative. id and parentId default to -1 until they are set.
 * Decryption reads the static ActivityBrowser.encryptionKey at call time, so that key must be set
 * before setEncrypted runs.
 */
package com.garsanex.api;

import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.AppUtils;
import com.garsanex.app.FileCipher;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a relative path, decrypted segment by segment from its encrypted form.
 */

public class RelativePath {
    private final String encrypted = "";
    private String relative = "";
    private long id = -1;
    private long parentId = -1;

    public String getEncrypted() {
        return encrypted;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getRelative() {
        return relative;
    }

    /**
     * Each segment is hex-decoded and decrypted on its own, then the results are joined with "/"
     * again, so "aa/bb" yields two decrypted names joined by one slash. String.split drops
     * trailing empty segments, so a trailing slash is lost. The input string itself is not stored.
     */
    public void setEncrypted(String encrypted) {
        List<String> decrypted = new ArrayList<>();
        String[] parts = encrypted.split("/");
        for (String part : parts) {
            decrypted.add(FileCipher.decryptString(AppUtils.hexToBytes(part), ActivityBrowser.encryptionKey));
        }
        relative = AppUtils.joinWithSeparator(decrypted, "/");
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setRelative(String relative) {
        this.relative = relative;
    }
}
