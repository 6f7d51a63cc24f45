// Stand-in for net.gotev.uploadservice (not served): sends a task as one multipart/form-data POST, reporting by broadcast.
package net.gotev.uploadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.FileCipher;
import com.garsanex.app.TransferOp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import static net.gotev.uploadservice.UploadServiceBroadcastReceiver.CANCELLED;
import static net.gotev.uploadservice.UploadServiceBroadcastReceiver.COMPLETED;
import static net.gotev.uploadservice.UploadServiceBroadcastReceiver.ERROR;
import static net.gotev.uploadservice.UploadServiceBroadcastReceiver.PROGRESS;

public class HttpUploadTask extends UploadTask {
    private final Context context;
    private final List<UploadFile> uploaded = new ArrayList<>();
    private volatile long uploadedBytes = 0, totalLength = 0, startTime = 0;
    private volatile Call call;
    private int responseCode = 0, lastPercent = -1;
    private String currentFile = "";

    HttpUploadTask(Context context, UploadTaskParameters params) {
        this.context = context;
        this.params = params;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<UploadFile> getSuccessfullyUploadedFiles() {
        return uploaded;
    }

    @Override
    void cancel() {
        super.cancel();
        Call c = call;
        if (c != null) c.cancel();
    }

    @Override
    public void run() {
        File[] sources = new File[params.files.size()];
        ServerResponse response = null;
        Exception error = null;
        if (!params.files.isEmpty())
            currentFile = params.files.get(0).getProperty("httpRemoteFileName");
        try {
            long total = 0;
            for (int i = 0; i < sources.length && !cancelled; i++) {
                UploadFile file = params.files.get(i);
                // Crypto files are first encrypted with app classes into cache files, and the
                // total counts the encrypted length. The library has no such step and sends each
                // file as it is.
                sources[i] = encrypt(file);
                total += sources[i] != null ? sources[i].length() : file.size;
            }
            totalLength = total;
            startTime = System.currentTimeMillis();
            // A failed attempt is retried at once, with no wait, unlike the library, which waits
            // between retries with an exponential backoff.
            for (int attempt = 0; !cancelled; attempt++) {
                try {
                    response = send(sources);
                    error = null;
                    break;
                } catch (IOException e) {
                    error = e;
                    if (attempt >= params.maxRetries) break;
                }
            }
        } catch (IOException e) {
            error = e;
        } finally {
            for (File f : sources)
                if (f != null) f.delete();
        }

        UploadNotificationConfig n = params.notificationConfig;
        if (cancelled) {
            for (UploadFile f : params.files)
                if (f.progress < 100) f.cancelled = true;
            report(CANCELLED, null, null, n == null ? null : n.getCancelled());
        } else if (error == null && responseCode / 100 == 2) {
            for (UploadFile f : params.files)
                f.progress = 100;
            uploaded.addAll(params.files);
            report(COMPLETED, response, null, n == null ? null : n.getCompleted());
        } else
            report(ERROR, response != null ? response : new ServerResponse(""), error, n == null ? null : n.getError());
        UploadService.finished(this);
    }

    /** Encrypts a crypto file with the app's current key into a temporary file; null for a plain file. */
    private File encrypt(UploadFile file) throws IOException {
        if (!file.crypto) return null;
        File out = File.createTempFile("upload", ".enc", context.getCacheDir());
        TransferOp op = new TransferOp(TransferOp.TransferOpType.UPLOAD, file.path, 0);
        if (file.path.contains("://")) op.setUri(Uri.parse(file.path));
        op.setFilesize(file.size);
        if (!FileCipher.encryptFile(op, out, ActivityBrowser.encryptionKey)) {
            out.delete();
            throw new IOException("cannot encrypt " + file.getProperty("httpRemoteFileName"));
        }
        return out;
    }

    /** Each file's part is preceded by its own moddate, fileId and (encrypted files) padding fields. */
    private ServerResponse send(File[] sources) throws IOException {
        uploadedBytes = 0;
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] p : params.parameters)
            body.addFormDataPart(p[0], p[1]);
        for (int i = 0; i < sources.length; i++) {
            UploadFile f = params.files.get(i);
            f.sent = 0;
            f.progress = 0;
            body.addFormDataPart("moddate", Long.toString(f.mtime));
            body.addFormDataPart("fileId", Long.toString(f.fileId));
            if (sources[i] != null)
                body.addFormDataPart("padding", Long.toString(sources[i].length() - FileCipher.headerSize - f.size));
            body.addFormDataPart(f.getProperty("httpParamName"), f.getProperty("httpRemoteFileName"), part(f, sources[i]));
        }
        Request request = new Request.Builder().url(params.serverUrl).headers(params.headers.build()).post(body.build()).build();
        call = APIRequest.httpClient.newCall(request);
        if (cancelled) call.cancel();
        try (Response r = call.execute()) {
            responseCode = r.code();
            ResponseBody rb = r.body();
            return new ServerResponse(rb != null ? rb.string() : "");
        }
    }

    private RequestBody part(UploadFile file, File source) {
        MediaType type = MediaType.parse(file.getProperty("httpContentType"));
        long length = source != null ? source.length() : file.size;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                return length > 0 ? length : -1;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                currentFile = file.getProperty("httpRemoteFileName");
                try (InputStream in = source != null ? new FileInputStream(source) : file.open(context)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        try {
                            UploadService.waitWhilePaused(HttpUploadTask.this);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                        if (cancelled) throw new IOException("upload cancelled");
                        sink.write(buffer, 0, n);
                        file.sent += n;
                        uploadedBytes += n;
                        file.progress = length > 0 ? (int) (file.sent * 100 / length) : 0;
                        progress();
                    }
                }
            }
        };
    }

    private void progress() {
        int percent = totalLength > 0 ? (int) (uploadedBytes * 100 / totalLength) : 0;
        if (percent == lastPercent) return;
        lastPercent = percent;
        report(PROGRESS, null, null, params.notificationConfig == null ? null : params.notificationConfig.getProgress());
    }

    /** The action is the one the app's receiver registers: "<package>.uploadservice.broadcast.status". */
    private void report(int status, ServerResponse response, Exception error, UploadNotificationConfig.StatusConfig note) {
        String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ".uploadservice.broadcast.status").setPackage(pkg)
                .putExtra("status", status)
                .putExtra("info", new UploadInfo(params.id, uploadedBytes, totalLength));
        if (response != null) intent.putExtra("response", response);
        if (error != null) intent.putExtra("error", error);
        context.sendBroadcast(intent);
        if (note != null) notify(status, note);
    }

    private void notify(int status, UploadNotificationConfig.StatusConfig note) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        int id = params.id.hashCode();
        if (status == COMPLETED && note.autoClear) {
            manager.cancel(id);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context, params.notificationConfig.notificationChannelId)
                .setSmallIcon(note.iconResourceID)
                .setContentTitle(fill(note.title))
                .setContentText(fill(note.message))
                .setContentIntent(note.clickIntent)
                .setAutoCancel(note.clearOnAction)
                .setOngoing(status == PROGRESS)
                .setOnlyAlertOnce(true);
        if (status == PROGRESS)
            builder.setProgress(100, lastPercent, false);
        manager.notify(id, builder.build());
    }

    /**
     * Only these four placeholders are replaced in this stub. The library also fills
     * [[UPLOADED_FILES]] and [[TOTAL_FILES]].
     */
    private String fill(String text) {
        if (text == null) return null;
        long seconds = startTime == 0 ? 0 : (System.currentTimeMillis() - startTime) / 1000;
        return text.replace("[[UPLOAD_RATE]]", (uploadedBytes / Math.max(seconds, 1) / 1024) + " kB/s")
                .replace("[[PROGRESS]]", Math.max(lastPercent, 0) + "%")
                .replace("[[ELAPSED_TIME]]", UploadInfo.elapsedTimeStr((int) seconds))
                .replace("[[CURRENT_FILE]]", currentFile);
    }
}
