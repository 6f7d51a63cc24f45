/*
 * Coordinates file transfers between the device and the server: downloads go to the system
 * DownloadManager, and uploads go to the gotev upload service as multipart batches. startTransfers
 * splits the ops. Downloads are resolved, with folders expanded recursively and multi-file URLs
 * fetched. Uploads are grouped into pendingGroups by destination folder and server dir path.
 * dispatchUploads then applies the Wi-Fi-only rule, startUploads checks total size and
 * connectivity, and uploadGroupsAsync fetches the endpoint and sends each group in chunks. Uploads
 * that cannot go now are stored in the database by savePendingUploads and replayed later by
 * startSavedUploads, while the dialog runnables call back into this class when the user answers a
 * warning.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.database.dao.AppDatabaseProvider;
import app.database.dao.TransferFile;
import app.database.dao.TransferFileDao;

import com.garsanex.api.BatchDownloadResponse;
import com.garsanex.api.FileDLInfo;
import com.garsanex.api.FileInfo;
import com.garsanex.api.UploadFileInfo;
import com.garsanex.api.UserInfo;
import com.garsanex.database.AppDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadFile;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadTask;

public class TransferManager {
    /**
     * Set only from a non-null constructor argument; startPendingTransfers and startSavedUploads
     * do nothing while it is null.
     */
    UserInfo user;
    /**
     * May or may not be an Activity. Dialogs, snackbars and toasts appear only when it is; other
     * contexts fall back to saving or skipping silently.
     */
    final Context context;
    private final APIRequest api;
    /**
     * Key that FileCipher.encryptString uses for encrypted upload file names. It starts as an
     * empty array until setCryptoKey is called.
     */
    private byte[] cryptoKey;
    /**
     * readyToDownload gates encrypted downloads in downloadOrWarn, and activityFinished makes
     * dispatchUploads save uploads instead of prompting.
     */
    private boolean readyToDownload, activityFinished;
    /**
     * Raw map from a group key (folder ID, or folder ID plus separator plus server dir path) to a
     * List of TransferOp; queueUpload fills it.
     */
    final Map pendingGroups;

    /**
     * Guards writes to pathToUploadId, since uploadBatch runs on executor threads started by
     * uploadGroupsAsync.
     */
    final static Object uploadLock;
    static Map<String, String> pathToUploadId; //maps file paths to upload task IDs
    static String encryptedDownloadTitle; //generic download description for encrypted files
    /**
     * Joins the folder ID and the server dir path in group keys. split() treats it as a regex, and
     * it contains no metacharacters.
     */
    public static String separator;
    /**
     * Sorts by descending progress, so a file at 80 comes before one at 35.
     */
    private static final Comparator<UploadFileInfo> progressComparator;
    private Stack<ResourceRow> folderStack;
    /**
     * Equals 1 << 30 = 1,073,741,824 bytes. Totals at or above it go through the mobile-data and
     * large-transfer warnings.
     */
    private final long largeSizeThreshold;
    /**
     * Snapshot taken by setTransferOps and run by startPendingTransfers.
     */
    private ArrayList<TransferOp> transferOps;
    /**
     * Current browse path, which buildPathString turns into the prefix stripped from download row
     * URIs.
     */
    private ArrayList<ResourceRow> folderPath;

    static {
        separator = "::";
        uploadLock = new Object();
        pathToUploadId = new HashMap<>();
        // The fallback title covers the case where the application context is not yet set when the
        // class loads.
        if (TheApplication.appContext != null)
            encryptedDownloadTitle = TheApplication.appContext.getString(R.string.encryptedDownloadTitle);
        else
            encryptedDownloadTitle = "Encrypted file download";

        progressComparator = new Comparator<UploadFileInfo>() {
            public int compareByProgress(UploadFileInfo c1, UploadFileInfo c2) {
                return Integer.compare(c2.getProgress(), c1.getProgress());
            }
            @Override
            public int compare(UploadFileInfo c1, UploadFileInfo c2) {return compareByProgress(c1, c2);}
        };
    }

    /**
     * The API client is built from u even when u is null; in that case user stays null.
     */
    TransferManager(Context c, UserInfo u) {
        largeSizeThreshold = (long)(1 << 30);
        folderStack = null;
        transferOps = null;
        user = null;
        pendingGroups = new HashMap<>();
        cryptoKey = new byte[0];
        readyToDownload = false;
        activityFinished = false;
        context = c;
        api = new APIRequest(u);
        if (u != null)
            user = u;
        // Only an Activity context is handed to the API client.
        if (c instanceof Activity)
            api.setActivity((Activity) c);
    }

    /**
     * Turns each download op into a DownloadManager request and stores the returned ID on the op.
     * Ops with no source row, no destination, or a URL that is not http(s) are logged and skipped.
     * An enqueue exception is logged and the loop moves on to the next op.
     */
    static void enqueueDownloads(List<TransferOp> opers, UserInfo user) {
        if (TheApplication.appContext == null)
            return;

        DownloadManager dm = (DownloadManager) TheApplication.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        DownloadManager.Request req;
        final boolean wifiOnly = ActivitySettings.isWifiOnly(user);
        final boolean showDLNotification = ActivitySettings.isDownloadNotification(user);
        int visibility;
        ResourceRow r;
        Uri uri;
        boolean encrypt;
        String outPath, url, name;

        for (TransferOp op: opers) {
            r = op.getDownloadSource();
            if (r == null) continue;
            outPath = op.getDownloadDestination();
            encrypt = op.isCrypto();
            name = r.getFilename();
            url = r.getDownloadUrl();
            if (url == null || url.isEmpty() || outPath == null) {
                AppUtils.writeLog("cannot download " + name + ": url=" + url);
                continue;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                AppUtils.writeLog("incorrect download url for " + name + ": " + url);
                continue;
            }
            req = new DownloadManager.Request(Uri.parse(url));
            // Encrypted downloads get the generic description instead of the file name and are not
            // offered to the media scanner.
            if (encrypt)
                req.setDescription(encryptedDownloadTitle);
            else {
                req.setDescription(name);
                req.allowScanningByMediaScanner();
            }
            req.setTitle(name);
            req.setVisibleInDownloadsUi(true);
            // Encrypted downloads show a notification only while in progress, and plain ones also
            // keep it after completion. The user's notification setting can hide both.
            visibility = encrypt? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
            if (!showDLNotification)
                visibility = DownloadManager.Request.VISIBILITY_HIDDEN;
            req.setNotificationVisibility(visibility);

            uri = Uri.fromFile(new File(outPath));
            if (uri == null) return;
            AppUtils.writeLog("download to uri: " + uri);
            req.setDestinationUri(uri);
            // With Wi-Fi-only set, DownloadManager holds the download until an unmetered network
            // is available.
            if (wifiOnly) req.setAllowedOverMetered(false);

            try {
                long id = dm.enqueue(req);
                op.setDownloadId(id);
                AppUtils.writeLog("enqueued: " + id);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.writeLog("DLenqueue exception: " + e.getMessage());
            }
        }
    }
    
    /**
     * Builds one multipart request for a batch and starts it under taskId. The batch counts as
     * encrypted if any op is crypto. That switches the notification icons and texts, adds crypto=1
     * and encrypts each file name with cryptoKey. A non-numeric folder part makes Long.parseLong
     * throw NumberFormatException, which is not caught here.
     */
    private void uploadBatch(List<TransferOp> batch, String groupKey, String uploadURL, String taskId) {
        if (TheApplication.appContext == null) return;
        boolean encryption = false;
        for (TransferOp op: batch)
            if (op.isCrypto()) {
                encryption = true;
                break;
            }

        String serverDirPath = "";
        long folderId;
        // Examples: "42::docs/a" gives folder 42 with dir_path "docs/a". "42" gives 42 with no
        // dir_path. "42::" splits to ["42"] because split drops trailing empty strings, so it
        // gives folder 0.
        if (groupKey.contains(separator)) {
            String[] parts = groupKey.split(separator);
            if (parts.length > 1) {
                folderId = Long.parseLong(parts[0]);
                serverDirPath = parts[1];
            } else folderId = 0;
        }
        else folderId = Long.parseLong(groupKey);
        // Negative folder IDs are sent as 0.
        if (folderId < 0) folderId = 0;

        MultipartUploadRequest multi = null;
        try {
            multi = new MultipartUploadRequest(TheApplication.appContext, taskId, uploadURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppUtils.writeLog("malformedURL exception: " + e.getLocalizedMessage());
            return;
        }

        UploadNotificationConfig config = new UploadNotificationConfig();
        config.getCompleted().autoClear = false;
        if (!encryption) {
            config.getCompleted().iconResourceID = R.drawable.ic_done_24px;
            config.getProgress().iconResourceID = R.drawable.ic_done_24px;
            config.getCancelled().iconResourceID = R.drawable.ic_done_24px;
            config.getError().iconResourceID = R.drawable.ic_done_24px;
            // [[UPLOAD_RATE]], [[PROGRESS]], [[ELAPSED_TIME]] and [[CURRENT_FILE]] are
            // placeholders that the upload service fills in.
            config.getProgress().message = TheApplication.appContext.getString(R.string.uploadSpeedStatus) + "[[UPLOAD_RATE]] ([[PROGRESS]])";
            config.getCompleted().title = TheApplication.appContext.getString(R.string.uploadCompleted);
            config.getCompleted().message = TheApplication.appContext.getString(R.string.uploadCompletePrefix) + "[[ELAPSED_TIME]]";
        } else {
            config.getCompleted().iconResourceID = R.drawable.ic_cloud_done_gray_24px;
            config.getProgress().iconResourceID = R.drawable.ic_cloud_done_gray_24px;
            config.getCancelled().iconResourceID = R.drawable.ic_cloud_done_gray_24px;
            config.getError().iconResourceID = R.drawable.ic_cloud_done_gray_24px;
            config.getProgress().message = TheApplication.appContext.getString(R.string.encryptedUploadSpeedStatus) + "[[UPLOAD_RATE]] ([[PROGRESS]])";
            config.getCompleted().title = TheApplication.appContext.getString(R.string.encryptedUploadCompleted);
            config.getCompleted().message = TheApplication.appContext.getString(R.string.encryptedUploadCompletePrefix) + "[[ELAPSED_TIME]]";
        }
        config.getCancelled().title = "[[CURRENT_FILE]]";
        config.getCancelled().message = TheApplication.appContext.getString(R.string.uploadInteruptedMessage);
        config.getError().title = "[[CURRENT_FILE]]";
        config.getError().message = TheApplication.appContext.getString(R.string.uploadError);

        int pendingIntentFlags;
        // FLAG_IMMUTABLE exists only from API 23, so it is added only on those releases.
        if (AppUtils.isAndroid6OrLater())
            pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        else
            pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
        // The folder ID, cast to int, is the request code, so batches for different folders get
        // distinct PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                TheApplication.appContext, (int)folderId,
                new Intent(TheApplication.appContext, ActivityUploadManager.class),
                pendingIntentFlags
        );
        config.setNotificationChannelId(ActivityBrowser.uploadChannelId)
                .setRingToneEnabled(false)
                .setClickIntentForAllStatuses(pendingIntent)
                .setTitleForAllStatuses("[[CURRENT_FILE]]")
                .setClearOnActionForAllStatuses(true);

        multi.setUtf8Charset().addParameter("folderId", "" + folderId)
            .setNotificationConfig(config)
            .setCustomUserAgent(APIRequest.userAgent())
            .addHeader("Accept-Encoding", "identity")
            .setMaxRetries(1);
        if (!serverDirPath.isEmpty())
            multi.addParameter("dir_path", serverDirPath);
        if (encryption)
            multi.addParameter("crypto", "1");

        long fileId;
        String filePath, fileName, uploadSource;
        Uri uri;

        //obtain file properties, include them in req
        for (TransferOp op: batch) {
            // fileId stays 0 unless the op overwrites an existing server file.
            fileId = 0;
            if (op.isOverwrite())
                fileId = op.getOvFileId();
            filePath = "";
            fileName = "";

            //get Uri and attempt to obtain name and path
            //if not possible, use what we have from ops
            uploadSource = op.getUploadSource();
            uri = op.getUri();
            if (uploadSource != null && !uploadSource.isEmpty()) {
                //obtain filename and path from source String
                File f = new File(uploadSource);
                filePath = f.getPath();
                fileName = f.getName();
            }

            // If the source string gave no name, the op's own filename is used.
            if (fileName.isEmpty())
                fileName = op.getFilename();

            //without FileProvider, prefer an existing non-empty file path over the Uri
            if (!AppUtils.usesFileProvider() && !filePath.isEmpty()) {
                File f = new File(filePath);
                // Dropping the Uri makes the code below send the plain file path and take the
                // mtime from that file.
                if (f.exists() && f.length() > 0) uri = null;
            }

            // Read permission is granted to this package and to the upload service names before
            // the check. Grant failures are only logged.
            if (uri != null) {
                try {
                    if (context != null)
                        context.grantUriPermission(context.getPackageName(),
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("Uri permissions exception: " + e.getLocalizedMessage());
                }

                try {
                    if (context != null) {
                        context.grantUriPermission("net.gotev.uploadservice", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.grantUriPermission("net.gotev.uploadservice.UploadService", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("Uri permissions-2 exception: " + e.getLocalizedMessage());
                }

                // When the check passes, the Uri string replaces any file path. Otherwise an
                // existing path is kept, and the Uri is used only if there is no path.
                if (TheApplication.appContext.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                    filePath = uri.toString();
                } else {
                    AppUtils.writeLog("read permission denied for: " + uri);
                    if (filePath.isEmpty())
                        filePath = uri.toString();
                }
            }

            //obtain file modification date
            long fileMTime = 0;
            if (uri != null) {
                //last modification time of the resolved path, else the media date
                String path = AppUtils.resolveUriPath(context, uri);
                if (path != null)
                    fileMTime = (new File(path)).lastModified() / 1000;
                if (fileMTime == 0)
                    fileMTime = AppUtils.getMediaDate(context, uri);
            } else if (filePath != null) {
                //use file last modification time
                fileMTime = (new File(filePath)).lastModified() / 1000;
            }

            // Files with an empty path or name are only logged. The path is mapped to the task
            // before the file is added, so the mapping exists even if adding throws.
            if (filePath != null && fileName != null && encryption && !filePath.isEmpty() && !fileName.isEmpty()) {
                String encryptedName = FileCipher.encryptString(fileName, cryptoKey);
                // If encryption returns null, the plain name is sent as the remote name.
                if (encryptedName == null) encryptedName = fileName;
                try {
                    synchronized (uploadLock) {
                        pathToUploadId.put(filePath, taskId);
                    }
                    multi.addCryptoFileToUpload(filePath, "files[]", encryptedName, fileName, null, fileMTime, fileId);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("addCryptoUpload-1 exception: " + e.getLocalizedMessage());
                }
            } else if (filePath != null && fileName != null && !encryption && !filePath.isEmpty() && !fileName.isEmpty()) {
                try {
                    synchronized (uploadLock) {
                        pathToUploadId.put(filePath, taskId);
                    }
                    multi.addFileToUpload(filePath, "files[]", fileName, fileMTime, fileId);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("addCryptoUpload-2 exception: " + e.getLocalizedMessage());
                }
            } else
                AppUtils.writeLog("couldn't add file to upload queue: name=" + fileName + ", path=" + filePath);
        }
        // The upload starts even if no file in the batch could be added.
        multi.startUpload();
    }

    /**
     * Copies an op into a database row and splits the group key the way uploadBatch does. A
     * non-numeric plain key is caught here and leaves folder 0, and a null user gives userId 0.
     */
    private TransferFile toPendingUpload(TransferOp op, String groupKey) {
        TransferFile transfer = new TransferFile();
        String serverDirPath = "";
        long folderId = 0;
        if (groupKey.contains(separator)) {
            final String[] parts = groupKey.split(separator);
            if (parts.length > 1) {
                folderId = Long.parseLong(parts[0]);
                serverDirPath = parts[1];
            }
        } else {
            try {
                folderId = Long.parseLong(groupKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        transfer.destinationFolder = folderId;
        transfer.userId = user == null ? 0 : user.getUserId();
        transfer.sourcePath = op.getUploadSource();
        // The Uri is stored as an empty string rather than null, and startSavedUploads reads an
        // empty value as no Uri.
        transfer.uriSourcePath = "";
        if (op.getUri() != null)
            transfer.uriSourcePath = op.getUri().toString();
        transfer.downloadId = op.getDownloadId();
        transfer.fileName = op.getFilename();
        transfer.fileSize = op.getFilesize();
        transfer.isCrypto = op.isCrypto();
        transfer.opCode = op.getOpcode();
        transfer.doOverwrite = op.isOverwrite();
        transfer.ovFileId = op.getOvFileId();
        transfer.rootId = op.getRootId();
        transfer.dirPath = serverDirPath;

        return transfer;
    }

    /**
     * Applies the Wi-Fi-only rule. If the user wants Wi-Fi only and the device is on mobile data,
     * an Activity context gets a prompt, or a snackbar and a save once the activity is finished. A
     * non-Activity context saves silently. In every other case the groups go to startUploads.
     */
    void dispatchUploads(Map<String, List<TransferOp>> groups) {
        boolean wifiOnly = isMobileRestricted(api.getUser());
        if (wifiOnly && context instanceof Activity) {
            if (activityFinished) {
                AppUtils.writeLog("activity finished! putting items into pending DB");
                AppUtils.showSnackbar((Activity) context, R.string.saveUploads);
                savePendingUploads(groups);
            } else {
                Activity a = (Activity) context;
                // For a finishing activity no prompt is posted, and the groups are neither sent
                // nor saved.
                if (!a.isFinishing())
                    a.runOnUiThread(new WifiPromptDialog(this, a, groups));
            }
        } else if (wifiOnly) {
            //queued this time, for next attempt
            AppUtils.writeLog("no Wi-Fi available! putting items into pending DB");
            savePendingUploads(groups);
        } else
            startUploads(groups);
    }

    /**
     * Sums sizes to decide whether the large-transfer warning is needed. It uses the on-disk
     * length when a source path is set (0 for a missing file) and otherwise the op's recorded
     * size. For example, two 600 MiB files total 1,258,291,200 bytes, which is above the
     * threshold, so on mobile data with an Activity the dialog decides.
     */
    final void startUploads(Map<String, List<TransferOp>> groups) {
        if (groups.isEmpty()) return;

        List<TransferOp> opers;
        long total = 0;
        for (String key: groups.keySet()) {
            opers = groups.get(key);
            if (opers == null) continue;

            for (TransferOp op: opers) {
                if (op == null) continue;
                String str = op.getUploadSource();

                if (str != null)
                    total += str.isEmpty()? op.getFilesize() : new File(str).length();
                else
                    total += op.getFilesize();
            }
        }

        if (total >= largeSizeThreshold && isOnMobileData() &&
                context instanceof Activity) {
            Activity a = (Activity)context;
            if (!a.isFinishing())
                a.runOnUiThread(new LargeTransferDialog(this, a,groups));
        } else {
            // When offline, groups are saved as pending; the toast is shown only if an Activity is
            // available.
            if (!ActivityBrowser.online) {
                if (context instanceof Activity)
                    AppUtils.showToast((Activity) context, R.string.pendingUpload);
                //queued this time, for next attempt
                savePendingUploads(groups);
            } else
                uploadGroupsAsync(groups);
        }
    }

    /**
     * Sends the groups from a new executor thread. If no endpoint comes back, every group is saved
     * as pending, and an Activity context also gets an error.
     */
    final void uploadGroupsAsync(Map<String, List<TransferOp>> groups) {
        //obtain the upload endpoint off the UI thread
        AppUtils.newCachedExecutor().execute(() -> {
            String url = api.getUploadEndpoint();
            if (url == null) {
                if (context instanceof Activity)
                    AppUtils.showGenericError((Activity) context);
                savePendingUploads(groups);
                return;
            }

            // Each group is chunked and uploaded on its own under its own key.
            for (String key: groups.keySet()) {
                List<TransferOp> ops = groups.get(key);
                if (ops == null) continue;
                uploadInChunks(ops, key, url);
            }
        });
    }

    /**
     * Splits one group into upload tasks. Each overwrite op gets its own single-file task. The
     * other ops stay in ops, which is the caller's list and is modified here, and chunkByCrypto
     * splits them. Chunks hold at most 40 ops when the group's first op is encrypted and 80
     * otherwise.
     */
    private void uploadInChunks(List<TransferOp> ops, String folderSpec, String url) {
        if (url == null || url.isEmpty()) return;
        if (ops == null || ops.isEmpty()) return;

        // Creates the upload notification channel that uploadBatch's config refers to, when the
        // context is the browser activity.
        if (TransferManager.this.context instanceof ActivityBrowser)
            ((ActivityBrowser) TransferManager.this.context).createUploadChannel();
        int chunkSize;
        List<List<TransferOp>> chunks;

        //overwrite: locate single for same file name & upload separately
        boolean encryption = ops.get(0).isCrypto();
        chunkSize = encryption ? 40 : 80;

        int j = 0;
        List<TransferOp> singles = new ArrayList<>();
        String folderIdText = folderSpec;
        if (folderSpec.contains(separator)) {
            final String[] parts = folderSpec.split(separator);
            if (parts.length > 1)
                folderIdText = parts[0];
        }
        for (TransferOp op: ops) {
            if (op.isOverwrite()) {
                singles.add(op);
                String base = new RandomStringGenerator(8).generate();
                // If the random part is empty, a counter takes its place so IDs built in this call
                // still differ.
                if (base.isEmpty())
                    base = Integer.toString(j++);
                base = base + "_" + folderIdText;
                if (encryption)
                    base += "_" + -60;
                else
                    base += "_" + op.getRootId();
                List<TransferOp> batch = new ArrayList<>();
                batch.add(op);
                uploadBatch(batch, folderSpec, url, base);
            }
        }

        //Remove the singles
        for (TransferOp op: singles)
            ops.remove(op);

        int i = 0;
        // For a folder spec of "42::docs" and root 7, a task ID looks like xxxxxxxx_42_7. For
        // non-encrypted tasks the root ID comes from the first remaining op.
        chunks = chunkByCrypto(ops, chunkSize);
        for (List<TransferOp> ch: chunks) {
            //task ID: random part, folder ID and root ID (-60 for crypto)
            String taskId = new RandomStringGenerator(8).generate();
            if (taskId.isEmpty())
                taskId = Integer.toString(i++);
            taskId = taskId + "_" + folderIdText;
            if (encryption)
                taskId += "_" + -60;
            else
                taskId += "_" + ops.get(0).getRootId();
            uploadBatch(ch, folderSpec, url, taskId);
        }
    }

    public static boolean hasActiveUploads() {
        return UploadService.uploadsInProgress();
    }

    //Pairs upload tasks in progress with their respective paths
    public static List<UploadFileInfo> getActiveUploads() {
        //iterates over active task IDs and use them to identify each file involved
        List<String> tasks = UploadService.getTaskList();
        List<UploadFileInfo> active = new ArrayList<>();

        for (String id: tasks) {
            // Collection stops once more than 800 entries are gathered. Each task's files are
            // added together, so the list can exceed 800.
            if (active.size() > 800) break;
            //collect unfinished uploads and track source file path
            List<UploadFileInfo> files = getUploadsForTask(id);
            active.addAll(files);
        }

        //tag pending/queued uploads
        if (!APIRequest.pendingUploads.isEmpty())
            active.addAll(APIRequest.pendingUploads);

        // Pending uploads from APIRequest are appended after the live ones and are not sorted with
        // them.
        return active;
    }

    /**
     * Encrypted downloads are enqueued only after setReadyToDownload(true). Otherwise an Activity
     * gets a form-error snackbar and the ops are dropped.
     */
    private void downloadOrWarn(List<TransferOp> download) {
        if (readyToDownload)
            enqueueDownloads(download, user);
        else if (context instanceof Activity)
            AppUtils.showSnackbar((Activity)context, R.string.formError);
    }

    /**
     * On mobile data with an Activity, the user confirms through MobileDataDialog. Otherwise
     * transfers start when online. When offline, an Activity gets a snackbar and nothing is
     * queued.
     */
    private void queueWithDataWarning(ArrayList<TransferOp> opers) {
        if (isOnMobileData() && context instanceof Activity)
            showMobileDataDialog(opers);
        else if (ActivityBrowser.online)
            startTransfers(opers);
        else if (context instanceof Activity)
            AppUtils.showSnackbar((Activity)context, R.string.warnOffline);
    }

    /**
     * Copies src to dst in 1 KiB blocks and returns true only after both streams close without
     * error. On any failure it closes the streams quietly and returns false.
     */
    private static boolean copyFile(File src, File dst) {
        InputStream instream = null;
        OutputStream outstream = null;

        try{
            instream = new FileInputStream(src);
            outstream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, and a return of 0 also ends the loop.
                while ((length = instream.read(buffer))>0){
                    outstream.write(buffer, 0, length);
                }
                instream.close();
                outstream.close();
                return true;
            }catch (Exception e){
                e.printStackTrace();
                AppUtils.writeLog("copyFile1 exception: " + e.getLocalizedMessage());
            }
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.writeLog("copyFile2 exception: " + e.getLocalizedMessage());
        }

        if (instream != null) {
            try {
                instream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if (outstream != null) {
            try {
                outstream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Turns resolved rows into download ops under destinationFolder, mirroring the server tree
     * below commonPath. For example, a folder row "/Docs/Sub" under common path "/Docs" creates
     * destination/Sub. With two or more files, one downloadMulti call fills the row URLs. A lone
     * file asks getDownloadUrl instead.
     */
    private void downloadFolderContents(List<ResourceRow> rowsToDownload, File destinationFolder, String commonPath, final boolean encrypt) {
        if (TheApplication.appContext == null || rowsToDownload.isEmpty()) return;

        List<TransferOp> download = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        boolean singleDownload;
        // Only file rows get IDs. Directory rows stay in the list so their folders are created
        // below.
        for (ResourceRow r: rowsToDownload) if (!r.isDirectory())
            fileIds.add("file-" + r.getFileID());
        if (fileIds.isEmpty()) return;

        singleDownload = fileIds.size() == 1;

        //Multi-Download. Not valid for single downloads
        if (!singleDownload) {
            String ids = AppUtils.joinWithSeparator(fileIds, ",");
            BatchDownloadResponse response = api.downloadMulti(ids, encrypt);
            // On a null or error response no URL is filled in, and rows without one are skipped
            // below.
            if (response != null && !response.isError()) {
                //map file IDs to batch download response URLs
                for (FileDLInfo r: response.getUrls())
                    for (ResourceRow f: rowsToDownload)
                        if (f.getFileID() == r.getId()) {
                            f.setDownloadUrl(r.getUrl());
                            break;
                        }
            }
        }

        String filePath, downloadUrl;
        File outDir;
        for (ResourceRow row: rowsToDownload) {
            filePath = row.getURI();
            if (filePath.startsWith(commonPath))
                filePath = filePath.substring(commonPath.length());

            //create destination directory
            //tree structure is same as source
            outDir = new File(destinationFolder.getAbsolutePath() + "/" + filePath);
            // Rejects rows whose relative path would resolve outside destinationFolder, for
            // example one containing "..".
            if (!isWithin(destinationFolder, outDir)) {
                AppUtils.writeLog("invalid download folder for " + row.getFilename() + ": " + filePath);
                continue;
            }
            outDir.mkdirs();
            if (row.isDirectory()) continue;

            //destination file path
            filePath = outDir.getAbsolutePath() + "/" + row.getFilename();
            if (!isWithin(destinationFolder, new File(filePath))) {
                AppUtils.writeLog("invalid download file name: " + row.getFilename());
                continue;
            }
            if (singleDownload) //download individually
                downloadUrl = api.getDownloadUrl(row, false);
            else //use the one from multi-file download
                downloadUrl = row.getDownloadUrl();
            // Rows that end up without a URL are skipped and get no op.
            if (downloadUrl == null) continue;
            row.setDownloadUrl(downloadUrl);

            TransferOp op = new TransferOp(TransferOp.TransferOpType.DOWNLOAD, row, filePath);
            op.setCrypto(encrypt);
            download.add(op);
        }

        //enqueue downloads
        if (download.isEmpty()) {
            if (context instanceof Activity)
                AppUtils.showAccessError((Activity) context);
            return;
        }
        // Encrypted downloads also need readyToDownload, while plain ones go straight to
        // DownloadManager.
        if (encrypt)
            downloadOrWarn(download);
        else
            enqueueDownloads(download, user);
    }

    /**
     * All ops share the first op's crypto flag and destination folder. Offline-cached files whose
     * cache timestamp matches the server mtime are copied locally, with a notification, instead of
     * downloaded. The remaining rows have their folders expanded and are passed to
     * downloadFolderContents on an executor thread.
     */
    private void prepareDownloads(final List<TransferOp> ops) {
        if (ops == null || ops.isEmpty()) return;
        final List<ResourceRow> rowsToDownload = new ArrayList<>();
        final boolean encrypt = ops.get(0).isCrypto();

        String destinationPath = ops.get(0).getDownloadDestination();
        if (destinationPath == null) return;
        final File destinationFolder = new File(destinationPath);

        List<ResourceRow> selectedFolders = new ArrayList<>();
        for (TransferOp op: ops) {
            ResourceRow r = op.getDownloadSource();
            if (r == null) continue;

            //try to use cached file instead
            if (!r.isDirectory() && r.isOffline()) {
                String outPath = op.getDownloadDestination();
                //check timestamp against temp file, download normally if outdated
                File cached = AppUtils.getCachedFile(context, r);

                // getFilemod is in seconds and lastModified in milliseconds, so 1500 s must equal
                // 1,500,000 ms exactly. Any mismatch falls through to a normal download.
                if (outPath != null && cached != null && cached.lastModified() == r.getFilemod() * 1000L) {
                    File dst = new File(outPath, r.getFilename());
                    if (!isWithin(new File(outPath), dst)) {
                        AppUtils.writeLog("invalid download file name: " + r.getFilename());
                        continue;
                    }
                    try {
                        dst.createNewFile();
                        if (copyFile(cached, dst))
                            AppUtils.showDownloadNotification(context.getString(R.string.fileDownloaded), 962, r, dst);
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppUtils.writeLog("fileDownloaded exception: " + e.getMessage());
                    }
                    // A cached row is not downloaded as well, whether or not the copy succeeded.
                    continue;
                }
            }
            if (r.isDirectory())
                selectedFolders.add(r);
            // Folders are added too, so downloadFolderContents creates their directories.
            rowsToDownload.add(r);
        }

        AppUtils.newCachedExecutor().execute(() -> {
            //if folders are selected, collect files recursively
            if (!selectedFolders.isEmpty())
                for (ResourceRow f: selectedFolders) {
                    List<String> dir = new ArrayList<>();
                    dir.add(f.getFilename());
                    // The selected folder's own name starts the path recorded on each file found
                    // inside it.
                    collectFiles(f, rowsToDownload, dir, encrypt);
                }

            //this function calls api.downloadMulti() and enqueues all file URL's
            downloadFolderContents(rowsToDownload, destinationFolder, buildPathString(), encrypt);
        });
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved, and base itself counts as
     * within. The separator suffix stops /data/out2 from matching base /data/out. A
     * canonicalisation error counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) return true;
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the folderPath names into a rooted path: [Docs, Sub] gives "/Docs/Sub", an empty list
     * gives "/", and null gives "".
     */
    private String buildPathString() {
        if (folderPath == null) return "";

        StringBuffer pathStr = new StringBuffer();

        for (ResourceRow row: folderPath) {
            pathStr.append(row.getFilename());
            pathStr.append("/");
        }

        //delete last char if it's a slash
        int len = pathStr.length();
        if (len > 0 && pathStr.charAt(len - 1) == '/')
            pathStr = pathStr.deleteCharAt(len - 1);
        pathStr.insert(0, "/");

        return pathStr.toString();
    }

    /**
     * Returns null when the API gives no listing, and collectFiles then treats the folder as
     * empty. Entries that ResourceMapper cannot map are dropped.
     */
    private ArrayList<ResourceRow> listChildren(ResourceRow parent) {
        List<FileInfo> res = api.listFolder(parent);
        if (res == null) return null;

        ArrayList<ResourceRow> rows = new ArrayList<>();

        ResourceRow r;
        for (FileInfo child: res) {
            r = ResourceMapper.toResourceRow(child);
            if (r != null) rows.add(r);
        }
        return rows;
    }

    /**
     * Walks depth-first and adds only files, never subfolders, to rowsToDownload. Each file gets
     * the folder names from the selected folder down appended to resDir, for example [Photos,
     * Trip] for a file in Photos/Trip. Each subfolder recurses with a copied path, so sibling
     * folders do not share one list.
     */
    private void collectFiles(ResourceRow parent, List<ResourceRow> rowsToDownload, List<String> path, boolean crypto) {
        ArrayList<ResourceRow> dirChildren = listChildren(parent);
        if (dirChildren == null) return;

        List<String> newPath;
        for (ResourceRow row: dirChildren) {
            if (row == null) continue;
            if (!row.isDirectory()) {
                row.resDir.addAll(path);
                rowsToDownload.add(row);
            } else {
                newPath = new ArrayList<>(path);
                newPath.add(row.getFilename());
                //recursive traversal of all subdirectories
                collectFiles(row, rowsToDownload, newPath, crypto);
            }
        }
    }

    /**
     * Lists the files of one upload-service task that are below 100 progress and not cancelled,
     * highest progress first. An unknown task ID gives an empty list. Encrypted files show the
     * plain-name property when it is set, and the remote name otherwise.
     */
    public static List<UploadFileInfo> getUploadsForTask(final String id) {
        List<UploadFileInfo> infos = new ArrayList<>();

        UploadTask task = UploadService.getTask(id);
        if (task == null)
            return infos;

        ArrayList<UploadFile> files = new ArrayList<>();
        if (task.params.files != null)
            files.addAll(task.params.files);

        if (!files.isEmpty()) //add files in upload task
            for (UploadFile file : files) {
                String name;
                if (file.isCrypto()) {
                    if ((name = file.getProperty("httpPlainFileName")) == null || name.isEmpty())
                        name = file.getProperty("httpRemoteFileName");
                } else
                    name = file.getProperty("httpRemoteFileName");

                if (file.getProgress() < 100 && !file.isCancelled()) {
                    UploadFileInfo inf = new UploadFileInfo(file, name, file.getProgress(), file.getFileSize());
                    inf.setTaskId(id);
                    infos.add(inf);
                }
            }
        Collections.sort(infos, progressComparator);
        return infos;
    }

    /**
     * Returns false when the application context is missing, so callers then treat the network as
     * not mobile.
     */
    public static boolean isOnMobileData() {
        if (TheApplication.appContext == null) return false;

        NetworkType network = ActivityBrowser.getNetworkType(TheApplication.appContext);
        return network == NetworkType.MOBILE;
    }

    /**
     * True only when the user chose Wi-Fi only and the current network is mobile.
     */
    static boolean isMobileRestricted(UserInfo user) {
        return ActivitySettings.isWifiOnly(user) && isOnMobileData();
    }

    /**
     * Callers reach this only with an Activity context. For a missing or finishing activity no
     * dialog is posted.
     */
    private void showMobileDataDialog(final ArrayList<TransferOp> list) {
        Activity a = (Activity)context;
        if (a == null || a.isFinishing()) return;
        a.runOnUiThread(new MobileDataDialog(this, a, list));
    }

    /**
     * Splits ops into chunks of at most size that never mix encrypted and plain ops, keeping order
     * within each kind. Full chunks are emitted as they fill, then the leftover plain chunk, then
     * the leftover encrypted one. For example, size 2 with P,E,P,E,P gives [P,P], [E,E], [P].
     */
    private static List<List<TransferOp>> chunkByCrypto(Collection<TransferOp> batch, int size) {
        List<List<TransferOp>> chunks = new ArrayList<>();
        List<TransferOp> unencrypted = new ArrayList<>();
        List<TransferOp> encrypted = new ArrayList<>();
        for (TransferOp op: batch) {
            if (op.isCrypto())
                encrypted.add(op);
            else
                unencrypted.add(op);

            if (unencrypted.size() == size) {
                chunks.add(unencrypted);
                unencrypted = new ArrayList<>();
            }

            if (encrypted.size() == size) {
                chunks.add(encrypted);
                encrypted = new ArrayList<>();
            }
        }

        if (!unencrypted.isEmpty())
            chunks.add(unencrypted);
        if (!encrypted.isEmpty())
            chunks.add(encrypted);
        return chunks;
    }

    /**
     * Adds an upload op to pendingGroups. For example, folder 42 with dir "docs" goes under
     * "42::docs", and folder 42 with no dir goes under "42". Ops with neither a source path nor a
     * Uri are logged and dropped. An op already present in its group, by equals, is not added
     * again.
     */
    private void queueUpload(TransferOp op) {
        if (!op.isUpload()) {
            AppUtils.writeLog("prepareTransfer(dl) called!");
            return;
        }

        String source = op.getUploadSource();
        long dest = op.getUploadDestination();

        if (source == null || source.isEmpty()) {
            if (op.getUri() == null) {
                AppUtils.writeLog("no source file!!!");
                return;
            }
        }

        //group files by destination path
        String dirPath = op.getDirPath();
        String groupKey = dest + "";
        if (dirPath != null && !dirPath.isEmpty())
            groupKey = dest + separator + dirPath;

        List<TransferOp> files;
        if (pendingGroups == null) return;
        if (!pendingGroups.containsKey(groupKey)) {
            files = new ArrayList<>();
            files.add(op);
        } else {
            files = (List<TransferOp>) pendingGroups.get(groupKey);
            if (files == null) return;

            //ensure this file hasn't been added yet
            //i.e. it's not being retried
            if (!files.contains(op))
                files.add(op);
        }
        // For a new group, put stores the list. For an existing group it stores the same list
        // again.
        pendingGroups.put(groupKey, files);
    }

    /**
     * Downloads start here, but uploads are only grouped into pendingGroups; dispatchUploads sends
     * them (startPendingTransfers and MobileDataContinueListener call it next).
     */
    final void startTransfers(ArrayList<TransferOp> opers) {
        if (opers == null) return;
        List<TransferOp> downloads = new ArrayList<>();
        ArrayList<TransferOp> uploads = new ArrayList<>();

        for (TransferOp op : opers)
            if (op.isUpload())
                uploads.add(op);
            else
                downloads.add(op);

        if (!uploads.isEmpty())
            for (TransferOp u : uploads)
                queueUpload(u);

        // Download preparation can continue on a background thread after this method returns.
        if (!downloads.isEmpty())
            prepareDownloads(downloads);
    }

    public void setReadyToDownload(boolean readyToDownload) {
        this.readyToDownload = readyToDownload;
    }

    /**
     * Stores a copy, so later changes to the caller's stack have no effect here. A null stack
     * keeps the current value.
     */
    void setFolderStack(Stack<ResourceRow> stack) {
        if (stack == null) return;

        folderStack = new Stack<>();
        folderStack.addAll(stack);
    }

    void setFolderPath(ArrayList<ResourceRow> list) {
        folderPath = list;
    }

    public void setCryptoKey(byte[] key) {
        cryptoKey = key;
    }

    /**
     * Copies the list. A null or empty list leaves any earlier snapshot in place.
     */
    void setTransferOps(ArrayList<TransferOp> opers) {
        if (opers != null && !opers.isEmpty()) {
            transferOps = new ArrayList<>();
            transferOps.addAll(opers);
        }
    }

    /**
     * Runs the transferOps snapshot. It sums only the downloads that will really be fetched,
     * meaning non-offline files, and shows a Wi-Fi-only snackbar if they are blocked. A total
     * under 1,073,741,824 bytes starts directly, and larger totals go through the mobile-data
     * check. Uploads grouped by that step are then dispatched. If the mobile-data dialog is shown
     * instead, nothing is grouped yet, and the dialog's confirm button dispatches later.
     */
    void startPendingTransfers() {
        if (transferOps == null || user == null) return;

        long total = 0;
        for (TransferOp op: transferOps)
            if (!op.isUpload()) {
                ResourceRow r = op.getDownloadSource();
                if (r != null && !r.isDirectory() && !r.isOffline())
                    total += r.getFilesize();
            }
        if (total > 0 && isMobileRestricted(api.getUser()) && context instanceof Activity)
            AppUtils.showSnackbar((Activity) context, R.string.wifiOnly);

        if (total < largeSizeThreshold)
            startTransfers(transferOps);
        else
            queueWithDataWarning(transferOps);
        // The dispatched map is a copy, and pendingGroups is emptied so the next run starts with
        // no groups.
        Map<String, List<TransferOp>> groups = new HashMap<>(pendingGroups);
        pendingGroups.clear();
        dispatchUploads(groups);
    }

    /**
     * Converts only upload ops into TransferFile rows and inserts them on an executor thread. A
     * row is skipped if a row with the same source path, user, folder and crypto flag already
     * exists. Nothing is written when there are no uploads or context is null.
     */
    public void savePendingUploads(Map<String, List<TransferOp>> opers) {
        List<TransferFile> pendingUploads = new ArrayList<>();
        List<TransferOp> ops;

        for (String key: opers.keySet()) {
            ops = opers.get(key);
            if (ops == null) continue;
            //collect only uploads
            for (TransferOp op : ops) {
                // Only upload ops (opcode 1) are saved; all other ops are dropped.
                if (!op.isUpload())
                    continue;
                pendingUploads.add(toPendingUpload(op, key));
                AppUtils.writeLog("new pending upload oper: " + op.getUploadSource());
            }
        }

        if (pendingUploads.isEmpty() || context == null) return;
        AppUtils.writeLog("enqueuing " + pendingUploads.size() + " pending upload opers");
        AppUtils.newCachedExecutor().execute(() -> {
            AppDatabase db = AppDatabaseProvider.getDatabase(context);
            //must make sure not to insert dupes
            for (TransferFile f: pendingUploads)
                if (db.getTransferFileDao().findTransfer(f.sourcePath, f.userId, f.destinationFolder, f.isCrypto) == null)
                    db.getTransferFileDao().insert(f);
                else
                    AppUtils.writeLog("transfer oper already enqueued: " + f.sourcePath);
        });
    }

    public void setActivityFinished(boolean activityFinished) {
        this.activityFinished = activityFinished;
    }

    /**
     * Sends the uploads savePendingUploads kept for this user, once Wi-Fi-only no longer holds them
     * back; each row read is deleted. Encrypted rows wait until a key is held.
     */
    void startSavedUploads() {
        if (user == null || context == null || isMobileRestricted(user)) return;
        AppUtils.newCachedExecutor().execute(() -> {
            TransferFileDao dao = AppDatabaseProvider.getDatabase(context).getTransferFileDao();
            ArrayList<TransferOp> ops = new ArrayList<>();
            // Reads the stored IDs over the whole table, from 0 up to the row count, and then
            // loads each row.
            for (int tid : dao.getTids(0, dao.count())) {
                TransferFile f = dao.findById(tid);
                // Rows of other users, and encrypted rows while crypto is inactive, stay in the
                // table for a later call.
                if (f == null || f.userId != user.getUserId() || f.isCrypto && !ActivityBrowser.cryptoActive) continue;
                TransferOp op = new TransferOp(TransferOp.TransferOpType.UPLOAD, f.sourcePath, f.destinationFolder);
                if (f.uriSourcePath != null && !f.uriSourcePath.isEmpty()) op.setUri(Uri.parse(f.uriSourcePath));
                op.setFilename(f.fileName);
                op.setFilesize(f.fileSize);
                op.setCrypto(f.isCrypto);
                op.setOverwrite(f.doOverwrite);
                op.setOvFileId(f.ovFileId);
                op.setRootId(f.rootId);
                op.setDirPath(f.dirPath == null ? "" : f.dirPath);
                // Each row is deleted as soon as it becomes an op, so a later call does not send
                // it again.
                dao.deleteTransfer(f.sourcePath, f.destinationFolder, f.isCrypto);
                ops.add(op);
            }
            if (ops.isEmpty()) return;
            AppUtils.writeLog("sending " + ops.size() + " saved uploads");
            // On the main thread, the crypto state is refreshed from ActivityBrowser, and the ops
            // go through the normal startPendingTransfers path.
            new Handler(Looper.getMainLooper()).post(() -> {
                setReadyToDownload(ActivityBrowser.cryptoActive);
                setCryptoKey(ActivityBrowser.encryptionKey);
                setTransferOps(ops);
                startPendingTransfers();
            });
        });
    }
}
