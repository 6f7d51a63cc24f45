/*
 * Shows a PDF either from an external VIEW intent or, in preview mode, by downloading a resource
 * passed in the intent extras. Plain resources are fetched by the system DownloadManager into a
 * cache file. A broadcast receiver registered in onCreate catches completion, checks the status by
 * the stored download id and hands the file to the renderer through loadPdf. Encrypted resources
 * are fetched into memory with OkHttp on an executor, decrypted on the main thread, written to an
 * app-private cache file and rendered from there. The fields pdfUri, downloadId, preview and
 * resource are shared by these paths, and several of them are saved and restored when the activity
 * is recreated.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.ResourceActionSheet;

import com.garsanex.api.UserInfo;
import com.rajat.pdfviewer.PdfRendererView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implements the renderer's status callback, so the PdfRendererView reports load start, success,
 * errors and page changes back to this activity once setStatusListener(this) has been called.
 */
public class ActivityPdfView extends androidx.appcompat.app.AppCompatActivity implements PdfRendererView.StatusCallBack {
    /**
     * Request code for the storage permission check in downloadPdf; when a grant arrives with this
     * code, onRequestPermissionsResult calls downloadPdf again.
     */
    static int storagePermissionCode = 198;
    /**
     * URI given to the renderer by loadPdf. It comes from the intent data or from the finished
     * DownloadManager cache file, and it survives recreation through the saved state.
     */
    private Uri pdfUri = null;
    /**
     * Updated by onPageChanged and kept across recreation in the saved state.
     */
    private int pdfPage = 0;
    /**
     * Set from the showPreview extra. It chooses the download path in onCreate, gates the download
     * receiver and changes how the Up button exits.
     */
    private boolean preview = false;
    private boolean showContextMenu = false;
    private ResourceRow resource = null;
    private BroadcastReceiver downloadReceiver = null;
    private UserInfo userInfo = null;
    /**
     * Id returned by DownloadManager.enqueue; 0 means no download is pending. The receiver queries
     * by this id and resets it to 0 once the result is handled.
     */
    private long downloadId = 0;
    private DownloadManager downloadManager = null;
    private String pdfPassword = null;
    /**
     * Only a flag here; showControls and hideControls just set it, and it is saved and restored
     * with the instance state.
     */
    private boolean controlsVisible = true;
    /**
     * Back presses always finish the activity; onOptionsItemSelected also reaches this callback
     * through onBackPressed when not in preview.
     */
    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };

    /**
     * Fetches an encrypted resource fully into memory, then decrypts it and shows it. Network work
     * runs on a cached executor, and all UI work is posted to the main looper. The weak reference
     * keeps the background task from holding a strong reference to the activity.
     */
    private void downloadCryptoPdf(ResourceRow resource, UserInfo userInfo) {
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<Activity> mActivityRef = new WeakReference<>(this);
        showProgress();

        executor.execute(() -> {
            String url = null;
            byte[] pdfBytes = null;

            APIRequest mRequest = new APIRequest(userInfo);
            mRequest.setActivity(mActivityRef.get());
            // The download URL is resolved on the worker thread, and false is passed as the second
            // argument for encrypted files.
            url = mRequest.getDownloadUrl(resource, false);
            // A null URL ends the task here.
            if (url == null) {
                handler.post(() -> {
                    hideProgress();
                    AppUtils.showSnackbar(mActivityRef.get(), R.string.download_error);
                });
                return;
            } else {
                resource.setDownloadUrl(url);
            }

            Request downloadRequest = new Request.Builder()
                    .url(url)
                    .build();
            // try-with-resources closes the response. body.bytes() reads the whole file into
            // memory, which is why OutOfMemoryError is caught on its own below.
            try (Response response = APIRequest.httpClient.newCall(downloadRequest).execute()) {
                ResponseBody body = response.body();
                if (body != null) {
                    pdfBytes = body.bytes();
                } else {
                    AppUtils.writeLog("dlCryptoPdf() OOM exception: empty response body");
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                AppUtils.writeLog("dlCryptoPdf() OOM exception: " + e.getLocalizedMessage());
                handler.post(() -> {
                    AppUtils.showSnackbar(mActivityRef.get(), R.string.download_error);
                });
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.writeLog("dlCryptoPdf() exception: " + e.getLocalizedMessage());
                handler.post(() -> {
                    AppUtils.showSnackbar(mActivityRef.get(), R.string.download_error);
                });
            }

            // pdfBytes is still null after any failure branch above, so only the spinner is
            // cleared; the catch branches have already posted their snackbars.
            if (pdfBytes == null) {
                handler.post(this::hideProgress);
                return;
            }

            // Copied into an effectively final local so the lambda below can capture it.
            byte[] finalPdfBytes = pdfBytes;
            handler.post(() -> {
                hideProgress();

                ByteArrayInputStream inPdf = new ByteArrayInputStream(finalPdfBytes);
                ByteArrayOutputStream outPdf = new ByteArrayOutputStream();
                // Decryption runs on the main thread: the ciphertext is read from memory using its
                // full length as the size, and the plaintext goes to outPdf. A false result stops
                // the flow before anything is written.
                boolean decryptResult = FileCipher.decryptStream(inPdf, outPdf, finalPdfBytes.length, ActivityBrowser.encryptionKey);

                if (!decryptResult) {
                    AppUtils.showSnackbar(mActivityRef.get(), R.string.pdf_decrypt_error);
                    return;
                }

                if (TheApplication.appContext != null) {
                    writeAndShowPdf(resource, outPdf.toByteArray());
                }
            });
        });
    }

    /**
     * Entry point for preview downloads. Without storage permission it returns, and the grant
     * callback retries later. Directories and a null resource are ignored. The filename is forced
     * to end in .pdf, for example "report" becomes "report.pdf" while "a.pdf" stays as it is; a
     * null name is left unchanged.
     */
    private void downloadPdf(ResourceRow res, UserInfo usr) {
        if (!AppUtils.checkStoragePermission(this, storagePermissionCode)) {
            return;
        }
        if (res == null || res.isDirectory()) {
            return;
        }
        String resName = res.getFilename();
        if (resName != null && !resName.endsWith(".pdf")) {
            res.setFilename(resName + ".pdf");
        }

        // Encrypted resources take the in-memory path, because the DownloadManager path only
        // stores the bytes as served.
        if (res.isCrypto()) {
            downloadCryptoPdf(res, usr);
            return;
        }

        WeakReference<Activity> mActivityRef = new WeakReference<>(this);
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        showProgress();

        executor.execute(() -> {

            APIRequest mRequest = new APIRequest(usr);
            mRequest.setActivity(mActivityRef.get());
            // The second argument is false for PDF documents and otherwise follows the preview
            // flag.
            final String url = mRequest.getDownloadUrl(res, resource.isPdfDocument() ? false : preview);

            // The rest runs on the main thread, so downloadId is written on the same thread that
            // the receiver reads it from.
            handler.post(() -> {
                if (url == null) {
                    AppUtils.writeLog("PDF URL is null!!!");
                    AppUtils.showSnackbar(mActivityRef.get(), R.string.pdf_url_error);
                    hideProgress();
                    return;
                }
                // Every occurrence of "snowball-02" in the URL becomes "snowball" before the
                // download is queued, and the changed URL is stored on the resource.
                String dlUrl = url.replace("snowball-02", "snowball");
                res.setDownloadUrl(dlUrl);

                String filename = res.getFilename();
                // The cache path is derived only from the filename, so the same name always maps
                // to the same file. Any old copy is deleted first; if deletion fails this is only
                // logged, and the download is still queued.
                File cacheFile = getCacheFile(res);
                if (cacheFile == null) {
                    hideProgress();
                    return;
                }

                if (cacheFile.exists()) {
                    if (!cacheFile.delete()) {
                        AppUtils.writeLog("couldn't delete cache file: " + cacheFile.getAbsolutePath());
                    } else {
                        AppUtils.writeLog("old cache file deleted: " + cacheFile.getAbsolutePath());
                    }
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(dlUrl));
                request.setDescription(filename);
                request.setTitle(filename);
                // No system notification is shown; completion is seen only through the receiver
                // registered in onCreate.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                Uri dest = Uri.fromFile(cacheFile);
                if (dest == null) {
                    AppUtils.writeLog("DL: destination Uri is null!");
                    return;
                }
                request.setDestinationUri(dest);

                // The returned id lets the receiver pick this download out of every completion
                // broadcast.
                downloadId = downloadManager.enqueue(request);
            });
        });
    }

    /**
     * Builds the DownloadManager target path. It tries the external cache directory, then
     * AppUtils.getExternalDir, then the user's download directory, and returns null only when all
     * three are null, after hiding the spinner. The name is the MD5 hex of the filename plus
     * ".pdf", so the receiver can rebuild the same path later. An existing file is only logged
     * here.
     */
    private File getCacheFile(ResourceRow res) {
        String pdfCacheName = AppUtils.md5Hex(res.getFilename()) + ".pdf";
        File cacheDir = getExternalCacheDir();
        File cacheFile;

        if (cacheDir == null) {
            File extCacheDir = AppUtils.getExternalDir(getApplicationContext(), null);
            if (extCacheDir == null) {
                File privateDir = AppUtils.getDownloadDirectory(getApplicationContext(), userInfo);
                if (privateDir == null) {
                    hideProgress();
                    return null;
                }
                cacheFile = new File(privateDir, pdfCacheName);
            } else {
                cacheFile = new File(extCacheDir, pdfCacheName);
            }
        } else {
            cacheFile = new File(cacheDir, pdfCacheName);
        }

        if (cacheFile.exists()) {
            AppUtils.writeLog("cache file exists:: " + cacheFile.getAbsolutePath());
        }

        return cacheFile;
    }

    /**
     * Same naming as getCacheFile but inside the app's internal cache; it receives the decrypted
     * bytes. Returns null for a null resource.
     */
    private File getPrivateCacheFile(ResourceRow res) {
        File cacheDir = getCacheDir();
        if (cacheDir == null || res == null) {
            return null;
        }
        return new File(cacheDir, AppUtils.md5Hex(res.getFilename()) + ".pdf");
    }

    /**
     * Handles a PDF opened from another app. With no data URI the activity closes. The optional
     * offline filename extra becomes the title source; when it is absent, loadPdf derives a title
     * from the URI. The resource is marked not encrypted.
     */
    private void handleViewIntent(@NonNull Intent intent) {
        pdfUri = intent.getData();
        if (pdfUri == null) {
            finish();
            return;
        }

        String offlineFilename = intent.getStringExtra("com.garsanex.app.offlineFilename");
        resource = new ResourceRow();
        resource.setFilename(offlineFilename);
        resource.setCrypto(false);
        loadPdf(resource);
    }

    /**
     * Writes decrypted bytes to the private cache file and renders that file. If the file cannot
     * be opened or written, the failure is logged and the method returns without starting the
     * viewer.
     */
    void writeAndShowPdf(ResourceRow res, byte[] pdfContents) {
        setActionBarTitle(res.getFilename());
        PdfRendererView viewer = findViewById(R.id.pdfViewer);
        File cacheFile = getPrivateCacheFile(resource);
        if (cacheFile == null) {
            AppUtils.writeLog("pdfview: no file path set");
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppUtils.writeLog("pdfview: file not found: " + cacheFile.getAbsolutePath() + "; " + e.getMessage());
            return;
        }

        try {
            fos.write(pdfContents);
        } catch (IOException e) {
            AppUtils.writeLog("pdfview: couldn't write data to " + cacheFile.getAbsolutePath() + "; " + e.getMessage());
            return;
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The listener is attached before initWithFile, so load callbacks from this file reach
        // this activity.
        viewer.setStatusListener(this);
        viewer.initWithFile(cacheFile);
    }

    @Override // pdf renderer
    public void onPdfLoadSuccess(String documentPath) {
        AppUtils.writeLog("PDF load success: " + documentPath);
    }

    void hideControls() {
        controlsVisible = false;
    }

    /**
     * Sets the title and then renders pdfUri. Title sources, in order: the resource filename, the
     * resolved URI path with its extension, the URI display name, and finally the app name.
     * Without an application context only the display name is tried, and if it is null the title
     * is left unchanged.
     */
    void loadPdf(ResourceRow res) {
        // Hiding the spinner first ensures every early return below still clears it.
        hideProgress();
        if (pdfUri == null) {
            return;
        }

        String resPath = res != null ? res.getFilename() : null;
        if (resPath == null) {
            if (TheApplication.appContext != null) {
                resPath = AppUtils.resolveUriPath(TheApplication.appContext, pdfUri);
                if (resPath == null) {
                    resPath = ActivityBrowser.getDisplayName(getApplicationContext(), pdfUri);
                    if (resPath == null) {
                        resPath = getString(R.string.app_name);
                    }
                } else {
                    resPath = ResourceRow.getNameWithExt(resPath);
                }
            } else {
                resPath = ActivityBrowser.getDisplayName(getApplicationContext(), pdfUri);
            }
        }
        if (resPath != null) {
            setActionBarTitle(resPath);
        }

        // The permission request code here matches the branch in onRequestPermissionsResult that
        // calls loadPdf again after a grant.
        if (!AppUtils.checkStoragePermission(this, 32610)) {
            return;
        }

        PdfRendererView viewer = findViewById(R.id.pdfViewer);
        viewer.setStatusListener(this);
        try {
            viewer.initWithUri(pdfUri);
        } catch (FileNotFoundException e) {
            onError(e);
        }
    }

    /**
     * Touches a view, so callers on worker threads post this to the main looper.
     */
    void hideProgress() {
        ProgressBar progressBar = findViewById(R.id.filePdfProgressBar);
        progressBar.setVisibility(View.GONE);
    }

    @Override // pdf renderer
    public void onPdfLoadStart() {
        AppUtils.writeLog("PDF load start");
    }

    /**
     * Stores only the current page so it can be put in the saved state.
     */
    @Override // pdf renderer
    public void onPageChanged(int currentPage, int pageCount) {
        pdfPage = currentPage;
    }

    /**
     * Renderer progress is ignored; only the activity's own indeterminate bar shows activity.
     */
    @Override // pdf renderer
    public void onPdfLoadProgress(int progress, long bytesDownloaded, @Nullable Long bytesToDownload) {
    }

    /**
     * The bar tint is applied only when AppUtils.usesFileProvider() is false.
     */
    void showProgress() {
        ProgressBar progressBar = findViewById(R.id.filePdfProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        if (!AppUtils.usesFileProvider()) {
            int progressColor = ContextCompat.getColor(this, R.color.actionBarBackground);
            progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null titles or a missing action bar are ignored. A trailing ".pdf" is stripped, so
     * "report.pdf" is shown as the name without its extension. When a bold typeface is available,
     * the span covers the whole title.
     */
    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || title == null) {
            return;
        }
        if (title.endsWith(".pdf")) {
            title = ResourceRow.getNameNoExt(title);
        }

        if (ResourceMapper.boldTypeface != null) {
            Spannable text = new SpannableString(title);
            text.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
        } else {
            actionBar.setTitle(title);
        }
    }

    void showControls() {
        controlsVisible = true;
    }

    /**
     * Listens for every DownloadManager completion on the application context; onDestroy
     * unregisters it from the same context. Broadcasts are ignored unless preview is on and both
     * resource and downloadManager are set. The status is read for downloadId only.
     */
    void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            final WeakReference<Activity> mActivityRef = new WeakReference<>(ActivityPdfView.this);

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    hideProgress();
                    AppUtils.writeLog("file downloaded1: preview=" + preview + ": resource=" + resource);
                    if (!preview || resource == null || downloadManager == null) {
                        return;
                    }
                    AppUtils.writeLog("file downloaded3: id==" + downloadId);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);

                    // An empty or missing row closes the cursor and leaves the spinner hidden,
                    // with no snackbar.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int reasonColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        // Without a status column nothing can be decided, so the cursor is closed
                        // and the broadcast ignored.
                        if (colIndex == -1) {
                            cursor.close();
                            return;
                        }
                        int status = cursor.getInt(colIndex);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // On success the path is rebuilt from the filename exactly as in
                            // downloadPdf. That yields the file the download wrote, which then
                            // becomes pdfUri for loadPdf.
                            File cacheFile = getCacheFile(resource);
                            if (cacheFile == null) {
                                cursor.close();
                                return;
                            }
                            pdfUri = Uri.fromFile(cacheFile);
                            cursor.close();
                            downloadId = 0;
                            loadPdf(resource);
                            return;
                        }

                        // The reason stays 0 when the reason column is missing, which selects the
                        // plain snackbar below.
                        int reason = 0;
                        if (reasonColIndex > -1) {
                            reason = cursor.getInt(reasonColIndex);
                        }
                        if (status == DownloadManager.STATUS_PAUSED) {
                            AppUtils.writeLog("PDF DL status: paused: " + AppUtils.getDownloadReasonText(reason) + " (" + reason + ")");
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            String reasonText = AppUtils.getDownloadReasonText(reason);
                            if (reason == HttpURLConnection.HTTP_NOT_FOUND) {
                                // For an HTTP 404 the log omits the reason text when it is only
                                // "unknown reason".
                                AppUtils.writeLog("PDF download status: not found; " + (reasonText.equals("unknown reason") ? "" : reasonText));
                            } else {
                                AppUtils.writeLog("PDF DL status: failed: " + reasonText + " (" + reason + ")");
                            }
                        } else if (status == DownloadManager.STATUS_PENDING) {
                            AppUtils.writeLog("PDF DL status: pending");
                        } else if (status == DownloadManager.STATUS_RUNNING) {
                            AppUtils.writeLog("PDF DL status: running");
                        } else {
                            AppUtils.writeLog("PDF DL status: unexpected DL manager status: " + status);
                        }

                        // Every status other than success ends in an error snackbar, including
                        // paused, pending and running. A nonzero reason is appended, for example "
                        // (404)".
                        if (reason != 0) {
                            AppUtils.showSnackbarText(mActivityRef.get(), getString(R.string.pdf_url_error) + " (" + reason + ")");
                        } else {
                            AppUtils.showSnackbar(mActivityRef.get(), R.string.pdf_url_error);
                        }
                        cursor.close();
                        downloadId = 0;
                    } else if (cursor != null) {
                        cursor.close();
                        return;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context with the exported flag, so system DownloadManager
        // broadcasts can reach it.
        ContextCompat.registerReceiver(getApplicationContext(), downloadReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Sets up the toolbar and then picks a mode from the intent. In preview, the DownloadManager,
     * resource and user info come from extras, and the receiver is registered before downloadPdf
     * so a fast completion is not missed. Outside preview, only ACTION_VIEW with a MIME type
     * starting with "application/pdf" stays open; every other combination finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        Toolbar topToolbar = findViewById(R.id.toolbarPdfView);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0f);
            topToolbar.setTitleTextColor(getResources().getColor(R.color.custom_action_menu));
        }
        AppUtils.tintNavigationIcon(this, topToolbar);
        setActionBarTitle(getString(R.string.app_name));

        if (savedInstanceState == null) {
            if (controlsVisible) {
                showControls();
            }
        }

        Intent intent = getIntent();
        showContextMenu = intent.getBooleanExtra("com.garsanex.app.showContextMenu", false);
        preview = intent.getBooleanExtra("com.garsanex.app.showPreview", false);
        if (preview) {
            downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            resource = intent.getParcelableExtra("com.garsanex.app.imageResource");
            userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
            if (resource != null) {
                setActionBarTitle(resource.getFilename());
            }
            registerDownloadReceiver();

            // When recreated with a plain resource, the download is skipped because
            // onRestoreInstanceState reloads the saved pdfUri. Encrypted resources are fetched
            // again, since their decrypted file is not tracked in the saved state.
            if (savedInstanceState != null && resource != null && !resource.isCrypto()) {
                return;
            }
            downloadPdf(resource, userInfo);

        } else {
            String mimeType = intent.getType();
            String action = intent.getAction();
            if (mimeType == null || action == null) {
                finish();
                return;
            } else if (action.equals(Intent.ACTION_VIEW)) {
                if (mimeType.startsWith("application/pdf")) {
                    handleViewIntent(intent);
                } else {
                    finish();
                }
                return;
            }

            finish();
        }
    }

    /**
     * The context menu takes priority. Plain previews get the image menu, and other cases get no
     * items, while true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showContextMenu) {
            getMenuInflater().inflate(R.menu.menu_view_file, menu);
        } else if (preview && resource != null && !resource.isCrypto()) {
            getMenuInflater().inflate(R.menu.menu_images, menu);
        }
        return true;
    }

    /**
     * Unregisters from the application context, matching the context used in
     * registerDownloadReceiver; the null check keeps a second call harmless.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            getApplicationContext().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Renderer and file errors are logged and shown to the user as their localized message.
     */
    @Override // pdf renderer
    public void onError(@NonNull Throwable error) {
        error.printStackTrace();
        AppUtils.writeLog("PDF load error: " + error.getMessage() + "; " + error.getLocalizedMessage());
        AppUtils.showSnackbarText(this, error.getLocalizedMessage());
    }

    /**
     * Up closes a preview directly; otherwise it goes through onBackPressed, which reaches the
     * back callback that finishes. Both download ids share one handler. The bottom sheet is not
     * shown once the fragment manager has saved state, because a fragment transaction then throws
     * IllegalStateException.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            if (preview) {
                finish();
            } else {
                onBackPressed();
            }
            return true;
        } else if (itemId == R.id.action_open_downloads || itemId == R.id.action_download) {
            AppUtils.downloadFile(this, userInfo, resource, false);
            return true;
        } else if (itemId == R.id.action_open_share) {
            AppUtils.openShare(this, resource, userInfo);
            return true;
        } else if (itemId == R.id.action_open_public_link) {
            AppUtils.openPublicLink(this, resource, userInfo);
            return true;
        } else if (itemId == R.id.action_toggle_favorite) {
            AppUtils.toggleFavourite(this, resource, userInfo);
            return true;
        } else if (itemId == R.id.action_remove_offline) {
            AppUtils.removeOfflineFile(this, resource, userInfo);
            return true;
        } else if (itemId == R.id.action_open_popup) {
            DialogFragment bottomSheetDialogFragment = ResourceActionSheet.newInstance(this, null, resource);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                bottomSheetDialogFragment.show(fragmentManager, "com.garsanex.app.bottom_sheet_dialog");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the favourite item's title to match the resource's current favourite state, and only
     * when the context menu is in use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (showContextMenu) {
            MenuItem item = menu.findItem(R.id.action_toggle_favorite);
            if (resource != null && resource.isFave() && item != null) {
                item.setTitle(R.string.action_remove_favorite);
            } else if (item != null) {
                item.setTitle(R.string.action_toggle_favorite);
            }
        }
        return true;
    }

    /**
     * Each request code retries the step that asked for it: 32610 reruns loadPdf and
     * storagePermissionCode reruns downloadPdf. In both cases all-files access is requested first.
     * Denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 32610) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.requestAllFilesAccess(this);
                loadPdf(resource);
            }
        } else if (requestCode == storagePermissionCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.requestAllFilesAccess(this);
                downloadPdf(resource, userInfo);
            }
        }
    }

    /**
     * Runs after onCreate and restores the fields written in onSaveInstanceState; controlsVisible
     * defaults to false when absent. Encrypted previews return early because onCreate has already
     * restarted their download. Plain previews reload the saved pdfUri, and a nonzero downloadId
     * shows the spinner again because a download is still outstanding.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pdfPage = savedInstanceState.getInt("com.garsanex.app.pdfPage", 0);
        pdfUri = savedInstanceState.getParcelable("com.garsanex.app.pdfUri");
        downloadId = savedInstanceState.getLong("com.garsanex.app.dlID", 0);
        pdfPassword = savedInstanceState.getString("com.garsanex.app.pdfPassword", null);
        controlsVisible = savedInstanceState.getBoolean("com.garsanex.app.showControls", false);
        if (controlsVisible) {
            showControls();
        } else {
            hideControls();
        }

        if (resource != null && resource.isCrypto()) {
            return;
        }
        if (preview) {
            loadPdf(resource);
        }
        if (downloadId != 0) {
            showProgress();
        }
    }

    /**
     * Applies the saved flag again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (controlsVisible) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * The keys here must match the ones read in onRestoreInstanceState; pdfUri is stored so a
     * finished download can be shown again without downloading it again.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.garsanex.app.pdfPage", pdfPage);
        outState.putParcelable("com.garsanex.app.pdfUri", pdfUri);
        outState.putLong("com.garsanex.app.dlID", downloadId);
        outState.putString("com.garsanex.app.pdfPassword", pdfPassword);
        outState.putBoolean("com.garsanex.app.showControls", controlsVisible);
    }
}
