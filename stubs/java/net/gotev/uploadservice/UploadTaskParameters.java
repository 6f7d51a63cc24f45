// Stand-in for net.gotev.uploadservice (not served): what a request hands to its task.
package net.gotev.uploadservice;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

public class UploadTaskParameters {
    public ArrayList<UploadFile> files = new ArrayList<>();
    String id, serverUrl;
    int maxRetries = 0;
    final List<String[]> parameters = new ArrayList<>();
    final Headers.Builder headers = new Headers.Builder();
    UploadNotificationConfig notificationConfig;
}
