/*
 * Runs as a WorkManager task that auto-uploads new media for the saved user when any photo, video
 * or other-media upload setting is on. It shares a time gate with ActivityBrowser: the upload runs
 * only when policyIntervalMillis has passed since lastPolicyCheckMillis, and otherwise the work
 * asks to retry. No saved user, a stopped worker or all settings off give failure.
 */
package com.garsanex.app;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garsanex.api.UserInfo;

public class ServiceUploadWorker extends Worker {

    public ServiceUploadWorker(
            Context context,
            WorkerParameters params)
    {
        super(context,params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (isStopped())
            AppUtils.writeLog("work is stopped!!!");
        UserInfo userInfo = AppUtils.getSavedUser();
        if (userInfo == null || isStopped())
            return Result.failure();
        if (ActivitySettings.isUploadPhotos(userInfo) ||
            ActivitySettings.isUploadVideo(userInfo) ||
            ActivitySettings.isUploadOtherMedia(userInfo)) {
            long currentTime = System.currentTimeMillis();
            if (((currentTime - ActivityBrowser.lastPolicyCheckMillis) >= ActivityBrowser.policyIntervalMillis)) {
                ActivityBrowser.lastPolicyCheckMillis = currentTime;
                AppUtils.autoUploadNewMedia(getApplicationContext(), userInfo);
                return Result.success();
            }
            return Result.retry();
        }
        return Result.failure();
    }
}
