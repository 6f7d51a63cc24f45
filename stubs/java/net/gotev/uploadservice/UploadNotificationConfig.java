// Stand-in for net.gotev.uploadservice (not served): texts, icons and intents of the upload notifications.
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationConfig {
    public static class StatusConfig {
        public String title, message;
        public int iconResourceID = android.R.drawable.ic_menu_upload;
        public boolean autoClear = false;
        PendingIntent clickIntent;
        boolean clearOnAction = false;
    }

    String notificationChannelId;
    /**
     * Titles and messages start as null in this stub, unlike the library, which gives each status
     * a default title and message.
     */
    private final StatusConfig progress = new StatusConfig(), completed = new StatusConfig(),
            error = new StatusConfig(), cancelled = new StatusConfig();

    public StatusConfig getProgress() {
        return progress;
    }

    public StatusConfig getCompleted() {
        return completed;
    }

    public StatusConfig getError() {
        return error;
    }

    public StatusConfig getCancelled() {
        return cancelled;
    }

    public UploadNotificationConfig setNotificationChannelId(String id) {
        notificationChannelId = id;
        return this;
    }

    /** The notification channel decides the sound. */
    public UploadNotificationConfig setRingToneEnabled(boolean enabled) {
        return this;
    }

    public UploadNotificationConfig setClickIntentForAllStatuses(PendingIntent intent) {
        progress.clickIntent = completed.clickIntent = error.clickIntent = cancelled.clickIntent = intent;
        return this;
    }

    public UploadNotificationConfig setTitleForAllStatuses(String title) {
        progress.title = completed.title = error.title = cancelled.title = title;
        return this;
    }

    public UploadNotificationConfig setClearOnActionForAllStatuses(boolean clear) {
        progress.clearOnAction = completed.clearOnAction = error.clearOnAction = cancelled.clearOnAction = clear;
        return this;
    }
}
