/*
 * Plays audio and video tracks through LibVLC and mirrors playback in a media notification with
 * play/pause, previous, next, stop and loop buttons. Bound activities call methods such as
 * loadAndPlayTrack, setMediaSurface and seekTo through LocalBinder, while notification buttons
 * arrive as intent actions in onStartCommand. loadAndPlayTrack finds a URL, either a cached file
 * or one from an API request on a background executor, and then playTrack and playMedia build a
 * Media and start the player. The VLC event listener keeps the paused, buffering and prepared
 * flags and the notification in step with the player. Audio focus, a Wi-Fi lock and a phone-call
 * listener pause or resume playback around interruptions, and results reach the player activity
 * and browser as local broadcasts.
 */
package com.garsanex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.garsanex.api.DownloadInfo;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Implements IVLCVout.Callback so LibVLC reports surface creation for the TextureView attached in
 * setMediaSurface; createMediaPlayer adds the callback and releasePlayer removes it before
 * releasing the player.
 */
public class ServiceMediaVlc extends Service implements IVLCVout.Callback {
    /**
     * Returned from onBind; its getService hands bound clients this instance so they can call the
     * package-private playback methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * Created together with mediaPlayer in createMediaPlayer; releasePlayer treats a null libVlc
     * as nothing to release and skips the player release too.
     */
    private LibVLC libVlc = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Used from Android 12 on, while phoneStateListener serves older versions;
     * registerPhoneListener and unregisterPhoneListener choose between them by the same version
     * check.
     */
    private PhoneCallCallback telephonyCallback = null;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver stopReceiver;
    private NotificationCompat.Builder notificationBuilder = null;
    private ResourceRow currentTrack = null;
    private UserInfo userInfo = null;
    /**
     * cover is the full bitmap handed to clients through buildPlaybackState; scaledCover is the
     * notification-sized, rounded copy that updateCover derives from it, and it stays null when
     * that derivation fails.
     */
    private Bitmap cover = null, scaledCover = null;
    private long durationMs = 0;
    /**
     * paused starts true and is set by pausePlayback, playMedia and the Paused event; bound is
     * true between onBind or onRebind and onUnbind, and it controls the video track and whether
     * the stop-on-quit broadcast shuts the service down.
     */
    private boolean bound = false, paused = true, loop;
    /**
     * buffering follows VLC Buffering events, loading is true while loadAndPlayTrack resolves a
     * URL, and prepared lets onMediaPrepared broadcast only once per playMedia call.
     */
    private boolean buffering, loading, prepared;
    /**
     * Music stream volume recorded on a transient focus loss or on ducking, and written back when
     * focus is gained.
     */
    private int savedVolume = 0;
    private String title = null, artist = null, thumbUrl;
    /**
     * Raw list, filled only by setPlaylist, and passed as a parcelable list extra in the
     * notification intents and read by the next/previous lookups.
     */
    private ArrayList playlist = null;
    /**
     * Non-null only while a previous/next switch waits switchDelayMs; another press inside that
     * window cancels it and steps one track further.
     */
    private Handler pendingHandler = null;
    /**
     * Playback position as the 0..1 fraction used by MediaPlayer.getPosition and setPosition,
     * saved on pause or seek and restored on resume.
     */
    private float position = 0;
    /**
     * Static, so the notification channel is created at most once per process even if the service
     * is created again.
     */
    private static boolean channelCreated = false;
    private static final String channelId = AppUtils.appName + "_sound_channel";

    /**
     * Window in milliseconds in which repeated next/previous presses merge into one track switch.
     */
    private final int switchDelayMs = 350;

