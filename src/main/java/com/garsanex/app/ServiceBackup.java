/*
 * Runs a bound foreground service that scans the device for camera media, audio and documents and
 * turns the chosen files into upload operations under a per-device backup path. A caller binds
 * through BackupBinder, sets the user, crypto mode and folder option, then calls startBackup.
 * startBackup posts the foreground notification, scans on a background executor and hands the
 * BackupSelection back to the main thread for queueBackupTransfers. Each category queued through
 * queueUploadOps counts pendingOperations down, and the foreground notification is dropped once it
 * reaches zero. Every batch is passed to startTransfer, which configures a TransferManager with a
 * two-entry folder stack and starts its pending transfers.
 */
package com.garsanex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garsanex.api.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executor;

public class ServiceBackup extends Service {

    /**
     * Holds the scan results split by category. Each list holds ScanInfo entries, and a list stays
     * empty when its category was not requested.
     */
    static class BackupSelection {
        ArrayList images;
        ArrayList videos;
        ArrayList audio;
        ArrayList documents;
    }

    /**
     * Returned by onBind, so a bound client can call the setters and startBackup on this same
     * service instance.
     */
    class BackupBinder extends Binder {
        ServiceBackup getService() {
            return ServiceBackup.this;
        }
    }

    /**
     * Id passed to startForeground; stopForeground(true) removes the notification posted under it.
     */
    static int BACKUP_NOTIFICATION_ID = 1001;

    private static final String BACKUP_CHANNEL_ID  = AppUtils.appName + "_backup_channel";

    /**
     * Static, so the channel is registered at most once per process, even across service
     * instances. It is set even when the NotificationManager lookup returns null.
     */
    private static boolean channelCreated = false;

    private final IBinder binder = new BackupBinder();
    /**
     * Created on the first startBackup and reused afterward, so later runs only refresh its title,
     * text and style.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    private UserInfo userInfo = null;
    private boolean cryptoMode = false;
    private boolean includeFolders = false;

    /**
     * Number of category batches still to be queued. queueBackupTransfers raises it, and each
     * queueUploadOps call made with this service as context lowers it.
     */
    int pendingOperations = 0;

