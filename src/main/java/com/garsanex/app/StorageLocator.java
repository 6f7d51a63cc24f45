/*
 * getInstance keeps one shared StorageLocator, and getEntries builds a new list of StorageEntry
 * values (each a path with its kind) on every call. The primary external storage is always the
 * first entry, and any removable paths follow in the order the variable lists them.
 */
package com.garsanex.app;

import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage roots the system names: the primary external storage and the removable
 * storage listed in the SECONDARY_STORAGE environment variable.
 */
class StorageLocator {

    enum StorageKind {
        INTERNAL,
        REMOVABLE_SD_CARD
    }

    static class StorageEntry {
        private final String path;
        private final StorageKind kind;

        StorageEntry(String path, StorageKind kind) {
            this.path = path;
            this.kind = kind;
        }

        StorageKind getKind() {
            return kind;
        }

        String getPath() {
            return path;
        }
    }

    private static StorageLocator instance = null;

    /**
     * synchronized, so two threads calling it first cannot create two instances.
     */
    static synchronized StorageLocator getInstance() {
        if (instance == null) {
            instance = new StorageLocator();
        }
        return instance;
    }

    /**
     * Read again on every call, since cards can be inserted and removed.
     */
    List<StorageEntry> getEntries() {
        List<StorageEntry> entries = new ArrayList<>();

        // The kind depends on whether the system reports the primary storage as removable.
        entries.add(new StorageEntry(Environment.getExternalStorageDirectory().getPath(),
                Environment.isExternalStorageRemovable() ? StorageKind.REMOVABLE_SD_CARD : StorageKind.INTERNAL));

        String secondary = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(secondary)) {
            // The variable is colon-separated, and empty pieces from a leading or doubled colon
            // are skipped; for example ":/mnt/sd1::/mnt/sd2" gives two entries.
            for (String path : secondary.split(":")) {
                if (!path.isEmpty()) {
                    entries.add(new StorageEntry(path, StorageKind.REMOVABLE_SD_CARD));
                }
            }
        }

        return entries;
    }
}