    /**
     * Full loss abandons focus and pauses; transient loss saves the volume and pauses; a duckable
     * loss keeps playing but saves the volume and sets the music stream to the fixed level 3 with
     * no flags; a gain writes back savedVolume and resumes only when the paused flag is false.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = (focusState) -> {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (focusState == AudioManager.AUDIOFOCUS_LOSS) {
            abandonAudioFocus();
            pausePlayback();
        }
        else if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Saved so that the later AUDIOFOCUS_GAIN branch can write the same level back.
            if (audioManager != null) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            pausePlayback();
        }
        else if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (audioManager != null) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
            }
        }
        else if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }

            if (!paused) {
                resumePlayback();
            }
        }
    };

    /**
     * Order matters here: stop without a notification refresh, drop the vout callback, detach
     * views while the player still exists, release the player, then release LibVLC; both fields
     * end null so the next playMedia or setMediaSurface builds a new pair.
     */
    private void releasePlayer() {
        if (libVlc == null) {
            return;
        }

        if (mediaPlayer != null) {
            stopPlayerQuietly();

            mediaPlayer.getVLCVout().removeCallback(this);
            detachVideoViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        libVlc.release();
        libVlc = null;
    }

    /**
     * Checks isHeld so pause, stop, error and shutdown paths can all call this whether or not the
     * lock was acquired.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // ----------------------------------------------

    private void abandonAudioFocus() {
        // On Android 8 and later, builds a request with the same usage, content type and listener
        // that requestAudioFocus uses; earlier versions abandon by listener.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        if (AppUtils.isAndroid8OrLater()) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            audioManager.abandonAudioFocusRequest(
                AudioFocusRequestFactory.newBuilder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            );
        }
        else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * wifiLock exists only after onBind has called createWifiLock, so before any client binds this
     * does nothing.
     */
    private void acquireWifiLock() {
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    /**
     * Hands bound clients this service instance so they can call its methods directly in the same
     * process.
     */
    class LocalBinder extends Binder {
        ServiceMediaVlc getService() {
            return ServiceMediaVlc.this;
        }
    }

    // ---------------------------------------------------------------

    private Notification buildNotification(RemoteViews collapsed, RemoteViews expanded, ResourceRow resource, boolean isPlaying) {
        // FLAG_UPDATE_CURRENT makes a reissued intent with the same request code and action
        // replace the extras of the existing PendingIntent; FLAG_IMMUTABLE is added only on the
        // versions AppUtils.isAndroid6OrLater accepts.
        int flags = AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // "open player" intent
        Intent onClickIntent = new Intent(this, ActivityVlcPlayer.class);
        // bring an already running player activity to the front instead of opening another one
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // check if userInfo exists
        if (userInfo != null) {
            onClickIntent.putExtra("com.garsanex.app.userinfo", userInfo);
        }

        // Only the notification's content intent carries this flag; the cover-image intent built
        // in buildRemoteViews does not.
        onClickIntent.putExtra("com.garsanex.app.mediaResetSurface", true);
        // needed for previous/next button support
        onClickIntent.putExtra("com.garsanex.app.imageResource", resource);

        if (playlist != null) {
            // put playlist, if it exists
            onClickIntent.putParcelableArrayListExtra("com.garsanex.app.mediaPlaylist", playlist);
        }

        // Request code 0 is shared with the cover-image intent from buildRemoteViews, so both
        // resolve to the same PendingIntent and the latest extras win.
        PendingIntent mainAppIntent = PendingIntent.getActivity(this, 0, onClickIntent, flags);
        // stop service when the notification is dismissed
        Intent stopIntent = new Intent(this, ServiceMediaVlc.class);
        stopIntent.setAction("com.garsanex.app.stopService");
        // Every service PendingIntent uses request code 0 but a different action, and intents with
        // different actions produce distinct PendingIntents.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, flags);

        // The builder is created once; later calls only swap the icon and views, so the content
        // and delete intents stay as first set, though FLAG_UPDATE_CURRENT refreshes the extras
        // they carry.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setCustomContentView(collapsed)
                    .setCustomBigContentView(expanded)
                    .setContentIntent(mainAppIntent)
                    .setDeleteIntent(pendingStopIntent)
                    .setOnlyAlertOnce(true)
                    .setVibrate(new long[]{0L})
                    .setSound(null)
                    .setWhen(0L)
                    .setOngoing(false)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            // Public lock-screen visibility and the decorated custom-view style are both applied
            // only when AppUtils.usesFileProvider() returns true.
            if (AppUtils.usesFileProvider()) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            if (AppUtils.usesFileProvider()) {
                notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
        }
        else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded);
        }

        return notificationBuilder.build();
    }

    // ---------------------------------------------------------------

    private void createNotificationChannel() {
        // Channels exist only from Android 8 on; this one has low importance, no sound, vibration
        // or badge, to match the silent settings on the notification builder.
        if (channelCreated || !AppUtils.isAndroid8OrLater()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence channelName = getString(R.string.app_name);
        String description = AppUtils.appName + " media channel";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(description);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        channelCreated = true;
    }

    /**
     * Undoes registerPhoneListener under the same conditions: on Android 12 and later it
     * unregisters only with the telephony-subscription feature and carrier privileges, and before
     * that it passes LISTEN_NONE to stop call-state callbacks.
     */
    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return;
        }

