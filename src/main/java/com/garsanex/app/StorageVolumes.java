/*
 * Builds a list of storage locations: the primary external storage first, when mounted, followed
 * by removable volumes parsed from /proc/mounts. A set of added paths keeps any mount point,
 * including the primary one, from appearing twice. Removable volumes get running numbers that
 * start after the primary's, and each records whether it is mounted read-only.
 */
package com.garsanex.app;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

abstract class StorageVolumes {

    /**
     * Holds one volume's mount path, read-only and removable flags, and its number, which is -1
     * for a non-removable primary volume.
     */
    public static class StorageVolume {
        public final String path;
        final boolean readOnly;
        final boolean removable;
        final int number;

        StorageVolume(String p, boolean ro, boolean r, int num) {
            path = p;
            readOnly = ro;
            removable = r;
            number = num;
        }
    }

    /**
     * Lists the primary external storage (if mounted) and the removable volumes found in /proc/mounts.
     *
     * @return A list of {@link StorageVolume} entries.
     */
    static List<StorageVolume> listStorageVolumes() {
        List<StorageVolume> list = new ArrayList<>();
        HashSet<String> added = new HashSet<>();

        StorageVolume primaryVolume;
        String primaryStorage;
        boolean readOnly;
        boolean primaryRemovable;
        // Next number to hand out. A removable primary takes 1 and moves this to 2, so the first
        // mount found gets 2; with a non-removable primary (number -1), the first mount found gets
        // 1.
        int volNo = 1;

        primaryStorage = Environment.getExternalStorageDirectory().getPath();
        primaryRemovable = Environment.isExternalStorageRemovable();

        boolean haveExternalStorage = false;
        String externalStorageState = Environment.getExternalStorageState();
        // Both the read-write and read-only mounted states count as present.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            haveExternalStorage = true;
        }

        // This readOnly value describes only the primary volume; it is reassigned for each mount
        // line below.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            readOnly = true;
        } else {
            readOnly = false;
        }

        if (haveExternalStorage) {
            added.add(primaryStorage);
            int n = -1;
            if (primaryRemovable) {
                volNo++;
                n = 1;
            }
            primaryVolume = new StorageVolume(primaryStorage, readOnly, primaryRemovable, n);
            // Index 0 keeps the primary ahead of any mount entries.
            list.add(0, primaryVolume);
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Cheap pre-filter. Each /proc/mounts line holds the device, mount point,
                // filesystem type and options, separated by spaces.
                if (line.contains("vfat") || line.contains("/mnt")) {

                    StringTokenizer tokens = new StringTokenizer(line, " ");

                    // The device token is skipped here; the full line is tested for it below.
                    String unused = tokens.nextToken();

                    String path = tokens.nextToken();
                    if (added.contains(path)) {
                        continue;
                    }

                    // Skips the filesystem type; the options come next.
                    unused = tokens.nextToken();

                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));

                    // A volume counts as read-only when its comma-separated options include "ro":
                    // "ro,relatime" matches but "rw,relatime" does not.
                    readOnly = flags.contains("ro");

                    // Only vold-managed block devices qualify, excluding secure, asec, obb,
                    // device-mapper and tmpfs mounts; every entry added here is marked removable.
                    if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                        added.add(path);
                        list.add(new StorageVolume(path, readOnly, true, volNo++));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // If /proc/mounts cannot be read, the list is still returned with whatever was found,
            // possibly only the primary.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
