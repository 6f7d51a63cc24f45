/*
 * Robolectric tests covering uploads, the transfer queue, network rules, auto-upload, backup, the
 * encrypted folder, file encryption and the documents provider, all run against AppTest's server.
 * Files are written under the app's cache directory and handed in through the browser's picker
 * (pickFile) or through share intents. Results are checked on the server through the app's own
 * listing call (onServer) and read back with content, which decrypts encrypted rows. Dialog
 * helpers find the latest shown dialog, click a button and idle the main looper so the click's
 * follow-up work runs. Tests share static state: the saved user, ActivityBrowser's static
 * controller, cryptoActive and encryptionKey, and MediaStoreProvider's photo list.
 */
package com.garsanex.app;

import android.app.*;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.View;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import app.database.dao.*;
import app.dialogs.UploadListSheet;

import com.garsanex.api.*;

import net.gotev.uploadservice.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.BackgroundExecutor;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static android.content.DialogInterface.*;
import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Uploads, transfers, auto-upload, backup, encryption and the documents provider. */
public class TransferTest extends AppTest {
    static final String PW = "pw12345678";

    /**
     * The application context kept in a static field of TheApplication.
     */
    static Context app() {
        return TheApplication.appContext;
    }

    /**
     * Unique per call through the nanosecond time, so each test gets a new account.
     */
    static String email(String job) {
        return job + "-" + System.nanoTime() + "@example.com";
    }

