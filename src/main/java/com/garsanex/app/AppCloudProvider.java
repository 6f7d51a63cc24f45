/*
 * Exposes the signed-in account's cloud files to the system document picker as a DocumentsProvider
 * with a single root. Listings and searches call APIRequest and turn each FileInfo into a cursor
 * row through addFileRow, which also records thumbnail URLs; folder listings additionally cache
 * each FileInfo so later queryDocument calls for those ids need no request. A single-document
 * lookup that misses the cache runs on a background executor and returns a LoadingCursor that is
 * filled later and announced through a change notification. Opening a file downloads it with
 * OkHttp into a local cache file and returns a read-only descriptor, while thumbnails are fetched
 * to files through the image loader.
 */
package com.garsanex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import com.garsanex.api.FileInfo;
import com.garsanex.api.UserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppCloudProvider extends DocumentsProvider {

    /**
     * Maps a document id string to its thumbnail URL. addFileRow fills it and
     * openDocumentThumbnail reads it. It belongs to this provider instance, so thumbnails are
     * served only for rows this instance has already built.
     */
    private final Map thumbnailUrls = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a document id string to its FileInfo, filled by folder listings and by successful
     * background lookups so queryDocument can answer from memory; entries are never removed.
     */
    private final Map fileInfoCache = Collections.synchronizedMap(new HashMap());
    /**
     * Static, keyed by folder id. An entry is kept only while that folder is being listed, so
     * each later query makes a new request.
     */
    private static final Map childCursorCache = Collections.synchronizedMap(new HashMap());
    /**
     * Static, keyed by document id, holding the LoadingCursor of a started background lookup;
     * later queries for that id get the same cursor back, and the entry is removed only when the
     * lookup has ended in an error.
     */
    private static final Map documentCursorCache = Collections.synchronizedMap(new HashMap());

    /**
     * Picks the local file a download is written to, named "idtemp" plus the id (id 42 gives
     * idtemp42), so opening the same id again overwrites the earlier copy. Tries the external
     * cache directory, then AppUtils.getExternalDir, then the user's download directory, and
     * returns null without a context or when all three are null.
     */
    private File cacheFile(String documentId, UserInfo user) {
        final String filename = "idtemp" + documentId;

        Context context = getContext();
        if (context == null) {
            return null;
        }

        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = AppUtils.getExternalDir(context, null);
            if (cacheDir == null) {
                cacheDir = AppUtils.getDownloadDirectory(getContext(), user);
                if (cacheDir != null) {
                    return new File(cacheDir, filename);
                }
                return null;
            }
            return new File(cacheDir, filename);
        }

        return new File(cacheDir, filename);
    }

    /**
     * Blocks the calling thread until the image loader has fetched the URL at the hinted width and
     * height into a file; interruption or load failure is printed and yields null.
     */
    private File loadThumbnail(String thumbnailUrl, Point sizeHint) {
        if (getContext() == null) {
            return null;
        }
        try {
            return (File) GlideHelper.getGlide(getContext()).asFile().load(thumbnailUrl).submit(sizeHint.x, sizeHint.y).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * RowBuilder.add ignores columns that are not in the cursor's projection, so callers may build
     * the cursor with any subset of columns.
     */
    private void addFileRow(MatrixCursor result, FileInfo fileInfo) {
        final MatrixCursor.RowBuilder row = result.newRow();
        // The string form must match the keys used in fileInfoCache and thumbnailUrls.
        final String documentId = fileInfo.getId() + "";
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
        // isIsFolder is an int flag; only 1 counts as a folder, which gets the directory MIME type
        // and size 0.
        if (fileInfo.isIsFolder() == 1) {
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
            row.add(DocumentsContract.Document.COLUMN_SIZE, 0);
        } else {
            String ext = ResourceRow.getExt(fileInfo.getFilename());

            String mime = null;
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (!ext.isEmpty()) {
                mime = mimeTypeMap.getMimeTypeFromExtension(ext);
            }

            // Falls back to the generic binary type when the name has no extension or the platform
            // map has no type for it.
            if (ext.isEmpty() || mime == null) {
                mime = "application/octet-stream";
            }

            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime);
            row.add(DocumentsContract.Document.COLUMN_SIZE, fileInfo.getFilesize());

            String thumbnailUrl = fileInfo.getThumbnail();
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                thumbnailUrls.put(documentId, thumbnailUrl);
                // Only rows with a non-empty thumbnail URL get the thumbnail flag and a
                // thumbnailUrls entry.
                row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_THUMBNAIL);
            }
        }
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, fileInfo.getFilename());
        // The stored value is scaled by 1000 to fill the milliseconds column, e.g. 90 becomes
        // 90000.
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, fileInfo.getFilemod() * 1000L);
    }

    /**
     * Used when the caller asks for no specific columns; FLAGS is included but stays null on rows
     * without a thumbnail, since addFileRow sets it only there.
     */
    private String[] defaultDocumentColumns(String[] projection) {
        if (projection == null || projection.length == 0) {
            return new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_FLAGS,
                    DocumentsContract.Document.COLUMN_SIZE
            };
        }
        return projection;
    }

    private String[] defaultRootColumns(String[] projection) {
        if (projection == null || projection.length == 0) {
            return new String[]{
                    DocumentsContract.Root.COLUMN_ROOT_ID,
                    Root.COLUMN_MIME_TYPES,
                    Root.COLUMN_FLAGS,
                    Root.COLUMN_ICON,
                    Root.COLUMN_TITLE,
                    Root.COLUMN_SUMMARY,
                    Root.COLUMN_DOCUMENT_ID,
                    Root.COLUMN_AVAILABLE_BYTES
            };
        }
        return projection;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        final MatrixCursor result = new MatrixCursor(defaultRootColumns(projection));

        // Without a saved user the cursor has no rows, so no root is offered until someone signs
        // in.
        if (AppUtils.getSavedUser() == null) {
            return result;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        // queryDocument, queryChildDocuments and openDocumentThumbnail map this root id back to
        // document "0".
        row.add(Root.COLUMN_ROOT_ID, "com.garsanex.app.AppCloudProvider.icedriveroot");
        String login = AppUtils.getUserLogin();
        // An empty login is stored as null rather than as an empty summary.
        row.add(Root.COLUMN_SUMMARY, login.isEmpty() ? null : login);
        row.add(Root.COLUMN_FLAGS,
                Root.FLAG_SUPPORTS_SEARCH);
        Context context = getContext();
        String title = context != null ? context.getString(R.string.app_title) : "Garsanex";
        row.add(Root.COLUMN_TITLE, getContext() != null ? getContext().getString(R.string.app_title) : title);
        // queryDocument answers document "0" with a locally built folder row instead of a request.
        row.add(Root.COLUMN_DOCUMENT_ID, "0");
        row.add(Root.COLUMN_MIME_TYPES, "*/*");
        row.add(Root.COLUMN_AVAILABLE_BYTES, null);
        row.add(Root.COLUMN_ICON, R.drawable.garsanex_16);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentIdParam, String[] projection) {

        String documentId = documentIdParam;
        if (documentId.equals("com.garsanex.app.AppCloudProvider.icedriveroot")) {
            documentId = "0";
        }

        Context context = getContext();

        // Create a cursor with either the requested fields, or the default projection if "projection" is null or empty.
        final MatrixCursor result = new MatrixCursor(defaultDocumentColumns(projection));

        // Id 0 is built locally as a folder named "/" with modification time 0, so the top folder
        // needs no network call.
        if (documentId.equals("0")) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setId(0L);
            fileInfo.setIsFolder(1);
            fileInfo.setFilename("/");
            fileInfo.setFilemod(0L);
            addFileRow(result, fileInfo);
            return result;
        }

        // A cache hit with a non-null entry is answered at once; a key mapped to null falls
        // through to the empty result at the end.
        if (fileInfoCache != null && fileInfoCache.containsKey(documentId)) {
            FileInfo fileInfo = (FileInfo) fileInfoCache.get(documentId);
            if (fileInfo != null) {
                addFileRow(result, fileInfo);
                return result;
            }
        } else {
            UserInfo savedUser = AppUtils.getSavedUser();
            if (savedUser != null && context != null) {
                // The cursor is registered on this URI, and the background task notifies the same
                // URI when done, so watching clients re-query.
                Uri notificationUri = DocumentsContract.buildChildDocumentsUri("com.garsanex.app.documents", documentId);
                // The first query for an id stores a cursor marked loading before the work starts,
                // so repeat queries during the fetch get that cursor instead of starting another
                // request.
                if (documentCursorCache.get(documentId) == null) {
                    final LoadingCursor loadingCursor = new LoadingCursor(result.getColumnNames(), true);
                    loadingCursor.setNotificationUri(context.getContentResolver(), notificationUri);
                    documentCursorCache.put(documentId, loadingCursor);

                    Executor executor = AppUtils.newCachedExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());

                    final String documentIdFinal = documentId;
                    // Runs the blocking API call off the caller's thread; a null result or an
                    // empty filename is reported through the cursor's error extra.
                    executor.execute(() -> {
                        FileInfo docFile = new APIRequest(savedUser).getFileInfo(documentIdFinal);
                        if (docFile != null && !docFile.getFilename().isEmpty()) {
                            addFileRow(loadingCursor, docFile);
                            // Once stored, later queries for this id take the cache branch above.
                            fileInfoCache.put(documentIdFinal, docFile);
                        } else {
                            loadingCursor.setError(context.getString(R.string.doc_not_found));
                        }

                        // Loading is cleared before the change is posted, so a client re-querying
                        // after the notification no longer sees a loading state.
                        loadingCursor.setLoading(false);
                        handler.post(() -> context.getContentResolver().notifyChange(notificationUri, null));
                    });

                    return loadingCursor;
                } else {
                    LoadingCursor cachedCursor = (LoadingCursor) documentCursorCache.get(documentId);
                    // A finished lookup that failed is handed back once as a fresh non-loading
                    // cursor carrying the message, and its entry is dropped so the next query
                    // sends the request again. A cursor still loading, or finished without error,
                    // is returned unchanged.
                    if (cachedCursor != null && !cachedCursor.loading && cachedCursor.error != null) {
                        documentCursorCache.remove(documentId);
                        LoadingCursor errorCursor = new LoadingCursor(result.getColumnNames(), false);
                        errorCursor.setError(cachedCursor.error);
                        return errorCursor;
                    }
                    return cachedCursor;
                }
            }
        }

        // Reached for a key cached as null or when no user or context is available, giving an
        // empty cursor.
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, Bundle queryArgs) {
        // This overload ignores its query arguments and passes an empty sort order, which the
        // other overload does not read.
        return queryChildDocuments(parentDocumentId, projection, "");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocId, String[] projection, String sortOrder) {
        final String[] columns = defaultDocumentColumns(projection);
        String parentDocumentId = parentDocId;
        if (parentDocumentId.equals("com.garsanex.app.AppCloudProvider.icedriveroot")) {
            parentDocumentId = "0";
        }

        Context context = getContext();
        MatrixCursor result = new MatrixCursor(columns);
        UserInfo savedUser = AppUtils.getSavedUser();
        if (savedUser == null || context == null) {
            // Each early exit returns an empty cursor and logs a short code that tells the cases
            // apart.
            AppUtils.writeLog("error-1");
            return result;
        }

        long parentFolderId;
        try {
            // Folder ids must parse as long values; anything else yields an empty listing.
            parentFolderId = Long.parseLong(parentDocumentId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.writeLog("error-2");
            return result;
        }

        // listFolder runs synchronously on the calling thread, so a second query for this folder
        // arriving meanwhile gets the partly filled cursor held in the map.
        if (childCursorCache.get(parentDocumentId) == null) {
            // Created as not loading because all its rows are added before it is returned.
            final LoadingCursor loadingCursor = new LoadingCursor(columns, false);
            childCursorCache.put(parentDocumentId, loadingCursor);
            APIRequest request = new APIRequest(savedUser);
            ResourceRow folderRow = new ResourceRow(parentFolderId, "", true);
            folderRow.setRootId(-10);
            ArrayList<FileInfo> files = request.listFolder(folderRow);
            if (files != null) {
                for (FileInfo fileInfo : files) {
                    String fileId = fileInfo.getId() + "";
                    // Each child is cached by its id string so a later queryDocument on it needs
                    // no request.
                    fileInfoCache.put(fileId, fileInfo);
                    addFileRow(loadingCursor, fileInfo);
                }
            } else {
                // A null list, unlike an empty one, is reported as a load error with no rows.
                loadingCursor.setError(context.getString(R.string.folder_load_error));
            }
            childCursorCache.remove(parentDocumentId);
            return loadingCursor;
        } else {
            return (LoadingCursor) childCursorCache.get(parentDocumentId);
        }
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) {
        Context context = getContext();
        final String[] columns = defaultDocumentColumns(projection);
        final MatrixCursor result = new MatrixCursor(columns);

        UserInfo savedUser = AppUtils.getSavedUser();
        if (savedUser == null || context == null) {
            return result;
        }

        // Search runs synchronously; its results are not put in fileInfoCache, though addFileRow
        // still records their thumbnail URLs.
        Uri notificationUri = DocumentsContract.buildChildDocumentsUri("com.garsanex.app.documents", rootId);
        LoadingCursor loadingCursor = new LoadingCursor(columns, false);
        loadingCursor.setNotificationUri(context.getContentResolver(), notificationUri);
        APIRequest request = new APIRequest(savedUser);
        ArrayList<FileInfo> files = request.searchFiles(query);
        if (files != null) {
            for (FileInfo fileInfo : files) {
                addFileRow(loadingCursor, fileInfo);
            }
        } else {
            loadingCursor.setError(context.getString(R.string.search_error));
        }

        return loadingCursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
                                             CancellationSignal signal) {
        // Any mode containing 'r' passes, including "rw", but the only descriptor ever returned is
        // opened read-only.
        if (mode.indexOf('r') == -1) {
            AppUtils.writeLog("unsupported mode: " + mode);
            return null;
        }

        // Cancellation is checked before the request, after a successful response and during the
        // copy.
        if (signal != null && signal.isCanceled()) {
            return null;
        }

        long fileId;
        try {
            fileId = Long.parseLong(documentId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        try {
            UserInfo userInfo = AppUtils.getSavedUser();
            if (userInfo == null) {
                return null;
            }
            ResourceRow row = new ResourceRow(fileId, "", false);
            // The file id is first resolved to a download URL through the API; a null URL ends
            // with null.
            String downloadUrl = new APIRequest(userInfo).getDownloadUrl(row, false);
            if (downloadUrl == null) {
                return null;
            }
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(downloadUrl)
                    .header("User-Agent", APIRequest.userAgent())
                    .build();
            // A new client is built for each open, with APIRequest's connection spec and the
            // application's timeouts in seconds.
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(APIRequest.connectionSpec))
                    .connectTimeout(TheApplication.connectTimeout, TimeUnit.SECONDS)
                    .writeTimeout(TheApplication.writeTimeout, TimeUnit.SECONDS)
                    .readTimeout(TheApplication.readTimeout, TimeUnit.SECONDS);
            // When AppUtils.isAndroid7OrLater() is false, the client gets a TLS socket factory
            // built from APIRequest's trust manager factory, with its first trust manager cast to
            // X509TrustManager; if that setup throws, it is logged and the client keeps its
            // default factory.
            if (!AppUtils.isAndroid7OrLater()) {
                try {
                    TrustManagerFactory tmFactory = APIRequest.createTrustManagerFactory();
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, tmFactory.getTrustManagers(), null);
                    httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmFactory.getTrustManagers()[0]);
                } catch (Exception e) {
                    AppUtils.writeLog("SSL factory exception (2): " + e.getMessage());
                    e.printStackTrace();
                }
            }
            Call call = httpClientBuilder.build().newCall(request);
            Response response = call.execute();
            // An unsuccessful response, a missing body or no cache location all end with null.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();

                if (signal != null && signal.isCanceled()) {
                    return null;
                }

                if (body != null) {
                    InputStream input = body.byteStream();
                    File tempFile = cacheFile(documentId, userInfo);
                    if (tempFile != null) {
                        // The body is copied to the cache file and the streams closed before the
                        // descriptor is opened, so the caller reads a local file rather than the
                        // network stream.
                        OutputStream output = new FileOutputStream(tempFile);
                        copyStream(input, output, signal);
                        output.close();
                        input.close();
                        body.close();
                        return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        body.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String originalDocumentId,
                                                     Point sizeHint, CancellationSignal signal) {
        String documentId = originalDocumentId;
        if (documentId.equals("com.garsanex.app.AppCloudProvider.icedriveroot")) {
            documentId = "0";
        }

        // The signal is checked only once, before the lookup and download.
        if (signal.isCanceled()) {
            return null;
        }

        // Only ids that addFileRow saw with a non-empty thumbnail URL have an entry; any other id
        // gets no thumbnail.
        if (thumbnailUrls == null || !thumbnailUrls.containsKey(documentId)) {
            return null;
        }

        String thumbnailUrl = (String) (thumbnailUrls.get(documentId));

        try {
            File file = loadThumbnail(thumbnailUrl, sizeHint);
            if (file == null) {
                return null;
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // The descriptor covers the whole file, from offset 0 to its length.
            return new AssetFileDescriptor(pfd, 0, file.length());
        } catch (Exception e) {
            // Any failure, such as a file that cannot be opened, yields null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies through a 2048-byte buffer until read returns -1, then flushes. A cancellation seen
     * after a write returns at once without flushing, leaving only the bytes written so far.
     * Neither stream is closed here.
     */
    public static void copyStream(InputStream in, OutputStream out, CancellationSignal signal) throws IOException {
        in = new BufferedInputStream(in);
        byte[] buffer = new byte[2048];
        int count;

        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);

            if (signal != null && signal.isCanceled()) {
                return;
            }
        }

        out.flush();
    }

    /**
     * MatrixCursor whose extras report a loading flag and an optional error message to the
     * document UI; both fields are volatile because a background thread sets them while other
     * threads read the cursor.
     */
    static class LoadingCursor extends MatrixCursor {
        private volatile boolean loading;
        private volatile String error = null;

        LoadingCursor(String[] columnNames, boolean loading) {
            super(columnNames);
            this.loading = loading;
        }

        @Override
        public Bundle getExtras() {
            // A new Bundle is built on each call, so it reflects the current field values.
            final Bundle bundle = new Bundle();
            bundle.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
            if (error != null) {
                bundle.putString(DocumentsContract.EXTRA_ERROR, error);
            }
            return bundle;
        }

        public void setError(String error) {
            this.error = error;
        }

        void setLoading(boolean loading) {
            this.loading = loading;
        }
    }
}
