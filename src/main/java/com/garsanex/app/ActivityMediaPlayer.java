/*
 * Plays one audio or video row at a time through a media service that it both starts and binds,
 * and mirrors that service's state on screen. A row, an optional playlist and user info come in
 * through an Intent or saved state. loadCurrentRow resolves where to play from: a local offline
 * file directly, or a URL fetched in the background. It then hands the row to the service, or
 * parks it in pendingRow until onServiceConnected runs. Progress is polled every 333 ms, and
 * service events arrive as broadcasts. Video is drawn on a TextureView whose Surface is given to
 * the service once, guarded by surfaceSet.
 */
package com.garsanex.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garsanex.api.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ui.dialog.sheet.BookmarkBottomSheetDialog;

/**
 * Activity for our media player/ previewer
 */
public class ActivityMediaPlayer extends AppCompatActivity
        implements TextureView.SurfaceTextureListener {
    /**
     * Handles the three actions the service broadcasts; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    private ServiceConnection serviceConnection;
    /**
     * Stops showAlbumArt from loading the cover twice for one row. It is reset to false whenever a
     * different row is chosen, and set to true once loading finishes or the row turns out to be a
     * video.
     */
    private boolean artLoaded = false;
    /**
     * Safe to call only while serviceBound is true. onServiceDisconnected clears just the flag, so
     * this reference keeps pointing at the old service.
     */
    private ServiceMedia mediaService = null;
    private String title = null;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy. Service calls check it
     * first, except the surface callbacks, which test mediaService for null instead.
     */
    private boolean serviceBound = false;
    /**
     * A row that loadCurrentRow could not start because the service was not yet bound.
     * onServiceConnected loads it and clears this field.
     */
    private ResourceRow pendingRow = null;
    /**
     * Position and duration in milliseconds, as read from the service by the progress loop. They
     * are reset to 0 on a track change and kept across recreation through the saved state.
     */
    private int position = 0;
    private int duration = 0;

    /**
     * Decides the layout through isVideoOffline(): video rows get the TextureView and the single
     * overlay button, other rows get the cover image and the audio control strip.
     */
    ResourceRow currentRow;
    /**
     * Used only to find the next and previous media rows by file id. It is replaced by the Intent
     * extra or by the restored state.
     */
    private ArrayList<ResourceRow> playlist = new ArrayList<>();
    /**
     * Passed to the service, to the URL fetcher and to every menu action.
     */
    UserInfo userInfo;

    /**
     * Selects the menu resource, and makes the home button finish instead of going back.
     */
    private boolean previewMode = false;

    // are ui controls visible
    private boolean controlsVisible = true;

    // our video surface
    private Surface surface = null;

    /**
     * Built only once userInfo is known. While it is null, startPlayback cannot resolve a row that
     * has no local file.
     */
    MediaUrlFetcher urlFetcher;

    // is surface set?
    private boolean surfaceSet = false;

    // drives the periodic progress updates
    private final Handler mHandler = new Handler();

    /**
     * Holds "artist  -  title" filled in by loadArtwork, or null when either tag is missing; a
     * null value hides the tag view.
     */
    private String id3Title = "";


    /**
     * Loads album art (and ID3 info)
     * album_art == url to the file
     *
     * @param album_art Can be either a regular url, or local filename
     * @return either the loaded bitmap or null
     */
    private Bitmap loadArtwork(String album_art) {
        // A null location returns early, before any retriever is created.
        if (album_art == null) {
            return null;
        }

        Bitmap bitmapAlbumCover = null;
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();

        try {
            // Uses the overload that takes a location plus request headers; here the header map is
            // empty.
            metaRetriver.setDataSource(album_art, new HashMap());

            // getEmbeddedPicture gives null when the file has no picture, and decodeByteArray can
            // still give null if the bytes do not decode.
            byte[] art = metaRetriver.getEmbeddedPicture();
            if (art != null) {
                bitmapAlbumCover = BitmapFactory.decodeByteArray(art, 0, art.length);
            }

            String artist = metaRetriver
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String songTitle = metaRetriver
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            // Both tags are required. For example, artist "A" and title "B" give "A  -  B", with
            // two spaces on each side. If this point is never reached because of an exception,
            // id3Title keeps its earlier value.
            if (artist != null && songTitle != null) {
                id3Title = artist + "  -  " + songTitle;
            } else {
                id3Title = null;
            }

        } catch (Exception e) {
            // Any failure, such as an unreachable source or an unsupported format, is only logged.
            // The method then returns whatever bitmap was decoded so far, possibly null.
            e.printStackTrace();
        } finally {
            try {
                // Sits in finally so the retriever is released on both the success and failure
                // paths. An exception from release is caught so it cannot replace the return
                // value.
                metaRetriver.release();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        return bitmapAlbumCover;
    }

    /**
     * Displays the album art (async) for a given url (can be remote or localfile)
     *
     * @param imageView ImageView to set the bitmap to
     * @param url       Url to load the image from
     */
    private void showAlbumArt(ImageView imageView, Activity activity, String url) {
        // Asynchronous direct URL loading:
        final ImageView finalImageView = imageView;
        final String finalUrl = url;
        final TextView tv = (TextView) findViewById(R.id.ID3_tag);
        final LinearLayout llayout = (LinearLayout) findViewById(R.id.audio_play_controls_frame);
        final ImageView vButton = (ImageView) findViewById(R.id.video_play_button);

        // turn on or off potential preview buttons and the background
        if (controlsVisible) {
            // Runs only while controls are visible. Video rows hide the audio strip (GONE, taking
            // no space) and show the overlay button; other rows do the reverse, with the button
            // INVISIBLE so it keeps its space. updatePlayButtons and showControls repeat this same
            // switch.
            findViewById(R.id.media_controls).setVisibility(View.VISIBLE);
            if (currentRow != null && currentRow.isVideoOffline()) {
                llayout.setVisibility(View.GONE);
                vButton.setVisibility(View.VISIBLE);
            } else {
                llayout.setVisibility(View.VISIBLE);
                vButton.setVisibility(View.INVISIBLE);
            }
        }

        // For a video, the cover is skipped and art is marked as loaded, so later calls for this
        // row return early. The ID3 tag view is hidden.
        if (currentRow != null && currentRow.isVideoOffline()) {
            // don't set the album art if we have a video loaded
            artLoaded = true;
            AppUtils.log("won't set album art - its a video");

            tv.setVisibility(View.GONE);
            return;
        }

        AppUtils.log("setting album art: url=" + url);
        // A null or empty location leaves artLoaded false, so a later call with a real location
        // for the same row still loads the cover.
        if (url == null || url.length() == 0) {
            return;
        }

        if (artLoaded)
            return;

        (new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // Runs on a background thread. loadArtwork writes id3Title there, and
                // onPostExecute reads it on the UI thread afterwards.
                return loadArtwork(finalUrl);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                artLoaded = true;

                finalImageView.setVisibility(View.VISIBLE);
                // art found?
                if (result == null) {
                    // A missing or undecodable picture falls back to the default audio cover.
                    finalImageView.setImageResource(R.drawable.media_audio_default_cover);
                } else {
                    finalImageView.setImageBitmap(result);
                }

                // id3title
                if (id3Title != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(id3Title);
                } else {
                    tv.setVisibility(View.GONE);
                }

            }
        }).execute(null, null, null);
    }

    /**
     * Formats milliseconds to string
     *
     * @param milliseconds Milliseconds to format
     * @return formatted string
     */
    private String formatTime(int milliseconds) {
        // The parameter is first turned into whole seconds, then reused for the seconds left over.
        // For example, 125000 gives 125 seconds, which is 2 minutes and 5 seconds, shown as
        // "02:05". Minutes are not capped: 3700000 gives "61:40". The pattern "#00" pads each part
        // to at least two digits.
        milliseconds /= 1000;
        int minutes = milliseconds / 60;
        milliseconds %= 60;

        DecimalFormat formatter = new DecimalFormat("#00");
        return formatter.format(minutes) + ":" + formatter.format(milliseconds);
    }

    /**
     * Updates the play/pause buttons to the playback state
     */
    private void updatePlayButtons() {
        // update UI on playback/pause
        ImageView button = (ImageView) findViewById(R.id.play_button);

        LinearLayout llayout = (LinearLayout) findViewById(R.id.audio_play_controls_frame);
        final ImageView vButton = (ImageView) findViewById(R.id.video_play_button);

        // turn on or off potential preview buttons and the background
        if (controlsVisible) {
            if (currentRow != null && currentRow.isVideoOffline()) {
                llayout.setVisibility(View.GONE);
                vButton.setVisibility(View.VISIBLE);
            } else {
                llayout.setVisibility(View.VISIBLE);
                vButton.setVisibility(View.INVISIBLE);
            }
        }

        // Both play buttons always get the same icon: pause while the service is playing, and play
        // when it is paused or not bound.
        if (serviceBound) {
            if (mediaService.isPlaying()) {
                button.setImageResource(R.drawable.media_pause);
                vButton.setImageResource(R.drawable.media_pause);
            } else {
                button.setImageResource(R.drawable.media_play);
                vButton.setImageResource(R.drawable.media_play);
            }
        } else {
            button.setImageResource(R.drawable.media_play);
            vButton.setImageResource(R.drawable.media_play);
        }
    }

    /**
     * Starts the media playback for a givel ResourceRow
     *
     * @param row updated row to start playback for
     */
    void startPlayback(final ResourceRow row) {
        if (row == null) {
            return;
        }

        // An offline row whose local file exists plays from that absolute path with no network
        // fetch. Storing the path as the download URL lets the cover loader and the saved state
        // use it.
        if (row.isOffline()) {
            File out = AppUtils.getOfflineFile(this, row);

            if (out != null && out.exists()) {
                row.setDownloadUrl(out.getAbsolutePath());
                setAlbumArt(out.getAbsolutePath());
                // start playback for a given row
                if (serviceBound) {
                    // initVideo runs before playRow so that, for a video, the TextureView is
                    // visible and this activity listens for its surface before playback begins.
                    initVideo();
                    mediaService.playRow(row);
                }
                return;
            }
        }

        final ActivityMediaPlayer finalAMP = this;

        // Rows that need a remote URL require a fetcher, which exists only once userInfo is known.
        // Without it the method returns silently, and the spinner shown by loadCurrentRow stays
        // up.
        if (urlFetcher == null) {
            return; // need userinfo
        }


        (new AsyncTask<Void, Void, String>() {
            // The task holds the service only weakly. If that reference is cleared before the
            // fetch ends, the fetched URL is dropped and nothing plays.
            WeakReference<ServiceMedia> serviceRef =
                    new WeakReference<>(mediaService);

            @Override
            protected String doInBackground(Void... voids) {
                String url;
                AppUtils.log("** getting media URL...");
                // Runs off the UI thread, using the row's file id and crypto flag.
                url = urlFetcher.fetchUrl(row.getFileID(), false, row.isCrypto());
                return url;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means no URL could be obtained: the user gets a toast and playback
                // does not start.
                if (result == null) {
                    AppUtils.showToast(finalAMP, R.string.error_audio_streaming);
                    return;
                }

                row.setDownloadUrl(result);
                setAlbumArt(result);
                // start playback for a given row
                if (serviceBound) {
                    initVideo();
                    if (serviceRef.get() == null) {
                        return;
                    }
                    serviceRef.get().playRow(row);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * @param row Selected ResourceRow
     * @return Either next or null if none available
     */
    ResourceRow nextPlayable(ResourceRow row) {
        if (row == null)
            return null;

        // do we have Rows loaded? 
        if (row.getFileID() < 0 || playlist == null || playlist.isEmpty())
            return null;

        // find our current row index
        int pos = -1;
        // Finds the first playlist entry with the same file id and scans forward from there for a
        // media row. Example: with [image id1, audio id2, document id3, video id4] and row id2,
        // pos is 1, and id4 is returned if isMedia() holds for it. A negative id, an absent row or
        // the last position gives null.
        int index = 0;
        for (ResourceRow r : playlist) {
            if (r.getFileID() == row.getFileID()) {
                pos = index;
                break;
            }
            index++;
        }

        if (pos < 0)
            return null;

        // next exists?
        if (pos == playlist.size() - 1)
            return null;

        // get sub-list 
        List<ResourceRow> subList = playlist.subList(pos + 1, playlist.size());
        // find next appropriate resourcerow
        for (ResourceRow r : subList) {
            // Rows that are not media are skipped, so a document between two songs is passed over.
            if (r.isMedia())
                return r;
        }

        return null;
    }

    /**
     * @param row Selected ResourceRow
     * @return Either previous or null if none available
     */
    ResourceRow previousPlayable(ResourceRow row) {
        if (row == null)
            return null;

        // do we have Rows loaded? 
        if (row.getFileID() < 0 || playlist == null || playlist.isEmpty())
            return null;

        // find our current row index
        int pos = -1;
        // Uses the same lookup by file id. A row that is absent or first (pos <= 0) has no
        // previous row.
        int index = 0;
        for (ResourceRow r : playlist) {
            if (r.getFileID() == row.getFileID()) {
                pos = index;
                break;
            }
            index++;
        }

        // previous exist?
        if (pos <= 0)
            return null;

        // get sub-list 
        List<ResourceRow> subList = playlist.subList(0, pos);
        // fix pos and go backwards
        pos = subList.size() - 1;
        // find previous appropriate resourcerow
        for (; pos >= 0; --pos) {
            if (pos >= playlist.size())
                continue;

            // Walks backward over the full playlist from pos-1 down to 0; the subList serves only
            // to set that start, since its size equals pos. Example: a row at index 3 checks
            // indexes 2, 1 and 0, and returns the first media row it finds.
            ResourceRow r = playlist.get(pos);
            if (r != null && r.isMedia())
                return r;
        }

        return null;
    }

    /**
     * Click dispatcher for mediaplayer
     */
    public void dispatchPlayClick(View view) {
        // Toggles the service between pause and resume. When unbound, a click only refreshes the
        // icons.
        if (serviceBound) {
            if (mediaService.isPlaying())
                mediaService.pausePlayback();
            else
                mediaService.resumePlayback();
        }

        updatePlayButtons();
    }

    /**
     * Dispatches clicks on the cover
     */
    public void dispatchPlayClickOnCover(View view) {
        toggleControls();
    }

    /**
     * Handles the intent (onCreate, onNewIntent)
     *
     * @param intent Intent to be handled
     */
    void handleIntent(Intent intent) {
        // The playlist is replaced only when the extra is present; otherwise the previous list is
        // kept.
        ArrayList<ResourceRow> pl = intent.getParcelableArrayListExtra("com.garsanex.app.mediaPlaylist");
        if (pl != null) {
            playlist.clear();
            playlist.addAll(pl);
        }
        // Extras are removed once read, so handling this same Intent object again does not replace
        // the playlist or restart the row.
        intent.removeExtra("com.garsanex.app.mediaPlaylist");

        // if we are sent userinfo, let's use it
        UserInfo uinfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        ResourceRow row = intent.getParcelableExtra("com.garsanex.app.imageResource");
        previewMode = intent.getBooleanExtra("com.garsanex.app.showPreview", false);

        // Without a row, the activity adopts the service's current row and user info if it is
        // already bound. If not, onServiceConnected does the same once currentRow is still null.
        if (row == null) {
            // try to get it from the service
            if (serviceBound) {
                currentRow = mediaService.getCurrentRow();
                userInfo = mediaService.getUserInfo();
            }
            return;
        }

        // A new row resets artLoaded so its cover loads. User info from the Intent replaces any
        // earlier value, and the fetcher is rebuilt whenever user info is known.
        currentRow = row;
        artLoaded = false;
        if (uinfo != null) {
            userInfo = uinfo;
        }
        if (userInfo != null) {
            urlFetcher = new MediaUrlFetcher(userInfo);
            urlFetcher.setContext(this);
        }

        loadCurrentRow();

        intent.removeExtra("com.garsanex.app.userinfo");
        intent.removeExtra("com.garsanex.app.imageResource");
    }

    /**
     * Hides UI controls for this activity
     */
    @TargetApi(19)
    void hideControls() {
        // The flag is saved with the instance state, and onResume uses it to choose between hiding
        // and showing the controls.
        controlsVisible = false;
        FullscreenHelper.enterFullscreen(this);
        ((ImageView) findViewById(R.id.video_play_button)).setVisibility(View.INVISIBLE);
        findViewById(R.id.media_controls).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides loading spinner
     */
    void hideLoading() {
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.media_loading_progress);
        final ProgressBar spinnerVideo = (ProgressBar) findViewById(R.id.video_loading_progress);
        // Hides both spinners whatever the row type. It is triggered by the mediaPrepared
        // broadcast.
        spinner.setVisibility(View.INVISIBLE);
        spinnerVideo.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the video view for videos, hides it otherwise
     */
    void initVideo() {
        AppUtils.log("init video");
        ImageView imView = (ImageView) findViewById(R.id.media_albumart);
        TextureView textureView = (TextureView) findViewById(R.id.videoView);

        // For a video, the TextureView is shown and keeps the screen on, and this activity becomes
        // its listener so onSurfaceTextureAvailable can pass the surface on. For any other row,
        // the service's surface is detached and the view is hidden. The cover ImageView becomes
        // visible again only in showAlbumArt's onPostExecute.
        if (currentRow != null && currentRow.isVideoOffline()) {
            textureView.setVisibility(View.VISIBLE);
            textureView.setKeepScreenOn(true);
            textureView.setSurfaceTextureListener(this);

            imView.setVisibility(View.GONE);
        } else {
            // release the video surface
            if (serviceBound) {
                AppUtils.log("not a video......");
                mediaService.setMediaSurface(null, null);
            }

            textureView.setVisibility(View.GONE);
        }
    }

    /**
     * @param imageUrl Either a uri, url or filename to set for album art cover
     */
    void setAlbumArt(String imageUrl) {
        ImageView imView = (ImageView) findViewById(R.id.media_albumart);
        // The old cover is cleared before the asynchronous load, so the previous row's image does
        // not linger.
        imView.setImageBitmap(null);
        showAlbumArt(imView, this, imageUrl);
    }

    /**
     * Sets our actionbar title
     */
    void setActionBarTitle(String str) {
        // A null title becomes the empty string before the extension is stripped. The second null
        // check covers whatever getNameNoExt returns.
        if (str == null) {
            str = "";
        }

        str = ResourceRow.getNameNoExt(str);

        androidx.appcompat.app.ActionBar ar = getSupportActionBar();
        if (ar == null || str == null) {
            return;
        }

        // The style span covers the whole title text.
        SpannableString s = new SpannableString(str);
        s.setSpan(
                new TitleSpan(Styles.actionBarTitle),
                0,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ar.setTitle(s);
    }

    /**
     * Launch the progress bar syncer
     */
    @TargetApi(16)
    void startProgressUpdates() {
        // Draws the cached position and duration at once, before the polling loop starts.
        updateProgress();

        mHandler.removeCallbacksAndMessages(null);

        // update progress periodically
        new Runnable() {
            @Override
            public void run() {
                // While unbound, the loop just redraws the cached values, for example those
                // restored from saved state.
                if (serviceBound) {
                    position = mediaService.getCurrentPosition();
                    duration = mediaService.getDuration();
                }

                updateProgress();

                // The runnable runs once right away, then reposts itself every 333 ms on this
                // Handler. Each call to startProgressUpdates first removes the previous loop, and
                // onDestroy removes the last one.
                mHandler.postDelayed(this, 333);
            }
        }.run();

        // seekbar listener
        SeekBar sb = (SeekBar) findViewById(R.id.media_seekbar);
        // Each call installs a new listener, replacing the old one. Only user drags seek the
        // service. The setProgress calls in updateProgress report fromUser as false, so they never
        // feed back into seekTo.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (serviceBound && fromUser) {
                    // The spinner stays until hideLoading runs, which happens on the mediaPrepared
                    // broadcast.
                    showLoading();
                    mediaService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final int col_white = ContextCompat.getColor(this,
                R.color.colorWhite);
        // The thumb is tinted white only when AppUtils.needsThumbTint says so.
        if (AppUtils.needsThumbTint()) {
            sb.getThumb().setColorFilter(col_white, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows UI controls for this activity
     */
    @TargetApi(21)
    void showControls() {
        final ImageView vButton = (ImageView) findViewById(R.id.video_play_button);
        final LinearLayout llayout = (LinearLayout) findViewById(R.id.audio_play_controls_frame);
        controlsVisible = true;

        FullscreenHelper.exitFullscreen(this, false);

        findViewById(R.id.media_controls).setVisibility(View.VISIBLE);

        // Same row-type switch as in showAlbumArt, but applied regardless of the earlier flag,
        // since the controls are being made visible now.
        if (currentRow != null && currentRow.isVideoOffline()) {
            llayout.setVisibility(View.GONE);
            vButton.setVisibility(View.VISIBLE);
        } else {
            llayout.setVisibility(View.VISIBLE);
            vButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows loading spinner
     */
    void showLoading() {
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.media_loading_progress);
        final ProgressBar spinnerVideo = (ProgressBar) findViewById(R.id.video_loading_progress);

        // The video spinner is shown only while controls are visible, so it does not cover
        // fullscreen video. The audio spinner is always shown for non-video rows.
        if (currentRow != null && currentRow.isVideoOffline()) {
            if (controlsVisible)
                spinnerVideo.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        } else {
            spinnerVideo.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the media service
     */
    void startMediaService() {
        // The service is started as well as bound, so unbinding alone does not end it. onDestroy
        // stops it unless the activity is only being recreated.
        Intent i = new Intent(this, ServiceMedia.class);
        startService(i);
    }


    /////////////////////////////////////////////////
    // Overridden methods
    /////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player);
        androidx.appcompat.app.ActionBar ar = getSupportActionBar();
        if (ar != null) {
            ar.setDisplayUseLogoEnabled(false);
            ar.setDisplayShowHomeEnabled(true);
            ar.setDisplayShowTitleEnabled(true);
            ar.setDisplayHomeAsUpEnabled(true);
            ar.setElevation(0.f);
            final int transparentGrey = ContextCompat.getColor(this,
                    R.color.transparent_grey);
            ar.setBackgroundDrawable(new ColorDrawable(transparentGrey));
        }

        AppUtils.log("media player activity create");

        // get it started
        startMediaService();

        // set default app name
        setActionBarTitle(getString(R.string.media_player_title));

        // create service connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                AppUtils.log("service connected");
                // The cast to LocalBinder succeeds only when the service runs in this same
                // process.
                ServiceMedia.LocalBinder binder = (ServiceMedia.LocalBinder) serviceBinder;
                mediaService = binder.getService();
                serviceBound = true;

                // If the service is still preparing, the spinner is shown so the UI matches that
                // state.
                if (mediaService.isPreparing())
                    showLoading();

                // This may pass null when neither the Intent nor the saved state supplied user
                // info.
                mediaService.setUserInfo(userInfo);

                // a row is waiting for the service
                if (pendingRow != null) {
                    // A row requested before binding takes priority over whatever the service
                    // holds. Because serviceBound is now true, loadCurrentRow starts it
                    // immediately instead of queueing it again.
                    currentRow = pendingRow;
                    loadCurrentRow();
                    pendingRow = null;
                } else if (serviceBound && currentRow == null) {
                    // With no pending row and nothing shown, the activity attaches to whatever the
                    // service is already playing, updates the title and starts polling. If the
                    // service has no row, the surface step is skipped.
                    currentRow = mediaService.getCurrentRow();
                    if (currentRow == null)
                        return;

                    title = currentRow.getFilename();
                    setActionBarTitle(title);

                    startProgressUpdates();
                }

                // set surfaceholder
                TextureView vv = (TextureView) findViewById(R.id.videoView);

                // The surface exists here only if the TextureView reported it before binding
                // finished. surfaceSet ensures the service receives it once, whichever of this
                // callback and onSurfaceTextureAvailable runs second.
                if (vv != null && surface != null) {
                    if (surfaceSet) {
                        AppUtils.log("onBind: surface set already");
                        return;
                    }

                    surfaceSet = true;
                    mediaService.setMediaSurface(surface, vv);
                } else {
                    AppUtils.log("error/on_service_connected: tview=" + vv + ", surface=" + surface);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                AppUtils.log("service disconnected");
                // Only the flag is cleared; later calls are skipped through their serviceBound
                // checks.
                serviceBound = false;
            }
        };

        // we need to be able to update the UI from the service
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                // stop_media stops playback and closes the activity, after which onDestroy also
                // stops the service. mediaPrepared hides the spinners. gotoNextTrack advances as
                // if the next button had been pressed; the view argument goes unused.
                switch (action) {
                    case "com.garsanex.app.stop_media":
                        // close activity
                        if (serviceBound)
                            mediaService.stopPlayback();

                        finish();
                        break;

                    case "com.garsanex.app.mediaPrepared":
                        hideLoading();
                        break;

                    case "com.garsanex.app.gotoNextTrack":
                        // play the next track
                        playNextTrack(null);
                        break;

                    default:
                        AppUtils.log("unknown broadcast message received: " + action);
                        break;

                }
            }
        };

        AppUtils.applyTheme(this);

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // intentfilters
        IntentFilter iFil = new IntentFilter();
        iFil.addAction("com.garsanex.app.stop_media");
        iFil.addAction("com.garsanex.app.mediaPrepared");
        iFil.addAction("com.garsanex.app.gotoNextTrack");
        registerReceiver(receiver, iFil);

        // attach to service
        Intent intent = new Intent(this, ServiceMedia.class);
        // Binding is delivered later on the main thread, so onServiceConnected runs only after
        // this onCreate returns. The handleIntent call below therefore always sees serviceBound
        // false, and loadCurrentRow queues the row in pendingRow.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Applies only on a fresh start; after recreation, onResume shows or hides the controls
        // from the restored flag.
        if (savedInstanceState == null && controlsVisible)
            showControls();

        // handle intent
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (previewMode) {
            getMenuInflater().inflate(R.menu.preview_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.overflow_menu, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The polling loop is removed first so it cannot touch views or the service after this
        // point.
        mHandler.removeCallbacksAndMessages(null);

        // True during a configuration change such as rotation. The service is then left running,
        // so playback continues into the recreated activity.
        boolean recreated = isChangingConfigurations();

        if (receiver != null) {
            try {
                // A failure to unregister is logged and does not stop the rest of the teardown.
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (!recreated) {
            // kill service if alive
            stopMediaService();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // In preview mode home finishes the activity; otherwise it behaves like the back key.
        if (id == android.R.id.home) {
            if (previewMode)
                finish();
            else 
                onBackPressed();
            return true;
        }

        if (id == R.id.context_download
                || id == R.id.preview_action_download) {
            // Each action passes currentRow as it stands, which may be null when no row is loaded.
            AppUtils.downloadFile(this, userInfo, currentRow, false);
            return true;
        }

        if (id == R.id.context_share) {
            AppUtils.shareFile(this, currentRow, userInfo);
            return true;
        }

        if (id == R.id.context_link) {
            AppUtils.shareLink(this, currentRow, userInfo);
            return true;
        }

        if (id == R.id.context_togglefave) {
            AppUtils.toggleFavorite(this, currentRow, userInfo);
            return true;
        }

        if (id == R.id.context_delete_to_trash) {
            AppUtils.moveToTrash(this, currentRow, userInfo);
            return true;
        }

        if (id == R.id.overflow_menu_button) {
            BookmarkBottomSheetDialog.newInstance(this, null, currentRow)
                    .show(getSupportFragmentManager(), "com.garsanex.app.bottom_sheet_dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The favourite item's title follows the row's current fave state, and is updated only
        // outside preview mode.
        MenuItem imageFaving = menu.findItem(R.id.context_togglefave);
        // set title based on fave status
        if (!previewMode
                && imageFaving != null
                && currentRow != null && currentRow.isFave()) {
            imageFaving.setTitle(R.string.remove_from_favorites);
        } else if (!previewMode && imageFaving != null) {
            imageFaving.setTitle(R.string.add_to_favorites);
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these saved values overwrite whatever handleIntent set from the
        // Intent.
        title = savedInstanceState.getString("com.garsanex.app.mediaTitle");
        id3Title = savedInstanceState.getString("com.garsanex.app.mediaTitleID3", "");
        position = savedInstanceState.getInt("com.garsanex.app.mediaPosition");
        duration = savedInstanceState.getInt("com.garsanex.app.mediaDuration");
        currentRow = savedInstanceState.getParcelable("com.garsanex.app.imageResource");
        userInfo = savedInstanceState.getParcelable("com.garsanex.app.userinfo");
        playlist = savedInstanceState.getParcelableArrayList("com.garsanex.app.mediaPlaylist");
        previewMode = savedInstanceState.getBoolean("com.garsanex.app.showPreview");
        // Defaults to hidden controls when the key is missing.
        controlsVisible = savedInstanceState.getBoolean("com.garsanex.app.showControls", false);

        // init url fetcher
        if (userInfo != null) {
            // The fetcher is rebuilt because it is not part of the saved state.
            urlFetcher = new MediaUrlFetcher(userInfo);
            urlFetcher.setContext(this);
        }

        setActionBarTitle(title);
        // Restarts polling, which shows the restored position and duration until the bound service
        // supplies live values.
        startProgressUpdates();

        if (currentRow != null) {
            // Reloads the cover from the row's stored download URL, which is an absolute path for
            // offline files.
            setAlbumArt(currentRow.getDownloadUrl());
        }

        initVideo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the remembered control state each time the activity returns to the foreground.
        if (controlsVisible) {
            showControls();
        } else {
            hideControls();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onRestoreInstanceState.
        outState.putString("com.garsanex.app.mediaTitle", title);
        outState.putString("com.garsanex.app.mediaTitleID3", id3Title);
        outState.putInt("com.garsanex.app.mediaPosition", position);
        outState.putInt("com.garsanex.app.mediaDuration", duration);
        outState.putParcelable("com.garsanex.app.imageResource", currentRow);
        outState.putParcelable("com.garsanex.app.userinfo", userInfo);
        outState.putParcelableArrayList("com.garsanex.app.mediaPlaylist", playlist);
        outState.putBoolean("com.garsanex.app.showPreview", previewMode);
        outState.putBoolean("com.garsanex.app.showControls", controlsVisible);
    }


    /*************************************************
     *  video functions
     ************************************************/

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        AppUtils.log("Texture available");

        if (surfaceTexture == null) {
            return;
        }

        // The surface is kept even when the service is not yet connected, so onServiceConnected
        // can pass it on later.
        surface = new Surface(surfaceTexture);
        TextureView vv = (TextureView) findViewById(R.id.videoView);

        // Checks mediaService for null rather than serviceBound.
        if (vv != null && mediaService != null) {
            if (surfaceSet) {
                AppUtils.log("onSurfaceTextureAvailable: surface set already");
                return;
            }

            surfaceSet = true;
            mediaService.setMediaSurface(surface, vv);
        } else {
            AppUtils.log("error: tview=" + vv + ", mService=" + mediaService);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        AppUtils.log("Texture Destroyed");

        if (mediaService != null) {
            // The service is detached from the surface, and surfaceSet is cleared so the next
            // available texture is handed over again. Returning true lets the TextureView release
            // the SurfaceTexture itself.
            mediaService.setMediaSurface(null, null);
        }
        surfaceSet = false;

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Loads the current row into the player and updates the navigation buttons
     */
    void loadCurrentRow() {
        if (currentRow == null)
            return;

        // Stores the row's filename as title and shows it in one step. Any current playback is
        // stopped before the new row starts.
        setActionBarTitle(title = currentRow.getFilename());
        if (serviceBound) {
            mediaService.stopPlayback();
        }

        showLoading();
        startProgressUpdates();

        // When bound, the new row starts at once after the service state is reset. Otherwise the
        // row waits in pendingRow for onServiceConnected.
        if (serviceBound) {
            pendingRow = null;
            mediaService.resetPlaybackState();
            startPlayback(currentRow);
        } else {
            // wait for the service to be connected
            pendingRow = currentRow;
        }


        // Both navigation buttons are shown, then each is hidden when no media neighbour exists.
        // INVISIBLE keeps the layout positions steady.
        ImageView nextButton = (ImageView) findViewById(R.id.mp_next_button);
        ImageView prevButton = (ImageView) findViewById(R.id.mp_prev_button);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);

        ResourceRow nextRow = nextPlayable(currentRow);
        if (nextRow == null) {
            nextButton.setVisibility(View.INVISIBLE);
        }

        ResourceRow prevRow = previousPlayable(currentRow);
        if (prevRow == null) {
            prevButton.setVisibility(View.INVISIBLE);
        }
    }

    public void playNextTrack(View view) {
        ResourceRow nextRow = nextPlayable(currentRow);
        // Does nothing when there is no later media row. Otherwise it clears the art flag, resets
        // the service, and zeroes position and duration so the bar reads 00:00 until the next
        // poll.
        if (nextRow != null) {
            artLoaded = false;

            if (serviceBound)
                mediaService.resetPlaybackState();

            duration = 0;
            position = 0;

            currentRow = nextRow;
            loadCurrentRow();
        }
    }

    public void playPreviousTrack(View view) {
        ResourceRow prevRow = previousPlayable(currentRow);
        // Mirror of playNextTrack, stepping back to the previous media row.
        if (prevRow != null) {
            artLoaded = false;

            if (serviceBound)
                mediaService.resetPlaybackState();

            duration = 0;
            position = 0;

            currentRow = prevRow;
            loadCurrentRow();
        }
    }

    /**
     * Sends intent to stop service
     */
    void stopMediaService() {
        // Stops the started service. Once no activity is bound to it, it ends.
        Intent i = new Intent(this, ServiceMedia.class);
        stopService(i);
    }

    /**
     * Toggle visibility of UI components
     */
    void toggleControls() {
        androidx.appcompat.app.ActionBar ar = getSupportActionBar();
        if (ar == null)
            return;

        // The direction of the toggle comes from whether the action bar is showing, not from
        // controlsVisible.
        if (ar.isShowing()) {
            hideControls();
        } else {
            showControls();
        }
    }

    public void toggleActionBarVisibility(View view) {
        // Click handler that toggles the controls in the same way as a tap on the cover.
        toggleControls();
    }

    /**
     * Synchronize progress bar with playback process
     */
    void updateProgress() {
        TextView tv = (TextView) findViewById(R.id.media_timing);
        TextView tvend = (TextView) findViewById(R.id.media_timing_end);
        SeekBar sb = (SeekBar) findViewById(R.id.media_seekbar);

        // The max is set before the progress because SeekBar clamps progress to the current max.
        // Example: after a track change both values are 0, so the bar is empty and both labels
        // read "00:00".
        sb.setMax(duration);
        sb.setProgress(position);
        // time elapsed text field
        String startTime = formatTime(position);
        // max time text field
        String endTime = formatTime(duration);

        tv.setText(startTime);
        tvend.setText(endTime);

        // Refreshing the icons here keeps them in step with the service on every poll.
        updatePlayButtons();
    }
}
