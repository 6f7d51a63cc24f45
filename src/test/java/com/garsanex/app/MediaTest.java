/*
 * Tests the previews and the player against the test server: each test logs in a new user, uploads
 * files with a multipart POST to the upload URL the app was given, refreshes the browser's
 * controller, taps a row and builds or follows the activity the browser starts. Encrypted files go
 * through FileCipher with the static session key, which a finally block clears. openPlayer leaves
 * the player's controller in the static player field, which the player tests then close. PDF
 * rendering has no native library here, so the PDF tests stop where the renderer is called.
 */
package com.garsanex.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Image, PDF and code previews, the media player and its service, thumbnails. */
public class MediaTest extends AppTest {
    /**
     * Granted before tests that open images or PDFs.
     */
    static final String[] MEDIA_ACCESS = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO"};
    /**
     * Fixed PDF bytes, compared byte for byte after download or decryption.
     */
    static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj "
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
    /**
     * Compared exactly with the code view's text, so the trailing newline counts.
     */
    static final String SOURCE = "def f():\n    return 1  # one\n";
    /**
     * Set by openPlayer so a test can later pause, stop and destroy the player.
     */
    static ActivityController<ActivityVlcPlayer> player;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new user logged in; an earlier test's session (the app's statics live on between tests) is logged out first. */
    static ActivityBrowser user(String tag) {
        // The earlier session is logged out with the arguments shown; nanoTime makes a new address
        // each time.
        ActivityBrowser.logoutAndClearData(null, null, true);
        return logIn(tag + "-" + System.nanoTime() + "@example.com", "pw12345678");
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes a plain w by h PNG; the widths, 40 against 20, later show which copy a
        // preview loaded.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Uploads to the root (or the encrypted root) through the upload URL the stand-in hands the app. */
    static void upload(String name, byte[] data, boolean crypto) throws Exception {
        // folderId "0" targets the root; the extra crypto part sends the file to the encrypted
        // root instead.
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("folderId", "0");
        if (crypto) b.addFormDataPart("crypto", "1");
        b.addFormDataPart("files[]", name, RequestBody.create(data, MediaType.parse("application/octet-stream")));
        // The endpoint comes from the logged-in controller's APIRequest, so a user must be logged
        // in first.
        Request post = new Request.Builder().url(ActivityBrowser.controller.getApiRequest().getUploadEndpoint()).post(b.build()).build();
        try (Response r = APIRequest.httpClient.newCall(post).execute()) {
            assertTrue(r.isSuccessful());
        }
    }

    /** Uploads to the encrypted root as the app does: name and contents through FileCipher with the session key. */
    static void uploadEncrypted(String name, byte[] data, boolean sealContents) throws Exception {
        File plain = File.createTempFile("plain", ".bin"), sealed = File.createTempFile("sealed", ".bin");
        Files.write(plain.toPath(), data);
        // The sealed copy is written with the session key, and the assertion requires encryptFile
        // to succeed.
        assertTrue(FileCipher.encryptFile(new TransferOp(TransferOp.TransferOpType.UPLOAD, plain.getPath(), 0), sealed, ActivityBrowser.encryptionKey));
        // The name is always encrypted; with sealContents false the plain bytes go up under an
        // encrypted name, which gives a file that fails to decrypt.
        upload(ActivityBrowser.encryptName(name), sealContents ? Files.readAllBytes(sealed.toPath()) : data, true);
    }

    /** The row of that name once the browser lists it. */
    static ResourceRow row(String name) {
        // Returns null until the listing holds the name, so waitFor keeps waiting.
        return waitFor(() -> {
            for (Object o : ActivityBrowser.controller.getRows())
                if (name.equals(((ResourceRow) o).getFilename())) return (ResourceRow) o;
            return null;
        });
    }

    /** Taps the row, as a user does in the listing. */
    static void tap(String name) {
        // The row is tapped by its index in getRows, with a null view.
        ActivityBrowser.controller.onRowClicked(ActivityBrowser.controller.getRows().indexOf(row(name)), null);
    }

    static Bitmap bitmap(ImageView v) {
        // Null while the drawable is not a bitmap, for example a placeholder.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    static int width(ImageView v) {
        // -1 stands for no bitmap yet, so width checks fail until one has loaded.
        return bitmap(v) == null ? -1 : bitmap(v).getWidth();
    }

    static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The code text in the CodeView stand-in (line numbers, then the code in a horizontal scroller). */
    static TextView codeText(ActivityCodePreview preview) {
        // Child 0 is the row; its child 1 is the scroller, whose child 0 is the text view.
        ViewGroup row = (ViewGroup) ((ViewGroup) preview.findViewById(R.id.code_view)).getChildAt(0);
        return (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
    }

    /** Runs the main looper until the PDF renderer, once handed its file, fails: it has no native library here. */
    static void rendererFails(String call, Runnable action) throws Exception {
        // Tries for up to ten seconds with 20 ms pauses; the first pass runs the action, later
        // passes only run the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                action.run();
                action = ShadowLooper::idleMainLooper;
            } catch (Throwable t) {
                // The failure must come from PdfRendererView's named call, which shows the file
                // reached the renderer; any other throwable fails the assertion.
                assertTrue(t.toString(), Arrays.stream(t.getStackTrace()).anyMatch(e -> e.toString().contains("PdfRendererView." + call)));
                return;
            }
        }
        fail("the renderer was not called");
    }

    @Test
    public void imagePreviewShowsTheFolderImagesZoomsToTheOriginalAndRunsTheMenu() throws Exception {
        shadowOf(app()).grantPermissions(MEDIA_ACCESS);
        ActivityBrowser browser = user("e1");
        byte[] big = png(40, 30);
        for (String n : new String[]{"a.png", "b.png", "c.png"}) upload(n, big, false);
        upload("notes.txt", "x".getBytes(), false);
        // The uploads bypass the UI, so the controller refreshes before rows are looked up.
        ActivityBrowser.controller.refresh();
        // a.png has an offline copy (same length, other picture): it shows from the cache, the others from the server
        Files.write(AppUtils.getCachedFile(app(), row("a.png")).toPath(), Arrays.copyOf(png(20, 10), big.length));

        tap("b.png");
        ActivityImagePreview preview = next(browser, ActivityImagePreview.class);
        ViewPager pager = preview.findViewById(R.id.previewViewPager);
        // Only the three images are previewed; notes.txt is left out.
        assertEquals(3, preview.resources.size());
        // b.png sits at index 1, between a.png and c.png.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b", preview.getSupportActionBar().getTitle().toString());
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            ImagePreviewFragment page = (ImagePreviewFragment) f;
            // a.png should show 20 pixels wide from the cache, the others 40 from the server.
            int expected = page.resource.getFilename().equals("a.png") ? 20 : 40;
            waitFor(() -> width(page.getView().findViewById(R.id.photo_view_preview)) == expected);
        }

        // a tap on the image shows the bars and the thumbnail strip, the current image highlighted
        preview.toggleActionBar(null);
        LinearLayout strip = preview.findViewById(R.id.image_thumb_strip);
        assertEquals(3, strip.getChildCount());
        // Only the current image's thumbnail has a background.
        assertNotNull(strip.getChildAt(1).getBackground());
        for (int i = 0; i < 3; i++) {
            ImageView thumb = strip.getChildAt(i).findViewById(R.id.imageThumbnail);
            waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        }

        pager.setCurrentItem(2);
        assertEquals("c", preview.getSupportActionBar().getTitle().toString());
        assertEquals("c.png", preview.currentResource.getFilename());
        // zoomed in to full scale (two double taps), the page loads the original: its zoom then goes up to 8x
        PhotoView photo = preview.getSupportFragmentManager().getFragments().stream()
                .filter(f -> ((ImagePreviewFragment) f).resource.getFilename().equals("c.png")).findFirst().get()
                .getView().findViewById(R.id.photo_view_preview);
        long t = SystemClock.uptimeMillis();
        // Eight events 40 ms apart alternate down and up: four taps, which make the two double
        // taps.
        for (int i = 0; i < 8; i++)
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
        // Once the original has loaded, the maximum zoom is 8 and the bitmap is the full 40 pixels
        // wide.
        waitFor(() -> photo.getAttacher().getMaximumScale() == 8f && width(photo) == 40);

        shadowOf(preview).clickMenuItem(R.id.menu_action_share);
        assertEquals(ActivityShare.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        shadowOf(preview).clickMenuItem(R.id.menu_action_share_public);
        Intent link = shadowOf(preview).getNextStartedActivity();
        assertEquals(ActivityPublicLink.class.getName(), link.getComponent().getClassName());
        // The public-link activity gets the current image under this extra key.
        assertEquals("c.png", ((ResourceRow) link.getParcelableExtra("com.garsanex.app.imageResource")).getFilename());
        shadowOf(preview).clickMenuItem(R.id.menu_action_fave);
        waitFor(() -> preview.currentResource.getFave() == 1);
        // The favourite reaches the server too, seen in the home folder's listing.
        assertTrue(ActivityBrowser.controller.getApiRequest().listFolder(ResourceMapper.homeRow).stream()
                .anyMatch(f -> ((com.garsanex.api.FileInfo) f).getFilename().equals("c.png") && ((com.garsanex.api.FileInfo) f).getFave() == 1));
        shadowOf(preview).clickMenuItem(R.id.menu_action_delete);
        shadowOf(preview).clickMenuItem(R.id.action_more_actions);
        ShadowLooper.idleMainLooper();
        // Delete opens a confirmation dialog and more actions opens a bottom sheet; both fragments
        // are present after the idle.
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.deleteDialog"));
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.bottom_sheet_dialog"));
        shadowOf(preview).clickMenuItem(R.id.menu_action_download);
        waitFor(() -> shadowOf(downloads()).getRequestCount() == 1);
        // Download queues one DownloadManager request whose URL ends in the file name.
        assertTrue(shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString().endsWith("/c.png"));
    }

    @Test
    public void pdfRowIsDownloadedAndHandedToTheRendererAsIsAPdfFromAnotherApp() throws Exception {
        shadowOf(app()).grantPermissions(MEDIA_ACCESS);
        ActivityBrowser browser = user("e2");
        upload("doc.pdf", PDF, false);
        ActivityBrowser.controller.refresh();
        tap("doc.pdf");
        ActivityPdfView view = next(browser, ActivityPdfView.class);
        // the system's download service fetches the file and reports it done
        waitFor(() -> shadowOf(downloads()).getRequestCount() == 1);
        DownloadManager.Request req = shadowOf(downloads()).getRequest(0);
        File dest = new File(shadowOf(req).getDestination().getPath());
        try (Response r = APIRequest.httpClient.newCall(new Request.Builder().url(shadowOf(req).getUri().toString()).build()).execute()) {
            Files.write(dest.toPath(), r.body().bytes());
        }
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The downloaded file is handed to the renderer through initWithUri.
        rendererFails("initWithUri", ShadowLooper::idleMainLooper);
        // The bytes on disk equal the uploaded PDF.
        assertArrayEquals(PDF, Files.readAllBytes(dest.toPath()));
        assertEquals(View.GONE, view.findViewById(R.id.filePdfProgressBar).getVisibility());
        assertEquals("doc", view.getSupportActionBar().getTitle().toString());

        File other = new File(app().getCacheDir(), "report.pdf");
        Files.write(other.toPath(), PDF);
        ActivityController<ActivityPdfView> viewer = Robolectric.buildActivity(ActivityPdfView.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(other), "application/pdf"));
        rendererFails("initWithUri", viewer::setup);
        // The title is the file name without its extension.
        assertEquals("report", viewer.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void codeFileReachesTheCodeView() throws Exception {
        ActivityBrowser browser = user("e3");
        upload("code.py", SOURCE.getBytes(), false);
        ActivityBrowser.controller.refresh();
        tap("code.py");
        ActivityCodePreview preview = next(browser, ActivityCodePreview.class);
        TextView text = codeText(preview);
        waitFor(() -> text.getText().toString().equals(SOURCE));
        // The progress bar ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.imageProgressBar).getVisibility());
    }

    @Test
    public void encryptedImagePdfAndCodeAreDownloadedAndDecryptedBeforeShowing() throws Exception {
        shadowOf(app()).grantPermissions(MEDIA_ACCESS);
        ActivityBrowser browser = user("e123");
        // The first value of the derived pair is used as the session key.
        ActivityBrowser.encryptionKey = (byte[]) FileCipher.deriveKeyPair("key phrase", "salt").first;
        try {
            uploadEncrypted("pic.png", png(40, 30), true);
            uploadEncrypted("doc.pdf", PDF, true);
            uploadEncrypted("code.py", SOURCE.getBytes(), true);
            uploadEncrypted("broken.py", "not sealed".getBytes(), false);
            uploadEncrypted("gone.pdf", PDF, true);
            // The encrypted root is opened so its rows can be tapped.
            ActivityBrowser.controller.openRootFolder(ResourceMapper.cryptoRow);

            tap("pic.png");
            ActivityImagePreview preview = next(browser, ActivityImagePreview.class);
            ImageView shown = preview.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.photo_view_preview);
            // decrypted, the 40 x 30 image is fitted to the view
            waitFor(() -> width(shown) > 0);
            // The bitmap is scaled to the view, so its aspect ratio, 40 to 30, is checked within
            // 0.05 rather than its size.
            assertEquals(40 / 30f, width(shown) / (float) bitmap(shown).getHeight(), 0.05f);

            tap("doc.pdf");
            ShadowLooper.idleMainLooper();
            // The PDF activity is built from the intent the browser started, so rendererFails can
            // run its setup.
            ActivityController<ActivityPdfView> pdf = Robolectric.buildActivity(ActivityPdfView.class, shadowOf(browser).getNextStartedActivity());
            rendererFails("initWithFile", pdf::setup);
            // The decrypted copy is cached under the md5Hex of the name plus ".pdf".
            assertArrayEquals(PDF, Files.readAllBytes(new File(app().getCacheDir(), AppUtils.md5Hex("doc.pdf") + ".pdf").toPath()));
            assertEquals(View.GONE, pdf.get().findViewById(R.id.filePdfProgressBar).getVisibility());

            tap("code.py");
            ActivityCodePreview code = next(browser, ActivityCodePreview.class);
            waitFor(() -> codeText(code).getText().toString().equals(SOURCE));

            // a file that does not decrypt shows the error; a PDF erased meanwhile stops the spinner
            tap("broken.py");
            next(browser, ActivityCodePreview.class);
            waitFor(() -> app().getString(R.string.exception_error).equals(ShadowToast.getTextOfLatestToast()));
            // gone.pdf is erased on the server before its row is tapped.
            assertTrue(ActivityBrowser.controller.getApiRequest().eraseItems(new ArrayList<>(Arrays.asList(row("gone.pdf"))), true));
            tap("gone.pdf");
            ActivityPdfView failed = next(browser, ActivityPdfView.class);
            // The failed download still hides the spinner.
            waitFor(() -> failed.findViewById(R.id.filePdfProgressBar).getVisibility() == View.GONE);
        } finally {
            ActivityBrowser.encryptionKey = null;
        }
    }

    /** Logs in with three media files and a note, tells the platform's decoder their length and tags, taps the first. */
    static ServiceMediaVlc openPlayer(String tag) throws Exception {
        ActivityBrowser browser = user(tag);
        // Each file holds just its name; the platform's retriever gets length and tags for each
        // download URL below, keyed the way the player asks.
        for (String n : new String[]{"a.mp3", "b.mp3", "c.mp4", "notes.txt"}) upload(n, n.getBytes(), false);
        ActivityBrowser.controller.refresh();
        for (String n : new String[]{"a.mp3", "b.mp3", "c.mp4"}) {
            DataSource source = DataSource.toDataSource(ActivityBrowser.controller.getApiRequest().getDownloadUrl(row(n), false), new HashMap<>());
            // 120000 ms, a two-minute track.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + n);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + n);
        }
        // Android creates the service the player starts and binds
        ServiceMediaVlc service = Robolectric.buildService(ServiceMediaVlc.class).create().get();
        // The service is created by hand and its binder registered, so the player binds to this
        // same instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ServiceMediaVlc.class), service.onBind(new Intent()));
        tap("a.mp3");
        ShadowLooper.idleMainLooper();
        // The player is built from the intent the browser started.
        player = Robolectric.buildActivity(ActivityVlcPlayer.class, shadowOf(browser).getNextStartedActivity()).setup();
        Intent start = shadowOf(player.get()).getNextStartedService();
        assertEquals(ServiceMediaVlc.class.getName(), start.getComponent().getClassName());
        // The start command the player issued is delivered to the service by hand.
        service.onStartCommand(start, 0, 1);
        waitFor(service::isPlaying);
        return service;
    }

    static String playing(ServiceMediaVlc service) {
        return service.isPlaying() ? service.buildPlaybackState().getResource().getFilename() : null;
    }

    @Test
    public void playerPlaysPausesSeeksAndSkipsThroughTheFolderShowingTheCachedArtistAndTitle() throws Exception {
        ServiceMediaVlc service = openPlayer("e4");
        ActivityVlcPlayer player = MediaTest.player.get();
        assertEquals(120000, service.getLength());
        File offline = AppUtils.getCachedFile(app(), row("b.mp3"));
        // An offline copy of b.mp3 is put in the cache; the player should play from its path
        // later.
        Files.write(offline.toPath(), "b.mp3".getBytes());
        // artist and title read from the stream are cached and shown
        TextView subtitle = player.findViewById(R.id.window_close_subtitle);
        waitFor(() -> subtitle.getText().toString().equals("Artist a.mp3  \u2014  Title a.mp3"));
        // The title read from the stream is cached in a file named for the row.
        assertEquals("Title a.mp3", ActivityVlcPlayer.readCacheText(app(), ActivityVlcPlayer.getTitleFileName(row("a.mp3"))));

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        player.dispatchPlayClick(null);
        assertFalse(service.isPlaying());
        SeekBar seek = player.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seek);
        // 60000 of 120000 puts the position at 0.5.
        seek.setProgress(60000);
        seeking.onStopTrackingTouch(seek);
        assertEquals(0.5f, service.getPosition(), 0.01f);
        player.dispatchPlayClick(null);
        assertTrue(service.isPlaying());

        // next twice reaches the video, which gets the surface, and the end of the folder; b.mp3 plays from its offline copy
        for (String n : new String[]{"b.mp3", "c.mp4", "c.mp4"}) {
            player.playNextTrack(null);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            waitFor(() -> n.equals(playing(service)));
            // Only b.mp3's resource points at the offline file's path.
            assertEquals(n.equals("b.mp3"), service.buildPlaybackState().getResource().getDownloadUrl().equals(offline.getAbsolutePath()));
        }
        assertEquals(View.VISIBLE, player.findViewById(R.id.surface_video).getVisibility());
        player.playPreviousTrack(null);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitFor(() -> "b.mp3".equals(playing(service)));

        // the manifest names the cast options (the default media receiver); without Play services the
        // cast framework still gives no context here, so no device and no session
        String provider = app().getPackageManager().getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, ((OptionsProvider) Class.forName(provider)
                .getDeclaredConstructor().newInstance()).getCastOptions(app()).getReceiverApplicationId());
        assertNull(player.castContext);
        assertNull(player.castSession);

        // closed with background play off (the default), the player stops the service
        MediaTest.player.pause().stop().destroy();
        assertEquals(ServiceMediaVlc.class.getName(), shadowOf(player).getNextStoppedService().getComponent().getClassName());
        assertFalse(service.isPlaying());
    }

    static String notificationTitle(ServiceMediaVlc service) {
        // The last foreground notification's remote views are inflated to read the song name.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app(), null);
        return ((TextView) shown.findViewById(R.id.textSongName)).getText().toString();
    }

    @Test
    public void notificationControlsThePlayerAndBackgroundPlayKeepsItGoing() throws Exception {
        ServiceMediaVlc service = openPlayer("e4n");
        waitFor(() -> notificationTitle(service).equals("Title a.mp3"));
        Consumer<String> press = action -> {
            // Notification buttons send intents with these prefixed actions to the service.
            service.onStartCommand(new Intent(app(), ServiceMediaVlc.class).setAction("com.garsanex.app." + action), 0, 1);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        };
        press.accept("playPauseTrack");
        assertFalse(service.isPlaying());
        press.accept("playPauseTrack");
        assertTrue(service.isPlaying());
        press.accept("playNextTrack");
        waitFor(() -> "b.mp3".equals(playing(service)) && notificationTitle(service).equals("Title b.mp3"));
        press.accept("playPrevTrack");
        waitFor(() -> "a.mp3".equals(playing(service)));
        // looping, the end of the track starts it again; without, playback stops there
        press.accept("loopPlayback");
        // Moving the clock 121 seconds passes the end of the 120-second track.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        waitFor(() -> "a.mp3".equals(playing(service)));
        press.accept("loopPlayback");
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        // With looping off again, the track ends and playback stops.
        assertFalse(service.isPlaying());
        press.accept("playPauseTrack");
        waitFor(service::isPlaying);

        // with background play on, closing the player leaves the music playing
        AppUtils.saveUserBoolean("com.garsanex.app.bgplaySett", true, player.get().userInfo);
        player.pause().stop().destroy();
        // No stop is recorded, and the music goes on.
        assertNull(shadowOf(player.get()).getNextStoppedService());
        assertTrue(service.isPlaying());
        // the notification reopens the player; its stop button ends playback and closes it
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityVlcPlayer back = Robolectric.buildActivity(ActivityVlcPlayer.class, reopen).setup().get();
        waitFor(() -> ((TextView) back.findViewById(R.id.window_close_subtitle)).getText().toString().startsWith("Artist a.mp3"));
        // stopService ends playback and finishes the reopened player.
        press.accept("stopService");
        assertFalse(service.isPlaying());
        assertTrue(back.isFinishing());
    }

    @Test
    public void rowThumbnailsAndTheAvatarLoadThroughTheAppsGlideModule() throws Exception {
        ActivityBrowser browser = user("e5");
        upload("pic.png", png(40, 30), false);
        ActivityBrowser.controller.refresh();
        // Waits until the browser lists the image.
        row("pic.png");
        // the app's generated request classes, and URLs fetched by CustomGlideModule's OkHttp client
        assertTrue(Glide.with(browser) instanceof AppGlideRequests);
        // Every model loader for a server URL is the OkHttp loader.
        assertTrue(Glide.get(browser).getRegistry().getModelLoaders(new GlideUrl(server.baseUrl())).stream()
                .allMatch(l -> l instanceof OkHttpUrlLoader));
        // the row's thumbnail (its placeholder is no bitmap) and the drawer's avatar come from the stand-in
        ImageView thumb = waitFor(() -> {
            ArrayList<View> found = new ArrayList<>();
            // The row is found by its content description, the file name, and its icon taken.
            browser.findViewById(R.id.list_view).findViewsWithText(found, "pic.png", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return found.isEmpty() ? null : (ImageView) found.get(0).findViewById(R.id.item_icon);
        });
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // The drawer header's avatar is loaded as a bitmap as well.
        ImageView avatar = browser.navigationView.getHeaderView(0).findViewById(R.id.nav_header_avatar);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }
}