        if (AppUtils.isAndroid12OrLater()) {
            AppUtils.isAndroid13OrLater();
            if (telephonyCallback != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)) {
                if (telephonyManager.hasCarrierPrivileges()) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                }
            }
        }
        else {
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Unregisters first, so repeated onStartCommand calls leave a single active listener; before
     * Android 12 a ringing call pauses playback, and from 12 on PhoneCallCallback is registered on
     * the main executor only when the feature and carrier-privilege checks pass.
     */
    private void registerPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return;
        }

        unregisterPhoneListener();

        if (!AppUtils.isAndroid12OrLater()) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        pausePlayback();
                    }
                }
            };

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        else {
            AppUtils.isAndroid13OrLater();
            // Created even when the checks below fail, so unregisterPhoneListener repeats the same
            // checks before unregistering it.
            telephonyCallback = new PhoneCallCallback(this);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)) {
                if (telephonyManager.hasCarrierPrivileges()) {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
                }
            }
        }
    }

    // ---------------------------------------------------------------

    long getLength() {
        // Length in milliseconds as reported by VLC; seekTo divides by this value to turn
        // milliseconds into a fraction.
        return mediaPlayer == null ? 0 : mediaPlayer.getLength();
    }

    float getPosition() {
        // Fraction 0..1 of the current media, read live from the player rather than from the saved
        // position field.
        return mediaPlayer == null ? 0 : mediaPlayer.getPosition();
    }

    // ---------------------------------------------------------------

    void loadAndPlayTrack(final ResourceRow resource, final boolean resumePlayback) {
        // Sets currentTrack at once, so next/previous lookups start from the requested track even
        // before its URL is known; loading stays true until a URL is set or the lookup gives up.
        if (resource == null) {
            return;
        }

        loading = true;
        currentTrack = resource;

        // A downloaded copy skips the network: its absolute path becomes the download URL, which
        // playMedia treats as a plain file path, and the cover is read from the file on this
        // thread.
        if (resource.isOffline()) {
            // use cached/downloaded file if available
            File cachedFile = AppUtils.getCachedFile(this, resource);
            if (cachedFile != null && cachedFile.exists()) {
                resource.setDownloadUrl(cachedFile.getAbsolutePath());
                loadEmbeddedCover(resource);
                playTrack(resource);
                if (resumePlayback) {
                    // resumePlayback only chooses which broadcast the player activity receives,
                    // setCoverImage or prepareAndSetCover; playback starts either way.
                    broadcastAction("com.garsanex.app.setCoverImage");
                }
                else {
                    broadcastAction("com.garsanex.app.prepareAndSetCover");
                }

                loading = false;
                return;
            }
        }

        // The background and main-thread steps read the service back through this weak reference
        // and stop early if it has been collected.
        final WeakReference<ServiceMediaVlc> self = new WeakReference<>(this);
        final APIRequest api = new APIRequest(userInfo);
        // Each call gets its own executor, so the API request below runs off the main thread.
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = () -> {
            DownloadInfo downloadInfo = api.getFilePreview(resource);
            String downloadUrl;

            // The resource's own thumbnail URL is the default; a non-empty preview URL from the
            // API replaces it.
            thumbUrl = resource.getThumbURL();

            ServiceMediaVlc me = self.get();
            if (me == null) {
                loading = false;
                return;
            }

            if (downloadInfo == null) {
                downloadUrl = null;
            }
            else {
                String previewUrl = downloadInfo.getPreview();
                if (previewUrl != null && !previewUrl.isEmpty()) {
                    // store remote background url
                    thumbUrl = previewUrl;
                }

                String directUrl = downloadInfo.getDownload_url();
                downloadUrl = directUrl != null && !directUrl.isEmpty() ? directUrl : downloadInfo.getUrl();
            }

            // Metadata, the notification and the player are touched only on the main looper.
            handler.post(() -> {
                ServiceMediaVlc svc = self.get();
                if (svc == null) {
                    loading = false;
                    return;
                }

                // A mismatch is only logged; the requested resource still plays below.
                if (currentTrack != null) {
                    if (currentTrack.getFileID() != resource.getFileID()) {
                        // current track playback changed!
                        AppUtils.writeLog("warning! current track has changed to " + currentTrack.getFilename());
                    }
                }

                Bitmap coverBitmap = null;

                // With a thumbnail URL the notification icon loads asynchronously through Glide;
                // otherwise a cached cover file larger than one byte is decoded now, and files of
                // zero or one byte are skipped.
                if (self.get().thumbUrl != null && !self.get().thumbUrl.isEmpty()) {
                    self.get().loadNotificationIcon(self.get().thumbUrl);
                }
                else {
                    String mediaId = ActivityVlcPlayer.getCoverFileName(resource);
                    File cacheFile = new File(getExternalCacheDir(), mediaId);

                    if (cacheFile.exists() && cacheFile.length() > 1) {
                        coverBitmap = ActivityVlcPlayer.loadCachedBitmap(this, mediaId);
                    }

                    self.get().updateMetadata(resource, coverBitmap);
                }

                // Without a URL the track is not played, but the metadata and cover updates above
                // have already run.
                if (downloadUrl == null || self.get() == null) {
                    AppUtils.writeLog("!!! no url obtained for track " + resource.getFilename());
                    loading = false;
                    return;
                }

                resource.setDownloadUrl(downloadUrl);
                loading = false;

                // playTrack replaces whatever is playing, because playMedia stops an existing
                // player before setting new media.
                svc.playTrack(resource);

                if (resumePlayback) {
                    self.get().broadcastAction("com.garsanex.app.setCoverImage");
                }
                else {
                    self.get().broadcastAction("com.garsanex.app.prepareAndSetCover");
                }

                // no cover so far - extract it from streamed file
                if (coverBitmap == null && !resource.isVideo()) {
                    // fetch cover if thumb URL is null or empty
                    if (self.get().thumbUrl == null || self.get().thumbUrl.isEmpty()) {
                        fetchCoverFromUrl(downloadUrl, resource, resumePlayback);
                    }
                }
            });
        };

        executor.execute(runnable);
    }

    /**
     * Extracts the embedded cover on the calling thread, which is used for local cached files;
     * videos pass a null cover and updateMetadata then decides whether to clear the icon.
     */
    void loadEmbeddedCover(final ResourceRow resource) {
        final String downloadUrl = resource.getDownloadUrl();
        Bitmap coverBitmap = null;

        if (downloadUrl != null && !resource.isVideo()) {
            // extract the embedded cover
            coverBitmap = ActivityVlcPlayer.loadCover(this, downloadUrl, resource);
        }

        updateMetadata(resource, coverBitmap);
    }

    /**
     * PreviewState fields are reused to carry playback state, so readers must map them the same
     * way: downloading means the track is video, cached means playing, visible means paused,
     * selected means busy, progress is the 0..1 position, timestamp the duration, name the artist,
     * path the title and label the thumbnail URL.
     */
    PreviewState buildPlaybackState() {
        PreviewState state = new PreviewState();
        state.setResource(currentTrack);
        state.setItems(playlist);
        state.setUserInfo(userInfo);
        state.setDownloading(currentTrack != null && currentTrack.isVideo());
        // isPlaying requires the player to report playing and the paused flag to be false, so a
        // player still starting after playMedia reads as not playing here.
        state.setCached(isPlaying());
        state.setVisible(paused);
        state.setSelected(buffering || loading);
        state.setProgress(position);
        state.setTimestamp(durationMs);
        state.setName(artist);
        state.setPath(title);

        state.setLabel(thumbUrl);
        state.setBitmap(cover);

        return state;
    }

    /**
     * Called twice per notification update, once for the collapsed layout and once for the
     * expanded layout; only the expanded one wires previous and next, and a failed getActivity
     * just leaves the cover unclickable.
     */
    RemoteViews buildRemoteViews(RemoteViews views, ResourceRow resource, boolean isPlaying, boolean expanded) {
        int flags = AppUtils.isAndroid6OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // "open player" intent
        Intent onClickIntent = new Intent(this, ActivityVlcPlayer.class);
        // bring an already running player activity to the front instead of opening another one
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // check if userInfo exists
        if (userInfo != null) {
            onClickIntent.putExtra("com.garsanex.app.userinfo", userInfo);
        }

        // needed for previous/next button support
        onClickIntent.putExtra("com.garsanex.app.imageResource", resource);

        if (playlist != null) {
            // put playlist, if it exists
            onClickIntent.putParcelableArrayListExtra("com.garsanex.app.mediaPlaylist", playlist);
        }

        PendingIntent pendingActivityIntent = null;
        try {
            pendingActivityIntent = PendingIntent.getActivity(this, 0, onClickIntent, flags);
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.writeLog("[msvc] couldn't run getActivity(): " + e.getMessage());
        }

        // create Play/Pause button intent
        Intent playPauseIntent = new Intent(this, ServiceMediaVlc.class);
        playPauseIntent.setAction("com.garsanex.app.playPauseTrack");
        PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 0, playPauseIntent, flags);

        // create Prev button intent
        Intent playPrevIntent = new Intent(this, ServiceMediaVlc.class);
        playPrevIntent.setAction("com.garsanex.app.playPrevTrack");
        PendingIntent pendingPlayPrevIntent = PendingIntent.getService(this, 0, playPrevIntent, flags);

        // create Next button intent
        Intent playNextIntent = new Intent(this, ServiceMediaVlc.class);
        playNextIntent.setAction("com.garsanex.app.playNextTrack");
        PendingIntent pendingPlayNextIntent = PendingIntent.getService(this, 0, playNextIntent, flags);

        // create Stop button intent
        Intent stopIntent = new Intent(this, ServiceMediaVlc.class);
        stopIntent.setAction("com.garsanex.app.stopService");
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, flags);

        // create Loop toggle button intent
        Intent loopIntent = new Intent(this, ServiceMediaVlc.class);
        loopIntent.setAction("com.garsanex.app.loopPlayback");
        PendingIntent pendingLoopIntent = PendingIntent.getService(this, 0, loopIntent, flags);

        // format button icon to change based on the playstate
        if (isPlaying) {
            // show pause icon
            views.setImageViewResource(R.id.imageButtonPlayPause, R.drawable.ic_pause);
        }
        else {
            // show play icon
            views.setImageViewResource(R.id.imageButtonPlayPause, R.drawable.ic_play);
        }

        if (pendingActivityIntent != null) {
            views.setOnClickPendingIntent(R.id.imageSong, pendingActivityIntent);
        }

        views.setOnClickPendingIntent(R.id.imageButtonPlayPause, pendingPlayPauseIntent);

        if (expanded) {
            // expanded view supports next/previous buttons
            views.setOnClickPendingIntent(R.id.imageButtonPlayPrev, pendingPlayPrevIntent);
            views.setOnClickPendingIntent(R.id.imageButtonPlayNext, pendingPlayNextIntent);
        }

        views.setOnClickPendingIntent(R.id.imageButtonStop, pendingStopIntent);
        views.setOnClickPendingIntent(R.id.imageButtonPlayLoop, pendingLoopIntent);

        // Alpha runs from 0 to 255, so the loop icon is fully opaque when looping and about 40
        // percent opaque when not.
        if (loop) {
            // if loop is active, show the opaque button icon
            views.setInt(R.id.imageButtonPlayLoop, "setImageAlpha", 255);
        }
        else {
            // if loop is off, show a faded icon
            views.setInt(R.id.imageButtonPlayLoop, "setImageAlpha", 100);
        }

        // set song title and artist
        if (title != null && artist != null) {
            views.setViewVisibility(R.id.textSongName, View.VISIBLE);
            views.setTextViewText(R.id.textSongArtist, artist);
            views.setTextViewText(R.id.textSongName, title);
        }

        else {
            views.setTextViewText(R.id.textSongArtist, ResourceRow.getNameNoExt(resource.getFilename()));
            views.setTextViewText(R.id.textSongName, "");
            views.setViewVisibility(R.id.textSongName, View.GONE);
        }

        // set cover if exists
        if (scaledCover == null) {
            views.setImageViewResource(R.id.imageSong, R.drawable.ic_incognito);
        }
        else {
            views.setImageViewBitmap(R.id.imageSong, scaledCover);
        }

        return views;
    }

    // ---------------------------------------------------------------

    boolean isBuffering() {
        // Counts both VLC buffering and the URL lookup in loadAndPlayTrack as busy.
        return buffering || loading;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && (mediaPlayer.isPlaying() && !paused);
    }

    // switch running state to prepared, only once
    void onMediaPrepared() {
        // playMedia resets prepared, so only the first 100 percent Buffering event after each new
        // media broadcasts mediaPrepared; later ones are ignored.
        if (prepared) {
            return;
        }

        prepared = true;
        broadcastAction("com.garsanex.app.mediaPrepared");
    }

    // ---------------------------------------------------------------

    void fetchCoverFromUrl(final String downloadUrl, final ResourceRow resource, final boolean resumePlayback) {
        // Decodes the embedded cover from the streamed URL on a fresh executor, then on the main
        // thread updates metadata and notifies both the player activity and the browser.
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<ServiceMediaVlc> self = new WeakReference<>(this);

        Runnable runnable = () -> {
            // load embedded cover if available
            Bitmap coverBitmap = ActivityVlcPlayer.loadCover(this, downloadUrl, resource);

            handler.post(() -> {
                if (self.get() == null) {
                    return;
                }

                self.get().updateMetadata(resource, coverBitmap);

                if (resumePlayback) {
                    self.get().broadcastAction("com.garsanex.app.setCoverImage");
                }
                else {
                    self.get().broadcastAction("com.garsanex.app.prepareAndSetCover");
                }

                self.get().broadcastBrowserAction("com.garsanex.app.dataChanged");
            });
        };

        executor.execute(runnable);
    }

    /**
     * Saves the fraction so resumePlayback can seek back to it, and releases the Wi-Fi lock but
     * keeps audio focus; the non-playing notification update also takes the service out of the
     * foreground.
     */
    void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            position = mediaPlayer.getPosition();
        }

        releaseWifiLock();
        paused = true;
        updateNotification(currentTrack, false, 6);
    }

    void resumePlayback() {
        // Returns early when there is no player or it is already playing unpaused; if focus is
        // refused, playback stays paused.
        if (mediaPlayer == null || mediaPlayer.isPlaying() && !paused) {
            return;
        }

        if (!requestAudioFocus()) {
            return;
        }

        // Only a paused player is repositioned, to the fraction saved by pausePlayback or seekTo;
        // stop paths set paused false, so after a stop this seek is skipped.
        if (paused) {
            mediaPlayer.setPosition(position);
        }

        paused = false;

        acquireWifiLock();
        mediaPlayer.play();
        updateNotification(currentTrack, true, 4);
    }

    /**
     * Clears the buffering flag and posts a non-playing notification before playMedia starts; the
     * Playing event later switches the notification to playing.
     */
    void playTrack(ResourceRow resource) {
        buffering = false;
        updateNotification(resource, false, 3);
        playMedia(resource);
    }

    /**
     * Debounced switch. For example, with A playing: a press at 0 ms finds B and schedules it for
     * 350 ms; a press at 200 ms cancels that, sets currentTrack to B and recurses, finds C and
     * schedules C at 550 ms, so only C is loaded.
     */
    void playNext() {
        if (loading) {
            return;
        }

        final ResourceRow nextRowItem = ActivityVlcPlayer.findNextMedia(currentTrack, playlist);

        if (nextRowItem == null) {
            // no next item available
            return;
        }

        if (pendingHandler == null) {
            // Clears pendingHandler first so the next press opens a new window, then stops the
            // current player, zeroes progress and loads the chosen track with the
            // prepareAndSetCover broadcast.
            Runnable launchNext = () -> {
                if (pendingHandler != null) {
                    pendingHandler.removeCallbacksAndMessages(null);
                }
                pendingHandler = null;

                stopPlayback();

                resetProgress();

                loadAndPlayTrack(nextRowItem, false);
            };

            // new Handler() binds to the calling thread's Looper, so callers must be on a Looper
            // thread.
            pendingHandler = new Handler();
            pendingHandler.postDelayed(launchNext, switchDelayMs);
        }
        else {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
            currentTrack = nextRowItem;

            playNext();
        }
    }

    /**
     * Mirrors playNext with findPreviousMedia: presses inside the delay window step back one more
     * track each and only the final choice is loaded.
     */
    void playPrevious() {
        if (loading) {
            return;
        }

        final ResourceRow previousItem = ActivityVlcPlayer.findPreviousMedia(currentTrack, playlist);

        if (previousItem == null) {
            // no previous track available
            return;
        }

        if (pendingHandler == null) {
            Runnable launchPrevious = () -> {
                if (pendingHandler != null) {
                    pendingHandler.removeCallbacksAndMessages(null);
                }
                pendingHandler = null;

                stopPlayback();

                resetProgress();

                loadAndPlayTrack(previousItem, false);
            };

            pendingHandler = new Handler();
            pendingHandler.postDelayed(launchPrevious, switchDelayMs);
        }
        else {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
            currentTrack = previousItem;

            playPrevious();
        }
    }

    /**
     * Clears the duration and saved fraction so the next track does not start from the previous
     * track's position.
     */
    void resetProgress() {
        durationMs = 0;
        position = 0;
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers registered for the action
     * inside this process.
     */
    void broadcastAction(String action) {
        Intent intent = new Intent(this, ActivityVlcPlayer.class);
        intent.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastBrowserAction(String action) {
        Intent intent = new Intent(this, ActivityBrowser.class);
        intent.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notification covers within the large-icon bounds, or with a non-positive size, are only
     * rounded; larger ones are scaled to the icon width keeping aspect ratio, e.g. 1000x500 with a
     * 64 px width gives 64 and 64/2.0 = 32; any failure leaves scaledCover null.
     */
    void updateCover(Bitmap coverBitmap, String title, String artist) {
        cover = coverBitmap;
        float roundness = getResources().getDimension(R.dimen.thumb_roundness);

        if (cover != null) {
            // scale large cover to notification cover width
            int originalWidth = cover.getWidth();
            int originalHeight = cover.getHeight();
            int boundWidth = getResources().getDimensionPixelSize(
                android.R.dimen.notification_large_icon_width);
            int boundHeight = getResources().getDimensionPixelSize(
                android.R.dimen.notification_large_icon_height);

            if (originalHeight <= 0 || originalWidth <= 0 || (originalWidth <= boundWidth && originalHeight <= boundHeight)) {
                try {
                    scaledCover = AppUtils.roundCorners(cover, roundness);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    scaledCover = null;
                }
            }
            else {
                int dstWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int dstHeight = (int) (dstWidth / ((float) originalWidth / originalHeight));

                try {
                    scaledCover = AppUtils.scaleBitmap(cover, dstWidth, dstHeight);
                    scaledCover = AppUtils.roundCorners(scaledCover, roundness);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    scaledCover = null;
                }
            }
        }
        else {
            scaledCover = null;
        }

        // Callers that pass null, such as the Glide callbacks, clear the title and artist, so the
        // notification falls back to the filename.
        this.title = title;
        this.artist = artist;

        // Refreshes the notification with the player's live playing state, or as not playing when
        // there is no player.
        if (mediaPlayer != null) {
            updateNotification(currentTrack,
                mediaPlayer.isPlaying(), 1);
        }
        else {
            updateNotification(currentTrack, false, 2);
        }
    }

    /**
     * Keeps the service's flags and notification in step with VLC events; it has no effect before
     * a player exists, so createMediaPlayer calls it after building the player.
     */
    void setupEventListener() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    // At the end of a track, looping replays the same track; autoplay without
                    // looping starts the debounced playNext; with neither, playback stays stopped
                    // with focus abandoned.
                    case MediaPlayer.Event.EndReached:
                    {
                        buffering = false;
                        stopPlayback();
                        abandonAudioFocus();

                        boolean autoplay = ActivitySettings.isAutoplaySett(userInfo);
                        AppUtils.writeLog("end reached; loop=" + loop + "; autoplay=" + autoplay);

                        if (!loop && autoplay) {
                            playNext();
                            broadcastAction("com.garsanex.app.prepareAndSetCover");
                        }
                        else if (loop) {
                            // playTrack goes through playMedia, which resets position and
                            // prepared, so the loop starts from the beginning.
                            playTrack(currentTrack);
                        }

                        break;
                    }

                    // On a playback error the Wi-Fi lock and audio focus are released, the
                    // notification shows not playing and a toast is shown; the track is not
                    // retried.
                    case MediaPlayer.Event.EncounteredError:
                    {
                        AppUtils.writeLog("event: media error");

                        buffering = false;
                        releaseWifiLock();
                        abandonAudioFocus();
                        updateNotification(currentTrack, false, 7);
                        AppUtils.showServiceToast(ServiceMediaVlc.this, R.string.error_media_play);
                        break;
                    }

                    case MediaPlayer.Event.Vout:
                    {
                        buffering = false;
                        break;
                    }

                    case MediaPlayer.Event.Buffering:
                    {
                        float bufferingPercent = event.getBuffering();
                        // Any percentage under 100 counts as buffering; exactly 100.0 also marks
                        // the media as prepared.
                        buffering = bufferingPercent < 100.0;

                        if (bufferingPercent == 100.0) {
                            // "media playback started" event
                            onMediaPrepared();
                        }

                        break;
                    }

                    case MediaPlayer.Event.Paused:
                    {
                        updateNotification(currentTrack, false, 8);
                        paused = true;
                        break;
                    }

                    case MediaPlayer.Event.Playing:
                    {
                        paused = false;
                        buffering = false;
                        updateNotification(currentTrack, true, 9);
                        break;
                    }

                    case MediaPlayer.Event.Stopped:
                    {
                        updateNotification(currentTrack, false, 10);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Converts milliseconds into VLC's 0..1 fraction, e.g. 30000 ms of a 120000 ms track gives
     * 0.25, and stores it so a later resume seeks to the same place.
     */
    void seekTo(long positionMs) {
        if (mediaPlayer == null) {
            return;
        }

        try {
            float seekPos = (float)positionMs / getLength();
            mediaPlayer.setPosition(seekPos);
            position = seekPos;
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the player if needed, ignores calls without usable display metrics, attaches the
     * TextureView only when no views are attached, and always refreshes the video surfaces.
     */
    public void setMediaSurface(TextureView textureView, DisplayMetrics metrics) {
        AppUtils.writeLog("setMediaSurface...");

        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
        }

        if (mediaPlayer == null) {
            AppUtils.writeLog("player is null!!!1");
            return;
        }

        if (metrics == null || metrics.widthPixels == 0 || metrics.heightPixels == 0) {
            return;
        }

        IVLCVout vlcVout = mediaPlayer.getVLCVout();

        if (textureView != null && !vlcVout.areViewsAttached()) {
            vlcVout.setVideoView(textureView);
        }

        // setVideoView does not attach by itself, so areViewsAttached is still false here until
        // attachViews runs below.
        if (textureView != null && !vlcVout.areViewsAttached()) {
            // size the view to the display
            ViewGroup.LayoutParams viewParams = textureView.getLayoutParams();
            viewParams.width = metrics.widthPixels;
            viewParams.height = metrics.heightPixels;
            AppUtils.writeLog("setWindowSize: w=" + metrics.widthPixels + "; h=" + metrics.heightPixels);

            if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                vlcVout.setWindowSize(metrics.widthPixels, metrics.heightPixels);
            }

            vlcVout.attachViews();
        }

        mediaPlayer.updateVideoSurfaces();
    }

    /**
     * Requires a non-empty URL; it resets paused, position and prepared for the new media, then
     * reuses the existing player after stopping it or creates one.
     */
    private void playMedia(ResourceRow resource) {
        if (resource == null) {
            return;
        }

        String downloadUrl = resource.getDownloadUrl();
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            AppUtils.writeLog("no URL set!");
            return;
        }

        currentTrack = resource;
        paused = true;
        position = 0;
        prepared = false;

        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
        }
        else {
            stopPlayback();
        }

        if (mediaPlayer == null) {
            return;
        }

        Uri mediaUri = Uri.parse(downloadUrl);
        Media media;

        if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") || downloadUrl.startsWith("rtsp://")) {
            media = new Media(libVlc, mediaUri);
        }

        else if (downloadUrl.startsWith("file://")) {
            media = new Media(libVlc, downloadUrl.substring(7));
        }

        else {
            // assume it's a file path
            media = new Media(libVlc, downloadUrl);
        }

        // Enables hardware decoding without forcing it.
        media.setHWDecoderEnabled(true, false);

        media.addOption(":clock-jitter=0");
        media.addOption(":clock-synchro=0");

        // Video is decoded only for video tracks while a client is bound; onBind, onRebind and
        // detachVideoViews change this later.
        boolean setVideoEnabled = currentTrack.isVideo() && bound;
        mediaPlayer.setVideoTrackEnabled(setVideoEnabled);
        mediaPlayer.setMedia(media);
        // The player keeps its own reference after setMedia, so the local reference is released
        // here.
        media.release();

        durationMs = media.getDuration();

        mediaPlayer.play();
    }

    /**
     * Returns true when there is no AudioManager so playback can still start; delayed gain is
     * accepted on request, but only AUDIOFOCUS_REQUEST_GRANTED counts, so a delayed answer makes
     * resumePlayback return without playing.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            // no audio available; let it play without it then
            return true;
        }

        int result;

        if (AppUtils.isAndroid8OrLater()) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

            result = audioManager.requestAudioFocus(
                AudioFocusRequestFactory.newBuilder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            );
        }
        else {
            result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Glide loads the bitmap asynchronously; both listener callbacks go to updateCover, with a
     * null bitmap on failure, and returning false leaves Glide's normal handling in place.
     */
    void loadNotificationIcon(String imageUrl) {
        try {
            Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        updateCover(resource, null, null);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        updateCover(null, null, null);
                        return false;
                    }
                })
                .submit();
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.writeLog("couldn't set notification icon: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------

    void setPlaylist(ArrayList resources) {
        // clear() empties the previous list object itself, so anyone still holding it sees it
        // empty; the playlist then becomes a new copy of the given items.
        if (playlist != null) {
            playlist.clear();
        }

        playlist = new ArrayList<ResourceRow>();
        playlist.addAll(resources);
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Replaces any earlier receiver, so repeated onStartCommand calls keep exactly one registered;
     * the stop-on-quit message shuts the service down only when no client is bound.
     */
    void registerStopReceiver() {
        if (stopReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        }

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                    if ("com.garsanex.app.stop_media_on_quit".equals(action)) {
                        if (!bound) {
                            shutdownService();
                        }
                    }
                    else {
                        AppUtils.writeLog("(svc) unknown broadcast message received: " + action);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garsanex.app.stop_media_on_quit");
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, intentFilter);
    }

    /**
     * Unlike stopPlayerQuietly, this also posts a non-playing notification; both set paused false,
     * release the Wi-Fi lock and abandon audio focus.
     */
    void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        paused = false;
        releaseWifiLock();
        abandonAudioFocus();
        updateNotification(currentTrack, false, 5);
    }

    /**
     * Used by releasePlayer, where the notification is about to be removed anyway.
     */
    void stopPlayerQuietly() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        paused = false;
        releaseWifiLock();
        abandonAudioFocus();
    }

    /**
     * Releases the player, LibVLC, Wi-Fi lock and phone listener, cancels a pending track switch
     * and removes the notification; the service object stays, and a later playMedia builds a new
     * player.
     */
    void shutdownService() {
        releasePlayer();
        releaseWifiLock();
        unregisterPhoneListener();

        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
        }

        pendingHandler = null;
        stopForeground(true);
    }

    /**
     * Audio tracks read title and artist from cached text files, treating empty text as null;
     * video tracks clear the cover only when no thumbnail URL is set, so a Glide-loaded thumbnail
     * is not overwritten.
     */
    void updateMetadata(ResourceRow resource, Bitmap coverBitmap) {
        if (!resource.isVideo()) {
            // audio file: look up stored title and artist
            String resourceId = ActivityVlcPlayer.getTitleFileName(resource);
            String resourceArtistId = ActivityVlcPlayer.getArtistFileName(resource);

            String title = ActivityVlcPlayer.readCacheText(this, resourceId);
            String artist = ActivityVlcPlayer.readCacheText(this, resourceArtistId);

            if (title == null || title.isEmpty()) {
                title = null;
            }

            if (artist == null || artist.isEmpty()) {
                artist = null;
            }

            this.title = title;
            this.artist = artist;

            updateCover(coverBitmap, title, artist);
        }
        else {
            // video file: only reset cover if the url isn't set yet
            if (thumbUrl == null) {
                updateCover(null, null, null);
            }
        }
    }

    /**
     * Builds fresh views on each call; when the settings switch is off nothing is posted, because
     * the notification reaches the screen only through startForeground.
     */
    void updateNotification(ResourceRow resource, boolean isPlaying, int sourceId) {
        if (resource == null) {
            return;
        }

        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.notification_collapsed);
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expanded);

        RemoteViews customCollapsedView = buildRemoteViews(collapsedView, resource, isPlaying, false);
        RemoteViews customExpandedView = buildRemoteViews(expandedView, resource, isPlaying, true);
        Notification notification = buildNotification(customCollapsedView, customExpandedView, resource, isPlaying);

        // A single fixed id, so each update replaces the same notification.
        int notificationId = 1872;

        if (ActivitySettings.isMediaPlaybackNotification(userInfo)) {
            // we only show the notification on screen if it's enabled in Settings
            if (AppUtils.isAndroid12OrLater()) {
                // From Android 12 on, the system can refuse a foreground start, for example from
                // the background, so the exception is caught and logged.
                try {
                    startForeground(notificationId, notification);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("couldn't show media notification (Android 12+)");
                }
            }
            else {
                startForeground(notificationId, notification);
            }
        }

        // when not playing, leave the foreground state but keep the notification
        if (!isPlaying) {
            stopForeground(false);
        }

    }

    /**
     * Creates the Wi-Fi lock on the first bind and re-enables the video track for video media now
     * that a view can show it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        createWifiLock();

        // "resume" video playback
        if (mediaPlayer != null && currentTrack != null) {
            mediaPlayer.setVideoTrackEnabled(currentTrack.isVideo() && bound);
        }

        return binder;
    }

    /**
     * shutdownService already clears pendingHandler; the receiver is unregistered last, and a
     * failure there is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdownService();

        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
        }

        pendingHandler = null;

        if (stopReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached instead of onBind because onUnbind returns true, so the Wi-Fi lock creation in
     * onBind is not repeated here.
     */
    @Override
    public void onRebind(Intent intent) {
        bound = true;

        if (mediaPlayer != null && currentTrack != null) {
            mediaPlayer.setVideoTrackEnabled(currentTrack.isVideo());
        }
    }

    /**
     * Dispatches the notification button actions; after any start, including one with a null
     * intent, it ensures the channel, phone listener and stop receiver exist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "com.garsanex.app.playPauseTrack":
                        if (isPlaying()) {
                            pausePlayback();
                        }
                        else {
                            resumePlayback();
                        }
                        break;

                    case "com.garsanex.app.playNextTrack":
                        if (playlist != null) {
                            playNext();
                        }
                        break;

                    case "com.garsanex.app.playPrevTrack":
                        if (playlist != null) {
                            playPrevious();
                        }
                        break;

                    case "com.garsanex.app.stopService":
                        shutdownService();
                        // This service's own stop receiver also hears the broadcast and calls
                        // shutdownService again when unbound, which then returns early because
                        // LibVLC is already released.
                        broadcastAction("com.garsanex.app.stop_media_on_quit");
                        break;

                    case "com.garsanex.app.loopPlayback":
                        // Toggles looping and redraws the loop button's opacity with the current
                        // playing state.
                        loop = !loop;
                        updateNotification(currentTrack, isPlaying(), 11);
                        break;

                }
            }
        }

        createNotificationChannel();
        registerPhoneListener();
        registerStopReceiver();

        // This tells the system to recreate the service after it's been killed.
        return Service.START_STICKY;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        // Pushes the new surface to VLC so video output starts on it.
        if (mediaPlayer != null) {
            mediaPlayer.updateVideoSurfaces();
        }
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Disables video decoding and detaches the TextureView so no view is held while unbound; audio
     * keeps playing.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        detachVideoViews();
        return true; // prepare for onRebind
    }

    // ---------------------------------------------------------------

    MediaPlayer createMediaPlayer() {
        ArrayList<String> options = new ArrayList<>();
        options.add("--audio-resampler=soxr");

        try {
            libVlc = new LibVLC(this, options);
        }
        catch (IllegalStateException e) {
            AppUtils.writeLog("Failed to load VLC library: " + e.getMessage());
            return null;
        }

        try {
            mediaPlayer = new MediaPlayer(libVlc);
        }
        catch (Exception e) {
            AppUtils.writeLog("ex2: " + e.getMessage());
        }

        if (mediaPlayer == null) {
            AppUtils.writeLog("mplayer=null!");
        }

        try {
            mediaPlayer.getVLCVout().addCallback(this);
        }
        catch (Exception e) {
            AppUtils.writeLog("ex3: " + e.getMessage());
        }

        setupEventListener();

        return mediaPlayer;
    }

    /**
     * Created once; not reference-counted, so one release undoes any number of acquire calls made
     * by resumePlayback.
     */
    void createWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.example.app.mediaWifiLock");
                wifiLock.setReferenceCounted(false);
            }
        }
    }

    /**
     * Turns the video track off before detaching, and detaches only when views are attached, so
     * calls from onUnbind and releasePlayer can repeat.
     */
    void detachVideoViews() {
        if (mediaPlayer != null) {
            mediaPlayer.setVideoTrackEnabled(false);
            IVLCVout vlcVout = mediaPlayer.getVLCVout();

            if (vlcVout.areViewsAttached()) {
                vlcVout.detachViews();
            }
        }
    }

}
