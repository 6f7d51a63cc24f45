/*
 * Runs a media player screen whose playback lives in a bound local service, so audio can outlast
 * the screen. onCreate reads the playlist, user info and resource from the intent, then starts and
 * binds the service. On connection it hands those over and asks the service for its state;
 * onPlayerStateChanged then decides whether to load the activity's resource or adopt the service's
 * one, and starts polling progress every 250 ms. Local broadcasts from the service refresh the
 * cover and title, hide the spinner or close the screen. Static helpers cache cover art, artist
 * and title in the external cache dir and pick the next or previous media row of a track list.
 */
package com.garsanex.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.garsanex.api.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ActivityVlcPlayer extends AppCompatActivity {

    /**
     * Registered with LocalBroadcastManager in registerReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Posts the auto-hide runnable for the controls. It is cleared and nulled in onDestroy, so
     * every use checks it for null.
     */
    Handler hideHandler;
    private final int controlsTimeout = 10;
    /**
     * True from onServiceConnected until onServiceDisconnected or unbind; most calls on
     * mediaService check it first.
     */
    private boolean bound = false;
    private ServiceMediaVlc mediaService;
    /**
     * Playback position as a fraction of the track, as returned by getPosition; times duration it
     * gives milliseconds, e.g. 0.25 * 240000 = 60000 ms.
     */
    private float progressFraction = 0f;
    /**
     * Track length in milliseconds from getLength; 0 or less makes formatTime return an empty
     * string.
     */
    private long duration = 0;
    /**
     * Saved in onSaveInstanceState and restored in onRestoreInstanceState so a recreated screen
     * keeps the controls shown or hidden.
     */
    private boolean showControls = true;
    /**
     * Set once attachVideoSurface has handed the texture to the service, so the layout listener
     * stops retrying.
     */
    private boolean videoSurfaceSet = false;
    UserInfo userInfo;
    ResourceRow resource;
    /**
     * Raw list of ResourceRow items from the intent; sent to the service once on connection, then
     * cleared and set to null.
     */
    private ArrayList playlist = null;
    private GestureDetector gestureDetector;
    private Handler progressHandler = new Handler();
    /**
     * True while the user drags the seek bar; it stops progress polling from moving the thumb and
     * postpones auto-hide.
     */
    private boolean seeking = false;

    // cast
    CastContext castContext = null;
    CastSession castSession = null;
    private SessionManager sessionManager = null;
    private final Executor executor = AppUtils.newCachedExecutor();

    /**
     * Created in initCastListeners; added in initCast and onResume, removed in onPause.
     */
    private SessionManagerListener sessionListener;
    private CastStateListener castStateListener;
    private Cast.Listener castListener;

    /**
     * Must exist before bindService in onCreate, and the same instance is passed to unbindService
     * in onDestroy.
     */
    private ServiceConnection serviceConnection;

    public ActivityVlcPlayer() {
        // A Handler made without a looper uses the constructing thread's looper, which for an
        // activity is the main thread.
        hideHandler = new Handler();
    }

    /**
     * Builds the connection callback that stores the service, marks it bound, forwards user info
     * and a pending playlist, and then syncs the screen with the service's playback state.
     */
    void initServiceConnection() {
        final WeakReference<ActivityVlcPlayer> activityRef = new WeakReference<>(this);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // cast the IBinder and get the service instance
                ServiceMediaVlc.LocalBinder binder = (ServiceMediaVlc.LocalBinder) service;
                // The activity may already be gone when the binding completes; nothing is stored
                // then.
                if (activityRef.get() == null) {
                    return;
                }

                activityRef.get().mediaService = binder.getService();
                activityRef.get().bound = true;

                if (activityRef.get().userInfo != null) {
                    activityRef.get().mediaService.setUserInfo(userInfo);
                }

                if (activityRef.get().playlist != null) {
                    activityRef.get().mediaService.setPlaylist(activityRef.get().playlist);

                    // we only need it once
                    Intent intent = activityRef.get().getIntent();

                    if (intent != null) {
                        // Removing the extra means a later readIntentExtras on the same intent
                        // finds no playlist, so the service is not handed it twice.
                        intent.removeExtra("com.garsanex.app.mediaPlaylist");
                    }

                    if (activityRef.get().playlist != null) {
                        activityRef.get().playlist.clear();
                        activityRef.get().playlist = null;
                    }
                }

                // syncPlayerState updates views, so it is run on the UI thread.
                runOnUiThread(() -> activityRef.get().syncPlayerState());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                AppUtils.writeLog("service disconnected");

                if (activityRef.get() == null) {
                    return;
                }

                // The service reference is kept, but the cleared flag makes the guarded calls skip
                // it.
                activityRef.get().bound = false;
            }
        };
    }

    /**
     * Must run before initCast, which registers castStateListener and sessionListener; calling it
     * earlier would register null listeners.
     */
    void initCastListeners() {
        sessionListener = new CastSessionListener(this);

        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                // Any state other than no devices refreshes the stored session and rebuilds the
                // menu so the route button reflects it.
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    setCastSession(sessionManager.getCurrentCastSession());
                    invalidateOptionsMenu();
                    AppUtils.writeLog("cast devices available; state=" +
                            CastState.toString(newState) + "; session=" + castSession);
                } else {
                    // nothing to do here... wait until devices are available
                    AppUtils.writeLog("no cast devices available");
                }
            }
        };

        initCast();
    }

    void initCast() {
        // A RuntimeException here is logged and leaves castContext null, so all cast features are
        // skipped for this screen.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            AppUtils.writeLog("no CastContext instance! " + e.getMessage());
        }

        if (castContext == null) {
            return;
        }

        sessionManager = castContext.getSessionManager();

        if (sessionManager == null) {
            return;
        }

        // Picks up a session that was already running when the screen opened.
        setCastSession(sessionManager.getCurrentCastSession());
        castContext.addCastStateListener(castStateListener);

        AppUtils.writeLog("got a cast context; session=" + castSession);

        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(
                    sessionListener, CastSession.class);
        }

        // Rebuilds the options menu so the media route button is set up against the new context.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate order matters: cast listeners exist before initCast registers them, intent
        // extras are read before binding so onServiceConnected sees them, and the connection
        // object is built before bindService uses it.
        setContentView(R.layout.activity_vlc_player);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // transparent action bar
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0.0f);
            int color = ContextCompat.getColor(this, R.color.actionBarColor);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }

        initCastListeners();

        setActionBarTitle(getString(R.string.playing_title_default));

        // initialize gesture detector
        gestureDetector = new GestureDetector(this, new ActivityVlcPlayer.GestureListener());
        FrameLayout decorView = findViewById(R.id.player_decor_view);
        // Every touch on the player frame goes through the gesture detector created just above.
        decorView.setOnTouchListener(touchListener);

        readIntentExtras(getIntent());

        // savedInstanceState is null only on first creation; on recreation onRestoreInstanceState
        // applies the saved visibility instead.
        if (savedInstanceState == null && showControls) {
            showControlsTimed();
        }

        View contentView = getWindow().getDecorView().getRootView();
        // The surface can only be attached once the decor view has a size, so attachment is
        // retried on each layout pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Starting the service as well as binding lets it keep running after the activity unbinds,
        // which background play relies on.
        startMediaService();
        initServiceConnection();
        registerReceiver();

        bindService(new Intent(this, ServiceMediaVlc.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on every global layout; attachVideoSurface returns without setting the flag while
     * unbound or while the width is 0, so later passes try again.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        try {
            if (!videoSurfaceSet) {
                attachVideoSurface();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.writeLog("layout listener error: " + e.getMessage());
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.vlc_player, menu);
        // Wires the cast route button to the menu item so the cast framework handles device
        // picking.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                R.id.menu_item_mediaroute);

        return true;
    }

    /**
     * Detaches this activity's listener from the previous session before storing the new one, so
     * at most one session carries it; passing null only detaches.
     */
    void setCastSession(CastSession castSession) {
        if (this.castSession != null && castListener != null) {
            this.castSession.removeCastListener(castListener);
        }

        this.castSession = castSession;

        if (this.castSession != null) {
            castListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int statusCode) {
                    super.onApplicationDisconnected(statusCode);

                    AppUtils.writeLog("cast app disconnected: " +
                            "code: " + statusCode);
                }

                @Override
                public void onApplicationStatusChanged() {
                    // Reads the field at callback time, since the stored session may have changed
                    // since the listener was made.
                    if (ActivityVlcPlayer.this.castSession != null) {
                        AppUtils.writeLog("cast app status changed to: " +
                                ActivityVlcPlayer.this.castSession.getApplicationStatus());
                    }
                }

                @Override
                public void onDeviceNameChanged() {
                    super.onDeviceNameChanged();

                    AppUtils.writeLog("cast device changed!");

                    CastSession currentSession = ActivityVlcPlayer.this.castSession;

                    if (currentSession != null && currentSession.getCastDevice() != null) {
                        AppUtils.writeLog("cast device changed to: " +
                                ActivityVlcPlayer.this.castSession.getCastDevice().getFriendlyName());
                    }
                }
            };
            this.castSession.addCastListener(castListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending hide and progress runnables are dropped and the handlers nulled; the runnables
        // check for null before re-posting.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        progressHandler = null;

        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler = null;

        View contentView = getWindow().getDecorView().getRootView();
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        if (broadcastReceiver != null) {
            try {
                LocalBroadcastManager
                        .getInstance(this)
                        .unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The service is stopped only when background play is off and the activity is not just
        // being recreated for a configuration change such as rotation; endCurrentSession(true)
        // also stops casting on the receiver.
        if (!ActivitySettings.isBgPlaySett(userInfo) && !isChangingConfigurations()) {
            stopMediaService();

            if (sessionManager != null) {
                sessionManager.endCurrentSession(true);
            }
        }

        // Detaches the cast listener from the current session.
        setCastSession(null);

        // Unbinding happens only for a video resource or when no resource is set; for an audio
        // resource the connection is left in place.
        if (bound) {
            if (resource != null && resource.isVideo()) {
                unbindService(serviceConnection);
                bound = false;

            } else if (resource == null) {
                unbindService(serviceConnection);
                bound = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_item_mediaroute);
        // The route item is always made visible; the cast button itself handles whether devices
        // are present.
        mediaRouteMenuItem.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives false, so the controls start hidden.
        this.showControls = savedInstanceState.getBoolean("com.garsanex.app.showControls", false);

        if (showControls) {
            showControlsTimed();
        } else {
            hideControls();
        }
    }

    /**
     * Reapplies control visibility and re-registers the cast listeners that onPause removed,
     * refreshing the session in case it changed while paused.
     */
    @Override
    public void onResume() {
        if (showControls) {
            showControlsTimed();
        } else {
            hideControls();
        }

        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }

        if (sessionManager != null) {
            setCastSession(sessionManager.getCurrentCastSession());

            sessionManager.addSessionManagerListener(
                    sessionListener, CastSession.class);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cast callbacks are only listened to while the screen is in the foreground.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }

        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(
                    sessionListener, CastSession.class);
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // force redraw the texture view
        TextureView texture = findViewById(R.id.surface_video);
        // The texture view is invalidated so it redraws before state is saved.
        texture.invalidate();
        outState.putBoolean("com.garsanex.app.showControls", showControls);
    }

    /**
     * Maps an angle in degrees to a swipe direction: 45 to 135 is up (1), 0 to 45 or 315 to 360 is
     * right (4), 225 to 315 is down (2), anything else, 135 to 225, is left (3). Example: 90 gives
     * 1.
     */
    private int directionFromAngle(double angle) {
        // 1 - top, 2 - down, 3 - left, 4 - right
        if (inRange(angle, 45, 135)) {
            return 1;
        } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
            return 4;
        } else if (inRange(angle, 225, 315)) {
            return 2;
        }

        return 3;
    }

    /**
     * Screen y grows downward, so startY - endY is positive for an upward move; adding pi and then
     * 180 degrees leaves the atan2 angle wrapped into 0 to 360. Example: a move straight up gives
     * atan2 = pi/2, v = 3pi/2, 270 + 180 = 450, mod 360 = 90, which is up.
     */
    private double angleBetween(float startX, float startY, float endX, float endY) {
        double v = Math.atan2(startY - endY, endX - startX) + Math.PI;
        return ((v * 180 / Math.PI) + 180) % 360;
    }

    /**
     * Half-open range: the start is included and the end excluded, so a boundary angle such as 45
     * belongs to only one direction.
     */
    private boolean inRange(double angle, float init, float end) {
        return (angle >= init) && (angle < end);
    }

    // Gesture listener for the player surface
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum vertical travel in pixels for a downward fling to close the player.
         */
        private final int minDistance = 250;
        /**
         * Double-tap seek step in milliseconds, 10 seconds.
         */
        private final int seekStepMs = 10000;

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true makes onTouchEvent report the down event as handled, so the touch
            // listener consumes it and the view keeps getting the rest of the gesture.
            return true;
        }

        public int getDirection(float startX, float startY, float endX, float endY) {
            double angle = angleBetween(startX, startY, endX, endY);
            return directionFromAngle(angle);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event of a fling may be null; such flings are consumed and ignored.
            if (e1 == null) {
                return true;
            }

            int direction = getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY());

            // Downward fling faster than 1000 px/s, faster vertically than horizontally and longer
            // than 250 px: closes the screen without stopping playback.
            if (direction == 2 && velocityY > 1000 &&
                    velocityY > velocityX && (Math.abs(e1.getY() - e2.getY()) > minDistance)) {
                stopPlaybackAndFinish(false);
                return true;
            }

            // Left and right flings need over 1000 px/s and 200 px of horizontal travel; left goes
            // to the next track and right to the previous one.
            if (direction == 3 && Math.abs(velocityX) > 1000 &&
                    (Math.abs(e1.getX() - e2.getX()) > 200)) {
                playNextTrack(null);
            }

            if (direction == 4 && Math.abs(velocityX) > 1000 &&
                    (Math.abs(e1.getX() - e2.getX()) > 200)) {
                playPreviousTrack(null);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            long currentPos;

            // Left half of the window seeks back, right half forward. Example: position 0.5 of
            // 60000 ms is 30000, giving 20000 back or 40000 forward; going back from 5000 would
            // give -5000, clamped to 0.
            if (e.getX() <= getWindow().getDecorView().getWidth() / 2.0) {
                if (bound) {
                    // position in milliseconds
                    currentPos = ((int) (mediaService.getPosition() * mediaService.getLength()))
                            - seekStepMs;

                    if (currentPos < 0) {
                        currentPos = 0;
                    }
                    mediaService.seekTo(currentPos);
                }
            } else {
                if (bound) {
                    // position in milliseconds
                    currentPos = ((int) (mediaService.getPosition() * mediaService.getLength()))
                            + seekStepMs;

                    if (currentPos < 0) {
                        currentPos = 0;
                    }
                    mediaService.seekTo(currentPos);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleControls();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // do nothing
        }
    }

    /**
     * Uses whether the action bar is showing as the current state; with no action bar nothing
     * changes.
     */
    void toggleControls() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (actionBar.isShowing()) {
                hideControls();
            } else {
                showControlsTimed();
            }
        }
    }

    /**
     * Also cancels any pending auto-hide runnable so it cannot act after an explicit hide.
     */
    void hideControls() {
        showControls = false;
        ImagePreviewFragment.hideSystemBars(this);
        View overlay = findViewById(R.id.windowSmallControlOverlay);
        overlay.setVisibility(View.INVISIBLE);

        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the controls and schedules hiding after 2.5 s; while the user is seeking the runnable
     * re-posts itself every 2.5 s until seeking ends.
     */
    void showControlsTimed() {
        showControls = true;
        ImagePreviewFragment.showSystemBars(this, false);
        View overlay = findViewById(R.id.windowSmallControlOverlay);
        overlay.setVisibility(View.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!seeking) {
                    hideControls();
                } else {
                    // if we are in mid of seeking, then delay hiding controls for another interval
                    if (hideHandler != null) {
                        hideHandler.postDelayed(this, 2500L);
                    }
                }
            }
        };

        if (hideHandler != null) {
            hideHandler.postDelayed(runnable, 2500L);
        }
    }

    /**
     * Playback is stopped only on the quit path (isBackPress true); the downward fling passes
     * false, so the service keeps playing after the screen closes.
     */
    void stopPlaybackAndFinish(boolean isBackPress) {
        if (bound && isBackPress) {
            mediaService.stopPlayback();
        }

        finish();
    }

    void hideProgressBar() {
        ProgressBar progressBar = findViewById(R.id.video_loading_progress);
        progressBar.setVisibility(View.INVISIBLE);
    }

    void showProgressBar() {
        ProgressBar progressBar = findViewById(R.id.video_loading_progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Null becomes an empty title, the extension is stripped, and the bold typeface is applied as
     * a span over the whole text when it is loaded.
     */
    void setActionBarTitle(String title) {
        if (title == null) {
            title = "";
        }

        title = ResourceRow.getNameNoExt(title);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (title != null) {
                if (ResourceMapper.boldTypeface != null) {
                    SpannableString str = new SpannableString(title);
                    str.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, str.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionBar.setTitle(str);
                } else {
                    actionBar.setTitle(title);
                }
            }
        }
    }

    /**
     * The icon shows pause while playing and play otherwise, including when unbound; the loading
     * spinner is only changed while controls are visible.
     */
    private void updatePlayButton() {
        ImageView playButton = findViewById(R.id.play_button);

        if (bound) {
            if (mediaService.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_24dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_white_24dp);
            }

            if (showControls) {
                if (mediaService.isBuffering()) {
                    showProgressBar();
                } else {
                    hideProgressBar();
                }
            }
        } else {
            playButton.setImageResource(R.drawable.ic_play_white_24dp);
        }
    }

    /**
     * Turns milliseconds into mm:ss, or hh:mm:ss when hours are present or the whole track is an
     * hour or more. Example: duration 3900000 and time 125000 give 125 s, h=0, m=2, s=5, so
     * "00:02:05"; for a 4-minute track it is "02:05".
     */
    private String formatTime(int time) {
        if (duration <= 0) {
            return "";
        }

        time = time / 1000;
        int totalSeconds = (int) (duration / 1000);

        int h = time / 3600;
        int m = (time / 60) % 60;
        int s = time % 60;

        DecimalFormat dfTime = new DecimalFormat("#00");
        String result = "";
        String minutes = dfTime.format(m);
        String seconds = dfTime.format(s);

        if (h > 0) {
            result = dfTime.format(h) + ":";
        }

        // tracks of an hour or more always show the hours part
        if ((totalSeconds / 3600) > 0 && h == 0) {
            result = "00:";
        }

        result += minutes + ":" + seconds;

        return result;
    }

    void updateProgress() {
        TextView elapsedTime = findViewById(R.id.actual_time);
        TextView totalTime = findViewById(R.id.total_time);

        SeekBar seekbar = findViewById(R.id.seek_bar);
        // Seek bar units are milliseconds, so its max is the duration.
        seekbar.setMax((int) duration);

        // Example: fraction 0.25 of 240000 ms gives 60000, shown as "01:00".
        int progress = (int) (progressFraction * duration);

        if (bound) {
            // The thumb is left alone while the user drags or the service buffers, so it does not
            // jump back mid-drag.
            if (!seeking && !mediaService.isBuffering()) {
                seekbar.setProgress(progress);
            }
        }

        String actualTimeText = formatTime(progress);
        String totalTimeText = formatTime((int) duration);

        elapsedTime.setText(actualTimeText);
        totalTime.setText(totalTimeText);

        updatePlayButton();
    }

    /**
     * Asks the service for a fresh playback state and applies it; does nothing before the first
     * connection.
     */
    void syncPlayerState() {
        if (mediaService != null) {
            onPlayerStateChanged(mediaService.buildPlaybackState());
        }
    }

    /**
     * Runs one update now, then a runnable that copies position and length from the service and
     * re-posts itself every 250 ms until onDestroy nulls progressHandler.
     */
    void startProgressUpdates() {
        updateProgress();

        if (progressHandler != null) {
            new Runnable() {
                @Override
                public void run() {

                    if (bound) {
                        progressFraction = mediaService.getPosition();
                        duration = mediaService.getLength();
                    }

                    updateProgress();

                    if (progressHandler != null) {
                        progressHandler.postDelayed(this, 250);
                    }
                }
            }.run();
        }

        SeekBar seekbar = findViewById(R.id.seek_bar);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // we handle this in onStopTrackingTouch()
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar position is already in milliseconds. Example: max 200000 and thumb at
                // 50000 give fraction 0.25 before seekTo(50000).
                if (bound) {
                    // Position in milliseconds
                    long position = seekBar.getProgress();

                    if (duration != 0) {
                        progressFraction = (float) position / (float) duration;
                    }

                    mediaService.seekTo(position);
                }

                seeking = false;
            }
        });

        int textColor = ContextCompat
                .getColor(this, R.color.player_text_color);
        // Tints the seek bar thumb with the player text colour.
        seekbar.getThumb().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Click handler for the play button; it toggles pause and resume on the service and then
     * refreshes the icon.
     */
    public void dispatchPlayClick(View v) {
        if (bound) {
            if (mediaService.isPlaying()) {
                mediaService.pausePlayback();
            } else {
                mediaService.resumePlayback();
            }
        }

        updatePlayButton();
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned, and onDown returns true, so the gesture is
            // reported as handled.
            return gestureDetector.onTouchEvent(event);
        }
    };


    /**
     * Writes the bytes into the external cache dir, replacing any earlier content; failures are
     * printed and ignored.
     */
    static void writeCacheFile(Context context, byte[] data, String fileName) {
        File file = new File(context.getExternalCacheDir(), fileName);

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream os = new FileOutputStream(file);
            os.write(data);
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeCacheText(Context context, String text, String fileName) {
        // A null text or fileName is ignored. I/O errors are dropped, so the cache stays best
        // effort.
        if (text == null || fileName == null) {
            return;
        }

        File file = new File(context.getExternalCacheDir(), fileName);
        FileOutputStream os;

        try {
            os = new FileOutputStream(file);
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the cover from cache when present; a cached file of 1 byte or less means the media
     * has no cover, so null is returned without reading the media. Otherwise it reads the embedded
     * picture, caches it as JPEG or writes the 1-byte marker, and caches artist and title too.
     */
    static Bitmap loadCover(Context context, String path, ResourceRow resource) {
        if (context == null) {
            return null;
        }

        Bitmap bitmap = null;
        String fileName = ActivityVlcPlayer.getCoverFileName(resource);
        String artistFileName = ActivityVlcPlayer.getArtistFileName(resource);
        String titleFileName = ActivityVlcPlayer.getTitleFileName(resource);

        bitmap = ActivityVlcPlayer.loadCachedBitmap(context, fileName);

        if (bitmap != null) {
            return bitmap;
        }

        // If cover was null-retrieved before, then just return null to
        // indicate no need to retrieve it again
        File file = new File(context.getExternalCacheDir(), fileName);

        // A file of at most 1 byte is the no-cover marker written below.
        if (file.exists() && file.length() <= 1) {
            return null;
        }

        // Without a path there is nothing to read, so null is returned and no marker is written.
        if (path == null) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        byte[] data;

        try {
            // This overload takes the path as a URI with request headers, here an empty map.
            mmr.setDataSource(path, new HashMap<>());
            data = mmr.getEmbeddedPicture();

            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Write compressed bitmap into cache file
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                // JPEG at quality 99 keeps the cached cover close to the decoded bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 99, compressed);

                writeCacheFile(context, compressed.toByteArray(), fileName);

            } else {
                // 1 byte file as a marker not to call MediaMetadataRetriever again
                // and avoid retrieving non-existing art
                writeCacheFile(context, new byte[1], fileName);
            }

            // cache artist & title for future use
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            // Both values are cached only when both exist; otherwise empty files are written,
            // which readCacheText returns as null.
            if (artist != null && title != null) {
                ActivityVlcPlayer.writeCacheText(context, artist, artistFileName);
                ActivityVlcPlayer.writeCacheText(context, title, titleFileName);

            } else {
                ActivityVlcPlayer.writeCacheText(context, "", artistFileName);
                ActivityVlcPlayer.writeCacheText(context, "", titleFileName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released whether reading succeeded or threw.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Cache name is a prefix letter, the file ID, "-" and a crypto flag, so plain and encrypted
     * copies of one file get separate entries. Example: ID 42, not crypto, gives "a42-0".
     */
    static String getArtistFileName(ResourceRow resource) {
        String enc = (resource.isCrypto() ? "1" : "0");

        return "a" + resource.getFileID() + "-" + enc;
    }

    static String getCoverFileName(ResourceRow resource) {
        String enc = (resource.isCrypto() ? "1" : "0");

        return "c" + resource.getFileID() + "-" + enc;
    }

    /**
     * Finds the current row by file ID, then returns the first media row after it. Example: tracks
     * [A media, B not media, C media] with current A: index 0, scan B then C, return C. Null if
     * current is missing, not found or last.
     */
    static ResourceRow findNextMedia(ResourceRow current, ArrayList tracks) {
        if (current == null || current.getFileID() < 0) {
            return null;
        }

        if (tracks == null || tracks.isEmpty()) {
            return null;
        }

        int next = -1;
        int totalItems = tracks.size();

        for (int i = 0, tracksSize = totalItems; i < tracksSize; i++) {
            ResourceRow row = (ResourceRow) tracks.get(i);

            if (row.getFileID() == current.getFileID()) {
                next = i;
                break;
            }
        }

        if (next < 0 || next == (tracks.size() - 1)) {
            return null;
        }

        next += 1;

        List<ResourceRow> subList = tracks.subList(next, tracks.size());

        for (ResourceRow sub : subList) {
            if (sub != null && sub.isMedia()) {
                return sub;
            }
        }

        return null;
    }

    /**
     * Finds the current row by file ID and scans backwards for the nearest media row before it.
     * Example: [A media, B not media, C] with current C: index 2, check B then A, return A. Null
     * when current is first or not found.
     */
    static ResourceRow findPreviousMedia(ResourceRow current, ArrayList tracks) {
        if (current == null || current.getFileID() < 0 || tracks == null || tracks.isEmpty()) {
            return null;
        }

        int currentIndex = -1;
        int totalItems = tracks.size();

        for (int i = 0, tracksSize = totalItems; i < tracksSize; i++) {
            ResourceRow row = (ResourceRow) tracks.get(i);

            if (row.getFileID() == current.getFileID()) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex <= 0) {
            return null;
        }

        List<ResourceRow> subList = tracks.subList(0, currentIndex);

        for (int i = subList.size() - 1; i >= 0; i--) {
            ResourceRow row;

            if (i < tracks.size()) {
                row = (ResourceRow) tracks.get(i);
            } else {
                continue;
            }

            if (row != null && row.isMedia()) {
                return row;
            }
        }

        return null;
    }

    static String getTitleFileName(ResourceRow resource) {
        String enc = (resource.isCrypto() ? "1" : "0");

        return "t" + resource.getFileID() + "-" + enc;
    }

    /**
     * Returns null when the file is missing, is the 1-byte no-cover marker, is read short or
     * cannot be decoded.
     */
    @Nullable
    static Bitmap loadCachedBitmap(Context context, String fileName) {
        File file = new File(context.getExternalCacheDir(), fileName);

        if (file.exists()) {
            int len = (int) file.length();

            if (len <= 1) {
                return null;
            }

            byte[] bufBytes = new byte[len];

            try {
                BufferedInputStream buf;
                int read;
                buf = new BufferedInputStream(new FileInputStream(file));
                // One read call is made; if it returns fewer bytes than the file length the method
                // gives null rather than a partial image.
                read = buf.read(bufBytes, 0, len);
                buf.close();

                if (read == len) {
                    Bitmap result = BitmapFactory.decodeByteArray(bufBytes, 0, len);

                    if (result != null) {
                        return result;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the whole file decoded as UTF-8, or null when the name is null, the file is empty or
     * missing, or reading fails.
     */
    static String readCacheText(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }

        String result = null;
        File file = new File(context.getExternalCacheDir(), fileName);
        // File.length() returns 0 for a missing file, so a missing file takes the same path as an
        // empty one.
        int len = (int) file.length();

        if (len != 0) {
            final byte[] bytes = new byte[len];
            FileInputStream inputStream;

            try {
                inputStream = new FileInputStream(file);
                int read = inputStream.read(bytes);
                inputStream.close();

                if (read > 0) {
                    result = new String(bytes, StandardCharsets.UTF_8);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Exceptions from starting the service are logged and the screen carries on; binding follows
     * in onCreate.
     */
    void startMediaService() {
        try {
            startService(new Intent(this,
                    ServiceMediaVlc.class));

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.writeLog("Couldn't start media service");
        }
    }

    /**
     * Asks the bound service to shut down, then stops the started service whether bound or not.
     */
    void stopMediaService() {
        if (bound) {
            mediaService.shutdownService();
        }

        Intent i = new Intent(this, ServiceMediaVlc.class);
        stopService(i);
    }

    /**
     * Used both as a click handler and by the fling gesture, which passes null for the view.
     */
    public void playNextTrack(View view) {
        if (bound) {
            mediaService.playNext();
        }
    }

    public void playPreviousTrack(View view) {
        if (bound) {
            mediaService.playPrevious();
        }
    }

    /**
     * Hands the texture view and the decor view's size to the service for a video resource. A zero
     * width means layout has not finished, so it returns without setting the flag and the layout
     * listener retries.
     */
    void attachVideoSurface() {
        if (resource != null && bound && !videoSurfaceSet && resource.isVideo()) {
            TextureView surface = findViewById(R.id.surface_video);
            DisplayMetrics dm = new DisplayMetrics();
            dm.widthPixels = getWindow().getDecorView().getWidth();
            dm.heightPixels = getWindow().getDecorView().getHeight();

            if (dm.widthPixels == 0) {
                AppUtils.writeLog("screen size error");
                return;
            }

            videoSurfaceSet = true;
            mediaService.setMediaSurface(surface, dm);
        }
    }

    /**
     * Uses the state's name and path as artist and title. For non-video resources it shows the
     * cover with 10 px rounded corners, or a placeholder when there is none. Then it sets the
     * titles and pushes the media to any cast session.
     */
    void updateCoverAndTitle(PreviewState state) {
        if (!bound) {
            return;
        }

        Bitmap cover = state.getBitmap();
        ImageView coverImage = findViewById(R.id.window_close_cover_image);

        if (resource != null && !resource.isVideo()) {
            coverImage.setVisibility(View.VISIBLE);

            if (cover != null) {
                RoundedBitmapDrawable roundedCover;
                roundedCover = RoundedBitmapDrawableFactory.create(getResources(), cover);
                roundedCover.setCornerRadius(10.0f);
                coverImage.setImageDrawable(roundedCover);

            } else {
                coverImage.setImageResource(R.drawable.vlc_no_cover);
            }
        }

        if (resource == null) {
            AppUtils.writeLog("setCoverImage: resource == null");
        }

        String resArtist = state.getName();
        String resTitle = state.getPath();
        TextView subTitle = findViewById(R.id.window_close_subtitle);

        if (resArtist != null && resTitle != null) {
            // Example: artist "A" and title "B" give "A  —  B" for both the subtitle and the
            // action bar.
            String subTitleText = resArtist + "  —  " + resTitle;

            setActionBarTitle(subTitleText);
            subTitle.setText(subTitleText);

        } else {
            // clean out sub title here
            subTitle.setText("");

            if (resource != null) {
                setActionBarTitle(resource.getFilename());

            } else {
                setActionBarTitle(getString(R.string.playing_title_default));
            }
        }

        loadCastMedia(resArtist, resTitle);
    }

    /**
     * Loads the current resource on the cast receiver at the local position, unless there is no
     * resource or session, or the receiver is already playing or paused. Example: position 0.5 of
     * 180000 ms starts the receiver at 90000.
     */
    void loadCastMedia(String artist, String title) {
        if (resource == null || castSession == null) {
            return;
        }

        RemoteMediaClient remoteClient;
        remoteClient = castSession.getRemoteMediaClient();

        if (remoteClient != null && (remoteClient.isPlaying() || remoteClient.isPaused())) {
            return;
        }

        AppUtils.writeLog("cast session live for " + resource.getFilename());

        String ext = resource.getExtension();
        MimeTypeMap mim = MimeTypeMap.getSingleton();
        String mime = null;

        if (!ext.isEmpty()) {
            mime = mim.getMimeTypeFromExtension(ext);
        }

        // With no extension or no known MIME type, the content is announced as "video/mp4".
        if (mime == null) {
            mime = "video/mp4";
        }

        MediaMetadata mediaMetadata;

        if (resource.isVideo()) {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        } else {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        }

        if (artist != null && title != null) {
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaMetadata.putString(MediaMetadata.KEY_ARTIST, artist);

            getCoverFileName(resource);

            String coverPath = getString(R.string.cover_url);

            // The cover image for the receiver comes from a fixed string resource.
            mediaMetadata.addImage(new WebImage(Uri.parse(coverPath)));

        } else {
            String filename = ResourceRow.getNameNoExt(resource.getFilename());
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, filename);
        }

        // The resource's download URL is what the receiver fetches.
        MediaInfo mediaInfo = new MediaInfo.Builder(resource.getDownloadUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(mediaMetadata)
                .setStreamDuration(mediaService.getLength())
                .build();

        if (remoteClient != null) {
            long playPos = (int) (mediaService.getPosition() * mediaService.getLength());
            AppUtils.writeLog("loading remote media client... pos=" + playPos);

            remoteClient.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setCurrentTime(playPos)
                    .build());
        }
    }

    /**
     * For video, shows a thumbnail through Glide when a URL is given and isCachedCover is false;
     * otherwise it hides the cover, and the texture is shown either way. For audio, the cover is
     * shown and the texture removed.
     */
    void updateCoverView(boolean isVideo, String thumbURL, boolean isCachedCover) {
        ImageView coverImage = findViewById(R.id.window_close_cover_image);
        TextureView videoSurface = findViewById(R.id.surface_video);

        if (isVideo) {
            if (thumbURL != null && !isCachedCover) {
                coverImage.setVisibility(View.VISIBLE);
                RequestBuilder coverRequest = buildCoverRequest(thumbURL);

                if (coverRequest != null) {
                    coverRequest.into(coverImage);
                }

            } else {
                coverImage.setVisibility(View.GONE);
            }

            videoSurface.setVisibility(View.VISIBLE);

        } else {
            // audio track
            coverImage.setVisibility(View.VISIBLE);
            videoSurface.setVisibility(View.GONE);
        }
    }

    /**
     * Reconciles the screen's resource with the service state. Not cached, not visible and not
     * selected is treated as stopped: reload our resource, or adopt the service's one. Same file
     * ID as our resource: only refresh views. Different ID, or no service resource: load ours. No
     * resource of our own: adopt the service's. Progress polling then starts.
     */
    void onPlayerStateChanged(PreviewState state) {
        ResourceRow stateResource = state.getResource();

        if (!state.isCached() && !state.isVisible() && !state.isSelected()) {
            // media playback stopped
            if (resource != null) {
                AppUtils.writeLog("media playback stopped");

                if (stateResource != null) {
                    AppUtils.writeLog("current track= " + stateResource.getFilename());
                }

                setActionBarTitle(resource.getFilename());
                updateCoverView(resource.isVideo(), null, false);

                mediaService.loadAndPlayTrack(resource, true);
            } else {
                if (stateResource == null) {
                    AppUtils.writeLog("media playback stopped and resource is not set");

                    // Nothing is known to play; progress polling is not started.
                    return;
                }

                resource = stateResource;
                setActionBarTitle(resource.getFilename());
                updateCoverView(resource.isVideo(), null, false);
                updateCoverAndTitle(state);
            }

        } else if (resource != null && stateResource != null &&
                resource.getFileID() == stateResource.getFileID()) {
            AppUtils.writeLog("play the item which is already playing: " +
                    resource.getFilename());

            updateCoverView(resource.isVideo(), resource.getThumbURL(), false);
            updateCoverAndTitle(state);

        } else if (resource != null && stateResource != null &&
                resource.getFileID() != stateResource.getFileID()) {
            AppUtils.writeLog("play another resource (switching record): " +
                    resource.getFilename());

            setActionBarTitle(resource.getFilename());
            updateCoverView(resource.isVideo(), resource.getThumbURL(), false);
            mediaService.loadAndPlayTrack(resource, true);

        } else if (resource != null) {
            AppUtils.writeLog("play new resource: " +
                    resource.getFilename());

            setActionBarTitle(resource.getFilename());
            updateCoverView(resource.isVideo(), resource.getThumbURL(), false);
            mediaService.loadAndPlayTrack(resource, true);

        } else {
            resource = stateResource;

            if (resource != null) {
                AppUtils.writeLog("setting player resource to " +
                        resource.getFilename());

                updateCoverView(resource.isVideo(), resource.getThumbURL(), true);
                updateCoverAndTitle(state);
            }
        }

        startProgressUpdates();
    }

    /**
     * Returns null when the activity is already destroyed, so callers must check before loading
     * into a view.
     */
    RequestBuilder buildCoverRequest(String path) {
        Context context = getApplicationContext();
        RequestOptions requestOptions = buildRequestOptions(context);

        if (isDestroyed()) {
            return null;
        }

        return GlideHelper.getGlide(context).asBitmap()
                .apply(requestOptions)
                .load(path);
    }

    /**
     * The corner radius is the player cover dimension in pixels, with no margin, applied to all
     * four corners.
     */
    static RequestOptions buildRequestOptions(Context context) {
        int width = Math.round(context.getResources().getDimension(R.dimen.player_cover_size));
        RoundedCornersTransformation transformation;

        transformation = new RoundedCornersTransformation(width, 0,
                RoundedCornersTransformation.CornerType.ALL);

        return new RequestOptions()
                .transform(transformation);
    }

    /**
     * A playlist extra replaces the current one with a copy; user info and resource change only
     * when present. The resource extra is removed so a later read keeps the current resource; the
     * playlist extra is removed after it reaches the service.
     */
    void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }

        ArrayList extra = intent.getParcelableArrayListExtra("com.garsanex.app.mediaPlaylist");

        if (extra != null) {
            if (playlist != null) {
                playlist.clear();
            }

            playlist = new ArrayList();
            playlist.addAll(extra);
        }

        UserInfo extraUserInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        ResourceRow extraResource = intent.getParcelableExtra("com.garsanex.app.imageResource");

        if (extraUserInfo != null) {
            userInfo = extraUserInfo;
        }

        if (extraResource != null) {
            resource = extraResource;
        }

        intent.removeExtra("com.garsanex.app.imageResource");
    }

    /**
     * Listens for four in-process broadcasts from the media service; registering also hides the
     * system UI and routes volume keys to the music stream.
     */
    void registerReceiver() {
        final WeakReference<ActivityVlcPlayer> activityRef = new WeakReference<>(this);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving after the activity is gone are ignored.
                if (activityRef.get() == null) {
                    return;
                }

                String action = intent.getAction();

                if (action != null) {
                    switch (action) {
                        case "com.garsanex.app.stop_media_on_quit":
                            stopPlaybackAndFinish(true);
                            break;

                        case "com.garsanex.app.mediaPrepared":
                            hideProgressBar();
                            break;

                        case "com.garsanex.app.setCoverImage":
                            // Cover updates need the service's state, so they are dropped until
                            // the service is bound.
                            if (!bound) {
                                AppUtils.writeLog("coverset: not bound yet!");
                                return;
                            }

                            updateCoverAndTitle(mediaService.buildPlaybackState());
                            break;

                        case "com.garsanex.app.prepareAndSetCover":
                            if (!bound) {
                                AppUtils.writeLog("coverset: not bound yet");
                                return;
                            }

                            PreviewState state = mediaService.buildPlaybackState();

                            // Adopts the service's current resource, then passes isDownloading()
                            // as the video flag and getLabel() as the thumbnail URL.
                            resource = state.getResource();
                            updateCoverView(state.isDownloading(), state.getLabel(), false);
                            updateCoverAndTitle(state);
                            break;

                        default:
                            AppUtils.writeLog("unknown broadcast message received: " + action);
                            break;
                    }
                }
            }
        };

        AppUtils.hideSystemUi(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garsanex.app.setCoverImage");
        intentFilter.addAction("com.garsanex.app.stop_media_on_quit");
        intentFilter.addAction("com.garsanex.app.mediaPrepared");
        intentFilter.addAction("com.garsanex.app.prepareAndSetCover");

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(broadcastReceiver, intentFilter);
    }
}