    /**
     * Channels exist only from Android 8, so earlier versions skip this. The channel has vibration
     * and sound turned off, so the ongoing backup notice posts silently.
     */
    private void ensureNotificationChannel() {
        if (channelCreated || !AppUtils.isAndroid8OrLater())
            return;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = getString(R.string.app_name);
        String channelDescription = AppUtils.appName + " backup channel";
        NotificationChannel notificationChannel =
                new NotificationChannel(BACKUP_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(notificationChannel);
        channelCreated = true;
    }

    /**
     * Returns before any work on a null context or a null or empty operation list, so
     * queueUploadOps may pass an empty list when every item was already queued. The
     * TransferManager takes its crypto readiness and key from ActivityBrowser static state, and it
     * is marked activity-finished before startPendingTransfers runs.
     */
    static void startTransfer(Context context, UserInfo userInfo, long folderId, String folderPath,
                              ArrayList transferOps, boolean isCrypto) {
        if (transferOps == null || transferOps.isEmpty() || context == null) {
            AppUtils.writeLog("Backup: no opers!!!!");
            return;
        }
        AppUtils.writeLog("doTransfer: dest. folder=" + folderId);
        Stack folderStack = buildRootStack(context, folderId, folderPath, isCrypto);
        TransferManager transferManager = new TransferManager(context, userInfo);
        transferManager.setReadyToDownload(ActivityBrowser.cryptoActive);
        transferManager.setCryptoKey(ActivityBrowser.encryptionKey);
        transferManager.setTransferOps(transferOps);
        transferManager.setFolderStack(folderStack);
        transferManager.setActivityFinished(true);
        transferManager.startPendingTransfers();
    }

    /**
     * Returns a stack with the root entry at the bottom and the destination folder on top, so peek
     * yields the destination.
     */
    static Stack buildRootStack(Context context, long folderId, String folderPath,
                                boolean isCrypto) {
        Stack result = new Stack();
        // -60 is the encrypted root, -10 the regular root
        long rootId = !isCrypto ? -10L : -60L;
        String rootPath = !isCrypto ? context.getString(R.string.root_folder_name) :
                context.getString(R.string.root_folder_crypto_name);
        ResourceRow rootFolder = new ResourceRow(rootId, rootPath, true);
        ResourceRow destFolder = new ResourceRow(folderId, folderPath, true);
        result.push(rootFolder);
        result.push(destFolder);
        return result;
    }

    /**
     * Builds one UPLOAD operation per ScanInfo, all aimed at rootId. The target directory is
     * backup root, then device label, then basePath, plus the item's folder chain when
     * includeFolders is set. For example, basePath "Pictures" with folders [A, B] gives "<backup
     * root>/<device>/Pictures/A/B"; with no folders the path ends at basePath. Nothing is queued
     * and pendingOperations is left unchanged when context, userInfo, basePath or scanItems is
     * null.
     */
    static void queueUploadOps(Context context, UserInfo userInfo, boolean isCrypto,
                               String basePath, List scanItems, List currentOps,
                               boolean includeFolders) {
        if (context == null || userInfo == null || basePath == null || scanItems == null)
            return;
        long rootId = !isCrypto ? -10L : -60L;
        String deviceLabel = AppUtils.getDeviceLabel();
        String backupRoot = context.getString(R.string.backup_root_path) + "/" +
                deviceLabel + "/" + basePath;
        // In crypto mode the root path and each folder name are encrypted through ActivityBrowser
        // before use.
        if (isCrypto)
            backupRoot = ActivityBrowser.encryptPath(backupRoot);
        ArrayList transferOps = new ArrayList();
        for (Object object : scanItems) {
            ScanInfo scanInfo = (ScanInfo) object;
            // The ScanInfo is flagged as well as the operation, so both carry the same crypto
            // mode.
            scanInfo.setCrypto(isCrypto);
            StringBuilder targetPath = new StringBuilder();
            targetPath.append(backupRoot);
            if (includeFolders && scanInfo.folders != null && !scanInfo.folders.isEmpty()) {
                targetPath.append("/");
                int folderIndex = 0;
                for (String folder : scanInfo.folders) {
                    if (isCrypto)
                        folder = ActivityBrowser.encryptName(folder);
                    targetPath.append(folder);
                    // Adds a separator only between folder names, so the path never ends in a
                    // slash.
                    if (folderIndex < scanInfo.folders.size() - 1)
                        targetPath.append("/");
                    folderIndex++;
                }
            }
            TransferOp transferOp = new TransferOp(TransferOp.TransferOpType.UPLOAD,
                    scanInfo.getPath(), rootId);
            transferOp.setDirPath(targetPath.toString());
            transferOp.setCrypto(isCrypto);
            transferOp.setRootId(!isCrypto ? -10L : -60L);
            // With no shared list every operation is queued. Otherwise the shared list records
            // each new operation, and one that currentOps.contains already reports is skipped, so
            // later batches of the same run do not repeat it.
            if (currentOps == null) {
                transferOps.add(transferOp);
            } else if (!currentOps.contains(transferOp)) {
                transferOps.add(transferOp);
                currentOps.add(transferOp);
            }
        }
        // Only calls made by the service itself count down. At zero or below, the foreground
        // notification is removed and the count is reset to zero so it never stays negative. This
        // happens before startTransfer, so the notification can go while the last batch is still
        // being started.
        if (context instanceof ServiceBackup) {
            ServiceBackup serviceBackup = (ServiceBackup) context;
            if (--serviceBackup.pendingOperations <= 0) {
                serviceBackup.stopForegroundNotification();
                serviceBackup.pendingOperations = 0;
            }
        }
        // Uses rootId as the destination folder id and basePath as its name, so the top entry of
        // the folder stack is labelled with basePath.
        startTransfer(context, userInfo, rootId, basePath, transferOps, isCrypto);
    }

    void stopForegroundNotification() {
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs on the background executor started by startBackup. Camera media and documents are
     * merged into one list, then sorted by FileType into the requested categories. Other types and
     * unrequested categories are dropped. For example, backupMedia true with 3 images and 2
     * videos, and the other flags false, gives totalFiles 5. With a total of zero, it stops the
     * foreground notification and returns null, which the caller reads as nothing to queue.
     * Otherwise it broadcasts a crypto or regular root refresh to ActivityBrowser, chosen by
     * cryptoMode.
     */
    BackupSelection collectBackupItems(boolean backupMedia, boolean backupDocuments,
                                       boolean backupAudio) {
        Context context = getApplicationContext();
        ArrayList mediaFiles = AppUtils.scanCameraMedia(context, userInfo, includeFolders, false);
        ArrayList foundDocuments =
                AppUtils.scanDocuments(
                        getApplicationContext(), includeFolders);
        // Documents are appended into the media list itself. If only the media scan is null, the
        // document list is used alone; if both are null, nothing is sorted.
        if (mediaFiles != null && foundDocuments != null) {
            mediaFiles.addAll(foundDocuments);
        } else if (mediaFiles == null) {
            mediaFiles = foundDocuments;
        }
        ArrayList images = new ArrayList();
        ArrayList audio = new ArrayList();
        ArrayList videos = new ArrayList();
        ArrayList documents = new ArrayList();
        if (mediaFiles != null) {
            for (Object object : mediaFiles) {
                ScanInfo scanInfo = (ScanInfo) object;
                if ((scanInfo.getFileType() == FileType.IMAGE) && backupMedia) {
                    images.add(scanInfo);
                } else if ((scanInfo.getFileType() == FileType.AUDIO) && backupAudio) {
                    audio.add(scanInfo);
                } else if ((scanInfo.getFileType() == FileType.VIDEO) && backupMedia) {
                    videos.add(scanInfo);
                } else if ((scanInfo.getFileType() == FileType.DOCUMENT) && backupDocuments) {
                    documents.add(scanInfo);
                }
            }
        }
        int totalFiles = 0;
        if (backupMedia) {
            totalFiles = images.size() + videos.size();
        }
        if (backupDocuments) {
            totalFiles += documents.size();
        }
        if (backupAudio) {
            totalFiles += audio.size();
        }
        if (totalFiles == 0) {
            AppUtils.writeLog("no data selected for backup");
            stopForegroundNotification();
            return null;
        }
        Intent intent = new Intent(this, ActivityBrowser.class);
        intent.setAction(cryptoMode ? "com.garsanex.app.refreshCryptoRoot" :
                "com.garsanex.app.refreshRoot");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        BackupSelection backupSelection = new BackupSelection();
        backupSelection.audio = audio;
        backupSelection.videos = videos;
        backupSelection.documents = documents;
        backupSelection.images = images;
        return backupSelection;
    }

    /**
     * Only prepares the channel; the backup itself begins through startBackup on a bound instance.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureNotificationChannel();
        return START_STICKY;
    }

    public void setCryptoMode(boolean cryptoMode) {
        this.cryptoMode = cryptoMode;
    }

    public void setIncludeFolders(boolean includeFolders) {
        this.includeFolders = includeFolders;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Should follow setUserInfo, setCryptoMode and setIncludeFolders, since the scan and the
     * queueing read those fields. The foreground notification is posted first. The scan then runs
     * off the main thread, and its result is posted back to the main looper, so
     * queueBackupTransfers and the pendingOperations counter run on the main thread.
     */
    void startBackup(boolean backupMedia, boolean backupDocuments, boolean backupAudio) {
        ensureNotificationChannel();
        Bitmap icon = AppUtils.getNotificationIcon(getApplicationContext());
        String title = getString(R.string.notification_backup_running);
        String content = getString(R.string.backup_please_wait);
        if (notificationBuilder == null) {
            Intent intent = new Intent(this, ActivityBrowser.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_IMMUTABLE is added on Android 6 and later; FLAG_UPDATE_CURRENT updates the
            // extras of an existing matching PendingIntent.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 3, intent,
                            !AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT :
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder =
                    new NotificationCompat.Builder(this, BACKUP_CHANNEL_ID)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true)
                            .setVibrate(new long[]{0L})
                            .setSound(null)
                            .setOngoing(true)
                            .setContentText(content)
                            .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                                    .bigText(content))
                            .setLargeIcon(icon)
                            .setWhen(0L)
                            .setSmallIcon(R.drawable.app_logo)
                            .setContentIntent(pendingIntent);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            if (AppUtils.usesFileProvider())
                notificationBuilder
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } else {
            // A reused builder keeps its icon, channel and content intent; only the texts and
            // alert settings are refreshed.
            notificationBuilder
                    .setOnlyAlertOnce(true)
                    .setVibrate(new long[]{0L})
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(content));
        }
        Notification notification = notificationBuilder.build();
        startForeground(BACKUP_NOTIFICATION_ID, notification);
        Executor backgroundExecutor = AppUtils.newCachedExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor.execute(() -> {
            BackupSelection backupSelection =
                    collectBackupItems(backupMedia, backupDocuments, backupAudio);
            mainHandler
                    .post(
                            () -> {
                                // A null selection means nothing to back up, and
                                // collectBackupItems has already stopped the notification.
                                if (backupSelection != null)
                                    queueBackupTransfers(backupSelection, backupMedia,
                                            backupDocuments, backupAudio);
                            });
        });
    }