    /**
     * Parent folders are created so nested names such as "d1dir/sub/d.txt" work; an existing file
     * is overwritten.
     */
    static File localFile(String name, String text) throws Exception {
        File f = new File(app().getCacheDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** The item named name ("x*": starting with x) in a folder on the stand-in, through the app's own listing call. */
    static FileInfo onServer(long folderId, int rootId, String name) {
        ResourceRow folder = new ResourceRow(folderId, "", true);
        folder.setRootId(rootId);
        // Listed as the saved user; a null list counts as not found.
        ArrayList list = new APIRequest(AppUtils.getSavedUser()).listFolder(folder);
        if (list != null) for (Object o : list) {
            String n = ((FileInfo) o).getFilename();
            // && binds tighter than ||, so a name matches exactly, or it ends in * and the listed
            // name starts with the part before it: "text-*" matches any name beginning "text-".
            if (name.equals(n) || name.endsWith("*") && n.startsWith(name.substring(0, name.length() - 1))) return (FileInfo) o;
        }
        return null;
    }

    static String content(FileInfo f) throws Exception {
        APIRequest api = new APIRequest(AppUtils.getSavedUser());
        ResourceRow row = ResourceMapper.toResourceRow(f);
        // Encrypted rows are downloaded and decrypted to bytes; all others are fetched as text.
        if (row.isCrypto()) return new String(api.downloadAndDecrypt(api.getDownloadUrl(row, false), row), "UTF-8");
        return api.httpGet(api.getDownloadUrl(row, false));
    }

    /** The file chosen in the picker the browser's upload button opens. */
    static void pickFile(ActivityBrowser browser, File f) {
        browser.fabUploadClick(null);
        // The browser's upload button must open a GET_CONTENT picker; the file is then returned as
        // that picker's result, as if the user had chosen it.
        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static boolean listed(String name) {
        // The list is fetched again first, so rows added on the server since the last load are
        // included.
        ActivityBrowser.controller.refresh();
        for (Object o : ActivityBrowser.controller.getRowList()) if (name.equals(((ResourceRow) o).getFilename())) return true;
        return false;
    }

    /** Fills and confirms the dialog CryptoGenerateDialog shows on first use. */
    static void generatePassword(FragmentActivity activity, String password) {
        // Waits for the dialog fragment; the same text goes into both fields, so the confirmation
        // matches.
        CryptoGenerateDialog gen = waitFor(() -> (CryptoGenerateDialog) activity.getSupportFragmentManager().findFragmentByTag("cryptoGenerateDialog"));
        AlertDialog dialog = (AlertDialog) gen.getDialog();
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        ((EditText) dialog.findViewById(R.id.passwordVerifyView)).setText(password);
        dialog.getButton(BUTTON_POSITIVE).performClick();
    }

    /** The dialog showing last, once it passes the check. */
    static AlertDialog shown(java.util.function.Predicate<AlertDialog> check) {
        return waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Returning null while no dialog is showing or the check fails makes waitFor keep
            // polling.
            return d != null && d.isShowing() && check.test(d) ? d : null;
        });
    }

    /** Types the password into CryptoKeyDialog's prompt (crypto-auth: validate) and confirms it. */
    static void enterPassword(String password) {
        // The key prompt is recognised by having a password field.
        AlertDialog dialog = shown(d -> d.findViewById(R.id.passwordInput) != null);
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        click(dialog, BUTTON_POSITIVE);
    }

    static void click(android.app.Dialog dialog, int button) {
        // Handles both framework and AppCompat dialogs; the looper is idled afterwards so work
        // posted by the click runs.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog prompt(int message) {
        // Finds a dialog by its message text, given as a string resource.
        return shown(d -> app().getString(message).equals(shadowOf(d).getMessage().toString()));
    }

    /** Lets the screens' one-second refresh loops run once. */
    static boolean tick() {
        // Moves the main looper's clock on one second; it returns true so it can lead an && chain
        // inside waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    @Test
    public void sharedFilesTextAndAFolderGoToTheChosenFolderBehindTheSavedUserAndPin() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        // Before any login, a text share ends the upload screen at once with a toast.
        assertTrue(Robolectric.buildActivity(ActivityFileUpload.class, text).setup().get().isFinishing());
        assertEquals(app().getString(R.string.share_failed_setup_app), ShadowToast.getTextOfLatestToast());

        logIn(email("d1"), PW);
        ArrayList<Uri> uris = new ArrayList<>();
        // Three kinds of source: a FileProvider content URI, a plain file URI, and a folder
        // holding a hidden file and a nested subfolder.
        uris.add(FileProvider.getUriForFile(app(), "com.garsanex.app.fileprovider", localFile("d1a.txt", "first")));
        uris.add(Uri.fromFile(localFile("d1b.txt", "second")));
        localFile("d1dir/sub/d.txt", "fourth");
        localFile("d1dir/.hidden", "skip");
        uris.add(Uri.fromFile(localFile("d1dir/c.txt", "third").getParentFile()));
        // PIN lock is turned on for the user and pinPromptShown is reset, so the upload screen
        // must ask for the PIN first.
        AppUtils.saveUserBoolean("com.garsanex.app.usePinCode", true, AppUtils.getSavedUser());
        AppUtils.saveString("1234", "com.garsanex.app.enteredPinCode");
        ActivityBrowser.pinPromptShown = false;
        Intent multi = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ActivityFileUpload up = Robolectric.buildActivity(ActivityFileUpload.class, multi).setup().get();
        assertEquals(ActivityPinlock.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
        // Progress gone means the folder list has loaded, so a folder can be created.
        waitFor(() -> up.findViewById(R.id.progress).getVisibility() == View.GONE);
        up.createFolder(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.singleEditText)).setText("Inbox");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // The title ending in "/Inbox/" shows the upload screen moved into the new folder.
        waitFor(() -> up.getSupportActionBar().getTitle().toString().endsWith("/Inbox/"));
        long inbox = onServer(0, -10, "Inbox").getId();
        up.confirmUpload(null);
        // The screen closes at once while the uploads go on in the background, which is why each
        // check below waits.
        assertTrue(up.isFinishing());
        assertEquals("first", content(waitFor(() -> onServer(inbox, -10, "d1a.txt"))));
        assertEquals("second", content(waitFor(() -> onServer(inbox, -10, "d1b.txt"))));
        long dir = waitFor(() -> onServer(inbox, -10, "d1dir")).getId();
        assertEquals("third", content(waitFor(() -> onServer(dir, -10, "c.txt"))));
        // The dot file was skipped, while the subfolder and its file were recreated on the server.
        assertNull(onServer(dir, -10, ".hidden"));
        assertEquals("fourth", content(onServer(onServer(dir, -10, "sub").getId(), -10, "d.txt")));

        // Now logged in, the same text share is saved as a new file whose name starts with
        // "text-".
        Robolectric.buildActivity(ActivityFileUpload.class, text).setup();
        assertEquals("hello", content(waitFor(() -> onServer(0, -10, "text-*"))));
    }

    @Test
    public void sharedFileAndFolderAreUploadedEncryptedForAPaidUser() throws Exception {
        String email = email("d1c");
        server.addUser(email, PW);
        server.setPaid(email, true);
        logIn(email, PW);
        // Waits for the saved stats, so the paid plan is known before encryption is offered.
        waitFor(() -> AppUtils.getSavedString("com.garsanex.app.statinfo") != null);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(localFile("d1c.txt", "encrypted share")));
        uris.add(Uri.fromFile(localFile("d1e/sub/e.txt", "in a folder").getParentFile().getParentFile()));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ActivityFileUpload up = Robolectric.buildActivity(ActivityFileUpload.class, send).setup().get();
        ((CompoundButton) up.findViewById(R.id.cryptoCheckbox)).setChecked(true);
        // Ticking encryption on first use asks for a new password.
        generatePassword(up, "share-secret");
        // The title switches to the encrypted section once the key is active.
        waitFor(() -> ActivityBrowser.cryptoActive && up.getSupportActionBar().getTitle().toString().contains(up.getString(R.string.browse_crypto)));
        up.confirmUpload(null);
        FileInfo f = waitFor(() -> onServer(0, -60, "d1c.txt"));
        // The raw name differs from the shown one, so names are stored encrypted; content still
        // reads back as the plain text.
        assertNotEquals("d1c.txt", f.getFilename_raw());
        assertEquals("encrypted share", content(f));
        FileInfo folder = waitFor(() -> onServer(0, -60, "d1e"));
        // Folder names are encrypted too, and the tree under it is kept with its files readable.
        assertNotEquals("d1e", folder.getFilename_raw());
        assertEquals("in a folder", content(waitFor(() -> onServer(onServer(folder.getId(), -60, "sub").getId(), -60, "e.txt"))));
    }

