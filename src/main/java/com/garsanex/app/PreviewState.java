/*
 * Mutable holder for one preview entry: its resource and user info, the display bitmap, name, path
 * and label text, and flags for selection, visibility, caching and downloading. Every object
 * reference starts null, every flag false, progress at -1 and timestamp at 0. Accessors only read
 * or assign fields, with no validation or side effects.
 */
package com.garsanex.app;

import android.graphics.Bitmap;

import com.garsanex.api.UserInfo;

import java.util.ArrayList;

public class PreviewState {
    private ResourceRow resource = null;
    /**
     * Raw ArrayList, so element types are unchecked; setItems stores the caller's list reference
     * itself, not a copy.
     */
    private ArrayList items = null;
    private UserInfo userInfo = null;
    private boolean selected;
    private boolean downloading;
    private boolean cached;
    private boolean visible;
    private Bitmap bitmap;
    private float progress;
    private long timestamp;
    private String name;
    private String path;
    private String label;

    public PreviewState() {
        this.selected = false;
        this.downloading = false;
        this.cached = false;
        this.visible = false;
        this.bitmap = null;
        // Progress starts negative, so it differs from any zero value later set through
        // setProgress.
        this.progress = -1.0F;
        this.timestamp = 0L;
        this.name = null;
        this.path = null;
        this.label = null;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public ResourceRow getResource() {
        return this.resource;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isCached() {
        return this.cached;
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setResource(ResourceRow resource) {
        this.resource = resource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setUserInfo(UserInfo uInfo) {
        this.userInfo = uInfo;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
