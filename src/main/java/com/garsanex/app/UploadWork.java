/*
 * Runs one background auto-upload of a single file whose path, directory, encryption flag and user
 * ID arrive as worker input data. When the user is restricted from mobile data, it queues the file
 * as a pending upload through TransferManager instead of sending it. Otherwise it takes the upload
 * endpoint from a half-hour cache kept in static APIRequest fields and uploads the file. On
 * success it removes the file from the shared pendingMedia list. In either case it posts a
 * notification that opens ActivityBrowser.
 */
package com.garsanex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.database.dao.MediaFile;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadWork extends Worker {

	/**
	 * Every result notification uses this same ID, so each new one replaces the previous.
	 */
	static int notificationId = 1114;
	static String channelId = AppUtils.appName + "_auto_upload_channel";
	/**
	 * Process-wide flag so the channel is created at most once per process; it stays false until
	 * creation actually succeeds.
	 */
	private static boolean channelCreated = false;
	private final Context context;
	private final String filePath, dirPath;
	private final boolean isCrypto;
	private final int userId;

	@Override
	public Result doWork() {
		if( filePath == null ) {
			AppUtils.writeLog("autoupload: no path given!");
			return Result.failure();
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(userId);
		// The restricted case returns success so the worker is not retried; the file waits among
		// the saved pending uploads instead.
		if( TransferManager.isMobileRestricted(userInfo) ) {
			AppUtils.writeLog("doWork: won't autoupload due to WiFi only setting: " + filePath);
			TransferManager tm = new TransferManager(context, userInfo);
			Map<String, List<TransferOp>> uploads = new HashMap<>();
			// The map key combines "0", TransferManager.separator and dirPath, and the operation
			// itself carries destination 0.
			TransferOp uploadOp = new TransferOp( TransferOp.TransferOpType.UPLOAD , filePath, 0 );
			uploadOp.setDirPath(dirPath);
			uploadOp.setCrypto(isCrypto);
			List<TransferOp> list = new ArrayList<>();
			list.add(uploadOp);
			uploads.put("0" + TransferManager.separator + dirPath, list);
			tm.savePendingUploads(uploads);
			return Result.success();
		}
		APIRequest apiRequest = new APIRequest(null);
		long t = System.currentTimeMillis();
		// Refetches the endpoint only after 30 minutes (1,800,000 ms) since the last fetch;
		// timestamp and endpoint are static, so all runs in the process share them.
		if( t - APIRequest.lastFetchTime >= 30*60*1000L ) {
			APIRequest.lastFetchTime = t;
			APIRequest.pendingApiKey = apiRequest.getUploadEndpoint();
		}
		String url = APIRequest.pendingApiKey;
		if (url == null) {
			AppUtils.writeLog("autoupload url = null!!");
			//ensure retry happens before the half an hour update period
			APIRequest.lastFetchTime = t - 30*60*1000L - 1;
			return Result.failure();
		}
		//upload the media file
		File toAutoUpload = new File(filePath);
		StatusResponse stat = apiRequest.autoUpload(context, toAutoUpload, url, isCrypto, dirPath);
		ensureNotificationChannel();
		PendingIntent pendingIntent;
		// FLAG_IMMUTABLE is added only from Android 6, the API level where that flag exists.
		int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if( AppUtils.isAndroid6OrLater() )
			intentFlags |= PendingIntent.FLAG_IMMUTABLE;
		Intent openAppIntent = new Intent(context, ActivityBrowser.class);
		pendingIntent = PendingIntent.getActivity(context,
				56, openAppIntent, intentFlags);
		//Notification
		boolean isSuccess = stat != null && ! stat.isError();
		if( isSuccess ) {
			List<MediaFile> uploaded = new ArrayList<>();
			// Entries match by exact path string. Each match is saved as a media record if absent
			// and collected, and removal waits for a second locked pass, so the list is not
			// changed while being iterated.
			synchronized /* copy to list to unlock the mutex as soon as possible */ (
					AppUtils.pendingMediaLock) {
				for (MediaFile mediaFile : AppUtils.pendingMedia) {
					if( mediaFile.mediaPath != null &&
							mediaFile.mediaPath.equals(filePath) ) {
						AppUtils.saveMediaRecordIfMissing(context, mediaFile);
						uploaded.add(mediaFile);
					}
				}
			}
			/* remove the uploaded files from the 'pendingMedia' synchronized list */
			if( !uploaded.isEmpty() )
				synchronized( AppUtils.pendingMediaLock ) {
					for( MediaFile mediaFile : uploaded ) {
						AppUtils.pendingMedia.remove(mediaFile);
					}
				}
		}

		//setup notification
		try {
			String taskName;
			String successful = getApplicationContext().getString(R.string.upload_uploaded),
					error = getApplicationContext().getString(R.string.upload_error);
			taskName = isSuccess ? successful : error;
			Notification notification =
					new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle( taskName + ": " + toAutoUpload.getName() )
					.setSmallIcon(R.mipmap.ic_notify)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent)
					.build();

			// Without the POST_NOTIFICATIONS permission the notification is only logged as
			// skipped; the upload result is unaffected.
			if( ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.POST_NOTIFICATIONS) !=
					PackageManager.PERMISSION_GRANTED ) {
				AppUtils.writeLog("doWork: notification permission not yet granted!");
			} else {
				NotificationManagerCompat nm =
						NotificationManagerCompat.from(getApplicationContext());
				nm.notify(notificationId, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.writeLog("failed to post a work notification: " + e.getMessage());
		}

		if( isSuccess ) {
			return Result.success();
		} else {
			String errMsg = "";
			if (stat != null)
				errMsg = stat.getMessage();
			AppUtils.writeLog("failed autoupload for file " + toAutoUpload.getName() +
					"; " + errMsg + "");
			return Result.failure();
		}
	}

	/**
	 * Returns early before Android 8, where channels do not exist, or when the application context
	 * or NotificationManager is unavailable. Those cases leave channelCreated false, so a later
	 * run tries again.
	 */
	private void ensureNotificationChannel() {
		if( channelCreated )
			return;
		if( !AppUtils.isAndroid8OrLater() )
			return;
		Context ctxt = TheApplication.appContext;
		if( ctxt == null )
			return;
		NotificationManager nm =
				(NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		if( nm != null ) {
			String channelName = ctxt.getString(R.string.auto_upload_channel_name);
			String channelDescription = AppUtils.appName + " auto upload channel";
			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_LOW );
			channel.setDescription(channelDescription);
			channel.enableVibration(false);
			channel.setSound(null, null);
			nm.createNotificationChannel(channel);
			channelCreated = true;
		}
	}

	/**
	 * Reads the inputs once: a missing user ID becomes 0 and a missing crypto flag false, while
	 * missing paths stay null, which doWork rejects for the file path.
	 */
	public UploadWork(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.context = context;
		filePath = params.getInputData().getString("com.garsanex.app.uploadFilePath");
		dirPath = params.getInputData().getString("com.garsanex.app.uploadDirectoryPath");
		isCrypto = params.getInputData().getBoolean("com.garsanex.app.isCrypto", false);
		userId = params.getInputData().getInt("com.garsanex.app.userid", 0);
	}
}
