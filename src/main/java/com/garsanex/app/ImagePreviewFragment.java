/*
 * Fragment that shows one image resource in a zoomable PhotoView and toggles the hosting
 * activity's system bars and action bar on tap. onCreateView reads the resource and user info from
 * its arguments, wires a downward-fling close gesture and a zoom listener, then calls
 * loadResource. That method picks a locally cached file, an encrypted download decrypted in
 * memory, or a server URL handed to Glide. Background work runs on an executor, and results and
 * failures are posted back to the main looper before views are touched. The loaded and loading
 * flags, shared by the zoom listener and loadResource, keep zoom-to-maximum from starting a
 * full-size load while one is pending or after the image is marked loaded.
 */
package com.garsanex.app;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.garsanex.api.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImagePreviewFragment extends Fragment {
    /**
     * Resource being previewed, read from the fragment arguments in onCreateView; the loaders and
     * zoom checks test it for null before use.
     */
    ResourceRow resource = null;
    /**
     * Built once in the constructor and attached to the PhotoView in onCreateView.
     */
    private final OnSingleFlingListener flingListener;
    /**
     * Inflated layout holding the PhotoView and progress bar; the progress and preview helpers
     * look views up in it, so they need onCreateView to have run first.
     */
    private ViewGroup rootView = null;
    /**
     * Account data passed to each APIRequest; loadResource does nothing while it is null.
     */
    UserInfo userInfo = null;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; files at or above this size never get the full-size
     * reload on zoom.
     */
    private final int originalSizeLimit = 20 * 1024 * 1024;
    /**
     * Current Glide targets, kept so a new load can clear the previous request of the same kind
     * first.
     */
    private SimpleTarget animatedGifTarget = null;
    private SimpleTarget imageTarget = null;
    /**
     * Set once a local file or full-size image has been chosen; blocks further zoom-triggered
     * reloads.
     */
    private boolean loaded = false;
    /**
     * True while a zoom-triggered full-size load is pending; set by the zoom listener and cleared
     * when loadResource posts its result.
     */
    private boolean loading = false;

    public ImagePreviewFragment() {
        this.flingListener = new OnSingleFlingListener() {
            private final int minDistance = 250;

            // Maps an angle in degrees, counter-clockwise from the positive x axis, to 1 up (45 to
            // 135), 4 right (below 45 or from 315), 2 down (225 to 315) and 3 for the rest, 135 to
            // 225. Each range includes its lower bound and excludes its upper, so 45 counts as up,
            // 135 as 3 and 315 as right.
            private int directionOf(double angle) {
                boolean isUp = inRange(angle, (float) 45, (float) 135);
                if (isUp) {
                    return 1;
                }
                boolean isRight = inRange(angle, (float) 0, (float) 45) || inRange(angle, (float) 315, (float) 360);
                if (isRight) {
                    return 4;
                }
                boolean isDown = inRange(angle, (float) 225, (float) 315);
                if (isDown) {
                    return 2;
                }
                return 3;
            }

            // Screen y grows downward, so the y difference is taken as y1 - y2 to get an ordinary
            // math angle; atan2 gives -180 to 180 degrees, and adding 360 then taking mod 360
            // folds it into 0 up to 360. Example: a drag from (100, 100) to (100, 400) gives
            // atan2(-300, 0) = -90 degrees, which becomes 270, down.
            private double angleBetween(float x1, float y1, float x2, float y2) {
                double atan2 = Math.atan2((double) (y1 - y2), (double) (x2 - x1));
                return (360.0d + ((atan2 * 180.0d) / Math.PI)) % ((double) 360);
            }

            private boolean inRange(double angle, float init, float end) {
                return angle >= ((double) init) && angle < ((double) end);
            }

            public int directionBetween(float x1, float y1, float x2, float y2) {
                return directionOf(angleBetween(x1, y1, x2, y2));
            }

            // a fast, long downward swipe closes the preview
            @Override
            final public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // All five conditions must hold; otherwise false is returned and the activity
                // stays open.
                float x1 = e1.getX();
                float y1 = e1.getY();
                float x2 = e2.getX();
                float y2 = e2.getY();
                // Vertical fling velocity must exceed 1000, in the pixels-per-second unit the
                // fling callback reports.
                double threshold = 1000.0d;

                boolean isDownward = directionBetween(x1, y1, x2, y2) == 2;
                boolean fastEnough = velocityY > threshold;
                // Signed velocities are compared, so a fling with a large negative horizontal
                // velocity still passes this test.
                boolean fasterThanSideways = velocityY > velocityX;
                // Distance is in pixels against minDistance 250: a 300 px vertical drag passes, a
                // 200 px one does not.
                boolean farEnough = Math.abs(e1.getY() - e2.getY()) > minDistance;
                // Checked because finish() needs the hosting activity, which is null once the
                // fragment is detached.
                boolean hasActivity = ImagePreviewFragment.this.getActivity() != null;

                if (isDownward && fastEnough && fasterThanSideways && farEnough && hasActivity) {
                    ImagePreviewFragment.this.getActivity().finish();
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Does nothing without a resource and path; otherwise shows the progress bar if hidden and
     * hands the path to Glide as an animated GIF load or a fit-center static load. Progress stays
     * visible until the target's ready callback hides it; a failure hides it and logs code 5 for
     * GIF or 6 for static.
     */
    private void loadImage(final PhotoView photoView, final String path) {
        if (this.resource != null && path != null) {
            if (!isProgressVisible()) {
                showProgress();
            }

            Context ctx = this.getSafeContext();
            if (ctx != null) {
                if (this.resource.isGif()) {
                    AppUtils.writeLog("GIF! " + this.resource.getFilename());

                    // Clearing the previous target cancels its pending request, so an older load
                    // cannot arrive after a newer one and overwrite the view.
                    if (this.animatedGifTarget != null) {
                        GlideHelper.getGlide(ctx).clear(this.animatedGifTarget);
                    }

                    this.animatedGifTarget = new SimpleTarget() {
                        @Override
                        public void onResourceReady(Object object, Transition transition) {
                            onGifReady((GifDrawable) object, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            ImagePreviewFragment.this.onLoadFailed(5);
                        }

                        // A GifDrawable delivered to a custom target is not started by Glide, so
                        // start() is called here before it is shown.
                        public void onGifReady(GifDrawable gif, Transition transition) {
                            ImagePreviewFragment.this.hideProgress();

                            gif.start();
                            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            photoView.setImageDrawable(gif);
                        }
                    };

                    GlideHelper.getGlide(ctx).asGif().load(path).into(this.animatedGifTarget);
                } else {
                    if (this.imageTarget != null) {
                        GlideHelper.getGlide(ctx).clear(this.imageTarget);
                    }

                    this.imageTarget = new SimpleTarget() {
                        @Override
                        public void onResourceReady(Object object, Transition transition) {
                            onImageReady((Drawable) object, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            ImagePreviewFragment.this.onLoadFailed(6);
                        }

                        public void onImageReady(Drawable drawable, Transition transition) {
                            ImagePreviewFragment.this.hideProgress();

                            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            photoView.setImageDrawable(drawable);
                        }
                    };

                    // Static images are downsampled to fit the view, unlike the decrypted route,
                    // which may request the original size.
                    RequestOptions options = new RequestOptions().fitCenter();
                    GlideHelper.getGlide(ctx).load(path).apply(options).into(this.imageTarget);
                }
            }
        }
    }

    /**
     * Decrypts the downloaded bytes in memory with the shared key and passes the plain bytes to
     * Glide. The progress bar is hidden before decryption, so if decryptStream returns false the
     * view is left with no new image and no spinner.
     */
    private void decodeAndShow(final ByteArrayOutputStream baos) {
        PhotoView photoView = this.rootView.findViewById(R.id.photo_view_preview);
        // Registered here because the encrypted route calls this method instead of showPreview,
        // which otherwise sets the tap handler.
        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ImagePreviewFragment.this.toggleActionBar(null);
            }
        });

        hideProgress();

        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // At this point the file is held in memory twice, once encrypted and once as it is
        // decrypted.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

        if (FileCipher.decryptStream(bais, decrypted, (long) baos.size(), ActivityBrowser.encryptionKey)) {
            // Disk caching is off, so decrypted image data is not written to Glide's disk cache.
            RequestOptions options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE);
            // Outside file-provider mode Glide decodes at original size instead of fitting the
            // view.
            if (!AppUtils.usesFileProvider()) {
                options = options.override(Target.SIZE_ORIGINAL);
            }

            Context ctx = this.getSafeContext();
            if (ctx != null) {
                GlideHelper.getGlide(ctx).load(decrypted.toByteArray()).apply(options).into(photoView);
            }
        }
    }

    /**
     * Attaches tap-to-toggle bars to the PhotoView, then starts loadImage; used for local files
     * and resolved URLs.
     */
    private void showPreview(final String path) {
        PhotoView photoView = this.rootView.findViewById(R.id.photo_view_preview);

        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ImagePreviewFragment.this.toggleActionBar(null);
            }
        });

        loadImage(photoView, path);
    }

    /**
     * Static so it can be called with any activity. statusHidden only changes the visibility flag
     * set. The action bar is shown only if isShowing() reports it is not already showing. The
     * drag-down overlay fades in from alpha 0.
     */
    static void showSystemBars(AppCompatActivity activity, boolean statusHidden) {
        if (activity != null) {
            Window window = activity.getWindow();
            // Translucent status is cleared so the status bar color set below can take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // In file-provider mode the window paints the status bar itself, dark gray here where
            // hideSystemBars uses black.
            if (AppUtils.usesFileProvider()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(activity, R.color.darkGray));
            }

            View decorView = window.getDecorView();
            // With statusHidden false the flags are cleared to 0, bringing back both status and
            // navigation bars.
            int flags = statusHidden ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0;
            decorView.setSystemUiVisibility(flags);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing()) {
                actionBar.show();
            }

            // The overlay may be absent from the activity layout, so a null lookup is skipped.
            View overlay = activity.findViewById(R.id.preview_drag_down_overlay);
            if (overlay != null) {
                overlay.setAlpha(0.0f);
                overlay.setVisibility(View.VISIBLE);
                overlay.animate().alpha(1.0f).start();
            }
        }
    }

    /**
     * The tint is applied only outside file-provider mode and only when the app context is
     * available; otherwise the bar keeps its theme color.
     */
    private void showProgress() {
        ProgressBar progressBar = this.rootView.findViewById(R.id.progress_bar_image);
        progressBar.setVisibility(View.VISIBLE);

        if (!AppUtils.usesFileProvider()) {
            Context ctx = TheApplication.appContext;
            if (ctx != null) {
                int color = ContextCompat.getColor(ctx, R.color.colorPrimary);
                Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
                indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Skipped before the view exists. Maximum is raised before medium because PhotoView rejects a
     * medium scale not below the current maximum. Callers run this only right after setting
     * loaded, so while loaded is false the zoom trigger in onCreateView compares against
     * PhotoView's default maximum, not 8.
     */
    private void configureScale() {
        if (this.rootView != null) {
            PhotoView photoView = this.rootView.findViewById(R.id.photo_view_preview);
            photoView.setMaximumScale(8.0f);
            photoView.setMediumScale(3.0f);
        }
    }

    /**
     * Tries the activity's application context, then the fragment's own context, then the app-wide
     * static one, and may still return null; callers skip their Glide work when it does.
     */
    private Context getSafeContext() {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        Context ctx = null;
        if (activity != null) {
            ctx = activity.getApplicationContext();
        }

        if (ctx == null) {
            ctx = this.getContext();
        }

        if (ctx == null) {
            ctx = TheApplication.appContext;
        }
        return ctx;
    }

    /**
     * Does nothing unless both res and userInfo are set. Chooses one of three routes: a cached
     * local file for offline rows, an encrypted download decrypted on the main thread, or a URL
     * resolved off the main thread and loaded by Glide. preferLarge is true for the zoom-triggered
     * reload and false for the first load from onCreateView.
     */
    private void loadResource(final ResourceRow res, boolean preferLarge) {
        if (res != null && this.userInfo != null) {
            // An offline row with no cached file falls through to the network routes below.
            if (res.isOffline()) {
                File cached = AppUtils.getCachedFile(this.getActivity(), res);
                if (cached != null) {
                    this.showPreview(cached.getAbsolutePath());
                    // Local files are marked loaded, so zooming never requests a larger copy.
                    this.loaded = true;
                    this.configureScale();
                    this.loading = false;
                    return;
                }
            }

            if (res.isCrypto()) {
                // The download below blocks on network reads, so it runs on this executor, and
                // only the runnables posted to uiHandler touch views.
                final Executor executor = AppUtils.newCachedExecutor();
                final Handler uiHandler = new Handler(Looper.getMainLooper());

                this.showProgress();

                executor.execute(() -> {
                    final APIRequest apiRequest = new APIRequest(this.userInfo);
                    apiRequest.setActivity(this.getActivity());

                    final String downloadURL = apiRequest.getDownloadUrl(res, false);

                    // A null URL, a null body or an IOException each posts a failure task and
                    // returns, so the success runnable below never runs.
                    if (downloadURL == null) {
                        uiHandler.post(new NoImageUrlFailTask(this));
                        return;
                    }

                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    Request request = builder.url(downloadURL).build();
                    final ByteArrayOutputStream baos;

                    try {
                        Response response = APIRequest.httpClient.newCall(request).execute();
                        ResponseBody body = response.body();

                        if (body == null) {
                            uiHandler.post(new NoResponseBodyFailTask(this));
                            return;
                        }

                        InputStream is = body.byteStream();
                        baos = new ByteArrayOutputStream();

                        int bytesRead;
                        // Copies the body in 1024-byte chunks until read returns -1 at end of
                        // stream, buffering the whole file in memory before decryption.
                        byte[] buffer = new byte[1024];

                        while ((bytesRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }

                        baos.flush();
                        baos.close();

                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        AppUtils.writeLog("image dl&decrypt exception: " + ex.getLocalizedMessage());
                        uiHandler.post(new DownloadErrorFailTask(this));
                        return;
                    }

                    // Runs on the main thread because decodeAndShow touches views; baos is final,
                    // so the lambda can capture it after the try block.
                    uiHandler.post(() -> {
                        this.loaded = true;
                        this.configureScale();
                        this.decodeAndShow(baos);
                        this.loading = false;
                    });
                });
            } else {
                final Executor executor = AppUtils.newCachedExecutor();
                final Handler uiHandler = new Handler(Looper.getMainLooper());
                // In this branch isCrypto is already false, so caching is allowed for non-GIF rows
                // on the first load. Example: a non-GIF image on open gives true and may reuse its
                // stored preview URL; the zoom reload passes preferLarge true, gives false and
                // always asks the API.
                final boolean allowCache = !res.isCrypto() && !res.isGif() && !preferLarge;

                this.showProgress();

                executor.execute(() -> {
                    final APIRequest apiRequest = new APIRequest(this.userInfo);
                    apiRequest.setActivity(this.getActivity());

                    String downloadURL;

                    if (allowCache) {
                        // A stored preview URL skips the API call; a null or empty one falls back
                        // to asking the API.
                        downloadURL = res.getPreview_url();

                        if (downloadURL == null || downloadURL.isEmpty()) {
                            downloadURL = apiRequest.getDownloadUrl(res, allowCache);
                        }
                    } else {
                        downloadURL = apiRequest.getDownloadUrl(res, allowCache);
                    }

                    // Copied into a final local so the posted lambda can capture it.
                    final String resolvedURL = downloadURL;

                    uiHandler.post(() -> {
                        if (resolvedURL == null) {
                            this.onLoadFailed(4);
                        } else {
                            // Only the zoom reload marks the image loaded; the first load leaves
                            // loaded false so zooming can still trigger the full-size fetch.
                            if (preferLarge) {
                                this.loaded = true;
                                this.configureScale();
                            }

                            // The resolved URL is stored on the row so the next cacheable load of
                            // it skips the API.
                            if (allowCache) {
                                res.setPreview_url(resolvedURL);
                            }

                            this.showPreview(resolvedURL);
                        }

                        // Cleared after both success and failure, re-enabling the zoom trigger
                        // while loaded is still false.
                        this.loading = false;
                    });
                });
            }
        }
    }

    /**
     * Hides the action bar when isShowing() reports it showing and switches to full-screen flags.
     * The overlay fades to alpha 0 and is set to GONE only in the end action, so the fade stays
     * visible.
     */
    static void hideSystemBars(AppCompatActivity activity) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }

            Window window = activity.getWindow();
            final View decorView = window.getDecorView();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (AppUtils.usesFileProvider()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(activity, R.color.black));
            }

            // Layout-fullscreen and layout-stable keep content laid out under the bar area, so
            // hiding and showing bars does not resize the preview; this is the non-sticky
            // immersive flag, unlike showSystemBars.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

            final View overlay = activity.findViewById(R.id.preview_drag_down_overlay);
            if (overlay != null) {
                overlay.animate().alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        overlay.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
    }

    private void hideProgress() {
        ProgressBar progressBar = this.rootView.findViewById(R.id.progress_bar_image);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Codes used in this class: 4 when no URL could be resolved, 5 for a GIF Glide failure, 6 for
     * a static Glide failure. It only hides progress and logs; the view keeps whatever it showed
     * before.
     */
    final void onLoadFailed(int errorCode) {
        this.hideProgress();
        AppUtils.writeLog("image download fail (" + errorCode + ")");
    }

    /**
     * True at or above the limit: a 25 MB file, or one of exactly 20,971,520 bytes, is too large,
     * while 20,971,519 bytes is not. False when no resource is set.
     */
    private boolean isOriginalTooLarge() {
        return this.resource != null && this.resource.getFilesize() >= (long) this.originalSizeLimit;
    }

    /**
     * Lets loadImage skip showProgress when loadResource has already shown the bar.
     */
    private boolean isProgressVisible() {
        ProgressBar progressBar = this.rootView.findViewById(R.id.progress_bar_image);
        return progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments there is nothing to show, so the hosting activity is closed and no
        // view is returned.
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            AppCompatActivity activity = (AppCompatActivity) this.getActivity();
            if (activity != null) {
                activity.finish();
            }

            return null;
        } else {
            // These keys must match the ones the caller puts in the arguments bundle.
            this.resource = bundle.getParcelable("com.garsanex.app.imageResource");
            this.userInfo = bundle.getParcelable("com.garsanex.app.userinfo");
            this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image_preview, container, false);

            final PhotoView photoView1 = this.rootView.findViewById(R.id.photo_view_preview);
            photoView1.setOnSingleFlingListener(this.flingListener);
            photoView1.setOnScaleChangeListener(new OnScaleChangedListener() {
                // zooming to the maximum scale loads the full-size image once
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Fires on every scale change; only a change that reaches the maximum scale
                    // acts here.
                    if (ImagePreviewFragment.this.resource != null) {
                        float currentScale = photoView1.getAttacher().getScale();

                        if (!ImagePreviewFragment.this.isOriginalTooLarge() &&
                                !ImagePreviewFragment.this.loaded &&
                                !ImagePreviewFragment.this.loading &&
                                currentScale >= photoView1.getAttacher().getMaximumScale()) {

                            boolean rawRow = AppUtils.isRawRow(ImagePreviewFragment.this.resource);

                            // Rows for which AppUtils.isRawRow returns true are never reloaded at
                            // full size.
                            if (!rawRow) {
                                // Scale drops back to minimum without animation before the larger
                                // image replaces the current one; loading is set before the call
                                // so further scale events skip this branch.
                                photoView1.getAttacher().setScale(photoView1.getAttacher().getMinimumScale(), false);
                                ImagePreviewFragment.this.loading = true;

                                ImagePreviewFragment.this.loadResource(ImagePreviewFragment.this.resource, true);
                            }
                        } else if (ImagePreviewFragment.this.isOriginalTooLarge() &&
                                currentScale >= photoView1.getAttacher().getMaximumScale()) {

                            // Oversized originals at maximum zoom are logged on each such scale
                            // event and never fetched.
                            String msg = "trying to preview an original image of size " +
                                    ImagePreviewFragment.this.resource.getFilesize() + " bytes";

                            AppUtils.writeLog(msg);
                        }
                    }
                }
            });

            // The first load passes preferLarge false, so non-GIF rows may use the stored preview
            // URL.
            this.loadResource(this.resource, false);
            return this.rootView;
        }
    }

    /**
     * Refreshes the thumbnail strip first, then shows or hides the bars according to
     * actionBar.isShowing(). Does nothing without an activity or an action bar.
     */
    void toggleActionBar(View view) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            // The strip refresh applies only when the host is an ActivityImagePreview; other
            // activities skip it.
            if (activity instanceof ActivityImagePreview) {
                ((ActivityImagePreview) activity).refreshThumbnailStrip();
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    hideSystemBars(activity);
                } else {
                    showSystemBars(activity, false);
                }
            }
        }
    }
}