    @Test
    public void uploadManagerShowsProgressAndPausesResumesAndCancelsAll() throws Exception {
        ActivityBrowser browser = logIn(email("d3"), PW);
        // Opens the upload manager from the drawer; with nothing queued it shows the empty layout.
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_upload_manager));
        ActivityUploadManager manager = next(browser, ActivityUploadManager.class);
        waitFor(() -> manager.findViewById(R.id.bl_no_upload).getVisibility() == View.VISIBLE);

        // a large upload, paused once its first bytes are out
        byte[] big = new byte[32 << 20];
        new Random(3).nextBytes(big);
        File bigFile = new File(app().getCacheDir(), "d3.bin");
        Files.write(bigFile.toPath(), big);
        pickFile(browser, bigFile);
        // Spins for up to 10 seconds until the upload task exists and has sent some bytes.
        for (long end = System.currentTimeMillis() + 10000; task() == null || task().getUploadedBytes() == 0; )
            assertTrue("upload started", System.currentTimeMillis() < end);
        manager.pauseAllUploads(null);
        TextView percent = manager.findViewById(R.id.upload_percent);
        // The regex takes 1% to 99% only, so the pause must fall after the start and before the
        // end.
        waitFor(() -> tick() && percent.getText().toString().matches("[1-9][0-9]?%"));
        // While paused no remaining time is shown, and the button offers to resume.
        assertEquals("", ((TextView) manager.findViewById(R.id.upload_remaining)).getText().toString());
        assertEquals(manager.getString(R.string.resume_all_uploads), ((TextView) manager.findViewById(R.id.pause_label_view)).getText().toString());

        // the list sheet shows the file; back closes it and ends its refresh loop
        manager.openUploadsQueue(null);
        UploadListSheet sheet = waitFor(() -> (UploadListSheet) manager.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.uploads_bottom_sheet_dialog"));
        RecyclerView list = sheet.getView().findViewById(R.id.upload_recycler);
        waitFor(() -> tick() && list.getAdapter().getItemCount() == 1 && visibleText(list).contains("d3.bin"));
        // Back dismisses the sheet; its handler field being null afterwards shows its refresh loop
        // was stopped.
        sheet.getDialog().onBackPressed();
        waitFor(() -> !sheet.isAdded());
        assertNull(ReflectionHelpers.getField(sheet, "handler"));

        manager.cancelAllUploads(null);
        // Cancelling asks for confirmation first; once it is given no upload stays active and the
        // file never reaches the server.
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        waitFor(() -> !TransferManager.hasActiveUploads());
        assertNull(onServer(0, -10, "d3.bin"));

        // a new upload waits while paused and goes once resumed
        manager.pauseAllUploads(null);
        // A file picked while paused gets a task, but that task sends nothing.
        pickFile(browser, localFile("d3.txt", "resumed"));
        assertEquals(0, waitFor(TransferTest::task).getUploadedBytes());
        // The same call resumes, since uploads are paused; the file then arrives and the list
        // empties.
        manager.pauseAllUploads(null);
        assertEquals("resumed", content(waitFor(() -> onServer(0, -10, "d3.txt"))));
        waitFor(() -> tick() && manager.findViewById(R.id.bl_no_upload).getVisibility() == View.VISIBLE);
    }

    static HttpUploadTask task() {
        List<String> ids = UploadService.getTaskList();
        // The first task the upload service knows of, or null when it has none.
        return ids.isEmpty() ? null : (HttpUploadTask) UploadService.getTask(ids.get(0));
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given network type the connected active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The user's uploads kept in the TransferFile table, read off the main thread as Room requires. */
    static int kept(int userId) {
        // Room refuses queries on the main thread, so the count runs on a background executor.
        return BackgroundExecutor.runInBackground(() -> {
            TransferFileDao dao = AppDatabaseProvider.getDatabase(app()).getTransferFileDao();
            int n = 0;
            // Takes all ids from 0 up to the row count and counts those that belong to the user.
            for (int tid : dao.getTids(0, dao.count())) if (dao.findById(tid).userId == userId) n++;
            return n;
        });
    }

    @Test
    public void wifiOnlyKeepsUploadsForLaterAndSendsThemWhenTheAppStartsOnWifi() throws Exception {
        ActivityBrowser browser = logIn(email("d4"), PW);
        UserInfo user = AppUtils.getSavedUser();
        // With Wi-Fi only on and the device on mobile data, picking a file raises a warning.
        AppUtils.saveUserBoolean("com.garsanex.app.wifiOnly", true, user);
        network(TYPE_MOBILE);
        pickFile(browser, localFile("d4.txt", "later"));
        // The positive answer keeps the upload in the table for later, and nothing is sent.
        click(prompt(R.string.wifiOnlyWarning), BUTTON_POSITIVE);
        waitFor(() -> kept(user.getUserId()) == 1);
        assertNull(onServer(0, -10, "d4.txt"));

        network(TYPE_WIFI);
        // A new browser started on Wi-Fi sends the kept upload and empties the table.
        ActivityBrowser restarted = Robolectric.buildActivity(ActivityBrowser.class).setup().get();
        assertEquals("later", content(waitFor(() -> onServer(0, -10, "d4.txt"))));
        assertEquals(0, kept(user.getUserId()));

        // enable: Wi-Fi only is turned off and the upload goes at once
        network(TYPE_MOBILE);
        pickFile(restarted, localFile("d4b.txt", "now"));
        // The neutral answer turns Wi-Fi only off for the user and sends the upload at once.
        click(prompt(R.string.wifiOnlyWarning), BUTTON_NEUTRAL);
        assertEquals("now", content(waitFor(() -> onServer(0, -10, "d4b.txt"))));
        assertFalse(ActivitySettings.isWifiOnly(user));

        // offline, a backup batch is kept as well and goes when the app starts online
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ActivityBrowser.isNetworkConnected());
        ScanInfo scanned = new ScanInfo();
        scanned.setPath(localFile("d4o.txt", "offline").getPath());
        // While offline, a backup batch is kept in the same table.
        ServiceBackup.queueUploadOps(app(), user, false, "Pictures", List.of(scanned), null, false);
        waitFor(() -> kept(user.getUserId()) == 1);
        network(TYPE_WIFI);
        assertTrue(ActivityBrowser.isNetworkConnected());
        // Once online, a new browser sends it into the backup root, under the device label and
        // then Pictures.
        Robolectric.buildActivity(ActivityBrowser.class).setup();
        FileInfo backupRoot = waitFor(() -> onServer(0, -10, app().getString(R.string.backup_root_path)));
        long pictures = onServer(onServer(backupRoot.getId(), -10, AppUtils.getDeviceLabel()).getId(), -10, "Pictures").getId();
        assertEquals("offline", content(waitFor(() -> onServer(pictures, -10, "d4o.txt"))));
    }

    @Test
    public void mobileDataPromptsSendOnContinueAndDropOnCancel() throws Exception {
        ActivityBrowser browser = logIn(email("d4m"), PW);
        network(TYPE_MOBILE);
        // 1 GiB or more to upload: cancel drops it
        File huge = new File(app().getCacheDir(), "huge.bin");
        // setLength makes a 1 << 30 byte (1 GiB) file without writing its contents; that size is
        // enough to raise the mobile-data warning, and the negative answer drops it.
        try (RandomAccessFile raf = new RandomAccessFile(huge, "rw")) { raf.setLength(1L << 30); }
        pickFile(browser, huge);
        click(prompt(R.string.mobileDataWarning), BUTTON_NEGATIVE);
        huge.delete();

        // 1 GiB or more to download, with an upload: cancel drops both, continue sends both
        pickFile(browser, localFile("d4m.txt", "small"));
        FileInfo big = waitFor(() -> onServer(0, -10, "d4m.txt"));
        // Only the local FileInfo is set to 1 GiB, so the download counts as large while the
        // server file stays small.
        big.setFilesize(1L << 30);
        ArrayList<TransferOp> ops = new ArrayList<>();
        ops.add(new TransferOp(TransferOp.TransferOpType.DOWNLOAD, ResourceMapper.toResourceRow(big), app().getCacheDir().getPath()));
        ops.add(new TransferOp(TransferOp.TransferOpType.UPLOAD, localFile("d4n.txt", "with it").getPath(), 0));
        // The same two ops go first to a manager answered with cancel and then to one answered
        // with continue, each a new TransferManager.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            TransferManager tm = new TransferManager(browser, AppUtils.getSavedUser());
            tm.setTransferOps(ops);
            tm.startPendingTransfers();
            click(prompt(R.string.mobileDataWarning), button);
        }
        assertEquals("with it", content(waitFor(() -> onServer(0, -10, "d4n.txt"))));
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() > 0);
        // Exactly one download request, from the continue pass, shows that the cancel pass queued
        // nothing.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertNull(onServer(0, -10, "huge.bin"));
        // Neither pass left anything kept in the transfer table.
        assertEquals(0, kept(AppUtils.getSavedUser().getUserId()));
    }

    /** The device's media store: the photos the camera took, as the media provider lists them. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Copy-on-write, because photos are added by the test while the provider may be queried on
         * another thread.
         */
        static final List<File> photos = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the external images URI gets rows; any other URI gets an empty cursor with the
            // requested columns.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) for (File f : photos) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = projection[i].equals("_data") ? f.getPath() : projection[i].equals("title") ? f.getName() : f.lastModified() / 1000;
                c.addRow(row);
            }
            return c;
        }

        /**
         * Inserting, updating and deleting do nothing; only queries are served.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A photo the camera takes, dated a minute from now. */
    static File takePhoto(String name) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("photo " + name).getBytes());
        // Dated ahead, the photo counts as new, so it is sent even when the question about
        // existing photos is answered no.
        f.setLastModified(System.currentTimeMillis() + 60000);
        MediaStoreProvider.photos.add(f);
        return f;
    }

    static ActivitySettings settings(ActivityBrowser browser) {
        MediaStoreProvider.photos.clear();
        // Registers the provider under the media store's authority, so the app's photo scan reads
        // this list.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_settings));
        return next(browser, ActivitySettings.class);
    }

    /** Auto-upload of photos switched on, answering the "upload the existing ones?" question. */
    static void uploadPhotos(CompoundButton photos, int answer) {
        // Cleared to 0 before the switch is turned on.
        ActivityBrowser.lastPolicyCheckMillis = 0;
        photos.setChecked(true);
        // The positive answer also sends existing photos; the negative one sends only new ones.
        click(ShadowDialog.getLatestDialog(), answer);
    }

    static int uploadWorks() throws Exception {
        // Counts the WorkManager work tagged with UploadWork's class name.
        return WorkManager.getInstance(app()).getWorkInfosByTag(UploadWork.class.getName()).get().size();
    }

    @Test
    public void newPhotosAreAutoUploadedOnceUnderTheDeviceLabel() throws Exception {
        ActivitySettings settings = settings(logIn(email("d5"), PW));
        File first = takePhoto("IMG_1.jpg");
        CompoundButton photos = settings.findViewById(R.id.uploadPhotosSwitch);
        uploadPhotos(photos, BUTTON_NEGATIVE);
        FileInfo base = waitFor(() -> onServer(0, -10, settings.getString(R.string.auto_upload_folder)));
        long device = onServer(base.getId(), -10, AppUtils.getDeviceLabel()).getId();
        assertEquals("photo IMG_1.jpg", content(waitFor(() -> onServer(device, -10, "IMG_1.jpg"))));
        int userId = AppUtils.getSavedUser().getUserId();
        // The media record for the photo's path, time in seconds and user marks it as sent; the
        // test waits for it before the next run.
        waitFor(() -> BackgroundExecutor.runInBackground(() -> AppDatabaseProvider.getDatabase(app())
                .getMediaFileDao().findMediaFile(first.getPath(), first.lastModified() / 1000, userId) != null));

        // the next run sends only the new photo
        int works = uploadWorks();
        takePhoto("IMG_2.jpg");
        // Turning the switch off and on again starts one more run, which sends only IMG_2.
        photos.setChecked(false);
        uploadPhotos(photos, BUTTON_NEGATIVE);
        waitFor(() -> onServer(device, -10, "IMG_2.jpg"));
        assertEquals(1, uploadWorks() - works);
    }

    @Test
    public void theBrowserStartsTheAutoUploadPollerOnlyWithAutoUploadOn() {
        logIn(email("d5s"), PW);
        ShadowApplication shadowApp = shadowOf((Application) app());
        // At login, with auto-upload off, no service is started.
        assertNull(shadowApp.getNextStartedService());
        AppUtils.saveUserBoolean("com.garsanex.app.uploadPhotos", true, AppUtils.getSavedUser());
        Robolectric.buildActivity(ActivityBrowser.class).setup();
        // With the flag saved, a new browser starts ServiceAutoUpload.
        assertEquals(ServiceAutoUpload.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backupShowsItsNoticeAndExistingPhotosGoEncryptedThroughServiceBackup() throws Exception {
        ActivityBrowser browser = logIn(email("d6"), PW);
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_backup));
        ActivityBackup backup = next(browser, ActivityBackup.class);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Without storage permission the backup screen shows a notice; confirming it closes the
        // screen.
        assertEquals(backup.getString(R.string.permission_blocked), shadowOf(notice).getMessage().toString());
        click(notice, BUTTON_POSITIVE);
        assertTrue(backup.isFinishing());

        ActivitySettings settings = settings(browser);
        // Dated a day back, the photo counts as existing, so it is sent only when the question is
        // answered yes, as below.
        takePhoto("IMG_3.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
        ((CompoundButton) settings.findViewById(R.id.autoEncryptSwitch)).setChecked(true);
        // Turning on auto-encryption asks for confirmation and then a new password; the test waits
        // until the key is saved.
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        generatePassword(settings, "auto-pass");
        waitFor(() -> AppUtils.hasAutoUploadKey(settings));
        uploadPhotos(settings.findViewById(R.id.uploadPhotosSwitch), BUTTON_POSITIVE);

        FileInfo base = waitFor(() -> onServer(0, -60, settings.getString(R.string.auto_upload_folder)));
        // The auto-upload folder's raw name is encrypted as well.
        assertNotEquals(settings.getString(R.string.auto_upload_folder), base.getFilename_raw());
        long device = onServer(base.getId(), -60, AppUtils.getDeviceLabel()).getId();
        assertEquals("photo IMG_3.jpg", content(waitFor(() -> onServer(device, -60, "IMG_3.jpg"))));

        // a backup batch in encrypted mode lands under Backup/<device>/<base>/<folders>, names encrypted
        ScanInfo scanned = new ScanInfo();
        scanned.setPath(localFile("d6.txt", "backed up").getPath());
        // The DCIM folder becomes a subfolder under Pictures.
        scanned.addFolder("DCIM");
        ServiceBackup.queueUploadOps(app(), AppUtils.getSavedUser(), true, "Pictures", List.of(scanned), null, true);
        FileInfo backupRoot = waitFor(() -> onServer(0, -60, settings.getString(R.string.backup_root_path)));
        long pictures = onServer(onServer(backupRoot.getId(), -60, AppUtils.getDeviceLabel()).getId(), -60, "Pictures").getId();
        assertEquals("backed up", content(waitFor(() -> onServer(onServer(pictures, -60, "DCIM").getId(), -60, "d6.txt"))));
    }

    @Test
    public void encryptedFolderPasswordIsCreatedThenCheckedAndFilesReadBackEqual() throws Exception {
        ActivityBrowser browser = logIn(email("d7"), PW);
        browser.openCryptoRoot();
        generatePassword(browser, "vault-pass");
        // After the password is created, the browser is inside the encrypted root.
        waitFor(() -> ActivityBrowser.cryptoActive && browser.getCurrentRootId() == ResourceMapper.cryptoRow.getFileID());

        pickFile(browser, localFile("d7.txt", "secret text"));
        waitFor(() -> listed("d7.txt"));
        FileInfo stored = onServer(0, -60, "d7.txt");
        assertNotEquals("d7.txt", stored.getFilename_raw());
        APIRequest api = new APIRequest(AppUtils.getSavedUser());
        // Downloading by id with a plain row skips decryption, so the stored bytes must differ
        // from the text.
        assertNotEquals("secret text", api.httpGet(api.getDownloadUrl(new ResourceRow(stored.getId(), "", false), false)));
        for (Object o : ActivityBrowser.controller.getRowList())
            if ("d7.txt".equals(((ResourceRow) o).getFilename())) ActivityBrowser.controller.openResource((ResourceRow) o, null);
        ActivityCodePreview preview = next(browser, ActivityCodePreview.class);
        waitFor(() -> visibleText(preview.getWindow().getDecorView()).contains("secret text"));

        // later use: the key is gone and the password is checked against crypto-auth
        ActivityBrowser.cryptoActive = false;
        ActivityBrowser.encryptionKey = null;
        browser.openCryptoRoot();
        enterPassword("abc");
        // "abc" is refused on the device with a too-short toast, formatted with the quantity 4.
        assertEquals(browser.getResources().getQuantityString(R.plurals.crypto_insert_failed_too_short, 4, 4), ShadowToast.getTextOfLatestToast());
        browser.openCryptoRoot();
        enterPassword("wrong-pass");
        // A wrong password of valid length is refused after the check and leaves the folder
        // locked.
        waitFor(() -> browser.getString(R.string.crypto_insert_failed_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ActivityBrowser.cryptoActive);
        browser.openCryptoRoot();
        // The correct password opens the encrypted root again.
        enterPassword("vault-pass");
        waitFor(() -> ActivityBrowser.cryptoActive && browser.getCurrentRootId() == ResourceMapper.cryptoRow.getFileID());
    }

    @Test
    public void fileCipherReadsBackFilesAroundTheChunkSize() throws Exception {
        // The first element of the derived pair is used as the key.
        byte[] key = (byte[]) FileCipher.deriveKeyPair("pw", "salt").first;
        // The sizes fall below, just under and just over the buffer size, so both a single chunk
        // and two chunks are round-tripped.
        for (int size : new int[]{10, FileCipher.bufferSize - 16, FileCipher.bufferSize + 100}) {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            // The same three files are reused and overwritten on every pass.
            File plain = new File(app().getCacheDir(), "plain"), enc = new File(plain + ".enc"), back = new File(plain + ".back");
            Files.write(plain.toPath(), data);
            assertTrue(FileCipher.encryptFile(new TransferOp(TransferOp.TransferOpType.UPLOAD, plain.getPath(), 0), enc, key));
            assertTrue("size " + size, FileCipher.decryptFile(enc.getPath(), back, key));
            assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        }
    }

    static Cursor query(Uri uri, Bundle args) {
        // Uses the overload that takes a Bundle of query arguments.
        return app().getContentResolver().query(uri, null, args, null);
    }

    @Test
    public void documentsProviderServesTheSavedUsersFilesOnly() throws Exception {
        String auth = "com.garsanex.app.documents";
        try (Cursor roots = query(DocumentsContract.buildRootsUri(auth), new Bundle())) {
            // With no saved user the provider lists no roots.
            assertEquals(0, roots.getCount());
        }
        ActivityBrowser browser = logIn(email("d8"), PW);
        File png = new File(app().getCacheDir(), "d8.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG gives the provider a real image to make a thumbnail from.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFile(browser, png);
        pickFile(browser, localFile("d8.txt", "provider bytes"));
        waitFor(() -> onServer(0, -10, "d8.png") != null && onServer(0, -10, "d8.txt") != null);

        String rootDoc;
        try (Cursor roots = query(DocumentsContract.buildRootsUri(auth), new Bundle())) {
            assertEquals(1, roots.getCount());
            roots.moveToFirst();
            rootDoc = roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        Map<String, String> children = new HashMap<>();
        try (Cursor c = query(DocumentsContract.buildChildDocumentsUri(auth, rootDoc), new Bundle())) {
            while (c.moveToNext()) children.put(c.getString(c.getColumnIndex("_display_name")), c.getString(c.getColumnIndex("document_id")));
        }
        assertEquals(2, children.size());
        // the folder is listed anew, with what was added since
        pickFile(browser, localFile("d8b.txt", "added"));
        waitFor(() -> onServer(0, -10, "d8b.txt"));
        try (Cursor c = query(DocumentsContract.buildChildDocumentsUri(auth, rootDoc), new Bundle())) {
            // A third upload shows in the next listing, so the provider does not serve an old
            // list.
            assertEquals(3, c.getCount());
        }
        Bundle search = new Bundle();
        search.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "d8.t");
        try (Cursor c = query(DocumentsContract.buildSearchDocumentsUri(auth, rootDoc, "d8.t"), search)) {
            // "d8.t" matches d8.txt only; d8.png and d8b.txt do not contain it.
            assertEquals(1, c.getCount());
        }
        ContentResolver resolver = app().getContentResolver();
        try (InputStream in = resolver.openInputStream(DocumentsContract.buildDocumentUri(auth, children.get("d8.txt")))) {
            assertEquals("provider bytes", new String(in.readAllBytes(), "UTF-8"));
        }
        // The provider instance is taken directly, to call its thumbnail method.
        AppCloudProvider provider = (AppCloudProvider) resolver.acquireContentProviderClient(auth).getLocalContentProvider();
        // The thumbnail call runs on its own thread, and its result is polled through waitFor.
        Future<AssetFileDescriptor> thumb = Executors.newSingleThreadExecutor().submit(() ->
                provider.openDocumentThumbnail(children.get("d8.png"), new Point(8, 8), new CancellationSignal()));
        AssetFileDescriptor fd = waitFor(() -> {
            try { return thumb.isDone() ? thumb.get() : null; } catch (Exception e) { throw new AssertionError(e); }
        });
        // A thumbnail with a length above zero shows bytes were produced.
        assertTrue(fd.getLength() > 0);
    }
}
