/*
 * Static helpers shared across an Android client for a cloud file service. They classify files by
 * extension, keep settings and small secrets in the single "idsets" SharedPreferences file
 * (per-user keys get a "_<userId>" suffix), and drive downloads and automatic media uploads. A
 * download goes from a server URL lookup through queueDownloads, which checks the shared
 * transferQueue for duplicates before TransferManager runs it; onOfflineFileDownloaded later
 * removes the finished op. Auto upload scans MediaStore with scanCameraMedia, filters the results
 * against the media database and the shared pendingMedia list in findNewMedia, and hands ScanInfo
 * items to doUploadMedia, which enqueues WorkManager jobs or starts ServiceBackup. Many helpers
 * read the global TheApplication.appContext and return early, often with a default, when it is
 * null; UI helpers post to the main thread because callers may be on worker threads.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import app.database.dao.AppDatabaseProvider;
import app.database.dao.MediaFile;
import app.dialogs.MessageDialog;
import app.dialogs.RateDialog;
import app.dialogs.ShareDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.garsanex.api.AuthData;
import com.garsanex.api.BatchDownloadResponse;
import com.garsanex.api.FileDLInfo;
import com.garsanex.api.StatsInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.database.AppDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.spec.IvParameterSpec;

/**
 * Declared abstract and holding only static members, the class works as a namespace. The mutable
 * static fields below are process-wide state, shared by every activity, service and worker that
 * calls in.
 */
public abstract class AppUtils {
    /**
     * Matched with String.contains, not as a prefix, so any path containing "/DCIM" anywhere (on a
     * removable card, for example) counts as a camera path in scanCameraMedia and isOtherMedia.
     */
    static String dcimFolder = "/DCIM";

    /**
     * Union of the text, spreadsheet and presentation lists below. Membership is an exact
     * List.contains on whatever ResourceRow.getExt returns, so entries are lower-case, and an
     * extension in other case matches only if getExt normalizes it.
     */
    private static final List documentExtensions = Arrays.asList("doc", "docx", "msg", "odt", "odf", "pages", "rtf", "tex", "wpd", "wps", "pdf",
            "pub", "xls", "xlsm", "xlsb", "xlsx", "gnumeric", "numbers", "def", "csv", "nb", "123", "ods", "xl", "wks", "sdc", "sxc", "sdd",
            "xltx", "key", "pps", "ppt", "pptx");
    /**
     * Checked after textDocumentExtensions in addDocumentTypeFolder, so an extension in both lists
     * would be filed as a text document; as written the two lists share no entry.
     */
    private static final List spreadsheetExtensions = Arrays.asList("xls", "xlsm", "xlsb", "xlsx", "gnumeric", "numbers", "def", "csv",
            "nb", "123", "ods", "xl", "wks", "sdc", "sxc", "sdd", "xltx");
    /**
     * Read only through isPhotoExtension, which decides whether addDateFolder and
     * addDateFolderFromPath try the EXIF date before the MediaStore date. Raw camera formats are
     * included, so their EXIF dates are tried too.
     */
    private static final List photoExtensions = Arrays.asList("jpg", "jpeg", "png", "webp", "heif", "heic",
            "dng", "cr2", "nef", "nrw", "arw", "rw2", "orf", "pef", "srw", "raf");
    private static final List presentationExtensions = Arrays.asList("key", "pps", "ppt", "pptx");
    private static final List textDocumentExtensions = Arrays.asList("doc", "docx", "msg", "odt", "odf", "pages", "rtf", "tex", "wpd", "wps", "pdf");
    /**
     * Files with these extensions are excluded from document scans in scanDocuments.
     */
    private static final List plainTextExtensions = Arrays.asList("ini", "cfg", "config", "log", "txt");

    /**
     * Used by isImageRow and isImagePath. The raw formats appear here as well as in rawExtensions,
     * so a raw file counts both as an image and as a raw row.
     */
    static List imageExtensions = Arrays.asList("bmp", "gif",
            "jpg", "jpeg", "png", "webp", "heic", "dng", "tif", "tiff",
            "arw", "cr2", "crw", "dng", "erf", "mef", "nef", "orf", "pef", "raf", "raw", "rw2", "nrw");

    static List rawExtensions = Arrays.asList("arw", "cr2", "crw", "dng", "erf", "mef", "nef", "orf", "pef", "raf", "raw", "rw2", "nrw");
    /**
     * isImagePath counts these as images. isImageRow ignores this list and treats a server file
     * type of "vector" as an image instead.
     */
    static List vectorExtensions = Arrays.asList("eps", "svg", "psd", "ai");

    static String pushToken = "";
    /**
     * Identifier hashed by getDeviceLabel into the device suffix of the auto-upload folder name;
     * while it is empty the label is just the brand and model.
     */
    static String fid = "";
    /**
     * SystemClock.elapsedRealtime value, in ms since boot, of the last time the auto-upload key
     * was loaded or the crypto state was cleared; 0 means neither has happened in this process.
     */
    static long lastAutoUploadTime = 0L;
    /**
     * Filled lazily by getExternalDir for the null name. Once set it is never reassigned, so a
     * storage change after the first call goes unseen.
     */
    private static File filesDirRoot = null;
    /**
     * Filled lazily by getExternalDir for the first non-null name it receives, and then returned
     * for every non-null name.
     */
    private static File appCacheDir = null;

    /**
     * Evaluated once, when the class is first loaded. If the application context is not set yet,
     * the literal fallback stays for the whole process, and it also fixes offlineChannelId and the
     * logcat tag.
     */
    static String appName = TheApplication.appContext != null ? TheApplication.appContext.getString(R.string.app_name_api) : "CloudDrive";

    /**
     * Default code passed by downloadFile to checkStoragePermission. It is also one of the codes
     * that make checkStoragePermission actually ask for media permissions on Android 13+.
     */
    static int requestPermissionRequestCode = 7162;
    /**
     * Monitor held by every read and write of pendingMedia in this file; the list itself is a
     * plain ArrayList touched from several executor threads.
     */
    static final Object pendingMediaLock = new Object();
    /**
     * Media already handed to an auto upload in this process. findNewMedia skips any entry equal
     * to one here, so duplicate detection relies on MediaFile.equals, and the list lasts only as
     * long as the process.
     */
    static List<MediaFile> pendingMedia = new ArrayList<>();
    static String logFileName = "applog.txt";
    /**
     * Set once the notification channel exists. It is process state only, so a new process calls
     * createNotificationChannel again, which the platform treats as a no-op for an existing id.
     */
    static boolean offlineChannelCreated = false;
    static String offlineChannelId = appName + "_offline_channel";
    /**
     * Post-incremented by callers so that each download batch and each finish notice gets its own
     * id, starting at 444. It is a plain int, not atomic.
     */
    static int nextNotificationId = 444;
    /**
     * Download ops currently in flight from queueDownloads. The synchronized wrapper guards single
     * calls, but iteration must hold the list's own lock, as queueDownloads does.
     * onOfflineFileDownloaded removes each op when it completes.
     */
    static List<TransferOp> transferQueue = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns false for null; otherwise true when the extension is any document, spreadsheet or
     * presentation type.
     */
    static boolean isDocumentFile(String path) {
        if (path == null) return false;
        String ext = ResourceRow.getExt(path);
        return documentExtensions.contains(ext);
    }

    private static boolean isSpreadsheetFile(String path) {
        if (path == null) return false;
        String ext = ResourceRow.getExt(path);
        return spreadsheetExtensions.contains(ext);
    }

    private static boolean isPresentationFile(String path) {
        if (path == null) return false;
        String ext = ResourceRow.getExt(path);
        return presentationExtensions.contains(ext);
    }

    private static boolean isTextDocument(String path) {
        if (path == null) return false;
        String ext = ResourceRow.getExt(path);
        return textDocumentExtensions.contains(ext);
    }

    /**
     * Takes a bare extension, not a path, unlike the checks around it.
     */
    private static boolean isPhotoExtension(String ext) {
        return photoExtensions.contains(ext);
    }

    private static boolean isPlainTextFile(String path) {
        if (path == null) return false;
        String ext = ResourceRow.getExt(path);
        return plainTextExtensions.contains(ext);
    }

    /**
     * Uses the same extension list as the icon mapping in FileIcons, so adding a video extension
     * there also changes which files auto upload selects as video.
     */
    static boolean isVideoPath(String path) {
        String ext = ResourceRow.getExt(path);

        return FileIcons.videoExtensions.contains(ext);
    }

    /**
     * The stored flag wins. When it was never written, or there is no application context, the
     * current value of ActivityBrowser.ready is used as the default.
     */
    public static boolean isIconViewEnabled() {
        if (TheApplication.appContext == null) return ActivityBrowser.ready;

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("com.garsanex.app.iconView", ActivityBrowser.ready);
    }

    /**
     * Reads with the same default as isIconViewEnabled, so the first toggle stores the inverse of
     * ActivityBrowser.ready. apply writes to disk asynchronously, but the in-memory preferences
     * show the change at once.
     */
    static void toggleIconView() {
        if (TheApplication.appContext == null) return;

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        boolean enabled = sharedpreferences.getBoolean("com.garsanex.app.iconView", ActivityBrowser.ready);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("com.garsanex.app.iconView", !enabled);
        editor.apply();
    }

