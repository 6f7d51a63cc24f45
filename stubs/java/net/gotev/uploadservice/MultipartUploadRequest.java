// Stand-in for net.gotev.uploadservice (not served): builds a multipart/form-data upload; startUpload queues it.
package net.gotev.uploadservice;

import android.content.Context;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import okhttp3.HttpUrl;

public class MultipartUploadRequest {
    private final Context context;
    private final UploadTaskParameters params = new UploadTaskParameters();

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        if (HttpUrl.parse(serverUrl) == null)
            throw new MalformedURLException(serverUrl);
        this.context = context.getApplicationContext();
        params.id = uploadId;
        params.serverUrl = serverUrl;
    }

    /** OkHttp always writes parameter values and file names as UTF-8. */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        params.parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        params.notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String userAgent) {
        params.headers.set("User-Agent", userAgent);
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        params.headers.add(name, value);
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        params.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName, long mtime, long fileId) throws FileNotFoundException {
        return add(new UploadFile(context, path, false, mtime, fileId), parameterName, fileName, null);
    }

    /** The file is encrypted in the app's file format, with the app's current key, when the task runs. */
    public MultipartUploadRequest addCryptoFileToUpload(String path, String parameterName, String fileName, String plainFileName,
                                                        String contentType, long mtime, long fileId) throws FileNotFoundException {
        UploadFile file = new UploadFile(context, path, true, mtime, fileId);
        file.setProperty("httpPlainFileName", plainFileName);
        return add(file, parameterName, fileName, contentType);
    }

    private MultipartUploadRequest add(UploadFile file, String parameterName, String fileName, String contentType) {
        file.setProperty("httpParamName", parameterName);
        file.setProperty("httpRemoteFileName", fileName);
        // Without a given type, a part is always sent as application/octet-stream, unlike the
        // library, which detects the type from the file.
        file.setProperty("httpContentType", contentType != null ? contentType : "application/octet-stream");
        params.files.add(file);
        return this;
    }

    public String startUpload() {
        UploadService.start(new HttpUploadTask(context, params));
        return params.id;
    }
}
