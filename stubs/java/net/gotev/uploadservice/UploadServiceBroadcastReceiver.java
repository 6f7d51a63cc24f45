// Stand-in for net.gotev.uploadservice (not served): receives the status broadcasts of HttpUploadTask.
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {
    static final int PROGRESS = 1, ERROR = 2, COMPLETED = 3, CANCELLED = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        UploadInfo info = (UploadInfo) intent.getSerializableExtra("info");
        ServerResponse response = (ServerResponse) intent.getSerializableExtra("response");
        switch (intent.getIntExtra("status", 0)) {
            case PROGRESS: onProgress(context, info); break;
            case ERROR: onError(context, info, response, (Exception) intent.getSerializableExtra("error")); break;
            case COMPLETED: onCompleted(context, info, response); break;
            case CANCELLED: onCancelled(context, info); break;
        }
    }

    public void onProgress(Context context, UploadInfo uploadInfo) {}

    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {}

    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {}

    public void onCancelled(Context context, UploadInfo uploadInfo) {}
}