    /**
     * Base64.DEFAULT inserts a line break every 76 output characters and ends with a newline, so
     * the result contains "\n". Null input gives "", and the null return after the catch cannot
     * happen in practice because UTF-8 is always supported.
     */
    static String encodeBase64(String input) {
        if (input == null) return "";

        String encoded = null;

        try {
            encoded = Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return(encoded);
    }

    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException; the broad catch turns
     * that into a null result, the same as null input.
     */
    static String decodeBase64(byte[] input) {
        if (input == null) return null;

        String decoded = null;

        try {
            byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
            decoded = new String(decodedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return(decoded);
    }

    /**
     * A row is an image either by extension or by the server-side type "vector". A null type is
     * treated as empty, so the equals call cannot throw.
     */
    public static boolean isImageRow(ResourceRow row) {
        String ext = ResourceRow.getExt(row.getFilename());
        String filetype = row.getFileType();

        if (filetype == null) filetype = "";

        return imageExtensions.contains(ext) || filetype.equals("vector");
    }

    public static boolean isVectorFile(String path) {
        String ext = ResourceRow.getExt(path);

        return vectorExtensions.contains(ext);
    }

    /**
     * Checks only the extension, against the raw camera formats.
     */
    static boolean isRawRow(ResourceRow row) {
        String ext = ResourceRow.getExt(row.getFilename());

        return rawExtensions.contains(ext);
    }

    /**
     * Vector formats count here, so eps, svg, psd and ai paths are treated as images by the
     * auto-upload selection.
     */
    public static boolean isImagePath(String path) {
        String ext = ResourceRow.getExt(path);

        return imageExtensions.contains(ext) || vectorExtensions.contains(ext);
    }

    /**
     * Returns null only when the SHA-256 provider is missing. Each call uses a fresh digest
     * instance, so no digest state is shared between threads.
     */
    public static byte[] sha256Bytes(byte[] pass) {
        final MessageDigest sha256;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // calculate the message digest
        sha256.reset();

        return sha256.digest(pass);
    }

    /**
     * Hashes String.getBytes with the platform default charset, so non-ASCII text hashes
     * differently from the UTF-8 bytes that sha1Hex uses. The result is 32 lower-case hex
     * characters; null comes back only if MD5 is unavailable.
     */
    public static String md5Hex(String text) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // toHexString turns a byte such as 0x0A into "a", and the padding loop makes it
                // "0a". Masking with 0xFF keeps negative bytes from sign-extending to eight hex
                // digits.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stored in plain text in the shared preferences file, unlike the token and user id that
     * getSavedUser reads back through readEncryptedData.
     */
    static void saveUserLogin(String value) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("com.garsanex.app.userlogin", value);
        editor.apply();
    }

    /**
     * Returns an empty string both when nothing was saved and when there is no context.
     */
    static String getUserLogin() {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return "";

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        return sharedpreferences.getString("com.garsanex.app.userlogin", "");
    }

    /**
     * True only when the stored key decrypts to a non-empty string.
     */
    static boolean hasAutoUploadKey(Context ctx) {
        String ek = AppUtils.readEncryptedData(ctx, "com.garsanex.app.uploadAutoEK");

        return ek != null && !ek.isEmpty();
    }

    /**
     * Syncs the global crypto state used by automatic uploads with the stored auto-upload key.
     * With a key, crypto is switched on only if it is off, and the time is stamped. Without a key,
     * crypto is cleared, but at most once per two hours from the last stamp; the first call in a
     * process (stamp 0) clears at once. Example: with a stamp at elapsed 1,000,000 ms, a call at
     * 5,000,000 returns early (4,000,000 < 7,200,000), and a call at 8,300,000 clears and
     * restamps.
     */
    static void refreshAutoUploadKey(Context ctx) {
        String ek = AppUtils.readEncryptedData(ctx, "com.garsanex.app.uploadAutoEK");

        // A key that is already active is not replaced by the stored one.
        if (ek != null && !ek.isEmpty()) {
            if (!ActivityBrowser.cryptoActive) {
                ActivityBrowser.cryptoActive = true;
                ActivityBrowser.encryptionKey = AppUtils.hexToBytes(ek);

                lastAutoUploadTime = SystemClock.elapsedRealtime();
            }

            return;
        }

        long now = SystemClock.elapsedRealtime();

        // expire after 2 hours
        if (lastAutoUploadTime > 0 && (now - lastAutoUploadTime) < (1000 * 60 * 60 * 2)) {
            return;
        }

        lastAutoUploadTime = now;
        // The key becomes an empty array, not null.
        ActivityBrowser.cryptoActive = false;
        ActivityBrowser.encryptionKey = new byte[0];
    }

    static void clearUserLogin() {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("com.garsanex.app.userlogin");
        editor.apply();
    }

    /**
     * Writes to the shared "idsets" file with apply, so later reads see the value at once while it
     * reaches disk asynchronously. With no context the value is dropped and only logged.
     */
    static void saveString(String value, String name) {
        Context ctx = TheApplication.appContext;

        if (ctx == null) {
            AppUtils.writeLog("saveString: no context!!!!!!!!!!");
            return;
        }

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Returns "" both for a missing key and for a missing context, so callers cannot tell an unset
     * value from an empty one.
     */
    public static String getSavedString(String name) {
        Context ctx = TheApplication.appContext;

        if (ctx == null) {
            AppUtils.writeLog("getString: no context!!!!!!!!!!");
            return "";
        }

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        return sharedpreferences.getString(name, "");
    }

    /**
     * Lower-case, two characters per byte: {0x1F, (byte) 0xA0} becomes "1fa0". The & 0xFF keeps
     * negative bytes in 0..255 before they are split into high and low nibbles.
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * SHA-1 of the UTF-8 bytes, rendered as 40 hex characters. getCachedFile relies on that length
     * when it takes the first and last ten characters. Returns null only if SHA-1 is unavailable.
     */
    static String sha1Hex(String fileid) {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] array = md.digest(fileid.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(array);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shows a MessageDialog fragment, unless the message is null or empty or the activity is
     * finishing.
     */
    static void showAlertDialog(String message, final AppCompatActivity activity) {
        if (message == null || message.isEmpty()) return;

        if (activity.isFinishing()) return;

        try {
            DialogFragment newFragment = new MessageDialog().newInstance(message);
            newFragment.setCancelable(true);
            FragmentManager fm = activity.getSupportFragmentManager();

            // Showing a fragment after onSaveInstanceState throws IllegalStateException, so in
            // that state the message is dropped. Any other failure is only printed.
            boolean stateSaved = fm.isStateSaved();

            if (!stateSaved) {
                newFragment.show(fm, "com.garsanex.app.alertDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records that the user uploaded or downloaded. Once both have happened and the account uses
     * at least 500 MB, it posts the rating prompt a single time per user. Flags are keyed as
     * prefix + subject + "_" + userId, so subject "Upload" for user 7 writes
     * "...rateAlertUpload_7". Any other subject records nothing but still lets the check below
     * run.
     */
    static void maybeShowRateAlert(final AppCompatActivity activity, UserInfo userInfo, String subject, StatsInfo stats) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;
        if (activity == null) return;

        String action = "com.garsanex.app.rateAlert" + subject;
        String delayAction = "com.garsanex.app.rateAlertShown";

        if (userInfo != null) {
            action = action + "_" + userInfo.getUserId();
            delayAction = delayAction + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        boolean showedAlert = sharedpreferences.getBoolean(delayAction, false);

        if (!sharedpreferences.getBoolean(action, false)) {
            if (subject.equals("Upload") || subject.equals("Download")) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(action, true);
                editor.apply();
            }
        }

        String uploadAction;
        String downloadAction;

        // These keys must match the ones built from action above: "rateAlert" + "Upload" gives
        // exactly "rateAlertUpload". Renaming either side breaks the link between them.
        if (userInfo != null) {
            uploadAction = "com.garsanex.app.rateAlertUpload" + "_" + userInfo.getUserId();
            downloadAction = "com.garsanex.app.rateAlertDownload" + "_" + userInfo.getUserId();
        } else {
            uploadAction = "com.garsanex.app.rateAlertUpload";
            downloadAction = "com.garsanex.app.rateAlertDownload";
        }

        boolean uploaded = sharedpreferences.getBoolean(uploadAction, false);
        boolean downloaded = sharedpreferences.getBoolean(downloadAction, false);
        long diskUsed = 0L;

        if (stats != null) {
            // Converts bytes to whole mebibytes by integer division: 524,288,000 bytes gives 500
            // and passes the threshold, while one byte less gives 499 and is zeroed.
            diskUsed = stats.getDisk_usage() / (1024L * 1024L);
        }

        // the prompt needs at least 500 MB of used disk space
        if (diskUsed < 500L) {
            diskUsed = 0L;
        }

        // The prompt appears only if it was never shown for this user (delayAction) and both an
        // upload and a download are recorded.
        if (!showedAlert && uploaded && downloaded && diskUsed > 0L) {
            // Posted to the main looper because callers may be on a worker thread. The weak
            // reference keeps a destroyed activity from being held; showRatePrompt then gets null
            // and returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);

            mainHandler.post(() -> showRatePrompt(activityRef.get(), userInfo));

            // The shown flag is written right after posting, before the prompt has actually
            // appeared.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(delayAction, true);
            editor.apply();
        }
    }

    /**
     * Two-step dialog. The positive button opens the RateDialog fragment; the negative one opens
     * showRateDialog and its link flow. Both need a live activity that is not finishing.
     */
    static void showRatePrompt(AppCompatActivity activity, UserInfo userInfo) {
        if (activity == null || activity.isFinishing()) return;

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setTitle(R.string.rate_app_prompt_title)
                .setMessage(R.string.rate_app_prompt_body)
                .setPositiveButton(R.string.rate_app_prompt_yes, (dialog, which) -> showRateDialogFragment(activity))
                .setNegativeButton(R.string.rate_app_prompt_no, (dialog, which) -> {
                    showRateDialog(activity, userInfo);
                    dialog.cancel();
                }).create();

        // Clears the window background so only the CustomAlertDialog content is drawn; every
        // AlertDialog built in this class does the same.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Adds the fragment through a transaction rather than show(). It is skipped once state is
     * saved, for the same IllegalStateException reason as in showAlertDialog.
     */
    private static void showRateDialogFragment(AppCompatActivity activity) {
        try {
            DialogFragment newFragment = new RateDialog().newInstance();
            newFragment.setCancelable(true);

            FragmentManager fm = activity.getSupportFragmentManager();
            boolean stateSaved = fm.isStateSaved();

            if (!stateSaved) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(newFragment, "com.garsanex.app.rateDialog");
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button turns the configured rate link into a token redirect URL, asks the
     * server for the real target on a background thread, and then on the main thread opens it or
     * shows the error as a toast. Without userInfo the click only logs and closes the dialog.
     */
    private static void showRateDialog(AppCompatActivity activity, UserInfo userInfo) {
        if (activity == null || activity.isFinishing()) return;

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setMessage(R.string.html_rate)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    if (userInfo == null) {
                        AppUtils.writeLog("rate alert: no userInfo!!");
                        dialog.cancel();
                        return;
                    }

                    final String url = APIRequest.buildTokenRedirectUrl(activity.getString(R.string.rateLink), userInfo);
                    final String linkTitle = activity.getString(R.string.rateLinkTitle);
                    // Creates a fresh cached pool per click. Nothing shuts it down, and its idle
                    // thread ends on its own after the pool's keep-alive time.
                    Executor executor = AppUtils.newCachedExecutor();
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    executor.execute(() -> {
                        APIRequest request = new APIRequest(userInfo);
                        request.setActivity(activity);

                        // A blocking network call, which is why it runs on the executor and not on
                        // the main thread.
                        StatusResponse redirection = request.requestRedirect(url);

                        mainHandler.post(() -> {
                            if (redirection == null || redirection.isError()) {
                                String message;

                                // A null response means the server did not answer; otherwise the
                                // server's own message is shown.
                                if (redirection == null) {
                                    message = activity.getString(R.string.server_no_answer);
                                } else {
                                    message = redirection.getMessage();
                                }

                                AppUtils.writeLog("redirect error (3): " + message);
                                AppUtils.showToastText(activity, message);
                            } else {
                                openLink(activity, redirection.getUrl(), linkTitle);
                            }
                        });
                    });
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    dialog.cancel();
                }).create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Schedules the app's launcher intent 200 ms ahead on an RTC alarm, then ends the process with
     * System.exit so the alarm starts the app fresh. System.exit does not return, so a caller only
     * ever sees false: when the launcher intent or the alarm service is missing, or when a step
     * throws.
     */
    static boolean restartApp(Context ctx) {
        if (ctx == null) return false;

        try {
            PackageManager pm = ctx.getPackageManager();

            if (pm == null) return false;

            Intent startActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());

            if (startActivity != null) {
                // CLEAR_TOP makes the relaunch land on the launcher activity rather than above any
                // activities still on the stack.
                startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int pendingFlags = 0;

                // FLAG_IMMUTABLE exists only from API 23, and Android 12 and later reject
                // PendingIntents that state no mutability.
                if (isAndroid6OrLater()) {
                    pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
                }

                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code,
                // so repeated restarts never reuse a stale one.
                PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, 23341, startActivity, pendingFlags);

                AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

                if (mgr != null) {
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
                    System.exit(0);
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Fetches the download URL for one plain file on a worker thread, then queues it through
     * queueDownloads. Directories and encrypted rows return at once. The notification id is
     * reserved on the caller's thread before the work starts.
     */
    public static void fetchAndDownload(final AppCompatActivity activity, ResourceRow file, UserInfo userInfo) {
        if (activity == null) return;

        if (file.isDirectory()) return;
        if (file.isCrypto()) return;

        Executor executor = AppUtils.newCachedExecutor();
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        int notificationId = AppUtils.nextNotificationId++;

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());

            // A null URL is stored as it is; queueDownloads then reports it with an error
            // notification instead of queueing it.
            String downloadUrl = request.getDownloadUrl(file, false);

            file.setDownloadUrl(downloadUrl);

            ArrayList<ResourceRow> files = new ArrayList<>();
            files.add(file);

            queueDownloads(activityRef, files, userInfo, notificationId);
        });
    }

    /**
     * Expects a non-empty list and checks only the first row for encryption. A single row goes
     * through fetchAndDownload. Otherwise the non-directory rows are sent as one batch request,
     * with ids joined as "file-12,file-40" for ids 12 and 40. Rows with no matching URL in the
     * reply keep the URL they had before, and a null one is reported by queueDownloads.
     */
    public static void downloadMultiple(final AppCompatActivity activity, final ArrayList<ResourceRow> files, final UserInfo userInfo) {
        if (activity == null) return;
        if (files.get(0).isCrypto()) return;

        if (files.size() == 1) {
            fetchAndDownload(activity, files.get(0), userInfo);
            return;
        }

        List<String> allIds = new ArrayList<>();

        for (ResourceRow row : files) {
            if (row.isDirectory()) continue;

            allIds.add("file-" + row.getFileID());
        }

        // Only directories were selected, so there is nothing to fetch.
        if (allIds.isEmpty()) return;

        Executor executor = AppUtils.newCachedExecutor();
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        int notificationId = AppUtils.nextNotificationId++;

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());

            BatchDownloadResponse response = request.downloadMulti(AppUtils.joinWithSeparator(allIds, ","), false);

            // On an error or missing response no URL is assigned, but the rows are still passed on
            // with whatever URL they held before.
            if (response != null && !response.isError()) {
                // For each returned URL, the first row with the same file id takes it; break ends
                // the inner scan there.
                for (FileDLInfo info : response.getUrls()) {
                    for (ResourceRow row : files) {
                        if (row.getFileID() == info.getId()) {
                            row.setDownloadUrl(info.getUrl());
                            break;
                        }
                    }
                }
            }

            queueDownloads(activityRef, files, userInfo, notificationId);
        });
    }

    /**
     * Downloads one plain or encrypted file into the user-visible download directory through
     * TransferManager, using the browser's current crypto state and key. Without storage
     * permission it returns: the permission request has been started, and the download is not
     * retried here.
     */
    public static void downloadFile(AppCompatActivity myActivity, UserInfo myUserInfo, ResourceRow myDownloadFile, boolean withFolder) {
        boolean hasPerm = checkStoragePermission(myActivity, AppUtils.requestPermissionRequestCode);

        if (!hasPerm) return;
        if (myDownloadFile == null) return;
        if (myDownloadFile.isDirectory()) return;

        String pathname = getDownloadDirectory(myActivity.getApplicationContext(), myUserInfo).getAbsolutePath();

        TransferOp tOp = new TransferOp(TransferOp.TransferOpType.DOWNLOAD, myDownloadFile, pathname);

        // The folder path given to TransferManager holds only the home row.
        Stack<ResourceRow> stack = new Stack<>();
        stack.push(ResourceMapper.homeRow);

        tOp.setCrypto(myDownloadFile.isCrypto());
        ArrayList<TransferOp> tOpList = new ArrayList<>();
        tOpList.add(tOp);
        ArrayList<ResourceRow> path = new ArrayList<>(stack);

        TransferManager transferManager = new TransferManager(myActivity, myUserInfo);

        transferManager.setReadyToDownload(ActivityBrowser.cryptoActive);
        transferManager.setCryptoKey(ActivityBrowser.encryptionKey);
        transferManager.setFolderPath(path);
        transferManager.setTransferOps(tOpList);
        transferManager.startPendingTransfers();
    }

    /**
     * Maps the DownloadManager COLUMN_REASON value of a paused or failed download to log text.
     * Pause reasons and error codes use distinct values, so one switch covers both; anything else
     * gives "unknown reason".
     */
    public static String getDownloadReasonText(int reason) {
        switch (reason) {
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY: the download is paused because some network error occurred and the download manager is waiting before retrying the request";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK: the download is waiting for network connectivity to proceed";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI: the download exceeds a size limit for downloads over the mobile network and the download manager is waiting for a Wi-Fi connection to proceed";
            case DownloadManager.PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN: the download is paused for some other reason";
            case DownloadManager.ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR: a storage issue";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE: an HTTP code was received that download manager can't handle";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR: an error receiving or processing data occurred at the HTTP level";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS: there were too many redirects";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE: there was insufficient storage space";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND: no external storage device was found";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME: possibly transient error occurred but we can't resume the download";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "ERROR_FILE_ALREADY_EXISTS: the requested destination file already exists (the download manager will not overwrite an existing file)";
            default:
                return "unknown reason";
        }
    }

    /**
     * Builds one TransferOp per file, with the file's cache path from getCachedFile as
     * destination. Ops already in transferQueue are skipped; new ones are registered there and
     * handed to TransferManager.enqueueDownloads. Files are also skipped when external storage is
     * not mounted, the URL is missing or no cache path can be made. At most one error notification
     * is shown per batch, reusing the batch's notification id.
     */
    private static void queueDownloads(final WeakReference<AppCompatActivity> activityRef, final ArrayList<ResourceRow> files, final UserInfo userInfo, int notificationId) {
        boolean errorShown = false;
        final List<TransferOp> toQueue = new ArrayList<>();

        for (ResourceRow file : files) {
            if (!isExternalStorageMounted() || file.getDownloadUrl() == null) {
                writeLog("external storage not available; " + (file.getDownloadUrl() == null));
                if (activityRef.get() != null && !errorShown) {
                    AppUtils.showNotification(activityRef.get().getString(R.string.error_general_offline_copy), file.getFilename(), notificationId);
                    errorShown = true;
                }

                continue;
            }

            // The activity may already have been collected; getCachedFile then receives null and
            // returns null, which the next check reports.
            File destFile = AppUtils.getCachedFile(activityRef.get(), file);

            if (destFile == null) {
                AppUtils.writeLog("cant download file to cache");

                if (activityRef.get() != null && !errorShown) {
                    AppUtils.showNotification(activityRef.get().getString(R.string.error_general_offline_copy), file.getFilename(), notificationId);
                    errorShown = true;
                }

                continue;
            }

            AppUtils.writeLog("downloading to " + destFile.getAbsolutePath());

            // A leftover copy is deleted so the new transfer writes a fresh file. If deletion
            // fails, the op is still queued and only a log line records the failure.
            if (destFile.exists()) {
                AppUtils.writeLog("file already exists");

                boolean deleted = destFile.delete();

                if (!deleted) {
                    AppUtils.writeLog("!couldn't delete an existing offline file!");
                }
            }

            TransferOp cacheOp = new TransferOp(TransferOp.TransferOpType.DOWNLOAD, file, destFile.getAbsolutePath());
            boolean wasQueued = false;

            // The check and the add must be atomic against other callers, and iterating a
            // synchronizedList needs its lock anyway, so both happen inside one synchronized
            // block.
            synchronized (transferQueue) {
                for (TransferOp op : transferQueue) {
                    if (op == null) continue;

                    // Duplicate detection depends on TransferOp.equals; an op equal to one already
                    // in flight is not queued twice.
                    if (op.equals(cacheOp)) {
                        AppUtils.writeLog("already downloading: " + cacheOp);
                        wasQueued = true;
                        break;
                    }
                }

                if (!wasQueued) {
                    toQueue.add(cacheOp);
                    transferQueue.add(cacheOp);
                }
            }
        }

        // Called even when toQueue is empty, leaving that case to TransferManager.
        TransferManager.enqueueDownloads(toQueue, userInfo);
    }

    /**
     * True only when the cache file exists and its length equals the server's file size, so a
     * partial or stale copy counts as absent.
     */
    static boolean fileInCache(Context ctx, ResourceRow file) {
        File cacheFile = AppUtils.getCachedFile(ctx, file);

        if (cacheFile == null) {
            AppUtils.writeLog("fileInCache: file == null for " + file);
            return false;
        }

        boolean ok = false;

        try {
            ok = cacheFile.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok && cacheFile.length() == file.getFilesize();
    }

    /**
     * Returns Pictures on Android 7 and later, DCIM before that.
     */
    static File getPhotosDirectory() {
        if (isAndroid7OrLater()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Resolves the download folder from the user's setting. Setting 0 uses the first storage root
     * from getStorageRoots whose Download folder exists or can be created; setting 2 uses the
     * saved custom path without checking it. Any other value, and a 0 with no usable root, falls
     * through to any readable non-primary volume under /storage, and then to the primary Download
     * folder. The result is never null, but the folder may not exist.
     */
    public static File getDownloadDirectory(Context context, UserInfo userInfo) {
        int dlLocation = ActivitySettings.getDlLocation(userInfo);
        File downloadsDir;

        if (dlLocation == 0) {
            List<String> dirs = AppUtils.getStorageRoots(context);

            if (!dirs.isEmpty()) {
                for (String storage : dirs) {
                    File sdcard = new File(storage);

                    if (sdcard.exists() && sdcard.isDirectory()) {
                        String path = storage + "/" + Environment.DIRECTORY_DOWNLOADS;

                        downloadsDir = new File(path);
                        // mkdir's result is ignored; the existence check after it decides whether
                        // the folder is usable.
                        downloadsDir.mkdir();

                        if (downloadsDir.exists() && downloadsDir.isDirectory()) {
                            return downloadsDir;
                        }
                    }
                }
            }
        }

        if (dlLocation == 2) {
            String pathname = getSavedString("com.garsanex.app.downloadFolder");

            return new File(pathname);
        }

        File sdcard;
        File storageRoot = new File("/storage/");
        File[] dirs = storageRoot.listFiles();

        if (dirs != null) {
            for (File sdcardPath : dirs) {
                // The primary external storage is skipped, so this loop only finds secondary
                // volumes such as a removable card.
                if (sdcardPath.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) continue;

                if (sdcardPath.isDirectory() && sdcardPath.canRead()) {
                    String path = sdcardPath.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;

                    downloadsDir = new File(path);
                    downloadsDir.mkdir();

                    if (downloadsDir.exists() && downloadsDir.isDirectory()) {
                        writeLog("using removable storage path: " + downloadsDir.getAbsolutePath());
                        return downloadsDir;
                    }
                }
            }
        }

        // If the primary storage is mounted, its Download folder is used; otherwise the public
        // Download directory is still returned, created if possible.
        if (isExternalStorageMounted()) {
            sdcard = Environment.getExternalStorageDirectory();

            String path = sdcard.getPath() + "/" + Environment.DIRECTORY_DOWNLOADS;

            downloadsDir = new File(path);
            downloadsDir.mkdir();

            writeLog("using external storage:" + downloadsDir.getAbsolutePath());
        } else {
            downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            writeLog("using storage: " + downloadsDir.getAbsolutePath());

            downloadsDir.mkdir();
        }

        return downloadsDir;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a content, document or file Uri to a filesystem path on a best-effort basis. Document
     * Uris are decoded by provider: primary external storage, downloads and media. A plain content
     * Uri is looked up through its _data column, and a "file" Uri returns its path. Anything
     * unrecognized falls back to the Uri's own string, so callers can receive a value that is not
     * a path. Null means null input, a failed lookup or an unhandled document scheme.
     */
    static String resolveUriPath(Context context, Uri uri) {
        if (uri == null || context == null || uri.getAuthority() == null) return null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");

                if (split.length < 2) return uri.toString();

                String type = split[0];

                // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the external
                // storage path plus "/DCIM/a.jpg". Ids on other volumes fall through to
                // uri.toString() at the end.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);

                writeLog("--> downloads doc; id=" + id);

                long idLong;

                try {
                    // Download ids may carry a prefix, so only the part after the last colon is
                    // parsed: "msf:123" becomes 123. A remainder that is not a number returns the
                    // Uri string.
                    if (id.contains(":")) {
                        String[] parts = id.split(":");
                        id = parts[parts.length - 1];
                    }

                    idLong = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return uri.toString();
                }

                // The numeric id is appended to the public downloads content Uri and that row is
                // queried.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), idLong);

                return getDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                // Media ids look like "image:45". The type picks the MediaStore table, and the
                // number becomes the _id selection argument.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");

                if (split.length < 2) return uri.toString();

                String type = split[0];
                Uri mediaUri = null;

                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // A type other than image, video or audio leaves mediaUri null, and getDataColumn
                // then returns null.
                String selection = "_id=?";
                String[] selectionArgs = new String[] {split[1]};

                return getDataColumn(context, mediaUri, selection, selectionArgs);

            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For the Photos provider the last path segment is returned instead of querying
                // _data.
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                } else {
                    return getDataColumn(context, uri, null, null);
                }
            } else {
                // "raw:" is four characters long, so substring(4) keeps the leading slash:
                // "raw:/storage/x.pdf" becomes "/storage/x.pdf".
                if (uri.toString().startsWith("raw:/")) {
                    return uri.toString().substring(4);
                }

                return null;
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                } else {
                    return getDataColumn(context, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File
                return uri.getPath();
            }
        }

        return uri.toString();
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        String auth = uri.getAuthority();

        return "com.android.externalstorage.documents".equals(auth);
    }

    private static boolean isDownloadsDocument(Uri uri) {
        String auth = uri.getAuthority();

        return "com.android.providers.downloads.documents".equals(auth);
    }

    private static boolean isMediaDocument(Uri uri) {
        String auth = uri.getAuthority();

        return "com.android.providers.media.documents".equals(auth);
    }

    /**
     * Reads the legacy _data column of the first row. Returns null for a null Uri, an empty
     * result, a missing column or any exception from the query, such as a SecurityException. The
     * finally block closes the cursor in every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};

        if (uri == null) return null;

        try {
            ContentResolver resolver = context.getContentResolver();

            cursor = resolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(column);

                if (columnIndex == -1) {
                    return null;
                }

                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Two hex characters per byte, with the length halved by integer division: "a1ff" gives
     * {(byte) 0xA1, (byte) 0xFF}, which is {-95, -1} after the narrowing cast, and a trailing odd
     * character is ignored. Any pair that is not valid hex makes the whole result an empty array.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];

        for (int i = 0; i < len; i++) {
            try {
                data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception error) {
                error.printStackTrace();
                return new byte[0];
            }
        }

        return data;
    }

    /**
     * Keys are the field name plus "_" and the user id, so user 7 with field "x" writes "x_7"; a
     * null userInfo writes the bare field name, shared by all users. The get and save helpers
     * below follow the same rule, so a value must be read with the same userInfo it was saved
     * with.
     */
    static void saveUserInt(String field, int value, UserInfo userInfo) {
        if (TheApplication.appContext == null) return;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(action, value);
        editor.apply();
    }

    public static int getUserInt(String field, int defaultInt, UserInfo userInfo) {
        if (TheApplication.appContext == null) return defaultInt;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        return sharedpreferences.getInt(action, defaultInt);
    }

    static void saveUserLong(String field, long value, UserInfo userInfo) {
        if (TheApplication.appContext == null) return;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(action, value);
        editor.apply();
    }

    /**
     * The int default is widened to long.
     */
    public static long getUserLong(String field, int defaultLong, UserInfo userInfo) {
        if (TheApplication.appContext == null) return defaultLong;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        return sharedpreferences.getLong(action, defaultLong);
    }

    static void saveUserBoolean(String field, boolean value, UserInfo userInfo) {
        if (TheApplication.appContext == null) return;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(action, value);
        editor.apply();
    }

    /**
     * The ciphertext is stored under id and its IV under id + "aux", both as ISO-8859-1 strings
     * written by writeEncryptedData. Missing ciphertext gives null. A missing IV is logged, and
     * decryption is still attempted with a null IV; the outcome is up to AesCrypto.
     */
    static String readEncryptedData(Context ctx, String id) {
        byte[] cipherBytes = getSavedByteArray(ctx, id);
        byte[] ivBytes = getSavedByteArray(ctx, id + "aux");

        if (cipherBytes == null) return null;

        if (ivBytes == null) {
            AppUtils.writeLog("readEncryptedData error: iv == null");
        }

        IvParameterSpec iv = null;

        if (ivBytes != null) {
            iv = new IvParameterSpec(ivBytes);
        }

        AesCrypto aes = new AesCrypto("<ENCRYPTION_KEY>");

        return aes.decryptToString(cipherBytes, iv);
    }

    /**
     * Stores the ciphertext and IV under the paired keys that readEncryptedData reads, through two
     * separate apply calls. If the IV is missing, only the ciphertext is written.
     */
    static void writeEncryptedData(Context ctx, String input, String id) {
        if (input == null || ctx == null) return;

        AesCrypto aes = new AesCrypto("<ENCRYPTION_KEY>");
        ByteArrayPair myCipherData = aes.encryptString(input);

        if (myCipherData == null) {
            AppUtils.writeLog("writeEncryptedData error: myCipherData == null");
            return;
        }

        saveByteArray(ctx, myCipherData.getFirstBytes(), id);

        if (myCipherData.getSecondBytes() != null) {
            saveByteArray(ctx, myCipherData.getSecondBytes(), id + "aux");
        } else {
            AppUtils.writeLog("writeEncryptedData error: IV == null");
        }
    }

    /**
     * Adds a value to a string-set preference. The set from getStringSet is copied before it is
     * changed, because Android requires that returned instance to stay unmodified. Once the set
     * holds 100 entries the call returns without writing, even if the value would be new.
     */
    public static void addToStringSet(Context ctx, String key, String value) {
        if (ctx == null) return;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        Set<String> set = sharedpreferences.getStringSet(key, null);

        if (set == null) {
            set = new HashSet<>();
        }

        if (set.size() >= 100) return;

        Set<String> fixedSet = new HashSet<>(set);
        fixedSet.add(value);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putStringSet(key, fixedSet);
        editor.apply();
    }

    /**
     * Follows the same copy-then-write rule as addToStringSet. Removing an absent value, or
     * removing from a missing set, writes the set back unchanged or empty.
     */
    static void removeFromSet(Context ctx, String key, String value) {
        if (ctx == null) return;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        Set<String> set = sharedpreferences.getStringSet(key, null);

        if (set == null) {
            set = new HashSet<>();
        }

        Set<String> fixedSet = new HashSet<>(set);
        fixedSet.remove(value);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putStringSet(key, fixedSet);
        editor.apply();
    }

    /**
     * Returns a new, modifiable copy: null only when there is no context, and an empty set when
     * the key is missing.
     */
    public static Set readStringSet(Context context, String key) {
        if (context == null) {
            AppUtils.writeLog("readStringSet: ctx=null");
            return null;
        }

        SharedPreferences sharedpreferences = context.getSharedPreferences("idsets", Context.MODE_PRIVATE);

        Set<String> set = sharedpreferences.getStringSet(key, null);
        Set<String> newSet = new HashSet<>();

        if (set != null) {
            newSet.addAll(set);
        }

        return newSet;
    }

    /**
     * ISO-8859-1 maps each byte 0..255 to exactly one char and back, so arbitrary binary data
     * survives the round trip through a String preference. UTF-8 would replace invalid sequences
     * and corrupt it.
     */
    private static void saveByteArray(Context ctx, byte[] arr, String id) {
        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        try {
            String str = new String(arr, "ISO_8859_1");

            editor.putString(id, str);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AppUtils.writeLog("saveByteArray error: " + e.getMessage());
        }

        editor.apply();
    }

    /**
     * Inverse of saveByteArray: the stored string is turned back into bytes with the same
     * one-to-one charset. A missing key or context gives null.
     */
    private static byte[] getSavedByteArray(Context ctx, String id) {
        byte[] arr;

        if (ctx == null) return null;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        String val = sharedpreferences.getString(id, null);

        if (val != null) {
            try {
                arr = val.getBytes("ISO_8859_1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                AppUtils.writeLog("getSavedByteArray error: " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }

        return arr;
    }

    /**
     * Reads a file from the app's private files directory. readLine drops the line breaks and the
     * lines are joined with nothing between them, so text stored by writeFile comes back without
     * its trailing newline. Returns null when there is no context, the file is missing or reading
     * fails.
     */
    static String readFileText(String filename) {
        Context context = TheApplication.appContext;

        if (context == null) return null;

        File fl = context.getFileStreamPath(filename);

        if (!fl.exists()) return null;

        BufferedReader reader = null;
        String line;
        String result = null;

        try {
            reader = new BufferedReader(new FileReader(fl.getAbsolutePath()));
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Overwrites the private file (MODE_PRIVATE, not append) and adds a newline. PrintStream does
     * not throw on write errors, so a failed write goes unnoticed.
     */
    static void writeFile(String filename, String text) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        try {
            FileOutputStream os = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            PrintStream ps = new PrintStream(os);

            ps.print(text);
            ps.print("\n");
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * O_MR1 is the 8.1 release, API 27.
     */
    public static boolean isAndroid8_1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroid6OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Always returns true, so getFileUri always goes through FileProvider and logout always calls
     * finishAndRemoveTask.
     */
    public static boolean usesFileProvider() {
        return true;
    }

    /**
     * On Android 11+ without all-files access, opens the settings page for this package. The
     * result is not awaited, so callers must check access again later. Earlier versions return at
     * once.
     */
    public static void requestAllFilesAccess(Activity activity) {
        if (!isAndroid11OrLater()) return;

        // this permission needs the user to act on a settings page
        if (!Environment.isExternalStorageManager()) {
            // The package in this Uri must equal the application id; otherwise the settings page
            // opens for another app or fails to open.
            Uri uri = Uri.parse("package:com.garsanex.app");

            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);

            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                AppUtils.writeLog("Cannot open the manage all files activity");
            }
        }
    }

    /**
     * Each call creates a new pool that nothing here shuts down. A cached pool ends idle threads
     * after its keep-alive time, so the threads do not linger.
     */
    public static ExecutorService newCachedExecutor() {
        return Executors.newCachedThreadPool();
    }

    public static void doNothing() {
    }

    /**
     * Both branches end with no effect: the code is accepted and ignored.
     */
    public static void onRequestCode(int requestCode) {
        if (requestCode == 1001) {
            doNothing();
        }
    }

    /**
     * Store links open in an outside viewer, and errors there are only printed. Every other URL
     * opens in ActivityWeb with the URL and title as extras, and that start is not wrapped in a
     * try.
     */
    public static void openLink(Activity activity, String url, String titleUrl) {
        if (url == null) return;

        if (url.contains("play.google.com")) {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                activity.startActivity(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(activity, ActivityWeb.class);
            intent.putExtra("com.garsanex.app.webUrl", url);
            intent.putExtra("com.garsanex.app.titleUrl", titleUrl);

            activity.startActivity(intent);
        }
    }

    static void openExternalUrl(Context context, String url) {
        if (url == null) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The store URL resource is used as a prefix and the package name is appended. NEW_TASK and
     * CLEAR_TOP open the listing as its own task.
     */
    public static void openStoreListing(Activity activity) {
        String packageName = activity.getPackageName();
        String storeUrl = activity.getString(R.string.store_url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(storeUrl + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the network hint only when the browser is offline.
     */
    static void showAccessError(Activity activity) {
        if (activity == null) return;

        String text = activity.getString(R.string.illegal_access_generic);

        if (!ActivityBrowser.online) {
            text += ". " + activity.getString(R.string.network_required);
        }

        showToastText(activity, text);
    }

    static void showGenericError(Activity activity) {
        showToastText(activity, activity.getString(R.string.generic_error));
    }

    /**
     * Same as removeSavedPreference, but takes an explicit context, which must not be null.
     */
    public static void removePreference(Context context, String action) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(action);
        editor.apply();
    }

    static void removeSavedPreference(String action) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(action);
        editor.apply();
    }

    /**
     * Called with the code of every API reply. Code 1001 (the saved login is no longer valid) asks
     * ActivityBrowser to log out and finish, as the finishApp broadcast does.
     */
    public static void handleResult(int code) {
        if (code != 1001 || TheApplication.appContext == null) return;

        Intent intentBroadcast = new Intent(TheApplication.appContext, ActivityBrowser.class);
        intentBroadcast.setAction("com.garsanex.app.finishApp");
        LocalBroadcastManager.getInstance(TheApplication.appContext).sendBroadcast(intentBroadcast);
    }

    /**
     * Tells ActivityBrowser to finish through a local broadcast that says whether to clear the
     * saved user name, then starts the welcome screen and finishes this activity's task. The
     * broadcast only reaches receivers registered in the same process.
     */
    static void logout(AppCompatActivity activity, boolean resetUser) {
        if (activity == null) return;

        Intent intentBroadcast = new Intent(activity, ActivityBrowser.class);
        intentBroadcast.setAction("com.garsanex.app.finishApp");
        intentBroadcast.putExtra("com.garsanex.app.clearUsername", resetUser);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intentBroadcast);
        activity.startActivity(new Intent(activity, ActivityWelcome.class));

        if (AppUtils.usesFileProvider()) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    /**
     * Completes a cache download. The op leaves transferQueue, so the same file can be queued
     * again. The file gets the server's modification time and is made read-only, a notification is
     * shown, and an open browser refreshes the row. Failures are printed and not passed on.
     */
    static void onOfflineFileDownloaded(TransferOp op, final AppCompatActivity activity) {
        if (op == null || activity == null) return;

        try {
            int notificationId = AppUtils.nextNotificationId++;

            transferQueue.remove(op);

            ResourceRow file = op.getDownloadSource();
            String path = op.getDownloadDestination();

            if (file == null || path == null) {
                AppUtils.writeLog("offlineFileDownloaded: no resource, or no fpath");
                return;
            }

            AppUtils.writeLog("offline file downloaded: " + path);

            File destFile = new File(path);
            // The server time is in seconds and setLastModified expects milliseconds, so a filemod
            // of 100 becomes 100000.
            boolean result = destFile.setLastModified(file.getFilemod() * 1000L);

            if (!result) {
                writeLog("setLastModified error");
            }

            boolean canRead = destFile.setReadable(true);
            // setWritable(false) removes write permission, leaving the cached copy read-only.
            boolean canWrite = destFile.setWritable(false);

            if (!canRead) {
                writeLog("couldn't set file readable permission");
            }

            if (!canWrite) {
                writeLog("couldn't set file writable permission");
            }

            writeLog("cache file download finished");

            AppUtils.showNotification(activity.getString(R.string.info_file_download_done), file.getFilename(), notificationId);

            if (activity instanceof ActivityBrowser) {
                ((ActivityBrowser) activity).notifyRowChanged(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the file to the server's trash through addToTrash on a worker thread. Only on success
     * is the local cached copy deleted and the current folder reread. Both outcomes are reported
     * with a snackbar on the main thread.
     */
    public static void removeOfflineFile(final AppCompatActivity activity, ResourceRow file, UserInfo userInfo) {
        if (file == null) return;

        final Executor executor = AppUtils.newCachedExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());

            List<ResourceRow> files = new ArrayList<>();
            files.add(file);

            boolean success = request.addToTrash(files);

            mainHandler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(activityRef.get(), R.string.file_deleted);
                    AppUtils.deleteCachedFile(activityRef.get(), file);

                    if (activityRef.get() instanceof ActivityBrowser) {
                        ResourceMapper browser = ((ActivityBrowser) activityRef.get()).controller;
                        browser.rereadDir(browser.getCurrentFolder(), true);
                    }
                } else {
                    AppUtils.showSnackbar(activityRef.get(), R.string.error_file_delete_failed);
                }
            });
        });
    }

    /**
     * Each open* helper starts one activity with the user info and the selected row as extras,
     * under the same two keys. A null row returns without starting anything.
     */
    public static void openShare(AppCompatActivity activity, ResourceRow row, UserInfo userInfo) {
        if (row == null) return;

        Intent intent = new Intent(activity, ActivityShare.class);

        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        intent.putExtra("com.garsanex.app.imageResource", row);

        activity.startActivity(intent);
    }

    public static void openRequestFiles(AppCompatActivity activity, ResourceRow row, UserInfo userInfo) {
        if (row == null) return;

        Intent intent = new Intent(activity, ActivityRequestFiles.class);

        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        intent.putExtra("com.garsanex.app.imageResource", row);

        activity.startActivity(intent);
    }

    public static void openPublicLink(AppCompatActivity activity, ResourceRow row, UserInfo userInfo) {
        if (row == null) return;

        Intent intent = new Intent(activity, ActivityPublicLink.class);

        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        intent.putExtra("com.garsanex.app.imageResource", row);

        activity.startActivity(intent);
    }

    public static void openVersions(AppCompatActivity activity, ResourceRow row, UserInfo userInfo) {
        if (row == null) return;

        Intent intent = new Intent(activity, ActivityVersions.class);

        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        intent.putExtra("com.garsanex.app.imageResource", row);

        activity.startActivity(intent);
    }

    /**
     * Copies the login reply into a UserInfo. A null or non-numeric user id becomes 0, and a null
     * or non-numeric level becomes 11, because Integer.parseInt throws NumberFormatException in
     * both cases.
     */
    static UserInfo userInfoFromAuth(AuthData authData) {
        UserInfo userInfo = new UserInfo();

        try {
            userInfo.setUserId(Integer.parseInt(authData.getId()));
        } catch (NumberFormatException e) {
            userInfo.setUserId(0);
        }

        userInfo.setApiKey(authData.getApiKey());
        userInfo.setAvatar_url(authData.getAvatar_url());
        userInfo.setEmail(authData.getEmail());
        userInfo.setFullName(authData.getFullName());

        try {
            userInfo.setLevel_id(Integer.parseInt(authData.getLevel_id()));
        } catch (NumberFormatException e) {
            userInfo.setLevel_id(11);
        }

        userInfo.setLevel_type(authData.getLevel_type());
        userInfo.setPlan(authData.getPlan());

        return userInfo;
    }

    /**
     * Rebuilds the logged-in user. The token and user id are read from encrypted storage. With a
     * positive id, a cached offline profile replaces the minimal user unless the profile is
     * flagged as an error. Without a stored login, the values held by ServiceMessaging are used;
     * null means there is no user at all.
     */
    public static UserInfo getSavedUser() {
        String token = readEncryptedData(TheApplication.appContext, "data1");
        String stringId = readEncryptedData(TheApplication.appContext, "data2");

        if (token != null && stringId != null) {
            int userId;

            try {
                userId = Integer.parseInt(stringId);
            } catch (Exception e) {
                e.printStackTrace();
                userId = 0;
            }

            if (userId > 0) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(userId);
                userInfo.setApiKey(token);
                userInfo.setError(false);

                // The cached profile file is keyed by user id. If parsing fails, the minimal user
                // with only id and token is kept.
                String json = readFileText("com.garsanex.app.offlineUserdata" + userId);

                if (json != null) {
                    try {
                        Gson gson = new Gson();
                        UserInfo myUserInfo = gson.fromJson(json, UserInfo.class);

                        myUserInfo.setAuth_data(myUserInfo.getAuth_data());

                        if (!myUserInfo.isError()) {
                            userInfo = myUserInfo;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return userInfo;
            }
        }

        if (ServiceMessaging.currentUserId > 0 && ServiceMessaging.apiKey != null) {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(ServiceMessaging.currentUserId);
            userInfo.setApiKey(ServiceMessaging.apiKey);
            return userInfo;
        }

        return null;
    }

    /**
     * Anything that is not http or https counts as local, including content Uris and other
     * schemes; only null is rejected.
     */
    static boolean isLocalPath(String address) {
        if (address == null) return false;
        if (address.startsWith("http://") || address.startsWith("https://")) return false;

        return true;
    }

    /**
     * Recognizes ringtone, alarm and notification sounds by path prefix. The last three checks
     * compare against bare directory names such as "Alarms", so relative paths starting with them
     * match as well.
     */
    private static boolean isSystemAudioPath(String path) {
        return path.startsWith("/system/media/audio/ringtones")
                || path.startsWith("/system/media/audio/ui")
                || path.startsWith("/system/media/audio/alarms")
                || path.startsWith("/system/media/audio/notifications")
                || path.startsWith("/storage/emulated/0/Ringtones")
                || path.startsWith("/system/media/audio/animationsounds")
                || path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath())
                || path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getPath())
                || path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath())
                || path.startsWith(Environment.DIRECTORY_ALARMS)
                || path.startsWith(Environment.DIRECTORY_NOTIFICATIONS)
                || path.startsWith(Environment.DIRECTORY_RINGTONES);
    }

    /**
     * Collects candidate storage roots, removing exact string duplicates, in this order: roots of
     * the app's external files dirs outside the emulated primary storage, removable entries from
     * StorageLocator, its other entries, removable volumes from StorageVolumes, then any existing
     * directory from a fixed list or under /storage. The order matters because
     * getDownloadDirectory takes the first usable entry.
     */
    public static List<String> getStorageRoots(Context context) {
        List<String> dirs = new ArrayList<>();
        List<StorageLocator.StorageEntry> entries = StorageLocator.getInstance().getEntries();

        if (context == null) {
            context = TheApplication.appContext;
        }

        if (context != null) {
            for (File entry : context.getExternalFilesDirs(null)) {
                if (entry == null) continue;

                String entryPath = entry.getAbsolutePath();
                // An app files dir ends in "/Android/data/<package>/files", so cutting at that
                // marker gives the volume root, for example "/storage/1234-ABCD".
                int substringEndAt = entryPath.lastIndexOf("/Android/data/");

                // Requiring a positive index skips a path where the marker sits at the very start,
                // which would give an empty root.
                if (substringEndAt > 0) {
                    String rootPath = entryPath.substring(0, substringEndAt);

                    // skip the main storage
                    if (dirs.contains(rootPath)) continue;
                    if (rootPath.startsWith("/storage/emulated")) continue;

                    dirs.add(rootPath);
                }
            }
        }

        for (StorageLocator.StorageEntry entry : entries) {
            if (entry.getKind() != StorageLocator.StorageKind.REMOVABLE_SD_CARD) continue;

            File file = new File(entry.getPath());

            if (file.isDirectory()) {
                String path = entry.getPath();

                if (!dirs.contains(path)) {
                    dirs.add(path);
                }
            }
        }

        for (StorageLocator.StorageEntry entry : entries) {
            if (entry.getKind() == StorageLocator.StorageKind.REMOVABLE_SD_CARD) continue;

            File file = new File(entry.getPath());

            if (file.isDirectory()) {
                String path = entry.getPath();

                if (!dirs.contains(path)) {
                    dirs.add(path);
                }
            }
        }

        for (StorageVolumes.StorageVolume volume : StorageVolumes.listStorageVolumes()) {
            if (!volume.removable) continue;

            File volumeFile = new File(volume.path);

            if (volumeFile.isDirectory()) {
                String path = volume.path;

                if (!dirs.contains(path)) {
                    dirs.add(path);
                }
            }
        }

        // Known mount points, tried last; only those that exist as directories are added.
        List<String> possibleStorages = Arrays.asList("/sdcard",
                "/mnt/sdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/extsdcard",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4");

        List<String> paths = new ArrayList<>(possibleStorages);

        try {
            File storageRoot = new File("/storage/");

            if (storageRoot.exists() && storageRoot.isDirectory()) {
                File[] dirstring = storageRoot.listFiles();

                if (dirstring != null) {
                    for (File entry : dirstring) {
                        // Children of /storage other than the primary storage path become
                        // candidates.
                        if (!entry.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && entry.isDirectory()) {
                            paths.add(entry.getAbsolutePath());
                        }
                    }
                }
            }

            for (String entry : paths) {
                File folder = new File(entry);

                if (!folder.exists()) continue;
                if (!folder.isDirectory()) continue;

                String absPath = folder.getAbsolutePath();

                if (!dirs.contains(absPath)) {
                    dirs.add(absPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dirs;
    }

    /**
     * Caches one directory for the null name and one for any other name; the second is filled by
     * whichever name comes first, and in this file only "appcache" is passed. A null from
     * getExternalFilesDir leaves the cache empty, so the next call tries again.
     */
    static File getExternalDir(Context ctx, String name) {
        if (ctx == null) return null;

        if (name == null) {
            if (filesDirRoot == null) {
                filesDirRoot = ctx.getExternalFilesDir(null);
            }

            return filesDirRoot;
        }

        if (appCacheDir == null) {
            appCacheDir = ctx.getExternalFilesDir(name);
        }

        return appCacheDir;
    }

    /**
     * Every message goes to logcat. With a context it is also appended to the private log file,
     * truncated to 512 characters and stamped with the time and thread id. The file is opened and
     * closed on every call.
     */
    public static void writeLog(String msg) {
        if (msg == null) return;

        int myTid = android.os.Process.myTid();

        Log.i(appName, "[" + myTid + "] $$%% " + msg);

        if (TheApplication.appContext == null) return;

        int maxLen = 512;

        if (msg.length() > maxLen) {
            msg = msg.substring(0, maxLen);
        }

        // A new SimpleDateFormat per call avoids sharing one across the threads that log, since
        // the class is not thread-safe.
        final String format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date());
        final String outMsg = format + " [" + myTid + "] " + msg;

        final int maxFileSize = 10 * 1024 * 1024;
        File file = new File(TheApplication.appContext.getFilesDir(), logFileName);
        boolean autoRotated = false;

        // Rotation works by deletion: once the file reaches 10 MB it is removed, and the new file
        // starts with the device info header before the message.
        if (file.length() >= maxFileSize) {
            file.delete();
            autoRotated = true;
        }

        try {
            file.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        FileWriter writer = null;

        try {
            writer = new FileWriter(file, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (writer != null) {
            try {
                if (autoRotated) {
                    writer.write(getDeviceInfo());
                }

                writer.write(outMsg + "\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multiplies epoch seconds by 1000 for Date and renders the result as yyyy-MM-dd in the
     * default locale and timezone.
     */
    static String formatDate(long modDate) {
        SimpleDateFormat format = newDayFormat();
        Date date = new Date(modDate * 1000L);

        return format.format(date);
    }

    public static String formatLongDate(long modDate) {
        Date date = new Date(modDate * 1000L);

        return new SimpleDateFormat("d MMMM yyyy, HH:mm:ss", Locale.getDefault()).format(date);
    }

    private static SimpleDateFormat newDayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    /**
     * Accepts an epoch value in seconds or milliseconds, depending on which window it falls in.
     * 1500000000 lies in the seconds window and is multiplied by 1000; 1500000000000 lies in the
     * milliseconds window and is used as it is. Values outside both windows, and text that is not
     * a long, give null.
     */
    static String formatTimestamp(String dateString) {
        SimpleDateFormat format = newDayFormat();
        long epochTotal;

        try {
            epochTotal = Long.parseLong(dateString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        long minEpochMs = 946684800000L;    // Jan 1 2000
        long maxEpochMs = 2840140800000L;    // Jan 1 2060

        if (epochTotal >= (minEpochMs / 1000L) && epochTotal <= (maxEpochMs / 1000L)) {
            Date date = new Date(epochTotal * 1000L);   // counted as seconds
            return format.format(date);
        } else if (epochTotal >= minEpochMs && epochTotal <= maxEpochMs) {
            Date date = new Date(epochTotal);   // counted as milliseconds
            return format.format(date);
        }

        return null;
    }

    /**
     * The enum's ordinal is what gets saved, so reordering SortMode changes the meaning of saved
     * values.
     */
    static void saveSortOrder(SortMode sortMode, UserInfo userInfo) {
        int value = sortMode.ordinal();

        saveUserInt("com.garsanex.app.sortOrder", value, userInfo);
    }

    public static SortMode getSortOrder(UserInfo userInfo) {
        int ordinal = getUserInt("com.garsanex.app.sortOrder", 0, userInfo);
        SortMode[] modes = SortMode.values();

        // A saved ordinal outside the current enum range falls back to NAME_ASC.
        if (ordinal >= 0 && ordinal < modes.length) {
            return modes[ordinal];
        }

        return SortMode.NAME_ASC;
    }

    /**
     * Posts to the UI thread, so worker threads may call it.
     */
    public static void showSnackbarText(Activity a, final String msg) {
        if (a == null) return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar tsbar = makeSnackbar(a, msg, Snackbar.LENGTH_LONG);

                if (tsbar == null) return;

                tsbar.show();
            }
        });
    }

    public static void showSnackbar(Activity a, final int stringID) {
        if (a == null) return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = a.getString(stringID);
                final Snackbar tsbar = makeSnackbar(a, msg, Snackbar.LENGTH_LONG);

                if (tsbar == null) return;

                tsbar.show();
            }
        });
    }

    /**
     * Anchors to the browser's coordinator layout when the activity is the browser, otherwise to
     * the activity content. Returns null when that view is missing, and callers then show nothing.
     */
    private static Snackbar makeSnackbar(final Activity a, String text, int duration) {
        View parent;

        if (a instanceof ActivityBrowser) {
            parent = a.findViewById(R.id.coordinatorLayout);
        } else {
            parent = a.findViewById(android.R.id.content);
        }

        if (parent == null) return null;

        Snackbar tsbar = Snackbar.make(parent, text, duration);
        View sview = tsbar.getView();
        TextView tv = sview.findViewById(R.id.snackbar_text);

        tv.setTextColor(ContextCompat.getColor(a, R.color.snackbar_text));
        sview.setBackgroundColor(ContextCompat.getColor(a, R.color.colorPrimary));

        return tsbar;
    }

    /**
     * Replaces any earlier overlay. It inflates a new one without a parent, keeps it in
     * browser.messageOverlay and adds it full size to the coordinator layout. If that layout is
     * missing, the overlay is kept but not attached.
     */
    static void showMessageOverlay(ActivityBrowser browser, String text) {
        if (browser == null) return;

        removeMessageOverlay(browser);

        LayoutInflater inflater = (LayoutInflater) browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) return;

        browser.messageOverlay = (FrameLayout) inflater.inflate(R.layout.layout_message_overlay, null);
        ((TextView) browser.messageOverlay.findViewById(R.id.message_overlay_text)).setText(text);

        ViewGroup parent = (CoordinatorLayout) browser.findViewById(R.id.coordinatorLayout);

        if (parent == null) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        browser.messageOverlay.setLayoutParams(params);

        try {
            parent.addView(browser.messageOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the overlay tracked in messageOverlay, and only when the coordinator layout is
     * found.
     */
    static void removeMessageOverlay(ActivityBrowser browser) {
        if (browser == null) return;

        ViewGroup parent = (CoordinatorLayout) browser.findViewById(R.id.coordinatorLayout);
        FrameLayout overlay = browser.messageOverlay;

        if (overlay != null && parent != null) {
            parent.removeView(overlay);
            browser.messageOverlay = null;
        }
    }

    /**
     * Reads with the platform default charset and writes every line ending as "\n", including one
     * after the last line. Any read or close failure returns "".
     */
    public static String readStream(InputStream stream) {
        BufferedReader reader;
        StringBuilder sb;

        reader = new BufferedReader(new InputStreamReader(stream));
        sb = new StringBuilder();

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (3): " + e.getMessage());
            return "";
        }

        try {
            reader.close();
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (4): " + e.getMessage());
            return "";
        }

        return sb.toString();
    }

    /**
     * Returns the newest part of a log file first. When the file exceeds
     * ActivityDiagnosis.maxLogBytes, the reader skips ahead so that only about that much is kept;
     * skip counts decoded characters, which equal bytes for ASCII text, and the first kept line
     * may be partial. The lines are then reversed.
     */
    public static String readLastLines(InputStream stream, File file) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        List<String> lines = new ArrayList<>();

        if (file.length() > ActivityDiagnosis.maxLogBytes) {
            try {
                reader.skip(file.length() - ActivityDiagnosis.maxLogBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                lines.add(line + "\n");
            }
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (3): " + e.getMessage());
            return "";
        }

        try {
            reader.close();
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (4): " + e.getMessage());
            return "";
        }

        // newest lines first
        Collections.reverse(lines);

        for (String line : lines) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Opens the file, delegates to readStream and closes the stream. Any failure gives "", the
     * same as an empty file.
     */
    public static String readFile(File file) {
        FileInputStream fis;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.i(appName, "$$%% read fail (1): " + e.getMessage());
            return "";
        }

        String contents = readStream(fis);

        try {
            fis.close();
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (2): " + e.getMessage());
            return "";
        }

        return contents;
    }

    public static String readFileTail(File file) {
        FileInputStream fis;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.i(appName, "$$%% read fail (1): " + e.getMessage());
            return "";
        }

        String contents = readLastLines(fis, file);

        try {
            fis.close();
        } catch (IOException e) {
            Log.i(appName, "$$%% read fail (2): " + e.getMessage());
            return "";
        }

        return contents;
    }

    /**
     * Header written at the top of a freshly rotated log file.
     */
    public static String getDeviceInfo() {
        String fmt = "";

        fmt += "Device: " + AppUtils.capitalizeWords(Build.MANUFACTURER) + " " + Build.MODEL + "\n";
        fmt += "API Level: " + android.os.Build.VERSION.SDK_INT + "\n\n";

        return fmt;
    }

    /**
     * Capitalizes the first ASCII letter after each space and lower-cases the rest: "foo BAR baz"
     * becomes "Foo Bar Baz". The i == 0 test comes first, so charArray[i - 1] is never read at
     * index 0. Letters outside ASCII are left as they are.
     */
    static String capitalizeWords(String str) {
        char[] charArray = str.toCharArray();

        for (int i = 0; i < str.length(); i++) {
            if ((i == 0 && charArray[i] != ' ') || (charArray[i] != ' ' && charArray[i - 1] == ' ')) {
                if (charArray[i] >= 'a' && charArray[i] <= 'z') {
                    charArray[i] = (char)(charArray[i] - 'a' + 'A');
                }
            } else if (charArray[i] >= 'A' && charArray[i] <= 'Z') {
                charArray[i] = (char)(charArray[i] + 'a' - 'A');
            }
        }

        return new String(charArray);
    }

    /**
     * Returns a value from 0 to i - 1; i must be positive or nextInt throws. Reseeding with the
     * current time on each call means two calls in the same millisecond return the same number.
     */
    static int randomInt(int i) {
        Random rand = new Random();

        rand.setSeed(System.currentTimeMillis());

        return rand.nextInt(i);
    }

    /**
     * Puts the separator only between items: ["a", "b", "c"] with "," gives "a,b,c". A null or
     * empty separator simply concatenates, and an empty list gives "".
     */
    public static String joinWithSeparator(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (String se : list) {
            sb.append(se);

            if (i < list.size() - 1 && separator != null && !separator.isEmpty()) {
                sb.append(separator);
            }

            i++;
        }

        return sb.toString();
    }

    /**
     * Not posted to a looper, so it must be called on the main thread, unlike
     * showServiceToastText.
     */
    public static void showServiceToast(Service service, final int stringID) {
        if (service == null) return;

        String msg = service.getString(stringID);
        Toast toast = Toast.makeText(service, msg, Toast.LENGTH_LONG);

        styleToast(toast, service.getApplicationContext());
        toast.show();
    }

    /**
     * Posts to the main looper, so a service worker thread can call it; the service must still be
     * alive when the post runs.
     */
    public static void showServiceToastText(Service service, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(service, text, Toast.LENGTH_LONG);

                styleToast(toast, service.getApplicationContext());
                toast.show();
            }
        });
    }

    /**
     * A null activity or text does nothing. The toast is built on the UI thread.
     */
    static void showToastText(Activity activity, final String text) {
        if (activity == null) return;
        if (text == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);

                styleToast(toast, activity.getApplicationContext());
                toast.show();
            }
        });
    }

    /**
     * Runs on the calling thread, which must have a looper.
     */
    public static void showToastMessage(Context context, String msg) {
        if (context == null) return;
        if (msg == null) return;

        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

        styleToast(toast, context);
        toast.show();
    }

    public static void showToastResource(Context context, int stringRes) {
        if (context == null) return;

        String msg = context.getString(stringRes);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

        styleToast(toast, context);
        toast.show();
    }

    static void showToast(Activity activity, final int stringID) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = activity.getString(stringID);
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);

                styleToast(toast, activity.getApplicationContext());
                toast.show();
            }
        });
    }

    /**
     * Tints the toast background and text. getView returns null for plain text toasts on newer
     * Android versions, and there the default look stays.
     */
    private static void styleToast(Toast toast, Context context) {
        View view = toast.getView();
        if (view == null) return;

        if (view.getBackground() == null) return;

        view.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        TextView text = view.findViewById(android.R.id.message);
        text.setTextColor(ContextCompat.getColor(context, R.color.snackbar_text));
    }

    /**
     * IMMERSIVE keeps the status and navigation bars hidden while the user touches the screen; an
     * edge swipe brings them back, and the activity must call this again to hide them.
     */
    public static void hideSystemUi(AppCompatActivity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Copies in 4 KB chunks and overwrites dst. try-with-resources closes both streams even when a
     * read or write throws, and the exception reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Scales the two axes independently, so the aspect ratio can change: 200x100 to 100x100 uses
     * factors 0.5 and 1.0. Filtering is off, which gives nearest-neighbour sampling.
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN, so pixels survive only
     * where the rectangle was painted. The paint colour never shows; only its full alpha matters.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        if (bitmap == null) return null;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Creates the low-importance channel, with no sound or vibration, used by both download
     * notifications. Channels exist only from Android 8, so earlier versions return at once; later
     * versions create it once per process.
     */
    private static void createOfflineChannel() {
        if (offlineChannelCreated || !AppUtils.isAndroid8OrLater()) return;

        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        CharSequence offlineChannelName = ctx.getString(R.string.app_name_api);
        String offlineChannelDescription = AppUtils.appName + " offline channel";
        NotificationChannel offlineChannel;

        offlineChannel = new NotificationChannel(offlineChannelId, offlineChannelName,
                NotificationManager.IMPORTANCE_LOW);
        offlineChannel.setDescription(offlineChannelDescription);
        offlineChannel.enableVibration(false);
        offlineChannel.setSound(null, null);
        notificationManager.createNotificationChannel(offlineChannel);
        offlineChannelCreated = true;
    }

    /**
     * Posts one notification per id on the silent channel; tapping it opens ActivityBrowser. Every
     * call builds the same intent with the same request code, so FLAG_UPDATE_CURRENT makes them
     * all share a single PendingIntent.
     */
    private static void showNotification(String title, String name, int notificationId) {
        createOfflineChannel();

        Context ctx = TheApplication.appContext;

        if (ctx == null) return;

        Bitmap largeIcon = getNotificationIcon(ctx);
        int pendingFlags;

        if (AppUtils.isAndroid6OrLater()) {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 56, new Intent(ctx, ActivityBrowser.class), pendingFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, offlineChannelId)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_notify)
                .setLargeIcon(largeIcon)
                .setGroup("com.garsanex")
                .setContentText(name)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(name))
                .setOnlyAlertOnce(true)
                .setVibrate(new long[] { 0L })
                .setSound(null)
                .setWhen(0L)
                .setOngoing(false);

        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Returns no large icon on Android 8+. Earlier versions show the browser's default avatar,
     * decoded from resources if it is not loaded yet.
     */
    static Bitmap getNotificationIcon(Context context) {
        if (AppUtils.isAndroid8OrLater()) {
            return null;
        }

        Bitmap noAvatar = ActivityBrowser.defaultAvatar;

        if (noAvatar == null) {
            noAvatar = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_default_avatar);
        }

        return noAvatar;
    }

    /**
     * Like showNotification, but tapping opens the downloaded file with ACTION_VIEW, through a
     * FileProvider Uri and a MIME type taken from its extension. Returns without a notification
     * when no Uri can be made.
     */
    static void showDownloadNotification(String title, int notificationId, ResourceRow file, File destFile) {
        createOfflineChannel();

        Context ctx = TheApplication.appContext;

        if (ctx == null) return;

        Bitmap largeIcon = getNotificationIcon(ctx);
        Uri dlUri = getFileUri(destFile, ctx);

        if (dlUri == null) return;

        int pendingFlags;

        if (AppUtils.isAndroid6OrLater()) {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent intentView = new Intent(Intent.ACTION_VIEW);
        String extension = file.getExtension();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType;

        if (!extension.isEmpty()) {
            mimeType = mime.getMimeTypeFromExtension(extension);
        } else {
            mimeType = null;
        }

        // No extension, or an unknown one, falls back to application/octet-stream, which lets the
        // chooser offer generic handlers.
        if (extension.isEmpty() || mimeType == null) {
            mimeType = "application/octet-stream";
        }

        intentView.setDataAndType(dlUri, mimeType);
        // Intents for different files differ in their data, so each keeps its own PendingIntent
        // even though the request code is shared.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx,57, intentView,pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, offlineChannelId)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(false)
                .setSmallIcon(R.mipmap.ic_notify)
                .setLargeIcon(largeIcon)
                .setGroup("com.garsanex")
                .setOnlyAlertOnce(true)
                .setContentText(file.getFilename())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(file.getFilename()))
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setWhen(0L)
                .setOngoing(false);

        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The authority must match the provider declared in the manifest. A file outside the
     * provider's configured paths raises IllegalArgumentException, which is returned here as null.
     */
    static Uri getFileUri(File fl, Context context) {
        if (!AppUtils.usesFileProvider()) {
            return Uri.fromFile(fl);
        } else {
            try {
                return FileProvider.getUriForFile(context, "com.garsanex.app.fileprovider", fl);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Deletes the cached user profiles and folder listings from private storage by file name
     * prefix. Other private files, including the log, stay.
     */
    static void clearOfflineFiles() {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        String[] fileList = ctx.fileList();

        for (String fname : fileList) {
            if (!fname.startsWith("com.garsanex.app.offlineUserdata") && !fname.startsWith("com.garsanex.app.offlineListing")) continue;

            ctx.deleteFile(fname);
        }
    }

    /**
     * On a worker thread, inserts the record only when none exists for the same path, date and
     * user.
     */
    static void saveMediaRecordIfMissing(Context ctx, MediaFile entry) {
        AppUtils.newCachedExecutor().execute(() -> {
            AppDatabase db = AppDatabaseProvider.getDatabase(ctx);

            MediaFile mediaFile = db.getMediaFileDao().findMediaFile(entry.mediaPath, entry.modDate, entry.userId);

            if (mediaFile == null) {
                db.getMediaFileDao().insert(entry);
            }
        });
    }

    static void tintNavigationIcon(Context context, Toolbar toolbar) {
        if (toolbar == null) return;
        if (toolbar.getNavigationIcon() == null) return;

        toolbar.getNavigationIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns a date in seconds for a content Uri. The document last-modified time, stored in ms
     * and divided by 1000, is preferred over DATE_ADDED; if the result is 0, DATE_TAKEN is used,
     * then DATE_MODIFIED. Example: DATE_ADDED 100 and a last-modified time of 250000 ms give 250.
     * A missing cursor, an empty result or the absence of all four columns gives 0.
     */
    static long getMediaDate(Context context, Uri uri) {
        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cur == null) {
            writeLog("null cursor for " + uri + ", returning mdate 0");

            return 0L;
        } else {
            if (cur.getCount() == 0) {
                cur.close();
                return 0L;
            }
        }

        long myDate = 0L;
        int date_added_Column = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
        int datetaken_Column = -1;

        if (AppUtils.isAndroid10OrLater()) {
            datetaken_Column = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
        }

        int date_mod_Column = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
        int date_last_m_Column = cur.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

        if (date_added_Column == -1 && datetaken_Column == -1 && date_last_m_Column == -1 && date_mod_Column == -1) {
            cur.close();
            return 0L;
        }

        cur.moveToFirst();

        if (date_added_Column != -1) {
            try {
                myDate = cur.getLong(date_added_Column);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long lastModifiedSecs = 0L;

        if (date_last_m_Column != -1) {
            try {
                lastModifiedSecs = cur.getLong(date_last_m_Column);
                lastModifiedSecs /= 1000L;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (lastModifiedSecs > 0L) {
            myDate = lastModifiedSecs;
        }

        long datetaken = 0L;

        if (datetaken_Column != -1) {
            try {
                datetaken = cur.getLong(datetaken_Column);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (myDate == 0L) {
            myDate = datetaken;
        }

        long modDate = 0L;

        if (date_mod_Column != -1) {
            try {
                modDate = cur.getLong(date_mod_Column);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (myDate == 0L && modDate != 0L) {
            myDate = modDate;
        }

        cur.close();

        return myDate;
    }

    /**
     * Reads the EXIF DateTime tag and turns it into "yyyy-MM-dd". If the pattern does not parse,
     * the part before the first space is used: its colons become dashes, or it goes through
     * formatTimestamp when it has no separators. Returns null when there is no tag or the file
     * cannot be read.
     */
    private static String getExifDate(Context context, String photoPath) {
        String myDate = null;

        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);

            String timestamp = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

            if (timestamp != null) {
                SimpleDateFormat inputf = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss", Locale.getDefault());
                SimpleDateFormat outputf = newDayFormat();
                Date parsedDate = null;

                try {
                    parsedDate = inputf.parse(timestamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (parsedDate != null) {
                    myDate = outputf.format(parsedDate);
                }

                if (myDate == null) {
                    String[] parts = timestamp.split(" ");

                    if (parts.length > 0) {
                        String datePart = parts[0];

                        if (datePart.contains(":") || datePart.contains("-")) {
                            myDate = datePart.replace(":", "-");
                        } else {
                            myDate = formatTimestamp(datePart);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myDate;
    }

    /**
     * Asks the server to toggle the favourite flag. On the main thread it then flips the local
     * value between 0 and 1 and rereads the favourites view. On failure the row is left unchanged.
     */
    public static void toggleFavourite(final AppCompatActivity activity, final ResourceRow file, UserInfo userInfo) {
        if (file == null) return;

        final Executor executor = AppUtils.newCachedExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());

            List<ResourceRow> files = new ArrayList<>();
            files.add(file);

            boolean success = request.toggleFavorites(files);

            mainHandler.post(() -> {
                int newFave = file.getFave() == 0 ? 1 : 0;

                if (success) {
                    file.setFave(newFave);

                    if (activityRef.get() instanceof ActivityBrowser) {
                        ResourceMapper browser = ((ActivityBrowser) activityRef.get()).controller;
                        browser.rereadDir(ResourceMapper.favouritesRow, true);
                    }

                    if (newFave == 0) {
                        AppUtils.showSnackbar(activityRef.get(), R.string.fave_removed);
                    } else {
                        AppUtils.showSnackbar(activityRef.get(), R.string.fave_added);
                    }
                } else {
                    AppUtils.showSnackbar(activityRef.get(), R.string.fave_failed);
                }
            });
        });
    }

    /**
     * More than 50 rows shows a plural message instead of the dialog; otherwise ShareDialog opens,
     * unless state is already saved.
     */
    static void showMultiShareDialog(AppCompatActivity activity, ArrayList<ResourceRow> files, UserInfo userInfo) {
        final int maxShares = 50;

        if (files.size() > maxShares) {
            AppUtils.showSnackbarText(activity, activity.getResources().getQuantityString(R.plurals.error_max_shares, maxShares, maxShares));
            return;
        }

        DialogFragment newFragment = new ShareDialog().newInstance(files, userInfo);
        newFragment.setCancelable(true);

        FragmentManager fm = activity.getSupportFragmentManager();
        boolean stateSaved = fm.isStateSaved();

        if (!stateSaved) {
            newFragment.show(fm, "com.garsanex.app.multiShareDialog");
        }
    }

    static boolean getUserBoolean(String field, boolean defaultValue, UserInfo userInfo) {
        if (TheApplication.appContext == null) return defaultValue;

        String action = field;

        if (userInfo != null) {
            action = field + "_" + userInfo.getUserId();
        }

        SharedPreferences sharedpreferences = TheApplication.appContext.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(action, defaultValue);
    }

    /**
     * Builds the device name used as the auto-upload folder. The brand is prefixed unless the
     * model already starts with it (case-sensitive), then the CRC32 of fid is appended as
     * upper-case hex without zero padding, for example "Brand Model 1A2B3C". The same fid always
     * gives the same label; without fid only the model part is returned.
     */
    static String getDeviceLabel() {
        String brand = AppUtils.capitalizeWords(Build.MANUFACTURER);
        String model = Build.MODEL;
        String generated;

        if (!model.startsWith(brand)) {
            model = brand + " " + model;
        }

        if (fid == null || fid.isEmpty()) {
            AppUtils.writeLog("no FID!");
            return model;
        }

        CRC32 crc = new CRC32();

        crc.update(fid.getBytes());

        generated = Long.toHexString(crc.getValue()).toUpperCase();
        generated = model + " " + generated;

        return generated;
    }

    /**
     * Adds the artist and then the album as folder levels when the tags exist. Missing, empty or
     * untagged files add nothing.
     */
    private static void readAudioTags(ScanInfo info, String audioPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            File audioFile = new File(audioPath);

            if (!audioFile.exists()) return;

            long size = audioFile.length();

            if (size == 0) return;
            if (!ResourceRow.mediaMayHaveTags(audioFile.getName())) return;

            retriever.setDataSource(audioPath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

        if (artist != null) {
            info.addFolder(artist);
        }

        if (album != null) {
            info.addFolder(album);
        }

        try {
            retriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the category folder in this order: text document, spreadsheet, presentation,
     * otherwise the generic documents folder.
     */
    private static void addDocumentTypeFolder(Context context, String path, ScanInfo info) {
        if (context == null || path == null || info == null) return;

        String folder = context.getString(R.string.documents_folder);

        if (isTextDocument(path)) {
            folder = context.getString(R.string.text_documents_folder);
        } else if (isSpreadsheetFile(path)) {
            folder = context.getString(R.string.spreadsheets_folder);
        } else if (isPresentationFile(path)) {
            folder = context.getString(R.string.presentations_folder);
        }

        info.addFolder(folder);
    }

    /**
     * Lists document files known to MediaStore in both the internal and external Files tables. On
     * Android 10+ a second pass runs with a second projection, and its items are added only when
     * not already present by ScanInfo.equals. Directories, empty or missing files, non-document
     * types and plain text are skipped. Returns null when there is no context.
     */
    static ArrayList<ScanInfo> scanDocuments(Context context, boolean addFolders) {
        if (context == null) return null;

        ContentResolver resolver = context.getContentResolver();

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(MediaStore.Files.getContentUri("internal"));
        uris.add(MediaStore.Files.getContentUri("external"));

        String[] columns;

        if (AppUtils.isAndroid10OrLater()) {
            columns = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };
        } else {
            columns = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };
        }

        String[][] projections;

        if (AppUtils.isAndroid10OrLater()) {
            String[] secondColumns = {
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };

            projections = new String[][]{columns, secondColumns};
        } else {
            projections = new String[][]{columns};
        }

        final ArrayList<ScanInfo> itemList = new ArrayList<>();

        for (int pass = 0; pass < projections.length; pass++) {
            for (Uri uri : uris) {
                Cursor cur;

                try {
                    cur = resolver.query(uri, projections[pass], null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (cur == null) continue;

                int title_column = cur.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int data_column = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                int date_added_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                int datetaken_Column = -1;

                if (AppUtils.isAndroid10OrLater()) {
                    datetaken_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                }

                int date_mod_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

                // A cursor without TITLE or DATA cannot give a path, so the whole table is skipped
                // for this pass.
                if (title_column == -1 || data_column == -1) {
                    cur.close();
                    continue;
                }

                if (cur.moveToFirst() && cur.getCount() > 0) {
                    // the date of a row is the fallback for the next row without a date added
                    long myDate = 0L;

                    do {
                        String title = cur.getString(title_column);
                        String dataPath = cur.getString(data_column);

                        if (date_added_Column != -1) {
                            try {
                                myDate = cur.getLong(date_added_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        long dateTaken = 0L;

                        if (datetaken_Column != -1) {
                            try {
                                dateTaken = cur.getLong(datetaken_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        long dateModified = 0L;

                        if (date_mod_Column != -1) {
                            try {
                                dateModified = cur.getLong(date_mod_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The resulting date is DATE_MODIFIED when positive, else DATE_ADDED, else
                        // DATE_TAKEN. Examples: added 100 and modified 0 give 100; added 100 and
                        // modified 300 give 300; both 0 gives the taken value.
                        if (dateModified > 0L) {
                            myDate = dateModified;
                        }

                        if (myDate != 0L) {
                            dateTaken = myDate;
                        }

                        myDate = dateTaken;

                        if (dataPath == null || dataPath.isEmpty() || title == null) continue;

                        File pathItem = new File(dataPath);

                        if (pathItem.isDirectory()) continue;

                        long length = pathItem.length();

                        if (length == 0L || !pathItem.exists()) continue;
                        if (!isDocumentFile(dataPath) || isPlainTextFile(dataPath)) continue;

                        ScanInfo item = new ScanInfo();

                        if (addFolders) {
                            addDocumentTypeFolder(context, dataPath, item);
                        }

                        item.setDate(myDate);
                        item.setPath(dataPath);
                        item.setFilename(ResourceRow.getNameWithExt(dataPath));
                        item.setTitle(title);
                        item.setFileSize(length);
                        item.setFileType(FileType.DOCUMENT);
                        // The id counter is shared with ActivityBackup, and it also advances for
                        // items that are later dropped as duplicates.
                        item.setId(ActivityBackup.nextScanId++);

                        if (pass == 0 || !itemList.contains(item)) {
                            itemList.add(item);
                        }
                    } while (cur.moveToNext());
                }

                cur.close();
            }
        }

        return itemList;
    }

    /**
     * Scans images, videos and audio in both the internal and external MediaStore tables and
     * returns one ScanInfo per usable file. An image or video must lie in a camera folder or
     * contain /DCIM, unless isBackupOther accepts it anyway; audio skips system sounds. Rows with
     * no date, empty or missing files and directories are dropped. With addDateFolders, images get
     * an EXIF or added date as folder, videos their merged date, and audio its artist and album.
     */
    static ArrayList<ScanInfo> scanCameraMedia(Context context, UserInfo userInfo, boolean addDateFolders, boolean isBackupOther) {
        if (context == null) return null;

        ContentResolver resolver = context.getContentResolver();

        Uri internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ArrayList<Uri> imagelist = new ArrayList<>();
        imagelist.add(internalUri);
        imagelist.add(externalUri);

        internalUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ArrayList<Uri> videolist = new ArrayList<>();
        videolist.add(internalUri);
        videolist.add(externalUri);

        internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ArrayList<Uri> audiolist = new ArrayList<>();
        audiolist.add(internalUri);
        audiolist.add(externalUri);

        Cursor cur;
        String[] columnImages = {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
        };

        String[] columnVideos = {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
        };

        String[] columnAudios;

        if (AppUtils.isAndroid10OrLater()) {
            columnAudios = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };
        } else {
            columnAudios = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATE_MODIFIED,
            };
        }

        // The index into listQ also selects the Uri list and the FileType, so the three arrays
        // must keep the order images, videos, audio.
        String[][] listQ = { columnImages, columnVideos, columnAudios };
        ArrayList<ArrayList<Uri>> uriList = new ArrayList<>();

        uriList.add(imagelist);
        uriList.add(videolist);
        uriList.add(audiolist);

        boolean ok;
        String dataPath;
        String photoTitle;
        File pathItem;
        ScanInfo item;
        long dateTaken;
        long myDate;
        long length;
        final ArrayList<ScanInfo> itemList = new ArrayList<>();
        List<String> goodFolders = getCameraFolders(context);

        for (int i = 0; i < listQ.length; i++) {
            String[] list = listQ[i];

            for (Uri uri : uriList.get(i)) {
                try {
                    cur = resolver.query(uri, list, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (cur == null) continue;

                int title_column = cur.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int data_column = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                int date_added_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                int datetaken_Column = -1;

                // audio asks for the taken date on Android 10+ only
                if (i != 2 || AppUtils.isAndroid10OrLater()) {
                    datetaken_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                }

                int date_mod_Column = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

                if (title_column == -1 || data_column == -1) {
                    cur.close();
                    continue;
                }

                if (cur.moveToFirst() && cur.getCount() > 0) {
                    // the date of a row is the fallback for the next row without a date added
                    myDate = 0L;

                    do {
                        photoTitle = cur.getString(title_column);
                        dataPath = cur.getString(data_column);

                        if (date_added_Column != -1) {
                            try {
                                myDate = cur.getLong(date_added_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        dateTaken = 0L;

                        if (datetaken_Column != -1) {
                            try {
                                dateTaken = cur.getLong(datetaken_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        long dateModified = 0L;

                        if (date_mod_Column != -1) {
                            try {
                                dateModified = cur.getLong(date_mod_Column);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Same date merge as in scanDocuments: modified, else added, else taken.
                        if (dateModified > 0L) {
                            myDate = dateModified;
                        }

                        if (myDate != 0L) {
                            dateTaken = myDate;
                        }

                        myDate = dateTaken;

                        if (dataPath == null || dataPath.isEmpty() || photoTitle == null) {
                            continue;
                        }

                        if (i == 2 && isSystemAudioPath(dataPath)) {
                            continue;
                        }

                        // Files without any date are not backed up.
                        if (myDate == 0L) {
                            continue;
                        }

                        pathItem = new File(dataPath);

                        if (pathItem.isDirectory()) continue;

                        length = pathItem.length();

                        if (length != 0L && pathItem.exists()) {
                            FileType type;

                            if (i == 0) {
                                type = FileType.IMAGE;
                            } else if (i == 1) {
                                type = FileType.VIDEO;
                            } else {
                                type = FileType.AUDIO;
                            }

                            if (type != FileType.AUDIO) {
                                ok = false;

                                for (String folder : goodFolders) {
                                    // Case-insensitive prefix match, so
                                    // "/storage/emulated/0/dcim/camera" matches the Camera folder.
                                    if (dataPath.toLowerCase().startsWith(folder.toLowerCase())) {
                                        ok = true;
                                        break;
                                    }
                                }

                                if (!ok && dataPath.contains(AppUtils.dcimFolder)) {
                                    ok = true;
                                }

                                // With other media enabled, any image or video path is accepted.
                                if (!ok && isBackupOther) {
                                    ok = true;
                                }

                                if (!ok) {
                                    if (type == FileType.VIDEO) {
                                        writeLog("not a Camera path (V): " + dataPath);
                                    } else {
                                        writeLog("not a Camera path: " + dataPath);
                                    }

                                    continue;
                                }
                            }

                            item = new ScanInfo();

                            if (addDateFolders) {
                                if (type == FileType.IMAGE) {
                                    AppUtils.addDateFolder(context, cur, dataPath, date_added_Column, item);
                                } else if (type == FileType.VIDEO) {
                                    if (myDate > 0L) {
                                        item.addFolder(formatDate(myDate));
                                    }
                                } else {
                                    AppUtils.readAudioTags(item, dataPath);
                                }
                            }

                            if (userInfo != null) {
                                item.setUserId(userInfo.getUserId());
                            }

                            item.setDate(myDate);
                            item.setPath(dataPath);
                            item.setFilename(ResourceRow.getNameWithExt(dataPath));
                            item.setTitle(photoTitle);
                            item.setFileSize(length);
                            item.setFileType(type);
                            item.setId(ActivityBackup.nextScanId++);

                            itemList.add(item);
                        }
                    } while (cur.moveToNext());
                }

                cur.close();
            }
        }

        return itemList;
    }

    /**
     * For photo extensions, the EXIF date is tried first, then DATE_ADDED of the current cursor
     * row; other files use DATE_ADDED only. A result without "-" is treated as an epoch value by
     * formatTimestamp, and a null from it adds no folder.
     */
    static void addDateFolder(Context context, Cursor cur, String dataPath, int date_added_Column, ScanInfo item) {
        if (context == null || cur == null || dataPath == null) return;

        String myDate = null;

        if (AppUtils.isPhotoExtension(ResourceRow.getExt(dataPath))) {
            myDate = getExifDate(context, dataPath);

            if (myDate == null && date_added_Column != -1) {
                long date = cur.getLong(date_added_Column);

                if (date > 0) {
                    myDate = formatDate(date);
                }
            }
        } else if (date_added_Column != -1) {
            long date = cur.getLong(date_added_Column);

            if (date > 0) {
                myDate = formatDate(date);
            }
        }

        if (myDate != null) {
            if (!myDate.contains("-")) {
                myDate = formatTimestamp(myDate);
            }

            if (myDate != null) {
                item.addFolder(myDate);
            }
        }
    }

    /**
     * Makes the same choice as addDateFolder, but falls back to the item's own date rather than a
     * cursor column.
     */
    static void addDateFolderFromPath(Context context, ScanInfo item) {
        String dataPath = item.getPath();
        long dateAdded = item.getDate();

        if (context == null || dataPath == null) return;

        String myDate = null;

        if (AppUtils.isPhotoExtension(ResourceRow.getExt(dataPath))) {
            myDate = getExifDate(context, dataPath);

            if (myDate == null && dateAdded > 0) {
                myDate = formatDate(dateAdded);
            }
        } else {
            if (dateAdded > 0) {
                myDate = formatDate(dateAdded);
            }
        }

        if (myDate != null) {
            if (!myDate.contains("-")) {
                myDate = formatTimestamp(myDate);
            }

            if (myDate != null) {
                item.addFolder(myDate);
            }
        }
    }

    // true for images and videos outside the camera folders
    static boolean isOtherMedia(String dataPath, Context context) {
        // Uses the same camera-folder test as scanCameraMedia; only images and videos outside
        // those folders count.
        boolean ok = false;
        List<String> goodFolders = getCameraFolders(context);

        for (String folder : goodFolders) {
            if (dataPath.toLowerCase().startsWith(folder.toLowerCase())) {
                ok = true;
                break;
            }
        }

        if (!ok && dataPath.contains(AppUtils.dcimFolder)) {
            ok = true;
        }

        return !ok && (AppUtils.isImagePath(dataPath) || AppUtils.isVideoPath(dataPath));
    }

    /**
     * Uploads scanned items to auto_upload_folder/deviceLabel, optionally under per-item
     * subfolders. If auto-encryption is on but crypto is inactive, the stored key is loaded;
     * without one the upload falls back to plain. On Android 12+, unless useService is set, each
     * item becomes an expedited WorkManager job; otherwise all items go to ServiceBackup as
     * TransferOps. Items from the external cache dir are skipped.
     */
    private static void doUploadMedia(Context context, UserInfo userInfo, List<ScanInfo> items, boolean useService) {
        boolean useSubfolders = ActivitySettings.isUploadAutoOrg(userInfo);
        boolean encrypt = ActivitySettings.isUploadAutoEncrypt(userInfo);

        if (encrypt && !ActivityBrowser.cryptoActive) {
            String ek = readEncryptedData(context, "com.garsanex.app.uploadAutoEK");

            if (ek != null) {
                ActivityBrowser.cryptoActive = true;
                ActivityBrowser.encryptionKey = hexToBytes(ek);
                lastAutoUploadTime = SystemClock.elapsedRealtime();
            }
        }

        if (encrypt && !ActivityBrowser.cryptoActive) {
            encrypt = false;
        }

        writeLog("auto uploading " + items.size() + " files; encrypt=" + encrypt);

        long rootId;

        // The root id follows the encryption choice and is given to every TransferOp.
        if (encrypt) {
            rootId = -60L;
        } else {
            rootId = -10L;
        }

        String downloadPath = getDownloadDirectory(context, userInfo).getAbsolutePath();
        String publicDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File cacheDir = context.getExternalCacheDir();
        String cachePath = cacheDir != null ? cacheDir.getAbsolutePath() : null;

        String baseFolder = context.getString(R.string.auto_upload_folder);
        String deviceLabel = getDeviceLabel();
        String uploadRoot = baseFolder + "/" + deviceLabel;

        if (encrypt) {
            // The whole root path is encrypted in one call, while the subfolder names below it are
            // encrypted one by one.
            uploadRoot = ActivityBrowser.encryptPath(uploadRoot);
        }

        ArrayList<TransferOp> ops = new ArrayList<>();
        List<OneTimeWorkRequest> requests = new ArrayList<>();

        for (ScanInfo item : items) {
            String path = item.getPath();

            if (path.startsWith(downloadPath) || path.startsWith(publicDownloadPath)) {
                writeLog("uploading item from Downloads folder: " + path);
            }

            if (cachePath != null && path.startsWith(cachePath)) {
                writeLog("won't upload item from cache folder: " + path);
                continue;
            }

            item.setCrypto(encrypt);

            StringBuilder dirPath = new StringBuilder();
            dirPath.append(uploadRoot);

            // Subfolders are joined to the root with "/": root "Auto/Phone" with folders
            // ["Artist", "Album"] gives "Auto/Phone/Artist/Album".
            if (useSubfolders) {
                List<String> folders = item.folders;

                if (folders != null && !folders.isEmpty()) {
                    dirPath.append("/");

                    int i = 0;

                    for (String folder : item.folders) {
                        if (encrypt) {
                            folder = ActivityBrowser.encryptName(folder);
                        }

                        dirPath.append(folder);

                        if (i < item.folders.size() - 1) {
                            dirPath.append("/");
                        }

                        i++;
                    }
                }
            }

            if (isAndroid12OrLater() && !useService) {
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UploadWork.class);
                // Expedited work can exceed the app's quota; this policy then runs it as ordinary
                // work instead of dropping it.
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

                Data.Builder data = new Data.Builder();
                // userInfo must be non-null on this path.
                data.putInt("com.garsanex.app.userid", userInfo.getUserId());
                data.putString("com.garsanex.app.uploadFilePath", item.getPath());
                data.putString("com.garsanex.app.uploadDirectoryPath", dirPath.toString());
                data.putBoolean("com.garsanex.app.isCrypto", encrypt);

                builder.setInputData(data.build());
                requests.add(builder.build());
            } else {
                TransferOp op = new TransferOp(TransferOp.TransferOpType.UPLOAD, item.getPath(), rootId);
                op.setDirPath(dirPath.toString());
                op.setCrypto(encrypt);
                op.setRootId(rootId);
                ops.add(op);
            }
        }

        // The jobs are enqueued together as one continuation. Only one of the two lists can be
        // filled in a call, because useService picks a single path for all items.
        if (isAndroid12OrLater() && !requests.isEmpty()) {
            WorkManager.getInstance(context).beginWith(requests).enqueue();
            return;
        }

        if (!ops.isEmpty()) {
            ServiceBackup.startTransfer(context, userInfo, 0L, deviceLabel, ops, encrypt);
            return;
        }

        writeLog("doUploadMedia: no tasks given");
    }

    /**
     * Scans camera media without folders and keeps images and videos, plus audio when other media
     * is enabled. It returns only files that have no database record for the same path, date and
     * user, and that equal no entry of pendingMedia.
     */
    private static ArrayList<MediaFile> findNewMedia(Context context, UserInfo userInfo) {
        boolean backupOther = ActivitySettings.isUploadOtherMedia(userInfo);
        ArrayList<ScanInfo> scanned = scanCameraMedia(context, userInfo, false, backupOther);
        AppDatabase db = AppDatabaseProvider.getDatabase(context);
        ArrayList<MediaFile> result = new ArrayList<>();

        if (scanned != null) {
            for (ScanInfo item : scanned) {
                if (!backupOther && item.getFileType() != FileType.IMAGE && item.getFileType() != FileType.VIDEO) {
                    writeLog("not an image and not a video: " + item.getPath());
                    continue;
                }

                MediaFile media = new MediaFile();
                media.userId = item.getUserId();
                media.mediaPath = item.getPath();
                media.modDate = item.getDate();

                MediaFile saved = db.getMediaFileDao().findMediaFile(media.mediaPath, media.modDate, media.userId);

                // The database lookup runs outside the lock; only the pending list is read under
                // it.
                synchronized (pendingMediaLock) {
                    if (saved == null && !pendingMedia.contains(media)) {
                        result.add(media);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Queues auto uploads for new media by category. Each category counts only when its setting is
     * on, its enable time is positive and the file's date is at least that time: a photosSince of
     * 500 rejects a photo dated 499 and takes one dated 500. "Other" media is considered only when
     * neither the photo rule nor the video rule queued the file. Matching files are then marked
     * pending, and the upload goes through doUploadMedia on a worker thread.
     */
    static void autoUploadNewMedia(Context context, UserInfo userInfo) {
        boolean photos = ActivitySettings.isUploadPhotos(userInfo);
        boolean videos = ActivitySettings.isUploadVideo(userInfo);
        boolean other = ActivitySettings.isUploadOtherMedia(userInfo);

        if (!photos && !videos && !other) return;

        long photosSince = getUserLong("com.garsanex.app.uploadPhotosEnabledAt", 0, userInfo);
        long videosSince = getUserLong("com.garsanex.app.uploadVideoEnabledAt", 0, userInfo);
        long otherSince = getUserLong("com.garsanex.app.uploadOtherEnabledAt", 0, userInfo);
        boolean encrypt = ActivitySettings.isUploadAutoEncrypt(userInfo);
        boolean useSubfolders = ActivitySettings.isUploadAutoOrg(userInfo);

        newCachedExecutor().execute(() -> {
            ArrayList<MediaFile> found = findNewMedia(context, userInfo);
            ArrayList<ScanInfo> items = new ArrayList<>();

            for (MediaFile media : found) {
                // Counting items before this file lets the "other" rule see whether a photo or
                // video item was already made for it.
                int queuedBefore = items.size();

                if (photos && isImagePath(media.mediaPath) && photosSince > 0L && media.modDate >= photosSince) {
                    ScanInfo item = new ScanInfo();
                    item.setCrypto(encrypt);
                    item.setDate(media.modDate);
                    item.setFilename(media.getNameWithExt());
                    item.setPath(media.mediaPath);
                    item.setFileType(FileType.IMAGE);

                    if (useSubfolders) {
                        addDateFolderFromPath(context, item);
                    }

                    items.add(item);
                }

                if (videos && isVideoPath(media.mediaPath) && videosSince > 0L && media.modDate >= videosSince) {
                    ScanInfo item = new ScanInfo();
                    item.setCrypto(encrypt);
                    item.setDate(media.modDate);
                    item.setFilename(media.getNameWithExt());
                    item.setPath(media.mediaPath);
                    item.setFileType(FileType.VIDEO);

                    if (useSubfolders && media.modDate > 0L) {
                        item.addFolder(formatDate(media.modDate));
                    }

                    items.add(item);
                }

                if (other && items.size() == queuedBefore && isOtherMedia(media.mediaPath, context) && otherSince > 0L && media.modDate >= otherSince) {
                    ScanInfo item = new ScanInfo();
                    item.setCrypto(encrypt);
                    item.setDate(media.modDate);
                    item.setFilename(media.getNameWithExt());
                    item.setPath(media.mediaPath);
                    item.setFileType(isImagePath(media.mediaPath) ? FileType.IMAGE : FileType.VIDEO);

                    if (useSubfolders && media.modDate > 0L) {
                        item.addFolder(formatDate(media.modDate));
                    }

                    items.add(item);
                }
            }

            // Files are marked pending before the upload runs, so a scan started in the meantime
            // does not queue them again.
            for (MediaFile media : found) {
                if (photos && isImagePath(media.mediaPath) && media.modDate >= photosSince
                        || videos && isVideoPath(media.mediaPath) && media.modDate >= videosSince
                        || other && isOtherMedia(media.mediaPath, context) && media.modDate >= otherSince) {
                    synchronized (pendingMediaLock) {
                        if (!pendingMedia.contains(media)) {
                            pendingMedia.add(media);
                        }
                    }
                }
            }

            if (!items.isEmpty()) {
                doUploadMedia(context, userInfo, items, false);
                return;
            }

            writeLog("found no media items for autoupload");
        });
    }

    /**
     * Uploads every new image found by findNewMedia, without the enable-time filter of
     * autoUploadNewMedia, and always through ServiceBackup. Each queued file is marked pending
     * right away.
     */
    static void autoUploadPhotos(Context context, UserInfo userInfo) {
        if (!ActivitySettings.isUploadPhotos(userInfo)) return;

        boolean encrypt = ActivitySettings.isUploadAutoEncrypt(userInfo);
        boolean useSubfolders = ActivitySettings.isUploadAutoOrg(userInfo);

        newCachedExecutor().execute(() -> {
            ArrayList<MediaFile> found = findNewMedia(context, userInfo);
            ArrayList<ScanInfo> items = new ArrayList<>();

            for (MediaFile media : found) {
                if (!isImagePath(media.mediaPath)) continue;

                ScanInfo item = new ScanInfo();
                item.setCrypto(encrypt);
                item.setDate(media.modDate);
                item.setFilename(media.getNameWithExt());
                item.setPath(media.mediaPath);
                item.setFileType(FileType.IMAGE);

                if (useSubfolders) {
                    addDateFolderFromPath(context, item);
                }

                items.add(item);

                synchronized (pendingMediaLock) {
                    if (!pendingMedia.contains(media)) {
                        pendingMedia.add(media);
                    }
                }
            }

            if (!items.isEmpty()) {
                doUploadMedia(context, userInfo, items, true);
            }
        });
    }

    /**
     * Video counterpart of autoUploadPhotos; the subfolder is the file's date, when that date is
     * positive.
     */
    static void autoUploadVideos(Context context, UserInfo userInfo) {
        if (!ActivitySettings.isUploadVideo(userInfo)) return;

        boolean encrypt = ActivitySettings.isUploadAutoEncrypt(userInfo);
        boolean useSubfolders = ActivitySettings.isUploadAutoOrg(userInfo);

        newCachedExecutor().execute(() -> {
            ArrayList<MediaFile> found = findNewMedia(context, userInfo);
            ArrayList<ScanInfo> items = new ArrayList<>();

            for (MediaFile media : found) {
                if (!isVideoPath(media.mediaPath)) continue;

                ScanInfo item = new ScanInfo();
                item.setCrypto(encrypt);
                item.setDate(media.modDate);
                item.setFilename(media.getNameWithExt());
                item.setPath(media.mediaPath);
                item.setFileType(FileType.VIDEO);

                if (useSubfolders && media.modDate > 0L) {
                    item.addFolder(formatDate(media.modDate));
                }

                items.add(item);

                synchronized (pendingMediaLock) {
                    if (!pendingMedia.contains(media)) {
                        pendingMedia.add(media);
                    }
                }
            }

            if (!items.isEmpty()) {
                doUploadMedia(context, userInfo, items, true);
            }
        });
    }

    /**
     * Counterpart for images and videos outside the camera folders. The type is IMAGE for image
     * paths and VIDEO otherwise.
     */
    static void autoUploadOther(Context context, UserInfo userInfo) {
        if (!ActivitySettings.isUploadOtherMedia(userInfo)) return;

        boolean encrypt = ActivitySettings.isUploadAutoEncrypt(userInfo);
        boolean useSubfolders = ActivitySettings.isUploadAutoOrg(userInfo);

        newCachedExecutor().execute(() -> {
            ArrayList<MediaFile> found = findNewMedia(context, userInfo);
            ArrayList<ScanInfo> items = new ArrayList<>();

            for (MediaFile media : found) {
                if (!isOtherMedia(media.mediaPath, context)) continue;

                ScanInfo item = new ScanInfo();
                item.setCrypto(encrypt);
                item.setDate(media.modDate);
                item.setFilename(media.getNameWithExt());
                item.setPath(media.mediaPath);
                item.setFileType(isImagePath(media.mediaPath) ? FileType.IMAGE : FileType.VIDEO);

                if (useSubfolders && media.modDate > 0L) {
                    item.addFolder(formatDate(media.modDate));
                }

                items.add(item);

                synchronized (pendingMediaLock) {
                    if (!pendingMedia.contains(media)) {
                        pendingMedia.add(media);
                    }
                }
            }

            if (!items.isEmpty()) {
                doUploadMedia(context, userInfo, items, true);
            }
        });
    }

    /**
     * Below 1024, the quantity string for bytes is used. Otherwise the value is divided by 1024
     * while it exceeds 1023, then rounded: 1536 gives 1.5 KB, shown as "2" with the KB suffix, and
     * 1048576 gives 1 with the MB suffix. A long cannot pass exabytes, so the fallback to the raw
     * number only acts as a guard.
     */
    public static String formatFileSize(Long filesize) {
        Context ctx = TheApplication.appContext;

        if (ctx == null) return "";

        if (filesize < 1024L) {
            return ctx.getResources().getQuantityString(R.plurals.disk_usage_text, filesize.intValue(), filesize.intValue());
        }

        int unitIndex = 0;
        double size = filesize.doubleValue();

        while (unitIndex <= 7 && size > 1023.0) {
            size /= 1024.0;
            unitIndex++;
        }

        List<String> suffixes = new ArrayList<String>();

        suffixes.add(ctx.getString(R.string.disk_size_suffix_bytes));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_kb));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_mb));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_gb));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_tb));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_pb));
        suffixes.add(ctx.getString(R.string.disk_size_suffix_eb));

        if (unitIndex >= suffixes.size()) {
            return filesize.toString();
        }

        return Math.round(size) + " " + suffixes.get(unitIndex);
    }

    /**
     * Maps a file id to a stable cache path. The SHA-1 hex of the id's decimal string is cut down
     * to its first and last ten characters and joined with the extension, inside the "appcache"
     * external files dir. Every reader and writer of cached copies uses this mapping, so changing
     * it orphans existing files. Returns null when there is no context or no usable directory.
     */
    static File getCachedFile(Context ctx, ResourceRow file) {
        if (ctx == null) return null;

        String fileId = "" + file.getFileID();
        String idHash = sha1Hex(fileId);

        if (idHash != null) {
            fileId = idHash.substring(0, 10) + idHash.substring(idHash.length() - 10);
        }

        String filename = fileId + "." + file.getExtension();
        File extPath = getExternalDir(ctx, "appcache");

        if (extPath == null) {
            AppUtils.writeLog("getCachedFilePath: no files dir!");
            return null;
        }

        if (!extPath.exists()) {
            boolean mkdirs = extPath.mkdirs();

            if (!mkdirs) {
                AppUtils.writeLog("mkdirs failed");
            }
        }

        if (!extPath.exists()) {
            AppUtils.writeLog("couldnt create cache folder: " + extPath.getAbsolutePath());
            return null;
        }

        return new File(extPath, filename);
    }

    /**
     * Builds the prefixes that mark camera media: the three DCIM subfolders of the primary
     * storage, whether or not they exist; the same folders on other roots, only when present; and
     * the primary Pictures folder, whose trailing slash means only files inside it match.
     */
    private static List<String> getCameraFolders(Context context) {
        List<String> goodFolders = new ArrayList<>();

        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        goodFolders.add(new File(storage, "Camera").getAbsolutePath());
        goodFolders.add(new File(storage, "100Android").getAbsolutePath());
        goodFolders.add(new File(storage, "100ANDRO").getAbsolutePath());

        List<String> dirs = getStorageRoots(context);

        if (!dirs.isEmpty()) {
            for (String path : dirs) {
                String camera = path + "/DCIM/Camera";
                String camera2 = path + "/DCIM/100Android";
                String camera3 = path + "/DCIM/100ANDRO";

                if (new File(camera).exists()) {
                    goodFolders.add(camera);
                }

                if (new File(camera2).exists()) {
                    goodFolders.add(camera2);
                }

                if (new File(camera3).exists()) {
                    goodFolders.add(camera3);
                }
            }
        }

        goodFolders.add("/storage/emulated/0/Pictures/");

        return goodFolders;
    }

    /**
     * Returns true when no cache path can be built, since nothing can exist there; otherwise true
     * only when the file was actually deleted. The download URL is cleared whether or not deletion
     * succeeds. A successful deletion refreshes the row, through ctx when it is the browser,
     * otherwise through ResourceMapper.getBrowser().
     */
    public static boolean deleteCachedFile(Context ctx, ResourceRow file) {
        if (ctx == null) ctx = TheApplication.appContext;

        if (ctx == null) return false;

        File cachedFile = getCachedFile(ctx, file);
        boolean ok = false;

        if (cachedFile == null) return true;

        try {
            ok = cachedFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        file.setDownloadUrl("");

        if (ok && ctx instanceof ActivityBrowser) {
            ((ActivityBrowser) ctx).notifyRowChanged(file);
        } else {
            if (ok && ResourceMapper.getBrowser() != null) {
                ResourceMapper.getBrowser().notifyRowChanged(file);
            }
        }

        return ok;
    }

    /**
     * The flag is kept per user id.
     */
    static void setFirstBackupDone(int userId) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        String action = "com.garsanex.app.firstBackup_" + userId;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(action, true);
        editor.apply();
    }

    /**
     * Reads the flag that setFirstBackupDone writes; false when it is unset or there is no
     * context.
     */
    static boolean isFirstBackupDone(int userId) {
        Context ctx = TheApplication.appContext;
        if (ctx == null) return false;

        SharedPreferences prefs = ctx.getSharedPreferences("idsets", Context.MODE_PRIVATE);
        String action = "com.garsanex.app.firstBackup_" + userId;

        return prefs.getBoolean(action, false);
    }

    /**
     * Returns true when no request is needed: before Android 13, or when reading images, video and
     * audio are all granted. Otherwise it asks, either directly or after a rationale dialog, and
     * returns false; the answer arrives later through onRequestPermissionsResult with requestCode.
     */
    public static boolean requestMediaPermissions(AppCompatActivity activity, int requestCode) {
        if (!isAndroid13OrLater()) return true;

        final String[] permissions = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO"};

        if (ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, permissions[2]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // The rationale dialog appears if any one of the three permissions calls for it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[1])
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[2])) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);

            if (!activity.isFinishing()) {
                AlertDialog dialog = builder.setTitle(R.string.permission_title)
                        .setCancelable(true)
                        .setMessage(R.string.storage_permission_message)
                        .setPositiveButton(R.string.button_ok, (di, which) -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
                        .setNegativeButton(R.string.button_cancel, (di, which) -> di.cancel())
                        .create();

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

                dialog.show();
            }
        }

        return false;
    }

    /**
     * On Android 13+ it first checks that notifications are enabled at all. If they are not, it
     * shows a toast, logs the disabled channels and opens the app's notification settings.
     * Otherwise it asks for POST_NOTIFICATIONS, with a rationale dialog when the system suggests
     * one. False means the user must act first.
     */
    public static boolean checkNotificationPermission(AppCompatActivity activity, int requestCode) {
        if (!isAndroid13OrLater()) return true;

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
            showToastText(activity, activity.getString(R.string.notifications_off));

            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    String channelName = channel.getId() + " (" + channel.getName() + ")";
                    writeLog("Warning! The channel " + channelName + " is disabled by user.");
                }
            }

            activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));

            return false;
        }

        final String[] permissions = {"android.permission.POST_NOTIFICATIONS"};

        if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);

                if (!activity.isFinishing()) {
                    AlertDialog dialog = builder.setTitle(R.string.permission_title)
                            .setCancelable(true)
                            .setMessage(R.string.notification_permission_message)
                            .setPositiveButton(R.string.button_ok, (di, which) -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
                            .setNegativeButton(R.string.button_cancel, (di, which) -> di.cancel())
                            .create();

                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }

                    dialog.show();
                }

                writeLog("showing permission rationale for perm=" + requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                writeLog("not showing permission rationale for perm=" + requestCode);
            }

            return false;
        }

        return true;
    }

    /**
     * Returns true when storage access is present or not needed. On Android 13+, only the listed
     * request codes lead to a media permission request, and any other code returns true without a
     * check. Android 10 to 12 need only read access; older versions need read and write. A missing
     * permission starts the request, with a rationale dialog when the system suggests one, and
     * returns false.
     */
    public static boolean checkStoragePermission(AppCompatActivity activity, int requestCode) {
        if (!isAndroid6OrLater()) return true;

        if (isAndroid13OrLater()) {
            if (requestCode != 253 && requestCode != requestPermissionRequestCode && requestCode != 57910 && requestCode != 199
                    && requestCode != 251 && requestCode != 963 && requestCode != 252 && requestCode != 255
                    && requestCode != ActivityPdfView.storagePermissionCode && requestCode != 889 && requestCode != 57914
                    && requestCode != 57911 && requestCode != 57912 && requestCode != 57913 && requestCode != 57915
                    && requestCode != 57916 && requestCode != 57917 && requestCode != ActivityFileUpload.permissionRequestCode) {
                return true;
            }

            return requestMediaPermissions(activity, requestCode);
        }

        String[] permissions;
        boolean missing;

        if (isAndroid10OrLater()) {
            permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            missing = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        } else {
            permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            missing = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        }

        if (!missing) return true;

        boolean showRationale;

        if (isAndroid10OrLater()) {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE");
        } else {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (showRationale) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);

            if (!activity.isFinishing()) {
                final String[] requested = permissions;

                AlertDialog dialog = builder.setTitle(R.string.permission_title)
                        .setCancelable(true)
                        .setMessage(R.string.storage_permission_message)
                        .setPositiveButton(R.string.button_ok, (di, which) -> ActivityCompat.requestPermissions(activity, requested, requestCode))
                        .setNegativeButton(R.string.button_cancel, (di, which) -> di.cancel())
                        .create();

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

                dialog.show();
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        return false;
    }
}