    /**
     * Raises pendingOperations once per batch before any queueUploadOps call, so the first batch
     * cannot bring the count to zero early. With all three flags true the count rises by 4, and
     * each of the four queueUploadOps calls lowers it by one, so the foreground notification stops
     * after the last. One currentOps list is shared by all batches of this run.
     */
    void queueBackupTransfers(BackupSelection backupSelection, boolean backupMedia,
                              boolean backupDocuments, boolean backupAudio) {
        String imagesFolder = getString(R.string.os_folder_images);
        String documentsFolder = getString(R.string.os_folder_documents);
        String audioFolder = getString(R.string.os_folder_audio);
        // media counts twice: images and videos are queued separately
        if (backupMedia)
            pendingOperations += 1;
        if (backupMedia)
            pendingOperations += 1;
        if (backupDocuments)
            pendingOperations += 1;
        if (backupAudio)
            pendingOperations += 1;
        ArrayList currentOps = new ArrayList();
        if (backupMedia)
            queueUploadOps(this, userInfo, cryptoMode, imagesFolder,
                    backupSelection.images,
                    currentOps, includeFolders);
        if (backupMedia)
            queueUploadOps(
                    this, userInfo, cryptoMode, imagesFolder, backupSelection.videos,
                    currentOps,
                    includeFolders);
        if (backupDocuments)
            queueUploadOps(this, userInfo, cryptoMode, documentsFolder,
                    backupSelection.documents,
                    currentOps, includeFolders);
        if (backupAudio)
            queueUploadOps(this, userInfo, cryptoMode, audioFolder, backupSelection.audio,
                    currentOps,
                    includeFolders);
    }

    /**
     * Also clears the foreground notification when the service ends before pendingOperations
     * reaches zero.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
